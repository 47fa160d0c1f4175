/*
 * Checks whether an entity is an NPC through NpcActorRegistry. It also allows a non-null player to
 * edit if method_5687(2) holds or if either of the two other player checks passes.
 */
package net.pelrevel.dce.core;

import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

public final class DochiGameEditorUtil {
	private DochiGameEditorUtil() {}

	public static boolean isCustomNpc(class_1309 entity) {
		return NpcActorRegistry.isNpc(entity);
	}

	public static boolean canEdit(class_1657 player) {
		return player != null && (player.method_5687(2) || player.method_7337() || player.method_31549().field_7477);
	}
}
