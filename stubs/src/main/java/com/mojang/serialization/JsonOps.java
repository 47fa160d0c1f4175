// Replacement for DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    /** Rebuilds the JSON tree in another format: objects as maps, arrays as lists, primitives as numbers, booleans or strings. */
    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input == null || input.isJsonNull()) {
            return outOps.empty();
        }
        if (input.isJsonObject()) {
            return outOps.createMap(input.getAsJsonObject().entrySet().stream()
                    .map(entry -> Pair.of(outOps.createString(entry.getKey()), convertTo(outOps, entry.getValue()))));
        }
        if (input.isJsonArray()) {
            return outOps.createList(StreamSupport.stream(input.getAsJsonArray().spliterator(), false)
                    .map(element -> convertTo(outOps, element)));
        }
        JsonPrimitive primitive = input.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return outOps.createBoolean(primitive.getAsBoolean());
        }
        // Numbers map differently from DataFixerUpper here: text with a point or exponent always
        // becomes a double, so 1.0 gives a double where the library, which tests for an exact
        // whole value, gives a byte; whole numbers become int or long, never the byte or short the
        // library picks for small values such as 5.
        if (primitive.isNumber()) {
            Number number = primitive.getAsNumber();
            String text = primitive.getAsString();
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return outOps.createDouble(number.doubleValue());
            }
            long value = number.longValue();
            if (value == (int) value) {
                return outOps.createInt((int) value);
            }
            return outOps.createLong(value);
        }
        return outOps.createString(primitive.getAsString());
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive()) {
            JsonPrimitive primitive = input.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return DataResult.success(primitive.getAsNumber());
            }
            if (primitive.isBoolean()) {
                return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
            }
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive()) {
            JsonPrimitive primitive = input.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return DataResult.success(primitive.getAsBoolean());
            }
            if (primitive.isNumber()) {
                return DataResult.success(primitive.getAsNumber().byteValue() != 0);
            }
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // Any non-boolean primitive passes, so the number 5 reads as the string "5";
        // DataFixerUpper's plain JsonOps accepts only string primitives and fails on numbers.
        if (input != null && input.isJsonPrimitive() && !input.getAsJsonPrimitive().isBoolean()) {
            return DataResult.success(input.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<JsonElement> mergeToList(JsonElement list, JsonElement value) {
        if (list != null && !list.isJsonArray() && !list.isJsonNull()) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list);
        }
        JsonArray result = new JsonArray();
        if (list != null && list.isJsonArray()) {
            result.addAll(list.getAsJsonArray());
        }
        result.add(value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        if (map != null && !map.isJsonObject() && !map.isJsonNull()) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        }
        // Through the check above, number keys are accepted and stored by their text, where the
        // library fails them as not strings.
        DataResult<String> name = getStringValue(key);
        if (name.isError()) {
            return DataResult.error(() -> "key is not a string: " + key);
        }
        JsonObject result = new JsonObject();
        if (map != null && map.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : map.getAsJsonObject().entrySet()) {
                result.add(entry.getKey(), entry.getValue());
            }
        }
        result.add(name.getOrThrow(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input == null || !input.isJsonObject()) {
            return DataResult.error(() -> "Not a JSON object: " + input);
        }
        return DataResult.success(input.getAsJsonObject().entrySet().stream()
                .map(entry -> Pair.of((JsonElement) new JsonPrimitive(entry.getKey()),
                        entry.getValue() instanceof JsonNull ? null : entry.getValue())));
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject result = new JsonObject();
        map.forEach(entry -> result.add(entry.getFirst().getAsString(), entry.getSecond()));
        return result;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input != null && input.isJsonArray()) {
            return DataResult.success(StreamSupport.stream(input.getAsJsonArray().spliterator(), false)
                    .map(element -> element instanceof JsonNull ? null : element));
        }
        return DataResult.error(() -> "Not a JSON array: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray result = new JsonArray();
        input.forEach(result::add);
        return result;
    }

    @Override
    public JsonElement remove(JsonElement input, String key) {
        if (input != null && input.isJsonObject()) {
            JsonObject result = input.getAsJsonObject().deepCopy();
            result.remove(key);
            return result;
        }
        return input;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
