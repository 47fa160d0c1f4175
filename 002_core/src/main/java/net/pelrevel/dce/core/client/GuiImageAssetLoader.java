/*
 * Resolves GUI image paths to textures and draws them with crop, fit, tiling, opacity and blur.
 * texture() tries a bundled resource first, then DrmTextureAssetCache, then a file on disk. Disk
 * files are decoded on a shared two-thread pool and handed to the client thread through
 * Minecraft.execute, where they are registered as a DynamicTexture. All instance methods lock the
 * loader and share the textures and sizes maps, which a caller may pass in, plus the in-flight
 * loading set and the missingUntil retry deadlines. clear() bumps generation so that decodes still
 * running drop their result. The static draw methods use only the texture and size handed to them,
 * plus a thread-local tile policy.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.layout.ComponentTileRatio;
import net.pelrevel.dce.core.layout.LayoutAssetService;
import net.pelrevel.dce.core.layout.LayoutImageFit;
import net.pelrevel.dce.core.layout.SpriteRenderPolicy;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class GuiImageAssetLoader {
    /**
     * Short backoff after a lookup miss or a rejected decode submission, and also the minimum for
     * any backoff set in finishFailure.
     */
    private static final long MISSING_RETRY_MILLIS = 2_000L;
    /**
     * Long backoff after a file fails the size, decode or dimension checks, or after registration
     * throws.
     */
    private static final long INVALID_RETRY_MILLIS = TimeUnit.MINUTES.toMillis(5L);
    /**
     * Cap on the file-backed textures kept registered. It is also the decode queue capacity, so at
     * most 64 tasks wait behind the two running workers.
     */
    private static final int MAX_OWNED_TEXTURES = 64;

    /**
     * Shared by every loader instance. AbortPolicy makes execute throw RejectedExecutionException
     * once the queue is full, and submitDecode turns that into false.
     */
    private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_OWNED_TEXTURES),
            runnable -> {
                Thread thread = new Thread(runnable, "drm-gui-image-decoder");
                // Daemon threads, so decodes still pending do not keep the JVM alive at exit.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Maps image key to texture location and may be shared with the caller, so entries put here
     * are visible outside this loader.
     */
    private final Map<String, ResourceLocation> textures;
    /**
     * Maps image key to {width, height}; size() hands out copies of these arrays.
     */
    private final Map<String, int[]> sizes;
    /**
     * Sanitized once and built into every registered texture name, so loaders with different
     * prefixes register different names for the same key.
     */
    private final String cachePrefix;
    /**
     * Keys with a decode in flight; a key stays here until registerDynamic or finishFailure
     * removes it, which blocks duplicate scheduling.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Maps key to an epoch-millis deadline; before it, texture() returns null without repeating
     * the lookup.
     */
    private final Map<String, Long> missingUntil = new HashMap<>();
    /**
     * Holds only the textures this loader registered and must release. It is access-ordered, and
     * here entries move only on put in registerDynamic, so the first key iterated is the oldest
     * registration.
     */
    private final Map<String, ResourceLocation> ownedTextures = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Incremented by clear(). Decode tasks capture it when scheduled and discard their result if
     * it has changed since.
     */
    private long generation;

    GuiImageAssetLoader(String cachePrefix) {
        this(cachePrefix, new HashMap<>(), new HashMap<>());
    }

    /**
     * A null map is replaced with a fresh one; a non-null map is kept by reference, so the caller
     * shares the cache state.
     */
    GuiImageAssetLoader(String cachePrefix, Map<String, ResourceLocation> textures, Map<String, int[]> sizes) {
        this.cachePrefix = sanitizeCachePart(cachePrefix);
        this.textures = textures == null ? new HashMap<>() : textures;
        this.sizes = sizes == null ? new HashMap<>() : sizes;
    }

    /**
     * Returns a ready texture, or null while loading or missing, so callers ask again on later
     * frames. A path with a resource form that is neither loaded nor in the DRM cache only gets
     * the short backoff; only paths with no resource form reach the disk lookup.
     */
    synchronized ResourceLocation texture(String imagePath) {
        String key = LayoutAssetService.imageKey(imagePath);
        if (key.isBlank()) {
            return null;
        }
        ResourceLocation resource = resourceLocationForImage(imagePath);
        ResourceLocation cached = textures.get(key);
        // The fast path needs both a matching cached location and a size, so a size dropped by
        // invalidate or retryMissing forces the resource check again.
        if (resource != null && resource.equals(cached) && sizes.containsKey(key)) {
            return cached;
        }
        if (resource != null && ClientImageCompat.hasResource(resource)) {
            textures.put(key, resource);
            int[] resourceSize = ClientImageCompat.pngDimensions(resource);
            // When the PNG dimensions cannot be read, 256×256 is assumed, the same default
            // drawFitted uses.
            sizes.put(key, resourceSize == null ? new int[]{256, 256} : resourceSize);
            missingUntil.remove(key);
            return resource;
        }
        // The DRM cache is asked on every call before the local cache, so its texture overwrites
        // any earlier entry for this key.
        ResourceLocation drmTexture = DrmTextureAssetCache.texture(imagePath);
        if (drmTexture != null) {
            textures.put(key, drmTexture);
            int[] drmSize = DrmTextureAssetCache.size(imagePath);
            // With no DRM size, the sizes map keeps its old entry or none, and size() then asks
            // the DRM cache itself.
            if (drmSize != null) {
                sizes.put(key, drmSize);
            }
            return drmTexture;
        }
        // Reached only when neither a resource nor a DRM texture exists; this returns a texture
        // registerDynamic put here earlier, or one a caller placed in the shared map.
        cached = textures.get(key);
        if (cached != null) {
            return cached;
        }
        if (loading.contains(key) || missingUntil.getOrDefault(key, 0L) > System.currentTimeMillis()) {
            return null;
        }
        if (resource != null) {
            missingUntil.put(key, System.currentTimeMillis() + MISSING_RETRY_MILLIS);
            return null;
        }
        Path file = resolveImagePath(imagePath);
        // scheduleFile adds the key to loading, so later calls stop at the in-flight check until
        // the decode ends.
        if (file != null && Files.isRegularFile(file)) {
            scheduleFile(key, file);
            return null;
        }
        // No file was found, so the lookup is repeated only after two seconds.
        missingUntil.put(key, System.currentTimeMillis() + MISSING_RETRY_MILLIS);
        return null;
    }

    /**
     * Returns a copy so callers cannot change the cached size; arrays shorter than two are
     * ignored, and the DRM lookup may still return null.
     */
    synchronized int[] size(String imagePath) {
        int[] value = sizes.get(LayoutAssetService.imageKey(imagePath));
        if (value != null && value.length >= 2) {
            return new int[] {value[0], value[1]};
        }
        int[] drmSize = DrmTextureAssetCache.size(imagePath);
        return drmSize == null ? null : drmSize;
    }

    /**
     * Drops an entry this loader does not own, so the next texture() call looks the key up again.
     * A file texture it registered stays cached and registered; only its backoff is cleared.
     */
    synchronized void invalidate(String imagePath) {
        String key = LayoutAssetService.imageKey(imagePath);
        if (key.isBlank()) {
            return;
        }
        ResourceLocation cached = textures.get(key);
        if (cached == null || !ownedTextures.containsValue(cached)) {
            textures.remove(key);
            sizes.remove(key);
        }
        missingUntil.remove(key);
    }

    /**
     * Keeps only the file-backed entries this loader owns and clears every backoff, so all other
     * keys are looked up fresh; decodes in flight are left alone.
     */
    synchronized void retryMissing() {
        Set<String> retained = new HashSet<>(ownedTextures.keySet());
        textures.keySet().retainAll(retained);
        sizes.keySet().retainAll(retained);
        missingUntil.clear();
    }

    synchronized void clear() {
        // Bumped first so decodes that finish after this point close their image instead of
        // registering it.
        generation += 1L;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // Iterates over a copy, and a failed release does not stop the others.
            for (ResourceLocation location : Set.copyOf(ownedTextures.values())) {
                try {
                    minecraft.getTextureManager().release(location);
                } catch (RuntimeException ignored) {
                    // Release failures are ignored; the remaining state is still cleared.
                }
            }
        }
        ownedTextures.clear();
        textures.clear();
        sizes.clear();
        // Needed because stale results return before touching loading; without this, keys in
        // flight at clear time would stay blocked.
        loading.clear();
        missingUntil.clear();
    }

    /**
     * Called from texture() with the lock already held; add returns false when a decode for the
     * key is already in flight.
     */
    private synchronized void scheduleFile(String key, Path file) {
        if (!loading.add(key)) {
            return;
        }
        long scheduledGeneration = generation;
        // The task runs on a decoder thread without the loader lock. It touches only the file and
        // the image, and reaches shared state only through the synchronized finishFailure or
        // through registerDynamic on the client thread.
        if (!submitDecode(() -> {
            try {
                long bytes = Files.size(file);
                // Files under 24 bytes or over 8 MiB are rejected before reading, so a 10 MiB file
                // gets the five-minute backoff; an IOException from Files.size takes the same
                // route.
                if (bytes < 24L || bytes > 8L * 1024L * 1024L) {
                    throw new IOException("invalid GUI image byte size: " + bytes);
                }
            } catch (IOException exception) {
                finishFailure(key, scheduledGeneration, INVALID_RETRY_MILLIS);
                return;
            }
            try (InputStream input = Files.newInputStream(file)) {
                // The decoded image has to be closed on each rejection below; once it is passed to
                // registerDynamic, that method owns it.
                NativeImage image = ClientImageCompat.read(input);
                int width = ClientImageCompat.width(image);
                int height = ClientImageCompat.height(image);
                if (width < 1 || height < 1 || width > 4096 || height > 4096
                        || (long) width * height > 4_194_304L * 4L) {
                    image.close();
                    finishFailure(key, scheduledGeneration, INVALID_RETRY_MILLIS);
                    return;
                }
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft == null) {
                    image.close();
                    finishFailure(key, scheduledGeneration, INVALID_RETRY_MILLIS);
                    return;
                }
                // Registration with the texture manager is deferred to the client thread.
                minecraft.execute(() -> registerDynamic(key, image, scheduledGeneration));
            } catch (IOException | LinkageError | RuntimeException exception) {
                finishFailure(key, scheduledGeneration, INVALID_RETRY_MILLIS);
            }
        })) {
            // Queue full: the key is released with the short backoff, so it is retried about two
            // seconds later.
            finishFailure(key, scheduledGeneration, MISSING_RETRY_MILLIS);
        }
    }

    /**
     * Runs on the client thread. A stale generation only closes the image, because clear() already
     * emptied loading.
     */
    private synchronized void registerDynamic(String key, NativeImage image, long scheduledGeneration) {
        if (scheduledGeneration != generation) {
            image.close();
            return;
        }
        try {
            sizes.put(key, new int[]{ClientImageCompat.width(image), ClientImageCompat.height(image)});
            // The name is "dochi_rpg_maker/<prefix>/<sanitized key>_file"; prefix "menu" with key
            // "gui/bg.png" gives "dochi_rpg_maker/menu/gui/bg.png_file".
            ResourceLocation location = Minecraft.getInstance().getTextureManager().register(
                    "dochi_rpg_maker/" + cachePrefix + "/" + sanitizeCachePart(key) + "_file",
                    new DynamicTexture(image));
            // The returned location can differ from an earlier one for the same key; the older one
            // is then released so it is not left registered.
            ResourceLocation previous = ownedTextures.put(key, location);
            if (previous != null && !previous.equals(location)) {
                Minecraft.getInstance().getTextureManager().release(previous);
            }
            textures.put(key, location);
            missingUntil.remove(key);
            pruneOwnedTextures();
        } catch (LinkageError | RuntimeException exception) {
            // On failure the image is closed and a five-minute backoff set, while the finally
            // block still frees the key from loading.
            image.close();
            missingUntil.put(key, System.currentTimeMillis() + INVALID_RETRY_MILLIS);
        } finally {
            loading.remove(key);
        }
    }

    /**
     * Results from before a clear() are ignored. The backoff is never under two seconds; callers
     * pass either the two-second or the five-minute value.
     */
    private synchronized void finishFailure(String key, long scheduledGeneration, long retryMillis) {
        if (scheduledGeneration != generation) {
            return;
        }
        loading.remove(key);
        missingUntil.put(key, System.currentTimeMillis() + Math.max(MISSING_RETRY_MILLIS, retryMillis));
    }

    /**
     * Runs under the lock from registerDynamic. A 65th registration evicts the oldest key, drops
     * its textures and sizes entries and releases it, so its next texture() call starts the lookup
     * over.
     */
    private void pruneOwnedTextures() {
        while (ownedTextures.size() > MAX_OWNED_TEXTURES) {
            String eldestKey = ownedTextures.keySet().iterator().next();
            ResourceLocation eldest = ownedTextures.remove(eldestKey);
            textures.remove(eldestKey);
            sizes.remove(eldestKey);
            if (eldest != null) {
                Minecraft.getInstance().getTextureManager().release(eldest);
            }
        }
    }

    private static boolean submitDecode(Runnable task) {
        try {
            DECODER.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            // A transient bounded queue miss is retryable. Record a missing backoff at the caller.
            return false;
        }
    }

    /**
     * Tries, in order: the path as an absolute file, namespaced assets under the game directory
     * and then the editor root, the path relative to the game directory, and finally relative to
     * the editor root. The first regular file wins, and a null from DochiSafePaths skips that
     * candidate.
     */
    private Path resolveImagePath(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return null;
        }
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null && Files.isRegularFile(direct)) {
            return direct;
        }
        Path gameRoot = gameDirectory();
        ResourceLocation resource = resourceLocationForImage(clean);
        if (resource != null) {
            Path found = resolveNamespacedTexturePath(gameRoot, resource.getNamespace(), resource.getPath());
            if (found != null) {
                return found;
            }
        }
        Path candidate = DochiSafePaths.resolve(gameRoot, clean);
        if (candidate != null && Files.isRegularFile(candidate)) {
            return candidate;
        }
        candidate = DochiSafePaths.resolve(DochiEditorPaths.editorRoot(gameRoot), clean);
        return candidate != null && Files.isRegularFile(candidate) ? candidate : null;
    }

    private Path resolveNamespacedTexturePath(Path gameRoot, String namespace, String texturePath) {
        // Game-directory assets take precedence over editor assets for the same namespace and
        // path.
        Path found = resolveNamespacedTextureUnder(gameRoot.resolve("assets"), namespace, texturePath);
        if (found != null) {
            return found;
        }
        found = resolveNamespacedTextureUnder(DochiEditorPaths.editorRoot(gameRoot).resolve("assets"), namespace, texturePath);
        if (found != null) {
            return found;
        }
        return null;
    }

    private Path resolveNamespacedTextureUnder(Path assetsRoot, String namespace, String texturePath) {
        try {
            Path candidate = DochiSafePaths.resolve(assetsRoot.resolve(namespace), texturePath);
            return candidate != null && Files.isRegularFile(candidate) ? candidate : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Three forms are accepted. "ns:gui/bg.png" gives (ns, "textures/gui/bg.png").
     * "assets/ns/textures/gui/bg.png" gives (ns, "textures/gui/bg.png"). A bare "textures/..."
     * path gives namespace cobble_npc_core. Anything else, or input that fromNamespaceAndPath rejects,
     * gives null.
     */
    static ResourceLocation resourceLocationForImage(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return null;
        }
        try {
            if (clean.contains(":")) {
                // The split limit of 2 keeps any later colons in the path. A blank side falls
                // through, so ":gui/bg.png" ends up returning null at the textures/ check.
                String[] split = clean.split(":", 2);
                if (!split[0].isBlank() && !split[1].isBlank()) {
                    return ResourceLocation.fromNamespaceAndPath(split[0], normalizeTexturePath(split[1]));
                }
            }
            if (clean.startsWith("assets/")) {
                // "assets/ns/textures/gui/bg.png" splits into ["assets", "ns",
                // "textures/gui/bg.png"], while "assets/ns" has only two parts and gives null.
                String[] split = clean.split("/", 3);
                if (split.length == 3 && !split[1].isBlank()) {
                    return ResourceLocation.fromNamespaceAndPath(split[1], normalizeTexturePath(split[2]));
                }
            }
            if (!clean.startsWith("textures/")) {
                return null;
            }
            return ResourceLocation.fromNamespaceAndPath("cobble_npc_core", clean);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Strips leading slashes and adds "textures/" when absent, so "/gui/bg.png" becomes
     * "textures/gui/bg.png".
     */
    private static String normalizeTexturePath(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        return clean.startsWith("textures/") ? clean : "textures/" + clean;
    }

    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance, the working directory stands in as the game root.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private static String sanitizeCachePart(String value) {
        // Lowercases and turns any character outside a-z, 0-9, '_', '.', '/' and '-' into '_', so
        // "My Menu" becomes "my_menu"; null or blank becomes "image".
        String clean = value == null ? "image" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        return clean.isBlank() ? "image" : clean;
    }

    static void drawFitted(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int width,
            int height,
            int[] size,
            boolean cropEnabled,
            int cropX,
            int cropY,
            int cropW,
            int cropH,
            String imageFit) {
        // Same drawing with a coordinate scale of 1.
        drawFitted(graphics, texture, x, y, width, height, size, cropEnabled, cropX, cropY, cropW, cropH, imageFit, 1D);
    }

    static void drawFitted(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int width,
            int height,
            int[] size,
            boolean cropEnabled,
            int cropX,
            int cropY,
            int cropW,
            int cropH,
            String imageFit,
            double coordinateScale) {
        if (graphics == null || texture == null || width <= 0 || height <= 0) {
            return;
        }
        // A missing size falls back to 256×256. In contain mode, a 200×100 source in a 100×100 box
        // gives scale 0.5, a 100×50 draw and a 25-pixel vertical offset; any fit other than tile
        // and contain stretches the source region over the whole box.
        int sourceW = Math.max(1, size != null && size.length >= 2 ? size[0] : 256);
        int sourceH = Math.max(1, size != null && size.length >= 2 ? size[1] : 256);
        int sx = 0;
        int sy = 0;
        int sw = sourceW;
        int sh = sourceH;
        // The crop is used only when both its width and height are positive, and it is clamped
        // into the source: on a 64×64 source, crop x 60 with width 20 gives sx 60 and sw 4.
        if (cropEnabled && cropW > 0 && cropH > 0) {
            sx = clamp(cropX, 0, Math.max(0, sourceW - 1));
            sy = clamp(cropY, 0, Math.max(0, sourceH - 1));
            sw = clamp(cropW, 1, Math.max(1, sourceW - sx));
            sh = clamp(cropH, 1, Math.max(1, sourceH - sy));
        }
        // Tiling repeats the cropped region and skips the contain and stretch sizing below.
        if (LayoutImageFit.from(imageFit) == LayoutImageFit.TILE) {
            drawTiled(graphics, texture, x, y, width, height, sx, sy, sw, sh, sourceW, sourceH, coordinateScale);
            return;
        }
        int dx = x;
        int dy = y;
        int dw = Math.max(1, width);
        int dh = Math.max(1, height);
        if ("contain".equals(LayoutImageFit.normalize(imageFit))) {
            double scale = Math.min((double) dw / sw, (double) dh / sh);
            int fittedW = Math.max(1, (int) Math.round(sw * scale));
            int fittedH = Math.max(1, (int) Math.round(sh * scale));
            dx += Math.max(0, (dw - fittedW) / 2);
            dy += Math.max(0, (dh - fittedH) / 2);
            dw = Math.min(dw, fittedW);
            dh = Math.min(dh, fittedH);
        }
        // The last two arguments are the full texture size, which blit needs to turn the source
        // rectangle into UVs.
        graphics.blit(texture, dx, dy, dw, dh, sx, sy, sw, sh, sourceW, sourceH);
    }

    /**
     * Per thread; set only inside withTilePolicy and read by drawTiled.
     */
    private static final ThreadLocal<SpriteRenderPolicy> TILE_POLICY = new ThreadLocal<>();

    static SpriteRenderPolicy currentTilePolicy() {
        return TILE_POLICY.get();
    }

    static SpriteRenderPolicy componentTilePolicy(SpriteRenderPolicy base, JsonObject source) {
        // The tile ratios come from the JSON source, falling back to base's ratios, or to the
        // defaults when base is null, and are then applied to base.
        ComponentTileRatio fallback = base == null
                ? ComponentTileRatio.defaults()
                : new ComponentTileRatio(base.tileWidthRatio(), base.tileHeightRatio());
        return ComponentTileRatio.from(source, fallback).apply(base);
    }

    /**
     * Installs the policy only while draw runs and restores the previous one even if draw throws,
     * so nested calls stack correctly.
     */
    static void withTilePolicy(SpriteRenderPolicy policy, Runnable draw) {
        SpriteRenderPolicy previous = TILE_POLICY.get();
        TILE_POLICY.set(policy);
        try {
            draw.run();
        } finally {
            if (previous == null) {
                TILE_POLICY.remove();
            } else {
                TILE_POLICY.set(previous);
            }
        }
    }

    static void drawTiled(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int width,
            int height,
            int sx,
            int sy,
            int sw,
            int sh,
            int sourceWidth,
            int sourceHeight,
            double coordinateScale) {
        if (graphics == null || texture == null || width <= 0 || height <= 0 || sw <= 0 || sh <= 0) {
            return;
        }
        // A non-finite scale becomes 1 and a non-positive one 0.001. Scale 2 with policy ratios
        // 0.5 and 1 gives scaleX 1 and scaleY 2; with no policy both ratios count as 1.
        double tileScale = Double.isFinite(coordinateScale) ? Math.max(0.001D, coordinateScale) : 1D;
        SpriteRenderPolicy policy = TILE_POLICY.get();
        double scaleX = tileScale * (policy == null ? 1D : policy.tileWidthRatio());
        double scaleY = tileScale * (policy == null ? 1D : policy.tileHeightRatio());
        GuiTiledTextureRenderer.draw(
                graphics,
                texture,
                x,
                y,
                width,
                height,
                sx,
                sy,
                sw,
                sh,
                sourceWidth,
                sourceHeight,
                scaleX,
                scaleY);
    }

    static void drawFittedWithEffects(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int width,
            int height,
            int[] size,
            boolean cropEnabled,
            int cropX,
            int cropY,
            int cropW,
            int cropH,
            String imageFit,
            int opacity,
            int blur) {
        // Same drawing with a coordinate scale of 1.
        drawFittedWithEffects(graphics, texture, x, y, width, height, size, cropEnabled, cropX, cropY, cropW, cropH,
                imageFit, opacity, blur, 1D);
    }

    static void drawFittedWithEffects(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int width,
            int height,
            int[] size,
            boolean cropEnabled,
            int cropX,
            int cropY,
            int cropW,
            int cropH,
            String imageFit,
            int opacity,
            int blur,
            double coordinateScale) {
        // Opacity is a percentage, and 0 draws nothing.
        int safeOpacity = clamp(opacity, 0, 100);
        if (graphics == null || texture == null || width <= 0 || height <= 0 || safeOpacity <= 0) {
            return;
        }
        // Blur maps to a radius of 1 + round(blur / 34) clamped to 1..4: blur 1 gives 1, 50 gives
        // 2, and 100 gives 4.
        int radius = blur <= 0 ? 0 : clamp(1 + Math.round(clamp(blur, 0, 100) / 34.0f), 1, 4);
        RenderSystem.enableBlend();
        // The scissor keeps the offset blur copies inside the box.
        graphics.enableScissor(x, y, x + width, y + height);
        try {
            if (radius == 0) {
                RenderSystem.setShaderColor(1f, 1f, 1f, safeOpacity / 100f);
                drawFitted(graphics, texture, x, y, width, height, size, cropEnabled, cropX, cropY, cropW, cropH, imageFit,
                        coordinateScale);
                return;
            }
            // The blur draws (2r+1)² offset copies, each at alpha opacity × 1.8 / count capped at
            // 1; radius 2 at opacity 100 gives 25 copies at alpha 0.072.
            int sampleCount = ((radius * 2) + 1) * ((radius * 2) + 1);
            float sampleAlpha = Math.min(1f, (safeOpacity / 100f * 1.8f) / sampleCount);
            RenderSystem.setShaderColor(1f, 1f, 1f, sampleAlpha);
            for (int offsetY = -radius; offsetY <= radius; offsetY++) {
                for (int offsetX = -radius; offsetX <= radius; offsetX++) {
                    drawFitted(graphics, texture, x + offsetX, y + offsetY, width, height, size, cropEnabled, cropX,
                            cropY, cropW, cropH, imageFit, coordinateScale);
                }
            }
        } finally {
            // Shader colour is reset and disableScissor is called in finally, so the radius-0 early
            // return restores them too.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            graphics.disableScissor();
        }
    }

    /**
     * When min exceeds max, this returns min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
