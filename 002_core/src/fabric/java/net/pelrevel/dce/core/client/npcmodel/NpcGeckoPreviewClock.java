/*
 * Turns a prepared elapsed tick count and a partial tick into an animation time, replacing
 * non-finite inputs with zero and negative elapsed values with zero.
 */
package net.pelrevel.dce.core.client.npcmodel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class NpcGeckoPreviewClock {
    private NpcGeckoPreviewClock() {}

    public static double animationTick(double preparedElapsedTick, float worldPartialTick) {
        double elapsed = Double.isFinite(preparedElapsedTick)
                ? Math.max(0.0D, preparedElapsedTick)
                : 0.0D;
        float partialTick = Float.isFinite(worldPartialTick) ? worldPartialTick : 0.0F;
        // The partial tick is subtracted, not added; for example, elapsed 10.0 and partial 0.25
        // give 9.75.
        return elapsed - partialTick;
    }
}
