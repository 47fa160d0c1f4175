// Stand-in for Cobblemon's DamageCategory: physical, special or status.
package com.cobblemon.mod.common.api.moves.categories;

import net.minecraft.network.chat.MutableComponent;

public interface DamageCategory {
    String getName();

    MutableComponent getDisplayName();
}
