/*
 * Client-side table of apply target descriptors keyed by id. Every public method locks the class.
 * The list views come back ordered by sortOrder, then by id, and lookups trim and lower-case the
 * key they are given.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;

@Environment(EnvType.CLIENT)
public final class ApplyTargetRegistry {
    private static final Map<String, ApplyTargetDescriptor> TARGETS = new LinkedHashMap<>();

    private ApplyTargetRegistry() {
    }

    public static synchronized void register(ApplyTargetDescriptor descriptor) {
        if (descriptor == null) throw new IllegalArgumentException("apply target descriptor is null");
        // A second descriptor with the same id replaces the first, and nothing is thrown.
        TARGETS.put(normalize(descriptor.id()), descriptor);
        // Ownership is checked on the descriptor's editorId rather than its id, and publish runs
        // on every registration, including replacements.
        if (LegacyDrmApi.owned(descriptor.editorId())) {
            LegacyDrmApi.publish(
                    ApplyTargetRegistry.class,
                    "register",
                    new Class<?>[]{ApplyTargetDescriptor.class},
                    descriptor);
        }
    }

    public static synchronized Optional<ApplyTargetDescriptor> get(String id) {
        // The lookup only trims and lower-cases the key. It does not apply the character
        // replacement, so "my target" will not find "my_target".
        return Optional.ofNullable(TARGETS.get(normalize(id)));
    }

    public static synchronized Optional<ApplyTargetDescriptor> byServerJsonKind(String kind) {
        String normalized = normalize(kind);
        // When several targets share a kind, the first one in sortOrder/id order wins.
        return sortedCopy(TARGETS.values()).stream()
                .filter(target -> normalized.equals(target.serverJsonKind()))
                .findFirst();
    }

    public static synchronized List<ApplyTargetDescriptor> all() {
        return sortedCopy(TARGETS.values());
    }

    private static List<ApplyTargetDescriptor> sortedCopy(Collection<ApplyTargetDescriptor> targets) {
        // Stream.toList gives an unmodifiable list, so callers can't change the order or contents
        // they were handed.
        return targets.stream()
                .sorted(Comparator.comparingInt(ApplyTargetDescriptor::sortOrder)
                        .thenComparing(ApplyTargetDescriptor::id))
                .toList();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
