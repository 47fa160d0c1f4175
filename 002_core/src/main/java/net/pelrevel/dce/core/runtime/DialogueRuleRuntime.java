/*
 * Public entry points for checking dialogue conditions and running dialogue actions. Each one
 * calls DochiRpgMakerApi.bootstrap before forwarding to DialogueRuntimeSupport. A condition group
 * is unpacked into its conditions and mode, and an action array is fed element by element to
 * executeAction.
 */
package net.pelrevel.dce.core.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.api.DochiRpgMakerApi;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class DialogueRuleRuntime {
    private DialogueRuleRuntime() {
    }

    public static boolean conditionsPass(ServerPlayer player, LivingEntity contextEntity, JsonObject conditionGroup) {
        // A null or disabled group passes, so missing conditions never block.
        if (conditionGroup == null || !DialogueConditionGroup.enabled(conditionGroup)) {
            return true;
        }
        return conditionsPass(player, contextEntity, DialogueConditionGroup.conditions(conditionGroup), DialogueConditionGroup.mode(conditionGroup));
    }

    public static boolean conditionsPass(ServerPlayer player, LivingEntity contextEntity, JsonArray conditions, String mode) {
        DochiRpgMakerApi.bootstrap();
        return DialogueRuntimeSupport.conditionsPassInternal(player, contextEntity, conditions, mode);
    }

    public static boolean conditionPass(ServerPlayer player, LivingEntity contextEntity, JsonObject condition) {
        DochiRpgMakerApi.bootstrap();
        // A null player or condition fails without reaching the support code, though bootstrap has
        // already run.
        return player != null && condition != null && DialogueRuntimeSupport.conditionPassInternal(player, contextEntity, condition);
    }

    public static void executeAction(ServerPlayer player, LivingEntity contextEntity, JsonObject action) {
        DochiRpgMakerApi.bootstrap();
        // Unlike executeActions, nothing is checked for null before this call.
        DialogueRuntimeSupport.executeSideEffectInternal(player, contextEntity, action);
    }

    public static void executeActions(ServerPlayer player, LivingEntity contextEntity, JsonArray actions) {
        if (player == null || actions == null) {
            return;
        }
        for (JsonElement element : actions) {
            // Elements that are not objects are skipped silently; the rest run in array order.
            if (element != null && element.isJsonObject()) {
                executeAction(player, contextEntity, element.getAsJsonObject());
            }
        }
    }
}
