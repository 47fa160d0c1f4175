// Stand-in for CustomNPCs' Faction: id, name, colour, point thresholds and hostile factions.
package noppes.npcs.controllers.data;

import java.util.HashSet;

/**
 * A plain holder: every field is public and mutable, and each getter returns its field with no
 * checks.
 */
public class Faction {
    public int id;
    public String name;
    public int color;
    public int defaultPoints;
    public int neutralPoints;
    public int friendlyPoints;
    public boolean hideFaction;
    public boolean getsAttacked;
    public HashSet<Integer> attackFactions = new HashSet<>();

    public Faction(int id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public int getColor() { return color; }
    public int getDefaultPoints() { return defaultPoints; }
    public boolean getIsHidden() { return hideFaction; }
    public boolean getAttackedByMobs() { return getsAttacked; }
}
