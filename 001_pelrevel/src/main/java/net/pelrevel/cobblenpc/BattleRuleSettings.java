/*
 * Holds the rules for an NPC battle as an immutable record whose compact constructor clamps every
 * number, maps every text choice to a known value and normalizes the lists, however the record was
 * built. fromJson reads a stored object, using a default for each missing or unreadable key, and
 * toJson writes it back. The query methods answer rule checks: allowsItem and allowsGimmick during
 * battle, blockedCategory for party checks, effectiveFormat for the format, and trainerPartyOrder
 * for the trainer's switch order.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public record BattleRuleSettings(String format, boolean itemsAllowed, List<String> bannedItems,
		int itemLimit, int itemMinTurn, int itemMaxHpPercent, boolean heldItemsAllowed,
		boolean legendaryAllowed, boolean megaAllowed, boolean teraAllowed, boolean dynamaxAllowed,
		boolean leadDuel, String playerLead, int playerSlot, String trainerLead, int trainerSlot,
		String trainerSwitch, List<Integer> trainerSlotOrder, String fleeMode, int fleeDistance,
		Set<BattlePokemonCategory> blockedPokemonCategories) {

	/**
	 * Marks an order position with no fixed slot; trainerPartyOrder fills such positions with the
	 * lowest unused slots.
	 */
	public static final int AUTO_SLOT = -1;
	public BattleRuleSettings(String format, boolean itemsAllowed, List<String> bannedItems,
			int itemLimit, int itemMinTurn, int itemMaxHpPercent, boolean heldItemsAllowed,
			boolean legendaryAllowed, boolean megaAllowed, boolean teraAllowed,
			boolean dynamaxAllowed, boolean leadDuel, String playerLead, int playerSlot,
			String trainerLead, int trainerSlot, String trainerSwitch,
			List<Integer> trainerSlotOrder) {
		// Shorter signature: flee mode becomes "native" with distance 32, and the categories are
		// derived from legendaryAllowed.
		this(format, itemsAllowed, bannedItems, itemLimit, itemMinTurn, itemMaxHpPercent,
				heldItemsAllowed, legendaryAllowed, megaAllowed, teraAllowed, dynamaxAllowed,
				leadDuel, playerLead, playerSlot, trainerLead, trainerSlot, trainerSwitch,
				trainerSlotOrder, "native", 32);
	}

	public BattleRuleSettings(String format, boolean itemsAllowed, List<String> bannedItems,
			int itemLimit, int itemMinTurn, int itemMaxHpPercent, boolean heldItemsAllowed,
			boolean legendaryAllowed, boolean megaAllowed, boolean teraAllowed,
			boolean dynamaxAllowed, boolean leadDuel, String playerLead, int playerSlot,
			String trainerLead, int trainerSlot, String trainerSwitch,
			List<Integer> trainerSlotOrder, String fleeMode, int fleeDistance) {
		// Passing null categories makes the compact constructor derive them from legendaryAllowed.
		this(format, itemsAllowed, bannedItems, itemLimit, itemMinTurn, itemMaxHpPercent,
				heldItemsAllowed, legendaryAllowed, megaAllowed, teraAllowed,
				dynamaxAllowed, leadDuel, playerLead, playerSlot, trainerLead, trainerSlot,
				trainerSwitch, trainerSlotOrder, fleeMode, fleeDistance, null);
	}

	public BattleRuleSettings {
		// Without an explicit category set, the legacy legendary flag decides what is blocked.
		blockedPokemonCategories = blockedPokemonCategories == null
				? legendaryAllowed ? Set.of() : Set.of(BattlePokemonCategory.LEGENDARY,
						BattlePokemonCategory.RESTRICTED)
				: Set.copyOf(blockedPokemonCategories);
		// legendaryAllowed is then recomputed from the set, so it is true only when neither
		// LEGENDARY nor RESTRICTED is blocked; an explicit empty set turns a false flag back to
		// true.
		legendaryAllowed = !blockedPokemonCategories.contains(BattlePokemonCategory.LEGENDARY)
				&& !blockedPokemonCategories.contains(BattlePokemonCategory.RESTRICTED);
		// choice lowercases and trims, so " Doubles" becomes "doubles", and any unknown value
		// becomes "inherit".
		format = choice(format, "inherit", "inherit", "singles", "doubles", "triples");
		// Entries are trimmed and lowercased, kept only if shaped like namespace:path,
		// deduplicated and capped at 128; " Minecraft:Apple " is kept as "minecraft:apple" and
		// "apple" is dropped.
		bannedItems = bannedItems == null ? List.of() : bannedItems.stream().filter(Objects::nonNull)
				.map(s -> s.trim().toLowerCase(Locale.ROOT)).filter(s -> s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
				.distinct().limit(128).toList();
		// Any value below zero ends up as -1, which allowsItem reads as no limit; otherwise the
		// limit is 0 to 999 uses per actor.
		itemLimit = Math.max(-1, Math.min(999, itemLimit));
		itemMinTurn = Math.max(0, Math.min(999, itemMinTurn));
		// The target's HP may not exceed this percentage of its max HP when an item is used; 100
		// allows items at full health.
		itemMaxHpPercent = Math.max(0, Math.min(100, itemMaxHpPercent));
		playerLead      = choice(playerLead, "selected", "selected", "random", "slot");
		trainerLead     = choice(trainerLead, "selected", "selected", "random", "slot");
		trainerSwitch   = choice(trainerSwitch, "engine", "engine", "slot_order");
		// Slots are party indices from 0 to 5.
		playerSlot      = Math.max(0, Math.min(5, playerSlot));
		trainerSlot     = Math.max(0, Math.min(5, trainerSlot));
		trainerSlotOrder = normalizeSlotOrder(trainerSlotOrder);
		fleeMode        = choice(fleeMode, "native", "native", "immediate", "distance");
		fleeDistance    = Math.max(1, Math.min(512, fleeDistance));
	}

	public static BattleRuleSettings defaults() {
		return new BattleRuleSettings("inherit", true, List.of(), -1, 0, 100, true, true, true, true,
				true, false, "selected", 0, "selected", 0, "engine",
				List.of(AUTO_SLOT, AUTO_SLOT, AUTO_SLOT, AUTO_SLOT, AUTO_SLOT, AUTO_SLOT));
	}

	public String effectiveFormat(String legacyFormat) {
		// A lead duel always forces singles; otherwise "inherit" defers to the caller's legacy
		// format.
		return leadDuel ? "singles" : ("inherit".equals(format) ? legacyFormat : format);
	}

	public BattlePokemonCategory blockedCategory(Predicate<String> hasLabel) {
		// Categories are tried in enum declaration order and the first blocked one that matches is
		// returned; null means no category blocks the Pokémon.
		for (var category : BattlePokemonCategory.values())
			if (blockedPokemonCategories.contains(category) && category.matches(hasLabel))
				return category;
		return null;
	}

	public boolean allowsGimmick(String id) {
		// Null, blank and unknown ids are allowed; "mega" and "ultra" share the mega flag.
		if (id == null || id.isBlank()) return true;
		return switch (id) {
			case "mega", "ultra" -> megaAllowed;
			case "terastal"      -> teraAllowed;
			case "max"           -> dynamaxAllowed;
			default              -> true;
		};
	}

	public boolean allowsItem(String id, int used, int turn, int health, int maxHealth) {
		// HP is checked as health*100 <= maxHealth*itemMaxHpPercent in longs to avoid overflow,
		// with negative health read as 0 and max health below 1 as 1; at 50 percent and 60 max HP,
		// 30 HP passes (3000 <= 3000) and 31 fails. A negative itemLimit skips the count check.
		return itemsAllowed && !bannedItems.contains(id) && (itemLimit < 0 || used < itemLimit) && turn >= itemMinTurn
				&& (long) Math.max(0, health) * 100L <= (long) Math.max(1, maxHealth) * itemMaxHpPercent;
	}

	public boolean usesTrainerSlotOrder() {
		return "slot_order".equals(trainerSwitch);
	}

	public List<Integer> trainerPartyOrder(int partySize) {
		// Party size is clamped to 0..6; since trainerSlotOrder always has six entries,
		// get(position) stays in range.
		int size = Math.max(0, Math.min(6, partySize));
		if (size == 0)
			return List.of();
		Integer[] resolved = new Integer[size];
		boolean[] used = new boolean[size];
		// The first pass keeps each fixed slot that fits the party and is not taken yet; a slot
		// that does not fit leaves its position automatic.
		for (int position = 0; position < size; position++) {
			int slot = trainerSlotOrder.get(position);
			if (slot >= 0 && slot < size && !used[slot]) {
				resolved[position] = slot;
				used[slot] = true;
			}
		}
		// Fill the remaining positions with the lowest unused slots.
		int next = 0;
		// Example: order [2,-1,-1,0,-1,-1] with size 4 first gives [2,_,_,0], then fills in 1 and
		// 3 to give [2,1,3,0]; with size 2, slot 2 does not fit and the result is [0,1].
		for (int position = 0; position < size; position++) {
			if (resolved[position] == null) {
				while (next < size && used[next])
					next++;
				resolved[position] = next;
				used[next] = true;
			}
		}
		// Each position holds a distinct slot below size, so the result is a permutation of
		// 0..size-1.
		return List.of(resolved);
	}

	public JsonObject toJson() {
		var j = new JsonObject();
		j.addProperty("format", format);
		j.addProperty("fleeMode", fleeMode);
		j.addProperty("fleeDistance", fleeDistance);
		j.addProperty("itemsAllowed", itemsAllowed);
		JsonArray ids = new JsonArray();
		bannedItems.forEach(ids::add);
		j.add("bannedItems", ids);
		j.addProperty("itemLimit", itemLimit);
		j.addProperty("itemMinTurn", itemMinTurn);
		j.addProperty("itemMaxHpPercent", itemMaxHpPercent);
		j.addProperty("heldItemsAllowed", heldItemsAllowed);
		j.addProperty("legendaryAllowed", legendaryAllowed);
		var categories = new JsonArray();
		// Categories are written in enum order; legendaryAllowed is written too, but on reading,
		// the category array wins whenever it is present.
		for (var category : BattlePokemonCategory.values())
			if (blockedPokemonCategories.contains(category))
				categories.add(category.id());
		j.add("blockedPokemonCategories", categories);
		j.addProperty("megaAllowed", megaAllowed);
		j.addProperty("teraAllowed", teraAllowed);
		j.addProperty("dynamaxAllowed", dynamaxAllowed);
		j.addProperty("leadDuel", leadDuel);
		j.addProperty("playerLead", playerLead);
		j.addProperty("playerSlot", playerSlot);
		j.addProperty("trainerLead", trainerLead);
		j.addProperty("trainerSlot", trainerSlot);
		j.addProperty("trainerSwitch", trainerSwitch);
		var order = new JsonArray();
		trainerSlotOrder.forEach(order::add);
		j.add("trainerSlotOrder", order);
		return j;
	}

	public static BattleRuleSettings fromJson(JsonObject j) {
		if (j == null)
			return defaults();
		var ids = new ArrayList<String>();
		if (j.has("bannedItems") && j.get("bannedItems").isJsonArray())
			for (var e : j.getAsJsonArray("bannedItems")) {
				// At most 128 string entries are read and non-strings are skipped; the constructor
				// may drop more.
				if (ids.size() >= 128) break;
				if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
					ids.add(e.getAsString());
			}
		var trainerOrder = new ArrayList<Integer>();
		if (j.has("trainerSlotOrder") && j.get("trainerSlotOrder").isJsonArray())
			for (var entry : j.getAsJsonArray("trainerSlotOrder"))
				try {
					// Non-numeric entries and entries that cannot be read as an int are skipped,
					// so later entries move up to earlier positions.
					if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isNumber())
						trainerOrder.add(entry.getAsInt());
				} catch (RuntimeException ignored) {
				}
		// Each key falls back to the same value defaults() uses, and str, bool and number also
		// return that fallback when a value has the wrong type.
		return new BattleRuleSettings(
				str(j, "format", "inherit"),
				bool(j, "itemsAllowed", true), ids,
				number(j, "itemLimit", -1), number(j, "itemMinTurn", 0),
				number(j, "itemMaxHpPercent", 100), bool(j, "heldItemsAllowed", true),
				bool(j, "legendaryAllowed", true), bool(j, "megaAllowed", true),
				bool(j, "teraAllowed", true), bool(j, "dynamaxAllowed", true),
				bool(j, "leadDuel", false),
				str(j, "playerLead", "selected"), number(j, "playerSlot", 0),
				str(j, "trainerLead", "selected"), number(j, "trainerSlot", 0),
				str(j, "trainerSwitch", "engine"), trainerOrder, str(j, "fleeMode", "native"),
				number(j, "fleeDistance", 32), readPokemonCategories(j));
	}

	private static Set<BattlePokemonCategory> readPokemonCategories(JsonObject json) {
		// Returning null when the key is absent or not an array lets the constructor fall back to
		// legendaryAllowed; unknown ids are ignored.
		if (!json.has("blockedPokemonCategories") || !json.get("blockedPokemonCategories").isJsonArray())
			return null;
		var result = EnumSet.noneOf(BattlePokemonCategory.class);
		for (var entry : json.getAsJsonArray("blockedPokemonCategories"))
			if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString())
				for (var category : BattlePokemonCategory.values())
					if (category.id().equals(entry.getAsString()))
						result.add(category);
		return result;
	}

	private static List<Integer> normalizeSlotOrder(List<Integer> values) {
		var order = new ArrayList<>(List.of(AUTO_SLOT, AUTO_SLOT, AUTO_SLOT, AUTO_SLOT, AUTO_SLOT, AUTO_SLOT));
		var used = new boolean[6];
		// A plain 0..5 order is treated as the automatic order.
		if (values != null && values.size() == 6) {
			boolean legacyIdentity = true;
			for (int position = 0; position < 6; position++)
				if (!Integer.valueOf(position).equals(values.get(position))) {
					legacyIdentity = false;
					break;
				}
			if (legacyIdentity)
				return List.copyOf(order);
		}
		if (values != null)
			for (int position = 0; position < Math.min(6, values.size()); position++) {
				Integer value = values.get(position);
				if (value != null && value >= 0 && value < 6 && !used[value]) {
					order.set(position, value);
					used[value] = true;
				}
			}
		return List.copyOf(order);
	}

	private static String choice(String value, String fallback, String... values) {
		var normalized = value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
		// Null or unrecognized values return the fallback.
		return List.of(values).contains(normalized) ? normalized : fallback;
	}

	private static String str(JsonObject j, String k, String fallback) {
		// Any read failure, such as an object where a string is expected, returns the fallback
		// instead of throwing.
		try { return j.has(k) ? j.get(k).getAsString() : fallback; }
		catch (RuntimeException ignored) { return fallback; }
	}
	private static boolean bool(JsonObject j, String k, boolean fallback) {
		try { return j.has(k) ? j.get(k).getAsBoolean() : fallback; }
		catch (RuntimeException ignored) { return fallback; }
	}
	private static int number(JsonObject j, String k, int fallback) {
		try { return j.has(k) ? j.get(k).getAsInt() : fallback; }
		catch (RuntimeException ignored) { return fallback; }
	}
}
