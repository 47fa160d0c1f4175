package net.pelrevel.dce.core.hudmaker;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One reading of a value provider: every field it offers as text, the text the binding asked for
 * and the number the binding asked for (a 0..1 ratio for bars by default).
 */
@Environment(EnvType.CLIENT)
public record HudValue(Map<String, String> fields, String text, float number) {
    private static final HudValue EMPTY = new HudValue(Map.of(), "", 0.0F);

    public HudValue {
        fields = fields == null ? Map.of() : Map.copyOf(fields);
        text = text == null ? "" : text;
        number = Float.isFinite(number) ? number : 0.0F;
    }

    /** No reading, e.g. without a player. */
    public static HudValue empty() {
        return EMPTY;
    }

    /** A field's text, or "" when the provider did not give it. */
    public String field(String key) {
        String value = key == null ? null : fields.get(key);
        return value == null ? "" : value;
    }
}
