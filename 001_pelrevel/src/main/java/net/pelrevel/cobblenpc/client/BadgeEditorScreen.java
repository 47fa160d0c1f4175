/*
 * Provides a Minecraft client screen for editing a catalog of badge and trophy sets stored as
 * JSON, or for viewing it read-only. On the first init it asks the server for the catalog. It then
 * keeps a working BadgeCatalog that edits change in place, plus a saved copy used by Reset and as
 * the save revision. Any change of selection, tab, scroll or panel width rebuilds every widget
 * through init. The left column lists the chosen set's entries, the center draws a scrollable grid
 * of its enabled entries with owned counts, and the right inspector holds field editors or the
 * delegated visual and case panels. Mouse coordinates are divided by the render scale before
 * hit-testing, and menus, flyouts and the busy state take input first, in a fixed order.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeNetworking;
import net.pelrevel.cobblenpc.badge.BadgeVisualConfig;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

class BadgeEditorScreen extends Screen {
    /**
     * data is the working catalog that edits change in place; saved is the snapshot from the last
     * successful response, restored by Reset through copy() and sent as the base revision on save.
     */
    private BadgeCatalog data = BadgeCatalog.empty();
    private BadgeCatalog saved = data.copy();
    /**
     * Keyed by entry id. Membership alone decides owned counts and greyed drawing, and read-only
     * detail reads an acquiredAt value from the entry's object.
     */
    private JsonObject owned = new JsonObject();
    /**
     * Selections are kept as ids rather than objects so they survive data being replaced by a
     * response; the empty string means nothing is selected. amount is the raw add-count text and
     * is parsed only when Add is pressed.
     */
    private String selectedSet = "", selectedEntry = "", query = "", amount = "1", status = "";
    /**
     * requested guards the one-time load in init; ready turns true after the first successful
     * response and enables New, Save, Reset and Set; busy lasts while a request is pending;
     * sourceApplied makes the sourceMode action run once; pickAfterLoad opens the set picker after
     * the next successful load.
     */
    private boolean requested, ready, busy, dirty, sourceApplied, pickAfterLoad;
    private final String sourceMode;
    private final boolean readOnly;
    /**
     * Start time of the pending request; tick gives up on it after 10000 ms.
     */
    private long since;
    /**
     * Id of the outstanding request; response drops any reply whose id differs, including replies
     * that arrive after a timeout has cleared this to null.
     */
    private UUID pending;
    private final DrmLabelList rows = new DrmLabelList();
    private final BadgeTextureAssets assets = new BadgeTextureAssets();
    private final EditorHoverTextController hover = new EditorHoverTextController();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    /**
     * filtered holds the left-list entries after the search and read-only filters, index-aligned
     * with rows; caseEntries holds the set's enabled entries, ignores the search, and feeds the
     * grid and the progress counts.
     */
    private List<JsonObject> filtered = List.of(), caseEntries = List.of();
    /**
     * descriptionId is the id of the entry the rich-text widget was built for, so syncDescription
     * writes back to that entry even after the selection has moved.
     */
    private String inspectorTab = "basic", descriptionId = "";
    private EditorRichTextWidget description;
    private final EditorTextStyleController textStyles = new EditorTextStyleController(this);
    private final BadgeEditorVisualPanel visualPanel = new BadgeEditorVisualPanel(this, this::addRenderableWidget,
            this::changed, this::refresh, this::syncDescription);
    /**
     * The last callback lets the case panel select an entry by id and rebuild the screen.
     */
    private final BadgeCaseEditorPanel casePanel = new BadgeCaseEditorPanel(this, this::addRenderableWidget,
            this::changed, this::refresh, this::syncDescription, id -> {
                selectedEntry = id;
                refresh();
            });
    /**
     * inspectorScroll shifts the right column up, inspectorMax is how far its content overflows
     * the viewport, and inspectorGrab is the pointer's offset inside the thumb while dragging.
     */
    private int inspectorScroll, inspectorMax, inspectorGrab;
    private boolean inspectorDragging;
    private final BadgeEditorPanels panels = new BadgeEditorPanels();
    /**
     * Progress counts recomputed by configureRows; gridScroll is the center grid's pixel offset,
     * clamped on every draw.
     */
    private int ownedBadges, totalBadges, ownedTrophies, totalTrophies, gridScroll;
    private int gridGrab;
    private boolean gridDragging;

    BadgeEditorScreen(String sourceMode) {
        this(sourceMode, false);
    }

    BadgeEditorScreen(String mode, boolean readOnly) {
        super(tr(readOnly ? "case" : "title"));
        this.sourceMode = mode;
        this.readOnly = readOnly;
    }

    /**
     * Layout works in editor units; this factor converts them to screen pixels, so render scales
     * the pose by it and the mouse handlers divide by it.
     */
    private double scale() {
        return AddonEditorViewport.renderScale(this.width, this.height);
    }

    private int ew() {
        return AddonEditorViewport.editorWidth(this.width, this.scale());
    }

    private int eh() {
        return AddonEditorViewport.editorHeight(this.height, this.scale());
    }

    /**
     * rx, cx and cw refit the panels to the current editor width first; rw reads without refitting
     * and relies on one of these having run.
     */
    private int rx() {
        panels.fit(ew());
        return panels.rightX();
    }

    private int cx() {
        panels.fit(ew());
        return panels.centerX();
    }

    private int cw() {
        panels.fit(ew());
        return panels.centerWidth();
    }

    private int rw() {
        return panels.rightWidth();
    }

    /**
     * True while any modal state is open. Then button actions do nothing and hover coordinates are
     * passed on as -1.
     */
    private boolean blocked() {
        return busy || confirmation.isOpen() || textStyles.isOpen() || EditorChoiceMenu.active(this);
    }

    private JsonObject set() {
        return data.set(selectedSet);
    }

    private JsonObject entry() {
        return data.entry(selectedEntry);
    }

    /**
     * Always rebuilds the list, but reruns init only while this screen is current, so callbacks
     * fired from a child picker screen do not build widgets into a screen that is not showing.
     */
    private void refresh() {
        this.configureRows();
        if (this.minecraft != null && this.minecraft.screen == this) {
            this.init();
        }
    }

    /**
     * Marks unsaved work and refreshes the list labels without rebuilding widgets, so a text field
     * keeps focus while its responder fires on every keystroke.
     */
    private void changed() {
        dirty = true;
        configureRows();
    }

    @Override
    protected void init() {
        // Commits typed rich text to its entry before the widget is dropped. After this point
        // every widget is rebuilt from state.
        syncDescription();
        description = null;
        textStyles.reset();
        clearWidgets();
        hover.clearRegions();
        confirmation.bind(this, this::addRenderableWidget);
        if (!readOnly) {
            DrmEditorUi.addNavigation(this, this::toolbar, this::syncDescription);
            // Toolbar buttons are 20 wide and placed 26 apart, leaving a 6 pixel gap.
            toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("editors"),
                    b -> confirmDiscard(DochiGameEditorClient::returnToLocalEditorSelectScreen));
            toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, tr("new_set"), b -> createSet()).active = !readOnly
                    && ready;
            // Load with unsaved changes asks first; the flag makes the reply open the set picker.
            toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("load"), b -> confirmDiscard(() -> {
                pickAfterLoad = true;
                load();
            }));
            toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("save"), b -> save()).active = !readOnly && ready;
            toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("save_as"), b -> copySet()).active = !readOnly
                    && set() != null;
            // Reset drops the description widget so it cannot write old text into the restored
            // copy, then selects the first valid set and entry.
            toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("reset"), b -> confirmDiscard(() -> {
                description = null;
                data = saved.copy();
                casePanel.reset();
                dirty = false;
                selectFirst();
                refresh();
            })).active = !readOnly && ready;
        } else {
            // Read-only mode has only Load and Cancel in place of the toolbar.
            Button load = button(24, 16, tr("load"), this::load);
            button(load.getX() + load.getWidth() + 6, 16, tr("cancel"), this::onClose);
        }
        button(24, 64, tr("set"), this::chooseSet).active = ready;
        if (!readOnly) {
            if (BadgeVisualConfig.available()) {
                // The four tabs sit in a 2x2 grid: index % 2 picks the column and index / 2 the
                // row, 24 apart. For example, index 3 ("gui") lands in the right half at y 88.
                String[] tabs = {"basic", "display", "presentation", "gui"};
                for (int index = 0; index < tabs.length; index++) {
                    String tab = tabs[index];
                    this.addRenderableWidget(BadgeGuiControls.page(this.rx() + (index % 2 * (this.rw() / 2)),
                            64 + (index / 2 * 24), this.rw() / 2 - 4, tr("visual.tab_" + tab),
                            () -> inspectorTab.equals(tab), b -> {
                                this.syncDescription();
                                inspectorTab = tab;
                                this.inspectorScroll = 0;
                                this.init();
                            }));
                }
            }
            JsonObject set = set();
            if (set != null && inspectorTab.equals("basic")) {
                labelField(rx(), 96, Math.min(200, rw()), "set_name", BadgeCatalog.text(set, "name"), 100, v -> {
                    set.addProperty("name", v);
                    changed();
                });
                // The delete callback captures this set object and removes it from the sets array,
                // then clears and reselects, so the next valid set takes over.
                button(rx(), 140, tr("delete_set"),
                        () -> confirmation.open(tr("delete_set"),
                                tr("delete_confirm", BadgeCatalog.entries(set).size()), tr("delete"), tr("cancel"),
                                () -> {
                                    data.sets().remove(set);
                                    selectedSet = selectedEntry = "";
                                    selectFirst();
                                    changed();
                                    init();
                                }));
            }
            // Limited to 4 characters; the text is stored in amount and checked only by
            // addEntries.
            EditBox addCount = DrmEditorUi.textField(font, 24, 112, 44, 18, tr("add_count"));
            addCount.setValue(amount);
            addCount.setMaxLength(4);
            addCount.setResponder(v -> amount = v);
            addRenderableWidget(addCount);
            Button add = button(addCount.getX() + addCount.getWidth() + 6, 112, tr("add"), this::addEntries);
            add.active = set != null;
            // Delete is active when an entry is selected or at least one list row is checked.
            button(add.getX() + add.getWidth() + 6, 112, tr("delete"), this::deleteEntries).active = entry() != null
                    || rows.anyChecked();
        }
        // The search field sits higher in read-only mode because the add row is absent. Typing
        // refilters through configureRows instead of init, so the field keeps focus.
        EditBox search = DrmEditorUi.textField(font, 24, readOnly ? 104 : 146, panels.leftWidth(), 18, tr("search"));
        search.setMaxLength(100);
        search.setMaxLength(256);
        search.setValue(query);
        search.setHint(tr("search"));
        search.setResponder(v -> {
            query = v;
            rows.reset();
            configureRows();
        });
        addRenderableWidget(search);
        configureRows();
        // A list row index maps straight into filtered, which configureRows kept aligned with the
        // rows.
        rows.bind(this, this::addRenderableWidget, tr("list"), index -> select(filtered.get(index)));
        if (!readOnly && entry() != null && inspectorTab.equals("basic")) {
            JsonObject e = entry();
            int x = rx();
            int fieldWidth = Math.min(200, rw());
            labelField(x, 170, fieldWidth, "name", BadgeCatalog.text(e, "name"), 100, v -> {
                e.addProperty("name", v);
                changed();
            });
            // Picking a kind also sets required: true for "badge" and false for "trophy". init
            // then rebuilds so the required switch appears or disappears.
            button(x, 212, tr("kind_" + BadgeCatalog.text(e, "kind")), () -> {
                List<EditorChoiceMenu.Option> options = List.of(
                        new EditorChoiceMenu.Option("badge", tr("kind_badge").getString()),
                        new EditorChoiceMenu.Option("trophy", tr("kind_trophy").getString()));
                EditorChoiceMenu.openAt(this, font, x, 236, 180, options, BadgeCatalog.text(e, "kind"), ew(), eh(),
                        scale(), kind -> {
                            e.addProperty("kind", kind);
                            e.addProperty("required", kind.equals("badge"));
                            changed();
                            init();
                        });
            });
            labelField(x, 244, rw() - 32, "visual.front_texture", BadgeCatalog.text(e, "texture"), 512, v -> {
                e.addProperty("texture", v);
                changed();
            });
            // Opens the asset picker as a separate screen; the chosen id is written back and
            // refresh rebuilds once this screen is current again.
            addRenderableWidget(EditorControlUi.findButton(x + rw() - 24, 260, tr("visual.front_texture"), b -> {
                if (!blocked()) {
                    syncDescription();
                    this.minecraft.setScreen(new BadgeAssetPickerScreen(this, BadgeCatalog.text(e, "texture"), id -> {
                        e.addProperty("texture", id);
                        changed();
                        refresh();
                    }));
                }
            }));
            labelField(x, 286, rw() - 32, "visual.back_texture", BadgeCatalog.text(e, "backTexture"), 512, v -> {
                e.addProperty("backTexture", v);
                changed();
            });
            addRenderableWidget(EditorControlUi.findButton(x + rw() - 24, 302, tr("visual.back_texture"), b -> {
                if (!blocked()) {
                    syncDescription();
                    this.minecraft.setScreen(
                            new BadgeAssetPickerScreen(this, BadgeCatalog.text(e, "backTexture"), id -> {
                                e.addProperty("backTexture", id);
                                changed();
                                refresh();
                            }));
                }
            }));
            // Records which entry the description widget belongs to, for later syncs.
            descriptionId = BadgeCatalog.text(e, "id");
            // Registered with the text style controller; a missing descriptionStyles array starts
            // as an empty one.
            description = textStyles.register(new EditorRichTextWidget(font, x, 344, rw(), 72,
                    tr("visual.description"), 4096, BadgeCatalog.text(e, "description"),
                    e.has("descriptionStyles") ? e.getAsJsonArray("descriptionStyles") : new JsonArray()));
            description.setValueListener(v -> {
                e.addProperty("description", v);
                changed();
            });
            addRenderableWidget(description);
            // The toggles rebuild through init so the switch shows the new value; a press while
            // blocked does nothing.
            addRenderableWidget(DrmEditorUi.compactSwitchButton(x, 426, rw(), tr("enabled"),
                    () -> BadgeCatalog.enabled(e), b -> {
                        if (!blocked()) {
                            e.addProperty("enabled", !BadgeCatalog.enabled(e));
                            changed();
                            init();
                        }
                    }));
            // The required switch exists only for badges; a missing value counts as true.
            if ("badge".equals(BadgeCatalog.text(e, "kind"))) {
                addRenderableWidget(DrmEditorUi.compactSwitchButton(x, 454, rw(), tr("required"),
                        () -> BadgeCatalog.bool(e, "required", true), b -> {
                            if (!blocked()) {
                                e.addProperty("required", !BadgeCatalog.bool(e, "required", true));
                                changed();
                                init();
                            }
                        }));
            }
            // Duplicate deep-copies the entry with a fresh random id and a suffixed name, appends
            // it to the end of the current set and selects it.
            button(x, 482, tr("duplicate"), () -> {
                JsonObject clone = e.deepCopy();
                clone.addProperty("id", UUID.randomUUID().toString());
                clone.addProperty("name", BadgeCatalog.text(e, "name") + tr("copy_suffix").getString());
                BadgeCatalog.entries(set()).add(clone);
                selectedEntry = BadgeCatalog.text(clone, "id");
                changed();
                init();
            });
        }
        // Rebound on every init so the case panel follows the current catalog object and
        // selection.
        casePanel.bind(data, set(), entry());
        // The display tab shows case options in the inspector and a preview in the center; the
        // other non-basic tabs go to the visual panel.
        if (!readOnly && inspectorTab.equals("display")) {
            casePanel.build(rx(), rw() - 10);
            casePanel.previewControls(cx(), cw(), eh());
        } else if (!readOnly && !inspectorTab.equals("basic")) {
            visualPanel.build(inspectorTab, rx(), rw() - 10, data.json, set(), entry());
        }
        // While the case panel's UI documents have unsaved changes, any button labelled
        // open_gui_maker is disabled, matching the hint render draws in this tab.
        if (inspectorTab.equals("gui") && casePanel.documents.dirty()) {
            for (GuiEventListener child : children()) {
                if (child instanceof Button button && button.getMessage().equals(tr("visual.open_gui_maker"))) {
                    button.active = false;
                }
            }
        }
        // Only the first init starts a load; later rebuilds reuse the data already held.
        if (!requested) {
            requested = true;
            load();
        }
        // Runs last because it measures and shifts the widgets that were just added.
        fitInspector();
    }

    /**
     * Wraps a toolbar action so it is ignored while blocked and commits the description before
     * running, and registers a hover tooltip with the label.
     */
    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        Button control = addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, b -> {
            if (!blocked()) {
                syncDescription();
                action.onPress(b);
            }
        }));
        DrmEditorUi.addHoverRegion(hover, control, () -> label, null);
        return control;
    }

    /**
     * Content buttons are at least 52 wide, otherwise label width plus 20 for padding.
     */
    private Button button(int x, int y, Component label, Runnable action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, Math.max(52, font.width(label) + 20), 20, label,
                b -> {
                    if (!blocked()) {
                        syncDescription();
                        action.run();
                    }
                }));
    }

    /**
     * Only the field is a widget; render draws the label text at y, and the field sits 16 below
     * it.
     */
    private void labelField(int x, int y, int w, String key, String value, int limit,
            Consumer<String> changed) {
        EditBox field = DrmEditorUi.textField(font, x, y + 16, w, 18, tr(key));
        field.setMaxLength(limit);
        field.setValue(value);
        field.setResponder(changed);
        addRenderableWidget(field);
    }

    private void syncDescription() {
        // Returns early when there is no widget, or when its entry no longer exists, such as after
        // deletion.
        if (description == null) {
            return;
        }
        JsonObject e = data.entry(descriptionId);
        if (e == null) {
            return;
        }
        JsonArray styles = description.styles();
        String text = description.getValue();
        // Writes text and styles and marks the catalog dirty only when either differs from the
        // entry, so a plain render does not flag unsaved changes.
        if (!BadgeCatalog.text(e, "description").equals(text)
                || !styles.equals(e.has("descriptionStyles") ? e.getAsJsonArray("descriptionStyles") : new JsonArray())) {
            e.addProperty("description", text);
            e.add("descriptionStyles", styles);
            dirty = true;
        }
    }

    /**
     * Runs the action at once when nothing is unsaved; otherwise it runs only if the dialog's
     * apply button is chosen.
     */
    private void confirmDiscard(Runnable action) {
        if (!dirty) {
            action.run();
            return;
        }
        confirmation.open(tr("title"), tr("discard"), tr("apply"), tr("cancel"), action);
    }

    private void createSet() {
        // At most 64 sets; past that only a status message appears.
        if (data.sets().size() >= 64) {
            status = tr("limit").getString();
            return;
        }
        JsonObject set = BadgeCatalog.newSet(tr("new_set").getString());
        data.sets().add(set);
        selectedSet = BadgeCatalog.text(set, "id");
        selectedEntry = "";
        query = "";
        changed();
        init();
    }

    /**
     * Copy is silently skipped without a set or at the 64-set limit.
     */
    private void copySet() {
        if (set() == null || data.sets().size() >= 64) {
            return;
        }
        JsonObject copy = set().deepCopy();
        copy.addProperty("id", UUID.randomUUID().toString());
        copy.addProperty("name", BadgeCatalog.text(copy, "name") + tr("copy_suffix").getString());
        // Every copied entry gets a fresh id. The old-to-new map lets the case panel carry layout
        // keyed by entry id over to the copy.
        Map<String, String> ids = new HashMap<>();
        for (JsonElement element : BadgeCatalog.entries(copy)) {
            String old = BadgeCatalog.text(element.getAsJsonObject(), "id");
            String next = UUID.randomUUID().toString();
            ids.put(old, next);
            element.getAsJsonObject().addProperty("id", next);
        }
        data.sets().add(copy);
        casePanel.copySetLayout(copy, ids);
        selectedSet = BadgeCatalog.text(copy, "id");
        selectedEntry = "";
        // Sets dirty directly; init below rebuilds the list anyway.
        dirty = true;
        selectFirstEntry();
        init();
    }

    private void addEntries() {
        try {
            int count = Integer.parseInt(amount);
            // Accepts 1 to 128 at a time, with no more than 1024 entries across all sets. For
            // example, 1000 existing entries and an amount of 30 is rejected. Non-numeric text
            // throws NumberFormatException, a RuntimeException, and also ends in the invalid_count
            // status.
            if (count < 1 || count > 128 || this.total() + count > 1024) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < count; i++) {
                // Each new entry is numbered from the current set size plus one and starts as a
                // badge with a sample texture; the last one added ends up selected.
                JsonObject entry = BadgeCatalog.newEntry(
                        tr("new_entry", BadgeCatalog.entries(set()).size() + 1).getString(), "badge",
                        "dochi_rpg_maker:textures/badges/samples/rock_steel.png");
                BadgeCatalog.entries(set()).add(entry);
                selectedEntry = BadgeCatalog.text(entry, "id");
            }
            changed();
            init();
        } catch (RuntimeException error) {
            status = tr("invalid_count").getString();
        }
    }

    /**
     * Sums entry counts over every set, not just the selected one.
     */
    private int total() {
        int count = 0;
        for (JsonElement set : data.sets()) {
            count += BadgeCatalog.entries(set.getAsJsonObject()).size();
        }
        return count;
    }

    private void deleteEntries() {
        // Checked visible rows are deleted if there are any; otherwise only the selected entry is.
        List<JsonObject> remove = new ArrayList<>();
        for (int i = 0; i < filtered.size(); i++) {
            if (rows.checked(i)) {
                remove.add(filtered.get(i));
            }
        }
        if (remove.isEmpty() && entry() != null) {
            remove.add(entry());
        }
        confirmation.open(tr("delete"), tr("delete_confirm", remove.size()), tr("delete"), tr("cancel"), () -> {
            // The set is looked up again when the dialog is confirmed, because the selection may
            // have changed while it was open.
            if (set() == null) {
                return;
            }
            BadgeCatalog.entries(set()).asList().removeIf(remove::contains);
            selectedEntry = "";
            rows.clearChecks();
            selectFirstEntry();
            changed();
            init();
        });
    }

    private void reorder(List<JsonObject> next) {
        // Reordering is refused while a search is active, because the list then shows only part of
        // the set.
        if (!query.isBlank() || set() == null) {
            return;
        }
        JsonArray values = BadgeCatalog.entries(set());
        // next must have the same size and contain only objects already in the array, compared by
        // identity; otherwise the drag is dropped.
        if (next.size() != values.size() || next.stream().anyMatch(value -> values.asList().stream()
                .noneMatch(old -> old == value))) {
            return;
        }
        values.asList().clear();
        for (JsonObject value : next) {
            values.add(value);
        }
        changed();
        configureRows();
    }

    /**
     * Read-only viewers are offered only enabled sets. Choosing one clears the entry, search, grid
     * scroll and checks, then picks the set's first entry.
     */
    private void chooseSet() {
        ArrayList<EditorChoiceMenu.Option> options = new ArrayList<>();
        for (JsonElement raw : data.sets()) {
            JsonObject set = raw.getAsJsonObject();
            if (readOnly && !BadgeCatalog.enabled(set)) {
                continue;
            }
            options.add(new EditorChoiceMenu.Option(BadgeCatalog.text(set, "id"), BadgeCatalog.text(set, "name")));
        }
        EditorChoiceMenu.openAt(this, font, 24, 86, 216, options, selectedSet, ew(), eh(), scale(), id -> {
            selectedSet = id;
            selectedEntry = "";
            query = "";
            gridScroll = 0;
            rows.clearChecks();
            selectFirstEntry();
            init();
        });
    }

    private void selectFirst() {
        // Keeps the current set if it exists, and in read-only mode is enabled; otherwise falls
        // back to the first eligible set, or "" when none exists.
        if (data.set(selectedSet) == null || readOnly && !BadgeCatalog.enabled(data.set(selectedSet))) {
            selectedSet = data.sets().asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(set -> !readOnly || BadgeCatalog.enabled(set)).map(set -> BadgeCatalog.text(set, "id"))
                    .findFirst().orElse("");
        }
        selectFirstEntry();
    }

    private void selectFirstEntry() {
        JsonObject set = set();
        if (set == null) {
            selectedEntry = "";
            return;
        }
        // Keeps the entry only if it exists and belongs to the current set, checked by owner
        // identity; otherwise takes the first eligible entry or "".
        if (data.entry(selectedEntry) == null || data.owner(selectedEntry) != set) {
            selectedEntry = BadgeCatalog.entries(set).asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(entry -> !readOnly || BadgeCatalog.enabled(entry))
                    .map(entry -> BadgeCatalog.text(entry, "id")).findFirst().orElse("");
        }
    }

    private void select(JsonObject entry) {
        selectedEntry = BadgeCatalog.text(entry, "id");
        init();
    }

    void onOwned(JsonObject value) {
        // Takes a deep copy, so later changes to the passed object do not alter the counts.
        owned = value.deepCopy();
        configureRows();
    }

    private void configureRows() {
        JsonObject set = set();
        // caseEntries needs an enabled set in read-only mode and keeps only enabled entries,
        // whatever the search says.
        caseEntries = set == null || readOnly && !BadgeCatalog.enabled(set) ? List.of()
                : BadgeCatalog.entries(set).asList().stream().map(JsonElement::getAsJsonObject)
                        .filter(BadgeCatalog::enabled).toList();
        totalTrophies = ownedTrophies = totalBadges = ownedBadges = 0;
        for (JsonObject e : caseEntries) {
            boolean has = owned.has(BadgeCatalog.text(e, "id"));
            // Any kind other than "trophy" counts as a badge. For example, 3 badges with 1 owned
            // and 2 trophies with none owned give progress 1/3 and 0/2.
            if ("trophy".equals(BadgeCatalog.text(e, "kind"))) {
                totalTrophies++;
                if (has) {
                    ownedTrophies++;
                }
            } else {
                totalBadges++;
                if (has) {
                    ownedBadges++;
                }
            }
        }
        // The name filter is a case-insensitive substring match in Locale.ROOT; an empty query
        // matches every name.
        filtered = set == null ? List.of()
                : BadgeCatalog.entries(set).asList().stream().map(JsonElement::getAsJsonObject)
                        .filter(e -> (!readOnly || BadgeCatalog.enabled(e)) && BadgeCatalog.text(e, "name")
                                .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                        .toList();
        rows.entries(filtered.stream().map(e -> DrmLabelList.Entry.text(BadgeCatalog.text(e, "name"))).toList());
        // Check boxes, editing and drag reordering exist only in edit mode, with dragging allowed
        // only when no search is active, the same rule reorder applies.
        if (!readOnly) {
            rows.editChecks(filtered, this::refresh);
            rows.editing("badge_entries", filtered, this::syncDescription, this::reorder, 1024);
            rows.dragReorder(query.isBlank());
        }
        // The list starts at y 136 or 180 and reaches 50 above the bottom in either mode.
        rows.bounds(font, 24, readOnly ? 136 : 180, panels.leftWidth(), eh() - (readOnly ? 186 : 230));
        // A 24-pixel trailing column draws a centered 16-pixel icon, greyed in read-only mode when
        // the entry is not owned.
        rows.trailing(24, (g, index, x, y, w, h, mx, my) -> assets.draw(g,
                BadgeCatalog.text(filtered.get(index), "texture"), x + (w - 16) / 2, y + (h - 16) / 2, 16,
                readOnly && !owned.has(BadgeCatalog.text(filtered.get(index), "id")), true), index -> Component.empty());
    }

    /**
     * Uses refresh rather than init because the callback runs from the picker screen; init runs
     * only once this screen is current again.
     */
    private void openSetPicker() {
        this.minecraft.setScreen(new BadgeChoiceScreen(this, selectedSet, data, id -> {
            selectedSet = id;
            selectedEntry = "";
            query = "";
            gridScroll = 0;
            rows.clearChecks();
            selectFirstEntry();
            this.refresh();
        }));
    }

    private void load() {
        busy = true;
        since = System.currentTimeMillis();
        status = tr("loading").getString();
        // Asks for "view" in read-only mode, otherwise "load"; the reply reaches response, matched
        // by the returned id.
        pending = BadgeClient.request(readOnly ? "view" : "load", "", "", this::response);
    }

    private void save() {
        syncDescription();
        // Saving waits while the case panel is still copying, and refuses invalid case numbers.
        if (casePanel.pendingCopy()) {
            status = tr("case_options.loading").getString();
            return;
        }
        if (!casePanel.valid()) {
            status = tr("case_options.invalid_number").getString();
            return;
        }
        try {
            String json;
            String operation;
            // When the case panel's UI documents are dirty, one save_ui request carries their
            // payload built from data; otherwise the catalog alone is encoded.
            if (casePanel.documents.dirty()) {
                operation = "save_ui";
                json = casePanel.documents.payload(data);
            } else {
                operation = "save";
                json = data.encode();
            }
            busy = true;
            since = System.currentTimeMillis();
            status = tr("saving").getString();
            pending = BadgeClient.request(operation, saved.revision(), json, this::response);
        } catch (RuntimeException e) {
            // Encoding failures show as status and leave busy unset, so the editor stays usable.
            status = tr("error", e.getMessage()).getString();
        }
    }

    private void response(BadgeNetworking.Response response) {
        // Replies to older or timed-out requests are ignored.
        if (!response.id().equals(pending)) {
            return;
        }
        busy = false;
        pending = null;
        // On failure the working data is kept and only the error is shown.
        if (!response.success()) {
            status = tr("error", response.error()).getString();
            refresh();
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(response.json()).getAsJsonObject();
            // The old description widget is dropped first so syncDescription cannot write its text
            // into the new catalog.
            description = null;
            casePanel.reset();
            data = new BadgeCatalog(root.getAsJsonObject("catalog"));
            saved = data.copy();
            owned = root.getAsJsonObject("owned");
            dirty = false;
            ready = true;
            selectFirst();
            status = tr("saved").getString();
            // After a successful parse exactly one path follows: the picker after Load, a plain
            // refresh, or, the first time only, the action for sourceMode.
            if (pickAfterLoad) {
                pickAfterLoad = false;
                openSetPicker();
            } else if (sourceApplied) {
                refresh();
            } else {
                sourceApplied = true;
                if (sourceMode.equals("load_existing")) {
                    openSetPicker();
                } else if (sourceMode.equals("create_new")) {
                    createSet();
                } else if (sourceMode.equals("use_default")) {
                    // "use_default" selects the first set and copies it, so editing starts on a
                    // copy; with no sets copySet does nothing.
                    selectedSet = data.sets().isEmpty() ? ""
                            : BadgeCatalog.text(data.sets().get(0).getAsJsonObject(), "id");
                    copySet();
                } else {
                    refresh();
                }
            }
        } catch (RuntimeException error) {
            // Any parse or shape error in the reply is reported as a schema error and leaves the
            // previous catalog in place.
            status = tr("error", "catalog_schema").getString();
        }
    }

    @Override
    public void tick() {
        casePanel.documents.tick();
        // After 10 seconds without a reply the request is given up and pending is cleared, so a
        // late reply is dropped.
        if (busy && System.currentTimeMillis() - since > 10000) {
            busy = false;
            pending = null;
            status = tr("error", "timeout").getString();
        }
    }

    private List<JsonObject> visibleCase() {
        return caseEntries;
    }

    private DrmEditorScrollBar.Metrics bar() {
        // Content height is 6 plus rows times cell height; for example, 9 entries in 4 columns
        // make 3 rows, and with cells of 78 that is 240. The viewport starts at y 132 and is eh()
        // - 210 tall.
        int total = 6 + (visibleCase().size() + columns() - 1) / columns() * cellHeight();
        return DrmEditorScrollBar.metrics(rx() - 24, 132, 8, eh() - 210, total, eh() - 210, gridScroll);
    }

    private void line(GuiGraphics g, Component label, int x, int y, int w) {
        DrmLabelFlow.draw(g, font, label, x, y, w, DrmEditorUi.textColor());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // Commits rich-text edits every frame, then converts the mouse into editor units for all
        // drawing, which happens under one scaled pose.
        syncDescription();
        double scale = this.scale();
        int x = (int) (mx / scale);
        int y = (int) (my / scale);
        g.pose().pushPose();
        g.pose().scale((float) scale, (float) scale, 1F);
        DrmEditorUi.backdrop(g, this.ew(), this.eh(), -535817190);
        DrmEditorUi.mainPanel(g, 6, 6, this.ew() - 12, this.eh() - 12, -401138395);
        DrmEditorUi.topbarDivider(g, this.ew());
        line(g, title, 248, 22, this.ew() - 280);
        line(g, Component.literal(set() == null ? "" : BadgeCatalog.text(set(), "name")), this.cx(), 70, this.cw());
        // Progress is hidden on the display tab because the case preview takes the center.
        if (!inspectorTab.equals("display")) {
            line(g, tr("progress", ownedBadges, totalBadges, ownedTrophies, totalTrophies), this.cx(), 100, this.cw());
        }
        drawRails(g, x, y);
        rows.draw(g, font, entry() == null ? -1 : filtered.indexOf(entry()), blocked() ? -1 : x, blocked() ? -1 : y);
        if (!readOnly) {
            line(g, tr("add_count"), 24, 94, panels.leftWidth());
            DrmLabelFlow.clip(g, rx(), 120, rw(), Math.max(1, eh() - 166));
            g.pose().pushPose();
            try {
                // Matches fitInspector, which moves widgets by 24 minus the scroll, so labels stay
                // level with their fields.
                g.pose().translate(0F, 24 - inspectorScroll, 0F);
                if (inspectorTab.equals("basic")) {
                    if (set() != null) {
                        line(g, tr("set_name"), rx(), 96, Math.min(200, rw()));
                    }
                    if (entry() != null) {
                        line(g, tr("name"), rx(), 170, rw());
                        line(g, tr("visual.front_texture"), rx(), 244, rw());
                        line(g, tr("visual.back_texture"), rx(), 286, rw());
                        line(g, tr("visual.description"), rx(), 328, rw());
                    }
                } else if (inspectorTab.equals("display")) {
                    casePanel.renderLabels(g);
                } else {
                    visualPanel.render(g, font);
                    if (inspectorTab.equals("gui") && casePanel.documents.dirty()) {
                        line(g, tr("case_options.save_gui_first"), rx(), 470, rw() - 10);
                    }
                }
            } finally {
                g.pose().popPose();
                DrmLabelFlow.endClip(g);
            }
            DrmEditorScrollBar.render(g, this.inspectorBar());
        }
        if (!readOnly && inspectorTab.equals("display")) {
            casePanel.renderPreview(g, selectedEntry, blocked() ? -1 : x, blocked() ? -1 : y, delta);
        } else {
            drawCase(g, x, y);
        }
        if (readOnly && entry() != null) {
            line(g, Component.literal(BadgeCatalog.text(entry(), "name")), rx(), 130, 240);
            assets.draw(g, BadgeCatalog.text(entry(), "texture"), rx() + 60, 180, 96, !owned.has(selectedEntry), false);
            if (owned.has(selectedEntry)) {
                // acquiredAt is read as epoch milliseconds and shown as a local date in the system
                // time zone.
                long at = owned.getAsJsonObject(selectedEntry).get("acquiredAt").getAsLong();
                line(g, tr("acquired", Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
                        .toLocalDate().toString()), rx(), 304, 240);
            } else {
                line(g, tr("not_owned"), rx(), 304, 240);
            }
        }
        line(g, Component.literal(status + (dirty ? " \u00b7 " + tr("dirty").getString() : "")), 24, this.eh() - 28,
                this.ew() - 48);
        // Widgets receive -1 coordinates while blocked so nothing highlights under an open modal.
        super.render(g, blocked() ? -1 : x, blocked() ? -1 : y, delta);
        DrmEditorUi.renderHover(hover, g, font, x, y, this.ew(), this.eh(), blocked());
        // Drawn after the widgets so overlays stay on top; the text style overlay is drawn last of
        // all.
        if (confirmation.isOpen()) {
            DrmEditorUi.beginFlyout(g, this.ew(), this.eh());
            try {
                confirmation.render(g, font, this.ew(), this.eh(), x, y);
            } finally {
                EditorFlyoutUi.end(g);
            }
        }
        EditorChoiceMenu.render(this, g);
        textStyles.render(g, x, y, delta, this.ew(), this.eh());
        g.pose().popPose();
    }

    private DrmEditorScrollBar.Metrics inspectorBar() {
        // Viewport height is eh() - 166, with a minimum of 1; total content is the viewport plus
        // inspectorMax, so the thumb can travel exactly inspectorMax.
        return DrmEditorScrollBar.metrics(ew() - 18, 120, 6, Math.max(1, eh() - 166), Math.max(1, eh() - 166) + inspectorMax, Math.max(1, eh() - 166), inspectorScroll);
    }

    private void fitInspector() {
        if (readOnly || !BadgeVisualConfig.available()) {
            return;
        }
        // Measures widgets in the right column (x at least rx(), y at least 96) and takes the
        // lowest bottom edge plus 10 padding. For example, with eh() 400 the viewport is 234; a
        // widget at 482 that is 20 tall gives bottom 512 and inspectorMax 512 - 96 - 234 = 182.
        int bottom = 96;
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && widget.getX() >= rx() && widget.getY() >= 96) {
                bottom = Math.max(bottom, widget.getY() + widget.getHeight() + 10);
            }
        }
        if (inspectorTab.equals("display")) {
            bottom = Math.max(bottom, casePanel.contentBottom());
        }
        if (inspectorTab.equals("gui") && casePanel.documents.dirty()) {
            bottom = Math.max(bottom, 510);
        }
        inspectorMax = Math.max(0, bottom - 96 - Math.max(1, eh() - 166));
        inspectorScroll = Math.max(0, Math.min(inspectorMax, inspectorScroll));
        // Shifts each inspector widget once per build, since init always recreates them at base
        // positions, and hides any that leave the band from 120 to eh() - 46.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && widget.getX() >= rx() && widget.getY() >= 96) {
                widget.setY(widget.getY() + 24 - inspectorScroll);
                widget.visible = widget.getY() >= 120 && widget.getY() + widget.getHeight() <= eh() - 46;
            }
        }
    }

    private int columns() {
        // One column per 112 pixels, clamped to 1..4; for example, cw() 300 gives 2.
        return Math.max(1, Math.min(4, cw() / 112));
    }

    private int cellWidth() {
        // Leaves 12 pixels of margin before dividing; for example, cw() 300 with 2 columns gives
        // cells 144 wide.
        return Math.max(1, (cw() - 12) / columns());
    }

    private int cellHeight() {
        // At least 78, growing to fit the tallest wrapped name: 46 plus the text height at
        // cellWidth() - 12.
        int h = 78;
        for (JsonObject e : visibleCase()) {
            h = Math.max(h, 46 + DrmLabelFlow.height(font, Component.literal(BadgeCatalog.text(e, "name")), cellWidth() - 12));
        }
        return h;
    }

    private int gridIndex(double x, double y) {
        // Returns -1 outside the grid, in the 4-pixel gutters and past the last entry. For
        // example, with cx() 200, cells 144 by 78, 2 columns and no scroll, point (350, 220) gives
        // local 82, col 1, row 1 and index 3.
        if (x < cx() || x >= cx() + columns() * cellWidth() || y < 132 || y >= eh() - 78) {
            return -1;
        }
        int local = (int) y - 138 + gridScroll;
        if (local < 0) {
            return -1;
        }
        int col = (int) (x - cx()) / cellWidth();
        int row = local / cellHeight();
        if ((int) (x - cx()) % cellWidth() >= cellWidth() - 4 || local % cellHeight() >= cellHeight() - 4) {
            return -1;
        }
        int index = row * columns() + col;
        return index < visibleCase().size() ? index : -1;
    }

    private void drawRails(GuiGraphics g, int x, int y) {
        DrmEditorUi.resizeBar(g, panels.leftRail(), 58, 8, eh() - 104,
                !blocked() && panels.over(panels.leftRail(), x, y, eh()), panels.dragging(1));
        DrmEditorUi.resizeBar(g, panels.rightRail(), 58, 8, eh() - 104,
                !blocked() && panels.over(panels.rightRail(), x, y, eh()), panels.dragging(2));
    }

    private void drawCase(GuiGraphics g, int mx, int my) {
        List<JsonObject> list = visibleCase();
        // Re-clamped every frame because the entry count or panel width may have shrunk the
        // content.
        gridScroll = Math.max(0, Math.min(bar().maxScroll(), gridScroll));
        DrmLabelFlow.clip(g, cx(), 132, cw(), eh() - 210);
        try {
            int cell = cellWidth();
            int height = cellHeight();
            for (int i = 0; i < list.size(); i++) {
                JsonObject e = list.get(i);
                int x = cx() + (i % columns()) * cell, y = 138 + (i / columns() * height) - gridScroll;
                // Skips cards wholly outside the visible band; the clip trims partly visible ones.
                if (y + height < 132 || y >= eh() - 78) {
                    continue;
                }
                boolean selected = BadgeCatalog.text(e, "id").equals(selectedEntry);
                boolean over = !blocked() && gridIndex(mx, my) == i;
                DrmEditorUi.listCard(g, x, y, cell - 4, height - 4, selected, over);
                DrmEditorUi.horizontalDivider(g, x + 4, y + height - 6, cell - 12);
                boolean has = owned.has(BadgeCatalog.text(e, "id"));
                assets.draw(g, BadgeCatalog.text(e, "texture"), x + (cell - 36) / 2, y + 6, 32, readOnly && !has,
                        true);
                BadgeGuiControls.cardLabel(g, font, Component.literal(BadgeCatalog.text(e, "name")), x + 6, y + 44,
                        cell - 16, DrmEditorUi.textColor());
            }
        } finally {
            DrmLabelFlow.endClip(g);
        }
        DrmEditorScrollBar.render(g, bar());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The choice menu is tested with raw screen coordinates; everything after this works in
        // editor units.
        if (EditorChoiceMenu.click(this, mx, my, button)) {
            return true;
        }
        mx /= scale();
        my /= scale();
        if (textStyles.mouseClicked(mx, my, button)) {
            return true;
        }
        if (confirmation.isOpen()) {
            return confirmation.mouseClicked(mx, my, button, this.ew(), this.eh());
        }
        // While a request is pending, clicks are swallowed after the dialogs have had their
        // chance.
        if (busy) {
            return true;
        }
        if (button == 0 && panels.start(mx, my, this.eh())) {
            return true;
        }
        if (button == 0 && inspectorBar().containsTrack(mx, my)) {
            // Grabbing the thumb keeps the pointer's offset within it; clicking the bare track
            // centres the thumb on the pointer. init then repositions the inspector widgets.
            inspectorGrab = inspectorBar().containsThumb(mx, my) ? (int) my - inspectorBar().thumbY()
                    : inspectorBar().thumbHeight() / 2;
            inspectorDragging = true;
            inspectorScroll = DrmEditorScrollBar.scrollFromMouse(inspectorBar(), my, inspectorGrab);
            init();
            return true;
        }
        if (inspectorTab.equals("display") && casePanel.input(mx, my, button, 0)) {
            return true;
        }
        if (!inspectorTab.equals("display") && button == 0 && bar().containsTrack(mx, my)) {
            // Grid scrolling needs no init because the grid is drawn straight from state in
            // render.
            gridGrab = bar().containsThumb(mx, my) ? (int) my - bar().thumbY() : bar().thumbHeight() / 2;
            gridDragging = true;
            gridScroll = DrmEditorScrollBar.scrollFromMouse(bar(), my, gridGrab);
            return true;
        }
        if (rows.click(mx, my, button)) {
            return true;
        }
        int at = rows.at(mx, my);
        if (button == 0 && at >= 0) {
            select(filtered.get(at));
            return true;
        }
        // The grid is not clickable on the display tab, where the center shows the case preview.
        int index = inspectorTab.equals("display") ? -1 : gridIndex(mx, my);
        if (button == 0 && index >= 0) {
            select(visibleCase().get(index));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double delta) {
        if (EditorChoiceMenu.wheel(this, delta)) {
            return true;
        }
        mx /= scale();
        my /= scale();
        if (textStyles.mouseScrolled(mx, my, horizontal, delta)) {
            return true;
        }
        if (blocked()) {
            return true;
        }
        if (rows.wheel(mx, my, delta)) {
            return true;
        }
        if (inspectorTab.equals("display") && casePanel.input(mx, my, -1, delta)) {
            return true;
        }
        // Over the inspector, a visible rich-text field under the pointer may scroll itself first;
        // otherwise each wheel unit moves the inspector by 36 and rebuilds it.
        if (mx >= rx() && my >= 120 && my < eh() - 46) {
            for (GuiEventListener child : children()) {
                if (child instanceof EditorRichTextWidget field && field.visible && field.isMouseOver(mx, my)
                        && field.mouseScrolled(mx, my, horizontal, delta)) {
                    return true;
                }
            }
            inspectorScroll = Math.max(0, Math.min(inspectorMax, inspectorScroll - (int) (delta * 36)));
            init();
            return true;
        }
        if (!inspectorTab.equals("display") && mx >= cx() && mx < rx() && my >= 132 && my < eh() - 78) {
            // Each wheel unit scrolls the grid by 32, clamped to the bar's range.
            gridScroll = Math.max(0, Math.min(bar().maxScroll(), gridScroll - (int) (delta * 32)));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, delta);
    }

    /**
     * Rail dragging rebuilds every widget, which would drop focus. This keeps the focused field's
     * label, cursor and selection anchor, then refocuses the rebuilt field with the same label,
     * taking the first if labels repeat.
     */
    private void resizePanels() {
        GuiEventListener focus = this.getFocused();
        EditorRichTextWidget previousDescription = description;
        boolean richFocused = focus == description && description != null;
        String label = "";
        int cursor = 0, anchor = 0;
        if (focus instanceof EditBox field) {
            label = field.getMessage().getString();
            cursor = field.getCursorPosition();
            String text = field.getValue(), selected = field.getHighlighted();
            int n = selected.length();
            // If the highlighted text starts at the cursor, the anchor lies after it; otherwise
            // before. For example, text "hello", cursor 1 and selection "ell" give anchor 4.
            anchor = cursor + n <= text.length() && text.substring(cursor, cursor + n).equals(selected) ? cursor + n : Math.max(0, cursor - n);
        }
        init();
        if (richFocused && description != null) {
            // The rich-text widget takes over editing state from its predecessor instead of being
            // matched by label.
            description.retainEditing(previousDescription);
            setFocused(description);
            return;
        }
        for (GuiEventListener child : children()) {
            if (child instanceof EditBox field && field.getMessage().getString().equals(label)) {
                setFocused(field);
                field.setCursorPosition(cursor);
                field.setHighlightPos(anchor);
                break;
            }
        }
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double ox, double oy) {
        // The choice menu drags on raw screen y, before scaling.
        if (EditorChoiceMenu.drag(this, my)) {
            return true;
        }
        mx /= scale();
        my /= scale();
        if (textStyles.mouseDragged(mx, my, button, ox / scale(), oy / scale())) {
            return true;
        }
        if (blocked()) {
            return true;
        }
        if (button == 0 && panels.drag(mx)) {
            resizePanels();
            return true;
        }
        if (inspectorDragging) {
            inspectorScroll = DrmEditorScrollBar.scrollFromMouse(inspectorBar(), my, inspectorGrab);
            init();
            return true;
        }
        // The case panel receives -2 as the button to signal a drag.
        if (inspectorTab.equals("display") && casePanel.input(mx, my, -2, 0)) {
            return true;
        }
        if (gridDragging) {
            gridScroll = DrmEditorScrollBar.scrollFromMouse(bar(), my, gridGrab);
            return true;
        }
        return rows.drag(mx, my, button) || super.mouseDragged(mx, my, button, ox / scale(), oy / scale());
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Drag flags are cleared on every release, before any modal check, so a drag cannot stay
        // stuck.
        gridDragging = false;
        inspectorDragging = false;
        casePanel.release();
        if (button == 0 && panels.release()) {
            return true;
        }
        // The list sees the release only when not blocked; a blocked screen still consumes it.
        return !blocked() && rows.release(button) || textStyles.mouseReleased(mx / scale(), my / scale(), button)
                || EditorChoiceMenu.release(this)
                || blocked() || super.mouseReleased(mx / scale(), my / scale(), button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (EditorChoiceMenu.key(this, key)) {
            return true;
        }
        if (textStyles.keyPressed(key, scan, mods)) {
            return true;
        }
        if (confirmation.isOpen()) {
            return confirmation.keyPressed(key, scan, mods);
        }
        if (busy) {
            return true;
        }
        // Ctrl+S saves in edit mode; it is ignored while a request is pending, which returns
        // earlier.
        if (key == GLFW.GLFW_KEY_S && (mods & GLFW.GLFW_MOD_CONTROL) != 0 && !readOnly) {
            save();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char value, int mods) {
        // Typed characters go to the text style controller first; anything left is swallowed while
        // blocked.
        return textStyles.charTyped(value, mods) || blocked() || super.charTyped(value, mods);
    }

    @Override
    public void removed() {
        // Frees texture assets and case panel resources when the screen is removed.
        this.assets.close();
        casePanel.close();
    }

    @Override
    public void onClose() {
        // Ignored while blocked. Read-only closes to the game; edit mode returns to editor
        // selection after confirming any discard.
        if (!blocked()) {
            if (readOnly) {
                this.minecraft.setScreen(null);
            } else {
                confirmDiscard(DochiGameEditorClient::returnToLocalEditorSelectScreen);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Both background hooks are empty so the backdrop drawn in render is the only background.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float delta) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics g) {
    }

    /**
     * Prefixes every key with badge.cobble_npc. and passes args as format arguments.
     */
    static Component tr(String key, Object... args) {
        return Component.translatable("badge.cobble_npc." + key, args);
    }
}
