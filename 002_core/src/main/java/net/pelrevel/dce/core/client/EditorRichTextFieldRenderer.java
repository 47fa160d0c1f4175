/*
 * Draws a MultiLineEditBox's frame, styled text, selection band and blinking caret, and maps mouse
 * positions back to text offsets so clicks and drags can move the caret or extend the selection.
 * Drawing and hit-testing walk the same wrapped lines from the box's inner MultilineTextField,
 * with a 4-pixel inset, 9-pixel rows and the box's rounded scroll amount, so a drawn position and
 * a clicked position agree. Every width is measured through RichTextDrawSupport, which keeps caret
 * and selection aligned with the styled glyphs. A non-null value overrides the widget's own text,
 * and null styles act as an empty list.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorMultilineUi;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;

@Environment(EnvType.CLIENT)
final class EditorRichTextFieldRenderer {
    private EditorRichTextFieldRenderer() {
    }

    static void render(
            GuiGraphics graphics,
            Font textRenderer,
            MultiLineEditBox root,
            String value,
            List<RichTextStyleSupport.Style> styles
    ) {
        render(graphics, textRenderer, root, value, styles, true);
    }

    /**
     * Draws only the text, selection and caret, skipping the frame fill and outline.
     */
    static void renderText(
            GuiGraphics graphics,
            Font textRenderer,
            MultiLineEditBox root,
            String value,
            List<RichTextStyleSupport.Style> styles
    ) {
        render(graphics, textRenderer, root, value, styles, false);
    }

    private static void render(
            GuiGraphics graphics,
            Font textRenderer,
            MultiLineEditBox root,
            String value,
            List<RichTextStyleSupport.Style> styles,
            boolean drawFrame
    ) {
        // Without graphics, font or box nothing can be drawn, since even the frame needs the box
        // position.
        if (graphics == null || textRenderer == null || root == null) return;
        int x = root.getX();
        int y = root.getY();
        // Width and height are floored at 32 so the content area derived below cannot collapse; a
        // 10×10 box is drawn as 32×32.
        int width = Math.max(32, root.getWidth());
        int height = Math.max(32, root.getHeight());
        boolean focused = root.isFocused();
        // The frame sits 2 pixels outside the box; the skin renderer is tried first, and the plain
        // fill plus outline run only when it reports that it drew nothing.
        if (drawFrame && !DrmUiSkinRenderer.drawClientTextField(graphics, x - 2, y - 2, width + 4, height + 4, focused)) {
            graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, focused ? 0xFF162538 : 0xFF080D14);
            graphics.renderOutline(x - 2, y - 2, width + 4, height + 4, focused ? 0xFF9DC5FF : 0xFF5A6573);
        }
        MultilineTextField widget = textField(root);
        // Without the inner text field there are no wrapped lines to walk, so only the frame
        // appears.
        if (widget == null) return;
        Iterable<?> lines = widget.iterateLines();
        String source = value == null ? widget.value() : value;
        List<RichTextStyleSupport.Style> styleList = styles == null ? List.of() : styles;
        // Content is inset 4 pixels on each side; with width 100, text starts at x + 4 and the
        // caret stays within 92 pixels.
        int contentX = x + 4;
        int contentY = y + 4;
        int contentWidth = Math.max(1, width - 8);
        int contentHeight = Math.max(1, height - 8);
        // Scroll is rounded to whole pixels and subtracted from each row's y, the same offset
        // cursorAt adds back.
        int scroll = (int) Math.round(EditorMultilineUi.scrollAmount(root));
        int cursor = widget.cursor();
        EditorRichTextFieldRenderer.Selection selection = selection(root);
        // The caret blinks on a 600 ms cycle, shown for 300 ms while the quotient is even, and it
        // is never shown when unfocused.
        boolean cursorVisible = focused && (System.currentTimeMillis() / 300L) % 2L == 0L;
        int row = 0;
        boolean cursorDrawn = false;
        for (Object line : lines) {
            // Line bounds are clamped into the source string so a value shorter than the widget's
            // text cannot be measured out of range; end is never below begin.
            int begin = clamp(EditorMultilineUi.beginIndex(line), 0, source.length());
            int end = clamp(EditorMultilineUi.endIndex(line), begin, source.length());
            // The row counter advances before the visibility test, so skipped rows still take 9
            // pixels: row 3 with scroll 10 sits at contentY + 17.
            int lineY = contentY + row++ * 9 - scroll;
            // Only rows lying fully above or below the content area are skipped; a row cut by
            // either edge is still drawn.
            if (lineY + 9 < contentY || lineY > contentY + contentHeight) continue;
            if (selection != null) {
                // The selection is intersected with this line's span, so a selection spanning
                // several lines paints one band per line, with edges measured as styled widths
                // from the line start.
                int selectedStart = Math.max(begin, selection.start());
                int selectedEnd = Math.min(end, selection.end());
                if (selectedStart < selectedEnd) {
                    int left = contentX + RichTextDrawSupport.editorWidthRange(textRenderer, source, styleList, begin, selectedStart);
                    int right = contentX + RichTextDrawSupport.editorWidthRange(textRenderer, source, styleList, begin, selectedEnd);
                    graphics.fill(left, lineY - 1, right, lineY + 9, 0x993A7BFF);
                }
            }
            // Empty lines draw no text but still go through the caret step below.
            if (begin < end) {
                RichTextDrawSupport.drawEditorRange(graphics, textRenderer, source, styleList, begin, end, contentX, lineY, 0xFFE0E0E0);
            }
            int safeCursor = clamp(cursor, 0, source.length());
            // cursorDrawn prevents a second caret when the offset is both one line's end and the
            // next line's begin, as at a wrap; the earlier line wins.
            if (!cursorDrawn && cursorVisible && safeCursor >= begin && safeCursor <= end) {
                int cursorX = contentX + RichTextDrawSupport.editorWidthRange(textRenderer, source, styleList, begin, safeCursor);
                // Caret x is held inside the content area, so a caret after text wider than the
                // box stays visible at the right edge.
                cursorX = clamp(cursorX, contentX, contentX + contentWidth - 1);
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xFFFFFFFF);
                cursorDrawn = true;
            }
        }
    }

    /**
     * Differs from extendSelectionTo only in the flag passed to setSelecting before moving.
     */
    static boolean placeCursorAt(
            MultiLineEditBox root,
            Font textRenderer,
            String value,
            List<RichTextStyleSupport.Style> styles,
            double mouseX,
            double mouseY
    ) {
        MultilineTextField widget = textField(root);
        // Returns false only when the box has no inner text field; otherwise the caret is moved.
        if (widget == null) return false;
        int position = cursorAt(root, textRenderer, widget, value, styles, mouseX, mouseY);
        // The selecting flag is set before the seek because the seek reads it to decide whether
        // the selection anchor follows the caret.
        widget.setSelecting(false);
        widget.seekCursor(Whence.ABSOLUTE, position);
        return true;
    }

    static boolean extendSelectionTo(
            MultiLineEditBox root,
            Font textRenderer,
            String value,
            List<RichTextStyleSupport.Style> styles,
            double mouseX,
            double mouseY
    ) {
        MultilineTextField widget = textField(root);
        if (widget == null) return false;
        // Uses the same hit-test as placeCursorAt, so a drag lands on the same offsets a click
        // would.
        int position = cursorAt(root, textRenderer, widget, value, styles, mouseX, mouseY);
        widget.setSelecting(true);
        widget.seekCursor(Whence.ABSOLUTE, position);
        return true;
    }

    /**
     * Finds the row from y with the same inset, row height and scroll as render, then picks the
     * column by walking code points and comparing x with each glyph's styled midpoint.
     */
    private static int cursorAt(
            MultiLineEditBox root,
            Font textRenderer,
            MultilineTextField widget,
            String value,
            List<RichTextStyleSupport.Style> styles,
            double mouseX,
            double mouseY
    ) {
        String source = value == null ? widget.value() : value;
        Iterable<?> lines = widget.iterateLines();
        List<RichTextStyleSupport.Style> styleList = styles == null ? List.of() : styles;
        int contentX = root.getX() + 4;
        int contentY = root.getY() + 4;
        int scroll = (int) Math.round(EditorMultilineUi.scrollAmount(root));
        // Points above the content clamp to row 0; with contentY 24, scroll 18 and mouseY 40, (40
        // - 24 + 18) / 9 = 3.78 floors to row 3.
        int targetLine = Math.max(0, (int) Math.floor((mouseY - contentY + scroll) / 9.0D));
        int row = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            int begin = clamp(EditorMultilineUi.beginIndex(line), 0, source.length());
            int end = clamp(EditorMultilineUi.endIndex(line), begin, source.length());
            lastEnd = end;
            if (row++ != targetLine) continue;
            // A point at or left of the content edge, or any empty line, resolves to the line's
            // start.
            if (mouseX <= contentX || begin >= end) return begin;
            int previous = 0;
            for (int index = begin; index < end; ) {
                // Stepping by code point keeps surrogate pairs together, so the caret never lands
                // between the halves of one character.
                int next = index + Character.charCount(source.codePointAt(index));
                int width = RichTextDrawSupport.editorWidthRange(textRenderer, source, styleList, begin, next);
                // The caret goes before a glyph when the mouse is left of its midpoint: if the
                // first glyph spans 0 to 6, x = contentX + 2 returns begin and contentX + 4 moves
                // on.
                if (mouseX < contentX + (previous + width) / 2.0D) return index;
                previous = width;
                index = next;
            }
            return end;
        }
        // Reached only when the row lies past the last line or there are no lines: row 0 gives 0,
        // and any later row gives the text length, since lastEnd never exceeds it.
        return targetLine <= 0 ? 0 : Math.max(lastEnd, source.length());
    }

    /**
     * Normalizes the widget's selection so start is below end, because either end may be the
     * anchor; returns null when nothing or an empty range is selected.
     */
    static EditorRichTextFieldRenderer.Selection selection(MultiLineEditBox root) {
        MultilineTextField widget = textField(root);
        if (widget == null || !widget.hasSelection()) return null;
        Object range = widget.getSelected();
        int first = EditorMultilineUi.beginIndex(range);
        int second = EditorMultilineUi.endIndex(range);
        int start = Math.min(first, second);
        int end = Math.max(first, second);
        return end > start ? new EditorRichTextFieldRenderer.Selection(start, end) : null;
    }

    /**
     * Tests against the box's own bounds, inclusive on every edge, without the 2-pixel frame
     * margin render adds.
     */
    static boolean contains(MultiLineEditBox root, double mouseX, double mouseY) {
        if (root == null) return false;
        int x = root.getX();
        int y = root.getY();
        int width = root.getWidth();
        int height = root.getHeight();
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static MultilineTextField textField(MultiLineEditBox root) {
        return EditorMultilineUi.textField(root);
    }

    /**
     * When min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Half-open offset range [start, end); selection() only creates one with end > start.
     */
    @Environment(EnvType.CLIENT)
    record Selection(int start, int end) {
    }
}
