// Stand-in for Cobblemon's PokemonStoreManager: each player's party and PC, kept in memory.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

public class PokemonStoreManager {
    /**
     * Stores are kept only in memory, unlike Cobblemon, which loads and saves them through storage
     * factories.
     */
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();
    private final Map<UUID, PCStore> pcs = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(ServerPlayer player) {
        Cobblemon.INSTANCE.noticePlayer(player);
        return getParty(player.getUUID());
    }

    public PlayerPartyStore getParty(UUID playerId) {
        return parties.computeIfAbsent(playerId, PlayerPartyStore::new);
    }

    public PCStore getPC(ServerPlayer player) {
        Cobblemon.INSTANCE.noticePlayer(player);
        return getPC(player.getUUID());
    }

    public PCStore getPC(UUID playerId) {
        return pcs.computeIfAbsent(playerId, PCStore::new);
    }
}
