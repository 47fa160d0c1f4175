/*
 * Evaluates a dialogue condition against a stored data value read through
 * CustomNpcStoredDataAccess. test pulls scope, key, op, valueType and value out of the condition
 * JSON and validates scope, key and operator before any read. evaluate then applies the operator
 * to the read result. An unknown scope, operator or value type, or an unavailable or failed read,
 * makes the condition false.
 */
package net.pelrevel.dce.core.runtime;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.pelrevel.dce.core.compat.CustomNpcStoredDataAccess;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class CustomNpcStoredDataCondition {
    public static final String TYPE = "cnpc_stored_data";

    private CustomNpcStoredDataCondition() {
    }

    /**
     * The defaults are scope "player", op "exists", valueType "auto" and value "". Example:
     * {"key":"gold","op":">=","value":"10"} with a stored gold of 12 reads player scope, compares
     * numerically (12 >= 10) and returns true.
     */
    public static boolean test(ServerPlayer player, LivingEntity contextEntity, JsonObject condition) {
        if (player == null || condition == null) {
            return false;
        }
        String scope = normalizeScope(DialogueDocument.string(condition, "scope", "player"));
        // Only the context_entity scope needs an entity here; player and world scopes go ahead
        // with a null one.
        if (scope == null || ("context_entity".equals(scope) && contextEntity == null)) {
            return false;
        }
        String key = DialogueDocument.string(condition, "key", "").trim();
        if (key.isBlank()) {
            return false;
        }
        String operator = normalizeOperator(DialogueDocument.string(condition, "op", "exists"));
        if (operator == null) {
            return false;
        }
        CustomNpcStoredDataAccess.ReadResult result = CustomNpcStoredDataAccess.read(player, contextEntity, scope, key);
        return evaluate(result, operator, DialogueDocument.string(condition, "valueType", "auto"), DialogueDocument.string(condition, "value", ""));
    }

    /**
     * The operator is normalized again because this entry takes raw strings, not only the values
     * test has already checked.
     */
    public static boolean evaluate(CustomNpcStoredDataAccess.ReadResult result, String operator, String valueType, String expected) {
        String op = normalizeOperator(operator);
        if (result == null || op == null
                || result.status() == CustomNpcStoredDataAccess.Status.UNAVAILABLE
                || result.status() == CustomNpcStoredDataAccess.Status.ERROR) {
            return false;
        }
        // A missing key satisfies only not_exists; every other operator, including !=, yields
        // false.
        if (result.status() == CustomNpcStoredDataAccess.Status.MISSING) {
            return "not_exists".equals(op);
        }
        if ("exists".equals(op)) {
            return true;
        }
        if ("not_exists".equals(op)) {
            return false;
        }
        Object actual = result.value();
        // Only numbers and text can be compared. Other stored types fail every operator beyond
        // exists.
        if (!(actual instanceof Number) && !(actual instanceof CharSequence)) {
            return false;
        }

        String mode = normalizeValueType(valueType);
        if (mode == null) {
            return false;
        }
        // Auto picks the mode from the stored value, not the expected text. A stored 5 against "5"
        // compares as numbers, while a stored "5" compares as strings.
        if ("auto".equals(mode)) {
            mode = actual instanceof Number ? "number" : "string";
        }

        // Both sides must parse to finite doubles. "abc", NaN or Infinity on either side makes
        // every operator false, including !=.
        if ("number".equals(mode)) {
            Double actualNumber = finiteDouble(actual);
            Double expectedNumber = finiteDouble(expected);
            return actualNumber != null && expectedNumber != null && compareNumbers(actualNumber, expectedNumber, op);
        }

        // String mode supports only exact, case-sensitive == and !=; ordering operators give
        // false. A number forced into string mode uses String.valueOf, so an Integer 5 becomes "5"
        // but a Double 5 becomes "5.0".
        String actualString = actual instanceof CharSequence sequence ? sequence.toString() : String.valueOf(actual);
        String expectedString = expected == null ? "" : expected;
        return switch (op) {
            case "==" -> actualString.equals(expectedString);
            case "!=" -> !actualString.equals(expectedString);
            default -> false;
        };
    }

    private static boolean compareNumbers(double actual, double expected, String operator) {
        return switch (operator) {
            // Double.compare treats 0.0 and -0.0 as different, so == is false between them.
            case "==" -> Double.compare(actual, expected) == 0;
            case "!=" -> Double.compare(actual, expected) != 0;
            case ">" -> actual > expected;
            case ">=" -> actual >= expected;
            case "<" -> actual < expected;
            case "<=" -> actual <= expected;
            default -> false;
        };
    }

    private static Double finiteDouble(Object value) {
        try {
            // Text is trimmed before parsing, so " 3.5 " parses. A null becomes "null" through
            // String.valueOf, which fails to parse and yields null.
            double parsed = value instanceof Number number ? number.doubleValue() : Double.parseDouble(String.valueOf(value).trim());
            return Double.isFinite(parsed) ? parsed : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * normalize turns null into "", which matches no case and so yields null, as in the other
     * normalizers.
     */
    private static String normalizeScope(String value) {
        String clean = normalize(value);
        return switch (clean) {
            case "player", "context_entity", "world" -> clean;
            default -> null;
        };
    }

    private static String normalizeValueType(String value) {
        String clean = normalize(value);
        return switch (clean) {
            case "auto", "string", "number" -> clean;
            default -> null;
        };
    }

    private static String normalizeOperator(String value) {
        String clean = normalize(value);
        return switch (clean) {
            case "exists", "not_exists", "==", "!=", ">", ">=", "<", "<=" -> clean;
            default -> null;
        };
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
