/*
 * Client screen for editing phone-call policies, either for one trainer or for the world-wide
 * defaults (target "world"). The left column lists a catalog of targets that the server returns
 * one page at a time, with a search box and source filters. The right column edits a JSON draft
 * for the selected target across tabs. Every server exchange goes through PhoneClient.request with
 * a fresh random token: receive matches each reply to the pending edit, list or file request by
 * that token, and tick times each of them out after 12 seconds. Any state change ends in build(),
 * which recreates all widgets from the current fields. A difference between draft and saved marks
 * unsaved work, and while it exists select, leave and close refuse to switch away.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.pelrevel.cobblenpc.phone.PhoneTrainerPolicies;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class PhoneTrainerPolicyScreen extends Screen {

    /**
     * Plain text placed during build and drawn by render through DrmLabelFlow; the list is cleared
     * and refilled on every rebuild.
     */
    private record Caption(Component text, int x, int y, int width, int color) {}

    /**
     * Text row drawn with a hover highlight when the scaled mouse lies within its width and a
     * 12-unit height.
     */
    private record ValueRow(Component text, int x, int y, int width, int color) {}

    /**
     * Horizontal geometry of the catalog panel and the form panel, in editor units rather than
     * screen pixels.
     */
    private record Layout(int left, int listWidth, int form, int formWidth) {}

    private static final int LIST_TOP = 166;
    private static final int LIST_HEIGHT = 280;
    /**
     * Pager row just under the list: 166 + 280 + 16 = 462.
     */
    private static final int PAGE_Y = LIST_TOP + LIST_HEIGHT + 16;

    private final Screen parent;
    private final AddonJsonFileFlyout files = new AddonJsonFileFlyout(this, PhoneDialogueEditorScreen::tr);
    private final List<Caption> captions = new ArrayList<>();
    private final List<ValueRow> values = new ArrayList<>();
    /**
     * Widgets that existed before the file flyout added its own children; render draws only these,
     * with the mouse hidden while the picker is open.
     */
    private List<AbstractWidget> documentWidgets = List.of();
    private final DrmLabelList trainerRows = new DrmLabelList();
    private EditBox search;
    private Button applyButton;
    private Button discardButton;
    private Button saveTool;
    private Button resetTool;
    private int statusY;
    /**
     * Query last sent to the server; tick compares it with query to decide whether a debounced
     * search is due.
     */
    private String submittedQuery = "";
    private long queryChangedAt;

    /**
     * Id of the target being edited; the value "world" switches the form to world-wide settings.
     */
    private String active;
    /**
     * Working copy the controls edit; saved holds the last loaded copy, and the two are compared
     * to detect unsaved changes.
     */
    private JsonObject draft = new JsonObject();
    private JsonObject saved = new JsonObject();
    /**
     * Values the target falls back to for keys missing from draft, shown as inherited labels,
     * hints or defaults.
     */
    private JsonObject inherited = new JsonObject();
    /**
     * Name, key and source of the edited target, used only for the form header.
     */
    private JsonObject target = new JsonObject();
    private JsonArray targets = new JsonArray();
    private String source = "";
    private String query = "";
    /**
     * Revision from the last load, sent back with a save.
     */
    private String revision = "";
    /**
     * Key suffix that render looks up as "status." + status; empty means no message.
     */
    private String status = "";
    /**
     * A non-empty token means that request is still pending; receive and tick clear it.
     */
    private String editToken = "";
    private String listToken = "";
    private String fileToken = "";
    /**
     * Draft key the file picker writes into; non-empty means the picker is open and the screen is
     * modal.
     */
    private String fileField = "";
    private long editAt;
    private long listAt;
    private long fileAt;
    private int page;
    private int pages = 1;
    private int tab;
    private boolean loaded;
    /**
     * Flags from the server; when a catalog flag is false, the list shows a partial-catalog note.
     */
    private boolean worldIncoming = true;
    private boolean rctCatalog = true;
    private boolean nativeCatalog = true;

    /**
     * Only stores the target; the first load is started by init.
     */
    PhoneTrainerPolicyScreen(Screen parent, String targetId) {
        super(tr("title"));
        this.parent = parent;
        this.active = targetId;
    }

    private static Component tr(String key, Object... args) {
        return PhoneClient.tr("trainers." + key, args);
    }

    /**
     * All layout is done in editor units, and mouse handlers divide incoming coordinates by this
     * scale.
     */
    private double scale() { return AddonEditorViewport.renderScale(width, height); }
    private int ew() { return AddonEditorViewport.editorWidth(width, scale()); }
    private int eh() { return AddonEditorViewport.editorHeight(height, scale()); }

    /**
     * Centers a span of at most 1060 units. Example: editor width 1200 gives span 1060, left 70,
     * form at 70 + 298 + 8 = 376 and form width 1060 - 306 = 754.
     */
    private Layout layout() {
        int span = Math.min(1060, ew() - 24);
        int left = (ew() - span) / 2;
        int listWidth = 298;
        return new Layout(left, listWidth, left + listWidth + 8, span - listWidth - 8);
    }

    private boolean world() { return "world".equals(active); }

    /**
     * Compares JSON content, so overriding a key and then removing it again makes the draft clean.
     */
    private boolean dirty() { return !saved.equals(draft); }

    private boolean modal() { return !fileField.isEmpty(); }

    /**
     * A pending edit request or an open picker blocks input; a pending list request does not.
     */
    private boolean blocked() { return !editToken.isEmpty() || modal(); }

    /**
     * init runs again on resize and when the screen is shown again, so these guards skip the load
     * when data is already loaded, already pending, or a status message is being shown.
     */
    @Override
    protected void init() {
        if (!loaded && editToken.isEmpty() && status.isEmpty()) editRequest(false);
        // listAt stays zero until the first list request, and removed() sets it back to zero when
        // it drops a pending list request, so the list is fetched again then.
        if (listAt == 0L) listRequest();
        build();
    }

    /**
     * A save sends the revision and the whole draft; a get sends an empty object. Either way
     * editToken blocks the form until the reply arrives or tick times it out.
     */
    private void editRequest(boolean save) {
        JsonObject input = new JsonObject();
        if (save) {
            input.addProperty("revision", revision);
            input.add("draft", draft);
        }
        editToken = UUID.randomUUID().toString();
        editAt = System.currentTimeMillis();
        PhoneClient.request(save ? "policy_save" : "policy_get", active, editToken, input.toString());
    }

    /**
     * Sends the current filter, query and page without blocking the form, and records the query so
     * tick does not send it again.
     */
    private void listRequest() {
        JsonObject input = new JsonObject();
        input.addProperty("source", source);
        input.addProperty("query", query);
        input.addProperty("page", page);
        submittedQuery = query;
        listToken = UUID.randomUUID().toString();
        listAt = System.currentTimeMillis();
        PhoneClient.request("policy_list", "", listToken, input.toString());
    }

    /**
     * Refused while blocked; with unsaved changes it only sets the "unsaved" status and keeps the
     * current target. Otherwise it clears all per-target state, so the form stays hidden until the
     * edit reply sets loaded.
     */
    private void select(String id) {
        if (blocked()) return;
        if (dirty()) {
            status = "unsaved";
            return;
        }
        active = id;
        tab = 0;
        loaded = false;
        status = "";
        draft = new JsonObject();
        saved = new JsonObject();
        inherited = new JsonObject();
        target = new JsonObject();
        editRequest(false);
        build();
    }

    /**
     * Gate shared by the navigation buttons, the editors button and onClose.
     */
    private boolean leave() {
        if (blocked()) return false;
        if (dirty()) {
            status = "unsaved";
            return false;
        }
        return true;
    }

    private void build() {
        // clearWidgets drops the old search box, so its focus is recorded here and restored on the
        // new box at the end.
        boolean searchFocused = search != null && search.isFocused();
        clearWidgets();
        captions.clear();
        values.clear();
        applyButton = null;
        discardButton = null;
        // Status position used when the form is not built; settings moves it below the action
        // buttons.
        statusY = 154;
        // Each navigation action runs only if leave() agrees, so unsaved drafts are not lost.
        DrmEditorUi.addNavigation(this, (x, icon, label, action) -> addRenderableWidget(DrmEditorUi.toolbarButton(
                x, 16, 20, label, icon, b -> { if (leave()) action.onPress(b); })), () -> { });
        tool(68, "editors", DrmUiSkinRenderer.ToolbarIcon.EDITORS, () -> {
            if (leave()) DochiGameEditorClient.returnToLocalEditorSelectScreen();
        }).active = !blocked();
        tool(94, "create_new", DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, () -> { }).active = false;
        tool(120, "load", DrmUiSkinRenderer.ToolbarIcon.LOAD, () -> { }).active = false;
        saveTool = tool(146, "save", DrmUiSkinRenderer.ToolbarIcon.SAVE, this::applyDraft);
        tool(172, "save_as", DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, () -> { }).active = false;
        resetTool = tool(198, "reset", DrmUiSkinRenderer.ToolbarIcon.RESET, this::discardDraft);
        Component close = PhoneDialogueEditorScreen.tr("close");
        int closeWidth = actionWidth(close);
        button(ew() - closeWidth - 16, 16, closeWidth, close, this::onClose);
        Layout grid = layout();
        buildCatalog(grid.left + 12, grid.listWidth - 24);
        if (loaded) settings(grid.form + 14, grid.formWidth - 28);
        // Runs after settings so apply, discard, save and reset reflect the freshly built state.
        refreshActions();
        // Snapshot taken before the flyout adds its children, so those children are left out of
        // documentWidgets.
        documentWidgets = children().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .toList();
        // The picked path is stored in the draft under fileField, and then the picker closes and
        // the screen rebuilds.
        if (modal()) {
            files.build(font, ew(), eh(), false, tr("pick_call"),
                    PhoneDialogueEditorScreen.tr("file_scope"), tr("select"),
                    selected -> {
                        draft.addProperty(fileField, selected);
                        closeFiles();
                    }, this::closeFiles,
                    child -> addRenderableWidget(child));
        } else if (searchFocused && search.active) {
            setFocused(search);
            search.setFocused(true);
        }
    }

    private Button tool(int x, String label, DrmUiSkinRenderer.ToolbarIcon icon, Runnable action) {
        return addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20,
                PhoneDialogueEditorScreen.tr(label), icon, b -> action.run()));
    }

    /**
     * Builds the search box, the three source filters, the world entry, the paged target list and
     * the pager.
     */
    private void buildCatalog(int x, int w) {
        heading(tr("catalog"), x, 64, w);
        search = DrmEditorUi.textField(font, x, 83, w - 30, 18, tr("search"));
        search.setMaxLength(128);
        search.setValue(query);
        search.setHint(tr("search"));
        // Typing only records the query and its time; tick sends the search once input pauses.
        search.setResponder(value -> {
            query = value;
            queryChangedAt = System.currentTimeMillis();
        });
        addRenderableWidget(search).active = !blocked();
        addRenderableWidget(EditorControlUi.findButton(x + w - 24, 82, tr("search"), b -> restartSearch())).active = !blocked();
        int filterX = x;
        // An empty filter means all sources; choosing a filter restarts the search on page 0.
        for (String filter : List.of("", "rctmod", "cobblemon")) {
            Component label = tr("source." + (filter.isEmpty() ? "all" : filter));
            int width = actionWidth(label);
            addRenderableWidget(DrmEditorUi.selectionButton(filterX, 109, width, 20, label,
                            () -> source.equals(filter), b -> {
                                source = filter;
                                restartSearch();
                                build();
                            }))
                    .active = !blocked();
            filterX += width + 6;
        }
        addRenderableWidget(DrmEditorUi.quietSelectionButton(x, 140, w, 20, tr("world"),
                this::world, b -> select("world"))).active = !blocked();
        // A row label is the source kind, followed by the name unless the name is blank or equals
        // the key; the key is the row's second line.
        List<DrmLabelList.Entry> entries = new ArrayList<>();
        for (JsonElement element : targets) {
            JsonObject row = element.getAsJsonObject();
            Component kind = tr("source." + value(row, "source"));
            String name = value(row, "name");
            String key = value(row, "key");
            Component label = name.isBlank() || name.equals(key) ? kind : kind.copy().append("  ").append(name);
            entries.add(new DrmLabelList.Entry(label, Component.literal(key), ItemStack.EMPTY, true));
        }
        trainerRows.entries(entries);
        trainerRows.bounds(font, x, LIST_TOP, w, LIST_HEIGHT);
        trainerRows.bind(this, this::addRenderableWidget, tr("catalog"), this::selectRow);
        trainerRows.focusControl().active = !blocked() && !entries.isEmpty();
        if (entries.isEmpty()) {
            // An empty list reads as loading while a list request is pending, and as empty
            // otherwise.
            note(tr(listToken.isEmpty() ? "catalog_empty" : "status.loading"), x + 4,
                    LIST_TOP + 8, w - 8);
        }
        if (pages > 1) {
            Component previous = tr("previous"), next = tr("next");
            // Page numbers are shown starting at one: with page 0 of 3, the label gets 1 and 3 and
            // the previous button is inactive.
            Component pageLabel = tr("page", page + 1, pages);
            int previousWidth = actionWidth(previous), nextWidth = actionWidth(next);
            int labelWidth = font.width(pageLabel);
            int y = PAGE_Y;
            // Centers previous, label and next, with 10 units of space on each side of the label.
            int pageX = x + (w - previousWidth - nextWidth - labelWidth - 20) / 2;
            boolean ready = !blocked() && listToken.isEmpty();
            button(pageX, y, previousWidth, previous, () -> {
                // Checked again at click time because a list request may have started after the
                // button was built.
                if (!listToken.isEmpty() || page <= 0) return;
                page--;
                listRequest();
                build();
            }).active = ready && page > 0;
            caption(pageLabel, pageX + previousWidth + 10, y + 6, labelWidth + 2);
            button(pageX + previousWidth + labelWidth + 20, y, nextWidth, next, () -> {
                if (!listToken.isEmpty() || page + 1 >= pages) return;
                page++;
                listRequest();
                build();
            }).active = ready && page + 1 < pages;
        }
        // Example: with the "all" filter and rctCatalog false the note shows; with the cobblemon
        // filter it does not.
        if ((!rctCatalog && !source.equals("cobblemon"))
                || (!nativeCatalog && !source.equals("rctmod"))) {
            note(tr("catalog_partial"), x, 488, w);
        }
    }

    /**
     * Any new query or filter starts again from the first page.
     */
    private void restartSearch() {
        page = 0;
        listRequest();
    }

    /**
     * Ignored while a list request is pending, since targets is about to be replaced and the row
     * index could point at the wrong target.
     */
    private void selectRow(int row) {
        if (listToken.isEmpty() && row >= 0 && row < targets.size()) {
            select(value(targets.get(row).getAsJsonObject(), "id"));
        }
    }

    /**
     * Returns -1 when the active target is "world" or is not on the current page, so no row is
     * highlighted.
     */
    private int selectedRow() {
        for (int i = 0; i < targets.size(); i++) {
            if (active.equals(value(targets.get(i).getAsJsonObject(), "id"))) return i;
        }
        return -1;
    }

    /**
     * The world has only the exchange and incoming tabs; calls exists only for trainers. select
     * resets tab to 0 for each new target.
     */
    private void settings(int x, int w) {
        String name = value(target, "name"), key = value(target, "key");
        values.add(new ValueRow(world() ? tr("world") : Component.literal(name.isBlank() ? key : name), x, 64, w, 0xFF8DBBFF));
        if (!world()) {
            values.add(new ValueRow(tr("source." + value(target, "source")).copy().append("  ").append(key),
                    x, 81, w, DrmEditorUi.mutedTextColor()));
        }
        int tabX = x;
        List<String> tabs = world() ? List.of("exchange", "incoming") : List.of("exchange", "incoming", "calls");
        for (int i = 0; i < tabs.size(); i++) {
            int index = i;
            Component label = tr("tab." + tabs.get(i));
            int tw = actionWidth(label);
            addRenderableWidget(DrmEditorUi.selectionButton(tabX, 106, tw, 20, label,
                            () -> tab == index, b -> {
                                tab = index;
                                build();
                            }))
                    .active = !blocked();
            tabX += tw + 6;
        }
        // Column width is half the form minus 12, capped at 280. Example: w 726 gives col 280 and
        // a right column 304 units to the right.
        int col = Math.min(w / 2 - 12, 280), right = x + col + 24;
        // The y position of the apply and discard row, which differs by tab and decides where the
        // status text goes.
        int footer;
        if (tab == 0) {
            if (world()) {
                choice("rctExchange", x, 150, col, PhoneTrainerPolicies.EXCHANGE, "exchange.");
                choice("nativeExchange", right, 150, col, PhoneTrainerPolicies.EXCHANGE, "exchange.");
                note(tr("world_help"), x, 211, Math.min(w, 460));
                footer = 259;
            } else {
                choice("exchange", x, 150, col, PhoneTrainerPolicies.EXCHANGE, "exchange.");
                heading(tr("exchange_messages"), x, 211, w);
                field("offerText", x, 231, col, 384, false);
                field("needWinText", right, 231, col, 384, false);
                field("acceptText", x, 280, col, 48, false);
                field("declineText", right, 280, col, 48, false);
                field("registeredText", x, 329, col, 384, false);
                field("declinedText", right, 329, col, 384, false);
                note(tr("messages_help"), x, 376, Math.min(w, 490));
                footer = 418;
            }
        } else if (tab == 1) {
            flag("incoming", x, 148, col);
            if (!world() && !worldIncoming) note(tr("world_off"), right, 155, col);
            choice("firstTrigger", x, 195, col, PhoneTrainerPolicies.FIRST, "first.");
            field("firstMin", x, 240, col, 5, true);
            field("firstMax", right, 240, col, 5, true);
            flag("casualCalls", x, 289, col);
            flag("rematchCalls", right, 289, col);
            field("casualMin", x, 334, col, 5, true);
            field("casualMax", right, 334, col, 5, true);
            field("startTime", x, 383, col, 5, true);
            field("endTime", right, 383, col, 5, true);
            field("intervalSeconds", x, 427, col, 5, true);
            footer = 479;
        } else {
            // One picker row per call key, spaced 54 units apart.
            for (int i = 0; i < PhoneTrainerPolicies.CALLS.size(); i++) {
                callField(PhoneTrainerPolicies.CALLS.get(i), x, 150 + i * 54, w);
            }
            footer = 418;
        }
        Component apply = tr("apply"), discard = tr("discard");
        int bw = actionWidth(apply), dw = actionWidth(discard);
        applyButton = button(x, footer, bw, apply, this::applyDraft);
        discardButton = button(x + bw + 6, footer, dw, discard, this::discardDraft);
        statusY = footer + 24;
    }

    /**
     * Also called from text responders, so typing updates the buttons without a rebuild, which
     * would recreate the text box and lose the cursor. saveTool and resetTool exist because build
     * always creates them before this runs.
     */
    private void refreshActions() {
        boolean editable = loaded && !blocked() && dirty();
        if (applyButton != null) applyButton.active = editable;
        if (discardButton != null) discardButton.active = editable;
        saveTool.active = editable;
        resetTool.active = editable;
    }

    private void applyDraft() {
        if (!loaded || blocked() || !dirty()) return;
        status = "";
        editRequest(true);
        build();
    }

    /**
     * Restores the last loaded copy. After a "conflict" status it also reloads from the server,
     * which replaces saved and revision.
     */
    private void discardDraft() {
        if (!loaded || blocked() || !dirty()) return;
        draft = saved.deepCopy();
        if ("conflict".equals(status)) {
            loaded = false;
            editRequest(false);
        }
        status = "";
        build();
    }

    /**
     * Label width plus 20 units of padding, with a minimum of 44.
     */
    private int actionWidth(Component label) {
        return Math.max(44, font.width(label) + 20);
    }

    /**
     * For a trainer, option "" means inherit and is labelled with the inherited value. Choosing it
     * removes the key from the draft.
     */
    private void choice(String key, int x, int y, int w, List<String> values, String prefix) {
        caption(tr(key), x, y, w);
        List<EditorChoiceMenu.Option> choices = new ArrayList<>();
        if (!world()) choices.add(new EditorChoiceMenu.Option("", inheritedText(tr(prefix + value(inherited, key))).getString()));
        for (String value : values) choices.add(new EditorChoiceMenu.Option(value, tr(prefix + value).getString()));
        // A trainer with no key in the draft selects "", and the world falls back to the inherited
        // value. Otherwise the draft value is selected.
        String selected = !draft.has(key) && !world() ? "" : value(draft.has(key) ? draft : inherited, key);
        Component label = Component.literal(choices.stream().filter(option -> option.id().equals(selected))
                .findFirst().map(EditorChoiceMenu.Option::label).orElse(""));
        int width = Math.min(w, menuWidth(choices));
        button(x, y + 19, width, label, () -> EditorChoiceMenu.openAt(this, font, x, y + 19, width, choices, selected, ew(), eh(), scale(), selection -> {
            if (selection.isEmpty()) draft.remove(key);
            else draft.addProperty(key, selection);
            build();
        }));
    }

    /**
     * The world gets a two-state switch that writes an explicit boolean; a trainer gets a
     * three-state menu of inherit, on and off.
     */
    private void flag(String key, int x, int y, int w) {
        caption(tr(key), x, y, w);
        boolean inheritedFlag = PhoneProfile.flag(inherited, key, false);
        boolean enabled = PhoneProfile.flag(draft, key, inheritedFlag);
        Component value = tr(enabled ? "on" : "off");
        if (!world() && !draft.has(key)) value = inheritedText(value);
        if (world()) {
            addRenderableWidget(DrmEditorUi.compactSwitchButton(x, y + 18,
                            Math.min(w, actionWidth(value) + 29), value, () -> enabled,
                            b -> {
                                draft.addProperty(key, !enabled);
                                build();
                            }))
                    .active = !blocked();
            return;
        }
        List<EditorChoiceMenu.Option> choices = List.of(
                new EditorChoiceMenu.Option("", inheritedText(tr(inheritedFlag ? "on" : "off")).getString()),
                new EditorChoiceMenu.Option("on", tr("on").getString()),
                new EditorChoiceMenu.Option("off", tr("off").getString()));
        // "" means the key is absent from the draft and the value is inherited.
        String selected = draft.has(key) ? enabled ? "on" : "off" : "";
        int width = Math.min(w, menuWidth(choices));
        button(x, y + 18, width, value, () -> EditorChoiceMenu.openAt(this, font, x, y + 18,
                width, choices, selected, ew(), eh(), scale(), option -> {
                    if (option.isEmpty()) draft.remove(key);
                    else draft.addProperty(key, "on".equals(option));
                    build();
                }));
    }

    /**
     * Widest label plus 28; 80 only if there are no options.
     */
    private int menuWidth(List<EditorChoiceMenu.Option> options) {
        return options.stream().mapToInt(option -> font.width(option.label()) + 28).max().orElse(80);
    }

    /**
     * Number fields for a trainer are read-only until overridden: they show the inherited value,
     * and the toggle copies that value into the draft or removes it again. Text fields remove
     * their key when blank and show the inherited text as a hint.
     */
    private void field(String key, int x, int y, int w, int limit, boolean number) {
        caption(tr(key), x, y, w);
        boolean override = number && !world();
        Component toggle = tr(draft.has(key) ? "inherit" : "override");
        // Numbers get 85 units with the toggle and 76 without; text fields with a limit of 48 or
        // less get 165, the rest 272, capped at the column width.
        int tw = actionWidth(toggle), inputWidth = number ? (override ? 85 : 76) : Math.min(w, limit <= 48 ? 165 : 272);
        EditBox input = DrmEditorUi.textField(font, x, y + 18, inputWidth, 18, tr(key));
        input.setMaxLength(limit);
        input.setValue(draft.has(key) ? value(draft, key) : number ? value(inherited, key) : "");
        if (!number && !world() && inherited.has(key)) {
            input.setHint(inheritedText(Component.literal(value(inherited, key))));
        }
        input.setResponder(text -> {
            // Numbers are stored as text even when blank, so an emptied number stays an override.
            if (!number && text.isBlank()) draft.remove(key);
            else draft.addProperty(key, text);
            refreshActions();
        });
        addRenderableWidget(input).active = !blocked() && (!override || draft.has(key));
        if (override) button(x + inputWidth + 6, y + 18, tw, toggle, () -> {
            if (draft.has(key)) draft.remove(key);
            else draft.add(key, inherited.get(key));
            build();
        });
    }

    private void callField(String key, int x, int y, int w) {
        caption(tr(key), x, y, w);
        String path = value(draft.has(key) ? draft : inherited, key);
        boolean builtin = "@default".equals(path);
        Component label = !path.isBlank() && !builtin ? Component.literal(path)
                : tr("default_dialogue");
        if (!draft.has(key) && !path.isBlank()) label = inheritedText(label);
        int editWidth = actionWidth(tr("edit")), newWidth = actionWidth(tr("new")),
                inheritWidth = actionWidth(tr("inherit")), defaultWidth = actionWidth(tr("default_dialogue"));
        // The path label takes what is left after the five controls and their gaps, capped at 220
        // units.
        int pathWidth = Math.min(220, w - 24 - editWidth - newWidth - inheritWidth - defaultWidth - 30);
        values.add(new ValueRow(label, x + 2, y + 24, pathWidth - 4, DrmEditorUi.mutedTextColor()));
        int controls = x + pathWidth + 6;
        addRenderableWidget(EditorControlUi.findButton(controls, y + 19, tr("pick_call"), button -> pick(key)))
                .active = !blocked();
        controls += 30;
        // Edit needs a real file path, so it is inactive for a blank path and for the built-in
        // marker.
        button(controls, y + 19, editWidth, tr("edit"), () -> editDialogue(key, path)).active = !blocked() && !path.isBlank() && !builtin;
        button(controls + editWidth + 6, y + 19, newWidth, tr("new"), () -> editDialogue(key, ""));
        button(controls + editWidth + newWidth + 12, y + 19, inheritWidth, tr("inherit"), () -> {
            draft.remove(key);
            build();
        }).active = !blocked() && draft.has(key);
        button(controls + editWidth + newWidth + inheritWidth + 18, y + 19, defaultWidth, tr("default_dialogue"), () -> {
            draft.addProperty(key, "@default");
            build();
        }).active = !blocked() && !path.isBlank() && !builtin;
    }

    /**
     * Opens the dialogue editor with this screen as its parent; the callback writes the resulting
     * path into the draft under this call key.
     */
    private void editDialogue(String key, String path) {
        minecraft.setScreen(new PhoneDialogueEditorScreen(
                this, path.isBlank() ? "create_new" : "use_default", path, false,
                value -> draft.addProperty(key, value)));
    }

    /**
     * Opens the picker modal and asks for the file list; while fileToken is non-empty the flyout
     * is told it is still loading.
     */
    private void pick(String key) {
        fileField = key;
        files.reset("");
        fileToken = UUID.randomUUID().toString();
        fileAt = System.currentTimeMillis();
        PhoneClient.request("policy_files", "", fileToken, "");
        build();
    }

    private void closeFiles() {
        fileField = "";
        fileToken = "";
        build();
    }

    private static Component inheritedText(Component value) {
        return tr("inherited", value);
    }

    private static String value(JsonObject data, String key) {
        return PhoneProfile.text(data, key);
    }

    /**
     * The action is also checked against blocked() at click time, since state can change between a
     * build and a click.
     */
    private Button button(int x, int y, int w, Component label, Runnable action) {
        Button widget = addRenderableWidget(DrmEditorUi.contentButton(x, y, w, 20, label,
                b -> { if (!blocked()) action.run(); }));
        widget.active = !blocked();
        return widget;
    }

    private void caption(Component label, int x, int y, int w) {
        captions.add(new Caption(label, x, y, w, 0xFFB8C2D0));
    }

    private void heading(Component label, int x, int y, int w) {
        captions.add(new Caption(label, x, y, w, 0xFF8DBBFF));
    }

    private void note(Component label, int x, int y, int w) {
        captions.add(new Caption(label, x, y, w, DrmEditorUi.mutedTextColor()));
    }

    /**
     * Replies whose token matches none of the pending requests are ignored, so late replies after
     * a timeout or a newer request have no effect.
     */
    void receive(JsonObject reply) {
        String token = value(reply, "token");
        String error = value(reply, "error");
        if (!fileToken.isEmpty() && fileToken.equals(token)) {
            fileToken = "";
            if (error.isEmpty()) {
                List<String> paths = new ArrayList<>();
                // File-list errors close the picker and show the error as the status.
                for (JsonElement item : reply.getAsJsonArray("paths")) paths.add(item.getAsString());
                files.paths(paths);
            } else {
                status = error;
                closeFiles();
            }
        } else if (!listToken.isEmpty() && listToken.equals(token)) {
            listToken = "";
            if (error.isEmpty()) {
                targets = reply.getAsJsonArray("targets");
                trainerRows.reset();
                // Page and page count come from the reply, so the pager follows whatever page the
                // server returned.
                page = reply.get("page").getAsInt();
                pages = reply.get("pages").getAsInt();
                rctCatalog = PhoneProfile.flag(reply, "rctCatalog", true);
                nativeCatalog = PhoneProfile.flag(reply, "nativeCatalog", true);
            } else {
                status = error;
            }
            // While the picker is open there is no rebuild; the new rows appear at the next
            // rebuild.
            if (!modal()) build();
        } else if (!editToken.isEmpty() && editToken.equals(token)) {
            editToken = "";
            if (error.isEmpty()) {
                target = PhoneProfile.object(reply, "target");
                // Deep copies keep edits to draft from changing saved or the reply object.
                draft = PhoneProfile.object(reply, "draft").deepCopy();
                saved = draft.deepCopy();
                inherited = PhoneProfile.object(reply, "inherited");
                revision = value(reply, "revision");
                worldIncoming = PhoneProfile.flag(reply, "incoming", true);
                loaded = true;
                // A successful save reply reloads the same fields as a get and additionally shows
                // the "saved" status.
                status = "policy_save".equals(value(reply, "action")) ? "saved" : "";
            } else {
                status = error;
            }
            build();
        }
    }

    @Override
    public void tick() {
        long now = System.currentTimeMillis();
        if (!blocked() && listToken.isEmpty() && !query.equals(submittedQuery)
                && now - queryChangedAt >= 280L) {
            restartSearch();
        }
        // Each pending request expires after 12 seconds; its token is cleared and the status
        // becomes "timeout".
        if (!editToken.isEmpty() && now - editAt > 12_000L) {
            editToken = "";
            status = "timeout";
            build();
        }
        if (!listToken.isEmpty() && now - listAt > 12_000L) {
            listToken = "";
            status = "timeout";
            if (!modal()) build();
        }
        if (!fileToken.isEmpty() && now - fileAt > 12_000L) {
            status = "timeout";
            closeFiles();
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xE010141A);
        float s = (float) scale();
        g.pose().pushPose();
        g.pose().scale(s, s, 1F);
        DrmEditorUi.mainPanel(g, 6, 6, ew() - 12, eh() - 12, 0xE8171D25);
        DrmEditorUi.topbarDivider(g, ew());
        Layout grid = layout();
        DrmEditorUi.panel(g, grid.left, 50, grid.listWidth, eh() - 62, 0xE8171D25);
        DrmEditorUi.panel(g, grid.form, 50, grid.formWidth, eh() - 62, 0xE8171D25);
        DrmEditorUi.horizontalDivider(g, grid.left + 12, 134, grid.listWidth - 24);
        DrmEditorUi.horizontalDivider(g, grid.form + 14, 134, grid.formWidth - 28);
        // Divider positions match the row groups that settings lays out for each tab.
        if (loaded && tab == 1) {
            for (int y : new int[]{187, 281, 375}) {
                DrmEditorUi.horizontalDivider(g, grid.form + 14, y, grid.formWidth - 28);
            }
        } else if (loaded && tab == 0 && !world()) {
            DrmEditorUi.horizontalDivider(g, grid.form + 14, 201, grid.formWidth - 28);
        }
        DrmEditorUi.drawFlowCaption(g, font, title.getVisualOrderText(), 230, 22, ew() - 350, false, 0xFFA7FF70);
        // Hover is disabled while blocked by passing -1 coordinates.
        trainerRows.draw(g, font, selectedRow(), blocked() ? -1 : (int) (mx / s), blocked() ? -1 : (int) (my / s));
        for (Caption c : captions) DrmLabelFlow.draw(g, font, c.text, c.x, c.y, c.width, c.color);
        for (ValueRow row : values) {
            boolean hovered = !blocked()
                    && mx / s >= row.x && mx / s < row.x + row.width
                    && my / s >= row.y && my / s < row.y + 12;
            DrmEditorUi.drawFlowCaption(g, font, row.text.getVisualOrderText(), row.x,
                    row.y, row.width, hovered, row.color);
        }
        // While an edit request is pending, the loading text takes the place of any status.
        if (!status.isEmpty() || !editToken.isEmpty()) {
            DrmLabelFlow.draw(g, font, tr("status." + (editToken.isEmpty() ? status : "loading")),
                    grid.form + 14, statusY, grid.formWidth - 28, 0xFF8DBBFF);
        }
        for (AbstractWidget widget : documentWidgets) {
            widget.render(g, modal() ? -1 : (int) (mx / s), modal() ? -1 : (int) (my / s), delta);
        }
        // The finally block always ends the flyout state, even if drawing the picker throws.
        if (modal()) {
            DrmEditorUi.beginFlyout(g, ew(), eh());
            try {
                files.render(g, (int) (mx / s), (int) (my / s), delta, !fileToken.isEmpty());
            } finally {
                EditorFlyoutUi.end(g);
            }
        }
        // Drawn last so an open choice menu sits on top of everything.
        EditorChoiceMenu.render(this, g);
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (EditorChoiceMenu.click(this, x, y, button)) return true;
        double px = x / scale(), py = y / scale();
        // The open picker takes every click.
        if (modal()) return files.mouseClicked(px, py, button);
        if (!blocked()) {
            if (trainerRows.click(px, py, button)) return true;
            int row = trainerRows.at(px, py);
            // A left click on a row selects that target.
            if (button == 0 && row >= 0) {
                selectRow(row);
                return true;
            }
        }
        return super.mouseClicked(px, py, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (EditorChoiceMenu.release(this)) return true;
        return modal() ? files.mouseReleased(x / scale(), y / scale(), button)
                : trainerRows.release(button) || super.mouseReleased(x / scale(), y / scale(), button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (EditorChoiceMenu.drag(this, y)) return true;
        double s = scale();
        return modal() ? files.mouseDragged(x / s, y / s, button, dx / s, dy / s)
                : trainerRows.drag(x / s, y / s, button)
                || super.mouseDragged(x / s, y / s, button, dx / s, dy / s);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (EditorChoiceMenu.wheel(this, vertical)) return true;
        return modal() ? files.mouseScrolled(x / scale(), y / scale(), horizontal, vertical)
                : !blocked() && trainerRows.wheel(x / scale(), y / scale(), vertical)
                        || super.mouseScrolled(x / scale(), y / scale(), horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (EditorChoiceMenu.key(this, key)) return true;
        if (modal()) {
            if (key == 256) {
                closeFiles();
                return true;
            }
            return files.keyPressed(key, scan, mods);
        }
        if (!blocked() && getFocused() == search && (key == 257 || key == 335)) {
            restartSearch();
            return true;
        }
        // Key 83 with modifier bit 2 calls applyDraft, which does nothing unless loaded, unblocked
        // and dirty.
        if (key == 83 && (mods & 2) != 0) {
            applyDraft();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char chr, int mods) {
        return EditorChoiceMenu.character(this)
                || (modal() ? files.charTyped(chr, mods) : super.charTyped(chr, mods));
    }

    @Override
    public void onClose() {
        if (!leave()) return;
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        if (!listToken.isEmpty()) {
            listToken = "";
            listAt = 0L;
        }
        EditorChoiceMenu.close(this);
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * render fills its own background, so the default backgrounds are suppressed.
     */
    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float delta) { }

    @Override
    public void renderTransparentBackground(GuiGraphics g) { }
}
