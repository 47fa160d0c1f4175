/*
 * Lets the user pick one catalog asset of type default, item, block or optionally hidden, with
 * search and 20-entry pages, then passes the type id and chosen id to a SelectionHandler and
 * returns to the parent screen. The constructor stores the starting type and id and loads a first
 * page. init() rebuilds the widgets and, only the first time, jumps to the page holding the
 * starting selection. Tab, search and page actions each set the page, call refreshPage() to query
 * the catalog and fill the label list, then updateControls(). Each type keeps its own selection,
 * and layout() is recomputed from the screen size on every call.
 */
package net.pelrevel.dce.core.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** Remnant 모델용 게임 asset(default/item/block/hidden)을 선택하는 화면. */
@Environment(EnvType.CLIENT)
final class RegistryAssetPickerScreen extends Screen {
    /**
     * CARD_HEIGHT and CARD_GAP are used only to derive the row count in layout(); drawing and
     * hit-testing are done by labelList.
     */
    private static final int CARD_HEIGHT = 42;
    private static final int CARD_GAP = 6;
    /**
     * Entries requested per catalog query; the page index times this value gives the query offset.
     */
    private static final int PAGE_SIZE = 20;
    private final Screen parent;
    private final SelectionHandler selectionHandler;
    private final boolean typeLocked;
    private final boolean allowHidden;
    private final RegistryAssetCatalog catalog = new RegistryAssetCatalog();
    /**
     * One remembered id per type, so switching tabs and back keeps each tab's pick; selectedId()
     * reads the current type's entry or "".
     */
    private final Map<RegistryAssetCatalog.Type, String> selectedIds = new EnumMap<>(RegistryAssetCatalog.Type.class);
    private RegistryAssetCatalog.Type type;
    /**
     * Entries of the current page only; totalEntries holds the full match count and is used only
     * for page arithmetic.
     */
    private List<RegistryAssetCatalog.Entry> pageEntries = List.of();
    private int totalEntries;
    private final EditorLabelList labelList = new EditorLabelList().padding(30, 0);
    private final LabelViewportGroup footerLabels = new LabelViewportGroup();
    private String query = "";
    private int page;
    /**
     * True until the first init() positions the page on the starting selection; a search edit or a
     * type change clears it so later inits (for example after a resize) only clamp the page.
     */
    private boolean initialPagePending = true;
    private EditBox searchBox;
    private Button defaultTab;
    private Button itemTab;
    private Button blockTab;
    private Button hiddenTab;
    private Button previousButton;
    private Button nextButton;
    private Button applyButton;

    /** @param typeLocked true면 카테고리를 고정한다. */
    private RegistryAssetPickerScreen(
            Screen parent,
            String initialType,
            String initialId,
            SelectionHandler selectionHandler,
            boolean typeLocked,
            boolean allowHidden
    ) {
        // A locked screen uses the item-id title; an unlocked one uses the model-picker title.
        super(DochiGameEditorText.translatable(typeLocked
                ? "screen.dochi.condition_editor.item_id"
                : "screen.dochi_rpg_maker.remnant.model"));
        this.parent = parent;
        this.selectionHandler = selectionHandler;
        this.typeLocked = typeLocked;
        this.allowHidden = allowHidden;
        this.type = RegistryAssetCatalog.Type.fromId(initialType);
        // The starting id is trimmed, with null stored as "", and is recorded only under the
        // starting type.
        this.selectedIds.put(type, initialId == null ? "" : initialId.trim());
        // Loads a page here so pageEntries and totalEntries are filled before init() needs
        // pageCount().
        refreshPage();
    }

    /**
     * Unlocked picker without the hidden tab.
     */
    static void open(Screen parent, String initialType, String initialId, SelectionHandler selectionHandler) {
        Minecraft.getInstance().setScreen(new RegistryAssetPickerScreen(
                parent, initialType, initialId, selectionHandler, false, false));
    }

    /**
     * Same as open() but also offers the hidden tab.
     */
    static void openMarker(Screen parent, String initialType, String initialId, SelectionHandler selectionHandler) {
        Minecraft.getInstance().setScreen(new RegistryAssetPickerScreen(
                parent, initialType, initialId, selectionHandler, false, true));
    }

    /**
     * Locks the picker to one type; "item" goes to the separate item picker, whose result is
     * reported with type "item".
     */
    static void openType(Screen parent, String type, String initialId, SelectionHandler selectionHandler) {
        if ("item".equals(type)) {
            // item은 item 선택 화면으로 연결하고 선택 결과를 selectionHandler로 전달
            DochiRpgMakerClientApi.openItemPicker(
                    parent, initialId, pick -> selectionHandler.select("item", pick));
            return;
        }
        Minecraft.getInstance().setScreen(new RegistryAssetPickerScreen(
                parent, type, initialId, selectionHandler, true, false));
    }

    @Override
    protected void init() {
        // init() runs again when the screen is resized, so old widgets are dropped first.
        clearWidgets();
        Layout layout = layout();
        int tabY = layout.y + 34;
        // Nulls the tab fields so a locked screen has no stale tabs for updateControls() or the
        // tab check in pickerControl().
        defaultTab = itemTab = blockTab = hiddenTab = null;
        if (!typeLocked) {
            defaultTab = addRenderableWidget(pickerControl(typeLabel(RegistryAssetCatalog.Type.DEFAULT),
                    button -> selectType(RegistryAssetCatalog.Type.DEFAULT), layout.x + 16, tabY, 88, 20));
            itemTab = addRenderableWidget(pickerControl(typeLabel(RegistryAssetCatalog.Type.ITEM),
                    button -> selectType(RegistryAssetCatalog.Type.ITEM), layout.x + 110, tabY, 88, 20));
            blockTab = addRenderableWidget(pickerControl(typeLabel(RegistryAssetCatalog.Type.BLOCK),
                    button -> selectType(RegistryAssetCatalog.Type.BLOCK), layout.x + 204, tabY, 88, 20));
            // Below 410 px of panel width the hidden tab drops to a second row at x+16, 24 px
            // lower; layout() adds the same 24 px to push the list down.
            if (allowHidden) hiddenTab = addRenderableWidget(pickerControl(typeLabel(RegistryAssetCatalog.Type.HIDDEN),
                    button -> selectType(RegistryAssetCatalog.Type.HIDDEN), layout.x + (layout.width < 410 ? 16 : 298), tabY + (layout.width < 410 ? 24 : 0), 88, 20));
        }
        searchBox = new EditorTextField(font, layout.searchX(), layout.searchY(), layout.searchWidth(), 24,
                DochiGameEditorText.translatable("dochi.editor.select.search"));
        searchBox.setMaxLength(96);
        searchBox.setValue(query);
        searchBox.setBordered(false);
        searchBox.setHint(DochiGameEditorText.translatable("dochi.editor.select.search"));
        // Every edit returns to page 0 and cancels the pending initial positioning.
        searchBox.setResponder(value -> {
            query = value == null ? "" : value;
            page = 0;
            initialPagePending = false;
            refreshPage();
            updateControls();
        });
        addRenderableWidget(searchBox);
        int footerY = layout.y + layout.height - 30;
        previousButton = addRenderableWidget(pickerControl(DochiGameEditorText.literal("<"), button -> changePage(-1),
                layout.x + 16, footerY, 48, 20));
        nextButton = addRenderableWidget(pickerControl(DochiGameEditorText.literal(">"), button -> changePage(1),
                layout.x + 70, footerY, 48, 20));
        applyButton = addRenderableWidget(pickerControl(DochiGameEditorText.translatable("screen.dochi.condition_editor.apply"),
                button -> applySelection(), layout.x + layout.width - 164, footerY, 68, 20));
        addRenderableWidget(pickerControl(DochiGameEditorText.translatable("dochi.editor.select.cancel"), button -> onClose(),
                layout.x + layout.width - 86, footerY, 68, 20));
        // First build jumps to the page holding the starting selection; later builds only keep the
        // page in range.
        if (initialPagePending) {
            positionInitialPage(layout);
            initialPagePending = false;
        } else clampPage(layout);
        // Reloads because the page may have changed just above.
        refreshPage();
        updateControls();
    }

    /**
     * Builds an InvisibleButton drawn with EditorFormStyle. A button counts as a tab when it is
     * one of the four tab fields: tabs use the PAGE role and the inactive one, which is the
     * current type, is drawn as selected. Tabs are always drawn as enabled, while other buttons
     * look disabled when inactive.
     */
    private Button pickerControl(Component label, Button.OnPress press, int x, int y, int width, int height) {
        return new InvisibleButton(x, y, width, height, press) {
            { setMessage(label); }

            @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
                boolean tab = this == defaultTab || this == itemTab || this == blockTab || this == hiddenTab;
                EditorFormStyle.draw(graphics, RegistryAssetPickerScreen.this.font, getX(), getY(), getWidth(), getHeight(), getMessage().getString(),
                        tab ? EditorFormStyle.Role.PAGE : EditorFormStyle.Role.ACTION, tab && !active, active || tab, isHoveredOrFocused());
            }

            @Override public void playDownSound(SoundManager sounds) { DrmUiSkinRenderer.playClientButtonClick(sounds); }
        };
    }

    private void selectType(RegistryAssetCatalog.Type nextType) {
        // A locked type, a null type or a click on the current tab changes nothing.
        if (typeLocked || nextType == null || type == nextType) return;
        type = nextType;
        page = 0;
        initialPagePending = false;
        refreshPage();
        updateControls();
    }

    /**
     * Fetches PAGE_SIZE entries from offset page*PAGE_SIZE, so page 2 asks for entries 40 to 59;
     * each entry becomes two labels, display name then id.
     */
    private void refreshPage() {
        RegistryAssetCatalog.Page result = catalog.page(type, query, page * PAGE_SIZE, PAGE_SIZE);
        pageEntries = result.entries();
        totalEntries = result.total();
        labelList.entries(pageEntries.stream()
                .map(entry -> List.of(DochiGameEditorText.literal(entry.displayName()), DochiGameEditorText.literal(entry.id())))
                .toList());
    }

    /**
     * The page is the selection's index divided by PAGE_SIZE, so index 45 gives page 2; a blank id
     * or an id not found in the current query gives page 0.
     */
    private void positionInitialPage(Layout layout) {
        String selectedId = selectedId();
        if (selectedId.isBlank()) {
            page = 0;
            return;
        }
        int index = catalog.indexOf(type, query, selectedId);
        if (index >= 0) {
            page = index / PAGE_SIZE;
            return;
        }
        page = 0;
    }

    private void changePage(int delta) {
        Layout layout = layout();
        // Keeps the page within 0 to pageCount-1, so pressing "<" on page 0 stays on page 0.
        page = clamp(page + delta, 0, Math.max(0, pageCount(layout) - 1));
        // Resets the label list before the new page's entries are loaded into it.
        labelList.reset();
        refreshPage();
        updateControls();
    }

    private void applySelection() {
        String id = selectedId();
        // Item and block need a chosen id; default and hidden apply at once.
        if (type != RegistryAssetCatalog.Type.DEFAULT && type != RegistryAssetCatalog.Type.HIDDEN && id.isBlank()) return;
        // Default and hidden always report an empty id, whatever id is stored for them.
        selectionHandler.select(type.id(), type == RegistryAssetCatalog.Type.DEFAULT || type == RegistryAssetCatalog.Type.HIDDEN ? "" : id);
        Minecraft.getInstance().setScreen(parent);
    }

    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Bounds are set first so labelList hit-tests against the current layout; footer labels, then
     * the label list, get the click before an entry is selected.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Layout layout = layout();
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        if (footerLabels.clicked(mouseX, mouseY, button) || labelList.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0) {
            RegistryAssetCatalog.Entry entry = entryAt(mouseX, mouseY, layout());
            if (entry != null) {
                // A left click on an entry stores its id for the current type only; applying is a
                // separate step.
                selectedIds.put(type, entry.id());
                updateControls();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return footerLabels.dragged(mouseX, mouseY, button) || labelList.mouseDragged(mouseX, mouseY, button);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Non-short-circuit "|" so both release handlers run even when the first returns true.
        return footerLabels.released(button) | labelList.mouseReleased(button);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Layout layout = layout();
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        return footerLabels.wheel(mouseX, mouseY, verticalAmount) || labelList.wheel(mouseX, mouseY, verticalAmount) || super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Starts the footer label frame before any footerLabels.draw call this frame.
        footerLabels.beginFrame();
        RemnantScreenRenderHelper.drawScrim(graphics, width, height);
        Layout layout = layout();
        // Clamps every frame so a shrinking result count never leaves the page past the end.
        clampPage(layout);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, layout.x, layout.y, layout.width, layout.height, 0xf0181d24, 0xff8db7ff);
        graphics.drawString(font, title, layout.x + 16, layout.y + 14, 0xffa7ff70, false);
        if (typeLocked) {
            graphics.drawString(font, typeLabel(type), layout.x + 16, layout.y + 42, 0xff8db7ff, false);
        }
        graphics.drawString(font, DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search"), layout.x + 16, layout.searchY() + 8, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        layout.searchX();
        layout.searchY();
        layout.searchWidth();
        DrmUiSkinRenderer.drawClientPanel(graphics, layout.listX(), layout.listY(), layout.listWidth(),
                layout.listHeight(), 0xcc111720, 0xff3a3f4a);
        renderPage(graphics, layout, mouseX, mouseY);
        int pages = pageCount(layout);
        // With no matches pageCount is 1, so this shows "1 / 1".
        String pageText = (page + 1) + " / " + pages;
        graphics.drawCenteredString(font, pageText, layout.x + layout.width / 2,
                layout.y + layout.height - 24, DrmUiTextColors.secondary());
        String selected = selectedId();
        if (!selected.isBlank()) {
            // Shows the catalog display name of the current type's selection under the list, even
            // when that entry is not on the visible page.
            footerLabels.draw(graphics, font, "selected", catalog.displayName(type, selected), layout.listX(),
                    layout.listY() + layout.listHeight() + 4, layout.listWidth(), 18,
                    0xff8db7ff, false, false, null);
        }
        // Refreshes enabled states every frame so they follow the latest type, page and selection.
        updateControls();
        RemnantScreenRenderHelper.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    private void renderPage(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        int selected = -1;
        // Highlight index is the position on this page of the current type's id, or -1 when it is
        // on another page.
        for (int i = 0; i < pageEntries.size(); i++) if (pageEntries.get(i).id().equals(selectedId())) { selected = i; break; }
        labelList.draw(graphics, font, selected, mouseX, mouseY);
        // Item previews are clipped to the list area; the finally block flushes and turns off the
        // scissor even if rendering throws.
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (LabelFlowLayout.Cell row : labelList.visibleRows()) {
                // row.index() indexes into pageEntries, because the label list was filled from
                // pageEntries in the same order.
                RegistryAssetCatalog.Entry entry = pageEntries.get(row.index());
                ItemStack preview = RegistryAssetCatalog.previewStack(entry);
                if (!preview.isEmpty()) ItemRenderUtil.renderScaled(graphics, preview, row.x() + 4, row.y() + 4, 24);
            }
        } finally { graphics.flush(); graphics.disableScissor(); }
        if (pageEntries.isEmpty()) {
            EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.translatable("screen.dochi_rpg_maker.remnant.model_picker.empty"),
                    layout.listX() + 8, layout.listY() + 12, layout.listWidth() - 16,
                    DrmUiTextColors.secondary(), false);
        }
    }

    private RegistryAssetCatalog.Entry entryAt(double mouseX, double mouseY, Layout layout) {
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        int index = labelList.at(mouseX, mouseY);
        // Indices outside the current page yield null, which mouseClicked treats as a miss.
        return index >= 0 && index < pageEntries.size() ? pageEntries.get(index) : null;
    }

    /**
     * Each tab is inactive while its type is current, which the tab renderer shows as selected.
     * Search is disabled for default and hidden. Apply follows the same rule as applySelection().
     */
    private void updateControls() {
        Layout layout = layout();
        clampPage(layout);
        if (defaultTab != null) defaultTab.active = type != RegistryAssetCatalog.Type.DEFAULT;
        if (itemTab != null) itemTab.active = type != RegistryAssetCatalog.Type.ITEM;
        if (blockTab != null) blockTab.active = type != RegistryAssetCatalog.Type.BLOCK;
        if (searchBox != null) searchBox.active = type != RegistryAssetCatalog.Type.DEFAULT
                && type != RegistryAssetCatalog.Type.HIDDEN;
        if (hiddenTab != null) hiddenTab.active = type != RegistryAssetCatalog.Type.HIDDEN;
        if (previousButton != null) previousButton.active = page > 0;
        if (nextButton != null) nextButton.active = page + 1 < pageCount(layout);
        if (applyButton != null) applyButton.active = type == RegistryAssetCatalog.Type.DEFAULT
                || type == RegistryAssetCatalog.Type.HIDDEN || !selectedId().isBlank();
    }

    private void clampPage(Layout layout) { page = clamp(page, 0, Math.max(0, pageCount(layout) - 1)); }
    /**
     * Ceiling division with a minimum of 1: 41 entries give (41+19)/20 = 3 pages, 0 entries give
     * 1.
     */
    private int pageCount(Layout layout) { return Math.max(1, (totalEntries + PAGE_SIZE - 1) / PAGE_SIZE); }
    private String selectedId() { return selectedIds.getOrDefault(type, ""); }

    /**
     * The panel is screen size minus 24, clamped to 320–640 wide and 260–400 high, and centred.
     * For a 480x300 screen: 456x276 panel, list height max(50, 276-150) = 126, rows (126-8)/48 =
     * 2, columns ceil(20/2) = 10.
     */
    private Layout layout() {
        int width = Math.min(640, Math.max(320, this.width - 24));
        int height = Math.min(400, Math.max(260, this.height - 24));
        int x = (this.width - width) / 2;
        int y = (this.height - height) / 2;
        int listX = x + 16;
        int extraTabHeight = allowHidden && width < 410 ? 24 : 0;
        int listY = y + 90 + extraTabHeight;
        int listWidth = width - 32;
        int listHeight = Math.max(50, height - 150 - extraTabHeight);
        int rows = Math.max(1, (listHeight - 8) / (CARD_HEIGHT + CARD_GAP));
        int columns = Math.max(1, (PAGE_SIZE + rows - 1) / rows);
        return new Layout(x, y, width, height, listX, listY, listWidth, listHeight, columns, rows);
    }

    private Component typeLabel(RegistryAssetCatalog.Type value) {
        // DEFAULT and any other value fall through to the default label.
        String key = switch (value) {
            case ITEM -> "screen.dochi_rpg_maker.remnant.model.item";
            case BLOCK -> "screen.dochi_rpg_maker.remnant.model.block";
            case HIDDEN -> "screen.dochi_rpg_maker.remnant.model.hidden";
            default -> "screen.dochi_rpg_maker.remnant.model.default";
        };
        return DochiGameEditorText.translatable(key);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    interface SelectionHandler { void select(String type, String id); }

    @Environment(EnvType.CLIENT)
    private record Layout(int x, int y, int width, int height, int listX, int listY, int listWidth, int listHeight, int columns, int rows) {
        int searchX() { return x + 72; }
        /**
         * The search box sits 30 px above the list, so it moves down with the list when the hidden
         * tab wraps.
         */
        int searchY() { return listY - 30; }
        int searchWidth() { return width - 86; }
    }
    @Environment(EnvType.CLIENT)
    private record Card(int x, int y, int width, int height) {}
}
