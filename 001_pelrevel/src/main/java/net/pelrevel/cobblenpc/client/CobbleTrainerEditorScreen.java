package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerDialogueMappings;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerPresentationConfig;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Editor screen for a trainer's party, options, rounds, dialogue, rules and presentation. `init`
 * rebuilds it from scratch each time, so every widget field is only valid until the next rebuild.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {

    private enum EditorCategory {
        POKEMON_PARTY("pokemon_party"), TRAINER("trainer");
        private final String key;
        EditorCategory(String key) { this.key = key; }
    }

    private enum TrainerSection {
        GENERAL("general"), ENCOUNTER("encounter"), FEEDBACK("feedback"), ROUNDS("rounds"),
        DIALOGUE("dialogue"), CONDITIONS("conditions"), REWARDS("rewards"), PRESENTATIONS("presentations");
        private final String key;
        TrainerSection(String key) { this.key = key; }
    }

    /**
     * NONE means no drag is in progress. The other values say which list the dragged row belongs
     * to.
     */
    private enum DragKind { NONE, ROUND, PARTY, CONDITION, REWARD, MOVE }

    private record Layout(int categoryX, int categoryW, int partyX, int partyW, int stageX, int stageW, int inspectorX,
            int inspectorW) {}

    private record RoundSelectorButton(int index, int x, int y, int width, int height) {}

    private record RuleRow(boolean condition, int index, int x, int y, int width, int height) {}

    /**
     * EMPTY is the viewport with zero visible rows. It stands in until a rule list has been laid
     * out, and again after each rebuild.
     */
    private record RuleListViewport(int x, int y, int width, int height, int visibleRows) {
        private static final RuleListViewport EMPTY = new RuleListViewport(0, 0, 0, 0, 0);
    }

    private record DragRow(DragKind kind, int index, int x, int y, int width, int height) {}

    private record DialogueRoundRow(int index, int x, int y, int width, int height) {}

    private record InlineLabel(int x, int y, int width, String key) {}

    private record SectionHeader(int x, int y, int width, String key) {}

    private record VerticalDivider(int x, int y, int height) {}

    private static final Gson GSON = new Gson();
    private static final int TOP = 50;
    private static final int JSON_ROW_HEIGHT = 22;
    private static final int JSON_LIST_TOP = 88;
    private static final int JSON_LIST_BOTTOM = 42;
    private static final int PICKER_ROW_HEIGHT = 34;
    private static final int PICKER_PAGE_SIZE = 20;
    private static final int MOVE_FILTER_ROW_HEIGHT = 22;
    private static final int TRAINER_SPECIES_Y = 116;
    private static final int POKEMON_SPECIES_Y = 204;
    private static final int POKEMON_MODEL_SWITCH_Y = 154;
    private static final int POKEMON_GIMMICKS_Y_OFFSET = 156;
    private static final int POKEMON_MOVES_LABEL_Y_OFFSET = 184;
    private static final int POKEMON_MOVES_Y_OFFSET = 200;
    private static final int RULE_HEADING_Y_OFFSET = 130;
    private static final int RULE_CONTROLS_Y_OFFSET = 146;
    /**
     * The order here sets the index of each stat in the IV and EV arrays below. All of those
     * arrays hold six entries, one per key.
     */
    private static final String[] STAT_KEYS = {"hp", "attack", "defence", "special_attack", "special_defence", "speed"};

    private final int entityId;
    private final LivingEntity npc;
    private final boolean trainerOnly;
    private final List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
    private final List<String> serverEntries = new ArrayList<>();
    private final List<String> presentationEntries = new ArrayList<>();
    private final List<String> dialogueEntries = new ArrayList<>();
    private final List<CurrencyDefinition> currencyEntries = new ArrayList<>();
    private final List<RuleRow> conditionRows = new ArrayList<>();
    private final List<RuleRow> rewardRows = new ArrayList<>();
    private final Map<CobbleTrainerRound.Reward, ItemStack> rewardItemPreviews = new HashMap<>();
    private final List<RoundSelectorButton> roundSelectorButtons = new ArrayList<>();
    private final List<DragRow> dragRows = new ArrayList<>();
    private final List<InlineLabel> inlineLabels = new ArrayList<>();
    private final List<SectionHeader> sectionHeaders = new ArrayList<>();
    private final List<VerticalDivider> verticalDividers = new ArrayList<>();
    private final EditorHoverTextController roundHoverText = new EditorHoverTextController();
    private final List<Button> partySlotButtons = new ArrayList<>();
    private final List<DialogueRoundRow> dialogueRoundRows = new ArrayList<>();
    private final CobblePokemonPreview preview = new CobblePokemonPreview();
    private final PokemonPreviewOrbit previewOrbit = new PokemonPreviewOrbit();
    private final TrainerColorPicker markerColorPicker = new TrainerColorPicker();
    /**
     * One button per move slot, so a Pokémon is edited with at most four moves.
     */
    private final Button[] moveButtons = new Button[4];

    private CobbleTrainerData.PokemonSlot selfPokemon = CobbleTrainerData.PokemonSlot.defaults();
    private CobbleTrainerData.Appearance appearance = CobbleTrainerData.Appearance.defaults();
    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private TrainerGeneralInventory generalInventory = TrainerGeneralInventory.empty();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();
    private boolean enabled;
    private String battleType;
    private String format;
    private int selectedSlot;
    private String cachedName = "Trainer";
    private String cachedNameSource = "profile";
    private String trainerKey = "";
    private EditBox trainerIdentity;
    private int cachedAiSkill = 3;
    private long lastSaveShortcutNanos;
    private String currentPath = "";
    private String currentJsonKind = "";
    private String loadJsonKind = "cobble_npc:trainer";
    private String listJsonKind = "";
    private final TrainerPresentationPanel presentationPanel = new TrainerPresentationPanel();
    private String pendingPresentationPath = "";
    private int pendingPresentationRule = -1;
    private TrainerPresentationConfig.Rule pendingPresentationBinding;
    private String presentationProfile = "presets/vs_trainer.json";
    private String status = "";
    private final List<AbstractWidget> loadBackdropWidgets = new ArrayList<>();
    private final List<AbstractWidget> loadModalWidgets = new ArrayList<>();
    private boolean loadOpen;
    private boolean saveAsOpen;

    private enum InspectorTab {
        BASIC("basic"), STATS("stats"), MOVES("moves"), APPEARANCE("appearance");
        final String key;
        InspectorTab(String key) { this.key = key; }
    }
    private InspectorTab inspectorTab = InspectorTab.BASIC;
    private final PokemonInspectorData inspectorData = new PokemonInspectorData();
    private final DrmLabelDocument statsPreviewHelp = new DrmLabelDocument();
    private final DrmLabelDocument inspectorDetails = new DrmLabelDocument();
    private CobbleTrainerData.PokemonSlot statsOriginalSlot;
    private int inspectorWidth = -1;
    private boolean inspectorResizeDragging;
    private double inspectorResizeOffset;
    private boolean statsEditorOpen;
    private boolean statsRefreshingFields;
    private boolean statsIvCustom;
    private boolean statsEvCustom;
    /**
     * These are text drafts, not values. Unedited IVs start at 31 and EVs at 0, one entry per key
     * in STAT_KEYS.
     */
    private final String[] statsIvDraft = {"31", "31", "31", "31", "31", "31"};
    private final String[] statsEvDraft = {"0", "0", "0", "0", "0", "0"};
    private boolean dialoguePickerOpen;
    private boolean afterActionDialoguePicker;
    private boolean awaitingTrainerData;
    private boolean trainerDataRequested;
    private boolean dialogueListRequested;
    private boolean listRequested;
    private EditorCategory editorCategory = EditorCategory.POKEMON_PARTY;
    private TrainerSection trainerSection = TrainerSection.GENERAL;
    private boolean editingRoundParty;
    private int partyActionsY;
    private String pickerQuery = "";
    /**
     * Only the move and species pickers offer type and generation filters. Every other picker mode
     * has none.
     */
    private boolean pickerHasFilters() { return pickerMode == PickerMode.MOVE || pickerMode == PickerMode.SPECIES; }
    private int roundPartyForwardIndex = -1;
    private boolean editingRoundPokemon;
    private int activeRoundIndex;
    private int selectedConditionIndex;
    private int selectedRewardIndex;
    private int conditionListScroll;
    private int rewardListScroll;
    private int roundListScroll;
    private int dialogueRoundScroll;
    private int dialogueScroll;
    private int selectedDialogue;
    private boolean dialogueScrollbarDragging;
    private int dialogueScrollbarGrabOffsetY;
    private String pendingDialogueSet = "";
    private CobbleTrainerDialogueMappings.Scope dialogueApplyScope = CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND;
    private RuleListViewport conditionViewport = RuleListViewport.EMPTY;
    private RuleListViewport rewardViewport = RuleListViewport.EMPTY;
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList roundLabels = new DrmLabelList();
    private final DrmLabelList conditionLabels = new DrmLabelList();
    private final DrmLabelList rewardLabels = new DrmLabelList();
    private final DrmLabelList dialogueRoundLabels = new DrmLabelList();
    private final DrmLabelList jsonLabels = new DrmLabelList();
    private final DrmLabelList dialogueLabels = new DrmLabelList();
    private final DrmLabelList pickerLabels = new DrmLabelList();
    private int roundLabelsY;
    private final DrmLabelDocument dialogueMappingHelp = new DrmLabelDocument();
    private int jsonScroll;
    private int selectedJson;
    private boolean jsonScrollbarDragging;
    private int jsonScrollbarGrabOffsetY;
    private DragKind dragKind = DragKind.NONE;
    private int dragSourceIndex = -1;
    private int dragDropIndex = -1;
    private PickerMode pickerMode = PickerMode.NONE;
    private int pickerMoveSlot = -1;
    private int pickerScroll;
    private int pickerPageIndex;
    private int pickerTotal;
    private String pickerPageCacheKey = "";
    private List<CobbleTrainerIndex.PickerEntry> pickerPageEntries = List.of();
    private int pickerAnchorX;
    private int pickerAnchorY;
    private boolean moveFilterOpen;
    private final Set<String> moveTypeFilters = new LinkedHashSet<>();
    private final Set<Integer> moveGenerationFilters = new LinkedHashSet<>();
    /**
     * The flyout is handed these same two set instances, not copies, so its filter state and this
     * screen's filter state are one and the same.
     */
    private final PokemonFilterFlyout pokemonFilters = new PokemonFilterFlyout(moveTypeFilters, moveGenerationFilters);
    private final DrmOptionFlyout dialogueScopeFlyout = new DrmOptionFlyout();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private String appearanceOptionCacheKey = "";
    private List<String> appearancePoseOptions = List.of();
    private List<String> appearanceAnimationOptions = List.of();
    private EditBox trainerName;
    private EditBox level;
    private EditBox jsonSearch;
    private EditBox jsonName;
    private EditBox pickerSearch;
    private EditBox appearanceScale;
    private Button appearancePoseButton;
    private Button appearanceAnimationButton;
    private Button pickerClose;
    private Button pickerApply;
    private int pickerJsonSelection;
    private final CobbleCatalogFolder trainerFiles = new CobbleCatalogFolder();
    private final CobbleCatalogFolder presentationFiles = new CobbleCatalogFolder();
    private List<Button> presentationPathButtons = List.of();
    private Button pickerPrevious;
    private Button pickerNext;
    private Button moveFilterButton;
    private Button dialogueScopeButton;
    private Button dialogueClearButton;
    private Button dialogueApplyButton;
    private Button dialogueCancelButton;

    private Button enabledButton;
    private Button battleTypeButton;
    private Button trainerNameSourceButton;
    private Button formatButton;
    private Button aiSkillButton;
    private Button shinyButton;
    private Button speciesButton;
    private Button formButton;
    private Button aspectsButton;
    private Button genderButton;
    private Button natureButton;
    private Button abilityButton;
    private Button pokeballButton;
    private Button heldItemButton;
    private Button battleMechanicsButton;
    private Button appearanceEnabledButton;
    private Button shiningButton;
    private Button statsButton;
    private Button statsIvModeButton;
    private Button statsEvModeButton;
    private Button statsIvZeroButton;
    private Button statsIvMaxButton;
    private Button statsEvClearButton;
    private Button statsApplyButton;
    private Button statsCancelButton;
    private final EditBox[] statsIvFields = new EditBox[6];
    private final EditBox[] statsEvFields = new EditBox[6];
    private EditBox triggerInterval;
    private EditBox visionDistance;
    private EditBox visionAngle;
    private EditBox triggerRadius;
    private EditBox detectionMarkerText;
    private EditBox detectionReactionTicks;
    private EditBox detectionSoundVolume;
    private EditBox detectionSoundPitch;
    private EditBox detectionMarkerColor;
    private EditBox detectionMarkerScale;
    private EditBox detectionMarkerYOffset;
    private EditBox detectionMarkerDistance;
    private EditBox detectionMarkerHoldTicks;
    private EditBox chaseWalkingSpeed;
    private EditBox chaseStopDistance;
    private EditBox chaseMaxDistance;
    private EditBox chaseDuration;
    private EditBox battlePlayerDistance;
    private EditBox battleOffsetX;
    private EditBox battleOffsetY;
    private EditBox battleOffsetZ;
    private EditBox pokemonSendoutX;
    private EditBox pokemonSendoutY;
    private EditBox pokemonSendoutZ;
    private EditBox rematchMax;
    private EditBox rematchStartRound;
    private EditBox trainerCooldownTicks;
    private EditBox roundStartDelay;
    private Button conditionTypeButton;
    private Button conditionOpButton;
    private EditBox conditionKey;
    private EditBox conditionValue;
    private Button rewardTypeButton;
    private Button rewardWhenButton;
    private Button rewardOpButton;
    private EditBox rewardKey;
    private EditBox rewardValue;
    private EditBox rewardChance;

    /**
     * Opening with no source mode takes the plain path: the entity's own trainer data, or defaults
     * when there is no entity.
     */
    public CobbleTrainerEditorScreen(LivingEntity npc) {
        this(npc, "");
    }

    /**
     * sourceMode is compared after trimming and lower-casing, and null counts as empty. Any value
     * not matched below falls through to the entity or defaults branch.
     */
    public CobbleTrainerEditorScreen(LivingEntity npc, String sourceMode) {
        super(Component.translatable("screen.cobble_npc.trainer.title"));
        this.npc = npc;
        // Any NPCEntity is treated as trainer-only. For such an entity the phone editor entry is
        // never offered.
        this.trainerOnly = npc instanceof NPCEntity;
        // -1 marks "no entity". Every entity-bound action checks entityId >= 0 before using it.
        this.entityId = npc == null ? -1 : npc.getId();
        String mode = sourceMode == null ? "" : sourceMode.trim().toLowerCase(Locale.ROOT);
        if ("use_default".equals(mode)) {
            load(CobbleTrainerData.defaultTrainer());
        } else if ("create_new".equals(mode)) {
            load(CobbleTrainerData.defaults());
        } else if (npc != null) {
            // Locally bound data is only a placeholder. The server is asked for the authoritative
            // copy once init first runs, so the request is never sent from the constructor.
            load(OptionalNpcClientBindings.trainer(npc));
            awaitingTrainerData = true;
        } else {
            load(CobbleTrainerData.defaults());
        }
        // load_existing also goes through the entity branch above. It only adds opening the load
        // overlay on first display.
        this.loadOpen = "load_existing".equals(mode);
        // This must run after load(...), because the JSON kind offered for loading comes from the
        // battle type that load just set.
        this.loadJsonKind = jsonKindForBattleType();
    }

    /**
     * Runs on first open and again on every rebuild, for example after a resize or a section
     * switch. All per-layout state is reset here before the widgets are added again.
     */
    @Override
    protected void init() {
        clearWidgets();
        // trainerDataRequested keeps the server request to one per screen instance, however many
        // times init runs.
        if (awaitingTrainerData && !trainerDataRequested) {
            trainerDataRequested = true;
            ClientPlayNetworking.send(new CobbleNpcNetworking.RequestTrainerDataPayload(entityId));
        }
        // Both flyouts are bound to this screen before any widget is added. Their widgets are then
        // registered through the same path as the rest of the screen.
        markerColorPicker.bind(this, this::addRenderableWidget);
        confirmation.bind(this, this::addRenderableWidget);
        // Clear stale widget references before the widgets are rebuilt.
        pickerSearch = null; pickerPrevious = null; pickerNext = null; jsonSearch = null;
        pickerClose = null; pickerApply = null; moveFilterButton = null;
        dialogueScopeButton = null; dialogueClearButton = null; dialogueApplyButton = null; dialogueCancelButton = null;
        level = null; appearanceScale = null; appearancePoseButton = null; appearanceAnimationButton = null;
        trainerName = null; trainerIdentity = null; trainerNameSourceButton = null; formatButton = null; aiSkillButton = null;
        speciesButton = null; formButton = null; aspectsButton = null;
        genderButton = null; natureButton = null; abilityButton = null;
        pokeballButton = null; heldItemButton = null; battleMechanicsButton = null; shinyButton = null;
        appearanceEnabledButton = null; shiningButton = null;
        statsButton = null; statsIvModeButton = null; statsEvModeButton = null;
        statsIvZeroButton = null; statsIvMaxButton = null; statsEvClearButton = null;
        statsApplyButton = null; statsCancelButton = null;
        for (int i = 0; i < 6; i++) { statsIvFields[i] = null; statsEvFields[i] = null; }
        conditionRows.clear();
        rewardRows.clear();
        rewardItemPreviews.clear();
        roundSelectorButtons.clear();
        conditionViewport = RuleListViewport.EMPTY;
        rewardViewport = RuleListViewport.EMPTY;
        dragRows.clear();
        inlineLabels.clear();
        sectionHeaders.clear();
        verticalDividers.clear();
        roundHoverText.clearRegions();
        partySlotButtons.clear();
        dialogueRoundRows.clear();
        // The drag rows were just cleared, so an active drag would point at rows that no longer
        // exist.
        cancelDrag();
        previewOrbit.end();
        clearAdvancedWidgetReferences();
        // The move buttons live in an array rather than a field, so they are cleared here
        // separately from the null assignments above.
        for (int i = 0; i < moveButtons.length; i++) moveButtons[i] = null;
        loadBackdropWidgets.clear();
        loadModalWidgets.clear();
        // The order of adds is the order widgets are drawn and receive input. Later groups, such
        // as pickers and overlays, are added last so they sit on top of the editor.
        addTopbar();
        addCategoryWidgets();
        if (editorCategory == EditorCategory.TRAINER) {
            addTrainerWidgets();
        } else {
            addEditorWidgets();
        }
        if (!loadOpen && !saveAsOpen) {
            // The stats editor stands alone. While it is open, neither the value picker nor the
            // dialogue picker is built, even if one is marked open.
            if (statsEditorOpen) {
                addStatsEditorWidgets();
            } else {
                if (pickerMode != PickerMode.NONE) addPickerWidgets();
                if (dialoguePickerOpen) addDialoguePickerWidgets();
                if (dialoguePickerOpen) {
                    // Each label list is bound only after its picker's own widgets have been
                    // added, so the list is layered above them.
                    configureJsonLabels(true);
                    dialogueLabels.bind(this, this::addRenderableWidget,
                            tr("screen.cobble_npc.trainer.dialogue.picker_title"), index -> selectedDialogue = index);
                }
                if (pickerMode != PickerMode.NONE) {
                    configurePickerLabels();
                    pickerLabels.bind(this, this::addRenderableWidget, pickerTitle(), index -> {
                        // The presentation file picker lists files rather than index entries. A
                        // click therefore selects a file instead of applying a picker choice.
                        if (presentationJsonPicker()) selectPresentationFile(index);
                        else choosePicker(pickerEntries().get(index));
                    });
                }
            }
            // With no overlay open, nothing is disabled and focus is left as it was.
            return;
        }
        // The load / save-as overlay is open: deactivate every widget behind it.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                loadBackdropWidgets.add(widget);
                widget.active = false;
            }
        }
        // Everything in the snapshot above was taken before any overlay widget existed, so it
        // holds only the editor underneath.
        if (loadOpen) {
            addLoadOverlayWidgets();
            // Runs on every rebuild while the load overlay is open.
            requestJsonList();
            configureJsonLabels(false);
            jsonLabels.bind(this, this::addRenderableWidget, tr("screen.cobble_npc.trainer.load"),
                    index -> selectedJson = index);
        } else {
            addSaveAsOverlayWidgets();
        }
        // Every widget missing from the backdrop snapshot was added by the overlay, and together
        // these make up the modal set.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && !loadBackdropWidgets.contains(widget)) {
                loadModalWidgets.add(widget);
            }
        }
        // Focus is cleared so keystrokes cannot reach a widget that is now deactivated behind the
        // overlay.
        setFocused(null);
    }

    /**
     * Resets every field for the trainer detail sections. Only some of these fields are built in a
     * given layout, and a field left over from a previous layout must not be mistaken for a live
     * widget.
     */
    private void clearAdvancedWidgetReferences() {
        triggerInterval = null; visionDistance = null; visionAngle = null; triggerRadius = null;
        detectionMarkerText = null; detectionReactionTicks = null; detectionSoundVolume = null;
        detectionSoundPitch = null; detectionMarkerColor = null; detectionMarkerScale = null;
        detectionMarkerYOffset = null; detectionMarkerDistance = null; detectionMarkerHoldTicks = null;
        chaseWalkingSpeed = null; chaseStopDistance = null; chaseMaxDistance = null; chaseDuration = null;
        battlePlayerDistance = null; battleOffsetX = null; battleOffsetY = null; battleOffsetZ = null;
        pokemonSendoutX = null; pokemonSendoutY = null; pokemonSendoutZ = null;
        rematchMax = null; rematchStartRound = null; trainerCooldownTicks = null; roundStartDelay = null;
        conditionTypeButton = null; conditionOpButton = null; conditionKey = null; conditionValue = null;
        rewardTypeButton = null; rewardWhenButton = null; rewardOpButton = null;
        rewardKey = null; rewardValue = null; rewardChance = null;
    }

    /**
     * The category column always holds the Pokémon party and trainer page buttons. A third button,
     * leading to the phone editor, is added only under the condition below.
     */
    private void addCategoryWidgets() {
        Layout layout = layout();
        int x = layout.categoryX() + 10;
        int width = layout.categoryW() - 20;
        addPageButton(x, 92, width, categoryText(EditorCategory.POKEMON_PARTY),
                () -> editorCategory == EditorCategory.POKEMON_PARTY,
                button -> switchEditorCategory(EditorCategory.POKEMON_PARTY));
        Button trainer = addPageButton(x, 120, width, categoryText(EditorCategory.TRAINER),
                () -> editorCategory == EditorCategory.TRAINER,
                button -> switchEditorCategory(EditorCategory.TRAINER));
        trainer.active = true;
        // The phone editor needs a real entity id, and it is never offered for Cobblemon NPC
        // entities.
        if (entityId >= 0 && !trainerOnly) {
            addRenderableWidget(DrmEditorUi.contentButton(x, 148, width, 20, PhoneClient.tr("editor.title"), button -> {
                // Pending field edits are copied into the trainer state before the screen changes.
                // This screen is passed as the parent, so returning to it finds the same edited
                // state.
                syncTrainerFields();
                minecraft.setScreen(new PhoneEditorScreen(this, entityId));
            }));
        }
    }

}
