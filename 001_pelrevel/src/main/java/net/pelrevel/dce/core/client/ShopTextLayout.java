/*
 * flow clamps the scale, wraps the text at the width that scale leaves in unscaled units, and
 * returns the scaled size of the result.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.ToIntFunction;

import net.pelrevel.dce.core.layout.ShopRowFlow;

/**
 * Wraps shop text to an available width at a clamped scale.
 */
final class ShopTextLayout {
    static final float MAX_SCALE = 4.0F;

    private ShopTextLayout() {
    }

    record Flow(List<String> lines, float scale, int width, int height) {
    }

    static Flow flow(String text, int availableWidth, float preferredScale, ToIntFunction<String> measure) {
        float scale = Float.isFinite(preferredScale) ? clamp(preferredScale, 0.1F, MAX_SCALE) : 1.0F;
        // Example: 100 pixels available at scale 2.0 wraps at 50 unscaled.
        int width = Math.max(1, (int) Math.floor(Math.max(1, availableWidth) / scale));
        List<String> lines = ShopRowFlow.wrap(text, width, measure);
        int measured = lines.stream().mapToInt(measure).max().orElse(0);
        // Ten pixels per line times the scale, rounded up. Empty text gives width 0.
        return new Flow(lines, scale, (int) Math.ceil(measured * scale), (int) Math.ceil(lines.size() * 10 * scale));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
