// Stand-in for Minecraft's BlockParticleOption: a block-textured particle.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** One field, "block_state", holding the state as {Name, Properties}. */
    public static com.mojang.serialization.MapCodec<BlockParticleOption> codec(ParticleType<BlockParticleOption> type) {
        return new com.mojang.serialization.MapCodec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<BlockParticleOption> decode(com.mojang.serialization.DynamicOps<T> ops,
                    java.util.Map<String, T> input) {
                T value = input.get("block_state");
                if (value == null) {
                    return com.mojang.serialization.DataResult.error(() -> "No key block_state in " + input.keySet());
                }
                net.minecraft.nbt.Tag tag = ops.convertTo(net.minecraft.nbt.NbtOps.INSTANCE, value);
                // Only a map is read here; Minecraft also accepts a bare block id string in
                // block_state and uses that block's default state.
                if (!(tag instanceof net.minecraft.nbt.CompoundTag compound)) {
                    return com.mojang.serialization.DataResult.error(() -> "block_state: not a map: " + value);
                }
                return com.mojang.serialization.DataResult.success(
                        new BlockParticleOption(type, net.minecraft.nbt.NbtUtils.readBlockState(null, compound)));
            }

            @Override
            public <T> com.mojang.serialization.DataResult<Void> encode(BlockParticleOption input,
                    com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> output) {
                output.put("block_state", net.minecraft.nbt.NbtOps.INSTANCE.convertTo(ops,
                        net.minecraft.nbt.NbtUtils.writeBlockState(input.getState())));
                return com.mojang.serialization.DataResult.success(null);
            }
        };
    }

    public BlockState getState() {
        return state;
    }

    @Override
    public ParticleType<?> getType() {
        return type;
    }
}
