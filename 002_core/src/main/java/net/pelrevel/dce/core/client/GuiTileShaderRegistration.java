/*
 * Hooks the tiled texture shader into NeoForge's shader loading: whenever RegisterShadersEvent
 * fires, it builds GuiTiledTextureRenderer's program with its vertex format from the event's
 * resources.
 */
package net.pelrevel.dce.core.client;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@Environment(EnvType.CLIENT)
final class GuiTileShaderRegistration {
    private GuiTileShaderRegistration() {}

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterShadersEvent event) -> {
            try {
                // The callback hands the loaded instance to GuiTiledTextureRenderer.setShader,
                // which is how the renderer receives it.
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        GuiTiledTextureRenderer.PROGRAM, GuiTiledTextureRenderer.FORMAT),
                        GuiTiledTextureRenderer::setShader);
            } catch (IOException exception) {
                // A program that cannot be read fails the shader reload.
                throw new UncheckedIOException(exception);
            }
        });
    }
}
