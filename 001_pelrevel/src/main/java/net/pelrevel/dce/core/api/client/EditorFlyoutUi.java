package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared geometry and drawing of the editors' flyouts: the JSON load and save-as dialogs, modal
 * panels over a parent screen and their list scrollbars. Every editor places its fields and
 * buttons from the same layouts, so the dialogs look alike and a click test matches what was
 * drawn. All coordinates are in the caller's editor space.
 */
@Environment(EnvType.CLIENT)
public final class EditorFlyoutUi {
    /** Fill and border of a flyout panel; the skin renderer keeps them when it falls back to flat drawing. */
    private static final int PANEL_FILL = 0xF0161B22;
    private static final int PANEL_BORDER = 0xFF5B6B80;
    private static final int INNER_FILL = 0xCC0E1218;
    private static final int INNER_BORDER = 0xFF3A3F4A;
    /** Dims what lies under a modal without hiding it. */
    private static final int SCRIM = 0x99000000;
    /** Backdrop under popups drawn straight over live widgets; darker so the popup text stays legible. */
    private static final int BACKDROP = 0xB0101418;
    /**
     * The flyout layer is lifted this far in z, so it covers widgets and items the parent drew
     * (items are drawn up to about 250 deep).
     */
    private static final float LAYER_Z = 400.0F;
    private static final int MARGIN = 16;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PRIMARY_WIDTH = 96;
    private static final int CANCEL_WIDTH = 72;
    private static final int DESTRUCTIVE_WIDTH = 72;
    private static final int SCROLLBAR_WIDTH = 6;
    private static final int MIN_THUMB = 14;
    /** Room a save-as caption has before its field. */
    private static final int CAPTION_ROOM = 100;

    private EditorFlyoutUi() {
    }

    /**
     * The load dialog: title, one line for context or folder controls (the "extension" row), a
     * search field, the file list, primary/cancel buttons right-aligned in the footer and a
     * destructive action (delete, back) at the footer's left, away from the primary. It is
     * at most 560 by 400 and keeps 24 px clear of each edge of a smaller editor.
     */
    public static LoadLayout jsonLoadLayout(int editorWidth, int editorHeight) {
        int width = Math.max(200, Math.min(560, editorWidth - 48));
        int height = Math.max(180, Math.min(400, editorHeight - 48));
        int x = (editorWidth - width) / 2;
        int y = (editorHeight - height) / 2;
        int inner = width - MARGIN * 2;
        int footerY = y + height - BUTTON_HEIGHT - 12;
        int listY = y + 82;
        int cancelX = x + width - MARGIN - CANCEL_WIDTH;
        return new LoadLayout(x, y, width, height, x + MARGIN, y + 14,
                x + MARGIN, y + 32, inner,
                x + MARGIN, y + 56, inner, 18,
                x + MARGIN, listY, inner, Math.max(24, footerY - 8 - listY),
                cancelX - 6 - PRIMARY_WIDTH, cancelX, footerY, PRIMARY_WIDTH, CANCEL_WIDTH, BUTTON_HEIGHT,
                x + MARGIN, DESTRUCTIVE_WIDTH);
    }

    /**
     * The save-as dialog: title, a name field, a line telling where the file goes, and
     * primary/cancel buttons. Each caption sits on its row left of its field, which starts
     * {@value #CAPTION_ROOM} px in: callers size a caption as the room before its field, and the
     * longest ("Dialogue Set ID") fits with a gap. It is at most 540 wide, so a field still has
     * 404 px for a generated file path, and 160 high.
     */
    public static SaveAsLayout jsonSaveAsLayout(int editorWidth, int editorHeight) {
        int width = Math.max(200, Math.min(540, editorWidth - 48));
        int height = Math.max(140, Math.min(160, editorHeight - 48));
        int x = (editorWidth - width) / 2;
        int y = (editorHeight - height) / 2;
        int inner = width - 36 - CAPTION_ROOM;
        int fieldX = x + 18 + CAPTION_ROOM;
        int cancelX = x + width - MARGIN - CANCEL_WIDTH;
        return new SaveAsLayout(x, y, width, height, x + 18, y + 14,
                x + 18, y + 48, fieldX, y + 42, inner, BUTTON_HEIGHT,
                x + 18, y + 76, fieldX, y + 76, inner,
                cancelX - 6 - PRIMARY_WIDTH, cancelX, y + height - 34, PRIMARY_WIDTH, CANCEL_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * Starts a flyout layer: pending batches are flushed so the parent stays beneath, the pose is
     * lifted and the area is dimmed. Every begin must be closed by {@link #end}.
     */
    public static void begin(GuiGraphics graphics, int width, int height) {
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, LAYER_Z);
        drawScrim(graphics, width, height);
    }

    /** Ends the layer begun by {@link #begin}, drawing what it batched before the pose is restored. */
    public static void end(GuiGraphics graphics) {
        graphics.flush();
        graphics.pose().popPose();
    }

    /**
     * Draws the parent, then the flyout inside its own layer. The layer is closed even when the
     * flyout throws, so the pose stack stays balanced.
     */
    public static void renderModal(GuiGraphics graphics, int width, int height, Runnable parent, Runnable flyout) {
        parent.run();
        begin(graphics, width, height);
        try {
            flyout.run();
        } finally {
            end(graphics);
        }
    }

    public static void drawScrim(GuiGraphics graphics, int width, int height) {
        graphics.fill(0, 0, width, height, SCRIM);
    }

    public static void drawBackdrop(GuiGraphics graphics, int width, int height) {
        graphics.fill(0, 0, width, height, BACKDROP);
    }

    public static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientFlyoutPanel(graphics, x, y, width, height, PANEL_FILL, PANEL_BORDER);
    }

    public static void drawInnerPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, x, y, width, height, INNER_FILL, INNER_BORDER);
    }

    /**
     * The scrollbar of a load list. Its track runs inside the list's right edge with a 4 px inset
     * at top and bottom; the thumb is proportional to the visible share but never shorter than
     * 14 px. With 40 entries, 10 visible and a 200 px track the thumb is 50 px, and at scroll 15 of
     * 30 its top sits 75 px down the track.
     */
    public static Scrollbar loadScrollbar(LoadLayout layout, int total, int visible, int scroll) {
        int trackX = layout.listX() + layout.listWidth() - SCROLLBAR_WIDTH - 3;
        int trackY = layout.listY() + 4;
        int trackHeight = Math.max(1, layout.listHeight() - 8);
        int max = Math.max(0, total - Math.max(1, visible));
        int thumb = max <= 0 ? trackHeight
                : Math.min(trackHeight, Math.max(MIN_THUMB, trackHeight * Math.max(1, visible) / Math.max(1, total)));
        int clamped = Math.max(0, Math.min(max, scroll));
        int thumbY = trackY + (max <= 0 ? 0 : (trackHeight - thumb) * clamped / max);
        return new Scrollbar(trackX, trackY, SCROLLBAR_WIDTH, trackHeight, thumbY, thumb, max > 0);
    }

    /** Draws the list scrollbar only when the list overflows. */
    public static void drawLoadScrollbar(GuiGraphics graphics, LoadLayout layout, int total, int visible, int scroll,
            boolean dragging) {
        Scrollbar bar = loadScrollbar(layout, total, visible, scroll);
        if (!bar.active()) {
            return;
        }
        DrmUiSkinRenderer.drawClientScrollTrack(graphics, false, bar.y(), bar.x(), bar.height(), bar.width(),
                bar.thumbY(), bar.thumbHeight(), dragging);
    }

    /**
     * The scroll row that puts the thumb's top at the mouse less the grab offset, so the thumb
     * does not jump under the cursor while dragged. The result is clamped to the scroll range.
     */
    public static int loadScrollFromMouse(LoadLayout layout, int total, int visible, double mouseY, int grabOffset) {
        Scrollbar bar = loadScrollbar(layout, total, visible, 0);
        int max = Math.max(0, total - Math.max(1, visible));
        int travel = bar.height() - bar.thumbHeight();
        if (max <= 0 || travel <= 0) {
            return 0;
        }
        double ratio = (mouseY - grabOffset - bar.y()) / travel;
        return Math.max(0, Math.min(max, (int) Math.round(ratio * max)));
    }

    /** Geometry of the JSON load dialog; see {@link #jsonLoadLayout}. */
    @Environment(EnvType.CLIENT)
    public record LoadLayout(int x, int y, int width, int height, int titleX, int titleY,
            int extensionX, int extensionY, int extensionWidth,
            int searchX, int searchY, int searchWidth, int searchHeight,
            int listX, int listY, int listWidth, int listHeight,
            int primaryX, int cancelX, int footerY, int primaryWidth, int cancelWidth, int buttonHeight,
            int destructiveX, int destructiveWidth) {
        /** How many rows of the given pitch fit the list, keeping a 4 px inset at top and bottom; at least one. */
        public int visibleRows(int rowHeight) {
            return Math.max(1, (listHeight - 8) / Math.max(1, rowHeight));
        }
    }

    /** Geometry of the JSON save-as dialog; see {@link #jsonSaveAsLayout}. */
    @Environment(EnvType.CLIENT)
    public record SaveAsLayout(int x, int y, int width, int height, int titleX, int titleY,
            int nameLabelX, int nameLabelY, int nameX, int nameY, int nameWidth, int nameHeight,
            int pathLabelX, int pathLabelY, int pathX, int pathY, int pathWidth,
            int primaryX, int cancelX, int footerY, int primaryWidth, int cancelWidth, int buttonHeight) {
    }

    /**
     * A vertical scrollbar: the track at x, y, width, height and the thumb's top and length.
     * An inactive bar (content fits) takes no clicks.
     */
    @Environment(EnvType.CLIENT)
    public record Scrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean active) {
        public boolean contains(double mouseX, double mouseY) {
            return active && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        /**
         * Where in the thumb the mouse took hold. A press on the track outside the thumb grabs
         * the thumb's middle, so the thumb centres on the cursor.
         */
        public int grabOffset(double mouseY) {
            if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                return (int) (mouseY - thumbY);
            }
            return thumbHeight / 2;
        }
    }
}
