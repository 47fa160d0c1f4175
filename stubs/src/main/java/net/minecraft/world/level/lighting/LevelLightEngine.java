// Stand-in for Minecraft's LevelLightEngine: collects the positions whose light must be recomputed.
package net.minecraft.world.level.lighting;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    private final Set<BlockPos> pending = new LinkedHashSet<>();

    public void checkBlock(BlockPos pos) {
        pending.add(pos.immutable());
    }
}
