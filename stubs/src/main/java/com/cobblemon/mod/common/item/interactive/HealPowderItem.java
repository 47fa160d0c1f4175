// Stand-in for Cobblemon's HealPowderItem: the item class, without use behaviour here.
package com.cobblemon.mod.common.item.interactive;

import net.minecraft.world.item.Item;

public class HealPowderItem extends Item {
    public HealPowderItem(Item.Properties properties) {
        super(properties);
    }
}
