/*
 * Interface for objects that hand out a persistent NBT compound through dce$getPersistentData.
 */
package net.pelrevel.dce.core;

import net.minecraft.class_2487;

public interface DochiPersistentDataHolder {
	class_2487 dce$getPersistentData();
}
