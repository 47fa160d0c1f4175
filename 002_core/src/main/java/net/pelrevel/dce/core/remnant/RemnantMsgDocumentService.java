package net.pelrevel.dce.core.remnant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.text.TextBoxAlignment;

/**
 * Brings message JSON into the current layout. Earlier message files kept the text under "text"
 * and a single condition list with its switch and mode ("conditions", "conditionsEnabled",
 * "conditionMode"), the view actions under "actions"/"actionsEnabled" and the trigger under
 * "trigger"; styles and alignment under "styles" and "alignment". Those values move to the
 * message-prefixed keys (the old condition list became the message conditions, which gate
 * viewing) unless the current key is already present, and the old keys are removed, so a file
 * that is saved again holds only the current layout.
 */
public final class RemnantMsgDocumentService {
    /** Old key to current key; each current key has one old spelling, so the order does not matter. */
    private static final Map<String, String> LEGACY_KEYS = Map.of(
            "text", "message",
            "styles", "messageStyles",
            "alignment", TextBoxAlignment.key("message"),
            "trigger", "messageTrigger",
            "conditions", "messageConditions",
            "conditionsEnabled", "messageConditionsEnabled",
            "conditionMode", "messageConditionMode",
            "actions", "messageActions",
            "actionsEnabled", "messageActionsEnabled");

    private RemnantMsgDocumentService() {
    }

    /**
     * A copy of the parsed root in the current layout, with every key of
     * {@link RemnantMsgDefinition#defaults} present. The id falls back to the file name without
     * ".json" and the type is always "remnant_msg". The input is not changed.
     */
    public static JsonObject modernMessageRoot(JsonObject parsed, String fileName) {
        JsonObject root = parsed == null ? new JsonObject() : parsed.deepCopy();
        for (Map.Entry<String, String> legacy : LEGACY_KEYS.entrySet()) {
            JsonElement old = root.get(legacy.getKey());
            if (old != null && !root.has(legacy.getValue())) {
                root.add(legacy.getValue(), old);
            }
        }
        removeLegacyMessageKeys(root);
        String fallbackId = RemnantMsgEditorController.stripJson(fileName == null ? "" : fileName);
        String id = DialogueDocument.string(root, "id", "");
        JsonObject defaults = RemnantMsgDefinition.defaults(id.isBlank() ? fallbackId : id);
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            JsonElement current = root.get(entry.getKey());
            boolean wrongShape = current == null || current.isJsonNull()
                    || entry.getValue().isJsonArray() != current.isJsonArray();
            if (wrongShape) {
                root.add(entry.getKey(), entry.getValue());
            }
        }
        root.addProperty("id", DialogueDocument.string(defaults, "id", RemnantMsgDefinition.DEFAULT_ID));
        root.addProperty("type", RemnantMsgDefinition.TYPE);
        return root;
    }

    /** Removes the old-layout keys named in the class comment from the root, in place. */
    public static void removeLegacyMessageKeys(JsonObject root) {
        if (root == null) {
            return;
        }
        for (String key : LEGACY_KEYS.keySet()) {
            root.remove(key);
        }
    }

    /** Puts an empty array under key when the root holds none or something else there. */
    public static void ensureArray(JsonObject root, String key) {
        DialogueDocument.array(root, key);
    }

    /** The live array under key, created first when missing; a null root gives a detached array. */
    public static JsonArray array(JsonObject root, String key) {
        return DialogueDocument.array(root, key);
    }
}
