/*
 * Computes stat values for a class_3222 player from two sources: points read through
 * StatPlayerData.allocated, and bonuses from the item definitions on the stacks that method_6118
 * returns for each class_1304 value. effective adds the two with saturation. Each overload without
 * a set id passes StatSetIndex.activeSetId(). An item's bonuses count only when it passes
 * meetsRequirements, which checks allocated points alone, so bonuses from worn items cannot unlock
 * other items. serverDefinition resolves a stack's definition and calls hydrate when the index
 * revision has moved on.
 */
package net.pelrevel.dce.core.stat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.item.DrmItemStackData;
import net.pelrevel.dce.core.item.ItemDefinition;
import net.pelrevel.dce.core.item.ItemDefinitionIndex;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class StatValueService {
	private StatValueService() {
	}

	public static int allocated(class_3222 player, String statId) {
		return allocated(player, StatSetIndex.activeSetId(), statId);
	}

	public static int allocated(class_3222 player, String setId, String statId) {
		return StatPlayerData.allocated(player, setId, statId);
	}

	public static int equipmentBonus(class_3222 player, String statId) {
		return equipmentBonus(player, StatSetIndex.activeSetId(), statId);
	}

	public static int equipmentBonus(class_3222 player, String setId, String statId) {
		// A null player yields 0. Both ids are normalized before comparing, so a statId of "
		// Strength" is matched as "strength".
		if (player == null) return 0;
		String cleanSet = StatSetDefinition.normalizeId(setId);
		String cleanStat = StatSetDefinition.normalizeId(statId);
		int result = 0;
		for (class_1304 slot : class_1304.values()) {
			class_1799 stack = player.method_6118(slot);
			ItemDefinition definition = serverDefinition(stack);
			if (definition == null || !cleanSet.equals(definition.statSet()) || !meetsRequirements(player, definition)) continue;
			for (JsonElement value : definition.statBonuses()) {
				if (!value.isJsonObject()) continue;
				JsonObject bonus = value.getAsJsonObject();
				if (cleanStat.equals(StatSetDefinition.string(bonus, "stat", ""))) {
					// Bonuses from every qualifying slot and entry accumulate: two items each
					// giving strength 5 add 10. The sum clamps at the int range instead of
					// wrapping.
					result = saturatedAdd(result, StatSetDefinition.integer(bonus, "amount", 0));
				}
			}
		}
		return result;
	}

	public static int effective(class_3222 player, String statId) {
		return effective(player, StatSetIndex.activeSetId(), statId);
	}

	public static int effective(class_3222 player, String setId, String statId) {
		return saturatedAdd(allocated(player, setId, statId), equipmentBonus(player, setId, statId));
	}

	public static boolean meetsRequirements(class_3222 player, ItemDefinition definition) {
		if (player == null || definition == null || !definition.enabled()) return false;
		String setId = definition.statSet();
		// When requirements are present, the set must be registered. A definition with no
		// requirements passes even if its set is unknown.
		if (definition.requirements().size() > 0 && StatSetIndex.get(setId) == null) return false;
		for (JsonElement value : definition.requirements()) {
			if (!value.isJsonObject()) continue;
			JsonObject requirement = value.getAsJsonObject();
			String stat = StatSetDefinition.string(requirement, "stat", "");
			int minimum = StatSetDefinition.integer(requirement, "minimum", 0);
			// Uses allocated points, not effective ones. equipmentBonus calls this method, so
			// reading effective here would recurse back into it.
			if (allocated(player, setId, stat) < minimum) return false;
		}
		return true;
	}

	/**
	 * Returns "" when every requirement is met. Otherwise it returns a label for the first unmet
	 * one: a minimum of 5 with 3 allocated gives "Strength 3/5", using the stat's name from its
	 * set, or the raw stat id when the set or stat is not found. Unlike meetsRequirements, it does
	 * not check enabled() or that the set exists.
	 */
	public static String firstUnmetRequirement(class_3222 player, ItemDefinition definition) {
		if (player == null || definition == null) return "";
		for (JsonElement value : definition.requirements()) {
			if (!value.isJsonObject()) continue;
			JsonObject requirement = value.getAsJsonObject();
			String stat = StatSetDefinition.string(requirement, "stat", "");
			int minimum = StatSetDefinition.integer(requirement, "minimum", 0);
			int current = allocated(player, definition.statSet(), stat);
			if (current < minimum) {
				StatSetDefinition set = StatSetIndex.get(definition.statSet());
				JsonObject statDefinition = set == null ? null : set.stat(stat);
				String name = statDefinition == null ? stat : StatSetDefinition.string(statDefinition, "name", stat);
				return name + " " + current + "/" + minimum;
			}
		}
		return "";
	}

	public static ItemDefinition serverDefinition(class_1799 stack) {
		String id = DrmItemStackData.definitionId(stack);
		if (id.isBlank()) return null;
		ItemDefinition definition = ItemDefinitionIndex.get(id);
		if (definition == null) {
			// An id the index does not know gets the stack's cache invalidated, and the stack is
			// treated as having no definition.
			DrmItemStackData.invalidateCache(stack);
			return null;
		}
		if (definition != null && DrmItemStackData.revision(stack) != ItemDefinitionIndex.revision()) {
			// hydrate receives the definition and the current ItemDefinitionIndex.revision()
			// whenever the revision stored on the stack differs.
			DrmItemStackData.hydrate(stack, definition, ItemDefinitionIndex.revision());
		}
		return definition;
	}

	private static int saturatedAdd(int left, int right) {
		// Adding in long cannot overflow, and the result is then clamped; for example,
		// Integer.MAX_VALUE + 1 stays Integer.MAX_VALUE.
		long result = (long) left + right;
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, result));
	}
}
