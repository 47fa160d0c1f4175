package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.LabelFlowLayout;

/**
 * Layout arithmetic for the choice buttons of the dialogue runtime screen: wrapped and scaled
 * button captions, the grid the buttons are placed in, the viewport the grid scrolls in and the
 * scrollbar thumb. Widths come from the caller's font through a width function, so the same
 * numbers serve the built-in panel and custom GUIs, and the layout is worked out before any
 * widget exists.
 *
 * <p>Rects are relative to the choice area's left edge and include its margins, so a caller
 * only adds the area's origin. The content height includes the top and bottom margins.</p>
 */
@Environment(EnvType.CLIENT)
final class DialogueChoiceFlowLayout {
    /** The vanilla font's line height; text sizes are measured against it. */
    static final int FONT_LINE_HEIGHT = 9;
    /** Caption width is the button width minus this, 8 px on each side. */
    static final int LABEL_HORIZONTAL_INSET = 16;
    /** Space between two wrapped caption lines, in unscaled font pixels. */
    static final int LABEL_LINE_GAP = 1;
    /** A caption squeezed into a fixed-height button never gets smaller than this. */
    static final float LABEL_MIN_SCALE = 0.65F;
    /** A button is its caption plus this much, the rule the runtime screen uses for every button. */
    static final int BUTTON_VERTICAL_PADDING = 10;
    /** An automatic button height is never below this, so one short line still gets a button. */
    static final int MIN_BUTTON_HEIGHT = 16;

    private DialogueChoiceFlowLayout() {
    }

    /** One button, relative to the choice area's top-left corner, margins included. */
    record Rect(int x, int y, int w, int h) {
    }

    /** The placed buttons, in label order, and the height of all rows plus both margins. */
    record Layout(List<Rect> buttons, int contentHeight) {
        Layout {
            buttons = buttons == null ? List.of() : List.copyOf(buttons);
        }
    }

    /** The part of the screen the choice area takes: its top and its height. */
    record Viewport(int y, int height) {
    }

    /**
     * A caption wrapped for a button: the lines, the scale they are drawn at (text size and
     * fitting together) and the height the lines take at that scale.
     */
    record Label(List<String> lines, float scale, int height) {
        Label {
            lines = lines == null || lines.isEmpty() ? List.of("") : List.copyOf(lines);
        }
    }

    /**
     * Lays out one button per label in a grid inside width minus the side margins. A vertical
     * flow keeps cols columns and adds rows as needed; a horizontal flow keeps rows rows and adds
     * columns. Labels fill the grid in reading order. With autoWidth a button fills its column;
     * otherwise it is buttonW wide, never wider than the column. A buttonH of 0 sizes each button
     * to its caption; a fixed height still grows when even the smallest caption does not fit.
     * Every button of a row takes the row's height, so the grid stays even.
     */
    static Layout layout(List<String> labels, int width, int top, int right, int bottom, int left,
                         int gapX, int gapY, int buttonW, int buttonH, int cols, int rows,
                         boolean horizontal, boolean autoWidth, int textSize, ToIntFunction<String> widthFn) {
        int safeTop = Math.max(0, top);
        int safeBottom = Math.max(0, bottom);
        int safeLeft = Math.max(0, left);
        int count = labels == null ? 0 : labels.size();
        if (count == 0) {
            return new Layout(List.of(), safeTop + safeBottom);
        }
        int inner = Math.max(1, width - safeLeft - Math.max(0, right));
        int safeGapX = Math.max(0, gapX);
        int safeGapY = Math.max(0, gapY);
        int columns = horizontal
                ? (count + Math.max(1, rows) - 1) / Math.max(1, rows)
                : Math.max(1, cols);
        columns = Math.max(1, Math.min(columns, count));
        int slot = Math.max(1, (inner - safeGapX * (columns - 1)) / columns);
        int buttonWidth = autoWidth || buttonW <= 0 ? slot : Math.max(1, Math.min(slot, buttonW));

        List<Rect> rects = new ArrayList<>();
        int y = safeTop;
        int rowStart = 0;
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            int column = i % columns;
            if (column == 0 && i > 0) {
                finishRow(rects, rowStart, rowHeight);
                y += rowHeight + safeGapY;
                rowStart = i;
                rowHeight = 0;
            }
            String label = labels.get(i);
            int height = buttonHeight(label, buttonWidth, buttonH, textSize, widthFn);
            rects.add(new Rect(safeLeft + column * (slot + safeGapX), y, buttonWidth, height));
            rowHeight = Math.max(rowHeight, height);
        }
        finishRow(rects, rowStart, rowHeight);
        return new Layout(rects, y + rowHeight + safeBottom);
    }

    /**
     * Where the choice area sits. Content that fits keeps the authored rect. Taller content grows
     * the area down to bottomLimit and then up to topLimit, the edges of the elements above and
     * below, and scrolls inside whatever it gets.
     */
    static Viewport viewport(int authoredY, int authoredHeight, int contentHeight, int topLimit, int bottomLimit) {
        int height = Math.max(1, authoredHeight);
        int y = authoredY;
        if (contentHeight > height) {
            height = contentHeight;
            if (y + height > bottomLimit) {
                y = Math.max(topLimit, bottomLimit - height);
            }
        }
        int top = Math.max(topLimit, y);
        int end = Math.min(bottomLimit, y + height);
        return new Viewport(top, Math.max(1, end - top));
    }

    /**
     * The caption of a button width px wide. lineHeight is the text size in px (9 is the font's
     * own size). When height is above 0 and the caption is taller than height minus the button
     * padding, the caption is shrunk to fit, down to {@link #LABEL_MIN_SCALE} of its size, and
     * wrapped again at the wider width the smaller text allows.
     */
    static Label label(String text, int width, int height, int lineHeight, ToIntFunction<String> widthFn) {
        float scale = Math.max(1, lineHeight) / (float) FONT_LINE_HEIGHT;
        Label natural = wrapped(text, width, scale, widthFn);
        int available = height - BUTTON_VERTICAL_PADDING;
        if (height <= 0 || natural.height() <= available) {
            return natural;
        }
        float fit = Math.max(LABEL_MIN_SCALE, Math.max(1, available) / (float) natural.height());
        return wrapped(text, width, scale * fit, widthFn);
    }

    /**
     * Word-wrapped lines; a word wider than the width breaks between characters. A § formatting
     * code still in force at the end of a line is repeated at the start of the next, so a
     * coloured caption keeps its colour on every line.
     */
    static List<String> wrap(String text, int width, ToIntFunction<String> widthFn) {
        List<String> lines = LabelFlowLayout.text(text == null ? "" : text, Math.max(1, width), widthFn).lines();
        List<String> carried = new ArrayList<>(lines.size());
        String active = "";
        for (String line : lines) {
            String withFormat = active.isEmpty() ? line : active + line;
            carried.add(withFormat);
            active = formattingAfter(withFormat);
        }
        return carried;
    }

    /**
     * A thumb as much of the track as the visible part is of the whole content, and never under
     * 8 px (or the track, when that is shorter), so it stays grabbable.
     */
    static int thumbHeight(int trackHeight, int maxScroll) {
        int track = Math.max(1, trackHeight);
        int proportional = (int) Math.round(track * (double) track / (track + Math.max(0, maxScroll)));
        return Math.max(Math.min(8, track), Math.min(track, proportional));
    }

    /** The scroll that puts the thumb's top at thumbTop, from 0 at the track top to maxScroll at its end. */
    static int scrollFromThumb(double thumbTop, int trackY, int trackHeight, int thumbHeight, int maxScroll) {
        int travel = trackHeight - thumbHeight;
        if (travel <= 0 || maxScroll <= 0) {
            return 0;
        }
        double ratio = Math.max(0.0D, Math.min(1.0D, (thumbTop - trackY) / travel));
        return (int) Math.round(ratio * maxScroll);
    }

    private static int buttonHeight(String label, int width, int buttonH, int textSize, ToIntFunction<String> widthFn) {
        int caption = label(label, width, buttonH, textSize, widthFn).height() + BUTTON_VERTICAL_PADDING;
        return buttonH > 0 ? Math.max(buttonH, caption) : Math.max(MIN_BUTTON_HEIGHT, caption);
    }

    private static Label wrapped(String text, int width, float scale, ToIntFunction<String> widthFn) {
        int wrapWidth = Math.max(1, (int) Math.floor(Math.max(1, width - LABEL_HORIZONTAL_INSET) / scale));
        List<String> lines = wrap(text, wrapWidth, widthFn);
        int rawHeight = lines.size() * FONT_LINE_HEIGHT + (lines.size() - 1) * LABEL_LINE_GAP;
        return new Label(lines, scale, (int) Math.ceil(rawHeight * scale));
    }

    private static void finishRow(List<Rect> rects, int start, int height) {
        for (int i = start; i < rects.size(); i++) {
            Rect rect = rects.get(i);
            rects.set(i, new Rect(rect.x(), rect.y(), rect.w(), height));
        }
    }

    /**
     * The formatting codes in force after a line: a colour code starts a new run, a style code
     * (k to o) adds to it and r clears everything.
     */
    private static String formattingAfter(String line) {
        StringBuilder active = new StringBuilder();
        for (int i = 0; i + 1 < line.length(); i++) {
            if (line.charAt(i) != '\u00a7') {
                continue;
            }
            char code = Character.toLowerCase(line.charAt(i + 1));
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                active.setLength(0);
                active.append('\u00a7').append(code);
            } else if (code >= 'k' && code <= 'o') {
                active.append('\u00a7').append(code);
            } else if (code == 'r') {
                active.setLength(0);
            }
            i++;
        }
        return active.toString();
    }
}
