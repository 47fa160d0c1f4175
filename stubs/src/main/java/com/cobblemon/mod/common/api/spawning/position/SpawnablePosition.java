// Stand-in for Cobblemon's SpawnablePosition: a block position something may spawn at.
package com.cobblemon.mod.common.api.spawning.position;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public abstract class SpawnablePosition {
    private final ServerLevel world;
    private final BlockPos position;

    protected SpawnablePosition(ServerLevel world, BlockPos position) {
        this.world = world;
        this.position = position;
    }

    public BlockPos getPosition() {
        return position;
    }
}
