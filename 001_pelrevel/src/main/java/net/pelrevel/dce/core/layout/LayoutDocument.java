package net.pelrevel.dce.core.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A layout as the GUI maker edits it and the runtime renderers draw it: the JSON root (stage,
 * elements, style), the GUI type it is for and that type's profile. The root is a copy, so later
 * edits by the caller do not change a document already handed on.
 */
public record LayoutDocument(JsonObject root, String guiType, LayoutModeProfile profile) {
    public LayoutDocument {
        root = root == null ? new JsonObject() : root;
        guiType = LayoutDomain.normalizeGuiType(guiType);
        profile = profile == null ? LayoutModeProfiles.forGuiType(guiType) : profile;
    }

    /** Reads the type from "guiType"; a null root is an empty dialogue layout. */
    public static LayoutDocument fromJson(JsonObject json) {
        JsonObject root = json == null ? new JsonObject() : json.deepCopy();
        String guiType = string(root, "guiType", "");
        return new LayoutDocument(root, guiType, LayoutModeProfiles.forGuiType(guiType));
    }

    public JsonObject toJson() {
        JsonObject json = root.deepCopy();
        json.addProperty("guiType", guiType);
        return json;
    }

    private static String string(JsonObject json, String key, String fallback) {
        try {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
