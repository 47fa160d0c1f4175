/*
 * Draws a texture region into a rectangle with an optional crop and fit mode, tinted by alpha
 * through the shader colour. The source region is first clamped to the texture. Then "contain"
 * shrinks and centres the destination to keep the aspect ratio, "cover" narrows the source around
 * its centre, and any other fit stretches the region to the rectangle.
 */
package net.pelrevel.dce.core.api.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.minecraft.class_2960;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class PresentationImages {
    public static void draw(class_332 graphics, TextureAssetReference texture, int x, int y, int width, int height, LayoutCrop crop, String fit, float alpha) {
        if (texture == null || !texture.available() || !texture.hasSize() || width <= 0 || height <= 0 || alpha <= .001F) return;
        int textureWidth = texture.width(), textureHeight = texture.height(), sx = 0, sy = 0, sw = textureWidth, sh = textureHeight;
        LayoutCrop c = crop == null ? LayoutCrop.none() : crop;
        // The crop is clamped inside the texture and kept at least 1x1; x=90, width=50 on a
        // 100-wide texture gives sx=90, sw=10.
        if (c.enabled() && c.width() > 0 && c.height() > 0) { sx = Math.max(0, Math.min(textureWidth - 1, c.x())); sy = Math.max(0, Math.min(textureHeight - 1, c.y())); sw = Math.max(1, Math.min(textureWidth - sx, c.width())); sh = Math.max(1, Math.min(textureHeight - sy, c.height())); }
        // A 200x100 source into 50x50 gives scale 0.25 and a 50x25 destination moved down by 12.
        if ("contain".equals(fit)) { float scale = Math.min((float)width / sw, (float)height / sh); int dw = Math.max(1, Math.round(sw * scale)), dh = Math.max(1, Math.round(sh * scale)); x += (width - dw) / 2; y += (height - dh) / 2; width = dw; height = dh; }
        else if ("cover".equals(fit)) { float scale = Math.max((float)width / sw, (float)height / sh); int cw = Math.min(sw, Math.max(1, Math.round(width / scale))), ch = Math.min(sh, Math.max(1, Math.round(height / scale))); sx += (sw - cw) / 2; sy += (sh - ch) / 2; sw = cw; sh = ch; }
        // Alpha is clamped to 0..1, and the finally block restores white so later draws are not
        // tinted.
        RenderSystem.setShaderColor(1F,1F,1F,Math.max(0F,Math.min(1F,alpha)));
        try { graphics.method_25293(class_2960.method_60654(texture.textureId()), x, y, width, height, sx, sy, sw, sh, textureWidth, textureHeight); }
        finally { graphics.method_51452(); RenderSystem.setShaderColor(1F,1F,1F,1F); }
    }

    private PresentationImages() {
    }
}
