/*
 * Fixed pixel rectangles inside a 256×256 UI atlas, shared by runtime drawing and preview code. A
 * Sprite is one rectangle given by its top-left corner and size. AtlasBounds is an inclusive
 * min/max box, and a NineSlice holds nine sprites for stretchable frames. contiguousNineSlice and
 * separatedNineSliceWithin both delegate to separatedNineSlice, which places the nine pieces from
 * an origin with optional pixel gaps. Because the layouts are built in static initialisers, an
 * IllegalArgumentException from a bad layout surfaces as an ExceptionInInitializerError when the
 * class first loads.
 */
package net.pelrevel.dce.core.client;

/**
 * Exact source regions inside the DRM UI atlas.
 * Keeping them here prevents preview coordinates from diverging from runtime calls.
 */
final class DrmUiAtlasLayout {
    /**
     * Edge length of the atlas in pixels; all coordinates below are in this pixel space.
     */
    static final int ATLAS_SIZE = 256;

    /**
     * The four 13×13 corners tile one 26×26 block covering x and y 6..31.
     */
    static final Sprite MAIN_CORNER_TOP_LEFT = new Sprite(6, 6, 13, 13);
    static final Sprite MAIN_CORNER_TOP_RIGHT = new Sprite(19, 6, 13, 13);
    static final Sprite MAIN_CORNER_BOTTOM_LEFT = new Sprite(6, 19, 13, 13);
    static final Sprite MAIN_CORNER_BOTTOM_RIGHT = new Sprite(19, 19, 13, 13);
    static final Sprite PANEL_BACKGROUND = new Sprite(1, 40, 19, 19);
    /**
     * Same instance as PANEL_BACKGROUND, so changing one changes both.
     */
    static final Sprite MAIN_CENTER = PANEL_BACKGROUND;
    static final Sprite MAIN_RIGHT_EDGE = new Sprite(38, 1, 3, 90);
    static final Sprite DIVIDER = new Sprite(1, 38, 36, 1);

    /**
     * Trace: width 19 with caps of 1 gives a centre of 17. The corners are 1×1 at (1,60), (19,60),
     * (1,78) and (19,78), and the centre is (2,61) at 17×17.
     */
    static final NineSlice OVERLAY_PANEL = contiguousNineSlice(1, 60, 19, 19, 1, 1);
    /**
     * Same instance as OVERLAY_PANEL.
     */
    static final NineSlice INNER_PANEL = OVERLAY_PANEL;
    /**
     * Listed piece by piece: 4+13+4 = 21 pixels wide and 4+8+4 = 16 tall, starting at (1,80).
     */
    static final NineSlice LIST_CARD = new NineSlice(
            new Sprite(1, 80, 4, 4), new Sprite(5, 80, 13, 4), new Sprite(18, 80, 4, 4),
            new Sprite(1, 84, 4, 8), new Sprite(5, 84, 13, 8), new Sprite(18, 84, 4, 8),
            new Sprite(1, 92, 4, 4), new Sprite(5, 92, 13, 4), new Sprite(18, 92, 4, 4));
    // These entries are sliced within their authored bounds; the slices must cover the bounds exactly.
    static final AtlasBounds EDITOR_ENTRY_BOUNDS = new AtlasBounds(1, 97, 21, 121);
    /**
     * Inclusive bounds: both entries are 21 wide (x 1..21). The idle entry is 25 tall (97..121)
     * and the active one is 26 tall (123..148).
     */
    static final AtlasBounds EDITOR_ENTRY_ACTIVE_BOUNDS = new AtlasBounds(1, 123, 21, 148);
    /**
     * Trace: the centre width is 21-7-7 = 7 and the centre height is 25-4-3 = 18. The right column
     * starts at x 15 and ends at 15+7-1 = 21. The bottom row starts at y 119 and ends at 119+3-1 =
     * 121, so the bounds check passes.
     */
    static final NineSlice EDITOR_ENTRY = separatedNineSliceWithin(EDITOR_ENTRY_BOUNDS,
            7, 7, 4, 3, 0, 0, null);
    /**
     * The active variant is one pixel taller, so with a bottom height of 4 the centre is 26-4-4 =
     * 18. The bottom row starts at y 145 and ends at 148.
     */
    static final NineSlice EDITOR_ENTRY_ACTIVE = separatedNineSliceWithin(
            EDITOR_ENTRY_ACTIVE_BOUNDS, 7, 7, 4, 4, 0, 0, null);
    static final AtlasBounds NPC_PREVIEW_BOUNDS = new AtlasBounds(1, 169, 14, 182);
    /**
     * A gap of 1 skips one pixel between pieces. Width 14 gives a centre of 14-4-4-2 = 4, placed
     * at x 6, with the right column at x 11..14. Vertically the bottom row is at y 179..182.
     */
    static final NineSlice NPC_PREVIEW = separatedNineSliceWithin(NPC_PREVIEW_BOUNDS,
            4, 4, 4, 4, 1, 1, null);
    /**
     * Icon fields reuse the NPC preview region and slicing as the same instances.
     */
    static final AtlasBounds ICON_FIELD_BOUNDS = NPC_PREVIEW_BOUNDS;
    static final NineSlice ICON_FIELD = NPC_PREVIEW;

    /**
     * Three 200×18 button states stacked with a 1-pixel gap: y 1, 20 and 39.
     */
    static final Sprite BUTTON_DISABLED = new Sprite(42, 1, 200, 18);
    static final Sprite BUTTON_DEFAULT = new Sprite(42, 20, 200, 18);
    static final Sprite BUTTON_ACTIVE = new Sprite(42, 39, 200, 18);

    /**
     * Frame is 3+7+3 = 13 wide and 4+17+3 = 24 tall. The centre is at (59,63), the right column at
     * x 66 and the bottom row at y 80.
     */
    static final NineSlice SCROLLBAR_HANDLE_ACTIVE =
            separatedNineSlice(56, 59, 3, 7, 3, 4, 17, 3, 0, 0, null);
    /**
     * Same shape as the active handle, 25 pixels lower.
     */
    static final NineSlice SCROLLBAR_HANDLE_INACTIVE =
            separatedNineSlice(56, 84, 3, 7, 3, 4, 17, 3, 0, 0, null);
    static final ScrollbarSkin SCROLLBAR = new ScrollbarSkin(
            new Sprite(42, 58, 13, 9), // up arrow buttons
            new Sprite(43, 68, 11, 45), // track
            new Sprite(42, 114, 13, 9), // down arrow buttons
            SCROLLBAR_HANDLE_ACTIVE,
            SCROLLBAR_HANDLE_INACTIVE);

    /**
     * Frame is 4+66+4 = 74 wide and 4+9+4 = 17 tall; the inactive variant sits 18 rows lower.
     */
    static final NineSlice TEXT_FIELD_ACTIVE =
            separatedNineSlice(70, 59, 4, 66, 4, 4, 9, 4, 0, 0, null);
    static final NineSlice TEXT_FIELD_INACTIVE =
            separatedNineSlice(70, 77, 4, 66, 4, 4, 9, 4, 0, 0, null);

    /**
     * Frame is 4+31+4 = 39 wide and 4+7+4 = 15 tall; the inactive variant is 16 rows lower.
     */
    static final NineSlice SWITCH_FRAME =
            separatedNineSlice(145, 59, 4, 31, 4, 4, 7, 4, 0, 0, null);
    static final NineSlice SWITCH_FRAME_INACTIVE =
            separatedNineSlice(145, 75, 4, 31, 4, 4, 7, 4, 0, 0, null);
    /**
     * Knobs are 3+5+3 = 11 square; the on knob starts at x 185 and the off knob at x 197.
     */
    static final NineSlice SWITCH_KNOB_ON =
            separatedNineSlice(185, 59, 3, 5, 3, 3, 5, 3, 0, 0, null);
    static final NineSlice SWITCH_KNOB_OFF =
            separatedNineSlice(197, 59, 3, 5, 3, 3, 5, 3, 0, 0, null);

    static final Sprite ARROW_UP_ACTIVE = new Sprite(42, 123, 16, 16);
    static final Sprite ARROW_RIGHT_ACTIVE = new Sprite(59, 123, 16, 16);
    static final Sprite ARROW_UP_INACTIVE = new Sprite(76, 123, 16, 16);
    static final Sprite ARROW_RIGHT_INACTIVE = new Sprite(93, 123, 16, 16);
    static final Sprite ROW_CLOSE_ACTIVE = new Sprite(137, 122, 17, 17);
    static final Sprite ROW_CLOSE_INACTIVE = new Sprite(154, 122, 17, 17);
    static final Sprite LOCKED = new Sprite(42, 140, 20, 20);
    static final Sprite UNLOCKED = new Sprite(63, 140, 20, 20);
    static final Sprite EDITOR_ITEM_SLOT = new Sprite(1, 150, 18, 18);
    static final Sprite CHECKBOX_OFF = new Sprite(111, 124, 12, 12);
    static final Sprite CHECKBOX_ON = new Sprite(124, 124, 12, 12);

    // Idle and active states of the 18×18 toolbar icons.
    static final Sprite SAVE_AS_ICON = new Sprite(42, 161, 18, 18);
    /**
     * Idle toolbar icons are 18×18 and spaced 19 pixels apart horizontally, starting at x 42 on
     * row y 161.
     */
    static final Sprite SAVE_ICON = new Sprite(61, 161, 18, 18);
    static final Sprite LOAD_ICON = new Sprite(80, 161, 18, 18);
    static final Sprite CREATE_NEW_ICON = new Sprite(99, 161, 18, 18);
    static final Sprite HELP_ICON = new Sprite(118, 161, 18, 18);
    static final Sprite EDITORS_ICON = new Sprite(137, 161, 18, 18);
    static final Sprite RESET_ICON = new Sprite(156, 161, 18, 18);
    static final Sprite CLONE_ICON = new Sprite(175, 161, 18, 18);
    static final Sprite DELETE_ICON = new Sprite(194, 161, 18, 18);
    static final Sprite APPLY_UI_ICON = new Sprite(213, 161, 18, 18);

    /**
     * The active icons repeat the idle x positions one row down at y 180, so each pair differs
     * only in y.
     */
    static final Sprite SAVE_AS_ICON_ACTIVE = new Sprite(42, 180, 18, 18);
    static final Sprite SAVE_ICON_ACTIVE = new Sprite(61, 180, 18, 18);
    static final Sprite LOAD_ICON_ACTIVE = new Sprite(80, 180, 18, 18);
    static final Sprite CREATE_NEW_ICON_ACTIVE = new Sprite(99, 180, 18, 18);
    static final Sprite HELP_ICON_ACTIVE = new Sprite(118, 180, 18, 18);
    static final Sprite EDITORS_ICON_ACTIVE = new Sprite(137, 180, 18, 18);
    static final Sprite RESET_ICON_ACTIVE = new Sprite(156, 180, 18, 18);
    static final Sprite CLONE_ICON_ACTIVE = new Sprite(175, 180, 18, 18);
    static final Sprite DELETE_ICON_ACTIVE = new Sprite(194, 180, 18, 18);
    static final Sprite APPLY_UI_ICON_ACTIVE = new Sprite(213, 180, 18, 18);

    private DrmUiAtlasLayout() {
    }

    /**
     * Pixel rectangle from a top-left corner (x, y) and a size; the last covered column is x +
     * width - 1.
     */
    record Sprite(int x, int y, int width, int height) {
    }

    /**
     * Both min and max are inclusive, so equal values describe a 1-pixel span. The compact
     * constructor rejects inverted bounds.
     */
    record AtlasBounds(int minX, int minY, int maxX, int maxY) {
        AtlasBounds {
            if (maxX < minX || maxY < minY) {
                throw new IllegalArgumentException("Invalid atlas bounds");
            }
        }

        /**
         * The +1 is needed because both ends are inclusive: 1..21 is 21 pixels.
         */
        int width() {
            return maxX - minX + 1;
        }

        int height() {
            return maxY - minY + 1;
        }
    }

    record ScrollbarSkin(Sprite upButton, Sprite track, Sprite downButton,
                         NineSlice activeHandle, NineSlice inactiveHandle) {
    }

    /**
     * Pieces are ordered row by row: top row, middle row, bottom row, each from left to right.
     */
    record NineSlice(Sprite topLeft, Sprite top, Sprite topRight, Sprite left, Sprite center,
                     Sprite right, Sprite bottomLeft, Sprite bottom, Sprite bottomRight) {
    }

    /**
     * Caps are taken from both sides and the centre is clamped to at least 1. For example, width 2
     * with cap 1 gives a centre of 1, so the right cap then ends one pixel beyond the given width.
     */
    static NineSlice contiguousNineSlice(int x, int y, int width, int height, int horizontalCap,
                                         int verticalCap) {
        int centerWidth = Math.max(1, width - horizontalCap * 2);
        int centerHeight = Math.max(1, height - verticalCap * 2);
        return separatedNineSlice(x, y, horizontalCap, centerWidth, horizontalCap, verticalCap,
                centerHeight, verticalCap, 0, 0, null);
    }

    /**
     * Lays out three columns and three rows from (x, y), skipping horizontalGap or verticalGap
     * pixels between adjacent pieces. A non-null centerOverride replaces only the centre sprite.
     */
    private static NineSlice separatedNineSlice(int x, int y, int leftWidth, int centerWidth,
                                                 int rightWidth, int topHeight,
                                                 int centerHeight, int bottomHeight,
                                                 int horizontalGap, int verticalGap,
                                                 Sprite centerOverride) {
        // Each column and row start is the previous start plus its size plus one gap.
        int centerX = x + leftWidth + horizontalGap;
        int rightX = centerX + centerWidth + horizontalGap;
        int centerY = y + topHeight + verticalGap;
        int bottomY = centerY + centerHeight + verticalGap;
        Sprite center = centerOverride == null
                ? new Sprite(centerX, centerY, centerWidth, centerHeight) : centerOverride;
        return new NineSlice(
                new Sprite(x, y, leftWidth, topHeight),
                new Sprite(centerX, y, centerWidth, topHeight),
                new Sprite(rightX, y, rightWidth, topHeight),
                new Sprite(x, centerY, leftWidth, centerHeight),
                center,
                new Sprite(rightX, centerY, rightWidth, centerHeight),
                new Sprite(x, bottomY, leftWidth, bottomHeight),
                new Sprite(centerX, bottomY, centerWidth, bottomHeight),
                new Sprite(rightX, bottomY, rightWidth, bottomHeight));
    }

    private static NineSlice separatedNineSliceWithin(AtlasBounds bounds, int leftWidth,
                                                      int rightWidth, int topHeight,
                                                      int bottomHeight, int horizontalGap,
                                                      int verticalGap, Sprite centerOverride) {
        // Each gap is subtracted twice because it sits on both sides of the centre.
        int centerWidth = bounds.width() - leftWidth - rightWidth - horizontalGap * 2;
        int centerHeight = bounds.height() - topHeight - bottomHeight - verticalGap * 2;
        // Rejects caps and gaps that leave no room for a centre.
        if (centerWidth <= 0 || centerHeight <= 0) {
            throw new IllegalArgumentException("Invalid separated nine-slice bounds: " + bounds);
        }
        NineSlice result = separatedNineSlice(bounds.minX(), bounds.minY(), leftWidth,
                centerWidth, rightWidth, topHeight, centerHeight, bottomHeight,
                horizontalGap, verticalGap, centerOverride);
        // Checks that the right column ends exactly on maxX and the bottom row exactly on maxY, as
        // the bounds comment above requires.
        if (result.topRight().x() + result.topRight().width() - 1 != bounds.maxX()
                || result.bottomRight().y() + result.bottomRight().height() - 1 != bounds.maxY()) {
            throw new IllegalArgumentException(
                    "Nine-slice does not consume its authored bounds: " + bounds);
        }
        return result;
    }
}
