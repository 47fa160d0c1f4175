// Stand-in for Cobblemon's SpawnablePositionCalculator: decides whether a block is a spawn position.
package com.cobblemon.mod.common.api.spawning.position.calculators;

import com.cobblemon.mod.common.api.spawning.position.AreaSpawnablePosition;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface SpawnablePositionCalculator {
    Companion Companion = new Companion();

    /** The position at pos, or null when nothing could spawn there. */
    AreaSpawnablePosition calculate(ServerLevel world, BlockPos pos);

    /** Ground: a non-air block with two air blocks above it. */
    SpawnablePositionCalculator GROUND = (world, pos) -> !world.getBlockState(pos.below()).isAir()
            && world.getBlockState(pos).isAir() && world.getBlockState(pos.above()).isAir()
            ? new AreaSpawnablePosition(world, pos) : null;

    final class Companion {
        private Companion() {
        }

        public List<SpawnablePositionCalculator> getPrioritizedAreaCalculators() {
            return List.of(GROUND);
        }
    }
}
