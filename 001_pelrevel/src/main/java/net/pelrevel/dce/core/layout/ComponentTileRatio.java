/*
 * Holds tile width and height ratios that are clamped on construction. They are read from and
 * written to the tileWidthRatio and tileHeightRatio JSON keys and are handed to a
 * SpriteRenderPolicy through apply.
 */
package net.pelrevel.dce.core.layout;

import com.google.gson.JsonObject;

/** Per-component tile width and height ratios, clamped to a sane range. */
public record ComponentTileRatio(double width, double height) {

    public ComponentTileRatio {
        width = sanitize(width);
        height = sanitize(height);
    }

    private static double sanitize(double value) {
        // Clamps to 0.1..8.0 and replaces NaN or infinity with 1.0, so 12 becomes 8.0 and 0
        // becomes 0.1.
        return Double.isFinite(value) ? Math.max(0.1D, Math.min(8.0D, value)) : 1.0D;
    }

    public static ComponentTileRatio defaults() {
        return new ComponentTileRatio(1.0D, 1.0D);
    }

    public static ComponentTileRatio from(JsonObject source) {
        return from(source, defaults());
    }

    public static ComponentTileRatio from(JsonObject source, ComponentTileRatio defaults) {
        var fallback = defaults == null ? defaults() : defaults;
        return new ComponentTileRatio(
                read(source, "tileWidthRatio", fallback.width),
                read(source, "tileHeightRatio", fallback.height));
    }

    private static double read(JsonObject source, String key, double fallback) {
        try {
            // A missing key, a null source or a non-numeric value throws here and falls back to
            // the given default.
            return source.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public void write(JsonObject target) {
        target.addProperty("tileWidthRatio", width);
        target.addProperty("tileHeightRatio", height);
    }

    public SpriteRenderPolicy apply(SpriteRenderPolicy policy) {
        return (policy == null ? SpriteRenderPolicy.defaults() : policy).withTileRatio(width, height);
    }
}
