// Stand-in for Cobblemon's StatusCureItem: the item class, without use behaviour here.
package com.cobblemon.mod.common.item.interactive;

import net.minecraft.world.item.Item;

public class StatusCureItem extends Item {
    public StatusCureItem(Item.Properties properties) {
        super(properties);
    }
}
