// Stand-in for Cobblemon's SpawnDetail: one entry of a spawn pool, in a named bucket, with a weight.
package com.cobblemon.mod.common.api.spawning.detail;

public abstract class SpawnDetail {
    private final String id;
    private final String bucket;
    private final float weight;

    protected SpawnDetail(String id, String bucket, float weight) {
        this.id = id;
        this.bucket = bucket;
        this.weight = weight;
    }

    public String getId() {
        return id;
    }

    /** The rarity bucket, e.g. "common". */
    public String getBucket() {
        return bucket;
    }

    public float getWeight() {
        return weight;
    }
}
