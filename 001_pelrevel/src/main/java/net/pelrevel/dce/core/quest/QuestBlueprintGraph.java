/*
 * Computes the card layout of one quest chapter for a blueprint view. build places one fixed-size
 * card per quest id of the chapter, then adds a link for each prerequisite that also lies in that
 * chapter. Coordinates saved in the pack's questIndex win over a grid derived from the viewport
 * size. Model.node finds a card by quest id.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QuestBlueprintGraph {
    public static final int CARD_WIDTH = 188;
    public static final int CARD_HEIGHT = 72;
    private static final int COLUMN_GAP = 28;
    private static final int ROW_GAP = 26;

    private QuestBlueprintGraph() {}

    public record Node(String questId, String title, int x, int y, int width, int height,
                       int objectiveCount, int rewardCount, int dependencyCount) {}

    public record Link(String sourceQuestId, String destinationQuestId) {}

    public record Model(String categoryId, List<Node> nodes, List<Link> links) {
        public Node node(String questId) {
            // The id is normalized with localId before the linear search, so callers may pass a
            // raw id.
            String clean = QuestJson.localId(questId);
            for (Node node : nodes) if (node.questId().equals(clean)) return node;
            return null;
        }
    }

    /** Lays out the quest cards of a chapter, preferring persisted coordinates over the grid fallback. */
    public static Model build(QuestEditorDocument document, String rawCategoryId,
                              int viewportWidth, int viewportHeight) {
        String categoryId = QuestJson.localId(rawCategoryId);
        List<String> ids = document.questIdsForChapter(categoryId);
        Map<String, Node> nodes = new LinkedHashMap<>();
        JsonObject quests = QuestJson.object(document.pack(), "questIndex");
        // Example: viewportWidth 900 gives max(188, 868) / 216 = 4 columns; 10 quests then need
        // (10 + 3) / 4 = 3 rows.
        int columns = Math.max(1, Math.max(CARD_WIDTH, viewportWidth - 32) / (CARD_WIDTH + COLUMN_GAP));
        int rows = Math.max(1, (ids.size() + columns - 1) / columns);
        // The row gap shrinks to fit the viewport but stays between 8 and ROW_GAP. With
        // viewportHeight 300 and 3 rows, (264 - 216) / 2 = 24.
        int availableGap = rows <= 1 ? ROW_GAP :
                Math.max(8, Math.min(ROW_GAP, (Math.max(CARD_HEIGHT, viewportHeight - 36) - rows * CARD_HEIGHT)
                        / (rows - 1)));
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            JsonObject quest = document.quest(id);
            JsonObject layout = QuestJson.object(quests, id);
            // With 4 columns and a gap of 24, index 5 lands at column 1, row 1: x = 18 + 216 =
            // 234, y = 18 + 96 = 114.
            int fallbackX = 18 + index % columns * (CARD_WIDTH + COLUMN_GAP);
            int fallbackY = 18 + index / columns * (CARD_HEIGHT + availableGap);
            // Saved x and y override the grid and are clamped to be non-negative.
            int x = Math.max(0, QuestJson.integer(layout, "x", fallbackX));
            int y = Math.max(0, QuestJson.integer(layout, "y", fallbackY));
            String title = QuestJson.plainText(quest == null ? null : quest.get("title"), id);
            // A quest id with no quest data still gets a card, with zero counts.
            int objectives = quest == null ? 0 : document.objectives(id).size();
            int rewards = quest == null ? 0 : document.rewards(id).size();
            // Counts every listed prerequisite, including ones outside this chapter that get no
            // link.
            int dependencies = quest == null ? 0 : QuestJson.array(QuestJson.object(quest,
                    "prerequisites"), "quests").size();
            // A repeated id replaces the earlier node but keeps its original place in the map's
            // order.
            nodes.put(id, new Node(id, title, x, y, CARD_WIDTH, CARD_HEIGHT,
                    objectives, rewards, dependencies));
        }
        List<Link> links = new ArrayList<>();
        for (Node node : nodes.values()) {
            JsonObject quest = document.quest(node.questId());
            for (JsonElement element : QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests")) {
                try {
                    String source = QuestJson.localQuestId(element.getAsString());
                    // Prerequisites in other chapters, or entries that can't be read as a string,
                    // produce no link.
                    if (nodes.containsKey(source)) links.add(new Link(source, node.questId()));
                } catch (RuntimeException ignored) {}
            }
        }
        return new Model(categoryId, List.copyOf(nodes.values()), List.copyOf(links));
    }
}
