/*
 * Keeps the client's per-entity NPC model settings and timed animation signals in static
 * collections keyed by entity id, all scoped to one client level. Settings arrive from the server
 * through receive or are loaded lazily by settings(LivingEntity). Entries with no runtime
 * integration are remembered as inactive so they are not looked up again. signalAnimation turns a
 * server start time into a signal anchored to the entity's tickCount, and animation() serves that
 * signal and expires it lazily. bootstrap must run once to register the tick listener that prunes
 * entries for vanished entities every 100 ticks, and any level change clears all state.
 */
package net.pelrevel.dce.core.client.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcAnimationDiagnostics;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.pelrevel.dce.core.npcmodel.NpcModelSettingsStore;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@Environment(EnvType.CLIENT)
public final class NpcModelClientState {
    /**
     * startTick and endTick use the entity's tickCount scale. sequence is a per-client counter
     * that identifies this signal in the observed-controller set, even when the same clip is
     * signalled again.
     */
    @Environment(EnvType.CLIENT)
    public record AnimationSignal(String provider, String clip, String playback,
                                  double speed, int startTick, int endTick, long sequence) {
        /**
         * Ticks since startTick scaled by speed, never negative: startTick 100, currentTick 110
         * and speed 1.5 give 15.0, while currentTick 90 gives 0.0.
         */
        public double animationTick(double currentTick) {
            return Math.max(0.0D, currentTick - startTick) * speed;
        }
    }

    /**
     * Holds only settings that have runtime integration, for the active level.
     */
    private static final Map<Integer, NpcModelSettings> SETTINGS = new HashMap<>();
    /**
     * Ids known to have no usable settings, so settings(LivingEntity) returns null for them
     * without consulting NpcModelSettingsStore again.
     */
    private static final Set<Integer> INACTIVE_SETTINGS = new HashSet<>();
    /**
     * Holds at most one signal per entity; a new signal replaces the old one.
     */
    private static final Map<Integer, AnimationSignal> ANIMATIONS = new HashMap<>();
    /**
     * Sequences of signals already reported as seen by the GeckoLib controller. Each removal of a
     * signal from ANIMATIONS also removes its sequence, so the set tracks only stored signals.
     */
    private static final Set<Long> GECKO_CONTROLLER_OBSERVED = new HashSet<>();
    /**
     * Compared by identity in switchLevel; a different object means a new level and a full reset.
     */
    private static Object activeLevel;
    /**
     * Counts ticks up to 100 between prune passes and is reset on a level change.
     */
    private static int pruneCountdown;
    private static boolean registered;
    /**
     * Last sequence handed out; it is pre-incremented, so the first signal gets 1.
     */
    private static long animationSequence;

    private NpcModelClientState() {
    }

    /**
     * The registered flag makes repeated calls add only one tick listener.
     */
    public static synchronized void bootstrap() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> onClientTick(Minecraft.getInstance()));
    }

    /**
     * The level switch runs first so that a level change clears old state before the new entry is
     * stored, not after.
     */
    public static void receive(int entityId, String json) {
        final var minecraft = Minecraft.getInstance();
        final Object level = minecraft == null ? null : minecraft.level;
        if (level != null) {
            switchLevel(level);
        }
        // Clearing the inactive mark lets the parsed settings decide afresh. Settings without
        // runtime integration are recorded as inactive, which also stops settings(LivingEntity)
        // from falling back to the explicit store for this id.
        INACTIVE_SETTINGS.remove(entityId);
        final var settings = parse(json);
        if (!settings.hasRuntimeIntegration()) {
            SETTINGS.remove(entityId);
            INACTIVE_SETTINGS.add(entityId);
            return;
        }
        SETTINGS.put(entityId, settings);
        if (settings.usesGeckoLib()) GeckoLibCompat.requestSettings(settings);
    }

    public static NpcModelSettings settings(int entityId) {
        return SETTINGS.get(entityId);
    }

    public static boolean usesGeckoModel(LivingEntity npc) {
        final var settings = settings(npc);
        return settings != null && settings.usesGeckoLib();
    }

    /**
     * Checks the cache, then the inactive set, then NpcModelSettingsStore. A store miss, or
     * settings without runtime integration, is cached as inactive, so the store is consulted at
     * most once per id per level until pruning or receive clears the mark.
     */
    public static NpcModelSettings settings(LivingEntity npc) {
        if (npc == null) return null;
        // Switching on the entity's own level keeps the cache from serving entries from a previous
        // level.
        switchLevel(npc.level());
        final int id = npc.getId();
        var settings = SETTINGS.get(id);
        if (settings != null) return settings;
        if (INACTIVE_SETTINGS.contains(id)) return null;
        if (!NpcModelSettingsStore.hasExplicit(npc)) {
            INACTIVE_SETTINGS.add(id);
            return null;
        }
        settings = NpcModelSettingsStore.loadExplicit(npc);
        if (!settings.hasRuntimeIntegration()) {
            INACTIVE_SETTINGS.add(id);
            return null;
        }
        INACTIVE_SETTINGS.remove(id);
        SETTINGS.put(id, settings);
        if (settings.usesGeckoLib()) GeckoLibCompat.requestSettings(settings);
        return settings;
    }

    public static void signalAnimation(int entityId, String provider, String animation,
                                       double speed, int durationTicks) {
        signalAnimation(entityId, provider, animation, "once", speed, durationTicks);
    }

    /**
     * Passing -1 as the server start makes synchronizedElapsedTicks return 0, so the animation
     * starts at the entity's current tick.
     */
    public static void signalAnimation(int entityId, String provider, String animation,
                                       String playback, double speed, int durationTicks) {
        signalAnimation(entityId, provider, animation, playback, speed, durationTicks, -1L);
    }

    /**
     * A blank or null clip is logged and ignored. Elapsed time since the server start is
     * subtracted from the entity's tickCount, so a client that receives the request late still
     * plays the clip at the right offset.
     */
    public static void signalAnimation(int entityId, String provider, String animation,
                                       String playback, double speed, int durationTicks,
                                       long serverStartGameTime) {
        final var clip = animation == null ? "" : animation.trim();
        if (clip.isBlank()) {
            NpcAnimationDiagnostics.log("CLIENT_REJECT",
                "reason=blank_clip entityId=" + entityId
                    + " provider=" + provider
                    + " duration=" + durationTicks
                    + " serverStart=" + serverStartGameTime);
            return;
        }
        // The signal below is built from the request's fields after clamp(), not from the raw
        // arguments.
        final var request = NpcAnimationBinding.of(provider, clip, playback, "fixed");
        request.speedMultiplier = speed;
        request.clamp();

        final var minecraft = Minecraft.getInstance();
        final var level = minecraft == null ? null : minecraft.level;
        if (level != null) switchLevel(level);
        final var entity = minecraft == null || level == null ? null : level.getEntity(entityId);
        // If the entity is not loaded, tick 0 is used as the anchor.
        final int currentClientTick = entity == null ? 0 : entity.tickCount;
        // Zero or negative durations become 1 tick.
        final int durationInt = Math.max(1, durationTicks);
        final long clientGameTime = level == null ? -1L : level.getGameTime();
        final int elapsed = synchronizedElapsedTicks(
            clientGameTime, serverStartGameTime, durationInt);
        final var settings = SETTINGS.get(entityId);
        NpcAnimationDiagnostics.log("CLIENT_TIMING",
            "entityId=" + entityId
                + " provider=" + request.provider
                + " clip=" + request.clip
                + " playback=" + request.playback
                + " speed=" + request.speedMultiplier
                + " duration=" + durationInt
                + " serverStart=" + serverStartGameTime
                + " clientGameTime=" + clientGameTime
                + " elapsed=" + elapsed
                + " entity=" + (entity == null ? "missing"
                : ((Object) entity).getClass().getName() + "@tick=" + currentClientTick)
                + " model=" + describeModel(settings));
        // synchronizedElapsedTicks caps elapsed at duration + 1, so this branch means the server
        // start lies more than a full duration in the past. Any stored signal is removed as well,
        // because the newer request supersedes it.
        if (elapsed > durationInt) {
            final var removed = ANIMATIONS.remove(entityId);
            if (removed != null) GECKO_CONTROLLER_OBSERVED.remove(removed.sequence());
            NpcAnimationDiagnostics.log("CLIENT_DROP_EXPIRED",
                "entityId=" + entityId
                    + " clip=" + request.clip
                    + " elapsed=" + elapsed
                    + " duration=" + durationInt
                    + " serverStart=" + serverStartGameTime
                    + " clientGameTime=" + clientGameTime);
            return;
        }
        // Example: tickCount 500, elapsed 20 and duration 60 give startTick 480 and endTick 540.
        // animation() then returns the signal through tick 540, and animationTick(500) is 20 times
        // speed.
        final int startTick = currentClientTick - elapsed;
        final var signal = new AnimationSignal(
            request.provider,
            request.clip,
            request.playback,
            request.speedMultiplier,
            startTick,
            startTick + durationInt,
            ++animationSequence
        );
        final var previous = ANIMATIONS.put(entityId, signal);
        if (previous != null) {
            // Dropping the old sequence keeps the observed set from holding a signal that is no
            // longer stored.
            final boolean observed = GECKO_CONTROLLER_OBSERVED.remove(previous.sequence());
            NpcAnimationDiagnostics.log("CLIENT_REPLACE",
                "entityId=" + entityId
                    + " oldClip=" + previous.clip()
                    + " oldSequence=" + previous.sequence()
                    + " controllerObserved=" + observed
                    + " newSequence=" + signal.sequence());
        }
        NpcAnimationDiagnostics.log("CLIENT_STORE",
            "entityId=" + entityId
                + " clip=" + signal.clip()
                + " sequence=" + signal.sequence()
                + " startTick=" + signal.startTick()
                + " endTick=" + signal.endTick()
                + " currentTick=" + currentClientTick);
    }

    /**
     * Returns 0 when either game time is negative (unknown), and clamps a client time before the
     * server start to 0. The cap at duration + 1 keeps the cast in int range and still exceeds the
     * duration, so the caller's expiry check fires: client 1050, server 1000 and duration 40 give
     * raw 50, capped to 41.
     */
    static int synchronizedElapsedTicks(
        long clientGameTime, long serverStartGameTime, int durationTicks) {
        if (clientGameTime < 0L || serverStartGameTime < 0L) return 0;
        final long raw = Math.max(0L, clientGameTime - serverStartGameTime);
        return (int) Math.min(Math.max(1, durationTicks) + 1L, raw);
    }

    /**
     * currentTick must use the same counter as startTick, which is the entity's tickCount.
     * endTick itself is still live, and expiry is applied lazily here.
     */
    public static AnimationSignal animation(int entityId, int currentTick) {
        final var signal = ANIMATIONS.get(entityId);
        if (signal == null) return null;
        // Removing the signal also drops its observed mark, so an expired signal leaves no trace
        // in either collection.
        if (currentTick > signal.endTick()) {
            ANIMATIONS.remove(entityId);
            final boolean observed = GECKO_CONTROLLER_OBSERVED.remove(signal.sequence());
            NpcAnimationDiagnostics.log("CLIENT_EXPIRE",
                "entityId=" + entityId
                    + " clip=" + signal.clip()
                    + " sequence=" + signal.sequence()
                    + " currentTick=" + currentTick
                    + " endTick=" + signal.endTick()
                    + " controllerObserved=" + observed);
            return null;
        }
        return signal;
    }

    static void markGeckoControllerObserved(
        int entityId, AnimationSignal signal, String decision) {
        if (signal == null) return;
        // Set.add returns true only for a new sequence, so each signal is logged at most once,
        // however often the controller reports it.
        if (GECKO_CONTROLLER_OBSERVED.add(signal.sequence())) {
            NpcAnimationDiagnostics.log("GECKO_CONTROLLER_OBSERVED",
                "entityId=" + entityId
                    + " clip=" + signal.clip()
                    + " sequence=" + signal.sequence()
                    + " decision=" + (decision == null ? "" : decision));
        }
    }

    public static void clearAnimation(int entityId) {
        final var removed = ANIMATIONS.remove(entityId);
        if (removed != null) {
            final boolean observed = GECKO_CONTROLLER_OBSERVED.remove(removed.sequence());
            NpcAnimationDiagnostics.log("CLIENT_CLEAR",
                "entityId=" + entityId
                    + " clip=" + removed.clip()
                    + " sequence=" + removed.sequence()
                    + " controllerObserved=" + observed);
        }
    }

    private static void onClientTick(Minecraft minecraft) {
        final Object level = minecraft == null ? null : minecraft.level;
        // If the level changed this tick, or there is no level, switchLevel has already reset
        // state and the tick stops here. Pruning therefore never runs on a fresh level's first
        // tick.
        if (switchLevel(level) || level == null) return;
        GeckoLibCompat.clientTick();
        // Pruning runs once every 100 ticks, while GeckoLibCompat.clientTick runs on each tick.
        if (++pruneCountdown < 100) return;
        pruneCountdown = 0;
        if (GeckoLibCompat.isAvailable()
            && DochiPlatform.isModLoaded("customnpcs")) {
            NpcGeckoRenderer.pruneRuntimeEntities(minecraft.level);
        }
        // Settings for entities no longer in the level are dropped together with their inactive
        // mark and signal; the explicit iterator allows removal inside the loop.
        final var settingIterator = SETTINGS.keySet().iterator();
        while (settingIterator.hasNext()) {
            final int entityId = settingIterator.next();
            if (minecraft.level.getEntity(entityId) == null) {
                settingIterator.remove();
                INACTIVE_SETTINGS.remove(entityId);
                final var removed = ANIMATIONS.remove(entityId);
                logMissingEntityPrune(entityId, removed);
            }
        }
        // Inactive ids and the remaining signals are pruned on their own, because they can exist
        // for entities that never had stored settings.
        INACTIVE_SETTINGS.removeIf(id -> minecraft.level.getEntity(id) == null);
        final var animationIterator = ANIMATIONS.entrySet().iterator();
        while (animationIterator.hasNext()) {
            final var entry = animationIterator.next();
            if (minecraft.level.getEntity(entry.getKey()) == null) {
                animationIterator.remove();
                logMissingEntityPrune(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * When level is a different object from the active one, this wipes all per-level state,
     * including GeckoLib runtime state, and returns true. Switching to null also counts as a
     * change.
     */
    private static boolean switchLevel(Object level) {
        if (level == activeLevel) return false;
        SETTINGS.clear();
        INACTIVE_SETTINGS.clear();
        if (!ANIMATIONS.isEmpty()) {
            NpcAnimationDiagnostics.log("CLIENT_LEVEL_CLEAR", "signals=" + ANIMATIONS.size());
        }
        ANIMATIONS.clear();
        GECKO_CONTROLLER_OBSERVED.clear();
        GeckoLibCompat.clearRuntimeState();
        activeLevel = level;
        pruneCountdown = 0;
        return true;
    }

    /**
     * Besides logging, this removes the signal's sequence from the observed set; a null signal
     * does nothing.
     */
    private static void logMissingEntityPrune(
        int entityId, AnimationSignal signal) {
        if (signal == null) return;
        final boolean observed = GECKO_CONTROLLER_OBSERVED.remove(signal.sequence());
        NpcAnimationDiagnostics.log("CLIENT_PRUNE_ENTITY_MISSING",
            "entityId=" + entityId
                + " clip=" + signal.clip()
                + " sequence=" + signal.sequence()
                + " controllerObserved=" + observed);
    }

    private static String describeModel(NpcModelSettings settings) {
        if (settings == null) return "settings_missing";
        return "usesGecko=" + settings.usesGeckoLib()
            + ",provider=" + settings.provider
            + ",model=" + settings.model
            + ",animation=" + settings.animation;
    }

    /**
     * A null input is parsed as an empty object. Malformed JSON, or JSON that is not an object,
     * yields default settings instead of an exception.
     */
    private static NpcModelSettings parse(String json) {
        try {
            final JsonElement element = JsonParser.parseString(json == null ? "{}" : json);
            return element != null && element.isJsonObject()
                ? NpcModelSettings.fromJson(element.getAsJsonObject()) : NpcModelSettings.defaults();
        } catch (RuntimeException ignored) {
            return NpcModelSettings.defaults();
        }
    }

    /**
     * Returns an immutable copy, so callers can iterate it while the live maps change.
     */
    static Map<Integer, NpcModelSettings> settingsSnapshot() {
        return Map.copyOf(SETTINGS);
    }

    static Set<Integer> animationEntityIds() {
        return Set.copyOf(ANIMATIONS.keySet());
    }
}
