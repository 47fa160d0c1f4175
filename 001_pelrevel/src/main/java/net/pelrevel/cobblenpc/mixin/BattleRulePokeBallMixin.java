/*
 * Adds two hooks to PokeBallItem.use on the server. At the start, BattleRuleRuntime may refuse the
 * held ball. At the end, each successful throw is recorded so the rules can count it.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.item.PokeBallItem;

import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PokeBallItem.class)
public abstract class BattleRulePokeBallMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void drm$checkBall(
            Level world,
            Player player,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir
    ) {
        // Only server players are checked; other players fall through to the original method. A
        // refusal returns a fail result holding the same held stack.
        if ((player instanceof ServerPlayer sp) && !BattleRuleRuntime.allowPokeBall(sp, player.getItemInHand(hand)))
            cir.setReturnValue(InteractionResultHolder.fail(player.getItemInHand(hand)));
    }

    @Inject(method = "use", at = @At("RETURN"))
    private void drm$countBall(
            Level world,
            Player player,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir
    ) {
        // A throw is counted only when the result consumes the action, so a use that failed or
        // passed adds nothing.
        if ((player instanceof ServerPlayer sp) && cir.getReturnValue().getResult().consumesAction())
            BattleRuleRuntime.recordPokeBall(sp);
    }
}
