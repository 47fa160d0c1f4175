/*
 * Turns a texture id into a downscaled ARGB pixel array and caches up to 32 results, each tagged
 * with the texture object it came from, so a replaced texture forces a re-read. Dynamic textures
 * that expose an image are copied at once. Others are decoded from their resource on a background
 * future, with at most 8 pending, and a later read with the same id collects the result. Callers
 * must therefore poll and accept null meanwhile.
 */
package net.pelrevel.dce.core.client;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.pelrevel.dce.core.api.client.TexturePixelData;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

@Environment(EnvType.CLIENT)
final class CoreTexturePixelReader {
    @Environment(EnvType.CLIENT)
    private record Cached(Object owner, TexturePixelData data) {}

    /**
     * Insertion order lets remember evict the first-inserted id. Re-putting an existing id keeps
     * its position.
     */
    private final Map<String, Cached> cache = new LinkedHashMap<>();
    private final Map<String, CompletableFuture<TexturePixelData>> pending = new LinkedHashMap<>();

    TexturePixelData read(TextureAssetReference ref) {
        if (ref == null || !ref.available()) return null;
        String id = ref.textureId();
        class_310 mc = class_310.method_1551();
        class_2960 location = class_2960.method_12829(id);
        if (mc == null || location == null) return null;
        Object texture = mc.method_1531().method_4619(location);
        Cached cached = cache.get(id);
        // Identity is compared against the texture currently registered for the id.
        if (cached != null && cached.owner() == texture) return cached.data();
        if (texture instanceof class_1043 dynamic) {
            class_1011 image = ClientImageCompat.dynamicPixels(dynamic);
            if (image != null) {
                TexturePixelData result = copy(image);
                remember(id, new Cached(texture, result));
                return result;
            }
        }
        // Otherwise decode the resource off-thread and pick up the result on a later call
        CompletableFuture<TexturePixelData> future = pending.get(id);
        if (future == null) {
            // When the map is full, finished futures are dropped first. If 8 are still running,
            // this call returns null instead of queueing more.
            if (pending.size() >= 8) pending.values().removeIf(CompletableFuture::isDone);
            if (pending.size() >= 8) return null;
            class_3298 resource = mc.method_1478().method_14486(location).orElse(null);
            if (resource == null) return null;
            // Any decode failure yields null. That null is cached below, so a broken resource is
            // not decoded again until its texture object changes or clear runs.
            future = CompletableFuture.supplyAsync(() -> {
                try {
                    try (InputStream in = resource.method_14482(); class_1011 image = class_1011.method_4309(in)) {
                        return copy(image);
                    }
                } catch (Exception e) { return null; }
            });
            pending.put(id, future);
        }
        // The id stays pending until some call finds the future done. The texture seen by that
        // call tags the cached result.
        if (!future.isDone()) return null;
        pending.remove(id);
        TexturePixelData result = future.getNow(null);
        remember(id, new Cached(texture, result));
        return result;
    }

    private void remember(String id, Cached value) {
        cache.put(id, value);
        while (cache.size() > 32) cache.remove(cache.keySet().iterator().next());
    }

    private static TexturePixelData copy(class_1011 image) {
        int sw = image.method_4307();
        int sh = image.method_4323();
        // Scaling never enlarges. A 512x256 image gives scale 0.25 and a 128x64 output, while a
        // 64x32 image stays 64x32.
        float scale = Math.min(1.0F, 128.0F / Math.max(sw, sh));
        int w = Math.max(1, Math.round(sw * scale));
        int h = Math.max(1, Math.round(sh * scale));
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // This is nearest-sample: output x maps to source x/scale, clamped to the last
                // column or row.
                int abgr = image.method_4315(Math.min(sw - 1, (int)(x / scale)), Math.min(sh - 1, (int)(y / scale)));
                // Swap red and blue channels (ABGR -> ARGB)
                pixels[y * w + x] = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >>> 16) & 0xFF);
            }
        }
        return new TexturePixelData(w, h, pixels);
    }

    void clear() {
        cache.clear();
        // cancel(false) does not interrupt a decode already running; its result is simply never
        // collected.
        pending.values().forEach(f -> f.cancel(false));
        pending.clear();
    }
}
