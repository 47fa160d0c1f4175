// Stand-in for Cobblemon's BagItem: an item's effect when used from the bag in battle.
package com.cobblemon.mod.common.item.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import net.minecraft.world.item.ItemStack;

public interface BagItem {
    /** Showdown's name for the item, e.g. "potion". */
    String getItemName();

    /** Whether the item would do something to the target now. */
    boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target);
}
