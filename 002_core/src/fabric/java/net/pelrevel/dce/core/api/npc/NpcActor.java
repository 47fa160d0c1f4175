/*
 * Pairs an entity with its provider id and access object, rejecting nulls; supports checks the
 * access object's capability set.
 */
package net.pelrevel.dce.core.api.npc;

import java.util.Objects;

import net.minecraft.class_1309;

public record NpcActor(String providerId, class_1309 entity, NpcActorAccess access) {
    public NpcActor {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(access, "access");
    }

    public boolean supports(NpcActorAccess.Capability capability) {
        return access.capabilities().contains(capability);
    }
}
