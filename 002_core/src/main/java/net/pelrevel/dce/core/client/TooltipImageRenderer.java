package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.item.TooltipJson;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the image of one tooltip layout element (panel, section, background or image element). It
 * reads the same keys the other layout renderers use: image, imageFit and imageCrop
 * {enabled, x, y, w, h}.
 */
@Environment(EnvType.CLIENT)
final class TooltipImageRenderer {
    private TooltipImageRenderer() {
    }

    /**
     * Draws nothing while the element has no image or the loader is still decoding it; the tooltip
     * is redrawn every frame, so the image appears once it is ready. globalOpacity (0..100) and the
     * entrance alpha both fade the image. The caller's layer runs with its alpha in the shader
     * colour, and the fitted draw resets that colour, so the layer alpha is put back afterwards.
     * elapsedMs is the entrance animation time of the tooltip; animated textures advance on their
     * own ticks, so the image itself needs no time here.
     */
    static void draw(GuiImageAssetLoader loader, GuiGraphics graphics, JsonObject element,
                     int x, int y, int width, int height, int globalOpacity, long elapsedMs, float alpha) {
        if (loader == null || graphics == null || element == null || width <= 0 || height <= 0) {
            return;
        }
        String image = TooltipJson.string(element, "image", "");
        if (image.isBlank()) {
            return;
        }
        ResourceLocation texture = loader.texture(image);
        if (texture == null) {
            return;
        }
        float layerAlpha = Math.max(0.0F, Math.min(1.0F, alpha));
        int opacity = Math.round(Math.max(0, Math.min(100, globalOpacity)) * layerAlpha);
        if (opacity <= 0) {
            return;
        }
        JsonObject crop = TooltipJson.object(element, "imageCrop");
        GuiImageAssetLoader.drawFittedWithEffects(graphics, texture, x, y, width, height, loader.size(image),
                TooltipJson.bool(crop, "enabled", false),
                TooltipJson.integer(crop, "x", 0),
                TooltipJson.integer(crop, "y", 0),
                TooltipJson.integer(crop, "w", 0),
                TooltipJson.integer(crop, "h", 0),
                TooltipJson.string(element, "imageFit", "stretch"),
                opacity,
                0);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, layerAlpha);
    }
}
