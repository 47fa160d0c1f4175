/*
 * Hooks the end of LivingEntity.getDimensions so that, for entities CobbleNpcActorData marks as
 * NPCs and not legacy, the size CobbleNpcHitbox derives from the NPC's stored data replaces the
 * vanilla result. The vanilla dimensions for the current pose are passed to the helper as its
 * starting value.
 */
package net.pelrevel.cobblenpc.mixin;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcHitbox;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the dimensions of non-legacy NPC actors with the hitbox configured for the NPC.
 */
@Mixin(LivingEntity.class)
public abstract class ActorDimensionsMixin {
    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void cobbleNpc$dimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> callback) {
        // The mixin is applied to LivingEntity, so this pattern binds the current entity as npc
        // for the calls that follow.
        if (!((Object) this instanceof LivingEntity npc)) return;
        if (!CobbleNpcActorData.isNpc(npc) || CobbleNpcActorData.legacy(npc)) return;

        EntityDimensions dimensions = CobbleNpcHitbox.dimensionsFor(
                CobbleNpcData.fromNpc(npc),
                callback.getReturnValue()
        );
        // A null from the helper leaves the vanilla dimensions in place.
        if (dimensions != null) callback.setReturnValue(dimensions);
    }
}
