/*
 * Produces ARGB pixel copies of textures, scaled down so the longer side is at most 128 pixels.
 * `DynamicTexture` images are copied at once. Other textures are decoded asynchronously from the
 * resource manager, and callers poll by calling `read` again until a result arrives. Results are
 * kept per texture id in an insertion-ordered cache of at most 32 entries. `clear` drops them and
 * cancels pending decodes.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.pelrevel.dce.core.api.client.TexturePixelData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class CoreTexturePixelReader {
    /**
     * `owner` is the texture object the data was taken from. A cache hit requires the texture
     * manager to still return that same object, so a texture replaced under the same id is read
     * again.
     */
    private record Cached(Object owner, TexturePixelData data) { }

    private final Map<String, Cached> cache = new LinkedHashMap<>();
    private final Map<String, CompletableFuture<TexturePixelData>> pending = new LinkedHashMap<>();

    TexturePixelData read(TextureAssetReference ref) {
        if (ref == null || !ref.available()) return null;
        String id = ref.textureId();
        Minecraft mc = Minecraft.getInstance();
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (mc == null || location == null) return null;
        Object texture = mc.getTextureManager().getTexture(location);
        Cached cached = cache.get(id);
        if (cached != null && cached.owner() == texture) return cached.data();
        if (texture instanceof DynamicTexture dynamic) {
            // Dynamic textures already hold their pixels, so they are copied synchronously without
            // resource I/O.
            NativeImage image = ClientImageCompat.dynamicPixels(dynamic);
            if (image != null) {
                TexturePixelData result = copy(image);
                remember(id, new Cached(texture, result));
                return result;
            }
        }
        CompletableFuture<TexturePixelData> future = pending.get(id);
        if (future == null) {
            // At most 8 decodes run at once. Beyond that the method returns null and the caller
            // has to ask again later. Finished decodes that were never polled again free their
            // slots.
            if (pending.size() >= 8) pending.values().removeIf(CompletableFuture::isDone);
            if (pending.size() >= 8) return null;
            // Textures with no backing resource yield null and start no decode.
            var resource = mc.getResourceManager().getResource(location).orElse(null);
            if (resource == null) return null;
            // Decodes on the common pool. Any exception makes the future complete with null, and
            // that null is then cached like a result until the texture object changes or `clear`
            // runs.
            future = CompletableFuture.supplyAsync(() -> {
                try (var in = resource.open(); NativeImage image = NativeImage.read(in)) {
                    return copy(image);
                } catch (Exception ignored) {
                    return null;
                }
            });
            pending.put(id, future);
        }
        // Polling point: null is returned until the decode finishes, and the finished future is
        // then removed from `pending`.
        if (!future.isDone()) return null;
        pending.remove(id);
        TexturePixelData result = future.getNow(null);
        remember(id, new Cached(texture, result));
        return result;
    }

    private void remember(String id, Cached value) {
        // Evicts in insertion order. Re-putting an existing id keeps its old position, so the
        // oldest first insertion goes first once more than 32 ids are held.
        cache.put(id, value);
        while (cache.size() > 32) cache.remove(cache.keySet().iterator().next());
    }

    private static TexturePixelData copy(NativeImage image) {
        int sw = image.getWidth();
        int sh = image.getHeight();
        // For 512x256, scale is 128/512 = 0.25, giving 128x64. Images of 128 pixels or less keep
        // scale 1 and their size.
        float scale = Math.min(1f, 128f / Math.max(sw, sh));
        int w = Math.max(1, Math.round(sw * scale));
        int h = Math.max(1, Math.round(sh * scale));
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest-neighbour sampling: each target pixel reads source pixel (x/scale,
                // y/scale), clamped to the last row and column.
                int abgr = image.getPixelRGBA(
                        Math.min(sw - 1, (int) (x / scale)),
                        Math.min(sh - 1, (int) (y / scale)));
                // ABGR to ARGB: swap the red and blue channels
                pixels[y * w + x] = (abgr & 0xFF00FF00)
                        | ((abgr & 0x000000FF) << 16)
                        | ((abgr >>> 16) & 0x000000FF);
            }
        }
        return new TexturePixelData(w, h, pixels);
    }

    void clear() {
        cache.clear();
        // `cancel(false)` does not interrupt a decode already running. Its result is simply never
        // collected, because the map entry is gone.
        pending.values().forEach(f -> f.cancel(false));
        pending.clear();
    }
}
