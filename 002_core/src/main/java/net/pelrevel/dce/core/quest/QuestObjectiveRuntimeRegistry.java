package net.pelrevel.dce.core.quest;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * How each objective type makes progress at run time: the handler that turns an event into new
 * progress, and the event kinds it wants, so the progress service only asks handlers about events
 * they can use. Keyed by the objective's type id in the same form quest files are compiled to
 * ("location" registers "dochi_rpg_maker:location"). A later registration of a type replaces the
 * earlier one, so an add-on can take over a type.
 */
public final class QuestObjectiveRuntimeRegistry {
    private static final Map<String, Entry> HANDLERS = new LinkedHashMap<>();

    private QuestObjectiveRuntimeRegistry() {
    }

    public static void register(String type, Set<QuestProgressEvent.Kind> interests, QuestObjectiveRuntimeHandler handler) {
        String key = QuestJson.typeId(type);
        if (key.isBlank()) throw new IllegalArgumentException("quest objective type is blank");
        if (handler == null) throw new IllegalArgumentException("quest objective handler is null");
        Set<QuestProgressEvent.Kind> kinds = interests == null || interests.isEmpty()
                ? EnumSet.noneOf(QuestProgressEvent.Kind.class) : EnumSet.copyOf(interests);
        synchronized (HANDLERS) {
            HANDLERS.put(key, new Entry(Set.copyOf(kinds), handler));
        }
    }

    public static Optional<QuestObjectiveRuntimeHandler> find(String type) {
        synchronized (HANDLERS) {
            Entry entry = HANDLERS.get(QuestJson.typeId(type));
            return entry == null ? Optional.empty() : Optional.of(entry.handler());
        }
    }

    /** Whether the type's handler wants events of this kind; unknown types want none. */
    public static boolean interested(String type, QuestProgressEvent.Kind kind) {
        synchronized (HANDLERS) {
            Entry entry = HANDLERS.get(QuestJson.typeId(type));
            return entry != null && kind != null && entry.interests().contains(kind);
        }
    }

    private record Entry(Set<QuestProgressEvent.Kind> interests, QuestObjectiveRuntimeHandler handler) {
    }
}
