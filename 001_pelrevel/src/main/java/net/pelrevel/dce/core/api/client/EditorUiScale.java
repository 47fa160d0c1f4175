/*
 * Works out how far to shrink the editor when the screen is smaller than a reference size, 960 by
 * 540 by default. It also gives the logical editor size that results and maps mouse positions into
 * it. The scale never exceeds 1, so a large enough screen shows the editor unscaled. Drawing,
 * editorWidth, editorHeight and toEditorMouse must all use the same scale for clicks to line up.
 */
package net.pelrevel.dce.core.api.client;

/** Computes a stable render scale and viewport size for the editor. */
public final class EditorUiScale {
    public static final int DEFAULT_MIN_WIDTH = 960;
    public static final int DEFAULT_MIN_HEIGHT = 540;
    /**
     * Lowest scale returned, also used by safeScale to keep divisions away from zero.
     */
    private static final double MIN_RENDER_SCALE = 0.35;

    private EditorUiScale() {
    }

    public static double renderScale(int screenWidth, int screenHeight) {
        return renderScale(screenWidth, screenHeight, DEFAULT_MIN_WIDTH, DEFAULT_MIN_HEIGHT);
    }

    public static double renderScale(
            int screenWidth,
            int screenHeight,
            int minimumWidth,
            int minimumHeight) {
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        int referenceWidth = Math.max(1, minimumWidth);
        int referenceHeight = Math.max(1, minimumHeight);
        // The tighter axis decides. For example, 800 by 450 against 960 by 540 gives 0.833, which
        // stableScale snaps down to 0.75.
        double requested = Math.min(
                safeWidth / (double) referenceWidth,
                safeHeight / (double) referenceHeight);
        if (requested >= 1.0) {
            return 1.0;
        }
        return stableScale(requested);
    }

    /** Quantizes the editor scale to an integer number of framebuffer pixels. */
    public static double pixelAlignedRenderScale(
            int screenWidth,
            int screenHeight,
            int minimumWidth,
            int minimumHeight,
            double guiScale) {
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        int referenceWidth = Math.max(1, minimumWidth);
        int referenceHeight = Math.max(1, minimumHeight);
        double requested = Math.min(
                safeWidth / (double) referenceWidth,
                safeHeight / (double) referenceHeight);
        if (requested >= 1.0) {
            return 1.0;
        }
        double safeGuiScale = Math.max(1.0, guiScale);
        // Rounds the scaled size down to whole framebuffer pixels per GUI unit, and the tiny
        // epsilon stops values like 2.9999999 from flooring to 2. Example: requested 0.833 at GUI
        // scale 3 gives floor(2.5) = 2, a scale of 0.667.
        int targetFramebufferPixels = (int) Math.floor(
                requested * safeGuiScale + 0.000001);
        double aligned = targetFramebufferPixels / safeGuiScale;
        // When alignment falls below the floor, the coarse steps are used instead. For example,
        // requested 0.4 at GUI scale 2 aligns to 0, and stableScale gives 0.35.
        return aligned >= MIN_RENDER_SCALE
                ? Math.min(1.0, aligned)
                : stableScale(requested);
    }

    public static int editorWidth(int screenWidth, double renderScale) {
        return editorWidth(screenWidth, renderScale, DEFAULT_MIN_WIDTH);
    }

    public static int editorWidth(
            int screenWidth,
            double renderScale,
            int minimumWidth) {
        // The screen width divided by the scale, rounded and never below the minimum: 800 / 0.75
        // gives 1067.
        return Math.max(
                minimumWidth,
                (int) Math.round(Math.max(1, screenWidth) / safeScale(renderScale)));
    }

    public static int editorHeight(int screenHeight, double renderScale) {
        return editorHeight(screenHeight, renderScale, DEFAULT_MIN_HEIGHT);
    }

    public static int editorHeight(
            int screenHeight,
            double renderScale,
            int minimumHeight) {
        return Math.max(
                minimumHeight,
                (int) Math.round(Math.max(1, screenHeight) / safeScale(renderScale)));
    }

    /**
     * Inverse of the render scale, mapping a screen coordinate into editor coordinates.
     */
    public static double toEditorMouse(double screenCoordinate, double renderScale) {
        return screenCoordinate / safeScale(renderScale);
    }

    private static double safeScale(double renderScale) {
        return Math.max(MIN_RENDER_SCALE, renderScale);
    }

    /**
     * Snaps down to 0.875, 0.75, 0.625, 0.5 or 0.35, so the scale changes only at these steps.
     */
    private static double stableScale(double requested) {
        double clamped = Math.max(MIN_RENDER_SCALE, Math.min(1.0, requested));
        if (clamped >= 0.875) return 0.875;
        if (clamped >= 0.75) return 0.75;
        if (clamped >= 0.625) return 0.625;
        if (clamped >= 0.5) return 0.5;
        return MIN_RENDER_SCALE;
    }
}
