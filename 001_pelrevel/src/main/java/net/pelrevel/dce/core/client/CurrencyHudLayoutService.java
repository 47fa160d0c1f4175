/*
 * Reads, parses, rebuilds and writes the currency HUD's JSON root. Roots are stored under
 * `CurrencyPaths.editorRoot()` through `HudComponentStorage`, and each passes through
 * `CurrencyHudOverlay`'s normalizing helpers.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.pelrevel.dce.core.currency.CurrencyPaths;
import net.pelrevel.dce.core.hud.HudComponentStorage;

public final class CurrencyHudLayoutService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public JsonObject readHudRoot() {
        return CurrencyHudOverlay.normalizeHudRoot(
                HudComponentStorage.loadHudRoot(CurrencyPaths.editorRoot()));
    }

    public JsonObject parseServerRoot(String json) {
        // Null input is parsed as an empty string, which Gson reads as JSON null. That, like any
        // non-object value, becomes an empty root before normalizing.
        JsonElement element = JsonParser.parseString(json == null ? "" : json);
        JsonObject root = element != null && element.isJsonObject()
                ? element.getAsJsonObject() : new JsonObject();
        return CurrencyHudOverlay.normalizeHudRoot(root);
    }

    public JsonObject hudRootForLayout(JsonObject activeRoot, JsonObject nextLayout) {
        // Works on a deep copy so the caller's active root is left unchanged; a null root starts
        // empty.
        JsonObject root = activeRoot == null ? new JsonObject() : activeRoot.deepCopy();
        CurrencyHudOverlay.ensureHudRootDefaults(root);
        JsonObject layout = CurrencyHudOverlay.cleanHudLayout(nextLayout);
        root.add("layout", layout);
        JsonElement elementsElement = layout.get("elements");
        JsonArray elements = elementsElement != null && elementsElement.isJsonArray()
                ? elementsElement.getAsJsonArray() : new JsonArray();
        // `hudVisible` is true only when the cleaned layout has at least one element. A missing or
        // non-array "elements" counts as none.
        root.addProperty("hudVisible", elements.size() > 0);
        return root;
    }

    public void saveHudRoot(JsonObject root) throws IOException {
        // A null root is saved as an empty object.
        HudComponentStorage.saveHudRoot(CurrencyPaths.editorRoot(), root == null ? new JsonObject() : root);
    }
}
