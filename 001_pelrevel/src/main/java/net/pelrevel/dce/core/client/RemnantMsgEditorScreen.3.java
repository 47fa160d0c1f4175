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
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

/**
 * Editor screen for a remnant message: conditions, use conditions and message actions, with load,
 * save-as and GUI-find overlays. It rebuilds all widgets through init after each model change.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    /**
     * The trigger options in the actions tab; a missing "messageTrigger" is treated as
     * "every_view".
     */
    private static final String[] VIEW_TRIGGERS = {
            "every_view", "once_per_player"
    };

    private final List<SelectRow> selectRows = new ArrayList<>();
    private EditBox saveAsBox;
    private EditBox loadSearchBox;
    private EditBox guiFindSearchBox;
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private String status = "";
    private String selectFlyoutKey = "";
    private String selectFlyoutSearch = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private boolean loadScrollbarDragging;
    private String guiFindSearch = "";
    private boolean saveAsOpen;
    /**
     * Identity-based so that two conditions with identical content stay separately checkable; Gson
     * elements compare equal by content, so a plain HashSet would merge them.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());

    private int selectedMessageAction;

    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private int selectFlyoutScroll;
    private BlueprintRect selectFlyoutRect;

    private String saveAsDraft;

    /**
     * Screen regions computed per rebuild: a vertical span plus x and width for the left, main and
     * right columns.
     */
    private record RemnantLayout(
            int top,
            int bottom,
            int leftX,
            int leftW,
            int mainX,
            int mainW,
            int rightX,
            int rightW
    ) {
    }

    /**
     * Builds the conditions tab. One method serves both lists; the flag only picks the JSON keys,
     * so both lists behave the same way.
     */
    private void addConditionWidgets(RemnantLayout layout, boolean useConditions) {
        int x = layout.mainX();
        int y = layout.top();
        String enabledKey = useConditions ? "useConditionsEnabled" : "messageConditionsEnabled";
        String modeKey = useConditions ? "useConditionMode" : "messageConditionMode";
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        clampSelections();
        addSwitch(x + 204, y + 42, 104,
                DochiGameEditorText.translate("dochi.editor.labels.enable_20063a"),
                bool(enabledKey, false), button -> {
                    // Every handler in this screen calls syncFields before changing the model and
                    // init after it; keep that order when adding controls.
                    syncFields();
                    putBool(enabledKey, !bool(enabledKey, false));
                    init();
                });
        addChoice(x + 316, y + 42, 100, modeLabel(string(modeKey, "and")), button -> {
                    syncFields();
                    EditorDropdownLayer.open(this, font, button,
                            Arrays.stream(new String[]{"and", "or"})
                                    .map(id -> new EditorInlineDropdown.Option(id, modeLabel(id)))
                                    .toList(),
                            string(modeKey, "and"), editorWidth(), editorHeight(), renderScale(), id -> {
                                putString(modeKey, id);
                                init();
                            });
                });
        addButton(x + 16, y + 42, 64, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncFields();
            // The array is looked up again when clicked rather than reusing the one captured while
            // the widgets were built, so the add goes to the list as it stands now.
            JsonArray liveConditions = array(arrayKey);
            liveConditions.add(defaultCondition());
            // The new condition becomes the selection and the edit list scrolls to it, so its
            // detail widgets appear on the rebuild.
            setConditionIndex(useConditions, liveConditions.size() - 1);
            ensureEditSelectionVisible(liveConditions.size(), liveConditions.size() - 1);
            status = remnantText("condition_added");
            init();
        });
        Button deleteRules = addButton(x + 88, y + 42, 64,
                DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
                    syncFields();
                    deleteSelectedCondition(useConditions);
                    init();
                });
        // Delete is enabled only when an element of this particular array is checked; checks left
        // on rules of another list do not count here.
        deleteRules.active = conditions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, conditions);
        rebuildEditRows(layout, conditions.size());

        // With no selected condition, only the list and toolbar are shown.
        JsonObject selected = selectedCondition(useConditions);
        if (selected == null) {
            return;
        }
        int detailX = x + 204;
        int fieldX = detailX + 86;
        // Detail field width is clamped to 110..360. The field starts 290 from the panel edge with
        // a 20 margin, so mainW 500 gives 190, mainW 300 gives 110, and any mainW of 670 or more
        // gives 360.
        int fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addConditionDetailWidgets(selected, fieldX, y + 90, fieldW, useConditions);
    }

    /**
     * Builds the message-actions tab: enable switch, trigger choice, add or delete of checked
     * rules, the row list and the selected action's detail fields.
     */
    private void addActionWidgets(RemnantLayout layout) {
        int x = layout.mainX();
        int y = layout.top();
        JsonArray actions = array("messageActions");
        clampSelections();
        addSwitch(x + 204, y + 42, 112,
                DochiGameEditorText.translate("dochi.editor.labels.enable_20063a"),
                bool("messageActionsEnabled", false), button -> {
                    syncFields();
                    putBool("messageActionsEnabled", !bool("messageActionsEnabled", false));
                    init();
                });
        addChoice(x + 324, y + 42, 160, triggerLabel(), button -> {
                    syncFields();
                    EditorDropdownLayer.open(this, font, button,
                            Arrays.stream(VIEW_TRIGGERS)
                                    .map(id -> new EditorInlineDropdown.Option(id, triggerLabel(id)))
                                    .toList(),
                            string("messageTrigger", "every_view"), editorWidth(), editorHeight(), renderScale(), id -> {
                                putString("messageTrigger", id);
                                init();
                            });
                });
        addButton(x + 16, y + 42, 64, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncFields();
            JsonArray liveActions = array("messageActions");
            liveActions.add(defaultAction());
            selectedMessageAction = liveActions.size() - 1;
            ensureEditSelectionVisible(liveActions.size(), selectedMessageAction);
            status = remnantText("action_added");
            init();
        });
        Button deleteRules = addButton(x + 88, y + 42, 64,
                DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
                    syncFields();
                    JsonArray liveActions = array("messageActions");
                    // Deleting from an empty list is skipped entirely, so no status message is
                    // set.
                    if (liveActions.size() > 0) {
                        deleteCheckedRules(liveActions);
                        // Math.max keeps the upper bound at 0 when every action was deleted, so
                        // the index becomes 0 rather than -1.
                        selectedMessageAction = clamp(selectedMessageAction, 0, Math.max(0, liveActions.size() - 1));
                        clampEditListScroll(liveActions.size());
                        status = remnantText("action_deleted");
                    }
                    init();
                });
        deleteRules.active = actions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, actions);
        rebuildEditRows(layout, actions.size());

        JsonObject selected = selectedAction();
        if (selected == null) {
            return;
        }
        int detailX = x + 204;
        int fieldX = detailX + 86;
        int fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addActionDetailWidgets(selected, fieldX, y + 90, fieldW);
    }

    /**
     * Lays out the type and operator selectors, then fields that depend on the type, starting 64
     * px lower and spaced 32 px apart.
     */
    private void addConditionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW, boolean useConditions) {
        String type = conditionType(selected);
        addSelectButton("condition.type", fieldX, y, Math.min(180, fieldW),
                DochiGameEditorText.translate("screen.dochi.condition_editor.type"), type);
        addSelectButton("condition.op", fieldX, y + 32, Math.min(180, fieldW),
                DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), conditionOp(selected));
        int rowY = y + 64;
        // Stored-data conditions are handled before the picker registry, so this layout wins even
        // if the type is also registered.
        if ("cnpc_stored_data".equals(type)) {
            addSelectButton("condition.scope", fieldX, rowY, Math.min(180, fieldW),
                    translated("screen.dochi.condition.scope", "Scope"),
                    DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")));
            addBox("condition.key", fieldX, rowY + 32, fieldW, string(selected, "key", ""), 256);
            // The value type and value rows only appear when the operator needs a value.
            if (DialogueConditionPanel.needsValue(type, conditionOp(selected))) {
                addSelectButton("condition.valueType", fieldX, rowY + 64, Math.min(180, fieldW),
                        translated("screen.dochi.condition.value_type", "Value Type"),
                        DialogueConditionPanel.normalizeValueType(string(selected, "valueType", "auto")));
                addBox("condition.value", fieldX, rowY + 96, fieldW, string(selected, "value", ""), 256);
            }
            return;
        }
        // Registered target types get a key box with a 24-wide picker on its right, 8 px apart
        // (fieldW - 32 + 8 + 24 = fieldW), and return before the type switch.
        if (ConditionTargetPickerRegistry.has(type)) {
            addBox("condition.key", fieldX, rowY, Math.max(80, fieldW - 32), string(selected, "key", ""), 160);
            addPickerButton("condition.key", fieldX + fieldW - 24, rowY, 24,
                    EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi.condition_editor.find")));
            if (DialogueConditionPanel.needsValue(type, conditionOp(selected))) {
                addBox("condition.value", fieldX, rowY + 32, Math.min(100, fieldW),
                        string(selected, "value", "0"), 32);
            }
            return;
        }
        switch (type) {
            case "item" -> {
                // Box width leaves room for an 8 px gap and the 68-wide picker. With the floor of
                // 80, the picker extends past fieldW when fieldW is below 156.
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.key", fieldX, rowY, boxW,
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addPickerButton("condition.key", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "tag" -> {
                addBox("condition.key", fieldX, rowY, Math.min(240, fieldW),
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, Math.min(100, fieldW),
                        string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.faction", fieldX, rowY, boxW,
                        firstNonBlank(string(selected, "faction", ""), string(selected, "key", "")), 128);
                addPickerButton("condition.faction", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", string(selected, "amount", "0")), 96);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.advancement", fieldX, rowY, boxW,
                        firstNonBlank(string(selected, "advancement", ""), string(selected, "key", "")), 160);
                addPickerButton("condition.advancement", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
            }
            case "ftb", "ftb_task" -> {
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                // With fieldW 300: an ftb_task box is 300-58-60-16 = 166, the finder sits at +174
                // and the task box at +240, ending at 300; a plain ftb box is 300-58-8 = 234, and
                // its finder ends at 300.
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("condition.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("condition.quest", fieldX + boxW + 8, rowY, findW,
                        EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type)) {
                    addBox("condition.task", fieldX + boxW + findW + 16, rowY, taskW,
                            string(selected, "task", "0"), 32);
                }
            }
            default -> {
                addBox("condition.key", fieldX, rowY, fieldW,
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", defaultConditionValue(selected)), 160);
            }
        }
    }

    /**
     * Same layout as for conditions: type and operator rows, then the fields for each action type
     * from y + 64.
     */
    private void addActionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW) {
        String type = actionType(selected);
        addSelectButton("action.type", fieldX, y, Math.min(180, fieldW),
                DochiGameEditorText.translate("screen.dochi.condition_editor.type"), type);
        addSelectButton("action.op", fieldX, y + 32, Math.min(180, fieldW),
                DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), actionOp(selected));
        int rowY = y + 64;
        switch (type) {
            case "command" -> {
                EditBox box = addBox("action.value", fieldX, rowY, fieldW,
                        firstNonBlank(string(selected, "command", ""), string(selected, "value", "")), 512);
                attachCommandPreview(box);
            }
            case "item" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.itemId", fieldX, rowY, boxW, string(selected, "itemId", ""), 160);
                addPickerButton("action.itemId", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("action.count", fieldX, rowY + 32, fieldW, string(selected, "count", "1"), 32);
            }
            case "tag" -> addBox("action.key", fieldX, rowY, fieldW, string(selected, "key", ""), 160);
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
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("action.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("action.quest", fieldX + boxW + 8, rowY, findW,
                        EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type)) {
                    addBox("action.task", fieldX + boxW + findW + 16, rowY, taskW, string(selected, "task", "0"), 32);
                }
            }
            // Unknown action types fall back to a single free-text value box.
            default -> addBox("action.value", fieldX, rowY, fieldW, string(selected, "value", ""), 240);
        }
    }

    private void addLoadOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        loadSearchBox = addBox("loadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), loadSearch, 96);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                DochiGameEditorText.translate("dochi.hud_maker.button.load"), button -> loadSelected());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
                    loadOpen = false;
                    // The scrollbar drag flag is reset together with the overlay, so a drag
                    // started in the list does not carry over after closing.
                    loadScrollbarDragging = false;
                    init();
                });
    }

    private void addGuiFindOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        guiFindSearchBox = addBox("guiFindSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), guiFindSearch, 160);
        guiFindSearchBox.setSuggestion(translated("screen.dochi_rpg_maker.remnant.picker.search", "Search"));
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                translated("screen.dochi_rpg_maker.remnant.picker.select", "Select"),
                button -> applySelectedGuiJson());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                translated("screen.dochi_rpg_maker.remnant.picker.cancel", "Cancel"),
                button -> closeGuiFind());
    }

    private void addSaveAsOverlayWidgets() {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        saveAsBox = addBox("saveAs", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(),
                saveAsDraft == null ? stripJson(loadedFile) : saveAsDraft, 96);
        addButton(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(),
                DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), button -> saveAs());
        addButton(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
                    saveAsOpen = false;
                    init();
                });
    }

    private void addSelectButton(String selectKey, int x, int y, int width, String label, String currentValue) {
        // A blank value passed in by the caller falls back to the value currently stored for this
        // key.
        String value = firstNonBlank(currentValue, currentSelectValue(selectKey));
        addChoice(x, y, width,
                displaySelectValue(selectKey, value), button -> {
                    syncFields();
                    List<EditorInlineDropdown.Option> options = Arrays.stream(selectValues(selectKey))
                            .map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(selectKey, id)))
                            .toList();
                    EditorDropdownLayer.open(this, font, button, options,
                            currentSelectValue(selectKey), editorWidth(), editorHeight(), renderScale(), id -> {
                                applySelectValue(selectKey, id);
                                init();
                            });
                });
    }

    private void addPickerButton(String selectKey, int x, int y, int width, String label) {
        addButton(x, y, width, label, button -> {
            syncFields();
            // The picker is chosen in order: a registered condition-target picker, then the item
            // picker for item conditions, then the item picker for action item ids, and finally
            // the generic select flyout. The registry opener returning true ends the handler.
            if ("condition.key".equals(selectKey)
                    && ConditionTargetPickerRegistry.open(
                            conditionType(selectedCondition("use_conditions".equals(page))),
                            this,
                            currentSelectValue(selectKey),
                            id -> {
                                applySelectValue(selectKey, id);
                                init();
                            })) {
                return;
            }
            if ("condition.key".equals(selectKey)
                    && "item".equals(conditionType(selectedCondition("use_conditions".equals(page))))) {
                ConditionItemPicker.open(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            if ("action.itemId".equals(selectKey)) {
                DochiRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            // The flyout opens 22 px below the button and is at least 260 wide, or four times the
            // button width if that is larger (a 68-wide button gives 272).
            openSelectFlyout(selectKey, x, y + 22, Math.max(260, width * 4));
        });
    }

    private void openSelectFlyout(String key, int x, int y, int width) {
        // An empty key means that no flyout is open, as closeSelectFlyout shows, so null is stored
        // as "".
        selectFlyoutKey = key == null ? "" : key;
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutX = x;
        selectFlyoutY = y;
        selectFlyoutWidth = width;
        // The flyout only appears after init rebuilds the widgets.
        init();
    }

    /**
     * This does not call init, so the caller must rebuild the screen for the change to show.
     */
    private void closeSelectFlyout() {
        selectFlyoutKey = "";
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutRect = null;
        selectRows.clear();
    }

}
