package net.pelrevel.dce.core.remnant;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;

/**
 * A remnant message as the runtime reads it: the styled text and the GUI it is shown in, two
 * condition gates (use conditions decide whether the marker works for a player at all, message
 * conditions whether the text is shown) and the actions run when it is viewed. The JSON form is
 * the one the remnant message editor writes; {@link #from} reads older files through
 * {@link RemnantMsgDocumentService#modernMessageRoot}.
 */
public record RemnantMsgDefinition(String id,
                                   String name,
                                   boolean enabled,
                                   String gui,
                                   String message,
                                   JsonArray messageStyles,
                                   TextBoxAlignment messageAlignment,
                                   String messageTrigger,
                                   boolean useConditionsEnabled,
                                   String useConditionMode,
                                   JsonArray useConditions,
                                   boolean messageConditionsEnabled,
                                   String messageConditionMode,
                                   JsonArray messageConditions,
                                   boolean messageActionsEnabled,
                                   JsonArray messageActions) {
    public static final String TYPE = "remnant_msg";
    public static final String DEFAULT_ID = "remnant_msg";
    public static final String DEFAULT_NAME = "Remnant Message";
    public static final String DEFAULT_GUI = "default_remnant_msg_gui.json";
    public static final String TRIGGER_EVERY_VIEW = "every_view";
    public static final String TRIGGER_ONCE_PER_PLAYER = "once_per_player";

    /**
     * A new, enabled message with empty text in the default GUI; both condition gates and the
     * view actions start switched off, so a fresh message is readable by everyone and does
     * nothing else.
     */
    public static JsonObject defaults(String id) {
        JsonObject root = new JsonObject();
        root.addProperty("type", TYPE);
        root.addProperty("id", sanitizeId(id));
        root.addProperty("name", DEFAULT_NAME);
        root.addProperty("enabled", true);
        root.addProperty("gui", DEFAULT_GUI);
        root.addProperty("message", "");
        root.add("messageStyles", new JsonArray());
        root.addProperty(TextBoxAlignment.key("message"), TextBoxAlignment.LEFT.serializedName());
        root.addProperty("messageTrigger", TRIGGER_EVERY_VIEW);
        root.addProperty("useConditionsEnabled", false);
        root.addProperty("useConditionMode", "and");
        root.add("useConditions", new JsonArray());
        root.addProperty("messageConditionsEnabled", false);
        root.addProperty("messageConditionMode", "and");
        root.add("messageConditions", new JsonArray());
        root.addProperty("messageActionsEnabled", false);
        root.add("messageActions", new JsonArray());
        return root;
    }

    /**
     * Reads a message root. Missing keys take the values of {@link #defaults}; the style ranges
     * are fitted to the text, and the arrays are copies, so the definition never shares state with
     * the JSON it came from. A null root reads as the defaults.
     */
    public static RemnantMsgDefinition from(JsonObject raw) {
        JsonObject root = RemnantMsgDocumentService.modernMessageRoot(raw == null ? new JsonObject() : raw, "");
        String message = DialogueDocument.string(root, "message", "");
        return new RemnantMsgDefinition(
                sanitizeId(DialogueDocument.string(root, "id", DEFAULT_ID)),
                DialogueDocument.string(root, "name", DEFAULT_NAME),
                DialogueDocument.bool(root, "enabled", true),
                ensureJson(DialogueDocument.string(root, "gui", DEFAULT_GUI)),
                message,
                RichTextStyleSupport.normalize(copy(root, "messageStyles"), message.length()),
                TextBoxAlignment.from(root, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT),
                trigger(DialogueDocument.string(root, "messageTrigger", TRIGGER_EVERY_VIEW)),
                DialogueDocument.bool(root, "useConditionsEnabled", false),
                mode(DialogueDocument.string(root, "useConditionMode", "and")),
                copy(root, "useConditions"),
                DialogueDocument.bool(root, "messageConditionsEnabled", false),
                mode(DialogueDocument.string(root, "messageConditionMode", "and")),
                copy(root, "messageConditions"),
                DialogueDocument.bool(root, "messageActionsEnabled", false),
                copy(root, "messageActions"));
    }

    /**
     * A message id is a file-name-safe token: the ".json" suffix is dropped, letters are
     * lower-cased and every character other than a-z, 0-9, '_', '.' and '-' becomes '_'. For
     * example " My Note.json" becomes "my_note". Blank input gives "remnant_msg".
     */
    public static String sanitizeId(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - 5);
        }
        value = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return value.isBlank() ? DEFAULT_ID : value;
    }

    /**
     * A GUI reference always names a ".json" file under the shared GUI folder: the suffix is added
     * when missing and backslashes become slashes. Blank input is the default GUI.
     */
    public static String ensureJson(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        if (value.isBlank()) {
            return DEFAULT_GUI;
        }
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value : value + ".json";
    }

    /** Only "or" (any case) changes the mode; everything else reads as "and", as the runtime does. */
    private static String mode(String raw) {
        return "or".equalsIgnoreCase(raw == null ? "" : raw.trim()) ? "or" : "and";
    }

    private static String trigger(String raw) {
        return TRIGGER_ONCE_PER_PLAYER.equalsIgnoreCase(raw == null ? "" : raw.trim())
                ? TRIGGER_ONCE_PER_PLAYER : TRIGGER_EVERY_VIEW;
    }

    private static JsonArray copy(JsonObject root, String key) {
        return root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key).deepCopy() : new JsonArray();
    }
}
