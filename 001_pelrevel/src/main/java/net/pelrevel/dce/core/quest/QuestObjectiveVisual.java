/*
 * Reduces a quest objective definition to a kind and id pair for the journal. An explicit
 * "targetVisual" object in the objective's source is tried first, then a type-based lookup for
 * kill and item objectives, and anything else gives the shared ABSENT value. toJson writes the
 * same {kind, id} shape that the journal's TargetVisual reads back.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonObject;

/**
 * What the journal draws beside an objective: the mob to defeat or the item to bring. An explicit
 * "targetVisual" {kind, id} in the objective wins; otherwise kill objectives show their entity and
 * item objectives their item. Objectives with nothing to show are absent.
 */
public record QuestObjectiveVisual(String kind, String id) {
    public static final QuestObjectiveVisual ABSENT = new QuestObjectiveVisual("", "");

    public QuestObjectiveVisual {
        // Null parts become "" so that present() and toJson can work without null checks.
        kind = kind == null ? "" : kind.trim().toLowerCase();
        id = id == null ? "" : id.trim();
    }

    public static QuestObjectiveVisual from(QuestDefinition.Objective objective) {
        if (objective == null) return ABSENT;
        JsonObject explicit = QuestJson.object(objective.source(), "targetVisual");
        String explicitKind = QuestJson.string(explicit, "kind", "");
        String explicitId = QuestJson.string(explicit, "id", "");
        // Both parts must be non-blank for the explicit form to win; a targetVisual with only a
        // kind falls through to the type-based lookup.
        if (!explicitKind.isBlank() && !explicitId.isBlank()) return new QuestObjectiveVisual(explicitKind, explicitId);
        switch (objective.type()) {
            case "dochi_rpg_maker:kill" -> {
                JsonObject target = objective.target();
                JsonObject entity = QuestJson.object(target, "entity");
                // The first non-blank of four places wins: "entity" on the objective itself,
                // "entity" on the target as text, then the target's entity object's "id" and then
                // its "type". If target.entity is an object, the text read gives "" and the nested
                // id is used.
                String id = firstNonBlank(QuestJson.string(objective.source(), "entity", ""),
                        QuestJson.string(target, "entity", ""), QuestJson.string(entity, "id", ""),
                        QuestJson.string(entity, "type", ""));
                return id.isBlank() ? ABSENT : new QuestObjectiveVisual("entity", id);
            }
            case "dochi_rpg_maker:item" -> {
                String id = QuestItemService.itemId(objective);
                return id.isBlank() ? ABSENT : new QuestObjectiveVisual("item", id);
            }
            default -> {
                return ABSENT;
            }
        }
    }

    public boolean present() {
        return !kind.isEmpty() && !id.isEmpty();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("kind", kind);
        json.addProperty("id", id);
        return json;
    }

    private static String firstNonBlank(String... values) {
        // Nulls are skipped and the winning value is trimmed.
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }
}
