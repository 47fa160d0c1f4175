/*
 * Draws a texture into a box in one pass with a shader alpha. The optional crop is clamped into
 * the texture, then contain fitting shrinks the destination, cover fitting shrinks the source, and
 * any other fit stretches; the shader color is reset afterwards.
 */
package net.pelrevel.dce.core.api.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.pelrevel.dce.core.layout.LayoutCrop;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Aspect-correct texture blitting with optional crop and contain/cover fitting. */
public final class PresentationImages {
    public static void draw(GuiGraphics g, TextureAssetReference texture, int x, int y, int w, int h, LayoutCrop crop, String fit, float alpha) {
        if (texture == null || !texture.available() || !texture.hasSize() || w <= 0 || h <= 0 || alpha <= 0.001F) return;
        int tw = texture.width(), th = texture.height(), sx = 0, sy = 0, sw = tw, sh = th;
        LayoutCrop c = crop == null ? LayoutCrop.none() : crop;
        if (c.enabled() && c.width() > 0 && c.height() > 0) {
            // The crop origin stays inside the texture, and its size is at least 1 and no larger
            // than what remains.
            sx = Math.max(0, Math.min(tw - 1, c.x())); sy = Math.max(0, Math.min(th - 1, c.y()));
            sw = Math.max(1, Math.min(tw - sx, c.width())); sh = Math.max(1, Math.min(th - sy, c.height()));
        }
        // Contain example: a 200x100 source in a 100x100 box gives scale 0.5, so a 100x50 image is
        // drawn moved down 25.
        if ("contain".equals(fit)) {
            float scale = Math.min(w / (float) sw, h / (float) sh);
            int dw = Math.max(1, Math.round(sw * scale)), dh = Math.max(1, Math.round(sh * scale));
            x += (w - dw) / 2; y += (h - dh) / 2; w = dw; h = dh;
        } else if ("cover".equals(fit)) {
            float scale = Math.max(w / (float) sw, h / (float) sh);
            int cw = Math.min(sw, Math.max(1, Math.round(w / scale))), ch = Math.min(sh, Math.max(1, Math.round(h / scale)));
            sx += (sw - cw) / 2; sy += (sh - ch) / 2; sw = cw; sh = ch;
        }
        RenderSystem.setShaderColor(1F, 1F, 1F, Math.max(0F, Math.min(1F, alpha)));
        try {
            g.blit(ResourceLocation.parse(texture.textureId()), x, y, w, h, sx, sy, sw, sh, tw, th);
        } finally {
            g.flush();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }
    }
    private PresentationImages() {}
}
