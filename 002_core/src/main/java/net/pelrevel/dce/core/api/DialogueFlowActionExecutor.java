/*
 * Callback that runs one JSON dialogue action for a player and an NPC and returns a
 * DialogueActionOutcome.
 */
package net.pelrevel.dce.core.api;

import com.google.gson.JsonObject;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface DialogueFlowActionExecutor {
    DialogueActionOutcome execute(ServerPlayer player, LivingEntity npc, JsonObject action);
}
