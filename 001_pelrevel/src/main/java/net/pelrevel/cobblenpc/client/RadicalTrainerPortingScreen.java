/*
 * Fetches one page of trainer entries at a time from the server, shows them as toggle rows, and
 * sends the chosen source ids in a port request. `init` rebuilds every widget from the current
 * state and sends the first list request. Each request carries a fresh UUID, and `receiveList` and
 * `receiveResult` accept only the reply whose id matches the latest one; they then update the
 * status and call `init` again. The selection is kept as source ids, so it survives rebuilds and
 * page changes. Drawing and mouse input both go through the editor scale, so all layout numbers
 * are in editor coordinates.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.api.client.EditorUiScale;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** Lists Radical trainers from the server page by page and requests porting of the selected ones. */
@Environment(EnvType.CLIENT)
final class RadicalTrainerPortingScreen extends Screen {
    /**
     * Vertical spacing of list rows; each row button is 20 high, leaving a 4-pixel gap.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Number of entries asked for per request, and the step used when paging.
     */
    private static final int PAGE_SIZE = 20;
    private final Screen parent;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Selected source ids, deduplicated and kept in toggle order; this order is the order later
     * sent to the server.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Id of the newest list request; a reply carrying any other id is ignored, so a slow reply for
     * an earlier page or query cannot overwrite newer results.
     */
    private UUID listRequestId;
    private UUID portRequestId;
    /**
     * Makes `init` send the initial list request only once, even though `init` reruns on every
     * rebuild.
     */
    private boolean requested;
    private boolean loading;
    private boolean porting;
    /**
     * Index, within the current page's entries, of the first visible row.
     */
    private int scroll;
    /**
     * Offset of the current page in the server's full list; a reply replaces it with the server's
     * own value.
     */
    private int pageOffset;
    private int totalEntries;
    private String query = "";
    private Component status = Component.empty();
    private EditBox search;
    private Button portButton;

    RadicalTrainerPortingScreen(Screen parent) {
        super(Component.translatable("screen.cobble_npc.radical_port.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // `init` is called again after every state change, so old widgets must be removed before
        // they are re-added.
        clearWidgets();
        Layout layout = layout();
        // The search field takes the width left of the three 80-plus-pixel buttons on its right,
        // but never less than 60.
        search = DrmEditorUi.textField(font, layout.x() + 16, layout.y() + 42,
                Math.max(60, layout.width() - 300), 20,
                Component.translatable("screen.cobble_npc.radical_port.search"));
        search.setValue(query);
        search.setMaxLength(96);
        addRenderableWidget(search);
        // Filtering trims the query and jumps back to the first page before asking the server
        // again.
        addButton(layout.x() + layout.width() - 276, layout.y() + 42, 80,
                Component.translatable("screen.cobble_npc.radical_port.filter"), button -> {
            query = search.getValue().trim();
            scroll = 0;
            pageOffset = 0;
            requestList();
            // The rebuild runs after `requestList` so the widgets see `loading` as true and
            // disable paging and porting.
            init();
        });
        Button previous = addButton(layout.x() + layout.width() - 188, layout.y() + 42, 80,
                Component.translatable("screen.cobble_npc.clone.previous"), button -> changePage(-1));
        Button next = addButton(layout.x() + layout.width() - 100, layout.y() + 42, 84,
                Component.translatable("screen.cobble_npc.clone.next"), button -> changePage(1));
        // Example: with offset 20 and 45 total, both are active (40 < 45); at offset 40, next is
        // off because 60 is not below 45.
        previous.active = pageOffset > 0 && !loading;
        next.active = pageOffset + PAGE_SIZE < totalEntries && !loading;
        List<Entry> filtered = filteredEntries();
        int rows = visibleRows(layout);
        // Keeps the last page of rows full; for example, 20 entries and 11 rows allow scroll
        // values 0 to 9.
        scroll = clamp(scroll, 0, Math.max(0, filtered.size() - rows));
        // Widgets are created only for the rows that fit, starting at `scroll`.
        for (int index = scroll; index < Math.min(filtered.size(), scroll + rows); index++) {
            Entry entry = filtered.get(index);
            int rowY = layout.listY() + (index - scroll) * ROW_HEIGHT;
            String label = entry.displayName() + "  [" + entry.teamSize() + "]  " + entry.sourceId();
            // The selected state is read through the supplier when the button is drawn, so
            // toggling shows without a rebuild.
            addRenderableWidget(DrmEditorUi.selectionButton(layout.x() + 16, rowY, layout.width() - 32, 20,
                    Component.literal(fit(label, layout.width() - 54)), () -> selected.contains(entry.sourceId()),
                    button -> {
                // `add` returns false when the id is already present, and in that case the click
                // removes it instead.
                if (!selected.add(entry.sourceId())) selected.remove(entry.sourceId());
                updatePortButton();
            }));
        }

        int footerY = layout.y() + layout.height() - 30;
        // Adds only the entries of the currently loaded page, then rebuilds the list.
        addButton(layout.x() + 16, footerY, 82, Component.translatable("screen.cobble_npc.radical_port.select_all"),
                button -> { filteredEntries().forEach(entry -> selected.add(entry.sourceId())); init(); });
        addButton(layout.x() + 106, footerY, 72, Component.translatable("screen.cobble_npc.radical_port.clear"),
                button -> { selected.clear(); init(); });
        portButton = addButton(layout.x() + layout.width() - 196, footerY, 92,
                Component.translatable("screen.cobble_npc.radical_port.port"), button -> portSelected());
        addButton(layout.x() + layout.width() - 96, footerY, 80,
                Component.translatable("screen.cobble_npc.common.close"), button -> onClose());
        updatePortButton();
        // Only the first `init` triggers a fetch; later rebuilds rely on the explicit paging and
        // filter calls.
        if (!requested) requestList();
    }

    private void requestList() {
        requested = true;
        loading = true;
        listRequestId = UUID.randomUUID();
        status = Component.translatable("screen.cobble_npc.radical_port.loading");
        ClientPlayNetworking.send(new CobbleNpcNetworking.RequestRadicalTrainerListPayload(
                listRequestId, query, pageOffset, PAGE_SIZE));
    }

    private void changePage(int direction) {
        // Never goes below zero; moving forward past the end is prevented only by the next button
        // being disabled.
        pageOffset = Math.max(0, pageOffset + direction * PAGE_SIZE);
        scroll = 0;
        requestList();
        init();
    }

    private void portSelected() {
        // Ignores clicks while a port request is pending or nothing is chosen.
        if (selected.isEmpty() || porting) return;
        porting = true;
        portRequestId = UUID.randomUUID();
        status = Component.translatable("screen.cobble_npc.radical_port.porting", selected.size());
        updatePortButton();
        // Sends an immutable snapshot of the ids, in the order they were selected.
        ClientPlayNetworking.send(CobbleNpcNetworking.PortRadicalTrainersPayload.of(
                portRequestId, List.copyOf(selected)));
    }

    void receiveList(CobbleNpcNetworking.RadicalTrainerListPayload payload) {
        // Drops a null reply or any reply to a request that has been superseded.
        if (payload == null || listRequestId == null || !listRequestId.equals(payload.requestId())) return;
        loading = false;
        // The list is emptied even when the load fails, so a failure shows no rows.
        entries.clear();
        if (!payload.success()) {
            status = "edit_denied".equals(payload.error())
                    ? Component.translatable("message.cobble_npc.edit_denied")
                    : Component.translatable("screen.cobble_npc.radical_port.load_failed");
            init();
            return;
        }
        // 10 is the compound tag type
        ListTag values = payload.data().getList("Entries", 10);
        for (int i = 0; i < values.size(); i++) {
            CompoundTag value = values.getCompound(i);
            entries.add(new Entry(value.getString("Id"), value.getString("Name"),
                    value.getInt("TeamSize"), value.getInt("BagSize")));
        }
        // Negative values from the server are clamped to zero.
        pageOffset = Math.max(0, payload.data().getInt("Offset"));
        totalEntries = Math.max(0, payload.data().getInt("Total"));
        status = entries.isEmpty()
                ? Component.translatable("screen.cobble_npc.radical_port.empty")
                : Component.translatable("screen.cobble_npc.radical_port.found", totalEntries);
        init();
    }

    void receiveResult(CobbleNpcNetworking.RadicalTrainerPortResultPayload payload) {
        if (payload == null || portRequestId == null || !portRequestId.equals(payload.requestId())) return;
        porting = false;
        if ("edit_denied".equals(payload.error())) {
            status = Component.translatable("message.cobble_npc.edit_denied");
        } else {
            status = Component.translatable("screen.cobble_npc.radical_port.result",
                    payload.imported(), payload.failed());
            // The selection is kept when nothing was imported, so the same trainers can be
            // retried.
            if (payload.imported() > 0) selected.clear();
        }
        init();
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Mouse positions are converted into editor coordinates, and the pose is scaled so that
        // drawing in those coordinates lands at screen size.
        double scale = renderScale();
        int mx = (int) Math.round(EditorUiScale.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(EditorUiScale.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        renderEditor(context, mx, my, delta);
        context.pose().popPose();
    }

    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        DrmEditorUi.backdrop(context, editorWidth(), editorHeight(), 0xd20b0e13);
        Layout layout = layout();
        DrmEditorUi.mainPanel(context, layout.x(), layout.y(), layout.width(),
                layout.height(), 0xff151a21);
        DrmEditorUi.drawText(context, font, title, layout.x() + 16, layout.y() + 14, 0xfff1f4f8);
        String summary = Component.translatable("screen.cobble_npc.radical_port.summary",
                selected.size(), totalEntries).getString();
        DrmEditorUi.drawText(context, font, fit(summary, Math.max(80, layout.width() - 320)),
                layout.x() + 16, layout.y() + 70, 0xff8dbbff);
        // Ceiling division: 45 total gives (45 + 19) / 20 = 3 pages, and offset 40 gives page 40 /
        // 20 + 1 = 3; an empty list shows page 0 of 1.
        int pages = Math.max(1, (totalEntries + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = totalEntries == 0 ? 0 : pageOffset / PAGE_SIZE + 1;
        DrmEditorUi.drawCenteredText(context, font,
                Component.translatable("screen.cobble_npc.clone.page", page, pages),
                layout.x() + layout.width() - 144, layout.y() + 70, 0xff8f9aaa);
        DrmEditorUi.drawText(context, font,
                Component.translatable("screen.cobble_npc.radical_port.fixed_path",
                        "config/dochi_rpg_maker/cobblemon/trainers/radical_ported").getString(),
                layout.x() + 16, layout.y() + layout.height() - 60, 0xffffc477);
        DrmEditorUi.drawText(context, font,
                Component.translatable("screen.cobble_npc.radical_port.overwrite_help"),
                layout.x() + 16, layout.y() + layout.height() - 46, 0xff8f9aaa);
        if (!status.getString().isBlank()) {
            DrmEditorUi.drawCenteredText(context, font, fit(status.getString(),
                    layout.width() - 32), layout.x() + layout.width() / 2,
                    layout.y() + layout.height() - 74, 0xffaeb7c5);
        }
        // Widgets are drawn last, on top of the panel, inside the same scaled pose.
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        return super.mouseClicked(EditorUiScale.toEditorMouse(mouseX, scale),
                EditorUiScale.toEditorMouse(mouseY, scale), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        double scale = renderScale();
        // Drag distances are divided by the scale as well, to match the converted positions.
        return super.mouseDragged(EditorUiScale.toEditorMouse(mouseX, scale),
                EditorUiScale.toEditorMouse(mouseY, scale), button, deltaX / scale, deltaY / scale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        return super.mouseReleased(EditorUiScale.toEditorMouse(mouseX, scale),
                EditorUiScale.toEditorMouse(mouseY, scale), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double scale = renderScale();
        double mx = EditorUiScale.toEditorMouse(mouseX, scale);
        double my = EditorUiScale.toEditorMouse(mouseY, scale);
        Layout layout = layout();
        int rows = visibleRows(layout);
        // Scrolling outside the list rectangle falls through to the default handling.
        if (mx < layout.x() + 16 || mx > layout.x() + layout.width() - 16
                || my < layout.listY() || my > layout.listY() + rows * ROW_HEIGHT) {
            return super.mouseScrolled(mx, my, horizontalAmount, verticalAmount);
        }
        int maximum = Math.max(0, filteredEntries().size() - rows);
        // Moves one row per wheel event; a negative amount (wheel down) moves forward, and the
        // result is clamped to the valid range.
        int next = clamp(scroll + (verticalAmount < 0.0 ? 1 : -1), 0, maximum);
        if (next != scroll) {
            scroll = next;
            init();
        }
        // The event is consumed inside the list even when it is already at either end.
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}

    public void clearFocus() {}

    @Override
    public void onClose() {
        // Closing returns to the screen that opened this one.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private List<Entry> filteredEntries() {
        return List.copyOf(entries);
    }

    private void updatePortButton() {
        // Active only with a non-empty selection and no list or port request outstanding; this
        // runs before the first `init` creates the button, hence the null check.
        if (portButton != null) portButton.active = !selected.isEmpty() && !porting && !loading;
    }

    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        // Every button is 20 high and at least 32 wide.
        return addRenderableWidget(DrmEditorUi.button(x, y, Math.max(32, width), 20, label, action));
    }

    private Layout layout() {
        // The panel is 360 to 720 wide and 280 to 460 tall, with margins when space allows, and
        // centred; the list starts 88 pixels below the panel top.
        int panelWidth = Math.min(720, Math.max(360, editorWidth() - 24));
        int panelHeight = Math.min(460, Math.max(280, editorHeight() - 16));
        int x = (editorWidth() - panelWidth) / 2;
        int y = (editorHeight() - panelHeight) / 2;
        return new Layout(x, y, panelWidth, panelHeight, y + 88);
    }

    private int visibleRows(Layout layout) {
        // 178 pixels are reserved for the header and footer; a 460-high panel gives (460 - 178) /
        // 24 = 11 rows, and the minimum is 1.
        return Math.max(1, (layout.height() - 178) / ROW_HEIGHT);
    }

    private String fit(String value, int width) {
        // Cuts the text to the given pixel width; null becomes empty, and the width is never below
        // 20.
        return font.plainSubstrByWidth(value == null ? "" : value, Math.max(20, width));
    }

    private double renderScale() {
        return EditorUiScale.renderScale(width, height);
    }

    private int editorWidth() {
        return EditorUiScale.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return EditorUiScale.editorHeight(height, renderScale());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Environment(EnvType.CLIENT)
    private record Entry(String sourceId, String displayName, int teamSize, int bagSize) {}

    @Environment(EnvType.CLIENT)
    private record Layout(int x, int y, int width, int height, int listY) {}
}
