/*
 * Maps a tooltip canvas into a scrolled viewport that has a 512-unit margin on each side, using
 * TooltipCanvasScrollPolicy for scale and scroll limits.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class TooltipWorkspaceViewport {
    private TooltipWorkspaceViewport() {
    }

    static int extent(int canvasSize) {
        // Margin on both sides: a 300-unit canvas gives a 1324-unit extent.
        return canvasSize + 1024;
    }

    static double scale(int width, int height, int viewWidth, int viewHeight, double zoom) {
        return TooltipCanvasScrollPolicy.fitScale(
                width + 128,
                height + 128,
                viewWidth,
                viewHeight,
                zoom
        );
    }

    static int origin(int viewportOrigin, int pixels, int canvasSize, double scale, int scroll) {
        // Example: origin 10, 400 pixels, canvas 300, scale 0.5, scroll 512. Half the extent is
        // 662, which exceeds 400, so the centering term clamps to 0, the scroll term is 0, and the
        // canvas starts at 10.
        return viewportOrigin
                + (int) Math.round(Math.max(0.0D, (pixels - extent(canvasSize) * scale) / 2.0D)
                + (512 - scroll) * scale);
    }

    static int centeredScroll(int canvasSize, int pixels, double scale) {
        return TooltipCanvasScrollPolicy.maxScrollY(extent(canvasSize), pixels, scale) / 2;
    }
}
