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

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.remnant.RemnantMsgActionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgConditionPanel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * Editor screen for remnant messages. It provides a searchable select flyout for condition and
 * action fields, plus command input suggestions.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {

    /**
     * Two label flows. activeLabels points to popupLabels only while the flyout is being drawn.
     */
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();

    /**
     * Screen-space rectangle used for hit tests on the flyout panel.
     */
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double px, double py) { return inside(px, py, x, y, width, height); }
    }

    private final List<SelectRow> selectRows = new ArrayList<>();
    /**
     * Boxes are keyed by name. "selectSearch" is looked up again after each rebuild.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();

    private EditBox selectSearchBox;
    private EditBox commandInputBox;
    private String page = "message";
    /**
     * A blank key means no flyout is open. The click and search handlers check this first.
     */
    private String selectFlyoutKey = "";
    private String selectFlyoutSearch = "";
    private QuestCompatClientService.SearchMode ftbQuestSearchMode = QuestCompatClientService.SearchMode.NAME;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutScroll;
    private int commandPreviewSelectedIndex;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect selectFlyoutRect;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();

    private void addSelectFlyoutWidgets() {
        String key = selectFlyoutKey;
        String[] all = selectValues(key);
        String[] values = filteredSelectValues(all);
        int rowH = selectRowHeight(key);
        remnantLayout();
        int maxW = editorWidth() - 32;
        int maxH = editorHeight() - 32;
        int panelW = Math.min(420, maxW);
        int panelH = Math.min(360, maxH);
        // The panel is kept at least 16px inside the editor on every side.
        int panelX = Math.max(16, Math.min(editorWidth() - panelW - 16, selectFlyoutX));
        int panelY = Math.max(16, Math.min(editorHeight() - panelH - 16, selectFlyoutY));
        // Rows shown are (panelH - 90) / rowH, held between 1 and 6. With panelH 360 and rowH 24
        // that gives 11, so 6 are shown; the panel then shrinks to 72 + 6*24 + 18 = 234.
        int viewportRows = Math.max(1, Math.min(6, Math.max(1, (panelH - 90) / rowH)));
        int visibleRows = Math.min(viewportRows, values.length);
        // The height uses viewportRows, not visibleRows, so a short filtered list still gets a
        // full-height panel.
        int usedH = 72 + (viewportRows * rowH) + 18;
        panelH = Math.min(panelH, usedH);
        selectFlyoutRect = new BlueprintRect(panelX, panelY, panelW, panelH);
        boolean ftbQuestPicker = isFtbQuestSelectKey(key);
        // The quest picker reserves room for the 82px mode button. With panelW 420 the search box
        // is 210 wide instead of 300.
        int searchW = Math.max(72, panelW - (ftbQuestPicker ? 210 : 120));
        selectSearchBox = addBox("selectSearch", panelX + 62, panelY + 38, searchW, selectFlyoutSearch, 96);
        if (ftbQuestPicker) {
            addButton(panelX + 70 + searchW, panelY + 38, 82, ftbQuestSearchModeLabel(), b -> {
                // init() rebuilds the widgets, so the typed search text is saved first and focus
                // is restored afterwards.
                selectFlyoutSearch = getBoxValue(selectSearchBox);
                ftbQuestSearchMode = ftbQuestSearchMode.next();
                selectFlyoutScroll = 0;
                init();
                focusSelectSearchBox();
            });
        }
        addButton(panelX + panelW - 52, panelY + 38, 44, DochiGameEditorText.translate("dochi.hud_maker.button.close"), b -> { closeSelectFlyout(); init(); });
        int maxScroll = Math.max(0, values.length - visibleRows);
        // Filtering can shrink the list below the old scroll, so the scroll is clamped again
        // before rows are built.
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        int listX = panelX + 8;
        int listY = selectRowY();
        int listW = panelW - 16;
        selectRows.clear();
        int renderEnd = Math.min(values.length, selectFlyoutScroll + visibleRows);
        for (int i = selectFlyoutScroll; i < renderEnd; i++) {
            selectRows.add(new SelectRow(listX, listY + (i - selectFlyoutScroll) * rowH, listW, rowH - 4, values[i]));
        }
    }

    private void attachCommandPreview(EditBox box) {
        // Suggestions are refreshed right away, so they match the box as soon as it is attached.
        commandInputBox = box;
        refreshCommandPreviewSuggestions();
    }

    private boolean handleSelectFlyoutClick(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled.
        if (selectFlyoutKey.isBlank() || button != 0) return false;
        for (SelectRow row : selectRows) {
            // A row only counts if the point is also inside the clipped select-list area, so rows
            // scrolled past the edge can't be hit.
            if (popupLabels.allows("select-list", mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                applySelectValue(selectFlyoutKey, row.value());
                closeSelectFlyout();
                init();
                return true;
            }
        }
        // A click outside the flyout dismisses it.
        if (selectFlyoutRect != null && !selectFlyoutRect.contains(mouseX, mouseY)) {
            closeSelectFlyout();
            init();
            return true;
        }
        return false;
    }

    private void refreshSelectSearch() {
        if (selectSearchBox == null || selectFlyoutKey.isBlank()) return;
        // Quest pickers skip live filtering. Their search only changes through commitSelectSearch
        // or the mode button.
        if (isFtbQuestSelectKey(selectFlyoutKey)) return;
        String next = getBoxValue(selectSearchBox);
        // Only an actual change rebuilds the screen. Since init() recreates the box, focus is
        // given back to the new instance.
        if (Objects.equals(next, selectFlyoutSearch)) return;
        selectFlyoutSearch = next == null ? "" : next;
        selectFlyoutScroll = 0;
        init();
        EditBox nextBox = boxes.get("selectSearch");
        if (nextBox != null) {
            invokeFocus(nextBox);
            setWidgetFocused(nextBox, true);
        }
    }

    /**
     * The fallbacks ("tag", "command") match those selectValues uses for its op lists, so the
     * current value and the offered options agree when nothing is selected.
     */
    private String currentSelectValue(String key) {
        JsonObject condition = selectedCondition("use_conditions".equals(page));
        JsonObject action = selectedAction();
        return switch (key) {
            case "condition.type" -> condition == null ? "tag" : conditionType(condition);
            case "condition.op" -> condition == null ? "has" : conditionOp(condition);
            case "condition.scope" -> condition == null ? "player"
                    : DialogueConditionPanel.normalizeScope(string(condition, "scope", "player"));
            case "condition.valueType" -> condition == null ? "auto"
                    : DialogueConditionPanel.normalizeValueType(string(condition, "valueType", "auto"));
            case "condition.key" -> condition == null ? "" : string(condition, "key", "");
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
            // withCurrent puts the stored value first, so it stays pickable even when the catalog
            // lacks it.
            case "condition.type" -> withCurrent(currentSelectValue(key), RemnantMsgConditionPanel.typeValues(true));
            case "condition.op" -> withCurrent(currentSelectValue(key), conditionOps(condition == null ? "tag" : conditionType(condition)));
            // Scope and value-type options always come from the "cnpc_stored_data" lists, whatever
            // the condition type is.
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
        // The query is trimmed and lower-cased with Locale.ROOT. An empty query returns the input
        // array itself.
        String query = selectFlyoutSearch == null ? "" : selectFlyoutSearch.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) return values == null ? new String[0] : values;
        List<String> out = new ArrayList<>();
        if (values == null) return new String[0];
        for (String value : values) {
            String clean = value == null ? "" : value;
            String display = displaySelectValue(selectFlyoutKey, clean);
            // Quest pickers match through the selected search mode. Other pickers match a
            // substring of either the raw id or its display text.
            if ((isFtbQuestSelectKey(selectFlyoutKey)
                    ? QuestCompatClientService.matches(clean, display, query, ftbQuestSearchMode)
                    : clean.toLowerCase(Locale.ROOT).contains(query)
                    || display.toLowerCase(Locale.ROOT).contains(query))) {
                out.add(clean);
                // Quest lists can be huge; cap the number of matches.
                if (selectFlyoutKey.contains("quest") && out.size() >= 160) break;
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Substrings are checked in order: item, then faction, then quest. "condition.key" contains
     * none of them, so it is shown through the translation key with the raw value as fallback.
     */
    private String displaySelectValue(String key, String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return "";
        if (key.contains("item")) return itemDisplay(clean);
        if (key.contains("faction")) return factionDisplay(clean);
        if (key.contains("quest")) return ftbQuestTitle(clean);
        return DochiGameEditorText.translateOrFallback("dochi.remnant.value." + clean, clean);
    }

    private void applySelectValue(String key, String value) {
        String clean = value == null ? "" : value.trim();
        if (key.startsWith("condition.")) {
            JsonObject condition = selectedCondition("use_conditions".equals(page));
            // With no selected condition the choice is dropped.
            if (condition == null) return;
            switch (key) {
                // Defaults are applied after the new type is stored, so they see the new type.
                case "condition.type" -> { put(condition, "type", clean); applyConditionDefaults(condition); }
                case "condition.op" -> put(condition, "op", clean);
                case "condition.scope" -> put(condition, "scope", DialogueConditionPanel.normalizeScope(clean));
                case "condition.valueType" -> put(condition, "valueType", DialogueConditionPanel.normalizeValueType(clean));
                case "condition.key" -> put(condition, "key", clean);
                // The faction is written to both "faction" and "key". currentSelectValue reads
                // either one, so both must stay equal.
                case "condition.faction" -> { put(condition, "faction", clean); put(condition, "key", clean); }
                case "condition.advancement" -> { put(condition, "advancement", clean); put(condition, "key", clean); }
                case "condition.quest" -> put(condition, "quest", clean);
                default -> {}
            }
            return;
        }
        JsonObject action = selectedAction();
        if (action == null) return;
        switch (key) {
            case "action.type" -> { put(action, "type", clean); applyActionDefaults(action); }
            // The op field name depends on the action's current type.
            case "action.op" -> put(action, actionOpKey(actionType(action)), clean);
            case "action.itemId" -> put(action, "itemId", clean);
            case "action.faction" -> put(action, "faction", clean);
            case "action.advancement" -> put(action, "advancement", clean);
            case "action.quest" -> put(action, "quest", clean);
            default -> {}
        }
    }

    private String[] itemSelectValues() {
        // Currency items come first. The LinkedHashSet keeps that order and drops repeated ids.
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
                // Only currency items carry names and are shown as "Name [id]". Any other item
                // shows just the id.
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
            // Matches either the numeric id text or the name, ignoring case. Id 3 named "Guards"
            // gives "Guards [3]"; a blank name gives "3".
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
        // Sorted by id, then by name ignoring case. The list is rebuilt from the catalog on every
        // call.
        entries.sort(Comparator.comparingInt(FactionSelectEntry::id)
                .thenComparing(FactionSelectEntry::name, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    private int selectRowHeight(String key) {
        // Wide keys get 30px rows because their rows can show two lines, the display text and the
        // raw value.
        return wideSelectKey(key) ? 30 : 24;
    }

    private boolean wideSelectKey(String key) {
        String clean = key == null ? "" : key;
        return clean.contains("item") || clean.contains("faction")
                || clean.contains("advancement") || clean.contains("quest");
    }

    private int selectVisibleRows(int count) {
        int cap = 6;
        if (selectFlyoutRect != null) {
            // Before the flyout exists the cap is 6. Afterwards it comes from the rect height,
            // which can exceed 6. A height of 234 with 24px rows gives 6.
            cap = Math.max(1, (selectFlyoutRect.height() - 90) / selectRowHeight(selectFlyoutKey));
        }
        return Math.min(cap, Math.max(0, count));
    }

    private boolean isFtbQuestSelectKey(String key) {
        // Any key containing "quest" is treated as an FTB quest picker.
        return key != null && key.contains("quest");
    }

    private String ftbQuestSearchModeLabel() {
        return ftbQuestSearchMode == QuestCompatClientService.SearchMode.ID
                ? DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.id", "ID")
                : DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.name", "Name");
    }

    private void commitSelectSearch() {
        selectFlyoutSearch = getBoxValue(selectSearchBox);
        selectFlyoutScroll = 0;
        init();
        focusSelectSearchBox();
    }

    private void focusSelectSearchBox() {
        EditBox nextBox = boxes.get("selectSearch");
        if (nextBox != null) {
            invokeFocus(nextBox);
            setWidgetFocused(nextBox, true);
        }
    }

    private int selectRowY() {
        // The list starts 66px below the panel top. The clamped rect is preferred once it exists.
        return selectFlyoutRect == null ? selectFlyoutY + 66 : selectFlyoutRect.y() + 66;
    }

    /**
     * Trims values, drops null or blank ones, and removes duplicates with the current value first.
     * For example, "has" with ["missing","has"] gives ["has","missing"].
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

    private void drawSelectFlyout(GuiGraphics g, int mouseX, int mouseY) {
        if (selectFlyoutRect == null) return;

        BlueprintRect rect = selectFlyoutRect;
        EditorFlyoutUi.drawPanel(g, rect.x(), rect.y(), rect.width(), rect.height());
        // Labels drawn while the flyout is open go to the popup flow. This is switched back to
        // baseLabels at the end.
        activeLabels = popupLabels;
        popupLabels.text("select.title", font, selectFlyoutTitle(selectFlyoutKey), rect.x() + 10, rect.y() + 10,
                rect.width() - 20, 0xFFA7FF70, false, false);
        popupLabels.text("select.search", font, DochiGameEditorText.translate("dochi.editor.select.search"),
                rect.x() + 10, rect.y() + 44, 48, DrmUiTextColors.secondary(), false, false);
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        String current = currentSelectValue(selectFlyoutKey);
        popupLabels.content("select-list", rect.x() + 8, selectRowY(), rect.width() - 16,
                Math.max(16, rect.y() + rect.height() - 8 - selectRowY()), area -> {
            completeSelect.entries(Arrays.stream(values).map(value -> {
                String display = displaySelectValue(selectFlyoutKey, value);
                return wideSelectKey(selectFlyoutKey) && !display.equals(value)
                        ? List.of(DochiGameEditorText.literal(display), DochiGameEditorText.literal(value))
                        : List.of(DochiGameEditorText.literal(display));
            }).toList());
            completeSelect.bounds(font, area.x(), area.y(), area.width(), area.height());
            // indexOf gives -1 when the stored value was filtered out of the list.
            completeSelect.draw(g, font, Arrays.asList(values).indexOf(current), mouseX, mouseY);
            // Rebuild clickable rows from the rows the list actually drew.
            selectRows.clear();
            for (LabelFlowLayout.Cell cell : completeSelect.visibleRows()) {
                selectRows.add(new SelectRow(cell.x(), cell.y(), cell.width(), cell.height(),
                        values[cell.index()], area.y(), area.y() + area.height()));
            }
        });
        popupLabels.draw(g, font);
        drawFieldBackdrops(g);
        renderRegisteredWidgets(g, mouseX, mouseY, 0.0F);
        drawStyledButtons(g, mouseX, mouseY);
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
        // Suggestions are refreshed before the index is used, so it refers to the current list.
        refreshCommandPreviewSuggestions();
        // 264/265: down/up arrows cycle through suggestions.
        if (keyCode == 264 || keyCode == 265) {
            ensureCommandPreviewGuide();
            if (!commandPreviewSuggestions.isEmpty()) {
                // Selection wraps around. With 3 suggestions, pressing up at index 0 gives (0 - 1
                // + 3) % 3 = 2.
                commandPreviewSelectedIndex = keyCode == 264
                        ? (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size()
                        : (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size()) % commandPreviewSuggestions.size();
            }
            completeCommand.reveal(commandPreviewSelectedIndex);
            // Arrow keys are consumed even when there are no suggestions.
            return true;
        }
        // 257/335/258: enter, keypad enter and tab accept the selected suggestion.
        if (!commandPreviewSuggestions.isEmpty() && (keyCode == 257 || keyCode == 335 || keyCode == 258)) {
            // In guide-only mode Enter and Tab are still consumed but insert nothing.
            if (!commandPreviewGuideOnly) applyCommandPreviewSuggestion(commandPreviewSuggestions.get(commandPreviewSelectedIndex));
            return true;
        }
        return false;
    }

    private record FactionSelectEntry(int id, String name) {
    }
}
