/*
 * Holds the layout of a timeline widget and converts between ticks and x pixels on its track, plus
 * hit tests for the ruler, the playhead and range handles. Durations below 1 are treated as 1, and
 * ticks are clamped to the range from 0 to the duration, so positions never leave the track.
 */
package net.pelrevel.cobblenpc;

public record BattlePresentationTimelineGeometry(
        int labelX,
        int labelWidth,
        int trackX,
        int trackWidth,
        int rulerY,
        int rulerHeight,
        int rowsY,
        int rowHeight,
        int scrollX
) {
    /**
     * With trackX 100, trackWidth 200 and duration 40, tick 10 maps to 100 + round(10 * 200 / 40)
     * = 150.
     */
    public int tickToX(float tick, int duration) {
        int safeDuration = Math.max(1, duration);
        float safeTick = clamp(tick, 0.0F, safeDuration);
        return trackX + Math.round(safeTick * trackWidth / safeDuration);
    }

    /**
     * This is the inverse of tickToX without rounding, with trackWidth floored at 1. With the same
     * layout, x 150 gives tick 10.0.
     */
    public float xToTickExact(double x, int duration) {
        int safeDuration = Math.max(1, duration);
        return clamp((float) (x - trackX) * safeDuration / Math.max(1, trackWidth),
                0.0F, safeDuration);
    }

    public int xToTick(double x, int duration) {
        return Math.round(xToTickExact(x, duration));
    }

    public boolean containsRuler(double x, double y) {
        // Allows 7 pixels of slack past either end of the track and 6 pixels above the ruler, so
        // the ends stay easy to grab.
        return x >= trackX - 7 && x < trackX + trackWidth + 7
                && y >= rulerY - 6 && y < rulerY + rulerHeight;
    }

    public boolean containsPlayhead(double x, double y, float playheadTick, int duration, int rowsBottom) {
        int playheadX = tickToX(playheadTick, duration);
        // A hit is within 7 pixels of the playhead's x and runs from just above the ruler down to
        // rowsBottom, which the caller supplies.
        return Math.abs(x - playheadX) <= 7.0 && y >= rulerY - 6 && y < rowsBottom;
    }

    public RangeHandle rangeHandleAt(double x, double y, int barY,
            int startTick, int endTick, int duration) {
        return rangeHandleAt(x, y, barY, rowHeight, startTick, endTick, duration);
    }

    public RangeHandle rangeHandleAt(double x, double y, int barY, int visualRowHeight,
            int startTick, int endTick, int duration) {
        // The hit band skips the bar's top pixel and its bottom 3 pixels.
        if (y < barY + 1 || y >= barY + visualRowHeight - 3) {
            return RangeHandle.NONE;
        }
        int startX = tickToX(startTick, duration);
        int endX = tickToX(endTick, duration);
        boolean nearStart = Math.abs(x - startX) <= 6.0;
        boolean nearEnd = Math.abs(x - endX) <= 6.0;
        // On short ranges both handles can sit within 6 pixels, so the nearer one wins and ties go
        // to START. With startX 150, endX 154 and x 153, END is chosen.
        if (nearStart && nearEnd) {
            return Math.abs(x - startX) <= Math.abs(x - endX) ? RangeHandle.START : RangeHandle.END;
        }
        if (nearStart) {
            return RangeHandle.START;
        }
        if (nearEnd) {
            return RangeHandle.END;
        }
        return RangeHandle.NONE;
    }

    public enum RangeHandle {
        NONE,
        START,
        END
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
