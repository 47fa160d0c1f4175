/*
 * Static entry points that find an entity's provider-backed NpcActor through
 * NpcActorRegistry.extension and call its access object, returning a fixed answer when there is
 * none. Entities for which isCustomNpc is true never get an extension, so they always take the
 * fallback.
 */
package net.pelrevel.dce.core.api.npc;

import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class NpcActorHooks {
    private NpcActorHooks() {
    }

    public static boolean ownsInteractionTool(class_1309 entity, class_1657 player, class_1799 stack) {
        return NpcActorRegistry.extension(entity)
                .map(actor -> actor.access().ownsInteractionTool(player, stack))
                .orElse(false);
    }

    public static void interactionStarted(class_3222 player, class_1309 entity) {
        NpcActorRegistry.extension(entity).ifPresent(actor -> actor.access().interactionStarted(player));
    }

    public static boolean runtimePermitted(class_3222 player, class_1309 entity, String domain) {
        if (player == null || entity == null) return false;
        var actor = NpcActorRegistry.extension(entity);
        if (actor.isEmpty()) {
            // With no extension, non-NPC entities and isCustomNpc entities are permitted. An
            // entity that isNpc counts as an NPC but that yields no extension, such as one whose
            // provider factory failed, is denied.
            return !NpcActorRegistry.isNpc(entity) || NpcActorRegistry.isCustomNpc(entity);
        }
        // A failing provider denies access instead of propagating the exception.
        try {
            return actor.get().access().runtimePermitted(player, domain);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean overridesBinding(class_1309 entity, String targetId) {
        return NpcActorRegistry.extension(entity)
                .map(actor -> actor.access().overridesBinding(targetId))
                .orElse(false);
    }

    public static void modelSettingsChanged(class_1309 entity, NpcModelSettings settings) {
        // Each provider receives the result of settings.copy() rather than the caller's instance.
        NpcActorRegistry.extension(entity).ifPresent(actor -> actor.access().modelSettingsChanged(settings.copy()));
    }
}
