/*
 * Stores NPC tool descriptors keyed by trimmed lowercase id in insertion order, and hands out
 * sorted snapshots. All public methods hold the class lock. Registering an id again replaces the
 * earlier descriptor.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Registry for first-party and downstream NPC tool editors. */
public final class NpcToolRegistry {
    private static final Map<String,NpcToolDescriptor> TOOLS=new LinkedHashMap<>();

    private NpcToolRegistry() {}

    public static synchronized void register(NpcToolDescriptor descriptor) {
        if(descriptor==null) throw new IllegalArgumentException("NPC tool descriptor is null");
        TOOLS.put(normalize(descriptor.id()),descriptor);
        // When LegacyDrmApi owns the id, the registration is also forwarded through publish.
        if(net.pelrevel.dce.core.LegacyDrmApi.owned(descriptor.id())) {
            net.pelrevel.dce.core.LegacyDrmApi.publish(NpcToolRegistry.class,"register",
                new Class<?>[]{NpcToolDescriptor.class},descriptor);
        }
    }

    public static synchronized Optional<NpcToolDescriptor> get(String id) {
        // Lookup only trims and lowercases, so the id must already be in its normalized form. For
        // example, "MY_TOOL" finds "my_tool".
        return Optional.ofNullable(TOOLS.get(normalize(id)));
    }

    /** Returns a snapshot sorted by sort order, then id. */
    public static synchronized List<NpcToolDescriptor> all() {
        return sortedCopy(TOOLS.values());
    }

    private static List<NpcToolDescriptor> sortedCopy(Collection<NpcToolDescriptor> tools) {
        // Sorts by ascending sort order, then by id. toList returns an unmodifiable list.
        return tools.stream()
            .sorted(Comparator.comparingInt(NpcToolDescriptor::sortOrder)
                .thenComparing(NpcToolDescriptor::id))
            .toList();
    }

    private static String normalize(String value){
        return value==null?"":value.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
