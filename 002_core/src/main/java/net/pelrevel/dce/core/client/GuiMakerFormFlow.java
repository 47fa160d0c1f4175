/*
 * Reflows a vertical form whose parts may render taller than their nominal height. layout sorts
 * the parts by y, merges parts whose nominal spans overlap into blocks, and records for each block
 * how far the content below it must move. Layout.at then maps any original y to its shifted y
 * using those block records.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class GuiMakerFormFlow {
    @Environment(EnvType.CLIENT)
    record Part(int y, int nominal, int measured) {}

    @Environment(EnvType.CLIENT)
    record Shift(int top, int bottom, int before, int after) {}

    @Environment(EnvType.CLIENT)
    record Layout(List<Shift> shifts, int bottom) {
        /**
         * Walks the blocks from top to bottom. A y above the next block keeps the shift built up
         * so far, a y inside a block gets that block's starting shift, and a y past a block picks
         * up its growth.
         */
        int at(int y) {
            int delta = 0;
            for (Shift shift : shifts) {
                if (y < shift.top()) break;
                if (y < shift.bottom()) return y + shift.before();
                delta = shift.after();
            }
            return y + delta;
        }
    }

    static Layout layout(List<Part> input) {
        ArrayList<Part> parts = new ArrayList<>(input);
        parts.sort(Comparator.comparingInt(Part::y));
        ArrayList<Shift> shifts = new ArrayList<>();
        int delta = 0;
        int bottom = 0;
        int i = 0;
        while (i < parts.size()) {
            int first = i;
            int top = parts.get(i).y();
            // A nominal height of 0 or less still spans one row, so every part opens a block of at
            // least height 1.
            int oldBottom = top + Math.max(1, parts.get(i).nominal());
            i++;
            // Group parts whose nominal spans overlap into one block.
            while (i < parts.size() && parts.get(i).y() < oldBottom) {
                oldBottom = Math.max(oldBottom, parts.get(i).y() + Math.max(1, parts.get(i).nominal()));
                i++;
            }
            // Starts from the nominal bottom, so a part measured shorter than nominal never pulls
            // later content upward.
            int newBottom = oldBottom;
            for (int j = first; j < i; j++) {
                Part part = parts.get(j);
                newBottom = Math.max(newBottom, part.y() + part.measured());
            }
            int before = delta;
            // Example: parts (y 0, nominal 10, measured 20) and (y 15, nominal 5, measured 5) form
            // two blocks. The first grows by 10, so the second starts with before 10; at(17)
            // returns 27 and bottom is 30.
            delta += newBottom - oldBottom;
            shifts.add(new Shift(top, oldBottom, before, delta));
            bottom = Math.max(bottom, newBottom + before);
        }
        return new Layout(List.copyOf(shifts), bottom);
    }
}
