// Stand-in for NeoForge's DeferredHolder: a named registry entry that is filled in when its register's registration step runs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /** The registered value; fails before the registration step for its registry has run. */
    @Override
    public T get() {
        T current = value;
        if (current == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return current;
    }

    public T value() {
        return get();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    void bind(T registered) {
        this.value = registered;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
