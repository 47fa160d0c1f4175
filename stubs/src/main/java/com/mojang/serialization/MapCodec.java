// Replacement for DataFixerUpper's MapCodec: encodes a value as some fields of a map, so several of them can make up one record.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Reads the value from the map's fields (by name). */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes the value's fields into {@code output}. */
    public abstract <T> DataResult<Void> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    /** This map codec as a whole-value codec: the value becomes a map of its fields. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> fields = new LinkedHashMap<>();
                DataResult<Void> written = self.encode(input, ops, fields);
                if (written.isError()) {
                    return DataResult.error(() -> written.error().orElseThrow().message());
                }
                T result = prefix;
                for (Map.Entry<String, T> field : fields.entrySet()) {
                    DataResult<T> merged = ops.mergeToMap(result, ops.createString(field.getKey()), field.getValue());
                    if (merged.isError()) {
                        return merged;
                    }
                    result = merged.getOrThrow();
                }
                return fields.isEmpty() && prefix.equals(ops.empty()) ? DataResult.success(ops.emptyMap())
                        : DataResult.success(result);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapEntries(input).flatMap(fields -> self.decode(ops, fields))
                        .map(value -> Pair.of(value, input));
            }

            @Override
            public String toString() {
                return "MapCodec[" + self + "]";
            }
        };
    }

    /** A required field holding a value of the element codec. */
    static <A> MapCodec<A> field(String name, Codec<A> element) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                return element.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Void> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return element.encodeStart(ops, input).map(value -> {
                    output.put(name, value);
                    return null;
                });
            }

            @Override
            public String toString() {
                return name + ":" + element;
            }
        };
    }
}
