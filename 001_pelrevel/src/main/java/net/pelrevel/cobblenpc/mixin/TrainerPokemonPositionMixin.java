/*
 * Lets TrainerPokemonPositioning choose where an active battle Pokémon is sent out, before
 * Cobblemon computes its own position.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;

import net.pelrevel.cobblenpc.TrainerPokemonPositioning;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ActiveBattlePokemon.class, remap = false)
public abstract class TrainerPokemonPositionMixin {

    @Inject(method = "getSendOutPosition", at = @At("HEAD"), cancellable = true)
    private void drm$trainerPokemonPosition(CallbackInfoReturnable<Vec3> cir) {
        Vec3 position = TrainerPokemonPositioning.resolve((ActiveBattlePokemon) (Object) this);
        // Null means the positioning has no position for this Pokémon, so Cobblemon's
        // getSendOutPosition runs as usual.
        if (position != null) cir.setReturnValue(position);
    }
}
