package net.pelrevel.dce.core.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One quest pack as a whole: its pack.json, its quests keyed by local id, and the revision
 * (a content hash) it was loaded at, which a save must quote to prove it edits the current files.
 * Immutable: the JSON is copied on the way in and on the way out, so the storage can change what
 * it gets back without touching the snapshot.
 */
public record QuestPackSnapshot(String packId, String revision, JsonObject pack, Map<String, JsonObject> quests) {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public QuestPackSnapshot {
        packId = QuestJson.localId(packId);
        revision = revision == null ? "" : revision.trim();
        pack = pack == null ? new JsonObject() : pack.deepCopy();
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        if (quests != null) {
            for (Map.Entry<String, JsonObject> entry : quests.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                copy.put(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        quests = Collections.unmodifiableMap(copy);
    }

    @Override
    public JsonObject pack() {
        return pack.deepCopy();
    }

    @Override
    public Map<String, JsonObject> quests() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : quests.entrySet()) copy.put(entry.getKey(), entry.getValue().deepCopy());
        return copy;
    }

    public QuestPackSnapshot withRevision(String value) {
        return new QuestPackSnapshot(packId, value, pack, quests);
    }

    public QuestPackSnapshot withPackId(String value) {
        return new QuestPackSnapshot(value, revision, pack, quests);
    }

    /** Every quest compiled for the runtime, in pack order. */
    public List<QuestDefinition> compiledQuests() {
        List<QuestDefinition> out = new ArrayList<>();
        for (JsonObject quest : quests.values()) out.add(QuestDefinition.compile(packId, quest));
        return List.copyOf(out);
    }

    /** The wire form: {"packId", "revision", "pack": {...}, "quests": {id: {...}}}. */
    public String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("packId", packId);
        root.addProperty("revision", revision);
        root.add("pack", pack.deepCopy());
        JsonObject questObject = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : quests.entrySet()) questObject.add(entry.getKey(), entry.getValue().deepCopy());
        root.add("quests", questObject);
        return GSON.toJson(root);
    }

    /**
     * Reads the wire form. Throws IllegalArgumentException on text that is not such an object or
     * holds a quest that is not an object, so a broken payload never replaces a good document.
     */
    public static QuestPackSnapshot parse(String json) {
        JsonElement element;
        try {
            element = json == null ? null : JsonParser.parseString(json);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("quest pack snapshot is not JSON", invalid);
        }
        if (element == null || !element.isJsonObject()) throw new IllegalArgumentException("quest pack snapshot is not an object");
        JsonObject root = element.getAsJsonObject();
        JsonObject pack = QuestJson.object(root, "pack");
        String packId = QuestJson.string(root, "packId", QuestJson.string(pack, "id", ""));
        Map<String, JsonObject> quests = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : QuestJson.object(root, "quests").entrySet()) {
            if (!entry.getValue().isJsonObject()) throw new IllegalArgumentException("quest " + entry.getKey() + " is not an object");
            quests.put(QuestJson.localId(entry.getKey()), entry.getValue().getAsJsonObject());
        }
        return new QuestPackSnapshot(packId, QuestJson.string(root, "revision", ""), pack, quests);
    }
}
