/*
 * Registers two UI sound events under the cobble_npc_core namespace when the class initializes,
 * and the empty register() method gives callers a way to trigger that initialization.
 */
package net.pelrevel.dce.core;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class DochiGameEditorSounds {
	public static final class_3414 DRM_OPEN = register("ui.drm_open");
	public static final class_3414 DRM_BUTTON_CLICK = register("ui.drm_button_click");

	private DochiGameEditorSounds() {}

	/**
	 * Builds the namespaced id once and uses it both as the registry key and as the sound event's
	 * own id, so the two always match.
	 */
	private static class_3414 register(String path) {
		class_2960 id = class_2960.method_60655("cobble_npc_core", path);
		return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
	}

	/**
	 * Has no body of its own. Calling it loads the class, which runs both field initializers and
	 * registers the sounds.
	 */
	public static void register() {}
}
