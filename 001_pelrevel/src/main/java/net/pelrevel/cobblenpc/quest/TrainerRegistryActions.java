/*
 * Runs trainer registry requests and returns each result as JSON built from TrainerRegistry.encode
 * of a snapshot, sometimes with extra properties. "use_id" passes the normalized ID to store.useId
 * and marks that entry's key as selected. "use_key" selects an existing key. "list" builds a paged
 * catalogue of quests whose objectives target registered trainers. Any other action is handed to
 * store.mutate.
 */
package net.pelrevel.cobblenpc.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.dce.core.quest.QuestDefinition;
import net.pelrevel.dce.core.quest.QuestJson;

/** Authorization-free trainer registry operations used by the registry network handler. */
public final class TrainerRegistryActions {
    public static final int QUEST_PAGE_SIZE = 4;

    private TrainerRegistryActions() {}

    public static String execute(TrainerRegistry store, String action, String revision, String key, String value,
                                 String displayName, Collection<QuestDefinition> quests) throws IOException {
        if ("use_id".equals(action)) {
            String id = TrainerRegistry.normalizeId(value);
            TrainerRegistry.Snapshot snapshot = store.useId(id);
            // orElseThrow throws NoSuchElementException if the snapshot lacks the ID, and callers
            // receive it as a RuntimeException.
            String selected = snapshot.entries().stream().filter(e -> e.trainerId().equals(id)).findFirst().orElseThrow().key();
            return selected(snapshot, selected);
        }
        TrainerRegistry.Snapshot snapshot = store.snapshot();
        if ("use_key".equals(action)) {
            if (snapshot.find(key) == null) throw new TrainerRegistry.RegistryException("missing_entry");
            return selected(snapshot, key);
        }
        // For "list" the revision argument carries the page number and value carries the search
        // text.
        if ("list".equals(action)) return catalog(snapshot, quests, value, page(revision));
        return TrainerRegistry.encode(store.mutate(revision, action, key, value, displayName));
    }

    private static String selected(TrainerRegistry.Snapshot snapshot, String key) {
        JsonObject root = JsonParser.parseString(TrainerRegistry.encode(snapshot)).getAsJsonObject();
        root.addProperty("selectedKey", key);
        return root.toString();
    }

    public static String catalog(TrainerRegistry.Snapshot snapshot, Collection<QuestDefinition> quests, String search, int requestedPage) {
        Map<String, TrainerRegistry.Entry> byKey = new HashMap<>();
        snapshot.entries().forEach(e -> byKey.put(e.key(), e));
        // A null or blank search gives an empty filter, which matches every row.
        String filter = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> choices = new ArrayList<>();
        // Quests are sorted by full ID, so the page boundaries stay stable between requests.
        for (QuestDefinition quest : quests.stream().sorted(Comparator.comparing(QuestDefinition::fullId)).toList()) {
            // A LinkedHashSet removes duplicate keys within a quest, so each quest–trainer pair
            // yields at most one row, in objective order.
            Set<String> targets = new LinkedHashSet<>();
            collect(quest.objectives(), targets);
            for (String key : targets) {
                TrainerRegistry.Entry entry = byKey.get(key);
                // Skips keys missing from the registry, and rows whose lowercased title, quest ID
                // and trainer ID do not contain the filter.
                if (entry == null || !(quest.title() + " " + quest.fullId() + " " + entry.trainerId())
                    .toLowerCase(Locale.ROOT).contains(filter)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("questId", bounded(quest.fullId(), 512));
                row.addProperty("title", bounded(quest.title(), 256));
                row.addProperty("trainerId", entry.trainerId());
                row.addProperty("key", key);
                choices.add(row);
            }
        }
        // Ceiling division with a floor of one page: 9 rows give (9+3)/4 = 3 pages, and 0 rows
        // still give 1 page.
        int pages = Math.max(1, (choices.size() + QUEST_PAGE_SIZE - 1) / QUEST_PAGE_SIZE);
        // Clamps the page into range: a request for page 7 of 3 pages returns page 2.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        JsonArray rows = new JsonArray();
        // With 9 rows, page 2 covers index 8 only.
        for (int i = page * QUEST_PAGE_SIZE; i < Math.min(choices.size(), (page + 1) * QUEST_PAGE_SIZE); i++) rows.add(choices.get(i));
        JsonObject root = JsonParser.parseString(TrainerRegistry.encode(snapshot)).getAsJsonObject();
        root.add("quests", rows);
        root.addProperty("questPage", page);
        root.addProperty("questPages", pages);
        root.addProperty("questTotal", choices.size());
        return root.toString();
    }

    private static void collect(QuestDefinition.Objective objective, Set<String> keys) {
        // Matches trainer-victory objectives, and pokemon_capture objectives whose mode is "npc".
        // A missing mode defaults to "species" and is skipped; && binds tighter than ||.
        if (TrainerQuestBridge.TYPE.equals(objective.type())
            || "cobble_npc:pokemon_capture".equals(objective.type()) && "npc".equals(QuestJson.string(objective.target(), "mode", "species"))) {
            String key = QuestJson.string(objective.target(), "trainerKey", "");
            if (TrainerRegistry.validKey(key)) keys.add(key);
        }
        // Recurses into child objectives, so nested targets are collected too.
        for (QuestDefinition.Objective child : objective.children()) collect(child, keys);
    }

    private static int page(String value) {
        // Null, non-numeric or negative input all give page 0.
        try { return Math.max(0, Integer.parseInt(value)); } catch (RuntimeException ignored) { return 0; }
    }

    private static String bounded(String value, int limit) {
        // Counts and cuts by code point, so truncation never splits a surrogate pair; 300 code
        // points with a limit of 256 keep the first 256.
        return value.codePointCount(0, value.length()) <= limit ? value
            : value.substring(0, value.offsetByCodePoints(0, limit));
    }
}
