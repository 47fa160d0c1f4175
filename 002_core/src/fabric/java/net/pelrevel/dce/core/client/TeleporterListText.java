/*
 * Measures and draws a list entry made of a name followed by a description, both wrapped to one
 * width at 12 px per line. height and draw share lines(), so the measured line count matches what
 * draw paints. A null or blank part takes no lines.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class TeleporterListText {
    private TeleporterListText() {
    }

    /**
     * Adds 14 px of padding to the line height and counts at least one line. A 1-line name with a
     * 2-line description gives 14 + 36 = 50, unless minimum is larger.
     */
    static int height(class_327 font, String name, String description, int width, int minimum) {
        int lines = lines(font, name, width).size() + lines(font, description, width).size();
        return Math.max(minimum, 14 + Math.max(1, lines) * 12);
    }

    static void draw(class_332 graphics, class_327 font, String name, String description,
            int x, int y, int width, int nameColor, int descriptionColor) {
        String[] values = {name, description};
        for (int part = 0; part < values.length; part++) {
            String text = values[part];
            int color = part == 0 ? nameColor : descriptionColor;
            // Each wrapped range is drawn on its own line, and y keeps advancing so the
            // description continues under the name.
            for (RichTextDrawSupport.LineRange line : lines(font, text, width)) {
                RichTextDrawSupport.drawRange(graphics, font, text, List.of(),
                        line.start(), line.end(), x, y, color);
                y += 12;
            }
        }
    }

    private static List<RichTextDrawSupport.LineRange> lines(class_327 font, String text, int width) {
        return text == null || text.isBlank() ? List.of()
                : RichTextDrawSupport.wrapRanges(font, text, List.of(), Math.max(1, width));
    }
}
