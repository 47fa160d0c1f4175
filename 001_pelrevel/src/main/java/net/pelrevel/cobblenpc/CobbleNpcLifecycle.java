/*
 * Tracks whether an NPC is hidden. For Custom NPCs entities, when that integration is loaded, the
 * flag lives in a "CobbleNpcLifecycle" compound in the model data's extra tag and a client update
 * is flagged. Other entities have the flag stored in the server-wide CobbleNpcActorTrainerState
 * and are made invisible. resetAfterCountReset clears the flag by UUID across all levels, or
 * queues the reset if the entity is not loaded.
 */
package net.pelrevel.cobblenpc;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityCustomNpc;

public final class CobbleNpcLifecycle {
    private static final String KEY = "CobbleNpcLifecycle";

    private CobbleNpcLifecycle() {}

    public static boolean hidden(LivingEntity npc) {
        if (CustomNpcIntegration.isLoaded() && npc instanceof EntityCustomNpc customNpc) {
            // A Custom NPC with no model data counts as not hidden.
            return customNpc.modelData != null && hidden(customNpc.modelData.extra);
        }
        return npc != null && hidden(CobbleNpcActorData.extra(npc));
    }

    public static boolean hidden(CompoundTag extra) {
        // A missing compound reads as an empty tag, so an absent flag counts as visible.
        return extra != null && extra.getCompound(KEY).getBoolean("Hidden");
    }

    public static void hide(LivingEntity npc) {
        // Already hidden NPCs are left as they are, so the state is not written twice.
        if (npc == null || hidden(npc)) return;
        if (CustomNpcIntegration.isLoaded() && npc instanceof EntityCustomNpc customNpc) {
            CompoundTag state = new CompoundTag();
            state.putBoolean("Hidden", true);
            customNpc.modelData.extra.put(KEY, state);
            customNpc.updateClient = true;
            return;
        }
        // Without a server the trainer state is not touched and only invisibility is set.
        if (npc.getServer() != null) CobbleNpcActorTrainerState.get(npc.getServer()).hidden(npc, true);
        npc.setInvisible(true);
    }

    /**
     * Unlike hide, this does not check the current state, so it can be called on visible NPCs.
     */
    public static void reset(LivingEntity npc) {
        if (CustomNpcIntegration.isLoaded() && npc instanceof EntityCustomNpc customNpc) {
            customNpc.modelData.extra.remove(KEY);
            customNpc.updateClient = true;
        } else if (npc != null && npc.getServer() != null) {
            CobbleNpcActorTrainerState.get(npc.getServer()).hidden(npc, false);
            npc.setInvisible(false);
        }
    }

    static void resetAfterCountReset(MinecraftServer server, UUID id) {
        for (ServerLevel world : server.getAllLevels()) {
            if (world.getEntity(id) instanceof LivingEntity npc) {
                reset(npc);
                if (CustomNpcIntegration.isLoaded() && npc instanceof EntityCustomNpc customNpc) customNpc.updateClient();
                // The search stops at the first level holding the UUID.
                return;
            }
        }
        // Entity is not loaded in any level; apply the reset when it next appears.
        CobbleNpcActorTrainerState.get(server).queueVisibilityReset(id);
    }
}
