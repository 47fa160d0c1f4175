/*
 * Registers a neutral dialogue condition type and its evaluator into the legacy mod's condition
 * registry through reflection, and does nothing when that mod is not loaded. The evaluator is
 * exposed as an instance of the legacy evaluator interface through MethodHandleProxies. Under a
 * lock on the registry class, an existing evaluator for the id ends the call. Otherwise the type
 * is created if missing and the evaluator is added. Only after that does the method try to
 * register the editor schema's operators and value-list flag.
 */
package net.pelrevel.dce.core;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.pelrevel.dce.core.api.DialogueConditionEvaluator;
import net.pelrevel.dce.core.api.DialogueConditionType;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

public final class LegacyDrmDialogueConditions {
	private LegacyDrmDialogueConditions() {}

	public static void register(DialogueConditionType conditionType, DialogueConditionEvaluator evaluator,
			List<String> operators, boolean supportsValueList) {
		if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return;
		String api = "net.dochi.gameeditor.api.";
		ClassLoader loader = LegacyDrmDialogueConditions.class.getClassLoader();
		try {
			Class<?> registry = Class.forName(api + "DialogueConditionRegistry", false, loader);
			Class<?> type = Class.forName(api + "DialogueConditionType", false, loader);
			Class<?> evaluatorType = Class.forName(api + "DialogueConditionEvaluator", false, loader);
			Method registerCondition = registry.getMethod("register", type);
			Method registerEvaluator = registry.getMethod("registerEvaluator", String.class, evaluatorType);
			Method findCondition = registry.getMethod("find", String.class);
			Method findEvaluator = registry.getMethod("evaluator", String.class);
			// The legacy condition type uses a four-argument constructor with no route flag,
			// unlike actions.
			Constructor<?> conditionConstructor = type.getConstructor(
					String.class, String.class, String.class, int.class);
			var target = MethodHandles.lookup().findVirtual(DialogueConditionEvaluator.class, "test",
					MethodType.methodType(boolean.class, class_3222.class, class_1309.class, JsonObject.class));
			// Unlike actions, the evaluator is bound directly with no exception-logging wrapper,
			// so its failures reach the legacy caller.
			Object adapter = MethodHandleProxies.asInterfaceInstance(evaluatorType, target.bindTo(evaluator));
			synchronized (registry) {
				// Returning here also skips the schema step, so an already-registered condition
				// keeps its existing schema.
				if (((Optional<?>) findEvaluator.invoke(null, conditionType.id())).isPresent()) return;
				if (((Optional<?>) findCondition.invoke(null, conditionType.id())).isEmpty()) {
					registerCondition.invoke(null, conditionConstructor.newInstance(conditionType.id(),
							conditionType.label(), conditionType.description(), conditionType.sortOrder()));
				}
				registerEvaluator.invoke(null, conditionType.id(), adapter);
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			DochiGameEditorFabric.LOGGER.warn("Could not register DRM dialogue condition {}",
					conditionType.id(), e);
			// Stops after a failed registration so no schema is registered for a condition that
			// does not exist.
			return;
		}
		/* The editor schema is optional; if it is unavailable the failure is only logged. */
		try {
			Class<?> schema = Class.forName(api + "DialogueConditionEditorSchema", false, loader);
			// Passes the operator list and the value-list flag through as they are.
			schema.getMethod("register", String.class, List.class, boolean.class)
					.invoke(null, conditionType.id(), operators, supportsValueList);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			DochiGameEditorFabric.LOGGER.debug("DRM dialogue condition editor schema unavailable for {}",
					conditionType.id(), e);
		}
	}
}
