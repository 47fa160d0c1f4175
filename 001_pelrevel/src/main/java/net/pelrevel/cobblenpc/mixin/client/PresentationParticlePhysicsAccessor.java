/*
 * Adds a setter for Particle's hasPhysics flag, so that presentation code can turn a particle's
 * physics on or off.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface PresentationParticlePhysicsAccessor {
  @Accessor("hasPhysics")
  void presentation$physics(boolean physics);
}
