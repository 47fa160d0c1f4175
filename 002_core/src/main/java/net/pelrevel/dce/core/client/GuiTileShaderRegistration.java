package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;

@Environment(EnvType.CLIENT)
final class GuiTileShaderRegistration {
    private GuiTileShaderRegistration() {}

    /**
     * Each call adds another listener. Whenever core shaders load, that listener registers the
     * tiled texture program.
     */
    static void register() {
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(
                GuiTiledTextureRenderer.PROGRAM, GuiTiledTextureRenderer.FORMAT,
                GuiTiledTextureRenderer::setShader));
    }
}
