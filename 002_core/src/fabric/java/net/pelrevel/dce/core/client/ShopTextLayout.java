/*
 * Works out the scale and line wrapping for shop row text. The scale is clamped and the text is
 * wrapped in unscaled units. The result reports the lines together with their scaled width and
 * height.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.ToIntFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.ShopRowFlow;

/** Text scale and wrapping for shop product rows. */
@Environment(EnvType.CLIENT)
final class ShopTextLayout {
    static final float MAX_SCALE = 4.0f;

    private ShopTextLayout() { }

    @Environment(EnvType.CLIENT)
    record Flow(List<String> lines, float scale, int width, int height) { }

    static Flow flow(String text, int availableWidth, float preferredScale, ToIntFunction<String> measure) {
        // A NaN or infinite scale falls back to 1; otherwise it is clamped to 0.1 through 4.
        float scale = Float.isFinite(preferredScale) ? clamp(preferredScale, 0.1f, MAX_SCALE) : 1.0f;
        // Wrapping happens in unscaled units: 120 px at scale 2 leaves 60 units per line.
        int unscaledSpace = Math.max(1, (int) Math.floor(Math.max(1, availableWidth) / scale));
        List<String> lines = ShopRowFlow.wrap(text, unscaledSpace, measure);
        int unscaledWidth = lines.stream().mapToInt(measure).max().orElse(0);
        // Lines are 10 units tall, so 3 lines at scale 1.5 give a height of 45; the width is the
        // widest line, scaled and rounded up.
        return new Flow(lines, scale, (int) Math.ceil(unscaledWidth * scale), (int) Math.ceil(lines.size() * 10 * scale));
    }

    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
