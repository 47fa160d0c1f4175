// Stand-in for Minecraft's EntityDataSerializer: how one kind of synced entity value is copied.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
