package net.pelrevel.dce.core.item;

import com.google.gson.JsonObject;

/**
 * Text size of a tooltip text element, as a percentage under "textScale" (100 = the font's own
 * size; the same key and range scene text uses). Text is laid out in logical units and drawn
 * scaled, so a box of pixels holds fewer logical units when the text is larger.
 */
public final class TooltipTextScale {
    public static final int DEFAULT_PERCENT = 100;
    public static final int MIN_PERCENT = 25;
    public static final int MAX_PERCENT = 800;

    private TooltipTextScale() {
    }

    public static int percent(JsonObject element) {
        return clamp(TooltipJson.integer(element, "textScale", DEFAULT_PERCENT));
    }

    /** The drawing scale, e.g. 150 gives 1.5. */
    public static float factor(int percent) {
        return clamp(percent) / 100.0F;
    }

    /** Logical units that fit into {@code pixels} at the scale, at least 1: 100 px at 200 % hold 50. */
    public static int logicalExtent(int pixels, int percent) {
        return Math.max(1, (int) Math.floor(pixels / (double) factor(percent)));
    }

    /** Pixels that {@code logical} units take at the scale, at least 1: a 10 unit line at 150 % takes 15. */
    public static int renderedExtent(int logical, int percent) {
        return Math.max(1, (int) Math.ceil(logical * (double) factor(percent)));
    }

    private static int clamp(int percent) {
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
    }
}
