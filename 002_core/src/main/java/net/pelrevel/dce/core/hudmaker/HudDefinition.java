/*
 * Turns one HUD maker JSON file into immutable records: fromJson reads the top-level "elements"
 * array, and element calls itself for each "children" array, so nesting has no depth limit here.
 * Every field is read through a helper that returns a fallback for a missing, null or unreadable
 * value, so a malformed field falls back to its default instead of stopping the load. The compact
 * constructors then apply the same defaults, casing and limits, whether a record comes from JSON
 * or from code.
 */
package net.pelrevel.dce.core.hudmaker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import static net.pelrevel.dce.core.layout.LayoutCrop.bool;
import static net.pelrevel.dce.core.layout.LayoutCrop.integer;

/**
 * One HUD made in the HUD maker, as read from its JSON file: whether it is on, whether it is an
 * extra overlay or replaces a vanilla HUD part, and its element tree. Element positions are
 * offsets from the anchor point in the parent box (the screen for top-level elements).
 */
@Environment(EnvType.CLIENT)
public record HudDefinition(String id, String name, boolean enabled, HudMode mode, VanillaHudSlot replaceVanilla,
                            List<Element> elements) {
    /**
     * The name falls back to the trimmed id when missing or blank, and a null mode becomes
     * OVERLAY; the element list is copied into an immutable list.
     */
    public HudDefinition {
        id = id == null ? "" : id.trim();
        name = name == null || name.isBlank() ? id : name.trim();
        mode = mode == null ? HudMode.OVERLAY : mode;
        elements = elements == null ? List.of() : List.copyOf(elements);
    }

    /**
     * One drawn element. {@code type} is PANEL, TEXT, PROGRESS_BAR or IMAGE (upper case);
     * colours are ARGB; {@code text} may hold "{field}" placeholders of the bound value.
     */
    public record Element(String id, String type, String anchor, int x, int y, int width, int height,
                          HudBinding binding, String text, int color, int backgroundColor, int fillColor,
                          int lossColor, int frameColor, float textScale, boolean shadow, String texture,
                          String skin, String fillMode, boolean visible, List<Element> children) {
        public Element {
            id = id == null ? "" : id;
            // Type and anchor are upper-cased with '-' and ' ' turned into '_', so "progress-bar"
            // becomes PROGRESS_BAR.
            type = type == null || type.isBlank() ? "PANEL" : type.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            anchor = anchor == null || anchor.isBlank() ? "TOP_LEFT" : anchor.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            width = Math.max(0, width);
            height = Math.max(0, height);
            binding = binding == null ? HudBinding.none() : binding;
            text = text == null ? "" : text;
            // The text scale is clamped to 0.25..8, so 0.1 gives 0.25 and 12 gives 8; NaN or
            // infinity gives 1.0.
            textScale = Float.isFinite(textScale) ? Math.max(0.25F, Math.min(8.0F, textScale)) : 1.0F;
            texture = texture == null ? "" : texture.trim();
            skin = DrmHudSkinRenderer.normalizeSkin(skin);
            // A blank fill mode gets the left-to-right default; any other value is kept exactly as
            // authored.
            fillMode = fillMode == null || fillMode.isBlank() ? "HORIZONTAL_LEFT_TO_RIGHT" : fillMode;
            children = children == null ? List.of() : List.copyOf(children);
        }
    }

    /**
     * Reads a definition. The id falls back to the given file name; a replacement definition
     * without a known vanilla slot is kept but replaces nothing.
     */
    public static HudDefinition fromJson(JsonObject root, String fallbackId) {
        JsonObject safe = root == null ? new JsonObject() : root;
        List<Element> elements = new ArrayList<>();
        for (JsonElement value : array(safe, "elements")) {
            // The index passed is the count of elements already added, so entries that are not
            // objects use up no number and default ids stay consecutive: element_0, element_1.
            if (value != null && value.isJsonObject()) elements.add(element(value.getAsJsonObject(), elements.size()));
        }
        // The id comes from "id", else from the file-derived fallback; that id is also the name's
        // default.
        String id = string(safe, "id", fallbackId);
        return new HudDefinition(id, string(safe, "name", id), bool(safe, "enabled", true),
                HudMode.from(string(safe, "mode", "")), VanillaHudSlot.from(string(safe, "replaceVanilla", "")), elements);
    }

    private static Element element(JsonObject json, int index) {
        List<Element> children = new ArrayList<>();
        for (JsonElement value : array(json, "children")) {
            // Children are numbered from 0 within their own parent, so default ids such as
            // element_0 can repeat at different levels of the tree.
            if (value != null && value.isJsonObject()) children.add(element(value.getAsJsonObject(), children.size()));
        }
        JsonElement binding = json.get("binding");
        // Width reads "width", then the short "w", then 80; height reads "height", then "h", then
        // 10. A binding that is not an object gives the empty binding.
        return new Element(
                string(json, "id", "element_" + index),
                string(json, "type", "PANEL"),
                string(json, "anchor", "TOP_LEFT"),
                integer(json, "x", 0),
                integer(json, "y", 0),
                integer(json, "width", integer(json, "w", 80)),
                integer(json, "height", integer(json, "h", 10)),
                binding != null && binding.isJsonObject() ? HudBinding.from(binding.getAsJsonObject()) : HudBinding.none(),
                string(json, "text", ""),
                color(json, "color", 0xFFFFFFFF),
                color(json, "backgroundColor", 0x00000000),
                color(json, "fillColor", 0xFFE04848),
                color(json, "lossColor", 0xFFFFD25A),
                color(json, "frameColor", 0xFF202020),
                (float) number(json, "textScale", 1.0D),
                bool(json, "shadow", true),
                string(json, "texture", ""),
                string(json, "skin", "NONE"),
                string(json, "fillMode", "HORIZONTAL_LEFT_TO_RIGHT"),
                bool(json, "visible", true),
                children);
    }

    /** "#RRGGBB" is opaque, "#AARRGGBB" keeps its alpha; numbers are taken as ARGB. */
    static int color(JsonObject json, String key, int fallback) {
        try {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) return fallback;
            // A JSON number is read as a long and its low 32 bits are kept, so 4294967295 gives
            // 0xFFFFFFFF.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) return (int) value.getAsLong();
            String clean = value.getAsString().trim();
            if (clean.startsWith("#")) clean = clean.substring(1);
            long parsed = Long.parseLong(clean, 16);
            // Six or fewer digits get an opaque alpha: "#FF8800" gives 0xFFFF8800, and "FFF" gives
            // 0xFF000FFF. Eight digits keep their own alpha: "80FF8800" gives 0x80FF8800.
            return clean.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
        } catch (RuntimeException ignored) {
            // Text that is not hexadecimal, or a value that is not a primitive, gives the
            // fallback.
            return fallback;
        }
    }

    private static JsonArray array(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A missing or non-array value gives an empty array, so the callers' loops add nothing.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject json, String key, String fallback) {
        try {
            JsonElement value = json.get(key);
            // A number is returned as its text; a value that cannot be read as a string gives the
            // fallback.
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double number(JsonObject json, String key, double fallback) {
        try {
            JsonElement value = json.get(key);
            // A quoted number such as "1.5" is also accepted; any other non-number gives the
            // fallback.
            return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
