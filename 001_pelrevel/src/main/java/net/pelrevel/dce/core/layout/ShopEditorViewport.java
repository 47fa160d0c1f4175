package net.pelrevel.dce.core.layout;

/**
 * The shop editor's viewport: the shared editor viewport arithmetic with the shop editor's
 * 960x540 design size, so the shop editor scales down exactly like the other editors.
 */
public final class ShopEditorViewport {
    public static final int MIN_WIDTH = 960;
    public static final int MIN_HEIGHT = 540;

    private ShopEditorViewport() {
    }

    public static double scale(int screenWidth, int screenHeight, double guiScale) {
        return EditorViewport.scale(screenWidth, screenHeight, MIN_WIDTH, MIN_HEIGHT, guiScale);
    }

    public static int width(int screenWidth, double scale) {
        return EditorViewport.width(screenWidth, scale, MIN_WIDTH);
    }

    public static int height(int screenHeight, double scale) {
        return EditorViewport.height(screenHeight, scale, MIN_HEIGHT);
    }
}
