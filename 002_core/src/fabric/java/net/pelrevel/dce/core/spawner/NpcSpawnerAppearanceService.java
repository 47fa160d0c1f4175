/*
 * Keeps a display entity in the world that shows a spawner's custom appearance, and removes it
 * when the appearance is default. validate checks that the item or block id resolves in its
 * registry and is not the rejected entry, apply spawns a fresh display and then removes older
 * ones, and ensure reuses a matching display before falling back to apply. Each display carries
 * three tags: a common visual tag, an owner tag derived from the block position and an appearance
 * tag derived from type and id. Ownership and matching rest only on these tags and the entity
 * class, and callers pass the returned visual id back as currentVisualId on the next call.
 */
package net.pelrevel.dce.core.spawner;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

public final class NpcSpawnerAppearanceService {
	private static final String VISUAL_TAG = "dochi_rpg_maker_npc_spawner_visual";
	/**
	 * Followed by the unsigned decimal of the position's long, so each block position gets its own
	 * owner tag.
	 */
	private static final String OWNER_TAG_PREFIX = "dochi_rpg_maker_npc_spawner_at_";
	/**
	 * Followed by type, underscore and registry id; scale, billboard and transform are not part of
	 * it, so changing only those still matches the existing display.
	 */
	private static final String APPEARANCE_TAG_PREFIX = "dochi_rpg_maker_npc_spawner_appearance_";

	private NpcSpawnerAppearanceService() {
	}

	/**
	 * Returns DEFAULT for null or non-custom input, the same appearance when its id parses and
	 * names a registered entry other than class_1802.field_8162 or class_2246.field_10124, and
	 * null otherwise. Callers treat null as failure, so a custom appearance with a bad id never
	 * turns into DEFAULT here.
	 */
	public static NpcSpawnerAppearance validate(NpcSpawnerAppearance appearance) {
		NpcSpawnerAppearance value = appearance == null ? NpcSpawnerAppearance.DEFAULT : appearance;
		if (!value.custom()) {
			return NpcSpawnerAppearance.DEFAULT;
		}
		class_2960 id = class_2960.method_12829(value.registryId());
		if (id == null) {
			return null;
		}
		if (NpcSpawnerAppearance.TYPE_ITEM.equals(value.type())) {
			class_1792 item = class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id) : null;
			return item == null || item == class_1802.field_8162 ? null : value;
		}
		class_2248 block = class_7923.field_41175.method_10250(id) ? class_7923.field_41175.method_10223(id) : null;
		return block == null || block == class_2246.field_10124 ? null : value;
	}

	/**
	 * Spawns first and removes afterwards, so if creating or adding the new display fails, the old
	 * one stays in place and the call returns failure. A created entity that the world refuses has
	 * method_31472 called on it.
	 */
	public static Result apply(class_3218 world, class_2338 pos, UUID currentVisualId, NpcSpawnerAppearance appearance) {
		NpcSpawnerAppearance validated = validate(appearance);
		if (world == null || pos == null || validated == null) {
			return Result.failure();
		}
		// A default appearance needs no entity: displays owned by this position are removed and
		// the result carries no visual id.
		if (!validated.custom()) {
			removeVisual(world, pos, currentVisualId);
			return new Result(true, validated, null);
		}
		class_1297 created = createVisual(world, pos, validated);
		if (created == null || !world.method_8649(created)) {
			if (created != null) {
				created.method_31472();
			}
			return Result.failure();
		}
		// keepId protects the display just added; without it nearbyVisuals would find the new
		// display by its owner tag and remove it too.
		removeVisual(world, pos, currentVisualId, created.method_5667());
		return new Result(true, validated, created.method_5667());
	}

	/**
	 * Same outcome as apply but without respawning: it first tries the entity with
	 * currentVisualId, then searches around the position. If either matches by tags and class,
	 * only the display settings are rewritten on it. On that path other owned displays nearby are
	 * left untouched.
	 */
	public static Result ensure(class_3218 world, class_2338 pos, UUID currentVisualId, NpcSpawnerAppearance appearance) {
		NpcSpawnerAppearance validated = validate(appearance);
		if (world == null || pos == null || validated == null) {
			return Result.failure();
		}
		if (!validated.custom()) {
			removeVisual(world, pos, currentVisualId);
			return new Result(true, validated, null);
		}
		class_1297 existing = matchingVisual(world, pos, currentVisualId, validated);
		if (existing == null) {
			existing = findMatchingVisual(world, pos, validated);
		}
		if (existing != null) {
			applyDisplaySettings(existing, validated);
			return new Result(true, validated, existing.method_5667());
		}
		// No match, so apply validates again and replaces whatever is there.
		return apply(world, pos, currentVisualId, validated);
	}

	public static void removeVisual(class_3218 world, class_2338 pos, UUID visualId) {
		removeVisual(world, pos, visualId, null);
	}

	/**
	 * Removes the entity with visualId if it carries this position's tags, then every owned
	 * display near the position, skipping keepId in both steps. The first step also reaches a
	 * display that has moved outside the search box.
	 */
	private static void removeVisual(class_3218 world, class_2338 pos, UUID visualId, UUID keepId) {
		if (world == null || pos == null) {
			return;
		}
		// keepId may be null; equals(null) is false for any id, so nothing is skipped.
		if (visualId != null && !visualId.equals(keepId)) {
			class_1297 current = world.method_14190(visualId);
			if (ownedVisual(current, pos)) {
				current.method_31472();
			}
		}
		for (class_8113 visual : nearbyVisuals(world, pos)) {
			if (!visual.method_5667().equals(keepId)) {
				visual.method_31472();
			}
		}
	}

	/**
	 * Builds the entity but does not add it, which is left to apply. Returns null when the id does
	 * not parse, the registry lacks it, entity creation yields null or the entry is the rejected
	 * one.
	 */
	private static class_1297 createVisual(class_3218 world, class_2338 pos, NpcSpawnerAppearance appearance) {
		class_2960 id = class_2960.method_12829(appearance.registryId());
		if (id == null) {
			return null;
		}
		class_8113 display;
		if (NpcSpawnerAppearance.TYPE_ITEM.equals(appearance.type())) {
			class_1792 item = class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id) : null;
			class_8113.class_8122 itemDisplay = item == null
					? null
					: class_1299.field_42456.method_5883(world);
			if (itemDisplay == null || item == class_1802.field_8162) {
				return null;
			}
			itemDisplay.method_5651(displayTag(appearance, true));
			itemDisplay.method_32318(0).method_32332(new class_1799(item));
			display = itemDisplay;
		} else {
			class_2248 block = class_7923.field_41175.method_10250(id) ? class_7923.field_41175.method_10223(id) : null;
			class_8113.class_8115 blockDisplay = block == null
					? null
					: class_1299.field_42460.method_5883(world);
			if (blockDisplay == null || block == class_2246.field_10124) {
				return null;
			}
			class_2487 tag = displayTag(appearance, false);
			tag.method_10566("block_state", class_2512.method_10686(block.method_9564()));
			blockDisplay.method_5651(tag);
			display = blockDisplay;
		}

		double x = pos.method_10263();
		double y = pos.method_10264();
		double z = pos.method_10260();
		// Item displays are placed at the block centre
		if (display instanceof class_8113.class_8122) {
			x += 0.5D;
			y += 0.5D;
			z += 0.5D;
		}
		// Block displays stay at the corner and are centred by the translation in applyDisplayTag
		// instead. For pos (10, 64, -3) an item display goes to (10.5, 64.5, -2.5) and a block
		// display to (10, 64, -3).
		display.method_5814(x, y, z);
		display.method_5875(true);
		// ownedVisual and matches look only for these three tags; without them the entity would
		// never be found again or removed.
		display.method_5780(VISUAL_TAG);
		display.method_5780(ownerTag(pos));
		display.method_5780(appearanceTag(appearance));
		return display;
	}

	/**
	 * A null id, a missing entity, missing tags or the wrong display class all yield null.
	 */
	private static class_1297 matchingVisual(class_3218 world, class_2338 pos, UUID visualId, NpcSpawnerAppearance appearance) {
		class_1297 visual = visualId == null ? null : world.method_14190(visualId);
		return matches(visual, pos, appearance) ? visual : null;
	}

	private static class_1297 findMatchingVisual(class_3218 world, class_2338 pos, NpcSpawnerAppearance appearance) {
		for (class_8113 visual : nearbyVisuals(world, pos)) {
			if (matches(visual, pos, appearance)) {
				return visual;
			}
		}
		return null;
	}

	/**
	 * Searches the block's box grown by 2.0 on each side, a 5x5x5 region, for display entities
	 * with this position's owner tag; a display farther away is missed.
	 */
	private static List<class_8113> nearbyVisuals(class_3218 world, class_2338 pos) {
		return world.method_8390(
				class_8113.class,
				new class_238(pos).method_1014(2.0D),
				visual -> ownedVisual(visual, pos)
		);
	}

	private static boolean ownedVisual(class_1297 visual, class_2338 pos) {
		return visual instanceof class_8113
				&& visual.method_5752().contains(VISUAL_TAG)
				&& visual.method_5752().contains(ownerTag(pos));
	}

	/**
	 * The display class is checked as well as the tag, so an item display never stands in for a
	 * block appearance or the reverse.
	 */
	private static boolean matches(class_1297 visual, class_2338 pos, NpcSpawnerAppearance appearance) {
		if (!ownedVisual(visual, pos) || !visual.method_5752().contains(appearanceTag(appearance))) {
			return false;
		}
		return NpcSpawnerAppearance.TYPE_ITEM.equals(appearance.type())
				? visual instanceof class_8113.class_8122
				: visual instanceof class_8113.class_8115;
	}

	/**
	 * Saves the entity's current data into a tag, overwrites the display keys and loads it back,
	 * so keys that applyDisplayTag does not write keep their values.
	 */
	private static void applyDisplaySettings(class_1297 visual, NpcSpawnerAppearance appearance) {
		class_2487 tag = visual.method_5647(new class_2487());
		applyDisplayTag(tag, appearance, visual instanceof class_8113.class_8122);
		visual.method_5651(tag);
	}

	private static class_2487 displayTag(NpcSpawnerAppearance appearance, boolean item) {
		class_2487 tag = new class_2487();
		applyDisplayTag(tag, appearance, item);
		return tag;
	}

	private static void applyDisplayTag(class_2487 tag, NpcSpawnerAppearance appearance, boolean item) {
		float scale = appearance.scale();
		class_2487 transformation = new class_2487();
		// Block displays grow from their corner, so shift them to stay centred in the block
		float translation = item ? 0.0F : (1.0F - scale) * 0.5F;
		transformation.method_10566("translation", floatList(translation, translation, translation));
		transformation.method_10566("scale", floatList(scale, scale, scale));
		// Both rotations are the identity quaternion (x, y, z, w) = (0, 0, 0, 1).
		transformation.method_10566("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
		transformation.method_10566("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
		tag.method_10566("transformation", transformation);
		tag.method_10582("billboard", appearance.billboard());
		// Width and height never go below 1.0, so a display at scale 0.5 still reports 1.0.
		tag.method_10548("width", Math.max(1.0F, scale));
		tag.method_10548("height", Math.max(1.0F, scale));
		// Only item displays get item_display; block display tags omit it.
		if (item) {
			tag.method_10582("item_display", appearance.itemTransform());
		}
	}

	private static class_2499 floatList(float... values) {
		class_2499 list = new class_2499();
		for (float value : values) {
			list.add(class_2494.method_23244(value));
		}
		return list;
	}

	private static String ownerTag(class_2338 pos) {
		// Long.toUnsignedString renders the long without a minus sign; -1 becomes
		// 18446744073709551615.
		return OWNER_TAG_PREFIX + Long.toUnsignedString(pos.method_10063());
	}

	private static String appearanceTag(NpcSpawnerAppearance appearance) {
		// Item minecraft:apple gives the prefix followed by item_minecraft:apple.
		return APPEARANCE_TAG_PREFIX + appearance.type() + "_" + appearance.registryId();
	}

	/**
	 * A failure always carries DEFAULT and no id, but a default appearance also succeeds with a
	 * null id, so only success tells the two apart.
	 */
	public record Result(boolean success, NpcSpawnerAppearance appearance, UUID visualEntityId) {
		private static Result failure() {
			return new Result(false, NpcSpawnerAppearance.DEFAULT, null);
		}
	}
}
