/*
 * Client-side animation driver for NPC rigs. Server messages fill per-entity settings (SETTINGS)
 * and timed play signals (SIGNALS), and an END_CLIENT_TICK hook installed once by register() walks
 * both maps each tick. For each entity a live signal wins; otherwise a behavior derived from the
 * entity's state is mapped through its settings. apply routes the result by provider string to
 * PlayerAnimatorCompat or to modded-entity animation support. ACTIVE remembers the last applied
 * signature per entity so that "entity" clips restart only when something changed. All of this
 * state is cleared whenever client.field_1687 is null.
 */
package net.pelrevel.dce.core.client.npcmodel;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.pelrevel.dce.core.api.client.ModdedEntityAnimationRegistry;
import net.pelrevel.dce.core.npcmodel.ModdedEntityAnimationSupport;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcAnimationDiagnostics;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;

@Environment(EnvType.CLIENT)
public final class NpcAnimationClientRuntime {
    private NpcAnimationClientRuntime() {}

    /**
     * Entity id to parsed settings; an entry is removed when a new payload for that id fails to
     * parse.
     */
    private static final Map<Integer, NpcModelSettings> SETTINGS = new HashMap<>();
    /**
     * Entity id to pending play signal; removed at the start of a tick once its expiresAt has
     * passed.
     */
    private static final Map<Integer, Signal> SIGNALS = new HashMap<>();
    /**
     * Last provider, clip and signature applied per entity, compared by apply to decide between
     * play and maintain.
     */
    private static final Map<Integer, Active> ACTIVE = new HashMap<>();
    private static List<String> ASSET_LIST = List.of();
    /**
     * Reflection caches keyed by runtime class; Optional.empty records a failed lookup so it is
     * not retried.
     */
    private static final Map<Class<?>, Optional<Field>> MODEL_DATA_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> MODEL_ENTITY_METHODS = new ConcurrentHashMap<>();
    private static final Map<MethodKey, Optional<Method>> BOOLEAN_METHODS = new ConcurrentHashMap<>();
    private static boolean registered;

    /**
     * Synchronized and flag-guarded so the tick listener and both bootstraps run only once,
     * however often this is called.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(NpcAnimationClientRuntime::tick);
        NpcModelClientState.bootstrap();
        GeckoLibCompat.bootstrap();
    }

    public static void receiveSettings(int entityId, String payload) {
        // A parse failure removes any earlier settings instead of keeping stale ones, and the raw
        // payload is still forwarded below either way.
        try {
            SETTINGS.put(entityId,
                    NpcModelSettings.fromJson(JsonParser.parseString(payload).getAsJsonObject()));
        } catch (RuntimeException ignored) {
            SETTINGS.remove(entityId);
        }
        NpcModelClientState.receive(entityId, payload);
        GeckoLibCompat.receiveSettings(entityId, payload);
    }

    public static void receiveAssetList(List<String> ids) {
        // Null becomes an empty list, and the copy keeps later changes to the caller's list from
        // showing here.
        ASSET_LIST = ids == null ? List.of() : List.copyOf(ids);
    }

    public static List<String> assetList() { return ASSET_LIST; }

    public static void receiveAssetData(String id, String payload) {
        GeckoLibCompat.receiveAsset(id, payload);
    }

    public static void receivePlay(int entityId, String provider, String animation,
                                   double speed, int duration) {
        // Defaults playback to "once".
        receivePlay(entityId, provider, animation, "once", speed, duration);
    }

    public static void receivePlay(int entityId, String provider, String animation,
                                   String playback, double speed, int duration) {
        NpcAnimationDiagnostics.log("CLIENT_ENTRY_LOCAL", "entityId="+entityId
                +" provider="+provider+" clip="+animation+" playback="+playback
                +" speed="+speed+" duration="+duration);
        // Passes -1L as the server start time.
        receivePlay(entityId, provider, animation, playback, speed, duration, -1L);
    }

    public static void receivePlay(int entityId, String provider, String animation,
                                   String playback, double speed, int duration,
                                   long serverStartGameTime) {
        NpcAnimationDiagnostics.log("CLIENT_ENTRY", "entityId="+entityId+" provider="+provider
                +" clip="+animation+" playback="+playback+" speed="+speed
                +" duration="+duration+" serverStart="+serverStartGameTime);
        // The client state receives the signal before the local expiry check below, even if that
        // check then clears it.
        NpcModelClientState.signalAnimation(entityId, provider, animation, playback, speed,
                duration, serverStartGameTime);
        var client = net.minecraft.class_310.method_1551();
        long started = client.field_1687 == null ? 0L : client.field_1687.method_8510();
        // Clamps zero or negative durations to one tick.
        int shownDuration = Math.max(1, duration);
        int elapsed = NpcModelClientState.synchronizedElapsedTicks(
                client.field_1687 == null ? -1L : client.field_1687.method_8510(),
                serverStartGameTime, shownDuration);
        // The clip has already run past its length by the synchronized elapsed count, so the
        // signal and client state are dropped instead of starting late.
        if (elapsed > shownDuration) {
            SIGNALS.remove(entityId);
            NpcModelClientState.clearAnimation(entityId);
            return;
        }
        // Backdates the start by the elapsed ticks and caps the lifetime at 600 ticks. For
        // example, at tick 1000 with elapsed 20 and duration 100: startedAt 980, expiresAt 1080;
        // with duration 900: expiresAt 1580.
        started -= elapsed;
        SIGNALS.put(entityId, new Signal(provider, animation, playback, speed,
                started + Math.min(600, shownDuration), started));
    }

    private static void tick(net.minecraft.class_310 client) {
        // Clears every per-entity map, player-animator state and the asset list when field_1687 is
        // null.
        if (client.field_1687 == null) {
            SETTINGS.clear();
            SIGNALS.clear();
            ACTIVE.clear();
            PlayerAnimatorCompat.clear();
            ASSET_LIST = List.of();
            return;
        }
        long tick = client.field_1687.method_8510();
        var live = new HashSet<Integer>();
        // Uses a strict less-than, so a signal is still applied on its expiresAt tick.
        SIGNALS.entrySet().removeIf(e -> e.getValue().expiresAt < tick);

        var iterator = SETTINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var entity = client.field_1687.method_8469(entry.getKey());
            // An entity that is absent or not a class_1309 keeps its settings except on ticks that
            // are multiples of 200, when settings and ACTIVE are dropped; brief absences therefore
            // do not lose settings.
            if (!(entity instanceof net.minecraft.class_1309 rig)) {
                if (tick % 200L == 0L) {
                    iterator.remove();
                    ACTIVE.remove(entry.getKey());
                }
                continue;
            }
            live.add(rig.method_5628());
            Signal signal = SIGNALS.get(entry.getKey());
            // A signal overrides behavior. Its signature embeds startedAt, so a fresh signal for
            // the same clip still counts as changed.
            if (signal != null) {
                apply(rig, entry.getValue(), signal.provider, signal.animation, signal.playback,
                        signal.speed, "signal|" + signal.startedAt);
                continue;
            }
            NpcModelSettings settings = entry.getValue();
            String behavior = behavior(rig);
            NpcAnimationBinding binding = settings.resolvedBehavior(behavior);
            // No mapping for the current behavior stops whatever was playing and forgets the
            // ACTIVE entry.
            if (binding == null || binding.clip.isBlank()) {
                stop(rig.method_5628());
            } else {
                // The signature carries the behavior and playback, so switching behavior makes
                // apply see a change.
                apply(rig, settings, binding.resolvedProvider(settings), binding.clip,
                        binding.playback, binding.speedMultiplier,
                        "behavior|" + behavior + "|" + binding.playback);
            }
        }

        // Second pass for signals on entities that have no settings; these play with
        // NpcModelSettings.defaults().
        for (var entry : SIGNALS.entrySet()) {
            if (SETTINGS.containsKey(entry.getKey())) continue;
            var entity = client.field_1687.method_8469(entry.getKey());
            if (entity instanceof net.minecraft.class_1309 rig) {
                live.add(rig.method_5628());
                Signal signal = entry.getValue();
                apply(rig, NpcModelSettings.defaults(), signal.provider, signal.animation,
                        signal.playback, signal.speed, "signal|" + signal.startedAt);
            }
        }
        // Forgets ACTIVE entries and player-animator state for every entity not applied this tick.
        ACTIVE.keySet().removeIf(id -> !live.contains(id));
        PlayerAnimatorCompat.prune(live);
    }

    private static void apply(net.minecraft.class_1309 rig, NpcModelSettings settings,
                              String provider, String animation, String playback,
                              double speed, String signature) {
        Active previous = ACTIVE.get(rig.method_5628());
        // Counts as changed when there is no previous entry or the signature, provider or clip
        // differs.
        boolean changed = previous == null || !previous.signature.equals(signature)
                || !previous.provider.equals(provider) || !previous.animation.equals(animation);
        // These two providers are handed to PlayerAnimatorCompat every tick with the signature;
        // changed is not used on this path.
        if ("player_animator".equals(provider) || "better_combat".equals(provider)) {
            PlayerAnimatorCompat.apply(rig, provider, animation, speed, signature);
        } else if ("entity".equals(provider)) {
            // Stops any player-animator clip first, then targets the reflected model entity,
            // falling back to the rig itself.
            PlayerAnimatorCompat.stop(rig.method_5628());
            Object model = modelEntity(rig);
            if (model == null) model = rig;
            // Starts playback only on change; on unchanged ticks only a class_1309 model is
            // maintained.
            if (changed) {
                if (model instanceof net.minecraft.class_1309 modelRig) {
                    ModdedEntityAnimationRegistry.play(rig, modelRig, animation, playback, speed);
                } else {
                    ModdedEntityAnimationSupport.play(model, animation, playback, speed);
                }
            } else if (model instanceof net.minecraft.class_1309 modelRig) {
                ModdedEntityAnimationRegistry.maintain(rig, modelRig, animation, playback, speed);
            }
            // Ticked on every call, changed or not.
            ModdedEntityAnimationSupport.tick(model, speed);
        }
        // Recorded for every provider, including unrecognized ones that otherwise do nothing.
        ACTIVE.put(rig.method_5628(), new Active(provider, animation, signature));
    }

    private static void stop(int id) { ACTIVE.remove(id); PlayerAnimatorCompat.stop(id); }

    /**
     * Checks in priority order: death, hurt, attack, then sprint or walk when the horizontal value
     * exceeds 0.0004, else idle.
     */
    private static String behavior(net.minecraft.class_1309 rig) {
        if (rig.method_29504()) return "death";
        if (rig.field_6235 > 0) return "hurt";
        if (booleanMethod(rig, "isAttacking")) return "attack";
        double horizontal = rig.method_18798().method_37268();
        if (horizontal > 0.0004) return rig.method_5624() ? "sprint" : "walk";
        return "idle";
    }

    /**
     * Calls a public no-argument method of the given name on the runtime class, cached per class
     * and name; a missing method, any exception, or a non-Boolean result gives false.
     */
    private static boolean booleanMethod(Object target, String fallback) {
        try {
            MethodKey key = new MethodKey(target.getClass(), fallback);
            Method method = BOOLEAN_METHODS.computeIfAbsent(key, current -> {
                try {
                    return Optional.of(current.type().getMethod(current.name()));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return Optional.empty();
                }
            }).orElse(null);
            if (method == null) return false;
            Object value = method.invoke(target);
            return value instanceof Boolean enabled && enabled;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reads a field named modelData anywhere in the rig's class hierarchy, then calls the first
     * one-argument public getEntity found in getMethods order with the rig. Any null or failure
     * returns null, which makes apply fall back to the rig.
     */
    private static Object modelEntity(net.minecraft.class_1309 rig) {
        try {
            Field field = MODEL_DATA_FIELDS.computeIfAbsent(rig.getClass(),
                    type -> Optional.ofNullable(findField(type, "modelData"))).orElse(null);
            Object modelData = field == null ? null : field.get(rig);
            if (modelData == null) return null;
            var method = MODEL_ENTITY_METHODS.computeIfAbsent(modelData.getClass(), type -> {
                for (var candidate : type.getMethods()) {
                    if (candidate.getName().equals("getEntity")
                            && candidate.getParameterCount() == 1) return Optional.of(candidate);
                }
                return Optional.empty();
            }).orElse(null);
            return method == null ? null : method.invoke(modelData, rig);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Walks up the superclasses because getDeclaredField sees only one class, making the field
     * accessible; returns null if no class declares it.
     */
    private static java.lang.reflect.Field findField(Class<?> type, String name) {
        Class<?> current = type; while (current != null) try {
            var field = current.getDeclaredField(name); field.setAccessible(true); return field;
        } catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        return null;
    }
    /**
     * expiresAt and startedAt are in the same tick units as field_1687.method_8510().
     */
    @Environment(EnvType.CLIENT)
    private record Signal(String provider, String animation, String playback, double speed,
                          long expiresAt, long startedAt) {}
    @Environment(EnvType.CLIENT)
    private record MethodKey(Class<?> type, String name) {}
    @Environment(EnvType.CLIENT)
    private record Active(String provider, String animation, String signature) {}
}
