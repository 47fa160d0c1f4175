package net.pelrevel.dce.core.api;

import java.util.Locale;

/** An objective type the quest editor offers; the id is what quest files store as the objective's type. */
public record QuestObjectiveType(String id, String label, String description, int sortOrder) {
    public QuestObjectiveType {
        id = QuestObjectiveTypeRegistry.normalize(id);
        if (id.isBlank()) throw new IllegalArgumentException("quest objective type id is blank");
        label = label == null || label.isBlank() ? id : label.trim();
        description = description == null ? "" : description.trim();
    }
}
