package net.pelrevel.dce.core.layout;

import java.util.Locale;

/**
 * How an image fills its box: stretched to the box, kept at its aspect ratio inside it, or repeated
 * at its own size. Layout JSON stores the lowercase name; older files used a few other spellings,
 * which read as the same fit.
 */
public enum LayoutImageFit {
    STRETCH("stretch"),
    CONTAIN("contain"),
    TILE("tile");

    private final String serializedName;

    LayoutImageFit(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    /** Any unknown or blank value stretches, the way the runtime screens always drew it. */
    public static LayoutImageFit from(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "contain", "keep_ratio", "keep-ratio", "ratio" -> CONTAIN;
            case "tile", "repeat" -> TILE;
            default -> STRETCH;
        };
    }

    public static String normalize(String value) {
        return from(value).serializedName;
    }

    /** The next fit an editor's fit button steps to: stretch, contain, tile, then stretch again. */
    public static String toggle(String value) {
        LayoutImageFit[] values = values();
        return values[(from(value).ordinal() + 1) % values.length].serializedName;
    }
}
