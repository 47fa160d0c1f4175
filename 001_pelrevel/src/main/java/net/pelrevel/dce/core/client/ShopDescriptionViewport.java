/*
 * Keeps the scroll state for a pane that shows a wrapped title above a styled body, and redraws
 * the pane each frame from whatever text it is handed. draw recomputes the inset bounds, the
 * wrapped lines and the content height before doing anything else. As a result, scrollbar,
 * maxScroll, scroll, click and drag all work on the layout from the most recent draw call. Wheel
 * scrolling and thumb dragging change only offset. click starts a drag, drag maps the mouse
 * position to an offset, and release ends the drag.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

final class ShopDescriptionViewport {
    /**
     * Holds the last selection key, title and body that were drawn. A change in any of them resets
     * the scroll position and any drag on the next draw.
     */
    private String selection;
    private String title = "";
    private String body = "";
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Wrapped height in pixels: ten per title or body line, plus a two-pixel gap between the title
     * and the body.
     */
    private int contentHeight;
    private int offset;
    /**
     * Distance from the thumb's top to the point where the mouse grabbed it, so the thumb does not
     * jump under the cursor while it is dragged.
     */
    private int grabOffset;
    private boolean dragging;

    void draw(GuiGraphics graphics, Font font, String selection, JsonObject item, String title, String body,
              int x, int y, int width, int height, int titleColor, int bodyColor, UiRenderProfile renderProfile,
              int mouseX, int mouseY) {
        if (!Objects.equals(this.selection, selection)
                || !Objects.equals(this.title, title)
                || !Objects.equals(this.body, body)) {
            offset = 0;
            dragging = false;
        }
        this.selection = selection;
        this.title = title;
        this.body = body;
        // The text is inset eight pixels on each side and five at the top and bottom. contains
        // adds these margins back, so the wheel works over the whole pane.
        this.x = x + 8;
        this.y = y + 5;
        this.width = Math.max(1, width - 16);
        this.height = Math.max(1, height - 10);
        List<RichTextStyleSupport.Style> styles = ShopDescriptionText.styles(item, body);
        List<RichTextDrawSupport.LineRange> names = RichTextDrawSupport.wrapRanges(font, title, List.of(), this.width);
        List<RichTextDrawSupport.LineRange> lines = RichTextDrawSupport.wrapRanges(font, body, styles, this.width);
        // Example: two title lines and five body lines give 7 * 10 + 2 = 72 pixels.
        contentHeight = (names.size() + lines.size()) * 10 + 2;
        // The text is rewrapped at most once per frame, and the narrower layout is kept even if it
        // would now fit.
        if (contentHeight > this.height) {
            // Leave room for the scrollbar drawn at the pane's right edge.
            names = RichTextDrawSupport.wrapRanges(font, title, List.of(), Math.max(1, this.width - 10));
            lines = RichTextDrawSupport.wrapRanges(font, body, styles, Math.max(1, this.width - 10));
            contentHeight = (names.size() + lines.size()) * 10 + 2;
        }
        // Clamped only after contentHeight is final, so a shorter body or a smaller pane cannot
        // leave offset past the end. Example: content of 72 in a pane 50 high allows a maximum
        // offset of 22.
        offset = Math.max(0, Math.min(maxScroll(), offset));
        // The scissor clips partly visible lines to the inner pane. The finally block disables the
        // scissor even if drawing throws.
        graphics.enableScissor(this.x, this.y, this.x + this.width, this.y + this.height);
        try {
            int lineY = this.y - offset;
            for (RichTextDrawSupport.LineRange range : names) {
                // Only lines that overlap the visible band are drawn.
                if (lineY + 10 > this.y && lineY < this.y + this.height) {
                    RichTextDrawSupport.drawRange(graphics, font, title, List.of(), range.start(), range.end(),
                            this.x, lineY, titleColor);
                }
                lineY += 10;
            }
            // Matches the two-pixel gap counted in contentHeight.
            lineY += 2;
            for (RichTextDrawSupport.LineRange range : lines) {
                if (lineY + 10 > this.y && lineY < this.y + this.height) {
                    RichTextDrawSupport.drawRange(graphics, font, body, styles, range.start(), range.end(),
                            this.x, lineY, bodyColor);
                }
                lineY += 10;
            }
        } finally {
            graphics.disableScissor();
        }

        ShopScrollbarGeometry.Geometry bar = scrollbar();
        if (bar.visible()) {
            boolean hovered = scrollbarContains(bar, mouseX, mouseY);
            // A false return means the skin drew nothing, so plain fills are used. The fallback
            // spans trackW on both sides of trackX, which is the same band scrollbarContains
            // tests. The thumb turns green while dragged and a lighter blue while hovered.
            if (!DrmUiSkinRenderer.drawScrollbar(graphics, renderProfile,
                    bar.trackX(), bar.trackY(), bar.trackW(), bar.trackH(),
                    bar.thumbY(), bar.thumbH(), true, dragging || hovered)) {
                int left = bar.trackX() - bar.trackW();
                int right = bar.trackX() + bar.trackW();
                graphics.fill(left, bar.trackY(), right, bar.trackY() + bar.trackH(), 0x80404A58);
                graphics.fill(left, bar.thumbY(), right, bar.thumbY() + bar.thumbH(),
                        dragging ? 0xFFA7FF70 : hovered ? 0xFFA7C5FF : 0xFF8DB7FF);
            }
        }
    }

    ShopScrollbarGeometry.Geometry scrollbar() {
        // The bar is five pixels wide with no right inset and a thumb at least eight pixels tall.
        // The pane height serves as both the track length and the visible amount.
        return ShopScrollbarGeometry.of(x, y, width, height, 5, 0, 8, contentHeight, height, offset);
    }

    int maxScroll() {
        return Math.max(0, contentHeight - height);
    }

    boolean scroll(double mouseX, double mouseY, double delta) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        // A wheel delta of 1.0 moves 20 pixels, and a positive delta scrolls toward offset 0. The
        // method returns true whenever the mouse is over the pane, even if the offset was already
        // at a limit.
        offset = Math.max(0, Math.min(maxScroll(), offset - (int) Math.round(delta * 20.0)));
        return true;
    }

    boolean click(double mouseX, double mouseY) {
        ShopScrollbarGeometry.Geometry bar = scrollbar();
        if (!scrollbarContains(bar, mouseX, mouseY)) {
            return false;
        }
        dragging = true;
        // A press on the thumb keeps the grab point. A press elsewhere on the track uses half the
        // thumb height, so the thumb centres under the cursor.
        grabOffset = mouseY >= bar.thumbY() && mouseY < bar.thumbY() + bar.thumbH()
                ? (int) mouseY - bar.thumbY()
                : bar.thumbH() / 2;
        drag(mouseY);
        return true;
    }

    boolean drag(double mouseY) {
        if (!dragging) {
            return false;
        }
        ShopScrollbarGeometry.Geometry bar = scrollbar();
        // offsetForMouse subtracts half the thumb height, so adding it back here makes the thumb's
        // top follow mouseY minus grabOffset.
        offset = ShopScrollbarGeometry.offsetForMouse(bar, mouseY - grabOffset + bar.thumbH() / 2.0);
        return true;
    }

    boolean release() {
        // Reports whether a drag was active, so the caller can tell whether the release was
        // consumed.
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging;
    }

    private boolean scrollbarContains(ShopScrollbarGeometry.Geometry bar, double mouseX, double mouseY) {
        return bar.visible()
                && mouseX >= bar.trackX() - bar.trackW()
                && mouseX < bar.trackX() + bar.trackW()
                && mouseY >= bar.trackY()
                && mouseY < bar.trackY() + bar.trackH();
    }

    private boolean contains(double mouseX, double mouseY) {
        return mouseX >= x - 8 && mouseX < x + width + 8
                && mouseY >= y - 5 && mouseY < y + height + 5;
    }
}
