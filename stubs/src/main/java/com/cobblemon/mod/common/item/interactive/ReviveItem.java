// Stand-in for Cobblemon's ReviveItem: brings a fainted Pokemon back with part or all of its HP.
package com.cobblemon.mod.common.item.interactive;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Only the bag item exists here. Cobblemon's revive also revives fainted party members outside
 * battle.
 */
public class ReviveItem extends Item {
    private final boolean max;
    private final BagItem bagItem;

    public ReviveItem(Item.Properties properties, boolean max) {
        super(properties);
        this.max = max;
        this.bagItem = new BagItem() {
            @Override
            public String getItemName() {
                return ReviveItem.this.max ? "max_revive" : "revive";
            }

            @Override
            public boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target) {
                return target != null && target.getHealth() <= 0;
            }
        };
    }

    public BagItem getBagItem() {
        return bagItem;
    }
}
