// Stand-in for Cobblemon's Spawner: something that spawns from a pool, with weighted buckets.
package com.cobblemon.mod.common.api.spawning.spawner;

import com.cobblemon.mod.common.api.spawning.SpawnPool;
import com.cobblemon.mod.common.api.spawning.selection.SpawningSelector;
import java.util.Map;

public interface Spawner {
    String getName();

    SpawnPool getSpawnPool();

    SpawningSelector getSelector();

    /** Bucket names and their weights. */
    Map<String, Float> getBuckets();
}
