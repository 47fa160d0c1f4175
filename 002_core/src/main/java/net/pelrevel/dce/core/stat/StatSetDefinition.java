/*
 * Holds one stat set as a Gson JsonObject and keeps it in a canonical shape. The constructor
 * deep-copies its input and runs clamp, which pins format and version, normalizes ids, drops
 * unusable or duplicate stats, fills missing fields and bounds numeric ones. root() and toJson()
 * run clamp again before handing data out. stats() and stat() return live objects inside root, so
 * edits made through them become part of the set and are normalized on the next clamp. The static
 * readers return a fallback instead of throwing, and StatValueService reads item JSON through them
 * too.
 */
package net.pelrevel.dce.core.stat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class StatSetDefinition {
	public static final String FORMAT = "dochi_rpg_maker.stat_set";
	public static final int VERSION = 1;
	public static final String DEFAULT_GUI = "default_stat_gui.json";

	/**
	 * Allows lowercase letters, digits, '_', '.' and '-', optionally followed by ':' and a path
	 * that may also hold '/'. "minecraft:iron_sword" matches; "Iron Sword" does not.
	 */
	private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+(?::[a-z0-9_/.-]+)?");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private final JsonObject root;

	private StatSetDefinition(JsonObject root) {
		// A null root becomes an empty object, which clamp fills in, giving the id
		// "default_stats".
		this.root = root == null ? new JsonObject() : root.deepCopy();
		this.clamp();
	}

	public static StatSetDefinition create(String id, String name) {
		JsonObject root = new JsonObject();
		root.addProperty("format", FORMAT);
		root.addProperty("version", VERSION);
		root.addProperty("id", normalizeId(id));
		root.addProperty("name", clean(name));
		root.addProperty("enabled", true);
		root.addProperty("gui", DEFAULT_GUI);
		root.add("stats", new JsonArray());
		return new StatSetDefinition(root);
	}

	public static StatSetDefinition defaults() {
		StatSetDefinition definition = create("default_stats", "Default Stats");
		definition.stats().add(defaultStat("strength", "Strength", "minecraft:iron_sword"));
		definition.stats().add(defaultStat("dexterity", "Dexterity", "minecraft:bow"));

		JsonObject vitality = defaultStat("vitality", "Vitality", "minecraft:golden_apple");
		vitality.getAsJsonArray("effects").add(attributeEffect("minecraft:generic.max_health", 2.0));
		definition.stats().add(vitality);

		definition.stats().add(defaultStat("endurance", "Endurance", "minecraft:leather_boots"));
		definition.clamp();
		return definition;
	}

	/**
	 * Returns null for null or blank text, for a top level that is not an object, and for text
	 * Gson fails to parse.
	 */
	public static StatSetDefinition fromJson(String json) {
		if (json == null || json.isBlank()) {
			return null;
		}
		try {
			JsonElement parsed = JsonParser.parseString(json);
			return parsed != null && parsed.isJsonObject() ? new StatSetDefinition(parsed.getAsJsonObject()) : null;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	public String id() {
		return string(this.root, "id", "");
	}

	public String name() {
		return string(this.root, "name", this.id());
	}

	public boolean enabled() {
		return bool(this.root, "enabled", true);
	}

	public String gui() {
		return string(this.root, "gui", DEFAULT_GUI);
	}

	/**
	 * Creates and attaches an empty array when the key is missing or not an array. clamp swaps in
	 * a rebuilt array, so a reference kept from before a clamp no longer belongs to root.
	 */
	public JsonArray stats() {
		JsonElement value = this.root.get("stats");
		if (value != null && value.isJsonArray()) return value.getAsJsonArray();
		JsonArray result = new JsonArray();
		this.root.add("stats", result);
		return result;
	}

	public JsonObject stat(String statId) {
		String cleanId = normalizeId(statId);
		for (JsonElement element : this.stats()) {
			if (element.isJsonObject() && cleanId.equals(string(element.getAsJsonObject(), "id", ""))) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Normalizes first, then returns a copy, so callers cannot alter this set through the result.
	 */
	public JsonObject root() {
		this.clamp();
		return this.root.deepCopy();
	}

	public String toJson() {
		this.clamp();
		return GSON.toJson(this.root);
	}

	public static boolean isValidId(String value) {
		return value != null && ID.matcher(value.trim().toLowerCase(Locale.ROOT)).matches();
	}

	/**
	 * Trims, lowercases and turns spaces into underscores before validating. " My Stat " becomes
	 * "my_stat", while "a+b" fails the pattern and yields "".
	 */
	public static String normalizeId(String value) {
		String clean = clean(value).toLowerCase(Locale.ROOT).replace(' ', '_');
		return isValidId(clean) ? clean : "";
	}

	public static JsonObject defaultStat(String id, String name, String iconItem) {
		JsonObject stat = new JsonObject();
		stat.addProperty("id", normalizeId(id));
		stat.addProperty("name", clean(name));
		stat.addProperty("nameTranslationKey", false);
		stat.addProperty("description", "");
		stat.addProperty("descriptionTranslationKey", false);
		stat.addProperty("iconItem", clean(iconItem));
		stat.addProperty("enabled", true);
		stat.addProperty("min", 0);
		stat.addProperty("max", 99);
		stat.addProperty("default", 0);

		JsonObject cost = new JsonObject();
		cost.addProperty("provider", "experience");
		cost.addProperty("currencyId", "");
		cost.addProperty("itemId", "");
		cost.addProperty("base", 1L);
		cost.addProperty("step", 0L);
		cost.addProperty("multiplier", 1.0d);
		stat.add("cost", cost);

		stat.add("effects", new JsonArray());
		return stat;
	}

	public static JsonObject attributeEffect(String attributeId, double perPoint) {
		JsonObject effect = new JsonObject();
		effect.addProperty("type", "attribute");
		effect.addProperty("attribute", clean(attributeId));
		effect.addProperty("operation", "add");
		effect.addProperty("base", 0.0d);
		effect.addProperty("perPoint", perPoint);
		return effect;
	}

	/**
	 * Rewrites root in place. Format and version are always overwritten, an invalid id becomes
	 * "default_stats", and a blank name takes the id.
	 */
	private void clamp() {
		this.root.addProperty("format", FORMAT);
		this.root.addProperty("version", VERSION);
		String id = normalizeId(string(this.root, "id", ""));
		this.root.addProperty("id", id.isBlank() ? "default_stats" : id);
		if (string(this.root, "name", "").isBlank()) this.root.addProperty("name", this.root.get("id").getAsString());
		this.root.addProperty("enabled", bool(this.root, "enabled", true));
		// Backslashes become forward slashes, so "gui\custom.json" is stored as "gui/custom.json".
		// A blank value falls back to DEFAULT_GUI.
		String gui = clean(string(this.root, "gui", DEFAULT_GUI)).replace('\\', '/');
		this.root.addProperty("gui", gui.isBlank() ? DEFAULT_GUI : gui);

		JsonArray source = this.stats();
		JsonArray normalized = new JsonArray();
		Set<String> used = new HashSet<>();
		for (JsonElement element : source) {
			if (!element.isJsonObject()) continue;
			JsonObject stat = element.getAsJsonObject().deepCopy();
			String statId = normalizeId(string(stat, "id", ""));
			// Drops entries that are not objects, that have no valid id, or that repeat a kept id.
			// Of two "strength" entries, only the first survives.
			if (statId.isBlank() || !used.add(statId)) continue;
			stat.addProperty("id", statId);
			if (string(stat, "name", "").isBlank()) stat.addProperty("name", statId);
			stat.addProperty("nameTranslationKey", bool(stat, "nameTranslationKey", false));
			stat.addProperty("description", string(stat, "description", ""));
			stat.addProperty("descriptionTranslationKey", bool(stat, "descriptionTranslationKey", false));
			stat.addProperty("iconItem", string(stat, "iconItem", ""));
			stat.addProperty("enabled", bool(stat, "enabled", true));

			int min = integer(stat, "min", 0);
			// max is raised to at least min, and default is clamped into [min, max]. With min 5,
			// max 3 and no default, both max and default become 5.
			int max = Math.max(min, integer(stat, "max", 99));
			stat.addProperty("min", min);
			stat.addProperty("max", max);
			stat.addProperty("default", clamp(integer(stat, "default", min), min, max));

			JsonObject cost = object(stat, "cost");
			cost.addProperty("provider", normalizeCostProvider(string(cost, "provider", "experience")));
			cost.addProperty("currencyId", string(cost, "currencyId", ""));
			cost.addProperty("itemId", string(cost, "itemId", ""));
			// base is kept at least 1, and step and multiplier at least 0. A base of 0 is stored
			// as 1, and a multiplier of -2.0 as 0.0.
			cost.addProperty("base", Math.max(1L, longValue(cost, "base", 1L)));
			cost.addProperty("step", Math.max(0L, longValue(cost, "step", 0L)));
			cost.addProperty("multiplier", Math.max(0.0d, decimal(cost, "multiplier", 1.0d)));
			stat.add("cost", cost);

			if (!stat.has("effects") || !stat.get("effects").isJsonArray()) stat.add("effects", new JsonArray());
			normalized.add(stat);
		}
		this.root.add("stats", normalized);
	}

	/**
	 * Blank or unrecognized values map to "experience", as do the aliases "xp", "level", "levels"
	 * and "free".
	 */
	private static String normalizeCostProvider(String value) {
		return switch (clean(value).toLowerCase(Locale.ROOT)) {
			case "currency" -> "currency";
			case "item" -> "item";
			case "experience", "xp", "level", "levels", "free" -> "experience";
			default -> "experience";
		};
	}

	/**
	 * Returns the existing child object, or a new empty one stored under key that replaces any
	 * non-object value there. With a null parent, the new object is detached.
	 */
	public static JsonObject object(JsonObject parent, String key) {
		JsonElement element = parent == null ? null : parent.get(key);
		if (element != null && element.isJsonObject()) return element.getAsJsonObject();
		JsonObject result = new JsonObject();
		if (parent != null) parent.add(key, result);
		return result;
	}

	/**
	 * A missing or JSON null value gives the fallback, as does an object or array that Gson cannot
	 * read as a string. A number comes back as its text.
	 */
	public static String string(JsonObject object, String key, String fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsString();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * A non-numeric string such as "ten" throws inside getAsInt and yields the fallback.
	 */
	public static int integer(JsonObject object, String key, int fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsInt();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	public static long longValue(JsonObject object, String key, long fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsLong();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	public static double decimal(JsonObject object, String key, double fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			double result = value == null || value.isJsonNull() ? fallback : value.getAsDouble();
			// NaN and infinities are replaced by the fallback as well.
			return Double.isFinite(result) ? result : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Gson reads a string primitive as true only when it spells "true", so "yes" gives false
	 * rather than the fallback.
	 */
	public static boolean bool(JsonObject object, String key, boolean fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
