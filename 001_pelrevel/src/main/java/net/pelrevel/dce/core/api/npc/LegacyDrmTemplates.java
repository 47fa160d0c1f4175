/*
 * Exposes the optional mod's NPC template registry through method handles linked once at class
 * initialisation. Templates and prepared spawns come back as mod objects, which list and prepare
 * turn into this package's Template records and Prepared implementations by calling their accessor
 * handles. providers and list return empty lists when linking failed, while prepare, capture and
 * create dereference METHODS directly. Exceptions from the mod pass through invoke, and checked
 * ones are wrapped.
 */
package net.pelrevel.dce.core.api.npc;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

final class LegacyDrmTemplates {
    /**
     * Package prefix of the mod's template API; the registry and nested template type names are
     * appended to it.
     */
    private static final String API = "ne" + "t.doc" + "hi.gamee" + "ditor.api.npc.";
    private static final Methods METHODS = link();

    private LegacyDrmTemplates() {
    }

    static List<String> providers() {
        // Each provider id from the mod is cast to String, and the ids are collected into an
        // unmodifiable list.
        return METHODS == null ? List.of() : ((List<?>) invoke(METHODS.providers()))
                .stream().map(String.class::cast).toList();
    }

    static List<NpcTemplateProvider.Template> list(MinecraftServer server) {
        if (METHODS == null) return List.of();
        List<NpcTemplateProvider.Template> result = new ArrayList<>();
        // Each mod template contributes one Template built from its id, label and exact accessors,
        // in the mod's list order; exact arrives as a Boolean from invokeWithArguments and is
        // unboxed.
        for (Object entry : (List<?>) invoke(METHODS.list(), server)) {
            result.add(new NpcTemplateProvider.Template(
                    (String) invoke(METHODS.id(), entry),
                    (String) invoke(METHODS.label(), entry),
                    ((Boolean) invoke(METHODS.exact(), entry)).booleanValue()));
        }
        return result;
    }

    static NpcTemplateProvider.Prepared prepare(MinecraftServer server, String reference) {
        // The mod prepares the reference once here; the returned wrapper keeps that object and
        // forwards each of its calls to it.
        Object prepared = invoke(METHODS.prepare(), server, reference);
        return new NpcTemplateProvider.Prepared() {
            @Override
            public LivingEntity create(ServerLevel level) {
                // instantiate is the handle for the mod's Prepared.create, which takes a level.
                return (LivingEntity) invoke(METHODS.instantiate(), prepared, level);
            }

            @Override
            public String fingerprint() {
                return (String) invoke(METHODS.fingerprint(), prepared);
            }

            @Override
            public int estimatedBytes() {
                // The int result comes back boxed as an Integer.
                return (Integer) invoke(METHODS.bytes(), prepared);
            }
        };
    }

    /**
     * Static mod call that snapshots an entity to NBT; create below rebuilds an entity from such a
     * snapshot in a level.
     */
    static CompoundTag capture(LivingEntity actor) {
        return (CompoundTag) invoke(METHODS.capture(), actor);
    }

    static LivingEntity create(ServerLevel level, CompoundTag snapshot) {
        return (LivingEntity) invoke(METHODS.create(), level, snapshot);
    }

    /**
     * Registry statics come first, then Template accessors (id, label, exact), then Prepared
     * accessors (instantiate, fingerprint, bytes).
     */
    private record Methods(MethodHandle providers, MethodHandle list, MethodHandle prepare,
                           MethodHandle capture, MethodHandle create, MethodHandle id,
                           MethodHandle label, MethodHandle exact, MethodHandle instantiate,
                           MethodHandle fingerprint, MethodHandle bytes) {
    }

    /**
     * Returns null if the mod is absent, or if any of the three mod types or eleven methods cannot
     * be resolved through the public lookup.
     */
    private static Methods link() {
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return null;
        try {
            ClassLoader loader = LegacyDrmTemplates.class.getClassLoader();
            Class<?> registry = Class.forName(API + "NpcTemplateRegistry", false, loader);
            Class<?> template = Class.forName(API + "NpcTemplateProvider$Template", false, loader);
            Class<?> prepared = Class.forName(API + "NpcTemplateProvider$Prepared", false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            return new Methods(
                    lookup.findStatic(registry, "providerIds",
                            MethodType.methodType(List.class)),
                    lookup.findStatic(registry, "list",
                            MethodType.methodType(List.class, MinecraftServer.class)),
                    lookup.findStatic(registry, "prepare",
                            MethodType.methodType(prepared, MinecraftServer.class, String.class)),
                    lookup.findStatic(registry, "capture",
                            MethodType.methodType(CompoundTag.class, LivingEntity.class)),
                    lookup.findStatic(registry, "create",
                            MethodType.methodType(LivingEntity.class, ServerLevel.class, CompoundTag.class)),
                    lookup.findVirtual(template, "id", MethodType.methodType(String.class)),
                    lookup.findVirtual(template, "label", MethodType.methodType(String.class)),
                    lookup.findVirtual(template, "exact", MethodType.methodType(boolean.class)),
                    lookup.findVirtual(prepared, "create", MethodType.methodType(LivingEntity.class, ServerLevel.class)),
                    lookup.findVirtual(prepared, "fingerprint", MethodType.methodType(String.class)),
                    lookup.findVirtual(prepared, "estimatedBytes", MethodType.methodType(int.class)));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Checked throwables become IllegalStateException; runtime exceptions and errors propagate as
     * thrown.
     */
    private static Object invoke(MethodHandle method, Object... arguments) {
        try {
            return method.invokeWithArguments(arguments);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("DRM NPC template API call failed", error);
        }
    }
}
