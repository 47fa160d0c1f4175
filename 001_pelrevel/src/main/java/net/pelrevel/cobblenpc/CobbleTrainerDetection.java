/*
 * Runs trainer encounter detection for server-side mobs, one tick at a time. tick() first services
 * any return-home dash; otherwise it advances an active chase or, on a staggered interval, picks
 * the nearest eligible player and opens a chase. Static maps keyed by NPC UUID hold chase state,
 * return state, retry times and actor-control leases, and CHASE_TARGETS holds player UUIDs so a
 * player already being chased is never picked by another NPC. A chase pauses for a reaction
 * period, then pursues the player. It hands off to the battle starter after several contact ticks,
 * or ends through finishChase, which restores speed, clears the marker and may queue a dash home.
 * register() must run so that removed mobs and server shutdown purge this state.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.dce.core.api.npc.NpcActorControl;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import noppes.npcs.entity.EntityCustomNpc;

/** Detects players for automatic trainer encounters and drives the trainer's chase and return-home dash. */
public final class CobbleTrainerDetection {

    /** Consecutive accepted ticks required before contact opens the battle. */
    private static final int CONTACT_CONFIRM_TICKS = 4;
    /** Extra distance beyond the stop distance before the contact counter resets. */
    private static final double CONTACT_HYSTERESIS = 0.5;
    /**
     * Radius in blocks around the home anchor that counts as arrival; tickReturn compares it
     * squared, so 0.5 becomes 0.25.
     */
    private static final double RETURN_ARRIVAL_DISTANCE = 0.5;
    /**
     * A return dash is abandoned this many game ticks after ReturnState.startedAt, whether or not
     * the NPC got home.
     */
    private static final long RETURN_TIMEOUT_TICKS = 1200L;
    /**
     * Delay added to NEXT_ATTEMPT after a failed chase, a deferred retry or the start of a return
     * home, so detection does not fire again at once.
     */
    private static final long FAILED_DASH_RETRY_TICKS = 100L;
    /**
     * A single modifier id is shared by movement and flying speed, so each application replaces
     * the previous dash value instead of stacking.
     */
    private static final ResourceLocation DASH_SPEED_ID = CobbleNpcMod.id("dash_speed_override");

    /**
     * Presence of an entry means the NPC is reacting to or chasing a player; ownsDetection and
     * tick read it.
     */
    private static final Map<UUID, ChaseState> CHASES = new HashMap<>();
    /**
     * NPCs dashing back to their anchor; tickReturn checks this before any detection, so a
     * returning NPC never scans for players.
     */
    private static final Map<UUID, ReturnState> RETURNS = new HashMap<>();
    /**
     * Game time before which no new scan may run for an NPC; a missing entry is read as 0, which
     * allows a scan at once.
     */
    private static final Map<UUID, Long> NEXT_ATTEMPT = new HashMap<>();
    /**
     * Player UUIDs currently targeted by any chase; acquire skips them and every chase-ending path
     * removes them.
     */
    private static final Set<UUID> CHASE_TARGETS = new HashSet<>();
    /**
     * Actor-control leases held while chasing or returning; closeControl closes and removes them,
     * and clear() closes all of them.
     */
    private static final Map<UUID, NpcActorControl.Lease> CONTROL_LEASES = new HashMap<>();
    private static boolean registered;

    private CobbleTrainerDetection() {}

    /** Installs the listeners once; forgets mobs leaving a server level and clears transient state on shutdown. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            // Only server-side mob removals matter, because all state here is built from server
            // ticks on Mob instances.
            if (!(event.getLevel() instanceof ServerLevel) || !(event.getEntity() instanceof Mob mob)) {
                return;
            }
            forget(mob.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clear());
    }

    /** Runs a pending return-home dash, an active chase, or a new detection attempt. */
    public static void tick(LivingEntity npc) {
        // Later code casts to Mob for navigation and attributes, so other living entities are
        // ignored.
        if (!(npc instanceof Mob)) {
            return;
        }
        if (!(npc.level() instanceof ServerLevel world)) {
            return;
        }
        UUID npcUuid = npc.getUUID();
        // A removed NPC has every trace purged, including the player's movement lock and the
        // lease.
        if (npc.isRemoved()) {
            forget(npcUuid);
            return;
        }
        // While a return dash is running, it consumes the tick. tickReturn returns false when
        // there is no return or one has just ended, so detection can go on in the same tick.
        if (tickReturn(world, npcUuid, npc)) {
            return;
        }
        ChaseState state = CHASES.get(npcUuid);
        // Without a chase and without a battle profile the retry timer is dropped. An existing
        // chase continues here, so that the trainer checks below can end it.
        if (state == null && !CobbleApplyBindingStore.hasBattleProfile(npc)) {
            NEXT_ATTEMPT.remove(npcUuid);
            return;
        }
        CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(npc);
        if (CustomNpcIntegration.isLoaded() && npc instanceof EntityCustomNpc customNpc) {
            TrainerBallPresentationService.repairLegacyResidue(customNpc, trainer);
        }
        // A disabled trainer or a non-"trainer" battle type ends any chase without a return home.
        if (!trainer.enabled() || !"trainer".equals(trainer.battleType())) {
            stopChase(npcUuid, npc, false);
            return;
        }
        CobbleTrainerOptions.Trigger trigger = trainer.options().trigger();
        // Interaction-triggered trainers never detect automatically, so any running chase is
        // ended, returning home if configured.
        if ("interaction".equals(trigger.mode())) {
            stopChase(npcUuid, npc, trainer.options().chase().returnHome());
            return;
        }
        if (!isAutomaticEncounterNpcVisible(npc)) {
            stopChase(npcUuid, npc, trainer.options().chase().returnHome());
            return;
        }
        // A reservation by the battle starter ends the chase with no return and no retry delay.
        if (CobbleNpcBattleStarter.isNpcReserved(npcUuid)) {
            finishChase(npcUuid, npc, false, false);
            return;
        }
        if (state != null) {
            tickChase(world, npc, trainer, state);
            return;
        }
        int interval = trigger.checkIntervalTicks();
        // Scans are staggered per NPC by its UUID hash; floorMod keeps negative hashes in range.
        // For example, with interval 20, tickCount 7 and hash -3, floorMod(4, 20) is 4, so no scan
        // happens. The interval must be positive, because zero makes floorMod throw
        // ArithmeticException.
        if (Math.floorMod(npc.tickCount + npcUuid.hashCode(), interval) != 0) {
            return;
        }
        long nextAttempt = NEXT_ATTEMPT.getOrDefault(npcUuid, 0L);
        if (world.getGameTime() < nextAttempt) {
            return;
        }
        // The old gate is dropped before scanning. A failed lease below therefore leaves no delay,
        // and the next interval tick tries again.
        NEXT_ATTEMPT.remove(npcUuid);
        ServerPlayer target = acquire(world, npc, trainer, trigger);
        if (target == null) {
            return;
        }
        // A lease is needed only for NPCs with an actor extension; if none can be acquired, the
        // attempt is abandoned this tick.
        if (NpcActorRegistry.extension(npc).isPresent()) {
            NpcActorControl.Lease lease = NpcActorControl.acquire(npc, "cobble_npc:trainer_detection", 200).orElse(null);
            if (lease == null) {
                return;
            }
            CONTROL_LEASES.put(npcUuid, lease);
        }
        // Sets the earliest next scan to at least 40 ticks ahead: interval 10 gives +40, interval
        // 60 gives +60. finishChase may push this later.
        NEXT_ATTEMPT.put(npcUuid, world.getGameTime() + Math.max(40, trigger.checkIntervalTicks()));
        // Home is captured before any movement. It serves as the return target and as the anchor
        // passed to the battle starter.
        TrainerBattlePositioningService.Anchor anchor = TrainerBattlePositioningService.captureHome(npc);
        CobbleTrainerOptions.DetectionFeedback feedback = trainer.options().detectionFeedback();
        ChaseState next = new ChaseState(anchor, target.getUUID(), world.getGameTime(),
            world.getGameTime() + feedback.reactionTicks());
        CHASES.put(npcUuid, next);
        CHASE_TARGETS.add(target.getUUID());
        // The optional player lock is released by finishChase, forget or startDetectedBattle.
        if (trigger.lockMovementUntilBattle()) {
            TrainerEncounterMovementLock.acquire(target, npc);
        }
        CobbleNpcNetworking.beginDetectionFeedback(npc, target, feedback);
        // Running the first chase tick now stops the NPC's navigation in the same tick the
        // reaction phase begins.
        tickChase(world, npc, trainer, next);
    }

    /**
     * Renews the lease, validates the target, enforces timeout and distance, then runs the
     * reaction pause or the pursuit with contact confirmation and throttled re-pathing.
     */
    private static void tickChase(ServerLevel world, LivingEntity npc, CobbleTrainerData trainer, ChaseState state) {
        UUID npcUuid = npc.getUUID();
        NpcActorControl.Lease lease = CONTROL_LEASES.get(npcUuid);
        // Losing the lease ends the chase with a retry delay and no return home.
        if (lease != null && !lease.renew(200)) {
            finishChase(npcUuid, npc, false, true);
            return;
        }
        CobbleTrainerOptions.Chase chase = trainer.options().chase();
        // The target is null when the player is offline. isAutoDetectable is checked first, so
        // target.level() is never reached on null, and failChase logs it as missing.
        ServerPlayer target = world.getServer().getPlayerList().getPlayer(state.playerUuid);
        // The timeout counts only the chasing phase, from phaseStartedAt, which is reset when
        // pursuit begins.
        boolean timedOut = state.phase == DetectionPhase.CHASING
            && world.getGameTime() - state.phaseStartedAt >= chase.durationTicks();
        if (!isAutomaticEncounterNpcVisible(npc)
            || !isAutoDetectable(target) || target.level() != world
            || BattleRegistry.getBattleByParticipatingPlayer(target) != null
            || CobbleNpcBattleStarter.isPlayerReserved(target.getUUID())
            || !canAutoChallenge(target, npc, trainer)) {
            failChase(world, npcUuid, npc, target, chase.returnHome(),
                ChaseEndReason.INVALID_TARGET);
            return;
        }
        double distanceSquared = npc.distanceToSqr(target);
        // maxDistance is compared squared and only while chasing; for example, a maxDistance of 24
        // allows up to 576.
        boolean tooFarFromTarget = chase.enabled()
            && state.phase == DetectionPhase.CHASING
            && distanceSquared > chase.maxDistance() * chase.maxDistance();
        // Timeout is checked before distance, so TIMEOUT is the reported reason when both apply.
        if (timedOut) {
            failChase(world, npcUuid, npc, target, chase.returnHome(), ChaseEndReason.TIMEOUT);
            return;
        }
        if (tooFarFromTarget) {
            failChase(world, npcUuid, npc, target, chase.returnHome(), ChaseEndReason.MAX_DISTANCE);
            return;
        }
        // During reaction the NPC is held still until reactionEndsAt. The marker is then cleared,
        // and either the battle opens at once (chase disabled) or pursuit starts.
        if (state.phase == DetectionPhase.REACTING) {
            ((Mob) npc).getNavigation().stop();
            if (world.getGameTime() < state.reactionEndsAt) {
                return;
            }
            CobbleNpcNetworking.clearDetectionMarker(npc, target);
            if (!chase.enabled()) {
                startDetectedBattle(target, npc, state);
                return;
            }
            state.phase = DetectionPhase.CHASING;
            state.phaseStartedAt = world.getGameTime();
        } else if (!chase.enabled()) {
            startDetectedBattle(target, npc, state);
            return;
        }
        TrainerMovementControl.allow(lease);
        // appliedWalkingSpeed starts at -1, so the first pursuit tick always applies speed;
        // afterwards it is reapplied only when the configured value changes.
        if (state.appliedWalkingSpeed != chase.walkingSpeed()) {
            applyDashSpeed((Mob) npc, chase.walkingSpeed());
            state.appliedWalkingSpeed = chase.walkingSpeed();
        }
        // Recorded each tick so finishChase can reuse it for the return dash.
        state.appliedNavigationSpeed = chase.navigationSpeedMultiplier();
        // Contact requires CONTACT_CONFIRM_TICKS accepted ticks within stopDistance. The counter
        // resets only beyond stopDistance plus the hysteresis. With a stopDistance of 2, ticks
        // within 2 count, ticks between 2 and 2.5 hold the count, and ticks beyond 2.5 reset it.
        if (distanceSquared <= chase.stopDistance() * chase.stopDistance()) {
            ((Mob) npc).getNavigation().stop();
            if (++state.contactTicks >= CONTACT_CONFIRM_TICKS) {
                startDetectedBattle(target, npc, state);
            }
            return;
        }
        double resetDistance = chase.stopDistance() + CONTACT_HYSTERESIS;
        if (distanceSquared > resetDistance * resetDistance) {
            state.contactTicks = 0;
        }
        Vec3 targetPosition = target.position();
        // The path is refreshed when 5 ticks have passed, when there is no previous target, or
        // when the player has moved at least 0.5 blocks (0.25 squared).
        if (world.getGameTime() >= state.nextNavigationAt
            || state.lastNavigationTarget == null
            || state.lastNavigationTarget.distanceToSqr(targetPosition) >= 0.25) {
            ((Mob) npc).getNavigation().moveTo(target, state.appliedNavigationSpeed);
            state.lastNavigationTarget = targetPosition;
            state.nextNavigationAt = world.getGameTime() + 5L;
        }
    }

    /**
     * Returns true while a return dash is underway, which makes tick skip detection, and false
     * otherwise.
     */
    private static boolean tickReturn(ServerLevel world, UUID npcUuid, LivingEntity npc) {
        ReturnState state = RETURNS.get(npcUuid);
        if (state == null) {
            return false;
        }
        Mob mob = (Mob) npc;
        NpcActorControl.Lease lease = CONTROL_LEASES.get(npcUuid);
        // A lost lease drops the return and the lease entry and restores normal speed. Returning
        // false lets detection run in the same tick.
        if (lease != null && !lease.renew(200)) {
            RETURNS.remove(npcUuid);
            CONTROL_LEASES.remove(npcUuid);
            clearDashSpeed(mob);
            return false;
        }
        double arrivalDistanceSquared = RETURN_ARRIVAL_DISTANCE * RETURN_ARRIVAL_DISTANCE;
        boolean arrived = mob.position().distanceToSqr(state.home()) <= arrivalDistanceSquared;
        boolean timedOut = world.getGameTime() - state.startedAt() >= RETURN_TIMEOUT_TICKS;
        // On arrival or timeout the NPC is stopped, its speed restored and its control lease
        // closed.
        if (arrived || timedOut) {
            RETURNS.remove(npcUuid);
            mob.getNavigation().stop();
            clearDashSpeed(mob);
            closeControl(npcUuid);
            return false;
        }
        // The dash modifier is replaced every tick while returning.
        applyDashSpeed(mob, state.walkingSpeed());
        Vec3 home = state.home();
        // Re-paths home every 10 ticks, offset per NPC by its UUID hash.
        if (Math.floorMod(world.getGameTime() + npcUuid.hashCode(), 10L) == 0L) {
            mob.getNavigation().moveTo(home.x, home.y, home.z, state.navigationSpeed());
        }
        return true;
    }

    /**
     * Returns the nearest eligible player in range, or null if there is none.
     */
    private static ServerPlayer acquire(ServerLevel world, LivingEntity npc, CobbleTrainerData trainer,
        CobbleTrainerOptions.Trigger trigger) {
        if (!isAutomaticEncounterNpcVisible(npc)) {
            return null;
        }
        // Vision mode uses visionDistance as its range; every other mode uses radius.
        double range = "vision".equals(trigger.mode()) ? trigger.visionDistance() : trigger.radius();
        double rangeSquared = range * range;
        // Only radius mode skips the sight check; every other mode also needs visibleTo. Ties in
        // distance go to whichever player the stream yields first.
        return world.getPlayers(player -> isAutoDetectable(player)
                && player.distanceToSqr(npc) <= rangeSquared
                && BattleRegistry.getBattleByParticipatingPlayer(player) == null
                && !CobbleNpcBattleStarter.isPlayerReserved(player.getUUID())
                && !isChaseTargeted(player.getUUID())
                && !CobbleTrainerEncounterDialogue.hasOpenDialogue(player.getUUID())
                && canAutoChallenge(player, npc, trainer)
                && ("radius".equals(trigger.mode()) || visibleTo(npc, player, trigger)))
            .stream()
            .min(Comparator.comparingDouble(player -> player.distanceToSqr(npc)))
            .orElse(null);
    }

    private static boolean isAutoDetectable(ServerPlayer player) {
        // Null-safe: an offline target reaches here as null and is rejected. Creative and
        // spectator players are never detected.
        return player != null && player.isAlive() && !player.isRemoved()
            && !player.isCreative() && !player.isSpectator();
    }

    private static boolean isAutomaticEncounterNpcVisible(LivingEntity npc) {
        return npc != null && npc.isAlive() && !npc.isRemoved()
            && !CobbleNpcLifecycle.hidden(npc) && !npc.isInvisible();
    }

    private static boolean isChaseTargeted(UUID playerUuid) {
        return playerUuid != null && CHASE_TARGETS.contains(playerUuid);
    }

    /**
     * Rejects players awaiting recovery, on cooldown, without an available Pokémon, or past the
     * trainer's challenge limit. It then applies the conditions of the round selected by the
     * player's clear count.
     */
    private static boolean canAutoChallenge(ServerPlayer player, LivingEntity npc, CobbleTrainerData trainer) {
        CobbleTrainerProgressStore.Progress progress = CobbleTrainerProgressStore.get(player, npc.getUUID());
        if (TrainerRecoveryService.pending(player.getUUID())
            || TrainerBattleCooldowns.remaining(player, npc, trainer.options().cooldown()) > 0L
            || !CobbleNpcBattleStarter.hasAvailablePlayerPokemon(player)
            || !trainer.canChallenge(progress.clearCount())) {
            return false;
        }
        int roundIndex = trainer.roundIndex(progress.clearCount());
        return CobbleTrainerRuleEngine.conditionsPass(player, npc, trainer.round(roundIndex).conditions());
    }

    /**
     * Optional line of sight, then a cone test. The dot product of the unit view and eye-to-eye
     * vectors must be at least cos(visionAngle). An angle of 60 gives a threshold of 0.5, which
     * accepts players up to 60 degrees to either side of the view direction.
     */
    private static boolean visibleTo(LivingEntity npc, ServerPlayer player, CobbleTrainerOptions.Trigger trigger) {
        if (trigger.requireLineOfSight() && !npc.hasLineOfSight(player)) {
            return false;
        }
        Vec3 forward = npc.getViewVector(1f).normalize();
        Vec3 direction = player.getEyePosition().subtract(npc.getEyePosition()).normalize();
        double threshold = Math.cos(Math.toRadians(trigger.visionAngle()));
        return forward.dot(direction) >= threshold;
    }

    private static void stopChase(UUID npcUuid, LivingEntity npc, boolean returnHome) {
        finishChase(npcUuid, npc, returnHome, false);
    }

    /**
     * Overwrites any existing retry time with now plus FAILED_DASH_RETRY_TICKS, even if the
     * existing time was later.
     */
    static void deferEncounterRetry(LivingEntity npc) {
        if (!npc.isRemoved()) {
            NEXT_ATTEMPT.put(npc.getUUID(),
                npc.level().getGameTime() + FAILED_DASH_RETRY_TICKS);
        }
    }

    /** Defers the next encounter attempt and, if the chase is configured to, sends the trainer back home. */
    static void cancelEncounterDialogue(LivingEntity npc,
        TrainerBattlePositioningService.Anchor anchor) {
        // The retry delay is applied before the return checks, so it holds even when no lease can
        // be acquired and the NPC stays put.
        if (npc.isRemoved()) {
            return;
        }
        deferEncounterRetry(npc);
        CobbleTrainerOptions.Chase chase = CobbleApplyBindingStore
            .resolveTrainer(npc).options().chase();
        if (chase.enabled() && chase.returnHome() && anchor != null) {
            if (NpcActorRegistry.extension(npc).isPresent()) {
                NpcActorControl.Lease lease = NpcActorControl.acquire(npc,
                    "cobble_npc:trainer_detection", 200).orElse(null);
                if (lease == null) {
                    return;
                }
                TrainerMovementControl.allow(lease);
                CONTROL_LEASES.put(npc.getUUID(), lease);
            }
            Vec3 home = anchor.position();
            applyDashSpeed((Mob) npc, chase.walkingSpeed());
            RETURNS.put(npc.getUUID(), new ReturnState(home, chase.walkingSpeed(),
                chase.navigationSpeedMultiplier(), npc.level().getGameTime()));
            ((Mob) npc).getNavigation().moveTo(home.x, home.y, home.z,
                chase.navigationSpeedMultiplier());
        }
    }

    /**
     * Ends the chase with a retry delay. The player sees an action-bar message only for TIMEOUT or
     * MAX_DISTANCE, and only if still online in this level.
     */
    private static void failChase(ServerLevel world, UUID npcUuid, LivingEntity npc,
        ServerPlayer target, boolean returnHome, ChaseEndReason reason) {
        finishChase(npcUuid, npc, returnHome, true);
        CobbleNpcMod.LOGGER.debug("Trainer dash failed npc={} player={} reason={}",
            npcUuid, target == null ? "missing" : target.getUUID(), reason);
        if (target != null && !target.isRemoved() && target.level() == world
            && (reason == ChaseEndReason.TIMEOUT || reason == ChaseEndReason.MAX_DISTANCE)) {
            target.displayClientMessage(
                Component.translatable("message.cobble_npc.battle.dash_failed"), true);
        }
    }

    /** Whether the given player is the target of this NPC's current detection. */
    static boolean ownsDetection(UUID playerId, UUID npcId) {
        // True during both the reaction and chasing phases.
        ChaseState state = CHASES.get(npcId);
        return state != null && playerId.equals(state.playerUuid());
    }

    /**
     * Ends the chase while keeping the player's movement lock, then asks the battle starter to
     * begin. The finally block releases the lock unless a pending encounter now holds it, even if
     * the start throws.
     */
    private static void startDetectedBattle(ServerPlayer target, LivingEntity npc, ChaseState state) {
        UUID npcId = npc.getUUID();
        boolean pending = false;
        try {
            finishChase(npcId, npc, false, false, true);
            CobbleNpcBattleStarter.tryStartDetected(target, npc, state.anchor());
            pending = TrainerEncounterMovementLock.hasPendingEncounter(
                state.playerUuid(), npcId);
        } finally {
            if (!pending) {
                TrainerEncounterMovementLock.release(state.playerUuid(), npcId);
            }
        }
    }

    private static void finishChase(UUID npcUuid, LivingEntity npc,
        boolean returnHome, boolean retryDelay) {
        finishChase(npcUuid, npc, returnHome, retryDelay, false);
    }

    private static void finishChase(UUID npcUuid, LivingEntity npc,
        boolean returnHome, boolean retryDelay, boolean startingBattle) {
        // Does nothing when no chase exists, so repeated calls are harmless; any return or lease
        // is then left as it is.
        ChaseState state = CHASES.remove(npcUuid);
        if (state == null) {
            return;
        }
        // When a battle is being started, the caller decides whether to release the movement lock.
        if (!startingBattle) {
            TrainerEncounterMovementLock.release(state.playerUuid(), npcUuid);
        }
        CHASE_TARGETS.remove(state.playerUuid());
        ServerPlayer target = npc.level() instanceof ServerLevel world
            ? world.getServer().getPlayerList().getPlayer(state.playerUuid()) : null;
        CobbleNpcNetworking.clearDetectionMarker(npc, target);
        Mob mob = (Mob) npc;
        mob.getNavigation().stop();
        // The retry delay is skipped for removed NPCs, because forget will clear their entries.
        if (retryDelay && !npc.isRemoved()) {
            NEXT_ATTEMPT.put(npcUuid, npc.level().getGameTime() + FAILED_DASH_RETRY_TICKS);
        }
        // An appliedWalkingSpeed below zero means pursuit never began, so the NPC never left home;
        // speed and lease are cleaned up instead of starting a return.
        if (!returnHome || npc.isRemoved() || state.appliedWalkingSpeed < 0) {
            RETURNS.remove(npcUuid);
            clearDashSpeed(mob);
            closeControl(npcUuid);
            return;
        }
        Vec3 home = state.anchor().position();
        applyDashSpeed(mob, state.appliedWalkingSpeed);
        RETURNS.put(npcUuid, new ReturnState(home, state.appliedWalkingSpeed,
            state.appliedNavigationSpeed, npc.level().getGameTime()));
        mob.getNavigation().moveTo(home.x, home.y, home.z, state.appliedNavigationSpeed);
        // max keeps any later retry time already set, while guaranteeing at least
        // FAILED_DASH_RETRY_TICKS from now.
        NEXT_ATTEMPT.put(npcUuid, Math.max(NEXT_ATTEMPT.getOrDefault(npcUuid, 0L),
            npc.level().getGameTime() + FAILED_DASH_RETRY_TICKS));
    }

    /** Overrides movement and flying speed with values derived from the configured walking speed. */
    private static void applyDashSpeed(Mob mob, int walkingSpeed) {
        // A walking speed of 6 gives movement 0.3 and flying 0.6.
        applyDashAttribute(mob.getAttribute(Attributes.MOVEMENT_SPEED), walkingSpeed / 20d);
        applyDashAttribute(mob.getAttribute(Attributes.FLYING_SPEED), walkingSpeed / 10d);
    }

    /**
     * The modifier adds the difference between target and base, so with no other modifiers the
     * final value equals the target. For example, base 0.25 and target 0.3 give +0.05. Removing
     * the old modifier first replaces any earlier dash value.
     */
    private static void applyDashAttribute(AttributeInstance attribute, double baseValue) {
        if (attribute == null) {
            return;
        }
        attribute.removeModifier(DASH_SPEED_ID);
        attribute.addTransientModifier(new AttributeModifier(DASH_SPEED_ID,
            baseValue - attribute.getBaseValue(), AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Either attribute may be missing on a mob, so each is checked for null.
     */
    private static void clearDashSpeed(Mob mob) {
        AttributeInstance movement = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance flying = mob.getAttribute(Attributes.FLYING_SPEED);
        if (movement != null) {
            movement.removeModifier(DASH_SPEED_ID);
        }
        if (flying != null) {
            flying.removeModifier(DASH_SPEED_ID);
        }
    }

    /**
     * Full purge for a removed NPC. The chased player's lock and target entry are released, since
     * no further tick will run for this NPC.
     */
    private static void forget(UUID npcUuid) {
        ChaseState chase = CHASES.remove(npcUuid);
        if (chase != null) {
            TrainerEncounterMovementLock.release(chase.playerUuid(), npcUuid);
            CHASE_TARGETS.remove(chase.playerUuid());
        }
        RETURNS.remove(npcUuid);
        NEXT_ATTEMPT.remove(npcUuid);
        closeControl(npcUuid);
    }

    /**
     * Leases are closed before their map is cleared. All movement locks are dropped globally.
     */
    static void clear() {
        TrainerEncounterMovementLock.clear();
        for (NpcActorControl.Lease lease : CONTROL_LEASES.values()) {
            lease.close();
        }
        CONTROL_LEASES.clear();
        CHASES.clear();
        RETURNS.clear();
        NEXT_ATTEMPT.clear();
        CHASE_TARGETS.clear();
    }

    private static void closeControl(UUID npcUuid) {
        NpcActorControl.Lease lease = CONTROL_LEASES.remove(npcUuid);
        if (lease != null) {
            lease.close();
        }
    }

    /**
     * REACTING holds the NPC still until reactionEndsAt; CHASING pursues the player until contact,
     * timeout or distance loss.
     */
    private enum DetectionPhase { REACTING, CHASING }

    /** Why a chase ended without starting a battle. */
    private enum ChaseEndReason { INVALID_TARGET, TIMEOUT, MAX_DISTANCE }

    private static final class ChaseState {
        private final TrainerBattlePositioningService.Anchor anchor;
        private final UUID playerUuid;
        /**
         * Game time at which the reaction pause ends; it is fixed at detection.
         */
        private final long reactionEndsAt;
        private DetectionPhase phase = DetectionPhase.REACTING;
        private long phaseStartedAt;
        /**
         * Accepted contact ticks; it reaches CONTACT_CONFIRM_TICKS to open the battle.
         */
        private int contactTicks;
        /**
         * -1 until pursuit applies a speed; finishChase reads a negative value as meaning the NPC
         * never moved.
         */
        private int appliedWalkingSpeed = -1;
        /**
         * Navigation multiplier used for pursuit and reused for the return dash; it is 1 until
         * pursuit records the configured value.
         */
        private double appliedNavigationSpeed = 1d;
        /**
         * Player position at the last path request, used to detect when the player has moved
         * enough to re-path.
         */
        private Vec3 lastNavigationTarget;
        private long nextNavigationAt;

        private ChaseState(TrainerBattlePositioningService.Anchor anchor, UUID playerUuid,
            long phaseStartedAt, long reactionEndsAt) {
            this.anchor = anchor;
            this.playerUuid = playerUuid;
            this.phaseStartedAt = phaseStartedAt;
            this.reactionEndsAt = reactionEndsAt;
        }

        private TrainerBattlePositioningService.Anchor anchor() {
            return anchor;
        }

        private UUID playerUuid() {
            return playerUuid;
        }
    }

    /**
     * Snapshot of the home point, speeds and start time for a return dash; startedAt drives
     * RETURN_TIMEOUT_TICKS.
     */
    private record ReturnState(Vec3 home, int walkingSpeed, double navigationSpeed,
        long startedAt) {}
}
