/*
 * Calls allowMovement on an NPC control lease when the core API provides it. The method is
 * resolved once, when the class loads.
 */
package net.pelrevel.cobblenpc;

import java.lang.reflect.Method;

import net.pelrevel.dce.core.api.npc.NpcActorControl;

final class TrainerMovementControl {
    /**
     * Null when the lookup failed, which makes allow a no-op.
     */
    private static final Method ALLOW_MOVEMENT = resolve();

    private TrainerMovementControl() {
    }

    // Looked up reflectively since the core API may not provide this method.
    private static Method resolve() {
        try {
            return NpcActorControl.Lease.class.getMethod("allowMovement");
        } catch (NoSuchMethodException | LinkageError unavailable) {
            return null;
        }
    }

    static void allow(NpcActorControl.Lease lease) {
        if (lease == null || ALLOW_MOVEMENT == null) {
            return;
        }
        try {
            ALLOW_MOVEMENT.invoke(lease);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            // Failures are logged at debug level and swallowed, so the caller continues as if
            // movement had been granted.
            CobbleNpcMod.LOGGER.debug("Trainer movement lease extension unavailable", unavailable);
        }
    }
}
