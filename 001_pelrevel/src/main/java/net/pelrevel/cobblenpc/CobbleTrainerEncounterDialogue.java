/*
 * Runs automatic trainer encounter dialogues, where a detected trainer NPC speaks to the player
 * before battling. tryOpen checks the trainer and the player, locks the NPC and stores a Pending
 * reservation for the player, then starts the dialogue; observe links the dialogue the runtime
 * reports back to that reservation; startBattle, reached from a dialogue action, hands the
 * encounter to the battle request service. Both maps are static and shared by these calls and by
 * the tick, disconnect and server-stopping handlers. Each server tick re-checks every reservation
 * and cancels any that fail, which releases the NPC lock, the movement lock and, when asked, the
 * dialogue screen.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.NpcRuntimeInteractionProvider;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleTrainerEncounterDialogue {
    /**
     * Two minutes, counted from when a Pending is built and checked in valid().
     */
    private static final long TIMEOUT_MILLIS = 120_000L;
    /**
     * Kept squared so it can be compared with distanceToSqr directly: 144 is a 12-block radius.
     */
    private static final double MAX_DISTANCE_SQUARED = 12.0D * 12.0D;
    /**
     * At most one reservation per player UUID; a key being present is what isPlayerReserved
     * reports.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * The last dialogue each player was reported to have open; tick() drops entries whose supplier
     * says the dialogue is no longer alive.
     */
    private static final Map<UUID, Observed> OBSERVED = new HashMap<>();

    private CobbleTrainerEncounterDialogue() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(CobbleTrainerEncounterDialogue::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            // closeScreen is false because the player is already leaving, so there is no screen to
            // close.
            cancel(player.getUUID(), player, false);
            OBSERVED.remove(player.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Keys are copied first because the loop removes from PENDING while it walks it;
            // getPlayer can return null here for a player who is offline.
            for (UUID playerId : List.copyOf(PENDING.keySet())) {
                Pending pending = PENDING.remove(playerId);
                TrainerBattleNpcLockService.release(pending.npc.getUUID());
                CobbleTrainerDialogueRuntime.completeAction(server.getPlayerList().getPlayer(playerId));
            }
            OBSERVED.clear();
        });
    }

    /**
     * The previous Observed is kept when the token is the same object, so a Pending bound to it
     * still matches by identity in ownsDialogue; a new token replaces it and unbinds older
     * reservations. A reservation is bound only while it is still opening and for the same NPC
     * instance, which covers a dialogue reported during the start call in tryOpen.
     */
    public static void observe(ServerPlayer player, LivingEntity npc, Object token, BooleanSupplier alive) {
        Observed previous = OBSERVED.get(player.getUUID());
        Observed observed = previous != null && previous.token == token
                ? previous
                : new Observed(npc.getUUID(), token, alive);
        OBSERVED.put(player.getUUID(), observed);
        Pending pending = PENDING.get(player.getUUID());
        if (pending != null && pending.opening && pending.npc == npc) {
            pending.dialogue = observed;
        }
    }

    public static boolean hasOpenDialogue(UUID playerId) {
        Observed observed = OBSERVED.get(playerId);
        return observed != null && observed.alive.getAsBoolean();
    }

    static boolean isPlayerReserved(UUID playerId) {
        return PENDING.containsKey(playerId);
    }

    static boolean ownsPendingDialogue(UUID playerId, UUID npcId) {
        Pending pending = PENDING.get(playerId);
        return pending != null && npcId.equals(pending.npc.getUUID());
    }

    /**
     * Scans every reservation; a linear search over the map values.
     */
    static boolean isNpcReserved(UUID npcId) {
        return PENDING.values().stream().anyMatch(pending -> pending.npc.getUUID().equals(npcId));
    }

    /**
     * Returns false only when the trainer is not set up for automatic encounter dialogue:
     * disabled, not of type "trainer", triggered by interaction, or with no mapped dialogue for
     * this round. Any other return is true, meaning this class handled the encounter by opening
     * it, cancelling it or leaving it to an existing battle reservation.
     */
    static boolean tryOpen(ServerPlayer player, LivingEntity npc, TrainerBattlePositioningService.Anchor anchor) {
        CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(npc);
        // The round is chosen from how many times this player has cleared this NPC.
        int round = trainer.roundIndex(CobbleTrainerProgressStore.get(player, npc.getUUID()).clearCount());
        if (!trainer.enabled()
                || !"trainer".equals(trainer.battleType())
                || "interaction".equals(trainer.options().trigger().mode())
                || !trainer.round(round).dialogue().mapped()) {
            return false;
        }
        if (CobbleNpcBattleStarter.isNpcReserved(npc.getUUID())) {
            return true;
        }
        // The player is already busy with a battle reservation or another open dialogue, so this
        // encounter is cancelled rather than stacked.
        if (CobbleNpcBattleStarter.isPlayerReserved(player.getUUID()) || hasOpenDialogue(player.getUUID())) {
            CobbleTrainerDetection.cancelEncounterDialogue(npc, anchor);
            return true;
        }
        if (player.level() != npc.level()
                || !player.isAlive()
                || !npc.isAlive()
                || player.distanceToSqr(npc) > MAX_DISTANCE_SQUARED
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            CobbleTrainerDetection.cancelEncounterDialogue(npc, anchor);
            return true;
        }
        NpcRuntimeInteractionProvider.Result route = CobbleTrainerDialogueRuntime.resolveRound(player, npc, trainer);
        if (route.message() != null) {
            player.displayClientMessage(route.message(), false);
        }
        // When the route does not open a dialogue or another player holds the NPC lock, the action
        // is ended and the encounter is cancelled without storing a reservation.
        if (route.outcome() != NpcRuntimeInteractionProvider.Outcome.OPEN_DIALOGUE
                || !TrainerBattleNpcLockService.tryLock(npc, player)) {
            CobbleTrainerDialogueRuntime.completeAction(player);
            CobbleTrainerDetection.cancelEncounterDialogue(npc, anchor);
            return true;
        }
        // Stored before start() with opening still true, so observe() can bind the dialogue and
        // valid() skips the ownership check while it opens.
        Pending pending = new Pending(npc, anchor, trainer.options().trigger().mode());
        PENDING.put(player.getUUID(), pending);
        try {
            DialogueRuntimeManager.start(player, npc, route.dialogue());
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Could not open automatic encounter dialogue for {}", npc.getUUID(), exception);
            cancel(player.getUUID(), player, true);
        } finally {
            // Cleared in finally, so from here on valid() demands a live, owned dialogue.
            pending.opening = false;
        }
        // When start returned but no live dialogue was bound, the reservation is cancelled. The
        // identity check skips the case where the catch block already removed it.
        if (PENDING.get(player.getUUID()) == pending && !ownsDialogue(player.getUUID(), pending)) {
            cancel(player.getUUID(), player, true);
        }
        return true;
    }

    /**
     * Returns KEEP_DIALOGUE when this player has no reservation for this exact NPC instance,
     * leaving the dialogue untouched. Otherwise the reservation, NPC lock and action are dropped
     * before the battle request is made.
     */
    static DialogueActionOutcome startBattle(ServerPlayer player, LivingEntity npc) {
        Pending pending = PENDING.get(player.getUUID());
        if (pending == null || pending.npc != npc) {
            return DialogueActionOutcome.KEEP_DIALOGUE;
        }
        if (!valid(player, pending) || !CobbleTrainerDialogueRuntime.validateAction(player, npc)) {
            cancel(player.getUUID(), player, false);
            return DialogueActionOutcome.CLOSE_DIALOGUE;
        }
        PENDING.remove(player.getUUID());
        TrainerBattleNpcLockService.release(npc.getUUID());
        CobbleTrainerDialogueRuntime.completeAction(player);
        // Stays false unless the request was accepted and a pending encounter still exists for
        // this pair; in every other path, including exceptions, the finally block frees the
        // movement lock.
        boolean battlePending = false;
        try {
            CobbleNpcBattleRequestService.Result result = CobbleNpcBattleRequestService.request(player, npc,
                    CobbleNpcBattleRequestService.Source.AUTO_DETECTION, pending.anchor);
            if (result.accepted()) {
                battlePending = TrainerEncounterMovementLock.hasPendingEncounter(player.getUUID(), npc.getUUID());
            } else {
                CobbleTrainerDetection.cancelEncounterDialogue(npc, pending.anchor);
            }
        } catch (RuntimeException exception) {
            CobbleTrainerDetection.cancelEncounterDialogue(npc, pending.anchor);
            CobbleNpcMod.LOGGER.warn("Could not hand encounter dialogue to battle for {}",
                    npc.getUUID(), exception);
        } finally {
            if (!battlePending) {
                TrainerEncounterMovementLock.release(player.getUUID(), npc.getUUID());
            }
        }
        return DialogueActionOutcome.CLOSE_DIALOGUE;
    }

    /**
     * Compares by reference with the current OBSERVED entry, so a newer dialogue with a different
     * token means the reservation no longer owns the screen.
     */
    private static boolean ownsDialogue(UUID playerId, Pending pending) {
        return pending.dialogue != null
                && OBSERVED.get(playerId) == pending.dialogue
                && pending.dialogue.alive.getAsBoolean();
    }

    /**
     * A null player, such as one no longer online during tick(), fails the check. After the player
     * and NPC checks, the trainer config is resolved again: if its trigger mode differs from the
     * one captured at open, the reservation is invalid.
     */
    private static boolean valid(ServerPlayer player, Pending pending) {
        if (player == null
                || player.isRemoved()
                || !player.isAlive()
                || player.isSpectator()
                || player.isCreative()
                || pending.npc.isRemoved()
                || !pending.npc.isAlive()
                || pending.npc.isInvisible()
                || player.level() != pending.npc.level()
                || player.distanceToSqr(pending.npc) > MAX_DISTANCE_SQUARED
                || System.currentTimeMillis() >= pending.expiresAt
                || !TrainerBattleNpcLockService.isLockedBy(pending.npc.getUUID(), player.getUUID())
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || (!pending.opening && !ownsDialogue(player.getUUID(), pending))) {
            return false;
        }
        CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(pending.npc);
        return trainer.enabled()
                && "trainer".equals(trainer.battleType())
                && pending.triggerMode.equals(trainer.options().trigger().mode());
    }

    private static void tick(MinecraftServer server) {
        // Copied because cancel() removes entries during the loop.
        for (UUID playerId : List.copyOf(PENDING.keySet())) {
            Pending pending = PENDING.get(playerId);
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (!valid(player, pending)) {
                cancel(playerId, player, true);
            }
        }
        OBSERVED.entrySet().removeIf(entry -> !entry.getValue().alive.getAsBoolean());
    }

    /**
     * Does nothing when there is no reservation, so repeated calls are harmless. The dialogue
     * screen is closed only when asked and when the reservation still owns the live dialogue, so a
     * dialogue opened later is not shut.
     */
    private static void cancel(UUID playerId, ServerPlayer player, boolean closeScreen) {
        Pending pending = PENDING.remove(playerId);
        if (pending == null) {
            return;
        }
        TrainerEncounterMovementLock.release(playerId, pending.npc.getUUID());
        if (player != null && closeScreen && ownsDialogue(playerId, pending)) {
            DialogueRuntimeManager.releaseAll(player);
            DochiGameEditorNetwork.closeRuntimeDialogue(player);
        }
        CobbleTrainerDialogueRuntime.completeAction(player);
        TrainerBattleNpcLockService.release(pending.npc.getUUID());
        CobbleTrainerDetection.cancelEncounterDialogue(pending.npc, pending.anchor);
    }

    /**
     * The token is compared only by reference; alive is polled to tell whether the dialogue is
     * still open.
     */
    private record Observed(UUID npcId, Object token, BooleanSupplier alive) {
    }

    private static final class Pending {
        final LivingEntity npc;
        final TrainerBattlePositioningService.Anchor anchor;
        final String triggerMode;
        final long expiresAt = System.currentTimeMillis() + TIMEOUT_MILLIS;
        /**
         * True only during the start call in tryOpen.
         */
        boolean opening = true;
        /**
         * Set by observe(); null until the runtime reports the dialogue.
         */
        Observed dialogue;

        Pending(LivingEntity npc, TrainerBattlePositioningService.Anchor anchor, String triggerMode) {
            this.npc = npc;
            this.anchor = anchor;
            this.triggerMode = triggerMode;
        }
    }
}
