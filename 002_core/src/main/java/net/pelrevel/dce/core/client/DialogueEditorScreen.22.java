package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final List<BlueprintRect> sectionRules = new ArrayList<>();

    private int page;
    /**
     * An empty type and index -1 mean no list drag is in progress.
     */
    private String draggingListType = "";
    private String draggingListOwner = "";
    private int draggingListFromIndex = -1;
    private int draggingListTargetIndex = -1;
    private boolean draggingListMoved;

    private BlueprintRect textStyleRect;

    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();

    private boolean draggingNodeTextSelection;

    @Environment(EnvType.CLIENT)
    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            // A null name is stored as "".
            this.name = name == null ? "" : name;
            this.active = active;
        }

        /**
         * Both edges are inclusive, so a row matches width + 1 pixels across. Rows that share an
         * edge both match a point on it.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                && mouseX <= x + width
                && mouseY >= y
                && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // This is a 16x16 hit area set 6px in from the right and 5px down. For example, with
            // width 200 it spans x+178 to x+194.
            return mouseX >= x + width - 22
                && mouseX <= x + width - 6
                && mouseY >= y + 5
                && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // Route rows never report a delete hit.
            return false;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22
                && mouseX <= x + width - 6
                && mouseY >= y + 5
                && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22
                && mouseX <= x + width - 6
                && mouseY >= y + 5
                && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private void drawConditionRows(GuiGraphics graphics) {
        for (ConditionRow row : conditionRows) {
            JsonArray liveRows = conditionsForOwner(row.owner);
            // The rows are laid out earlier than they are drawn, so the live array may have shrunk
            // since; skipping stale indices keeps liveRows.get from throwing.
            if (row.index < 0 || row.index >= liveRows.size()) {
                continue;
            }
            // The clip is undone in finally, so a failing draw cannot leave it applied to later
            // rows.
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? -299681960 : -870637528;
                int border = row.active ? -5767312 : -12959926;
                // When the skin draws nothing, this falls back to a flat fill and a 1px border.
                if (!DrmUiSkinRenderer.drawClientListCard(
                    graphics,
                    row.x,
                    row.y,
                    row.width,
                    row.height,
                    row.active,
                    false
                )) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                // The checkbox state is looked up by the live JSON element, not by the row index.
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) {
                    // The active outline sits 2px outside the card.
                    graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawActionRows(GuiGraphics graphics) {
        for (ActionRow row : actionRows) {
            // Actions always come from the currently selected choice.
            JsonArray liveRows = DialogueDocument.array(selectedChoice(), "actions");
            if (row.index < 0 || row.index >= liveRows.size()) {
                continue;
            }
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? -299681960 : -870637528;
                int border = row.active ? -5767312 : -12959926;
                if (!DrmUiSkinRenderer.drawClientListCard(
                    graphics,
                    row.x,
                    row.y,
                    row.width,
                    row.height,
                    row.active,
                    false
                )) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) {
                    graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawNodeListDragMarker(GuiGraphics graphics) {
        // No marker is drawn until the drag has actually moved.
        if (!draggingListMoved || !"node".equals(draggingListType)) {
            return;
        }
        for (NodeRow row : nodeRows) {
            if (row.index == draggingListTargetIndex) {
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        }
    }

    private void drawContentListDragMarker(GuiGraphics graphics) {
        if (!draggingListMoved) {
            return;
        }
        if ("route".equals(draggingListType)) {
            for (RouteRow row : routeRows) {
                if (row.index == draggingListTargetIndex) {
                    int clip = completeClip(graphics, row);
                    try {
                        drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                    } finally {
                        completeUnclip(graphics, clip);
                    }
                    return;
                }
            }
        } else if ("choice".equals(draggingListType)) {
            for (ChoiceRow row : choiceRows) {
                if (row.index == draggingListTargetIndex) {
                    int clip = completeClip(graphics, row);
                    try {
                        drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                    } finally {
                        completeUnclip(graphics, clip);
                    }
                    return;
                }
            }
        } else if ("condition".equals(draggingListType)) {
            for (ConditionRow row : conditionRows) {
                // Condition indices restart for each owner, so the owner must match as well as the
                // index.
                if (row.owner.equals(draggingListOwner) && row.index == draggingListTargetIndex) {
                    int clip = completeClip(graphics, row);
                    try {
                        drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                    } finally {
                        completeUnclip(graphics, clip);
                    }
                    return;
                }
            }
        } else if ("action".equals(draggingListType)) {
            for (ActionRow row : actionRows) {
                if (row.index == draggingListTargetIndex) {
                    int clip = completeClip(graphics, row);
                    try {
                        drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                    } finally {
                        completeUnclip(graphics, clip);
                    }
                    return;
                }
            }
        }
    }

    private void drawListDragMarker(GuiGraphics graphics, int x, int y, int width, int height) {
        // The marker goes on the bottom edge of the target row when moving down and on the top
        // edge when moving up. For example, a drag from index 1 to 3 marks below row 3, and a drag
        // from 3 to 1 marks above row 1.
        int markerY = draggingListTargetIndex > draggingListFromIndex ? y + height : y;
        // This draws a 2px line with 4px-wide, 6px-tall caps at both ends.
        graphics.fill(x, markerY - 1, x + width, markerY + 1, -5767312);
        graphics.fill(x, markerY - 3, x + 4, markerY + 3, -5767312);
        graphics.fill(x + width - 4, markerY - 3, x + width, markerY + 3, -5767312);
    }

    private void addSectionRule(int x, int y, int width) {
        // A zero or negative width still yields a 1px rule.
        sectionRules.add(new BlueprintRect(x, y, Math.max(1, width), 1));
    }

    private void drawSectionRules(GuiGraphics graphics) {
        for (BlueprintRect rect : sectionRules) {
            int clip = completeClip(graphics, rect);
            try {
                DrmUiSkinRenderer.drawClientDivider(
                    graphics, rect.x, rect.y, rect.width, -11181710);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
        // Page 2 maps to routes, page 3 to choices, page 0 to conditions, and any other page to
        // actions.
        FlowList primary = completeLists.get(
            page == 2 ? "route" : page == 3 ? "choice" : page == 0 ? "condition" : "action");
        // The detail area starts 42px above the primary list on page 0 and 16px above it
        // otherwise. It never starts above the content body.
        int detailTop = primary == null
            ? contentBodyTop(layout())
            : Math.max(contentBodyTop(layout()), primary.source.y() - (page == 0 ? 42 : 16));
        for (String key : List.of("route", "choice", "condition", "action")) {
            FlowList list = completeLists.get(key);
            if (list == null) {
                continue;
            }
            int x = list.actual.x() + list.actual.width() + 8;
            // The divider starts 20px above its list but not above the detail area.
            int top = Math.max(detailTop, list.actual.y() - 20);
            // The divider is cut off at the panel bottom.
            int bottom = Math.min(
                contentPanelBottom(layout()),
                list.actual.y() + list.actual.height()
            );
            // This skips lists that begin below the panel bottom.
            if (bottom > top) {
                DrmUiSkinRenderer.drawClientVerticalDivider(
                    graphics, x, top, bottom - top, -11181710);
            }
        }
    }

    private void drawRowDelete(GuiGraphics graphics, int x, int y) {
        // The skinned close button is 17x17. The fallback is drawn at 16x16.
        if (!DrmUiSkinRenderer.drawClientRowClose(graphics, x, y, 17, 17, true, false)) {
            graphics.fill(x, y, x + 16, y + 16, -13880256);
            graphics.renderOutline(x, y, 16, 16, -9800055);
            graphics.drawString(font, "x", x + 5, y + 4, -24416, false);
        }
    }

    private void renderDynamicTextHelp(GuiGraphics graphics) {
    }

    private void renderNodeTextPlaceholderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The tooltip shows only on page 1, and not while the style menu or alignment control is
        // open or the alignment button is hovered.
        if (page != 1 || textStyleRect != null || textAlignment.isOpen()
            || textAlignment.isButtonHovered(mouseX, mouseY)) {
            return;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        // Regions are rebuilt on every render, so only the box's current bounds are registered.
        hoverText.clearRegions();
        hoverText.addRegion(x, y, width, height, () -> DochiGameEditorText.translateIfKey(
            "dochi.editor.hover.dialogue.node_text", true));
        hoverText.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }

    private boolean beginNodeTextSelectionDrag(
        double rawMouseX,
        double rawMouseY,
        double editorMouseX,
        double editorMouseY
    ) {
        if (page != 1 || textStyleRect != null) {
            return false;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return false;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) {
            return false;
        }
        // The click is forwarded first, then the cursor is placed at the mouse and the box is
        // focused. The drag flag is set even when the box did not handle the click.
        boolean handledByBox = invokeMouseClicked(box, editorMouseX, editorMouseY, 0);
        placeMultilineCursorAt(box, editorMouseX, editorMouseY);
        invokeFocus(box);
        setWidgetFocused(box, true);
        draggingNodeTextSelection = true;
        // This reports handled if the box took the click or ended up focused.
        return handledByBox || isFocusedWidget(box);
    }

    private boolean openNodeTextStyleMenu(double mouseX, double mouseY) {
        if (page != 1 || textStyleRect != null) {
            return false;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return false;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            return false;
        }
        Object selection = multilineTextSelection(textField);
        // The selection's begin can lie after its end, so the pair is put in order first. It is
        // then clamped to the text. For example, begin 8 and end 3 on a 5-character text give
        // start 3 and end 5.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        // An empty range after clamping opens no menu.
        if (start == end) {
            return false;
        }
        // This runs before the range is stored and the draft is read from the node's stored
        // styles.
        syncVisibleFields();
        textStyleStart = start;
        textStyleEnd = end;
        textStyleClearPending = false;
        initTextStyleDraftFromSelection();
        int menuWidth = 420;
        int menuHeight = 306;
        // This keeps the whole menu 4px inside the editor. For example, with an 800-wide editor
        // and the mouse at x 700, menuX becomes 800 - 420 - 4 = 376.
        int menuX = clamp((int) Math.round(mouseX), 4, editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, editorHeight() - menuHeight - 4);
        textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        layoutTextStyleMenuRects();
        createTextStyleHexBox();
        return true;
    }

    private void initTextStyleDraftFromSelection() {
        // The draft resets to white with no flags. These values stay when no stored style overlaps
        // the selection.
        textStyleR = 255;
        textStyleG = 255;
        textStyleB = 255;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        JsonObject style = lastOverlappingTextStyle(textStyleStart, textStyleEnd);
        if (style == null) {
            return;
        }
        // A missing color reads as "#FFFFFF", and the fallback passed is also white.
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 0xFFFFFF);
        // The packed 0xRRGGBB value is split into channels. For example, #3366CC gives R 51, G 102
        // and B 204.
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = DialogueDocument.bool(style, "bold", false);
        textStyleItalic = DialogueDocument.bool(style, "italic", false);
        textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    // Returns the last style of the current node whose range overlaps [start, end).
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : DialogueDocument.array(currentNode(), "textStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            // This is a half-open overlap test against [start, end). A style missing start or end
            // reads as -1, which never overlaps a non-negative range. Later matches replace
            // earlier ones, so the last one in array order wins.
            if (styleStart < end && styleEnd > start) {
                found = style;
            }
        }
        return found;
    }

    private void layoutTextStyleMenuRects() {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x;
        int y = textStyleRect.y;
        textStyleHexRect = new BlueprintRect(x + 16, y + 50, 112, 20);
        textStyleCopyRect = new BlueprintRect(x + 136, y + 49, 58, 22);
        textStylePasteRect = new BlueprintRect(x + 200, y + 49, 58, 22);
        textStylePaletteRect = new BlueprintRect(x + 16, y + 108, textStyleRect.width - 32, 122);
        textStyleBoldRect = new BlueprintRect(x + 16, y + 242, 44, 22);
        textStyleItalicRect = new BlueprintRect(x + 66, y + 242, 44, 22);
        textStyleUnderlineRect = new BlueprintRect(x + 116, y + 242, 44, 22);
        textStyleStrikeRect = new BlueprintRect(x + 166, y + 242, 44, 22);
        // These buttons are anchored to the right edge. With width 420, Apply sits at x+214, Clear
        // at x+278 and Close at x+342, and Close ends at x+404, leaving a 16px margin.
        textStyleApplyRect = new BlueprintRect(x + textStyleRect.width - 206, y + 242, 58, 22);
        textStyleClearRect = new BlueprintRect(x + textStyleRect.width - 142, y + 242, 58, 22);
        textStyleCloseRect = new BlueprintRect(x + textStyleRect.width - 78, y + 242, 62, 22);
    }

    private void createTextStyleHexBox() {
        if (textStyleHexRect == null) {
            return;
        }
        EditBox box = new EditBox(
            font,
            textStyleHexRect.x + 6,
            textStyleHexRect.y + 5,
            Math.max(12, textStyleHexRect.width - 12),
            10,
            DochiGameEditorText.literal(tr("text_style_hex", "Hex color"))
        );
        // Seven characters fit "#RRGGBB".
        setBoxMaxLength(box, 7);
        setBoxBordered(box, false);
        setBoxValue(box, textStyleHexColor());
        box.setResponder(this::updateTextStyleDraftFromHexInput);
        // The box is registered both in boxes and as a child. closeTextStyleMenu undoes both.
        boxes.put("textStyleHex", box);
        addRenderableWidget(box);
        textStyleHexBox = box;
    }

    /**
     * Only these rects are cleared. The button rects are reachable only while textStyleRect is
     * set, and layoutTextStyleMenuRects rebuilds them on the next open.
     */
    private void closeTextStyleMenu() {
        textStyleRect = null;
        textStylePaletteRect = null;
        textStyleHexRect = null;
        textStyleCopyRect = null;
        textStylePasteRect = null;
        if (textStyleHexBox != null) {
            removeWidget(textStyleHexBox);
            // The two-argument remove drops the entry only while it still maps to this box.
            boxes.remove("textStyleHex", textStyleHexBox);
            textStyleHexBox = null;
        }
    }

    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        // Any button other than left closes the menu and consumes the click.
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (textStyleHexBox != null && textStyleHexRect != null && textStyleHexRect.contains(mouseX, mouseY)) {
            invokeMouseClicked(textStyleHexBox, mouseX, mouseY, button);
            invokeFocus(textStyleHexBox);
            return true;
        }
        if (textStyleCopyRect != null && textStyleCopyRect.contains(mouseX, mouseY)) {
            copyTextStyleColorCode();
            return true;
        }
        if (textStylePasteRect != null && textStylePasteRect.contains(mouseX, mouseY)) {
            pasteTextStyleColorCode();
            return true;
        }
        if (updateTextStylePaletteFromMouse(mouseX, mouseY)) {
            return true;
        }
        if (textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            // Toggling any flag cancels a pending clear.
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            // A pending clear skips the hex field. Otherwise, if syncing from the hex field fails,
            // the click is consumed and nothing is applied.
            if (!textStyleClearPending && !syncTextStyleDraftFromHexField(true)) {
                return true;
            }
            applyTextStyleToSelection(textStyleClearPending, true);
            return true;
        }
        if (textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            // Clear only marks the draft. Nothing changes until Apply is pressed.
            textStyleClearPending = true;
            return true;
        }
        if (textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        // A click outside the menu closes it. A click inside that hits no control is still
        // consumed, so it never reaches the editor underneath.
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        return true;
    }

    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (textStyleRect == null || textStylePaletteRect == null || !textStylePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        // Palette coordinates are relative to the palette's top-left corner.
        int rgb = textStyleColorFromPalette(
            (int) Math.round(mouseX) - textStylePaletteRect.x,
            (int) Math.round(mouseY) - textStylePaletteRect.y,
            textStylePaletteRect.width,
            textStylePaletteRect.height
        );
        textStyleR = (rgb >> 16) & 0xFF;
        textStyleG = (rgb >> 8) & 0xFF;
        textStyleB = rgb & 0xFF;
        textStyleClearPending = false;
        // This keeps the hex field showing the color just picked.
        if (textStyleHexBox != null) {
            setBoxValue(textStyleHexBox, textStyleHexColor());
        }
        return true;
    }

}
