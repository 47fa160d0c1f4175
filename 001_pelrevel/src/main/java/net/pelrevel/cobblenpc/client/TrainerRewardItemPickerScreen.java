/*
 * Lets the user pick one item stack, either from every registered item or from a snapshot of the
 * player's inventory, and hands it through the codec to a callback before returning to the parent
 * screen. The constructor fills the source lists once. filter() rebuilds the result list from the
 * active source whenever the query, source or category changes, and init() rebuilds all widgets
 * after a source switch or a category page turn. The 600x380 panel is scaled down to fit the
 * window and centered, and every mouse handler first maps window coordinates into panel space.
 * scroll counts grid rows, and selected is an index into results.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.TrainerGeneralItemCodec;
import net.pelrevel.cobblenpc.TrainerGeneralItemStack;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Modal screen that draws the parent screen underneath and itself as a flyout panel with source
 * buttons, category tabs, a search field, an item grid and apply/cancel buttons.
 */
final class TrainerRewardItemPickerScreen extends Screen {
    private static final int COLS = 18;
    private static final int ROWS = 6;
    private static final int SLOT = 30;
    private static final int GRID_X = 18;
    private static final int GRID_Y = 138;
    /**
     * The grid is 540 by 180 panel pixels, and each slot takes 30 of them.
     */
    private static final int GRID_W = COLS * SLOT;
    private static final int GRID_H = ROWS * SLOT;

    private final Screen parent;
    private final Consumer<TrainerGeneralItemStack> onApply;
    /**
     * Every registered item as a default one-count stack, built once per screen.
     */
    private final List<ItemStack> catalog = new ArrayList<>();
    /**
     * Copies of the non-empty inventory slots, so later inventory changes do not alter the list.
     */
    private final List<ItemStack> inventory = new ArrayList<>();
    /**
     * The filtered view that the grid, selected, scroll and at() all index into.
     */
    private final List<ItemStack> results = new ArrayList<>();
    private final List<CreativeModeTab> categories = new ArrayList<>();
    private List<ItemStack> categoryItems = List.of();
    private boolean inventorySource;
    private boolean dragging;
    /**
     * Index into categories of the active tab, or -1 to use the whole catalog.
     */
    private int category = -1;
    /**
     * Index of the first category tab shown; at most 20 tabs are visible at once.
     */
    private int categoryOffset;
    private int scroll;
    private int selected = -1;
    /**
     * Distance from the thumb top to where the mouse holds it, so dragging does not jump the
     * thumb.
     */
    private int grab;
    private String query = "";
    private EditBox search;
    private Button apply;
    private Grid grid;
    private Component status = Component.empty();

    TrainerRewardItemPickerScreen(Screen parent, Consumer<TrainerGeneralItemStack> onApply) {
        super(Component.translatable("screen.cobble_npc.after_action_item.title"));
        this.parent = parent;
        this.onApply = onApply;
        Minecraft mc = Minecraft.getInstance();
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            // Items whose default stack is empty are left out, so every catalog entry can render
            // and be chosen.
            if (!stack.isEmpty()) catalog.add(stack);
        }
        if (mc.player != null) for (int i = 0; i < mc.player.getInventory().getContainerSize(); i++) {
            ItemStack stack = mc.player.getInventory().getItem(i);
            if (!stack.isEmpty()) inventory.add(stack.copy());
        }
        if (mc.level != null && mc.player != null) {
            // Tab contents are rebuilt for the current features and creative state so that
            // getDisplayItems returns filled lists; only CATEGORY-type tabs become category
            // buttons.
            CreativeModeTabs.tryRebuildTabContents(mc.level.enabledFeatures(), mc.player.isCreative(), mc.level.registryAccess());
            categories.addAll(CreativeModeTabs.tabs().stream().filter(g -> g.getType() == CreativeModeTab.Type.CATEGORY).toList());
        }
        // apply and grid are still null here, and updateControls guards against that.
        filter();
    }

    @Override protected void init() {
        // init runs again after source and page changes, so old widgets are cleared to avoid
        // duplicates.
        clearWidgets();
        Button all = addRenderableWidget(DrmEditorUi.selectionButton(18, 36, sourceWidth(false), 20,
                tr("screen.cobble_npc.general_inventory.source.items"), () -> !inventorySource, b -> source(false)));
        addRenderableWidget(DrmEditorUi.selectionButton(24 + all.getWidth(), 36, sourceWidth(true), 20,
                tr("screen.cobble_npc.general_inventory.source.inventory"), () -> inventorySource, b -> source(true)));
        if (!inventorySource) {
            int visible = Math.min(20, categories.size());
            // Clamps the page offset; for example, with 25 categories and 20 visible, the offset
            // stays between 0 and 5.
            categoryOffset = Math.max(0, Math.min(categoryOffset, Math.max(0, categories.size() - visible)));
            // Tabs sit 24 pixels apart, so 20 tabs end at x 496, just before the page buttons at
            // 510 and 544.
            for (int i = 0; i < visible; i++) addRenderableWidget(new CategoryButton(categoryOffset + i, 18 + i * 24));
            if (categories.size() > visible) {
                addRenderableWidget(new CategoryPage(-1, 510));
                addRenderableWidget(new CategoryPage(1, 544));
            }
        }
        search = DrmEditorUi.textField(font, 18, 98, 564, 18,
                tr("screen.cobble_npc.general_inventory.search"));
        search.setMaxLength(96);
        // Puts the saved query back into the rebuilt field, so a rebuild keeps the search text.
        search.setValue(query);
        search.setHint(tr("screen.cobble_npc.general_inventory.search"));
        // Any edit resets scroll and selection, because the result indices change.
        search.setResponder(v -> { query = v; scroll = 0; selected = -1; filter(); });
        addRenderableWidget(search);
        grid = addRenderableWidget(new Grid());
        Component cancel = tr("screen.cobble_npc.common.cancel");
        Component confirm = tr("screen.cobble_npc.common.apply");
        int cw = DrmEditorUi.contentButtonWidth(200, cancel);
        int aw = DrmEditorUi.contentButtonWidth(200, confirm);
        // Cancel is right-aligned to x 582, and apply sits 8 pixels to its left.
        int cx = 582 - cw;
        apply = small(cx - 8 - aw, 344, aw, confirm, b -> applySelection());
        small(cx, 344, cw, cancel, b -> onClose());
        updateControls();
    }

    private int sourceWidth(boolean inv) {
        return DrmEditorUi.contentButtonWidth(260, tr(inv
                ? "screen.cobble_npc.general_inventory.source.inventory"
                : "screen.cobble_npc.general_inventory.source.items"));
    }

    /**
     * Rebuilds widgets so the category tabs appear only for the item source.
     */
    private void source(boolean value) { inventorySource = value; scroll = 0; selected = -1; filter(); init(); }

    private void filter() {
        // Matching is case-insensitive against the registry id or the display name; a blank query
        // keeps everything, and "oak" would match an id such as minecraft:oak_log.
        results.clear(); String needle = query.strip().toLowerCase(Locale.ROOT);
        // The inventory source wins over any selected category; otherwise a chosen category
        // narrows the catalog.
        List<ItemStack> source = inventorySource ? inventory : category >= 0 ? categoryItems : catalog;
        for (ItemStack stack : source) {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            if (needle.isBlank() || id.contains(needle) || stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle))
                results.add(stack);
        }
        // Shrinking results can leave scroll past the end, so it is clamped into the new range.
        scroll = Math.max(0, Math.min(scroll, maxScroll())); updateControls();
    }

    private void updateControls() {
        // Apply is enabled only while selected points into the current results.
        if (apply != null) apply.active = selected >= 0 && selected < results.size();
        if (grid != null && selected >= 0 && selected < results.size()) grid.setMessage(results.get(selected).getHoverName());
    }

    private void applySelection() {
        // Does nothing without a valid selection, which keyboard confirm can trigger.
        if (selected < 0 || selected >= results.size()) return;
        try {
            TrainerGeneralItemStack value = TrainerGeneralItemCodec.capture(
                    results.get(selected).copy(), Minecraft.getInstance().level.registryAccess());
            // The screen closes only after the callback accepts; any RuntimeException, from
            // capture or the callback, keeps it open and shows a failure status.
            onApply.accept(value); onClose();
        } catch (RuntimeException failure) { status = tr("screen.cobble_npc.after_action_item.failed"); }
    }

    /**
     * Row count rounded up minus the 6 visible rows; for example, 200 results make 12 rows, so the
     * maximum scroll is 6.
     */
    private int maxScroll() { return Math.max(0, (results.size() + COLS - 1) / COLS - ROWS); }
    private DrmEditorScrollBar.Metrics bar() {
        // The bar sits at x 576, 6 wide and as tall as the grid, and measures rows.
        return DrmEditorScrollBar.metrics(576, GRID_Y, 6, GRID_H,
                (results.size() + COLS - 1) / COLS, ROWS, scroll);
    }
    private void drag(double y) { scroll = DrmEditorScrollBar.scrollFromMouse(bar(), y, grab); }
    private int at(double x, double y) {
        if (x < GRID_X || x >= GRID_X + GRID_W || y < GRID_Y || y >= GRID_Y + GRID_H) return -1;
        // Maps panel coordinates to a result index; for example, with scroll 2, x 80 and y 170
        // give row 1 and column 2, so index 36 + 18 + 2 = 56.
        int i = scroll * COLS + (((int) y - GRID_Y) / SLOT) * COLS + ((int) x - GRID_X) / SLOT;
        return i < results.size() ? i : -1;
    }

    @Override public void render(GuiGraphics context, int mx, int my, float delta) {
        // The parent gets mouse coordinates far off screen so none of its widgets render as
        // hovered.
        if (parent != null) parent.render(context, -10_000, -10_000, delta);
        float scale = (float) scale();
        // Converts the mouse position to panel space to match the scale and translate applied
        // below.
        int x = (int) (mx / scale - offsetX()), y = (int) (my / scale - offsetY());
        context.pose().pushPose();
        context.pose().scale(scale, scale, 1.0f);
        DrmEditorUi.beginFlyout(context, (int) (width / scale), (int) (height / scale));
        context.pose().translate(offsetX(), offsetY(), 0.0D);
        try {
            EditorFlyoutUi.drawPanel(context, 0, 0, 600, 380);
            DrmEditorUi.drawText(context, font, title, 18, 16, -5767312);
            if (!status.getString().isBlank()) DrmLabelFlow.draw(context, font, status, 18,
                    324, 564, -30070);
            // Runs every frame so the apply state and grid message follow changes made outside the
            // handlers.
            updateControls();
            super.render(context, x, y, delta);
            DrmEditorScrollBar.render(context, bar());
            for (GuiEventListener child : children()) if (child instanceof CategoryButton tab && tab.isMouseOver(x, y))
                EditorHoverTextUi.drawBelow(context, font, tab.getMessage().getString(), tab.getX(), tab.getY(), 22, 24, 600, 380);
            int hover = at(x, y);
            if (hover >= 0) context.renderTooltip(font, results.get(hover), x, y);
        } finally { EditorFlyoutUi.end(context); context.pose().popPose(); }
    }

    /**
     * One button spanning the whole grid, so the grid can take focus and keys; slot clicks are
     * handled in mouseClicked.
     */
    private final class Grid extends Button {
        Grid() { super(GRID_X, GRID_Y, GRID_W, GRID_H,
                tr("screen.cobble_npc.after_action_item.title"), b -> {}, DEFAULT_NARRATION); }
        @Override public void renderWidget(GuiGraphics g, int mx, int my, float dt) {
            for (int slot = 0; slot < COLS * ROWS; slot++) {
                // The first visible slot is the first item of row scroll.
                int i = scroll * COLS + slot;
                if (i >= results.size()) break;
                int x = GRID_X + slot % COLS * SLOT, y = GRID_Y + slot / COLS * SLOT;
                DrmEditorUi.itemSlot(g, x, y, SLOT - 2, SLOT - 2);
                if (i == selected) g.renderOutline(x, y, SLOT - 2, SLOT - 2, -5767312);
                ItemStack stack = results.get(i);
                g.renderItem(stack, x + 6, y + 6);
                g.renderItemDecorations(font, stack, x + 6, y + 6);
            }
            if (isFocused()) g.renderOutline(GRID_X - 2, GRID_Y - 2, GRID_W + 2, GRID_H + 2, -7488513);
        }
        @Override public boolean keyPressed(int key, int scan, int mods) {
            // GLFW arrow keys: right and left move by one, down and up move by a row of 18.
            if (key == 262 || key == 263 || key == 264 || key == 265) {
                // With nothing selected, movement starts from index 0.
                int next = Math.max(0, selected) + (key == 262 ? 1 : key == 263 ? -1 : key == 264 ? COLS : -COLS);
                selected = Math.max(0, Math.min(results.size() - 1, next));
                if (selected >= 0) { int row = selected / COLS;
                    // Scrolls just enough to show the new row; for example, index 130 is row 7, so
                    // scroll goes from 0 to 2.
                    if (row < scroll) scroll = row; else if (row >= scroll + ROWS) scroll = row - ROWS + 1;
                    updateControls(); }
                return true;
            }
            // Enter, keypad Enter and Space confirm the selection.
            if (key == 257 || key == 335 || key == 32) { applySelection(); return true; }
            return super.keyPressed(key, scan, mods);
        }
    }

    private final class CategoryButton extends Button {
        private final int index;
        CategoryButton(int index, int x) {
            super(x, 64, 22, 24, categories.get(index).getDisplayName(), b -> {
                // Clicking the active tab again clears the category and returns to the full
                // catalog.
                category = category == index ? -1 : index;
                // Copies the tab's display items so the shown stacks are separate from the tab's
                // own list.
                categoryItems = category < 0 ? List.of() : categories.get(category).getDisplayItems()
                        .stream().map(ItemStack::copy).toList();
                scroll = 0; selected = -1; filter();
            }, DEFAULT_NARRATION); this.index = index;
        }
        @Override public void renderWidget(GuiGraphics g, int mx, int my, float dt) {
            DrmEditorUi.listCard(g, getX(), getY(), getWidth(), getHeight(), category == index,
                    isHovered() || isFocused());
            g.renderItem(categories.get(index).getIconItem(), getX() + 3, getY() + 4);
        }
    }

    private final class CategoryPage extends Button {
        private final int direction;
        CategoryPage(int direction, int x) {
            super(x, 64, 28, 24, Component.translatable(direction < 0
                            ? "dochi.item_picker.previous_categories"
                            : "dochi.item_picker.next_categories"),
                    b -> { categoryOffset = Math.max(0, Math.min(Math.max(0, categories.size() - 20),
                            categoryOffset + direction)); init(); }, DEFAULT_NARRATION);
            this.direction = direction;
            // The active state is fixed when the button is built, which holds because every offset
            // change rebuilds the widgets.
            this.active = direction < 0 ? categoryOffset > 0 : categoryOffset + 20 < categories.size();
        }
        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float dt) {
            DrmEditorUi.listCard(g, getX(), getY(), getWidth(), getHeight(), false, isHovered() || isFocused());
            DrmEditorUi.drawCenteredText(g, font, direction < 0 ? "\u2039" : "\u203a",
                    getX() + 14, getY() + 8, DrmEditorUi.textColor());
        }
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        x = x / scale() - offsetX(); y = y / scale() - offsetY();
        DrmEditorScrollBar.Metrics bar = bar();
        // The scroll bar takes clicks only when there is something to scroll.
        if (button == 0 && maxScroll() > 0 && bar.containsTrack(x, y)) {
            // Grabbing the thumb keeps the click offset; clicking the track centers the thumb on
            // the cursor.
            dragging = true; grab = bar.containsThumb(x, y) ? (int) y - bar.thumbY()
                    : bar.thumbHeight() / 2; drag(y); return true;
        }
        int i = at(x, y);
        // Selecting also focuses the grid, so the arrow keys and Enter act on it next.
        if (button == 0 && i >= 0) { selected = i; setFocused(grid); updateControls(); return true; }
        // Widgets are placed in panel coordinates, so super receives the converted position.
        return super.mouseClicked(x, y, button);
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // During a scroll bar drag, only the vertical position matters.
        if (dragging) { drag(y / scale() - offsetY()); return true; }
        return super.mouseDragged(x / scale() - offsetX(), y / scale() - offsetY(),
                button, dx / scale(), dy / scale());
    }
    @Override public boolean mouseReleased(double x, double y, int button) { dragging = false;
        return super.mouseReleased(x / scale() - offsetX(), y / scale() - offsetY(), button); }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        x = x / scale() - offsetX();
        y = y / scale() - offsetY();
        // Scroll area covers the grid and its scroll bar
        if (x >= GRID_X && x < 584 && y >= GRID_Y && y < GRID_Y + GRID_H) {
            // Each wheel notch moves three rows, clamped to the valid range.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(vertical) * 3));
            return true;
        }
        // Wheel events outside the grid are still consumed and go no further.
        return true;
    }
    /**
     * Resizes the parent as well, so its layout is current both behind this panel and after
     * returning.
     */
    @Override public void resize(Minecraft client, int w, int h) { if (parent != null) parent.resize(client, w, h); super.resize(client, w, h); }
    /**
     * Left empty so the parent screen drawn in render stays visible behind the panel.
     */
    @Override public void renderBackground(GuiGraphics context, int mx, int my, float delta) { }
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Never enlarges the panel, and shrinks it to fit a 620x400 area with margin; a 465x300 window
     * gives 0.75.
     */
    private double scale() { return Math.min(1.0D, Math.min(width / 620.0D, height / 400.0D)); }
    /**
     * Centers the panel in scaled space; at 465 wide and scale 0.75 this is (620 - 600) / 2 = 10.
     */
    private double offsetX() { return (width / scale() - 600.0D) / 2.0D; }
    private double offsetY() { return (height / scale() - 380.0D) / 2.0D; }
    private Component tr(String key) { return Component.translatable(key); }
    private Button small(int x, int y, int w, Component text, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, w, 20, text, action));
    }
}
