package net.pelrevel.dce.core.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.popup.PopupDefinition;

/**
 * Lenient readers for tooltip layout JSON. Tooltips are drawn every frame from JSON written by
 * hand or by older editors, so a missing, null or wrongly typed value gives the caller's fallback
 * instead of throwing, and reading never changes the layout.
 */
public final class TooltipJson {
    private TooltipJson() {
    }

    public static String string(JsonObject object, String key, String fallback) {
        return PopupDefinition.string(object, key, fallback);
    }

    /** Decimal values are cut toward zero, so 12.7 reads as 12. */
    public static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            if (value == null || !value.isJsonPrimitive()) {
                return fallback;
            }
            double number = value.getAsDouble();
            return Double.isFinite(number) ? (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number)) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static boolean bool(JsonObject object, String key, boolean fallback) {
        return PopupDefinition.bool(object, key, fallback);
    }

    /** The object under {@code key}, or a new empty one that is not attached to the parent. */
    public static JsonObject object(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }
}
