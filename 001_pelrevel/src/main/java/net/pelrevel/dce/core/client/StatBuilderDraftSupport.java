/*
 * Helper steps for a stat-set editor draft. They build unique ids from labels, copy a document for
 * saving under a fresh id, check editor text fields, delete checked rows while keeping the
 * selection, and test whether a JSON string has the stat-set shape. validate reports the first
 * failing field as an Error holding the key and a failure kind, or null when every present field
 * passes.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.stat.StatSetDefinition;

final class StatBuilderDraftSupport {
    private StatBuilderDraftSupport() {}

    /**
     * The label is lowercased, each run of characters other than a-z and 0-9 becomes one
     * underscore, and edge underscores are stripped. A blank result falls back to stat_set, and
     * the slug is cut at 40 characters. The random UUID without dashes keeps equal labels apart:
     * "Hero Stats!" gives hero_stats_ followed by 32 hex digits.
     */
    static String newId(String label) {
        String slug = (label == null ? "" : label).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (slug.isBlank()) slug = "stat_set";
        if (slug.length() > 40) slug = slug.substring(0, 40);
        return slug + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    static JsonObject copyForSave(JsonObject source, String path) {
        JsonObject copy = source.deepCopy();
        // A trailing .json is dropped case-insensitively, and only the copy gets the new id.
        copy.addProperty("id", newId(path.replaceFirst("(?i)\\.json$", "")));
        return copy;
    }

    static Error validate(Map<String, String> fields) {
        // All three integer fields are parsed first, so the range parses below cannot throw. A
        // missing value (null) also fails here as "integer".
        for (String key : new String[]{"min", "max", "default"}) if (fields.containsKey(key)) try { Integer.parseInt(fields.get(key).trim()); } catch (RuntimeException failure) { return new Error(key, "integer"); }
        // Ranges are checked only when both min and max are present. default is range-checked only
        // in that case too.
        if (fields.containsKey("min") && fields.containsKey("max")) {
            int min = Integer.parseInt(fields.get("min").trim());
            int max = Integer.parseInt(fields.get("max").trim());
            if (max < min) return new Error("max", "range");
            if (fields.containsKey("default")) {
                int initial = Integer.parseInt(fields.get("default").trim());
                if (initial < min || initial > max) return new Error("default", "range");
            }
        }
        for (String key : new String[]{"costBase", "costStep"}) if (fields.containsKey(key)) {
            try {
                long value = Long.parseLong(fields.get(key).trim());
                // costBase must be at least 1 and costStep at least 0, and both failures use the
                // kind "nonnegative".
                if (value < (key.equals("costBase") ? 1 : 0)) return new Error(key, "nonnegative");
            } catch (RuntimeException failure) { return new Error(key, "integer"); }
        }
        for (String key : new String[]{"costMultiplier", "effectBase", "effectPerPoint"}) if (fields.containsKey(key)) {
            try {
                double value = Double.parseDouble(fields.get(key).trim());
                // Double.parseDouble accepts NaN and Infinity, so finiteness needs its own check.
                if (!Double.isFinite(value)) return new Error(key, "number");
                if (key.equals("costMultiplier") && value < 0) return new Error(key, "nonnegative");
            } catch (RuntimeException failure) { return new Error(key, "number"); }
        }
        return null;
    }

    static int deleteChecked(JsonArray rows, Set<JsonElement> checked, int selected) {
        JsonElement active = selected >= 0 && selected < rows.size() ? rows.get(selected) : null;
        // Walking backward keeps the indices valid during removal. checked.remove uses Gson value
        // equality, so when two equal rows exist and one is checked, only the later row is
        // removed, and the set loses that entry.
        for (int i = rows.size() - 1; i >= 0; i--) if (checked.remove(rows.get(i))) rows.remove(i);
        // The old selection is found again by identity. If it was deleted, the old index is
        // clamped into range. Rows A, B, C with B selected and checked return 1, now C, and an
        // empty array returns 0.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i) == active) return i;
        return Math.max(0, Math.min(selected, rows.size() - 1));
    }

    static boolean validDocument(String json) {
        try {
            JsonElement value = JsonParser.parseString(json);
            if (!value.isJsonObject()) return false;
            JsonObject root = value.getAsJsonObject();
            // The string must parse to an object with the expected format string, a stats array,
            // and an id accepted by StatSetDefinition.isValidId. Any parse exception counts as
            // invalid.
            return "dochi_rpg_maker.stat_set".equals(StatSetDefinition.string(root, "format", "")) && root.has("stats") && root.get("stats").isJsonArray() && StatSetDefinition.isValidId(StatSetDefinition.string(root, "id", ""));
        } catch (RuntimeException failure) {
            return false;
        }
    }

    record Error(String key, String kind) {}
}
