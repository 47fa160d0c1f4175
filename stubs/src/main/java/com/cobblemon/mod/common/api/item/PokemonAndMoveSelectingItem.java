// Stand-in for Cobblemon's PokemonAndMoveSelectingItem: an item used on a chosen Pokemon's chosen move.
package com.cobblemon.mod.common.api.item;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface PokemonAndMoveSelectingItem {
    BagItem getBagItem();

    /**
     * Only checks that the item can be used; Cobblemon's version also queues it as the actor's
     * forced action.
     */
    default boolean applyToBattlePokemon(ServerPlayer player, ItemStack stack, BattlePokemon battlePokemon, Move move) {
        BagItem item = getBagItem();
        return item != null && move != null && battlePokemon.getActor() != null
                && item.canUse(stack, battlePokemon.getActor().getBattle(), battlePokemon);
    }
}
