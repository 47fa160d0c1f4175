/*
 * Condition check for a player and an NPC, which reads its settings from the condition's JSON
 * object.
 */
package net.pelrevel.dce.core.api;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface DialogueConditionEvaluator {
    boolean test(ServerPlayer player, LivingEntity npc, JsonObject json);
}
