package net.pelrevel.dce.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The data an element shows instead of fixed text, as authored under its "binding" object: which
 * value source to read ({@code source}), which field of it ({@code field}) and how to format it.
 * An element without a binding has the empty binding.
 */
public record LayoutDataBinding(String source, String field, String format) {
    private static final LayoutDataBinding NONE = new LayoutDataBinding("", "", "");

    public LayoutDataBinding {
        source = source == null ? "" : source.trim();
        field = field == null ? "" : field.trim();
        format = format == null ? "" : format;
    }

    public static LayoutDataBinding none() {
        return NONE;
    }

    public static LayoutDataBinding from(JsonObject element) {
        JsonElement value = element == null ? null : element.get("binding");
        if (value == null || !value.isJsonObject()) return NONE;
        JsonObject binding = value.getAsJsonObject();
        return new LayoutDataBinding(string(binding, "source"), string(binding, "field"), string(binding, "format"));
    }

    public boolean present() {
        return !source.isBlank();
    }

    private static String string(JsonObject object, String key) {
        try {
            JsonElement value = object.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
