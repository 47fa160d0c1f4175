package net.pelrevel.dce.core.quest;

import net.minecraft.server.level.ServerPlayer;

/**
 * Updates one objective from one observed event. Returning the input progress is
 * not an error; it means the event was irrelevant.
 */
@FunctionalInterface
public interface QuestObjectiveRuntimeHandler {
	/**
	 * player may be null. The location reducer returns currentProgress in that case.
	 */
	long update(ServerPlayer player, QuestDefinition.Objective objective, long currentProgress, QuestProgressEvent event);
}
