/*
 * Draws a scene's active overlay clips (fades, letterbox bars, images and subtitles) into a screen
 * rectangle at a given timeline time, and registers an editor preview for the "scene_subtitle" GUI
 * component. render compiles the document's "_gui" layout once per scene instance and keeps it in
 * static fields that clear resets. When that layout exists, subtitle placement and styling come
 * from its first enabled scene_subtitle element rather than from clip data. Subtitles pass through
 * subtitle, which sizes and clamps the box, and then caption, which wraps, reveals and draws the
 * text. captionHeight repeats caption's wrap measurement so the box can grow to fit.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import net.pelrevel.dce.core.layout.ConfigFormLayout;
import net.pelrevel.dce.core.layout.HudOverlayLayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.LayoutRenderContext;
import net.pelrevel.dce.core.layout.LayoutRuntimeRenderer;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneTimeline;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class SceneOverlayRenderer {
    private static final GuiImageAssetLoader IMAGES = new GuiImageAssetLoader("scene");
    /**
     * Compared by reference, so a different SceneDocument instance triggers recompilation even if
     * its JSON is equal.
     */
    private static SceneDocument layoutOwner;
    private static CompiledLayout layout;
    /**
     * \X matches one extended grapheme cluster, so the typewriter reveal never splits a surrogate
     * pair or combining sequence.
     */
    private static final Pattern GRAPHEMES = Pattern.compile("\\X");
    private SceneOverlayRenderer() {}
    /**
     * Dropping the owner forces the next render to recompile the layout even for the same
     * document.
     */
    static void clear() { IMAGES.clear(); layout = null; layoutOwner = null; }
    static void register() {
        // The preview runs the sample data through style so its color and scale match what the
        // component element would give at runtime; the color is forced opaque with 0xFF000000.
        GuiComponentClientRegistry.registerPreview("scene_subtitle", "scene", context -> {
            JsonObject data = new JsonObject();
            data.addProperty("text", I18n.get("dochi.scene.sample_text", new Object[0]));
            data.addProperty("speaker", I18n.get("dochi.scene.sample_speaker", new Object[0]));
            style(data, context.element());
            GuiComponentLabelViewport.drawParagraphs(context.graphics(),
                    Minecraft.getInstance().font, "scene-subtitle-preview",
                    List.of(DochiGameEditorText.literal(I18n.get("dochi.scene.sample_speaker", new Object[0])),
                            DochiGameEditorText.literal(I18n.get("dochi.scene.sample_text", new Object[0]))),
                    context.x(), context.y(), context.width(), context.height(),
                    0xFF000000 | color(data, "color", 0xFFFFFF),
                    (float) SceneDocument.number(data, "scale", 1.0, 0.25, 8.0), true, context.renderProfile());
        });
    }

    /**
     * A zero or negative area draws nothing and leaves the layout cache untouched.
     */
    static void render(GuiGraphics graphics, SceneDocument scene, double time, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        if (layoutOwner != scene) {
            layoutOwner = scene;
            JsonObject document = scene.json();
            layout = document.has("_gui") ? LayoutCompiler.compile(document.getAsJsonObject("_gui")) : null;
        }
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0f);
            // Two passes draw fade clips after every other overlay, so a fade covers subtitles and
            // images; within each pass the overlays() order holds.
            for (SceneDocument.Clip clip : scene.overlays())
                if (clip.active(time) && !clip.type().equals("fade")) draw(graphics, clip, time, width, height);
            for (SceneDocument.Clip clip : scene.overlays())
                if (clip.active(time) && clip.type().equals("fade")) draw(graphics, clip, time, width, height);
        } finally {
            // Runs even when a clip draw throws, restoring the pose and resetting the shader color
            // to opaque white for later rendering.
            graphics.pose().popPose();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Below 0.003 the alpha byte would come out as 0 anyway, since (int)(0.003 * 255) = 0.
     * Subtitles default to white and other types to black; unknown types draw nothing.
     */
    private static void draw(GuiGraphics graphics, SceneDocument.Clip clip, double time, int width, int height) {
        JsonObject data = clip.data();
        float alpha = (float) SceneTimeline.alpha(clip, time);
        if (alpha <= 0.003) return;
        int color = color(data, "color", clip.type().equals("subtitle") ? 0xFFFFFF : 0);
        switch (clip.type()) {
            case "fade" -> graphics.fill(0, 0, width, height, withAlpha(color, alpha));
            case "letterbox" -> {
                // Half of the letterbox height goes to each bar. If letterboxHeight returns 0.2 at
                // height 540, each bar is 54 px at the top and at the bottom.
                int bar = (int) (height * SceneTimeline.letterboxHeight(clip, time) / 2.0);
                graphics.fill(0, 0, width, bar, withAlpha(color, alpha));
                graphics.fill(0, height - bar, width, height, withAlpha(color, alpha));
            }
            case "image" -> {
                String path = SceneDocument.string(data, "resource", "", 256);
                ResourceLocation texture = IMAGES.texture(path);
                if (texture != null) {
                    // Size and centre come from fractions clamped to 0..1. At width 400, a width
                    // of 0.8 gives w = 320, and x = 0.5 gives px = 200 - 160 = 40.
                    int w = (int) (width * number(data, "width", 0.8)), h = (int) (height * number(data, "height", 0.2));
                    int px = (int) (width * number(data, "x", 0.5)) - w / 2;
                    int py = (int) (height * number(data, "y", 0.5)) - h / 2;
                    // The loader takes opacity as a whole percentage, hence the rounding of alpha
                    // * 100.
                    GuiImageAssetLoader.drawFittedWithEffects(graphics, texture, px, py, w, h,
                            IMAGES.size(path), false, 0, 0, 0, 0, "contain", Math.round(alpha * 100f), 0);
                }
            }
            case "subtitle" -> subtitle(graphics, clip, time, width, height, color, alpha);
        }
    }

    /**
     * Without a layout, the box comes from clip fractions centred at x 0.5 and y 0.85 by default.
     */
    private static void subtitle(GuiGraphics graphics, SceneDocument.Clip clip, double time, int width, int height,
            int color, float alpha) {
        JsonObject data = clip.data();
        int w = (int) (width * number(data, "width", 0.8)), h = (int) (height * number(data, "height", 0.2));
        int x = (int) (width * number(data, "x", 0.5)) - w / 2, y = (int) (height * number(data, "y", 0.85)) - h / 2;
        // If a layout exists but has no enabled scene_subtitle element, the subtitle is not drawn
        // at all.
        if (layout != null) {
            Optional<CompiledLayoutElement> selected = layout.elements().stream()
                    .filter(element -> element.type().equals("scene_subtitle")
                            && SceneDocument.bool(element.source(), "enabled", true)).findFirst();
            if (selected.isEmpty()) return;
            CompiledLayoutElement element = selected.get();
            // The element rectangle is resolved against the layout's stage size and mapped onto
            // the current width and height.
            LayoutRuntimeRenderer.RuntimeRect box = HudOverlayLayoutRuntimeRenderer.INSTANCE.rectFor(layout, element,
                    new LayoutRenderContext(0, 0, layout.stageWidth(), layout.stageHeight(), width, height, 1.0, -1, -1));
            x = box.x();
            y = box.y();
            w = box.width();
            h = box.height();
            // Writes the element's color, background, alignment and scale into data, which the
            // code below reads.
            style(data, element.source());
        }
        // The width stays between 8 px and the area width minus 8.
        w = Math.min(width - 8, Math.max(8, w));
        // Scales relative to a 540 px high screen. At height 1080 with scale 1 this gives 2.0; the
        // 0.1 floor guards tiny areas.
        double screenScale = SceneDocument.number(data, "scale", 1.0, 0.25, 8.0) * Math.max(0.1, height / 540.0);
        int requiredHeight = captionHeight(data, w, screenScale);
        int originalHeight = h;
        // The box grows to fit the wrapped caption but never beyond the area minus 8. Moving y up
        // by half the growth keeps it centred: h 100 grown to 140 shifts y up by 20.
        h = Math.min(height - 8, Math.max(Math.max(8, h), requiredHeight));
        y -= (h - originalHeight) / 2;
        // These clamps keep a 4 px margin from every edge of the area.
        x = Math.max(4, Math.min(width - w - 4, x));
        y = Math.max(4, Math.min(height - h - 4, y));
        // caption takes a Clip, so one is rebuilt with the same id, type and span carrying this
        // data object.
        SceneDocument.Clip positioned = new SceneDocument.Clip(clip.id(), clip.type(), clip.start(), clip.end(), data);
        caption(graphics, positioned, time, x, y, w, h, SceneDocument.number(data, "scale", 1.0, 0.25, 8.0)
                * Math.max(0.1, height / 540.0), alpha);
    }

    /**
     * textScale is a percentage clamped to 25..800 and stored as a factor, so 150 becomes 1.5.
     */
    private static void style(JsonObject data, JsonObject source) {
        data.addProperty("color", SceneDocument.string(source, "textColor", "#FFFFFF", 16));
        data.addProperty("backgroundColor", SceneDocument.string(source, "backgroundColor", "#000000", 16));
        data.addProperty("background", SceneDocument.bool(source, "background", true));
        data.addProperty("align", SceneDocument.string(source, "align", "center", 16));
        data.addProperty("scale", SceneDocument.number(source, "textScale", 100.0, 25.0, 800.0) / 100.0);
    }

    /**
     * x, y, width and height are in screen pixels. Everything inside the pushed scale is laid out
     * in unscaled units, which is why widths are divided by scale.
     */
    private static void caption(GuiGraphics graphics, SceneDocument.Clip clip, double time, int x, int y, int width,
            int height, double scale, float alpha) {
        JsonObject data = clip.data();
        Font renderer = Minecraft.getInstance().font;
        int color = color(data, "color", 0xFFFFFF);
        String text = SceneDocument.string(data, "text", "", 8192);
        String translation = SceneDocument.string(data, "translate", "", 256);
        // The translation key replaces the literal text only when the key exists in the current
        // language.
        if (!translation.isBlank() && I18n.exists(translation)) text = I18n.get(translation, new Object[0]);
        String speaker = SceneDocument.string(data, "speaker", "", 256);
        int textWidth = Math.max(8, (int) (width / scale) - 12);
        // Style runs are read from an optional "styles" array and bounded by the final text
        // length.
        List<RichTextStyleSupport.Style> styles = RichTextStyleSupport.styles(
                data.has("styles") && data.get("styles").isJsonArray()
                        ? data.getAsJsonArray("styles") : new JsonArray(), text.length());
        List<RichTextDrawSupport.LineRange> ranges = RichTextDrawSupport.wrapRanges(renderer, text, styles, textWidth);
        List<String> speakerLines = speaker.isBlank() ? List.of() : ConfigFormLayout.wrap(speaker, textWidth, renderer::width);
        int boxHeight = ranges.size() * 12 + speakerLines.size() * 14 + 12;
        // Centres the background box vertically within the scaled height, with a top of at least
        // 4.
        int top = Math.max(4, ((int) (height / scale) - boxHeight) / 2);
        int left = 6;
        double cps = SceneDocument.number(data, "charsPerSecond", 0.0, 0.0, 1000.0);
        // sampleStart shifts the reveal clock so it can begin part-way through the text.
        double local = time - clip.start() + SceneDocument.number(data, "sampleStart", 0.0, 0.0, 72_000.0);
        // With charsPerSecond at 0, the whole text shows at once.
        int reveal = text.length();
        // count = floor(local / 20 * cps); local 40 with cps 10 reveals 20 graphemes. reveal
        // becomes the char index after the last grapheme found and stops at the text's end if
        // fewer exist.
        if (cps > 0.0) {
            Matcher characters = GRAPHEMES.matcher(text);
            int count = (int) Math.max(0.0, Math.floor(local / 20.0 * cps));
            reveal = 0;
            while (count-- > 0 && characters.find()) reveal = characters.end();
        }
        String align = SceneDocument.string(data, "align", "center", 16);
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0f);
            graphics.pose().scale((float) scale, (float) scale, 1f);
            // The background uses 65% of the clip's alpha, so it fades together with the text but
            // stays translucent.
            if (SceneDocument.bool(data, "background", true)) graphics.fill(left - 6, top - 4,
                    left + textWidth + 6, top + boxHeight, withAlpha(color(data, "backgroundColor", 0), alpha * 0.65f));
            int line = top + 3;
            for (String value : speakerLines) {
                graphics.drawString(renderer, value, left, line, withAlpha(color, alpha), true);
                line += 14;
            }
            // Each wrapped line is aligned within textWidth and cut at reveal, so a line wholly
            // past the reveal point is skipped.
            for (int index = 0; index < ranges.size(); index++) {
                RichTextDrawSupport.LineRange range = ranges.get(index);
                int lineWidth = RichTextDrawSupport.widthRange(renderer, text, styles, range.start(), range.end());
                int offset = switch (align) {
                    case "left" -> 0;
                    case "right" -> textWidth - lineWidth;
                    default -> (textWidth - lineWidth) / 2;
                };
                int lineX = left + offset, end = Math.min(range.end(), reveal);
                if (end > range.start())
                    RichTextDrawSupport.drawRange(graphics, renderer, text, styles, range.start(), end, lineX,
                        line + index * 12, color, alpha);
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Clamps to 0..1 because every caller reads an area fraction.
     */
    private static double number(JsonObject data, String key, double fallback) {
        return SceneDocument.number(data, key, fallback, 0.0, 1.0);
    }

    /**
     * Strips '#', parses hex and masks to RGB, so any alpha digits in an 8-digit value are
     * dropped; blank or malformed input returns the fallback.
     */
    private static int color(JsonObject data, String key, int fallback) {
        try {
            String value = SceneDocument.string(data, key, "", 16).replace("#", "");
            return value.isBlank() ? fallback : (int) Long.parseLong(value, 16) & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The alpha is clamped to 0..1 and then scaled to a byte: 0.5 gives 127 in the top eight bits
     * over the RGB.
     */
    private static int withAlpha(int color, float alpha) {
        return ((int) (SceneTimeline.clamp(alpha, 0.0, 1.0) * 255.0) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Uses the same wrap width and line heights as caption but scales the result back to pixels
     * and rounds up. Two text lines and one speaker line at scale 2 give (24 + 14 + 20) * 2 = 116.
     */
    private static int captionHeight(JsonObject data, int width, double scale) {
        Font renderer = Minecraft.getInstance().font;
        String text = SceneDocument.string(data, "text", "", 8192);
        String key = SceneDocument.string(data, "translate", "", 256);
        if (!key.isBlank() && I18n.exists(key)) text = I18n.get(key, new Object[0]);
        String speaker = SceneDocument.string(data, "speaker", "", 256);
        int textWidth = Math.max(8, (int) (width / scale) - 12);
        List<RichTextStyleSupport.Style> styles = RichTextStyleSupport.styles(
                data.has("styles") && data.get("styles").isJsonArray()
                        ? data.getAsJsonArray("styles") : new JsonArray(), text.length());
        int speakerLines = speaker.isBlank() ? 0 : ConfigFormLayout.wrap(speaker, textWidth, renderer::width).size();
        int lines = RichTextDrawSupport.wrapRanges(renderer, text, styles, textWidth).size();
        return (int) Math.ceil((lines * 12 + speakerLines * 14 + 20) * scale);
    }
}
