// Stand-in for CustomNPCs' IItemStack: the scripting view of an item stack.
package noppes.npcs.api.item;

import net.minecraft.world.item.ItemStack;

public interface IItemStack {
    ItemStack getMCItemStack();
}
