package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A scrolled viewport of rows with their own heights, as the editors' complete-form lists use it
 * (spawner sources, conditions, editor list, drop and death tables, dialogue rows). The owner
 * passes the viewport and row heights on every rebuild, reads back each row's scrolled cell to
 * place its widgets and drawings, and forwards wheel and scrollbar input. The scroll offset lives
 * here, in pixels, so it survives rebuilds of the owner's widgets.
 */
@Environment(EnvType.CLIENT)
final class NpcLabelRows {
    /** Gap between rows. */
    private static final int GAP = 2;
    /** Room kept at the right edge of the rows for the scrollbar. */
    private static final int BAR_ROOM = 8;
    /** One wheel notch scrolls about one short row. */
    private static final int WHEEL_STEP = 24;

    private int x;
    private int y;
    private int width;
    private int height;
    /** Width of the rows themselves; the bar sits inside the viewport or, for tables, beside it. */
    private int rowWidth;
    private LabelFlowLayout.Rows rows = new LabelFlowLayout.Rows(List.of(), GAP);
    private int scroll;
    private boolean dragging;
    private int grabOffset;
    private boolean tableBar;

    /**
     * Sets the viewport and the rows. The rows leave room at the right for the scrollbar; the
     * current scroll is kept and clamped to the new content.
     */
    void bounds(int x, int y, int width, int height, List<Integer> heights) {
        place(x, y, width, height, heights, false);
    }

    /**
     * Like {@link #bounds}, for tables whose rows span the full width (their columns are laid out
     * to it): the scrollbar is drawn just outside the right edge instead.
     */
    void tableBounds(int x, int y, int width, int height, List<Integer> heights) {
        place(x, y, width, height, heights, true);
    }

    private void place(int x, int y, int width, int height, List<Integer> heights, boolean table) {
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.tableBar = table;
        this.rowWidth = table ? this.width : Math.max(1, this.width - BAR_ROOM);
        this.rows = new LabelFlowLayout.Rows(heights, GAP);
        this.scroll = rows.clampScroll(scroll, this.height);
    }

    /** Scroll back to the top and end any bar drag, for a new list. */
    void reset() {
        scroll = 0;
        dragging = false;
        grabOffset = 0;
    }

    /** Scrolls as little as needed to show the whole row; an index outside the list only clamps. */
    void reveal(int index) {
        scroll = rows.reveal(index, scroll, height);
    }

    /** The row's cell in screen coordinates at the current scroll (it may lie outside the viewport). */
    LabelFlowLayout.Cell cell(int index) {
        return new LabelFlowLayout.Cell(index, x, y + rows.top(index) - scroll, rowWidth, rows.height(index));
    }

    /** The cells of the rows that at least partly show in the viewport, top to bottom. */
    List<LabelFlowLayout.Cell> visible() {
        List<LabelFlowLayout.Cell> cells = new ArrayList<>();
        for (int i = rows.firstIntersecting(scroll); i < rows.size(); i++) {
            int top = rows.top(i);
            if (top >= scroll + height) break;
            cells.add(cell(i));
        }
        return cells;
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Scissors drawing to the viewport; pair with {@link #endClip}. The owners draw under a scaled
     * pose, so the viewport is mapped to screen coordinates first.
     */
    void clip(GuiGraphics graphics) {
        GuiPoseScissor.push(graphics, x, y, width, height);
    }

    void endClip(GuiGraphics graphics) {
        graphics.flush();
        graphics.disableScissor();
    }

    /** Positive delta (wheel up) scrolls toward the top. Consumed only inside a list that can scroll. */
    boolean wheel(double mouseX, double mouseY, double delta) {
        if (!contains(mouseX, mouseY) || rows.maxScroll(height) <= 0) {
            return false;
        }
        int next = rows.clampScroll(scroll - (int) Math.round(delta * WHEEL_STEP), height);
        scroll = next;
        return true;
    }

    /** A left press on the scrollbar starts a drag and moves the thumb there at once. */
    boolean click(double mouseX, double mouseY, int button) {
        EditorListScrollbar.Geometry bar = bar();
        if (button != 0 || !bar.contains(mouseX, mouseY)) {
            return false;
        }
        dragging = true;
        grabOffset = bar.grabOffset(mouseY);
        scroll = EditorListScrollbar.scrollFromMouse(bar, mouseY, grabOffset);
        return true;
    }

    boolean drag(double mouseX, double mouseY, int button) {
        if (!dragging || button != 0) {
            return false;
        }
        scroll = EditorListScrollbar.scrollFromMouse(bar(), mouseY, grabOffset);
        return true;
    }

    /** Ends a bar drag; true when one was running, so the release is not passed on. */
    boolean release(int button) {
        boolean was = dragging && button == 0;
        if (button == 0) {
            dragging = false;
        }
        return was;
    }

    void drawBar(GuiGraphics graphics) {
        EditorListScrollbar.draw(graphics, bar(), dragging);
    }

    /** The bar is measured in pixels: the content height against the viewport height. */
    private EditorListScrollbar.Geometry bar() {
        int barX = tableBar ? x + width + 2 : x;
        int barWidth = tableBar ? 8 : width;
        return EditorListScrollbar.of(barX, y, barWidth, height, rows.totalHeight(), height, scroll);
    }
}
