/*
 * While a PhoneScreen is the open screen, the whole in-game HUD render is cancelled at its head
 * each frame. Under any other screen, or with no screen open, the HUD draws normally.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.client.PhoneScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class PhoneCameraHudMixin {
  @Inject(method = "render", at = @At("HEAD"), cancellable = true)
  private void cobblenpc$hideHudDuringPhoneCapture(CallbackInfo ci) {
    if (Minecraft.getInstance().screen instanceof PhoneScreen) ci.cancel();
  }
}
