// Stand-in for Cobblemon's BagItemLike: something that yields a bag item for a stack.
package com.cobblemon.mod.common.item.battle;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface BagItemLike {
    BagItem getBagItem(ItemStack stack);

    /** A player uses the stack on a battler; true when the item could be used. */
    default boolean handleInteraction(ServerPlayer player, BattlePokemon target, ItemStack stack) {
        BagItem item = getBagItem(stack);
        return item != null && target.getActor() != null && item.canUse(stack, target.getActor().getBattle(), target);
    }
}
