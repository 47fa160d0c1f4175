package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.client.PresentationParticleScope;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(ParticleEngine.class)
public abstract class PresentationParticleManagerMixin {
    /**
     * When PresentationParticleScope.capture takes the particle, the body of add never
     * runs for it; otherwise the particle goes on as usual.
     */
    @Inject(method = "add(Lnet/minecraft/client/particle/Particle;)V", at = @At("HEAD"), cancellable = true)
    private void isolate(Particle particle, CallbackInfo info) {
        if (PresentationParticleScope.capture(particle)) info.cancel();
    }
}
