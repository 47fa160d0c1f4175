/*
 * Keeps the client's config tab descriptors keyed by a trimmed, lower-cased id and hands them out
 * in a stable sorted order. Registration normalizes the id, drops the descriptor when
 * DrmExtensionOwnership rejects it, and otherwise stores it. Lookups use the same normalization.
 * Every public method locks the class, so the shared map is never read mid-write.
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
import net.pelrevel.dce.core.api.DrmExtensionOwnership;

@Environment(EnvType.CLIENT)
public final class DochiConfigTabRegistry {
    /**
     * Keyed by normalized id, so registering "Foo " after "foo" replaces the first entry.
     */
    private static final Map<String, DochiConfigTabDescriptor> TABS = new LinkedHashMap<>();

    private DochiConfigTabRegistry() {}

    public static synchronized void register(DochiConfigTabDescriptor descriptor) {
        if (descriptor == null)
            throw new IllegalArgumentException("config tab descriptor is null");
        String id = normalize(descriptor.id());
        if (!DrmExtensionOwnership.accepts(id))
            return;
        TABS.put(id, descriptor);
    }

    public static synchronized Optional<DochiConfigTabDescriptor> get(String id) {
        return Optional.ofNullable(TABS.get(normalize(id)));
    }

    public static synchronized List<DochiConfigTabDescriptor> all() {
        return sortedCopy(TABS.values());
    }

    /**
     * Orders by sortOrder, then by the descriptor's raw id. For example, (10,"b"), (10,"a"),
     * (5,"z") become z, a, b. The result is an unmodifiable snapshot that later registrations
     * don't change.
     */
    private static List<DochiConfigTabDescriptor> sortedCopy(Collection<DochiConfigTabDescriptor> tabs) {
        return tabs.stream()
                .sorted(Comparator.comparingInt(DochiConfigTabDescriptor::sortOrder)
                        .thenComparing(DochiConfigTabDescriptor::id))
                .toList();
    }

    /**
     * A null id maps to the empty string instead of throwing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
