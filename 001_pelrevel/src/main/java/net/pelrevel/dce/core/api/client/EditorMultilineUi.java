/*
 * Draws a vanilla multi-line edit box with the editor's own frame, text, selection highlight,
 * caret, length counter and scrollbar, and turns mouse clicks into caret positions. The box's text
 * model and scroll offset are private, so the class finds them once by reflection and reads them
 * on each call. If a lookup fails, textField returns null and scrollAmount returns 0.0, and
 * drawing and clicking then do nothing. Each wrapped line and each selection is a record whose
 * first two components are read as begin and end indices into the full text.
 */
package net.pelrevel.dce.core.api.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;

import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;

public final class EditorMultilineUi {
    /**
     * Resolved once at class load; null when no field matches, which fieldsResolved reports.
     */
    private static final Field TEXT_FIELD = findFieldByType(MultiLineEditBox.class, MultilineTextField.class);
    /**
     * The first double field found on the box or its superclasses is taken as the scroll offset in
     * pixels.
     */
    private static final Field SCROLL_AMOUNT = findFieldByType(MultiLineEditBox.class, double.class);

    private EditorMultilineUi() {
    }

    public static void render(
            GuiGraphics graphics,
            Font font,
            MultiLineEditBox box,
            boolean active,
            int maxLength) {
        if (graphics == null || font == null || box == null) {
            return;
        }
        int x = box.getX();
        int y = box.getY();
        int width = box.getWidth();
        int height = box.getHeight();
        // The skin renderer returns false when it drew nothing, and only then are the plain fill
        // and outline drawn, brighter while active.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, height, active)) {
            graphics.fill(x, y, x + width, y + height, active ? 0xFF101D2C : 0xFF080D14);
            graphics.renderOutline(x, y, width, height, active ? 0xFF9DC5FF : 0xFF5A6573);
        }
        renderText(graphics, font, box, active, 0xFFE0E0E0);

        // A negative limit shows as 0. For example, 12 characters with maxLength 256 gives
        // "12/256", right-aligned 5 pixels from the edge and 13 pixels (one 9-pixel row plus 4)
        // above the bottom.
        String count = box.getValue().length() + "/" + Math.max(0, maxLength);
        graphics.drawString(
                font,
                count,
                x + width - font.width(count) - 5,
                y + height - 9 - 4,
                0xFF8C98A8,
                false);
        EditorMultilineScrollbar.draw(graphics, box);
    }

    /**
     * Rows are 9 pixels tall and shifted up by the rounded scroll amount. Text starts 4 pixels in
     * from the left and 5 down from the top, and the usable band is the box height minus 21
     * pixels.
     */
    public static void renderText(
            GuiGraphics graphics,
            Font font,
            MultiLineEditBox box,
            boolean active,
            int color) {
        MultilineTextField textField = textField(box);
        Iterable<?> lines = textField == null ? null : textField.iterateLines();
        // Nothing is drawn when any argument is null or the text model could not be read.
        if (graphics == null || font == null || box == null || textField == null || lines == null) {
            return;
        }
        String value = textField.value();
        int textX = box.getX() + 4;
        int textY = box.getY() + 5;
        int maxTextWidth = Math.max(1, box.getWidth() - 8);
        int visibleH = Math.max(1, box.getHeight() - 9 - 12);
        int scrollOffset = (int) Math.round(scrollAmount(box));
        int cursor = clamp(textField.cursor(), 0, value.length());
        // The caret blinks in 300 ms halves: it shows while the count of elapsed 300 ms periods is
        // even, and never while inactive.
        boolean cursorVisible = active && (System.currentTimeMillis() / 300L) % 2L == 0L;
        Object selection = textField.hasSelection() ? textField.getSelected() : null;
        // Ordering the two ends makes a selection made backwards highlight the same range as one
        // made forwards.
        int selectStart = selection == null ? -1 : Math.min(beginIndex(selection), endIndex(selection));
        int selectEnd = selection == null ? -1 : Math.max(beginIndex(selection), endIndex(selection));

        int visualLine = 0;
        boolean drewCursor = false;
        for (Object view : lines) {
            // Indices are clamped into the text so that an odd line record cannot make substring
            // throw, and end is never below begin.
            int begin = clamp(beginIndex(view), 0, value.length());
            int end = clamp(endIndex(view), begin, value.length());
            int lineY = textY + visualLine * 9 - scrollOffset;
            visualLine++;
            if (lineY + 9 < textY || lineY > textY + visibleH) {
                continue;
            }

            if (selection != null) {
                // The highlight is the overlap of this line's [begin, end) with the selection. Its
                // x positions are prefix widths, and its right edge is clipped to the text area.
                int highlightStart = Math.max(begin, selectStart);
                int highlightEnd = Math.min(end, selectEnd);
                if (highlightStart < highlightEnd) {
                    int highlightX = textX + font.width(value.substring(begin, highlightStart));
                    int highlightRight = textX + font.width(value.substring(begin, highlightEnd));
                    graphics.fill(
                            highlightX,
                            lineY - 1,
                            Math.min(textX + maxTextWidth, highlightRight),
                            lineY + 9,
                            0x993A7BFF);
                }
            }

            if (begin < end) {
                graphics.drawString(font, value.substring(begin, end), textX, lineY, color, false);
            }

            // A caret equal to one line's end and the next line's begin fits both lines;
            // drewCursor keeps it on the earlier one. Its x is clamped into the text area.
            if (!drewCursor && cursorVisible && cursor >= begin && cursor <= end) {
                int cursorX = textX + font.width(value.substring(begin, cursor));
                cursorX = clamp(cursorX, textX, textX + maxTextWidth - 1);
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 9 + 1, 0xFFFFFFFF);
                drewCursor = true;
            }
        }
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    public static boolean contains(MultiLineEditBox box, double mouseX, double mouseY) {
        return box != null
                && mouseX >= box.getX()
                && mouseX < box.getX() + box.getWidth()
                && mouseY >= box.getY()
                && mouseY < box.getY() + box.getHeight();
    }

    /**
     * Focuses the box and moves the caret under the mouse. It returns false only when the box,
     * font or text model is missing, and it does not check that the point lies inside the box. The
     * row is floor((mouseY - textY + scroll) / lineHeight), at least 0: with textY 105, mouseY
     * 130, scroll 0 and lineHeight 9, 25 / 9 = 2.77 gives row 2.
     */
    public static boolean focusAndPlaceCursor(
            MultiLineEditBox box,
            Font font,
            double mouseX,
            double mouseY) {
        MultilineTextField textField = textField(box);
        Iterable<?> lines = textField == null ? null : textField.iterateLines();
        if (box == null || font == null || textField == null || lines == null) {
            return false;
        }

        String value = textField.value();
        int textX = box.getX() + 4;
        int textY = box.getY() + 5;
        int scrollOffset = (int) Math.round(scrollAmount(box));
        int visualLine = Math.max(0, (int) Math.floor((mouseY - textY + scrollOffset) / Math.max(1.0, font.lineHeight)));
        int current = 0;
        int lastEnd = 0;
        for (Object view : lines) {
            int begin = clamp(beginIndex(view), 0, value.length());
            int end = clamp(endIndex(view), begin, value.length());
            lastEnd = end;
            if (current == visualLine) {
                setCursor(textField, cursorForLine(font, value, begin, end, textX, mouseX));
                box.setFocused(true);
                return true;
            }
            current++;
        }

        // A click below the last line puts the caret at the end of the text. Row 0 reaches this
        // point only when there are no lines, and then gives 0.
        int fallback = visualLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        setCursor(textField, fallback);
        box.setFocused(true);
        return true;
    }

    /**
     * Returns the box's private text model, or null when the field was not found or could not be
     * read.
     */
    public static MultilineTextField textField(MultiLineEditBox box) {
        if (box == null || TEXT_FIELD == null) {
            return null;
        }
        try {
            return (MultilineTextField) TEXT_FIELD.get(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the box's scroll offset, or 0.0 when the field is missing or unreadable.
     */
    public static double scrollAmount(MultiLineEditBox box) {
        if (box == null || SCROLL_AMOUNT == null) {
            return 0.0;
        }
        try {
            return SCROLL_AMOUNT.getDouble(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return 0.0;
        }
    }

    public static int beginIndex(Object view) {
        return recordIndex(view, 0);
    }

    public static int endIndex(Object view) {
        return recordIndex(view, 1);
    }

    /**
     * True only when both reflective lookups succeeded.
     */
    public static boolean fieldsResolved() {
        return TEXT_FIELD != null && SCROLL_AMOUNT != null;
    }

    /**
     * Turning selecting off first makes the absolute seek move the caret alone instead of
     * extending a selection. The index is clamped to the text length.
     */
    private static void setCursor(MultilineTextField textField, int index) {
        int clamped = clamp(index, 0, textField.value().length());
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, clamped);
    }

    /**
     * A click left of the text, or on an empty line, gives begin. Otherwise the caret goes before
     * the first character whose midpoint lies right of the mouse. Example: with 6-pixel
     * characters, textX 10 and mouseX 18, the first midpoint 13 is passed, and the second, 10 + (6
     * + 12) / 2 = 19, is not, giving begin + 1. Past every midpoint the result is end.
     */
    private static int cursorForLine(
            Font font,
            String value,
            int begin,
            int end,
            int textX,
            double mouseX) {
        if (mouseX <= textX || begin >= end) {
            return begin;
        }
        int previousWidth = 0;
        for (int index = begin; index < end; index++) {
            int nextWidth = font.width(value.substring(begin, index + 1));
            if (mouseX < textX + (previousWidth + nextWidth) / 2.0) {
                return index;
            }
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * Returns the numeric value of the chosen record component through its accessor. It gives 0
     * for null, a non-record, an out-of-range component, a non-number or any reflection failure.
     */
    private static int recordIndex(Object view, int component) {
        if (view == null || !view.getClass().isRecord()) {
            return 0;
        }
        try {
            RecordComponent[] components = view.getClass().getRecordComponents();
            if (component < 0 || component >= components.length) {
                return 0;
            }
            Method accessor = components[component].getAccessor();
            accessor.setAccessible(true);
            Object value = accessor.invoke(view);
            return value instanceof Number number ? number.intValue() : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Walks from owner up through its superclasses and returns the first declared field that has
     * or extends the wanted type and can be made accessible. For a primitive such as double only
     * an exact type matches. Order within a class is whatever getDeclaredFields gives, and the
     * result is null when nothing matches.
     */
    private static Field findFieldByType(Class<?> owner, Class<?> type) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() != type && !type.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    return field;
                } catch (RuntimeException ignored) {
                    // Try the next field.
                }
            }
        }
        return null;
    }

    /**
     * When min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
