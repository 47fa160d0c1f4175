/*
 * Six bike colours, each with an opaque ARGB swatch, a lowercase id, and a texture path chosen per
 * style.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.Locale;

/**
 * Bike colors and the texture derived from each.
 */
public enum CobblebikePalette {
    RED(0xBD453C),
    OCEAN(0x447BAC),
    JADE(0x479477),
    GOLD(0xC79537),
    VIOLET(0x916CB0),
    GRAPHITE(0x69757D);

    public final int swatch;
    public final String id;

    CobblebikePalette(int rgb) {
        // ORing in 0xFF000000 makes the colour fully opaque.
        swatch = 0xFF00_0000 | rgb;
        id = name().toLowerCase(Locale.ROOT);
    }

    public String texture(CobblebikeStyle style) {
        // Only a NORMAL bike that is not RED gets a colour texture, e.g. OCEAN gives
        // textures/entity/cobblebike/normal_ocean.png; every other case uses style.modelId().
        return "textures/entity/cobblebike/"
            + (style == CobblebikeStyle.NORMAL && this != RED ? "normal_" + id : style.modelId()) + ".png";
    }
}
