package net.pelrevel.cobblenpc.badge;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A private, read-only copy of the catalog for the hot read paths (dialogue conditions, ownership
 * checks). The editor's live catalog can be replaced at any time; a snapshot never changes, so one
 * condition sees one consistent catalog from start to end.
 */
public final class BadgeSnapshot {
    private final BadgeCatalog catalog;

    BadgeSnapshot(BadgeCatalog catalog) {
        this.catalog = catalog.copy();
    }

    /** The entry with this id, or null. The object belongs to the snapshot and must not be changed. */
    public JsonObject entry(String id) {
        return catalog.entry(id);
    }

    /** True only when the entry and its set are both enabled and the kind matches. */
    public boolean usable(String id, String kind) {
        return catalog.usable(id, kind);
    }

    public boolean setUsable(String setId) {
        JsonObject set = catalog.set(setId);
        return set != null && BadgeCatalog.enabled(set);
    }

    /** The enabled badges of the set that count toward completing it. */
    public List<String> required(String setId) {
        return catalog.required(setId);
    }

    /** Every enabled badge (not trophy) of an enabled set, required or not. */
    public List<String> badges(String setId) {
        JsonObject set = catalog.set(setId);
        if (set == null || !BadgeCatalog.enabled(set)) return List.of();
        List<String> result = new ArrayList<>();
        for (JsonElement value : BadgeCatalog.entries(set)) {
            JsonObject entry = value.getAsJsonObject();
            if (BadgeCatalog.enabled(entry) && "badge".equals(BadgeCatalog.text(entry, "kind"))) {
                result.add(BadgeCatalog.text(entry, "id"));
            }
        }
        return List.copyOf(result);
    }
}
