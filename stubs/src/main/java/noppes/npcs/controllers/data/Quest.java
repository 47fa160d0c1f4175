// Stand-in for CustomNPCs' Quest: texts, task kind and task data, rewards, chain and repeat settings.
package noppes.npcs.controllers.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Quest {
    public int id;
    public String title = "";
    public String logText = "";
    /** Task kind: item, kill, area_kill, dialog, location, manual. */
    public String type = "item";
    /** The task's own data, e.g. a {@link noppes.npcs.quests.QuestItem} or {@link noppes.npcs.quests.QuestKill}. */
    public Object questInterface;
    public int rewardExp;
    public final List<ItemStack> rewardItems = new ArrayList<>();
    public String command = "";
    public int nextQuestid = -1;
    public String completion = "npc";
    public String repeat = "none";

    public Quest(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
