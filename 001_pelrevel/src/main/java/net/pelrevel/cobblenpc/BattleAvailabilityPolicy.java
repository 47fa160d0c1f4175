/*
 * Decides whether a battle may start and how a finished battle changes the stored availability,
 * with no storage of its own. evaluate compares a State against the policy mode and the current
 * game time. complete returns the next State after an outcome, which callers persist and later
 * pass back into evaluate.
 */
package net.pelrevel.cobblenpc;

import net.pelrevel.cobblenpc.CobbleTrainerOptions.Availability;

final class BattleAvailabilityPolicy {
    private BattleAvailabilityPolicy() {
    }

    /**
     * Modes other than once and cooldown always allow. Example: availableAt 1200 at gameTime 1000
     * refuses with 200 remaining ticks, while at gameTime 1200 it allows.
     */
    static Decision evaluate(Availability policy, State state, long gameTime) {
        Availability safePolicy = policy == null ? Availability.defaults() : policy;
        State safeState = state == null ? State.defaults() : state;
        if ("once".equals(safePolicy.mode()) && safeState.completed()) {
            return new Decision(false, 0L, "once");
        }
        if ("cooldown".equals(safePolicy.mode()) && safeState.availableAt() > gameTime) {
            return new Decision(false, safeState.availableAt() - gameTime, "cooldown");
        }
        return new Decision(true, 0L, "available");
    }

    static State complete(Availability policy, State state, String outcome, long gameTime) {
        Availability safePolicy = policy == null ? Availability.defaults() : policy;
        State safeState = state == null ? State.defaults() : state;
        // Legacy policies and outcomes that do not complete return the state unchanged.
        if (!safePolicy.completes(outcome) || safePolicy.legacyPolicy()) {
            return safeState;
        }
        if ("once".equals(safePolicy.mode())) {
            return new State(true, 0L);
        }
        if ("cooldown".equals(safePolicy.mode())) {
            return new State(false, gameTime + safePolicy.cooldownTicks());
        }
        return safeState;
    }

    record State(boolean completed, long availableAt) {
        /**
         * A negative stored time is clamped to zero, so it reads as available at once.
         */
        State {
            availableAt = Math.max(0L, availableAt);
        }

        static State defaults() {
            return new State(false, 0L);
        }
    }

    record Decision(boolean allowed, long remainingTicks, String reason) {
    }
}
