/*
 * Builds the default bank screen layouts as JSON and finds regions inside a layout. The current
 * layout (version 4, 640×480 stage) and the legacy layout (version 3, 960×540 stage) share the
 * root made by base. Their elements come from element and clear. upgradeDefault swaps an untouched
 * legacy default for the current one. region looks up an element by type in a layout and falls
 * back to the built-in default element with that id.
 */
package net.pelrevel.dce.core.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public final class BankGuiLayout {
    private BankGuiLayout() {
    }

    /**
     * Builds the shared root of a bank layout; version 4 and later use the smaller stage.
     */
    private static JsonObject base(int version) {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "bank");
        root.addProperty("id", "default_bank_gui");
        root.addProperty("layoutVersion", version);
        root.addProperty("renderStyle", "sprite");
        JsonObject style = new JsonObject();
        style.addProperty("enabled", true);
        style.addProperty("fillColor", "#171A1D");
        style.addProperty("fillNone", false);
        style.addProperty("fillOpacity", 92);
        style.addProperty("borderColor", "#685E4B");
        style.addProperty("borderNone", false);
        root.add("defaultUiStyle", style);
        JsonObject stage = new JsonObject();
        // Only the stage size depends on the version. The style and flags are the same for both
        // versions.
        stage.addProperty("width", version >= 4 ? 640 : 960);
        stage.addProperty("height", version >= 4 ? 480 : 540);
        stage.addProperty("screenBackdropColorNone", true);
        stage.addProperty("backgroundColorNone", true);
        stage.addProperty("backgroundOverlayColorNone", true);
        stage.addProperty("backgroundFrameNone", true);
        root.add("stage", stage);
        return root;
    }

    public static JsonObject defaults() {
        JsonObject root = base(4);
        JsonArray elements = new JsonArray();
        // The frame sits 12 px inside each edge: 12 + 616 = 628 = 640 - 12, and 12 + 456 = 468 =
        // 480 - 12. The inner regions are inset to 28 px within it.
        elements.add(element("bank_frame", 12, 12, 616, 456));
        elements.add(clear("bank_header", 28, 28, 584, 28));
        elements.add(clear("bank_teller", 28, 68, 176, 188));
        elements.add(element("bank_products", 216, 68, 396, 188));
        elements.add(element("bank_transaction", 28, 272, 584, 160));
        elements.add(clear("bank_help", 28, 436, 584, 16));
        root.add("elements", elements);
        return root;
    }

    public static JsonObject legacyDefaults() {
        JsonObject root = base(3);
        JsonArray elements = new JsonArray();
        // The legacy layout has no bank_frame element, so framed returns false for it.
        elements.add(element("bank_header", 24, 16, 912, 80));
        elements.add(element("bank_accounts", 24, 110, 300, 380));
        elements.add(element("bank_actions", 350, 118, 150, 190));
        elements.add(element("bank_transaction", 520, 118, 416, 190));
        elements.add(element("bank_help", 520, 320, 416, 140));
        root.add("elements", elements);
        return root;
    }

    /**
     * Returns an element with no fill and no border, so only its content is drawn.
     */
    private static JsonObject clear(String id, int x, int y, int w, int h) {
        JsonObject r = element(id, x, y, w, h);
        r.addProperty("fillNone", true);
        r.addProperty("borderNone", true);
        return r;
    }

    /**
     * Matches on type, not id, so a renamed frame element still counts.
     */
    public static boolean framed(JsonObject root) {
        for (JsonElement e : BankDefinition.array(root, "elements"))
            if (e.isJsonObject() && "bank_frame".equals(BankDefinition.text(e.getAsJsonObject(), "type", "")))
                return true;
        return false;
    }

    /**
     * Replaces an unmodified legacy default layout with the current one, keeping its id
     * and sprite settings; any other layout is returned as a copy.
     */
    public static JsonObject upgradeDefault(JsonObject source) {
        // Before comparing, the id and the two sprite keys are removed, but only when they hold
        // the listed default values. Any other edit, including an extra key, makes the layout
        // differ from the legacy default, and it is returned unchanged.
        JsonObject clean = source.deepCopy(), legacy = legacyDefaults();
        clean.remove("id");
        legacy.remove("id");
        if ("cobble_npc_core:textures/gui/drm_ui_1.png".equals(BankDefinition.text(clean, "spriteSheet", "")))
            clean.remove("spriteSheet");
        if ("drm_v1".equals(BankDefinition.text(clean, "spriteLayout", ""))) clean.remove("spriteLayout");
        if (!clean.equals(legacy)) return source.deepCopy();
        JsonObject next = defaults();
        // The id and the sprite keys are copied from the untouched source, including values
        // stripped for the comparison. For example, a legacy default with id my_bank becomes the
        // current layout with id my_bank.
        for (String key : List.of("id", "spriteSheet", "spriteLayout")) if (source.has(key)) next.add(key, source.get(key).deepCopy());
        return next;
    }

    public static JsonObject element(String id, int x, int y, int w, int h) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("type", id);
        r.addProperty("x", x);
        r.addProperty("y", y);
        r.addProperty("w", w);
        r.addProperty("h", h);
        // Each element's label is a translation key built from its id.
        r.addProperty("text", "dochi.bank.layout." + id);
        r.addProperty("textTranslationKey", true);
        return r;
    }

    public static JsonObject element(String id) {
        // Both layouts are built new on each call, so callers can change the returned object. Ids
        // present in both layouts resolve to the current version. An unknown id throws
        // IllegalArgumentException carrying that id.
        for (JsonObject layout : List.of(defaults(), legacyDefaults()))
            for (JsonElement e : layout.getAsJsonArray("elements"))
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new IllegalArgumentException(id);
    }

    public static JsonObject region(JsonObject root, String id) {
        // If the layout has no element of this type, the built-in default is returned instead, so
        // an unknown type throws.
        for (JsonElement e : BankDefinition.array(root, "elements"))
            if (e.isJsonObject() && id.equals(BankDefinition.text(e.getAsJsonObject(), "type", "")))
                return e.getAsJsonObject();
        return element(id);
    }
}
