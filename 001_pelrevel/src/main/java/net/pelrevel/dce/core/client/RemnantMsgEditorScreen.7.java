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

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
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
import net.minecraft.client.gui.GuiGraphics;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final EditorJsonPipeline jsonPipeline;
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private final Object alignmentKey = new Object();
    private int completeCaptionSequence;
    private int completeMouseX;
    private int completeMouseY;

    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private boolean awaitingInitialMessage;
    private String loadedFile = "sample_message.json";
    private String page = "message";

    private String status = "";
    private String selectFlyoutKey = "";
    private boolean loadOpen, guiFindOpen;
    private String requestedGuiPath = "";
    private boolean saveAsOpen;
    /**
     * Identity-based so that two rules with equal JSON content still count as separate checks;
     * JsonElement equality is structural and would merge them.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    private int selectedUseCondition;

    private int selectedMessageCondition;

    private int selectedMessageAction;
    private boolean editListScrollbarDragging;
    private int editListScrollbarGrabOffsetY;
    private boolean draggingMessageTextSelection;

    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    private boolean pendingGuiPreview;
    private String savedSnapshot = "", savingSnapshot = "", saveAsDraft, saveAsError = "";

    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
            int rightW) {}

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json,
            String message) {
        if ("gui".equals(kind)) {
            // Replies whose id, operation or path do not match the outstanding GUI request are
            // stale and ignored without touching state.
            if (!guiRequest.accepts(requestId, "load", path))
                return;
            guiRequest.clear();
            requestedGuiPath = "";
            if (success && EditorJsonViewer.matchesGuiTypeJson(json, "remnant_msg")) {
                // A preview request opens the viewer with the loaded GUI and leaves the document's
                // gui field and the flyout unchanged.
                if (pendingGuiPreview) {
                    pendingGuiPreview = false;
                    RemnantMsgViewScreen.openPreview(this, string("message", ""), array("messageStyles").toString(),
                            TextBoxAlignment.from(draftRoot, TextBoxAlignment.key("message"),
                                    TextBoxAlignment.LEFT).serializedName(),
                            path, json);
                    return;
                }
                putString("gui", path);
                guiFindOpen = false;
                status = remnantText("gui_selected");
            } else
                status = remnantText("load_failed") + " " + (message == null ? "" : message);
            init();
            return;
        }
        if ("remnant_msg".equals(kind) && messageRequest.accepts(requestId, "load", path)) {
            messageRequest.clear();
            awaitingInitialMessage = false;
            if (success) {
                try {
                    // Non-object JSON is rejected here. Malformed text makes the parser throw,
                    // which the RuntimeException handler below reports as a load failure.
                    if (!JsonParser.parseString(json).isJsonObject())
                        throw new IllegalArgumentException(remnantText("load_failed"));
                    JsonObject loaded = RemnantMsgJsonMapper.readMessageRoot(json, path);
                    draftRoot = loaded;
                    loadedFile = ensureJson(path);
                    // The loaded document becomes both the saved baseline and the only undo entry,
                    // so it shows as saved with nothing to undo.
                    savedSnapshot = currentUndoSnapshot();
                    undoHistory.reset(savedSnapshot);
                    EditorSessionMemory.rememberJsonSourceForActive(kind, loadedFile, "");
                    status = remnantText("loaded");
                } catch (RuntimeException invalid) {
                    status = remnantText("load_failed") + " " + invalid.getMessage();
                }
            } else
                status = remnantText("load_failed") + " " + (message == null ? "" : message);
            init();
            return;
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if ("remnant_msg".equals(kind) && messageRequest.accepts(requestId, "save", path)) {
            messageRequest.clear();
            if (success) {
                loadedFile = ensureJson(path);
                // Uses the snapshot taken when the save began, so edits made while the save was in
                // flight still show as modified.
                savedSnapshot = savingSnapshot;
                saveAsDraft = stripJson(path);
                saveAsOpen = false;
                saveAsError = "";
                init();
                EditorSessionMemory.rememberJsonSourceForActive(kind, loadedFile, "");
                jsonPipeline.requestList(kind);
                status = remnantText("saved");
            } else {
                status = remnantText("save_failed") + " " + (message == null ? "" : message);
                // Also fed to the save-as dialog so that it can show why the save failed.
                saveAsError = status;
            }
            return;
        }
    }

    long beginMessageLoad(String path) {
        if (messageRequest.busy()) {
            // Only one message request may be outstanding; -1 tells the caller that nothing was
            // sent.
            return -1L;
        }
        syncFields();
        // Stays true until the matching load reply arrives, whether it succeeds or fails.
        awaitingInitialMessage = true;
        long id = jsonPipeline.requestLoad("remnant_msg", path);
        messageRequest.begin(id, "load", path);
        return id;
    }

    private static String remnantText(String suffix) {
        return DochiGameEditorText.translate("dochi.remnant.editor." + suffix);
    }

    private void switchPage(String nextPage) {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        // Drag states are cleared so that a drag started on one page does not continue on the
        // next.
        draggingMessageTextSelection = false;
        editListScrollbarDragging = false;
        editListScrollbarGrabOffsetY = 0;
        page = nextPage;
        init();
    }

    private void selectEditRow(int index) {
        if ("use_conditions".equals(page))
            selectedUseCondition = index;
        else if ("message_conditions".equals(page))
            selectedMessageCondition = index;
        else if ("message_actions".equals(page))
            selectedMessageAction = index;
    }

    private void deleteSelectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() <= 0)
            return;
        // The index is captured before deletion and then clamped to the new size. If 5 rules drop
        // to 2 and index 4 was selected, the selection becomes 1; an emptied list gives 0.
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        deleteCheckedRules(conditions);
        setConditionIndex(useConditions, clamp(index, 0, Math.max(0, conditions.size() - 1)));
        clampEditListScroll(conditions.size());
        status = remnantText("condition_deleted");
    }

    private void cycleConditionType(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null)
            return;
        put(condition, "type", nextValue(RemnantMsgConditionPanel.typeValues(true), conditionType(condition), "tag"));
        applyConditionDefaults(condition);
        init();
    }

    private void cycleConditionOp(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null)
            return;
        put(condition, "op",
                nextValue(conditionOps(conditionType(condition)), conditionOp(condition),
                        defaultConditionOp(conditionType(condition))));
        init();
    }

    private void cycleActionType() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null)
            return;
        put(action, "type", nextValue(RemnantMsgActionPanel.typeValues(true), actionType(action), "command"));
        applyActionDefaults(action);
        init();
    }

    private void cycleActionOp() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null)
            return;
        // The op field name depends on the action type, so it is looked up before the value is
        // cycled.
        String key = actionOpKey(actionType(action));
        put(action, key,
                nextValue(actionOps(actionType(action)), actionOp(action), defaultActionOp(actionType(action))));
        init();
    }

    private void cycleValue(String key, String[] values, String fallback) {
        putString(key, nextValue(values, string(key, fallback), fallback));
    }

    private JsonObject selectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() == 0)
            return null;
        // The clamped index is written back so later reads agree with the row actually edited.
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        setConditionIndex(useConditions, index);
        JsonElement element = conditions.get(index);
        if (element != null && element.isJsonObject())
            return element.getAsJsonObject();
        // A non-object entry is replaced in the document by a default condition, so reading a
        // selection can change the draft.
        JsonObject replacement = defaultCondition();
        conditions.set(index, replacement);
        return replacement;
    }

    private JsonObject selectedAction() {
        JsonArray actions = array("messageActions");
        if (actions.size() == 0)
            return null;
        // Same rule as for conditions: clamp and store the index, then replace a non-object entry
        // in place.
        selectedMessageAction = clamp(selectedMessageAction, 0, actions.size() - 1);
        JsonElement element = actions.get(selectedMessageAction);
        if (element != null && element.isJsonObject())
            return element.getAsJsonObject();
        JsonObject replacement = defaultAction();
        actions.set(selectedMessageAction, replacement);
        return replacement;
    }

    private JsonObject defaultCondition() {
        return RemnantMsgConditionPanel.defaultCondition();
    }

    private JsonObject defaultAction() {
        return RemnantMsgActionPanel.defaultAction();
    }

    private void applyConditionDefaults(JsonObject condition) {
        RemnantMsgConditionPanel.applyDefaults(condition);
    }

    private void applyActionDefaults(JsonObject action) {
        RemnantMsgActionPanel.applyDefaults(action);
    }

    // Normalizes the document while keeping checked rules checked by their position in each list.
    private void ensureModernSchema() {
        // Checks are recorded as list positions before normalizing, because the normalized root
        // may hold different element objects and identity lookups would then miss them.
        Map<String, List<Integer>> selected = new HashMap<>();
        for (String key : List.of("useConditions", "messageConditions", "messageActions")) {
            JsonArray values = DialogueDocument.array(draftRoot, key);
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < values.size(); i++)
                if (checkedRules.contains(values.get(i)))
                    indices.add(i);
            selected.put(key, indices);
        }
        // Positions past the end of a normalized list are dropped rather than remapped, so a list
        // that shrinks loses those checks.
        draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(draftRoot, loadedFile);
        checkedRules.clear();
        for (Map.Entry<String, List<Integer>> entry : selected.entrySet()) {
            JsonArray values = DialogueDocument.array(draftRoot, entry.getKey());
            for (int index : entry.getValue())
                if (index < values.size())
                    checkedRules.add(values.get(index));
        }
    }

    private JsonArray editingRules() {
        return array("use_conditions".equals(page) ? "useConditions"
                : "message_conditions".equals(page) ? "messageConditions" : "messageActions");
    }

    private void deleteCheckedRules(JsonArray values) {
        // Walks from the end so that removing an element does not shift the indices still to be
        // visited.
        for (int i = values.size() - 1; i >= 0; i--)
            if (checkedRules.remove(values.get(i)))
                values.remove(i);
    }

    private void addRuleSelectionCheck(int x, int y, JsonArray values) {
        // An empty list never counts as all checked, so clicking its box checks everything (which
        // is nothing) instead of clearing.
        boolean all = values.size() > 0;
        for (JsonElement v : values)
            all &= checkedRules.contains(v);
        // The lambda needs an effectively final copy. When every rule is already checked, a click
        // unchecks them all; otherwise it checks them all.
        boolean clear = all;
        addButton(x, y, 20, "", b -> {
            syncFields();
            // The page's current list is read at click time, not the one passed in, so the click
            // acts on whatever the page shows after a rebuild.
            for (JsonElement v : editingRules())
                if (clear)
                    checkedRules.remove(v);
                else
                    checkedRules.add(v);
            init();
        });
        // Styles the last entry of styledButtons, taken to be the checkbox that addButton just
        // created.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, all));
    }

    private void removeLegacyKeys() {
        RemnantMsgDocumentService.removeLegacyMessageKeys(draftRoot);
    }

    private void ensureArray(String key) {
        RemnantMsgDocumentService.ensureArray(draftRoot, key);
    }

    private JsonArray array(String key) {
        return RemnantMsgDocumentService.array(draftRoot, key);
    }

    private void clampSelections() {
        selectedUseCondition = RemnantMsgEditorController.clampIndex(selectedUseCondition, array("useConditions").size());
        selectedMessageCondition = RemnantMsgEditorController.clampIndex(selectedMessageCondition,
                array("messageConditions").size());
        selectedMessageAction = RemnantMsgEditorController.clampIndex(selectedMessageAction,
                array("messageActions").size());
    }

    private int conditionIndex(boolean useConditions) {
        return useConditions ? selectedUseCondition : selectedMessageCondition;
    }

    private void setConditionIndex(boolean useConditions, int index) {
        if (useConditions)
            selectedUseCondition = index;
        else
            selectedMessageCondition = index;
    }

    private String conditionType(JsonObject condition) {
        return RemnantMsgConditionPanel.type(condition);
    }

    private String conditionOp(JsonObject condition) {
        return RemnantMsgConditionPanel.op(condition);
    }

    private String[] conditionOps(String type) {
        return RemnantMsgConditionPanel.opsFor(type);
    }

    private String defaultConditionOp(String type) {
        return RemnantMsgConditionPanel.defaultOp(type);
    }

    private String defaultConditionKey(JsonObject condition) {
        return RemnantMsgConditionPanel.defaultKey(condition);
    }

    private String defaultConditionValue(JsonObject condition) {
        return RemnantMsgConditionPanel.defaultValue(condition);
    }

    private String actionType(JsonObject action) {
        return RemnantMsgActionPanel.type(action);
    }

    private String actionOp(JsonObject action) {
        return RemnantMsgActionPanel.op(action);
    }

    private String actionOpKey(String type) {
        return RemnantMsgActionPanel.opKey(type);
    }

    private String[] actionOps(String type) {
        return RemnantMsgActionPanel.opsFor(type);
    }

    private String defaultActionOp(String type) {
        return RemnantMsgActionPanel.defaultOp(type);
    }

    // Renders in editor coordinates; an open dropdown hides the mouse from the screen beneath it.
    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        double scale = renderScale();
        // Mouse coordinates are converted to editor space first, so hit tests below match the
        // scaled drawing.
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // A scale within 0.01 of 1 skips the pose transform.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            // While a dropdown is open, the screen beneath gets an off-screen mouse position so
            // nothing under the dropdown shows hover. The dropdown itself gets the real position.
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                    EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Both label flows are reset every frame, and captions go to the base layer until a flyout
        // takes over.
        baseLabels.beginFrame();
        popupLabels.beginFrame();
        activeLabels = baseLabels;
        completeCaptionSequence = 0;
        completeMouseX = mouseX;
        completeMouseY = mouseY;
        int screenWidth = editorWidth(), screenHeight = editorHeight();
        RemnantLayout layout = remnantLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xEE111820);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, screenWidth - 24, screenHeight - 62, 0xB51F2228,
                0xFF3A3F4A);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        int panelRight = layout.rightX() + layout.rightW();
        drawPanel(graphics, layout.leftX(), layout.top(), panelRight - layout.leftX(),
                layout.bottom() - layout.top());
        int dividerHeight = layout.bottom() - layout.top();
        // Each divider sits halfway across the gap between panels, at least 1 pixel past the left
        // panel. For example, leftX 20, leftW 200 and mainX 230 leave a 10-pixel gap, so the
        // divider is at 225.
        int leftDividerX = layout.leftX() + layout.leftW()
                + Math.max(1, (layout.mainX() - layout.leftX() - layout.leftW()) / 2);
        int rightDividerX = layout.mainX() + layout.mainW()
                + Math.max(1, (layout.rightX() - layout.mainX() - layout.mainW()) / 2);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, leftDividerX, layout.top(), dividerHeight, 0xFF556172);
        drawLeftPanel(graphics, layout);
        drawMainPanel(graphics, layout, mouseX, mouseY);
        baseLabels.draw(graphics, font);
        drawRulePanelBoundaries(graphics, layout);
        // A blocking flyout replaces normal widget rendering; the controls beneath are drawn
        // through renderObscuredControls instead.
        boolean blockingFlyout = guiFindOpen || loadOpen || saveAsOpen;
        if (!blockingFlyout) {
            drawFieldBackdrops(graphics);
            renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY);
            // The clip is undone in finally so that a failure while drawing the buttons cannot
            // leave it active for the rest of the frame.
            boolean alignmentClip = baseLabels.clip(graphics, alignmentKey);
            try {
                textAlignmentControl.renderButtons(graphics, font, mouseX, mouseY);
            } finally {
                baseLabels.unclip(graphics, alignmentClip);
            }
            drawCommandPreviewSuggestions(graphics, mouseX, mouseY);
            if (!selectFlyoutKey.isBlank())
                drawSelectFlyout(graphics, mouseX, mouseY);
            drawTextStyleMenu(graphics, mouseX, mouseY);
        }
        // Precedence: a busy request wins, then a blank baseline (never saved), then a comparison
        // with the saved snapshot.
        String documentState = messageRequest.busy() ? remnantText(messageRequest.saving() ? "saving" : "loading")
                : savedSnapshot.isBlank() ? remnantText("not_saved")
                        : savedSnapshot.equals(currentUndoSnapshot()) ? remnantText("saved") : remnantText("modified");
        remnantCaption(graphics, documentState, screenWidth - 250, 20, 220, 0xFF8DB7FF, false);
        if (!status.isBlank()) {
            remnantCaption(graphics, status, 36, screenHeight - 30,
                    Math.max(12, Math.max(24, (screenWidth - 72) / 6) * 6), 0xFFA7FF70, false);
        }
        if (blockingFlyout) {
            renderObscuredControls(graphics, mouseX, mouseY, partialTick);
            // Captions drawn from here on go to the popup layer, which is drawn above the obscured
            // controls.
            activeLabels = popupLabels;
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (guiFindOpen)
                    drawGuiFindOverlay(graphics);
                else if (loadOpen)
                    drawLoadOverlay(graphics);
                else
                    drawSaveAsOverlay(graphics);
                popupLabels.draw(graphics, font);
                drawFieldBackdrops(graphics);
                renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY);
            } finally {
                // Always paired with begin, even if an overlay throws, so the flyout state does
                // not leak into the next frame.
                EditorFlyoutUi.end(graphics);
            }
        } else if (textAlignmentControl.isOpen()) {
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                textAlignmentControl.renderFlyout(graphics, font, mouseX, mouseY, textAlignmentLabels());
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private static EditorTextAlignmentControl.Labels textAlignmentLabels() {
        return new EditorTextAlignmentControl.Labels(DochiGameEditorText
                        .translateOrFallback("dochi.text_alignment.title", "Text alignment"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.left", "Left"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.center", "Center"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.right", "Right"));
    }
}
