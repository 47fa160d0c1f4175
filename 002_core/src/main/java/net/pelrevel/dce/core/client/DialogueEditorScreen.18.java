package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    // Scrolling list that owns each row; rows scrolled out of its view are skipped as drop targets.
    private final Map<Object, FlowList> rowOwners = new IdentityHashMap<>();
    private final DialogueDocument draft;
    private final List<Button> overlayButtons = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();

    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private final ApplyManager applyManager = new ApplyManager();
    private int page;
    private int routeIndex;
    private int choiceIndex;
    private int actionIndex;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private String draggingListType = "";
    private String draggingListOwner = "";
    private int draggingListFromIndex = -1;
    private int draggingListTargetIndex = -1;
    private double draggingListStartX;
    private double draggingListStartY;
    private boolean draggingListMoved;

    @Environment(EnvType.CLIENT)
    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            // A null name is stored as an empty string.
            this.name = name == null ? "" : name;
            this.active = active;
        }

        /**
         * Hit tests include all four edges.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete button is a 16 by 16 box, 6 pixels in from the right edge and 5 down from the
         * top.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return false;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    /**
     * Ends a list drag and applies the reorder. The drag fields are copied into locals first
     * because clearListDrag resets them before the move runs.
     */
    private void finishListDrag() {
        String type = draggingListType;
        String owner = draggingListOwner;
        int from = draggingListFromIndex;
        int target = draggingListTargetIndex;
        // A drop back on the starting index counts as no move, so nothing in the draft is touched.
        boolean moved = draggingListMoved && from != target;
        clearListDrag();
        if (!moved) {
            // The screen is rebuilt even when nothing moved, so the rows drawn during the drag are
            // cleared.
            reopen(page);
            return;
        }
        switch (type) {
            case "node" -> moveNode(from, target);
            case "route" -> {
                JsonArray routes = DialogueDocument.array(currentNode(), "routes");
                moveJsonArrayElement(routes, from, target);
                // The selection follows the moved element to its new index.
                routeIndex = clampIndex(target, routes.size());
            }
            case "choice" -> {
                JsonArray choices = DialogueDocument.array(currentNode(), "choice");
                moveJsonArrayElement(choices, from, target);
                choiceIndex = clampIndex(target, choices.size());
            }
            case "condition" -> {
                JsonArray conditions = conditionsForOwner(owner);
                moveJsonArrayElement(conditions, from, target);
                setConditionIndex(owner, clampIndex(target, conditions.size()));
            }
            case "action" -> {
                JsonObject choice = selectedChoice();
                // With no selected choice there is no action list to reorder, so the drag is
                // dropped and the screen is rebuilt.
                if (choice == null) {
                    reopen(page);
                    return;
                }
                JsonArray actions = DialogueDocument.array(choice, "actions");
                moveJsonArrayElement(actions, from, target);
                actionIndex = clampIndex(target, actions.size());
            }
            default -> {
            }
        }
        reopen(page);
    }

    /**
     * An empty drag type marks "no drag in progress", and -1 marks an unset index. Wheel and
     * Escape handling test the type with isBlank.
     */
    private void clearListDrag() {
        draggingListType = "";
        draggingListOwner = "";
        draggingListFromIndex = -1;
        draggingListTargetIndex = -1;
        draggingListStartX = 0.0;
        draggingListStartY = 0.0;
        draggingListMoved = false;
    }

    /**
     * Moves a node by rebuilding the "nodes" object in the new key order. Gson's JsonObject keeps
     * insertion order, and that order is the node order. Nothing is moved while the node filter is
     * on.
     */
    private void moveNode(int from, int target) {
        if (nodeFilterActive()) {
            return;
        }
        List<String> names = new ArrayList<>(nodeNames());
        // Fewer than two nodes or a source index out of range leaves the draft unchanged.
        if (from < 0 || from >= names.size() || names.size() < 2) {
            return;
        }
        String movedName = names.remove(from);
        // The target is applied to the list after removal and clamped to its end. For example,
        // with [a, b, c], from 0 and target 2, removing gives [b, c], and inserting at 2 gives [b,
        // c, a].
        int destination = clamp(target, 0, names.size());
        names.add(destination, movedName);

        JsonObject existing = draft.nodes();
        JsonObject ordered = new JsonObject();
        for (String name : names) {
            JsonElement value = existing.get(name);
            // A name with no entry in the existing nodes object is left out of the rebuilt one.
            if (value != null) {
                ordered.add(name, value);
            }
        }
        draft.root().add("nodes", ordered);
        // The moved node becomes the current node.
        draft.root().addProperty("current", movedName);
    }

    /**
     * Reorders the array in place rather than replacing it. The array is still reachable from its
     * owning node, so the change shows up in the draft. Null, a single element or a source index
     * out of range leaves it unchanged.
     */
    private void moveJsonArrayElement(JsonArray array, int from, int target) {
        if (array == null || from < 0 || from >= array.size() || array.size() < 2) {
            return;
        }
        List<JsonElement> values = new ArrayList<>(array.size());
        for (JsonElement value : array) {
            values.add(value);
        }
        JsonElement moved = values.remove(from);
        // The target is clamped after removal. For example, with [x, y, z], from 2 and target 0,
        // the result is [z, x, y].
        values.add(clamp(target, 0, values.size()), moved);
        // The array is emptied from the end and refilled, so the same JsonArray instance now holds
        // the new order.
        while (array.size() > 0) {
            array.remove(array.size() - 1);
        }
        for (JsonElement value : values) {
            array.add(value);
        }
    }

    /**
     * Picks the drop index from the mouse Y. Rows scrolled outside their list's viewport are
     * ignored. The first visible row is always taken. A later row replaces it only when the mouse
     * is at or below that row's vertical midpoint. This relies on rows being listed top to bottom.
     * The result is -1 when no row is visible. For example, with rows at y=0 and y=20, each 20
     * high, mouseY 25 gives the first row (midpoint 30), and mouseY 35 gives the second.
     */
    private int nodeDropTarget(double mouseY) {
        int target = -1;
        for (NodeRow row : nodeRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    private int routeDropTarget(double mouseY) {
        int target = -1;
        for (RouteRow row : routeRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    private int choiceDropTarget(double mouseY) {
        int target = -1;
        for (ChoiceRow row : choiceRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    /**
     * Same rule as the other drop targets, but only rows of the given owner count, so conditions
     * cannot be dropped into another owner's list.
     */
    private int conditionDropTarget(double mouseY, String owner) {
        int target = -1;
        for (ConditionRow row : conditionRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || !row.owner.equals(owner)
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    private int actionDropTarget(double mouseY) {
        int target = -1;
        for (ActionRow row : actionRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    /**
     * Returns false only when no flyout or confirm dialog exists. Otherwise every click is
     * consumed, and a click outside all overlays closes the flyouts.
     */
    private boolean handleOverlayClick(double mouseX, double mouseY) {
        if (fileFlyoutRect == null && selectFlyoutRect == null && closeConfirmRect == null
                && deleteConfirmRect == null) {
            return false;
        }
        // The delete confirm dialog is modal. Clicks anywhere other than its two buttons are
        // swallowed.
        if (deleteConfirmOpen) {
            if (deleteConfirmYesRect != null && deleteConfirmYesRect.contains(mouseX, mouseY)) {
                // The target is copied before the confirm state is reset, then passed on to the
                // delete.
                String target = deleteConfirmTarget;
                deleteConfirmOpen = false;
                deleteConfirmTarget = "";
                deleteSelectedDialogueSet(target);
                reopen(page);
                return true;
            }
            if (deleteConfirmCancelRect != null && deleteConfirmCancelRect.contains(mouseX, mouseY)) {
                deleteConfirmOpen = false;
                deleteConfirmTarget = "";
                init();
                return true;
            }
            return true;
        }
        if (closeConfirmOpen) {
            if (closeDiscardRect != null && closeDiscardRect.contains(mouseX, mouseY)) {
                leaveEditorWithoutPrompt();
                return true;
            }
            if (closeCancelRect != null && closeCancelRect.contains(mouseX, mouseY)) {
                closeConfirmOpen = false;
                returnToApplyUiPending = false;
                init();
                return true;
            }
            return true;
        }
        // The scrollbars are checked before the entry cards so a grab on the bar is not read as
        // picking an entry.
        if (selectFlyoutScrollbarContains(mouseX, mouseY)) {
            selectScrollbarGrabOffsetY = selectFlyoutScrollbarGrabOffset(mouseY);
            draggingSelectScrollbar = true;
            updateSelectFlyoutScrollbarDrag(mouseY);
            return true;
        }
        if (fileFlyoutScrollbarContains(mouseX, mouseY)) {
            fileFlyoutScrollbarGrabOffsetY = fileFlyoutScrollbarGrabOffset(mouseY);
            draggingFileFlyoutScrollbar = true;
            updateFileFlyoutScrollbarDrag(mouseY);
            return true;
        }
        for (SelectEntryCard card : selectEntryCards) {
            if (!completeAllows(card, mouseX, mouseY) || !card.contains(mouseX, mouseY)) {
                continue;
            }
            syncSelectSearchField();
            // For sound keys, a click toggles a namespace while the namespace list is open.
            // Otherwise it only stages the value as pending. All other keys apply the value at
            // once and close the flyout.
            if (isSoundSelectKey(selectFlyoutKey) && soundNamespaceListOpen) {
                toggleSoundNamespace(card.value);
            } else if (isSoundSelectKey(selectFlyoutKey)) {
                selectPendingValue = card.value;
            } else {
                // Visible text fields are written back to the draft first so the apply does not
                // overwrite text still being typed.
                syncVisibleFields();
                applyManager.applySelectValue(selectFlyoutKey, card.value);
                selectFlyoutKey = "";
                selectFlyoutScroll = 0;
                selectPendingValue = "";
                selectFlyoutSearch = "";
            }
            reopen(page);
            return true;
        }
        if (isFileFlyoutListMode()) {
            for (ImportEntryCard card : importEntryCards) {
                if (!completeAllows(card, mouseX, mouseY) || !card.contains(mouseX, mouseY)) {
                    continue;
                }
                importSelectedPath = card.path.toString();
                // Only export mode resets the scroll and rebuilds the screen. Other modes just
                // record the chosen path.
                if ("export".equals(fileFlyoutMode)) {
                    fileFlyoutScroll = 0;
                    reopen(page);
                }
                return true;
            }
        }
        for (EditBox box : overlayBoxes) {
            if (completeAllows(box, mouseX, mouseY) && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                return true;
            }
        }
        for (Button overlayButton : overlayButtons) {
            if (completeAllows(overlayButton, mouseX, mouseY) && invokeMouseClicked(overlayButton, mouseX, mouseY, 0)) {
                return true;
            }
        }
        // Clicks inside a flyout that hit nothing are still consumed so the flyout stays open.
        if (fileFlyoutRect != null && fileFlyoutRect.contains(mouseX, mouseY)) {
            return true;
        }
        if (selectFlyoutRect != null && selectFlyoutRect.contains(mouseX, mouseY)) {
            return true;
        }
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        importSelectedPath = "";
        selectFlyoutSearch = "";
        reopen(page);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        if (!draggingListType.isBlank()) {
            return true;
        }
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (textAlignment.wheelFlyout(editorMouseX, editorMouseY, delta)) return true;
        if (completeWheel(editorMouseX, editorMouseY, delta)) return true;
        if (scrollFileFlyout(editorMouseX, editorMouseY, delta)) return true;
        if (scrollSelectFlyout(editorMouseX, editorMouseY, delta)) return true;
        if (isCommandInputFocused() && commandPreviewRect != null
                && commandPreviewRect.contains(editorMouseX, editorMouseY)) {
            if (completeCommandRows.wheel(editorMouseX, editorMouseY, delta)) return true;
        }
        if (scrollBlueprintZoom(editorMouseX, editorMouseY, delta)) return true;
        if (scrollRouteRows(editorMouseX, editorMouseY, delta)) return true;
        if (scrollChoiceRows(editorMouseX, editorMouseY, delta)) return true;
        if (scrollConditionRows(editorMouseX, editorMouseY, delta)) return true;
        if (scrollActionRows(editorMouseX, editorMouseY, delta)) return true;
        if (scrollPageContent(editorMouseX, editorMouseY, delta)) return true;
        Layout l = layout();
        boolean inContentBody = insideContentBody(editorMouseX, editorMouseY, l);
        for (GuiEventListener listener : children()) {
            // Scrollable widgets get the wheel only when the mouse is inside the content body.
            if (isScrollableWidget(listener, l) && !inContentBody) {
                continue;
            }
            if (invokeMouseScrolled(listener, editorMouseX, editorMouseY, scrollX, delta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, this::quickSave)) {
            return true;
        }
        if (handleNodeClipboardShortcut(keyCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            return handleEscapeKey();
        }
        if (handleCommandSuggestionKeyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter in the node name box commits the rename instead of going on to the widget.
            if (isFocusedBox("nodeName")) {
                syncVisibleFields();
                renameCurrentNode(field("nodeName"));
                reopen(page);
                return true;
            }
        }
        if (EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        refreshCommandSuggestions();
        return handleSearchInputRefresh(handled);
    }

    /**
     * Escape closes one layer per press, from the innermost outward: text alignment, node
     * selection drag, list drag, text style menu, close confirm, then the flyouts.
     */
    private boolean handleEscapeKey() {
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return true;
        }
        if (draggingNodeSelection) {
            draggingNodeSelection = false;
            nodeSelectionDragVisited.clear();
            reopen(page);
            return true;
        }
        if (!draggingListType.isBlank()) {
            clearListDrag();
            reopen(page);
            return true;
        }
        if (textStyleRect != null) {
            closeTextStyleMenu();
            return true;
        }
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            init();
            return true;
        }
        if (fileFlyoutMode.isBlank() && selectFlyoutKey.isBlank()) {
            // On page 6, Escape goes back to page 0 instead of asking to close the editor.
            if (page == 6) {
                syncVisibleFields();
                reopen(0);
                return true;
            }
            requestClose();
            return true;
        }
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        importSelectedPath = "";
        selectFlyoutSearch = "";
        reopen(page);
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) return true;
        boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
        refreshCommandSuggestions();
        return handleSearchInputRefresh(handled);
    }

    private boolean handleCommandSuggestionKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isCommandInputFocused()) return false;
        refreshCommandPreviewSuggestions();
        // Up and Down wrap around the list. For example, with 3 suggestions, Up from index 0 gives
        // (0 - 1 + 3) % 3 = 2. The arrows are consumed even when the list is empty.
        if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
            ensureCommandPreviewGuide();
            if (!commandPreviewSuggestions.isEmpty()) {
                if (keyCode == GLFW.GLFW_KEY_DOWN) {
                    commandPreviewSelectedIndex = (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size();
                } else {
                    commandPreviewSelectedIndex = (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size()) % commandPreviewSuggestions.size();
                }
            }
            return true;
        }
        if (!commandPreviewSuggestions.isEmpty()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_TAB)) {
            // In guide-only mode the rows are shown but never inserted.
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(commandPreviewSelectedIndex));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB && !commandPreviewSuggestions.isEmpty()) {
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(0));
            }
            return true;
        }
        return false;
    }

    private boolean handleCommandSuggestionMouseClicked(double mouseX, double mouseY, int button) {
        // Any click inside the preview box is consumed, even when it lands on no row.
        if (!isCommandInputFocused() || commandPreviewRect == null || !commandPreviewRect.contains(mouseX, mouseY)) {
            return false;
        }
        if (completeCommandRows.mouseClicked(mouseX, mouseY, button)) return true;
        int row = completeCommandRows.at(mouseX, mouseY);
        if (button == 0 && row >= 0 && row < commandPreviewSuggestions.size()) {
            commandPreviewSelectedIndex = row;
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(row));
            }
        }
        return true;
    }

    private boolean handleCommandSuggestionMouseScrolled(double delta) {
        return isCommandInputFocused() && commandPreviewRect != null && !commandPreviewSuggestions.isEmpty();
    }

    private void refreshCommandSuggestions() {
        refreshCommandPreviewSuggestions();
    }

    /**
     * Clearing everything when the command box loses focus hides the preview and cancels any
     * pending completion.
     */
    private void refreshCommandPreviewSuggestions() {
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel();
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }
        String query = currentCommandQuery();
        // An unchanged query keeps the current list and selection rather than requesting
        // completions again.
        if (query.equals(commandPreviewQuery)) return;
        commandPreviewQuery = query;
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        // Before the first space, only root command names are offered. Matching is a
        // case-insensitive prefix match, a blank query lists all of them, each name gets a leading
        // "/", and at most 8 are shown.
        if (!query.contains(" ")) {
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            for (String name : rootCommandNames()) {
                if (!lowerQuery.isBlank() && !name.toLowerCase(Locale.ROOT).startsWith(lowerQuery)) continue;
                commandPreviewSuggestions.add("/" + name);
                if (commandPreviewSuggestions.size() >= 8) break;
            }
            updateCommandPreviewSelection();
            return;
        }
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        ensureCommandPreviewGuide();
        // After a space, suggestions come from the client dispatcher and are delivered to
        // acceptCommandCompletion.
        commandCompletion.request(query, dispatcher, source, commandNpcUuid(), this::acceptCommandCompletion);
    }

}
