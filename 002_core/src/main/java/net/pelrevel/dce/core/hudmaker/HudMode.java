package net.pelrevel.dce.core.hudmaker;

import java.util.Locale;

/**
 * How a HUD definition is used: drawn on top of the game as an extra overlay, or drawn in place
 * of one vanilla HUD part, which is then hidden.
 */
public enum HudMode {
    OVERLAY,
    VANILLA_REPLACEMENT;

    /** Unknown or blank reads as OVERLAY, which hides nothing. */
    public static HudMode from(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return "VANILLA_REPLACEMENT".equals(clean) || "REPLACE".equals(clean) || "REPLACEMENT".equals(clean)
                ? VANILLA_REPLACEMENT
                : OVERLAY;
    }
}
