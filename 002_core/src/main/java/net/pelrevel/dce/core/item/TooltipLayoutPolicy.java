package net.pelrevel.dce.core.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Placement of tooltip elements on the tooltip maker's stage. Elements must not cover each
 * other, so a rect that overlaps one already placed is moved to the nearest free spot next to
 * the elements it would touch.
 */
public final class TooltipLayoutPolicy {
    private TooltipLayoutPolicy() {
    }

    public record Rect(int x, int y, int width, int height) {
        boolean overlaps(Rect other) {
            return (long) this.x < (long) other.x + other.width && (long) other.x < (long) this.x + this.width
                    && (long) this.y < (long) other.y + other.height && (long) other.y < (long) this.y + this.height;
        }
    }

    /**
     * The rect itself when it is free. Otherwise the candidate spots are the positions right,
     * below, left and above each placed rect (keeping the other coordinate), and of those that
     * lie inside the stage and touch nothing, the one closest to the wanted position wins. Null
     * when there is no such spot.
     */
    public static Rect place(Rect rect, List<Rect> placed, int stageWidth, int stageHeight) {
        if (rect == null) {
            return null;
        }
        List<Rect> others = placed == null ? List.of() : placed;
        if (fits(rect, others, stageWidth, stageHeight)) {
            return rect;
        }
        List<Rect> candidates = new ArrayList<>();
        for (Rect other : others) {
            candidates.add(new Rect(other.x() + other.width(), rect.y(), rect.width(), rect.height()));
            candidates.add(new Rect(rect.x(), other.y() + other.height(), rect.width(), rect.height()));
            candidates.add(new Rect(other.x() - rect.width(), rect.y(), rect.width(), rect.height()));
            candidates.add(new Rect(rect.x(), other.y() - rect.height(), rect.width(), rect.height()));
            candidates.add(new Rect(rect.x(), other.y(), rect.width(), rect.height()));
            candidates.add(new Rect(other.x(), rect.y(), rect.width(), rect.height()));
        }
        // Corner spots help where a rect is boxed in on two sides.
        int size = candidates.size();
        for (int left = 0; left < size; left++) {
            for (Rect other : others) {
                Rect base = candidates.get(left);
                candidates.add(new Rect(base.x(), other.y() + other.height(), rect.width(), rect.height()));
            }
        }
        Rect best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Rect candidate : candidates) {
            if (!fits(candidate, others, stageWidth, stageHeight)) {
                continue;
            }
            long distance = Math.abs((long) candidate.x() - rect.x()) + Math.abs((long) candidate.y() - rect.y());
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static boolean fits(Rect rect, List<Rect> others, int stageWidth, int stageHeight) {
        if (!TooltipWorkspacePolicy.contains(rect, stageWidth, stageHeight)) {
            return false;
        }
        for (Rect other : others) {
            if (other != null && rect.overlaps(other)) {
                return false;
            }
        }
        return true;
    }
}
