/*
 * Describes a phone UI skin as a name key or name, a sprite sheet location and colour roles mapped
 * to ARGB ints. parse validates a size-bounded JSON document, normalises the sprite sheet through
 * texture and overlays only known roles on FALLBACK; color answers lookups with layered defaults.
 * profile and texture both run resource validation, then add a folder prefix and file extension.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record PhoneUiTheme(String nameKey, String name, String spriteSheet, Map<String, Integer> colors) {
    public static final String LAYOUT = "drm_v1";
    /**
     * Defines the accepted colour roles: parse ignores other keys and color falls back to these.
     */
    private static final Map<String, Integer> FALLBACK = Map.ofEntries(
            Map.entry("text", 0xFF3B3029),
            Map.entry("muted", 0xFF665344),
            Map.entry("accent", 0xFF526A38),
            Map.entry("error", 0xFF9A3931),
            Map.entry("buttonText", 0xFF3B3029),
            Map.entry("buttonActiveText", 0xFF3B3029),
            Map.entry("fieldText", 0xFF3B3029),
            Map.entry("fieldHint", 0xFF665344),
            Map.entry("background", 0xFFFFF0D0),
            Map.entry("panel", 0xFFF3DFB4),
            Map.entry("border", 0xFF69432E),
            Map.entry("scrim", 0xB0101418));

    public PhoneUiTheme {
        colors = Map.copyOf(colors);
    }

    public int color(String role) {
        // Themes from parse already hold every FALLBACK role; the middle lookup serves themes
        // built directly with a partial map, and unknown roles get the final constant.
        return colors.getOrDefault(role, FALLBACK.getOrDefault(role, 0xFF3B3029));
    }

    public static PhoneUiTheme parse(String json) {
        if (json == null || json.length() > 16_384) throw new IllegalArgumentException("skin_size");
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        if (!LAYOUT.equals(PhoneProfile.text(object, "spriteLayout")) || PhoneProfile.number(object, "schema", 1, 0, 100) != 1) {
            throw new IllegalArgumentException("skin_layout");
        }
        String sheet = texture(PhoneProfile.text(object, "spriteSheet"));
        Map<String, Integer> colors = new LinkedHashMap<>(FALLBACK);
        for (Map.Entry<String, JsonElement> entry : PhoneProfile.object(object, "colors").entrySet()) {
            // Unknown keys are skipped; a malformed value for a known role aborts the whole parse.
            if (colors.containsKey(entry.getKey())) colors.put(entry.getKey(), parseColor(entry.getValue().getAsString()));
        }
        String key = PhoneProfile.text(object, "nameKey", 128);
        String name = PhoneProfile.text(object, "name", 80);
        // With neither key nor name, the generic custom-mode key labels the theme.
        if (key.isBlank() && name.isBlank()) key = "phone.cobble_npc.skin.mode.custom";
        return new PhoneUiTheme(key, name, sheet, colors);
    }

    public static String mode(String value) {
        return List.of("phone", "drm", "custom").contains(value) ? value : "phone";
    }

    public static String profile(String value) {
        String resource = resource(value);
        int separator = resource.indexOf(':');
        String path = resource.substring(separator + 1);
        if (!path.startsWith("phone_ui/")) path = "phone_ui/" + path;
        if (!path.endsWith(".json")) path += ".json";
        // Example: "cobble_npc:skins/red" becomes "cobble_npc:phone_ui/skins/red.json"; the
        // texture form is "cobble_npc:textures/skins/red.png".
        return resource.substring(0, separator + 1) + path;
    }

    public static String texture(String value) {
        String resource = resource(value);
        int separator = resource.indexOf(':');
        String path = resource.substring(separator + 1);
        if (!path.startsWith("textures/")) path = "textures/" + path;
        if (!path.endsWith(".png")) path += ".png";
        return resource.substring(0, separator + 1) + path;
    }

    private static String resource(String value) {
        String resource = value == null ? "" : value.trim();
        // Requires one colon with a lowercase namespace before it, so the callers' indexOf finds
        // that colon.
        if (resource.length() > 256 || !resource.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("skin_resource");
        }
        String path = resource.substring(resource.indexOf(':') + 1);
        // The -1 limit keeps trailing empty segments, so "ns:a/" and "ns:a//b" fail just like "."
        // and ".." segments.
        if (path.startsWith("/") || Arrays.stream(path.split("/", -1))
                .anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."))) {
            throw new IllegalArgumentException("skin_resource");
        }
        return resource;
    }

    private static int parseColor(String value) {
        String hex = value.startsWith("#") ? value.substring(1) : value;
        if (!hex.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) throw new IllegalArgumentException("skin_color");
        long parsed = Long.parseLong(hex, 16);
        // Six digits gain an opaque alpha byte, so "#A1B2C3" gives 0xFFA1B2C3; eight digits keep
        // their own alpha, so "80102030" stays 0x80102030.
        return (int) (parsed | (hex.length() == 6 ? 0xFF00_0000 : 0));
    }
}
