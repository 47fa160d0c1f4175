/*
 * Record tying an NPC entity to its provider id and access object; all three must be non-null, and
 * each capability check queries the access again.
 */
package net.pelrevel.dce.core.api.npc;

import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;

/** Immutable view of an NPC handled by a provider. */
public record NpcActor(String providerId, LivingEntity entity, NpcActorAccess access) {
    public NpcActor {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(access, "access");
    }

    public boolean supports(NpcActorAccess.Capability capability) {
        return access.capabilities().contains(capability);
    }
}
