/*
 * Drives a client-side cover alpha from server signals and per-frame calls. signal enters INTRO,
 * OUTRO, CLOSING or RELEASE and sets a deadline, while presentation and presentationClosed move
 * INTRO on to PRESENTATION and then WAIT_BATTLE. frame returns the alpha, 0 to 1, and also
 * advances phases: WAIT_BATTLE fades into BATTLE, BATTLE turns into CLOSING once the player leaves
 * the battle, and RELEASE fades to IDLE. Any phase other than BATTLE resets to IDLE once its
 * deadline passes.
 */
package net.pelrevel.cobblenpc;

/**
 * Client-side curtain timeline that covers the world and HUD around scheduled battle
 * transitions and fades out once the battle or release is reached.
 */
public final class BattleTransitionTimeline {
    public enum Phase { IDLE, INTRO, PRESENTATION, WAIT_BATTLE, BATTLE, OUTRO, CLOSING, RELEASE }
    private Phase phase = Phase.IDLE;
    private long deadline;
    private long fadeStart = -1L;
    private long battleSeenAt = -1L;

    public Phase phase() { return phase; }
    public boolean active() { return phase != Phase.IDLE; }
    public boolean coversHud() { return active() && phase != Phase.BATTLE; }
    public void clear() { phase = Phase.IDLE; fadeStart = -1L; battleSeenAt = -1L; }

    public void signal(String value, long now) {
        switch (value) {
            case "arm" -> phase = Phase.INTRO;
            case "outro" -> phase = Phase.OUTRO;
            case "closing" -> phase = Phase.CLOSING;
            case "release", "clear" -> {
                // Nothing to release when the curtain is already idle.
                if (!active()) return;
                phase = Phase.RELEASE;
            }
            default -> { return; }
        }
        battleSeenAt = -1L;
        fadeStart = phase == Phase.RELEASE ? now + 150L : -1L;
        // Example: release at now 1000 gives fadeStart 1150 and deadline 3000; other signals allow
        // 120 seconds.
        deadline = now + (phase == Phase.RELEASE ? 2_000 : 120_000);
    }

    public void presentation(long now) {
        if (phase == Phase.INTRO) { phase = Phase.PRESENTATION; deadline = now + 120_000L; }
    }

    public void presentationClosed(long now) {
        if (phase == Phase.PRESENTATION) {
            phase = Phase.WAIT_BATTLE; fadeStart = -1L; battleSeenAt = -1L;
            deadline = now + 30_000L;
        }
    }

    public static float edge(double time, double duration) {
        // Fades in over the first 8 time units and out over the last 10. With duration 100, time 2
        // gives 0.75, time 95 gives 0.5, and the middle gives 0.
        return (float) Math.max(0D, Math.min(1D, Math.max(1D - time / 8D, (time - duration + 10D) / 10D)));
    }

    public float frame(long now, boolean scene, boolean cameraReady, double time, double duration,
                       boolean presentationScreen, boolean battleReady, boolean inBattle) {
        if (!active()) return 0F;
        if (phase != Phase.BATTLE && now > deadline) { clear(); return 0F; }
        if (phase == Phase.RELEASE) {
            // Clamped, so alpha stays 1 until fadeStart and reaches 0 by 400 ms after it; at 1350
            // in the example above it is 0.5.
            float alpha = (float) Math.max(0D, Math.min(1D, 1D - (now - fadeStart) / 400D));
            if (alpha == 0F) clear();
            return alpha;
        }
        if (phase == Phase.CLOSING) return 1F;
        if (phase == Phase.INTRO || phase == Phase.OUTRO)
            return scene && cameraReady ? edge(time, duration) : 1F;
        if (phase == Phase.PRESENTATION) return presentationScreen ? 0F : 1F;
        if (phase == Phase.WAIT_BATTLE) {
            if (!inBattle) { battleSeenAt = -1L; fadeStart = -1L; return 1F; }
            if (battleSeenAt < 0L) battleSeenAt = now;
            if (fadeStart < 0L) {
                // Stay covered until the battle is ready, or at most 500 ms after it first appears.
                if (!battleReady && now - battleSeenAt < 500L) return 1F;
                fadeStart = now;
            }
            // Fades out over 400 ms, then hands over to BATTLE, which has no deadline.
            float alpha = (float) Math.max(0D, 1D - (now - fadeStart) / 400D);
            if (alpha == 0F) phase = Phase.BATTLE;
            return alpha;
        }
        // The battle has ended: cover the screen while closing.
        if (!inBattle) { phase = Phase.CLOSING; deadline = now + 30_000L; return 1F; }
        return 0F;
    }
}
