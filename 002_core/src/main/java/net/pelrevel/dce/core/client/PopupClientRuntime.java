/*
 * Keeps a client-side list of active popups and per-channel queues, and draws them on the HUD
 * after each GUI render. show parses the definition and GUI JSON into an Instance. It then applies
 * the definition's conflict mode against popups already showing in the same channel. Each HUD
 * frame runs advance, which drops instances whose fade-in, hold and fade-out time has run out and
 * promotes queued ones into freed slots. Each remaining instance is laid out with HudLabelFlow so
 * that text can grow boxes and panels, then drawn element by element. A static preview path reuses
 * the same element drawing without touching the shared lists.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.HudLabelFlow;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import net.pelrevel.dce.core.layout.HudOverlayLayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutRenderContext;
import net.pelrevel.dce.core.layout.LayoutRuntimeRenderer;
import net.pelrevel.dce.core.popup.PopupDefinition;
import net.pelrevel.dce.core.popup.PopupLayoutContent;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client runtime that renders popup GUI layouts on the HUD. */
@Environment(EnvType.CLIENT)
public final class PopupClientRuntime {
    /**
     * Shared layout renderer that turns compiled elements into screen rectangles for both the HUD
     * and the preview.
     */
    private static final LayoutRuntimeRenderer LAYOUT = HudOverlayLayoutRuntimeRenderer.INSTANCE;
    /**
     * Texture cache for popup images; it is emptied together with the popup lists in clear.
     */
    private static final GuiImageAssetLoader IMAGE_ASSETS = new GuiImageAssetLoader("popup_runtime");
    /**
     * Popups now showing. sortActive keeps them in ascending priority order, which is both draw
     * order and eviction order (index 0 goes first).
     */
    private static final List<Instance> ACTIVE = new ArrayList<>();
    /**
     * Waiting popups, keyed by channel, first in first out within a channel. The linked map makes
     * promoteAvailable visit channels in the order they first queued.
     */
    private static final Map<String, ArrayDeque<Instance>> QUEUED = new LinkedHashMap<>();
    /**
     * Guards registerFabricCallbacks so the listeners are added only once.
     */
    private static boolean fabricCallbacksRegistered;

    private PopupClientRuntime() {
    }

    /**
     * Null JSON is read as an empty object. Any RuntimeException from parsing, compiling or sounds
     * is logged and the popup is dropped.
     */
    public static synchronized void show(String instanceId, long startTick, String definitionJson, String guiJson) {
        try {
            JsonElement definitionValue = JsonParser.parseString(definitionJson == null ? "{}" : definitionJson);
            JsonElement guiValue = JsonParser.parseString(guiJson == null ? "{}" : guiJson);
            PopupDefinition definition = PopupDefinition.from(definitionValue != null && definitionValue.isJsonObject()
                    ? definitionValue.getAsJsonObject() : null);
            JsonObject gui = guiValue != null && guiValue.isJsonObject() ? guiValue.getAsJsonObject() : new JsonObject();
            Instance next = new Instance(instanceId, startTick, definition, gui,
                    LayoutCompiler.compile(PopupLayoutContent.withBodyFallback(gui)));
            // Conflict modes: "ignore" drops the new popup while its channel is busy, and "queue"
            // parks it. "replace" clears the channel's active and queued popups, and "refresh"
            // clears only the active ones. Any other value, such as "stack", just adds alongside.
            String conflict = definition.conflict();
            Instance existing = firstInChannel(definition.channel());
            if ("ignore".equals(conflict) && existing != null) {
                return;
            }
            if ("queue".equals(conflict) && existing != null) {
                // The queue entry is created even when the cap then rejects the popup; promote
                // later removes empty queues.
                ArrayDeque<Instance> queue = QUEUED.computeIfAbsent(definition.channel(), ignored -> new ArrayDeque<>());
                // The cap is compared with the total queued across all channels, not this channel
                // alone. For example, maxQueued 16 with 16 popups waiting elsewhere rejects this
                // one.
                int maxQueued = runtimeLimit(definition, "maxQueued", 16, 0, 128);
                if (queuedCount() < maxQueued) {
                    queue.addLast(next);
                }
                return;
            }
            if ("replace".equals(conflict)) {
                ACTIVE.removeIf(value -> value.definition.channel().equals(definition.channel()));
                QUEUED.remove(definition.channel());
            } else if ("refresh".equals(conflict) && existing != null) {
                ACTIVE.removeIf(value -> value.definition.channel().equals(definition.channel()));
            }
            // Sort before trimming so that the lowest-priority popups sit at index 0 and are
            // evicted first; the stable sort removes the oldest of equal priority first.
            ACTIVE.add(next);
            sortActive();
            int maxActive = runtimeLimit(definition, "maxActive", 4, 1, 32);
            while (ACTIVE.size() > maxActive) {
                ACTIVE.remove(0);
            }
            // The new popup may itself have been evicted if its priority is the lowest, in which
            // case no sound plays.
            if (ACTIVE.contains(next)) {
                playOpeningSound(next);
            }
        } catch (RuntimeException exception) {
            DochiGameEditorMod.log("popup client show failed: " + exception);
        }
    }

    /**
     * The key is matched against each instance id and definition instance key. Freed slots are
     * then filled from the queues using the current game time as the new start tick.
     */
    public static synchronized void stop(String key) {
        ACTIVE.removeIf(value -> value.matches(key));
        for (ArrayDeque<Instance> queue : QUEUED.values()) {
            queue.removeIf(value -> value.matches(key));
        }
        promoteAvailable(clientTick());
    }

    /**
     * Used on login and logout so popups and cached textures do not carry over between sessions.
     */
    public static synchronized void clear() {
        ACTIVE.clear();
        QUEUED.clear();
        IMAGE_ASSETS.clear();
    }

    /** Renders a popup inside a fixed editor canvas without occupying a runtime channel. */
    static void renderEditorPreview(GuiGraphics graphics, JsonObject definitionRoot, JsonObject guiRoot, int x, int y, int width, int height) {
        // Nothing is drawn for a missing target or a zero-sized canvas.
        if (graphics == null || guiRoot == null || width <= 0 || height <= 0) {
            return;
        }
        PopupDefinition definition = PopupDefinition.from(definitionRoot);
        CompiledLayout layout = LayoutCompiler.compile(PopupLayoutContent.withBodyFallback(guiRoot));
        if (!layout.hasElements()) {
            return;
        }
        // Rectangles are first measured on the layout's own stage at scale 1, giving authored
        // coordinates before fitting.
        LayoutRenderContext sourceContext = new LayoutRenderContext(0, 0, layout.stageWidth(),
                layout.stageHeight(), layout.stageWidth(), layout.stageHeight(), 1.0D, -1, -1);
        List<SourceElement> sources = new ArrayList<>();
        // Bounding box of all enabled elements. It starts inverted so that the first rectangle
        // sets it.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (CompiledLayoutElement element : layout.elements()) {
            if (!PopupDefinition.bool(element.source(), "enabled", true)) {
                continue;
            }
            LayoutRuntimeRenderer.RuntimeRect rect = LAYOUT.rectFor(layout, element, sourceContext);
            sources.add(new SourceElement(element, rect));
            minX = Math.min(minX, rect.x());
            minY = Math.min(minY, rect.y());
            maxX = Math.max(maxX, rect.x() + rect.width());
            maxY = Math.max(maxY, rect.y() + rect.height());
        }
        // An empty or zero-area bounding box would make the scale divide by zero, so preview stops
        // there.
        if (sources.isEmpty() || maxX <= minX || maxY <= minY) {
            return;
        }
        // Scale fits the bounding box inside the canvas minus 4 px on each side, then is clamped
        // to 0.05–4. Example: a 200x100 box in a 108x58 canvas has 100x50 inner space, scale 0.5,
        // and 100x50 fitted, centred at x+4, y+4.
        int padding = 4;
        int innerWidth = Math.max(1, width - padding * 2);
        int innerHeight = Math.max(1, height - padding * 2);
        double scale = Math.min((double) innerWidth / (maxX - minX), (double) innerHeight / (maxY - minY));
        scale = Math.max(0.05D, Math.min(4.0D, scale));
        int fittedWidth = Math.max(1, (int) Math.round((maxX - minX) * scale));
        int fittedHeight = Math.max(1, (int) Math.round((maxY - minY) * scale));
        int originX = x + (width - fittedWidth) / 2;
        int originY = y + (height - fittedHeight) / 2;
        // Picks a tick halfway through the hold phase; the elements are drawn at full alpha 1.0
        // regardless.
        long previewTick = definition.fadeInTicks() + Math.max(0L, definition.holdTicks() / 2L);
        // Uses a deep copy of the GUI root under a fixed id. The instance is never added to
        // ACTIVE, so no runtime channel is taken.
        Instance instance = new Instance("popup_maker_preview", 0L, definition, guiRoot.deepCopy(), layout);
        for (SourceElement source : sources) {
            LayoutRuntimeRenderer.RuntimeRect rect = source.rect();
            // Each element keeps its offset from the bounding box's top-left, scaled and moved to
            // the fitted origin. Width and height are at least 1 px.
            LayoutRuntimeRenderer.RuntimeRect fitted = new LayoutRuntimeRenderer.RuntimeRect(
                    originX + (int) Math.round((rect.x() - minX) * scale),
                    originY + (int) Math.round((rect.y() - minY) * scale),
                    Math.max(1, (int) Math.round(rect.width() * scale)),
                    Math.max(1, (int) Math.round(rect.height() * scale)));
            renderElement(graphics, instance, source.element(), fitted, previewTick, 1.0F);
        }
        // Resets the shader colour that element drawing may have tinted, so later GUI drawing is
        // not affected.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Idempotent: later calls return early. Registers clearing on login and logout and HUD drawing
     * after each GUI render.
     */
    public static synchronized void registerFabricCallbacks() {
        if (fabricCallbacksRegistered) {
            return;
        }
        fabricCallbacksRegistered = true;
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> renderHud(event.getGuiGraphics()));
    }

    /**
     * Expiry and promotion are only checked here. While the game has no player or level, or a
     * DochiEditorScreen is open, nothing expires or is promoted until a later frame.
     */
    private static synchronized void renderHud(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return;
        }
        if (minecraft.screen instanceof DochiEditorScreen) {
            return;
        }
        long now = minecraft.level.getGameTime();
        advance(now);
        if (ACTIVE.isEmpty()) {
            return;
        }
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        // Counts popups per channel so each "stack" popup gets its order in its channel. Example:
        // the third stacked popup in a channel gets index 2 and is drawn 16 px lower.
        Map<String, Integer> stackCounts = new LinkedHashMap<>();
        for (Instance instance : List.copyOf(ACTIVE)) {
            int stackIndex = "stack".equals(instance.definition.conflict())
                    ? stackCounts.merge(instance.definition.channel(), 1, Integer::sum) - 1 : 0;
            render(graphics, instance, now, width, height, stackIndex);
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Removes every instance whose total time has elapsed. Queues are only consulted when at least
     * one slot was freed this frame.
     */
    private static void advance(long now) {
        List<String> completedChannels = new ArrayList<>();
        Iterator<Instance> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Instance value = iterator.next();
            if (value.finished(now)) {
                completedChannels.add(value.definition.channel());
                iterator.remove();
            }
        }
        if (!completedChannels.isEmpty()) {
            promoteAvailable(now);
        }
    }

    private static void render(GuiGraphics graphics, Instance instance, long now, int viewportWidth, int viewportHeight, int stackIndex) {
        CompiledLayout layout = instance.layout;
        if (graphics == null || layout == null || !layout.hasElements()) {
            return;
        }
        // Fully faded popups are skipped before any layout work.
        float alpha = instance.alpha(now);
        if (alpha <= 0.001F) {
            return;
        }
        int stackOffset = stackIndex * 8;
        LayoutRenderContext context = new LayoutRenderContext(0, 0, viewportWidth, viewportHeight,
                viewportWidth, viewportHeight, 1.0D, -1, -1);
        // Three parallel lists indexed alike: the kept elements, their authored boxes (shifted by
        // the stack offset) and the heights they need.
        List<CompiledLayoutElement> elements = new ArrayList<>();
        List<HudLabelFlow.Box> authored = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        Font font = Minecraft.getInstance().font;
        for (CompiledLayoutElement element : layout.elements()) {
            if (!PopupDefinition.bool(element.source(), "enabled", true)
                    || PopupGuiComponentRenderers.deprecatedComponent(element.type())) {
                continue;
            }
            LayoutRuntimeRenderer.RuntimeRect base = LAYOUT.rectFor(layout, element, context);
            elements.add(element);
            authored.add(new HudLabelFlow.Box(base.x(), base.y() + stackOffset, base.width(), base.height()));

            // Text elements ask for their wrapped line count times the 10 px line height. Example:
            // text wrapping to 3 lines in a 20 px box needs 30 px. Images and blank text keep the
            // authored height. The authored height is a floor.
            StyledText text = elementText(instance, element);
            int measured = "image".equals(element.type()) || text.text().isBlank() ? base.height()
                    : RichTextDrawSupport.wrapRanges(font, text.text(), text.styles(),
                    Math.max(1, base.width())).size() * 10;
            heights.add(Math.max(base.height(), measured));
        }

        // HudLabelFlow.place returns one placed box per authored box, in the same order, using the
        // requested heights.
        List<HudLabelFlow.Box> placed = HudLabelFlow.place(authored, heights);
        // Panels grow to hold the children inside their authored bounds after those children moved
        // or grew. At most two growth passes run, placing again after each change.
        for (int pass = 0; pass < 2; pass++) {
            boolean changed = false;
            for (int i = 0; i < elements.size(); i++) {
                if (!"panel".equals(elements.get(i).type())) {
                    continue;
                }
                HudLabelFlow.Box panel = authored.get(i);
                int full = heights.get(i);
                for (int j = 0; j < elements.size(); j++) {
                    if (j == i) {
                        continue;
                    }
                    HudLabelFlow.Box child = authored.get(j);
                    HudLabelFlow.Box moved = placed.get(j);
                    // A child counts as inside a panel only if its authored box lies fully within
                    // the panel's authored box.
                    if (child.x() >= panel.x() && child.x() + child.width() <= panel.x() + panel.width()
                            && child.y() >= panel.y()
                            && child.y() + child.height() <= panel.y() + panel.height()) {
                        // Needed height reaches the child's placed bottom, measured from the
                        // panel's placed top, plus the gap the child originally left below it.
                        // Example: panel at y 10 with height 50, child authored 20–30, placed
                        // 40–70: 70 − 10 + 20 = 80.
                        full = Math.max(full, moved.y() + moved.height() - placed.get(i).y()
                                + Math.max(0, panel.y() + panel.height() - child.y() - child.height()));
                    }
                }
                if (full > heights.get(i)) {
                    heights.set(i, full);
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
            placed = HudLabelFlow.place(authored, heights);
        }

        for (int i = 0; i < elements.size(); i++) {
            HudLabelFlow.Box rect = placed.get(i);
            // Elements are drawn in layout order, so later elements paint over earlier ones.
            renderElement(graphics, instance, elements.get(i), new LayoutRuntimeRenderer.RuntimeRect(
                    rect.x(), rect.y(), rect.width(), rect.height()), now, alpha);
        }
    }

    private static void renderElement(GuiGraphics graphics, Instance instance, CompiledLayoutElement element,
                                      LayoutRuntimeRenderer.RuntimeRect rect, long now, float alpha) {
        // Runs the draw inside the tile policy chosen from the layout's sprite policy and this
        // element's source.
        GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(instance.layout.renderProfile().spritePolicy(),
                element.source()), () -> renderElementWithTilePolicy(graphics, instance, element, rect, now, alpha));
    }

    private static void renderElementWithTilePolicy(GuiGraphics graphics, Instance instance, CompiledLayoutElement element,
                                                    LayoutRuntimeRenderer.RuntimeRect rect, long now, float alpha) {
        if (PopupGuiComponentRenderers.deprecatedComponent(element.type())) {
            return;
        }
        boolean includeFill = !element.fillNone();
        // Draws the sprite skin first, scaled by how much the rectangle shrank or grew against the
        // authored size. An element authored 100 wide and drawn 50 wide uses 0.5. Its return value
        // decides whether the plain outline is drawn below.
        boolean texturedSurface = GuiSpriteComponentSkin.drawComponentSurface(graphics,
                instance.layout.renderProfile().atScale(Math.min(
                        rect.width() / (double) Math.max(1, element.width()),
                        rect.height() / (double) Math.max(1, element.height()))),
                PopupGuiComponentRenderers.spriteSurfaceType(element.id(), element.type()),
                rect.x(), rect.y(), rect.width(), rect.height(), element.fillColor(),
                false, false, includeFill, !element.borderNone(), alpha);
        switch (element.type()) {
            // The three popup text types read from the definition's content with its styles and
            // alignment. Other types show their own "text" field, unstyled and left aligned.
            case "image" -> renderImage(graphics, element, rect, alpha);
            case "popup_title" -> renderText(graphics, instance.styledText("title"), element, rect, alpha);
            case "popup_subtitle" -> renderText(graphics, instance.styledText("subtitle"), element, rect, alpha);
            case "popup_text" -> renderWrapped(graphics, instance.styledText("text"), element, rect, alpha);
            default -> {
                String source = PopupDefinition.string(element.source(), "text", "");
                // The text is translated when the source flags it as a key or when it looks like
                // one, then popup variables are filled in.
                String text = DochiGameEditorText.translateIfKey(source,
                        PopupDefinition.bool(element.source(), "textTranslationKey", false)
                                || DochiGameEditorText.looksLikeTranslationKey(source));
                if (!text.isBlank()) {
                    renderText(graphics, new StyledText(instance.replace(text), List.of(), TextBoxAlignment.LEFT),
                            element, rect, alpha);
                }
            }
        }
        // The plain outline is drawn only when no textured surface drew the border already.
        if (!texturedSurface && !element.borderNone()) {
            graphics.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(),
                    withAlpha(element.borderColor(), alpha));
        }
    }

    private static void renderImage(GuiGraphics graphics, CompiledLayoutElement element,
                                    LayoutRuntimeRenderer.RuntimeRect rect, float alpha) {
        // "image" takes precedence and "imagePath" is the fallback; an unknown texture draws
        // nothing.
        String path = PopupDefinition.string(element.source(), "image", "");
        if (path.isBlank()) {
            path = PopupDefinition.string(element.source(), "imagePath", "");
        }
        ResourceLocation texture = IMAGE_ASSETS.texture(path);
        if (texture == null) {
            return;
        }
        LayoutCrop crop = LayoutCrop.fromJson(DialogueDocument.object(element.source(), "imageCrop"));
        // Alpha is passed as a whole percentage, for example 0.5 becomes 50. The last argument is
        // the same draw-to-authored scale used for the surface.
        GuiImageAssetLoader.drawFittedWithEffects(graphics, texture, rect.x(), rect.y(), rect.width(),
                rect.height(), IMAGE_ASSETS.size(path), crop.enabled(), crop.x(), crop.y(), crop.width(),
                crop.height(), PopupDefinition.string(element.source(), "imageFit", "stretch"),
                Math.round(alpha * 100F), 0, Math.min(rect.width() / (double) Math.max(1, element.width()),
                        rect.height() / (double) Math.max(1, element.height())));
    }

    private static void renderText(GuiGraphics graphics, StyledText value, CompiledLayoutElement element,
                                   LayoutRuntimeRenderer.RuntimeRect rect, float alpha) {
        // Titles and subtitles are centred vertically in their box.
        renderCompleteText(graphics, value, element, rect, alpha, true);
    }

    private static void renderWrapped(GuiGraphics graphics, StyledText value, CompiledLayoutElement element,
                                      LayoutRuntimeRenderer.RuntimeRect rect, float alpha) {
        // Body text starts at the top of its box.
        renderCompleteText(graphics, value, element, rect, alpha, false);
    }

    /**
     * Returns the lowest-priority active popup in the channel, or null when the channel is free.
     */
    private static Instance firstInChannel(String channel) {
        for (Instance value : ACTIVE) {
            if (value.definition.channel().equals(channel)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Fills free slots one channel at a time, at most one popup per channel per call. The keys are
     * copied because promote removes channels from QUEUED while iterating.
     */
    private static void promoteAvailable(long now) {
        int limit = activeLimit();
        for (String channel : List.copyOf(QUEUED.keySet())) {
            if (ACTIVE.size() >= limit) {
                break;
            }
            promote(channel, now);
        }
        sortActive();
    }

    private static void promote(String channel, long now) {
        // A channel with a popup already showing keeps its queue waiting.
        if (firstInChannel(channel) != null) {
            return;
        }
        ArrayDeque<Instance> queue = QUEUED.get(channel);
        if (queue == null || queue.isEmpty()) {
            QUEUED.remove(channel);
            return;
        }
        Instance next = queue.removeFirst();
        // Rebuilt with the promotion tick as its start, so its fade-in begins when it appears
        // rather than when it was queued.
        Instance promoted = new Instance(next.instanceId, now, next.definition, next.gui, next.layout);
        ACTIVE.add(promoted);
        playOpeningSound(promoted);
        if (queue.isEmpty()) {
            QUEUED.remove(channel);
        }
    }

    private static int queuedCount() {
        int count = 0;
        for (ArrayDeque<Instance> queue : QUEUED.values()) {
            count += queue.size();
        }
        return count;
    }

    /**
     * The slot limit comes from the lowest-priority active popup's policy. If none are active, it
     * comes from the head of the first non-empty queue. Otherwise it is 4.
     */
    private static int activeLimit() {
        if (!ACTIVE.isEmpty()) {
            return runtimeLimit(ACTIVE.get(0).definition, "maxActive", 4, 1, 32);
        }
        for (ArrayDeque<Instance> queue : QUEUED.values()) {
            if (!queue.isEmpty()) {
                return runtimeLimit(queue.peekFirst().definition, "maxActive", 4, 1, 32);
            }
        }
        return 4;
    }

    private static void sortActive() {
        ACTIVE.sort((left, right) -> Integer.compare(left.definition.priority(), right.definition.priority()));
    }

    private static long clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null || minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    /**
     * Reads a number from the definition's "_runtimePolicy" object and clamps it. For maxActive, 0
     * becomes 1 and 100 becomes 32.
     */
    private static int runtimeLimit(PopupDefinition definition, String key, int fallback, int min, int max) {
        JsonObject root = definition == null ? null : definition.root();
        JsonObject policy = PopupDefinition.object(root, "_runtimePolicy");
        return Math.max(min, Math.min(max, PopupDefinition.integer(policy, key, fallback)));
    }

    private static void playOpeningSound(Instance instance) {
        if (instance == null) {
            return;
        }
        JsonObject root = instance.definition.root();
        // Sound plays unless the definition sets "_runtimePlaySound" to false.
        if (PopupDefinition.bool(root, "_runtimePlaySound", true)) {
            PopupClientSoundPlayer.play(instance.definition.sound());
        }
    }

    /**
     * Scales only the alpha byte and keeps RGB. Example: 0x80FF0000 at 0.5 gives alpha 128 × 0.5 =
     * 64, so 0x40FF0000.
     */
    private static int withAlpha(int color, float alpha) {
        int source = (color >>> 24) & 0xFF;
        int next = Math.max(0, Math.min(255, Math.round(source * alpha)));
        return (next << 24) | (color & 0x00FFFFFF);
    }

    @Environment(EnvType.CLIENT)
    private record SourceElement(CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
    }

    @Environment(EnvType.CLIENT)
    private record StyledText(String text, List<RichTextStyleSupport.Style> styles, TextBoxAlignment alignment) {
        /**
         * Null text becomes empty, null styles an unmodifiable empty list, and null alignment
         * LEFT.
         */
        private StyledText {
            text = text == null ? "" : text;
            styles = styles == null ? List.of() : List.copyOf(styles);
            alignment = alignment == null ? TextBoxAlignment.LEFT : alignment;
        }
    }

    /**
     * Chooses the same text that renderElementWithTilePolicy draws, so the height measured in
     * render matches what is drawn.
     */
    private static StyledText elementText(Instance instance, CompiledLayoutElement element) {
        String field = switch (element.type()) {
            case "popup_title" -> "title";
            case "popup_subtitle" -> "subtitle";
            case "popup_text" -> "text";
            default -> "";
        };
        if (!field.isEmpty()) {
            return instance.styledText(field);
        }
        String source = PopupDefinition.string(element.source(), "text", "");
        String text = DochiGameEditorText.translateIfKey(source,
                PopupDefinition.bool(element.source(), "textTranslationKey", false)
                        || DochiGameEditorText.looksLikeTranslationKey(source));
        return new StyledText(instance.replace(text), List.of(), TextBoxAlignment.LEFT);
    }

    private static void renderCompleteText(GuiGraphics graphics, StyledText value, CompiledLayoutElement element,
                                           LayoutRuntimeRenderer.RuntimeRect rect, float alpha,
                                           boolean verticallyCentered) {
        // Lines are 10 px apart. When centred, the block is offset by half the spare height.
        // Example: 2 lines in a 40 px box start 10 px down. An overflowing block starts at the top
        // instead of above it.
        if (value == null || value.text().isBlank()) {
            return;
        }
        var font = Minecraft.getInstance().font;
        List<RichTextDrawSupport.LineRange> lines = RichTextDrawSupport.wrapRanges(font, value.text(),
                value.styles(), Math.max(1, rect.width()));
        int top = rect.y() + (verticallyCentered ? Math.max(0, (rect.height() - lines.size() * 10) / 2) : 0);
        for (int index = 0; index < lines.size(); index++) {
            RichTextDrawSupport.LineRange line = lines.get(index);
            int width = RichTextDrawSupport.widthRange(font, value.text(), value.styles(), line.start(), line.end());
            RichTextDrawSupport.drawRange(graphics, font, value.text(), value.styles(), line.start(), line.end(),
                    value.alignment().x(rect.x(), rect.width(), width), top + index * 10, element.textColor(), alpha);
        }
    }

    @Environment(EnvType.CLIENT)
    private record Instance(String instanceId, long startTick, PopupDefinition definition, JsonObject gui, CompiledLayout layout) {
        /**
         * A null key is read as empty and surrounding spaces are ignored.
         */
        boolean matches(String key) {
            String clean = key == null ? "" : key.trim();
            return clean.equals(instanceId) || clean.equals(definition.instanceKey());
        }

        long elapsed(long now) {
            // Clamped so a start tick later than now counts as not yet elapsed.
            return Math.max(0L, now - startTick);
        }

        int total() {
            return definition.fadeInTicks() + definition.holdTicks() + definition.fadeOutTicks();
        }

        /**
         * Example: fade-in 10, hold 40, fade-out 10 gives 60 ticks in total, finished from elapsed
         * 60.
         */
        boolean finished(long now) {
            return elapsed(now) >= total();
        }

        /**
         * Cubic ease-out while fading in and cubic ease-in while fading out. With fade-in 10, hold
         * 40 and fade-out 10, elapsed 5 gives 1 − 0.5³ = 0.875 and elapsed 55 gives 1 − 0.125 =
         * 0.875. A zero-length fade skips that phase.
         */
        float alpha(long now) {
            long elapsed = elapsed(now);
            int fadeIn = definition.fadeInTicks();
            int hold = definition.holdTicks();
            int fadeOut = definition.fadeOutTicks();
            if (fadeIn > 0 && elapsed < fadeIn) {
                return easeOut((float) elapsed / fadeIn);
            }
            long exitAt = fadeIn + (long) hold;
            if (fadeOut > 0 && elapsed >= exitAt) {
                return 1.0F - easeIn((float) (elapsed - exitAt) / fadeOut);
            }
            return 1.0F;
        }

        /**
         * Styles are mapped from source to translated length, then each "{name}" variable is
         * replaced in turn. adjustForEdit shifts the style ranges so they keep covering the same
         * characters. Variables whose value cannot be read as a string are skipped.
         */
        StyledText styledText(String key) {
            JsonObject content = definition.content();
            String source = PopupDefinition.string(content, key, "");
            boolean translationKey = PopupDefinition.bool(content, key + "TranslationKey", false)
                    || DochiGameEditorText.looksLikeTranslationKey(source);
            String value = DochiGameEditorText.translateIfKey(source, translationKey);
            JsonArray styles = new JsonArray();
            for (RichTextStyleSupport.Style style : RichTextStyleSupport.resolvedStyles(
                    PopupDefinition.array(content, PopupDefinition.stylesKey(key)), source.length(),
                    value.length(), !source.equals(value))) {
                styles.add(style.toJson());
            }
            JsonObject variables = PopupDefinition.object(definition.root(), "variables");
            for (Map.Entry<String, JsonElement> entry : variables.entrySet()) {
                try {
                    String next = value.replace("{" + entry.getKey() + "}", entry.getValue().getAsString());
                    styles = RichTextStyleSupport.adjustForEdit(styles, value, next);
                    value = next;
                } catch (RuntimeException ignored) {
                }
            }
            return new StyledText(value, RichTextStyleSupport.styles(styles, value.length()),
                    definition.alignment(key));
        }

        /**
         * Same variable substitution as styledText but without styles, for plain element text.
         */
        String replace(String value) {
            String out = value == null ? "" : value;
            JsonObject variables = PopupDefinition.object(definition.root(), "variables");
            for (Map.Entry<String, JsonElement> entry : variables.entrySet()) {
                try {
                    out = out.replace("{" + entry.getKey() + "}", entry.getValue().getAsString());
                } catch (RuntimeException ignored) {
                }
            }
            return out;
        }

        private static float easeOut(float value) {
            float t = Math.max(0.0F, Math.min(1.0F, value));
            return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
        }

        private static float easeIn(float value) {
            float t = Math.max(0.0F, Math.min(1.0F, value));
            return t * t * t;
        }
    }
}
