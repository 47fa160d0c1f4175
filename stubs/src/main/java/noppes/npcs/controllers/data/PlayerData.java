// Stand-in for CustomNPCs' PlayerData: a player's CustomNPCs state (faction points), saved in the player's data.
package noppes.npcs.controllers.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class PlayerData {
    /** Key of this data inside the player's persistent data. */
    public static final String KEY = "CustomNPCsPlayerData";
    private static final Map<UUID, PlayerData> LOADED = new ConcurrentHashMap<>();

    private Player player;
    public PlayerFactionData factionData = new PlayerFactionData();

    /** Loaded from the player's saved data on first use, then kept while the server runs. */
    public static PlayerData get(Player player) {
        if (player == null) {
            return null;
        }
        PlayerData data = LOADED.computeIfAbsent(player.getUUID(), ignored -> {
            PlayerData loaded = new PlayerData();
            CompoundTag saved = player.getPersistentData().getCompound(KEY);
            loaded.factionData.load(saved.getCompound("Factions"));
            return loaded;
        });
        data.player = player;
        return data;
    }

    /** Writes the data into the player's saved data. */
    public void save(boolean update) {
        if (player == null) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Factions", factionData.save(new CompoundTag()));
        player.getPersistentData().put(KEY, tag);
    }
}
