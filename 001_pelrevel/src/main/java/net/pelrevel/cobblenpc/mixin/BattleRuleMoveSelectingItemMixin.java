/*
 * Applies the same BattleRuleRuntime item check to
 * PokemonAndMoveSelectingItem.applyToBattlePokemon. A disallowed stack for the player and target
 * ends the method at its start, so the item takes no effect.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.item.PokemonAndMoveSelectingItem;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonAndMoveSelectingItem.class, remap = false)
public interface BattleRuleMoveSelectingItemMixin {
    @Inject(method = "applyToBattlePokemon", at = @At("HEAD"), cancellable = true)
    default void drm$checkItem(
            ServerPlayer player,
            ItemStack stack,
            BattlePokemon target,
            Move move,
            CallbackInfo ci
    ) {
        // Only the player, stack and target are checked; the chosen move plays no part in the
        // decision.
        if (!BattleRuleRuntime.allowPlayerItem(player, stack, target)) ci.cancel();
    }
}
