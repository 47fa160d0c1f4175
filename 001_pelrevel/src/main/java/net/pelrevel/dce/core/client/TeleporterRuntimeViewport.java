package net.pelrevel.dce.core.client;

/**
 * Virtual coordinate space for a 960x540 layout, with the scale capped so the layout fits the screen.
 */
record TeleporterRuntimeViewport(int width, int height, double scale) {
    /**
     * The scale never exceeds what fits 960x540 on the screen. The virtual size is rounded up so
     * it covers the whole screen, e.g. 1280x720 gives scale 1.333 and 960x540.
     */
    static TeleporterRuntimeViewport fit(int screenWidth, int screenHeight) {
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        double target = EditorScale.renderScale(safeWidth, safeHeight, 960, 540);
        double actualScale = Math.min(target, Math.min(safeWidth / 960.0, safeHeight / 540.0));
        return new TeleporterRuntimeViewport(
                (int) Math.ceil(safeWidth / actualScale),
                (int) Math.ceil(safeHeight / actualScale),
                actualScale
        );
    }

    /**
     * Converts a screen coordinate into the virtual space.
     */
    double pointer(double screenCoordinate) {
        return screenCoordinate / scale;
    }
}
