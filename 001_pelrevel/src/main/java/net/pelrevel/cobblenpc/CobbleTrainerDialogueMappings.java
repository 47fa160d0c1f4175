/*
 * Counts, tests and rewrites the dialogue set assigned to each round of an NPC trainer. apply
 * builds a new list rather than editing its input, and Scope decides which rounds it changes.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;

/** Pure NPC-local round-dialogue mapping operations. */
public final class CobbleTrainerDialogueMappings {
    private CobbleTrainerDialogueMappings() {
    }

    /**
     * A null list gives zero, and null entries in the list are skipped rather than counted.
     */
    public static int mappedCount(List<CobbleTrainerRound> rounds) {
        if (rounds == null) return 0;
        return (int) rounds.stream()
                .filter(round -> round != null && round.dialogue().mapped())
                .count();
    }

    /**
     * The checks short-circuit left to right, so the round is looked up only after the trainer
     * passes the role, battle type and trigger checks.
     */
    public static boolean requiresRuntimeSession(CobbleTrainerData trainer, int roundIndex) {
        return trainer != null
                && CobbleNpcBattleRole.isEnabled(trainer)
                && "trainer".equals(trainer.battleType())
                && "interaction".equals(trainer.options().trigger().mode())
                && trainer.round(roundIndex).dialogue().mapped();
    }

    public static List<CobbleTrainerRound> apply(List<CobbleTrainerRound> rounds,
                                                 int activeRound,
                                                 String setName,
                                                 Scope scope) {
        if (rounds == null || rounds.isEmpty()) return List.of();
        // An out-of-range index is pulled into bounds; with three rounds, 7 selects index 2 and -1
        // selects index 0.
        int selected = Math.clamp(activeRound, 0, rounds.size() - 1);
        // A null scope falls back to changing only the selected round.
        Scope targetScope = scope == null ? Scope.CURRENT_ROUND : scope;
        List<CobbleTrainerRound> result = new ArrayList<>(rounds.size());
        for (int i = 0; i < rounds.size(); i++) {
            CobbleTrainerRound round = rounds.get(i);
            boolean replace = switch (targetScope) {
                case CURRENT_ROUND -> i == selected;
                case UNMAPPED_ROUNDS -> !round.dialogue().mapped();
                case ALL_ROUNDS -> true;
            };
            result.add(replace ? round.withDialogue(setName) : round);
        }
        // The returned list cannot be modified.
        return List.copyOf(result);
    }

    public enum Scope {
        CURRENT_ROUND,
        UNMAPPED_ROUNDS,
        ALL_ROUNDS;

        public Scope next() {
            Scope[] values = values();
            // The index wraps around, so ALL_ROUNDS.next() gives CURRENT_ROUND.
            return values[(ordinal() + 1) % values.length];
        }
    }
}
