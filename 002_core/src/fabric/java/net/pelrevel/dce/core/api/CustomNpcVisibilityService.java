/*
 * Reads and writes a CustomNPCs NPC's daytime availability and native visible mode through
 * reflection, and tells render code whether a display may skip its native visibility check. Public
 * getters and setters first confirm the entity is a CustomNPCs NPC. They then walk from the entity
 * to its display and its availability, using Field and Method handles cached in the nested Api
 * holder. Reflective failures are rethrown as IllegalStateException naming the operation. Api is
 * only touched after the mod-loaded check passes, so its class lookups do not run when CustomNPCs
 * is absent.
 */
package net.pelrevel.dce.core.api;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.visibility.NpcRenderVisibilityProfile;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

public final class CustomNpcVisibilityService {
    /**
     * Daytime codes accepted by normalizeDaytime; any other value is rejected, not clamped.
     */
    public static final int DAYTIME_ALWAYS = 0;
    public static final int DAYTIME_NIGHT = 1;
    public static final int DAYTIME_DAY = 2;

    private CustomNpcVisibilityService() {
    }

    /**
     * The mod-loaded check comes before Api.NPC_CLASS so the Api holder is only initialized when
     * CustomNPCs is present; a null entity gives false.
     */
    public static boolean isCustomNpc(class_1297 entity) {
        return entity != null
                && FabricLoader.getInstance().isModLoaded("customnpcs")
                && Api.NPC_CLASS.isInstance(entity);
    }

    /**
     * A daytime outside 0–2 throws IllegalArgumentException from normalizeDaytime, and a
     * non-number result throws IllegalStateException.
     */
    public static int daytime(class_1309 npc) {
        requireCustomNpc(npc);
        Object result = invoke(Api.GET_DAYTIME, availability(npc),
                "CustomNPCs availability daytime");
        if (result instanceof Number number) return normalizeDaytime(number.intValue());
        throw new IllegalStateException("CustomNPCs availability daytime returned a non-number result");
    }

    /**
     * The code is validated before the reflective call, so an out-of-range value never reaches
     * setDaytime.
     */
    public static void setDaytime(class_1309 npc, int daytime) {
        requireCustomNpc(npc);
        invoke(Api.SET_DAYTIME, availability(npc), "CustomNPCs availability daytime",
                normalizeDaytime(daytime));
    }

    public static int nativeVisibleMode(class_1309 npc) {
        requireCustomNpc(npc);
        Object result = invoke(Api.GET_VISIBLE, display(npc),
                "CustomNPCs native visible mode");
        // The native value is collapsed to 1 or 0, so 2 or -1 both read as 0.
        if (result instanceof Number number) return number.intValue() == 1 ? 1 : 0;
        throw new IllegalStateException("CustomNPCs native visible mode returned a non-number result");
    }

    public static void setNativeVisibleMode(class_1309 npc, int mode) {
        requireCustomNpc(npc);
        // The same collapse applies on write, so mode 5 is stored as 0.
        invoke(Api.SET_VISIBLE, display(npc), "CustomNPCs native visible mode",
                mode == 1 ? 1 : 0);
    }

    /**
     * Maps a display object back to its NPC. Returns null for null input, when the mod is absent,
     * for an object of another type, or when the owner is not a class_1309.
     */
    public static class_1309 displayOwner(Object display) {
        if (display == null
                || !FabricLoader.getInstance().isModLoaded("customnpcs")
                || !Api.DISPLAY.getType().isInstance(display)) return null;
        Object owner = read(Api.DISPLAY_NPC, display, "CustomNPCs display owner");
        return owner instanceof class_1309 living ? living : null;
    }

    /**
     * Returns true only when the display's NPC is managed. When field_9236 is false the answer
     * comes from NpcRenderVisibilityProfile; otherwise it comes from the client cache class loaded
     * by name.
     */
    public static boolean bypassNativeVisibility(Object display) {
        class_1309 npc = displayOwner(display);
        if (npc == null) return false;
        if (!npc.method_37908().field_9236) {
            return NpcRenderVisibilityProfile.isManaged(npc);
        }
        try {
            Method method = clientManagedMethod;
            if (method == null) {
                Class<?> type = Class.forName("net.pelrevel.dce.core.client.NpcRenderVisibilityClient");
                method = type.getMethod("isManaged", int.class, java.util.UUID.class);
                clientManagedMethod = method;
            }
            // Any result other than Boolean.TRUE, including null, counts as not managed.
            return Boolean.TRUE.equals(method.invoke(null, npc.method_5628(), npc.method_5667()));
        } catch (ClassNotFoundException exception) {
            throw apiFailure("Loading DRM client render visibility cache", exception);
        } catch (IllegalAccessException | NoSuchMethodException exception) {
            throw apiFailure("Linking DRM client render visibility cache", exception);
        } catch (InvocationTargetException exception) {
            // Attaches the exception thrown inside isManaged as the cause, or the wrapper itself
            // when it has none.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw apiFailure("Reading DRM client render visibility cache", cause);
        }
    }

    private static Object display(class_1309 npc) {
        return read(Api.DISPLAY, npc, "CustomNPCs display");
    }

    private static Object availability(class_1309 npc) {
        // Fails fast on a null availability so that no getter or setter is invoked on null.
        Object availability = read(Api.AVAILABILITY, display(npc), "CustomNPCs availability");
        if (availability == null) {
            throw new IllegalStateException("CustomNPCs display has no availability state");
        }
        return availability;
    }

    private static void requireCustomNpc(class_1309 npc) {
        if (!isCustomNpc(npc)) {
            throw new IllegalArgumentException("Expected a CustomNPCs NPC entity");
        }
    }

    private static int normalizeDaytime(int daytime) {
        if (daytime < DAYTIME_ALWAYS || daytime > DAYTIME_DAY) {
            throw new IllegalArgumentException(
                    "CustomNPCs daytime must be 0 (always), 1 (night), or 2 (day)");
        }
        return daytime;
    }

    private static Object read(Field field, Object target, String operation) {
        try {
            return field.get(target);
        } catch (IllegalAccessException exception) {
            throw apiFailure(operation, exception);
        }
    }

    /**
     * Unwraps InvocationTargetException so the exception CustomNPCs threw becomes the cause.
     */
    private static Object invoke(Method method, Object target, String operation,
                                 Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException exception) {
            throw apiFailure(operation, exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw apiFailure(operation, cause);
        }
    }

    /**
     * Example: "CustomNPCs display" gives "CustomNPCs display; the installed CustomNPCs build is
     * incompatible".
     */
    private static IllegalStateException apiFailure(String operation, Throwable cause) {
        return new IllegalStateException(
                operation + "; the installed CustomNPCs build is incompatible", cause);
    }

    /**
     * Static fields resolve in declaration order on first access, and later lookups use the types
     * of earlier fields, so NPC_CLASS, DISPLAY and AVAILABILITY must precede their dependents. A
     * failure here aborts class initialization, and later uses of the holder then fail with
     * NoClassDefFoundError.
     */
    private static final class Api {
        private static final Class<?> NPC_CLASS =
                requiredClass("noppes.npcs.entity.EntityNPCInterface");
        private static final Field DISPLAY = requiredField(NPC_CLASS, "display");
        /**
         * Searches only the display type's own declared fields, of any access; the other lookups
         * use public lookups that also search supertypes.
         */
        private static final Field DISPLAY_NPC =
                requiredDeclaredField(DISPLAY.getType(), "npc");
        private static final Field AVAILABILITY =
                requiredField(DISPLAY.getType(), "availability");
        private static final Method GET_DAYTIME =
                requiredMethod(AVAILABILITY.getType(), "getDaytime");
        private static final Method SET_DAYTIME =
                requiredMethod(AVAILABILITY.getType(), "setDaytime", int.class);
        private static final Method GET_VISIBLE =
                requiredMethod(DISPLAY.getType(), "getVisible");
        private static final Method SET_VISIBLE =
                requiredMethod(DISPLAY.getType(), "setVisible", int.class);

        private static Class<?> requiredClass(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException exception) {
                throw apiFailure("Loading required CustomNPCs class " + name, exception);
            }
        }

        private static Field requiredField(Class<?> owner, String name) {
            try {
                return owner.getField(name);
            } catch (NoSuchFieldException exception) {
                throw apiFailure("Linking required CustomNPCs field " + owner.getName()
                        + "." + name, exception);
            }
        }

        private static Field requiredDeclaredField(Class<?> owner, String name) {
            try {
                Field field = owner.getDeclaredField(name);
                // setAccessible can throw a RuntimeException, which the catch below wraps like a
                // missing field.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | RuntimeException exception) {
                throw apiFailure("Linking required CustomNPCs field " + owner.getName()
                        + "." + name, exception);
            }
        }

        private static Method requiredMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
            try {
                return owner.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException exception) {
                throw apiFailure("Linking required CustomNPCs method " + owner.getName()
                        + "." + name, exception);
            }
        }
    }
    /**
     * Cached isManaged handle, null until the first call that reaches the client-cache branch.
     */
    private static Method clientManagedMethod;
}
