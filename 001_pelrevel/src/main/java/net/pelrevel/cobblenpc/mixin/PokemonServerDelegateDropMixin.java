/*
 * Cancels the death drops of a Pokémon entity before any drop logic runs whenever
 * CobbleNpcDropSuppression.shouldSuppress reports true for that entity; other entities drop as
 * usual.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonServerDelegate;

import net.pelrevel.cobblenpc.CobbleNpcDropSuppression;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonServerDelegate.class, remap = false)
public abstract class PokemonServerDelegateDropMixin {
    @Inject(method = "doDeathDrops", at = @At("HEAD"), cancellable = true, remap = false)
    private void cobbleNpc$suppressDelayedTemporaryBattleDrops(CallbackInfo ci) {
        PokemonServerDelegate delegate = (PokemonServerDelegate)(Object)this;
        if (CobbleNpcDropSuppression.shouldSuppress(delegate.getEntity())) {
            // Cancelling at HEAD skips the whole doDeathDrops body, so no partial drops happen.
            ci.cancel();
        }
    }
}
