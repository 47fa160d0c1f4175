/*
 * Lifecycle states of a quest, with lenient text parsing and a lowercase serialized form.
 */
package net.pelrevel.dce.core.quest;

import java.util.Locale;

public enum QuestState {
    LOCKED,
    AVAILABLE,
    ACTIVE,
    READY_TO_TURN_IN,
    COMPLETED,
    FAILED,
    COOLDOWN;

    /**
     * Trims and uppercases the text and accepts "ready" as READY_TO_TURN_IN. It returns fallback
     * for null, blank or unknown text.
     */
    public static QuestState parse(String value, QuestState fallback) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if ("READY".equals(clean)) {
            clean = "READY_TO_TURN_IN";
        }
        try {
            return QuestState.valueOf(clean);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * E.g. READY_TO_TURN_IN becomes "ready_to_turn_in", which parse reads back.
     */
    public String serialized() {
        return name().toLowerCase(Locale.ROOT);
    }
}
