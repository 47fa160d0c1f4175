/*
 * Keeps one cached tooltip export, keyed by entity id and normalized path, in static fields shared
 * by all instances. Each instance tracks a single pending load and whether a preview already
 * stands in for it: begin() starts waiting, and complete() ends the wait when a matching gui
 * result arrives.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.dialogue.DialogueDocument;

/**
 * Remembers tooltip exports without importing a tooltip document into ordinary GUI Maker state. It also
 * tracks a pending load and whether a preview for it is already available.
 */
final class TooltipMakerLoadState {
    private static int cachedEntity;
    private static String cachedPath = "";
    private static JsonObject cachedJson;

    private String pendingPath = "";
    private boolean preview;

    /**
     * The cache is replaced only by documents whose guiType is tooltip and whose path is not
     * blank. Unparsable or non-object JSON throws and is swallowed, leaving the previous entry in
     * place.
     */
    static void remember(int entityId, String path, String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"tooltip".equals(DialogueDocument.string(root, "guiType", "")) || clean(path).isBlank()) return;
            cachedEntity = entityId;
            cachedPath = clean(path);
            cachedJson = root.deepCopy();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Returns a fresh deep copy, so callers cannot alter the cached tree.
     */
    static JsonObject cached(int entityId, String path) {
        return cachedJson != null && cachedEntity == entityId && cachedPath.equals(clean(path))
                ? cachedJson.deepCopy() : null;
    }

    static void clearSession() { cachedJson = null; cachedPath = ""; }

    void begin(String path, boolean hasPreview) {
        pendingPath = clean(path);
        preview = hasPreview;
    }

    boolean waiting() { return !pendingPath.isBlank(); }
    boolean placeholder() { return waiting() && !preview; }
    boolean matches(String kind, String path) { return "gui".equals(kind) && waiting() && pendingPath.equals(clean(path)); }

    boolean complete(String kind, String path) {
        if (!matches(kind, path)) return false;
        pendingPath = "";
        return true;
    }

    /**
     * Normalizes paths for comparison: null becomes empty, and ' a\b.json ' becomes 'a/b.json'.
     */
    private static String clean(String path) { return path == null ? "" : path.trim().replace('\\', '/'); }
}
