package net.pelrevel.dce.core.layout;

/**
 * How editors mark a "find" control. A find control is a compact 24 px button that shows only the
 * magnifier glyph; its label carries the glyph as a prefix, followed by the description that the
 * hover help and narration read. Keeping the marker in the label lets every button factory tell a
 * find control apart from a plain action without an extra flag.
 */
public final class EditorControlStyle {
    /** The glyph the find button draws; a label that starts with it is a find control. */
    public static final String FIND_GLYPH = "\uD83D\uDD0D";
    /** Find buttons are always this wide, whatever width the caller asked for. */
    public static final int FIND_WIDTH = 24;

    private EditorControlStyle() {
    }

    /**
     * Marks a description as a find control. A label that is already marked stays as it is, so a
     * factory may pass a label through here twice.
     */
    public static String findLabel(String description) {
        String clean = description == null ? "" : description;
        if (isFind(clean)) return clean;
        return clean.isBlank() ? FIND_GLYPH : FIND_GLYPH + " " + clean;
    }

    public static boolean isFind(String label) {
        return label != null && label.startsWith(FIND_GLYPH);
    }

    /**
     * The text a control describes itself with: the part after the marker for a find control, the
     * label itself otherwise. Null reads as empty.
     */
    public static String description(String label) {
        if (label == null) return "";
        return isFind(label) ? label.substring(FIND_GLYPH.length()).trim() : label;
    }

    /** Find controls take their fixed width; other controls keep the width they asked for. */
    public static int actionWidth(String label, int width) {
        return isFind(label) ? FIND_WIDTH : width;
    }

    /**
     * Blends a translucent colour over an opaque background and returns the opaque result, as a
     * swatch over a checker tile shows it. For example 0x80FF0000 over 0xFF000000 gives
     * 0xFF800000.
     */
    public static int composite(int argb, int background) {
        int alpha = argb >>> 24;
        int red = blend((argb >> 16) & 0xFF, (background >> 16) & 0xFF, alpha);
        int green = blend((argb >> 8) & 0xFF, (background >> 8) & 0xFF, alpha);
        int blue = blend(argb & 0xFF, background & 0xFF, alpha);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int blend(int top, int bottom, int alpha) {
        return (top * alpha + bottom * (255 - alpha) + 127) / 255;
    }
}
