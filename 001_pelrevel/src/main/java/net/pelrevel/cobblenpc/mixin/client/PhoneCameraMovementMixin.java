/*
 * Wraps each KeyMapping.isDown call made in KeyboardInput.tick. While a PhoneScreen that allows
 * moving while aiming is open, movement then follows the physical key or mouse-button state
 * instead of the binding's own pressed flag.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.InputConstants;

import net.pelrevel.cobblenpc.client.PhoneScreen;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(KeyboardInput.class)
abstract class PhoneCameraMovementMixin {
  @WrapOperation(
      method = "tick",
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/minecraft/client/KeyMapping;isDown()Z"))
  private boolean cobblenpc$moveWhileUsingViewfinder(KeyMapping binding, Operation<Boolean> original) {
    Minecraft minecraft = Minecraft.getInstance();
    // With no phone screen open, or when the phone disallows movement, the binding's usual result
    // is returned.
    if (!(minecraft.screen instanceof PhoneScreen phone) || !phone.canMoveWhileAiming())
      return original.call(binding);

    // Read raw key state, since an open screen otherwise blocks movement bindings.
    var key = binding.getKey();
    long window = minecraft.getWindow().getWindow();
    // Keyboard keys are polled from GLFW for the game window, and a key value of -1 reads as not
    // pressed.
    if (key.getType() == InputConstants.Type.KEYSYM)
      return key.getValue() != -1 && InputConstants.isKeyDown(window, key.getValue());
    // Only mouse buttons above 1 are polled directly. Buttons 0 and 1, and every other input type,
    // fall back to the original call.
    if (key.getType() == InputConstants.Type.MOUSE && key.getValue() > 1)
      return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
    return original.call(binding);
  }
}
