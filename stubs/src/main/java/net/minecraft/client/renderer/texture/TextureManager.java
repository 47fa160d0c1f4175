// Stand-in for Minecraft's TextureManager: textures registered by ResourceLocation, ticked and released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    public static final ResourceLocation INTENTIONAL_MISSING_TEXTURE = ResourceLocation.withDefaultNamespace("");

    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public synchronized void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /** Registers under "dynamic/<name>_<n>", n counting per name from 1, and returns that location. */
    public synchronized ResourceLocation register(String name, DynamicTexture texture) {
        int count = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, count));
        register(location, texture);
        return location;
    }

    /**
     * Gives null for an unregistered location, unlike Minecraft, which creates a SimpleTexture for
     * it, registers it and returns it.
     */
    public synchronized AbstractTexture getTexture(ResourceLocation location) {
        return byPath.get(location);
    }

    public synchronized AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    public synchronized void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    public synchronized void tick() {
        for (AbstractTexture texture : byPath.values()) {
            if (texture instanceof Tickable tickable) {
                tickable.tick();
            }
        }
    }

    @Override
    public synchronized void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
