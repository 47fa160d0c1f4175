package net.pelrevel.dce.core.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Whether a GUI draws its surfaces as flat fills and outlines (drawing) or from the sprite sheet
 * (texture). Layouts store it under "renderStyle"; "sprite" is an older name for texture.
 */
public enum UiRenderStyle {
    DRAWING("drawing"),
    TEXTURE("texture");

    private final String serializedName;

    UiRenderStyle(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public boolean texture() {
        return this == TEXTURE;
    }

    /** The other style, for a settings button that switches between the two. */
    public UiRenderStyle next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** Unknown and blank names draw, so a layout never needs a sprite sheet it did not ask for. */
    public static UiRenderStyle from(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "texture", "textured", "sprite", "sprites" -> TEXTURE;
            default -> DRAWING;
        };
    }

    public static UiRenderStyle from(JsonObject json) {
        if (json == null) return DRAWING;
        try {
            JsonElement value = json.get("renderStyle");
            return value == null || value.isJsonNull() ? DRAWING : from(value.getAsString());
        } catch (RuntimeException ignored) {
            return DRAWING;
        }
    }
}
