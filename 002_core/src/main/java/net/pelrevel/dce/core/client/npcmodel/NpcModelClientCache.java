package net.pelrevel.dce.core.client.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.npcmodel.NpcModelAssetStore;
import net.pelrevel.dce.core.npcmodel.NpcModelNetwork;
import net.pelrevel.dce.core.npcmodel.NpcModelRenderReadiness;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * The client's copy of the GeckoLib model and animation files an NPC uses. A path is either a
 * resource-pack location ("cobble_npc_core:geo/x.geo.json"), which GeckoLib loads itself, or a
 * server path ("geo/x.geo.json", see {@link NpcModelAssetStore}), whose JSON the server sends on
 * request. Server files are kept here by path and installed into the model cache under a
 * resource of their own, so the renderers can name them like any bundled model.
 *
 * <p>Each server path is in one state: requested (an answer is on its way), waiting to retry
 * (the server said to ask again later), failed (the server answered with nothing) or loaded.
 * Renderers ask {@link #renderReadiness} before drawing: LOADING keeps them from drawing a
 * fallback while files are on their way, FAILED hands the NPC back to its normal renderer.</p>
 *
 * <p>Everything runs on the client thread (packets are handled through the client's work queue),
 * but the methods are synchronized so a stray call from elsewhere cannot corrupt the maps.</p>
 */
@Environment(EnvType.CLIENT)
public final class NpcModelClientCache {
    /** Namespace of the resources server files are installed under; the mod's own asset namespace. */
    private static final String NAMESPACE = "cobble_npc_core";
    /**
     * The server drops a data request without answering once the player's request budget for its
     * 10 second window is spent, so a request still unanswered after that long is sent again.
     */
    private static final long REQUEST_RESEND_MS = 10_000L;

    /** Server path to the JSON the server sent. */
    private static final Map<String, String> ASSETS = new HashMap<>();
    /** The model cache the renderers read server files from: resource to JSON. */
    private static final Map<ResourceLocation, String> INSTALLED = new HashMap<>();
    /** Server path to the time it was last requested. */
    private static final Map<String, Long> REQUESTED = new HashMap<>();
    /** Server path to the time the server said it may be asked again. */
    private static final Map<String, Long> RETRY_AT = new HashMap<>();
    /** Server paths the server answered with nothing; asked again only after a reload. */
    private static final Set<String> FAILED = new HashSet<>();
    /** Animation path to its clip names, read once per file. */
    private static final Map<String, List<String>> ANIMATION_NAMES = new HashMap<>();

    private NpcModelClientCache() {
    }

    /** The server's answer for a path: its JSON, or blank when it could not or would not send it. */
    public static synchronized void receive(String path, String source) {
        String key = clean(path);
        if (key.isEmpty()) {
            return;
        }
        REQUESTED.remove(key);
        RETRY_AT.remove(key);
        ANIMATION_NAMES.remove(key);
        if (source == null || source.isBlank()) {
            ASSETS.remove(key);
            INSTALLED.remove(serverResource(key));
            FAILED.add(key);
            return;
        }
        FAILED.remove(key);
        ASSETS.put(key, source);
        INSTALLED.put(serverResource(key), source);
    }

    /** The server is busy with the path; it is asked again once retryAfterMs have passed. */
    public static synchronized void receiveUnavailable(String path, int retryAfterMs) {
        String key = clean(path);
        if (key.isEmpty()) {
            return;
        }
        REQUESTED.remove(key);
        RETRY_AT.put(key, System.currentTimeMillis() + Math.max(0, retryAfterMs));
    }

    /** Asks the server for the settings' server files that are neither here nor on their way. */
    public static synchronized void requestSettings(NpcModelSettings settings) {
        if (settings == null) {
            return;
        }
        request(settings.model);
        request(settings.animation);
    }

    /**
     * Forgets one file and fetches it again: a server path is asked for anew, a resource path
     * only loses its cached clip names. The editor calls this after choosing a file, so an
     * edited file on the server shows up.
     */
    public static synchronized void reload(String path) {
        String key = clean(path);
        if (key.isEmpty()) {
            return;
        }
        ANIMATION_NAMES.remove(key);
        if (!NpcModelAssetStore.isServerPath(key)) {
            return;
        }
        ASSETS.remove(key);
        INSTALLED.remove(serverResource(key));
        REQUESTED.remove(key);
        RETRY_AT.remove(key);
        FAILED.remove(key);
        request(key);
    }

    /**
     * The clip to play: the configured clip, else the fallback, each matched either exactly or as
     * the last part of a GeckoLib name ("idle" finds "animation.knight.idle"). A blank configured
     * clip means the fallback. When the animation file has no such clip its first clip plays;
     * when its names are not known (yet), the wanted clip is returned as it is.
     */
    public static synchronized String resolveAnimationName(String animationPath, String configured, String fallback) {
        String wanted = configured == null || configured.isBlank() ? clip(fallback) : configured.trim();
        List<String> names = animationNames(animationPath);
        if (names.isEmpty()) {
            return wanted;
        }
        String match = match(names, wanted);
        if (match != null) {
            return match;
        }
        match = match(names, clip(fallback));
        return match != null ? match : names.get(0);
    }

    /** The clip names in an animation file, sorted; empty while the file is not here or unreadable. */
    public static synchronized List<String> animationNames(String animationPath) {
        String key = clean(animationPath);
        if (key.isEmpty()) {
            return List.of();
        }
        List<String> cached = ANIMATION_NAMES.get(key);
        if (cached != null) {
            return cached;
        }
        String json;
        if (NpcModelAssetStore.isServerPath(key)) {
            json = ASSETS.get(key);
            if (json == null) {
                // Not cached: the names are read once the file arrives.
                return List.of();
            }
        } else {
            json = readResource(key);
        }
        List<String> names = clipNames(json);
        ANIMATION_NAMES.put(key, names);
        return names;
    }

    /**
     * Runs every client tick: puts loaded server files back into the model cache if they went
     * missing from it, asks again for paths whose retry time has come, and resends requests the
     * server left unanswered. Nothing is done when nothing is waiting.
     */
    public static synchronized void reinstallIfNeeded() {
        if (INSTALLED.size() != ASSETS.size()) {
            for (Map.Entry<String, String> asset : ASSETS.entrySet()) {
                INSTALLED.putIfAbsent(serverResource(asset.getKey()), asset.getValue());
            }
        }
        if (RETRY_AT.isEmpty() && REQUESTED.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<String> due = new ArrayList<>();
        for (Iterator<Map.Entry<String, Long>> it = RETRY_AT.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue() <= now) {
                due.add(entry.getKey());
                it.remove();
            }
        }
        for (Map.Entry<String, Long> entry : REQUESTED.entrySet()) {
            if (now - entry.getValue() >= REQUEST_RESEND_MS) {
                due.add(entry.getKey());
            }
        }
        for (String path : due) {
            REQUESTED.remove(path);
            request(path);
        }
    }

    /** Forgets everything the server sent, when the client leaves a world or server. */
    public static synchronized void clearServerData() {
        ASSETS.clear();
        INSTALLED.clear();
        REQUESTED.clear();
        RETRY_AT.clear();
        FAILED.clear();
        ANIMATION_NAMES.clear();
    }

    /**
     * Whether the settings' model can be drawn now. Resource-pack paths and blank paths (the
     * renderer's default model) are always ready; a server path is ready once loaded, failed when
     * the server had nothing, and loading otherwise. A server path nobody has asked for yet is
     * asked for here, so an NPC seen before its settings were requested still gets its files.
     */
    public static synchronized NpcModelRenderReadiness renderReadiness(NpcModelSettings settings) {
        if (settings == null) {
            return NpcModelRenderReadiness.FAILED;
        }
        NpcModelRenderReadiness model = readiness(settings.model);
        NpcModelRenderReadiness animation = readiness(settings.animation);
        if (model == NpcModelRenderReadiness.FAILED || animation == NpcModelRenderReadiness.FAILED) {
            return NpcModelRenderReadiness.FAILED;
        }
        if (model == NpcModelRenderReadiness.LOADING || animation == NpcModelRenderReadiness.LOADING) {
            return NpcModelRenderReadiness.LOADING;
        }
        return NpcModelRenderReadiness.READY;
    }

    /** The resource to load the model geometry from; the fallback for blank, invalid or missing files. */
    public static synchronized ResourceLocation modelResource(String path, ResourceLocation fallback) {
        return resource(path, fallback);
    }

    /** The resource to load the animations from; the fallback for blank, invalid or missing files. */
    public static synchronized ResourceLocation animationResource(String path, ResourceLocation fallback) {
        return resource(path, fallback);
    }

    private static ResourceLocation resource(String path, ResourceLocation fallback) {
        String key = clean(path);
        if (key.isEmpty()) {
            return fallback;
        }
        if (NpcModelAssetStore.isServerPath(key)) {
            ResourceLocation installed = serverResource(key);
            return INSTALLED.containsKey(installed) ? installed : fallback;
        }
        ResourceLocation parsed = ResourceLocation.tryParse(key);
        return parsed == null ? fallback : parsed;
    }

    private static NpcModelRenderReadiness readiness(String path) {
        String key = clean(path);
        if (key.isEmpty() || !NpcModelAssetStore.isServerPath(key) || ASSETS.containsKey(key)) {
            return NpcModelRenderReadiness.READY;
        }
        if (FAILED.contains(key)) {
            return NpcModelRenderReadiness.FAILED;
        }
        request(key);
        return NpcModelRenderReadiness.LOADING;
    }

    /** Sends one request unless the file is here, on its way, waiting to retry or failed. */
    private static void request(String path) {
        String key = clean(path);
        if (!NpcModelAssetStore.isServerPath(key) || ASSETS.containsKey(key) || REQUESTED.containsKey(key)
                || RETRY_AT.containsKey(key) || FAILED.contains(key)) {
            return;
        }
        REQUESTED.put(key, System.currentTimeMillis());
        NpcModelNetwork.requestAsset(key);
    }

    /**
     * The resource a server file is installed under. Server paths may hold capitals and spaces,
     * which resource paths may not, so those become '_' and a hash of the original path keeps two
     * such files apart.
     */
    private static ResourceLocation serverResource(String path) {
        StringBuilder clean = new StringBuilder();
        for (char c : path.toLowerCase(Locale.ROOT).toCharArray()) {
            boolean valid = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '/' || c == '.' || c == '_' || c == '-';
            clean.append(valid ? c : '_');
        }
        String resourcePath = clean.toString();
        if (!resourcePath.equals(path)) {
            resourcePath = resourcePath + "_" + Integer.toHexString(path.hashCode());
        }
        return ResourceLocation.fromNamespaceAndPath(NAMESPACE, "server_models/" + resourcePath);
    }

    private static String readResource(String path) {
        ResourceLocation id = ResourceLocation.tryParse(path);
        Minecraft minecraft = Minecraft.getInstance();
        if (id == null || minecraft == null) {
            return null;
        }
        try {
            Optional<Resource> resource = minecraft.getResourceManager().getResource(id);
            if (resource.isEmpty()) {
                return null;
            }
            try (InputStream input = resource.get().open()) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception | LinkageError unreadable) {
            return null;
        }
    }

    private static List<String> clipNames(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            JsonElement animations = root.isJsonObject() ? root.getAsJsonObject().get("animations") : null;
            if (animations == null || !animations.isJsonObject()) {
                return List.of();
            }
            List<String> names = new ArrayList<>(((JsonObject) animations).keySet());
            names.sort(String::compareTo);
            return List.copyOf(names);
        } catch (RuntimeException malformed) {
            return List.of();
        }
    }

    private static String match(List<String> names, String wanted) {
        if (wanted == null || wanted.isEmpty()) {
            return null;
        }
        for (String name : names) {
            if (name.equals(wanted)) {
                return name;
            }
        }
        String suffix = "." + wanted;
        for (String name : names) {
            if (name.endsWith(suffix)) {
                return name;
            }
        }
        return null;
    }

    private static String clip(String value) {
        return value == null ? "" : value.trim();
    }

    private static String clean(String path) {
        return path == null ? "" : path.trim().replace('\\', '/');
    }
}
