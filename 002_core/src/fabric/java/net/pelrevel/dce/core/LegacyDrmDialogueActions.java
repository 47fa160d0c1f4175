/*
 * Registers a neutral dialogue action type and its executor into the legacy mod's action registry
 * through reflection, and does nothing when that mod is not loaded. The executor is wrapped so
 * that its exceptions are logged, then exposed as an instance of the legacy executor interface
 * through MethodHandleProxies. Flow executors also have each neutral outcome translated to the
 * legacy enum constant with the same name. The first executor registered for an id wins. The
 * action type is created only if the registry lacks it. Any reflective or runtime failure is
 * logged as a warning.
 */
package net.pelrevel.dce.core;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Optional;

import net.pelrevel.dce.core.api.DialogueActionExecutor;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DialogueFlowActionExecutor;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

/** Bridges neutral actions into the legacy editor registry. */
public final class LegacyDrmDialogueActions {
	private LegacyDrmDialogueActions() {}

	public static void register(DialogueActionType actionType, DialogueActionExecutor executor) {
		register(actionType, executor, null);
	}

	public static void registerFlow(DialogueActionType actionType, DialogueFlowActionExecutor executor) {
		register(actionType, null, executor);
	}

	/**
	 * Whether flowExecutor is null decides which legacy interface, registry method and adapter are
	 * used, so callers pass exactly one of the two executors.
	 */
	private static void register(DialogueActionType actionType, DialogueActionExecutor executor,
			DialogueFlowActionExecutor flowExecutor) {
		if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return;
		String api = "net.dochi.gameeditor.api.";
		try {
			ClassLoader loader = LegacyDrmDialogueActions.class.getClassLoader();
			Class<?> registryType = Class.forName(api + "DialogueActionRegistry", false, loader);
			Class<?> actionTypeType = Class.forName(api + "DialogueActionType", false, loader);
			Class<?> executorType = Class.forName(flowExecutor == null ? api + "DialogueActionExecutor"
					: api + "DialogueFlowActionExecutor", false, loader);
			Method registerType = registryType.getMethod("register", actionTypeType);
			Method registerExecutor = registryType.getMethod(flowExecutor == null ? "registerExecutor"
					: "registerFlowExecutor", String.class, executorType);
			Method findType = registryType.getMethod("find", String.class);
			Method findExecutor = registryType.getMethod("executor", String.class);
			Method findFlow = registryType.getMethod("flowExecutor", String.class);
			Constructor<?> typeConstructor = actionTypeType.getConstructor(
					String.class, String.class, String.class, int.class, boolean.class);
			// The adapter is built before the lock is taken. If the outcome mapping fails, nothing
			// is registered.
			Object target = flowExecutor == null ? sideEffectAdapter(actionType, executor, executorType)
					: flowAdapter(actionType, flowExecutor, executorType, loader);
			// Locking the registry's Class object makes the check-then-register sequence atomic
			// against other callers that lock on that same object.
			synchronized (registryType) {
				// An existing side-effect executor or flow executor for the id blocks this
				// registration, so duplicates are silently ignored.
				if (((Optional<?>) findExecutor.invoke(null, actionType.id())).isPresent()
						|| ((Optional<?>) findFlow.invoke(null, actionType.id())).isPresent()) return;
				if (((Optional<?>) findType.invoke(null, actionType.id())).isEmpty()) {
					// The arguments must follow the five-parameter constructor order: id, label,
					// description, sort order, route flag.
					registerType.invoke(null, typeConstructor.newInstance(actionType.id(),
							actionType.label(), actionType.description(), actionType.sortOrder(),
							actionType.routeAction()));
				}
				registerExecutor.invoke(null, actionType.id(), target);
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			DochiGameEditorFabric.LOGGER.warn("Could not register DRM dialogue action {}", actionType.id(), e);
		}
	}

	/* Wraps the executor so its failures are logged instead of reaching the legacy registry. */
	private static Object sideEffectAdapter(DialogueActionType actionType, DialogueActionExecutor executor,
			Class<?> adapterType) throws ReflectiveOperationException {
		DialogueActionExecutor wrapped = (player, npc, data) -> {
			try {
				executor.execute(player, npc, data);
			} catch (RuntimeException | LinkageError e) {
				DochiGameEditorFabric.LOGGER.warn("DRM dialogue action {} failed", actionType.id(), e);
			}
		};
		var target = MethodHandles.lookup().findVirtual(DialogueActionExecutor.class, "execute",
				MethodType.methodType(void.class, class_3222.class, class_1309.class, JsonObject.class));
		// Binds the wrapper as the receiver of its execute method. The proxy implements the legacy
		// interface and forwards its single abstract method to that handle.
		return MethodHandleProxies.asInterfaceInstance(adapterType, target.bindTo(wrapped));
	}

	private static Object flowAdapter(DialogueActionType actionType, DialogueFlowActionExecutor executor,
			Class<?> adapterType, ClassLoader loader) throws ReflectiveOperationException {
		// Fills the map with one entry per neutral outcome. If the legacy enum lacks a constant
		// with the same name, getField throws and the whole registration is abandoned.
		Class<?> outcomeType = Class.forName("net.dochi.gameeditor.api.DialogueActionOutcome", false, loader);
		EnumMap<DialogueActionOutcome, Object> outcomes = new EnumMap<>(DialogueActionOutcome.class);
		for (DialogueActionOutcome value : DialogueActionOutcome.values()) {
			outcomes.put(value, outcomeType.getField(value.name()).get(null));
		}
		FlowAdapter wrapped = (player, npc, data) -> {
			try {
				// If the executor returns null, EnumMap.get returns null, so the legacy side
				// receives null.
				return outcomes.get(executor.execute(player, npc, data));
			} catch (RuntimeException | LinkageError e) {
				DochiGameEditorFabric.LOGGER.warn("DRM dialogue action {} failed", actionType.id(), e);
				// A failing executor reports KEEP_DIALOGUE instead of an exception.
				return outcomes.get(DialogueActionOutcome.KEEP_DIALOGUE);
			}
		};
		var target = MethodHandles.lookup().findVirtual(FlowAdapter.class, "execute",
				MethodType.methodType(Object.class, class_3222.class, class_1309.class, JsonObject.class));
		return MethodHandleProxies.asInterfaceInstance(adapterType, target.bindTo(wrapped));
	}

	/**
	 * Returns Object so the bound handle can be converted to the legacy outcome type when the
	 * proxy adapts it.
	 */
	private interface FlowAdapter {
		Object execute(class_3222 player, class_1309 npc, JsonObject data);
	}
}
