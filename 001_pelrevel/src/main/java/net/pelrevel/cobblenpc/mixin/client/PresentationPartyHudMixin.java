/*
 * Skips Cobblemon's party overlay render for each frame in which BattleSchedulerTransitionClient
 * reports that the party HUD should be suppressed. In all other frames the overlay draws normally.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.cobblemon.mod.common.client.gui.PartyOverlay;

import net.pelrevel.cobblenpc.client.BattleSchedulerTransitionClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PartyOverlay.class, remap = false)
public abstract class PresentationPartyHudMixin {
  @Inject(method = "render", at = @At("HEAD"), cancellable = true)
  private void drm$hideDuringPrelude(CallbackInfo ci) {
    if (BattleSchedulerTransitionClient.suppressPartyHud()) ci.cancel();
  }
}
