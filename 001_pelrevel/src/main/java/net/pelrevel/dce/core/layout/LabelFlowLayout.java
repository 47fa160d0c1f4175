package net.pelrevel.dce.core.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Layout arithmetic for labels that must stay whole: text wrapped into lines at a width, buttons
 * whose height grows with their wrapped caption, rows of action buttons that wrap onto further
 * rows, and lists of rows of differing height with scrolling. Widths come from the caller's font
 * through a width function, so this class needs no client classes. A text line is 10 px high.
 */
public final class LabelFlowLayout {
    /** Height of one wrapped text line, matching the 9 px font plus a 1 px gap. */
    public static final int LINE_HEIGHT = 10;

    private LabelFlowLayout() {
    }

    /** Text wrapped into lines; always at least one line, so empty text is one line high. */
    public record Text(List<String> lines) {
        public Text {
            lines = lines == null || lines.isEmpty() ? List.of("") : List.copyOf(lines);
        }

        public int height() {
            return lines.size() * LINE_HEIGHT;
        }
    }

    /** One placed box: the index of its label in the input, and its position and size. */
    public record Cell(int index, int x, int y, int width, int height) {
        public boolean contains(double pointX, double pointY) {
            return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
        }

        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }
    }

    /** Placed cells and the y just below the last row. */
    public record Flow(List<Cell> cells, int bottom) {
        public Flow {
            cells = cells == null ? List.of() : List.copyOf(cells);
        }

        public int height(int top) {
            return Math.max(0, bottom - top);
        }
    }

    /**
     * A vertical list of rows with their own heights and a fixed gap between rows. Row tops are
     * summed once, so finding rows for a scroll offset stays cheap for long lists.
     */
    public record Rows(List<Integer> heights, int gap) {
        public Rows {
            List<Integer> clean = new ArrayList<>();
            if (heights != null) for (Integer height : heights) clean.add(Math.max(0, height == null ? 0 : height));
            heights = List.copyOf(clean);
            gap = Math.max(0, gap);
        }

        public int size() {
            return heights.size();
        }

        public int height(int index) {
            return index < 0 || index >= heights.size() ? 0 : heights.get(index);
        }

        /** The y of a row relative to the list top; an index past the end gives the total height. */
        public int top(int index) {
            int y = 0;
            int end = Math.min(Math.max(0, index), heights.size());
            for (int i = 0; i < end; i++) y += heights.get(i) + gap;
            return y;
        }

        /** All rows plus the gaps between them (no gap after the last row). */
        public int totalHeight() {
            if (heights.isEmpty()) return 0;
            return top(heights.size()) - gap;
        }

        public int maxScroll(int viewportHeight) {
            return Math.max(0, totalHeight() - Math.max(0, viewportHeight));
        }

        public int clampScroll(int scroll, int viewportHeight) {
            return Math.max(0, Math.min(maxScroll(viewportHeight), scroll));
        }

        /**
         * The row under a y measured from the list top with the scroll already added, or -1 in a
         * gap, above the first row or below the last.
         */
        public int at(double y) {
            if (y < 0) return -1;
            int top = 0;
            for (int i = 0; i < heights.size(); i++) {
                int height = heights.get(i);
                if (y < top + height) return i;
                top += height + gap;
                if (y < top) return -1;
            }
            return -1;
        }

        /** The first row whose bottom lies below y, so drawing can start there; size() when none. */
        public int firstIntersecting(int y) {
            int top = 0;
            for (int i = 0; i < heights.size(); i++) {
                if (top + heights.get(i) > y) return i;
                top += heights.get(i) + gap;
            }
            return heights.size();
        }

        /**
         * The scroll that shows the whole row, moving as little as possible: up to the row's top
         * when it is above the viewport, down to its bottom when it is below. A row outside the
         * list leaves the scroll as it is, clamped.
         */
        public int reveal(int index, int scroll, int viewportHeight) {
            if (index < 0 || index >= heights.size()) return clampScroll(scroll, viewportHeight);
            int top = top(index);
            int bottom = top + heights.get(index);
            int next = scroll;
            if (top < next) next = top;
            else if (bottom > next + viewportHeight) next = bottom - viewportHeight;
            return clampScroll(next, viewportHeight);
        }
    }

    /**
     * Wraps text at word boundaries to fit width; a word longer than the width is broken between
     * characters. Explicit line breaks are kept.
     */
    public static Text text(String value, int width, ToIntFunction<String> widthOf) {
        int limit = Math.max(1, width);
        List<String> lines = new ArrayList<>();
        String source = value == null ? "" : value;
        for (String paragraph : source.split("\n", -1)) {
            wrap(paragraph, limit, widthOf, lines);
        }
        return new Text(lines);
    }

    private static void wrap(String paragraph, int limit, ToIntFunction<String> widthOf, List<String> lines) {
        if (paragraph.isEmpty()) {
            lines.add("");
            return;
        }
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ", -1)) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (widthOf.applyAsInt(candidate) <= limit) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            if (line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
            }
            // The word alone still may not fit: break it between code points.
            String rest = word;
            while (!rest.isEmpty() && widthOf.applyAsInt(rest) > limit) {
                int cut = rest.offsetByCodePoints(0, 1);
                while (cut < rest.length()) {
                    int next = rest.offsetByCodePoints(cut, 1);
                    if (widthOf.applyAsInt(rest.substring(0, next)) > limit) break;
                    cut = next;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut);
            }
            line.append(rest);
        }
        lines.add(line.toString());
    }

    /**
     * The height a control needs for its caption wrapped at width minus the horizontal inset:
     * the wrapped lines plus 4 px, never below minimumHeight. A one-line caption in a 20 px
     * control stays 20 px.
     */
    public static int controlHeight(String label, int width, int inset, int minimumHeight, ToIntFunction<String> widthOf) {
        int lines = text(label, Math.max(1, width - Math.max(0, inset)), widthOf).lines().size();
        return Math.max(minimumHeight, lines * LINE_HEIGHT + 4);
    }

    /**
     * Places one button per label, left to right from x, y within availableWidth, wrapping onto
     * another row when the next button does not fit. Each button is its caption width plus 12 px,
     * clamped to minWidth..maxWidth (and to the available width); a caption wider than that
     * wraps, and the button grows in height to hold it, as does the whole row.
     */
    public static Flow actions(List<String> labels, int x, int y, int availableWidth, int gap, int minWidth, int maxWidth,
                               ToIntFunction<String> widthOf) {
        List<Cell> cells = new ArrayList<>();
        if (labels == null || labels.isEmpty()) return new Flow(cells, y);
        int available = Math.max(1, availableWidth);
        int safeGap = Math.max(0, gap);
        int upper = Math.max(1, Math.min(available, Math.max(minWidth, maxWidth)));
        int lower = Math.max(1, Math.min(upper, minWidth));
        int cursorX = x;
        int rowTop = y;
        int rowHeight = 0;
        int rowStart = 0;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            int width = Math.max(lower, Math.min(upper, widthOf.applyAsInt(label) + 12));
            if (cursorX > x && cursorX + width > x + available) {
                finishRow(cells, rowStart, rowHeight);
                rowTop += rowHeight + safeGap;
                cursorX = x;
                rowHeight = 0;
                rowStart = cells.size();
            }
            int height = controlHeight(label, width, 12, 20, widthOf);
            cells.add(new Cell(i, cursorX, rowTop, width, height));
            rowHeight = Math.max(rowHeight, height);
            cursorX += width + safeGap;
        }
        finishRow(cells, rowStart, rowHeight);
        return new Flow(cells, rowTop + rowHeight);
    }

    /** Every button of a row takes the row's height, so a wrapped caption does not leave others short. */
    private static void finishRow(List<Cell> cells, int start, int height) {
        for (int i = start; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            cells.set(i, new Cell(cell.index(), cell.x(), cell.y(), cell.width(), height));
        }
    }
}
