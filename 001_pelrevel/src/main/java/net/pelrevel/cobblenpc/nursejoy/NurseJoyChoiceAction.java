/*
 * Lists the actions a choice can take, each tied to a lowercase text id that parse matches
 * against.
 */
package net.pelrevel.cobblenpc.nursejoy;

import java.util.Locale;

public enum NurseJoyChoiceAction {
    HEAL("heal"),
    CLOSE("close");

    private final String id;

    NurseJoyChoiceAction(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static NurseJoyChoiceAction parse(String value) {
        // Trims and lowercases with Locale.ROOT, so " HEAL " matches; null becomes empty, matches
        // nothing and reaches the exception.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (NurseJoyChoiceAction action : values()) {
            if (action.id.equals(normalized)) return action;
        }
        throw new IllegalArgumentException("Unsupported Nurse Joy choice action: " + value);
    }
}
