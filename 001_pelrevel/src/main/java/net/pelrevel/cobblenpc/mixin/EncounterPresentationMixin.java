/*
 * Ties PokemonBattle's lifecycle to the presentation services. Each tick first asks
 * EncounterPresentationService whether the battle is held. Ending or stopping the battle clears
 * state kept by the encounter presentation, the trainer presentation and the ownership registry.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import net.pelrevel.cobblenpc.EncounterBattleOwnership;
import net.pelrevel.cobblenpc.EncounterPresentationService;
import net.pelrevel.cobblenpc.TrainerPresentationService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds battle ticks during the encounter presentation and releases its state when the battle ends. */
@Mixin(value = PokemonBattle.class, remap = false)
public abstract class EncounterPresentationMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void drm$presentation(CallbackInfo ci) {
        // Cancelling skips only this tick. The battle advances again on the first tick where hold
        // returns false.
        if (EncounterPresentationService.hold((PokemonBattle) (Object) this)) ci.cancel();
    }

    @Inject(method = {"end", "stop"}, at = @At("HEAD"))
    private void drm$releasePresentation(CallbackInfo ci) {
        PokemonBattle battle = (PokemonBattle) (Object) this;
        EncounterPresentationService.release(battle);
        TrainerPresentationService.release(battle);
        EncounterBattleOwnership.release(battle);
    }
}
