// Stand-in for Minecraft's LevelAccessor: a level as events and block code see it.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();
}
