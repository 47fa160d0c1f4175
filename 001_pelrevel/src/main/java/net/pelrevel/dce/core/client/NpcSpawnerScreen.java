/*
 * Edits one spawner block from the client. A compound tag from the server is decoded into a saved
 * copy and a local draft of settings, encounter and target conditions, and applyServerState merges
 * each later state. Any edit that changes what is shown first commits the open text fields into
 * the draft, then rebuilds every widget with init(). Drawing and input both work on a scaled
 * editor canvas, and an open source picker or search selector takes all input until it closes. For
 * the spawn, effects, conditions and encounter tabs, caption and divider positions are gathered in
 * a dry pass of the tab renderers and then flowed around the widgets.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.spawner.NpcSpawnerAppearance;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounter;
import net.pelrevel.dce.core.spawner.NpcSpawnerNetworking;
import net.pelrevel.dce.core.spawner.NpcSpawnerParticleType;
import net.pelrevel.dce.core.spawner.NpcSpawnerRedstoneGate;
import net.pelrevel.dce.core.spawner.NpcSpawnerSettings;
import net.pelrevel.dce.core.spawner.NpcSpawnerSourceEntry;
import net.pelrevel.dce.core.spawner.NpcSpawnerSourceRef;
import net.pelrevel.dce.core.spawner.NpcSpawnerSourceSummary;
import net.pelrevel.dce.core.spawner.NpcSpawnerSpawnMode;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Tabs 0 to 3 are source roster, spawn, conditions and effects. ENCOUNTER_TAB takes the roster
 * tab's place whenever the draft mode does not use the NPC roster. The draft held in settings,
 * encounter and conditionModel stays apart from serverSettings and serverEncounter, which change
 * only through applyServerState.
 */
final class NpcSpawnerScreen extends DochiEditorScreen {
    /**
     * Minimum editor canvas handed to EditorScale. Every coordinate below is in that canvas, not
     * in raw screen pixels.
     */
    private static final int MIN_WIDTH = 960;
    private static final int MIN_HEIGHT = 540;
    /**
     * Floor for an assigned-source row. Rows grow taller only when their labels wrap.
     */
    private static final int ASSIGNED_SOURCE_ROW_HEIGHT = 36;
    /**
     * Translation keys indexed by tab number 0 to 3. ENCOUNTER_TAB has no entry here and gets its
     * label from its own branch in tabLabel.
     */
    private static final String[] TAB_KEYS = {"dochi.npc_spawner.tab.source", "dochi.npc_spawner.tab.spawn",
            "dochi.npc_spawner.tab.conditions", "dochi.npc_spawner.tab.effects"};
    /**
     * Fifth tab slot. It never shows beside tab 0, because init swaps between the two with
     * setupTab().
     */
    private static final int ENCOUNTER_TAB = 4;

    /**
     * Fixed vertical bands of the canvas. Only the widths and the content height depend on the
     * canvas size; see layout().
     */
    private record Layout(int mainX, int mainWidth, int contextY, int contextHeight,
                          int tabsY, int contentY, int contentHeight) {}

    @FunctionalInterface
    private interface ConditionMutation {
        boolean apply(DialogueConditionGroupEditorModel model);
    }

    /**
     * One choice for either kind of selector. id is compared with the current selection and
     * searched along with the label, and action applies the choice to the draft.
     */
    private record SelectorOption(String id, Component label, Runnable action) {}

    /**
     * State of an open search selector. The anchor's geometry is copied when it opens, so the
     * flyout can be placed without keeping a button that init may replace.
     */
    private record SelectorFlyout(Component title, List<SelectorOption> options,
                                  int anchorX, int anchorY, int anchorWidth) {}

    /**
     * Canvas geometry of the search selector from selectorFlyoutLayout. List and search
     * coordinates are absolute, not relative to the panel.
     */
    private record SelectorFlyoutLayout(int x, int y, int width, int height, int listX,
                                        int listY, int listWidth, int listHeight,
                                        int searchX, int searchY, int searchWidth) {}

    /**
     * A button plus how drawStyledButtons paints it. The label is kept here so the painter and the
     * caption flow read the same text.
     */
    private record StyledButton(Button button, Component label, EditorFormStyle.Role role,
                                boolean selected) {}

    /**
     * value is the switch state when the switch was built. Every toggle rebuilds the screen, so
     * this value is always replaced by a fresh one.
     */
    private record SwitchControl(Button button, Component label, boolean value) {}

    /**
     * On-screen cell of the assigned-source table. These are rebuilt from the row viewport before
     * each draw and each click.
     */
    private record AssignedSourceRow(NpcSpawnerSourceEntry entry, int x, int y, int width, int height) {}

    /**
     * Visible cell of the condition list. index points into conditionModel, not into
     * conditionRows.
     */
    private record ConditionRow(int index, int x, int y, int width, int height) {}

    /**
     * Footer buttons of the source picker. They are drawn and hit-tested by hand rather than added
     * as widgets.
     */
    private record PickerActions(Component add, Component cancel, int addX, int cancelX,
                                 int addWidth, int cancelWidth) {}

    /**
     * Arranges the current tab's widgets, captions and short dividers inside its regions. It is
     * rebuilt at the end of every init().
     */
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    /**
     * Labels drawn through this group start over with beginFrame() each frame. They get clicks,
     * drags and wheel input before other handlers.
     */
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Caption recorded during the collection pass. bounds starts at the requested spot and is
     * replaced by whatever rectangle the flow assigns to it.
     */
    private static final class SpawnerCaption {
        final String text; final Component component; EditorOwnerFormFlow.Rect bounds; final int color;
        SpawnerCaption(Component component, int x, int y, int width, int color) {
            this.component = component; this.text = component.getString(); this.bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10); this.color = color;
        }
    }
    /**
     * Captions of the current build, keyed by captionKey and kept in insertion order. The draw
     * pass looks them up by the same key to find their flowed position.
     */
    private final Map<String, SpawnerCaption> captionGeometry = new LinkedHashMap<>();
    /**
     * Divider rectangles keyed by their requested corners. Flowed dividers have their moved
     * rectangle stored back under the same key.
     */
    private final Map<String, EditorOwnerFormFlow.Rect> dividerGeometry = new LinkedHashMap<>();
    /**
     * True only while buildCaptionFlow runs the tab renderers with a null GuiGraphics.
     * spawnerCaption and spawnerDivider then record geometry instead of drawing.
     */
    private boolean collectingCaptions;
    /**
     * Scrollable viewports for the assigned table and the condition list. init does not reset
     * them, so scrolling survives rebuilds; applyServerState and resetDraft reset the condition
     * list.
     */
    private final NpcLabelRows completeAssignedRows = new NpcLabelRows();
    private final NpcLabelRows completeConditionRows = new NpcLabelRows();
    /**
     * Row lists of the source picker and the search selector. Their entries are set again whenever
     * the filtered options change.
     */
    private final EditorLabelList sourcePickerRows = new EditorLabelList();
    private final EditorLabelList completeSelectorRows = new EditorLabelList();
    /**
     * Block position of the edited spawner. It is sent with every networking request and is never
     * null.
     */
    private final BlockPos pos;
    /**
     * Widget registries filled by the add helpers during init and cleared at its start. The
     * drawing, flow and commit code walk these lists instead of children().
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<SwitchControl> switchControls = new ArrayList<>();
    private final List<EditorTextField> fields = new ArrayList<>();
    private final List<Button> findButtons = new ArrayList<>();
    private final List<AssignedSourceRow> assignedSourceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    /**
     * Numeric setting fields, keyed by the names that commitNumericFields reads back through
     * value(). A tab that does not create a field leaves that setting unchanged.
     */
    private final Map<String, EditBox> numericFields = new LinkedHashMap<>();
    /**
     * Library sources offered by the picker, sorted by classification and then by name.
     */
    private List<NpcSpawnerSourceSummary> sources = List.of();
    /**
     * Sources assigned to the spawner, as last reported by the server. Roster changes are sent to
     * the server at once rather than drafted.
     */
    private List<NpcSpawnerSourceEntry> assignedSources = List.of();
    /**
     * serverSettings is the last saved copy. settings is the draft that the controls edit and that
     * saveSettings sends.
     */
    private NpcSpawnerSettings serverSettings = NpcSpawnerSettings.DEFAULT;
    private NpcSpawnerSettings settings = NpcSpawnerSettings.DEFAULT;
    /**
     * Saved encounter and its editable text draft. The first server state creates encounter, so it
     * is non-null once construction finishes.
     */
    private NpcSpawnerEncounter serverEncounter = NpcSpawnerEncounter.DEFAULT;
    private NpcSpawnerEncounterDraft encounter;
    /**
     * Paths offered by the scheduler, presentation and intro scene selectors, taken from the last
     * server state.
     */
    private List<String> encounterTrainers = List.of();
    private List<String> encounterPresentations = List.of();
    private List<String> encounterIntroScenes = List.of();
    /**
     * Whether the server reported encounter support. Without it the mode choosers are inactive and
     * saves leave out the encounter.
     */
    private boolean encountersAvailable;
    /**
     * Editable target conditions. After every change, syncConditionSettings copies result() into
     * the settings draft.
     */
    private DialogueConditionGroupEditorModel conditionModel =
            new DialogueConditionGroupEditorModel(NpcSpawnerSettings.DEFAULT.targetConditions());
    /**
     * The selection is kept by source id rather than by index, so it survives reordering and
     * removals in the server's list.
     */
    private String selectedAssignedSourceId = "";
    /**
     * Status line made of a translation key and a detail string. It is drawn in the success colour
     * when statusSuccess is true and in the error colour otherwise.
     */
    private String statusKey = "";
    private String statusDetail = "";
    private boolean statusSuccess = true;
    /**
     * activeCount and targetPresent are shown only when the saved mode is not an encounter mode.
     * lastReason fills in for an empty status line.
     */
    private int activeCount;
    private boolean targetPresent;
    private String lastReason = "";
    /**
     * Current tab, from 0 to ENCOUNTER_TAB.
     */
    private int tab;
    private EditBox sourceWeightField;
    /**
     * Weight text typed for each source id. It is kept across rebuilds and selection changes until
     * the server confirms it or the source leaves the roster.
     */
    private final Map<String, String> sourceWeightDrafts = new LinkedHashMap<>();
    /**
     * Field references of the current build. init nulls them first, so the commit methods skip
     * fields that are not shown.
     */
    private EditBox conditionKeyField;
    private EditBox conditionValueField;
    private EditBox appearanceScaleField;
    /**
     * Condition drag state. The pending index is the pressed row, the dragging index is set once
     * the pointer has moved far enough, and the drop index is the insertion slot; -1 means unset.
     */
    private int pendingConditionDragIndex = -1;
    private int draggingConditionIndex = -1;
    private int conditionDropIndex = -1;
    private double conditionDragStartX;
    private double conditionDragStartY;
    /**
     * Search selector state. selectorFlyout is non-null while it is open, and selectorSelection
     * holds the id of the highlighted option.
     */
    private SelectorFlyout selectorFlyout;
    private EditBox selectorSearchField;
    private String selectorQuery = "";
    private String selectorSelection = "";
    /**
     * Asks the next selector render to scroll the current selection into view, once.
     */
    private boolean revealSelectorSelection;
    /**
     * Modal source picker state. The entries are the filtered view, and selectedPickerEntry
     * indexes into them, with -1 for none.
     */
    private boolean sourcePickerOpen;
    private EditBox sourcePickerSearch;
    private String sourcePickerQuery = "";
    private int selectedPickerEntry = -1;
    private List<NpcSpawnerSourceSummary> sourcePickerEntries = List.of();

    /**
     * A null position becomes the origin. An immutable copy is kept, so later changes to a mutable
     * position passed in cannot move the editor.
     */
    NpcSpawnerScreen(BlockPos pos, boolean success, String messageKey, String detail, CompoundTag data) {
        super(Component.translatable("dochi.npc_spawner.title"));
        this.pos = pos == null ? BlockPos.ZERO : pos.immutable();
        // encounter is still null here, so this first state always replaces the draft. minecraft
        // is not set yet, so no widgets are built until the screen is shown.
        applyServerState(success, messageKey, detail, data);
    }

    BlockPos spawnerPos() { return pos; }

    /**
     * Merges a server state into the screen. The draft is replaced on the first call or after a
     * successful save. Any other reply keeps unsaved edits, and the open fields are committed
     * first so the rebuild at the end does not lose typed text.
     */
    void applyServerState(boolean success, String messageKey, String detail, CompoundTag data) {
        boolean replaceDraft = encounter == null
                || "dochi.npc_spawner.result.settings_saved".equals(messageKey);
        // Skipped while minecraft is null, because no widgets exist before the first init.
        if (!replaceDraft && minecraft != null) commitCurrentFields();
        // Captured before the roster is replaced. A removed source would no longer yield its label
        // afterwards.
        String previousAssignedSelection = selectedAssignedSourceId;
        String previousDetailLabel = assignedSources.stream()
                .filter(entry -> entry.source().sourceId().equals(detail))
                .map(this::assignedSourceLabel).findFirst().orElse("");
        // Ids before the reply. They are used to find the newly added source when the reply's
        // detail does not name it.
        Set<String> previousAssignedIds = assignedSources.stream()
                .map(entry -> entry.source().sourceId()).collect(Collectors.toSet());
        // A null tag decodes as empty: no sources, no roster and default readouts.
        CompoundTag state = data == null ? new CompoundTag() : data;
        List<NpcSpawnerSourceSummary> decoded = new ArrayList<>();
        ListTag entries = state.getList("Entries", Tag.TAG_COMPOUND);
        // At most 1088 summaries are decoded. An entry that fails to decode is skipped and does
        // not count toward the cap.
        for (int i = 0; i < entries.size() && decoded.size() < 1088; i++) {
            try { decoded.add(NpcSpawnerSourceSummary.fromTag(entries.getCompound(i))); }
            catch (RuntimeException ignored) {}
        }
        // Sorted by classification id, then by name ignoring case. The picker lists sources in
        // this order.
        decoded.sort(Comparator.comparing(NpcSpawnerSourceSummary::classificationId)
                .thenComparing(NpcSpawnerSourceSummary::name, String.CASE_INSENSITIVE_ORDER));
        sources = List.copyOf(decoded);
        // A list under Sources wins. Otherwise a single compound under Source is read as one entry
        // with weight 100 and an empty display name. With neither, or a Source that fails to
        // decode, the roster is empty.
        if (state.contains("Sources", Tag.TAG_LIST)) {
            assignedSources = NpcSpawnerSourceEntry.fromListTag(state.getList("Sources", Tag.TAG_COMPOUND));
        } else if (state.contains("Source", Tag.TAG_COMPOUND)) {
            try {
                assignedSources = List.of(new NpcSpawnerSourceEntry(
                        NpcSpawnerSourceRef.fromTag(state.getCompound("Source")), 100, ""));
            } catch (RuntimeException ignored) {
                assignedSources = List.of();
            }
        } else assignedSources = List.of();
        // Settings are optional in the reply. When they are absent, the previous saved copy is
        // kept rather than reset to defaults.
        serverSettings = state.contains("Settings", Tag.TAG_COMPOUND)
                ? NpcSpawnerSettings.fromTag(state.getCompound("Settings")) : serverSettings;
        encountersAvailable = state.getBoolean("EncountersAvailable");
        // The encounter tab cannot stay open once the server reports no encounter support.
        if (!encountersAvailable && tab == ENCOUNTER_TAB) tab = 0;
        serverEncounter = NpcSpawnerEncounter.fromTag(state.getCompound("Encounter"));
        // A kept draft is left untouched. Only a replaced one is rebuilt from the saved settings,
        // encounter and conditions.
        if (replaceDraft) {
            settings = serverSettings;
            encounter = new NpcSpawnerEncounterDraft(pos, serverEncounter);
            conditionModel = new DialogueConditionGroupEditorModel(settings.targetConditions());
        }
        encounterTrainers = encounterPaths(state, "EncounterTrainers");
        encounterPresentations = encounterPaths(state, "EncounterPresentations");
        encounterIntroScenes = encounterPaths(state, "EncounterIntroScenes");
        activeCount = Math.max(0, state.getInt("ActiveCount"));
        targetPresent = state.getBoolean("TargetPresent");
        lastReason = clean(state.getString("LastReason"), 160);
        // After source_added the new source becomes selected. The detail is tried as its id first;
        // if that id is not in the roster, the first id missing from the old roster is used.
        // Example: roster a,b receives a,b,c with an unmatched detail, so c is chosen.
        String responseSelection = "dochi.npc_spawner.result.source_added".equals(messageKey)
                ? clean(detail, 160) : previousAssignedSelection;
        if ("dochi.npc_spawner.result.source_added".equals(messageKey)
                && !containsAssignedSource(responseSelection)) {
            responseSelection = assignedSources.stream().map(entry -> entry.source().sourceId())
                    .filter(sourceId -> !previousAssignedIds.contains(sourceId)).findFirst()
                    .orElse(responseSelection);
        }
        // Otherwise the previous selection is kept if it is still assigned. Failing that, the
        // first roster entry is chosen, or none when the roster is empty.
        if (containsAssignedSource(responseSelection)) selectedAssignedSourceId = responseSelection;
        else if (assignedSources.stream().anyMatch(entry -> entry.source().sourceId().equals(previousAssignedSelection)))
            selectedAssignedSourceId = previousAssignedSelection;
        else selectedAssignedSourceId = assignedSources.isEmpty() ? "" : assignedSources.getFirst().source().sourceId();
        statusSuccess = success;
        statusKey = clean(messageKey, 160);
        // The detail depends on the result. After an add it is the new source's label; after a
        // removal or weight change it is the label captured before the update; otherwise it is the
        // raw detail.
        statusDetail = switch (statusKey) {
            case "dochi.npc_spawner.result.source_added" -> assignedSourceLabel(selectedAssignedSource());
            case "dochi.npc_spawner.result.source_removed",
                    "dochi.npc_spawner.result.weight_updated" -> previousDetailLabel;
            default -> clean(detail, 256);
        };
        // Drafts for sources that are no longer assigned are dropped.
        sourceWeightDrafts.keySet().removeIf(sourceId -> !containsAssignedSource(sourceId));
        // A weight draft is discarded once the server confirms exactly that weight. A draft that
        // differs, say 40 typed while the confirmed weight is 30, is kept.
        if ("dochi.npc_spawner.result.weight_updated".equals(statusKey)) {
            assignedSources.stream().filter(entry -> entry.source().sourceId().equals(detail)).findFirst()
                    .filter(entry -> parseInt(sourceWeightDrafts.getOrDefault(detail, ""), -1) == entry.weight())
                    .ifPresent(entry -> sourceWeightDrafts.remove(detail));
        }
        // The condition scroll resets, and any open search selector closes, because its options
        // were built from the previous state.
        completeConditionRows.reset();
        closeSelectorFlyout();
        if (minecraft != null) {
            init();
            // Scrolls a newly added source into view. This must follow init, which gives the table
            // its bounds.
            if (tab == 0 && "dochi.npc_spawner.result.source_added".equals(statusKey))
                completeAssignedRows.reveal(assignedSources.indexOf(selectedAssignedSource()));
        }
    }

    void reportError(String messageKey, String detail) {
        statusSuccess = false;
        statusKey = clean(messageKey, 160);
        statusDetail = clean(detail, 256);
    }

    @Override
    protected void init() {
        // init() runs after every edit that changes what is shown. All widget lists and field
        // references are cleared first so the commit methods never read a widget left from an
        // earlier build or another tab. clearWidgets() keeps the focus, so it is dropped too, or
        // a key would still press a button from the earlier build.
        clearWidgets();
        clearFocus();
        // Any inline dropdown closes on every rebuild. Its anchor was a button from the build
        // being thrown away.
        EditorDropdownLayer.close(this);
        styledButtons.clear();
        switchControls.clear();
        fields.clear();
        findButtons.clear();
        assignedSourceRows.clear();
        conditionRows.clear();
        numericFields.clear();
        sourceWeightField = null;
        conditionKeyField = null;
        conditionValueField = null;
        appearanceScaleField = null;
        sourcePickerSearch = null;
        Layout l = layout();
        // Navigation buttons are created through this screen's addButton, so they are styled,
        // flowed and drawn like the rest of the toolbar.
        EditorNavigationButtons.add(this, (x, y, w, label, action) ->
                addButton(x, y, w, Component.literal(label), action), this::commitCurrentFields);
        // Toolbar buttons sit at y 16 in 26-pixel steps. drawStyledButtons picks each icon by
        // these exact positions, so moving a button changes or removes its icon.
        addButton(68, 16, 20, tr("dochi.editor.topbar.editors"), button -> {
            commitCurrentFields();
            DochiGameEditorClient.returnToLocalEditorSelectScreen();
        });
        Button create = addButton(94, 16, 20, tr("dochi.editor.topbar.create_new"), b -> {});
        create.active = false;
        Button addNpc = addButton(120, 16, 20, tr("dochi.npc_spawner.source.add"), b -> openSourcePicker());
        // Adding is offered only while the roster is in use and holds fewer than 64 sources.
        addNpc.active = usesNpcRoster() && assignedSources.size() < 64;
        addButton(146, 16, 20, tr("dochi.editor.topbar.save"), b -> saveSettings());
        Button saveAs = addButton(172, 16, 20, tr("dochi.editor.topbar.save_as"), b -> {});
        saveAs.active = false;
        addButton(198, 16, 20, tr("dochi.editor.topbar.reset"), b -> resetDraft());
        // Tab 0 and ENCOUNTER_TAB share one slot, and whichever is open is swapped for the one the
        // current mode uses. Example: a POKEMON draft on tab 0 lands on ENCOUNTER_TAB.
        if (tab == 0 || tab == ENCOUNTER_TAB) tab = setupTab();
        initModeControls(l);
        int tabX = l.mainX() + 12;
        // Four tab buttons from left to right, each as wide as its label plus padding. The open
        // tab's button is drawn with the PAGE role's selected look.
        for (int target : new int[]{setupTab(), 1, 2, 3}) {
            Component label = tabLabel(target);
            int width = actionWidth(label);
            addButton(tabX, l.tabsY(), width, label, b -> switchTab(target), EditorFormStyle.Role.PAGE, target == tab);
            tabX += width + 4;
        }
        // An out-of-range tab falls back to the source tab.
        switch (tab) {
            case 0 -> initSourceTab(l);
            case 1 -> initSpawnTab(l);
            case 2 -> initConditionsTab(l);
            case 3 -> initEffectsTab(l);
            case ENCOUNTER_TAB -> initEncounterTab(l);
            default -> {
                tab = 0;
                initSourceTab(l);
            }
        }
        // Must come after every widget is created, because the flow reads the widget registries
        // filled above.
        buildCaptionFlow();
        // The picker's search field is created outside children(). The picker's handlers render it
        // and forward input to it themselves.
        if (sourcePickerOpen) initSourcePicker();
    }

    /**
     * Builds the context row: target chooser, method chooser, enabled switch and save button, from
     * left to right with 12-pixel gaps. The space left after the fixed-width switch, the button
     * and three gaps is split evenly, and each chooser then shrinks to its widest possible label.
     */
    private void initModeControls(Layout l) {
        int x = l.mainX() + 16;
        int y = l.contextY() + 14;
        Component enabled = tr("dochi.npc_spawner.enabled");
        Component save = tr("dochi.npc_spawner.mode.save");
        int enabledWidth = Math.max(64, font.width(enabled) + 44);
        int saveWidth = actionWidth(save);
        int right = l.mainX() + l.mainWidth() - 16;
        // Example: x 30, right 930, a 100-pixel switch and a 60-pixel save button leave 900 - 196
        // = 704, so each chooser may use up to 352.
        int available = right - x - enabledWidth - saveWidth - 36;
        int chooserWidth = available / 2;
        var targetModes = new NpcSpawnerEncounter.Mode[]{
                NpcSpawnerEncounter.Mode.NONE, NpcSpawnerEncounter.Mode.POKEMON
        };
        int targetWidth = choiceWidth(chooserWidth, targetModes, this::spawnTargetControl);
        Button target = addChoiceButton(x, y, targetWidth,
                spawnTargetControl(encounter.mode()), this::openSpawnerTargets);
        // The target chooser works only when the server supports encounters. The method chooser
        // works only when more than one method fits the target.
        target.active = encountersAvailable;
        var methods = spawnMethods();
        int methodWidth = choiceWidth(chooserWidth, methods, this::spawnMethodControl);
        Button mode = addChoiceButton(target.getX() + target.getWidth() + 12, y, methodWidth,
                spawnMethodControl(encounter.mode()), this::openSpawnerMethods);
        mode.active = methods.length > 1;
        // Toggling commits first, because init rebuilds every field from the draft.
        Button enabledSwitch = addSwitch(mode.getX() + mode.getWidth() + 12, y,
                enabledWidth, enabled, settings.enabled(),
                b -> {
                    commitCurrentFields();
                    settings = settings.withEnabled(!settings.enabled());
                    init();
                });
        addButton(enabledSwitch.getX() + enabledSwitch.getWidth() + 12, y, saveWidth, save,
                b -> saveSettings());
    }

    /**
     * Offers one NPC target and one POKEMON target, each keeping the current mode when that mode
     * already belongs to its side. Example: a WILD draft offers NONE and WILD, and a
     * HIDDEN_TRAINER draft offers HIDDEN_TRAINER and POKEMON.
     */
    private void openSpawnerTargets(Button anchor) {
        boolean pokemon = encounter.mode().usesPokemonSpecies();
        var npcMode = pokemon ? NpcSpawnerEncounter.Mode.NONE : encounter.mode();
        var pokemonMode = pokemon ? encounter.mode() : NpcSpawnerEncounter.Mode.POKEMON;
        openInlineSelector(anchor, encounter.mode().name(), List.of(
                new SelectorOption(npcMode.name(), spawnTargetName(npcMode),
                        () -> selectSpawnerMode(npcMode)),
                new SelectorOption(pokemonMode.name(), spawnTargetName(pokemonMode),
                        () -> selectSpawnerMode(pokemonMode))));
    }

    /**
     * Methods that fit the current target. A species target gets POKEMON or WILD. NONE or
     * HIDDEN_TRAINER are offered when the saved mode is HIDDEN_TRAINER. Otherwise NONE is the only
     * choice, which includes every case where encounters are unsupported.
     */
    private NpcSpawnerEncounter.Mode[] spawnMethods() {
        if (encountersAvailable && encounter.mode().usesPokemonSpecies()) {
            return new NpcSpawnerEncounter.Mode[]{
                    NpcSpawnerEncounter.Mode.POKEMON, NpcSpawnerEncounter.Mode.WILD
            };
        }
        if (encountersAvailable
                && serverEncounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
            return new NpcSpawnerEncounter.Mode[]{
                    NpcSpawnerEncounter.Mode.NONE, NpcSpawnerEncounter.Mode.HIDDEN_TRAINER
            };
        }
        return new NpcSpawnerEncounter.Mode[]{NpcSpawnerEncounter.Mode.NONE};
    }

    private void openSpawnerMethods(Button anchor) {
        var methods = spawnMethods();
        List<SelectorOption> options = Arrays.stream(methods)
                .map(mode -> new SelectorOption(mode.name(), spawnMethodName(mode),
                        () -> selectSpawnerMode(mode))).toList();
        openInlineSelector(anchor, encounter.mode().name(), options);
    }

    private Component spawnTargetName(NpcSpawnerEncounter.Mode mode) {
        return tr(mode.usesPokemonSpecies()
                ? "dochi.npc_spawner.target.pokemon" : "dochi.npc_spawner.target.npc");
    }

    private Component spawnTargetControl(NpcSpawnerEncounter.Mode mode) {
        return tr("dochi.npc_spawner.target.control", spawnTargetName(mode));
    }

    /**
     * NONE and POKEMON share the regular label, since each is the plain method of its target.
     */
    private Component spawnMethodName(NpcSpawnerEncounter.Mode mode) {
        return tr(switch (mode) {
            case NONE, POKEMON -> "dochi.npc_spawner.method.regular";
            case WILD -> "dochi.npc_spawner.method.grass";
            case HIDDEN_TRAINER -> "dochi.npc_spawner.method.legacy_trainer";
        });
    }

    private Component spawnMethodControl(NpcSpawnerEncounter.Mode mode) {
        return tr("dochi.npc_spawner.method.control", spawnMethodName(mode));
    }

    /**
     * True unless the server supports encounters and the draft mode is an encounter mode. It
     * decides which spawn and effect controls appear.
     */
    private boolean usesRegularSpawning() {
        return !encountersAvailable || !encounter.mode().isEncounter();
    }

    /**
     * The assigned-source roster is used only in NONE mode, or in any mode when encounters are
     * unsupported.
     */
    private boolean usesNpcRoster() {
        return !encountersAvailable || encounter.mode() == NpcSpawnerEncounter.Mode.NONE;
    }

    private int setupTab() {
        return usesNpcRoster() ? 0 : ENCOUNTER_TAB;
    }

    /**
     * ENCOUNTER_TAB is titled by mode. Tab 1 is renamed to encounter timing whenever regular
     * spawning is off.
     */
    private Component tabLabel(int target) {
        if (target == ENCOUNTER_TAB) return tr(switch (encounter.mode()) {
            case POKEMON -> "dochi.npc_spawner.tab.pokemon";
            case WILD -> "dochi.npc_spawner.tab.wild_setup";
            default -> "dochi.npc_spawner.tab.trainer_setup";
        });
        return tr(target == 1 && !usesRegularSpawning()
                ? "dochi.npc_spawner.tab.encounter_timing" : TAB_KEYS[target]);
    }

    /**
     * Creates the picker's search field from the stored query, so a rebuild keeps the text. Typing
     * clears the highlight and the scroll before refiltering.
     */
    private void initSourcePicker() {
        EditorFlyoutUi.LoadLayout layout = sourcePickerLayout();
        sourcePickerSearch = new EditorTextField(font, layout.searchX(), layout.searchY(),
                layout.searchWidth(), layout.searchHeight(), tr("dochi.npc_spawner.source.search"));
        sourcePickerSearch.setMaxLength(128);
        sourcePickerSearch.setValue(sourcePickerQuery);
        sourcePickerSearch.setHint(tr("dochi.npc_spawner.source.search"));
        sourcePickerSearch.setResponder(value -> {
            sourcePickerQuery = value;
            selectedPickerEntry = -1;
            sourcePickerRows.reset();
            refreshSourcePicker();
        });
        sourcePickerSearch.setFocused(true);
        refreshSourcePicker();
    }

    /**
     * Refilters the pickable sources against the query and keeps the highlighted source by id. A
     * source matches when the lowercased join of its label, name, subject, id, origin and
     * classification contains the stripped, lowercased query. An empty query keeps every pickable
     * source.
     */
    private void refreshSourcePicker() {
        EditorFlyoutUi.LoadLayout layout = sourcePickerLayout();
        String query = sourcePickerQuery.strip().toLowerCase(Locale.ROOT);
        // Read before the list changes, because the index refers to the old list.
        String selectedId = selectedPickerEntry < 0 ? "" : sourcePickerEntries.get(selectedPickerEntry).sourceId();
        sourcePickerEntries = sources.stream()
                .filter(this::canPickSource)
                .filter(source -> query.isEmpty() || (sourceLabel(source) + ' '
                        + source.name() + ' ' + source.subject() + ' ' + source.sourceId() + ' '
                        + sourceOrigin(source).getString() + ' '
                        + classificationText(source.classificationId())).toLowerCase(Locale.ROOT)
                        .contains(query)).toList();
        // Found again by id. A highlight that was filtered out of the list becomes -1.
        selectedPickerEntry = -1;
        for (int i = 0; i < sourcePickerEntries.size(); i++) {
            if (sourcePickerEntries.get(i).sourceId().equals(selectedId)) {
                selectedPickerEntry = i;
                break;
            }
        }
        // Each row shows the label, then a metadata line with the classification and the origin.
        sourcePickerRows.entries(sourcePickerEntries.stream().map(source -> List.<Component>of(
                DochiGameEditorText.literal(sourceLabel(source)),
                tr("dochi.npc_spawner.source.picker.metadata",
                        classificationText(source.classificationId()), sourceOrigin(source)))).toList());
        sourcePickerRows.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }

    /**
     * Snapshot sources stay pickable even when already assigned. Any other source is hidden once
     * it is in the roster.
     */
    private boolean canPickSource(NpcSpawnerSourceSummary source) {
        return source.origin() == NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT
                || !containsAssignedSource(source.sourceId());
    }

    private Component sourceOrigin(NpcSpawnerSourceSummary source) {
        return tr(switch (source.origin()) {
            case LIBRARY -> "dochi.npc_spawner.source.picker.library";
            case SOULSTONE_SNAPSHOT -> "dochi.npc_spawner.source.picker.soul_stone";
            case DNPC_LIBRARY -> "dochi.npc_spawner.source.picker.dnpc";
        });
    }

    /**
     * Builds the add button and, when a source is selected, its weight editor and remove actions.
     * The table rows are laid out last.
     */
    private void initSourceTab(Layout l) {
        int x = l.mainX() + 12;
        int top = l.contentY();
        Button add = addButton(x, top + 36, tr("dochi.npc_spawner.source.add"), button -> openSourcePicker());
        add.active = assignedSources.size() < 64;
        NpcSpawnerSourceEntry selected = selectedAssignedSource();
        if (selected != null) {
            int inspectorX = sourceInspectorX(l) + 12;
            int weightY = sourceWeightY(l, selected);
            Component label = tr("dochi.npc_spawner.source.weight");
            int fieldX = inspectorX + font.width(label) + 10;
            String sourceId = selected.source().sourceId();
            // Shows the typed draft for this source if there is one, else its current weight. It
            // holds at most 5 characters, and the filter refuses anything but digits.
            sourceWeightField = addField(fieldX, weightY, 64,
                    sourceWeightDrafts.getOrDefault(sourceId, Integer.toString(selected.weight())), 5);
            sourceWeightField.setMessage(label);
            sourceWeightField.setFilter(value -> value.matches("[0-9]*"));
            // Every keystroke stores the draft, so switching to another source and back restores
            // unsaved text.
            sourceWeightField.setResponder(value -> sourceWeightDrafts.put(sourceId, value));
            addButton(fieldX + 68, weightY - 1, tr("dochi.npc_spawner.source.apply_weight"), button -> applySourceWeight());
            Button remove = addButton(inspectorX, weightY + 28, tr("dochi.npc_spawner.source.remove"),
                    button -> removeSelectedSource());
            // Clear all is offered only when two or more sources are assigned.
            if (assignedSources.size() > 1) {
                addButton(remove.getX() + remove.getWidth() + 4, weightY + 28,
                        tr("dochi.npc_spawner.source.clear_all"), button -> clearSources());
            }
        }
        rebuildAssignedSourceRows(l);
    }

    /**
     * Lays out two columns: choosers and switches on the left, numeric fields on the right in
     * 28-pixel steps. Example: mainWidth 932 gives columns 430 wide, the right column at leftX +
     * 454, and number fields 112 wide starting 132 into it. Field ids must match those read by
     * commitNumericFields.
     */
    private void initSpawnTab(Layout l) {
        int leftX = l.mainX() + 16;
        int gap = 24;
        int columnWidth = Math.max(260, (l.mainWidth() - 48 - gap) / 2);
        int rightX = leftX + columnWidth + gap;
        int firstY = l.contentY() + 42;
        boolean regular = usesRegularSpawning();
        int fieldX = rightX + 132;
        int fieldWidth = Math.min(112, Math.max(84, columnWidth - 132));
        addNumeric("cooldown", fieldX, firstY, fieldWidth, settings.cooldownTicks());
        // Max active appears for regular spawning and for WILD. The other encounter modes do not
        // get the field.
        if (regular || encounter.mode() == NpcSpawnerEncounter.Mode.WILD) {
            addNumeric("maxActive", fieldX, firstY + 28, fieldWidth, settings.maxActive());
        }
        // With regular spawning, the redstone chooser sits one row below the mode chooser.
        // Otherwise it takes the first row.
        int redstoneY = firstY + (regular ? 30 : 0);
        var redstones = NpcSpawnerRedstoneGate.values();
        int redstoneWidth = choiceWidth(columnWidth, redstones, value ->
                Component.translatable("dochi.npc_spawner.spawn.redstone",
                        tr("dochi.npc_spawner.redstone." + value.id())));
        addChoiceButton(leftX, redstoneY, redstoneWidth,
                Component.translatable("dochi.npc_spawner.spawn.redstone",
                        tr("dochi.npc_spawner.redstone." + settings.redstoneGate().id())),
                this::openRedstoneFlyout);
        // Encounter modes stop here. Only cooldown, possibly max active, and the redstone gate
        // apply to them.
        if (!regular) return;
        int controlWidth = Math.min(240, columnWidth);
        var modes = NpcSpawnerSpawnMode.values();
        int modeWidth = choiceWidth(columnWidth, modes, value ->
                Component.translatable("dochi.npc_spawner.spawn.mode",
                        tr("dochi.npc_spawner.mode." + value.id())));
        addChoiceButton(leftX, firstY, modeWidth,
                Component.translatable("dochi.npc_spawner.spawn.mode",
                        tr("dochi.npc_spawner.mode." + settings.spawnMode().id())),
                this::openSpawnModeFlyout);
        // Each switch commits the fields, flips one flag through copy() and rebuilds.
        addSwitch(leftX, firstY + 76, controlWidth,
                tr("dochi.npc_spawner.spawn.require_target_label"), settings.requireTarget(), b -> {
                    commitCurrentFields();
                    settings = copy(settings.spawnMode(), settings.redstoneGate(), !settings.requireTarget(),
                            settings.removeWhenInactive(), settings.visible(),
                            settings.spawnParticles(), settings.spawnParticleType());
                    init();
                });
        addSwitch(leftX, firstY + 104, controlWidth,
                tr("dochi.npc_spawner.spawn.remove_inactive_label"), settings.removeWhenInactive(), b -> {
                    commitCurrentFields();
                    settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
                            !settings.removeWhenInactive(), settings.visible(),
                            settings.spawnParticles(), settings.spawnParticleType());
                    init();
                });
        addNumeric("waveSize", fieldX, firstY + 56, fieldWidth, settings.waveSize());
        addNumeric("targetRadius", fieldX, firstY + 84, fieldWidth, settings.targetRadius());
        int positionY = l.contentY() + 202;
        addNumeric("offsetX", fieldX, positionY, fieldWidth, settings.offsetX());
        addNumeric("offsetY", fieldX, positionY + 28, fieldWidth, settings.offsetY());
        addNumeric("offsetZ", fieldX, positionY + 56, fieldWidth, settings.offsetZ());
        addNumeric("spawnRadius", fieldX, positionY + 84, fieldWidth, settings.spawnRadius());
    }

    /**
     * The left pane holds the condition mode, the list actions and the draggable list. The right
     * pane edits the selected condition. Add and duplicate do nothing once the model holds 32
     * conditions.
     */
    private void initConditionsTab(Layout l) {
        int leftWidth = conditionListWidth(l);
        int leftX = l.mainX();
        int top = l.contentY();
        int innerX = leftX + 12;
        int innerWidth = leftWidth - 24;
        addChoiceButton(innerX, top + 38, Math.min(innerWidth, font.width(conditionModeLabel()) + 24),
                conditionModeLabel(), this::openConditionModeFlyout);
        Button add = addButton(innerX, top + 66, tr("screen.dochi.condition_editor.add"), button -> {
            if (conditionModel.size() < 32) {
                mutateConditions(DialogueConditionGroupEditorModel::add);
            }
        });
        Button duplicate = addButton(add.getX() + add.getWidth() + 4, top + 66,
                tr("screen.dochi.condition_editor.duplicate"), button -> {
                    if (conditionModel.size() < 32) {
                        mutateConditions(DialogueConditionGroupEditorModel::duplicateSelected);
                    }
                });
        addButton(duplicate.getX() + duplicate.getWidth() + 4, top + 66,
                tr("screen.dochi.condition_editor.remove"), button -> mutateConditions(DialogueConditionGroupEditorModel::removeSelected));
        // Moving commits the field text first, so text typed into the selected condition travels
        // with it.
        Button up = addButton(innerX, top + 94, tr("screen.dochi.condition_editor.up"), button -> {
            commitConditionFields();
            conditionModel.moveSelected(-1);
            syncConditionSettings();
            ensureConditionSelectionVisible(l);
            init();
        });
        addButton(up.getX() + up.getWidth() + 4, top + 94, tr("screen.dochi.condition_editor.down"), button -> {
            commitConditionFields();
            conditionModel.moveSelected(1);
            syncConditionSettings();
            ensureConditionSelectionVisible(l);
            init();
        });
        rebuildConditionRows(l);
        JsonObject selected = conditionModel.selected();
        if (selected == null) return;
        // Inspector fields start 112 pixels past the pane edge. That leaves room for the captions
        // drawConditionCaptions draws at matching heights.
        int inspectorX = l.mainX() + leftWidth + 24;
        int labelWidth = 112;
        int fieldX = inspectorX + labelWidth;
        // Floored at 140 pixels however narrow the canvas is.
        int availableWidth = Math.max(140, l.mainX() + l.mainWidth() - fieldX - 24);
        String type = conditionType(selected);
        addChoiceButton(fieldX, top + 48, choiceWidth(availableWidth,
                DialogueConditionPanel.typeValues(false), this::conditionTypeLabel),
                conditionTypeLabel(type), this::openConditionTypeFlyout);
        addChoiceButton(fieldX, top + 78, choiceWidth(availableWidth,
                        DialogueConditionPanel.opsFor(type), value -> DochiGameEditorText.literal(value)),
                DochiGameEditorText.literal(DialogueDocument.string(selected, "op",
                        defaultOperator(type))), this::openConditionOperatorFlyout);
        // Types with a registered target picker get a find button, and the key field shrinks by 32
        // pixels to make room for it.
        boolean customTarget = ConditionTargetPickerRegistry.has(type);
        int targetWidth = Math.min(300, availableWidth) - (customTarget ? 32 : 0);
        conditionKeyField = addField(fieldX, top + 124, targetWidth,
                conditionKey(selected, type), 256);
        if (customTarget) {
            addFindButton(fieldX + targetWidth + 6, top + 124,
                    tr("screen.dochi.condition_editor.find"), button -> {
                        commitCurrentFields();
                        // The picked id is written to the condition's key property and copied into
                        // the field before the rebuild.
                        ConditionTargetPickerRegistry.open(type, this,
                                conditionKey(selected, type), id -> {
                                    selected.addProperty("key", id);
                                    conditionKeyField.setValue(id);
                                    syncConditionSettings();
                                    init();
                                });
                    });
        }
        String operator = DialogueDocument.string(selected, "op", defaultOperator(type));
        // The value field appears only when the type and operator need one. Numeric types get a
        // field at most 160 pixels wide.
        if (showsConditionValue(type, operator)) {
            conditionValueField = addField(fieldX, top + 154,
                    Math.min(numericConditionValue(type) ? 160 : 300, availableWidth),
                    conditionValue(selected, type), 512);
        }
    }

    /**
     * Spawn effects go in the left column and appearance in the right, using the same column math
     * as the spawn tab.
     */
    private void initEffectsTab(Layout l) {
        int gap = 24;
        int leftX = l.mainX() + 16;
        int columnWidth = Math.max(260, (l.mainWidth() - 48 - gap) / 2);
        int rightX = leftX + columnWidth + gap;
        int y = l.contentY() + 48;
        int controlWidth = Math.min(240, columnWidth);
        addSwitch(leftX, y, controlWidth,
                tr("dochi.npc_spawner.effects.visible_label"), settings.visible(), b -> {
                    commitCurrentFields();
                    settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
                            settings.removeWhenInactive(), !settings.visible(), settings.spawnParticles(),
                            settings.spawnParticleType());
                    init();
                });
        // Particle controls exist only for regular spawning. The particle type chooser is inactive
        // while particles are off.
        if (usesRegularSpawning()) {
            addSwitch(leftX, y + 28, controlWidth,
                    tr("dochi.npc_spawner.effects.particles_label"), settings.spawnParticles(), b -> {
                        commitCurrentFields();
                        settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
                                settings.removeWhenInactive(), settings.visible(), !settings.spawnParticles(),
                                settings.spawnParticleType());
                        init();
                    });
            Button particle = addChoiceButton(leftX, y + 62, choiceWidth(columnWidth,
                            NpcSpawnerParticleType.values(), value -> Component.translatable(
                                    "dochi.npc_spawner.effects.particle_type",
                                    tr("dochi.npc_spawner.particle." + value.id()))),
                    Component.translatable("dochi.npc_spawner.effects.particle_type",
                            tr("dochi.npc_spawner.particle." + settings.spawnParticleType().id())),
                    this::openParticleFlyout);
            particle.active = settings.spawnParticles();
        }
        NpcSpawnerAppearance appearance = settings.appearance();
        addButton(rightX, y,
                Component.translatable("dochi.npc_spawner.appearance.select",
                        tr("dochi.npc_spawner.appearance." + appearance.type())),
                button -> openAppearancePicker());
        // Scale text can be edited only for custom appearances, and commitAppearanceScale skips it
        // for any other appearance.
        int fieldX = rightX + 112;
        int fieldWidth = Math.min(112, Math.max(84, columnWidth - 112));
        appearanceScaleField = addField(fieldX, y + 60, fieldWidth,
                Float.toString(appearance.scale()), 12);
        appearanceScaleField.active = appearance.custom();
        appearanceScaleField.setEditable(appearance.custom());
        Button billboard = addChoiceButton(rightX, y + 90, choiceWidth(columnWidth,
                        NpcSpawnerAppearance.billboardValues(), value ->
                                Component.translatable("dochi.npc_spawner.appearance.billboard", value)),
                Component.translatable("dochi.npc_spawner.appearance.billboard", appearance.billboard()),
                this::openBillboardFlyout);
        // The billboard chooser applies to custom appearances; the item transform chooser applies
        // only to the item type.
        billboard.active = appearance.custom();
        Button transform = addChoiceButton(rightX, y + 120, choiceWidth(columnWidth,
                        NpcSpawnerAppearance.itemTransformValues(), value ->
                                Component.translatable("dochi.npc_spawner.appearance.item_transform", value)),
                Component.translatable("dochi.npc_spawner.appearance.item_transform", appearance.itemTransform()),
                this::openItemTransformFlyout);
        transform.active = "item".equals(appearance.type());
    }

    /**
     * Lays out the encounter setup. POKEMON shows only its species table, in the left column.
     * Other modes put area corners, region picking and prelude choices on the left; the right
     * holds the scheduler for HIDDEN_TRAINER, or else the chance and species table. The y offsets
     * must stay in step with renderEncounterTab, which draws the captions.
     */
    private void initEncounterTab(Layout l) {
        int left = l.mainX() + 16;
        // Example: mainWidth 932 gives columns 434 wide, with the right column starting 458 past
        // left.
        int column = (l.mainWidth() - 64) / 2;
        int right = left + column + 24;
        int y = l.contentY();

        if (encounter.mode() == NpcSpawnerEncounter.Mode.POKEMON) {
            initSpeciesRows(left, y, column);
            return;
        }
        addEncounterCorner(left, y + 80, "first_corner", encounter.first);
        addEncounterCorner(left, y + 126, "second_corner", encounter.second);
        Component regionLabel = tr("dochi.npc_spawner.encounter.select_region");
        Button region = addButton(left, y + 178, regionLabel,
                button -> selectEncounterRegion());
        // Region selection needs NpcSpawnerEncounterClient to be available.
        region.active = NpcSpawnerEncounterClient.available();
        int preludeY = y + 220;
        addFindButton(left + column - 24, preludeY, tr("dochi.npc_spawner.encounter.presentation"),
                button -> openEncounterPrelude(button, true));
        addFindButton(left + column - 24, preludeY + 42, tr("dochi.npc_spawner.encounter.intro_scene"),
                button -> openEncounterPrelude(button, false));
        // Responders write every keystroke straight into the draft, so these fields need no
        // separate commit step.
        if (encounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
            encounterField(right, y + 54, column - 30, "scheduler", encounter.scheduler,
                    256, value -> encounter.scheduler = value);
            Button find = addFindButton(right + column - 24, y + 54,
                    tr("dochi.npc_spawner.encounter.find_scheduler"), this::openEncounterTrainers);
            find.active = !encounterTrainers.isEmpty();
        } else {
            encounterField(right, y + 273, 60, "chance", encounter.chance, 3,
                    value -> encounter.chance = value);
            initSpeciesRows(right, y, column);
        }
    }

    /**
     * One row per draft species row, 23 pixels apart, starting at y + 58. Example: column 434
     * gives speciesWidth 234. The species field sits at x and is 204 wide, find at x + 210, min
     * level at x + 240, max level at x + 306, and weight at x + 372, ending at x + 434.
     */
    private void initSpeciesRows(int x, int y, int column) {
        int speciesWidth = column - 200;
        for (int i = 0; i < encounter.rows.size(); i++) {
            int rowY = y + 58 + i * 23;
            var row = encounter.rows.get(i);
            // Each closure holds its own row object, so a field always writes to the row it was
            // built for.
            encounterField(x, rowY, speciesWidth - 30, "species", row.species,
                    128, value -> row.species = value);
            Button find = addFindButton(x + speciesWidth - 24, rowY,
                    tr("dochi.npc_spawner.encounter.find_species"),
                    button -> openEncounterSpecies(button, row));
            // Species lookup, like region selection, needs NpcSpawnerEncounterClient to be
            // available.
            find.active = NpcSpawnerEncounterClient.available();
            encounterField(x + speciesWidth + 6, rowY, 60, "min_level", row.min, 3,
                    value -> row.min = value);
            encounterField(x + speciesWidth + 72, rowY, 60, "max_level", row.max, 3,
                    value -> row.max = value);
            encounterField(x + speciesWidth + 138, rowY, 62, "weight", row.weight, 4,
                    value -> row.weight = value);
        }
    }

    /**
     * Draws the encounter captions at the offsets init used for the fields. Every drawing call
     * goes through spawnerCaption or spawnerDivider, which is what lets buildCaptionFlow call this
     * with a null GuiGraphics.
     */
    private void renderEncounterTab(GuiGraphics graphics, Layout l) {
        int left = l.mainX() + 16;
        int column = (l.mainWidth() - 64) / 2;
        int right = left + column + 24;
        int y = l.contentY();
        if (encounter.mode() == NpcSpawnerEncounter.Mode.POKEMON) {
            renderSpeciesHeadings(graphics, left, y, column, "pokemon_table");
            return;
        }
        spawnerCaption(graphics, tr("dochi.npc_spawner.encounter.area"), left, y + 16,
                column, 0xFF8DB7FF);
        // Vertical divider between the columns. It is taller than 2 pixels, so it stays fixed
        // rather than joining the flow.
        spawnerDivider(graphics, right - 12, y + 14, right - 11, y + l.contentHeight() - 14, 0xFF3B4658);
        encounterCaption(graphics, "first_corner", left, y + 64, column);
        encounterCaption(graphics, "second_corner", left, y + 110, column);
        drawEncounterAxes(graphics, left, y + 80);
        drawEncounterAxes(graphics, left, y + 126);
        encounterCaption(graphics, encounter.mode() == NpcSpawnerEncounter.Mode.WILD
                ? "wild_grass_hint" : "movement_hint", left, y + 151, column);
        int preludeY = y + 220;
        encounterCaption(graphics, "presentation", left, preludeY - 16, column);
        spawnerCaption(graphics, encounterPreludeLabel(encounter.presentation),
                left, preludeY + 4, column - 30,
                0xFFD8DDE8);
        encounterCaption(graphics, "intro_scene", left, preludeY + 26, column);
        // For WILD, an inherited intro scene is shown as none.
        String scene = encounter.mode() == NpcSpawnerEncounter.Mode.WILD
                && "@inherit".equals(encounter.introScene) ? "" : encounter.introScene;
        spawnerCaption(graphics, encounterPreludeLabel(scene), left, preludeY + 46,
                column - 30, 0xFFD8DDE8);
        if (encounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
            encounterCaption(graphics, "scheduler", right, y + 32, column);
            encounterCaption(graphics, "trainer_hint", right, y + 86, column);
        } else {
            encounterCaption(graphics, "chance", right, y + 257, column);
            renderSpeciesHeadings(graphics, right, y, column, "wild_table");
        }
    }

    /**
     * Headings at y + 40 line up with the columns used by initSpeciesRows, 18 pixels above the
     * first row.
     */
    private void renderSpeciesHeadings(GuiGraphics graphics, int x, int y, int column, String title) {
        int speciesWidth = column - 200;
        encounterCaption(graphics, title, x, y + 16, column);
        encounterCaption(graphics, "species", x, y + 40, speciesWidth);
        encounterCaption(graphics, "min_level", x + speciesWidth + 6, y + 40, 60);
        encounterCaption(graphics, "max_level", x + speciesWidth + 72, y + 40, 60);
        encounterCaption(graphics, "weight", x + speciesWidth + 138, y + 40, 62);
    }

    private void encounterCaption(GuiGraphics graphics, String label, int x, int y, int width) {
        spawnerCaption(graphics, tr("dochi.npc_spawner.encounter." + label), x, y, width, 0xFFD8DDE8);
    }

    /**
     * Adds a text field labelled by an encounter key. Its responder writes each edit into the
     * draft.
     */
    private void encounterField(int x, int y, int width, String label, String current,
                                int maximum, Consumer<String> consumer) {
        EditBox field = addField(x, y, width, current, maximum);
        field.setMessage(tr("dochi.npc_spawner.encounter." + label));
        field.setResponder(consumer);
    }

    /**
     * Three axis fields, 105 pixels apart, for one corner.
     */
    private void addEncounterCorner(int x, int y, String label,
                                    NpcSpawnerEncounterDraft.Corner corner) {
        addEncounterAxis(x, y, label, "X", corner.x, value -> corner.x = value);
        addEncounterAxis(x + 105, y, label, "Y", corner.y, value -> corner.y = value);
        addEncounterAxis(x + 210, y, label, "Z", corner.z, value -> corner.z = value);
    }

    private void addEncounterAxis(int x, int y, String label, String axis, String current,
                                  Consumer<String> consumer) {
        // Starts 15 pixels in, leaving room for the axis letter drawn by drawEncounterAxes. Holds
        // up to 11 characters.
        EditBox field = addField(x + 15, y, 82, current, 11);
        field.setMessage(Component.translatable("dochi.npc_spawner.encounter.coordinate",
                tr("dochi.npc_spawner.encounter." + label), axis));
        // An optional sign followed by digits, so -64 and +12 pass while 1-2 is refused. An empty
        // field or a lone sign is also allowed while typing.
        field.setFilter(value -> value.matches("[+-]?[0-9]*"));
        field.setResponder(consumer);
    }

    private void drawEncounterAxes(GuiGraphics graphics, int x, int y) {
        spawnerCaption(graphics, "X", x, y + 5, 15, 0xFFD8DDE8);
        spawnerCaption(graphics, "Y", x + 105, y + 5, 15, 0xFFD8DDE8);
        spawnerCaption(graphics, "Z", x + 210, y + 5, 15, 0xFFD8DDE8);
    }

    private Component encounterModeName(NpcSpawnerEncounter.Mode mode) {
        return tr("dochi.npc_spawner.encounter.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Commits only when the mode really changes. It then always opens the setup tab, which may
     * differ between modes.
     */
    private void selectSpawnerMode(NpcSpawnerEncounter.Mode mode) {
        if (encounter.mode() != mode) {
            commitCurrentFields();
            encounter.mode = mode;
        }
        switchTab(setupTab());
    }

    /**
     * Offers the trainer paths as a searchable list. Picking one sets the scheduler and rebuilds.
     */
    private void openEncounterTrainers(Button anchor) {
        List<SelectorOption> options = encounterTrainers.stream()
                .map(path -> new SelectorOption(path, Component.literal(path), () -> {
                    encounter.scheduler = path;
                    init();
                })).toList();
        openSearchSelector(anchor, tr("dochi.npc_spawner.encounter.scheduler"),
                encounter.scheduler, options);
    }

    /**
     * Reads a list of strings under key into an unmodifiable list, in stored order.
     */
    private static List<String> encounterPaths(CompoundTag state, String key) {
        ListTag entries = state.getList(key, Tag.TAG_STRING);
        List<String> paths = new ArrayList<>(entries.size());
        for (int index = 0; index < entries.size(); index++) paths.add(entries.getString(index));
        return List.copyOf(paths);
    }

    private Component encounterPreludeLabel(String value) {
        if (value.isEmpty()) return tr("dochi.npc_spawner.encounter.prelude_none");
        if (!"@inherit".equals(value)) return Component.literal(value);
        return tr(encounter.mode() == NpcSpawnerEncounter.Mode.WILD
                ? "dochi.npc_spawner.encounter.inherit_wild"
                : "dochi.npc_spawner.encounter.inherit_trainer");
    }

    private void openEncounterPrelude(Button anchor, boolean presentation) {
        List<SelectorOption> options = new ArrayList<>();
        Consumer<String> select = value -> {
            if (presentation) encounter.presentation = value;
            else encounter.introScene = value;
            init();
        };
        options.add(new SelectorOption("", encounterPreludeLabel(""), () -> select.accept("")));
        // Intro scenes only offer the inherit option for hidden trainers.
        if (presentation || encounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
            String inherit = "@inherit";
            options.add(new SelectorOption(
                    inherit, encounterPreludeLabel(inherit), () -> select.accept(inherit)));
        }
        for (String path : presentation ? encounterPresentations : encounterIntroScenes) {
            options.add(new SelectorOption(path, Component.literal(path), () -> select.accept(path)));
        }
        openSearchSelector(anchor, tr(presentation
                ? "dochi.npc_spawner.encounter.presentation"
                : "dochi.npc_spawner.encounter.intro_scene"),
                presentation ? encounter.presentation : encounter.introScene, options);
    }

    /**
     * Species options come from NpcSpawnerEncounterClient. A pick stores the species id in the
     * given row.
     */
    private void openEncounterSpecies(Button anchor,
                                      NpcSpawnerEncounterDraft.Row row) {
        List<SelectorOption> options = NpcSpawnerEncounterClient.species().stream()
                .map(species -> new SelectorOption(species.id(), Component.literal(species.label()), () -> {
                    row.species = species.id();
                    init();
                })).toList();
        openSearchSelector(anchor, tr("dochi.npc_spawner.encounter.find_species"),
                row.species, options);
    }

    /**
     * Opens region selection from the draft corners. When either corner's text cannot become a
     * position, both fall back to the saved corners. Those are stored relative to the spawner and
     * are offset by pos here.
     */
    private void selectEncounterRegion() {
        commitCurrentFields();
        BlockPos first, second;
        try {
            first = encounter.first.position();
            second = encounter.second.position();
        } catch (IllegalArgumentException invalid) {
            first = pos.offset(serverEncounter.first());
            second = pos.offset(serverEncounter.second());
        }
        // The callback writes the chosen corners into the draft and rebuilds.
        NpcSpawnerEncounterClient.open(this, pos, first, second, (newFirst, newSecond) -> {
            encounter.setCorners(newFirst, newSecond);
            init();
        });
    }

    /**
     * Measures every roster entry, then asks the viewport which rows are visible. Each row is as
     * tall as its wrapped label and classification plus 16, and at least 36. The viewport runs
     * from the list top to 12 pixels above the content bottom. Only visible cells become
     * AssignedSourceRow entries for drawing and clicks.
     */
    private void rebuildAssignedSourceRows(Layout l) {
        assignedSourceRows.clear();
        int width = assignedSourceTableWidth(l);
        // The name column gets what remains after the chance column and 16 pixels of padding.
        int nameWidth = width - assignedChanceWidth(width) - 16;
        List<Integer> heights = new ArrayList<>();
        for (NpcSpawnerSourceEntry entry : assignedSources) {
            int lineHeight = labelHeight(assignedSourceLabel(entry), nameWidth)
                    + labelHeight(classificationText(entry.source().expectedClassificationId()), nameWidth);
            heights.add(Math.max(ASSIGNED_SOURCE_ROW_HEIGHT, lineHeight + 16));
        }
        int y = assignedSourceListY(l);
        completeAssignedRows.tableBounds(assignedSourceTableX(l), y, width,
                l.contentY() + l.contentHeight() - 12 - y, heights);
        for (LabelFlowLayout.Cell row : completeAssignedRows.visible()) {
            assignedSourceRows.add(new AssignedSourceRow(
                    assignedSources.get(row.index()), row.x(), row.y(), row.width(), row.height()));
        }
    }

    /**
     * Display name, else name, else the source id.
     */
    private static String sourceLabel(NpcSpawnerSourceSummary source) {
        return firstNonBlank(source.displayName(), firstNonBlank(source.name(), source.sourceId()));
    }

    /**
     * Uses the same scheme as the roster. Each condition's summary is wrapped at the row width
     * minus 42 and padded by 16, with a floor of 28 pixels. The viewport stops 44 pixels above the
     * content bottom and is at least 1 pixel high.
     */
    private void rebuildConditionRows(Layout l) {
        conditionRows.clear();
        int width = conditionListWidth(l) - 24;
        List<Integer> heights = new ArrayList<>();
        for (int i = 0; i < conditionModel.size(); i++) {
            heights.add(Math.max(28, labelHeight(conditionSummary(i), Math.max(1, width - 42)) + 16));
        }
        completeConditionRows.bounds(l.mainX() + 12, conditionListY(l), width,
                Math.max(1, l.contentY() + l.contentHeight() - 44 - conditionListY(l)), heights);
        for (LabelFlowLayout.Cell row : completeConditionRows.visible()) {
            conditionRows.add(new ConditionRow(
                    row.index(), row.x(), row.y(), row.width(), row.height()));
        }
    }

    /**
     * Scales drawing to the editor canvas and converts the mouse into canvas pixels. Example: at a
     * scale of 2.0, a pointer at 301 maps to 151 after rounding.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double renderScale = renderScale();
        int editorMouseX = (int) Math.round(mouseX / renderScale);
        int editorMouseY = (int) Math.round(mouseY / renderScale);
        graphics.pose().pushPose();
        graphics.pose().scale((float) renderScale, (float) renderScale, 1.0F);
        renderEditor(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.pose().popPose();
    }

    /**
     * Draws the whole editor in canvas coordinates. Overlays come last so they cover the tab.
     * While one is open, the hover position passed below is -1, so nothing underneath highlights.
     */
    private void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Layout l = layout();
        boolean obscured = sourcePickerOpen || selectorFlyout != null
                || EditorDropdownLayer.isOpen(this);
        int hoverX = obscured ? -1 : mouseX;
        int hoverY = obscured ? -1 : mouseY;
        int width = editorWidth();
        int height = editorHeight();
        graphics.fill(0, 0, width, height, 0xD0101116);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 6, 6, width - 12, height - 12,
                0xF0181D24, 0xFF6A7689);
        EditorTopbarLayout.drawDivider(graphics, width);
        drawPanel(graphics, l.mainX(), l.contextY(), l.mainWidth(), l.contextHeight());
        drawPanel(graphics, l.mainX(), l.contentY(), l.mainWidth(), l.contentHeight());
        graphics.drawString(font, title, 228, 20, 0xFF9DC5FF, false);
        graphics.drawString(font, Component.translatable("dochi.npc_spawner.position", pos.getX(), pos.getY(), pos.getZ()),
                228, 32, 0xFF9BA7B8, false);
        completeLabels.beginFrame();
        // Rows are rebuilt every frame, so scrolling and resizing show at once.
        if (tab == 0) rebuildAssignedSourceRows(l);
        else if (tab == 2) rebuildConditionRows(l);
        renderContext(graphics, l);
        switch (tab) {
            case 0 -> renderSourceTab(graphics, l, hoverX, hoverY);
            case 1 -> renderSpawnTab(graphics, l);
            case 2 -> renderConditionsTab(graphics, l, hoverX, hoverY);
            case 3 -> renderEffectsTab(graphics, l);
            case ENCOUNTER_TAB -> renderEncounterTab(graphics, l);
            default -> {
            }
        }
        drawStyledButtons(graphics, hoverX, hoverY);
        drawSwitches(graphics, hoverX, hoverY);
        // Iterates over a copy of children(), and clips each widget to its flowed place while it
        // renders.
        for (var child : List.copyOf(children())) {
            if (child instanceof AbstractWidget widget) {
                boolean clipped = captionFlow.clip(graphics, child);
                widget.render(graphics, hoverX, hoverY, partialTick);
                captionFlow.unclip(graphics, clipped);
            }
        }
        captionFlow.draw(graphics);
        // Overlays get the real mouse position, since they are the only parts that react while
        // open.
        EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
        renderSelectorFlyout(graphics, mouseX, mouseY);
        renderSourcePicker(graphics, mouseX, mouseY);
    }

    private EditorFlyoutUi.LoadLayout sourcePickerLayout() {
        return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
    }

    /**
     * Right-aligns cancel inside the layout's cancel slot and puts add 4 pixels to its left.
     */
    private PickerActions pickerActions(EditorFlyoutUi.LoadLayout layout) {
        Component add = tr("dochi.npc_spawner.source.add");
        Component cancel = tr("dochi.editor.select.cancel");
        int cancelWidth = actionWidth(cancel);
        int cancelX = layout.cancelX() + layout.cancelWidth() - cancelWidth;
        int addWidth = actionWidth(add);
        return new PickerActions(add, cancel, cancelX - 4 - addWidth, cancelX, addWidth, cancelWidth);
    }

    /**
     * Draws the modal picker between begin and end. end sits in finally, so a failure mid-draw
     * cannot leave the overlay state open.
     */
    private void renderSourcePicker(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!sourcePickerOpen) return;
        EditorFlyoutUi.LoadLayout layout = sourcePickerLayout();
        PickerActions actions = pickerActions(layout);
        EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        try {
            EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
            graphics.drawString(font, tr("dochi.npc_spawner.source.add"),
                    layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
            EditorLabelUi.draw(graphics, font, tr("dochi.npc_spawner.source.picker.help"),
                    layout.extensionX(), layout.extensionY(), layout.extensionWidth(),
                    0xFFAEB7C5, false);
            if (sourcePickerSearch != null) sourcePickerSearch.render(graphics, mouseX, mouseY, 0.0F);
            if (sourcePickerEntries.isEmpty()) {
                // Picks the empty-state text. It is empty when there are no library sources,
                // all_assigned when none can be picked, and no_match when the query filtered every
                // pickable source away.
                String key = sources.isEmpty()
                        ? "empty"
                        : sources.stream().noneMatch(this::canPickSource) ? "all_assigned" : "no_match";
                int messageHeight = EditorLabelUi.draw(graphics, font,
                        tr("dochi.npc_spawner.source.picker." + key),
                        layout.listX() + 8, layout.listY() + 8, layout.listWidth() - 16,
                        0xFFAEB7C5, false);
                // The POKEMON hint is placed below the message, using the message's measured
                // height.
                if (sources.isEmpty() && encountersAvailable) {
                    Component hint = tr("dochi.npc_spawner.source.picker.pokemon_hint",
                            spawnTargetName(NpcSpawnerEncounter.Mode.POKEMON));
                    EditorLabelUi.draw(graphics, font, hint,
                            layout.listX() + 8, layout.listY() + 14 + messageHeight,
                            layout.listWidth() - 16, 0xFFAEB7C5, false);
                }
            } else {
                sourcePickerRows.draw(graphics, font, selectedPickerEntry, mouseX, mouseY);
            }
            // Add is drawn active only while a row is highlighted, and addPickedSource ignores the
            // click otherwise.
            drawSourcePickerButton(graphics, actions.addX(), layout.footerY(), actions.addWidth(),
                    actions.add(), selectedPickerEntry >= 0, mouseX, mouseY);
            drawSourcePickerButton(graphics, actions.cancelX(), layout.footerY(), actions.cancelWidth(),
                    actions.cancel(), true, mouseX, mouseY);
        } finally {
            EditorFlyoutUi.end(graphics);
        }
    }

    /**
     * Draws a hand-placed 20-pixel picker button. Hover shows only when the button is active.
     */
    private void drawSourcePickerButton(GuiGraphics graphics, int x, int y, int width,
                                        Component label, boolean active, int mouseX, int mouseY) {
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, 20,
                active, active && inside(mouseX, mouseY, x, y, width, 20));
        EditorLabelUi.drawControl(graphics, font, label, x, y, width, 20, 6, true,
                active ? 0xFFD8DDE8 : 0xFF7F8896, false);
    }

    /**
     * Draws the readouts in a 180-pixel column 196 pixels from the right edge, and the status line
     * on the left.
     */
    private void renderContext(GuiGraphics graphics, Layout l) {
        int x = l.mainX() + 16;
        int y = l.contextY();
        int right = l.mainX() + l.mainWidth() - 196;
        int infoWidth = right - x - 16;
        // Warns when the draft mode differs from the saved one, and names the saved mode.
        if (encounter.mode() != serverEncounter.mode()) {
            EditorLabelUi.draw(graphics, font,
                    tr("dochi.npc_spawner.mode.unsaved",
                            encounterModeName(serverEncounter.mode())),
                    x, y + 50, infoWidth, 0xFFFFCF83, false);
        }
        if (!serverEncounter.mode().isEncounter()) {
            EditorLabelUi.draw(graphics, font,
                    tr("dochi.npc_spawner.summary.active_spawns", activeCount),
                    right, y + 50, 180, 0xFF9BA7B8, false);
            EditorLabelUi.draw(graphics, font,
                    tr("dochi.npc_spawner.summary.target",
                            tr(targetPresent ? "dochi.common.on" : "dochi.common.off")),
                    right, y + 67, 180, 0xFF9BA7B8, false);
        }
        Component status = DochiGameEditorText.literal(statusText());
        // With no status message, the translated last reason is shown instead, but only while the
        // roster is in use.
        if (status.getString().isBlank() && !lastReason.isBlank() && usesNpcRoster()) {
            status = tr("dochi.npc_spawner.summary.last_reason", tr(lastReason));
        }
        if (!status.getString().isBlank()) {
            EditorLabelUi.drawControl(graphics, font, status,
                    x, y + 66, infoWidth, 20, 0, false,
                    statusSuccess ? 0xFFA7FF70 : 0xFFFF8D7B, false);
        }
    }

    /**
     * Draws the divider, the roster count out of 64, and either the empty-pool text or the table,
     * then the inspector.
     */
    private void renderSourceTab(GuiGraphics graphics, Layout l, int mouseX, int mouseY) {
        int x = assignedSourceTableX(l);
        int inspectorX = sourceInspectorX(l);
        DrmUiSkinRenderer.drawClientVerticalDivider(
                graphics, inspectorX, l.contentY() + 1, l.contentHeight() - 2, 0xFF46515F);
        graphics.drawString(font, tr("dochi.npc_spawner.source.roster",
                assignedSources.size(), 64),
                x, l.contentY() + 16, 0xFF8DB7FF, false);
        int listY = assignedSourceListY(l);
        int width = assignedSourceTableWidth(l);
        if (assignedSources.isEmpty()) {
            EditorLabelUi.draw(graphics, font, tr("dochi.npc_spawner.source.pool_empty"),
                    x, listY - 12, width, 0xFFAEB7C5, false);
        } else {
            renderAssignedSourceTable(graphics, x, listY, width, mouseX, mouseY);
        }
        renderSelectedSource(graphics, l);
    }

    /**
     * Draws a header 20 pixels above the list, then each visible row clipped to the viewport.
     * Chance is the entry's weight over the roster total, to one decimal. Example: weights 1 and 3
     * show 25.0% and 75.0%, and a total of 0 shows 0.0% everywhere.
     */
    private void renderAssignedSourceTable(GuiGraphics graphics, int x, int listY,
                                           int width, int mouseX, int mouseY) {
        int chanceWidth = assignedChanceWidth(width);
        int divider = x + width - chanceWidth;
        int headerY = listY - 20;
        drawSourceHeader(graphics, x, headerY, width, 20, divider);
        EditorLabelUi.drawControl(graphics, font, tr("dochi.npc_spawner.source.column.assigned"),
                x, headerY, divider - x, 20, 8, false, 0xFFAEB7C5, false);
        EditorLabelUi.drawControl(graphics, font, tr("dochi.npc_spawner.source.column.chance"),
                divider, headerY, chanceWidth, 20, 8, true, 0xFFAEB7C5, false);
        int totalWeight = NpcSpawnerSourceEntry.totalWeight(assignedSources);
        int nameWidth = divider - x - 16;
        completeAssignedRows.clip(graphics);
        try {
            for (AssignedSourceRow row : assignedSourceRows) {
                NpcSpawnerSourceEntry entry = row.entry();
                boolean selected = entry.source().sourceId().equals(selectedAssignedSourceId);
                // Hover also needs the pointer inside the viewport, so a row clipped out of view
                // does not light up.
                boolean hovered = completeAssignedRows.contains(mouseX, mouseY)
                        && inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
                drawSourceTableRow(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered);
                String label = assignedSourceLabel(entry);
                EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(label),
                        row.x() + 8, row.y() + 6, nameWidth, 0xFFE2E8F0, false);
                // The classification sits 3 pixels under the wrapped name, which starts 6 pixels
                // into the row.
                EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(
                                classificationText(entry.source().expectedClassificationId())),
                        row.x() + 8, row.y() + 9 + labelHeight(label, nameWidth),
                        nameWidth, 0xFF8DB7FF, false);
                String chance = totalWeight <= 0 ? "0.0%" : String.format(
                        Locale.ROOT, "%.1f%%", entry.weight() * 100.0 / totalWeight);
                EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(chance),
                        divider, row.y(), chanceWidth, row.height(), 8, true, 0xFFA7FF70, false);
            }
        } finally { completeAssignedRows.endClip(graphics); }
        // The scroll bar is drawn after the clip ends.
        completeAssignedRows.drawBar(graphics);
    }

    /**
     * Inspector text for the selected source. The weight caption uses sourceWeightY, the same y
     * that initSourceTab gives the weight field.
     */
    private void renderSelectedSource(GuiGraphics graphics, Layout l) {
        int x = sourceInspectorX(l) + 12;
        int top = l.contentY() + 16;
        int width = sourceInspectorWidth(l);
        graphics.drawString(font, tr("dochi.npc_spawner.source.details"),
                x, top, 0xFF8DB7FF, false);
        NpcSpawnerSourceEntry selected = selectedAssignedSource();
        if (selected == null) {
            EditorLabelUi.draw(graphics, font, tr("dochi.npc_spawner.source.select_hint"),
                    x, top + 24, width, 0xFFAEB7C5, false);
            return;
        }
        String name = assignedSourceLabel(selected);
        Component classification = DochiGameEditorText.literal(
                classificationText(selected.source().expectedClassificationId()));
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(name),
                x, top + 24, width, 0xFFE2E8F0, false);
        EditorLabelUi.draw(graphics, font, classification,
                x, top + 28 + labelHeight(name, width), width, 0xFF8DB7FF, false);
        int weightY = sourceWeightY(l, selected);
        graphics.drawString(font, tr("dochi.npc_spawner.source.weight"),
                x, weightY + 5, 0xFFD8DDE8, false);
        EditorLabelUi.draw(graphics, font, tr("dochi.npc_spawner.source.weight_hint"),
                x, weightY + 58, width, 0xFFAEB7C5, false);
    }

    /**
     * The weight row starts 56 pixels below the content top, plus the wrapped heights of the name
     * and classification, so a longer name pushes the field down.
     */
    private int sourceWeightY(Layout layout, NpcSpawnerSourceEntry entry) {
        int width = sourceInspectorWidth(layout);
        return layout.contentY() + 56 + labelHeight(assignedSourceLabel(entry), width)
                + labelHeight(classificationText(entry.source().expectedClassificationId()), width);
    }

    /**
     * The header reuses the plain row face, then adds the column divider and a bottom rule.
     */
    private void drawSourceHeader(GuiGraphics graphics, int x, int y,
                                  int width, int height, int divider) {
        drawSourceTableRow(graphics, x, y, width, height, false, false);
        DrmUiSkinRenderer.drawClientColumnDivider(
                graphics, divider, y + 3, height - 6, 0xFF48515F);
        DrmUiSkinRenderer.drawClientDivider(graphics, x, y + height - 1, width, 0xFF48515F);
    }

    private static void drawSourceTableRow(GuiGraphics graphics, int x, int y, int width, int height,
                                           boolean selected, boolean hovered) {
        // Selected and hovered rows always use a flat fill; plain rows fall back to it without a skin.
        if (selected || hovered || !DrmUiSkinRenderer.drawClientListBackground(graphics, x, y, width, height)) {
            int fill = selected ? 0xFF294A7D : hovered ? 0xFF293943 : 0xFF1E2C34;
            graphics.fill(x, y, x + width, y + height, fill);
        }
    }

    /**
     * Draws the captions and dividers that match initSpawnTab's fields, using the same column
     * math. A width of 0 lets spawnerCaption stretch the caption to the panel's right edge.
     */
    private void renderSpawnTab(GuiGraphics graphics, Layout l) {
        int leftX = l.mainX() + 16;
        int gap = 24;
        int columnWidth = Math.max(260, (l.mainWidth() - 48 - gap) / 2);
        int rightX = leftX + columnWidth + gap;
        int firstY = l.contentY() + 42;
        spawnerCaption(graphics, tr("dochi.npc_spawner.spawn.general"), leftX, l.contentY() + 16, 0, 0xFF8DB7FF);
        spawnerCaption(graphics, tr("dochi.npc_spawner.spawn.limits"), rightX, l.contentY() + 16, 0, 0xFF8DB7FF);
        spawnerDivider(graphics, leftX, l.contentY() + 31, leftX + columnWidth, l.contentY() + 32, 0xFF3A3F4A);
        spawnerDivider(graphics, rightX, l.contentY() + 31, rightX + columnWidth, l.contentY() + 32, 0xFF3A3F4A);
        spawnerDivider(graphics, leftX + columnWidth + gap / 2, l.contentY() + 12, leftX + columnWidth + gap / 2 + 1,
                l.contentY() + l.contentHeight() - 12, 0xFF3A3F4A);
        drawFieldLabel(graphics, "dochi.npc_spawner.field.cooldown", rightX, firstY + 5);
        if (usesRegularSpawning() || encounter.mode() == NpcSpawnerEncounter.Mode.WILD) {
            drawFieldLabel(graphics, "dochi.npc_spawner.field.max_active", rightX, firstY + 33);
        }
        // Encounter modes show only the cooldown label and, for WILD, the max active label.
        if (!usesRegularSpawning()) return;
        spawnerDivider(graphics, leftX, firstY + 61, leftX + columnWidth, firstY + 62, 0xFF3A3F4A);
        drawFieldLabel(graphics, "dochi.npc_spawner.field.wave_size", rightX, firstY + 61);
        drawFieldLabel(graphics, "dochi.npc_spawner.field.target_radius", rightX, firstY + 89);
        int positionY = l.contentY() + 202;
        spawnerCaption(graphics, tr("dochi.npc_spawner.spawn.position"), rightX, positionY - 24, 0, 0xFF8DB7FF);
        spawnerDivider(graphics, rightX, positionY - 10, rightX + columnWidth, positionY - 9, 0xFF3A3F4A);
        drawFieldLabel(graphics, "dochi.npc_spawner.field.offset_x", rightX, positionY + 5);
        drawFieldLabel(graphics, "dochi.npc_spawner.field.offset_y", rightX, positionY + 33);
        drawFieldLabel(graphics, "dochi.npc_spawner.field.offset_z", rightX, positionY + 61);
        drawFieldLabel(graphics, "dochi.npc_spawner.field.spawn_radius", rightX, positionY + 89);
    }

    /**
     * Draws the list pane with its drag feedback, then the inspector captions. Rows come from the
     * last rebuildConditionRows.
     */
    private void renderConditionsTab(GuiGraphics graphics, Layout l, int mouseX, int mouseY) {
        int leftWidth = conditionListWidth(l);
        int dividerX = l.mainX() + leftWidth;
        graphics.fill(dividerX, l.contentY() + 1, dividerX + 1, l.contentY() + l.contentHeight() - 1, 0xFF46515F);
        graphics.drawString(font, tr("screen.dochi.condition_editor.list"), l.mainX() + 12, l.contentY() + 14, 0xFF8DB7FF, false);
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(
                        tr("dochi.npc_spawner.conditions.drag_hint").getString()),
                l.mainX() + 104, l.contentY() + 14, Math.max(20, leftWidth - 112), 0xFF7F8896,
                false);
        graphics.drawString(font, tr("screen.dochi.condition_editor.details"), dividerX + 16, l.contentY() + 14, 0xFF8DB7FF, false);
        completeConditionRows.clip(graphics);
        try {
            for (ConditionRow row : conditionRows) {
                boolean selected = row.index() == conditionModel.selectedIndex();
                boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
                int fill = selected ? 0xCC2E4C70 : hovered ? 0xCC2B313B : 0xAA202630;
                if (row.index() == draggingConditionIndex) fill = 0x88445A72;
                int border = selected ? 0xFF7BB5FF : hovered ? 0xFF69788C : 0xFF46515F;
                DrmUiSkinRenderer.drawClientRow(graphics, row.x(), row.y(), row.width(),
                        row.height(), selected, hovered);
                graphics.drawString(font, "\u2261", row.x() + 7, row.y() + 8, 0xFF8DB7FF, false);
                EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(
                                conditionSummary(row.index())), row.x() + 22, row.y() + 8,
                        row.width() - 32, 0xFFE2E8F0, false);
            }
        } finally { completeConditionRows.endClip(graphics); }
        // Drawn after the clip ends, so a marker at the viewport edge stays whole.
        drawConditionDropMarker(graphics);
        if (conditionModel.size() == 0) graphics.drawString(font, tr("screen.dochi.condition_editor.empty"),
                l.mainX() + 20, conditionListY(l) + 8, 0xFFAEB7C5, false);
        completeConditionRows.drawBar(graphics);
        drawConditionCaptions(graphics, l);
    }

    /**
     * Effects captions, using the same columns as initEffectsTab. The registry id caption shows
     * the default text when no id is set.
     */
    private void renderEffectsTab(GuiGraphics graphics, Layout l) {
        int gap = 24;
        int leftX = l.mainX() + 16;
        int columnWidth = Math.max(260, (l.mainWidth() - 48 - gap) / 2);
        int rightX = leftX + columnWidth + gap;
        int y = l.contentY() + 48;
        spawnerCaption(graphics, tr("dochi.npc_spawner.effects.spawn_effect"), leftX, l.contentY() + 16, 0, 0xFF9DC5FF);
        spawnerCaption(graphics, tr("dochi.npc_spawner.appearance.title"), rightX, l.contentY() + 16, 0, 0xFF9DC5FF);
        spawnerDivider(graphics, leftX, l.contentY() + 31, leftX + columnWidth, l.contentY() + 32, 0xFF3A3F4A);
        spawnerDivider(graphics, rightX, l.contentY() + 31, rightX + columnWidth, l.contentY() + 32, 0xFF3A3F4A);
        spawnerDivider(graphics, leftX + columnWidth + gap / 2, l.contentY() + 12, leftX + columnWidth + gap / 2 + 1,
                l.contentY() + l.contentHeight() - 12, 0xFF3A3F4A);
        NpcSpawnerAppearance appearance = settings.appearance();
        spawnerCaption(graphics, tr("dochi.npc_spawner.appearance.registry_id"), rightX, y + 35, 0, 0xFFD8DDE8);
        spawnerCaption(graphics, appearance.registryId().isBlank()
                        ? tr("dochi.npc_spawner.appearance.default").getString()
                        : appearance.registryId(),
                rightX + 108, y + 35, columnWidth - 112, 0xFF8DB7FF);
        spawnerCaption(graphics, tr("dochi.npc_spawner.appearance.scale"), rightX, y + 65, 0, 0xFFD8DDE8);
    }

    /**
     * Routes a press. The dropdown gets the raw coordinates first; everything else works in canvas
     * pixels. An open picker or selector takes the click. Otherwise labels, the caption flow and
     * the tab's row viewport come first, then widgets, then row selection.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        mouseX /= renderScale();
        mouseY /= renderScale();
        if (sourcePickerOpen) return handleSourcePickerClick(mouseX, mouseY, button);
        if (selectorFlyout != null) {
            return handleSelectorFlyoutClick(mouseX, mouseY, button);
        }
        // Rows are refreshed so the hit tests see the current scroll.
        if (tab == 0) rebuildAssignedSourceRows(layout());
        else if (tab == 2) rebuildConditionRows(layout());
        if (completeLabels.clicked(mouseX, mouseY, button)
                || captionFlow.click(mouseX, mouseY, button)) return true;
        if (button == 0 && ((tab == 0 && completeAssignedRows.click(mouseX, mouseY, button))
                || (tab == 2 && completeConditionRows.click(mouseX, mouseY, button)))) return true;
        // Any left press clears a leftover drag before widgets handle it.
        if (button == 0) resetConditionDrag();
        // Iterates over a copy because a widget's action may call init and replace children().
        // Focus is given only if the widget survived that.
        for (var child : List.copyOf(children())) {
            if (captionFlow.allows(child, mouseX, mouseY) && child.mouseClicked(mouseX, mouseY, button)) {
                if (children().contains(child)) {
                    EditorFocusTraversal.focusWidget(this, children(), child);
                    // A left click into a text field starts dragging, so a drag-selection reaches
                    // the field through the base class.
                    if (button == 0 && child instanceof EditBox) setDragging(true);
                }
                return true;
            }
        }
        if (button == 0 && tab == 0) {
            for (AssignedSourceRow row : assignedSourceRows) {
                if (completeAssignedRows.contains(mouseX, mouseY)
                        && inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height())) {
                    // Selects the row by id and rebuilds, so the inspector follows.
                    selectedAssignedSourceId = row.entry().source().sourceId();
                    init();
                    return true;
                }
            }
        }
        if (button == 0 && tab == 2) {
            for (ConditionRow row : conditionRows) {
                if (completeConditionRows.contains(mouseX, mouseY)
                        && inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height())) {
                    // Commits the old condition's fields before switching, then arms a drag from
                    // this row at the press point.
                    commitConditionFields();
                    conditionModel.select(row.index());
                    syncConditionSettings();
                    init();
                    pendingConditionDragIndex = row.index();
                    conditionDragStartX = mouseX;
                    conditionDragStartY = mouseY;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The dropdown gets the raw y. The rest works in canvas pixels, with the drag deltas scaled
     * the same way. An open overlay swallows every drag.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        double scale = renderScale();
        mouseX /= scale; mouseY /= scale;
        if (sourcePickerOpen) {
            if (completeLabels.dragged(mouseX, mouseY, button) || sourcePickerRows.mouseDragged(mouseX, mouseY, button)) return true;
            if (sourcePickerSearch != null && sourcePickerSearch.isFocused()) {
                sourcePickerSearch.mouseDragged(mouseX, mouseY, button, dragX / scale, dragY / scale);
            }
            return true;
        }
        if (selectorFlyout != null) {
            if (completeLabels.dragged(mouseX, mouseY, button) || completeSelectorRows.mouseDragged(mouseX, mouseY, button)) return true;
            if (selectorSearchField != null && selectorSearchField.isFocused()) {
                selectorSearchField.mouseDragged(mouseX, mouseY, button, dragX / scale, dragY / scale);
            }
            return true;
        }
        if (completeLabels.dragged(mouseX, mouseY, button) || captionFlow.drag(mouseX, mouseY, button)
                || completeAssignedRows.drag(mouseX, mouseY, button)
                || completeConditionRows.drag(mouseX, mouseY, button)) return true;
        // A pressed condition row turns into a drag only after the pointer moves 4 pixels, since
        // 16 is compared with the squared distance. Within 10 pixels of the list's top or bottom,
        // each drag event passes a wheel delta of 0.5 to the viewport. The drop slot is then
        // recomputed from freshly rebuilt rows.
        if (button == 0 && tab == 2 && pendingConditionDragIndex >= 0) {
            if (draggingConditionIndex < 0) {
                double distanceX = mouseX - conditionDragStartX;
                double distanceY = mouseY - conditionDragStartY;
                if (distanceX * distanceX + distanceY * distanceY < 16.0D) return true;
                draggingConditionIndex = pendingConditionDragIndex;
            }
            Layout l = layout();
            int listY = conditionListY(l);
            int listBottom = l.contentY() + l.contentHeight() - 44;
            double scrollStep = mouseY < listY + 10 ? 0.5D : mouseY > listBottom - 10 ? -0.5D : 0.0D;
            if (scrollStep != 0.0D) completeConditionRows.wheel(l.mainX() + 16,
                    Math.max(listY, Math.min(listBottom - 1, mouseY)), scrollStep);
            rebuildConditionRows(l);
            conditionDropIndex = conditionInsertionAt(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX / scale, dragY / scale);
    }

    /**
     * Release mirrors the drag routing. The handlers are joined with a non-short-circuit or, so
     * each one ends its own drag even after an earlier one reports handling the release.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.release(this)) return true;
        double scale = renderScale();
        mouseX /= scale; mouseY /= scale;
        if (sourcePickerOpen) {
            completeLabels.released(button);
            sourcePickerRows.mouseReleased(button);
            if (sourcePickerSearch != null) sourcePickerSearch.mouseReleased(mouseX, mouseY, button);
            return true;
        }
        if (selectorFlyout != null) {
            completeLabels.released(button);
            completeSelectorRows.mouseReleased(button);
            if (selectorSearchField != null) {
                selectorSearchField.mouseReleased(mouseX, mouseY, button);
            }
            return true;
        }
        if (completeLabels.released(button) | captionFlow.release(button)
                | completeAssignedRows.release(button) | completeConditionRows.release(button)) return true;
        // A pending press ends here. The slot is read before the reset, and only a real drag with
        // a slot moves the selected condition; a plain click just clears the state.
        if (button == 0 && pendingConditionDragIndex >= 0) {
            boolean drop = draggingConditionIndex >= 0 && conditionDropIndex >= 0;
            int target = conditionDropIndex;
            resetConditionDrag();
            if (drop) {
                conditionModel.moveSelectedTo(target);
                syncConditionSettings();
                ensureConditionSelectionVisible(layout());
                init();
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * The dropdown gets the wheel first, then overflowing labels. An open overlay scrolls its own
     * list; otherwise the flow or the tab's row viewport takes the wheel.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (EditorDropdownLayer.wheel(this, vertical)) return true;
        mouseX /= renderScale();
        mouseY /= renderScale();
        if (completeLabels.wheelOverflow(mouseX, mouseY, vertical)) return true;
        if (sourcePickerOpen) {
            sourcePickerRows.wheel(mouseX, mouseY, vertical);
            return true;
        }
        if (selectorFlyout != null) {
            completeSelectorRows.wheel(mouseX, mouseY, vertical);
            return true;
        }
        if (captionFlow.wheel(mouseX, mouseY, vertical)) return true;
        if (tab == 0) return completeAssignedRows.wheel(mouseX, mouseY, vertical);
        if (tab == 2) return completeConditionRows.wheel(mouseX, mouseY, vertical);
        return false;
    }

    /**
     * While the picker is open, 256 closes it, 264 and 265 move the highlight one step forward or
     * back, and 257 and 335 add the highlighted source. Other keys go to the search field, and
     * every key is consumed. The selector treats the same codes the same way for its options,
     * focusing its search field for any other key.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        if (sourcePickerOpen) {
            if (keyCode == 256) {
                closeSourcePicker();
            } else if (keyCode == 264 || keyCode == 265) {
                moveSourcePickerSelection(keyCode == 264 ? 1 : -1);
            } else if (keyCode == 257 || keyCode == 335) {
                addPickedSource();
            } else if (sourcePickerSearch != null) {
                sourcePickerSearch.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        if (selectorFlyout != null) {
            if (keyCode == 256) {
                closeSelectorFlyout();
            } else if (keyCode == 264 || keyCode == 265) {
                moveSelectorFocus(keyCode == 264 ? 1 : -1);
            } else if (keyCode == 257 || keyCode == 335) {
                chooseSelectorFocus();
            } else if (selectorSearchField != null) {
                selectorSearchField.setFocused(true);
                selectorSearchField.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        // Confirming in the weight field applies the weight instead of passing the key to the base
        // handler.
        if (sourceWeightField != null && sourceWeightField.isFocused()
                && (keyCode == 257 || keyCode == 335)) {
            applySourceWeight();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters follow the same modal order as keys.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) return true;
        if (sourcePickerOpen) {
            if (sourcePickerSearch != null) sourcePickerSearch.charTyped(codePoint, modifiers);
            return true;
        }
        if (selectorFlyout != null) {
            if (selectorSearchField != null) selectorSearchField.charTyped(codePoint, modifiers);
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Commits, drops any drag state and open selector, then rebuilds. The target is clamped to 0
     * through ENCOUNTER_TAB.
     */
    private void switchTab(int target) {
        commitCurrentFields();
        resetConditionDrag();
        closeSelectorFlyout();
        tab = clamp(target, 0, ENCOUNTER_TAB);
        init();
    }

    /**
     * Discards all local edits, including weight drafts, by rebuilding the draft from the saved
     * copies. The status line is left as it is.
     */
    private void resetDraft() {
        settings = serverSettings;
        encounter = new NpcSpawnerEncounterDraft(pos, serverEncounter);
        conditionModel = new DialogueConditionGroupEditorModel(serverSettings.targetConditions());
        sourceWeightDrafts.clear();
        completeConditionRows.reset();
        init();
    }

    /**
     * Does nothing unless the roster is in use, and reports an error at 64 sources. Opening forces
     * the source tab and starts with an empty query.
     */
    private void openSourcePicker() {
        if (!usesNpcRoster()) return;
        if (assignedSources.size() >= 64) {
            reportError("dochi.npc_spawner.error.source_limit", ""); return;
        }
        commitCurrentFields();
        closeSelectorFlyout();
        resetConditionDrag();
        tab = 0;
        sourcePickerOpen = true;
        sourcePickerQuery = "";
        selectedPickerEntry = -1;
        sourcePickerRows.reset();
        init();
    }

    /**
     * No rebuild is needed on close, because the search field was never a child widget.
     */
    private void closeSourcePicker() {
        sourcePickerOpen = false;
        sourcePickerSearch = null;
        sourcePickerQuery = "";
        selectedPickerEntry = -1;
        sourcePickerEntries = List.of();
        sourcePickerRows.reset();
    }

    /**
     * Moves the highlight and scrolls to it. With nothing highlighted, moving back starts at the
     * last entry and moving forward at the first. The result is clamped to the list.
     */
    private void moveSourcePickerSelection(int direction) {
        if (sourcePickerEntries.isEmpty()) return;
        int next = selectedPickerEntry < 0 && direction < 0
                ? sourcePickerEntries.size() - 1 : selectedPickerEntry + direction;
        selectedPickerEntry = clamp(next, 0, sourcePickerEntries.size() - 1);
        sourcePickerRows.reveal(selectedPickerEntry);
    }

    /**
     * Closes the picker first, then sends the request. The roster changes only when a later server
     * state arrives through applyServerState.
     */
    private void addPickedSource() {
        if (selectedPickerEntry < 0) return;
        String sourceId = sourcePickerEntries.get(selectedPickerEntry).sourceId();
        closeSourcePicker();
        NpcSpawnerNetworking.assign(pos, sourceId);
    }

    /**
     * Handles picker clicks in order: search field, row list, add, cancel, then row picking. Only
     * left clicks act, and clicks outside the panel are swallowed without closing it.
     */
    private boolean handleSourcePickerClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        EditorFlyoutUi.LoadLayout layout = sourcePickerLayout();
        PickerActions actions = pickerActions(layout);
        if (sourcePickerSearch != null && sourcePickerSearch.mouseClicked(mouseX, mouseY, button)) {
            sourcePickerSearch.setFocused(true);
        } else if (sourcePickerRows.mouseClicked(mouseX, mouseY, button)) {
            // Handled by the row list.
        } else if (inside(mouseX, mouseY, actions.addX(), layout.footerY(), actions.addWidth(), layout.buttonHeight())) {
            addPickedSource();
        } else if (inside(mouseX, mouseY, actions.cancelX(), layout.footerY(), actions.cancelWidth(), layout.buttonHeight())) {
            closeSourcePicker();
        } else {
            int row = sourcePickerRows.at(mouseX, mouseY);
            if (row >= 0 && row < sourcePickerEntries.size()) selectedPickerEntry = row;
        }
        return true;
    }

    /**
     * Sends the draft settings and, when encounters are supported, the encounter built from the
     * draft. If the draft cannot be built, the exception's message becomes the status key and
     * nothing is sent.
     */
    private void saveSettings() {
        commitCurrentFields();
        try {
            NpcSpawnerNetworking.updateSettings(pos, settings,
                    encountersAvailable ? encounter.build(pos, serverEncounter) : null);
        } catch (IllegalArgumentException invalid) {
            reportError(invalid.getMessage(), "");
        }
    }

    /**
     * Removal needs a selected source. The roster changes when the server replies.
     */
    private void removeSelectedSource() {
        if (selectedAssignedSourceId.isBlank()) { reportError("dochi.npc_spawner.error.select_assigned_source", ""); return; }
        NpcSpawnerNetworking.removeSource(pos, selectedAssignedSourceId);
    }

    /**
     * Clears the whole roster on the server. The inspector offers it only when two or more sources
     * are assigned.
     */
    private void clearSources() { NpcSpawnerNetworking.clear(pos); }

    /**
     * Reads the shown weight field rather than the draft map. Text that does not parse becomes -1
     * and goes through validWeight like any other value.
     */
    private void applySourceWeight() {
        NpcSpawnerSourceEntry selected = selectedAssignedSource();
        if (selected == null || sourceWeightField == null) {
            reportError("dochi.npc_spawner.error.select_assigned_source", ""); return;
        }
        int weight = parseInt(sourceWeightField.getValue(), -1);
        if (!NpcSpawnerSourceEntry.validWeight(weight)) {
            reportError("dochi.npc_spawner.error.invalid_weight", ""); return;
        }
        NpcSpawnerNetworking.updateSourceWeight(pos, selected.source().sourceId(), weight);
    }

    /**
     * Runs before any change that rebuilds widgets. It commits numeric fields, then scale, then
     * condition text, and finally copies the conditions into settings.
     */
    private void commitCurrentFields() { commitNumericFields(); commitAppearanceScale(); commitConditionFields(); syncConditionSettings(); }

    /**
     * Rebuilds settings from the shown numeric fields. A field that is absent or does not parse
     * keeps its current value, and tabs without numeric fields change nothing.
     */
    private void commitNumericFields() {
        if (numericFields.isEmpty()) return;
        settings = new NpcSpawnerSettings(
                settings.enabled(), settings.visible(), settings.spawnMode(), settings.redstoneGate(),
                settings.requireTarget(), settings.removeWhenInactive(), settings.spawnParticles(),
                settings.spawnParticleType(), value("cooldown", settings.cooldownTicks()),
                value("maxActive", settings.maxActive()), value("waveSize", settings.waveSize()),
                value("targetRadius", settings.targetRadius()), value("offsetX", settings.offsetX()),
                value("offsetY", settings.offsetY()), value("offsetZ", settings.offsetZ()),
                value("spawnRadius", settings.spawnRadius()),
                settings.targetConditionsJson(), settings.appearance());
    }

    /**
     * Takes the scale only for custom appearances, and only when it parses to a finite value from
     * 0.05 to 16. Example: 2.5 is stored, while 20 or abc leave the old scale.
     */
    private void commitAppearanceScale() {
        if (appearanceScaleField == null || !settings.appearance().custom()) return;
        try {
            float scale = Float.parseFloat(appearanceScaleField.getValue().trim());
            if (Float.isFinite(scale)
                    && scale >= 0.05F
                    && scale <= 16.0F) {
                settings = settings.withAppearance(settings.appearance().withScale(scale));
            }
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Writes the shown key and value fields into the selected condition. The key goes to the
     * property its type reads: faction, advancement, quest or key. An ftb_task value is stored as
     * an integer task, with 0 for text that does not parse; other values are stored as text.
     */
    private void commitConditionFields() {
        JsonObject selected = conditionModel.selected();
        if (selected == null) return;
        String type = conditionType(selected);
        if (conditionKeyField != null) {
            String value = conditionKeyField.getValue().trim();
            switch (type) {
                case "faction_score" -> selected.addProperty("faction", value);
                case "advancement" -> selected.addProperty("advancement", value);
                case "ftb", "ftb_task" ->
                        selected.addProperty("quest", value);
                default -> selected.addProperty("key", value);
            }
        }
        if (conditionValueField != null) {
            String value = conditionValueField.getValue().trim();
            if ("ftb_task".equals(type)) {
                selected.addProperty("task", parseInt(value, 0));
            } else {
                selected.addProperty("value", value);
            }
        }
    }

    /**
     * Copies the model's result into the draft settings, so a save sends the edited conditions.
     */
    private void syncConditionSettings() { settings = settings.withTargetConditions(conditionModel.result()); }

    /**
     * Applies a model edit between commit and sync, then reveals the selection and rebuilds.
     */
    private void mutateConditions(ConditionMutation mutation) {
        commitConditionFields();
        mutation.apply(conditionModel);
        syncConditionSettings();
        ensureConditionSelectionVisible(layout());
        init();
    }

    /**
     * Returns the draft with the given flags. Enabled, the numbers, the conditions and the
     * appearance come from the current draft, so numeric fields must be committed before it is
     * called.
     */
    private NpcSpawnerSettings copy(NpcSpawnerSpawnMode mode, NpcSpawnerRedstoneGate gate,
            boolean requireTarget, boolean removeInactive, boolean visible,
            boolean spawnParticles, NpcSpawnerParticleType particleType) {
        return new NpcSpawnerSettings(settings.enabled(), visible, mode, gate, requireTarget, removeInactive,
                spawnParticles, particleType,
                settings.cooldownTicks(), settings.maxActive(), settings.waveSize(), settings.targetRadius(),
                settings.offsetX(), settings.offsetY(), settings.offsetZ(), settings.spawnRadius(),
                settings.targetConditionsJson(), settings.appearance());
    }

    /**
     * Commits first. The picker's callback stores the chosen type and id in the appearance and
     * rebuilds.
     */
    private void openAppearancePicker() {
        commitCurrentFields();
        NpcSpawnerAppearance appearance = settings.appearance();
        RegistryAssetPickerScreen.open(this, appearance.type(), appearance.registryId(),
                (assetType, registryId) -> {
                    settings = settings.withAppearance(settings.appearance().withTypeAndId(
                            assetType, registryId));
                    init();
                });
    }

    /**
     * The options act without committing, because openInlineSelector already committed when the
     * dropdown opened.
     */
    private void openSpawnModeFlyout(Button anchor) {
        List<SelectorOption> options = new ArrayList<>();
        for (NpcSpawnerSpawnMode value : NpcSpawnerSpawnMode.values()) {
            options.add(new SelectorOption(value.id(),
                    tr("dochi.npc_spawner.mode." + value.id()),
                    () -> {
                        settings = copy(value, settings.redstoneGate(), settings.requireTarget(),
                                settings.removeWhenInactive(), settings.visible(),
                                settings.spawnParticles(), settings.spawnParticleType());
                        init();
                    }));
        }
        openInlineSelector(anchor, settings.spawnMode().id(), options);
    }

    private void openRedstoneFlyout(Button anchor) {
        List<SelectorOption> options = new ArrayList<>();
        for (NpcSpawnerRedstoneGate value : NpcSpawnerRedstoneGate.values()) {
            options.add(new SelectorOption(value.id(),
                    tr("dochi.npc_spawner.redstone." + value.id()),
                    () -> {
                        settings = copy(settings.spawnMode(), value, settings.requireTarget(),
                                settings.removeWhenInactive(), settings.visible(),
                                settings.spawnParticles(), settings.spawnParticleType());
                        init();
                    }));
        }
        openInlineSelector(anchor, settings.redstoneGate().id(), options);
    }

    /**
     * Offers disabled, and, or. Choosing and or or also turns conditions on.
     */
    private void openConditionModeFlyout(Button anchor) {
        List<SelectorOption> options = new ArrayList<>();
        options.add(new SelectorOption("disabled",
                tr("dochi.npc_spawner.conditions.mode.disabled"),
                () -> {
                    conditionModel.setEnabled(false);
                    syncConditionSettings();
                    init();
                }));
        for (String value : new String[]{"and", "or"}) {
            options.add(new SelectorOption(value,
                    DochiGameEditorText.literal(value.toUpperCase(Locale.ROOT)),
                    () -> {
                        conditionModel.setEnabled(true);
                        conditionModel.setMode(value);
                        syncConditionSettings();
                        init();
                    }));
        }
        String selected = conditionModel.enabled() ? conditionModel.mode() : "disabled";
        openInlineSelector(anchor, selected, options);
    }

    /**
     * Lists every condition type. Choosing one changes the selected condition's type through the
     * model.
     */
    private void openConditionTypeFlyout(Button anchor) {
        JsonObject condition = conditionModel.selected();
        if (condition == null) return;
        List<SelectorOption> options = new ArrayList<>();
        for (String value : DialogueConditionPanel.typeValues(false)) {
            options.add(new SelectorOption(value,
                    conditionTypeLabel(value),
                    () -> {
                        conditionModel.setSelectedType(value);
                        syncConditionSettings();
                        init();
                    }));
        }
        String current = conditionType(condition);
        openInlineSelector(anchor, current, options);
    }

    /**
     * Lists the operators for the selected type. The current one is the condition's own op, or the
     * type's default.
     */
    private void openConditionOperatorFlyout(Button anchor) {
        JsonObject condition = conditionModel.selected();
        if (condition == null) return;
        String type = conditionType(condition);
        String current = DialogueDocument.string(condition, "op", defaultOperator(type));
        List<SelectorOption> options = new ArrayList<>();
        for (String value : DialogueConditionPanel.opsFor(type)) {
            options.add(new SelectorOption(value, DochiGameEditorText.literal(value),
                    () -> {
                        conditionModel.setSelectedOperator(value);
                        syncConditionSettings();
                        init();
                    }));
        }
        openInlineSelector(anchor, current, options);
    }

    /**
     * Particle types use the searchable selector rather than the inline dropdown.
     */
    private void openParticleFlyout(Button anchor) {
        List<SelectorOption> options = new ArrayList<>();
        for (NpcSpawnerParticleType value : NpcSpawnerParticleType.values()) {
            options.add(new SelectorOption(value.id(),
                    tr("dochi.npc_spawner.particle." + value.id()),
                    () -> {
                        settings = copy(settings.spawnMode(), settings.redstoneGate(),
                                settings.requireTarget(), settings.removeWhenInactive(),
                                settings.visible(), settings.spawnParticles(), value);
                        init();
                    }));
        }
        openSearchSelector(anchor, Component.translatable("dochi.npc_spawner.effects.particle_type",
                        tr("dochi.npc_spawner.particle." + settings.spawnParticleType().id())),
                settings.spawnParticleType().id(), options);
    }

    /**
     * Billboard values replace only that part of the appearance.
     */
    private void openBillboardFlyout(Button anchor) {
        NpcSpawnerAppearance appearance = settings.appearance();
        List<SelectorOption> options = new ArrayList<>();
        for (String value : NpcSpawnerAppearance.billboardValues()) {
            options.add(new SelectorOption(value, DochiGameEditorText.literal(value),
                    () -> {
                        settings = settings.withAppearance(
                                settings.appearance().withBillboard(value));
                        init();
                    }));
        }
        openInlineSelector(anchor, appearance.billboard(), options);
    }

    /**
     * Item transform values replace only that part of the appearance.
     */
    private void openItemTransformFlyout(Button anchor) {
        NpcSpawnerAppearance appearance = settings.appearance();
        List<SelectorOption> options = new ArrayList<>();
        for (String value : NpcSpawnerAppearance.itemTransformValues()) {
            options.add(new SelectorOption(value, DochiGameEditorText.literal(value),
                    () -> {
                        settings = settings.withAppearance(
                                settings.appearance().withItemTransform(value));
                        init();
                    }));
        }
        openInlineSelector(anchor, appearance.itemTransform(), options);
    }

    /**
     * Commits, then shows an inline dropdown with plain-string labels. The chosen id is matched to
     * the first option with that id, and its action runs.
     */
    private void openInlineSelector(Button anchor, String selected, List<SelectorOption> options) {
        commitCurrentFields();
        var dropdownOptions = options.stream()
                .map(option -> new EditorInlineDropdown.Option(option.id(), option.label().getString()))
                .toList();
        EditorDropdownLayer.open(this, font, anchor, dropdownOptions, selected,
                editorWidth(), editorHeight(), renderScale(), id -> options.stream()
                        .filter(option -> option.id().equals(id))
                        .findFirst()
                        .ifPresent(option -> option.action().run()));
    }

    /**
     * Opens the searchable selector near its anchor. It does nothing for a missing anchor or an
     * empty option list. The search field is not a child widget; the key, char and mouse handlers
     * feed it.
     */
    private void openSearchSelector(Button anchor, Component title, String selection,
                                    List<SelectorOption> options) {
        if (anchor == null || options == null || options.isEmpty()) return;
        commitCurrentFields();
        selectorFlyout = new SelectorFlyout(
                title == null ? Component.empty() : title, List.copyOf(options),
                anchor.getX(), anchor.getY(), anchor.getWidth());
        selectorQuery = "";
        selectorSelection = selection == null ? "" : selection;
        SelectorFlyoutLayout layout = selectorFlyoutLayout();
        selectorSearchField = new EditorTextField(font, layout.searchX(), layout.searchY(),
                layout.searchWidth(), 18, tr("dochi.editor.select.search"));
        selectorSearchField.setMaxLength(96);
        selectorSearchField.setHint(tr("dochi.editor.select.search"));
        selectorSearchField.setResponder(value -> {
            selectorQuery = value == null ? "" : value;
            selectorSelection = "";
            revealSelectorSelection = false;
            completeSelectorRows.reset();
        });
        selectorSearchField.setFocused(true);
        // The current selection is scrolled into view on the first render, once the list has
        // bounds.
        revealSelectorSelection = !selectorSelection.isEmpty();
    }

    private void closeSelectorFlyout() {
        selectorFlyout = null;
        selectorSearchField = null;
        selectorQuery = "";
        selectorSelection = "";
        revealSelectorSelection = false;
        completeSelectorRows.reset();
    }

    /**
     * Steps the highlight within the filtered list. With no highlight, the first option is taken
     * whatever the direction.
     */
    private void moveSelectorFocus(int direction) {
        List<SelectorOption> options = filteredSelectorOptions();
        if (options.isEmpty()) return;
        int current = selectorIndex(options);
        int next = current < 0 ? 0 : clamp(current + direction, 0, options.size() - 1);
        selectorSelection = options.get(next).id();
        completeSelectorRows.reveal(next);
    }

    private int selectorIndex(List<SelectorOption> options) {
        for (int index = 0; index < options.size(); index++) {
            if (options.get(index).id().equals(selectorSelection)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Runs the highlighted option, or the first one when none is highlighted.
     */
    private void chooseSelectorFocus() {
        List<SelectorOption> options = filteredSelectorOptions();
        if (options.isEmpty()) {
            return;
        }
        runSelectorOption(options.get(Math.max(0, selectorIndex(options))));
    }

    /**
     * The selector closes before the action runs, so an action that rebuilds or opens another
     * selector starts from a closed state.
     */
    private void runSelectorOption(SelectorOption option) {
        closeSelectorFlyout();
        option.action().run();
    }

    /**
     * Numeric fields hold up to 8 characters and are registered under id for value().
     */
    private EditBox addNumeric(String id, int x, int y, int width, int value) {
        EditBox field = addField(x, y, width, Integer.toString(value), 8);
        numericFields.put(id, field);
        return field;
    }

    /**
     * Fields are at least 60 wide and 18 high and allow at least one character. A null value
     * becomes empty.
     */
    private EditBox addField(int x, int y, int width, String value, int maxLength) {
        int fieldWidth = Math.max(60, width);
        EditorTextField field = new EditorTextField(font, x, y, fieldWidth, 18, Component.empty());
        field.setMaxLength(Math.max(1, maxLength));
        field.setValue(value == null ? "" : value);
        addRenderableWidget(field);
        fields.add(field);
        return field;
    }

    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        return addButton(x, y, width, label, action, EditorFormStyle.Role.ACTION, false);
    }

    /**
     * Label width plus 18 pixels of padding, never under 24.
     */
    private int actionWidth(Component label) {
        return Math.max(24, font.width(label) + 18);
    }

    private Button addButton(int x, int y, Component label, Button.OnPress action) {
        return addButton(x, y, actionWidth(label), label, action);
    }

    /**
     * Width that fits the widest label plus 24, at least 42, capped at available. Example: labels
     * 50 and 80 wide with 300 available give 104; with 90 available, 90.
     */
    private <T> int choiceWidth(int available, T[] choices,
                                Function<T, Component> label) {
        int content = Arrays.stream(choices).map(label).mapToInt(font::width).max().orElse(0);
        return Math.min(available, Math.max(42, content + 24));
    }

    private Button addChoiceButton(int x, int y, int width, Component label,
                                   Button.OnPress action) {
        return addButton(x, y, width, label, action, EditorFormStyle.Role.CHOICE, false);
    }

    /**
     * Find buttons come ready-made from EditorControlUi and stay out of styledButtons. The caption
     * flow places them like fields.
     */
    private Button addFindButton(int x, int y, Component label, Button.OnPress action) {
        Button button = addRenderableWidget(EditorControlUi.findButton(x, y, label, action));
        findButtons.add(button);
        return button;
    }

    /**
     * Every styled button is a flow control at least 24 wide and 20 high. It is recorded with its
     * role so drawStyledButtons can paint it.
     */
    private Button addButton(int x, int y, int width, Component label, Button.OnPress action,
                             EditorFormStyle.Role role, boolean selected) {
        var button = new EditorOwnerFormFlow.Control(x, y, Math.max(24, width), 20, action);
        button.setMessage(label);
        addRenderableWidget(button);
        styledButtons.add(new StyledButton(button, label, role, selected));
        return button;
    }

    /**
     * A switch is sized to its title plus 44, at least 64, and no wider than width unless width is
     * under 64. Example: width 240 and a 100-pixel title give 144.
     */
    private Button addSwitch(int x, int y, int width, Component title,
                             boolean value, Button.OnPress action) {
        int buttonWidth = Math.min(Math.max(64, width), Math.max(64, font.width(title) + 44));
        var button = new EditorOwnerFormFlow.Control(x, y, buttonWidth, 20, action);
        button.setMessage(title);
        addRenderableWidget(button);
        switchControls.add(new SwitchControl(button, title == null ? Component.empty() : title, value));
        return button;
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
    }

    /**
     * Paints each styled button clipped to its flowed place. Toolbar buttons at y 16 get an icon
     * chosen by x, and choice buttons get a skinned face with a down arrow. Everything else, and
     * any skin call that returns false, is drawn by EditorFormStyle.
     */
    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (var styled : styledButtons) {
            Button button = styled.button();
            int x = button.getX();
            int y = button.getY();
            int w = button.getWidth();
            int h = button.getHeight();
            boolean clipped = captionFlow.clip(graphics, button);
            boolean hovered = captionFlow.allows(button, mouseX, mouseY) && inside(mouseX, mouseY, x, y, w, h);
            // The add-source button at x 120 is drawn with the LOAD icon. Positions not listed
            // here get no icon.
            DrmUiSkinRenderer.ToolbarIcon icon = y == 16 ? switch (x) {
                case 16 -> DrmUiSkinRenderer.ToolbarIcon.BACK;
                case 42 -> DrmUiSkinRenderer.ToolbarIcon.FORWARD;
                case 68 -> DrmUiSkinRenderer.ToolbarIcon.EDITORS;
                case 94 -> DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW;
                case 120 -> DrmUiSkinRenderer.ToolbarIcon.LOAD;
                case 146 -> DrmUiSkinRenderer.ToolbarIcon.SAVE;
                case 172 -> DrmUiSkinRenderer.ToolbarIcon.SAVE_AS;
                case 198 -> DrmUiSkinRenderer.ToolbarIcon.RESET;
                default -> null;
            } : null;
            // Focus shows only for an active button, while hover shows either way.
            boolean focused = hovered || (button.active && button.isFocused());
            if (icon != null && DrmUiSkinRenderer.drawClientToolbarButton(
                    graphics,
                    font,
                    x,
                    y,
                    w,
                    h,
                    icon,
                    styled.label().getString(),
                    button.active,
                    hovered)) {
                captionFlow.unclip(graphics, clipped);
                continue;
            }
            // A choice button keeps 22 pixels on the right for the arrow and draws its label
            // left-aligned.
            if (styled.role() == EditorFormStyle.Role.CHOICE
                    && DrmUiSkinRenderer.drawClientButton(
                    graphics, x, y, w, h, button.active, focused)) {
                int textColor = button.active ? DrmUiTextColors.primary() : 0xFF697480;
                EditorLabelUi.drawControl(
                        graphics, font, styled.label(), x + 5, y, w - 22, h, 0,
                        false, textColor, DrmUiTextColors.shadowEnabled());
                graphics.drawString(font, "▾", x + w - 12,
                        y + (h - 9) / 2, textColor, false);
            } else {
                EditorFormStyle.draw(graphics, font, x, y, w, h, styled.label().getString(),
                        styled.role(), styled.selected(), button.active, focused);
            }
            captionFlow.unclip(graphics, clipped);
        }
    }

    /**
     * Switches show the value captured when they were built.
     */
    private void drawSwitches(GuiGraphics graphics, int mouseX, int mouseY) {
        for (var control : switchControls) {
            Button button = control.button();
            boolean clipped = captionFlow.clip(graphics, button);
            EditorFormStyle.draw(graphics, font, button.getX(), button.getY(),
                    button.getWidth(), button.getHeight(), control.label().getString(),
                    EditorFormStyle.Role.SWITCH, control.value(), button.active, false);
            captionFlow.unclip(graphics, clipped);
        }
    }

    /**
     * Draws the selector panel, search field and filtered options. The row list is refilled every
     * frame from the filtered options, and a pending reveal runs once the bounds are set.
     */
    private void renderSelectorFlyout(GuiGraphics graphics, int mouseX, int mouseY) {
        if (selectorFlyout == null) return;
        SelectorFlyoutLayout layout = selectorFlyoutLayout();
        List<SelectorOption> options = filteredSelectorOptions();
        completeLabels.beginFrame();
        EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        try {
            EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
            EditorLabelUi.draw(graphics, font, selectorFlyout.title(),
                    layout.x() + 10, layout.y() + 8,
                    layout.width() - 20, 0xFFA7FF70, false);
            if (selectorSearchField != null) {
                selectorSearchField.render(graphics, mouseX, mouseY, 0.0F);
            }
            completeSelectorRows.entries(options.stream()
                    .map(option -> List.of(option.label())).toList());
            completeSelectorRows.bounds(font, layout.listX(), layout.listY(),
                    layout.listWidth(), layout.listHeight());
            int selectedIndex = selectorIndex(options);
            if (revealSelectorSelection) {
                if (selectedIndex >= 0) completeSelectorRows.reveal(selectedIndex);
                revealSelectorSelection = false;
            }
            completeSelectorRows.draw(graphics, font, selectedIndex, mouseX, mouseY);
            if (options.isEmpty()) {
                EditorLabelUi.draw(graphics, font, tr("screen.dochi.condition_editor.no_matches"),
                        layout.listX() + 8, layout.listY() + 6,
                        layout.listWidth() - 16, 0xFFAEB7C5, false);
            }
        } finally {
            EditorFlyoutUi.end(graphics);
        }
    }

    /**
     * A click on the search box focuses it, and any other click unfocuses it. A row click runs
     * that option, a click outside the panel closes the selector, and every click is consumed.
     */
    private boolean handleSelectorFlyoutClick(double mouseX, double mouseY, int button) {
        if (selectorFlyout == null) return false;
        if (button != 0) return true;
        SelectorFlyoutLayout layout = selectorFlyoutLayout();
        if (selectorSearchField != null && inside(mouseX, mouseY, layout.searchX(),
                layout.searchY(), layout.searchWidth(), 18)) {
            selectorSearchField.mouseClicked(mouseX, mouseY, button);
            selectorSearchField.setFocused(true);
            return true;
        }
        if (selectorSearchField != null) selectorSearchField.setFocused(false);
        if (completeLabels.clicked(mouseX, mouseY, button)
                || completeSelectorRows.mouseClicked(mouseX, mouseY, button)) return true;
        int row = completeSelectorRows.at(mouseX, mouseY);
        List<SelectorOption> options = filteredSelectorOptions();
        if (row >= 0 && row < options.size()) {
            runSelectorOption(options.get(row));
            return true;
        }
        if (!inside(mouseX, mouseY, layout.x(), layout.y(), layout.width(), layout.height())) {
            closeSelectorFlyout();
        }
        return true;
    }

    /** Steady selector geometry that fits the fixed scaled editor canvas. */
    private SelectorFlyoutLayout selectorFlyoutLayout() {
        // Shows up to 8 rows of 29 pixels. Example: 12 options give 8 visible rows and a height of
        // 36 + 26 + 232 = 294.
        int rows = selectorFlyout == null ? 1 : Math.max(1, selectorFlyout.options().size());
        int rowHeight = 29;
        int visibleRows = Math.min(8, rows);
        // The width follows the anchor within 220 to 380, and the cap drops below 380 on a canvas
        // narrower than 396.
        int width = selectorFlyout == null ? 220
                : clamp(Math.max(220, selectorFlyout.anchorWidth()), 220,
                Math.max(220, Math.min(380, editorWidth() - 16)));
        int searchHeight = 26;
        int height = 36 + searchHeight + visibleRows * rowHeight;
        int anchorX = selectorFlyout == null ? 8 : selectorFlyout.anchorX();
        int anchorY = selectorFlyout == null ? 8 : selectorFlyout.anchorY();
        int x = clamp(anchorX, 8, Math.max(8, editorWidth() - width - 8));
        int belowY = anchorY + 22;
        // Placed 22 pixels below the anchor if it fits above the bottom margin; otherwise placed
        // above the anchor, clamped to the canvas.
        int y = belowY + height <= editorHeight() - 8
                ? belowY
                : clamp(anchorY - height - 2, 8, Math.max(8, editorHeight() - height - 8));
        return new SelectorFlyoutLayout(x, y, width, height, x + 8, y + 30 + searchHeight,
                width - 16, visibleRows * rowHeight, x + 8, y + 30, width - 16);
    }

    /**
     * Null when no entry matches the selected id.
     */
    private NpcSpawnerSourceEntry selectedAssignedSource() {
        return assignedSources.stream()
                .filter(entry -> entry.source().sourceId().equals(selectedAssignedSourceId))
                .findFirst().orElse(null);
    }

    /**
     * A blank or null id never counts as assigned.
     */
    private boolean containsAssignedSource(String sourceId) {
        return sourceId != null && !sourceId.isBlank()
                && assignedSources.stream().anyMatch(entry -> entry.source().sourceId().equals(sourceId));
    }

    /**
     * The entry's display name first, then the library source's display name or name, then the
     * bare id. A null entry gives an empty string.
     */
    private String assignedSourceLabel(NpcSpawnerSourceEntry entry) {
        if (entry == null) return "";
        if (!entry.displayName().isBlank()) return entry.displayName();
        return sources.stream()
                .filter(value -> value.sourceId().equals(entry.source().sourceId()))
                .map(value -> value.displayName().isBlank() ? value.name() : value.displayName())
                .filter(value -> !value.isBlank())
                .findFirst()
                .orElse(entry.source().sourceId());
    }

    /**
     * Shows AND or OR in capitals when conditions are enabled, else the disabled text.
     */
    private Component conditionModeLabel() {
        Component value = conditionModel.enabled()
                ? DochiGameEditorText.literal(conditionModel.mode().toUpperCase(Locale.ROOT))
                : tr("dochi.npc_spawner.conditions.mode.disabled");
        return tr("screen.dochi.condition_editor.mode", value);
    }

    /**
     * A blank query returns the options unfiltered. Otherwise the id and label are searched
     * together, ignoring case.
     */
    private List<SelectorOption> filteredSelectorOptions() {
        if (selectorFlyout == null) return List.of();
        String query = selectorQuery.strip().toLowerCase(Locale.ROOT);
        if (query.isBlank()) return selectorFlyout.options();
        return selectorFlyout.options().stream()
                .filter(option -> (option.id() + " " + option.label().getString())
                        .toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    /**
     * Known classification ids get translated names. Other ids are shown as they are, and null as
     * empty.
     */
    private String classificationText(String classificationId) {
        return switch (classificationId == null ? "" : classificationId) {
            case "dochi_rpg_maker:npc" -> tr("dochi.npc_spawner.classification.npc").getString();
            case "cobble_npc:trainer" -> tr("dochi.npc_spawner.classification.trainer").getString();
            case "cobble_npc:pokemon" -> tr("dochi.npc_spawner.classification.pokemon").getString();
            default -> classificationId == null ? "" : classificationId;
        };
    }

    /**
     * Summary line for a list row: the type and operator, then the key when set, then the value
     * when it is shown and not blank, joined by two spaces.
     */
    private String conditionSummary(int index) {
        JsonObject condition = conditionModel.conditionAt(index);
        if (condition == null) return "";
        String type = conditionType(condition);
        String key = conditionKey(condition, type);
        String operator = DialogueDocument.string(condition, "op", defaultOperator(type));
        String value = conditionValue(condition, type);
        return type + "  " + operator
                + (key.isBlank() ? "" : "  " + key)
                + (showsConditionValue(type, operator) && !value.isBlank() ? "  " + value : "");
    }

    /**
     * Registered types show their label followed by the id in brackets. Unknown types show the raw
     * type.
     */
    private Component conditionTypeLabel(String type) {
        return DialogueConditionRegistry.find(type)
                .map(definition -> DochiGameEditorText.literal(
                        definition.label() + "  [" + definition.id() + "]"))
                .orElseGet(() -> DochiGameEditorText.literal(type));
    }

    /**
     * Caption for the key field. It follows the same type cases as commitConditionFields.
     */
    private Component conditionKeyLabel(String type) {
        return tr(switch (type) {
            case "item" -> "screen.dochi.condition_editor.item_id";
            case "faction_score" -> "screen.dochi.condition_editor.faction";
            case "advancement" -> "screen.dochi.condition_editor.advancement";
            case "ftb", "ftb_task" ->
                    "screen.dochi.condition_editor.quest";
            default -> "screen.dochi.condition_editor.key";
        });
    }

    /**
     * Caption for the value field. ftb_task gets its own task label.
     */
    private Component conditionValueLabel(String type) {
        return tr(switch (type) {
            case "item" -> "screen.dochi.condition_editor.count";
            case "faction_score" -> "screen.dochi.condition_editor.score";
            case "ftb_task" -> "screen.dochi.condition_editor.task";
            default -> "screen.dochi.condition_editor.value";
        });
    }

    /**
     * Rebuilds before revealing so the viewport knows the rows, and again after so the visible
     * rows match the new scroll.
     */
    private void ensureConditionSelectionVisible(Layout layout) {
        rebuildConditionRows(layout);
        completeConditionRows.reveal(conditionModel.selectedIndex());
        rebuildConditionRows(layout);
    }

    /**
     * Maps a pointer y to an insertion slot: the upper half of a row inserts before it, the lower
     * half after it. Example: for index 0 at y 316 and 28 high, y 320 gives 0 and y 335 gives 1.
     * Below the last visible row, the result is that row's index plus one, capped at the model
     * size.
     */
    private int conditionInsertionAt(double mouseY) {
        if (conditionRows.isEmpty()) return -1;
        for (ConditionRow row : conditionRows) {
            if (mouseY < row.y() + row.height() / 2.0D) return row.index();
            if (mouseY < row.y() + row.height()) return row.index() + 1;
        }
        return Math.min(conditionModel.size(),
                conditionRows.get(conditionRows.size() - 1).index() + 1);
    }

    /**
     * Draws a bar with end ticks at the drop slot. It sits above the first visible row for a slot
     * at or before it, above the first row whose index reaches the slot, or else below the last
     * row.
     */
    private void drawConditionDropMarker(GuiGraphics graphics) {
        if (draggingConditionIndex < 0 || conditionDropIndex < 0 || conditionRows.isEmpty()) return;
        ConditionRow first = conditionRows.get(0);
        ConditionRow last = conditionRows.get(conditionRows.size() - 1);
        int y = first.y();
        if (conditionDropIndex > first.index()) {
            y = last.y() + last.height();
            for (ConditionRow row : conditionRows) {
                if (conditionDropIndex <= row.index()) {
                    y = row.y();
                    break;
                }
            }
        }
        graphics.fill(first.x(), y - 1, first.x() + first.width(), y + 1, 0xFFA7FF70);
        graphics.fill(first.x(), y - 3, first.x() + 4, y + 3, 0xFFA7FF70);
        graphics.fill(first.x() + first.width() - 4, y - 3, first.x() + first.width(), y + 3,
                0xFFA7FF70);
    }

    /**
     * Clears all three drag fields; -1 means no press, no drag and no slot.
     */
    private void resetConditionDrag() {
        pendingConditionDragIndex = -1;
        draggingConditionIndex = -1;
        conditionDropIndex = -1;
    }

    /**
     * Wrapped height of plain text, with the width floored at 1.
     */
    private int labelHeight(String value, int width) {
        return EditorLabelUi.height(font, DochiGameEditorText.literal(value), Math.max(1, width));
    }

    /**
     * Identical text at the same spot shares one key, and so one recorded caption.
     */
    private static String captionKey(int x, int y, String text) {
        return x + ":" + y + ":" + text;
    }

    /**
     * In the collection pass, it records the caption and hands it to the flow; a width of 0 means
     * up to 24 pixels short of the panel's right edge, at least 12. In the draw pass, a recorded
     * caption is drawn at its flowed rectangle. A caption not recorded in this build is drawn
     * through completeLabels at the requested spot.
     */
    private void spawnerCaption(GuiGraphics graphics, Object caption, int x, int y,
                                int width, int color) {
        Component text = caption instanceof Component component
                ? component : DochiGameEditorText.literal(String.valueOf(caption));
        String key = captionKey(x, y, text.getString());
        if (collectingCaptions) {
            SpawnerCaption owner = new SpawnerCaption(text, x, y,
                    width > 0 ? width : Math.max(12, layout().mainX() + layout().mainWidth() - x - 24), color);
            captionGeometry.put(key, owner);
            captionFlow.add(owner, x, y, owner.bounds.width(), 10, 10, owner.text, true,
                    rect -> owner.bounds = rect);
            return;
        }
        SpawnerCaption owner = captionGeometry.get(key);
        if (owner != null) {
            boolean clipped = captionFlow.clip(graphics, owner);
            var rect = owner.bounds;
            EditorLabelUi.draw(graphics, font, owner.component, rect.x(), rect.y(),
                    rect.width(), color, false);
            captionFlow.unclip(graphics, clipped);
            return;
        }
        completeLabels.draw(graphics, font, key, text.getString(), x, y,
                Math.max(1, width), 20, color, false, false, null);
    }

    /**
     * Only dividers at most 2 pixels high join the flow and can move. Taller ones are recorded and
     * drawn where requested.
     */
    private void spawnerDivider(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        String key = x1 + ":" + y1 + ":" + x2 + ":" + y2;
        if (collectingCaptions) {
            var rect = new EditorOwnerFormFlow.Rect(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1));
            dividerGeometry.put(key, rect);
            if (rect.height() <= 2) captionFlow.add(key, x1, y1, rect.width(), rect.height(),
                    rect.height(), "", false, owned -> dividerGeometry.put(key, owned));
            return;
        }
        var rect = dividerGeometry.getOrDefault(key,
                new EditorOwnerFormFlow.Rect(x1, y1, x2 - x1, y2 - y1));
        graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(),
                rect.y() + rect.height(), color);
    }

    /**
     * Inspector captions sit 6 pixels below each field's top, matching initConditionsTab. Like the
     * tab renderers, this must draw only through spawnerCaption.
     */
    private void drawConditionCaptions(GuiGraphics graphics, Layout layout) {
        JsonObject condition = conditionModel.selected();
        if (condition == null) return;
        int inspectorX = layout.mainX() + conditionListWidth(layout) + 24;
        String type = conditionType(condition);
        String operator = DialogueDocument.string(condition, "op", defaultOperator(type));
        spawnerCaption(graphics, tr("screen.dochi.condition_editor.type"),
                inspectorX, layout.contentY() + 54, 0, 0xFFD8DDE8);
        spawnerCaption(graphics, tr("screen.dochi.condition_editor.operator"),
                inspectorX, layout.contentY() + 84, 0, 0xFFD8DDE8);
        spawnerCaption(graphics, conditionKeyLabel(type),
                inspectorX, layout.contentY() + 130, 0, 0xFFD8DDE8);
        if (showsConditionValue(type, operator)) {
            spawnerCaption(graphics, conditionValueLabel(type),
                    inspectorX, layout.contentY() + 160, 0, 0xFFD8DDE8);
        }
        spawnerCaption(graphics, tr("screen.dochi.condition_editor.type_help", type),
                inspectorX, layout.contentY() + 204,
                layout.mainX() + layout.mainWidth() - inspectorX - 24, 0xFFAEB7C5);
    }

    /**
     * Rebuilds the flow for the current tab. It declares regions, adds every widget with its
     * label, runs the tab's renderer with a null GuiGraphics so its captions and dividers are
     * recorded, then lets the flow place everything. The source tab gets no region and no dry
     * pass.
     */
    private void buildCaptionFlow() {
        Layout l = layout();
        captionFlow.begin("spawner:" + tab);
        captionGeometry.clear();
        dividerGeometry.clear();
        int leftX = l.mainX() + 16;
        // For tabs 1 and 3, (mainWidth - 72) / 2 equals the column width their renderers compute.
        // The encounter tab uses its own 64.
        int column = Math.max(260, (l.mainWidth() - (tab == ENCOUNTER_TAB ? 64 : 72)) / 2);
        int rightX = leftX + column + 24;
        if (tab == 1 || tab == 3 || tab == ENCOUNTER_TAB) {
            captionFlow.region(leftX, l.contentY() + 12, column, l.contentHeight() - 24);
            captionFlow.region(rightX, l.contentY() + 12, column, l.contentHeight() - 24);
        } else if (tab == 2) {
            int inspector = l.mainX() + conditionListWidth(l) + 16;
            captionFlow.region(inspector, l.contentY() + 42, l.mainX() + l.mainWidth() - inspector - 12,
                    l.contentHeight() - 54);
        }
        for (EditorTextField field : fields) captionFlow.add(field, field.getX(), field.getY(),
                field.getWidth(), field.getHeight(), field.getHeight(), "", false,
                owned -> EditorOwnerFormFlow.widget(field, owned));
        for (Button button : findButtons) captionFlow.add(button, button.getX(), button.getY(),
                button.getWidth(), button.getHeight(), button.getHeight(), "", false,
                owned -> EditorOwnerFormFlow.widget(button, owned));
        for (var styled : styledButtons) {
            Button button = styled.button();
            captionFlow.add(button, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                    button.getHeight(), styled.label().getString(), false,
                    owned -> EditorOwnerFormFlow.widget(button, owned));
        }
        for (var control : switchControls) {
            Button button = control.button();
            captionFlow.add(button, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                    button.getHeight(), control.label().getString(), false,
                    owned -> EditorOwnerFormFlow.widget(button, owned));
        }
        // The finally resets the flag even if a renderer fails, so later frames draw instead of
        // recording.
        collectingCaptions = true;
        try {
            if (tab == 1) renderSpawnTab(null, l);
            else if (tab == 3) renderEffectsTab(null, l);
            else if (tab == 2) drawConditionCaptions(null, l);
            else if (tab == ENCOUNTER_TAB) renderEncounterTab(null, l);
        } finally { collectingCaptions = false; }
        captionFlow.finish(font);
    }

    private Component boolLabel(String key, boolean value) {
        return Component.translatable(key, tr(value ? "dochi.common.on" : "dochi.common.off"));
    }

    private Component enabledLabel() {
        return tr(settings.enabled() ? "dochi.npc_spawner.action.disable" : "dochi.npc_spawner.action.enable");
    }

    /**
     * Translated status text, with the detail appended after a colon when one is set.
     */
    private String statusText() {
        if (statusKey.isBlank()) return "";
        String text = tr(statusKey).getString();
        return statusDetail.isBlank() ? text : text + ": " + statusDetail;
    }

    private void drawFieldLabel(GuiGraphics graphics, String key, int x, int y) {
        spawnerCaption(graphics, tr(key), x, y, 0, 0xFFD8DDE8);
    }

    /**
     * Parsed field text, or fallback when the field is missing or is not an integer.
     */
    private int value(String name, int fallback) {
        EditBox field = numericFields.get(name);
        try {
            return field == null ? fallback : Integer.parseInt(field.getValue().trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Bands fixed in canvas pixels. The content area fills the height below 190, minus a 14-pixel
     * margin. Example: a 960 by 540 canvas gives mainWidth 932 and contentHeight 336.
     */
    private Layout layout() {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        int mainX = 14;
        int mainWidth = screenWidth - 28;
        int contextY = 56;
        int contextHeight = 128;
        int tabsY = 146;
        int contentY = 190;
        int contentHeight = screenHeight - contentY - 14;
        return new Layout(mainX, mainWidth, contextY, contextHeight, tabsY, contentY, contentHeight);
    }

    /**
     * The inspector takes a third of the main width, clamped to 290 through 380. Example:
     * mainWidth 932 gives 310, so the inspector starts at 14 + 932 - 310 = 636.
     */
    private int sourceInspectorX(Layout layout) {
        int inspectorWidth = clamp(layout.mainWidth() / 3, 290, 380);
        return layout.mainX() + layout.mainWidth() - inspectorWidth;
    }

    /**
     * Leaves 12 pixels of padding on each side of the inspector.
     */
    private int sourceInspectorWidth(Layout layout) {
        return layout.mainX() + layout.mainWidth() - sourceInspectorX(layout) - 24;
    }

    /**
     * The table ends 12 pixels before the inspector divider.
     */
    private int assignedSourceTableWidth(Layout layout) {
        return sourceInspectorX(layout) - assignedSourceTableX(layout) - 12;
    }

    private int assignedSourceTableX(Layout layout) {
        return layout.mainX() + 12;
    }

    private int assignedSourceListY(Layout layout) {
        return layout.contentY() + 86;
    }

    /**
     * 34 percent of the table width, clamped to 84 through 104. Example: 400 gives 104, and 200
     * gives 84.
     */
    private static int assignedChanceWidth(int tableWidth) {
        return Math.min(104, Math.max(84, tableWidth * 34 / 100));
    }

    /** The detail pane begins after this list pane. */
    private int conditionListWidth(Layout layout) {
        // 42 percent of the main width, clamped to 260 through 300. Example: 932 gives 391, so
        // 300.
        return Math.min(300, Math.max(260, layout.mainWidth() * 42 / 100));
    }

    /**
     * The list starts below the mode chooser and the two action rows.
     */
    private int conditionListY(Layout layout) { return layout.contentY() + 126; }

    private Component tr(String key, Object... args) { return Component.translatable(key, args); }

    /**
     * Scale from EditorScale for the current window and the minimum canvas. Every mouse handler
     * divides by this value.
     */
    private double renderScale() {
        return EditorScale.renderScale(width, height, MIN_WIDTH, MIN_HEIGHT);
    }

    private int editorWidth() {
        return EditorScale.editorWidth(width, renderScale(), MIN_WIDTH);
    }

    private int editorHeight() {
        return EditorScale.editorHeight(height, renderScale(), MIN_HEIGHT);
    }

    /**
     * Normalized, trimmed and lowercased. A missing or blank type reads as tag.
     */
    private static String conditionType(JsonObject condition) {
        String type = DialogueConditionPanel.normalizeType(
                DialogueDocument.string(condition, "type", "tag")).trim().toLowerCase(Locale.ROOT);
        return type.isBlank() ? "tag" : type;
    }

    /**
     * The first operator offered for the type, or == when it offers none.
     */
    private static String defaultOperator(String type) {
        String[] operators = DialogueConditionPanel.opsFor(type);
        return operators.length == 0 ? "==" : operators[0];
    }

    /**
     * Reads the key property by type, matching commitConditionFields. faction_score and
     * advancement fall back to key when their own property is blank.
     */
    private static String conditionKey(JsonObject condition, String type) {
        return switch (type) {
            case "faction_score" -> firstNonBlank(DialogueDocument.string(condition, "faction", ""),
                    DialogueDocument.string(condition, "key", ""));
            case "advancement" -> firstNonBlank(DialogueDocument.string(condition, "advancement", ""),
                    DialogueDocument.string(condition, "key", ""));
            case "ftb", "ftb_task" ->
                    DialogueDocument.string(condition, "quest", "");
            default -> DialogueDocument.string(condition, "key", "");
        };
    }

    /**
     * ftb_task reads task as integer text. Other types read value, falling back to amount as text,
     * which is 0 when absent.
     */
    private static String conditionValue(JsonObject condition, String type) {
        if ("ftb_task".equals(type)) {
            return Integer.toString(DialogueDocument.intValue(condition, "task", 0));
        }
        return DialogueDocument.string(condition, "value",
                Integer.toString(DialogueDocument.intValue(condition, "amount", 0)));
    }

    /**
     * ftb_task always shows its value field, while other types ask DialogueConditionPanel.
     */
    private static boolean showsConditionValue(String type, String operator) {
        return "ftb_task".equals(type) || DialogueConditionPanel.needsValue(type, operator);
    }

    /**
     * Types whose value is a number get the narrower value field.
     */
    private static boolean numericConditionValue(String type) {
        return "item".equals(type) || "faction_score".equals(type) || "ftb_task".equals(type);
    }

    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Null or unparsable text gives fallback, and surrounding spaces are ignored.
     */
    private static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value == null ? "" : value.trim()); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * When min exceeds max, the result is min.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Strips, then cuts to maxLength characters. Null gives an empty string.
     */
    private static String clean(String value, int maxLength) {
        String text = value == null ? "" : value.strip();
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * A null or blank primary gives fallback, and a null fallback gives an empty string.
     */
    private static String firstNonBlank(String primary, String fallback) {
        return primary != null && !primary.isBlank() ? primary : fallback == null ? "" : fallback;
    }

}
