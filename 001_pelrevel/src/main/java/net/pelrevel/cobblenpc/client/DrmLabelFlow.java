/*
 * Static helpers for wrapped label text at 10 px per line. height measures and draw renders text
 * wrapped to a width, and draw returns the height it used. rows builds per-entry heights for a
 * list. clip and endClip must be called as a pair around drawing. scrollbar and dragScroll link a
 * LabelFlowLayout.Rows offset to a bar.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Wrapping label text, clipping and scroll helpers for the NPC Editor. */
final class DrmLabelFlow {
    private DrmLabelFlow() {}

    static int height(Font font, String value, int width) {
        return LabelFlowLayout.text(value, width, font::width).height();
    }

    /**
     * Counts the wrapped lines, at least one, so empty text still measures 10 px.
     */
    static int height(Font font, Component value, int width) {
        return Math.max(1, font.split(value, Math.max(1, width)).size()) * 10;
    }

    static int draw(GuiGraphics g, Font font, String value, int x, int y, int width, int color) {
        return draw(g, font, Component.literal(value == null ? "" : value), x, y, width, color);
    }

    static int draw(GuiGraphics g, Font font, Component value, int x, int y, int width, int color) {
        int top = y;
        for (FormattedCharSequence line : font.split(value, Math.max(1, width))) {
            DrmEditorUi.drawText(g, font, line, x, y, color);
            y += 10;
        }
        // Empty text still takes up one 10 px line.
        return Math.max(10, y - top);
    }

    static int drawCentered(
            GuiGraphics g, Font font, Component value, int x, int y, int width, int color) {
        int top = y;
        // Splitting with Integer.MAX_VALUE breaks only at explicit line breaks. drawFlowCaption
        // then fits each line into the width.
        for (FormattedCharSequence line : font.split(value, Integer.MAX_VALUE)) {
            DrmEditorUi.drawFlowCaption(g, font, line, x, y, width, true, color);
            y += 10;
        }
        return Math.max(10, y - top);
    }

    static <T> LabelFlowLayout.Rows rows(Font font, List<T> entries, int textWidth,
            int minimumHeight, int padding, Function<T, List<String>> text) {
        ArrayList<Integer> heights = new ArrayList<>();
        for (T entry : entries) {
            // Each entry's height is the padding plus 2 plus the wrapped height of each non-blank
            // string, and at least minimumHeight. For example, padding 4 with two one-line strings
            // gives 4 + 12 + 12 = 28.
            int h = padding;
            for (String value : text.apply(entry)) if (value != null && !value.isBlank())
                h += height(font, value, textWidth) + 2;
            heights.add(Math.max(minimumHeight, h));
        }
        return new LabelFlowLayout.Rows(heights, 2);
    }

    static void clip(GuiGraphics g, int x, int y, int width, int height) {
        // Scissor works in screen coordinates, so the box goes through the pose first. flush sends
        // the queued draws before the scissor is set.
        Matrix4f matrix = g.pose().last().pose();
        Vector3f min = matrix.transformPosition(new Vector3f(x, y, 0F));
        Vector3f max = matrix.transformPosition(new Vector3f(x + width, y + height, 0F));
        g.flush();
        g.enableScissor((int) Math.floor(min.x), (int) Math.floor(min.y),
                (int) Math.ceil(max.x), (int) Math.ceil(max.y));
    }

    static void endClip(GuiGraphics g) { DrmEditorUi.disableScissor(g); }

    static void scrollbar(GuiGraphics g, int x, int y, int width, int height,
            LabelFlowLayout.Rows rows, int scroll) {
        DrmEditorScrollBar.render(g, DrmEditorScrollBar.metrics(x, y, width, height,
                rows.totalHeight(), height, scroll));
    }

    static int dragScroll(double mouseY, int y, int height, LabelFlowLayout.Rows rows) {
        // Computes its own thumb height here: height squared over the total, at least 12 and at
        // most height. It then places the thumb centre on the pointer. For example, height 100 and
        // total 400 give a 25 px thumb; a pointer 50 px below y maps to (50 - 12.5) * maxScroll /
        // 75, clamped by Rows.
        int thumb = Math.min(height, Math.max(12, height * height / Math.max(1, rows.totalHeight())));
        return rows.clampScroll((int) Math.round((mouseY - y - thumb / 2D)
                * rows.maxScroll(height) / Math.max(1, height - thumb)), height);
    }
}
