// Stand-in for CustomNPCs' QuestCategory: id, title and its quests by id.
package noppes.npcs.controllers.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuestCategory {
    public int id;
    public String title;
    public final Map<Integer, Quest> quests = new LinkedHashMap<>();

    public QuestCategory(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
