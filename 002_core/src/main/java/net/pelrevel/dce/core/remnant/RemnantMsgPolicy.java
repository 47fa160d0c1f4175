package net.pelrevel.dce.core.remnant;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.dialogue.DialogueDocument;

/**
 * What a policy file under remnant_msg/policies allows. Editors (players who may edit) and
 * everyone else are treated apart: generalUseAllowed and consumeSetterOnGeneralUse concern
 * everyone else; adminCanUseJson lets an editor point a marker at a shared message file and
 * adminCanUseTriggers lets the setter offer the message's triggers. maxMessageLength bounds the
 * text a save keeps (the savers clamp it further to their own 64..8192 window).
 */
public record RemnantMsgPolicy(boolean generalUseAllowed,
                               boolean consumeSetterOnGeneralUse,
                               boolean adminCanUseJson,
                               boolean adminCanUseTriggers,
                               int maxMessageLength) {
    /** The length the message packets carry at most, and so the default limit. */
    public static final int DEFAULT_MAX_MESSAGE_LENGTH = 4096;

    /**
     * The policy used when no file is given or it cannot be read: anyone may leave a message, a
     * general user's setter is used up by it, and editors may use message files and triggers.
     */
    public static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("generalUseAllowed", true);
        root.addProperty("consumeSetterOnGeneralUse", true);
        root.addProperty("adminCanUseJson", true);
        root.addProperty("adminCanUseTriggers", true);
        root.addProperty("maxMessageLength", DEFAULT_MAX_MESSAGE_LENGTH);
        return root;
    }

    /**
     * Reads a policy object; a missing or malformed key takes the value from {@link #defaults()},
     * so a file only needs the keys it changes. A null root is the default policy.
     */
    public static RemnantMsgPolicy from(JsonObject root) {
        JsonObject defaults = defaults();
        return new RemnantMsgPolicy(
                DialogueDocument.bool(root, "generalUseAllowed", DialogueDocument.bool(defaults, "generalUseAllowed", true)),
                DialogueDocument.bool(root, "consumeSetterOnGeneralUse", DialogueDocument.bool(defaults, "consumeSetterOnGeneralUse", true)),
                DialogueDocument.bool(root, "adminCanUseJson", DialogueDocument.bool(defaults, "adminCanUseJson", true)),
                DialogueDocument.bool(root, "adminCanUseTriggers", DialogueDocument.bool(defaults, "adminCanUseTriggers", true)),
                DialogueDocument.intValue(root, "maxMessageLength", DEFAULT_MAX_MESSAGE_LENGTH));
    }
}
