/*
 * While a scene locks input, this clears the player's movement input each tick after the keyboard
 * has been read.
 */
package net.pelrevel.dce.core.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(KeyboardInput.class)
abstract class SceneInputMixin extends Input {
    @Inject(method = "tick", at = @At("RETURN"))
    private void dochi$sceneInput(boolean slowDown, float slowdownFactor, CallbackInfo ci) {
        // Running at RETURN overwrites what tick just set from the keys, so walking, jumping and
        // sneaking stop even while keys are held.
        if (!SceneClientRuntime.locksInput()) return;
        forwardImpulse = 0F;
        leftImpulse = 0F;
        jumping = false;
        shiftKeyDown = false;
        up = false;
        down = false;
        left = false;
        right = false;
    }
}
