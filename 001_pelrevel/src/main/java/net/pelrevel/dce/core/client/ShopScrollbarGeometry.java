/*
 * Converts list bounds, a content total and a scroll offset into a Geometry record. offsetForMouse
 * maps a mouse Y back to an offset, treating the mouse as the thumb's centre.
 */
package net.pelrevel.dce.core.client;

/**
 * Pure track/thumb geometry computed from explicit list bounds.
 */
final class ShopScrollbarGeometry {
    private ShopScrollbarGeometry() {
    }

    record Geometry(int trackX, int trackY, int trackW, int trackH, int thumbY, int thumbH,
            int maxScroll, int travel) {
        boolean visible() {
            // Shows the bar only when there is something to scroll and the track has size.
            return maxScroll > 0 && trackW > 0 && trackH > 0;
        }

        boolean contains(double mouseX, double mouseY, int horizontalPadding) {
            int pad = Math.max(0, horizontalPadding);
            return visible()
                    && mouseX >= trackX - pad
                    && mouseX <= trackX + trackW + pad
                    && mouseY >= trackY
                    && mouseY <= trackY + trackH;
        }
    }

    static Geometry of(int listX, int listY, int listWidth, int listHeight,
            int barWidth, int rightInset, int minimumThumbHeight, int total, int visible, int scrollOffset) {
        // Keeps the bar between 2 pixels and the list width, and keeps the inset small enough that
        // the bar stays inside the list.
        int safeWidth = clamp(barWidth, 2, Math.max(2, listWidth));
        int safeInset = clamp(rightInset, 0, Math.max(0, listWidth - safeWidth));
        int trackX = listX + Math.max(0, listWidth - safeInset - safeWidth);
        int trackH = Math.max(0, listHeight);
        int maxScroll = Math.max(0, total - visible);
        // When nothing scrolls, the thumb fills the track and maxScroll is 0, so visible() is
        // false.
        if (trackH <= 0 || total <= visible || visible <= 0 || maxScroll <= 0) {
            return new Geometry(trackX, listY, safeWidth, trackH, listY, trackH, 0, 0);
        }
        int minThumb = clamp(minimumThumbHeight, 4, trackH);
        // Example: a track of 100 with 100 visible out of 400 gives a thumb of 25. The thumb stays
        // one pixel shorter than the track, so travel is at least 1.
        int thumbH = clamp(Math.max(minThumb, trackH * visible / Math.max(1, total)), 1, Math.max(1, trackH - 1));
        int travel = Math.max(0, trackH - thumbH);
        // Example: travel 75 with offset 150 of 300 puts the thumb at listY + 37.
        int thumbY = listY + (travel <= 0 ? 0 : travel * clamp(scrollOffset, 0, maxScroll) / maxScroll);
        return new Geometry(trackX, listY, safeWidth, trackH, thumbY, thumbH, maxScroll, travel);
    }

    static int offsetForMouse(Geometry geometry, double mouseY) {
        if (geometry == null || geometry.maxScroll() <= 0 || geometry.travel() <= 0) {
            return 0;
        }
        int relative = clamp((int) Math.round(mouseY) - geometry.trackY() - geometry.thumbH() / 2,
                0, geometry.travel());
        return clamp(Math.round((float) (relative * geometry.maxScroll()) / geometry.travel()),
                0, geometry.maxScroll());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
