/*
 * Registers a local NpcRuntimeInteractionProvider with another mod's interaction registry, but
 * only when a mod with id "dochi_rpg_maker" is loaded. Every foreign type and method is found by
 * name through reflection, so this module has no compile-time link to that mod. register wraps the
 * local provider in a ProviderAdapter lambda that converts each local Result into the foreign
 * result object. A MethodHandle proxy then presents that lambda as the foreign provider interface.
 * Failures during registration or during any single interaction are logged and swallowed.
 */
package net.pelrevel.dce.core;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.pelrevel.dce.core.api.NpcRuntimeInteractionProvider;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class LegacyDrmDialogueInteractions {
    private LegacyDrmDialogueInteractions() {}

    public static void register(String id, int priority, NpcRuntimeInteractionProvider provider) {
        // Returning here keeps the Class.forName lookups below from running when the mod is
        // absent.
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return;
        try {
            // Passing false to forName looks the classes up without running their static
            // initialisers.
            ClassLoader loader = LegacyDrmDialogueInteractions.class.getClassLoader();
            String api = "net.dochi.gameeditor.api.";
            Class<?> registry = Class.forName(api + "NpcRuntimeInteractionRegistry", false, loader);
            Class<?> providerType = Class.forName(api + "NpcRuntimeInteractionProvider", false, loader);
            // The result type is the nested class Result inside the foreign provider interface.
            Class<?> resultType = Class.forName(providerType.getName() + "$Result", false, loader);
            Class<?> documentType = Class.forName("net.dochi.gameeditor.dialogue.DialogueDocument",
                    false, loader);
            Method register = registry.getMethod("register", String.class, int.class, providerType);
            Method parse = documentType.getMethod("fromJson", boolean.class, String.class);
            Method open = resultType.getMethod("openDialogue", documentType);
            Method consume = resultType.getMethod("consume", class_2561.class);
            // The pass result and the no-argument consume result are created once here and reused
            // for every interaction; the consume one is what a failing interaction returns.
            Object pass = resultType.getMethod("pass").invoke(null);
            Object failed = resultType.getMethod("consume").invoke(null);
            // Each call asks the local provider first, then maps its outcome onto the foreign
            // result factory methods found above.
            ProviderAdapter guarded = (player, npc) -> {
                try {
                    NpcRuntimeInteractionProvider.Result result = provider.resolve(player, npc);
                    return switch (result.outcome()) {
                        case PASS -> pass;
                        case CONSUME -> consume.invoke(null, result.message());
                        // The dialogue crosses over as JSON: the local document is serialised with
                        // its enabled flag and parsed by the foreign fromJson, so the foreign side
                        // gets its own document object.
                        case OPEN_DIALOGUE -> {
                            DialogueDocument document = result.dialogue();
                            yield open.invoke(null,
                                    parse.invoke(null, document.enabled, document.toJson()));
                        }
                    };
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    // The failure is contained in this one call, so the foreign registry receives
                    // the stored consume result instead of an exception.
                    DochiGameEditorFabric.LOGGER.warn(
                            "DRM dialogue interaction {} failed", id, failure);
                    return failed;
                }
            };
            // findVirtual can reach the private nested interface because lookup() is created
            // inside this enclosing class. Binding to guarded leaves a (player, entity) → Object
            // handle that asInterfaceInstance adapts to the foreign provider's single method.
            MethodHandle callback = MethodHandles.lookup().findVirtual(ProviderAdapter.class,
                    "resolve", MethodType.methodType(Object.class, class_3222.class, class_1309.class));
            register.invoke(null, id, priority,
                    MethodHandleProxies.asInterfaceInstance(providerType,
                            callback.bindTo(guarded)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            DochiGameEditorFabric.LOGGER.warn(
                    "Could not register DRM dialogue interaction {}", id, unavailable);
        }
    }

    /**
     * Local functional shape whose resolve method is bound into the proxy; its argument types must
     * match the foreign provider method.
     */
    private interface ProviderAdapter {
        Object resolve(class_3222 player, class_1309 livingEntity);
    }
}
