/*
 * Forwards NPC control leases to the optional mod's NpcActorControl API when that mod is loaded.
 * HANDLES is linked once when the class initialises and is null if the mod, or any of the six
 * methods, is missing. acquire, owner and allowsMovement dereference HANDLES without a null check,
 * so callers check availableFor first. RemoteLease wraps a mod lease object so
 * NpcActorControl.Lease can renew it, allow movement on it, or close it.
 */
package net.pelrevel.dce.core.api.npc;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.world.entity.LivingEntity;

final class LegacyDrmControl {
    /**
     * Fully qualified name of the mod's control class; its nested Lease class is found by
     * appending $Lease.
     */
    private static final String API = "ne" + "t.doc" + "hi.gamee" + "ditor.api.npc.NpcActorControl";
    private static final Handles HANDLES = link();

    private LegacyDrmControl() {
    }

    static boolean availableFor(net.minecraft.world.entity.LivingEntity actor) {
        // Requires this class's link, the actor bridge's link, and mod ownership of the entity
        // according to LegacyDrmAccess.
        return HANDLES != null && LegacyDrmActors.supports(actor);
    }

    static Optional<NpcActorControl.Lease> acquire(LivingEntity actor, String owner, int ticks) {
        // The mod returns an Optional of its own lease; a present value is wrapped in RemoteLease
        // and then in a local Lease, so callers see a single type.
        return ((Optional<?>) invoke(HANDLES.acquire(), actor, owner, ticks))
                .map(value -> new NpcActorControl.Lease(new RemoteLease(value)));
    }

    static Optional<String> owner(LivingEntity actor) {
        return ((Optional<?>) invoke(HANDLES.owner(), actor)).map(String.class::cast);
    }

    static boolean allowsMovement(LivingEntity actor) {
        return (Boolean) invoke(HANDLES.allowsMovement(), actor);
    }

    /**
     * delegate is the mod's lease instance that the virtual handles are invoked on.
     */
    record RemoteLease(Object delegate) {
        boolean renew(int ticks) {
            return (Boolean) invoke(HANDLES.renew(), delegate, ticks);
        }

        boolean allowMovement() {
            return (Boolean) invoke(HANDLES.allowMovement(), delegate);
        }

        void close() {
            invoke(HANDLES.close(), delegate);
        }
    }

    private record Handles(MethodHandle acquire, MethodHandle owner, MethodHandle allowsMovement,
                           MethodHandle renew, MethodHandle allowMovement, MethodHandle close) {
    }

    /**
     * Returns null when the mod is not loaded or when any class or method lookup fails.
     */
    private static Handles link() {
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) return null;
        try {
            ClassLoader loader = LegacyDrmControl.class.getClassLoader();
            Class<?> api = Class.forName(API, false, loader);
            Class<?> lease = Class.forName(API + "$Lease", false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            return new Handles(
                    lookup.findStatic(api, "acquire", MethodType.methodType(
                            Optional.class, LivingEntity.class, String.class, int.class)),
                    lookup.findStatic(api, "owner", MethodType.methodType(Optional.class, LivingEntity.class)),
                    lookup.findStatic(api, "allowsMovement", MethodType.methodType(boolean.class, LivingEntity.class)),
                    lookup.findVirtual(lease, "renew", MethodType.methodType(boolean.class, int.class)),
                    lookup.findVirtual(lease, "allowMovement", MethodType.methodType(boolean.class)),
                    lookup.findVirtual(lease, "close", MethodType.methodType(void.class)));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Unchecked throwables pass through unchanged; checked ones are wrapped in
     * IllegalStateException.
     */
    private static Object invoke(MethodHandle target, Object... arguments) {
        try {
            return target.invokeWithArguments(arguments);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("DRM NPC lease failed", error);
        }
    }
}
