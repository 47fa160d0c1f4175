/*
 * Draws badge textures at a fixed square size, keeping the aspect ratio. Normal and "dim" modes
 * blit the texture through a lazily created texture asset client. "gray" and "silhouette" modes
 * build colored rectangles from the raw pixels and cache them per mode and path, keeping up to 64
 * entries. close() drops both the cache and the client; a later call to client() creates a fresh
 * client.
 */
package net.pelrevel.cobblenpc.client;

final class BadgeTextureAssets implements AutoCloseable {
    private net.pelrevel.dce.core.api.client.TextureAssetClient client;

    private record Span(int left, int top, int right, int bottom, int color) {
    }

    private record Variant(net.pelrevel.dce.core.api.client.TexturePixelData pixels, java.util.List<Span> spans) {
    }

    // Access-ordered, so the first key is always the least recently used one.
    private final java.util.LinkedHashMap<String, Variant> variants = new java.util.LinkedHashMap<>(16, 0.75f, true);

    net.pelrevel.dce.core.api.client.TextureAssetClient client() {
        if (client == null) {
            // Created on first use, and again after close(); draw returns early when this yields
            // null.
            client = net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi.createTextureAssetClient("cobble_npc/badges");
        }
        return client;
    }

    void draw(net.minecraft.client.gui.GuiGraphics graphics,
            String path, int x, int y, int size, boolean silhouette, boolean thumb) {
        var loader = client();
        if (loader == null) {
            return;
        }
        net.pelrevel.dce.core.api.client.TextureAssetReference ref;
        ref = thumb ? loader.thumbnail(path) : loader.texture(path);
        // A reference that is missing, not yet available or without a known size is drawn as a
        // gray "?" centred in the square, using an 8-pixel text height.
        if (ref == null || !ref.available() || !ref.hasSize()) {
            graphics.drawCenteredString(net.minecraft.client.Minecraft.getInstance().font, "?", x + size / 2,
                    y + (size - 8) / 2, 0xFF999999);
            return;
        }
        drawReference(graphics, ref, x, y, size, silhouette);
    }

    void drawMode(net.minecraft.client.gui.GuiGraphics graphics, String path, int x, int y, int size,
            String mode, boolean thumb) {
        // "empty" and "hidden" draw nothing, "gray" and "silhouette" use the pixel spans, "dim"
        // draws the texture with dark shading, and any other mode draws it normally.
        if (mode.equals("empty") || mode.equals("hidden")) {
            return;
        }
        if (mode.equals("gray") || mode.equals("silhouette")) {
            net.pelrevel.dce.core.api.client.TexturePixelData pixels;
            try {
                pixels = client().pixels(path);
            } catch (LinkageError unavailable) {
                pixels = null;
            }
            if (pixels == null) {
                return;
            }
            String key = mode + ":" + path;
            Variant cached = variants.get(key);
            // The cache entry is rebuilt when the client returns a different pixel object for the
            // same path, compared by identity.
            if (cached == null || cached.pixels() != pixels) {
                // Rebuild the image as horizontal runs of equal color, sampled coarsely enough
                // to stay around 4096 cells.
                java.util.List<Span> spans = new java.util.ArrayList<>();
                // step is the sampling stride in both directions. A 256x256 image gives sqrt(65536
                // / 4096) = 4, so 64x64 samples are taken. Images of 64x64 or smaller keep a step
                // of 1.
                int step = Math.max(1, (int) Math.ceil(Math.sqrt(pixels.width() * pixels.height() / 4096.0)));
                for (int py = 0; py < pixels.height(); py += step) {
                    int run = -1;
                    int previous = 0;
                    // The loop runs one step past the right edge; that sample counts as the edge,
                    // which forces the last run on the row to be emitted.
                    for (int px = 0; px < pixels.width() + step; px += step) {
                        int color = px >= pixels.width() ? 0 : pixels.pixel(px, py);
                        // Silhouette uses a fixed level of 48. Gray takes a weighted luminance out
                        // of 256 and clamps it to the range 48..190, so white becomes 190 and
                        // black becomes 48. The source alpha is kept.
                        int level = mode.equals("silhouette") ? 48
                                : Math.max(48, Math.min(190,
                                        ((color >>> 16 & 0xFF) * 54 + (color >>> 8 & 0xFF) * 183
                                                + (color & 0xFF) * 19) / 256));
                        color = color & 0xFF000000 | level << 16 | level << 8 | level;
                        if (px >= pixels.width() || color != previous) {
                            // Runs whose alpha is zero are not emitted, so transparent areas
                            // produce no fill at all.
                            if (run >= 0 && previous >>> 24 > 0) {
                                spans.add(new Span(run, py, Math.min(px, pixels.width()),
                                        Math.min(py + step, pixels.height()), previous));
                            }
                            run = px;
                            previous = color;
                        }
                        if (run < 0) {
                            run = px;
                            previous = color;
                        }
                    }
                }
                cached = new Variant(pixels, java.util.List.copyOf(spans));
                variants.put(key, cached);
                while (variants.size() > 64) {
                    variants.remove(variants.keySet().iterator().next());
                }
            }
            int width = pixels.width();
            int height = pixels.height();
            // The longer side fills size and the shorter side is scaled down to match: a 64x32
            // image at size 20 gives dw = 20 and dh = 10, and is then centred.
            int dw = Math.max(1, Math.round(size * Math.min(1.0f, width / (float) height)));
            int dh = Math.max(1, Math.round(size * Math.min(1.0f, height / (float) width)));
            int ox = x + (size - dw) / 2;
            int oy = y + (size - dh) / 2;
            for (var span : cached.spans()) {
                graphics.fill(ox + span.left() * dw / width, oy + span.top() * dh / height,
                        ox + (span.right() * dw + width - 1) / width,
                        oy + (span.bottom() * dh + height - 1) / height, span.color());
            }
            return;
        }
        draw(graphics, path, x, y, size, mode.equals("dim"), thumb);
    }

    private void drawReference(net.minecraft.client.gui.GuiGraphics graphics,
            net.pelrevel.dce.core.api.client.TextureAssetReference ref, int x, int y, int size,
            boolean silhouette) {
        int w = ref.width();
        int h = ref.height();
        int dw = Math.max(1, Math.round(size * Math.min(1.0f, w / (float) h)));
        int dh = Math.max(1, Math.round(size * Math.min(1.0f, h / (float) w)));
        // Batched draws are flushed before the blend and shader colour change, and again
        // afterwards, so earlier and later draws keep their own state.
        graphics.flush();
        boolean blend = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        if (silhouette) {
            // The "dim" path tints the texture to 20 percent brightness at 45 percent opacity.
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.2f, 0.2f, 0.2f, 0.45f);
        }
        try {
            graphics.blit(net.minecraft.resources.ResourceLocation.parse(ref.textureId()),
                    x + (size - dw) / 2, y + (size - dh) / 2, dw, dh, 0.0f, 0.0f, w, h, w, h);
        } finally {
            graphics.flush();
            // The blend enable flag is put back to what GL reported before this draw, instead of
            // always being turned off.
            if (blend) {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            } else {
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            }
            if (silhouette) {
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
            }
        }
    }

    @Override
    public void close() {
        variants.clear();
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
