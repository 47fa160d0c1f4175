/*
 * Draws a VisualPresentation into a screen rectangle. The document is projected onto the
 * rectangle, and each track is sampled at the given tick and drawn under its own pose transform.
 * The rectangle, transformed by the current pose matrix, is passed to method_44379 before any
 * track is drawn, and method_44380 runs in the outer finally. Each track is first offered to
 * PresentationRendererRegistry by kind. When no renderer is registered, builtin draws a colour
 * fill, wrapped text or an image from a lazily created texture client, which the canvas owns and
 * releases in close.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.presentation.PresentationTimeline;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class PresentationCanvas implements AutoCloseable {
    /**
     * Created on first use by assets() and released by close; after close, the next assets() call
     * creates a new client.
     */
    private TextureAssetClient assets;

    public TextureAssetClient assets() {
        if (assets == null) assets = DochiRpgMakerClientApi.createTextureAssetClient("presentation/canvas");
        return assets;
    }

    public void render(class_332 graphics, VisualPresentation document, float tick, int x, int y, int width, int height, Map<String, String> bindings) {
        if (width <= 0 || height <= 0) return;
        // The projection gives the document origin and a per-axis scale inside the target
        // rectangle, according to the document's fit mode.
        PresentationTimeline.Projection projection = PresentationTimeline.project(document.width(), document.height(), x, y, width, height, document.fit());
        Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
        // Both corners go through the current pose matrix, and floor/ceil widen the result outward
        // to whole pixels.
        Vector3f min = matrix.transformPosition(new Vector3f(x, y, 0F));
        Vector3f max = matrix.transformPosition(new Vector3f(x + width, y + height, 0F));
        graphics.method_51452();
        graphics.method_44379((int) Math.floor(min.x), (int) Math.floor(min.y), (int) Math.ceil(max.x), (int) Math.ceil(max.y));
        try { for (VisualPresentation.Track layer : document.tracks()) {
            PresentationTimeline.Transform t = layer.sample(tick);
            // Tracks that are effectively invisible at this tick are skipped before any pose
            // change.
            if (t.alpha() <= .001F) continue;
            graphics.method_51448().method_22903();
            try {
                // Layer size in screen pixels; a 200x100 layer at projection scale 0.5 gives
                // lw=100, lh=50.
                float lw = layer.width() * projection.scaleX(), lh = layer.height() * projection.scaleY();
                // Translating to the layer centre lets the rotations and scale below pivot around
                // it; z is clamped to -50..100, giving depth 100+z*16, from -700 to 1700.
                graphics.method_51448().method_46416(projection.x() + t.x() * projection.scaleX() + lw / 2F, projection.y() + t.y() * projection.scaleY() + lh / 2F, 100 + Math.max(-50, Math.min(100, layer.z())) * 16);
                graphics.method_51448().method_22907(class_7833.field_40718.rotationDegrees(t.rotation()));
                graphics.method_51448().method_22907(class_7833.field_40716.rotationDegrees(t.yaw()));
                graphics.method_51448().method_22907(class_7833.field_40714.rotationDegrees(t.pitch()));
                graphics.method_51448().method_22905(t.scale(), t.scale(), t.scale());
                // Moving back by half the size puts the layer's top-left at the local origin, so
                // renderers draw within 0..width and 0..height.
                graphics.method_51448().method_46416(-lw / 2F, -lh / 2F, 0);
                // The size is rounded with a minimum of 1, the tick is made relative to the track
                // start, and null bindings become an empty map, so bind and binding never receive
                // null.
                PresentationRenderContext context = new PresentationRenderContext(graphics, layer, t, tick - layer.start(), Math.max(1, Math.round(lw)), Math.max(1, Math.round(lh)), bindings == null ? Map.of() : bindings, assets());
                // A registered renderer for the kind takes precedence; builtin runs only when none
                // exists.
                if (!PresentationRendererRegistry.render(layer.kind(), context)) builtin(context);
            } finally {
                graphics.method_51452();
                // Resetting after each layer keeps one layer's shader colour, such as image alpha,
                // from tinting the next layer.
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                graphics.method_51448().method_22909();
            }
        } } finally { graphics.method_51452(); graphics.method_44380(); }
    }

    private static void builtin(PresentationRenderContext context) {
        JsonObject json = context.track().json();
        // The track's "color" field, opaque white by default, with its alpha scaled by the sampled
        // transform alpha.
        int color = color(VisualPresentation.text(json, "color", "#FFFFFFFF"), context.transform().alpha());
        if ("color".equals(context.track().kind())) {
            context.graphics().method_25294(0, 0, context.width(), context.height(), color);
        } else if ("text".equals(context.track().kind())) {
            // The font draws an alpha byte below 4 as opaque, so such text is not drawn at all.
            if ((color >>> 24) < 4) return;
            String text = bind(VisualPresentation.text(json, "text", ""), context.bindings());
            int offset = 0;
            net.minecraft.class_327 font = class_310.method_1551().field_1772;
            for (class_5481 line : font.method_1728(class_2561.method_43470(text), context.width())) {
                // Lines are wrapped to the context width, and drawing stops at the first line that
                // would pass the height.
                if (offset + font.field_2000 > context.height()) break;
                context.graphics().method_51430(font, line, 0, offset, color, false);
                offset += font.field_2000;
            }
        } else if (context.assets() != null) {
            // "subject" tracks take the image from the "image" binding; other kinds read the
            // "image" field with {key} placeholders filled in.
            String image = "subject".equals(context.track().kind()) ? context.binding("image", "") : bind(VisualPresentation.text(json, "image", ""), context.bindings());
            TextureAssetReference reference = context.assets().texture(image);
            // Nothing is drawn until the texture is available and has a size; opacity multiplies
            // the transform alpha by imageOpacity.
            if (reference != null && reference.available() && reference.hasSize()) PresentationImages.draw(context.graphics(), reference, 0, 0, context.width(), context.height(), LayoutCrop.fromJson(VisualPresentation.object(json, "imageCrop")), VisualPresentation.text(json, "imageFit", "contain"), context.transform().alpha() * VisualPresentation.number(json, "imageOpacity", 1F));
        }
    }

    public static int color(String raw, float opacity) {
        try {
            String hex = raw.replace("#", "");
            // Six hex digits get an opaque alpha prefix; other lengths are parsed as written, so
            // "#80FF0000" keeps alpha 0x80.
            int value = hex.length() == 6 ? (int)(0xFF000000L | Long.parseLong(hex, 16)) : (int)Long.parseLong(hex, 16);
            // Alpha is scaled and truncated, so 0xFF at opacity 0.5 gives 127; unparseable input
            // falls back to white with alpha 255*opacity.
            return (int)(((value >>> 24) * opacity)) << 24 | value & 0xFFFFFF;
        } catch (RuntimeException ignored) { return (int)(255F * opacity) << 24 | 0xFFFFFF; }
    }

    public static String bind(String text, Map<String, String> bindings) {
        // Every "{key}" occurrence is replaced, one entry at a time in map iteration order, so a
        // value containing another placeholder can be replaced again by a later entry.
        for (Map.Entry<String, String> e : bindings.entrySet()) text = text.replace("{" + e.getKey() + "}", e.getValue());
        return text;
    }

    @Override
    public void close() {
        // The null check makes a second close do nothing.
        if (assets != null) {
            assets.close();
            assets = null;
        }
    }
}
