/*
 * Tracks the widths of a three-column layout: resizable left and right panels around a center
 * area. Mouse drags on two 8-pixel rails turn into new panel widths. Call start on press, drag on
 * move and release on mouse up, and call fit after a resize.
 */
package net.pelrevel.cobblenpc.client;

final class BadgeEditorPanels {
    private int left = 216;
    private int right = 264;
    private int width = 960;
    private int drag;
    private int grab;

    void fit(int screen) {
        width = screen;
        left = clamp(left, 216, screen - right - 304);
        right = clamp(right, 240, screen - left - 304);
    }

    int leftWidth() { return left; }
    int rightWidth() { return right; }
    int leftRail() { return 28 + left; }
    int rightRail() { return rightX() - 12; }
    int centerX() { return leftRail() + 12; }
    int rightX() { return width - 24 - right; }
    int centerWidth() { return rightRail() - centerX() - 4; }

    boolean over(int rail, double x, double y, int height) {
        return x >= rail && x < rail + 8 && y >= 58 && y < height - 46;
    }

    boolean start(double x, double y, int height) {
        if (over(leftRail(), x, y, height)) drag = 1;
        else if (over(rightRail(), x, y, height)) drag = 2;
        else return false;
        grab = (int) x - (drag == 1 ? leftRail() : rightRail());
        return true;
    }

    boolean drag(double x) {
        if (drag == 0) return false;
        if (drag == 1) left = clamp((int) x - grab - 28, 216, width - right - 304);
        else right = clamp(width - 36 - (int) x + grab, 240, width - left - 304);
        return true;
    }

    boolean dragging(int rail) { return drag == rail; }
    boolean release() { boolean active = drag != 0; drag = 0; return active; }

    /**
     * When hi falls below lo, lo wins, so a narrow screen keeps the minimum panel widths even if
     * the center shrinks.
     */
    private static int clamp(int n, int lo, int hi) { return Math.max(lo, Math.min(n, Math.max(lo, hi))); }
}
