package net.pelrevel.dce.core.client.npcmodel;

/**
 * Converts a preview playhead into an animation tick: the playhead clamped to
 * zero, minus the current world partial tick. Non-finite inputs count as zero.
 */
public final class NpcGeckoPreviewClock {
    private NpcGeckoPreviewClock() {
    }

    /**
     * Example: playhead 12.5 and partial 0.25 give 12.25. A negative playhead gives minus the
     * partial tick.
     */
    public static double animationTick(double playhead, float worldPartialTick) {
        double time = Double.isFinite(playhead) ? Math.max(0.0D, playhead) : 0.0D;
        float partial = Float.isFinite(worldPartialTick) ? worldPartialTick : 0.0F;
        return time - partial;
    }
}
