/*
 * Draws and hit-tests a multiline text box whose inner class_7530 and double scroll offset are
 * read by reflection from fields located once, at class load. render draws the frame, then
 * renderText, then a length counter and the scrollbar. renderText and focusAndPlaceCursor share
 * one geometry: text starts 4 px right and 5 px down from the box corner, and lines stack one font
 * line height apart, shifted up by the scroll offset, so a click maps to the line drawn under it.
 * The field's line views are records whose first two components are read as begin and end indices.
 * When either lookup fails, text drawing is skipped and cursor placement returns false.
 */
package net.pelrevel.dce.core.api.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7529;
import net.minecraft.class_7530;
import net.minecraft.class_7533;

@Environment(EnvType.CLIENT)
public final class EditorMultilineUi {
    // Resolved by type so the lookup does not depend on mapped field names.
    private static final Field TEXT_FIELD = findFieldByType(class_7529.class, class_7530.class);
    /**
     * Takes the first double field found, searching the class itself before its superclasses.
     */
    private static final Field SCROLL_AMOUNT = findFieldByType(class_7529.class, double.class);

    private EditorMultilineUi() {
    }

    /**
     * Draws nothing when graphics, font or box is null. maxLength only feeds the counter, and a
     * negative value shows as 0.
     */
    public static void render(class_332 g, class_327 font, class_7529 box, boolean focused, int maxLength) {
        if (g == null || font == null || box == null) {
            return;
        }
        int x = box.method_46426();
        int y = box.method_46427();
        int w = box.method_25368();
        int h = box.method_25364();
        // When the skin call returns false, a plain fill and a one-pixel outline are drawn
        // instead, with colours chosen by focus.
        if (!DrmUiSkinRenderer.drawClientTextField(g, x, y, w, h, focused)) {
            g.method_25294(x, y, x + w, y + h, focused ? 0xFF101D2C : 0xFF080D14);
            g.method_49601(x, y, w, h, focused ? 0xFF9DC5FF : 0xFF5A6573);
        }
        renderText(g, font, box, focused, 0xFFE0E0E0);

        // The counter reads "length/max", for example "12/256", right-aligned 5 px from the right
        // edge in the bottom strip that renderText leaves free.
        String count = box.method_44405().length() + "/" + Math.max(0, maxLength);
        int countX = x + w - font.method_1727(count) - 5;
        g.method_51433(font, count, countX, y + h - font.field_2000 - 4, 0xFF8C98A8, false);
        // Drawn last so the scrollbar sits over the text.
        EditorMultilineScrollbar.draw(g, box);
    }

    /**
     * Draws the visible lines with the selection highlight and a blinking cursor. It does nothing
     * if the reflected field or its line list is unavailable.
     */
    public static void renderText(class_332 g, class_327 font, class_7529 box, boolean focused, int color) {
        class_7530 field = textField(box);
        Iterable<?> lines = field == null ? null : field.method_44434();
        if (g == null || font == null || box == null || field == null || lines == null) {
            return;
        }

        String text = field.method_44421();
        int textX = box.method_46426() + 4;
        int textY = box.method_46427() + 5;
        // innerH subtracts one line height plus 12 px so text stops above the counter row. Both
        // sizes are at least 1.
        int innerW = Math.max(1, box.method_25368() - 8);
        int innerH = Math.max(1, box.method_25364() - font.field_2000 - 12);
        // The scroll offset is rounded to whole pixels so lines land on pixel rows.
        int scroll = (int) Math.round(scrollAmount(box));
        int cursor = clamp(field.method_44424(), 0, text.length());
        // The cursor toggles every 300 ms and shows in even periods: at 650 ms, 650 / 300 = 2 is
        // even, so it shows.
        boolean blink = focused && ((System.currentTimeMillis() / 300L) & 1L) == 0L;

        // Begin and end are ordered with min and max, since a selection made backwards can have
        // begin after end.
        Object selected = field.method_44435() ? field.method_44427() : null;
        int selectionStart = selected == null ? -1 : Math.min(beginIndex(selected), endIndex(selected));
        int selectionEnd = selected == null ? -1 : Math.max(beginIndex(selected), endIndex(selected));
        int line = 0;
        boolean drawnCursor = false;
        for (Object visible : lines) {
            int begin = clamp(beginIndex(visible), 0, text.length());
            int end = clamp(endIndex(visible), begin, text.length());
            // line advances for skipped lines too, so each line keeps its offset. The first line
            // sits at textY when scroll is 0.
            int yPos = textY + line * font.field_2000 - scroll;
            line++;
            if (yPos + font.field_2000 < textY || yPos > textY + innerH) {
                continue;
            }

            if (selected != null) {
                // The highlight covers the overlap of this line's span and the selection. A line
                // spanning 10..30 with a selection of 25..40 highlights 25..30, measured as prefix
                // widths and clipped at the inner right edge.
                int selectedBegin = Math.max(begin, selectionStart);
                int selectedEnd = Math.min(end, selectionEnd);
                if (selectedBegin < selectedEnd) {
                    int startX = textX + font.method_1727(text.substring(begin, selectedBegin));
                    int endX = textX + font.method_1727(text.substring(begin, selectedEnd));
                    g.method_25294(startX, yPos - 1, Math.min(textX + innerW, endX), yPos + font.field_2000, 0x993A7BFF);
                }
            }
            if (begin < end) {
                g.method_51433(font, text.substring(begin, end), textX, yPos, color, false);
            }
            // A cursor on a boundary shared by two lines, where one line's end equals the next
            // line's begin, is drawn only on the first. Its x is clamped inside the text area.
            if (!drawnCursor && blink && cursor >= begin && cursor <= end) {
                int cx = textX + font.method_1727(text.substring(begin, cursor));
                cx = clamp(cx, textX, textX + innerW - 1);
                g.method_25294(cx, yPos - 1, cx + 1, yPos + font.field_2000 + 1, 0xFFFFFFFF);
                drawnCursor = true;
            }
        }
    }

    /**
     * Uses half-open bounds: the right and bottom edges are outside. A null box is never inside.
     */
    public static boolean contains(class_7529 box, double mouseX, double mouseY) {
        return box != null
                && mouseX >= box.method_46426()
                && mouseX < box.method_46426() + box.method_25368()
                && mouseY >= box.method_46427()
                && mouseY < box.method_46427() + box.method_25364();
    }

    /**
     * Focuses the box and moves the cursor to the character nearest the mouse. It returns true
     * whenever the reflected field and line list exist, even for clicks below the last line.
     */
    public static boolean focusAndPlaceCursor(class_7529 box, class_327 font, double mouseX, double mouseY) {
        class_7530 field = textField(box);
        Iterable<?> lines = field == null ? null : field.method_44434();
        if (box == null || font == null || field == null || lines == null) {
            return false;
        }

        String text = field.method_44421();
        int textX = box.method_46426() + 4;
        int textY = box.method_46427() + 5;
        int scroll = (int) Math.round(scrollAmount(box));
        int target = Math.max(0, (int) Math.floor((mouseY - textY + scroll) / Math.max(1.0D, font.field_2000)));
        int line = 0;
        int lastEnd = 0;
        for (Object visible : lines) {
            int begin = clamp(beginIndex(visible), 0, text.length());
            int end = clamp(endIndex(visible), begin, text.length());
            lastEnd = end;
            if (line == target) {
                setCursor(field, cursorForLine(font, text, begin, end, textX, mouseX));
                box.method_25365(true);
                return true;
            }
            line++;
        }
        // If the loop never reached the target, the cursor goes to 0 when target is 0, which means
        // there were no lines, and otherwise to the end of the text.
        setCursor(field, target <= 0 ? 0 : Math.max(lastEnd, text.length()));
        box.method_25365(true);
        return true;
    }

    /**
     * Returns null if the lookup failed or the read threw. Callers treat null as nothing to draw
     * or edit.
     */
    public static class_7530 textField(class_7529 box) {
        if (box == null || TEXT_FIELD == null) {
            return null;
        }
        try {
            return (class_7530) TEXT_FIELD.get(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Falls back to 0 so positions are computed as if unscrolled.
     */
    public static double scrollAmount(class_7529 box) {
        if (box == null || SCROLL_AMOUNT == null) {
            return 0.0D;
        }
        try {
            return SCROLL_AMOUNT.getDouble(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return 0.0D;
        }
    }

    /**
     * Reads the first record component as an int. A non-record, or a component that is not a
     * Number, gives 0.
     */
    public static int beginIndex(Object view) {
        return recordIndex(view, 0);
    }

    /**
     * Reads the second record component, with the same fallback to 0.
     */
    public static int endIndex(Object view) {
        return recordIndex(view, 1);
    }

    public static boolean fieldsResolved() {
        return TEXT_FIELD != null && SCROLL_AMOUNT != null;
    }

    /**
     * Clamps the target to the current text length before passing it to the field. The
     * method_44417(false) call runs before the move.
     */
    private static void setCursor(class_7530 field, int cursor) {
        int safe = clamp(cursor, 0, field.method_44421().length());
        field.method_44417(false);
        field.method_44412(class_7533.field_39535, safe);
    }

    // Picks the character boundary closest to the mouse position on the given line.
    private static int cursorForLine(class_327 font, String text, int begin, int end, int textX, double mouseX) {
        if (mouseX <= textX || begin >= end) {
            return begin;
        }
        // previous holds the width of text.substring(begin, index). The loop returns index when
        // the mouse is left of the midpoint between that width and the width one character
        // further. With widths 5 and 10 and mouseX 7 past textX, the midpoints are 2.5 and then
        // 7.5, so it returns begin + 1.
        int previous = 0;
        int index = begin;
        while (index < end) {
            int current = font.method_1727(text.substring(begin, index + 1));
            if (mouseX < textX + (previous + current) / 2.0D) {
                return index;
            }
            previous = current;
            index++;
        }
        // A mouse beyond the last midpoint places the cursor after the line's final character.
        return end;
    }

    /**
     * Components are indexed in declaration order. setAccessible lets the accessor of a non-public
     * record be invoked, and any reflective or runtime failure yields 0.
     */
    private static int recordIndex(Object view, int componentIndex) {
        if (view == null || !view.getClass().isRecord()) {
            return 0;
        }
        try {
            var components = view.getClass().getRecordComponents();
            if (componentIndex < 0 || componentIndex >= components.length) {
                return 0;
            }
            Method accessor = components[componentIndex].getAccessor();
            accessor.setAccessible(true);
            Object result = accessor.invoke(view);
            return result instanceof Number number ? number.intValue() : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Checks each class's own declared fields before moving up to its superclass. It accepts an
     * exact or assignable type, keeps searching if setAccessible throws, and returns null when
     * nothing matches.
     */
    private static Field findFieldByType(Class<?> owner, Class<?> fieldType) {
        Class<?> current = owner;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() == fieldType || fieldType.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        return field;
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * If min exceeds max, the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
