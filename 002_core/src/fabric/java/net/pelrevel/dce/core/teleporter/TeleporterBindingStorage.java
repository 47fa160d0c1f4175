/*
 * Keeps an NPC's teleporter set path as one string in the entity's persistent data. Every written
 * and read value goes through normalize, so callers see either a cleaned relative .json path or an
 * empty string meaning no binding.
 */
package net.pelrevel.dce.core.teleporter;

import java.util.Locale;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.class_1309;
import net.minecraft.class_2487;

/** Persistent NPC teleporter binding stored in the entity's NBT data. */
public final class TeleporterBindingStorage {
    public static final String KEY_SET_PATH = "dochi_rpg_maker.teleporter.set_path";

    private TeleporterBindingStorage() {}

    public static boolean hasBinding(class_1309 npc) {
        return !path(npc).isBlank();
    }

    /**
     * The value is normalized again on read, so a stored value that fails normalize reads as empty
     * and hasBinding reports false.
     */
    public static String path(class_1309 npc) {
        if (npc == null) return "";
        class_2487 nbt = DochiPersistentData.get(npc);
        return nbt.method_10573(KEY_SET_PATH, 8) ? normalize(nbt.method_10558(KEY_SET_PATH)) : "";
    }

    public static void bind(class_1309 npc, String setPath) {
        if (npc == null) return;
        String clean = normalize(setPath);
        // A rejected or blank path removes the key rather than storing an empty string.
        if (clean.isBlank()) {
            clear(npc);
            return;
        }
        DochiPersistentData.get(npc).method_10582(KEY_SET_PATH, clean);
    }

    public static void clear(class_1309 npc) {
        if (npc != null) DochiPersistentData.get(npc).method_10551(KEY_SET_PATH);
    }

    public static String normalize(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        // Length is checked before the suffix is added. For example " \sets\a " becomes
        // "sets/a.json", while "/../x" returns "".
        if (clean.isBlank()
                || clean.contains("..")
                || clean.contains(":")
                || clean.length() > 256) return "";
        if (!clean.toLowerCase(Locale.ROOT).endsWith(".json")) clean += ".json";
        return clean;
    }
}
