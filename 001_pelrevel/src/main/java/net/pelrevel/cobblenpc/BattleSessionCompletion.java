package net.pelrevel.cobblenpc;

/**
 * Records a battle's outcome and guards that finalization starts only once.
 */
final class BattleSessionCompletion {
    private String outcome = "";
    private boolean playerForfeited;
    private boolean endedObserved;
    private boolean finalizationStarted;

    synchronized void recordOutcome(String value) {
        // The first non-blank outcome wins, and later ones are ignored.
        if (outcome.isEmpty() && value != null && !value.isBlank()) {
            // A loss after the player forfeited is recorded as a flee.
            outcome = playerForfeited && "loss".equals(value) ? "flee" : value;
        }
    }

    /**
     * Capture overwrites any earlier outcome until finalization starts, unless the player
     * forfeited.
     */
    synchronized void recordCapture() { if (!finalizationStarted && !playerForfeited) outcome = "capture"; }
    /**
     * Marks a player forfeit. Returns true only the first time, and only while no outcome
     * is recorded and finalization has not started.
     */
    synchronized boolean recordPlayerForfeit() {
        if (playerForfeited || !outcome.isEmpty() || finalizationStarted) return false;
        playerForfeited = true;
        return true;
    }
    synchronized String outcomeOr(String fallback) { return outcome.isEmpty() ? fallback : outcome; }

    synchronized boolean readyToFinalize(boolean battleMissing, boolean battleEnded) {
        // Needs "ended" on two calls in a row. A call where the battle is still running resets the
        // count. A missing battle finalizes at once.
        if (!battleMissing && !battleEnded) { endedObserved = false; return false; }
        if (battleMissing) return true;
        if (!endedObserved) { endedObserved = true; return false; }
        return true;
    }

    /**
     * Only the first caller gets true.
     */
    synchronized boolean beginFinalization() {
        if (finalizationStarted) return false;
        finalizationStarted = true;
        return true;
    }
}
