/*
 * Registers the dialogue action that starts a trainer battle, giving one executor to both the
 * dialogue action registry and the legacy flow. The executor keeps the dialogue open for
 * non-server players, non-NPC runtimes, failed validation or a rejected request, and closes it
 * once a battle request is accepted. A player already reserved by an encounter dialogue skips
 * validation, and the encounter's startBattle decides the outcome.
 */
package net.pelrevel.cobblenpc;

import net.pelrevel.dce.core.LegacyDrmDialogueActions;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DialogueFlowActionExecutor;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleNpcDialogueBattleRuntime {
    public static final String GO_BATTLE_ACTION_ID = "cobble_npc:go_battle";

    private CobbleNpcDialogueBattleRuntime() { }

    public static void register() {
        DialogueActionType type = new DialogueActionType(GO_BATTLE_ACTION_ID,
                "action.cobble_npc.go_battle", "action.cobble_npc.go_battle.description",
                520, true);
        DialogueFlowActionExecutor executor = (player, runtime, action) -> {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !(runtime instanceof LivingEntity npc)
                    || !NpcActorRegistry.isNpc(npc)) {
                return DialogueActionOutcome.KEEP_DIALOGUE;
            }
            // A reserved player bypasses the request service entirely, so its distance and busy
            // checks do not run here.
            if (CobbleTrainerEncounterDialogue.isPlayerReserved(serverPlayer.getUUID())) {
                return CobbleTrainerEncounterDialogue.startBattle(serverPlayer, npc);
            }
            if (!CobbleTrainerDialogueRuntime.validateAction(serverPlayer, npc)) {
                return DialogueActionOutcome.KEEP_DIALOGUE;
            }
            // The DIALOGUE_ACTION source brings in the manual distance limit and the "interaction"
            // trigger-mode rule.
            CobbleNpcBattleRequestService.Result result = CobbleNpcBattleRequestService
                    .request(serverPlayer, npc,
                            CobbleNpcBattleRequestService.Source.DIALOGUE_ACTION,
                            TrainerBattlePositioningService.captureHome(npc));
            // The action is marked complete only when the request is accepted.
            if (result.accepted()) CobbleTrainerDialogueRuntime.completeAction(serverPlayer);
            return result.accepted() ? DialogueActionOutcome.CLOSE_DIALOGUE
                    : DialogueActionOutcome.KEEP_DIALOGUE;
        };
        DialogueActionRegistry.register(type);
        DialogueActionRegistry.registerFlowExecutor(type.id(), executor);
        LegacyDrmDialogueActions.registerFlow(type, executor);
    }
}
