// Stand-in for CustomNPCs' FactionController: the server's factions by id.
package noppes.npcs.controllers;

import java.util.LinkedHashMap;
import java.util.Map;

import noppes.npcs.controllers.data.Faction;

public class FactionController {
    public static FactionController instance = new FactionController();

    public final Map<Integer, Faction> factions = new LinkedHashMap<>();
    private int lastUsedId = -1;

    public Faction getFaction(int id) {
        return factions.get(id);
    }

    /** Case-insensitive; null when no faction has that name. */
    public Faction getFactionFromName(String name) {
        for (Faction faction : factions.values()) {
            if (faction.name != null && faction.name.equalsIgnoreCase(name)) {
                return faction;
            }
        }
        return null;
    }

    /** A new faction gets the next id after the highest in use. */
    public Faction create(String name, int color) {
        for (int id : factions.keySet()) {
            lastUsedId = Math.max(lastUsedId, id);
        }
        Faction faction = new Faction(++lastUsedId, name, color);
        factions.put(faction.id, faction);
        return faction;
    }

    public void saveFaction(Faction faction) {
        if (faction.id < 0) {
            faction.id = create(faction.name, faction.color).id;
        }
        factions.put(faction.id, faction);
    }

    public void delete(int id) {
        factions.remove(id);
        for (Faction faction : factions.values()) {
            faction.attackFactions.remove(id);
        }
    }
}
