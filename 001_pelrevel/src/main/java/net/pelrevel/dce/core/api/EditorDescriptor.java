package net.pelrevel.dce.core.api;

import java.util.Locale;

/**
 * An editor listed in the editor selector. The client opens it through the opener registered
 * under the same id in DochiClientEditorRegistry.
 *
 * @param id                 editor id, e.g. "dialogue" or "cobble_npc:pokemart"
 * @param title              translation key (or text) of the list entry
 * @param sortOrder          position in the list, lower first
 * @param requiresNpcTarget  listed only when the selector was opened on an NPC
 * @param sourceChoicePolicy what the selector asks before opening ("dialogue", "npc_shop",
 *                           "addon", "none"); blank lets the selector decide
 * @param category           selector category of a built-in editor ("general", "visual")
 */
public record EditorDescriptor(String id, String title, int sortOrder, boolean requiresNpcTarget,
                               String sourceChoicePolicy, String category) {
    public EditorDescriptor {
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (id.isBlank()) throw new IllegalArgumentException("editor id is blank");
        title = title == null || title.isBlank() ? id : title.trim();
        sourceChoicePolicy = sourceChoicePolicy == null ? "" : sourceChoicePolicy.trim().toLowerCase(Locale.ROOT);
        category = category == null || category.isBlank() ? "general" : category.trim().toLowerCase(Locale.ROOT);
    }

    public EditorDescriptor(String id, String title, int sortOrder, boolean requiresNpcTarget) {
        this(id, title, sortOrder, requiresNpcTarget, "", "general");
    }

    public EditorDescriptor(String id, String title, int sortOrder, boolean requiresNpcTarget,
                            String sourceChoicePolicy) {
        this(id, title, sortOrder, requiresNpcTarget, sourceChoicePolicy, "general");
    }

    /** True when the descriptor names its own source choice policy. */
    public boolean hasSourceChoice() {
        return !this.sourceChoicePolicy.isBlank();
    }
}
