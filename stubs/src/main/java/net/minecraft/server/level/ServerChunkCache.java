// Stand-in for Minecraft's ServerChunkCache: a server level's loaded chunks, light engine and chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.isChunkLoaded(chunkX, chunkZ);
    }

    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    public ServerLevel getLevel() {
        return level;
    }
}
