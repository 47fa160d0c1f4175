/*
 * Converts a Nurse Joy document to and from pretty-printed JSON that carries a type tag and a
 * schema number. encode writes the root fields plus a nested dialogue object. parse checks size,
 * root shape and type and throws IllegalArgumentException on bad input; decode wraps parse and
 * returns the default document on any runtime exception. Missing or non-primitive string and
 * integer fields take fallbacks, while a malformed dialogue, choices list or machine distance is
 * rejected.
 */
package net.pelrevel.cobblenpc.nursejoy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.pelrevel.cobblenpc.EditorStyledText;

public final class NurseJoyJsonCodec {

    public static final String TYPE = "cobble_npc:nurse_joy";
    private static final int MAX_JSON_BYTES = 65_536;
    /**
     * With HTML escaping disabled, characters such as < and ' are written literally rather than as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private NurseJoyJsonCodec() {}

    public static String encode(NurseJoyDocument document) {
        // A null document is encoded as the defaults.
        NurseJoyDocument value = document == null ? NurseJoyDocument.defaults() : document;
        JsonObject root = new JsonObject();
        // The schema is always written as the constant 2; nothing from the document is used for
        // it.
        root.addProperty("schema", 2);
        root.addProperty("type", TYPE);
        root.addProperty("id", value.id());
        root.addProperty("displayName", value.displayName());
        root.addProperty("maxMachineDistance", value.maxMachineDistance());
        JsonObject dialogue = new JsonObject();
        dialogue.addProperty("guiJsonPath", value.dialogue().guiJsonPath());
        dialogue.addProperty("text", value.dialogue().text());
        // The getter returns a deep copy, so adding it to this tree leaves the record's own array
        // unshared.
        dialogue.add("textStyles", value.dialogue().textStyles());
        JsonArray choices = new JsonArray();
        for (NurseJoyChoice choice : value.dialogue().choices()) {
            JsonObject encodedChoice = new JsonObject();
            encodedChoice.addProperty("label", choice.label());
            encodedChoice.addProperty("action", choice.action().id());
            choices.add(encodedChoice);
        }
        dialogue.add("choices", choices);
        root.add("dialogue", dialogue);
        return GSON.toJson(root);
    }

    public static NurseJoyDocument decode(String json) {
        try {
            return parse(json);
        } catch (RuntimeException ignored) {
            return NurseJoyDocument.defaults();
        }
    }

    public static NurseJoyDocument parse(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("Nurse Joy JSON is empty");
        }
        // The limit counts UTF-8 bytes, not chars, so text with two-byte characters such as é
        // reaches 65,536 after only half as many of them.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Nurse Joy JSON is too large");
        }
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Nurse Joy JSON root must be an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        // A missing or non-primitive type falls back to TYPE and passes; only a primitive with a
        // different value fails.
        String type = string(root, "type", TYPE);
        if (!TYPE.equals(type)) {
            throw new IllegalArgumentException("Invalid Nurse Joy type: " + type);
        }
        return new NurseJoyDocument(
                integer(root, "schema", 2),
                string(root, "id", "nurse_joy"),
                string(root, "displayName", "Nurse Joy"),
                machineDistance(root),
                dialogue(root));
    }

    private static NurseJoyDialogue dialogue(JsonObject root) {
        JsonElement element = root.get("dialogue");
        // A missing or JSON-null dialogue yields the default dialogue, but any other non-object
        // value is rejected.
        if (element == null || element.isJsonNull()) {
            return NurseJoyDialogue.defaults();
        }
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("dialogue must be an object");
        }
        JsonObject dialogue = element.getAsJsonObject();
        List<NurseJoyChoice> choices = new ArrayList<>();
        JsonElement choicesElement = dialogue.get("choices");
        if (choicesElement != null && !choicesElement.isJsonNull()) {
            if (!choicesElement.isJsonArray()) {
                throw new IllegalArgumentException("dialogue.choices must be an array");
            }
            JsonArray array = choicesElement.getAsJsonArray();
            // More than eight entries are rejected outright, even though at most two survive
            // normalization.
            if (array.size() > NurseJoyDialogue.LEGACY_MAX_CHOICES) {
                throw new IllegalArgumentException(
                        "dialogue.choices supports at most "
                                + NurseJoyDialogue.LEGACY_MAX_CHOICES + " legacy entries");
            }
            for (JsonElement choiceElement : array) {
                if (choiceElement == null || !choiceElement.isJsonObject()) {
                    throw new IllegalArgumentException("each dialogue choice must be an object");
                }
                JsonObject choice = choiceElement.getAsJsonObject();
                // A missing label becomes "" and a missing action is parsed from "close".
                choices.add(new NurseJoyChoice(
                        string(choice, "label", ""),
                        NurseJoyChoiceAction.parse(string(choice, "action", "close"))));
            }
        }
        return new NurseJoyDialogue(
                string(dialogue, "guiJsonPath", NurseJoyDialogue.DEFAULT_GUI_PATH),
                string(dialogue, "text", ""), choices,
                EditorStyledText.read(dialogue, "textStyles"));
    }

    private static String string(JsonObject root, String key, String fallback) {
        JsonElement element = root.get(key);
        // Numbers and booleans are primitives too, so a label of 5 or true becomes "5" or "true";
        // objects, arrays and JSON null take the fallback.
        return element != null && element.isJsonPrimitive()
                ? element.getAsString() : fallback;
    }

    private static int integer(JsonObject root, String key, int fallback) {
        // getAsInt on a non-numeric primitive such as "abc" throws; catching it here makes the
        // schema fall back to the default.
        try {
            JsonElement element = root.get(key);
            return element != null && element.isJsonPrimitive()
                    ? element.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int machineDistance(JsonObject root) {
        JsonElement element = root.get("maxMachineDistance");
        // Only an absent key defaults to 16; an explicit JSON null is not a primitive and is
        // rejected below.
        if (element == null) {
            return 16;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("maxMachineDistance must be an integer");
        }
        String raw = element.getAsString();
        // Requires a plain optionally signed integer, so valid JSON numbers such as 4.0 or 1e1 are
        // rejected.
        if (!raw.matches("-?\\d+")) {
            throw new IllegalArgumentException("maxMachineDistance must be an integer");
        }
        final int value;
        try {
            // A digit string beyond int range, such as 99999999999, passes the regex but fails
            // here.
            value = Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(
                    "maxMachineDistance is outside the supported range", exception);
        }
        // The accepted range is 1 to 16 inclusive, so 0, -3 and 17 all throw.
        if (value < 1 || value > 16) {
            throw new IllegalArgumentException("maxMachineDistance must be between 1 and 16");
        }
        return value;
    }
}
