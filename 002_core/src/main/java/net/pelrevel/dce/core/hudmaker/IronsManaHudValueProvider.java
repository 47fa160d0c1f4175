/*
 * Supplies the mana gauge from the external bridge and provides the shared static value() helper.
 * value() builds the standard current, max, ratio, formatted and available fields and derives the
 * text and number from the binding.
 */
package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

@Environment(EnvType.CLIENT)
public final class IronsManaHudValueProvider implements HudValueProvider {
    public static final String TYPE = "IRONS_SPELLBOOKS_MANA";

    @Override public String getType() { return TYPE; }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        // An unavailable snapshot still produces a value, with "available" set to "0".
        ExternalGaugeValueBridge.GaugeSnapshot snapshot = ExternalGaugeValueBridge.ironsMana(player);
        return value(binding, snapshot.current(), snapshot.max(), snapshot.available(), Map.of());
    }

    /**
     * The ratio is 0 when max is 0, otherwise current/max clamped to [0,1]. For current 30 and max
     * 120, ratio is 0.25 and formatted is "30/120". extraFields are added last and can overwrite
     * any standard key.
     */
    static HudValue value(HudBinding binding,
                          double currentValue,
                          double maxValue,
                          boolean available,
                          Map<String, String> extraFields) {
        float current = finiteNonNegative(currentValue);
        float max = finiteNonNegative(maxValue);
        float ratio = max <= 0.0f ? 0.0f : VanillaArmorProvider.clamp(current / max, 0.0f, 1.0f);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", trim(current));
        fields.put("max", trim(max));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", trim(current) + "/" + trim(max));
        fields.put("available", available ? "1" : "0");
        if (extraFields != null) {
            fields.putAll(extraFields);
        }

        HudBinding safeBinding = binding == null ? HudBinding.none() : binding;
        return new HudValue(
                fields,
                VanillaArmorProvider.textFor(safeBinding, fields),
                VanillaArmorProvider.numberFor(safeBinding, fields, ratio));
    }

    /**
     * Values within 0.001 of an integer print as that integer: 5.0004 gives "5". Others are
     * rounded to two decimals with trailing zeros and dot removed: 2.5 gives "2.5", and 1.239
     * gives "1.24".
     */
    static String trim(float value) {
        int rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.001f) {
            return Integer.toString(rounded);
        }
        return String.format(Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    /**
     * NaN, infinities and negatives become 0. Values beyond float range are capped at
     * Float.MAX_VALUE.
     */
    private static float finiteNonNegative(double value) {
        if (!Double.isFinite(value)) return 0.0f;
        return (float) Math.max(0.0d, Math.min(Float.MAX_VALUE, value));
    }
}
