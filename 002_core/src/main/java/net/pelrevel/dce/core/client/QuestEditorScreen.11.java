package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<PanelRow> rows = new ArrayList<>();
    private final List<ObjectiveRow> objectiveRows = new ArrayList<>();
    private final List<ValueRow> rewardRows = new ArrayList<>();
    private final List<ValueRow> actionRows = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    /**
     * These sets compare by identity, so two objectives with equal JSON are checked separately. A
     * JsonObject that is replaced in the document loses its check mark.
     */
    private final Set<JsonElement> checkedObjectives = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<JsonElement> checkedRewards = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<JsonElement> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean treeClipboardFocus = true;
    private final Set<String> expandedChapters = new LinkedHashSet<>();
    private final Set<String> externalSelection = new LinkedHashSet<>();
    private final Set<String> pickerSelection = new LinkedHashSet<>();
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private LoadSource loadSource = LoadSource.DRM;
    private String selectedPack = "";
    private int selectedActionIndex;
    private int workspaceScroll;
    private int rewardScroll;
    private int actionScroll;
    private int detailScroll;
    private boolean pickerMulti;
    private EditorListScrollbar.Geometry objectiveScrollbar;
    private EditorListScrollbar.Geometry rewardScrollbar;
    private EditorListScrollbar.Geometry actionScrollbar;
    private ListScrollTarget draggingListScrollbar = ListScrollTarget.NONE;
    private int listScrollbarGrab;
    private ValueListDrag draggingValueList = ValueListDrag.NONE;
    private int valueDragFromIndex = -1;
    private int valueDragTargetIndex = -1;
    private double valueDragStartX;
    private double valueDragStartY;
    private double valueDragGrabOffsetX;
    private double valueDragGrabOffsetY;
    private int valueDragWidth;
    private int valueDragHeight;
    private String valueDragLabel = "";
    private int valueDragColor = -1;
    private boolean valueDragMoved;
    private String draggingBlueprintQuest = "";
    private int blueprintDragOffsetX;
    private int blueprintDragOffsetY;
    private TreeKind draggingTreeKind;
    private String draggingTreeId = "";
    private String treeDropChapter = "";
    private int treeDropIndex = -1;

    @Environment(EnvType.CLIENT)
    private enum Page {
        INFO("tab.info", "Info"), OBJECTIVES("tab.objectives", "Objectives"), REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"), BLUEPRINT("tab.blueprint", "Blueprint");

        final String key;
        final String fallback;

        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Overlay {
        NONE, LOAD, LOAD_PREVIEW, SAVE_AS, PICKER, CONFIRM, TEXT_STYLE, TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private enum LoadSource {
        DRM, CUSTOM_NPCS
    }

    @Environment(EnvType.CLIENT)
    private enum ListScrollTarget {
        NONE, OBJECTIVE, REWARD, ACTION
    }

    @Environment(EnvType.CLIENT)
    private enum ValueListDrag {
        NONE, REWARD, ACTION
    }

    @Environment(EnvType.CLIENT)
    private enum TreeKind {
        PACK, CHAPTER, QUEST
    }

    @Environment(EnvType.CLIENT)
    private record PanelRow(int x, int y, int width, int height, String label, boolean selected, boolean header,
            int color, boolean overlay) {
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
    private record BlueprintCard(int x, int y, int width, int height, String questId, String title, String summary,
            boolean selected) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record PackEntry(String id, String title, String revision, int questCount) {
    }

    /**
     * The drag fields are copied into locals before clearTreeDrag resets them. Every path then
     * either mutates or calls init, so a cancelled drop still ends the same way.
     */
    private void applyTreeDrop() {
        TreeKind kind = draggingTreeKind;
        String id = draggingTreeId;
        String chapterId = treeDropChapter;
        int targetIndex = treeDropIndex;
        clearTreeDrag();
        if (kind == TreeKind.CHAPTER) {
            int current = chapterIds().indexOf(id);
            // A chapter dropped on its current index is not mutated.
            if (current >= 0 && current != targetIndex) {
                mutate("chapter.drag", () -> {
                    session.document().moveChapterTo(id, targetIndex);
                    session.selectChapter(id);
                });
            } else
                init();
        } else if (kind == TreeKind.QUEST && !chapterId.isBlank() && session.document().chapter(chapterId) != null) {
            String currentChapter = session.document().chapterIdForQuest(id);
            List<String> targetQuests = session.document().questIdsForChapter(chapterId);
            int currentIndex = currentChapter.equals(chapterId) ? targetQuests.indexOf(id) : -1;
            int finalIndex = clamp(targetIndex, 0, targetQuests.size());
            // When the quest is dropped lower in its own chapter, removing it first shifts the
            // later quests up one place. For example, current 2 and target 5 give a final slot of
            // 4. finalIndex is compared only to find a drop that leaves the quest where it was;
            // moveQuestTo receives the raw targetIndex.
            if (currentIndex >= 0 && currentIndex < finalIndex)
                finalIndex--;
            if (currentChapter.equals(chapterId) && currentIndex == finalIndex) {
                init();
                return;
            }
            mutate("quest.drag", () -> {
                session.document().moveQuestTo(id, chapterId, targetIndex);
                expandedChapters.add(chapterId);
                session.selectQuest(chapterId, id);
            });
        } else
            init();
    }

    private boolean handleListScrollbarClick(double mouseX, double mouseY) {
        if (page != Page.OBJECTIVES && page != Page.REWARDS && page != Page.ACTIONS)
            return false;
        if (page == Page.OBJECTIVES && objectiveScrollbar != null && objectiveScrollbar.contains(mouseX, mouseY)) {
            // The objective scrollbar drives workspaceScroll rather than a separate objective
            // field.
            draggingListScrollbar = ListScrollTarget.OBJECTIVE;
            // The grab offset is stored before updateListScrollbar, which reads it.
            listScrollbarGrab = objectiveScrollbar.grabOffset(mouseY);
            updateListScrollbar(mouseY);
            return true;
        }
        if (page == Page.REWARDS && rewardScrollbar != null && rewardScrollbar.contains(mouseX, mouseY)) {
            draggingListScrollbar = ListScrollTarget.REWARD;
            listScrollbarGrab = rewardScrollbar.grabOffset(mouseY);
            updateListScrollbar(mouseY);
            return true;
        }
        if (page == Page.ACTIONS && actionScrollbar != null && actionScrollbar.contains(mouseX, mouseY)) {
            draggingListScrollbar = ListScrollTarget.ACTION;
            listScrollbarGrab = actionScrollbar.grabOffset(mouseY);
            updateListScrollbar(mouseY);
            return true;
        }
        return false;
    }

    private void updateListScrollbar(double mouseY) {
        if (draggingListScrollbar == ListScrollTarget.OBJECTIVE && objectiveScrollbar != null) {
            int next = EditorListScrollbar.scrollFromMouse(objectiveScrollbar, mouseY, listScrollbarGrab);
            // init runs only when the scroll value actually changes, not on every drag
            // event.
            if (next != workspaceScroll) {
                workspaceScroll = next;
                init();
            }
        } else if (draggingListScrollbar == ListScrollTarget.REWARD && rewardScrollbar != null) {
            int next = EditorListScrollbar.scrollFromMouse(rewardScrollbar, mouseY, listScrollbarGrab);
            if (next != rewardScroll) {
                rewardScroll = next;
                init();
            }
        } else if (draggingListScrollbar == ListScrollTarget.ACTION && actionScrollbar != null) {
            int next = EditorListScrollbar.scrollFromMouse(actionScrollbar, mouseY, listScrollbarGrab);
            if (next != actionScroll) {
                actionScroll = next;
                init();
            }
        }
    }

    private boolean handleWorkspaceRows(double mouseX, double mouseY) {
        if (page == Page.BLUEPRINT) {
            BlueprintCard hit = null;
            // A selected card wins even where cards overlap. Otherwise the scan runs backwards, so
            // a later card in the list takes the click over an earlier one.
            for (BlueprintCard card : blueprintCards)
                if (card.selected() && card.contains(mouseX, mouseY))
                    hit = card;
            for (int index = blueprintCards.size() - 1; hit == null && index >= 0; index--)
                if (blueprintCards.get(index).contains(mouseX, mouseY))
                    hit = blueprintCards.get(index);
            if (hit != null) {
                // A refused commit still consumes the click, leaving the selection unchanged.
                if (!commitVisibleFields())
                    return true;
                session.selectQuest(session.document().chapterIdForQuest(hit.questId()), hit.questId());
                // The undo point is recorded once, on press. The drag handler later only calls
                // session.changed, so the whole move counts as one step.
                session.beforeMutation("blueprint.drag");
                draggingBlueprintQuest = hit.questId();
                blueprintDragOffsetX = (int) mouseX - hit.x();
                blueprintDragOffsetY = (int) mouseY - hit.y();
                detailScroll = 0;
                init();
                return true;
            }
        } else if (page == Page.OBJECTIVES) {
            for (ObjectiveRow row : objectiveRows)
                if (row.contains(mouseX, mouseY)) {
                    if (!commitVisibleFields())
                        return true;
                    treeClipboardFocus = false;
                    // The leftmost 26 pixels of a row act as its checkbox. add returns false when
                    // the value is already present, so a second click removes it.
                    if (mouseX < row.x() + 26) {
                        if (!checkedObjectives.add(row.value()))
                            checkedObjectives.remove(row.value());
                        init();
                        return true;
                    }
                    session.selectObjective(QuestJson.string(row.value(), "id", ""));
                    detailScroll = 0;
                    init();
                    return true;
                }
        } else if (page == Page.REWARDS) {
            for (ValueRow row : rewardRows)
                if (row.contains(mouseX, mouseY)) {
                    if (!commitVisibleFields())
                        return true;
                    treeClipboardFocus = false;
                    if (mouseX < row.x() + 26) {
                        if (!checkedRewards.add(row.value()))
                            checkedRewards.remove(row.value());
                        init();
                        return true;
                    }
                    session.selectReward(QuestJson.string(row.value(), "id", ""));
                    // A drag is armed on every press. It only takes effect after valueDragMoved
                    // passes the activation threshold, so a plain click just selects.
                    beginValueListDrag(ValueListDrag.REWARD, row.index(), mouseX, mouseY);
                    detailScroll = 0;
                    init();
                    return true;
                }
        } else if (page == Page.ACTIONS) {
            for (ValueRow row : actionRows)
                if (row.contains(mouseX, mouseY)) {
                    if (!commitVisibleFields())
                        return true;
                    treeClipboardFocus = false;
                    if (mouseX < row.x() + 26) {
                        if (!checkedActions.add(row.value()))
                            checkedActions.remove(row.value());
                        init();
                        return true;
                    }
                    // Actions are selected by list position, not by id.
                    selectedActionIndex = row.index();
                    session.selectAction();
                    beginValueListDrag(ValueListDrag.ACTION, row.index(), mouseX, mouseY);
                    detailScroll = 0;
                    init();
                    return true;
                }
        }
        return false;
    }

    private void beginValueListDrag(ValueListDrag kind, int index, double mouseX, double mouseY) {
        draggingValueList = kind;
        valueDragFromIndex = index;
        valueDragTargetIndex = index;
        valueDragStartX = mouseX;
        valueDragStartY = mouseY;
        List<ValueRow> sourceRows = kind == ValueListDrag.REWARD ? rewardRows : actionRows;
        ValueRow source = sourceRows.stream().filter(row -> row.index() == index).findFirst().orElse(null);
        valueDragGrabOffsetX = source == null ? 0 : mouseX - source.x();
        valueDragGrabOffsetY = source == null ? 0 : mouseY - source.y();
        // A fallback of 180 by 20 is used when the source row is not visible.
        valueDragWidth = source == null ? 180 : source.width();
        valueDragHeight = source == null ? 20 : source.height();
        // The matching panel row is found by identical bounds (overlay rows excluded), so the
        // ghost copies its label and color. Without a match it shows the 1-based index, e.g. "3"
        // for index 2.
        PanelRow visual = source == null ? null : rows.stream()
                .filter(value -> !value.overlay() && value.x() == source.x() && value.y() == source.y()
                        && value.width() == source.width() && value.height() == source.height())
                .findFirst().orElse(null);
        valueDragLabel = visual == null ? Integer.toString(index + 1) : visual.label();
        valueDragColor = visual == null ? -1 : visual.color();
        valueDragMoved = false;
    }

    private void clearValueListDrag() {
        draggingValueList = ValueListDrag.NONE;
        valueDragFromIndex = -1;
        valueDragTargetIndex = -1;
        valueDragStartX = 0;
        valueDragStartY = 0;
        valueDragGrabOffsetX = 0;
        valueDragGrabOffsetY = 0;
        valueDragWidth = 0;
        valueDragHeight = 0;
        valueDragLabel = "";
        valueDragColor = -1;
        valueDragMoved = false;
    }

    private void autoScrollValueList(double mouseY) {
        List<ValueRow> visibleRows = draggingValueList == ValueListDrag.REWARD ? rewardRows : actionRows;
        if (visibleRows.isEmpty())
            return;
        int top = visibleRows.get(0).y();
        int bottom = visibleRows.get(visibleRows.size() - 1).y() + visibleRows.get(visibleRows.size() - 1).height() + 2;
        if (draggingValueList == ValueListDrag.REWARD) {
            int total = session.document().rewards(session.questId()).size();
            int visible = visibleRows.size();
            // A pointer within 5 pixels of the first row's top, or of the last row's bottom plus
            // 2, scrolls one row per drag event.
            int next = rewardScroll + (mouseY < top + 5 ? -1 : mouseY > bottom - 5 ? 1 : 0);
            // For example, 12 rewards with 5 visible rows allow a scroll of 0 to 7. Math.max keeps
            // the range at 0 when everything fits.
            next = clamp(next, 0, Math.max(0, total - visible));
            if (next != rewardScroll) {
                rewardScroll = next;
                init();
            }
        } else if (draggingValueList == ValueListDrag.ACTION) {
            int total = selectedActionArray().size();
            int visible = visibleRows.size();
            int next = actionScroll + (mouseY < top + 5 ? -1 : mouseY > bottom - 5 ? 1 : 0);
            next = clamp(next, 0, Math.max(0, total - visible));
            if (next != actionScroll) {
                actionScroll = next;
                init();
            }
        }
    }

    private void updateValueListDrop(double mouseY) {
        List<ValueRow> visibleRows = draggingValueList == ValueListDrag.REWARD ? rewardRows : actionRows;
        int target = -1;
        for (ValueRow row : visibleRows) {
            // The first visible row is always taken, and each later row replaces it only once the
            // mouse reaches that row's vertical midpoint. A pointer above the list therefore
            // targets the top row. This relies on rows being stored top to bottom. With rows at y
            // 40 and 62, height 20, and the mouse at 55, the second midpoint is 72, so the target
            // is the first row.
            if (target >= 0 && !(mouseY >= row.y() + row.height() / 2.0))
                continue;
            target = row.index();
        }
        // With no visible rows the previous target is kept.
        if (target >= 0)
            valueDragTargetIndex = target;
    }

    private void finishValueListDrag() {
        ValueListDrag kind = draggingValueList;
        int from = valueDragFromIndex;
        int target = valueDragTargetIndex;
        // State is cleared before mutate runs, so a release always ends the drag even when nothing
        // moves.
        clearValueListDrag();
        if (from < 0 || target < 0 || from == target)
            return;
        if (kind == ValueListDrag.REWARD)
            mutate("reward.drag", () -> session.document().moveRewardTo(session.questId(), from, target));
        else if (kind == ValueListDrag.ACTION)
            mutate("action.drag", () -> {
                // Action reordering only applies to the "onTurnIn" list. The selection then
                // follows the moved action to its new index.
                session.document().moveAction(session.questId(), "onTurnIn", from, target);
                selectedActionIndex = target;
                session.selectAction();
            });
    }

    private boolean handleOverlayRows(double mouseX, double mouseY, int button) {
        if (button != 0)
            return false;
        EditorLabelList catalog = activeCompleteCatalog();
        if (catalog == null)
            return false;
        // The catalog gets the click first for its own parts. Only then is a row index resolved.
        if (catalog.mouseClicked(mouseX, mouseY, button))
            return true;
        int index = catalog.at(mouseX, mouseY);
        if (index < 0)
            return false;
        if (overlay == Overlay.LOAD) {
            // DRM packs are single-select. Custom NPC entries toggle in and out of a
            // multi-selection.
            if (loadSource == LoadSource.DRM) {
                List<PackEntry> values = filteredPacks();
                // A catalog index may lie beyond the filtered list, so it is bounds-checked.
                if (index < values.size())
                    selectedPack = values.get(index).id();
            } else {
                List<ExternalEntry> values = filteredExternalEntries();
                if (index < values.size()) {
                    String id = values.get(index).id();
                    if (!externalSelection.remove(id))
                        externalSelection.add(id);
                }
            }
            rebuildFlowViewport();
            return true;
        }
        if (overlay == Overlay.PICKER) {
            List<String> values = filteredPickerValues();
            if (index < values.size()) {
                String value = values.get(index);
                if (pickerMulti) {
                    if (!pickerSelection.remove(value))
                        pickerSelection.add(value);
                } else {
                    // In single mode a click replaces the whole selection.
                    pickerSelection.clear();
                    pickerSelection.add(value);
                }
            }
            rebuildFlowViewport();
            return true;
        }
        // In the preview, row clicks are consumed with no effect. Other overlays let them fall
        // through.
        return overlay == Overlay.LOAD_PREVIEW;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a request blocks editing, every drag is swallowed.
        if (requests.blocksEditing())
            return true;
        // The dropdown layer takes the raw mouseY. Everything after it works in coordinates
        // divided by renderScale.
        if (EditorDropdownLayer.drag(this, mouseY))
            return true;
        // The handler order sets priority. The first handler that claims the drag ends the call.
        double ex = mouseX / renderScale();
        double ey = mouseY / renderScale();
        if (overlay == Overlay.NONE && conditionsBounds != null
                && additionalConditionsPanel.drag(ex, ey, button))
            return true;
        for (MultiLineEditBox box : multilineFields.values())
            if (EditorMultilineScrollbar.dragged(box, ex, ey, button))
                return true;
        if (textAlignment.dragFlyout(ex, ey, button))
            return true;
        if (completeLabels.dragged(ex, ey, button))
            return true;
        if (overlay == Overlay.NONE && page != Page.BLUEPRINT && completeTreeRows.mouseDragged(ex, ey, button)) {
            rebuildFlowViewport();
            return true;
        }
        EditorLabelList catalog = activeCompleteCatalog();
        if (catalog != null && catalog.mouseDragged(ex, ey, button))
            return true;
        if (overlay == Overlay.NONE && completeCommandRows.mouseDragged(ex, ey, button))
            return true;
        if (button == 0 && draggingDetailScrollbar) {
            moveDetailFlowScroll(ey);
            return true;
        }
        if (button == 0 && resizingPanel != 0 && overlay == Overlay.NONE) {
            // Panel 1 is the tree, whose width is clamped to at least 200 and at most the layout
            // width minus 568. Panel 3 is the conditions panel. Anything else adjusts the info
            // split.
            if (resizingPanel == 1)
                treePanelWidth = clamp((int) (ex - resizeGrabOffset - layout.tree.x()), 200,
                        layout.width - 568);
            else if (resizingPanel == 3)
                conditionsPanelWidth = layout.conditionWidth((int) (layout.workspace.right() - 6 - ex
                        + resizeGrabOffset - 10.0));
            else {
                QuestEditorLayout.Split columns = infoSettingsColumns();
                int available = columns.primary().width() + columns.secondary().width();
                // The ratio is the grab point's offset from the primary column over both columns'
                // width, kept within 0.2 to 0.8. With x 100, width 600 and a grab point at 400, it
                // is 0.5.
                infoPanelRatio = Math.max(0.2, Math.min(0.8,
                        (ex - resizeGrabOffset - columns.primary().x()) / available));
            }
            init();
            return true;
        }
        if (button == 0 && draggingTreeKind != null && overlay == Overlay.NONE) {
            if (!draggingTree
                    && EditorListDragUi.activated(treeDragStartX, treeDragStartY, ex, ey))
                draggingTree = true;
            if (draggingTree) {
                autoScrollTree(ey);
                updateTreeDrop(ex, ey);
                return true;
            }
        }
        if (button == 0 && draggingLoadScrollbar && overlay != Overlay.NONE) {
            updateLoadScrollbar(ey);
            return true;
        }
        if (button == 0 && draggingListScrollbar != ListScrollTarget.NONE && overlay == Overlay.NONE) {
            updateListScrollbar(ey);
            return true;
        }
        if (button == 0 && draggingValueList != ValueListDrag.NONE && overlay == Overlay.NONE) {
            if (!valueDragMoved
                    && EditorListDragUi.activated(valueDragStartX, valueDragStartY, ex, ey))
                valueDragMoved = true;
            if (valueDragMoved) {
                autoScrollValueList(ey);
                updateValueListDrop(ey);
                return true;
            }
        }
        if (button == 0 && !draggingBlueprintQuest.isBlank() && page == Page.BLUEPRINT
                && overlay == Overlay.NONE && blueprintCanvas != null) {
            // The card size scales with zoom. At zoom 1.5 a card is 282 by 108.
            int cardWidth = (int) Math.round(188.0 * blueprintZoom);
            int cardHeight = (int) Math.round(72.0 * blueprintZoom);
            // The card is kept fully inside the canvas. Math.max stops the upper bound from
            // falling below the lower one when the canvas is smaller than a card.
            int screenX = clamp((int) ex - blueprintDragOffsetX, blueprintCanvas.x(),
                    Math.max(blueprintCanvas.x(), blueprintCanvas.right() - cardWidth));
            int screenY = clamp((int) ey - blueprintDragOffsetY, blueprintCanvas.y(),
                    Math.max(blueprintCanvas.y(), blueprintCanvas.bottom() - cardHeight));
            // Stored positions are unzoomed. A screen offset of 150 at zoom 1.5 is saved as 100.
            int relativeX = Math.max(0,
                    (int) Math.round((screenX - blueprintCanvas.x()) / blueprintZoom));
            int relativeY = Math.max(0,
                    (int) Math.round((screenY - blueprintCanvas.y()) / blueprintZoom));
            // The change is only marked and redrawn when setQuestPosition reports a new position.
            // The drag is consumed either way.
            if (session.document().setQuestPosition(draggingBlueprintQuest, relativeX, relativeY)) {
                session.changed();
                init();
            }
            return true;
        }
        GuiEventListener focused = focusedWidget();
        // The focused widget receives deltas scaled like the position.
        return focused != null && widgetAllowedForCurrentLayer(focused)
                && invokeMouseDragged(focused, ex, ey, button, dragX / renderScale(), dragY / renderScale());
    }
}
