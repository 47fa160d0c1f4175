/*
 * Keeps a process-wide map of named providers and merges their apply-binding states into one list.
 * register normalizes the id, replaces any earlier provider under it and may also pass the call to
 * LegacyDrmApi. snapshot copies the providers under the class lock and then calls each one outside
 * it.
 */
package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.class_3222;

public final class ApplyBindingStateRegistry {
    /**
     * Insertion order sets the call order in snapshot, and so decides which provider wins a shared
     * targetId; re-registering an id keeps its old position.
     */
    private static final Map<String, ApplyBindingStateProvider> PROVIDERS = new LinkedHashMap<>();

    private ApplyBindingStateRegistry() {
    }

    public static synchronized void register(String providerId, ApplyBindingStateProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("apply binding state provider is null");
        }
        PROVIDERS.put(normalizeProviderId(providerId), provider);
        // Checked with the raw id as given, not the normalized key.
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

    public static List<ApplyBindingState> snapshot(class_3222 viewer, int entityId) {
        List<ApplyBindingStateProvider> providers;
        // Copying under the lock lets provider calls run unlocked while a concurrent register
        // cannot disturb the loop.
        synchronized (ApplyBindingStateRegistry.class) {
            providers = new ArrayList<>(PROVIDERS.values());
        }
        Map<String, ApplyBindingState> states = new LinkedHashMap<>();
        for (ApplyBindingStateProvider provider : providers) {
            try {
                List<ApplyBindingState> provided = provider.snapshot(viewer, entityId);
                if (provided == null) {
                    continue;
                }
                for (ApplyBindingState state : provided) {
                    if (state != null) {
                        // Keyed by targetId, so a later state for the same target replaces the
                        // earlier one but keeps its first position.
                        states.put(state.targetId(), state);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return List.copyOf(states.values());
    }

    private static String normalizeProviderId(String value) {
        // Example: " My Mod/Bind " becomes "my_mod_bind"; null or whitespace-only ids normalize to
        // blank and are rejected.
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("apply binding provider id is blank");
        }
        return clean;
    }
}
