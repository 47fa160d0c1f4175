package net.pelrevel.dce.core.remnant;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelrevel.dce.core.dialogue.DialogueActionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

/**
 * The view-action rows of the remnant message editor. The actions run through the dialogue
 * runtime with no NPC and no dialogue around them, so the dialogue's flow actions (goto, close,
 * opening shops and the like) and NPC animations have no meaning here. The editor offers the
 * player-side built-in types and any add-on action type; each type keeps its operator under the
 * key the runtime reads it from (itemOp, factionOp, advancementOp, or op).
 */
public final class RemnantMsgActionPanel {
    private static final String[] BUILT_IN_TYPES = {
            "command", "item", "tag", "faction_score", "advancement", "ftb_task", "ftb_complete"
    };
    private static final String[] COMMAND_OPS = {"run"};
    private static final String[] ITEM_OPS = {"give", "take", "set"};
    private static final String[] TAG_OPS = {"add", "remove", "toggle"};
    private static final String[] FACTION_OPS = {"add", "take", "set"};
    private static final String[] ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] QUEST_OPS = {"complete"};

    private RemnantMsgActionPanel() {
    }

    /**
     * The built-in player-side types (the FTB ones only with FTB Quests), then add-on types
     * registered with the dialogue action registry.
     */
    public static String[] typeValues(boolean ftbPresent) {
        List<String> values = new ArrayList<>();
        for (String type : BUILT_IN_TYPES) {
            if (ftbPresent || !type.startsWith("ftb")) {
                values.add(type);
            }
        }
        for (String type : DialogueActionPanel.typeValues(ftbPresent, false)) {
            if (!DialogueActionPanel.isBuiltInEditorType(type) && !values.contains(type)) {
                values.add(type);
            }
        }
        return values.toArray(new String[0]);
    }

    /** A new row: a command action with no command yet. */
    public static JsonObject defaultAction() {
        JsonObject action = new JsonObject();
        action.addProperty("type", "command");
        action.addProperty("command", "");
        action.addProperty("value", "");
        fillMissing(action);
        return action;
    }

    /**
     * Called after the row's type changed: the operator key of the new type gets its default when
     * it holds one the type does not offer, and the fields the new type's boxes start from (count,
     * amount, task, command) are added when missing.
     */
    public static void applyDefaults(JsonObject action) {
        if (action == null) {
            return;
        }
        String type = type(action);
        action.addProperty("type", type);
        String key = opKey(type);
        if (!Arrays.asList(opsFor(type)).contains(DialogueDocument.string(action, key, ""))) {
            action.addProperty(key, defaultOp(type));
        }
        switch (type) {
            case "command" -> putIfMissing(action, "command", DialogueDocument.string(action, "value", ""));
            case "item" -> putIfMissing(action, "count", "1");
            case "faction_score" -> putIfMissing(action, "amount", "0");
            case "ftb_task" -> putIfMissing(action, "task", "0");
            default -> {
            }
        }
    }

    /** The stored type; a missing or blank type is "command". */
    public static String type(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "").trim();
        return type.isBlank() ? "command" : type;
    }

    /** The stored operator under the type's key, or the type's default. */
    public static String op(JsonObject action) {
        String type = type(action);
        String op = DialogueDocument.string(action, opKey(type), "").trim();
        return op.isBlank() ? defaultOp(type) : op;
    }

    /** The JSON key the runtime reads the operator of this action type from. */
    public static String opKey(String type) {
        return switch (type == null ? "" : type.trim()) {
            case "item" -> "itemOp";
            case "faction_score" -> "factionOp";
            case "advancement" -> "advancementOp";
            default -> "op";
        };
    }

    public static String[] opsFor(String type) {
        return switch (type == null ? "" : type.trim()) {
            case "item" -> ITEM_OPS.clone();
            case "tag" -> TAG_OPS.clone();
            case "faction_score" -> FACTION_OPS.clone();
            case "advancement" -> ADVANCEMENT_OPS.clone();
            case "ftb_task", "ftb_complete" -> QUEST_OPS.clone();
            default -> COMMAND_OPS.clone();
        };
    }

    /** The first operator the type offers. */
    public static String defaultOp(String type) {
        return opsFor(type)[0];
    }

    /** Captions for the detail rows: type, operator, then one per field row of the type. */
    public static String[] detailLabels(JsonObject action) {
        List<String> labels = new ArrayList<>(List.of("Type", "Operator"));
        switch (type(action)) {
            case "command" -> labels.add("Command");
            case "item" -> {
                labels.add("Item");
                labels.add("Count");
            }
            case "tag" -> labels.add("Tag");
            case "faction_score" -> {
                labels.add("Faction");
                labels.add("Amount");
            }
            case "advancement" -> labels.add("Advancement");
            case "ftb_task" -> labels.add("Quest / Task");
            case "ftb_complete" -> labels.add("Quest");
            default -> labels.add("Value");
        }
        return labels.toArray(new String[0]);
    }

    /**
     * What the row does, for the list: the operator and its target, for example
     * "give minecraft:apple x3" or "/say hi" for a command.
     */
    public static String summary(JsonObject action) {
        String type = type(action);
        String op = op(action);
        String text = switch (type) {
            case "command" -> "/" + firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", ""));
            case "item" -> op + " " + firstNonBlank(DialogueDocument.string(action, "itemId", ""), DialogueDocument.string(action, "key", ""))
                    + " x" + DialogueDocument.string(action, "count", "1");
            case "tag" -> op + " " + DialogueDocument.string(action, "key", "");
            case "faction_score" -> op + " " + firstNonBlank(DialogueDocument.string(action, "faction", ""), DialogueDocument.string(action, "key", ""))
                    + " " + DialogueDocument.string(action, "amount", "0");
            case "advancement" -> op + " " + firstNonBlank(DialogueDocument.string(action, "advancement", ""), DialogueDocument.string(action, "value", ""));
            case "ftb_task" -> DialogueDocument.string(action, "quest", "") + " #" + DialogueDocument.string(action, "task", "0");
            case "ftb_complete" -> DialogueDocument.string(action, "quest", "");
            default -> DialogueDocument.string(action, "value", "");
        };
        return text.trim();
    }

    /**
     * Gives a row loaded from a file its type and an operator under the type's key when it has
     * none, leaving set fields alone; used when a document is normalized.
     */
    static void fillMissing(JsonObject action) {
        if (action == null) {
            return;
        }
        String type = type(action);
        action.addProperty("type", type);
        if (DialogueDocument.string(action, opKey(type), "").isBlank()) {
            action.addProperty(opKey(type), defaultOp(type));
        }
    }

    private static void putIfMissing(JsonObject action, String key, String value) {
        if (!action.has(key)) {
            action.addProperty(key, value == null ? "" : value);
        }
    }

    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? (second == null ? "" : second) : first;
    }
}
