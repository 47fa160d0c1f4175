/*
 * Checks quest editor form values and returns the first Problem found, or null when everything
 * passes. The action.parameters text is checked first. The single-line fields are then checked in
 * the map's iteration order, and the first failure ends the scan. Each Problem carries the field
 * key, a message key, an English fallback with an optional %s, and the argument for it.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/** Pure quest editor field validation. */
final class QuestEditorFieldValidation {
    private QuestEditorFieldValidation() {
    }

    static Problem validate(Map<String, String> fields, Map<String, String> multiline) {
        if (multiline.containsKey("action.parameters")) {
            try {
                // getAsJsonObject throws on arrays and primitives. Those cases, parse errors, and
                // an object containing a type member all fall into the one catch.
                JsonObject parameters = JsonParser.parseString(multiline.get("action.parameters")).getAsJsonObject();
                if (parameters.has("type")) {
                    throw new IllegalArgumentException();
                }
            } catch (RuntimeException invalid) {
                return new Problem("action.parameters", "actions.invalid_parameters",
                        "Action parameters must be a JSON object without a type field.", "");
            }
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String key = field.getKey();
            // A null value is treated as empty. An empty value fails parsing below, so it is
            // reported as a number problem rather than skipped.
            String value = field.getValue() == null ? "" : field.getValue().trim();
            // Decimal keys are tested before integer keys. Keys in neither set are skipped without
            // any check.
            if (isDecimal(key)) {
                double number;
                try {
                    // Double.parseDouble accepts "NaN" and "Infinity". The finiteness check turns
                    // those into the same finite-number problem as unparsable text.
                    number = Double.parseDouble(value);
                    if (!Double.isFinite(number)) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException invalid) {
                    return new Problem(key, "validation.finite_number", "Enter a finite number.", "");
                }
                // Only action.speed has bounds, 0 to 32 inclusive. The objective coordinates only
                // need to be finite.
                if (key.equals("action.speed") && number < 0.0D) {
                    return minimum(key, 0L);
                }
                if (key.equals("action.speed") && number > 32.0D) {
                    return maximum(key, 32L);
                }
                continue;
            }
            if (!isInteger(key)) {
                continue;
            }
            long number;
            try {
                // Long.parseLong rejects fractions such as "1.5" and values beyond the long range,
                // and both report a whole-number problem.
                number = Long.parseLong(value);
            } catch (NumberFormatException invalid) {
                return new Problem(key, "validation.whole_number", "Enter a valid whole number.", "");
            }
            // Keys without a case get the full long range. For example, quest.cooldown "0" fails
            // the minimum of 1 and yields a Problem with argument "1". action.amount has no bounds
            // of its own.
            long minimum = switch (key) {
                case "chapter.order" -> Integer.MIN_VALUE;
                case "quest.cooldown", "quest.prerequisite_required_count", "objective.required_count",
                        "objective.required", "action.durationTicks" -> 1L;
                case "reward.amount", "objective.radius", "action.count", "action.task" -> 0L;
                default -> Long.MIN_VALUE;
            };
            // chapter.order is held to the int range. action.durationTicks must lie between 1 and
            // 600.
            long maximum = switch (key) {
                case "action.durationTicks" -> 600L;
                case "quest.prerequisite_required_count", "objective.required_count", "chapter.order" -> Integer.MAX_VALUE;
                default -> Long.MAX_VALUE;
            };
            if (number < minimum) {
                return minimum(key, minimum);
            }
            if (number > maximum) {
                return maximum(key, maximum);
            }
        }
        return null;
    }

    private static boolean isInteger(String key) {
        return switch (key) {
            case "chapter.order", "quest.cooldown", "quest.prerequisite_required_count",
                    "objective.required_count", "objective.required", "objective.radius",
                    "reward.amount", "action.count", "action.task", "action.amount",
                    "action.durationTicks" -> true;
            default -> false;
        };
    }

    private static boolean isDecimal(String key) {
        // Matches keys such as objective.position.x or objective.max.z, one axis letter after the
        // group name.
        return key.equals("action.speed") || key.matches("objective\\.(position|min|max)\\.[xyz]");
    }

    private static Problem minimum(String key, long value) {
        return new Problem(key, "validation.minimum", "Value must be at least %s.", Long.toString(value));
    }

    private static Problem maximum(String key, long value) {
        return new Problem(key, "validation.maximum", "Value must be at most %s.", Long.toString(value));
    }

    record Problem(String key, String messageKey, String fallback, String argument) {
    }
}
