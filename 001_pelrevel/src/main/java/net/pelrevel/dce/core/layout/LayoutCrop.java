package net.pelrevel.dce.core.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The part of an image a layout element shows, in source pixels, with the size of the source
 * image the crop was picked on (0 when unknown). A crop that is not enabled shows the whole image.
 * JSON: {@code {"enabled", "x", "y", "w", "h", "sourceW", "sourceH"}}.
 */
public record LayoutCrop(boolean enabled, int x, int y, int width, int height, int sourceWidth, int sourceHeight) {
    public LayoutCrop {
        // Offsets and sizes never go negative.
        x = Math.max(0, x);
        y = Math.max(0, y);
        width = Math.max(0, width);
        height = Math.max(0, height);
        sourceWidth = Math.max(0, sourceWidth);
        sourceHeight = Math.max(0, sourceHeight);
    }

    public LayoutCrop(boolean enabled, int x, int y, int width, int height) {
        this(enabled, x, y, width, height, 0, 0);
    }

    public static LayoutCrop none() {
        return new LayoutCrop(false, 0, 0, 0, 0, 0, 0);
    }

    /**
     * A missing object is no crop. "width"/"height" are read where "w"/"h" are missing; without
     * an "enabled" flag a crop with an area counts as enabled.
     */
    public static LayoutCrop fromJson(JsonObject json) {
        if (json == null || json.size() == 0) return none();
        int width = integer(json, "w", integer(json, "width", 0));
        int height = integer(json, "h", integer(json, "height", 0));
        boolean enabled = bool(json, "enabled", width > 0 && height > 0);
        return new LayoutCrop(enabled, integer(json, "x", 0), integer(json, "y", 0), width, height,
                integer(json, "sourceW", 0), integer(json, "sourceH", 0));
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("w", width);
        json.addProperty("h", height);
        if (sourceWidth > 0) json.addProperty("sourceW", sourceWidth);
        if (sourceHeight > 0) json.addProperty("sourceH", sourceHeight);
        return json;
    }

    public static int integer(JsonObject json, String key, int fallback) {
        try {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static boolean bool(JsonObject json, String key, boolean fallback) {
        try {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
