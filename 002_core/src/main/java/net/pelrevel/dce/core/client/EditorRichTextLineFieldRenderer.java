/*
 * Draws a single-line EditBox with rich-text styling and maps mouse x back to text offsets,
 * reading the box's scroll start, caret and selection anchor by reflection under two candidate
 * names each. Rendering shows the slice from the scroll start up to an end fitted to the content
 * width, then overlays the selection band and a blinking caret; hit-testing walks the same slice
 * glyph by glyph. placeCursorAt writes both caret and anchor, collapsing the selection, while
 * extendSelectionTo writes only the caret so the anchor stays put. Every reflective lookup falls
 * back quietly, to a default value or a false return, when no name matches.
 */
package net.pelrevel.dce.core.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
final class EditorRichTextLineFieldRenderer {
    private EditorRichTextLineFieldRenderer() {
    }

    static void render(
            GuiGraphics graphics,
            Font textRenderer,
            EditBox field,
            int x,
            int y,
            int width,
            int height,
            String value,
            List<RichTextStyleSupport.Style> styles
    ) {
        if (graphics == null || textRenderer == null || field == null) {
            return;
        }

        boolean focused = field.isFocused();
        // A null value renders as empty text, so every offset read below clamps to 0.
        String source = value == null ? "" : value;
        List<RichTextStyleSupport.Style> styleList = styles == null ? List.of() : styles;
        // Offsets read from the field are clamped into the passed value, which may differ from the
        // field's own text; highlight defaults to the caret, so a failed read means no selection.
        int displayPos = clamp(intField(field, "f_94100_", "displayPos", 0), 0, source.length());
        int cursor = clamp(intField(field, "f_94101_", "cursorPos", 0), 0, source.length());
        int highlight = clamp(intField(field, "f_94102_", "highlightPos", cursor), 0, source.length());
        int contentX = x + 6;
        // Text is centred for 8-pixel glyphs but kept at least 5 pixels from the top: height 20
        // gives (20 - 8) / 2 = 6, height 12 gives 5.
        int contentY = y + Math.max(5, (height - 8) / 2);
        int contentWidth = Math.max(1, width - 12);
        // end bounds the drawn slice, and the selection and caret below are limited to the range
        // from displayPos to end.
        int end = RichTextDrawSupport.fitEditorEnd(textRenderer, source, styleList, displayPos, contentWidth);

        // The selection is intersected with the visible slice: with displayPos 5, end 20, cursor 3
        // and highlight 12 the band covers 5 to 12.
        int selectedStart = Math.max(displayPos, Math.min(cursor, highlight));
        int selectedEnd = Math.min(end, Math.max(cursor, highlight));
        if (selectedEnd > selectedStart) {
            int left = contentX + RichTextDrawSupport.editorWidthRange(textRenderer, source, styleList, displayPos, selectedStart);
            int right = contentX + RichTextDrawSupport.editorWidthRange(textRenderer, source, styleList, displayPos, selectedEnd);
            // The band's right edge is also capped at the content width.
            graphics.fill(left, contentY - 1, Math.min(contentX + contentWidth, right), contentY + 9, 0x993A7BFF);
        }

        RichTextDrawSupport.drawEditorRange(graphics, textRenderer, source, styleList, displayPos, end, contentX, contentY, 0xFFE0E0E0);
        // Same 600 ms blink as the multiline field; the caret is drawn only when it lies within
        // the visible slice.
        if (focused && cursor >= displayPos && cursor <= end && (System.currentTimeMillis() / 300L) % 2L == 0L) {
            int cursorX = contentX + RichTextDrawSupport.editorWidthRange(textRenderer, source, styleList, displayPos, cursor);
            // Caret x is held inside the content area so it stays visible at the right edge.
            cursorX = clamp(cursorX, contentX, contentX + contentWidth - 1);
            graphics.fill(cursorX, contentY - 1, cursorX + 1, contentY + 10, 0xFFFFFFFF);
        }
    }

    /**
     * Returns true if either reflective call succeeded, so a partial match still reports the click
     * as handled.
     */
    static boolean placeCursorAt(
            EditBox field,
            Font textRenderer,
            String value,
            List<RichTextStyleSupport.Style> styles,
            double mouseX
    ) {
        int position = cursorAt(field, textRenderer, value, styles, mouseX);
        boolean moved = invokeInt(field, position, "m_94196_", "setCursorPosition");
        // Setting the anchor to the same position as the caret is what makes this a plain click
        // rather than a selection extension.
        boolean anchored = invokeInt(field, position, "m_94208_", "setHighlightPos");
        return moved || anchored;
    }

    static boolean extendSelectionTo(
            EditBox field,
            Font textRenderer,
            String value,
            List<RichTextStyleSupport.Style> styles,
            double mouseX
    ) {
        int position = cursorAt(field, textRenderer, value, styles, mouseX);
        // Only the caret moves, so the anchor left by the earlier click remains and the selection
        // spans from it to here.
        return invokeInt(field, position, "m_94196_", "setCursorPosition");
    }

    private static int cursorAt(
            EditBox field,
            Font textRenderer,
            String value,
            List<RichTextStyleSupport.Style> styles,
            double mouseX
    ) {
        String source = value == null ? "" : value;
        List<RichTextStyleSupport.Style> styleList = styles == null ? List.of() : styles;
        int displayPos = clamp(intField(field, "f_94100_", "displayPos", 0), 0, source.length());
        // The left reference is the field's own x, read by reflection like the offsets.
        int contentX = intField(field, "f_93620_", "x", 0);
        // A point at or left of that x resolves to the scroll start.
        if (mouseX <= contentX) return displayPos;

        int previous = 0;
        // Walks code points from displayPos and stops before the first glyph whose styled midpoint
        // lies right of the mouse; past every midpoint the result is the text length.
        for (int index = displayPos; index < source.length(); ) {
            int next = index + Character.charCount(source.codePointAt(index));
            int width = RichTextDrawSupport.editorWidthRange(textRenderer, source, styleList, displayPos, next);
            if (mouseX < contentX + (previous + width) / 2.0D) {
                return index;
            }
            previous = width;
            index = next;
        }
        return source.length();
    }

    /**
     * Unlike render, these offsets are not clamped to a text length; returns null when the field
     * is null or caret equals anchor.
     */
    static EditorRichTextLineFieldRenderer.Selection selection(EditBox field) {
        if (field == null) return null;
        int cursor = intField(field, "f_94101_", "cursorPos", 0);
        int highlight = intField(field, "f_94102_", "highlightPos", cursor);
        int start = Math.min(cursor, highlight);
        int end = Math.max(cursor, highlight);
        return end > start ? new EditorRichTextLineFieldRenderer.Selection(start, end) : null;
    }

    /**
     * The hit box is the field's bounds grown by 6 pixels horizontally and 5 vertically on each
     * side, inclusive: a field at x 100 and width 80 accepts mouse x from 94 to 186.
     */
    static boolean contains(EditBox field, double mouseX, double mouseY) {
        if (field == null) return false;
        int x = intField(field, "f_93620_", "x", 0) - 6;
        int y = intField(field, "f_93621_", "y", 0) - 5;
        int width = intField(field, "f_93618_", "width", 0) + 12;
        int height = intField(field, "f_93619_", "height", 0) + 10;
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    // Tries the runtime name first, then the mapped name, walking up the class hierarchy.
    private static int intField(Object object, String runtimeName, String devName, int fallback) {
        Class<?> type = object == null ? null : object.getClass();
        while (type != null) {
            // Both names are tried in each class before moving to the superclass, so a subclass
            // field under either name shadows the parent's.
            for (String name : new String[]{runtimeName, devName}) {
                try {
                    // Missing fields, access failures and non-int values are swallowed so the next
                    // name or superclass is tried.
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.getInt(object);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            type = type.getSuperclass();
        }
        // Returned when no class in the chain yields either name.
        return fallback;
    }

    /**
     * Calls the first one-int-argument method found under any given name, searching each class
     * before its superclass; an exception thrown by the call itself also moves on to the next
     * name, and false means nothing succeeded.
     */
    private static boolean invokeInt(Object object, int value, String... methodNames) {
        Class<?> type = object == null ? null : object.getClass();
        while (type != null) {
            for (String name : methodNames) {
                try {
                    Method method = type.getDeclaredMethod(name, int.class);
                    method.setAccessible(true);
                    method.invoke(object, value);
                    return true;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return false;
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
