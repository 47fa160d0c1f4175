// Stand-in for CustomNPCs' DataInventory: an NPC's held items (0 main hand, 1 projectile, 2 off hand), armor and drops.
package noppes.npcs.entity.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import noppes.npcs.api.item.IItemStack;
import noppes.npcs.api.wrapper.ItemStackWrapper;

public class DataInventory {
    public final Map<Integer, ItemStack> weapons = new HashMap<>();
    public final Map<Integer, ItemStack> armor = new HashMap<>();
    public final Map<Integer, ItemStack> drops = new HashMap<>();
    public final Map<Integer, Float> dropchance = new HashMap<>();
    public int minExp;
    public int maxExp;
    public int lootMode;

    public IItemStack getRightHand() { return wrap(weapons.get(0)); }
    public void setRightHand(IItemStack item) { put(weapons, 0, item); }
    public IItemStack getProjectile() { return wrap(weapons.get(1)); }
    public void setProjectile(IItemStack item) { put(weapons, 1, item); }
    public IItemStack getLeftHand() { return wrap(weapons.get(2)); }
    public void setLeftHand(IItemStack item) { put(weapons, 2, item); }
    public IItemStack getArmor(int slot) { return wrap(armor.get(slot)); }
    public void setArmor(int slot, IItemStack item) { put(armor, slot, item); }
    public IItemStack getDropItem(int slot) { return wrap(drops.get(slot)); }
    public int getExpMin() { return minExp; }
    public int getExpMax() { return maxExp; }

    public void setExp(int min, int max) {
        this.minExp = Math.min(min, max);
        this.maxExp = Math.max(min, max);
    }

    /** An empty stack clears the slot and its chance. */
    public void setDropItem(int slot, IItemStack item, float chance) {
        put(drops, slot, item);
        if (drops.containsKey(slot)) {
            dropchance.put(slot, chance);
        } else {
            dropchance.remove(slot);
        }
    }

    private static IItemStack wrap(ItemStack stack) {
        return new ItemStackWrapper(stack == null ? ItemStack.EMPTY : stack);
    }

    private static void put(Map<Integer, ItemStack> map, int slot, IItemStack item) {
        ItemStack stack = item == null ? ItemStack.EMPTY : item.getMCItemStack();
        if (stack == null || stack.isEmpty()) {
            map.remove(slot);
        } else {
            map.put(slot, stack.copy());
        }
    }
}
