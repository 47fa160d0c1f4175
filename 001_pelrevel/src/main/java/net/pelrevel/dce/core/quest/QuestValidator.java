/*
 * Builds a QuestValidationReport for one pack snapshot in a fixed order. First, each quest's entry
 * key is checked against its declared id. The quest is then compiled, and its objective tree and
 * rewards are checked. Its prerequisites are split into cross-pack warnings, errors, and same-pack
 * edges. When every quest has been seen, the collected edges are searched for cycles, and finally
 * the chapter listings in pack.json are checked against the quest keys. Nothing is thrown for bad
 * content; every finding goes into the report, and only a null snapshot stops the run early.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestObjectiveValidationRegistry;
import net.pelrevel.dce.core.api.QuestRewardTypeRegistry;

/**
 * Checks a quest pack before it is saved or loaded into the registry. Errors are what would make
 * the runtime misbehave (ids that do not match their files, objectives or rewards sharing an id,
 * since progress is stored by objective id, groups that can never complete, prerequisites on
 * quests the pack lacks or that wait on each other). Warnings are what may be fine once another
 * pack or add-on is present (types not registered now, prerequisites in other packs, chapters
 * listing unknown quests). Add-ons add checks for their objective types through
 * {@link QuestObjectiveValidationRegistry}.
 */
public final class QuestValidator {
    private QuestValidator() {
    }

    public static QuestValidationReport validate(QuestPackSnapshot snapshot) {
        QuestValidationReport report = new QuestValidationReport();
        if (snapshot == null) {
            report.error("pack", "Quest pack is missing.");
            return report;
        }
        String packId = snapshot.packId();
        // A blank pack id is reported, but validation goes on so that the other problems are
        // listed too.
        if (packId.isBlank()) report.error("pack.id", "Quest pack id is blank.");
        JsonObject pack = snapshot.pack();
        Map<String, JsonObject> quests = snapshot.quests();
        Map<String, Set<String>> samePackPrerequisites = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : quests.entrySet()) {
            String key = entry.getKey();
            JsonObject quest = entry.getValue();
            String path = "quests." + key;
            // The declared id defaults to the key, so a quest without an "id" field always matches
            // its entry.
            String declared = QuestJson.localId(QuestJson.string(quest, "id", key));
            // The key must already be in local-id form: "Intro" fails here because localId gives
            // "intro".
            if (key.isBlank() || !key.equals(QuestJson.localId(key))) report.error(path, "Quest id '" + key + "' is not a valid id.");
            if (!key.equals(declared)) report.error(path + ".id", "Quest id '" + declared + "' does not match its entry '" + key + "'.");
            QuestDefinition definition = QuestDefinition.compile(packId, quest);
            // A fresh set per quest means that objective ids only need to be unique within one
            // quest. The root is passed as root so that its own id is not counted.
            validateObjectives(definition.objectives(), path + ".objectives", report, new HashSet<>(), true);
            validateRewards(definition, path + ".rewards", report);
            Set<String> local = new LinkedHashSet<>();
            for (String prerequisite : definition.prerequisites()) {
                // Each prerequisite is split at its first colon: "main:intro" gives pack "main"
                // and quest "intro".
                int colon = prerequisite.indexOf(':');
                String prerequisitePack = prerequisite.substring(0, colon);
                String prerequisiteQuest = prerequisite.substring(colon + 1);
                if (!prerequisitePack.equals(packId)) {
                    report.warning(path + ".prerequisites", "Prerequisite '" + prerequisite + "' is in another pack.");
                } else if (prerequisiteQuest.equals(key)) {
                    report.error(path + ".prerequisites", "Quest '" + key + "' requires itself.");
                } else if (!quests.containsKey(prerequisiteQuest)) {
                    report.error(path + ".prerequisites", "Prerequisite '" + prerequisite + "' does not exist.");
                } else {
                    local.add(prerequisiteQuest);
                }
            }
            // Every quest gets a node, even one with no same-pack edges, so the cycle search
            // starts from each quest.
            samePackPrerequisites.put(key, local);
        }
        // The search runs only after the loop, because a prerequisite may name a quest that comes
        // later in the map.
        reportCycles(samePackPrerequisites, report);
        for (JsonElement element : QuestJson.array(pack, "chapters")) {
            if (element == null || !element.isJsonObject()) {
                report.error("pack.chapters", "Chapter entry is not an object.");
                continue;
            }
            JsonObject chapter = element.getAsJsonObject();
            String chapterId = QuestJson.localId(QuestJson.string(chapter, "id", ""));
            if (chapterId.isBlank()) report.error("pack.chapters", "Chapter id is blank.");
            for (JsonElement questId : QuestJson.array(chapter, "quests")) {
                // Entries that are not primitives give "", which is then looked up like any other
                // id.
                String id = questId != null && questId.isJsonPrimitive() ? QuestJson.localQuestId(questId.getAsString()) : "";
                if (!quests.containsKey(id)) {
                    report.warning("pack.chapters." + chapterId, "Chapter lists unknown quest '" + id + "'.");
                }
            }
        }
        return report;
    }

    private static void validateObjectives(QuestDefinition.Objective objective, String path,
                                           QuestValidationReport report, Set<String> seenIds, boolean root) {
        // The root is excluded so that a wrapping group's id does not clash with its children.
        if (!root && !seenIds.add(objective.id())) {
            report.error(path, "Objective id '" + objective.id() + "' is used twice.");
        }
        if (objective.group()) {
            // Only non-optional children count toward what a group needs.
            int required = 0;
            for (QuestDefinition.Objective child : objective.children()) if (!child.optional()) required++;
            switch (objective.mode()) {
                case "all", "any", "sequence" -> {
                    // An "all" group with no required children passes, while "any" or "sequence"
                    // with none is an error.
                    if (required == 0 && !"all".equals(objective.mode())) {
                        report.error(path, "Group '" + objective.id() + "' has no required objective.");
                    }
                }
                case "required_count" -> {
                    // With requiredCount 3 and children made of two required and one optional,
                    // required is 2, and 3 > 2 is reported.
                    if (objective.requiredCount() > required) {
                        report.error(path, "Group '" + objective.id() + "' needs " + objective.requiredCount()
                                + " objectives but has " + required + ".");
                    }
                }
                default -> report.error(path, "Group '" + objective.id() + "' has unknown mode '" + objective.mode() + "'.");
            }
            int index = 0;
            for (QuestDefinition.Objective child : objective.children()) {
                // Child paths nest by position, for example
                // quests.intro.objectives.children.0.children.1.
                validateObjectives(child, path + ".children." + index++, report, seenIds, false);
            }
            return;
        }
        // A root leaf with no type is how a quest without objectives compiles, which is only a
        // warning.
        if (root && objective.type().isBlank()) {
            report.warning(path, "Quest has no objectives.");
            return;
        }
        if (objective.type().isBlank()) {
            report.error(path, "Objective '" + objective.id() + "' has no type.");
            return;
        }
        // An unregistered type is a warning because an add-on may register it later.
        if (QuestObjectiveTypeRegistry.find(objective.type()).isEmpty()) {
            report.warning(path, "Objective type '" + objective.type() + "' is not registered.");
        }
        // Add-on checks still run after the warning above.
        QuestObjectiveValidationRegistry.validate(objective, path, report);
    }

    private static void validateRewards(QuestDefinition definition, String path, QuestValidationReport report) {
        Set<String> ids = new HashSet<>();
        List<QuestDefinition.Reward> rewards = definition.rewards();
        for (int index = 0; index < rewards.size(); index++) {
            QuestDefinition.Reward reward = rewards.get(index);
            String rewardPath = path + "." + index;
            // A repeated reward id is reported at the second and each later occurrence.
            if (!ids.add(reward.id())) report.error(rewardPath, "Reward id '" + reward.id() + "' is used twice.");
            if (reward.type().isBlank()) {
                report.error(rewardPath, "Reward '" + reward.id() + "' has no type.");
            } else if (QuestRewardTypeRegistry.find(reward.type()).isEmpty()) {
                report.warning(rewardPath, "Reward type '" + reward.type() + "' is not registered.");
            }
        }
    }

    /** Depth-first search over same-pack prerequisites; each cycle is reported once per quest on it. */
    private static void reportCycles(Map<String, Set<String>> graph, QuestValidationReport report) {
        Set<String> done = new HashSet<>();
        Set<String> onPath = new LinkedHashSet<>();
        for (String quest : graph.keySet()) visit(quest, graph, done, onPath, report);
    }

    private static void visit(String quest, Map<String, Set<String>> graph, Set<String> done,
                              Set<String> onPath, QuestValidationReport report) {
        // Finished quests are skipped, so a quest reached along several paths is searched only
        // once.
        if (done.contains(quest)) return;
        // Meeting a quest that is already on the current path closes a loop. For "a" requiring "b"
        // and "b" requiring "a", the search from "a" reaches "a" again and reports it, and "b"
        // then finishes as done.
        if (!onPath.add(quest)) {
            report.error("quests." + quest + ".prerequisites", "Quest '" + quest + "' is part of a prerequisite cycle.");
            return;
        }
        for (String next : graph.getOrDefault(quest, Set.of())) visit(next, graph, done, onPath, report);
        // The quest leaves the path before it is marked done, so a sibling branch that reaches it
        // does not see a false cycle.
        onPath.remove(quest);
        done.add(quest);
    }
}
