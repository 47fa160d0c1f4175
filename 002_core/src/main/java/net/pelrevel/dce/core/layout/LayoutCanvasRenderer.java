package net.pelrevel.dce.core.layout;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class LayoutCanvasRenderer {
    private LayoutCanvasRenderer() {
    }

    /**
     * drawPanel and drawMainPanel pass the same two int values.
     */
    public static void drawPanel(class_332 context, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(context, x, y, width, height, -1256250840, -12959926);
    }

    public static void drawMainPanel(class_332 context, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientMainPanel(context, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * The first call takes right/bottom edges (x + width, y + height); the second takes width and
     * height.
     */
    public static void drawStageBackground(class_332 context, int x, int y, int width, int height, int color, int strokeColor) {
        context.method_25294(x, y, x + width, y + height, color);
        context.method_49601(x, y, width, height, strokeColor);
    }

}
