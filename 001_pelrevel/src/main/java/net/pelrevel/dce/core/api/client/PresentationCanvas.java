/*
 * Renders a visual presentation document into a screen rectangle: the document is fitted to the
 * rectangle by PresentationTimeline.project, drawing is clipped to that rectangle, and each track
 * is sampled at the given tick and drawn in document order. A track whose kind has a registered
 * renderer is handed to it, and other tracks use the built-in color, text and image drawing. The
 * texture asset client is created on first use, shared by every track and released by close.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.Map;

import net.pelrevel.dce.core.api.presentation.PresentationTimeline;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Lazily loads its texture assets and renders visual presentation documents. */
public final class PresentationCanvas implements AutoCloseable {
    private TextureAssetClient assets;

    /**
     * Creates the client on the first call and returns the same one until close clears it; after
     * that, the next call creates a new one.
     */
    public TextureAssetClient assets() {
        if (assets == null) assets = DochiRpgMakerClientApi.createTextureAssetClient("presentation/canvas");
        return assets;
    }

    public void render(GuiGraphics g, VisualPresentation doc, float tick, int x, int y, int w, int h, Map<String, String> bindings) {
        if (w <= 0 || h <= 0) return;
        PresentationTimeline.Projection p = PresentationTimeline.project(doc.width(), doc.height(), x, y, w, h, doc.fit());
        // The scissor works in screen coordinates, so the rectangle's corners first go through the
        // current pose matrix, and floor and ceil round them outward.
        Matrix4f matrix = g.pose().last().pose();
        Vector3f min = matrix.transformPosition(new Vector3f(x, y, 0.0F));
        Vector3f max = matrix.transformPosition(new Vector3f(x + w, y + h, 0.0F));
        // Flushing here stops drawing that was queued earlier from being clipped by this scissor.
        g.flush();
        g.enableScissor((int) Math.floor(min.x), (int) Math.floor(min.y), (int) Math.ceil(max.x), (int) Math.ceil(max.y));
        try {
            for (VisualPresentation.Track layer : doc.tracks()) {
                PresentationTimeline.Transform t = layer.sample(tick);
                if (t.alpha() <= 0.001F) continue;
                g.pose().pushPose();
                try {
                    // Layer size is in document units scaled to the screen. The pose moves to the
                    // layer's center so rotation and scale pivot there, then moves back by half
                    // the size. Depth example: z 2 gives 100 + 32 = 132, and z 300 is clamped to
                    // 100 and gives 1700.
                    float lw = layer.width() * p.scaleX(), lh = layer.height() * p.scaleY();
                    // Depth follows the layer's z, clamped to [-50, 100].
                    g.pose().translate(
                            p.x() + t.x() * p.scaleX() + lw / 2,
                            p.y() + t.y() * p.scaleY() + lh / 2,
                            100 + Math.max(-50, Math.min(100, layer.z())) * 16);
                    g.pose().mulPose(Axis.ZP.rotationDegrees(t.rotation()));
                    g.pose().mulPose(Axis.YP.rotationDegrees(t.yaw()));
                    g.pose().mulPose(Axis.XP.rotationDegrees(t.pitch()));
                    g.pose().scale(t.scale(), t.scale(), t.scale());
                    g.pose().translate(-lw / 2, -lh / 2, 0);
                    // The renderer gets a tick relative to the layer start and a pixel size of at
                    // least 1 on each axis.
                    PresentationRenderContext context = new PresentationRenderContext(
                            g, layer, t, tick - layer.start(), Math.max(1, Math.round(lw)), Math.max(1, Math.round(lh)), bindings == null ? Map.of() : bindings, assets());
                    if (!PresentationRendererRegistry.render(layer.kind(), context)) builtin(context);
                } finally {
                    // Flushing and resetting the shader color keeps a tint or a throwing renderer
                    // from affecting the next layer.
                    g.flush();
                    RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                    g.pose().popPose();
                }
            }
        } finally { g.flush(); g.disableScissor(); }
    }

    private static void builtin(PresentationRenderContext c) {
        JsonObject j = c.track().json();
        int color = color(VisualPresentation.text(j, "color", "#FFFFFFFF"), c.transform().alpha());
        if ("color".equals(c.track().kind())) { c.graphics().fill(0, 0, c.width(), c.height(), color); return; }
        if ("text".equals(c.track().kind())) {
            // The font draws an alpha byte below 4 as opaque, so such text is not drawn at all.
            if ((color >>> 24) < 4) return;
            String text = bind(VisualPresentation.text(j, "text", ""), c.bindings());
            int y = 0; Font font = Minecraft.getInstance().font;
            for (FormattedCharSequence line : font.split(Component.literal(text), c.width())) {
                // Drawing stops at the first line that would end below the layer. With height 20
                // and line height 9, lines draw at 0 and 9, and the line at 18 is dropped.
                if (y + font.lineHeight > c.height()) break;
                c.graphics().drawString(font, line, 0, y, color, false); y += font.lineHeight;
            }
            return;
        }
        if (c.assets() == null) return;
        // A subject layer takes its image path from the image binding, and other kinds read the
        // image field with placeholders filled in.
        String path = "subject".equals(c.track().kind()) ? c.binding("image", "") : bind(VisualPresentation.text(j, "image", ""), c.bindings());
        TextureAssetReference ref = c.assets().texture(path);
        if (ref == null || !ref.available() || !ref.hasSize()) return;
        PresentationImages.draw(c.graphics(), ref, 0, 0, c.width(), c.height(),
                LayoutCrop.fromJson(VisualPresentation.object(j, "imageCrop")), VisualPresentation.text(j, "imageFit", "contain"),
                c.transform().alpha() * VisualPresentation.number(j, "imageOpacity", 1F));
    }

    public static int color(String raw, float alpha) {
        try {
            String s = raw.replace("#", "");
            // Six hex digits get an opaque alpha, and eight keep their own. Example: #FF0000 at
            // alpha 0.5 gives a = 127 and 0x7FFF0000. Input that fails to parse falls back to
            // white, with alpha scaled the same way.
            int value = s.length() == 6 ? (int) (0xFF000000L | Long.parseLong(s, 16)) : (int) Long.parseLong(s, 16);
            int a = (int) ((value >>> 24) * alpha);
            return (a << 24) | (value & 0xFFFFFF);
        } catch (RuntimeException e) { return ((int) (255 * alpha) << 24) | 0xFFFFFF; }
    }

    public static String bind(String text, Map<String, String> bindings) {
        // Each {key} is replaced in map iteration order, so a substituted value that contains
        // another placeholder may be replaced again by a later entry.
        for (Map.Entry<String, String> e : bindings.entrySet()) text = text.replace("{" + e.getKey() + "}", e.getValue());
        return text;
    }

    @Override public void close() { if (assets != null) { assets.close(); assets = null; } }
}
