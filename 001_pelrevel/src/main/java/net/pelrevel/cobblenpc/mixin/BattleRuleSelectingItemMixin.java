/*
 * Applies the BattleRuleRuntime item check to PokemonSelectingItem.applyToBattlePokemon. A stack
 * that is disallowed for the player and target ends the method at its start, and the item is not
 * applied.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonSelectingItem.class, remap = false)
public interface BattleRuleSelectingItemMixin {
    @Inject(method = "applyToBattlePokemon", at = @At("HEAD"), cancellable = true)
    default void drm$checkItem(ServerPlayer player, ItemStack stack, BattlePokemon target, CallbackInfo ci) {
        // Unlike the bag-item hook, this method returns nothing, so a refusal is expressed by
        // cancelling.
        if (!BattleRuleRuntime.allowPlayerItem(player, stack, target)) ci.cancel();
    }
}
