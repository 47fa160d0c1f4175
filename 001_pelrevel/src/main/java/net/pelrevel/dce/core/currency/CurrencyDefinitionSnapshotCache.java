package net.pelrevel.dce.core.currency;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition half of a currency snapshot: the JSON text of every indexed definition, in index
 * order. Every sync to every player sends it, so it is built once per index version instead of
 * being serialized again each time.
 */
public final class CurrencyDefinitionSnapshotCache {
    private static long cachedVersion = -1L;
    private static List<String> cached = List.of();

    private CurrencyDefinitionSnapshotCache() {
    }

    public static synchronized List<String> snapshot() {
        // all() loads the index on first use, which changes the version, so read it afterwards.
        List<CurrencyDefinition> definitions = new ArrayList<>(CurrencyDefinitionIndex.all());
        long version = CurrencyDefinitionIndex.version();
        if (version != cachedVersion) {
            List<String> out = new ArrayList<>(definitions.size());
            for (CurrencyDefinition definition : definitions) out.add(definition.toJson());
            cached = List.copyOf(out);
            cachedVersion = version;
        }
        return cached;
    }
}
