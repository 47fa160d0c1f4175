/*
 * Keeps at most one normalized path string per entity under a fixed key in its persistent data.
 * bind normalizes the input and removes the key when the path is rejected. path normalizes again
 * on every read, so a stored value that fails the rules reads as no binding. hasBinding is true
 * only when that read is non-blank.
 */
package net.pelrevel.dce.core.teleporter;

import java.util.Locale;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

/** Stores a teleporter set path binding in an entity's persistent data. */
public final class TeleporterBindingStorage {
    public static final String KEY_SET_PATH = "dochi_rpg_maker.teleporter.set_path";

    private TeleporterBindingStorage() {}

    public static boolean hasBinding(LivingEntity npc) {
        return !path(npc).isBlank();
    }

    public static String path(LivingEntity npc) {
        if (npc == null) {
            return "";
        }
        CompoundTag tag = DochiPersistentData.get(npc);
        // A non-string value under the key reads as empty, the same as a missing key.
        return tag.contains(KEY_SET_PATH, Tag.TAG_STRING) ? normalize(tag.getString(KEY_SET_PATH)) : "";
    }

    public static void bind(LivingEntity npc, String path) {
        if (npc == null) {
            return;
        }
        String clean = normalize(path);
        // A rejected path removes any earlier binding rather than leaving it in place.
        if (clean.isBlank()) {
            clear(npc);
            return;
        }
        DochiPersistentData.get(npc).putString(KEY_SET_PATH, clean);
    }

    public static void clear(LivingEntity npc) {
        if (npc != null) {
            DochiPersistentData.get(npc).remove(KEY_SET_PATH);
        }
    }

    public static String normalize(String value) {
        // Trimming, turning backslashes into slashes and stripping leading slashes turns
        // "\sets\Town" into "sets/Town". The suffix step below then makes it "sets/Town.json".
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        // Any "..", any ":", or a length over 256 yields "". The limit is checked before ".json"
        // is appended, so a result can reach 261 characters.
        if (clean.isBlank() || clean.contains("..") || clean.contains(":") || clean.length() > 256) {
            return "";
        }
        // The suffix test ignores case, so "a.JSON" is kept unchanged while other casing of the
        // path is preserved.
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }
}
