/*
 * Intercepts each Showdown message before ShowdownInterpreter interprets it, and lets
 * EncounterPresentationService decide whether to keep it back.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;

import net.pelrevel.cobblenpc.EncounterPresentationService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Defers Showdown messages that the encounter presentation service wants to hold back. */
@Mixin(value = ShowdownInterpreter.class, remap = false)
public abstract class EncounterInterpreterMixin {

    @Inject(method = "interpret", at = @At("HEAD"), cancellable = true)
    private void drm$deferUntilPresentation(PokemonBattle battle, String message, CallbackInfo ci) {
        // True means the service has taken the message, so the original interpret is skipped.
        // False lets it run unchanged.
        if (EncounterPresentationService.deferMessage(battle, message)) ci.cancel();
    }
}
