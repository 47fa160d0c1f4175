/*
 * After Cobblemon sanitizes a Showdown action request for an actor, each active Pokémon's moveset
 * is passed through BattleRuleRuntime.sanitize, so rule restrictions apply on top of the built-in
 * cleanup.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

import java.util.List;

import net.pelrevel.cobblenpc.BattleRuleRuntime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ShowdownActionRequest.class, remap = false)
public abstract class BattleRuleRequestMixin {
    /**
     * This runs at RETURN, so the rule pass works on movesets that the original sanitize has
     * already processed.
     */
    @Inject(method = "sanitize", at = @At("RETURN"))
    private void drm$rules(PokemonBattle battle, BattleActor actor, CallbackInfo ci) {
        List<ShowdownMoveset> moves = ((ShowdownActionRequest)(Object)this).getActive();
        // A request with no active list is left untouched.
        if (moves != null) moves.forEach(it -> BattleRuleRuntime.sanitize(actor, it));
    }
}
