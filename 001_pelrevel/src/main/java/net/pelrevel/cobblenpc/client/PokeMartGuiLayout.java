/*
 * Builds the on-screen layout of the Poke Mart GUI from a JSON definition. fromSnapshot takes the
 * layout JSON from a snapshot, or the default for its role, and drops tab elements for every role
 * except auction. The constructor clamps the stage size, picks a scale that fits the screen with
 * an 8-pixel margin on each side, centers the stage, and turns each element's stage coordinates
 * into a screen Rect. The elements are kept in z order, which renderStage uses for drawing, and
 * are indexed by type for element(type); vanillaButton reads the same JSON root.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.pokemart.PokeMartGuiDefinition;
import net.pelrevel.cobblenpc.pokemart.PokeMartJsonCodec;
import net.pelrevel.cobblenpc.pokemart.PokeMartRole;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.gui.GuiGraphics;

final class PokeMartGuiLayout {
    private final JsonObject root;
    private final UiRenderProfile renderProfile;
    private final int stageWidth;
    private final int stageHeight;
    private final double scale;
    private final int originX;
    private final int originY;
    /**
     * Only the first element of each type, in JSON order, is kept here because of putIfAbsent, so
     * element(type) ignores later duplicates; the elements list keeps all of them.
     */
    private final Map<String, Element> byType = new LinkedHashMap<>();
    private final List<Element> elements = new ArrayList<>();

    private PokeMartGuiLayout(JsonObject source, int screenWidth, int screenHeight) {
        // The source is deep-copied, so any change made to root in this class never reaches the
        // caller's object.
        root = source == null ? PokeMartGuiDefinition.defaultLayout() : source.deepCopy();
        UiRenderProfile.ensureDefaultSprite(root);
        renderProfile = UiRenderProfile.from(root);
        JsonObject stage = PokeMartJsonCodec.object(root, "stage");
        // The stage is at least 320x180 and defaults to 800x450 when the keys are absent.
        stageWidth = Math.max(320, PokeMartJsonCodec.integer(stage, "width", 800));
        stageHeight = Math.max(180, PokeMartJsonCodec.integer(stage, "height", 450));
        // Each side keeps an 8-pixel margin, and Math.max(1, ...) keeps the ratio positive on tiny
        // screens. Example: on a 1000x600 screen sx = 984/800 = 1.23 and sy = 584/450 ≈ 1.30, so
        // scale = 1.23, which lies inside the 0.2 to 1.25 clamp.
        double sx = (double) Math.max(1, screenWidth - 16) / stageWidth;
        double sy = (double) Math.max(1, screenHeight - 16) / stageHeight;
        this.scale = Math.max(0.2d, Math.min(1.25d, Math.min(sx, sy)));
        // scaled() reads the scale field, so scale must be set before this line. With the numbers
        // above, scaled(800) = 984, which gives originX = 8.
        originX = (screenWidth - scaled(stageWidth)) / 2;
        originY = (screenHeight - scaled(stageHeight)) / 2;
        readElements();
    }

    static PokeMartGuiLayout fromSnapshot(JsonObject snapshot, int screenWidth, int screenHeight) {
        JsonObject guiLayout = null;
        try {
            // Any parse failure is swallowed and leaves guiLayout null, and so does a JSON object
            // whose guiType does not match; in both cases the role's default layout is used.
            JsonElement parsed = JsonParser.parseString(PokeMartJsonCodec.string(snapshot, "guiJson", "{}"));
            if (parsed.isJsonObject()) {
                JsonObject candidate = parsed.getAsJsonObject();
                if ("cobble_npc:pokemart".equals(PokeMartJsonCodec.string(candidate, "guiType", ""))) {
                    guiLayout = candidate;
                }
            }
        } catch (RuntimeException ignored) {
        }
        // When the snapshot has no role, the SALES id is used.
        PokeMartRole role = PokeMartRole.fromId(PokeMartJsonCodec.string(snapshot, "role", PokeMartRole.SALES.id()));
        JsonObject layout = guiLayout == null
                ? PokeMartGuiDefinition.defaultLayout(role)
                : guiLayout.deepCopy();
        if (role != PokeMartRole.AUCTION) {
            JsonArray elements = PokeMartJsonCodec.array(layout, "elements");
            // The loop runs backwards, so removing an entry does not shift entries that have not
            // been checked yet.
            for (int i = elements.size() - 1; i >= 0; i--) {
                if (elements.get(i).isJsonObject()
                        && "cobble_npc:pokemart_tabs".equals(
                                PokeMartJsonCodec.string(elements.get(i).getAsJsonObject(), "type", ""))) {
                    elements.remove(i);
                }
            }
        }
        return new PokeMartGuiLayout(layout, screenWidth, screenHeight);
    }

    Element element(String type) { return byType.get(type); }
    UiRenderProfile renderProfile() { return renderProfile; }

    boolean vanillaButton(Element element) {
        if (element == null) {
            return false;
        }
        // The element's own vanillaButton flag wins. Otherwise the element matches when any
        // primitive entry in buttonConfig.vanillaButtons equals its id or its type.
        if (element.bool("vanillaButton", false)) {
            return true;
        }

        JsonObject config = PokeMartJsonCodec.object(root, "buttonConfig");
        JsonArray buttons = PokeMartJsonCodec.array(config, "vanillaButtons");
        String id = element.string("id", "");

        for (JsonElement buttonElement : buttons) {
            if (!buttonElement.isJsonPrimitive()) {
                continue;
            }

            String value = buttonElement.getAsString();
            if (value.equals(id) || value.equals(element.type())) {
                return true;
            }
        }

        return false;
    }

    Rect stageRect() { return new Rect(originX, originY, scaled(stageWidth), scaled(stageHeight)); }

    void renderStage(GuiGraphics graphics) {
        Rect stage = stageRect();
        JsonObject stageJson = PokeMartJsonCodec.object(root, "stage");
        // The fill is drawn only when backgroundColorNone is explicitly false, because an absent
        // key counts as true. The opacity is a percentage that defaults to 92.
        if (!PokeMartJsonCodec.bool(stageJson, "backgroundColorNone", true)) {
            int color = PokeMartGuiClientRegistration.color(stageJson, "backgroundColor", 0x000000);
            int opacity = PokeMartJsonCodec.integer(stageJson, "backgroundColorOpacity", 92);
            graphics.fill(stage.x(), stage.y(), stage.right(), stage.bottom(), withOpacity(color, opacity));
        }
        // Elements are drawn in ascending z, so higher z is painted on top. List.sort is stable,
        // so elements with equal z keep their JSON order.
        for (Element element : elements) {
            GuiComponentClientRegistry.renderRuntime(element.type(), "cobble_npc:pokemart",
                    new GuiComponentRenderContext(graphics, element.json(), element.rect().x(), element.rect().y(),
                            element.rect().width(), element.rect().height(), renderProfile));
        }
    }

    private void readElements() {
        JsonArray array = PokeMartJsonCodec.array(root, "elements");
        for (JsonElement raw : array) {
            if (!raw.isJsonObject()) {
                continue;
            }
            JsonObject json = resolveDefaultStyle(raw.getAsJsonObject());
            String type = PokeMartJsonCodec.string(json, "type", "");
            if (type.isBlank()) {
                continue;
            }
            // Positions are offset by the stage origin and then scaled, and width and height never
            // fall below 1 pixel.
            Rect rect = new Rect(
                    originX + scaled(PokeMartJsonCodec.integer(json, "x", 0)),
                    originY + scaled(PokeMartJsonCodec.integer(json, "y", 0)),
                    Math.max(1, scaled(PokeMartJsonCodec.integer(json, "w", 1))),
                    Math.max(1, scaled(PokeMartJsonCodec.integer(json, "h", 1))));
            Element element = new Element(type, json, rect, PokeMartJsonCodec.integer(json, "z", 0));
            elements.add(element);
            byType.putIfAbsent(type, element);
        }
        elements.sort(Comparator.comparingInt(Element::z));
    }

    /**
     * resolveDefaultStyle copies the five style keys from defaultUiStyle only where the element
     * lacks them, so the element's own values win. If defaultUiStyle.enabled is false, nothing is
     * copied.
     */
    private JsonObject resolveDefaultStyle(JsonObject json) {
        JsonObject resolved = json.deepCopy();
        JsonObject defaults = PokeMartJsonCodec.object(root, "defaultUiStyle");
        if (!PokeMartJsonCodec.bool(defaults, "enabled", true)) {
            return resolved;
        }
        for (String key : List.of("fillColor", "fillNone", "fillOpacity", "borderColor", "borderNone")) {
            if (!resolved.has(key) && defaults.has(key)) {
                resolved.add(key, defaults.get(key).deepCopy());
            }
        }
        return resolved;
    }

    private int scaled(int value) { return (int) Math.round(value * scale); }

    private static int withOpacity(int color, int opacityPercent) {
        // The percentage is clamped to 0..100 and mapped to 0..255. Example: 92 * 2.55 = 234.6,
        // which rounds to an alpha of 235 placed in the top byte while the RGB bits are kept.
        int alpha = Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, opacityPercent)) * 2.55f)));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    record Element(String type, JsonObject json, Rect rect, int z) {
        int integer(String key, int fallback) { return PokeMartJsonCodec.integer(json, key, fallback); }
        boolean bool(String key, boolean fallback) { return PokeMartJsonCodec.bool(json, key, fallback); }
        String string(String key, String fallback) { return PokeMartJsonCodec.string(json, key, fallback); }
        int color(String key, int fallback) { return PokeMartGuiClientRegistration.color(json, key, fallback); }
    }

    record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * The rectangle is half-open, so a point on right() or bottom() is outside.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < right() && my >= y && my < bottom();
        }
    }
}
