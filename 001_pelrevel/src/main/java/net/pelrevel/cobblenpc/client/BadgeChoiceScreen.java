/*
 * Shows a modal picker over a parent screen that lists badge sets or badge entries, narrows them
 * by a search query and hands the chosen id to a callback. Entries come from one of two places: a
 * catalog the caller passes in, which gives sets only, or a one-time "load" request sent through
 * BadgeClient the first time the screen is initialised. configure rebuilds the filtered list and
 * the rows from entries and query. It runs on init, on every search edit, after the load completes
 * and again on every frame in render. Mouse coordinates are divided by the render scale before
 * they reach the rows or the widgets.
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BadgeChoiceScreen extends Screen {
    private final Screen parent;
    private final boolean allowClear;
    private final String kind;
    private final Consumer<String> accept;
    /**
     * Id of the highlighted row. Apply accepts it only while it appears in the filtered list.
     */
    private String selected;
    private String query = "";
    private String status = "";
    /**
     * Set once entries have been requested or supplied, so a re-init (for example after a resize)
     * does not send the load again.
     */
    private boolean requested;
    private boolean pending;
    /**
     * Send time of the load request, which tick uses for its 10 second timeout.
     */
    private long since;
    private final List<JsonObject> entries = new ArrayList<>();
    /**
     * The rows, index() and the click handlers all index into this list, so the rows are rebuilt
     * each time it is replaced.
     */
    private List<JsonObject> filtered = List.of();
    private final DrmLabelList rows = new DrmLabelList();
    private final BadgeTextureAssets assets = new BadgeTextureAssets();
    private EditBox search;

    BadgeChoiceScreen(Screen parent, String selected, String kind, Consumer<String> accept) {
        this(parent, selected, kind, accept, false);
    }

    BadgeChoiceScreen(Screen parent, String selected, String kind, Consumer<String> accept, boolean allowClear) {
        super(Component.translatable("badge.cobble_npc.target"));
        this.parent = parent;
        this.selected = selected;
        this.kind = kind;
        this.accept = accept;
        this.allowClear = allowClear;
    }

    /** Selects among sets using the caller's already loaded catalog. */
    BadgeChoiceScreen(Screen parent, String selected, BadgeCatalog catalog, Consumer<String> accept) {
        this(parent, selected, "set", accept);
        // Skips the network load. Every set in the catalog is deep-copied into entries, enabled or
        // not, so the picker shares no JSON objects with the caller's catalog.
        requested = true;
        for (JsonElement value : catalog.sets()) entries.add(value.getAsJsonObject().deepCopy());
    }

    /**
     * Layout is recomputed from the current width and height on every call, so resizes need no
     * cached state.
     */
    private double scale() { return AddonEditorViewport.renderScale(width, height); }
    private int ew() { return AddonEditorViewport.editorWidth(width, scale()); }
    private int eh() { return AddonEditorViewport.editorHeight(height, scale()); }
    private EditorFlyoutUi.LoadLayout layout() {
        return EditorFlyoutUi.jsonLoadLayout(ew(), eh());
    }

    @Override
    protected void init() {
        // init runs again on resize, so old widgets are dropped and the search box is refilled
        // from query to keep the typed text.
        clearWidgets();
        EditorFlyoutUi.LoadLayout l = layout();
        search = DrmEditorUi.textField(font, l.searchX(), l.searchY(), l.searchWidth(), 18, title);
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            rows.reset();
            configure();
        });
        addRenderableWidget(search);
        configure();
        // Selecting a row maps its index into filtered and stores that entry's id.
        rows.bind(this, child -> addRenderableWidget(child), title, index ->
                selected = BadgeCatalog.text(filtered.get(index), "id"));
        addRenderableWidget(DrmEditorUi.button(l.primaryX(), l.footerY(), l.primaryWidth(), 20, Component.translatable("screen.cobble_npc.common.apply"), b -> {
            // Ignores Apply when the selected id is hidden by the current search. The parent is
            // restored before the callback runs.
            if (filtered.stream().noneMatch(e -> selected.equals(BadgeCatalog.text(e, "id")))) return;
            minecraft.setScreen(parent);
            accept.accept(selected);
        }));
        addRenderableWidget(DrmEditorUi.button(l.cancelX(), l.footerY(), l.cancelWidth(), 20, Component.translatable("screen.cobble_npc.common.cancel"), b -> onClose()));
        // The optional clear button closes the picker and accepts an empty id.
        if (allowClear) {
            addRenderableWidget(DrmEditorUi.contentButton(l.extensionX(), l.extensionY() - 4, 180,
                    20, BadgeEditorScreen.tr("visual.current_selection"), b -> {
                        minecraft.setScreen(parent);
                        accept.accept("");
                    }));
        }
        if (!requested) {
            requested = true;
            pending = true; since = System.currentTimeMillis();
            BadgeClient.request("load", "", "", response -> {
                // Clearing pending first stops tick from reporting a timeout once a reply has
                // arrived. On failure, the server error is shown as status.
                pending = false;
                if (!response.success()) { status = response.error(); return; }
                // A runtime exception while reading the reply sets status "catalog_schema"; by
                // then entries may already be cleared and partly filled.
                try {
                    BadgeCatalog catalog = new BadgeCatalog(JsonParser.parseString(response.json())
                            .getAsJsonObject().getAsJsonObject("catalog"));
                    entries.clear();
                    for (JsonElement value : catalog.sets()) {
                        JsonObject set = value.getAsJsonObject();
                        if (!BadgeCatalog.enabled(set)) continue;
                        // With kind "set", each enabled set is one row. With "all", each enabled
                        // entry of each enabled set is a row. Any other kind, for example "badge",
                        // keeps only enabled entries whose "kind" text equals it.
                        if (kind.equals("set")) entries.add(set);
                        else for (JsonElement item : BadgeCatalog.entries(set)) {
                            JsonObject entry = item.getAsJsonObject();
                            if (BadgeCatalog.enabled(entry) && (kind.equals("all")
                                    || kind.equals(BadgeCatalog.text(entry, "kind")))) entries.add(entry);
                        }
                    }
                    configure();
                } catch (RuntimeException ignored) { status = "catalog_schema"; }
            });
        }
    }

    private void configure() {
        EditorFlyoutUi.LoadLayout l = layout();
        // Matches the lower-cased query against "name id". For example, query "Fire" matches an
        // entry named "Fire Badge", and an empty query keeps every entry.
        filtered = entries.stream().filter(e -> (BadgeCatalog.text(e, "name") + " " + BadgeCatalog.text(e, "id"))
                .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
        rows.entries(filtered.stream().map(e -> DrmLabelList.Entry.text(BadgeCatalog.text(e, "name"))).toList());
        rows.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
        // Entry rows get a 32-pixel trailing column with the 20-pixel texture centred in it; set
        // rows get no column.
        rows.trailing(kind.equals("set") ? 0 : 32, (g, index, x, y, w, h, mx, my) -> {
            if (!kind.equals("set")) assets.draw(g, BadgeCatalog.text(filtered.get(index), "texture"),
                    x + (w - 20) / 2, y + (h - 20) / 2, 20, false, true);
        }, index -> Component.empty());
    }

    @Override public void tick() {
        // After 10 seconds the status shows "timeout". The request itself is not cancelled here,
        // so a later reply still runs the callback and fills the list.
        if (pending && System.currentTimeMillis() - since > 10000L) {
            pending = false; status = "timeout";
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // The parent is drawn beneath the flyout with the mouse placed off screen, so none of its
        // widgets show hover.
        parent.render(g, -100, -100, delta);
        g.pose().pushPose(); g.pose().scale((float) scale(), (float) scale(), 1.0F);
        int x = (int) (mx / scale()), y = (int) (my / scale());
        DrmEditorUi.beginFlyout(g, ew(), eh());
        try {
            EditorFlyoutUi.LoadLayout l = layout();
            EditorFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height());
            DrmEditorUi.drawText(g, font, title, l.titleX(), l.titleY(), -5767312);
            // Rebuilding on every frame keeps the rows in step with entries that the load callback
            // fills in.
            configure();
            // index() returns the highlighted row, or -1 when the selected id is not in the
            // filtered list.
            rows.draw(g, font, index(), x, y);
            if (!status.isBlank()) DrmLabelFlow.draw(g, font,
                    Component.translatable("badge.cobble_npc.error", status),
                    l.extensionX(), l.extensionY(), l.extensionWidth(), DrmEditorUi.textColor());
            super.render(g, x, y, delta);
        } finally { EditorFlyoutUi.end(g); g.pose().popPose(); }
    }

    private int index() {
        for (int i = 0; i < filtered.size(); i++) if (selected.equals(
                BadgeCatalog.text(filtered.get(i), "id"))) return i;
        return -1;
    }

    /**
     * The row list handles the click first. After that, a left click (b == 0) on a row selects it;
     * anything else goes to the scaled widgets.
     */
    @Override public boolean mouseClicked(double x, double y, int b) {
        x /= scale(); y /= scale();
        if (rows.click(x, y, b)) return true;
        int i = rows.at(x, y);
        if (b == 0 && i >= 0) { selected = BadgeCatalog.text(filtered.get(i), "id"); return true; }
        return super.mouseClicked(x, y, b);
    }
    @Override public boolean mouseScrolled(double x, double y, double h, double v) {
        return rows.wheel(x / scale(), y / scale(), v) || super.mouseScrolled(x / scale(), y / scale(), h, v);
    }
    @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) { return rows.drag(x / scale(), y / scale(), b) || super.mouseDragged(x / scale(), y / scale(), b, dx / scale(), dy / scale()); }
    /**
     * The row list always sees the release, even when a widget then handles it.
     */
    @Override public boolean mouseReleased(double x, double y, int b) { rows.release(b); return super.mouseReleased(x / scale(), y / scale(), b); }
    @Override public void onClose() { minecraft.setScreen(parent); }
    /**
     * Frees the texture helper when the screen is removed.
     */
    @Override public void removed() { assets.close(); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render draws the parent itself as the backdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float delta) {}
}
