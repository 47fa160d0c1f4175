// Replacement for DataFixerUpper's RecordCodecBuilder: builds a codec for a record from codecs for its fields and their getters.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of record O: its map codec and how to read it from an O. {@code create} hands the
 * builder an {@link Instance}; {@code instance.group(fields...).apply(instance, constructor)}
 * gives the record's map codec, which reads every field and passes them to the constructor.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends MapCodec<O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends MapCodec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    /** The record codec over the given fields; {@code constructor} gets their decoded values in order. */
    private static <O> MapCodec<O> record(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> value = fields.get(i).codec.decode(ops, input);
                    // Decoding stops at the first field that fails and returns only its message,
                    // while DataFixerUpper's record codec joins the messages of every failing
                    // field.
                    if (value.isError()) {
                        return DataResult.error(() -> value.error().orElseThrow().message());
                    }
                    values[i] = value.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Void> encode(O input, DynamicOps<T> ops, Map<String, T> output) {
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Void> written = field.encodeFrom(input, ops, output);
                    if (written.isError()) {
                        return written;
                    }
                }
                return DataResult.success(null);
            }
        };
    }

    private <T> DataResult<Void> encodeFrom(O input, DynamicOps<T> ops, Map<String, T> output) {
        return codec.encode(getter.apply(input), ops, output);
    }

    /** Hands out the field groups of one record. */
    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * Groups of one to four fields are offered here, while DataFixerUpper's Instance offers
         * groups of up to sixteen.
         */
        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) {
            return new P1<>(f1);
        }

        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
            return new P2<>(f1, f2);
        }

        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3) {
            return new P3<>(f1, f2, f3);
        }

        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }
    }

    public record P1<O, T1>(RecordCodecBuilder<O, T1> f1) {
        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, Function<T1, O> function) {
            // The instance argument is ignored in this stub, while DataFixerUpper builds the
            // record codec through it as the applicative.
            return record(List.of(f1), values -> function.apply((T1) values[0]));
        }
    }

    public record P2<O, T1, T2>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, BiFunction<T1, T2, O> function) {
            return record(List.of(f1, f2), values -> function.apply((T1) values[0], (T2) values[1]));
        }
    }

    public record P3<O, T1, T2, T3>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
            RecordCodecBuilder<O, T3> f3) {
        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, Function3<T1, T2, T3, O> function) {
            return record(List.of(f1, f2, f3), values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2]));
        }
    }

    public record P4<O, T1, T2, T3, T4>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
            RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) {
        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, Function4<T1, T2, T3, T4, O> function) {
            return record(List.of(f1, f2, f3, f4), values -> function.apply((T1) values[0], (T2) values[1],
                    (T3) values[2], (T4) values[3]));
        }
    }
}
