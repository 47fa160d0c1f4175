/*
 * Presents a picker drawn over its parent screen that lets the user choose a texture asset id by
 * browsing folders built from an incrementally loaded catalog. Each tick, advanceCatalog pulls
 * pages from the texture asset client into an insertion-ordered set. updateRows turns that set, or
 * the breadcrumb ancestors, into rows filtered by folder and search query and sliced into pages of
 * twenty. Clicking a folder row navigates and rebuilds the widgets through init, while clicking an
 * item row selects it. Apply returns to the parent and hands the id to the callback. Drawing and
 * mouse input are divided by a render scale, so widgets live in scaled editor coordinates.
 */
package net.pelrevel.cobblenpc.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.TextureAssetClient;
import net.pelrevel.dce.core.api.client.TextureAssetPage;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BadgeAssetPickerScreen extends Screen {
    /**
     * Rows per visible page; movePage, updateRows, updateActions and the page label all divide by
     * this value.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Number of entries requested from the asset source per fetch, independent of the display page
     * size.
     */
    private static final int CATALOG_PAGE_SIZE = 20;

    private final Screen parent;
    private final Consumer<String> accept;
    private final BadgeTextureAssets assets = new BadgeTextureAssets();
    private final DrmLabelList rows = new DrmLabelList();
    /**
     * Keeps fetch order and drops ids repeated across pages, so addAll reports false when a page
     * adds nothing new.
     */
    private final Set<String> catalog = new LinkedHashSet<>();
    /**
     * Holds only the current page's slice; a row with a null item is a folder, otherwise the item
     * is the asset id.
     */
    private List<BadgeFileRows.Row<String>> entries = List.of();
    private String folder = "";
    private String query = "";
    /**
     * Never null after construction; an empty string means nothing is chosen.
     */
    private String selected;
    private int page;
    private int total;
    /**
     * Index of the next catalog entry to request; a sourceTotal of -1 means no total has been seen
     * yet.
     */
    private int offset;
    private int sourceTotal = -1;
    /**
     * When true, updateRows lists breadcrumb folders instead of catalog entries.
     */
    private boolean ancestors;
    /**
     * Starts true so fetching runs from the first tick, and is cleared once the source returns an
     * empty page or the offset reaches the total.
     */
    private boolean loading = true;
    private EditBox search;
    private Button apply;
    private Button previous;
    private Button next;

    BadgeAssetPickerScreen(Screen parent, String selected, Consumer<String> accept) {
        super(BadgeEditorScreen.tr("texture"));
        this.parent = parent;
        this.selected = selected == null ? "" : selected;
        this.accept = accept;
    }

    private double scale() {
        return AddonEditorViewport.renderScale(this.width, this.height);
    }

    private int ew() {
        return AddonEditorViewport.editorWidth(this.width, this.scale());
    }

    private int eh() {
        return AddonEditorViewport.editorHeight(this.height, this.scale());
    }

    private EditorFlyoutUi.LoadLayout layout() {
        return EditorFlyoutUi.jsonLoadLayout(this.ew(), this.eh());
    }

    @Override
    protected void init() {
        // resetFolder re-runs init, so clearing first avoids stacking a second set of folder
        // controls and buttons.
        this.clearWidgets();
        EditorFlyoutUi.LoadLayout l = this.layout();
        this.addPaths(l);
        this.search = DrmEditorUi.textField(this.font, l.searchX(), l.searchY() + 24, l.searchWidth(), 18, this.title);
        this.search.setMaxLength(96);
        // Restoring the query keeps the filter text across a re-init; resetFolder empties the
        // query beforehand, so navigating clears the box.
        this.search.setValue(this.query);
        this.search.setHint(BadgeEditorScreen.tr("search"));
        // Any edit changes the result set, so the selection and page return to the start and the
        // list state is reset before rebuilding.
        this.search.setResponder(value -> {
            this.query = value;
            this.selected = "";
            this.ancestors = false;
            this.page = 0;
            this.rows.reset();
            this.updateRows();
        });
        this.addRenderableWidget(this.search);
        this.updateRows();
        this.rows.bind(this, widget -> this.addRenderableWidget(widget), this.title, this::activateRow);
        this.apply = this.addRenderableWidget(DrmEditorUi.button(
                l.primaryX(), l.footerY(), l.primaryWidth(), 20,
                BadgeEditorScreen.tr("apply"), button -> {
                    // The selection must be on the visible page, otherwise Apply does nothing.
                    if (this.selectedIndex() < 0) {
                        return;
                    }
                    // The parent is restored before the callback runs, so the callback sees the
                    // parent as the current screen.
                    this.minecraft.setScreen(this.parent);
                    this.accept.accept(this.selected);
                }));
        this.addRenderableWidget(DrmEditorUi.button(
                l.cancelX(), l.footerY(), l.cancelWidth(), 20,
                BadgeEditorScreen.tr("cancel"), button -> this.onClose()));
        this.previous = this.addRenderableWidget(DrmEditorUi.button(
                l.extensionX(), l.extensionY() + 22, 72, 20,
                BadgeEditorScreen.tr("previous"), button -> this.movePage(this.page - 1)));
        this.next = this.addRenderableWidget(DrmEditorUi.button(
                l.extensionX() + 80, l.extensionY() + 22, 72, 20,
                BadgeEditorScreen.tr("next"), button -> this.movePage(this.page + 1)));
        // The buttons only exist from here on; updateRows ran earlier while they were null, so
        // their states are set now.
        this.updateActions();
    }

    private void movePage(int requested) {
        // Rejects pages below zero or starting past the last row: with a total of 45, pages 0 to 2
        // are accepted and page 3 (start 60) is refused.
        if (requested < 0 || requested * PAGE_SIZE >= total) {
            return;
        }
        this.page = requested;
        this.selected = "";
        this.rows.reset();
        this.updateRows();
    }

    @Override
    public void tick() {
        super.tick();
        this.advanceCatalog();
    }

    // Pulls up to eight catalog pages per tick; restarts when the source total changes.
    private void advanceCatalog() {
        if (!this.loading) {
            return;
        }
        TextureAssetClient source = this.assets.client();
        if (source == null) {
            return;
        }
        boolean updated = false;
        for (int i = 0; i < 8; i++) {
            // Every fetch targets the root folder with the running offset.
            TextureAssetPage result = source.page("", this.offset, CATALOG_PAGE_SIZE);
            // The source is still fetching, so the loop stops and retries next tick without moving
            // the offset.
            if (result.loading()) {
                break;
            }
            // A changed total means the catalog shifted, so everything is discarded and loading
            // stays true to restart from offset 0 next tick.
            if (this.sourceTotal >= 0 && this.sourceTotal != result.total()) {
                this.catalog.clear();
                this.offset = 0;
                this.sourceTotal = -1;
                updated = true;
                break;
            }
            this.sourceTotal = result.total();
            // An empty page ends loading even below the total, so polling cannot continue forever.
            if (result.entries().isEmpty()) {
                this.loading = false;
                break;
            }
            updated |= this.catalog.addAll(result.entries());
            this.offset += result.entries().size();
            // With a total of 45, offsets go 20, 40, then 60, and the third fetch ends loading
            // within a single tick.
            if (this.offset >= this.sourceTotal) {
                this.loading = false;
                break;
            }
        }
        // Rows are rebuilt only when the catalog actually changed.
        if (updated) {
            this.updateRows();
        }
    }

    /**
     * Maps a namespaced id to a slash path for folder browsing, for example
     * "ns:textures/badges/a.png" becomes "ns/badges/a.png"; an id without a colon is returned
     * unchanged.
     */
    private static String assetPath(String id) {
        int split = id.indexOf(':');
        if (split < 0) {
            return id;
        }
        String path = id.substring(split + 1);
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        }
        return id.substring(0, split) + "/" + path;
    }

    private void updateRows() {
        // In catalog mode, browse filters by folder and query using assetPath for placement and
        // keeps the id itself as the row item.
        List<BadgeFileRows.Row<String>> choices = this.ancestors
                ? BadgeFileRows.crumbs(this.folder, "textures").stream()
                        .map(crumb -> new BadgeFileRows.Row<String>(crumb.path(), crumb.label(), null)).toList()
                : BadgeFileRows.browse(List.copyOf(this.catalog), BadgeAssetPickerScreen::assetPath,
                        id -> id, this.folder, this.query);
        this.total = choices.size();
        // Clamps the page to the last existing one: a total of 45 allows at most page 44/20 = 2,
        // and a total of 0 gives page 0.
        this.page = Math.max(0, Math.min(this.page, Math.max(0, this.total - 1) / PAGE_SIZE));
        int start = this.page * PAGE_SIZE;
        this.entries = choices.subList(start, Math.min(this.total, start + PAGE_SIZE));
        // Folder rows get a folder icon and a trailing slash in their label.
        this.rows.fileIcons(index -> this.entries.get(index).item() == null);
        this.rows.entries(this.entries.stream()
                .map(row -> DrmLabelList.Entry.text(row.label() + (row.item() == null ? "/" : ""))).toList());
        EditorFlyoutUi.LoadLayout l = this.layout();
        this.rows.bounds(this.font, l.listX(), l.listY() + 24, l.listWidth(), l.listHeight() - 24);
        // A 32-pixel trailing column draws a 20-pixel texture preview for item rows; folder rows
        // draw nothing there.
        this.rows.trailing(32, (g, index, x, y, w, h, mx, my) -> {
            String id = this.entries.get(index).item();
            if (id != null) {
                this.assets.draw(g, id, x, y, 20, false, true);
            }
        }, index -> Component.empty());
        this.updateActions();
    }

    /**
     * Linear search over the visible page; it returns -1 when the selection is empty or lies on
     * another page, which disables Apply.
     */
    private int selectedIndex() {
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.selected.equals(this.entries.get(i).item())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores indices outside the current page.
     */
    private void activateRow(int index) {
        if (index < 0 || index >= this.entries.size()) {
            return;
        }
        BadgeFileRows.Row<String> row = this.entries.get(index);
        if (row.item() == null) {
            this.navigate(row.path());
        } else {
            this.selected = row.item();
            this.updateActions();
        }
    }

    private void updateActions() {
        if (this.apply != null) {
            this.apply.active = this.selectedIndex() >= 0;
        }
        if (this.previous != null) {
            this.previous.active = this.page > 0;
        }
        if (this.next != null) {
            // On page 1 with a total of 45, 40 < 45 keeps Next active; on page 2, 60 disables it.
            this.next.active = (this.page + 1) * PAGE_SIZE < this.total;
        }
    }

    private void navigate(String path) {
        this.folder = path;
        this.ancestors = false;
        this.resetFolder();
    }

    private void resetFolder() {
        this.query = "";
        this.selected = "";
        this.page = 0;
        this.rows.reset();
        this.init();
    }

    private void addPaths(EditorFlyoutUi.LoadLayout layout) {
        CobbleFolderBar.controls(this.font, layout.extensionX(), layout.extensionY(),
                layout.extensionWidth(), "textures", this.folder,
                this::navigate).forEach(control -> this.addRenderableWidget(control));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // The parent is drawn underneath with off-screen mouse coordinates so none of its widgets
        // show hover.
        this.parent.render(g, -100, -100, delta);
        g.pose().pushPose();
        g.pose().scale((float) this.scale(), (float) this.scale(), 1.0F);
        // The mouse position is converted into scaled space to match the widget layout.
        int x = (int) (mx / this.scale());
        int y = (int) (my / this.scale());
        DrmEditorUi.beginFlyout(g, this.ew(), this.eh());
        // try/finally keeps the flyout end and the pose pop paired even if drawing throws.
        try {
            EditorFlyoutUi.LoadLayout l = this.layout();
            EditorFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height());
            DrmEditorUi.drawText(g, this.font, this.title, l.titleX(), l.titleY(), -5767312);
            this.rows.draw(g, this.font, this.selectedIndex(), x, y);
            if (this.entries.isEmpty()) {
                DrmLabelFlow.draw(g, this.font, BadgeEditorScreen.tr(this.loading ? "loading" : "visual.empty"),
                        l.listX(), l.listY() + 32, l.listWidth(), DrmEditorUi.mutedTextColor());
            }
            // The page count rounds up and is at least 1: a total of 45 shows "/ 3", and a total
            // of 0 shows "1 / 1".
            DrmEditorUi.drawText(g, this.font,
                    Component.literal((this.page + 1) + " / " + Math.max(1, (this.total + PAGE_SIZE - 1) / PAGE_SIZE)),
                    l.extensionX() + 168, l.extensionY() + 26,
                    DrmEditorUi.textColor());
            super.render(g, x, y, delta);
        } finally {
            EditorFlyoutUi.end(g);
            g.pose().popPose();
        }
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typed characters go to EditorChoiceMenu first; the screen handles them only when it
        // returns false.
        return EditorChoiceMenu.character(this) || super.charTyped(c, modifiers);
    }

    @Override
    public boolean mouseClicked(double x, double y, int b) {
        x /= this.scale();
        y /= this.scale();
        // The list gets the first chance at a click, then a left click on a row activates it, and
        // otherwise the widgets receive it.
        if (this.rows.click(x, y, b)) {
            return true;
        }
        int i = this.rows.at(x, y);
        if (b == 0 && i >= 0) {
            this.activateRow(i);
            return true;
        }
        return super.mouseClicked(x, y, b);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double h, double v) {
        return this.rows.wheel(x / this.scale(), y / this.scale(), v)
                || super.mouseScrolled(x / this.scale(), y / this.scale(), h, v);
    }

    @Override
    public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
        return this.rows.drag(x / this.scale(), y / this.scale(), b)
                || super.mouseDragged(x / this.scale(), y / this.scale(), b, dx / this.scale(), dy / this.scale());
    }

    @Override
    public boolean mouseReleased(double x, double y, int b) {
        // Release is always forwarded to the list so it can end any drag.
        this.rows.release(b);
        return super.mouseReleased(x / this.scale(), y / this.scale(), b);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void removed() {
        // Runs whenever this screen is replaced, which covers both Apply and Cancel.
        this.assets.close();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so no background dimming covers the parent drawn in render.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) {
    }

    public void renderTransparentBackground(GuiGraphics g) {
    }
}
