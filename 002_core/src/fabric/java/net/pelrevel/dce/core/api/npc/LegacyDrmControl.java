/*
 * Forwards actor lease operations to the legacy DRM NpcActorControl API through six method handles
 * resolved once when this class initializes. HANDLES is null when the legacy mod is absent or any
 * lookup fails. acquire, owner and allowsMovement dereference it without a check, so callers must
 * get true from availableFor first. Foreign leases are wrapped in RemoteLease inside
 * NpcActorControl.Lease.
 */
package net.pelrevel.dce.core.api.npc;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.class_1309;

/** Adapts actor leases from the legacy DRM NpcActorControl API. */
final class LegacyDrmControl {
    private static final String API = "net.dochi.gameeditor.api.npc.NpcActorControl";
    private static final Handles HANDLES = link();

    private LegacyDrmControl() {
    }

    /**
     * Also requires LegacyDrmActors.supports, which needs the actor API to have linked and
     * LegacyDrmAccess.ownsRuntime to accept the entity.
     */
    static boolean availableFor(class_1309 actor) {
        return HANDLES != null && LegacyDrmActors.supports(actor);
    }

    /**
     * An empty foreign Optional stays empty; owner and ticks are passed through unchanged.
     */
    static Optional<NpcActorControl.Lease> acquire(class_1309 actor, String owner, int ticks) {
        @SuppressWarnings("unchecked")
        Optional<Object> lease = (Optional<Object>) invoke(HANDLES.acquire(), actor, owner, ticks);
        return lease.map(value -> new NpcActorControl.Lease(new RemoteLease(value)));
    }

    static Optional<String> owner(class_1309 actor) {
        @SuppressWarnings("unchecked")
        Optional<Object> owner = (Optional<Object>) invoke(HANDLES.owner(), actor);
        // Each present owner must be a String or the cast throws.
        return owner.map(String.class::cast);
    }

    static boolean allowsMovement(class_1309 actor) {
        return (Boolean) invoke(HANDLES.allowsMovement(), actor);
    }

    /**
     * delegate is the foreign Lease object; each method invokes the matching virtual handle with
     * it as receiver.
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

    private record Handles(MethodHandle acquire,
                           MethodHandle owner,
                           MethodHandle allowsMovement,
                           MethodHandle renew,
                           MethodHandle allowMovement,
                           MethodHandle close) {
    }

    /**
     * The nested Lease class is loaded by its binary name with a $ separator, without running
     * static initializers. Any missing class or signature mismatch makes linking return null.
     */
    private static Handles link() {
        if (!DochiPlatform.isModLoaded("dochi_rpg_maker")) {
            return null;
        }
        try {
            ClassLoader loader = LegacyDrmControl.class.getClassLoader();
            Class<?> api = Class.forName(API, false, loader);
            Class<?> lease = Class.forName(API + "$Lease", false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            return new Handles(
                    lookup.findStatic(api, "acquire",
                            MethodType.methodType(Optional.class, class_1309.class, String.class, int.class)),
                    lookup.findStatic(api, "owner", MethodType.methodType(Optional.class, class_1309.class)),
                    lookup.findStatic(api, "allowsMovement", MethodType.methodType(boolean.class, class_1309.class)),
                    lookup.findVirtual(lease, "renew", MethodType.methodType(boolean.class, int.class)),
                    lookup.findVirtual(lease, "allowMovement", MethodType.methodType(boolean.class)),
                    lookup.findVirtual(lease, "close", MethodType.methodType(void.class))
            );
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Unchecked exceptions and errors pass through; checked throwables are wrapped in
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
