// Stand-in for CustomNPCs' item task: the stacks to bring and whether the player keeps them.
package noppes.npcs.quests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class QuestItem {
    public final List<ItemStack> items = new ArrayList<>();
    public boolean leaveItems;
}
