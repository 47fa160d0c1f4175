/*
 * Holds a static, concurrent map from a normalised kind name to an immutable list of strings.
 * update replaces a kind's whole list, get reads it, and clear empties every kind.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class ClientServerJsonListCache {
    private static final Map<String, List<String>> LISTS = new ConcurrentHashMap<>();

    private ClientServerJsonListCache() {
    }

    /**
     * Kinds are trimmed and lower-cased, so " Quests" and "quests" share one entry. Blank kinds
     * are ignored, and null entries are dropped because List.copyOf rejects nulls.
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
     * Returns null rather than an empty list for a kind that has never been updated.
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
