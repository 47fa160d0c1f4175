/*
 * Reads and writes a small JSON file holding two boolean reload flags. The parsed tree is cached
 * per absolute path and validated by a stamp made of modification time, size and file key.
 * loadOrCreate returns a cached copy while the stamp matches; otherwise it re-parses and
 * normalizes the file, and caches the result only if the stamp is unchanged after reading. When
 * nothing readable is found, it writes defaults. Saves normalize a copy, rewrite the file and drop
 * the cache entry. All cache access happens under one lock, and callers receive deep copies so
 * they cannot alter cached trees.
 */
package net.pelrevel.dce.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** reload_policy.jsonに保存されるreload方針の設定。 */
public final class ReloadPolicySettings {
    public static final String FILE_NAME = "reload_policy.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Object CACHE_LOCK = new Object();
    /**
     * A plain HashMap, safe only because every access holds CACHE_LOCK.
     */
    private static final Map<Path, CacheEntry> CACHE = new HashMap<>();

    private ReloadPolicySettings() {}

    /**
     * Each call re-stamps the file, so external edits are seen without a restart.
     */
    public static boolean reloadOnTrigger() {
        return boolValue(loadOrCreate(), "reloadOnTrigger", true);
    }

    public static boolean manualReloadEnabled() {
        return boolValue(loadOrCreate(), "manualReloadCommand", true);
    }

    public static JsonObject loadOrCreate() {
        return loadOrCreate(null);
    }

    public static JsonObject loadOrCreate(Path gameRoot) {
        // A null gameRoot resolves to the default settings directory.
        Path path = cacheKey(gameRoot);
        synchronized (CACHE_LOCK) {
            JsonObject lastStableRead = null;
            FileStamp stamp = stamp(path);
            // At most two parses are attempted. If the file changes between the first stamp and
            // the confirming stamp, one retry uses the new stamp. A null stamp (missing file, not
            // a regular file, or a read failure) ends the loop.
            for (int attempt = 0; stamp != null && attempt < 2; attempt++) {
                CacheEntry cached = CACHE.get(path);
                if (cached != null && cached.stamp().equals(stamp)) {
                    return cached.root().deepCopy();
                }
                try {
                    JsonElement parsed = JsonParser.parseString(Files.readString(
                            path, StandardCharsets.UTF_8));
                    JsonObject root = parsed != null && parsed.isJsonObject()
                            ? parsed.getAsJsonObject() : defaults();
                    normalize(root);
                    // If both attempts see the file changing underneath, this last parse is
                    // returned uncached instead of overwriting the file with defaults.
                    lastStableRead = root;
                    FileStamp confirmed = stamp(path);
                    if (stamp.equals(confirmed)) {
                        CACHE.put(path, new CacheEntry(stamp, root.deepCopy()));
                        return root.deepCopy();
                    }
                    CACHE.remove(path);
                    stamp = confirmed;
                } catch (IOException | RuntimeException ignored) {
                    CACHE.remove(path);
                    // A read or parse error ends the loop. A malformed file with no earlier
                    // successful parse then falls through to being overwritten with defaults.
                    stamp = null;
                }
            }
            if (lastStableRead != null) {
                return lastStableRead.deepCopy();
            }
            // Write failures are swallowed so the caller still gets defaults even on a read-only
            // directory.
            JsonObject defaults = defaults();
            try {
                writeAndInvalidate(path, defaults);
            } catch (IOException ignored) {
            }
            return defaults.deepCopy();
        }
    }

    public static void save(Path gameRoot, JsonObject root) throws IOException {
        // A null root saves defaults, and a copy is normalized so the caller's object is left
        // untouched.
        JsonObject normalized = root == null ? defaults() : root.deepCopy();
        normalize(normalized);
        Path path = cacheKey(gameRoot);
        synchronized (CACHE_LOCK) {
            writeAndInvalidate(path, normalized);
        }
    }

    public static void save(
            Path gameRoot,
            boolean reloadOnTrigger,
            boolean manualReloadCommand)
            throws IOException {
        // Starting from defaults() guarantees that type and version are written.
        JsonObject root = defaults();
        root.addProperty("reloadOnTrigger", reloadOnTrigger);
        root.addProperty("manualReloadCommand", manualReloadCommand);
        save(gameRoot, root);
    }

    public static Path file(Path gameRoot) {
        Path settings = gameRoot == null ? DochiEditorPaths.settings()
                : DochiEditorPaths.settings(gameRoot);
        return settings.resolve(FILE_NAME).normalize();
    }

    private static Path cacheKey(Path gameRoot) {
        // The absolute, normalized form lets relative and absolute routes to the same file share
        // one cache entry.
        return file(gameRoot).toAbsolutePath().normalize();
    }

    /**
     * Returns null for a missing file, a directory or an attribute error. fileKey may be null on
     * filesystems that lack one, and then equality rests on time and size.
     */
    private static FileStamp stamp(Path path) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class);
            if (!attributes.isRegularFile()) {
                return null;
            }
            return new FileStamp(
                    attributes.lastModifiedTime(),
                    attributes.size(),
                    attributes.fileKey());
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static void writeAndInvalidate(Path path, JsonObject root)
            throws IOException {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
        } finally {
            // Runs even when the write fails partway, so a half-written file is never served from
            // the cache.
            CACHE.remove(path);
        }
    }

    private static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "reload_policy");
        root.addProperty("version", 1);
        root.addProperty("reloadOnTrigger", true);
        root.addProperty("manualReloadCommand", true);
        return root;
    }

    /**
     * Forces type and version, rewrites both flags as real booleans with a true fallback, and
     * strips the two editorGuiScale keys from whatever is returned or saved.
     */
    private static void normalize(JsonObject root) {
        if (root == null) return;
        root.addProperty("type", "reload_policy");
        root.addProperty("version", 1);
        root.addProperty("reloadOnTrigger", boolValue(root, "reloadOnTrigger", true));
        root.addProperty("manualReloadCommand", boolValue(root, "manualReloadCommand", true));
        root.remove("editorGuiScaleAssist");
        root.remove("editorGuiScaleAccepted");
    }

    /**
     * Gson's getAsBoolean parses a non-boolean primitive as a string. The string "true" gives
     * true, while the number 1 gives false because "1" is not "true". An object throws, so it
     * falls back.
     */
    private static boolean boolValue(JsonObject root, String name, boolean fallback) {
        JsonElement element = root == null ? null : root.get(name);
        if (element == null || element.isJsonNull()) return fallback;
        try {
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Record equality compares all three parts; fileKey is allowed to be null.
     */
    private record FileStamp(FileTime lastModifiedTime, long size, Object fileKey) {
        private FileStamp {
            Objects.requireNonNull(lastModifiedTime, "lastModifiedTime");
        }
    }

    private record CacheEntry(FileStamp stamp, JsonObject root) {
        private CacheEntry {
            Objects.requireNonNull(stamp, "stamp");
            Objects.requireNonNull(root, "root");
        }
    }
}
