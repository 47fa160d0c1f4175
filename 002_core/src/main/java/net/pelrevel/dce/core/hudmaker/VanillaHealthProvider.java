package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

/**
 * Provides vanilla Minecraft health and absorption from the local player for DrawUI text and ProgressBar controls.
 *
 * <p><b>Resource ID:</b> {@code VANILLA_HEALTH}</p>
 * <p><b>Fields:</b> {@code current}, {@code max}, {@code absorption},
 * {@code ratio}, and {@code formatted}. The ratio is current health divided
 * by the player's maximum health and never exceeds 1.</p>
 * <p><b>Default text:</b> The preformatted {@code current/max} health value.</p>
 * <p><b>Default ProgressBar value:</b> The health ratio.</p>
 * <p>This provider reads only the local player. When no player exists, the HUD value is empty; absorption is exposed separately from
 * maximum health.</p>
 */

@Environment(EnvType.CLIENT)
public final class VanillaHealthProvider implements HudValueProvider {
    /** Stable runtime value type for vanilla health and absorption. */
    public static final String TYPE = "VANILLA_HEALTH";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Computes the current vanilla health value for the supplied player.
     * Missing players produce an empty value. The returned field map keeps the
     * stable built-in health schema; the default numeric binding is the ratio
     * clamped to zero-to-one.
     */
    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null) return HudValue.empty();

        float current = Math.max(0F, player.getHealth());
        float max = Math.max(0F, player.getMaxHealth());
        float absorption = Math.max(0F, player.getAbsorptionAmount());
        // A non-positive max yields 0 instead of dividing by zero. For example, 15 of 20 gives
        // 0.75.
        float ratio = max <= 0F ? 0F : clamp(current / max, 0F, 1F);
        // This rounds to whole numbers while current and max use trimNumber, so 13.5 of 20 shows
        // "14/20" beside current "13.5".
        String formatted = Math.round(current) + "/" + Math.round(max);

        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", trimNumber(current));
        fields.put("max", trimNumber(max));
        // Absorption is reported on its own and is not added to current or ratio.
        fields.put("absorption", trimNumber(absorption));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", formatted);

        HudBinding safe = binding == null ? HudBinding.none() : binding;
        // Text follows the same rules as the shared textFor. A non-blank format substitutes
        // placeholders; otherwise the named field is shown, with "formatted" for a blank name and
        // the formatted string for an unknown one.
        String text = safe.format().isBlank()
                ? fields.getOrDefault(firstNonBlank(safe.field(), "formatted"), formatted)
                : format(safe.format(), fields);
        // "ratio" in any letter case, or a blank field, returns ratio directly. Other fields are
        // parsed, and a missing or non-numeric field such as "formatted" falls back to ratio.
        float number = "ratio".equalsIgnoreCase(safe.field()) || safe.field().isBlank()
                ? ratio
                : parseFloat(fields.get(safe.field()), ratio);
        return new HudValue(fields, text, number);
    }

    /**
     * Substitutes braced placeholders in a HUD text format.
     */

    private static String format(String format, Map<String, String> fields) {
        String out = format == null ? "" : format;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            out = out.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return out;
    }

    /**
     * Formats a numeric value using the most compact stable decimal representation.
     */

    private static String trimNumber(float value) {
        int rounded = Math.round(value);
        // Values within 0.001 of a whole number print as integers, otherwise with one decimal and
        // a "." separator from Locale.ROOT.
        if (Math.abs(value - rounded) < 0.001F) return Integer.toString(rounded);
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Returns the primary value when it is non-blank, otherwise returns the fallback value.
     */

    private static String firstNonBlank(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * Parses a float value and returns the supplied fallback when parsing fails.
     */

    private static float parseFloat(String value, float fallback) {
        try {
            // Null input parses as "" and returns fallback; surrounding whitespace is trimmed
            // before parsing.
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Clamps the supplied numeric value to the inclusive range.
     */

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
