/*
 * Builds the Badge Case tab of the badge editor: a column of option widgets that edit a badge
 * set's JSON, its selected entry, or the set's "case" GUI document, plus a live preview drawn and
 * driven through BadgeGuiRuntime. Call bind whenever the set or entry changes, then build to lay
 * widgets out top-down from y 98. Once the host screen has placed the widgets, it draws
 * renderLabels, previewControls and renderPreview. Widget callbacks change the JSON in place, call
 * changed, and usually call refresh so the host rebuilds everything. State kept in fields
 * (section, scope, context, numeric drafts, pending remaps) is what survives those rebuilds.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.badge.BadgeCaseLayout;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeDisplayOptions;
import net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions;
import net.pelrevel.cobblenpc.badge.BadgeVisualConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Owns the Badge Case logic, preview state, and focused option editor.
 */
final class BadgeCaseEditorPanel {
    private final Screen owner;
    private final Consumer<AbstractWidget> add;
    /**
     * changed marks the document dirty, refresh asks the host to rebuild all widgets (which calls
     * build again), and sync runs before a button action, ahead of any menu or edit.
     */
    private final Runnable changed, refresh, sync;
    private final Consumer<String> select;
    private final List<Label> labels = new ArrayList<>();
    /**
     * Raw text typed into numeric layout fields, keyed by set id plus ":" plus field name, so
     * out-of-range or half-typed input survives rebuilds and valid() can still reject it.
     */
    private final Map<String, String> numbers = new HashMap<>();
    private final BadgeViewModel model = new BadgeViewModel();
    /**
     * Holds the loaded and edited GUI documents per set and role; gui reads the current document,
     * while edit returns one that may be changed.
     */
    final BadgeEditorGuiDrafts documents = new BadgeEditorGuiDrafts();
    private BadgeCatalog catalog;
    private JsonObject set, entry;
    /**
     * x, w and y form the layout cursor for the options column, and y ends at the bottom of the
     * built content; the preview fields are set by previewControls and read by renderPreview and
     * input.
     */
    private int x, w, y, previewX, previewY, previewW, previewH;
    /**
     * When true, the information and unowned options write to the selected entry instead of the
     * set.
     */
    private boolean entryScope;
    /**
     * context is shared by the information section and the preview's context menu, so choosing
     * either one changes both.
     */
    private String section = "layout", context = "case", sample = "mixed";
    /**
     * Badge id remaps for copied sets, keyed by the copy's set id, waiting until that set's
     * documents are loaded.
     */
    private final Map<String, Map<String, String>> remaps = new HashMap<>();
    /**
     * Index of the custom info row being edited; custom() clamps it to the current row count.
     */
    private int infoIndex;

    BadgeCaseEditorPanel(Screen owner, Consumer<AbstractWidget> add, Runnable changed,
    Runnable refresh, Runnable sync, Consumer<String> select) {
        this.owner = owner; this.add = add; this.changed = changed; this.refresh = refresh;
        this.sync = sync; this.select = select; model.preview = true; model.select = select;
        model.moveSlot = this::move;
    }

    private Font font() { return Minecraft.getInstance().font; }
    private Component tr(String key, Object... args) { return BadgeEditorScreen.tr("case_options." + key, args); }
    /**
     * Labels are recorded with the y they were placed at, and y moves past the wrapped text height
     * plus 4 px.
     */
    private void label(String key) { Component text = tr(key); labels.add(new Label(text, y)); y += DrmLabelFlow.height(font(), text, w) + 4; }
    private void note(String key) { label(key); y += 8; }

    private Button action(int x, int y, String key, Runnable run) {
        // Width is at least 52, else text width plus 18; a 40 px label gives 58. The press handler
        // runs sync before the action.
        Button b = DrmEditorUi.contentButton(x, y, Math.max(52, font().width(tr(key)) + 18), 20,
                tr(key), button -> { sync.run(); run.run(); }); add.accept(b); return b;
    }

    private Button choice(String label, String value, List<String> options, Consumer<String> accept) {
        label(label);
        // Sized to the widest option label plus 28 px, capped at the column width; an empty option
        // list falls back to 80.
        int width = options.stream().mapToInt(v -> font().width(tr("value_" + v)) + 28).max().orElse(80);
        Button b = DrmEditorUi.valueChoiceButton(x, y, Math.min(w, width), tr("value_" + value), button -> {
            sync.run(); EditorChoiceMenu.remember(owner, button);
            double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
            EditorChoiceMenu.open(owner, font(), options.stream().map(v -> new EditorChoiceMenu.Option(v,
                    tr("value_" + v).getString())).toList(), value, AddonEditorViewport.editorWidth(owner.width, scale),
                    AddonEditorViewport.editorHeight(owner.height, scale), scale, accept);
        });
        add.accept(b); y += 28; return b;
    }

    void bind(BadgeCatalog nextCatalog, JsonObject nextSet, JsonObject nextEntry) {
        // The remap runs after ensure, so a pending copied-layout remap applies as soon as this
        // set's documents are ready.
        catalog = nextCatalog; set = nextSet; entry = nextEntry; documents.ensure(catalog, set, refresh); remapCopiedLayout();
    }

    void build(int nextX, int nextW) {
        // Labels are cleared and y restarts on each build because refresh rebuilds every widget.
        x = nextX; w = nextW; labels.clear(); y = 98;
        if (set == null) return;
        choice("section", section, List.of("layout", "information", "unowned", "custom"),
                value -> { section = value; refresh.run(); });
        // The layout section edits the shared case GUI document, so it has no set/entry scope
        // chooser.
        if (section.equals("layout")) { layout(); return; }
        if (!section.equals("custom"))
            choice("scope", entryScope ? "entry" : "set", List.of("set", "entry"), value -> { entryScope = value.equals("entry"); refresh.run(); });
        // At entry scope with no selected entry, only the section and scope choosers are shown.
        if (entryScope && entry == null) return;
        if (section.equals("custom")) { custom(); return; }
        JsonObject target = entryScope ? entry : set;
        if (section.equals("information")) {
            choice("context", context, BadgeDisplayOptions.CONTEXTS, value -> { context = value; refresh.run(); });
            for (String key : List.of("name", "description", "date", "owned", "emptyDescription"))
                policy(target, context, key);
            // The progress policy is offered only at set scope.
            if (!entryScope) policy(target, context, "progress");
        } else {
            // Unowned policies are always stored under the "case" context, whatever context the
            // information section shows.
            for (String key : List.of("locked", "emptyFrame", "name", "description")) policy(target, "case", key);
            if (entryScope) {
                text("lockedName", BadgeCatalog.text(entry, "lockedName"), 256,
                        value -> { entry.addProperty("lockedName", value); changed.run(); });
                multiline("acquisitionHint", BadgeCatalog.text(entry, "acquisitionHint"), 4096,
                        value -> { entry.addProperty("acquisitionHint", value); changed.run(); });
            } note("unowned_help");
        }
    }

    private void policy(JsonObject target, String context, String key) {
        List<String> values = new ArrayList<>();
        // At entry scope "inherit" is listed first and is stored as an empty string, so the entry
        // falls back to the set's value.
        if (entryScope) values.add("inherit");
        values.addAll(BadgeDisplayOptions.CHOICES.get(key));
        String local = BadgeCatalog.text(BadgeDisplayOptions.local(target, context), key);
        // With no local value, set scope shows the resolved value from BadgeDisplayOptions.value,
        // and entry scope shows "inherit".
        String value = local.isBlank() ? (entryScope ? "inherit" : BadgeDisplayOptions.value(set, null, context, key)) : local;
        choice(key, value, values, v -> { BadgeDisplayOptions.put(target, context, key,
                v.equals("inherit") ? "" : v); changed.run(); refresh.run(); });
    }

    private JsonObject grid(JsonObject gui) {
        if (gui.has("elements")) for (JsonElement value : gui.getAsJsonArray("elements")) {
            JsonObject element = value.getAsJsonObject();
            // Returns the first element whose type matches the grid type, or null when there is no
            // elements array or no match.
            if (BadgeGuiDefinitions.type("grid").equals(BadgeCatalog.text(element, "type"))) return element;
        } return null;
    }

    private void layout() {
        // While the case document is loading or has failed, only a status note is shown, with a
        // retry button if there is an error.
        if (!documents.ready(catalog, set, "case")) {
            note(documents.error.isBlank() ? "loading" : "load_failed");
            if (!documents.error.isBlank()) action(x, y, "retry", () -> { documents.retry(); refresh.run(); });
            return;
        }
        JsonObject grid = grid(documents.gui(catalog, set, "case"));
        if (grid == null) { note("missing_grid"); return; }
        for (String key : List.of("arrangement", "order", "labelPosition", "alignment", "overflow")) {
            // Free arrangement displays overflow as "scroll" whatever is stored, and alignment and
            // overflow are disabled.
            Button control = choice(key, BadgeCaseLayout.choice(grid, "arrangement").equals("free") && key.equals("overflow") ?
                    "scroll" : BadgeCaseLayout.choice(grid, key), BadgeCaseLayout.CHOICES.get(key), value -> {
                        // The change goes to the editable copy from documents.edit, not to the
                        // read-only grid used for display, and preview scroll and page reset
                        // because the slot layout changes.
                        grid(documents.edit(catalog, set, "case")).addProperty(key, BadgeCaseLayout.encoded(value));
                        changed.run(); model.gridScroll = 0; model.gridPage = 0; refresh.run();
                    });
            if (BadgeCaseLayout.choice(grid, "arrangement").equals("free") &&
                    List.of("alignment", "overflow").contains(key)) control.active = false;
        }
        for (String key : List.of("columns", "rows", "iconSize", "gapX", "gapY")) {
            int[] range = BadgeCaseLayout.NUMBERS.get(key);
            String draftKey = BadgeCatalog.text(set, "id") + ":" + key;
            String text = numbers.getOrDefault(draftKey, Integer.toString(BadgeCaseLayout.number(grid, key)));
            // The raw text is always kept as a draft, but the grid is written only when it parses
            // and lies within range[1]..range[2]; with a range of 1..12, typing "20" stays a draft
            // and changes nothing.
            EditBox control = text(key, text, 6, value -> { numbers.put(draftKey, value); try { int n = Integer.parseInt(value);
                        if (n < range[1] || n > range[2]) return;
                        grid(documents.edit(catalog, set, "case")).addProperty(key, n); changed.run(); } catch (NumberFormatException ignored) {} });
            // columns applies only to grid or free arrangements, and rows applies only to paged
            // overflow outside free arrangement.
            if ((key.equals("columns") && !List.of("grid", "free").contains(BadgeCaseLayout.choice(grid, "arrangement"))) ||
                    (key.equals("rows") && (!BadgeCaseLayout.choice(grid, "overflow").equals("pages") ||
                    BadgeCaseLayout.choice(grid, "arrangement").equals("free")))) control.active = false;
        }
        note("layout_help");
        if (BadgeCaseLayout.choice(grid, "arrangement").equals("free")) note("free_help");
    }

    private EditBox text(String key, String value, int max, Consumer<String> accept) {
        label(key);
        // lockedName gets a wider 200 px field and the others 100 px, both capped at the column
        // width.
        EditBox field = DrmEditorUi.textField(font(), x, y, Math.min(w, key.equals("lockedName") ? 200 : 100), 18, tr(key));
        field.setMaxLength(max); field.setValue(value); field.setResponder(accept); add.accept(field); y += 28; return field;
    }

    private void multiline(String key, String value, int max, Consumer<String> accept) {
        label(key);
        EditorRichTextWidget field = new EditorRichTextWidget(font(), x, y, w, 72, tr(key),
                max, value, new JsonArray()); field.setValueListener(accept); add.accept(field); y += 82;
    }

    /**
     * Without customInfo this returns a new detached array, so the add action attaches it to the
     * entry with entry.add.
     */
    private JsonArray info() { return entry.has("customInfo") ? entry.getAsJsonArray("customInfo") : new JsonArray(); }
    private void custom() {
        if (entry == null) { note("choose_badge"); return; }
        note("custom_help"); JsonArray info = info();
        Button add = action(x, y, "add_info", () -> {
            // Rows are capped at 32; new rows start with an empty label and value and "show"
            // visibility.
            if (info.size() >= 32) return; JsonObject row = new JsonObject();
            row.addProperty("label", ""); row.addProperty("value", ""); row.addProperty("visibility", "show");
            info.add(row); entry.add("customInfo", info); infoIndex = info.size() - 1; changed.run(); refresh.run();
        }); add.active = info.size() < 32;
        action(x + add.getWidth() + 6, y, "delete_info", () -> {
            // The selection moves back one row after a delete: deleting row 2 of 3 selects row 1,
            // and row 0 stays 0.
            if (!info.isEmpty()) { info.remove(Math.min(infoIndex, info.size() - 1)); infoIndex = Math.max(0, infoIndex - 1); changed.run(); refresh.run(); }
        }).active = !info.isEmpty(); y += 30;
        if (info.isEmpty()) return; infoIndex = Math.min(infoIndex, info.size() - 1);
        label("info_row");
        List<EditorChoiceMenu.Option> options = new ArrayList<>();
        for (int i = 0; i < info.size(); i++) {
            String label = BadgeCatalog.text(info.get(i).getAsJsonObject(), "label");
            options.add(new EditorChoiceMenu.Option(Integer.toString(i),
                    label.isBlank() ? tr("info_number", i + 1).getString() : label));
        }
        Button chooser = DrmEditorUi.valueChoiceButton(x, y, w, Component.literal(options.get(infoIndex).label()), button -> {
            EditorChoiceMenu.remember(owner, button);
            double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
            EditorChoiceMenu.open(owner, font(), options, Integer.toString(infoIndex),
                    AddonEditorViewport.editorWidth(owner.width, scale),
                    AddonEditorViewport.editorHeight(owner.height, scale), scale,
                    value -> { infoIndex = Integer.parseInt(value); refresh.run(); });
        });
        // this.add is used because the local Button named add hides the widget consumer.
        this.add.accept(chooser); y += 28; JsonObject row = info.get(infoIndex).getAsJsonObject();
        text("info_label", BadgeCatalog.text(row, "label"), 100, value -> { row.addProperty("label", value); changed.run(); });
        multiline("info_value", BadgeCatalog.text(row, "value"), 1024, value -> { row.addProperty("value", value); changed.run(); });
        String rule = BadgeCatalog.text(row, "visibility");
        choice("info_visibility", rule.isBlank() ? "show" : rule, List.of("show", "owned", "unowned"),
                value -> { row.addProperty("visibility", value); changed.run(); });
    }

    boolean valid() {
        for (Map.Entry<String, String> draft : numbers.entrySet()) {
            String key = draft.getKey().substring(draft.getKey().indexOf(':') + 1);
            int[] range = BadgeCaseLayout.NUMBERS.get(key);
            // A draft that does not parse or lies outside its range makes the whole panel invalid.
            try { int n = Integer.parseInt(draft.getValue()); if (n < range[1] || n > range[2]) return false; } catch (RuntimeException ex) { return false; }
        } return true;
    }

    /**
     * Stores a pending badge id remap for the copied Badge Set's layout.
     */
    void copySetLayout(JsonObject copy, Map<String, String> ids) {
        // The id map is copied, so later changes to the caller's map have no effect.
        remaps.put(BadgeCatalog.text(copy, "id"), new HashMap<>(ids));
    }

    boolean pendingCopy() { return !remaps.isEmpty(); }

    private void remapCopiedLayout() {
        if (set == null) return;
        String id = BadgeCatalog.text(set, "id");
        Map<String, String> ids = remaps.get(id);
        if (ids == null) return;
        // If any context document is not loaded yet, the remap stays pending and a later bind
        // tries again.
        for (String role : BadgeDisplayOptions.CONTEXTS) if (!documents.ready(catalog, set, role)) return;
        remaps.remove(id);
        for (String role : BadgeDisplayOptions.CONTEXTS) {
            JsonObject source = documents.gui(catalog, set, role);
            boolean needed = false;
            // A substring check on the serialized document skips roles that contain none of the
            // old ids, so they are not copied for editing.
            for (String old : ids.keySet()) needed |= source.toString().contains(old);
            if (!needed || !source.has("elements")) continue;
            JsonObject copy = documents.edit(catalog, set, role);
            for (JsonElement value : copy.getAsJsonArray("elements")) {
                JsonObject element = value.getAsJsonObject();
                String fixed = BadgeCatalog.text(element, "badgeId");
                if (ids.containsKey(fixed)) element.addProperty("badgeId", ids.get(fixed));
                JsonObject positions = BadgeVisualConfig.object(element, "positions");
                for (Map.Entry<String, String> pair : ids.entrySet())
                    if (positions.has(pair.getKey())) positions.add(pair.getValue(), positions.remove(pair.getKey()));
                // positions is written back only when it holds something, so elements with no
                // positions do not get an empty object.
                if (!positions.isEmpty()) element.add("positions", positions);
            }
        }
        changed.run();
    }

    /**
     * Clears editor-local drafts and the preview scroll state.
     */
    void reset() { documents.reset(); numbers.clear(); remaps.clear(); model.gridScroll = 0; model.gridPage = 0; }

    int contentBottom() { return y; }
    void renderLabels(GuiGraphics g) { for (Label label : labels) DrmLabelFlow.draw(g, font(), label.text(), x, label.y(), w, DrmEditorUi.textColor()); }

    void previewControls(int x, int w, int height) {
        // Each menu button is as wide as its widest option label plus 28 px.
        int row = 98, first = 0; for (String value : BadgeDisplayOptions.CONTEXTS) first = Math.max(first, font().width(tr("value_" + value)) + 28);
        int second = 0; for (String value : List.of("mixed", "all", "none")) second = Math.max(second, font().width(tr("value_" + value)) + 28);
        add.accept(DrmEditorUi.valueChoiceButton(x, row, Math.min(w, first), tr("value_" + context), button -> {
            EditorChoiceMenu.remember(owner, button);
            double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
            EditorChoiceMenu.open(owner, font(), BadgeDisplayOptions.CONTEXTS.stream().map(v -> new EditorChoiceMenu.Option(v,
                    tr("value_" + v).getString())).toList(), context, AddonEditorViewport.editorWidth(owner.width, scale),
                    AddonEditorViewport.editorHeight(owner.height, scale), scale, v -> { context = v; refresh.run(); });
        }));
        // If both buttons plus a 6 px gap do not fit the width, the sample button moves to a new
        // row 26 px lower.
        int nextX = x + first + 6; if (first + 6 + second > w) { row += 26; nextX = x; }
        add.accept(DrmEditorUi.valueChoiceButton(nextX, row, Math.min(w, second), tr("value_" + sample), button -> {
            EditorChoiceMenu.remember(owner, button);
            double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
            EditorChoiceMenu.open(owner, font(), List.of("mixed", "all", "none").stream().map(v -> new EditorChoiceMenu.Option(v,
                    tr("value_" + v).getString())).toList(), sample, AddonEditorViewport.editorWidth(owner.width, scale),
                    AddonEditorViewport.editorHeight(owner.height, scale), scale, v -> { sample = v; model.gridScroll = 0; model.gridPage = 0; refresh.run(); });
        }));
        // The preview starts 28 px below the last control row and keeps a 50 px bottom margin,
        // with at least 40 px height; with height 400 and previewY 126 it is 224 px tall.
        previewX = x; previewY = row + 28; previewW = w; previewH = Math.max(40, height - previewY - 50);
    }

    private void prepare(String selected) {
        model.catalog = catalog; model.setId = BadgeCatalog.text(set, "id"); model.selectedId = selected;
        // Dragging slots is allowed only when previewing the case context from the layout section.
        model.context = context; model.editSlots = context.equals("case") && section.equals("layout"); model.owned = new JsonObject();
        // Sample ownership: "all" owns every entry, "mixed" owns entries at even indices (0, 2,
        // 4…), and "none" owns nothing.
        if (set != null) { int i = 0; for (JsonElement value : BadgeCatalog.entries(set)) { if (sample.equals("all") || (sample.equals("mixed") && i % 2 == 0)) {
                        // Fake receipts get acquisition times one minute apart per entry index, so
                        // the entries have distinct dates.
                        JsonObject receipt = new JsonObject(); receipt.addProperty("acquiredAt", 1794113100000L + i * 60000L);
                        model.owned.add(BadgeCatalog.text(value.getAsJsonObject(), "id"), receipt);
                    } i++; } }
        model.caseGui = documents.gui(catalog, set, "case"); model.detailGui = documents.gui(catalog, set, "detail"); model.acquireGui = documents.gui(catalog, set, "acquire");
    }

    /**
     * Unknown contexts fall back to the case GUI.
     */
    private JsonObject previewGui() { return switch (context) { case "detail" -> model.detailGui; case "acquire" -> model.acquireGui; default -> model.caseGui; }; }
    void renderPreview(GuiGraphics g, String selected, int mx, int my, float delta) {
        // The model is prepared again on every frame, so the preview follows the current
        // selection, context and sample.
        if (catalog == null || set == null) return; prepare(selected); BadgeGuiRuntime.render(g, previewGui(), model, previewX, previewY, previewW, previewH, mx, my, delta);
    }
    /**
     * Returns false without a bound catalog and set; otherwise it returns whether the runtime took
     * the event.
     */
    boolean input(double mx, double my, int button, double scroll) { return catalog != null && set != null && BadgeGuiRuntime.input(previewGui(), model, previewX, previewY, previewW, previewH, mx, my, button, scroll); }

    /**
     * Called by the preview model when a slot is dropped: it saves the slot's pixel position in
     * the editable grid's positions under its badge id.
     */
    private void move(String id, int[] pixels) {
        JsonObject grid = grid(documents.edit(catalog, set, "case")); JsonObject positions = BadgeVisualConfig.object(grid, "positions"); JsonObject slot = new JsonObject();
        // x is clamped so the slot stays inside the viewport: viewport 300 and slot width 32 give
        // maxX 268. The limit is 16384 when no plan exists and width 1 when the slot is not found,
        // and y is not clamped.
        int maxX = model.gridPlan == null ? 16384 : Math.max(0, model.gridPlan.viewportWidth() - model.gridPlan.slots().stream().filter(v -> v.id().equals(id)).mapToInt(BadgeCaseLayout.Slot::width).findFirst().orElse(1));
        slot.addProperty("x", Math.min(maxX, pixels[0])); slot.addProperty("y", pixels[1]); positions.add(id, slot); grid.add("positions", positions); changed.run();
    }
    /**
     * Ends any drag in progress by clearing the drag role and the dragged id.
     */
    void release() { model.dragRole = ""; model.draggedId = ""; }
    /**
     * Suspends the document drafts rather than resetting them, and closes the preview model.
     */
    void close() { documents.suspend(); model.close(); }
    private record Label(Component text, int y) {}
}
