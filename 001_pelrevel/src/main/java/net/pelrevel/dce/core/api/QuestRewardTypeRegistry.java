/*
 * Keeps a process-wide table of quest reward types in registration order, guarded by the class
 * lock. register stores each type under type.id() as given, find normalizes the lookup id first,
 * and all returns every type sorted by sortOrder, then by id.
 */
package net.pelrevel.dce.core.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class QuestRewardTypeRegistry {
    private static final Map<String, QuestRewardType> TYPES = new LinkedHashMap<>();

    private QuestRewardTypeRegistry() {
    }

    public static synchronized void register(QuestRewardType type) {
        if (type == null) {
            throw new IllegalArgumentException("quest reward type is null");
        }
        // putIfAbsent keeps the first entry, so registering an equal object again changes nothing,
        // while a different object under the same id throws.
        QuestRewardType previous = TYPES.putIfAbsent(type.id(), type);
        if (previous != null && !previous.equals(type)) {
            throw new IllegalStateException("quest reward type already registered: " + type.id());
        }
    }

    public static synchronized Optional<QuestRewardType> find(String id) {
        return Optional.ofNullable(TYPES.get(normalize(id)));
    }

    public static synchronized List<QuestRewardType> all() {
        return TYPES.values().stream()
                .sorted(Comparator.comparingInt(QuestRewardType::sortOrder)
                        .thenComparing(QuestRewardType::id))
                .toList();
    }

    /**
     * Trims and lowercases, then adds the dochi_rpg_maker namespace when no colon is present, so "
     * Gold " becomes "dochi_rpg_maker:gold" and null becomes "dochi_rpg_maker:".
     */
    private static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.contains(":") ? clean : "dochi_rpg_maker:" + clean;
    }
}
