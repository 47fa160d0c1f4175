/*
 * Collects binding-state providers under normalized ids and merges their snapshots for one player
 * and entity id. Registration and the copy of the provider list run under the class lock, but
 * providers are called outside it. When providers report the same target id, the later one wins.
 */
package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.server.level.ServerPlayer;

public final class ApplyBindingStateRegistry {
    private static final Map<String, ApplyBindingStateProvider> PROVIDERS = new LinkedHashMap<>();

    private ApplyBindingStateRegistry() {
    }

    public static synchronized void register(String providerId, ApplyBindingStateProvider provider) {
        if (provider == null) throw new IllegalArgumentException("apply binding state provider is null");
        // Registering an id again replaces the provider but keeps the key's original slot in the
        // LinkedHashMap, so merge order follows first registration.
        PROVIDERS.put(normalizeProviderId(providerId), provider);
        // The owned check and the mirrored call get the id as given, not the normalized key.
        if (LegacyDrmApi.owned(providerId)) {
            LegacyDrmApi.publish(
                    ApplyBindingStateRegistry.class,
                    "register",
                    new Class<?>[] {String.class, ApplyBindingStateProvider.class},
                    providerId,
                    provider
            );
        }
    }

    public static List<ApplyBindingState> snapshot(ServerPlayer player, int entityId) {
        List<ApplyBindingStateProvider> providers;
        synchronized (ApplyBindingStateRegistry.class) {
            providers = new ArrayList<>(PROVIDERS.values());
        }
        Map<String, ApplyBindingState> states = new LinkedHashMap<>();
        for (ApplyBindingStateProvider provider : providers) {
            try {
                List<ApplyBindingState> provided = provider.snapshot(player, entityId);
                // A null list, a null entry or a throwing provider is skipped, so one bad provider
                // does not drop the states from the others.
                if (provided == null) continue;
                for (ApplyBindingState state : provided) {
                    if (state != null) states.put(state.targetId(), state);
                }
            } catch (Exception ignored) {
            }
        }
        // Unmodifiable result in the order each target id was first seen.
        return List.copyOf(states.values());
    }

    private static String normalizeProviderId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("apply binding provider id is blank");
        return clean;
    }
}
