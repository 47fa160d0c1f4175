/*
 * Returns the legacy DRM mod's persistent compound for an entity when that mod provides one, or
 * DceNativeData's compound otherwise.
 */
package net.pelrevel.dce.core;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

public final class DochiPersistentData {
	private DochiPersistentData() {}

	public static class_2487 get(class_1297 entity) {
		class_2487 legacy = LegacyDrmAccess.persistentData(entity);
		return legacy != null ? legacy : DceNativeData.get(entity);
	}
}
