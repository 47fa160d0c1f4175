/*
 * Client screen that edits one spawner block at a fixed position. It shows a page of candidate
 * sources (clones or soul stones) sent by the server, lets the player pick one and register it,
 * and edits a draft copy of the spawner settings that is sent back only on save. Server payloads
 * arrive through receive, which replaces the source page and the saved settings and then rebuilds
 * all widgets through init. Most user actions call collectSettingsFields first, so typed field
 * text reaches the draft before init throws the old fields away. Every widget passes through
 * track, which sorts it into a base list or a modal list so an open flyout can disable and
 * overdraw the base.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.pelrevel.cobblenpc.clone.CobbleCloneKind;
import net.pelrevel.cobblenpc.clone.CobbleCloneSourceSummary;
import net.pelrevel.cobblenpc.clone.CobbleCloneSummary;
import net.pelrevel.cobblenpc.clone.CobbleSpawnerSourceRef;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerNetworking;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerParticleType;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerRedstoneGate;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerSettings;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerSpawnMode;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Keeps two settings copies: savedSettings mirrors the last server payload, and draftSettings
 * holds the player's unsaved edits. The status panels read savedSettings and the editors read
 * draftSettings.
 */
public final class CobbleCloneSpawnerScreen extends Screen {
    /**
     * Row height in editor units, used to work out how many rows fit in the list area.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Number of sources asked for per request and the step for pageOffset. For example, offset 40
     * with 45 sources in total shows page 3 of 3.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Stored as an immutable copy, so the position that isTarget checks and that payloads carry
     * cannot change after construction.
     */
    private final BlockPos pos;
    /**
     * Holds only the page last received from the server. filtered() narrows it further on the
     * client.
     */
    private final List<CobbleCloneSourceSummary> sources = new ArrayList<>();
    /**
     * Widgets built while no flyout is being added. init deactivates them while a modal is open,
     * and renderBase draws them.
     */
    private final List<AbstractWidget> baseWidgets = new ArrayList<>();
    /**
     * Widgets built while addingModalWidgets is set. Only these get clicks while a modal is open.
     */
    private final List<AbstractWidget> modalWidgets = new ArrayList<>();
    /**
     * Owns the editable target-condition group. collectSettingsFields copies its result into the
     * draft, so the panel must be reseeded whenever the draft is replaced from elsewhere.
     */
    private final SpawnerTargetConditionPanel conditionPanel =
            new SpawnerTargetConditionPanel(CobbleSpawnerSettings.DEFAULT.targetConditions());
    /**
     * Null when the server payload has no Source entry or that entry fails to parse.
     */
    private CobbleSpawnerSourceRef currentSource;
    private CobbleSpawnerSettings savedSettings = CobbleSpawnerSettings.DEFAULT;
    private CobbleSpawnerSettings draftSettings = CobbleSpawnerSettings.DEFAULT;
    /**
     * False until the first payload arrives, so the first load always replaces the draft even
     * though it still equals the default.
     */
    private boolean settingsReceived;
    /**
     * Number of spawned entities the server reports as active. It decides the active, waiting or
     * disabled state text.
     */
    private int activeCount;
    /**
     * Passed to the condition panel when it renders; it comes from the server's TargetPresent
     * flag.
     */
    private boolean targetPresent;
    /**
     * A translation key from the server. When blank, the source inspector shows the reason.none
     * text.
     */
    private String lastReason = "";
    /**
     * Shown at the bottom of the base view when not blank. Local actions set it, and server
     * replies overwrite it only when they carry a message key.
     */
    private String status = "";
    private final DrmLabelList sourceLabels = new DrmLabelList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private SourceTab sourceTab = SourceTab.CLONES;
    private KindFilter kindFilter = KindFilter.ALL;
    private String searchQuery = "";
    /**
     * stableKey of the selected source. An empty string means nothing is selected.
     */
    private String selectedKey = "";
    private int scroll;
    /**
     * Index of the first source on the current page. It is never negative because changePage and
     * receive clamp it at zero.
     */
    private int pageOffset;
    private int totalSources;
    /**
     * Search countdown in ticks: -1 is idle, 5 is set on each keystroke, and tick sends the
     * request when it reaches zero.
     */
    private int searchDebounceTicks = -1;
    /**
     * While true, track puts new widgets into modalWidgets instead of baseWidgets.
     */
    private boolean addingModalWidgets;
    private Modal modal = Modal.NONE;
    private InspectorTab inspectorTab = InspectorTab.SOURCE;
    /**
     * Text fields are recreated on every init and are null while their tab is not built.
     * collectSettingsFields checks cooldownField to tell whether the spawn fields exist.
     */
    private EditBox searchField;
    private EditBox maxActiveField;
    private EditBox waveSizeField;
    private EditBox cooldownField;
    private EditBox targetRadiusField;
    private EditBox spawnRadiusField;
    private EditBox offsetXField;
    private EditBox offsetYField;
    private EditBox offsetZField;

    public CobbleCloneSpawnerScreen(BlockPos pos) {
        super(Component.translatable("screen.cobble_npc.spawner.title"));
        // The title is a translation key, resolved when it is drawn.
        this.pos = pos.immutable();
    }

    /**
     * Lets the caller send a payload only to the screen opened for the same block position.
     */
    public boolean isTarget(BlockPos value) {
        return pos.equals(value);
    }

    /**
     * Applies a server snapshot. It replaces the source page, the paging totals, the current
     * source, the saved settings and the status fields, then rebuilds the widgets. If the search
     * field had focus, focus goes back to it.
     */
    public void receive(CobbleSpawnerNetworking.OpenPayload payload) {
        sources.clear();
        // Entries that are not compound tags are not returned by this typed getList, so only
        // compound entries are parsed.
        ListTag entries = payload.data().getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            // An entry that throws while parsing is skipped, so one bad entry does not drop the
            // whole page.
            try {
                sources.add(CobbleCloneSourceSummary.fromNbt(entries.getCompound(i)));
            } catch (RuntimeException ignored) {
            }
        }
        // Offset and Total are clamped to zero or more. Missing keys read as 0, which gives page 0
        // of 1.
        pageOffset = Math.max(0, payload.data().getInt("Offset"));
        totalSources = Math.max(0, payload.data().getInt("Total"));
        // A received page cancels any search countdown still running, so no extra request follows
        // it.
        searchDebounceTicks = -1;
        try {
            // The Source compound is optional. A parse failure from an IllegalArgumentException
            // leaves the spawner shown as unassigned.
            currentSource = payload.data().contains("Source")
                    ? CobbleSpawnerSourceRef.fromNbt(payload.data().getCompound("Source")) : null;
        } catch (IllegalArgumentException ignored) {
            currentSource = null;
        }
        // The old saved settings are kept so the code can tell below whether the draft had unsaved
        // edits.
        CobbleSpawnerSettings previousSaved = savedSettings;
        // Live field text is folded into the draft first. Without this, edits typed but not yet
        // collected would look equal to previousSaved and be overwritten by the server copy.
        collectSettingsFields();
        // Prefers a nested Settings compound. Otherwise the settings are read from the top-level
        // payload data.
        savedSettings = payload.data().contains("Settings")
                ? CobbleSpawnerSettings.fromNbt(payload.data().getCompound("Settings"))
                : CobbleSpawnerSettings.fromNbt(payload.data());
        // The draft follows the server on first load or while it has no unsaved edits.
        if (!settingsReceived || draftSettings.equals(previousSaved)) {
            // The condition panel is reseeded together with the draft. Otherwise the next
            // collectSettingsFields would write the panel's old group back over the server
            // conditions.
            draftSettings = savedSettings;
            conditionPanel.setGroup(draftSettings.targetConditions());
        }
        settingsReceived = true;
        // Prefers the ActiveCount number. Without it, the boolean Active maps to a count of 1 or
        // 0.
        activeCount = payload.data().contains("ActiveCount") ? payload.data().getInt("ActiveCount")
                : payload.data().getBoolean("Active") ? 1 : 0;
        targetPresent = payload.data().getBoolean("TargetPresent");
        lastReason = payload.data().getString("LastReason");
        // A blank message key leaves the current status text in place.
        if (!payload.messageKey().isBlank()) {
            status = translated(payload.messageKey(), payload.detail());
        }
        // A successful reply closes any open flyout. A failed one keeps it open so the player can
        // choose again.
        if (payload.success()) {
            modal = Modal.NONE;
        }
        // Focus is captured here because init clears focus and creates a new search field.
        // Restoring it lets typing continue across page refreshes.
        boolean searchFocused = searchField != null && getFocused() == searchField;
        // Clears the selection if the selected source is not on the new page or does not pass the
        // current filters.
        normalizeSelection();
        init();
        if (searchFocused && searchField != null) {
            setFocused(searchField);
        }
    }

    /**
     * Rebuilds every widget from the current state. It clears the old ones, resets both widget
     * lists and nulls the field references, then builds the topbar, filters, search, rows and
     * inspector. A flyout is added last, so its widgets go to modalWidgets and sit above the base
     * widgets.
     */
    @Override
    protected void init() {
        clearWidgets();
        setFocused(null);
        baseWidgets.clear();
        modalWidgets.clear();
        addingModalWidgets = false;
        // Nulling all field references means a tab that does not recreate a field cannot leave a
        // stale, detached field for collectSettingsFields to read.
        spawnRadiusField = targetRadiusField = cooldownField = waveSizeField = maxActiveField = searchField =
                offsetZField = offsetYField = offsetXField = null;
        addTopbar();
        addFilters();
        addSearch();
        addRows();
        addInspector();
        if (modal != Modal.NONE) {
            // The finally block resets the flag even if a flyout builder throws, so later widgets
            // are never filed as modal by mistake.
            addingModalWidgets = true;
            try {
                switch (modal) {
                    case SPAWN_MODE -> addSpawnModeFlyout();
                    case REDSTONE_GATE -> addRedstoneGateFlyout();
                    case PARTICLE_TYPE -> addParticleTypeFlyout();
                    default -> {
                    }
                }
            } finally {
                addingModalWidgets = false;
            }
            // Base widgets stay visible but inactive while a flyout is open. Clicks are also
            // routed only to modalWidgets in mouseClicked.
            baseWidgets.forEach(widget -> widget.active = false);
        }
    }

    @Override
    protected void setInitialFocus() {
        // Initial focus goes to the search field only when no flyout is open, so typing starts in
        // the search box.
        if (modal == Modal.NONE && searchField != null) {
            setInitialFocus(searchField);
        }
    }

    /**
     * Builds the toolbar. The shared navigation gets collectSettingsFields as a callback, and the
     * editors, save and reset buttons sit 26 units apart from x 68.
     */
    private void addTopbar() {
        DrmEditorUi.addNavigation(this, this::toolbar, this::collectSettingsFields);
        toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("screen.cobble_npc.spawner.editors"),
                button -> DochiGameEditorClient.returnToLocalEditorSelectScreen());
        toolbar(94, DrmUiSkinRenderer.ToolbarIcon.SAVE,
                tr("screen.cobble_npc.spawner.save"), button -> saveSettings());
        toolbar(120, DrmUiSkinRenderer.ToolbarIcon.RESET,
                tr("screen.cobble_npc.spawner.reset"), button -> resetDraft());
    }

    /**
     * Builds two selection groups in the left column: the source tab (clones or soul stones) and
     * the kind filter. Each button highlights through a supplier that compares against the current
     * field.
     */
    private void addFilters() {
        Layout layout = layout();
        int x = layout.leftX() + 14;
        int width = layout.leftWidth() - 28;
        selection(x, layout.top() + 44, width, tr("screen.cobble_npc.spawner.tab.clones"),
                () -> sourceTab == SourceTab.CLONES, button -> chooseTab(SourceTab.CLONES));
        selection(x, layout.top() + 72, width, tr("screen.cobble_npc.spawner.tab.soulstones"),
                () -> sourceTab == SourceTab.SOULSTONES, button -> chooseTab(SourceTab.SOULSTONES));
        selection(x, layout.top() + 142, width, tr("screen.cobble_npc.spawner.filter.all"),
                () -> kindFilter == KindFilter.ALL, button -> chooseKind(KindFilter.ALL));
        selection(x, layout.top() + 170, width, tr("screen.cobble_npc.spawner.filter.trainer"),
                () -> kindFilter == KindFilter.TRAINER, button -> chooseKind(KindFilter.TRAINER));
        selection(x, layout.top() + 198, width, tr("screen.cobble_npc.spawner.filter.pokemon"),
                () -> kindFilter == KindFilter.POKEMON, button -> chooseKind(KindFilter.POKEMON));
    }

    /**
     * The search box allows up to 96 characters and is refilled from searchQuery on every rebuild.
     * The responder is attached after the value is set, and it ignores unchanged text, so a
     * rebuild does not restart the search. A real edit resets paging and selection and starts a
     * 5-tick countdown, so one request goes out after typing pauses.
     */
    private void addSearch() {
        Layout layout = layout();
        searchField = field(layout.listX() + 14, layout.top() + 34, layout.listWidth() - 28, 96, searchQuery);
        searchField.setHint(tr("screen.cobble_npc.spawner.search"));
        searchField.setResponder(value -> {
            if (value.equals(searchQuery)) return;
            searchQuery = value;
            scroll = 0;
            sourceLabels.reset();
            sourceLabels.reset();
            pageOffset = 0;
            selectedKey = "";
            searchDebounceTicks = 5;
        });
    }

    /**
     * Builds the source list and the pager. A label click collects pending field edits, selects
     * the source at that index of filtered() (the same list the labels were built from), and
     * rebuilds.
     */
    private void addRows() {
        Layout layout = layout();
        configureSourceLabels();
        sourceLabels.bind(this, this::track, title, index -> {
            collectSettingsFields();
            selectedKey = filtered().get(index).stableKey();
            init();
        });
        int y = layout.top() + layout.height() - 30;
        Button previous = button(layout.listX() + 14, y, 82,
                tr("screen.cobble_npc.clone.previous"), button -> changePage(-1));
        Button next = button(layout.listX() + layout.listWidth() - 96, y, 82,
                tr("screen.cobble_npc.clone.next"), button -> changePage(1));
        // Previous is enabled past the first page. Next is enabled only while sources remain after
        // this page: offset 20 with total 45 gives 40 < 45, so enabled; offset 40 gives 60 < 45,
        // so disabled.
        previous.active = pageOffset > 0;
        next.active = pageOffset + PAGE_SIZE < totalSources;
    }

    /**
     * Maps each filtered source to a label entry and sets the list bounds. render and the mouse
     * handlers call this again, so the entries always match the current filter.
     */
    private void configureSourceLabels() {
        Layout box = layout();
        sourceLabels.entries(filtered().stream().map(source -> {
            CobbleCloneSummary summary = source.summary();
            // Falls back to the subject when the display name is blank, so every row has a visible
            // name.
            String name = summary.displayName().isBlank() ? summary.subject() : summary.displayName();
            return new DrmLabelList.Entry(Component.literal(name),
                    tr(summary.kind() == net.pelrevel.cobblenpc.clone.CobbleCloneKind.TRAINER
                            ? "screen.cobble_npc.spawner.filter.trainer"
                            : "screen.cobble_npc.spawner.filter.pokemon"),
                    ItemStack.EMPTY, true);
        }).toList());
        // The height is clamped to at least 1 so a very short editor area still gives positive
        // list bounds.
        sourceLabels.bounds(font, box.listX() + 14, box.top() + 66,
                box.listWidth() - 28, Math.max(1, box.height() - 108));
    }

    /**
     * Builds four equal inspector tabs across the right column, then only the widgets of the
     * chosen tab. With width 488 and gap 6, each tab is (488 - 18) / 4 = 117 wide.
     */
    private void addInspector() {
        Layout layout = layout();
        int x = layout.rightX() + 16;
        int width = layout.rightWidth() - 32;
        int gap = 6;
        int tabWidth = (width - gap * 3) / 4;
        selection(x, layout.top() + 14, tabWidth, tr("screen.cobble_npc.spawner.inspector.source"),
                () -> inspectorTab == InspectorTab.SOURCE, button -> chooseInspector(InspectorTab.SOURCE));
        selection(x + tabWidth + gap, layout.top() + 14, tabWidth, tr("screen.cobble_npc.spawner.inspector.spawn"),
                () -> inspectorTab == InspectorTab.SPAWN, button -> chooseInspector(InspectorTab.SPAWN));
        selection(x + (tabWidth + gap) * 2, layout.top() + 14, tabWidth,
                tr("screen.cobble_npc.spawner.inspector.conditions"),
                () -> inspectorTab == InspectorTab.CONDITIONS,
                button -> chooseInspector(InspectorTab.CONDITIONS));
        selection(x + (tabWidth + gap) * 3, layout.top() + 14, tabWidth,
                tr("screen.cobble_npc.spawner.inspector.effects"),
                () -> inspectorTab == InspectorTab.EFFECTS,
                button -> chooseInspector(InspectorTab.EFFECTS));
        switch (inspectorTab) {
            case SOURCE -> addSourceActions(layout, x, width);
            case SPAWN -> addSpawnActions(layout, x, width);
            case CONDITIONS -> addConditionActions(layout, x, width);
            case EFFECTS -> addEffectActions(layout, x, width);
        }
    }

    /**
     * Source tab actions. Clear asks the server to unassign the source and is disabled when none
     * is assigned. Register appears only when a source is selected.
     */
    private void addSourceActions(Layout layout, int x, int width) {
        Button clear = contentButton(x, layout.top() + 220, width,
                tr("screen.cobble_npc.spawner.clear_source"),
                button -> ClientPlayNetworking.send(new CobbleSpawnerNetworking.ClearPayload(pos)));
        clear.active = currentSource != null;
        CobbleCloneSourceSummary selected = selected();
        if (selected == null) return;
        // Clones are sent by their reference, and soul stones by inventory slot. The local status
        // shows registering until the server reply replaces it.
        contentButton(x, layout.top() + 254, width, tr("screen.cobble_npc.spawner.register_source"), button -> {
            if (selected.sourceKind() == CobbleCloneSourceSummary.SourceKind.CLONE) {
                ClientPlayNetworking.send(new CobbleSpawnerNetworking.AssignPayload(pos, selected.reference()));
            } else {
                ClientPlayNetworking.send(new CobbleSpawnerNetworking.AssignSoulStonePayload(
                        pos, selected.inventorySlot()));
            }
            status = tr("screen.cobble_npc.spawner.status.registering").getString();
        });
    }

    /**
     * Builds the spawn tab. Each switch collects pending field text first, so typed numbers
     * survive, then builds new settings with one flag flipped through settings(). After that it
     * rebuilds, so dependent controls update their enabled state.
     */
    private void addSpawnActions(Layout layout, int x, int width) {
        int top = layout.top();
        track(DrmEditorUi.switchButton(x, top + 50, width,
                tr("screen.cobble_npc.spawner.enabled"), () -> draftSettings.enabled(),
                button -> {
                    collectSettingsFields();
                    draftSettings = settings(!draftSettings.enabled(), draftSettings.visible(), draftSettings.spawnMode(),
                            draftSettings.redstoneGate(), draftSettings.requireTarget(),
                            draftSettings.removeWhenInactive());
                    init();
                }));
        track(DrmEditorUi.switchButton(x, top + 78, width,
                tr("screen.cobble_npc.spawner.visible"), () -> draftSettings.visible(),
                button -> {
                    collectSettingsFields();
                    draftSettings = settings(draftSettings.enabled(), !draftSettings.visible(), draftSettings.spawnMode(),
                            draftSettings.redstoneGate(), draftSettings.requireTarget(),
                            draftSettings.removeWhenInactive());
                    init();
                }));
        valueButton(x, top + 106, width, tr("screen.cobble_npc.setting.spawn_mode"), spawnModeText(),
                button -> {
                    collectSettingsFields();
                    openSpawnerChoice(Modal.SPAWN_MODE);
                });
        // The redstone gate row is disabled in REDSTONE_PULSE mode, because chooseSpawnMode forces
        // the gate to IGNORE for that mode.
        valueButton(x, top + 134, width, tr("screen.cobble_npc.setting.redstone_gate"), redstoneGateText(),
                button -> {
                    collectSettingsFields();
                    openSpawnerChoice(Modal.REDSTONE_GATE);
                }).active = draftSettings.spawnMode() != CobbleSpawnerSpawnMode.REDSTONE_PULSE;
        Button requireTarget = track(DrmEditorUi.switchButton(x, top + 162, width,
                tr("screen.cobble_npc.spawner.require_target"), () -> draftSettings.requiresTarget(),
                button -> {
                    collectSettingsFields();
                    draftSettings = settings(draftSettings.enabled(), draftSettings.visible(), draftSettings.spawnMode(),
                            draftSettings.redstoneGate(), !draftSettings.requireTarget(),
                            draftSettings.removeWhenInactive());
                    init();
                }));
        // Disabled for target-driven modes, because chooseSpawnMode forces requireTarget true for
        // them.
        requireTarget.active = !draftSettings.spawnMode().targetDriven();
        Button removeInactive = track(DrmEditorUi.switchButton(x, top + 190, width,
                tr("screen.cobble_npc.spawner.remove_inactive"), () -> draftSettings.removeWhenInactive(),
                button -> {
                    collectSettingsFields();
                    draftSettings = settings(draftSettings.enabled(), draftSettings.visible(), draftSettings.spawnMode(),
                            draftSettings.redstoneGate(), draftSettings.requireTarget(),
                            !draftSettings.removeWhenInactive());
                    init();
                }));
        // Remove-when-inactive is editable only outside REDSTONE_PULSE mode, where it is forced
        // off, and only when the settings report a retirement gate.
        removeInactive.active = draftSettings.spawnMode() != CobbleSpawnerSpawnMode.REDSTONE_PULSE
                && draftSettings.hasRetirementGate();

        int valueWidth = 66;
        // The numeric fields line up at 132 past the label column unless the column is too narrow.
        // Width 488 puts them at x + 132, and width 150 at x + 84, so a 66-wide field still fits.
        int controlX = x + Math.min(132, width - valueWidth);
        // Maximum length 2 plus the digit filter limits max active, wave size and both radii to 0
        // through 99.
        maxActiveField = integerField(controlX, top + 226, valueWidth, 2, Integer.toString(draftSettings.maxActive()));
        waveSizeField = integerField(controlX, top + 252, valueWidth, 2, Integer.toString(draftSettings.waveSize()));
        // Wave size has no effect in continuous modes, so its field is disabled there.
        waveSizeField.active = !draftSettings.spawnMode().continuous();
        // Cooldown is edited in whole seconds: ticks / 20, with a floor of 1. 200 ticks shows 10,
        // and 30 ticks shows 1, which collectSettingsFields stores back as 20 ticks. The 5-digit
        // limit allows up to 99999 seconds.
        cooldownField = integerField(controlX, top + 278, valueWidth, 5,
                Integer.toString(Math.max(1, draftSettings.cooldownTicks() / 20)));
        targetRadiusField = integerField(controlX, top + 304, valueWidth, 2,
                Integer.toString(draftSettings.targetRadius()));
        // The target radius only applies when a target is required, whether by the flag or by a
        // target-driven mode.
        targetRadiusField.active = draftSettings.requiresTarget();
        spawnRadiusField = integerField(controlX, top + 330, valueWidth, 2,
                Integer.toString(draftSettings.spawnRadius()));
        // Three offset fields share the row with 12-unit gaps, each at most 64 wide. Width 150
        // gives (150 - 24) / 3 = 42.
        int fieldWidth = Math.min(64, (width - 24) / 3);
        // A signed field of length 3 accepts an optional minus sign plus up to two digits, so each
        // offset ranges from -99 to 99.
        offsetXField = signedIntegerField(x, top + 374, fieldWidth, 3, Integer.toString(draftSettings.offsetX()));
        offsetYField = signedIntegerField(x + fieldWidth + 12, top + 374, fieldWidth, 3,
                Integer.toString(draftSettings.offsetY()));
        offsetZField = signedIntegerField(x + (fieldWidth + 12) * 2, top + 374, fieldWidth, 3,
                Integer.toString(draftSettings.offsetZ()));
    }

    /**
     * The condition panel builds its own widgets through track, so they join the same widget
     * lists. It gets init as a callback to ask for a rebuild.
     */
    private void addConditionActions(Layout layout, int x, int width) {
        conditionPanel.build(this, font,
                new SpawnerTargetConditionPanel.Bounds(x, layout.top() + 50, width, layout.height() - 64),
                this::track, this::init);
    }

    /**
     * Effects tab: a particle switch and a particle type row. The type row is enabled only while
     * particles are on.
     */
    private void addEffectActions(Layout layout, int x, int width) {
        int top = layout.top();
        track(DrmEditorUi.switchButton(x, top + 50, width,
                tr("screen.cobble_npc.spawner.spawn_particles"), () -> draftSettings.spawnParticles(),
                button -> {
                    collectSettingsFields();
                    draftSettings = particleSettings(!draftSettings.spawnParticles(),
                            draftSettings.spawnParticleType());
                    init();
                }));
        Button particleType = valueButton(x, top + 78, width, tr("screen.cobble_npc.setting.particle_type"),
                particleTypeText(), button -> {
                    collectSettingsFields();
                    openSpawnerChoice(Modal.PARTICLE_TYPE);
                });
        particleType.active = draftSettings.spawnParticles();
    }

    /**
     * Flyout for spawn modes, one selection per enum value, spaced 56 units apart. The panel
     * height is sized for four rows.
     */
    private void addSpawnModeFlyout() {
        FlyoutLayout layout = choiceFlyoutLayout(4);
        CobbleSpawnerSpawnMode[] modes = CobbleSpawnerSpawnMode.values();
        for (int i = 0; i < modes.length; i++) {
            CobbleSpawnerSpawnMode mode = modes[i];
            int y = layout.y() + 54 + i * 56;
            quietSelection(layout.x() + 20, y, layout.width() - 40,
                    tr("screen.cobble_npc.spawner.spawn_mode." + mode.id()),
                    () -> draftSettings.spawnMode() == mode,
                    button -> chooseSpawnMode(mode));
        }
        button(layout.x() + layout.width() - 112, layout.y() + layout.height() - 34, 92,
                tr("screen.cobble_npc.spawner.cancel"), button -> closeModal());
    }

    /**
     * Flyout for redstone gates, laid out like the spawn mode flyout, with the panel height sized
     * for three rows.
     */
    private void addRedstoneGateFlyout() {
        FlyoutLayout layout = choiceFlyoutLayout(3);
        CobbleSpawnerRedstoneGate[] gates = CobbleSpawnerRedstoneGate.values();
        for (int i = 0; i < gates.length; i++) {
            CobbleSpawnerRedstoneGate gate = gates[i];
            int y = layout.y() + 54 + i * 56;
            quietSelection(layout.x() + 20, y, layout.width() - 40,
                    tr("screen.cobble_npc.spawner.redstone_gate." + gate.id()),
                    () -> draftSettings.redstoneGate() == gate,
                    button -> chooseRedstoneGate(gate));
        }
        button(layout.x() + layout.width() - 112, layout.y() + layout.height() - 34, 92,
                tr("screen.cobble_npc.spawner.cancel"), button -> closeModal());
    }

    /**
     * Opens the shared choice menu for the chosen setting instead of a flyout. Each option pairs
     * an enum id with its translated label, and the current id marks the selected entry. On pick,
     * the id is matched back to an enum constant; an id that matches nothing changes nothing.
     */
    private void openSpawnerChoice(Modal kind) {
        List<EditorChoiceMenu.Option> options;
        String current;
        if (kind == Modal.SPAWN_MODE) {
            options = Arrays.stream(CobbleSpawnerSpawnMode.values()).map(value -> new EditorChoiceMenu.Option(
                    value.id(), tr("screen.cobble_npc.spawner.spawn_mode." + value.id()).getString())).toList();
            current = draftSettings.spawnMode().id();
        } else if (kind == Modal.REDSTONE_GATE) {
            options = Arrays.stream(CobbleSpawnerRedstoneGate.values()).map(value -> new EditorChoiceMenu.Option(
                    value.id(), tr("screen.cobble_npc.spawner.redstone_gate." + value.id()).getString())).toList();
            current = draftSettings.redstoneGate().id();
        } else {
            options = Arrays.stream(CobbleSpawnerParticleType.values()).map(value -> new EditorChoiceMenu.Option(
                    value.id(), tr("screen.cobble_npc.spawner." + "particle." + value.id()).getString())).toList();
            current = draftSettings.spawnParticleType().id();
        }
        EditorChoiceMenu.openAt(this, font, 24, 100, 140, options,
                current, editorWidth(), editorHeight(), renderScale(), id -> {
                    if (kind == Modal.SPAWN_MODE) {
                        Arrays.stream(CobbleSpawnerSpawnMode.values()).filter(v -> v.id().equals(id)).findFirst()
                                .ifPresent(this::chooseSpawnMode);
                    } else if (kind == Modal.REDSTONE_GATE) {
                        Arrays.stream(CobbleSpawnerRedstoneGate.values()).filter(v -> v.id().equals(id)).findFirst()
                                .ifPresent(this::chooseRedstoneGate);
                    } else {
                        Arrays.stream(CobbleSpawnerParticleType.values()).filter(v -> v.id().equals(id)).findFirst()
                                .ifPresent(this::chooseParticleType);
                    }
                });
    }

    /**
     * Particle types are laid out in two columns, 42 units per row. With a 620-wide panel,
     * optionWidth = (620 - 52 - 12) / 2 = 278, and index 3 lands in column 1, row 1.
     */
    private void addParticleTypeFlyout() {
        FlyoutLayout layout = choiceFlyoutLayout(5);
        CobbleSpawnerParticleType[] types = CobbleSpawnerParticleType.values();
        int gap = 12;
        int optionWidth = (layout.width() - 52 - gap) / 2;
        for (int i = 0; i < types.length; i++) {
            CobbleSpawnerParticleType type = types[i];
            int column = i % 2;
            int row = i / 2;
            int x = layout.x() + 20 + column * (optionWidth + gap);
            int y = layout.y() + 58 + row * 42;
            quietSelection(x, y, optionWidth, tr("screen.cobble_npc.spawner.particle." + type.id()),
                    () -> draftSettings.spawnParticleType() == type,
                    button -> chooseParticleType(type));
        }
        button(layout.x() + layout.width() - 112, layout.y() + layout.height() - 34, 92,
                tr("screen.cobble_npc.spawner.cancel"), button -> closeModal());
    }

    /**
     * Switching mode keeps the dependent flags consistent. requireTarget is forced true for
     * target-driven modes. It keeps the old value only if the old mode was not target-driven, so
     * leaving a target-driven mode turns it off. REDSTONE_PULSE forces removeWhenInactive off and
     * the gate to IGNORE.
     */
    private void chooseSpawnMode(CobbleSpawnerSpawnMode mode) {
        boolean requireTarget = mode.targetDriven()
                || !draftSettings.spawnMode().targetDriven() && draftSettings.requireTarget();
        boolean removeWhenInactive = mode == CobbleSpawnerSpawnMode.REDSTONE_PULSE
                ? false : draftSettings.removeWhenInactive();
        CobbleSpawnerRedstoneGate gate = mode == CobbleSpawnerSpawnMode.REDSTONE_PULSE
                ? CobbleSpawnerRedstoneGate.IGNORE : draftSettings.redstoneGate();
        draftSettings = settings(draftSettings.enabled(), draftSettings.visible(), mode, gate,
                requireTarget, removeWhenInactive);
        modal = Modal.NONE;
        init();
    }

    /**
     * Replaces only the gate, keeps the other flags, and closes any flyout.
     */
    private void chooseRedstoneGate(CobbleSpawnerRedstoneGate gate) {
        draftSettings = settings(draftSettings.enabled(), draftSettings.visible(), draftSettings.spawnMode(), gate,
                draftSettings.requireTarget(), draftSettings.removeWhenInactive());
        modal = Modal.NONE;
        init();
    }

    /**
     * Replaces only the particle type, keeps the particle switch, and closes any flyout.
     */
    private void chooseParticleType(CobbleSpawnerParticleType type) {
        draftSettings = particleSettings(draftSettings.spawnParticles(), type);
        modal = Modal.NONE;
        init();
    }

    /**
     * Sends the draft, with the latest field text, to the server. savedSettings changes only when
     * the server's next payload arrives through receive.
     */
    private void saveSettings() {
        collectSettingsFields();
        status = tr("screen.cobble_npc.spawner.status.saving").getString();
        ClientPlayNetworking.send(new CobbleSpawnerNetworking.UpdateSettingsPayload(
                pos, draftSettings));
    }

    /**
     * Throws away unsaved edits. The condition panel is reseeded, or the next
     * collectSettingsFields would copy its edited group back into the draft.
     */
    private void resetDraft() {
        draftSettings = savedSettings;
        conditionPanel.setGroup(draftSettings.targetConditions());
        status = tr("screen.cobble_npc.spawner.status.reset").getString();
        init();
    }

    /**
     * Folds editor state into draftSettings. Conditions are always taken from the panel. Numeric
     * fields are read only when the spawn tab built them, because cooldownField is null otherwise.
     */
    private void collectSettingsFields() {
        draftSettings = draftSettings.withTargetConditions(conditionPanel.result());
        if (cooldownField == null) return;
        // A blank or unparsable field keeps the draft's current value. The digit filters still
        // allow an empty field.
        int maxActive = parseInt(text(maxActiveField), draftSettings.maxActive());
        int waveSize = parseInt(text(waveSizeField), draftSettings.waveSize());
        int seconds = parseInt(text(cooldownField), Math.max(1, draftSettings.cooldownTicks() / 20));
        int targetRadius = parseInt(text(targetRadiusField), draftSettings.targetRadius());
        int spawnRadius = parseInt(text(spawnRadiusField), draftSettings.spawnRadius());
        int offsetX = parseInt(text(offsetXField), draftSettings.offsetX());
        int offsetY = parseInt(text(offsetYField), draftSettings.offsetY());
        int offsetZ = parseInt(text(offsetZField), draftSettings.offsetZ());
        // Cooldown goes back to ticks as seconds × 20. The conditions JSON comes from the draft
        // updated just above, so panel edits are kept.
        draftSettings = new CobbleSpawnerSettings(draftSettings.enabled(), draftSettings.visible(),
                draftSettings.spawnMode(), draftSettings.redstoneGate(), draftSettings.requireTarget(),
                draftSettings.removeWhenInactive(), draftSettings.spawnParticles(),
                draftSettings.spawnParticleType(), seconds * 20, maxActive, waveSize, targetRadius,
                offsetX, offsetY, offsetZ, spawnRadius, draftSettings.targetConditionsJson());
    }

    /**
     * Builds settings with six new flags. It copies the particle, timing, count, radius, offset
     * and condition values from the current draft.
     */
    private CobbleSpawnerSettings settings(boolean enabled, boolean visible, CobbleSpawnerSpawnMode spawnMode,
            CobbleSpawnerRedstoneGate redstoneGate, boolean requireTarget, boolean removeWhenInactive) {
        return new CobbleSpawnerSettings(enabled, visible, spawnMode, redstoneGate, requireTarget,
                removeWhenInactive, draftSettings.spawnParticles(), draftSettings.spawnParticleType(),
                draftSettings.cooldownTicks(), draftSettings.maxActive(),
                draftSettings.waveSize(), draftSettings.targetRadius(), draftSettings.offsetX(),
                draftSettings.offsetY(), draftSettings.offsetZ(), draftSettings.spawnRadius(),
                draftSettings.targetConditionsJson());
    }

    /**
     * Builds settings with new particle values, copying everything else from the current draft.
     */
    private CobbleSpawnerSettings particleSettings(boolean enabled, CobbleSpawnerParticleType type) {
        return new CobbleSpawnerSettings(draftSettings.enabled(), draftSettings.visible(),
                draftSettings.spawnMode(), draftSettings.redstoneGate(), draftSettings.requireTarget(),
                draftSettings.removeWhenInactive(), enabled, type,
                draftSettings.cooldownTicks(), draftSettings.maxActive(),
                draftSettings.waveSize(), draftSettings.targetRadius(), draftSettings.offsetX(),
                draftSettings.offsetY(), draftSettings.offsetZ(), draftSettings.spawnRadius(),
                draftSettings.targetConditionsJson());
    }

    /**
     * The translation key is built from the mode id, so each mode needs a matching key.
     */
    private Component spawnModeText() {
        return tr("screen.cobble_npc.spawner.spawn_mode." + draftSettings.spawnMode().id());
    }

    private Component redstoneGateText() {
        return tr("screen.cobble_npc.spawner.redstone_gate." + draftSettings.redstoneGate().id());
    }

    private Component particleTypeText() {
        return tr("screen.cobble_npc.spawner" + ".particle." + draftSettings.spawnParticleType().id());
    }

    /**
     * Clears the flyout state and rebuilds, which also re-enables the base widgets.
     */
    private void closeModal() {
        modal = Modal.NONE;
        init();
    }

    /**
     * Switching source tab resets selection, scroll and paging. The view is rebuilt from the local
     * page first, and a fresh first page is then requested from the server.
     */
    private void chooseTab(SourceTab value) {
        collectSettingsFields();
        sourceTab = value;
        selectedKey = "";
        scroll = 0;
        sourceLabels.reset();
        pageOffset = 0;
        normalizeSelection();
        init();
        requestPage();
    }

    /**
     * Like chooseTab, but for the kind filter. The local page shows filtered at once until the
     * server's page arrives.
     */
    private void chooseKind(KindFilter value) {
        collectSettingsFields();
        kindFilter = value;
        selectedKey = "";
        scroll = 0;
        sourceLabels.reset();
        pageOffset = 0;
        normalizeSelection();
        init();
        requestPage();
    }

    /**
     * Moves one page and clamps at zero. There is no upper clamp here; the next button is disabled
     * on the last page. Widgets are not rebuilt until the server reply reaches receive.
     */
    private void changePage(int direction) {
        pageOffset = Math.max(0, pageOffset + direction * PAGE_SIZE);
        selectedKey = "";
        scroll = 0;
        sourceLabels.reset();
        requestPage();
    }

    /**
     * Sends the tab id, kind id, raw search text, offset and page size, so the server can filter
     * and page.
     */
    private void requestPage() {
        ClientPlayNetworking.send(new CobbleSpawnerNetworking.RequestSourcesPayload(
                pos, sourceTab.id(), kindFilter.id(), searchQuery, pageOffset, PAGE_SIZE));
    }

    /**
     * Any drag in the condition panel is cancelled before switching tabs, so its widgets are
     * rebuilt cleanly.
     */
    private void chooseInspector(InspectorTab value) {
        collectSettingsFields();
        conditionPanel.cancelDrag();
        inspectorTab = value;
        init();
    }

    /**
     * Filters the received page again on the client by tab, kind and search. Search is a
     * case-insensitive substring match on display name, subject or clone id, and a blank query
     * matches everything.
     */
    private List<CobbleCloneSourceSummary> filtered() {
        String query = searchQuery.strip().toLowerCase(Locale.ROOT);
        return sources.stream().filter(sourceTab::matches).filter(value -> kindFilter.matches(value.summary().kind()))
                .filter(value -> query.isBlank()
                        || value.summary().displayName().toLowerCase(Locale.ROOT).contains(query)
                        || value.summary().subject().toLowerCase(Locale.ROOT).contains(query)
                        || value.summary().cloneId().toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    /**
     * Looks through all received sources, not only filtered ones, and returns null when nothing
     * has the selected key, including an empty key.
     */
    private CobbleCloneSourceSummary selected() {
        return sources.stream().filter(value -> value.stableKey().equals(selectedKey)).findFirst().orElse(null);
    }

    /**
     * Clears the selection unless the selected key is still in the filtered list, so the register
     * button cannot act on a hidden source.
     */
    private void normalizeSelection() {
        List<CobbleCloneSourceSummary> values = filtered();
        if (values.stream().noneMatch(value -> value.stableKey().equals(selectedKey))) {
            selectedKey = "";
        }
    }

    /**
     * Draws in editor space. The pose is scaled by renderScale, and the mouse is converted into
     * the same space. While a modal is open, the base is drawn with the mouse at -10000, so no
     * base element shows hover. The choice menu is drawn last, inside the same scaled pose.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        double scale = renderScale();
        int mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1F);
        if (modal == Modal.NONE) {
            renderBase(context, mx, my, delta);
        } else {
            DrmEditorUi.renderModal(context, editorWidth(), editorHeight(),
                    () -> renderBase(context, -10000, -10000, delta),
                    () -> renderModal(context, mx, my, delta));
        }
        EditorChoiceMenu.render(this, context);
        context.pose().popPose();
    }

    /**
     * Draws the backdrop, panel, title, column dividers, section headings, page counter, source
     * list, inspector, empty-list hint and status, then the base widgets on top.
     */
    private void renderBase(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int w = editorWidth();
        int h = editorHeight();
        DrmEditorUi.backdrop(context, w, h, -535817190);
        DrmEditorUi.mainPanel(context, 6, 6, w - 12, h - 12, -401138395);
        DrmEditorUi.topbarDivider(context, w);
        DrmEditorUi.drawText(context, font, title, 232, 22, -5767312);
        Layout layout = layout();
        // Each divider sits in the middle of the 12-unit gap between two columns.
        DrmEditorUi.thinVerticalDivider(context,
                layout.leftX() + layout.leftWidth() + (layout.listX() - layout.leftX() - layout.leftWidth()) / 2,
                layout.top(), layout.height());
        DrmEditorUi.thinVerticalDivider(context,
                layout.listX() + layout.listWidth() + (layout.rightX() - layout.listX() - layout.listWidth()) / 2,
                layout.top(), layout.height());
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.sources"),
                layout.leftX() + 14, layout.top() + 16, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.kind"),
                layout.leftX() + 14, layout.top() + 116, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.available"),
                layout.listX() + 14, layout.top() + 16, 0xFF8DBBFF);
        // Uses ceiling division for the page count, with at least 1. Total 45 gives 3 pages, and
        // offset 40 gives page 3. Total 0 shows page 0 of 1.
        int pages = Math.max(1, (totalSources + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = totalSources == 0 ? 0 : pageOffset / PAGE_SIZE + 1;
        DrmEditorUi.drawCenteredText(context, font, tr("screen.cobble_npc.clone.page", page, pages),
                layout.listX() + layout.listWidth() / 2, layout.top() + layout.height() - 24,
                DrmEditorUi.mutedTextColor());
        // Entries are rebuilt every frame, so the list shows the current filter even without a
        // rebuild.
        configureSourceLabels();
        // The highlight index is found in the same filtered list the labels were built from. -1
        // means no row is highlighted.
        int selectedSource = -1;
        List<CobbleCloneSourceSummary> visibleSources = filtered();
        for (int i = 0; i < visibleSources.size(); i++) {
            if (visibleSources.get(i).stableKey().equals(selectedKey)) {
                selectedSource = i;
                break;
            }
        }
        sourceLabels.draw(context, font, selectedSource, mouseX, mouseY);
        renderInspector(context, layout, mouseX, mouseY);
        if (filtered().isEmpty()) {
            DrmEditorUi.drawCenteredText(context, font, tr("screen.cobble_npc.spawner.empty"),
                    layout.listX() + layout.listWidth() / 2, layout.top() + 92, DrmEditorUi.mutedTextColor());
        }
        if (!status.isBlank()) {
            labelRegions.draw(context, font, status, 26, h - 20, w - 52, 14, 0xFFFFD37A);
        }
        renderWidgets(baseWidgets, context, mouseX, mouseY, delta);
    }

    /**
     * Draws the text part of the chosen inspector tab. Its widgets were built by addInspector.
     */
    private void renderInspector(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        int x = layout.rightX() + 16;
        int width = layout.rightWidth() - 32;
        switch (inspectorTab) {
            case SOURCE -> renderSourceInspector(context, layout, x, width);
            case SPAWN -> renderSpawnInspector(context, layout, x, width);
            case CONDITIONS -> renderConditionsInspector(context, layout, x, width, mouseX, mouseY);
            case EFFECTS -> renderEffectsInspector(context, layout, x, width);
        }
    }

    /**
     * Shows the server's view of the spawner: assigned source, active count against the saved
     * maximum, state and last reason. It uses savedSettings, so unsaved draft edits do not change
     * these values.
     */
    private void renderSourceInspector(GuiGraphics context, Layout layout, int x, int width) {
        int y = layout.top() + 52;
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.current"),
                x, y, 0xFF8DBBFF);
        // A soul stone snapshot has a fixed label; any other source shows its clone id.
        String source = currentSource == null
                ? tr("screen.cobble_npc.spawner.unassigned").getString()
                : currentSource.origin() == CobbleSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT
                        ? tr("screen.cobble_npc.spawner.source.soulstone_snapshot").getString()
                        : currentSource.cloneId();
        drawValue(context, x, y + 28, "screen.cobble_npc.spawner.field.source", source, width);
        drawValue(context, x, y + 64, "screen.cobble_npc.spawner.field.active_count",
                tr("screen.cobble_npc.spawner.active_count", activeCount, savedSettings.maxActive()).getString(),
                width);
        // Active wins whenever activeCount is above zero. Otherwise the saved enabled flag chooses
        // between waiting and disabled.
        drawValue(context, x, y + 100, "screen.cobble_npc.spawner.field.state",
                tr(activeCount > 0 ? "screen.cobble_npc.spawner.state.active"
                        : savedSettings.enabled() ? "screen.cobble_npc.spawner.state.waiting"
                        : "screen.cobble_npc.spawner.state.disabled").getString(), width);
        String reason = lastReason.isBlank()
                ? tr("screen.cobble_npc.spawner.reason.none").getString()
                : tr(lastReason).getString();
        drawValue(context, x, y + 136, "screen.cobble_npc.spawner.field.reason", reason, width);
    }

    /**
     * Labels sit 5 units below each field's top so they line up with the fields built in
     * addSpawnActions. The offset labels are 76 units apart.
     */
    private void renderSpawnInspector(GuiGraphics context, Layout layout, int x, int width) {
        int top = layout.top();
        drawLabel(context, x, top + 231, "screen.cobble_npc.spawner.max_active");
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.wave_size"), x, top + 257,
                draftSettings.spawnMode().continuous() ? DrmEditorUi.mutedTextColor() : 0xFFB8C2D0);
        drawLabel(context, x, top + 283, "screen.cobble_npc.spawner.cooldown_seconds");
        drawLabel(context, x, top + 309, "screen.cobble_npc.spawner.target_radius");
        drawLabel(context, x, top + 335, "screen.cobble_npc.spawner.spawn_radius");
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.offset_x"), x, top + 360, 0xFFB8C2D0);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.offset_y"), x + 76, top + 360, 0xFFB8C2D0);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.offset_z"), x + 152, top + 360, 0xFFB8C2D0);
        if (draftSettings.spawnMode().continuous()) {
            drawWrapped(context, tr("screen.cobble_npc.spawner.wave_size.disabled_help"),
                    x, top + 402, width, 2, DrmEditorUi.mutedTextColor());
        }
        // When the continuous-mode hint is shown, the general help moves down 24 units to make
        // room.
        drawWrapped(context, tr("screen.cobble_npc.spawner.settings_help"), x,
                top + (draftSettings.spawnMode().continuous() ? 426 : 402), width, 2,
                DrmEditorUi.mutedTextColor());
    }

    private void renderConditionsInspector(GuiGraphics context, Layout layout, int x, int width,
            int mouseX, int mouseY) {
        conditionPanel.render(context, font, targetPresent, mouseX, mouseY);
    }

    private void renderEffectsInspector(GuiGraphics context, Layout layout, int x, int width) {
        drawWrapped(context, tr("screen.cobble_npc.spawner.spawn_particles_help"),
                x, layout.top() + 118, width, 4, DrmEditorUi.mutedTextColor());
    }

    /**
     * Draws the open flyout: the panel, a title and a help line from keys prefixed with the modal
     * kind, and one description under each choice. Particle types use their own layout.
     */
    private void renderModal(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        if (modal == Modal.PARTICLE_TYPE) {
            renderParticleTypeModal(context, mouseX, mouseY, delta);
            return;
        }
        // Must match the row counts used in addSpawnModeFlyout and addRedstoneGateFlyout, so
        // descriptions line up under the buttons 56 units apart.
        int count = modal == Modal.SPAWN_MODE ? 4 : 3;
        FlyoutLayout layout = choiceFlyoutLayout(count);
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        String prefix = modal == Modal.SPAWN_MODE ? "spawn_mode" : "redstone_gate";
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner." + prefix + ".flyout_title"),
                layout.x() + 20, layout.y() + 16, 0xFF8DBBFF);
        labelRegions.draw(context, font, tr("screen.cobble_npc.spawner." + prefix + ".flyout_help"),
                layout.x() + 20, layout.y() + 32, layout.width() - 40, 20,
                DrmEditorUi.mutedTextColor());
        for (int i = 0; i < count; i++) {
            String id = modal == Modal.SPAWN_MODE
                    ? CobbleSpawnerSpawnMode.values()[i].id()
                    : CobbleSpawnerRedstoneGate.values()[i].id();
            String description = tr("screen.cobble_npc.spawner." + prefix + "." + id + ".help").getString();
            labelRegions.draw(context, font, description, layout.x() + 28, layout.y() + 78 + i * 56,
                    layout.width() - 56, 24, DrmEditorUi.mutedTextColor());
        }
        renderWidgets(modalWidgets, context, mouseX, mouseY, delta);
    }

    private void renderParticleTypeModal(GuiGraphics context, int mouseX, int mouseY, float delta) {
        FlyoutLayout layout = choiceFlyoutLayout(5);
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.spawner.particle.flyout_title"),
                layout.x() + 20, layout.y() + 16, 0xFF8DBBFF);
        labelRegions.draw(context, font, tr("screen.cobble_npc.spawner.particle.flyout_help"),
                layout.x() + 20, layout.y() + 34, layout.width() - 40, 20,
                DrmEditorUi.mutedTextColor());
        renderWidgets(modalWidgets, context, mouseX, mouseY, delta);
    }

    /**
     * Draws a field caption with its value 12 units below, through labelRegions so long values fit
     * the given width.
     */
    private void drawValue(GuiGraphics context, int x, int y, String key, String value, int width) {
        DrmEditorUi.drawText(context, font, tr(key), x, y, 0xFFB8C2D0);
        labelRegions.draw(context, font, value, x, y + 12, width, 18, DrmEditorUi.textColor());
    }

    private void drawLabel(GuiGraphics context, int x, int y, String key) {
        DrmEditorUi.drawText(context, font, tr(key), x, y, 0xFFB8C2D0);
    }

    /**
     * The height allows 11 units per line with a minimum of 10. Two lines give 22.
     */
    private void drawWrapped(GuiGraphics context, Component value, int x, int y, int width, int maxLines, int color) {
        labelRegions.draw(context, font, value, x, y, width, Math.max(10, maxLines * 11), color);
    }

    /**
     * Left empty because renderBase paints its own backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Left empty so no dimming overlay is drawn over the editor backdrop.
     */
    @Override
    public void renderTransparentBackground(GuiGraphics context) {
    }

    public void clearFocus() {
    }

    /**
     * Runs the search countdown. After a keystroke sets it to 5, the fifth tick brings it to 0 and
     * sends one request. It then stays at 0 or -1 and does nothing.
     */
    @Override
    public void tick() {
        super.tick();
        if (searchDebounceTicks > 0 && --searchDebounceTicks == 0) {
            requestPage();
        }
    }

    /**
     * The choice menu sees raw coordinates first, then everything else uses editor coordinates.
     * Clicking a row with the left button selects it. While a modal is open, only modal widgets
     * are tried and the click is always consumed, so nothing behind the flyout reacts.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) return true;
        double mx = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double my = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        if (labelRegions.click(mx, my, button)) return true;
        if (modal == Modal.NONE) {
            configureSourceLabels();
            if (sourceLabels.click(mx, my, button)) return true;
            int index = sourceLabels.at(mx, my);
            if (button == 0 && index >= 0) {
                collectSettingsFields();
                selectedKey = filtered().get(index).stableKey();
                init();
                return true;
            }
        }
        if (modal != Modal.NONE) {
            for (AbstractWidget widget : modalWidgets) {
                if (widget.mouseClicked(mx, my, button)) return true;
            }
            return true;
        }
        if (inspectorTab == InspectorTab.CONDITIONS && conditionPanel.mouseClicked(mx, my, button)) {
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Drag deltas are converted to editor units along with the position. The list and condition
     * panel take part only while no modal is open.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (EditorChoiceMenu.drag(this, mouseY)) return true;
        double scale = renderScale();
        double mx = AddonEditorViewport.toEditorMouse(mouseX, scale);
        double my = AddonEditorViewport.toEditorMouse(mouseY, scale);
        if (labelRegions.drag(mx, my, button) || modal == Modal.NONE && sourceLabels.drag(mx, my, button)) return true;
        if (modal == Modal.NONE && inspectorTab == InspectorTab.CONDITIONS
                && conditionPanel.mouseDragged(mx, my, button)) return true;
        return super.mouseDragged(mx, my, button, AddonEditorViewport.toEditorMouse(deltaX, scale),
                AddonEditorViewport.toEditorMouse(deltaY, scale));
    }

    /**
     * Releases go to the choice menu first, then to the label regions and source list. The
     * condition panel gets them only on its tab with no modal.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.release(this)) return true;
        double mx = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double my = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        if (labelRegions.release(button) || sourceLabels.release(button)) return true;
        if (modal == Modal.NONE && inspectorTab == InspectorTab.CONDITIONS
                && conditionPanel.mouseReleased(button)) return true;
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Scrolling is always consumed. It goes to the choice menu, then the label regions, then the
     * condition panel, and falls back to the source list. A scroll the condition panel handles
     * causes a rebuild so its widgets move with it.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (EditorChoiceMenu.wheel(this, verticalAmount)) return true;
        if (labelRegions.wheel(mouseX / renderScale(), mouseY / renderScale(), verticalAmount)) return true;
        if (modal != Modal.NONE) return true;
        double mx = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double my = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        if (inspectorTab == InspectorTab.CONDITIONS && conditionPanel.mouseScrolled(mx, my, verticalAmount)) {
            init();
            return true;
        }
        configureSourceLabels();
        sourceLabels.wheel(mx, my, verticalAmount);
        return true;
    }

    /**
     * The choice menu gets keys first. Escape closes an open flyout instead of leaving the screen,
     * and any other key gets the default handling.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorChoiceMenu.key(this, keyCode)) return true;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && modal != Modal.NONE) {
            closeModal();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps a single-player game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Every widget helper goes through track, so each widget lands in the base or modal list that
     * matches the current build phase.
     */
    private Button contentButton(int x, int y, int width, Component label, Button.OnPress action) {
        return track(DrmEditorUi.contentButton(x, y, width, 20, label, action));
    }

    private Button valueButton(int x, int y, int width, Component label, Component value, Button.OnPress action) {
        return track(DrmEditorUi.choiceRow(x, y, width, label, value, action));
    }

    private Button button(int x, int y, int width, Component label, Button.OnPress action) {
        return track(DrmEditorUi.button(x, y, width, 20, label, action));
    }

    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        return track(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, action));
    }

    /**
     * Same as quietSelection: both build a textured selection button highlighted by the supplier.
     */
    private Button selection(int x, int y, int width, Component label,
            BooleanSupplier selected, Button.OnPress action) {
        return quietSelection(x, y, width, label, selected, action);
    }

    private Button quietSelection(int x, int y, int width, Component label,
            BooleanSupplier selected, Button.OnPress action) {
        return track(DrmEditorUi.texturedSelectionButton(x, y, width, 20, label, selected, action));
    }

    /**
     * Fields are at least 40 wide and 18 high, and a null value becomes an empty string. The value
     * is set before any filter or responder is attached.
     */
    private EditBox field(int x, int y, int width, int maxLength, String value) {
        EditBox field = DrmEditorUi.textField(font, x, y, Math.max(40, width), 18, Component.empty());
        field.setMaxLength(maxLength);
        field.setValue(value == null ? "" : value);
        return track(field);
    }

    /**
     * The filter allows an empty field and up to maxLength digits, with no sign. Empty text falls
     * back in parseInt.
     */
    private EditBox integerField(int x, int y, int width, int maxLength, String value) {
        EditBox field = field(x, y, width, maxLength, value);
        field.setFilter(text -> text.matches("\\d{0," + maxLength + "}"));
        return field;
    }

    /**
     * One of the maxLength characters is kept for the sign: maxLength 3 gives the pattern
     * -?\d{0,2}, so -12 and 99 pass but 123 does not.
     */
    private EditBox signedIntegerField(int x, int y, int width, int maxLength, String value) {
        EditBox field = field(x, y, width, maxLength, value);
        field.setFilter(text -> text.matches("-?\\d{0," + Math.max(0, maxLength - 1) + "}"));
        return field;
    }

    /**
     * Registers the widget with the screen and files it in the list chosen by addingModalWidgets.
     */
    private <T extends AbstractWidget> T track(T widget) {
        addRenderableWidget(widget);
        (addingModalWidgets ? modalWidgets : baseWidgets).add(widget);
        return widget;
    }

    private static void renderWidgets(List<AbstractWidget> widgets, GuiGraphics context,
            int mouseX, int mouseY, float delta) {
        widgets.forEach(widget -> widget.render(context, mouseX, mouseY, delta));
    }

    /**
     * Splits the editor width into three columns with 12-unit gaps. Width 1280 gives available
     * 1232, left 190, list clamp(407, 300, 340) = 340, right min(520, 678) = 520 and work width
     * 1074. That makes leftX = 103, listX = 305 and rightX = 657, with content from y 64 to h -
     * 24.
     */
    private Layout layout() {
        int w = editorWidth();
        int h = editorHeight();
        int available = w - 48;
        int leftWidth = available < 1000 ? 170 : 190;
        int listWidth = clamp((available - leftWidth - 24) * 2 / 5, 300, 340);
        int rightWidth = Math.min(520, available - leftWidth - listWidth - 24);
        int workWidth = leftWidth + listWidth + rightWidth + 24;
        int leftX = (w - workWidth) / 2;
        int listX = leftX + leftWidth + 12;
        int rightX = listX + listWidth + 12;
        return new Layout(leftX, leftWidth, listX, listWidth, rightX, rightWidth, 64, h - 88);
    }

    /**
     * Rows that fit below the list header. With height 632, (632 - 118) / 24 = 21. It is never
     * less than 1.
     */
    private int visibleRows() {
        return Math.max(1, (layout().height() - 118) / ROW_HEIGHT);
    }

    /**
     * Centered flyout of at most 620 width. The height is 96 plus 56 per choice, so four choices
     * give 320, capped at the editor height minus 48.
     */
    private FlyoutLayout choiceFlyoutLayout(int choices) {
        int width = Math.min(620, editorWidth() - 80);
        int desiredHeight = 96 + choices * 56;
        int height = Math.min(desiredHeight, editorHeight() - 48);
        return new FlyoutLayout((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
    }

    /**
     * Scale between window and editor coordinates. editorWidth and editorHeight divide the window
     * size into this space.
     */
    private double renderScale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    private static String text(EditBox field) {
        return field == null ? "" : field.getValue();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Strips whitespace and returns the fallback for null, blank or non-numeric text.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.strip());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * Passes the detail as a single format argument only when it is non-blank. Otherwise the key
     * is resolved with no arguments.
     */
    private static String translated(String key, String detail) {
        return detail == null || detail.isBlank()
                ? tr(key).getString() : tr(key, detail).getString();
    }

    /**
     * Source tab. Its id is the string sent in page requests, and matches keeps only summaries of
     * the same source kind.
     */
    private enum SourceTab {
        CLONES, SOULSTONES;

        String id() {
            return this == CLONES ? "clone" : "soulstone";
        }

        boolean matches(CobbleCloneSourceSummary value) {
            return this == CLONES
                    ? value.sourceKind() == CobbleCloneSourceSummary.SourceKind.CLONE
                    : value.sourceKind() == CobbleCloneSourceSummary.SourceKind.SOULSTONE;
        }
    }

    /**
     * Kind filter. Its id is the lower-case name (all, trainer, pokemon) sent to the server; ALL
     * matches any kind.
     */
    private enum KindFilter {
        ALL, TRAINER, POKEMON;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        boolean matches(CobbleCloneKind kind) {
            return this == ALL || this == TRAINER && kind == CobbleCloneKind.TRAINER
                    || this == POKEMON && kind == CobbleCloneKind.POKEMON;
        }
    }

    /**
     * Which flyout, if any, is open. NONE means base widgets are active and take input.
     */
    private enum Modal {
        NONE, SPAWN_MODE, REDSTONE_GATE, PARTICLE_TYPE
    }

    private enum InspectorTab {
        SOURCE, SPAWN, CONDITIONS, EFFECTS
    }

    /**
     * Column positions and widths for filters, the source list and the inspector, plus the shared
     * top and height of the content area.
     */
    private record Layout(int leftX, int leftWidth, int listX, int listWidth,
            int rightX, int rightWidth, int top, int height) {
    }

    private record FlyoutLayout(int x, int y, int width, int height) {
    }

    /**
     * The choice menu gets first chance at typed characters before the focused widget does.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        return EditorChoiceMenu.character(this) || super.charTyped(chr, modifiers);
    }

    /**
     * Closes any choice menu tied to this screen before the default removal runs.
     */
    @Override
    public void removed() {
        EditorChoiceMenu.close(this);
        super.removed();
    }
}
