/*
 * Tracks which HUD root is active, either one sent by the server or one read from local storage,
 * and turns it into settings plus a cached layout and render model. A server root takes priority;
 * clearing it makes the next request load local state again. Local loads run on one background
 * thread and finish on the Minecraft client thread, and a generation counter lets any save, server
 * apply or clear made meanwhile discard the stale result. applyRoot skips rebuilding when the
 * normalized root serializes the same as last time, unless forced.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.hud.CurrencyHudLayoutCache;
import net.pelrevel.dce.core.hud.CurrencyHudRenderModel;
import net.pelrevel.dce.core.hud.HudComponentStorage;
import net.minecraft.client.Minecraft;

/**
 * Holds the active HUD root, either server-provided or loaded from local storage,
 * and keeps the settings and cached render model in sync with it.
 */
@Environment(EnvType.CLIENT)
public final class HudOverlayManager {
    /**
     * Used only to serialize normalized roots into comparison signatures.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A single daemon thread runs local loads one at a time and does not keep the JVM alive on
     * exit.
     */
    private static final ExecutorService LOCAL_LAYOUT_LOADER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drm-hud-layout-loader");
        thread.setDaemon(true);
        return thread;
    });

    private final CurrencyHudLayoutService layoutService = new CurrencyHudLayoutService();
    private final CurrencyHudLayoutCache layoutCache = new CurrencyHudLayoutCache();
    /**
     * Replaced by every applyRoot that passes the signature check, so a value from setSettings
     * lasts only until the next change of root.
     */
    private CurrencyHudOverlay.HudSettings settings = CurrencyHudOverlay.HudSettings.defaults();
    /** Active server-authored HUD document. Absence switches this manager back to local state. */
    private JsonObject serverHudRoot;
    /**
     * Pretty-printed JSON of the last root that was applied. Empty means the next applyRoot always
     * rebuilds.
     */
    private String lastAppliedRootSignature = "";
    /**
     * Bumped whenever a pending local load must be ignored; loads record the value they started
     * with.
     */
    private long localLoadGeneration;
    private boolean localLoadPending;
    private boolean localStateLoaded;

    /**
     * Unlike reloadSettingsIfNeeded, this reads local storage on the calling thread when local
     * state is not yet loaded. With a server root, it re-runs applyRoot each call, but the
     * signature check stops a rebuild if nothing changed.
     */
    public synchronized CurrencyHudOverlay.HudSettings settingsSnapshot() {
        if (serverHudRoot != null) {
            applyRoot(serverHudRoot, false);
        } else if (!localStateLoaded) {
            applyRoot(layoutService.readHudRoot(), true);
            localStateLoaded = true;
        }
        return settings;
    }

    public synchronized void setSettings(CurrencyHudOverlay.HudSettings value) {
        settings = value == null ? CurrencyHudOverlay.HudSettings.defaults() : value;
    }

    /**
     * Read without the lock; it may be defaults until a load or apply has run.
     */
    public CurrencyHudOverlay.HudSettings settings() {
        return settings;
    }

    public JsonObject layout() {
        JsonObject source = layoutCache.source();
        return source == null ? CurrencyHudOverlay.defaultHudLayout() : source;
    }

    public CurrencyHudRenderModel renderModel() {
        return layoutCache.renderModel();
    }

    /**
     * Only starts an asynchronous load, so the cache can still be empty when this returns.
     */
    public void ensureLayoutLoaded() {
        if (layoutCache.source() == null) {
            reloadSettingsIfNeeded();
        }
    }

    public synchronized void reloadSettingsIfNeeded() {
        // At most one load is in flight, and none starts while a server root is active or local
        // state is already loaded.
        if (serverHudRoot != null || localStateLoaded || localLoadPending) {
            return;
        }
        localLoadPending = true;
        // Captured under the lock so completeLocalLoad can tell whether anything invalidated this
        // load meanwhile.
        long generation = localLoadGeneration;
        LOCAL_LAYOUT_LOADER.execute(() -> {
            JsonObject loaded = layoutService.readHudRoot();
            Minecraft minecraft = Minecraft.getInstance();
            Runnable apply = () -> completeLocalLoad(generation, loaded);
            // Without a client instance the result is applied directly on the loader thread;
            // completeLocalLoad is synchronized, so this is still serialized.
            if (minecraft == null) {
                apply.run();
            } else {
                minecraft.execute(apply);
            }
        });
    }

    /**
     * Because loading is asynchronous, the first call can return the default layout while the real
     * one is still loading.
     */
    public JsonObject editorHudLayout() {
        ensureLayoutLoaded();
        JsonObject source = layoutCache.source();
        return source == null ? CurrencyHudOverlay.defaultHudLayout() : source;
    }

    /**
     * Storage is written first, so if saveHudRoot throws, the server root and cached state stay as
     * they were. force is true so the cache is rebuilt even when the signature matches.
     */
    public synchronized void saveHudLayout(JsonObject nextLayout) throws IOException {
        JsonObject root = hudRootForLayout(nextLayout);
        layoutService.saveHudRoot(root);
        serverHudRoot = null;
        invalidatePendingLocalLoad();
        applyRoot(root, true);
        localStateLoaded = true;
    }

    public synchronized void saveHudRoot(JsonObject root) throws IOException {
        JsonObject normalized = CurrencyHudOverlay.normalizeHudRoot(root);
        layoutService.saveHudRoot(normalized);
        serverHudRoot = null;
        invalidatePendingLocalLoad();
        applyRoot(normalized, true);
        localStateLoaded = true;
    }

    public JsonObject hudRootForLayout(JsonObject nextLayout) {
        return layoutService.hudRootForLayout(activeHudRoot(), nextLayout);
    }

    /**
     * A missing or unreadable "active" key counts as true; only an explicit false returns "".
     */
    public String activeHudSetName() {
        JsonObject root = activeHudRoot();
        if (!bool(root, "active", true)) {
            return "";
        }
        return HudComponentStorage.sanitizeSetName(string(root, "id"));
    }

    public synchronized void applyServerHudJson(String json) {
        try {
            // Invalidation happens before parsing, so even a failed parse cancels an in-flight
            // local load and clears localLoadPending.
            invalidatePendingLocalLoad();
            serverHudRoot = layoutService.parseServerRoot(json);
            applyRoot(serverHudRoot, false);
        } catch (RuntimeException ignored) {
            // A malformed server edit must not replace the player's existing HUD state.
        }
    }

    public synchronized void applyLocalHudRoot(JsonObject root) {
        invalidatePendingLocalLoad();
        serverHudRoot = null;
        applyRoot(root, true);
        localStateLoaded = true;
    }

    /**
     * The layout cache is left as it is, so the old model keeps rendering until local state is
     * applied again. The empty signature forces that rebuild even if the content is identical.
     */
    public synchronized void clearServerHud() {
        invalidatePendingLocalLoad();
        serverHudRoot = null;
        localStateLoaded = false;
        lastAppliedRootSignature = "";
    }

    /**
     * Without a server root, this calls layoutService.readHudRoot on every call rather than using
     * the cached state.
     */
    JsonObject activeHudRoot() {
        return serverHudRoot == null ? layoutService.readHudRoot() : CurrencyHudOverlay.normalizeHudRoot(serverHudRoot);
    }

    /**
     * Applied with force false, so a loaded root identical to the last one does not rebuild the
     * cache.
     */
    private synchronized void completeLocalLoad(long generation, JsonObject root) {
        if (generation != localLoadGeneration || serverHudRoot != null) {
            // The load was superseded or a server HUD became active before it finished.
            return;
        }
        localLoadPending = false;
        localStateLoaded = true;
        applyRoot(root, false);
    }

    /**
     * Called only from synchronized methods, so the counter and flag change under the lock.
     */
    private void invalidatePendingLocalLoad() {
        ++localLoadGeneration;
        localLoadPending = false;
    }

    private void applyRoot(JsonObject raw, boolean force) {
        JsonObject normalized = CurrencyHudOverlay.normalizeHudRoot(raw);
        // For example, if the server sends the same document twice, the second signature matches
        // and nothing is rebuilt.
        String signature = GSON.toJson(normalized);
        if (!force && signature.equals(lastAppliedRootSignature)) {
            return;
        }
        settings = CurrencyHudOverlay.HudSettings.fromRoot(normalized);
        layoutCache.update(CurrencyHudOverlay.layoutFromHudRoot(normalized));
        lastAppliedRootSignature = signature;
    }

    /**
     * Returns "" for a null object, a missing key, or a value Gson cannot read as a string.
     */
    private static String string(JsonObject object, String key) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * A null object, a missing key, or a value Gson cannot read as a boolean all yield fallback.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
