package net.pelrevel.cobblenpc.starter;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleTrainerJsonCodec;
import net.pelrevel.cobblenpc.EditorStyledText;

/**
 * JSON form of a {@link StarterSelectorDocument}, plus the tolerant field readers the selector's
 * server and client code share. Reading never trusts the file: every value goes through the
 * document's normalising constructors, so a hand-edited file can only ever produce a valid
 * document.
 */
public final class StarterSelectorJsonCodec {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private StarterSelectorJsonCodec() {
    }

    public static String encode(StarterSelectorDocument document) {
        StarterSelectorDocument.Dialogue dialogue = document.dialogue();
        JsonObject root = new JsonObject();
        root.addProperty("schema", StarterSelectorDocument.CURRENT_SCHEMA);
        root.addProperty("id", document.id());
        root.addProperty("displayName", document.displayName());
        JsonObject dialogueJson = new JsonObject();
        dialogueJson.addProperty("guiJsonPath", dialogue.guiJsonPath());
        dialogueJson.addProperty("text", dialogue.text());
        dialogueJson.add("textStyles", dialogue.textStyles());
        dialogueJson.addProperty("openChoiceLabel", dialogue.openChoiceLabel());
        dialogueJson.addProperty("closeChoiceLabel", dialogue.closeChoiceLabel());
        dialogueJson.add("openChoiceConditions", dialogue.openChoiceConditions());
        root.add("dialogue", dialogueJson);
        root.addProperty("starterGuiJsonPath", document.starterGuiJsonPath());
        root.add("grantSuccessActions", document.grantSuccessActions());
        JsonArray options = new JsonArray();
        for (StarterSelectorDocument.StarterOption option : document.options()) {
            JsonObject value = new JsonObject();
            value.addProperty("optionId", option.optionId());
            value.addProperty("displayName", option.displayName());
            value.addProperty("description", option.description());
            value.add("descriptionStyles", option.descriptionStyles());
            value.add("pokemon", CobbleTrainerJsonCodec.pokemonToJson(option.pokemon()));
            value.add("selectionAudio", selectionAudioToJson(option.selectionAudio()));
            value.add("conditions", option.conditions());
            options.add(value);
        }
        root.add("options", options);
        return GSON.toJson(root);
    }

    /**
     * Strict read for files and editor saves: text that is not a JSON object, or a schema newer
     * than this build knows, throws IllegalArgumentException so nothing is saved over it.
     */
    public static StarterSelectorDocument parse(String json) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("starter selector JSON is not valid JSON", invalid);
        }
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("starter selector JSON root must be an object");
        JsonObject root = parsed.getAsJsonObject();
        int schema = integer(root, "schema", StarterSelectorDocument.CURRENT_SCHEMA);
        if (schema < 1 || schema > StarterSelectorDocument.CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported starter selector schema: " + schema);
        }
        JsonObject dialogue = nullable(root, "dialogue");
        List<StarterSelectorDocument.StarterOption> options = new ArrayList<>();
        for (JsonElement element : array(root, "options")) {
            if (!element.isJsonObject()) continue;
            JsonObject option = element.getAsJsonObject();
            options.add(new StarterSelectorDocument.StarterOption(
                    string(option, "optionId", ""),
                    string(option, "displayName", ""),
                    string(option, "description", ""),
                    CobbleTrainerJsonCodec.pokemonFromJson(nullable(option, "pokemon")),
                    selectionAudioFromJson(option),
                    nullable(option, "conditions"),
                    EditorStyledText.read(option, "descriptionStyles")));
        }
        return new StarterSelectorDocument(
                schema,
                string(root, "id", ""),
                string(root, "displayName", ""),
                dialogue == null ? null : new StarterSelectorDocument.Dialogue(
                        string(dialogue, "guiJsonPath", ""),
                        string(dialogue, "text", ""),
                        string(dialogue, "openChoiceLabel", ""),
                        string(dialogue, "closeChoiceLabel", ""),
                        nullable(dialogue, "openChoiceConditions"),
                        EditorStyledText.read(dialogue, "textStyles")),
                string(root, "starterGuiJsonPath", ""),
                array(root, "grantSuccessActions"),
                options);
    }

    /**
     * Lenient read for JSON already stored on an NPC: a damaged copy is logged and the NPC falls
     * back to the empty selector instead of failing every interaction.
     */
    public static StarterSelectorDocument decode(String json) {
        try {
            return parse(json);
        } catch (IllegalArgumentException invalid) {
            CobbleNpcMod.LOGGER.warn("Ignoring unreadable starter selector document: {}", invalid.getMessage());
            return StarterSelectorDocument.empty();
        }
    }

    public static JsonObject selectionAudioToJson(StarterSelectorDocument.SelectionAudio audio) {
        StarterSelectorDocument.SelectionAudio safe = audio == null
                ? StarterSelectorDocument.SelectionAudio.defaults() : audio;
        JsonObject root = new JsonObject();
        root.addProperty("cryEnabled", safe.cryEnabled());
        root.addProperty("customEnabled", safe.customEnabled());
        root.addProperty("sound", safe.sound());
        root.addProperty("volume", safe.volume());
        root.addProperty("pitch", safe.pitch());
        return root;
    }

    /** Reads the "selectionAudio" object of an option; a missing one gives the defaults. */
    public static StarterSelectorDocument.SelectionAudio selectionAudioFromJson(JsonObject option) {
        JsonObject audio = nullable(option, "selectionAudio");
        StarterSelectorDocument.SelectionAudio defaults = StarterSelectorDocument.SelectionAudio.defaults();
        if (audio == null) return defaults;
        return new StarterSelectorDocument.SelectionAudio(
                bool(audio, "cryEnabled", defaults.cryEnabled()),
                bool(audio, "customEnabled", defaults.customEnabled()),
                string(audio, "sound", defaults.sound()),
                decimal(audio, "volume", defaults.volume()),
                decimal(audio, "pitch", defaults.pitch()));
    }

    /** The object under name, or null when the parent is null or the value is not an object. */
    /** Never null, like array: callers such as the GUI layout read keys from it directly. */
    public static JsonObject object(JsonObject root, String name) {
        JsonObject found = nullable(root, name);
        return found == null ? new JsonObject() : found;
    }

    /** The named object, or null when it is missing, so the reader can fall back to defaults. */
    private static JsonObject nullable(JsonObject root, String name) {
        if (root == null) return null;
        JsonElement element = root.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** Never null, so callers can loop without checks. */
    public static JsonArray array(JsonObject root, String name) {
        if (root == null) return new JsonArray();
        JsonElement element = root.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * The value helpers return the fallback when the parent or key is missing, the value is JSON
     * null, or Gson cannot convert it, so a wrong type in a file never reaches the caller.
     */
    public static String string(JsonObject root, String name, String fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try {
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static int integer(JsonObject root, String name, int fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try {
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static boolean bool(JsonObject root, String name, boolean fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try {
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float decimal(JsonObject root, String name, float fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try {
            return element == null || element.isJsonNull() ? fallback : element.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
