package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueEditorDirtyTracker;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.pelrevel.dce.core.dialogue.DialogueNodeCopyService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private boolean dialogueSetPasteTargetSelected;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> nodeSelectionDragVisited = new LinkedHashSet<>();
    private boolean draggingNodeSelection;
    private boolean nodeSelectionDragTargetState;
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private String clipboardList = "";
    private String clipboardOwner = "";
    private int page;
    private int nodeListOffset;
    private String nodeSearch = "";
    private String linkedNodeAnchor = "";
    private int routeIndex;
    private int choiceIndex;
    private int actionIndex;
    private boolean setsCollapsed;
    private String fileFlyoutMode;
    private String selectFlyoutKey;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean serverDefaultsRequested;
    private boolean defaultDialogueGuiChecked;
    private boolean forceClosing;
    private long pendingServerSaveRequestId;
    private String pendingServerSaveSnapshot = "";
    private boolean closeAfterPendingSave;

    @Environment(value = EnvType.CLIENT)
    private static final class NodeRow {
        final int index;
        final String name;
        final boolean active;
        int x;
        int y;
        int width;
        int height;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.name = name == null ? "" : name;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= (double)this.x && mouseX <= (double)(this.x + this.width) && mouseY >= (double)this.y && mouseY <= (double)(this.y + this.height);
        }
    }

    /**
     * Protected when storage marks the name as a protected default, or when its folder is the same
     * file as the "default_set" folder, which catches another name that resolves to that folder.
     * Any I/O or runtime error while resolving treats the set as not protected.
     */
    private boolean isProtectedDialogueSet(String setName) {
        String raw = setFolderName(setName);
        if (ServerJsonStorage.isProtectedDefault("dialogue_set", raw)) {
            return true;
        }
        try {
            Path target = this.safeDialogueSetFolder(raw);
            Path protectedDir = this.safeDialogueSetFolder("default_set");
            return Files.exists(target) && Files.exists(protectedDir) && Files.isSameFile(target, protectedDir);
        }
        catch (IOException | RuntimeException error) {
            return false;
        }
    }

    private JsonObject blueprintPositions() {
        return DialogueDocument.object(this.draft.root(), "blueprintNodePositions");
    }

    /**
     * Keys have the form "<set folder>/<sanitized node name>", so the same node name in two sets
     * gets separate positions.
     */
    private String blueprintPositionKey(String setName, String nodeName) {
        return DialogueEditorScreen.setFolderName(setName) + "/" + DialogueEditorScreen.sanitizeName(nodeName);
    }

    /**
     * Returns the fallback when the entry is missing, is not an object, lacks the field, or holds
     * a value getAsInt cannot read, such as a string like "abc".
     */
    private int blueprintStoredInt(String posKey, String key, int fallback) {
        JsonObject map = this.blueprintPositions();
        JsonElement posEl = map.get(posKey);
        if (posEl == null || !posEl.isJsonObject()) {
            return fallback;
        }
        JsonObject object = posEl.getAsJsonObject();
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return value.getAsInt();
        }
        catch (RuntimeException error) {
            return fallback;
        }
    }

    /**
     * The key uses the set the node belongs to now, so moving a node to another set leaves its old
     * position under the old key.
     */
    private void storeBlueprintPosition(String nodeName, int x, int y) {
        String setName = this.setNameOf(this.nodeByName(nodeName));
        JsonObject point = DialogueDocument.object(this.blueprintPositions(), this.blueprintPositionKey(setName, nodeName));
        point.addProperty("x", Integer.valueOf(x));
        point.addProperty("y", Integer.valueOf(y));
    }

    /**
     * Only nodes whose set equals setName are exported. Only their positions go along. Shared
     * sections are deep-copied so later edits to the payload do not change the draft.
     */
    private JsonObject exportSetPayload(String setName) {
        JsonObject root = new JsonObject();
        root.addProperty("format", "dochi_rpg_maker.dialogue_set");
        root.addProperty("version", (Number)1);
        root.addProperty("setName", setName);
        root.addProperty("enabled", Boolean.valueOf(this.draft.enabled));
        root.add("globals", DialogueDocument.object(this.draft.root(), "globals").deepCopy());
        root.add("globalCompatibility", DialogueDocument.object(this.draft.root(), "globalCompatibility").deepCopy());
        root.add("dialogueDefaultGui", DialogueDocument.object(this.draft.root(), "dialogueDefaultGui").deepCopy());
        JsonObject nodes = new JsonObject();
        for (String name : this.nodeNames()) {
            JsonObject node = this.nodeByName(name);
            if (!setName.equals(this.setNameOf(node))) continue;
            nodes.add(name, node.deepCopy());
        }
        root.add("nodes", nodes);
        JsonObject exportPositions = new JsonObject();
        JsonObject positions = this.blueprintPositions();
        for (String name : nodes.keySet()) {
            String posKey = this.blueprintPositionKey(setName, name);
            JsonElement position = positions.get(posKey);
            if (position == null || !position.isJsonObject()) continue;
            exportPositions.add(posKey, position.deepCopy());
        }
        root.add("blueprintNodePositions", exportPositions);
        root.addProperty("current", this.currentName());
        return root;
    }

    /**
     * Replaces the whole draft with one set: the registry gets only this set and the nodes object
     * is rebuilt. Both input checks throw before the draft is touched; only the selection and
     * paste-highlight state is cleared by then.
     */
    private void importSetPayload(JsonObject source, Path sourcePath) {
        if (source == null) {
            throw new IllegalArgumentException("empty set payload");
        }
        this.dialogueSetPasteTargetSelected = false;
        this.selectedNodeNames.clear();
        this.recentlyPastedNodeNames.clear();
        this.recentlyPastedUntil = 0L;
        String imported = DialogueDocument.string(source, "setName", "");
        // The set name comes from "setName", then the source file name, then the current set, and
        // is sanitized last.
        if (imported.isBlank() && sourcePath != null && sourcePath.getFileName() != null) {
            imported = sourcePath.getFileName().toString();
        }
        if (imported.isBlank()) {
            imported = this.currentSetName();
        }
        imported = DialogueEditorScreen.sanitizeSetName(imported);
        JsonObject rawNodes = DialogueDocument.object(source, "nodes");
        if (rawNodes.size() == 0) {
            throw new IllegalArgumentException("set has no nodes");
        }
        JsonObject rebuiltNodes = new JsonObject();
        JsonArray registry = new JsonArray();
        registry.add(imported);
        this.draft.root().add("setRegistry", registry);
        this.draft.root().addProperty("selectedSetScope", imported);
        if (source.has("globals") && source.get("globals").isJsonObject()) {
            this.draft.root().add("globals", source.get("globals").getAsJsonObject().deepCopy());
        }
        if (source.has("globalCompatibility") && source.get("globalCompatibility").isJsonObject()) {
            this.draft.root().add("globalCompatibility", source.get("globalCompatibility").getAsJsonObject().deepCopy());
        }
        if (source.has("dialogueDefaultGui") && source.get("dialogueDefaultGui").isJsonObject()) {
            this.draft.root().add("dialogueDefaultGui", source.get("dialogueDefaultGui").getAsJsonObject().deepCopy());
        }
        if (source.has("blueprintNodePositions") && source.get("blueprintNodePositions").isJsonObject()) {
            this.draft.root().add("blueprintNodePositions", source.get("blueprintNodePositions").getAsJsonObject().deepCopy());
        }
        HashMap<String, String> rename = new HashMap<String, String>();
        ArrayList<String> importedNames = new ArrayList<String>();
        for (String oldName : rawNodes.keySet()) {
            JsonElement value = rawNodes.get(oldName);
            // Entries that are not objects are skipped, so they never get a rename entry.
            if (value == null || !value.isJsonObject()) continue;
            String sanitized = DialogueEditorScreen.sanitizeName(oldName);
            if (sanitized.isBlank()) {
                sanitized = "dialogue";
            }
            // Two source names that sanitize to the same key would overwrite each other, so the
            // later one gets a numbered suffix.
            String newName = rebuiltNodes.has(sanitized) ? this.uniqueImportedNodeName(rebuiltNodes, sanitized) : sanitized;
            JsonObject node = value.getAsJsonObject().deepCopy();
            this.normalizeImportedNode(node);
            DialogueDocument.object(node, "meta").addProperty("setName", imported);
            rebuiltNodes.add(newName, node);
            rename.put(oldName, newName);
            importedNames.add(newName);
        }
        this.draft.root().add("nodes", rebuiltNodes);
        // Must run after the new nodes are stored, because references are looked up through
        // nodeByName on the draft.
        this.updateImportedReferences(rename, importedNames);
        String importedCurrent = DialogueDocument.string(source, "current", "");
        // The stored current name is mapped through the rename table. If it is missing, the
        // fallback order is the set's start node, then the first imported node, then the previous
        // current name.
        String current = rename.getOrDefault(importedCurrent, "");
        if (current.isBlank()) {
            current = this.findStartNodeName(imported);
        }
        if (current == null || current.isBlank()) {
            current = importedNames.isEmpty() ? this.currentName() : importedNames.get(0);
        }
        this.draft.root().addProperty("selectedSetScope", imported);
        this.draft.root().addProperty("current", current);
    }

    /**
     * Suffixes start at max(2, size + 1) and count upward until free. With three keys including
     * "intro", it tries "intro_4", then "intro_5". The loop ends because the key set is finite.
     */
    private String uniqueImportedNodeName(JsonObject existing, String baseName) {
        String base = DialogueEditorScreen.sanitizeName(baseName);
        if (base.isBlank()) {
            base = "dialogue";
        }
        if (!existing.has(base)) {
            return base;
        }
        int index = Math.max(2, existing.size() + 1);
        String candidate;
        while (existing.has(candidate = base + "_" + index++)) {
        }
        return candidate;
    }

    /**
     * Rewrites route "goto" targets and choice actions of type "goto" whose target was renamed.
     * Targets outside the rename table are left as they are.
     */
    private void updateImportedReferences(Map<String, String> rename, List<String> importedNames) {
        if (rename.isEmpty()) {
            return;
        }
        for (String name : importedNames) {
            JsonObject node = this.nodeByName(name);
            for (JsonElement element : DialogueDocument.array(node, "routes")) {
                if (!element.isJsonObject()) continue;
                JsonObject route = element.getAsJsonObject();
                String target = DialogueDocument.string(route, "goto", "");
                if (!rename.containsKey(target)) continue;
                route.addProperty("goto", rename.get(target));
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) continue;
                for (JsonElement actionElement : DialogueDocument.array(choiceElement.getAsJsonObject(), "actions")) {
                    JsonObject action;
                    String target;
                    if (!actionElement.isJsonObject() || !"goto".equals(DialogueDocument.string(action = actionElement.getAsJsonObject(), "type", "")) || !rename.containsKey(target = DialogueDocument.string(action, "value", ""))) continue;
                    action.addProperty("value", rename.get(target));
                }
            }
        }
    }

    private Path gameDirectory() {
        Minecraft client = Minecraft.getInstance();
        // Falls back to the working directory when there is no client instance.
        return client == null ? Path.of(".") : client.gameDirectory.toPath();
    }

    /**
     * Each request happens at most once per screen instance.
     */
    private void requestEditorDefaultsIfNeeded() {
        if (!this.serverDefaultsRequested) {
            this.serverDefaultsRequested = true;
            this.jsonPipeline.requestLoad("settings", "defaults.json");
        }
        if (!this.defaultDialogueGuiChecked) {
            this.defaultDialogueGuiChecked = true;
            // Default GUI values are applied only while there are no unsaved edits. The snapshot
            // and undo history are then reset so this change does not count as dirty or as an undo
            // step.
            if (this.savedSnapshot.equals(this.currentSnapshot()) && this.dialogueGuiLooksUnset()) {
                EditorDefaultSettings.applyDefaultDialogueGui(this.draft.root());
                this.savedSnapshot = this.currentSnapshot();
                this.undoHistory.reset(this.savedSnapshot);
            }
        }
    }

    private void setCurrentDialogueGuiAsDefault() {
        this.syncVisibleFields();
        JsonObject current = DialogueDocument.object(this.draft.root(), "dialogueDefaultGui");
        this.editorDefaults = EditorDefaultSettings.withDefaultDialogueGui(this.editorDefaults, current);
        EditorDefaultSettings.setClientRoot(this.editorDefaults);
        String name = DialogueEditorScreen.firstNonBlank(DialogueDocument.string(current, "guiJsonPath", ""), DialogueDocument.string(current, "guiJsonFileName", "default_dialogue_gui.json"));
        this.jsonPipeline.save("settings", "defaults.json", EditorDefaultSettings.toJson(this.editorDefaults));
        this.showStatus("[system] saving default dialogue GUI: " + name);
        this.reopen(this.page);
    }

    /**
     * A blank name or either placeholder file name, compared case-insensitively, counts as unset.
     */
    private boolean dialogueGuiLooksUnset() {
        JsonObject gui = DialogueDocument.object(this.draft.root(), "dialogueDefaultGui");
        String name = DialogueEditorScreen.firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""), DialogueDocument.string(gui, "guiJsonFileName", ""));
        return name.isBlank() || "default_dialogue_gui.json".equalsIgnoreCase(name) || "sample_gui.json".equalsIgnoreCase(name);
    }

    private void showStatus(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.player != null) {
            client.player.displayClientMessage(DochiGameEditorText.literal(message), false);
        }
    }

    /**
     * Keys starting with "screen." or "dochi." are used as given; anything else goes under the
     * dialogue editor prefix. A null key becomes the bare prefix.
     */
    private String tr(String keyOrSuffix, String fallback) {
        String key = keyOrSuffix == null ? "" : keyOrSuffix.trim();
        if (key.startsWith("screen.") || key.startsWith("dochi.")) {
            return DochiGameEditorText.translateOrFallback(key, fallback);
        }
        return DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue." + key, fallback);
    }

    private void selectDialogueSetPanelPasteTarget() {
        // Already selected, collapsed, modal open, or page 6 is a no-op, which avoids a redundant
        // reopen.
        if (this.hasModalOverlay() || this.setsCollapsed || this.page == 6 || this.dialogueSetPasteTargetSelected) {
            return;
        }
        this.dialogueSetPasteTargetSelected = true;
        this.showStatus(this.tr("paste_target_selected", "Dialogue Sets panel selected as paste target.") + " " + this.currentSetName());
        this.reopen(this.page);
    }

    private void selectAllNodes() {
        this.selectedNodeNames.clear();
        this.selectedNodeNames.addAll(this.visibleNodeNames());
        this.showStatus(this.tr("selected_nodes", "Selected nodes:") + " " + this.selectedNodeNames.size());
        this.reopen(this.page);
    }

    private void clearNodeSelection() {
        this.selectedNodeNames.clear();
        this.showStatus(this.tr("selection_cleared", "Node selection cleared."));
        this.reopen(this.page);
    }

    private void copySelectedNodes() {
        this.syncVisibleFields();
        List<String> selected = this.orderedNodeNamesForCopy();
        DialogueNodeCopyService.ClipboardData copied = DialogueNodeCopyService.capture(this.draft, selected, this.currentSetName(), this.blueprintPositions());
        if (copied.isEmpty()) {
            this.showStatus(this.tr("copy_empty", "Add a dialogue node before copying."));
            return;
        }
        DialogueNodeClipboard.set(copied);
        this.showStatus(this.tr("copied_nodes", "Copied nodes:") + " " + copied.size());
        this.reopen(this.page);
    }

    private void pasteCopiedNodes() {
        if (!this.dialogueSetPasteTargetSelected) {
            this.showStatus(this.tr("select_paste_target", "Click inside the Dialogue Sets panel to select the paste target."));
            return;
        }
        if (DialogueNodeClipboard.isEmpty()) {
            this.showStatus(this.tr("clipboard_empty", "No copied dialogue nodes to paste."));
            return;
        }
        this.syncVisibleFields();
        // Recorded before pasting so one undo restores the state before the paste.
        this.undoHistory.record(this.currentSnapshot());
        DialogueNodeCopyService.PasteResult result = DialogueNodeCopyService.paste(this.draft, DialogueNodeClipboard.data(), this.currentSetName(), this.blueprintPositions(), DialogueNodeClipboard.nextPasteOrdinal(this.currentSetName()));
        if (result.isEmpty()) {
            this.showStatus(this.tr("clipboard_empty", "No copied dialogue nodes to paste."));
            return;
        }
        // Search and link filter are cleared so the pasted nodes are guaranteed to appear in the
        // list that gets scrolled below.
        this.nodeSearch = "";
        this.linkedNodeAnchor = "";
        this.resetNodeFilterScroll();
        String pastedCurrent = result.pastedNames().get(0);
        this.draft.root().addProperty("current", pastedCurrent);
        // Pasted nodes may carry a start flag; this keeps a single start node.
        this.enforceSingleStart();
        this.draft.clamp();
        this.resetNestedSelection();
        this.selectedNodeNames.clear();
        this.recentlyPastedNodeNames.clear();
        this.recentlyPastedNodeNames.addAll(result.pastedNames());
        // Pasted nodes stay highlighted for 2.5 seconds after the paste.
        this.recentlyPastedUntil = System.currentTimeMillis() + 2500L;
        int pastedIndex = this.nodeNames().indexOf(pastedCurrent);
        if (pastedIndex >= 0) {
            this.nodeListOffset = pastedIndex;
        }
        this.showStatus(this.tr("pasted_nodes", "Pasted nodes; save to apply at runtime:") + " " + result.pastedNames().size());
        this.reopen(this.page);
    }

    /**
     * Output follows the visible list order, not click order. With nothing selected, it falls back
     * to the current node, but only if that node is visible.
     */
    private List<String> orderedNodeNamesForCopy() {
        List<String> visible = this.visibleNodeNames();
        ArrayList<String> out = new ArrayList<String>();
        for (String name : visible) {
            if (!this.selectedNodeNames.contains(name)) continue;
            out.add(name);
        }
        if (out.isEmpty()) {
            String current = this.currentName();
            if (visible.contains(current)) {
                out.add(current);
            }
        }
        return out;
    }

    /**
     * Selection is limited to visible nodes, while the paste highlight only drops nodes that no
     * longer exist.
     */
    private void pruneNodeSelection() {
        if (!this.linkedNodeAnchor.isBlank() && !this.draft.nodes().has(this.linkedNodeAnchor)) {
            this.linkedNodeAnchor = "";
        }
        this.selectedNodeNames.retainAll(new LinkedHashSet<String>(this.visibleNodeNames()));
        this.recentlyPastedNodeNames.retainAll(new LinkedHashSet<String>(this.nodeNames()));
    }

    /**
     * Starts only while Screen.hasShiftDown() holds. The drag sets every row it crosses to the
     * opposite of the first row's state, so a drag selects or deselects uniformly.
     */
    private boolean beginNodeSelectionDrag(double mouseX, double mouseY) {
        if (!Screen.hasShiftDown() || this.setsCollapsed || this.hasModalOverlay()) {
            return false;
        }
        // Row bounds are inclusive, so a point on a shared edge matches two rows; the first in
        // list order wins.
        for (NodeRow row : this.nodeRows) {
            if (!this.completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            this.nodeSelectionDragTargetState = !this.selectedNodeNames.contains(row.name);
            this.nodeSelectionDragVisited.clear();
            this.draggingNodeSelection = true;
            this.applyNodeSelectionRow(row);
            return true;
        }
        return false;
    }

    private void updateNodeSelectionDrag(double mouseX, double mouseY) {
        for (NodeRow row : this.nodeRows) {
            if (!this.completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            this.applyNodeSelectionRow(row);
            return;
        }
    }

    private void applyNodeSelectionRow(NodeRow row) {
        // Each row is applied once per drag, so moving back over a row does not flip it again.
        if (row == null || !this.nodeSelectionDragVisited.add(row.name)) {
            return;
        }
        if (this.nodeSelectionDragTargetState) {
            this.selectedNodeNames.add(row.name);
        } else {
            this.selectedNodeNames.remove(row.name);
        }
    }

    private void finishNodeSelectionDrag() {
        this.draggingNodeSelection = false;
        this.nodeSelectionDragVisited.clear();
        this.reopen(this.page);
    }

    private boolean handleNodeClipboardShortcut(int keyCode, int modifiers) {
        // The list clipboard takes precedence over node copy and paste.
        if (this.handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        // Bit 2 is the GLFW control modifier; 67 and 86 are the GLFW codes for C and V.
        boolean control = (modifiers & 2) != 0;
        if (!control || this.anyEditorFieldFocused() || this.hasModalOverlay()) {
            return false;
        }
        if (keyCode == 67) {
            this.copySelectedNodes();
            return true;
        }
        if (keyCode == 86) {
            this.pasteCopiedNodes();
            return true;
        }
        return false;
    }

    private boolean handleListClipboard(int key, int modifiers) {
        // Every list is edited on the current node, so nothing happens without one.
        if (this.clipboardList.isBlank() || this.anyEditorFieldFocused() || this.hasModalOverlay() || !EditorListClipboard.shortcut(this, key, modifiers)) {
            return false;
        }
        JsonArray list;
        int active;
        String clipboardType;
        if (this.currentNode() == null) {
            return false;
        }
        this.syncVisibleFields();
        switch (this.clipboardList) {
            case "choice": {
                if (this.page != 3) {
                    return false;
                }
                list = DialogueDocument.array(this.currentNode(), "choice");
                active = this.choiceIndex;
                clipboardType = "dialogue.choice";
                break;
            }
            case "route": {
                if (this.page != 2) {
                    return false;
                }
                list = DialogueDocument.array(this.currentNode(), "routes");
                active = this.routeIndex;
                clipboardType = "dialogue.route";
                break;
            }
            case "condition": {
                // Node conditions live on page 0, route conditions on page 2, choice conditions on page 3.
                int targetPage = this.clipboardOwner.equals("node") ? 0 : (this.clipboardOwner.equals("route") ? 2 : 3);
                if (this.page != targetPage) {
                    return false;
                }
                list = this.conditionsForOwner(this.clipboardOwner);
                active = this.conditionIndex(this.clipboardOwner);
                clipboardType = "drm.conditions";
                break;
            }
            case "action": {
                if (this.page != 3 || this.selectedChoice() == null) {
                    return false;
                }
                list = DialogueDocument.array(this.selectedChoice(), "actions");
                active = this.actionIndex;
                clipboardType = "dialogue.action";
                break;
            }
            default: {
                return false;
            }
        }
        // Identity-based set, because JsonElement equality is structural and two rows with equal
        // content must stay distinct.
        Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (JsonElement element : list) {
            if (!this.checkedRows.contains(element)) continue;
            checked.add(element);
        }
        // Key 67 copies; any other key accepted by EditorListClipboard.shortcut pastes.
        if (key == 67) {
            EditorListClipboard.copy(clipboardType, EditorListClipboard.targets(list, checked, active));
            return true;
        }
        JsonArray clipboard = EditorListClipboard.read(clipboardType);
        for (JsonElement pasted : clipboard) {
            // Pasted elements are appended at the end, and their checked state is toggled.
            list.add(pasted);
            this.checkedRows.toggle(pasted);
        }
        this.reopen(this.page);
        return true;
    }

    private boolean anyEditorFieldFocused() {
        for (EditBox box : this.boxes.values()) {
            if (!this.isFocusedWidget(box)) continue;
            return true;
        }
        for (MultiLineEditBox box : this.multilineBoxes.values()) {
            if (!this.isFocusedWidget(box)) continue;
            return true;
        }
        return false;
    }

    private void requestClose() {
        this.returnToApplyUiPending = false;
        this.requestLeaveEditor();
    }

    private void requestApplyUi() {
        if (this.entityId < 0) {
            return;
        }
        this.returnToApplyUiPending = true;
        this.requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        this.syncVisibleFields();
        String current = this.currentSnapshot();
        // If a server save for exactly the current content is still pending, closing waits for it
        // instead of prompting.
        if (this.pendingServerSaveRequestId > 0L && !this.pendingServerSaveSnapshot.isBlank() && current.equals(this.pendingServerSaveSnapshot)) {
            this.closeAfterPendingSave = true;
            return;
        }
        // Unsaved changes open the confirm dialog and close any open flyout.
        if (DialogueEditorDirtyTracker.isDirty(this.savedSnapshot, current)) {
            this.closeConfirmOpen = true;
            this.fileFlyoutMode = "";
            this.selectFlyoutKey = "";
            this.init();
            return;
        }
        this.leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        // Leaving toward the NPC apply screen clears its own pending flag and the confirm dialog
        // first.
        if (this.returnToApplyUiPending) {
            this.returnToApplyUiPending = false;
            this.closeConfirmOpen = false;
            DochiGameEditorClient.returnToNpcApplyScreen(this.entityId);
            return;
        }
        this.closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        // Set before onClose is called, so the flag is already true while that call runs.
        this.forceClosing = true;
        this.onClose();
    }
}
