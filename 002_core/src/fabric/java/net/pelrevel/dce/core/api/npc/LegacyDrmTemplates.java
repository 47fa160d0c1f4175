/*
 * Calls another mod's NPC template registry through method handles that are looked up by class and
 * method name when this class initialises. link either builds a Methods record of eleven handles
 * or returns null. When it is null, providers and list return empty lists. prepare wraps the other
 * mod's prepared object in an anonymous NpcTemplateProvider.Prepared whose methods call through
 * the same handles. Every call goes through invoke.
 */
package net.pelrevel.dce.core.api.npc;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

final class LegacyDrmTemplates {
    /**
     * The package prefix that link joins with class names; the $ selects the nested Template and
     * Prepared types.
     */
    private static final String API = "net.dochi.gameeditor.api.npc.";
    /**
     * Resolved once during class initialisation; null means the template API is unavailable, and
     * providers and list check for that.
     */
    private static final Methods METHODS = link();

    private LegacyDrmTemplates() {
    }

    static List<String> providers() {
        // Each element is cast to String, so a non-String id fails here with ClassCastException.
        return METHODS == null ? List.of() : ((List<?>) invoke(METHODS.providers)).stream().map(String.class::cast).toList();
    }

    static List<NpcTemplateProvider.Template> list(MinecraftServer server) {
        if (METHODS == null) return List.of();
        var result = new ArrayList<NpcTemplateProvider.Template>();
        // Each foreign entry is read through the id, label and exact handles and copied into this
        // package's Template record, so callers never receive the foreign object.
        for (var entry : (List<?>) invoke(METHODS.list, server)) {
            result.add(new NpcTemplateProvider.Template(
                    (String) invoke(METHODS.id, entry),
                    (String) invoke(METHODS.label, entry),
                    (Boolean) invoke(METHODS.exact, entry)));
        }
        return result;
    }

    static NpcTemplateProvider.Prepared prepare(MinecraftServer server, String reference) {
        // The foreign prepared object is fetched once and captured by the anonymous class, so
        // every later create, fingerprint or estimatedBytes call reuses it.
        var prepared = invoke(METHODS.prepare, server, reference);
        return new NpcTemplateProvider.Prepared() {
            @Override
            public net.minecraft.class_1309 create(net.minecraft.class_3218 level) {
                return (net.minecraft.class_1309) invoke(METHODS.instantiate, prepared, level);
            }

            @Override
            public String fingerprint() {
                return (String) invoke(METHODS.fingerprint, prepared);
            }

            @Override
            public int estimatedBytes() {
                return (Integer) invoke(METHODS.bytes, prepared);
            }
        };
    }

    static net.minecraft.class_2487 capture(net.minecraft.class_1309 actor) {
        return (net.minecraft.class_2487) invoke(METHODS.capture, actor);
    }

    static net.minecraft.class_1309 create(net.minecraft.class_3218 level, net.minecraft.class_2487 snapshot) {
        return (net.minecraft.class_1309) invoke(METHODS.create, level, snapshot);
    }

    private record Methods(MethodHandle providers, MethodHandle list, MethodHandle prepare,
                           MethodHandle capture, MethodHandle create, MethodHandle id,
                           MethodHandle label, MethodHandle exact, MethodHandle instantiate,
                           MethodHandle fingerprint, MethodHandle bytes) {
    }

    /**
     * Returns null without looking up any class when the mod is not loaded. Classes load
     * uninitialised from this class's loader, and a missing class, a missing method or a changed
     * signature raises ReflectiveOperationException or LinkageError, which also yields null.
     */
    private static Methods link() {
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return null;
        try {
            var loader = LegacyDrmTemplates.class.getClassLoader();
            var registry = Class.forName(API + "NpcTemplateRegistry", false, loader);
            var template = Class.forName(API + "NpcTemplateProvider$Template", false, loader);
            var prepared = Class.forName(API + "NpcTemplateProvider$Prepared", false, loader);
            var lookup = MethodHandles.publicLookup();
            return new Methods(
                    lookup.findStatic(registry, "providerIds", MethodType.methodType(List.class)),
                    lookup.findStatic(registry, "list", MethodType.methodType(List.class, MinecraftServer.class)),
                    lookup.findStatic(registry, "prepare", MethodType.methodType(prepared, MinecraftServer.class, String.class)),
                    lookup.findStatic(registry, "capture", MethodType.methodType(net.minecraft.class_2487.class, net.minecraft.class_1309.class)),
                    lookup.findStatic(registry, "create", MethodType.methodType(net.minecraft.class_1309.class, net.minecraft.class_3218.class, net.minecraft.class_2487.class)),
                    lookup.findVirtual(template, "id", MethodType.methodType(String.class)),
                    lookup.findVirtual(template, "label", MethodType.methodType(String.class)),
                    lookup.findVirtual(template, "exact", MethodType.methodType(boolean.class)),
                    lookup.findVirtual(prepared, "create", MethodType.methodType(net.minecraft.class_1309.class, net.minecraft.class_3218.class)),
                    lookup.findVirtual(prepared, "fingerprint", MethodType.methodType(String.class)),
                    lookup.findVirtual(prepared, "estimatedBytes", MethodType.methodType(int.class)));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Unchecked exceptions and errors from the target are rethrown unchanged; other Throwables are
     * wrapped in IllegalStateException with the original as the cause.
     */
    private static Object invoke(MethodHandle method, Object... arguments) {
        try {
            return method.invokeWithArguments(arguments);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("DRM NPC template API call failed", e);
        }
    }
}
