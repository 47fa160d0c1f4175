package net.pelrevel.dce.core.api;

import java.util.Locale;

/**
 * A condition type the dialogue editor offers. The id is stored in the condition JSON's "type";
 * it is normalized here because the registry keys types by id() as given.
 */
public record DialogueConditionType(String id, String label, String description, int sortOrder) {
    public DialogueConditionType {
        String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("dialogue condition id is blank");
        id = clean;
        label = label == null || label.isBlank() ? id : label.trim();
        description = description == null ? "" : description.trim();
    }
}
