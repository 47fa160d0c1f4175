/*
 * Draws and samples an RGB colour palette through a palette class's static methods, which are
 * looked up by reflection once when the class loads. If the lookup fails, draw returns false so
 * the caller can skip or replace the picture, and colorAt computes colours from a built-in palette
 * of its own.
 */
package net.pelrevel.cobblenpc.client;

import java.awt.Color;
import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphics;

final class DrmRgbPaletteBridge {
    private static Method draw;
    private static Method color;

    static {
        // Both methods are resolved, or both are left null after any failure.
        try {
            Class<?> type = Class.forName("net.pelrevel.dce.core.client.EditorRgbPalette");
            draw = type.getDeclaredMethod("draw", GuiGraphics.class, int.class, int.class, int.class, int.class);
            color = type.getDeclaredMethod("colorAt", int.class, int.class, int.class, int.class);
            draw.setAccessible(true);
            color.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            draw = null;
            color = null;
        }
    }

    /**
     * Returns true only when the reflective call completed.
     */
    static boolean draw(GuiGraphics context, int x, int y, int w, int h) {
        if (draw == null) {
            return false;
        }
        try {
            draw.invoke(null, context, x, y, w, h);
            return true;
        } catch (ReflectiveOperationException failure) {
            return false;
        }
    }

    /**
     * A failed reflective call falls through to the built-in palette instead of failing the
     * caller.
     */
    static int colorAt(int x, int y, int w, int h) {
        if (color != null) {
            try {
                return (int) color.invoke(null, x, y, w, h);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // Fallback palette: hue across, brightness down, grayscale strip at the bottom
        float horizontal = (float) Math.max(0, Math.min(w - 1, x)) / Math.max(1, w - 1);
        // The grey strip is max(12, h / 7) px tall; for h = 140 it is 20 px, starting at y = 120.
        int gray = Math.max(1, h - Math.max(12, h / 7));
        if (y >= gray) {
            // Shade runs from black at the left edge to white at the right.
            int shade = Math.round(horizontal * 255f);
            return (shade << 16) | (shade << 8) | shade;
        }
        float vertical = (float) Math.max(0, Math.min(gray - 1, y)) / Math.max(1, gray - 1);
        // Brightness drops from 1 at the top to 0.12 just above the grey strip. The mask clears
        // the alpha byte that HSBtoRGB sets.
        return Color.HSBtoRGB(horizontal, 1f, 1f - vertical * 0.88f) & 0x00FFFFFF;
    }
}
