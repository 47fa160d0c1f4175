package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

/**
 * Provides vanilla Minecraft hunger points for DrawUI text and ProgressBar controls.
 *
 * <p><b>Resource ID:</b> {@code VANILLA_FOOD}</p>
 * <p><b>Fields:</b> {@code current}, {@code max}, {@code saturation},
 * {@code formatted}, and {@code ratio}. Hunger uses a fixed maximum of 20.</p>
 * <p><b>Default text:</b> The {@code formatted} field.</p>
 * <p><b>Default ProgressBar value:</b> The {@code ratio} field.</p>
 * <p>This provider reads the local player's food and saturation levels and returns an empty value when no player is available.
 * Saturation is formatted without unnecessary trailing decimals.</p>
 */

@Environment(EnvType.CLIENT)
public final class VanillaFoodProvider implements HudValueProvider {
    /** Stable runtime value exposed by this provider. */
    public static final String TYPE = "VANILLA_FOOD";
    private static final float MAX_FOOD = 20.0F;

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Computes the current vanilla food value for the supplied player.
     * Missing players produce an empty value. The returned field map keeps the
     * stable built-in food schema; the default numeric binding is the ratio
     * clamped to zero-to-one.
     */
    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        // Both the player and getFoodData() must be non-null; either missing gives an empty value.
        if (player == null || player.getFoodData() == null) return HudValue.empty();
        float current = Math.max(0, player.getFoodData().getFoodLevel());
        // Saturation is only a field of its own and does not affect ratio or formatted.
        float saturation = Math.max(0, player.getFoodData().getSaturationLevel());
        // For example, 17 hunger gives 17 / 20 = 0.85 and "17/20".
        float ratio = VanillaArmorProvider.clamp(current / MAX_FOOD, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", Integer.toString(Math.round(current)));
        fields.put("max", Integer.toString(Math.round(MAX_FOOD)));
        fields.put("saturation", trimNumber(saturation));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", Math.round(current) + "/" + Math.round(MAX_FOOD));
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(fields,
                VanillaArmorProvider.textFor(safe, fields),
                VanillaArmorProvider.numberFor(safe, fields, ratio));
    }

    /**
     * Formats a numeric value using the most compact stable decimal representation.
     */

    private static String trimNumber(float value) {
        // Values within 0.001 of a whole number print as integers, so 5.0004 gives "5". Others
        // keep one decimal, so 6.5 gives "6.5". Locale.ROOT keeps "." as the separator whatever
        // the default locale.
        int rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.001F) return Integer.toString(rounded);
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
