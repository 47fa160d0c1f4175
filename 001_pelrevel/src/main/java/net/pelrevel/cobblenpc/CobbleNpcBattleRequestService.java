/*
 * Decides whether a player may start a battle with an NPC trainer. It runs an ordered chain of
 * checks and either rejects with a Failure reason or hands off to
 * CobbleNpcBattleStarter.requestResolved. requestByEntityId looks up an entity id in the player's
 * level and then calls request, using the NPC's captured home as the anchor. The checks go from
 * liveness and visibility, through the distance limit for manual sources, scheduler and encounter
 * reservations and trigger-mode rules, to pending rewards and after-action queues. The first check
 * that fails decides the result, and some rejections also send the player a translated chat
 * message.
 */
package net.pelrevel.cobblenpc;

import java.util.Locale;

import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleNpcBattleRequestService {
    public static final double MANUAL_INTERACTION_DISTANCE = 12.0D;
    /**
     * Kept squared so it can be compared directly with distanceToSqr; 12 blocks gives 144.
     */
    private static final double MANUAL_INTERACTION_DISTANCE_SQUARED = MANUAL_INTERACTION_DISTANCE * MANUAL_INTERACTION_DISTANCE;

    private CobbleNpcBattleRequestService() {
    }

    public static Result requestByEntityId(ServerPlayer player, int entityId, Source source) {
        if (player == null) {
            return Result.rejected(Failure.INVALID_PLAYER);
        }
        Entity entity = player.level().getEntity(entityId);
        // Rejects ids that resolve to nothing, to a non-living entity, or to a living entity that
        // NpcActorRegistry does not treat as an NPC.
        if (!(entity instanceof LivingEntity npc) || !NpcActorRegistry.isNpc(npc)) {
            return Result.rejected(Failure.INVALID_NPC);
        }
        return request(player, npc, source, TrainerBattlePositioningService.captureHome(npc));
    }

    public static Result request(ServerPlayer player, LivingEntity npc,
            Source source, TrainerBattlePositioningService.Anchor anchor) {
        // A null source counts as a right-click prompt, which is manual, so the distance limit
        // still applies.
        Source requestSource = source == null ? Source.RIGHT_CLICK_PROMPT : source;
        if (player == null || player.isRemoved() || !player.isAlive()) return Result.rejected(Failure.INVALID_PLAYER);
        // NPCs in another level are rejected before the distance check, because distanceToSqr
        // compares raw coordinates only.
        if (npc == null || npc.isRemoved() || !npc.isAlive() || player.level() != npc.level()) {
            return Result.rejected(Failure.INVALID_NPC);
        }
        if (CobbleNpcLifecycle.hidden(npc)) return Result.rejected(Failure.NPC_HIDDEN);
        // Only manual sources (right-click and dialogue) are range-limited. For example, a player
        // 13 blocks away gives 169 > 144 and gets TOO_FAR, while automatic and scheduler requests
        // skip this test.
        if (requestSource.manual()
                && player.distanceToSqr(npc) > MANUAL_INTERACTION_DISTANCE_SQUARED) {
            // The message shows the limit truncated to an int (12), and the log records the real
            // distance to two decimals using Locale.ROOT.
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.battle.too_far", (int) MANUAL_INTERACTION_DISTANCE),
                    false);
            CobbleNpcMod.LOGGER.info("Rejected Cobble NPC battle request source={} player={} npc={} distance={} limit={}",
                    requestSource, player.getUUID(), npc.getUUID(),
                    String.format(Locale.ROOT, "%.2f", Math.sqrt(player.distanceToSqr(npc))),
                    MANUAL_INTERACTION_DISTANCE);
            return Result.rejected(Failure.TOO_FAR);
        }
        if (!BattleSchedulerService.permitsRequest(player.getUUID(), npc.getUUID(), requestSource)) {
            // When the scheduler refuses, the player is blamed only if the scheduler currently
            // owns them; otherwise the trainer is reported busy.
            return Result.rejected(BattleSchedulerService.ownsPlayer(player.getUUID())
                    ? Failure.PLAYER_BUSY : Failure.TRAINER_BUSY);
        }
        // The trainer data is resolved here because both trigger-mode checks below read it.
        CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(npc);
        // The player's reservation is checked before the NPC's, so PLAYER_BUSY wins when both are
        // reserved.
        if (CobbleTrainerEncounterDialogue.isPlayerReserved(player.getUUID())) return Result.rejected(Failure.PLAYER_BUSY);
        if (CobbleTrainerEncounterDialogue.isNpcReserved(npc.getUUID())) return Result.rejected(Failure.TRAINER_BUSY);
        // A right-click on a trainer whose battle role is enabled but disallows battle interaction
        // is rejected without any message.
        if (requestSource == Source.RIGHT_CLICK_PROMPT
                && CobbleNpcBattleRole.isEnabled(trainer)
                && !CobbleNpcBattleRole.allowsBattleInteraction(trainer)) {
            return Result.rejected(Failure.RIGHT_CLICK_REQUIRES_INTERACTION_TRIGGER);
        }
        // Dialogue-started battles require the trigger mode to be exactly "interaction" whenever
        // the battle role is enabled, and the player is told why.
        if (requestSource == Source.DIALOGUE_ACTION
                && CobbleNpcBattleRole.isEnabled(trainer)
                && !"interaction".equals(trainer.options().trigger().mode())) {
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.battle.dialogue_interaction_only"), false);
            return Result.rejected(Failure.DIALOGUE_REQUIRES_INTERACTION_TRIGGER);
        }
        // applyTerminalActions is always called first. A rejection follows if it applied
        // something, if the retry opened dialogue, or if an action sequence is still running.
        CobbleTrainerRuleEngine.RetryResult retry =
                CobbleTrainerRuleEngine.retryPendingRewards(player, npc);
        if (CobbleTrainerRuleEngine.applyTerminalActions(npc, retry.terminalActions())
                || retry.openedDialogue()
                || TrainerActionSequence.isActive(player)) {
            return Result.rejected(Failure.AFTER_ACTION_APPLIED);
        }
        CobbleTrainerProgressStore.Progress progress = CobbleTrainerProgressStore.get(
                player, npc.getUUID());
        // Picks the after-actions of the round chosen by the player's clear count with this NPC,
        // and refuses the battle if the progress queue cannot take them.
        CobbleTrainerRound.RewardGroup actions = trainer.round(
                trainer.roundIndex(progress.clearCount())).afterActions();
        if (!CobbleTrainerProgressStore.canQueueActions(progress, actions)) {
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.after_actions.queue_full"), false);
            return Result.rejected(Failure.AFTER_ACTION_APPLIED);
        }
        if (TrainerRecoveryService.pending(player.getUUID())) {
            return Result.rejected(Failure.AFTER_ACTION_APPLIED);
        }
        // A null anchor is replaced by the NPC's home captured at this moment.
        return CobbleNpcBattleStarter.requestResolved(player, npc,
                anchor == null ? TrainerBattlePositioningService.captureHome(npc) : anchor);
    }

    /**
     * Where a request came from; the manual flag marks player-driven sources that are subject to
     * the interaction distance.
     */
    public enum Source {
        RIGHT_CLICK_PROMPT(true),
        DIALOGUE_ACTION(true),
        AUTO_DETECTION(false),
        SCHEDULER(false);

        private final boolean manual;

        Source(boolean manual) {
            this.manual = manual;
        }

        boolean manual() {
            return manual;
        }
    }

    /**
     * NONE belongs to accepted results; every other value names the check that rejected the
     * request.
     */
    public enum Failure {
        NONE, INVALID_PLAYER, INVALID_NPC, NPC_HIDDEN, TOO_FAR,
        RIGHT_CLICK_REQUIRES_INTERACTION_TRIGGER,
        DIALOGUE_REQUIRES_INTERACTION_TRIGGER, NO_BATTLE_DATA,
        TRAINER_BUSY, PLAYER_BUSY, REMATCH_EXHAUSTED, COOLDOWN,
        CONDITIONS_FAILED, INVALID_PARTY, PRESENTATION_FAILED,
        START_FAILED, AFTER_ACTION_APPLIED
    }

    public record Result(boolean accepted, Failure failure) {
        public Result {
            // Null is normalised to NONE, so callers can read failure without a null check.
            failure = failure == null ? Failure.NONE : failure;
        }

        public static Result success() {
            return new Result(true, Failure.NONE);
        }

        public static Result rejected(Failure failure) {
            return new Result(false, failure);
        }
    }
}
