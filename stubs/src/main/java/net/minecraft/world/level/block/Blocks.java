// Stand-in for Minecraft's Blocks: the vanilla blocks the project names, registered.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().replaceable()));
    public static final Block CAVE_AIR = register("cave_air", new Block(BlockBehaviour.Properties.of().air().replaceable()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    /**
     * Grass and ferns here are plain Blocks with no noCollission setting, whereas in Minecraft
     * they have their own block classes and are set to have no collision.
     */
    public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of().replaceable()));
    public static final Block TALL_GRASS = register("tall_grass", new Block(BlockBehaviour.Properties.of().replaceable()));
    public static final Block FERN = register("fern", new Block(BlockBehaviour.Properties.of().replaceable()));
    public static final Block LARGE_FERN = register("large_fern", new Block(BlockBehaviour.Properties.of().replaceable()));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
