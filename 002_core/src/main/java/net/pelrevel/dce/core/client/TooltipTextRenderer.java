/*
 * Draws scaled tooltip text clipped to a box, either as one line or wrapped, and draws a
 * left/right pair on a single line. Both work in logical units: the box is divided by the
 * TooltipTextScale factor, text is laid out there, and the pose scale maps it back to screen size.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.item.TooltipTextScale;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
final class TooltipTextRenderer {
    private TooltipTextRenderer() {}

    static void draw(GuiGraphics graphics, Font font, Component text,
            int x, int y, int width, int height, int percent, int lineHeight, boolean wrap) {
        // Nothing renders into zero or negative capacity.
        if (width <= 0 || height <= 0 || text == null) return;
        int logicalWidth = TooltipTextScale.logicalExtent(width, percent);
        // The logical height limits the rows; each row needs 9 logical pixels.
        int logicalHeight = (int) Math.floor((double) height / TooltipTextScale.factor(percent));
        // Rows are at least 10 logical pixels apart.
        int step = Math.max(10, lineHeight);
        GuiPoseScissor.push(graphics, x, y, width, height);
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0.0f);
            float scale = TooltipTextScale.factor(percent);
            graphics.pose().scale(scale, scale, 1.0f);
            int rowY = 0;
            for (FormattedCharSequence line : font.split(text, logicalWidth)) {
                // Stops before a row that would reach past the bottom of the box.
                if (rowY + 9 > logicalHeight) break;
                graphics.drawString(font, line, 0, rowY, 0xFFFFFFFF);
                // Without wrap, only the first split line is drawn.
                if (!wrap) break;
                rowY += step;
            }
        } finally {
            // Flushing before the scissor is disabled keeps the batched text clipped.
            graphics.flush();
            graphics.pose().popPose();
            graphics.disableScissor();
        }
    }

    /**
     * The gap is scaled, the right side gets its own scaled width up to half of what remains, and
     * the left takes the rest. For example, width 100, gap 4 at scale 1 and right text 30 wide
     * give right 30 and left 66.
     */
    static void pair(GuiGraphics graphics, Font font, Component left, Component right,
            int x, int y, int width, int height, int percent, int gap) {
        float scale = TooltipTextScale.factor(percent);
        int safeGap = Math.min(width, (int) Math.ceil(Math.max(0, gap) * scale));
        int rightWidth = Math.min(Math.max(0, (width - safeGap) / 2),
                (int) Math.ceil(font.width(right) * scale));
        int leftWidth = Math.max(0, width - safeGap - rightWidth);
        draw(graphics, font, left, x, y, leftWidth, height, percent, 10, false);
        if (rightWidth <= 0) return;
        List<FormattedCharSequence> lines = font.split(right, TooltipTextScale.logicalExtent(rightWidth, percent));
        if (lines.isEmpty()) return;
        // The right text is right-aligned using its first line's width, so it ends at x + width.
        int renderedWidth = Math.min(rightWidth,
                (int) Math.ceil(font.width(lines.get(0)) * scale));
        draw(graphics, font, right, x + width - renderedWidth, y, renderedWidth, height, percent, 10, false);
    }
}
