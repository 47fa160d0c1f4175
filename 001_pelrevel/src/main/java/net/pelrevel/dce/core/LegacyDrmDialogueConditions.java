/*
 * Registers a local condition type and evaluator with the other mod's condition registry through
 * reflection, then tries to register its editor schema. The evaluator is adapted with a
 * method-handle proxy and added under a lock on the registry class; an id that already has an
 * evaluator is skipped. Registry failures are logged as warnings and end the call before the
 * schema step, while schema failures are only logged at debug level.
 */
package net.pelrevel.dce.core;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.pelrevel.dce.core.api.DialogueConditionEvaluator;
import net.pelrevel.dce.core.api.DialogueConditionType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class LegacyDrmDialogueConditions {
    private LegacyDrmDialogueConditions() {}

    public static void register(DialogueConditionType type, DialogueConditionEvaluator evaluator,
            List<String> operators, boolean requiresInput) {
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return;
        String prefix = "net.dochi.gameeditor.api.";
        ClassLoader loader = LegacyDrmDialogueConditions.class.getClassLoader();
        try {
            Class<?> registryType = Class.forName(prefix + "DialogueConditionRegistry", false, loader);
            Class<?> typeType = Class.forName(prefix + "DialogueConditionType", false, loader);
            Class<?> evaluatorType = Class.forName(prefix + "DialogueConditionEvaluator", false, loader);
            java.lang.reflect.Method register = registryType.getMethod("register", typeType);
            java.lang.reflect.Method registerEvaluator = registryType.getMethod(
                    "registerEvaluator", String.class, evaluatorType);
            java.lang.reflect.Method find = registryType.getMethod("find", String.class);
            java.lang.reflect.Method findEvaluator = registryType.getMethod("evaluator", String.class);
            // Matches the other side's four-argument constructor: id, label, description and sort
            // order.
            java.lang.reflect.Constructor<?> constructor = typeType.getConstructor(
                    String.class, String.class, String.class, int.class);
            java.lang.invoke.MethodHandle callback = MethodHandles.lookup().findVirtual(
                    DialogueConditionEvaluator.class, "test",
                    MethodType.methodType(boolean.class, ServerPlayer.class, LivingEntity.class, JsonObject.class));
            // Unlike the action bridge, the evaluator is bound without a guard, so its exceptions
            // propagate to whoever calls the proxy.
            Object adapter = MethodHandleProxies.asInterfaceInstance(evaluatorType, callback.bindTo(evaluator));
            synchronized (registryType) {
                // Returning inside the lock also skips the schema step, so a second registration
                // of the same id changes nothing.
                if (((java.util.Optional<?>) findEvaluator.invoke(null, type.id())).isPresent()) return;
                if (((java.util.Optional<?>) find.invoke(null, type.id())).isEmpty()) {
                    register.invoke(null, constructor.newInstance(type.id(), type.label(), type.description(), type.sortOrder()));
                }
                registerEvaluator.invoke(null, type.id(), adapter);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            DochiGameEditorFabric.LOGGER.warn("Could not register DRM dialogue condition {}", type.id(), exception);
            return;
        }
        try {
            // The schema class is optional: if it is missing, the condition stays registered and
            // only this call is skipped.
            Class<?> schema = Class.forName(prefix + "DialogueConditionEditorSchema", false, loader);
            schema.getMethod("register", String.class, List.class, boolean.class)
                    .invoke(null, type.id(), operators, requiresInput);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            DochiGameEditorFabric.LOGGER.debug("DRM dialogue condition editor schema unavailable for {}", type.id(), exception);
        }
    }
}
