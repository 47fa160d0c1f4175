/*
 * Forwards game events and permission checks for an entity to the NPC actor that
 * NpcActorRegistry.extension resolves, which never covers Custom NPCs entities. Each call resolves
 * the actor afresh and delegates to its access object. When no actor is found, the boolean hooks
 * answer false and the void hooks do nothing, except runtimePermitted, which has its own fallback.
 */
package net.pelrevel.dce.core.api.npc;

import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class NpcActorHooks {
    private NpcActorHooks() {}

    public static boolean ownsInteractionTool(final LivingEntity entity, final Player player, final ItemStack stack) {
        return NpcActorRegistry.extension(entity).map(a -> a.access().ownsInteractionTool(player, stack)).orElse(false);
    }

    public static void interactionStarted(final ServerPlayer player, final LivingEntity entity) {
        NpcActorRegistry.extension(entity).ifPresent(a -> a.access().interactionStarted(player));
    }

    public static boolean runtimePermitted(final ServerPlayer player, final LivingEntity entity, final String domain) {
        if (player == null || entity == null) return false;
        final var actor = NpcActorRegistry.extension(entity);
        // With no extension actor, plain entities and Custom NPCs entities are permitted. An
        // entity that still counts as an NPC is denied, for instance because its provider's
        // factory returned null or threw.
        if (actor.isEmpty()) return !NpcActorRegistry.isNpc(entity) || NpcActorRegistry.isCustomNpc(entity);
        try {
            return actor.get().access().runtimePermitted(player, domain);
        } catch (final RuntimeException | LinkageError e) {
            // A failing provider denies access.
            return false;
        }
    }

    public static boolean overridesBinding(final LivingEntity entity, final String targetId) {
        return NpcActorRegistry.extension(entity).map(a -> a.access().overridesBinding(targetId)).orElse(false);
    }

    public static void modelSettingsChanged(final LivingEntity entity, final NpcModelSettings settings) {
        NpcActorRegistry.extension(entity).ifPresent(a -> a.access().modelSettingsChanged(settings.copy()));
    }
}
