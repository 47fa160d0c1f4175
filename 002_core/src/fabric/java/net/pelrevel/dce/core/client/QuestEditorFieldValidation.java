/*
 * Checks editor form values before they are sent, returning the first Problem found or null when
 * everything passes. The multiline action.parameters text is checked first; the single-line fields
 * are then walked in the map's iteration order, so with several bad fields the one reported
 * depends on that order. Keys fall into decimal, integer and unchecked groups, and integer keys
 * are compared against per-key bounds from minimum and maximum.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Client-side checks for numeric and JSON editor fields. */
@Environment(EnvType.CLIENT)
final class QuestEditorFieldValidation {
    private QuestEditorFieldValidation() {
    }

    /**
     * The fallback text holds a %s placeholder only in the minimum and maximum messages, where
     * argument carries the bound as text; in the other messages argument is empty.
     */
    @Environment(EnvType.CLIENT)
    record Problem(String key, String messageKey, String fallback, String argument) {
    }

    static Problem validate(Map<String, String> fields, Map<String, String> multiline) {
        if (multiline.containsKey("action.parameters")) {
            try {
                // Malformed text, valid JSON that is not an object (getAsJsonObject throws), and
                // an object with a type key all produce the same Problem.
                JsonObject object = JsonParser.parseString(
                        multiline.get("action.parameters")).getAsJsonObject();
                if (object.has("type")) throw new IllegalArgumentException();
            } catch (RuntimeException invalid) {
                return new Problem("action.parameters",
                        "actions.invalid_parameters",
                        "Action parameters must be a JSON object without a type field.", "");
            }
        }
        for (var entry : fields.entrySet()) {
            String key = entry.getKey();
            // Null becomes empty and then fails parsing; trimming matters for Long.parseLong,
            // which rejects surrounding spaces.
            String value = entry.getValue() == null ? "" : entry.getValue().trim();
            if (isDecimal(key)) {
                double number;
                try {
                    // Double.parseDouble accepts "NaN" and "Infinity", so the isFinite check gives
                    // those the same Problem as unparsable text.
                    number = Double.parseDouble(value);
                    if (!Double.isFinite(number)) throw new NumberFormatException();
                } catch (NumberFormatException invalid) {
                    return new Problem(key, "validation.finite_number",
                            "Enter a finite number.", "");
                }
                // Coordinates stay unbounded; only the action speed has a range.
                if (key.equals("action.speed") && number < 0.0)
                    return minimum(key, 0L);
                if (key.equals("action.speed") && number > 32.0)
                    return maximum(key, 32L);
                continue;
            }
            if (!isInteger(key)) continue;
            long number;
            try {
                number = Long.parseLong(value);
            } catch (NumberFormatException invalid) {
                return new Problem(key, "validation.whole_number",
                        "Enter a valid whole number.", "");
            }
            // Keys without a specific bound get Long.MIN_VALUE or Long.MAX_VALUE, so a value such
            // as action.amount only has to parse. Example: action.durationTicks "601" exceeds 600
            // and yields the maximum Problem with argument "600".
            long minimum = minimum(key);
            long maximum = maximum(key);
            if (number < minimum) return minimum(key, minimum);
            if (number > maximum) return maximum(key, maximum);
        }
        return null;
    }

    private static boolean isInteger(String key) {
        return switch (key) {
            case "chapter.order",
                 "quest.cooldown",
                 "quest.prerequisite_required_count",
                 "objective.required_count",
                 "objective.required",
                 "objective.radius",
                 "reward.amount",
                 "action.count",
                 "action.task",
                 "action.amount",
                 "action.durationTicks" -> true;
            default -> false;
        };
    }

    private static boolean isDecimal(String key) {
        // String.matches needs the whole key to match, so objective.position.x or objective.max.z
        // qualify but longer keys do not.
        return key.equals("action.speed")
                || key.matches("objective\\.(position|min|max)\\.[xyz]");
    }

    private static long minimum(String key) {
        return switch (key) {
            case "quest.cooldown",
                 "quest.prerequisite_required_count",
                 "objective.required_count",
                 "objective.required",
                 "action.durationTicks" -> 1L;
            case "reward.amount",
                 "objective.radius",
                 "action.count",
                 "action.task" -> 0L;
            // chapter.order uses int bounds on both sides, so 3000000000 fails even though it
            // parses as a long.
            case "chapter.order" -> Integer.MIN_VALUE;
            default -> Long.MIN_VALUE;
        };
    }

    private static long maximum(String key) {
        return switch (key) {
            case "chapter.order",
                 "quest.prerequisite_required_count",
                 "objective.required_count" -> Integer.MAX_VALUE;
            // With its minimum of 1, action.durationTicks accepts 1..600.
            case "action.durationTicks" -> 600L;
            default -> Long.MAX_VALUE;
        };
    }

    private static Problem minimum(String key, long value) {
        return new Problem(key, "validation.minimum", "Value must be at least %s.",
                Long.toString(value));
    }

    private static Problem maximum(String key, long value) {
        return new Problem(key, "validation.maximum", "Value must be at most %s.",
                Long.toString(value));
    }
}
