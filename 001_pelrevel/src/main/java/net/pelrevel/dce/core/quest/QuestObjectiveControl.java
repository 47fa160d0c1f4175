package net.pelrevel.dce.core.quest;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks objectives done or undone by hand, for commands, scripts and the admin editor. Progress
 * lives in two places of a quest's progress entry: "objectives" holds each leaf's count and
 * "completedObjectives" the leaves flagged complete; both are written together here so the
 * counters and the flags never disagree.
 */
public final class QuestObjectiveControl {
    private QuestObjectiveControl() {
    }

    /**
     * The objective with this local id anywhere in the tree, groups included; the first in
     * depth-first order wins. Null when the id is blank or unknown.
     */
    public static QuestDefinition.Objective find(QuestDefinition.Objective root, String objectiveId) {
        if (root == null || objectiveId == null || objectiveId.isBlank()) return null;
        String id = QuestJson.localId(objectiveId);
        if (id.equals(root.id())) return root;
        for (QuestDefinition.Objective child : root.children()) {
            QuestDefinition.Objective found = find(child, id);
            if (found != null) return found;
        }
        return null;
    }

    /** Every leaf below the objective, in definition order; a leaf gives itself. */
    public static List<QuestDefinition.Objective> leaves(QuestDefinition.Objective root) {
        List<QuestDefinition.Objective> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Completing sets each leaf's count to its required amount and flags it; clearing sets the
     * count to 0 and drops the flag. A group applies to all its leaves.
     */
    public static void set(JsonObject progress, QuestDefinition.Objective objective, boolean complete) {
        if (progress == null || objective == null) return;
        JsonObject values = QuestJson.object(progress, "objectives");
        JsonObject completed = QuestJson.object(progress, "completedObjectives");
        for (QuestDefinition.Objective leaf : leaves(objective)) {
            if (complete) {
                values.addProperty(leaf.id(), leaf.required());
                completed.addProperty(leaf.id(), true);
            } else {
                values.addProperty(leaf.id(), 0L);
                completed.remove(leaf.id());
            }
        }
        // QuestJson.object hands back a detached object when the key was missing, so both are
        // stored again.
        progress.add("objectives", values);
        progress.add("completedObjectives", completed);
    }

    private static void collect(QuestDefinition.Objective objective, List<QuestDefinition.Objective> out) {
        if (objective == null) return;
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) collect(child, out);
        } else if (!objective.id().isBlank()) {
            out.add(objective);
        }
    }
}
