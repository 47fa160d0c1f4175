/*
 * Returns an entity's persistent data compound, taking LegacyDrmAccess's when it is non-null and
 * DceNativeData's otherwise.
 */
package net.pelrevel.dce.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class DochiPersistentData {
    private DochiPersistentData() {
    }

    public static CompoundTag get(Entity entity) {
        CompoundTag legacy = LegacyDrmAccess.persistentData(entity);
        return legacy != null ? legacy : DceNativeData.get(entity);
    }
}
