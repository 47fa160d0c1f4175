/*
 * Client screen that loads encounter presentation settings from the server as JSON, edits them,
 * and saves them back. The settings hold three groups (wild, rct, pvp), each with an enabled flag,
 * a default profile and per-key rules. Any change mutates fields and then calls init(), which
 * rebuilds every widget from those fields. The wild and rct groups get a filterable, scrollable
 * key list in which a clicked row edits one rule and checked rows feed batch edits; pending batch
 * edits must be applied or cancelled before the targets change. Load and save requests are matched
 * by request id and time out in tick(), and input passes through the choice menu, confirmation
 * flyout and file picker before the widgets.
 */
package net.pelrevel.cobblenpc.client;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.cobblenpc.EncounterPresentationSettings;
import net.pelrevel.cobblenpc.EncounterRuleBatch;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.lwjgl.glfw.GLFW;

final class EncounterPresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * Replaced wholesale on load or reset, so widgets that capture a group from it must be rebuilt
     * by init() afterwards.
     */
    private EncounterPresentationSettings data = new EncounterPresentationSettings();
    private final EditorHoverTextController hover = new EditorHoverTextController();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    /**
     * The active group is chosen by these two flags: neither set means wild (category 0), rct
     * means 1 and pvp means 2; switchGroup sets both together, so at most one is true.
     */
    private boolean rct;
    private boolean pvp;
    /**
     * Makes the first init() trigger exactly one load; later rebuilds skip it.
     */
    private boolean requested;
    /**
     * Save stays disabled until data came from a successful load or a reset.
     */
    private boolean ready;
    private boolean loading;
    private boolean saving;
    /**
     * Key of the rule edited in individual mode; empty means nothing is selected.
     */
    private String selected = "";
    private String query = "";
    private String newKey = "";
    private String status = "";
    private int listScroll;
    private int listHeight;
    /**
     * Checked keys are kept per list, so switching between wild and rct keeps each list's checks;
     * checked() also returns this set while pvp is active.
     */
    private final Set<String> wildChecked = new java.util.LinkedHashSet<>();
    private final Set<String> rctChecked = new java.util.LinkedHashSet<>();
    /**
     * The Mixed flags describe the current rules of the checked keys, while the Changed flags mark
     * unapplied batch edits that pendingBatch() reports.
     */
    private boolean batchMode;
    private boolean batchEnabled;
    private boolean batchEnabledMixed;
    private boolean batchProfileMixed;
    private boolean batchEnabledChanged;
    private boolean batchProfileChanged;
    private String batchProfile = "";
    private PolicyList ruleList;
    private Button previousButton;
    private Button nextButton;
    private Button bulkApply;
    private Button bulkCancel;
    /**
     * Row layout from updateRows(), with tops measured from the start of the list content, before
     * scrolling.
     */
    private final java.util.List<PolicyRow> policyRows = new java.util.ArrayList<>();
    private java.util.List<String> speciesKeys;
    private record PolicyRow(String key, int top, int height) {}
    private final Set<String> generations = new java.util.LinkedHashSet<>();
    private final Set<String> types = new java.util.LinkedHashSet<>();
    /**
     * Keys currently passing the search and filters, in display order; row index i in policyRows
     * matches index i here.
     */
    private java.util.List<String> listedKeys = java.util.List.of();
    /**
     * Receives the path chosen in the file picker; set by openPicker().
     */
    private java.util.function.Consumer<String> picked;
    private boolean picker;
    private final AddonJsonFileFlyout presentationFiles = new AddonJsonFileFlyout(this, key -> switch (key) {
        case "search_files" -> tr("search");
        case "empty_files" -> tr("empty");
        case "cancel" -> Component.translatable("screen.cobble_npc.common.cancel");
        default -> tr("choose");
    });
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private Button resetOverride;
    private long requestedAt;
    /**
     * A value of -1 means no request has been sent; responses are accepted only when their id
     * equals the stored one.
     */
    private long loadRequestId = -1L;
    private long saveRequestId = -1L;

    EncounterPresentationEditorScreen() {
        super(tr("title"));
    }

    /**
     * pvp is tested first, then rct, with wild as the fallback.
     */
    private EncounterPresentationSettings.Group group() {
        return pvp ? data.pvp : rct ? data.rct : data.wild;
    }

    private boolean modal() {
        return picker || confirmation.isOpen();
    }
    /**
     * While this is true, most widget actions and list input are ignored.
     */
    private boolean blocked() {
        return modal() || loading || saving || EditorChoiceMenu.active(this);
    }

    @Override
    protected void init() {
        // Widgets are rebuilt from scratch, and the cached widget references are cleared so that
        // scrollList() and updateBulkApply() never touch widgets from the previous build.
        clearWidgets();
        confirmation.bind(this, renderable -> addRenderableWidget(renderable));
        hover.clearRegions();
        ruleList = null;
        bulkCancel = null;
        bulkApply = null;
        nextButton = null;
        previousButton = null;
        resetOverride = null;
        DrmEditorUi.addNavigation(this, this::toolbar, () -> {});
        toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, Component.translatable("screen.cobble_npc.trainer.editors"),
            button -> DochiGameEditorClient.returnToLocalEditorSelectScreen());
        toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW,
            Component.translatable("screen.cobble_npc.trainer.create_new"), button -> reset());
        toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, Component.translatable("screen.cobble_npc.trainer.load"),
            button -> confirm("reload", this::load));
        toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, Component.translatable("screen.cobble_npc.trainer.save"),
            button -> save()).active = ready && !loading && !saving;
        // This toolbar slot is drawn disabled with an empty action.
        toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("singleton"), button -> { }).active = false;
        toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, Component.translatable("screen.cobble_npc.trainer.reset"),
            button -> reset());

        // Each category() call returns the right edge of its on/off switch, and the next category
        // starts 24 px further right.
        int x = 24;
        x = category(x, 0) + 24;
        x = category(x, 1) + 24;
        category(x, 2);

        // The pvp group has no key list; it shows only the global profile row further down.
        if (!pvp) {
            field(24, 106, 252, "search", query, value -> {
                query = value;
                listScroll = 0;
                updateRows();
            });
            addRenderableWidget(new SelectionCheckbox(24, 158, 148, tr("all_filtered"),
                () -> !listedKeys.isEmpty() && checked().containsAll(listedKeys), this::toggleFiltered));
            var deleteButton = button(180, 158, "delete_checked", this::deleteChecked);
            // Checked keys that have no rule yet, such as listed species, cannot be deleted, so
            // the button is active only if some checked key has a rule.
            deleteButton.active = checked().stream().anyMatch(group().rules::containsKey);

            // The list runs from y 184 down to listBottom(), which leaves more room at the bottom
            // for the rct key field.
            ruleList = addRenderableWidget(new PolicyList(24, 184, 252, listBottom() - 184));
            ruleList.setMessage(tr("entries_narration").copy()
                .append(Component.literal(" " + selected + ". "))
                .append(tr("checked_count", checked().size())));

            // Generation and type filters exist only for the wild species list.
            if (!rct) {
                x = speciesFilter(24, 132, 120, true);
                speciesFilter(x + 8, 132, 100, false);
            }
            // Called after ruleList exists so that scrollList() clamps against the list's real
            // height.
            updateRows();

            addRenderableWidget(DrmEditorUi.selectionButton(316, 104, 204, 20, tr("individual"), () -> !batchMode,
                button -> { if (!blocked()) { batchMode = false; init(); } }));
            addRenderableWidget(DrmEditorUi.selectionButton(528, 104, 220, 20, tr("checked_count", checked().size()), () -> batchMode,
                button -> { if (!blocked()) { batchMode = true; init(); } }));
            if (batchMode) addBatchWidgets();
            else if (!selected.isEmpty()) {
                int y = detailY();
                var enabled = this.addRenderableWidget(DrmEditorUi.compactSwitchButton(316, y, 240, tr("individual_enabled"),
                    () -> !group().rules.containsKey(selected) || group().rules.get(selected).enabled, button -> {
                        if (!blocked()) {
                            var rule = editableRule();
                            if (rule != null) { rule.enabled = !rule.enabled; init(); }
                        }
                    }));
                // Per-rule switching is disabled while the whole group is switched off.
                enabled.active = group().enabled;
                DrmEditorUi.addHoverRegion(hover, enabled, () -> tr("individual_enabled"), () -> tr("priority"));
                profileRow(316, y + 64, true);
                // Removing a rct rule also removes its row, since the rct list holds only rule
                // keys; so the key is unchecked and deselected. A wild species row stays listed
                // and stays selected.
                resetOverride = button(316, y + 100, "remove", () -> {
                    if (!canChangeTargets()) return;
                    confirm("remove_confirm", () -> { group().rules.remove(selected); if (rct) { checked().remove(selected); selected = ""; } refreshBatch(); init(); });
                });
                resetOverride.active = group().rules.containsKey(selected);
            }
            if (rct) {
                field(24, editorHeight() - 112, 170, "trainer_key", newKey, value -> newKey = value);
                button(202, editorHeight() - 113, "add", this::addRule);
            }
        }
        // Every group, pvp included, gets the group-wide default profile row.
        profileRow(316, globalY() + 42, false);

        if (!requested) { requested = true; load(); }
        // The picker is not one of the cleared widgets, so it is rebuilt to match the new screen
        // size.
        if (picker) rebuildPicker();
    }

    /**
     * Adds a dropdown that toggles values in the generation or type filter set and returns the
     * dropdown's right edge. The width is capped by the label; for example, a label 50 px wide
     * gives max(64, 78) = 78, then min(120, 78) = 78.
     */
    private int speciesFilter(int x, int y, int width, boolean generation) {
        var values = generation ? CobbleNpcSpeciesIndex.get().generations() : CobbleNpcSpeciesIndex.get().types();
        // This local `selected` is the generations or types set, not the selected rule key.
        var selected = generation ? generations : types;
        MutableComponent label = Component.translatable("screen.cobble_npc.trainer.filter." + (generation ? "generation_section" : "type_section"));
        width = Math.min(width, Math.max(64, font.width(label) + 28));
        this.addRenderableWidget(DrmEditorUi.choiceRow(x, y, width, 0, Component.empty(), label,
            button -> {
                java.util.ArrayList<EditorChoiceMenu.Option> options = new java.util.ArrayList<>();
                // The first option has a blank value and clears the whole filter set.
                options.add(new EditorChoiceMenu.Option("",
                    Component.translatable("screen.cobble_npc.appearance.filter.clear").getString()));
                for (String value : values) {
                    // Generation values are shown using only their digits in the translated text,
                    // and types use the cobblemon.type translation.
                    String text = generation
                        ? Component.translatable("screen.cobble_npc.appearance.filter.generation_value",
                            value.replaceAll("[^0-9]", "")).getString()
                        : Component.translatable("cobblemon.type." + value).getString();
                    options.add(new EditorChoiceMenu.Option(value,
                        (selected.contains(value) ? "\u2611 " : "\u2610 ") + text));
                }
                EditorChoiceMenu.open(this, font, options, "", editorWidth(), editorHeight(), scale(), choice -> {
                    if (!canChangeTargets()) return;
                    // A blank choice clears the set; any other choice is removed if present and
                    // added otherwise, so it toggles.
                    if (choice.isBlank()) selected.clear(); else if (!selected.remove(choice)) selected.add(choice);
                    listScroll = 0;
                    init();
                });
            }));
        return x + width;
    }

    /**
     * Adds the tab button and the enabled switch for group 0 (wild), 1 (rct) or 2 (pvp) and
     * returns the switch's right edge.
     */
    private int category(int x, int category) {
        var label = tr(category == 2 ? "pvp" : category == 1 ? "rct" : "wild");
        int width = Math.max(72, font.width(label) + 20);
        addRenderableWidget(DrmEditorUi.selectionButton(x, 64, width, 20, label,
            () -> category == (pvp ? 2 : rct ? 1 : 0), button -> {
                if (!blocked()) switchGroup(category);
            }));
        // The group object is captured at build time; since data can be replaced, this relies on
        // init() running after every replacement.
        var target = category == 2 ? data.pvp : category == 1 ? data.rct : data.wild;
        var toggle = this.addRenderableWidget(DrmEditorUi.compactSwitchButton(x + width + 8, 64, 90,
            tr(target.enabled ? "on" : "off"), () -> target.enabled, button -> {
                if (!blocked()) { target.enabled = !target.enabled; init(); }
            }));
        DrmEditorUi.addHoverRegion(hover, toggle, () -> label, () -> tr("priority"));
        return toggle.getX() + toggle.getWidth();
    }

    /**
     * Returns the selected rule and creates it on first edit. It returns null when nothing is
     * selected, or when the group already holds 2048 rules and the key is new, in which case it
     * sets a limit status. Existing rules stay editable at the cap.
     */
    private EncounterPresentationSettings.Rule editableRule() {
        if (selected.isEmpty()) return null;
        if (!group().rules.containsKey(selected) && group().rules.size() >= 2048) {
            status = tr("limit").getString(); return null;
        }
        return group().rules.computeIfAbsent(selected, key -> new EncounterPresentationSettings.Rule());
    }

    private Set<String> checked() { return rct ? rctChecked : wildChecked; }
    private boolean pendingBatch() { return batchEnabledChanged || batchProfileChanged; }
    // Pending batch edits must be applied or cancelled before the set of targets may change.
    private boolean canChangeTargets() {
        if (!pendingBatch()) return true;
        // Switching to batch view puts the pending edit and its apply and cancel buttons in front
        // of the user.
        batchMode = true;
        status = tr("batch_pending").getString();
        init();
        return false;
    }
    private void switchGroup(int value) {
        if (!canChangeTargets()) return;
        // Selection, search text, the new key and scroll are reset, and refreshBatch() recomputes
        // the batch summary from the new group's check set.
        rct = value == 1; pvp = value == 2; selected = ""; query = ""; newKey = ""; listScroll = 0;
        refreshBatch(); init();
    }

    /**
     * After confirmation, replaces all settings with a fresh object, clears both check sets and
     * marks the data ready so it can be saved without loading first.
     */
    private void reset() { if (!canChangeTargets()) return; confirm("reset_confirm", () -> { data = new EncounterPresentationSettings(); selected = ""; wildChecked.clear(); rctChecked.clear(); refreshBatch(); ready = true; init(); }); }
    /**
     * The action is handed to the confirmation flyout together with the title, message, apply
     * label and cancel label.
     */
    private void confirm(String key, Runnable action) { confirmation.open(tr("title"), tr(key), Component.translatable("screen.cobble_npc.common.apply"), Component.translatable("screen.cobble_npc.common.cancel"), action); }

    /**
     * Normalises newKey with EncounterPresentationSettings.key. For rct it must parse as a UUID,
     * and the canonical UUID string becomes the key; without rct a key with no namespace gets the
     * cobblemon: prefix. Any RuntimeException, including the one thrown when a full group (2048
     * rules) gets a new key, ends in the invalid_key status.
     */
    private void addRule() {
        if (!canChangeTargets()) return;
        try {
            String key = EncounterPresentationSettings.key(newKey);
            if (!rct && !key.contains(":")) key = "cobblemon:" + key;
            if (rct) key = UUID.fromString(key).toString();
            if (group().rules.size() >= 2048 && !group().rules.containsKey(key))
                throw new IllegalArgumentException();
            group().rules.computeIfAbsent(key, ignored -> new EncounterPresentationSettings.Rule());
            // The new or existing rule becomes the individually edited selection.
            selected = key; batchMode = false; status = "";
            init();
        } catch (RuntimeException invalid) { status = tr("invalid_key").getString(); }
    }

    /**
     * Builds a profile field plus choose and clear buttons. With individual true it edits the
     * selected rule's profile; otherwise it edits the group's default profile.
     */
    private void profileRow(int x, int y, boolean individual) {
        var rule = group().rules.get(selected);
        String value = individual ? (rule == null ? "" : rule.profile) : group().profile;
        // In individual mode the first keystroke creates the rule through editableRule().
        field(x, y, 240, "profile", value, changed -> setProfile(individual, changed));
        var choose = button(x + 248, y - 1, "choose", () -> {
            openPicker(path -> { setProfile(individual, path); init(); });
            // The list of files for the picker arrives later through receiveServerJsonList(),
            // which fills it only while the picker is open.
            DochiGameEditorNetwork.requestServerJsonList("cobble_npc:battle_presentation");
        });
        // Setting an empty profile makes the rule inherit the group profile, or resets the group's
        // own profile.
        button(choose.getX() + choose.getWidth() + 8, y - 1, individual ? "inherit" : "default", () -> { setProfile(individual, ""); init(); });
    }

    /**
     * The individual path can fail when the group is full; editableRule() then sets the status and
     * the value is dropped without a rebuild.
     */
    private void setProfile(boolean individual, String value) {
        if (!individual) group().profile = value;
        else {
            var rule = editableRule();
            if (rule != null) {
                rule.profile = value;
                // A rule now exists for the selection, so the remove button becomes usable without
                // a rebuild.
                if (resetOverride != null) resetOverride.active = true;
            }
        }
    }

    /**
     * Toolbar actions, including the navigation buttons that are built through this method, are
     * ignored while blocked and are refused while batch edits are pending.
     */
    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        return this.addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon,
                button -> { if (!blocked() && canChangeTargets()) action.onPress(button); }));
    }

    /**
     * Button width is the label width plus 20 px, with a minimum of 52 px.
     */
    private Button button(int x, int y, String key, Runnable action) {
        Component label = key.equals("choose") ? EditorControlUi.findLabel(tr(key)) : tr(key);
        return this.addRenderableWidget(DrmEditorUi.button(x, y, Math.max(52, font.width(label) + 20), 20, label,
                button -> { if (!blocked()) action.run(); }));
    }

    /**
     * Builds a text field of up to 240 characters and registers a hover help text under the key
     * with "_help" appended. setValue runs before setResponder, so filling in the initial value
     * does not call the change handler.
     */
    private EditBox field(int x, int y, int w, String key, String value, java.util.function.Consumer<String> changed) {
        EditBox field = DrmEditorUi.textField(font, x, y, w, 18, tr(key));
        field.setMaxLength(240);
        field.setValue(value); field.setHint(tr(key)); field.setResponder(changed);
        this.addRenderableWidget(field);
        DrmEditorUi.addHoverRegion(hover, field, () -> tr(key), () -> tr(key + "_help"));
        return field;
    }

    /**
     * The rct layout leaves 120 px at the bottom for the trainer key field and add button;
     * otherwise 44 px.
     */
    private int listBottom() { return editorHeight() - (rct ? 120 : 44); }
    /**
     * The detail panel moves down as the selected key wraps. One line gives max(166, 157) = 166,
     * and three lines give 146 + 33 = 179.
     */
    private int detailY() { return Math.max(166, 146 + font.split(Component.literal(selected), editorWidth() - 340).size() * 11); }
    /**
     * pvp has no detail panel, so the global section sits at 160; otherwise it is at least 350 and
     * below the detail widgets.
     */
    private int globalY() { return pvp ? 160 : Math.max(350, detailY() + 184); }

    /**
     * Builds the sorted, de-duplicated list of visible keys: rule keys, plus every selectable
     * species id for wild. rct keys are matched against the lower-cased query as a plain
     * substring. Wild keys show if the species index matches them; with no generation or type
     * filters, they also show on a case-insensitive substring match.
     */
    private java.util.List<String> filteredRules() {
        if (pvp) return java.util.List.of();
        var keys = new java.util.TreeSet<>(group().rules.keySet());
        if (!rct) {
            // The selectable species ids are computed once per screen instance and then reused.
            if (speciesKeys == null) speciesKeys = CobbleClientSpeciesAvailability.selectable().stream().map(value -> value.getResourceIdentifier().toString()).sorted().toList();
            keys.addAll(speciesKeys);
        }
        if (rct) return keys.stream().filter(k -> k.contains(query.toLowerCase(Locale.ROOT))).toList();
        var matched = CobbleNpcSpeciesIndex.get().findSpecies(query, generations, types, Integer.MAX_VALUE).stream()
            .map(CobbleNpcSpeciesIndex.Entry::id).collect(java.util.stream.Collectors.toSet());
        return keys.stream().filter(k -> matched.contains(k)
            || generations.isEmpty() && types.isEmpty() && k.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
    }

    /**
     * Lays out rows at least 24 px tall, 11 px per wrapped line plus 8, with 4 px gaps. For
     * example, rows of 1 and 3 lines give heights 24 and 41 and tops 0 and 28, and listHeight is
     * 69 once the trailing gap is dropped.
     */
    private void updateRows() {
        listedKeys = filteredRules();
        policyRows.clear();
        listHeight = 0;
        for (String key : listedKeys) {
            int height = Math.max(24, font.split(Component.literal(key), 210).size() * 11 + 8);
            policyRows.add(new PolicyRow(key, listHeight, height));
            listHeight += height + 4;
        }
        if (listHeight > 0) listHeight -= 4;
        // Re-clamps the scroll offset, since the list may have shrunk.
        scrollList(0);
    }

    /**
     * Moves the scroll by amount and clamps it to 0..listHeight-height. For example, with
     * listHeight 500, height 300 and scroll 180, an amount of 50 gives min(200, 230) = 200.
     */
    private void scrollList(int amount) {
        int height = ruleList == null ? listBottom() - 184 : ruleList.getHeight();
        listScroll = Math.max(0, Math.min(Math.max(0, listHeight - height), listScroll + amount));
        if (previousButton != null) previousButton.active = listScroll > 0;
        if (nextButton != null) nextButton.active = listScroll + height < listHeight;
    }

    /**
     * Unchecks every visible key if all of them are already checked; otherwise checks all of them.
     * Both cases switch to batch mode.
     */
    private void toggleFiltered() {
        if (!canChangeTargets()) return;
        if (!listedKeys.isEmpty() && checked().containsAll(listedKeys)) checked().removeAll(listedKeys); else checked().addAll(listedKeys);
        batchMode = true; refreshBatch(); init();
    }
    private void toggleChecked(String key) { if (!canChangeTargets()) return; if (!checked().remove(key)) checked().add(key); batchMode = true; refreshBatch(); init(); }
    /**
     * Discards pending batch edits and recomputes the summary from the checked keys; a key with no
     * rule counts as enabled with an empty profile. For example, 3 checked keys with 2 enabled
     * give batchEnabled false and mixed true; no checked keys give false, not mixed, and an empty
     * profile.
     */
    private void refreshBatch() {
        batchProfileChanged = false;
        batchEnabledChanged = false;
        long enabledCount = checked().stream()
                .filter(key -> !group().rules.containsKey(key) || group().rules.get(key).enabled)
                .count();
        batchEnabled = !checked().isEmpty() && enabledCount == checked().size();
        batchEnabledMixed = enabledCount > 0L && enabledCount < checked().size();
        var profiles = checked().stream()
                .map(key -> group().rules.containsKey(key) ? group().rules.get(key).profile : "")
                .distinct()
                .toList();
        batchProfileMixed = profiles.size() > 1;
        // When profiles differ, the shown batch profile is empty and the mixed hint is used
        // instead.
        batchProfile = profiles.size() == 1 ? profiles.getFirst() : "";
    }
    /**
     * These widgets change only the pending batch values; the rules are not touched until
     * applyBatch() runs.
     */
    private void addBatchWidgets() {
        int y = detailY();
        var toggle = this.addRenderableWidget(DrmEditorUi.compactSwitchButton(316, y, 260,
            tr(batchEnabledMixed && !batchEnabledChanged ? "batch_enabled_mixed" : "batch_enabled"),
            () -> batchEnabled, button -> {
                if (!blocked()) {
                    batchEnabled = !batchEnabled;
                    batchEnabledChanged = true;
                    // The label is updated in place rather than through init(), so the mixed label
                    // is replaced once the user commits a value.
                    button.setMessage(tr("batch_enabled"));
                    updateBulkApply();
                }
            }));
        toggle.active = !checked().isEmpty();
        var profile = field(316, y + 64, 240, "profile", batchProfile, value -> {
            batchProfile = value;
            batchProfileChanged = true;
            updateBulkApply();
        });
        profile.active = !checked().isEmpty();
        // The mixed hint shows only while the field is empty and unedited.
        if (batchProfileMixed && !batchProfileChanged) profile.setHint(tr("batch_mixed_profile"));
        var choose = button(564, y + 63, "choose", () -> {
            openPicker(path -> { batchProfile = path; batchProfileChanged = true; init(); });
            DochiGameEditorNetwork.requestServerJsonList("cobble_npc:battle_presentation");
        });
        choose.active = !checked().isEmpty();
        button(choose.getX() + choose.getWidth() + 8, y + 63, "inherit", () -> {
            batchProfile = "";
            batchProfileChanged = true;
            init();
        }).active = !checked().isEmpty();
        bulkApply = button(316, y + 100, "batch_apply", this::applyBatch);
        // Cancelling reloads the batch values from the rules and clears both Changed flags through
        // refreshBatch().
        bulkCancel = button(bulkApply.getX() + bulkApply.getWidth() + 8, y + 100, "batch_cancel", () -> {
            refreshBatch();
            status = "";
            init();
        });
        updateBulkApply();
    }
    /**
     * Apply needs at least one checked key and a pending edit; cancel needs only a pending edit.
     */
    private void updateBulkApply() {
        if (bulkApply != null) bulkApply.active = !checked().isEmpty() && pendingBatch();
        if (bulkCancel != null) bulkCancel.active = pendingBatch();
    }
    /**
     * Passes null for any value the user did not change, so EncounterRuleBatch.apply gets no value
     * for it. An IllegalArgumentException whose message is "limit" is shown as the limit status,
     * and any other as invalid_profile; in both cases the pending edits remain.
     */
    private void applyBatch() {
        try {
            EncounterRuleBatch.apply(group(), checked(),
                batchEnabledChanged ? batchEnabled : null,
                batchProfileChanged ? batchProfile : null);
            status = tr("batch_applied", checked().size()).getString();
            refreshBatch();
            init();
        } catch (IllegalArgumentException invalid) {
            status = tr("limit".equals(invalid.getMessage()) ? "limit" : "invalid_profile").getString();
        }
    }
    private void deleteChecked() {
        if (!canChangeTargets()) return;
        // Snapshots the checked keys when the dialog opens, so the confirmed action deletes
        // exactly the keys that were confirmed.
        var targets = java.util.Set.copyOf(checked());
        confirm("delete_checked_confirm", () -> {
            targets.forEach(group().rules::remove);
            // Deleted rct keys lose their rows, so they are unchecked and deselected; wild species
            // rows remain, so their checks are kept.
            if (rct) {
                checked().removeAll(targets);
                if (targets.contains(selected)) selected = "";
            }
            refreshBatch();
            init();
        });
    }

    /**
     * Draws a checkbox and label whose checked state is read from the supplier on every frame;
     * clicks are ignored while the screen is blocked.
     */
    private final class SelectionCheckbox extends Button {
        private final java.util.function.BooleanSupplier checked;
        SelectionCheckbox(int x, int y, int width, Component label,
                java.util.function.BooleanSupplier checked, Runnable action) {
            super(x, y, width, 20, label, button -> {
                if (!EncounterPresentationEditorScreen.this.blocked()) action.run();
            }, DEFAULT_NARRATION);
            this.checked = checked;
        }

        @Override
        protected void renderWidget(net.minecraft.client.gui.GuiGraphics context, int mx, int my, float delta) {
            DrmEditorUi.checkbox(context, getX(), getY() + 4, 12, 12, checked.getAsBoolean());
            DrmEditorUi.drawRowLabel(context, font, getMessage(), getX() + 20, getY(), getWidth() - 20,
                getHeight(), DrmEditorUi.textColor());
            if (isFocused()) context.renderOutline(getX() - 2, getY(), getWidth() + 4, getHeight(), 0xFF8DBBFF);
        }
    }

    /**
     * Uses a Button as a custom scrolling list of policyRows. Its press action is empty and
     * mouseClicked handles input; the right 12 px are left for the scrollbar.
     */
    private final class PolicyList extends Button {
        private boolean draggingBar; private double barGrab;
        PolicyList(int x, int y, int width, int height) { super(x, y, width, height, tr("entries_narration"), button -> { }, DEFAULT_NARRATION); }

        /**
         * The thumb is proportional to the visible share, between 18 px and the full height. For
         * example, height 300 and listHeight 900 give 300*300/900 = 100.
         */
        private int barHeight() { return Math.min(getHeight(), Math.max(18, getHeight() * getHeight() / Math.max(1, listHeight))); }
        /**
         * Maps the scroll offset onto the thumb's travel. For example, with height 300, listHeight
         * 900 and scroll 300, the offset is 200*300/600 = 100 px below the top.
         */
        private int barY() { return getY() + (int) Math.round((double) ((getHeight() - barHeight()) * listScroll) / Math.max(1, listHeight - getHeight())); }

        @Override
        protected void renderWidget(net.minecraft.client.gui.GuiGraphics context, int mx, int my, float delta) {
            // Rows are clipped to the list area, and the finally block ends clipping even if
            // drawing throws.
            DrmEditorUi.enableScissor(context, scale(), getX(), getY(), getX() + getWidth(), getY() + getHeight());
            try {
                for (var row : policyRows) {
                int y = getY() + row.top() - listScroll;
                // Rows that are entirely above or below the visible area are skipped.
                if (y + row.height() <= getY() || y >= getY() + getHeight()) continue;
                // Hover is tested only against the visible part of a partly clipped row, and never
                // while the screen is blocked.
                boolean hovered = !blocked() && mx >= getX() && mx < getX() + getWidth() - 12
                    && my >= Math.max(getY(), y) && my < Math.min(getY() + getHeight(), y + row.height());
                DrmEditorUi.listCard(context, getX(), y, getWidth() - 12, row.height(),
                    row.key().equals(selected) || checked().contains(row.key()), hovered);
                DrmEditorUi.checkbox(context, getX() + 4, y + (row.height() - 12) / 2, 12, 12,
                    checked().contains(row.key()));
                var lines = font.split(Component.literal(row.key()), 210);
                for (int i = 0; i < lines.size(); i++) DrmEditorUi.drawText(context, font, lines.get(i),
                    getX() + 26, y + 4 + i * 11, DrmEditorUi.textColor());
                }
            } finally {
                DrmEditorUi.disableScissor(context);
            }
            DrmEditorUi.verticalDivider(context, getX() + 21, getY(), getHeight());
            if (listHeight > getHeight()) DrmEditorUi.scrollbar(context, getX() + getWidth() - 8, getY(), 6, getHeight(), barY(), barHeight(), draggingBar, draggingBar);
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
            // The open choice menu gets the click before the list does.
            if (EditorChoiceMenu.click(EncounterPresentationEditorScreen.this, x, y, button)) return true;
            if (blocked() || button != 0 || !isMouseOver(x, y)) return false;
            // A press in the right 10 px starts a thumb drag when the content overflows. Pressing
            // on the thumb keeps the grab offset; pressing elsewhere centres the thumb on the
            // pointer.
            if (x >= getX() + getWidth() - 10 && listHeight > getHeight()) {
                draggingBar = true;
                barGrab = y >= barY() && y < barY() + barHeight() ? y - barY() : barHeight() / 2.0;
                dragBar(y);
                return true;
            }
            for (var row : policyRows) if (y >= getY() + row.top() - listScroll && y < getY() + row.top() - listScroll + row.height()) {
                // The left 22 px column, up to the divider, toggles the check; the rest of the row
                // selects the key for individual editing.
                if (x < getX() + 22) toggleChecked(row.key()); else { selected = row.key(); batchMode = false; init(); }
                return true;
            }
            // Clicks on gaps between rows are consumed as well.
            return true;
        }

        /**
         * Inverts barY(): the pointer position minus the grab offset is scaled from thumb travel
         * to content scroll.
         */
        private void dragBar(double y) {
            int target = (int) Math.round((y - getY() - barGrab) * Math.max(0, listHeight - getHeight()) / Math.max(1, getHeight() - barHeight()));
            scrollList(target - listScroll);
        }
        @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { if (draggingBar && !blocked()) { dragBar(y); return true; } return false; }
        /**
         * Reports the release as handled only if it ended a drag.
         */
        @Override public boolean mouseReleased(double x, double y, int button) { boolean was = draggingBar; draggingBar = false; return was; }
        @Override
        public boolean keyPressed(int key, int scan, int modifiers) {
            if (EditorChoiceMenu.key(EncounterPresentationEditorScreen.this, key)) return true;
            if (blocked()) return false;
            // Space toggles the check on the selected row. Focus goes to ruleList, which is the
            // new list created by init().
            if (key == GLFW.GLFW_KEY_SPACE && !selected.isEmpty()) { toggleChecked(selected); EncounterPresentationEditorScreen.this.setFocused(ruleList); return true; }
            if ((key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) && !policyRows.isEmpty()) {
                // When the selection is not listed, indexOf gives -1 and the index starts at 0, so
                // Down picks the second row and Up the first.
                int index = Math.max(0, listedKeys.indexOf(selected));
                index = Math.max(0, Math.min(policyRows.size() - 1, index + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
                var row = policyRows.get(index);
                selected = row.key();
                batchMode = false;
                // Adjusts the scroll just enough to bring the new row fully into view, above or
                // below.
                if (row.top() < listScroll) listScroll = row.top();
                if (row.top() + row.height() > listScroll + getHeight()) listScroll = row.top() + row.height() - getHeight();
                init();
                EncounterPresentationEditorScreen.this.setFocused(ruleList);
                return true;
            }
            return super.keyPressed(key, scan, modifiers);
        }
    }

    /**
     * Stores the request id so that only the matching response is accepted, and the start time for
     * the timeout in tick().
     */
    private void load() {
        if (!canChangeTargets()) return;
        loading = true;
        requestedAt = System.currentTimeMillis();
        status = tr("loading").getString();
        loadRequestId = DochiGameEditorNetwork.requestServerJsonLoad(
                "cobble_npc:encounter_presentations", "settings.json");
    }
    private void save() {
        if (!canChangeTargets()) return;
        try {
            // If serialization throws, no request is sent and saving stays false.
            String json = data.toJson();
            saving = true;
            requestedAt = System.currentTimeMillis();
            status = tr("saving").getString();
            saveRequestId = DochiGameEditorNetwork.saveServerJson(
                "cobble_npc:encounter_presentations", "settings.json", json);
        }
        catch (RuntimeException invalid) { status = tr("invalid_profile").getString(); }
    }
    /**
     * On a parse failure the previous data and ready flag are kept; in both cases loading ends and
     * the screen is rebuilt. The check sets are cleared because their keys may not exist in the
     * new data.
     */
    private void applyServerData(String json) {
        try {
            data = EncounterPresentationSettings.fromJson(json);
            wildChecked.clear();
            rctChecked.clear();
            refreshBatch();
            ready = true;
            status = tr("loaded").getString();
        } catch (RuntimeException invalid) {
            status = tr("invalid_profile").getString();
        }
        loading = false;
        init();
    }

    @Override
    public void receiveServerJsonLoadResult(long id, String kind, String path, boolean success, String json, String message) {
        // Responses of another kind, with a stale id, or arriving after the timeout has cleared
        // loading are ignored.
        if (!kind.equals("cobble_npc:encounter_presentations") || !loading || id != loadRequestId) return;
        if (success) applyServerData(json);
        else {
            loading = false;
            status = tr("load_failed", message).getString();
            init();
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long id, String kind, String path, boolean success, String message) {
        // Uses the same rule as load: the save result must match the pending request id.
        if (!kind.equals("cobble_npc:encounter_presentations") || !saving || id != saveRequestId) return;
        saving = false;
        // The server message is passed as a translation argument for both the saved and
        // save_failed texts.
        status = tr(success ? "saved" : "save_failed", message).getString();
        init();
    }

    @Override public void receiveServerJsonList(String kind, java.util.List<String> entries) {
        if (picker && kind.equals("cobble_npc:battle_presentation")) presentationFiles.paths(entries);
    }
    /**
     * Stores the callback and opens the file picker, which the modal checks then route input to.
     */
    private void openPicker(java.util.function.Consumer<String> action) { picker = true; picked = action; presentationFiles.reset(""); rebuildPicker(); }
    private void rebuildPicker() {
        presentationFiles.folderRoot("battle_presentations");
        presentationFiles.build(font, editorWidth(), editorHeight(), false, tr("choose"), tr("picker_help"), tr("choose"),
            value -> { closePicker(); picked.accept(value); },
            this::closePicker, renderable -> { });
    }
    /**
     * Clears focus and dragging so no widget keeps input state from before the picker.
     */
    private void closePicker() { picker = false; setFocused(null); setDragging(false); }

    @Override
    public void tick() {
        // After 10 seconds without a matching response, both request flags are cleared, so a late
        // response is then dropped by the id and flag checks.
        if ((loading || saving) && System.currentTimeMillis() - requestedAt > 10_000L) {
            loading = false;
            saving = false;
            status = tr("timeout").getString();
            init();
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Label regions are reset on every frame before line() registers the new ones.
        labelRegions.beginFrame();
        // Everything is drawn in scaled editor space, and the mouse is converted into that space.
        double scale = scale(); int mx = (int) (mouseX / scale), my = (int) (mouseY / scale);
        context.pose().pushPose(); context.pose().scale((float) scale, (float) scale, 1.0F);
        DrmEditorUi.backdrop(context, editorWidth(), editorHeight(), 0xE010141A);
        DrmEditorUi.mainPanel(context, 6, 6, editorWidth() - 12, editorHeight() - 12, 0xE8171D25);
        DrmEditorUi.topbarDivider(context, editorWidth());
        line(context, title, 248, 22, editorWidth() - 272);
        DrmEditorUi.horizontalDivider(context, 24, 92, editorWidth() - 48);
        DrmEditorUi.verticalDivider(context, 292, 96, editorHeight() - 150);
        if (!pvp) {
            line(context, batchMode ? tr("checked_count", checked().size()) : selected.isEmpty()
                ? tr("select_rule") : Component.literal(selected), 316, 136, editorWidth() - 340);
            if (batchMode || !selected.isEmpty()) {
                line(context, tr("profile"), 316, detailY() + 46, 240);
                if (batchMode) line(context, tr((batchEnabledMixed && !batchEnabledChanged)
                    || (batchProfileMixed && !batchProfileChanged)
                    ? "batch_mixed_help" : "batch_help"),
                    316, detailY() + 26, editorWidth() - 340);
            }
            if (rct) line(context, tr("trainer_key"), 24, editorHeight() - 132, 252);
            line(context, tr("checked_count", checked().size()), 24, editorHeight() - 30, 252);
        }
        DrmEditorUi.horizontalDivider(context, 316, globalY() - 18, editorWidth() - 340);
        section(context, tr("global"), 316, globalY(), editorWidth() - 340);
        line(context, tr("profile"), 316, globalY() + 24, 240);
        line(context, tr(pvp ? "pvp_help" : "priority"), 316, globalY() + 82,
            Math.min(560, editorWidth() - 344));
        line(context, Component.literal(status), 316, editorHeight() - 30, editorWidth() - 340);
        // While a modal is open, widgets get -1 coordinates so they show no hover state.
        super.render(context, modal() ? -1 : mx, modal() ? -1 : my, delta);
        DrmEditorUi.renderHover(hover, context, font, mx, my, editorWidth(), editorHeight(), blocked());
        // The picker or confirmation flyout is drawn over the widgets, and the choice menu is
        // drawn last, before the pose push is undone.
        if (modal()) {
            DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
            try {
                if (picker)
                    presentationFiles.render(context, mx, my, delta, false);
                else
                    confirmation.render(context, font, editorWidth(), editorHeight(), mx, my);
            } finally { EditorFlyoutUi.end(context); }
        }
        EditorChoiceMenu.render(this, context); context.pose().popPose();
    }
    /**
     * Draws a section title and a divider after it, but only if the divider would still fit in the
     * width.
     */
    private void section(GuiGraphics context, Component text, int x, int y, int width) { DrmEditorUi.drawText(context, font, text, x, y, 0xFFA7FF70); int start = x + font.width(text) + 10; if (start < x + width) DrmEditorUi.horizontalDivider(context, start, y + 5, x + width - start); }
    private void line(GuiGraphics context, Component text, int x, int y, int width) { labelRegions.draw(context, font, text, x, y, width, 30, DrmEditorUi.textColor()); }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (EditorChoiceMenu.click(this, x, y, button)) return true;
        x /= scale(); y /= scale(); if (confirmation.isOpen()) return confirmation.mouseClicked(x, y, button, editorWidth(), editorHeight());
        if (picker) return presentationFiles.mouseClicked(x, y, button);
        if (!blocked() && labelRegions.click(x, y, button)) return true;
        return loading || saving || super.mouseClicked(x, y, button);
    }
    @Override public boolean mouseReleased(double x, double y, int button) {
        if (EditorChoiceMenu.release(this)) return true;
        // An open confirmation consumes every release.
        if (confirmation.isOpen()) { confirmation.release(button); return true; }
        if (picker) return presentationFiles.mouseReleased(x / scale(), y / scale(), button);
        if (labelRegions.release(button)) return true;
        return modal() || super.mouseReleased(x / scale(), y / scale(), button);
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (EditorChoiceMenu.drag(this, y)) return true;
        if (confirmation.isOpen()) { confirmation.drag(x / scale(), y / scale(), button); return true; }
        double mx = x / scale(), my = y / scale();
        if (picker) return presentationFiles.mouseDragged(mx, my, button, dx / scale(), dy / scale());
        if (labelRegions.drag(mx, my, button)) return true;
        return modal() || super.mouseDragged(mx, my, button, dx / scale(), dy / scale());
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (EditorChoiceMenu.wheel(this, vertical)) return true;
        if (confirmation.isOpen()) { confirmation.wheel(x / scale(), y / scale(), vertical); return true; }
        if (picker) return presentationFiles.mouseScrolled(x / scale(), y / scale(), horizontal, vertical);
        if (labelRegions.wheel(x / scale(), y / scale(), vertical)) return true;
        if (blocked()) return true;
        // One wheel step scrolls the list 36 px, and a negative vertical value scrolls down; for
        // example, -1 gives +36.
        if (ruleList != null && ruleList.isMouseOver(x / scale(), y / scale())) { scrollList((int) Math.round(-vertical * 36.0)); return true; }
        return super.mouseScrolled(x / scale(), y / scale(), horizontal, vertical);
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (EditorChoiceMenu.key(this, key)) return true;
        if (confirmation.isOpen()) return confirmation.keyPressed(key, scan, modifiers);
        // Escape closes the picker; every other key goes to the picker while it is open.
        if (picker) { if (key == GLFW.GLFW_KEY_ESCAPE) { closePicker(); return true; } return presentationFiles.keyPressed(key, scan, modifiers); }
        // Keys are swallowed while a request is in flight, and that includes Escape, which would
        // otherwise reach onClose().
        return loading || saving || super.keyPressed(key, scan, modifiers);
    }
    @Override public boolean charTyped(char chr, int modifiers) {
        if (EditorChoiceMenu.character(this)) return true;
        if (picker) return presentationFiles.charTyped(chr, modifiers);
        return blocked() || super.charTyped(chr, modifiers);
    }
    @Override
    public void onClose() {
        if (!blocked() && canChangeTargets()) {
            DochiGameEditorClient.returnToLocalEditorSelectScreen();
        }
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Both background hooks draw nothing, because render() draws its own backdrop and panel.
     */
    @Override public void renderBackground(GuiGraphics context, int mx, int my, float delta) { }
    @Override public void renderTransparentBackground(GuiGraphics context) { }
    /**
     * Widget coordinates are in editor units; these helpers convert the window size using the
     * viewport's render scale.
     */
    private double scale() { return AddonEditorViewport.renderScale(width, height); }
    private int editorWidth() { return AddonEditorViewport.editorWidth(width, scale()); }
    private int editorHeight() { return AddonEditorViewport.editorHeight(height, scale()); }

    /**
     * Adds the screen's translation prefix to every key and passes the formatting arguments
     * through.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.cobble_npc.encounter_presentation." + key, args);
    }
}
