// Stand-in for Cobblemon's ElixirItem: the item class, without use behaviour here.
package com.cobblemon.mod.common.item.interactive;

import net.minecraft.world.item.Item;

public class ElixirItem extends Item {
    public ElixirItem(Item.Properties properties) {
        super(properties);
    }
}
