package net.pelrevel.dce.core.hudmaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * What a HUD element shows: the value provider ({@code type}, e.g. VANILLA_HEALTH), the field of
 * its value ("current", "ratio", "formatted"...), provider parameters, and an optional format in
 * which "{field}" placeholders are replaced. JSON: {@code {"type", "field", "params": {}, "format"}};
 * "source" is read where "type" is missing, since the HUD editor names it so.
 */
@Environment(EnvType.CLIENT)
public record HudBinding(String type, String field, Map<String, String> params, String format) {
    private static final HudBinding NONE = new HudBinding("", "", Map.of(), "");

    public HudBinding {
        type = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
        field = field == null ? "" : field.trim();
        params = params == null ? Map.of() : Map.copyOf(params);
        format = format == null ? "" : format;
    }

    public static HudBinding none() {
        return NONE;
    }

    public static HudBinding from(JsonObject json) {
        if (json == null || json.size() == 0) return NONE;
        Map<String, String> params = new LinkedHashMap<>();
        JsonElement rawParams = json.get("params");
        if (rawParams != null && rawParams.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : rawParams.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (value != null && value.isJsonPrimitive()) params.put(entry.getKey(), value.getAsString());
            }
        }
        String type = string(json, "type");
        return new HudBinding(type.isBlank() ? string(json, "source") : type, string(json, "field"), params, string(json, "format"));
    }

    /** True when anything was authored, so a caller's default binding should not replace it. */
    public boolean present() {
        return !type.isBlank() || !field.isBlank() || !format.isBlank() || !params.isEmpty();
    }

    public String param(String key, String fallback) {
        String value = params.get(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String string(JsonObject json, String key) {
        try {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
