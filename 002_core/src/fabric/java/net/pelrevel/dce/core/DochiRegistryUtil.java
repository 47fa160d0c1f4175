/*
 * Each lookup returns null for a null argument. item() also returns null for an id missing from
 * the item registry. sound() and entityType() pass any non-null id straight to the registry. The
 * key methods return each registry's full id set for iteration.
 */
package net.pelrevel.dce.core;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/** Lookups in the vanilla item, sound and entity type registries. */
public final class DochiRegistryUtil {
	private DochiRegistryUtil() {}

	public static class_2960 itemId(class_1792 item) {
		return item == null ? null : class_7923.field_41178.method_10221(item);
	}

	/**
	 * Checks the id with method_10250 before fetching, so an unknown item id gives null instead of
	 * whatever the registry returns for missing ids.
	 */
	public static class_1792 item(class_2960 id) {
		return id == null || !class_7923.field_41178.method_10250(id) ? null : class_7923.field_41178.method_10223(id);
	}

	public static Iterable<class_2960> itemKeys() {
		return class_7923.field_41178.method_10235();
	}

	public static class_2960 soundId(class_3414 sound) {
		return sound == null ? null : class_7923.field_41172.method_10221(sound);
	}

	public static class_3414 sound(class_2960 id) {
		return id == null ? null : class_7923.field_41172.method_10223(id);
	}

	public static Iterable<class_2960> soundKeys() {
		return class_7923.field_41172.method_10235();
	}

	public static class_1299<?> entityType(class_2960 id) {
		return id == null ? null : class_7923.field_41177.method_10223(id);
	}

	public static Iterable<class_2960> entityTypeKeys() {
		return class_7923.field_41177.method_10235();
	}
}
