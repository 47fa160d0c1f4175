// Stand-in for Minecraft's MappedRegistry: a registry kept in maps, in registration order, with optional default entry.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    /** Old ids that name another entry (NeoForge's registry aliases). */
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** With a {@code defaultKey}, unknown ids resolve to that entry, like the item and block registries. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // There is no frozen check here, so registering late still succeeds, whereas Minecraft's
        // frozen registries throw.
        if (byLocation.containsKey(entryKey.location())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        toId.put(value, byId.size());
        byId.add(value);
        return holder;
    }

    /** Makes {@code from} name the entry registered as {@code to}; an id that is registered itself wins. */
    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    /** The id an alias leads to, following chains of aliases; an unaliased id stays as it is. */
    private ResourceLocation resolve(ResourceLocation id) {
        Set<ResourceLocation> seen = new LinkedHashSet<>();
        while (id != null && !byLocation.containsKey(id) && aliases.containsKey(id) && seen.add(id)) {
            id = aliases.get(id);
        }
        return id;
    }

    private T defaultValue() {
        Holder.Reference<T> holder = defaultKey == null ? null : byLocation.get(defaultKey);
        return holder == null ? null : holder.value();
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(resolve(id));
        return holder != null ? holder.value() : defaultValue();
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? defaultValue() : get(entryKey.location());
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Integer id = toId.get(value);
        // An unregistered value gives -1 even when a default key is set, whereas Minecraft's
        // defaulted registries return the default entry's id.
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : defaultValue();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(resolve(id));
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return byLocation.containsKey(entryKey.location());
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        // The result is a fresh, modifiable copy that edits cannot write back into, whereas
        // Minecraft returns an unmodifiable view.
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byLocation.values()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(holder.key(), holder.value()));
        }
        return entries;
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> keys = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byLocation.values()) {
            keys.add(holder.key());
        }
        return keys;
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(resolve(id)));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byLocation.get(entryKey.location()));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byLocation.values()).stream();
    }

    @Override
    public int size() {
        return byLocation.size();
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(byId).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
