/*
 * Bundles what one HUD frame's renderers need: graphics, client, player, partial tick, GUI size
 * and texture cache.
 */
package net.pelrevel.dce.core.hudmaker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

@Environment(EnvType.CLIENT)
public record HudRenderContext(
        GuiGraphics graphics,
        Minecraft minecraft,
        LocalPlayer player,
        float partialTick,
        int screenWidth,
        int screenHeight,
        HudTextureCache textureCache) {
    /**
     * Sizes are raised to at least 1 (width 0 becomes 1). A null cache is replaced by a fresh one
     * that lives only as long as this context.
     */
    public HudRenderContext {
        screenWidth = Math.max(1, screenWidth);
        screenHeight = Math.max(1, screenHeight);
        textureCache = textureCache == null ? new HudTextureCache() : textureCache;
    }
}
