/*
 * Judges whether dialogue-set JSON is usable for a trainer round. The text must parse as a JSON
 * object that DialogueDocument accepts, and it must contain at least one go_battle action.
 * containsGoBattle walks every node's routes and choices, and the private overload scans one
 * actions array.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.dialogue.DialogueDocument;

public final class CobbleTrainerDialogueValidator {
    private CobbleTrainerDialogueValidator() {
    }

    public static Validation validate(String json) {
        try {
            // A null input is parsed as an empty string, which ends as invalid either through the
            // object check or through the catch.
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) {
                return new Validation(false, false);
            }
            // Any runtime failure while building the document is reported as invalid JSON rather
            // than thrown.
            DialogueDocument document = DialogueDocument.fromJson(true, json);
            return new Validation(true, containsGoBattle(document));
        } catch (RuntimeException ignored) {
            return new Validation(false, false);
        }
    }

    /**
     * Matches a route whose actionType is go_battle, a go_battle entry in a route's actions, or
     * one in a choice's actions; non-object entries are skipped. For example, a node whose only
     * choice holds {"type":"cobble_npc:go_battle"} returns true.
     */
    public static boolean containsGoBattle(DialogueDocument document) {
        if (document == null) {
            return false;
        }
        for (String nodeName : document.nodes().keySet()) {
            JsonElement element = document.nodes().get(nodeName);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject node = element.getAsJsonObject();
            for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                if (routeElement == null || !routeElement.isJsonObject()) {
                    continue;
                }
                JsonObject route = routeElement.getAsJsonObject();
                if ("cobble_npc:go_battle".equals(DialogueDocument.string(route, "actionType", ""))
                        || containsGoBattle(DialogueDocument.array(route, "actions"))) {
                    return true;
                }
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (choiceElement != null && choiceElement.isJsonObject() && containsGoBattle(
                        DialogueDocument.array(choiceElement.getAsJsonObject(), "actions"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the "type" field exactly, with a missing field read as an empty string.
     */
    private static boolean containsGoBattle(JsonArray actions) {
        for (JsonElement actionElement : actions) {
            if (actionElement != null && actionElement.isJsonObject()
                    && "cobble_npc:go_battle".equals(DialogueDocument.string(
                    actionElement.getAsJsonObject(), "type", ""))) {
                return true;
            }
        }
        return false;
    }

    public record Validation(boolean validJson, boolean hasGoBattle) {
        /**
         * Usable only when the JSON is valid and a go_battle action exists.
         */
        public boolean ready() {
            return validJson && hasGoBattle;
        }
    }
}
