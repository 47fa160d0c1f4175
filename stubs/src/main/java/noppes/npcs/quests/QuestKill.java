// Stand-in for CustomNPCs' kill task: how many of each target (entity name or id) to kill.
package noppes.npcs.quests;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuestKill {
    public final Map<String, Integer> targets = new LinkedHashMap<>();
}
