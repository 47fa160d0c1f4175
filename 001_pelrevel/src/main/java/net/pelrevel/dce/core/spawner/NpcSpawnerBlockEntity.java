/*
 * Server-side block entity that keeps a weighted list of spawn sources and a settings record,
 * spawns living entities at its block, and tracks each one by a random lease id so it can later
 * check, count, retire or discard it. The static tick method runs the work in order: it reads any
 * pending encounter JSON once, refreshes the visible appearance, records redstone power edges and
 * drops stale leases. It then either hands control to the encounter runtime or runs one of the
 * spawn modes. Configuration methods change the shared fields and reset trigger state so the next
 * tick starts from a clean reading. Before a leased entity is discarded, the retirement registry
 * is asked whether it should be deferred instead. saveAdditional and loadAdditional persist the
 * state, and older single-source and single-lease tags are still read.
 */
package net.pelrevel.dce.core.spawner;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.api.SpawnerEntityRetirementGuard;
import net.pelrevel.dce.core.api.SpawnerEntityRetirementRegistry;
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

public class NpcSpawnerBlockEntity extends BlockEntity {
    /**
     * Player scans run at most once every this many ticks, and eligibleTargetPresent keeps the
     * last result in between.
     */
    private static final int TARGET_SCAN_INTERVAL_TICKS = 10;
    /**
     * Extra blocks added to targetRadius while a target is already present, so that with radius 8
     * a present player is only lost beyond 10.
     */
    private static final int TARGET_EXIT_MARGIN = 2;
    /**
     * Visual appearance entity is re-checked at most once every this many ticks.
     */
    private static final int APPEARANCE_VALIDATION_INTERVAL_TICKS = 40;

    /**
     * Ordered sources, capped at 64 by addSource and canAddSource. The first entry is also
     * returned by source() and saved under the single "Source" tag.
     */
    private final List<NpcSpawnerSourceEntry> sources = new ArrayList<>();
    private NpcSpawnerSettings settings = NpcSpawnerSettings.DEFAULT;
    private NpcSpawnerEncounter encounter = NpcSpawnerEncounter.DEFAULT;
    /**
     * Set once the encounter has been written to or must be read from the external JSON file, and
     * persisted as "EncounterJson".
     */
    private boolean encounterJson;
    /**
     * Cleared on load so that loadEncounterJson reads the file at most once per load.
     */
    private boolean encounterJsonLoaded;
    private final NpcSpawnerEncounterRuntime encounterRuntime = new NpcSpawnerEncounterRuntime();
    /**
     * Maps each spawned entity UUID to the lease UUID stamped on it. Insertion order is kept, and
     * trimToLimit relies on it to remove the newest entries first.
     */
    private final Map<UUID, UUID> activeLeases = new LinkedHashMap<>();
    /**
     * Earliest game tick at which a continuous spawn or a new wave may start.
     */
    private long nextAttemptTick;
    /**
     * Reason key from the last spawn attempt, or empty after reconfiguration.
     */
    private String lastReason = "";
    private boolean lastPowered;
    /**
     * False after load or after a gate or mode change, so the first tick only records power and
     * never reports a rising edge.
     */
    private boolean powerInitialized;
    /**
     * Entities still owed by the current wave, spawned one per tick by drainWave.
     */
    private int pendingWave;
    private long nextWaveSpawnTick;
    private long nextTargetScanTick;
    private boolean eligibleTargetPresent;
    private boolean triggerPresenceInitialized;
    /**
     * Previous combined presence, used by updateTriggerPresence to detect an entry.
     */
    private boolean lastTriggerPresence;
    /**
     * UUID of the separate visual entity that shows a custom appearance, or null when there is
     * none.
     */
    private UUID appearanceVisualId;
    private long nextAppearanceValidationTick;
    /**
     * Throttles spawn particles to one burst per 16 ticks.
     */
    private long nextSpawnPulseTick;

    public NpcSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(NpcSpawnerRegistry.NPC_SPAWNER_ENTITY.get(), pos, state);
    }

    /**
     * The level argument is ignored in favour of the block entity's own level, and the method
     * returns at once on the client.
     */
    public static void tick(Level ignored, BlockPos pos, BlockState state, NpcSpawnerBlockEntity spawner) {
        if (!(spawner.level instanceof ServerLevel level)) return;
        spawner.loadEncounterJson(level);
        long now = level.getGameTime();
        spawner.syncAppearance(level, now);
        boolean powered = level.hasNeighborSignal(pos);
        // An edge needs a previous reading. A spawner that is already powered when it loads
        // therefore does not fire a REDSTONE_PULSE wave on its first tick.
        boolean risingEdge = spawner.powerInitialized && powered && !spawner.lastPowered;
        if (!spawner.powerInitialized || spawner.lastPowered != powered) {
            spawner.powerInitialized = true;
            spawner.lastPowered = powered;
            spawner.setChanged();
        }
        // Stale leases are dropped before any mode logic, so the maxActive checks below count only
        // live entities.
        spawner.validateActive(level, now);
        // Encounter modes skip everything below. The runtime reports target presence and receives
        // pulse as a callback for particles.
        if (spawner.encounter.mode().isEncounter()) {
            spawner.eligibleTargetPresent = spawner.encounterRuntime.tick(
                    level, pos, spawner.encounter, spawner.settings, now, powered,
                    () -> spawner.pulse(level));
            return;
        }

        // Feeding false into presence means that, after re-enabling, a player already in range
        // counts as entering.
        if (!spawner.settings.enabled()) {
            spawner.pendingWave = 0;
            spawner.updateTriggerPresence(false);
            if (spawner.settings.removeWhenInactive()) {
                spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
            }
            return;
        }
        boolean redstoneAllowed = spawner.settings.redstoneGate().allows(powered);
        boolean targetRelevant = spawner.settings.requiresTarget();
        // Scans only when one is due. When no target is required, the target state is cleared, so
        // a scan runs immediately once one becomes required.
        if (targetRelevant && now >= spawner.nextTargetScanTick) spawner.scanTarget(level, now);
        else if (!targetRelevant) spawner.clearTargetState();
        boolean targetAllowed = !targetRelevant || spawner.eligibleTargetPresent;
        // Presence for entry detection also requires the redstone gate. Opening the gate while a
        // player is already inside therefore counts as an entry.
        boolean targetEntered = spawner.updateTriggerPresence(redstoneAllowed && spawner.eligibleTargetPresent);
        if (!redstoneAllowed) {
            spawner.pendingWave = 0;
            if (spawner.settings.removeWhenInactive() && spawner.inactiveForRetirement(powered)) {
                spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.TRIGGER_INACTIVE);
            }
            return;
        }
        // With the gate open but no eligible target, entities are retired only in modes where
        // inactiveForRetirement treats an absent target as inactive.
        if (spawner.settings.removeWhenInactive() && !targetAllowed && spawner.inactiveForRetirement(powered)) {
            spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.TRIGGER_INACTIVE);
        }
        // POKEMON mode draws from the encounter's wild list, and every other mode draws from
        // sources. Without entries, nothing is spawned.
        if (spawner.encounter.mode() == NpcSpawnerEncounter.Mode.POKEMON
                ? spawner.encounter.wild().isEmpty() : spawner.sources.isEmpty()) return;
        switch (spawner.settings.spawnMode()) {
            // Both modes share the same spawn path and differ only in how inactiveForRetirement
            // treats an absent target.
            case CONTINUOUS, TARGET_NEARBY -> {
                if (targetAllowed) spawner.tryContinuousSpawn(level, now);
            }
            case TARGET_ENTER -> {
                // Waves are queued on the entry edge, but draining runs every tick so a queued
                // wave keeps spawning after the player walks in.
                if (targetEntered) spawner.queueWave(now);
                spawner.drainWave(level, now);
            }
            case REDSTONE_PULSE -> {
                if (risingEdge && targetAllowed) spawner.queueWave(now);
                spawner.drainWave(level, now);
            }
        }
    }

    public NpcSpawnerSourceRef source() { return sources.isEmpty() ? null : sources.getFirst().source(); }
    /**
     * Callers get an unmodifiable copy and cannot change the internal list.
     */
    public List<NpcSpawnerSourceEntry> sources() { return List.copyOf(sources); }
    public NpcSpawnerSettings settings() { return settings; }
    public NpcSpawnerEncounter encounter() { return encounter; }
    public boolean enabled() { return settings.enabled(); }
    public int activeCount() { return activeLeases.size(); }
    public String lastReason() { return lastReason; }
    public boolean targetPresent() { return eligibleTargetPresent; }

    /**
     * Refuses when any loaded leased entity asks to be deferred for SOURCE_CHANGED. Leased
     * entities that are not loaded do not block.
     */
    public boolean canReconfigure(ServerLevel level) {
        for (UUID entityId : activeLeases.keySet()) {
            Entity active = level.getEntity(entityId);
            if (active != null && SpawnerEntityRetirementRegistry.shouldDefer(
                    level, active, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED)) return false;
        }
        return true;
    }

    /**
     * An id that is already present can always be replaced, and a new id is accepted only while
     * fewer than 64 sources exist.
     */
    public boolean canAddSource(String sourceId) {
        return findSource(sourceId) >= 0 || sources.size() < 64;
    }

    public boolean containsSource(String sourceId) { return findSource(sourceId) >= 0; }

    /**
     * Replacing an existing id keeps its weight but takes the new display name, and the old
     * snapshot is deleted only when the reference actually changed. New ids get weight 100. Active
     * entities are left alone, and nextAttemptTick is only pulled earlier: a cooldown ending at
     * now+200 becomes now+1.
     */
    public boolean addSource(ServerLevel level, NpcSpawnerSourceRef newSource, String displayName) {
        if (newSource == null) return false;
        int existingIndex = findSource(newSource.sourceId());
        if (existingIndex < 0 && sources.size() >= 64) return false;
        if (existingIndex >= 0) {
            NpcSpawnerSourceEntry previous = sources.get(existingIndex);
            sources.set(existingIndex, new NpcSpawnerSourceEntry(
                    newSource, previous.weight(), displayName));
            if (!previous.source().equals(newSource)) {
                previous.source().deleteIfOwnedSnapshot();
            }
        } else {
            sources.add(new NpcSpawnerSourceEntry(newSource, 100,
                    displayName));
        }
        settings = settings.withEnabled(true);
        lastReason = "";
        nextAttemptTick = Math.min(nextAttemptTick, level.getGameTime() + 1L);
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    /**
     * Removing the last source disables the spawner, and active entities are retired only when
     * removeWhenInactive is set. The cooldown is not touched.
     */
    public boolean removeSource(ServerLevel level, String sourceId) {
        int index = findSource(sourceId);
        if (index < 0) return false;
        NpcSpawnerSourceEntry removed = sources.remove(index);
        removed.source().deleteIfOwnedSnapshot();
        if (sources.isEmpty()) {
            settings = settings.withEnabled(false);
            if (settings.removeWhenInactive()) {
                retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
            }
        }
        lastReason = "";
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    /**
     * Only the weight changes. Trigger state and the cooldown stay as they are.
     */
    public boolean updateSourceWeight(String sourceId, int weight) {
        if (!NpcSpawnerSourceEntry.validWeight(weight)) return false;
        int index = findSource(sourceId);
        if (index < 0) return false;
        sources.set(index, sources.get(index).withWeight(weight));
        setChanged();
        return true;
    }

    /**
     * Replaces every source with a single entry of weight 100. Snapshots are deleted before the
     * list is cleared, skipping any entry with the new reference's id so its snapshot survives.
     * Unlike addSource, nextAttemptTick is set to exactly the next tick.
     */
    public boolean assign(ServerLevel level, NpcSpawnerSourceRef newSource) {
        if (newSource == null || !canReconfigure(level)) return false;
        // removeActive drops every lease, including entities that are only released later.
        removeActive(level, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED);
        deleteOwnedSourcesExcept(newSource);
        sources.clear();
        sources.add(new NpcSpawnerSourceEntry(
                newSource, 100, ""));
        settings = settings.withEnabled(true);
        lastReason = "";
        nextAttemptTick = level.getGameTime() + 1L;
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    /**
     * Fails without changing anything if an active entity defers SOURCE_CHANGED. Otherwise it
     * drops all entities and sources and disables the spawner.
     */
    public boolean clearSource(ServerLevel level) {
        if (!canReconfigure(level)) return false;
        removeActive(level, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED);
        deleteOwnedSourcesExcept(null);
        sources.clear();
        settings = settings.withEnabled(false);
        lastReason = "";
        resetTriggerRuntime();
        setChanged();
        return true;
    }

    /**
     * A null value means DEFAULT. An invalid appearance or a failed visual apply returns false
     * before settings is assigned, so the old settings stay in force.
     */
    public boolean applySettings(ServerLevel level, NpcSpawnerSettings value) {
        NpcSpawnerSettings next = value == null ? NpcSpawnerSettings.DEFAULT : value;
        NpcSpawnerAppearance validatedAppearance =
                NpcSpawnerAppearanceService.validate(next.appearance());
        if (validatedAppearance == null) return false;
        next = next.withAppearance(validatedAppearance);
        boolean appearanceChanged = !settings.appearance().equals(next.appearance());
        boolean visibilityChanged = settings.visible() != next.visible();
        if (appearanceChanged || visibilityChanged) {
            if (next.visible()) {
                NpcSpawnerAppearanceService.Result result = NpcSpawnerAppearanceService.apply(
                        level, worldPosition, appearanceVisualId, next.appearance());
                if (!result.success()) return false;
                appearanceVisualId = result.visualEntityId();
            } else {
                NpcSpawnerAppearanceService.removeVisual(level, worldPosition, appearanceVisualId);
                appearanceVisualId = null;
            }
        }
        // A change of gate or spawn mode resets the power reading so the next tick cannot treat
        // the new interpretation as a rising edge.
        boolean redstoneChanged = settings.redstoneGate() != next.redstoneGate()
                || settings.spawnMode() != next.spawnMode();
        settings = next;
        if (redstoneChanged) powerInitialized = false;
        resetTriggerRuntime();
        // The visual was just applied or removed, so the periodic check is pushed a full interval
        // ahead.
        nextAppearanceValidationTick = level.getGameTime() + APPEARANCE_VALIDATION_INTERVAL_TICKS;
        syncBlockState(level);
        // Runs after settings is replaced so that a lowered maxActive applies. With 5 active and a
        // limit of 3, the two newest are discarded or deferred.
        trimToLimit(level);
        if (!settings.enabled() && settings.removeWhenInactive()) {
            retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
        }
        if (settings.enabled()) nextAttemptTick = Math.min(nextAttemptTick, level.getGameTime() + 1L);
        setChanged();
        return true;
    }

    /**
     * Writes only when the spawner already uses JSON or the new mode is not NONE, so unconfigured
     * spawners create no file. It marks the file as loaded so tick will not read it back, and it
     * does not apply the value itself. An IOException leaves both flags unchanged.
     */
    void saveEncounterJson(ServerLevel level, NpcSpawnerEncounter value) throws IOException {
        if (encounterJson || value.mode() != NpcSpawnerEncounter.Mode.NONE) {
            NpcSpawnerEncounterJson.write(level, worldPosition, value);
            encounterJson = true;
            encounterJsonLoaded = true;
            setChanged();
        }
    }

    /**
     * The loaded flag is set before reading, so a missing or broken file is logged once rather
     * than on every tick.
     */
    private void loadEncounterJson(ServerLevel level) {
        if (!encounterJson || encounterJsonLoaded) return;
        encounterJsonLoaded = true;
        try {
            NpcSpawnerEncounter saved = NpcSpawnerEncounterJson.read(level, worldPosition);
            if (saved != null && !saved.equals(encounter)) {
                String error = NpcSpawnerEncounterRuntime.validate(level, saved);
                // A validation message is turned into an exception so it is logged by the same
                // catch and the current encounter stays in place.
                if (!error.isEmpty()) throw new IllegalArgumentException(error);
                applyEncounter(level, saved);
            }
        } catch (IOException | RuntimeException invalid) {
            DochiGameEditorFabric.LOGGER.warn("Could not read spawner encounter JSON at {}", worldPosition, invalid);
        }
    }

    /**
     * Equal values are ignored. Otherwise runtime and trigger state are cleared, and spawned
     * entities are removed when the mode changes or the new mode is an encounter mode. Editing an
     * encounter's contents therefore also clears its entities.
     */
    public void applyEncounter(ServerLevel level, NpcSpawnerEncounter value) {
        if (encounter.equals(value)) return;
        boolean modeChanged = encounter.mode() != value.mode();
        encounter = value;
        encounterRuntime.clear();
        resetTriggerRuntime();
        if (modeChanged || encounter.mode().isEncounter()) {
            removeActive(level, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED);
        }
        setChanged();
    }

    /**
     * Loaded leased entities are each either released later or discarded, leases are cleared even
     * for unloaded entities, and the visual entity and owned source snapshots are removed.
     */
    public void onBroken(ServerLevel level) {
        for (UUID entityId : List.copyOf(activeLeases.keySet())) {
            Entity active = level.getEntity(entityId);
            if (active == null) continue;
            if (SpawnerEntityRetirementRegistry.shouldDefer(
                    level, active, SpawnerEntityRetirementGuard.Reason.BLOCK_REMOVED)) {
                NpcSpawnerLeaseManager.releaseLater(level, active);
            } else {
                active.discard();
            }
        }
        activeLeases.clear();
        NpcSpawnerAppearanceService.removeVisual(level, worldPosition, appearanceVisualId);
        appearanceVisualId = null;
        deleteOwnedSourcesExcept(null);
        sources.clear();
    }

    /**
     * A lease survives only if its entity is loaded, living, alive and carries lease data matching
     * this position and lease id, so unloaded entities lose their lease too. Any drop pushes
     * nextAttemptTick to at least now plus cooldown: with cooldown 100 at tick 1000, a value of
     * 900 becomes 1100.
     */
    private void validateActive(ServerLevel level, long now) {
        boolean removed = false;
        Iterator<Map.Entry<UUID, UUID>> iterator = activeLeases.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> lease = iterator.next();
            Entity active = level.getEntity(lease.getKey());
            if (active instanceof LivingEntity && active.isAlive()
                    && NpcSpawnerLeaseData.matches(active, worldPosition, lease.getValue())) continue;
            iterator.remove();
            removed = true;
        }
        if (removed) {
            nextAttemptTick = Math.max(nextAttemptTick, now + settings.cooldownTicks());
            setChanged();
        }
    }

    /**
     * Disabled or gate-closed is always inactive. CONTINUOUS counts as inactive only when a target
     * is required and absent, and the two wave modes never retire for an absent target.
     */
    private boolean inactiveForRetirement(boolean powered) {
        if (!settings.enabled() || !settings.redstoneGate().allows(powered)) return true;
        return switch (settings.spawnMode()) {
            case CONTINUOUS -> settings.requireTarget() && !eligibleTargetPresent;
            case TARGET_NEARBY -> !eligibleTargetPresent;
            case TARGET_ENTER, REDSTONE_PULSE -> false;
        };
    }

    /**
     * Spawns at most one entity per call. The cooldown restarts even when the spawn fails, so a
     * failure is retried only after the cooldown.
     */
    private void tryContinuousSpawn(ServerLevel level, long now) {
        if (activeLeases.size() >= settings.maxActive() || now < nextAttemptTick) return;
        spawnOne(level);
        nextAttemptTick = now + settings.cooldownTicks();
        setChanged();
    }

    /**
     * The wave is capped by free slots and never shrinks one already pending. With maxActive 5, 2
     * active and waveSize 4, the wave becomes min(4, 3) = 3. The cooldown starts at queue time,
     * and the first spawn is due immediately.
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
     * Spawns one entity per tick. A failed spawn or a full cap cancels the rest of the wave.
     */
    private void drainWave(ServerLevel level, long now) {
        if (pendingWave <= 0 || now < nextWaveSpawnTick) return;
        if (activeLeases.size() >= settings.maxActive()) {
            pendingWave = 0;
            return;
        }
        pendingWave = spawnOne(level) ? pendingWave - 1 : 0;
        nextWaveSpawnTick = now + 1L;
        setChanged();
    }

    /**
     * Each attempt uses a fresh random lease id. The spawn result's reason is kept even on
     * success, and only a successful spawn records the lease and pulses.
     */
    private boolean spawnOne(ServerLevel level) {
        UUID lease = UUID.randomUUID();
        NpcSpawnerMaterializer.Result result;
        if (encounter.mode() == NpcSpawnerEncounter.Mode.POKEMON) {
            NpcSpawnerEncounter.WildEntry entry = encounter.choose(level.random);
            if (entry == null) return false;
            result = NpcSpawnerMaterializer.spawnPokemon(
                    level, worldPosition, entry, lease, settings);
        } else {
            NpcSpawnerSourceEntry selected =
                    NpcSpawnerSourceEntry.choose(sources, level.random);
            if (selected == null) {
                lastReason = "dochi.npc_spawner.error.no_source";
                return false;
            }
            result = NpcSpawnerMaterializer.spawn(
                    level, worldPosition, selected.source(), lease, settings);
        }
        lastReason = result.reason();
        if (!result.success()) return false;
        activeLeases.put(result.entityUuid(), lease);
        pulse(level);
        return true;
    }

    /**
     * Skipped when the block entity is removed, the spawner is hidden or uses a custom appearance,
     * or the last burst was fewer than 16 ticks ago.
     */
    private void pulse(ServerLevel level) {
        long now = level.getGameTime();
        if (isRemoved() || !settings.visible() || settings.appearance().custom()
                || now < nextSpawnPulseTick) return;
        NpcSpawnerSpawnParticles.pulse(level, worldPosition,
                NpcSpawnerRegistry.SPAWN_PULSE.get());
        nextSpawnPulseTick = now + 16L;
    }

    /**
     * Distances are measured from the block centre, and only whether a nearest qualifying player
     * exists is stored.
     */
    private void scanTarget(ServerLevel level, long now) {
        // A target already present is kept until it leaves a slightly larger radius.
        int radius = settings.targetRadius()
                + (eligibleTargetPresent ? TARGET_EXIT_MARGIN : 0);
        // Compared as squares to avoid square roots: radius 8 with a present target gives 10, so
        // the limit is 100.
        double radiusSquared = (double) radius * radius;
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 0.5;
        double z = worldPosition.getZ() + 0.5;
        JsonObject conditions = settings.targetConditions();
        // A player qualifies only if eligible, within the radius and passing the configured
        // dialogue conditions.
        ServerPlayer target = level.players().stream()
                .filter(player -> eligiblePlayer(player)
                        && player.distanceToSqr(x, y, z) <= radiusSquared
                        && DialogueRuleRuntime.conditionsPass(player, null, conditions))
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(x, y, z)))
                .orElse(null);
        eligibleTargetPresent = target != null;
        nextTargetScanTick = now + TARGET_SCAN_INTERVAL_TICKS;
    }

    /**
     * Creative and spectator players never count as targets.
     */
    private static boolean eligiblePlayer(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isRemoved()
                && !player.isCreative() && !player.isSpectator();
    }

    /**
     * The first call after a reset reports an entry whenever present is true. A player already in
     * range when the spawner loads therefore triggers a TARGET_ENTER wave. Later calls report only
     * a false-to-true change.
     */
    private boolean updateTriggerPresence(boolean present) {
        boolean entered = !triggerPresenceInitialized ? present : present && !lastTriggerPresence;
        triggerPresenceInitialized = true;
        lastTriggerPresence = present;
        return entered;
    }

    private void clearTargetState() {
        eligibleTargetPresent = false;
        nextTargetScanTick = 0L;
    }

    /**
     * Clears wave and presence state but leaves the power reading, cooldown and leases alone.
     */
    private void resetTriggerRuntime() {
        pendingWave = 0;
        nextWaveSpawnTick = 0L;
        nextTargetScanTick = 0L;
        eligibleTargetPresent = false;
        triggerPresenceInitialized = false;
        lastTriggerPresence = false;
    }

    /**
     * Unlike retireActive, every lease is dropped, including those of deferred entities that are
     * only released later.
     */
    private void removeActive(ServerLevel level, SpawnerEntityRetirementGuard.Reason reason) {
        for (UUID entityId : List.copyOf(activeLeases.keySet())) {
            Entity active = level.getEntity(entityId);
            if (active == null) continue;
            if (SpawnerEntityRetirementRegistry.shouldDefer(level, active, reason)) {
                NpcSpawnerLeaseManager.releaseLater(level, active);
            } else {
                active.discard();
            }
        }
        activeLeases.clear();
    }

    /**
     * Deferred entities keep their lease and still count toward maxActive. Unloaded entities lose
     * their lease without being discarded.
     */
    private void retireActive(ServerLevel level, SpawnerEntityRetirementGuard.Reason reason) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, UUID>> iterator = activeLeases.entrySet().iterator();
        while (iterator.hasNext()) {
            var lease = iterator.next();
            Entity entity = level.getEntity(lease.getKey());
            if (entity != null && SpawnerEntityRetirementRegistry.shouldDefer(level, entity, reason)) {
                NpcSpawnerLeaseManager.releaseLater(level, entity);
                continue;
            }
            if (entity != null) entity.discard();
            iterator.remove();
            changed = true;
        }
        if (changed) setChanged();
    }

    /**
     * Walks the insertion order in reverse so the newest spawns go first. Deferred entities keep
     * their lease, so the count can stay above the limit.
     */
    private void trimToLimit(ServerLevel level) {
        if (activeLeases.size() <= settings.maxActive()) return;
        List<UUID> newestFirst = new ArrayList<>(activeLeases.keySet());
        Collections.reverse(newestFirst);
        for (UUID entityId : newestFirst) {
            if (activeLeases.size() <= settings.maxActive()) break;
            Entity active = level.getEntity(entityId);
            if (active != null && SpawnerEntityRetirementRegistry.shouldDefer(
                    level, active, SpawnerEntityRetirementGuard.Reason.LIMIT_REDUCED)) {
                NpcSpawnerLeaseManager.releaseLater(level, active);
                continue;
            }
            if (active != null) active.discard();
            activeLeases.remove(entityId);
        }
    }

    /**
     * Block state is synced every tick, while the visual entity is checked only every interval. A
     * stored appearance that no longer validates falls back to DEFAULT.
     */
    private void syncAppearance(ServerLevel level, long now) {
        syncBlockState(level);
        if (now < nextAppearanceValidationTick) return;
        nextAppearanceValidationTick = now + APPEARANCE_VALIDATION_INTERVAL_TICKS;
        if (!settings.visible()) {
            if (appearanceVisualId != null) {
                NpcSpawnerAppearanceService.removeVisual(level, worldPosition, appearanceVisualId);
                appearanceVisualId = null;
                setChanged();
            }
            syncBlockState(level);
            return;
        }

        NpcSpawnerAppearance validated =
                NpcSpawnerAppearanceService.validate(settings.appearance());
        if (validated == null) {
            NpcSpawnerAppearanceService.removeVisual(level, worldPosition, appearanceVisualId);
            appearanceVisualId = null;
            settings = settings.withAppearance(NpcSpawnerAppearance.DEFAULT);
            syncBlockState(level);
            setChanged();
            return;
        }

        NpcSpawnerAppearanceService.Result result =
                NpcSpawnerAppearanceService.ensure(
                        level, worldPosition, appearanceVisualId, validated);
        // Only a successful result with a different visual id is stored, and it also updates the
        // block's custom-model flag.
        if (result.success() && !Objects.equals(appearanceVisualId, result.visualEntityId())) {
            appearanceVisualId = result.visualEntityId();
            syncBlockState(level);
            setChanged();
        }
    }

    /**
     * A custom model needs visibility, a custom appearance and an existing visual entity. Flag 3
     * notifies neighbours and clients, and the block is written only when a property differs.
     */
    private void syncBlockState(ServerLevel level) {
        BlockState state = level.getBlockState(worldPosition);
        if (!state.hasProperty(NpcSpawnerBlock.VISIBLE)
                || !state.hasProperty(NpcSpawnerBlock.CUSTOM_MODEL)) return;
        boolean customModel = settings.visible()
                && settings.appearance().custom()
                && appearanceVisualId != null;
        if (state.getValue(NpcSpawnerBlock.VISIBLE) == settings.visible()
                && state.getValue(NpcSpawnerBlock.CUSTOM_MODEL) == customModel) return;
        level.setBlock(worldPosition,
                state.setValue(NpcSpawnerBlock.VISIBLE, settings.visible())
                        .setValue(NpcSpawnerBlock.CUSTOM_MODEL, customModel),
                3);
    }

    /**
     * Null or blank ids never match. Otherwise it is a linear search for the first equal sourceId.
     */
    private int findSource(String sourceId) {
        if (sourceId == null || sourceId.isBlank()) return -1;
        for (int index = 0; index < sources.size(); index++) {
            if (sources.get(index).source().sourceId().equals(sourceId)) return index;
        }
        return -1;
    }

    /**
     * Requests snapshot deletion for every entry whose id differs from the retained reference's
     * id.
     */
    private void deleteOwnedSourcesExcept(NpcSpawnerSourceRef retained) {
        String retainedId = retained == null ? "" : retained.sourceId();
        for (NpcSpawnerSourceEntry entry : sources) {
            if (!entry.source().sourceId().equals(retainedId)) {
                entry.source().deleteIfOwnedSnapshot();
            }
        }
    }

    /**
     * The first source is also written under "Source" next to the full "Sources" list, and the
     * encounter is written only when it differs from DEFAULT. Trigger and wave state are not
     * saved.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Sources", NpcSpawnerSourceEntry.toListTag(sources));
        if (!sources.isEmpty()) tag.put("Source", sources.getFirst().source().toTag());
        tag.put("Settings", settings.toTag());
        if (!encounter.equals(NpcSpawnerEncounter.DEFAULT)) {
            tag.put("Encounter", encounter.toTag());
        }
        if (encounterJson) tag.putBoolean("EncounterJson", true);
        ListTag leases = new ListTag();
        activeLeases.forEach((entityUuid, leaseId) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("EntityUuid", entityUuid);
            entry.putUUID("LeaseId", leaseId);
            leases.add(entry);
        });
        tag.put("ActiveLeases", leases);
        tag.putLong("NextAttemptTick", nextAttemptTick);
        tag.putString("LastReason", lastReason);
        tag.putBoolean("LastPowered", lastPowered);
        if (appearanceVisualId != null) tag.putUUID("AppearanceVisual", appearanceVisualId);
    }

    /**
     * "Sources" is preferred, and an older single "Source" tag is read with weight 100 only when
     * that list is empty. An unreadable reference is dropped.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        sources.clear();
        if (tag.contains("Sources", Tag.TAG_LIST)) {
            sources.addAll(NpcSpawnerSourceEntry.fromListTag(
                    tag.getList("Sources", Tag.TAG_COMPOUND)));
        }
        if (sources.isEmpty() && tag.contains("Source", Tag.TAG_COMPOUND)) {
            try {
                sources.add(new NpcSpawnerSourceEntry(NpcSpawnerSourceRef.fromTag(
                        tag.getCompound("Source")), 100, ""));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // When there is no "Settings" compound, the settings are read from the top-level tag
        // itself.
        settings = tag.contains("Settings", Tag.TAG_COMPOUND)
                ? NpcSpawnerSettings.fromTag(tag.getCompound("Settings"))
                : NpcSpawnerSettings.fromTag(tag);
        try {
            // An unreadable encounter falls back to DEFAULT rather than failing the whole load.
            encounter = NpcSpawnerEncounter.fromTag(tag.getCompound("Encounter"));
        } catch (IllegalArgumentException invalid) {
            encounter = NpcSpawnerEncounter.DEFAULT;
        }
        encounterJson = tag.getBoolean("EncounterJson");
        encounterJsonLoaded = false;
        encounterRuntime.clear();
        activeLeases.clear();
        ListTag leases = tag.getList("ActiveLeases", Tag.TAG_COMPOUND);
        for (int index = 0; index < leases.size(); index++) {
            CompoundTag entry = leases.getCompound(index);
            if (entry.hasUUID("EntityUuid") && entry.hasUUID("LeaseId")) {
                activeLeases.put(entry.getUUID("EntityUuid"), entry.getUUID("LeaseId"));
            }
        }
        // The older single-lease tags are used only when no lease list entries were read.
        if (activeLeases.isEmpty() && tag.hasUUID("ActiveEntity") && tag.hasUUID("LeaseId")) {
            activeLeases.put(tag.getUUID("ActiveEntity"), tag.getUUID("LeaseId"));
        }
        nextAttemptTick = tag.getLong("NextAttemptTick");
        lastReason = tag.getString("LastReason");
        lastPowered = tag.getBoolean("LastPowered");
        appearanceVisualId = tag.hasUUID("AppearanceVisual") ? tag.getUUID("AppearanceVisual") : null;
        // Zero makes the first tick re-check the visual, and the trigger reset makes the first
        // presence reading count as an entry.
        nextAppearanceValidationTick = 0L;
        powerInitialized = false;
        resetTriggerRuntime();
    }

}
