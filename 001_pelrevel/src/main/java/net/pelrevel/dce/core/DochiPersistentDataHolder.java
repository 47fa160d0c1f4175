/*
 * One accessor that hands out a persistent data CompoundTag.
 */
package net.pelrevel.dce.core;

import net.minecraft.nbt.CompoundTag;

public interface DochiPersistentDataHolder {
    CompoundTag dce$getPersistentData();
}
