package net.pelrevel.dce.core.hudmaker;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

/**
 * A number a CustomNPCs script keeps in the player's temp or stored data, shown as a gauge. The
 * binding names the data keys ("key" for the value, "maxKey" for its maximum, "max" as the
 * maximum when no max key is set). The client cannot read that data itself, so it asks the server
 * (at most once per second per key) and shows the last answer, which {@link #accept} stores.
 */
@Environment(EnvType.CLIENT)
public final class CustomNpcScriptHudValueProvider implements HudValueProvider {
    private static final long REQUEST_INTERVAL_MS = 1000L;
    private static final Map<String, Reading> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, Long> REQUESTED = new ConcurrentHashMap<>();

    private final String type;
    private final String storage;

    private record Reading(boolean available, double current, double max) {
    }

    public CustomNpcScriptHudValueProvider(String type, String storage) {
        this.type = type;
        this.storage = normalizeStorage(storage);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        String key = safe.param("key", "");
        String maxKey = safe.param("maxKey", "");
        double fallbackMax = number(safe.param("max", "100"), 100.0D);
        if (player == null || key.isBlank()) {
            return IronsManaHudValueProvider.value(safe, 0.0D, fallbackMax, false, Map.of());
        }
        String cacheKey = cacheKey(storage, key.trim(), maxKey.trim());
        long now = System.currentTimeMillis();
        Long last = REQUESTED.get(cacheKey);
        if (last == null || now - last >= REQUEST_INTERVAL_MS) {
            REQUESTED.put(cacheKey, now);
            HudDataNetwork.requestScriptValue(storage, key, maxKey, fallbackMax);
        }
        Reading reading = VALUES.get(cacheKey);
        if (reading == null) {
            return IronsManaHudValueProvider.value(safe, 0.0D, fallbackMax, false, Map.of());
        }
        return IronsManaHudValueProvider.value(safe, reading.current(), reading.max(), reading.available(), Map.of());
    }

    /** Stores the server's answer for a key; the max falls back to fallbackMax when not positive. */
    public static void accept(String storage, String key, String maxKey, double fallbackMax, boolean available,
                              double current, double max) {
        if (key == null || key.isBlank()) return;
        double safeMax = Double.isFinite(max) && max > 0.0D ? max : fallbackMax;
        VALUES.put(cacheKey(normalizeStorage(storage), key.trim(), maxKey == null ? "" : maxKey.trim()),
                new Reading(available, Double.isFinite(current) ? current : 0.0D, safeMax));
    }

    /** Forgets every value, e.g. when leaving a server. */
    public static void clearCache() {
        VALUES.clear();
        REQUESTED.clear();
    }

    private static String cacheKey(String storage, String key, String maxKey) {
        return storage + "|" + key + "|" + maxKey;
    }

    /** As on the server: "tempdata" in any case is temp data; everything else is stored data. */
    private static String normalizeStorage(String storage) {
        return "tempdata".equals(storage == null ? "" : storage.trim().toLowerCase(Locale.ROOT)) ? "tempdata" : "storeddata";
    }

    private static double number(String value, double fallback) {
        try {
            double parsed = Double.parseDouble(value.trim());
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
