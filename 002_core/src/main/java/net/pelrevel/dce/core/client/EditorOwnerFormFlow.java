/*
 * Lays out registered elements inside independently scrolling rectangular regions and routes
 * pointer input to those regions. A pass runs begin, then region for each column, then add for
 * each element, then finish. finish groups entries into rows, pushes rows down so grown content
 * does not overlap, and reports scrolled positions through each entry's move callback. Scroll
 * offsets outlive a pass under keys built from scope and region index. Afterwards wheel, click,
 * drag and reveal change one region's scroll and reapply positions, while owners limits clipping
 * and hit tests per widget.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Scroll and geometry ownership for independent editor columns. */
@Environment(EnvType.CLIENT)
final class EditorOwnerFormFlow {
    /** Invisible button whose reported bounds follow the laid-out position. */
    @Environment(EnvType.CLIENT)
    static final class Control extends InvisibleButton {
        /**
         * Rectangle that getRectangle reports. It starts as the constructor geometry and widget()
         * replaces it, so navigation sees the laid-out bounds.
         */
        private Rect actual;

        Control(int x, int y, int width, int height, Button.OnPress press) {
            super(x, y, width, height, press);
            actual = new Rect(x, y, width, height);
        }

        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(actual.x, actual.y, actual.width, actual.height);
        }
    }

    /**
     * Fits a move callback: a Control gets its reported rectangle replaced, and any AbstractWidget
     * gets its position and size set; the two checks are independent.
     */
    static void widget(Object widget, Rect rect) {
        if (widget instanceof Control invisible) invisible.actual = rect;
        if (widget instanceof AbstractWidget component) {
            component.setX(rect.x);
            component.setY(rect.y);
            component.setWidth(rect.width);
            component.setHeight(rect.height);
        }
    }

    @Environment(EnvType.CLIENT) record Rect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }
    }

    /**
     * One registered element. original keeps the registered geometry that finish reads, while
     * width, height and top hold the laid-out size and the unscrolled absolute y.
     */
    @Environment(EnvType.CLIENT) private static final class Entry {
        final Object key;
        final Rect original;
        final String label;
        final boolean caption;
        final java.util.function.Consumer<Rect> move;
        int width;
        int height;
        int top;

        Entry(Object key, Rect original, String label, boolean caption,
                java.util.function.Consumer<Rect> move) {
            this.key = key;
            this.original = original;
            this.label = label;
            this.caption = caption;
            this.move = move;
            width = original.width;
            height = original.height;
        }
    }

    /**
     * A scrollable column. scroll is a pixel offset kept between 0 and max(), and after finish
     * total is never less than bounds.height.
     */
    @Environment(EnvType.CLIENT) private static final class Region {
        final Rect bounds;
        final List<Entry> entries = new ArrayList<>();
        int scroll;
        int total;

        Region(Rect bounds, int scroll) {
            this.bounds = bounds;
            this.scroll = scroll;
        }

        int max() {
            return Math.max(0, total - bounds.height);
        }

        /**
         * Thumb height is proportional to the visible fraction, at least 16 and at most the track.
         * Example: height 100 and total 400 give 10000 / 400 = 25.
         */
        int thumbH() {
            int track = max() > 0 ? Math.max(1, bounds.height - 1) : bounds.height;
            return Math.min(track, Math.max(16, bounds.height * bounds.height / Math.max(1, total)));
        }

        int barX() {
            return bounds.x + bounds.width + 1;
        }

        /**
         * Hit-tests the 4-pixel bar with 2 extra pixels on each side, an 8-pixel-wide target.
         */
        boolean barContains(double mouseX, double mouseY) {
            final int padding = 2;
            return mouseX >= barX() - padding && mouseX < barX() + 4 + padding
                    && mouseY >= bounds.y && mouseY < bounds.y + bounds.height;
        }

        /**
         * The thumb travels over height minus thumbH: with height 100, thumb 25, max 300 and
         * scroll 150 it sits 75 * 150 / 300 = 37 pixels down.
         */
        int thumbY() {
            return bounds.y + (max() == 0 ? 0 : (bounds.height - thumbH()) * scroll / max());
        }

        /**
         * Places each entry at its laid-out top shifted up by scroll; x stays at the registered x.
         */
        void apply() {
            for (Entry entry : entries) {
                entry.move.accept(new Rect(entry.original.x, entry.top - scroll, entry.width, entry.height));
            }
        }
    }

    private final List<Region> regions = new ArrayList<>();
    private final Map<Object, Region> owners = new IdentityHashMap<>();
    /**
     * Saved scroll per region, keyed as scope plus ":" plus region index, so a region regains its
     * offset only if the same scope declares its regions in the same order.
     */
    private final Map<String, Integer> offsets = new HashMap<>();
    private String scope = "";
    private Region dragging;
    private int grab;

    /** Takes over the saved scroll offsets of another flow, including those of its current regions. */
    void copyScrollFrom(EditorOwnerFormFlow previous) {
        // Stored offsets are copied first, then the previous flow's live scrolls overwrite the
        // keys of its current scope.
        offsets.clear();
        offsets.putAll(previous.offsets);
        for (int index = 0; index < previous.regions.size(); index++) {
            offsets.put(previous.scope + ":" + index, previous.regions.get(index).scroll);
        }
    }

    void begin(String category) {
        for (int index = 0; index < regions.size(); index++) {
            offsets.put(scope + ":" + index, regions.get(index).scroll);
        }
        scope = category;
        regions.clear();
        owners.clear();
        dragging = null;
    }

    void region(int x, int y, int width, int height) {
        // The creation index selects the saved offset; with none saved the region starts at 0.
        regions.add(new Region(new Rect(x, y, Math.max(1, width), Math.max(1, height)),
                offsets.getOrDefault(scope + ":" + regions.size(), 0)));
    }

    void add(Object key, int x, int y, int width, int measuredHeight, int actualHeight,
            String label, boolean caption, java.util.function.Consumer<Rect> move) {
        // The owner is a region whose x span contains x and whose top is at or above y. The lowest
        // such top wins, ties going to the narrower region; bottom edges are not checked.
        Region owner = null;
        for (Region region : regions) {
            if (x >= region.bounds.x && x < region.bounds.x + region.bounds.width
                    && y >= region.bounds.y
                    && (owner == null || region.bounds.y > owner.bounds.y
                        || region.bounds.y == owner.bounds.y
                        && region.bounds.width < owner.bounds.width)) owner = region;
        }
        // Elements outside every region get no owner, are never moved by finish, and count as
        // unowned in allows and clip.
        if (owner == null) return;
        Entry entry = new Entry(key, new Rect(x, y, Math.max(1, width), Math.max(1, measuredHeight)),
                label, caption, move);
        // Layout uses the larger of the measured and actual heights, while original keeps the
        // measured one for gap calculations.
        entry.height = Math.max(measuredHeight, actualHeight);
        owner.entries.add(entry);
        owners.put(key, owner);
    }

    void finish(Font font) {
        for (Region region : regions) {
            for (Entry entry : region.entries) {
                // A caption is narrowed to end 8 pixels before the nearest non-caption to its
                // right within 8 pixels vertically, or 10 short of the region's right edge. It
                // keeps at least 12 pixels and is re-measured to a wrapped height of at least 10.
                if (!entry.caption) continue;
                int describedEdge = region.bounds.x + region.bounds.width - 10;
                for (Entry sibling : region.entries) {
                    if (sibling == entry || sibling.caption || sibling.original.x <= entry.original.x
                            || Math.abs(sibling.original.y - entry.original.y) > 8) continue;
                    describedEdge = Math.min(describedEdge, sibling.original.x - 8);
                }
                entry.width = Math.max(12, Math.min(entry.width, describedEdge - entry.original.x));
                entry.height = Math.max(10, EditorLabelUi.height(font,
                        DochiGameEditorText.literal(entry.label), entry.width));
            }
            TreeMap<Integer, List<Entry>> rows = new TreeMap<>();
            List<Integer> anchors = new ArrayList<>();
            // Anchors are the sorted distinct tops of non-caption entries, skipping any within 4
            // of the last kept anchor: tops 20, 23, 26 give anchors 20 and 26.
            for (int top : region.entries.stream().filter(entry -> !entry.caption)
                    .map(entry -> entry.original.y).distinct().sorted().toList()) {
                if (anchors.isEmpty() || top - anchors.get(anchors.size() - 1) > 4) anchors.add(top);
            }
            for (Entry entry : region.entries) {
                int rowTop = entry.original.y;
                decide:
                {
                    // A non-caption snaps to the first anchor within 4 of its y, so items a few
                    // pixels apart share a row.
                    if (!entry.caption) {
                        for (int anchor : anchors) {
                            if (Math.abs(anchor - entry.original.y) <= 4) {
                                rowTop = anchor;
                                break;
                            }
                        }
                        break decide;
                    }
                    // A caption joins the row of the leftmost non-caption to its right within 8
                    // pixels vertically; without one it keys its row by its own y.
                    Entry content = null;
                    for (Entry candidate : region.entries) {
                        if (candidate.caption || candidate.original.x <= entry.original.x
                                || Math.abs(candidate.original.y - entry.original.y) > 8) continue;
                        if (content == null || candidate.original.x < content.original.x) {
                            content = candidate;
                        }
                    }
                    if (content == null) break decide;
                    for (int anchor : anchors) {
                        if (Math.abs(anchor - content.original.y) <= 4) {
                            rowTop = anchor;
                            break;
                        }
                    }
                }
                rows.computeIfAbsent(rowTop, row -> new ArrayList<>()).add(entry);
            }
            List<Entry> placed = new ArrayList<>();
            int contentBottom = region.bounds.y;
            for (Map.Entry<Integer, List<Entry>> row : rows.entrySet()) {
                int rowY = row.getKey();
                int top = rowY;
                for (Entry entry : row.getValue()) {
                    // Captions keep their original offset from the row top, and that offset is
                    // subtracted from the push-down target so the row moves as one.
                    int relative = entry.caption ? entry.original.y - rowY : 0;
                    for (Entry other : placed) {
                        boolean overlaps = entry.original.x < other.original.x + other.width
                                && other.original.x < entry.original.x + entry.width;
                        if (!overlaps) continue;
                        // Only horizontally overlapping earlier entries push the row down. Entries
                        // that originally overlapped by more than 4 are skipped, and the original
                        // gap is kept up to 4. Example: other at y 20, height 20 grown to 40, top
                        // 20; an entry at y 44 has gap 4, so top = max(44, 20 + 40 + 4) = 64.
                        int originalGap = entry.original.y - other.original.y - other.original.height;
                        if (originalGap < -4) continue;
                        int gap = Math.max(0, Math.min(4, originalGap));
                        top = Math.max(top, other.top + other.height + gap - relative);
                    }
                }
                // Every entry of the row takes the resolved top, and contentBottom tracks the
                // lowest edge for the scroll range; scroll is clamped afterwards so shrunken
                // content cannot leave a region scrolled past its end.
                for (Entry entry : row.getValue()) {
                    entry.top = top + (entry.caption ? entry.original.y - rowY : 0);
                    contentBottom = Math.max(contentBottom, entry.top + entry.height);
                }
                placed.addAll(row.getValue());
            }
            region.total = Math.max(region.bounds.height, contentBottom - region.bounds.y);
            region.scroll = Math.max(0, Math.min(region.scroll, region.max()));
            region.apply();
        }
    }

    /**
     * Same lowest-top then narrowest rule as add, but the point must lie fully inside the region.
     */
    private Region pointerRegion(double mouseX, double mouseY) {
        Region result = null;
        for (Region region : regions) {
            if (region.bounds.contains(mouseX, mouseY) && (result == null
                    || region.bounds.y > result.bounds.y
                    || region.bounds.y == result.bounds.y
                    && region.bounds.width < result.bounds.width)) result = region;
        }
        return result;
    }

    /**
     * Reassigns the widget to the region containing the point; outside all regions any earlier
     * owner stays.
     */
    void bind(Object widget, int mouseX, int mouseY) {
        Region region = pointerRegion(mouseX, mouseY);
        if (region != null) owners.put(widget, region);
    }

    /**
     * Unowned widgets accept input anywhere; owned ones accept it only inside their region, so
     * scrolled-out parts cannot be hit.
     */
    boolean allows(Object widget, double mouseX, double mouseY) {
        Region region = owners.get(widget);
        return region == null || region.bounds.contains(mouseX, mouseY);
    }

    boolean clip(net.minecraft.client.gui.GuiGraphics context, Object owner) {
        Region region = owners.get(owner);
        if (region == null) return false;
        // A true result must be passed to unclip, which flushes pending drawing and disables the
        // scissor.
        GuiPoseScissor.push(context, region.bounds.x, region.bounds.y,
                region.bounds.width, region.bounds.height);
        return true;
    }

    void unclip(net.minecraft.client.gui.GuiGraphics context, boolean clipped) {
        if (clipped) {
            context.flush();
            context.disableScissor();
        }
    }

    boolean wheel(double mouseX, double mouseY, double direction) {
        Region region = pointerRegion(mouseX, mouseY);
        // Returns false when no region is under the pointer or it cannot scroll, so the event can
        // go elsewhere. Each wheel unit moves 30 pixels, and a positive direction scrolls toward
        // the top.
        if (region == null || region.max() == 0) return false;
        region.scroll = Math.max(0, Math.min(region.max(),
                region.scroll - (int) Math.round(direction * 30.0)));
        region.apply();
        return true;
    }

    boolean click(double mouseX, double mouseY, int button) {
        // Left button only. Pressing on the thumb keeps the grab point, while pressing on the
        // track centres the thumb on the pointer, and the immediate drag call jumps there.
        if (button != 0) return false;
        for (Region region : regions) {
            if (region.max() <= 0 || !region.barContains(mouseX, mouseY)) continue;
            dragging = region;
            grab = mouseY >= region.thumbY() && mouseY < region.thumbY() + region.thumbH()
                    ? (int) mouseY - region.thumbY() : region.thumbH() / 2;
            return drag(mouseX, mouseY, button);
        }
        return false;
    }

    boolean drag(double mouseX, double mouseY, int button) {
        if (button != 0 || dragging == null) return false;
        Region region = dragging;
        // Maps thumb position back to scroll. Example: height 100, thumb 25, max 300; the pointer
        // 30 pixels below the grab origin gives 30 * 300 / 75 = 120.
        int track = Math.max(1, region.bounds.height - region.thumbH());
        region.scroll = Math.max(0, Math.min(region.max(),
                (int) Math.round((mouseY - region.bounds.y - grab) * region.max() / track)));
        region.apply();
        return true;
    }

    boolean release(int button) {
        if (button != 0 || dragging == null) return false;
        dragging = null;
        return true;
    }

    void draw(net.minecraft.client.gui.GuiGraphics context) {
        for (Region region : regions) {
            // Only scrollable regions get a bar; if the skin renderer returns false, plain fills
            // draw the track and thumb.
            if (region.max() <= 0) continue;
            int x = region.barX();
            int y = region.bounds.y;
            int h = region.bounds.height;
            if (!DrmUiSkinRenderer.drawClientScrollbar(context,
                    x, y, 4, h, region.thumbY(), region.thumbH(), true, dragging == region)) {
                context.fill(x, y, x + 4, y + h, 0x66111820);
                context.fill(x, region.thumbY(), x + 4, region.thumbY() + region.thumbH(), 0xFF6FA8FF);
            }
        }
    }

    void reveal(Object widget) {
        Region region = owners.get(widget);
        if (region == null) return;
        for (Entry entry : region.entries) {
            if (entry.key != widget) continue;
            // Scrolls only as far as needed: an entry above the view aligns its top with the
            // region top, one below aligns its bottom with the region bottom, then the value is
            // clamped.
            if (entry.top < region.bounds.y + region.scroll) region.scroll = entry.top - region.bounds.y;
            else if (entry.top + entry.height > region.bounds.y + region.scroll + region.bounds.height) {
                region.scroll = entry.top + entry.height - region.bounds.y - region.bounds.height;
            }
            region.scroll = Math.max(0, Math.min(region.max(), region.scroll));
            region.apply();
            return;
        }
    }

    void cancelCapture() {
        dragging = null;
    }
}
