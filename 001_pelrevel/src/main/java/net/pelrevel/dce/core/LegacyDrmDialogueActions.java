/*
 * Registers local dialogue actions with the other mod's action registry, entirely through
 * reflection, and does nothing when a mod with that id is not loaded. Both public entry points
 * share one private register, which picks the plain or flow executor interface, wraps the local
 * executor in a proxy of it, and adds the type and executor under one lock. Executors that throw
 * are logged rather than propagating: plain ones simply stop, and flow ones answer KEEP_DIALOGUE.
 */
package net.pelrevel.dce.core;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.pelrevel.dce.core.api.DialogueActionExecutor;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DialogueFlowActionExecutor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class LegacyDrmDialogueActions {
    private LegacyDrmDialogueActions() {}
    public static void register(DialogueActionType type, DialogueActionExecutor executor) {
        register(type, executor, null);
    }

    public static void registerFlow(DialogueActionType type, DialogueFlowActionExecutor executor) {
        register(type, null, executor);
    }

    private static void register(DialogueActionType type, DialogueActionExecutor executor,
            DialogueFlowActionExecutor flowExecutor) {
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return;
        try {
            ClassLoader loader = LegacyDrmDialogueActions.class.getClassLoader();
            Class<?> registry = Class.forName("net.dochi.gameeditor.api.DialogueActionRegistry", false, loader);
            Class<?> actionType = Class.forName("net.dochi.gameeditor.api.DialogueActionType", false, loader);
            // The flow interface and registerFlowExecutor are chosen only when flowExecutor is
            // non-null; otherwise the plain ones are used.
            boolean hasFlow = flowExecutor != null;
            Class<?> executorType = Class.forName(hasFlow ? "net.dochi.gameeditor.api.DialogueFlowActionExecutor"
                    : "net.dochi.gameeditor.api.DialogueActionExecutor", false, loader);
            java.lang.reflect.Method register = registry.getMethod("register", actionType);
            java.lang.reflect.Method registerExecutor = registry.getMethod(
                    hasFlow ? "registerFlowExecutor" : "registerExecutor", String.class, executorType);
            java.lang.reflect.Method find = registry.getMethod("find", String.class);
            java.lang.reflect.Method findExecutor = registry.getMethod("executor", String.class);
            java.lang.reflect.Method findFlowExecutor = registry.getMethod("flowExecutor", String.class);
            // Matches the other side's constructor, in this order: id, label, description, sort
            // order and route flag.
            java.lang.reflect.Constructor<?> constructor = actionType.getConstructor(
                    String.class, String.class, String.class, int.class, boolean.class);
            // The adapter is built before the lock, so a reflection failure here skips
            // registration entirely.
            Object bridge = hasFlow
                    ? flowAdapter(type, flowExecutor, executorType, loader)
                    : sideEffectAdapter(type, executor, executorType);
            // Check and insert run together under the registry class lock; an id that already has
            // a plain or flow executor is left alone, so the first registration wins.
            synchronized (registry) {
                if (((java.util.Optional<?>) findExecutor.invoke(null, type.id())).isPresent()
                        || ((java.util.Optional<?>) findFlowExecutor.invoke(null, type.id())).isPresent()) {
                    return;
                }
                // The type is added only when its id is unknown, so an existing type keeps its
                // label and order but still receives this executor.
                if (((java.util.Optional<?>) find.invoke(null, type.id())).isEmpty()) {
                    register.invoke(null, constructor.newInstance(type.id(), type.label(), type.description(),
                            type.sortOrder(), type.routeAction()));
                }
                registerExecutor.invoke(null, type.id(), bridge);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            DochiGameEditorFabric.LOGGER.warn("Could not register DRM dialogue action {}", type.id(), exception);
        }
    }

    private static Object sideEffectAdapter(DialogueActionType type, DialogueActionExecutor executor,
            Class<?> executorType) throws ReflectiveOperationException {
        // A runtime exception or linkage error inside the action is logged here instead of
        // reaching the other mod.
        DialogueActionExecutor guarded = (player, npc, data) -> {
            try { executor.execute(player, npc, data); }
            catch (RuntimeException | LinkageError exception) {
                DochiGameEditorFabric.LOGGER.warn("DRM dialogue action {} failed", type.id(), exception);
            }
        };
        java.lang.invoke.MethodHandle call = MethodHandles.lookup().findVirtual(DialogueActionExecutor.class, "execute",
                MethodType.methodType(void.class, ServerPlayer.class, LivingEntity.class, JsonObject.class));
        // The bound handle takes (ServerPlayer, LivingEntity, JsonObject), which must fit the
        // single abstract method of the other side's interface for the proxy to be created.
        return MethodHandleProxies.asInterfaceInstance(executorType, call.bindTo(guarded));
    }

    private static Object flowAdapter(DialogueActionType type, DialogueFlowActionExecutor executor,
            Class<?> executorType, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> outcomeType = Class.forName("net.dochi.gameeditor.api.DialogueActionOutcome", false, loader);
        // Each local outcome is mapped once to the other side's static field of the same name; a
        // missing field fails the whole registration.
        java.util.EnumMap<DialogueActionOutcome, Object> outcomes = new java.util.EnumMap<>(DialogueActionOutcome.class);
        for (DialogueActionOutcome outcome : DialogueActionOutcome.values()) {
            outcomes.put(outcome, outcomeType.getField(outcome.name()).get(null));
        }
        FlowAdapter guarded = (player, npc, data) -> {
            // A null outcome finds nothing in the EnumMap, so null is returned.
            try { return outcomes.get(executor.execute(player, npc, data)); }
            catch (RuntimeException | LinkageError exception) {
                DochiGameEditorFabric.LOGGER.warn("DRM dialogue action {} failed", type.id(), exception);
                return outcomes.get(DialogueActionOutcome.KEEP_DIALOGUE);
            }
        };
        java.lang.invoke.MethodHandle call = MethodHandles.lookup().findVirtual(FlowAdapter.class, "execute",
                MethodType.methodType(Object.class, ServerPlayer.class, LivingEntity.class, JsonObject.class));
        return MethodHandleProxies.asInterfaceInstance(executorType, call.bindTo(guarded));
    }

    /**
     * Returns Object so the proxy can hand back the other side's outcome constant without
     * compiling against its type.
     */
    private interface FlowAdapter {
        Object execute(ServerPlayer player, LivingEntity npc, JsonObject data);
    }
}
