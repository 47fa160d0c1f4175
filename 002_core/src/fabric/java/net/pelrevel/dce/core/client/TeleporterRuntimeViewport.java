/*
 * Fits the screen to a 960x540 design canvas, returning the canvas size in scaled units and the
 * scale to use. pointer divides screen coordinates by the same scale to map them into that space.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record TeleporterRuntimeViewport(int width, int height, double scale) {
    static TeleporterRuntimeViewport fit(int screenWidth, int screenHeight) {
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        double scale = EditorScale.renderScale(safeWidth, safeHeight, 960, 540);
        // Caps the scale at the screen's ratio to 960x540. A 480x270 screen gets at most 0.5,
        // which gives a canvas of at least 960x540.
        scale = Math.min(scale, Math.min(safeWidth / 960.0, safeHeight / 540.0));
        return new TeleporterRuntimeViewport((int) Math.ceil(safeWidth / scale),
                (int) Math.ceil(safeHeight / scale), scale);
    }

    double pointer(double screenCoordinate) {
        return screenCoordinate / scale;
    }
}
