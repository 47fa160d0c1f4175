package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The pulse highlight of one dialogue choice, stored in the choice as
 * {"pulse": {"enabled", "ticks", "count", "color", "intensity"}}: the button glows in color
 * {@code count} times spread over {@code ticks} game ticks (20 per second), at most
 * {@code intensity} percent strong. The editor writes it, the runtime screen plays it.
 *
 * <p>Values are clamped to what the editor's boxes can hold, so reading any stored JSON gives a
 * playable pulse.</p>
 */
public record DialogueChoicePulse(boolean enabled, int ticks, int count, int rgb, int intensity) {
    public static final String KEY = "pulse";
    private static final int DEFAULT_TICKS = 40;
    private static final int DEFAULT_COUNT = 2;
    private static final int DEFAULT_RGB = 0xFFFFFF;
    private static final int DEFAULT_INTENSITY = 60;

    public DialogueChoicePulse {
        ticks = Math.max(1, Math.min(99_999, ticks));
        count = Math.max(1, Math.min(999, count));
        rgb = rgb & 0xFFFFFF;
        intensity = Math.max(0, Math.min(100, intensity));
    }

    /** The choice's pulse, or a disabled pulse with default values when it has none. */
    public static DialogueChoicePulse read(JsonObject choice) {
        JsonElement value = choice == null ? null : choice.get(KEY);
        if (value == null || !value.isJsonObject()) {
            return new DialogueChoicePulse(false, DEFAULT_TICKS, DEFAULT_COUNT, DEFAULT_RGB, DEFAULT_INTENSITY);
        }
        JsonObject pulse = value.getAsJsonObject();
        return new DialogueChoicePulse(
                DialogueDocument.bool(pulse, "enabled", false),
                DialogueDocument.intValue(pulse, "ticks", DEFAULT_TICKS),
                DialogueDocument.intValue(pulse, "count", DEFAULT_COUNT),
                color(DialogueDocument.string(pulse, "color", ""), DEFAULT_RGB),
                DialogueDocument.intValue(pulse, "intensity", DEFAULT_INTENSITY));
    }

    public void write(JsonObject choice) {
        if (choice == null) return;
        JsonObject pulse = new JsonObject();
        pulse.addProperty("enabled", enabled);
        pulse.addProperty("ticks", ticks);
        pulse.addProperty("count", count);
        pulse.addProperty("color", hex());
        pulse.addProperty("intensity", intensity);
        choice.add(KEY, pulse);
    }

    /**
     * Applies the text of the editor boxes. Text that does not parse keeps the current value, so a
     * half-typed number never resets the pulse.
     */
    public DialogueChoicePulse edit(String ticksText, String countText, String colorText) {
        return new DialogueChoicePulse(enabled, parse(ticksText, ticks), parse(countText, count), color(colorText, rgb), intensity);
    }

    public DialogueChoicePulse withIntensity(String intensityText) {
        return new DialogueChoicePulse(enabled, ticks, count, rgb, parse(intensityText, intensity));
    }

    /** "#RRGGBB", the form the color box shows and the JSON stores. */
    public String hex() {
        return String.format(Locale.ROOT, "#%06X", rgb);
    }

    /**
     * Reads "#RRGGBB", "RRGGBB" or "0xRRGGBB"; anything else gives the fallback, so the swatch keeps
     * the stored color while the box holds an unfinished value.
     */
    public static int color(String text, int fallback) {
        String clean = text == null ? "" : text.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        else if (clean.startsWith("0x") || clean.startsWith("0X")) clean = clean.substring(2);
        if (!clean.matches("[0-9A-Fa-f]{6}")) return fallback;
        return Integer.parseInt(clean, 16);
    }

    private static int parse(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }
}
