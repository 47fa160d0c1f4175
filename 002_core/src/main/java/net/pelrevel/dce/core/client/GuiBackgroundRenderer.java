/*
 * Fills a rectangle with a base ARGB colour, then overlays a procedural pattern for "wood",
 * "stone" or "metal". The material name is trimmed and lower-cased first, and any other name or
 * null leaves the plain fill. Pattern colours are the base RGB lightened or darkened per channel.
 * Their alpha is the base alpha scaled by a strength factor, so a translucent base gets
 * proportionally fainter detail.
 */
package net.pelrevel.dce.core.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class GuiBackgroundRenderer {
    private GuiBackgroundRenderer() {
    }

    static void drawMaterial(GuiGraphics graphics, int x, int y, int width, int height,
                             int baseArgb, String material) {
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, baseArgb);
        int alpha = (baseArgb >>> 24) & 0xff;
        int baseRgb = baseArgb & 0x00ffffff;
        String clean = material == null ? "none" : material.trim().toLowerCase(Locale.ROOT);
        switch (clean) {
            case "wood" -> drawWood(graphics, x, y, width, height, baseRgb, alpha);
            case "stone" -> drawStone(graphics, x, y, width, height, baseRgb, alpha);
            case "metal" -> drawMetal(graphics, x, y, width, height, baseRgb, alpha);
            default -> {
            }
        }
    }

    /**
     * Draws planks 24 pixels tall, each topped by a dark seam line. Grain strokes repeat every 64
     * pixels, and odd planks shift them 38 pixels left so the rows do not line up.
     */
    private static void drawWood(GuiGraphics graphics, int x, int y, int width, int height, int baseRgb, int alpha) {
        int plankH = 24;
        int seam = materialColor(shadeRgb(baseRgb, -44), alpha, 0.42);
        int grain = materialColor(shadeRgb(baseRgb, 32), alpha, 0.22);
        int darkGrain = materialColor(shadeRgb(baseRgb, -28), alpha, 0.18);
        for (int row = 0; row < height; row += plankH) {
            graphics.fill(x, y + row, x + width, y + row + 1, seam);
            int offset = (row / plankH) % 2 == 0 ? 0 : 38;
            for (int gx = -offset; gx < width; gx += 64) {
                // Jitters each stroke down by 0 to 4 pixels. For example, gx = 64 gives
                // floorMod(8, 5) = 3, and gx = -38 gives floorMod(-4, 5) = 1 because the division
                // truncates toward zero.
                int gy = y + row + 7 + Math.floorMod(gx / 8, 5);
                if (gy < y + height) {
                    // A negative gx starts the stroke left of the box, so its ends are clamped
                    // into the range 0 to width.
                    graphics.fill(x + Math.max(0, gx), gy, x + Math.min(width, gx + 42), gy + 1, grain);
                }
                if (gy + 9 < y + height) {
                    graphics.fill(x + Math.max(0, gx + 16), gy + 9, x + Math.min(width, gx + 55), gy + 10, darkGrain);
                }
            }
        }
    }

    /**
     * Lays out 58 by 28 stone blocks, with odd rows offset by half a block. Vertical seams are
     * drawn only for columns inside the box, and each block gets one light chip.
     */
    private static void drawStone(GuiGraphics graphics, int x, int y, int width, int height, int baseRgb, int alpha) {
        int blockH = 28;
        int blockW = 58;
        int seam = materialColor(shadeRgb(baseRgb, -38), alpha, 0.34);
        int chip = materialColor(shadeRgb(baseRgb, 34), alpha, 0.18);
        for (int row = 0; row < height; row += blockH) {
            int offset = (row / blockH) % 2 == 0 ? 0 : blockW / 2;
            graphics.fill(x, y + row, x + width, y + row + 1, seam);
            for (int col = -offset; col < width; col += blockW) {
                if (col >= 0) {
                    graphics.fill(x + col, y + row, x + col + 1, y + Math.min(height, row + blockH), seam);
                }
                // Places the chip 12 to 31 pixels into the block. For example, row 28 and col -29
                // give floorMod(-1, 20) = 19, so cx = x + 2.
                int cx = x + col + 12 + Math.floorMod(row + col, 20);
                int cy = y + row + 9;
                if (cx >= x && cx < x + width && cy < y + height) {
                    graphics.fill(cx, cy, Math.min(x + width, cx + 8), Math.min(y + height, cy + 2), chip);
                }
            }
        }
    }

    /**
     * Draws highlight and shadow line pairs every 32 pixels starting at row 10, plus vertical
     * shadow lines every 72 pixels starting at column 18.
     */
    private static void drawMetal(GuiGraphics graphics, int x, int y, int width, int height, int baseRgb, int alpha) {
        int line = materialColor(shadeRgb(baseRgb, 44), alpha, 0.24);
        int shadow = materialColor(shadeRgb(baseRgb, -36), alpha, 0.22);
        for (int row = 10; row < height; row += 32) {
            graphics.fill(x, y + row, x + width, y + row + 1, line);
            graphics.fill(x, y + row + 1, x + width, y + row + 2, shadow);
        }
        for (int col = 18; col < width; col += 72) {
            graphics.fill(x + col, y, x + col + 1, y + height, shadow);
        }
    }

    /**
     * Scales the base alpha by the strength and rounds the result. For example, a base alpha of
     * 255 with strength 0.42 gives 107.
     */
    private static int materialColor(int rgb, int baseAlpha, double strength) {
        int alpha = clamp((int) Math.round(baseAlpha * strength), 0, 255);
        return (alpha << 24) | (rgb & 0x00ffffff);
    }

    /**
     * Shifts each channel by delta and clamps it to the range 0 to 255. For example, 0x202A36 with
     * -44 gives 0x00000A.
     */
    private static int shadeRgb(int rgb, int delta) {
        int red = clamp(((rgb >> 16) & 0xff) + delta, 0, 255);
        int green = clamp(((rgb >> 8) & 0xff) + delta, 0, 255);
        int blue = clamp((rgb & 0xff) + delta, 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
