package net.pelrevel.dce.core.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The part of an image a layout element shows, in source pixels. A crop that is not enabled, or
 * whose area is empty, shows the whole image.
 */
public record LayoutCrop(boolean enabled, int x, int y, int width, int height) {
    public LayoutCrop {
        // Offsets never go negative and sizes never below 0; an empty crop is treated as off.
        x = Math.max(0, x);
        y = Math.max(0, y);
        width = Math.max(0, width);
        height = Math.max(0, height);
        enabled = enabled && width > 0 && height > 0;
    }

    public static LayoutCrop none() {
        return new LayoutCrop(false, 0, 0, 0, 0);
    }

    /**
     * Reads {@code {"enabled", "x", "y", "w", "h"}}; "width"/"height" are accepted where "w"/"h"
     * are missing. A missing object, or one without a size, is no crop.
     */
    public static LayoutCrop fromJson(JsonObject json) {
        if (json == null || json.size() == 0) return none();
        int width = integer(json, "w", integer(json, "width", 0));
        int height = integer(json, "h", integer(json, "height", 0));
        boolean enabled = bool(json, "enabled", width > 0 && height > 0);
        return new LayoutCrop(enabled, integer(json, "x", 0), integer(json, "y", 0), width, height);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("w", width);
        json.addProperty("h", height);
        return json;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        try {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        try {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
