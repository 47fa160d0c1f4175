/*
 * Draws a pane splitter bar. The bar gets a translucent fill while hovered or dragged, a divider
 * line through its centre from the skin renderer, and three short grip lines when long enough.
 * Colours change by state, and dragging takes precedence over hovering.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class EditorResizeBarUi {
    private EditorResizeBarUi() {
    }

    public static void draw(class_332 g, int x, int y, int w, int h, boolean horizontal, boolean hovered, boolean dragging) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int line = dragging ? 0xFFA7FF70 : hovered ? 0xFF8DB7FF : 0xFF6A788A;
        if (hovered || dragging) {
            g.method_25294(x, y, x + w, y + h, dragging ? 0x26A7FF70 : 0x1F8DB7FF);
        }
        int cx = x + w / 2;
        int cy = y + h / 2;
        if (horizontal) {
            DrmUiSkinRenderer.drawClientDivider(g, x, cy, w, line);
        } else {
            DrmUiSkinRenderer.drawClientVerticalDivider(g, cx, y, h, line);
        }

        int length = horizontal ? w : h;
        // Bars shorter than 10 px along their length show only the divider.
        if (length < 10) {
            return;
        }
        // Three short grip lines across the centre of the bar.
        int half = Math.min(8, (length - 2) / 2);
        int span = horizontal ? h : w;
        int spacing = Math.min(2, (span - 1) / 2);
        for (int offset : new int[]{-spacing, 0, spacing}) {
            if (horizontal) {
                g.method_25294(cx - half, cy + offset, cx + half, cy + offset + 1, line);
            } else {
                g.method_25294(cx + offset, cy - half, cx + offset + 1, cy + half, line);
            }
        }
    }
}
