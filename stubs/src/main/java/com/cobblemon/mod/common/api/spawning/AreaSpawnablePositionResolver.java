// Stand-in for Cobblemon's AreaSpawnablePositionResolver: lists the spawn positions in a zone.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.spawning.position.AreaSpawnablePosition;
import com.cobblemon.mod.common.api.spawning.position.calculators.SpawnablePositionCalculator;
import com.cobblemon.mod.common.api.spawning.spawner.Spawner;
import com.cobblemon.mod.common.api.spawning.spawner.SpawningZoneInput;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public class AreaSpawnablePositionResolver {
    /** Every block of the zone that the first accepting calculator takes as a position. */
    public List<AreaSpawnablePosition> resolve(Spawner spawner, List<SpawnablePositionCalculator> calculators,
            SpawningZone zone) {
        SpawningZoneInput input = zone.input();
        List<AreaSpawnablePosition> positions = new ArrayList<>();
        for (int x = input.baseX(); x < input.baseX() + input.length(); x++) {
            for (int z = input.baseZ(); z < input.baseZ() + input.width(); z++) {
                for (int y = input.baseY(); y < input.baseY() + input.height(); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (SpawnablePositionCalculator calculator : calculators) {
                        AreaSpawnablePosition found = calculator.calculate(input.world(), pos);
                        if (found != null) {
                            positions.add(found);
                            break;
                        }
                    }
                }
            }
        }
        return positions;
    }
}
