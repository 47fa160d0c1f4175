// Stand-in for CustomNPCs' ServerCloneController: saved NPC clones by tab (0..9) and name.
package noppes.npcs.controllers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class ServerCloneController {
    public static ServerCloneController Instance = new ServerCloneController();

    private final Map<Integer, Map<String, CompoundTag>> tabs = new TreeMap<>();

    /** Saves a copy of the NPC data under the name, replacing a clone of that name; returns the name. */
    public synchronized String addClone(CompoundTag nbt, String name, int tab) {
        tabs.computeIfAbsent(tab, ignored -> new LinkedHashMap<>()).put(name, nbt.copy());
        return name;
    }

    public synchronized List<String> getClones(int tab) {
        Map<String, CompoundTag> clones = tabs.get(tab);
        return clones == null ? List.of() : new ArrayList<>(clones.keySet());
    }

    /** A copy of the saved data, or null when there is no such clone. */
    public synchronized CompoundTag getCloneData(Player player, String name, int tab) {
        Map<String, CompoundTag> clones = tabs.get(tab);
        CompoundTag data = clones == null ? null : clones.get(name);
        return data == null ? null : data.copy();
    }
}
