/*
 * Client-side editor screen for one remnant message JSON document, kept as a mutable draft root
 * that the user edits across a message page and three rule lists (use conditions, message
 * conditions, message actions). Most edit handlers first call syncFields so typed widget text
 * reaches the draft, change the draft, then call method_25426 so the screen is rebuilt from it.
 * Rendering draws a fixed column layout, then either the normal widgets or a single blocking
 * flyout (GUI find, load or save as) drawn with its own label flow. Load and save results from the
 * server arrive through the receiver callbacks and only change state when they match the pending
 * request trackers. Saved or modified state is shown by comparing undo snapshot strings.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.remnant.RemnantMsgActionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgConditionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.remnant.RemnantMsgDocumentService;
import net.pelrevel.dce.core.remnant.RemnantMsgEditorController;
import net.pelrevel.dce.core.remnant.RemnantMsgJsonMapper;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final EditorJsonPipeline jsonPipeline;
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    /**
     * Points at baseLabels for normal drawing and at popupLabels while a blocking flyout is drawn,
     * so captions land in the layer being drawn; renderScreen resets it to baseLabels every frame.
     */
    private EditorOwnerTextFlow activeLabels = this.baseLabels;
    /**
     * Identity key passed to baseLabels.clip around the alignment buttons.
     */
    private final Object alignmentKey = new Object();
    /**
     * This and the two mouse fields are reset at the start of every renderScreen call.
     */
    private int completeCaptionSequence;
    private int completeMouseX;
    private int completeMouseY;
    /**
     * Starts as the defaults for "sample_message" and stays so until a message load succeeds.
     */
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    /**
     * Set by beginMessageLoad and cleared when the matching message load result arrives, whether
     * or not it succeeded.
     */
    private boolean awaitingInitialMessage;
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private String status = "";
    private String selectFlyoutKey = "";
    private boolean loadOpen;
    private boolean guiFindOpen;
    private String requestedGuiPath = "";
    private boolean saveAsOpen;
    /**
     * Identity-based, so two rules with equal JSON content are checked separately; a check belongs
     * to one element instance, which is why ensureModernSchema has to carry checks over after
     * normalizing.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    private int selectedUseCondition;
    private int selectedMessageCondition;
    private int selectedMessageAction;
    private boolean editListScrollbarDragging;
    private int editListScrollbarGrabOffsetY;
    private boolean draggingMessageTextSelection;
    /**
     * Undo history with a capacity of 80, reset to the loaded snapshot after each successful
     * message load.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * Message and GUI requests are tracked separately; a result is ignored unless its id,
     * operation and path are accepted by the matching tracker.
     */
    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    private boolean pendingGuiPreview;
    /**
     * Blank means the draft was never loaded or saved, shown as "not_saved"; otherwise it is
     * compared with the current snapshot to show saved or modified.
     */
    private String savedSnapshot = "";
    /**
     * Becomes savedSnapshot only when the matching save succeeds, so edits made while a save is in
     * flight still show as modified.
     */
    private String savingSnapshot = "";
    private String saveAsDraft;
    private String saveAsError = "";
    /**
     * Fields are synced before the page changes because the rebuild replaces the widgets holding
     * unsynced text; flyouts, menus and drag states are cleared because they belong to the old
     * page's widgets.
     */
    private void switchPage(String nextPage) {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        this.draggingMessageTextSelection = false;
        this.editListScrollbarDragging = false;
        this.editListScrollbarGrabOffsetY = 0;
        this.page = nextPage;
        method_25426();
    }

    /**
     * Only the three rule-list pages keep a selection; on any other page the index is ignored.
     */
    private void selectEditRow(int index) {
        if ("use_conditions".equals(this.page)) {
            this.selectedUseCondition = index;
        } else if ("message_conditions".equals(this.page)) {
            this.selectedMessageCondition = index;
        } else if ("message_actions".equals(this.page)) {
            this.selectedMessageAction = index;
        }
    }

    /**
     * Removes every checked rule in the chosen array, then keeps the selected index in range.
     * Example: 5 conditions, selection 4, rules 3 and 4 checked; after deletion the size is 3 and
     * the selection becomes 2.
     */
    private void deleteSelectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() <= 0) {
            return;
        }
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        deleteCheckedRules(conditions);
        // Math.max(0, ...) keeps the upper bound valid when every rule was deleted: with size 0
        // the selection becomes 0.
        setConditionIndex(useConditions, clamp(index, 0, Math.max(0, conditions.size() - 1)));
        clampEditListScroll(conditions.size());
        this.status = remnantText("condition_deleted");
    }

    private void cycleConditionType(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null) {
            return;
        }
        // Moves to the next type after the current one, with "tag" as the fallback, and then fills
        // the fields that type needs.
        put(condition, "type", nextValue(RemnantMsgConditionPanel.typeValues(true), conditionType(condition), "tag"));
        applyConditionDefaults(condition);
        method_25426();
    }

    private void cycleConditionOp(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null) {
            return;
        }
        // The list of ops depends on the condition type, so the fallback is that type's default op
        // rather than a fixed value.
        put(condition, "op", nextValue(conditionOps(conditionType(condition)), conditionOp(condition), defaultConditionOp(conditionType(condition))));
        method_25426();
    }

    private void cycleActionType() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null) {
            return;
        }
        put(action, "type", nextValue(RemnantMsgActionPanel.typeValues(true), actionType(action), "command"));
        applyActionDefaults(action);
        method_25426();
    }

    private void cycleActionOp() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null) {
            return;
        }
        // Actions store their op under a key that depends on the action type, so the key is looked
        // up before writing.
        String key = actionOpKey(actionType(action));
        put(action, key, nextValue(actionOps(actionType(action)), actionOp(action), defaultActionOp(actionType(action))));
        method_25426();
    }

    /**
     * Reads the current top-level draft value with the fallback and writes back the next value
     * from the list.
     */
    private void cycleValue(String key, String[] values, String fallback) {
        putString(key, nextValue(values, string(key, fallback), fallback));
    }

    /**
     * Returns null only when the list is empty. The clamped index is written back, and a
     * non-object element is replaced in place with a default condition, so the returned object
     * always sits inside the draft array and edits to it change the draft.
     */
    private JsonObject selectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() == 0) {
            return null;
        }
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        setConditionIndex(useConditions, index);
        JsonElement element = conditions.get(index);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject replacement = defaultCondition();
        conditions.set(index, replacement);
        return replacement;
    }

    /**
     * Same scheme as selectedCondition for the single action list: clamp and store the selection,
     * replace a non-object entry with a default action, return null only when the list is empty.
     */
    private JsonObject selectedAction() {
        JsonArray actions = array("messageActions");
        if (actions.size() == 0) {
            return null;
        }
        this.selectedMessageAction = clamp(this.selectedMessageAction, 0, actions.size() - 1);
        JsonElement element = actions.get(this.selectedMessageAction);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject replacement = defaultAction();
        actions.set(this.selectedMessageAction, replacement);
        return replacement;
    }

    private JsonObject defaultCondition() { return RemnantMsgConditionPanel.defaultCondition(); }

    private JsonObject defaultAction() { return RemnantMsgActionPanel.defaultAction(); }

    private void applyConditionDefaults(JsonObject condition) { RemnantMsgConditionPanel.applyDefaults(condition); }

    private void applyActionDefaults(JsonObject action) { RemnantMsgActionPanel.applyDefaults(action); }

    // Normalizing replaces the rule elements, so checked rules are carried over by their index.
    private void ensureModernSchema() {
        // Example: if messageActions entries 0 and 2 are checked, the new elements at 0 and 2 are
        // checked after normalizing; an index past the new list size is dropped.
        Map<String, List<Integer>> selected = new HashMap<>();
        for (String key : List.of("useConditions", "messageConditions", "messageActions")) {
            JsonArray values = DialogueDocument.array(draftRoot, key);
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < values.size(); i++) if (checkedRules.contains(values.get(i))) indices.add(i);
            selected.put(key, indices);
        }
        draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(draftRoot, loadedFile);
        checkedRules.clear();
        for (Map.Entry<String, List<Integer>> entry : selected.entrySet()) {
            JsonArray values = DialogueDocument.array(draftRoot, entry.getKey());
            for (int index : entry.getValue()) if (index < values.size()) checkedRules.add(values.get(index));
        }
    }

    /**
     * Any page other than the two condition pages maps to messageActions, including the message
     * page.
     */
    private JsonArray editingRules() {
        return array("use_conditions".equals(page) ? "useConditions" : "message_conditions".equals(page) ? "messageConditions" : "messageActions");
    }

    private void deleteCheckedRules(JsonArray values) {
        // Walks backwards so removing an element does not shift indices not yet visited; remove on
        // the set is true only for checked rules and also drops them from the set.
        for (int i = values.size() - 1; i >= 0; i--) if (checkedRules.remove(values.get(i))) values.remove(i);
    }

    /**
     * Header checkbox for a rule list: it shows checked only when the list is non-empty and every
     * rule in it is checked.
     */
    private void addRuleSelectionCheck(int x, int y, JsonArray values) {
        boolean all = values.size() > 0;
        for (JsonElement v : values) all &= checkedRules.contains(v);
        // The choice is fixed when the button is built: a click clears all checks if every rule
        // was checked, and checks all rules otherwise.
        final boolean clear = all;
        addButton(x, y, 20, "", b -> {
            syncFields();
            // The click re-reads the list for the current page after syncFields instead of using
            // the array captured when the button was built.
            for (JsonElement v : editingRules()) {
                if (clear) checkedRules.remove(v);
                else checkedRules.add(v);
            }
            method_25426();
        });
        // Styles the most recently added styled button, taken to be the checkbox just created, as
        // a checkbox showing the all-checked state.
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, all));
    }

    private void removeLegacyKeys() { RemnantMsgDocumentService.removeLegacyMessageKeys(draftRoot); }

    private void ensureArray(String key) { RemnantMsgDocumentService.ensureArray(draftRoot, key); }

    private JsonArray array(String key) { return RemnantMsgDocumentService.array(draftRoot, key); }

    /**
     * Keeps each stored selection in range for its current list size, for example after a load or
     * a normalization changes the list lengths.
     */
    private void clampSelections() {
        this.selectedUseCondition = RemnantMsgEditorController.clampIndex(this.selectedUseCondition, array("useConditions").size());
        this.selectedMessageCondition = RemnantMsgEditorController.clampIndex(this.selectedMessageCondition, array("messageConditions").size());
        this.selectedMessageAction = RemnantMsgEditorController.clampIndex(this.selectedMessageAction, array("messageActions").size());
    }

    private int conditionIndex(boolean useConditions) { return useConditions ? this.selectedUseCondition : this.selectedMessageCondition; }

    private void setConditionIndex(boolean useConditions, int index) {
        if (useConditions) this.selectedUseCondition = index;
        else this.selectedMessageCondition = index;
    }

    private String conditionType(JsonObject condition) { return RemnantMsgConditionPanel.type(condition); }

    private String conditionOp(JsonObject condition) { return RemnantMsgConditionPanel.op(condition); }

    private String[] conditionOps(String type) { return RemnantMsgConditionPanel.opsFor(type); }

    private String defaultConditionOp(String type) { return RemnantMsgConditionPanel.defaultOp(type); }

    private String defaultConditionKey(JsonObject condition) { return RemnantMsgConditionPanel.defaultKey(condition); }

    private String defaultConditionValue(JsonObject condition) { return RemnantMsgConditionPanel.defaultValue(condition); }

    private String actionType(JsonObject action) { return RemnantMsgActionPanel.type(action); }

    private String actionOp(JsonObject action) { return RemnantMsgActionPanel.op(action); }

    private String actionOpKey(String type) { return RemnantMsgActionPanel.opKey(type); }

    private String[] actionOps(String type) { return RemnantMsgActionPanel.opsFor(type); }

    private String defaultActionOp(String type) { return RemnantMsgActionPanel.defaultOp(type); }

    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // A scale within 0.01 of 1 draws without changing the pose; otherwise the scale is applied
        // on x and y around both draws and undone afterwards.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            // While a dropdown is open the screen gets mouse coordinates of -1000 so widgets under
            // the dropdown show no hover; the dropdown itself gets the real coordinates.
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.method_51448().method_22909();
    }

    /**
     * Draws one frame in a fixed order: label flows and caption state reset, background and
     * panels, left and main content with base labels, rule boundaries, then either live widgets or
     * a blocking flyout over the obscured controls, and the document state and status captions.
     */
    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.baseLabels.beginFrame();
        this.popupLabels.beginFrame();
        this.activeLabels = this.baseLabels;
        this.completeCaptionSequence = 0;
        this.completeMouseX = mouseX;
        this.completeMouseY = mouseY;
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        RemnantLayout layout = remnantLayout();
        graphics.method_25294(0, 0, screenWidth, screenHeight, -300869600);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, screenWidth - 24, screenHeight - 62, -1256250840, -12959926);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        int panelRight = layout.rightX() + layout.rightW();
        drawPanel(graphics, layout.leftX(), layout.top(), panelRight - layout.leftX(), layout.bottom() - layout.top());
        int dividerHeight = layout.bottom() - layout.top();
        // Places the divider in the middle of the gap between the left column and the main column,
        // at least 1 pixel in. Example: leftX 20, leftW 100, mainX 140 gives a gap of 20 and a
        // divider at 130.
        int leftDividerX = layout.leftX() + layout.leftW() + Math.max(1, (layout.mainX() - layout.leftX() - layout.leftW()) / 2);
        int rightDividerX = layout.mainX() + layout.mainW() + Math.max(1, (layout.rightX() - layout.mainX() - layout.mainW()) / 2);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, leftDividerX, layout.top(), dividerHeight, -11181710);
        drawLeftPanel(graphics, layout);
        drawMainPanel(graphics, layout, mouseX, mouseY);
        this.baseLabels.draw(graphics, this.field_22793);
        drawRulePanelBoundaries(graphics, layout);
        // At most one blocking flyout is drawn, in the order GUI find, load, save as; while one is
        // open the normal widgets are not drawn live.
        boolean blockingFlyout = this.guiFindOpen || this.loadOpen || this.saveAsOpen;
        if (!blockingFlyout) {
            drawFieldBackdrops(graphics);
            renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY);
            boolean alignmentClip = this.baseLabels.clip(graphics, this.alignmentKey);
            // The clip is undone in finally so the clip state is restored even if drawing the
            // buttons throws.
            try {
                this.textAlignmentControl.renderButtons(graphics, this.field_22793, mouseX, mouseY);
            } finally {
                this.baseLabels.unclip(graphics, alignmentClip);
            }
            drawCommandPreviewSuggestions(graphics, mouseX, mouseY);
            if (!this.selectFlyoutKey.isBlank()) drawSelectFlyout(graphics, mouseX, mouseY);

            drawTextStyleMenu(graphics, mouseX, mouseY);
        }
        // A busy message request takes priority, then the never-saved case, then the snapshot
        // comparison that decides between saved and modified.
        String documentState = messageRequest.busy()
                ? remnantText(messageRequest.saving() ? "saving" : "loading")
                : savedSnapshot.isBlank() ? remnantText("not_saved")
                        : savedSnapshot.equals(currentUndoSnapshot()) ? remnantText("saved") : remnantText("modified");
        remnantCaption(graphics, documentState, screenWidth - 250, 20, 220, -7489537, false);
        // The caption width is a multiple of 6 and at least 144. Example: screenWidth 500 gives
        // (500 - 72) / 6 = 71, so a width of 426.
        if (!this.status.isBlank()) remnantCaption(graphics, this.status, 36, screenHeight - 30, Math.max(12, Math.max(24, (screenWidth - 72) / 6) * 6), -5767312, false);
        if (blockingFlyout) {
            // The controls behind the flyout are drawn through renderObscuredControls, and labels
            // are switched to the popup flow so the overlay's captions are drawn in its own layer.
            renderObscuredControls(graphics, mouseX, mouseY, partialTick);
            this.activeLabels = this.popupLabels;
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (this.guiFindOpen) drawGuiFindOverlay(graphics);
                else if (this.loadOpen) drawLoadOverlay(graphics);
                else drawSaveAsOverlay(graphics);
                this.popupLabels.draw(graphics, this.field_22793);
                drawFieldBackdrops(graphics);
                renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        } else if (this.textAlignmentControl.isOpen()) {
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                this.textAlignmentControl.renderFlyout(graphics, this.field_22793, mouseX, mouseY, textAlignmentLabels());
            } finally { EditorFlyoutUi.end(graphics); }
        }
    }

    /**
     * Each label uses its translation key when available and the English text otherwise.
     */
    private static EditorTextAlignmentControl.Labels textAlignmentLabels() {
        return new EditorTextAlignmentControl.Labels(
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.title", "Text alignment"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.left", "Left"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.center", "Center"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.right", "Right"));
    }

    /**
     * Column bounds for the editor; the outer panel spans from leftX to rightX + rightW, between
     * top and bottom.
     */
    @Environment(EnvType.CLIENT)
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        if ("gui".equals(kind)) {
            // A GUI result is dropped unless it matches the pending GUI request; once accepted the
            // tracker and requested path are cleared whether or not the load succeeded.
            if (!guiRequest.accepts(requestId, "load", path)) return;
            guiRequest.clear();
            requestedGuiPath = "";
            // Success only counts when the returned JSON is a GUI of type "remnant_msg".
            if (success && EditorJsonViewer.matchesGuiTypeJson(json, "remnant_msg")) {
                // A preview request opens the preview with the current message text, styles and
                // alignment and returns at once, without storing the GUI path or rebuilding this
                // screen.
                if (pendingGuiPreview) {
                    pendingGuiPreview = false;
                    RemnantMsgViewScreen.openPreview(this, string("message", ""), array("messageStyles").toString(), TextBoxAlignment.from(draftRoot, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT).serializedName(), path, json);
                    return;
                }
                putString("gui", path);
                guiFindOpen = false;
                status = remnantText("gui_selected");
            } else status = remnantText("load_failed") + " " + (message == null ? "" : message);
            method_25426();
            return;
        }
        // Message results of another kind, or that do not match the pending message request, leave
        // the draft untouched.
        if (!"remnant_msg".equals(kind) || !messageRequest.accepts(requestId, "load", path)) return;
        messageRequest.clear();
        awaitingInitialMessage = false;
        if (success) {
            try {
                // Non-object JSON is rejected before mapping; a parse error from JsonParser is
                // also a RuntimeException, so both end in the load_failed status and the old draft
                // is kept.
                if (!JsonParser.parseString(json).isJsonObject()) throw new IllegalArgumentException(remnantText("load_failed"));
                JsonObject loaded = RemnantMsgJsonMapper.readMessageRoot(json, path);
                this.draftRoot = loaded;
                this.loadedFile = ensureJson(path);
                // The loaded document's snapshot becomes the saved baseline, and the undo history
                // restarts from it so undo cannot step back into the previous document.
                savedSnapshot = currentUndoSnapshot();
                undoHistory.reset(savedSnapshot);
                EditorSessionMemory.rememberJsonSourceForActive(kind, loadedFile, "");
                status = remnantText("loaded");
            } catch (RuntimeException invalid) { status = remnantText("load_failed") + " " + invalid.getMessage(); }
        } else status = remnantText("load_failed") + " " + (message == null ? "" : message);
        method_25426();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        // Only the save that matches the pending message request is applied.
        if (!"remnant_msg".equals(kind) || !messageRequest.accepts(requestId, "save", path)) return;
        messageRequest.clear();
        if (success) {
            loadedFile = ensureJson(path);
            // Uses the snapshot taken when the save began, not the current one, so edits made
            // during the save remain marked as modified.
            savedSnapshot = savingSnapshot;
            saveAsDraft = stripJson(path);
            saveAsOpen = false;
            saveAsError = "";
            method_25426();
            EditorSessionMemory.rememberJsonSourceForActive(kind, loadedFile, "");
            // The file list for this kind is requested again so it includes a newly saved path.
            jsonPipeline.requestList(kind);
            status = remnantText("saved");
        } else {
            // On failure the error is shown both as status and inside the save-as flyout, which
            // stays open.
            status = remnantText("save_failed") + " " + (message == null ? "" : message);
            saveAsError = status;
        }
    }

    /**
     * Returns -1 without syncing when a message request is already pending. Otherwise typed text
     * is synced first and the request id is registered, so only the response to this request is
     * later accepted.
     */
    long beginMessageLoad(String path) {
        if (messageRequest.busy()) return -1L;
        syncFields();
        awaitingInitialMessage = true;
        long id = jsonPipeline.requestLoad("remnant_msg", path);
        messageRequest.begin(id, "load", path);
        return id;
    }

    /**
     * Builds the translation key by adding the suffix to the "dochi.remnant.editor." prefix.
     */
    private static String remnantText(String suffix) {
        return DochiGameEditorText.translate("dochi.remnant.editor." + suffix);
    }
}
