/*
 * Drives a searchable pick-list flyout inside the remnant message editor, and key handling for a
 * suggestion preview under the command input box. The flyout is open while selectFlyoutKey is
 * non-blank. That key decides which values selectValues offers, how displaySelectValue labels
 * them, and which field of the selected condition or action JSON applySelectValue writes.
 * addSelectFlyoutWidgets sizes the panel and adds the search box and buttons. drawSelectFlyout
 * paints the list and rebuilds selectRows from the rows it actually drew, and
 * handleSelectFlyoutClick maps a click on one of those rows back to its value. Changing the search
 * text, search mode or picked value resets the scroll, calls method_25426 and, for searches, puts
 * focus back on the search box.
 */
package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.remnant.RemnantMsgActionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgConditionPanel;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    /**
     * Points at baseLabels except while drawSelectFlyout runs, which switches it to popupLabels
     * and back at the end.
     */
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();
    private final List<SelectRow> selectRows = new ArrayList<>();
    /**
     * Keyed by the name given to addBox, so a box can be found again after method_25426 with the
     * same key, as "selectSearch" is.
     */
    private final Map<String, class_342> boxes = new LinkedHashMap<>();
    private class_342 selectSearchBox;
    private class_342 commandInputBox;
    private String page = "message";
    /**
     * A blank key means no flyout is open; the click and search handlers return early on it.
     */
    private String selectFlyoutKey = "";
    private String selectFlyoutSearch = "";
    private QuestCompatClientService.SearchMode ftbQuestSearchMode = QuestCompatClientService.SearchMode.NAME;
    private int selectFlyoutX;
    private int selectFlyoutY;
    /**
     * Index of the first value shown; clamped to 0..values.length - visibleRows each time the
     * widgets are built.
     */
    private int selectFlyoutScroll;
    private int commandPreviewSelectedIndex;
    private boolean commandPreviewGuideOnly;
    /**
     * Null until addSelectFlyoutWidgets first runs; selectRowY and selectVisibleRows fall back to
     * selectFlyoutY and six rows while it is null.
     */
    private BlueprintRect selectFlyoutRect;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();

    /**
     * Values are filtered before layout, so the scroll range counts only matches of the current
     * search text.
     */
    private void addSelectFlyoutWidgets() {
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int rowH = selectRowHeight(selectFlyoutKey);
        remnantLayout();
        // Panel size is capped at 420x360 and kept 16 px inside the editor on each side; e.g. an
        // 800x500 editor gives w = 420 and h = 360.
        int w = Math.min(420, editorWidth() - 32);
        int h = Math.min(360, editorHeight() - 32);
        // Clamps the requested position so the whole panel stays on screen; with w = 420 in an
        // 800-wide editor, selectFlyoutX = 700 becomes x = 364.
        int x = Math.max(16, Math.min(editorWidth() - w - 16, selectFlyoutX));
        int y = Math.max(16, Math.min(editorHeight() - h - 16, selectFlyoutY));
        // Between one and six rows fit in the space left after 90 px of header and padding; with h
        // = 360 and 24 px rows, 270 / 24 = 11 is capped to 6.
        int viewportRows = Math.max(1, Math.min(6, Math.max(1, (h - 90) / rowH)));
        int visibleRows = Math.min(viewportRows, values.length);
        // Shrinks the panel to fit those rows: 72 + 6 * 24 + 18 = 234 for plain keys, or 72 + 6 *
        // 30 + 18 = 270 for wide keys. selectVisibleRows applies the same (height - 90) / rowH
        // rule and again gets 6.
        h = Math.min(h, 72 + viewportRows * rowH + 18);
        selectFlyoutRect = new BlueprintRect(x, y, w, h);
        boolean ftb = isFtbQuestSelectKey(selectFlyoutKey);
        // Quest keys reserve extra width for the search-mode button; at w = 420 the search box is
        // 210 wide for quests and 300 otherwise, never below 72.
        int searchW = Math.max(72, w - (ftb ? 210 : 120));
        selectSearchBox = addBox("selectSearch", x + 62, y + 38, searchW, selectFlyoutSearch, 96);
        if (ftb) {
            // The box text is saved before the mode is toggled, because method_25426 builds the
            // widgets again and the new box is seeded from selectFlyoutSearch.
            addButton(x + 70 + searchW, y + 38, 82, ftbQuestSearchModeLabel(), b -> {
                selectFlyoutSearch = getBoxValue(selectSearchBox);
                ftbQuestSearchMode = ftbQuestSearchMode.next();
                selectFlyoutScroll = 0;
                method_25426();
                focusSelectSearchBox();
            });
        }
        addButton(x + w - 52, y + 38, 44, DochiGameEditorText.translate("dochi.hud_maker.button.close"), b -> {
            closeSelectFlyout();
            method_25426();
        });
        // Example: 20 matches with 6 visible rows give maxScroll 14, so a stale scroll of 30 is
        // pulled back to 14.
        int maxScroll = Math.max(0, values.length - visibleRows);
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        int rowX = x + 8;
        int rowY = selectRowY();
        int rowW = w - 16;
        // These first rows are provisional; drawSelectFlyout replaces them with the cells the list
        // widget actually drew.
        selectRows.clear();
        int end = Math.min(values.length, selectFlyoutScroll + visibleRows);
        for (int i = selectFlyoutScroll; i < end; i++) {
            selectRows.add(new SelectRow(rowX, rowY + (i - selectFlyoutScroll) * rowH, rowW, rowH - 4, values[i]));
        }
    }

    /**
     * Remembers the box so the key handler can test its focus, and fills the suggestions at once
     * so they are ready before the first key press.
     */
    private void attachCommandPreview(class_342 box) {
        commandInputBox = box;
        refreshCommandPreviewSuggestions();
    }

    private boolean handleSelectFlyoutClick(double mouseX, double mouseY, int button) {
        // Only button 0 is handled, and only while a flyout is open.
        if (selectFlyoutKey.isBlank() || button != 0) return false;
        for (SelectRow row : selectRows) {
            // A row counts only where popupLabels allows the "select-list" region at that point,
            // which stops clicks on rows outside the drawn area.
            if (popupLabels.allows("select-list", mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                applySelectValue(selectFlyoutKey, row.value());
                closeSelectFlyout();
                method_25426();
                return true;
            }
        }
        // A click outside the panel closes it and is consumed. A click inside the panel but not on
        // a row returns false so other widgets can take it.
        if (selectFlyoutRect != null && !selectFlyoutRect.contains(mouseX, mouseY)) {
            closeSelectFlyout();
            method_25426();
            return true;
        }
        return false;
    }

    private void refreshSelectSearch() {
        if (selectSearchBox == null || selectFlyoutKey.isBlank()) return;
        // Quest keys skip live filtering; their search text is taken only when commitSelectSearch
        // runs or the mode button is pressed.
        if (isFtbQuestSelectKey(selectFlyoutKey)) return;
        String next = getBoxValue(selectSearchBox);
        // Returning when the text is unchanged avoids rebuilding the screen and resetting the
        // scroll on every call.
        if (Objects.equals(next, selectFlyoutSearch)) return;
        selectFlyoutSearch = next == null ? "" : next;
        selectFlyoutScroll = 0;
        method_25426();
        // The box is fetched again from boxes instead of using selectSearchBox, since method_25426
        // may have made a new one under the same key.
        class_342 nextBox = boxes.get("selectSearch");
        if (nextBox != null) {
            invokeFocus(nextBox);
            setWidgetFocused(nextBox, true);
        }
    }

    private String currentSelectValue(String key) {
        // The flag passed says whether the editor is on the "use_conditions" page. The same choice
        // is made in selectValues and applySelectValue, so all three read and write the same
        // condition.
        JsonObject condition = selectedCondition("use_conditions".equals(page));
        JsonObject action = selectedAction();
        return switch (key) {
            // When nothing is selected, each key reports the default used elsewhere in this file,
            // e.g. "tag" for type and "command" for action type.
            case "condition.type" -> condition == null ? "tag" : conditionType(condition);
            case "condition.op" -> condition == null ? "has" : conditionOp(condition);
            case "condition.scope" -> condition == null ? "player" : DialogueConditionPanel.normalizeScope(string(condition, "scope", "player"));
            case "condition.valueType" -> condition == null ? "auto" : DialogueConditionPanel.normalizeValueType(string(condition, "valueType", "auto"));
            case "condition.key" -> condition == null ? "" : string(condition, "key", "");
            // Faction and advancement conditions fall back to "key", the field applySelectValue
            // also fills when either is picked.
            case "condition.faction" -> condition == null ? "" : firstNonBlank(string(condition, "faction", ""), string(condition, "key", ""));
            case "condition.advancement" -> condition == null ? "" : firstNonBlank(string(condition, "advancement", ""), string(condition, "key", ""));
            case "condition.quest" -> condition == null ? "" : string(condition, "quest", "");
            case "action.type" -> action == null ? "command" : actionType(action);
            case "action.op" -> action == null ? "run" : actionOp(action);
            case "action.itemId" -> action == null ? "" : string(action, "itemId", "");
            case "action.faction" -> action == null ? "" : string(action, "faction", "");
            case "action.advancement" -> action == null ? "" : string(action, "advancement", "");
            case "action.quest" -> action == null ? "" : string(action, "quest", "");
            default -> "";
        };
    }

    private String[] selectValues(String key) {
        JsonObject condition = selectedCondition("use_conditions".equals(page));
        JsonObject action = selectedAction();
        return switch (key) {
            // Each list goes through withCurrent, so the value already stored stays pickable even
            // if the source list no longer contains it.
            case "condition.type" -> withCurrent(currentSelectValue(key), RemnantMsgConditionPanel.typeValues(true));
            // The op list depends on the condition type, so changing the type changes which ops
            // are offered.
            case "condition.op" -> withCurrent(currentSelectValue(key), conditionOps(condition == null ? "tag" : conditionType(condition)));
            case "condition.scope" -> withCurrent(currentSelectValue(key), DialogueConditionPanel.scopeValues("cnpc_stored_data"));
            case "condition.valueType" -> withCurrent(currentSelectValue(key), DialogueConditionPanel.valueTypeValues("cnpc_stored_data"));
            case "action.type" -> withCurrent(currentSelectValue(key), RemnantMsgActionPanel.typeValues(true));
            case "action.op" -> withCurrent(currentSelectValue(key), actionOps(action == null ? "command" : actionType(action)));
            case "condition.key", "action.itemId" -> withCurrent(currentSelectValue(key), itemSelectValues());
            case "condition.faction", "action.faction" -> withCurrent(currentSelectValue(key), factionSelectValues());
            case "condition.advancement", "action.advancement" -> withCurrent(currentSelectValue(key), EditorValueProvider.advancementIds());
            case "condition.quest", "action.quest" -> withCurrent(currentSelectValue(key), ftbQuestIds());
            default -> withCurrent(currentSelectValue(key), new String[0]);
        };
    }

    private String[] filteredSelectValues(String[] values) {
        String query = selectFlyoutSearch == null ? "" : selectFlyoutSearch.trim().toLowerCase(Locale.ROOT);
        // With no query the array is returned as is, and null becomes an empty array.
        if (query.isBlank()) return values == null ? new String[0] : values;
        List<String> out = new ArrayList<>();
        if (values == null) return new String[0];
        for (String value : values) {
            String clean = value == null ? "" : value;
            String display = displaySelectValue(selectFlyoutKey, clean);
            // Quest keys match through QuestCompatClientService with the chosen search mode. Other
            // keys match a case-insensitive substring of either the raw value or its display text.
            boolean matches = isFtbQuestSelectKey(selectFlyoutKey)
                    ? QuestCompatClientService.matches(clean, display, query, ftbQuestSearchMode)
                    : clean.toLowerCase(Locale.ROOT).contains(query)
                    || display.toLowerCase(Locale.ROOT).contains(query);
            if (!matches) continue;
            out.add(clean);
            // Quest results stop at 160 matches; other keys return every match.
            if (selectFlyoutKey.contains("quest") && out.size() >= 160) break;
        }
        return out.toArray(new String[0]);
    }

    private String displaySelectValue(String key, String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return "";
        // Checks run in order on substrings of the key, so a key containing "item" wins over
        // "faction" or "quest"; unmatched keys use a translation of "dochi.remnant.value." plus
        // the value, falling back to the value itself.
        if (key.contains("item")) return itemDisplay(clean);
        if (key.contains("faction")) return factionDisplay(clean);
        if (key.contains("quest")) return ftbQuestTitle(clean);
        return DochiGameEditorText.translateOrFallback("dochi.remnant.value." + clean, clean);
    }

    private void applySelectValue(String key, String value) {
        String clean = value == null ? "" : value.trim();
        // Condition keys never fall through to the action branch, even when no condition is
        // selected.
        if (key.startsWith("condition.")) {
            JsonObject condition = selectedCondition("use_conditions".equals(page));
            if (condition == null) return;
            switch (key) {
                // A new type also calls applyConditionDefaults on the condition, so fields suited
                // to the old type are reset together with the type.
                case "condition.type" -> { put(condition, "type", clean); applyConditionDefaults(condition); }
                case "condition.op" -> put(condition, "op", clean);
                case "condition.scope" -> put(condition, "scope", DialogueConditionPanel.normalizeScope(clean));
                case "condition.valueType" -> put(condition, "valueType", DialogueConditionPanel.normalizeValueType(clean));
                case "condition.key" -> put(condition, "key", clean);
                // Faction and advancement picks are written to both their own field and "key",
                // keeping the fallback in currentSelectValue consistent.
                case "condition.faction" -> { put(condition, "faction", clean); put(condition, "key", clean); }
                case "condition.advancement" -> { put(condition, "advancement", clean); put(condition, "key", clean); }
                case "condition.quest" -> put(condition, "quest", clean);
                default -> { }
            }
            return;
        }
        JsonObject action = selectedAction();
        if (action == null) return;
        switch (key) {
            case "action.type" -> { put(action, "type", clean); applyActionDefaults(action); }
            // The JSON field that holds the op depends on the action type, found through
            // actionOpKey.
            case "action.op" -> put(action, actionOpKey(actionType(action)), clean);
            case "action.itemId" -> put(action, "itemId", clean);
            case "action.faction" -> put(action, "faction", clean);
            case "action.advancement" -> put(action, "advancement", clean);
            case "action.quest" -> put(action, "quest", clean);
            default -> { }
        }
    }

    private String[] itemSelectValues() {
        // Insertion-ordered set: currency items come first, and an id that appears in both sources
        // keeps its first position only once.
        Set<String> ids = new LinkedHashSet<>();
        for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
            if (entry != null && entry.itemId() != null && !entry.itemId().isBlank()) ids.add(entry.itemId());
        }
        for (String id : EditorValueProvider.itemIds()) {
            if (id != null && !id.isBlank()) ids.add(id);
        }
        return ids.toArray(new String[0]);
    }

    private String itemDisplay(String itemId) {
        String clean = itemId == null ? "" : itemId.trim();
        for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
            if (entry != null && clean.equals(entry.itemId())) {
                String name = firstNonBlank(entry.displayName(), clean);
                // Shows "Name [id]" only when the name differs from the id; items not in the
                // currency list show just the id.
                return name.equals(clean) ? clean : name + " [" + clean + "]";
            }
        }
        return clean;
    }

    private String[] factionSelectValues() {
        List<FactionSelectEntry> entries = factionSelectEntries();
        String[] ids = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) ids[i] = String.valueOf(entries.get(i).id());
        return ids;
    }

    private String factionDisplay(String value) {
        String clean = value == null ? "" : value.trim();
        for (FactionSelectEntry entry : factionSelectEntries()) {
            // Matches either the numeric id as text or the faction name ignoring case; e.g. id 3
            // named "Guards" shows as "Guards [3]", and a blank name shows just "3".
            if (clean.equals(String.valueOf(entry.id())) || clean.equalsIgnoreCase(entry.name())) {
                return entry.name().isBlank() ? String.valueOf(entry.id()) : entry.name() + " [" + entry.id() + "]";
            }
        }
        return clean;
    }

    private List<FactionSelectEntry> factionSelectEntries() {
        List<FactionSelectEntry> entries = new ArrayList<>();
        for (CustomNpcFactionCatalog.Entry faction : CustomNpcFactionCatalog.entries()) {
            entries.add(new FactionSelectEntry(faction.id(), faction.name()));
        }
        // Sorted by id, then by name ignoring case for equal ids, so the list order does not
        // depend on the catalog order.
        entries.sort(Comparator.comparingInt(FactionSelectEntry::id).thenComparing(FactionSelectEntry::name, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    private int selectRowHeight(String key) {
        // Item, faction, advancement and quest keys get 30 px rows, room for the second label line
        // drawSelectFlyout adds; other keys get 24 px rows.
        return wideSelectKey(key) ? 30 : 24;
    }

    private boolean wideSelectKey(String key) {
        String clean = key == null ? "" : key;
        return clean.contains("item") || clean.contains("faction") || clean.contains("advancement") || clean.contains("quest");
    }

    private int selectVisibleRows(int count) {
        int max = 6;
        // Uses the same (height - 90) / rowH rule as addSelectFlyoutWidgets, applied to the
        // already shrunk panel height, and never returns fewer than zero.
        if (selectFlyoutRect != null) max = Math.max(1, (selectFlyoutRect.height() - 90) / selectRowHeight(selectFlyoutKey));
        return Math.min(max, Math.max(0, count));
    }

    private boolean isFtbQuestSelectKey(String key) {
        return key != null && key.contains("quest");
    }

    private String ftbQuestSearchModeLabel() {
        return ftbQuestSearchMode == QuestCompatClientService.SearchMode.ID
                ? DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.id", "ID")
                : DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.name", "Name");
    }

    /**
     * Takes the box text without the equality check in refreshSelectSearch, so it also works for
     * quest keys.
     */
    private void commitSelectSearch() {
        selectFlyoutSearch = getBoxValue(selectSearchBox);
        selectFlyoutScroll = 0;
        method_25426();
        focusSelectSearchBox();
    }

    private void focusSelectSearchBox() {
        class_342 nextBox = boxes.get("selectSearch");
        if (nextBox != null) {
            invokeFocus(nextBox);
            setWidgetFocused(nextBox, true);
        }
    }

    private int selectRowY() {
        // List rows start 66 px below the panel top, under the title and the search row placed at
        // y + 38.
        return selectFlyoutRect == null ? selectFlyoutY + 66 : selectFlyoutRect.y() + 66;
    }

    /**
     * Trims and drops blank entries, puts the current value first, and removes repeats. E.g.
     * current "custom" with values ["has", " has", ""] gives ["custom", "has"].
     */
    private String[] withCurrent(String current, String[] values) {
        Set<String> out = new LinkedHashSet<>();
        if (current != null && !current.isBlank()) out.add(current.trim());
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) out.add(value.trim());
            }
        }
        return out.toArray(new String[0]);
    }

    private void drawSelectFlyout(class_332 graphics, int mouseX, int mouseY) {
        if (selectFlyoutRect == null) return;
        BlueprintRect rect = selectFlyoutRect;
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        // Switching activeLabels here points other label calls at the popup flow until the reset
        // at the end of this method.
        activeLabels = popupLabels;
        popupLabels.text("select.title", field_22793, selectFlyoutTitle(selectFlyoutKey), rect.x() + 10, rect.y() + 10, rect.width() - 20, 0xFFA7FF70, false, false);
        popupLabels.text("select.search", field_22793, DochiGameEditorText.translate("dochi.editor.select.search"), rect.x() + 10, rect.y() + 44, 48, DrmUiTextColors.secondary(), false, false);
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        String current = currentSelectValue(selectFlyoutKey);
        // The list area is at least 16 px tall and reaches to 8 px above the panel bottom.
        popupLabels.content("select-list", rect.x() + 8, selectRowY(), rect.width() - 16, Math.max(16, rect.y() + rect.height() - 8 - selectRowY()), r -> {
            // For wide keys whose display text differs from the raw value, each entry has two
            // lines, display text then value; otherwise it has the display text only.
            completeSelect.entries(Arrays.stream(values).map(v -> { String display = displaySelectValue(selectFlyoutKey, v); return wideSelectKey(selectFlyoutKey) && !display.equals(v) ? List.of(DochiGameEditorText.literal(display), DochiGameEditorText.literal(v)) : List.of(DochiGameEditorText.literal(display)); }).toList());
            completeSelect.bounds(field_22793, r.x(), r.y(), r.width(), r.height());
            // The current value is highlighted by its index in the filtered list, which is -1 when
            // the search has filtered it out.
            completeSelect.draw(graphics, field_22793, Arrays.asList(values).indexOf(current), mouseX, mouseY);
            selectRows.clear();
            // The clickable rows are rebuilt from the cells actually drawn, together with the
            // list's top and bottom edges, so clicks follow the list's own scrolling and clipping.
            for (LabelFlowLayout.Cell row : completeSelect.visibleRows()) selectRows.add(new SelectRow(row.x(), row.y(), row.width(), row.height(), values[row.index()], r.y(), r.y() + r.height()));
        });
        popupLabels.draw(graphics, field_22793);
        drawFieldBackdrops(graphics);
        renderRegisteredWidgets(graphics, mouseX, mouseY, 0.0F);
        drawStyledButtons(graphics, mouseX, mouseY);
        activeLabels = baseLabels;
    }

    private String selectFlyoutTitle(String key) {
        return switch (key) {
            case "condition.type" -> "Select Condition Type";
            case "condition.op" -> "Select Condition Op";
            case "condition.key" -> "Select Item";
            case "condition.faction" -> "Select Faction";
            case "condition.advancement" -> "Select Advancement";
            case "condition.quest" -> "Select FTB Quest";
            case "action.type" -> "Select Action Type";
            case "action.op" -> "Select Action Op";
            case "action.itemId" -> "Select Item";
            case "action.faction" -> "Select Faction";
            case "action.advancement" -> "Select Advancement";
            case "action.quest" -> "Select FTB Quest";
            default -> "Select Value";
        };
    }

    private boolean handleCommandPreviewKey(int keyCode) {
        if (!isCommandInputFocused()) return false;
        // Suggestions are refreshed before each key is handled so the index arithmetic below uses
        // the current list.
        refreshCommandPreviewSuggestions();
        if (keyCode == 264 || keyCode == 265) {
            ensureCommandPreviewGuide();
            if (!commandPreviewSuggestions.isEmpty()) {
                // Key 264 moves forward and 265 moves back, wrapping at both ends; with three
                // suggestions, 265 at index 0 gives (0 - 1 + 3) % 3 = 2.
                commandPreviewSelectedIndex = keyCode == 264
                        ? (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size()
                        : (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size()) % commandPreviewSuggestions.size();
            }
            // The selected entry is revealed even when the list is empty, and the key is consumed
            // either way.
            completeCommand.reveal(commandPreviewSelectedIndex);
            return true;
        }
        if (commandPreviewSuggestions.isEmpty()) return false;
        if (keyCode == 257 || keyCode == 335 || keyCode == 258) {
            // Keys 257, 335 and 258 are consumed whenever suggestions exist, but apply a
            // suggestion only when the preview is not guide-only.
            if (!commandPreviewGuideOnly) applyCommandPreviewSuggestion(commandPreviewSuggestions.get(commandPreviewSelectedIndex));
            return true;
        }
        return false;
    }

    @Environment(EnvType.CLIENT)
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            // Delegates to inside, so the edge rules are those of that helper.
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record FactionSelectEntry(int id, String name) {
    }
}
