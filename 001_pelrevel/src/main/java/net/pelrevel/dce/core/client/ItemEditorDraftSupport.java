/*
 * Helpers for the item editor drafts. They mint unique ids from a display name, delete checked
 * rows from a JSON array while keeping the selection, and check numeric text fields.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class ItemEditorDraftSupport {

    private ItemEditorDraftSupport() {
    }

    /**
     * The name is lower-cased, each run of other characters becomes "_", and edge underscores are
     * trimmed. The prefix is used when nothing is left, and the result is capped at 48 characters.
     * Then "_" and a 32-hex-digit random UUID are appended. Example: "Iron Sword!" gives
     * "iron_sword_" followed by the hex digits.
     */
    static String newId(String name, String prefix) {
        String slug = (name == null ? "" : name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (slug.isBlank()) {
            slug = prefix;
        }
        if (slug.length() > 48) {
            slug = slug.substring(0, 48);
        }
        return slug + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Rows are walked from the end so each removal leaves the indices still to visit unchanged. A
     * removed row is also taken out of checked, matched by JsonElement equality. The active row is
     * found again by identity. If it was deleted, selected is clamped: 5 rows, selected 3, rows 3
     * and 4 checked leaves 3 rows and returns 2. Empty rows return 0.
     */
    static int deleteChecked(JsonArray rows, Set<JsonElement> checked, int selected) {
        JsonElement active = selected >= 0 && selected < rows.size() ? rows.get(selected) : null;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (checked.remove(rows.get(i))) {
                rows.remove(i);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == active) {
                return i;
            }
        }
        return Math.max(0, Math.min(selected, rows.size() - 1));
    }

    /**
     * Both bounds are inclusive. Null, non-numeric or out-of-int-range text gives false.
     */
    static boolean integer(String value, int minimum, int maximum) {
        try {
            int n = Integer.parseInt(value.trim());
            return n >= minimum && n <= maximum;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Accepts finite values up to one million in magnitude. NaN, infinity, null and unparsable
     * text give false.
     */
    static boolean decimal(String value) {
        try {
            double n = Double.parseDouble(value.trim());
            return Double.isFinite(n) && Math.abs(n) <= 1_000_000D;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
