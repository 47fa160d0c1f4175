/*
 * Fits a minimum 960×540 editor layout onto the screen with one uniform scale. Screen sizes are
 * converted into editor units with that scale, and mouse coordinates are divided by it.
 */
package net.pelrevel.cobblenpc.client;

import net.minecraft.client.Minecraft;

public final class AddonEditorViewport {
    public static final int MIN_WIDTH = 960;
    public static final int MIN_HEIGHT = 540;

    private AddonEditorViewport() {
    }

    public static double renderScale(int width, int height) {
        return renderScale(width, height, Minecraft.getInstance().getWindow().getGuiScale());
    }

    public static double renderScale(int width, int height, double guiScale) {
        double fit = Math.min(1.0, Math.min(
                Math.max(1, width) / (double) MIN_WIDTH,
                Math.max(1, height) / (double) MIN_HEIGHT));
        double gui = Math.max(1.0, guiScale);
        // The scale is snapped down to whole physical pixels per editor unit. For example, at
        // 800×600 with GUI scale 3, fit is 0.833, so pixels is floor(2.5)=2 and the result is
        // 0.667. If fewer than one pixel remains, the unsnapped fit is returned.
        int pixels = (int) Math.floor(fit * gui + 1.0e-6);
        return pixels >= 1 ? pixels / gui : fit;
    }

    public static int editorWidth(int width, double scale) {
        return Math.max(MIN_WIDTH, (int) Math.round(Math.max(1, width) / scale));
    }

    public static int editorHeight(int height, double scale) {
        return Math.max(MIN_HEIGHT, (int) Math.round(Math.max(1, height) / scale));
    }

    public static double toEditorMouse(double coordinate, double scale) {
        return coordinate / scale;
    }
}
