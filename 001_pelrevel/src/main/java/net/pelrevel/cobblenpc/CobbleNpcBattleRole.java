/*
 * Static predicates over trainer data: whether it is enabled, and whether interaction may start
 * its battle.
 */
package net.pelrevel.cobblenpc;

final class CobbleNpcBattleRole {

    private CobbleNpcBattleRole() {
    }

    static boolean isEnabled(CobbleTrainerData trainer) {
        return trainer != null && trainer.enabled();
    }

    /**
     * Enabled non-trainer battle types always pass; the trainer type also needs the interaction
     * trigger mode.
     */
    static boolean allowsBattleInteraction(CobbleTrainerData trainer) {
        return isEnabled(trainer)
                && (!"trainer".equals(trainer.battleType())
                || "interaction".equals(trainer.options().trigger().mode()));
    }
}
