package net.pelrevel.dce.core.dialogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A dialogue set: the JSON the dialogue editor edits, the server runtime walks and the set files
 * under dialogue_sets hold, plus the flag that switches it on for an NPC.
 *
 * <p>The document is kept as its JSON tree rather than as typed fields, because the editor, the
 * runtime and add-ons each read the keys they know and must keep the ones they don't. Shape of
 * the root:</p>
 * <pre>
 * { "format": "dochi_rpg_maker.dialogue_set", "version": 1, "setName": "...",
 *   "current": "start",                       // node the editor has open / the runtime falls back to
 *   "globals": {"ftb": false, "geckolib": false, "shopScript": false},
 *   "globalCompatibility": { same keys },
 *   "dialogueDefaultGui": {"guiSource", "guiJsonPath", "guiJsonSubPath", "guiJsonFileName"},
 *   "nodes": { name: node, ... } }
 * node:   {"type": "start"|"general", "speakerMode", "title", "text", "textStyles": [...],
 *          "textTranslationKey", "conditionMode": "and"|"or", "conditions": [...],
 *          "choice": [choice...], "routes": [route...], "meta": {"setName", "kind"}}
 * choice: {"label", "labelTranslationKey", "conditionMode", "conditions": [...], "actions": [action...]}
 * route:  {"actionType": "goto"|..., "goto", "value", "mode", "conditions": [...], "actions": [...]}
 * action: {"type", "value", ...}   condition: {"type", "scope", "key", "op", "value", ...}
 * </pre>
 *
 * <p>The static helpers read loosely (a missing or mistyped key gives the fallback) and
 * {@link #array}/{@link #object} attach a fresh container where one is missing, so editors can
 * write into what they asked for.</p>
 */
public final class DialogueDocument {
    public static final String FORMAT = "dochi_rpg_maker.dialogue_set";
    public static final String DEFAULT_SET = "default_set";
    public static final String DEFAULT_GUI = "default_dialogue_gui.json";
    /** Largest JSON sent in one packet, in characters. */
    private static final int MAX_NETWORK_JSON = 2_097_152;
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();

    /** Whether the NPC holding this document talks with it; travels beside the JSON. */
    public boolean enabled;
    private JsonObject root;

    public DialogueDocument(boolean enabled, JsonObject root) {
        this.enabled = enabled;
        this.root = root == null ? new JsonObject() : root;
    }

    /** A new set: a start node routing to one general node with a closing choice. */
    public static DialogueDocument defaults() {
        DialogueDocument document = new DialogueDocument(true, baseRoot());
        JsonObject nodes = document.nodes();
        JsonObject start = defaultNode("start", DEFAULT_SET);
        array(start, "routes").get(0).getAsJsonObject().addProperty("goto", "general");
        nodes.add("start", start);
        nodes.add("general", defaultNode("general", DEFAULT_SET));
        document.root.addProperty("current", "start");
        return document;
    }

    /**
     * Same skeleton as {@link #defaults()}: builders that fill their own nodes clear what they
     * replace.
     */
    public static DialogueDocument empty() {
        return defaults();
    }

    /** Parses a stored set; a blank or unreadable text gives the defaults. */
    public static DialogueDocument fromJson(boolean enabled, String json) {
        JsonObject parsed = null;
        try {
            JsonElement element = json == null || json.isBlank() ? null : JsonParser.parseString(json);
            if (element != null && element.isJsonObject()) parsed = element.getAsJsonObject();
        } catch (RuntimeException ignored) {
            parsed = null;
        }
        DialogueDocument document = parsed == null ? defaults() : new DialogueDocument(enabled, parsed);
        document.enabled = enabled;
        document.clamp();
        return document;
    }

    /**
     * Builds a set from the old fixed-form dialogue (a title, one NPC line and up to four choices
     * each with a reply): each non-blank reply becomes its own node the choice goes to.
     */
    public static DialogueDocument fromLegacy(boolean enabled, String title, String npcLine, String[] choiceText,
                                              String[] choiceReply) {
        DialogueDocument document = defaults();
        document.enabled = enabled;
        JsonObject general = document.nodes().getAsJsonObject("general");
        putString(general, "title", title);
        putString(general, "text", npcLine);
        JsonArray choices = array(general, "choice");
        while (!choices.isEmpty()) choices.remove(choices.size() - 1);
        int count = Math.max(choiceText == null ? 0 : choiceText.length, choiceReply == null ? 0 : choiceReply.length);
        for (int i = 0; i < count; i++) {
            String text = choiceText != null && i < choiceText.length && choiceText[i] != null ? choiceText[i] : "";
            String reply = choiceReply != null && i < choiceReply.length && choiceReply[i] != null ? choiceReply[i] : "";
            if (text.isBlank() && reply.isBlank()) continue;
            JsonObject choice = defaultChoice(text);
            if (!reply.isBlank()) {
                String replyName = "reply_" + i;
                JsonObject replyNode = defaultNode("general", DEFAULT_SET);
                putString(replyNode, "title", title);
                putString(replyNode, "text", reply);
                document.nodes().add(replyName, replyNode);
                JsonArray actions = array(choice, "actions");
                while (!actions.isEmpty()) actions.remove(actions.size() - 1);
                actions.add(defaultAction("goto", replyName));
            }
            choices.add(choice);
        }
        object(general, "meta").addProperty("migratedLegacy", true);
        return document;
    }

    public static DialogueDocument read(FriendlyByteBuf buffer) {
        boolean enabled = buffer.readBoolean();
        return fromJson(enabled, buffer.readUtf(MAX_NETWORK_JSON));
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.enabled);
        buffer.writeUtf(toCompactJson(), MAX_NETWORK_JSON);
    }

    public JsonObject root() {
        return this.root;
    }

    /** The node map, created when missing. */
    public JsonObject nodes() {
        return object(this.root, "nodes");
    }

    public DialogueDocument copy() {
        return new DialogueDocument(this.enabled, this.root.deepCopy());
    }

    /** Replaces the whole tree (undo/redo); the enabled flag stays. Throws on text that is no object. */
    public void replaceJson(String json) {
        JsonElement element = JsonParser.parseString(json);
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("dialogue JSON is not an object");
        }
        this.root = element.getAsJsonObject();
    }

    public String toJson() {
        return PRETTY.toJson(this.root);
    }

    public String toCompactJson() {
        return COMPACT.toJson(this.root);
    }

    /**
     * Brings the tree back into shape after edits or a load: the shared sections and the node map
     * exist, non-object nodes are dropped, every node has its type, lists and meta, the lists hold
     * only objects. "current" always names a node.
     */
    public void clamp() {
        JsonObject defaultsRoot = baseRoot();
        for (String section : new String[]{"globals", "globalCompatibility", "dialogueDefaultGui"}) {
            JsonObject target = object(this.root, section);
            for (Map.Entry<String, JsonElement> entry : defaultsRoot.getAsJsonObject(section).entrySet()) {
                if (!target.has(entry.getKey())) target.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        JsonObject nodes = nodes();
        List<String> names = new ArrayList<>(nodes.keySet());
        for (String name : names) {
            JsonElement element = nodes.get(name);
            if (element == null || !element.isJsonObject() || name.isBlank()) {
                nodes.remove(name);
                continue;
            }
            clampNode(element.getAsJsonObject());
        }
        String current = string(this.root, "current", "");
        if (current.isBlank() || !nodes.has(current)) {
            String fallback = nodes.keySet().isEmpty() ? "start" : nodes.keySet().iterator().next();
            this.root.addProperty("current", fallback);
        }
    }

    private static void clampNode(JsonObject node) {
        String type = string(node, "type", "");
        if (type.isBlank()) node.addProperty("type", "general");
        if (!node.has("speakerMode")) node.addProperty("speakerMode", "npc");
        clampText(node, "title");
        clampText(node, "text");
        array(node, "textStyles");
        if (!node.has("conditionMode")) node.addProperty("conditionMode", "and");
        clampObjects(array(node, "conditions"));
        JsonArray choices = clampObjects(array(node, "choice"));
        for (JsonElement choice : choices) {
            JsonObject object = choice.getAsJsonObject();
            clampText(object, "label");
            clampObjects(array(object, "conditions"));
            clampObjects(array(object, "actions"));
        }
        JsonArray routes = clampObjects(array(node, "routes"));
        for (JsonElement route : routes) {
            JsonObject object = route.getAsJsonObject();
            if (!object.has("actionType")) object.addProperty("actionType", "goto");
            clampObjects(array(object, "conditions"));
            clampObjects(array(object, "actions"));
        }
        JsonObject meta = object(node, "meta");
        if (string(meta, "setName", "").isBlank()) meta.addProperty("setName", DEFAULT_SET);
    }

    private static void clampText(JsonObject owner, String key) {
        String value = string(owner, key, "");
        if (!owner.has(key) || !owner.get(key).isJsonPrimitive()) owner.addProperty(key, value);
    }

    private static JsonArray clampObjects(JsonArray array) {
        for (int i = array.size() - 1; i >= 0; i--) {
            JsonElement element = array.get(i);
            if (element == null || !element.isJsonObject()) array.remove(i);
        }
        return array;
    }

    private static JsonObject baseRoot() {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", 1);
        root.addProperty("setName", DEFAULT_SET);
        root.addProperty("current", "start");
        JsonObject globals = new JsonObject();
        globals.addProperty("ftb", false);
        globals.addProperty("geckolib", false);
        globals.addProperty("shopScript", false);
        root.add("globals", globals);
        root.add("globalCompatibility", globals.deepCopy());
        JsonObject gui = new JsonObject();
        gui.addProperty("guiSource", "default");
        gui.addProperty("guiJsonPath", DEFAULT_GUI);
        gui.addProperty("guiJsonSubPath", "");
        gui.addProperty("guiJsonFileName", DEFAULT_GUI);
        root.add("dialogueDefaultGui", gui);
        root.add("nodes", new JsonObject());
        return root;
    }

    /**
     * A fresh node of the given type in the given set. A start node carries one goto route, a
     * general node one choice that closes the dialogue.
     */
    public static JsonObject defaultNode(String type, String setName) {
        String cleanType = type == null || type.isBlank() ? "general" : type.trim();
        JsonObject node = new JsonObject();
        node.addProperty("type", cleanType);
        node.addProperty("speakerMode", "npc");
        node.addProperty("title", "");
        node.addProperty("titleTranslationKey", false);
        node.addProperty("text", "");
        node.add("textStyles", new JsonArray());
        node.addProperty("textTranslationKey", false);
        node.addProperty("conditionMode", "and");
        node.add("conditions", new JsonArray());
        JsonArray choices = new JsonArray();
        JsonArray routes = new JsonArray();
        if ("start".equals(cleanType)) routes.add(defaultRoute(""));
        else choices.add(defaultChoice(""));
        node.add("choice", choices);
        node.add("routes", routes);
        JsonObject meta = new JsonObject();
        meta.addProperty("setName", setName == null || setName.isBlank() ? DEFAULT_SET : setName.trim());
        meta.addProperty("kind", cleanType);
        node.add("meta", meta);
        return node;
    }

    /** A route of a start node that goes to {@code target} when its conditions pass. */
    public static JsonObject defaultRoute(String target) {
        JsonObject route = new JsonObject();
        route.addProperty("actionType", "goto");
        route.addProperty("goto", target == null ? "" : target.trim());
        route.addProperty("value", "");
        route.addProperty("mode", "and");
        route.add("conditions", new JsonArray());
        route.add("actions", new JsonArray());
        return route;
    }

    /** A choice with the given label whose one action closes the dialogue. */
    public static JsonObject defaultChoice(String label) {
        JsonObject choice = new JsonObject();
        choice.addProperty("label", label == null ? "" : label);
        choice.addProperty("labelTranslationKey", false);
        choice.addProperty("conditionMode", "and");
        choice.add("conditions", new JsonArray());
        JsonArray actions = new JsonArray();
        actions.add(defaultAction("close", ""));
        choice.add("actions", actions);
        return choice;
    }

    public static JsonObject defaultAction(String type, String value) {
        JsonObject action = new JsonObject();
        action.addProperty("type", type == null || type.isBlank() ? "goto" : type.trim());
        action.addProperty("value", value == null ? "" : value);
        return action;
    }

    /** A player-tag check, the first condition type the editor offers. */
    public static JsonObject defaultCondition() {
        JsonObject condition = new JsonObject();
        condition.addProperty("type", "tag");
        condition.addProperty("scope", "player");
        condition.addProperty("key", "");
        condition.addProperty("op", "has");
        condition.addProperty("value", "");
        return condition;
    }

    /** The text of a primitive value (numbers and booleans as written), else the fallback. */
    public static String string(JsonObject owner, String key, String fallback) {
        if (owner == null || key == null) return fallback;
        JsonElement value = owner.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        return value.getAsString();
    }

    public static int intValue(JsonObject owner, String key, int fallback) {
        if (owner == null || key == null) return fallback;
        JsonElement value = owner.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        try {
            if (primitive.isNumber()) return primitive.getAsInt();
            if (primitive.isString()) return (int) Double.parseDouble(primitive.getAsString().trim());
        } catch (RuntimeException invalid) {
            return fallback;
        }
        return fallback;
    }

    /** Booleans, and the strings "true"/"false" in any case; anything else is the fallback. */
    public static boolean bool(JsonObject owner, String key, boolean fallback) {
        if (owner == null || key == null) return fallback;
        JsonElement value = owner.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        String text = primitive.getAsString().trim();
        if ("true".equalsIgnoreCase(text)) return true;
        if ("false".equalsIgnoreCase(text)) return false;
        return fallback;
    }

    /** The array under key, attached new when missing or not an array. A null owner gives a detached array. */
    public static JsonArray array(JsonObject owner, String key) {
        if (owner == null || key == null) return new JsonArray();
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonArray()) return value.getAsJsonArray();
        JsonArray created = new JsonArray();
        owner.add(key, created);
        return created;
    }

    /** The object under key, attached new when missing or not an object. A null owner gives a detached object. */
    public static JsonObject object(JsonObject owner, String key) {
        if (owner == null || key == null) return new JsonObject();
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        JsonObject created = new JsonObject();
        owner.add(key, created);
        return created;
    }

    /** Writes a string; null is stored as "". */
    public static void putString(JsonObject owner, String key, String value) {
        if (owner == null || key == null) return;
        owner.addProperty(key, value == null ? "" : value);
    }
}
