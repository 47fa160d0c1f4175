package net.pelrevel.dce.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The spacing of a currency list element: text sizes, icon size and gap, and the offsets of the
 * amount and delta texts, each clamped to the range the HUD editor offers. The same defaults are
 * written into the JSON by {@link #applyDefaults}, so the editor shows what the HUD draws.
 */
public record CurrencyHudListLayout(int baseTextSize, int amountTextSize, int deltaTextSize, int iconSize,
                                    int iconAmountGap, int amountOffsetX, int amountOffsetY,
                                    int deltaOffsetX, int deltaOffsetY) {
    /** An icon's box on screen; icons are square. */
    public record IconRect(int x, int y, int width, int height) {
    }

    public static CurrencyHudListLayout fromJson(JsonObject element) {
        int textSize = clamp(integer(element, "textSize", 6), 6, 24);
        return new CurrencyHudListLayout(
                textSize,
                clamp(integer(element, "amountTextSize", textSize), 6, 24),
                clamp(integer(element, "deltaTextSize", textSize), 6, 24),
                clamp(integer(element, "iconSize", 16), 8, 48),
                clamp(integer(element, "iconAmountGap", 4), 0, 32),
                clamp(integer(element, "amountOffsetX", 0), -128, 128),
                clamp(integer(element, "amountOffsetY", 0), -64, 64),
                clamp(integer(element, "deltaOffsetX", 0), -128, 128),
                clamp(integer(element, "deltaOffsetY", -10), -64, 64));
    }

    /** Writes each missing spacing key with its (clamped) value. */
    public static void applyDefaults(JsonObject element) {
        if (element == null) return;
        CurrencyHudListLayout layout = fromJson(element);
        putIfMissing(element, "textSize", layout.baseTextSize);
        putIfMissing(element, "amountTextSize", layout.amountTextSize);
        putIfMissing(element, "deltaTextSize", layout.deltaTextSize);
        putIfMissing(element, "iconSize", layout.iconSize);
        putIfMissing(element, "iconAmountGap", layout.iconAmountGap);
        putIfMissing(element, "amountOffsetX", layout.amountOffsetX);
        putIfMissing(element, "amountOffsetY", layout.amountOffsetY);
        putIfMissing(element, "deltaOffsetX", layout.deltaOffsetX);
        putIfMissing(element, "deltaOffsetY", layout.deltaOffsetY);
    }

    /** The icon centred in a panel's icon well, no larger than the well. */
    public IconRect iconRectInWell(int x, int y, int width, int height) {
        int size = Math.max(1, Math.min(iconSize, Math.min(width, height)));
        return new IconRect(x + (width - size) / 2, y + (height - size) / 2, size, size);
    }

    /** The icon at the row's left edge, centred on the row's height. */
    public IconRect iconRectInRow(int x, int rowY, int rowHeight) {
        return new IconRect(x, rowY + Math.max(0, (rowHeight - iconSize) / 2), iconSize, iconSize);
    }

    private static void putIfMissing(JsonObject element, String key, int value) {
        if (!element.has(key)) element.addProperty(key, value);
    }

    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
