/*
 * Reads one numeric value from a player's CustomNPCs temp or stored data, using reflection so the
 * code does not link against that mod. readPlayer checks that the mod is loaded and gets method
 * handles from api(), which resolves them once under a class lock and caches the result, even a
 * null one. It then calls Instance, getIEntity, the data getter, has and get in that order. The
 * ReadResult status separates an unusable bridge, an absent key and a non-numeric value, and its
 * value matters only when the status is AVAILABLE.
 */
package net.pelrevel.dce.core.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class CustomNpcHudDataAccess {
	private static final String MOD_ID = "customnpcs";
	private static volatile ReflectionApi reflectionApi;
	private static volatile boolean reflectionResolved;
	private static volatile boolean failureLogged;

	private CustomNpcHudDataAccess() {}

	public static ReadResult readPlayer(ServerPlayer player, String storage, String key) {
		if (player == null || key == null || key.isBlank()) {
			return ReadResult.unavailable();
		}
		try {
			if (!DochiPlatform.isModLoaded(MOD_ID)) return ReadResult.unavailable();
			ReflectionApi api = api();
			if (api == null) return ReadResult.unavailable();
			Object npcApi = api.instance().invoke(null);
			Object playerWrapper =
				npcApi == null ? null : api.getIEntity().invoke(npcApi, player);
			if (playerWrapper == null) return ReadResult.unavailable();
			// Only the exact string "tempdata" selects temp data; null and every other value read
			// stored data.
			boolean temp = "tempdata".equals(storage);
			Object data = (temp ? api.getTempData() : api.getStoredData())
				.invoke(playerWrapper);
			// A has result that is anything other than Boolean.TRUE counts as a missing key.
			if (data == null || !Boolean.TRUE.equals(api.has().invoke(data, key))) {
				return ReadResult.missing();
			}
			Object raw = api.get().invoke(data, key);
			Double number = number(raw);
			return number == null ? ReadResult.nonNumeric() : ReadResult.available(number);
		} catch (ReflectiveOperationException
				| RuntimeException
				| LinkageError exception) {
			logOnce(unwrap(exception));
			return ReadResult.unavailable();
		}
	}

	private static ReflectionApi api() {
		// The volatile flag gives a lock-free fast path. A null result from IsAvailable being
		// false or a lookup failure is cached too, so it is never retried.
		if (reflectionResolved) return reflectionApi;
		synchronized (CustomNpcHudDataAccess.class) {
			if (reflectionResolved) return reflectionApi;
			try {
				Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
				Class<?> entityClass = Class.forName("noppes.npcs.api.entity.IEntity");
				Class<?> dataClass = Class.forName("noppes.npcs.api.entity.data.IData");
				Object available = apiClass.getMethod("IsAvailable").invoke(null);
				if (Boolean.TRUE.equals(available)) {
					reflectionApi = new ReflectionApi(
						apiClass.getMethod("Instance"),
						apiClass.getMethod("getIEntity", Entity.class),
						entityClass.getMethod("getTempdata"),
						entityClass.getMethod("getStoreddata"),
						dataClass.getMethod("has", String.class),
						dataClass.getMethod("get", String.class));
				}
			} catch (ReflectiveOperationException
					| RuntimeException
					| LinkageError exception) {
				reflectionApi = null;
				logOnce(unwrap(exception));
			}
			// The flag is written after reflectionApi, so a thread that sees it true also sees the
			// finished api.
			reflectionResolved = true;
			return reflectionApi;
		}
	}

	// Converts numbers, booleans and numeric text to a finite double, or null
	private static Double number(Object raw) {
		// For example, Integer 5 gives 5.0, true gives 1.0, text " 2.5 " gives 2.5, and "abc", NaN
		// or text "Infinity" give null.
		if (raw instanceof Number number) {
			double value = number.doubleValue();
			return Double.isFinite(value) ? value : null;
		}
		if (raw instanceof Boolean bool) return bool ? 1D : 0D;
		if (raw == null) return null;
		try {
			double value = Double.parseDouble(raw.toString().trim());
			return Double.isFinite(value) ? value : null;
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/**
	 * Method.invoke wraps exceptions thrown by the target, so the cause is logged in their place.
	 */
	private static Throwable unwrap(Throwable throwable) {
		return throwable instanceof InvocationTargetException invocation
			&& invocation.getCause() != null
			? invocation.getCause()
			: throwable;
	}

	/**
	 * A single flag covers the whole class, so only the first failure of any kind is logged.
	 */
	private static void logOnce(Throwable throwable) {
		if (failureLogged) return;
		failureLogged = true;
		DochiGameEditorMod.log(
			"CustomNPCs HUD data bridge failed: "
				+ throwable.getClass().getSimpleName()
				+ ": "
				+ throwable.getMessage());
	}

	private record ReflectionApi(
		Method instance,
		Method getIEntity,
		Method getTempData,
		Method getStoredData,
		Method has,
		Method get) {}

	public enum Status {
		AVAILABLE,
		MISSING,
		NON_NUMERIC,
		UNAVAILABLE
	}

	/**
	 * Every status other than AVAILABLE carries 0.
	 */
	public record ReadResult(Status status, double value) {
		public static ReadResult available(double value) {
			return new ReadResult(Status.AVAILABLE, value);
		}

		public static ReadResult missing() {
			return new ReadResult(Status.MISSING, 0D);
		}

		public static ReadResult nonNumeric() {
			return new ReadResult(Status.NON_NUMERIC, 0D);
		}

		public static ReadResult unavailable() {
			return new ReadResult(Status.UNAVAILABLE, 0D);
		}

		public boolean available() {
			return status == Status.AVAILABLE;
		}
	}
}
