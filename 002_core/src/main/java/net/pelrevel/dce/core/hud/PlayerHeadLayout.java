package net.pelrevel.dce.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Where the player's head is drawn inside a player_head element. The head is square; by default
 * it fills the element's shorter side, centred. "headSize", "headX" and "headY" place it in the
 * element's design pixels instead, and that placement scales with the element on screen.
 */
public record PlayerHeadLayout(int size, int offsetX, int offsetY, boolean centered) {
    public record Rect(int x, int y, int width, int height) {
    }

    public static PlayerHeadLayout from(JsonObject element) {
        int size = integer(element, "headSize", 0);
        boolean placed = element != null && (element.has("headX") || element.has("headY"));
        return new PlayerHeadLayout(Math.max(0, size), integer(element, "headX", 0), integer(element, "headY", 0), !placed);
    }

    /**
     * Resolves the head inside a box drawn at width x height for an element designed at
     * designWidth x designHeight. For example a 40x20 design drawn at 80x40 with no settings gives
     * a 40x40 head at (20, 0).
     */
    public Rect resolve(int designWidth, int designHeight, int width, int height) {
        double scaleX = width / (double) Math.max(1, designWidth);
        double scaleY = height / (double) Math.max(1, designHeight);
        double scale = Math.min(scaleX, scaleY);
        int designSize = size > 0 ? size : Math.min(designWidth, designHeight);
        int side = Math.max(1, Math.min(Math.min(width, height), (int) Math.round(designSize * scale)));
        if (centered) {
            return new Rect((width - side) / 2, (height - side) / 2, side, side);
        }
        int x = Math.max(0, Math.min(width - side, (int) Math.round(offsetX * scaleX)));
        int y = Math.max(0, Math.min(height - side, (int) Math.round(offsetY * scaleY)));
        return new Rect(x, y, side, side);
    }

    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
