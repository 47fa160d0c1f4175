// Stand-in for Cobblemon's PlayerExtensionsKt: top-level helpers on players (party, PC, battle state).
package com.cobblemon.mod.common.util;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.spawning.spawner.PlayerSpawner;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerExtensionsKt {
    private static final Map<UUID, PlayerSpawner> SPAWNERS = new ConcurrentHashMap<>();

    private PlayerExtensionsKt() {
    }

    public static PlayerPartyStore party(ServerPlayer player) {
        return Cobblemon.INSTANCE.getStorage().getParty(player);
    }

    public static PCStore pc(ServerPlayer player) {
        return Cobblemon.INSTANCE.getStorage().getPC(player);
    }

    public static boolean isInBattle(ServerPlayer player) {
        return BattleRegistry.getBattleByParticipatingPlayer(player) != null;
    }

    /** Trading is not rebuilt, so no player is ever trading. */
    public static boolean isTrading(ServerPlayer player) {
        return false;
    }

    /** A party is busy while any member is out in a battle. */
    public static boolean isPartyBusy(ServerPlayer player) {
        for (var pokemon : party(player)) {
            if (pokemon.getEntity() != null && pokemon.getEntity().isBattling()) return true;
        }
        return false;
    }

    public static PlayerSpawner getSpawner(ServerPlayer player) {
        Cobblemon.INSTANCE.noticePlayer(player);
        return SPAWNERS.computeIfAbsent(player.getUUID(), PlayerSpawner::new);
    }
}
