package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Shared scroll arithmetic for the tooltip canvas: the workspace viewport of the tooltip maker and
 * the scrollable runtime tooltip both size their view and scrollbar through it, so dragging the
 * thumb and wheeling behave the same in the editor and in game.
 */
@Environment(EnvType.CLIENT)
final class TooltipCanvasScrollPolicy {
    private TooltipCanvasScrollPolicy() {
    }

    /**
     * Scale that fits width x height into the view, times zoom. A non-finite or non-positive zoom
     * counts as 1, and the result stays positive so callers can divide by it.
     */
    static double fitScale(int width, int height, int viewWidth, int viewHeight, double zoom) {
        double fit = Math.min(Math.max(1, viewWidth) / (double) Math.max(1, width),
                Math.max(1, viewHeight) / (double) Math.max(1, height));
        double factor = Double.isFinite(zoom) && zoom > 0.0D ? zoom : 1.0D;
        return Math.max(0.0001D, fit * factor);
    }

    /**
     * Largest scroll, in content units, that still keeps the view inside the content: the content
     * extent less what pixels show at this scale, never negative.
     */
    static int maxScrollY(int extent, int pixels, double scale) {
        double safeScale = Double.isFinite(scale) && scale > 0.0D ? scale : 1.0D;
        double visible = Math.max(0, pixels) / safeScale;
        return Math.max(0, (int) Math.ceil(extent - visible));
    }

    /**
     * Scrollbar geometry in pixels: the track starts at trackStart and is trackLength long; the thumb
     * starts at thumbStart and is thumbLength long; maxScroll is the scroll the thumb's far end maps
     * to.
     */
    @Environment(EnvType.CLIENT)
    record Scrollbar(int trackStart, int trackLength, int thumbStart, int thumbLength, int maxScroll) {
        int travel() {
            return Math.max(0, trackLength - thumbLength);
        }

        /**
         * Where on the thumb a press landed. A press outside the thumb grabs its middle, so the thumb
         * jumps to centre on the cursor.
         */
        int grabOffset(double mouseY) {
            if (mouseY >= thumbStart && mouseY < thumbStart + thumbLength) {
                return (int) Math.floor(mouseY - thumbStart);
            }
            return thumbLength / 2;
        }

        /**
         * Scroll that puts the grabbed point of the thumb under mouseY, clamped to 0..maxScroll.
         */
        int scrollFromMouse(double mouseY, int grab) {
            if (maxScroll <= 0 || travel() <= 0) {
                return 0;
            }
            double thumbTop = mouseY - grab - trackStart;
            int scroll = (int) Math.round(thumbTop * maxScroll / (double) travel());
            return Math.max(0, Math.min(maxScroll, scroll));
        }
    }
}
