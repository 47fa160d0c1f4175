/*
 * Reports the local player's air supply as current, max, ratio and formatted fields for a HUD
 * binding.
 */
package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

@Environment(EnvType.CLIENT)
public final class VanillaAirProvider implements HudValueProvider {
    public static final String TYPE = "VANILLA_AIR";

    @Override public String getType() { return TYPE; }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null) {
            return HudValue.empty();
        }
        // Negative air readings are shown as 0.
        float current = Math.max(0.0f, player.getAirSupply());
        // Max is at least 1, so the division below is never by zero. Air 150 of 300 gives ratio
        // 0.5 and "150/300".
        float max = Math.max(1.0f, maxAir(player));
        float ratio = VanillaArmorProvider.clamp(current / max, 0.0f, 1.0f);

        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", Integer.toString(Math.round(current)));
        fields.put("max", Integer.toString(Math.round(max)));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", Math.round(current) + "/" + Math.round(max));

        HudBinding safeBinding = binding == null ? HudBinding.none() : binding;
        return new HudValue(
                fields,
                VanillaArmorProvider.textFor(safeBinding, fields),
                VanillaArmorProvider.numberFor(safeBinding, fields, ratio));
    }

    private static float maxAir(LocalPlayer player) {
        return player == null ? 300.0f : player.getMaxAirSupply();
    }
}
