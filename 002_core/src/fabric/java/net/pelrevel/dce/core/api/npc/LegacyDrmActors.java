/*
 * Wraps actors from the legacy DRM actor API as local NpcActor values whose NpcActorAccess
 * forwards every call to the foreign access object. Nothing is compiled against that API. The
 * three handles that find needs are resolved once through a public lookup, when Link is first
 * touched. They stay null if the legacy mod is absent or any lookup fails, which makes find return
 * empty and supports false. Access instead looks up each method by name and signature on every
 * call, and converts foreign enums, Optionals and model settings to local types by name, cast or
 * JSON.
 */
package net.pelrevel.dce.core.api.npc;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.LegacyDrmAccess;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.class_1263;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

/** Bridges actors exposed through the legacy DRM actor API via method handles. */
final class LegacyDrmActors {
    private static final String ACTOR_API = "net.dochi.gameeditor.api.npc.";
    private static final MethodHandles.Lookup PUBLIC = MethodHandles.publicLookup();

    private LegacyDrmActors() {
    }

    /**
     * Empty when linking failed, the entity is null, the registry reports no actor, or a runtime
     * or linkage error occurs while wrapping it. The unchecked cast relies on the extension
     * handle's declared Optional return type.
     */
    static Optional<NpcActor> find(class_1309 entity) {
        Methods methods = Link.METHODS;
        if (methods == null || entity == null) {
            return Optional.empty();
        }
        try {
            @SuppressWarnings("unchecked")
            Optional<Object> foreignActor = (Optional<Object>) invoke(methods.extension(), entity);
            return foreignActor.map(actor -> new NpcActor(
                    (String) invoke(methods.provider(), actor),
                    entity,
                    new Access(invoke(methods.access(), actor), methods.accessType())
            ));
        } catch (RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
    }

    /**
     * Unlike find, this does not ask the registry; it combines successful linking with
     * LegacyDrmAccess.ownsRuntime.
     */
    static boolean supports(class_1309 entity) {
        return Link.METHODS != null && LegacyDrmAccess.ownsRuntime(entity);
    }

    private record Methods(MethodHandle extension,
                           MethodHandle provider,
                           MethodHandle access,
                           Class<?> accessType) {
    }

    /**
     * Holder class: the JVM initializes it, and so runs link, once and only when METHODS is first
     * read, and class initialization makes that single run thread safe.
     */
    private static final class Link {
        static final Methods METHODS = link();
    }

    private static Methods link() {
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) {
            return null;
        }
        try {
            Class<?> registry = type("NpcActorRegistry");
            Class<?> actor = type("NpcActor");
            Class<?> access = type("NpcActorAccess");
            // Each method type must match the foreign declaration exactly, or the lookup throws
            // and linking yields null.
            return new Methods(
                    PUBLIC.findStatic(registry, "extension",
                            MethodType.methodType(Optional.class, class_1309.class)),
                    PUBLIC.findVirtual(actor, "providerId", MethodType.methodType(String.class)),
                    PUBLIC.findVirtual(actor, "access", MethodType.methodType(access)),
                    access
            );
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        // Passing false loads the class without running its static initializers.
        return Class.forName(ACTOR_API + name, false, LegacyDrmActors.class.getClassLoader());
    }

    /**
     * Unchecked exceptions and errors pass through unchanged; checked throwables from the target
     * are wrapped in IllegalStateException, so callers need no throws clause.
     */
    private static Object invoke(MethodHandle handle, Object... arguments) {
        try {
            return handle.invokeWithArguments(arguments);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("DRM actor API call failed", error);
        }
    }

    /**
     * actor is the foreign access object and api the access type found during linking. Every call
     * looks the handle up again and binds actor as receiver, so arguments carry only the method
     * parameters. A missing or inaccessible method becomes an UnsupportedOperationException naming
     * it.
     */
    private record Access(Object actor, Class<?> api) implements NpcActorAccess {
        private Object call(String name, Class<?> result, Class<?>[] types, Object... arguments) {
            try {
                MethodHandle handle = PUBLIC.findVirtual(api, name, MethodType.methodType(result, types));
                return invoke(handle.bindTo(actor), arguments);
            } catch (NoSuchMethodException | IllegalAccessException error) {
                throw new UnsupportedOperationException("DRM actor API does not expose " + name, error);
            }
        }

        private Object read(String name, Class<?> result) {
            return call(name, result, new Class<?>[0]);
        }

        @Override
        public Set<Capability> capabilities() {
            // Foreign constants are kept by name: a foreign enum value named like a local
            // Capability is added, while non-enum values and names with no local match are
            // dropped.
            Set<?> foreign = (Set<?>) read("capabilities", Set.class);
            Set<Capability> supported = EnumSet.noneOf(Capability.class);
            for (Object value : foreign) {
                if (value instanceof Enum<?> foreignCapability) {
                    for (Capability capability : Capability.values()) {
                        if (capability.name().equals(foreignCapability.name())) {
                            supported.add(capability);
                        }
                    }
                }
            }
            return supported;
        }

        @Override
        public JsonObject settings() {
            return (JsonObject) read("settings", JsonObject.class);
        }

        @Override
        public class_2487 previewNbt() {
            return (class_2487) read("previewNbt", class_2487.class);
        }

        @Override
        public long revision() {
            // The handle is looked up with a primitive long return and invokeWithArguments boxes
            // it, hence the Long cast.
            return (Long) read("revision", long.class);
        }

        @Override
        public String editorId() {
            return (String) read("editorId", String.class);
        }

        @Override
        public JsonObject basicData() {
            return (JsonObject) read("basicData", JsonObject.class);
        }

        @Override
        public Runnable prepareSettings(JsonObject patch) {
            return (Runnable) call("prepareSettings", Runnable.class, new Class<?>[]{JsonObject.class}, patch);
        }

        @Override
        public Optional<class_1263> inventory() {
            @SuppressWarnings("unchecked")
            Optional<Object> value = (Optional<Object>) read("inventory", Optional.class);
            // Each present value is cast to class_1263, so a foreign value of another type throws
            // ClassCastException.
            return value.map(class_1263.class::cast);
        }

        @Override
        public Optional<class_2338> home() {
            @SuppressWarnings("unchecked")
            Optional<Object> value = (Optional<Object>) read("home", Optional.class);
            return value.map(class_2338.class::cast);
        }

        @Override
        public void setHome(class_2338 position) {
            call("setHome", void.class, new Class<?>[]{class_2338.class}, position);
        }

        @Override
        public Relation relationTo(class_1309 other) {
            // The foreign Relation enum is loaded by its nested binary name and mapped by constant
            // name. A missing class or a name with no local constant gives NEUTRAL, while failures
            // from call itself still propagate.
            try {
                Enum<?> value = (Enum<?>) call(
                        "relationTo",
                        type("NpcActorAccess$Relation"),
                        new Class<?>[]{class_1309.class},
                        other
                );
                return Relation.valueOf(value.name());
            } catch (ClassNotFoundException | IllegalArgumentException unavailable) {
                return Relation.NEUTRAL;
            }
        }

        @Override
        public boolean ownsInteractionTool(class_1657 player, class_1799 item) {
            return (Boolean) call(
                    "ownsInteractionTool",
                    boolean.class,
                    new Class<?>[]{class_1657.class, class_1799.class},
                    player,
                    item
            );
        }

        @Override
        public void interactionStarted(class_3222 player) {
            call("interactionStarted", void.class, new Class<?>[]{class_3222.class}, player);
        }

        @Override
        public boolean runtimePermitted(class_3222 player, String domain) {
            return (Boolean) call(
                    "runtimePermitted",
                    boolean.class,
                    new Class<?>[]{class_3222.class, String.class},
                    player,
                    domain
            );
        }

        @Override
        public boolean overridesBinding(String targetId) {
            return (Boolean) call("overridesBinding", boolean.class, new Class<?>[]{String.class}, targetId);
        }

        @Override
        public void modelSettingsChanged(NpcModelSettings settings) {
            // Local settings cross over as JSON: toJson here, then the foreign fromJson, and the
            // decoded object goes to the foreign modelSettingsChanged. Only lookup and linkage
            // failures skip the call; exceptions raised by the calls themselves still propagate.
            try {
                Class<?> modelApi = Class.forName(
                        "net.dochi.gameeditor.npcmodel.NpcModelSettings",
                        false,
                        LegacyDrmActors.class.getClassLoader()
                );
                MethodHandle decode = PUBLIC.findStatic(
                        modelApi,
                        "fromJson",
                        MethodType.methodType(modelApi, JsonObject.class)
                );
                call(
                        "modelSettingsChanged",
                        void.class,
                        new Class<?>[]{modelApi},
                        invoke(decode, settings.toJson())
                );
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Legacy model settings type unavailable; the notification is skipped.
            }
        }
    }
}
