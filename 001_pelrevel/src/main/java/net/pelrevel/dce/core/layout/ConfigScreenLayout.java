/*
 * Chooses a scale for the config screen and derives its logical size and a centered panel from
 * that scale. Both of methods go through view, which divides the screen size by the scale. View
 * then caps the panel at 930 by 522 inside a 12-unit margin. footerActions lays out the labels
 * through LabelFlowLayout and shifts each row so it ends 20 units inside the panel's right edge.
 */
package net.pelrevel.dce.core.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Picks the largest legible scale that keeps the panel onscreen. */
public final class ConfigScreenLayout {
    public static final int PANEL_WIDTH = 930;
    public static final int PANEL_HEIGHT = 522;
    public static final int COLUMN_WIDTH = 300;
    private static final int MIN_WIDTH = COLUMN_WIDTH * 2 + 20;
    private static final int MIN_HEIGHT = 320 + 28;
    private static final int MARGIN = 12;

    private ConfigScreenLayout() {}

    public static View of(int screenWidth, int screenHeight) {
        // 942 and 534 equal the panel size plus the margin. The scale never exceeds 1, so an
        // 800-wide screen gets 800/942 and a logical width of about 942.
        double scale = Math.min(1.0D, Math.min(Math.max(1, screenWidth) / 942.0D, Math.max(1, screenHeight) / 534.0D));
        return view(screenWidth, screenHeight, scale);
    }

    public static View of(int screenWidth, int screenHeight, double guiScale) {
        double safeGuiScale = Math.max(1.0D, guiScale);
        // At GUI scale 3 on a 640x360 screen, 1920/942 and 1080/534 both floor to 2, so
        // logicalScale is 2 and fitScale is 2/3, giving a view of about 960x540. At GUI scale 2 on
        // the same screen the floor gives 1, the block below raises it to 2, and the view stays
        // 640x360.
        double logicalScale = Math.min(safeGuiScale,
                Math.max(1.0D, Math.floor(Math.min(screenWidth * safeGuiScale / 942.0D,
                        screenHeight * safeGuiScale / 534.0D))));
        // At GUI scale 2 or more, keep at least 2 real pixels per logical pixel
        // once the real screen is at least 1264x720.
        if (safeGuiScale >= 2.0D && screenWidth * safeGuiScale >= 1264.0D
                && screenHeight * safeGuiScale >= 720.0D) {
            logicalScale = Math.max(2.0D, logicalScale);
        }
        double fitScale = Math.min(logicalScale / safeGuiScale,
                Math.min(Math.max(1, screenWidth) / 632.0D, Math.max(1, screenHeight) / 360.0D));
        if (fitScale * safeGuiScale >= 1.0D) {
            // The small epsilon keeps a product such as 1.9999999 from flooring to 1.
            fitScale = Math.floor(fitScale * safeGuiScale + 1.0e-5D) / safeGuiScale;
        }
        return view(screenWidth, screenHeight, fitScale);
    }

    private static View view(int screenWidth, int screenHeight, double scale) {
        return new View(scale, (int) Math.ceil(screenWidth / scale), (int) Math.ceil(screenHeight / scale));
    }

    /** Right-aligns actions within each row and returns the shared layout bottom. */
    public static LabelFlowLayout.Flow footerActions(View view, List<String> labels,
                                                     ToIntFunction<String> width) {
        int right = view.x() + view.panelWidth() - 20;
        LabelFlowLayout.Flow unpositioned = LabelFlowLayout.actions(
                labels, 0, 0, 240, 8, 24, 140, width);
        ArrayList<LabelFlowLayout.Cell> aligned = new ArrayList<>(unpositioned.cells());
        int lastRow = -1;
        int xOffset = 0;
        // Walking backward, the first cell seen for each new y sets the offset that puts that
        // cell's right edge at right. The rest of that run reuse the offset. bottom is unchanged
        // because only x moves.
        for (int index = aligned.size() - 1; index >= 0; index--) {
            var cell = aligned.get(index);
            if (cell.y() != lastRow) {
                lastRow = cell.y();
                xOffset = right - cell.x() - cell.width();
            }
            aligned.set(index, new LabelFlowLayout.Cell(cell.index(), cell.x() + xOffset,
                    cell.y(), cell.width(), cell.height()));
        }
        return new LabelFlowLayout.Flow(aligned, unpositioned.bottom());
    }

    public record View(double scale, int width, int height) {
        public int panelWidth() { return Math.min(PANEL_WIDTH, Math.max(1, width - MARGIN)); }
        public int panelHeight() { return Math.min(PANEL_HEIGHT, Math.max(1, height - MARGIN)); }
        public int x() { return (width - panelWidth()) / 2; }
        public int y() { return (height - panelHeight()) / 2; }
    }
}
