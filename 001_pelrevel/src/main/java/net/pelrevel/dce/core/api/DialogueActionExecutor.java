/*
 * Callback that runs one registered dialogue action for a player and an NPC, given the action's
 * JSON.
 */
package net.pelrevel.dce.core.api;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface DialogueActionExecutor {
    void execute(ServerPlayer player, LivingEntity npc, JsonObject json);
}
