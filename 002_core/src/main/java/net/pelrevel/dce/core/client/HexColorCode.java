package net.pelrevel.dce.core.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The "#RRGGBB" text the editors' color boxes show and store. Parsing is lenient about the prefix
 * so a pasted "0xRRGGBB" or bare "RRGGBB" works, and strict about the digits so a half-typed
 * value is reported as unparsable instead of becoming a wrong color.
 */
@Environment(EnvType.CLIENT)
public final class HexColorCode {
    private HexColorCode() {
    }

    /** Alpha bits are dropped, e.g. 0xFFA7FF70 gives "#A7FF70". */
    public static String formatRgb(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** The 0xRRGGBB value of "#RRGGBB", "RRGGBB" or "0xRRGGBB", or null for anything else. */
    public static Integer parseRgb(String text) {
        String clean = text == null ? "" : text.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        } else if (clean.startsWith("0x") || clean.startsWith("0X")) {
            clean = clean.substring(2);
        }
        if (!clean.matches("[0-9A-Fa-f]{6}")) {
            return null;
        }
        return Integer.parseInt(clean, 16);
    }
}
