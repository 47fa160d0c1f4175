/*
 * Parses a quest catalog JSON payload into immutable quest entries with trimmed text and their
 * objectives, and lets callers filter entries by case-insensitive substring search. parse walks
 * the "quests" array, skipping non-object elements, and builds each entry's objective search text
 * from its objectives' ids and titles. withDrafts lays draft entries over the parsed ones by id.
 * Null lists and strings become empty at construction.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.quest.QuestJson;

/**
 * Immutable view of quest definitions parsed from a DRM quest catalog payload.
 */
@Environment(EnvType.CLIENT)
record DrmQuestCatalog(List<DrmQuestCatalog.Entry> entries) {
    DrmQuestCatalog {
        // Copied so later changes to the caller's list do not show here; null becomes an empty
        // list.
        entries = List.copyOf(entries == null ? List.of() : entries);
    }

    DrmQuestCatalog withDrafts(List<Entry> drafts) {
        // Insertion order is kept: a draft whose id already exists replaces that entry in place,
        // new ids are appended, so entries [a, b] with drafts [b', c] give [a, b', c].
        Map<String, Entry> values = new LinkedHashMap<>();
        entries.forEach(entry -> values.put(entry.id(), entry));
        drafts.forEach(entry -> values.put(entry.id(), entry));
        return new DrmQuestCatalog(new ArrayList<>(values.values()));
    }

    static DrmQuestCatalog parse(String payload) {
        // A null or blank payload parses as an empty object, which yields an empty catalog.
        JsonElement parsed = JsonParser.parseString(payload == null || payload.isBlank()
                ? "{}" : payload);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("DRM quest catalog root must be an object.");
        }
        List<Entry> entries = new ArrayList<>();
        for (JsonElement element : QuestJson.array(parsed.getAsJsonObject(), "quests")) {
            // Non-object quests and objectives are skipped, so one malformed element does not fail
            // the whole catalog.
            if (!element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            List<String> objectiveSearch = new ArrayList<>();
            List<Objective> objectives = new ArrayList<>();
            for (JsonElement objectiveElement : QuestJson.array(source, "objectives")) {
                if (!objectiveElement.isJsonObject()) continue;
                JsonObject objective = objectiveElement.getAsJsonObject();
                String objectiveId = QuestJson.string(objective, "id", "");
                String objectiveTitle = QuestJson.string(objective, "title", "");
                // Each objective adds "id title", and these are joined with spaces into the
                // entry's objectiveSearch text.
                objectiveSearch.add(objectiveId + " " + objectiveTitle);
                objectives.add(new Objective(objectiveId, objectiveTitle));
            }
            entries.add(new Entry(
                    QuestJson.string(source, "id", ""), QuestJson.string(source, "title", ""),
                    QuestJson.string(source, "chapter", ""),
                    QuestJson.string(source, "description", ""),
                    objectives, String.join(" ", objectiveSearch)
            ));
        }
        return new DrmQuestCatalog(entries);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /** One immutable, display-ready quest reference. */
    @Environment(EnvType.CLIENT)
    record Entry(
            String id,
            String title,
            String chapter,
            String description,
            List<Objective> objectives,
            String objectiveSearch
    ) {
        Entry {
            id = DrmQuestCatalog.clean(id);
            title = DrmQuestCatalog.clean(title);
            chapter = DrmQuestCatalog.clean(chapter);
            description = DrmQuestCatalog.clean(description);
            objectives = List.copyOf(objectives == null ? List.of() : objectives);
            objectiveSearch = DrmQuestCatalog.clean(objectiveSearch);
        }

        boolean matches(String query) {
            // A null or blank query matches every entry; otherwise the trimmed, lower-cased query
            // must appear somewhere in searchText.
            String needle = DrmQuestCatalog.clean(query).toLowerCase(Locale.ROOT);
            return needle.isEmpty() || searchText().contains(needle);
        }

        String searchText() {
            // Rebuilt on every call and lower-cased with the root locale, like the query, so
            // matching does not depend on the user's language.
            return (id + " " + title + " " + chapter + " " + description + " "
                    + objectiveSearch).toLowerCase(Locale.ROOT);
        }

        /** The owning DRM pack parsed from a namespaced identifier, or empty when there is no namespace. */
        String packId() {
            int separator = id.indexOf(':');
            // A colon at index 0 also counts as no namespace: "pack:intro" gives "pack", while
            // ":intro" and "intro" give "".
            return separator <= 0 ? "" : id.substring(0, separator);
        }
    }

    @Environment(EnvType.CLIENT)
    record Objective(String id, String title) {
        Objective {
            id = DrmQuestCatalog.clean(id);
            title = DrmQuestCatalog.clean(title);
        }
    }
}
