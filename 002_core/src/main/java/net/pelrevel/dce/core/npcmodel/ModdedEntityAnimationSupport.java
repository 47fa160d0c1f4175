package net.pelrevel.dce.core.npcmodel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.world.entity.Entity;

/**
 * The fallback for playing animations on a modded (or vanilla) entity used as an NPC's model when
 * no adapter claims it. Minecraft's own animated entities keep one {@code AnimationState} field
 * per animation, named like {@code attackAnimationState}; this class finds those fields by
 * reflection, offers "attack" as the animation id, and starts or stops the state. Reflection keeps
 * the class free of any one mod's types, and any failure simply means "not handled".
 */
public final class ModdedEntityAnimationSupport {
    private static final String STATE_CLASS = "AnimationState";
    private static final String FIELD_SUFFIX = "AnimationState";
    private static final Pattern USABLE_ID = Pattern.compile("[A-Za-z0-9_.:/-]{1,96}");
    /** Animation fields per entity class, found once; the map is keyed by animation id. */
    private static final Map<Class<?>, Map<String, Field>> STATES = new ConcurrentHashMap<>();
    /** The animation each model entity is playing, so tick can stop a "once" clip's neighbours. */
    private static final Map<Object, String> PLAYING = new WeakHashMap<>();

    private ModdedEntityAnimationSupport() {
    }

    /**
     * An id a client may report and a server may store: 1 to 96 letters, digits or the
     * separators _ . : / -, so it is safe in a path, a JSON key and a packet.
     */
    public static boolean isUsableAnimationId(String animation) {
        return animation != null && USABLE_ID.matcher(animation).matches();
    }

    /** Starts the animation from its first frame; the entity's other animations stop. */
    public static boolean play(Object modelEntity, String animation, double speed) {
        return play(modelEntity, animation, NpcAnimationBinding.PLAYBACK_ONCE, speed);
    }

    public static boolean play(Object modelEntity, String animation, String playback, double speed) {
        Map<String, Field> states = states(modelEntity);
        Field target = states.get(key(animation));
        if (target == null) return false;
        for (Field field : states.values()) {
            if (field != target) invoke(field, modelEntity, "stop");
        }
        boolean started = invoke(target, modelEntity, "start", tickCount(modelEntity));
        if (started) {
            synchronized (PLAYING) {
                PLAYING.put(modelEntity, key(animation));
            }
        }
        return started;
    }

    /**
     * Keeps a playing animation going: a looping or held clip whose state was stopped (by the
     * entity itself, or after a reload) is started again, while a "once" clip is left to end.
     */
    public static boolean maintain(Object modelEntity, String animation, String playback, double speed) {
        Map<String, Field> states = states(modelEntity);
        Field target = states.get(key(animation));
        if (target == null) return false;
        if (NpcAnimationBinding.PLAYBACK_ONCE.equals(playback)) return true;
        return invoke(target, modelEntity, "startIfStopped", tickCount(modelEntity));
    }

    /**
     * Called every client tick while an NPC shows the entity. AnimationState keeps its own clock,
     * so there is nothing to advance; this only forgets entities whose animation was stopped.
     */
    public static void tick(Object modelEntity, double speed) {
        if (modelEntity == null) return;
        synchronized (PLAYING) {
            String playing = PLAYING.get(modelEntity);
            if (playing == null) return;
            Field field = states(modelEntity).get(playing);
            if (field == null || !Boolean.TRUE.equals(read(field, modelEntity, "isStarted"))) {
                PLAYING.remove(modelEntity);
            }
        }
    }

    /** Adds the ids of the animations the entity offers. */
    public static void collect(Object modelEntity, Set<String> result) {
        if (result != null) result.addAll(states(modelEntity).keySet());
    }

    private static Map<String, Field> states(Object entity) {
        if (!(entity instanceof Entity)) return Map.of();
        return STATES.computeIfAbsent(entity.getClass(), ModdedEntityAnimationSupport::scan);
    }

    private static Map<String, Field> scan(Class<?> type) {
        Map<String, Field> found = new LinkedHashMap<>();
        for (Class<?> cursor = type; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers())
                        || !STATE_CLASS.equals(field.getType().getSimpleName())
                        || !name.endsWith(FIELD_SUFFIX) || name.length() == FIELD_SUFFIX.length()) continue;
                try {
                    field.setAccessible(true);
                } catch (RuntimeException denied) {
                    continue;
                }
                // The subclass's field wins over a same-named one further up.
                found.putIfAbsent(key(name.substring(0, name.length() - FIELD_SUFFIX.length())), field);
            }
        }
        return Map.copyOf(found);
    }

    private static boolean invoke(Field field, Object owner, String method, Object... arguments) {
        try {
            Object state = field.get(owner);
            if (state == null) return false;
            Class<?>[] types = new Class<?>[arguments.length];
            for (int i = 0; i < arguments.length; i++) types[i] = int.class;
            Method call = state.getClass().getMethod(method, types);
            call.invoke(state, arguments);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    private static Object read(Field field, Object owner, String method) {
        try {
            Object state = field.get(owner);
            return state == null ? null : state.getClass().getMethod(method).invoke(state);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    private static int tickCount(Object entity) {
        return entity instanceof Entity living ? living.tickCount : 0;
    }

    private static String key(String animation) {
        return animation == null ? "" : animation.trim().toLowerCase(Locale.ROOT);
    }
}
