/*
 * Bridges to an optional mod's NPC actor API through method handles, so this module runs whether
 * or not that mod is present. Link.METHODS is resolved once, on the first use of find or supports,
 * and stays null when the mod is not loaded or its classes and methods cannot be found. find asks
 * the mod's registry for its actor, then wraps the mod's access object in Access. Access looks up
 * each mod method by name and signature on every call and converts mod values such as enums and
 * optionals into this API's types.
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
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

final class LegacyDrmActors {
    /**
     * Package prefix of the mod's actor API; type() appends simple class names to it.
     */
    private static final String ACTOR_API =
            "ne" + "t.doc" + "hi.gamee" + "ditor.api.npc.";
    /**
     * Public lookup, so only public members of public mod classes can be resolved.
     */
    private static final MethodHandles.Lookup PUBLIC = MethodHandles.publicLookup();

    private LegacyDrmActors() {
    }

    /**
     * Returns the mod's actor for the entity, or empty when the bridge is unlinked, the entity is
     * null, the mod has no actor for it, or a mod call fails.
     */
    static Optional<NpcActor> find(LivingEntity entity) {
        Methods methods = Link.METHODS;
        if (methods == null || entity == null) return Optional.empty();
        try {
            // The mod's extension returns an Optional of its own actor type; a present actor is
            // wrapped with its provider id and an Access bound to the mod's access object.
            Optional<?> foreignActor = (Optional<?>) invoke(methods.extension(), entity);
            return foreignActor.map(actor -> new NpcActor(
                    (String) invoke(methods.provider(), actor),
                    entity,
                    new Access(invoke(methods.access(), actor), methods.accessType())));
        } catch (RuntimeException | LinkageError unavailable) {
            // Covers exceptions thrown by the mod and ClassCastException from an unexpected return
            // type; both are treated as no actor.
            return Optional.empty();
        }
    }

    /**
     * Checks only that linking succeeded and that LegacyDrmAccess claims the entity; it makes no
     * call into the mod.
     */
    static boolean supports(LivingEntity entity) {
        return Link.METHODS != null && LegacyDrmAccess.ownsRuntime(entity);
    }

    /**
     * Handles for the mod's registry lookup and actor accessors, plus the mod's access interface,
     * which Access resolves its methods against.
     */
    private record Methods(MethodHandle extension, MethodHandle provider,
                           MethodHandle access, Class<?> accessType) {
    }

    /**
     * Holder class: link() runs on the first access to METHODS, not when LegacyDrmActors loads,
     * and JVM class initialisation runs it only once.
     */
    private static final class Link {
        static final Methods METHODS = link();
    }

    /**
     * Returns null when the mod is absent or when any of its three types or three methods is
     * missing or inaccessible; because METHODS is final, the result stays unlinked for the rest of
     * the run.
     */
    private static Methods link() {
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return null;
        try {
            Class<?> registry = type("NpcActorRegistry");
            Class<?> actor = type("NpcActor");
            Class<?> access = type("NpcActorAccess");
            return new Methods(
                    PUBLIC.findStatic(registry, "extension",
                            MethodType.methodType(Optional.class, LivingEntity.class)),
                    PUBLIC.findVirtual(actor, "providerId",
                            MethodType.methodType(String.class)),
                    PUBLIC.findVirtual(actor, "access",
                            MethodType.methodType(access)),
                    access);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Passing false loads the class without initialising it, so the mod's static initialisers do
     * not run here.
     */
    private static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(ACTOR_API + name, false,
                LegacyDrmActors.class.getClassLoader());
    }

    /**
     * Unchecked exceptions and errors are rethrown unchanged; checked throwables are wrapped in
     * IllegalStateException, so callers need no throws clause.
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
     * actor is the mod's access object; api is the mod's access interface whose public methods are
     * resolved by name and signature.
     */
    private record Access(Object actor, Class<?> api) implements NpcActorAccess {
        /**
         * Resolves the method on every call instead of caching it. A missing or inaccessible
         * method becomes UnsupportedOperationException, while failures inside the mod's method
         * propagate through invoke.
         */
        private Object call(String name, Class<?> result,
                            Class<?>[] types, Object... arguments) {
            try {
                MethodHandle handle = PUBLIC.findVirtual(api, name,
                        MethodType.methodType(result, types));
                return invoke(handle.bindTo(actor), arguments);
            } catch (NoSuchMethodException | IllegalAccessException error) {
                throw new UnsupportedOperationException(
                        "DRM actor API does not expose " + name, error);
            }
        }

        private Object read(String name, Class<?> result) {
            return call(name, result, new Class<?>[0]);
        }

        @Override
        public Set<Capability> capabilities() {
            // The mod's capabilities are constants of its own enum. Each is matched to the local
            // Capability with the same name, and values without a local match or that are not
            // enums are dropped; for example, a mod set {SETTINGS, FOO} yields {SETTINGS}.
            Set<?> foreign = (Set<?>) read("capabilities", Set.class);
            Set<Capability> supported = EnumSet.noneOf(Capability.class);
            for (Object value : foreign) {
                if (value instanceof Enum<?> capability) {
                    for (Capability known : Capability.values()) {
                        if (known.name().equals(capability.name())) supported.add(known);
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
        public CompoundTag previewNbt() {
            return (CompoundTag) read("previewNbt", CompoundTag.class);
        }

        @Override
        public long revision() {
            // Resolved with a primitive long return type; invokeWithArguments boxes the result as
            // a Long before the unboxing cast.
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

        /**
         * applyBasic is not overridden here, so the interface default applies basic data by
         * running the Runnable this returns from the mod.
         */
        @Override
        public Runnable prepareSettings(JsonObject patch) {
            return (Runnable) call("prepareSettings", Runnable.class,
                    new Class<?>[] {JsonObject.class}, patch);
        }

        @Override
        public Optional<Container> inventory() {
            // Contents of the mod's Optional are cast to Container inside map.
            return ((Optional<?>) read("inventory", Optional.class))
                    .map(Container.class::cast);
        }

        @Override
        public Optional<BlockPos> home() {
            return ((Optional<?>) read("home", Optional.class))
                    .map(BlockPos.class::cast);
        }

        @Override
        public void setHome(BlockPos position) {
            call("setHome", void.class, new Class<?>[] {BlockPos.class}, position);
        }

        @Override
        public Relation relationTo(LivingEntity other) {
            // The mod's Relation class is loaded on each call to build the method signature.
            try {
                // Relation is a foreign enum; map it by constant name.
                Enum<?> value = (Enum<?>) call("relationTo",
                        type("NpcActorAccess$Relation"),
                        new Class<?>[] {LivingEntity.class}, other);
                return Relation.valueOf(value.name());
            } catch (ClassNotFoundException | IllegalArgumentException unavailable) {
                // A missing mod enum class and a constant name with no local match both fall back
                // to NEUTRAL, the interface default.
                return Relation.NEUTRAL;
            }
        }

        @Override
        public boolean ownsInteractionTool(Player player, ItemStack item) {
            return (Boolean) call("ownsInteractionTool", boolean.class,
                    new Class<?>[] {Player.class, ItemStack.class},
                    player, item);
        }

        @Override
        public void interactionStarted(ServerPlayer player) {
            call("interactionStarted", void.class,
                    new Class<?>[] {ServerPlayer.class}, player);
        }

        @Override
        public boolean runtimePermitted(ServerPlayer player, String domain) {
            return (Boolean) call("runtimePermitted", boolean.class,
                    new Class<?>[] {ServerPlayer.class, String.class}, player, domain);
        }

        @Override
        public boolean overridesBinding(String targetId) {
            return (Boolean) call("overridesBinding", boolean.class,
                    new Class<?>[] {String.class}, targetId);
        }

        @Override
        public void modelSettingsChanged(NpcModelSettings settings) {
            // Converts the local settings to the mod's model settings type through JSON: toJson
            // here, then the mod's static fromJson, whose result is passed to the mod's
            // modelSettingsChanged.
            try {
                Class<?> modelApi = Class.forName(
                        "ne" + "t.doc" + "hi.gamee" + "ditor.npcmodel.NpcModelSettings", false,
                        LegacyDrmActors.class.getClassLoader());
                MethodHandle decode = PUBLIC.findStatic(modelApi, "fromJson",
                        MethodType.methodType(modelApi, JsonObject.class));
                call("modelSettingsChanged", void.class,
                        new Class<?>[] {modelApi},
                        invoke(decode, settings.toJson()));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Without the host's model settings API the notification is skipped.
            }
        }
    }
}
