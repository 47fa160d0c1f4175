/*
 * Keeps named, prioritized classification providers and asks them in turn to identify an entity.
 * Ids are stripped and lowercased, and each id holds one provider. Registration and the entry copy
 * happen under the class lock, while providers run unlocked in classify.
 */
package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.world.entity.Entity;

public final class NpcClassificationRegistry {
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private NpcClassificationRegistry() {
    }

    public static synchronized void register(
            String id, int priority, NpcClassificationProvider provider) {
        String normalized = normalizeProviderId(id);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("NPC classification provider id is blank");
        }
        if (provider == null) {
            throw new IllegalArgumentException(
                    "NPC classification provider is null: " + normalized);
        }
        // putIfAbsent keeps the first provider; a different provider for the same id throws, and
        // the same instance passes silently.
        Entry previous =
                ENTRIES.putIfAbsent(normalized, new Entry(normalized, priority, provider));
        if (previous != null && previous.provider() != provider) {
            throw new IllegalStateException(
                    "NPC classification provider is already registered: " + normalized);
        }
        // Only a first registration is forwarded, and it is forwarded with the normalized id.
        if (previous == null && LegacyDrmApi.owned(normalized)) {
            LegacyDrmApi.publish(
                    NpcClassificationRegistry.class,
                    "register",
                    new Class<?>[]{String.class, int.class, NpcClassificationProvider.class},
                    normalized,
                    priority,
                    provider
            );
        }
    }

    /**
     * Returns the highest-priority non-null classification. Providers that throw are
     * skipped; without a result the entity's name yields a generic classification.
     */
    public static NpcClassification classify(Entity entity) {
        List<Entry> snapshot;
        synchronized (NpcClassificationRegistry.class) {
            snapshot = new ArrayList<>(ENTRIES.values());
        }
        // Highest priority runs first, with ties ordered by id: (10, "b"), (10, "a"), (5, "c") run
        // as a, b, c.
        snapshot.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(Entry::id));
        for (Entry entry : snapshot) {
            try {
                NpcClassification result = entry.provider().classify(entity);
                if (result != null) return result;
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // A null entity yields a generic classification with an empty display name.
        String name = entity == null ? "" : entity.getDisplayName().getString();
        return NpcClassification.generic(name);
    }

    public static synchronized List<String> providerIds() {
        // Ids come back in registration order, not priority order.
        return List.copyOf(ENTRIES.keySet());
    }

    private static String normalizeProviderId(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    private record Entry(String id, int priority, NpcClassificationProvider provider) {
    }
}
