// Stand-in for Cobblemon's PlayerSpawner: the spawner around one player, using the global pool.
package com.cobblemon.mod.common.api.spawning.spawner;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.spawning.SpawnPool;
import com.cobblemon.mod.common.api.spawning.selection.SpawningSelector;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerSpawner implements Spawner {
    /**
     * Bucket weights are fixed here, while Cobblemon reads the buckets and their weights from its
     * spawner configuration.
     */
    private static final Map<String, Float> BUCKETS = new LinkedHashMap<>();

    static {
        BUCKETS.put("common", 94.4F);
        BUCKETS.put("uncommon", 5.0F);
        BUCKETS.put("rare", 0.5F);
        BUCKETS.put("ultra-rare", 0.1F);
    }

    private final UUID playerUuid;
    private final SpawningSelector selector = SpawningSelector.byBucketWeight();

    public PlayerSpawner(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    @Override
    public String getName() {
        return "player-" + playerUuid;
    }

    @Override
    public SpawnPool getSpawnPool() {
        return Cobblemon.INSTANCE.getSpawnPool();
    }

    @Override
    public SpawningSelector getSelector() {
        return selector;
    }

    @Override
    public Map<String, Float> getBuckets() {
        return BUCKETS;
    }
}
