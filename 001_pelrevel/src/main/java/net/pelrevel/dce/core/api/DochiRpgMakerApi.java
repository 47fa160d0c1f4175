/*
 * Fills the shared registries with core's built-in entries: sixteen editors, thirteen dialogue
 * action types, eight condition types and one apply binding state provider. bootstrap runs the
 * four steps in a fixed order under the class lock. Editors are written over whatever was already
 * there. Action and condition types are added only while their id is still free, so an add-on that
 * registered one of those ids first keeps its own.
 */
package net.pelrevel.dce.core.api;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import net.pelrevel.dce.core.shop.NpcShopStorage;

/**
 * Core's public API bootstrap: puts core's own editors, dialogue action types, dialogue
 * condition types and the binding states of its own apply targets into the registries add-ons extend. DochiGameEditorFabric.register calls it at
 * start; the dialogue runtime, the editors and the client call it again before reading a
 * registry, so whichever side reads first finds the built-ins. Only the first call registers.
 */
public final class DochiRpgMakerApi {
    /**
     * Guarded by the class lock, since bootstrap is synchronized, so two threads can never both
     * see it false; nothing clears it.
     */
    private static boolean bootstrapped;

    private DochiRpgMakerApi() {
    }

    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        // Set before the steps run. A step that calls bootstrap again on the same thread returns
        // at once, because the lock is reentrant, so it does not recurse. A step that throws is
        // not retried by later calls.
        bootstrapped = true;
        registerEditors();
        registerDialogueActions();
        registerDialogueConditions();
        registerApplyBindingStates();
    }

    private static void registerEditors() {
        // registerBuiltin replaces any editor with the same id and marks it built-in. Only
        // npc_basic requires an NPC target, so availableFor with a negative entity id drops that
        // one alone. The policy "none" is not blank, so hasSourceChoice is true and the selector
        // does not fall back to its own choice.
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("dialogue", "dochi.editor.name.dialogue", 100, false, "dialogue", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("npc_basic", "dochi.editor.name.npc_basic", 110, true, "none", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("npc_shop", "dochi.editor.name.npc_shop", 120, false, "npc_shop", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("currency", "dochi.editor.name.currency", 130, false, "none", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("bank", "dochi.editor.name.bank", 140, false, "none", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("teleporter", "dochi.editor.name.teleporter", 150, false, "none", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("quest", "dochi.editor.name.quest", 160, false, "none", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("remnant_msg", "dochi.editor.name.remnant_msg", 170, false, "none", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("faction", "dochi.editor.name.faction", 180, false, "none", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("item_editor", "dochi.editor.name.item_editor", 190, false, "none", "general"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("stat_builder", "dochi.editor.name.stat_builder", 200, false, "none", "general"));
        // Visual editors start at 400, after the general ones at 100 to 200. Since all() sorts by
        // sortOrder, an add-on editor ordered 300 falls between the two groups.
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("gui_maker", "dochi.editor.name.gui_maker", 400, false, "none", "visual"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("tooltip_maker", "dochi.editor.name.tooltip_maker", 410, false, "none", "visual"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("hud_maker", "dochi.editor.name.hud_maker", 420, false, "none", "visual"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("currency_hud", "dochi.editor.name.currency_hud", 425, false, "none", "visual"));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor("popup_maker", "dochi.editor.name.popup_maker", 430, false, "none", "visual"));
    }

    /**
     * The action types the runtime executes itself (DialogueActionRegistry refuses executors for
     * them). Route actions are the ones a start node's route may take.
     */
    private static void registerDialogueActions() {
        // The last flag marks a route action. goto, close, the three go_* openers and
        // gecko_animation set it; command, tag, item, faction_score, advancement and both FTB
        // actions do not.
        action("goto", "Go to node", "Continue with another node.", 100, true);
        action("close", "Close", "Close the dialogue.", 110, true);
        action("go_shop", "Open shop", "Open an NPC shop.", 120, true);
        action("go_bank", "Open bank", "Open the bank.", 130, true);
        action("go_teleporter", "Open teleporter", "Open a teleporter set.", 140, true);
        action("command", "Command", "Run a server command for the player.", 200, false);
        action("tag", "Tag", "Add or remove a player tag.", 210, false);
        action("item", "Item", "Give or take items.", 220, false);
        action("faction_score", "Faction score", "Change a CustomNPCs faction score.", 230, false);
        action("advancement", "Advancement", "Grant or revoke an advancement.", 240, false);
        action("ftb_task", "FTB task", "Advance an FTB Quests task.", 250, false);
        action("ftb_complete", "FTB complete", "Complete an FTB Quests quest.", 260, false);
        action("gecko_animation", "GeckoLib animation", "Play a GeckoLib animation on the NPC.", 270, true);
    }

    private static void registerDialogueConditions() {
        condition("tag", "Tag", "The player (or NPC) has a tag.", 100);
        condition("stored", "Stored value", "Compare a stored dialogue value.", 110);
        condition("item", "Item", "The player carries items.", 120);
        condition("scoreboard", "Scoreboard", "Compare a scoreboard score.", 130);
        condition("faction_score", "Faction score", "Compare a CustomNPCs faction score.", 140);
        condition("advancement", "Advancement", "The player has an advancement.", 150);
        condition("ftb", "FTB quest", "State of an FTB Quests quest.", 160);
        condition("ftb_task", "FTB task", "State of an FTB Quests task.", 170);
    }

    /**
     * What core's own apply targets, dialogue and shop, hold on an NPC, for the NPC apply screen:
     * the file a profile was bound from, or applied without one when it was edited in place.
     */
    private static void registerApplyBindingStates() {
        // The answer is an empty list, not an error, when the player is null or the id does not
        // resolve to a LivingEntity custom NPC in the player's server level.
        ApplyBindingStateRegistry.register("dochi_rpg_maker:npc_profiles", (player, entityId) -> {
            Entity entity = player == null ? null : player.serverLevel().getEntity(entityId);
            if (!(entity instanceof LivingEntity npc) || !DochiGameEditorUtil.isCustomNpc(npc)) return List.of();
            CompoundTag data = DochiPersistentData.get(npc);
            // There is one state per target, dialogue and shop. Each gives whether the NPC holds
            // one, plus the source kind and path stored next to it in the NPC's persistent data.
            return List.of(
                    new ApplyBindingState("dialogue", "", DialogueStorage.hasDialogue(npc),
                            data.getString(DialogueStorage.KEY_SOURCE_KIND), data.getString(DialogueStorage.KEY_SOURCE_PATH), ""),
                    new ApplyBindingState("shop", "", NpcShopStorage.hasShop(npc),
                            data.getString(NpcShopStorage.KEY_SOURCE_KIND), data.getString(NpcShopStorage.KEY_SOURCE_PATH), ""));
        });
    }

    private static void action(String id, String label, String description, int order, boolean route) {
        // Skips an id that is already present, so a type an add-on registered before bootstrap
        // keeps its label, order and route flag.
        if (DialogueActionRegistry.find(id).isEmpty()) {
            DialogueActionRegistry.register(new DialogueActionType(id, label, description, order, route));
        }
    }

    private static void condition(String id, String label, String description, int order) {
        if (DialogueConditionRegistry.find(id).isEmpty()) {
            DialogueConditionRegistry.register(new DialogueConditionType(id, label, description, order));
        }
    }
}
