/*
 * Two predicates: isCustomNpc defers entirely to NpcActorRegistry, and canEdit allows a non-null
 * player with permission level 2 or higher, creative mode, or the instabuild ability.
 */
package net.pelrevel.dce.core;

import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Shared DCE predicates.
 */
public final class DochiGameEditorUtil {
    private DochiGameEditorUtil() {
    }

    public static boolean isCustomNpc(LivingEntity entity) {
        return NpcActorRegistry.isNpc(entity);
    }

    public static boolean canEdit(Player player) {
        return player != null && (player.hasPermissions(2) || player.isCreative() || player.getAbilities().instabuild);
    }
}
