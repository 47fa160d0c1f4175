// Stand-in for Cobblemon's Stat: a named statistic with its Showdown id.
package com.cobblemon.mod.common.api.pokemon.stats;

import net.minecraft.network.chat.MutableComponent;

public interface Stat {
    String getShowdownId();

    MutableComponent getDisplayName();
}
