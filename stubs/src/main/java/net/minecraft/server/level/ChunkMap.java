// Stand-in for Minecraft's ChunkMap: which players are near enough to see a chunk or an entity.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Players (other than the entity itself) whose view distance reaches the entity's chunk. */
    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        ChunkPos chunk = new ChunkPos(entity.blockPosition());
        List<ServerPlayer> watching = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player != entity && isChunkInRange(player, chunk.x, chunk.z)) {
                watching.add(player);
            }
        }
        return watching;
    }

    static boolean isChunkInRange(ServerPlayer player, int chunkX, int chunkZ) {
        ChunkPos at = new ChunkPos(player.blockPosition());
        int distance = Math.max(2, player.requestedViewDistance());
        return Math.abs(at.x - chunkX) <= distance && Math.abs(at.z - chunkZ) <= distance;
    }
}
