package net.pelrevel.dce.core.dialogue;

import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A switchable group of dialogue conditions stored as {"enabled", "mode", "conditions"}: the same
 * condition objects a dialogue node holds, combined with "and" or "or". Features outside dialogue
 * (shops, schedulers, spawners) gate on one of these; a disabled group passes.
 */
public final class DialogueConditionGroup {
    private DialogueConditionGroup() {
    }

    /** Disabled, "and", no conditions. */
    public static JsonObject defaults() {
        JsonObject group = new JsonObject();
        group.addProperty("enabled", false);
        group.addProperty("mode", "and");
        group.add("conditions", new JsonArray());
        return group;
    }

    /** A detached copy in shape: the three keys present, only object conditions, a known mode. */
    public static JsonObject normalizeCopy(JsonObject group) {
        JsonObject copy = defaults();
        if (group == null) return copy;
        copy.addProperty("enabled", enabled(group));
        copy.addProperty("mode", mode(group));
        copy.add("conditions", conditionsCopy(group));
        return copy;
    }

    public static boolean enabled(JsonObject group) {
        return DialogueDocument.bool(group, "enabled", false);
    }

    /** "or" when the group says so, otherwise "and". */
    public static String mode(JsonObject group) {
        String mode = DialogueDocument.string(group, "mode", "and").trim().toLowerCase(Locale.ROOT);
        return "or".equals(mode) ? "or" : "and";
    }

    /** The group's own condition list (empty when missing; not attached). */
    public static JsonArray conditions(JsonObject group) {
        JsonElement value = group == null ? null : group.get("conditions");
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** Deep copies of the group's object conditions. */
    public static JsonArray conditionsCopy(JsonObject group) {
        JsonArray copy = new JsonArray();
        for (JsonElement condition : conditions(group)) {
            if (condition != null && condition.isJsonObject()) copy.add(condition.deepCopy());
        }
        return copy;
    }
}
