/*
 * Replaces an item's tooltip with a JSON-defined layout whenever a global tooltip template is
 * enabled and its layout has elements. The registered pre-render listener calls renderItemTooltip,
 * which resolves the template root and turns each element into a LayoutNode, pre-styling text
 * lines with item placeholders expanded. It then attaches the vanilla lines as native content and
 * hands the resulting LayoutTooltipComponent to TooltipRuntimeScroller for display. Rendering
 * draws the background, each scissored and animated element, the native body and finally the
 * frame. Entrance-animation timing is kept in static fields shared by every tooltip, so there is a
 * single animation timeline at a time.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.item.TooltipEntranceAnimation;
import net.pelrevel.dce.core.item.TooltipJson;
import net.pelrevel.dce.core.item.TooltipTemplateDefinition;
import net.pelrevel.dce.core.item.TooltipTextScale;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public final class DrmTooltipClientEvents {
    /**
     * Guards register so the scroller and the event listener are added only once; register is
     * synchronized so the check and the set happen together.
     */
    private static boolean registered;
    /**
     * One loader is shared by every image draw in this class and passed to TooltipImageRenderer on
     * each call.
     */
    private static final GuiImageAssetLoader TOOLTIP_IMAGE_LOADER = new GuiImageAssetLoader("item_tooltip");
    /**
     * Key of the tooltip whose entrance animation is running; tooltipAnimationElapsed compares a
     * freshly built key against it and restarts the clock on a mismatch.
     */
    private static String animatedTooltipKey = "";
    /**
     * Millisecond timestamps from System.currentTimeMillis: when the current animation started and
     * when it last rendered a frame.
     */
    private static long animatedTooltipStartedAt;
    private static long animatedTooltipLastFrameAt;

    private DrmTooltipClientEvents() {
    }

    /**
     * Idempotent: the first call registers the scroller and the tooltip listener, and any later
     * call returns immediately.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        TooltipRuntimeScroller.register();
        // An item tooltip with a custom layout is drawn here and the vanilla one is cancelled.
        NeoForge.EVENT_BUS.addListener((RenderTooltipEvent.Pre event) -> {
            // The event is cancelled only when the custom layout was actually shown; on a false
            // result the vanilla tooltip renders as usual.
            if (renderItemTooltip(event.getGraphics(), event.getFont(), event.getItemStack(), event.getX(), event.getY())) {
                event.setCanceled(true);
            }
        });
    }

    /**
     * Collects vanilla tooltip lines for a non-empty stack and uses an empty list otherwise. A
     * true result means the custom tooltip was handed to the scroller, so the caller should
     * suppress the vanilla one.
     */
    public static boolean renderItemTooltip(GuiGraphics guiGraphics, Font font, ItemStack stack, int customTooltipX, int customTooltipY) {
        List<Component> vanillaLines = stack != null && !stack.isEmpty()
                ? Screen.getTooltipFromItem(Minecraft.getInstance(), stack)
                : List.of();
        return renderItemTooltip(guiGraphics, font, stack, customTooltipX, customTooltipY, vanillaLines);
    }

    /**
     * Returns false at each stage that cannot produce a layout: no enabled template, a layout that
     * is not fully custom, or no usable element. A null or empty stack stops at resolveTooltip, so
     * getTooltipImage is never reached with null.
     */
    public static boolean renderItemTooltip(
            GuiGraphics guiGraphics,
            Font font,
            ItemStack stack,
            int customTooltipX,
            int customTooltipY,
            List<Component> vanillaTooltip
    ) {
        JsonObject resolved = resolveTooltip(stack);
        if (resolved == null) {
            return false;
        }
        JsonObject layout = objectOrNull(resolved, "layout");
        if (!fullyCustomLayout(layout)) {
            return false;
        }
        // Vanilla lines go on the left side of Either so that text lines and the tooltip image
        // component can share one list, which becomes the native content.
        List<Either<FormattedText, TooltipComponent>> original = new ArrayList<>();
        for (Component line : vanillaTooltip) {
            original.add(Either.left(line));
        }
        // The item's tooltip image goes right after the title line.
        stack.getTooltipImage().ifPresent(visual -> original.add(Math.min(1, original.size()), Either.right(visual)));
        LayoutTooltipComponent component = buildLayoutComponent(layout, stack, original);
        if (component == null) {
            return false;
        }
        // withNativeContent places the vanilla lines before the scroller receives the component.
        // The event coordinates are passed as the custom position, and the GUI width and height as
        // the screen bounds.
        TooltipRuntimeScroller.show(
                component.withNativeContent(font),
                font,
                guiGraphics,
                guiGraphics.guiWidth(),
                guiGraphics.guiHeight(),
                customTooltipX,
                customTooltipY
        );
        return true;
    }

    /**
     * Example: {"elements":[{...}]} with no replaceVanilla key counts as fully custom, because the
     * default is true. An empty or missing elements array, or replaceVanilla set to false, returns
     * false and leaves the vanilla tooltip in place.
     */
    private static boolean fullyCustomLayout(JsonObject layout) {
        return layout != null
                && arrayOr(layout, "elements", new JsonArray()).size() > 0
                && TooltipJson.bool(layout, "replaceVanilla", true);
    }

    /**
     * Width is clamped to 32..512 (default 240, so 600 becomes 512) and height to 1..512. Only
     * JSON-object elements are kept, up to 64; non-objects are skipped and do not count toward the
     * limit. Only tooltip_text and tooltip_pair get pre-built lines. Every other type keeps an
     * empty line list and is drawn from its element JSON at render time. Returns null when no node
     * was collected.
     */
    private static LayoutTooltipComponent buildLayoutComponent(
            JsonObject tooltip,
            ItemStack stack,
            List<Either<FormattedText, TooltipComponent>> nativeTooltip
    ) {
        int width = clamp(TooltipJson.integer(tooltip, "width", 240), 32, 512);
        int height = clamp(TooltipJson.integer(tooltip, "height", 160), 1, 512);
        List<LayoutNode> nodes = new ArrayList<>();
        for (JsonElement value : arrayOr(tooltip, "elements", new JsonArray())) {
            if (value.isJsonObject() && nodes.size() < 64) {
                // Each element is deep-copied, so later changes to the template JSON do not alter
                // the nodes built here.
                JsonObject element = value.getAsJsonObject().deepCopy();
                String type = TooltipJson.string(element, "type", "");
                List<LayoutLine> lines = new ArrayList<>();
                if ("tooltip_text".equals(type)) {
                    // Placeholders are expanded against the stack first; text that is blank after
                    // expansion adds no line, so the node ends up with an empty line list.
                    String text = TooltipItemContent.expand(TooltipJson.string(element, "text", ""), stack);
                    if (!text.isBlank()) {
                        lines.add(new LayoutLine(styled(text,
                                TooltipJson.bool(element, "textTranslationKey", false),
                                TooltipJson.string(element, "textColor", "#D8DDE8"),
                                TooltipJson.string(element, "font", "")), null));
                    }
                } else if ("tooltip_pair".equals(type)) {
                    // Both halves of a pair share this single font value, while color and
                    // translation flag are read per side.
                    String font = TooltipJson.string(element, "font", "");
                    lines.add(new LayoutLine(
                            styled(TooltipItemContent.expand(TooltipJson.string(element, "left", ""), stack),
                                    TooltipJson.bool(element, "leftTranslationKey", false),
                                    TooltipJson.string(element, "leftColor", "#D8DDE8"), font),
                            styled(TooltipItemContent.expand(TooltipJson.string(element, "right", ""), stack),
                                    TooltipJson.bool(element, "rightTranslationKey", false),
                                    TooltipJson.string(element, "rightColor", "#A7FF70"), font)
                    ));
                }
                // A node is added even when it has no lines, because panels, images, dividers and
                // items draw from the element itself.
                nodes.add(new LayoutNode(element, List.copyOf(lines)));
            }
        }
        if (nodes.isEmpty()) {
            return null;
        }
        // nativeBody starts as null so withNativeContent knows it still has to lay out the vanilla
        // lines.
        return new LayoutTooltipComponent(
                tooltip.deepCopy(),
                List.copyOf(nodes),
                width,
                height,
                stack == null ? ItemStack.EMPTY : stack.copy(),
                TooltipJson.string(tooltip, "id", ""),
                nativeTooltip,
                null
        );
    }

    /**
     * Returns the input unchanged when there is no text or the font value is null or blank;
     * otherwise it applies the font to a copy, leaving the passed component as it was.
     */
    private static Component withFont(Component text, String fontValue) {
        return text == null || fontValue == null || fontValue.isBlank()
                ? text
                : DochiGameEditorText.font(text.copy(), fontValue);
    }

    /**
     * Builds either a translatable or a literal component, then applies the color and the font. An
     * unparseable color falls back to 0xD8DDE8 through rgb.
     */
    private static MutableComponent styled(String value, boolean translationKey, String colorText, String fontValue) {
        MutableComponent text = translationKey ? DochiGameEditorText.translatable(value) : DochiGameEditorText.literal(value);
        int color = rgb(colorText, 0xD8DDE8);
        return DochiGameEditorText.font(DochiGameEditorText.color(text, color), fontValue);
    }

    /**
     * Returns "" for a null or empty stack. If getHoverName throws, it falls back to the registry
     * id, so the native title always receives a string.
     */
    private static String stackDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        try {
            return stack.getHoverName().getString();
        } catch (RuntimeException ignored) {
            return stackItemId(stack);
        }
    }

    /**
     * Returns the registry key as a string in namespace:path form, or "" when the stack is null or
     * empty, the key is null, or the lookup throws.
     */
    private static String stackItemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        try {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return id == null ? "" : id.toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Returns null when the stack is null or empty, the global tooltip setting is off, or the
     * configured template is missing or disabled. The template is looked up by game directory and
     * configured template id, and its root object is returned.
     */
    private static JsonObject resolveTooltip(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !ClientUiStyleSettings.globalTooltipEnabled()) {
            return null;
        }
        TooltipTemplateDefinition global = TooltipGlobalLayout.current(
                Minecraft.getInstance().gameDirectory.toPath(),
                ClientUiStyleSettings.globalTooltipTemplateId()
        );
        return global == null || !global.enabled() ? null : global.root();
    }

    /**
     * The fallback is deep-copied on each use, so a caller that changes the returned object never
     * changes the fallback instance.
     */
    private static JsonObject objectOr(JsonObject object, String key, JsonObject fallback) {
        JsonObject value = objectOrNull(object, key);
        return value == null ? fallback.deepCopy() : value;
    }

    /**
     * A missing key, JSON null or a non-object value are all treated as absent and yield null.
     */
    private static JsonObject objectOrNull(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * A missing or non-array value yields a deep copy of the fallback; a real array is returned
     * as-is, not copied.
     */
    private static JsonArray arrayOr(JsonObject object, String key, JsonArray fallback) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : fallback.deepCopy();
    }

    /**
     * Null, blank or unparseable input yields null rather than an exception; the input is trimmed
     * before parsing.
     */
    private static ResourceLocation resource(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : ResourceLocation.parse(raw.trim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Every '#' is removed. Eight digits lose the first two (alpha), so "#80FF8800" becomes
     * "FF8800" and returns 0xFF8800. Six digits parse directly; any other length, or non-hex
     * digits, returns the fallback.
     */
    private static int rgb(String raw, int fallback) {
        String hex = raw == null ? "" : raw.trim().replace("#", "");
        if (hex.length() == 8) {
            hex = hex.substring(2);
        }
        try {
            return hex.length() == 6 ? Integer.parseInt(hex, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Six digits are given an opaque alpha, so "#8DB7FF" becomes 0xFF8DB7FF. Parsing goes through
     * long and then a cast, so values above 0x7FFFFFFF wrap into negative ints instead of failing
     * as Integer.parseInt would.
     */
    private static int argb(String raw, int fallback) {
        String hex = raw == null ? "" : raw.trim().replace("#", "");
        if (hex.length() == 6) {
            hex = "FF" + hex;
        }
        try {
            return hex.length() == 8 ? (int) Long.parseLong(hex, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * When min exceeds max the result is min; every caller in this class passes min not greater
     * than max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The compact constructor deep-copies the element JSON and freezes the line list; a null
     * element becomes an empty object and null lines become an empty list.
     */
    @Environment(EnvType.CLIENT)
    private record LayoutNode(JsonObject element, List<LayoutLine> lines) {
        private LayoutNode {
            element = element == null ? new JsonObject() : element.deepCopy();
            lines = lines == null ? List.of() : List.copyOf(lines);
        }
    }

    /**
     * A null right side means a single line. drawLayoutNode draws a pair only when right is set,
     * and skips lines where both sides are null.
     */
    @Environment(EnvType.CLIENT)
    private record LayoutLine(Component left, Component right) {
    }

    /**
     * Acts as the vanilla tooltip component, its client renderer and the scroller's content all at
     * once. nativeBody stays null until withNativeContent replaces the component with one that
     * carries the laid-out vanilla lines.
     */
    @Environment(EnvType.CLIENT)
    private record LayoutTooltipComponent(
            JsonObject layout,
            List<LayoutNode> nodes,
            int width,
            int height,
            ItemStack stack,
            String definitionId,
            List<Either<FormattedText, TooltipComponent>> original,
            TooltipNativeContent.Body nativeBody
    ) implements TooltipComponent, ClientTooltipComponent, TooltipRuntimeScroller.Content {
        /**
         * Normalizes the fields: width is clamped to 32..512, height is only held at a minimum of
         * 1 (512 is not enforced here), null collections become empty, and the stack becomes a
         * copy.
         */
        public LayoutTooltipComponent {
            layout = layout == null ? new JsonObject() : layout.deepCopy();
            nodes = nodes == null ? List.of() : List.copyOf(nodes);
            width = clamp(width, 32, 512);
            height = Math.max(1, height);
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
            definitionId = definitionId == null ? "" : definitionId;
            original = original == null ? List.of() : List.copyOf(original);
        }

        /**
         * Returns this when there is nothing to add or the body already exists. Otherwise it turns
         * each node into a box for TooltipNativeLayoutPolicy and builds the native body. The
         * returned component takes the placement's content height as its height and has an empty
         * original list, so calling it again is a no-op.
         */
        private LayoutTooltipComponent withNativeContent(Font font) {
            if (original.isEmpty() || nativeBody != null) {
                return this;
            }
            List<TooltipNativeLayoutPolicy.Box> elementBoxes = new ArrayList<>();
            for (LayoutNode node : nodes) {
                JsonObject element = node.element();
                String type = TooltipJson.string(element, "type", "");
                // A tooltip_section is flagged empty only when it has no text lines and no image;
                // panel elements are flagged through the last box argument.
                boolean empty = type.equals("tooltip_section")
                        && node.lines().isEmpty()
                        && TooltipJson.string(element, "image", "").isBlank();
                elementBoxes.add(new TooltipNativeLayoutPolicy.Box(
                        TooltipJson.integer(element, "x", 0),
                        TooltipJson.integer(element, "y", 0),
                        TooltipJson.integer(element, "w", 1),
                        TooltipJson.integer(element, "h", 1),
                        empty,
                        type.equals("panel")
                ));
            }
            TooltipNativeContent.Body next = TooltipNativeContent.build(
                    original,
                    font,
                    stackDisplayName(stack),
                    TooltipNativeLayoutPolicy.hasTitle(nodes.stream().map(LayoutNode::element).toList()),
                    elementBoxes,
                    width,
                    height
            );
            // If the native body cannot be built, the component keeps its original lines and its
            // configured height.
            return next == null ? this : new LayoutTooltipComponent(
                    layout, nodes, width, next.placement().contentHeight(), stack, definitionId, List.of(), next
            );
        }

        @Override
        public int getHeight() {
            // After withNativeContent this is the placement's content height, not the configured
            // layout height.
            return height;
        }

        @Override
        public int getWidth(Font font) {
            return width;
        }

        @Override
        public void renderImage(Font font, int x, int y, GuiGraphics guiGraphics) {
            // The native layout is rebuilt here when needed, because records are immutable and the
            // result cannot be stored. The full height is drawn with no scroll offset.
            LayoutTooltipComponent component = withNativeContent(font);
            component.renderViewportAt(font, x, y, guiGraphics, component.height(), 0);
        }

        @Override
        public String scrollKey() {
            // Changes whenever the template id, the item, the layout JSON or the stack's data
            // components change, so each distinct tooltip gets its own key for the scroller.
            return definitionId + "|" + stackItemId(stack) + "|" + layout.hashCode()
                    + "|" + stack.getComponents().hashCode();
        }

        @Override
        public UiRenderProfile profile() {
            return UiRenderProfile.from(layout);
        }

        @Override
        public void renderViewport(Font font, GuiGraphics guiGraphics, int visibleHeight, int scrollOffset) {
            // Used by the scroller, which draws relative to origin 0,0 and supplies the visible
            // height and the current scroll offset.
            renderViewportAt(font, 0, 0, guiGraphics, visibleHeight, scrollOffset);
        }

        private void renderViewportAt(Font font, int originX, int originY, GuiGraphics guiGraphics,
                                      int visibleHeight, int scrollOffset) {
            // Custom skin is used when the layout's profile uses sprites or the user turned on the
            // appearance override. Background and frame are drawn only in that case.
            boolean customSkin = UiRenderProfile.from(layout).sprite()
                    || ClientUiStyleSettings.tooltipAppearanceOverride();
            UiRenderProfile profile = UiRenderProfile.from(layout);
            TooltipEntranceAnimation.Profile animation = TooltipEntranceAnimation.fromLayout(layout);
            // A single timestamp and elapsed value is taken for the whole frame, so every layer
            // animates in step.
            long nowMs = System.currentTimeMillis();
            long elapsed = tooltipAnimationElapsed(animation, definitionId, stack, nowMs);
            if (customSkin) {
                TooltipEntranceAnimation.Transform surface = animation.transform("surface", elapsed);
                drawAnimatedLayer(guiGraphics, originX, originY, width, visibleHeight, surface, () ->
                        drawLayoutBackground(guiGraphics, originX, originY, width, visibleHeight, layout, elapsed, surface.alpha()));
            }
            for (LayoutNode node : nodes) {
                String elementType = TooltipJson.string(node.element(), "type", "");
                // The default stage is "item" for tooltip_item and "content" otherwise. "none"
                // uses the identity transform. A tooltip_item in the item stage uses
                // itemEntranceMode (default "grow"); every other case uses the named stage
                // transform.
                String fallbackStage = "tooltip_item".equals(elementType) ? "item" : "content";
                String stage = TooltipJson.string(node.element(), "entranceStage", fallbackStage);
                TooltipEntranceAnimation.Transform transform = "none".equalsIgnoreCase(stage)
                        ? TooltipEntranceAnimation.Transform.IDENTITY
                        : "tooltip_item".equals(elementType) && "item".equalsIgnoreCase(stage)
                        ? animation.itemTransform(TooltipJson.string(node.element(), "itemEntranceMode", "grow"), elapsed)
                        : animation.transform(stage, elapsed);
                // Negative x and y are clamped to 0 and sizes to at least 1; y moves up by the
                // scroll offset.
                int x = originX + Math.max(0, TooltipJson.integer(node.element(), "x", 0));
                int y = originY - scrollOffset + Math.max(0, TooltipJson.integer(node.element(), "y", 0));
                int w = Math.max(1, TooltipJson.integer(node.element(), "w", 1));
                int h = Math.max(1, TooltipJson.integer(node.element(), "h", 1));
                // Skips nodes that lie entirely outside the visible band. Example: visibleHeight
                // 100, scrollOffset 40, node y 10 and h 20 gives a top at origin minus 30 and a
                // bottom at origin minus 10, which is not below the origin, so the node is
                // skipped.
                if (y + h <= originY || y >= originY + visibleHeight) {
                    continue;
                }
                // Clips the drawing to the node's own rectangle. The finally block flushes batched
                // geometry and disables the scissor even if drawing throws, so the next node is
                // not clipped by this rectangle.
                GuiPoseScissor.push(guiGraphics, x, y, w, h);
                try {
                    drawAnimatedLayer(guiGraphics, x, y, w, h, transform, () ->
                            drawLayoutNode(guiGraphics, font, originX, originY - scrollOffset, node,
                                    customSkin, profile, stack, nowMs, elapsed, transform.alpha()));
                } finally {
                    guiGraphics.flush();
                    guiGraphics.disableScissor();
                }
            }
            if (nativeBody != null) {
                // The native body is positioned relative to the scrolled origin and animates with
                // the "content" stage, like ordinary elements.
                TooltipNativeLayoutPolicy.Placement placement = nativeBody.placement();
                int nativeX = originX + placement.x();
                int nativeY = originY - scrollOffset + placement.y();
                GuiPoseScissor.push(guiGraphics, nativeX, nativeY, placement.width(), placement.height());
                try {
                    drawAnimatedLayer(guiGraphics, nativeX, nativeY, placement.width(), placement.height(),
                            animation.transform("content", elapsed),
                            () -> nativeBody.draw(font, guiGraphics, nativeX, nativeY));
                } finally {
                    guiGraphics.flush();
                    guiGraphics.disableScissor();
                }
            }
            // The frame is drawn last so that it sits on top of the elements and the native body.
            if (customSkin) {
                drawAnimatedLayer(guiGraphics, originX, originY, width, visibleHeight,
                        animation.transform("frame", elapsed), () ->
                        drawLayoutFrame(guiGraphics, originX, originY, width, visibleHeight, layout));
            }
        }
    }

    /**
     * Draws nothing without a background object. colorNone defaults to true, so a fill appears
     * only when it is explicitly false. A sprite center is tried first, with a plain fill as the
     * fallback. The background image is then drawn with its own imageOpacity percent.
     */
    private static void drawLayoutBackground(GuiGraphics guiGraphics, int x, int y, int width, int height,
                                             JsonObject layout, long elapsedMs, float alpha) {
        JsonObject background = objectOrNull(layout, "background");
        if (background == null) {
            return;
        }
        UiRenderProfile profile = UiRenderProfile.from(layout);
        if (!TooltipJson.bool(background, "colorNone", true)) {
            int color = colorWithOpacity(TooltipJson.string(background, "color", "#17202A"),
                    TooltipJson.integer(background, "opacity", 100), 0xF017202A);
            if (!GuiSpriteComponentSkin.drawMainSurfaceCenter(guiGraphics, profile, x, y, width, height, color)) {
                guiGraphics.fill(x, y, x + width, y + height, color);
            }
        }
        drawLayoutImage(guiGraphics, background, x, y, width, height,
                TooltipJson.integer(background, "imageOpacity", 100), elapsedMs, alpha);
    }

    private static void drawLayoutFrame(GuiGraphics guiGraphics, int x, int y, int width, int height, JsonObject layout) {
        JsonObject background = objectOrNull(layout, "background");
        // frameNone defaults to true, so a frame needs an explicit false. When the sprite frame
        // cannot be drawn, a 0xFF8DB7FF outline is used instead.
        if (background == null || TooltipJson.bool(background, "frameNone", true)) {
            return;
        }
        UiRenderProfile profile = UiRenderProfile.from(layout);
        if (!GuiSpriteComponentSkin.drawMainSurfaceFrame(guiGraphics, profile, x, y, width, height)) {
            guiGraphics.renderOutline(x, y, width, height, 0xFF8DB7FF);
        }
    }

    /**
     * Dispatches on the element type. Panels draw only with a custom skin. image and unknown types
     * draw just the element image, and tooltip_item draws the item with the image as its fallback.
     * Dividers, splits and text first draw the element image underneath themselves.
     */
    private static void drawLayoutNode(GuiGraphics guiGraphics, Font font, int tooltipX, int tooltipY,
                                       LayoutNode node, boolean customLayout,
                                       UiRenderProfile profile, ItemStack stack, long nowMs,
                                       long animationElapsedMs, float alpha) {
        JsonObject element = node.element();
        String type = TooltipJson.string(element, "type", "");
        int x = tooltipX + Math.max(0, TooltipJson.integer(element, "x", 0));
        int y = tooltipY + Math.max(0, TooltipJson.integer(element, "y", 0));
        int w = Math.max(1, TooltipJson.integer(element, "w", 1));
        int h = Math.max(1, TooltipJson.integer(element, "h", 1));
        if ("panel".equals(type)) {
            if (customLayout) {
                drawLayoutPanel(guiGraphics, element, x, y, w, h, profile, animationElapsedMs, alpha);
            }
            return;
        }
        if ("image".equals(type)) {
            drawLayoutImage(guiGraphics, element, x, y, w, h, 100, animationElapsedMs, alpha);
            return;
        }
        if ("tooltip_item".equals(type)) {
            ItemRenderUtil.renderTooltipItem(guiGraphics, font, stack, profile, element,
                    x, y, w, h, nowMs,
                    () -> drawLayoutImage(guiGraphics, element, x, y, w, h, 100, animationElapsedMs, alpha));
            return;
        }
        drawLayoutImage(guiGraphics, element, x, y, w, h, 100, animationElapsedMs, alpha);
        if ("tooltip_divider".equals(type)) {
            // Thickness is clamped to 1..4 and the line is centered vertically. Example: h 9 with
            // thickness 2 gives drawY y+3 and rows at y+3 and y+4.
            int thickness = clamp(TooltipJson.integer(element, "thickness", 1), 1, 4);
            int drawY = y + Math.max(0, (h - thickness) / 2);
            int color = argb(TooltipJson.string(element, "lineColor", "#80556172"), 0x80556172);
            for (int index = 0; index < thickness; index++) {
                DrmUiSkinRenderer.drawDivider(guiGraphics, profile, x, drawY + index, w, color);
            }
            return;
        }
        // splitPercent is clamped to 10..90 and splitGap to 0..64, with half of the gap trimmed
        // from each end. Example, vertical: w 100, split 50, thickness 3, gap 8 gives splitX x+50,
        // columns x+49 to x+51, starting at y+4 and h-8 long.
        if ("tooltip_split".equals(type)) {
            int thickness = clamp(TooltipJson.integer(element, "thickness", 1), 1, 4);
            int split = clamp(TooltipJson.integer(element, "splitPercent", 50), 10, 90);
            int inset = clamp(TooltipJson.integer(element, "splitGap", 8), 0, 64);
            int color = argb(TooltipJson.string(element, "lineColor", "#80556172"), 0x80556172);
            boolean horizontal = "horizontal".equals(TooltipJson.string(element, "splitDirection", "vertical"));
            if (horizontal) {
                // The line is centered on the split point; h times split is computed in ints
                // before the float division, and the result is rounded.
                int splitY = y + Math.round(h * split / 100.0F) - Math.max(0, thickness / 2);
                for (int index = 0; index < thickness; index++) {
                    DrmUiSkinRenderer.drawDivider(guiGraphics, profile, x + inset / 2, splitY + index,
                            Math.max(1, w - inset), color);
                }
            } else {
                int splitX = x + Math.round(w * split / 100.0F);
                int drawX = splitX - Math.max(0, thickness / 2);
                for (int index = 0; index < thickness; index++) {
                    DrmUiSkinRenderer.drawVerticalDivider(guiGraphics, profile, drawX + index, y + inset / 2,
                            Math.max(1, h - inset), color);
                }
            }
            return;
        }
        // lineHeight is clamped to 10..32 and scaled by the element's text scale; each line
        // advances by the scaled extent. Example: h 25 with a scaled height of 12 draws at 0, 12
        // and 24, where the last line gets only 1 pixel of available height, and then stops.
        int lineHeight = clamp(TooltipJson.integer(element, "lineHeight", 10), 10, 32);
        int scalePercent = TooltipTextScale.percent(element);
        int scaledLineHeight = TooltipTextScale.renderedExtent(lineHeight, scalePercent);
        int lineY = 0;
        for (LayoutLine line : node.lines()) {
            int availableHeight = h - lineY;
            if (availableHeight <= 0) {
                break;
            }
            if (line.right() != null) {
                TooltipTextRenderer.pair(guiGraphics, font, line.left(), line.right(),
                        x, y + lineY, w, availableHeight, scalePercent,
                        TooltipJson.integer(element, "gap", 12));
            } else if (line.left() != null) {
                // Wrapping is requested only for tooltip_text and defaults to on; pair lines get
                // no wrap flag.
                TooltipTextRenderer.draw(guiGraphics, font, line.left(), x, y + lineY,
                        w, availableHeight, scalePercent, lineHeight,
                        "tooltip_text".equals(type) && TooltipJson.bool(element, "wrap", true));
            }
            lineY += scaledLineHeight;
        }
    }

    /**
     * Draws the fill (unless fillNone), then the image, then the border on top. The border first
     * tries the sprite surface and falls back to an outline in borderColor only when the sprite
     * call returns false.
     */
    private static void drawLayoutPanel(GuiGraphics guiGraphics, JsonObject element, int x, int y, int w, int h,
                                        UiRenderProfile profile, long elapsedMs, float alpha) {
        boolean fillNone = TooltipJson.bool(element, "fillNone", false);
        boolean borderNone = TooltipJson.bool(element, "borderNone", false);
        int fill = colorWithOpacity(TooltipJson.string(element, "fillColor", "#17202A"),
                TooltipJson.integer(element, "fillOpacity", 100), 0xF017202A);
        if (!fillNone) {
            GuiSpriteComponentSkin.drawComponentSurface(guiGraphics, profile, "panel", x, y, w, h,
                    fill, false, false, true, false);
        }
        drawLayoutImage(guiGraphics, element, x, y, w, h, 100, elapsedMs, alpha);
        if (!borderNone && !GuiSpriteComponentSkin.drawComponentSurface(guiGraphics, profile, "panel", x, y, w, h,
                fill, false, false, false, true)) {
            guiGraphics.renderOutline(x, y, w, h, argb(TooltipJson.string(element, "borderColor", "#8DB7FF"), 0xFF8DB7FF));
        }
    }

    private static void drawLayoutImage(GuiGraphics guiGraphics, JsonObject element, int x, int y, int w, int h,
                                        int globalOpacity, long elapsedMs, float alpha) {
        // Every caller passes 100 as the opacity percent, except the background, which passes its
        // imageOpacity.
        TooltipImageRenderer.draw(TOOLTIP_IMAGE_LOADER, guiGraphics,
                element, x, y, w, h, globalOpacity, elapsedMs, alpha);
    }

    /**
     * Opacity is clamped to 0..100 and scaled to 0..255. Example: "#17202A" at 50 gives alpha
     * round(127.5) = 128, so 0x8017202A. With invalid text, only the RGB part of the fallback is
     * used, and the alpha still comes from the opacity.
     */
    private static int colorWithOpacity(String rgbText, int opacityPercent, int fallback) {
        int rgb = rgb(rgbText, fallback & 0x00FFFFFF);
        int alpha = Math.round(clamp(opacityPercent, 0, 100) * 255.0F / 100.0F);
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    // Restarts the entrance animation when the hovered item changes or the tooltip was hidden longer than the gap.
    private static long tooltipAnimationElapsed(TooltipEntranceAnimation.Profile animation, String definitionId,
                                                ItemStack stack, long nowMs) {
        // The key joins template id, item id and the stack's component hash. With no animation
        // profile the gap is 180 ms. Example: a frame 200 ms after the previous one exceeds 180,
        // so the start resets and elapsed is 0. Drawing every frame keeps the last frame time
        // fresh.
        String itemId = "";
        if (stack != null && !stack.isEmpty()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            itemId = id == null ? "" : id.toString();
        }
        int nbtHash = stack == null ? 0 : stack.getComponents().hashCode();
        String key = definitionId + "|" + itemId + "|" + nbtHash;
        int restartGap = animation == null ? 180 : animation.restartGapMs();
        if (!key.equals(animatedTooltipKey) || nowMs - animatedTooltipLastFrameAt > restartGap) {
            animatedTooltipKey = key;
            animatedTooltipStartedAt = nowMs;
        }
        animatedTooltipLastFrameAt = nowMs;
        return Math.max(0L, nowMs - animatedTooltipStartedAt);
    }

    private static void drawAnimatedLayer(GuiGraphics graphics, int x, int y, int width, int height,
                                          TooltipEntranceAnimation.Transform transform, Runnable draw) {
        // Fully transparent layers (alpha at most 0.001) and null inputs are skipped without
        // touching the pose.
        if (graphics == null || draw == null || transform == null || transform.alpha() <= 0.001F) {
            return;
        }
        // Flushing first draws already batched geometry before the pose and shader color change,
        // so that geometry is not affected by this layer's transform.
        graphics.flush();
        graphics.pose().pushPose();
        try {
            float centerX = x + width / 2.0F;
            float centerY = y + height / 2.0F;
            // Translating to the center plus offset, then rotating (in degrees around Z) and
            // scaling, then translating back makes rotation and scale pivot on the rectangle's
            // center.
            graphics.pose().translate(centerX + transform.offsetX(), centerY + transform.offsetY(), 0.0);
            if (Math.abs(transform.rotation()) > 0.001F) {
                graphics.pose().mulPose(
                        new Quaternionf().rotateZ((float) Math.toRadians(transform.rotation())));
            }
            graphics.pose().scale(transform.scale(), transform.scale(), 1.0F);
            graphics.pose().translate(-centerX, -centerY, 0.0);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, transform.alpha());
            draw.run();
            // A second flush draws this layer with its alpha before the finally block resets the
            // shader color and pops the pose; both run even if drawing throws.
            graphics.flush();
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.pose().popPose();
        }
    }

}
