/*
 * Immutable record of one battle decision: the chosen action, any fallback reason, timing, and
 * each candidate's utility, confidence and score breakdown taken from an ActionProposal. Null
 * phase, action, reason and lists are replaced with defaults.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.List;
import java.util.UUID;

public record DecisionTrace(UUID battleId, int turn, long planHash, long seed, String phase,
                            String selectedAction, String fallbackReason, long elapsedNanos,
                            List<CandidateTrace> candidates) {
    public DecisionTrace {
        // A null phase becomes "midgame", and a null action or reason becomes an empty string.
        phase = phase == null ? "midgame" : phase;
        selectedAction = selectedAction == null ? "" : selectedAction;
        fallbackReason = fallbackReason == null ? "" : fallbackReason;
        // List.copyOf detaches the trace from the caller's list and throws if any element is null.
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
    }

    public record CandidateTrace(String actionId, String actionType, double utility, double confidence,
                                 List<ScoreContribution> contributions) {
        public CandidateTrace {
            contributions = contributions == null ? List.of() : List.copyOf(contributions);
        }

        /**
         * Copies the proposal's fields one-to-one; the compact constructor then copies the
         * contributions list.
         */
        public static CandidateTrace from(ActionProposal proposal) {
            return new CandidateTrace(proposal.actionId(), proposal.actionType(), proposal.utility(),
                    proposal.confidence(), proposal.contributions());
        }
    }
}
