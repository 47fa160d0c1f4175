/*
 * Holds string lists keyed by kind, in a concurrent map shared across threads. Keys are trimmed
 * and lower-cased, so " Items" and "items" refer to the same list.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ClientServerJsonListCache {
    private static final Map<String, List<String>> LISTS = new ConcurrentHashMap<>();

    private ClientServerJsonListCache() {
    }

    /**
     * A blank or null kind is ignored. Null entries are dropped, and an immutable copy replaces
     * any earlier list for that kind.
     */
    static void update(String kind, List<String> entries) {
        String key = normalizeKind(kind);
        if (key.isBlank()) {
            return;
        }
        List<String> safeEntries = new ArrayList<>();
        if (entries != null) {
            for (String entry : entries) {
                if (entry != null) {
                    safeEntries.add(entry);
                }
            }
        }
        LISTS.put(key, List.copyOf(safeEntries));
    }

    /**
     * Returns null, not an empty list, for a kind that was never updated or has been cleared.
     */
    static List<String> get(String kind) {
        return LISTS.get(normalizeKind(kind));
    }

    static void clear() {
        LISTS.clear();
    }

    private static String normalizeKind(String kind) {
        return kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
    }
}
