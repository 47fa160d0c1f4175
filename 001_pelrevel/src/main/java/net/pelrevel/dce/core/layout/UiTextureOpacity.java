package net.pelrevel.dce.core.layout;

/**
 * Turns the colours a layout gives a component into the opacity its sprite is drawn with. A
 * textured surface keeps the sheet's own colours, so only the alpha of the authored fill (for the
 * centre) or border (for the frame) carries over, times any fade the caller applies.
 */
public final class UiTextureOpacity {
    private UiTextureOpacity() {
    }

    /** The alpha channel as 0..1; 0x80xxxxxx gives about 0.5. */
    public static float colorAlpha(int argb) {
        return (argb >>> 24) / 255.0F;
    }

    /** Opacity of a sprite centre drawn for this fill, faded by alpha (clamped to 0..1). */
    public static float centerAlpha(int fillArgb, float alpha) {
        return colorAlpha(fillArgb) * clamp(alpha);
    }

    /** Opacity of a sprite frame drawn for this border, faded by alpha (clamped to 0..1). */
    public static float frameAlpha(int borderArgb, float alpha) {
        return colorAlpha(borderArgb) * clamp(alpha);
    }

    /** The colour with its alpha scaled; 0x80FF0000 times 0.5 gives 0x40FF0000. */
    public static int multiplyAlpha(int argb, float alpha) {
        int scaled = Math.round((argb >>> 24) * clamp(alpha));
        return (Math.max(0, Math.min(255, scaled)) << 24) | (argb & 0xFFFFFF);
    }

    private static float clamp(float alpha) {
        return Float.isNaN(alpha) ? 0.0F : Math.max(0.0F, Math.min(1.0F, alpha));
    }
}
