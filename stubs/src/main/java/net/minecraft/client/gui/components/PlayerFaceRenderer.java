// Stand-in for Minecraft's PlayerFaceRenderer: drawing a skin's face does nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    /**
     * Unlike Minecraft, no overload here draws the face or hat.
     */
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
    }

    public static void draw(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
    }

    public static void draw(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size, boolean drawHat, boolean upsideDown) {
    }
}
