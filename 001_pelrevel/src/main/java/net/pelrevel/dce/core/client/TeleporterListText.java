/*
 * Wraps a title and a detail string to a width and draws them as 12-pixel lines, title first.
 * height sizes a row from the same wrapping, so the row height matches the drawn text.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Wrapped title and detail text for Teleporter list rows. */
final class TeleporterListText {
    private TeleporterListText() {
    }

    /**
     * Line count times 12 plus 14, counting at least one line and never returning less than
     * minimumHeight; two title lines and one detail line give 50.
     */
    static int height(Font font, String title, String detail, int width, int minimumHeight) {
        int lines = lines(font, title, width).size() + lines(font, detail, width).size();
        return Math.max(minimumHeight, 14 + Math.max(1, lines) * 12);
    }

    static void draw(GuiGraphics graphics, Font font, String title, String detail, int x, int y,
                     int width, int titleColor, int detailColor) {
        String[] values = {title, detail};
        int lineY = y;
        for (int index = 0; index < values.length; index++) {
            String text = values[index];
            int color = index == 0 ? titleColor : detailColor;
            // Null or blank sections produce no lines and so take up no vertical space.
            for (RichTextDrawSupport.LineRange line : lines(font, text, width)) {
                RichTextDrawSupport.drawRange(graphics, font, text, List.of(), line.start(), line.end(), x,
                        lineY, color);
                lineY += 12;
            }
        }
    }

    private static List<RichTextDrawSupport.LineRange> lines(Font font, String text, int width) {
        return text == null || text.isBlank() ? List.of()
                : RichTextDrawSupport.wrapRanges(font, text, List.of(), Math.max(1, width));
    }
}
