// Stand-in for Minecraft's DataComponentPatch: the changes (set or removed) an item stack makes to its item's defaults.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(new LinkedHashMap<>());

    /**
     * A map from component id to value, "!id" for a removed component, in any format: written
     * through its NBT form. Components the stand-in has no saved form for are left out.
     */
    public static final com.mojang.serialization.Codec<DataComponentPatch> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(DataComponentPatch input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            T encoded = net.minecraft.nbt.NbtOps.INSTANCE.convertTo(ops, net.minecraft.world.item.ComponentNbt.write(input));
            if (prefix == null || prefix.equals(ops.empty())) {
                return com.mojang.serialization.DataResult.success(encoded);
            }
            return ops.getMapValues(encoded).flatMap(entries -> {
                T merged = prefix;
                for (com.mojang.datafixers.util.Pair<T, T> entry : (Iterable<com.mojang.datafixers.util.Pair<T, T>>) entries::iterator) {
                    com.mojang.serialization.DataResult<T> next = ops.mergeToMap(merged, entry.getFirst(), entry.getSecond());
                    if (next.isError()) {
                        return next;
                    }
                    merged = next.getOrThrow();
                }
                return com.mojang.serialization.DataResult.success(merged);
            });
        }

        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<DataComponentPatch, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            net.minecraft.nbt.Tag tag = ops.convertTo(net.minecraft.nbt.NbtOps.INSTANCE, input);
            if (!(tag instanceof net.minecraft.nbt.CompoundTag compound)) {
                return com.mojang.serialization.DataResult.error(() -> "Not a map: " + input);
            }
            return com.mojang.serialization.DataResult.success(
                    com.mojang.datafixers.util.Pair.of(net.minecraft.world.item.ComponentNbt.read(compound), ops.empty()));
        }

        @Override
        public String toString() {
            return "DataComponentPatch";
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = changes;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** {@code null} when the type is untouched, empty when removed, else the new value. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) changes.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableSet(changes.entrySet());
    }

    public int size() {
        return changes.size();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public DataComponentPatch forget(Predicate<DataComponentType<?>> drop) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>(changes);
        kept.keySet().removeIf(drop);
        // An emptied result is a new object rather than EMPTY, unlike Minecraft, so test it with
        // isEmpty or equals rather than ==.
        return new DataComponentPatch(kept);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && patch.changes.equals(changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + changes;
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            changes.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return changes.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(changes));
        }
    }
}
