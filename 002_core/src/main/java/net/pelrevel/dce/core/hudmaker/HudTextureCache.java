/*
 * Turns texture strings from HUD definitions into resource locations and remembers each result,
 * failures included, per normalized string.
 */
package net.pelrevel.dce.core.hudmaker;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmTextureAssetCache;
import net.minecraft.resources.ResourceLocation;

@Environment(EnvType.CLIENT)
public final class HudTextureCache {
    /**
     * A plain HashMap that may hold null values for strings that failed to parse.
     */
    private final Map<String, ResourceLocation> cache = new HashMap<>();

    /**
     * Backslashes become slashes before lookup, so "gui\\bar.png" and "gui/bar.png" share an
     * entry. Blank input returns null and is not cached. containsKey lets a cached null skip
     * parsing again.
     */
    public ResourceLocation texture(String raw) {
        String key = raw == null ? "" : raw.trim().replace('\\', '/');
        if (key.isBlank()) {
            return null;
        }
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        ResourceLocation parsed = parse(key);
        cache.put(key, parsed);
        return parsed;
    }

    /**
     * Tries in order: the named asset cache, then "namespace:path", then
     * "assets/namespace/textures/...", then the default namespace. "mymod:gui/bar.png" gives
     * mymod:textures/gui/bar.png. "assets/mymod/textures/a.png" gives mymod:textures/a.png.
     * "bar.png" gives cobble_npc_core:textures/bar.png. Characters that fromNamespaceAndPath
     * rejects make it throw, and the result is null.
     */
    private static ResourceLocation parse(String raw) {
        ResourceLocation named = DrmTextureAssetCache.texture(raw);
        if (named != null) {
            return named;
        }
        try {
            if (raw.contains(":")) {
                String[] split = raw.split(":", 2);
                if (split.length == 2 && !split[0].isBlank() && !split[1].isBlank()) {
                    String path = split[1].startsWith("textures/") ? split[1] : "textures/" + split[1];
                    return ResourceLocation.fromNamespaceAndPath(split[0], path);
                }
            }
            if (raw.startsWith("assets/")) {
                String[] split = raw.split("/", 3);
                if (split.length == 3 && !split[1].isBlank() && split[2].startsWith("textures/")) {
                    return ResourceLocation.fromNamespaceAndPath(split[1], split[2]);
                }
            }
            String path = raw.startsWith("textures/") ? raw : "textures/" + raw;
            return ResourceLocation.fromNamespaceAndPath("cobble_npc_core", path);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
