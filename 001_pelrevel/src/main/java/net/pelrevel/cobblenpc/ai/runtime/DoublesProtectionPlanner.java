/*
 * Decides whether one slot should use Earthquake while its partner uses Protect, instead of each
 * slot taking its own best normal move. choose compares the sum of the two independent best moves
 * against the pairing in both directions. Each pairing comes from combination, which turns the
 * Earthquake's recorded ally-damage penalty into a gain scaled by the partner's protect chance.
 * The result is ordered as first slot's action then second slot's action, or is null when any
 * candidate is mandatory or no pairing strictly beats acting independently.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.battles.MoveActionResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Deterministic Earthquake-plus-Protect coordination for one doubles turn. */
final class DoublesProtectionPlanner {
    /**
     * Used with max, so ties in utility go to the lexicographically smaller actionId.
     */
    private static final Comparator<ActionProposal> BY_SCORE = Comparator
        .comparingDouble(ActionProposal::utility)
        .thenComparing(ActionProposal::actionId, Comparator.reverseOrder());

    private DoublesProtectionPlanner() {}

    record Slot(UUID pokemon, String pnx, double protectChance, List<ActionProposal> candidates) {}
    record Pair(ActionProposal first, ActionProposal second) { double utility() { return first.utility() + second.utility(); } }

    static Pair choose(Slot first, Slot second) {
        // Mandatory candidates are never overridden; returning null leaves both slots to their
        // usual choice.
        if (first.candidates().stream().anyMatch(ActionProposal::mandatory)
            || second.candidates().stream().anyMatch(ActionProposal::mandatory)) return null;
        var independentFirst = bestMove(first, "");
        var independentSecond = bestMove(second, "");
        if (independentFirst == null || independentSecond == null) return null;
        var independent = independentFirst.utility() + independentSecond.utility();
        var protection = combination(first, second);
        var reverse = combination(second, first);
        // Ties between the two directions go to the pairing whose Earthquake user has the lower
        // UUID, which keeps the choice deterministic.
        if (reverse != null && (protection == null || reverse.utility() > protection.utility()
            || (reverse.utility() == protection.utility()
                && second.pokemon().compareTo(first.pokemon()) < 0))) {
            // The reverse pair holds the second slot's Earthquake first, so it is swapped back
            // into slot order.
            return reverse.utility() > independent ? new Pair(reverse.second(), reverse.first()) : null;
        }
        return protection != null && protection.utility() > independent ? protection : null;
    }

    /**
     * Only plain move actions count: a MoveActionResponse with no gimmick and no
     * "move_unavailable" contribution.
     */
    static boolean isNormalMove(ActionProposal proposal) {
        return proposal != null && proposal.actionType().equals("move")
            && proposal.response() instanceof MoveActionResponse move && move.getGimmickID() == null
            && proposal.contributions().stream().noneMatch(c -> c.ruleId().equals("move_unavailable"));
    }

    private static Pair combination(Slot attacker, Slot defender) {
        var quake = bestMove(attacker, "earthquake");
        var shield = bestMove(defender, "protect");
        // Utility at or below -1000 is treated as a move that is ruled out.
        if (quake == null || shield == null || quake.utility() <= -1000.0) return null;
        // Sums only the "spread_ally_damage" contributions aimed at the partner's position. If
        // that sum is not negative, Protect gains nothing.
        var penalty = quake.contributions().stream().filter(c -> c.ruleId().equals("spread_ally_damage")
            && defender.pnx().equals(c.debugData().get("target"))).mapToDouble(ScoreContribution::amount).sum();
        if (penalty >= 0.0) return null;
        // Example: penalty -40 and protect chance 0.75 give gain 30, so an Earthquake at utility
        // 10 becomes 40.
        var gain = -penalty * defender.protectChance();
        var contributions = new ArrayList<>(quake.contributions());
        contributions.add(new ScoreContribution("protect_ally_damage", gain,
            "battle_ai.protect_ally_damage", Map.of("target", defender.pnx(),
            "success_chance", Double.toString(defender.protectChance()))));
        // A new proposal copies the Earthquake with the raised utility and the added contribution,
        // leaving the original candidate unchanged.
        return new Pair(new ActionProposal(quake.actionId(), quake.actionType(), quake.response(),
            quake.utility() + gain, quake.confidence(), quake.mandatory(), contributions), shield);
    }

    private static ActionProposal bestMove(Slot slot, String id) {
        return slot.candidates().stream()
            .filter(DoublesProtectionPlanner::isNormalMove)
            .filter(p -> id.isEmpty() || ((MoveActionResponse) p.response()).getMoveName().equals(id))
            .max(BY_SCORE).orElse(null);
    }
}
