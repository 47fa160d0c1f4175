/*
 * Routes player clicks on trainer NPCs into the pre-battle dialogue set for the trainer's current
 * round. It records a short-lived per-player Session so that a later action from that dialogue can
 * be rejected if the round, set or NPC has changed. resolve filters the interaction and
 * resolveRound loads, validates and opens the set. validateAction then checks the Session against
 * freshly resolved progress, and completeAction discards it. A second path opens after-battle
 * dialogues, and a tick-driven queue retries post-battle reward delivery and terminal actions once
 * the player is free; both maps are concurrent and keyed by player UUID.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.battles.BattleRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.LegacyDrmDialogueInteractions;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.NpcRuntimeInteractionProvider;
import net.pelrevel.dce.core.api.NpcRuntimeInteractionRegistry;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.pelrevel.dce.core.scene.SceneService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleTrainerDialogueRuntime {
    private static final String PROVIDER_ID = "cobble_npc:round_dialogue";
    private static final int PROVIDER_PRIORITY = 500;
    /**
     * Two minutes; validateAction treats a session whose expiry time is earlier than the current
     * time as a changed round.
     */
    private static final long SESSION_TTL_MILLIS = 120_000L;
    /**
     * At most one pre-battle session per player; opening a new round dialogue replaces the
     * previous entry.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * At most one queued after-battle retry per player; queuing again for another NPC overwrites
     * the earlier NPC.
     */
    private static final Map<UUID, PendingAfterActions> PENDING_AFTER_ACTIONS = new ConcurrentHashMap<>();

    private CobbleTrainerDialogueRuntime() {
    }

    /**
     * Registers the same resolver under one id and priority with both the current and the legacy
     * interaction registries, then registers the encounter dialogue hooks.
     */
    public static void register() {
        NpcRuntimeInteractionProvider provider = CobbleTrainerDialogueRuntime::resolve;
        NpcRuntimeInteractionRegistry.register(PROVIDER_ID, PROVIDER_PRIORITY, provider);
        LegacyDrmDialogueInteractions.register(PROVIDER_ID, PROVIDER_PRIORITY, provider);
        CobbleTrainerEncounterDialogue.register();
    }

    private static NpcRuntimeInteractionProvider.Result resolve(ServerPlayer player, LivingEntity context) {
        // A player reserved by an encounter dialogue has the click consumed rather than passed, so
        // no other provider handles it.
        if (CobbleTrainerEncounterDialogue.isPlayerReserved(player.getUUID())) {
            return NpcRuntimeInteractionProvider.Result.consume();
        }
        // Any older session is dropped on every new click before filtering, so a stale session
        // cannot survive even when this provider passes.
        SESSIONS.remove(player.getUUID());
        // Only NPC actors clicked with both hands empty are handled here.
        if (!NpcActorRegistry.isNpc(context) || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
            return NpcRuntimeInteractionProvider.Result.pass();
        }
        LivingEntity npc = context;
        CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(npc);
        // Only enabled profiles whose battle type is "trainer" and whose trigger mode is
        // "interaction" open a round dialogue.
        if (!CobbleNpcBattleRole.isEnabled(trainer)
                || !"trainer".equals(trainer.battleType())
                || !"interaction".equals(trainer.options().trigger().mode())) {
            return NpcRuntimeInteractionProvider.Result.pass();
        }
        return resolveRound(player, npc, trainer);
    }

    /**
     * The round comes from the player's clear count for this NPC; a round with a blank pre-battle
     * set passes the click on.
     */
    static NpcRuntimeInteractionProvider.Result resolveRound(ServerPlayer player, LivingEntity npc, CobbleTrainerData trainer) {
        CobbleTrainerProgressStore.Progress progress = CobbleTrainerProgressStore.get(player, npcUuid(npc));
        int roundIndex = trainer.roundIndex(progress.clearCount());
        String setName = trainer.round(roundIndex).dialogue().beforeBattleSet();
        if (setName.isBlank()) {
            return NpcRuntimeInteractionProvider.Result.pass();
        }
        try {
            String json = ServerJsonStorage.load("dialogue_set", setName);
            CobbleTrainerDialogueValidator.Validation validation = CobbleTrainerDialogueValidator.validate(json);
            if (!validation.validJson()) {
                // The round is logged as roundIndex + 1, so the first round appears as 1.
                CobbleNpcMod.LOGGER.warn("Trainer round dialogue is invalid: npc={} round={} set={}",
                        npcUuid(npc), roundIndex + 1, setName);
                return NpcRuntimeInteractionProvider.Result.consume(Component.translatable(
                        "message.cobble_npc.dialogue.invalid_set",
                        setName));
            }
            // A set without any go_battle action could never start the battle, so it is refused
            // with a message instead of being opened.
            if (!validation.hasGoBattle()) {
                CobbleNpcMod.LOGGER.warn("Trainer round dialogue has no go_battle action: npc={} round={} set={}",
                        npcUuid(npc), roundIndex + 1, setName);
                return NpcRuntimeInteractionProvider.Result.consume(Component.translatable(
                        "message.cobble_npc.dialogue.missing_go_battle",
                        setName));
            }
            // The session is stored only after both checks succeed, stamped with the current time
            // plus the TTL.
            DialogueDocument document = DialogueDocument.fromJson(true, json);
            SESSIONS.put(player.getUUID(), new Session(npcUuid(npc), roundIndex, setName,
                    System.currentTimeMillis() + SESSION_TTL_MILLIS));
            return NpcRuntimeInteractionProvider.Result.openDialogue(document);
        } catch (IOException | RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Failed to load trainer round dialogue: npc={} round={} set={}",
                    npcUuid(npc), roundIndex + 1, setName, exception);
            return NpcRuntimeInteractionProvider.Result.consume(Component.translatable(
                    "message.cobble_npc.dialogue.missing_set",
                    setName));
        }
    }

    /**
     * Returns whether a dialogue action may run. Without a session, it is allowed unless the
     * current round's mappings require a runtime session. With a session, it is refused and the
     * session removed if it expired, names another NPC, or the round or set differs from when the
     * dialogue opened. For example, a session recorded for round 0 is rejected once the clear
     * count now maps to round 1.
     */
    public static boolean validateAction(ServerPlayer player, LivingEntity npc) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(npc);
            CobbleTrainerProgressStore.Progress progress = CobbleTrainerProgressStore.get(player, npcUuid(npc));
            int currentRound = trainer.roundIndex(progress.clearCount());
            if (CobbleTrainerDialogueMappings.requiresRuntimeSession(trainer, currentRound)) {
                player.displayClientMessage(Component.translatable("message.cobble_npc.dialogue.round_changed"), false);
                return false;
            }
            return true;
        }
        // An expiry exactly equal to the current time still counts as valid.
        if (session.expiresAtMillis() < System.currentTimeMillis() || !session.npcUuid().equals(npcUuid(npc))) {
            SESSIONS.remove(player.getUUID());
            player.displayClientMessage(Component.translatable("message.cobble_npc.dialogue.round_changed"), false);
            return false;
        }
        CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(npc);
        CobbleTrainerProgressStore.Progress progress = CobbleTrainerProgressStore.get(player, npcUuid(npc));
        int currentRound = trainer.roundIndex(progress.clearCount());
        String currentSet = trainer.round(currentRound).dialogue().beforeBattleSet();
        if (currentRound != session.roundIndex() || !currentSet.equals(session.setName())) {
            SESSIONS.remove(player.getUUID());
            player.displayClientMessage(Component.translatable("message.cobble_npc.dialogue.round_changed"), false);
            return false;
        }
        // A passing check leaves the session in place; completeAction is what removes it.
        return true;
    }

    public static void completeAction(ServerPlayer player) {
        if (player != null) {
            SESSIONS.remove(player.getUUID());
        }
    }

    public static boolean openAfterBattle(ServerPlayer player, LivingEntity npc, String setName) {
        return openAfterBattle(player, npc, setName, null);
    }

    public static boolean openAfterBattle(ServerPlayer player, LivingEntity npc, String setName,
            Consumer<String> completion) {
        // Returns false, opening nothing, for any missing argument or a blank set name.
        if (player == null || npc == null || setName == null || setName.isBlank()) {
            return false;
        }
        // && binds tighter than ||, so a reserved NPC blocks only when the scheduler does not
        // permit after-actions. The other conditions are that both are alive, share a level, stand
        // within 12 blocks (144 is 12 squared), and the player is not in a Cobblemon battle.
        if (!player.isAlive() || !npc.isAlive() || player.level() != npc.level() || player.distanceToSqr(npc) > 144.0
                || CobbleNpcBattleStarter.isNpcReserved(npcUuid(npc))
                && !BattleSchedulerService.permitsAfterActions(player.getUUID(), npcUuid(npc))
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return false;
        }
        try {
            // The name is passed through RoundDialogue so the storage path takes the same form as
            // a round's beforeBattleSet value.
            String path = new CobbleTrainerRound.RoundDialogue(setName).beforeBattleSet();
            String json = ServerJsonStorage.load("dialogue_set", path);
            if (!CobbleTrainerDialogueValidator.validate(json).validJson()) {
                return false;
            }
            DialogueDocument document = DialogueDocument.fromJson(true, json);
            // Disabled documents and documents with no nodes are not started.
            if (!document.enabled || document.nodes().isEmpty()) {
                return false;
            }
            // Dropping the pre-battle session keeps it from validating actions raised inside the
            // after-battle dialogue.
            SESSIONS.remove(player.getUUID());
            // The recovery token is paired with exactly one dialogueFinished call on every exit:
            // the tracked callback, the NoSuchMethodError branch, or the rethrow branch.
            Object token = TrainerRecoveryService.dialogueStarted(player);
            try {
                // The end reason reaches the recovery service first and then the optional
                // completion callback.
                DialogueRuntimeManager.startTracked(player, npc, document, reason -> {
                    TrainerRecoveryService.dialogueFinished(player, token, reason);
                    if (completion != null) {
                        completion.accept(reason);
                    }
                });
                return true;
            } catch (NoSuchMethodError unavailable) {
                // Core without tracked dialogues: only an untracked start is possible.
                TrainerRecoveryService.dialogueFinished(player, token, "invalidated");
                // An untracked start cannot report its end, so it is used only when no completion
                // callback is waiting; otherwise the player is told to update and false is
                // returned.
                if (completion == null) {
                    DialogueRuntimeManager.start(player, npc, document);
                    return true;
                }
                player.displayClientMessage(Component.translatable(
                        "message.cobble_npc.after_actions.core_update"), false);
                return false;
            } catch (RuntimeException failure) {
                TrainerRecoveryService.dialogueFinished(player, token, "invalidated");
                // Rethrown after releasing the token; the outer catch logs it and returns false.
                throw failure;
            }
        } catch (IOException | RuntimeException failure) {
            CobbleNpcMod.LOGGER.warn("Could not open after-battle dialogue {} for NPC {}",
                    setName, npcUuid(npc), failure);
            return false;
        }
    }

    /**
     * Schedules the retry two server ticks ahead.
     */
    static void queuePendingAfterActions(ServerPlayer player, LivingEntity npc) {
        PENDING_AFTER_ACTIONS.put(player.getUUID(), new PendingAfterActions(
                npc, player.getServer().getTickCount() + 2));
    }

    /**
     * Compares entity instances by identity, not by UUID.
     */
    static boolean hasQueuedAfterActions(ServerPlayer player, LivingEntity npc) {
        PendingAfterActions pending = PENDING_AFTER_ACTIONS.get(player.getUUID());
        return pending != null && pending.npc() == npc;
    }

    /**
     * The two-argument remove drops the entry only if it is still the one read, leaving a newer
     * replacement in place. The active-sequence cleanup below runs even when no queued entry
     * matched.
     */
    static void cancelPendingAfterActions(ServerPlayer player, LivingEntity npc) {
        PendingAfterActions pending = PENDING_AFTER_ACTIONS.get(player.getUUID());
        if (pending != null && pending.npc() == npc) {
            PENDING_AFTER_ACTIONS.remove(player.getUUID(), pending);
        }
        if (TrainerActionSequence.isActiveFor(player, npc)
                || TrainerRecoveryService.dialogueActive(player.getUUID())) {
            TrainerActionSequence.cancelPlayer(player);
            DialogueRuntimeManager.releaseAll(player);
            DochiGameEditorNetwork.closeRuntimeDialogue(player);
        }
    }

    /**
     * Handles only entries whose due tick has been reached; the early return avoids iterating an
     * empty map.
     */
    static void tickPendingAfterActions(MinecraftServer server) {
        if (PENDING_AFTER_ACTIONS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, PendingAfterActions> entry : PENDING_AFTER_ACTIONS.entrySet()) {
            PendingAfterActions pending = entry.getValue();
            if (server.getTickCount() < pending.dueTick()) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Entries for offline players or removed NPCs are discarded rather than kept.
            if (player == null || pending.npc().isRemoved()) {
                PENDING_AFTER_ACTIONS.remove(entry.getKey(), pending);
                continue;
            }
            // These conditions keep the entry queued so a later call retries it: the scheduler
            // owns the NPC without permitting after-actions, a scene is active, or a recall is
            // pending.
            if (BattleSchedulerService.ownsNpc(npcUuid(pending.npc())) && !BattleSchedulerService
                    .permitsAfterActions(player.getUUID(), npcUuid(pending.npc()))
                    || SceneService.active(player)
                    || CobbleNpcBattleStarter.hasPendingRecall(player.getUUID())) {
                continue;
            }
            // The entry is removed before the work runs, so a throwing retry is logged once and
            // not repeated on every tick.
            PENDING_AFTER_ACTIONS.remove(entry.getKey(), pending);
            try {
                // Terminal actions come from the reward retry result and are applied to the same
                // NPC.
                CobbleTrainerRuleEngine.RetryResult delivery = CobbleTrainerRuleEngine
                        .retryPendingRewards(player, pending.npc());
                CobbleTrainerRuleEngine.applyTerminalActions(pending.npc(),
                        delivery.terminalActions());
            } catch (RuntimeException failure) {
                CobbleNpcMod.LOGGER.warn("Could not retry after-battle actions for NPC {}",
                        npcUuid(pending.npc()), failure);
            }
        }
    }

    /**
     * Clears the queue and all action sequences; pre-battle sessions are left untouched.
     */
    static void clearPendingAfterActions() {
        PENDING_AFTER_ACTIONS.clear();
        TrainerActionSequence.clear();
    }

    private static UUID npcUuid(LivingEntity npc) {
        return npc.getUUID();
    }

    private record Session(UUID npcUuid, int roundIndex, String setName, long expiresAtMillis) {
    }

    /**
     * Holds the entity itself, which is why matching uses identity and removal is checked with
     * isRemoved.
     */
    private record PendingAfterActions(LivingEntity npc, int dueTick) {
    }
}
