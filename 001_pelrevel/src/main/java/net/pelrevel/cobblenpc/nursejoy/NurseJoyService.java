/*
 * Links NPCs to Cobblemon healing machines and runs a server-side healing routine for them. A
 * player with edit rights starts a timed link on an NPC and then uses a healing machine to bind
 * the two. Later, interacting with the NPC starts a session that walks it to a free tile beside
 * the machine, activates the machine for the player's party while the NPC faces it, and then walks
 * it back to its starting spot and facing. Each session is indexed by NPC, player and machine so
 * none can be in two sessions, and release removes all three entries. register must run first to
 * hook the block, tick and shutdown events.
 */
package net.pelrevel.cobblenpc.nursejoy;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.block.entity.HealingMachineBlockEntity;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.cobblenpc.TrainerBattleNpcLockService;
import net.pelrevel.cobblenpc.mixin.MobEntityGoalSelectorAccessor;
import net.pelrevel.cobblenpc.platform.event.PlayerBlockBreakEvents;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.cobblenpc.platform.event.UseBlockCallback;
import net.pelrevel.dce.core.api.npc.NpcActorControl;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class NurseJoyService {
    /**
     * 1200 ticks, which is one minute at the usual 20 ticks per second; checked inclusively
     * against the server tick count.
     */
    private static final int LINK_TIMEOUT_TICKS = 20 * 60;
    /**
     * 240 ticks allowed in MOVING before the NPC gives up and returns; elapsed time is counted
     * from phaseStartedAt.
     */
    private static final int MOVE_TIMEOUT_TICKS = 12 * 20;
    /**
     * WORKING lasts at least 50 ticks even when the machine finishes earlier.
     */
    private static final int WORK_MINIMUM_TICKS = 50;
    /**
     * Serves both as the WORKING cutoff and as the lease length passed to acquire and to each
     * per-tick renew.
     */
    private static final int WORK_TIMEOUT_TICKS = 10 * 20;
    /**
     * After 240 ticks in RETURNING the NPC is teleported to its origin instead of walking.
     */
    private static final int RETURN_TIMEOUT_TICKS = 12 * 20;
    /**
     * Kept squared so the check compares against distanceToSqr without a square root: arrival
     * means within 1.5 blocks of the origin.
     */
    private static final double RETURN_ARRIVAL_DISTANCE_SQUARED = 1.5 * 1.5;
    private static final double NAVIGATION_SPEED = 0.9;
    /**
     * Per-tick turn limits for the pose fields; for example, a body yaw 90 degrees off target
     * needs 30 ticks at 3 degrees per tick, while the head needs 18 at 5.
     */
    private static final float BODY_TURN_DEGREES_PER_TICK = 3.0F;
    private static final float HEAD_TURN_DEGREES_PER_TICK = 5.0F;
    private static final float PITCH_TURN_DEGREES_PER_TICK = 2.5F;
    /**
     * Facing restoration ends once all four angles are within this many degrees of the saved
     * origin values.
     */
    private static final float RESTORE_TOLERANCE_DEGREES = 0.5F;
    /**
     * Keyed by player UUID, so each player holds at most one pending link and a new beginLink
     * replaces the old one.
     */
    private static final Map<UUID, PendingLink> PENDING_LINKS = new HashMap<>();
    /**
     * This map and the next two hold the same HealingSession object under different keys; release
     * removes each entry only while it still points at that session.
     */
    private static final Map<UUID, HealingSession> ACTIVE_BY_NPC = new HashMap<>();
    private static final Map<UUID, HealingSession> ACTIVE_BY_PLAYER = new HashMap<>();
    private static final Map<MachineKey, HealingSession> ACTIVE_BY_MACHINE = new HashMap<>();
    /**
     * Guards register so the event hooks are added only once.
     */
    private static boolean registered;

    private NurseJoyService() {
    }

    /**
     * Idempotent; later calls return at once because of the registered flag.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Only server-side uses by a ServerPlayer on a block holding a healing machine are routed
        // here; everything else returns PASS so normal block handling continues.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.isClientSide || !(player instanceof ServerPlayer serverPlayer)
                    || !(world instanceof ServerLevel serverWorld)) {
                return InteractionResult.PASS;
            }
            BlockEntity blockEntity = world.getBlockEntity(hitResult.getBlockPos());
            if (blockEntity instanceof HealingMachineBlockEntity healer)
                return onUseHealingMachine(serverPlayer, serverWorld, hitResult.getBlockPos(), healer, hand);
            return InteractionResult.PASS;
        });
        // Runs after the block is broken and only when the broken block carried a healing machine,
        // so its link can be dropped.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (world instanceof ServerLevel serverWorld && blockEntity instanceof HealingMachineBlockEntity)
                onHealingMachineBroken(serverWorld, pos);
        });
        ServerTickEvents.END_SERVER_TICK.register(NurseJoyService::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> reset());
    }

    /**
     * Requires edit rights and proximity, an enabled binding and an NPC not in a session. The
     * pending link stores the NPC's dimension, its configured machine range and an expiry of the
     * current tick plus 1200, and the client is switched into mapping mode with the NPC id and
     * range.
     */
    public static boolean beginLink(ServerPlayer player, LivingEntity npc) {
        if (!editable(player, npc))
            return false;
        NurseJoyBinding binding = CobbleApplyBindingStore.resolveNurseJoy(npc);
        if (!binding.enabled()) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.enable_first"), true);
            return false;
        }
        if (isBusyNpc(npc.getUUID())) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.busy"), true);
            return false;
        }
        // The cast holds because editable has already required the NPC to be in the server
        // player's level.
        String dimension = dimensionId((ServerLevel) npc.level());
        int maxMachineDistance = binding.document().maxMachineDistance();
        PENDING_LINKS.put(player.getUUID(), new PendingLink(npc.getUUID(), dimension,
                player.getServer().getTickCount() + LINK_TIMEOUT_TICKS, maxMachineDistance));
        NurseJoyNetworking.sendMappingState(player, true, npc.getId(), LINK_TIMEOUT_TICKS, maxMachineDistance);
        player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.link_started"), false);
        return true;
    }

    /**
     * Expiry is inclusive: a link expiring at tick T is still valid at T, and at T+1 it is
     * cancelled here as a side effect of the query.
     */
    public static boolean hasPendingLink(ServerPlayer player) {
        if (player == null)
            return false;
        PendingLink pending = PENDING_LINKS.get(player.getUUID());
        if (pending == null)
            return false;
        if (player.getServer().getTickCount() <= pending.expiresAtTick())
            return true;
        cancelLink(player);
        return false;
    }

    /**
     * The mapping-off state is sent only if a link was actually removed, so repeated calls don't
     * resend it.
     */
    public static void cancelLink(ServerPlayer player) {
        if (player == null)
            return;
        if (PENDING_LINKS.remove(player.getUUID()) != null)
            NurseJoyNetworking.sendMappingState(player, false, -1, 0, 16);
    }

    /**
     * Refuses while the NPC is in a session; otherwise reads the binding, applies the new flag,
     * writes it back and syncs actor data.
     */
    public static boolean setEnabled(ServerPlayer player, LivingEntity npc, boolean enabled) {
        if (!editable(player, npc))
            return false;
        UUID npcUuid = npc.getUUID();
        if (isBusyNpc(npcUuid)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.busy"), true);
            return false;
        }
        NurseJoyBinding.fromNpc(npc).withEnabled(enabled).saveToNpc(npc);
        CobbleNpcActorData.sync(npc);
        player.displayClientMessage(Component.translatable(enabled
                ? "message.cobble_npc.nursejoy.enabled" : "message.cobble_npc.nursejoy.disabled"), true);
        return true;
    }

    /**
     * Clears the NPC's entry in the persistent link state and the healer in its own binding, and
     * also ends any pending link the calling player had open.
     */
    public static boolean unlink(ServerPlayer player, LivingEntity npc) {
        if (!editable(player, npc))
            return false;
        UUID npcUuid = npc.getUUID();
        if (isBusyNpc(npcUuid)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.busy"), true);
            return false;
        }
        NurseJoyLinkState.get(player.getServer()).unlinkNpc(npcUuid);
        cancelLink(player);
        NurseJoyBinding.fromNpc(npc).withoutHealer().saveToNpc(npc);
        CobbleNpcActorData.sync(npc);
        player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.unlinked"), true);
        return true;
    }

    /**
     * Public entry for a player interacting with an NPC; all checks live in startHealing.
     */
    public static void interact(ServerPlayer player, LivingEntity npc) {
        startHealing(player, npc);
    }

    public static boolean isBusyNpc(UUID npcUuid) {
        return npcUuid != null && ACTIVE_BY_NPC.containsKey(npcUuid);
    }

    /**
     * MachineKey pairs the dimension id with the packed long position, so a fresh key compares
     * equal to the stored one.
     */
    public static boolean isBusyMachine(String dimension, BlockPos pos) {
        return dimension != null && pos != null && ACTIVE_BY_MACHINE.containsKey(new MachineKey(dimension, pos.asLong()));
    }

    /**
     * An expired pending link consumes the click with a message. Otherwise NurseJoyMappingPolicy
     * picks an outcome from four flags: pending link, sneaking, machine already owned, and editor
     * tool in hand. Only PASS lets the machine's own use happen; every other outcome returns
     * SUCCESS.
     */
    private static InteractionResult onUseHealingMachine(ServerPlayer player, ServerLevel world, BlockPos pos,
            HealingMachineBlockEntity healer, InteractionHand hand) {
        PendingLink pending = PENDING_LINKS.get(player.getUUID());
        if (pending != null && player.getServer().getTickCount() > pending.expiresAtTick()) {
            cancelLink(player);
            message(player, "message.cobble_npc.nursejoy.link_expired");
            return InteractionResult.SUCCESS;
        }
        String dimension = dimensionId(world);
        UUID owner = NurseJoyLinkState.get(player.getServer()).owner(dimension, pos);
        NurseJoyMappingPolicy.Decision decision = NurseJoyMappingPolicy.decide(
                pending != null, player.isShiftKeyDown(), owner != null, isHoldingDochiCore(player, hand));
        switch (decision) {
            case BIND -> bindPending(player, world, pos, healer, pending);
            case REQUIRE_SHIFT -> message(player, "message.cobble_npc.nursejoy.shift_required");
            // A mapped machine blocks direct use: the player is told it is busy if a healing or
            // session is running, otherwise that it is mapped.
            case BLOCK_MAPPED_MACHINE -> {
                if (healer.isInUse() || isBusyMachine(dimension, pos)) {
                    message(player, "message.cobble_npc.nursejoy.busy");
                } else {
                    message(player, "message.cobble_npc.nursejoy.machine_mapped");
                }
            }
            case PASS -> { return InteractionResult.PASS; }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Cancels the pending link first, so every failure below also ends mapping mode and the player
     * must start a new link. The checks run in order: same dimension, NPC still loaded and
     * editable, machine within range, machine idle, a free adjacent tile, and a successful
     * link-state bind. Only after all of them is the healer written into the NPC's binding.
     */
    private static void bindPending(ServerPlayer player, ServerLevel world, BlockPos pos,
            HealingMachineBlockEntity healer, PendingLink pending) {
        cancelLink(player);
        String dimension = dimensionId(world);
        if (!dimension.equals(pending.dimension())) {
            message(player, "message.cobble_npc.nursejoy.same_dimension_required");
            return;
        }
        // The NPC is looked up by UUID in the machine's level; if it is not loaded there the link
        // target is reported missing.
        Entity entity = world.getEntity(pending.npcUuid());
        if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc) || !editable(player, npc)) {
            message(player, "message.cobble_npc.nursejoy.link_target_missing");
            return;
        }
        if (!withinMachineDistance(entity, pos, pending.maxMachineDistance())) {
            message(player, "message.cobble_npc.nursejoy.machine_too_far", pending.maxMachineDistance());
            return;
        }
        if (healer.isInUse() || isBusyMachine(dimension, pos)) {
            message(player, "message.cobble_npc.nursejoy.busy");
            return;
        }
        // This checks only that a usable tile exists; whether the NPC can walk to it is tested
        // when healing starts.
        if (findWorkPosition(world, pos, entity.position()) == null) {
            message(player, "message.cobble_npc.nursejoy.no_work_space");
            return;
        }
        // The persistent link state is updated before the NPC binding, so a CONFLICT or INVALID
        // result leaves the NPC untouched.
        NurseJoyLinkState.BindResult result = NurseJoyLinkState.get(player.getServer())
                .bind(entity.getUUID(), dimension, pos);
        if (result == NurseJoyLinkState.BindResult.CONFLICT) {
            message(player, "message.cobble_npc.nursejoy.machine_already_linked");
            return;
        }
        if (result == NurseJoyLinkState.BindResult.INVALID) {
            message(player, "message.cobble_npc.nursejoy.link_failed");
            return;
        }
        NurseJoyBinding.fromNpc(npc).withHealer(dimension, pos).saveToNpc(npc);
        CobbleNpcActorData.sync(npc);
        player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.linked",
                pos.getX(), pos.getY(), pos.getZ()), false);
        CobbleNpcMod.LOGGER.info("Linked Nurse Joy npc={} machine={} {}", entity.getUUID(), dimension, pos);
    }

    /**
     * Runs a long chain of refusals, each with its own message, before anything is changed. Cheap
     * binding and distance checks come first, then busy checks, machine ownership, player and
     * party state, and work space. Only after all of them pass are an actor lease taken, a
     * reachable route found and navigation started. The session is registered only once navigation
     * is accepted.
     */
    private static void startHealing(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null)
            return;
        Entity npcEntity = npc;
        NurseJoyBinding binding = CobbleApplyBindingStore.resolveNurseJoy(npc);
        if (!binding.enabled() || !binding.hasHealer()) {
            message(player, "message.cobble_npc.nursejoy.not_configured");
            return;
        }
        if (!(npcEntity.level() instanceof ServerLevel npcWorld)
                || !dimensionId(npcWorld).equals(binding.dimension())) {
            message(player, "message.cobble_npc.nursejoy.invalid_link");
            return;
        }
        // 144 is 12 squared, so the player must be within 12 blocks of the NPC and in the same
        // level.
        if (player.level() != npcWorld || player.distanceToSqr(npcEntity) > 144.0D) {
            message(player, "message.cobble_npc.nursejoy.too_far");
            return;
        }
        int maxMachineDistance = binding.document().maxMachineDistance();
        if (!withinMachineDistance(npcEntity, binding.healerPos(), maxMachineDistance)) {
            message(player, "message.cobble_npc.nursejoy.machine_too_far", maxMachineDistance);
            return;
        }
        UUID npcUuid = npcEntity.getUUID();
        MachineKey machineKey = new MachineKey(binding.dimension(), binding.healerPos().asLong());
        // Refuses if the NPC, the player or the machine is already in a session, or if a trainer
        // battle holds the NPC.
        if (ACTIVE_BY_NPC.containsKey(npcUuid) || ACTIVE_BY_PLAYER.containsKey(player.getUUID())
                || ACTIVE_BY_MACHINE.containsKey(machineKey)
                || TrainerBattleNpcLockService.isLocked(npcUuid)) {
            message(player, "message.cobble_npc.nursejoy.busy");
            return;
        }
        BlockEntity raw = npcWorld.getBlockEntity(binding.healerPos());
        if (!(raw instanceof HealingMachineBlockEntity healer)) {
            // The bound block no longer holds a healing machine, so the link is cleared both in
            // the link state and on the NPC.
            clearInvalidLink(player.getServer(), npc);
            message(player, "message.cobble_npc.nursejoy.invalid_link");
            return;
        }
        NurseJoyLinkState links = NurseJoyLinkState.get(player.getServer());
        UUID owner = links.owner(binding.dimension(), binding.healerPos());
        // A null owner means the link state has no entry while the NPC binding still points here,
        // so the entry is re-created; only a CONFLICT result aborts.
        if (owner == null) {
            NurseJoyLinkState.BindResult recovered = links.bind(npcUuid, binding.dimension(), binding.healerPos());
            if (recovered == NurseJoyLinkState.BindResult.CONFLICT) {
                message(player, "message.cobble_npc.nursejoy.machine_already_linked");
                return;
            }
        } else if (!owner.equals(npcUuid)) {
            message(player, "message.cobble_npc.nursejoy.machine_already_linked");
            return;
        }
        // Also refuses when the player is already using some other healer.
        if (healer.isInUse() || HealingMachineBlockEntity.Companion.isUsingHealer(player)) {
            message(player, "message.cobble_npc.nursejoy.busy");
            return;
        }
        if (PlayerExtensionsKt.isInBattle(player)) {
            message(player, "message.cobble_npc.nursejoy.player_in_battle");
            return;
        }
        PlayerPartyStore party = PlayerExtensionsKt.party(player);
        // An empty party is reported as already healed, since there is nothing to treat.
        if (party.isEmpty()) {
            message(player, "message.cobble_npc.nursejoy.already_healed");
            return;
        }
        if (!healer.canHeal(party)) {
            message(player, "message.cobble_npc.nursejoy.no_charge");
            return;
        }
        if (findWorkPosition(npcWorld, binding.healerPos(), npcEntity.position()) == null) {
            message(player, "message.cobble_npc.nursejoy.no_work_space");
            return;
        }

        // A lease is taken only for NPCs with an actor extension; failing to get one is reported
        // as busy.
        NpcActorControl.Lease actorLease = null;
        if (NpcActorRegistry.extension(npc).isPresent()) {
            actorLease = NpcActorControl.acquire(
                    npc, "cobble_npc:nursejoy", WORK_TIMEOUT_TICKS).orElse(null);
            if (actorLease == null) {
                message(player, "message.cobble_npc.nursejoy.busy");
                return;
            }
        }
        WorkRoute route;
        // Any error from path search closes the lease before being rethrown, so the lease is not
        // left held.
        try {
            route = findReachableWorkRoute(npcWorld, binding.healerPos(), npc);
        } catch (RuntimeException | LinkageError error) {
            if (actorLease != null) actorLease.close();
            throw error;
        }
        if (route == null) {
            if (actorLease != null) actorLease.close();
            CobbleNpcMod.LOGGER.warn("Nurse Joy has no reachable work position npc={} from={} healer={}",
                    npcUuid, npcEntity.position(), binding.healerPos());
            message(player, "message.cobble_npc.nursejoy.path_failed");
            return;
        }

        // The session captures the NPC's current position and yaw as its origin for the return
        // walk and facing restore.
        int now = player.getServer().getTickCount();
        HealingSession session = new HealingSession(npc, player.getUUID(), binding.dimension(),
                binding.healerPos(), route.workPos(), npcEntity.position(), npcEntity.getYRot(), now);
        session.actorLease = actorLease;
        // The move lock goal is added before navigation starts; if moveTo rejects the path, the
        // goal is removed and the lease closed, leaving no trace of the attempt.
        lockTreatmentMove(session);
        if (!navigateAlong(npc, route.path(), NAVIGATION_SPEED)) {
            unlockTreatmentMove(session);
            if (session.actorLease != null) session.actorLease.close();
            CobbleNpcMod.LOGGER.warn("Nurse Joy could not start work route npc={} from={} work={} healer={}",
                    npcUuid, npcEntity.position(), route.workPos(), binding.healerPos());
            message(player, "message.cobble_npc.nursejoy.path_failed");
            return;
        }
        // Reached only after navigation was accepted, so failed starts never appear in the three
        // maps.
        ACTIVE_BY_NPC.put(npcUuid, session);
        ACTIVE_BY_PLAYER.put(player.getUUID(), session);
        ACTIVE_BY_MACHINE.put(machineKey, session);
        CobbleNpcMod.LOGGER.info(
                "Nurse Joy route started npc={} from={} work={} healer={} pathNodes={}",
                npcUuid, session.origin, session.workPos, session.healerPos,
                route.path().getNodeCount());
        message(player, "message.cobble_npc.nursejoy.started");
    }

    /**
     * Expires pending links strictly after their expiry tick, removing them through the iterator
     * and notifying the player only if still online. It then advances every session.
     */
    private static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        Iterator<Map.Entry<UUID, PendingLink>> links = PENDING_LINKS.entrySet().iterator();
        while (links.hasNext()) {
            Map.Entry<UUID, PendingLink> entry = links.next();
            if (now <= entry.getValue().expiresAtTick())
                continue;
            links.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                NurseJoyNetworking.sendMappingState(player, false, -1, 0, 16);
                message(player, "message.cobble_npc.nursejoy.link_expired");
            }
        }
        // Iterates over a copy because tickSession can release a session, which removes it from
        // ACTIVE_BY_NPC mid-loop.
        for (HealingSession session : new ArrayList<>(ACTIVE_BY_NPC.values()))
            tickSession(server, session, now);
    }

    /**
     * Each tick renews the lease for another 200 ticks. A failed renewal, or an NPC that is
     * removed, dead or in another dimension, releases the session at once without a return walk.
     * Otherwise the healer is resolved (null if the block entity is gone) and the current phase's
     * handler runs.
     */
    private static void tickSession(MinecraftServer server, HealingSession session, int now) {
        if (session.actorLease != null && !session.actorLease.renew(WORK_TIMEOUT_TICKS)) {
            release(session);
            return;
        }
        Entity entity = session.npc;
        if (entity.isRemoved() || !entity.isAlive() || !(entity.level() instanceof ServerLevel world)
                || !dimensionId(world).equals(session.dimension)) {
            release(session);
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(session.playerUuid);
        BlockEntity raw = world.getBlockEntity(session.healerPos);
        HealingMachineBlockEntity healer = raw instanceof HealingMachineBlockEntity value ? value : null;
        switch (session.phase) {
            case MOVING -> tickMoving(server, session, world, healer, now);
            case WORKING -> tickWorking(server, session, world, healer, now);
            // RETURNING does not depend on the machine, so it gets neither the world nor the
            // healer.
            case RETURNING -> tickReturning(session, now);
        }
    }

    /**
     * Any problem while walking (player offline, in another level or in battle, machine missing or
     * busy) switches to RETURNING rather than releasing, so the NPC still walks home. A missing
     * machine also clears the link.
     */
    private static void tickMoving(MinecraftServer server, HealingSession session,
            ServerLevel world, HealingMachineBlockEntity healer, int now) {
        ServerPlayer player = server.getPlayerList().getPlayer(session.playerUuid);
        if (player == null || player.level() != world || PlayerExtensionsKt.isInBattle(player)) {
            if (player != null)
                message(player, "message.cobble_npc.nursejoy.cancelled");
            startReturning(session, now);
            return;
        }
        if (healer == null) {
            clearInvalidLink(server, session.npc);
            message(player, "message.cobble_npc.nursejoy.invalid_link");
            startReturning(session, now);
            return;
        }
        if (healer.isInUse() || HealingMachineBlockEntity.Companion.isUsingHealer(player)) {
            message(player, "message.cobble_npc.nursejoy.busy");
            startReturning(session, now);
            return;
        }

        // On arrival the work tile, party and charge are checked again, since they may have
        // changed during the walk. Only then is navigation stopped, the machine activated for the
        // player and WORKING entered.
        if (NurseJoyMotion.hasReachedWorkPosition(
                entityDistanceSquared(session.npc, session.workPos))) {
            if (!isSafeWorkPosition(world, session.healerPos, session.workPos)) {
                message(player, "message.cobble_npc.nursejoy.no_work_space");
                startReturning(session, now);
                return;
            }
            PlayerPartyStore party = PlayerExtensionsKt.party(player);
            if (party.isEmpty()) {
                message(player, "message.cobble_npc.nursejoy.already_healed");
                startReturning(session, now);
                return;
            }
            if (!healer.canHeal(party)) {
                message(player, "message.cobble_npc.nursejoy.no_charge");
                startReturning(session, now);
                return;
            }

            ((Mob) session.npc).getNavigation().stop();
            healer.activate(player.getUUID(), party);
            startWorking(session, now);
            message(player, "message.cobble_npc.nursejoy.healing");
            return;
        }

        // The comparison is strict, so the timeout fires on the 241st tick of MOVING.
        if (now - session.phaseStartedAt > MOVE_TIMEOUT_TICKS) {
            Entity entity = session.npc;
            PathNavigation navigation = ((Mob) session.npc).getNavigation();
            CobbleNpcMod.LOGGER.warn(
                    "Nurse Joy movement timed out npc={} from={} work={} "
                            + "healer={} distanceSquared={} navigationIdle={}",
                    entity.getUUID(), entity.position(), session.workPos,
                    session.healerPos,
                    entityDistanceSquared(session.npc, session.workPos),
                    navigation.isDone());
            message(player, "message.cobble_npc.nursejoy.path_failed");
            startReturning(session, now);
            return;
        }
        PathNavigation navigation = ((Mob) session.npc).getNavigation();
        // Every 20 ticks of MOVING, an idle navigator gets a fresh path; for example at 40 elapsed
        // ticks with navigation done it re-paths, and a failed re-path sends the NPC home.
        if ((now - session.phaseStartedAt) % 20 == 0 && navigation.isDone()) {
            if (!navigateTo(session.npc, session.workPos, NAVIGATION_SPEED)) {
                Entity entity = session.npc;
                CobbleNpcMod.LOGGER.warn(
                        "Nurse Joy lost its work route npc={} from={} work={} healer={}",
                        entity.getUUID(), entity.position(), session.workPos, session.healerPos);
                message(player, "message.cobble_npc.nursejoy.path_failed");
                startReturning(session, now);
            }
        }
    }

    /**
     * Stops navigation every tick to hold the NPC in place. It leaves WORKING when the machine
     * disappears or is taken by another user, or when the work tile stops being usable.
     */
    private static void tickWorking(MinecraftServer server, HealingSession session,
            ServerLevel world, HealingMachineBlockEntity healer, int now) {
        ServerPlayer player = server.getPlayerList().getPlayer(session.playerUuid);
        ((Mob) session.npc).getNavigation().stop();
        if (healer == null) {
            if (player != null)
                message(player, "message.cobble_npc.nursejoy.cancelled");
            startReturning(session, now);
            return;
        }
        if (healer.isInUse() && healer.getCurrentUser() != null && !session.playerUuid.equals(healer.getCurrentUser())) {
            if (player != null)
                message(player, "message.cobble_npc.nursejoy.busy");
            startReturning(session, now);
            return;
        }
        // The work tile is rechecked every 10 ticks rather than each tick.
        if ((now - session.phaseStartedAt) % 10 == 0
                && !isSafeWorkPosition(world, session.healerPos, session.workPos)) {
            if (player != null)
                message(player, "message.cobble_npc.nursejoy.no_work_space");
            startReturning(session, now);
            return;
        }

        updateWorkingFacing(session);
        // The animation start is resent every 20 ticks with the same start age, so the clients
        // stay at the same point in the animation.
        if (session.treatmentAnimationActive && (now - session.phaseStartedAt) % 20 == 0)
            NurseJoyNetworking.sendTreatmentAnimation(
                    session.npc, true, session.animationStartedAtAge);

        // Completion needs both a finished machine and the minimum time; for example, if the
        // machine finishes at 30 ticks the NPC keeps working until tick 50. Completion is tested
        // before the 200-tick timeout.
        boolean nativeFinished = !healer.isInUse();
        if (nativeFinished && now - session.phaseStartedAt >= WORK_MINIMUM_TICKS) {
            if (player != null)
                message(player, "message.cobble_npc.nursejoy.complete");
            startReturning(session, now);
            return;
        }
        if (now - session.phaseStartedAt > WORK_TIMEOUT_TICKS) {
            if (player != null)
                message(player, "message.cobble_npc.nursejoy.cancelled");
            startReturning(session, now);
        }
    }

    /**
     * Once within 1.5 blocks of the origin, the NPC is snapped to the exact origin and turned back
     * gradually. The session is released only after restoreOriginalFacing reports success, so it
     * can stay in RETURNING for several more ticks. On timeout, position and facing are set
     * directly instead.
     */
    private static void tickReturning(HealingSession session, int now) {
        Entity entity = session.npc;
        if (entity.position().distanceToSqr(session.origin) <= RETURN_ARRIVAL_DISTANCE_SQUARED) {
            entity.setPos(session.origin.x, session.origin.y, session.origin.z);
            ((Mob) session.npc).getNavigation().stop();
            if (!restoreOriginalFacing(session))
                return;
            release(session);
            return;
        }
        if (now - session.phaseStartedAt > RETURN_TIMEOUT_TICKS) {
            CobbleNpcMod.LOGGER.warn(
                    "Nurse Joy return timed out npc={} from={} origin={} navigationIdle={}",
                    entity.getUUID(), entity.position(), session.origin,
                    ((Mob) session.npc).getNavigation().isDone());
            entity.setPos(session.origin.x, session.origin.y, session.origin.z);
            restoreOriginalFacingImmediately(session);
            release(session);
            return;
        }
        // Re-paths toward the origin every 20 ticks; a failed path is ignored here and left to the
        // timeout.
        if ((now - session.phaseStartedAt) % 20 == 0)
            navigateTo(session.npc, BlockPos.containing(session.origin), NAVIGATION_SPEED);
    }

    /**
     * Idempotent. Ends the look lock and the animation but keeps the move lock, so the NPC's own
     * movement goals stay blocked until release. restoringFacing is reset so the restore step
     * starts from the NPC's pose at arrival.
     */
    private static void startReturning(HealingSession session, int now) {
        if (session.phase == Phase.RETURNING)
            return;
        unlockTreatmentLook(session);
        if (session.treatmentAnimationActive) {
            NurseJoyNetworking.sendTreatmentAnimation(
                    session.npc, false, session.animationStartedAtAge);
            session.treatmentAnimationActive = false;
        }
        session.phase = Phase.RETURNING;
        session.phaseStartedAt = now;
        session.restoringFacing = false;
        navigateTo(session.npc, BlockPos.containing(session.origin), NAVIGATION_SPEED);
    }

    /**
     * Seeds the pose fields from the NPC's current rotation so turning toward the machine starts
     * from where navigation left it. The animation start age is the entity's tickCount.
     */
    private static void startWorking(HealingSession session, int now) {
        LivingEntity living = session.npc;
        Entity entity = session.npc;
        session.phase = Phase.WORKING;
        session.phaseStartedAt = now;
        session.poseYaw = entity.getYRot();
        session.poseBodyYaw = living.yBodyRot;
        session.poseHeadYaw = living.yHeadRot;
        session.posePitch = entity.getXRot();
        session.animationStartedAtAge = entity.tickCount;
        lockTreatmentLook(session);
        session.treatmentAnimationActive = true;
        NurseJoyNetworking.sendTreatmentAnimation(
                session.npc, true, session.animationStartedAtAge);
    }

    /**
     * Drops the machine's link. The NPC's binding is cleared only if it is loaded in this level as
     * an NPC; otherwise startHealing later finds no machine and clears it. A session on that
     * machine is not ended here; its next tick sees no healer.
     */
    private static void onHealingMachineBroken(ServerLevel world, BlockPos pos) {
        String dimension = dimensionId(world);
        NurseJoyLinkState.RemovedLink removed = NurseJoyLinkState.get(world.getServer())
                .unlinkMachine(dimension, pos);
        if (removed == null)
            return;
        Entity entity = world.getEntity(removed.npcUuid());
        if (entity instanceof LivingEntity npc && CobbleNpcActorData.isNpc(npc)) {
            NurseJoyBinding.fromNpc(npc).withoutHealer().saveToNpc(npc);
            CobbleNpcActorData.sync(npc);
        }
    }

    /**
     * Clears the link on both sides: the persistent link state and the healer stored in the NPC's
     * binding, followed by a sync.
     */
    private static void clearInvalidLink(MinecraftServer server, LivingEntity npc) {
        if (server == null || npc == null)
            return;
        NurseJoyLinkState.get(server).unlinkNpc(npc.getUUID());
        NurseJoyBinding.fromNpc(npc).withoutHealer().saveToNpc(npc);
        CobbleNpcActorData.sync(npc);
    }

    /**
     * Permission is checked first; then the NPC must exist, not be removed, share the player's
     * level and be within 8 blocks (64 squared).
     */
    private static boolean editable(ServerPlayer player, LivingEntity npc) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            if (player != null)
                message(player, "message.cobble_npc.edit_denied");
            return false;
        }
        Entity entity = npc;
        if (npc == null || entity.isRemoved() || player.level() != entity.level()
                || player.distanceToSqr(entity) > 64.0) {
            message(player, "message.cobble_npc.save_rejected");
            return false;
        }
        return true;
    }

    /**
     * Passes the configured range through NurseJoyDocument.clampMachineDistance and compares
     * squared distances to the block centre; for example, a range of 8 accepts a squared distance
     * up to 64.
     */
    private static boolean withinMachineDistance(Entity entity, BlockPos pos, int maxMachineDistance) {
        if (entity == null || pos == null)
            return false;
        double distance = NurseJoyDocument.clampMachineDistance(maxMachineDistance);
        return entity.distanceToSqr(Vec3.atCenterOf(pos)) <= distance * distance;
    }

    /**
     * Tries the four horizontal neighbours of the machine, nearest to the NPC first (by
     * bottom-centre distance), and returns the first usable one, or null if none is.
     */
    private static BlockPos findWorkPosition(ServerLevel world, BlockPos healerPos, Vec3 npcPos) {
        List<BlockPos> candidates = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL)
            candidates.add(healerPos.relative(direction));
        candidates.sort(Comparator.comparingDouble(pos ->
                Vec3.atBottomCenterOf(pos).distanceToSqr(npcPos)));
        for (BlockPos candidate : candidates) {
            if (isSafeWorkPosition(world, healerPos, candidate))
                return candidate.immutable();
        }
        return null;
    }

    /**
     * Builds a path to each usable neighbour with accuracy 0, so the path must end on that exact
     * block, and keeps only paths that reach it. The route with the fewest nodes wins; ties go to
     * the smallest straight-line distance. Returns null when no neighbour is reachable.
     */
    private static WorkRoute findReachableWorkRoute(
            ServerLevel world, BlockPos healerPos, LivingEntity npc) {
        Entity entity = npc;
        PathNavigation navigation = ((Mob) npc).getNavigation();
        List<WorkRoute> routes = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = healerPos.relative(direction);
            if (!isSafeWorkPosition(world, healerPos, candidate)) continue;
            Path path = navigation.createPath(candidate, 0);
            if (path != null && path.canReach()) {
                routes.add(new WorkRoute(
                        candidate.immutable(), path,
                        Vec3.atBottomCenterOf(candidate).distanceToSqr(entity.position())));
            }
        }
        routes.sort(Comparator.comparingInt((WorkRoute route) ->
                        route.path().getNodeCount())
                .thenComparingDouble(WorkRoute::directDistanceSquared));
        return routes.isEmpty() ? null : routes.getFirst();
    }

    /**
     * A work tile must be at the machine's height and exactly one block away along X or Z, inside
     * the world border, on a non-air block, with air at foot and head height. For example, with
     * the healer at (10,64,10), the tile (11,64,10) gives dx+dz=1 and passes, while (11,64,11)
     * gives 2 and fails.
     */
    private static boolean isSafeWorkPosition(ServerLevel world, BlockPos healerPos, BlockPos workPos) {
        if (world == null || healerPos == null || workPos == null || healerPos.getY() != workPos.getY())
            return false;
        int dxToHealer = Math.abs(healerPos.getX() - workPos.getX());
        int dzToHealer = Math.abs(healerPos.getZ() - workPos.getZ());
        if (dxToHealer + dzToHealer != 1 || !world.getWorldBorder().isWithinBounds(workPos)
                || world.getBlockState(workPos.below()).isAir())
            return false;
        return world.getBlockState(workPos).isAir() && world.getBlockState(workPos.above()).isAir();
    }

    /**
     * Always builds a fresh path and accepts it only if it fully reaches the target.
     */
    private static boolean navigateTo(LivingEntity npc, BlockPos pos, double speed) {
        PathNavigation navigation = ((Mob) npc).getNavigation();
        Path path = navigation.createPath(pos, 0);
        return path != null && path.canReach() && navigateAlong(npc, path, speed);
    }

    /**
     * False when there is no path or the navigator does not accept it.
     */
    private static boolean navigateAlong(LivingEntity npc, Path path, double speed) {
        PathNavigation navigation = ((Mob) npc).getNavigation();
        return path != null && navigation.moveTo(path, speed);
    }

    /**
     * Aims at the machine's centre at 0.75 block height. Pitch comes from eye height and
     * horizontal distance. Each angle then moves toward its target by at most its per-tick limit,
     * with the head turning faster than the body.
     */
    private static void updateWorkingFacing(HealingSession session) {
        LivingEntity living = session.npc;
        Entity entity = session.npc;
        double targetX = session.healerPos.getX() + 0.5;
        double targetY = session.healerPos.getY() + 0.75;
        double targetZ = session.healerPos.getZ() + 0.5;
        double dx = targetX - entity.getX();
        double dz = targetZ - entity.getZ();
        float targetYaw = NurseJoyMotion.yawToward(entity.getX(), entity.getZ(), targetX, targetZ);
        float targetPitch = NurseJoyMotion.pitchToward(
                entity.getEyeY(), Math.sqrt(dx * dx + dz * dz), targetY);
        session.poseYaw = NurseJoyMotion.approachDegrees(
                session.poseYaw, targetYaw, BODY_TURN_DEGREES_PER_TICK);
        session.poseBodyYaw = NurseJoyMotion.approachDegrees(
                session.poseBodyYaw, targetYaw, BODY_TURN_DEGREES_PER_TICK);
        session.poseHeadYaw = NurseJoyMotion.approachDegrees(
                session.poseHeadYaw, targetYaw, HEAD_TURN_DEGREES_PER_TICK);
        session.posePitch = NurseJoyMotion.approachDegrees(
                session.posePitch, targetPitch, PITCH_TURN_DEGREES_PER_TICK);
        applyFacing(session);
    }

    /**
     * On the first call after arrival, the pose is seeded from the NPC's actual rotation, since
     * walking has changed it. Each call steps all four angles toward the saved origin values; once
     * all are within 0.5 degrees they are set exactly and true is returned. A 90-degree body yaw
     * error therefore takes about 30 ticks.
     */
    private static boolean restoreOriginalFacing(HealingSession session) {
        LivingEntity living = session.npc;
        Entity entity = session.npc;
        if (!session.restoringFacing) {
            session.poseYaw = entity.getYRot();
            session.poseBodyYaw = living.yBodyRot;
            session.poseHeadYaw = living.yHeadRot;
            session.posePitch = entity.getXRot();
            session.restoringFacing = true;
        }
        session.poseYaw = NurseJoyMotion.approachDegrees(
                session.poseYaw, session.originYaw, BODY_TURN_DEGREES_PER_TICK);
        session.poseBodyYaw = NurseJoyMotion.approachDegrees(
                session.poseBodyYaw, session.originBodyYaw, BODY_TURN_DEGREES_PER_TICK);
        session.poseHeadYaw = NurseJoyMotion.approachDegrees(
                session.poseHeadYaw, session.originHeadYaw, HEAD_TURN_DEGREES_PER_TICK);
        session.posePitch = NurseJoyMotion.approachDegrees(
                session.posePitch, session.originPitch, PITCH_TURN_DEGREES_PER_TICK);
        applyFacing(session);
        if (NurseJoyMotion.closeDegrees(session.poseYaw, session.originYaw, RESTORE_TOLERANCE_DEGREES)
                && NurseJoyMotion.closeDegrees(session.poseBodyYaw, session.originBodyYaw,
                RESTORE_TOLERANCE_DEGREES)
                && NurseJoyMotion.closeDegrees(session.poseHeadYaw, session.originHeadYaw,
                RESTORE_TOLERANCE_DEGREES)
                && NurseJoyMotion.closeDegrees(session.posePitch, session.originPitch,
                RESTORE_TOLERANCE_DEGREES)) {
            restoreOriginalFacingImmediately(session);
            return true;
        }
        return false;
    }

    /**
     * Yaw values are wrapped into the degree range and pitch is clamped to plus or minus 90 before
     * being written to the entity.
     */
    private static void applyFacing(HealingSession session) {
        LivingEntity living = session.npc;
        Entity entity = session.npc;
        entity.setYRot(Mth.wrapDegrees(session.poseYaw));
        living.setYBodyRot(Mth.wrapDegrees(session.poseBodyYaw));
        living.setYHeadRot(Mth.wrapDegrees(session.poseHeadYaw));
        entity.setXRot(Mth.clamp(session.posePitch, -90.0F, 90.0F));
    }

    /**
     * Priority -100 ranks ahead of ordinary goals, since the goal selector favours lower numbers.
     * The goal claims LOOK and is never interruptable, so other look goals cannot turn the head
     * while the facing code runs. Repeat calls do nothing.
     */
    private static void lockTreatmentLook(HealingSession session) {
        if (session.lookLockGoal != null)
            return;
        session.lookLockGoal = new TreatmentLookLockGoal();
        ((MobEntityGoalSelectorAccessor) session.npc)
                .cobbleNpc$getGoalSelector()
                .addGoal(-100, session.lookLockGoal);
    }

    private static void unlockTreatmentLook(HealingSession session) {
        if (session.lookLockGoal == null)
            return;
        ((MobEntityGoalSelectorAccessor) session.npc)
                .cobbleNpc$getGoalSelector()
                .removeGoal(session.lookLockGoal);
        session.lookLockGoal = null;
    }

    /**
     * Same pattern with the MOVE flag, so the NPC's own movement goals cannot take over its
     * navigation during the session.
     */
    private static void lockTreatmentMove(HealingSession session) {
        if (session.moveLockGoal != null)
            return;
        session.moveLockGoal = new TreatmentMoveLockGoal(session);
        ((MobEntityGoalSelectorAccessor) session.npc)
                .cobbleNpc$getGoalSelector()
                .addGoal(-100, session.moveLockGoal);
    }

    private static void unlockTreatmentMove(HealingSession session) {
        if (session.moveLockGoal == null)
            return;
        ((MobEntityGoalSelectorAccessor) session.npc)
                .cobbleNpc$getGoalSelector()
                .removeGoal(session.moveLockGoal);
        session.moveLockGoal = null;
    }

    /**
     * Writes the four saved origin angles directly, with no stepping.
     */
    private static void restoreOriginalFacingImmediately(HealingSession session) {
        LivingEntity living = session.npc;
        Entity entity = session.npc;
        entity.setYRot(session.originYaw);
        living.setYBodyRot(session.originBodyYaw);
        living.setYHeadRot(session.originHeadYaw);
        entity.setXRot(session.originPitch);
    }

    /**
     * Measures to the bottom centre of the block, where an NPC standing on that tile would be.
     */
    private static double entityDistanceSquared(LivingEntity npc, BlockPos pos) {
        return ((Entity) npc).position().distanceToSqr(Vec3.atBottomCenterOf(pos));
    }

    /**
     * True only when a player and hand are given and the item in that hand counts as an editor
     * tool for CobbleNpcEditorVisibility.
     */
    private static boolean isHoldingDochiCore(ServerPlayer player, InteractionHand hand) {
        return player != null && hand != null && CobbleNpcEditorVisibility.isEditorTool(player.getItemInHand(hand));
    }

    /**
     * Returns null for a null server, a blank or unparsable id, or a dimension the server does not
     * have.
     */
    public static ServerLevel resolveWorld(MinecraftServer server, String dimension) {
        if (server == null || dimension == null || dimension.isBlank())
            return null;
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        if (id == null)
            return null;
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * A null world yields an empty string.
     */
    public static String dimensionId(ServerLevel world) {
        return world == null ? "" : world.dimension().location().toString();
    }

    /**
     * Closes the lease, stops navigation, removes both lock goals and ends the animation before
     * unindexing. The two-argument removes drop an entry only while it still maps to this session.
     */
    private static void release(HealingSession session) {
        if (session.actorLease != null) {
            session.actorLease.close();
            session.actorLease = null;
        }
        ((Mob) session.npc).getNavigation().stop();
        unlockTreatmentLook(session);
        unlockTreatmentMove(session);
        if (session.treatmentAnimationActive) {
            NurseJoyNetworking.sendTreatmentAnimation(
                    session.npc, false, session.animationStartedAtAge);
            session.treatmentAnimationActive = false;
        }
        ACTIVE_BY_NPC.remove(session.npc.getUUID(), session);
        ACTIVE_BY_PLAYER.remove(session.playerUuid, session);
        ACTIVE_BY_MACHINE.remove(new MachineKey(session.dimension, session.healerPos.asLong()), session);
    }

    /**
     * Releases every live session before clearing all maps. Players with pending links are not
     * notified.
     */
    private static void reset() {
        for (HealingSession session : new ArrayList<>(ACTIVE_BY_NPC.values()))
            release(session);
        PENDING_LINKS.clear();
        ACTIVE_BY_NPC.clear();
        ACTIVE_BY_PLAYER.clear();
        ACTIVE_BY_MACHINE.clear();
    }

    /**
     * Sends the message to the action bar; a null player is ignored.
     */
    private static void message(ServerPlayer player, String key, Object... args) {
        if (player != null)
            player.displayClientMessage(Component.translatable(key, args), true);
    }

    /**
     * Holds the MOVE flag for the whole session. When the goal selector starts it, it re-issues
     * the path that fits the current phase.
     */
    private static final class TreatmentMoveLockGoal extends Goal {
        private final HealingSession session;

        private TreatmentMoveLockGoal(HealingSession session) {
            this.session = session;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return true;
        }

        @Override
        public void start() {
            if (session.phase == Phase.MOVING) {
                navigateTo(session.npc, session.workPos, NAVIGATION_SPEED);
            } else if (session.phase == Phase.RETURNING) {
                navigateTo(session.npc, BlockPos.containing(session.origin), NAVIGATION_SPEED);
            }
        }

        @Override
        public boolean isInterruptable() {
            return false;
        }
    }

    /**
     * Does nothing itself; holding the LOOK flag keeps other look goals from running while the
     * facing code sets rotations.
     */
    private static final class TreatmentLookLockGoal extends Goal {
        private TreatmentLookLockGoal() {
            setFlags(EnumSet.of(Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return true;
        }

        @Override
        public boolean isInterruptable() {
            return false;
        }
    }

    /**
     * expiresAtTick is a server tick count; the link stays valid up to and including that tick.
     */
    private record PendingLink(UUID npcUuid, String dimension, int expiresAtTick, int maxMachineDistance) {
    }

    /**
     * Identifies a machine by dimension id and packed position, for use as a map key.
     */
    private record MachineKey(String dimension, long pos) {
    }

    /**
     * directDistanceSquared is the straight-line tiebreak when two paths have the same node count.
     */
    private record WorkRoute(
            BlockPos workPos, Path path, double directDistanceSquared) {
    }

    /**
     * Sessions always begin in MOVING. WORKING is reached only from MOVING on arrival, and any
     * phase can switch to RETURNING.
     */
    private enum Phase {
        MOVING, WORKING, RETURNING
    }

    /**
     * Holds one healing run. The origin fields are fixed at construction, while the pose fields
     * are working values that are stepped each tick and written to the NPC by applyFacing.
     */
    private static final class HealingSession {
        /**
         * Null when the NPC has no actor extension or after release has closed it.
         */
        private NpcActorControl.Lease actorLease;
        private final LivingEntity npc;
        private final UUID playerUuid;
        private final String dimension;
        private final BlockPos healerPos;
        private final BlockPos workPos;
        private final Vec3 origin;
        private final float originYaw;
        private final float originBodyYaw;
        private final float originHeadYaw;
        private final float originPitch;
        private Phase phase = Phase.MOVING;
        /**
         * Server tick at which the current phase began; all timeouts and periodic checks measure
         * elapsed ticks from it.
         */
        private int phaseStartedAt;
        /**
         * The entity's tickCount when WORKING began, sent with every animation message.
         */
        private int animationStartedAtAge;
        private float poseYaw;
        private float poseBodyYaw;
        private float poseHeadYaw;
        private float posePitch;
        /**
         * False until the first restore step seeds the pose from the NPC's live rotation.
         */
        private boolean restoringFacing;
        private boolean treatmentAnimationActive;
        /**
         * Both goal fields are null whenever the matching goal is not installed; the lock and
         * unlock methods rely on that.
         */
        private Goal lookLockGoal;
        private Goal moveLockGoal;

        private HealingSession(LivingEntity npc, UUID playerUuid, String dimension, BlockPos healerPos,
                BlockPos workPos, Vec3 origin, float originYaw, int now) {
            this.npc = npc;
            this.playerUuid = playerUuid;
            this.dimension = dimension;
            this.healerPos = healerPos.immutable();
            this.workPos = workPos.immutable();
            this.origin = origin;
            this.originYaw = originYaw;
            LivingEntity living = npc;
            Entity entity = npc;
            this.originBodyYaw = living.yBodyRot;
            this.originHeadYaw = living.yHeadRot;
            this.originPitch = entity.getXRot();
            this.poseYaw = originYaw;
            this.poseBodyYaw = this.originBodyYaw;
            this.poseHeadYaw = this.originHeadYaw;
            this.posePitch = this.originPitch;
            this.phaseStartedAt = now;
        }
    }
}
