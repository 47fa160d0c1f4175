package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

/**
 * Roll stamina of the Combat Roll mod as a gauge: {@code current} counts available rolls plus the
 * recharging one's progress, {@code max} is the roll limit, and the cooldown fields give the
 * recharge in ticks. Unavailable (available "0") when the mod is not loaded.
 */
@Environment(EnvType.CLIENT)
public final class CombatRollStaminaHudValueProvider implements HudValueProvider {
    public static final String TYPE = "COMBAT_ROLL_STAMINA";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        ExternalGaugeValueBridge.GaugeSnapshot snapshot = ExternalGaugeValueBridge.combatRollStamina(player);
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("rolls", Integer.toString(snapshot.availableRolls()));
        extra.put("cooldownProgress", Integer.toString(snapshot.cooldownProgress()));
        extra.put("cooldownLength", Integer.toString(snapshot.cooldownLength()));
        return IronsManaHudValueProvider.value(binding, snapshot.current(), snapshot.max(), snapshot.available(), extra);
    }
}
