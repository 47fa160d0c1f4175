/*
 * Holds the quest editor's working document together with its baseline, an undo/redo history and
 * the current selection. Loading (replace), saving (acceptSaved) and reset each set a new baseline
 * as JSON text and start the history again from it. Each edit is bracketed: beforeMutation records
 * the state before the change, and changed records the state after and recomputes dirty against
 * the baseline JSON. Undo and redo rebuild the document from stored JSON. After every structural
 * change, normalizeSelection repairs the selected IDs and kind so they point at things that still
 * exist.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestPackSnapshot;

/** Dochi 퀘스트 에디터의 선택, 작업 중 편집 상태, 되돌리기/다시 실행, dirty 계산을 한 곳에서 관리한다. */
@Environment(EnvType.CLIENT)
final class QuestEditorSession {
    /**
     * Live working copy; reset and restore replace it with a new instance instead of editing it in
     * place.
     */
    private QuestEditorDocument document;
    /**
     * Baseline that reset rebuilds from; it changes only in replace and acceptSaved.
     */
    private QuestPackSnapshot resetSnapshot;
    private final EditorUndoHistory history = new EditorUndoHistory(100);
    /**
     * JSON of the document taken right after the last replace, acceptSaved or reset, and compared
     * with the current JSON to decide dirty.
     */
    private String resetJson;
    private boolean dirty;
    /**
     * When replace was called with markDirty true, this keeps dirty true even if the content
     * matches the baseline again, for example after undoing every edit.
     */
    private boolean resetDirty;
    /**
     * Group label passed from beforeMutation to the matching changed call, then cleared to "" so
     * it applies to one edit only.
     */
    private String mutationGroup = "";
    private SelectionKind selectionKind = SelectionKind.PACK;
    private String chapterId = "";
    private String questId = "";
    private String objectiveId = "";
    private String rewardId = "";

    QuestEditorSession(QuestEditorDocument document) {
        // A null document falls back to defaults, and the starting state counts as clean.
        replace(document == null ? QuestEditorDocument.defaults() : document, false);
    }

    QuestEditorDocument document() { return document; }

    QuestPackSnapshot resetSnapshot() { return resetSnapshot; }

    boolean dirty() { return dirty; }

    SelectionKind selectionKind() { return selectionKind; }

    String chapterId() { return chapterId; }

    String questId() { return questId; }

    String objectiveId() { return objectiveId; }

    String rewardId() { return rewardId; }

    void replace(QuestEditorDocument next, boolean markDirty) {
        document = next == null ? QuestEditorDocument.defaults() : next;
        resetSnapshot = document.snapshot();
        dirty = markDirty;
        resetDirty = markDirty;
        normalizeSelection();
        // Taken from the document rather than from resetSnapshot, so the comparison in changed
        // uses the same serialization as the edits.
        resetJson = document.snapshot().toJson();
        history.reset(resetJson);
    }

    void acceptSaved(QuestPackSnapshot snapshot) {
        // The document takes in the saved snapshot first, so the JSON taken below already reflects
        // it; the history restarts and earlier undo steps are gone.
        document.acceptSaved(snapshot);
        resetSnapshot = snapshot;
        resetDirty = false;
        dirty = false;
        normalizeSelection();
        resetJson = document.snapshot().toJson();
        history.reset(resetJson);
    }

    void reset() {
        // Builds a fresh document from the baseline, discarding all edits and the undo history;
        // dirty returns to the flag replace set.
        document = QuestEditorDocument.from(resetSnapshot);
        dirty = resetDirty;
        normalizeSelection();
        resetJson = document.snapshot().toJson();
        history.reset(resetJson);
    }

    void beforeMutation(String group) {
        // Must run before the document is modified, because it captures the state before the edit;
        // changed must follow once the edit is done.
        history.record(document.snapshot().toJson());
        mutationGroup = group == null ? "" : group;
    }

    void changed() {
        String current = document.snapshot().toJson();
        // Example: the baseline is "A" and an edit produces "B", so dirty becomes true; editing
        // back to "A" makes it false again unless resetDirty is set.
        dirty = resetDirty || !current.equals(resetJson);
        history.record(current, mutationGroup);
        mutationGroup = "";
        normalizeSelection();
    }

    /**
     * The current JSON is handed to the history along with the request; a null or blank result, or
     * JSON that fails to parse, leaves the document unchanged and returns false.
     */
    boolean undo() { return restore(history.undo(document.snapshot().toJson())); }
    boolean redo() { return restore(history.redo(document.snapshot().toJson())); }
    boolean canUndo() { return history.canUndo(); }
    boolean canRedo() { return history.canRedo(); }

    void selectPack() {
        selectionKind = SelectionKind.PACK;
        chapterId = "";
        questId = "";
        objectiveId = "";
        rewardId = "";
    }

    void selectChapter(String id) {
        selectionKind = SelectionKind.CHAPTER;
        chapterId = clean(id);
        questId = "";
        objectiveId = "";
        rewardId = "";
    }

    void selectQuest(String chapter, String quest) {
        selectionKind = SelectionKind.QUEST;
        chapterId = clean(chapter);
        questId = clean(quest);
        objectiveId = "";
        rewardId = "";
    }

    /**
     * Leaves chapterId and questId as they are, so the objective is looked up under the quest
     * already selected.
     */
    void selectObjective(String id) {
        selectionKind = SelectionKind.OBJECTIVE;
        objectiveId = clean(id);
        rewardId = "";
    }

    void selectReward(String id) {
        selectionKind = SelectionKind.REWARD;
        rewardId = clean(id);
        objectiveId = "";
    }

    void selectAction() {
        selectionKind = SelectionKind.ACTION;
        objectiveId = "";
        rewardId = "";
    }

    /** 선택된 대상의 ID가 바뀌면 선택 상태도 새 ID로 갱신한다. */
    void renameSelectedQuest(String id) { questId = clean(id); }
    void renameSelectedChapter(String id) { chapterId = clean(id); }
    void renameSelectedObjective(String id) { objectiveId = clean(id); }
    void renameSelectedReward(String id) { rewardId = clean(id); }

    /**
     * Repairs the selection after the document changes. A missing chapter becomes the first
     * chapter, or "" at PACK level. Quest-level kinds need a quest, so a missing one becomes the
     * first quest ID; other kinds clear it. The quest's owning chapter then overrides chapterId.
     * An objective or reward that the quest lacks is cleared. Finally the kind is lowered to match
     * what is left.
     */
    void normalizeSelection() {
        if (document.chapter(chapterId) == null) {
            chapterId = selectionKind == SelectionKind.PACK ? "" : document.chapters().stream()
                .map(value -> QuestJson.string(value, "id", "")).findFirst().orElse("");
        }
        boolean questRequired = selectionKind == SelectionKind.QUEST
            || selectionKind == SelectionKind.OBJECTIVE
            || selectionKind == SelectionKind.REWARD
            || selectionKind == SelectionKind.ACTION;
        if (questRequired && document.quest(questId) == null) {
            questId = document.questIds().stream().findFirst().orElse("");
        } else if (!questRequired) {
            questId = "";
        }
        // The owning chapter wins over any chapter chosen above, so the selected chapter and quest
        // stay consistent.
        if (!questId.isBlank()) {
            String owner = document.chapterIdForQuest(questId);
            if (!owner.isBlank()) chapterId = owner;
        }
        if (document.findObjective(questId, objectiveId) == null) objectiveId = "";
        if (document.rewards(questId).stream().noneMatch(value -> rewardId.equals(QuestJson.string(value, "id", "")))) rewardId = "";
        // These branches form an else-if chain, so at most one change of kind happens per call.
        // ACTION is lowered only when no quest is left.
        if (selectionKind == SelectionKind.CHAPTER && chapterId.isBlank()) selectionKind = SelectionKind.PACK;
        else if ((selectionKind == SelectionKind.QUEST
            || selectionKind == SelectionKind.OBJECTIVE
            || selectionKind == SelectionKind.REWARD
            || selectionKind == SelectionKind.ACTION) && questId.isBlank()) {
            selectionKind = SelectionKind.PACK;
        } else if (selectionKind == SelectionKind.OBJECTIVE && objectiveId.isBlank()) {
            selectionKind = SelectionKind.QUEST;
        } else if (selectionKind == SelectionKind.REWARD && rewardId.isBlank()) {
            selectionKind = SelectionKind.QUEST;
        }
    }

    private boolean restore(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return false;
        try {
            // A parse or build failure is caught below, leaving the old document, dirty flag and
            // selection untouched.
            document = QuestEditorDocument.from(QuestPackSnapshot.parse(snapshot));
            dirty = resetDirty || !document.snapshot().toJson().equals(resetJson);
            mutationGroup = "";
            normalizeSelection();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    @Environment(EnvType.CLIENT)
    enum SelectionKind { PACK, CHAPTER, QUEST, OBJECTIVE, REWARD, ACTION }
}
