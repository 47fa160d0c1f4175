package net.pelrevel.dce.core.item;

import java.util.Locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A tooltip template (items/tooltip_templates/*.json): the item tooltip layout an item definition
 * or the client's global tooltip setting names by id. The layout is either held inline under
 * "layout" or taken from a tooltip layout file the GUI maker saved, named by "sourcePath"
 * (relative to the editor root); whoever reads the template puts that file's layout in first.
 */
public final class TooltipTemplateDefinition {
    private final JsonObject root;

    private TooltipTemplateDefinition(JsonObject root) {
        this.root = root;
    }

    /** Null for a null source; otherwise a normalized copy whose id falls back to "tooltip". */
    public static TooltipTemplateDefinition fromJson(JsonObject source) {
        if (source == null) {
            return null;
        }
        JsonObject root = source.deepCopy();
        String id = TooltipJson.string(root, "id", "").trim().toLowerCase(Locale.ROOT);
        root.addProperty("id", id.isBlank() ? "tooltip" : id);
        String name = TooltipJson.string(root, "displayName", "").trim();
        root.addProperty("displayName", name.isBlank() ? root.get("id").getAsString() : name);
        root.addProperty("enabled", TooltipJson.bool(root, "enabled", true));
        root.addProperty("sourcePath", TooltipJson.string(root, "sourcePath", "").trim().replace('\\', '/'));
        JsonElement layout = root.get("layout");
        if (layout == null || !layout.isJsonObject()) {
            root.add("layout", new JsonObject());
        }
        return new TooltipTemplateDefinition(root);
    }

    public String id() {
        return TooltipJson.string(this.root, "id", "tooltip");
    }

    public String displayName() {
        return TooltipJson.string(this.root, "displayName", id());
    }

    public String sourcePath() {
        return TooltipJson.string(this.root, "sourcePath", "");
    }

    public boolean enabled() {
        return TooltipJson.bool(this.root, "enabled", true);
    }

    /** A copy of the template JSON, its layout under "layout". */
    public JsonObject root() {
        return this.root.deepCopy();
    }
}
