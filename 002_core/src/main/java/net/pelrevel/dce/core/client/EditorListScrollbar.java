/*
 * Computes and draws a vertical scrollbar for a list measured in items rather than pixels. of maps
 * the item count, visible count and scroll index to a Geometry record with track, thumb, maximum
 * scroll and thumb travel. scrollFromMouse inverts that mapping during a drag, using the offset
 * from Geometry.grabOffset, and draw paints the result. A geometry with maxScroll 0 is invisible,
 * and scrollFromMouse, draw and the hit tests then do nothing or return 0 or false.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class EditorListScrollbar {
    private static final int TRACK_WIDTH = 4;
    private static final int MINIMUM_THUMB_HEIGHT = 12;

    private EditorListScrollbar() {}

    static Geometry of(int x, int y, int width, int height, int itemCount, int visibleCount, int scroll) {
        // Sits 2 pixels inside the right edge; a width under 6 pins the track at x.
        int trackX = x + Math.max(0, width - TRACK_WIDTH - 2);
        int trackY = y + 2;
        int trackHeight = Math.max(1, height - 4);
        // visibleCount is treated as at least 1. Example: 20 items with 5 visible gives maxScroll
        // 15.
        int maxScroll = Math.max(0, itemCount - Math.max(1, visibleCount));
        // When everything fits, maxScroll and travel are 0, so visible() is false.
        if (maxScroll <= 0) return new Geometry(trackX, trackY, TRACK_WIDTH, trackHeight,
                trackY, trackHeight, 0, 0);
        // Thumb height follows the visible share and is at least 12 but below the track height.
        // Example: a 96-pixel track with 5 of 20 items gives 24.
        int thumbHeight = clamp(Math.max(MINIMUM_THUMB_HEIGHT,
                trackHeight * Math.max(1, visibleCount) / Math.max(1, itemCount)), 1,
                Math.max(1, trackHeight - 1));
        // Travel is at least 1, which keeps the division in scrollFromMouse away from zero.
        int travel = Math.max(1, trackHeight - thumbHeight);
        // Example: travel 72, scroll 5, maxScroll 15 puts the thumb 24 below trackY; integer
        // division floors.
        int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / maxScroll;
        return new Geometry(trackX, trackY, TRACK_WIDTH, trackHeight,
                thumbY, thumbHeight, maxScroll, travel);
    }

    static int scrollFromMouse(Geometry geometry, double mouseY, int grabOffset) {
        if (geometry == null || !geometry.visible()) return 0;
        // Clamping keeps an offset taken from an older geometry from pushing the thumb outside
        // itself.
        int safeOffset = clamp(grabOffset, 0, geometry.thumbHeight());
        int relative = clamp((int) Math.round(mouseY) - geometry.y() - safeOffset,
                0, geometry.travel());
        // Example: relative 24 with maxScroll 15 and travel 72 gives 360/72 = 5.0, which rounds to
        // 5.
        return clamp(Math.round((float) (relative * geometry.maxScroll()) / geometry.travel()),
                0, geometry.maxScroll());
    }

    static void draw(GuiGraphics graphics, Geometry geometry, boolean dragging) {
        if (geometry == null || !geometry.visible()) return;
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, geometry.x(), geometry.y(),
                geometry.width(), geometry.height(), geometry.thumbY(), geometry.thumbHeight(),
                true, dragging)) return;

        // Fallback drawing, used only when the skin renderer declines: a translucent track, then a
        // thumb that changes colour while dragging.
        graphics.fill(geometry.x(), geometry.y(), geometry.x() + geometry.width(),
                geometry.y() + geometry.height(), 0x66111820);
        graphics.fill(geometry.x(), geometry.thumbY(), geometry.x() + geometry.width(),
                geometry.thumbY() + geometry.thumbHeight(), dragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Environment(EnvType.CLIENT)
    record Geometry(int x, int y, int width, int height, int thumbY, int thumbHeight,
                    int maxScroll, int travel) {
        boolean visible() {
            return maxScroll > 0 && width > 0 && height > 0;
        }

        boolean contains(double mouseX, double mouseY) {
            // Grant a small horizontal grab margin because the rendered track is only four pixels wide.
            return visible() && mouseX >= x - 6 && mouseX <= x + width + 6
                    && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Both ends are inclusive, and the horizontal position is not checked.
         */
        boolean thumbContains(double mouseY) {
            return visible() && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }

        int grabOffset(double mouseY) {
            // A press on the track outside the thumb returns half the thumb height, so the thumb
            // centres on the pointer. Example: thumbHeight 24 gives 12.
            return thumbContains(mouseY) ? clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight)
                    : thumbHeight / 2;
        }
    }
}
