package net.pelrevel.dce.core.teleporter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

/**
 * A teleporter set: the destinations an NPC's teleporter menu offers, kept as its JSON tree like
 * the other editor documents so unknown keys survive. Shape of the root:
 * <pre>
 * { "setId", "displayName", "gui": "default_teleporter_gui.json",
 *   "transition": {"fadeOutTicks", "fadeInTicks", "departureSound": {...}, "arrivalSound": {...}},
 *   "lockedPresentation": {"mode": "visible"|"dimmed"|"hidden"|"unknown"|"custom"},
 *   "interactionConditions": {condition group},
 *   "categories": [ {"id", "name", "iconMedia"} ],
 *   "destinations": [ {"id", "enabled", "categoryId", "name", "description", "descriptionStyles",
 *                      "iconMedia", "target": {"x","y","z","yaw","pitch"},
 *                      "accessConditions": {condition group}, "lockedPresentation": {"mode"},
 *                      "transition": {overrides}, "commands": [...], cost fields} ] }
 * </pre>
 * The static helpers read loosely; {@link #array}/{@link #object} attach a fresh container where
 * one is missing, so editors can write into what they asked for.
 */
public final class TeleporterDocument {
    public static final String DEFAULT_GUI = "default_teleporter_gui.json";
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final JsonObject root;

    private TeleporterDocument(JsonObject root) {
        this.root = root == null ? new JsonObject() : root;
    }

    /** A new set with no categories or destinations and the default fade and lock look. */
    public static TeleporterDocument defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("setId", "teleporter_set");
        root.addProperty("displayName", "Teleporter");
        root.addProperty("gui", DEFAULT_GUI);
        JsonObject transition = new JsonObject();
        transition.addProperty("fadeOutTicks", 10);
        transition.addProperty("fadeInTicks", 10);
        root.add("transition", transition);
        JsonObject locked = new JsonObject();
        locked.addProperty("mode", "dimmed");
        root.add("lockedPresentation", locked);
        root.add("interactionConditions", DialogueConditionGroup.defaults());
        root.add("categories", new JsonArray());
        root.add("destinations", new JsonArray());
        return new TeleporterDocument(root);
    }

    /** Parses a set; blank or unreadable text gives the defaults. */
    public static TeleporterDocument fromJson(String json) {
        JsonObject parsed = parse(json);
        return parsed == null ? defaults() : new TeleporterDocument(parsed);
    }

    /** The runtime's reader: blank or unreadable text gives null, an invalid set. */
    public static TeleporterDocument fromRuntimeJson(String json) {
        JsonObject parsed = parse(json);
        return parsed == null ? null : new TeleporterDocument(parsed);
    }

    public JsonObject root() {
        return root;
    }

    public JsonArray categories() {
        return array(root, "categories");
    }

    public JsonArray destinations() {
        return array(root, "destinations");
    }

    /** The first destination object with this id, or null. */
    public JsonObject destination(String id) {
        if (id == null) return null;
        for (JsonElement element : destinations()) {
            if (element != null && element.isJsonObject() && id.equals(string(element.getAsJsonObject(), "id", ""))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The set-wide conditions for opening the menu; missing ones are the default (always pass). */
    public JsonObject interactionConditions() {
        JsonElement value = root.get("interactionConditions");
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : DialogueConditionGroup.defaults();
    }

    public TeleporterDocument copy() {
        return new TeleporterDocument(root.deepCopy());
    }

    public String toJson() {
        return PRETTY.toJson(root);
    }

    /** The commands a destination runs around the teleport, attached new when missing. */
    public static JsonArray commands(JsonObject destination) {
        return array(destination, "commands");
    }

    /**
     * The set's transition with the destination's own "transition" keys laid over it, so a
     * destination changes only the fade or sound it names. Always a fresh copy.
     */
    public static JsonObject effectiveTransition(JsonObject root, JsonObject destination) {
        JsonElement base = root == null ? null : root.get("transition");
        JsonObject result = base != null && base.isJsonObject() ? base.getAsJsonObject().deepCopy() : new JsonObject();
        JsonElement override = destination == null ? null : destination.get("transition");
        if (override != null && override.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : override.getAsJsonObject().entrySet()) {
                result.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return result;
    }

    /**
     * How a locked destination shows: its own mode unless that is blank or "inherit", else the
     * set's mode, "dimmed" by default.
     */
    public static String effectiveLockedMode(JsonObject root, JsonObject destination) {
        String own = lockedMode(destination, "inherit");
        if (!own.isBlank() && !"inherit".equals(own)) return own;
        String global = lockedMode(root, "dimmed");
        return global.isBlank() || "inherit".equals(global) ? "dimmed" : global;
    }

    /**
     * A teleport target with every coordinate present: missing values become the middle of block
     * 0, 64, 0 facing south, level with the horizon.
     */
    public static JsonObject normalizeTarget(JsonObject target) {
        JsonObject result = new JsonObject();
        result.addProperty("x", number(target, "x", 0.5D));
        result.addProperty("y", number(target, "y", 64.0D));
        result.addProperty("z", number(target, "z", 0.5D));
        result.addProperty("yaw", number(target, "yaw", 0.0D));
        result.addProperty("pitch", number(target, "pitch", 0.0D));
        return result;
    }

    /** A file-name-safe id: lowercase letters, digits, '_' and '-'; blank input gives the fallback. */
    public static String identifier(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        return clean.isBlank() ? (fallback == null ? "" : fallback) : clean;
    }

    /** A set path as storage keys it: relative, '/'-separated, ending in ".json"; invalid gives "". */
    public static String normalizeSetPath(String value) {
        return TeleporterBindingStorage.normalize(value);
    }

    /** The set a dialogue action opens: "bound" (the NPC's own set) or a valid set path. */
    public static String resolveSetPath(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank() || "bound".equalsIgnoreCase(clean)) return "bound";
        String path = normalizeSetPath(clean);
        return path.isBlank() ? "bound" : path;
    }

    /** The text of a primitive value (numbers and booleans as written), else the fallback. */
    public static String string(JsonObject owner, String key, String fallback) {
        return DialogueDocument.string(owner, key, fallback);
    }

    public static int integer(JsonObject owner, String key, int fallback) {
        double value = number(owner, key, fallback);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /** Numbers and numeric strings; NaN and infinities are the fallback. */
    public static double number(JsonObject owner, String key, double fallback) {
        if (owner == null || key == null) return fallback;
        JsonElement value = owner.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        try {
            double parsed = primitive.isNumber() ? primitive.getAsDouble()
                    : primitive.isString() ? Double.parseDouble(primitive.getAsString().trim()) : fallback;
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    /** Booleans, and the strings "true"/"false" in any case; anything else is the fallback. */
    public static boolean bool(JsonObject owner, String key, boolean fallback) {
        return DialogueDocument.bool(owner, key, fallback);
    }

    /** The array under key, attached new when missing or not an array. A null owner gives a detached array. */
    public static JsonArray array(JsonObject owner, String key) {
        return DialogueDocument.array(owner, key);
    }

    /** The object under key, attached new when missing or not an object. A null owner gives a detached object. */
    public static JsonObject object(JsonObject owner, String key) {
        return DialogueDocument.object(owner, key);
    }

    private static String lockedMode(JsonObject owner, String fallback) {
        JsonElement value = owner == null ? null : owner.get("lockedPresentation");
        if (value == null || !value.isJsonObject()) return fallback;
        return string(value.getAsJsonObject(), "mode", fallback).trim().toLowerCase(Locale.ROOT);
    }

    private static JsonObject parse(String json) {
        try {
            JsonElement element = json == null || json.isBlank() ? null : JsonParser.parseString(json);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
