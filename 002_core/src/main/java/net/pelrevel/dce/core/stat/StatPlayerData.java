/*
 * Stores each player's allocated points per stat as decimal strings in the player's persistent
 * compound tag, under keys built from the prefix, the set id and the stat id. Every read and write
 * first resolves the stat definition to get the normalized set id, the definition's own stat id
 * and its min, max and default, and clamps the value into that range. The overloads without a set
 * id use the active set. copy moves all stored values from one player to another.
 */
package net.pelrevel.dce.core.stat;

import com.google.gson.JsonObject;

import java.util.HashSet;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class StatPlayerData {
    private static final String KEY_PREFIX = "dochi_rpg_maker.stat.value.";

    private StatPlayerData() {
    }

    public static int allocated(ServerPlayer player, String statId) {
        return allocated(player, StatSetIndex.activeSetId(), statId);
    }

    public static int allocated(ServerPlayer player, String setId, String statId) {
        JsonStat stat = resolve(setId, statId);
        // Unknown stats and a null player read as 0, not as a default value.
        if (player == null || stat == null) return 0;
        CompoundTag data = DochiPersistentData.get(player);
        String key = key(stat.setId(), stat.id());
        // Tag type 8 is a string tag; a value stored under any other type counts as absent.
        if (!data.contains(key, 8)) {
            // Values stored under the older key without a set id are copied to the
            // set-scoped key when the active set is read.
            String legacy = legacyKey(stat.id());
            // Migration happens only for the active set. The legacy key is kept, and the copied
            // string is stored unparsed, so a bad value is copied as well.
            if (stat.setId().equals(StatSetIndex.activeSetId()) && data.contains(legacy, 8)) {
                String value = data.getString(legacy);
                data.putString(key, value);
                try {
                    return clamp(Integer.parseInt(value), stat.min(), stat.max());
                } catch (NumberFormatException ignored) {
                    return stat.defaultValue();
                }
            }
            return stat.defaultValue();
        }
        try {
            // With min 0 and max 99, a stored "150" reads as 99, and "abc" reads as the stat's
            // default.
            return clamp(Integer.parseInt(data.getString(key)), stat.min(), stat.max());
        } catch (NumberFormatException exception) {
            return stat.defaultValue();
        }
    }

    public static void setAllocated(ServerPlayer player, String statId, int value) {
        setAllocated(player, StatSetIndex.activeSetId(), statId, value);
    }

    /**
     * Unlike allocated, a null player or an unknown stat throws here instead of being ignored.
     */
    public static void setAllocated(ServerPlayer player, String setId, String statId, int value) {
        JsonStat stat = resolve(setId, statId);
        if (player == null || stat == null) {
            throw new IllegalArgumentException("Unknown stat: " + setId + "/" + statId);
        }
        DochiPersistentData.get(player).putString(
                key(stat.setId(), stat.id()), Integer.toString(clamp(value, stat.min(), stat.max())));
    }

    /**
     * All of the target's stat keys are removed first, legacy ones included because they share the
     * prefix, so the target ends up with exactly the source's string-typed stat values.
     */
    public static void copy(ServerPlayer source, ServerPlayer target) {
        if (source == null || target == null) return;
        CompoundTag sourceData = DochiPersistentData.get(source);
        CompoundTag targetData = DochiPersistentData.get(target);
        // Iterates over a copy of the key set because keys are removed while looping.
        for (String key : new HashSet<>(targetData.getAllKeys())) {
            if (key.startsWith(KEY_PREFIX)) targetData.remove(key);
        }
        for (String key : new HashSet<>(sourceData.getAllKeys())) {
            if (key.startsWith(KEY_PREFIX) && sourceData.contains(key, 8)) {
                targetData.putString(key, sourceData.getString(key));
            }
        }
    }

    private static JsonStat resolve(String setId, String statId) {
        String normalizedSetId = StatSetDefinition.normalizeId(setId);
        StatSetDefinition set = StatSetIndex.get(normalizedSetId);
        // If the index has no entry under the active id, the active set object is used directly.
        if (set == null && normalizedSetId.equals(StatSetIndex.activeSetId())) {
            set = StatSetIndex.active();
        }
        JsonObject stat = set == null ? null : set.stat(statId);
        if (stat == null) return null;
        int min = StatSetDefinition.integer(stat, "min", 0);
        // A max below min is raised to min, and the default is clamped; for example min 5 and max
        // 3 give a range of 5 to 5 with default 5.
        int max = Math.max(min, StatSetDefinition.integer(stat, "max", 99));
        // The storage key uses the definition's "id" field, not the caller's statId string.
        return new JsonStat(normalizedSetId, StatSetDefinition.string(stat, "id", ""), min, max,
                clamp(StatSetDefinition.integer(stat, "default", min), min, max));
    }

    private static String key(String setId, String statId) {
        return KEY_PREFIX + setId + "." + statId;
    }

    private static String legacyKey(String statId) {
        return KEY_PREFIX + statId;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private record JsonStat(String setId, String id, int min, int max, int defaultValue) {
    }
}
