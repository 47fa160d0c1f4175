/*
 * Decides whether a player may use or view a remnant message definition, and runs the definition's
 * view actions. Condition checks and action execution go through DialogueRuleRuntime. Viewing
 * needs an enabled definition whose use conditions and message conditions both pass. Actions may
 * first claim a once-per-player entry in the view history. It also hands out default condition and
 * action templates from DialogueDocument.
 */
package net.pelrevel.dce.core.runtime;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.remnant.RemnantMsgViewHistory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class RemnantMsgRuntimeBridge {
    private RemnantMsgRuntimeBridge() {
    }

    public static boolean canView(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition) {
        if (player == null || definition == null || !definition.enabled()) {
            return false;
        }
        // Use conditions are checked first, and && skips the message conditions when they fail.
        return canUse(player, contextEntity, definition) && messageConditionsPass(player, contextEntity, definition);
    }

    public static boolean canUse(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition) {
        if (player == null || definition == null || !definition.enabled()) {
            return false;
        }
        // With use conditions disabled, any enabled definition is usable.
        if (!definition.useConditionsEnabled()) {
            return true;
        }
        return DialogueRuleRuntime.conditionsPass(player, contextEntity, definition.useConditions(), definition.useConditionMode());
    }

    private static boolean messageConditionsPass(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition) {
        // Disabled message conditions pass.
        if (definition == null || !definition.messageConditionsEnabled()) {
            return true;
        }
        return DialogueRuleRuntime.conditionsPass(player, contextEntity, definition.messageConditions(), definition.messageConditionMode());
    }

    public static void runViewActions(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition) {
        // Forwards an empty message file name into the view-history key.
        runViewActions(player, contextEntity, definition, "");
    }

    public static void runViewActions(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition, String messageFile) {
        if (player == null || definition == null || !definition.messageActionsEnabled() || definition.messageActions().isEmpty()) {
            return;
        }
        // The trigger is compared ignoring case. Any other trigger value runs the actions on every
        // call.
        if ("once_per_player".equalsIgnoreCase(definition.messageTrigger())) {
            RemnantMsgViewHistory history = RemnantMsgViewHistory.get(player);
            // A failed claim means the view is already recorded for this player, so the actions
            // are skipped. The claim is made before the actions run.
            if (!history.claim(player.getUUID(), RemnantMsgViewHistory.messageKey(messageFile, definition))) {
                return;
            }
        }
        DialogueRuleRuntime.executeActions(player, contextEntity, definition.messageActions());
    }

    public static JsonObject defaultCondition() {
        return DialogueDocument.defaultCondition();
    }

    public static JsonObject defaultAction() {
        // The default action is a command with empty text.
        return DialogueDocument.defaultAction("command", "");
    }
}
