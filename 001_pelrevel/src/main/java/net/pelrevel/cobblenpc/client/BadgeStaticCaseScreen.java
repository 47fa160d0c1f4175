/*
 * Shows a searchable, read-only list of badge catalog entries together with whether the player
 * owns each one. The first init sends one "view" request through BadgeClient, and the response
 * callback rebuilds entries and owners from the returned catalog and owned map. configure() then
 * filters entries into filtered and pushes rows and a trailing icon drawer into the DrmLabelList.
 * It runs on every search change, on onOwned, after the catalog loads and again on every rendered
 * frame. Mouse input is divided by the editor render scale before it reaches the list, and
 * removed() cancels any request still in flight.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BadgeStaticCaseScreen extends Screen {
    private final Screen parent;
    /**
     * Set to false by the only constructor shown here.
     */
    private final boolean allowClear;
    /**
     * Either "set" to list whole sets, "all" to list every enabled entry, or an entry kind to keep
     * only entries whose "kind" text matches.
     */
    private final String kind;
    private final java.util.function.Consumer<String> accept;
    private String selected;
    private String query = "";
    private String status = "";
    /**
     * requested stops init, which runs again on every resize, from sending a second request;
     * pending marks a request still waiting for its reply.
     */
    private boolean requested;
    private boolean pending;
    /**
     * Cleared in removed() so that a late response callback can tell the screen is gone.
     */
    private boolean active;
    private long since;
    private java.util.UUID pendingRequest;
    private final java.util.List<JsonObject> entries = new java.util.ArrayList<>();
    private java.util.List<JsonObject> filtered = java.util.List.of();
    private final DrmLabelList rows = new DrmLabelList();
    private final BadgeTextureAssets assets = new BadgeTextureAssets();
    private EditBox search;
    private JsonObject owned = new JsonObject();
    /**
     * Maps each listed entry id to the set that contains it, because the display options need the
     * owning set.
     */
    private final java.util.Map<String, JsonObject> owners = new java.util.HashMap<>();

    BadgeStaticCaseScreen() {
        super(Component.translatable("badge.cobble_npc.case"));
        parent = null;
        selected = "";
        // With "all", every enabled entry of every enabled set is listed, and each one gets an
        // ownership icon.
        kind = "all";
        accept = id -> {
        };
        allowClear = false;
    }

    void onOwned(JsonObject value) {
        // The deep copy keeps later changes to the caller's object out of this screen's ownership
        // checks.
        owned = value.deepCopy();
        configure();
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

    private net.pelrevel.dce.core.api.client.EditorFlyoutUi.LoadLayout layout() {
        return net.pelrevel.dce.core.api.client.EditorFlyoutUi.jsonLoadLayout(ew(), eh());
    }

    @Override
    protected void init() {
        active = true;
        // Widgets are rebuilt from scratch on every init, so the search box is refilled from query
        // to keep the text across resizes.
        clearWidgets();
        var l = layout();
        search = DrmEditorUi.textField(font, l.searchX(), l.searchY(), l.searchWidth(), 18,
                title);
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            // The list is reset before refiltering so its state does not point past the end of a
            // shorter result.
            rows.reset();
            configure();
        });
        addRenderableWidget(search);
        configure();
        rows.bind(this, child -> {
            var widget = addRenderableWidget(child);
        }, title, index -> selected = BadgeCatalog.text(filtered.get(index), "id"));
        addRenderableWidget(DrmEditorUi.button(l.cancelX(), l.footerY(), l.cancelWidth(), 20,
                Component.translatable("screen.cobble_npc.common.cancel"), b -> onClose()));
        if (!requested) {
            requested = true;
            pending = true;
            since = System.currentTimeMillis();
            // The request carries no set or entry ids; the reply is matched against pendingRequest
            // inside the callback.
            pendingRequest = BadgeClient.request("view", "", "", response -> {
                // Ignore responses that arrive after the screen closed or belong to an older request.
                if (!active || minecraft.screen != this || !response.id().equals(pendingRequest)) {
                    return;
                }
                pendingRequest = null;
                pending = false;
                if (!response.success()) {
                    // status is later shown as the argument of the "badge.cobble_npc.error"
                    // message.
                    status = response.error();
                    return;
                }
                try {
                    // The reply JSON must hold a "catalog" object and an "owned" object; a missing
                    // one or a wrong type lands in the catch below as "catalog_schema".
                    BadgeCatalog catalog = new BadgeCatalog(com.google.gson.JsonParser.parseString(response.json())
                            .getAsJsonObject().getAsJsonObject("catalog"));
                    owned = com.google.gson.JsonParser.parseString(response.json()).getAsJsonObject()
                            .getAsJsonObject("owned");
                    entries.clear();
                    owners.clear();
                    for (var value : catalog.sets()) {
                        JsonObject set = value.getAsJsonObject();
                        // Disabled sets are skipped along with all of their entries.
                        if (!BadgeCatalog.enabled(set)) {
                            continue;
                        }
                        if (kind.equals("set")) {
                            entries.add(set);
                            continue;
                        }
                        for (var item : BadgeCatalog.entries(set)) {
                            JsonObject e = item.getAsJsonObject();
                            if (BadgeCatalog.enabled(e) && (kind.equals("all")
                                    || kind.equals(BadgeCatalog.text(e, "kind")))) {
                                entries.add(e);
                                // If two sets share an entry id, the later set overwrites the
                                // earlier one as that id's owner.
                                owners.put(BadgeCatalog.text(e, "id"), set);
                            }
                        }
                    }
                    configure();
                } catch (RuntimeException e) {
                    status = "catalog_schema";
                }
            });
        }
    }

    private void configure() {
        var l = layout();
        // An entry stays when the display options let it be selected and its public name contains
        // the query, ignoring case under Locale.ROOT. An empty query matches every name, since
        // every string contains "". For example, the query "FIRE" keeps an entry named "Volcano
        // Fire Badge".
        filtered = entries.stream()
                .filter(e -> (kind.equals("set")
                        || net.pelrevel.cobblenpc.badge.BadgeDisplayOptions.selectable(
                                owners.get(BadgeCatalog.text(e, "id")), e,
                                owned.has(BadgeCatalog.text(e, "id"))))
                        && publicName(e).toLowerCase(java.util.Locale.ROOT)
                                .contains(query.toLowerCase(java.util.Locale.ROOT)))
                .toList();
        // Each row shows the public name, then a translated owned or not-owned label and the
        // visible description, joined by " · ".
        rows.entries(filtered.stream()
                .map(e -> new DrmLabelList.Entry(Component.literal(publicName(e)),
                        Component.literal((owned.has(BadgeCatalog.text(e, "id")) ? BadgeEditorScreen
                                .tr("admin.owned").getString() : BadgeEditorScreen.tr("admin.not_owned").getString())
                                + " · " + publicDescription(e)),
                        net.minecraft.world.item.ItemStack.EMPTY, true))
                .toList());
        rows.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
        // Entry lists reserve a 32-pixel trailing cell and centre a 20-pixel icon in it, so with w
        // = 32 the icon starts 6 pixels in. The lock mode from BadgeDisplayOptions.locked picks
        // how the icon is drawn.
        rows.trailing(kind.equals("set") ? 0 : 32, (g, index, x, y, w, h, mx, my) -> {
            if (!kind.equals("set")) {
                assets.drawMode(g, BadgeCatalog.text(filtered.get(index), "texture"), x + (w - 20) / 2,
                        y + (h - 20) / 2, 20,
                        net.pelrevel.cobblenpc.badge.BadgeDisplayOptions.locked(
                                owners.get(BadgeCatalog.text(filtered.get(index), "id")), filtered.get(index),
                                owned.has(BadgeCatalog.text(filtered.get(index), "id"))),
                        true);
            }
        }, index -> net.minecraft.network.chat.Component.empty());
    }

    @Override
    public void tick() {
        // Give up on the catalog request after ten seconds.
        if (pending && System.currentTimeMillis() - since > 10000L) {
            // Only the flag and the status change; pendingRequest stays set, so a reply that
            // arrives later still passes the callback's id check and is applied.
            pending = false;
            status = "timeout";
        }
    }

    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics graphics, int mx, int my, float delta) {
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float delta) {
        g.pose().pushPose();
        g.pose().scale((float) scale(), (float) scale(), 1.0f);
        // Mouse coordinates are brought into the unscaled editor space that the layout, the list
        // and the widgets all use.
        int x = (int) (mx / scale());
        int y = (int) (my / scale());
        DrmEditorUi.backdrop(g, ew(), eh(), 0xE010141A);
        DrmEditorUi.beginFlyout(g, ew(), eh());
        try {
            var l = layout();
            net.pelrevel.dce.core.api.client.EditorFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height());
            DrmEditorUi.drawText(g, font, title, l.titleX(), l.titleY(), 0xFFA7FF70);
            // The filter and the rows are rebuilt on every frame, so ownership and query changes
            // show up without an explicit refresh.
            configure();
            rows.draw(g, font, index(), x, y);
            if (!status.isBlank()) {
                DrmLabelFlow.draw(g, font,
                        Component.translatable("badge.cobble_npc.error", status),
                        l.extensionX(), l.extensionY(), l.extensionWidth(), DrmEditorUi.textColor());
            }
            super.render(g, x, y, delta);
        } finally {
            net.pelrevel.dce.core.api.client.EditorFlyoutUi.end(g);
            g.pose().popPose();
        }
    }

    private String publicName(JsonObject entry) {
        return kind.equals("set") ? BadgeCatalog.text(entry, "name")
                : net.pelrevel.cobblenpc.badge.BadgeDisplayOptions.name(owners.get(BadgeCatalog.text(entry, "id")), entry,
                        "case", owned.has(BadgeCatalog.text(entry, "id")));
    }

    private String publicDescription(JsonObject entry) {
        return net.pelrevel.cobblenpc.badge.BadgeDisplayOptions.visible(
                owners.get(BadgeCatalog.text(entry, "id")), entry, "case", "description",
                owned.has(BadgeCatalog.text(entry, "id")))
                        ? BadgeCatalog.text(entry, "description") : "";
    }

    /**
     * Finds the selected id among the filtered entries, returning -1 when the query has filtered
     * it out or nothing has been selected.
     */
    private int index() {
        for (int i = 0; i < filtered.size(); i++) {
            if (selected.equals(BadgeCatalog.text(filtered.get(i), "id"))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double x, double y, int b) {
        x = x / scale();
        y = y / scale();
        // The list gets the click first, for example for its scrollbar; only after that does a
        // left click on a row select that row's entry id.
        if (rows.click(x, y, b)) {
            return true;
        }
        int i = rows.at(x, y);
        if (b == 0 && i >= 0) {
            selected = BadgeCatalog.text(filtered.get(i), "id");
            return true;
        }
        // super receives the already scaled coordinates, so the search box and buttons are
        // hit-tested in the same space as the list.
        return super.mouseClicked(x, y, b);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double h, double v) {
        return rows.wheel(x / scale(), y / scale(), v) || super.mouseScrolled(x / scale(), y / scale(), h, v);
    }

    @Override
    public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
        return rows.drag(x / scale(), y / scale(), b)
                || super.mouseDragged(x / scale(), y / scale(), b, dx / scale(), dy / scale());
    }

    @Override
    public boolean mouseReleased(double x, double y, int b) {
        // The list's drag state is released before the widgets see the event, so a drag that ends
        // outside the list still stops.
        rows.release(b);
        return super.mouseReleased(x / scale(), y / scale(), b);
    }

    @Override
    public void onClose() {
        // With the null parent set by the constructor shown here, this closes the screen and
        // returns to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        active = false;
        BadgeClient.cancel(pendingRequest);
        pendingRequest = null;
        if (pending) {
            // A request that was still waiting is forgotten, so the next init sends it again.
            requested = false;
        }
        pending = false;
        assets.close();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the case is open.
        return false;
    }
}
