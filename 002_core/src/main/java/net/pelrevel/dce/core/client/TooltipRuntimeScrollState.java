/*
 * Holds the on-screen viewport for a tooltip and the scroll position inside it. fit computes a
 * scaled rectangle next to the mouse and clamps it to the screen. show keeps the current view
 * while the key, the screen size and mouse proximity stay the same; otherwise it refits and resets
 * scroll. wheel, press, drag and release change scroll through the View's scrollbar geometry, and
 * keepAlive decides when the mouse has left both the tooltip and the path to it.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class TooltipRuntimeScrollState {
    @Environment(EnvType.CLIENT)
    record View(int x, int y, int contentPixels, int heightPixels, int logicalHeight, int contentHeight, double scale, int barWidth) {
        int width() { return contentPixels + barWidth; }
        /**
         * Scroll range in logical units; zero when all content fits.
         */
        int maxScroll() { return Math.max(0, contentHeight - logicalHeight); }
        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + width() && my < y + heightPixels;
        }
        boolean trackContains(double mx, double my) {
            // The track is the strip to the right of the content, active only when there is
            // something to scroll.
            return maxScroll() > 0 && contains(mx, my) && mx >= x + contentPixels;
        }
        TooltipCanvasScrollPolicy.Scrollbar bar(int scroll) {
            // Thumb length follows the visible fraction, at least 14 and at most the track. For
            // example, a 200 track with 100 of 400 visible gives 50.
            int thumb = Math.min(heightPixels,
                    Math.max(14, (int) Math.round(heightPixels * logicalHeight / (double) contentHeight)));
            // Scroll is clamped first. Thumb 50 on a 200 track at scroll 150 of 300 gives offset
            // round(150 * 150 / 300) = 75.
            int offset = maxScroll() == 0 ? 0 : (int) Math.round(
                    (heightPixels - thumb) * Math.max(0, Math.min(maxScroll(), scroll)) / (double) maxScroll());
            return new TooltipCanvasScrollPolicy.Scrollbar(y, heightPixels, y + offset, thumb, maxScroll());
        }
    }

    private View view;
    private String key = "";
    private int ownerX, ownerY, screenWidth, screenHeight, scroll, grab;
    private boolean dragging;

    static View fit(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height) {
        // Padding is 8, or a quarter of the smaller screen side when that is less, so very small
        // screens keep room for content.
        int pad = Math.min(8, Math.max(0, Math.min(screenWidth, screenHeight) / 4));
        int availableWidth = Math.max(1, screenWidth - pad * 2);
        int barWidth = Math.min(12, Math.max(0, availableWidth - 1));
        // Scale only shrinks: content wider than the space left after the scrollbar is reduced to
        // fit.
        double scale = Math.min(1.0, Math.max(1, availableWidth - barWidth) / (double) Math.max(1, width));
        // The padded screen height is converted back to logical units and capped at the content
        // height.
        int visibleHeight = Math.max(1, Math.min(height, (int) Math.floor(Math.max(1, screenHeight - pad * 2) / scale)));
        int pixelsW = Math.max(1, (int) Math.ceil(width * scale));
        int pixelsH = Math.max(1, (int) Math.ceil(visibleHeight * scale));
        // Space for the bar is reserved only when content is cut off.
        int bar = visibleHeight < height ? barWidth : 0;
        // The view prefers 12 right of the mouse, flips to the left if that overflows, and is then
        // clamped into the padded screen.
        int x = mouseX + 12;
        if (x + pixelsW + bar > screenWidth - pad) x = mouseX - 12 - pixelsW - bar;
        x = Math.max(pad, Math.min(screenWidth - pad - pixelsW - bar, x));
        int y = Math.max(pad, Math.min(screenHeight - pad - pixelsH, mouseY - 12));
        return new View(x, y, pixelsW, pixelsH, visibleHeight, height, scale, bar);
    }

    /**
     * Refits and zeroes scroll and dragging when there is no view, the key or screen size changed,
     * or the mouse left the kept-alive area. Otherwise it returns the existing view even if width
     * and height now differ.
     */
    View show(String nextKey, int sw, int sh, int mx, int my, int width, int height) {
        if (view == null || !key.equals(nextKey) || sw != screenWidth || sh != screenHeight
                || !keepAlive(mx, my)) {
            key = nextKey; ownerX = mx; ownerY = my; screenWidth = sw; screenHeight = sh;
            view = fit(sw, sh, mx, my, width, height); scroll = 0; dragging = false;
        }
        return view;
    }

    boolean keepAlive(double mx, double my) {
        if (view == null) return false;
        if (dragging || view.contains(mx, my)) return true;
        // Grace area around the owner position and the horizontal corridor towards the tooltip.
        if (Math.abs(mx - ownerX) <= 10.0 && Math.abs(my - ownerY) <= 10.0) return true;
        // Within 10 of the owner's row, anywhere horizontally between the owner and the far side
        // of the view, so moving the mouse across to the tooltip does not drop it.
        return Math.abs(my - ownerY) <= 10.0
                && mx >= Math.min(ownerX, view.x()) && mx <= Math.max(ownerX, view.x() + view.width());
    }

    boolean wheel(double mx, double my, double delta) {
        if (view == null || view.maxScroll() == 0 || !keepAlive(mx, my) || delta == 0.0
                || !Double.isFinite(delta)) return false;
        // One unit of delta moves an eighth of the visible height, held between 12 and 48 logical
        // units; any nonzero delta moves at least 1.
        int step = Math.max(12, Math.min(48, view.logicalHeight() / 8));
        double distance = Math.copySign(Math.max(1.0, Math.abs(delta) * step), delta);
        // A positive delta lowers scroll, toward the top; the result is clamped to 0..maxScroll.
        scroll = (int) Math.round(Math.max(0.0, Math.min(view.maxScroll(), scroll - distance)));
        return true;
    }

    boolean press(double mx, double my) {
        if (view == null || !view.trackContains(mx, my)) return false;
        // grab is taken from the scrollbar at the current scroll before dragging starts, and
        // drag(my) then applies the press position at once.
        grab = view.bar(scroll).grabOffset(my);
        dragging = true;
        drag(my);
        return true;
    }

    void drag(double my) {
        // Does nothing unless a press started a drag; the scrollbar maps mouse y and grab to a
        // scroll value.
        if (dragging && view != null) scroll = view.bar(scroll).scrollFromMouse(my, grab);
    }

    void release() { dragging = false; }
    boolean dragging() { return dragging; }
    boolean matchesScreen(int width, int height) {
        return view != null && screenWidth == width && screenHeight == height;
    }
    int scroll() { return scroll; }
    View view() { return view; }
    /**
     * Screen size and owner position are left as they were; a null view alone makes show refit and
     * matchesScreen fail.
     */
    void clear() { view = null; key = ""; scroll = 0; dragging = false; }
}
