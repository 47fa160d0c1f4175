/*
 * Reads and writes CustomNPCs display visibility and availability daytime through reflection, and
 * decides whether a display object belongs to an NPC managed by NpcRenderVisibilityProfile or the
 * client cache. Reflected members sit in the nested Api holder, whose static initializer runs on
 * first touch. Every public method tests that the mod is loaded, by short-circuit, before it
 * reaches Api. Lookup, access and invocation failures are rethrown as IllegalStateException naming
 * the operation.
 */
package net.pelrevel.dce.core.api;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.pelrevel.dce.core.visibility.NpcRenderVisibilityProfile;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

/**
 * Reflection boundary for CustomNPCs entities.
 *
 * <p>The optional classes are resolved only after CustomNPCs is known to be loaded.
 * Unsupported field or method shapes fail loudly instead of silently guessing.</p>
 */
public final class CustomNpcVisibilityService {
    /**
     * Daytime codes accepted by normalizeDaytime; any other value throws and is not clamped.
     */
    public static final int DAYTIME_ALWAYS = 0;
    public static final int DAYTIME_NIGHT = 1;
    public static final int DAYTIME_DAY = 2;

    /**
     * Cached after the first client-side lookup, so later calls skip Class.forName and getMethod.
     */
    private static Method clientManagedMethod;

    private CustomNpcVisibilityService() {
    }

    public static boolean isCustomNpc(Entity entity) {
        // isLoaded is tested before Api.NPC_CLASS, so the Api initializer, which loads CustomNPCs
        // classes, only starts when the mod is present; a null entity gives false.
        return entity != null
                && ModList.get().isLoaded("customnpcs")
                && Api.NPC_CLASS.isInstance(entity);
    }

    public static int daytime(LivingEntity npc) {
        requireCustomNpc(npc);
        // The value is reached as npc.display.availability.getDaytime() and passed through
        // normalizeDaytime, so a value outside 0..2 from CustomNPCs throws.
        Object result = invoke(Api.GET_DAYTIME, availability(npc), "CustomNPCs availability daytime");
        if (result instanceof Number number) return normalizeDaytime(number.intValue());
        throw new IllegalStateException("CustomNPCs availability daytime returned a non-number result");
    }

    public static void setDaytime(LivingEntity npc, int daytime) {
        requireCustomNpc(npc);
        // The argument is validated before any reflective call, so setDaytime(npc, 3) throws
        // IllegalArgumentException.
        invoke(Api.SET_DAYTIME, availability(npc), "CustomNPCs availability daytime", normalizeDaytime(daytime));
    }

    public static int nativeVisibleMode(LivingEntity npc) {
        requireCustomNpc(npc);
        Object result = invoke(Api.GET_VISIBLE, display(npc), "CustomNPCs native visible mode");
        // Any number other than 1 collapses to 0, so 2 or -1 read as 0.
        if (result instanceof Number number) return number.intValue() == 1 ? 1 : 0;
        throw new IllegalStateException("CustomNPCs native visible mode returned a non-number result");
    }

    public static void setNativeVisibleMode(LivingEntity npc, int mode) {
        requireCustomNpc(npc);
        // The same two-value mapping applies on write: 1 stays 1, anything else is sent as 0.
        invoke(Api.SET_VISIBLE, display(npc), "CustomNPCs native visible mode", mode == 1 ? 1 : 0);
    }

    /**
     * Returns the NPC that owns a CustomNPCs display object, or null when the object is not
     * such a display or CustomNPCs is not loaded.
     *
     * <p>The display class is taken from the type of the NPC's {@code display} field and the
     * owner is read from that object's declared {@code npc} field.</p>
     */
    public static LivingEntity displayOwner(Object display) {
        // The instance check uses the declared type of the display field, so subclasses of that
        // type also match.
        if (display == null
                || !ModList.get().isLoaded("customnpcs")
                || !Api.DISPLAY.getType().isInstance(display)) return null;
        Object owner = read(Api.DISPLAY_NPC, display, "CustomNPCs display owner");
        return owner instanceof LivingEntity living ? living : null;
    }

    public static boolean bypassNativeVisibility(Object display) {
        LivingEntity npc = displayOwner(display);
        if (npc == null) return false;
        // Server-side NPCs are answered by NpcRenderVisibilityProfile directly; the client branch
        // loads its class by name, so this class holds no direct reference to it.
        if (!npc.level().isClientSide) return NpcRenderVisibilityProfile.isManaged(npc);
        // On the client, the managed-entity cache is looked up by entity id and UUID.
        try {
            Method method = clientManagedMethod;
            if (method == null) {
                Class<?> type = Class.forName("net.pelrevel.dce.core.client.NpcRenderVisibilityClient");
                method = type.getMethod("isManaged", int.class, UUID.class);
                clientManagedMethod = method;
            }
            // A static method is called with a null receiver; any result other than Boolean.TRUE,
            // including null, counts as not managed.
            return Boolean.TRUE.equals(method.invoke(null, npc.getId(), npc.getUUID()));
        } catch (ClassNotFoundException exception) {
            throw apiFailure("Loading DRM client render visibility cache", exception);
        } catch (IllegalAccessException | NoSuchMethodException exception) {
            throw apiFailure("Linking DRM client render visibility cache", exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw apiFailure("Reading DRM client render visibility cache", cause);
        }
    }

    private static Object display(LivingEntity npc) {
        return read(Api.DISPLAY, npc, "CustomNPCs display");
    }

    private static Object availability(LivingEntity npc) {
        // A null availability object is reported as a state error before invoke would get a null
        // target.
        Object availability = read(Api.AVAILABILITY, display(npc), "CustomNPCs availability");
        if (availability == null) throw new IllegalStateException("CustomNPCs display has no availability state");
        return availability;
    }

    private static void requireCustomNpc(LivingEntity npc) {
        if (!isCustomNpc(npc)) {
            throw new IllegalArgumentException("Expected a CustomNPCs NPC entity");
        }
    }

    private static int normalizeDaytime(int daytime) {
        if (daytime < DAYTIME_ALWAYS || daytime > DAYTIME_DAY) {
            throw new IllegalArgumentException("CustomNPCs daytime must be 0 (always), 1 (night), or 2 (day)");
        }
        return daytime;
    }

    /**
     * Only access failures are wrapped here; the operation text becomes the start of the thrown
     * message.
     */
    private static Object read(Field field, Object target, String operation) {
        try {
            return field.get(target);
        } catch (IllegalAccessException exception) {
            throw apiFailure(operation, exception);
        }
    }

    private static Object invoke(Method method, Object target, String operation, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException exception) {
            throw apiFailure(operation, exception);
        } catch (InvocationTargetException exception) {
            // Errors thrown by the called method arrive wrapped in InvocationTargetException; its
            // cause is passed on, or the wrapper itself if the cause is null.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw apiFailure(operation, cause);
        }
    }

    private static IllegalStateException apiFailure(String operation, Throwable cause) {
        // For example, the message reads "CustomNPCs display; the installed CustomNPCs build is
        // incompatible".
        return new IllegalStateException(operation + "; the installed CustomNPCs build is incompatible", cause);
    }

    /** Resolved once, on first use after CustomNPCs is known to be loaded. */
    private static final class Api {
        /**
         * Order matters: each field uses the one above. The display field's type supplies the
         * owner class for npc, availability, getVisible and setVisible, and the availability
         * field's type supplies the daytime methods. A failure here throws out of the static
         * initializer, and by JVM rules later uses of Api then fail with NoClassDefFoundError.
         */
        private static final Class<?> NPC_CLASS = requiredClass("noppes.npcs.entity.EntityNPCInterface");
        private static final Field DISPLAY = requiredField(NPC_CLASS, "display");
        private static final Field DISPLAY_NPC = requiredDeclaredField(DISPLAY.getType(), "npc");
        private static final Field AVAILABILITY = requiredField(DISPLAY.getType(), "availability");
        private static final Method GET_DAYTIME = requiredMethod(AVAILABILITY.getType(), "getDaytime");
        private static final Method SET_DAYTIME = requiredMethod(AVAILABILITY.getType(), "setDaytime", int.class);
        private static final Method GET_VISIBLE = requiredMethod(DISPLAY.getType(), "getVisible");
        private static final Method SET_VISIBLE = requiredMethod(DISPLAY.getType(), "setVisible", int.class);

        private static Class<?> requiredClass(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException exception) {
                throw apiFailure("Loading required CustomNPCs class " + name, exception);
            }
        }

        private static Field requiredField(Class<?> owner, String name) {
            try {
                // getField finds only public fields, including inherited ones.
                return owner.getField(name);
            } catch (NoSuchFieldException exception) {
                throw apiFailure("Linking required CustomNPCs field " + owner.getName() + "." + name, exception);
            }
        }

        private static Field requiredDeclaredField(Class<?> owner, String name) {
            try {
                // The owner field is read with getDeclaredField and made accessible; a runtime
                // failure from setAccessible is wrapped as well.
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | RuntimeException exception) {
                throw apiFailure("Linking required CustomNPCs field " + owner.getName() + "." + name, exception);
            }
        }

        private static Method requiredMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
            try {
                // getMethod matches exact parameter types, so setDaytime and setVisible must take
                // a primitive int.
                return owner.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException exception) {
                throw apiFailure("Linking required CustomNPCs method " + owner.getName() + "." + name, exception);
            }
        }
    }
}
