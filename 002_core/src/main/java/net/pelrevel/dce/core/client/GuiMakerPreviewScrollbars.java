/*
 * Tracks scrollbars drawn inside transformed preview graphics and turns mouse input into per-key
 * scroll offsets. record is called while drawing and stores the geometry, the content box and the
 * inverse of the current pose, so later screen coordinates can be mapped back into drawing space.
 * beginFrame must run first each frame, because only entries recorded since then receive clicks
 * and wheel events. Drag state lives on each entry and is set by clicked, moved by dragged and
 * cleared by released.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
final class GuiMakerPreviewScrollbars {
    @Environment(EnvType.CLIENT)
    private static final class Entry {
        /**
         * Inverse of the pose captured at record time; it stays as it was until the key is
         * recorded again.
         */
        final Matrix4f inverse = new Matrix4f();
        ShopScrollbarGeometry.Geometry geometry;
        int x;
        int y;
        int w;
        int h;
        /**
         * Current scroll position, kept within 0 to maxScroll wherever this class writes it.
         */
        int offset;
        /**
         * Distance from the thumb's top to the pointer, kept so that dragging does not make the
         * thumb jump.
         */
        int grab;
        boolean dragging;

        // Maps screen coordinates back into the space the scrollbar was drawn in.
        Vector4f point(double x, double y) {
            return this.inverse.transform(new Vector4f((float) x, (float) y, 0.0F, 1.0F));
        }
    }

    private final Map<Object, Entry> entries = new LinkedHashMap<>();
    private final List<Entry> active = new ArrayList<>();

    void beginFrame() {
        this.active.clear();
    }

    /**
     * Asking for an unknown key creates an entry with offset 0 that is not dragging.
     */
    int offset(Object key) {
        return this.entries.computeIfAbsent(key, k -> new Entry()).offset;
    }

    boolean dragging(Object key) {
        return this.entries.computeIfAbsent(key, k -> new Entry()).dragging;
    }

    void record(GuiGraphics graphics, Object key, ShopScrollbarGeometry.Geometry geometry,
                int x, int y, int w, int h) {
        Entry entry = this.entries.computeIfAbsent(key, k -> new Entry());
        entry.geometry = geometry;
        entry.inverse.set(graphics.pose().last().pose()).invert();
        entry.x = x;
        entry.y = y;
        entry.w = w;
        entry.h = h;
        // Re-clamps the stored offset, since maxScroll may have shrunk since the last frame.
        entry.offset = Math.max(0, Math.min(geometry.maxScroll(), entry.offset));
        if (geometry.visible()) this.active.add(entry);
    }

    boolean clicked(double x, double y, int button) {
        if (button != 0) return false;
        for (int i = this.active.size() - 1; i >= 0; i--) {
            Entry e = this.active.get(i);
            Vector4f p = e.point(x, y);
            ShopScrollbarGeometry.Geometry g = e.geometry;
            if (!g.contains(p.x(), p.y(), 0)) continue;
            // Pressing on the thumb keeps the pointer's place within it; pressing elsewhere on the
            // bar centers the thumb on the pointer, so a thumb of height 20 gets grab 10.
            e.grab = p.y() >= g.thumbY() && p.y() < g.thumbY() + g.thumbH()
                    ? (int) p.y() - g.thumbY() : g.thumbH() / 2;
            e.dragging = true;
            drag(e, p.y());
            return true;
        }
        return false;
    }

    boolean dragged(double x, double y, int button) {
        if (button != 0) return false;
        // Searches all entries, not only active ones, so a drag continues even if the bar was not
        // recorded this frame.
        for (Entry e : this.entries.values()) {
            if (!e.dragging) continue;
            drag(e, e.point(x, y).y());
            return true;
        }
        return false;
    }

    boolean released(int button) {
        if (button != 0) return false;
        boolean handled = false;
        for (Entry e : this.entries.values()) {
            if (!e.dragging) continue;
            e.dragging = false;
            handled = true;
        }
        return handled;
    }

    boolean wheel(double x, double y, double amount) {
        for (int i = this.active.size() - 1; i >= 0; i--) {
            Entry e = this.active.get(i);
            Vector4f p = e.point(x, y);
            // The wheel hit-tests the recorded content box rather than the bar, so scrolling works
            // anywhere over the scrolled area.
            if (p.x() < e.x || p.x() >= e.x + e.w || p.y() < e.y || p.y() >= e.y + e.h) continue;
            // A positive amount lowers the offset: amount 3 at offset 10 gives 7.
            e.offset = Math.max(0, Math.min(e.geometry.maxScroll(), e.offset - (int) Math.round(amount)));
            return true;
        }
        return false;
    }

    private void drag(Entry e, double y) {
        ShopScrollbarGeometry.Geometry g = e.geometry;
        // Maps the thumb's top to a proportional offset. With trackY 10, grab 5, travel 100 and
        // maxScroll 300, y 65 gives (65-10-5)*300/100 = 150; the Math.max(1, ...) avoids dividing
        // by a travel of 0.
        e.offset = Math.max(0, Math.min(g.maxScroll(), (int) Math.round(
                (y - g.trackY() - e.grab) * g.maxScroll() / Math.max(1, g.travel()))));
    }
}
