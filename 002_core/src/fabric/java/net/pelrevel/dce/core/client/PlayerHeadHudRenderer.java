/*
 * Draws the local player's skin face, with the hat overlay on top, as a square inside a HUD box at
 * a given opacity. The square uses the box's smaller side and is centred; for a 30×20 box it is 20
 * wide at x+5.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class PlayerHeadHudRenderer {
    private PlayerHeadHudRenderer() {
    }

    static void draw(class_332 graphics, int x, int y, int width, int height, float alpha) {
        class_310 minecraft = class_310.method_1551();
        // Nothing is drawn without a player, for an empty box, or at zero or negative alpha.
        if (minecraft == null || minecraft.field_1724 == null || width <= 0 || height <= 0 || alpha <= 0.0F) {
            return;
        }

        class_2960 skin = minecraft.field_1724.method_52814().comp_1626();
        int size = Math.min(width, height);
        int left = x + (width - size) / 2;
        int top = y + (height - size) / 2;
        RenderSystem.enableBlend();
        // Blending is enabled so that the alpha tint and the transparent parts of the hat layer
        // show through.
        RenderSystem.defaultBlendFunc();
        graphics.method_51422(1.0F, 1.0F, 1.0F, Math.min(1.0F, alpha));
        try {
            // Face layer, then hat layer.
            graphics.method_25293(skin, left, top, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
            graphics.method_25293(skin, left, top, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
        } finally {
            // Resets the tint to opaque white even if drawing fails, so later draws aren't faded.
            graphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
