// Stand-in for Cobblemon's Nature: a name and the stats it raises and lowers by ten percent.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import net.minecraft.resources.ResourceLocation;

public class Nature {
    private final ResourceLocation name;
    private final String displayName;
    private final Stat increasedStat;
    private final Stat decreasedStat;

    public Nature(ResourceLocation name, String displayName, Stat increasedStat, Stat decreasedStat) {
        this.name = name;
        this.displayName = displayName;
        this.increasedStat = increasedStat;
        this.decreasedStat = decreasedStat;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Stat getIncreasedStat() {
        return increasedStat;
    }

    public Stat getDecreasedStat() {
        return decreasedStat;
    }

    /** The multiplier this nature applies to the given stat: 1.1, 0.9 or 1. */
    public double modifier(Stat stat) {
        if (increasedStat == decreasedStat) return 1.0;
        if (stat == increasedStat) return 1.1;
        if (stat == decreasedStat) return 0.9;
        return 1.0;
    }
}
