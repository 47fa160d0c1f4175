/*
 * Decides whether a temporary Pokémon may be discarded: only a flagged candidate still present,
 * unowned by a session, outside any battle and observed long enough.
 */
package net.pelrevel.cobblenpc;

final class TemporaryPokemonCleanupGate {
    /**
     * With 0 or 1 observed ticks the answer is false whatever the flags say.
     */
    static final long LOAD_GRACE_TICKS = 2L;

    private TemporaryPokemonCleanupGate() {
    }

    static boolean shouldDiscard(
            boolean candidate,
            boolean removed,
            boolean sessionOwned,
            boolean entityBattling,
            boolean registryBattleActive,
            long ticksObserved
    ) {
        return candidate
                && !removed
                && !sessionOwned
                && !entityBattling
                && !registryBattleActive
                && ticksObserved >= LOAD_GRACE_TICKS;
    }
}
