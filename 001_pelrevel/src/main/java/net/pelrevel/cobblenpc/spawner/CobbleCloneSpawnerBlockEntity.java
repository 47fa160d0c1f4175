/*
 * Block entity that owns a group of spawned clones tied to its position and drives spawning from
 * the server tick. Each tick syncs block visibility and tracks redstone power to detect rising
 * edges. It then drops leases whose entities are gone or no longer match, applies the enabled
 * flag, the redstone gate and target presence, and dispatches by spawn mode. Continuous modes
 * spawn one clone per cooldown, while wave modes queue a count and drain it one clone per tick.
 * activeLeases is the ownership record and is saved with source, settings, cooldown and last
 * reason; trigger state is rebuilt after loading or reconfiguring. Battle-reserved NPCs go to the
 * lease manager instead of being discarded.
 */
package net.pelrevel.cobblenpc.spawner;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcBattleStarter;
import net.pelrevel.cobblenpc.clone.CobbleSpawnerSourceRef;
import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CobbleCloneSpawnerBlockEntity extends BlockEntity {
    /**
     * 200 ticks is ten seconds at the standard twenty ticks per second.
     */
    public static final int DEFAULT_COOLDOWN_TICKS = 200;
    /**
     * Player scans for the target check run every 10 ticks rather than every tick.
     */
    private static final int TARGET_SCAN_INTERVAL_TICKS = 10;
    /**
     * Hysteresis for the target check: with a target radius of 8, a player is detected within 8
     * blocks but only lost beyond 10, so standing at the edge does not flicker presence.
     */
    private static final int TARGET_EXIT_MARGIN = 2;
    private CobbleSpawnerSourceRef source;
    private CobbleSpawnerSettings settings = CobbleSpawnerSettings.DEFAULT;
    /**
     * Maps spawned entity UUID to its lease id. Insertion order is spawn order, which trimToLimit
     * relies on to remove the newest clones first.
     */
    private final Map<UUID, UUID> activeLeases = new LinkedHashMap<>();
    /**
     * Game tick before which no continuous spawn or new wave may start; moved forward by the
     * cooldown.
     */
    private long nextAttemptTick;
    /**
     * Reason key from the most recent spawn attempt, empty after a success.
     */
    private String lastReason = "";
    private boolean lastPowered;
    /**
     * While false, the next tick only records the power level, so loading or regating a powered
     * block does not count as a rising edge.
     */
    private boolean powerInitialized;
    /**
     * Clones still to spawn in the current wave, at most one per tick from nextWaveSpawnTick on.
     */
    private int pendingWave;
    private long nextWaveSpawnTick;
    private long nextTargetScanTick;
    /**
     * Result of the last scan; between scans it keeps its previous value.
     */
    private boolean eligibleTargetPresent;
    private boolean triggerPresenceInitialized;
    /**
     * Last presence value seen by updateTriggerPresence, used to detect the false-to-true entry
     * edge.
     */
    private boolean lastTriggerPresence;
    private UUID targetUuid;

    public CobbleCloneSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(CobbleSpawnerRegistry.CLONE_SPAWNER_ENTITY.get(), pos, state);
    }

    public static void tick(Level ignored, BlockPos pos, BlockState state, CobbleCloneSpawnerBlockEntity spawner) {
        // Runs only on the server; the client copy of the block entity does nothing.
        if (!(spawner.level instanceof ServerLevel world)) return;
        spawner.syncVisibility(world, state);
        long now = world.getGameTime();
        boolean powered = world.hasNeighborSignal(pos);
        // A rising edge needs a previously recorded level, so the first tick after load or a gate
        // change never fires a pulse.
        boolean risingEdge = spawner.powerInitialized && powered && !spawner.lastPowered;
        if (!spawner.powerInitialized || spawner.lastPowered != powered) {
            spawner.powerInitialized = true;
            spawner.lastPowered = powered;
            spawner.setChanged();
        }
        // Dead or foreign leases are dropped first so the capacity checks below count only live
        // clones.
        spawner.validateActive(world, now);
        if (!spawner.settings.enabled()) {
            spawner.pendingWave = 0;
            // Feeding false here means that after re-enabling, a player already standing nearby is
            // seen as a fresh entry.
            spawner.updateTriggerPresence(false);
            if (spawner.settings.removeWhenInactive()) spawner.retireActive(world);
            return;
        }
        boolean redstoneAllowed = spawner.settings.redstoneGate().allows(powered);
        boolean targetRelevant = spawner.settings.requiresTarget();
        // Scans only when due; between scans the previous result keeps driving targetAllowed.
        if (targetRelevant && now >= spawner.nextTargetScanTick) {
            spawner.scanTarget(world, now);
        } else if (!targetRelevant) {
            spawner.clearTargetState();
        }
        boolean targetAllowed = !targetRelevant || spawner.eligibleTargetPresent;
        // Presence only counts while the gate is open, so opening the gate with a player inside is
        // treated as that player entering.
        boolean targetEntered = spawner.updateTriggerPresence(redstoneAllowed && spawner.eligibleTargetPresent);
        if (!redstoneAllowed) {
            spawner.pendingWave = 0;
            if (spawner.settings.removeWhenInactive() && spawner.inactiveForRetirement(powered)) {
                spawner.retireActive(world);
            }
            return;
        }
        if (spawner.settings.removeWhenInactive() && !targetAllowed && spawner.inactiveForRetirement(powered)) {
            spawner.retireActive(world);
        }
        // Without a source nothing can be spawned, but lease validation and retirement above still
        // ran.
        if (spawner.source == null) return;
        switch (spawner.settings.spawnMode()) {
            case CONTINUOUS, TARGET_NEARBY -> {
                if (targetAllowed) spawner.tryContinuousSpawn(world, now);
            }
            // A wave is queued only on the entry edge, while draining runs every tick, so a
            // started wave finishes even if the player leaves.
            case TARGET_ENTER -> {
                if (targetEntered) spawner.queueWave(now);
                spawner.drainWave(world, now);
            }
            case REDSTONE_PULSE -> {
                // A pulse without an eligible target is ignored and does not start the cooldown.
                if (risingEdge && targetAllowed) spawner.queueWave(now);
                spawner.drainWave(world, now);
            }
        }
    }

    public CobbleSpawnerSourceRef source() { return source; }
    public CobbleSpawnerSettings settings() { return settings; }
    public boolean enabled() { return settings.enabled(); }
    public int activeCount() { return activeLeases.size(); }
    public String lastReason() { return lastReason; }
    public boolean targetPresent() { return eligibleTargetPresent; }

    /**
     * Reconfiguring is refused while any active clone is reserved for a battle.
     */
    public boolean canReconfigure(ServerLevel world) {
        return activeLeases.keySet().stream().noneMatch(CobbleNpcBattleStarter::isNpcReserved);
    }

    /**
     * Replaces the source after discarding current clones. The old owned snapshot is deleted only
     * when the new reference differs, so reassigning the same reference keeps its data. Spawning
     * is enabled, with the first attempt due on the next tick.
     */
    public boolean assign(ServerLevel world, CobbleSpawnerSourceRef newSource) {
        if (newSource == null || !canReconfigure(world)) return false;
        removeActiveIfSafe(world);
        CobbleSpawnerSourceRef previous = source;
        source = newSource;
        if (previous != null && !previous.equals(newSource)) previous.deleteIfOwnedSnapshot();
        settings = settings.withEnabled(true);
        lastReason = "";
        nextAttemptTick = world.getGameTime() + 1L;
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    /**
     * Removes the source and disables the spawner, discarding current clones and deleting any
     * owned snapshot; refused while a clone is battle-reserved.
     */
    public boolean clearSource(ServerLevel world) {
        if (!canReconfigure(world)) return false;
        removeActiveIfSafe(world);
        CobbleSpawnerSourceRef previous = source;
        source = null;
        if (previous != null) previous.deleteIfOwnedSnapshot();
        settings = settings.withEnabled(false);
        lastReason = "";
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    /**
     * Changing the redstone gate or spawn mode resets power tracking, so a stale level cannot read
     * as a rising edge under the new rules. Excess clones are trimmed to the new maximum. The
     * cooldown is only ever shortened here: Math.min lets an enabled spawner try again no later
     * than the next tick.
     */
    public void applySettings(ServerLevel world, CobbleSpawnerSettings value) {
        CobbleSpawnerSettings next = value == null ? CobbleSpawnerSettings.DEFAULT : value;
        boolean redstoneChanged = settings.redstoneGate() != next.redstoneGate()
                || settings.spawnMode() != next.spawnMode();
        settings = next;
        if (redstoneChanged) powerInitialized = false;
        resetTriggerRuntime();
        syncVisibility(world, getBlockState());
        trimToLimit(world);
        if (!settings.enabled() && settings.removeWhenInactive()) retireActive(world);
        if (settings.enabled()) nextAttemptTick = Math.min(nextAttemptTick, world.getGameTime() + 1L);
        setChanged();
    }

    public void onBroken(ServerLevel world) {
        // Iterates over a copy of the keys; reserved NPCs are handed to the lease manager, other
        // loaded entities are discarded, and the map is cleared either way.
        for (UUID entityUuid : List.copyOf(activeLeases.keySet())) {
            Entity active = world.getEntity(entityUuid);
            if (active instanceof LivingEntity npc && CobbleNpcActorData.isNpc(npc) && CobbleNpcBattleStarter.isNpcReserved(entityUuid)) {
                CobbleSpawnerLeaseManager.releaseAfterBattle(world, npc);
            } else if (active != null) {
                active.discard();
            }
        }
        activeLeases.clear();
        if (source != null) source.deleteIfOwnedSnapshot();
        source = null;
    }

    /**
     * Drops any lease whose entity is not found, not a living NPC, not alive, or whose lease data
     * no longer matches this position and lease id. If anything was dropped the cooldown restarts:
     * at tick 1000 with a 200-tick cooldown, nextAttemptTick becomes at least 1200.
     */
    private void validateActive(ServerLevel world, long now) {
        boolean removed = false;
        Iterator<Map.Entry<UUID, UUID>> iterator = activeLeases.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> lease = iterator.next();
            Entity active = world.getEntity(lease.getKey());
            if (!(active instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)
                    || !active.isAlive()
                    || !CobbleSpawnerLeaseData.matches(npc, worldPosition, lease.getValue())) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            nextAttemptTick = Math.max(nextAttemptTick, now + settings.cooldownTicks());
            setChanged();
        }
    }

    /**
     * Decides whether clones should be retired: always when disabled or gated off. Continuous mode
     * counts only when requireTarget is set and no target is present, target-nearby whenever no
     * target is present, and the wave modes never.
     */
    private boolean inactiveForRetirement(boolean powered) {
        if (!settings.enabled()) return true;
        if (!settings.redstoneGate().allows(powered)) return true;
        return switch (settings.spawnMode()) {
            case CONTINUOUS -> settings.requireTarget() && !eligibleTargetPresent;
            case TARGET_NEARBY -> !eligibleTargetPresent;
            case TARGET_ENTER, REDSTONE_PULSE -> false;
        };
    }

    /**
     * Spawns at most one clone per cooldown. The cooldown is applied even when the attempt fails,
     * so failures are retried at cooldown pace rather than every tick.
     */
    private void tryContinuousSpawn(ServerLevel world, long now) {
        if (activeLeases.size() >= settings.maxActive() || now < nextAttemptTick) return;
        spawnOne(world);
        nextAttemptTick = now + settings.cooldownTicks();
        setChanged();
    }

    /**
     * Queues up to waveSize clones, capped by free slots: with maxActive 5, 3 active and waveSize
     * 4, only 2 are queued. The cooldown starts when the wave is queued, not when it finishes.
     */
    private void queueWave(long now) {
        if (now < nextAttemptTick || activeLeases.size() >= settings.maxActive()) return;
        int available = settings.maxActive() - activeLeases.size();
        pendingWave = Math.max(pendingWave, Math.min(settings.waveSize(), available));
        nextWaveSpawnTick = Math.min(nextWaveSpawnTick, now);
        nextAttemptTick = now + settings.cooldownTicks();
        setChanged();
    }

    /**
     * Spawns one queued clone per tick; a failed spawn or a full roster cancels the rest of the
     * wave.
     */
    private void drainWave(ServerLevel world, long now) {
        if (pendingWave <= 0 || now < nextWaveSpawnTick) return;
        if (activeLeases.size() >= settings.maxActive()) {
            pendingWave = 0;
            return;
        }
        boolean success = spawnOne(world);
        pendingWave = success ? pendingWave - 1 : 0;
        nextWaveSpawnTick = now + 1L;
        setChanged();
    }

    private boolean spawnOne(ServerLevel world) {
        // Each spawn gets a fresh lease id, stored next to the entity UUID on success and checked
        // by validateActive later.
        UUID lease = UUID.randomUUID();
        CobbleCloneMaterializer.Result result = CobbleCloneMaterializer.spawn(
                world, worldPosition, source, lease, settings);
        lastReason = result.reason();
        if (result.success()) activeLeases.put(result.entityUuid(), lease);
        return result.success();
    }

    /**
     * Picks the nearest eligible player within the radius, measured from the block's centre, who
     * also passes the configured dialogue conditions. Squared distances avoid square roots.
     */
    private void scanTarget(ServerLevel world, long now) {
        int radius = settings.targetRadius() + (eligibleTargetPresent ? TARGET_EXIT_MARGIN : 0);
        double radiusSquared = (double) radius * radius;
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 0.5;
        double z = worldPosition.getZ() + 0.5;
        JsonObject conditions = settings.targetConditions();
        ServerPlayer target = world.getPlayers(player -> eligiblePlayer(player)
                        && player.distanceToSqr(x, y, z) <= radiusSquared
                        && DialogueRuleRuntime.conditionsPass(player, null, conditions))
                .stream()
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(x, y, z)))
                .orElse(null);
        eligibleTargetPresent = target != null;
        targetUuid = target == null ? null : target.getUUID();
        nextTargetScanTick = now + TARGET_SCAN_INTERVAL_TICKS;
    }

    /**
     * Creative and spectator players, and dead or removed ones, never count as targets.
     */
    private static boolean eligiblePlayer(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isRemoved()
                && !player.isCreative() && !player.isSpectator();
    }

    /**
     * After a reset, the first call reports presence itself as an entry; afterwards only a
     * false-to-true change does. Present, present, absent, present yields true, false, false,
     * true.
     */
    private boolean updateTriggerPresence(boolean present) {
        boolean entered = !triggerPresenceInitialized ? present : present && !lastTriggerPresence;
        triggerPresenceInitialized = true;
        lastTriggerPresence = present;
        return entered;
    }

    /**
     * Used when the mode needs no target; the zero scan tick makes a scan due immediately if
     * targeting is turned back on.
     */
    private void clearTargetState() {
        eligibleTargetPresent = false;
        targetUuid = null;
        nextTargetScanTick = 0L;
    }

    /**
     * Clears all wave and target trigger state; saved fields such as the cooldown and power level
     * are left alone.
     */
    private void resetTriggerRuntime() {
        pendingWave = 0;
        nextWaveSpawnTick = 0L;
        nextTargetScanTick = 0L;
        eligibleTargetPresent = false;
        targetUuid = null;
        triggerPresenceInitialized = false;
        lastTriggerPresence = false;
    }

    private void removeActiveIfSafe(ServerLevel world) {
        // Discards every loaded leased entity whether reserved or not and forgets all leases;
        // callers check canReconfigure first.
        for (UUID entityUuid : List.copyOf(activeLeases.keySet())) {
            Entity active = world.getEntity(entityUuid);
            if (active != null) active.discard();
        }
        activeLeases.clear();
    }

    /**
     * Reserved NPCs are released to the lease manager and keep their map entry; all others are
     * discarded and removed from the map.
     */
    private void retireActive(ServerLevel world) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, UUID>> iterator = activeLeases.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> lease = iterator.next();
            Entity active = world.getEntity(lease.getKey());
            if (active instanceof LivingEntity npc && CobbleNpcActorData.isNpc(npc)
                    && CobbleNpcBattleStarter.isNpcReserved(lease.getKey())) {
                CobbleSpawnerLeaseManager.releaseAfterBattle(world, npc);
                continue;
            }
            if (active != null) active.discard();
            iterator.remove();
            changed = true;
        }
        if (changed) setChanged();
    }

    /**
     * Walks leases newest first and removes them until the count fits maxActive: with limit 2 and
     * leases A, B, C, D, it drops D then C. Reserved NPCs are skipped and stay counted, so the map
     * can remain above the limit.
     */
    private void trimToLimit(ServerLevel world) {
        if (activeLeases.size() <= settings.maxActive()) return;
        List<UUID> newestFirst = new ArrayList<>(activeLeases.keySet());
        Collections.reverse(newestFirst);
        for (UUID entityUuid : newestFirst) {
            if (activeLeases.size() <= settings.maxActive()) break;
            Entity active = world.getEntity(entityUuid);
            if (active instanceof LivingEntity npc && CobbleNpcActorData.isNpc(npc)
                    && CobbleNpcBattleStarter.isNpcReserved(entityUuid)) {
                // Reserved NPCs are handed to the lease manager instead of being discarded.
                CobbleSpawnerLeaseManager.releaseAfterBattle(world, npc);
                continue;
            }
            if (active != null) active.discard();
            activeLeases.remove(entityUuid);
        }
    }

    private void syncVisibility(ServerLevel world, BlockState state) {
        if (state.hasProperty(CobbleCloneSpawnerBlock.VISIBLE)
                && state.getValue(CobbleCloneSpawnerBlock.VISIBLE) != settings.visible()) {
            // Flag 3 notifies neighbours and sends the new block state to clients.
            world.setBlock(worldPosition, state.setValue(CobbleCloneSpawnerBlock.VISIBLE,
                    settings.visible()), 3);
        }
    }

    /**
     * Saves source, settings, the lease list, cooldown tick, last reason and power level; wave and
     * target trigger state is not saved.
     */
    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        if (source != null) nbt.put("Source", source.toNbt());
        nbt.put("Settings", settings.toNbt());
        ListTag leases = new ListTag();
        activeLeases.forEach((entityUuid, leaseId) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("EntityUuid", entityUuid);
            entry.putUUID("LeaseId", leaseId);
            leases.add(entry);
        });
        nbt.put("ActiveLeases", leases);
        nbt.putLong("NextAttemptTick", nextAttemptTick);
        nbt.putString("LastReason", lastReason);
        nbt.putBoolean("LastPowered", lastPowered);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        try {
            source = nbt.contains("Source") ? CobbleSpawnerSourceRef.fromNbt(nbt.getCompound("Source")) : null;
        } catch (IllegalArgumentException ignored) {
            // Broken references leave the spawner without a source.
            source = null;
        }
        // Reads settings from a Settings sub-tag, or from the root tag when that sub-tag is
        // absent.
        settings = nbt.contains("Settings") ? CobbleSpawnerSettings.fromNbt(nbt.getCompound("Settings"))
                : CobbleSpawnerSettings.fromNbt(nbt);
        activeLeases.clear();
        ListTag leases = nbt.getList("ActiveLeases", Tag.TAG_COMPOUND);
        for (int i = 0; i < leases.size(); i++) {
            CompoundTag entry = leases.getCompound(i);
            // Entries missing either UUID are skipped rather than failing the load.
            if (entry.hasUUID("EntityUuid") && entry.hasUUID("LeaseId")) {
                activeLeases.put(entry.getUUID("EntityUuid"), entry.getUUID("LeaseId"));
            }
        }
        // When the list yielded nothing, a single ActiveEntity and LeaseId pair on the root tag is
        // accepted as one lease.
        if (activeLeases.isEmpty() && nbt.hasUUID("ActiveEntity") && nbt.hasUUID("LeaseId")) {
            activeLeases.put(nbt.getUUID("ActiveEntity"), nbt.getUUID("LeaseId"));
        }
        nextAttemptTick = nbt.getLong("NextAttemptTick");
        lastReason = nbt.getString("LastReason");
        lastPowered = nbt.getBoolean("LastPowered");
        // Power tracking and trigger state start over, so the first tick after loading records the
        // level without firing a pulse.
        powerInitialized = false;
        resetTriggerRuntime();
    }
}
