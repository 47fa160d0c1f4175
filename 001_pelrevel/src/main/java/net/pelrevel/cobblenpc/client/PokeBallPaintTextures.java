/*
 * Turns a paint string into a 64x32 texture by recolouring the solid pixels of a Poké Ball source
 * atlas while keeping each pixel's alpha. Source atlases and generated textures live in two
 * access-ordered LinkedHashMaps capped at 32 entries each, and the least recently used entry is
 * evicted first. An evicted generated texture is released, and reload releases them all and clears
 * both caches and the asset client.
 */
package net.pelrevel.cobblenpc.client;

import java.util.LinkedHashMap;
import java.util.Optional;

import net.pelrevel.cobblenpc.PokeBallPaint;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorTextureImages;
import net.pelrevel.dce.core.api.client.TextureAssetClient;
import net.pelrevel.dce.core.api.client.TexturePixelData;
import net.minecraft.resources.ResourceLocation;

/**
 * Caches Poké Ball source atlases and the painted textures built from them.
 */
final class PokeBallPaintTextures {
    /**
     * Pixels are ARGB in row-major order, 64 wide. A pixel is solid at alpha 26 or more; argb
     * returns the source pixel for paint -1 and otherwise ORs the source alpha onto paint.
     */
    record Atlas(int[] pixels) {
        boolean solid(int pixel) {
            return pixels[pixel] >>> 24 >= 26;
        }

        int argb(int pixel, int paint) {
            return paint == -1
                    ? pixels[pixel]
                    : pixels[pixel] & 0xFF000000 | paint;
        }
    }

    private record Key(ResourceLocation base, String paint) {
    }

    private static final int CACHE_LIMIT = 32;
    /**
     * The true flag turns on access order, so get moves an entry to the end and pollFirstEntry
     * removes the least recently used one.
     */
    private static final LinkedHashMap<ResourceLocation, Optional<Atlas>>
            ATLASES = new LinkedHashMap<>(
                    CACHE_LIMIT,
                    0.75f,
                    true);
    private static final LinkedHashMap<Key, ResourceLocation> TEXTURES =
            new LinkedHashMap<>(
                    CACHE_LIMIT,
                    0.75f,
                    true);
    private static final TextureAssetClient ASSETS =
            DochiRpgMakerClientApi.createTextureAssetClient("pokeball_paint");
    private static long serial;

    private PokeBallPaintTextures() {
    }

    /** Returns the cached 64x32 source atlas, or null if missing or another size. */
    static Atlas atlas(ResourceLocation base) {
        Optional<Atlas> cached = ATLASES.get(base);
        // A wrong-sized image is cached as empty and not read again, but a null from the asset
        // client is not cached and is retried next time.
        if (cached != null) {
            return cached.orElse(null);
        }
        TexturePixelData pixels = ASSETS.pixels(base.toString());
        if (pixels == null) {
            return null;
        }
        Atlas atlas = null;
        if (pixels.width() == 64 && pixels.height() == 32) {
            int[] colors = new int[64 * 32];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = pixels.pixel(
                        i % pixels.width(),
                        i / pixels.width());
            }
            atlas = new Atlas(colors);
        }
        ATLASES.put(base, Optional.ofNullable(atlas));
        if (ATLASES.size() > CACHE_LIMIT) {
            ATLASES.pollFirstEntry();
        }
        return atlas;
    }

    /** Resolves a paint string into a cached dynamic texture, or the base texture. */
    static ResourceLocation resolve(ResourceLocation base, String paint) {
        if (paint.isEmpty()) {
            return base;
        }
        Key key = new Key(base, paint);
        ResourceLocation cached = TEXTURES.get(key);
        if (cached != null) {
            return cached;
        }
        Atlas atlas = atlas(base);
        if (atlas == null) {
            return base;
        }
        // A fresh counter value names each texture, so new ones never reuse an evicted texture's
        // id.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "dochi_cobblemon_editor",
                "dynamic/pokeball_paint_" + serial++);
        int[] colors = PokeBallPaint.decode(paint);
        // Each decoded colour is written onto the atlas pixel at the same index; pixels below the
        // solid threshold get -1 and keep their source colour.
        for (int i = 0; i < colors.length; i++) {
            colors[i] = atlas.argb(
                    i,
                    atlas.solid(i)
                            ? colors[i]
                            : -1);
        }
        EditorTextureImages.upload(id, 64, 32, colors);
        TEXTURES.put(key, id);
        // Once more than 32 textures are held, the least recently used one is removed and its
        // texture released.
        if (TEXTURES.size() > CACHE_LIMIT) {
            EditorTextureImages.release(
                    TEXTURES.pollFirstEntry().getValue());
        }
        return id;
    }

    static void reload() {
        TEXTURES.values().forEach(EditorTextureImages::release);
        TEXTURES.clear();
        ATLASES.clear();
        ASSETS.clear();
    }
}
