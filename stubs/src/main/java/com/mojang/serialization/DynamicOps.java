// Replacement for DataFixerUpper's DynamicOps: how to build and read one data format (JSON, NBT) so codecs can work on any of them.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number value);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    /** The list with the value appended; the list may be empty(). */
    DataResult<T> mergeToList(T list, T value);

    /** The map with the entry added; the map may be empty(). */
    DataResult<T> mergeToMap(T map, T key, T value);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    T remove(T input, String key);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    /** The map's entries with string keys, in order. */
    default DataResult<Map<String, T>> getMapEntries(T input) {
        return getMapValues(input).flatMap(entries -> {
            Map<String, T> result = new LinkedHashMap<>();
            for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                DataResult<String> key = getStringValue(entry.getFirst());
                if (key.isError()) {
                    return DataResult.error(() -> "Map key is not a string: " + entry.getFirst());
                }
                result.put(key.getOrThrow(), entry.getSecond());
            }
            return DataResult.success(result);
        });
    }

    default DataResult<T> get(T input, String key) {
        return getMapEntries(input).flatMap(map -> map.containsKey(key) ? DataResult.success(map.get(key))
                : DataResult.error(() -> "No key " + key + " in " + input));
    }
}
