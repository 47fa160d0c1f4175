package net.pelrevel.dce.core.remnant;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

/**
 * The condition rows of the remnant message editor. Remnant conditions are evaluated by the
 * dialogue runtime (RemnantMsgRuntimeBridge), so the types and operators come from
 * {@link DialogueConditionPanel}; this class adds what the remnant editor shows per type: the
 * default field values, the captions beside the detail fields and the one-line list summary.
 */
public final class RemnantMsgConditionPanel {
    private RemnantMsgConditionPanel() {
    }

    /** The condition types on offer; the FTB ones only when FTB Quests is present. */
    public static String[] typeValues(boolean ftbPresent) {
        return DialogueConditionPanel.typeValues(ftbPresent);
    }

    /** A new row: a player-tag check, the same default the dialogue editor adds. */
    public static JsonObject defaultCondition() {
        JsonObject condition = DialogueDocument.defaultCondition();
        fillMissing(condition);
        return condition;
    }

    /**
     * Called after the row's type changed: an operator the new type does not offer is replaced by
     * the type's default, stored data gets its scope and value type, and the value and key boxes
     * start from the new type's defaults when they are empty.
     */
    public static void applyDefaults(JsonObject condition) {
        if (condition == null) {
            return;
        }
        String type = type(condition);
        condition.addProperty("type", type);
        String op = DialogueDocument.string(condition, "op", "");
        if (!Arrays.asList(opsFor(type)).contains(op)) {
            condition.addProperty("op", defaultOp(type));
        }
        DialogueConditionPanel.applyTypeDefaults(condition);
        if (DialogueDocument.string(condition, "key", "").isBlank()) {
            condition.addProperty("key", defaultKey(condition));
        }
        if (DialogueDocument.string(condition, "value", "").isBlank()) {
            condition.addProperty("value", defaultValue(condition));
        }
    }

    /** The normalized type; a missing type is "tag". */
    public static String type(JsonObject condition) {
        return DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
    }

    /** The stored operator, or the type's default when none is stored. */
    public static String op(JsonObject condition) {
        String op = DialogueDocument.string(condition, "op", "").trim();
        return op.isBlank() ? defaultOp(type(condition)) : op;
    }

    public static String[] opsFor(String type) {
        return DialogueConditionPanel.opsFor(type);
    }

    /** The first operator the type offers. */
    public static String defaultOp(String type) {
        String[] ops = opsFor(type);
        return ops.length > 0 ? ops[0] : "==";
    }

    /**
     * The key a row shows when it stores none: the faction or advancement field for those types
     * (older rows kept the id there), otherwise empty.
     */
    public static String defaultKey(JsonObject condition) {
        return switch (type(condition)) {
            case "faction_score" -> DialogueDocument.string(condition, "faction", "");
            case "advancement" -> DialogueDocument.string(condition, "advancement", "");
            default -> "";
        };
    }

    /**
     * The value a row shows when it stores none: a count of 1 for items, the stored amount or 0
     * for scores, else empty.
     */
    public static String defaultValue(JsonObject condition) {
        return switch (type(condition)) {
            case "item" -> "1";
            case "faction_score", "scoreboard" -> DialogueDocument.string(condition, "amount", "0");
            default -> "";
        };
    }

    /**
     * Captions for the detail rows, top to bottom: type and operator, then one per field row the
     * editor builds for the type. Stored data names its scope right after the type, as the shared
     * condition editors order it; the remnant screen moves the operator back to the second row.
     */
    public static String[] detailLabels(JsonObject condition) {
        String type = type(condition);
        String op = op(condition);
        List<String> labels = new ArrayList<>();
        labels.add("Type");
        if (DialogueConditionPanel.needsScope(type)) {
            labels.add("Scope");
            labels.add("Operator");
            labels.add("Stored Key");
            if (DialogueConditionPanel.needsValue(type, op)) {
                labels.add("Value Type");
                labels.add("Value");
            }
            return labels.toArray(new String[0]);
        }
        labels.add("Operator");
        switch (type) {
            case "item" -> {
                labels.add("Item");
                labels.add("Count");
            }
            case "tag" -> {
                labels.add("Tag");
                labels.add("Value");
            }
            case "faction_score" -> {
                labels.add("Faction");
                labels.add("Value");
            }
            case "advancement" -> labels.add("Advancement");
            case "ftb" -> labels.add("Quest");
            case "ftb_task" -> labels.add("Quest / Task");
            default -> {
                labels.add("Key");
                if (DialogueConditionPanel.needsValue(type, op)) {
                    labels.add("Value");
                }
            }
        }
        return labels.toArray(new String[0]);
    }

    /**
     * What the row checks, shown after its operator in the list: the key or id, and the value
     * when the operator compares against one. For example an item row "minecraft:apple 3".
     */
    public static String summary(JsonObject condition) {
        String type = type(condition);
        String op = op(condition);
        String value = DialogueDocument.string(condition, "value", "");
        String target = switch (type) {
            case "faction_score" -> firstNonBlank(DialogueDocument.string(condition, "faction", ""), DialogueDocument.string(condition, "key", ""));
            case "advancement" -> firstNonBlank(DialogueDocument.string(condition, "advancement", ""), DialogueDocument.string(condition, "key", ""));
            case "ftb" -> DialogueDocument.string(condition, "quest", "");
            case "ftb_task" -> DialogueDocument.string(condition, "quest", "") + " #" + DialogueDocument.string(condition, "task", "0");
            case DialogueConditionPanel.STORED_DATA -> DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player"))
                    + ":" + DialogueDocument.string(condition, "key", "");
            default -> DialogueDocument.string(condition, "key", "");
        };
        boolean showValue = !"tag".equals(type) && DialogueConditionPanel.needsValue(type, op) && !value.isBlank();
        return (showValue ? target + " " + value : target).trim();
    }

    /**
     * Gives a row loaded from a file the type and operator the editor expects, without touching
     * fields that are set; used when a document is normalized.
     */
    static void fillMissing(JsonObject condition) {
        if (condition == null) {
            return;
        }
        condition.addProperty("type", type(condition));
        DialogueConditionPanel.applyTypeDefaults(condition);
    }

    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? (second == null ? "" : second) : first;
    }
}
