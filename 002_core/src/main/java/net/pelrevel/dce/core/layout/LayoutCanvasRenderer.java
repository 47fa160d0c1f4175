/*
 * Client-only helpers that draw layout canvas panels: the two panel methods pass the rectangle to
 * DrmUiSkinRenderer together with one fixed pair of int arguments, while the stage background
 * draws a fill and an outline in colours the caller gives.
 */
package net.pelrevel.dce.core.layout;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
public final class LayoutCanvasRenderer {
    private LayoutCanvasRenderer() {
    }

    public static void drawPanel(GuiGraphics context, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(context, x, y, width, height, -1256250840, -12959926);
    }

    public static void drawMainPanel(GuiGraphics context, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientMainPanel(context, x, y, width, height, -1256250840, -12959926);
    }

    public static void drawStageBackground(GuiGraphics context, int x, int y, int width, int height, int color, int strokeColor) {
        // The fill spans x to x + width and y to y + height, so a width or height of zero leaves
        // no filled area.
        context.fill(x, y, x + width, y + height, color);
        context.renderOutline(x, y, width, height, strokeColor);
    }

}
