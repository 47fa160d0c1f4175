// Stand-in for Cobblemon's HeldItemManager: names a battler's held item for Showdown.
package com.cobblemon.mod.common.api.pokemon.helditem;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public interface HeldItemManager {
    /** The Showdown id of the held item, or null when the item means nothing in battle. */
    String showdownId(BattlePokemon pokemon);
}
