package net.pelrevel.dce.core.popup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Fits a popup definition's content to the GUI layout it names. The popup's title, subtitle and
 * text are drawn by the layout's popup_title, popup_subtitle and popup_text elements; a layout
 * that has none of them (a plain panel drawn in the GUI maker, say) would show an empty box, so a
 * body text element is added over the first panel, or over the stage when there is no panel.
 */
public final class PopupLayoutContent {
    /** Inset of the added body inside the panel it covers, so the text does not touch the frame. */
    private static final int BODY_INSET = 8;

    private PopupLayoutContent() {
    }

    /** A copy of the GUI, with a body text element added where no content element exists. */
    public static JsonObject withBodyFallback(JsonObject gui) {
        JsonObject result = gui == null ? new JsonObject() : gui.deepCopy();
        JsonArray elements = PopupDefinition.array(result, "elements");
        JsonObject panel = null;
        int topZ = 0;
        for (JsonElement value : elements) {
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            JsonObject element = value.getAsJsonObject();
            String type = PopupDefinition.string(element, "type", "panel");
            if ("popup_title".equals(type) || "popup_subtitle".equals(type) || "popup_text".equals(type)) {
                return result;
            }
            if (panel == null && "panel".equals(type)) {
                panel = element;
            }
            topZ = Math.max(topZ, PopupDefinition.integer(element, "z", 0));
        }
        JsonObject stage = PopupDefinition.object(result, "stage");
        JsonObject body = new JsonObject();
        body.addProperty("id", "popup_body");
        body.addProperty("type", "popup_text");
        if (panel != null) {
            body.addProperty("anchor", PopupDefinition.string(panel, "anchor", "top_left"));
            body.addProperty("x", PopupDefinition.integer(panel, "x", 0) + BODY_INSET);
            body.addProperty("y", PopupDefinition.integer(panel, "y", 0) + BODY_INSET);
            body.addProperty("w", Math.max(1, PopupDefinition.integer(panel, "w", 164) - BODY_INSET * 2));
            body.addProperty("h", Math.max(1, PopupDefinition.integer(panel, "h", 74) - BODY_INSET * 2));
        } else {
            body.addProperty("x", BODY_INSET);
            body.addProperty("y", BODY_INSET);
            body.addProperty("w", Math.max(1, PopupDefinition.integer(stage, "width", 99) - BODY_INSET * 2));
            body.addProperty("h", Math.max(1, PopupDefinition.integer(stage, "height", 24) - BODY_INSET * 2));
        }
        // Above everything else and without a box of its own, so it reads as the panel's text.
        body.addProperty("z", topZ + 1);
        body.addProperty("fillNone", true);
        body.addProperty("borderNone", true);
        elements.add(body);
        return result;
    }
}
