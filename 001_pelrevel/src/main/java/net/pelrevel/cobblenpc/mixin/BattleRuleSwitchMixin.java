/*
 * Overrides SwitchActionResponse.toShowdownString for switches made by
 * CustomNpcTrainerBattleActor. For those, the command is built only from the new Pokémon's id, so
 * the original string building is skipped.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;

import net.pelrevel.cobblenpc.CustomNpcTrainerBattleActor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SwitchActionResponse.class, remap = false)
public abstract class BattleRuleSwitchMixin {
    @Inject(method = "toShowdownString", at = @At("HEAD"), cancellable = true)
    private void drm$stableReplacement(
            ActiveBattlePokemon battlePokemon,
            ShowdownMoveset moveset,
            CallbackInfoReturnable<String> cir
    ) {
        // Actors of any other type get the original string.
        if (battlePokemon.getActor() instanceof CustomNpcTrainerBattleActor) {
            // For example, a new Pokémon id X yields exactly "switch X".
            cir.setReturnValue("switch " + ((SwitchActionResponse) (Object) this).getNewPokemonId());
        }
    }
}
