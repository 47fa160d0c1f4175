/*
 * A popup option list shown below its anchor button, or above it when there is no room below; it
 * is clipped and scrollable. The constructor collapses whitespace in the labels, sizes the width
 * from the widest label and lays out fixed 24 px rows. It then focuses the selected option and
 * scrolls it into view. The owner forwards render, click, key, scroll, drag and release calls, and
 * choose reports the picked id through select. Without a checked predicate, a pick also runs
 * close; with one, each row shows a checkbox and the list stays open.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

/** Scrollable, clipped option list drawn next to its anchor button. */
@Environment(EnvType.CLIENT)
final class EditorInlineDropdown {
    @Environment(EnvType.CLIENT)
    record Option(String id, String label) {}

    private final Font font;
    private final List<Option> options;
    private final Consumer<String> select;
    private final Runnable close;
    private final String selected;
    private final Predicate<String> checked;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    /**
     * Row offsets from the panel top, before scrolling. They start at 4, the inner padding.
     */
    private final List<Integer> tops = new ArrayList<>();
    private final List<Integer> heights = new ArrayList<>();
    private final int contentHeight;
    /**
     * The keyboard-highlighted row. It starts at 0, or at the last option whose id matches
     * selected.
     */
    private int focus;
    /**
     * Pixels the content is shifted up, kept between 0 and maxScroll().
     */
    private int scroll;
    private boolean dragging;

    EditorInlineDropdown(Font font, Button anchor, List<Option> options, String selected,
                         int screenWidth, int screenHeight, Consumer<String> select, Runnable close) {
        this(font, anchor, options, selected, screenWidth, screenHeight, select, close, null);
    }

    EditorInlineDropdown(Font font, Button anchor, List<Option> options, String selected,
                         int screenWidth, int screenHeight, Consumer<String> select, Runnable close,
                         Predicate<String> checked) {
        this.checked = checked;
        this.font = font;
        this.options = options.stream()
                .map(option -> new Option(option.id(), option.label().replaceAll("(?U)\\s+", " ").strip()))
                .toList();
        this.selected = selected;
        this.select = select;
        this.close = close;
        int widest = this.options.stream()
                .mapToInt(option -> font.width(option.label()) + (checked == null ? 28 : 54))
                .max().orElse(80);
        // With screen 400, anchor 100 and widest 150: min(368, max(80, 150)) = 150.
        this.width = Math.min(Math.max(32, screenWidth - 32),
                Math.max(80, Math.max(anchor.getWidth(), widest)));
        int rowTop = 4;
        for (int i = 0; i < options.size(); i++) {
            tops.add(rowTop);
            int rowHeight = 24;
            heights.add(rowHeight);
            rowTop += rowHeight;
            if (options.get(i).id().equals(selected)) focus = i;
        }
        this.contentHeight = rowTop + 4;
        // Clamps the panel so it stays at least 16 px in from both screen edges.
        this.x = Math.max(16, Math.min(screenWidth - width - 16, anchor.getX()));
        int below = anchor.getY() + anchor.getHeight() + 2;
        // The larger of the space below the anchor and the space above it.
        int room = Math.max(screenHeight - 16 - below, anchor.getY() - 18);
        // With 5 options, contentHeight is 4+120+4 = 128. With 200 px of room, height is min(128,
        // max(32, min(280, 200))) = 128.
        this.height = Math.min(contentHeight, Math.max(32, Math.min(MAX_HEIGHT, room)));
        // Opens below when the panel fits above the 16 px bottom margin; otherwise it opens above
        // the anchor, no higher than y=16.
        this.y = below + height <= screenHeight - 16
                ? below
                : Math.max(16, anchor.getY() - height - 2);
        revealFocus();
    }

    void render(GuiGraphics ctx, int mouseX, int mouseY) {
        // Flushes and then raises z to 900, so the panel draws over widgets already queued.
        ctx.flush();
        ctx.pose().pushPose();
        ctx.pose().translate(0.0F, 0.0F, 900.0F);
        try {
            EditorFlyoutUi.drawPanel(ctx, x, y, width, height);
            GuiPoseScissor.push(ctx, x + 4, y + 4, width - 8, height - 8);
            try {
                for (int i = 0; i < options.size(); i++) {
                    Option option = options.get(i);
                    int top = y + tops.get(i) - scroll;
                    int rowHeight = heights.get(i);
                    // Skips rows that lie fully outside the clipped inner area.
                    if (top + rowHeight <= y + 4 || top >= y + height - 4) continue;
                    boolean hovered = mouseX >= x + 4 && mouseX < x + width - 4
                            && mouseY >= top && mouseY < top + rowHeight;
                    int labelInset = checked == null ? 0 : 26;
                    // In checkbox mode a row card is drawn first with no label, and the CHECKBOX
                    // control with its label is drawn on top. The 8 px subtracted below keeps room
                    // for the scrollbar.
                    if (checked != null) {
                        EditorFormStyle.draw(ctx, font, x + 4, top,
                                width - 8 - (maxScroll() > 0 ? 8 : 0), rowHeight - 2, "",
                                EditorFormStyle.Role.ROW, checked.test(option.id()), true,
                                hovered || i == focus);
                    }
                    EditorFormStyle.draw(ctx, font, x + 4, top,
                            width - 8 - (maxScroll() > 0 ? 8 : 0), rowHeight - 2, option.label(),
                            checked == null ? EditorFormStyle.Role.ROW : EditorFormStyle.Role.CHECKBOX,
                            checked == null ? option.id().equals(selected) : checked.test(option.id()),
                            true, hovered || i == focus);
                }
            } finally {
                ctx.flush();
                ctx.disableScissor();
            }
            if (maxScroll() > 0) {
                int track = height - 8;
                // The thumb is proportional to the visible share of the content. Height 200 and
                // content 400 give track 192 and thumb 192*192/392 = 94.
                int thumb = Math.max(16, track * track / (contentHeight - 8));
                int thumbTop = y + 4 + (track - thumb) * scroll / maxScroll();
                if (!DrmUiSkinRenderer.drawClientScrollbar(ctx, x + width - 9, y + 4, 5,
                        track, thumbTop, thumb, true, dragging)) {
                    ctx.fill(x + width - 9, y + 4, x + width - 4, y + height - 4, 0xFF26303B);
                    ctx.fill(x + width - 9, thumbTop, x + width - 4, thumbTop + thumb, 0xFF9DCAC3);
                }
            }
        } finally {
            ctx.flush();
            ctx.pose().popPose();
        }
    }

    void click(double mouseX, double mouseY, int button) {
        if (button != 0) return;
        // A press in the rightmost 12 px strip, while the list can scroll, starts a thumb drag.
        if (maxScroll() > 0 && mouseX >= x + width - 12 && mouseX < x + width
                && mouseY >= y + 4 && mouseY < y + height - 4) {
            dragging = true;
            drag(mouseY);
            return;
        }
        // Clicks outside the inner padded area close the list.
        if (mouseX < x + 4 || mouseX >= x + width - 4 || mouseY < y + 4 || mouseY >= y + height - 4) {
            close.run();
            return;
        }
        for (int i = 0; i < options.size(); i++) {
            if (mouseY >= y + tops.get(i) - scroll && mouseY < y + tops.get(i) - scroll + heights.get(i)) {
                choose(i);
                return;
            }
        }
        // Reached for a click in the padding below the last row.
        close.run();
    }

    void key(int key) {
        // GLFW key codes: 256 Escape, 264 Down, 265 Up, 257 Enter and 335 keypad Enter.
        if (key == 256) close.run();
        else if (key == 264) focus = Math.min(options.size() - 1, focus + 1);
        else if (key == 265) focus = Math.max(0, focus - 1);
        else if (key == 257 || key == 335) choose(focus);
        revealFocus();
    }

    void scroll(double amount) {
        // A positive amount (wheel up) scrolls toward the top, 24 px (one row) per unit.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(amount * 24.0)));
    }

    void drag(double mouseY) {
        if (!dragging) return;
        int track = height - 8;
        int thumb = Math.max(16, track * track / (contentHeight - 8));
        // Keeps the thumb's center under the pointer and maps the free track length onto
        // 0..maxScroll. The Math.max guards against dividing by zero when the thumb fills the
        // track.
        scroll = Math.max(0, Math.min(maxScroll(),
                (int) Math.round((mouseY - y - 4.0 - thumb / 2.0)
                * maxScroll() / Math.max(1, track - thumb))));
    }

    void release() { dragging = false; }

    private int maxScroll() { return Math.max(0, contentHeight - height); }

    private void revealFocus() {
        if (options.isEmpty()) return;
        // Subtracting 4 puts the row in scroll coordinates. A row above the view is scrolled to
        // its top, and one below is aligned to the view's bottom.
        int top = tops.get(focus) - 4, bottom = top + heights.get(focus);
        if (top < scroll) scroll = top;
        else if (bottom > scroll + height - 8) scroll = bottom - height + 8;
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private void choose(int index) {
        if (index < 0 || index >= options.size()) return;
        String id = options.get(index).id();
        // In single-choice mode close runs before select receives the id.
        if (checked == null) close.run();
        select.accept(id);
    }

    private static final int MAX_HEIGHT = 280;
}
