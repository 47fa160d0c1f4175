/*
 * Keeps quest import adapters in a static, insertion-ordered map under a normalized id. Register
 * and find normalize the same way, so a lookup ignores case and surrounding spaces.
 */
package net.pelrevel.dce.core.api;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Quest import adapters by id; a repeated id replaces the earlier adapter. */
public final class QuestImportAdapterRegistry {
    private static final Map<String, QuestImportAdapter> ADAPTERS = new LinkedHashMap<>();

    private QuestImportAdapterRegistry() {
    }

    public static synchronized void register(QuestImportAdapter adapter) {
        if (adapter == null) throw new IllegalArgumentException("quest import adapter is null");
        String id = normalize(adapter.id());
        // The check runs after normalization, so an id made only of spaces is rejected too.
        if (id.isBlank()) throw new IllegalArgumentException("quest import adapter id is blank");
        ADAPTERS.put(id, adapter);
    }

    public static synchronized Optional<QuestImportAdapter> find(String id) {
        return Optional.ofNullable(ADAPTERS.get(normalize(id)));
    }

    private static String normalize(String id) {
        // For example, " FTB " and "ftb" both become "ftb".
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
