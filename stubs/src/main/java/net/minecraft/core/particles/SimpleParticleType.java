// Stand-in for Minecraft's SimpleParticleType: a particle type without options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    /** No fields: decodes to this type itself and writes nothing. */
    @Override
    public com.mojang.serialization.MapCodec<SimpleParticleType> codec() {
        SimpleParticleType self = this;
        return new com.mojang.serialization.MapCodec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<SimpleParticleType> decode(com.mojang.serialization.DynamicOps<T> ops,
                    java.util.Map<String, T> input) {
                return com.mojang.serialization.DataResult.success(self);
            }

            @Override
            public <T> com.mojang.serialization.DataResult<Void> encode(SimpleParticleType input,
                    com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> output) {
                return com.mojang.serialization.DataResult.success(null);
            }
        };
    }

    @Override
    public ParticleType<?> getType() {
        return this;
    }
}
