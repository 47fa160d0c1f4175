package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;

/**
 * Fits framed Badge Case overlays inside the editable Badge Case body.
 */
final class BadgeCaseFrame {
    record Rect(int x, int y, int width, int height) {}
    record Layout(Rect window, Rect viewport, int toolsY, boolean compact) {}

    /**
     * Returns the visual frame and the inset viewport that the interpreter may fill.
     */
    static Layout fit(int width, int height, JsonObject gui) {
        // Only these casebook frames use the compact, size-capped window.
        boolean compact = List.of("casebook_v1", "casebook_v2", "casebook_v3", "casebook_v4")
                .contains(BadgeCatalog.text(gui, "badgeCaseFrame"));
        // Compact windows are capped at 880x464 with at least 12px margin per side; others keep
        // 6px per side.
        int w = compact ? Math.min(880, width - 24) : width - 12;
        int h = compact ? Math.min(464, height - 24) : height - 12;
        int x = (width - w) / 2, y = (height - h) / 2;
        // The viewport is inset 18 left and right, 84 top and 20 bottom, and never smaller than
        // 1x1. Width 1000 and height 600, compact, gives window (60,68,880,464) and viewport
        // (78,152,844,360); the tools row sits 54 below the window top.
        return new Layout(new Rect(x, y, w, h), new Rect(x + 18, y + 84, Math.max(1, w - 36),
                Math.max(1, h - 104)), y + 54, compact);
    }

    private BadgeCaseFrame() {}
}
