/*
 * Keeps apply target descriptors in insertion order, keyed by lowercased id and guarded by the
 * class lock. Lookups go by id or by server JSON kind. Listings are sorted by sortOrder, then by
 * id, so callers see a stable order whatever the registration order was.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.LegacyDrmApi;

public final class ApplyTargetRegistry {
    private static final Map<String, ApplyTargetDescriptor> TARGETS = new LinkedHashMap<>();

    private ApplyTargetRegistry() {
    }

    public static synchronized void register(ApplyTargetDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("apply target descriptor is null");
        }
        // A later descriptor with the same id replaces the earlier one. Whether the call is
        // forwarded to LegacyDrmApi.publish depends on the descriptor's editorId, not on its id.
        TARGETS.put(normalize(descriptor.id()), descriptor);
        if (LegacyDrmApi.owned(descriptor.editorId())) {
            LegacyDrmApi.publish(ApplyTargetRegistry.class, "register",
                    new Class<?>[]{ApplyTargetDescriptor.class}, descriptor);
        }
    }

    public static synchronized Optional<ApplyTargetDescriptor> get(String id) {
        return Optional.ofNullable(TARGETS.get(normalize(id)));
    }

    public static synchronized Optional<ApplyTargetDescriptor> byServerJsonKind(String kind) {
        // When several targets share a kind, the one with the lowest sortOrder wins, then the one
        // with the smallest id. Kinds are compared after trimming and lowercasing, which matches
        // how the descriptor stores them.
        String normalized = normalize(kind);
        return sortedCopy(TARGETS.values()).stream()
                .filter(target -> normalized.equals(target.serverJsonKind()))
                .findFirst();
    }

    public static synchronized List<ApplyTargetDescriptor> all() {
        return sortedCopy(TARGETS.values());
    }

    private static List<ApplyTargetDescriptor> sortedCopy(Collection<ApplyTargetDescriptor> targets) {
        return targets.stream()
                .sorted(Comparator.comparingInt(ApplyTargetDescriptor::sortOrder)
                        .thenComparing(ApplyTargetDescriptor::id))
                .toList();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
