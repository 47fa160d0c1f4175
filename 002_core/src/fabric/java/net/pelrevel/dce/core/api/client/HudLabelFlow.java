/*
 * Wraps and scales HUD label text into a given width, draws it, lays out a name/amount pair, and
 * pushes authored boxes down so grown labels don't overlap. measure is the shared step: it wraps
 * at the width divided by the scale and reports the scaled size. draw and pair both build on
 * measure. place takes the resulting heights and shifts the boxes in top-to-bottom, left-to-right
 * order.
 */
package net.pelrevel.dce.core.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/** Bounded automatic flow for quest and hotbar status labels. */
@Environment(EnvType.CLIENT)
public final class HudLabelFlow {
    private HudLabelFlow() {}

    @Environment(EnvType.CLIENT) public record Text(List<class_5481> lines, float scale, int width, int height) {
        public Text { lines = List.copyOf(lines); }
    }
    @Environment(EnvType.CLIENT) public record Box(int x, int y, int width, int height) {}
    @Environment(EnvType.CLIENT) public record Pair(int nameWidth, int amountX, int amountY, int amountWidth, int height) {}

    public static Text measure(class_327 font, String value, int width, float scale) {
        // A NaN, infinite, zero or negative scale falls back to 1.
        float s = Float.isFinite(scale) && scale > 0f ? scale : 1f;
        String text = value == null ? "" : value;
        // Wrapping happens in unscaled font units, e.g. width 100 at scale 2 wraps at 50; null or
        // empty text yields no lines and height 0.
        List<class_5481> lines = text.isEmpty() ? List.of() : font.method_1728(
                class_2561.method_43470(text), Math.max(1, (int) Math.floor(Math.max(1, width) / s)));
        int measured = 0; for (class_5481 line : lines) measured = Math.max(measured, (int) Math.ceil(font.method_30880(line) * s));
        // Each line counts 10 unscaled pixels, e.g. 3 lines at scale 1.5 give ceil(45) = 45.
        return new Text(lines, s, measured, (int) Math.ceil(lines.size() * 10 * s));
    }

    public static int draw(class_332 g, class_327 font, String value, int x, int y, int width,
                           float scale, int color, boolean shadow, String align) {
        Text text = measure(font, value, width, scale);
        // Translate and scale go on a pushed matrix that the finally block pops, so the transform
        // never leaks, even when drawing throws.
        g.method_51448().method_22903();
        try {
            g.method_51448().method_46416(x, y, 0f);
            g.method_51448().method_22905(text.scale, text.scale, 1f);
            float usable = Math.max(1, width) / text.scale;
            for (int i = 0; i < text.lines.size(); i++) {
                class_5481 line = text.lines.get(i);
                // Free space is computed in unscaled units, because the matrix already applies the
                // scale.
                float offset = Math.max(0f, usable - font.method_30880(line));
                // RIGHT uses all of the free space and CENTER half of it; any other value,
                // including null, draws left-aligned.
                float ox = "RIGHT".equalsIgnoreCase(align) ? offset
                        : "CENTER".equalsIgnoreCase(align) ? offset / 2f : 0f;
                g.method_51430(font, line, Math.round(ox), i * 10, color, shadow);
            }
            // Returns the scaled height from measure, so callers can stack the next label below
            // this one.
            return text.height;
        } finally { g.method_51448().method_22909(); }
    }

    public static Pair pair(class_327 font, String name, String amount, int width, float nameScale,
                            float amountScale, boolean showName, boolean showAmount) {
        int w = Math.max(1, width);
        // When the name is hidden, the amount gets the full width; if both are hidden, the height
        // is 0.
        if (!showName) return new Pair(w, 0, 0, w, showAmount ? measure(font, amount, w, amountScale).height : 0);
        if (!showAmount) return new Pair(w, 0, 0, w, measure(font, name, w, nameScale).height);
        int aw = (int) Math.ceil(font.method_1727(amount == null ? "" : amount) * amountScale);
        // The parts sit side by side when the width is at least 96, or when the scaled name plus
        // the amount plus an 8-pixel gap fits.
        boolean side = w >= 96 || font.method_1727(name == null ? "" : name) * nameScale + aw + 8 <= w;
        if (side) {
            // The amount column is at least 32 pixels (or its text width) but at most half the
            // width, e.g. w=120 and aw=20 give 32, so the name gets 80 and the amount starts at x
            // 88.
            int amountWidth = Math.min(Math.max(1, w / 2), Math.max(32, aw));
            int nameWidth = Math.max(1, w - amountWidth - 8);
            return new Pair(nameWidth, nameWidth + 8, 0, amountWidth,
                    Math.max(measure(font, name, nameWidth, nameScale).height,
                            measure(font, amount, amountWidth, amountScale).height));
        }
        // In stacked mode, the amount starts 2 pixels below the name's measured height.
        int first = measure(font, name, w, nameScale).height + 2;
        return new Pair(w, 0, first, w, first + measure(font, amount, w, amountScale).height);
    }

    public static List<Box> place(List<Box> authored, List<Integer> heights) {
        // Each authored box needs exactly one height.
        if (authored.size() != heights.size()) throw new IllegalArgumentException("HUD bounds/height count");
        List<Box> result = new ArrayList<>(authored);
        List<Integer> order = new ArrayList<>(); for (int i = 0; i < authored.size(); i++) order.add(i);
        // Boxes are processed by authored y, then x, so each box is placed after every box above
        // it.
        order.sort(Comparator.comparingInt((Integer i) -> authored.get(i).y).thenComparingInt(i -> authored.get(i).x));
        List<Integer> previous = new ArrayList<>();
        for (int index : order) {
            Box o = authored.get(index); int y = o.y;
            for (int before : previous) {
                Box a = authored.get(before), r = result.get(before);
                // An earlier box counts only if it lies wholly above this one and overlaps it
                // horizontally; this box then keeps its authored gap below that box's placed
                // bottom.
                if (o.y >= a.y + a.height && o.x < a.x + a.width && o.x + o.width > a.x)
                    y = Math.max(y, r.y + r.height + o.y - a.y - a.height);
            }
            // A box keeps at least its authored height even when its measured content is shorter.
            result.set(index, new Box(o.x, y, o.width, Math.max(o.height, heights.get(index))));
            previous.add(index);
        }
        return List.copyOf(result);
    }
}
