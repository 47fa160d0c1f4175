/*
 * Draws a centred label through GuiComponentLabelViewport, inset 4 pixels horizontally and 2
 * vertically. The overload without a profile passes UiRenderProfile.drawing().
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class FactionLabelLayout {
    private FactionLabelLayout() {
    }

    static void drawCentered(GuiGraphics graphics, Font font, String value, int x, int y, int width, int height, int color, int ignoredMaxLines) {
        drawCentered(graphics, font, value, x, y, width, height, color, ignoredMaxLines, UiRenderProfile.drawing());
    }

    static void drawCentered(GuiGraphics graphics, Font font, String value, int x, int y, int width, int height, int color, int ignoredMaxLines, UiRenderProfile profile) {
        // Draws nothing for a null graphics or font, or for a box with zero or negative size.
        if (graphics == null || font == null || width <= 0 || height <= 0) {
            return;
        }
        // The key includes the width and height, so the same position at a different size gets a
        // separate viewport entry.
        GuiComponentLabelViewport.draw(graphics, font, List.of("faction-label", x, y, width, height),
                value, x + 4, y + 2, Math.max(1, width - 8), Math.max(1, height - 4), color, 1.0F, true, profile);
    }
}
