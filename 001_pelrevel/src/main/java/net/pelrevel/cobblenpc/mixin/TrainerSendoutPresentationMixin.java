/*
 * Hooks the head of SwitchInstruction.invoke. TrainerPresentationService receives the battle, the
 * switching actor and the instruction's public message before the switch is processed.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.SwitchInstruction;

import net.pelrevel.cobblenpc.TrainerPresentationService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Enqueues switch-ins of a started battle for the trainer presentation before they are executed. */
@Mixin(value = SwitchInstruction.class, remap = false)
public abstract class TrainerSendoutPresentationMixin {

    @Inject(method = "invoke", at = @At("HEAD"))
    private void drm$beforeSendout(PokemonBattle battle, CallbackInfo ci) {
        // Switch instructions handled before the battle reports started are not enqueued. The hook
        // never cancels, so the switch itself always runs.
        if (!battle.getStarted()) return;

        SwitchInstruction instruction = (SwitchInstruction) (Object) this;
        TrainerPresentationService.enqueue(
                battle, instruction.getBattleActor(), instruction.getPublicMessage());
    }
}
