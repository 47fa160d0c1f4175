package net.pelrevel.dce.core.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
abstract class SceneHudMixin {
    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true)
    private void dochi$sceneHud(class_332 graphics, class_9779 delta, CallbackInfo ci) {
        // When the HUD is hidden, only the scene layer is drawn and the rest of the HUD is
        // cancelled.
        if (!SceneClientRuntime.hidesHud()) return;
        SceneClientRuntime.renderUnlocked(graphics, delta.method_60637(false));
        ci.cancel();
    }

    @Inject(method = "method_1753", at = @At("RETURN"))
    private void dochi$sceneOverlay(class_332 graphics, class_9779 delta, CallbackInfo ci) {
        // Checked again so the scene layer is drawn once, after the normal HUD.
        if (!SceneClientRuntime.hidesHud()) {
            SceneClientRuntime.renderUnlocked(graphics, delta.method_60637(false));
        }
    }
}
