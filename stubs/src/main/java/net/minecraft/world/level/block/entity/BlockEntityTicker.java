// Stand-in for Minecraft's BlockEntityTicker.
package net.minecraft.world.level.block.entity;

public interface BlockEntityTicker<T extends BlockEntity> {
}
