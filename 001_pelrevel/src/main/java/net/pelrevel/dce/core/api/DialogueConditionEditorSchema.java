/*
 * Stores one editor schema per registered dialogue condition type: the operators it allows and
 * whether a value is required.
 */
package net.pelrevel.dce.core.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class DialogueConditionEditorSchema {
    public record Schema(
            List<String> operators,
            boolean valueRequired
    ) {
        public Schema {
            // Operators are copied into an immutable list; a null list or null element throws from
            // List.copyOf, and an empty list or blank operator throws here.
            operators = List.copyOf(operators);
            if (operators.isEmpty() || operators.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException("operators");
            }
        }
    }

    private static final Map<String, Schema> SCHEMAS = new LinkedHashMap<>();

    public static synchronized void register(
            String type,
            List<String> operators,
            boolean valueRequired
    ) {
        if (DialogueConditionRegistry.find(type).isEmpty()) {
            throw new IllegalArgumentException("Unregistered condition: " + type);
        }
        Schema schema = new Schema(operators, valueRequired);
        // Registering an equal schema again does nothing; a different one throws and the first
        // stays. Keys are the type string exactly as passed, with no normalization.
        Schema old = SCHEMAS.putIfAbsent(type, schema);
        if (old != null && !old.equals(schema)) {
            throw new IllegalStateException("Condition schema already registered: " + type);
        }
    }

    public static synchronized Optional<Schema> find(String type) {
        return Optional.ofNullable(SCHEMAS.get(type));
    }

    private DialogueConditionEditorSchema() {
    }
}
