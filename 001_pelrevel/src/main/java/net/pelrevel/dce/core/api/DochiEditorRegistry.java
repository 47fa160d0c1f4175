package net.pelrevel.dce.core.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.LegacyDrmEditors;

/**
 * The editors the selector lists, core's own ("built-in") and those add-ons register. Built-in
 * editors are grouped by category; add-on editors are grouped and coloured by owner, which is
 * the namespace of their id ("cobble_npc" for "cobble_npc:pokemart") unless given.
 */
public final class DochiEditorRegistry {
    private static final String BUILTIN_OWNER = "dochi_rpg_maker";
    private static final Map<String, EditorDescriptor> EDITORS = new LinkedHashMap<>();
    private static final Map<String, String> OWNERS = new LinkedHashMap<>();
    private static final Set<String> BUILTIN = new LinkedHashSet<>();

    private DochiEditorRegistry() {
    }

    /** Registers an add-on editor; a repeated id replaces the earlier entry. */
    public static void register(EditorDescriptor descriptor) {
        register(ownerOf(descriptor == null ? "" : descriptor.id()), descriptor);
    }

    public static void register(String owner, EditorDescriptor descriptor) {
        if (descriptor == null) throw new IllegalArgumentException("editor descriptor is null");
        synchronized (DochiEditorRegistry.class) {
            EDITORS.put(descriptor.id(), descriptor);
            OWNERS.put(descriptor.id(), owner == null || owner.isBlank() ? ownerOf(descriptor.id()) : owner.trim());
            BUILTIN.remove(descriptor.id());
        }
        // Editors of this add-on are also offered to the legacy editor when it is installed.
        if (LegacyDrmApi.owned(descriptor.id())) LegacyDrmEditors.register(descriptor);
    }

    /** Registers one of core's own editors. */
    public static synchronized void registerBuiltin(EditorDescriptor descriptor) {
        if (descriptor == null) throw new IllegalArgumentException("editor descriptor is null");
        EDITORS.put(descriptor.id(), descriptor);
        OWNERS.put(descriptor.id(), BUILTIN_OWNER);
        BUILTIN.add(descriptor.id());
    }

    /** Every editor by sort order, then id. */
    public static synchronized List<EditorDescriptor> all() {
        return EDITORS.values().stream()
                .sorted(Comparator.comparingInt(EditorDescriptor::sortOrder).thenComparing(EditorDescriptor::id))
                .toList();
    }

    /** The editors usable from a selector opened on this entity; a negative id means no NPC. */
    public static List<EditorDescriptor> availableFor(int entityId) {
        return all().stream().filter(editor -> entityId >= 0 || !editor.requiresNpcTarget()).toList();
    }

    public static synchronized boolean isBuiltin(String id) {
        return BUILTIN.contains(normalize(id));
    }

    public static synchronized String owner(String id) {
        String clean = normalize(id);
        return OWNERS.getOrDefault(clean, ownerOf(clean));
    }

    private static String ownerOf(String id) {
        String clean = normalize(id);
        int colon = clean.indexOf(':');
        return colon > 0 ? clean.substring(0, colon) : "addon";
    }

    private static String normalize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
