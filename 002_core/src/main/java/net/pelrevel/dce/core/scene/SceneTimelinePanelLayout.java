package net.pelrevel.dce.core.scene;

/**
 * Geometry of the scene maker's timeline panel: how tall it may be, how many track rows fit and
 * where the track scrollbar's thumb sits. The panel has a 32 px header with the ruler above the
 * rows and a 22 px footer with the track buttons; each row is 22 px.
 */
public final class SceneTimelinePanelLayout {
    public static final int ROW_HEIGHT = 22;
    public static final int HEADER = 32;
    public static final int FOOTER = 22;
    /** Room for the header, the footer and two rows. */
    public static final int MIN_HEIGHT = HEADER + FOOTER + ROW_HEIGHT * 2;
    /** The preview above the panel keeps at least this much height. */
    private static final int MIN_VIEW_HEIGHT = 80;
    private static final int MIN_THUMB = 10;

    private SceneTimelinePanelLayout() {
    }

    /**
     * The height kept between MIN_HEIGHT and what leaves the preview (which starts at viewY and
     * ends 40 px above the panel, with 20 px below the panel) its minimum height. A window too
     * small for both gets MIN_HEIGHT.
     */
    public static int clampHeight(int height, int editorHeight, int viewY) {
        int max = Math.max(MIN_HEIGHT, editorHeight - 20 - viewY - 40 - MIN_VIEW_HEIGHT);
        return Math.max(MIN_HEIGHT, Math.min(max, height));
    }

    /** Whole rows between the header and the footer, at least one. */
    public static int visibleRows(int height) {
        return Math.max(1, (height - HEADER - FOOTER) / ROW_HEIGHT);
    }

    /** The first shown row kept between 0 and the last row that still fills the panel. */
    public static int clampScroll(int scroll, int total, int visible) {
        return Math.max(0, Math.min(Math.max(0, total - visible), scroll));
    }

    /**
     * The scrollbar for total rows of which visible fit. The thumb is proportional to the shown
     * part (at least MIN_THUMB px); without rows to scroll it fills the track and is hidden.
     */
    public static Scrollbar scrollbar(int trackY, int trackHeight, int total, int visible, int scroll) {
        int height = Math.max(1, trackHeight);
        int maxScroll = Math.max(0, total - Math.max(1, visible));
        int clamped = clampScroll(scroll, total, visible);
        if (maxScroll == 0) return new Scrollbar(trackY, height, trackY, height, 0, false);
        int thumb = Math.min(height, Math.max(MIN_THUMB, height * Math.max(1, visible) / Math.max(1, total)));
        int travel = height - thumb;
        int thumbY = trackY + (int) Math.round(travel * (double) clamped / maxScroll);
        return new Scrollbar(trackY, height, thumbY, thumb, maxScroll, true);
    }

    /** Track and thumb of the track scrollbar, in screen pixels, and the rows it scrolls. */
    public record Scrollbar(int trackY, int trackHeight, int thumbY, int thumbHeight, int maxScroll, boolean visible) {
        public boolean thumbContains(double mouseY) {
            return visible && mouseY >= thumbY && mouseY < thumbY + thumbHeight;
        }

        /**
         * The scroll that puts the thumb under the pointer, where grab is how far below the
         * thumb's top it was taken. The inverse of the thumb placement above.
         */
        public int scrollFromMouse(double mouseY, double grab) {
            int travel = trackHeight - thumbHeight;
            if (!visible || travel <= 0) return 0;
            double top = SceneTimeline.clamp(mouseY - grab, trackY, trackY + travel);
            return (int) Math.round((top - trackY) * maxScroll / travel);
        }
    }
}
