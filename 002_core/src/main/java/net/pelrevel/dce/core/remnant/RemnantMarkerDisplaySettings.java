package net.pelrevel.dce.core.remnant;

import java.util.Locale;

/**
 * How a marker's visual entity is shown: its scale, its billboard mode and its item transform. The
 * item transform text also carries the visual's offset (see {@link RemnantMarkerOffsets}), so one
 * stored string keeps both the display context and the shift.
 *
 * <p>Two readers exist because the values come from two places. A setter request is checked with
 * {@link #validate}, which refuses anything it cannot use, so a typo never reaches the world.
 * Stored records go through {@link #stored}, which repairs instead of refusing, because a record
 * loaded from disk must always yield a usable marker.</p>
 */
public record RemnantMarkerDisplaySettings(float scale, String billboard, String itemTransform) {
    public static final float DEFAULT_SCALE = 1.0F;
    public static final float MIN_SCALE = 0.05F;
    public static final float MAX_SCALE = 16.0F;
    public static final String BILLBOARD_FIXED = "fixed";
    public static final String BILLBOARD_VERTICAL = "vertical";
    public static final String BILLBOARD_HORIZONTAL = "horizontal";
    public static final String BILLBOARD_CENTER = "center";
    public static final String ITEM_TRANSFORM_FIXED = "fixed";

    private static final String[] BILLBOARD_VALUES = {
            BILLBOARD_FIXED, BILLBOARD_VERTICAL, BILLBOARD_HORIZONTAL, BILLBOARD_CENTER
    };

    /**
     * The defaults the marker spawner's appearance uses too: scale 1, an item faces the viewer
     * (center) while a block stays fixed, and the fixed item transform with no offset.
     */
    public static RemnantMarkerDisplaySettings defaults(String type) {
        String normalized = RemnantMarkerRecord.normalizeAppearanceType(type);
        return new RemnantMarkerDisplaySettings(DEFAULT_SCALE, defaultBillboard(normalized), ITEM_TRANSFORM_FIXED);
    }

    /**
     * Checks settings sent from the setter screen. Returns null when the scale is not a finite
     * number within MIN_SCALE..MAX_SCALE, the billboard is not one of fixed, vertical, horizontal
     * or center, or the item transform does not parse. A blank billboard or item transform means
     * "not given" and takes the type's default.
     */
    public static RemnantMarkerDisplaySettings validate(String type, float scale, String billboard, String itemTransform) {
        String normalizedType = RemnantMarkerRecord.normalizeAppearanceType(type);
        if (!Float.isFinite(scale) || scale < MIN_SCALE || scale > MAX_SCALE) {
            return null;
        }
        String cleanBillboard = clean(billboard);
        if (cleanBillboard.isBlank()) {
            cleanBillboard = defaultBillboard(normalizedType);
        } else {
            if ("centered".equals(cleanBillboard)) {
                cleanBillboard = BILLBOARD_CENTER;
            }
            if (!contains(BILLBOARD_VALUES, cleanBillboard)) {
                return null;
            }
        }
        String transform = RemnantMarkerOffsets.normalize(itemTransform);
        if (transform == null) {
            return null;
        }
        return new RemnantMarkerDisplaySettings(scale, cleanBillboard, transform);
    }

    /**
     * Repairs stored values field by field: a missing (NaN) or out-of-range scale becomes 1, an
     * unknown billboard the type's default, and an unreadable item transform "fixed".
     */
    public static RemnantMarkerDisplaySettings stored(String type, float scale, String billboard, String itemTransform) {
        RemnantMarkerDisplaySettings defaults = defaults(type);
        float cleanScale = Float.isFinite(scale) && scale >= MIN_SCALE && scale <= MAX_SCALE ? scale : defaults.scale();
        String cleanBillboard = clean(billboard);
        if ("centered".equals(cleanBillboard)) {
            cleanBillboard = BILLBOARD_CENTER;
        }
        if (!contains(BILLBOARD_VALUES, cleanBillboard)) {
            cleanBillboard = defaults.billboard();
        }
        String transform = RemnantMarkerOffsets.normalize(itemTransform);
        return new RemnantMarkerDisplaySettings(cleanScale, cleanBillboard, transform == null ? defaults.itemTransform() : transform);
    }

    private static String defaultBillboard(String normalizedType) {
        return RemnantMarkerRecord.APPEARANCE_ITEM.equals(normalizedType) ? BILLBOARD_CENTER : BILLBOARD_FIXED;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String[] values, String expected) {
        for (String value : values) {
            if (value.equals(expected)) {
                return true;
            }
        }
        return false;
    }
}
