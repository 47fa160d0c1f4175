/*
 * Process-wide, synchronized map of config tab descriptors keyed by trimmed lowercase id.
 * Registering an id again replaces the earlier entry, and all() returns a snapshot sorted by
 * sortOrder and then id.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.api.DrmExtensionOwnership;

public final class DochiConfigTabRegistry {
    private static final Map<String, DochiConfigTabDescriptor> TABS = new LinkedHashMap<>();

    private DochiConfigTabRegistry() {}

    public static synchronized void register(DochiConfigTabDescriptor descriptor) {
        if (descriptor == null) throw new IllegalArgumentException("config tab descriptor is null");
        String id = normalize(descriptor.id());
        // Ids that DrmExtensionOwnership.accepts rejects are dropped without error, so get finds
        // nothing for them.
        if (!DrmExtensionOwnership.accepts(id)) return;
        TABS.put(id, descriptor);
    }

    public static synchronized Optional<DochiConfigTabDescriptor> get(String id) {
        // Lookups use the same normalize, so "Foo " finds a tab registered as "foo".
        return Optional.ofNullable(TABS.get(normalize(id)));
    }

    public static synchronized List<DochiConfigTabDescriptor> all() {
        return sortedCopy(TABS.values());
    }

    /**
     * Ties on sortOrder fall back to id order; two tabs with order 10 named b and a list as a,
     * then b.
     */
    private static List<DochiConfigTabDescriptor> sortedCopy(Collection<DochiConfigTabDescriptor> tabs) {
        return tabs.stream().sorted(Comparator
                .comparingInt(DochiConfigTabDescriptor::sortOrder)
                .thenComparing(DochiConfigTabDescriptor::id)).toList();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
