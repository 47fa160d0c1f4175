package net.pelrevel.dce.core.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.LegacyDrmApi;

/**
 * Quest objective types by id. Core registers its own in QuestBootstrap; add-ons add theirs
 * (badge earned, Pokemon capture...). A repeated id replaces the earlier type.
 */
public final class QuestObjectiveTypeRegistry {
    private static final Map<String, QuestObjectiveType> TYPES = new LinkedHashMap<>();

    private QuestObjectiveTypeRegistry() {
    }

    public static void register(QuestObjectiveType type) {
        if (type == null) throw new IllegalArgumentException("quest objective type is null");
        synchronized (QuestObjectiveTypeRegistry.class) {
            TYPES.put(type.id(), type);
        }
        // This add-on's objective types are also offered to the legacy quest editor when present.
        if (LegacyDrmApi.owned(type.id())) {
            LegacyDrmApi.publish(QuestObjectiveTypeRegistry.class, "register",
                    new Class<?>[]{QuestObjectiveType.class}, type);
        }
    }

    public static synchronized Optional<QuestObjectiveType> find(String id) {
        return Optional.ofNullable(TYPES.get(normalize(id)));
    }

    /** By sort order, then id. */
    public static synchronized List<QuestObjectiveType> all() {
        return TYPES.values().stream()
                .sorted(Comparator.comparingInt(QuestObjectiveType::sortOrder).thenComparing(QuestObjectiveType::id))
                .toList();
    }

    static String normalize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
    }
}
