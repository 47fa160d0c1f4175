package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The quest pack the quest editor works on. Unlike {@link QuestPackSnapshot} it is mutable and
 * hands out its live JSON: the editor writes fields straight into the objects that
 * {@link #pack()}, {@link #chapter}, {@link #quest}, {@link #findObjective} and {@link #rewards}
 * return, and keeps identity sets of them for its check boxes, so those objects must stay the
 * ones stored here until the next structural edit.
 *
 * <p>Structure: pack.json holds "chapters" (each {"id", "title", "quests": [quest ids]}) and
 * "questIndex" (per quest: blueprint position and chapter); each quest holds one objective root
 * group ({"mode", "children"}) and a "rewards" array. Chapter membership is edited in the chapter
 * lists and copied into the questIndex when a snapshot is taken, because the journal reads the
 * chapter from the index.</p>
 */
public final class QuestEditorDocument {
    private static final String DEFAULT_PACK_ID = "new_quest_pack";

    private String packId;
    private String revision;
    private JsonObject pack;
    private final Map<String, JsonObject> quests = new LinkedHashMap<>();
    /** Quests pasted since the last {@link #remapPastedDependencies}, whose prerequisites still name their source. */
    private final Set<String> pastedQuests = new LinkedHashSet<>();

    private QuestEditorDocument(QuestPackSnapshot snapshot) {
        load(snapshot);
    }

    /** An empty, enabled, never saved pack. */
    public static QuestEditorDocument defaults() {
        JsonObject pack = new JsonObject();
        pack.addProperty("schemaVersion", 1);
        pack.addProperty("id", DEFAULT_PACK_ID);
        pack.addProperty("title", "");
        pack.addProperty("enabled", true);
        pack.add("chapters", new JsonArray());
        pack.add("questIndex", new JsonObject());
        return new QuestEditorDocument(new QuestPackSnapshot(DEFAULT_PACK_ID, "", pack, Map.of()));
    }

    public static QuestEditorDocument from(QuestPackSnapshot snapshot) {
        return snapshot == null ? defaults() : new QuestEditorDocument(snapshot);
    }

    /** After a save the server's copy (normalised index, new revision) replaces the working one. */
    public void acceptSaved(QuestPackSnapshot snapshot) {
        if (snapshot != null) load(snapshot);
    }

    private void load(QuestPackSnapshot snapshot) {
        packId = snapshot.packId();
        revision = snapshot.revision();
        pack = snapshot.pack();
        quests.clear();
        pastedQuests.clear();
        for (Map.Entry<String, JsonObject> entry : snapshot.quests().entrySet()) {
            JsonObject quest = entry.getValue();
            quest.addProperty("id", entry.getKey());
            normalizeQuest(quest);
            quests.put(entry.getKey(), quest);
        }
        // A quest whose index names an existing chapter that does not list it is listed there,
        // so the tree and the journal agree on where it sits.
        JsonObject index = QuestJson.object(pack, "questIndex");
        for (String id : quests.keySet()) {
            if (!chapterIdForQuest(id).isBlank()) continue;
            JsonObject chapter = chapter(QuestJson.string(QuestJson.object(index, id), "chapter", ""));
            if (chapter != null) chapterQuests(chapter).add(id);
        }
    }

    /**
     * The editor shows objectives as a tree under one root group and edits ids in place, so every
     * quest gets a root group and every objective and reward an explicit id. Missing ids get the
     * ones {@link QuestDefinition} would derive ("objectives_0_1", "reward_0"), and a single typed
     * root objective becomes the only child of a new root under the root's own id "objectives",
     * so stored progress keeps matching.
     */
    private static void normalizeQuest(JsonObject quest) {
        JsonElement value = quest.get("objectives");
        JsonObject root;
        if (value == null || !value.isJsonObject()) {
            root = newGroup(null, "all");
        } else if (value.getAsJsonObject().has("type")) {
            JsonObject leaf = value.getAsJsonObject();
            if (!leaf.has("id")) leaf.addProperty("id", "objectives");
            root = newGroup(null, "all");
            root.getAsJsonArray("children").add(leaf);
        } else {
            root = value.getAsJsonObject();
            JsonArray children = QuestJson.array(root, "children");
            root.add("children", children);
        }
        quest.add("objectives", root);
        assignObjectiveIds(root, "objectives");
        int index = 0;
        for (JsonElement element : QuestJson.array(quest, "rewards")) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject reward = element.getAsJsonObject();
            if (!reward.has("id")) reward.addProperty("id", "reward_" + index);
            index++;
        }
    }

    private static void assignObjectiveIds(JsonObject parent, String hint) {
        int index = 0;
        for (JsonElement element : QuestJson.array(parent, "children")) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject child = element.getAsJsonObject();
            String childHint = hint + "_" + index++;
            if (!child.has("id")) child.addProperty("id", childHint);
            assignObjectiveIds(child, childHint);
        }
    }

    public String packId() {
        return packId;
    }

    /** The revision the document was loaded or saved at; blank for a pack never saved. */
    public String revision() {
        return revision;
    }

    /** The live pack.json object. */
    public JsonObject pack() {
        return pack;
    }

    public QuestPackSnapshot snapshot() {
        return new QuestPackSnapshot(packId, revision, exportPack(packId), quests);
    }

    /**
     * The document as a new pack under another id, with a blank revision, or null when the id is
     * not a valid pack id. Prerequisites naming this pack are moved to the new one, so the copy
     * depends on its own quests.
     */
    public QuestPackSnapshot snapshotForSaveAs(String requestedId) {
        String id = validId(requestedId);
        if (id == null) return null;
        Map<String, JsonObject> copies = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : quests.entrySet()) copies.put(entry.getKey(), entry.getValue().deepCopy());
        retargetPack(copies.values(), packId, id);
        return new QuestPackSnapshot(id, "", exportPack(id), copies);
    }

    /** pack.json as saved: its id, and a questIndex entry per quest carrying the quest's chapter. */
    private JsonObject exportPack(String id) {
        JsonObject copy = pack.deepCopy();
        copy.addProperty("id", id);
        JsonObject previous = QuestJson.object(copy, "questIndex");
        JsonObject index = new JsonObject();
        for (String questId : quests.keySet()) {
            JsonElement existing = previous.get(questId);
            JsonObject entry = existing != null && existing.isJsonObject() ? existing.getAsJsonObject() : new JsonObject();
            String chapter = chapterIdForQuest(questId);
            if (chapter.isBlank()) entry.remove("chapter");
            else entry.addProperty("chapter", chapter);
            index.add(questId, entry);
        }
        copy.add("questIndex", index);
        return copy;
    }

    public boolean renamePack(String value) {
        String id = validId(value);
        if (id == null) return false;
        if (id.equals(packId)) return true;
        retargetPack(quests.values(), packId, id);
        packId = id;
        pack.addProperty("id", id);
        return true;
    }

    // ---- chapters ----

    public List<JsonObject> chapters() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : QuestJson.array(pack, "chapters")) {
            if (element != null && element.isJsonObject()) out.add(element.getAsJsonObject());
        }
        return out;
    }

    public JsonObject chapter(String id) {
        String clean = QuestJson.localId(id);
        if (clean.isBlank()) return null;
        for (JsonObject chapter : chapters()) {
            if (clean.equals(QuestJson.localId(QuestJson.string(chapter, "id", "")))) return chapter;
        }
        return null;
    }

    /** The quests a chapter lists, in its order, leaving out ids the pack has no quest for. */
    public List<String> questIdsForChapter(String chapterId) {
        JsonObject chapter = chapter(chapterId);
        if (chapter == null) return List.of();
        List<String> out = new ArrayList<>();
        for (JsonElement element : QuestJson.array(chapter, "quests")) {
            String id = stringId(element);
            if (quests.containsKey(id) && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /** The first chapter listing the quest, or "" for a quest in no chapter. */
    public String chapterIdForQuest(String questId) {
        String clean = QuestJson.localId(questId);
        for (JsonObject chapter : chapters()) {
            for (JsonElement element : QuestJson.array(chapter, "quests")) {
                if (clean.equals(stringId(element))) return QuestJson.localId(QuestJson.string(chapter, "id", ""));
            }
        }
        return "";
    }

    public String addChapter() {
        String id = numberedId("chapter", value -> chapter(value) != null);
        JsonObject chapter = new JsonObject();
        chapter.addProperty("id", id);
        chapter.add("quests", new JsonArray());
        chapterArray().add(chapter);
        return id;
    }

    /** Adds a copy of a copied chapter without its quests, which are pasted one by one after it. */
    public String pasteChapter(JsonObject value) {
        JsonObject copy = value == null ? new JsonObject() : value.deepCopy();
        String id = freeId(QuestJson.localId(QuestJson.string(copy, "id", "")), "chapter", candidate -> chapter(candidate) != null);
        copy.addProperty("id", id);
        copy.add("quests", new JsonArray());
        chapterArray().add(copy);
        return id;
    }

    public boolean renameChapter(String currentId, String value) {
        JsonObject chapter = chapter(currentId);
        String id = validId(value);
        if (chapter == null || id == null) return false;
        if (id.equals(QuestJson.localId(currentId))) return true;
        if (chapter(id) != null) return false;
        chapter.addProperty("id", id);
        return true;
    }

    /** Removes the chapter and the quests it lists. */
    public void removeChapter(String id) {
        JsonObject chapter = chapter(id);
        if (chapter == null) return;
        for (String questId : questIdsForChapter(id)) removeQuest(questId);
        removeIdentity(chapterArray(), chapter);
    }

    public void moveChapter(String id, int delta) {
        int from = chapters().indexOf(chapter(id));
        if (from >= 0) moveChapterTo(id, from + delta);
    }

    public void moveChapterTo(String id, int index) {
        JsonObject chapter = chapter(id);
        if (chapter == null) return;
        List<JsonObject> ordered = chapters();
        ordered.remove(chapter);
        ordered.add(Math.max(0, Math.min(ordered.size(), index)), chapter);
        JsonArray array = chapterArray();
        List<JsonElement> others = new ArrayList<>();
        for (JsonElement element : array) if (element == null || !element.isJsonObject()) others.add(element);
        clear(array);
        ordered.forEach(array::add);
        others.forEach(array::add);
    }

    // ---- quests ----

    public List<String> questIds() {
        return List.copyOf(quests.keySet());
    }

    public JsonObject quest(String id) {
        return quests.get(QuestJson.localId(id));
    }

    /** Adds a quest to the first chapter, or to none when the pack has no chapters. */
    public String addQuest() {
        List<JsonObject> chapters = chapters();
        return addQuest(chapters.isEmpty() ? "" : QuestJson.string(chapters.get(0), "id", ""));
    }

    public String addQuest(String chapterId) {
        String id = numberedId("quest", quests::containsKey);
        JsonObject quest = new JsonObject();
        quest.addProperty("id", id);
        normalizeQuest(quest);
        quest.add("rewards", new JsonArray());
        quests.put(id, quest);
        JsonObject chapter = chapter(chapterId);
        if (chapter != null) chapterQuests(chapter).add(id);
        return id;
    }

    /** Copies a quest under a new id, listed right after the original; "" when there is no such quest. */
    public String duplicateQuest(String questId) {
        JsonObject source = quest(questId);
        if (source == null) return "";
        String original = QuestJson.localId(questId);
        String id = freeId(original + "_copy", "quest", quests::containsKey);
        JsonObject copy = source.deepCopy();
        copy.addProperty("id", id);
        quests.put(id, copy);
        JsonObject chapter = chapter(chapterIdForQuest(original));
        if (chapter != null) {
            JsonArray list = chapterQuests(chapter);
            int at = list.size();
            for (int i = 0; i < list.size(); i++) if (original.equals(stringId(list.get(i)))) at = i + 1;
            insert(list, at, new JsonPrimitive(id));
        }
        return id;
    }

    /**
     * Adds a copy of a copied quest to the chapter (none when the chapter does not exist). The
     * copy keeps its id unless this pack already uses it; its prerequisites still name the source
     * until {@link #remapPastedDependencies} runs.
     */
    public String pasteQuest(JsonObject value, String chapterId) {
        JsonObject copy = value == null ? new JsonObject() : value.deepCopy();
        String id = freeId(QuestJson.localId(QuestJson.string(copy, "id", "")), "quest", quests::containsKey);
        copy.addProperty("id", id);
        normalizeQuest(copy);
        quests.put(id, copy);
        JsonObject chapter = chapter(chapterId);
        if (chapter != null) chapterQuests(chapter).add(id);
        pastedQuests.add(id);
        return id;
    }

    /**
     * Points the prerequisites of the quests pasted since the last call at the pasted copies.
     * Keys are "sourcePack:oldQuestId", values the new local ids; a prerequisite naming a quest
     * that was not pasted along keeps its original target.
     */
    public void remapPastedDependencies(Map<String, String> remap) {
        Map<String, String> clean = new LinkedHashMap<>();
        if (remap != null) {
            remap.forEach((key, value) -> {
                String full = QuestJson.fullQuestId("", key);
                if (!full.isBlank() && value != null && !value.isBlank()) clean.put(full, QuestJson.localId(value));
            });
        }
        for (String id : pastedQuests) {
            JsonObject quest = quests.get(id);
            if (quest == null) continue;
            JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
            JsonArray current = QuestJson.array(prerequisites, "quests");
            if (current.isEmpty()) continue;
            JsonArray next = new JsonArray();
            for (JsonElement element : current) {
                String mapped = null;
                try {
                    String text = element.getAsString().trim();
                    if (text.contains(":")) {
                        mapped = clean.get(QuestJson.fullQuestId("", text));
                    } else {
                        String local = QuestJson.localId(text);
                        for (Map.Entry<String, String> entry : clean.entrySet()) {
                            if (entry.getKey().endsWith(":" + local)) {
                                mapped = entry.getValue();
                                break;
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                }
                if (mapped != null) next.add(packId + ":" + mapped);
                else next.add(element);
            }
            prerequisites.add("quests", next);
            quest.add("prerequisites", prerequisites);
        }
        pastedQuests.clear();
    }

    /**
     * Renames a quest everywhere it is named in this pack: its chapter, its questIndex entry and
     * the prerequisites of the other quests.
     */
    public boolean renameQuest(String currentId, String value) {
        String old = QuestJson.localId(currentId);
        String id = validId(value);
        JsonObject quest = quests.get(old);
        if (quest == null || id == null) return false;
        if (id.equals(old)) return true;
        if (quests.containsKey(id)) return false;
        Map<String, JsonObject> renamed = new LinkedHashMap<>();
        quests.forEach((key, entry) -> renamed.put(key.equals(old) ? id : key, entry));
        quests.clear();
        quests.putAll(renamed);
        quest.addProperty("id", id);
        if (pastedQuests.remove(old)) pastedQuests.add(id);
        for (JsonObject chapter : chapters()) {
            JsonArray list = QuestJson.array(chapter, "quests");
            for (int i = 0; i < list.size(); i++) {
                if (old.equals(stringId(list.get(i)))) list.set(i, new JsonPrimitive(id));
            }
        }
        JsonObject index = QuestJson.object(pack, "questIndex");
        if (index.has(old)) {
            JsonObject next = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : index.entrySet()) {
                next.add(entry.getKey().equals(old) ? id : entry.getKey(), entry.getValue());
            }
            pack.add("questIndex", next);
        }
        for (JsonObject other : quests.values()) {
            JsonObject prerequisites = QuestJson.object(other, "prerequisites");
            JsonArray list = QuestJson.array(prerequisites, "quests");
            for (int i = 0; i < list.size(); i++) {
                String text = stringValue(list.get(i));
                if (text == null || !namesLocalQuest(text, old)) continue;
                list.set(i, new JsonPrimitive(text.contains(":") ? packId + ":" + id : id));
            }
        }
        return true;
    }

    /** Removes a quest, its chapter listing, its questIndex entry and prerequisites naming it. */
    public void removeQuest(String id) {
        String clean = QuestJson.localId(id);
        if (quests.remove(clean) == null) return;
        pastedQuests.remove(clean);
        for (JsonObject chapter : chapters()) {
            JsonArray list = QuestJson.array(chapter, "quests");
            for (int i = list.size() - 1; i >= 0; i--) if (clean.equals(stringId(list.get(i)))) list.remove(i);
        }
        JsonObject index = QuestJson.object(pack, "questIndex");
        index.remove(clean);
        for (JsonObject other : quests.values()) {
            JsonArray list = QuestJson.array(QuestJson.object(other, "prerequisites"), "quests");
            for (int i = list.size() - 1; i >= 0; i--) {
                String text = stringValue(list.get(i));
                if (text != null && namesLocalQuest(text, clean)) list.remove(i);
            }
        }
    }

    /**
     * Moves a quest into a chapter before the quest now at targetIndex (a position in
     * {@link #questIdsForChapter}, counted before the quest leaves its old place).
     */
    public void moveQuestTo(String questId, String chapterId, int targetIndex) {
        String id = QuestJson.localId(questId);
        JsonObject target = chapter(chapterId);
        if (target == null || !quests.containsKey(id)) return;
        List<String> listed = questIdsForChapter(chapterId);
        int index = Math.max(0, Math.min(listed.size(), targetIndex));
        int current = listed.indexOf(id);
        if (current >= 0 && current < index) index--;
        for (JsonObject chapter : chapters()) {
            JsonArray list = QuestJson.array(chapter, "quests");
            for (int i = list.size() - 1; i >= 0; i--) if (id.equals(stringId(list.get(i)))) list.remove(i);
        }
        listed = questIdsForChapter(chapterId);
        JsonArray list = chapterQuests(target);
        int at = list.size();
        if (index < listed.size()) {
            String before = listed.get(index);
            for (int i = 0; i < list.size(); i++) {
                if (before.equals(stringId(list.get(i)))) {
                    at = i;
                    break;
                }
            }
        }
        insert(list, at, new JsonPrimitive(id));
    }

    /** Stores the quest's blueprint card position; false when nothing changed or there is no such quest. */
    public boolean setQuestPosition(String questId, int x, int y) {
        String id = QuestJson.localId(questId);
        if (!quests.containsKey(id)) return false;
        JsonObject index = QuestJson.object(pack, "questIndex");
        JsonObject entry = QuestJson.object(index, id);
        if (entry.has("x") && entry.has("y")
                && QuestJson.integer(entry, "x", 0) == x && QuestJson.integer(entry, "y", 0) == y) {
            return false;
        }
        entry.addProperty("x", x);
        entry.addProperty("y", y);
        index.add(id, entry);
        pack.add("questIndex", index);
        return true;
    }

    // ---- objectives ----

    /** The quest's root objective group; null when there is no such quest. */
    public JsonObject objectiveRoot(String questId) {
        JsonObject quest = quest(questId);
        if (quest == null) return null;
        JsonElement root = quest.get("objectives");
        if (root != null && root.isJsonObject()) return root.getAsJsonObject();
        JsonObject created = newGroup(null, "all");
        quest.add("objectives", created);
        return created;
    }

    /** The quest's objectives that count something (groups left out), depth first. */
    public List<JsonObject> objectives(String questId) {
        List<JsonObject> out = new ArrayList<>();
        collect(objectiveRoot(questId), out, false);
        return out;
    }

    public JsonObject findObjective(String questId, String objectiveId) {
        String clean = objectiveId == null ? "" : objectiveId.trim();
        if (clean.isBlank()) return null;
        List<JsonObject> all = new ArrayList<>();
        collect(objectiveRoot(questId), all, true);
        for (JsonObject objective : all) if (clean.equals(QuestJson.string(objective, "id", ""))) return objective;
        return null;
    }

    /** The group (or root) holding the objective; null for the root itself or a foreign object. */
    public JsonObject objectiveParent(String questId, JsonObject objective) {
        return objective == null ? null : parentOf(objectiveRoot(questId), objective);
    }

    public JsonObject addObjective(String questId, JsonObject parent, String type) {
        JsonObject container = container(questId, parent);
        if (container == null) return null;
        JsonObject objective = new JsonObject();
        objective.addProperty("id", numberedId("objective", objectiveIdTaken(questId)));
        objective.addProperty("type", QuestJson.typeId(type));
        children(container).add(objective);
        return objective;
    }

    public JsonObject addObjectiveGroup(String questId, JsonObject parent, String mode) {
        JsonObject container = container(questId, parent);
        if (container == null) return null;
        JsonObject group = newGroup(numberedId("group", objectiveIdTaken(questId)),
                mode == null || mode.isBlank() ? "all" : mode.trim().toLowerCase(Locale.ROOT));
        children(container).add(group);
        return group;
    }

    /** Copies an objective (with its children, under fresh ids) right after it. */
    public JsonObject duplicateObjective(String questId, JsonObject target) {
        JsonObject parent = objectiveParent(questId, target);
        if (parent == null) return null;
        JsonObject copy = target.deepCopy();
        claimObjectiveIds(copy, objectiveIdTaken(questId), new LinkedHashSet<>());
        JsonArray children = children(parent);
        insert(children, indexOfIdentity(children, target) + 1, copy);
        return copy;
    }

    /** Appends a copied objective to the quest's root; ids the quest already uses are replaced. */
    public JsonObject pasteObjective(String questId, JsonObject value) {
        JsonObject root = objectiveRoot(questId);
        if (root == null || value == null) return null;
        JsonObject copy = value.deepCopy();
        claimObjectiveIds(copy, objectiveIdTaken(questId), new LinkedHashSet<>());
        children(root).add(copy);
        return copy;
    }

    public boolean renameObjective(String questId, JsonObject objective, String value) {
        String id = validId(value);
        if (objective == null || id == null) return false;
        if (id.equals(QuestJson.string(objective, "id", ""))) return true;
        if (findObjective(questId, id) != null) return false;
        objective.addProperty("id", id);
        return true;
    }

    public void moveObjective(String questId, JsonObject target, int delta) {
        JsonObject parent = objectiveParent(questId, target);
        if (parent == null) return;
        JsonArray children = children(parent);
        int from = indexOfIdentity(children, target);
        move(children, from, from + delta);
    }

    public void removeObjective(String questId, JsonObject target) {
        JsonObject parent = objectiveParent(questId, target);
        if (parent != null) removeIdentity(children(parent), target);
    }

    // ---- rewards and actions ----

    /** The quest's reward objects, live; empty when there is no such quest. */
    public List<JsonObject> rewards(String questId) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject quest = quest(questId);
        if (quest == null) return out;
        for (JsonElement element : QuestJson.array(quest, "rewards")) {
            if (element != null && element.isJsonObject()) out.add(element.getAsJsonObject());
        }
        return out;
    }

    public JsonObject addReward(String questId) {
        JsonArray rewards = rewardArray(questId);
        if (rewards == null) return null;
        JsonObject reward = new JsonObject();
        reward.addProperty("id", numberedId("reward", rewardIdTaken(questId)));
        reward.addProperty("type", QuestJson.typeId("xp"));
        reward.addProperty("amount", 1);
        rewards.add(reward);
        return reward;
    }

    /** Appends a copy of the reward (also used to paste one); an id the quest already uses is replaced. */
    public JsonObject duplicateReward(String questId, JsonObject value) {
        JsonArray rewards = rewardArray(questId);
        if (rewards == null || value == null) return null;
        JsonObject copy = value.deepCopy();
        copy.addProperty("id", freeId(QuestJson.localId(QuestJson.string(copy, "id", "")), "reward", rewardIdTaken(questId)));
        rewards.add(copy);
        return copy;
    }

    public boolean renameReward(String questId, JsonObject reward, String value) {
        String id = validId(value);
        if (reward == null || id == null) return false;
        if (id.equals(QuestJson.string(reward, "id", ""))) return true;
        for (JsonObject other : rewards(questId)) {
            if (other != reward && id.equals(QuestJson.string(other, "id", ""))) return false;
        }
        reward.addProperty("id", id);
        return true;
    }

    public void moveReward(String questId, JsonObject target, int delta) {
        JsonArray rewards = rewardArray(questId);
        if (rewards == null) return;
        int from = indexOfIdentity(rewards, target);
        move(rewards, from, from + delta);
    }

    public void moveRewardTo(String questId, int from, int to) {
        JsonArray rewards = rewardArray(questId);
        if (rewards != null) move(rewards, from, to);
    }

    public void removeReward(String questId, JsonObject target) {
        JsonArray rewards = rewardArray(questId);
        if (rewards != null) removeIdentity(rewards, target);
    }

    /** Reorders one of the quest's action lists ("actions" → list name). */
    public void moveAction(String questId, String list, int from, int to) {
        JsonObject quest = quest(questId);
        if (quest == null || list == null) return;
        JsonObject actions = QuestJson.object(quest, "actions");
        JsonArray array = QuestJson.array(actions, list);
        if (!move(array, from, to)) return;
        actions.add(list, array);
        quest.add("actions", actions);
    }

    // ---- helpers ----

    /** The lowercase id when it is a valid local id as typed (no characters to replace), else null. */
    private static String validId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.isEmpty() || !clean.equals(QuestJson.localId(clean)) ? null : clean;
    }

    /** The preferred id when free, else "base", "base_2", ... where base is preferred + "_copy" (or the fallback). */
    private static String freeId(String preferred, String fallback, Predicate<String> taken) {
        if (preferred != null && !preferred.isBlank() && !taken.test(preferred)) return preferred;
        String base = preferred == null || preferred.isBlank() ? fallback : preferred.endsWith("_copy") ? preferred : preferred + "_copy";
        if (!taken.test(base)) return base;
        for (int suffix = 2; ; suffix++) {
            if (!taken.test(base + "_" + suffix)) return base + "_" + suffix;
        }
    }

    private static String numberedId(String prefix, Predicate<String> taken) {
        for (int number = 1; ; number++) {
            if (!taken.test(prefix + "_" + number)) return prefix + "_" + number;
        }
    }

    private Predicate<String> objectiveIdTaken(String questId) {
        List<JsonObject> all = new ArrayList<>();
        collect(objectiveRoot(questId), all, true);
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject objective : all) ids.add(QuestJson.string(objective, "id", ""));
        return ids::contains;
    }

    private Predicate<String> rewardIdTaken(String questId) {
        Set<String> ids = new LinkedHashSet<>();
        for (QuestDefinition.Reward reward : QuestDefinition.compile(packId, quest(questId)).rewards()) ids.add(reward.id());
        return ids::contains;
    }

    /** Gives the objective and its descendants ids that are neither taken nor used earlier in the copy. */
    private static void claimObjectiveIds(JsonObject objective, Predicate<String> taken, Set<String> used) {
        String id = freeId(QuestJson.localId(QuestJson.string(objective, "id", "")), "objective",
                candidate -> taken.test(candidate) || used.contains(candidate));
        used.add(id);
        objective.addProperty("id", id);
        for (JsonElement element : QuestJson.array(objective, "children")) {
            if (element != null && element.isJsonObject()) claimObjectiveIds(element.getAsJsonObject(), taken, used);
        }
    }

    private JsonObject container(String questId, JsonObject parent) {
        JsonObject root = objectiveRoot(questId);
        if (root == null) return null;
        return parent == null ? root : parent;
    }

    private static JsonObject newGroup(String id, String mode) {
        JsonObject group = new JsonObject();
        if (id != null) group.addProperty("id", id);
        group.addProperty("mode", mode);
        group.add("children", new JsonArray());
        return group;
    }

    private static JsonArray children(JsonObject parent) {
        JsonArray children = QuestJson.array(parent, "children");
        parent.add("children", children);
        return children;
    }

    /** Depth first over the children of root; groups are listed too when includeGroups is set. */
    private static void collect(JsonObject parent, List<JsonObject> out, boolean includeGroups) {
        if (parent == null) return;
        for (JsonElement element : QuestJson.array(parent, "children")) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject child = element.getAsJsonObject();
            boolean group = child.has("children") && child.get("children").isJsonArray() && !child.has("type");
            if (includeGroups || !group) out.add(child);
            collect(child, out, includeGroups);
        }
    }

    private static JsonObject parentOf(JsonObject parent, JsonObject objective) {
        if (parent == null) return null;
        for (JsonElement element : QuestJson.array(parent, "children")) {
            if (element == objective) return parent;
            if (element != null && element.isJsonObject()) {
                JsonObject found = parentOf(element.getAsJsonObject(), objective);
                if (found != null) return found;
            }
        }
        return null;
    }

    private JsonArray rewardArray(String questId) {
        JsonObject quest = quest(questId);
        if (quest == null) return null;
        JsonArray rewards = QuestJson.array(quest, "rewards");
        quest.add("rewards", rewards);
        return rewards;
    }

    private JsonArray chapterArray() {
        JsonArray chapters = QuestJson.array(pack, "chapters");
        pack.add("chapters", chapters);
        return chapters;
    }

    private static JsonArray chapterQuests(JsonObject chapter) {
        JsonArray list = QuestJson.array(chapter, "quests");
        chapter.add("quests", list);
        return list;
    }

    /** Moves prerequisites written as "oldPack:quest" to "newPack:quest". */
    private static void retargetPack(Iterable<JsonObject> quests, String oldPack, String newPack) {
        for (JsonObject quest : quests) {
            JsonArray list = QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests");
            for (int i = 0; i < list.size(); i++) {
                String text = stringValue(list.get(i));
                if (text == null) continue;
                int colon = text.indexOf(':');
                if (colon >= 0 && QuestJson.localId(text.substring(0, colon)).equals(oldPack)) {
                    list.set(i, new JsonPrimitive(newPack + ":" + QuestJson.localId(text.substring(colon + 1))));
                }
            }
        }
    }

    /** Whether a prerequisite names the given quest of this pack ("intro" or "thispack:intro"). */
    private boolean namesLocalQuest(String text, String questId) {
        int colon = text.indexOf(':');
        if (colon >= 0 && !QuestJson.localId(text.substring(0, colon)).equals(packId)) return false;
        return QuestJson.localQuestId(text).equals(questId);
    }

    private static String stringValue(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString().trim() : null;
    }

    private static String stringId(JsonElement element) {
        String text = stringValue(element);
        return text == null ? "" : QuestJson.localQuestId(text);
    }

    private static int indexOfIdentity(JsonArray array, JsonElement value) {
        for (int i = 0; i < array.size(); i++) if (array.get(i) == value) return i;
        return -1;
    }

    private static void removeIdentity(JsonArray array, JsonElement value) {
        int index = indexOfIdentity(array, value);
        if (index >= 0) array.remove(index);
    }

    /** Moves one element; false when from is out of range or nothing moves. The target is clamped. */
    private static boolean move(JsonArray array, int from, int to) {
        if (from < 0 || from >= array.size()) return false;
        int target = Math.max(0, Math.min(array.size() - 1, to));
        if (target == from) return false;
        JsonElement moved = array.remove(from);
        insert(array, target, moved);
        return true;
    }

    /** JsonArray has no insert, so the tail is taken off and put back after the new element. */
    private static void insert(JsonArray array, int index, JsonElement value) {
        int at = Math.max(0, Math.min(array.size(), index));
        List<JsonElement> tail = new ArrayList<>();
        while (array.size() > at) tail.add(0, array.remove(array.size() - 1));
        array.add(value);
        tail.forEach(array::add);
    }

    private static void clear(JsonArray array) {
        while (!array.isEmpty()) array.remove(array.size() - 1);
    }
}
