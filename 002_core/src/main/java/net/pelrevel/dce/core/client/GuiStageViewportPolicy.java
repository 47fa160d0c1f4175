/*
 * Computes where a stage of fixed logical size is drawn inside a viewport and at what scale. The
 * stage is fitted to the viewport minus a frame inset, multiplied by the zoom, capped by
 * previewScale, and centered.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class GuiStageViewportPolicy {
    static final int FRAME_SCREEN_INSET = 3;

    private GuiStageViewportPolicy() {}

    /**
     * Passes fitInsideViewport true, so zoom can shrink the stage but never enlarge it past the
     * fitted size.
     */
    static Fit fitInside(int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                         int stageWidth, int stageHeight, boolean frameNone, double zoom,
                         double previewScale) {
        return fit(viewportX, viewportY, viewportWidth, viewportHeight,
                stageWidth, stageHeight, frameNone, zoom, previewScale, true);
    }

    static Fit fit(int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                   int stageWidth, int stageHeight, boolean frameNone, double zoom,
                   double previewScale, boolean fitInsideViewport) {
        // Example: a 206×106 viewport and a 100×50 stage with inset 3 give 200×100 available and
        // fitScale 2. Zoom 1.5 makes 3, which is capped back to 2 when fitting inside;
        // previewScale 4 leaves 2, so the stage is 200×100 at viewportX+3.
        int inset = frameNone ? 0 : FRAME_SCREEN_INSET;
        int availableWidth = Math.max(1, viewportWidth - inset * 2);
        int availableHeight = Math.max(1, viewportHeight - inset * 2);
        double fitScale = Math.min(
                availableWidth / (double) Math.max(1, stageWidth),
                availableHeight / (double) Math.max(1, stageHeight));
        // Zoom is floored at 0.05, so a zero or negative zoom cannot collapse the stage.
        double baseScale = fitScale * Math.max(0.05, zoom);
        if (fitInsideViewport) baseScale = Math.min(baseScale, fitScale);
        // previewScale acts as an upper limit on the scale, and 0.001 is the floor for both
        // values.
        double scale = Math.max(0.001, Math.min(Math.max(0.001, previewScale), baseScale));
        int width = Math.max(1, (int) Math.round(stageWidth * scale));
        int height = Math.max(1, (int) Math.round(stageHeight * scale));
        // When the stage is larger than the available area this offset goes negative, and the
        // stage overflows on both sides.
        int x = viewportX + inset + (availableWidth - width) / 2;
        int y = viewportY + inset + (availableHeight - height) / 2;
        return new Fit(x, y, width, height, scale, inset);
    }

    @Environment(EnvType.CLIENT)
    record Fit(int x, int y, int width, int height, double scale, int inset) {
    }
}
