/*
 * Reads, parses, rebuilds and saves the currency HUD's JSON root under CurrencyPaths.editorRoot(),
 * with storage handled by HudComponentStorage. Each path passes the root through
 * CurrencyHudOverlay normalization or default filling, so callers get a consistent shape whatever
 * the source.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.currency.CurrencyPaths;
import net.pelrevel.dce.core.hud.HudComponentStorage;

@Environment(EnvType.CLIENT)
public final class CurrencyHudLayoutService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public JsonObject readHudRoot() {
        return CurrencyHudOverlay.normalizeHudRoot(HudComponentStorage.loadHudRoot(CurrencyPaths.editorRoot()));
    }

    public JsonObject parseServerRoot(String json) {
        // Null text is parsed as an empty string. Any non-object result becomes an empty object,
        // while malformed text throws from JsonParser.
        JsonElement element = JsonParser.parseString(json == null ? "" : json);
        JsonObject root = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        return CurrencyHudOverlay.normalizeHudRoot(root);
    }

    public JsonObject hudRootForLayout(JsonObject activeRoot, JsonObject nextLayout) {
        // The deep copy leaves the caller's root untouched. The cleaned layout replaces "layout",
        // and hudVisible is true only when that layout holds at least one element.
        JsonObject root = activeRoot == null ? new JsonObject() : activeRoot.deepCopy();
        CurrencyHudOverlay.ensureHudRootDefaults(root);
        JsonObject layout = CurrencyHudOverlay.cleanHudLayout(nextLayout);
        root.add("layout", layout);
        JsonElement elementsElement = layout.get("elements");
        JsonArray elements = elementsElement != null && elementsElement.isJsonArray() ? elementsElement.getAsJsonArray() : new JsonArray();
        root.addProperty("hudVisible", elements.size() > 0);
        return root;
    }

    public void saveHudRoot(JsonObject root) throws IOException {
        HudComponentStorage.saveHudRoot(CurrencyPaths.editorRoot(), root == null ? new JsonObject() : root);
    }
}
