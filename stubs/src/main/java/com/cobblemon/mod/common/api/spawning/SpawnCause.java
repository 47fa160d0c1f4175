// Stand-in for Cobblemon's SpawnCause: which spawner spawns, and around what entity.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.spawning.spawner.Spawner;
import net.minecraft.world.entity.Entity;

public class SpawnCause {
    private final Spawner spawner;
    private final Entity entity;

    public SpawnCause(Spawner spawner, Entity entity) {
        this.spawner = spawner;
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
