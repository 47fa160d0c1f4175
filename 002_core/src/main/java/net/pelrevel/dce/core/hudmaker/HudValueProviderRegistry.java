/*
 * Holds HUD value providers keyed by trimmed, upper-cased type, so lookups ignore case and
 * surrounding spaces. Built-ins are registered when the class loads. A later registration with the
 * same key replaces the earlier one but keeps its original insertion position.
 */
package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class HudValueProviderRegistry {
    private static final Map<String, HudValueProvider> PROVIDERS = new LinkedHashMap<>();

    static {
        register(new VanillaHealthProvider());
        register(new VanillaArmorProvider());
        register(new VanillaFoodProvider());
        register(new VanillaAirProvider());
        register(new VanillaExperienceProvider());
        register(new CurrencyHudValueProvider());
        register(new IronsManaHudValueProvider());
        register(new CombatRollStaminaHudValueProvider());
        // Both script providers share one class and differ only in type name and storage.
        register(new CustomNpcScriptHudValueProvider("CUSTOM_NPCS_TEMPDATA", "tempdata"));
        register(new CustomNpcScriptHudValueProvider("CUSTOM_NPCS_STOREDDATA", "storeddata"));
    }

    private HudValueProviderRegistry() {
    }

    /**
     * Null providers and null or blank types are ignored; " vanilla_air " is stored as
     * "VANILLA_AIR".
     */
    public static synchronized void register(HudValueProvider provider) {
        if (provider == null || provider.getType() == null || provider.getType().isBlank()) {
            return;
        }
        PROVIDERS.put(provider.getType().trim().toUpperCase(Locale.ROOT), provider);
    }

    /**
     * A null type becomes "", which never matches, since blank types are never stored.
     */
    public static synchronized HudValueProvider get(String type) {
        return PROVIDERS.get(type == null ? "" : type.trim().toUpperCase(Locale.ROOT));
    }
}
