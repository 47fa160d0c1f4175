/*
 * Runs server-side battles between players and configured NPCs on Cobblemon, in two kinds:
 * "trainer" battles against the NPC's party, and "pokemon" battles where a spawned Pokémon stands
 * in for the NPC. A request is checked in stages, then reserves the player and the NPC and queues
 * a timed presentation on the client; when it finishes, is skipped or is cancelled, the battle is
 * started or the reservation is undone. Started battles are kept by battle id until finishBattle
 * applies cooldowns, progress, after-actions and terminal actions, and restores the NPC. All
 * shared state sits in static concurrent maps, driven by Cobblemon events, disconnects and one
 * end-of-tick handler, and cleared when the server stops. Lasting state is held in the three maps
 * ACTIVE_NPCS, RESERVED_PLAYERS and the NPC lock, and every failure path must release what was
 * taken earlier.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.battles.ForfeitActionResponse;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMusicPacket;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import net.pelrevel.cobblenpc.phone.PhoneService;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.cobblenpc.quest.PokemonCaptureQuestBridge;
import net.pelrevel.cobblenpc.quest.ReloadedTrainerQuestCompat;
import net.pelrevel.cobblenpc.quest.TrainerQuestBridge;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; every method works on the shared maps below, so callers never create an
 * instance.
 */
public final class CobbleNpcBattleStarter {
    /**
     * Level forced on Pokémon built from CobbleNpcData; createBattlePokemon sets it on the
     * properties and again on the created Pokémon.
     */
    private static final int DEFAULT_LEVEL = 35;

    /**
     * Live sessions keyed by Cobblemon battle id. An entry is added only after a successful start,
     * and leaves only through finishBattle's conditional remove or the clear on server stop.
     */
    private static final ConcurrentMap<UUID, BattleSessionContext> ACTIVE_BATTLES = new ConcurrentHashMap<>();

    /**
     * NPCs holding a reservation from this class. queuePresentation adds the entry once every
     * other reservation step has passed; each release path and finishBattle remove it.
     */
    private static final Set<UUID> ACTIVE_NPCS = ConcurrentHashMap.newKeySet();

    /**
     * Player UUID to reserved NPC UUID. putIfAbsent keeps a player on at most one NPC, and
     * releasePlayer removes only on a key-value match, so releasing for another NPC leaves the
     * entry alone.
     */
    private static final ConcurrentMap<UUID, UUID> RESERVED_PLAYERS = new ConcurrentHashMap<>();

    /**
     * At most one presentation waits per NPC, because queuePresentation inserts with putIfAbsent.
     * The tick loop, client results and cancels all remove with remove(key, value), so only one of
     * them acts on a given entry.
     */
    private static final ConcurrentMap<UUID, PendingPresentation> PENDING_PRESENTATIONS = new ConcurrentHashMap<>();

    /**
     * Pokémon-type battles waiting one server tick between hiding the NPC and starting the
     * Cobblemon battle, keyed by NPC UUID.
     */
    private static final ConcurrentMap<UUID, PendingPokemonStart> PENDING_POKEMON_STARTS = new ConcurrentHashMap<>();

    /**
     * Post-battle recalls of the player's own Pokémon, keyed by battle id and due one tick after
     * finalization.
     */
    private static final ConcurrentMap<UUID, PendingRecall> PENDING_RECALLS = new ConcurrentHashMap<>();

    private CobbleNpcBattleStarter() {
    }

    /**
     * Must be called once at startup. The tick handler first handles presentations, then Pokémon
     * starts, then ended battles, then recalls. A Pokémon start or recall queued during a tick is
     * due at tick count + 1, so it runs on a later tick, not in the same pass.
     */
    public static void register() {
        CobbleNpcOwnedPokemonDrops.register();
        TrainerBattleSoundService.register();
        CobbleNpcTemporaryBattlePokemon.register();
        CobblemonEvents.BATTLE_VICTORY.subscribe(CobbleNpcBattleStarter::handleVictory);
        CobblemonEvents.BATTLE_FLED.subscribe(CobbleNpcBattleStarter::handleFled);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                handleDisconnect(handler.getPlayer()));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            tickPendingPresentations();
            tickPendingPokemonStarts();
            cleanupFinishedBattles();
            tickPendingRecalls();
            CobbleTrainerDialogueRuntime.tickPendingAfterActions(server);
            TrainerRecoveryService.tick(server);
            TrainerEncounterMovementLock.tick(server);
        });
        // The maps are static, so without this reset their entries would outlive the stopping
        // server inside the same JVM.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> resetServerState());
    }

    /**
     * Right-click entry point. Entities that are Cobblemon NPCEntity instances are ignored here;
     * any other entity id goes to the request service tagged as a right-click prompt.
     */
    public static void tryStart(ServerPlayer player, int entityId) {
        if (player == null || player.level().getEntity(entityId) instanceof NPCEntity) {
            return;
        }
        CobbleNpcBattleRequestService.requestByEntityId(player, entityId,
                CobbleNpcBattleRequestService.Source.RIGHT_CLICK_PROMPT);
    }

    /**
     * Auto-detection entry point. If the encounter dialogue opens, it takes over and no battle
     * request is sent now.
     */
    static void tryStartDetected(ServerPlayer player, LivingEntity npc, TrainerBattlePositioningService.Anchor anchor) {
        if (CobbleTrainerEncounterDialogue.tryOpen(player, npc, anchor)) {
            return;
        }
        CobbleNpcBattleRequestService.request(player, npc,
                CobbleNpcBattleRequestService.Source.AUTO_DETECTION, anchor);
    }

    /**
     * Wider than hasEngineReservation: an NPC also counts as reserved while the lock service holds
     * it or the scheduler owns it. A null UUID is never reserved.
     */
    public static boolean isNpcReserved(UUID npcUuid) {
        return npcUuid != null && (ACTIVE_NPCS.contains(npcUuid)
                || TrainerBattleNpcLockService.isLocked(npcUuid)
                || BattleSchedulerService.ownsNpc(npcUuid));
    }

    /**
     * A player counts as reserved while this class, the encounter dialogue or the scheduler holds
     * them; null gives false.
     */
    public static boolean isPlayerReserved(UUID playerUuid) {
        return playerUuid != null && (RESERVED_PLAYERS.containsKey(playerUuid)
                || CobbleTrainerEncounterDialogue.isPlayerReserved(playerUuid)
                || BattleSchedulerService.ownsPlayer(playerUuid));
    }

    /**
     * True only when both agree: the player's reservation map entry names this NPC, and the lock
     * service records this player as the lock holder.
     */
    static boolean isPlayerReservedFor(UUID playerUuid, UUID npcUuid) {
        return playerUuid != null && npcUuid != null && npcUuid.equals(RESERVED_PLAYERS.get(playerUuid))
                && TrainerBattleNpcLockService.isLockedBy(npcUuid, playerUuid);
    }

    /**
     * Looks only at this class's own maps: active flag, pending presentation or pending Pokémon
     * start. External locks are not checked.
     */
    static boolean hasEngineReservation(UUID npcUuid) {
        return ACTIVE_NPCS.contains(npcUuid) || PENDING_PRESENTATIONS.containsKey(npcUuid)
                || PENDING_POKEMON_STARTS.containsKey(npcUuid);
    }

    /**
     * Cancels any pending presentation or Pokémon start first, then ends and finalizes every live
     * session for the NPC. The loop runs over a copied entry list, so the removals made by
     * finishBattle do not touch the iteration. "cancelled" is only a fallback; an outcome the
     * completion already holds takes precedence.
     */
    static void cancelSchedulerBattle(LivingEntity npc, String reason) {
        cancelPendingForNpc(npc, reason);
        for (Map.Entry<UUID, BattleSessionContext> entry : List.copyOf(ACTIVE_BATTLES.entrySet())) {
            BattleSessionContext active = entry.getValue();
            if (!active.npcUuid().equals(npc.getUUID())) {
                continue;
            }
            PokemonBattle battle = BattleRegistry.getBattle(entry.getKey());
            if (battle != null && !battle.getEnded()) {
                battle.end();
            }
            finishBattle(entry.getKey(), active, "cancelled");
        }
    }

    /**
     * Resolves the NPC's bound trainer data and rejects early when the battle role is off (with a
     * chat message) or the NPC is hidden (silently); otherwise the staged checks in
     * startTrainerBattle run.
     */
    static CobbleNpcBattleRequestService.Result requestResolved(
            ServerPlayer player, LivingEntity npc, TrainerBattlePositioningService.Anchor anchor) {
        CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(npc);
        if (!CobbleNpcBattleRole.isEnabled(trainer)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.no_data"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.NO_BATTLE_DATA);
        }
        if (CobbleNpcLifecycle.hidden(npc)) {
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.NPC_HIDDEN);
        }
        return startTrainerBattle(player, npc, trainer, anchor);
    }

    /**
     * Runs cheap read-only checks in order: NPC active, player already in a Cobblemon battle,
     * cooldown, rematch limit, round conditions. The first failure sends its message and Failure.
     * Nothing is reserved here, so queuePresentation checks the NPC again when it actually
     * reserves.
     */
    private static CobbleNpcBattleRequestService.Result startTrainerBattle(ServerPlayer player, LivingEntity npc,
                                                        CobbleTrainerData trainer,
                                                        TrainerBattlePositioningService.Anchor anchor) {
        UUID npcUuid = npc.getUUID();
        if (ACTIVE_NPCS.contains(npcUuid)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.trainer_busy"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.TRAINER_BUSY);
        }
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.player_busy"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.PLAYER_BUSY);
        }
        long cooldown = TrainerBattleCooldowns.remaining(player, npc, trainer.options().cooldown());
        // Example: 21 ticks left gives (21 + 19) / 20 = 2 seconds, and exactly 20 ticks gives 1.
        if (cooldown > 0L) {
            // Remaining ticks rounded up to whole seconds
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.cooldown",
                    (cooldown + 19L) / 20L), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.COOLDOWN);
        }
        CobbleTrainerProgressStore.Progress progress =
                CobbleTrainerProgressStore.get(player, npcUuid);
        if (!trainer.canChallenge(progress.clearCount())) {
            player.displayClientMessage(
                    Component.translatable("message.cobble_npc.battle.rematch_exhausted"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.REMATCH_EXHAUSTED);
        }
        // The round follows the player's clear count for this NPC, so each rematch moves through
        // the trainer's rounds; the conditions checked are those of that round.
        int roundIndex = trainer.roundIndex(progress.clearCount());
        CobbleTrainerRound round = trainer.round(roundIndex);
        if (!CobbleTrainerRuleEngine.conditionsPass(player, npc, round.conditions())) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.conditions_failed"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.CONDITIONS_FAILED);
        }
        return queuePresentation(player, npc, trainer, roundIndex, round.startDelayTicks(), anchor);
    }

    /**
     * Final step for trainer-type battles, reached after the presentation. It starts the battle
     * only while this class still marks the NPC active, the lock is held by this same player, and
     * the player has no other battle. Every failure releases the NPC lock, the player reservation
     * and the active flag, and restores the lead-ball display.
     */
    private static void startTrainerRoundNow(ServerPlayer player, LivingEntity npc, CobbleTrainerData trainer,
                                             int roundIndex, CobbleTrainerRound round,
                                             BattlePresentationData.AudioCue battleAudio, UUID playerLeadUuid) {
        UUID npcUuid = npc.getUUID();
        // A disconnect or cancel during the presentation clears ACTIVE_NPCS or the lock, and this
        // check then turns the late start into a "trainer_reservation_lost" failure.
        boolean ownsLock = ACTIVE_NPCS.contains(npcUuid)
                && TrainerBattleNpcLockService.isLockedBy(npcUuid, player.getUUID());
        if (ownsLock && BattleRegistry.getBattleByParticipatingPlayer(player) == null) {
            try {
                ResourceLocation battleTheme = battleMusicId(battleAudio);
                BattleStartResult result = CobblemonBattleAdapter.startTrainer(
                        player, npc, trainer, round, playerLeadUuid, battleTheme, roundIndex);
                if (result instanceof SuccessfulBattleStart successful) {
                    UUID battleId = successful.getBattle().getBattleId();
                    // The session is stored before the scheduler, music and sound calls, so
                    // anything they trigger can already find it by battle id.
                    ACTIVE_BATTLES.put(battleId, BattleSessionContext.captureTrainer(
                            npc, player, trainer, roundIndex, battleAudio, successful.getBattle()));
                    BattleSchedulerService.battleStarted(npcUuid, battleId);
                    startBattleMusic(player, battleAudio, battleTheme);
                    TrainerBattleSoundService.start(successful.getBattle(), player,
                            npcUuid, round.battleSoundOverride().resolve(
                                    trainer.options().battleSound()));
                    // roundIndex is zero-based, so the message shows round 1 for index 0.
                    player.displayClientMessage(Component.translatable(
                            "message.cobble_npc.battle.trainer_started_round",
                            CobbleTrainerDisplayNameResolver.resolve(trainer, npc),
                            roundIndex + 1), true);
                    return;
                }
                if (result instanceof ErroredBattleStart errored) {
                    CobbleNpcMod.LOGGER.warn("Trainer battle failed for {}: {}",
                            player.getName().getString(), errored.getErrors());
                }
                // Reached for an errored result and also for any other non-successful
                // BattleStartResult type; only the errored case is logged.
                BattleSchedulerService.battleStartFailed(npcUuid, "trainer_battle_rejected");
                releaseTrainerReservation(npcUuid, player.getUUID());
                TrainerBallPresentationService.restore(npc);
                player.displayClientMessage(
                        Component.translatable("message.cobble_npc.battle.trainer_invalid"), false);
            } catch (RuntimeException exception) {
                BattleSchedulerService.battleStartFailed(npcUuid,
                        exception instanceof BattleRuleRuntime.Violation
                                ? "battle_rules_failed" : "trainer_battle_error");
                releaseTrainerReservation(npcUuid, player.getUUID());
                TrainerBallPresentationService.restore(npc);
                if (exception instanceof BattleRuleRuntime.Violation violation) {
                    player.displayClientMessage(violation.text(), false);
                } else {
                    CobbleNpcMod.LOGGER.error("Could not create trainer battle for NPC {}",
                            npc.getUUID(), exception);
                    player.displayClientMessage(Component.translatable(
                            "message.cobble_npc.battle.trainer_data_invalid"), false);
                }
            }
            return;
        }
        // Reached without trying to start. The reason tells whether the lock was still held,
        // meaning the player was already in a battle, or the reservation had been lost.
        BattleSchedulerService.battleStartFailed(npcUuid,
                ownsLock ? "player_already_battling" : "trainer_reservation_lost");
        releaseTrainerReservation(npcUuid, player.getUUID());
        TrainerBallPresentationService.restore(npc);
    }

    /**
     * Takes the reservations in a fixed order: NPC not busy, a usable lead Pokémon, the player
     * reservation, the pending entry, then (trainer type only) alignment and the NPC lock, and
     * last the active flag. Each rejection after the player reservation undoes exactly the steps
     * already taken, so a failed request leaves no reservation behind.
     */
    private static CobbleNpcBattleRequestService.Result queuePresentation(
            ServerPlayer player, LivingEntity npc, CobbleTrainerData trainer,
            int roundIndex, int extraDelayTicks, TrainerBattlePositioningService.Anchor anchor) {
        Entity target = npc;
        UUID npcUuid = target.getUUID();
        if (ACTIVE_NPCS.contains(npcUuid) || PENDING_PRESENTATIONS.containsKey(npcUuid)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.trainer_busy"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.TRAINER_BUSY);
        }
        // The scheduler supplies the presentation (duration, audio, skippable flag) for this NPC
        // and trainer.
        BattlePresentationData presentation = BattleSchedulerService.presentation(npcUuid, trainer);
        // The lead is the first non-fainted party member. Its UUID is stored, so
        // startPresentedBattle can later check that the same Pokémon is still usable.
        PlayerLead playerLead = resolvePlayerLead(player);
        if (playerLead == null) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.invalid_party"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.INVALID_PARTY);
        }
        UUID playerUuid = player.getUUID();
        if (!reservePlayer(playerUuid, npcUuid)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.player_busy"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.PLAYER_BUSY);
        }
        UUID runId = UUID.randomUUID();
        // dueTime is in the NPC level's game time. Example: at game time 1000 with a 60-tick
        // presentation and a 20-tick round delay, the battle is due at 1080; a negative delay
        // counts as 0.
        long dueTime = target.level().getGameTime() + presentation.durationTicks()
                + Math.max(0, extraDelayTicks);
        // Without a caller-supplied anchor, the NPC's current home position is captured as the
        // anchor used for both alignments.
        TrainerBattlePositioningService.Anchor encounterAnchor = anchor == null
                ? TrainerBattlePositioningService.captureHome(npc) : anchor;
        PendingPresentation pending = new PendingPresentation(npc, playerUuid, playerLead.pokemonUuid(), playerLead.ballId(),
                trainer, roundIndex, dueTime, runId,
                presentation, encounterAnchor);
        // Guards against a second request for the same NPC that passed the earlier containsKey
        // check; the player reservation taken just above is handed back.
        if (PENDING_PRESENTATIONS.putIfAbsent(npcUuid, pending) != null) {
            releasePlayer(playerUuid, npcUuid);
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.trainer_busy"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.TRAINER_BUSY);
        }
        // Only trainer battles are aligned and locked. Pokémon-type battles never take the NPC
        // lock, which is why releasePendingReservation releases the lock only for the trainer
        // type.
        if ("trainer".equals(trainer.battleType())) {
            // A failed alignment is logged but does not stop the battle.
            if (!TrainerBattlePositioningService.align(npc, player, encounterAnchor,
                    trainer.options().positioning())) {
                CobbleNpcMod.LOGGER.warn("Could not fully align trainer {} and player {} before presentation",
                        npcUuid, playerUuid);
            }
            // If the lock is refused, the pending entry and the player reservation are undone. The
            // active flag has not been set yet, so there is nothing else to roll back.
            if (!TrainerBattleNpcLockService.tryLock(npc, player,
                    trainer.options().positioning().enabled())) {
                PENDING_PRESENTATIONS.remove(npcUuid, pending);
                releasePlayer(playerUuid, npcUuid);
                player.displayClientMessage(Component.translatable("message.cobble_npc.battle.trainer_busy"), false);
                return CobbleNpcBattleRequestService.Result.rejected(
                        CobbleNpcBattleRequestService.Failure.TRAINER_BUSY);
            }
        }
        // Set only once every earlier reservation step has passed, so hasEngineReservation and
        // startTrainerRoundNow's ownsLock check see a fully reserved NPC.
        ACTIVE_NPCS.add(npcUuid);
        // When the scheduler skips the presentation, the battle path runs at once. Success is
        // judged by whether the player is in a Cobblemon battle right after completePending
        // returns.
        if (BattleSchedulerService.skipEncounterPresentation(npcUuid)) {
            completePending(npcUuid, pending, player);
            return BattleRegistry.getBattleByParticipatingPlayer(player) != null
                    ? CobbleNpcBattleRequestService.Result.success()
                    : CobbleNpcBattleRequestService.Result.rejected(
                            CobbleNpcBattleRequestService.Failure.START_FAILED);
        }
        // The lead-ball display is used only for trainer battles whose round has at least one
        // party member, and shows the first member's ball.
        if ("trainer".equals(trainer.battleType()) && roundIndex >= 0) {
            CobbleTrainerRound round = trainer.round(roundIndex);
            if (!round.party().isEmpty()) {
                TrainerBallPresentationService.showLeadBall(npc, player, round.party().get(0).pokeball());
            }
        }
        // The opponent label is the species without its namespace for Pokémon-type battles, and
        // the resolved trainer display name otherwise.
        String opponent = "pokemon".equals(trainer.battleType())
                ? displaySpecies(trainer.round(roundIndex).pokemon().species())
                : CobbleTrainerDisplayNameResolver.resolve(trainer, npc);
        CobbleTrainerRound presentationRound = trainer.round(roundIndex);
        TrainerGimmick presentationGimmick = presentationRound.trainerGimmick();
        // The gimmick key item is shown in the opponent's hand only when the gimmick asks for it
        // and the trainer's inventory authorizes it; otherwise an empty id is sent.
        String opponentMainHandId = presentationGimmick.showInPresentation()
                && TrainerGimmickRules.authorized(
                        presentationGimmick, trainer.generalInventory())
                ? presentationGimmick.keyItem()
                : "";
        // If sending fails, the pending entry, the player and NPC reservations and the ball
        // display are all undone, and the request is reported as a presentation failure.
        try {
            ServerPlayNetworking.send(player, new CobbleNpcNetworking.PlayPresentationPayload(
                    runId, target.getId(),
                    BattlePresentationParty.forTrainer(presentation, player, presentationRound),
                    opponent,
                    playerLead.ballId(), opponentMainHandId));
        } catch (RuntimeException exception) {
            PENDING_PRESENTATIONS.remove(npcUuid, pending);
            releasePendingReservation(npcUuid, pending);
            TrainerBallPresentationService.restore(npc);
            CobbleNpcMod.LOGGER.warn("Could not send battle presentation to {}",
                    player.getName().getString(), exception);
            player.displayClientMessage(Component.translatable("message.cobble_npc.battle.failed"), false);
            return CobbleNpcBattleRequestService.Result.rejected(
                    CobbleNpcBattleRequestService.Failure.PRESENTATION_FAILED);
        }
        // The countdown shows whole seconds rounded up, with a floor of 1. Example: 50 + 0 ticks
        // gives (50 + 19) / 20 = 3 seconds.
        player.displayClientMessage(Component.translatable(
                "message.cobble_npc.battle.pending", opponent,
                Math.max(1, (presentation.durationTicks() + extraDelayTicks + 19) / 20)), true);
        return CobbleNpcBattleRequestService.Result.success();
    }

    /**
     * Handles a client's report on a presentation. The report goes to the encounter and trainer
     * presentation services first, then is matched to a pending entry by both run id and player,
     * so a report from another player cannot act on it. Missing-player, missing-target and
     * interrupted cancel it; "skipped" finishes it early only if the presentation is skippable;
     * any other value leaves it for the tick loop. A null result becomes an empty string and
     * matches nothing.
     */
    static void presentationResult(ServerPlayer player, UUID runId, String result) {
        if (player == null || runId == null) {
            return;
        }
        EncounterPresentationService.result(player, runId, result);
        TrainerPresentationService.result(player, runId, result);
        String action = result == null ? "" : result.trim().toLowerCase();
        for (Map.Entry<UUID, PendingPresentation> entry : PENDING_PRESENTATIONS.entrySet()) {
            PendingPresentation pending = entry.getValue();
            if (!runId.equals(pending.runId()) || !player.getUUID().equals(pending.playerUuid())) {
                continue;
            }
            if (action.equals("missing_player") || action.equals("missing_target")
                    || action.equals("interrupted")) {
                cancelPending(entry.getKey(), pending, action);
            } else if (action.equals("skipped") && pending.presentation().skippable()) {
                completePending(entry.getKey(), pending, player);
            }
            return;
        }
    }

    /**
     * True only while this player's presentation is still pending for the NPC; once completed or
     * cancelled, the entry is gone and this gives false.
     */
    static boolean ownsPendingPresentation(UUID playerId, UUID npcId) {
        PendingPresentation pending = PENDING_PRESENTATIONS.get(npcId);
        return pending != null && playerId.equals(pending.playerUuid());
    }

    /**
     * The conditional remove lets only one of tick, skip or cancel start the battle for this
     * entry. The finally block always releases the encounter movement lock. If that lock was held
     * and the player ended up with no battle, detection retries the encounter later.
     */
    private static void completePending(UUID npcUuid, PendingPresentation pending,
                                        ServerPlayer player) {
        if (!PENDING_PRESENTATIONS.remove(npcUuid, pending)) {
            return;
        }
        try {
            startPresentedBattle(npcUuid, pending, player);
        } finally {
            if (TrainerEncounterMovementLock.release(pending.playerUuid(), npcUuid)
                    && (player == null
                    || BattleRegistry.getBattleByParticipatingPlayer(player) == null)) {
                CobbleTrainerDetection.deferEncounterRetry(pending.npc());
            }
        }
    }

    /**
     * Checks the world again after the presentation, because the player or NPC may have died,
     * left, changed dimension or moved more than 16 blocks away (256 squared distance) in the
     * meantime. The reason ladder runs the same checks in the same order, so the first failing one
     * names the failure; if all pass, the player must already be battling.
     */
    private static void startPresentedBattle(UUID npcUuid, PendingPresentation pending,
                                             ServerPlayer player) {
        Entity target = pending.npc();
        if (player == null || player.isRemoved() || !player.isAlive()
                || target.isRemoved() || !target.isAlive()
                || player.level() != target.level()
                || player.distanceToSqr(target) > 16.0D * 16.0D
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            String reason = player == null || player.isRemoved() || !player.isAlive()
                    ? "presentation_missing_player"
                    : target.isRemoved() || !target.isAlive()
                    ? "presentation_missing_target"
                    : player.level() != target.level()
                    ? "presentation_world_changed"
                    : player.distanceToSqr(target) > 16.0D * 16.0D
                    ? "presentation_player_too_far"
                    : "player_already_battling";
            BattleSchedulerService.battleStartFailed(npcUuid, reason);
            releasePendingReservation(npcUuid, pending);
            TrainerBallPresentationService.restore(pending.npc());
            sendPresentationCancel(player, pending.runId(), "invalid_state");
            return;
        }
        // The lead chosen when the request was queued must still be in the party and not fainted;
        // swapping or fainting it during the presentation cancels the start.
        if (!isPlayerLeadAvailable(player, pending.playerLeadUuid())) {
            BattleSchedulerService.battleStartFailed(npcUuid, "presentation_invalid_party");
            releasePendingReservation(npcUuid, pending);
            TrainerBallPresentationService.restore(pending.npc());
            sendPresentationCancel(player, pending.runId(), "invalid_party");
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.battle.invalid_party"), false);
            return;
        }
        // From here on the battle is being started, so the client is sent a cancel payload with
        // reason "starting" to close its presentation.
        sendPresentationCancel(player, pending.runId(), "starting");
        // For Pokémon-type battles the round conditions are checked again, then the ball display
        // is restored and the start is handed to queueConfiguredPokemonBattle. The active flag and
        // player reservation stay held until that deferred start succeeds or fails.
        if ("pokemon".equals(pending.trainer().battleType())) {
            CobbleTrainerRound round = pending.trainer().round(pending.roundIndex());
            if (!CobbleTrainerRuleEngine.conditionsPass(
                    player, pending.npc(), round.conditions())) {
                releasePendingReservation(npcUuid, pending);
                TrainerBallPresentationService.restore(pending.npc());
                player.displayClientMessage(Component.translatable(
                        "message.cobble_npc.battle.conditions_failed"), false);
                return;
            }
            TrainerBallPresentationService.restore(pending.npc());
            queueConfiguredPokemonBattle(player, pending.npc(), pending.trainer(),
                    pending.roundIndex(), npcUuid,
                    pending.presentation().audio().battle(),
                    pending.playerLeadUuid());
            return;
        }
        // For trainer battles the conditions are checked again and the NPC and player are aligned
        // once more at battle start, because either may have moved during the presentation.
        CobbleTrainerRound round = pending.trainer().round(pending.roundIndex());
        if (!CobbleTrainerRuleEngine.conditionsPass(player, pending.npc(), round.conditions())) {
            releasePendingReservation(npcUuid, pending);
            TrainerBallPresentationService.restore(pending.npc());
            player.displayClientMessage(
                    Component.translatable("message.cobble_npc.battle.conditions_failed"), false);
            return;
        }
        if (!TrainerBattlePositioningService.align(pending.npc(), player, pending.anchor(),
                pending.trainer().options().positioning())) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not fully align trainer {} and player {} at battle start",
                    npcUuid, player.getUUID());
        }
        startTrainerRoundNow(player, pending.npc(), pending.trainer(), pending.roundIndex(),
                round, pending.presentation().audio().battle(), pending.playerLeadUuid());
    }

    /**
     * Only the caller that removes the entry proceeds, so a cancel racing with a tick or a skip
     * runs once. The scheduler gets "presentation_" plus the reason, e.g.
     * "presentation_player_too_far". The player is looked up again by UUID, because the cancel can
     * come from the tick loop without a player object; offline players get nothing sent.
     */
    private static void cancelPending(UUID npcUuid, PendingPresentation pending, String reason) {
        if (!PENDING_PRESENTATIONS.remove(npcUuid, pending)) {
            return;
        }
        if (TrainerEncounterMovementLock.release(pending.playerUuid(), npcUuid)) {
            CobbleTrainerDetection.deferEncounterRetry(pending.npc());
        }
        BattleSchedulerService.battleStartFailed(npcUuid, "presentation_" + reason);
        releasePendingReservation(npcUuid, pending);
        TrainerBallPresentationService.restore(pending.npc());
        MinecraftServer server = pending.npc().getServer();
        ServerPlayer player = server == null ? null
                : server.getPlayerList().getPlayer(pending.playerUuid());
        sendPresentationCancel(player, pending.runId(), reason);
        if (player != null) {
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.presentation.cancelled"), true);
        }
    }

    /**
     * Clears both kinds of waiting start for the NPC; a null or blank reason becomes
     * "profile_updated". Sessions already in ACTIVE_BATTLES are not touched here.
     */
    static void cancelPendingForNpc(LivingEntity npc, String reason) {
        if (npc == null) {
            return;
        }
        UUID npcUuid = npc.getUUID();
        PendingPresentation pending = PENDING_PRESENTATIONS.get(npcUuid);
        if (pending != null) {
            cancelPending(npcUuid, pending,
                    reason == null || reason.isBlank() ? "profile_updated" : reason);
        }
        PendingPokemonStart pokemonStart = PENDING_POKEMON_STARTS.get(npcUuid);
        if (pokemonStart != null) {
            cancelPendingPokemonStart(npcUuid, pokemonStart,
                    reason == null || reason.isBlank() ? "profile_updated" : reason);
        }
    }

    /**
     * Sending is best-effort and swallows runtime errors, so the cleanup paths that call it still
     * finish releasing reservations.
     */
    private static void sendPresentationCancel(ServerPlayer player, UUID runId, String reason) {
        if (player == null || player.isRemoved()) {
            return;
        }
        try {
            ServerPlayNetworking.send(player, new CobbleNpcNetworking.CancelPresentationPayload(runId, reason));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * With a null pending entry, only the active flag is cleared; the NPC lock is released only
     * for trainer-type entries, which were the only ones locked.
     */
    private static void releasePendingReservation(UUID npcUuid, PendingPresentation pending) {
        if (pending != null && "trainer".equals(pending.trainer().battleType())) {
            TrainerBattleNpcLockService.release(npcUuid);
        }
        if (pending != null) {
            releasePlayer(pending.playerUuid(), npcUuid);
        }
        ACTIVE_NPCS.remove(npcUuid);
    }

    /**
     * Used on trainer start failures, where the NPC lock is always held.
     */
    private static void releaseTrainerReservation(UUID npcUuid, UUID playerUuid) {
        TrainerBattleNpcLockService.release(npcUuid);
        releasePlayer(playerUuid, npcUuid);
        ACTIVE_NPCS.remove(npcUuid);
    }

    /**
     * Used on Pokémon-type failures, which never took the NPC lock.
     */
    private static void releasePokemonReservation(UUID npcUuid, UUID playerUuid) {
        releasePlayer(playerUuid, npcUuid);
        ACTIVE_NPCS.remove(npcUuid);
    }

    /**
     * Succeeds when the player is free or already reserved for this same NPC. Example: a player
     * held for NPC A gets true on a second request for A and false for NPC B; null arguments
     * always fail.
     */
    private static boolean reservePlayer(UUID playerUuid, UUID npcUuid) {
        if (playerUuid == null || npcUuid == null) {
            return false;
        }
        UUID owner = RESERVED_PLAYERS.putIfAbsent(playerUuid, npcUuid);
        return owner == null || owner.equals(npcUuid);
    }

    /**
     * The two-argument remove drops the reservation only if it still names this NPC, so a stale
     * release cannot free a reservation for another NPC.
     */
    private static void releasePlayer(UUID playerUuid, UUID npcUuid) {
        if (playerUuid == null || npcUuid == null) {
            return;
        }
        RESERVED_PLAYERS.remove(playerUuid, npcUuid);
    }

    /**
     * Each entry is checked in order: NPC gone cancels as missing_target; a live player in the
     * same level but beyond 16 blocks cancels as player_too_far; an offline, dead or other-level
     * player cancels as missing_player; otherwise the entry waits for dueTime and then completes.
     * The distance check comes before the missing-player check, so distance is only measured in
     * the same level. Removing entries during the loop is allowed by ConcurrentHashMap iteration.
     */
    private static void tickPendingPresentations() {
        for (Map.Entry<UUID, PendingPresentation> entry : PENDING_PRESENTATIONS.entrySet()) {
            UUID npcUuid = entry.getKey();
            PendingPresentation pending = entry.getValue();
            Entity npcEntity = pending.npc();
            if (npcEntity.isRemoved() || !npcEntity.isAlive()) {
                cancelPending(npcUuid, pending, "missing_target");
                continue;
            }
            MinecraftServer server = npcEntity.getServer();
            ServerPlayer player = server == null ? null
                    : server.getPlayerList().getPlayer(pending.playerUuid());
            if (player != null && player.level() == npcEntity.level()
                    && !player.isRemoved() && player.isAlive()
                    && player.distanceToSqr(npcEntity) > 16.0D * 16.0D) {
                cancelPending(npcUuid, pending, "player_too_far");
                continue;
            }
            if (player == null || player.level() != npcEntity.level()
                    || player.isRemoved() || !player.isAlive()) {
                cancelPending(npcUuid, pending, "missing_player");
                continue;
            }
            // Uses the NPC level's game time, the same clock queuePresentation used to compute
            // dueTime.
            if (npcEntity.level().getGameTime() < pending.dueTime()) {
                continue;
            }
            completePending(npcUuid, pending, player);
        }
    }

    private static void queueConfiguredPokemonBattle(
            ServerPlayer player, LivingEntity npc,
            CobbleTrainerData trainer, int roundIndex, UUID npcUuid,
            BattlePresentationData.AudioCue battleAudio, UUID playerLeadUuid) {
        CobbleTrainerRound round = trainer.round(roundIndex);
        CobbleTrainerOptions.BattleConfig config = round.effectiveBattleConfig(
                trainer.options().battleConfig());
        Pokemon opponent = CobblemonBattleAdapter.createPokemon(round.pokemon(), player, config);
        PokemonCaptureQuestBridge.markOrigin(
                opponent, npcUuid, player.getUUID(), trainer.trainerKey());
        CobblemonBattleAdapter.applyCapturePolicy(opponent, config);
        PokemonEntity opponentEntity = createBattleEntity(
                player, npc, opponent, !config.naturalDrops());
        // Null means the Pokémon was missing, the player is not in a ServerLevel, or the world
        // refused to add the entity.
        if (opponentEntity == null) {
            releasePokemonReservation(npcUuid, player.getUUID());
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.battle.create_failed"), false);
            return;
        }
        CobbleNpcData appearance = trainer.toNpcAppearance(round);
        BattleSessionContext activeBattle = BattleSessionContext.capturePokemon(
                npc, opponentEntity, appearance, player, trainer, roundIndex, battleAudio);
        // The NPC is made invisible, nameless and silent while its Pokémon stands at its spot; the
        // priority player is passed to the sync call.
        activeBattle.hideNpc(player);
        MinecraftServer server = npc.getServer();
        if (server == null) {
            activeBattle.restoreNpc(player);
            releasePokemonReservation(npcUuid, player.getUUID());
            player.displayClientMessage(
                    Component.translatable("message.cobble_npc.battle.failed"), false);
            return;
        }
        // The battle itself starts on the next server tick
        PendingPokemonStart pending = new PendingPokemonStart(
                activeBattle, trainer, playerLeadUuid, server.getTickCount() + 1);
        // A start already waiting for this NPC wins. This call undoes its own hide and
        // reservation, and the entity it spawned is discarded by restoreNpc because capturePokemon
        // tracked it.
        if (PENDING_POKEMON_STARTS.putIfAbsent(npcUuid, pending) != null) {
            activeBattle.restoreNpc(player);
            releasePokemonReservation(npcUuid, player.getUUID());
            player.displayClientMessage(
                    Component.translatable("message.cobble_npc.battle.trainer_busy"), false);
        }
    }

    /**
     * A start whose NPC has no server is cancelled at once. Others wait for dueTick, then go to
     * startPendingPokemonBattle even when the player is offline (null), which fails it there.
     */
    private static void tickPendingPokemonStarts() {
        for (Map.Entry<UUID, PendingPokemonStart> entry : PENDING_POKEMON_STARTS.entrySet()) {
            UUID npcUuid = entry.getKey();
            PendingPokemonStart pending = entry.getValue();
            Entity npcEntity = pending.activeBattle().npc();
            MinecraftServer server = npcEntity.getServer();
            if (server == null) {
                cancelPendingPokemonStart(npcUuid, pending, "missing_server");
                continue;
            }
            if (server.getTickCount() < pending.dueTick()) {
                continue;
            }
            ServerPlayer player = server.getPlayerList()
                    .getPlayer(pending.activeBattle().playerUuid());
            startPendingPokemonBattle(npcUuid, pending, player);
        }
    }

    /**
     * The conditional remove makes this the only consumer of the entry. The start then needs the
     * reservation to be intact: the NPC still active and the player's reservation map entry still
     * naming this NPC, which a disconnect or cancel would have cleared. Player, NPC and opponent
     * must all be alive, in one level, within 16 blocks, and the player must not already be
     * battling.
     */
    private static void startPendingPokemonBattle(UUID npcUuid, PendingPokemonStart pending,
                                                  ServerPlayer player) {
        if (!PENDING_POKEMON_STARTS.remove(npcUuid, pending)) {
            return;
        }
        BattleSessionContext activeBattle = pending.activeBattle();
        Entity npcEntity = activeBattle.npc();
        PokemonEntity opponentEntity = activeBattle.opponentEntity();
        boolean ownsReservation = ACTIVE_NPCS.contains(npcUuid)
                && npcUuid.equals(RESERVED_PLAYERS.get(activeBattle.playerUuid()));
        if (!ownsReservation
                || player == null || player.isRemoved() || !player.isAlive()
                || npcEntity.isRemoved() || !npcEntity.isAlive()
                || opponentEntity == null || opponentEntity.isRemoved() || !opponentEntity.isAlive()
                || player.level() != npcEntity.level()
                || player.level() != opponentEntity.level()
                || player.distanceToSqr(npcEntity) > 16.0D * 16.0D
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            failPendingPokemonStart(npcUuid, activeBattle, player, "invalid_state", false);
            return;
        }
        // The same lead check as in startPresentedBattle, repeated because a tick has passed since
        // then.
        if (!isPlayerLeadAvailable(player, pending.playerLeadUuid())) {
            failPendingPokemonStart(npcUuid, activeBattle, player, "invalid_party", true);
            return;
        }
        // Order on success: the battle id is bound first, so tracked entities are marked with it;
        // the theme is set on the player's actor; then the session is stored and the scheduler and
        // music are told.
        try {
            ResourceLocation battleTheme = battleMusicId(activeBattle.battleAudio());
            BattleStartResult result = CobblemonBattleAdapter.startPokemonItself(player, opponentEntity,
                    pending.playerLeadUuid(), pending.trainer().round(activeBattle.roundIndex())
                            .effectiveBattleConfig(pending.trainer().options().battleConfig()));
            if (result instanceof SuccessfulBattleStart successful) {
                activeBattle.bindBattle(successful.getBattle().getBattleId());
                applyBattleTheme(successful.getBattle(), player, battleTheme);
                ACTIVE_BATTLES.put(successful.getBattle().getBattleId(), activeBattle);
                BattleSchedulerService.battleStarted(npcUuid, successful.getBattle().getBattleId());
                startBattleMusic(player, activeBattle.battleAudio(), battleTheme);
                player.displayClientMessage(Component.translatable("message.cobble_npc.battle.started",
                        displaySpecies(pending.trainer().round(activeBattle.roundIndex())
                                .pokemon().species())), true);
                return;
            }
            if (result instanceof ErroredBattleStart errored) {
                CobbleNpcMod.LOGGER.warn("Pokemon-Itself battle failed for {}: {}",
                        player.getName().getString(), errored.getErrors());
            }
            failPendingPokemonStart(npcUuid, activeBattle, player, "battle_rejected", true);
        } catch (RuntimeException exception) {
            if (exception instanceof BattleRuleRuntime.Violation violation) {
                player.displayClientMessage(violation.text(), false);
            } else {
                CobbleNpcMod.LOGGER.error("Could not create Pokemon-Itself battle for NPC {}",
                        npcUuid, exception);
            }
            failPendingPokemonStart(npcUuid, activeBattle, player, "battle_exception", false);
        }
    }

    /**
     * Conditional remove as in startPendingPokemonBattle, so a cancel and a due start cannot both
     * run. The player is looked up by UUID and may be null.
     */
    private static void cancelPendingPokemonStart(UUID npcUuid, PendingPokemonStart pending,
                                                  String reason) {
        if (!PENDING_POKEMON_STARTS.remove(npcUuid, pending)) {
            return;
        }
        BattleSessionContext activeBattle = pending.activeBattle();
        MinecraftServer server = activeBattle.npc().getServer();
        ServerPlayer player = server == null ? null
                : server.getPlayerList().getPlayer(activeBattle.playerUuid());
        failPendingPokemonStart(npcUuid, activeBattle, player, reason, false);
    }

    /**
     * The reservation release sits in finally, so a restore that throws still frees the player and
     * NPC. invalidParty picks which chat message an online player sees.
     */
    private static void failPendingPokemonStart(UUID npcUuid, BattleSessionContext activeBattle,
                                                ServerPlayer player, String reason, boolean invalidParty) {
        try {
            activeBattle.restoreNpc(player);
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Could not restore pending Pokemon-Itself NPC {}",
                    npcUuid, exception);
        } finally {
            releasePokemonReservation(npcUuid, activeBattle.playerUuid());
        }
        CobbleNpcMod.LOGGER.debug("Cancelled pending Pokemon-Itself battle for NPC {}: {}",
                npcUuid, reason);
        if (player != null && !player.isRemoved()) {
            player.displayClientMessage(Component.translatable(invalidParty
                    ? "message.cobble_npc.battle.invalid_party"
                    : "message.cobble_npc.battle.failed"), false);
        }
    }

    /**
     * Builds from plain CobbleNpcData at DEFAULT_LEVEL and always suppresses natural drops.
     */
    private static PokemonEntity createBattleEntity(ServerPlayer player, LivingEntity npc, CobbleNpcData data) {
        Pokemon opponent = createBattlePokemon(data);
        return createBattleEntity(player, npc, opponent, true);
    }

    /**
     * The entity is placed on the NPC's position with body, head and yaw turned toward the player,
     * and with no motion. Drops are claimed only after addFreshEntity succeeds, so an entity the
     * world rejected is never claimed.
     */
    private static PokemonEntity createBattleEntity(ServerPlayer player, LivingEntity npc, Pokemon opponent,
                                                    boolean suppressNaturalDrops) {
        if (opponent == null || !(player.level() instanceof ServerLevel world)) {
            return null;
        }
        PokemonEntity pokemonEntity = new PokemonEntity(world, opponent, CobblemonEntities.POKEMON);
        Entity npcEntity = npc;
        float yaw = yawFacing(npcEntity.getX(), npcEntity.getZ(), player.getX(), player.getZ());
        pokemonEntity.moveTo(npcEntity.getX(), npcEntity.getY(), npcEntity.getZ(), yaw, 0.0f);
        pokemonEntity.setYRot(yaw);
        pokemonEntity.setYBodyRot(yaw);
        pokemonEntity.setYHeadRot(yaw);
        pokemonEntity.setDeltaMovement(Vec3.ZERO);
        pokemonEntity.setCustomNameVisible(false);
        if (!world.addFreshEntity(pokemonEntity)) {
            return null;
        }
        if (suppressNaturalDrops) {
            CobbleNpcOwnedPokemonDrops.claim(pokemonEntity);
        }
        return pokemonEntity;
    }

    /**
     * "shiny" is taken out of the aspect set and given through the shiny flag instead. Level,
     * shiny flag, scale and aspects are set on the properties and again on the created Pokémon,
     * then it gets a fresh moveset and full health.
     */
    private static Pokemon createBattlePokemon(CobbleNpcData data) {
        Set<String> forcedAspects = nonShinyAspects(data.aspectSet());
        PokemonProperties properties = new PokemonProperties();
        properties.setSpecies(speciesPath(data.species()));
        properties.setLevel(DEFAULT_LEVEL);
        properties.setShiny(data.shiny());
        properties.setAspects(forcedAspects);
        String form = formOnlyShowdownId(data, forcedAspects);
        if (form != null && !form.isBlank()) {
            properties.setForm(form);
        }
        properties.setScaleModifier(clampScale(data.scale()));
        Pokemon pokemon = properties.create();
        if (pokemon == null) {
            return null;
        }
        CobbleAlphaPokemon.apply(pokemon, data.alpha());
        pokemon.setLevel(DEFAULT_LEVEL);
        pokemon.setShiny(data.shiny());
        pokemon.setScaleModifier(clampScale(data.scale()));
        pokemon.setForcedAspects(forcedAspects);
        pokemon.initializeMoveset(false);
        pokemon.heal();
        return pokemon;
    }

    /**
     * Gives only the path of a namespaced id, e.g. "cobblemon:eevee" becomes "eevee"; a string
     * that does not parse is returned unchanged.
     */
    private static String speciesPath(String species) {
        ResourceLocation id = ResourceLocation.tryParse(species);
        if (id == null) {
            return species;
        }
        return id.getPath();
    }

    /**
     * Copies into a LinkedHashSet, so the aspect order is kept and the caller's set is not
     * modified.
     */
    private static Set<String> nonShinyAspects(Set<String> aspects) {
        LinkedHashSet<String> result = new LinkedHashSet<>(aspects);
        result.remove("shiny");
        return result;
    }

    /**
     * Gives null when the species cannot be resolved or has no form for these aspects;
     * createBattlePokemon then leaves the form unset.
     */
    private static String formOnlyShowdownId(CobbleNpcData data, Set<String> aspects) {
        Species species = speciesFromId(data.species());
        if (species == null) {
            return null;
        }
        FormData form = species.getForm(aspects);
        if (form == null) {
            return null;
        }
        return form.formOnlyShowdownId();
    }

    /**
     * Tries three lookups in turn: the full identifier, then the identifier's path as a name, then
     * the raw string as a name. Example: "eevee" parses with the default namespace, and if the
     * identifier lookup misses, the name lookups still find it.
     */
    private static Species speciesFromId(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species != null) {
            return species;
        }
        if (id != null) {
            species = PokemonSpecies.getByName(id.getPath());
            if (species != null) {
                return species;
            }
        }
        return PokemonSpecies.getByName(value);
    }

    /**
     * Converts the direction to Minecraft yaw, where 0 faces +Z. Example: a target straight along
     * +Z gives atan2(1, 0) = 90 degrees, minus 90 gives 0; a target along +X gives 0 - 90 = -90.
     * The result is wrapped into the range -180 to 180.
     */
    private static float yawFacing(double fromX, double fromZ, double toX, double toZ) {
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        return Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f);
    }

    /**
     * NaN or infinity becomes 1.0, and other values are clamped to 0.05..12, e.g. 20 becomes 12
     * and 0.01 becomes 0.05.
     */
    private static Float clampScale(float scale) {
        if (!Float.isFinite(scale)) {
            return 1.0f;
        }
        return Math.max(0.05f, Math.min(12.0f, scale));
    }

    /**
     * Snapshot of the party taken when the session is recorded; queuePlayerRecall later uses it.
     * If reading the party throws, the UUIDs gathered so far are kept and the failure is logged.
     * The returned set is immutable.
     */
    private static Set<UUID> partyPokemonUuids(ServerPlayer player) {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        if (player == null) {
            return Set.of();
        }
        try {
            for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
                if (pokemon != null) {
                    result.add(pokemon.getUuid());
                }
            }
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not snapshot player party for battle cleanup: {}",
                    player.getUUID(), exception);
        }
        return Set.copyOf(result);
    }

    static boolean hasAvailablePlayerPokemon(ServerPlayer player) {
        return resolvePlayerLead(player) != null;
    }

    /**
     * Scans every pending recall; it is true while any recall for this player has not yet been run
     * by tickPendingRecalls.
     */
    static boolean hasPendingRecall(UUID player) {
        return PENDING_RECALLS.values().stream()
                .anyMatch(pending -> player.equals(pending.playerUuid()));
    }

    /**
     * Picks the first non-fainted party member in party order. Its ball id falls back to
     * "cobblemon:poke_ball" when the caught ball or its name is null. Gives null for a null
     * player, a party with no usable member, or an error while reading the party.
     */
    private static PlayerLead resolvePlayerLead(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        try {
            for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
                if (pokemon == null || pokemon.isFainted()) {
                    continue;
                }
                String ballId = "cobblemon:poke_ball";
                if (pokemon.getCaughtBall() != null && pokemon.getCaughtBall().getName() != null) {
                    ballId = pokemon.getCaughtBall().getName().toString();
                }
                return new PlayerLead(pokemon.getUuid(), ballId);
            }
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not resolve the lead Pokemon for player {}", player.getUUID(), exception);
        }
        return null;
    }

    /**
     * True only if the Pokémon with this UUID is still in the party and not fainted; a missing
     * Pokémon, a null argument or a read error gives false.
     */
    private static boolean isPlayerLeadAvailable(ServerPlayer player, UUID pokemonUuid) {
        if (player == null || pokemonUuid == null) {
            return false;
        }
        try {
            for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
                if (pokemon != null && pokemonUuid.equals(pokemon.getUuid())) {
                    return !pokemon.isFainted();
                }
            }
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not revalidate the lead Pokemon for player {}", player.getUUID(), exception);
        }
        return false;
    }

    /**
     * Gives null for a missing or disabled cue and for a sound id that does not parse; the last
     * case is logged. Callers treat null as "no custom music".
     */
    private static ResourceLocation battleMusicId(BattlePresentationData.AudioCue cue) {
        if (cue == null || !cue.enabled()) {
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(cue.sound());
        if (id == null) {
            CobbleNpcMod.LOGGER.warn("Ignoring invalid battle music id: {}", cue.sound());
            return null;
        }
        return id;
    }

    /**
     * Sets the theme on the player actor that contains this player and stops at the first match;
     * if no actor matches, it only logs.
     */
    private static void applyBattleTheme(PokemonBattle battle, ServerPlayer player, ResourceLocation battleTheme) {
        if (battle == null || player == null || battleTheme == null) {
            return;
        }
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor playerActor
                    && playerActor.getPlayerUUIDs().contains(player.getUUID())) {
                playerActor.setBattleTheme(battleTheme);
                return;
            }
        }
        CobbleNpcMod.LOGGER.warn("Could not assign battle music {} to player actor {}",
                battleTheme, player.getUUID());
    }

    /**
     * Sends the cue's sound, volume and pitch to the player for the battle they are now in. It
     * does nothing when the cue is disabled or its id did not parse, and send failures are only
     * logged.
     */
    private static void startBattleMusic(
            ServerPlayer player, BattlePresentationData.AudioCue cue, ResourceLocation battleTheme) {
        if (player == null || cue == null || !cue.enabled() || battleTheme == null) {
            return;
        }
        try {
            PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
            if (battle != null) {
                ServerPlayNetworking.send(player, new CobbleNpcNetworking.BattleSoundPayload(
                        battle.getBattleId(), 0, cue.sound(), cue.volume(), cue.pitch(), true, false));
            }
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not start battle music {} for {}", battleTheme, player.getUUID(), exception);
        }
    }

    /**
     * Sends two best-effort requests to an online player: a Cobblemon battle music packet with no
     * sound, and a stop for the cue's sound id on the MUSIC source. The stop is skipped when the
     * cue yields no valid id.
     */
    private static void stopBattleMusic(
            ServerPlayer player, BattlePresentationData.AudioCue cue) {
        if (player == null || player.isRemoved()) {
            return;
        }
        try {
            new BattleMusicPacket(null, 0.0F, 1.0F, false).sendToPlayer(player);
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.debug(
                    "Could not request battle music fade for {}", player.getUUID(), exception);
        }
        ResourceLocation soundId = battleMusicId(cue);
        if (soundId == null) {
            return;
        }
        try {
            player.connection.send(new ClientboundStopSoundPacket(
                    soundId, SoundSource.MUSIC));
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.debug(
                    "Could not stop battle music {} for {}",
                    soundId, player.getUUID(), exception);
        }
    }

    /**
     * Looks up the session's player through the NPC's server; gives null when that server is
     * missing or the player is offline.
     */
    private static ServerPlayer activePlayer(BattleSessionContext active) {
        if (active == null || active.playerUuid() == null) {
            return null;
        }
        MinecraftServer server = active.npc().getServer();
        return server == null ? null : server.getPlayerList().getPlayer(active.playerUuid());
    }

    /**
     * Nothing is queued without a player or a party snapshot. putIfAbsent keeps the first recall
     * for a battle id, so a repeated finalization does not reschedule it.
     */
    private static void queuePlayerRecall(UUID battleId, BattleSessionContext active) {
        if (active == null || active.playerUuid() == null || active.playerPokemonUuids().isEmpty()) {
            return;
        }
        MinecraftServer server = active.npc().getServer();
        if (server == null) {
            return;
        }
        PENDING_RECALLS.putIfAbsent(battleId, new PendingRecall(
                server, active.playerUuid(), active.playerPokemonUuids(), server.getTickCount() + 1));
    }

    /**
     * Recalls only Pokémon from the snapshot whose entity is still present, and skips any whose
     * entity is in a battle other than this one. The entry is removed in finally, so it also goes
     * when the player is offline (the continue inside try still runs finally) or an error occurs:
     * a recall is tried once, never retried.
     */
    private static void tickPendingRecalls() {
        for (Map.Entry<UUID, PendingRecall> entry : PENDING_RECALLS.entrySet()) {
            PendingRecall pending = entry.getValue();
            if (pending.server().getTickCount() < pending.dueTick()) {
                continue;
            }
            try {
                ServerPlayer player = pending.server().getPlayerList()
                        .getPlayer(pending.playerUuid());
                if (player == null || player.isRemoved()) {
                    continue;
                }
                for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
                    if (pokemon == null || !pending.pokemonUuids().contains(pokemon.getUuid())) {
                        continue;
                    }
                    PokemonEntity entity = pokemon.getEntity();
                    // Leave Pokemon that are already part of another battle alone
                    if (entity == null || entity.isRemoved()
                            || entity.getBattleId() != null
                            && !entry.getKey().equals(entity.getBattleId())) {
                        continue;
                    }
                    pokemon.tryRecallWithAnimation();
                }
            } catch (RuntimeException exception) {
                CobbleNpcMod.LOGGER.warn(
                        "Could not recall player Pokemon after battle {}", entry.getKey(), exception);
            } finally {
                PENDING_RECALLS.remove(entry.getKey(), pending);
            }
        }
    }

    /**
     * Best-effort shutdown: NPC locks of trainer presentations and battles are released, ball
     * displays and hidden NPCs are restored, and restore errors are only logged. The finally block
     * then clears every map and the related services, whether or not the loops succeeded.
     */
    private static void resetServerState() {
        try {
            for (PendingPresentation pending : PENDING_PRESENTATIONS.values()) {
                if ("trainer".equals(pending.trainer().battleType())) {
                    TrainerBattleNpcLockService.release(pending.npc().getUUID());
                }
                try {
                    TrainerBallPresentationService.restore(pending.npc());
                } catch (RuntimeException exception) {
                    CobbleNpcMod.LOGGER.debug("Could not restore trainer ball while stopping the server",
                            exception);
                }
            }
            for (PendingPokemonStart pending : PENDING_POKEMON_STARTS.values()) {
                try {
                    pending.activeBattle().restoreNpc();
                } catch (RuntimeException exception) {
                    CobbleNpcMod.LOGGER.debug(
                            "Could not restore pending Pokemon-Itself NPC while stopping the server",
                            exception);
                }
            }
            for (BattleSessionContext active : ACTIVE_BATTLES.values()) {
                if (active.trainerBattle()) {
                    TrainerBattleNpcLockService.release(active.npcUuid());
                }
                try {
                    active.restoreNpc();
                } catch (RuntimeException exception) {
                    CobbleNpcMod.LOGGER.debug(
                            "Could not restore battle NPC while stopping the server", exception);
                }
            }
        } finally {
            PENDING_PRESENTATIONS.clear();
            PENDING_POKEMON_STARTS.clear();
            TrainerBattleSoundService.clear();
            ACTIVE_BATTLES.clear();
            ACTIVE_NPCS.clear();
            RESERVED_PLAYERS.clear();
            PENDING_RECALLS.clear();
            CobbleTrainerDialogueRuntime.clearPendingAfterActions();
            CobbleNpcOwnedPokemonDrops.clear();
        }
    }

    /**
     * Cleans up everything tied to a leaving player: action sequences, pending presentations,
     * pending Pokémon starts, live battles (stopped, then finalized with "disconnect" as fallback)
     * and queued recalls. A reservation still left at the end, such as one taken between stages,
     * is removed, and its NPC is unlocked and deactivated.
     */
    private static void handleDisconnect(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TrainerActionSequence.cancelPlayer(player);
        UUID playerUuid = player.getUUID();
        for (Map.Entry<UUID, PendingPresentation> entry : PENDING_PRESENTATIONS.entrySet()) {
            PendingPresentation pending = entry.getValue();
            if (playerUuid.equals(pending.playerUuid())) {
                try {
                    cancelPending(entry.getKey(), pending, "player_disconnected");
                } catch (RuntimeException exception) {
                    CobbleNpcMod.LOGGER.warn(
                            "Could not cancel pending presentation for disconnected player {}",
                            playerUuid, exception);
                }
            }
        }
        for (Map.Entry<UUID, PendingPokemonStart> entry : PENDING_POKEMON_STARTS.entrySet()) {
            PendingPokemonStart pending = entry.getValue();
            if (playerUuid.equals(pending.activeBattle().playerUuid())) {
                cancelPendingPokemonStart(entry.getKey(), pending, "player_disconnected");
            }
        }
        for (Map.Entry<UUID, BattleSessionContext> entry : ACTIVE_BATTLES.entrySet()) {
            BattleSessionContext active = entry.getValue();
            if (!playerUuid.equals(active.playerUuid())) {
                continue;
            }
            PokemonBattle battle = BattleRegistry.getBattle(entry.getKey());
            if (battle != null && !battle.getEnded()) {
                try {
                    // Stop errors are logged, so finishBattle still runs and releases the NPC.
                    battle.stop();
                } catch (RuntimeException exception) {
                    CobbleNpcMod.LOGGER.warn(
                            "Could not stop addon battle {} while player {} disconnected",
                            entry.getKey(), playerUuid, exception);
                }
            }
            try {
                finishBattle(entry.getKey(), active, "disconnect");
            } catch (RuntimeException exception) {
                CobbleNpcMod.LOGGER.warn(
                        "Could not finalize addon battle {} while player {} disconnected",
                        entry.getKey(), playerUuid, exception);
            }
        }
        for (Map.Entry<UUID, PendingRecall> entry : PENDING_RECALLS.entrySet()) {
            if (playerUuid.equals(entry.getValue().playerUuid())) {
                PENDING_RECALLS.remove(entry.getKey(), entry.getValue());
            }
        }
        UUID reservedNpc = RESERVED_PLAYERS.remove(playerUuid);
        if (reservedNpc != null) {
            TrainerBattleNpcLockService.release(reservedNpc);
            ACTIVE_NPCS.remove(reservedNpc);
        }
    }

    static boolean ownsTemporaryOpponent(UUID entityUuid) {
        if (entityUuid == null) {
            return false;
        }
        for (PendingPokemonStart pending : PENDING_POKEMON_STARTS.values()) {
            if (pending.activeBattle().ownsOpponent(entityUuid)) {
                return true;
            }
        }
        for (BattleSessionContext active : ACTIVE_BATTLES.values()) {
            if (active.ownsOpponent(entityUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a forfeit only when the actor had a pending request and one of its responses is a
     * ForfeitActionResponse. The battle must be live and belong to a trainer session, and the
     * actor must be the session's player. The debug log is written only when the completion
     * accepts the record.
     */
    public static void recordTrainerForfeit(BattleActor actor) {
        if (actor == null || actor.getRequest() == null
                || actor.getResponses().stream().noneMatch(
                        ForfeitActionResponse.class::isInstance)) {
            return;
        }
        PokemonBattle battle = actor.getBattle();
        if (battle == null || battle.getEnded()) {
            return;
        }
        BattleSessionContext active = ACTIVE_BATTLES.get(battle.getBattleId());
        if (active == null || !active.trainerBattle() || active.playerUuid() == null
                || !containsPlayer(List.of(actor), active.playerUuid())) {
            return;
        }
        if (active.completion().recordPlayerForfeit()) {
            CobbleNpcMod.LOGGER.debug(
                    "Recorded addon trainer forfeit for battle {} and NPC {}",
                    battle.getBattleId(), active.npcUuid());
        }
    }

    public static void recordPokemonCapture(ServerPlayer player, UUID pokemonUuid) {
        for (BattleSessionContext active : ACTIVE_BATTLES.values()) {
            if (!active.trainerBattle() && player.getUUID().equals(active.playerUuid())
                    && active.opponentEntity() != null
                    && pokemonUuid.equals(active.opponentEntity().getPokemon().getUuid())) {
                active.completion().recordCapture();
            }
        }
    }

    /**
     * Offers "win" or "loss" according to whether the player's UUID is among the winners, then
     * reads back the outcome the completion settles on, which may be an earlier recorded one. On a
     * win, trainer battles expose the victory to the quest compat layer and the victory is
     * published. Finalization is left to cleanupFinishedBattles.
     */
    private static void handleVictory(BattleVictoryEvent event) {
        UUID battleId = event.getBattle().getBattleId();
        BattleSessionContext active = ACTIVE_BATTLES.get(battleId);
        if (active == null || active.playerUuid() == null) {
            return;
        }
        String outcome = containsPlayer(event.getWinners(), active.playerUuid()) ? "win" : "loss";
        active.completion().recordOutcome(outcome);
        outcome = active.completion().outcomeOr(outcome);
        if ("win".equals(outcome)) {
            if (active.trainerBattle()) {
                ReloadedTrainerQuestCompat.exposeVictory(
                        active.npc(), active.trainer().trainerKey());
            }
            publishTrainerVictory(active);
        }
        CobbleNpcMod.LOGGER.debug("Recorded addon battle outcome {} for battle {} and NPC {}",
                outcome, battleId, active.npcUuid());
    }

    /**
     * Records "flee" only when the fleeing player is this session's player.
     */
    private static void handleFled(BattleFledEvent event) {
        UUID battleId = event.getBattle().getBattleId();
        BattleSessionContext active = ACTIVE_BATTLES.get(battleId);
        if (active == null || active.playerUuid() == null
                || !active.playerUuid().equals(event.getPlayer().getUuid())) {
            return;
        }
        active.completion().recordOutcome("flee");
        CobbleNpcMod.LOGGER.debug("Recorded addon battle flee for battle {} and NPC {}",
                battleId, active.npcUuid());
    }

    /**
     * Matches the UUID against every player UUID of every actor; actors without players add
     * nothing.
     */
    private static boolean containsPlayer(Iterable<? extends BattleActor> actors, UUID playerUuid) {
        for (BattleActor actor : actors) {
            for (UUID uuid : actor.getPlayerUUIDs()) {
                if (playerUuid.equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finalizes a session at most once: beginFinalization must agree, and the conditional remove
     * lets only the caller that removes the entry continue. Progress work happens only for an
     * online player, a session with trainer data and an outcome that isRecordedOutcome accepts.
     * The finally blocks always stop sound and music, queue the recall and restore the NPC; the
     * inner finally still applies terminal actions and releases locks and reservations even if
     * restoring throws.
     */
    private static void finishBattle(UUID battleId, BattleSessionContext active,
                                     String fallbackOutcome) {
        if (active == null || !active.completion().beginFinalization()
                || !ACTIVE_BATTLES.remove(battleId, active)) {
            return;
        }
        // A recorded outcome takes precedence over the fallback, e.g. a recorded "capture" wins
        // over the "disconnect" fallback.
        String outcome = active.completion().outcomeOr(fallbackOutcome);
        List<CobbleTrainerRound.Reward> terminalActions = new ArrayList<>();
        CobbleNpcMod.LOGGER.debug("Finalizing addon battle {} for NPC {} with outcome {}",
                battleId, active.npcUuid(), outcome);
        try {
            MinecraftServer server = active.npc().getServer();
            ServerPlayer player = server == null || active.playerUuid() == null
                    ? null
                    : server.getPlayerList().getPlayer(active.playerUuid());
            if (player != null && active.trainer() != null && isRecordedOutcome(outcome)) {
                TrainerBattleCooldowns.finished(player, active.npc(),
                        active.trainer().options().cooldown(), outcome);
                if ("win".equals(outcome)) {
                    // publishTrainerVictory is also called from handleVictory when the victory
                    // event arrives.
                    publishTrainerVictory(active);
                }
                // Progress is read before recordOutcome, so the after-actions see the player's
                // state from before this battle.
                CobbleTrainerProgressStore.Progress before =
                        CobbleTrainerProgressStore.get(player, active.npcUuid());
                CobbleTrainerRound.RewardGroup afterActions =
                        active.trainer().round(active.roundIndex()).afterActions();
                CobbleTrainerRuleEngine.AfterActionDelivery delivery =
                        CobbleTrainerRuleEngine.executeAfterActions(player, active.npc(),
                                afterActions, before, active.roundIndex(), battleId, outcome);
                terminalActions.addAll(delivery.terminalActions());
                CobbleTrainerProgressStore.recordOutcome(player, active.npcUuid(), outcome,
                        active.roundIndex(), battleId, delivery.complete(),
                        delivery.pendingActions());
                PhoneService.battleFinished(player, active.npc(), battleId, outcome);
                // The dialogue runtime is queued only when some still-pending after-action is
                // sequential or of type "dialogue".
                if (delivery.pendingActions().stream().anyMatch(action ->
                        action.sequential() || "dialogue".equals(action.reward().type()))) {
                    CobbleTrainerDialogueRuntime.queuePendingAfterActions(player, active.npc());
                }
                // The message key is built from the outcome, e.g.
                // "message.cobble_npc.battle.result.win", with a round shown as one-based.
                if (active.trainerBattle()) {
                    player.displayClientMessage(Component.translatable(
                            "message.cobble_npc.battle.result." + outcome,
                            active.trainer().name(), active.roundIndex() + 1), false);
                }
            }
        } finally {
            TrainerBattleSoundService.finish(battleId);
            stopBattleMusic(activePlayer(active), active.battleAudio());
            queuePlayerRecall(battleId, active);
            try {
                active.restoreNpc();
            } finally {
                // Terminal actions run after the NPC is restored, unless the scheduler takes them
                // over.
                if (!BattleSchedulerService.deferTerminalActions(active.npcUuid())) {
                    CobbleTrainerRuleEngine.applyTerminalActions(active.npc(), terminalActions);
                }
                if (active.trainerBattle()) {
                    TrainerBattleNpcLockService.release(active.npcUuid());
                }
                releasePlayer(active.playerUuid(), active.npcUuid());
                ACTIVE_NPCS.remove(active.npcUuid());
                BattleSchedulerService.battleFinished(active.npcUuid(), battleId, outcome);
            }
        }
    }

    /**
     * Publishes only for trainer sessions with a positive quest ticket (Pokémon sessions always
     * store 0) whose completion settles on "win". The delivery runs at once on the server thread,
     * or is handed to server.execute from any other thread.
     */
    private static void publishTrainerVictory(BattleSessionContext active) {
        if (!active.trainerBattle() || active.questTicket() <= 0L
                || !"win".equals(active.completion().outcomeOr(""))) {
            return;
        }
        MinecraftServer server = active.npc().getServer();
        if (server == null) {
            return;
        }
        Runnable delivery = () -> TrainerQuestBridge.victory(
                activePlayer(active),
                active.npc(),
                active.trainer(),
                active.questTicket());
        if (server.isSameThread()) {
            delivery.run();
        } else {
            server.execute(delivery);
        }
    }

    /**
     * Only these four outcomes update cooldowns, progress and after-actions; fallbacks such as
     * "disconnect", "cancelled" or "unknown" skip them.
     */
    private static boolean isRecordedOutcome(String outcome) {
        return "win".equals(outcome) || "loss".equals(outcome)
                || "flee".equals(outcome) || "capture".equals(outcome);
    }

    /**
     * Live battles only get sound and particle ticks. For a missing or ended battle, a fallback of
     * "win" or "loss" is taken from its winners when present, else "unknown", and the completion
     * decides whether finalization may run now. Example: a battle ended with the player among the
     * winners records and falls back to "win".
     */
    private static void cleanupFinishedBattles() {
        for (UUID battleId : ACTIVE_BATTLES.keySet()) {
            BattleSessionContext active = ACTIVE_BATTLES.get(battleId);
            if (active == null) {
                continue;
            }
            PokemonBattle battle = BattleRegistry.getBattle(battleId);
            if (battle != null && !battle.getEnded()) {
                TrainerBattleSoundService.tick(battle);
                active.tickEffects();
                continue;
            }
            String fallback = "unknown";
            if (battle != null && battle.getWinners() != null
                    && !battle.getWinners().isEmpty() && active.playerUuid() != null) {
                fallback = containsPlayer(battle.getWinners(), active.playerUuid())
                        ? "win" : "loss";
                active.completion().recordOutcome(fallback);
            }
            if (active.completion().readyToFinalize(
                    battle == null, battle != null && battle.getEnded())) {
                finishBattle(battleId, active, fallback);
            }
        }
    }

    /**
     * Removes the namespace: "cobblemon:eevee" gives "eevee", a string ending in ':' is returned
     * whole, and null or blank gives an empty string.
     */
    private static String displaySpecies(String species) {
        int namespaceIndex = species == null ? -1 : species.indexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex + 1 < species.length()) {
            return species.substring(namespaceIndex + 1);
        }
        return species == null || species.isBlank() ? "" : species;
    }

    /**
     * Snapshot of a queued request, holding everything startPresentedBattle needs to check and
     * start the battle once dueTime passes.
     */
    private record PendingPresentation(
            LivingEntity npc,
            java.util.UUID playerUuid,
            java.util.UUID playerLeadUuid,
            String playerLeadBallId,
            CobbleTrainerData trainer,
            int roundIndex,
            long dueTime,
            java.util.UUID runId,
            BattlePresentationData presentation,
            TrainerBattlePositioningService.Anchor anchor
    ) {
    }

    /**
     * dueTick is compared with the server tick count, not the level game time used for
     * presentations.
     */
    private record PendingPokemonStart(
            BattleSessionContext activeBattle,
            CobbleTrainerData trainer,
            UUID playerLeadUuid,
            int dueTick
    ) {
    }

    private record PlayerLead(UUID pokemonUuid, String ballId) {
    }

    /**
     * Holds the server, so the recall can find the player without an NPC entity.
     */
    private record PendingRecall(
            MinecraftServer server,
            UUID playerUuid,
            Set<UUID> pokemonUuids,
            int dueTick
    ) {
    }

    /**
     * Per-battle state shared by the start paths, ticking, finalization and shutdown.
     * opponentEntities collects each temporary opponent entity that restoreNpc must discard.
     * battleId is set later for Pokémon sessions. The was* flags keep the NPC's look so it can be
     * put back.
     */
    private record BattleSessionContext(
            LivingEntity npc,
            UUID npcUuid,
            PokemonEntity opponentEntity,
            List<BattlePokemon> opponentParty,
            ConcurrentMap<UUID, PokemonEntity> opponentEntities,
            AtomicReference<UUID> battleId,
            boolean shining,
            boolean suppressNaturalDrops,
            boolean wasInvisible,
            boolean wasCustomNameVisible,
            boolean wasSilent,
            UUID playerUuid,
            Set<UUID> playerPokemonUuids,
            BattlePresentationData.AudioCue battleAudio,
            CobbleTrainerData trainer,
            int roundIndex,
            long questTicket,
            BattleSessionCompletion completion
    ) {
        static BattleSessionContext capturePokemon(
                LivingEntity npc, PokemonEntity opponentEntity, CobbleNpcData data, ServerPlayer player,
                CobbleTrainerData trainer, int roundIndex,
                BattlePresentationData.AudioCue battleAudio) {
            Entity entity = npc;
            BattleSessionContext context = new BattleSessionContext(
                    npc,
                    entity.getUUID(),
                    opponentEntity,
                    List.of(),
                    new ConcurrentHashMap<>(),
                    new AtomicReference<>(),
                    data.shining(),
                    CobbleNpcOwnedPokemonDrops.isOwned(opponentEntity.getUUID()),
                    entity.isInvisible(),
                    entity.isCustomNameVisible(),
                    entity.isSilent(),
                    player.getUUID(),
                    partyPokemonUuids(player),
                    battleAudio,
                    trainer,
                    roundIndex,
                    0L,
                    new BattleSessionCompletion());
            context.trackOpponentEntities();
            return context;
        }

        /**
         * For trainer sessions: the opponent party is copied from the battle actor keyed by the
         * NPC's UUID, drops are always suppressed, and a quest ticket is captured. Binding the
         * battle id also tracks and marks the party's entities.
         */
        static BattleSessionContext captureTrainer(
                LivingEntity npc, ServerPlayer player,
                CobbleTrainerData trainer, int roundIndex,
                BattlePresentationData.AudioCue battleAudio,
                PokemonBattle battle) {
            Entity entity = npc;
            BattleActor opponentActor = battle == null
                    ? null
                    : battle.getActor(entity.getUUID());
            List<BattlePokemon> opponentParty = opponentActor == null
                    ? List.of()
                    : List.copyOf(opponentActor.getPokemonList());
            BattleSessionContext context = new BattleSessionContext(
                    npc,
                    entity.getUUID(),
                    null,
                    opponentParty,
                    new ConcurrentHashMap<>(),
                    new AtomicReference<>(),
                    false,
                    true,
                    entity.isInvisible(),
                    entity.isCustomNameVisible(),
                    entity.isSilent(),
                    player.getUUID(),
                    partyPokemonUuids(player),
                    battleAudio,
                    trainer,
                    roundIndex,
                    TrainerQuestBridge.capture(player, trainer),
                    new BattleSessionCompletion());
            context.bindBattle(battle == null ? null : battle.getBattleId());
            return context;
        }

        /**
         * Decided by the trainer data's battle type, so sessions without trainer data count as
         * non-trainer.
         */
        boolean trainerBattle() {
            return trainer != null && "trainer".equals(trainer.battleType());
        }

        void hideNpc(ServerPlayer priorityPlayer) {
            Entity entity = npc;
            entity.setInvisible(true);
            entity.setCustomNameVisible(false);
            entity.setSilent(true);
            CobbleNpcNetworking.syncBattleHidden(npc, true, priorityPlayer);
        }

        /**
         * Tracking runs again every tick, so party entities sent out later in the battle are
         * picked up. Shining sessions emit one END_ROD particle when the entity's tick count is a
         * multiple of 8, at a random point inside its width and at least 0.5 blocks of height.
         */
        void tickEffects() {
            trackOpponentEntities();
            if (!shining || opponentEntity == null || opponentEntity.isRemoved()) {
                return;
            }
            if (opponentEntity.tickCount % 8 != 0) {
                return;
            }
            if (!(opponentEntity.level() instanceof ServerLevel world)) {
                return;
            }
            double x = opponentEntity.getX() + (world.random.nextDouble() - 0.5) * opponentEntity.getBbWidth();
            double y = opponentEntity.getY() + world.random.nextDouble() * Math.max(0.5, opponentEntity.getBbHeight());
            double z = opponentEntity.getZ() + (world.random.nextDouble() - 0.5) * opponentEntity.getBbWidth();
            world.sendParticles(ParticleTypes.END_ROD, x, y, z, 1, 0.0, 0.015, 0.0, 0.0);
        }

        void restoreNpc() {
            restoreNpc(null);
        }

        /**
         * Tracks once more first, so entities that appeared since the last tick are discarded too.
         * The NPC's look is put back only if it still exists. The finally block releases drop
         * claims and discards every tracked entity that is not a protected owned Pokémon, then
         * empties the map, so a repeat call finds nothing more to do.
         */
        void restoreNpc(ServerPlayer priorityPlayer) {
            trackOpponentEntities();
            try {
                TrainerBallPresentationService.restore(npc);
                Entity entity = npc;
                if (!entity.isRemoved()) {
                    entity.setInvisible(wasInvisible);
                    entity.setCustomNameVisible(wasCustomNameVisible);
                    entity.setSilent(wasSilent);
                    CobbleNpcNetworking.syncBattleHidden(npc, false, priorityPlayer);
                }
            } finally {
                for (PokemonEntity pokemonEntity : opponentEntities.values()) {
                    try {
                        CobbleNpcOwnedPokemonDrops.release(pokemonEntity);
                        if (!CobbleNpcTemporaryBattlePokemon.protectOwned(pokemonEntity)
                                && !pokemonEntity.isRemoved()) {
                            pokemonEntity.discard();
                        }
                    } catch (RuntimeException exception) {
                        CobbleNpcMod.LOGGER.warn(
                                "Could not discard temporary battle Pokemon {} for NPC {}",
                                pokemonEntity.getUUID(), npcUuid, exception);
                    }
                }
                opponentEntities.clear();
            }
        }

        /**
         * A null id keeps any id already set; tracking then runs again, so marks carry the new
         * battle id.
         */
        void bindBattle(UUID value) {
            if (value != null) {
                battleId.set(value);
            }
            trackOpponentEntities();
        }

        boolean ownsOpponent(UUID entityUuid) {
            return entityUuid != null && (opponentEntities.containsKey(entityUuid)
                    || (opponentEntity != null && entityUuid.equals(opponentEntity.getUUID())));
        }

        /**
         * Marks each party Pokémon with the NPC, player, battle id and drop flag, even when its
         * entity is absent, then tracks whatever entity it currently has.
         */
        private void trackOpponentEntities() {
            trackOpponentEntity(opponentEntity);
            for (BattlePokemon battlePokemon : opponentParty) {
                if (battlePokemon == null) {
                    continue;
                }
                CobbleNpcTemporaryBattlePokemon.mark(
                        battlePokemon.getEffectedPokemon(), npcUuid, playerUuid, battleId.get(),
                        suppressNaturalDrops);
                trackOpponentEntity(battlePokemon.getEntity());
            }
        }

        /**
         * Protected owned Pokémon are neither marked nor tracked, so restoreNpc never discards
         * them. putIfAbsent keeps the first instance seen for each UUID.
         */
        private void trackOpponentEntity(PokemonEntity entity) {
            if (entity == null || CobbleNpcTemporaryBattlePokemon.protectOwned(entity)) {
                return;
            }
            CobbleNpcTemporaryBattlePokemon.mark(
                    entity, npcUuid, playerUuid, battleId.get(), suppressNaturalDrops);
            if (suppressNaturalDrops) {
                CobbleNpcOwnedPokemonDrops.claim(entity);
            }
            opponentEntities.putIfAbsent(entity.getUUID(), entity);
        }
    }
}
