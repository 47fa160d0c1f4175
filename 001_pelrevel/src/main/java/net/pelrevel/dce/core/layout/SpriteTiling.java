package net.pelrevel.dce.core.layout;

/**
 * The arithmetic for drawing a sprite piece over an area: either one stretched quad, or repeats
 * of the piece at its scaled size with a shortened last tile. The caller emits the quads, so this
 * class stays free of rendering state.
 */
public final class SpriteTiling {
    private SpriteTiling() {
    }

    /** Receives one quad: target x, y, width, height and the source width and height to sample. */
    @FunctionalInterface
    public interface TileConsumer {
        void tile(double x, double y, double width, double height, double sourceWidth, double sourceHeight);
    }

    /**
     * The uniform scale for a frame whose fixed pieces (corners) add up to minWidth by minHeight
     * sheet pixels: the policy's pixel scale, reduced so the pieces still fit a smaller target.
     * For example a 10 px wide target with 8 + 8 px corners at pixel scale 1 gives 0.625.
     */
    public static double frameScale(double width, double height, double minWidth, double minHeight, double pixelScale) {
        double scale = Double.isFinite(pixelScale) && pixelScale > 0.0D ? pixelScale : 1.0D;
        if (minWidth > 0.0D && minWidth * scale > width) scale = Math.max(0.0D, width) / minWidth;
        if (minHeight > 0.0D && minHeight * scale > height) scale = Math.min(scale, Math.max(0.0D, height) / minHeight);
        return Math.max(0.0D, scale);
    }

    /**
     * Covers x, y, width, height with the piece. An axis that does not repeat gets one tile the
     * full length, sampling the whole source. An axis that repeats gets tiles of source * scale,
     * the last one cut short and sampling only the matching part of the source.
     */
    public static void draw(double x, double y, double width, double height, double sourceWidth, double sourceHeight,
                            double scaleX, double scaleY, boolean repeatX, boolean repeatY, TileConsumer consumer) {
        if (consumer == null || width <= 0.0D || height <= 0.0D || sourceWidth <= 0.0D || sourceHeight <= 0.0D) return;
        double tileWidth = repeatX ? sourceWidth * positive(scaleX) : width;
        double tileHeight = repeatY ? sourceHeight * positive(scaleY) : height;
        for (double ty = 0.0D; ty < height; ty += tileHeight) {
            double th = Math.min(tileHeight, height - ty);
            double sh = repeatY ? sourceHeight * th / tileHeight : sourceHeight;
            for (double tx = 0.0D; tx < width; tx += tileWidth) {
                double tw = Math.min(tileWidth, width - tx);
                double sw = repeatX ? sourceWidth * tw / tileWidth : sourceWidth;
                consumer.tile(x + tx, y + ty, tw, th, sw, sh);
            }
        }
    }

    private static double positive(double value) {
        return Double.isFinite(value) && value > 0.0D ? Math.max(0.01D, value) : 1.0D;
    }
}
