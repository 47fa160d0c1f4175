/*
 * Exposes ParticleEngine's makeParticle so that presentation code can build a particle from
 * options, a position and a speed.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ParticleEngine.class)
public interface PresentationParticleFactoryAccessor {
  @Invoker("makeParticle")
  Particle presentation$create(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);
}
