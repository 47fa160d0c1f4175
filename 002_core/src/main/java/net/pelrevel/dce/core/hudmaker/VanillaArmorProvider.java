package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

/**
 * Provides vanilla Minecraft armor points for DrawUI text and ProgressBar controls.
 *
 * <p><b>Resource ID:</b> {@code VANILLA_ARMOR}</p>
 * <p><b>Fields:</b> {@code current}, {@code max}, {@code formatted},
 * and {@code ratio}. Armor points use a fixed maximum of 20.</p>
 * <p><b>Default text:</b> The {@code formatted} field.</p>
 * <p><b>Default ProgressBar value:</b> The {@code ratio} field.</p>
 * <p>This provider reads the local player's current armor-point value and returns an empty value when no player is
 * available. Custom ProgressBar bindings may select {@code current}, {@code max}, or
 * {@code ratio}.</p>
 */

@Environment(EnvType.CLIENT)
public final class VanillaArmorProvider implements HudValueProvider {
    /** Stable runtime value type for vanilla armor points. */
    public static final String TYPE = "VANILLA_ARMOR";
    /**
     * Caps the ratio only. The current value is floored at zero but not capped, so a reading of 30
     * still formats as "30/20" while ratio stays 1.0.
     */
    private static final float MAX_ARMOR = 20.0F;

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Computes the current vanilla armor value for the supplied player.
     * Missing players produce an empty value. The returned field map keeps the
     * stable built-in armor schema; the default numeric binding is the ratio
     * clamped to zero-to-one.
     */
    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null) return HudValue.empty();
        float current = Math.max(0, player.getArmorValue());
        // For example, 15 armor points give 15 / 20 = 0.75 and "15/20".
        float ratio = clamp(current / MAX_ARMOR, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", Integer.toString(Math.round(current)));
        fields.put("max", Integer.toString(Math.round(MAX_ARMOR)));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", Math.round(current) + "/" + Math.round(MAX_ARMOR));
        // A null binding is replaced here, so the shared helpers always receive a non-null
        // binding.
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(fields, textFor(safe, fields), numberFor(safe, fields, ratio));
    }

    /**
     * Applies formatting rules shared by DCE's built-in HUD providers.
     */

    static String textFor(HudBinding binding, Map<String, String> fields) {
        // A non-blank format wins over field. Each "{key}" is replaced in map order and unknown
        // placeholders stay as written, so "Armor {current}" becomes "Armor 15".
        String format = binding == null ? "" : binding.format();
        if (!format.isBlank()) {
            String out = format;
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                out = out.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            return out;
        }
        String field = binding == null || binding.field().isBlank() ? "formatted" : binding.field();
        // An unknown field name falls back to "formatted", then to "" when even that is absent.
        return fields.getOrDefault(field, fields.getOrDefault("formatted", ""));
    }

    /**
     * Resolves the numeric value requested by a HUD binding.
     */

    static float numberFor(HudBinding binding, Map<String, String> fields, float fallback) {
        // A blank field selects "ratio". An unknown field parses the fallback's own string, and a
        // non-numeric field such as "formatted" ("15/20") throws and yields fallback.
        String field = binding == null || binding.field().isBlank() ? "ratio" : binding.field();
        try {
            return Float.parseFloat(fields.getOrDefault(field, Float.toString(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Clamps the supplied numeric value to the inclusive range.
     */

    static float clamp(float value, float min, float max) {
        // When min exceeds max, min is returned.
        return Math.max(min, Math.min(max, value));
    }
}
