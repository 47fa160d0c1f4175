/*
 * Draws a remnant message screen on the client, either as a fixed fallback panel or as a custom
 * stage laid out from GUI JSON, and passes the screen's mouse input to its text labels. The
 * constructors resolve the message text, its style ranges and its alignment once, parse the GUI
 * description, and preload its images through a loader that owns two shared texture and size maps.
 * Each frame, render resets the label group and computes a frame from the screen size. It then
 * draws either the fallback header and message, or the stage background followed by the elements
 * in ascending z order. The close button rectangle comes from the same frame computation, so a
 * vanilla button placed from runtimeCloseButton lines up with what render draws; close releases
 * the loaded images.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.MutableComponent;

@Environment(EnvType.CLIENT)
public final class RemnantMsgViewRenderer
{
    /**
     * Translation keys for the fallback title, the header line that names the GUI, and the close
     * label; every lookup passes an English fallback string alongside the key.
     */
    private static final String TITLE_TRANSLATION_KEY = "dochi.gui_maker.type.remnant_msg.title";
    private static final String GUI_LABEL_TRANSLATION_KEY = "dochi_rpg_maker.runtime.remnant_msg.gui_label";
    private static final String CLOSE_TRANSLATION_KEY = "dochi_rpg_maker.runtime.remnant_msg.close";

    /**
     * One label viewport group serves all text drawn here. render resets it with beginFrame before
     * drawing, and the mouse handlers near the end of the class forward their events to it.
     */
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    private final String message;
    private final List<RichTextStyleSupport.Style> messageStyles;
    private final TextBoxAlignment messageAlignment;
    /**
     * GUI name shown in the fallback header. A null value becomes empty, and an empty or blank
     * name hides that header line.
     */
    private final String gui;
    /**
     * Parsed layout whose custom flag selects, in every public method, between the fixed fallback
     * panel and the stage renderer.
     */
    private final RemnantMsgRenderHelper.RuntimeGui runtimeGui;
    /**
     * Texture and pixel-size maps keyed by image path. Here only the loader below, which receives
     * both maps, reads or writes them.
     */
    private final Map<String, ResourceLocation> imageTextures = new HashMap<>();
    private final Map<String, int[]> imageSizes = new HashMap<>();
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("remnant_msg", imageTextures, imageSizes);

    /**
     * Delegates with an empty style array and, through the next constructor, "left" alignment.
     */
    public RemnantMsgViewRenderer(String message, String gui, String guiJson)
    {
        this(message, "[]", gui, guiJson);
    }

    public RemnantMsgViewRenderer(String message, String messageStylesJson, String gui, String guiJson)
    {
        this(message, messageStylesJson, "left", gui, guiJson);
    }

    public RemnantMsgViewRenderer(String message, String messageStylesJson,
                                  String messageAlignment, String gui, String guiJson)
    {
        // A null message is treated as empty. If it looks like a translation key, it is translated
        // before anything else uses it.
        String source = message == null ? "" : message;
        this.message = DochiGameEditorText.translateIfKey(source,
                DochiGameEditorText.looksLikeTranslationKey(source));
        // Style JSON is parsed leniently, so bad JSON yields no styles. resolvedStyles receives
        // the raw length, the translated length and whether translation changed the text. message
        // and messageStyles must stay paired, because resolveMessage copies both into every
        // {message} slot.
        this.messageStyles = RichTextStyleSupport.resolvedStyles(parseStyles(messageStylesJson),
                source.length(), this.message.length(), !source.equals(this.message));
        // The second argument is the default, so LEFT applies when the given name is not a known
        // alignment.
        this.messageAlignment = TextBoxAlignment.from(
            messageAlignment, TextBoxAlignment.LEFT);
        this.gui = gui == null ? "" : gui;
        this.runtimeGui = RemnantMsgRenderHelper.RuntimeGui.fromJson(guiJson);
        // Preloading reads runtimeGui, so it has to run after runtimeGui is assigned.
        preloadImages();
    }

    public RemnantMsgRenderHelper.RuntimeFrame runtimeFrame(int screenWidth, int screenHeight)
    {
        // Without a custom layout, the panel keeps a 14-pixel margin on each side and is clamped
        // to 120..420 wide and 90..190 tall, at scale 1.
        if (!runtimeGui.custom)
        {
            // Example: an 854x480 screen gives panelW = min(420, max(120, 826)) = 420 and panelH =
            // 190, placed at (217, 145). A 100-pixel-wide screen still gets 120 wide, so x becomes
            // (100 - 120) / 2 = -10.
            int panelW = Math.min(420, Math.max(120, screenWidth - 28));
            int panelH = Math.min(190, Math.max(90, screenHeight - 28));
            return new RemnantMsgRenderHelper.RuntimeFrame((screenWidth - panelW) / 2, (screenHeight - panelH) / 2, panelW, panelH, 1.0D);
        }

        // Custom stages are fitted into the whole screen from their design size, with the author's
        // runtime scale percent turned into a factor (150 becomes 1.5). The returned scale drives
        // every element position through screenRect.
        GuiStageViewportPolicy.Fit fit = GuiStageViewportPolicy.fitInside(
            0, 0, screenWidth, screenHeight, runtimeGui.stageWidth, runtimeGui.stageHeight,
            runtimeGui.backgroundFrameNone, runtimeGui.runtimeScalePercent / 100.0D, 6.0D
        );
        return new RemnantMsgRenderHelper.RuntimeFrame(fit.x(), fit.y(), fit.width(), fit.height(), fit.scale());
    }

    /**
     * Returns null only when a custom layout of version 1 or later defines no enabled close
     * element. Otherwise it returns a rectangle in screen pixels, the label text, and whether a
     * vanilla widget should draw the surface.
     */
    public RuntimeCloseButton runtimeCloseButton(int screenWidth, int screenHeight)
    {
        RemnantMsgRenderHelper.RuntimeFrame frame = runtimeFrame(screenWidth, screenHeight);
        // The first enabled close element in list order is used, regardless of its z value. Its
        // label falls back to the translated "Close" when the element text resolves blank.
        for (RemnantMsgRenderHelper.RuntimeElement element : runtimeGui.elements)
        {
            if (isCloseButton(element) && element.enabled)
            {
                return new RuntimeCloseButton(screenRect(frame, element),
                        RemnantMsgRenderHelper.firstNonBlank(displayText(element), DochiGameEditorText.translateOrFallback(CLOSE_TRANSLATION_KEY, "Close")),
                        element.vanillaButton);
            }
        }
        if (runtimeGui.custom && runtimeGui.layoutVersion >= 1)
        {
            return null;
        }

        // The default button is 64x20, with its right edge 18 pixels and its bottom edge 10 pixels
        // inside the frame. With the 420x190 frame at (217, 145), it sits at (555, 305).
        return new RuntimeCloseButton(new RemnantMsgRenderHelper.RuntimeRect(frame.x() + frame.w() - 82, frame.y() + frame.h() - 30, 64, 20),
                DochiGameEditorText.translateOrFallback(CLOSE_TRANSLATION_KEY, "Close"), true);
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight)
    {
        // The label group is reset before either path draws, so each frame starts from a fresh set
        // of labels.
        this.runtimeLabels.beginFrame();
        if (runtimeGui.custom)
        {
            renderCustomGui(graphics, font, screenWidth, screenHeight);
            return;
        }
        renderFallback(graphics, font, screenWidth, screenHeight);
    }

    private void renderFallback(GuiGraphics graphics, Font font, int screenWidth, int screenHeight)
    {
        RemnantMsgRenderHelper.RuntimeFrame frame = runtimeFrame(screenWidth, screenHeight);
        DrmUiSkinRenderer.drawClientMainFrame(graphics, frame.x(), frame.y(), frame.w(), frame.h(), 0xFF8DB7FF);
        // The header gets a third of the frame height, clamped to 20..40. A 190-tall frame gives
        // 63, which is clamped to 40.
        int headerHeight = Math.min(Math.max(20, frame.h() / 3), 40);
        List<Component> heading =
                new ArrayList<>();
        heading.add(DochiGameEditorText.color(DochiGameEditorText.literal(
                DochiGameEditorText.translateOrFallback(TITLE_TRANSLATION_KEY, "Remnant Message")), 0xFFA7FF70));
        // The second header line appears only when a GUI name was given; the name replaces %s in
        // the translated pattern.
        if (!this.gui.isBlank())
        {
            heading.add(DochiGameEditorText.color(DochiGameEditorText.literal(
                    DochiGameEditorText.translateOrFallback(GUI_LABEL_TRANSLATION_KEY, "GUI: %s")
                            .formatted(this.gui)),
                    0xFF8DB7FF));
        }
        runtimeLabels.drawParagraphs(graphics, font, "fallback-header", heading, frame.x() + 14, frame.y() + 12,
                Math.max(1, frame.w() - 28), headerHeight, 0xFFE8ECF5, false, false, runtimeGui.renderProfile, 1.0F);

        // The message block starts 20 pixels below the header and stops 40 pixels above the frame
        // bottom. For a frame at y=145 with h=190, top = 205 and the height is 145 + 190 - 40 -
        // 205 = 90, with width 420 - 32 = 388.
        int top = frame.y() + 20 + headerHeight;
        drawTextBlock(graphics, font, new ResolvedText(this.message, this.messageStyles),
                new RemnantMsgRenderHelper.RuntimeRect(frame.x() + 16, top, Math.max(1, frame.w() - 32), Math.max(1, frame.y() + frame.h() - 40 - top)),
                "#E8ECF5", this.messageAlignment.serializedName(), true);
    }

    /**
     * Scale of the last custom frame, written before its elements draw. It is read by text
     * drawing, button labels and tiled images, and starts at 1.
     */
    private double currentSpriteScale = 1.0D;

    private void renderCustomGui(GuiGraphics graphics, Font font, int screenWidth, int screenHeight)
    {
        renderCustomGuiWithTilePolicy(graphics, font, screenWidth, screenHeight);
    }

    private void renderCustomGuiWithTilePolicy(GuiGraphics graphics, Font font, int screenWidth, int screenHeight)
    {
        RemnantMsgRenderHelper.RuntimeFrame frame = runtimeFrame(screenWidth, screenHeight);
        this.currentSpriteScale = frame.scale();
        renderStage(graphics, frame);
        // The element list is copied so that sorting never reorders the parsed layout. List.sort
        // is stable, so elements with equal z keep their list order, and higher z values are
        // painted on top.
        ArrayList<RemnantMsgRenderHelper.RuntimeElement> ordered = new ArrayList<>(runtimeGui.elements);
        ordered.sort(Comparator.comparingInt(element -> element.z));
        for (RemnantMsgRenderHelper.RuntimeElement element : ordered) renderElement(graphics, font, frame, element);
    }

    private void renderStage(GuiGraphics graphics, RemnantMsgRenderHelper.RuntimeFrame frame)
    {
        // The stage is layered bottom to top as fill color, background image, overlay color, then
        // frame. A none flag or zero opacity skips a color layer.
        if (!runtimeGui.backgroundColorNone && runtimeGui.backgroundColorOpacity > 0)
        {
            graphics.fill(frame.x(), frame.y(), frame.x() + frame.w(), frame.y() + frame.h(),
                    RemnantMsgRenderHelper.argbColor(runtimeGui.backgroundColor, runtimeGui.backgroundColorOpacity, 0x111820));
        }
        drawImage(graphics, runtimeGui.backgroundImage, runtimeGui.backgroundCrop, frame.x(), frame.y(), frame.w(), frame.h(), runtimeGui.backgroundImageFit, runtimeGui.backgroundImageOpacity);
        if (!runtimeGui.backgroundOverlayColorNone && runtimeGui.backgroundOverlayOpacity > 0)
        {
            graphics.fill(frame.x(), frame.y(), frame.x() + frame.w(), frame.y() + frame.h(),
                    RemnantMsgRenderHelper.argbColor(runtimeGui.backgroundOverlayColor, runtimeGui.backgroundOverlayOpacity, 0x111820));
        }
        if (!runtimeGui.backgroundFrameNone)
        {
            // If the sprite skin does not draw the frame, a plain one-pixel outline in a fixed
            // blue is drawn instead.
            if (!GuiSpriteComponentSkin.drawMainSurfaceFrame(
                    graphics, runtimeGui.renderProfile.atScale(frame.scale()),
                    frame.x(), frame.y(), frame.w(), frame.h()))
            {
                graphics.renderOutline(frame.x(), frame.y(), frame.w(), frame.h(), 0xFF8DB7FF);
            }
        }
    }

    private void renderElement(GuiGraphics graphics, Font font, RemnantMsgRenderHelper.RuntimeFrame frame,
                               RemnantMsgRenderHelper.RuntimeElement element)
    {
        // Each element is drawn under the tile policy derived from its own source data, so tiling
        // settings apply to that element only.
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(
                runtimeGui.renderProfile.spritePolicy(), element.source),
            () -> renderElementForComponentTile(graphics, font, frame, element));
    }

    private void renderElementForComponentTile(GuiGraphics graphics, Font font, RemnantMsgRenderHelper.RuntimeFrame frame,
                               RemnantMsgRenderHelper.RuntimeElement element)
    {
        // Disabled elements draw nothing, and an enabled close element marked vanilla draws
        // nothing here as well.
        if (element == null || !element.enabled) return;
        if (isCloseButton(element) && element.vanillaButton)
        {
            // 바닐라 버튼 표면은 여기서 그리지 않는다.
            return;
        }
        RemnantMsgRenderHelper.RuntimeRect rect = screenRect(frame, element);
        // A registered component renderer for this element type takes over completely when it
        // reports that it drew. The context is built only if a renderer asks for it.
        if (GuiComponentClientRegistry.renderRuntimeLazy(
            element.type, "remnant_msg",
            () -> new GuiComponentRenderContext(
                graphics, element.source, rect.x(), rect.y(), rect.w(), rect.h(),
                runtimeGui.renderProfile.atScale(frame.scale()))))
        {
            return;
        }
        boolean texturedSurface = false;
        // Close buttons always get a surface; other elements get one only when their fill is not
        // none and its opacity is above zero. A textured surface later suppresses both glow and
        // border.
        if (isCloseButton(element) || !element.style.fillNone && element.style.fillOpacity > 0)
        {
            texturedSurface = GuiSpriteComponentSkin.drawComponentSurface(
                    graphics, runtimeGui.renderProfile.atScale(frame.scale()), element.type,
                    rect.x(), rect.y(), rect.w(), rect.h(),
                    RemnantMsgRenderHelper.argbColor(element.style.fillColor, element.style.fillOpacity, 0x181D24),
                    isCloseButton(element), false);
        }
        if (element.style.glow > 0 && !texturedSurface) drawGlow(graphics, rect, element.style.borderColor, element.style.glow);
        // Element images are always drawn at full opacity, above the surface and glow and below
        // the text.
        drawImage(graphics, element.primaryImage(), element.primaryImageCrop(), rect.x(), rect.y(), rect.w(), rect.h(), element.imageFit, 100);
        // Text follows the type: dialog elements run their template through renderDialogText,
        // close buttons get a vertically centred label, and any other element gets its own text
        // centred.
        if ("dialog".equals(element.type))
        {
            renderDialogText(graphics, font, frame, rect, element);
        }
        else if (isCloseButton(element))
        {
            ResolvedText label = resolveMessage(displayText(element));
            if (!label.text().isBlank()) drawButtonLabel(graphics, font, label, rect, element.style.textColor);
        }
        else
        {
            ResolvedText text = resolveMessage(displayText(element));
            if (!text.text().isBlank()) drawTextBlock(graphics, font, text, rect, element.style.textColor, "center", false);
        }
        // The plain border is drawn last, on top of the text, and only when no textured surface
        // already drew a frame.
        if (!texturedSurface && !element.style.borderNone && element.style.borderWidth > 0)
        {
            graphics.renderOutline(rect.x(), rect.y(), rect.w(), rect.h(),
                    RemnantMsgRenderHelper.argbColor(element.style.borderColor, 100, 0x8DB7FF));
        }
    }

    private void renderDialogText(GuiGraphics graphics, Font font, RemnantMsgRenderHelper.RuntimeFrame frame,
                                  RemnantMsgRenderHelper.RuntimeRect rect, RemnantMsgRenderHelper.RuntimeElement element)
    {
        // Padding is in stage units and scales with the frame. Padding 8 at scale 1.5 gives an
        // inset of 12, and negative padding becomes 0.
        int inset = Math.max(0, (int) Math.round(element.padding * frame.scale()));
        RemnantMsgRenderHelper.RuntimeRect textRect = RemnantMsgRenderHelper.dialogTextRect(rect.x(), rect.y(), rect.w(), rect.h(), inset);
        // A dialog with blank text shows the message alone. Any text containing {message} takes
        // the message's own alignment; otherwise the element's textAlign applies.
        String template = element.text.isBlank() ? "{message}" : displayText(element);
        ResolvedText text = resolveMessage(template);
        String alignment = template.contains("{message}") ? this.messageAlignment.serializedName() : element.textAlign;
        drawTextBlock(graphics, font, text, textRect, element.style.textColor, alignment, true);
    }

    private static boolean isCloseButton(RemnantMsgRenderHelper.RuntimeElement element)
    {
        // An element counts as a close button by its type or by the id close_button, so either
        // marking works.
        return element != null && ("remnant_close_button".equals(element.type) || "close_button".equals(element.id));
    }

    private static String displayText(RemnantMsgRenderHelper.RuntimeElement element)
    {
        // Element text is translated when the element flags it as a key or when it looks like one.
        return element == null ? "" : DochiGameEditorText.translateIfKey(element.text,
                element.textTranslationKey || DochiGameEditorText.looksLikeTranslationKey(element.text));
    }

    private void drawTextBlock(GuiGraphics graphics, Font font, ResolvedText text, RemnantMsgRenderHelper.RuntimeRect rect, String color, String align, boolean oldStopAtBottom)
    {
        int argb = RemnantMsgRenderHelper.argbColor(color, 100, 0xE8ECF5);
        // The label key is built from the rectangle, so text blocks drawn at the same position and
        // size share one viewport in the label group. Only "center" and "right" change alignment;
        // any other value draws left-aligned.
        runtimeLabels.drawAligned(graphics, font, "text:" + rect.x() + ":" + rect.y() + ":" + rect.w() + ":" + rect.h(),
                List.of(RichTextDrawSupport.component(text.text(), text.styles(), argb)),
                rect.x(), rect.y(), Math.max(1, rect.w()), Math.max(1, rect.h()),
                argb, "center".equals(align), "right".equals(align), runtimeGui.renderProfile.atScale(currentSpriteScale), 1.0F);
    }

    private void drawButtonLabel(GuiGraphics graphics, Font font, ResolvedText label, RemnantMsgRenderHelper.RuntimeRect rect, String color)
    {
        int argb = RemnantMsgRenderHelper.argbColor(color, 100, 0xE8ECF5);
        MutableComponent component = RichTextDrawSupport.component(label.text(), label.styles(), argb);
        // Wrap height is measured 18 pixels narrower than the rectangle to centre the label
        // vertically, never less than 2 pixels from the top. With h=20 and a 9-pixel line, y is
        // rect.y + 5 and the drawn height is 20 - 5 - 2 = 13.
        int textH = EditorLabelUi.wrappedHeight(font, component, Math.max(1, rect.w() - 18));
        int y = rect.y() + Math.max(2, (rect.h() - textH) / 2);
        runtimeLabels.drawParagraphs(graphics, font, "button:" + rect.x() + ":" + rect.y(), List.of(component),
                rect.x() + 4, y, Math.max(1, rect.w() - 8), Math.max(1, rect.y() + rect.h() - y - 2),
                argb, false, true, runtimeGui.renderProfile.atScale(currentSpriteScale), 1.0F);
    }

    private RemnantMsgRenderHelper.RuntimeRect screenRect(RemnantMsgRenderHelper.RuntimeFrame frame, RemnantMsgRenderHelper.RuntimeElement element)
    {
        // Stage coordinates are scaled and rounded, and sizes never drop below 1. Frame (100, 50)
        // at scale 1.5 turns element (10, 20, 100, 30) into (115, 80, 150, 45).
        return new RemnantMsgRenderHelper.RuntimeRect(
                frame.x() + (int) Math.round(element.x * frame.scale()),
                frame.y() + (int) Math.round(element.y * frame.scale()),
                Math.max(1, (int) Math.round(element.w * frame.scale())),
                Math.max(1, (int) Math.round(element.h * frame.scale())));
    }

    /**
     * Close button data for the screen: the rectangle in screen pixels, the resolved label, and
     * whether a vanilla widget should draw the surface.
     */
    @Environment(EnvType.CLIENT)
    public record RuntimeCloseButton(RemnantMsgRenderHelper.RuntimeRect rect, String label, boolean vanilla) {}

    /**
     * The fallback panel uses no images, so only custom layouts preload the background and each
     * element's primary image.
     */
    private void preloadImages()
    {
        if (!runtimeGui.custom)
        {
            return;
        }
        textureForImage(runtimeGui.backgroundImage);
        for (RemnantMsgRenderHelper.RuntimeElement element : runtimeGui.elements)
        {
            textureForImage(element.primaryImage());
        }
    }

    private void drawImage(GuiGraphics graphics, String imagePath, RemnantMsgRenderHelper.RuntimeImageCrop crop,
                           int x, int y, int w, int h, String fit, int opacity)
    {
        // Paths with no texture, for example an empty path, draw nothing.
        ResourceLocation texture = textureForImage(imagePath);
        if (texture == null) return;
        int[] size = imageAssetLoader.size(imagePath);
        drawImageWithCrop(graphics, texture, crop, x, y, w, h, size, fit, opacity);
    }

    private void drawImageWithCrop(GuiGraphics graphics, ResourceLocation texture, RemnantMsgRenderHelper.RuntimeImageCrop crop,
                                   int x, int y, int w, int h, int[] size,
                                   String fit, int opacity)
    {
        // When the loader has no measured size, the texture is assumed to be 256x256.
        int textureW = Math.max(1, size != null && size.length >= 2 ? size[0] : 256);
        int textureH = Math.max(1, size != null && size.length >= 2 ? size[1] : 256);
        int sx = 0;
        int sy = 0;
        int sw = textureW;
        int sh = textureH;
        // The crop rectangle is clamped inside the source: a crop at x=300 on a 256-wide texture
        // starts at 255 with a width of 1. Crops with zero or negative size are ignored, and the
        // whole texture is used.
        if (crop != null && crop.enabled && crop.w > 0 && crop.h > 0)
        {
            // The measured texture size is used when known; otherwise
            // fall back to the exported crop metadata.
            int sourceW = Math.max(1, size != null && size.length >= 2
                    ? textureW
                    : (crop.sourceW > 0 ? crop.sourceW : textureW));
            int sourceH = Math.max(1, size != null && size.length >= 2
                    ? textureH
                    : (crop.sourceH > 0 ? crop.sourceH : textureH));
            textureW = sourceW;
            textureH = sourceH;
            sx = RemnantMsgRenderHelper.clamp(crop.x, 0, Math.max(0, sourceW - 1));
            sy = RemnantMsgRenderHelper.clamp(crop.y, 0, Math.max(0, sourceH - 1));
            sw = RemnantMsgRenderHelper.clamp(crop.w, 1, Math.max(1, sourceW - sx));
            sh = RemnantMsgRenderHelper.clamp(crop.h, 1, Math.max(1, sourceH - sy));
        }

        int dx = x;
        int dy = y;
        int dw = Math.max(1, w);
        int dh = Math.max(1, h);
        String safeFit = RemnantMsgRenderHelper.normalizeImageFit(fit);
        // Contain fits the whole source inside the box and cover fills it. For a 200x100 box with
        // a 64x64 source, contain gives 100x100 offset 50 to the right, and cover gives 200x200
        // offset -50 upward. Other fits stretch to the box.
        if ("contain".equals(safeFit) || "cover".equals(safeFit))
        {
            double scale = "cover".equals(safeFit)
                    ? Math.max((double) dw / Math.max(1, sw), (double) dh / Math.max(1, sh))
                    : Math.min((double) dw / Math.max(1, sw), (double) dh / Math.max(1, sh));
            int nw = Math.max(1, (int) Math.round(sw * scale));
            int nh = Math.max(1, (int) Math.round(sh * scale));
            // With cover, the offsets go negative; the scissor below, set to the unfitted box,
            // clips the overflow.
            dx += (dw - nw) / 2;
            dy += (dh - nh) / 2;
            dw = nw;
            dh = nh;
        }

        // The flush sends earlier queued drawing before the scissor and tint change, so those
        // draws are not clipped or tinted by this image.
        graphics.flush();
        GuiPoseScissor.push(graphics, x, y, w, h);
        RenderSystem.enableBlend();
        try {
            graphics.setColor(1.0F, 1.0F, 1.0F,
                    RemnantMsgRenderHelper.clamp(opacity, 0, 100) / 100.0F);
            // Tiling fills the original box from its top-left, ignoring the contain or cover size,
            // and scales the tiles by the current sprite scale.
            if ("tile".equals(safeFit)) {
                GuiImageAssetLoader.drawTiled(graphics, texture, x, y, w, h, sx, sy, sw, sh, textureW, textureH, currentSpriteScale);
            } else {
                graphics.blit(texture, dx, dy, dw, dh, sx, sy, sw, sh, textureW, textureH);
            }
        } finally {
            // The finally block flushes again and restores the white tint and the scissor even if
            // drawing throws, so later draws are not faded or clipped.
            graphics.flush();
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.disableScissor();
        }
    }

    private ResourceLocation textureForImage(String imagePath)
    {
        return imageAssetLoader.texture(imagePath);
    }

    /**
     * Releases the textures loaded for this view; call it when the screen closes.
     */
    public void close()
    {
        imageAssetLoader.clear();
    }

    /**
     * Every {message} occurrence is replaced by the resolved message, and the message styles are
     * copied shifted to each insertion offset. "A{message}B" with message "hi" styled over [0,2)
     * becomes "AhiB" styled over [1,3). Template text outside the token stays unstyled, and a
     * template without the token yields no styles at all.
     */
    private ResolvedText resolveMessage(String template)
    {
        String source = template == null ? "" : template;
        String token = "{message}";
        int first = source.indexOf(token);
        if (first < 0) return new ResolvedText(source, List.of());
        StringBuilder result = new StringBuilder();
        List<RichTextStyleSupport.Style> styles = new ArrayList<>();
        int read = 0;
        while (first >= 0)
        {
            result.append(source, read, first);
            int offset = result.length();
            result.append(this.message);
            for (RichTextStyleSupport.Style style : this.messageStyles)
            {
                styles.add(new RichTextStyleSupport.Style(offset + style.start(), offset + style.end(),
                        style.color(), style.bold(), style.italic(), style.underline(), style.strikethrough()));
            }
            read = first + token.length();
            first = source.indexOf(token, read);
        }
        result.append(source, read, source.length());
        return new ResolvedText(result.toString(), List.copyOf(styles));
    }

    private void drawGlow(GuiGraphics graphics, RemnantMsgRenderHelper.RuntimeRect rect, String color, int glow)
    {
        // One to five outlines grow outward by one pixel each, drawn from the outermost inward.
        // Alpha is glow*3/i clamped to 18..90 on a 0..255 scale and then converted to percent.
        // glow=24 gives 4 passes, with 18 becoming 7% outermost and 72 becoming 28% innermost.
        int passes = Math.min(5, Math.max(1, glow / 6));
        for (int i = passes; i >= 1; i--)
        {
            int alpha = Math.max(18, Math.min(90, glow * 3 / i));
            graphics.renderOutline(rect.x() - i, rect.y() - i, rect.w() + i * 2, rect.h() + i * 2,
                    RemnantMsgRenderHelper.argbColor(color, alpha * 100 / 255, 0x8DB7FF));
        }
    }

    /**
     * Splits the text into start/end index ranges whose styled pixel width fits the width, which
     * is never below 12. A line breaks at its last whitespace after the start; otherwise it breaks
     * at the character that overflowed.
     */
    private List<StyledLine> wrapStyledPixels(Font font, ResolvedText text, int width)
    {
        List<StyledLine> lines = new ArrayList<>();
        String source = text.text();
        int maxWidth = Math.max(12, width);
        int start = 0;
        while (start <= source.length())
        {
            // An empty text yields one empty line, and text ending in a newline gets a final empty
            // line.
            if (start == source.length()) { if (lines.isEmpty() || source.length() > 0 && source.charAt(source.length() - 1) == '\n') lines.add(new StyledLine(start, start)); break; }
            int index = start, lastSpace = -1, lineEnd = start;
            while (index < source.length() && source.charAt(index) != '\n')
            {
                int next = index + Character.charCount(source.codePointAt(index));
                // A formatting code pair is stepped over as one unit, so a line never splits
                // between the marker and its code character.
                if (isFormattingMarker(source, index)) next = Math.min(source.length(), index + 2);
                // The index > start check keeps at least one character on each line, so a glyph
                // wider than the limit cannot cause an endless loop.
                if (styledRangeWidth(font, text, start, next) > maxWidth && index > start)
                {
                    lineEnd = lastSpace > start ? lastSpace : index;
                    break;
                }
                if (Character.isWhitespace(source.charAt(index))) lastSpace = index;
                index = next;
                lineEnd = index;
            }
            lines.add(new StyledLine(start, Math.max(start, lineEnd)));
            // A line that stopped at a newline resumes after it. A wrapped line resumes at its
            // break point, always at least one character later, with leading spaces skipped.
            if (index < source.length() && source.charAt(index) == '\n' && lineEnd == index) { start = index + 1; continue; }
            start = Math.max(lineEnd, start + 1);
            while (start < source.length() && source.charAt(start) == ' ') start++;
        }
        return lines;
    }

    /**
     * Width is summed per run of equal style, and each run is measured with its legacy code
     * prefix, so bold and similar codes count toward the width.
     */
    private int styledRangeWidth(Font font, ResolvedText text, int start, int end)
    {
        if (start >= end) return 0;
        int width = 0, segment = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(text.styles(), start);
        for (int index = start + 1; index < end; index++)
        {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(text.styles(), index);
            if (!Objects.equals(active, next))
            {
                width += font.width(renderSegment(text.text(), segment, index, active));
                segment = index; active = next;
            }
        }
        return width + font.width(renderSegment(text.text(), segment, end, active));
    }

    private void drawStyledRange(GuiGraphics graphics, Font font, ResolvedText text, int start, int end, int x, int y, int fallbackColor)
    {
        int cursor = x, segment = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(text.styles(), start);
        // The loop runs through end so the last run is drawn as well. Each run is drawn in its
        // style color and advances the cursor by its measured width.
        for (int index = start + 1; index <= end; index++)
        {
            RichTextStyleSupport.Style next = index < end ? RichTextStyleSupport.styleAt(text.styles(), index) : null;
            if (index != end && Objects.equals(active, next)) continue;
            String segmentText = renderSegment(text.text(), segment, index, active);
            int color = RichTextStyleSupport.color(active, fallbackColor);
            graphics.drawString(font, segmentText, cursor, y, color, false);
            cursor += font.width(segmentText);
            segment = index; active = next;
        }
    }

    /**
     * Each segment carries the legacy codes in effect before it plus the section-sign codes for
     * its rich style flags, so segments can be measured or drawn independently.
     */
    private String renderSegment(String source, int start, int end, RichTextStyleSupport.Style style)
    {
        StringBuilder prefix = new StringBuilder(legacyPrefixAt(source, start));
        if (style != null)
        {
            if (style.bold()) prefix.append((char) 167).append('l');
            if (style.italic()) prefix.append((char) 167).append('o');
            if (style.underline()) prefix.append((char) 167).append('n');
            if (style.strikethrough()) prefix.append((char) 167).append('m');
        }
        return prefix + LegacyTextFormatting.render(source.substring(start, end));
    }

    private static String legacyPrefixAt(String source, int end)
    {
        char color = 0; boolean bold = false, italic = false, underline = false, strike = false, obfuscated = false;
        // Scans the codes before end; a marker whose code character sits at end is not counted.
        for (int index = 0; index + 1 < Math.min(end, source.length()); index++)
        {
            if (!isFormattingMarker(source, index)) continue;
            index++;
            char code = Character.toLowerCase(source.charAt(index));
            // As with legacy codes in general, a color code clears the formatting flags and r
            // clears everything. "&lA&cB" therefore ends as just color c.
            if ("0123456789abcdef".indexOf(code) >= 0) { color = code; bold = italic = underline = strike = obfuscated = false; }
            else if (code == 'r') { color = 0; bold = italic = underline = strike = obfuscated = false; }
            else if (code == 'l') bold = true; else if (code == 'o') italic = true;
            else if (code == 'n') underline = true; else if (code == 'm') strike = true; else if (code == 'k') obfuscated = true;
        }
        StringBuilder result = new StringBuilder();
        if (color != 0) result.append((char) 167).append(color);
        if (obfuscated) result.append((char) 167).append('k');
        if (bold) result.append((char) 167).append('l');
        if (strike) result.append((char) 167).append('m');
        if (underline) result.append((char) 167).append('n');
        if (italic) result.append((char) 167).append('o');
        return result.toString();
    }

    /**
     * A marker is '&' or '§' followed by a color digit, a letter a-f, k-o or r, in either case. A
     * marker in the last position has no code character and does not count.
     */
    private static boolean isFormattingMarker(String source, int index)
    {
        if (source == null || index < 0 || index + 1 >= source.length()) return false;
        char marker = source.charAt(index), code = Character.toLowerCase(source.charAt(index + 1));
        return (marker == '&' || marker == '§') && "0123456789abcdefklmnor".indexOf(code) >= 0;
    }

    /**
     * Null or blank input parses as an empty array. Malformed JSON or a non-array value also
     * yields an empty array, never an exception.
     */
    private static JsonArray parseStyles(String styleJson)
    {
        try
        {
            JsonElement parsed = JsonParser.parseString(
                    styleJson == null || styleJson.isBlank() ? "[]" : styleJson);
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        }
        catch (RuntimeException ignored)
        {
            return new JsonArray();
        }
    }

    /**
     * Character range of a wrapped line, with start inclusive and end exclusive.
     */
    @Environment(EnvType.CLIENT)
    private record StyledLine(int start, int end) {}

    /**
     * Draws only the caption, in white, over a vanilla close button; the label still goes through
     * {message} expansion.
     */
    public void renderVanillaCloseCaption(GuiGraphics graphics, Font font, int screenWidth, int screenHeight)
    {
        RuntimeCloseButton button = runtimeCloseButton(screenWidth, screenHeight);
        if (button != null && button.vanilla)
        {
            drawButtonLabel(graphics, font, resolveMessage(button.label), button.rect, "#FFFFFF");
        }
    }

    /**
     * Input goes to the label group, which reports whether it handled the event, for example
     * clicks or wheel scrolling of overflowing text.
     */
    public boolean mouseClicked(double x, double y, int button) { return this.runtimeLabels.clicked(x, y, button); }
    public boolean mouseScrolled(double x, double y, double amount) { return this.runtimeLabels.wheelOverflow(x, y, amount); }
    public boolean mouseDragged(double x, double y, int button) { return this.runtimeLabels.dragged(x, y, button); }
    public boolean mouseReleased(int button) { return this.runtimeLabels.released(button); }

    @Environment(EnvType.CLIENT)
    private record ResolvedText(String text, List<RichTextStyleSupport.Style> styles)
    {
        private ResolvedText
        {
            // A carriage return becomes a newline one for one, keeping the length so style offsets
            // stay valid; "\r\n" therefore turns into two newlines.
            text = text == null ? "" : text.replace('\r', '\n');
            styles = styles == null ? List.of() : List.copyOf(styles);
        }
    }
}
