/*
 * Wraps a list of text paragraphs to a box and draws them with pixel-based vertical scrolling and
 * a draggable scrollbar. Callers set text with text or textRetainingScroll, place and wrap it with
 * bounds, then call draw each frame and forward wheel and mouse events. Wrapped lines are cached
 * and rebuilt only when the available width or the height changes; setting measuredWidth to -1
 * forces a rebuild. Each line is 10 px times textScale tall, and scroll, maxScroll and the thumb
 * geometry all derive from that.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.GuiPoseScissor;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/** Explicitly scrolled client-side text label. */
@Environment(EnvType.CLIENT)
public final class EditorLabelDocument {
    private List<Component> paragraphs = List.of();
    private List<FormattedCharSequence> lines = List.of();
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * -1 marks the wrapped lines as stale. bounds rewraps whenever these differ from the current
     * available width and height.
     */
    private int measuredWidth = -1;
    private int measuredHeight = -1;
    private int scroll;
    /**
     * Offset from the thumb top to the mouse when a drag starts, so the thumb does not jump under
     * the cursor.
     */
    private int grab;
    private boolean dragging;
    private boolean rightAligned;
    private UiRenderProfile profile;
    private float textScale = 1.0F;

    public EditorLabelDocument profile(UiRenderProfile value) { profile = value; return this; }
    public EditorLabelDocument rightAligned(boolean value) { rightAligned = value; return this; }
    /**
     * The scale is clamped to 0.1..8, and non-finite values become 1. A change invalidates the
     * wrap.
     */
    public EditorLabelDocument textScale(float value) {
        float requested = Float.isFinite(value) ? Math.max(0.1F, Math.min(8.0F, value)) : 1.0F;
        if (textScale != requested) {
            textScale = requested;
            measuredWidth = -1;
        }
        return this;
    }

    /**
     * Equal content is a no-op, so calling this every frame with the same list keeps the scroll
     * position; new content scrolls back to the top.
     */
    public void text(List<? extends Component> value) {
        List<Component> copy = List.copyOf(value);
        if (paragraphs.equals(copy)) {
            return;
        }
        paragraphs = copy;
        measuredWidth = -1;
        scroll = 0;
    }

    /**
     * The scroll position is kept here; the next bounds call clamps it to the new maximum.
     */
    public void textRetainingScroll(List<? extends Component> value) {
        List<Component> copy = List.copyOf(value);
        if (!paragraphs.equals(copy)) {
            paragraphs = copy;
            measuredWidth = -1;
        }
    }

    /**
     * Wraps at the box width divided by the scale; if the content then overflows, it rewraps 10 px
     * narrower to leave room for the scrollbar. Example: width 200 at scale 2 wraps at 100, or at
     * 95 with the bar.
     */
    public void bounds(Font font, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        int available = Math.max(1, (int) Math.floor(this.width / textScale));
        if (measuredWidth != available || measuredHeight != this.height) {
            lines = paragraphs.stream().flatMap(p -> font.split(p, available).stream()).toList();
            if (contentHeight() > this.height) {
                int withBar = Math.max(1, (int) Math.floor((this.width - 10) / textScale));
                lines = paragraphs.stream().flatMap(p -> font.split(p, withBar).stream()).toList();
            }
            measuredWidth = available;
            measuredHeight = this.height;
        }
        // The clamp runs on every call, so shrinking text or a shrinking box cannot leave scroll
        // past the end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    public void draw(GuiGraphics g, Font font, int color, boolean shadow, boolean centered) {
        // Re-running with the stored bounds applies any text or scale change made since the last
        // layout.
        bounds(font, x, y, width, height);
        GuiPoseScissor.push(g, x, y, width, height);
        try {
            int first = (int) (scroll / (10.0F * textScale));
            for (int i = first; i < lines.size() && y + i * 10 * textScale - scroll < y + height; i++) {
                FormattedCharSequence line = lines.get(i);
                // When scrollable, the 10 px scrollbar strip is excluded from the width used for
                // alignment.
                float available = Math.max(1, width - (scrollable() ? 10 : 0));
                float lineWidth = font.width(line) * textScale;
                float tx = rightAligned ? x + available - lineWidth : centered ? x + (available - lineWidth) / 2.0F : x;
                g.pose().pushPose();
                try {
                    g.pose().translate(tx, y + i * 10 * textScale - scroll, 0.0F);
                    g.pose().scale(textScale, textScale, 1.0F);
                    g.drawString(font, line, 0, 0, color, shadow);
                } finally {
                    g.pose().popPose();
                }
            }
        } finally {
            // flush and disableScissor run in finally so clipping is cleared even if drawing
            // throws.
            g.flush();
            g.disableScissor();
        }
        // The skin renderers return false when they draw nothing; a plain track and thumb are then
        // filled instead.
        if (maxScroll() > 0) {
            if (profile == null
                    ? !DrmUiSkinRenderer.drawClientScrollbar(
                    g, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging)
                    : !DrmUiSkinRenderer.drawScrollbar(
                    g, profile, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging)) {
                g.fill(x + width - 6, y, x + width - 2, y + height, 0x66111820);
                g.fill(x + width - 6, thumbY(), x + width - 2, thumbY() + thumbHeight(), 0xFF8DB7FF);
            }
        }
    }

    public int contentHeight() { return (int) Math.ceil(lines.size() * 10 * textScale); }
    public boolean scrollable() { return maxScroll() > 0; }
    public boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }

    public boolean wheel(double mx, double my, double delta) {
        if (!contains(mx, my)) return false;
        // A wheel delta of 1 moves 30 px. A positive delta scrolls toward the top.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(delta * 30.0)));
        return true;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left click on the right 10 px strip of a scrollable label counts. Clicking off
        // the thumb centres it under the cursor before dragging.
        if (button != 0 || maxScroll() == 0 || !contains(mx, my) || mx < x + width - 10) return false;
        grab = my >= thumbY() && my < thumbY() + thumbHeight() ? (int) my - thumbY() : thumbHeight() / 2;
        dragging = true;
        drag(my);
        return true;
    }
    public boolean mouseDragged(double mx, double my, int button) { if (dragging && button == 0) { drag(my); return true; } return false; }
    public boolean mouseReleased(int button) { if (dragging && button == 0) { dragging = false; return true; } return false; }
    public void reset() { scroll = 0; dragging = false; }
    /**
     * Maps the thumb top (mouse minus grab) from the free track length onto 0..maxScroll. Example:
     * height 100, thumb 25 and maxScroll 300 with the thumb top 30 px down gives 30 * 300 / 75 =
     * 120.
     */
    private void drag(double my) { scroll = Math.max(0, Math.min(maxScroll(), (int) Math.round((my - y - grab) * maxScroll() / Math.max(1, height - thumbHeight())))); }
    private int maxScroll() { return Math.max(0, contentHeight() - height); }
    /**
     * Thumb length is proportional to visible over total height, at least 8 and at most height -
     * 1. Example: height 100 and content 400 give 25.
     */
    private int thumbHeight() { return Math.min(Math.max(1, height - 1), Math.max(8, height * height / Math.max(1, contentHeight()))); }
    private int thumbY() { return y + (maxScroll() == 0 ? 0 : (height - thumbHeight()) * scroll / maxScroll()); }
}
