/*
 * Hooks both ends of Cobblemon's BattleRegistry.startBattle. The head hook asks
 * EncounterBattleOwnership whether the two sides conflict. If they do, the hook returns that
 * result in place of running the method. The return hook registers the battle only when the
 * outcome is a SuccessfulBattleStart. Ownership is cleared again by EncounterPresentationMixin
 * when the battle ends or stops.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;

import net.pelrevel.cobblenpc.EncounterBattleOwnership;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rejects battles whose sides conflict with an existing owner, and claims the battle returned by a
 * successful startBattle call.
 */
@Mixin(value = BattleRegistry.class, remap = false)
public abstract class EncounterBattleRegistryMixin {

    @Inject(method = "startBattle", at = @At("HEAD"), cancellable = true)
    private static void drm$checkOwner(BattleFormat format, BattleSide side1, BattleSide side2,
                                       boolean leadingPhysicalSide,
                                       CallbackInfoReturnable<BattleStartResult> cir) {
        // A non-null value is the conflict's own BattleStartResult. Setting it as the return value
        // cancels startBattle, so no battle is created and the caller gets that result unchanged.
        BattleStartResult rejected = EncounterBattleOwnership.conflict(side1, side2);
        if (rejected != null) {
            cir.setReturnValue(rejected);
        }
    }

    @Inject(method = "startBattle", at = @At("RETURN"))
    private static void drm$claimOwner(BattleFormat format, BattleSide side1, BattleSide side2,
                                       boolean leadingPhysicalSide,
                                       CallbackInfoReturnable<BattleStartResult> cir) {
        // Only a SuccessfulBattleStart carries a battle, so any other result leaves the ownership
        // registry untouched.
        if (cir.getReturnValue() instanceof SuccessfulBattleStart success) {
            EncounterBattleOwnership.accepted(success.getBattle());
        }
    }
}
