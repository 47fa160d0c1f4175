package net.pelrevel.dce.core.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
abstract class SceneInputMixin extends class_744 {
    @Inject(method = "method_3129", at = @At("RETURN"))
    private void dochi$sceneInput(boolean slowDown, float slowdownFactor, CallbackInfo ci) {
        // Runs at RETURN, so the values just computed are cleared: both floats to 0 and six
        // booleans to false.
        if (!SceneClientRuntime.locksInput()) return;
        field_3905 = 0F;
        field_3907 = 0F;
        field_3904 = false;
        field_3903 = false;
        field_3910 = false;
        field_3909 = false;
        field_3908 = false;
        field_3906 = false;
    }
}
