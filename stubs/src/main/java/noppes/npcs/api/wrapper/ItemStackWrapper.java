// Stand-in for CustomNPCs' item stack wrapper: holds the wrapped stack.
package noppes.npcs.api.wrapper;

import net.minecraft.world.item.ItemStack;
import noppes.npcs.api.item.IItemStack;

public class ItemStackWrapper implements IItemStack {
    private final ItemStack stack;

    public ItemStackWrapper(ItemStack stack) {
        this.stack = stack == null ? ItemStack.EMPTY : stack;
    }

    @Override
    public ItemStack getMCItemStack() {
        return stack;
    }
}
