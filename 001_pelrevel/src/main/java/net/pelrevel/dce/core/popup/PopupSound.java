package net.pelrevel.dce.core.popup;

import com.google.gson.JsonObject;

/**
 * The sound a popup plays when it appears: a sound event id with volume and pitch. Stored as an
 * object {"id", "volume", "pitch"} under the popup's "sound" key. A blank id means the popup is
 * silent, so an unset sound needs no separate flag.
 */
public record PopupSound(String id, float volume, float pitch) {
    public PopupSound {
        id = id == null ? "" : id.trim();
        // Non-finite numbers cannot reach the sound engine; they fall back to the neutral 1.0.
        volume = Float.isFinite(volume) ? volume : 1.0F;
        pitch = Float.isFinite(pitch) ? pitch : 1.0F;
    }

    /** The sound stored under {@code key} of {@code root}; a missing or malformed entry is silent. */
    public static PopupSound from(JsonObject root, String key) {
        JsonObject value = root == null || key == null || !root.has(key) || !root.get(key).isJsonObject()
                ? null : root.getAsJsonObject(key);
        if (value == null) {
            return new PopupSound("", 1.0F, 1.0F);
        }
        return new PopupSound(PopupDefinition.string(value, "id", ""),
                number(value, "volume", 1.0F), number(value, "pitch", 1.0F));
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("id", this.id);
        root.addProperty("volume", this.volume);
        root.addProperty("pitch", this.pitch);
        return root;
    }

    private static float number(JsonObject object, String key, float fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsFloat() : fallback;
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }
}
