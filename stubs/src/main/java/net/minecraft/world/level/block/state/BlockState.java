// Stand-in for Minecraft's BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block owner;

    public BlockState(Block owner) {
        this.owner = owner;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean isAir() {
        return owner.properties.air;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.properties.replaceable || isAir();
    }

    @Override
    public String toString() {
        return "Block{" + owner + "}";
    }
}
