/*
 * Keeps a static single-entry cache of the last tooltip document, keyed by entity id and path,
 * plus per-instance state for a pending load that ends when a matching "gui" reply arrives. Paths
 * are trimmed and have backslashes turned into slashes before any comparison.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

@Environment(EnvType.CLIENT)
final class TooltipMakerLoadState {
    private static int cachedEntity;
    private static String cachedPath = "";
    private static JsonObject cachedJson;

    private String pendingPath = "";
    private boolean preview;

    /**
     * Only documents whose guiType is "tooltip" and whose path is non-blank replace the entry;
     * unparsable input leaves the previous entry in place.
     */
    static void remember(int entityId, String path, String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"tooltip".equals(DialogueDocument.string(root, "guiType", ""))
                    || clean(path).isBlank()) return;
            cachedEntity = entityId;
            cachedPath = clean(path);
            cachedJson = root.deepCopy();
        } catch (RuntimeException ignored) {
            // Malformed documents are simply not cached.
        }
    }

    /**
     * Returns a fresh deep copy each time, so callers may edit it without touching the cache.
     */
    static JsonObject cached(int entityId, String path) {
        return cachedJson != null && cachedEntity == entityId && cachedPath.equals(clean(path))
                ? cachedJson.deepCopy() : null;
    }

    static void clearSession() {
        cachedJson = null;
        cachedPath = "";
    }

    void begin(String path, boolean hasPreview) {
        pendingPath = clean(path);
        preview = hasPreview;
    }

    boolean waiting() {
        return !pendingPath.isBlank();
    }

    boolean placeholder() {
        return waiting() && !preview;
    }

    boolean matches(String kind, String path) {
        return "gui".equals(kind) && waiting() && pendingPath.equals(clean(path));
    }

    /**
     * Clears the pending path only on a match: after begin(" a\b.json ", false), complete("gui",
     * "a/b.json") returns true.
     */
    boolean complete(String kind, String path) {
        if (!matches(kind, path)) return false;
        pendingPath = "";
        return true;
    }

    private static String clean(String path) {
        return path == null ? "" : path.trim().replace('\\', '/');
    }
}
