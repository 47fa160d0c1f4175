package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.api.DialogueConditionEditorSchema;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.DochiRpgMakerApi;

/**
 * What a condition editor offers for each dialogue condition type: the types, their operators,
 * which fields a type needs, and the spellings the runtime understands. Every condition editor
 * (dialogue, teleporter, spawner, remnant messages, add-on panels) and the dialogue runtime go
 * through here, so an operator the editor offers is one the runtime evaluates.
 *
 * <p>Built-in types follow the runtime's own checks (see DialogueRuntimeSupport and
 * CustomNpcStoredDataCondition); an add-on type takes its operators and value flag from
 * {@link DialogueConditionEditorSchema} when it registered one.</p>
 */
public final class DialogueConditionPanel {
    public static final String STORED_DATA = "cnpc_stored_data";
    private static final String[] PRESENCE_OPS = {"has", "not"};
    private static final String[] ITEM_OPS = {"has", "not", ">=", "<=", "==", "!=", ">", "<"};
    private static final String[] NUMBER_OPS = {">=", "<=", "==", "!=", ">", "<"};
    private static final String[] FTB_OPS = {"completed", "not_completed", "started", "not_started"};
    private static final String[] STORED_DATA_OPS = {"exists", "not_exists", "==", "!=", ">", ">=", "<", "<="};
    private static final String[] GENERIC_OPS = {"==", "!=", ">=", "<=", ">", "<"};
    private static final String[] SCOPES = {"player", "context_entity", "world"};
    private static final String[] VALUE_TYPES = {"auto", "string", "number"};

    private DialogueConditionPanel() {
    }

    /**
     * Null or blank becomes "tag", the runtime's default. The legacy "stored" type, whose dialogue
     * storage no longer exists, reads as the CustomNPCs stored-data check that replaced it. Other
     * values come back trimmed only.
     */
    public static String normalizeType(String type) {
        String clean = type == null ? "" : type.trim();
        if (clean.isBlank()) return "tag";
        if ("stored".equals(clean)) return STORED_DATA;
        return clean;
    }

    /**
     * The registered condition types in registry order, normalized and without repeats; the FTB
     * types are left out when FTB Quests is not present.
     */
    public static String[] typeValues(boolean ftbPresent) {
        DochiRpgMakerApi.bootstrap();
        List<String> values = new ArrayList<>();
        for (String id : DialogueConditionRegistry.ids()) {
            if (!ftbPresent && id != null && id.startsWith("ftb")) continue;
            String type = normalizeType(id);
            if (!values.contains(type)) values.add(type);
        }
        return values.toArray(new String[0]);
    }

    public static String[] opsFor(JsonObject condition) {
        return opsFor(normalizeType(DialogueDocument.string(condition, "type", "tag")));
    }

    /** The first operator is the default the editors fall back to. */
    public static String[] opsFor(String type) {
        String clean = normalizeType(type).toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "tag", "advancement" -> PRESENCE_OPS.clone();
            case "item" -> ITEM_OPS.clone();
            case "faction_score", "scoreboard" -> NUMBER_OPS.clone();
            case "ftb", "ftb_task" -> FTB_OPS.clone();
            case STORED_DATA -> STORED_DATA_OPS.clone();
            default -> DialogueConditionEditorSchema.find(clean)
                    .map(schema -> schema.operators().toArray(new String[0]))
                    .orElse(GENERIC_OPS.clone());
        };
    }

    /**
     * Whether the condition compares against a value. Presence checks (has/not, exists) and the
     * quest states need none; ftb_task's second field is its task, which the editors show
     * themselves.
     */
    public static boolean needsValue(String type, String op) {
        String clean = normalizeType(type).toLowerCase(Locale.ROOT);
        String operator = op == null ? "" : op.trim();
        return switch (clean) {
            case "tag", "advancement", "ftb", "ftb_task" -> false;
            case "item" -> !"has".equals(operator) && !"not".equals(operator);
            case "faction_score", "scoreboard" -> true;
            case STORED_DATA -> !"exists".equals(operator) && !"not_exists".equals(operator);
            default -> DialogueConditionEditorSchema.find(clean)
                    .map(DialogueConditionEditorSchema.Schema::valueRequired)
                    .orElse(true);
        };
    }

    /** Only stored data is read from a chosen holder (player, the NPC, or the world). */
    public static boolean needsScope(String type) {
        return STORED_DATA.equals(normalizeType(type).toLowerCase(Locale.ROOT));
    }

    public static boolean needsValueType(String type, String op) {
        return needsScope(type) && needsValue(type, op);
    }

    public static String[] scopeValues(String type) {
        return needsScope(type) ? SCOPES.clone() : new String[0];
    }

    public static String[] valueTypeValues(String type) {
        return needsScope(type) ? VALUE_TYPES.clone() : new String[0];
    }

    /**
     * Lower-cases and maps the spellings a hand-written condition may use ("npc", "entity",
     * "global", "server") to the runtime's scopes; anything else is "player".
     */
    public static String normalizeScope(String scope) {
        String clean = scope == null ? "" : scope.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "context_entity", "npc", "entity", "context" -> "context_entity";
            case "world", "global", "server" -> "world";
            default -> "player";
        };
    }

    /** "text" reads as string, "numeric"/"int"/"double" as number; anything else is "auto". */
    public static String normalizeValueType(String valueType) {
        String clean = valueType == null ? "" : valueType.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "string", "text" -> "string";
            case "number", "numeric", "int", "double" -> "number";
            default -> "auto";
        };
    }

    /**
     * Gives a condition the fields its type needs but lacks: an operator, and for stored data a
     * scope and value type, normalized to spellings the runtime accepts. Fields already set are
     * left as they are otherwise.
     */
    public static void applyTypeDefaults(JsonObject condition) {
        if (condition == null) return;
        String type = normalizeType(DialogueDocument.string(condition, "type", "tag"));
        String[] ops = opsFor(type);
        if (DialogueDocument.string(condition, "op", "").isBlank() && ops.length > 0) condition.addProperty("op", ops[0]);
        if (needsScope(type)) {
            condition.addProperty("scope", normalizeScope(DialogueDocument.string(condition, "scope", "player")));
            condition.addProperty("valueType", normalizeValueType(DialogueDocument.string(condition, "valueType", "auto")));
        }
    }

    /** The types the dialogue editor has dedicated fields for; others get a key and value box. */
    public static boolean isBuiltInEditorType(String type) {
        return switch (normalizeType(type)) {
            case "tag", "item", "faction_score", "advancement", "ftb", "ftb_task", STORED_DATA -> true;
            default -> false;
        };
    }
}
