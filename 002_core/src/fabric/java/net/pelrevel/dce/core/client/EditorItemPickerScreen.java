/*
 * Shows a modal item picker over an owner screen: a 600x380 panel, shrunk to fit small windows,
 * lists items in an 18x6 grid taken either from a catalog built from the item ids or from the
 * inventory currency items. The catalog is filled 128 ids at a time, first in the constructor and
 * then on each method_25393 call, and each batch re-runs filter, so the results list grows while
 * the screen is open. filter narrows the active source by the lower-cased search text and, for the
 * catalog, by the chosen creative category. Scrolling, the scrollbar, hit-testing and rendering
 * all read the shared results list and scroll row. Mouse input is mapped into panel coordinates
 * before any test, and Apply restores the owner screen and then passes the selected Selection to
 * the callback.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextUi;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.class_1144;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class EditorItemPickerScreen extends DochiEditorScreen
{
    /**
     * Value handed to the callback; record equality compares all three components, which is how
     * the grid decides which slot gets the selection outline.
     */
    @Environment(EnvType.CLIENT)
    public record Selection(String itemId, String nbt, int count)
    {
    }

    /**
     * Pairs a Selection with the stack drawn in its slot and a lower-cased "itemId displayName"
     * string that filter matches the query against.
     */
    @Environment(EnvType.CLIENT)
    private record Entry(Selection selection, class_1799 stack, String search)
    {
    }

    private final class_437 owner;
    private final Consumer<Selection> choose;
    private final boolean allowEmpty;
    /**
     * Grows in id order as index runs and is never cleared.
     */
    private final List<Entry> catalog = new ArrayList<>();
    /**
     * Built once in the constructor from the inventory currency items.
     */
    private final List<Entry> inventory = new ArrayList<>();
    /**
     * Filtered view of either inventory or catalog; the grid, scrollbar and at() all index into
     * it, so it must be rebuilt through filter whenever the source, query or category changes.
     */
    private final List<Entry> results = new ArrayList<>();
    private final String[] ids = EditorValueProvider.itemIds();
    /**
     * Count of ids already processed by index; the catalog is complete once this equals
     * ids.length.
     */
    private int indexed;
    /**
     * First visible grid row, kept within 0..maxScroll().
     */
    private int scroll;
    /**
     * Distance from the thumb top to the pointer at press time, reused for every drag step so the
     * thumb does not jump.
     */
    private int scrollGrab;
    private boolean inventorySource;
    /**
     * Set by a left press on the scrollbar and cleared on any release; while set, drags move the
     * scrollbar instead of reaching widgets.
     */
    private boolean dragging;
    private String query = "";
    /**
     * Null until a slot is clicked unless an initial Selection was passed; Apply does nothing
     * while it is null.
     */
    private Selection selected;
    private EditorTextField search;
    private class_4185 applyButton;
    private final List<class_1761> creativeTabs = EditorCreativeCatalog.tabs();
    private final List<CreativeTabButton> creativeButtons = new ArrayList<>();
    private final Map<String, List<class_1799>> creativeItems = EditorCreativeCatalog.stacksByItem(creativeTabs);
    /**
     * Stacks of the chosen creative tab; ignored while creativeIndex is -1.
     */
    private Set<class_1799> categoryItems = Set.of();
    /**
     * -1 means no category filter; otherwise an index into creativeTabs, one less than the index
     * of the button that chose it.
     */
    private int creativeIndex = -1;
    /**
     * Index of the first creative button shown in the strip.
     */
    private int creativeOffset;
    private class_4185 previousCreative;
    private class_4185 nextCreative;
    /**
     * Category strip layout in panel units: up to 21 buttons of 24 units each start at x 48,
     * between the arrows at x 18 and 558.
     */
    private static final int CREATIVE_Y = 64;
    private static final int CREATIVE_SLOT = 24;
    private static final int CREATIVE_VISIBLE = 21;
    private static final int CREATIVE_START = 48;
    private static final int CREATIVE_ARROW = 24;

    /**
     * The grid is 18 columns by 6 rows of 30-unit cells starting at (18,138), so it spans 540 by
     * 180 units; each 28-unit frame holds a 24-unit icon inset by 2.
     */
    private static final int COLS = 18;
    private static final int ROWS = 6;
    private static final int SLOT = 30;
    private static final int GRID_X = 18;
    private static final int GRID_Y = 138;
    private static final int GRID_W = COLS * SLOT;
    private static final int GRID_H = ROWS * SLOT;
    private static final int SLOT_FRAME = 28;
    private static final int ICON_SIZE = 24;
    private static final int ICON_INSET = (SLOT_FRAME - ICON_SIZE) / 2;


    @Override
    public void method_49589()
    {
    }

    /**
     * A null or blank id opens with nothing selected; otherwise it becomes a Selection with empty
     * nbt and count 1.
     */
    public static void open(class_437 owner, String initial, Consumer<Selection> choose)
    {
        open(owner, initial != null && !initial.isBlank() ? new Selection(initial, "", 1) : null, choose);
    }

    /**
     * Same as the four-argument form with allowEmpty false.
     */
    public static void open(class_437 owner, EditorItemPickerScreen.Selection initial, Consumer<EditorItemPickerScreen.Selection> choose)
    {
        open(owner, initial, false, choose);
    }

    /**
     * The owner is kept so it can be drawn behind the panel and put back on apply or cancel.
     */
    public static void open(class_437 owner, EditorItemPickerScreen.Selection initial, boolean allowEmpty, Consumer<EditorItemPickerScreen.Selection> choose)
    {
        class_310.method_1551().method_1507(new EditorItemPickerScreen(owner, initial, allowEmpty, choose));
    }

    private EditorItemPickerScreen(class_437 owner, EditorItemPickerScreen.Selection initial, boolean allowEmpty, Consumer<EditorItemPickerScreen.Selection> choose)
    {
        super(class_2561.method_43471("dochi.item_picker.title"));
        this.owner = owner;
        this.choose = choose;
        this.allowEmpty = allowEmpty;
        this.selected = initial;
        // The drawn stack count is raised to at least 1 while the Selection keeps the raw count,
        // so an item reported with count 0 shows as 1 but is returned as 0.
        for (EditorValueProvider.InventoryItemEntry item : EditorValueProvider.inventoryCurrencyItems())
        {
            class_1799 stack = ShopItemFactory.currencyStack(item.itemId(), item.nbt());
            stack.method_7939(Math.max(1, item.count()));
            this.inventory.add(entry(new Selection(item.itemId(), item.nbt(), item.count()), stack, item.displayName()));
        }
        // Indexes the first batch of catalog ids and fills results before the first frame.
        this.index();
    }

    private static EditorItemPickerScreen.Entry entry(EditorItemPickerScreen.Selection selection, class_1799 stack, String name)
    {
        // For example id "minecraft:stone" with name "Stone" gives the search text
        // "minecraft:stone stone", so both id and display name match.
        return new EditorItemPickerScreen.Entry(selection, stack, (selection.itemId() + " " + name).toLowerCase(Locale.ROOT));
    }

    private static String t(String key)
    {
        return DochiGameEditorText.translate("dochi.item_picker." + key);
    }

    /**
     * Shrinks the panel only when the window is under 620x400 and never enlarges it; a 310x200
     * window gives min(1, 0.5, 0.5) = 0.5.
     */
    private double scale()
    {
        return Math.min(1.0D, Math.min(this.field_22789 / 620.0D, this.field_22790 / 400.0D));
    }

    private double offsetX()
    {
        // Centers the panel in scaled units: width 310 at scale 0.5 is 620 units wide, giving
        // (620-600)/2 = 10.
        return (this.field_22789 / this.scale() - 600) / 2.0D;
    }

    private double offsetY()
    {
        return (this.field_22790 / this.scale() - 380) / 2.0D;
    }

    /**
     * Processes at most 128 ids per call, resuming at indexed, so a 1000-id list finishes after
     * the constructor call plus seven calls from method_25393.
     */
    private void index()
    {
        int end = Math.min(this.ids.length, this.indexed + 128);
        while (this.indexed < end)
        {
            String id = this.ids[this.indexed];
            List<class_1799> variants = this.creativeItems.get(id);
            // Ids with creative variants add one entry per variant, carrying that variant's data
            // string and count.
            if (variants != null)
            {
                for (class_1799 variant : variants)
                {
                    class_1799 stack = variant.method_7972();
                    String data = DochiItemStackCompat.stackDataString(stack);
                    Selection selection = new Selection(id, data, stack.method_7947());
                    this.catalog.add(entry(selection, stack, ShopItemFactory.displayName(stack, id)));
                }
            }
            else
            {
                class_1799 stack = ShopItemFactory.currencyStack(id, "");
                // Ids whose stack reports method_7960 true are left out of the catalog.
                if (!stack.method_7960())
                {
                    this.catalog.add(entry(new Selection(id, "", 1), stack, ShopItemFactory.displayName(stack, id)));
                }
            }
            this.indexed++;
        }
        // Re-filtering after each batch makes newly indexed entries appear in the grid without any
        // user action.
        this.filter();
    }

    @Override
    public void method_25393()
    {
        // Keeps indexing while ids remain; once all are processed the call does nothing.
        if (this.indexed < this.ids.length)
        {
            this.index();
        }
    }

    private void filter()
    {
        // An empty query matches every entry, since every string contains the empty string.
        String needle = this.query.toLowerCase(Locale.ROOT).trim();
        this.results.clear();
        for (EditorItemPickerScreen.Entry entry : this.inventorySource ? this.inventory : this.catalog)
        {
            // The category filter applies only to the catalog; inventory entries are matched by
            // text alone.
            if ((this.inventorySource || this.creativeIndex < 0 || this.categoryItems.contains(entry.stack))
                    && entry.search.contains(needle))
            {
                this.results.add(entry);
            }
        }
        // Clamps rather than resets scroll, so a shrinking list never leaves the view past its
        // last row.
        this.scroll = Math.min(this.scroll, this.maxScroll());
    }

    private int maxScroll()
    {
        // Rows beyond the six visible: 200 results need (200+17)/18 = 12 rows, giving 6, while 100
        // results need 6 rows, giving 0.
        return Math.max(0, (this.results.size() + COLS - 1) / COLS - ROWS);
    }

    private class_4185 control(int x, int y, String label, ShopEditorControls.Kind kind, BooleanSupplier state, class_4185.class_4241 action)
    {
        // CHOICE controls get 14 units of width beyond the label; other kinds are sized to the
        // label alone.
        return this.method_37063(ShopEditorControls.create(x, y,
                ShopEditorControls.width(label) + (kind == ShopEditorControls.Kind.CHOICE ? 14 : 0),
                label,
                kind,
                state,
                action));
    }

    @Override
    protected void method_25426()
    {
        int x = 18;
        // Switching source resets scroll, shows or hides the creative strip and rebuilds results;
        // the chosen category stays set but is ignored while inventorySource is true.
        class_4185 all = this.control(x, 36, t("all"), ShopEditorControls.Kind.TAB, () -> !this.inventorySource,
                button -> { this.inventorySource = false; this.scroll = 0; this.layoutCreativeTabs(); this.filter(); });
        // The Inventory tab sits 6 units right of the All tab, whatever the width of its
        // translated label.
        x += all.method_25368() + 6;
        this.control(x, 36, t("inventory"), ShopEditorControls.Kind.TAB, () -> this.inventorySource,
                button -> { this.inventorySource = true; this.scroll = 0; this.layoutCreativeTabs(); this.filter(); });
        // Cleared before re-adding so repeated method_25426 calls do not leave stale buttons in
        // the list that layout and hover drawing iterate.
        this.creativeButtons.clear();
        // One button more than there are tabs: button 0 clears the category and button n selects
        // creativeTabs n-1.
        for (int index = 0; index <= this.creativeTabs.size(); index++)
        {
            this.creativeButtons.add(this.method_37063(new CreativeTabButton(index)));
        }
        this.previousCreative = this.method_37063(new CreativeArrow(18, "\u2039", t("previous_categories"), button -> this.shiftCreative(-1)));
        this.nextCreative = this.method_37063(new CreativeArrow(558, "\u203a", t("next_categories"), button -> this.shiftCreative(1)));
        // Runs after the arrows are created so their visibility and enabled state are set as well.
        this.layoutCreativeTabs();
        this.search = this.method_37063(new EditorTextField(
                this.field_22793, 18, 98, 564, 18,
                class_2561.method_43471("dochi.editor.select.search")));
        this.search.limit(96);
        // Restores the current query into the freshly created field.
        this.search.value(this.query);
        this.search.placeholder(class_2561.method_43471("dochi.editor.select.search"));
        // Each edit resets scroll to the top and re-filters.
        this.search.responder(v -> { this.query = v; this.scroll = 0; this.filter(); });
        String cancel = DochiGameEditorText.translate("dochi.controls.cancel");
        String apply = DochiGameEditorText.translate("dochi.controls.apply");
        // Cancel is right-aligned to x 582 and Apply sits 6 units to its left, so both adapt to
        // translated label widths.
        int cx = 582 - ShopEditorControls.width(cancel);
        int ax = cx - 6 - ShopEditorControls.width(apply);
        // The owner is put back through method_1507 before choose receives the selection; with
        // nothing selected the press is ignored.
        this.applyButton = this.control(ax, 344, apply, ShopEditorControls.Kind.ACTION, () -> false,
                button -> { if (this.selected != null) { class_310.method_1551().method_1507(this.owner); this.choose.accept(this.selected); } });
        // Cancel goes through method_25419, which returns to the owner without calling choose.
        this.control(cx, 344, cancel, ShopEditorControls.Kind.ACTION, () -> false, button -> this.method_25419());
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float dt)
    {
        // The owner, or a plain fill when there is none, is drawn as the backdrop and the picker
        // is drawn on top.
        EditorFlyoutUi.renderModal(g, this.field_22789, this.field_22790,
                () -> {
                    if (this.owner != null)
                    {
                        // The pointer is passed far outside the screen so the owner is drawn
                        // without reacting to the real mouse position.
                        this.owner.method_25394(g, -10000, -10000, dt);
                    }
                    else
                    {
                        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF111820);
                    }
                },
                () -> this.renderPicker(g, mx, my, dt));
    }

    private void renderPicker(class_332 g, int mx, int my, float dt)
    {
        float z = (float) this.scale();
        // Mouse position in panel units, undoing the scale and centering applied to the pose; with
        // scale 0.5 and offsetX 10, a mouse x of 105 maps to 210 - 10 = 200.
        int px = (int) (mx / z - this.offsetX());
        int py = (int) (my / z - this.offsetY());
        g.method_51448().method_22903();
        // Scaling before translating means the offset is applied in scaled units, matching how px
        // and py are derived.
        g.method_51448().method_22905(z, z, 1.0F);
        g.method_51448().method_22904(this.offsetX(), this.offsetY(), 0.0D);
        try
        {
            EditorFlyoutUi.drawPanel(g, 0, 0, 600, 380);
            g.method_51452();
            g.method_51448().method_46416(0.0F, 0.0F, 100.0F);
        g.method_51439(this.field_22793, this.field_22785, 18, 16, 0xFFA7FF70, false);
        g.method_51433(this.field_22793, this.inventorySource ? t("inventory") : t("all"), 18, 123, DrmUiTextColors.secondary(), false);
        // Walks the 108 visible cells; cell i is column i%18 and row i/18 and shows results entry
        // scroll*18+i, so with scroll 2, cell 19 is row 1, column 1 and shows entry 55.
        for (int i = 0; i < COLS * ROWS; i++)
        {
            int x = GRID_X + i % COLS * SLOT;
            int y = GRID_Y + i / COLS * SLOT;
            int index = this.scroll * COLS + i;
            if (index < this.results.size())
            {
                // Falls back to a plain filled and outlined frame when the skin renderer reports
                // it did not draw the slot.
                if (!DrmUiSkinRenderer.drawClientScaledItemSlot(g, x, y, SLOT_FRAME, SLOT_FRAME))
                {
                    g.method_25294(x, y, x + SLOT_FRAME, y + SLOT_FRAME, 0xFF17212B);
                    g.method_49601(x, y, SLOT_FRAME, SLOT_FRAME, 0xFF445264);
                }
                EditorItemPickerScreen.Entry e = this.results.get(index);
                boolean on = e.selection.equals(this.selected);
                if (on)
                {
                    g.method_49601(x, y, SLOT_FRAME, SLOT_FRAME, 0xFFA7FF70);
                }
                class_1799 stack = e.stack;
                // Icons are clipped to the frame interior, inset by 2 and scaled by 24/16 = 1.5;
                // the finally block restores the pose even if item rendering throws.
                GuiPoseScissor.push(g, x + 1, y + 1, SLOT_FRAME - 2, SLOT_FRAME - 2);
                g.method_51448().method_22903();
                try
                {
                    g.method_51448().method_46416(x + ICON_INSET, y + ICON_INSET, 0.0F);
                    g.method_51448().method_22905(ICON_SIZE / 16.0F, ICON_SIZE / 16.0F, 1.0F);
                    net.pelrevel.dce.core.client.ItemRenderUtil.renderWithCount(g, this.field_22793, stack, 0, 0);
                }
                finally
                {
                    g.method_51452();
                    g.method_51448().method_22909();
                    g.method_44380();
                }
            }
        }
        // The scrollbar is drawn only when there are rows beyond the visible six.
        if (this.maxScroll() > 0)
        {
            PickerScrollbar bar = this.scrollbar();
            // The skinned scrollbar gets the right half of the 16-unit track, while the flat
            // fallback fills the whole width.
            if (!DrmUiSkinRenderer.drawClientScrollbar(g, bar.x() + bar.width() / 2, bar.y(), bar.width() / 2,
                    bar.height(), bar.thumbY(), bar.thumbHeight(), true, this.dragging))
            {
                g.method_25294(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 0xFF26323C);
                g.method_25294(bar.x(), bar.thumbY(), bar.x() + bar.width(), bar.thumbY() + bar.thumbHeight(), 0xFF9DCAC3);
            }
        }
        if (this.results.isEmpty())
        {
            g.method_51433(this.field_22793, t("empty"), 18, 158, DrmUiTextColors.secondary(), false);
        }
        // Apply's enabled state is recomputed every frame, so a selection whose id and nbt give a
        // stack reporting method_7960 true keeps Apply disabled even after a click enabled it.
        this.applyButton.field_22763 = this.selected != null && !ShopItemFactory.currencyStack(this.selected.itemId, this.selected.nbt).method_7960();
            // Child widgets receive panel coordinates, which is why the mouse handlers below
            // convert before delegating.
            super.method_25394(g, px, py, dt);
            // Tab tooltips are drawn after the widgets so they appear on top of the strip and
            // grid.
            for (CreativeTabButton tab : this.creativeButtons)
            {
                if (tab.field_22764 && tab.method_25367())
                {
                    EditorHoverTextUi.drawBelow(g, this.field_22793, tab.method_25369().getString(), tab.method_46426(), tab.method_46427(), CREATIVE_SLOT - 2, CREATIVE_SLOT, 600, 380);
                }
            }
        // The item tooltip for the hovered cell is drawn last, at panel coordinates inside the
        // scaled pose.
        int index = this.at(px, py);
        if (index >= 0)
        {
            EditorItemPickerScreen.Entry e = this.results.get(index);
            g.method_51446(this.field_22793, e.stack, px, py);
        }
        }
        finally
        {
            // Balances the pose push made before the try block.
            g.method_51452();
            g.method_51448().method_22909();
        }
    }

    /**
     * Maps a panel point to a results index, or -1 outside the grid or past the last entry;
     * (80,170) at scroll 0 is column 62/30 = 2, row 32/30 = 1, so index 20.
     */
    private int at(double x, double y)
    {
        if (x < GRID_X || x >= GRID_X + GRID_W || y < GRID_Y || y >= GRID_Y + GRID_H)
        {
            return -1;
        }
        int index = this.scroll * COLS + (int)(y - GRID_Y) / SLOT * COLS + (int)(x - GRID_X) / SLOT;
        return index < this.results.size() ? index : -1;
    }

    /**
     * Track geometry in panel units plus the scroll maximum, rebuilt from the current state each
     * time it is needed.
     */
    @Environment(EnvType.CLIENT)
    private record PickerScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, int maximum)
    {
        boolean contains(double px, double py)
        {
            // A zero maximum makes the bar ignore presses, since there is nothing to scroll.
            return this.maximum > 0 && px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
        }

        int grab(double py)
        {
            // Pressing on the thumb keeps the pointer's place within it; pressing elsewhere on the
            // track centers the thumb under the pointer.
            return py >= this.thumbY && py < this.thumbY + this.thumbHeight ? (int)py - this.thumbY : this.thumbHeight / 2;
        }

        int offset(double py, int grab)
        {
            // Maps the thumb top (pointer minus grab) across the free track length onto
            // 0..maximum, rounded and clamped; with the track at 138, a 90-unit thumb and maximum
            // 6, pointer 228 with grab 45 gives 45*6/90 = 3.
            return Math.max(0, Math.min(this.maximum, (int)Math.round((py - this.y - grab) * this.maximum / Math.max(1, this.height - this.thumbHeight))));
        }
    }

    private EditorItemPickerScreen.PickerScrollbar scrollbar()
    {
        int max = this.maxScroll();
        // Thumb length is visible rows over total rows, at least 18 and at most the track; with
        // maximum 6 it is 180*6/12 = 90, and its top moves from 138 to 228 as scroll goes from 0
        // to 6.
        int thumb = Math.min(GRID_H, Math.max(18, GRID_H * ROWS / (max + ROWS)));
        // The track sits 8 units right of the grid, at x 566.
        return new PickerScrollbar(GRID_X + GRID_W + 8, GRID_Y, 16, GRID_H, GRID_Y + (GRID_H - thumb) * this.scroll / Math.max(1, max), thumb, max);
    }

    private void drag(double y)
    {
        this.scroll = this.scrollbar().offset(y, this.scrollGrab);
    }

    @Override
    public boolean method_25402(double x, double y, int button)
    {
        // Converts to panel units first; the scrollbar is tested before the grid, and only the
        // left button drags or selects.
        x = x / this.scale() - this.offsetX();
        y = y / this.scale() - this.offsetY();
        PickerScrollbar bar = this.scrollbar();
        if (button == 0 && bar.contains(x, y))
        {
            this.dragging = true;
            this.scrollGrab = bar.grab(y);
            // Moves the view at once, so a press on the track jumps there before any drag.
            this.drag(y);
            return true;
        }
        int i = this.at(x, y);
        if (i >= 0 && button == 0)
        {
            // Selecting unfocuses the search field and consumes the click, so widgets never see
            // it.
            this.selected = this.results.get(i).selection;
            this.applyButton.field_22763 = true;
            this.search.method_25365(false);
            return true;
        }
        // Unhandled clicks reach the widgets in panel coordinates.
        return super.method_25402(x, y, button);
    }

    @Override
    public boolean method_25401(double x, double y, double dx, double dy)
    {
        x = x / this.scale() - this.offsetX();
        y = y / this.scale() - this.offsetY();
        // The wheel over the category strip moves it one button per notch, opposite the wheel
        // sign; the strip is hidden in inventory mode, so this is skipped then.
        if (!this.inventorySource && x >= 18 && x < 582 && y >= CREATIVE_Y && y < CREATIVE_Y + CREATIVE_SLOT)
        {
            this.shiftCreative(-(int)Math.signum(dy));
            return true;
        }
        // Over the grid or its scrollbar the wheel moves three rows per notch, clamped; from
        // scroll 1, a dy of 1 gives max(0, -2) = 0.
        if (x >= GRID_X && x < this.scrollbar().x() + this.scrollbar().width() && y >= GRID_Y && y < GRID_Y + GRID_H)
        {
            this.scroll = Math.max(0, Math.min(this.maxScroll(), this.scroll - (int)Math.signum(dy) * 3));
            return true;
        }
        // Wheel events elsewhere are not passed to child widgets.
        return false;
    }

    @Override
    public boolean method_25403(double x, double y, int button, double dx, double dy)
    {
        // While dragging the scrollbar only the vertical position matters, and widgets do not
        // receive the drag.
        if (this.dragging)
        {
            this.drag(y / this.scale() - this.offsetY());
            return true;
        }
        // Deltas are divided by the scale as well, so widgets see movement in panel units.
        return super.method_25403(x / this.scale() - this.offsetX(), y / this.scale() - this.offsetY(), button, dx / this.scale(), dy / this.scale());
    }

    @Override
    public boolean method_25406(double x, double y, int button)
    {
        // Cleared on any button release, before delegating, so a scrollbar drag cannot outlive the
        // press.
        this.dragging = false;
        return super.method_25406(x / this.scale() - this.offsetX(), y / this.scale() - this.offsetY(), button);
    }

    @Override
    public void method_25419()
    {
        // Closing returns to the owner without calling choose.
        class_310.method_1551().method_1507(this.owner);
    }

    @Override
    public boolean method_25421()
    {
        return false;
    }

    private void chooseCreative(int index)
    {
        // Button index 0 maps to -1 (no category) and button n maps to tab n-1.
        this.creativeIndex = index - 1;
        this.categoryItems = EditorCreativeCatalog.items(this.creativeIndex < 0 ? null : this.creativeTabs.get(this.creativeIndex));
        this.scroll = 0;
        this.filter();
    }

    private void shiftCreative(int direction)
    {
        // Clamps the first visible button to 0..(tabs+1-21); with 25 tabs there are 26 buttons and
        // the offset stops at 5, while 21 or fewer buttons keep it at 0.
        this.creativeOffset = Math.max(0, Math.min(Math.max(0, this.creativeTabs.size() + 1 - CREATIVE_VISIBLE), this.creativeOffset + direction));
        this.layoutCreativeTabs();
    }

    private void layoutCreativeTabs()
    {
        for (CreativeTabButton button : this.creativeButtons)
        {
            // Buttons outside the 21-wide window are hidden but still repositioned, and all are
            // hidden in inventory mode; x is 48 plus 24 for each step past the offset.
            button.field_22764 = !this.inventorySource && button.index >= this.creativeOffset && button.index < this.creativeOffset + CREATIVE_VISIBLE;
            button.method_46421(CREATIVE_START + (button.index - this.creativeOffset) * CREATIVE_SLOT);
        }
        // The arrows are only adjusted once method_25426 has created them.
        if (this.previousCreative != null)
        {
            this.previousCreative.field_22764 = this.nextCreative.field_22764 = !this.inventorySource;
            this.previousCreative.field_22763 = this.creativeOffset > 0;
            // Next stays enabled while buttons remain beyond the window, and Previous while the
            // window has moved from the start.
            this.nextCreative.field_22763 = this.creativeOffset + CREATIVE_VISIBLE < this.creativeTabs.size() + 1;
        }
    }

    /**
     * One square in the category strip; its index is the button position, not a tab index.
     */
    @Environment(EnvType.CLIENT)
    private final class CreativeTabButton extends class_4185
    {
        private final int index;

        CreativeTabButton(int index)
        {
            super(18, CREATIVE_Y, 22, 24,
                    index == 0 ? DochiGameEditorText.literal(t("all"))
                            : EditorItemPickerScreen.this.creativeTabs.get(index - 1).method_7737(),
                    button -> EditorItemPickerScreen.this.chooseCreative(index), class_4185.field_40754);
            this.index = index;
        }

        @Override
        public void method_25354(class_1144 sounds)
        {
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }

        @Override
        protected void method_48579(class_332 g, int mx, int my, float dt)
        {
            // Drawn as active when it is the chosen category, so button 0 is active while
            // creativeIndex is -1.
            EditorFormStyle.draw(g, class_310.method_1551().field_1772, this.method_46426(), this.method_46427(),
                    this.method_25368(), this.method_25364(), "", EditorFormStyle.Role.PAGE,
                    EditorItemPickerScreen.this.creativeIndex == this.index - 1, this.field_22763, this.method_25367());
            // Button 0 shows a compass stack and the others show their tab's method_7747 stack,
            // inset by 3 and 4.
            g.method_51427(this.index == 0 ? ShopItemFactory.currencyStack("minecraft:compass", "")
                    : EditorItemPickerScreen.this.creativeTabs.get(this.index - 1).method_7747(),
                    this.method_46426() + 3, this.method_46427() + 4);
        }
    }

    /**
     * Arrow button that draws only its glyph; the label text goes to the button constructor but is
     * not drawn here.
     */
    @Environment(EnvType.CLIENT)
    private final class CreativeArrow extends class_4185
    {
        private final String glyph;

        CreativeArrow(int x, String glyph, String label, class_4185.class_4241 press)
        {
            super(x, CREATIVE_Y, CREATIVE_ARROW, CREATIVE_ARROW,
                    DochiGameEditorText.literal(label), press, class_4185.field_40754);
            this.glyph = glyph;
        }

        @Override
        public void method_25354(class_1144 sounds)
        {
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }

        @Override
        protected void method_48579(class_332 g, int mx, int my, float dt)
        {
            EditorControlUi.drawIconAction(g, class_310.method_1551().field_1772, this.method_46426(), this.method_46427(),
                    this.method_25368(), this.method_25364(), this.glyph, this.field_22763, this.method_25367());
        }
    }
}
