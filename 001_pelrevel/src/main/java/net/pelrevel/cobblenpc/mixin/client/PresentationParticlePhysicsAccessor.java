package net.pelrevel.cobblenpc.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Particle.class, remap = false)
public interface PresentationParticlePhysicsAccessor {
  /**
   * This setter for the particle's physics flag turns block collision on or off.
   */
  @Accessor(value = "hasPhysics", remap = false)
  void presentation$physics(boolean physics);
}
