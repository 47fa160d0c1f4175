package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.quest.QuestBlueprintGraph;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final List<StyledButton> buttons = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<PanelRow> rows = new ArrayList<>();
    private final List<ObjectiveRow> objectiveRows = new ArrayList<>();
    private final List<ValueRow> rewardRows = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    /**
     * Identity sets, because Gson JsonObject equality compares contents: a duplicated objective
     * equals its source, but each must be checked on its own.
     */
    private final Set<JsonElement> checkedObjectives = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Identity-keyed for the same reason as checkedObjectives, so equal-looking rewards are
     * checked separately.
     */
    private final Set<JsonElement> checkedRewards = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean treeClipboardFocus = true;
    private QuestEditorLayout layout;
    private Page page = Page.INFO;
    private int selectedActionIndex;
    private int workspaceScroll;
    private int rewardScroll;
    private int actionScroll;
    private int detailScroll;
    private EditorListScrollbar.Geometry objectiveScrollbar;
    private EditorListScrollbar.Geometry rewardScrollbar;

    private int workspaceTabRows = 1;
    private double blueprintZoom = 1.0D;
    private QuestEditorLayout.Rect blueprintCanvas;
    private QuestEditorLayout.Rect blueprintDetail;

    @Environment(EnvType.CLIENT)
	private enum Page {
        INFO("tab.info", "Info"),
        OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"),
        BLUEPRINT("tab.blueprint", "Blueprint");

        final String key;
        final String fallback;

        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
	private record Label(int x, int y, String text, int color, boolean overlay) {
    }

    @Environment(EnvType.CLIENT)
	private record PanelRow(int x, int y, int width, int height, String label, boolean selected, boolean header, int color, boolean overlay) {
    }

    @Environment(EnvType.CLIENT)
	private record ObjectiveEntry(JsonObject value, int depth) {
    }

    @Environment(EnvType.CLIENT)
	private record ObjectiveRow(int x, int y, int width, int height, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
	private record ValueRow(int x, int y, int width, int height, int index, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
	private record BlueprintCard(int x, int y, int width, int height, String questId, String title, String summary, boolean selected) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private void buildWorkspace() {
        QuestEditorLayout.Rect header = layout.context;
        int gap = 4;
        int available = header.width() - 24;
        // The tab strip sits on the header's bottom edge and grows upward 24 pixels per row, plus
        // a 4-pixel margin.
        int tabY = header.bottom() - workspaceTabRows * 24 - 4;
        List<Page> pages = availablePages();
        // One row holds every page side by side. Two rows hold at most three per row, so a fourth
        // page wraps to row 1.
        int columns = workspaceTabRows == 1 ? pages.size() : Math.min(3, pages.size());
        // availablePages never returns an empty list, so columns is at least 1 and the division is
        // defined.
        int fluidWidth = (available - gap * (columns - 1)) / columns;
        int tabWidth = Math.min(180, fluidWidth);
        for (int index = 0; index < pages.size(); index++) {
            Page value = pages.get(index);
            Page next = value;
            int row = index / columns;
            int column = index % columns;
            addButton(
                    header.x() + 12 + column * (tabWidth + gap),
                    tabY + row * 24,
                    tabWidth,
                    q(value.key, value.fallback),
                    ignored -> switchPage(next),
                    value == page,
                    true);
            // The style is keyed to the button just added, so this must directly follow addButton,
            // which leaves it last in buttons.
            formStyles.put(buttons.get(buttons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, value == page));
        }

        // BLUEPRINT adds only the tabs here. buildBlueprintPage lays that page out over the root
        // area instead of the workspace.
        switch (page) {
            case INFO -> buildInfoPage();
            case OBJECTIVES -> buildObjectivesPage();
            case REWARDS -> buildRewardsPage();
            case ACTIONS -> buildActionsPage();
            default -> {
            }
        }
    }

    private int calculateWorkspaceTabRows(int headerWidth) {
        int gap = 4;
        // Starting at -gap counts n-1 gaps for n tabs. Four 72-pixel tabs need 4*76-4 = 300, so
        // one row fits when headerWidth is at least 324.
        int required = -gap;
        for (Page value : availablePages()) {
            required += Math.max(72, font.width(q(value.key, value.fallback)) + 16) + gap;
        }
        return required <= headerWidth - 24 ? 1 : 2;
    }

    private List<Page> availablePages() {
        // Every list starts with INFO, so INFO is always valid as the fallback page.
        return switch (session.selectionKind()) {
            case PACK -> List.of(Page.INFO);
            case CHAPTER -> List.of(Page.INFO, Page.BLUEPRINT);
            case QUEST, OBJECTIVE, REWARD, ACTION -> List.of(Page.INFO, Page.OBJECTIVES, Page.REWARDS, Page.ACTIONS);
        };
    }

    private void normalizePageForSelection() {
        // BLUEPRINT stays open while its chapter exists, even when availablePages no longer lists
        // it.
        if (page == Page.BLUEPRINT && session.document().chapter(session.chapterId()) != null) {
            return;
        }
        // Scroll offsets reset only when the page is forced back to INFO, because they belong to
        // the page being left.
        if (!availablePages().contains(page)) {
            page = Page.INFO;
            workspaceScroll = 0;
            rewardScroll = 0;
            actionScroll = 0;
            detailScroll = 0;
        }
    }

    private void buildBlueprintPage() {
        QuestEditorLayout.Rect root = layout.root;
        int headerY = root.y() + 10;
        labels.add(new Label(root.x() + 12, headerY, q("blueprint.title", "QUEST BLUEPRINT"), -7488513, false));
        String category = session.chapterId();
        labels.add(new Label(root.x() + 12, headerY + 18,
                q("blueprint.category", "Category") + ": " + (category.isBlank()
                        ? q("context.no_category", "No category selected") : category),
                DrmUiTextColors.primary(), false));
        labels.add(new Label(root.x() + 260, headerY + 18,
                q("blueprint.zoom", "Zoom") + ": " + Math.round(blueprintZoom * 100.0D) + "%",
                DrmUiTextColors.secondary(), false));
        addButton(root.right() - 104, root.y() + 8, 92, q("blueprint.back", "Back to Editor"), ignored -> switchPage(Page.INFO), false, true);

        int contentTop = root.y() + 42;
        int contentHeight = Math.max(120, root.bottom() - contentTop - 8);
        // The detail panel appears only when root is at least 720 wide. Its width is root/4 kept
        // within 260..310, so 1000 gives 260 and 1400 gives 310.
        int detailWidth = root.width() >= 720 ? Math.min(310, Math.max(260, root.width() / 4)) : 0;
        int detailGap = detailWidth > 0 ? 8 : 0;
        // The canvas is never narrower than 320, even if that runs past a narrow root.
        blueprintCanvas = new QuestEditorLayout.Rect(root.x() + 8, contentTop, Math.max(320, root.width() - detailWidth - detailGap - 16), contentHeight);
        blueprintDetail = detailWidth > 0
                ? new QuestEditorLayout.Rect(blueprintCanvas.right() + detailGap, contentTop, detailWidth, contentHeight)
                : null;

        // The graph is laid out in unzoomed units: an 800-pixel canvas at zoom 2.0 gives 400. The
        // size never drops below 1.
        QuestBlueprintGraph.Model graph = QuestBlueprintGraph.build(session.document(), category,
                Math.max(1, (int) Math.round(blueprintCanvas.width() / blueprintZoom)),
                Math.max(1, (int) Math.round(blueprintCanvas.height() / blueprintZoom)));
        for (QuestBlueprintGraph.Node node : graph.nodes()) {
            // Node sizes are scaled back to screen pixels, with a minimum card of 116x50 so text
            // stays readable at low zoom.
            int width = Math.max(116, (int) Math.round(node.width() * blueprintZoom));
            int height = Math.max(50, (int) Math.round(node.height() * blueprintZoom));
            // The outer max keeps the clamp range from inverting when a card is wider than the
            // canvas. Such a card is pinned to the left edge.
            int x = clamp(blueprintCanvas.x() + (int) Math.round(node.x() * blueprintZoom), blueprintCanvas.x(),
                    Math.max(blueprintCanvas.x(), blueprintCanvas.right() - width));
            // Same guard vertically: a card taller than the canvas is pinned to the top.
            int y = clamp(blueprintCanvas.y() + (int) Math.round(node.y() * blueprintZoom), blueprintCanvas.y(),
                    Math.max(blueprintCanvas.y(), blueprintCanvas.bottom() - height));
            String summary = q("inspector.objectives", "Objectives") + " " + node.objectiveCount()
                    + " / " + q("inspector.rewards", "Rewards") + " " + node.rewardCount();
            blueprintCards.add(new BlueprintCard(x, y, width, height, node.questId(), node.title(), summary,
                    node.questId().equals(session.questId())));
        }
        if (graph.nodes().isEmpty()) {
            labels.add(new Label(blueprintCanvas.x() + 18, blueprintCanvas.y() + 18,
                    q("blueprint.empty", "Add a quest node to this category to begin."), DrmUiTextColors.secondary(), false));
        }

        buildBlueprintDetail();
    }

    private void buildBlueprintDetail() {
        if (blueprintDetail == null) {
            return;
        }
        JsonObject quest = session.document().quest(session.questId());
        int x = blueprintDetail.x() + 12;
        int y = blueprintDetail.y() + 12;
        labels.add(new Label(x, y, q("blueprint.details", "NODE DETAILS"), -7488513, false));
        // Details show only when the selected quest belongs to the chapter on screen. Otherwise a
        // stale selection from another chapter shows the prompt instead.
        if (quest == null || !session.chapterId().equals(session.document().chapterIdForQuest(session.questId()))) {
            labels.add(new Label(x, y + 24, q("blueprint.select_node", "Select a quest node."), DrmUiTextColors.secondary(), false));
            return;
        }
        labels.add(new Label(x, y + 24, QuestJson.plainText(quest.get("title"), session.questId()), -920071, false));
        labels.add(new Label(x, y + 42, session.questId(), -6378560, false));
        labels.add(new Label(x, y + 70, q("inspector.objectives", "Objectives") + ": " + session.document().objectives(session.questId()).size(),
                DrmUiTextColors.primary(), false));
        labels.add(new Label(x, y + 88, q("inspector.rewards", "Rewards") + ": " + session.document().rewards(session.questId()).size(),
                DrmUiTextColors.primary(), false));
        // The dependency count is the length of prerequisites.quests. A missing object or array
        // counts through QuestJson's defaults.
        int dependencies = QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests").size();
        labels.add(new Label(x, y + 106, q("dependencies", "Dependencies") + ": " + dependencies,
                DrmUiTextColors.primary(), false));
        labels.add(new Label(x, y + 124, q("completion_mode", "Completion") + ": "
                + optionLabel(QuestJson.string(quest, "completionMode", "turn_in")), DrmUiTextColors.primary(), false));
        addButton(x, y + 154, Math.min(180, blueprintDetail.width() - 24), q("blueprint.edit_node", "Edit Node"),
                ignored -> switchPage(Page.INFO), false, true);
    }

    /**
     * The width fits the label plus 16 pixels of padding. The return value is the x for the next
     * action, 6 pixels further on.
     */
    private int listAction(int x, int y, String label, Runnable action, boolean enabled) {
        int width = font.width(label) + 16;
        addButton(x, y, width, label, b -> action.run(), false, enabled);
        return x + width + 6;
    }

    private void duplicateAction() {
        // Visible form fields are committed first, so the copy includes unsaved edits. A failed
        // commit or no selection aborts before any change.
        if (!commitVisibleFields() || selectedAction() == null) {
            return;
        }
        mutate("action.duplicate", () -> {
            JsonArray values = selectedActionArray();
            // deepCopy keeps the duplicate independent of its source. It is appended at the end,
            // and the selection moves to it.
            values.add(selectedAction().deepCopy());
            selectedActionIndex = values.size() - 1;
            session.selectAction();
        });
    }

    private void buildObjectivesPage() {
        QuestEditorLayout.Rect panel = layout.workspace;
        int top = workspaceContentTop();
        if (session.questId().isBlank()) {
            labels.add(new Label(panel.x() + 14, top + 12,
                    q("empty.quest_required", "Create a quest to add objectives."), DrmUiTextColors.secondary(), false));
            addButton(panel.x() + 14, top + 34, 132, q("empty.create_quest", "Create First Quest"),
                    ignored -> addQuest(), false, true);
            return;
        }

        int gap = 16;
        // The list takes a third of the panel, kept within 380..440.
        int listWidth = Math.min(440, Math.max(380, panel.width() / 3));
        int x = panel.x() + 10;
        // The tools start 30 pixels in, leaving room for the select-all check drawn at x.
        int toolsX = x + 30;
        toolsX = listAction(toolsX, top, q("reward.add", "Add"),
                this::addObjective, true);
        toolsX = listAction(toolsX, top, q("objective.group", "+ Objective Group"),
                this::addObjectiveGroup, true);
        // Duplicate needs a selected objective. Delete below needs at least one checked entry, not
        // a selection.
        toolsX = listAction(toolsX, top, q("tree.duplicate", "Duplicate"),
                this::duplicateObjective, !session.objectiveId().isBlank());
        listAction(toolsX, top, q("tree.delete", "Delete"),
                this::requestDeleteObjective, !checkedObjectives.isEmpty());
        int toolY = top;
        JsonObject root = session.document().objectiveRoot(session.questId());
        int listY = top + 28;
        List<ObjectiveEntry> entries = new ArrayList<>();
        // The tree is flattened depth-first into entries. Depth is kept for the label, and the
        // checks work on the flat list.
        collectObjectiveEntries(root, 0, entries);
        JsonArray allObjectives = new JsonArray();
        for (ObjectiveEntry entry : entries) {
            allObjectives.add(entry.value());
        }
        // Checks are pruned against the current entries before the select-all state is computed.
        retainChecks(checkedObjectives, allObjectives);
        addListCheck(x, toolY, allChecked(allObjectives, checkedObjectives), () -> {
            EditorListClipboard.toggleAll(allObjectives, checkedObjectives);
            // Using the list checks moves clipboard focus from the tree to the list.
            treeClipboardFocus = false;
        });
        int rowHeight = 22;
        // Every row takes the tallest wrapped label's height, so scrolling moves in whole, equal
        // rows.
        for (ObjectiveEntry entry : entries) {
            rowHeight = Math.max(rowHeight, wrappedRowHeight(objectiveLabel(entry), listWidth - 24));
        }
        // At least one row is shown even when the panel is shorter than a row.
        int visible = Math.max(1, (panel.bottom() - 10 - listY) / rowHeight);
        // Scroll clamps to entries minus visible: 10 entries with 4 visible allow offsets 0..6,
        // and fewer entries than rows give 0.
        workspaceScroll = clamp(workspaceScroll, 0, Math.max(0, entries.size() - visible));
        objectiveScrollbar = EditorListScrollbar.of(x, listY, listWidth, visible * rowHeight - 2,
                entries.size(), visible, workspaceScroll);
        // Rows narrow by 10 pixels when the scrollbar is shown so they don't overlap it.
        int objectiveRowWidth = objectiveScrollbar.visible() ? listWidth - 10 : listWidth;
        for (int row = 0; row < visible && workspaceScroll + row < entries.size(); row++) {
            ObjectiveEntry entry = entries.get(workspaceScroll + row);
            int y = listY + row * rowHeight;
            boolean active = QuestJson.string(entry.value(), "id", "").equals(session.objectiveId());
            String label = objectiveLabel(entry);
            objectiveRows.add(new ObjectiveRow(x, y, objectiveRowWidth, rowHeight - 2, entry.value()));
            rows.add(new PanelRow(x, y, objectiveRowWidth, rowHeight - 2, label, active, false,
                    active ? -5767312 : DrmUiTextColors.primary(), false));
        }
        if (entries.isEmpty()) {
            labels.add(new Label(x + 8, listY + 10, q("objective.empty", "No objectives. Add a leaf or group."),
                    DrmUiTextColors.secondary(), false));
        }

        QuestEditorLayout.Rect detail = new QuestEditorLayout.Rect(x + listWidth + gap, panel.y() + 6,
                Math.max(260, panel.right() - (x + listWidth + gap) - 10), panel.height() - 12);
        // The form origin moves up by detailScroll, so the inspector scrolls by offsetting where
        // fields start.
        FormBuilder builder = new FormBuilder(detail, detail.y() + 4 - detailScroll, true);
        buildObjectiveInspector(builder);
        updateDetailScroll(builder, detail);
    }

    private void buildRewardsPage() {
        QuestEditorLayout.Rect panel = layout.workspace;
        int top = workspaceContentTop();
        if (session.questId().isBlank()) {
            labels.add(new Label(panel.x() + 14, top + 12,
                    q("empty.quest_required", "Create a quest to add rewards and actions."), DrmUiTextColors.secondary(), false));
            addButton(panel.x() + 14, top + 34, 132, q("empty.create_quest", "Create First Quest"),
                    ignored -> addQuest(), false, true);
            return;
        }

        int gap = 16;
        int listWidth = Math.min(440, Math.max(380, panel.width() / 3));
        int x = panel.x() + 10;
        int rewardToolsY = top;
        int toolsX = x + 30;
        toolsX = listAction(toolsX, top, q("reward.add", "Add"),
                this::addReward, true);
        toolsX = listAction(toolsX, top, q("tree.duplicate", "Duplicate"),
                this::duplicateReward, !session.rewardId().isBlank());
        listAction(toolsX, top, q("tree.delete", "Delete"),
                this::requestDeleteReward, !checkedRewards.isEmpty());
        List<JsonObject> rewards = session.document().rewards(session.questId());
        JsonArray allRewards = new JsonArray();
        for (JsonObject value : rewards) {
            allRewards.add(value);
        }
        retainChecks(checkedRewards, allRewards);
        addListCheck(x, rewardToolsY, allChecked(allRewards, checkedRewards), () -> {
            EditorListClipboard.toggleAll(allRewards, checkedRewards);
            treeClipboardFocus = false;
        });
        int rewardY = top + 28;
        int rowHeight = 22;
        for (JsonObject reward : rewards) {
            // Rewards wrap 10 pixels narrower than objectives (34 versus 24) when the row height
            // is measured.
            rowHeight = Math.max(rowHeight, wrappedRowHeight(rewardLabel(reward), listWidth - 34));
        }
        int rewardVisible = Math.max(1, (panel.bottom() - 10 - rewardY) / rowHeight);
        rewardScroll = clamp(rewardScroll, 0, Math.max(0, rewards.size() - rewardVisible));
        rewardScrollbar = EditorListScrollbar.of(x, rewardY, listWidth, rewardVisible * rowHeight - 2,
                rewards.size(), rewardVisible, rewardScroll);
        int rewardRowWidth = rewardScrollbar.visible() ? listWidth - 10 : listWidth;
        for (int row = 0; row < rewardVisible && rewardScroll + row < rewards.size(); row++) {
            int index = rewardScroll + row;
            JsonObject reward = rewards.get(index);
            int y = rewardY + row * rowHeight;
            // A reward without an id is treated as "reward" for matching.
            String id = QuestJson.string(reward, "id", "reward");
            // Unlike objectives, a reward row highlights only while the selection kind is REWARD,
            // not merely when the ids match.
            boolean active = id.equals(session.rewardId())
                    && session.selectionKind() == QuestEditorSession.SelectionKind.REWARD;
            // index is the position in the full reward list, not the visible row, so it stays
            // correct when scrolled.
            rewardRows.add(new ValueRow(x, y, rewardRowWidth, rowHeight - 2, index, reward));
            rows.add(new PanelRow(x, y, rewardRowWidth, rowHeight - 2, rewardLabel(reward), active, false,
                    active ? -5767312 : DrmUiTextColors.primary(), false));
        }

        if (rewards.isEmpty()) {
            labels.add(new Label(x + 8, rewardY + 8,
                    q("reward.empty", "No rewards. Add one to configure it."), DrmUiTextColors.secondary(), false));
        }

        QuestEditorLayout.Rect detail = new QuestEditorLayout.Rect(x + listWidth + gap, panel.y() + 6,
                Math.max(260, panel.right() - (x + listWidth + gap) - 10), panel.height() - 12);
        FormBuilder builder = new FormBuilder(detail, detail.y() + 4 - detailScroll, true);
        // The inspector is built only for a reward selection. Otherwise the detail area shows a
        // hint.
        if (session.selectionKind() == QuestEditorSession.SelectionKind.REWARD) {
            buildRewardInspector(builder);
        } else {
            builder.note(q("rewards.select_reward_help", "Select a reward to edit it."), DrmUiTextColors.secondary());
        }
        updateDetailScroll(builder, detail);
    }
}
