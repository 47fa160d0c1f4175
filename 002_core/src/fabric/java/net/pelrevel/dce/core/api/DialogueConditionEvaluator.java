/*
 * Callback that decides whether one JSON dialogue condition holds for a player and an NPC.
 */
package net.pelrevel.dce.core.api;

import com.google.gson.JsonObject;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

@FunctionalInterface
public interface DialogueConditionEvaluator {
    boolean test(class_3222 player, class_1309 npc, JsonObject condition);
}
