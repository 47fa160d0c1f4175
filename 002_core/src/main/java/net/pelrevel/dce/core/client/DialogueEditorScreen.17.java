package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Dialogue editor screen. Mouse input is tried in a fixed order, so a handler earlier in a chain
 * takes the event before any widget or row below it.
 */
@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private int sidebarWidthPreference;
    private boolean draggingSidebarResize;
    private int sidebarResizeGrabOffsetX;
    private boolean sidebarResizeHasPendingNodeName;
    /**
     * Holds the node-name field value read when a sidebar resize begins. It is only meaningful
     * while sidebarResizeHasPendingNodeName is true, and is reset to empty on release.
     */
    private String sidebarResizePendingNodeName = "";

    @Environment(EnvType.CLIENT)
    private static final class Layout {
        /**
         * Screen-space frame for one layout pass. The sidebar's right edge is at left + 8 +
         * sidebarWidth.
         */
        final int left; final int top; final int width; final int height; final int sidebarWidth; final int mainX; final int mainWidth;
        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left; this.top = top; this.width = width; this.height = height; this.sidebarWidth = sidebarWidth; this.mainX = mainX; this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class NodeRow {
        int x; int y; int width; int height; final int index; final String name; final boolean active;
        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.index = index; this.name = name == null ? "" : name; this.active = active;
        }
        /**
         * Both edges are inclusive, so a row with x 10 and width 20 takes clicks from 10 to 30.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RouteRow {
        int x; int y; int width; int height; final int index; final boolean active;
        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.index = index; this.active = active;
        }
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
        boolean deleteContains(double mouseX, double mouseY) { return false; }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintCard {
        int x; int y; final int width; final int height; int worldX; int worldY; final String name; final boolean active; final String title; final String meta; final String text; final String detail;
        BlueprintCard(int x, int y, int width, int height, int worldX, int worldY, String name, boolean active, String title, String meta, String text, String detail) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.worldX = worldX; this.worldY = worldY; this.name = name; this.active = active; this.title = title; this.meta = meta; this.text = text; this.detail = detail;
        }
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
        /**
         * Integer division rounds down, so a card 121 wide at x 0 has its center at 60.
         */
        int centerX() { return x + width / 2; }
        int centerY() { return y + height / 2; }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x; int y; int width; int height;
        BlueprintRect(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }
        boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height; }
    }

    private final DialogueDocument draft;
    private final List<BlueprintCard> blueprintCards = new ArrayList<BlueprintCard>();
    private final List<NodeRow> nodeRows = new ArrayList<NodeRow>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<RouteRow>();
    private final List<ChoiceRow> choiceRows = new ArrayList<ChoiceRow>();
    private final Map<String, EditBox> boxes = new HashMap<String, EditBox>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<String, MultiLineEditBox>();

    private BlueprintRect blueprintGraphRect;
    private BlueprintRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private boolean draggingChoicePulsePalette;
    private boolean draggingNodeTextSelection;
    /**
     * A linked set, so selected node names keep the order in which they were added.
     */
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<String>();
    private boolean draggingNodeSelection;
    private String clipboardList = "";
    private int page;
    private int choiceIndex, routeIndex;

    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private String draggingBlueprintName = "";
    private boolean blueprintDragMoved;
    private String draggingListType = "";
    private boolean draggingPageScrollbar;
    private int pageScrollbarGrabOffsetY;
    private boolean setsCollapsed;

    private double blueprintZoom = 1.0;
    private double draggingBlueprintOffsetX;
    private double draggingBlueprintOffsetY;

    /**
     * Every check below uses editor coordinates, except the node text drag, which also receives
     * the raw position.
     */
    private boolean handleMouseClicked(double rawMouseX, double rawMouseY, int button) {
        double mouseX = toEditorMouse(rawMouseX), mouseY = toEditorMouse(rawMouseY);
        if (completeClick(mouseX, mouseY, button)) return true;
        // While the alignment flyout is open, it decides the click alone, even when it declines
        // it.
        if (textAlignment.isOpen()) return textAlignment.clickFlyout(mouseX, mouseY, button);
        if (textAlignment.clickButton(mouseX, mouseY, button, this.editorWidth(), this.editorHeight())) { textStyleRect = null; return true; }
        if (button == 1 && openNodeTextStyleMenu(mouseX, mouseY)) return true;
        if (handleTextStyleMenuClick(mouseX, mouseY, button)) return true;
        if (button == 0 && handleOverlayClick(mouseX, mouseY)) return true;
        if (handleCommandSuggestionMouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0 && beginNodeTextSelectionDrag(rawMouseX, rawMouseY, mouseX, mouseY)) return true;

        Layout l = this.layout();
        boolean contentPointer = insideContentBody(mouseX, mouseY, l);
        if (button == 0 && updateChoicePulsePalette(mouseX, mouseY)) { draggingChoicePulsePalette = true; return true; }
        // Resizing is offered only outside the blueprint page and while the sidebar is expanded.
        if (button == 0 && page != 6 && !setsCollapsed && sidebarResizeRect(l).contains(mouseX, mouseY)) {
            // The pending node name is read before syncVisibleFields runs, so the value captured
            // is the one shown at the press.
            EditBox pendingNode = boxes.get("nodeName");
            sidebarResizeHasPendingNodeName = pendingNode != null;
            sidebarResizePendingNodeName = pendingNode == null ? "" : field("nodeName");
            syncVisibleFields();
            // This keeps the pointer's offset from the sidebar edge, so the edge does not jump to
            // the pointer. For example, a press at 215 with the edge at 8 + 8 + 200 = 216 stores
            // -1.
            sidebarResizeGrabOffsetX = (int) Math.round(mouseX) - (l.left + 8 + l.sidebarWidth);
            draggingSidebarResize = true;
            return true;
        }
        if (button == 0 && beginNodeSelectionDrag(mouseX, mouseY)) return true;
        if (button == 0 && handleNodeRowClick(mouseX, mouseY)) return true;
        if (button == 0 && pageScrollbarContains(mouseX, mouseY, l)) { pageScrollbarGrabOffsetY = pageScrollbarGrabOffset(mouseY, l); draggingPageScrollbar = true; updatePageScrollbarDrag(mouseY); return true; }
        if (button == 0 && handleRouteRowClick(mouseX, mouseY)) return true;
        if (button == 0 && handleChoiceRowClick(mouseX, mouseY)) return true;
        if (button == 0 && handleConditionRowClick(mouseX, mouseY)) return true;
        if (button == 0 && handleActionRowClick(mouseX, mouseY)) return true;
        if (button == 0 && page == 6) {
            // Topmost card first
            for (int i = blueprintCards.size() - 1; i >= 0; i--) {
                BlueprintCard card = blueprintCards.get(i);
                if (card.contains(mouseX, mouseY)) {
                    syncVisibleFields();
                    selectedNodeNames.clear();
                    // A press on a card makes it current at once, before any drag starts.
                    draft.root().addProperty("current", card.name);
                    resetNestedSelection();
                    draggingBlueprintName = card.name;
                    // The grab offset is kept in world units, so it stays valid when a drag
                    // changes the card's screen position.
                    draggingBlueprintOffsetX = blueprintWorldX(mouseX) - card.worldX;
                    draggingBlueprintOffsetY = blueprintWorldY(mouseY) - card.worldY;
                    blueprintDragMoved = false;
                    return true;
                }
            }
        }
        for (GuiEventListener child : this.children()) {
            // Scrollable widgets only get the click when the pointer is inside the content body.
            if (isScrollableWidget(child, l) && !contentPointer) continue;
            // Focus goes only to the child that accepted the click.
            if (completeAllows(child, mouseX, mouseY) && invokeMouseClicked(child, mouseX, mouseY, button)) { invokeFocus(child); return true; }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double rawMouseX, double rawMouseY, int button, double rawDeltaX, double rawDeltaY) {
        // An open dropdown layer takes every drag first.
        if (EditorDropdownLayer.drag(this, rawMouseY)) return true;
        return handleMouseDragged(rawMouseX, rawMouseY, button, rawDeltaX, rawDeltaY);
    }

    private boolean handleMouseDragged(double rawMouseX, double rawMouseY, int button, double rawDeltaX, double rawDeltaY) {
        double mouseX = toEditorMouse(rawMouseX), mouseY = toEditorMouse(rawMouseY);
        for (MultiLineEditBox box : multilineBoxes.values()) if (EditorMultilineScrollbar.dragged(box, mouseX, mouseY, button)) return true;
        if (textAlignment.dragFlyout(mouseX, mouseY, button)) return true;
        if (completeDrag(mouseX, mouseY, button)) return true;
        if (button == 0 && draggingChoicePulsePalette) { updateChoicePulsePalette(mouseX, mouseY); return true; }
        // The deltas come from mapping both end points to editor coordinates, not from scaling the
        // raw delta.
        double deltaX = toEditorMouse(rawMouseX + rawDeltaX) - mouseX, deltaY = toEditorMouse(rawMouseY + rawDeltaY) - mouseY;
        if (button == 0 && draggingSidebarResize) { updateSidebarResize(mouseX, false); return true; }
        if (button == 0 && draggingNodeSelection) { updateNodeSelectionDrag(mouseX, mouseY); return true; }
        if (button == 0 && !draggingListType.isBlank()) { updateListDrag(mouseX, mouseY); return true; }
        if (button == 0 && updateTextStylePaletteFromMouse(mouseX, mouseY)) return true;
        if (button == 0 && draggingNodeTextSelection) {
            MultiLineEditBox box = multilineBoxes.get("nodeText");
            boolean dragged = box != null && invokeMouseDragged(box, mouseX, mouseY, button, deltaX, deltaY);
            // The drag counts as consumed whenever the node text box exists, even if the box
            // declines it.
            return dragged || box != null;
        }
        if (button == 0 && draggingSelectScrollbar) { updateSelectFlyoutScrollbarDrag(mouseY); return true; }
        if (button == 0 && draggingFileFlyoutScrollbar) { updateFileFlyoutScrollbarDrag(mouseY); return true; }
        if (button == 0 && draggingPageScrollbar) { updatePageScrollbarDrag(mouseY); return true; }
        if (button == 0 && page == 6 && !draggingBlueprintName.isBlank()) {
            BlueprintCard active = null;
            for (BlueprintCard card : blueprintCards) if (card.name.equals(draggingBlueprintName)) { active = card; break; }
            if (active == null) return false;
            // This fallback, used before the graph has been laid out, insets the layout by 18 on
            // the sides, 74 at the top and 18 at the bottom.
            BlueprintRect graph = blueprintGraphRect == null
                    ? new BlueprintRect(this.layout().left + 18, this.layout().top + 74, this.layout().width - 36, this.layout().height - 92)
                    : blueprintGraphRect;
            // Converts the card's on-screen size back to world units, with zoom floored at 0.05.
            // For example, a card 120 wide at zoom 2.0 spans 60.
            int baseWidth = Math.max(1, (int) Math.round(active.width / Math.max(0.05, blueprintZoom)));
            int baseHeight = Math.max(1, (int) Math.round(active.height / Math.max(0.05, blueprintZoom)));
            // The card is kept 6 from the left, right and bottom edges and 8 from the top edge of
            // the graph.
            int minX = graph.x + 6;
            int minY = graph.y + 8;
            int maxX = graph.x + blueprintWorldSpan(graph.width) - baseWidth - 6;
            int maxY = graph.y + blueprintWorldSpan(graph.height) - baseHeight - 6;
            // The maximum is raised to the minimum, so when the graph is too small the card is
            // pinned to the top-left margin and clamp never gets an inverted range.
            int worldX = clamp((int) Math.round(blueprintWorldX(mouseX) - draggingBlueprintOffsetX), minX, Math.max(minX, maxX));
            int worldY = clamp((int) Math.round(blueprintWorldY(mouseY) - draggingBlueprintOffsetY), minY, Math.max(minY, maxY));
            active.worldX = worldX;
            active.worldY = worldY;
            active.x = blueprintScreenX(worldX);
            active.y = blueprintScreenY(worldY);
            // The position is stored on every drag step, not only on release.
            storeBlueprintPosition(active.name, worldX, worldY);
            blueprintDragMoved = true;
            return true;
        }
        Layout l = this.layout();
        boolean contentPointer = insideContentBody(mouseX, mouseY, l);
        for (GuiEventListener child : this.children()) {
            if (isScrollableWidget(child, l) && !contentPointer) continue;
            if (completeAllows(child, mouseX, mouseY)
                    && invokeMouseDragged(child, mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double rawMouseX, double rawMouseY, int button) {
        // The dropdown layer takes the release before any other release handling.
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(rawMouseX, rawMouseY, button);
    }

    private boolean handleMouseReleased(double rawMouseX, double rawMouseY, int button) {
        boolean editedMultiline = false;
        // This uses |= and not ||, so every multiline box is told about the release, even after
        // one has already handled it.
        for (MultiLineEditBox box : multilineBoxes.values()) editedMultiline |= EditorMultilineScrollbar.released(box, button);
        if (editedMultiline) return true;
        if (button == 0 && draggingChoicePulsePalette) { draggingChoicePulsePalette = false; return true; }
        double mouseX = toEditorMouse(rawMouseX), mouseY = toEditorMouse(rawMouseY);
        if (textAlignment.releaseFlyout(button)) return true;
        if (completeRelease(button)) return true;
        if (button == 0 && draggingSidebarResize) {
            updateSidebarResize(mouseX, true);
            draggingSidebarResize = false;
            sidebarResizeGrabOffsetX = 0;
            sidebarResizeHasPendingNodeName = false;
            sidebarResizePendingNodeName = "";
            try {
                // If saving fails, only a status message is shown. The new width stays in effect
                // for this session.
                DialogueEditorUiState.saveSidebarWidth(this.gameDirectory(), sidebarWidthPreference);
            } catch (IOException ignored) {
                this.showStatus(DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue.sidebar_save_failed", "Could not save dialogue sidebar width."));
            }
            return true;
        }
        if (button == 0 && draggingNodeSelection) { updateNodeSelectionDrag(mouseX, mouseY); finishNodeSelectionDrag(); return true; }
        if (button == 0 && !draggingListType.isBlank()) { updateListDrag(mouseX, mouseY); finishListDrag(); return true; }
        if (button == 0 && draggingNodeTextSelection) {
            MultiLineEditBox box = multilineBoxes.get("nodeText");
            boolean released = box != null && invokeMouseReleased(box, mouseX, mouseY, button);
            draggingNodeTextSelection = false;
            // The text-drag flag is cleared even when the box is gone, and the release is consumed
            // whenever the box exists.
            return released || box != null;
        }
        if (button == 0 && draggingSelectScrollbar) { draggingSelectScrollbar = false; selectScrollbarGrabOffsetY = 0; return true; }
        if (button == 0 && draggingFileFlyoutScrollbar) { draggingFileFlyoutScrollbar = false; fileFlyoutScrollbarGrabOffsetY = 0; return true; }
        if (button == 0 && draggingPageScrollbar) { draggingPageScrollbar = false; pageScrollbarGrabOffsetY = 0; return true; }
        if (button == 0 && page == 6 && !draggingBlueprintName.isBlank()) {
            String released = draggingBlueprintName;
            draggingBlueprintName = "";
            // The card is made current again only for a plain click. A press that moved the card
            // does not set it a second time.
            if (!blueprintDragMoved) {
                draft.root().addProperty("current", released);
            }
            blueprintDragMoved = false;
            // The blueprint page is reopened after every card release, whether or not the card
            // moved.
            reopen(6);
            return true;
        }
        Layout l = this.layout();
        boolean contentPointer = insideContentBody(mouseX, mouseY, l);
        for (GuiEventListener child : this.children()) {
            if (isScrollableWidget(child, l) && !contentPointer) continue;
            if (invokeMouseReleased(child, mouseX, mouseY, button)) return true;
        }
        return false;
    }

    private boolean handleNodeRowClick(double mouseX, double mouseY) {
        // Node rows ignore clicks while the sidebar is collapsed or a modal overlay is shown.
        if (setsCollapsed || hasModalOverlay()) return false;
        for (NodeRow row : nodeRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                // The visible fields are synced before "current" changes, so the edits go to the
                // node that is still current.
                syncVisibleFields();
                selectedNodeNames.clear();
                draft.root().addProperty("current", row.name);
                resetNestedSelection();
                beginListDrag("node", "", row.index, mouseX, mouseY);
                this.init();
                return true;
            }
        }
        return false;
    }

    private boolean handleChoiceRowClick(double mouseX, double mouseY) {
        if (page != 3) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (ChoiceRow row : choiceRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                clipboardList = "choice";
                syncVisibleFields();
                // The leftmost 28 px of a row toggle its check box
                if (mouseX < row.x + 28) {
                    // The checked state is toggled on the JSON element at row.index. The rows must
                    // match the current choice array, or get throws.
                    checkedRows.toggle(DialogueDocument.array(currentNode(), "choice").get(row.index));
                    // Toggling a check box never starts a drag and never changes choiceIndex.
                    this.init(); return true;
                }
                choiceIndex = row.index;
                beginListDrag("choice", "", row.index, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private boolean handleRouteRowClick(double mouseX, double mouseY) {
        if (page != 2) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (RouteRow row : routeRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                clipboardList = "route";
                syncVisibleFields();
                if (mouseX < row.x + 28) {
                    checkedRows.toggle(DialogueDocument.array(currentNode(), "routes").get(row.index));
                    this.init(); return true;
                }
                routeIndex = row.index;
                beginListDrag("route", "", row.index, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private boolean handleConditionRowClick(double mouseX, double mouseY) {
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (ConditionRow row : conditionRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                clipboardList = "condition";
                clipboardOwner = row.owner;
                syncVisibleFields();
                if (mouseX < row.x + 28) {
                    checkedRows.toggle(conditionsForOwner(row.owner).get(row.index));
                    this.init(); return true;
                }
                setConditionIndex(row.owner, row.index);
                beginListDrag("condition", row.owner, row.index, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private boolean handleActionRowClick(double mouseX, double mouseY) {
        // With no action rows there is nothing to hit, so the selected choice is never looked up.
        if (actionRows.isEmpty()) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        JsonObject choice = selectedChoice();
        if (choice == null) return false;
        JsonArray actions = DialogueDocument.array(choice, "actions");
        for (ActionRow row : actionRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                clipboardList = "action";
                syncVisibleFields();
                if (mouseX < row.x + 28) {
                    checkedRows.toggle(actions.get(row.index));
                    this.init(); return true;
                }
                actionIndex = row.index;
                beginListDrag("action", "", row.index, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private void beginListDrag(String type, String owner, int index, double mouseX, double mouseY) {
        // While a node filter is active, a node press sets no drag state, so nothing can be
        // reordered.
        if ("node".equals(type) && nodeFilterActive()) return;
        draggingListType = type == null ? "" : type;
        draggingListOwner = owner == null ? "" : owner;
        // Negative indexes are floored to 0. The drop target starts at the source index, so a
        // release with no move leaves the order unchanged.
        draggingListFromIndex = Math.max(0, index);
        draggingListTargetIndex = Math.max(0, index);
        draggingListStartX = mouseX;
        draggingListStartY = mouseY;
        draggingListMoved = false;
    }

    private void updateListDrag(double mouseX, double mouseY) {
        double distanceX = mouseX - draggingListStartX, distanceY = mouseY - draggingListStartY;
        // A drag starts once the pointer has moved at least 4 px
        if (!draggingListMoved && distanceX * distanceX + distanceY * distanceY >= 16.0) draggingListMoved = true;
        if (!draggingListMoved) return;
        String key = "condition".equals(draggingListType) ? "condition" : draggingListType;
        FlowList list = completeLists.get(key);
        if (list != null) {
            int top = list.actual.y(), bottom = top + list.actual.height();
            // Auto-scroll while the pointer is near the list's top or bottom edge
            if (mouseY < top + 12 || mouseY > bottom - 12) {
                // The wheel point is clamped inside the list, so the list scrolls even when the
                // pointer is above or below it. The list scrolls up (+0.5) near the top and down
                // (-0.5) near the bottom.
                list.rows.wheel(list.actual.x() + 8, Math.max(top, Math.min(bottom - 1, mouseY)), mouseY < top + 12 ? 0.5 : -0.5);
                // The list is updated after scrolling, so the drop target below is computed from
                // the new scroll position.
                list.update();
            }
        }
        int target = -1;
        switch (draggingListType) {
            case "node": target = nodeDropTarget(mouseY); break;
            case "route": target = routeDropTarget(mouseY); break;
            case "choice": target = choiceDropTarget(mouseY); break;
            case "condition": target = conditionDropTarget(mouseY, draggingListOwner); break;
            case "action": target = actionDropTarget(mouseY); break;
            default: break;
        }
        // A negative result means no row is under the pointer. The last valid target is then kept.
        if (target >= 0) draggingListTargetIndex = target;
    }

}
