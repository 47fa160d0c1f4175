/*
 * Shows a modal picker of badge presentations, fetched once from the server with a "v_list"
 * request. The list is narrowed by search text and source. entries holds everything loaded, and
 * filtered is the current view; the row list is index-aligned with filtered. selected keeps a
 * "source|id" key rather than an index, so the choice survives refiltering. Drawing happens under
 * the viewport scale, and pointer coordinates are divided by that scale before they reach the
 * widgets. Apply restores the parent screen and then hands the chosen entry to the callback.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BadgePresentationChoiceScreen extends Screen {
    private final Screen parent;
    private final Consumer<Choice> accept;
    private final DrmLabelList rows = new DrmLabelList();
    private final List<Choice> entries = new ArrayList<>();
    private List<Choice> filtered = List.of();
    private String query = "";
    /**
     * One of "all", "shared" or "battle"; "all" turns off source filtering.
     */
    private String source = "all";
    /**
     * A "source|id" key from key(); empty means nothing is chosen.
     */
    private String selected = "";
    /**
     * Holds either the loading text or an error message; blank means neither.
     */
    private String status = "";
    /**
     * init runs again on rebuilds, so this flag keeps the list request to a single send.
     */
    private boolean requested;
    /**
     * Time the request was sent; tick measures the timeout from it.
     */
    private long since;

    BadgePresentationChoiceScreen(Screen parent, Consumer<Choice> accept) {
        super(BadgeEditorScreen.tr("visual.library"));
        this.parent = parent;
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
        // init is re-entered after a source change, so the old widgets are removed before new ones
        // are added.
        clearWidgets();
        var b = box();
        var search = DrmEditorUi.textField(font, b.searchX(), b.searchY(), b.searchWidth(), 18, BadgeEditorScreen.tr("search"));
        search.setMaxLength(256);
        // Puts the current query back into the new field after a rebuild.
        search.setValue(query);
        search.setHint(BadgeEditorScreen.tr("search"));
        search.setResponder(value -> { query = value; rows.reset(); filter(); });
        addRenderableWidget(search);
        addRenderableWidget(DrmEditorUi.valueChoiceButton(b.extensionX(), b.extensionY() - 4, 150,
                BadgeEditorScreen.tr("visual.source_" + source), button -> {
            List<EditorChoiceMenu.Option> choices = List.of(
                    new EditorChoiceMenu.Option("all", BadgeEditorScreen.tr("visual.source_all").getString()),
                    new EditorChoiceMenu.Option("shared", BadgeEditorScreen.tr("visual.source_shared").getString()),
                    new EditorChoiceMenu.Option("battle", BadgeEditorScreen.tr("visual.source_battle").getString()));
            EditorChoiceMenu.openAt(this, font, b.extensionX(), b.extensionY() + 18, 200, choices, source, ew(), eh(), scale(), value -> {
                // filter applies the new source, then init rebuilds so the choice button shows the
                // new source label.
                source = value; filter(); init();
            });
        }));
        // Runs before bind so the rows are bound against the current filtered list.
        filter();
        // A row index points into filtered, so the selection is stored as that entry's key.
        rows.bind(this, entry -> addRenderableWidget(entry), title, index -> { selected = key(filtered.get(index)); updateActions(); });
        addRenderableWidget(DrmEditorUi.button(b.primaryX(), b.footerY(), b.primaryWidth(), 20, BadgeEditorScreen.tr("apply"), button -> {
            // Apply only acts when the selected key is still in the filtered view; if the query
            // hides it, the click does nothing. The parent screen is set before accept runs.
            for (Choice choice : filtered) {
                if (key(choice).equals(selected)) { minecraft.setScreen(parent); accept.accept(choice); return; }
            }
        }));
        addRenderableWidget(DrmEditorUi.button(b.cancelX(), b.footerY(), b.cancelWidth(), 20, BadgeEditorScreen.tr("cancel"), button -> onClose()));
        if (!requested) {
            requested = true; since = System.currentTimeMillis(); status = BadgeEditorScreen.tr("loading").getString();
            BadgeClient.request("v_list", "", "", response -> {
                // On failure only the status changes, and any entries already loaded stay as they
                // are.
                if (!response.success()) { status = BadgeGuiControls.error(response.error()); return; }
                entries.clear();
                // Expects a JSON object with an "entries" array. A non-blank nameKey replaces the
                // plain name with its translated text.
                for (JsonElement element : JsonParser.parseString(response.json()).getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject row = element.getAsJsonObject();
                    String text = BadgeCatalog.text(row, "name");
                    String key = BadgeCatalog.text(row, "nameKey");
                    if (!key.isBlank()) text = Component.translatable(key).getString();
                    entries.add(new Choice(BadgeCatalog.text(row, "id"), BadgeCatalog.text(row, "source"), text));
                }
                // Clearing the status hides the loading text and lets the empty-list message
                // appear.
                status = ""; filter();
            });
        }
    }

    /**
     * Joins source and id, so the same id in two sources gives two keys, for example "shared|a"
     * and "battle|a".
     */
    private static String key(Choice c) {
        return c.source() + "|" + c.id();
    }

    private void filter() {
        // Matches a case-insensitive substring of the name only; an empty query keeps every entry
        // of the chosen source.
        filtered = entries.stream().filter(c -> (source.equals("all") || source.equals(c.source())) && c.name().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
        // Each row label is the name, a dot, and the translated source name.
        rows.entries(filtered.stream().map(c -> DrmLabelList.Entry.text(c.name() + " · " + BadgeEditorScreen.tr("visual.source_" + c.source()).getString())).toList());
        var b = box(); rows.bounds(font, b.listX(), b.listY(), b.listWidth(), b.listHeight());
    }

    @Override
    public void tick() {
        // After 10000 ms with the loading status still showing and no entries, the status becomes the
        // timeout message.
        if (status.equals(BadgeEditorScreen.tr("loading").getString()) && System.currentTimeMillis() - since > 10000 && entries.isEmpty()) status = BadgeEditorScreen.tr("error", "timeout").getString();
    }

    /**
     * Finds the Apply button by its translated text. The button is enabled only when the selected
     * key is in the current filtered list.
     */
    private void updateActions() {
        for (GuiEventListener child : children()) {
            if (child instanceof Button button && button.getMessage().getString().equals(BadgeEditorScreen.tr("apply").getString())) button.active = filtered.stream().anyMatch(c -> key(c).equals(selected));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The parent is drawn underneath with the pointer off-screen at -100, -100, so none of its
        // widgets show hover.
        parent.render(g, -100, -100, partial);
        g.pose().pushPose(); g.pose().scale((float) scale(), (float) scale(), 1.0F);
        // Pointer coordinates are divided into scaled units to match the scaled pose.
        int x = (int) (mouseX / scale());
        int y = (int) (mouseY / scale());
        DrmEditorUi.beginFlyout(g, ew(), eh());
        try {
            var b = box(); EditorFlyoutUi.drawPanel(g, b.x(), b.y(), b.width(), b.height());
            DrmEditorUi.drawText(g, font, title, b.titleX(), b.titleY(), 0xFFA7FF70);
            // Index of the selection within filtered, or -1 when it is absent.
            int at = -1; for (int i = 0; i < filtered.size(); i++) if (key(filtered.get(i)).equals(selected)) at = i;
            rows.draw(g, font, at, x, y);
            // The empty message appears only when nothing is loading and no error is shown.
            if (filtered.isEmpty() && status.isBlank()) DrmLabelFlow.draw(g, font, BadgeEditorScreen.tr("visual.empty"), b.listX(), b.listY() + 8, b.listWidth(), DrmEditorUi.mutedTextColor());
            // The status text starts 164 pixels right of the source button, clear of its 150-pixel
            // width.
            if (!status.isBlank()) DrmLabelFlow.draw(g, font, status, b.extensionX() + 164, b.extensionY(), b.extensionWidth() - 164, DrmEditorUi.textColor());
            // Runs every frame so Apply tracks filter and load changes.
            updateActions(); super.render(g, x, y, partial);
        } finally { EditorFlyoutUi.end(g); }
        // The choice menu is drawn after the flyout ends, still inside the scaled pose.
        EditorChoiceMenu.render(this, g);
        g.pose().popPose();
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return EditorChoiceMenu.character(this) || super.charTyped(character, modifiers);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The open menu gets raw coordinates first; everything after it works in scaled units.
        if (EditorChoiceMenu.click(this, x, y, button)) return true;
        x /= scale(); y /= scale(); if (rows.click(x, y, button)) return true;
        int at = rows.at(x, y);
        // A left click on a row selects it.
        if (button == 0 && at >= 0) { selected = key(filtered.get(at)); updateActions(); return true; }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (EditorChoiceMenu.wheel(this, vertical)) return true;
        return rows.wheel(x / scale(), y / scale(), vertical) || super.mouseScrolled(x / scale(), y / scale(), horizontal, vertical);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return EditorChoiceMenu.drag(this, y) || rows.drag(x / scale(), y / scale(), button) || super.mouseDragged(x / scale(), y / scale(), button, dx / scale(), dy / scale());
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The row list is released before anything else, so a row drag always ends even when the
        // menu consumes the event.
        rows.release(button);
        return EditorChoiceMenu.release(this) || super.mouseReleased(x / scale(), y / scale(), button);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return EditorChoiceMenu.key(this, key) || super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Closing returns to the parent without calling accept.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so the parent drawn in render stays visible behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    record Choice(String id, String source, String name) {}
}
