// Stand-in for Cobblemon's SpawningSelector: weighs a spawner's details for a bucket and positions.
package com.cobblemon.mod.common.api.spawning.selection;

import com.cobblemon.mod.common.api.spawning.detail.SpawnDetail;
import com.cobblemon.mod.common.api.spawning.position.SpawnablePosition;
import com.cobblemon.mod.common.api.spawning.spawner.Spawner;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface SpawningSelector {
    Map<SpawnDetail, Float> getTotalWeights(Spawner spawner, String bucket, List<? extends SpawnablePosition> positions);

    /** Each detail of the bucket weighs its own weight, when there is any position to spawn at. */
    static SpawningSelector byBucketWeight() {
        return (spawner, bucket, positions) -> {
            Map<SpawnDetail, Float> weights = new LinkedHashMap<>();
            if (positions.isEmpty()) return weights;
            for (SpawnDetail detail : spawner.getSpawnPool().getDetails()) {
                if (detail.getBucket().equals(bucket)) weights.put(detail, detail.getWeight());
            }
            return weights;
        };
    }
}
