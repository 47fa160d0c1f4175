package net.pelrevel.dce.core.text;

import java.util.Locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Horizontal alignment of a text box (dialogue text, descriptions, messages). Stored in JSON next
 * to the text it aligns, under the text's key plus "Alignment", so a document without the key
 * keeps the caller's fallback. The constants stay in left, center, right order: the alignment
 * picker captions them by ordinal.
 */
public enum TextBoxAlignment {
    LEFT("left", "\u2190"),
    CENTER("center", "\u2194"),
    RIGHT("right", "\u2192");

    private final String serializedName;
    private final String icon;

    TextBoxAlignment(String serializedName, String icon) {
        this.serializedName = serializedName;
        this.icon = icon;
    }

    public String serializedName() {
        return this.serializedName;
    }

    /** The glyph the editor's alignment button shows. */
    public String icon() {
        return this.icon;
    }

    /** Left edge of a line of {@code lineWidth} pixels drawn in a box starting at x. */
    public int x(int x, int width, int lineWidth) {
        return switch (this) {
            case LEFT -> x;
            case CENTER -> x + (width - lineWidth) / 2;
            case RIGHT -> x + width - lineWidth;
        };
    }

    /** The JSON key that holds the alignment of the text stored under {@code textKey}. */
    public static String key(String textKey) {
        String clean = textKey == null ? "" : textKey.trim();
        return clean.isEmpty() ? "alignment" : clean + "Alignment";
    }

    /** Reads a serialized name (case-insensitive); anything else gives the fallback. */
    public static TextBoxAlignment from(String value, TextBoxAlignment fallback) {
        if (value != null) {
            String clean = value.trim().toLowerCase(Locale.ROOT);
            for (TextBoxAlignment alignment : values()) {
                if (alignment.serializedName.equals(clean)) return alignment;
            }
        }
        return fallback;
    }

    public static TextBoxAlignment from(JsonObject owner, String key, TextBoxAlignment fallback) {
        if (owner == null || key == null || !owner.has(key)) return fallback;
        JsonElement value = owner.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        return from(value.getAsString(), fallback);
    }

    /** Writes the alignment; null removes the key so the reader's fallback applies again. */
    public static void put(JsonObject owner, String key, TextBoxAlignment alignment) {
        if (owner == null || key == null) return;
        if (alignment == null) owner.remove(key);
        else owner.addProperty(key, alignment.serializedName);
    }
}
