package net.pelrevel.dce.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyDisplayFormatter;

/**
 * When a currency element of the HUD shows, as authored on the element: "enabled", always
 * ("alwaysVisible"), in the inventory screen ("showInInventory"), and for "changeTicks" ticks
 * after a balance change ("showOnChange"). Amounts are written the way the currency's own
 * display settings ask.
 */
public record CurrencyHudElementPolicy(boolean enabled, boolean alwaysVisible, boolean showInInventory,
                                       boolean showOnChange, int changeTicks) {
    /** The default change duration, 4 seconds. */
    public static final int DEFAULT_CHANGE_TICKS = 80;

    public CurrencyHudElementPolicy {
        changeTicks = Math.max(1, Math.min(1200, changeTicks));
    }

    public static CurrencyHudElementPolicy from(JsonObject element) {
        return new CurrencyHudElementPolicy(
                bool(element, "enabled", true),
                bool(element, "alwaysVisible", true),
                bool(element, "showInInventory", true),
                bool(element, "showOnChange", true),
                integer(element, "changeTicks", DEFAULT_CHANGE_TICKS));
    }

    public String formatAmount(CurrencyDefinition definition, long amount) {
        return CurrencyDisplayFormatter.format(definition, amount);
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
