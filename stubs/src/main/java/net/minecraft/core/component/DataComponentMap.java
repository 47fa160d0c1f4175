// Stand-in for Minecraft's DataComponentMap: a read-only set of typed item data.
package net.minecraft.core.component;

import java.util.Set;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new SimpleMap(new java.util.LinkedHashMap<>());

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    @Override
    default java.util.Iterator<TypedDataComponent<?>> iterator() {
        java.util.List<TypedDataComponent<?>> entries = new java.util.ArrayList<>();
        for (DataComponentType<?> type : keySet()) {
            entries.add(TypedDataComponent.of(type, get(type)));
        }
        return entries.iterator();
    }

    static Builder builder() {
        return new Builder();
    }

    final class Builder {
        private final java.util.Map<DataComponentType<?>, Object> values = new java.util.LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
            return this;
        }

        public DataComponentMap build() {
            return new SimpleMap(new java.util.LinkedHashMap<>(values));
        }
    }

    record SimpleMap(java.util.Map<DataComponentType<?>, Object> values) implements DataComponentMap {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) values.get(type);
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return java.util.Collections.unmodifiableSet(values.keySet());
        }
    }
}
