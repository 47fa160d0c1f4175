package net.pelrevel.dce.core.api;

import java.util.List;

/**
 * One property a GUI component shows in the GUI maker's inspector: which element key it edits,
 * how (colour, integer, toggle, choice, text) and its default. Fields are listed by order.
 */
public record GuiInspectorField(String key, String label, String type, String defaultValue, int min, int max,
                                List<String> options, int order) {
    public GuiInspectorField {
        key = key == null ? "" : key.trim();
        if (key.isBlank()) throw new IllegalArgumentException("inspector field key is blank");
        label = label == null || label.isBlank() ? key : label.trim();
        type = type == null || type.isBlank() ? "text" : type.trim();
        defaultValue = defaultValue == null ? "" : defaultValue;
        options = options == null ? List.of() : List.copyOf(options);
        if (max < min) max = min;
    }

    /** A "#AARRGGBB" colour. */
    public static GuiInspectorField color(String key, String label, String defaultValue, int order) {
        return new GuiInspectorField(key, label, "color", defaultValue, 0, 0, List.of(), order);
    }

    /** An integer kept within min..max. */
    public static GuiInspectorField integer(String key, String label, int defaultValue, int min, int max, int order) {
        return new GuiInspectorField(key, label, "integer", Integer.toString(defaultValue), min, max, List.of(), order);
    }

    public static GuiInspectorField bool(String key, String label, boolean defaultValue, int order) {
        return new GuiInspectorField(key, label, "boolean", Boolean.toString(defaultValue), 0, 1, List.of(), order);
    }

    /** One of a fixed list of encoded values. */
    public static GuiInspectorField select(String key, String label, String defaultValue, List<String> options, int order) {
        return new GuiInspectorField(key, label, "select", defaultValue, 0, 0, options, order);
    }

    public static GuiInspectorField text(String key, String label, String defaultValue, int order) {
        return new GuiInspectorField(key, label, "text", defaultValue, 0, 0, List.of(), order);
    }
}
