/*
 * Returns the entity's persistent CompoundTag as the store for DCE-native entity data.
 */
package net.pelrevel.dce.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/** DCE-native entity data access. */
final class DceNativeData {
    private DceNativeData() {}

    static CompoundTag get(Entity entity) {
        return entity.getPersistentData();
    }
}
