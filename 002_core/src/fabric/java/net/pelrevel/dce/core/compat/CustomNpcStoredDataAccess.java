/*
 * Reads one value from the CustomNPCs mod's stored data by reflection, so this code builds and
 * runs without that mod. read checks its inputs and whether the mod is loaded, then asks api() for
 * the method handles. api() looks them up once per run, and the lock keeps that lookup to a single
 * time. read then picks an owner object by scope, fetches that owner's stored data, and returns a
 * Status with the value if it finds one. Each failure is logged once for each distinct stage,
 * exception type and message.
 */
package net.pelrevel.dce.core.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class CustomNpcStoredDataAccess {
    private static final String CUSTOM_NPCS_MOD_ID = "customnpcs";
    /**
     * Holds "stage:exceptionClass:message" signatures already logged, so a failure that repeats
     * with the same signature gives one warning; the set grows by one entry per new signature.
     */
    private static final Set<String> LOGGED_FAILURES = ConcurrentHashMap.newKeySet();

    /**
     * A null reflectionApi while reflectionResolved is true means lookup was tried and failed.
     * Both fields are volatile, which the unlocked first check in api() relies on.
     */
    private static volatile ReflectionApi reflectionApi;
    private static volatile boolean reflectionResolved;

    private CustomNpcStoredDataAccess() {
    }

    public enum Status {
        AVAILABLE,
        MISSING,
        UNAVAILABLE,
        ERROR
    }

    public record ReadResult(Status status, Object value) {
        /**
         * A null status becomes ERROR, so callers can switch on status without a null check.
         */
        public ReadResult {
            status = status == null ? Status.ERROR : status;
        }

        public static ReadResult available(Object value) {
            return new ReadResult(Status.AVAILABLE, value);
        }

        public static ReadResult missing() {
            return new ReadResult(Status.MISSING, null);
        }

        public static ReadResult unavailable() {
            return new ReadResult(Status.UNAVAILABLE, null);
        }

        public static ReadResult error() {
            return new ReadResult(Status.ERROR, null);
        }
    }

    /**
     * May start the one-time reflection lookup. A RuntimeException from the loader or the lookup
     * is logged and reported as false.
     */
    public static boolean available() {
        try {
            return FabricLoader.getInstance().isModLoaded(CUSTOM_NPCS_MOD_ID) && api() != null;
        } catch (RuntimeException exception) {
            logOnce("availability", exception);
            return false;
        }
    }

    public static ReadResult read(class_3222 player, class_1309 contextEntity, String scope, String key) {
        // Bad arguments count as ERROR, not UNAVAILABLE, which is kept for "the mod cannot serve
        // this".
        if (player == null || key == null || key.isBlank()) {
            return ReadResult.error();
        }
        try {
            if (!FabricLoader.getInstance().isModLoaded(CUSTOM_NPCS_MOD_ID)) {
                return ReadResult.unavailable();
            }
            ReflectionApi api = api();
            if (api == null) {
                return ReadResult.unavailable();
            }
            // Instance is static, hence the null receiver.
            Object npcApi = api.instance().invoke(null);
            if (npcApi == null) {
                return ReadResult.unavailable();
            }

            // A null or unrecognised scope reads the player's own data. "world" works only when
            // the player is in a server level; otherwise owner stays null.
            Object owner = switch (scope == null ? "" : scope) {
                case "context_entity" -> contextEntity == null ? null : api.getIEntity().invoke(npcApi, contextEntity);
                case "world" -> player.method_37908() instanceof class_3218 level
                        ? api.getIWorld().invoke(npcApi, level)
                        : null;
                default -> api.getIEntity().invoke(npcApi, player);
            };
            if (owner == null) {
                // A missing context entity is a caller error. A missing player entity or
                // non-server world means the API cannot serve the request.
                return "context_entity".equals(scope) ? ReadResult.error() : ReadResult.unavailable();
            }

            Object data = api.getStoredData(owner);
            if (data == null) {
                return ReadResult.error();
            }
            // get is only called after has returns TRUE, so an absent key gives MISSING; a present
            // key whose value is null still gives AVAILABLE with a null value.
            boolean present = Boolean.TRUE.equals(api.has().invoke(data, key));
            return present ? ReadResult.available(api.get().invoke(data, key)) : ReadResult.missing();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Unwrapping logs the exception thrown inside the mod rather than the reflection
            // wrapper.
            logOnce("read", unwrap(exception));
            return ReadResult.error();
        }
    }

    /**
     * Double-checked locking. reflectionApi is written before the volatile reflectionResolved, so
     * a thread that sees resolved as true also sees the handle set.
     */
    private static ReflectionApi api() {
        if (reflectionResolved) {
            return reflectionApi;
        }
        synchronized (CustomNpcStoredDataAccess.class) {
            if (reflectionResolved) {
                return reflectionApi;
            }
            try {
                Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
                Class<?> entityApiClass = Class.forName("noppes.npcs.api.entity.IEntity");
                Class<?> worldApiClass = Class.forName("noppes.npcs.api.IWorld");
                Class<?> dataClass = Class.forName("noppes.npcs.api.entity.data.IData");
                Method instance = apiClass.getMethod("Instance");
                Method isAvailable = apiClass.getMethod("IsAvailable");
                // A false IsAvailable at first lookup caches null; because reflectionResolved is
                // then set, later calls return null without asking again.
                if (!Boolean.TRUE.equals(isAvailable.invoke(null))) {
                    reflectionApi = null;
                } else {
                    reflectionApi = new ReflectionApi(
                            instance,
                            apiClass.getMethod("getIEntity", class_1297.class),
                            apiClass.getMethod("getIWorld", class_3218.class),
                            entityApiClass.getMethod("getStoreddata"),
                            worldApiClass.getMethod("getStoreddata"),
                            dataClass.getMethod("has", String.class),
                            dataClass.getMethod("get", String.class)
                    );
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                // LinkageError is caught along with reflection errors, so classes that fail to
                // load or link also fall back to null.
                logOnce("resolve", unwrap(exception));
                reflectionApi = null;
            }
            reflectionResolved = true;
            return reflectionApi;
        }
    }

    /**
     * A null throwable logs as type "unknown" with no message; the message part is left out of the
     * warning when blank.
     */
    private static void logOnce(String stage, Throwable throwable) {
        String type = throwable == null ? "unknown" : throwable.getClass().getName();
        String message = throwable == null || throwable.getMessage() == null ? "" : throwable.getMessage();
        String signature = stage + ":" + type + ":" + message;
        if (!LOGGED_FAILURES.add(signature)) {
            return;
        }
        DochiGameEditorFabric.LOGGER.warn(
                "CustomNPCs Stored Data access failed stage={} error={}{}",
                stage,
                type,
                message.isBlank() ? "" : " message=" + message
        );
    }

    private static Throwable unwrap(Throwable throwable) {
        // Unwraps one level only, and only when a cause exists.
        if (throwable instanceof InvocationTargetException invocation && invocation.getCause() != null) {
            return invocation.getCause();
        }
        return throwable;
    }

    private record ReflectionApi(
            Method instance,
            Method getIEntity,
            Method getIWorld,
            Method entityStoredData,
            Method worldStoredData,
            Method has,
            Method get
    ) {
        Object getStoredData(Object owner) throws ReflectiveOperationException {
            // World data is used when the owner is an instance of the class declaring the world
            // getStoreddata method; any other owner goes through the entity method.
            Method method = worldStoredData.getDeclaringClass().isInstance(owner) ? worldStoredData : entityStoredData;
            return method.invoke(owner);
        }
    }
}
