/*
 * Holds the known dialogue condition types and the evaluators attached to them. A type must be
 * registered before an evaluator can be attached to its id, and the eight built-in ids refuse
 * evaluators. Every method locks the class, so readers never see a half-finished registration.
 */
package net.pelrevel.dce.core.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DialogueConditionRegistry {
    private static final Set<String> BUILTIN_RUNTIME_TYPES = Set.of(
            "tag", "stored", "item", "faction_score", "scoreboard",
            "advancement", "ftb", "ftb_task"
    );
    private static final Map<String, DialogueConditionType> TYPES = new LinkedHashMap<>();
    private static final Map<String, DialogueConditionEvaluator> EVALUATORS = new LinkedHashMap<>();

    private DialogueConditionRegistry() {
    }

    public static synchronized void register(DialogueConditionType type) {
        // Stored under type.id() exactly as given. Because find and registerEvaluator normalize,
        // they only match ids that are already trimmed and lowercase. A second type with the same
        // id replaces the first.
        TYPES.put(type.id(), type);
    }

    public static synchronized List<DialogueConditionType> all() {
        // Ascending sortOrder, ties broken by id: sortOrder 1 "b", 1 "a" and 0 "z" come out as z,
        // a, b.
        return TYPES.values().stream()
                .sorted(java.util.Comparator.comparing(DialogueConditionType::sortOrder)
                        .thenComparing(DialogueConditionType::id))
                .toList();
    }

    public static synchronized Optional<DialogueConditionType> find(String id) {
        return Optional.ofNullable(TYPES.get(normalize(id)));
    }

    public static synchronized void registerEvaluator(
            String id,
            DialogueConditionEvaluator evaluator
    ) {
        String normalized = normalize(id);
        // The order of checks means an unregistered id fails before the built-in and null checks
        // are reached.
        if (!TYPES.containsKey(normalized)) {
            throw new IllegalStateException(
                    "dialogue condition type is not registered: " + normalized
            );
        }
        if (BUILTIN_RUNTIME_TYPES.contains(normalized)) {
            throw new IllegalArgumentException(
                    "built-in dialogue condition cannot be overridden: " + normalized
            );
        }
        if (evaluator == null) {
            throw new IllegalArgumentException(
                    "dialogue condition evaluator is null: " + normalized
            );
        }
        // Re-registering the same evaluator instance is a no-op; a different evaluator for a taken
        // id throws, and the first one stays.
        DialogueConditionEvaluator previous = EVALUATORS.putIfAbsent(normalized, evaluator);
        if (previous != null && previous != evaluator) {
            throw new IllegalStateException(
                    "dialogue condition evaluator is already registered: " + normalized
            );
        }
    }

    public static synchronized Optional<DialogueConditionEvaluator> evaluator(String id) {
        return Optional.ofNullable(EVALUATORS.get(normalize(id)));
    }

    public static synchronized String[] ids() {
        // Uses the same order as all().
        return all().stream().map(DialogueConditionType::id).toArray(String[]::new);
    }

    private static String normalize(String value) {
        // Only trims and lowercases, and leaves other characters as they are; null becomes empty.
        return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
