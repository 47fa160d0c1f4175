/*
 * Calls an optional Player Animator backend through the RuntimeBridge interface, and creates the
 * bridge once during class initialization. Both marker classes must first be found without being
 * initialized; then the class named by RUNTIME is loaded, initialized and built with its
 * no-argument constructor. apply, stop, prune and clear each copy the volatile bridge to a local,
 * do nothing when it is null, and route any Throwable to disable. Only the first failure of the
 * whole class, including bridge creation, is logged.
 */
package net.pelrevel.dce.core.client.npcmodel;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-only isolation layer for the Player Animator backend. The
 * backend classes are referenced only after confirming they are present, and
 * every dynamic call disables the optional backend after one failure.
 */
@Environment(EnvType.CLIENT)
final class PlayerAnimatorCompat {
    private static final String PLAYER_MARKER =
        "dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry";
    private static final String MOB_MARKER =
        "me.Thelnfamous1.mobplayeranimator.api.MobAnimationAccess";
    private static final String RUNTIME =
        "net.pelrevel.dce.core.client.npcmodel.PlayerAnimatorRuntimeBridge";
    /**
     * Set by the first logged failure; later failures of any operation are silent.
     */
    private static volatile boolean failureLogged;
    /**
     * Runs at class initialization; null means the backend is absent or disabled.
     */
    private static volatile RuntimeBridge bridge = loadBridge();

    private PlayerAnimatorCompat() {
    }

    static void apply(LivingEntity npc, String provider, String animation,
                      double speed, String signature) {
        // Reading the field once means a concurrent disable cannot null the bridge between the
        // check and the call.
        final var current = bridge;
        if (current == null) return;
        try {
            current.apply(npc, provider, animation, speed, signature);
        } catch (Throwable throwable) {
            disable("animation apply", throwable);
        }
    }

    static void stop(int entityId) {
        final var current = bridge;
        if (current == null) return;
        try {
            current.stop(entityId);
        } catch (Throwable throwable) {
            disable("animation stop", throwable);
        }
    }

    static void prune(Set<Integer> liveEntityIds) {
        final var current = bridge;
        if (current == null) return;
        try {
            current.prune(liveEntityIds);
        } catch (Throwable throwable) {
            disable("animation prune", throwable);
        }
    }

    static void clear() {
        final var current = bridge;
        if (current == null) return;
        try {
            current.clear();
        } catch (Throwable throwable) {
            disable("animation clear", throwable);
        }
    }

    private static RuntimeBridge loadBridge() {
        // The marker classes are loaded without initialization only to test that they are present.
        if (!classPresent(PLAYER_MARKER) || !classPresent(MOB_MARKER)) {
            return null;
        }
        try {
            // Constructor.newInstance wraps constructor failures in InvocationTargetException,
            // which unwrap removes before logging.
            return (RuntimeBridge) loadClass(RUNTIME, true)
                .getDeclaredConstructor().newInstance();
        } catch (Throwable throwable) {
            logFailure("bridge initialization", unwrap(throwable));
            return null;
        }
    }

    /**
     * Clearing the field is permanent, because nothing reloads the bridge; every later call
     * returns at its null check.
     */
    private static void disable(String operation, Throwable throwable) {
        bridge = null;
        logFailure(operation, unwrap(throwable));
    }

    /**
     * Double-checked on the volatile flag, so concurrent failures still log just one line.
     */
    private static void logFailure(String operation, Throwable failure) {
        if (failureLogged) return;
        synchronized (PlayerAnimatorCompat.class) {
            if (failureLogged) return;
            failureLogged = true;
            DochiGameEditorMod.log("Player Animator compatibility disabled during "
                + operation + ": "
                + failure.getClass().getSimpleName()
                + ": " + failure.getMessage());
        }
    }

    private static Throwable unwrap(Throwable throwable) {
        if (throwable instanceof InvocationTargetException reflective
            && reflective.getCause() != null) {
            return reflective.getCause();
        }
        return throwable;
    }

    private static boolean classPresent(String name) {
        try {
            loadClass(name, false);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the thread context loader first, then this class's own loader. When both are the same
     * loader, the miss is rethrown rather than repeated.
     */
    private static Class<?> loadClass(String name, boolean initialize)
        throws ClassNotFoundException {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final ClassLoader owner = PlayerAnimatorCompat.class.getClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, initialize, loader);
            } catch (ClassNotFoundException ignored) {
                if (loader == owner) throw ignored;
            }
        }
        return Class.forName(name, initialize, owner);
    }

    @Environment(EnvType.CLIENT)
    interface RuntimeBridge {
        void apply(LivingEntity npc, String provider, String animation,
                   double speed, String signature);

        void stop(int entityId);

        void prune(Set<Integer> liveEntityIds);

        void clear();
    }
}
