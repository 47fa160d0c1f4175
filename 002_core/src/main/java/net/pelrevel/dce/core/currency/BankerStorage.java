/*
 * Marks living entities as bankers by storing string flags in their persistent data. Only "true"
 * (any case) under the enabled key counts. clear writes empty strings instead of removing keys,
 * and read treats those the same as absent. Mode is always normalised to PER_BANKER or GLOBAL,
 * both when written and when read.
 */
package net.pelrevel.dce.core.currency;

import java.util.Locale;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;

public final class BankerStorage {
    private static final String KEY_PREFIX = "dochi_rpg_maker.bank.";
    private static final String KEY_ENABLED = KEY_PREFIX + "enabled";
    private static final String KEY_MODE = KEY_PREFIX + "mode";

    private BankerStorage() {
    }

    public static boolean isBanker(LivingEntity entity) {
        // A null entity is never a banker.
        return entity != null && "true".equalsIgnoreCase(read(entity, KEY_ENABLED));
    }

    public static String mode(LivingEntity entity) {
        return normalizeMode(read(entity, KEY_MODE));
    }

    public static void setBanker(LivingEntity entity, String mode) {
        if (entity == null) {
            return;
        }
        write(entity, KEY_ENABLED, "true");
        // Unrecognised modes are saved as GLOBAL.
        write(entity, KEY_MODE, normalizeMode(mode));
    }

    public static void clear(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        write(entity, KEY_ENABLED, "");
        write(entity, KEY_MODE, "");
    }

    public static String normalizeMode(String mode) {
        String clean = mode == null ? "" : mode.trim().toUpperCase(Locale.ROOT);
        // " per_banker " becomes "PER_BANKER"; null, blank or "perbanker" become "GLOBAL".
        return "PER_BANKER".equals(clean) ? "PER_BANKER" : "GLOBAL";
    }

    private static String read(LivingEntity entity, String key) {
        if (entity == null) {
            return "";
        }
        CompoundTag data = DochiPersistentData.get(entity);
        // Type 8 is the NBT string tag; anything else reads as empty.
        return data.contains(key, 8) ? data.getString(key) : "";
    }

    private static void write(LivingEntity entity, String key, String value) {
        DochiPersistentData.get(entity).putString(key, value == null ? "" : value);
    }
}
