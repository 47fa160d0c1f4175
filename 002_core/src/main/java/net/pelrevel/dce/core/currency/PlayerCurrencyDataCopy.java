/*
 * Makes a clone player's persistent entries under a key prefix mirror the source player's: the
 * clone's prefixed keys are cleared first, then the source's prefixed string entries are copied
 * across.
 */
package net.pelrevel.dce.core.currency;

import java.util.HashSet;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

final class PlayerCurrencyDataCopy {
    private PlayerCurrencyDataCopy() {
    }

    static void copyStringKeys(ServerPlayer source, ServerPlayer clone, String prefix) {
        // The guard also stops an empty prefix, which every key starts with, from clearing all of
        // the clone's data.
        if (source == null || clone == null || prefix == null || prefix.isBlank()) {
            return;
        }

        CompoundTag sourceData = DochiPersistentData.get(source);
        CompoundTag cloneData = DochiPersistentData.get(clone);

        // Iterates over a HashSet copy because keys are removed from cloneData during the loop.
        // Clearing first means prefixed clone keys that are absent from the source, or not strings
        // there, do not survive.
        for (String key : new HashSet<>(cloneData.getAllKeys())) {
            if (key.startsWith(prefix)) {
                cloneData.remove(key);
            }
        }

        // Only string tags are copied
        for (String key : new HashSet<>(sourceData.getAllKeys())) {
            if (key.startsWith(prefix) && sourceData.contains(key, 8)) {
                cloneData.putString(key, sourceData.getString(key));
            }
        }
    }
}
