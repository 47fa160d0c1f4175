package net.pelrevel.dce.core.client;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The color field the editors' pickers show: hue runs left to right and brightness falls from top
 * to bottom, with a strip of grays along the bottom. Drawing and picking use the same mapping, so
 * the color under the cursor is the one picked. The add-on reaches this class by name for its own
 * pickers and falls back to the same mapping when core is absent.
 */
@Environment(EnvType.CLIENT)
public final class EditorRgbPalette {
    /** The field is filled in cells of this size; finer cells cost fills without a visible gain. */
    private static final int CELL = 2;

    private EditorRgbPalette() {
    }

    public static void draw(GuiGraphics graphics, int x, int y, int width, int height) {
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        for (int cy = 0; cy < height; cy += CELL) {
            for (int cx = 0; cx < width; cx += CELL) {
                graphics.fill(x + cx, y + cy, x + Math.min(width, cx + CELL), y + Math.min(height, cy + CELL),
                        0xFF000000 | colorAt(cx, cy, width, height));
            }
        }
    }

    /**
     * The 0xRRGGBB color at a point of a width x height field, the point clamped into it. The gray
     * strip is max(12, height / 7) tall: with height 140 the grays start at y 120. Brightness runs
     * from 1 at the top to 0.12 just above the strip, so the darkest row is still tinted.
     */
    public static int colorAt(int x, int y, int width, int height) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        float horizontal = (float) Math.max(0, Math.min(w - 1, x)) / Math.max(1, w - 1);
        int grayTop = Math.max(1, h - Math.max(12, h / 7));
        if (y >= grayTop) {
            int shade = Math.round(horizontal * 255.0F);
            return shade << 16 | shade << 8 | shade;
        }
        float vertical = (float) Math.max(0, Math.min(grayTop - 1, y)) / Math.max(1, grayTop - 1);
        return Color.HSBtoRGB(horizontal, 1.0F, 1.0F - vertical * 0.88F) & 0xFFFFFF;
    }

    public static String hex(int rgb) {
        return HexColorCode.formatRgb(rgb);
    }

    /**
     * Dark text over light swatches, white over dark ones, by weighted brightness: #A7FF70 gives
     * about 212 and dark text, #0000FF gives 29 and white.
     */
    public static int readableTextColor(int rgb) {
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        int luminance = (int) (0.299F * r + 0.587F * g + 0.114F * b);
        return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
    }
}
