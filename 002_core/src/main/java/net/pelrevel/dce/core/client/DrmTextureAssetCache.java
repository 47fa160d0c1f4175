/*
 * Keeps the client's dynamic textures and catalog thumbnails, keyed by normalized ids, loading
 * each texture from a local file when not on a remote server and otherwise asking the server
 * through DrmAssetNetwork and reassembling its chunked reply. A load moves through three stages:
 * the id joins REQUESTED, chunks gather in a Transfer until it is complete and verified by length
 * and SHA-256, then a decoder thread builds a NativeImage and posts it to the client thread, where
 * registerDecoded or registerThumbnail registers it with the texture manager. Public methods
 * synchronize on the class, as do the methods decoder tasks and client-thread callbacks use to
 * change state, so all maps and sets share one lock. Load failures and server refusals set a retry
 * time per id, and size caps evict least recently used textures, thumbnails and catalog pages, and
 * the oldest pending requests. bootstrap must run once so that login refreshes everything and
 * logout drops the remote state.
 */
package net.pelrevel.dce.core.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.asset.DrmAssetFilterCodec;
import net.pelrevel.dce.core.asset.DrmAssetNetwork;
import net.pelrevel.dce.core.asset.DrmTextureAnimationMetadata;
import net.pelrevel.dce.core.asset.DrmTextureAssetStore;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client registry for dynamic textures resolved through DRM texture ids. */
@Environment(EnvType.CLIENT)
public final class DrmTextureAssetCache {

    /**
     * Upper bound on registered textures; pruneTextures releases the least recently read entry of
     * TEXTURES once the count passes this.
     */
    private static final int MAX_CACHED_TEXTURES = 64;
    /**
     * Caps both pending-request sets and the decoder queue; when a set grows past it, the oldest
     * id by insertion is dropped along with its decode flag and partial transfer.
     */
    private static final int MAX_PENDING_REQUESTS = 64;
    /**
     * Caps each failure backoff map; rememberFailure drops the least recently touched entry beyond
     * this.
     */
    private static final int MAX_FAILURE_BACKOFFS = 256;

    /**
     * Access-ordered, so each get moves an id to the end and the first key is always the least
     * recently read texture, which pruneTextures releases first.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new LinkedHashMap<>(32, .75f, true);
    /**
     * Width and height per registered id; for animated textures this is one frame rather than the
     * whole sheet, and remotePixels sums these values.
     */
    private static final Map<String, int[]> SIZES = new HashMap<>();
    /**
     * Holds only animated registrations so synchronizeAnimation can seek them; registerDecoded
     * removes the id when a plain texture replaces an animated one.
     */
    private static final Map<String, DrmAnimatedDynamicTexture> ANIMATED_TEXTURES = new HashMap<>();
    /**
     * Epoch-millisecond time before which texture() will not start a load for an id; reads count
     * as access, so eviction drops the least recently touched id.
     */
    private static final Map<String, Long> FAILED_UNTIL =
            new LinkedHashMap<>(16, .75f, true);
    /**
     * Thumbnail counterpart of TEXTURES, also access-ordered so pruneThumbnails evicts the least
     * recently read thumbnail.
     */
    private static final Map<String, ResourceLocation> THUMBNAILS =
            new LinkedHashMap<>(32, .75f, true);
    private static final Map<String, int[]> THUMBNAIL_SIZES =
            new HashMap<>();
    /**
     * Partially received thumbnail chunk sets by id, removed once complete and handed to the
     * decoder.
     */
    private static final Map<String, Transfer> THUMBNAIL_TRANSFERS =
            new HashMap<>();
    /**
     * Ids with a thumbnail request sent and not yet finished; insertion order lets
     * prunePendingRequests drop the oldest.
     */
    private static final Set<String> THUMBNAIL_REQUESTED =
            new LinkedHashSet<>();
    /**
     * Ids whose thumbnail is being decoded; registerThumbnail discards a result whose id is no
     * longer here.
     */
    private static final Set<String> THUMBNAIL_DECODING =
            new LinkedHashSet<>();
    /**
     * Thumbnail retry times, kept the same way as FAILED_UNTIL.
     */
    private static final Map<String, Long> THUMBNAIL_FAILED_UNTIL =
            new LinkedHashMap<>(16, .75f, true);
    private static final int MAX_CACHED_THUMBNAILS = 64;
    /**
     * Partially received texture chunk sets by id; receiveChunk admits a new one only while fewer
     * than MAX_ACTIVE_TRANSFERS exist and their declared sizes stay within
     * MAX_ACTIVE_TRANSFER_BYTES.
     */
    private static final Map<String, Transfer> TRANSFERS = new HashMap<>();
    /**
     * Received server pages, access-ordered; removeEldestEntry drops the least recently read page
     * when a put takes the map to 65 entries, so at most 64 stay.
     */
    private static final Map<CatalogKey, CatalogPage> SERVER_PAGES =
            new LinkedHashMap<>(32, .75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<CatalogKey, CatalogPage> eldest) {
                    return size() > 64;
                }
            };
    /**
     * Last total per scope, which ignores offset and limit, so a page still loading can report the
     * count learned from any other page of the same search; capped at 32 scopes.
     */
    private static final Map<CatalogScope, Integer> SERVER_TOTALS =
            new LinkedHashMap<>(16, .75f, true) {
                @Override protected boolean removeEldestEntry(
                        Map.Entry<CatalogScope, Integer> eldest) {
                    return size() > 32;
                }
            };
    /**
     * Texture ids with a server request or local load in progress; an id already here is not
     * requested again.
     */
    private static final Set<String> REQUESTED = new LinkedHashSet<>();
    /**
     * Ids currently being decoded; registerDecoded drops a finished image whose id was removed
     * meanwhile, which is how refreshAll and clearRemote cancel work already running on a decoder
     * thread.
     */
    private static final Set<String> DECODING = new LinkedHashSet<>();
    // Rejected decode work fails instead of running on the caller's thread.
    private static final ThreadPoolExecutor DECODER =
            new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(MAX_PENDING_REQUESTS),
                    runnable -> { Thread thread = new Thread(
                            runnable, "drm-texture-decoder");
                    // Daemon threads do not keep the JVM alive at shutdown.
                    thread.setDaemon(true); return thread; },
                            new ThreadPoolExecutor.AbortPolicy());
    // Bounds on concurrent remote transfers and on retained remote textures.
    private static final int MAX_ACTIVE_TRANSFERS = 8;
    /**
     * 32 MiB of declared bytes summed over all active TRANSFERS.
     */
    private static final long MAX_ACTIVE_TRANSFER_BYTES = 32L * 1024L * 1024L;
    private static final int MAX_REMOTE_TEXTURES = 32;
    /**
     * Remote textures are kept within 32 ids and 64 Mi summed pixels; e.g. four 4096x4096 textures
     * total exactly 64 Mi pixels and stay, while a fifth makes 80 Mi and the oldest is released.
     */
    private static final long MAX_REMOTE_PIXELS = 64L * 1024L * 1024L;
    /**
     * Ids registered from server data, in insertion order; clearRemote releases only these, so
     * local textures survive logout.
     */
    private static final Set<String> REMOTE_TEXTURES = new LinkedHashSet<>();
    /**
     * Ids seen in any received catalog page; thumbnail() serves only these.
     */
    private static final Set<String> REMOTE_CATALOG_IDS = new LinkedHashSet<>();
    /**
     * Two seconds: an identical page request is not resent within this window unless the previous
     * send threw.
     */
    private static final long PAGE_REQUEST_RETRY_NANOS = 2_000_000_000L;
    /**
     * System.nanoTime of the last send per page key, removed when that page arrives.
     */
    private static final Map<CatalogKey, Long> REQUESTED_PAGES = new HashMap<>();
    /**
     * Local catalog cached for localCatalogRoot; invalidateCatalog resets both so the next call
     * relists the files.
     */
    private static List<String> localCatalog = List.of();
    private static Path localCatalogRoot;
    /**
     * Guards bootstrap so the listeners are added once.
     */
    private static boolean bootstrapped;

    private DrmTextureAssetCache() {}

    /**
     * Later calls return early. Login clears all cached textures and catalog data; logout releases
     * only server-sourced state.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> refreshAll());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clearRemote());
    }

    /**
     * Returns the registered texture, or its location while it is still loading. Local files are decoded in the
     * background; otherwise the texture is requested from the server.
     */
    public static synchronized ResourceLocation texture(String configured) {
        // Normalizing first makes variant spellings of one id share a cache entry; a blank or
        // unparsable id returns null without starting any load.
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank()) return null;
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return null;
        ResourceLocation cachedTexture = TEXTURES.get(id);
        if (cachedTexture != null) return cachedTexture;
        // A missing entry defaults to 0, which is never in the future; during a backoff the bare
        // location is returned without a new request.
        long failedUntil = FAILED_UNTIL.getOrDefault(id, 0L);
        if (failedUntil > System.currentTimeMillis()) return location;
        // Removing the expired entry keeps stale times out of the backoff map.
        FAILED_UNTIL.remove(id);
        // Local files are used only off a remote server; on a remote server, or when no regular
        // file resolves, the id is requested from the server.
        if (!isRemoteServer()) {
            Path local = localFile(id);
            if (local != null && Files.isRegularFile(local)) {
                scheduleLocal(id, local);
                return location;
            }
        }
        request(id);
        return location;
    }

    /**
     * Delegates with the location's string form, so ResourceLocation and string callers share
     * entries.
     */
    public static synchronized ResourceLocation texture(ResourceLocation configured) {
        return configured == null ? null : texture(configured.toString());
    }

    /**
     * Prefers an existing resource pack texture, then a loaded DRM texture; returns the fallback while the DRM
     * texture is still loading or cannot be resolved.
     */
    public static synchronized ResourceLocation textureOrFallback(
            String configured, ResourceLocation fallback) {
        // A texture present in the loaded resources wins over any DRM entry for the same image.
        ResourceLocation packTexture = GuiImageAssetLoader.resourceLocationForImage(configured);
        if (packTexture != null && ClientImageCompat.hasResource(packTexture)) return packTexture;
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank()) return fallback;
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return fallback;
        // When TEXTURES holds the id or the location already resolves to a resource, the location
        // is returned. Otherwise texture(id) starts a load, and the location is returned only if
        // TEXTURES holds the id once that call returns; in every other case the caller gets the
        // fallback.
        if (TEXTURES.get(id) == null && !ClientImageCompat.hasResource(location)) {
            texture(id);
            return TEXTURES.get(id) != null ? location : fallback;
        }
        return location;
    }

    /**
     * A null location gives the fallback.
     */
    public static synchronized ResourceLocation textureOrFallback(ResourceLocation configured, ResourceLocation fallback) {
        return configured == null ? fallback : textureOrFallback(configured.toString(), fallback);
    }

    /**
     * Returns a new array so callers cannot change the stored size; null when nothing is
     * registered for the id.
     */
    public static synchronized int[] size(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        int[] size = SIZES.get(id);
        return size == null || size.length < 2 ? null : new int[] { size[0], size[1] };
    }

    /** Seeks a registered animated texture to the caller's animation tick. */
    public static synchronized boolean synchronizeAnimation(ResourceLocation configured, double animationTick) {
        // Only textures registered with animation metadata are in ANIMATED_TEXTURES; for any other
        // id nothing changes and false is returned.
        if (configured == null) return false;
        String id = DrmTextureAssetStore.normalizeId(configured.toString());
        DrmAnimatedDynamicTexture texture = ANIMATED_TEXTURES.get(id);
        if (texture == null) return false;
        texture.seek(animationTick);
        return true;
    }

    /**
     * Returns the thumbnail location of a remote catalog entry, requesting the thumbnail from the server when it is
     * not loaded yet. Returns {@code null} outside a remote server or for ids not in the remote catalog.
     */
    public static synchronized ResourceLocation thumbnail(String configured) {
        // The REMOTE_CATALOG_IDS check limits requests to ids the server listed in a received
        // page.
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank() || !isRemoteServer() || !REMOTE_CATALOG_IDS.contains(id)) {
            return null;
        }
        ResourceLocation cached = THUMBNAILS.get(id);
        if (cached != null) return cached;
        ResourceLocation location = thumbnailLocation(id);
        // Same backoff as texture(): while it lasts, the location is returned without a new
        // request.
        long failedUntil = THUMBNAIL_FAILED_UNTIL.getOrDefault(id, 0L);
        if (failedUntil > System.currentTimeMillis()) return location;
        THUMBNAIL_FAILED_UNTIL.remove(id);
        // add returns false while a request is in flight, so repeated calls send one request; a
        // send that throws removes the id so the next call retries.
        if (THUMBNAIL_REQUESTED.add(id)) {
            prunePendingRequests(THUMBNAIL_REQUESTED,
                    THUMBNAIL_DECODING, THUMBNAIL_TRANSFERS);
            try {
                DrmAssetNetwork.requestThumbnail(id);
            } catch (RuntimeException exception) {
                THUMBNAIL_REQUESTED.remove(id);
            }
        }
        return location;
    }

    /**
     * Returns a new array, or null when no thumbnail is registered.
     */
    public static synchronized int[] thumbnailSize(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        int[] size = THUMBNAIL_SIZES.get(id);
        return size == null || size.length < 2 ? null : new int[] { size[0], size[1] };
    }

    /**
     * Merges local ids with every cached server page, removes duplicates and sorts
     * case-insensitively; only pages still in SERVER_PAGES contribute, so an evicted page's ids
     * disappear.
     */
    public static synchronized List<String> assetIds() {
        Set<String> values = new LinkedHashSet<>(localAssetIds());
        for (CatalogPage page : SERVER_PAGES.values()) values.addAll(page.entries());
        List<String> result = new ArrayList<>(values);
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(result);
    }

    /** Returns the local texture catalog; empty while connected to a remote server. */
    public static synchronized List<String> localAssetIds() {
        // Listing is skipped on a remote server; otherwise DrmTextureAssetStore.list runs only
        // when the normalized game directory differs from the cached root.
        if (isRemoteServer()) return List.of();
        Path gameRoot = gameDirectory().toAbsolutePath().normalize();
        if (!gameRoot.equals(localCatalogRoot)) {
            localCatalogRoot = gameRoot;
            localCatalog = DrmTextureAssetStore.list(gameRoot);
        }
        return localCatalog;
    }

    /**
     * Requests the first page of the unfiltered catalog at the largest page size, 20.
     */
    public static synchronized void requestCatalog() { requestCatalogPage("", false, "", "", 0, 20); }

    public static synchronized CatalogPage catalogPage(String query, int offset, int limit) {
        return catalogPage(query, false, "", "", offset, limit);
    }

    public static synchronized CatalogPage catalogPage(
            String query, boolean guiTexturesOnly, String namespaceFilter,
            String parentFolderFilter, int offset, int limit) {
        String cleanQuery = normalizeQuery(query);
        String cleanNamespaceFilter = normalizeFilter(namespaceFilter);
        String cleanParentFolderFilter = normalizeFilter(parentFolderFilter);
        // Negative offsets become 0 and limits are clamped to 1..20, e.g. limit 50 gives 20 and
        // limit 0 gives 1; requestCatalogPage and receiveCatalogPage clamp the same way so all
        // three build equal keys.
        int cleanOffset = Math.max(0, offset);
        int cleanLimit = Math.max(1, Math.min(20, limit));
        // Off a remote server there is no server catalog: an empty page with total 0 and loading
        // false.
        if (!isRemoteServer()) {
            return new CatalogPage(cleanQuery, guiTexturesOnly,
                    cleanNamespaceFilter, cleanParentFolderFilter,
                    cleanOffset, cleanLimit, 0, List.of(), List.of(), List.of(), false);
        }
        CatalogKey key = new CatalogKey(cleanQuery, guiTexturesOnly,
                cleanNamespaceFilter, cleanParentFolderFilter,
                cleanOffset, cleanLimit);
        CatalogPage page = SERVER_PAGES.get(key);
        if (page != null) return page;
        requestCatalogPage(cleanQuery, guiTexturesOnly, cleanNamespaceFilter,
                cleanParentFolderFilter, cleanOffset, cleanLimit);
        // On a cache miss a request is sent and a placeholder with loading true is returned,
        // carrying the last total known for the same search scope, or 0.
        return new CatalogPage(cleanQuery, guiTexturesOnly, cleanNamespaceFilter,
                cleanParentFolderFilter, cleanOffset, cleanLimit,
                SERVER_TOTALS.getOrDefault(key.scope(), 0), List.of(), List.of(), List.of(), true);
    }

    /**
     * Short form with no GUI-only flag and no filters.
     */
    public static synchronized void requestCatalogPage(String query, int offset, int limit) {
        requestCatalogPage(query, false, "", "", offset, limit);
    }

    public static synchronized void requestCatalogPage(
            String query, boolean guiTexturesOnly, String namespaceFilter,
            String parentFolderFilter, int offset, int limit) {
        if (!isRemoteServer()) return;
        CatalogKey key = new CatalogKey(normalizeQuery(query), guiTexturesOnly,
                normalizeFilter(namespaceFilter),
                normalizeFilter(parentFolderFilter), Math.max(0, offset), Math.max(1, Math.min(20, limit)));
        // A received page is never re-requested; invalidateCatalog or clearRemote must drop it
        // first.
        if (SERVER_PAGES.containsKey(key)) return;
        long now = System.nanoTime();
        Long requestedAt = REQUESTED_PAGES.get(key);
        // A send for the same key within the last 2 s suppresses this one; a negative elapsed time
        // counts as stale and lets the request through.
        if (requestedAt != null && now - requestedAt >= 0L
                && now - requestedAt < PAGE_REQUEST_RETRY_NANOS) return;
        // The time is recorded before sending so calls made while the send is underway are
        // throttled.
        REQUESTED_PAGES.put(key, now);
        try {
            DrmAssetNetwork.requestTexturePage(key.query(), key.guiTexturesOnly(),
                    key.namespaceFilter(), key.parentFolderFilter(), key.offset(), key.limit());
        } catch (RuntimeException exception) {
            // Allow an immediate retry when the request could not be sent.
            REQUESTED_PAGES.remove(key);
        }
    }

    /**
     * Short form with no filters; facets are stored as empty lists.
     */
    public static synchronized void receiveCatalogPage(String query, int offset, int limit, int total, List<String> entries) {
        receiveCatalogPage(query, false, "", "", offset, limit, total, entries, List.of(), List.of());
    }

    public static synchronized void receiveCatalogPage(
            String query, boolean guiTexturesOnly, String namespaceFilter,
            String parentFolderFilter, int offset, int limit, int total,
            List<String> entries, List<String> namespaces, List<String> parentFolders) {
        // The key is normalized and clamped exactly as in requestCatalogPage, so the reply lands
        // under the key the request used and clears its REQUESTED_PAGES entry.
        CatalogKey key = new CatalogKey(normalizeQuery(query), guiTexturesOnly,
                normalizeFilter(namespaceFilter),
                normalizeFilter(parentFolderFilter), Math.max(0, offset), Math.max(1, Math.min(20, limit)));
        // Entries beyond the clamped limit are ignored and ids blank after normalization are
        // dropped; each kept id also joins REMOTE_CATALOG_IDS so its thumbnail may be requested.
        List<String> values = new ArrayList<>();
        if (entries != null) {
            for (String entry : entries) {
                if (values.size() >= key.limit()) break;
                String id = DrmTextureAssetStore.normalizeId(entry);
                if (!id.isBlank()) { values.add(id); REMOTE_CATALOG_IDS.add(id); }
            }
        }
        // Negative totals are stored as 0, and the scope total is updated so loading placeholders
        // for other offsets of this search can show it.
        SERVER_PAGES.put(key, new CatalogPage(key.query(), key.guiTexturesOnly(),
                key.namespaceFilter(), key.parentFolderFilter(), key.offset(), key.limit(),
                Math.max(0, total), List.copyOf(values),
                normalizeFacets(namespaces), normalizeFacets(parentFolders), false));
        SERVER_TOTALS.put(key.scope(), Math.max(0, total));
        REQUESTED_PAGES.remove(key);
    }

    /**
     * Drops cached server pages, totals, throttle times, remote catalog ids and all thumbnails,
     * and forces the next localAssetIds call to relist files; registered textures stay.
     */
    public static synchronized void invalidateCatalog() {
        SERVER_PAGES.clear();
        SERVER_TOTALS.clear();
        REQUESTED_PAGES.clear();
        REMOTE_CATALOG_IDS.clear();
        clearThumbnails();
        localCatalog = List.of();
        localCatalogRoot = null;
    }

    /**
     * Releases the current registration and starts a fresh load; an unexpired FAILED_UNTIL entry
     * still holds texture() back until it ends.
     */
    public static synchronized void reload(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank()) return;
        release(id);
        texture(id);
    }

    /**
     * Releases every registered texture, local or remote, then clears pending requests, transfers,
     * backoffs, thumbnails and the catalog. Clearing DECODING makes results already on decoder
     * threads be discarded when they reach registerDecoded.
     */
    public static synchronized void refreshAll() {
        for (String id : List.copyOf(TEXTURES.keySet())) release(id);
        REQUESTED.clear();
        DECODING.clear();
        TRANSFERS.clear();
        FAILED_UNTIL.clear();
        clearThumbnails();
        invalidateCatalog();
    }

    public static synchronized void receiveChunk(String configured, String sha256, int totalBytes, int width, int height,
                                                 int chunkIndex, int chunkCount,
                                                 String animationMetadata, byte[] bytes) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        String hash = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        String metadata = animationMetadata == null ? "" : animationMetadata;
        // Ceiling division by the 24576-byte chunk size; e.g. totalBytes 50000 gives (50000 +
        // 24575) / 24576 = 3 chunks. A non-positive total gives 0, which the checks below reject.
        int expectedChunks = totalBytes < 1 ? 0 : (totalBytes
                + 24576 - 1) / 24576;
        // Any invalid header or chunk drops the transfer and pending flag for the id without a
        // backoff, so a later texture() call may request it again. Accepted: up to 8388608 bytes,
        // sides 1..4096, at most 16 Mi pixels, metadata up to 16384 characters and only on chunk
        // 0.
        if (id.isBlank() || !hash.matches("[0-9a-f]{64}")
                || totalBytes < 24
                || totalBytes > 8388608
                || width < 1 || height < 1 || width > 4096
                || height > 4096 || (long) width * height > 16L * 1024L * 1024L
                || chunkCount != expectedChunks || chunkIndex < 0
                || chunkIndex >= chunkCount || metadata.length() > 16384
                || (chunkIndex != 0 && !metadata.isBlank())
                || bytes == null || bytes.length < 1 || bytes.length > 24576) {
            TRANSFERS.remove(id);
            REQUESTED.remove(id);
            return;
        }
        // A chunk whose hash, size, dimensions or count differ from the stored transfer starts a
        // new transfer, discarding the chunks collected so far.
        Transfer transfer = TRANSFERS.get(id);
        if (transfer == null || !transfer.matches(hash, totalBytes, width, height, chunkCount)) {
            // Only a brand-new transfer is checked here: with 8 already active, or when adding
            // totalBytes would push declared bytes past 32 MiB, the id gets a 2 s backoff instead.
            // A mismatch that replaces an existing transfer skips this check.
            if (transfer == null && (TRANSFERS.size() >= MAX_ACTIVE_TRANSFERS
                    || activeTransferBytes(TRANSFERS)
                            > MAX_ACTIVE_TRANSFER_BYTES - totalBytes)) {
                REQUESTED.remove(id);
                rememberFailure(FAILED_UNTIL, id, System.currentTimeMillis()
                        + TimeUnit.SECONDS.toMillis(2L));
                return;
            }
            transfer = new Transfer(hash, totalBytes, width, height, chunkCount);
            TRANSFERS.put(id, transfer);
        }
        // accept rejects duplicates and wrong lengths without ending the transfer; nothing further
        // happens until every chunk has arrived.
        if (!transfer.accept(chunkIndex, bytes, metadata) || !transfer.complete()) return;
        // DECODING.add keeps a second decode of the same id from starting; the transfer is removed
        // before submitting, so only the decode task holds it.
        if (!DECODING.add(id)) return;
        TRANSFERS.remove(id);
        Transfer completed = transfer;
        // A full decoder queue counts as a failed decode, giving the id a 5-minute backoff.
        if (!submitDecode(() -> decodeTransfer(id, hash, completed))) {
            failDecode(id, new IOException("DRM texture decoder queue is full"));
        }
    }

    public static synchronized void receiveThumbnailChunk(String configured,
            String sha256, int totalBytes, int width, int height,
            int chunkIndex, int chunkCount, byte[] bytes) {
        // Same flow as receiveChunk with tighter limits: at most 262144 bytes, sides 1..96 and no
        // animation metadata. No transfer-count or byte admission check applies here.
        String id = DrmTextureAssetStore.normalizeId(configured);
        String hash = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        int expectedChunks = totalBytes < 1 ? 0 : (totalBytes
                + 24576 - 1)
                / 24576;
        if (id.isBlank() || !hash.matches("[0-9a-f]{64}")
                || totalBytes < 24 || totalBytes > 262144
                || width < 1 || height < 1 || width > 96
                || height > 96
                || chunkCount != expectedChunks || chunkIndex < 0
                || chunkIndex >= chunkCount || bytes == null || bytes.length < 1
                || bytes.length > 24576) {
            THUMBNAIL_TRANSFERS.remove(id);
            THUMBNAIL_REQUESTED.remove(id);
            return;
        }
        Transfer transfer = THUMBNAIL_TRANSFERS.get(id);
        if (transfer == null || !transfer.matches(hash, totalBytes, width, height, chunkCount)) {
            transfer = new Transfer(hash, totalBytes, width, height, chunkCount);
            THUMBNAIL_TRANSFERS.put(id, transfer);
        }
        if (!transfer.accept(chunkIndex, bytes) || !transfer.complete()) return;
        if (!THUMBNAIL_DECODING.add(id)) return;
        THUMBNAIL_TRANSFERS.remove(id);
        final Transfer completed = transfer;
        if (!submitDecode(() -> decodeThumbnailTransfer(id, hash, completed))) {
            failThumbnailDecode(id, new IOException(
                    "DRM thumbnail decoder queue is full"));
        }
    }

    /**
     * Releases only remote-sourced textures, so locally loaded ones stay registered, then clears
     * all server catalog state, pending work, backoffs and thumbnails.
     */
    public static synchronized void clearRemote() {
        for (String id : List.copyOf(REMOTE_TEXTURES)) release(id);
        REMOTE_TEXTURES.clear();
        SERVER_PAGES.clear();
        SERVER_TOTALS.clear();
        REQUESTED_PAGES.clear();
        REQUESTED.clear();
        DECODING.clear();
        TRANSFERS.clear();
        FAILED_UNTIL.clear();
        clearThumbnails();
        REMOTE_CATALOG_IDS.clear();
    }

    public static synchronized void receiveFailure(String configured,
            boolean thumbnail, long retryAfterMillis) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank()) return;
        // The server's retry delay is clamped to 250 ms..10 minutes; e.g. 0 becomes 250 ms and one
        // hour becomes 10 minutes.
        long delay = Math.max(250L, Math.min(TimeUnit.MINUTES.toMillis(10L),
                retryAfterMillis));
        // Clearing the pending, decoding and transfer state lets the id be requested again once
        // the backoff ends.
        if (thumbnail) {
            THUMBNAIL_REQUESTED.remove(id);
            THUMBNAIL_DECODING.remove(id);
            THUMBNAIL_TRANSFERS.remove(id);
            rememberFailure(THUMBNAIL_FAILED_UNTIL, id,
                    System.currentTimeMillis() + delay);
        } else {
            REQUESTED.remove(id);
            DECODING.remove(id);
            TRANSFERS.remove(id);
            rememberFailure(FAILED_UNTIL, id, System.currentTimeMillis() + delay);
        }
    }

    /**
     * With no registration only the pending request, transfer and remote marker are cleared;
     * DECODING is left as is, so a decode in flight still registers.
     */
    private static void release(String id) {
        if (id == null || !TEXTURES.containsKey(id)) {
            REQUESTED.remove(id); TRANSFERS.remove(id); REMOTE_TEXTURES.remove(id);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (minecraft != null && location != null) {
            // Errors from release are ignored so the maps below are always cleared.
            try { minecraft.getTextureManager().release(location); } catch (RuntimeException ignored) {}
        }
        // FAILED_UNTIL is not touched, so an earlier backoff still applies after release.
        TEXTURES.remove(id); SIZES.remove(id); ANIMATED_TEXTURES.remove(id); REQUESTED.remove(id); DECODING.remove(id);
        TRANSFERS.remove(id); REMOTE_TEXTURES.remove(id);
    }

    /**
     * A send that throws removes the id so the next texture() call retries; otherwise the id stays
     * in REQUESTED until a chunk error, failure reply, decode result or eviction clears it.
     */
    private static void request(String id) {
        if (!REQUESTED.add(id)) return;
        // The id just added is last in insertion order, so pruning down to 64 evicts older pending
        // ids, never this one.
        prunePendingRequests(REQUESTED, DECODING, TRANSFERS);
        try { DrmAssetNetwork.requestTexture(id); }
        catch (RuntimeException exception) { REQUESTED.remove(id); }
    }

    private static void scheduleLocal(String id, Path file) {
        if (!REQUESTED.add(id)) return;
        prunePendingRequests(REQUESTED, DECODING, TRANSFERS);
        // If a decode for this id is already running, this schedule is abandoned and the running
        // decode delivers the result.
        if (!DECODING.add(id)) { REQUESTED.remove(id); return; }
        if (!submitDecode(() -> {
            // The size check runs on the decoder thread before opening the file, so files under 24
            // bytes or over 8388608 bytes fail without being read.
            try { long bytes = Files.size(file);
                if (bytes < 24L || bytes > 8388608L) {
                    throw new IOException("invalid DRM texture byte size: " + bytes);
                }
            } catch (IOException exception) { failDecode(id, exception); return; }
            try (InputStream input = Files.newInputStream(file)) {
                // -1 for both expectations skips the exact-dimension check; only the general
                // bounds in decode apply.
                NativeImage image = decode(input, -1, -1);
                // Animation metadata is validated against the decoded size, so it is read only
                // after decoding.
                String animationMetadata =
                        localAnimationMetadata(file, ClientImageCompat.width(image),
                                ClientImageCompat.height(image));
                // false marks the result as local, so it is neither added to REMOTE_TEXTURES nor
                // counted against the remote limits.
                completeDecoded(id, image, false, animationMetadata);
            } catch (IOException | LinkageError | RuntimeException exception) {
                failDecode(id, exception);
            }
        })) {
            failDecode(id, new IOException(
                    "DRM texture decoder queue is full"));
        }
    }

    /**
     * Reads through ClientImageCompat and enforces 1..4096 per side and at most 16777216 pixels; a
     * positive expectedWidth or expectedHeight must match exactly. A rejected image is closed
     * before throwing so its native memory is freed; a returned image belongs to the caller.
     */
    private static NativeImage decode(InputStream input,
            int expectedWidth, int expectedHeight) throws IOException {
        NativeImage image = ClientImageCompat.read(input);
        int width = ClientImageCompat.width(image);
        int height = ClientImageCompat.height(image);
        if (width < 1 || height < 1 || width > 4096
                || height > 4096
                || (long) width * height > 16777216L
                || (expectedWidth > 0 && expectedWidth != width)
                || (expectedHeight > 0 && expectedHeight != height)) {
            image.close();
            throw new IOException("invalid DRM texture dimensions: " + width + "x" + height);
        }
        return image;
    }

    /**
     * Runs on a decoder thread. The joined bytes must equal the declared total and hash to the
     * SHA-256 sent with the chunks, and the decoded size must equal the announced width and
     * height; any error goes to failDecode.
     */
    private static void decodeTransfer(String id, String expectedHash, Transfer transfer) {
        try {
            byte[] png = transfer.join();
            if (png.length != transfer.totalBytes || !expectedHash.equals(sha256(png))) {
                throw new IOException("DRM texture hash or byte count mismatch");
            }
            try (InputStream input = new ByteArrayInputStream(png)) {
                NativeImage image = decode(input, transfer.width, transfer.height);
                completeDecoded(id, image, true, transfer.animationMetadata);
            }
        } catch (IOException | LinkageError | RuntimeException exception) { failDecode(id, exception); }
    }

    /**
     * Thumbnail version of decodeTransfer with the same length, hash and dimension checks,
     * reporting errors through failThumbnailDecode.
     */
    private static void decodeThumbnailTransfer(String id, String expectedHash,
            Transfer transfer) {
        try {
            byte[] png = transfer.join();
            if (png.length != transfer.totalBytes || !expectedHash.equals(sha256(png))) {
                throw new IOException("DRM thumbnail hash or byte count mismatch");
            }
            try (InputStream input = new ByteArrayInputStream(png)) {
                NativeImage image = decode(input, transfer.width, transfer.height);
                completeThumbnailDecoded(id, image);
            }
        } catch (IOException | LinkageError | RuntimeException exception) {
            failThumbnailDecode(id, exception);
        }
    }

    /**
     * Called from a decoder thread; registration is posted with minecraft.execute so it runs on
     * the client's own thread. Without a client instance the image is closed and the id backs off.
     */
    private static void completeDecoded(String id, NativeImage image,
            boolean remote, String animationMetadata) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            image.close();
            failDecode(id, new IOException("Minecraft client is unavailable"));
            return;
        }
        minecraft.execute(() -> registerDecoded(
                id, image, remote, animationMetadata));
    }

    /**
     * Posts thumbnail registration to the client thread, or closes the image and backs off when no
     * client exists.
     */
    private static void completeThumbnailDecoded(String id, NativeImage image) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            image.close();
            failThumbnailDecode(id, new IOException("Minecraft client is unavailable"));
            return;
        }
        minecraft.execute(() -> registerThumbnail(id, image));
    }

    private static synchronized void registerDecoded(String id, NativeImage image,
            boolean remote, String animationMetadata) {
        // A missing DECODING entry means the id was cleared while decoding, so the stale image is
        // closed instead of registered.
        if (!DECODING.contains(id)) { image.close(); return; }
        ResourceLocation location = ResourceLocation.tryParse(id);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || location == null) {
            image.close(); REQUESTED.remove(id); DECODING.remove(id); return;
        }
        DynamicTexture texture = null;
        try {
            int width = ClientImageCompat.width(image);
            int height = ClientImageCompat.height(image);
            DrmTextureAnimationMetadata.Spec animation;
            // Parse animation metadata before the image is handed to a texture.
            animation = DrmTextureAnimationMetadata.parse(
                    animationMetadata, width, height);
            // Metadata that parses yields an animated texture; a null Spec gives a plain
            // DynamicTexture.
            texture = animation == null
                    ? new DynamicTexture(image)
                    : DrmAnimatedDynamicTexture.create(image, animation);
            minecraft.getTextureManager().register(location, texture);
            TEXTURES.put(id, location);
            if (texture instanceof DrmAnimatedDynamicTexture animatedTexture) {
                ANIMATED_TEXTURES.put(id, animatedTexture);
            } else {
                ANIMATED_TEXTURES.remove(id);
            }
            // For animated textures the stored size is one frame, which size() returns and
            // remotePixels counts against the remote budget.
            SIZES.put(id, animation == null ? new int[] { width, height }
                    : new int[] { animation.frameWidth(), animation.frameHeight() });
            FAILED_UNTIL.remove(id);
            // Re-adding an id already in REMOTE_TEXTURES keeps its old position, so remote
            // eviction follows first registration; the remote budget is enforced before the
            // overall count cap.
            if (remote) { REMOTE_TEXTURES.add(id); pruneRemoteTextures(); }
            else REMOTE_TEXTURES.remove(id);
            pruneTextures();
        } catch (LinkageError | RuntimeException exception) {
            // Once the texture exists it owns the image, so the texture is closed; otherwise the
            // bare image is. Registration failures are logged but set no backoff.
            if (texture == null) image.close(); else texture.close();
            DochiGameEditorMod.log("DRM texture client registration failed for " + id
                    + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        } finally {
            // Runs on success and failure so the id is never left pending.
            REQUESTED.remove(id); DECODING.remove(id);
        }
    }

    /**
     * Same staleness check as registerDecoded, then registers a plain texture under the hashed
     * thumbnail location; on failure the image is closed and a 5-minute thumbnail backoff is set.
     */
    private static synchronized void registerThumbnail(String id, NativeImage image) {
        if (!THUMBNAIL_DECODING.contains(id)) { image.close(); return; }
        Minecraft minecraft = Minecraft.getInstance();
        ResourceLocation location = thumbnailLocation(id);
        try {
            int width = ClientImageCompat.width(image), height = ClientImageCompat.height(image);
            minecraft.getTextureManager().register(location, new DynamicTexture(image));
            THUMBNAILS.put(id, location); THUMBNAIL_SIZES.put(id, new int[] { width, height });
            THUMBNAIL_FAILED_UNTIL.remove(id); pruneThumbnails();
        } catch (LinkageError | RuntimeException exception) {
            image.close(); failThumbnailDecode(id, exception); return;
        } finally { THUMBNAIL_REQUESTED.remove(id); THUMBNAIL_DECODING.remove(id); }
    }

    /**
     * Synchronized because decoder threads call it directly. Clears the pending state and sets a
     * 5-minute backoff; a null throwable skips logging.
     */
    private static synchronized void failDecode(String id, Throwable throwable) {
        REQUESTED.remove(id); DECODING.remove(id); TRANSFERS.remove(id);
        rememberFailure(FAILED_UNTIL, id,
                System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5L));
        if (throwable != null) DochiGameEditorMod.log(
                "DRM texture client load failed for " + id + ": " + throwable.getClass().getSimpleName()
                        + ": " + throwable.getMessage());
    }

    /**
     * Thumbnail counterpart of failDecode with the same 5-minute backoff.
     */
    private static synchronized void failThumbnailDecode(String id, Throwable throwable) {
        THUMBNAIL_REQUESTED.remove(id); THUMBNAIL_DECODING.remove(id);
        THUMBNAIL_TRANSFERS.remove(id);
        rememberFailure(THUMBNAIL_FAILED_UNTIL, id,
                System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5L));
        if (throwable != null) DochiGameEditorMod.log(
                "DRM texture thumbnail load failed for " + id + ": "
                        + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
    }

    /**
     * THUMBNAILS is access-ordered, so the first key is the least recently read; releaseThumbnail
     * removes it from the map, which lets the loop end.
     */
    private static void pruneThumbnails() {
        while (THUMBNAILS.size() > MAX_CACHED_THUMBNAILS) {
            String eldest = THUMBNAILS.keySet().iterator().next();
            releaseThumbnail(eldest);
        }
    }

    /**
     * release removes the id from TEXTURES, so each pass shrinks the map by one.
     */
    private static void pruneTextures() {
        while (TEXTURES.size() > MAX_CACHED_TEXTURES) {
            release(TEXTURES.keySet().iterator().next());
        }
    }

    /**
     * In these insertion-ordered sets the first element is the oldest pending id; its decoding
     * flag and partial transfer go with it, so a late result for it is discarded.
     */
    private static void prunePendingRequests(Set<String> requested, Set<String> decoding,
            Map<String, Transfer> transfers) {
        while (requested.size() > MAX_PENDING_REQUESTS) {
            String eldest = requested.iterator().next();
            requested.remove(eldest); decoding.remove(eldest); transfers.remove(eldest);
        }
    }

    /**
     * Putting an existing key in an access-ordered map moves it to the end, so an id that fails
     * again is evicted last.
     */
    private static void rememberFailure(Map<String, Long> failures, String id,
            long retryAt) {
        failures.put(id, retryAt);
        while (failures.size() > MAX_FAILURE_BACKOFFS) {
            failures.remove(failures.keySet().iterator().next());
        }
    }

    /**
     * Releases every thumbnail from the texture manager before clearing all thumbnail state,
     * including backoffs.
     */
    private static void clearThumbnails() {
        for (String id : List.copyOf(THUMBNAILS.keySet())) releaseThumbnail(id);
        THUMBNAILS.clear(); THUMBNAIL_SIZES.clear(); THUMBNAIL_TRANSFERS.clear();
        THUMBNAIL_REQUESTED.clear(); THUMBNAIL_DECODING.clear();
        THUMBNAIL_FAILED_UNTIL.clear();
    }

    /**
     * Texture-manager errors are ignored so the maps below are still cleared.
     */
    private static void releaseThumbnail(String id) {
        ResourceLocation location = THUMBNAILS.remove(id);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && location != null) {
            try { minecraft.getTextureManager().release(location); }
            catch (RuntimeException ignored) {}
        }
        THUMBNAIL_SIZES.remove(id); THUMBNAIL_TRANSFERS.remove(id);
        THUMBNAIL_REQUESTED.remove(id); THUMBNAIL_DECODING.remove(id);
    }

    /**
     * The path is the SHA-256 of the id, so any id yields a valid lowercase hex path kept apart
     * from the id's own texture location.
     */
    private static ResourceLocation thumbnailLocation(String id) {
        String hash = sha256((id == null ? "" : id).getBytes(StandardCharsets.UTF_8));
        return ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "dynamic/asset_thumbnail/" + hash);
    }

    /**
     * Returns false instead of throwing when the pool rejects the task, letting callers turn a
     * full queue into an ordinary failure.
     */
    private static boolean submitDecode(Runnable task) {
        try {
            DECODER.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Sums declared totals rather than bytes received, so admission reserves the full size of each
     * transfer.
     */
    private static long activeTransferBytes(Map<String, Transfer> transfers) {
        long total = 0L;
        for (Transfer transfer : transfers.values()) total += transfer.totalBytes;
        return total;
    }

    /**
     * Evicts the earliest-registered remote texture until both the 32-id cap and the 64 Mi pixel
     * cap hold.
     */
    private static void pruneRemoteTextures() {
        while (REMOTE_TEXTURES.size() > MAX_REMOTE_TEXTURES
                || remotePixels() > MAX_REMOTE_PIXELS) {
            String eldest = REMOTE_TEXTURES.iterator().next();
            release(eldest);
        }
    }

    /**
     * Ids without a stored size add nothing.
     */
    private static long remotePixels() {
        long total = 0L;
        for (String id : REMOTE_TEXTURES) {
            int[] size = SIZES.get(id);
            if (size != null && size.length >= 2) total += (long) size[0] * size[1];
        }
        return total;
    }

    /**
     * The texture root is tried first; ids without the legacy prefix return that path even when no
     * file exists there, and the caller checks Files.isRegularFile. Any resolution error yields
     * null, which the caller treats as no local file.
     */
    private static Path localFile(String id) {
        try {
            Path gameRoot = gameDirectory();
            Path canonical = DrmTextureAssetStore.resolve(
                    DochiEditorPaths.textures(gameRoot), id);
            if (Files.isRegularFile(canonical)) return canonical;
            // Fall back to the legacy cobble_npc_core texture folder.
            String normalized = DrmTextureAssetStore.normalizeId(id);
            String prefix = "cobble_npc_core:textures/";
            if (!normalized.startsWith(prefix)) return canonical;
            Path legacyRoot = DochiEditorPaths.assets(gameRoot)
                    .resolve("cobble_npc_core").resolve("textures");
            // The remainder after the prefix is resolved under the legacy folder through
            // DochiSafePaths.resolveUnder.
            return DochiSafePaths.resolveUnder(legacyRoot,
                    normalized.substring(prefix.length()),
                    "assets/dochi_rpg_maker/textures");
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Metadata is read only for files inside one of the two texture roots; anything else gets ""
     * and loads as a plain texture.
     */
    private static String localAnimationMetadata(Path file, int width, int height) {
        if (file == null) return "";
        Path gameRoot = gameDirectory();
        Path normalizedFile = file.toAbsolutePath().normalize();
        List<Path> roots = List.of(
                DochiEditorPaths.textures(gameRoot).toAbsolutePath().normalize(),
                DochiEditorPaths.assets(gameRoot)
                        .resolve("cobble_npc_core").resolve("textures")
                        .toAbsolutePath().normalize());
        for (Path root : roots) {
            if (normalizedFile.startsWith(root)) {
                return DrmTextureAnimationMetadata.readValidated(
                        root, normalizedFile, width, height);
            }
        }
        return "";
    }

    /**
     * Falls back to the working directory when no client instance exists.
     */
    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * Remote means a connection exists and the integrated server is not running; with no client or
     * on a runtime error this reports false, so local loading is used.
     */
    private static boolean isRemoteServer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return false;
        try { return minecraft.getConnection() != null && !minecraft.isLocalServer(); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Trims, lower-cases with the root locale and cuts to 96 characters, so differently typed
     * queries share one cache key.
     */
    private static String normalizeQuery(String query) {
        String clean = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        return clean.length() <= 96 ? clean : clean.substring(0, 96);
    }

    private static String normalizeFilter(String value) {
        return DrmAssetFilterCodec.canonicalize(value);
    }

    /**
     * Normalizes each value through DrmAssetFilterCodec, drops blanks and duplicates, and keeps
     * first-seen order in an unmodifiable list.
     */
    private static List<String> normalizeFacets(List<String> values) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (values != null) for (String value : values) {
            String clean = DrmAssetFilterCodec.normalizeValue(value);
            if (!clean.isBlank()) normalized.add(clean);
        }
        return List.copyOf(normalized);
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte for 64 characters, matching the
     * hash format receiveChunk requires.
     */
    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest.digest(bytes)) {
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            return Integer.toHexString(Arrays.hashCode(bytes));
        }
    }

    /**
     * Collects one transfer's chunks by index. Its hash, size, dimensions and chunk count are
     * fixed at creation; receiveChunk compares them with each chunk's header and starts over on a
     * mismatch.
     */
    @Environment(EnvType.CLIENT)
    private static final class Transfer {
        private final String sha256;
        private final int totalBytes;
        private final int width;
        private final int height;
        /**
         * One slot per chunk; a non-null slot means that index has been accepted.
         */
        private final byte[][] chunks;
        /**
         * Set only from chunk 0.
         */
        private String animationMetadata = "";
        private int receivedChunks;
        private int receivedBytes;

        private Transfer(String sha256, int totalBytes, int width, int height,
                         int chunkCount) {
            this.sha256 = sha256; this.totalBytes = totalBytes;
            this.width = width; this.height = height;
            this.chunks = new byte[chunkCount][];
        }

        private boolean matches(String hash, int bytes, int imageWidth, int imageHeight, int chunkCount) {
            return sha256.equals(hash) && totalBytes == bytes && width == imageWidth
                    && height == imageHeight && chunks.length == chunkCount;
        }

        private boolean accept(int index, byte[] bytes) {
            return accept(index, bytes, "");
        }

        /**
         * Rejects a repeated index and metadata on any chunk but 0. Every chunk except the last
         * must be 24576 bytes and the last holds the remainder; e.g. totalBytes 50000 in 3 chunks
         * expects 24576, 24576 and 848 bytes. The receivedBytes check keeps the sum from passing
         * totalBytes.
         */
        private boolean accept(int index, byte[] bytes, String metadata) {
            if (chunks[index] != null) return false;
            String acceptedMetadata = metadata == null ? "" : metadata;
            if (acceptedMetadata.length() > 16384
                    || (index != 0 && !acceptedMetadata.isBlank())) return false;
            int expectedLength = index == chunks.length - 1
                    ? totalBytes - index * 24576
                    : 24576;
            if (bytes.length != expectedLength
                    || receivedBytes + bytes.length > totalBytes) return false;
            // Store the chunk only after every check has passed.
            if (index == 0) animationMetadata = acceptedMetadata;
            // Cloning means later changes to the caller's array do not affect the stored chunk.
            chunks[index] = bytes.clone();
            receivedChunks++;
            receivedBytes += bytes.length;
            return true;
        }

        private boolean complete() {
            return receivedChunks == chunks.length && receivedBytes == totalBytes;
        }

        /**
         * Precondition: complete() returned true, so every slot is non-null and the lengths add up
         * to totalBytes.
         */
        private byte[] join() {
            byte[] result = new byte[totalBytes]; int offset = 0;
            for (byte[] chunk : chunks) { System.arraycopy(chunk, 0, result, offset, chunk.length); offset += chunk.length; }
            return result;
        }
    }

    /**
     * One page of server catalog results; loading true marks a placeholder returned while the real
     * page is awaited.
     */
    @Environment(EnvType.CLIENT)
    public record CatalogPage(String query, boolean guiTexturesOnly,
            String namespaceFilter, String parentFolderFilter, int offset,
            int limit, int total, List<String> entries,
            List<String> namespaces, List<String> parentFolders, boolean loading) {
        /**
         * Short form with no GUI-only flag, no filters and no facets.
         */
        public CatalogPage(String query, int offset, int limit, int total, List<String> entries, boolean loading) {
            this(query, false, "", "", offset, limit, total, entries,
                    List.of(), List.of(), loading);
        }

        /**
         * Normalizing here makes pages built anywhere hold the same canonical values as stored
         * ones, and List.copyOf gives unmodifiable lists.
         */
        public CatalogPage {
            query = DrmTextureAssetCache.normalizeQuery(query);
            namespaceFilter = DrmTextureAssetCache.normalizeFilter(namespaceFilter);
            parentFolderFilter = DrmTextureAssetCache.normalizeFilter(parentFolderFilter);
            entries = entries == null ? List.of() : List.copyOf(entries);
            namespaces = DrmTextureAssetCache.normalizeFacets(namespaces);
            parentFolders = DrmTextureAssetCache.normalizeFacets(parentFolders);
        }
    }

    /**
     * Key for SERVER_PAGES and REQUESTED_PAGES; record equality over the normalized fields makes
     * equivalent requests share one entry, with offset and limit already clamped by callers.
     */
    @Environment(EnvType.CLIENT)
    private record CatalogKey(String query, boolean guiTexturesOnly,
            String namespaceFilter, String parentFolderFilter, int offset, int limit) {
        private CatalogKey {
            query = DrmTextureAssetCache.normalizeQuery(query);
            namespaceFilter = DrmTextureAssetCache.normalizeFilter(namespaceFilter);
            parentFolderFilter = DrmTextureAssetCache.normalizeFilter(parentFolderFilter);
        }

        /**
         * Drops offset and limit so every page of one search shares a total in SERVER_TOTALS.
         */
        private CatalogScope scope() {
            return new CatalogScope(query, guiTexturesOnly,
                    namespaceFilter, parentFolderFilter);
        }
    }

    /**
     * The part of a search that decides its total result count.
     */
    @Environment(EnvType.CLIENT)
    private record CatalogScope(String query, boolean guiTexturesOnly,
            String namespaceFilter, String parentFolderFilter) {}
}
