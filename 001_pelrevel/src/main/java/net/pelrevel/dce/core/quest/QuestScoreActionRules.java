/*
 * Checks the source-specific fields of a quest score action. It returns the first problem as a
 * field and a message, or null when the action is acceptable.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonObject;

final class QuestScoreActionRules {
    private QuestScoreActionRules() {
    }

    /**
     * A missing scoreSource counts as "customnpcs". A "dnpc" group must be non-blank and at most
     * 40 characters, counted untrimmed. "customnpcs" passes only when legacy factions are
     * supported and a faction is given. Any other source fails on scoreSource.
     */
    static Error validate(JsonObject action, boolean legacyFactionsSupported) {
        String source = value(action, "scoreSource", "customnpcs");
        if ("dnpc".equals(source)) {
            String group = value(action, "relationGroup", "");
            return group.isBlank() || group.length() > 40
                    ? new Error("relationGroup", "DNPC relation action requires a group name of 1..40 characters.")
                    : null;
        }
        if ("customnpcs".equals(source) && legacyFactionsSupported) {
            return value(action, "faction", "").isBlank()
                    ? new Error("faction", "Faction score action requires a faction id or name.")
                    : null;
        }
        return new Error("scoreSource", "The selected legacy or unknown score source is unsupported on this target.");
    }

    /**
     * Arrays and objects throw in getAsString and fall back to the default.
     */
    private static String value(JsonObject action, String key, String fallback) {
        try {
            return action.has(key) && !action.get(key).isJsonNull() ? action.get(key).getAsString() : fallback;
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    record Error(String field, String message) {
    }
}
