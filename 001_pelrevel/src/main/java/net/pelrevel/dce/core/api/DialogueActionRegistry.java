/*
 * Holds dialogue action types and, per type, at most one executor: either a plain
 * DialogueActionExecutor or a DialogueFlowActionExecutor, never both. A type must be registered
 * before its executor, and ids in BUILTIN_RUNTIME_TYPES never take one. Runtime-only types are
 * left out of the id lists. Every public method is synchronized on the class, so all four
 * collections change under one lock.
 */
package net.pelrevel.dce.core.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DialogueActionRegistry {
    /**
     * Ids that registerExecutor and registerFlowExecutor refuse; the types themselves can still be
     * registered.
     */
    private static final java.util.Set<String> BUILTIN_RUNTIME_TYPES = java.util.Set.of(
            "goto",
            "command",
            "go_shop",
            "go_bank",
            "go_teleporter",
            "tag",
            "close",
            "item",
            "faction_score",
            "advancement",
            "ftb_task",
            "ftb_complete",
            "gecko_animation"
    );
    private static final Map<String, DialogueActionType> TYPES = new LinkedHashMap<>();
    private static final Map<String, DialogueActionExecutor> EXECUTORS = new LinkedHashMap<>();
    private static final Map<String, DialogueFlowActionExecutor> FLOW_EXECUTORS = new LinkedHashMap<>();
    /**
     * Ids added by the runtime-only methods; plain register removes an id from this set.
     */
    private static final java.util.Set<String> RUNTIME_ONLY_TYPES = new java.util.LinkedHashSet<>();

    private DialogueActionRegistry() {
    }

    public static synchronized void register(DialogueActionType type) {
        // Replaces any type with the same id but keeps its insertion slot, and clears the
        // runtime-only mark, so a runtime-only type registered again this way shows up in ids()
        // again. Executors already attached stay attached.
        TYPES.put(type.id(), type);
        RUNTIME_ONLY_TYPES.remove(type.id());
    }

    /**
     * Registers an action type together with its executor as runtime-only.
     *
     * <p>Runtime-only types are left out of {@link #ids()} and {@link #routeIds()}. If the
     * executor is rejected, the type registration is rolled back.</p>
     */
    public static synchronized void registerRuntimeOnly(
            DialogueActionType type,
            DialogueActionExecutor executor
    ) {
        if (type == null) throw new IllegalArgumentException("runtime-only dialogue action type is null");
        // Prior state is captured before register so that a rejected executor can be rolled back.
        DialogueActionType previousType = TYPES.get(type.id());
        boolean wasRuntimeOnly = RUNTIME_ONLY_TYPES.contains(type.id());
        register(type);
        RUNTIME_ONLY_TYPES.add(type.id());
        try {
            registerExecutor(type.id(), executor);
        } catch (RuntimeException exception) {
            // The runtime-only mark is removed only if this call added it.
            if (!wasRuntimeOnly) RUNTIME_ONLY_TYPES.remove(type.id());
            // A type this call replaced is restored; otherwise the entry is removed only if it
            // still maps to this type.
            if (previousType != null) TYPES.put(type.id(), previousType);
            else TYPES.remove(type.id(), type);
            throw exception;
        }
    }

    public static synchronized void registerRuntimeOnlyFlow(
            DialogueActionType type,
            DialogueFlowActionExecutor executor
    ) {
        if (type == null) throw new IllegalArgumentException("runtime-only dialogue action type is null");
        DialogueActionType previousType = TYPES.get(type.id());
        boolean wasRuntimeOnly = RUNTIME_ONLY_TYPES.contains(type.id());
        register(type);
        RUNTIME_ONLY_TYPES.add(type.id());
        try {
            registerFlowExecutor(type.id(), executor);
        } catch (RuntimeException exception) {
            // Same rollback as registerRuntimeOnly, used when the flow executor is rejected.
            if (!wasRuntimeOnly) RUNTIME_ONLY_TYPES.remove(type.id());
            if (previousType != null) TYPES.put(type.id(), previousType);
            else TYPES.remove(type.id(), type);
            throw exception;
        }
    }

    public static synchronized List<DialogueActionType> all() {
        // Sorted by sortOrder, then id, so two types with order 1000 are listed alphabetically.
        return TYPES.values().stream()
                .sorted(Comparator.comparing(DialogueActionType::sortOrder).thenComparing(DialogueActionType::id))
                .toList();
    }

    public static synchronized Optional<DialogueActionType> find(String id) {
        // Lookup only trims and lowercases; stored ids also had invalid characters replaced, so a
        // key containing spaces is never found.
        return Optional.ofNullable(TYPES.get(normalize(id)));
    }

    public static synchronized void registerExecutor(String id, DialogueActionExecutor executor) {
        String normalized = normalize(id);
        // Checks run in a fixed order: missing type, built-in id, null executor, then a flow
        // executor already on the id. The first one that fails decides the exception.
        if (!TYPES.containsKey(normalized)) {
            throw new IllegalStateException("dialogue action type is not registered: " + normalized);
        }
        if (BUILTIN_RUNTIME_TYPES.contains(normalized)) {
            throw new IllegalArgumentException("built-in dialogue action cannot be overridden: " + normalized);
        }
        if (executor == null) {
            throw new IllegalArgumentException("dialogue action executor is null: " + normalized);
        }
        if (FLOW_EXECUTORS.containsKey(normalized)) {
            throw new IllegalStateException("dialogue flow action executor is already registered: " + normalized);
        }
        // With putIfAbsent, registering the same instance twice does nothing; a different executor
        // for the id throws, and the first one is kept.
        DialogueActionExecutor previous = EXECUTORS.putIfAbsent(normalized, executor);
        if (previous != null && previous != executor) {
            throw new IllegalStateException("dialogue action executor is already registered: " + normalized);
        }
    }

    public static synchronized Optional<DialogueActionExecutor> executor(String id) {
        return Optional.ofNullable(EXECUTORS.get(normalize(id)));
    }

    public static synchronized void registerFlowExecutor(
            String id,
            DialogueFlowActionExecutor executor
    ) {
        String normalized = normalize(id);
        if (!TYPES.containsKey(normalized)) {
            throw new IllegalStateException("dialogue action type is not registered: " + normalized);
        }
        if (BUILTIN_RUNTIME_TYPES.contains(normalized)) {
            throw new IllegalArgumentException("built-in dialogue action cannot be overridden: " + normalized);
        }
        if (executor == null) {
            throw new IllegalArgumentException("dialogue flow action executor is null: " + normalized);
        }
        if (EXECUTORS.containsKey(normalized)) {
            throw new IllegalStateException("dialogue action executor is already registered: " + normalized);
        }
        // Same rule for flow executors: the same instance is accepted again, a different one
        // throws.
        DialogueFlowActionExecutor previous = FLOW_EXECUTORS.putIfAbsent(normalized, executor);
        if (previous != null && previous != executor) {
            throw new IllegalStateException("dialogue flow action executor is already registered: " + normalized);
        }
    }

    public static synchronized Optional<DialogueFlowActionExecutor> flowExecutor(String id) {
        return Optional.ofNullable(FLOW_EXECUTORS.get(normalize(id)));
    }

    public static synchronized String[] ids() {
        // Built from the sorted list, so the order matches all() with runtime-only types removed.
        return all().stream()
                .filter(type -> !RUNTIME_ONLY_TYPES.contains(type.id()))
                .map(DialogueActionType::id)
                .toArray(String[]::new);
    }

    public static synchronized String[] routeIds() {
        return all().stream()
                .filter(type -> !RUNTIME_ONLY_TYPES.contains(type.id()))
                .filter(DialogueActionType::routeAction)
                .map(DialogueActionType::id)
                .toArray(String[]::new);
    }

    public static synchronized boolean isRuntimeOnly(String id) {
        return RUNTIME_ONLY_TYPES.contains(normalize(id));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
