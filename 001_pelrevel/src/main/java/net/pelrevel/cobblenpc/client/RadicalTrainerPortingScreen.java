package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dochi.gameeditor.api.client.EditorUiScale;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Lists Radical trainers from the server page by page and requests porting of the selected ones. */
@Environment(EnvType.CLIENT)
final class RadicalTrainerPortingScreen extends class_437 {
    private static final int ROW_HEIGHT = 24;
    private static final int PAGE_SIZE = 20;
    private final class_437 parent;
    private final List<Entry> entries = new ArrayList<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private UUID listRequestId;
    private UUID portRequestId;
    private boolean requested;
    private boolean loading;
    private boolean porting;
    private int scroll;
    private int pageOffset;
    private int totalEntries;
    private String query = "";
    private class_2561 status = class_2561.method_43473();
    private class_342 search;
    private class_4185 portButton;

    RadicalTrainerPortingScreen(class_437 parent) {
        super(class_2561.method_43471("screen.cobble_npc.radical_port.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Rebuilds every widget from current state; called again after each state change
        // (selection, page, scroll, server reply), so every button position and enabled flag is
        // recomputed here instead of updated in place.
        method_37067();
        Layout layout = layout();
        search = DrmEditorUi.textField(field_22793, layout.x() + 16, layout.y() + 42,
                Math.max(60, layout.width() - 300), 20,
                class_2561.method_43471("screen.cobble_npc.radical_port.search"));
        search.method_1852(query);
        search.method_1880(96);
        method_37063(search);
        addButton(layout.x() + layout.width() - 276, layout.y() + 42, 80,
                class_2561.method_43471("screen.cobble_npc.radical_port.filter"), button -> {
            query = search.method_1882().trim();
            scroll = 0;
            pageOffset = 0;
            requestList();
        });
        class_4185 previous = addButton(layout.x() + layout.width() - 188, layout.y() + 42, 80,
                class_2561.method_43471("screen.cobble_npc.clone.previous"), button -> changePage(-1));
        class_4185 next = addButton(layout.x() + layout.width() - 100, layout.y() + 42, 84,
                class_2561.method_43471("screen.cobble_npc.clone.next"), button -> changePage(1));
        // Paging is disabled while a list request is pending, so only one page request is in
        // flight at a time.
        previous.field_22763 = pageOffset > 0 && !loading;
        // Next is enabled only while another page exists, e.g. offset 20 with 45 total allows
        // next, offset 40 does not.
        next.field_22763 = pageOffset + PAGE_SIZE < totalEntries && !loading;
        List<Entry> filtered = filteredEntries();
        int rows = visibleRows(layout);
        // Keeps the scroll in range after the list shrinks, e.g. 25 entries with 8 visible rows
        // allows scroll 0 to 17.
        scroll = clamp(scroll, 0, Math.max(0, filtered.size() - rows));
        for (int index = scroll; index < Math.min(filtered.size(), scroll + rows); index++) {
            Entry entry = filtered.get(index);
            int rowY = layout.listY() + (index - scroll) * ROW_HEIGHT;
            String label = entry.displayName() + "  [" + entry.teamSize() + "]  " + entry.sourceId();
            method_37063(DrmEditorUi.selectionButton(layout.x() + 16, rowY, layout.width() - 32, 20,
                    class_2561.method_43470(fit(label, layout.width() - 54)), () -> selected.contains(entry.sourceId()),
                    button -> {
                // Set.add returns false when the id is already present, so one click toggles the
                // row.
                if (!selected.add(entry.sourceId())) selected.remove(entry.sourceId());
                updatePortButton();
            }));
        }

        int footerY = layout.y() + layout.height() - 30;
        addButton(layout.x() + 16, footerY, 82, class_2561.method_43471("screen.cobble_npc.radical_port.select_all"),
                button -> { filteredEntries().forEach(entry -> selected.add(entry.sourceId())); method_25426(); });
        addButton(layout.x() + 106, footerY, 72, class_2561.method_43471("screen.cobble_npc.radical_port.clear"),
                button -> { selected.clear(); method_25426(); });
        portButton = addButton(layout.x() + layout.width() - 196, footerY, 92,
                class_2561.method_43471("screen.cobble_npc.radical_port.port"), button -> portSelected());
        addButton(layout.x() + layout.width() - 96, footerY, 80,
                class_2561.method_43471("screen.cobble_npc.common.close"), button -> method_25419());
        updatePortButton();
        // The list is fetched only on the first init; later rebuilds keep the entries already
        // received.
        if (!requested) requestList();
    }

    private void requestList() {
        requested = true;
        loading = true;
        listRequestId = UUID.randomUUID();
        status = class_2561.method_43471("screen.cobble_npc.radical_port.loading");
        ClientPlayNetworking.send(new CobbleNpcNetworking.RequestRadicalTrainerListPayload(
                listRequestId, query, pageOffset, PAGE_SIZE));
    }

    private void changePage(int direction) {
        // Never goes below offset 0; the upper bound relies on the next button being disabled.
        pageOffset = Math.max(0, pageOffset + direction * PAGE_SIZE);
        scroll = 0;
        requestList();
    }

    private void portSelected() {
        // Ignores repeat clicks while a port request is pending.
        if (selected.isEmpty() || porting) return;
        porting = true;
        portRequestId = UUID.randomUUID();
        status = class_2561.method_43469("screen.cobble_npc.radical_port.porting", selected.size());
        updatePortButton();
        // Sends a snapshot, so later clicks do not change the request already sent; LinkedHashSet
        // keeps the click order.
        ClientPlayNetworking.send(CobbleNpcNetworking.PortRadicalTrainersPayload.of(
                portRequestId, List.copyOf(selected)));
    }

    void receiveList(CobbleNpcNetworking.RadicalTrainerListPayload payload) {
        // Replies are matched to the latest list request id, so a reply to an earlier page or
        // filter that arrives late is dropped instead of overwriting the newer list.
        if (payload == null || listRequestId == null || !listRequestId.equals(payload.requestId())) return;
        loading = false;
        entries.clear();
        if (!payload.success()) {
            status = "edit_denied".equals(payload.error())
                    ? class_2561.method_43471("message.cobble_npc.edit_denied")
                    : class_2561.method_43471("screen.cobble_npc.radical_port.load_failed");
            method_25426();
            return;
        }
        // 10 is the compound tag type
        class_2499 values = payload.data().method_10554("Entries", 10);
        for (int i = 0; i < values.size(); i++) {
            class_2487 value = values.method_10602(i);
            entries.add(new Entry(value.method_10558("Id"), value.method_10558("Name"),
                    value.method_10550("TeamSize"), value.method_10550("BagSize")));
        }
        // The page offset and total come from the server reply, not the values sent, so the pager
        // follows what the server actually returned; negative values are clamped to 0.
        pageOffset = Math.max(0, payload.data().method_10550("Offset"));
        totalEntries = Math.max(0, payload.data().method_10550("Total"));
        status = entries.isEmpty()
                ? class_2561.method_43471("screen.cobble_npc.radical_port.empty")
                : class_2561.method_43469("screen.cobble_npc.radical_port.found", totalEntries);
        method_25426();
    }

    void receiveResult(CobbleNpcNetworking.RadicalTrainerPortResultPayload payload) {
        // Only the reply to the most recent port request is accepted; anything else leaves the
        // porting flag set.
        if (payload == null || portRequestId == null || !portRequestId.equals(payload.requestId())) return;
        porting = false;
        if ("edit_denied".equals(payload.error())) {
            status = class_2561.method_43471("message.cobble_npc.edit_denied");
        } else {
            status = class_2561.method_43469("screen.cobble_npc.radical_port.result",
                    payload.imported(), payload.failed());
            // Selection is kept when nothing was imported, so the same trainers can be sent again
            // without reselecting them.
            if (payload.imported() > 0) selected.clear();
        }
        method_25426();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Drawing is scaled up by the render scale, so the mouse is mapped back into unscaled
        // editor coordinates before hit testing.
        double scale = renderScale();
        int mx = (int) Math.round(EditorUiScale.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(EditorUiScale.toEditorMouse(mouseY, scale));
        context.method_51448().method_22903();
        context.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        renderEditor(context, mx, my, delta);
        context.method_51448().method_22909();
    }

    private void renderEditor(class_332 context, int mouseX, int mouseY, float delta) {
        DrmEditorUi.backdrop(context, editorWidth(), editorHeight(), 0xd20b0e13);
        Layout layout = layout();
        DrmEditorUi.mainPanel(context, layout.x(), layout.y(), layout.width(),
                layout.height(), 0xff151a21);
        DrmEditorUi.drawText(context, field_22793, field_22785, layout.x() + 16, layout.y() + 14, 0xfff1f4f8);
        String summary = class_2561.method_43469("screen.cobble_npc.radical_port.summary",
                selected.size(), totalEntries).getString();
        DrmEditorUi.drawText(context, field_22793, fit(summary, Math.max(80, layout.width() - 320)),
                layout.x() + 16, layout.y() + 70, 0xff8dbbff);
        // Ceiling division, e.g. 45 entries at 20 per page gives 3 pages; at least 1 page is shown
        // even when empty.
        int pages = Math.max(1, (totalEntries + PAGE_SIZE - 1) / PAGE_SIZE);
        // Page 0 is shown when the total is 0; otherwise the 1-based page, e.g. offset 40 gives
        // page 3.
        int page = totalEntries == 0 ? 0 : pageOffset / PAGE_SIZE + 1;
        DrmEditorUi.drawCenteredText(context, field_22793,
                class_2561.method_43469("screen.cobble_npc.clone.page", page, pages),
                layout.x() + layout.width() - 144, layout.y() + 70, 0xff8f9aaa);
        DrmEditorUi.drawText(context, field_22793,
                class_2561.method_43469("screen.cobble_npc.radical_port.fixed_path",
                        "config/dochi_rpg_maker/cobblemon/trainers/radical_ported").getString(),
                layout.x() + 16, layout.y() + layout.height() - 60, 0xffffc477);
        DrmEditorUi.drawText(context, field_22793,
                class_2561.method_43471("screen.cobble_npc.radical_port.overwrite_help"),
                layout.x() + 16, layout.y() + layout.height() - 46, 0xff8f9aaa);
        if (!status.getString().isBlank()) {
            DrmEditorUi.drawCenteredText(context, field_22793, fit(status.getString(),
                    layout.width() - 32), layout.x() + layout.width() / 2,
                    layout.y() + layout.height() - 74, 0xffaeb7c5);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        return super.method_25402(EditorUiScale.toEditorMouse(mouseX, scale),
                EditorUiScale.toEditorMouse(mouseY, scale), button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        double scale = renderScale();
        // Drag deltas are divided by the scale to match the editor coordinates of the position.
        return super.method_25403(EditorUiScale.toEditorMouse(mouseX, scale),
                EditorUiScale.toEditorMouse(mouseY, scale), button, deltaX / scale, deltaY / scale);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        return super.method_25406(EditorUiScale.toEditorMouse(mouseX, scale),
                EditorUiScale.toEditorMouse(mouseY, scale), button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double scale = renderScale();
        double mx = EditorUiScale.toEditorMouse(mouseX, scale);
        double my = EditorUiScale.toEditorMouse(mouseY, scale);
        Layout layout = layout();
        int rows = visibleRows(layout);
        // Wheel input outside the list area is passed to the default handling.
        if (mx < layout.x() + 16 || mx > layout.x() + layout.width() - 16
                || my < layout.listY() || my > layout.listY() + rows * ROW_HEIGHT) {
            return super.method_25401(mx, my, horizontalAmount, verticalAmount);
        }
        int maximum = Math.max(0, filteredEntries().size() - rows);
        // Moves one row per wheel notch regardless of amount; a negative amount scrolls down.
        int next = clamp(scroll + (verticalAmount < 0.0 ? 1 : -1), 0, maximum);
        if (next != scroll) {
            scroll = next;
            // Rebuild only when the offset changes, since the rows are widgets created in init.
            method_25426();
        }
        return true;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    public void method_48267() {}

    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    private List<Entry> filteredEntries() {
        // Returns a copy, so the list can be walked while entries is replaced by a reply.
        return List.copyOf(entries);
    }

    private void updatePortButton() {
        // Checked for null because it can run before init has created the button.
        if (portButton != null) portButton.field_22763 = !selected.isEmpty() && !porting && !loading;
    }

    private class_4185 addButton(int x, int y, int width, class_2561 label, class_4185.class_4241 action) {
        return (class_4185) method_37063(DrmEditorUi.button(x, y, Math.max(32, width), 20, label, action));
    }

    private Layout layout() {
        // Panel is 24 px narrower than the editor, bounded to 360 to 720; e.g. editor width 640
        // gives 616. The list starts 88 px below the panel top.
        int panelWidth = Math.min(720, Math.max(360, editorWidth() - 24));
        int panelHeight = Math.min(460, Math.max(280, editorHeight() - 16));
        int x = (editorWidth() - panelWidth) / 2;
        int y = (editorHeight() - panelHeight) / 2;
        return new Layout(x, y, panelWidth, panelHeight, y + 88);
    }

    private int visibleRows(Layout layout) {
        // 178 px is reserved for header and footer; e.g. height 460 gives (460-178)/24 = 11 rows,
        // and at least 1 row.
        return Math.max(1, (layout.height() - 178) / ROW_HEIGHT);
    }

    private String fit(String value, int width) {
        // Null is treated as empty, and the width never drops below 20 px.
        return field_22793.method_27523(value == null ? "" : value, Math.max(20, width));
    }

    private double renderScale() {
        return EditorUiScale.renderScale(field_22789, field_22790);
    }

    private int editorWidth() {
        return EditorUiScale.editorWidth(field_22789, renderScale());
    }

    private int editorHeight() {
        return EditorUiScale.editorHeight(field_22790, renderScale());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Environment(EnvType.CLIENT)
    private record Entry(String sourceId, String displayName, int teamSize, int bagSize) {}

    @Environment(EnvType.CLIENT)
    private record Layout(int x, int y, int width, int height, int listY) {}
}
