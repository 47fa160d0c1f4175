// Stand-in for Cobblemon's IVs: individual values (0-31) per permanent stat.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class IVs {
    public static final int MAX_VALUE = 31;

    private final Map<Stat, Integer> values = new HashMap<>();
    private final Map<Stat, Integer> hyperTrained = new HashMap<>();

    /** Random IVs for every permanent stat. */
    public static IVs createRandomIVs() {
        IVs ivs = new IVs();
        for (Stats stat : Stats.PERMANENT) ivs.set(stat, ThreadLocalRandom.current().nextInt(MAX_VALUE + 1));
        return ivs;
    }

    public void set(Stat stat, int value) {
        values.put(stat, Math.max(0, Math.min(MAX_VALUE, value)));
    }

    public Integer get(Stat stat) {
        return values.get(stat);
    }

    public int getOrDefault(Stat stat) {
        return values.getOrDefault(stat, 0);
    }

    /** The IV used for stat calculation: a hyper-trained value wins over the natural one. */
    public int getEffectiveBattleIV(Stat stat) {
        Integer trained = hyperTrained.get(stat);
        return trained != null ? trained : getOrDefault(stat);
    }

    public IVs copy() {
        IVs copy = new IVs();
        copy.values.putAll(values);
        copy.hyperTrained.putAll(hyperTrained);
        return copy;
    }

    Map<Stat, Integer> values() {
        return values;
    }
}
