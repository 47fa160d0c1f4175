/*
 * Works out how much to shrink the editor when the screen is smaller than a minimum design size
 * (960 × 540 by default). It converts screen sizes and mouse coordinates into editor space with
 * that scale. The scale is 1 whenever the screen fits, and otherwise is snapped to fixed steps or
 * aligned to framebuffer pixels. editorWidth, editorHeight and toEditorMouse all divide by the
 * same floored scale, so layout and input agree.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class EditorUiScale {
    public static final int DEFAULT_MIN_WIDTH = 960;
    public static final int DEFAULT_MIN_HEIGHT = 540;

    /**
     * This is the smallest scale ever returned, and also the smallest divisor used.
     */
    private static final double MIN_RENDER_SCALE = 0.35D;

    private EditorUiScale() {
    }

    public static double renderScale(int screenWidth, int screenHeight) {
        return renderScale(screenWidth, screenHeight, DEFAULT_MIN_WIDTH, DEFAULT_MIN_HEIGHT);
    }

    /**
     * fit is the tighter of the two ratios. For 800 × 600 against 960 × 540, that is min(0.833,
     * 1.111) = 0.833, which stableScale snaps to 0.75.
     */
    public static double renderScale(int screenWidth, int screenHeight, int minWidth, int minHeight) {
        int width = Math.max(1, screenWidth);
        int height = Math.max(1, screenHeight);
        double fit = Math.min(width / (double) Math.max(1, minWidth), height / (double) Math.max(1, minHeight));
        if (fit >= 1.0D) {
            return 1.0D;
        }
        return stableScale(fit);
    }

    public static double pixelAlignedRenderScale(int screenWidth, int screenHeight, int minWidth, int minHeight, double guiScale) {
        int width = Math.max(1, screenWidth);
        int height = Math.max(1, screenHeight);
        double fit = Math.min(width / (double) Math.max(1, minWidth), height / (double) Math.max(1, minHeight));
        if (fit >= 1.0D) {
            return 1.0D;
        }
        double safeGuiScale = Math.max(1.0D, guiScale);
        // Takes whole framebuffer pixels per editor unit. The tiny epsilon keeps a product that
        // lands just below an integer through floating-point error from flooring down. With fit
        // 0.833 and guiScale 2, floor(1.666) = 1, so the aligned scale is 0.5.
        int framebufferPixels = (int) Math.floor(fit * safeGuiScale + 0.000001D);
        double aligned = framebufferPixels / safeGuiScale;
        // If alignment drops below the minimum (with guiScale 1 and fit 0.9 it gives 0), the
        // stepped scale is used instead.
        return aligned >= MIN_RENDER_SCALE ? Math.min(1.0D, aligned) : stableScale(fit);
    }

    /**
     * Snaps down to 0.875, 0.75, 0.625 or 0.5; anything under 0.5 becomes 0.35. For example, 0.6
     * gives 0.5.
     */
    private static double stableScale(double fit) {
        double clamped = Math.max(MIN_RENDER_SCALE, Math.min(1.0D, fit));
        if (clamped >= 0.875D) {
            return 0.875D;
        }
        if (clamped >= 0.75D) {
            return 0.75D;
        }
        if (clamped >= 0.625D) {
            return 0.625D;
        }
        if (clamped >= 0.5D) {
            return 0.5D;
        }
        return MIN_RENDER_SCALE;
    }

    public static int editorWidth(int screenWidth, double renderScale) {
        return editorWidth(screenWidth, renderScale, DEFAULT_MIN_WIDTH);
    }

    /**
     * Editor width is the screen width divided by the scale, but never below minWidth. For
     * example, 800 / 0.75 rounds to 1067.
     */
    public static int editorWidth(int screenWidth, double renderScale, int minWidth) {
        return Math.max(minWidth, (int) Math.round(Math.max(1, screenWidth) / safeScale(renderScale)));
    }

    public static int editorHeight(int screenHeight, double renderScale) {
        return editorHeight(screenHeight, renderScale, DEFAULT_MIN_HEIGHT);
    }

    public static int editorHeight(int screenHeight, double renderScale, int minHeight) {
        return Math.max(minHeight, (int) Math.round(Math.max(1, screenHeight) / safeScale(renderScale)));
    }

    /**
     * Divides by the same floored scale as the size methods, so mouse positions match the layout.
     */
    public static double toEditorMouse(double screenCoordinate, double renderScale) {
        return screenCoordinate / safeScale(renderScale);
    }

    private static double safeScale(double renderScale) {
        return Math.max(MIN_RENDER_SCALE, renderScale);
    }
}
