package net.pelrevel.dce.core.api;

import java.util.Locale;

/**
 * A reward type the quest editor offers. Ids carry a namespace; a bare id gets
 * "dochi_rpg_maker:", the same as QuestRewardTypeRegistry.find looks it up.
 */
public record QuestRewardType(String id, String label, String description, int sortOrder) {
    public QuestRewardType {
        String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) throw new IllegalArgumentException("quest reward type id is blank");
        id = clean.contains(":") ? clean : "dochi_rpg_maker:" + clean;
        label = label == null || label.isBlank() ? id : label.trim();
        description = description == null ? "" : description.trim();
    }
}
