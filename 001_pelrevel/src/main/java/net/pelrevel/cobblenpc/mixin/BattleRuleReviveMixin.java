/*
 * Runs BattleRuleRuntime's item check before the static lambda use$lambda$1 that ReviveItem.use
 * relies on. It receives the actor, battle, choice, stack, player, item and target as parameters,
 * so a disallowed revive for this player and target ends the lambda before its body runs.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.interactive.ReviveItem;

import kotlin.Unit;

import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ReviveItem.class, remap = false)
public abstract class BattleRuleReviveMixin {
    @Inject(method = "use$lambda$1", at = @At("HEAD"), cancellable = true)
    private static void drm$checkRevive(
            BattleActor actor,
            PokemonBattle battle,
            int choice,
            ItemStack stack,
            ServerPlayer player,
            ReviveItem item,
            BattlePokemon target,
            CallbackInfoReturnable<Unit> cir
    ) {
        // The lambda returns Kotlin's Unit, so Unit.INSTANCE is the only value it can return early
        // with.
        if (!BattleRuleRuntime.allowPlayerItem(player, stack, target)) cir.setReturnValue(Unit.INSTANCE);
    }
}
