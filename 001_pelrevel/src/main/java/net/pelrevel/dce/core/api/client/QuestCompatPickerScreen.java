/*
 * Modal picker that lists quest entries from the QuestCompatClientService catalog, lets the user
 * search and page through them, and hands the picked id to a callback. Typing only updates query.
 * The filter runs on submittedQuery, which is copied from query by Enter in the search box or by
 * the search mode button. EditorLabelList holds the filtered rows, paging and hit testing, and its
 * area is set again from the current layout before each page change, click or draw. Apply passes
 * the selection to the callback; Apply, Cancel and closing all return to the parent screen.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.EditorTextField;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class QuestCompatPickerScreen extends DrmCustomBackgroundScreen {
    private static final int ROW_HEIGHT = 40, ROW_GAP = 5;
    private final Screen parent;
    private final Consumer<String> onSelect;
    private final QuestCompatClientService.Catalog catalog;
    private final List<QuestCompatClientService.QuestEntry> entries;
    private List<QuestCompatClientService.QuestEntry> filtered = List.of();
    private String query = "";
    /**
     * Filtering reads this rather than query, so results change only when a search is submitted.
     */
    private String submittedQuery = "";
    private QuestCompatClientService.SearchMode searchMode = QuestCompatClientService.SearchMode.NAME;
    private String selectedId;
    private final EditorLabelList labelList = new EditorLabelList();
    /**
     * True only until the first init, which turns to the page holding the preselected id; later
     * rebuilds only refresh the list area.
     */
    private boolean initialPagePending = true;
    private EditorTextField searchBox;
    private Button previousButton;
    private Button nextButton;
    private Button applyButton;

    QuestCompatPickerScreen(Screen parent, String selectedId, Consumer<String> onSelect) {
        super(DochiGameEditorText.translatable("screen.dochi.condition_editor.quest_picker.title"));
        this.parent = parent;
        // A null id becomes empty, so the comparisons start from a non-null id.
        this.selectedId = selectedId == null ? "" : selectedId.trim();
        this.onSelect = onSelect;
        this.catalog = QuestCompatClientService.catalog();
        this.entries = catalog.entries();
        refreshFilter();
    }

    @Override protected void init() {
        // init also runs on resize and after a mode change, so the old widgets are removed before
        // new ones are added.
        clearLocalWidgets();
        Layout layout = layout();
        // The width fits the wider of both mode labels plus 20 padding, with a minimum of 48, so
        // the button keeps its width when the mode toggles.
        int modeWidth = Math.max(48, Math.max(font.width(DochiGameEditorText.translate("dochi.editor.quest_search.mode.name")),
                font.width(DochiGameEditorText.translate("dochi.editor.quest_search.mode.id"))) + 20);
        int labelWidth = font.width(DochiGameEditorText.translate("dochi.editor.select.search")) + 10;
        // The search box fills the row between its label and the mode button, with a minimum width
        // of 32.
        searchBox = new EditorTextField(font, layout.x() + 16 + labelWidth, layout.y() + 36,
                Math.max(32, layout.width() - 32 - labelWidth - modeWidth - 6), 18, DochiGameEditorText.translatable("dochi.editor.select.search"));
        searchBox.limit(96); searchBox.value(query); searchBox.placeholder(DochiGameEditorText.translatable("dochi.editor.select.search"));
        searchBox.responder(value -> query = value == null ? "" : value); addRenderableWidget(searchBox);
        addRenderableWidget(EditorControlUi.actionButton(layout.x() + layout.width() - 16 - modeWidth, layout.y() + 35, modeWidth,
                DochiGameEditorText.literal(searchModeLabel()), button -> { submittedQuery = query; searchMode = searchMode.next();
                labelList.reset(); initialPagePending = false; refreshFilter(); init(); }));
        int footerY = layout.y() + layout.height() - 30;
        previousButton = addRenderableWidget(EditorControlUi.actionButton(layout.x() + 16, footerY, 24,
                DochiGameEditorText.literal("<"), button -> changePage(-1)));
        nextButton = addRenderableWidget(EditorControlUi.actionButton(layout.x() + 46, footerY, 24,
                DochiGameEditorText.literal(">"), button -> changePage(1)));
        MutableComponent apply = DochiGameEditorText.translatable("screen.dochi.condition_editor.apply");
        MutableComponent cancel = DochiGameEditorText.translatable("dochi.editor.select.cancel");
        // Cancel is right-aligned 16 from the panel edge, and Apply sits 8 to its left.
        int cancelWidth = Math.max(48, font.width(cancel) + 20), applyWidth = Math.max(48, font.width(apply) + 20), cancelX = layout.x() + layout.width() - 16 - cancelWidth;
        applyButton = addRenderableWidget(EditorControlUi.actionButton(cancelX - 8 - applyWidth, footerY, applyWidth, apply, button -> applySelection()));
        addRenderableWidget(EditorControlUi.actionButton(cancelX, footerY, cancelWidth, cancel, button -> onClose()));
        if (initialPagePending) { positionSelectedPage(layout); initialPagePending = false; } else clampPage(layout);
        updateControls(); focusSearchBox();
    }

    /**
     * Iterates over a copy because removeWidget changes the child list.
     */
    private void clearLocalWidgets() { for (var child : List.copyOf(super.children())) removeWidget(child); }
    /**
     * Each row shows the display name, then a second line with the context label and id, or just
     * the id when the context label is blank.
     */
    private void refreshFilter() { filtered = QuestCompatClientService.filter(entries, submittedQuery, searchMode, Integer.MAX_VALUE);
        labelList.entries(filtered.stream().map(entry -> List.of(
                Component.literal(entry.displayName()),
                Component.literal(entry.contextLabel().isBlank() ? entry.id()
                        : entry.contextLabel() + "  ·  " + entry.id())
        )).toList()); }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key codes 257 and 335 are GLFW Enter and keypad Enter. With the search box focused, they
        // submit the query and return to the first page instead of reaching the widgets.
        if ((keyCode == 257 || keyCode == 335) && searchFocused()) {
            submittedQuery = query; labelList.reset(); initialPagePending = false; refreshFilter(); updateControls(); return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void positionSelectedPage(Layout layout) {
        clampPage(layout);
        // The preselected id is matched case-insensitively against the filtered rows; if none
        // matches, the list starts at its first page.
        for (int i = 0; i < filtered.size(); i++) if (selectedId.equalsIgnoreCase(filtered.get(i).id())) { labelList.reveal(i); return; }
        labelList.reset();
    }
    private void changePage(int delta) { clampPage(layout()); labelList.page(delta); updateControls(); }
    /**
     * Checks all entries, not just the filtered ones, so a valid selection hidden by the current
     * search can still be applied.
     */
    private boolean hasSelection() { return !selectedId.isBlank() && entries.stream().anyMatch(entry -> selectedId.equalsIgnoreCase(entry.id())); }
    /**
     * Does nothing without a valid selection, and the callback runs before the parent screen is
     * restored.
     */
    private void applySelection() { if (!hasSelection()) return; onSelect.accept(selectedId); Minecraft.getInstance().setScreen(parent); }
    /**
     * Closing returns to the parent without calling the callback.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        clampPage(layout());
        // The list gets the click first, then a left click on a row selects it, and only after
        // that do the widgets see the click.
        if (labelList.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0) { QuestCompatClientService.QuestEntry entry = entryAt(mouseX, mouseY, layout()); if (entry != null) { selectedId = entry.id(); updateControls(); return true; } }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // A rebuild during the click leaves focus on a removed widget, so it returns to the search box.
        if (getFocused() != null && !super.children().contains(getFocused())) focusSearchBox();
        return handled;
    }
    /**
     * A wheel step that the list uses also refreshes the page buttons.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { clampPage(layout()); if (labelList.wheel(mouseX, mouseY, scrollY)) { updateControls(); return true; } return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY); }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { return labelList.mouseDragged(x, y, button) || super.mouseDragged(x, y, button, dx, dy); }
    @Override public boolean mouseReleased(double x, double y, int button) { return labelList.mouseReleased(button) || super.mouseReleased(x, y, button); }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Layout layout = layout(); clampPage(layout);
        // renderModal gets the parent screen and the panel as two drawing steps; the widgets are
        // drawn inside renderFlyout.
        EditorFlyoutUi.renderModal(graphics, width, height, () -> renderParent(graphics, mouseX, mouseY, partialTick),
                () -> renderFlyout(graphics, mouseX, mouseY, partialTick, layout));
    }

    private void renderPage(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // With no rows, the message follows the catalog state, and any state not listed means the
        // search matched nothing.
        if (filtered.isEmpty()) { EditorLabelUi.draw(graphics, font, DochiGameEditorText.translatable(emptyMessageKey()), layout.listX() + 10, layout.listY() + 12, layout.listWidth() - 20, 0xFFAEB7C5, false); return; }
        int selected = -1;
        // The highlighted row is the first filtered entry whose id matches the selection, or -1
        // when the search has filtered it out.
        for (int i = 0; i < filtered.size(); i++) if (filtered.get(i).id().equalsIgnoreCase(selectedId)) { selected = i; break; }
        labelList.draw(graphics, font, selected, mouseX, mouseY);
    }
    /**
     * Left empty so that no blurred backdrop is added over the parent drawn in render.
     */
    @Override public void renderBlurredBackground(float partialTick) { }
    @Override public List<? extends GuiEventListener> children() { return super.children(); }
    @Override public boolean isPauseScreen() { return false; }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The left and top edges count as inside, and the right and bottom edges do not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
    private String searchModeLabel() { return searchMode == QuestCompatClientService.SearchMode.ID
            ? DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.id", "ID")
            : DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.name", "Name"); }
    private void updateControls() {
        Layout layout = layout();
        clampPage(layout);
        // The buttons are null before the first init.
        if (previousButton != null) previousButton.active = labelList.previous();
        if (nextButton != null) nextButton.active = labelList.next();
        if (applyButton != null) applyButton.active = hasSelection();
    }
    private void focusSearchBox() { if (searchBox == null) return; searchBox.setFocused(true); setFocused(searchBox); }
    private boolean searchFocused() { return searchBox != null && searchBox.isFocused(); }
    private String emptyMessageKey() { return switch (catalog.state()) {
        case MOD_NOT_LOADED -> "screen.dochi.condition_editor.quest_picker.not_loaded";
        case SYNC_UNAVAILABLE -> "screen.dochi.condition_editor.quest_picker.sync_unavailable";
        case EMPTY -> "screen.dochi.condition_editor.quest_picker.empty";
        default -> "screen.dochi.condition_editor.quest_picker.no_match";
    }; }
    /**
     * Indexes outside the filtered list give null.
     */
    private QuestCompatClientService.QuestEntry entryAt(double mouseX, double mouseY, Layout layout) { clampPage(layout); int index = labelList.at(mouseX, mouseY); return index >= 0 && index < filtered.size() ? filtered.get(index) : null; }
    /**
     * Gives the list the current list area. The other list calls rely on this, because the area
     * depends on the screen size.
     */
    private void clampPage(Layout layout) { labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()); }
    private int pageCount(Layout layout) { clampPage(layout); return labelList.pageCount(); }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * The panel is the screen size minus 24, clamped to 320 to 560 wide and 260 to 420 tall, and
     * centered. Example: a 427x240 screen gives 403x260 at x 12, y -10, with a list 371 wide and
     * 154 tall starting 66 below the top.
     */
    private Layout layout() { int width = Math.min(560, Math.max(320, this.width - 24));
        int height = Math.min(420, Math.max(260, this.height - 24)); int x = (this.width - width) / 2; int y = (this.height - height) / 2;
        return new Layout(x, y, width, height, x + 16, y + 66, width - 32, Math.max(50, height - 106)); }
    private record Layout(int x, int y, int width, int height, int listX, int listY, int listWidth, int listHeight) { }

    private void renderParent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Without a parent, a dark fill is drawn instead.
        if (parent != null) parent.render(graphics, mouseX, mouseY, partialTick);
        else graphics.fill(0, 0, width, height, 0xFF111820);
    }

    private void renderFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, Layout layout) {
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, DochiGameEditorText.translateOrFallback("screen.dochi.condition_editor.quest_picker.title", "FTB Quest Search"),
                layout.x() + 16, layout.y() + 14, 0xFFA7FF70, false);
        graphics.drawString(font, DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search"),
                layout.x() + 16, layout.y() + 42, 0xFFD8DDE8, false);
        DrmUiSkinRenderer.drawClientPanel(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), 0xB51F2228, 0xFF3A3F4A);
        renderPage(graphics, layout, mouseX, mouseY);
        // Pages are shown counting from one, for example 1 / 3.
        String pageText = (labelList.page() + 1) + " / " + pageCount(layout);
        int pageX = layout.x() + (layout.width() - font.width(pageText)) / 2;
        graphics.drawString(font, pageText, pageX, layout.y() + layout.height() - 24, 0xFFAEB7C5, false);
        // Updating every frame keeps the page and Apply buttons in step with the list.
        updateControls();
        // The widgets are drawn here, over the panel, because render does not call super.render.
        for (GuiEventListener child : super.children()) if (child instanceof Renderable renderable) renderable.render(graphics, mouseX, mouseY, partialTick);
    }
}
