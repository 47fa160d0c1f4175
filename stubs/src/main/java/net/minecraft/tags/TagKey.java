// Stand-in for Minecraft's TagKey: a named tag of a registry; members are bound by the tag loader.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Adds {@code value} to this tag (what loading tag files does). */
    public void bind(T value) {
        MEMBERS.computeIfAbsent(this, ignored -> ConcurrentHashMap.newKeySet()).add(value);
    }

    public boolean contains(T value) {
        return MEMBERS.getOrDefault(this, Set.of()).contains(value);
    }
}
