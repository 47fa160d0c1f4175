/*
 * Static drawing helpers shared by the remnant screens: a translucent fill over the whole screen,
 * drawn beneath the content, and a pass that renders every Renderable child of a screen in the
 * order children() returns them.
 */
package net.pelrevel.dce.core.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

final class RemnantScreenRenderHelper {
    private RemnantScreenRenderHelper() {
    }

    static void drawScrim(GuiGraphics graphics, int screenWidth, int screenHeight) {
        graphics.fill(0, 0, screenWidth, screenHeight, 0x90000000);
    }

    static void renderWidgets(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A null screen draws nothing.
        if (screen == null) {
            return;
        }

        for (GuiEventListener child : screen.children()) {
            if (child instanceof Renderable renderable) {
                renderable.render(graphics, mouseX, mouseY, partialTick);
            }
        }
    }
}
