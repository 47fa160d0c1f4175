// Stand-in for Cobblemon's AreaSpawnablePosition: a free spot on a solid block, found in a zone.
package com.cobblemon.mod.common.api.spawning.position;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class AreaSpawnablePosition extends SpawnablePosition {
    public AreaSpawnablePosition(ServerLevel world, BlockPos position) {
        super(world, position);
    }
}
