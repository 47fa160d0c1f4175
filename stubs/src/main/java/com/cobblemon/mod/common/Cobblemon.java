// Stand-in for Cobblemon's Cobblemon object: config, storage and spawning services.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.spawning.AreaSpawnablePositionResolver;
import com.cobblemon.mod.common.api.spawning.SpawnPool;
import com.cobblemon.mod.common.api.spawning.SpawningZone;
import com.cobblemon.mod.common.api.spawning.SpawningZoneGenerator;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.config.CobblemonConfig;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final CobblemonConfig config = new CobblemonConfig();
    private final PokemonStoreManager storage = new PokemonStoreManager();
    private final SpawnPool spawnPool = new SpawnPool();
    private final SpawningZoneGenerator spawningZoneGenerator = (spawner, input) -> new SpawningZone(input);
    private final AreaSpawnablePositionResolver areaSpawnablePositionResolver = new AreaSpawnablePositionResolver();
    private MinecraftServer server;

    private Cobblemon() {
    }

    public CobblemonConfig getConfig() {
        return config;
    }

    public PokemonStoreManager getStorage() {
        return storage;
    }

    /** The pool every player spawner draws from; data or tests add details to it. */
    public SpawnPool getSpawnPool() {
        return spawnPool;
    }

    public SpawningZoneGenerator getSpawningZoneGenerator() {
        return spawningZoneGenerator;
    }

    public AreaSpawnablePositionResolver getAreaSpawnablePositionResolver() {
        return areaSpawnablePositionResolver;
    }

    /** Remembers the server of a player that reached Cobblemon, to find players by UUID later. */
    public void noticePlayer(ServerPlayer player) {
        if (player != null && player.getServer() != null) server = player.getServer();
    }

    /** An online player by UUID, once any player of the server has been seen. */
    public ServerPlayer findPlayer(UUID uuid) {
        return server == null ? null : server.getPlayerList().getPlayer(uuid);
    }
}
