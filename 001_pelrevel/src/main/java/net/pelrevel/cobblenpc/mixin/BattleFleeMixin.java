/*
 * Gives BattleFleeRuntime the first say over PokemonBattle.checkFlee. When its check returns true
 * for this battle, the original flee check is skipped for that call.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import net.pelrevel.cobblenpc.BattleFleeRuntime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonBattle.class, remap = false)
public abstract class BattleFleeMixin {
    @Inject(method = "checkFlee", at = @At("HEAD"), cancellable = true)
    private void drm$escape(CallbackInfo ci) {
        // A false result lets the normal flee check run unchanged.
        if (BattleFleeRuntime.check((PokemonBattle) (Object) this)) ci.cancel();
    }
}
