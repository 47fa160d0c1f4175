package net.pelrevel.dce.core.layout;

/** Fits editor geometry to the screen using the Minecraft GUI scale. */
public final class EditorViewport {
    private EditorViewport() {}

    /** Fits the required size, snapping to whole real pixels per editor pixel where possible. */
    public static double scale(int screenWidth, int screenHeight, int requiredWidth,
                               int requiredHeight, double trueGuiScale) {
        // Never above 1, so a screen that already fits keeps scale 1.
        double fitScale = Math.min(1.0, Math.min(
                Math.max(1, screenWidth) / (double) requiredWidth,
                Math.max(1, screenHeight) / (double) requiredHeight));
        if (fitScale >= 1.0) return 1.0;

        double gui = Math.max(1.0, trueGuiScale);
        // Below one real pixel per editor pixel the continuous fit is used instead.
        int pixelSize = (int) Math.floor(fitScale * gui + 1.0e-6D);
        // Example: a fit of 0.8 at GUI scale 3 gives 2.4 real pixels, floored to 2, so 2/3.
        return pixelSize >= 1 ? pixelSize / gui : fitScale;
    }

    /** Converts a screen width to editor units, never below the minimum. */
    public static int width(int fixedScreenWidth, double scale, int minimumFixedWidth) {
        return Math.max(minimumFixedWidth, (int) Math.round(fixedScreenWidth / scale));
    }

    public static int height(int fixedScreenHeight, double scale, int minimumFixedHeight) {
        return Math.max(minimumFixedHeight, (int) Math.round(fixedScreenHeight / scale));
    }

    /**
     * Snaps to whole real pixels per editor pixel. A constrained editor falls back to the
     * continuous fit-to-screen fraction instead of dropping below one real pixel.
     */
    public static double fixedScale(int screenWidth, int screenHeight, int minimumWidth,
                                    int minimumHeight, double trueGuiScale) {
        double gui = Math.max(1.0, trueGuiScale);
        // Unlike scale, this is not capped at 1. A 480-wide screen at GUI scale 2 with a 320
        // minimum gives 3 real pixels, so 1.5, if height allows.
        double gridFit = Math.min(
                Math.max(1, screenWidth) * gui / minimumWidth,
                Math.max(1, screenHeight) * gui / minimumHeight);
        double scaledGrid = gridFit >= 1.0D
                ? Math.floor(gridFit + 1.0e-6D)
                : gridFit;
        return scaledGrid / gui;
    }
}
