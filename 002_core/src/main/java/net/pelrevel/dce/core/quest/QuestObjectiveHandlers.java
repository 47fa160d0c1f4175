/*
 * Defines the built-in objective reducers and registers them with QuestObjectiveRuntimeRegistry,
 * each against the event kinds it accepts. Every reducer maps the current progress and one event
 * to new progress and returns the input unchanged when the event does not apply. The location,
 * faction_score and possession/delivery item reducers act on POLL events. Location progress
 * advances by dwell, while faction and possession/delivery progress are recomputed from current
 * state and so can fall. Kill, dialogue-signal and acquire-mode item reducers accumulate per
 * event. Increases never exceed the objective's required amount or, for location, its dwell
 * target.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

/**
 * Built-in reducers for the shared quest objective vocabulary.
 *
 * <p>
 * Each reducer leaves progress untouched when the incoming event is not
 * relevant to its objective. Accumulating objectives read their inventory
 * state at poll time instead of latching the first acquisition, so dropped
 * or consumed required items clear the objective.
 */
final class QuestObjectiveHandlers {
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();

	private QuestObjectiveHandlers() {
	}

	static void register() {
		// compareAndSet lets only the first call register, even under concurrent calls, so
		// repeated register() calls are harmless.
		if (!REGISTERED.compareAndSet(false, true)) {
			return;
		}
		QuestObjectiveRuntimeRegistry.register("location", Set.of(QuestProgressEvent.Kind.POLL), QuestObjectiveHandlers::location);
		QuestObjectiveRuntimeRegistry.register("item", Set.of(
				QuestProgressEvent.Kind.POLL,
				QuestProgressEvent.Kind.ITEM_ACQUIRE), QuestObjectiveHandlers::item);
		QuestObjectiveRuntimeRegistry.register("kill", Set.of(QuestProgressEvent.Kind.KILL), QuestObjectiveHandlers::kill);
		QuestObjectiveRuntimeRegistry.register("dialogue_signal", Set.of(QuestProgressEvent.Kind.DIALOGUE_SIGNAL), QuestObjectiveHandlers::signal);
		QuestObjectiveRuntimeRegistry.register("faction_score", Set.of(QuestProgressEvent.Kind.POLL), QuestObjectiveHandlers::factionScore);
		// This identity reducer means POLL events never move these objectives.
		QuestObjectiveRuntimeRegistry.register("external_unresolved", Set.of(QuestProgressEvent.Kind.POLL), (player, objective, current, event) -> current);
	}

	private static long location(ServerPlayer player, QuestDefinition.Objective objective, long current, QuestProgressEvent event) {
		if (player == null || event.kind() != QuestProgressEvent.Kind.POLL) {
			return current;
		}
		JsonObject target = objective.target();
		String dimension = QuestJson.string(target, "dimension", "minecraft:overworld");
		String actualDimension = player.serverLevel().dimension().location().toString();
		// The dimension defaults to the overworld. Being elsewhere or outside the area keeps
		// progress instead of resetting it.
		if (!dimension.equals(actualDimension) || !inside(player, target)) {
			return current;
		}
		// The cap is "dwellTicks" from the source (default: required, at least 1), and each
		// qualifying poll adds 10. Example: cap 100 and current 95 give min(100, 105) = 100.
		long dwellTicks = Math.max(1L, QuestJson.longValue(objective.source(), "dwellTicks", objective.required()));
		return Math.min(dwellTicks, current + 10L);
	}

	private static long item(ServerPlayer player, QuestDefinition.Objective objective, long current, QuestProgressEvent event) {
		String itemId = QuestItemService.itemId(objective);
		// The mode comes from "itemMode", then "mode", defaulting to "possession", compared
		// trimmed and lower-cased.
		String mode = QuestJson.string(objective.source(), "itemMode",
				QuestJson.string(objective.source(), "mode", "possession")).trim().toLowerCase();
		// Progress is recomputed from the inventory count each poll. With required 5, holding 7
		// gives 5 and dropping to 2 gives 2.
		if (("possession".equals(mode) || "delivery".equals(mode)) && event.kind() == QuestProgressEvent.Kind.POLL) {
			return Math.min(objective.required(), QuestItemService.count(player, itemId));
		}
		// Acquire mode counts only events whose key equals the item id exactly; other mode and
		// kind pairs leave progress unchanged.
		if ("acquire".equals(mode) && event.kind() == QuestProgressEvent.Kind.ITEM_ACQUIRE
				&& itemId.equals(event.key())) {
			return Math.min(objective.required(), current + event.amount());
		}
		return current;
	}

	private static long kill(ServerPlayer player, QuestDefinition.Objective objective, long current, QuestProgressEvent event) {
		if (event.kind() != QuestProgressEvent.Kind.KILL || event.target() == null) {
			return current;
		}
		LivingEntity targetEntity = event.target();
		JsonObject target = objective.target();
		// "entity" may be a plain string or an object. When it is not an object, the object
		// lookups read an empty object and yield "".
		JsonObject entityObject = target.has("entity") && target.get("entity").isJsonObject()
				? target.getAsJsonObject("entity")
				: new JsonObject();
		// The first non-blank wins, in order: source "entity", target "entity", entity.id,
		// entity.type.
		String requiredEntity = firstNonBlank(
				QuestJson.string(objective.source(), "entity", ""),
				QuestJson.string(target, "entity", ""),
				QuestJson.string(entityObject, "id", ""),
				QuestJson.string(entityObject, "type", ""));
		String requiredEntityTag = firstNonBlank(
				QuestJson.string(objective.source(), "entityTag", ""),
				QuestJson.string(target, "entityTag", ""),
				QuestJson.string(entityObject, "tag", ""));
		String requiredName = firstNonBlank(
				QuestJson.string(objective.source(), "entityName", ""),
				QuestJson.string(target, "entityName", ""),
				QuestJson.string(entityObject, "name", ""));
		ResourceLocation actualId = BuiltInRegistries.ENTITY_TYPE.getKey(targetEntity.getType());
		// A blank criterion matches any target, and all four criteria must hold for the kill to
		// count.
		boolean entityMatches = requiredEntity.isBlank()
				|| (actualId != null && requiredEntity.equals(actualId.toString()));
		boolean entityTagMatches = requiredEntityTag.isBlank() || entityTypeMatches(targetEntity, requiredEntityTag);
		// With no custom tags configured the required set is empty, so this is always true.
		boolean customTagsMatch = targetEntity.getTags().containsAll(customTags(objective));
		boolean nameMatches = requiredName.isBlank()
				|| requiredName.equalsIgnoreCase(targetEntity.getName().getString())
				|| requiredName.equalsIgnoreCase(targetEntity.getDisplayName().getString());
		if (entityMatches && entityTagMatches && customTagsMatch && nameMatches) {
			// Each matching kill adds at least 1, even when the event amount is 0.
			return Math.min(objective.required(), current + Math.max(1L, event.amount()));
		}
		return current;
	}

	private static boolean entityTypeMatches(LivingEntity entity, String tagId) {
		String clean = tagId == null ? "" : tagId.trim();
		// Leading '#' marks are dropped, and the id must then be lower-case and namespaced:
		// "#minecraft:skeletons" passes, while "skeletons" or "Minecraft:X" returns false.
		while (clean.startsWith("#")) {
			clean = clean.substring(1).trim();
		}
		if (!clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
			return false;
		}
		try {
			TagKey<EntityType<?>> tag = TagKey.create(
					Registries.ENTITY_TYPE, ResourceLocation.parse(clean));
			return entity.getType().builtInRegistryHolder().is(tag);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Gathers required tags from eight places: three customTags arrays, two customTag strings and
	 * three scoreboardTag strings. Entries are trimmed, blanks dropped and duplicates merged, and
	 * the set is returned immutable.
	 */
	private static Set<String> customTags(QuestDefinition.Objective objective) {
		Set<String> out = new LinkedHashSet<>();
		JsonObject source = objective.source();
		JsonObject target = objective.target();
		JsonObject entityObject = target.has("entity") && target.get("entity").isJsonObject()
				? target.getAsJsonObject("entity")
				: new JsonObject();
		addTags(out, QuestJson.array(source, "customTags"));
		addTags(out, QuestJson.array(target, "customTags"));
		addTags(out, QuestJson.array(entityObject, "customTags"));
		addTag(out, QuestJson.string(source, "customTag", ""));
		addTag(out, QuestJson.string(target, "customTag", ""));
		addTag(out, QuestJson.string(source, "scoreboardTag", ""));
		addTag(out, QuestJson.string(target, "scoreboardTag", ""));
		addTag(out, QuestJson.string(entityObject, "scoreboardTag", ""));
		return Set.copyOf(out);
	}

	private static void addTags(Set<String> out, JsonArray tags) {
		for (JsonElement element : tags) {
			try {
				// Array elements whose getAsString throws are skipped.
				addTag(out, element.getAsString());
			} catch (RuntimeException ignored) {
			}
		}
	}

	private static void addTag(Set<String> out, String tag) {
		if (tag != null && !tag.trim().isBlank()) {
			out.add(tag.trim());
		}
	}

	private static long signal(ServerPlayer player, QuestDefinition.Objective objective, long current, QuestProgressEvent event) {
		if (event.kind() != QuestProgressEvent.Kind.DIALOGUE_SIGNAL) {
			return current;
		}
		// The key comes from "signal", then "key". If neither is set, only signals with an empty
		// key match.
		String requiredSignal = firstNonBlank(QuestJson.string(objective.source(), "signal", ""),
				QuestJson.string(objective.source(), "key", ""));
		return requiredSignal.equals(event.key())
				? Math.min(objective.required(), current + Math.max(1L, event.amount()))
				: current;
	}

	private static long factionScore(ServerPlayer player, QuestDefinition.Objective objective, long current, QuestProgressEvent event) {
		if (event.kind() != QuestProgressEvent.Kind.POLL) {
			return current;
		}
		JsonObject target = objective.target();
		String faction = firstNonBlank(QuestJson.string(objective.source(), "faction", ""),
				QuestJson.string(target, "faction", ""));
		// Delegates to DialogueRuleRuntime.conditionPass with op (default ">=") and value equal to
		// required, with no context entity. The result is all-or-nothing: required or 0.
		JsonObject condition = new JsonObject();
		condition.addProperty("type", "faction_score");
		condition.addProperty("faction", faction);
		condition.addProperty("op", QuestJson.string(objective.source(), "op", ">="));
		condition.addProperty("value", objective.required());
		return DialogueRuleRuntime.conditionPass(player, null, condition) ? objective.required() : 0L;
	}

	private static boolean inside(ServerPlayer player, JsonObject target) {
		double x = player.getX();
		double y = player.getY();
		double z = player.getZ();
		// A box is used when both min and max are valid triples, and its corners may be given in
		// either order. Otherwise it is a sphere from position and a positive radius. Example:
		// centre [0,64,0], radius 5, player at (3,64,4) gives 9+0+16 = 25 <= 25, so inside.
		double[] min = triple(target.get("min"));
		double[] max = triple(target.get("max"));
		if (min != null && max != null) {
			return x >= Math.min(min[0], max[0]) && x <= Math.max(min[0], max[0])
					&& y >= Math.min(min[1], max[1]) && y <= Math.max(min[1], max[1])
					&& z >= Math.min(min[2], max[2]) && z <= Math.max(min[2], max[2]);
		}
		double[] position = triple(target.get("position"));
		double radius = Math.max(0.0D, doubleValue(target, "radius", 0.0D));
		if (position == null || radius <= 0.0D) {
			return false;
		}
		double dx = x - position[0];
		double dy = y - position[1];
		double dz = z - position[2];
		return dx * dx + dy * dy + dz * dz <= radius * radius;
	}

	/**
	 * Returns null unless the element is an array of exactly three numeric values.
	 */
	private static double[] triple(JsonElement element) {
		if (element == null || !element.isJsonArray()) {
			return null;
		}
		JsonArray array = element.getAsJsonArray();
		if (array.size() != 3) {
			return null;
		}
		try {
			return new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * A missing or non-numeric value falls back instead of throwing.
	 */
	private static double doubleValue(JsonObject object, String key, double fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null ? fallback : value.getAsDouble();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Returns the first non-blank value trimmed, or "" when all are blank or null.
	 */
	private static String firstNonBlank(String... values) {
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				return value.trim();
			}
		}
		return "";
	}
}
