// Stand-in for CustomNPCs' QuestController: the server's quest categories by id.
package noppes.npcs.controllers;

import java.util.LinkedHashMap;
import java.util.Map;

import noppes.npcs.controllers.data.QuestCategory;

public class QuestController {
    public static QuestController instance = new QuestController();

    public final Map<Integer, QuestCategory> categories = new LinkedHashMap<>();
}
