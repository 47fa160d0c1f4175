/*
 * Cancels a Cobblemon Pokémon entity's death loot when CobbleNpcDropSuppression says its drops
 * should be suppressed. Otherwise dropAllDeathLoot runs unchanged.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.pelrevel.cobblenpc.CobbleNpcDropSuppression;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PokemonEntity.class)
public abstract class PokemonEntityDropMixin {

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void cobbleNpc$suppressTemporaryBattleDrops(ServerLevel world, DamageSource source,
                                                        CallbackInfo ci) {
        PokemonEntity pokemon = (PokemonEntity) (Object) this;
        // Cancelling at the head skips all of dropAllDeathLoot for this entity, not just part of
        // its drops.
        if (CobbleNpcDropSuppression.shouldSuppress(pokemon)) ci.cancel();
    }
}
