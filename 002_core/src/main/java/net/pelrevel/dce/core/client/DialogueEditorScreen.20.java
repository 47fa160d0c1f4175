package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private int page;

    /**
     * The starting -1 never equals a real index, so the first preview draw reveals the selected
     * row.
     */
    private int completeCommandSelection = -1;
    private final EditorLabelList completeCommandRows = new EditorLabelList();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Membership is by reference identity, not equals.
     */
    private final Set<Button> nodeListButtons = Collections.newSetFromMap(new IdentityHashMap<>());

    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<ButtonHighlight> overlayHighlights = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();

    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private int commandPreviewSelectedIndex;
    private BlueprintRect commandPreviewRect;
    private boolean commandPreviewGuideOnly;

    private int pageScroll;
    private int maxPageScroll;
    private boolean draggingPageScrollbar;
    private int pageScrollbarGrabOffsetY;

    private void renderCommandPreviewSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        // commandPreviewRect is cleared whenever nothing is shown, so hit tests against it fail.
        if (commandInputBox == null || commandPreviewSuggestions.isEmpty()) {
            commandPreviewRect = null;
            return;
        }
        // The preview never starts left of x 8 and is at least 180 wide, even for a narrower input
        // box.
        int previewX = Math.max(8, widgetX(commandInputBox, 8));
        int previewY = widgetY(commandInputBox, 0) + widgetHeight(commandInputBox, 18) + 4;
        int previewWidth = Math.max(180, widgetWidth(commandInputBox, 180));
        String title = commandPreviewGuideOnly
                ? DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_guide", "Command guide - @s = current player")
                : DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_preview", "Command preview - @s = current player");
        // The title is wrapped to the preview width less 20. The rows start below it plus 8 pixels
        // of padding.
        int headerH = EditorLabelUi.height(font, DochiGameEditorText.literal(title), previewWidth - 20) + 8;
        // The height is clamped to 48..200 of the room below the input. When the room is under 48
        // the box overflows and is flipped above. For example, with 20 pixels of room it is 48
        // tall and placed at inputY - 52, but no higher than the body top.
        int previewHeight = Math.max(48, Math.min(200, contentPanelBottom(layout()) - previewY));
        // Flip the preview above the input box when it would overflow the content panel.
        if (previewY + previewHeight > contentPanelBottom(layout())) {
            previewY = Math.max(contentBodyTop(layout()), widgetY(commandInputBox, 0) - previewHeight - 4);
        }
        commandPreviewRect = new BlueprintRect(previewX, previewY, previewWidth, previewHeight);
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, -267382506);
        graphics.renderOutline(previewX, previewY, previewWidth, previewHeight, -9789953);
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(title), previewX + 8, previewY + 4,
                previewWidth - 20, -7489537, false);
        completeCommandRows.entries(commandPreviewSuggestions.stream().map(text -> List.of(DochiGameEditorText.literal(text))).toList());
        completeCommandRows.bounds(
                font,
                previewX + 2,
                previewY + headerH,
                previewWidth - 4,
                Math.max(20, previewHeight - headerH - 2));
        // The list is revealed only when the selected index changes, so the user can scroll the
        // list freely between changes.
        if (completeCommandSelection != commandPreviewSelectedIndex) {
            completeCommandRows.reveal(commandPreviewSelectedIndex);
            completeCommandSelection = commandPreviewSelectedIndex;
        }
        completeCommandRows.draw(graphics, font, commandPreviewSelectedIndex, mouseX, mouseY);
    }

    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        for (GuiEventListener child : this.children()) {
            // Overlay widgets are skipped here and multiline boxes are drawn by
            // renderMultilineWidgets, so neither is drawn twice.
            if (!isScrollableWidget(child, layout()) || overlayButtons.contains(child) || overlayBoxes.contains(child)) continue;
            if (child instanceof MultiLineEditBox) continue;
            renderChildWidget(child, graphics, mouseX, mouseY, delta);
        }
    }

    private void renderMultilineWidgets(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof MultiLineEditBox box)) continue;
            // The unclip sits in a finally so a failing render cannot leave the clip applied to
            // later widgets.
            int clip = completeClip(graphics, child);
            try {
                renderMultilineWidgetText(graphics, box);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void renderMultilineWidgetText(GuiGraphics graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        String text = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        if (textField == null || lines == null) return;
        int x = widgetX(box, 0) + 4;
        int y = widgetY(box, 0) + 4;
        int width = Math.max(1, widgetWidth(box, 120) - 8);
        int height = Math.max(1, widgetHeight(box, 48) - 8);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = multilineTextCursor(textField);
        boolean focused = isFocusedWidget(box);
        // The caret blinks on a 600 ms cycle: shown for 300 ms, then hidden for 300 ms, and only
        // while focused.
        boolean caretVisible = focused && System.currentTimeMillis() / 300L % 2L == 0L;
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int row = 0;
        boolean caretDrawn = false;
        for (Object lineView : lines) {
            int lineStart = stringViewBegin(lineView);
            int lineEnd = stringViewEnd(lineView);
            // Each line is 9 pixels tall and shifted up by the scroll. For example, row 3 with
            // scroll 10 lands at y + 17.
            int lineY = y + row * 9 - scroll;
            row++;
            // Lines wholly outside the visible band are skipped, but row is already incremented so
            // the later lines keep their positions.
            if (lineY + 9 < y || lineY > y + height) continue;
            // Line offsets are clamped to the text, and the end to no less than the start, so the
            // substring calls below cannot throw if the line views run past the text.
            int safeStart = clamp(lineStart, 0, text.length());
            int safeEnd = clamp(lineEnd, safeStart, text.length());
            if (selection != null) {
                // The highlight is the overlap of the selection with this line, and an empty
                // overlap draws nothing.
                int highlightStart = Math.max(safeStart, selectionStart);
                int highlightEnd = Math.min(safeEnd, selectionEnd);
                if (highlightStart < highlightEnd) {
                    // Highlight edges are measured by the font width of the text before them, so
                    // they line up with the drawn glyphs.
                    int startX = x + font.width(text.substring(safeStart, highlightStart));
                    int endX = x + font.width(text.substring(safeStart, highlightEnd));
                    graphics.fill(startX, lineY - 1, endX, lineY + 9, -1724220417);
                }
            }
            String line = text.substring(safeStart, safeEnd);
            if (!line.isEmpty()) {
                drawStyledEditorTextRange(graphics, text, safeStart, safeEnd, x, lineY, -2039584);
            }
            // The caret offset can equal both the end of one line and the start of the next, so
            // caretDrawn lets only the first matching line draw it.
            int caret = clamp(cursor, 0, text.length());
            if (!caretDrawn && caretVisible && caret >= safeStart && caret <= safeEnd) {
                int caretX = x + font.width(text.substring(safeStart, caret));
                // The caret is kept inside the box's inner width.
                caretX = Math.min(x + width - 1, Math.max(x, caretX));
                graphics.fill(caretX, lineY - 1, caretX + 1, lineY + 10, -1);
                caretDrawn = true;
            }
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    private void drawStyledEditorTextRange(GuiGraphics graphics, String text, int start, int end, int x, int y, int defaultColor) {
        List<EditorTextStyleSpan> styles = editorTextStyleSpans(text == null ? 0 : text.length());
        int runStart = start;
        EditorTextStyleSpan runStyle = editorStyleAt(styles, start);
        int cursorX = x;
        // The loop steps by code point, so a surrogate pair is never split between two style runs.
        for (int index = start; index < end; ) {
            EditorTextStyleSpan style = editorStyleAt(styles, index);
            // A new run starts only where the visible style changes, so neighbouring spans that
            // look the same are drawn as one string.
            if (!sameEditorTextStyle(runStyle, style)) {
                // cursorX advances by the width of the drawn string, formatting prefix included,
                // so the next run starts where this one ended.
                cursorX += drawStyledEditorSegment(graphics, text.substring(runStart, index), runStyle, cursorX, y, defaultColor);
                runStart = index;
                runStyle = style;
            }
            index += Character.charCount(text.codePointAt(index));
        }
        // This flushes the final run. When start equals end nothing is drawn.
        if (runStart < end) {
            drawStyledEditorSegment(graphics, text.substring(runStart, end), runStyle, cursorX, y, defaultColor);
        }
    }

    private int drawStyledEditorSegment(GuiGraphics graphics, String text, EditorTextStyleSpan style, int x, int y, int defaultColor) {
        if (text == null || text.isEmpty()) return 0;
        String rendered = editorStylePrefix(style) + text;
        // The span colour's alpha is forced opaque. For example, 0x12E0E0E0 becomes 0xFFE0E0E0.
        int color = style == null ? defaultColor : 0xff000000 | (style.color & 0xffffff);
        graphics.drawString(font, rendered, x, y, color, false);
        int width = font.width(rendered);
        if (style != null && style.underline) {
            // Decorations sit relative to the 9-pixel line: the underline at y + 10 and the
            // strikethrough through the middle at y + 5.
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    private List<EditorTextStyleSpan> editorTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        // Styling spans apply only on page 1; every other page draws plain text.
        if (page != 1) return spans;
        for (JsonElement element : DialogueDocument.array(currentNode(), "textStyles")) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            // A missing start (-1) clamps to 0. A missing end clamps to start and the span is then
            // skipped. A reversed span such as start 5, end 3 becomes 5..5 and is skipped too.
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) continue;
            spans.add(new EditorTextStyleSpan(
                    start,
                    end,
                    parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 14737632),
                    DialogueDocument.bool(object, "bold", false),
                    DialogueDocument.bool(object, "italic", false),
                    DialogueDocument.bool(object, "underline", false),
                    DialogueDocument.bool(object, "strikethrough", false)));
        }
        return spans;
    }

    private static EditorTextStyleSpan editorStyleAt(List<EditorTextStyleSpan> styles, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan style : styles) {
            // The scan does not stop at the first match, so among overlapping spans the last one
            // listed wins.
            if (style.start <= index && index < style.end) found = style;
        }
        return found;
    }

    /**
     * Only the look is compared, not the range. The identity check covers the case where both are
     * null.
     */
    private static boolean sameEditorTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return left.color == right.color
                && left.bold == right.bold
                && left.italic == right.italic
                && left.underline == right.underline
                && left.strikethrough == right.strikethrough;
    }

    // Legacy section-sign formatting codes for bold, italic, underline and strikethrough.
    private static String editorStylePrefix(EditorTextStyleSpan style) {
        if (style == null) return "";
        StringBuilder builder = new StringBuilder();
        if (style.bold) builder.append('\u00a7').append('l');
        if (style.italic) builder.append('\u00a7').append('o');
        if (style.underline) builder.append('\u00a7').append('n');
        if (style.strikethrough) builder.append('\u00a7').append('m');
        return builder.toString();
    }

    private void renderChildWidget(GuiEventListener child, GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        if (child instanceof Renderable renderable) {
            int clip = completeClip(graphics, child);
            try {
                renderable.render(graphics, mouseX, mouseY, delta);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(
                graphics,
                x,
                y,
                width,
                height,
                -1256250840,
                -12959926);
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean overlay) {
        for (StyledButton styled : styledButtons) {
            if (styled.overlay != overlay) continue;
            drawCompleteButton(graphics, styled, mouseX, mouseY);
        }
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean overlay, Layout l, boolean scrollable) {
        for (StyledButton styled : styledButtons) {
            if (styled.overlay != overlay || isScrollableButton(styled, l) != scrollable) continue;
            drawCompleteButton(graphics, styled, mouseX, mouseY);
        }
    }

    private void drawCompleteButton(GuiGraphics graphics, StyledButton styled, int mouseX, int mouseY) {
        // Clipping is keyed on the wrapped button, or on the StyledButton itself when it has none.
        Object widget = styled.button == null ? styled : styled.button;
        int complete = completeClip(graphics, widget);
        try {
            // A disabled button, or one whose point completeAllows rejects, never shows hover.
            boolean interactive = !styled.disabled && completeAllows(widget, mouseX, mouseY);
            boolean hovered = interactive && inside(mouseX, mouseY, styled.x, styled.y, styled.width, styled.height);
            boolean active = isHighlighted(styled.x, styled.y, styled.width, styled.height, styled.overlay);
            // Each drawer returns true when it handled the button, so the order decides the look:
            // find action, then form role, then node-list row, then toolbar (non-overlay only),
            // then arrow, then the generic control.
            if (EditorControlUi.drawFindAction(
                    graphics,
                    font,
                    styled.x,
                    styled.y,
                    styled.width,
                    styled.height,
                    styled.label,
                    !styled.disabled,
                    hovered,
                    true)) {
                // Returning inside the try still runs the finally, so the clip is always undone.
                return;
            }
            EditorFormStyle.State roleState = formStyles.get(styled);
            if (roleState != null) {
                EditorFormStyle.draw(
                        graphics,
                        font,
                        styled.x,
                        styled.y,
                        styled.width,
                        styled.height,
                        styled.label,
                        roleState.role(),
                        roleState.selected(),
                        !styled.disabled,
                        hovered);
                return;
            }
            if (nodeListButtons.contains(styled.button)) {
                // A node-list button counts as selected when an active row spans its top edge.
                boolean selected = nodeRows.stream().anyMatch(row -> row.active && row.y <= styled.y && row.y + row.height > styled.y);
                EditorFormStyle.draw(
                        graphics,
                        font,
                        styled.x,
                        styled.y,
                        styled.width,
                        styled.height,
                        styled.label,
                        EditorFormStyle.Role.ROW,
                        selected,
                        !styled.disabled,
                        hovered);
                return;
            }
            if (!styled.overlay && DrmUiSkinRenderer.drawClientToolbarButton(
                    graphics,
                    font,
                    styled.x,
                    styled.y,
                    styled.width,
                    styled.height,
                    styled.label,
                    !styled.disabled,
                    hovered)) {
                return;
            }
            DrmUiSkinRenderer.ArrowDirection direction = DrmUiSkinRenderer.arrowDirection(styled.label);
            if (direction != null && DrmUiSkinRenderer.drawClientArrowButton(
                    graphics,
                    styled.x,
                    styled.y,
                    styled.width,
                    styled.height,
                    direction,
                    !styled.disabled)) {
                return;
            }
            DrmUiSkinRenderer.drawClientControl(
                    graphics,
                    styled.x,
                    styled.y,
                    styled.width,
                    styled.height,
                    !styled.disabled,
                    active || hovered);
            int color = styled.disabled ? -8419178 : DrmUiTextColors.primary();
            if (!DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, styled.x, styled.y, styled.width, styled.height, styled.label, color)) {
                EditorLabelUi.drawControl(
                        graphics,
                        font,
                        DochiGameEditorText.literal(styled.label),
                        styled.x,
                        styled.y,
                        styled.width,
                        styled.height,
                        4,
                        true,
                        color,
                        false);
            }
        } finally {
            completeUnclip(graphics, complete);
        }
    }

    private void drawFieldBackdrops(GuiGraphics graphics, Layout l, boolean scrollable) {
        for (FieldStyle field : fieldStyles) {
            // Overlay boxes are left to drawOverlayFieldBackdrops, so they are drawn in the
            // overlay pass rather than with the page fields.
            if (overlayBoxes.contains(field.box)) continue;
            if (isScrollableWidget(field.box, l) != scrollable) continue;
            drawFieldBackdrop(graphics, field);
        }
    }

    private void drawOverlayFieldBackdrops(GuiGraphics graphics) {
        for (FieldStyle field : fieldStyles) {
            if (overlayBoxes.contains(field.box)) drawFieldBackdrop(graphics, field);
        }
    }

    private void drawFieldBackdrop(GuiGraphics graphics, FieldStyle field) {
        int complete = completeClip(graphics, field.box);
        try {
            boolean focused = isFocusedWidget(field.box);
            int fill = focused ? -15325896 : -15459547;
            int border = focused ? -6437377 : -10853005;
            // When the skin draws the field, the fallback fill and border are skipped. The finally
            // still unclips.
            if (DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) return;
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, fill);
            graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4,
                    focused ? 1429896191 : 572480666);
            graphics.renderOutline(field.x, field.y, field.width, field.height, border);
        } finally {
            completeUnclip(graphics, complete);
        }
    }

    private void drawMultilineFieldBackdrops(GuiGraphics graphics, Layout l) {
        for (MultilineFieldStyle field : multilineFieldStyles) {
            // Only scrollable multiline boxes get a backdrop. The live widget geometry is used,
            // with the stored rectangle as the fallback.
            if (!isScrollableWidget(field.box, l)) continue;
            int x = widgetX(field.box, field.x);
            int y = widgetY(field.box, field.y);
            int width = widgetWidth(field.box, field.width);
            int height = widgetHeight(field.box, field.height);
            boolean focused = isFocusedWidget(field.box);
            int fill = focused ? -15721172 : -16249580;
            int border = focused ? -6437377 : -10853005;
            if (DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, height, focused)) continue;
            graphics.fill(x, y, x + width, y + height, fill);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 4,
                    focused ? 1429896191 : 572480666);
            graphics.renderOutline(x, y, width, height, border);
        }
    }

    private boolean isHighlighted(int x, int y, int width, int height, boolean overlay) {
        List<ButtonHighlight> values = overlay ? overlayHighlights : buttonHighlights;
        for (ButtonHighlight highlight : values) {
            // Matching allows slack of 2 pixels in position and 4 in size. For example, a
            // highlight at (100,50,80,20) matches a button at (102,48,84,20).
            if (Math.abs(highlight.x - x) <= 2 && Math.abs(highlight.y - y) <= 2
                    && Math.abs(highlight.width - width) <= 4 && Math.abs(highlight.height - height) <= 4) return true;
        }
        return false;
    }

    private void updatePageScrollLimit(Layout l) {
        maxPageScroll = 0;
        pageScroll = 0;
    }

    private void drawPageScrollbar(GuiGraphics graphics, Layout l) {
    }

    private boolean pageScrollbarContains(double mouseX, double mouseY, Layout l) {
        return false;
    }

    /**
     * Dragging maps the thumb position linearly onto 0..maxPageScroll. Page 6 never scrolls, and
     * any other page with no scroll range ends the drag.
     */
    private void updatePageScrollbarDrag(double mouseY) {
        if (page != 6 && maxPageScroll > 0) {
            syncVisibleFields();
            Layout l = layout();
            int top = contentBodyTop(l);
            int bottom = contentPanelBottom(l);
            int visibleHeight = Math.max(1, bottom - top);
            int total = visibleHeight + maxPageScroll;
            // The thumb is proportional to the visible share, never under 24. For example, visible
            // 200 with maxPageScroll 200 gives total 400, thumb 100 and travel 100.
            int thumbHeight = Math.max(24, visibleHeight * visibleHeight / Math.max(total, 1));
            int travel = Math.max(1, visibleHeight - thumbHeight);
            // The grab offset keeps the thumb at the same point under the cursor. With top + 70
            // and a grab of 20, thumbY is 50 and pageScroll is round(50 * 200 / 100) = 100.
            int thumbY = clamp((int) Math.round(mouseY) - top - clamp(pageScrollbarGrabOffsetY, 0, thumbHeight), 0, travel);
            pageScroll = clamp(Math.round((float) (thumbY * maxPageScroll) / (float) travel), 0, maxPageScroll);
            init();
        } else {
            draggingPageScrollbar = false;
            pageScroll = 0;
        }
    }

    /**
     * This returns how far below the thumb top the cursor is, clamped into the thumb. It is 0 when
     * there is nothing to scroll.
     */
    private int pageScrollbarGrabOffset(double mouseY, Layout l) {
        if (page != 6 && maxPageScroll > 0) {
            int top = contentBodyTop(l);
            int bottom = contentPanelBottom(l);
            int visibleHeight = Math.max(1, bottom - top);
            int total = visibleHeight + maxPageScroll;
            int thumbHeight = Math.max(24, visibleHeight * visibleHeight / Math.max(total, 1));
            // This is the inverse of the drag mapping, so a grab followed by a drag with no
            // movement keeps pageScroll.
            int thumbY = top + (visibleHeight - thumbHeight) * pageScroll / Math.max(maxPageScroll, 1);
            return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
        }
        return 0;
    }

    @Environment(EnvType.CLIENT)
    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class EditorTextStyleSpan {
        final int start;
        final int end;
        final int color;
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean strikethrough;

        EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        /**
         * Height is always 20 when created, because neither constructor sets it.
         */
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        final MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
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
            // The edges are inclusive, so the hit area is one pixel wider and taller than width
            // and height.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }
}
