/*
 * Works out a single Metrics value from the track bounds, the content and viewport heights and the
 * scroll offset. Both render and scrollFromMouse read from that value, so the drawn thumb and the
 * drag mapping use the same size and travel. The thumb height is view / total of the track, at
 * least 14 and at most h - 1. Its position is the scroll share of the travel. For example, h 100,
 * total 400 and view 100 give max 300, thumb 25 and travel 75, and scroll 150 puts the thumb 38 px
 * down (37.5 rounded).
 */
package net.pelrevel.cobblenpc.client;

import net.minecraft.client.gui.GuiGraphics;

/** Geometry shared by NPC Editor scrollbars so rendering and mouse hit-tests always agree. */
final class DrmEditorScrollBar {
    private static final int MIN_THUMB_HEIGHT = 14;

    private DrmEditorScrollBar() {}

    static Metrics metrics(int x, int y, int width, int height,
            int totalHeight, int viewportHeight, int scroll) {
        // The track is at least 3 wide and 1 high, and the scroll is clamped to the range 0 to
        // max.
        int w = Math.max(3, width);
        int h = Math.max(1, height);
        int total = Math.max(0, totalHeight);
        int view = Math.max(1, viewportHeight);
        int max = Math.max(0, total - view);
        int clamped = Math.max(0, Math.min(max, scroll));
        boolean scrollable = max > 0;
        // When nothing overflows, the thumb fills the track, but enabled is false, so render draws
        // nothing.
        int thumbHeight = scrollable
                ? Math.min(Math.max(1, h - 1), Math.max(MIN_THUMB_HEIGHT, h * view / Math.max(1, total)))
                : h;
        int travel = Math.max(0, h - thumbHeight);
        int thumbY = y + (scrollable ? Math.round((float) (travel * clamped) / max) : 0);
        return new Metrics(x, y, w, h, thumbY, thumbHeight, max, travel, scrollable);
    }

    static void render(GuiGraphics g, Metrics metrics) {
        if (!metrics.enabled()) return;
        DrmEditorUi.scrollbar(g, metrics.x(), metrics.y(), metrics.width(), metrics.height(),
                metrics.thumbY(), metrics.thumbHeight(), true, false);
    }

    /**
     * grabOffset is how far below the thumb top the pointer grabbed. The thumb top is clamped
     * within the travel and mapped back to a scroll. For example, travel 75, max 300, pointer at y
     * + 50 and grab 12 give 38 * 300 / 75 = 152. The result is 0 when there is no travel.
     */
    static int scrollFromMouse(Metrics metrics, double mouseY, int grabOffset) {
        if (!metrics.enabled() || metrics.travel() <= 0) return 0;
        int thumbY = Math.max(metrics.y(), Math.min(metrics.y() + metrics.travel(),
                (int) Math.round(mouseY) - grabOffset));
        return Math.max(0, Math.min(metrics.maxScroll(),
                Math.round((float) ((thumbY - metrics.y()) * metrics.maxScroll()) / metrics.travel())));
    }

    /**
     * Both contains checks return false when the bar is disabled.
     */
    record Metrics(int x, int y, int width, int height, int thumbY, int thumbHeight,
            int maxScroll, int travel, boolean enabled) {
        boolean containsTrack(double mouseX, double mouseY) {
            return enabled && mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + height;
        }

        boolean containsThumb(double mouseX, double mouseY) {
            return enabled && mouseX >= x && mouseX < x + width
                    && mouseY >= thumbY && mouseY < thumbY + thumbHeight;
        }
    }
}
