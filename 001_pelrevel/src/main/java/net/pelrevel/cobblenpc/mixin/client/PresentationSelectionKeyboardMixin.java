/*
 * Offers each key event, with its action, to WorldRegionSelection before the game handles it. If
 * that returns true, the event is consumed and the game's own keyboard handling does not run.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.client.WorldRegionSelection;
import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class PresentationSelectionKeyboardMixin {
  @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
  private void cobbleNpc$select(long window, int key, int scanCode, int action, int mods, CallbackInfo ci) {
    if (WorldRegionSelection.key(key, action)) ci.cancel();
  }
}
