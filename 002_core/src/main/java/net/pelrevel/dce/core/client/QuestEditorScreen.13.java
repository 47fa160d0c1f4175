package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.pelrevel.dce.core.quest.QuestPackSnapshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {

    private final int entityId;
    private final DialogueDocument returnDocument;
    private final QuestEditorSession session =
            new QuestEditorSession(QuestEditorDocument.defaults());
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final EditorLabelList completeLoadRows = new EditorLabelList();
    private final EditorLabelList completeDiagnosticRows = new EditorLabelList();
    private final List<PackEntry> packEntries = new ArrayList<>();
    private final List<ExternalEntry> externalEntries = new ArrayList<>();
    private final Set<String> checkedTree = new LinkedHashSet<>();
    /**
     * Gson elements compare by content, so two identical objectives would count as one entry in a
     * normal set. Identity sets keep each checked element apart, even when its duplicate has the
     * same fields.
     */
    private final Set<JsonElement> checkedObjectives =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<JsonElement> checkedRewards =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<JsonElement> checkedActions =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean treeClipboardFocus = true;
    private final Set<String> expandedChapters = new LinkedHashSet<>();
    private final Set<String> externalSelection = new LinkedHashSet<>();

    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private LoadSource loadSource = LoadSource.DRM;
    private ConfirmMode confirmMode = ConfirmMode.NONE;
    private Overlay confirmReturnOverlay = Overlay.NONE;

    private String loadSearch = "";
    private String selectedPack = "";
    private int selectedActionIndex;
    private int workspaceScroll;
    private int rewardScroll;
    private int actionScroll;
    private int detailScroll;
    private int loadScroll;
    private QuestPackSnapshot pendingExternalSnapshot;
    private String pendingNativePack = "";
    private final QuestEditorRequestState requests = new QuestEditorRequestState();
    private boolean pendingFieldDirty;
    private boolean draggingLoadScrollbar;

    private String status = "";
    private String saveAsId = "";
    private String saveAsError = "";
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private boolean postMutationRebuildPending;

    @Environment(EnvType.CLIENT)
    private enum Page {
        INFO("tab.info", "Info"),
        OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"),
        BLUEPRINT("tab.blueprint", "Blueprint");

        final String key;
        final String fallback;

        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Overlay {
        NONE, LOAD, LOAD_PREVIEW, SAVE_AS, PICKER, CONFIRM, TEXT_STYLE, TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private enum LoadSource {
        DRM, CUSTOM_NPCS
    }

    @Environment(EnvType.CLIENT)
    private enum ConfirmMode {
        NONE, CREATE_NEW, RESET, CLOSE, LOAD_NATIVE, OPEN_EXTERNAL, DELETE_PACK,
        DELETE_SELECTION, DELETE_OBJECTIVE, DELETE_REWARD, DELETE_ACTION
    }

    @Environment(EnvType.CLIENT)
    private record PackEntry(String id, String title, String revision, int questCount) {}

    @Environment(EnvType.CLIENT)
    private record ExternalEntry(String id, String category, String title, String description) {}

    private void commitCoordinate(JsonObject target, String jsonKey, String fieldPrefix) {
        // Writes nothing unless the coordinate fields are on screen. Otherwise it writes [x, y,
        // z], with any unparseable part becoming 0.0.
        if (!fields.containsKey(fieldPrefix + ".x")) return;
        JsonArray values = new JsonArray();
        values.add(parseDouble(value(fieldPrefix + ".x"), 0.0));
        values.add(parseDouble(value(fieldPrefix + ".y"), 0.0));
        values.add(parseDouble(value(fieldPrefix + ".z"), 0.0));
        target.add(jsonKey, values);
    }

    /**
     * Runs an edit only after the visible text fields commit without error. If a commit fails,
     * nothing changes. The fields hold the committed values afterwards, so the pending-edit flag
     * is cleared before the rebuild.
     */
    private void mutate(String group, Runnable mutation) {
        if (!commitVisibleFields()) return;
        session.beforeMutation(group);
        mutation.run();
        session.changed();
        pendingFieldDirty = false;
        init();
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild once more on the next tick after list mutations.
        if (postMutationRebuildPending) {
            postMutationRebuildPending = false;
            init();
        }
    }

    private void switchPage(Page next) {
        if (!commitVisibleFields()) return;
        // Falls back to INFO when the requested page is not offered for the current selection.
        Page target = availablePages().contains(next) ? next : Page.INFO;
        page = target;
        // Only the tree pages route clipboard keys to the tree.
        treeClipboardFocus = target == Page.INFO || target == Page.BLUEPRINT;
        workspaceScroll = 0;
        rewardScroll = 0;
        actionScroll = 0;
        detailScroll = 0;
        // The blueprint needs a chapter, so the first one is picked when none is selected. If
        // there are no chapters, it stays blank.
        if (target == Page.BLUEPRINT && session.chapterId().isBlank()) {
            List<String> categories = chapterIds();
            if (!categories.isEmpty()) session.selectChapter(categories.get(0));
        }
        if (target == Page.OBJECTIVES) {
            String objectiveId = session.objectiveId();
            // Keeps the current objective only if it still exists in this quest. Otherwise it
            // takes the first one, or falls back to selecting the quest itself.
            if (objectiveId.isBlank() || session.document().findObjective(
                    session.questId(), objectiveId) == null) {
                objectiveId = firstObjectiveId();
            }
            if (!objectiveId.isBlank()) {
                session.selectObjective(objectiveId);
            } else {
                session.selectQuest(session.chapterId(), session.questId());
            }
        } else if (target == Page.REWARDS) {
            JsonObject reward = selectedReward();
            if (reward == null) {
                List<JsonObject> rewards = session.document().rewards(session.questId());
                if (rewards.isEmpty()) {
                    session.selectQuest(session.chapterId(), session.questId());
                } else {
                    session.selectReward(QuestJson.string(rewards.get(0), "id", ""));
                }
            }
        } else if (target == Page.ACTIONS) {
            if (selectedAction() == null) {
                session.selectQuest(session.chapterId(), session.questId());
            } else {
                session.selectAction();
            }
        } else if (session.selectionKind() == QuestEditorSession.SelectionKind.REWARD
                || session.selectionKind() == QuestEditorSession.SelectionKind.ACTION) {
            session.selectQuest(session.chapterId(), session.questId());
        }
        init();
    }

    private void addChapter() {
        mutate("chapter.add", () -> {
            String id = session.document().addChapter();
            expandedChapters.add(id);
            session.selectChapter(id);
        });
    }

    private void addQuest() {
        mutate("quest.add", () -> {
            // Target chapter: the selected chapter node if one is selected, otherwise the current
            // chapter if it still exists, otherwise blank. With a blank chapter the document picks
            // one itself.
            String chapter = session.selectionKind()
                    == QuestEditorSession.SelectionKind.CHAPTER ? session.chapterId()
                    : session.document().chapter(session.chapterId()) == null
                    ? "" : session.chapterId();
            String id = chapter.isBlank()
                    ? session.document().addQuest() : session.document().addQuest(chapter);
            // The chapter is read back from the document, because a quest added without a chapter
            // lands wherever the document puts it.
            String actualChapter = session.document().chapterIdForQuest(id);
            expandedChapters.add(actualChapter);
            session.selectQuest(actualChapter, id);
        });
    }

    private void duplicateSelection() {
        if (!questNodeSelected()) return;
        mutate("quest.duplicate", () -> {
            String id = session.document().duplicateQuest(session.questId());
            if (!id.isBlank()) {
                session.selectQuest(session.document().chapterIdForQuest(id), id);
            }
        });
    }

    private void moveTreeSelection(int delta) {
        if (session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER) {
            mutate("chapter.move", () ->
                    session.document().moveChapter(session.chapterId(), delta));
        } else if (questNodeSelected()) {
            mutate("quest.move", () ->
                    moveQuestInChapter(session.chapterId(), session.questId(), delta));
        }
    }

    private boolean questNodeSelected() {
        // True for a quest and for anything selected inside one, like an objective, but never for
        // pack or chapter nodes.
        return !session.questId().isBlank()
                && session.selectionKind() != QuestEditorSession.SelectionKind.PACK
                && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER;
    }

    private void addObjective() {
        mutate("objective.add", () -> {
            JsonObject selected = session.document().findObjective(
                    session.questId(), session.objectiveId());
            JsonObject parent = selected != null && isObjectiveGroup(selected)
                    ? selected : session.document().objectiveRoot(session.questId());
            JsonObject objective = session.document().addObjective(
                    session.questId(), parent, "dochi_rpg_maker:dialogue_signal");
            session.selectObjective(QuestJson.string(objective, "id", ""));
        });
        // Set even when the mutation was skipped. In that case it only costs one extra rebuild on
        // the next tick.
        postMutationRebuildPending = true;
    }

    private void addObjectiveGroup() {
        mutate("objective.group", () -> {
            JsonObject selected = session.document().findObjective(
                    session.questId(), session.objectiveId());
            JsonObject parent = selected != null && isObjectiveGroup(selected)
                    ? selected : session.document().objectiveRoot(session.questId());
            JsonObject group = session.document().addObjectiveGroup(
                    session.questId(), parent, "all");
            session.selectObjective(QuestJson.string(group, "id", ""));
        });
        postMutationRebuildPending = true;
    }

    private void duplicateObjective() {
        JsonObject target = session.document().findObjective(
                session.questId(), session.objectiveId());
        if (target == null) return;
        mutate("objective.duplicate", () -> {
            JsonObject copy = session.document().duplicateObjective(
                    session.questId(), target);
            if (copy != null) session.selectObjective(QuestJson.string(copy, "id", ""));
        });
        postMutationRebuildPending = true;
    }

    private void moveObjective(int delta) {
        JsonObject target = session.document().findObjective(session.questId(),
                session.objectiveId());
        if (target != null) {
            mutate("objective.move", () -> session.document().moveObjective(
                    session.questId(), target, delta));
        }
    }

    private void addReward() {
        mutate("reward.add", () -> {
            JsonObject reward = session.document().addReward(session.questId());
            if (reward != null) {
                session.selectReward(QuestJson.string(reward, "id", ""));
                // The largest value stands for scrolled to the end, where the new entry is.
                rewardScroll = Integer.MAX_VALUE;
            }
        });
        postMutationRebuildPending = true;
    }

    private void duplicateReward() {
        JsonObject target = selectedReward();
        if (target == null) return;
        mutate("reward.duplicate", () -> {
            JsonObject copy = session.document().duplicateReward(session.questId(), target);
            if (copy != null) {
                session.selectReward(QuestJson.string(copy, "id", ""));
                rewardScroll = Integer.MAX_VALUE;
            }
        });
        postMutationRebuildPending = true;
    }

    private void moveReward(int delta) {
        JsonObject target = selectedReward();
        if (target != null) {
            mutate("reward.move", () -> session.document().moveReward(
                    session.questId(), target, delta));
        }
    }

    private void addAction() {
        mutate("action.add", () -> {
            JsonObject action = new JsonObject();
            action.addProperty("type", "command");
            action.addProperty("command", "");
            JsonArray actions = selectedActionArray();
            actions.add(action);
            // The new action is appended, so it is the last index.
            selectedActionIndex = actions.size() - 1;
            actionScroll = Integer.MAX_VALUE;
            session.selectAction();
        });
        postMutationRebuildPending = true;
    }

    private void requestDeleteSelection() {
        if (commitVisibleFields()) openConfirm(ConfirmMode.DELETE_SELECTION, Overlay.NONE);
    }

    private void requestDeleteObjective() {
        if (commitVisibleFields()) {
            openConfirm(ConfirmMode.DELETE_OBJECTIVE, Overlay.NONE);
        }
    }

    private void requestDeleteReward() {
        if (commitVisibleFields()) {
            openConfirm(ConfirmMode.DELETE_REWARD, Overlay.NONE);
        }
    }

    private void requestDeleteAction() {
        // Does nothing unless at least one action is checked.
        if (!checkedActions.isEmpty() && commitVisibleFields()) {
            openConfirm(ConfirmMode.DELETE_ACTION, Overlay.NONE);
        }
    }

    private void requestCreateNew() {
        if (!commitVisibleFields()) return;
        // A confirmation is only asked for when there are unsaved document changes or uncommitted
        // field edits.
        if (!session.dirty() && !pendingFieldDirty) {
            createNewNow();
        } else {
            openConfirm(ConfirmMode.CREATE_NEW, Overlay.NONE);
        }
    }

    private void requestReset() {
        if (commitVisibleFields()) openConfirm(ConfirmMode.RESET, Overlay.NONE);
    }

    private void requestClose() {
        // Closing is refused while a server request blocks editing.
        if (requests.blocksEditing()) return;
        if (!commitVisibleFields()) return;
        if (!session.dirty() && !pendingFieldDirty) {
            closeNow();
        } else {
            openConfirm(ConfirmMode.CLOSE, Overlay.NONE);
        }
    }

    private void openConfirm(ConfirmMode mode, Overlay returnOverlay) {
        confirmMode = mode == null ? ConfirmMode.NONE : mode;
        confirmReturnOverlay = returnOverlay == null ? Overlay.NONE : returnOverlay;
        overlay = Overlay.CONFIRM;
        init();
    }

    private void confirmAction() {
        // Confirm state is cleared before dispatching. This lets handlers that choose their own
        // overlay, such as returning to the load list, set it without being overwritten.
        ConfirmMode mode = confirmMode;
        confirmMode = ConfirmMode.NONE;
        confirmReturnOverlay = Overlay.NONE;
        overlay = Overlay.NONE;
        switch (mode) {
            case CREATE_NEW -> createNewNow();
            case RESET -> {
                session.reset();
                status = q("status.reset", "Reverted to the last loaded or saved revision.");
                init();
            }
            case CLOSE -> closeNow();
            case LOAD_NATIVE -> requestNativeNow(pendingNativePack);
            case OPEN_EXTERNAL -> openExternalNow();
            case DELETE_PACK -> deletePackNow();
            case DELETE_SELECTION -> deleteSelectionNow();
            case DELETE_OBJECTIVE -> deleteObjectiveNow();
            case DELETE_REWARD -> deleteRewardNow();
            case DELETE_ACTION -> deleteActionNow();
            default -> init();
        }
    }

    private void createNewNow() {
        session.replace(QuestEditorDocument.defaults(), false);
        checkedTree.clear();
        checkedObjectives.clear();
        checkedRewards.clear();
        checkedActions.clear();
        session.selectPack();
        expandedChapters.clear();
        status = q("status.new", "New quest pack created.");
        init();
    }

    private void closeNow() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, returnDocument));
    }

    private void deleteSelectionNow() {
        session.beforeMutation("tree.delete");
        // Quests first, then chapters.
        for (String key : List.copyOf(checkedTree)) {
            if (key.startsWith("QUEST:")) session.document().removeQuest(key.substring(6));
        }
        for (String key : List.copyOf(checkedTree)) {
            if (key.startsWith("CHAPTER:")) session.document().removeChapter(key.substring(8));
        }
        checkedTree.clear();
        session.selectPack();
        session.changed();
        init();
    }

    private void deleteObjectiveNow() {
        session.beforeMutation("objective.delete");
        for (JsonElement target : List.copyOf(checkedObjectives)) {
            session.document().removeObjective(session.questId(), target.getAsJsonObject());
        }
        checkedObjectives.clear();
        session.selectQuest(session.chapterId(), session.questId());
        session.changed();
        init();
    }

    private void deleteRewardNow() {
        session.beforeMutation("reward.delete");
        for (JsonElement target : List.copyOf(checkedRewards)) {
            session.document().removeReward(session.questId(), target.getAsJsonObject());
        }
        checkedRewards.clear();
        session.selectQuest(session.chapterId(), session.questId());
        session.changed();
        init();
    }

    private void deleteActionNow() {
        session.beforeMutation("action.delete");
        JsonArray actions = selectedActionArray();
        // Walks backwards so removing index i never shifts an index still to be visited. Removing
        // from the identity set matches only these exact elements, never equal-looking copies.
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (checkedActions.remove(actions.get(i))) actions.remove(i);
        }
        // Keeps the index valid after removal. If every action was deleted, it becomes 0, for
        // example when 3 actions all go, Math.max(0, -1) gives an upper bound of 0.
        selectedActionIndex = clamp(
                selectedActionIndex, 0, Math.max(0, actions.size() - 1));
        session.changed();
        init();
    }

    private void openLoad() {
        if (!commitVisibleFields()) return;
        overlay = Overlay.LOAD;
        loadSource = LoadSource.DRM;
        selectedPack = session.document().packId();
        loadSearch = "";
        loadScroll = 0;
        completeLoadRows.reset();
        completeDiagnosticRows.reset();
        // The pack list is re-requested every time the load overlay opens. The current pack is
        // preselected.
        QuestNetwork.requestPackList();
        init();
    }

    private void openSaveAs() {
        if (!commitVisibleFields()) return;
        saveAsId = session.document().packId();
        saveAsError = "";
        // Only packs that already have a revision get a new suggested id. The suggestion is
        // "<id>_copy", then "<id>_copy_2", "_copy_3" and so on, until no listed pack uses it. For
        // example, with "town" and "town_copy" taken, the suggestion is "town_copy_2". Only ids in
        // the last received pack list are checked.
        if (!session.document().revision().isBlank()) {
            String base = saveAsId + "_copy";
            saveAsId = base;
            int suffix = 2;
            while (packIdExists(saveAsId)) {
                saveAsId = base + "_" + suffix;
                suffix++;
            }
        }
        overlay = Overlay.SAVE_AS;
        init();
    }

    private boolean packIdExists(String id) {
        return packEntries.stream().anyMatch(entry -> entry.id().equals(id));
    }

    private void closeOverlay() {
        // The alignment popup closes without a rebuild, unlike the other overlays.
        if (overlay == Overlay.TEXT_ALIGNMENT) {
            textAlignment.close();
            overlay = Overlay.NONE;
            return;
        }
        if (overlay == Overlay.TEXT_STYLE) {
            closeTextStyleMenu();
            return;
        }
        // A confirmation returns to the overlay that opened it, LOAD or LOAD_PREVIEW. Every other
        // overlay closes to the bare editor.
        overlay = overlay == Overlay.CONFIRM ? confirmReturnOverlay : Overlay.NONE;
        confirmMode = ConfirmMode.NONE;
        confirmReturnOverlay = Overlay.NONE;
        draggingLoadScrollbar = false;
        init();
    }

    private void switchLoadSource() {
        loadSource = loadSource == LoadSource.DRM
                ? LoadSource.CUSTOM_NPCS : LoadSource.DRM;
        loadSearch = "";
        loadScroll = 0;
        completeLoadRows.reset();
        completeDiagnosticRows.reset();
        // The external catalog is fetched only once, when still empty and no request is in flight.
        // If the request cannot start, the method returns without rebuilding.
        if (loadSource == LoadSource.CUSTOM_NPCS && externalEntries.isEmpty()
                && !requests.busy()) {
            if (!requests.begin("import_catalog")) return;
            QuestNetwork.requestImportCatalog("customnpcs");
        }
        init();
    }

    private void requestSelectedPack() {
        if (selectedPack.isBlank() || requests.busy()) return;
        // Remembers the pack chosen now, so a later confirmation loads that pack even if the list
        // selection changes.
        pendingNativePack = selectedPack;
        if (!session.dirty() && !pendingFieldDirty) {
            requestNativeNow(selectedPack);
        } else {
            openConfirm(ConfirmMode.LOAD_NATIVE, Overlay.LOAD);
        }
    }

    private void requestNativeNow(String packId) {
        if (!requests.begin("load")) return;
        status = q("status.loading", "Loading quest pack...");
        rebuildFlowViewport();
        QuestNetwork.requestPack(packId);
    }

    private void requestDeletePack() {
        if (selectedPack.isBlank()) return;
        openConfirm(ConfirmMode.DELETE_PACK, Overlay.LOAD);
    }

    private void deletePackNow() {
        PackEntry entry = packEntries.stream()
                .filter(value -> value.id().equals(selectedPack)).findFirst().orElse(null);
        if (entry != null) {
            if (!requests.begin("delete")) return;
            // The known revision is sent along with the delete.
            QuestNetwork.deletePack(entry.id(), entry.revision());
        }
        overlay = Overlay.LOAD;
        init();
    }

    private void requestExternalPreview() {
        if (externalSelection.isEmpty() || requests.busy()) return;
        if (!requests.begin("import_preview")) return;
        status = q("status.external_previewing", "Converting selected CustomNPCs quests...");
        QuestNetwork.requestImportPreview("customnpcs", externalSelection);
    }

    private void requestOpenExternalDraft() {
        if (pendingExternalSnapshot == null) return;
        if (!session.dirty() && !pendingFieldDirty) {
            openExternalNow();
        } else {
            openConfirm(ConfirmMode.OPEN_EXTERNAL, Overlay.LOAD_PREVIEW);
        }
    }

    private void openExternalNow() {
        if (pendingExternalSnapshot == null) return;
        // The second argument is true here, unlike a new document, which passes false. All
        // imported chapters start expanded.
        session.replace(QuestEditorDocument.from(pendingExternalSnapshot), true);
        checkedTree.clear();
        checkedObjectives.clear();
        checkedRewards.clear();
        checkedActions.clear();
        session.selectPack();
        expandedChapters.clear();
        for (JsonObject chapter : session.document().chapters()) {
            expandedChapters.add(QuestJson.string(chapter, "id", ""));
        }
        overlay = Overlay.NONE;
        status = q("status.external_draft_opened",
                "CustomNPCs definitions opened as a disabled draft.");
        init();
    }

    private void toggleAllExternal() {
        List<ExternalEntry> visible = filteredExternalEntries();
        // Only entries passing the current filter are touched. If all visible entries are
        // selected, it deselects them, otherwise it selects them all. With no visible entries,
        // nothing changes.
        boolean all = !visible.isEmpty()
                && visible.stream().allMatch(value -> externalSelection.contains(value.id()));
        if (all) {
            visible.forEach(value -> externalSelection.remove(value.id()));
        } else {
            visible.forEach(value -> externalSelection.add(value.id()));
        }
        init();
    }

    private void save(boolean saveAs) {
        if (requests.busy()) return;
        if (!commitVisibleFields()) {
            // A failed commit leaves its message in status, which is copied so the save-as dialog
            // can show it.
            if (saveAs) saveAsError = status;
            return;
        }
        QuestPackSnapshot snapshot = session.document().snapshot();
        if (saveAs) {
            String requested = value("saveas.id");
            saveAsId = requested;
            snapshot = session.document().snapshotForSaveAs(requested);
            // A null snapshot means the requested id was rejected. The dialog stays open with the
            // format hint.
            if (snapshot == null) {
                status = q("status.invalid_id_help",
                        "Pack ID must use letters a-z, digits, underscore, dot, or dash; spaces are not allowed.");
                saveAsError = status;
                return;
            }
            saveAsError = "";
        }
        if (!requests.begin("save")) return;
        status = q("status.saving", "Saving quest pack...");
        rebuildFlowViewport();
        // Save-as sends a blank revision. A normal save sends the loaded revision.
        QuestNetwork.savePack(saveAs ? "" : session.document().revision(),
                snapshot.toJson());
    }

}
