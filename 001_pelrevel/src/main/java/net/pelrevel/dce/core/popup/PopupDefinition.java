package net.pelrevel.dce.core.popup;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.text.TextBoxAlignment;

/**
 * One popup as the popup maker saves it (popups/definitions/*.json) and the client runtime shows
 * it: which GUI layout to draw, the title/subtitle/text content with their style ranges, the
 * timeline (fade in, hold, fade out in ticks), the channel it occupies with the policy for a second
 * popup on the same channel, and the opening sound.
 *
 * <p>{@link #from} normalizes a copy of the JSON, so the editor's output and the runtime read the
 * same cleaned values; keys the definition does not know (such as the runtime's "variables" or
 * "_runtimePolicy") are kept. The static readers never throw: a missing or unreadable value gives
 * the caller's fallback.</p>
 */
public final class PopupDefinition {
    public static final String DEFAULT_GUI = "default_popup_gui.json";
    private static final List<String> CONFLICTS = List.of("replace", "queue", "stack", "ignore", "refresh");
    private static final Pattern ID = Pattern.compile("[a-z0-9_.:/-]{1,96}");

    private final JsonObject root;

    private PopupDefinition(JsonObject root) {
        this.root = root;
    }

    /** A new popup: title channel, replace on conflict, 10/80/20 tick timeline and no sound. */
    public static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("name", "Popup");
        root.addProperty("id", "popup");
        root.addProperty("enabled", true);
        root.addProperty("gui", DEFAULT_GUI);
        root.addProperty("channel", "title");
        root.addProperty("conflict", "replace");
        root.addProperty("instanceKey", "popup");
        root.addProperty("priority", 100);
        JsonObject content = new JsonObject();
        content.addProperty("title", "");
        content.addProperty("subtitle", "");
        content.addProperty("text", "");
        root.add("content", content);
        JsonObject timeline = new JsonObject();
        timeline.addProperty("fadeInTicks", 10);
        timeline.addProperty("holdTicks", 80);
        timeline.addProperty("fadeOutTicks", 20);
        root.add("timeline", timeline);
        root.add("sound", new PopupSound("", 1.0F, 1.0F).toJson());
        return root;
    }

    /** Normalizes a copy of {@code source}; null reads as an empty object, so every field takes its default. */
    public static PopupDefinition from(JsonObject source) {
        JsonObject root = source == null ? new JsonObject() : source.deepCopy();
        root.addProperty("name", string(root, "name", "Popup"));
        String id = id(root, "id", "popup");
        root.addProperty("id", id);
        root.addProperty("enabled", bool(root, "enabled", true));
        root.addProperty("gui", jsonFile(string(root, "gui", DEFAULT_GUI), DEFAULT_GUI));
        root.addProperty("channel", id(root, "channel", "title"));
        String conflict = string(root, "conflict", "replace").trim().toLowerCase(Locale.ROOT);
        root.addProperty("conflict", CONFLICTS.contains(conflict) ? conflict : "replace");
        root.addProperty("instanceKey", id(root, "instanceKey", id));
        root.addProperty("priority", integer(root, "priority", 100));
        JsonObject content = object(root, "content");
        for (String key : List.of("title", "subtitle", "text")) {
            content.addProperty(key, string(content, key, ""));
        }
        JsonObject timeline = object(root, "timeline");
        // Negative phases would make the fade arithmetic run backwards; they count as 0.
        timeline.addProperty("fadeInTicks", Math.max(0, integer(timeline, "fadeInTicks", 10)));
        timeline.addProperty("holdTicks", Math.max(0, integer(timeline, "holdTicks", 80)));
        timeline.addProperty("fadeOutTicks", Math.max(0, integer(timeline, "fadeOutTicks", 20)));
        root.add("sound", PopupSound.from(root, "sound").toJson());
        return new PopupDefinition(root);
    }

    /** The normalized JSON; the instance itself, so runtime flags read from it stay in one place. */
    public JsonObject root() {
        return this.root;
    }

    public String channel() {
        return string(this.root, "channel", "title");
    }

    public String conflict() {
        return string(this.root, "conflict", "replace");
    }

    public String instanceKey() {
        return string(this.root, "instanceKey", "popup");
    }

    public int priority() {
        return integer(this.root, "priority", 100);
    }

    public JsonObject content() {
        return object(this.root, "content");
    }

    public int fadeInTicks() {
        return integer(object(this.root, "timeline"), "fadeInTicks", 10);
    }

    public int holdTicks() {
        return integer(object(this.root, "timeline"), "holdTicks", 80);
    }

    public int fadeOutTicks() {
        return integer(object(this.root, "timeline"), "fadeOutTicks", 20);
    }

    public PopupSound sound() {
        return PopupSound.from(this.root, "sound");
    }

    /**
     * Alignment of one content text. The title is centred unless set otherwise, subtitle and body
     * start left, matching the maker's alignment buttons.
     */
    public TextBoxAlignment alignment(String key) {
        TextBoxAlignment fallback = "title".equals(key) ? TextBoxAlignment.CENTER : TextBoxAlignment.LEFT;
        return TextBoxAlignment.from(content(), TextBoxAlignment.key(key), fallback);
    }

    /** The key holding the style ranges of a content text, e.g. "titleStyles" beside "title". */
    public static String stylesKey(String key) {
        return (key == null ? "" : key.trim()) + "Styles";
    }

    /**
     * An identifier value (id, channel, instance key): trimmed, lowercased, spaces as underscores.
     * A blank value or one with other characters gives the fallback, so a half-typed box never
     * replaces a working id.
     */
    public static String id(JsonObject object, String key, String fallback) {
        String clean = string(object, key, "").trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return ID.matcher(clean).matches() ? clean : fallback;
    }

    /**
     * A GUI file path relative to the gui folder, with '/' separators and a ".json" ending. A blank
     * path, or one that climbs out of the folder, gives the fallback.
     */
    public static String jsonFile(String value, String fallback) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        if (clean.isBlank() || clean.contains("..") || clean.contains(":")) {
            return fallback;
        }
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * The object under {@code key}. A missing or non-object value is replaced by a new empty object
     * attached to the parent, so edits made through the result land in the parent; a null parent
     * gives a detached object.
     */
    public static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        if (value != null && value.isJsonObject()) {
            return value.getAsJsonObject();
        }
        JsonObject result = new JsonObject();
        if (parent != null) {
            parent.add(key, result);
        }
        return result;
    }

    /** The array under {@code key}, attached to the parent like {@link #object}. */
    public static JsonArray array(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        if (value != null && value.isJsonArray()) {
            return value.getAsJsonArray();
        }
        JsonArray result = new JsonArray();
        if (parent != null) {
            parent.add(key, result);
        }
        return result;
    }

    public static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            if (value == null || !value.isJsonPrimitive()) {
                return fallback;
            }
            // Gson reads any non-"true" string as false; only real booleans and "true"/"false" count.
            if (value.getAsJsonPrimitive().isBoolean()) {
                return value.getAsBoolean();
            }
            String text = value.getAsString().trim();
            return "true".equalsIgnoreCase(text) || (!"false".equalsIgnoreCase(text) && fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
