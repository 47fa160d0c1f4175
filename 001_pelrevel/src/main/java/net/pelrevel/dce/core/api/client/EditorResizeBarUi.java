/*
 * Draws a drag handle for resizing editor panes: a divider line through the bar's middle plus a
 * three-stroke grip, coloured by state, with active taking priority over hovered.
 */
package net.pelrevel.dce.core.api.client;

import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;

public final class EditorResizeBarUi {
    private EditorResizeBarUi() {
    }

    public static void draw(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean horizontal,
            boolean hovered,
            boolean active) {
        // Empty or negative sizes draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        int color = active ? 0xFFA7FF70 : hovered ? 0xFF8DB7FF : 0xFF6A788A;
        if (hovered || active) {
            graphics.fill(x, y, x + width, y + height, active ? 0x26A7FF70 : 0x1F8DB7FF);
        }
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        if (horizontal) {
            DrmUiSkinRenderer.drawClientDivider(graphics, x, centerY, width, color);
        } else {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, centerX, y, height, color);
        }
        int axisLength = horizontal ? width : height;
        // Bars shorter than 10 pixels along their axis get no grip.
        if (axisLength < 10) {
            return;
        }
        // Strokes are at most 16 pixels long and gripSpan apart. A horizontal bar 100 wide and 6
        // tall gives gripHalf 8 and gripSpan min(2, 5 / 2) = 2, so 16-pixel strokes land at
        // centerY - 2, centerY and centerY + 2. A bar 1 or 2 pixels thick gets gripSpan 0, and all
        // three strokes share one row.
        int gripHalf = Math.min(8, (axisLength - 2) / 2);
        int gripSpan = Math.min(2, ((horizontal ? height : width) - 1) / 2);
        for (int offset : new int[] { -gripSpan, 0, gripSpan }) {
            if (horizontal) {
                graphics.fill(centerX - gripHalf, centerY + offset, centerX + gripHalf,
                        centerY + offset + 1, color);
            } else {
                graphics.fill(centerX + offset, centerY - gripHalf, centerX + offset + 1,
                        centerY + gripHalf, color);
            }
        }
    }
}
