package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;
import net.pelrevel.dce.core.client.CurrencyHudOverlay;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyDisplayFormatter;

/**
 * A player's balance of one currency, named by the binding's "currency" parameter. Fields:
 * {@code id}, {@code name}, {@code current} (the balance), {@code formatted} (as the currency's
 * display settings write it) and {@code available} ("1" when the currency is known).
 */
@Environment(EnvType.CLIENT)
public final class CurrencyHudValueProvider implements HudValueProvider {
    public static final String TYPE = "CURRENCY";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        String id = safe.param("currency", safe.param("id", ""));
        CurrencyDefinition definition = CurrencyHudOverlay.definitionForId(id);
        long amount = CurrencyHudOverlay.balanceForId(id);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", id);
        fields.put("name", definition == null ? id : definition.name());
        fields.put("current", Long.toString(amount));
        fields.put("formatted", definition == null ? Long.toString(amount) : CurrencyDisplayFormatter.format(definition, amount));
        fields.put("available", definition == null ? "0" : "1");
        return new HudValue(fields, VanillaArmorProvider.textFor(safe, fields),
                VanillaArmorProvider.numberFor(safe, fields, 0.0F));
    }
}
