/*
 * Shows a modal picker that lets the player choose an item, with its data string and count, from
 * one of two sources: a catalog built from every known item id, or the player's inventory currency
 * items. The catalog is built 128 ids at a time, once in the constructor and then on each tick,
 * and every batch re-runs the filter. The filter narrows the active source by the search text and,
 * in catalog mode, by the chosen creative tab. Drawing and hit testing use a fixed 600x380 panel
 * space, so every mouse handler first converts screen coordinates using the scale and offsets.
 * Apply restores the owner screen and then hands the selection to the callback; cancel only
 * restores the owner.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextUi;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class EditorItemPickerScreen extends DrmCustomBackgroundScreen {
    /**
     * Record equality is what the grid uses to outline the currently selected slot.
     */
    public record Selection(String itemId, String nbt, int count) {}

    /**
     * The search field holds the lowercased id and display name, so a query can match either one.
     */
    private record Entry(Selection selection, ItemStack stack, String search) {}

    private final Screen owner; private final Consumer<Selection> choose; private final boolean allowEmpty;
    /**
     * The catalog grows while indexing runs, the inventory list is filled once in the constructor,
     * and results is the filtered view of whichever source is active.
     */
    private final List<Entry> catalog = new ArrayList<>(), inventory = new ArrayList<>(), results = new ArrayList<>();
    private final String[] ids = EditorValueProvider.itemIds();
    /**
     * Indexed counts the ids processed so far, scroll is measured in grid rows, and scrollGrab is
     * the pointer's offset inside the scrollbar thumb during a drag.
     */
    private int indexed, scroll, scrollGrab; private boolean inventorySource, dragging;
    private String query = ""; private Selection selected; private EditorTextField search;
    private net.minecraft.client.gui.components.Button applyButton;
    private final List<net.minecraft.world.item.CreativeModeTab> creativeTabs =
            EditorCreativeCatalog.tabs();
    private final List<CreativeTabButton> creativeButtons = new ArrayList<>();
    private final Map<String, List<ItemStack>> creativeItems =
            EditorCreativeCatalog.stacksByItem(creativeTabs);
    /**
     * Empty until a creative tab is chosen; the filter reads it only while creativeIndex is 0 or
     * more.
     */
    private java.util.Set<ItemStack> categoryItems = java.util.Set.of();
    /**
     * A creativeIndex of -1 means the leading "all" pseudo-tab. CreativeOffset is the button index
     * shown first in the tab strip.
     */
    private int creativeIndex = -1, creativeOffset;
    private net.minecraft.client.gui.components.Button previousCreative, nextCreative;

    public static void open(Screen owner, String initial, Consumer<Selection> choose) {
        // A null or blank id opens with nothing selected. Otherwise the selection is that id with
        // empty data and a count of 1.
        open(owner, initial == null || initial.isBlank() ? null : new Selection(initial, "", 1), choose);
    }

    public static void open(Screen owner, Selection initial, Consumer<Selection> choose) {
        open(owner, initial, false, choose);
    }

    public static void open(
            Screen owner,
            Selection initial,
            boolean allowEmpty,
            Consumer<Selection> choose) {
        // Replaces the current screen; apply and cancel both switch back to the owner.
        Minecraft.getInstance().setScreen(new EditorItemPickerScreen(owner, initial, allowEmpty, choose));
    }

    private EditorItemPickerScreen(
            Screen owner,
            Selection initial,
            boolean allowEmpty,
            Consumer<Selection> choose) {
        super(Component.translatable("dochi.item_picker.title")); this.owner = owner; this.choose = choose;
        this.allowEmpty = allowEmpty; selected = initial;
        for (var item : EditorValueProvider.inventoryCurrencyItems()) {
            var stack = ShopItemFactory.currencyStack(item.itemId(), item.nbt());
            // The display stack is forced to a count of at least 1, while the Selection keeps the
            // item's own count. For example, a count of 0 draws as 1 but is handed back as 0.
            stack.setCount(Math.max(1, item.count()));
            inventory.add(entry(new Selection(item.itemId(), item.nbt(), item.count()), stack, item.displayName()));
        }
        // Indexes the first batch right away so the grid is not empty on the first frame.
        index();
    }

    private static Entry entry(Selection selection, ItemStack stack, String name) {
        // Root locale keeps lowercasing independent of the player's language settings. For
        // example, id "minecraft:stone" with name "Stone" gives "minecraft:stone stone".
        return new Entry(selection, stack, (selection.itemId() + " " + name).toLowerCase(java.util.Locale.ROOT));
    }

    private static String t(String key) {
        return DochiGameEditorText.translate("dochi.item_picker." + key);
    }

    /**
     * The creative tab strip sits at y 64 and uses 24-wide slots, with 21 visible at once. The
     * first tab is at x 48 and the arrows are 24 square.
     */
    private static final int CREATIVE_Y = 64, CREATIVE_SLOT = 24, CREATIVE_VISIBLE = 21, CREATIVE_START = 48, CREATIVE_ARROW = 24;
    /**
     * Only ever shrinks, fitting the panel plus a 10 px margin. For example, a 310x400 window
     * gives min(0.5, 1.0) = 0.5.
     */
    private double scale() { return Math.min(1.0, Math.min(this.width / 620.0, this.height / 400.0)); }
    /**
     * Centers the 600-wide panel in scaled space. For example, a width of 310 at scale 0.5 gives
     * (620 - 600) / 2 = 10.
     */
    private double offsetX() { return (this.width / scale() - 600.0) / 2.0; }
    private double offsetY() { return (this.height / scale() - 380.0) / 2.0; }
    /**
     * The grid is 18 columns by 6 rows of 30 px slots, starting at (18, 138), so it covers
     * 540x180.
     */
    private static final int COLS = 18, ROWS = 6, SLOT = 30, GRID_X = 18, GRID_Y = 138;
    private static final int GRID_W = COLS * SLOT, GRID_H = ROWS * SLOT;
    private static final int SLOT_FRAME = SLOT - 2, ICON_SIZE = 24, ICON_INSET = (SLOT_FRAME - ICON_SIZE) / 2;

    // Indexes the item catalog in batches so opening the screen stays responsive.
    private void index() {
        // Processes at most 128 ids per call. With 300 ids, indexed advances 128, then 256, then
        // 300, and later ticks stop calling.
        int end = Math.min(ids.length, indexed + 128);
        for (; indexed < end; indexed++) {
            var id = ids[indexed];
            var variants = creativeItems.get(id);
            // An id with creative variants contributes one entry per variant, each with that
            // variant's data string and count. Other ids fall back to a bare stack and are skipped
            // if it is empty.
            if (variants != null) {
                for (var variant : variants) {
                    // Copies so each catalog entry holds its own stack instead of the one stored
                    // in the creative map.
                    var stack = variant.copy();
                    var data = DochiItemStackCompat.stackDataString(stack);
                    Selection selection = new Selection(id, data, stack.getCount());
                    catalog.add(entry(selection, stack, ShopItemFactory.displayName(stack, id)));
                }
                continue;
            }
            var stack = ShopItemFactory.currencyStack(id, "");
            if (!stack.isEmpty()) {
                catalog.add(entry(new Selection(id, "", 1), stack, ShopItemFactory.displayName(stack, id)));
            }
        }
        // Re-filters after each batch so newly indexed items show up under the current query.
        filter();
    }
    @Override public void tick() { if (indexed < ids.length) index(); }
    /**
     * A trimmed, empty query matches every entry because contains("") is true. Scroll is clamped
     * because the result list may have shrunk.
     */
    private void filter() { var needle = query.toLowerCase(java.util.Locale.ROOT).trim(); results.clear(); for (var entry : inventorySource ? inventory : catalog) if ((inventorySource || creativeIndex < 0 || categoryItems.contains(entry.stack)) && entry.search.contains(needle)) results.add(entry); scroll = Math.min(scroll, maxScroll()); }
    /**
     * Counts the rows beyond the 6 visible ones. For example, 200 results give ceil(200/18) = 12
     * rows, so the maximum scroll is 6.
     */
    private int maxScroll() { return Math.max(0, (results.size() + COLS - 1) / COLS - ROWS); }
    private net.minecraft.client.gui.components.Button control(
            int x,
            int y,
            String label,
            ShopEditorControls.Kind kind,
            java.util.function.BooleanSupplier state,
            net.minecraft.client.gui.components.Button.OnPress action) {
        // Choice controls get 14 extra pixels of width on top of the label width.
        return addRenderableWidget(ShopEditorControls.create(x, y, ShopEditorControls.width(label)
                + (kind == ShopEditorControls.Kind.CHOICE ? 14 : 0), label, kind, state, action));
    }
    /**
     * Positions are in panel space: source tabs at y 36, creative strip at y 64, search at y 98,
     * grid at y 138 and buttons at y 344. Init runs again on resize, which is why the tab list is
     * cleared below.
     */
    @Override protected void init() {
        int x = GRID_X;
        var source = control(x, 36, t("all"), ShopEditorControls.Kind.TAB,
                () -> !inventorySource, b -> { inventorySource = false; scroll = 0; layoutCreativeTabs(); filter(); });
        x += source.getWidth() + 6;
        control(x, 36, t("inventory"), ShopEditorControls.Kind.TAB,
                () -> inventorySource, b -> { inventorySource = true; scroll = 0; layoutCreativeTabs(); filter(); });
        creativeButtons.clear();
        // Button 0 is the "all" pseudo-tab, so there are size+1 buttons and button i maps to
        // creativeTabs.get(i - 1).
        for (int index = 0; index <= creativeTabs.size(); index++) {
            creativeButtons.add(addRenderableWidget(new CreativeTabButton(index)));
        }
        previousCreative = addRenderableWidget(new CreativeArrow(GRID_X, "‹",
                t("previous_categories"), b -> shiftCreative(-1)));
        nextCreative = addRenderableWidget(new CreativeArrow(GRID_X + GRID_W, "›",
                t("next_categories"), b -> shiftCreative(1)));
        // Runs after both arrows exist so their visibility and active state get set.
        layoutCreativeTabs();
        search = addRenderableWidget(new EditorTextField(font, GRID_X, 98, 564, 18,
                Component.translatable("dochi.editor.select.search"))); search.limit(96); search.value(query);
        search.placeholder(Component.translatable("dochi.editor.select.search"));
        search.responder(v -> { query = v; scroll = 0; filter(); });
        String cancel = DochiGameEditorText.translate("dochi.controls.cancel");
        String apply = DochiGameEditorText.translate("dochi.controls.apply");
        // Right-aligns at x 582, placing cancel first and apply 6 px to its left.
        int cancelX = 582 - ShopEditorControls.width(cancel);
        int applyX = cancelX - 6 - ShopEditorControls.width(apply);
        applyButton = control(applyX, 344, apply,
                ShopEditorControls.Kind.ACTION, () -> false,
                b -> { if (selected != null) { Minecraft.getInstance().setScreen(owner); choose.accept(selected); } });
        control(cancelX, 344, cancel,
                ShopEditorControls.Kind.ACTION, () -> false, b -> onClose());
    }
    @Override public void render(GuiGraphics g, int mx, int my, float delta) {
        EditorFlyoutUi.renderModal(g, this.width, this.height,
                () -> { if (owner != null) owner.render(g, -10000, -10000, delta); else g.fill(0, 0, this.width, this.height, 0xFF111820); },
                () -> renderPicker(g, mx, my, delta));
    }

    private void renderPicker(GuiGraphics g, int mx, int my, float delta) {
        // Converts the mouse into panel space the same way the input handlers do.
        float s = (float) scale(); int px = (int) (mx / s - offsetX()), py = (int) (my / s - offsetY());
        // Scaling comes before translating, so the offsets are applied in panel units.
        g.pose().pushPose(); g.pose().scale(s, s, 1); g.pose().translate(offsetX(), offsetY(), 0);
        try {
        EditorFlyoutUi.drawPanel(g, 0, 0, 600, 380);
        // Flushing and lifting z by 100 draws the picker content above the panel background.
        g.flush(); g.pose().translate(0f, 0f, 100f);
        g.drawString(font, title, GRID_X, 16, 0xFFA7FF70, false);
        g.drawString(font, inventorySource ? t("inventory") : t("all"),
                GRID_X, 123, DrmUiTextColors.secondary(), false);
        for (int i = 0; i < COLS * ROWS; i++) {
            // Slot i sits at column i%18 and row i/18, shifted by scroll whole rows. For example,
            // with scroll 2 and i 19, idx is 55 at x 48, y 168.
            int x = GRID_X + (i % COLS) * SLOT, y = GRID_Y + (i / COLS) * SLOT, idx = scroll * COLS + i;
            if (idx < results.size()) {
                // The plain frame is drawn only when the skin renderer reports that it drew
                // nothing.
                if (!DrmUiSkinRenderer.drawClientScaledItemSlot(g, x, y, SLOT_FRAME, SLOT_FRAME)) {
                    g.fill(x, y, x + SLOT_FRAME, y + SLOT_FRAME, 0xFF17212B); g.renderOutline(x, y, SLOT_FRAME, SLOT_FRAME, 0xFF445264);
                }
                Entry entry = results.get(idx); boolean on = entry.selection.equals(selected);
                if (on) g.renderOutline(x, y, SLOT_FRAME, SLOT_FRAME, 0xFFA7FF70);
                ItemStack stack = entry.stack;
                // The scissor clips the 1.5x icon (16 px to 24) to the slot's interior.
                GuiPoseScissor.push(g, x + 1, y + 1, 26, 26);
                g.pose().pushPose();
                try {
                    g.pose().translate(x + 2, y + 2, 0); g.pose().scale(1.5f, 1.5f, 1);
                    ItemRenderUtil.renderWithCount(g, font, stack, 0, 0);
                } finally {
                    // The finally block restores pose and scissor even if item rendering throws.
                    g.flush(); g.pose().popPose(); g.disableScissor();
                }
            }
        }
        if (maxScroll() > 0) {
            var bar = scrollbar();
            if (!DrmUiSkinRenderer.drawClientScrollbar(g, bar.x() + bar.width() / 2,
                    bar.y(), bar.width() / 2, bar.height(), bar.thumbY(), bar.thumbHeight(), true, dragging)) {
                g.fill(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 0xFF26323C);
                g.fill(bar.x(), bar.thumbY(), bar.x() + bar.width(), bar.thumbY() + bar.thumbHeight(), 0xFF9DCAC3);
            }
        }
        if (results.isEmpty()) g.drawString(font, t("empty"), GRID_X, 158, DrmUiTextColors.secondary(), false);
        // Recomputed every frame, so apply stays enabled only while the selection resolves to a
        // non-empty stack. This overrides the true value set on click.
        applyButton.active = selected != null && !ShopItemFactory.currencyStack(selected.itemId, selected.nbt).isEmpty();
        // Widgets receive panel-space mouse coordinates because they are positioned in panel
        // units.
        super.render(g, px, py, delta);
        // Tab hover text and the item tooltip are drawn after the widgets so they sit on top.
        for (CreativeTabButton tab : creativeButtons) {
            if (tab.visible && tab.isHoveredOrFocused()) {
                EditorHoverTextUi.drawBelow(g, font, tab.getMessage().getString(),
                        tab.getX(), tab.getY(), CREATIVE_ARROW - 2, CREATIVE_SLOT,
                        600, 380);
            }
        }
        int idx = at(px, py); if (idx >= 0) { Entry entry = results.get(idx); g.renderTooltip(font, entry.stack, px, py); }
        } finally { g.flush(); g.pose().popPose(); }
    }

    private int at(double x, double y) {
        // Maps a panel point to a result index, or -1 for empty or out-of-grid points. For
        // example, (50, 170) with scroll 0 gives row 1, column 1, so idx 19.
        if (x < GRID_X || x >= GRID_X + GRID_W || y < GRID_Y || y >= GRID_Y + GRID_H) return -1;
        int row = (int) (y - GRID_Y) / SLOT, col = (int) (x - GRID_X) / SLOT;
        int idx = scroll * COLS + row * COLS + col; return idx < results.size() ? idx : -1;
    }

    /**
     * Scrollbar geometry in panel units; maximum equals maxScroll and disables hit testing when it
     * is 0.
     */
    private record PickerScrollbar(int x, int y, int width, int height, int thumbY,
                                   int thumbHeight, int maximum) {
        boolean contains(double px, double py) {
            return maximum > 0 && px >= x && px < x + width && py >= y && py < y + height;
        }

        /**
         * When pressed on the thumb, the exact offset inside it is kept. Elsewhere half the thumb
         * height is used, so the thumb centers on the pointer.
         */
        int grab(double py) {
            return py >= thumbY && py < thumbY + thumbHeight
                    ? (int) py - thumbY : thumbHeight / 2;
        }

        /**
         * Maps the pointer to a row as (py - y - grab) * maximum / (height - thumb), rounded and
         * clamped. For example, with maximum 6 and thumb 90, py 228 and grab 45 give 45*6/90 = 3.
         */
        int offset(double py, int grab) {
            return Math.max(0, Math.min(maximum, (int) Math.round(
                    (py - y - grab) * maximum / Math.max(1, height - thumbHeight))));
        }
    }

    private PickerScrollbar scrollbar() {
        // The track sits at 18 + 540 + 8 = 566 and is 16 wide.
        int maximum = maxScroll(), trackX = GRID_X + GRID_W + 8;
        // The thumb is proportional but at least 18 high. For example, maximum 6 gives 180*6/12 =
        // 90, with thumbY = 138 + 90*scroll/6.
        int thumb = Math.min(GRID_H, Math.max(18,
                GRID_H * ROWS / (maximum + ROWS)));
        return new PickerScrollbar(trackX, GRID_Y, 16, GRID_H,
                GRID_Y + (GRID_H - thumb) * scroll / Math.max(1, maximum), thumb, maximum);
    }

    /**
     * Reuses the grab offset so the same point of the thumb stays under the pointer while
     * dragging.
     */
    private void drag(double y) { scroll = scrollbar().offset(y, scrollGrab); }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        mx = mx / scale() - offsetX(); my = my / scale() - offsetY(); var bar = scrollbar();
        // A left press on the scrollbar starts a drag and jumps the thumb before any slot hit
        // test.
        if (button == 0 && bar.contains(mx, my)) { dragging = true; scrollGrab = bar.grab(my); drag(my); return true; }
        // Selecting a slot unfocuses the search field so typed keys no longer edit the query.
        int idx = at(mx, my); if (idx >= 0 && button == 0) { selected = results.get(idx).selection; applyButton.active = true; search.setFocused(false); return true; }
        // Passes panel-space coordinates so they match where the widgets were placed.
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        mx = mx / scale() - offsetX(); my = my / scale() - offsetY();
        // In catalog mode, the wheel over the tab strip shifts tabs by one; wheel up (positive
        // scrollY) moves left.
        if (!inventorySource && mx >= GRID_X && mx < 582
                && my >= CREATIVE_Y && my < CREATIVE_Y + CREATIVE_SLOT) {
            shiftCreative(-(int) Math.signum(scrollY));
            return true;
        }
        if (mx >= GRID_X && mx < scrollbar().x() + scrollbar().width()
                && my >= GRID_Y && my < GRID_Y + GRID_H) {
            // Over the grid or its scrollbar, the wheel scrolls 3 rows per notch, clamped to
            // 0..maxScroll.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(scrollY) * 3));
            return true;
        }
        return false;
    }
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // An active drag takes the move before any widget, and only the absolute y matters.
        if (dragging) { drag(my / scale() - offsetY()); return true; }
        return super.mouseDragged(mx / scale() - offsetX(), my / scale() - offsetY(),
                button, dx / scale(), dy / scale());
    }
    @Override public boolean mouseReleased(double mx, double my, int button) { dragging = false; return super.mouseReleased(mx / scale() - offsetX(), my / scale() - offsetY(), button); }
    /**
     * Closing returns to the owner without calling the callback.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(owner); }
    @Override public boolean isPauseScreen() { return false; }

    private void chooseCreative(int index) {
        // Button index 0 maps to -1, the all-items state in which the filter ignores
        // categoryItems.
        creativeIndex = index - 1;
        categoryItems = EditorCreativeCatalog.items(
                creativeIndex < 0 ? null : creativeTabs.get(creativeIndex));
        scroll = 0; filter();
    }

    private void shiftCreative(int direction) {
        // The largest offset is (size+1 buttons) minus 21 visible. With 14 tabs there are 15
        // buttons, so the maximum is 0 and neither arrow can move.
        int maximum = Math.max(0, creativeTabs.size() + 1 - CREATIVE_VISIBLE);
        creativeOffset = Math.max(0, Math.min(maximum, creativeOffset + direction));
        layoutCreativeTabs();
    }

    private void layoutCreativeTabs() {
        for (CreativeTabButton button : creativeButtons) {
            // Buttons are visible only in catalog mode and inside the window. X is 48 + (index -
            // offset)*24, so with offset 2, button 3 sits at 72.
            button.visible = !inventorySource && button.index >= creativeOffset
                    && button.index < creativeOffset + CREATIVE_VISIBLE;
            button.setX(CREATIVE_START + (button.index - creativeOffset) * CREATIVE_SLOT);
        }
        // Skips arrow state while the arrows have not been created yet.
        if (previousCreative != null) {
            previousCreative.visible = nextCreative.visible = !inventorySource;
            previousCreative.active = creativeOffset > 0;
            // Next stays active while buttons remain beyond the visible window.
            nextCreative.active = creativeOffset + CREATIVE_VISIBLE < creativeTabs.size() + 1;
        }
    }

    /**
     * Arrow button on the tab strip row that draws a glyph; its label is the message text.
     */
    private final class CreativeArrow extends net.minecraft.client.gui.components.Button {
        private final String glyph;

        CreativeArrow(int x, String glyph, String label,
                      net.minecraft.client.gui.components.Button.OnPress press) {
            // The previous arrow is placed at x 18 and the next arrow at 558, on either side of
            // the 48..552 tab strip.
            super(x, CREATIVE_Y, CREATIVE_ARROW, CREATIVE_ARROW,
                    DochiGameEditorText.literal(label), press, DEFAULT_NARRATION);
            this.glyph = glyph;
        }

        @Override public void playDownSound(net.minecraft.client.sounds.SoundManager sounds) {
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            EditorControlUi.drawIconAction(g, Minecraft.getInstance().font, getX(), getY(),
                    getWidth(), getHeight(), glyph, active, isHoveredOrFocused());
        }
    }

    /**
     * One tab in the creative strip; index 0 is "all" and index i stands for creativeTabs.get(i -
     * 1).
     */
    private final class CreativeTabButton extends net.minecraft.client.gui.components.Button {
        private final int index;

        @Override public void playDownSound(net.minecraft.client.sounds.SoundManager sounds) {
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }

        CreativeTabButton(int index) {
            // The display name becomes the message that the hover text shows.
            super(GRID_X, CREATIVE_Y, CREATIVE_SLOT - 2, CREATIVE_SLOT,
                    index == 0
                            ? DochiGameEditorText.literal(t("all"))
                            : creativeTabs.get(index - 1).getDisplayName(),
                    b -> chooseCreative(index), DEFAULT_NARRATION);
            this.index = index;
        }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            // Highlighted when this button's tab is the chosen one (creativeIndex == index - 1).
            EditorFormStyle.draw(g, Minecraft.getInstance().font, getX(), getY(),
                    getWidth(), getHeight(), "", EditorFormStyle.Role.PAGE,
                    creativeIndex == index - 1, active, isHoveredOrFocused());
            // The "all" button shows a compass, and the others show their tab's icon item.
            g.renderItem(index == 0
                    ? ShopItemFactory.currencyStack("minecraft:compass", "")
                    : creativeTabs.get(index - 1).getIconItem(), getX() + 3, getY() + 4);
        }
    }
}
