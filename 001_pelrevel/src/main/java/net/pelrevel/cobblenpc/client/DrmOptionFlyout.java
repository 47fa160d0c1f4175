/*
 * A popup list of options anchored inside an editor screen. It works either as a single-choice
 * dropdown that closes after a pick or as a multi-select list with a title header that stays open.
 * open/openMulti fill in the options, callbacks and layout; render draws the rows from scroll
 * onward; the mouse and key handlers update scroll, focus and drag state and pass chosen values to
 * the selection consumer. Each handler returns false while closed and true while open, so the
 * caller can treat an open flyout as consuming the input. close empties the options, so open must
 * be called again before anything shows.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class DrmOptionFlyout {
    private static final int PADDING = 4;
    private static final int HEADER_HEIGHT = 28;
    private static final int ROW_HEIGHT = 22;
    private static final int MAX_VISIBLE_ROWS = 8;
    private static final int MIN_WIDTH = 180;

    private Component title = Component.empty();
    /**
     * Decides which values are drawn as selected; also picks the initial scroll and focus row.
     */
    private Predicate<String> selected = value -> false;
    private List<Option> options = List.of();
    /**
     * Receives the value of each chosen or toggled enabled option.
     */
    private Consumer<String> selection = value -> {
    };
    private boolean closeOnSelect = true;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Index of the first visible option, kept within 0..maxScroll().
     */
    private int scroll;
    private int rowHeight = ROW_HEIGHT;
    private int headerHeight = HEADER_HEIGHT;
    private int visibleRowLimit = MAX_VISIBLE_ROWS;
    private boolean open;
    /**
     * Index of the keyboard-focused option; arrow keys move it and Enter chooses it.
     */
    private int focus;

    private boolean dragging;

    /**
     * Pixel offset from the top of the scrollbar thumb to the point being dragged, so the thumb
     * does not jump under the cursor.
     */
    private int scrollbarGrab;

    /**
     * Recomputed on each call so the 3 px track on the right inner edge follows the current
     * position, row count and scroll.
     */
    private DrmEditorScrollBar.Metrics bar() {
        return DrmEditorScrollBar.metrics(
            x + width - PADDING - 3,
            rowY(0),
            3, visibleRows() * rowHeight - 2,
            options.size(),
            visibleRows(),
            scroll);
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Single-choice mode: a null selected value is compared as "", which matches options whose
     * value was null, because Option turns a null value into "".
     */
    void open(
        Font renderer,
        Component title,
        String selectedValue,
        List<Option> options,
        int anchorX,
        int anchorY,
        int editorWidth,
        int editorHeight,
        Consumer<String> selection
    ) {
        String selectedValueSafe = selectedValue == null ? "" : selectedValue;
        open(
            renderer,
            title,
            value -> Objects.equals(selectedValueSafe, value),
            options,
            anchorX,
            anchorY,
            editorWidth,
            editorHeight,
            selection,
            true);
    }

    /**
     * Multi-select mode: the caller's predicate decides the checked state, toggle runs on every
     * pick, and the list stays open with its title as a header.
     */
    void openMulti(
        Font renderer,
        Component title,
        Predicate<String> selected,
        List<Option> options,
        int anchorX,
        int anchorY,
        int editorWidth,
        int editorHeight,
        Consumer<String> toggle
    ) {
        open(renderer, title, selected, options, anchorX, anchorY, editorWidth, editorHeight, toggle, false);
    }

    private void open(
        Font renderer,
        Component title,
        Predicate<String> selected,
        List<Option> options,
        int anchorX,
        int anchorY,
        int editorWidth,
        int editorHeight,
        Consumer<String> selection,
        boolean closeOnSelect
    ) {
        this.title = title == null ? Component.empty() : title;
        this.selected = selected == null ? value -> false : selected;
        // The copy means later changes to the caller's list do not affect the open flyout.
        this.options = options == null ? List.of() : List.copyOf(options);
        this.selection = selection == null ? value -> {
        } : selection;
        this.closeOnSelect = closeOnSelect;
        // A dropdown is at least 146 px wide for its content; a multi list starts from its title
        // width.
        int contentWidth = closeOnSelect ? 146 : renderer.width(this.title);
        for (Option option : this.options) {
            contentWidth = Math.max(contentWidth, renderer.width(option.label()));
        }
        // For example, with editorWidth 400 and a widest label of 100 px, a multi list is min(384,
        // max(80, 134)) = 134 px wide, while a dropdown is 146 + 34 = 180 px wide.
        width = Math.min(Math.max(32, editorWidth - 16), Math.max(80, contentWidth + PADDING * 2 + 26));
        // The header grows 9 px per wrapped title line plus 16, with a minimum of 28; two lines
        // give 34.
        headerHeight = closeOnSelect ? 0 : Math.max(HEADER_HEIGHT, renderer.split(this.title, width - PADDING * 2).size() * 9 + 16);
        rowHeight = closeOnSelect ? 24 : ROW_HEIGHT;
        int bodyBudget = Math.min(280, editorHeight - 66);
        // For example, editorHeight 300 gives a budget of 234; a multi list fits (234 - 28 - 4) /
        // 22 = 9 rows, capped to 8. A very short editor still gets one row.
        visibleRowLimit = Math.max(1, Math.min(MAX_VISIBLE_ROWS, (bodyBudget - headerHeight - PADDING) / rowHeight));
        int rows = Math.max(1, Math.min(visibleRowLimit, this.options.size()));
        // Three dropdown options give 0 + 3 * 24 + 4 = 76. An empty list still reserves one row.
        height = headerHeight + rows * rowHeight + PADDING;
        // Keeps the panel at least 8 px inside the editor's left and right edges.
        x = clamp(anchorX, 8, Math.max(8, editorWidth - width - 8));
        int below = anchorY + 20 + PADDING;
        // The panel is placed 24 px below the anchor if it fits above editorHeight - 8. Otherwise
        // it goes above the anchor, no higher than 50. For example, anchorY 200, height 76 and
        // editorHeight 260 give 300 > 252, so y = clamp(120, 50, 176) = 120.
        y = below + height <= editorHeight - 8
            ? below
            : clamp(anchorY - height - 4, 50, Math.max(50, editorHeight - height - 8));
        // Scrolls so the first selected option is at the top where possible.
        scroll = clamp(indexOfSelected(), 0, maxScroll());
        focus = indexOfSelected();
        open = true;
    }

    /**
     * Focus and the selection consumer are left as they are; the next open overwrites them.
     */
    void close() {
        open = false;
        dragging = false;
        options = List.of();
        selected = value -> false;
        scroll = 0;
    }

    void render(GuiGraphics context, Font renderer, int mouseX, int mouseY) {
        if (!open) {
            return;
        }
        EditorFlyoutUi.drawPanel(context, x, y, width, height);
        if (headerHeight > 0) {
            DrmEditorUi.drawRowLabel(context, renderer, title, x + PADDING, y, width - PADDING * 2, headerHeight,
                -5767312);
        }
        int visible = visibleRows();
        int end = Math.min(options.size(), scroll + visible);
        for (int index = scroll; index < end; index++) {
            Option option = options.get(index);
            int rowY = rowY(index - scroll);
            // Rows are drawn 2 px shorter than rowHeight, leaving a gap, and hover uses the same
            // shortened box.
            boolean hovered = contains(mouseX, mouseY, x + PADDING, rowY, width - PADDING * 2, rowHeight - 2);
            boolean optionSelected = selected.test(option.value());
            int text = option.enabled()
                ? -2564632
                : -9406074;
            // Disabled rows never get the hover or focus highlight, but they can still show as
            // selected.
            DrmEditorUi.listCard(
                context,
                x + PADDING,
                rowY,
                width - PADDING * 2,
                rowHeight - 2,
                optionSelected,
                option.enabled() && (hovered || index == focus)
            );
            // The label starts 7 px into the card, and its width leaves room for the scrollbar.
            DrmEditorLabelUi.drawControl(
                context,
                renderer,
                option.label(),
                x + PADDING + 7,
                rowY,
                width - PADDING * 2 - 24,
                rowHeight - 2,
                0,
                false,
                text,
                false
            );
        }
        // A scrollbar appears only when there are more options than visible rows.
        if (maxScroll() > 0) {
            int viewportHeight = visibleRows() * rowHeight - 2;
            DrmEditorScrollBar.render(
                context,
                DrmEditorScrollBar.metrics(
                    x + width - PADDING - 3, rowY(0), 3, viewportHeight,
                    options.size(), visibleRows(), scroll));
        }
    }

    /**
     * Any non-left button, or a click outside the panel, closes the flyout and still consumes the
     * click.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) {
            return false;
        }
        if (button != 0) {
            close();
            return true;
        }
        if (!contains(mouseX, mouseY, x, y, width, height)) {
            close();
            return true;
        }

        // A track press starts a drag. A press on the thumb keeps its grab point; a press
        // elsewhere centres the thumb on the cursor, applied at once through mouseDragged.
        DrmEditorScrollBar.Metrics bar = bar();
        if (bar.containsTrack(mouseX, mouseY)) {
            dragging = true;
            scrollbarGrab = bar.containsThumb(mouseX, mouseY)
                ? (int) Math.round(mouseY) - bar.thumbY()
                : bar.thumbHeight() / 2;
            return mouseDragged(mouseY);
        }
        // Clicks on the header or the bottom padding are consumed without effect.
        if (mouseY < rowY(0) || mouseY >= rowY(0) + visibleRows() * rowHeight) {
            return true;
        }
        // For example, with the rows starting 28 px down and a row height of 22, a click 50 px
        // below rowY(0) gives localRow 2, so option scroll + 2 is chosen.
        int localRow = (int) ((mouseY - rowY(0)) / rowHeight);
        if (localRow >= 0 && localRow < visibleRows()) {
            int index = scroll + localRow;
            if (index < options.size() && options.get(index).enabled()) {
                // The value is read before close, because close replaces options with an empty
                // list.
                String value = options.get(index).value();
                Consumer<String> callback = selection;
                if (closeOnSelect) {
                    close();
                }
                callback.accept(value);
            }
        }
        return true;
    }

    boolean isDropdown() {
        return open && closeOnSelect;
    }

    /**
     * Each event moves one row whatever its size; a positive amount scrolls up. Scrolling outside
     * the panel is swallowed.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!open) {
            return false;
        }
        if (!contains(mouseX, mouseY, x, y, width, height)) {
            return true;
        }
        scroll = clamp(scroll + (amount > 0.0D ? -1 : 1), 0, maxScroll());
        return true;
    }

    /**
     * Scroll changes only during a drag started on the scrollbar track.
     */
    boolean mouseDragged(double mouseY) {
        if (!open) {
            return false;
        }
        if (dragging) {
            scroll = DrmEditorScrollBar.scrollFromMouse(bar(), mouseY, scrollbarGrab);
        }
        return true;
    }

    boolean mouseReleased() {
        if (!open) {
            return false;
        }
        dragging = false;
        return true;
    }

    /**
     * Every key is consumed while the flyout is open.
     */
    boolean keyPressed(int keyCode) {
        if (!open) {
            return false;
        }
        // Escape
        if (keyCode == 256) {
            close();
            return true;
        }
        // Down / Up arrows move focus to the next enabled option
        if (keyCode == 264 || keyCode == 265) {
            int step = keyCode == 264 ? 1 : -1;
            // Disabled options are skipped; if none lie in that direction, focus stays where it
            // is.
            for (int i = focus + step; i >= 0 && i < options.size(); i += step) {
                if (options.get(i).enabled()) {
                    focus = i;
                    break;
                }
            }
            // Keeps focus in view. With 8 visible rows, scroll 0 and focus moving to 8, scroll
            // becomes 8 - 8 + 1 = 1.
            scroll = clamp(
                focus < scroll ? focus : focus >= scroll + visibleRows() ? focus - visibleRows() + 1 : scroll,
                0,
                maxScroll()
            );
        }
        // Enter / keypad Enter
        if ((keyCode == 257 || keyCode == 335) && focus >= 0 && focus < options.size() && options.get(focus).enabled()) {
            // The value is read before close empties the options.
            String value = options.get(focus).value();
            Consumer<String> callback = selection;
            if (closeOnSelect) {
                close();
            }
            callback.accept(value);
        }
        return true;
    }

    /**
     * Returns the first match, or 0 when nothing matches or the list is empty.
     */
    private int indexOfSelected() {
        for (int index = 0; index < options.size(); index++) {
            if (selected.test(options.get(index).value())) {
                return index;
            }
        }
        return 0;
    }

    /**
     * At least 1, so an empty list still lays out one row.
     */
    private int visibleRows() {
        return Math.max(1, Math.min(visibleRowLimit, options.size()));
    }

    private int maxScroll() {
        return Math.max(0, options.size() - visibleRows());
    }

    private int rowY(int visibleIndex) {
        return y + headerHeight + visibleIndex * rowHeight;
    }

    /**
     * The box is half-open: the right and bottom edges are outside it.
     */
    private static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width
            && mouseY >= y && mouseY < y + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    record Option(String value, Component label, boolean enabled) {
        /**
         * A null value becomes "", and a null label falls back to a literal text of the value.
         */
        Option {
            value = value == null ? "" : value;
            label = label == null ? Component.literal(value) : label;
        }

        static Option enabled(String value, Component label) {
            return new Option(value, label, true);
        }
    }
}
