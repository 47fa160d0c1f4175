/*
 * Immutable, self-normalising description of how a spawner is shown: a type of default, item or
 * block, a registry id, a scale, a billboard mode and an item transform. The compact constructor
 * cleans every component, so every instance holds only known values, including the with-copies and
 * those read by fromTag: an unknown type becomes default, an out-of-range scale becomes 1.0, an
 * unknown billboard becomes the type's default and an unknown transform becomes fixed. toTag and
 * fromTag move the five fields through a tag under fixed keys, and fromTag fills absent keys from
 * the defaults for the stored type.
 */
package net.pelrevel.dce.core.spawner;

import java.util.Locale;

import net.minecraft.class_2487;

public record NpcSpawnerAppearance(
		String type,
		String registryId,
		float scale,
		String billboard,
		String itemTransform
) {
	public static final String TYPE_DEFAULT = "default";
	public static final String TYPE_ITEM = "item";
	public static final String TYPE_BLOCK = "block";

	/**
	 * The constructor checks scale against these bounds inclusively and never clamps it: NaN,
	 * infinity or anything outside the bounds becomes DEFAULT_SCALE, so 20.0 is stored as 1.0
	 * rather than 16.0.
	 */
	public static final float DEFAULT_SCALE = 1.0F;
	public static final float MIN_SCALE = 0.05F;
	public static final float MAX_SCALE = 16.0F;

	public static final String BILLBOARD_FIXED = "fixed";
	public static final String BILLBOARD_VERTICAL = "vertical";
	public static final String BILLBOARD_HORIZONTAL = "horizontal";
	public static final String BILLBOARD_CENTER = "center";

	public static final String ITEM_TRANSFORM_NONE = "none";
	public static final String ITEM_TRANSFORM_THIRD_PERSON_LEFT = "thirdperson_lefthand";
	public static final String ITEM_TRANSFORM_THIRD_PERSON_RIGHT = "thirdperson_righthand";
	public static final String ITEM_TRANSFORM_FIRST_PERSON_LEFT = "firstperson_lefthand";
	public static final String ITEM_TRANSFORM_FIRST_PERSON_RIGHT = "firstperson_righthand";
	public static final String ITEM_TRANSFORM_HEAD = "head";
	public static final String ITEM_TRANSFORM_GUI = "gui";
	public static final String ITEM_TRANSFORM_GROUND = "ground";
	/**
	 * Shares the string "fixed" with BILLBOARD_FIXED but is only checked against
	 * ITEM_TRANSFORM_VALUES; it is also the fallback for any unknown transform.
	 */
	public static final String ITEM_TRANSFORM_FIXED = "fixed";

	/**
	 * Lower-case accepted values; the normalisers compare the cleaned input against them by exact
	 * match.
	 */
	private static final String[] BILLBOARD_VALUES = {
			BILLBOARD_FIXED,
			BILLBOARD_VERTICAL,
			BILLBOARD_HORIZONTAL,
			BILLBOARD_CENTER
	};

	private static final String[] ITEM_TRANSFORM_VALUES = {
			ITEM_TRANSFORM_NONE,
			ITEM_TRANSFORM_THIRD_PERSON_LEFT,
			ITEM_TRANSFORM_THIRD_PERSON_RIGHT,
			ITEM_TRANSFORM_FIRST_PERSON_LEFT,
			ITEM_TRANSFORM_FIRST_PERSON_RIGHT,
			ITEM_TRANSFORM_HEAD,
			ITEM_TRANSFORM_GUI,
			ITEM_TRANSFORM_GROUND,
			ITEM_TRANSFORM_FIXED
	};

	/**
	 * Built through defaults and therefore through the constructor: type default, empty id, scale
	 * 1.0, billboard fixed, transform fixed.
	 */
	public static final NpcSpawnerAppearance DEFAULT = defaults(TYPE_DEFAULT);

	/**
	 * Type is normalised first because the id rule and the billboard fallback both read the
	 * cleaned type. Example: (" Item ", "Minecraft:Apple", 0.0, "centered", "bogus") becomes
	 * ("item", "minecraft:apple", 1.0, "center", "fixed").
	 */
	public NpcSpawnerAppearance {
		type = normalizeType(type);
		// A default appearance never keeps an id, so two default appearances built with different
		// ids are equal.
		registryId = TYPE_DEFAULT.equals(type) ? "" : clean(registryId);
		scale = Float.isFinite(scale) && scale >= MIN_SCALE && scale <= MAX_SCALE ? scale : DEFAULT_SCALE;
		billboard = normalizeBillboard(billboard, defaultBillboard(type));
		itemTransform = normalizeItemTransform(itemTransform);
	}

	/**
	 * Only the billboard depends on the type, center for item and fixed otherwise; the transform
	 * passed in is the same fixed value the constructor substitutes for unknown input.
	 */
	public static NpcSpawnerAppearance defaults(String type) {
		String normalized = normalizeType(type);
		return new NpcSpawnerAppearance(normalized, "", DEFAULT_SCALE, defaultBillboard(normalized), ITEM_TRANSFORM_FIXED);
	}

	/**
	 * Type is always normalised, so false here means exactly the default type.
	 */
	public boolean custom() {
		return TYPE_ITEM.equals(type) || TYPE_BLOCK.equals(type);
	}

	/**
	 * Keeping the type preserves scale, billboard and transform; switching type resets them to the
	 * new type's defaults, so going from block at scale 3.0 to item gives scale 1.0 and billboard
	 * center. The new id is cleaned, or cleared when the new type is default.
	 */
	public NpcSpawnerAppearance withTypeAndId(String nextType, String nextRegistryId) {
		String normalized = normalizeType(nextType);
		if (normalized.equals(type)) {
			return new NpcSpawnerAppearance(normalized, nextRegistryId, scale, billboard, itemTransform);
		}
		NpcSpawnerAppearance defaults = defaults(normalized);
		return new NpcSpawnerAppearance(
				normalized,
				nextRegistryId,
				defaults.scale,
				defaults.billboard,
				defaults.itemTransform
		);
	}

	/**
	 * Each with-copy goes back through the constructor, so invalid input is replaced rather than
	 * rejected: withScale(100) yields scale 1.0.
	 */
	public NpcSpawnerAppearance withScale(float value) {
		return new NpcSpawnerAppearance(type, registryId, value, billboard, itemTransform);
	}

	public NpcSpawnerAppearance withBillboard(String value) {
		return new NpcSpawnerAppearance(type, registryId, scale, value, itemTransform);
	}

	public NpcSpawnerAppearance withItemTransform(String value) {
		return new NpcSpawnerAppearance(type, registryId, scale, billboard, value);
	}

	public class_2487 toTag() {
		class_2487 tag = new class_2487();
		tag.method_10582("Type", type);
		tag.method_10582("RegistryId", registryId);
		tag.method_10548("Scale", scale);
		tag.method_10582("Billboard", billboard);
		tag.method_10582("ItemTransform", itemTransform);
		return tag;
	}

	/**
	 * A null or empty tag gives DEFAULT. Otherwise the defaults for the stored type supply scale,
	 * billboard and transform when a key is missing or of the wrong kind, so an item tag without
	 * Billboard reads back as center rather than fixed.
	 */
	public static NpcSpawnerAppearance fromTag(class_2487 tag) {
		if (tag == null || tag.method_33133()) {
			return DEFAULT;
		}
		String type = tag.method_10558("Type");
		NpcSpawnerAppearance defaults = defaults(type);
		// 99 matches any numeric tag, 8 a string tag
		return new NpcSpawnerAppearance(
				type,
				tag.method_10558("RegistryId"),
				tag.method_10573("Scale", 99) ? tag.method_10583("Scale") : defaults.scale,
				tag.method_10573("Billboard", 8) ? tag.method_10558("Billboard") : defaults.billboard,
				tag.method_10573("ItemTransform", 8) ? tag.method_10558("ItemTransform") : defaults.itemTransform
		);
	}

	/**
	 * Null, blank and unknown values all map to default; only item and block survive, matched
	 * after trimming and lower-casing.
	 */
	public static String normalizeType(String value) {
		String clean = clean(value);
		return TYPE_ITEM.equals(clean) || TYPE_BLOCK.equals(clean) ? clean : TYPE_DEFAULT;
	}

	/**
	 * Returns copies so callers cannot change the arrays the normalisers check against.
	 */
	public static String[] billboardValues() {
		return BILLBOARD_VALUES.clone();
	}

	public static String[] itemTransformValues() {
		return ITEM_TRANSFORM_VALUES.clone();
	}

	/**
	 * Normalises its argument itself, so it gives the right billboard even for a raw type string.
	 */
	private static String defaultBillboard(String type) {
		return TYPE_ITEM.equals(normalizeType(type)) ? BILLBOARD_CENTER : BILLBOARD_FIXED;
	}

	/**
	 * "centered" is accepted as an alias for center; anything else outside BILLBOARD_VALUES gives
	 * the fallback.
	 */
	private static String normalizeBillboard(String value, String fallback) {
		String clean = clean(value);
		if ("centered".equals(clean)) {
			clean = BILLBOARD_CENTER;
		}
		return contains(BILLBOARD_VALUES, clean) ? clean : fallback;
	}

	private static String normalizeItemTransform(String value) {
		String clean = clean(value);
		return contains(ITEM_TRANSFORM_VALUES, clean) ? clean : ITEM_TRANSFORM_FIXED;
	}

	/**
	 * Null becomes the empty string so comparisons need no null checks; Locale.ROOT lower-casing
	 * makes " ITEM " equal "item" on any system locale.
	 */
	private static String clean(String value) {
		if (value == null) {
			return "";
		}
		return value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Linear exact match; expected is never null here because clean never returns null.
	 */
	private static boolean contains(String[] values, String expected) {
		for (String value : values) {
			if (value.equals(expected)) {
				return true;
			}
		}
		return false;
	}
}
