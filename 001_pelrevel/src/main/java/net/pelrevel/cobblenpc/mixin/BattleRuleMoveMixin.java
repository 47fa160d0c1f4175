/*
 * Makes move-action validation fail when the move requests a gimmick that the acting battler's
 * rules disallow, checked before the original isValid logic runs.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

import net.pelrevel.cobblenpc.BattleRuleRuntime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MoveActionResponse.class, remap = false)
public abstract class BattleRuleMoveMixin {
    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void drm$rules(ActiveBattlePokemon pokemon, ShowdownMoveset showdownMoveset, boolean canMegaEvo, CallbackInfoReturnable<Boolean> ci) {
        String id = ((MoveActionResponse)(Object)this).getGimmickID();
        // A null or blank ID means no gimmick, so the rule check is skipped and validation is left
        // to the original method.
        if (id != null && !id.isBlank() && !BattleRuleRuntime.allowsGimmick(pokemon.getActor(), id)) ci.setReturnValue(false);
    }
}
