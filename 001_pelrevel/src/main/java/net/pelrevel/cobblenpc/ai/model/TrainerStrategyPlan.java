/*
 * Describes a trainer's battle strategy as an immutable record: plan ids, win conditions and
 * fallback plans, lead, ace and preserved party slots, per-slot roles, tactics, per-phase plans,
 * three policy ids and detailed item settings. The compact constructor normalizes every input. Ids
 * are lowercased and checked against a pattern, lists are deduplicated and capped, slots outside 0
 * to 5 are dropped or become -1, and unknown policies fall back. The with-methods and fromNbt all
 * build through that constructor, and toNbt writes the tag layout that fromNbt reads back.
 */
package net.pelrevel.cobblenpc.ai.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public record TrainerStrategyPlan(
		String primary,
		List<String> secondary,
		List<String> winConditions,
		List<String> fallbackPlans,
		int leadSlot,
		int aceSlot,
		Set<Integer> preserveSlots,
		Map<Integer, List<String>> roleOverrides,
		Set<String> tactics,
		Map<String, String> phasePlans,
		String switchPolicy,
		String itemPolicy,
		String gimmickPolicy,
		TrainerItemPolicySettings itemSettings) {
	/**
	 * Caps tactics in the constructor and every string list read from NBT.
	 */
	public static final int MAX_LIST_ENTRIES = 24;

	public TrainerStrategyPlan {
		primary = id(primary, "standard_offense");
		secondary = ids(secondary, 8);
		winConditions = ids(winConditions, 8);
		fallbackPlans = ids(fallbackPlans, 8);
		leadSlot = slot(leadSlot);
		aceSlot = slot(aceSlot);
		preserveSlots = slots(preserveSlots);
		roleOverrides = roles(roleOverrides);
		// Tactics are normalized and capped through ids, but Set.copyOf returns an unmodifiable
		// set with no defined order, so toNbt may write them in any order.
		tactics = Set.copyOf(ids(tactics == null ? List.of() : new ArrayList<>(tactics), MAX_LIST_ENTRIES));
		phasePlans = phases(phasePlans);
		switchPolicy = policy(switchPolicy, Set.of("never", "forced_only", "smart"), "smart");
		itemPolicy = policy(itemPolicy, Set.of("disabled", "conservative", "smart"), "disabled");
		gimmickPolicy = policy(gimmickPolicy, Set.of("disabled", "ace_only", "smart"), "disabled");
		// Missing settings come from the already normalized itemPolicy, so an unknown policy gives
		// the disabled preset.
		itemSettings = itemSettings == null ? TrainerItemPolicySettings.preset(itemPolicy) : itemSettings;
	}

	/**
	 * Form without item settings; the null it passes makes the compact constructor use the preset
	 * for itemPolicy.
	 */
	public TrainerStrategyPlan(
			String primary,
			List<String> secondary,
			List<String> winConditions,
			List<String> fallbackPlans,
			int leadSlot,
			int aceSlot,
			Set<Integer> preserveSlots,
			Map<Integer, List<String>> roleOverrides,
			Set<String> tactics,
			Map<String, String> phasePlans,
			String switchPolicy,
			String itemPolicy,
			String gimmickPolicy) {
		this(primary, secondary, winConditions, fallbackPlans, leadSlot, aceSlot, preserveSlots,
				roleOverrides, tactics, phasePlans, switchPolicy, itemPolicy, gimmickPolicy, null);
	}

	/**
	 * No lead or ace (-1), one win condition and one tactic, smart switching, and item and gimmick
	 * use disabled.
	 */
	public static TrainerStrategyPlan defaults() {
		return new TrainerStrategyPlan("standard_offense", List.of(), List.of("gain_damage_advantage"),
				List.of("standard_offense"), -1, -1, Set.of(), Map.of(), Set.of("prioritize_confirmed_ko"),
				Map.of(), "smart", "disabled", "disabled", null);
	}

	public TrainerStrategyPlan withPrimary(String value) {
		return new TrainerStrategyPlan(value, this.secondary, this.winConditions, this.fallbackPlans,
				this.leadSlot, this.aceSlot, this.preserveSlots, this.roleOverrides, this.tactics,
				this.phasePlans, this.switchPolicy, this.itemPolicy, this.gimmickPolicy, this.itemSettings);
	}

	public TrainerStrategyPlan withTactics(Set<String> value) {
		return new TrainerStrategyPlan(this.primary, this.secondary, this.winConditions, this.fallbackPlans,
				this.leadSlot, this.aceSlot, this.preserveSlots, this.roleOverrides, value, this.phasePlans,
				this.switchPolicy, this.itemPolicy, this.gimmickPolicy, this.itemSettings);
	}

	public TrainerStrategyPlan withLeadAndAce(int lead, int ace) {
		return new TrainerStrategyPlan(this.primary, this.secondary, this.winConditions, this.fallbackPlans,
				lead, ace, this.preserveSlots, this.roleOverrides, this.tactics, this.phasePlans,
				this.switchPolicy, this.itemPolicy, this.gimmickPolicy, this.itemSettings);
	}

	/**
	 * The raw value is normalized by the constructor, and an unknown name becomes smart.
	 */
	public TrainerStrategyPlan withSwitchPolicy(String value) {
		return new TrainerStrategyPlan(this.primary, this.secondary, this.winConditions, this.fallbackPlans,
				this.leadSlot, this.aceSlot, this.preserveSlots, this.roleOverrides, this.tactics,
				this.phasePlans, value, this.itemPolicy, this.gimmickPolicy, this.itemSettings);
	}

	/**
	 * Normalizes first because preset matches exact ids only. Changing the policy replaces any
	 * custom item settings with that policy's preset.
	 */
	public TrainerStrategyPlan withItemPolicy(String value) {
		String normalized = policy(value, Set.of("disabled", "conservative", "smart"), "disabled");
		return new TrainerStrategyPlan(this.primary, this.secondary, this.winConditions, this.fallbackPlans,
				this.leadSlot, this.aceSlot, this.preserveSlots, this.roleOverrides, this.tactics,
				this.phasePlans, this.switchPolicy, normalized, this.gimmickPolicy,
				TrainerItemPolicySettings.preset(normalized));
	}

	/**
	 * A null argument keeps the current settings. The policy id then follows the settings:
	 * settings that are not enabled force disabled, and enabled settings raise disabled to smart.
	 * An existing conservative or smart id is kept, so conservative with priority raised to 80
	 * stays conservative.
	 */
	public TrainerStrategyPlan withItemSettings(TrainerItemPolicySettings value) {
		TrainerItemPolicySettings next = value == null ? this.itemSettings : value;
		String basePolicy = this.itemPolicy;
		if (!next.enabled()) {
			basePolicy = "disabled";
		} else if ("disabled".equals(basePolicy)) {
			basePolicy = "smart";
		}
		return new TrainerStrategyPlan(this.primary, this.secondary, this.winConditions,
				this.fallbackPlans, this.leadSlot, this.aceSlot, this.preserveSlots, this.roleOverrides,
				this.tactics, this.phasePlans, this.switchPolicy, basePolicy, this.gimmickPolicy, next);
	}

	/**
	 * Returns the policy id only when the settings equal that policy's preset in every component.
	 * For example, smart with a healing threshold of 70 instead of 62 reports custom.
	 */
	public String itemPolicyDisplayId() {
		if (!this.itemSettings.enabled()) {
			return "disabled";
		}
		return this.itemSettings.equals(TrainerItemPolicySettings.preset(this.itemPolicy))
				? this.itemPolicy : "custom";
	}

	/**
	 * The constructor normalizes the value, and an unknown name becomes disabled.
	 */
	public TrainerStrategyPlan withGimmickPolicy(String value) {
		return new TrainerStrategyPlan(this.primary, this.secondary, this.winConditions, this.fallbackPlans,
				this.leadSlot, this.aceSlot, this.preserveSlots, this.roleOverrides, this.tactics,
				this.phasePlans, this.switchPolicy, this.itemPolicy, value, this.itemSettings);
	}

	public CompoundTag toNbt() {
		CompoundTag root = new CompoundTag();
		root.putString("Primary", this.primary);
		root.put("Secondary", stringList(this.secondary));
		root.put("WinConditions", stringList(this.winConditions));
		root.put("FallbackPlans", stringList(this.fallbackPlans));
		root.putInt("LeadSlot", this.leadSlot);
		root.putInt("AceSlot", this.aceSlot);
		root.put("PreserveSlots", intList(this.preserveSlots));
		CompoundTag roleRoot = new CompoundTag();
		// Slot numbers become decimal strings because compound keys are strings; fromNbt parses
		// them back.
		this.roleOverrides.forEach((index, values) -> roleRoot.put(Integer.toString(index), stringList(values)));
		root.put("RoleOverrides", roleRoot);
		root.put("Tactics", stringList(new ArrayList<>(this.tactics)));
		CompoundTag phasesRoot = new CompoundTag();
		this.phasePlans.forEach(phasesRoot::putString);
		root.put("PhasePlans", phasesRoot);
		root.putString("SwitchPolicy", this.switchPolicy);
		root.putString("ItemPolicy", this.itemPolicy);
		root.putString("GimmickPolicy", this.gimmickPolicy);
		root.put("ItemSettings", this.itemSettings.toNbt());
		return root;
	}

	/**
	 * A null or empty tag gives defaults(). Otherwise, missing strings read as empty text and
	 * missing lists as empty lists, and the constructor substitutes its fallbacks.
	 */
	public static TrainerStrategyPlan fromNbt(CompoundTag root) {
		if (root == null || root.isEmpty()) {
			return defaults();
		}
		Map<Integer, List<String>> roles = new LinkedHashMap<>();
		CompoundTag roleRoot = root.getCompound("RoleOverrides");
		for (String key : roleRoot.getAllKeys()) {
			try {
				// Non-numeric keys are skipped; numeric keys outside 0 to 5 are later dropped by
				// the constructor.
				roles.put(Integer.parseInt(key), strings(roleRoot.getList(key, 8)));
			} catch (NumberFormatException ignored) {
			}
		}
		Map<String, String> phases = new LinkedHashMap<>();
		CompoundTag phaseRoot = root.getCompound("PhasePlans");
		for (String key : phaseRoot.getAllKeys()) {
			phases.put(key, phaseRoot.getString(key));
		}
		String itemPolicy = root.getString("ItemPolicy");
		// Type 10 is a compound tag. Without one, the settings stay null and the constructor
		// rebuilds the preset from ItemPolicy.
		TrainerItemPolicySettings itemSettings = root.contains("ItemSettings", 10)
				? TrainerItemPolicySettings.fromNbt(root.getCompound("ItemSettings"), itemPolicy) : null;
		return new TrainerStrategyPlan(root.getString("Primary"), strings(root.getList("Secondary", 8)),
				strings(root.getList("WinConditions", 8)), strings(root.getList("FallbackPlans", 8)),
				root.contains("LeadSlot", 99) ? root.getInt("LeadSlot") : -1,
				root.contains("AceSlot", 99) ? root.getInt("AceSlot") : -1,
				ints(root.getList("PreserveSlots", 3)), roles, new LinkedHashSet<>(strings(root.getList("Tactics", 8))),
				phases, root.getString("SwitchPolicy"), itemPolicy, root.getString("GimmickPolicy"),
				itemSettings);
	}

	/**
	 * Trims, lowercases with the root locale and turns spaces into underscores. It then accepts
	 * only 1 to 64 letters, digits, underscores, dots, colons or hyphens, so " Hyper Offense "
	 * becomes hyper_offense, while hyper/offense returns the fallback.
	 */
	static String id(String value, String fallback) {
		if (value == null || value.isBlank()) {
			return fallback;
		}
		String normalized = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
		return normalized.matches("[a-z0-9_.:-]{1,64}") ? normalized : fallback;
	}

	/**
	 * Invalid entries are dropped, and ids that are equal after normalization keep their first
	 * position. The loop stops once limit distinct ids are collected.
	 */
	static List<String> ids(List<String> values, int limit) {
		if (values == null) {
			return List.of();
		}
		LinkedHashSet<String> result = new LinkedHashSet<>();
		for (String value : values) {
			String normalized = id(value, "");
			if (!normalized.isBlank()) {
				result.add(normalized);
			}
			if (result.size() >= limit) {
				break;
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Party slots run 0 to 5; any other value maps to -1, meaning none.
	 */
	private static int slot(int value) {
		return value >= 0 && value < 6 ? value : -1;
	}

	private static Set<Integer> slots(Set<Integer> values) {
		if (values == null) {
			return Set.of();
		}
		LinkedHashSet<Integer> result = new LinkedHashSet<>();
		for (Integer value : values) {
			if (value != null && slot(value) >= 0) {
				result.add(value);
			}
		}
		return Set.copyOf(result);
	}

	/**
	 * Drops entries with null or out-of-range slot keys and caps each role list at 8. Map.copyOf
	 * makes the result unmodifiable, with no defined order.
	 */
	private static Map<Integer, List<String>> roles(Map<Integer, List<String>> values) {
		if (values == null) {
			return Map.of();
		}
		Map<Integer, List<String>> result = new LinkedHashMap<>();
		values.forEach((index, roleIds) -> {
			if (index != null && slot(index) >= 0) {
				result.put(index, ids(roleIds, 8));
			}
		});
		return Map.copyOf(result);
	}

	/**
	 * Adds entries only while fewer than 8 keys are stored, following the source map's order.
	 * Invalid keys all become midgame and invalid values standard_offense, so keys that collide
	 * overwrite each other and the last one wins.
	 */
	private static Map<String, String> phases(Map<String, String> values) {
		if (values == null) {
			return Map.of();
		}
		Map<String, String> result = new LinkedHashMap<>();
		values.forEach((key, value) -> {
			if (result.size() < 8) {
				result.put(id(key, "midgame"), id(value, "standard_offense"));
			}
		});
		return Map.copyOf(result);
	}

	/**
	 * The fallback must itself be in the allowed set; a blank value already returns it inside id.
	 */
	private static String policy(String value, Set<String> allowed, String fallback) {
		String normalized = id(value, fallback);
		return allowed.contains(normalized) ? normalized : fallback;
	}

	private static ListTag stringList(List<String> values) {
		ListTag list = new ListTag();
		values.forEach(value -> list.add(StringTag.valueOf(value)));
		return list;
	}

	private static ListTag intList(Set<Integer> values) {
		ListTag list = new ListTag();
		values.forEach(value -> list.add(IntTag.valueOf(value)));
		return list;
	}

	/**
	 * Reads at most MAX_LIST_ENTRIES strings; ids may apply a smaller cap afterwards.
	 */
	private static List<String> strings(ListTag list) {
		List<String> result = new ArrayList<>();
		for (int index = 0; index < Math.min(MAX_LIST_ENTRIES, list.size()); index++) {
			result.add(list.getString(index));
		}
		return result;
	}

	/**
	 * Reads at most six values, one per party slot; slots then drops any invalid ones.
	 */
	private static Set<Integer> ints(ListTag list) {
		Set<Integer> result = new LinkedHashSet<>();
		for (int index = 0; index < Math.min(6, list.size()); index++) {
			result.add(list.getInt(index));
		}
		return result;
	}
}
