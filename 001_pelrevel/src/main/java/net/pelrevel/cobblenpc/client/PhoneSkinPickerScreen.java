/*
 * Shows a scaled, searchable, paged list of phone UI profile ids and passes the clicked id to a
 * callback before returning to the parent screen. init lays out a 420 by 270 panel in unscaled
 * units. render and the mouse handlers divide real coordinates by the same scale, so drawing and
 * hit tests agree. The search responder stores the query and resets to the first page. results is
 * recomputed from the query on each frame and click, and render clamps the page to the current
 * result count.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Nested paged picker for phone-UI profile ids. */
final class PhoneSkinPickerScreen extends Screen {
    /**
     * Rows per page. The list area from oy + 62 to oy + 224 is exactly six rows of 27 units.
     */
    private static final int ROWS = 6;
    private final Screen parent;
    private final Consumer<String> selected;
    private final List<String> profiles;
    private EditBox search;
    /**
     * query survives re-init because init copies it back into the new search box. page is clamped
     * only in render and by the arrow buttons.
     */
    private String query = ""; private int page; private float scale; private int ox, oy;

    PhoneSkinPickerScreen(Screen parent, Consumer<String> selected) {
        super(PhoneClient.tr("skin.pick")); this.parent = parent; this.selected = selected;
        profiles = PhoneUiSkins.profiles();
    }

    @Override protected void init() {
        // Shrinks but never enlarges, so the 450 by 300 area fits. A 360 by 240 window gives
        // min(1, 0.8, 0.8) = 0.8.
        scale = Math.min(1, Math.min(width / 450f, height / 300f));
        // Centres the 420 by 270 panel in scaled units. With scale 0.8 on 360 by 240, ox = (450 -
        // 420) / 2 = 15 and oy = (300 - 270) / 2 = 15.
        ox = (int)((width / scale - 420) / 2); oy = (int)((height / scale - 270) / 2);
        search = DrmEditorUi.textField(font, ox + 16, oy + 32, 388, 20, PhoneClient.tr("skin.search"));
        search.setValue(query); search.setResponder(value -> { query = value; page = 0; });
        addRenderableWidget(search);
        addRenderableWidget(DrmEditorUi.contentButton(ox + 16, oy + 236, 60, 20, Component.literal("←"), b -> page = Math.max(0, page - 1)));
        // Next page stops at the last page index (size - 1) / 6, so 13 results allow pages 0 to 2
        // and an empty list stays on page 0.
        addRenderableWidget(DrmEditorUi.contentButton(ox + 80, oy + 236, 60, 20, Component.literal("→"), b ->
                page = Math.min(Math.max(0, (results().size() - 1) / ROWS), page + 1)));
        addRenderableWidget(DrmEditorUi.contentButton(ox + 314, oy + 236, 90, 20, PhoneClient.tr("editor.cancel"), b -> onClose()));
    }

    /**
     * Matches the lowercased query against the raw id and against the lowercased display name,
     * keeping the profile order.
     */
    private List<String> results() {
        String filter = query.toLowerCase(java.util.Locale.ROOT);
        return profiles.stream().filter(id -> id.contains(filter) || PhoneUiSkins.name(id).getString()
                .toLowerCase(java.util.Locale.ROOT).contains(filter)).toList();
    }

    @Override public void render(GuiGraphics g, int mx, int my, float delta) {
        // Converts the mouse position to panel units for hover checks and for the widgets drawn by
        // super.render.
        int x = (int)(mx / scale), y = (int)(my / scale);
        g.fill(0, 0, width, height, 0xB0101418);
        g.pose().pushPose(); g.pose().scale(scale, scale, 1);
        DrmEditorUi.mainPanel(g, ox, oy, 420, 270, 0xE8171D25);
        DrmEditorUi.drawText(g, font, title, ox + 16, oy + 15, 0xFFA7FF70);
        // Clamps page here because scrolling and query changes can leave it past the last page.
        List<String> rows = results(); page = Math.max(0, Math.min(page, Math.max(0, (rows.size() - 1) / ROWS)));
        // Draws at most six rows, and fewer on a short last page.
        for (int i = 0; i < Math.min(ROWS, rows.size() - page * ROWS); i++) {
            String id = rows.get(page * ROWS + i); int row = oy + 62 + i * 27;
            // Each row is painted with that profile's own skin as a preview.
            PhoneUiSkins.Skin skin = PhoneUiSkins.resolve("custom", id, "dochi");
            PhoneUiPainter.button(g, skin, ox + 16, row, 388, 25, x >= ox + 16 && x < ox + 404 && y >= row && y < row + 25);
            DrmEditorUi.drawFlowCaption(g, font, PhoneUiSkins.name(id).getVisualOrderText(), ox + 23, row + 4, 374, false, skin.color("buttonText"));
            DrmEditorUi.drawFlowCaption(g, font, Component.literal(id).getVisualOrderText(), ox + 23, row + 14, 374, false, skin.color("muted"));
        }
        super.render(g, x, y, delta); g.pose().popPose();
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        double lx = x / scale, ly = y / scale;
        // Only left clicks inside the 388 by 162 list rectangle pick a row. Other clicks fall
        // through to the widgets in scaled coordinates.
        if (button == 0 && lx >= ox + 16 && lx < ox + 404 && ly >= oy + 62 && ly < oy + 224) {
            // A click 60 units below the list top gives row 60 / 27 = 2, so on page 1 the index is
            // 8. An index past the result count, as on a short last page, selects nothing.
            int row = (int)((ly - oy - 62) / 27); List<String> list = results(); int index = page * ROWS + row;
            if (index < list.size()) { selected.accept(list.get(index)); minecraft.setScreen(parent); return true; }
        }
        return super.mouseClicked(lx, ly, button);
    }
    @Override public boolean mouseReleased(double x, double y, int b) { return super.mouseReleased(x / scale, y / scale, b); }
    @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
        return super.mouseDragged(x / scale, y / scale, b, dx / scale, dy / scale); }
    /**
     * Scrolling up moves back a page and scrolling down moves forward. The upper bound is not
     * checked here, but render clamps it on the next frame.
     */
    @Override public boolean mouseScrolled(double x, double y, double hx, double vy) { page = Math.max(0, page - (int)Math.signum(vy)); return true; }
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}
}
