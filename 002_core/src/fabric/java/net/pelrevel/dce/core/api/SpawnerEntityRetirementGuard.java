/*
 * Callback taking a world, an entity and one of five Reason values, and returning true when
 * shouldDefer applies.
 */
package net.pelrevel.dce.core.api;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

@FunctionalInterface
public interface SpawnerEntityRetirementGuard {
    boolean shouldDefer(class_3218 world, class_1297 entity, Reason reason);

    enum Reason {
        SPAWNER_DISABLED,
        TRIGGER_INACTIVE,
        SOURCE_CHANGED,
        LIMIT_REDUCED,
        BLOCK_REMOVED
    }
}
