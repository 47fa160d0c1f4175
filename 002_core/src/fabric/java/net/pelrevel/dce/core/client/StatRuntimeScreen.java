/*
 * Shows a stat allocation page built from two JSON strings: a snapshot of the player's stats and a
 * GUI layout. The layout is compiled once; if its gui type is not "stat_allocation", the
 * registered default for that type is used instead. Each frame scales the stage to fit the window
 * and draws the backdrop and background, then draws each element by its type string. Rendering
 * records the rects of the list, increase and close elements, and click handling tests against
 * those rects, so clicks hit what the last frame drew. Selection is kept as a stat id string, and
 * investing only sends that id through StatNetwork.invest.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.GuiTypeRegistry;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutRenderContext;
import net.pelrevel.dce.core.layout.LayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.ScreenLayoutRuntimeRenderer;
import net.pelrevel.dce.core.stat.StatNetwork;
import net.minecraft.class_1074;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Client-side only. The snapshot and the layout are fixed for the screen's life; only the
 * selection, the row metrics and the per-frame hit rects change.
 */
@Environment(EnvType.CLIENT)
final class StatRuntimeScreen extends class_437 {
    /**
     * Shared renderer that turns each compiled element into a screen rect for the current render
     * context.
     */
    private static final LayoutRuntimeRenderer RENDERER = ScreenLayoutRuntimeRenderer.INSTANCE;
    /**
     * Per-screen image loader, cleared in method_25432 before the superclass call.
     */
    private final GuiImageAssetLoader imageAssets =
            new GuiImageAssetLoader("stat_runtime");
    private final JsonObject snapshot;
    private final CompiledLayout layout;
    /**
     * Never null: the constructor maps null to "", and it stays "" only when the snapshot has no
     * stats. Clicks in the list change it.
     */
    private String selectedId;
    /**
     * Outcome code shown under the description. An empty string means no result line is drawn.
     */
    private final String result;
    private final EditorLabelList statRows = new EditorLabelList();
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    /**
     * Defaults until a stat_list element renders; renderStats then overwrites these with clamped
     * values from the element's source.
     */
    private int rowHeight = 42;
    private int rowGap = 3;
    /**
     * Hit rects for click handling. They hold whatever the last frame recorded, so a click before
     * the first render tests against the initial empty rects.
     */
    private LayoutRuntimeRenderer.RuntimeRect listRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect increaseRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();

    /**
     * Snapshot or layout JSON that is null, invalid or not an object becomes an empty object
     * rather than an error. A null selectedId or result becomes "".
     */
    StatRuntimeScreen(String snapshotJson, String guiJson, String selectedId, String result) {
        super(DochiGameEditorText.translatable("screen.dochi.stat_runtime.title"));
        this.snapshot = parseObject(snapshotJson);
        this.layout = compile(guiJson);
        this.selectedId = selectedId == null ? "" : selectedId;
        this.result = result == null ? "" : result;
        // Must run after snapshot is assigned, since it reads stats(). An unknown or empty id
        // falls back to the first stat's id.
        ensureSelection();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        renderScreen(graphics, mouseX, mouseY, delta);
    }

    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Frame order: reset the label group, draw the window backdrop unless set to none, draw
        // the stage, clear the hit rects, draw the elements in layout order so later ones paint
        // over earlier ones, and finally run the superclass render.
        runtimeLabels.beginFrame();
        if (!layout.screenBackdropColorNone()) {
            graphics.method_25294(0, 0, field_22789, field_22790, layout.screenBackdropColor());
        }
        net.pelrevel.dce.core.layout.LayoutRenderContext context = context(mouseX, mouseY);
        renderStage(graphics, context);
        // Cleared before the elements draw, so a button that is not drawn this frame cannot be
        // clicked through a rect left over from an earlier frame.
        listRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        increaseRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        for (CompiledLayoutElement element : layout.elements()) {
            LayoutRuntimeRenderer.RuntimeRect rect = RENDERER.rectFor(layout, element, context);
            renderElement(graphics, element, rect, mouseX, mouseY);
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    private void renderStage(class_332 graphics, net.pelrevel.dce.core.layout.LayoutRenderContext context) {
        int x = context.stageX();
        int y = context.stageY();
        int width = context.stageWidth();
        int height = context.stageHeight();
        // A sprite surface from the render profile takes precedence. Only when none is drawn and
        // the colour is not "none" does this fall back to a flat fill (material "none") or to the
        // material renderer.
        if (!GuiSpriteComponentSkin.drawMainSurface(
                graphics, layout.renderProfile(), x, y, width, height, layout.backgroundColor())
                && !layout.backgroundColorNone()) {
            if ("none".equals(layout.backgroundMaterial())) {
                graphics.method_25294(x, y, x + width, y + height, layout.backgroundColor());
            } else {
                GuiBackgroundRenderer.drawMaterial(
                        graphics, x, y, width, height, layout.backgroundColor(), layout.backgroundMaterial());
            }
        }
        // The background image goes over the surface with its crop, fit, opacity and blur. If the
        // texture cannot be loaded, nothing is drawn.
        if (!layout.backgroundImage().isBlank()) {
            class_2960 texture = imageAssets.texture(layout.backgroundImage());
            if (texture != null) {
                LayoutCrop crop = layout.backgroundImageCrop();
                GuiImageAssetLoader.drawFittedWithEffects(graphics, texture, x, y, width, height,
                        imageAssets.size(layout.backgroundImage()), crop.enabled(), crop.x(), crop.y(),
                        crop.width(), crop.height(), layout.backgroundImageFit(),
                        layout.backgroundImageOpacity(), layout.backgroundBlur());
            }
        }
        // The overlay tint is drawn last, so it covers both the surface and the image.
        if (!layout.backgroundOverlayColorNone()) {
            graphics.method_25294(x, y, x + width, y + height, layout.backgroundOverlayColor());
        }
    }

    private void renderElement(
            class_332 graphics,
            CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect,
            int mouseX,
            int mouseY
    ) {
        // Hover state comes from the mouse position passed to render, not from the click.
        boolean hovered = inside(mouseX, mouseY, rect);
        // Every type ending in "_button", such as stat_increase_button, gets hover colours.
        boolean button = element.type().endsWith("_button");
        boolean textured = false;
        if (!element.fillNone()) {
            textured = GuiSpriteComponentSkin.drawComponentSurface(
                    graphics, layout.renderProfile(), element.type(), rect.x(), rect.y(),
                    rect.width(), rect.height(), element.fillColor(), button, button && hovered);
            // Flat fill used when no sprite skin is drawn. The hover colour is read from
            // "hoverFillColor" in the source and falls back to fillColor when it is missing or
            // unparsable.
            if (!textured) {
                int fill = button && hovered
                        ? color(element.source(), "hoverFillColor", element.fillColor())
                        : element.fillColor();
                graphics.method_25294(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), fill);
            }
        }
        // Unknown types, including plain panels, go to renderGeneric and draw their "text" field.
        switch (element.type()) {
            case "stat_list" -> renderStats(graphics, element, rect, mouseX, mouseY);
            case "stat_points" -> renderPoints(graphics, element, rect);
            case "stat_description" -> renderDescription(graphics, element, rect);
            case "stat_increase_button" -> renderIncrease(graphics, element, rect);
            case "stat_close_button" -> renderClose(graphics, element, rect);
            case "image" -> renderImage(graphics, element, rect);
            default -> renderGeneric(graphics, element, rect);
        }
        // No border is drawn when a sprite skin painted the surface, even if borderNone is false.
        if (!element.borderNone() && !textured) {
            int border = button && hovered
                    ? color(element.source(), "hoverBorderColor", element.borderColor())
                    : element.borderColor();
            graphics.method_49601(rect.x(), rect.y(), rect.width(), rect.height(), border);
        }
    }

    private void renderStats(
            class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect,
            int mouseX, int mouseY
    ) {
        listRect = rect;
        // Clamps: row height 20 to 96, gap 0 to 16, icon 0 to rowHeight-4. With rowHeight 30 the
        // icon is at most 26; an icon size of 0 turns off both the icons and the left padding.
        rowHeight = clamp(integer(element.source(), "rowHeight", 42), 20, 96);
        rowGap = clamp(integer(element.source(), "rowGap", 3), 0, 16);
        int iconSize = clamp(integer(element.source(), "iconSize", 24), 0, rowHeight - 4);
        List<JsonObject> stats = stats();
        List<List<class_2561>> captions = new ArrayList<>();
        int selected = -1;
        for (int i = 0; i < stats.size(); i++) {
            JsonObject stat = stats.get(i);
            // Values column: "5" when the effective value equals the allocated one, otherwise
            // "5+2", with the bonus taken from equipmentBonus.
            String values = integer(stat, "effective", 0) == integer(stat, "allocated", 0)
                    ? Integer.toString(integer(stat, "allocated", 0))
                    : integer(stat, "allocated", 0) + "+" + integer(stat, "equipmentBonus", 0);
            // Each row has three captions: the name in the element's text colour, the values, and
            // "allocated / max" in grey. A missing max counts as 99.
            captions.add(List.of(
                    DochiGameEditorText.color(DochiGameEditorText.literal(translated(stat, "name", "nameTranslationKey")), element.textColor()),
                    DochiGameEditorText.literal(values),
                    DochiGameEditorText.color(DochiGameEditorText.literal(integer(stat, "allocated", 0) + " / " + integer(stat, "max", 99)), 0xffaeb7c5)
            ));
            // Row index of the selected id, or -1 when no stat matches, so no row is highlighted.
            if (selectedId.equals(string(stat, "id", ""))) {
                selected = i;
            }
        }
        // Left padding reserves room for the icon drawn below it: an icon of 24 gives 30 pixels.
        statRows.profile(layout.renderProfile()).padding(iconSize > 0 ? iconSize + 6 : 0, 0).rowMetrics(rowHeight, rowGap);
        statRows.entries(captions);
        statRows.bounds(field_22793, rect.x(), rect.y(), rect.width(), rect.height());
        // The list is drawn first and the icons go on top, only for visible rows and clipped to
        // the list rect.
        statRows.draw(graphics, field_22793, selected, mouseX, mouseY);
        net.pelrevel.dce.core.client.GuiPoseScissor.push(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        try {
            for (LabelFlowLayout.Cell row : statRows.visibleRows()) {
                if (iconSize > 0) {
                    // row.index() points into the stats list built in this call. The icon sits 4
                    // pixels in and is centred vertically, at least 2 pixels down: a row of 42
                    // with an icon of 24 puts it 9 pixels down.
                    renderItem(graphics, string(stats.get(row.index()), "iconItem", ""),
                            row.x() + 4, row.y() + Math.max(2, (row.height() - iconSize) / 2), iconSize);
                }
            }
        } finally {
            // Runs in finally so the pushed clip and pose are undone even if drawing throws.
            graphics.method_51452();
            graphics.method_44380();
        }
    }

    private void renderPoints(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        JsonObject stat = selected();
        if (stat == null) {
            return;
        }
        // Builds a line like "Value 3 / 10". A nonzero bonus adds "  (+2)" or "  (-1)"; negative
        // numbers carry their own sign.
        String value = class_1074.method_4662("dochi.stat_runtime.value") + " " + integer(stat, "allocated", 0)
                + " / " + integer(stat, "max", 99);
        int bonus = integer(stat, "equipmentBonus", 0);
        if (bonus != 0) {
            value = value + "  (" + (bonus > 0 ? "+" : "") + bonus + ")";
        }
        // Three paragraphs: the name, the value in accentColor (green by default) and the cost
        // line. They are inset 9 pixels on each side and 8 pixels at top and bottom.
        runtimeLabels.drawParagraphs(graphics, field_22793, element.id(), List.of(
                DochiGameEditorText.literal(translated(stat, "name", "nameTranslationKey")),
                DochiGameEditorText.color(DochiGameEditorText.literal(value), color(element.source(), "accentColor", 0xffa7ff70)),
                DochiGameEditorText.literal(costText(stat))
        ), rect.x() + 9, rect.y() + 8, Math.max(1, rect.width() - 18), Math.max(1, rect.height() - 16), element.textColor(), false, false, layout.renderProfile(), 1.0F);
    }

    private void renderDescription(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        JsonObject stat = selected();
        if (stat == null) {
            return;
        }
        List<class_2561> text = new ArrayList<>();
        text.add(DochiGameEditorText.literal(translated(stat, "description", "descriptionTranslationKey")));
        if (!result.isBlank()) {
            // The result is looked up as a translation key. When the lookup returns the key
            // itself, meaning there is no translation, the raw code is shown. Only "ok" is green;
            // every other code is red.
            String key = "dochi.stat_runtime.result." + result;
            String message = class_1074.method_4662(key);
            if (message.equals(key)) {
                message = result;
            }
            text.add(DochiGameEditorText.color(DochiGameEditorText.literal(message), "ok".equals(result) ? 0xffa7ff70 : 0xffff8d8d));
        }
        runtimeLabels.drawParagraphs(graphics, field_22793, element.id(), text, rect.x() + 9, rect.y() + 9,
                Math.max(1, rect.width() - 18), Math.max(1, rect.height() - 18), element.textColor(), false, false,
                layout.renderProfile(), 1.0F);
    }

    private void renderIncrease(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // Recorded even with no stat selected. With no stat the label still says increase, but
        // handleClick ignores the click because it requires a selected stat.
        increaseRect = rect;
        JsonObject stat = selected();
        String text = class_1074.method_4662("dochi.stat_runtime.increase");
        if (stat != null && !bool(stat, "canInvest", false)) {
            text = class_1074.method_4662("dochi.stat_runtime.unavailable");
        }
        centered(graphics, text, rect, element.textColor());
    }

    private void renderClose(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        closeRect = rect;
        centered(graphics, class_1074.method_4662("dochi.stat_runtime.close"), rect, element.textColor());
    }

    private void renderImage(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // "image" wins over "imagePath" when it is non-blank. No crop is applied, and the fit
        // defaults to stretch.
        String path = firstNonBlank(string(element.source(), "image", ""), string(element.source(), "imagePath", ""));
        class_2960 texture = imageAssets.texture(path);
        if (texture != null) {
            GuiImageAssetLoader.drawFitted(graphics, texture, rect.x(), rect.y(), rect.width(), rect.height(),
                    imageAssets.size(path), false, 0, 0, 0, 0, string(element.source(), "imageFit", "stretch"));
        }
    }

    private void renderGeneric(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        String text = string(element.source(), "text", "");
        // When textTranslationKey is true, the text is treated as a translation key. Blank text is
        // never looked up or drawn.
        if (bool(element.source(), "textTranslationKey", false) && !text.isBlank()) {
            text = class_1074.method_4662(text);
        }
        if (!text.isBlank()) {
            runtimeLabels.draw(graphics, field_22793, element.id(), text, rect.x() + 4, rect.y() + 2,
                    Math.max(1, rect.width() - 8), Math.max(1, rect.height() - 4), element.textColor(), false, false, layout.renderProfile());
        }
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return handleClick(mouseX, mouseY, button);
    }

    private boolean handleClick(double mouseX, double mouseY, int button) {
        // Handlers are tried in order: the label group, the stat list, close, increase, then row
        // selection. The first handler that consumes the click ends the chain.
        if (runtimeLabels.clicked(mouseX, mouseY, button) || statRows.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only the left button, button 0, triggers actions.
        if (button == 0 && inside(mouseX, mouseY, closeRect)) {
            method_25419();
            return true;
        }
        JsonObject stat = selected();
        // Invest is sent only when the selected stat's canInvest is true. This screen's snapshot
        // is not updated here, so the values shown stay as they are.
        if (button == 0 && stat != null && bool(stat, "canInvest", false)
                && inside(mouseX, mouseY, increaseRect)) {
            StatNetwork.invest(selectedId);
            return true;
        }
        if (button == 0) {
            // The bounds check keeps a row index that is out of range for the current stats list
            // from being used. A stat without an id keeps the current selection.
            int index = statRows.at(mouseX, mouseY);
            List<JsonObject> stats = stats();
            if (index >= 0 && index < stats.size()) {
                selectedId = string(stats.get(index), "id", selectedId);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // The label group gets the wheel first; the stat list gets it only if the labels did not
        // use it.
        return runtimeLabels.wheelOverflow(mouseX, mouseY, vertical)
                || statRows.wheel(mouseX, mouseY, vertical);
    }

    public boolean method_25421() {
        // Always returns false.
        return false;
    }

    private net.pelrevel.dce.core.layout.LayoutRenderContext context(int mouseX, int mouseY) {
        // Fits the stage inside a 10 pixel margin and never scales above 1. Example: a 500x300
        // window with a 400x300 stage gives min(1.2, 0.933)=0.933, so the stage is 373x280 placed
        // at (63,10).
        int margin = 10;
        double scale = Math.min(
                (double) (field_22789 - margin * 2) / layout.stageWidth(),
                (double) (field_22790 - margin * 2) / layout.stageHeight()
        );
        // The lower bound of 0.2 means a very small window can leave the stage larger than the
        // window.
        scale = Math.max(0.2D, Math.min(1.0D, scale));
        int width = Math.max(1, (int) Math.round(layout.stageWidth() * scale));
        int height = Math.max(1, (int) Math.round(layout.stageHeight() * scale));
        return new net.pelrevel.dce.core.layout.LayoutRenderContext(
                (field_22789 - width) / 2, (field_22790 - height) / 2, width, height,
                field_22789, field_22790, 1.0D, mouseX, mouseY);
    }

    private List<JsonObject> stats() {
        // Rebuilt from the snapshot on every call. Entries that are not objects are skipped, so
        // indexes refer to this filtered list; a missing "stats" gives an empty list.
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array(snapshot, "stats")) {
            if (element != null && element.isJsonObject()) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    private JsonObject selected() {
        // Linear search that returns the first stat with the selected id, so duplicate ids resolve
        // to the earliest one. Returns null when none matches.
        for (JsonObject stat : stats()) {
            if (selectedId.equals(string(stat, "id", ""))) {
                return stat;
            }
        }
        return null;
    }

    private void ensureSelection() {
        // A valid selection is kept; otherwise the first stat's id is used, or "" when there are
        // no stats.
        if (selected() != null) {
            return;
        }
        List<JsonObject> stats = stats();
        selectedId = stats.isEmpty() ? "" : string(stats.get(0), "id", "");
    }

    private String costText(JsonObject stat) {
        // At or above the max, the maximum label replaces the cost line.
        if (integer(stat, "allocated", 0) >= integer(stat, "max", 99)) {
            return class_1074.method_4662("dochi.stat_runtime.maximum");
        }
        // The provider defaults to experience. "currency" and "item" append their id; any other
        // value appends the translated experience label. Example: "Cost 120  |  Balance 300
        // gold".
        String provider = string(stat, "costProvider", "experience");
        String resource = switch (provider) {
            case "currency" -> string(stat, "currencyId", "");
            case "item" -> string(stat, "costItemId", "");
            default -> class_1074.method_4662("dochi.stat_builder.cost_provider.experience");
        };
        return class_1074.method_4662("dochi.stat_runtime.cost") + " " + longValue(stat, "nextCost", 0L)
                + "  |  " + class_1074.method_4662("dochi.stat_runtime.balance") + " " + longValue(stat, "balance", 0L)
                + (resource.isBlank() ? "" : "  " + resource);
    }

    private String translated(JsonObject object, String key, String flag) {
        String value = string(object, key, "");
        // Translates only when the flag is true and the value is not blank; otherwise the raw
        // value is returned.
        return bool(object, flag, false) && !value.isBlank() ? class_1074.method_4662(value) : value;
    }

    private boolean renderItem(class_332 graphics, String itemId, int x, int y, int size) {
        // Returns false without drawing when the id does not parse, the registry has no item for
        // it, or a runtime error occurs.
        try {
            class_2960 id = class_2960.method_12829(itemId);
            class_1792 item = id == null ? null : (class_1792) class_7923.field_41178.method_10223(id);
            if (item == null) {
                return false;
            }
            ItemRenderUtil.renderScaled(graphics, new class_1799(item), x, y, size);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void centered(class_332 graphics, String value, LayoutRuntimeRenderer.RuntimeRect rect, int color) {
        // Centres the text vertically using its wrapped height at width-18, at least 2 pixels
        // down. For height 20 and text 9 the offset is 5. The label key is built from the rect
        // position, so each button's label state follows where it is drawn.
        int textHeight = EditorLabelUi.wrappedHeight(
                field_22793, DochiGameEditorText.literal(value), Math.max(1, rect.width() - 18));
        int y = rect.y() + Math.max(2, (rect.height() - textHeight) / 2);
        runtimeLabels.draw(graphics, field_22793, "button:" + rect.x() + ":" + rect.y(), value,
                rect.x() + 4, y, Math.max(1, rect.width() - 8),
                Math.max(1, rect.y() + rect.height() - y - 2), color, false, true, layout.renderProfile());
    }

    private static CompiledLayout compile(String guiJson) {
        // Compiles the given layout. If its type is not "stat_allocation", the registered default
        // layout is compiled instead, or an empty object when that type is not registered.
        CompiledLayout result = LayoutCompiler.compile(parseObject(guiJson));
        if ("stat_allocation".equals(result.guiType())) {
            return result;
        }
        JsonObject fallback = GuiTypeRegistry.get("stat_allocation")
                .map(descriptor -> descriptor.defaultLayout())
                .orElse(new JsonObject());
        return LayoutCompiler.compile(fallback);
    }

    @Override
    public void method_25432() {
        imageAssets.clear();
        super.method_25432();
    }

    private static JsonObject parseObject(String json) {
        // Null is parsed as "{}". Invalid JSON or a value that is not an object gives an empty
        // object.
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    /**
     * A missing or non-array value gives a new empty array, so callers can iterate without checks.
     */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /**
     * The accessors all return the fallback when the key is missing, holds JSON null, or cannot be
     * converted (for example getAsInt on "abc").
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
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

    /**
     * Accepts an optional "#". Up to six hex digits get full alpha: "#3366cc" becomes 0xff3366cc.
     * Longer strings are taken as ARGB: "80ff0000" becomes 0x80ff0000. An empty string or bad hex
     * returns the fallback.
     */
    private static int color(JsonObject object, String key, int fallback) {
        String value = string(object, key, "");
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            long parsed = Long.parseLong(value, 16);
            return value.length() <= 6 ? (int) (0xff000000L | parsed) : (int) parsed;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean inside(double x, double y, LayoutRuntimeRenderer.RuntimeRect rect) {
        return inside(x, y, rect.x(), rect.y(), rect.width(), rect.height());
    }

    /**
     * Bounds are half-open, and a rect with zero or negative width or height never contains a
     * point.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return width > 0 && height > 0 && x >= left && x < left + width && y >= top && y < top + height;
    }

    private static String firstNonBlank(String first, String second) {
        // Returns the first string if it is non-blank, else the second, with null mapped to "".
        return first != null && !first.isBlank() ? first : second == null ? "" : second;
    }

    private static int clamp(int value, int min, int max) {
        // Expects min <= max; if not, min wins. For iconSize, rowHeight is already at least 20, so
        // the upper bound of rowHeight-4 is at least 16.
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags go to the labels, then the stat list, then the superclass; the first one to use
        // the drag stops the chain.
        return runtimeLabels.dragged(mouseX, mouseY, button)
                || statRows.mouseDragged(mouseX, mouseY, button)
                || super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // The non-short-circuit | makes both components receive the release, so each ends its own
        // drag even if the other reports it used the event.
        boolean used = runtimeLabels.released(button) | statRows.mouseReleased(button);
        return used || super.method_25406(mouseX, mouseY, button);
    }
}
