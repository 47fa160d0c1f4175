/*
 * Decides where native tooltip content goes among authored layout boxes. anchor picks the starting
 * column: the topmost, then leftmost, box flagged as an empty section, or else a full-width strip
 * below the lowest non-background box. place then pushes that strip down past overlapping
 * foreground boxes until nothing overlaps, and reports the total height needed. hasTitle tells
 * whether authored JSON elements already show the item name.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.item.TooltipJson;

@Environment(EnvType.CLIENT)
final class TooltipNativeLayoutPolicy {
    @Environment(EnvType.CLIENT)
    record Box(int x, int y, int width, int height, boolean emptySection, boolean background) {
        int bottom() { return y + height; }
    }

    @Environment(EnvType.CLIENT)
    record Anchor(int x, int y, int width) {}

    @Environment(EnvType.CLIENT)
    record Placement(int x, int y, int width, int height, int contentHeight) {}

    private TooltipNativeLayoutPolicy() {}

    /**
     * True when the text of any tooltip_text element, or either side of a tooltip_pair, contains
     * the {item_name} placeholder; other element types are not checked.
     */
    static boolean hasTitle(List<JsonObject> elements) {
        return elements.stream().anyMatch(element -> {
            String type = TooltipJson.string(element, "type", "");
            return (type.equals("tooltip_text") && TooltipJson.string(element, "text", "").contains("{item_name}"))
                || (type.equals("tooltip_pair") && (TooltipJson.string(element, "left", "").contains("{item_name}")
                || TooltipJson.string(element, "right", "").contains("{item_name}")));
        });
    }

    static Anchor anchor(List<Box> boxes, int width) {
        Box first = boxes.stream().filter(Box::emptySection)
                .min(Comparator.comparingInt(Box::y).thenComparingInt(Box::x)).orElse(null);
        if (first != null) return new Anchor(first.x(), first.y(), first.width());
        // Without an empty section, content starts 4 below the lowest non-background box, with a
        // 10-pixel margin on each side. With no such boxes bottom defaults to 6, so an empty list
        // and width 200 give Anchor(10, 10, 180).
        int bottom = boxes.stream().filter(box -> !box.background()).mapToInt(Box::bottom).max().orElse(6);
        return new Anchor(10, bottom + 4, Math.max(1, width - 20));
    }

    /**
     * Repeats passes over the boxes until a whole pass moves nothing, because moving below one box
     * can create an overlap with another. Only y changes; x and width stay at the anchor's. Ranges
     * are half-open, so boxes that merely touch do not overlap.
     */
    static Placement place(Anchor anchor, List<Box> boxes, int height, int authoredHeight) {
        int y = anchor.y();
        boolean moved;
        do {
            moved = false;
            for (Box box : boxes) {
                if (box.emptySection() || box.background()) continue;
                if (anchor.x() < box.x() + box.width() && anchor.x() + anchor.width() > box.x()
                        && y < box.bottom() && y + height > box.y()) {
                    // A hit moves the top 4 below that box's bottom; y only ever increases past a
                    // box's bottom, so the loop ends.
                    y = box.bottom() + 4;
                    moved = true;
                }
            }
        } while (moved);
        // The last field is the total tooltip height: the authored height or the content bottom
        // plus 10, whichever is larger. For example, y 40, height 30 and authored 60 give 80.
        return new Placement(anchor.x(), y, anchor.width(), height,
                Math.max(authoredHeight, y + height + 10));
    }
}
