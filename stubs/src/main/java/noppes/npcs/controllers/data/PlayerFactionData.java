// Stand-in for CustomNPCs' PlayerFactionData: a player's points per faction id.
package noppes.npcs.controllers.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import noppes.npcs.controllers.FactionController;

public class PlayerFactionData {
    public Map<Integer, Integer> factionData = new HashMap<>();

    /** A faction the player has no points recorded for starts at its default points. */
    public int getFactionPoints(Player player, int factionId) {
        Integer points = factionData.get(factionId);
        if (points != null) {
            return points;
        }
        Faction faction = FactionController.instance.getFaction(factionId);
        return faction == null ? 0 : faction.defaultPoints;
    }

    public void increasePoints(Player player, int factionId, int points) {
        factionData.put(factionId, getFactionPoints(player, factionId) + points);
    }

    public CompoundTag save(CompoundTag tag) {
        for (Map.Entry<Integer, Integer> entry : factionData.entrySet()) {
            tag.putInt(Integer.toString(entry.getKey()), entry.getValue());
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        factionData.clear();
        for (String key : tag.getAllKeys()) {
            try {
                factionData.put(Integer.parseInt(key), tag.getInt(key));
            } catch (NumberFormatException ignored) {
                // Not a faction entry.
            }
        }
    }
}
