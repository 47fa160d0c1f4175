/*
 * Client-side state that turns server messages into NPC animations: per-entity settings JSON,
 * asset lists and timed play signals are stored in static maps, and each client tick picks an
 * animation for every known living entity and drives it. A live play signal takes priority over a
 * behavior derived from the entity's state (death, hurt, attack, sprint, walk, idle), and a
 * signalled entity with no settings is driven with default settings. Only the "entity" provider is
 * actually played here, on the NPC or on a model entity found by reflection. The last choice per
 * entity is remembered so playback restarts only when it changes. register must run for ticking to
 * happen, and every map is emptied while no level is loaded.
 */
package net.pelrevel.dce.core.client.npcmodel;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.npcmodel.ModdedEntityAnimationSupport;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcAnimationDiagnostics;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NpcAnimationClientRuntime {
    /**
     * Parsed settings per entity id; an entry is dropped when its JSON fails to parse, and every
     * 200 ticks while the entity is absent.
     */
    private static final Map<Integer, NpcModelSettings> SETTINGS = new HashMap<>();
    /**
     * Timed play signals per entity id; they override behavior-based choices until their expiresAt
     * tick passes.
     */
    private static final Map<Integer, Signal> SIGNALS = new HashMap<>();
    /**
     * Last provider, clip and signature applied per entity; comparing against it is how apply
     * decides whether to restart playback.
     */
    private static final Map<Integer, Active> ACTIVE = new HashMap<>();
    private static List<String> ASSET_LIST = List.of();
    /**
     * Reflection caches keyed by class, where Optional.empty records "not found" so a failed
     * lookup is not repeated.
     */
    private static final Map<Class<?>, Optional<Field>> MODEL_DATA_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> MODEL_ENTITY_METHODS = new ConcurrentHashMap<>();
    private static final Map<MethodKey, Optional<Method>> BOOLEAN_METHODS = new ConcurrentHashMap<>();
    private static boolean registered;

    private NpcAnimationClientRuntime() {
    }

    /**
     * Synchronized with the flag so repeated calls add only one tick listener and bootstrap the
     * helpers only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(NpcAnimationClientRuntime::onClientTick);
        NpcModelClientState.bootstrap();
        GeckoLibCompat.bootstrap();
    }

    /**
     * Invalid or non-object JSON removes any earlier settings for the entity, but the raw string
     * is still forwarded to NpcModelClientState either way.
     */
    public static void receiveSettings(int entityId, String settingsJson) {
        try {
            SETTINGS.put(entityId, NpcModelSettings.fromJson(JsonParser.parseString(settingsJson).getAsJsonObject()));
        } catch (RuntimeException ignored) {
            SETTINGS.remove(entityId);
        }
        NpcModelClientState.receive(entityId, settingsJson);
    }

    public static void receiveAssetList(List<String> entries) {
        // A null list counts as empty; the stored list is an unmodifiable copy.
        ASSET_LIST = entries == null ? List.of() : List.copyOf(entries);
    }

    public static List<String> assetList() {
        return ASSET_LIST;
    }

    public static void receiveAssetData(String path, String json) {
        GeckoLibCompat.receiveAsset(path, json);
    }

    public static void receiveAssetUnavailable(String path, int retryAfterMs) {
        GeckoLibCompat.receiveAssetUnavailable(path, retryAfterMs);
    }

    public static void receivePlay(int entityId, String provider, String animation,
                                   double speed, int durationTicks) {
        // Defaults playback to "once".
        receivePlay(entityId, provider, animation, "once", speed, durationTicks);
    }

    public static void receivePlay(int entityId, String provider, String animation,
            String playback, double speed, int durationTicks) {
        // -1 is passed as the server start, meaning no synchronized start is known.
        receivePlay(entityId, provider, animation, playback, speed, durationTicks, -1L);
    }

    public static void receivePlay(int entityId, String provider, String animation,
            String playback, double speed, int durationTicks, long serverStartGameTime) {
        NpcAnimationDiagnostics.log("CLIENT_ENTRY",
                "entityId=" + entityId + " provider=" + provider + " clip=" + animation
                        + " playback=" + playback + " speed=" + speed
                        + " duration=" + durationTicks + " serverStart=" + serverStartGameTime);
        Minecraft minecraft = Minecraft.getInstance();
        long tick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Durations of zero or less are treated as one tick.
        int boundedDuration = Math.max(1, durationTicks);
        // With no level loaded, -1 is passed as the current time.
        int elapsed = NpcModelClientState.synchronizedElapsedTicks(
                minecraft.level == null ? -1L : minecraft.level.getGameTime(),
                serverStartGameTime, boundedDuration);
        // The shared state is told about the signal before the expiry check, so it sees even
        // signals that are already over here.
        NpcModelClientState.signalAnimation(entityId, provider, animation, playback, speed,
                boundedDuration, serverStartGameTime);
        // A signal whose elapsed time already exceeds its duration is not stored, and any earlier
        // signal for the entity is cleared.
        if (elapsed > boundedDuration) {
            SIGNALS.remove(entityId);
            NpcModelClientState.clearAnimation(entityId);
            return;
        }
        // The start is back-dated by the elapsed ticks and the expiry is capped at 600 ticks past
        // it; with tick 1000, elapsed 20 and duration 900, startedAt is 980 and expiresAt is 1580.
        long startedAt = tick - elapsed;
        SIGNALS.put(entityId, new Signal(provider, animation, speed,
                startedAt + Math.min(600, boundedDuration), startedAt));
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        tick(Minecraft.getInstance());
    }

    private static void tick(Minecraft minecraft) {
        // Leaving the world drops all per-entity state and the asset list.
        if (minecraft.level == null) {
            SETTINGS.clear();
            SIGNALS.clear();
            ACTIVE.clear();
            ASSET_LIST = List.of();
            return;
        }
        long tick = minecraft.level.getGameTime();
        // Strict comparison keeps a signal alive through its expiresAt tick itself.
        SIGNALS.entrySet().removeIf(entry -> entry.getValue().expiresAt < tick);
        Iterator<Map.Entry<Integer, NpcModelSettings>> iterator =
                SETTINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, NpcModelSettings> entry = iterator.next();
            Entity entity = minecraft.level.getEntity(entry.getKey().intValue());
            // Entities that are missing or not living keep their settings except on ticks that are
            // multiples of 200, so a brief absence does not lose them.
            if (!(entity instanceof LivingEntity living)) {
                if (tick % 200L == 0L) {
                    iterator.remove();
                    ACTIVE.remove(entry.getKey());
                }
                continue;
            }
            Signal signal = SIGNALS.get(entry.getKey());
            if (signal != null) {
                // The start tick in the signature makes a new signal for the same clip count as a
                // change and restart playback.
                apply(living, entry.getValue(), signal.provider, signal.animation,
                        signal.speed, "signal|" + signal.startedAt);
                continue;
            }
            NpcModelSettings settings = entry.getValue();
            String behavior = behavior(living);
            NpcAnimationBinding binding = settings.resolvedBehavior(behavior);
            if (binding == null || binding.clip.isBlank()) {
                // Forgetting the active entry means the next valid binding is treated as changed
                // and played from the start.
                stop(living.getId());
                continue;
            }
            // The signature includes behavior and playback mode, so switching behavior restarts
            // playback even when the clip is the same.
            apply(living, settings, binding.resolvedProvider(settings), binding.clip,
                    binding.speedMultiplier, "behavior|" + behavior + "|" + binding.playback);
        }
        // Signals for entities without settings are applied with default settings.
        for (Map.Entry<Integer, Signal> entry : SIGNALS.entrySet()) {
            if (SETTINGS.containsKey(entry.getKey())) {
                continue;
            }
            Entity entity = minecraft.level.getEntity(entry.getKey().intValue());
            if (entity instanceof LivingEntity living) {
                Signal signal = entry.getValue();
                apply(living, NpcModelSettings.defaults(), signal.provider, signal.animation,
                        signal.speed, "signal|" + signal.startedAt);
            }
        }
    }

    private static void apply(LivingEntity npc, NpcModelSettings settings, String provider,
                              String animation, double speed, String signature) {
        Active previous = ACTIVE.get(npc.getId());
        // Playback restarts when there is no previous entry or when signature, provider or clip
        // differs.
        boolean changed = previous == null
                || !previous.signature.equals(signature)
                || !previous.provider.equals(provider)
                || !previous.animation.equals(animation);
        // Providers other than "entity" are only recorded in ACTIVE; nothing is played for them
        // here.
        if ("entity".equals(provider)) {
            Object modelEntity = modelEntity(npc);
            if (modelEntity == null) {
                // When no model entity can be found, the NPC itself is animated.
                modelEntity = npc;
            }
            if (changed) {
                ModdedEntityAnimationSupport.play(modelEntity, animation, speed);
            }
            // Ticking happens on every call, not only when the animation changes.
            ModdedEntityAnimationSupport.tick(modelEntity, speed);
        }
        ACTIVE.put(npc.getId(), new Active(provider, animation, signature));
    }

    private static void stop(int entityId) {
        ACTIVE.remove(entityId);
    }

    /**
     * Checks run in priority order, so a dying entity reports "death" even while hurt or moving.
     */
    private static String behavior(LivingEntity entity) {
        if (entity.isDeadOrDying()) {
            return "death";
        }
        if (entity.hurtTime > 0) {
            return "hurt";
        }
        if (booleanMethod(entity, "isAttacking")) {
            return "attack";
        }
        double horizontal = entity.getDeltaMovement().horizontalDistanceSqr();
        // The threshold is on squared horizontal velocity, so it equals a speed of 0.02 blocks per
        // tick.
        if (horizontal > 4.0E-4) {
            return entity.isSprinting() ? "sprint" : "walk";
        }
        return "idle";
    }

    private static Object modelEntity(LivingEntity npc) {
        try {
            // The modelData field is searched through the class hierarchy and cached per NPC
            // class.
            Field field = MODEL_DATA_FIELDS.computeIfAbsent(npc.getClass(),
                    type -> Optional.ofNullable(findField(type, "modelData"))).orElse(null);
            Object modelData = field == null ? null : field.get(npc);
            if (modelData == null) {
                return null;
            }
            // Takes the first public method named getEntity with one parameter on the model data's
            // class, and calls it with the NPC.
            Method method = MODEL_ENTITY_METHODS.computeIfAbsent(modelData.getClass(), type -> {
                for (Method candidate : type.getMethods()) {
                    if (candidate.getName().equals("getEntity")
                            && candidate.getParameterCount() == 1) {
                        return Optional.of(candidate);
                    }
                }
                return Optional.empty();
            }).orElse(null);
            return method == null ? null : method.invoke(modelData, npc);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean booleanMethod(Object target, String name) {
        try {
            MethodKey key = new MethodKey(target.getClass(), name);
            // Looks up a public no-argument method and caches the result per class and name,
            // including a failed lookup.
            Method method = BOOLEAN_METHODS.computeIfAbsent(key, candidate -> {
                try {
                    return Optional.of(candidate.type.getMethod(candidate.name));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return Optional.empty();
                }
            }).orElse(null);
            if (method == null) {
                return false;
            }
            Object value = method.invoke(target);
            // Only a true Boolean result counts; any other return value is false.
            return value instanceof Boolean bool && bool;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Walks up the superclasses until a declared field with the name is found, making it
     * accessible; returns null when no class declares it.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    private record Signal(String provider, String animation, double speed,
                          long expiresAt, long startedAt) {}
    private record Active(String provider, String animation, String signature) {}
    private record MethodKey(Class<?> type, String name) {}
}
