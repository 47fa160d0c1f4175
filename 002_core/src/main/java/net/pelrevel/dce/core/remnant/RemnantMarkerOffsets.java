package net.pelrevel.dce.core.remnant;

import java.util.Locale;

/**
 * Reads the item transform text of a marker's display settings. The text names the item display
 * context and may add an offset for the visual, written after an '@' as three numbers separated by
 * commas or spaces, for example {@code "fixed"}, {@code "ground@0,0.25,0"} or {@code "@0 0.5 0"}
 * (no name means fixed). The offset moves item and block visuals alike; the name only matters
 * for items.
 */
public final class RemnantMarkerOffsets {
    private static final String[] ITEM_TRANSFORM_VALUES = {
            "none",
            "thirdperson_lefthand",
            "thirdperson_righthand",
            "firstperson_lefthand",
            "firstperson_righthand",
            "head",
            "gui",
            "ground",
            "fixed"
    };

    private RemnantMarkerOffsets() {
    }

    /**
     * The x, y and z offset in blocks. Text without an offset, or one that does not parse, gives
     * zero on every axis.
     */
    public static float[] read(String itemTransform) {
        float[] offset = parseOffset(offsetPart(itemTransform));
        return offset == null ? new float[] {0.0F, 0.0F, 0.0F} : offset;
    }

    /** The display context name for the item display's "item_display" key; unknown names give "fixed". */
    public static String transform(String itemTransform) {
        String name = namePart(itemTransform);
        return contains(name) ? name : "fixed";
    }

    /**
     * The canonical form of the text, or null when the name is unknown or the offset is not three
     * finite numbers. A zero offset is dropped, so "fixed@0,0,0" becomes "fixed"; blank text is
     * "fixed".
     */
    static String normalize(String itemTransform) {
        String name = namePart(itemTransform);
        if (!contains(name)) {
            return null;
        }
        String offsetText = offsetPart(itemTransform);
        if (offsetText == null) {
            return name;
        }
        float[] offset = parseOffset(offsetText);
        if (offset == null) {
            return null;
        }
        if (offset[0] == 0.0F && offset[1] == 0.0F && offset[2] == 0.0F) {
            return name;
        }
        return name + "@" + number(offset[0]) + "," + number(offset[1]) + "," + number(offset[2]);
    }

    private static String namePart(String itemTransform) {
        String clean = itemTransform == null ? "" : itemTransform.trim().toLowerCase(Locale.ROOT);
        int at = clean.indexOf('@');
        String name = (at >= 0 ? clean.substring(0, at) : clean).trim();
        return name.isBlank() ? "fixed" : name;
    }

    private static String offsetPart(String itemTransform) {
        String clean = itemTransform == null ? "" : itemTransform.trim();
        int at = clean.indexOf('@');
        return at >= 0 ? clean.substring(at + 1).trim() : null;
    }

    private static float[] parseOffset(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("[,\\s]+");
        if (parts.length != 3) {
            return null;
        }
        float[] values = new float[3];
        for (int i = 0; i < 3; i++) {
            try {
                values[i] = Float.parseFloat(parts[i]);
            } catch (NumberFormatException invalid) {
                return null;
            }
            if (!Float.isFinite(values[i])) {
                return null;
            }
        }
        return values;
    }

    private static String number(float value) {
        return value == (long) value ? Long.toString((long) value) : Float.toString(value);
    }

    private static boolean contains(String name) {
        for (String value : ITEM_TRANSFORM_VALUES) {
            if (value.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
