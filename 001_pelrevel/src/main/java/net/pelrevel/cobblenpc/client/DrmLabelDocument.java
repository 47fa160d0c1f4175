/*
 * Holds a block of coloured paragraphs that can scroll. content is called with the current bounds
 * and paragraphs, re-wraps only when the paragraphs, their resolved strings, the width or the
 * height have changed, and then clamps the scroll. draw clips to the bounds, draws the 10 px lines
 * that are visible after scrolling, and adds a 5 px bar at the right edge when the content
 * overflows. wheel, click, drag and release change the scroll; a left click on the bar starts a
 * drag that lasts until left-button release.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class DrmLabelDocument {
    /**
     * When set, draw uses profileScrollbar with fixed colours instead of
     * DrmEditorScrollBar.render.
     */
    private UiRenderProfile profile;
    record Paragraph(Component text, int color) {}

    void profile(UiRenderProfile value) {
        profile = value;
    }

    private List<Paragraph> paragraphs = List.of();
    private List<String> resolvedParagraphs = List.of();
    /**
     * lines and colors run in parallel: colors.get(i) is the colour of lines.get(i).
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private int x;
    private int y;
    private int width;
    private int height;
    private int scroll;
    private int grab;
    private boolean dragging;

    void content(Font font, int x, int y, int width, int height, List<Paragraph> values) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        // Compare resolved text as well, since equal components can resolve to different strings.
        List<String> resolved = values.stream().map(value -> value.text().getString()).toList();
        boolean changed = !paragraphs.equals(values) || !resolvedParagraphs.equals(resolved)
                || this.width != safeWidth || this.height != safeHeight;
        this.x = x;
        this.y = y;
        this.width = safeWidth;
        this.height = safeHeight;
        if (changed) {
            paragraphs = List.copyOf(values);
            resolvedParagraphs = resolved;
            lines.clear();
            colors.clear();
            measure(font, safeWidth);
            // If the lines overflow at full width, the text is wrapped again 10 px narrower to
            // make room for the bar drawn at x + width - 6.
            if (lines.size() * 10 > safeHeight) measure(font, Math.max(1, safeWidth - 10));
        }
        // The scroll is clamped on every call, so it stays in range after the content shrinks.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private void measure(Font font, int width) {
        // Clearing here is needed because the second, narrower pass reuses the lists.
        lines.clear();
        colors.clear();
        for (Paragraph paragraph : paragraphs) {
            for (FormattedCharSequence line : font.split(paragraph.text(), width)) {
                lines.add(line);
                colors.add(paragraph.color());
            }
        }
    }

    void draw(GuiGraphics g, Font font) {
        DrmLabelFlow.clip(g, x, y, width, height);
        try {
            for (int i = 0; i < lines.size(); i++) {
                int top = this.y + i * 10 - scroll;
                // Lines fully outside the box are skipped. Partly visible lines are drawn and cut
                // off by the clip.
                if (top + 10 > this.y && top < this.y + this.height)
                    DrmEditorUi.drawText(g, font, lines.get(i), this.x, top, colors.get(i));
            }
        } finally {
            DrmLabelFlow.endClip(g);
        }
        if (maxScroll() > 0) {
            if (profile == null) {
                DrmEditorScrollBar.render(g, bar());
            } else {
                DrmEditorUi.profileScrollbar(g, profile, x + width - 6, y, 5, height,
                        thumbY(), thumbHeight(), 0x66111820, 0xFF8DBBFF);
            }
        }
    }

    boolean contains(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    boolean wheel(double mx, double my, double delta) {
        if (!contains(mx, my)) return false;
        // Each wheel step moves 30 px, and a positive delta scrolls up. For example, delta 1 at
        // scroll 50 gives 20.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(delta * 30D)));
        return true;
    }

    boolean click(double mx, double my, int button) {
        // bar() is disabled when nothing overflows, so clicks then fall through.
        if (button != 0 || !bar().containsTrack(mx, my)) return false;
        int thumb = thumbHeight();
        int top = thumbY();
        // A press on the thumb keeps the pointer's offset within it so the thumb does not jump. A
        // press elsewhere on the track centres the thumb on the pointer and applies that position
        // at once.
        grab = my >= top && my < top + thumb ? (int) my - top : thumb / 2;
        dragging = true;
        drag(my);
        return true;
    }

    boolean drag(double mx, double my, int button) {
        if (!dragging || button != 0) return false;
        drag(my);
        return true;
    }

    boolean release(int button) {
        if (!dragging || button != 0) return false;
        dragging = false;
        return true;
    }

    private void drag(double my) {
        scroll = DrmEditorScrollBar.scrollFromMouse(bar(), my, grab);
    }

    private int maxScroll() {
        return Math.max(0, lines.size() * 10 - height);
    }

    /**
     * Rebuilt from the current state on each call, so hit tests match what draw shows.
     */
    private DrmEditorScrollBar.Metrics bar() {
        return DrmEditorScrollBar.metrics(x + width - 6, y, 5, height,
                lines.size() * 10, height, scroll);
    }

    private int thumbHeight() { return bar().thumbHeight(); }
    private int thumbY() { return bar().thumbY(); }

    /**
     * Keeps the wrapped lines; only the scroll and the drag state are reset.
     */
    void reset() {
        scroll = 0;
        dragging = false;
    }
}
