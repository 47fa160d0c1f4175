/*
 * Registers a modern NPC interaction provider with an optional legacy API that is reached only
 * through reflection, so this code has no compile-time dependency on it. When the required mod is
 * loaded, it looks up the legacy registry, provider interface, result type and dialogue class. It
 * resolves their methods once, then wraps the modern provider in a lambda that translates each
 * outcome into a legacy result. A bound method handle on that lambda is turned into a proxy
 * implementing the legacy provider interface, and the proxy is registered under the given id and
 * order. Any failure during lookup or registration is logged, and nothing is registered.
 */
package net.pelrevel.dce.core;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.pelrevel.dce.core.api.NpcRuntimeInteractionProvider;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class LegacyDrmDialogueInteractions {
    private LegacyDrmDialogueInteractions() {}

    public static void register(String id, int order, NpcRuntimeInteractionProvider provider) {
        // Returns before touching any legacy class, so an absent mod produces no lookup errors or
        // warnings.
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return;
        try {
            ClassLoader loader = LegacyDrmDialogueInteractions.class.getClassLoader();
            String prefix = "net.dochi.gameeditor.api.";
            // Passing false for initialize loads these classes through this class's loader without
            // running their static initializers at lookup time.
            Class<?> registry = Class.forName(prefix + "NpcRuntimeInteractionRegistry", false, loader);
            Class<?> providerClass = Class.forName(prefix + "NpcRuntimeInteractionProvider", false, loader);
            Class<?> resultClass = Class.forName(providerClass.getName() + "$Result", false, loader);
            Class<?> legacyDialogueClass =
                    Class.forName("net.dochi.gameeditor.dialogue.DialogueDocument", false, loader);
            Method register =
                    registry.getMethod("register", String.class, int.class, providerClass);
            Method fromJson = legacyDialogueClass.getMethod("fromJson", boolean.class, String.class);
            Method consumeComponentResult =
                    resultClass.getMethod("consume", Component.class);
            Method openDialogue = resultClass.getMethod("openDialogue", legacyDialogueClass);
            // The pass() and consume() results are fetched once as static calls and shared by
            // every later interaction.
            Object passResult = resultClass.getMethod("pass").invoke(null);
            Object consumeResult = resultClass.getMethod("consume").invoke(null);
            // Legacy and modern DialogueDocument are distinct types, so an opened dialogue is
            // serialized to JSON and re-parsed by the legacy fromJson, with its enabled flag
            // passed alongside.
            ProviderAdapter adapter = (player, npc) -> {
                try {
                    NpcRuntimeInteractionProvider.Result result = provider.resolve(player, npc);
                    return switch (result.outcome()) {
                        case PASS -> passResult;
                        case CONSUME ->
                                consumeComponentResult.invoke(null, result.message());
                        case OPEN_DIALOGUE -> {
                            DialogueDocument dialogue = result.dialogue();
                            yield openDialogue.invoke(
                                    null, fromJson.invoke(null, dialogue.enabled, dialogue.toJson()));
                        }
                    };
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    // A provider or conversion failure returns the message-less consume result
                    // instead of pass.
                    DochiGameEditorFabric.LOGGER.warn(
                            "DRM dialogue interaction {} failed", id, error);
                    return consumeResult;
                }
            };
            // MethodHandleProxies needs the legacy interface to have a single abstract method. The
            // handle's (ServerPlayer, LivingEntity) -> Object type is adapted to that method's
            // signature, and binding the handle to the adapter supplies the receiver.
            MethodHandle resolve = MethodHandles.lookup().findVirtual(
                    ProviderAdapter.class,
                    "resolve",
                    MethodType.methodType(Object.class, ServerPlayer.class, LivingEntity.class));
            register.invoke(
                    null,
                    id,
                    order,
                    MethodHandleProxies.asInterfaceInstance(providerClass, resolve.bindTo(adapter)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            DochiGameEditorFabric.LOGGER.warn(
                    "Could not register DRM dialogue interaction {}", id, error);
        }
    }

    /**
     * Functional shape used only to obtain a method handle; it returns Object because the legacy
     * result type is not known at compile time.
     */
    private interface ProviderAdapter {
        Object resolve(ServerPlayer player, LivingEntity entity);
    }
}
