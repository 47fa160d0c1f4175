/*
 * Dialogue action descriptor with a normalized id; the shorter constructors default sortOrder to
 * 1000 and routeAction to false.
 */
package net.pelrevel.dce.core.api;

import java.util.Locale;

public record DialogueActionType(String id, String label, String description, int sortOrder, boolean routeAction) {
    public DialogueActionType(String id, String label, String description) {
        this(id, label, description, 1000, false);
    }

    public DialogueActionType(String id, String label, String description, int sortOrder) {
        this(id, label, description, sortOrder, false);
    }

    public DialogueActionType {
        // " Tele Port" becomes "tele_port". A blank label reuses the id, and a null description
        // becomes empty.
        id = normalize(id);
        label = label == null || label.isBlank() ? id : label.trim();
        description = description == null ? "" : description.trim();
    }

    private static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("dialogue action id is blank");
        return clean;
    }
}
