package net.pelrevel.dce.core.layout;

import com.google.gson.JsonObject;

/**
 * How a sprite-sheet surface is sized on screen. {@code pixelScale} is how many screen units one
 * sheet pixel takes (frames and corners use it), {@code coordinateScale} is the scale the layout's
 * own coordinates were fitted with (images use it), and the tile ratios stretch a repeated centre
 * per axis, as a component may ask for with "tileWidthRatio"/"tileHeightRatio". Tiled surfaces
 * repeat their centre pieces instead of stretching them.
 */
public record SpriteRenderPolicy(boolean tiled, double pixelScale, double coordinateScale,
                                 double tileWidthRatio, double tileHeightRatio) {
    public SpriteRenderPolicy {
        pixelScale = positive(pixelScale);
        coordinateScale = positive(coordinateScale);
        ComponentTileRatio ratio = new ComponentTileRatio(tileWidthRatio, tileHeightRatio);
        tileWidthRatio = ratio.width();
        tileHeightRatio = ratio.height();
    }

    /** Tiled centres at one screen unit per sheet pixel, ratios 1 by 1. */
    public static SpriteRenderPolicy defaults() {
        return new SpriteRenderPolicy(true, 1.0D, 1.0D, 1.0D, 1.0D);
    }

    /** The defaults with the layout root's tile ratios. */
    public static SpriteRenderPolicy from(JsonObject json) {
        return ComponentTileRatio.from(json).apply(defaults());
    }

    public SpriteRenderPolicy withTileRatio(double width, double height) {
        return new SpriteRenderPolicy(tiled, pixelScale, coordinateScale, width, height);
    }

    /**
     * The policy for a stage drawn at this scale: a stage fitted at 0.5 draws its sprites at half
     * size too, so frames keep their proportion to the content.
     */
    public SpriteRenderPolicy atScale(double scale) {
        double safe = positive(scale);
        return new SpriteRenderPolicy(tiled, safe, safe, tileWidthRatio, tileHeightRatio);
    }

    /** Non-finite or non-positive scales read as 1; tiny ones are floored at 0.01. */
    private static double positive(double value) {
        return Double.isFinite(value) && value > 0.0D ? Math.max(0.01D, value) : 1.0D;
    }
}
