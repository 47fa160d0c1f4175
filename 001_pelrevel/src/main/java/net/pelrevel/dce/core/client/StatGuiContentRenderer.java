/*
 * Draws the contents of stat-screen layout elements from a JSON snapshot. `render` stores the
 * font, snapshot, selected id, result code and profile on the instance, then dispatches on the
 * element type to one painter, which reads those fields. The painters draw text through the shared
 * `runtimeLabels` group, keyed by element id, and fill the `statRows` list. The list painter and
 * the two button painters store their rectangles and the row metrics on the instance, where they
 * stay after the call. Every JSON read goes through helpers that return a fallback when a value is
 * missing, null or of the wrong type.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.LayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class StatGuiContentRenderer {
    /**
     * Opaque ARGB green, used for the effective-value line and for an "ok" result message.
     */
    private static final int ACCENT = 0xFFA7FF70;

    private Font font;
    private JsonObject snapshot;
    private String selectedId;
    private UiRenderProfile profile;
    /**
     * One label group is shared by every element type, so each draw call passes a distinct id
     * (element id, a suffix, or a button position).
     */
    final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    final EditorLabelList statRows = new EditorLabelList();

    private UiRenderProfile runtimeRenderProfile() {
        return this.profile;
    }

    private String result;
    private int rowHeight;
    private int rowGap;
    private LayoutRuntimeRenderer.RuntimeRect listRect;
    private LayoutRuntimeRenderer.RuntimeRect listRowsRect;
    private LayoutRuntimeRenderer.RuntimeRect increaseRect;
    private LayoutRuntimeRenderer.RuntimeRect closeRect;

    /**
     * These fields are overwritten on each call, so they always describe the element rendered
     * last. `selectedId` and `result` must not be null, because `selected`, `renderStats` and
     * `renderDescription` call methods on them. Unknown element types draw nothing.
     */
    void render(GuiGraphics graphics, Font font, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect,
            JsonObject snapshot, String selectedId, String result, UiRenderProfile profile, int mouseX, int mouseY) {
        this.font = font;
        this.snapshot = snapshot;
        this.selectedId = selectedId;
        this.result = result;
        this.profile = profile;
        switch (element.type()) {
            case "stat_header" -> renderHeader(graphics, element, rect);
            case "stat_list" -> renderStats(graphics, element, rect, mouseX, mouseY);
            case "stat_points" -> renderPoints(graphics, element, rect);
            case "stat_description" -> renderDescription(graphics, element, rect);
            case "stat_increase_button" -> renderIncrease(graphics, element, rect);
            case "stat_close_button" -> renderClose(graphics, element, rect);
            default -> {
            }
        }
    }

    private void renderHeader(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        String title = I18n.get("screen.dochi.stat_runtime.title") + " · " + string(snapshot, "setName", "");
        // The text sits half the spare height above a 10px line, capped at 6 and never negative.
        // For example, height 30 gives (30-10)/2 = 10, capped to 6, while height 14 gives 2. The
        // label height subtracts that offset twice, keeping the text box vertically symmetric.
        int labelY = rect.y() + Math.min(6, Math.max(0, (rect.height() - 10) / 2));
        runtimeLabels.draw(graphics, font, element.id(), title, rect.x() + 10, labelY,
                Math.max(1, rect.width() - 20), Math.max(1, rect.height() - (labelY - rect.y()) * 2),
                element.textColor(), false, false, runtimeRenderProfile());
    }

    private void renderPoints(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        JsonObject stat = selected();
        if (stat == null) {
            return;
        }
        // Worked example for height 60: padding is min(8, 10) = 8 and content is 44. The cost row
        // is min(30, 14) = 14, the gap is min(6, 42/4 = 10) = 6, and the info area is 44-14-6 =
        // 24.
        int padding = Math.min(8, Math.max(1, rect.height() / 6));
        int contentHeight = Math.max(1, rect.height() - padding * 2);
        int costHeight = Math.max(1, Math.min(30, contentHeight / 3));
        int valueGap = Math.min(6, Math.max(0, contentHeight - 2) / 4);
        int infoHeight = Math.max(1, contentHeight - costHeight - valueGap);
        int textX = rect.x() + padding;
        int textWidth = Math.max(1, rect.width() - padding * 2);
        // The icon slot appears only in wide panels (at least 240px) whose info area is at least
        // 44 tall. The icon is `iconSize` (default 36) capped by 42 and by infoHeight-8. The slot
        // is icon+8 square and the text moves right by icon+18, so infoHeight 50 gives a 36px icon
        // and text shifted 54px.
        if (rect.width() >= 240 && infoHeight >= 44) {
            int icon = Math.min(integer(element.source(), "iconSize", 36), Math.min(42, infoHeight - 8));
            GuiSpriteComponentSkin.drawItemSlot(graphics, runtimeRenderProfile(),
                    textX, rect.y() + padding, icon + 8, icon + 8);
            renderItem(graphics, string(stat, "iconItem", ""), textX + 4, rect.y() + padding + 4, icon);
            textX += icon + 18;
            textWidth = Math.max(1, rect.x() + rect.width() - padding - textX);
        }
        // The text reads "value allocated / max · effective N". A missing max shows as 99, the
        // same default `costText` uses.
        String effective = I18n.get("dochi.stat_runtime.value") + " "
                + integer(stat, "allocated", 0) + " / " + integer(stat, "max", 99)
                + " · " + I18n.get("dochi.stat_runtime.effective") + " " + integer(stat, "effective", 0);
        int bonus = integer(stat, "equipmentBonus", 0);
        // Only positive bonuses get an explicit plus sign, because negative numbers already print
        // their minus. For example, 3 becomes " (+3)", -2 becomes " (-2)", and 0 adds nothing.
        if (bonus != 0) {
            effective += " (" + (bonus > 0 ? "+" : "") + bonus + ")";
        }
        runtimeLabels.drawParagraphs(graphics, font, element.id() + ":info",
                List.of(DochiGameEditorText.literal(translated(stat, "name", "nameTranslationKey")),
                        DochiGameEditorText.color(DochiGameEditorText.literal(effective),
                                color(element.source(), "accentColor", ACCENT))),
                textX, rect.y() + padding, textWidth, infoHeight, element.textColor(), false, false,
                runtimeRenderProfile(), 1.0F);
        // The cost line uses the full padded width, not the width shifted by the icon. It sits
        // below the info area after the value gap.
        runtimeLabels.draw(graphics, font, element.id() + ":cost", costText(stat),
                rect.x() + padding, rect.y() + padding + infoHeight + valueGap,
                Math.max(1, rect.width() - padding * 2), costHeight,
                element.textColor(), false, false, runtimeRenderProfile());
    }

    private void renderDescription(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        JsonObject stat = selected();
        if (stat == null) {
            return;
        }
        String raw = string(stat, "description", "");
        String translated = translated(stat, "description", "descriptionTranslationKey");
        // Style ranges are resolved using both the raw and the translated text lengths, plus a
        // flag saying whether translation changed the text.
        List<RichTextStyleSupport.Style> styles = RichTextStyleSupport.resolvedStyles(
                array(stat, "descriptionStyles"), raw.length(), translated.length(), !raw.equals(translated));
        List<Component> lines = new ArrayList<>();
        lines.add(DochiGameEditorText.color(DochiGameEditorText.literal(I18n.get("dochi.common.description")),
                color(element.source(), "headerColor", 0xFF8DB7FF)));
        lines.add(RichTextDrawSupport.component(translated, styles, element.textColor()));
        // The result code is looked up under "dochi.stat_runtime.result.<code>". When `I18n`
        // returns the key itself, meaning no translation exists, the raw code is shown instead.
        // "ok" is drawn in the accent colour and any other code in red.
        if (!result.isBlank()) {
            String key = "dochi.stat_runtime.result." + result;
            String text = I18n.get(key);
            if (text.equals(key)) {
                text = result;
            }
            lines.add(DochiGameEditorText.color(DochiGameEditorText.literal(text), "ok".equals(result) ? ACCENT : 0xFFFF8D8D));
        }
        runtimeLabels.drawParagraphs(graphics, font, element.id(), lines, rect.x() + 8, rect.y() + 8,
                Math.max(1, rect.width() - 16), Math.max(1, rect.height() - 16), element.textColor(), false, false, runtimeRenderProfile(), 1.0F);
    }

    private void renderStats(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        listRect = rect;
        // The scale compares the actual width with the element's layout width and is capped at 1,
        // so metrics only shrink. For example, layout width 400 in a 300px rect gives 0.75, and
        // rowHeight 52 becomes 39.
        double scale = Math.min(1.0D, rect.width() / (double) Math.max(1, element.width()));
        rowHeight = clamp((int) Math.round(integer(element.source(), "rowHeight", 52) * scale), 26, 96);
        rowGap = clamp((int) Math.round(integer(element.source(), "rowGap", 4) * scale), 1, 16);
        // The heading is at least 24px tall and at most the rect height minus one row. The 24
        // floor wins when the rect is too short for both.
        int headingHeight = clamp((int) Math.round(integer(element.source(), "headerHeight", 40) * scale),
                24, Math.max(24, rect.height() - rowHeight));
        int contentPadding = clamp((int) Math.round(integer(element.source(), "contentPadding", 8) * scale),
                4, 20);
        String heading = I18n.get("dochi.stat_builder.stats") + " (" + stats().size() + ")";
        runtimeLabels.draw(graphics, font, "stat-list-heading", heading,
                rect.x() + 12, rect.y() + 8, Math.max(1, rect.width() - 24),
                Math.max(1, headingHeight - 12), color(element.source(), "headingColor", 0xFF8DB7FF),
                false, false, runtimeRenderProfile());
        listRowsRect = new LayoutRuntimeRenderer.RuntimeRect(rect.x() + contentPadding,
                rect.y() + headingHeight + contentPadding,
                Math.max(1, rect.width() - contentPadding * 2),
                Math.max(1, rect.height() - headingHeight - contentPadding * 2));
        // The icon is kept at least 14px and at most 4px below the row height. Because rowHeight
        // is at least 26, that upper bound is never under 22.
        int iconSize = clamp((int) Math.round(integer(element.source(), "iconSize", 30) * scale), 14, rowHeight - 4);
        List<JsonObject> stats = stats();
        List<List<Component>> entries = new ArrayList<>();
        int selectedIndex = -1;
        // Each entry has two lines: the name, then "allocated / max". The effective value is
        // appended to the second line only when there is an equipment bonus. selectedIndex stays
        // -1 when no stat id matches.
        for (int index = 0; index < stats.size(); index++) {
            JsonObject stat = stats.get(index);
            String value = I18n.get("dochi.stat_runtime.effective") + " " + integer(stat, "effective", 0)
                    + (integer(stat, "equipmentBonus", 0) == 0 ? "" : " (" + (integer(stat, "equipmentBonus", 0) > 0 ? "+" : "") + integer(stat, "equipmentBonus", 0) + ")");
            entries.add(List.of(
                    DochiGameEditorText.color(DochiGameEditorText.literal(translated(stat, "name", "nameTranslationKey")),
                            element.textColor()),
                    DochiGameEditorText.color(DochiGameEditorText.literal(integer(stat, "allocated", 0) + " / " + integer(stat, "max", 99)
                            + (integer(stat, "equipmentBonus", 0) == 0 ? "" : " · " + value)),
                            0xFFAEB7C5)));
            if (selectedId.equals(string(stat, "id", ""))) {
                selectedIndex = index;
            }
        }
        // The left padding reserves the icon width plus 6px, leaving room for the icons drawn
        // after the rows.
        statRows.profile(runtimeRenderProfile())
                .padding(iconSize > 0 ? iconSize + 6 : 0, 0)
                .rowMetrics(rowHeight, rowGap);
        statRows.entries(entries);
        // Bounds must be set before `draw` and `visibleRows`, since both work from the laid-out
        // list. `entries` is built from the same `stats` list used below, so `cell.index()` points
        // at the matching stat.
        statRows.bounds(font, listRowsRect.x(), listRowsRect.y(), listRowsRect.width(), listRowsRect.height());
        statRows.draw(graphics, font, selectedIndex, mouseX, mouseY);
        // Icons are drawn after the rows under a scissor limited to the rows area, so a row that
        // is partly visible has its icon clipped too. The `finally` block flushes and disables the
        // scissor even if item rendering throws.
        GuiPoseScissor.push(graphics, listRowsRect.x(), listRowsRect.y(),
                listRowsRect.width(), listRowsRect.height());
        try {
            for (LabelFlowLayout.Cell cell : statRows.visibleRows()) {
                if (iconSize > 0) {
                    JsonObject stat = stats.get(cell.index());
                    renderItem(graphics, string(stat, "iconItem", ""),
                            cell.x() + 4, cell.y() + Math.max(2, (cell.height() - iconSize) / 2), iconSize);
                }
            }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
    }

    private void renderIncrease(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // The rectangle is recorded even when nothing is selected. Without a selection the default
        // "increase" label stays, and with a stat that cannot invest the label becomes its failure
        // reason.
        increaseRect = rect;
        JsonObject stat = selected();
        String label = I18n.get("dochi.stat_runtime.increase");
        if (stat != null && !bool(stat, "canInvest", false)) {
            String failure = string(stat, "investFailure", "");
            // A blank failure code falls back to the generic "unavailable" text. Otherwise the
            // code is looked up under the same result prefix used by the description panel.
            String key = failure.isBlank() ? "dochi.stat_runtime.unavailable" : "dochi.stat_runtime.result." + failure;
            label = I18n.get(key);
        }
        centered(graphics, label, rect, element.textColor());
    }

    private void renderClose(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        closeRect = rect;
        centered(graphics, I18n.get("dochi.stat_runtime.close"), rect, element.textColor());
    }

    /**
     * The list is rebuilt from the snapshot on every call, skipping entries that are not JSON
     * objects. A missing or non-array "stats" value yields an empty list.
     */
    private List<JsonObject> stats() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array(snapshot, "stats")) {
            if (element != null && element.isJsonObject()) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    /**
     * Returns the first stat whose id equals `selectedId`, so with duplicate ids the earlier one
     * wins. Returns null when nothing matches.
     */
    private JsonObject selected() {
        for (JsonObject stat : stats()) {
            if (selectedId.equals(string(stat, "id", ""))) {
                return stat;
            }
        }
        return null;
    }

    /**
     * A stat at or above its max shows only the "maximum" text. Otherwise providers "item" and
     * "currency" append their id, and any other provider shows the experience label. Example:
     * nextCost 5, balance 12, provider "currency" with id "gold" gives "cost 5  |  balance 12
     * gold".
     */
    private String costText(JsonObject stat) {
        if (integer(stat, "allocated", 0) >= integer(stat, "max", 99)) {
            return I18n.get("dochi.stat_runtime.maximum");
        }
        String provider = string(stat, "costProvider", "experience");
        String resource = switch (provider) {
            case "item" -> string(stat, "costItemId", "");
            case "currency" -> string(stat, "currencyId", "");
            default -> I18n.get("dochi.stat_builder.cost_provider.experience");
        };
        return I18n.get("dochi.stat_runtime.cost") + " " + longValue(stat, "nextCost", 0L)
                + "  |  " + I18n.get("dochi.stat_runtime.balance") + " "
                + longValue(stat, "balance", 0L) + (resource.isBlank() ? "" : "  " + resource);
    }

    /**
     * The value is translated when the stat's flag is set or when the text itself looks like a
     * translation key.
     */
    private String translated(JsonObject object, String primary, String translationFlag) {
        String value = string(object, primary, "");
        return DochiGameEditorText.translateIfKey(value, bool(object, translationFlag, false)
                || DochiGameEditorText.looksLikeTranslationKey(value));
    }

    /**
     * Returns false for an id that does not parse, an item lookup that gives null, or any runtime
     * exception during rendering. A bad icon id therefore never breaks the rest of the screen.
     */
    private boolean renderItem(GuiGraphics graphics, String id, int x, int y, int size) {
        try {
            ResourceLocation resource = ResourceLocation.tryParse(id);
            Item item = resource == null ? null : BuiltInRegistries.ITEM.get(resource);
            if (item == null) {
                return false;
            }
            ItemRenderUtil.renderScaled(graphics, new ItemStack(item), x, y, size);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The height is measured at width-18, while the label is drawn at width-8 from x+4. The top
     * stays at least 2px below the rect's top. The id is built from the rect position, so each
     * button position gets its own label entry.
     */
    private void centered(GuiGraphics graphics, String text, LayoutRuntimeRenderer.RuntimeRect rect, int color) {
        int height = EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(text), Math.max(1, rect.width() - 18));
        int y = rect.y() + Math.max(2, (rect.height() - height) / 2);
        runtimeLabels.draw(graphics, font, "button:" + rect.x() + ":" + rect.y(), text,
                rect.x() + 4, y, Math.max(1, rect.width() - 8),
                Math.max(1, rect.y() + rect.height() - y - 2), color, false, true, runtimeRenderProfile());
    }

    /**
     * Returns a fresh empty array for a null object, a missing key or a non-array value, so
     * callers can iterate without checks.
     */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * `getAsString` throws for objects and arrays, which lands in the catch and returns the
     * fallback. Number and boolean primitives are returned as their text.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && !element.isJsonNull() ? element.getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Gson truncates fractional numbers to int here. A string that does not parse as an int throws
     * and returns the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && !element.isJsonNull() ? element.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && !element.isJsonNull() ? element.getAsLong() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && !element.isJsonNull() ? element.getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * An optional leading "#" is removed and the rest is parsed as hex. Six or fewer digits are
     * forced to opaque, so "#A7FF70" gives 0xFFA7FF70. Longer values are used as ARGB, so
     * "80FFFFFF" keeps alpha 0x80. A missing or non-hex value returns the fallback.
     */
    private static int color(JsonObject object, String key, int fallback) {
        String value = string(object, key, "");
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            long parsed = Long.parseLong(value, 16);
            return value.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * When minimum exceeds maximum, the minimum wins.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
