/*
 * Holds an immutable description of a spawner's visual: a type of default, item or block, a
 * registry id, a scale, a billboard mode and an item transform. Every instance passes through the
 * compact constructor, whether it is built directly, through the with-methods or from an NBT tag,
 * so its fields only ever hold allowed values. Unknown strings fall back to per-type defaults.
 * toTag and fromTag round-trip the fields through a CompoundTag under fixed keys, and the
 * with-methods return changed copies instead of mutating.
 */
package net.pelrevel.dce.core.spawner;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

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
    public static final String ITEM_TRANSFORM_FIXED = "fixed";

    private static final String[] BILLBOARD_VALUES = {
            BILLBOARD_FIXED, BILLBOARD_VERTICAL, BILLBOARD_HORIZONTAL, BILLBOARD_CENTER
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
     * Declared after the value arrays on purpose: static fields initialize in textual order, and
     * the constructor's contains calls would iterate null arrays if this line ran first.
     */
    public static final NpcSpawnerAppearance DEFAULT = defaults(TYPE_DEFAULT);

    /**
     * Type is normalized first because the registry id and billboard rules below depend on the
     * final type.
     */
    public NpcSpawnerAppearance {
        type = normalizeType(type);
        // A default appearance never carries a registry id, so any id passed with it is dropped.
        registryId = TYPE_DEFAULT.equals(type) ? "" : clean(registryId);
        // Out-of-range values reset to 1.0 rather than clamping, and so do NaN and infinite ones;
        // e.g. 20.0 becomes 1.0, not 16.0.
        scale = Float.isFinite(scale) && scale >= MIN_SCALE && scale <= MAX_SCALE ? scale : DEFAULT_SCALE;
        // An invalid billboard falls back by type: item gives center, block and default give
        // fixed.
        billboard = normalizeBillboard(billboard, defaultBillboard(type));
        itemTransform = normalizeItemTransform(itemTransform);
    }

    public static NpcSpawnerAppearance defaults(String type) {
        String normalized = normalizeType(type);
        return new NpcSpawnerAppearance(
                normalized,
                "",
                DEFAULT_SCALE,
                defaultBillboard(normalized),
                ITEM_TRANSFORM_FIXED
        );
    }

    public boolean custom() {
        return TYPE_ITEM.equals(type) || TYPE_BLOCK.equals(type);
    }

    /**
     * Changing the type resets scale, billboard and item transform to the new type's defaults;
     * keeping the same type replaces only the registry id.
     */
    public NpcSpawnerAppearance withTypeAndId(String nextType, String nextRegistryId) {
        String normalized = normalizeType(nextType);
        if (!normalized.equals(type)) {
            NpcSpawnerAppearance defaults = defaults(normalized);
            return new NpcSpawnerAppearance(
                    normalized,
                    nextRegistryId,
                    defaults.scale,
                    defaults.billboard,
                    defaults.itemTransform
            );
        }
        return new NpcSpawnerAppearance(normalized, nextRegistryId, scale, billboard, itemTransform);
    }

    public NpcSpawnerAppearance withScale(float value) {
        return new NpcSpawnerAppearance(type, registryId, value, billboard, itemTransform);
    }

    public NpcSpawnerAppearance withBillboard(String value) {
        return new NpcSpawnerAppearance(type, registryId, scale, value, itemTransform);
    }

    public NpcSpawnerAppearance withItemTransform(String value) {
        return new NpcSpawnerAppearance(type, registryId, scale, billboard, value);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", type);
        tag.putString("RegistryId", registryId);
        tag.putFloat("Scale", scale);
        tag.putString("Billboard", billboard);
        tag.putString("ItemTransform", itemTransform);
        return tag;
    }

    /**
     * A null or empty tag gives DEFAULT, and a missing Type reads as an empty string, which
     * normalizes to default. Absent optional keys take the stored type's defaults, present but
     * invalid values are still corrected by the constructor, and Scale is accepted from any
     * numeric tag type.
     */
    public static NpcSpawnerAppearance fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return DEFAULT;
        String type = tag.getString("Type");
        NpcSpawnerAppearance defaults = defaults(type);
        return new NpcSpawnerAppearance(
                type,
                tag.getString("RegistryId"),
                tag.contains("Scale", Tag.TAG_ANY_NUMERIC) ? tag.getFloat("Scale") : defaults.scale,
                tag.contains("Billboard", Tag.TAG_STRING) ? tag.getString("Billboard") : defaults.billboard,
                tag.contains("ItemTransform", Tag.TAG_STRING)
                        ? tag.getString("ItemTransform")
                        : defaults.itemTransform
        );
    }

    public static String normalizeType(String value) {
        String clean = clean(value);
        return TYPE_ITEM.equals(clean) || TYPE_BLOCK.equals(clean) ? clean : TYPE_DEFAULT;
    }

    /**
     * Returns copies, so callers cannot alter the arrays the constructor validates against.
     */
    public static String[] billboardValues() {
        return BILLBOARD_VALUES.clone();
    }

    public static String[] itemTransformValues() {
        return ITEM_TRANSFORM_VALUES.clone();
    }

    private static String defaultBillboard(String type) {
        return TYPE_ITEM.equals(normalizeType(type)) ? BILLBOARD_CENTER : BILLBOARD_FIXED;
    }

    private static String normalizeBillboard(String value, String fallback) {
        String clean = clean(value);
        // "centered" is accepted as an alias and stored as "center".
        if ("centered".equals(clean)) clean = BILLBOARD_CENTER;
        return contains(BILLBOARD_VALUES, clean) ? clean : fallback;
    }

    private static String normalizeItemTransform(String value) {
        String clean = clean(value);
        // Unlike billboard, an unknown transform falls back to fixed for every type.
        return contains(ITEM_TRANSFORM_VALUES, clean) ? clean : ITEM_TRANSFORM_FIXED;
    }

    /**
     * Null becomes the empty string, which matches no allowed value, so each normalizer then takes
     * its fallback.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String[] values, String expected) {
        for (String value : values) if (value.equals(expected)) return true;
        return false;
    }
}
