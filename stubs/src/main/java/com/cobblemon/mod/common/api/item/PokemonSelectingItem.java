// Stand-in for Cobblemon's PokemonSelectingItem: an item used on a chosen Pokemon.
package com.cobblemon.mod.common.api.item;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface PokemonSelectingItem {
    /** The bag item used in battle, or null when the item cannot be used in battle. */
    BagItem getBagItem();

    /** Uses the stack on a battler from the bag; false when it is not used. */
    default boolean applyToBattlePokemon(ServerPlayer player, ItemStack stack, BattlePokemon battlePokemon) {
        BagItem item = getBagItem();
        return item != null && battlePokemon.getActor() != null
                && item.canUse(stack, battlePokemon.getActor().getBattle(), battlePokemon);
    }
}
