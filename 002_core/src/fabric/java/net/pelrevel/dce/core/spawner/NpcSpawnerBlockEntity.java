/*
 * Runs a spawner block that tracks the living entities it spawned, mapping each entity UUID to a
 * random lease UUID. Each tick the static tick method first loads any pending encounter JSON,
 * syncs the appearance, records the power edge and drops stale leases. It then either hands
 * control to the encounter runtime or applies the enabled flag, the redstone gate and
 * nearby-player scans to choose between continuous spawning and queued waves. Reconfiguration
 * methods reset trigger state and retire spawned entities through a registry that can defer
 * removal to a lease manager. All persistent state round-trips through the two tag overrides,
 * including fallbacks to single-source and single-lease keys.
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
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;

public class NpcSpawnerBlockEntity extends class_2586 {
  /**
   * scanTarget sets nextTargetScanTick to now plus this, so between scans eligibleTargetPresent
   * keeps its last value.
   */
  private static final int TARGET_SCAN_INTERVAL_TICKS = 10;
  /**
   * Added only while eligibleTargetPresent is true; with targetRadius 8 a present player keeps
   * counting out to 10 blocks, a squared distance of 100.
   */
  private static final int TARGET_EXIT_MARGIN = 2;
  private static final int APPEARANCE_VALIDATION_INTERVAL_TICKS = 40;
  /**
   * Order matters: index 0 is what source() returns and what is also saved under "Source". New ids
   * are capped at 64 entries by canAddSource and addSource.
   */
  private final List<NpcSpawnerSourceEntry> sources = new ArrayList<>();
  private NpcSpawnerSettings settings = NpcSpawnerSettings.DEFAULT;
  private NpcSpawnerEncounter encounter = NpcSpawnerEncounter.DEFAULT;
  /**
   * True once the encounter has been written to or is expected in a JSON store; loadEncounterJson
   * reads it only when encounterJsonLoaded is false.
   */
  private boolean encounterJson;
  private boolean encounterJsonLoaded;
  private final NpcSpawnerEncounterRuntime encounterRuntime = new NpcSpawnerEncounterRuntime();
  /**
   * Keyed by spawned entity UUID, valued by lease UUID; insertion order is oldest first, which
   * trimToLimit relies on, and its size is what maxActive is compared against.
   */
  private final Map<UUID, UUID> activeLeases = new LinkedHashMap<>();
  /**
   * Cooldown gate shared by continuous spawns and wave queueing; both move it to now plus
   * cooldownTicks.
   */
  private long nextAttemptTick;
  private String lastReason = "";
  private boolean lastPowered;
  /**
   * Not saved, so after a load or a gate or mode change the first tick only records the power
   * level and cannot produce a rising edge.
   */
  private boolean powerInitialized;
  /**
   * Number of spawns still owed by the current wave; drainWave spends one per tick.
   */
  private int pendingWave;
  private long nextWaveSpawnTick;
  private long nextTargetScanTick;
  private boolean eligibleTargetPresent;
  private boolean triggerPresenceInitialized;
  private boolean lastTriggerPresence;
  private UUID appearanceVisualId;
  private long nextAppearanceValidationTick;
  /**
   * Rate-limits particle pulses to one per 16 ticks.
   */
  private long nextSpawnPulseTick;

  public NpcSpawnerBlockEntity(class_2338 pos, class_2680 state) { super(NpcSpawnerRegistry.NPC_SPAWNER_ENTITY, pos, state); }

  /**
   * Steps run in a fixed order: the JSON load, appearance sync and power-edge tracking happen
   * before any early return, so they stay current even while the spawner is disabled or in
   * encounter mode. validateActive runs before every capacity check so activeLeases.size() only
   * counts leases still valid.
   */
  public static void tick(class_1937 ignored, class_2338 pos, class_2680 state, NpcSpawnerBlockEntity spawner) {
    // Does nothing unless the owning level is a class_3218.
    if (!(spawner.field_11863 instanceof class_3218 level)) return;
    spawner.loadEncounterJson(level);
    long now = level.method_8510();
    spawner.syncAppearance(level, now);
    boolean powered = level.method_49803(pos);
    // Example: powerInitialized true, lastPowered false, powered true gives true; on the first
    // tick after a load powerInitialized is false, so the result is false even when powered.
    boolean risingEdge = spawner.powerInitialized && powered && !spawner.lastPowered;
    if (!spawner.powerInitialized || spawner.lastPowered != powered) {
      spawner.powerInitialized = true;
      spawner.lastPowered = powered;
      spawner.method_5431();
    }
    spawner.validateActive(level, now);
    // Encounter modes bypass all source-mode logic below; the runtime reports target presence and
    // may call pulse.
    if (spawner.encounter.mode().isEncounter()) {
      spawner.eligibleTargetPresent = spawner.encounterRuntime.tick(
          level,
          pos,
          spawner.encounter,
          spawner.settings,
          now,
          powered,
          () -> spawner.pulse(level)
      );
      return;
    }
    // Disabled: drops any queued wave and records presence as absent, so re-enabling with a player
    // already nearby counts as an entry.
    if (!spawner.settings.enabled()) {
      spawner.pendingWave = 0;
      spawner.updateTriggerPresence(false);
      if (spawner.settings.removeWhenInactive()) spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
      return;
    }
    boolean redstoneAllowed = spawner.settings.redstoneGate().allows(powered);
    boolean targetRelevant = spawner.settings.requiresTarget();
    // Scans only when due. When no target is required the state is cleared, leaving
    // nextTargetScanTick at 0 so a later switch to a target mode scans at once.
    if (targetRelevant && now >= spawner.nextTargetScanTick) spawner.scanTarget(level, now);
    else if (!targetRelevant) spawner.clearTargetState();
    boolean targetAllowed = !targetRelevant || spawner.eligibleTargetPresent;
    // Presence counts only while redstone allows, so opening the gate with a player already inside
    // counts as entering; it is updated before the redstone return so the edge stays accurate.
    boolean targetEntered = spawner.updateTriggerPresence(redstoneAllowed && spawner.eligibleTargetPresent);
    if (!redstoneAllowed) {
      spawner.pendingWave = 0;
      if (spawner.settings.removeWhenInactive() && spawner.inactiveForRetirement(powered)) spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.TRIGGER_INACTIVE);
      return;
    }
    // inactiveForRetirement is false for TARGET_ENTER and REDSTONE_PULSE, so entities from waves
    // are not retired when the target leaves.
    if (spawner.settings.removeWhenInactive() && !targetAllowed && spawner.inactiveForRetirement(powered)) spawner.retireActive(level, SpawnerEntityRetirementGuard.Reason.TRIGGER_INACTIVE);
    // Nothing to spawn: POKEMON mode checks the encounter's wild entries, any other mode checks
    // the source list.
    if (spawner.encounter.mode() == NpcSpawnerEncounter.Mode.POKEMON
        ? spawner.encounter.wild().isEmpty()
        : spawner.sources.isEmpty()) return;
    switch (spawner.settings.spawnMode()) {
      // One entity per cooldown while a target is allowed or not required.
      case CONTINUOUS, TARGET_NEARBY -> { if (targetAllowed) spawner.tryContinuousSpawn(level, now); }
      case TARGET_ENTER -> {
        // A wave is queued only on the tick presence turns on; draining continues on later ticks
        // even after the player leaves.
        if (targetEntered) spawner.queueWave(now);
        spawner.drainWave(level, now);
      }
      case REDSTONE_PULSE -> {
        // Queued only on a rising power edge, and only when a required target is present at that
        // moment.
        if (risingEdge && targetAllowed) spawner.queueWave(now);
        spawner.drainWave(level, now);
      }
      default -> { }
    }
  }

  /** Returns the first source, or null when there is none. */
  public NpcSpawnerSourceRef source() { return sources.isEmpty() ? null : sources.getFirst().source(); }
  /**
   * List.copyOf returns an unmodifiable snapshot, so callers cannot change the internal list.
   */
  public List<NpcSpawnerSourceEntry> sources() { return List.copyOf(sources); }
  public NpcSpawnerSettings settings() { return settings; }
  public NpcSpawnerEncounter encounter() { return encounter; }
  public boolean enabled() { return settings.enabled(); }
  /**
   * Counts leases, which can include entities whose retirement was deferred by retireActive or
   * trimToLimit.
   */
  public int activeCount() { return activeLeases.size(); }
  public String lastReason() { return lastReason; }
  public boolean targetPresent() { return eligibleTargetPresent; }

  /**
   * Returns false when any leased entity that can currently be found would have its SOURCE_CHANGED
   * retirement deferred; entities that cannot be found do not block. assign and clearSource check
   * this before touching anything.
   */
  public boolean canReconfigure(class_3218 level) {
    for (UUID uuid : activeLeases.keySet()) {
      class_1297 entity = level.method_14190(uuid);
      if (entity != null && SpawnerEntityRetirementRegistry.shouldDefer(
          level, entity, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED)) return false;
    }
    return true;
  }

  /**
   * Re-adding an existing id is always allowed because it replaces in place; a new id needs a free
   * slot below 64.
   */
  public boolean canAddSource(String sourceId) { return findSource(sourceId) >= 0 || sources.size() < 64; }
  public boolean containsSource(String sourceId) { return findSource(sourceId) >= 0; }

  /**
   * An existing id keeps its weight but takes the new ref and display name; its old owned snapshot
   * is deleted only when the refs differ, so re-adding an equal ref keeps it. New entries start at
   * weight 100. Any successful add enables the spawner and clears trigger state.
   */
  public boolean addSource(class_3218 level, NpcSpawnerSourceRef newSource, String displayName) {
    if (newSource == null) return false;
    int existingIndex = findSource(newSource.sourceId());
    if (existingIndex < 0 && sources.size() >= 64) return false;
    if (existingIndex >= 0) {
      NpcSpawnerSourceEntry previous = sources.get(existingIndex);
      sources.set(existingIndex, new NpcSpawnerSourceEntry(newSource, previous.weight(), displayName));
      if (!previous.source().equals(newSource)) previous.source().deleteIfOwnedSnapshot();
    } else sources.add(new NpcSpawnerSourceEntry(newSource, 100, displayName));
    settings = settings.withEnabled(true);
    lastReason = "";
    // Brings the next attempt forward without delaying a sooner one: nextAttemptTick 500 at tick
    // 100 becomes 101, while 50 stays 50.
    nextAttemptTick = Math.min(nextAttemptTick, level.method_8510() + 1L);
    resetTriggerRuntime();
    method_5431();
    return true;
  }

  /**
   * Only removing the last source disables the spawner; active entities are retired then, and only
   * when removeWhenInactive is set.
   */
  public boolean removeSource(class_3218 level, String sourceId) {
    int index = findSource(sourceId);
    if (index < 0) return false;
    NpcSpawnerSourceEntry removed = sources.remove(index);
    removed.source().deleteIfOwnedSnapshot();
    if (sources.isEmpty()) {
      settings = settings.withEnabled(false);
      if (settings.removeWhenInactive()) retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
    }
    lastReason = "";
    resetTriggerRuntime();
    method_5431();
    return true;
  }

  public boolean updateSourceWeight(String sourceId, int weight) {
    // Fails without change for an invalid weight or an unknown id.
    if (!NpcSpawnerSourceEntry.validWeight(weight)) return false;
    int index = findSource(sourceId);
    if (index < 0) return false;
    sources.set(index, sources.get(index).withWeight(weight));
    method_5431();
    return true;
  }

  /** Replaces all sources with the given one. */
  public boolean assign(class_3218 level, NpcSpawnerSourceRef newSource) {
    // Active entities are removed or handed to the lease manager before the list is swapped. Owned
    // snapshots are deleted except the one whose id matches newSource, so a reused snapshot
    // survives. The single new entry gets weight 100, and the next attempt is set to the next tick
    // unconditionally.
    if (newSource == null || !canReconfigure(level)) return false;
    removeActive(level, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED);
    deleteOwnedSourcesExcept(newSource);
    sources.clear();
    sources.add(new NpcSpawnerSourceEntry(newSource, 100, ""));
    settings = settings.withEnabled(true);
    lastReason = "";
    nextAttemptTick = level.method_8510() + 1L;
    resetTriggerRuntime();
    method_5431();
    return true;
  }

  public boolean clearSource(class_3218 level) {
    // Same sequence as assign, but every owned snapshot is deleted and the spawner ends up
    // disabled.
    if (!canReconfigure(level)) return false;
    removeActive(level, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED);
    deleteOwnedSourcesExcept(null);
    sources.clear();
    settings = settings.withEnabled(false);
    lastReason = "";
    resetTriggerRuntime();
    method_5431();
    return true;
  }

  /**
   * A null value means DEFAULT. Appearance validation and the visual update both happen before
   * settings is replaced, so a failure returns false with the previous settings still in place.
   */
  public boolean applySettings(class_3218 level, NpcSpawnerSettings value) {
    NpcSpawnerSettings next = value == null ? NpcSpawnerSettings.DEFAULT : value;
    NpcSpawnerAppearance validatedAppearance = NpcSpawnerAppearanceService.validate(next.appearance());
    if (validatedAppearance == null) return false;
    next = next.withAppearance(validatedAppearance);
    boolean appearanceChanged = !settings.appearance().equals(next.appearance());
    boolean visibilityChanged = settings.visible() != next.visible();
    // The visual is touched only when appearance or visibility changed; a hidden spawner removes
    // its visual and forgets its id.
    if (appearanceChanged || visibilityChanged) {
      if (next.visible()) {
        NpcSpawnerAppearanceService.Result result = NpcSpawnerAppearanceService.apply(level, field_11867, appearanceVisualId, next.appearance());
        if (!result.success()) return false;
        appearanceVisualId = result.visualEntityId();
      } else {
        NpcSpawnerAppearanceService.removeVisual(level, field_11867, appearanceVisualId);
        appearanceVisualId = null;
      }
    }
    // A change of gate or spawn mode resets powerInitialized so the next tick records a fresh
    // baseline instead of reading a stale edge.
    boolean redstoneChanged = settings.redstoneGate() != next.redstoneGate() || settings.spawnMode() != next.spawnMode();
    settings = next;
    if (redstoneChanged) powerInitialized = false;
    resetTriggerRuntime();
    nextAppearanceValidationTick = level.method_8510() + APPEARANCE_VALIDATION_INTERVAL_TICKS;
    syncBlockState(level);
    // Runs after settings is replaced so a lowered maxActive takes effect at once.
    trimToLimit(level);
    if (!settings.enabled() && settings.removeWhenInactive()) retireActive(level, SpawnerEntityRetirementGuard.Reason.SPAWNER_DISABLED);
    if (settings.enabled()) nextAttemptTick = Math.min(nextAttemptTick, level.method_8510() + 1L);
    method_5431();
    return true;
  }

  /**
   * Skipped while no JSON exists and the mode is NONE, so default spawners create no file; once
   * written, later saves including NONE go through. If the write throws, the flags stay unchanged.
   * Setting encounterJsonLoaded stops tick from reading back what was just written.
   */
  void saveEncounterJson(class_3218 level, NpcSpawnerEncounter value) throws IOException {
    if (!encounterJson && value.mode() == NpcSpawnerEncounter.Mode.NONE) return;
    NpcSpawnerEncounterJson.write(level, field_11867, value);
    encounterJson = true;
    encounterJsonLoaded = true;
    method_5431();
  }

  /**
   * Runs at most once per load because the flag is set before reading, so a bad file is logged
   * once rather than on every tick. A null or equal result is ignored. A non-empty validation
   * error is thrown and caught below, so the current encounter stays in place.
   */
  private void loadEncounterJson(class_3218 level) {
    if (!encounterJson || encounterJsonLoaded) return;
    encounterJsonLoaded = true;
    try {
      NpcSpawnerEncounter saved = NpcSpawnerEncounterJson.read(level, field_11867);
      if (saved != null && !saved.equals(encounter)) {
        String error = NpcSpawnerEncounterRuntime.validate(level, saved);
        if (!error.isEmpty()) throw new IllegalArgumentException(error);
        applyEncounter(level, saved);
      }
    } catch (IOException | RuntimeException invalid) {
      DochiGameEditorFabric.LOGGER.warn("Could not read spawner encounter JSON at {}", field_11867, invalid);
    }
  }

  /**
   * Equal values are a no-op. Otherwise runtime and trigger state are cleared, and active entities
   * are removed when the mode changes or the new mode is an encounter, even if only its
   * configuration differs.
   */
  public void applyEncounter(class_3218 level, NpcSpawnerEncounter value) {
    if (encounter.equals(value)) return;
    boolean modeChanged = encounter.mode() != value.mode();
    encounter = value;
    encounterRuntime.clear();
    resetTriggerRuntime();
    if (modeChanged || encounter.mode().isEncounter()) removeActive(level, SpawnerEntityRetirementGuard.Reason.SOURCE_CHANGED);
    method_5431();
  }

  /**
   * Runs without a canReconfigure check: deferred entities go to the lease manager, the rest are
   * removed, and every lease, the visual and owned snapshots are dropped.
   */
  public void onBroken(class_3218 level) {
    for (UUID uuid : List.copyOf(activeLeases.keySet())) {
      class_1297 entity = level.method_14190(uuid);
      if (entity == null) continue;
      if (SpawnerEntityRetirementRegistry.shouldDefer(level, entity, SpawnerEntityRetirementGuard.Reason.BLOCK_REMOVED))
        NpcSpawnerLeaseManager.releaseLater(level, entity);
      else entity.method_31472();
    }
    activeLeases.clear();
    NpcSpawnerAppearanceService.removeVisual(level, field_11867, appearanceVisualId);
    appearanceVisualId = null;
    deleteOwnedSourcesExcept(null);
    sources.clear();
  }

  /**
   * A lease is dropped when its entity cannot be found, is not a class_1309, fails method_5805 or
   * no longer carries matching lease data for this position. Any drop pushes the cooldown out: at
   * tick 200 with cooldown 60 and nextAttemptTick 150 it becomes 260.
   */
  private void validateActive(class_3218 level, long now) {
    boolean removed = false;
    Iterator<Map.Entry<UUID, UUID>> iterator = activeLeases.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<UUID, UUID> lease = iterator.next();
      class_1297 active = level.method_14190(lease.getKey());
      if (!(active instanceof class_1309) || !active.method_5805() || !NpcSpawnerLeaseData.matches(active, field_11867, lease.getValue())) {
        iterator.remove();
        removed = true;
      }
    }
    if (removed) {
      nextAttemptTick = Math.max(nextAttemptTick, now + settings.cooldownTicks());
      method_5431();
    }
  }

  /**
   * A closed gate or a disabled spawner always counts as inactive. Otherwise only CONTINUOUS with
   * requireTarget, or TARGET_NEARBY, is inactive, and only while no target is present.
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
   * The cooldown restarts even when the spawn fails, so a failing source is retried once per
   * cooldown rather than every tick.
   */
  private void tryContinuousSpawn(class_3218 level, long now) {
    if (activeLeases.size() >= settings.maxActive() || now < nextAttemptTick) return;
    spawnOne(level);
    nextAttemptTick = now + settings.cooldownTicks();
    method_5431();
  }

  /**
   * The wave size is capped by free slots and never shrinks a larger pending wave: maxActive 5, 3
   * active and waveSize 4 give min(4, 2) = 2.
   */
  private void queueWave(long now) {
    if (now < nextAttemptTick || activeLeases.size() >= settings.maxActive()) return;
    int available = settings.maxActive() - activeLeases.size();
    pendingWave = Math.max(pendingWave, Math.min(settings.waveSize(), available));
    nextWaveSpawnTick = Math.min(nextWaveSpawnTick, now);
    nextAttemptTick = now + settings.cooldownTicks();
    method_5431();
  }

  /**
   * A failed spawn abandons the rest of the wave, and reaching capacity drops it as well.
   */
  private void drainWave(class_3218 level, long now) {
    if (pendingWave <= 0 || now < nextWaveSpawnTick) return;
    if (activeLeases.size() >= settings.maxActive()) {
      pendingWave = 0;
      return;
    }
    pendingWave = spawnOne(level) ? pendingWave - 1 : 0;
    nextWaveSpawnTick = now + 1L;
    method_5431();
  }

  /**
   * Each attempt uses a fresh random lease UUID that is recorded under the returned entity UUID
   * only on success. lastReason is overwritten by the result's reason whether or not the spawn
   * succeeded.
   */
  private boolean spawnOne(class_3218 level) {
    UUID lease = UUID.randomUUID();
    NpcSpawnerMaterializer.Result result;
    if (encounter.mode() == NpcSpawnerEncounter.Mode.POKEMON) {
      NpcSpawnerEncounter.WildEntry entry = encounter.choose(level.field_9229);
      if (entry == null) return false;
      result = NpcSpawnerMaterializer.spawnPokemon(level, field_11867, entry, lease, settings);
    } else {
      NpcSpawnerSourceEntry selected = NpcSpawnerSourceEntry.choose(sources, level.field_9229);
      if (selected == null) {
        lastReason = "dochi.npc_spawner.error.no_source";
        return false;
      }
      result = NpcSpawnerMaterializer.spawn(level, field_11867, selected.source(), lease, settings);
    }
    lastReason = result.reason();
    if (!result.success()) return false;
    activeLeases.put(result.entityUuid(), lease);
    pulse(level);
    return true;
  }

  private void pulse(class_3218 level) {
    long now = level.method_8510();
    // Skipped when method_11015 is true, the spawner is hidden, the appearance is custom, or less
    // than 16 ticks have passed since the last pulse.
    if (method_11015() || !settings.visible() || settings.appearance().custom() || now < nextSpawnPulseTick) return;
    NpcSpawnerSpawnParticles.pulse(level, field_11867, NpcSpawnerRegistry.SPAWN_PULSE);
    nextSpawnPulseTick = now + 16L;
  }

  /**
   * Only presence is stored; the closest matching player found by the stream is not kept.
   * Distances are measured from the block centre and compared as squares, so radius 8 accepts a
   * squared distance up to 64.
   */
  private void scanTarget(class_3218 level, long now) {
    // A target that is already present counts until it leaves the radius plus a small margin.
    int radius = settings.targetRadius() + (eligibleTargetPresent ? TARGET_EXIT_MARGIN : 0);
    double radiusSquared = (double) radius * radius;
    double x = field_11867.method_10263() + 0.5D;
    double y = field_11867.method_10264() + 0.5D;
    double z = field_11867.method_10260() + 0.5D;
    JsonObject conditions = settings.targetConditions();
    class_3222 target = level.method_18456().stream().filter(player -> eligiblePlayer(player)
            && player.method_5649(x, y, z) <= radiusSquared
            && DialogueRuleRuntime.conditionsPass(player, null, conditions))
        .min(Comparator.comparingDouble(player -> player.method_5649(x, y, z)))
        .orElse(null);
    eligibleTargetPresent = target != null;
    nextTargetScanTick = now + TARGET_SCAN_INTERVAL_TICKS;
  }

  private static boolean eligiblePlayer(class_3222 player) {
    return player != null && player.method_5805() && !player.method_31481() && !player.method_7337() && !player.method_7325();
  }

  /** Returns true when presence turns on since the last call, or on the first call when present. */
  private boolean updateTriggerPresence(boolean present) {
    // Example: a first call with true returns true; true again returns false; false then true
    // returns true.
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
   * Clears waves and presence but leaves power tracking and nextAttemptTick alone. Because
   * triggerPresenceInitialized becomes false, a player already present at the next update counts
   * as entering, and TARGET_ENTER queues a wave.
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
   * Unlike retireActive, this clears every lease, including deferred ones, whose entities are left
   * to the lease manager.
   */
  private void removeActive(class_3218 level, SpawnerEntityRetirementGuard.Reason reason) {
    for (UUID uuid : List.copyOf(activeLeases.keySet())) {
      class_1297 entity = level.method_14190(uuid);
      if (entity == null) continue;
      if (SpawnerEntityRetirementRegistry.shouldDefer(level, entity, reason)) NpcSpawnerLeaseManager.releaseLater(level, entity);
      else entity.method_31472();
    }
    activeLeases.clear();
  }

  /**
   * Deferred leases stay in the map and keep counting against maxActive; leases whose entity
   * cannot be found are simply dropped.
   */
  private void retireActive(class_3218 level, SpawnerEntityRetirementGuard.Reason reason) {
    boolean changed = false;
    Iterator<Map.Entry<UUID, UUID>> iterator = activeLeases.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<UUID, UUID> lease = iterator.next();
      class_1297 entity = level.method_14190(lease.getKey());
      if (entity != null && SpawnerEntityRetirementRegistry.shouldDefer(level, entity, reason)) {
        NpcSpawnerLeaseManager.releaseLater(level, entity);
        continue;
      }
      if (entity != null) entity.method_31472();
      iterator.remove();
      changed = true;
    }
    if (changed) method_5431();
  }

  /**
   * Removes newest first using reversed insertion order. Deferred entities stay counted, so the
   * loop can end still above the limit. With maxActive 2 and leases A, B, C, D, D goes first, then
   * C.
   */
  private void trimToLimit(class_3218 level) {
    if (activeLeases.size() <= settings.maxActive()) return;
    List<UUID> newestFirst = new ArrayList<>(activeLeases.keySet());
    Collections.reverse(newestFirst);
    for (UUID uuid : newestFirst) {
      if (activeLeases.size() <= settings.maxActive()) break;
      class_1297 entity = level.method_14190(uuid);
      if (entity != null && SpawnerEntityRetirementRegistry.shouldDefer(level, entity, SpawnerEntityRetirementGuard.Reason.LIMIT_REDUCED)) {
        NpcSpawnerLeaseManager.releaseLater(level, entity);
        continue;
      }
      if (entity != null) entity.method_31472();
      activeLeases.remove(uuid);
    }
  }

  /** Periodically revalidates the appearance visual and keeps the block state in sync with it. */
  private void syncAppearance(class_3218 level, long now) {
    // Runs every tick, before the interval check, so the block state follows visual changes made
    // elsewhere.
    syncBlockState(level);
    if (now < nextAppearanceValidationTick) return;
    nextAppearanceValidationTick = now + APPEARANCE_VALIDATION_INTERVAL_TICKS;
    if (!settings.visible()) {
      if (appearanceVisualId != null) {
        NpcSpawnerAppearanceService.removeVisual(level, field_11867, appearanceVisualId);
        appearanceVisualId = null;
        method_5431();
      }
      syncBlockState(level);
      return;
    }
    NpcSpawnerAppearance validated = NpcSpawnerAppearanceService.validate(settings.appearance());
    // An appearance that no longer validates is replaced by DEFAULT and its visual removed.
    if (validated == null) {
      NpcSpawnerAppearanceService.removeVisual(level, field_11867, appearanceVisualId);
      appearanceVisualId = null;
      settings = settings.withAppearance(NpcSpawnerAppearance.DEFAULT);
      syncBlockState(level);
      method_5431();
      return;
    }
    NpcSpawnerAppearanceService.Result result = NpcSpawnerAppearanceService.ensure(level, field_11867, appearanceVisualId, validated);
    // The id is updated only when ensure succeeds with a different id; on failure the old id is
    // kept and the check repeats after the interval.
    if (result.success() && !Objects.equals(appearanceVisualId, result.visualEntityId())) {
      appearanceVisualId = result.visualEntityId();
      syncBlockState(level);
      method_5431();
    }
  }

  private void syncBlockState(class_3218 level) {
    class_2680 state = level.method_8320(field_11867);
    // Returns when the block state lacks either property.
    if (!state.method_28498(NpcSpawnerBlock.VISIBLE) || !state.method_28498(NpcSpawnerBlock.CUSTOM_MODEL)) return;
    // The custom-model flag needs all three: visible, a custom appearance and a known visual id.
    boolean customModel = settings.visible() && settings.appearance().custom() && appearanceVisualId != null;
    if (state.method_11654(NpcSpawnerBlock.VISIBLE) == settings.visible()
        && state.method_11654(NpcSpawnerBlock.CUSTOM_MODEL) == customModel) return;
    level.method_8652(field_11867, state
            .method_11657(NpcSpawnerBlock.VISIBLE, settings.visible())
            .method_11657(NpcSpawnerBlock.CUSTOM_MODEL, customModel),
        3);
  }

  private int findSource(String sourceId) {
    // Null or blank ids never match, so canAddSource then depends only on the list size.
    if (sourceId == null || sourceId.isBlank()) return -1;
    for (int i = 0; i < sources.size(); i++)
      if (sources.get(i).source().sourceId().equals(sourceId)) return i;
    return -1;
  }

  /**
   * Deletes the owned snapshots of entries whose id differs from the retained ref's; callers clear
   * the list afterwards.
   */
  private void deleteOwnedSourcesExcept(NpcSpawnerSourceRef retained) {
    String retainedId = retained == null ? "" : retained.sourceId();
    for (NpcSpawnerSourceEntry entry : sources)
      if (!entry.source().sourceId().equals(retainedId)) entry.source().deleteIfOwnedSnapshot();
  }

  @Override
  protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
    super.method_11007(tag, registries);
    tag.method_10566("Sources", NpcSpawnerSourceEntry.toListTag(sources));
    // The first source is also written under the single-source key.
    if (!sources.isEmpty()) tag.method_10566("Source", sources.getFirst().source().toTag());
    tag.method_10566("Settings", settings.toTag());
    if (!encounter.equals(NpcSpawnerEncounter.DEFAULT)) tag.method_10566("Encounter", encounter.toTag());
    if (encounterJson) tag.method_10556("EncounterJson", true);
    class_2499 leases = new class_2499();
    activeLeases.forEach((entityUuid, leaseId) -> {
      class_2487 entry = new class_2487();
      entry.method_25927("EntityUuid", entityUuid);
      entry.method_25927("LeaseId", leaseId);
      leases.add(entry);
    });
    tag.method_10566("ActiveLeases", leases);
    tag.method_10544("NextAttemptTick", nextAttemptTick);
    tag.method_10582("LastReason", lastReason);
    tag.method_10556("LastPowered", lastPowered);
    if (appearanceVisualId != null) tag.method_25927("AppearanceVisual", appearanceVisualId);
  }

  @Override
  protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
    super.method_11014(tag, registries);
    sources.clear();
    if (tag.method_10573("Sources", 9)) sources.addAll(NpcSpawnerSourceEntry.fromListTag(tag.method_10554("Sources", 10)));
    // Fall back to the single-source key when no source list is present.
    if (sources.isEmpty() && tag.method_10573("Source", 10)) {
      try { sources.add(new NpcSpawnerSourceEntry(NpcSpawnerSourceRef.fromTag(tag.method_10562("Source")), 100, "")); }
      catch (IllegalArgumentException ignored) {}
    }
    // Without a "Settings" key, settings are read from the root tag instead.
    settings = tag.method_10573("Settings", 10) ? NpcSpawnerSettings.fromTag(tag.method_10562("Settings")) : NpcSpawnerSettings.fromTag(tag);
    // An encounter that fails to parse falls back to DEFAULT instead of aborting the load.
    try { encounter = NpcSpawnerEncounter.fromTag(tag.method_10562("Encounter")); }
    catch (IllegalArgumentException invalid) { encounter = NpcSpawnerEncounter.DEFAULT; }
    encounterJson = tag.method_10577("EncounterJson");
    // Makes the next tick read the JSON store, which can replace the encounter just read from the
    // tag.
    encounterJsonLoaded = false;
    encounterRuntime.clear();
    activeLeases.clear();
    class_2499 leases = tag.method_10554("ActiveLeases", 10);
    for (int i = 0; i < leases.size(); i++) {
      class_2487 entry = leases.method_10602(i);
      // Entries missing either UUID are skipped.
      if (entry.method_25928("EntityUuid") && entry.method_25928("LeaseId"))
        activeLeases.put(entry.method_25926("EntityUuid"), entry.method_25926("LeaseId"));
    }
    // Fall back to the single-lease keys when no lease list is present.
    if (activeLeases.isEmpty() && tag.method_25928("ActiveEntity") && tag.method_25928("LeaseId"))
      activeLeases.put(tag.method_25926("ActiveEntity"), tag.method_25926("LeaseId"));
    nextAttemptTick = tag.method_10537("NextAttemptTick");
    lastReason = tag.method_10558("LastReason");
    lastPowered = tag.method_10577("LastPowered");
    appearanceVisualId = tag.method_25928("AppearanceVisual") ? tag.method_25926("AppearanceVisual") : null;
    nextAppearanceValidationTick = 0L;
    powerInitialized = false;
    resetTriggerRuntime();
  }
}
