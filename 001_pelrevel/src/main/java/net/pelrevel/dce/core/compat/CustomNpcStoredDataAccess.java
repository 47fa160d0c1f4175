/*
 * Reads a raw value from CustomNPCs stored data owned by the player, a context entity or the
 * player's world, using reflection so the code does not link against that mod. read checks the
 * mod, gets method handles from api(), which resolves them once under a class lock and caches even
 * a null result, and then picks the data owner by scope. It ends with has and get. ReadResult
 * separates an unusable mod or API, an absent key and an error. Failures are logged once for each
 * distinct stage, exception type and message.
 */
package net.pelrevel.dce.core.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CustomNpcStoredDataAccess {
	private static final String CUSTOM_NPCS_MOD_ID = "customnpcs";
	private static final Set<String> LOGGED_FAILURES = ConcurrentHashMap.newKeySet();
	private static volatile ReflectionApi reflectionApi;
	private static volatile boolean reflectionResolved;

	private CustomNpcStoredDataAccess() {}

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
	 * The first call triggers method resolution through api().
	 */
	public static boolean available() {
		try {
			return DochiPlatform.isModLoaded(CUSTOM_NPCS_MOD_ID) && api() != null;
		} catch (RuntimeException exception) {
			logOnce("availability", exception);
			return false;
		}
	}

	public static ReadResult read(
		ServerPlayer player, LivingEntity contextEntity, String scope, String key) {
		// A null player or blank key is reported as ERROR rather than UNAVAILABLE, since the mod
		// is never consulted.
		if (player == null || key == null || key.isBlank()) return ReadResult.error();
		try {
			if (!DochiPlatform.isModLoaded(CUSTOM_NPCS_MOD_ID)) {
				return ReadResult.unavailable();
			}
			ReflectionApi api = api();
			if (api == null) return ReadResult.unavailable();
			Object npcApi = api.instance().invoke(null);
			if (npcApi == null) return ReadResult.unavailable();
			// "world" wraps the player's level only when it is a ServerLevel. A null scope, and
			// any value other than the two named ones, reads the player's own data.
			Object owner = switch (scope == null ? "" : scope) {
				case "world" -> player.level() instanceof ServerLevel level
					? api.getIWorld().invoke(npcApi, level)
					: null;
				case "context_entity" -> contextEntity == null
					? null
					: api.getIEntity().invoke(npcApi, contextEntity);
				default -> api.getIEntity().invoke(npcApi, player);
			};
			// A missing context entity is an ERROR because that scope was asked for explicitly. A
			// missing player or world wrapper means the API is not usable, so it gives
			// UNAVAILABLE.
			if (owner == null) {
				return "context_entity".equals(scope)
					? ReadResult.error()
					: ReadResult.unavailable();
			}
			Object data = api.getStoredData(owner);
			if (data == null) return ReadResult.error();
			boolean present = Boolean.TRUE.equals(api.has().invoke(data, key));
			// The value is passed on unconverted, so an AVAILABLE result can still hold null if
			// get returns null.
			return present ? ReadResult.available(api.get().invoke(data, key)) : ReadResult.missing();
		} catch (ReflectiveOperationException | RuntimeException exception) {
			logOnce("read", unwrap(exception));
			return ReadResult.error();
		}
	}

	private static ReflectionApi api() {
		if (reflectionResolved) return reflectionApi;
		synchronized (CustomNpcStoredDataAccess.class) {
			if (reflectionResolved) return reflectionApi;
			try {
				Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
				Class<?> entityApiClass = Class.forName("noppes.npcs.api.entity.IEntity");
				Class<?> worldApiClass = Class.forName("noppes.npcs.api.IWorld");
				Class<?> dataClass = Class.forName("noppes.npcs.api.entity.data.IData");
				Method instance = apiClass.getMethod("Instance");
				Method isAvailable = apiClass.getMethod("IsAvailable");
				// When IsAvailable is not TRUE, null is cached and the API is never asked again.
				if (!Boolean.TRUE.equals(isAvailable.invoke(null))) {
					reflectionApi = null;
				} else {
					reflectionApi = new ReflectionApi(
						instance,
						apiClass.getMethod("getIEntity", Entity.class),
						apiClass.getMethod("getIWorld", ServerLevel.class),
						entityApiClass.getMethod("getStoreddata"),
						worldApiClass.getMethod("getStoreddata"),
						dataClass.getMethod("has", String.class),
						dataClass.getMethod("get", String.class));
				}
			} catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
				logOnce("resolve", unwrap(exception));
				reflectionApi = null;
			}
			// The flag is written after reflectionApi, so a thread that sees it true also sees the
			// finished api.
			reflectionResolved = true;
			return reflectionApi;
		}
	}

	// Logs each distinct stage/type/message combination only once
	private static void logOnce(String stage, Throwable throwable) {
		// A null throwable is recorded under the type "unknown" with an empty message.
		String type = throwable == null ? "unknown" : throwable.getClass().getName();
		String message = throwable == null || throwable.getMessage() == null
			? ""
			: throwable.getMessage();
		// For example "read:java.lang.IllegalStateException:boom". The set's add returns true only
		// the first time, even across threads.
		String signature = stage + ':' + type + ':' + message;
		if (LOGGED_FAILURES.add(signature)) {
			DochiGameEditorFabric.LOGGER.warn(
				"CustomNPCs Stored Data access failed stage={} error={}{}",
				stage, type, message.isBlank() ? "" : " message=" + message);
		}
	}

	private static Throwable unwrap(Throwable throwable) {
		if (throwable instanceof InvocationTargetException invocation
				&& invocation.getCause() != null) {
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
		Method get) {
		// Worlds and entities expose stored data through different interfaces
		Object getStoredData(Object owner) throws ReflectiveOperationException {
			// Any owner that is not an instance of the world interface uses the entity method.
			return (worldStoredData.getDeclaringClass().isInstance(owner)
				? worldStoredData
				: entityStoredData).invoke(owner);
		}
	}
}
