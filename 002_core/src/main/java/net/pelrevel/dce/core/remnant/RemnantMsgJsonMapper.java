package net.pelrevel.dce.core.remnant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.text.RichTextStyleSupport;

/**
 * Turns message JSON as the editor loads or holds it into the document the editor works on: the
 * current layout with every key present, rule lists holding only objects, each rule carrying the
 * operator its type needs, and style ranges fitted to the text. The result is always a new
 * object, so callers that keep references into the old document must look them up again.
 */
public final class RemnantMsgJsonMapper {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private RemnantMsgJsonMapper() {
    }

    /** The normalized copy of root; loadedFile gives the id when the root has none. */
    public static JsonObject normalizeMessageRoot(JsonObject root, String loadedFile) {
        JsonObject normalized = RemnantMsgDocumentService.modernMessageRoot(root, loadedFile);
        normalizeRules(normalized, "useConditions", false);
        normalizeRules(normalized, "messageConditions", false);
        normalizeRules(normalized, "messageActions", true);
        String message = normalized.get("message").isJsonPrimitive() ? normalized.get("message").getAsString() : "";
        normalized.addProperty("message", message);
        normalized.add("messageStyles", RichTextStyleSupport.normalize(normalized.getAsJsonArray("messageStyles"), message.length()));
        return normalized;
    }

    /**
     * Parses loaded text. Anything but a JSON object is refused with an IllegalArgumentException
     * (malformed text with the parser's own exception), so a bad file never replaces the draft.
     */
    public static JsonObject readMessageRoot(String json, String path) {
        JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("remnant message JSON must be an object: " + path);
        }
        return normalizeMessageRoot(parsed.getAsJsonObject(), path);
    }

    /** The built-in sample message, used when the bundled sample file is missing. */
    public static String defaultMessageJson() {
        return GSON.toJson(normalizeMessageRoot(RemnantMsgDefinition.defaults("sample_message"), "sample_message.json"));
    }

    private static void normalizeRules(JsonObject root, String key, boolean actions) {
        JsonArray source = root.getAsJsonArray(key);
        JsonArray out = new JsonArray();
        for (JsonElement element : source) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject rule = element.getAsJsonObject();
            if (actions) {
                RemnantMsgActionPanel.fillMissing(rule);
            } else {
                RemnantMsgConditionPanel.fillMissing(rule);
            }
            out.add(rule);
        }
        root.add(key, out);
    }
}
