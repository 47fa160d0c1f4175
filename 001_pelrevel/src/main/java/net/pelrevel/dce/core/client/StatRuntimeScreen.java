/*
 * Shows a stat-allocation screen built from two JSON strings: a snapshot of stats and a GUI
 * layout. The constructor parses both, compiles the layout (using the registered stat_allocation
 * default when the given layout has another GUI type) and picks a selected stat. Each frame
 * computes a scaled stage, draws the stage background, then maps every layout element to a
 * rectangle and draws it, mostly through the shared StatGuiContentRenderer. The increase and close
 * rectangles are recorded while drawing and read by the click handler, so clicks depend on the
 * last rendered frame. Input goes first to the shared label group, then to the stat rows, then to
 * the screen's own buttons and row selection.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutRenderContext;
import net.pelrevel.dce.core.layout.LayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.ScreenLayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.stat.StatNetwork;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds per-screen state between frames; the selection is the only snapshot-related value that
 * changes after construction.
 */
final class StatRuntimeScreen extends DrmCustomBackgroundScreen {
    /**
     * Shared renderer that turns a compiled element plus the frame context into an on-screen
     * rectangle.
     */
    private static final LayoutRuntimeRenderer RENDERER = ScreenLayoutRuntimeRenderer.INSTANCE;
    /**
     * Texture cache for background and image elements; it is cleared in onClose.
     */
    private final GuiImageAssetLoader imageAssets = new GuiImageAssetLoader("stat_runtime");
    /**
     * Parsed once in the constructor; stats() rebuilds its list from this object on every call.
     */
    private final JsonObject snapshot;
    private final CompiledLayout layout;
    /**
     * Id of the selected stat, or "" when there is none; row clicks change it.
     */
    private String selectedId;
    private final String result;
    /**
     * Scale of the most recent frame, 1.0 before the first render; it feeds the render profile and
     * image drawing.
     */
    private double coordinateScale = 1.0D;
    private EditorLabelList statRows;
    private final StatGuiContentRenderer content = new StatGuiContentRenderer();
    /**
     * Same label group the content renderer draws into, so labels from both take part in one set
     * of click, drag, release and scroll calls.
     */
    private final LabelViewportGroup runtimeLabels = content.runtimeLabels;
    private int rowHeight = 42;
    private int rowGap = 3;
    private LayoutRuntimeRenderer.RuntimeRect listRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect listRowsRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Hit area of the increase button from the last frame; while empty it has zero size, so
     * inside() rejects every click on it.
     */
    private LayoutRuntimeRenderer.RuntimeRect increaseRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();

    StatRuntimeScreen(String snapshotJson, String guiJson, String selectedId, String result) {
        super(DochiGameEditorText.translatable("screen.dochi.stat_runtime.title"));
        this.snapshot = parseObject(snapshotJson);
        this.layout = compile(guiJson);
        // Null selection and result become "" so later equals() and rendering calls never see
        // null.
        this.selectedId = selectedId == null ? "" : selectedId;
        this.result = result == null ? "" : result;
        this.statRows = content.statRows;
        // Runs after the snapshot is parsed because it reads the stats from it.
        ensureSelection();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Label state is reset before anything in this frame draws a label.
        runtimeLabels.beginFrame();
        if (!layout.screenBackdropColorNone()) {
            graphics.fill(0, 0, this.width, this.height, layout.screenBackdropColor());
        }
        LayoutRenderContext context = context(mouseX, mouseY);
        // Stored before drawing because runtimeRenderProfile() and the background image both read
        // this scale.
        this.coordinateScale = context.scale();
        renderStage(graphics, context);
        // Rectangles are cleared each frame, so if the layout has no increase or close element,
        // clicks on those areas do nothing.
        this.listRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        this.listRowsRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        this.increaseRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        this.closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        for (CompiledLayoutElement element : layout.elements()) {
            LayoutRuntimeRenderer.RuntimeRect rect = RENDERER.rectFor(layout, element, context);
            renderElement(graphics, element, rect, mouseX, mouseY);
        }
        // The superclass render runs after the layout, so anything it draws lands on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Rebuilds the layout profile at the current frame scale on every call rather than caching it.
     */
    private UiRenderProfile runtimeRenderProfile() {
        return this.layout.renderProfile().atScale(this.coordinateScale);
    }


    private void renderStage(GuiGraphics graphics, LayoutRenderContext context) {
        int x = context.stageX();
        int y = context.stageY();
        int width = context.stageWidth();
        int height = context.stageHeight();
        if (!layout.backgroundColorNone()) {
            // The sprite skin is tried only when the material is "none"; when it draws nothing, a
            // flat fill is used, and other materials go to the material renderer.
            boolean spriteCenter = "none".equals(layout.backgroundMaterial())
                    && GuiSpriteComponentSkin.drawMainSurfaceCenter(graphics, runtimeRenderProfile(), x, y, width, height,
                    layout.backgroundColor());
            if (!spriteCenter) {
                if ("none".equals(layout.backgroundMaterial())) {
                    graphics.fill(x, y, x + width, y + height, layout.backgroundColor());
                } else {
                    net.pelrevel.dce.core.client.GuiBackgroundRenderer.drawMaterial(graphics, x, y, width, height,
                            layout.backgroundColor(), layout.backgroundMaterial());
                }
            }
        }
        // The image is drawn over the background color with its crop, fit, opacity and blur; a
        // path with no loadable texture is skipped.
        if (!layout.backgroundImage().isBlank()) {
            ResourceLocation texture = imageAssets.texture(layout.backgroundImage());
            if (texture != null) {
                net.pelrevel.dce.core.layout.LayoutCrop crop = layout.backgroundImageCrop();
                GuiImageAssetLoader.drawFittedWithEffects(graphics, texture, x, y, width, height,
                        imageAssets.size(layout.backgroundImage()), crop.enabled(), crop.x(), crop.y(), crop.width(),
                        crop.height(), layout.backgroundImageFit(), layout.backgroundImageOpacity(),
                        layout.backgroundBlur(), this.coordinateScale);
            }
        }
        // The overlay is filled after the image, so it tints it.
        if (!layout.backgroundOverlayColorNone()) {
            graphics.fill(x, y, x + width, y + height, layout.backgroundOverlayColor());
        }
        // A plain outline is drawn only when a frame is wanted and the sprite skin did not draw
        // one.
        if (!layout.backgroundFrameNone()
                && !GuiSpriteComponentSkin.drawMainSurfaceFrame(graphics, runtimeRenderProfile(), x, y, width, height)) {
            graphics.renderOutline(x, y, width, height, 0xFF4B5362);
        }
    }

    private void renderElement(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect,
                               int mouseX, int mouseY) {
        // Hover is tested against this frame's rectangle; the button flag matches every type
        // ending in "_button", such as stat_increase_button and stat_close_button.
        boolean hovered = inside(mouseX, mouseY, rect);
        boolean button = element.type().endsWith("_button");
        boolean textured = false;
        if (!element.fillNone()) {
            // When the skin draws the surface, both the flat fill and the border below are
            // skipped.
            textured = GuiSpriteComponentSkin.drawComponentSurface(graphics, runtimeRenderProfile(), element.type(), rect.x(), rect.y(), rect.width(),
                    rect.height(), element.fillColor(), button, button && hovered);
            if (!textured) {
                // A missing or non-hex hoverFillColor falls back to the normal fill color.
                int fill = button && hovered ? color(element.source(), "hoverFillColor", element.fillColor()) : element.fillColor();
                graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), fill);
            }
        }
        // Types not listed here are drawn as plain text boxes.
        switch (element.type()) {
            case "stat_header" -> renderHeader(graphics, element, rect);
            case "stat_list" -> renderStats(graphics, element, rect, mouseX, mouseY);
            case "stat_points" -> renderPoints(graphics, element, rect);
            case "stat_description" -> renderDescription(graphics, element, rect);
            case "stat_increase_button" -> renderIncrease(graphics, element, rect);
            case "stat_close_button" -> renderClose(graphics, element, rect);
            case "image" -> renderImage(graphics, element, rect);
            default -> renderGeneric(graphics, element, rect);
        }
        // The border is drawn after the content, so it sits over any text or image.
        if (!element.borderNone() && !textured) {
            int border = button && hovered ? color(element.source(), "hoverBorderColor", element.borderColor()) : element.borderColor();
            graphics.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(), border);
        }
    }

    private void renderHeader(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        content.render(graphics, this.font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderStats(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect,
                               int mouseX, int mouseY) {
        // Only the stat list gets the real mouse position; the other content elements are drawn
        // with 0, 0.
        content.render(graphics, this.font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), mouseX, mouseY);
    }

    private void renderPoints(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        content.render(graphics, this.font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderDescription(GuiGraphics graphics, CompiledLayoutElement element,
                                   LayoutRuntimeRenderer.RuntimeRect rect) {
        content.render(graphics, this.font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderIncrease(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // Records the rectangle that handleClick tests for an investment click.
        this.increaseRect = rect;
        content.render(graphics, this.font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderClose(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        this.closeRect = rect;
        content.render(graphics, this.font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderImage(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // "image" takes priority over "imagePath"; the image is drawn without a crop and uses
        // "stretch" unless imageFit says otherwise.
        String path = firstNonBlank(string(element.source(), "image", ""), string(element.source(), "imagePath", ""));
        ResourceLocation texture = imageAssets.texture(path);
        if (texture != null) {
            GuiImageAssetLoader.drawFitted(graphics, texture, rect.x(), rect.y(), rect.width(), rect.height(),
                    imageAssets.size(path), false, 0, 0, 0, 0, string(element.source(), "imageFit", "stretch"), this.coordinateScale);
        }
    }

    private void renderGeneric(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        String text = string(element.source(), "text", "");
        // Text is passed through I18n only when the element flags it as a translation key.
        if (bool(element.source(), "textTranslationKey", false) && !text.isBlank()) {
            text = I18n.get(text);
        }
        if (!text.isBlank()) {
            // Insets of 4 px horizontally and 2 px vertically, with at least 1 px kept, so a tiny
            // rectangle still gets a valid label box.
            runtimeLabels.draw(graphics, this.font, element.id(), text, rect.x() + 4, rect.y() + 2,
                    Math.max(1, rect.width() - 8), Math.max(1, rect.height() - 4), element.textColor(), false, false, runtimeRenderProfile());
        }
    }

    @Override
    public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleClick(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // Loaded images are released before the screen closes.
        this.imageAssets.clear();
        super.onClose();
    }

    private boolean handleClick(double mouseX, double mouseY, int button) {
        // Checked in order: labels, stat rows, close, increase, row pick; the first handler that
        // accepts the click ends the search.
        if (!runtimeLabels.clicked(mouseX, mouseY, button)) {
            if (!statRows.mouseClicked(mouseX, mouseY, button)) {
                if (button == 0 && inside(mouseX, mouseY, closeRect)) {
                    this.onClose();
                    return true;
                }
                JsonObject stat = selected();
                // An investment is sent only when the selected stat's canInvest is true; the
                // snapshot itself is not changed here.
                if (button == 0 && stat != null && bool(stat, "canInvest", false) && inside(mouseX, mouseY, increaseRect)) {
                    StatNetwork.invest(selectedId);
                    return true;
                }
                if (button == 0) {
                    // For example, with 3 stats an index of 3 or -1 is ignored; a row without an
                    // id keeps the current selection.
                    int index = this.statRows.at(mouseX, mouseY);
                    List<JsonObject> stats = stats();
                    if (index >= 0 && index < stats.size()) {
                        this.selectedId = string(stats.get(index), "id", selectedId);
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return handleDrag(mouseY, button);
    }

    private boolean handleDrag(double y, int button) {
        // Only the vertical position is passed, with x as 0; the rows see the drag only when the
        // labels did not consume it.
        return runtimeLabels.dragged(0, y, button) || statRows.mouseDragged(0, y, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return handleRelease(button);
    }

    private boolean handleRelease(int button) {
        // A non-short-circuit OR, so both the labels and the rows always receive the release, even
        // when the first one handles it.
        return runtimeLabels.released(button) | statRows.mouseReleased(button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Only the vertical wheel delta is used; the labels get it first and the rows only if the
        // labels did not consume it.
        return runtimeLabels.wheelOverflow(x, y, dy) || statRows.wheel(x, y, dy);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    // Fits the layout stage into the screen with a margin, never scaling above 1 or below 0.2.
    private LayoutRenderContext context(int mouseX, int mouseY) {
        int margin = 10;
        // Example: on a 400x300 screen with a 480x360 stage, the scale is min(380/480, 280/360) ≈
        // 0.778, giving a 373x280 stage at x 13, y 10.
        double scale = Math.min((double) (this.width - margin * 2) / layout.stageWidth(),
                (double) (this.height - margin * 2) / layout.stageHeight());
        scale = Math.max(0.2D, Math.min(1.0D, scale));
        // At least 1 px is kept, so very small results still give a drawable stage.
        int width = Math.max(1, (int) Math.round(layout.stageWidth() * scale));
        int height = Math.max(1, (int) Math.round(layout.stageHeight() * scale));
        return new LayoutRenderContext((this.width - width) / 2, (this.height - height) / 2, width, height, this.width, this.height, scale, mouseX, mouseY);
    }

    private List<JsonObject> stats() {
        List<JsonObject> result = new ArrayList<>();
        // A missing "stats" array gives an empty list, and entries that are not objects are
        // dropped.
        for (JsonElement element : array(snapshot, "stats")) {
            if (element != null && element.isJsonObject()) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    private JsonObject selected() {
        for (JsonObject stat : stats()) {
            // Returns the first match, so duplicate ids resolve to the earliest stat; a ""
            // selection matches a stat whose id is missing.
            if (selectedId.equals(string(stat, "id", ""))) {
                return stat;
            }
        }
        return null;
    }

    private void ensureSelection() {
        if (selected() != null) {
            return;
        }
        List<JsonObject> stats = stats();
        // A selection that no longer matches falls back to the first stat's id, or "" when there
        // are no stats.
        selectedId = stats.isEmpty() ? "" : string(stats.get(0), "id", "");
    }

    private String costText(JsonObject stat) {
        // With no "max" field the cap is 99, so 99 allocated points count as the maximum.
        if (integer(stat, "allocated", 0) >= integer(stat, "max", 99)) {
            return I18n.get("dochi.stat_runtime.maximum");
        }
        // The resource label is the item id for "item", the currency id for "currency", and the
        // translated experience label for any other provider.
        String provider = string(stat, "costProvider", "experience");
        String resource = switch (provider) {
            case "item" -> string(stat, "costItemId", "");
            case "currency" -> string(stat, "currencyId", "");
            default -> I18n.get("dochi.stat_builder.cost_provider.experience");
        };
        // Example: nextCost 5 and balance 12 with provider "currency" give "<cost> 5  |  <balance>
        // 12  <currencyId>", with the resource part dropped when its id is blank.
        return I18n.get("dochi.stat_runtime.cost") + " " + longValue(stat, "nextCost", 0L)
                + "  |  " + I18n.get("dochi.stat_runtime.balance") + " " + longValue(stat, "balance", 0L)
                + (resource.isBlank() ? "" : "  " + resource);
    }

    private String translated(JsonObject object, String key, String flag) {
        String value = string(object, key, "");
        // The value is translated when its flag field is true or when it already looks like a
        // translation key.
        return DochiGameEditorText.translateIfKey(value,
                bool(object, flag, false) || DochiGameEditorText.looksLikeTranslationKey(value));
    }

    private boolean renderItem(GuiGraphics graphics, String itemId, int x, int y, int size) {
        try {
            // An id that does not parse yields false without a registry lookup; true means the
            // item was drawn.
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            net.minecraft.world.item.Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
            if (item == null) {
                return false;
            }
            ItemRenderUtil.renderScaled(graphics, new ItemStack(item), x, y, size);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void centered(GuiGraphics graphics, String value, LayoutRuntimeRenderer.RuntimeRect rect, int color) {
        // The height is measured at the width minus 18, which is narrower than the width minus 8
        // used for drawing.
        int textHeight = EditorLabelUi.wrappedHeight(this.font, DochiGameEditorText.literal(value), Math.max(1, rect.width() - 18));
        // Example: with a 20 px rectangle and 9 px of text, the text starts 5 px down; the top
        // offset is never less than 2 px.
        int y = rect.y() + Math.max(2, (rect.height() - textHeight) / 2);
        // The label id is built from the rectangle's position, so the same button spot keeps its
        // label state from frame to frame.
        runtimeLabels.draw(graphics, this.font, "button:" + rect.x() + ":" + rect.y(), value, rect.x() + 4, y,
                Math.max(1, rect.width() - 8), Math.max(1, rect.y() + rect.height() - y - 2), color, false, true, runtimeRenderProfile());
    }

    private static CompiledLayout compile(String guiJson) {
        CompiledLayout result = LayoutCompiler.compile(parseObject(guiJson));
        // A layout of any other GUI type is replaced by the registered stat_allocation default, or
        // by an empty layout if none is registered.
        if ("stat_allocation".equals(result.guiType())) {
            return result;
        }
        JsonObject fallback = GuiTypeRegistry.get("stat_allocation")
                .map(GuiTypeDescriptor::defaultLayout)
                .orElse(new JsonObject());
        return LayoutCompiler.compile(fallback);
    }
    private static JsonObject parseObject(String json) {
        try {
            // Null input parses as "{}"; malformed JSON or a non-object root becomes an empty
            // object.
            JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            // Values Gson cannot convert throw an error and return the fallback; an explicit JSON
            // null also returns the fallback.
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    // Hex colors of up to six digits are made fully opaque.
    private static int color(JsonObject object, String key, int fallback) {
        String value = string(object, key, "");
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            // Example: "#112233" becomes 0xFF112233, while eight digits such as "80112233" keep
            // their own alpha; a missing key or non-hex text returns the fallback.
            long parsed = Long.parseLong(value, 16);
            return value.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean inside(double x, double y, LayoutRuntimeRenderer.RuntimeRect rect) {
        return inside(x, y, rect.x(), rect.y(), rect.width(), rect.height());
    }

    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        // Edges are half-open: with left 10 and width 20, x 30 misses; zero-size rectangles never
        // match.
        return width > 0 && height > 0 && x >= left && x < left + width && y >= top && y < top + height;
    }

    private static String firstNonBlank(String first, String second) {
        // A null or blank first value gives the second, and a null second value gives "".
        return first == null || first.isBlank() ? second == null ? "" : second : first;
    }

    private static int clamp(int value, int min, int max) {
        // When min is greater than max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

}
