// Stand-in for Minecraft's ResourceKey: a registry name plus an entry name, interned so == works.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.location + " / " + location,
                ignored -> new ResourceKey<>(registry.location, location));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(ResourceLocation location) {
        ResourceLocation root = ResourceLocation.withDefaultNamespace("root");
        return (ResourceKey<net.minecraft.core.Registry<T>>) VALUES.computeIfAbsent(root + " / " + location,
                ignored -> new ResourceKey<>(root, location));
    }

    public ResourceLocation location() {
        return location;
    }

    public ResourceLocation registry() {
        return registryName;
    }

    public boolean isFor(ResourceKey<? extends net.minecraft.core.Registry<?>> registry) {
        return registryName.equals(registry.location());
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
