package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

/**
 * Quest editor screen. All hit tests work in editor space, which is mouse coordinates divided by
 * renderScale(). While any overlay other than NONE is open, that overlay receives every click.
 */
@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<GuiEventListener> overlayListeners = new ArrayList<>();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private EditorListScrollbar.Geometry detailScrollbar;
    private boolean draggingDetailScrollbar;
    private int detailScrollbarGrab;
    private final Set<GuiEventListener> detailClippedWidgets = new LinkedHashSet<>();
    private final List<PanelRow> rows = new ArrayList<>();
    private final List<TreeRow> treeRows = new ArrayList<>();
    private final Set<String> checkedTree = new LinkedHashSet<>();
    private boolean treeClipboardFocus = true;
    private final Set<String> expandedChapters = new LinkedHashSet<>();
    private QuestEditorLayout layout;
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private final ConditionGroupEditorPanel additionalConditionsPanel = new ConditionGroupEditorPanel();
    private QuestEditorLayout.Rect conditionsBounds;
    private final EditorLabelList completeTreeRows = new EditorLabelList();
    private int resizingPanel;
    private double resizeGrabOffset;
    private int detailScroll;
    private boolean pendingFieldDirty;
    private TreeKind draggingTreeKind;
    private String draggingTreeId = "";
    private String draggingTreeParent = "";
    private double treeDragStartX;
    private double treeDragStartY;
    private double treeDragGrabOffsetX;
    private double treeDragGrabOffsetY;
    private int treeDragWidth;
    private int treeDragHeight;
    private String treeDragLabel = "";
    private int treeDragColor = 0xFFFFFFFF;
    private boolean draggingTree;
    private String treeDropChapter = "";
    private int treeDropIndex = -1;
    private int treeDropMarkerY = -1;
    private String status = "";
    private EditBox commandInputBox;
    private String textStyleFieldKey = "";
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private StyleRect textStyleRect;
    private StyleRect textStylePaletteRect;
    private StyleRect textStyleBoldRect;
    private StyleRect textStyleItalicRect;
    private StyleRect textStyleUnderlineRect;
    private StyleRect textStyleStrikeRect;
    private StyleRect textStyleApplyRect;
    private StyleRect textStyleClearRect;
    private StyleRect textStyleCloseRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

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
    private enum Overlay {
        NONE,
        LOAD,
        LOAD_PREVIEW,
        SAVE_AS,
        PICKER,
        CONFIRM,
        TEXT_STYLE,
        TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private enum TreeKind {
        PACK,
        CHAPTER,
        QUEST
    }

    @Environment(EnvType.CLIENT)
    private record MultilineFieldStyle(String key,
                                       MultiLineEditBox box,
                                       int x,
                                       int y,
                                       int width,
                                       int height,
                                       boolean overlay) {
    }

    @Environment(EnvType.CLIENT)
    private record PanelRow(int x,
                            int y,
                            int width,
                            int height,
                            String label,
                            boolean selected,
                            boolean header,
                            int color,
                            boolean overlay) {
    }

    @Environment(EnvType.CLIENT)
    private record TreeRow(int x,
                           int y,
                           int width,
                           int height,
                           TreeKind kind,
                           String id,
                           String parentId) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * The order of the checks below decides which element wins when elements overlap. Dropdowns
     * come first, then the conditions panel, labels, tree list, scrollbar, resize bars, overlays,
     * and finally plain widgets.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        // Convert once so that every check below compares against the same scaled coordinates.
        double ex = mouseX / renderScale();
        double ey = mouseY / renderScale();
        if (overlay == Overlay.NONE && conditionsBounds != null && additionalConditionsPanel.contains(ex, ey)) {
            if (additionalConditionsPanel.click(ex, ey, button)) return true;
        }
        if (completeLabels.clicked(ex, ey, button)) return true;
        if (overlay == Overlay.NONE && page != Page.BLUEPRINT && completeTreeRows.mouseClicked(ex, ey, button)) {
            return true;
        }
        // The grab offset keeps the thumb under the same point of the cursor while dragging. The
        // scroll also moves at once on the press.
        if (button == 0 && overlay == Overlay.NONE && detailScrollbar != null && detailScrollbar.visible()
                && detailScrollbar.contains(ex, ey)) {
            draggingDetailScrollbar = true;
            detailScrollbarGrab = detailScrollbar.grabOffset(ey);
            moveDetailFlowScroll(ey);
            return true;
        }
        if (button == 0 && overlay == Overlay.NONE && page != Page.BLUEPRINT) {
            // There are 3 resize bars when conditions are inline, 2 when the info resize bar is
            // shown, and otherwise 1.
            for (int i = 1; i <= (hasInlineConditions() ? 3 : hasInfoResizeBar() ? 2 : 1); i++) {
                if (resizeBar(i).contains(ex, ey)) {
                    // Pending field edits must commit before a resize starts. If the commit fails,
                    // the click is still consumed but no resize begins.
                    if (commitVisibleFields()) {
                        resizingPanel = i;
                        resizeGrabOffset = ex - resizeBar(i).x();
                    }
                    return true;
                }
            }
        }
        if (overlay == Overlay.TEXT_ALIGNMENT) return textAlignment.clickFlyout(ex, ey, button);
        if (overlay == Overlay.TEXT_STYLE) return handleTextStyleMenuClick(ex, ey, button);
        if (overlay != Overlay.NONE) {
            if (handleOverlayRows(ex, ey, button)) return true;
            // Iterate over a copy because a click handler may rebuild the widget lists.
            for (GuiEventListener listener : List.copyOf(overlayListeners)) {
                if (invokeMouseClicked(listener, ex, ey, button)) {
                    focusCurrent(listener);
                    return true;
                }
            }
            // With an overlay open, clicks that miss it are swallowed so they never reach the
            // editor underneath.
            return true;
        }
        // The alignment flyout only opens after a successful commit. On failure the button's open
        // state is closed again.
        if (textAlignment.clickButton(ex, ey, button, editorWidth(), editorHeight())) {
            if (!commitVisibleFields()) {
                textAlignment.close();
                return true;
            }
            overlay = Overlay.TEXT_ALIGNMENT;
            return true;
        }
        if (button == 1 && openDescriptionTextStyleMenu(ex, ey)) return true;
        if (handleCommandSuggestionMouseClicked(ex, ey, button)) return true;
        if (button == 0 && handleTreeRows(ex, ey)) return true;
        if (button == 0 && handleListScrollbarClick(ex, ey)) return true;
        if (button == 0 && handleWorkspaceRows(ex, ey)) return true;
        // Copy for the same reason as the overlay loop. Overlay listeners were already handled
        // above, so they are skipped here.
        for (GuiEventListener listener : List.copyOf(super.children())) {
            if (overlayListeners.contains(listener)) continue;
            // Widgets clipped to the detail area only react inside the visible clip, not to parts
            // that are scrolled out of view.
            if (detailClippedWidgets.contains(listener) && !detailClipContains(ex, ey)) continue;
            if (invokeMouseClicked(listener, ex, ey, button)) {
                focusCurrent(listener);
                if (listener == commandInputBox) {
                    refreshCommandSuggestions();
                }
                return true;
            }
        }
        // A click on empty space clears focus.
        invokeFocus(null);
        return false;
    }

    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        for (MultilineFieldStyle style : multilineFieldStyles) {
            // Only the pack and quest description fields take rich styling, and only when they are
            // not shown in an overlay.
            if (!("pack.description".equals(style.key()) || "quest.description".equals(style.key()))
                    || style.overlay() || !inside(mouseX, mouseY, style.x(), style.y(), style.width(), style.height())) {
                continue;
            }
            MultilineTextField textField = multilineTextField(style.box());
            if (textField == null || !multilineTextHasSelection(textField)) {
                status = q("text.select_first", "Select description text first, then right-click it.");
                return true;
            }
            Object selection = multilineTextSelection(textField);
            String text = multilineTextValue(textField);
            // Normalise the selection so that start <= end and both lie inside the text. For
            // example, begin 7, end 3 on a 5-character text gives start 3 and end 5.
            int start = clamp(Math.min(stringViewBegin(selection), stringViewEnd(selection)), 0, text.length());
            int end = clamp(Math.max(stringViewBegin(selection), stringViewEnd(selection)), start, text.length());
            if (end <= start) {
                status = q("text.select_first", "Select description text first, then right-click it.");
                return true;
            }
            // Commit first so the style offsets refer to the committed description text. If the
            // commit fails, the click is still consumed.
            if (!commitVisibleFields()) return true;
            textStyleFieldKey = style.key();
            textStyleStart = start;
            textStyleEnd = end;
            initTextStyleDraft();
            // The menu rectangles stay null until the next layout. Until then
            // handleTextStyleMenuClick swallows clicks.
            textStyleRect = null;
            overlay = Overlay.TEXT_STYLE;
            init();
            return true;
        }
        return false;
    }

    private void initTextStyleDraft() {
        textStyleR = 224;
        textStyleG = 224;
        textStyleB = 224;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        textStyleClearPending = false;
        JsonObject owner = descriptionOwner(textStyleFieldKey);
        // With no owner the length is 0, so no existing style can be picked.
        int textLength = owner == null ? 0 : QuestJson.plainText(owner.get("description"), "").length();
        RichTextStyleSupport.Style selected = null;
        // The last style that overlaps the half-open selection [start, end) wins. A style over 4–8
        // overlaps the selection 6–10, but one over 8–12 does not overlap 4–8.
        for (RichTextStyleSupport.Style style : descriptionStyles(textStyleFieldKey, textLength)) {
            if (style.start() < textStyleEnd && style.end() > textStyleStart) selected = style;
        }
        if (selected == null) return;
        // 0xFFE0E0E0 splits into 224, 224, 224, the same as the draft defaults above.
        int color = RichTextStyleSupport.color(selected, 0xFFE0E0E0);
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = selected.bold();
        textStyleItalic = selected.italic();
        textStyleUnderline = selected.underline();
        textStyleStrike = selected.strikethrough();
    }

    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) return true;
        // Any button other than left closes the menu.
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (textStylePaletteRect != null && textStylePaletteRect.contains(mouseX, mouseY)) {
            // Palette coordinates are relative to the palette's top-left corner and rounded to
            // whole pixels.
            int rgb = EditorRgbPalette.colorAt((int) Math.round(mouseX) - textStylePaletteRect.x(),
                    (int) Math.round(mouseY) - textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
            textStyleR = (rgb >> 16) & 0xFF;
            textStyleG = (rgb >> 8) & 0xFF;
            textStyleB = rgb & 0xFF;
            // Any edit to the draft cancels a pending clear.
            textStyleClearPending = false;
        } else if (textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
        } else if (textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
        } else if (textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
        } else if (textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
        } else if (textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            // Clear only marks the draft. Apply then either removes the styling in the range or
            // writes the draft style.
            applyTextStyleToSelection(textStyleClearPending);
        } else if (textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            textStyleClearPending = true;
        } else if ((textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY))
                || !textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    private void applyTextStyleToSelection(boolean clearOnly) {
        JsonObject owner = descriptionOwner(textStyleFieldKey);
        // With no owner or an empty range, close without recording a mutation.
        if (owner == null || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        // beforeMutation must run before the JSON is edited, and changed() after it.
        session.beforeMutation("description.style");
        // A null replacement removes the styles in the selected range.
        RichTextStyleSupport.Style replacement = clearOnly ? null
                : new RichTextStyleSupport.Style(textStyleStart, textStyleEnd, textStyleHexColor(),
                textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike);
        owner.add("descriptionStyles",
                RichTextStyleSupport.replaceSelection(QuestJson.array(owner, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        session.changed();
        pendingFieldDirty = false;
        status = q(clearOnly ? "text.style_cleared" : "text.style_applied",
                clearOnly ? "Description style cleared." : "Description style applied.");
        closeTextStyleMenu();
    }

    private void closeTextStyleMenu() {
        // Only reset the overlay if it is still the style menu, so that another overlay is not
        // cleared.
        if (overlay == Overlay.TEXT_STYLE) overlay = Overlay.NONE;
        textStyleFieldKey = "";
        textStyleStart = -1;
        textStyleEnd = -1;
        textStyleRect = null;
        textStylePaletteRect = null;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
        textStyleClearPending = false;
        init();
    }

    private boolean handleTreeRows(double mouseX, double mouseY) {
        // Outside the tree viewport, return false so that later handlers can take the click.
        if (!completeTreeRows.contains(mouseX, mouseY)) return false;
        for (TreeRow row : treeRows) {
            if (!completeTreeRows.contains(mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            if (!commitVisibleFields()) return true;
            treeClipboardFocus = true;
            // Non-pack rows use the area left of x + 26 for the checkbox column. Pack rows always
            // select.
            if (mouseX >= row.x() + 26 || row.kind() == TreeKind.PACK) {
                switch (row.kind()) {
                    case PACK -> {
                        clearTreeDrag();
                        session.selectPack();
                    }
                    case CHAPTER -> {
                        // The chapter expander spans x + 26 to x + 46. It toggles expansion
                        // instead of starting a drag, and the chapter is still selected.
                        boolean expanderClick = mouseX >= row.x() + 26 && mouseX <= row.x() + 46;
                        if (expanderClick) {
                            if (!expandedChapters.remove(row.id())) expandedChapters.add(row.id());
                            clearTreeDrag();
                        } else {
                            beginTreeDrag(row, mouseX, mouseY);
                        }
                        session.selectChapter(row.id());
                    }
                    case QUEST -> {
                        beginTreeDrag(row, mouseX, mouseY);
                        session.selectQuest(row.parentId(), row.id());
                    }
                }
                // A new selection starts the detail panel at the top.
                detailScroll = 0;
                init();
                return true;
            }
            // Clicks on the checkbox column toggle the row's checked state
            String key = row.kind() + ":" + row.id();
            // Checked keys have the form "KIND:id", for example "QUEST:" followed by the quest id,
            // so equal ids of different kinds stay apart.
            if (!checkedTree.add(key)) checkedTree.remove(key);
            init();
            return true;
        }
        return false;
    }

    /**
     * This only arms a drag. draggingTree stays false here, and the start point is kept for later
     * movement checks.
     */
    private void beginTreeDrag(TreeRow row, double mouseX, double mouseY) {
        draggingTreeKind = row.kind();
        draggingTreeId = row.id();
        draggingTreeParent = row.parentId();
        treeDragStartX = mouseX;
        treeDragStartY = mouseY;
        treeDragGrabOffsetX = mouseX - row.x();
        treeDragGrabOffsetY = mouseY - row.y();
        treeDragWidth = row.width();
        treeDragHeight = row.height();
        // Borrow the label and colour from the drawn row with the same bounds. If there is none,
        // use the id and white.
        PanelRow visual = rows.stream().filter(value -> !value.overlay() && value.x() == row.x()
                && value.y() == row.y() && value.width() == row.width() && value.height() == row.height()).findFirst().orElse(null);
        treeDragLabel = visual == null ? row.id() : visual.label();
        treeDragColor = visual == null ? 0xFFFFFFFF : visual.color();
        draggingTree = false;
        treeDropChapter = "";
        treeDropIndex = -1;
        treeDropMarkerY = -1;
    }

    private void clearTreeDrag() {
        draggingTreeKind = null;
        draggingTreeId = "";
        draggingTreeParent = "";
        treeDragStartX = 0.0;
        treeDragStartY = 0.0;
        treeDragGrabOffsetX = 0.0;
        treeDragGrabOffsetY = 0.0;
        treeDragWidth = 0;
        treeDragHeight = 0;
        treeDragLabel = "";
        treeDragColor = 0xFFFFFFFF;
        draggingTree = false;
        treeDropChapter = "";
        treeDropIndex = -1;
        treeDropMarkerY = -1;
    }

    /**
     * Scroll while the cursor is within 16 px of either end of the tree list. The list runs from
     * tree.y + 78 to tree.bottom - 10.
     */
    private void autoScrollTree(double mouseY) {
        int top = layout.tree.y() + 78;
        int bottom = layout.tree.bottom() - 10;
        if (mouseY < top + 16) {
            completeTreeRows.wheel(layout.tree.x() + 16, top + 1, 1.0);
            rebuildFlowViewport();
        } else if (mouseY > bottom - 16) {
            completeTreeRows.wheel(layout.tree.x() + 16, bottom - 1, -1.0);
            rebuildFlowViewport();
        }
    }

    private void updateTreeDrop(double mouseX, double mouseY) {
        treeDropChapter = "";
        treeDropIndex = -1;
        treeDropMarkerY = -1;
        // Drops are accepted across the list area from y + 78 to bottom - 52, with a 6 px margin
        // beyond each end.
        int listTop = layout.tree.y() + 78;
        int listBottom = layout.tree.bottom() - 52;
        if (mouseX < layout.tree.x() + 4 || mouseX > layout.tree.right() - 4
                || mouseY < listTop - 6 || mouseY > listBottom + 6) return;
        TreeRow hovered = null;
        for (TreeRow row : treeRows) {
            // The hovered row is matched by y only. The horizontal range was checked against the
            // tree panel above.
            if (mouseY >= row.y() && mouseY < row.y() + row.height()) {
                hovered = row;
                break;
            }
        }
        if (draggingTreeKind == TreeKind.CHAPTER) {
            updateChapterDrop(hovered, mouseY, listTop);
        } else if (draggingTreeKind == TreeKind.QUEST) {
            updateQuestDrop(hovered, mouseY, listTop);
        }
    }

    /**
     * The boundary is a gap index from 0 to size. Removing the dragged chapter shifts later gaps
     * down by one. With A, B, C and A dragged to boundary 2, the final index is 1.
     */
    private void updateChapterDrop(TreeRow hovered, double mouseY, int listTop) {
        List<String> chapters = chapterIds();
        if (chapters.isEmpty()) return;
        int boundary;
        if (hovered == null) {
            boundary = mouseY < listTop ? 0 : chapters.size();
            treeDropMarkerY = boundary == 0 ? listTop
                    : treeRows.isEmpty() ? listTop : treeRows.get(treeRows.size() - 1).y()
                    + treeRows.get(treeRows.size() - 1).height();
        } else {
            String targetChapter = hovered.kind() == TreeKind.CHAPTER ? hovered.id() : hovered.parentId();
            int targetIndex = chapters.indexOf(targetChapter);
            if (targetIndex < 0) return;
            // Hovering any quest places the drop after that quest's chapter. On a chapter row, the
            // top half means before and the bottom half means after.
            boolean after = hovered.kind() == TreeKind.QUEST || mouseY >= hovered.y() + hovered.height() / 2.0;
            boundary = targetIndex + (after ? 1 : 0);
            treeDropMarkerY = after ? hovered.y() + hovered.height() : hovered.y();
        }
        int from = chapters.indexOf(draggingTreeId);
        // If the dragged id is not a current chapter, no drop index is set.
        if (from < 0) return;
        int finalIndex = boundary;
        if (from < finalIndex) finalIndex--;
        treeDropIndex = clamp(finalIndex, 0, chapters.size() - 1);
    }

    private void updateQuestDrop(TreeRow hovered, double mouseY, int listTop) {
        String chapterId;
        int boundary;
        if (hovered == null) {
            List<String> chapters = chapterIds();
            if (chapters.isEmpty()) return;
            // Above the list, the drop goes to the start of the first chapter. Below it, the drop
            // goes to the end of the last chapter.
            chapterId = mouseY < listTop ? chapters.get(0) : chapters.get(chapters.size() - 1);
            boundary = mouseY < listTop ? 0 : session.document().questIdsForChapter(chapterId).size();
            treeDropMarkerY = mouseY < listTop ? listTop
                    : treeRows.isEmpty() ? listTop : treeRows.get(treeRows.size() - 1).y()
                    + treeRows.get(treeRows.size() - 1).height();
        } else if (hovered.kind() == TreeKind.CHAPTER) {
            chapterId = hovered.id();
            boundary = session.document().questIdsForChapter(chapterId).size();
            treeDropMarkerY = chapterDropMarkerBottom(chapterId, hovered);
        } else if (hovered.kind() == TreeKind.QUEST && !hovered.parentId().isBlank()) {
            chapterId = hovered.parentId();
            List<String> quests = session.document().questIdsForChapter(chapterId);
            int target = quests.indexOf(hovered.id());
            if (target < 0) return;
            boolean after = mouseY >= hovered.y() + hovered.height() / 2.0;
            boundary = target + (after ? 1 : 0);
            treeDropMarkerY = after ? hovered.y() + hovered.height() : hovered.y();
        } else {
            return;
        }
        // The target is only set on success. Early returns keep the reset values from
        // updateTreeDrop.
        treeDropChapter = chapterId;
        treeDropIndex = boundary;
    }

    private int chapterDropMarkerBottom(String chapterId, TreeRow chapterRow) {
        int marker = chapterRow.y() + chapterRow.height();
        for (TreeRow row : treeRows) {
            if (row.kind() == TreeKind.QUEST && chapterId.equals(row.parentId())) {
                marker = Math.max(marker, row.y() + row.height());
            }
        }
        return marker;
    }

    private List<String> chapterIds() {
        List<String> ids = new ArrayList<>();
        for (JsonObject chapter : session.document().chapters()) {
            // Chapter ids are compared in local form, and blank ids are skipped.
            String id = QuestJson.localId(QuestJson.string(chapter, "id", ""));
            if (!id.isBlank()) ids.add(id);
        }
        return ids;
    }

}
