/*
 * Draws the local player's face from their skin as a square centred in the given box at the given
 * opacity, with the hat layer over the face. Nothing is drawn without a player, with an empty box,
 * or with non-positive alpha.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class PlayerHeadHudRenderer {
    private PlayerHeadHudRenderer() {
    }

    static void draw(GuiGraphics graphics, int x, int y, int width, int height, float alpha) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || width <= 0 || height <= 0 || alpha <= 0f) return;
        ResourceLocation skin = minecraft.player.getSkin().texture();
        // The square takes the smaller side. Worked: a 40 by 20 box at x=0 gives size 20 and left
        // 10.
        int size = Math.min(width, height);
        int left = x + (width - size) / 2;
        int top = y + (height - size) / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Alpha above 1 is capped. The colour is reset in finally so later GUI drawing is not
        // tinted.
        graphics.setColor(1f, 1f, 1f, Math.min(1f, alpha));
        try {
            // In a 64 by 64 skin, the 8 by 8 region at (8,8) is the face and the one at (40,8) is
            // the hat overlay.
            graphics.blit(skin, left, top, size, size, 8f, 8f, 8, 8, 64, 64);
            graphics.blit(skin, left, top, size, size, 40f, 8f, 8, 8, 64, 64);
        } finally {
            graphics.setColor(1f, 1f, 1f, 1f);
        }
    }
}
