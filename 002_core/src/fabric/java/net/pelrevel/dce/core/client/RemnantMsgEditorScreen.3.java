/*
 * Builds the editor screen's widget set for one message file, kept as JSON: the enable switch,
 * AND/OR mode and trigger dropdowns, add and delete buttons and the per-type detail fields for the
 * selected condition or action, plus the load, find and save-as overlays. Every button callback
 * follows one order: syncFields first, then a change to the JSON or to screen state, then
 * method_25426 so the widgets are built again from that state. Rule checkboxes share the identity
 * set checkedRules, and selection indexes are clamped before a list is laid out. Picker buttons
 * try dedicated pickers before falling back to the searchable select flyout, whose position and
 * scroll live in the selectFlyout fields.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    /**
     * Rows of the open select flyout; closeSelectFlyout empties it along with the flyout key.
     */
    private final List<SelectRow> selectRows = new ArrayList<>();
    /**
     * The only trigger ids offered by the trigger dropdown; "every_view" is also the fallback when
     * messageTrigger is unset.
     */
    private static final String[] VIEW_TRIGGERS = {"every_view", "once_per_player"};
    private String loadedFile = "sample_message.json";
    /**
     * Names the current editor page; the picker code treats the value "use_conditions" as meaning
     * the use-condition list is shown, and any other value as the message-condition list.
     */
    private String page = "message";
    private String status = "";
    /**
     * An empty key means no select flyout is open; both openSelectFlyout (for a null key) and
     * closeSelectFlyout store "" here.
     */
    private String selectFlyoutKey = "";
    private String selectFlyoutSearch = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private boolean loadScrollbarDragging;
    private String guiFindSearch = "";
    private boolean saveAsOpen;
    /**
     * Identity-based so that two conditions or actions with equal JSON content still count as
     * separate checked rows, since Gson elements compare by value.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Index into messageActions; after a delete it is clamped to the shrunken list, and it is 0
     * when the list is empty.
     */
    private int selectedMessageAction;

    /**
     * Anchor and width chosen by openSelectFlyout; the scroll is reset to 0 every time a flyout
     * opens.
     */
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private int selectFlyoutScroll;
    private BlueprintRect selectFlyoutRect;
    private class_342 saveAsBox;
    /**
     * Text kept for the save-as name box; while null the box starts from the loaded file name
     * instead.
     */
    private String saveAsDraft;
    private class_342 loadSearchBox;
    private class_342 guiFindSearchBox;

    /**
     * One builder serves both condition lists: the flag picks the key triple, so useConditions
     * reads useConditionsEnabled, useConditionMode and useConditions, and otherwise the message*
     * keys are used.
     */
    private void addConditionWidgets(RemnantLayout layout, boolean useConditions) {
        int x = layout.mainX(), y = layout.top();
        String enabledKey = useConditions ? "useConditionsEnabled" : "messageConditionsEnabled";
        String modeKey = useConditions ? "useConditionMode" : "messageConditionMode";
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        // Selections are clamped before anything reads them, so selectedCondition and the row list
        // see an index inside the current list.
        clampSelections();
        addSwitch(x + 204, y + 42, 104, DochiGameEditorText.translate("dochi.editor.labels.enable_20063a"), bool(enabledKey, false), button -> {
            syncFields();
            putBool(enabledKey, !bool(enabledKey, false));
            method_25426();
        });
        addChoice(x + 316, y + 42, 100, modeLabel(string(modeKey, "and")), button -> {
            syncFields();
            EditorDropdownLayer.open(this, field_22793, button,
                    Arrays.stream(new String[]{"and", "or"}).map(id -> new EditorInlineDropdown.Option(id, modeLabel(id))).toList(),
                    string(modeKey, "and"), editorWidth(), editorHeight(), renderScale(), id -> {
                putString(modeKey, id);
                method_25426();
            });
        });
        // The array is fetched again at click time instead of using the one captured at build
        // time; the new condition is appended, selected and scrolled into view, so with three
        // conditions the new index is 3.
        addButton(x + 16, y + 42, 64, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncFields();
            JsonArray liveConditions = array(arrayKey);
            liveConditions.add(defaultCondition());
            setConditionIndex(useConditions, liveConditions.size() - 1);
            ensureEditSelectionVisible(liveConditions.size(), liveConditions.size() - 1);
            status = remnantText("condition_added");
            method_25426();
        });
        class_4185 deleteRules = addButton(x + 88, y + 42, 64, DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
            syncFields();
            deleteSelectedCondition(useConditions);
            method_25426();
        });
        // field_22763 on the delete button is true only when at least one condition of this list
        // is in checkedRules.
        deleteRules.field_22763 = conditions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, conditions);
        rebuildEditRows(layout, conditions.size());

        JsonObject selected = selectedCondition(useConditions);
        // With no selected condition only the list controls are built and the detail fields are
        // skipped.
        if (selected == null) return;
        int dx = x + 304 - 100;
        int fieldX = dx + 86;
        // fieldX sits 290 pixels right of the main column, so fieldW is mainW minus 310, kept
        // between 110 and 360; mainW 500 gives 190, mainW 400 gives 110.
        int fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addConditionDetailWidgets(selected, fieldX, y + 90, fieldW, useConditions);
    }

    /**
     * Mirrors addConditionWidgets for the single messageActions list, with a trigger dropdown in
     * place of the AND/OR mode.
     */
    private void addActionWidgets(RemnantLayout layout) {
        int x = layout.mainX(), y = layout.top();
        JsonArray actions = array("messageActions");
        clampSelections();
        addSwitch(x + 204, y + 42, 112, DochiGameEditorText.translate("dochi.editor.labels.enable_20063a"), bool("messageActionsEnabled", false), button -> {
            syncFields();
            putBool("messageActionsEnabled", !bool("messageActionsEnabled", false));
            method_25426();
        });
        addChoice(x + 324, y + 42, 160, triggerLabel(), button -> {
            syncFields();
            EditorDropdownLayer.open(this, field_22793, button,
                    Arrays.stream(VIEW_TRIGGERS).map(id -> new EditorInlineDropdown.Option(id, triggerLabel(id))).toList(),
                    string("messageTrigger", "every_view"), editorWidth(), editorHeight(), renderScale(), id -> {
                putString("messageTrigger", id);
                method_25426();
            });
        });
        addButton(x + 16, y + 42, 64, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncFields();
            JsonArray liveActions = array("messageActions");
            liveActions.add(defaultAction());
            selectedMessageAction = liveActions.size() - 1;
            ensureEditSelectionVisible(liveActions.size(), selectedMessageAction);
            status = remnantText("action_added");
            method_25426();
        });
        // Deletes every checked action rather than only the selected one, then clamps the
        // selection and scroll; for example three actions with index 2 selected and two deleted
        // leave index 0.
        class_4185 deleteRules = addButton(x + 88, y + 42, 64, DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
            syncFields();
            JsonArray liveActions = array("messageActions");
            // An empty list skips the delete and the status message, but the screen is still
            // rebuilt.
            if (liveActions.size() > 0) {
                deleteCheckedRules(liveActions);
                selectedMessageAction = clamp(selectedMessageAction, 0, Math.max(0, liveActions.size() - 1));
                clampEditListScroll(liveActions.size());
                status = remnantText("action_deleted");
            }
            method_25426();
        });
        deleteRules.field_22763 = actions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, actions);
        rebuildEditRows(layout, actions.size());

        JsonObject selected = selectedAction();
        if (selected == null) return;
        int dx = x + 204;
        int fieldX = dx + 86;
        // Same width rule as the condition details: fieldX is x plus 290, so fieldW is mainW minus
        // 310, clamped to 110..360.
        int fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addActionDetailWidgets(selected, fieldX, y + 90, fieldW);
    }

    /**
     * Type and operator dropdowns always take the first two rows; the fields below them depend on
     * the condition type, and each branch is tried in order, so cnpc_stored_data wins over a
     * registered picker type and a registered type wins over the built-in switch.
     */
    private void addConditionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW, boolean useConditions) {
        String type = conditionType(selected);
        addSelectButton("condition.type", fieldX, y, Math.min(180, fieldW), DochiGameEditorText.translate("screen.dochi.condition_editor.type"), type);
        addSelectButton("condition.op", fieldX, y + 32, Math.min(180, fieldW), DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), conditionOp(selected));

        int rowY = y + 64;
        // The scope and key always appear, while the value type and value rows are added only when
        // needsValue says the chosen operator takes a value.
        if ("cnpc_stored_data".equals(type)) {
            addSelectButton("condition.scope", fieldX, rowY, Math.min(180, fieldW), translated("screen.dochi.condition.scope", "Scope"), DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")));
            addBox("condition.key", fieldX, rowY + 32, fieldW, string(selected, "key", ""), 256);
            if (DialogueConditionPanel.needsValue(type, conditionOp(selected))) {
                addSelectButton("condition.valueType", fieldX, rowY + 64, Math.min(180, fieldW), translated("screen.dochi.condition.value_type", "Value Type"), DialogueConditionPanel.normalizeValueType(string(selected, "valueType", "auto")));
                addBox("condition.value", fieldX, rowY + 96, fieldW, string(selected, "value", ""), 256);
            }
        } else if (ConditionTargetPickerRegistry.has(type)) {
            addBox("condition.key", fieldX, rowY, Math.max(80, fieldW - 32), string(selected, "key", ""), 160);
            addPickerButton("condition.key", fieldX + fieldW - 24, rowY, 24, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi.condition_editor.find")));
            if (DialogueConditionPanel.needsValue(type, conditionOp(selected))) addBox("condition.value", fieldX, rowY + 32, Math.min(100, fieldW), string(selected, "value", "0"), 32);
        } else switch (type) {
            case "item" -> {
                // The key box leaves 76 pixels for an 8-pixel gap and a 68-pixel picker, so the
                // picker ends exactly at fieldX plus fieldW; with fieldW 300 the box is 224 wide.
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.key", fieldX, rowY, boxW, string(selected, "key", defaultConditionKey(selected)), 160);
                addPickerButton("condition.key", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW, string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "tag" -> {
                addBox("condition.key", fieldX, rowY, Math.min(240, fieldW), string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, Math.min(100, fieldW), string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                // Older data may keep the faction under key and the amount under amount, so those
                // are read as fallbacks when faction or value is missing.
                addBox("condition.faction", fieldX, rowY, boxW, firstNonBlank(string(selected, "faction", ""), string(selected, "key", "")), 128);
                addPickerButton("condition.faction", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW, string(selected, "value", string(selected, "amount", "0")), 96);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.advancement", fieldX, rowY, boxW, firstNonBlank(string(selected, "advancement", ""), string(selected, "key", "")), 160);
                addPickerButton("condition.advancement", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
            }
            // For fieldW 300, ftb_task gives a 166-pixel quest box, a find button at offset 174
            // and a 60-pixel task box at offset 240 ending at 300; plain ftb has no task box, so
            // the quest box grows to 234.
            case "ftb", "ftb_task" -> {
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("condition.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("condition.quest", fieldX + boxW + 8, rowY, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type))
                    addBox("condition.task", fieldX + boxW + findW + 16, rowY, taskW, string(selected, "task", "0"), 32);
            }
            default -> {
                addBox("condition.key", fieldX, rowY, fieldW, string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, fieldW, string(selected, "value", defaultConditionValue(selected)), 160);
            }
        }
    }

    /**
     * Same two-row header as the condition details, then per-type fields keyed with the action.
     * prefix so that syncFields and the pickers can tell them apart from condition fields.
     */
    private void addActionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW) {
        String type = actionType(selected);
        addSelectButton("action.type", fieldX, y, Math.min(180, fieldW), DochiGameEditorText.translate("screen.dochi.condition_editor.type"), type);
        addSelectButton("action.op", fieldX, y + 32, Math.min(180, fieldW), DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), actionOp(selected));
        int rowY = y + 64;
        switch (type) {
            case "command" -> {
                // The command text falls back to the value key, and the box gets a live command
                // preview with room for 512 characters.
                class_342 box = addBox("action.value", fieldX, rowY, fieldW, firstNonBlank(string(selected, "command", ""), string(selected, "value", "")), 512);
                attachCommandPreview(box);
            }
            case "tag" -> addBox("action.key", fieldX, rowY, fieldW, string(selected, "key", ""), 160);
            case "item" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.itemId", fieldX, rowY, boxW, string(selected, "itemId", ""), 160);
                addPickerButton("action.itemId", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("action.count", fieldX, rowY + 32, fieldW, string(selected, "count", "1"), 32);
            }
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.faction", fieldX, rowY, boxW, string(selected, "faction", ""), 128);
                addPickerButton("action.faction", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("action.amount", fieldX, rowY + 32, fieldW, string(selected, "amount", "0"), 48);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.advancement", fieldX, rowY, boxW, string(selected, "advancement", ""), 160);
                addPickerButton("action.advancement", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
            }
            case "ftb_task", "ftb_complete" -> {
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                // Same width arithmetic as the ftb condition fields: ftb_complete has no task box
                // and its quest box takes the task box's 68 pixels.
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("action.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("action.quest", fieldX + boxW + 8, rowY, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type))
                    addBox("action.task", fieldX + boxW + findW + 16, rowY, taskW, string(selected, "task", "0"), 32);
            }
            default -> addBox("action.value", fieldX, rowY, fieldW, string(selected, "value", ""), 240);
        }
    }

    /**
     * Builds the load overlay from the shared JSON viewer layout; Cancel also clears the scrollbar
     * drag state, so a drag in progress does not carry into the next opening.
     */
    private void addLoadOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        loadSearchBox = addBox("loadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), loadSearch, 96);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), DochiGameEditorText.translate("dochi.hud_maker.button.load"), button -> loadSelected());
        // Closing only flips flags and rebuilds, so the typed search text stays in loadSearch for
        // the next opening.
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
            loadOpen = false;
            loadScrollbarDragging = false;
            method_25426();
        });
    }

    private void addGuiFindOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        guiFindSearchBox = addBox("guiFindSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), guiFindSearch, 160);
        guiFindSearchBox.method_1887(translated("screen.dochi_rpg_maker.remnant.picker.search", "Search"));
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), translated("screen.dochi_rpg_maker.remnant.picker.select", "Select"), button -> applySelectedGuiJson());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), translated("screen.dochi_rpg_maker.remnant.picker.cancel", "Cancel"), button -> closeGuiFind());
    }

    /**
     * The save-as overlay seeds its name box from saveAsDraft when one exists, and otherwise from
     * stripJson of loadedFile.
     */
    private void addSaveAsOverlayWidgets() {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        saveAsBox = addBox("saveAs", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(),
                saveAsDraft == null ? stripJson(loadedFile) : saveAsDraft, 96);
        addButton(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(),
                DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), button -> saveAs());
        addButton(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
            saveAsOpen = false;
            method_25426();
        });
    }

    /**
     * The dropdown's option ids come from selectValues for the key, and each is shown through
     * displaySelectValue; the chosen id is written back by applySelectValue.
     */
    private void addSelectButton(String selectKey, int x, int y, int width, String label, String currentValue) {
        // The shown value goes through firstNonBlank with the passed value first and
        // currentSelectValue second.
        String value = firstNonBlank(currentValue, currentSelectValue(selectKey));
        addChoice(x, y, width, displaySelectValue(selectKey, value), button -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = Arrays.stream(selectValues(selectKey))
                    .map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(selectKey, id)))
                    .toList();
            // The dropdown marks currentSelectValue as the current option, read at click time
            // after syncFields rather than the value captured when the button was built.
            EditorDropdownLayer.open(this, field_22793, button, options, currentSelectValue(selectKey),
                    editorWidth(), editorHeight(), renderScale(), id -> {
                applySelectValue(selectKey, id);
                method_25426();
            });
        });
    }

    /**
     * Pickers are tried in a fixed order and the first one that handles the key returns: a
     * registered condition picker, the item picker for item conditions, the item picker for action
     * item ids, and finally the generic select flyout.
     */
    private void addPickerButton(String selectKey, int x, int y, int width, String label) {
        addButton(x, y, width, label, button -> {
            syncFields();
            // ConditionTargetPickerRegistry.open must return true for the click to stop here; when
            // it returns false the later checks still run.
            if ("condition.key".equals(selectKey)
                    && ConditionTargetPickerRegistry.open(conditionType(selectedCondition("use_conditions".equals(page))),
                    this, currentSelectValue(selectKey), id -> {
                applySelectValue(selectKey, id);
                method_25426();
            })) {
                return;
            }
            if ("condition.key".equals(selectKey) && "item".equals(conditionType(selectedCondition("use_conditions".equals(page))))) {
                ConditionItemPicker.open(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    method_25426();
                });
                return;
            }
            if ("action.itemId".equals(selectKey)) {
                DochiRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    method_25426();
                });
                return;
            }
            // The flyout opens 22 pixels below the button and is at least 260 wide; a 68-pixel
            // picker gives 272, and a 24-pixel one gives 260.
            openSelectFlyout(selectKey, x, y + 22, Math.max(260, width * 4));
        });
    }

    /**
     * Resets the search and scroll so each opening starts at the top of an unfiltered list, then
     * rebuilds the widgets.
     */
    private void openSelectFlyout(String key, int x, int y, int width) {
        selectFlyoutKey = key == null ? "" : key;
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutX = x;
        selectFlyoutY = y;
        selectFlyoutWidth = width;
        method_25426();
    }

    /**
     * Unlike openSelectFlyout this does not call method_25426, so callers that need the widgets
     * rebuilt must do it themselves.
     */
    private void closeSelectFlyout() {
        selectFlyoutKey = "";
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutRect = null;
        selectRows.clear();
    }

    /**
     * Column bounds handed to the builders: mainX and top anchor every widget above, and mainW
     * drives the detail field width.
     */
    @Environment(EnvType.CLIENT)
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
                                 int rightW) {
    }

}
