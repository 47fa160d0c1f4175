/*
 * Reads one numeric value from a player's CustomNPCs temp or stored data by reflection and returns
 * a ReadResult whose Status tells success, a missing key, a non-numeric value and an unusable API
 * apart. readPlayer checks that the mod is loaded, takes the cached ReflectionApi from api(), then
 * calls the API singleton, wraps the player, picks the data store, and calls has before get. api()
 * resolves the methods once under double-checked locking on volatile fields, and it caches a null
 * result (API not ready, or lookup failed) just as it caches success. A failure at any step is
 * logged at most about once per run and reported as UNAVAILABLE.
 */
package net.pelrevel.dce.core.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.minecraft.class_1297;
import net.minecraft.class_3222;

/** Reflection boundary to CustomNPCs' API for absent-safe HUD reads. */
public final class CustomNpcHudDataAccess {
    private static final String MOD_ID = "customnpcs";
    private static volatile ReflectionApi reflectionApi;
    private static volatile boolean reflectionResolved;
    private static volatile boolean failureLogged;

    private CustomNpcHudDataAccess() {
    }

    /**
     * Only the exact string "tempdata" selects temp data; any other storage value, including null,
     * reads stored data.
     */
    public static ReadResult readPlayer(class_3222 player, String storage, String key) {
        if (player == null || key == null || key.isBlank()) return ReadResult.unavailable();
        try {
            if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) return ReadResult.unavailable();
            ReflectionApi api = api();
            if (api == null) return ReadResult.unavailable();
            Object npcApi = api.instance().invoke(null);
            Object playerWrapper = npcApi == null ? null
                    : api.getIEntity().invoke(npcApi, player);
            if (playerWrapper == null) return ReadResult.unavailable();
            boolean temp = "tempdata".equals(storage);
            Object data = (temp ? api.getTempData() : api.getStoredData())
                    .invoke(playerWrapper);
            // has must return exactly Boolean.TRUE. Any other result, including null, is reported
            // as MISSING.
            if (data == null || !Boolean.TRUE.equals(api.has().invoke(data, key))) {
                return ReadResult.missing();
            }
            Object raw = api.get().invoke(data, key);
            Double number = number(raw);
            return number == null ? ReadResult.nonNumeric() : ReadResult.available(number);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            logOnce(unwrap(e));
            return ReadResult.unavailable();
        }
    }

    private static ReflectionApi api() {
        // Fast path for calls after resolution, without taking the lock.
        if (reflectionResolved) {
            return CustomNpcHudDataAccess.reflectionApi;
        }
        synchronized (CustomNpcHudDataAccess.class) {
            if (!reflectionResolved) {
                try {
                    Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
                    Class<?> entityClass = Class.forName("noppes.npcs.api.entity.IEntity");
                    Class<?> dataClass = Class.forName("noppes.npcs.api.entity.data.IData");
                    // IsAvailable is asked only during this single resolution. If it is false at
                    // that moment, the null API is cached and every later read returns
                    // UNAVAILABLE.
                    Object available = apiClass.getMethod("IsAvailable").invoke(null);
                    reflectionApi = Boolean.TRUE.equals(available)
                            ? new ReflectionApi(apiClass.getMethod("Instance"),
                            apiClass.getMethod("getIEntity", class_1297.class),
                            entityClass.getMethod("getTempdata"),
                            entityClass.getMethod("getStoreddata"),
                            dataClass.getMethod("has", String.class),
                            dataClass.getMethod("get", String.class))
                            : null;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    reflectionApi = null;
                    logOnce(unwrap(e));
                }
                // The flag is written after reflectionApi, so because both fields are volatile, a
                // thread that sees true on the fast path also sees the stored API.
                reflectionResolved = true;
            }
            return reflectionApi;
        }
    }

    /**
     * Numbers must be finite. Booleans map to 1.0 and 0.0, and anything else is parsed from its
     * trimmed text. For example, " 42 " gives 42.0, "NaN" parses but is rejected, and "abc" gives
     * null.
     */
    private static Double number(Object raw) {
        if (raw instanceof Number number) {
            double value = number.doubleValue();
            return Double.isFinite(value) ? value : null;
        }
        if (raw instanceof Boolean bool) return bool ? 1.0 : 0.0;
        if (raw == null) return null;
        try {
            double parsed = Double.parseDouble(raw.toString().trim());
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Method.invoke wraps exceptions thrown by the called method in InvocationTargetException, so
     * the log shows the underlying cause instead.
     */
    private static Throwable unwrap(Throwable throwable) {
        return throwable instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause() : throwable;
    }

    /**
     * Logs the first failure seen and suppresses the rest, keeping the log to one line when the
     * bridge fails on every HUD read.
     */
    private static void logOnce(Throwable throwable) {
        if (!failureLogged) {
            failureLogged = true;
            DochiGameEditorMod.log("CustomNPCs HUD data bridge failed: "
                    + throwable.getClass().getSimpleName() + ": "
                    + throwable.getMessage());
        }
    }

    /**
     * value carries data only when status is AVAILABLE; every other factory sets it to 0.0.
     */
    public record ReadResult(Status status, double value) {
        public static ReadResult available(double value) {
            return new ReadResult(Status.AVAILABLE, value);
        }

        public static ReadResult missing() {
            return new ReadResult(Status.MISSING, 0.0);
        }

        public static ReadResult nonNumeric() {
            return new ReadResult(Status.NON_NUMERIC, 0.0);
        }

        public static ReadResult unavailable() {
            return new ReadResult(Status.UNAVAILABLE, 0.0);
        }

        public boolean available() {
            return status == Status.AVAILABLE;
        }
    }

    public enum Status {
        AVAILABLE,
        MISSING,
        NON_NUMERIC,
        UNAVAILABLE
    }

    private record ReflectionApi(
            Method instance,
            Method getIEntity,
            Method getTempData,
            Method getStoredData,
            Method has,
            Method get) {
    }
}
