/*
 * Registers the built-in quest objective types and reward types, plus one import adapter, exactly
 * once. Each entry passes an id, a display name, a description and an order number to its type
 * registry. The external_unresolved objective gets 990, well after the other objectives, which run
 * from 100 to 140.
 */
package net.pelrevel.dce.core.quest;

import java.util.concurrent.atomic.AtomicBoolean;

import net.pelrevel.dce.core.api.QuestImportAdapterRegistry;
import net.pelrevel.dce.core.api.QuestObjectiveType;
import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestRewardType;
import net.pelrevel.dce.core.api.QuestRewardTypeRegistry;
import net.pelrevel.dce.core.quest.compat.CustomNpcQuestImportAdapter;

public final class QuestBootstrap {
    private static final AtomicBoolean BOOTSTRAPPED = new AtomicBoolean();
    private QuestBootstrap() {}

    public static void bootstrap() {
        // compareAndSet lets only the first call register anything; any later or concurrent call
        // returns at once, so no type is registered twice.
        if (!BOOTSTRAPPED.compareAndSet(false, true)) return;
        objective("location", "Location", "Reach a configured position or area.", 100);
        objective("item", "Item", "Possess, acquire, or deliver an item.", 110);
        objective("kill", "Kill", "Defeat an entity type or tagged target.", 120);
        // Unlike the other entries, the name and description here are dotted key strings rather
        // than plain text.
        objective("dialogue_signal", "dochi.quest.objective.dialogue", "dochi.dialogue.quest.direct_objective_help", 130);
        objective("faction_score", "Faction Score", "Reach a CustomNPCs faction score.", 140);
        objective("external_unresolved", "Unresolved External Objective",
                "Disabled import placeholder that requires manual mapping.", 990);
        reward("item", "Item", "Give an item stack.", 100);
        reward("xp", "Experience", "Give experience points or levels.", 110);
        reward("currency", "DRM Currency", "Add a DRM wallet balance.", 120);
        reward("command", "Command", "Run a server command as the player context.", 130);
        QuestImportAdapterRegistry.register(new CustomNpcQuestImportAdapter());
    }

    private static void objective(String id, String name, String description, int order) {
        QuestObjectiveTypeRegistry.register(new QuestObjectiveType(id, name, description, order));
    }
    private static void reward(String id, String name, String description, int order) {
        QuestRewardTypeRegistry.register(new QuestRewardType(id, name, description, order));
    }
}
