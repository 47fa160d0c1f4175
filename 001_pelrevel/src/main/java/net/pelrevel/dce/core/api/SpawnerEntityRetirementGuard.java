/*
 * Callback consulted before a spawner-managed entity is retired for one of the listed reasons;
 * returning true asks for that retirement to be deferred.
 */
package net.pelrevel.dce.core.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface SpawnerEntityRetirementGuard {

    enum Reason {
        SPAWNER_DISABLED,
        TRIGGER_INACTIVE,
        SOURCE_CHANGED,
        LIMIT_REDUCED,
        BLOCK_REMOVED
    }

    boolean shouldDefer(ServerLevel level, Entity entity, Reason reason);
}
