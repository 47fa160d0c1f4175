// Stand-in for Cobblemon's EVs: effort values per permanent stat (each up to 252, 510 in total).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.HashMap;
import java.util.Map;

public class EVs {
    public static final int MAX_STAT_VALUE = 252;
    public static final int MAX_TOTAL_VALUE = 510;

    private final Map<Stat, Integer> values = new HashMap<>();

    /** Zero in every permanent stat. */
    public static EVs createEmpty() {
        EVs evs = new EVs();
        for (Stats stat : Stats.PERMANENT) evs.values.put(stat, 0);
        return evs;
    }

    /** Sets the value, clamped to 0-252 and to what the 510 total still allows. */
    public void set(Stat stat, int value) {
        int others = getTotal() - getOrDefault(stat);
        values.put(stat, Math.max(0, Math.min(Math.min(MAX_STAT_VALUE, value), MAX_TOTAL_VALUE - others)));
    }

    public Integer get(Stat stat) {
        return values.get(stat);
    }

    public int getOrDefault(Stat stat) {
        return values.getOrDefault(stat, 0);
    }

    public int getTotal() {
        return values.values().stream().mapToInt(Integer::intValue).sum();
    }

    public EVs copy() {
        EVs copy = new EVs();
        copy.values.putAll(values);
        return copy;
    }

    Map<Stat, Integer> values() {
        return values;
    }
}
