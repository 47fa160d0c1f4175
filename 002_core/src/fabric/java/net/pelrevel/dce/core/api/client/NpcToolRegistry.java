/*
 * Client-side static registry of NPC tool descriptors, keyed by the trimmed, lowercased id. Every
 * method that touches the shared map is synchronized on the class, so reads and writes do not
 * interleave. Registering the same key again replaces the earlier descriptor, and all() returns
 * descriptors ordered by sortOrder and then id, not by registration order.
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
public final class NpcToolRegistry {
    private static final Map<String, NpcToolDescriptor> TOOLS = new LinkedHashMap<>();

    private NpcToolRegistry() {
    }

    public static synchronized void register(NpcToolDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("NPC tool descriptor is null");
        }
        // Ids are already normalized by the record, so this only trims and lowercases again; a
        // repeated id overwrites the stored descriptor.
        TOOLS.put(normalize(descriptor.id()), descriptor);
        // When LegacyDrmApi.owned accepts the id, the descriptor is also passed to
        // LegacyDrmApi.publish with this method's name and parameter types.
        if (LegacyDrmApi.owned(descriptor.id())) {
            LegacyDrmApi.publish(NpcToolRegistry.class, "register", new Class<?>[]{NpcToolDescriptor.class}, descriptor);
        }
    }

    public static synchronized Optional<NpcToolDescriptor> get(String id) {
        // The lookup key is trimmed and lowercased but has no character replacement, so "my tool"
        // does not find a stored "my_tool"; a null id looks up "".
        return Optional.ofNullable(TOOLS.get(normalize(id)));
    }

    public static synchronized List<NpcToolDescriptor> all() {
        return sortedCopy(TOOLS.values());
    }

    private static List<NpcToolDescriptor> sortedCopy(Collection<NpcToolDescriptor> tools) {
        // Stream.toList returns an unmodifiable snapshot, so callers cannot change the map through
        // it; equal sortOrder values fall back to id order.
        return tools.stream()
                .sorted(Comparator.comparingInt(NpcToolDescriptor::sortOrder).thenComparing(NpcToolDescriptor::id))
                .toList();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
