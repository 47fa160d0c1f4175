/*
 * Changes world rendering while a PhoneScreen is open. The first-person hand is never drawn, and
 * the block outline is hidden only when the phone reports showsCameraDevice.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.client.PhoneScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class PhoneScreenRenderMixin {
  /**
   * Cancelling at the head skips the whole hand pass, whatever state the phone screen is in.
   */
  @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
  private void cobblenpc$hideHandsWhenPhoneIsOpen(CallbackInfo ci) {
    if (Minecraft.getInstance().screen instanceof PhoneScreen) ci.cancel();
  }

  @Inject(method = "shouldRenderBlockOutline", at = @At("HEAD"), cancellable = true)
  private void cobblenpc$hideBlockOutlineDuringPhoneCapture(CallbackInfoReturnable<Boolean> cir) {
    // Forcing false overrides the renderer's own decision. In every other case the original method
    // decides.
    if (Minecraft.getInstance().screen instanceof PhoneScreen phone && phone.showsCameraDevice())
      cir.setReturnValue(false);
  }
}
