/*
 * Draws a title and a styled body inside an inset box, clips them, and keeps a scroll position
 * between frames. The draw method runs every frame. It resets scrolling when the shown text
 * changes, wraps the text, clamps the offset, paints only the visible lines and then the
 * scrollbar. The scroll, click, drag and release methods change the same offset from input events.
 * They use the bounds and content height saved by the last draw, so draw must run before they can
 * hit anything.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
/** Clips a long shop description and scrolls it with the mouse wheel or a draggable scrollbar. */
final class ShopDescriptionViewport {
    private String selection;
    private String title = "";
    private String body = "";
    private int x, y, width, height, contentHeight, offset, grabOffset;
    private boolean dragging;

    void draw(class_332 g, class_327 font, String selection, JsonObject wire,
              String title, String body, int x, int y, int width, int height,
              int titleColor, int bodyColor, UiRenderProfile renderProfile, int mouseX, int mouseY) {
        // Objects.equals accepts nulls, so the first call (selection field still null) or any
        // change of selection, title or body puts the view back at the top and ends a drag.
        if (!Objects.equals(this.selection, selection) || !Objects.equals(this.title, title)
                || !Objects.equals(this.body, body)) { offset = 0; dragging = false; }
        this.selection = selection; this.title = title; this.body = body;
        // The inner box is 8 px in from each side and 5 px in from top and bottom, and never
        // narrower or shorter than 1 px.
        this.x = x + 8; this.y = y + 5; this.width = Math.max(1, width - 16); this.height = Math.max(1, height - 10);
        List<RichTextStyleSupport.Style> styles = ShopDescriptionText.styles(wire, body);
        List<RichTextDrawSupport.LineRange> titleLines = RichTextDrawSupport.wrapRanges(font, title, List.of(), this.width);
        List<RichTextDrawSupport.LineRange> bodyLines = RichTextDrawSupport.wrapRanges(font, body, styles, this.width);
        // Every line is 10 px tall, plus a 2 px gap between title and body; 1 title line and 4
        // body lines give 5 * 10 + 2 = 52.
        contentHeight = (titleLines.size() + bodyLines.size()) * 10 + 2;
        // When the text overflows, it is wrapped again 10 px narrower so it keeps clear of the
        // scrollbar; the narrower wrap can only add lines, so the content still overflows.
        if (contentHeight > this.height) {
            titleLines = RichTextDrawSupport.wrapRanges(font, title, List.of(), Math.max(1, this.width - 10));
            bodyLines = RichTextDrawSupport.wrapRanges(font, body, styles, Math.max(1, this.width - 10));
            contentHeight = (titleLines.size() + bodyLines.size()) * 10 + 2;
        }
        // The offset is clamped again because new text or a resize can shrink maxScroll below the
        // stored offset.
        offset = Math.max(0, Math.min(maxScroll(), offset));

        // The region opened here is closed in the finally block, so an exception while drawing
        // text cannot leave it active.
        g.method_44379(this.x, this.y, this.x + this.width, this.y + this.height);
        try {
            int textY = this.y - offset;
            for (RichTextDrawSupport.LineRange r : titleLines) {
                // A line is drawn only if its 10 px band overlaps the box; lines fully above or
                // below are skipped.
                if (textY + 10 > this.y && textY < this.y + this.height) RichTextDrawSupport.drawRange(g, font, title, List.of(), r.start(), r.end(), this.x, textY, titleColor);
                textY += 10;
            }
            textY += 2;
            for (RichTextDrawSupport.LineRange r : bodyLines) {
                if (textY + 10 > this.y && textY < this.y + this.height) RichTextDrawSupport.drawRange(g, font, body, styles, r.start(), r.end(), this.x, textY, bodyColor);
                textY += 10;
            }
        } finally { g.method_44380(); }

        // The scrollbar shows only when content is taller than the box; otherwise the geometry has
        // maxScroll 0 and is not visible.
        ShopScrollbarGeometry.Geometry g2 = scrollbar(); if (!g2.visible()) return;
        boolean hovered = scrollbarContains(g2, mouseX, mouseY);
        // When the skin renderer reports it drew nothing, plain fills are used instead; the thumb
        // colour shows dragging, then hover, then idle.
        if (!DrmUiSkinRenderer.drawScrollbar(g, renderProfile, g2.trackX(), g2.trackY(), g2.trackW(), g2.trackH(),
                g2.thumbY(), g2.thumbH(), true, dragging || hovered)) {
            // The fallback track spans trackX minus trackW to trackX plus trackW, twice the bar
            // width, which matches the hit test in scrollbarContains.
            int sbx1 = g2.trackX() - g2.trackW(), sbx2 = g2.trackX() + g2.trackW();
            g.method_25294(sbx1, g2.trackY(), sbx2, g2.trackY() + g2.trackH(), -2143270312);
            g.method_25294(sbx1, g2.thumbY(), sbx2, g2.thumbY() + g2.thumbH(), dragging ? -5767312 : hovered ? -5782017 : -7489537);
        }
    }

    /**
     * Units are pixels: bar 5 wide, no right inset, thumb at least 8 tall, content height as the
     * total and box height as the visible amount, so maxScroll equals maxScroll().
     */
    ShopScrollbarGeometry.Geometry scrollbar() { return ShopScrollbarGeometry.of(x, y, width, height, 5, 0, 8, contentHeight, height, offset); }
    int maxScroll() { return Math.max(0, contentHeight - height); }

    boolean scroll(double mouseX, double mouseY, double amount) {
        if (!contains(mouseX, mouseY)) return false;
        // One wheel step (amount 1.0) moves 20 px; a positive amount lowers the offset, which
        // scrolls toward the top.
        offset = Math.max(0, Math.min(maxScroll(), offset - (int) Math.round(amount * 20.0D))); return true;
    }

    boolean click(double mouseX, double mouseY) {
        ShopScrollbarGeometry.Geometry g = scrollbar(); if (!scrollbarContains(g, mouseX, mouseY)) return false;
        dragging = true;
        // A press on the thumb keeps the grab point, so a press 6 px below the thumb top gives
        // grabOffset 6; a press elsewhere on the track centres the thumb on the cursor.
        grabOffset = mouseY >= g.thumbY() && mouseY < g.thumbY() + g.thumbH()
                ? (int) mouseY - g.thumbY() : g.thumbH() / 2;
        drag(mouseY); return true;
    }

    boolean drag(double mouseY) {
        if (!dragging) return false;
        ShopScrollbarGeometry.Geometry g = scrollbar();
        // offsetForMouse treats its argument as the thumb centre, so adding half the thumb height
        // makes the thumb top follow mouseY minus grabOffset.
        offset = ShopScrollbarGeometry.offsetForMouse(g, mouseY - grabOffset + g.thumbH() / 2.0D);
        return true;
    }

    /**
     * Returns true only if a drag was active, so the caller can tell whether the release belonged
     * here.
     */
    boolean release() { boolean released = dragging; dragging = false; return released; }

    private boolean scrollbarContains(ShopScrollbarGeometry.Geometry g, double mouseX, double mouseY) {
        return g.visible() && mouseX >= g.trackX() - g.trackW() && mouseX < g.trackX() + g.trackW()
                && mouseY >= g.trackY() && mouseY < g.trackY() + g.trackH();
    }
    private boolean contains(double mouseX, double mouseY) {
        // The hit box is the outer area passed to draw, found by undoing the 8 px and 5 px insets.
        return mouseX >= x - 8 && mouseX < x + width + 8 && mouseY >= y - 5 && mouseY < y + height + 5;
    }
}
