/*
 * Shows a modal flyout over its parent screen that lists GUI file paths for one role and lets the
 * user browse them by folder or search them. On the first `init` it requests the list from the
 * server with the role in the body. Later `init` calls, made on folder navigation, reuse the
 * stored entries. `filter` rebuilds the visible rows from entries, folder and query. Clicking a
 * file row stores its path, and Apply returns to the parent and hands that path to the consumer.
 * Drawing and mouse input are scaled by the viewport's render scale, so all coordinates below are
 * in editor space.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

// Picks a GUI file for a role from the list the server returns, browsing it by folder.
final class BadgeGuiChoiceScreen extends Screen {
    private final Screen parent;
    private final String role;
    private final Consumer<String> accept;
    private final DrmLabelList rows = new DrmLabelList();
    /**
     * Every path received from the server, kept immutable and replaced whole when the reply
     * arrives.
     */
    private List<String> entries = List.of();
    /**
     * The rows currently listed, where a null item is a folder or breadcrumb row.
     */
    private List<BadgeFileRows.Row<String>> filtered = List.of();
    private String folder = "";
    /**
     * When true, `filter` lists the breadcrumbs of the current folder instead of its contents.
     */
    private boolean pathChoices;
    private String query = "";
    /**
     * Path of the chosen file. It counts as selected only while it is among the visible rows.
     */
    private String selected = "";
    private String status = "";
    /**
     * Guards the server request so that rebuilding widgets does not request the list again.
     */
    private boolean requested;
    private long since;

    BadgeGuiChoiceScreen(Screen parent, String role, Consumer<String> accept) {
        super(BadgeEditorScreen.tr("visual.gui_" + role));
        this.parent = parent;
        this.role = role;
        this.accept = accept;
    }

    private double scale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int ew() {
        return AddonEditorViewport.editorWidth(width, scale());
    }

    private int eh() {
        return AddonEditorViewport.editorHeight(height, scale());
    }

    private EditorFlyoutUi.LoadLayout box() {
        return EditorFlyoutUi.jsonLoadLayout(ew(), eh());
    }

    @Override
    protected void init() {
        // Widgets are cleared first because `rebuildFolder` runs `init` again to rebuild them for
        // a new folder.
        clearWidgets();
        var b = box();
        var field = DrmEditorUi.textField(font, b.searchX(), b.searchY(), b.searchWidth(), 18,
                BadgeEditorScreen.tr("search"));
        field.setMaxLength(256);
        field.setValue(query);
        field.setHint(BadgeEditorScreen.tr("search"));
        // Every edit of the search text resets the list and refilters at once.
        field.setResponder(value -> {
            query = value;
            pathChoices = false;
            rows.reset();
            filter();
        });
        addRenderableWidget(field);
        filter();
        rows.bind(this, this::addRenderableWidget, title, this::activateRow);
        addRenderableWidget(DrmEditorUi.button(b.primaryX(), b.footerY(),
                b.primaryWidth(), 20,
                BadgeEditorScreen.tr("apply"), button -> {
                    // Apply does nothing unless the selected path is still a visible row. The
                    // parent is shown before the consumer runs.
                    if (!hasSelectedFile())return;
                    minecraft.setScreen(parent);
                    accept.accept(selected);
                }));
        addRenderableWidget(DrmEditorUi.button(b.cancelX(), b.footerY(),
                b.cancelWidth(), 20,
                BadgeEditorScreen.tr("cancel"), button -> onClose()));
        addPathControls(b);
        if (!requested) {
            requested = true;
            since = System.currentTimeMillis();
            status = BadgeEditorScreen.tr("loading").getString();
            var body = new JsonObject();
            body.addProperty("role", role);
            // The reply handler sets only fields read during render. A failure leaves entries
            // empty and shows the error text as the status.
            BadgeClient.request("v_guis", "", body.toString(),
                    reply -> {
                        if (!reply.success()) {
                            status = BadgeGuiControls.error(reply.error());
                            return;
                        }
                        var result = new ArrayList<String>();
                        for (var value : JsonParser.parseString(reply.json()).getAsJsonObject()
                                .getAsJsonArray("entries"))
                            result.add(value.getAsString());
                        entries = List.copyOf(result);
                        status = "";
                        filter();
                    });
        }
    }

    // Shows breadcrumbs while choosing a path, otherwise the current folder
    // filtered by the query.
    private void filter() {
        filtered = pathChoices
                ? BadgeFileRows.crumbs(folder, "gui").stream()
                        .map(c -> new BadgeFileRows.Row<String>(c.path(), c.label(), null)).toList()
                : BadgeFileRows.browse(entries, path -> path, path -> "", folder, query);
        // Rows whose item is null are flagged to the list through this index predicate, and get a
        // trailing "/" in their label.
        rows.fileIcons(index -> filtered.get(index).item() == null);
        rows.entries(filtered.stream()
                .map(row -> DrmLabelList.Entry.text(row.item() == null ? row.label() + "/" : row.label()))
                .toList());
        var b = box();
        // List bounds are reset on every refilter from the current layout.
        rows.bounds(font, b.listX(), b.listY(), b.listWidth(), b.listHeight());
    }

    private boolean hasSelectedFile() {
        return selectedIndex() >= 0;
    }

    private int selectedIndex() {
        // Matches the selected path against visible rows only, so a search that hides the file
        // returns -1 and disables Apply.
        for (int i = 0; i < filtered.size(); i++)if (selected.equals(filtered.get(i).item()))return i;
        return -1;
    }

    // Folders are opened; a file becomes the selection that Apply commits.
    private void activateRow(int index) {
        if (index < 0 || index >= filtered.size()) {
            return;
        }
        var row = filtered.get(index);
        if (row.item() == null)
            navigate(row.path());
        else {
            selected = row.item();
            updateActions();
        }
    }

    private void navigate(String path) {
        folder = path;
        pathChoices = false;
        rebuildFolder();
    }

    /**
     * Entering a folder clears the search and the selection, then rebuilds every widget, so the
     * search field starts empty.
     */
    private void rebuildFolder() {
        query = "";
        selected = "";
        rows.reset();
        init();
    }

    private void addPathControls(EditorFlyoutUi.LoadLayout layout) {
        // The folder bar starts at the "gui" root and navigates through `navigate`, just as folder
        // rows do.
        CobbleFolderBar.controls(font, layout.extensionX(),
                layout.extensionY(), layout.extensionWidth(), "gui", folder, this::navigate)
                .forEach(this::addRenderableWidget);
    }

    @Override
    public void tick() {
        // After 10 s with no entries and the loading status still showing, the status becomes a
        // timeout message.
        if (entries.isEmpty() && status.equals(BadgeEditorScreen.tr("loading").getString())
                && System.currentTimeMillis() - since > 10000L)
            status = BadgeEditorScreen.tr("error", "timeout").getString();
    }

    private void updateActions() {
        for (var child : children()) {
            // No reference to the Apply button is kept, so it is found by matching its label to
            // the translated "apply" text.
            if (child instanceof Button button && button.getMessage().getString()
                    .equals(BadgeEditorScreen.tr("apply").getString()))
                button.active = hasSelectedFile();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The parent is drawn first with the mouse far off-screen, so none of its widgets show
        // hover while the flyout is open.
        parent.render(graphics, -100, -100, delta);
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale(), (float) scale(), 1f);
        // Mouse coordinates are divided by the scale so they match the scaled editor space the
        // widgets live in.
        mouseX /= scale();
        mouseY /= scale();
        DrmEditorUi.beginFlyout(graphics, ew(), eh());
        try {
            var b = box();
            EditorFlyoutUi.drawPanel(graphics, b.x(), b.y(), b.width(), b.height());
            DrmEditorUi.drawText(graphics, font, title, b.titleX(), b.titleY(), 0xFFA7FF70);
            rows.draw(graphics, font, selectedIndex(), mouseX, mouseY);
            // The message area shows the status when there is one, such as loading or an error,
            // and otherwise says the list is empty.
            if (filtered.isEmpty() || !status.isBlank())
                DrmLabelFlow.draw(graphics, font,
                        status.isBlank() ? BadgeEditorScreen.tr("visual.empty").getString() : status,
                        b.listX() + 8, b.listY() + 8, b.listWidth() - 16,
                        DrmEditorUi.mutedTextColor());
            // Apply's enabled state is refreshed every frame, because the query can hide the
            // selection at any time.
            updateActions();
            super.render(graphics, mouseX, mouseY, delta);
        } finally {
            EditorFlyoutUi.end(graphics);
            graphics.pose().popPose();
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return EditorChoiceMenu.character(this)
                || super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        mouseX /= scale();
        mouseY /= scale();
        // The list handles its own clicks first. A left click on a row then opens the folder or
        // picks the file.
        if (rows.click(mouseX, mouseY, button))return true;
        int row = rows.at(mouseX, mouseY);
        if (button == 0 && row >= 0) {
            activateRow(row);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return rows.wheel(mouseX / scale(), mouseY / scale(), scrollY)
                || super.mouseScrolled(mouseX / scale(), mouseY / scale(), scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return rows.drag(mouseX / scale(), mouseY / scale(), button)
                || super.mouseDragged(mouseX / scale(), mouseY / scale(), button,
                        dragX / scale(), dragY / scale());
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        rows.release(button);
        return super.mouseReleased(mouseX / scale(), mouseY / scale(), button);
    }

    @Override
    public void onClose() {
        // Closing returns to the parent without calling the consumer.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics,
            int mouseX, int mouseY, float alpha) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
    }
}
