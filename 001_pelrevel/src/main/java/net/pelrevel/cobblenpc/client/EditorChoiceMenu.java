/*
 * A pop-up choice list, anchored to a button, that an editor screen draws over its own content, in
 * either single-choice or multi-check form. A press handler wrapped by action() records the
 * pressed button and its screen as the anchor. open, openChecked or openAt then builds the single
 * static menu beside that button. The owning screen forwards render, click, key, wheel, drag,
 * release and character events, and each one first calls active(), which closes the menu once the
 * screen is resized or replaced. Only one menu exists at a time, shared across screens through
 * static fields.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class EditorChoiceMenu {
    public record Option(String id, String label) {}

    /**
     * Screen that owns the open menu; its width and height at opening are kept in ownerWidth and
     * ownerHeight so active() can detect a resize.
     */
    private static Screen owner;
    /**
     * Screen and button recorded by remember(); open only builds a menu when the asking screen is
     * the same as anchorOwner.
     */
    private static Screen anchorOwner;
    private static Button anchor;
    private static EditorChoiceMenu menu;
    /**
     * Editor scale; mouse positions are divided by it so they land in the menu's coordinate space.
     */
    private static double scale;
    private static int ownerWidth;
    private static int ownerHeight;

    private final Font font;
    private final List<Option> options;
    /**
     * Row tops relative to y before scrolling, with matching heights in heights; both are filled
     * once in the constructor.
     */
    private final List<Integer> tops = new ArrayList<>();
    private final List<Integer> heights = new ArrayList<>();
    private final Consumer<String> apply;
    private final String selected;
    /**
     * Non-null only in multi-check mode, where it holds a mutable copy of the checked ids and row
     * 0 is the select-all row.
     */
    private final Set<String> checked;
    private final Consumer<Set<String>> checkApply;
    /**
     * Offset from the thumb's top to the pointer while dragging, so the thumb does not jump under
     * the cursor.
     */
    private int dragGrab;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int contentHeight;
    /**
     * Keyboard-highlighted row index; scroll is the pixel offset, kept within 0 to maxScroll().
     */
    private int focus;
    private int scroll;
    private boolean dragging;

    private EditorChoiceMenu(Font font, Button field, List<Option> options, String selected, int sw,
            int sh, Consumer<String> apply) {
        this(font, field, options, selected, null, null, sw, sh, apply);
    }

    private EditorChoiceMenu(Font font, Button field, List<Option> options, String selected,
            Set<String> checked, Consumer<Set<String>> checkApply, int sw, int sh,
            Consumer<String> apply) {
        // Labels are cleaned by collapsing runs of Unicode whitespace into one space and stripping
        // the ends, so line breaks cannot stretch a row.
        this.checked = checked == null ? null : new LinkedHashSet<>(checked);
        this.checkApply = checkApply;
        this.font = font;
        this.options = options.stream().map(o -> new Option(o.id(),
                o.label().replaceAll("(?U)\\s+", " ").strip())).toList();
        this.selected = selected;
        this.apply = apply;
        // Rows are stacked from a 4-pixel top padding at 24 pixels each; for three rows the tops
        // are 4, 28 and 52 and contentHeight is 80.
        int top = 4;
        for (int i = 0; i < options.size(); i++) {
            tops.add(top);
            int h = 24;
            heights.add(h);
            top += h;
            if (options.get(i).id().equals(selected)) focus = i;
        }
        contentHeight = top + 4;
        int below = field.getY() + field.getHeight() + 2;
        // Room is the larger of the space below the field and the space above it. Example: sh 240,
        // field at y 200 with height 20 gives below 222 and room max(2, 182) = 182; height is
        // min(80, 182) = 80, and because 222 + 80 exceeds 224 the menu opens above at y 118.
        int room = Math.max(sh - 16 - below, field.getY() - 18);
        height = Math.min(contentHeight, Math.max(32, Math.min(280, room)));
        // This must run after height is set, since maxScroll() reads it to decide whether 8 pixels
        // are reserved for the scrollbar.
        int textPadding = 10 + textInset() + (maxScroll() > 0 ? 8 : 0);
        int optionWidth = this.options.stream().mapToInt(o -> font.width(o.label()))
                .max().orElse(0) + textPadding;
        width = Math.min(Math.max(32, sw - 32), Math.max(field.getWidth(), optionWidth));
        // The menu is kept 16 pixels from the screen edges; if it is too wide for that, the left
        // margin wins.
        x = Math.max(16, Math.min(sw - width - 16, field.getX()));
        y = below + height <= sh - 16 ? below : Math.max(16, field.getY() - height - 2);
        reveal();
    }

    public static void remember(Screen screen, Button field) { anchorOwner = screen; anchor = field; }

    public static Button.OnPress action(Button.OnPress press) {
        // Records the screen being shown at press time together with the button, then runs the
        // original handler, which can then call open.
        return field -> { remember(Minecraft.getInstance().screen, field); press.onPress(field); };
    }

    public static boolean open(Screen screen, Font font, List<Option> options, String selected,
            int sw, int sh, double editorScale, Consumer<String> apply) {
        // Returns false without opening when no anchor was recorded for this screen or there is
        // nothing to list.
        if (anchorOwner != screen || anchor == null || options.isEmpty()) return false;
        owner = screen;
        ownerWidth = screen.width;
        ownerHeight = screen.height;
        scale = editorScale;
        menu = new EditorChoiceMenu(font, anchor, options, selected, sw, sh, apply);
        return true;
    }

    public static boolean openChecked(Screen screen, Font font, List<Option> options,
            Set<String> selected, int sw, int sh, double editorScale,
            Consumer<Set<String>> apply) {
        if (anchorOwner != screen || anchor == null || options.isEmpty()) return false;
        var rows = new ArrayList<Option>();
        // A select-all row with an empty id is put first. Passing "" as the selected id makes it
        // the initial focus.
        rows.add(new Option("", Component.translatable(
                "screen.cobble_npc.rule_editor.select_all").getString()));
        rows.addAll(options);
        owner = screen;
        ownerWidth = screen.width;
        ownerHeight = screen.height;
        scale = editorScale;
        menu = new EditorChoiceMenu(font, anchor, rows, "", selected, apply, sw, sh, null);
        return true;
    }

    public static void openAt(Screen screen, Font font, int x, int y, int width,
            List<Option> options, String selected, int sw, int sh, double editorScale,
            Consumer<String> apply) {
        // With no recorded anchor, a 20-pixel-tall invisible button at the given bounds stands in
        // so the menu can position itself. The result of open is ignored.
        if (anchorOwner != screen || anchor == null) {
            remember(screen, Button.builder(Component.empty(), b -> {}).bounds(x, y, width, 20).build());
        }
        open(screen, font, options, selected, sw, sh, editorScale, apply);
    }

    public static boolean active(Screen screen) {
        // Closing is lazy: a size change or a switch to another screen is only noticed on the next
        // forwarded event.
        if (owner != null && (owner.width != ownerWidth || owner.height != ownerHeight
                || Minecraft.getInstance().screen != owner)) close(owner);
        return owner == screen && menu != null;
    }

    public static void close(Screen screen) {
        // Closing also drops the anchor, so a fresh remember() is needed before the next open.
        if (owner == screen) { owner = null; menu = null; }
        if (anchorOwner == screen) { anchorOwner = null; anchor = null; }
    }

    public static void render(Screen screen, GuiGraphics g) {
        if (!active(screen)) return;
        Minecraft mc = Minecraft.getInstance();
        // Raw window pixels are converted to GUI-scaled pixels, then divided by the editor scale;
        // for example 960 on a 1920-wide window scaled to 480 with scale 1 gives 240.
        int mx = (int)(mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth()
                / mc.getWindow().getScreenWidth() / scale);
        int my = (int)(mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight()
                / mc.getWindow().getScreenHeight() / scale);
        menu.draw(g, mx, my);
    }

    private void draw(GuiGraphics g, int mx, int my) {
        // Pending draws are flushed and z is lifted by 1000 so the menu covers everything drawn
        // before it.
        g.flush();
        g.pose().pushPose();
        g.pose().translate(0.0f, 0.0f, 1000.0f);
        try {
            panel(g, x, y, width, height);
            Matrix4f matrix = g.pose().last().pose();
            // The inner corners go through the current pose matrix because the scissor works in
            // untransformed GUI coordinates, which differ from local ones when the pose is scaled.
            Vector3f min = matrix.transformPosition(new Vector3f(x + 4, y + 4, 0.0f));
            Vector3f max = matrix.transformPosition(
                    new Vector3f(x + width - 4, y + height - 4, 0.0f));
            g.flush();
            g.enableScissor((int) Math.floor(min.x), (int) Math.floor(min.y),
                    (int) Math.ceil(max.x), (int) Math.ceil(max.y));
            try {
                for (int i = 0; i < options.size(); i++) {
                    int top = y + tops.get(i) - scroll;
                    int h = heights.get(i);
                    int rowWidth = rowWidth();
                    // Rows wholly outside the inner area are skipped; partly visible ones are
                    // clipped by the scissor.
                    if (top + h <= y + 4 || top >= y + height - 4) continue;
                    boolean over = rowHit(mx, my, top, h);
                    boolean chosen = checked == null ? options.get(i).id().equals(selected)
                            : isChecked(i);
                    row(g, x + 4, top, rowWidth, h - 2, chosen, over || focus == i);
                    if (checked != null) {
                        DrmEditorUi.checkbox(g, x + 10, top + (h - 12) / 2, 12, 12, chosen);
                    }
                    int inset = textInset();
                    DrmEditorLabelUi.drawControl(g, font,
                            Component.literal(options.get(i).label()), x + inset, top,
                            rowWidth - inset - 2, h, 0, false, DrmEditorUi.textColor(), false);
                }
            } finally {
                g.flush();
                g.disableScissor();
            }
            DrmEditorScrollBar.render(g, scrollbar());
        } finally {
            g.flush();
            g.pose().popPose();
        }
    }

    public static boolean click(Screen screen, double px, double py, int button) {
        if (!active(screen)) return false;
        var current = menu;
        double mx = px / scale, my = py / scale;
        // Any click other than a left click inside the menu closes it, yet still returns true, so
        // the screen underneath does not also receive the click.
        if (button != 0 || !current.contains(mx, my)) { close(screen); return true; }
        var bar = current.scrollbar();
        if (current.maxScroll() > 0 && bar.containsTrack(mx, my)) {
            // Grabbing the thumb keeps the pointer's offset within it; clicking elsewhere on the
            // track centres the thumb on the pointer, and the immediate drag call jumps there.
            current.dragGrab = bar.containsThumb(mx, my) ? (int) my - bar.thumbY()
                    : bar.thumbHeight() / 2;
            current.dragging = true;
            drag(screen, py);
            return true;
        }
        for (int i = 0; i < current.options.size(); i++) {
            int top = current.y + current.tops.get(i) - current.scroll;
            if (!current.rowHit(mx, my, top, current.heights.get(i))) continue;
            choose(screen, i);
            break;
        }
        return true;
    }

    public static boolean key(Screen screen, int code) {
        if (!active(screen)) return false;
        // GLFW key codes: escape closes, down and up move the focus within bounds, and enter,
        // keypad enter or space chooses the focused row. Every key is consumed while the menu is
        // active.
        if (code == 256) close(screen);
        else if (code == 264) menu.focus = Math.min(menu.options.size() - 1, menu.focus + 1);
        else if (code == 265) menu.focus = Math.max(0, menu.focus - 1);
        else if (code == 257 || code == 335 || code == 32) choose(screen, menu.focus);
        if (active(screen)) menu.reveal();
        return true;
    }

    private boolean isChecked(int i) {
        // The select-all row counts as checked only when every other row's id is in the set.
        return i == 0 ? options.stream().skip(1).allMatch(o -> checked.contains(o.id()))
                : checked.contains(options.get(i).id());
    }

    private static void choose(Screen screen, int i) {
        // The menu is captured first because close() clears the static field before apply runs.
        EditorChoiceMenu current = menu;
        if (i < 0 || i >= current.options.size()) return;
        String id = current.options.get(i).id();
        current.focus = i;
        if (current.checked != null) {
            // Select-all clears the set when everything was checked and otherwise checks every
            // row. Other rows toggle. The menu stays open and receives an immutable snapshot.
            if (i == 0) {
                boolean all = current.isChecked(0);
                current.checked.clear();
                if (!all) current.options.stream().skip(1).forEach(o -> current.checked.add(o.id()));
            } else if (!current.checked.remove(id)) {
                current.checked.add(id);
            }
            current.checkApply.accept(Set.copyOf(current.checked));
            return;
        }
        // Single-choice closes before reporting, so the callback runs with no active menu.
        close(screen);
        current.apply.accept(id);
    }

    public static boolean character(Screen screen) { return active(screen); }

    public static boolean wheel(Screen screen, double amount) {
        if (!active(screen)) return false;
        // One wheel notch scrolls 24 pixels, one row; a positive amount scrolls toward the top.
        menu.scroll = Math.max(0, Math.min(menu.maxScroll(), menu.scroll - (int) Math.round(amount * 24)));
        return true;
    }

    public static boolean wheel(Screen screen, double px, double py, double amount) {
        if (!active(screen)) return false;
        // Wheel events outside the menu are consumed without scrolling.
        if (menu.contains(px / scale, py / scale)) wheel(screen, amount);
        return true;
    }

    private boolean contains(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    private int rowWidth() { return width - 8 - (maxScroll() > 0 ? 8 : 0); }

    private int textInset() {
        return checked == null ? 10 : 32;
    }

    private boolean rowHit(double mx, double my, int top, int rowHeight) {
        // Hits are limited to the padded inner area and exclude the 2-pixel gap drawn below each
        // row.
        return mx >= x + 4 && mx < x + 4 + rowWidth()
                && my >= Math.max(y + 4, top) && my < Math.min(y + height - 4, top + rowHeight - 2);
    }

    public static boolean drag(Screen screen, double py) {
        if (!active(screen)) return false;
        if (menu.dragging) menu.scroll = DrmEditorScrollBar.scrollFromMouse(
                menu.scrollbar(), py / scale, menu.dragGrab);
        return true;
    }

    public static boolean release(Screen screen) {
        if (!active(screen)) return false;
        menu.dragging = false;
        return true;
    }

    private DrmEditorScrollBar.Metrics scrollbar() {
        // The track sits 4 pixels inside the right edge, 6 pixels wide, and measures content and
        // viewport without their 4-pixel paddings.
        return DrmEditorScrollBar.metrics(x + width - 10, y + 4, 6, height - 8,
                contentHeight - 8, height - 8, scroll);
    }

    private int maxScroll() { return Math.max(0, contentHeight - height); }

    private void reveal() {
        // Example: with height 80, focus row 5 has top 120 and bottom 144; from scroll 0 it sets
        // scroll to 72, which draws the row ending exactly at the inner bottom edge.
        int top = tops.get(focus) - 4, bottom = top + heights.get(focus);
        if (top < scroll) scroll = top;
        else if (bottom > scroll + height - 8) scroll = bottom - height + 8;
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        DrmEditorUi.flyoutPanel(g, x, y, w, h, 0xff171b22);
    }

    private static void row(GuiGraphics g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        DrmEditorUi.listCard(g, x, y, w, h, selected, hovered);
    }

    private EditorChoiceMenu() { throw new AssertionError(); }
}
