/*
 * Lets BattleRuleRuntime veto bag items in battle. At the start of BagItemLike.handleInteraction,
 * a stack that is disallowed for this player and target makes the method return false without
 * running its body.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItemLike;

import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BagItemLike.class, remap = false)
public interface BattleRuleBagItemMixin {
    /**
     * BagItemLike is an interface, so the hook is a default method merged into its
     * handleInteraction.
     */
    @Inject(method = "handleInteraction", at = @At("HEAD"), cancellable = true)
    default void drm$checkItem(
            ServerPlayer player,
            BattlePokemon target,
            ItemStack stack,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (!BattleRuleRuntime.allowPlayerItem(player, stack, target)) cir.setReturnValue(false);
    }
}
