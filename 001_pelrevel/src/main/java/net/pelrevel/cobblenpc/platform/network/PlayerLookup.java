/*
 * Returns the server players tracking an entity by asking the server level's chunk map. A null
 * entity, or one in a non-server level, yields an empty immutable list.
 */
package net.pelrevel.cobblenpc.platform.network;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Shared NeoForge replacement for Fabric's {@code PlayerLookup.tracking}.
 */
public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<ServerPlayer> tracking(Entity entity) {
        if (entity != null && entity.level() instanceof ServerLevel level) {
            return level.getChunkSource().chunkMap.getPlayersWatching(entity);
        }
        return List.of();
    }
}
