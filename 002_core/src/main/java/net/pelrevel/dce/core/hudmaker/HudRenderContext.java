package net.pelrevel.dce.core.hudmaker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public record HudRenderContext(
        class_332 graphics,
        class_310 minecraft,
        class_746 player,
        float partialTick,
        int screenWidth,
        int screenHeight,
        HudTextureCache textureCache) {
    /**
     * Sizes are at least 1. A null cache becomes a fresh empty one, not shared with other
     * contexts.
     */
    public HudRenderContext {
        screenWidth = Math.max(1, screenWidth);
        screenHeight = Math.max(1, screenHeight);
        textureCache = textureCache == null ? new HudTextureCache() : textureCache;
    }
}
