package net.pelrevel.dce.core.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Layout arithmetic for a shop list row: an icon column, the product text, and a group of
 * controls (quantity, price, sell buttons). When the text and the controls fit side by side the
 * row is inline, with the controls at the right; otherwise the controls drop below the text.
 * Control cells wrap onto further lines when the row is too narrow for all of them.
 */
public final class ShopRowFlow {
    private static final int LINE_HEIGHT = 10;

    private ShopRowFlow() {
    }

    /** A control's box relative to the control group's top-left corner. */
    public record Cell(int x, int y, int width, int height) {
    }

    /** Placed controls and the group's overall size. */
    public record Controls(List<Cell> cells, int width, int height) {
        public Controls {
            cells = cells == null ? List.of() : List.copyOf(cells);
        }
    }

    /**
     * How a product row is split: whether the controls sit beside the text, and how wide the
     * text column is.
     */
    public record ProductRow(boolean inline, int infoWidth) {
        /** Inline rows centre the controls vertically; stacked rows put them 4 px above the bottom. */
        public int controlsY(int rowHeight, int controlsHeight) {
            return inline ? Math.max(0, (rowHeight - controlsHeight) / 2) : Math.max(0, rowHeight - controlsHeight - 4);
        }

        /**
         * The row height for this much text: inline, the taller of text and controls plus 8 px;
         * stacked, 4 px top, the text, a 6 px gap, the controls and 4 px bottom.
         */
        public int height(int textHeight, int controlsHeight) {
            return inline ? Math.max(textHeight, controlsHeight) + 8 : textHeight + controlsHeight + 14;
        }
    }

    /** Controls of the given widths and one common height. */
    public static Controls controls(int availableWidth, int height, int gap, int[] widths) {
        int[] heights = new int[widths == null ? 0 : widths.length];
        java.util.Arrays.fill(heights, Math.max(1, height));
        return controls(availableWidth, gap, widths, heights);
    }

    /**
     * Places controls left to right, starting a new line when the next one would pass the
     * available width. A line is as tall as its tallest control; lines are gap apart.
     */
    public static Controls controls(int availableWidth, int gap, int[] widths, int[] heights) {
        List<Cell> cells = new ArrayList<>();
        int count = widths == null ? 0 : widths.length;
        int available = Math.max(1, availableWidth);
        int safeGap = Math.max(0, gap);
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int widest = 0;
        for (int i = 0; i < count; i++) {
            int width = Math.max(1, Math.min(available, widths[i]));
            int height = Math.max(1, heights != null && i < heights.length ? heights[i] : 20);
            if (x > 0 && x + width > available) {
                y += lineHeight + safeGap;
                x = 0;
                lineHeight = 0;
            }
            cells.add(new Cell(x, y, width, height));
            widest = Math.max(widest, x + width);
            lineHeight = Math.max(lineHeight, height);
            x += width + safeGap;
        }
        return new Controls(cells, widest, y + lineHeight);
    }

    /**
     * Chooses the row form. Inline needs room for the icon column, the preferred name width, the
     * controls and 8 px margins on both sides of the controls; the text column then takes what
     * the controls leave. Stacked rows give the text the full width after the icon column.
     */
    public static ProductRow product(int rowWidth, int iconSpace, int preferredNameWidth, Controls controls) {
        int width = Math.max(1, rowWidth);
        int controlsWidth = controls == null ? 0 : controls.width();
        int inlineInfo = width - iconSpace - controlsWidth - 16;
        if (inlineInfo >= preferredNameWidth) return new ProductRow(true, Math.max(1, inlineInfo));
        return new ProductRow(false, Math.max(1, width - iconSpace - 8));
    }

    /** Height of text wrapped at width, 10 px a line; blank text takes no room. */
    public static int textHeight(String text, int width, ToIntFunction<String> measure) {
        if (text == null || text.isBlank()) return 0;
        return wrap(text, width, measure).size() * LINE_HEIGHT;
    }

    /** Word-wrapped lines (long words broken between characters); never empty. */
    public static List<String> wrap(String text, int width, ToIntFunction<String> measure) {
        return LabelFlowLayout.text(text, width, measure).lines();
    }
}
