package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.client.PresentationParticleScope;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public abstract class PresentationParticleManagerMixin {
    /**
     * When PresentationParticleScope.capture takes the particle, the body of method_3058 never
     * runs for it; otherwise the particle goes on as usual.
     */
    @Inject(method = "method_3058(Lnet/minecraft/class_703;)V", at = @At("HEAD"), cancellable = true)
    private void isolate(class_703 particle, CallbackInfo info) {
        if (PresentationParticleScope.capture(particle)) info.cancel();
    }
}
