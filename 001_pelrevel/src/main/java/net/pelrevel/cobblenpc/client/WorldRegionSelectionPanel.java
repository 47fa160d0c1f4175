/*
 * Draws and handles input for a collapsible panel pinned near the right edge of the GUI, with
 * region-selection buttons, a scrollable text area and a footer with capture and cancel. render
 * must run each frame before input is handled. It recomputes the panel bounds, rebuilds the
 * buttons when the scaled screen size changes or the list was cleared, and derives scroll,
 * maxScroll and the scrollbar geometry. The input methods mouse, dragPointer and scroll read that
 * geometry, so before the first render they see no scrollbar. Pointer positions come straight from
 * the mouse handler, converted to GUI-scaled coordinates, not from event arguments.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class WorldRegionSelectionPanel {
    /**
     * Holds every button built in the last layout, for both drawing and click dispatch; clearing
     * it forces the next render to rebuild the layout.
     */
    private final List<Button> buttons = new ArrayList<>();
    private Button capture;
    private Button resize;
    private Button move;
    private boolean collapsed;
    private int x;
    private int y = 8;
    private int width;
    private int height;
    /**
     * -1 never matches a real screen width, so the next render lays out again.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private int scroll;
    private int maxScroll;
    /**
     * -1 means no thumb drag; otherwise it is the pointer's offset in pixels below the thumb top,
     * kept for the whole drag.
     */
    private int scrollGrab = -1;
    /**
     * Null when the panel is collapsed or the content fits; rebuilt by every render.
     */
    private Scrollbar scrollbar;

    /**
     * Clearing the buttons is enough to force a full relayout on the next render, whatever the
     * last size was.
     */
    void reset() {
        collapsed = false;
        buttons.clear();
        lastWidth = -1;
        scroll = 0;
        maxScroll = 0;
        scrollbar = null;
        scrollGrab = -1;
    }

    /**
     * Scales the raw window position to GUI units, e.g. xpos 960 on a 1920-pixel-wide window with
     * a scaled width of 480 gives 240.
     */
    private double mouseX() {
        Minecraft client = Minecraft.getInstance();
        return client.mouseHandler.xpos() * client.getWindow().getGuiScaledWidth() / client.getWindow().getScreenWidth();
    }

    private double mouseY() {
        Minecraft client = Minecraft.getInstance();
        return client.mouseHandler.ypos() * client.getWindow().getGuiScaledHeight() / client.getWindow().getScreenHeight();
    }

    boolean containsPointer() {
        double mx = mouseX();
        double my = mouseY();
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /**
     * Button 0 is the left button, action 0 a release and 1 a press. A release that ends a thumb
     * drag is consumed even outside the panel. Any other event inside the panel is consumed even
     * when nothing reacts, so it never reaches the world behind.
     */
    boolean mouse(int button, int action) {
        if (button == 0 && action == 0 && scrollGrab >= 0) {
            scrollGrab = -1;
            return true;
        }
        if (!containsPointer()) return false;
        if (action != 1 || button != 0) return true;
        double mx = mouseX();
        double my = mouseY();
        if (scrollbar != null && scrollbar.contains(mx, my)) {
            // Pressing on the thumb keeps the grab point, e.g. thumbY 100 and pointer 110 give 10.
            // Pressing elsewhere on the track centres the thumb on the pointer and jumps there at
            // once.
            scrollGrab = my >= scrollbar.thumbY && my < scrollbar.thumbY + scrollbar.thumbHeight
                    ? (int) (my - scrollbar.thumbY)
                    : scrollbar.thumbHeight / 2;
            dragPointer();
            return true;
        }
        // Iterates over a copy because the collapse button's action clears the list during the
        // click.
        for (Button widget : List.copyOf(buttons)) {
            if (widget.mouseClicked(mouseX(), mouseY(), button)) return true;
        }
        return true;
    }

    /**
     * Maps the pointer to a scroll offset, e.g. track 200, thumb 50 and maxScroll 300 with the
     * pointer 75 px below the track top and grab 0 give 75/150 = 0.5, so scroll 150. Math.max(1,
     * …) avoids a division by zero when the thumb fills the track.
     */
    boolean dragPointer() {
        if (scrollGrab < 0 || scrollbar == null) return false;
        double fraction = (mouseY() - scrollbar.y - scrollGrab)
                / Math.max(1, scrollbar.height - scrollbar.thumbHeight);
        scroll = (int) Math.round(Math.max(0, Math.min(1, fraction)) * maxScroll);
        return true;
    }

    boolean scroll(double amount) {
        if (!containsPointer()) return false;
        // Each wheel unit moves 24 px, and positive amounts scroll toward the top, e.g. scroll 30
        // with amount 1 gives 6. The result is clamped to 0..maxScroll.
        if (scrollbar != null) scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (amount * 24)));
        return true;
    }

    private static Component label(String key) {
        return Component.translatable("screen.cobble_npc.region_selection." + key);
    }

    /**
     * Text width plus 16 px padding, at least 40, but capped so two buttons and their gap fit in
     * one row, e.g. panel width 224 caps at 103.
     */
    private int buttonWidth(String key) {
        return Math.min((width - 18) / 2, Math.max(40,
                Minecraft.getInstance().font.width(label(key)) + 16));
    }

    private Button button(int bx, int by, int w, String key, Runnable action) {
        Button b = DrmEditorUi.button(bx, by, w, 20, label(key),
                ignored -> action.run());
        buttons.add(b);
        return b;
    }

    void render(GuiGraphics context, List<String> rows, String message, boolean error, boolean ready,
                boolean moving, Runnable create, Runnable resizeAction, Runnable moveAction,
                Runnable accept, Runnable cancel) {
        int sw = context.guiWidth();
        int sh = context.guiHeight();
        // One third of the screen width clamped to 180..224, anchored 8 px from the right, e.g. sw
        // 480 gives width 180 and x 292.
        width = Math.min(224, Math.max(180, sw / 3));
        x = sw - width - 8;
        // Collapsed panels show only the 28-pixel toggle row; otherwise the panel fills the height
        // minus 8 px margins, up to 350.
        height = collapsed ? 28 : Math.min(350, sh - 16);
        if (sw != lastWidth || sh != lastHeight || buttons.isEmpty()) {
            buttons.clear();
            lastWidth = sw;
            lastHeight = sh;
            // Clearing the list inside the toggle makes the next render rebuild with the other
            // label and, when expanded, the full button set.
            button(x + 6, y + 4, width - 12, collapsed ? "panel_expand" : "panel_collapse",
                    () -> {
                        collapsed = !collapsed;
                        buttons.clear();
                    });
            if (!collapsed) {
                int left = x + 6;
                int gap = 4;
                button(left, y + 30, buttonWidth("panel_new"), "panel_new", create);
                int resizeWidth = buttonWidth("panel_resize");
                resize = button(left, y + 54, resizeWidth, "panel_resize", resizeAction);
                move = button(left + resizeWidth + gap, y + 54,
                        buttonWidth("panel_move"), "panel_move", moveAction);
                // The footer row sits 24 px above the panel bottom, with cancel flush right and
                // capture to its left.
                int footer = y + height - 24;
                int cancelWidth = buttonWidth("panel_cancel");
                int captureWidth = buttonWidth("panel_capture");
                int cancelX = x + width - 6 - cancelWidth;
                capture = button(cancelX - gap - captureWidth, footer, captureWidth,
                        "panel_capture", accept);
                button(cancelX, footer, cancelWidth, "panel_cancel", cancel);
            }
        }
        DrmEditorUi.panel(context, x, y, width, height, 0xF2182028);
        scrollbar = null;
        if (!collapsed) {
            // These fields exist only after an expanded layout, which the rebuild check above
            // guarantees here. Resize is enabled only while moving and move only while not.
            capture.active = ready;
            resize.active = moving;
            move.active = !moving;
            // Text scrolls between the second button row and the footer, is shifted up by scroll
            // and clipped by the scissor.
            int top = y + 82;
            int bottom = y + height - 29;
            int cy = top - scroll;
            if (bottom > top) {
                DrmEditorUi.enableScissor(context, 1.0, x + 6, top, x + width - 12, bottom);
                for (String row : rows) {
                    cy = drawWrapped(context, row, cy, DrmEditorUi.textColor());
                    cy += 3;
                }
                cy += 4;
                cy = drawWrapped(context, message, cy, error ? 0xFFFF7777 : 0xFFFFD37A);
                cy += 12;
                for (String key : List.of("panel_drag_help", "panel_look_help",
                        "panel_point_help", "panel_keys_help")) {
                    cy = drawWrapped(context, label(key).getString(), cy, DrmEditorUi.mutedTextColor());
                    cy += 6;
                }
                DrmEditorUi.disableScissor(context);
                // cy + scroll is where the content ends when unscrolled, e.g. top 90 with 400 px
                // of text ends at 490; with bottom 330 that gives maxScroll 160. Scroll is clamped
                // in case the content shrank.
                maxScroll = Math.max(0, cy + scroll - bottom);
                scroll = Math.min(scroll, maxScroll);
                int track = bottom - top;
                if (maxScroll > 0 && track > 1) {
                    // The thumb is proportional to the visible share, at least 10 px and under the
                    // track length, e.g. track 240 and maxScroll 160 give 144; with scroll 80,
                    // thumbY is top + 48.
                    int thumb = Math.min(track - 1, Math.max(10, Math.round(
                            (float) (track * track) / (track + maxScroll))));
                    int thumbY = top + Math.round((float) ((track - thumb) * scroll) / maxScroll);
                    scrollbar = new Scrollbar(x + width - 10, top, 6, track, thumbY, thumb);
                    DrmEditorUi.scrollbar(context, scrollbar.x, top, scrollbar.width,
                            track, thumbY, thumb, scrollbar.contains(mouseX(), mouseY()), scrollGrab >= 0);
                }
            }
        }
        // Drops a drag whose scrollbar disappeared this frame.
        if (scrollbar == null) scrollGrab = -1;
        for (Button b : buttons) b.render(context, (int) mouseX(), (int) mouseY(), 0.0F);
    }

    /**
     * Wraps to width - 22 px at 11 px per line and returns the y below the last line, so calls
     * chain down the column.
     */
    private int drawWrapped(GuiGraphics context, String text, int cy, int color) {
        Font font = Minecraft.getInstance().font;
        for (FormattedCharSequence line : font.split(Component.literal(text), width - 22)) {
            DrmEditorUi.drawText(context, font, line, x + 8, cy, color);
            cy += 11;
        }
        return cy;
    }

    /**
     * Geometry snapshot from the last render, used for hit tests between frames.
     */
    private record Scrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
