package net.pelrevel.dce.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Whether an element is shown, as authored in its "visible" flag (shown when missing). Hidden
 * elements stay in the layout so the GUI maker can still select and edit them.
 */
public record LayoutVisibilityRule(boolean visible) {
    private static final LayoutVisibilityRule ALWAYS = new LayoutVisibilityRule(true);
    private static final LayoutVisibilityRule HIDDEN = new LayoutVisibilityRule(false);

    public static LayoutVisibilityRule always() {
        return ALWAYS;
    }

    public static LayoutVisibilityRule from(JsonObject element) {
        try {
            JsonElement value = element == null ? null : element.get("visible");
            return value == null || value.isJsonNull() || value.getAsBoolean() ? ALWAYS : HIDDEN;
        } catch (RuntimeException ignored) {
            return ALWAYS;
        }
    }
}
