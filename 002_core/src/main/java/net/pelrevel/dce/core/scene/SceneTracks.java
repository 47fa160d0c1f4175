package net.pelrevel.dce.core.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The rows of the scene maker's timeline. Rows 0 to 4 are built in (camera, subtitle, effects,
 * sound, event); rows from 5 are the custom tracks named in the root's "tracks" list. A clip sits
 * on the row stored in its "track", or on its kind's built-in row when it has none.
 */
public final class SceneTracks {
    public static final int BUILT_IN = 5;

    private SceneTracks() {
    }

    public static int count(JsonObject root) {
        return BUILT_IN + tracks(root).size();
    }

    /** Appends a custom track with the given name; it becomes the last row. */
    public static void add(JsonObject root, String name) {
        JsonArray tracks = tracks(root);
        tracks.add(name == null || name.isBlank() ? "Track " + (tracks.size() + 1) : name.trim());
        root.add("tracks", tracks);
    }

    /**
     * The row a clip is drawn on. A stored track that is not a whole number of at least 0 falls
     * back to the built-in row of the clip's kind; overlays other than subtitles go to effects.
     */
    public static int row(String kind, JsonObject clip) {
        int fallback = switch (kind == null ? "" : kind) {
            case "cameras" -> 0;
            case "overlays" -> "subtitle".equals(SceneDocument.string(clip, "type", "subtitle", 64)) ? 1 : 2;
            case "audio" -> 3;
            case "events" -> 4;
            default -> 2;
        };
        if (clip == null || !clip.has("track")) return fallback;
        double stored = SceneDocument.number(clip, "track", fallback, 0D, Integer.MAX_VALUE);
        return stored == Math.floor(stored) ? (int) stored : fallback;
    }

    private static JsonArray tracks(JsonObject root) {
        return root != null && root.has("tracks") && root.get("tracks").isJsonArray()
                ? root.getAsJsonArray("tracks") : new JsonArray();
    }
}
