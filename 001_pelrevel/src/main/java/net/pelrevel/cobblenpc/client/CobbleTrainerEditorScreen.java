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
import net.pelrevel.cobblenpc.CobbleTrainerDialogueValidator;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.cobblenpc.badge.BadgeConditions;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import java.util.stream.Collectors;
import net.pelrevel.cobblenpc.CobbleAlphaPokemon;
import net.pelrevel.cobblenpc.EditorSettingRowLayout;
import net.minecraft.client.gui.GuiGraphics;
import java.util.Arrays;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import java.util.EnumSet;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Comparator;
import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleTrainerJsonCodec;
import net.pelrevel.cobblenpc.util.BoundedPage;
import net.minecraft.advancements.AdvancementNode;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import net.pelrevel.cobblenpc.PartyGenerationProfile;
import net.pelrevel.cobblenpc.TrainerGeneralItemStack;
import net.pelrevel.cobblenpc.TrainerGimmickRules;
import net.minecraft.util.FormattedCharSequence;
import net.pelrevel.cobblenpc.TrainerAfterActionItems;
import net.minecraft.client.gui.Font;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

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

    /**
     * Declaration order is the tab order, and each key is appended to the translation prefix for
     * its tab label.
     */
    private enum TrainerSection {
        GENERAL("general"),
        ENCOUNTER("encounter"),
        FEEDBACK("feedback"),
        ROUNDS("rounds"),
        DIALOGUE("dialogue"),
        CONDITIONS("conditions"),
        REWARDS("rewards"),
        PRESENTATIONS("presentations");

        private final String key;

        TrainerSection(String key) {
            this.key = key;
        }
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

    /**
     * Party of the round being edited. selectedSlot indexes into this list and must follow an
     * entry when it is reordered.
     */
    private final List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();

    /**
     * Profile paths for the current load kind, kept sorted as received from the server.
     */
    private final List<String> serverEntries = new ArrayList<>();
    private final List<String> presentationEntries = new ArrayList<>();
    private final List<String> dialogueEntries = new ArrayList<>();
    private final List<CurrencyDefinition> currencyEntries = new ArrayList<>();
    private final List<RuleRow> conditionRows = new ArrayList<>();
    private final List<RuleRow> rewardRows = new ArrayList<>();
	/**
	 * Keyed by the reward itself. A template that fails to build is stored as an empty stack, so
	 * it is not retried and the row keeps showing the raw key.
	 */
	private final Map<CobbleTrainerRound.Reward, ItemStack> rewardItemPreviews = new HashMap<>();

    /**
     * Layout records gathered while widgets are built and used to draw tabs, headers and dividers.
     */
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

	/**
	 * Starts from the defaults until it is replaced, so the widgets always have values to read.
	 */
	private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private TrainerGeneralInventory generalInventory = TrainerGeneralInventory.empty();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();
    private boolean enabled;
    private String battleType;
    private String format;
    private int selectedSlot;
    private String cachedName = "Trainer";
    private String cachedNameSource = "profile";
    // Trainer registry id picked in the registry screen.
    private String trainerKey = "";
    private EditBox trainerIdentity; // read-only label of the `trainerKey` pick
    /**
     * The starting AI skill is 3, which aiHelpText shows as 60 smartness and 20 switching.
     */
    private int cachedAiSkill = 3;

    /**
     * Stays zero until the first Ctrl+S save.
     */
    private long lastSaveShortcutNanos;
    private String currentPath = "";
    private String currentJsonKind = "";
    private String loadJsonKind = "cobble_npc:trainer";
    private String listJsonKind = "";
    private final TrainerPresentationPanel presentationPanel = new TrainerPresentationPanel();
    private String pendingPresentationPath = "";
    /**
     * -1 targets the main presentation profile; 0 or above is an index into the battle
     * presentation rules.
     */
    private int pendingPresentationRule = -1;
    private TrainerPresentationConfig.Rule pendingPresentationBinding;
    /**
     * This default matches the trainer battle type. updatePresentationForBattleType swaps it when
     * the type changes.
     */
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
    /**
     * EVs start at zero, so a new custom draft uses none of the 510 budget.
     */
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

    /**
     * -1 means no round index is carried back from the round editor.
     */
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

    /**
     * Stays EMPTY until the first layout, which is why visible row counts are floored at one.
     */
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
    /**
     * Both drag indices are -1 whenever dragKind is NONE; cancelDrag restores this state.
     */
    private int dragSourceIndex = -1;
	/**
	 * -1 means there is no drop target.
	 */
	private int dragDropIndex = -1;
    private PickerMode pickerMode = PickerMode.NONE;
    /**
     * -1 means no move slot is targeted. Both picker lookups bounds-check it before indexing the
     * move list.
     */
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
    /**
     * Starts as an empty list rather than null, so the render loop can iterate it without a check.
     */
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
    /**
     * Six entries each, one per stat. Entries may be null before the widgets are built, and click
     * handling skips null or inactive fields.
     */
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
    private static final int EDITOR_GAP = 6;

    /** The trainer page's frame. */
    private record TrainerBox(int x, int y, int width, int height) { }

    private record GeneralLayout(
            int x,
            int width,
            int rowWidth,
            int labelWidth,
            int identityY,
            int nameSourceY,
            int nameY,
            int presentationY,
            int generalInventoryY,
            int helpY,
            int dialogueHeaderY,
            int dialogueY,
            int statusY
    ) {
        /**
         * Controls start right after the label column. With x 20, labelWidth 90 and rowWidth 300,
         * controlX is 110 and controlWidth is 210.
         */
        private int controlX() {
            return x + labelWidth;
        }

        private int controlWidth() {
            return rowWidth - labelWidth;
        }
    }

    private static final int MAX_SEARCH_LENGTH = 96;
    /** Practical upper bounds for trainer names and dialogue-set references. */
    private static final int MAX_TRAINER_TEXT_LENGTH = 64;
    private static final int MAX_ASSET_REF_LENGTH = 512;

    /**
     * Returns one width per section plus a final entry for the Battle Sound tab, so indexes line
     * up with TrainerSection.values() and the last slot is always that extra tab.
     */
    private int[] trainerTabWidths(TrainerBox box) {
        int count = TrainerSection.values().length + 1;
        int[] widths = new int[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            Component label = i == count - 1
                    ? tr("screen.cobble_npc.battle_sound.open")
                    : tr("screen.cobble_npc.trainer.category.section." + TrainerSection.values()[i].key);
            // Each tab gets its label width plus 20 pixels of padding.
            widths[i] = font.width(label) + 20;
            total += widths[i];
        }
        // Leaves 14 pixels of margin on each side and 6 pixels between tabs. For example, nine
        // tabs in a 700-wide box leave 700 - 28 - 48 = 624.
        int available = box.width() - 28 - (count - 1) * 6;
        if (total > available) {
            // Overflowing tabs shrink in proportion, but never below 24 pixels. With many very
            // short labels, that floor can still push the total past the available width.
            for (int i = 0; i < count; i++) {
                widths[i] = Math.max(24, widths[i] * available / total);
            }
        }
        return widths;
    }

    private void addTrainerWidgets() {
        TrainerBox box = trainerBox();
        int tabY = box.y() + 38;
        int tabCount = TrainerSection.values().length + 1;
        int[] tabWidths = trainerTabWidths(box);
        int tabX = box.x() + 12;
        for (int i = 0; i < TrainerSection.values().length; i++) {
            TrainerSection tab = TrainerSection.values()[i];
            Component label = tr("screen.cobble_npc.trainer.category.section." + tab.key);
            int tabW = tabWidths[i];
            // Highlights only the tab of the current section; the click switches the section and
            // the widgets are rebuilt for it.
            addPageButton(tabX, tabY, tabW, label, () -> trainerSection == tab,
                    clicked -> switchTrainerSection(tab));
            tabX += tabW + 6;
        }
        // This tab never shows as selected because it opens a separate screen instead of a
        // section.
        addPageButton(tabX, tabY, tabWidths[tabCount - 1], tr("screen.cobble_npc.battle_sound.open"),
                () -> false, button -> openBattleSoundEditor());
        // Only the Conditions and Rewards sections get a round selector, and it is added before
        // that section's own widgets.
        if (trainerSection == TrainerSection.CONDITIONS || trainerSection == TrainerSection.REWARDS) {
            addRoundSelectorWidgets(box);
        }
        switch (trainerSection) {
            case GENERAL -> addGeneralWidgets(box);
            case ENCOUNTER -> addEncounterWidgets(box);
            case FEEDBACK -> addDetectionFeedbackWidgets(box);
            case ROUNDS -> addRoundWidgets(box);
            case DIALOGUE -> addDialogueWidgets(box);
            case CONDITIONS -> addConditionWidgets(box);
            case REWARDS -> addRewardWidgets(box);
            case PRESENTATIONS -> addPresentationWidgets(box);
        }
    }

    private void addGeneralWidgets(TrainerBox box) {
        GeneralLayout layout = generalLayout(box);
        // The enabled switch spans the label column plus 36 pixels instead of the full row.
        int half = layout.labelWidth() + 36;
        sectionHeaders.add(new SectionHeader(layout.x(), layout.identityY() - 24,
                layout.rowWidth(), "screen.cobble_npc.trainer.section.identity"));
        enabledButton = addSwitch(layout.x(), layout.identityY(), half,
                tr("screen.cobble_npc.trainer.enabled"), () -> enabled, button -> {
            enabled = !enabled;
            refreshButtonLabels();
        });
        int typeX = layout.x();
        // The battle type row is left out in trainer-only mode, so battleTypeButton can stay null
        // there.
        if (!trainerOnly) {
            battleTypeButton = addChoiceValueButton(typeX, layout.identityY() + 28, layout.rowWidth(),
                    "screen.cobble_npc.setting.battle_type", battleTypeText(), button ->
                    openPicker(PickerMode.BATTLE_TYPE, button.getX(), button.getY(), -1));
        }
        trainerNameSourceButton = addChoiceValueButton(layout.x(), layout.nameSourceY(), layout.rowWidth(),
                "screen.cobble_npc.setting.name_source", trainerNameSourceText(), button ->
                openPicker(PickerMode.TRAINER_NAME_SOURCE, layout.controlX(), layout.nameSourceY(), -1));
        trainerName = inlineField(layout.x(), layout.nameY(), layout.labelWidth(), layout.controlWidth(),
                MAX_TRAINER_TEXT_LENGTH, "screen.cobble_npc.trainer.name", currentName());
        trainerName.setValue(currentName());
        // A name source of "npc" makes the name field read-only.
        trainerName.active = !"npc".equals(cachedNameSource);
        // This condition must match profileIdRow in generalLayout, which pushes every later row
        // down 28 pixels to make room for the registry row.
        if ("trainer".equals(battleType) || "pokemon".equals(battleType)) {
            TrainerRegistryClient.refresh();
            Component manageLabel = tr("screen.cobble_npc.registry.manage");
            int manageWidth = font.width(manageLabel) + 24;
            // The value field is capped at 220 pixels and shares the control column with the
            // manage button and a gap.
            int valueWidth = Math.min(220, layout.controlWidth() - manageWidth - EDITOR_GAP);
            trainerIdentity = inlineField(layout.x(), layout.nameY() + 28, layout.labelWidth(), valueWidth,
                    MAX_TRAINER_TEXT_LENGTH, "screen.cobble_npc.registry.id",
                    TrainerRegistryClient.label(trainerKey));
            // The identity field only displays the registry label for trainerKey; the registry
            // screen changes it through its callback.
            trainerIdentity.setEditable(false);
            addButton(layout.controlX() + valueWidth + EDITOR_GAP, layout.nameY() + 27,
                    manageWidth, manageLabel, button -> {
                // Pending edits are copied into the fields before leaving, so they survive the
                // rebuild when this screen is shown again.
                syncTrainerFields();
                minecraft.setScreen(new TrainerRegistryScreen(this, trainerKey,
                        key -> trainerKey = key));
            });
        }
        addAssetField(layout.x(), layout.presentationY(), layout.rowWidth(),
                "screen.cobble_npc.setting.presentation", presentationProfile,
                button -> openPicker(PickerMode.PRESENTATION_PROFILE, layout.controlX(),
                        layout.presentationY(), -1));
        addValueButton(layout.x(), layout.generalInventoryY(), layout.rowWidth(),
                "screen.cobble_npc.setting.inventory",
                tr("screen.cobble_npc.setting.items", generalInventory.items().size()), button -> openGeneralInventoryEditor());
        sectionHeaders.add(new SectionHeader(layout.x(), layout.dialogueHeaderY(), layout.width(),
                "screen.cobble_npc.trainer.dialogue.section"));
        int mapped = CobbleTrainerDialogueMappings.mappedCount(rounds);
        addValueButton(layout.x(), layout.dialogueY(), layout.rowWidth(),
                "screen.cobble_npc.setting.dialogue",
                tr("screen.cobble_npc.setting.mapped", mapped, rounds.size()), button -> switchTrainerSection(TrainerSection.DIALOGUE));
    }

    private void openBattleRules() {
        // Field edits are saved first because the battle config screen receives the current rounds
        // and inventory.
        syncTrainerFields();
        if (minecraft == null) {
            return;
        }
        minecraft.setScreen(new CobbleBattleConfigEditorScreen(this, trainerOptions.battleConfig(),
                rounds, activeRoundIndex, isPokemonBattle(), generalInventory, (base, updatedRounds, selectedRound) -> {
            trainerOptions = trainerOptions.withBattleConfig(base);
            // The callback replaces the whole round list with the edited one.
            rounds.clear();
            rounds.addAll(updatedRounds);
            // A negative selectedRound keeps the current active round.
            if (selectedRound >= 0) {
                activeRoundIndex = selectedRound;
            }
            loadActiveRound(activeRoundIndex);
        }));
    }

    private GeneralLayout generalLayout(TrainerBox box) {
        int x = box.x() + 18;
        // Content is capped at 880 pixels wide and each row at 440, with a fixed 132-pixel label
        // column.
        int width = Math.min(880, box.width() - 36);
        int rowWidth = Math.min(440, width);
        int identityY = box.y() + 98;
        // Every row after the name row moves down 28 pixels when the registry id row is shown. For
        // example, presentationY becomes identityY + 140 instead of identityY + 112.
        int profileIdRow = ("trainer".equals(battleType) || "pokemon".equals(battleType)) ? 28 : 0;
        return new GeneralLayout(x, width, rowWidth, 132, identityY, identityY + 56, identityY + 84,
                identityY + 112 + profileIdRow, identityY + 140 + profileIdRow, identityY + 168 + profileIdRow,
                identityY + 200 + profileIdRow, identityY + 224 + profileIdRow, identityY + 254 + profileIdRow);
    }

    private void addDialogueWidgets(TrainerBox box) {
        CobbleTrainerRound round = advancedRound();
        int x = box.x() + 18;
        int y = box.y() + 104;
        int width = box.width() - 36;
        // The round list is a third of the width, held between 250 and 320 pixels. A width of 900
        // gives 300, and a width of 1200 gives 320.
        int listW = Math.min(320, Math.max(250, width / 3));
        int detailX = x + listW + 18;
        int detailW = Math.min(320, width - listW - 18);
        int bottom = box.y() + box.height() - 22;

        sectionHeaders.add(new SectionHeader(x, y - 24, listW,
                "screen.cobble_npc.trainer.dialogue.round_mappings"));
        // The divider sits in the middle of the 18-pixel gap between the list and the detail
        // column.
        verticalDividers.add(new VerticalDivider(detailX - 9, y - 28, box.y() + box.height() - y - 12));

        configureDialogueRoundLabels(box);
        dialogueRoundLabels.bind(this, widget -> addRenderableWidget(widget),
                tr("screen.cobble_npc.trainer.dialogue.round_mappings"), this::selectDialogueRound);

        sectionHeaders.add(new SectionHeader(detailX, y - 24, detailW,
                "screen.cobble_npc.trainer.dialogue.selected_round"));
        String setName = round.dialogue().beforeBattleSet();
        EditBox linkedSet = addField(detailX, y, detailW - 68, MAX_ASSET_REF_LENGTH,
                tr("screen.cobble_npc.setting.dialogue_set"));
        // A blank set name leaves the field empty so the "unmapped" hint shows; otherwise the name
        // is shown with its folder prefix.
        linkedSet.setValue(setName.isBlank() ? "" : "dialogue_sets/" + setName);
        linkedSet.setHint(tr("screen.cobble_npc.trainer.dialogue.unmapped"));
        linkedSet.setEditable(false);
        linkedSet.moveCursorToStart(false);
        DrmEditorUi.addHoverRegion(roundHoverText, linkedSet,
                () -> tr("screen.cobble_npc.setting.dialogue_set"),
                () -> tr("screen.cobble_npc.trainer.dialogue.action_requirement")
                .copy().append("\n").append(linkedSet.getValue()));
        addContentButton(detailX + detailW - 60, y, 60,
                EditorControlUi.findLabel(tr("screen.cobble_npc.setting.select")),
                button -> openDialoguePicker(CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND));
        Button clear = addContentButton(detailX, y + 34, detailW,
                tr("screen.cobble_npc.setting.unlink"), button -> clearCurrentDialogueMapping());
        // Unlink acts only on checked rounds, so it stays disabled until at least one is checked.
        clear.active = dialogueRoundLabels.anyChecked();

        int bulkY = y + 92;
        sectionHeaders.add(new SectionHeader(detailX, bulkY - 24, detailW,
                "screen.cobble_npc.trainer.dialogue.bulk"));
        Button fill = addContentButton(detailX, bulkY, (detailW - 8) / 2,
                tr("screen.cobble_npc.trainer.dialogue.fill_unmapped"),
                button -> openDialoguePicker(CobbleTrainerDialogueMappings.Scope.UNMAPPED_ROUNDS));
        addContentButton(detailX + fill.getWidth() + 8, bulkY, detailW - fill.getWidth() - 8,
                tr("screen.cobble_npc.trainer.dialogue.overwrite_all"),
                button -> openDialoguePicker(CobbleTrainerDialogueMappings.Scope.ALL_ROUNDS));
    }

    private void openDialoguePicker(CobbleTrainerDialogueMappings.Scope scope) {
        openDialoguePicker(scope, false);
    }

    private void openDialoguePicker(CobbleTrainerDialogueMappings.Scope scope, boolean afterAction) {
        // The mode flag is set before init() so the picker builds the right widget set.
        afterActionDialoguePicker = afterAction;
        // Fields are saved before init() rebuilds the widgets and drops any typed text.
        syncTrainerFields();
        // Any other open picker is closed so only one overlay is active.
        closePicker();
        dialogueApplyScope = scope == null ? CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND : scope;
        dialoguePickerOpen = true;
        dialogueScroll = 0;
        dialogueLabels.reset();
        selectedDialogue = 0;
        pendingDialogueSet = "";
        // The server list is requested once per picker session. Old entries are cleared so stale
        // names are not offered while the reply is pending.
        if (!dialogueListRequested) {
            dialogueEntries.clear();
            dialogueListRequested = true;
            DochiGameEditorNetwork.requestServerJsonList("dialogue_set");
        }
        init();
        if (jsonSearch != null) {
            setInitialFocus(jsonSearch);
        }
    }

    private void addDialoguePickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        // The after-action picker only picks a set name, so it has no scope choice and no clear
        // button.
        if (!afterActionDialoguePicker) {
            dialogueScopeButton = addButton(layout.extensionX(), layout.extensionY(),
                    layout.extensionWidth(), dialogueScopeText(), button -> dialogueScopeFlyout.open(
                            font, tr("screen.cobble_npc.trainer.dialogue.scope_title"),
                            dialogueApplyScope.name(), List.of(
                                    DrmOptionFlyout.Option.enabled(CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND.name(),
                                            tr("screen.cobble_npc.trainer.dialogue.scope.current")),
                                    DrmOptionFlyout.Option.enabled(CobbleTrainerDialogueMappings.Scope.UNMAPPED_ROUNDS.name(),
                                            tr("screen.cobble_npc.trainer.dialogue.scope.unmapped")),
                                    DrmOptionFlyout.Option.enabled(CobbleTrainerDialogueMappings.Scope.ALL_ROUNDS.name(),
                                            tr("screen.cobble_npc.trainer.dialogue.scope.all"))),
                            button.getX(), button.getY(), editorWidth(), editorHeight(), value -> {
                                dialogueApplyScope = CobbleTrainerDialogueMappings.Scope.valueOf(value);
                                if (dialogueScopeButton != null) {
                                    dialogueScopeButton.setMessage(dialogueScopeText());
                                }
                            }));
        }
        jsonSearch = addField(layout.searchX(), layout.searchY(), layout.searchWidth(),
                MAX_SEARCH_LENGTH, tr("screen.cobble_npc.trainer.dialogue.search"));
        // Filtering changes which entries sit at each index, so the scroll position and selection
        // go back to the top.
        jsonSearch.setResponder(value -> {
            dialogueScroll = 0;
            dialogueLabels.reset();
            selectedDialogue = 0;
        });
        if (!afterActionDialoguePicker) {
            dialogueClearButton = addButton(layout.destructiveX(), layout.footerY(), layout.destructiveWidth(),
                    tr("screen.cobble_npc.trainer.dialogue.clear_current"),
                    button -> clearCurrentDialogueMapping());
        }
        if (dialogueClearButton != null) {
            dialogueClearButton.active = advancedRound().dialogue().mapped();
        }
        dialogueApplyButton = addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("screen.cobble_npc.trainer.dialogue.apply"), button -> requestSelectedDialogueMapping());
        // Apply stays disabled until the server list arrives with at least one entry.
        dialogueApplyButton.active = !dialogueEntries.isEmpty();
        dialogueCancelButton = addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("screen.cobble_npc.trainer.cancel"), button -> closeDialoguePicker());
    }

    private Component dialogueScopeText() {
        String s = switch (dialogueApplyScope) {
            case CURRENT_ROUND -> "current";
            case UNMAPPED_ROUNDS -> "unmapped";
            case ALL_ROUNDS -> "all";
        };
        return tr("screen.cobble_npc.trainer.dialogue.scope." + s);
    }

    private void requestSelectedDialogueMapping() {
        List<String> entries = filteredDialogueEntries();
        if (entries.isEmpty()) {
            status = tr("screen.cobble_npc.trainer.dialogue.no_sets").getString();
            return;
        }
        // The clamp keeps the selection valid after the filtered list has shrunk.
        selectedDialogue = clamp(selectedDialogue, 0, entries.size() - 1);
        pendingDialogueSet = entries.get(selectedDialogue);
        // Mapping happens only after the server sends back this set's JSON, which
        // applyPendingDialogueMapping then validates; pendingDialogueSet remembers which set was
        // asked for.
        DochiGameEditorNetwork.requestServerJsonLoad("dialogue_set", pendingDialogueSet);
        status = tr("screen.cobble_npc.trainer.dialogue.validating", pendingDialogueSet).getString();
    }

    private void applyPendingDialogueMapping(String json) {
        CobbleTrainerDialogueValidator.Validation validation = CobbleTrainerDialogueValidator.validate(json);
        if (!validation.validJson()) {
            status = tr("screen.cobble_npc.trainer.dialogue.invalid_set", pendingDialogueSet).getString();
            return;
        }
        // A set linked to rounds needs a go-battle action. The after-action path skips that check.
        if (!afterActionDialoguePicker && !validation.hasGoBattle()) {
            status = tr("screen.cobble_npc.trainer.dialogue.missing_go_battle", pendingDialogueSet).getString();
            return;
        }
        if (afterActionDialoguePicker) {
            // In after-action mode the set becomes the reward key and no round mapping changes.
            setRewardKey(pendingDialogueSet);
            status = tr("screen.cobble_npc.trainer.status.loaded", pendingDialogueSet).getString();
            closeDialoguePicker();
            return;
        }
        List<CobbleTrainerRound> mapped;
        // In current-round scope, any checked rounds are used in place of the active round.
        if (dialogueApplyScope == CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND
                && dialogueRoundLabels.anyChecked()) {
            // Each checked round is mapped in turn on the result of the previous step, so every
            // checked round gets the set.
            mapped = new ArrayList<>(rounds);
            for (int i = 0; i < rounds.size(); i++) {
                if (dialogueRoundLabels.checked(i)) {
                    mapped = CobbleTrainerDialogueMappings.apply(mapped, i, pendingDialogueSet,
                            CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND);
                }
            }
        } else {
            mapped = CobbleTrainerDialogueMappings.apply(rounds, activeRoundIndex,
                    pendingDialogueSet, dialogueApplyScope);
        }
        // Checks are cleared so the next action does not reuse them.
        dialogueRoundLabels.clearChecks();
        rounds.clear();
        rounds.addAll(mapped);
        // The active round is reloaded so its editor reflects the new mappings.
        loadActiveRound(activeRoundIndex);
        status = tr("screen.cobble_npc.trainer.dialogue.applied", pendingDialogueSet,
                CobbleTrainerDialogueMappings.mappedCount(rounds), rounds.size()).getString();
        closeDialoguePicker();
    }

    private void clearCurrentDialogueMapping() {
        // Checked rounds are cleared, by mapping them to an empty set name. With nothing
        // checked, the active round is cleared.
        List<CobbleTrainerRound> mapped = new ArrayList<>(rounds);
        boolean anyChecked = dialogueRoundLabels.anyChecked();
        for (int i = 0; i < rounds.size(); i++) {
            if (anyChecked ? dialogueRoundLabels.checked(i) : i == activeRoundIndex) {
                mapped = CobbleTrainerDialogueMappings.apply(mapped, i, "",
                        CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND);
            }
        }
        dialogueRoundLabels.clearChecks();
        rounds.clear();
        rounds.addAll(mapped);
        loadActiveRound(activeRoundIndex);
        // The status shows the round number counting from one.
        status = tr("screen.cobble_npc.trainer.dialogue.cleared", activeRoundIndex + 1).getString();
        closeDialoguePicker();
    }

    private void closeDialoguePicker() {
        dialogueScopeFlyout.close();
        dialoguePickerOpen = false;
        afterActionDialoguePicker = false;
        // Resetting this flag makes the next picker fetch a fresh server list.
        dialogueListRequested = false;
        pendingDialogueSet = "";
        dialogueScrollbarDragging = false;
        init();
    }

	private void addEncounterWidgets(TrainerBox box) {
		CobbleTrainerOptions.Trigger trigger = trainerOptions.trigger();
		CobbleTrainerOptions.Chase chase = trainerOptions.chase();
		CobbleTrainerOptions.BattlePositioning positioning = trainerOptions.positioning();
		// Layout example: a box 700 wide gives formW 664, columnW (664 - 24) / 2 = 320, right = x
		// + 344 and numberW 82. A box 400 wide gives formW 364, columnW 170 and numberW only 38.
		int x = box.x() + 18;
		int y = box.y() + 104;
		int columnGap = 24;
		int formW = Math.min(880, box.width() - 36);
		int columnW = (formW - columnGap) / 2;
		int right = x + columnW + columnGap;
		int selectW = 168;
		int labelW = 132;
		int numberW = Math.min(82, columnW - labelW);

		// ===== 调查与触发条件
		this.sectionHeaders.add(new SectionHeader(x, y - 24, formW, "screen.cobble_npc.trainer.section.detection"));
		addChoiceValueButton(x, y, columnW, "screen.cobble_npc.setting.trigger", triggerLabel(trigger.mode()),
				button -> openPicker(PickerMode.TRIGGER_MODE, x, y, -1));
		addSwitch(right, y, selectW, tr("screen.cobble_npc.trainer.advanced.los"), trigger::requireLineOfSight,
				button -> {
					// Fold the text typed into the fields into trainerOptions first. The fields
					// take their text from trainerOptions, so skipping this would lose unsaved
					// edits when init() runs.
					syncAdvancedFields();
					CobbleTrainerOptions.Trigger value = trainerOptions.trigger();
					// Trigger is rebuilt field by field. Any new component must be copied here and
					// in the lock-movement handler, in the same constructor order.
					trainerOptions = trainerOptions.withTrigger(new CobbleTrainerOptions.Trigger(value.mode(),
							value.checkIntervalTicks(), !value.requireLineOfSight(), value.visionDistance(),
							value.visionAngle(), value.radius(), value.lockMovementUntilBattle()));
					init();
				});
		this.triggerInterval = inlineField(x, y + 28, labelW, numberW, 5,
				"screen.cobble_npc.trainer.advanced.interval", Integer.toString(trigger.checkIntervalTicks()));
		this.visionDistance = inlineField(right, y + 28, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.vision_distance", Float.toString(trigger.visionDistance()));
		this.visionAngle = inlineField(x, y + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.vision_angle", Float.toString(trigger.visionAngle()));
		this.triggerRadius = inlineField(right, y + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.radius", Float.toString(trigger.radius()));
		// Vision distance and angle only apply in "vision" mode, and the radius only in "radius"
		// mode. The other fields keep their values but are greyed out.
		boolean visionTrigger = "vision".equals(trigger.mode());
		this.visionDistance.active = visionTrigger;
		this.visionAngle.active = visionTrigger;
		this.triggerRadius.active = "radius".equals(trigger.mode());
		// 对战前锁定移动：仅在视线或范围触发模式下可用
		addSwitch(x, y + 84, formW, tr("screen.cobble_npc.trainer.advanced.lock_movement"),
				trigger::lockMovementUntilBattle, button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.Trigger value = trainerOptions.trigger();
					trainerOptions = trainerOptions.withTrigger(new CobbleTrainerOptions.Trigger(value.mode(),
							value.checkIntervalTicks(), value.requireLineOfSight(), value.visionDistance(),
							value.visionAngle(), value.radius(), !value.lockMovementUntilBattle()));
					init();
				}).active = visionTrigger || "radius".equals(trigger.mode());

		// ===== 追逐配置
		int chaseY = y + 140;
		this.sectionHeaders.add(new SectionHeader(x, chaseY - 24, formW, "screen.cobble_npc.trainer.section.pursuit"));
		addSwitch(x, chaseY, selectW, tr("screen.cobble_npc.trainer.advanced.chase"), chase::enabled, button -> {
			syncAdvancedFields();
			CobbleTrainerOptions.Chase value = trainerOptions.chase();
			// Only enabled is flipped; the other Chase fields must keep their constructor order.
			trainerOptions = trainerOptions.withChase(new CobbleTrainerOptions.Chase(!value.enabled(),
					value.walkingSpeed(), value.stopDistance(), value.maxDistance(), value.durationTicks(), value.returnHome()));
			init();
		});
		addSwitch(right, chaseY, selectW, tr("screen.cobble_npc.trainer.advanced.return_home"), chase::returnHome,
				button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.Chase value = trainerOptions.chase();
					trainerOptions = trainerOptions.withChase(new CobbleTrainerOptions.Chase(value.enabled(),
							value.walkingSpeed(), value.stopDistance(), value.maxDistance(), value.durationTicks(),
							!value.returnHome()));
					init();
				});
		// The length limit is the digit count of 100, which is 3 characters.
		this.chaseWalkingSpeed = inlineField(x, chaseY + 28, labelW, numberW, Integer.toString(100).length(),
				"screen.cobble_npc.trainer.advanced.walking_speed", Integer.toString(chase.walkingSpeed()));
		this.chaseDuration = inlineField(right, chaseY + 28, labelW, numberW, 6,
				"screen.cobble_npc.trainer.advanced.duration", Integer.toString(chase.durationTicks()));
		this.chaseStopDistance = inlineField(x, chaseY + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.stop_distance", Float.toString(chase.stopDistance()));
		this.chaseMaxDistance = inlineField(right, chaseY + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.max_distance", Float.toString(chase.maxDistance()));
		// The chase values are kept while chase is off but cannot be edited.
		this.chaseWalkingSpeed.active = chase.enabled();
		this.chaseDuration.active = chase.enabled();
		this.chaseStopDistance.active = chase.enabled();
		this.chaseMaxDistance.active = chase.enabled();

		// ===== 对战站位
		int positioningY = chaseY + 112;
		this.sectionHeaders.add(new SectionHeader(x, positioningY - 24, formW,
				"screen.cobble_npc.trainer.section.battle_positioning"));
		addSwitch(x, positioningY, selectW, tr("screen.cobble_npc.trainer.advanced.battle_positioning"),
				positioning::enabled, button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.BattlePositioning value = trainerOptions.positioning();
					trainerOptions = trainerOptions.withPositioning(value.withEnabled(!value.enabled()));
					init();
				});
		addContentButton(right, positioningY, Math.min(columnW, 238),
				tr("screen.cobble_npc.trainer.position.mode_" + positioning.mode()), button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.BattlePositioning value = trainerOptions.positioning();
					trainerOptions = trainerOptions
							.withPositioning(value.withMode(value.worldOffset() ? "front" : "world"));
					init();
				});
		// 世界偏移模式显示 X/Y/Z 三格，否则只显示到玩家的距离一格
		int positionFieldsY = positioningY + 28;
		// Only one set of fields is created in a given layout: the three offsets or the single
		// player distance.
		if (positioning.worldOffset()) {
			int axisLabelW = 18;
			int axisFieldW = 68;
			// 18 + 68 + 14 = 100, which matches the x + 100 and x + 200 steps of the sendout
			// fields below.
			int axisStep = axisLabelW + axisFieldW + 14;
			this.battleOffsetX = inlineField(x, positionFieldsY, axisLabelW, axisFieldW, 10,
					"screen.cobble_npc.trainer.position.x", Float.toString(positioning.offsetX()));
			this.battleOffsetY = inlineField(x + axisStep, positionFieldsY, axisLabelW, axisFieldW, 10,
					"screen.cobble_npc.trainer.position.y", Float.toString(positioning.offsetY()));
			this.battleOffsetZ = inlineField(x + axisStep * 2, positionFieldsY, axisLabelW, axisFieldW, 10,
					"screen.cobble_npc.trainer.position.z", Float.toString(positioning.offsetZ()));
			this.battleOffsetX.active = this.battleOffsetY.active = this.battleOffsetZ.active = positioning.enabled();
		} else {
			// The label is capped at columnW - 82 so that the label and its 82-wide field stay
			// within the left column.
			int distanceLabelW = Math.min(columnW - 82,
					font.width(tr("screen.cobble_npc.trainer.advanced.player_distance")) + 10);
			this.battlePlayerDistance = inlineField(x, positionFieldsY, distanceLabelW, 82, 8,
					"screen.cobble_npc.trainer.advanced.player_distance", Float.toString(positioning.playerDistance()));
			this.battlePlayerDistance.active = positioning.enabled();
		}
		// 右列：当前站位模式的说明
		inlineLabels.add(new InlineLabel(right, positionFieldsY + 6, columnW,
				"screen.cobble_npc.trainer.position.hint_" + positioning.mode()));
		// 精灵放出开关与 X/Y/Z 偏移
		CobbleTrainerOptions.PokemonSendout sendout = positioning.pokemonSendout();
		addSwitch(x, positioningY + 56, selectW, tr("screen.cobble_npc.trainer.position.pokemon"), sendout::enabled,
				button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.BattlePositioning value = trainerOptions.positioning();
					trainerOptions = trainerOptions.withPositioning(value.withPokemonSendout(
							value.pokemonSendout().withEnabled(!value.pokemonSendout().enabled())));
					init();
				});
		// Uses the same 18/68 widths and 100 step as the world offset fields, so the two rows line
		// up.
		this.pokemonSendoutX = inlineField(x, positioningY + 84, 18, 68, 10,
				"screen.cobble_npc.trainer.position.x", Float.toString(sendout.offsetX()));
		this.pokemonSendoutY = inlineField(x + 100, positioningY + 84, 18, 68, 10,
				"screen.cobble_npc.trainer.position.y", Float.toString(sendout.offsetY()));
		this.pokemonSendoutZ = inlineField(x + 200, positioningY + 84, 18, 68, 10,
				"screen.cobble_npc.trainer.position.z", Float.toString(sendout.offsetZ()));
		this.pokemonSendoutX.active = this.pokemonSendoutY.active = this.pokemonSendoutZ.active = sendout.enabled();
		inlineLabels.add(new InlineLabel(right, positioningY + 62, columnW,
				"screen.cobble_npc.trainer.position.pokemon_hint"));
		inlineLabels.add(new InlineLabel(right, positioningY + 90, columnW,
				"screen.cobble_npc.trainer.position.pokemon_blocked"));

		// ======== 列中分割线
		this.verticalDividers.add(
				new VerticalDivider(right - columnGap / 2, y - 24, (positioningY + 104) - y + 24));
	}

	private void addDetectionFeedbackWidgets(TrainerBox box) {
		CobbleTrainerOptions.DetectionFeedback feedback = trainerOptions.detectionFeedback();
		// Detection feedback only applies to automatic triggers; in "interaction" mode every
		// control on this page is greyed out.
		boolean automatic = !"interaction".equals(trainerOptions.trigger().mode());
		int x = box.x() + 18;
		int y = box.y() + 104;
		int columnGap = 24;
		int formW = Math.min(880, box.width() - 36);
		int columnW = (formW - columnGap) / 2;
		int right = x + columnW + columnGap;
		int selectW = 168;
		int labelW = 132;
		int markerTextLabelW = labelW;
		int numberW = Math.min(82, columnW - labelW);

		// ===== 发现反馈：标记 + 音效
		this.sectionHeaders.add(new SectionHeader(x, y - 24, formW,
				"screen.cobble_npc.trainer.section.detection_feedback"));
		Button markerButton = addSwitch(x, y, selectW,
				tr("screen.cobble_npc.trainer.feedback.marker"), feedback::markerEnabled, button -> {
					// This page syncs its own fields with syncDetectionFeedbackFields before
					// changing trainerOptions.
					syncDetectionFeedbackFields();
					CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
					setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(!value.markerEnabled(),
							value.markerText(), value.reactionTicks(), value.markerAppearance(), value.soundEnabled(),
							value.sound(), value.volume(), value.pitch()));
					init();
				});
		// The marker text field is at least 100 wide even when the column is narrower than labelW
		// + 100.
		this.detectionMarkerText = inlineField(x, y + 28, markerTextLabelW,
				Math.max(100, columnW - markerTextLabelW), 32,
				"screen.cobble_npc.trainer.feedback.marker_text", feedback.markerText());
		Button soundButton = addSwitch(right, y, selectW,
				tr("screen.cobble_npc.trainer.feedback.sound_enabled"), feedback::soundEnabled, button -> {
					syncDetectionFeedbackFields();
					CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
					setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(value.markerEnabled(),
							value.markerText(), value.reactionTicks(), value.markerAppearance(), !value.soundEnabled(),
							value.sound(), value.volume(), value.pitch()));
					// value holds the state before the toggle, so this branch runs when sound is
					// being turned off. Any preview still playing is then stopped.
					if (value.soundEnabled()) {
						TrainerDetectionFxClient.stopPreview();
					}
					init();
				});
		// 选音效按钮放在音效开关下方。
		Button selectSound = addAssetField(right, y + 28, columnW, "screen.cobble_npc.setting.sound", feedback.sound(),
				button -> openDetectionSoundPicker());
		this.detectionReactionTicks = inlineField(x, y + 56, labelW, numberW, 4,
				"screen.cobble_npc.trainer.feedback.reaction_ticks", Integer.toString(feedback.reactionTicks()));
		this.detectionSoundVolume = inlineField(right, y + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.volume", Float.toString(feedback.volume()));
		this.detectionSoundPitch = inlineField(right, y + 84, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.pitch", Float.toString(feedback.pitch()));

		// ===== 标记外观
		CobbleTrainerOptions.MarkerAppearance marker = feedback.markerAppearance();
		int appearanceY = y + 140;
		this.sectionHeaders.add(new SectionHeader(x, appearanceY - 24, formW,
				"screen.cobble_npc.trainer.section.marker_appearance"));
		// 颜色输入框旁放一个色样按钮，色样颜色直接读取输入框内容。
		int colorFieldW = columnW - labelW - 96;
		this.detectionMarkerColor = inlineField(x, appearanceY, labelW, colorFieldW, 9,
				"screen.cobble_npc.trainer.feedback.marker_color", marker.color());
		int colorSwatchX = this.detectionMarkerColor.getX() + this.detectionMarkerColor.getWidth() + 6;
		// The reference is needed to grey the button out below.
		Button colorPickerButton = addRenderableWidget(EditorControlUi.swatchButton(
				colorSwatchX,
				appearanceY,
				() -> EditorControlUi.parseColor(this.detectionMarkerColor.getValue(), 0xFFFFFFFF),
				tr("screen.cobble_npc.trainer.feedback.marker_color_picker"),
				button -> openMarkerColorPicker()));
		this.detectionMarkerScale = inlineField(right, appearanceY, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.marker_scale", Float.toString(marker.scale()));
		this.detectionMarkerYOffset = inlineField(x, appearanceY + 28, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.marker_y_offset", Float.toString(marker.yOffset()));
		Button shadowButton = addSwitch(right, appearanceY + 28, selectW,
				tr("screen.cobble_npc.trainer.feedback.marker_shadow"), marker::textShadow, button -> {
					syncDetectionFeedbackFields();
					CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
					CobbleTrainerOptions.MarkerAppearance style = value.markerAppearance();
					// MarkerAppearance is rebuilt with only textShadow flipped; the constructor
					// order must match the record.
					CobbleTrainerOptions.MarkerAppearance updated = new CobbleTrainerOptions.MarkerAppearance(
							style.color(), style.scale(), style.yOffset(), !style.textShadow(),
							style.maxDistance(), style.holdTicks());
					setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(value.markerEnabled(),
							value.markerText(), value.reactionTicks(), updated, value.soundEnabled(), value.sound(),
							value.volume(), value.pitch()));
					init();
				});
		this.detectionMarkerDistance = inlineField(x, appearanceY + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.marker_distance", Float.toString(marker.maxDistance()));
		this.detectionMarkerHoldTicks = inlineField(right, appearanceY + 56, labelW, numberW, 5,
				"screen.cobble_npc.trainer.feedback.marker_hold_ticks", Integer.toString(marker.holdTicks()));

		// ======== 列中分割线
		this.verticalDividers.add(
				new VerticalDivider(right - columnGap / 2, y - 24, (appearanceY + 80) - y + 24));

		// 激活 / 灰显
		markerButton.active = automatic;
		// Marker and sound options need both an automatic trigger and their own switch turned on;
		// reaction ticks need only the automatic trigger.
		detectionMarkerText.active = automatic && feedback.markerEnabled();
		detectionReactionTicks.active = automatic;
		soundButton.active = automatic;
		selectSound.active = automatic && feedback.soundEnabled();
		detectionSoundVolume.active = automatic && feedback.soundEnabled();
		detectionSoundPitch.active = automatic && feedback.soundEnabled();
		boolean markerActive = automatic && feedback.markerEnabled();
		detectionMarkerColor.active = markerActive;
		colorPickerButton.active = markerActive;
		detectionMarkerScale.active = markerActive;
		detectionMarkerYOffset.active = markerActive;
		shadowButton.active = markerActive;
		detectionMarkerDistance.active = markerActive;
		detectionMarkerHoldTicks.active = markerActive;
	}

    private record RoundSelectorLayout(int x, int y, int width, int height, int summaryWidth) {}

    /** Builds the round list, battle setup, trainer gimmick, rematch and cooldown controls. */
    private void addRoundWidgets(TrainerBox box) {
        CobbleTrainerRound round = advancedRound();
        int x = box.x() + 18;
        int y = box.y() + 104;
        int width = box.width() - 36;
        // The round list takes a third of the width, clamped to 250–320 px; for example, a width
        // of 900 gives 300.
        int listW = Math.min(320, Math.max(250, width / 3));
        int detailX = x + listW + 18;
        // The detail column is capped at 540 px, even when more space is free.
        int detailW = Math.min(540, width - listW - 18);
        sectionHeaders.add(new SectionHeader(x, y - 24, listW, "screen.cobble_npc.trainer.section.round_order"));
        verticalDividers.add(new VerticalDivider(detailX - 9, y - 28, box.y() + box.height() - y - 12));
        LabelFlowLayout.Flow actions = LabelFlowLayout.actions(List.of(
                tr("screen.cobble_npc.trainer.advanced.add_round").getString(),
                tr("screen.cobble_npc.trainer.advanced.duplicate_round").getString(),
                tr("screen.cobble_npc.trainer.advanced.remove_round").getString()), x, y - 2, listW, 4, 40, 100, font::width);
        for (int i = 0; i < actions.cells().size(); i++) {
            // Effectively final copy of the loop index for the click lambda.
            int action = i;
            LabelFlowLayout.Cell cell = actions.cells().get(i);
            Button control = addRenderableWidget(DrmEditorUi.button(cell.x(), cell.y(), cell.width(), cell.height(),
                    tr(action == 0 ? "screen.cobble_npc.trainer.advanced.add_round"
                            : action == 1 ? "screen.cobble_npc.trainer.advanced.duplicate_round"
                            : "screen.cobble_npc.trainer.advanced.remove_round"), button -> {
                if (action == 0) {
                    addRound();
                } else if (action == 1) {
                    duplicateRound();
                } else {
                    removeRound();
                }
            }));
            // The remove action is enabled only when more than one round exists and at least one
            // round label is checked, so the last round can never be removed; add and duplicate
            // are always enabled. `&&` binds tighter than `||`, so regrouping this expression
            // changes which buttons are enabled.
            control.active = action != 2 || rounds.size() > 1 && roundLabels.anyChecked();
        }
        // Round labels begin 10 px below the last row of action buttons.
        roundLabelsY = actions.bottom() + 10;
        configureRoundLabels(box);
        roundLabels.bind(this, this::addRenderableWidget,
                tr("screen.cobble_npc.trainer.section.round_order"),
                index -> activateDragRow(DragKind.ROUND, index, null));

        int rowY = y;
        sectionHeaders.add(new SectionHeader(detailX, y - 24, detailW, "screen.cobble_npc.trainer.section.battle_setup"));
        // Two equal columns separated by a 24 px gap; the right column starts at `detailX + half +
        // 24`.
        int half = (detailW - 24) / 2;
        Button rules = addCompactValueButton(detailX, rowY, half, "screen.cobble_npc.battle_rules.edit",
                tr("screen.cobble_npc.common.edit"), button -> openBattleRules());
        DrmEditorUi.addHoverRegion(roundHoverText, rules,
                () -> tr("screen.cobble_npc.battle_rules.title"),
                () -> tr("screen.cobble_npc.round_rules.rules_help", activeRoundIndex + 1));
        if (isTrainerBattle()) {
            addCompactValueButton(detailX + half + 24, rowY, half, "screen.cobble_npc.setting.ai",
                    tr("screen.cobble_npc.battle_strategy.ai_tier." + round.trainerBrain().tuning().difficultyTier()),
                    button -> openBattleStrategyEditor());
            roundStartDelay = inlineField(detailX, rowY + 28, 96, 64, 8,
                    "screen.cobble_npc.trainer.advanced.start_delay", Integer.toString(round.startDelayTicks()));
            addCompactValueButton(detailX + half + 24, rowY + 28, half, "screen.cobble_npc.setting.round_party",
                    tr("screen.cobble_npc.setting.pokemon_count", round.party().size()),
                    button -> editAdvancedRoundParty());
        } else {
            roundStartDelay = inlineField(detailX, rowY + 28, 96, 64, 8,
                    "screen.cobble_npc.trainer.advanced.start_delay", Integer.toString(round.startDelayTicks()));
            addCompactValueButton(detailX + half + 24, rowY, half, "screen.cobble_npc.setting.round_pokemon",
                    tr("screen.cobble_npc.setting.pokemon_settings"), button -> editAdvancedRoundParty());
        }
        if (isTrainerBattle()) {
            TrainerGimmick gimmick = round.trainerGimmick();
            int gimmickY = rowY + 84;
            sectionHeaders.add(new SectionHeader(detailX, gimmickY - 24, detailW, "screen.cobble_npc.trainer.section.trainer_gimmick"));
            Button equipment = addCompactValueButton(detailX, gimmickY, half,
                    "screen.cobble_npc.round_rules.equipment", trainerGimmickTypeLabel(gimmick.type()),
                    button -> openPicker(PickerMode.TRAINER_GIMMICK_TYPE, detailX, gimmickY, -1));
            Button item = addCompactValueButton(detailX + half + 24, gimmickY, half,
                    "screen.cobble_npc.setting.key_item",
                    Component.literal(displayValue(itemLabel(gimmick.keyItem()))),
                    button -> openPicker(PickerMode.TRAINER_GIMMICK_ITEM,
                            detailX + half + 24, gimmickY, -1));
            Button show = addSwitch(detailX, gimmickY + 28, half,
                    tr("screen.cobble_npc.trainer.gimmick.show_in_presentation"),
                    gimmick::showInPresentation, button -> toggleTrainerGimmickPresentation());
            // The key item and presentation switch can be used only while the gimmick is enabled.
            item.active = gimmick.enabled();
            show.active = gimmick.enabled();
            // These suppliers call `advancedRound()` at hover time, so the text follows the
            // current round instead of the round captured at build time.
            DrmEditorUi.addHoverRegion(roundHoverText, equipment,
                    () -> tr("screen.cobble_npc.round_rules.equipment"),
                    () -> BattleRuleGimmickSummary.status(advancedRound().trainerGimmick(),
                            advancedRound().effectiveBattleConfig(trainerOptions.battleConfig()).rules(),
                            generalInventory));
            DrmEditorUi.addHoverRegion(roundHoverText, item,
                    () -> tr("screen.cobble_npc.setting.key_item"),
                    () -> tr("screen.cobble_npc.round_rules.key_help"));
        }

        CobbleTrainerOptions.Rematch rematch = trainerOptions.rematch();
        // The rematch section moves down 180 px when the trainer gimmick section is shown above
        // it, and 84 px otherwise.
        int rematchY = rowY + (isTrainerBattle() ? 180 : 84);
        sectionHeaders.add(new SectionHeader(detailX, rematchY - 24, detailW, "screen.cobble_npc.trainer.section.rematch_policy"));
        addSwitch(detailX, rematchY, 168, tr("screen.cobble_npc.trainer.advanced.rematch"),
                rematch::enabled, button -> toggleRematch());
        addCompactValueButton(detailX + half + 24, rematchY, half, "screen.cobble_npc.setting.round_mode",
                roundModeLabel(rematch.roundMode()), button -> openPicker(PickerMode.ROUND_MODE,
                        detailX + half + 24, rematchY, -1));
        rematchMax = inlineField(detailX, rematchY + 28, 96, 64, 6,
                "screen.cobble_npc.trainer.advanced.max_rematches", Integer.toString(rematch.maxRematches()));
        rematchStartRound = inlineField(detailX + half + 24, rematchY + 28, 96, 64, 3,
                "screen.cobble_npc.trainer.advanced.start_round", Integer.toString(rematch.startRound() + 1));
        // The rematch number fields stay visible but are disabled while rematch is off.
        rematchMax.active = rematch.enabled();
        rematchStartRound.active = rematch.enabled();

        int cooldownY = rematchY + 84;
        sectionHeaders.add(new SectionHeader(detailX, cooldownY - 24, detailW, "screen.cobble_npc.trainer.section.cooldown"));
        trainerCooldownTicks = inlineField(detailX, cooldownY, 120, 76, 7,
                "screen.cobble_npc.trainer.advanced.cooldown_ticks", Integer.toString(trainerOptions.cooldown().ticks()));
        addCompactChoiceButton(detailX + half + 24, cooldownY, half,
                "screen.cobble_npc.trainer.cooldown_scope_label",
                cooldownScopeLabel(trainerOptions.cooldown().scope()), button -> {
            // Copies the typed field values into the options first, because the `init()` call in
            // the callback rebuilds every widget and would otherwise drop unsaved edits.
            syncAdvancedFields();
            EditorChoiceMenu.open(this, font, List.of(
                    new EditorChoiceMenu.Option("player", cooldownScopeLabel("player").getString()),
                    new EditorChoiceMenu.Option("npc", cooldownScopeLabel("npc").getString())),
                    trainerOptions.cooldown().scope(), editorWidth(), editorHeight(), renderScale(), value -> {
                // Replaces only the scope; the tick count is carried over from the current
                // cooldown.
                trainerOptions = trainerOptions.withCooldown(new CobbleTrainerOptions.Cooldown(
                        trainerOptions.cooldown().ticks(), value));
                // Rebuilds the screen so the scope button shows the new value.
                init();
            });
        });
    }

    /** Builds one tab button per round, creating a default round when none exist. */
    private void addRoundSelectorWidgets(TrainerBox box) {
        // Guarantees at least one round, so the clamp below always has an upper bound of zero or
        // more.
        if (rounds.isEmpty()) {
            rounds.add(isPokemonBattle()
                    ? CobbleTrainerRound.forPokemon(selfPokemon, appearance, CobbleTrainerRound.RewardGroup.defaults())
                    : CobbleTrainerRound.defaults());
        }
        // Keeps the active round valid after rounds are removed or reordered.
        activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
        RoundSelectorLayout selector = roundSelectorLayout(box);
        int count = rounds.size();
        int gap = 2;
        int available = selector.width() - 16;
        // Splits the width left after the gaps evenly across the tabs, then limits each tab to
        // 24–36 px. For example, a 216 px selector leaves 200 px; with 4 rounds (200 - 6) / 4 =
        // 48, capped to 36. With 10 rounds (200 - 18) / 10 = 18, raised to 24, and 10 × 24 + 9 × 2
        // = 258 px is wider than the 200 px available.
        int buttonWidth = Math.min(36, Math.max(24, (available - gap * (count - 1)) / count));
        int buttonX = selector.x() + 8;
        for (int i = 0; i < count; i++) {
            int index = i;
            int x = buttonX + i * (buttonWidth + gap);
            boolean selected = index == activeRoundIndex;
            addButton(x, selector.y() + 29, buttonWidth,
                    tr(selected ? "screen.cobble_npc.trainer.advanced.round_tab.selected" : "screen.cobble_npc.trainer.advanced.round_tab", index + 1),
                    button -> selectMappedRound(index));
            roundSelectorButtons.add(new RoundSelectorButton(index, x, selector.y() + 29, buttonWidth, 20));
        }
    }

    /** Builds the condition list and the editor for the selected condition, with its key picker shortcuts. */
    private void addConditionWidgets(TrainerBox box) {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Condition> values = round.conditions().list();
        // The `Math.max(0, …)` keeps the upper bound at 0 for an empty list, so the index never
        // becomes -1.
        selectedConditionIndex = clamp(selectedConditionIndex, 0, Math.max(0, values.size() - 1));
        int x = box.x() + 18;
        int y = box.y() + 146;
        int width = box.width() - 36;
        // The condition list takes a third of the width, clamped to 180–250 px.
        int listW = Math.min(250, Math.max(180, width / 3));
        int editorX = x + listW + 16;
        int editorW = Math.min(400, width - listW - 16);
        addCompactChoiceButton(x, y, listW, "screen.cobble_npc.setting.condition_mode",
                conditionModeLabel(round.conditions().mode()), button -> openPicker(PickerMode.CONDITION_MODE, x, y, -1));
        addButton(x, y + 28, 64, tr("screen.cobble_npc.trainer.advanced.add_rule"), button -> addRule(true));
        Button remove = addButton(x + 72, y + 28, 64, tr("screen.cobble_npc.trainer.advanced.remove_rule"), button -> removeRule(true));
        // Remove is enabled only when at least one rule label is checked.
        remove.active = conditionLabels.anyChecked();
        verticalDividers.add(new VerticalDivider(editorX - 8, y + 34, box.y() + box.height() - y - 58));
        conditionViewport = ruleListViewport(box, x, y + 58, listW);
        configureRuleLabels(true);
        conditionLabels.bind(this, this::addRenderableWidget,
                tr("screen.cobble_npc.trainer.advanced.condition_list"),
                index -> activateDragRow(DragKind.CONDITION, index, null));
        // With no conditions, only the mode, add and remove controls and the list are built; the
        // detail editor is skipped.
        if (values.isEmpty()) {
            return;
        }
        CobbleTrainerRound.Condition value = values.isEmpty()
                ? new CobbleTrainerRound.Condition("tag", "has", "", "")
                : values.get(selectedConditionIndex);
        // The type is normalized first because the valid operations depend on it; the op is then
        // checked against that type.
        String type = CobbleTrainerRuleSchema.normalizeConditionType(value.type());
        String op = CobbleTrainerRuleSchema.validConditionOp(type, value.op());
        int detailY = y;
        int half = Math.min(280, editorW);
        conditionTypeButton = addCompactChoiceButton(editorX, detailY, half,
                "screen.cobble_npc.setting.rule_type", ruleTypeLabel(type),
                button -> openPicker(PickerMode.CONDITION_TYPE, editorX, detailY, -1));
        conditionOpButton = addCompactValueButton(editorX, detailY + 28, half,
                "screen.cobble_npc.setting.operation", ruleOpLabel(op), button -> chooseConditionOp(editorX, detailY + 28));
        int labelW = 96;
        // The key field fills the space left after the label and the 64 px find button plus
        // spacing, limited to 130–280 px.
        int keyW = Math.min(280, Math.max(130, editorW - labelW - 76));
        conditionKey = inlineField(editorX, detailY + 56, labelW, keyW,
                256, conditionKeyLabel(type), value.key());
        PickerMode keyPicker = conditionKeyPicker(type);
        // A find button is added when the type has a picker, is a quest condition, or is a badge
        // condition.
        if (keyPicker != PickerMode.NONE || isFtbCondition(type) || BadgeConditions.TYPES.contains(type)) {
            Button find = addContentButton(conditionKey.getX() + keyW + 8, detailY + 56,
                    64, EditorControlUi.findLabel(tr("screen.cobble_npc.trainer.advanced.find")), button -> {
                        if (BadgeConditions.TYPES.contains(type)) {
                            // Saves the current key and value before the badge picker opens; the
                            // callback calls `init()` after writing the chosen id.
                            syncConditionFields();
                            BadgeClient.openPicker(this, value.key(),
                                    type.equals("cobble_npc:badge_set_complete") || type.equals("cobble_npc:badge_count")
                                            ? "set" : type.equals("cobble_npc:trophy_owned") ? "trophy" : "badge", id -> {
                                        conditionKey.setValue(id);
                                        syncConditionFields();
                                        init();
                                    });
                        } else if (isFtbCondition(type)) {
                            openQuestPicker(true);
                        } else {
                            openPicker(keyPicker,
                                    conditionKey.getX() + keyW + 8, detailY + 56, -1);
                        }
                    });
            // Quest conditions need the quest compatibility layer loaded on the client; other
            // pickers stay enabled.
            find.active = !isFtbCondition(type) || QuestCompatClientService.isLoaded();
        }
        // The value field appears only when the type and op take a value.
        if (CobbleTrainerRuleSchema.conditionNeedsValue(type, op)) {
            conditionValue = inlineField(editorX, detailY + 84, labelW,
                    "stored".equals(type) ? Math.min(220, editorW - labelW) : 92, 512,
                    conditionValueLabel(type), value.value());
        }
    }

	private void addRewardWidgets(TrainerBox box) {
		CobbleTrainerRound round = advancedRound();
		List<CobbleTrainerRound.Reward> values = round.rewards().list();
		// Keeps the selection inside the current list; an empty list clamps to 0.
		selectedRewardIndex = clamp(selectedRewardIndex, 0, Math.max(0, values.size() - 1));
		int x = box.x() + 18;
		int y = box.y() + 146;
		int width = box.width() - 36;
		// The list takes a third of the width, held between 190 and 280, for example width 900
		// gives 280 and width 480 gives 190.
		int listW = Math.min(280, Math.max(190, width / 3));
		int editorX = x + listW + 16;
		int editorW = Math.min(400, width - listW - 16);
		addCompactChoiceButton(x, y, 210, "screen.cobble_npc.setting.action_mode",
				rewardModeLabel(round.rewards().mode()), button -> openPicker(PickerMode.REWARD_MODE, x, y, -1));
		addCompactChoiceButton(editorX, y, Math.min(300, editorW), "screen.cobble_npc.setting.action_policy",
				rewardPolicyLabel(round.rewards().grantPolicy()), button -> openPicker(PickerMode.REWARD_POLICY, editorX, y, -1));
		addButton(x, y + 28, 64, tr("screen.cobble_npc.trainer.advanced.add_rule"), button -> addRule(false));
		Button remove = addButton(x + 72, y + 28, 64, tr("screen.cobble_npc.trainer.advanced.remove_rule"),
				button -> removeRule(false));
		remove.active = rewardLabels.anyChecked();
		verticalDividers.add(new VerticalDivider(editorX - 8, y + 34, box.y() + box.height() - y - 58));
		rewardViewport = ruleListViewport(box, x, y + 58, listW);
		configureRuleLabels(false);
		rewardLabels.bind(this, child -> addRenderableWidget(child),
				tr("screen.cobble_npc.trainer.advanced.reward_list"), index -> activateDragRow(DragKind.REWARD, index, null));
		// The reward list is bound before this return, so an empty list still shows and accepts
		// adds; the detail editor is built only when a reward exists.
		if (values.isEmpty()) return;
		CobbleTrainerRound.Reward value = values.isEmpty()
				? new CobbleTrainerRound.Reward("item", "give", "", "1", 1.0F) : values.get(selectedRewardIndex);
		String type = CobbleTrainerRuleSchema.normalizeRewardType(value.type());
		String op = CobbleTrainerRuleSchema.validRewardOp(type, value.op());
		int detailY = y + 32;
		int half = Math.min(300, editorW);
		rewardTypeButton = addCompactChoiceButton(editorX, detailY, half, "screen.cobble_npc.setting.rule_type",
				ruleTypeLabel(type), button -> openPicker(PickerMode.REWARD_TYPE, editorX, detailY, -1));
		rewardWhenButton = addCompactChoiceButton(editorX, detailY + 28, half, "screen.cobble_npc.setting.action_when",
				afterActionWhenLabel(value.when()),
				button -> openPicker(PickerMode.REWARD_WHEN, editorX, detailY + 28, -1));
		if (!CobbleTrainerRuleSchema.rewardOps(type).isEmpty()) {
			rewardOpButton = addCompactValueButton(editorX, detailY + 56, half, "screen.cobble_npc.setting.operation",
					ruleOpLabel(op), button -> chooseRewardOp(editorX, detailY + 56));
		}
		// Terminal NPC actions and return_to_heal get no key or value field; only type, timing,
		// operation and chance remain.
		boolean terminal = CobbleTrainerRuleSchema.isTerminalNpcAction(type) || "return_to_heal".equals(type);
		boolean drmObjective = "drm_complete_objective".equals(type);
		boolean drmQuest = drmObjective || "drm_complete_quest".equals(type);
		int labelW = 96;
		Component clearItemLabel = tr("screen.cobble_npc.after_action_item.clear_data");
		int clearItemW = value.hasItemComponents() ? DrmEditorUi.contentButtonWidth(220, clearItemLabel) : 0;
		// Space kept right of the key field: 32 for the quest find button, otherwise 76 for the
		// find button plus the clear-data button and its 8-pixel gap, for example a 100-wide clear
		// button gives 184.
		int keyActionsW = drmQuest ? 32 : 76 + (clearItemW > 0 ? clearItemW + 8 : 0);
		// Commands get a wider field of up to 420 and a 512-character limit. Other keys are held
		// to 80..280 after the label and action buttons, for example editorW 400 gives 400 - 96 -
		// 76 = 228.
		int keyW = "command".equals(type) ? Math.min(420, editorW - labelW)
				: Math.min(280, Math.max(80, editorW - labelW - keyActionsW));
		if (!terminal) {
			rewardKey = inlineField(editorX, detailY + 88, labelW, keyW, "command".equals(type) ? 512 : 256,
					rewardKeyLabel(type), value.key());
			// The key is read-only for quest rewards, which are set through the quest picker, and
			// while item component data is attached; clearing that data makes it editable.
			rewardKey.setEditable(!drmQuest && !value.hasItemComponents());
			if (drmQuest) {
				addRenderableWidget(EditorControlUi.findButton(rewardKey.getX() + keyW + 8, detailY + 88,
						tr("screen.dochi.quest_picker.title"), button -> openDrmRewardQuestPicker()));
			}
			PickerMode keyPicker = rewardKeyPicker(type);
			if (keyPicker != PickerMode.NONE || isFtbReward(type) || "dialogue".equals(type) || "badge".equals(type)
					|| "trophy".equals(type)) {
				Button find = addContentButton(rewardKey.getX() + keyW + 8, detailY + 88, 64,
						EditorControlUi.findLabel(tr("screen.cobble_npc.trainer.advanced.find")), button -> {
					if (!"badge".equals(type) && !"trophy".equals(type)) {
						if ("dialogue".equals(type)) openDialoguePicker(CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND, true);
						else if (isFtbReward(type)) openQuestPicker(false);
						else openPicker(keyPicker, rewardKey.getX() + keyW + 8, detailY + 88, -1);
					} else {
						// Typed fields are synced before the badge picker opens so they are not
						// lost. The callback writes the chosen id into the key, syncs again and
						// rebuilds.
						syncRewardFields();
						BadgeClient.openPicker(this, value.key(), type, id -> { rewardKey.setValue(id); syncRewardFields(); init(); });
					}
				});
				// Quest-book lookups stay disabled unless the quest compatibility client is
				// loaded.
				find.active = !isFtbReward(type) || QuestCompatClientService.isLoaded();
				if (value.hasItemComponents()) {
					// Rebuilds the selected reward without its item component data.
					addContentButton(find.getX() + find.getWidth() + 8, detailY + 88, clearItemW, clearItemLabel, button -> {
						// Sync first so the rebuilt reward keeps edits still sitting in the text
						// fields.
						syncRewardFields();
						CobbleTrainerRound.Reward current = selectedReward();
						replaceSelectedReward(new CobbleTrainerRound.Reward(current.type(), current.op(), current.key(),
								current.value(), current.chance(), current.when()));
						init();
					});
				}
			}
		}
		if (!terminal && CobbleTrainerRuleSchema.rewardNeedsValue(type, op)) {
			rewardValue = inlineField(editorX, detailY + 116, labelW,
					drmObjective ? keyW : "stored".equals(type) ? Math.min(220, editorW - labelW) : 92, 512,
					rewardValueLabel(type), value.value());
			if (drmObjective) {
				rewardValue.setEditable(false);
				Button findObjective = addRenderableWidget(EditorControlUi.findButton(rewardValue.getX() + keyW
						+ 8, detailY + 116, tr("dochi.dialogue.quest.objective_picker"),
						button -> openDrmRewardObjectivePicker()));
				// An objective can only be picked once a quest key is set.
				findObjective.active = !value.key().isBlank();
			}
		}
		int chanceX = editorX;
		int chanceY = detailY + 144;
		rewardChance = inlineField(chanceX, chanceY, 96, 68, 8, "screen.cobble_npc.trainer.advanced.reward_chance",
				Float.toString(value.chance()));
	}

	private EditBox advancedField(int x, int labelY, int width, String value, int maxLength, String labelKey) {
		EditBox field = addField(x, labelY + 16, width, maxLength, tr(labelKey));
		// A null value shows as an empty field.
		field.setValue(value == null ? "" : value);
		return field;
	}

	private EditBox inlineField(int x, int y, int labelWidth, int fieldWidth, int maxLength, String labelKey, String value) {
		// The label is drawn 6 pixels lower to sit level with the field text, and 6 pixels
		// narrower to leave a gap before the field.
		inlineLabels.add(new InlineLabel(x, y + 6, labelWidth - 6, labelKey));
		EditBox field = addField(x + labelWidth, y, fieldWidth, maxLength, tr(labelKey));
		field.setValue(value == null ? "" : value);
		return field;
	}

	private void openDetectionSoundPicker() {
		// Pending feedback edits are synced and any preview sound is stopped before this screen is
		// left for the sound picker.
		syncDetectionFeedbackFields();
		TrainerDetectionFxClient.stopPreview();
		CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
		if (minecraft != null) minecraft.setScreen(new EditorSoundPickerScreen(this, value.sound(), value.volume(), value.pitch(), selected -> {
			// The options are read again when the picker returns, and only sound, volume and pitch
			// are replaced, so the marker settings kept on this screen are preserved.
			CobbleTrainerOptions.DetectionFeedback current = trainerOptions.detectionFeedback();
			setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(current.markerEnabled(), current.markerText(),
					current.reactionTicks(), current.markerAppearance(), current.soundEnabled(), selected.sound(), selected.volume(), selected.pitch()));
		}));
	}

	private void openMarkerColorPicker() {
		syncDetectionFeedbackFields();
		CobbleTrainerOptions.MarkerAppearance marker = trainerOptions.detectionFeedback().markerAppearance();
		markerColorPicker.open(tr("screen.cobble_npc.trainer.feedback.marker_color"), marker.color(), "#FFB347",
				color -> {
			// The colour field exists only while the feedback widgets are built, hence the null
			// check before writing the picked colour.
			if (detectionMarkerColor != null) detectionMarkerColor.setValue(color);
			syncDetectionFeedbackFields();
			init();
		});
	}

	private void addEditorWidgets() {
		Layout layout = layout();
		int x = layout.inspectorX() + 12;
		int w = layout.inspectorW() - 24;
		addPartyButtons(layout);
		// The appearance tab is offered only for the trainer's own Pokémon in a Pokémon battle.
		// Because APPEARANCE is the last enum constant, count 3 drops it, and a selection left on
		// it falls back to BASIC.
		int count = isPokemonBattle() && !editingRoundParty ? 4 : 3;
		if (count == 3 && inspectorTab == InspectorTab.APPEARANCE) {
			inspectorTab = InspectorTab.BASIC;
		}
		for (int i = 0; i < count; i++) {
			InspectorTab tab = InspectorTab.values()[i];
			// Tabs share the width minus 6-pixel gaps, for example w = 300 with 4 tabs gives (300
			// - 18) / 4 = 70.
			int tw = (w - 6 * (count - 1)) / count;
			addPageButton(x + i * (tw + 6), 134, tw, PokemonInspectorData.tr("tab." + tab.key),
					() -> inspectorTab == tab, button -> { syncCurrentCategory(); inspectorTab = tab; inspectorDetails.reset(); init(); });
		}
		if (inspectorTab == InspectorTab.STATS) {
			statsButton = addContentButton(x, 450, w, PokemonInspectorData.tr("edit_stats"), button -> openStatsEditor());
			return;
		}
		if (inspectorTab == InspectorTab.MOVES) {
			CobbleTrainerData.PokemonSlot slot = editingPokemon();
			for (int row = 0; row < 4; row++) {
				final int slotIndex = row;
				int rowY = 178 + row * 70;
				moveButtons[row] = addRenderableWidget(DrmEditorUi.moveRow(x, rowY, w,
						tr("screen.cobble_npc.setting.move_slot", row + 1), moveText(slot, row),
						button -> openPicker(PickerMode.MOVE, x, rowY, slotIndex)));
				// Only moves that exist get drag rows; the 32 pixels cut from the width keep the
				// drag area off the row's right end.
				if (row < slot.moves().size()) dragRows.add(new DragRow(DragKind.MOVE, row, x, rowY, w - 32, 28));
			}
			return;
		}
		if (inspectorTab == InspectorTab.APPEARANCE) {
			addInspectorAppearance(x, w);
			return;
		}
		int y = 178;
		int half = (w - 16) / 2;
		int right = x + half + 16;
		if (isPokemonBattle() && !editingRoundParty) {
			int typeW = Math.max(140, w - 108);
			// Trainer-only editors do not offer the battle type choice.
			if (!trainerOnly) battleTypeButton = addSettingButton(x, y, typeW, battleTypeText(), button -> openPicker(PickerMode.BATTLE_TYPE, x, 178, -1));
			enabledButton = addSwitch(x + typeW + 8, y, w - typeW - 8, tr("screen.cobble_npc.trainer.enabled"), () -> enabled,
					button -> { enabled = !enabled; refreshButtonLabels(); });
			y += 32;
		}
		CobbleTrainerData.PokemonSlot slot = editingPokemon();
		int labelW = EditorSettingRowLayout.of(x, half).controlOffset();
		// The species row's y is copied here because y is reassigned above, so the picker lambdas
		// cannot capture it; the form, gender, nature, ability, item and ball pickers open at
		// offsets from this copy.
		int speciesY = y;
		speciesButton = addValueButton(x, y, half, "screen.cobble_npc.trainer.species", speciesText(slot), button -> openPicker(PickerMode.SPECIES, x, speciesY, -1));
		level = inlineField(right, y, labelW, 56, 3, "screen.cobble_npc.trainer.level_short", Integer.toString(slot.level()));
		level.setResponder(value -> syncLevel());
		formButton = addValueButton(x, y + 32, half, "screen.cobble_npc.trainer.form", valueText(slot.form()), button -> openPicker(PickerMode.FORM, x, speciesY + 32, -1));
		aspectsButton = addValueButton(right, y + 32, half, "screen.cobble_npc.trainer.aspects", valueText(slot.aspects()), button -> openPicker(PickerMode.ASPECT, right, speciesY + 32, -1));
		genderButton = addChoiceValueButton(x, y + 64, half, "screen.cobble_npc.trainer.gender", genderText(slot), button -> openPicker(PickerMode.GENDER, x, speciesY + 64, -1));
		shinyButton = addSwitch(right, y + 64, labelW + 36, tr("screen.cobble_npc.trainer.shiny"), () -> editingPokemon().shiny(), button -> {
			// The typed level is synced before the slot is replaced so it is not overwritten by
			// the stored level. The preview is cleared because the model's look changes.
			syncLevel();
			replaceEditingPokemon(withShiny(editingPokemon(), !editingPokemon().shiny()));
			refreshButtonLabels();
			preview.clear();
		});
		natureButton = addValueButton(x, y + 96, half, "screen.cobble_npc.trainer.nature", PokemonInspectorData.natureName(slot.nature()), button -> openPicker(PickerMode.NATURE, x, speciesY + 96, -1));
		Button alphaButton = addSwitch(right, y + 96, labelW + 36, tr("screen.cobble_npc.alpha"), () -> CobbleAlphaPokemon.selected(editingPokemon().aspects()), button -> {
			syncLevel();
			replaceEditingPokemon(CobblePokemonSlotEditorModel.toggleAspect(editingPokemon(), "alpha"));
			preview.clear();
			refreshButtonLabels();
		});
		// The alpha switch stays visible but inactive when alpha Pokémon are not supported.
		alphaButton.active = CobbleAlphaPokemon.supported();
		abilityButton = addValueButton(x, y + 128, w, "screen.cobble_npc.trainer.ability", PokemonInspectorData.abilityName(slot.ability()),
				button -> openPicker(PickerMode.ABILITY, x, speciesY + 128, -1));
		heldItemButton = addValueButton(x, y + 160, w, "screen.cobble_npc.trainer.held_item", slot.heldItem().isBlank() ? PokemonInspectorData.tr("no_item") : Component.literal(itemLabel(slot.heldItem())),
				button -> openPicker(PickerMode.HELD_ITEM, x, speciesY + 160, -1));
		pokeballButton = addValueButton(x, y + 192, w, "screen.cobble_npc.trainer.pokeball", valueText(pokeballLabel(slot.pokeball())), button -> openPicker(PickerMode.POKEBALL, x, speciesY + 192, -1));
		battleMechanicsButton = addValueButton(x, y + 224, w, "screen.cobble_npc.setting.gimmick", PokemonInspectorData.gimmickBadge(slot), button -> openPokemonBattleMechanicsEditor());
	}

	private void addInspectorAppearance(int x, int w) {
		int y = 178;
		appearanceScale = inlineField(x, y, 100, 62, 8, "screen.cobble_npc.trainer.appearance.scale", Float.toString(appearance.scale()));
		appearancePoseButton = addValueButton(x, y + 36, w, "screen.cobble_npc.trainer.appearance.pose", appearancePoseText(), button -> openPicker(PickerMode.APPEARANCE_POSE, x, y + 36, -1));
		appearanceAnimationButton = addValueButton(x, y + 72, w, "screen.cobble_npc.trainer.appearance.animation", appearanceAnimationText(), button -> openPicker(PickerMode.APPEARANCE_ANIMATION, x, y + 72, -1));
		appearanceEnabledButton = addSwitch(x, y + 112, w, tr("screen.cobble_npc.trainer.appearance.enabled"), () -> appearance.enabled(), button -> {
			// Syncing first keeps a typed scale that would otherwise be lost when the appearance
			// record is rebuilt.
			syncAppearance();
			appearance = new CobbleTrainerData.Appearance(!appearance.enabled(), appearance.scale(), appearance.pose(), appearance.animation(), appearance.shining());
			refreshButtonLabels();
		});
		shiningButton = addSwitch(x, y + 148, w, tr("screen.cobble_npc.trainer.shining"), () -> appearance.shining(), button -> {
			syncAppearance();
			appearance = new CobbleTrainerData.Appearance(appearance.enabled(), appearance.scale(), appearance.pose(), appearance.animation(), !appearance.shining());
			refreshButtonLabels();
		});
	}

	private void drawInspector(GuiGraphics context) {
		Layout layout = layout();
		int x = layout.inspectorX() + 12;
		int w = layout.inspectorW() - 24;
		CobbleTrainerData.PokemonSlot slot = editingPokemon();
		labelRegions.draw(context, font, tr("text.cobble_npc.pokemon_level", speciesText(slot), slot.level()), x, 94, w, 16, -1);
		CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(slot.species());
		// An unknown species shows no type line.
		String types = species == null ? "" : species.types().stream().map(type -> tr("screen.cobble_npc.random_party.type." + type).getString()).collect(Collectors.joining(" / "));
		labelRegions.draw(context, font, Component.literal(types + (slot.form().isBlank() ? "" : " \u00b7 " + slot.form())), x, 112, w, 14, -7488513);
		if (inspectorTab == InspectorTab.STATS) {
			drawInspectorStats(context, x, w, slot);
			return;
		}
		if (inspectorTab == InspectorTab.MOVES) {
			// At most four move rows are labelled, each 26 pixels below its move button, which
			// sits at 178 + row * 70.
			for (int row = 0; row < slot.moves().size() && row < 4; row++) {
				int rowY = 204 + row * 70;
				labelRegions.draw(context, font, PokemonInspectorData.moveInfo(slot.moves().get(row)), x, rowY, w, 18, -7488513);
			}
			// The help text keeps a height of at least 20 even on very short screens.
			inspectorDetails.content(font, x, 464, w, Math.max(20, editorHeight() - 492), List.of(new DrmLabelDocument.Paragraph(
					PokemonInspectorData.tr("moves_help"), -4668720)));
		} else if (inspectorTab == InspectorTab.APPEARANCE) {
			inspectorDetails.content(font, x, 366, w, Math.max(20, editorHeight() - 394), List.of(new DrmLabelDocument.Paragraph(PokemonInspectorData.tr("appearance_help"), -4668720)));
		} else {
			// The battle-type/enabled row adds 32 pixels in a Pokémon battle outside round-party
			// editing, so the details start at 434 + 32 = 466 instead of 434.
			int y = isPokemonBattle() && !editingRoundParty ? 466 : 434;
			inspectorDetails.content(font, x, y, w, Math.max(20, editorHeight() - y - 28), List.of(
					new DrmLabelDocument.Paragraph(PokemonInspectorData.natureEffect(slot.nature()), -5767312),
					new DrmLabelDocument.Paragraph(PokemonInspectorData.abilityEffect(slot.ability()), -4668720),
					new DrmLabelDocument.Paragraph(PokemonInspectorData.gimmicks(slot), -7488513)));
		}
		inspectorDetails.draw(context, font);
	}

    /**
     * Position and size of the stats flyout, shared by the drawing helpers.
     */
    private record StatsBox(int x, int y, int width, int height) {
    }
    private record PickerBox(int x, int y, int width, int height) {}

    private void drawInspectorStats(GuiGraphics context, int x, int w, CobbleTrainerData.PokemonSlot slot) {
        PokemonInspectorData.Snapshot snapshot = inspectorData.stats(slot);
        labelRegions.draw(context, font, PokemonInspectorData.tr("at_level", slot.level()), x, 178, w, 18, 0xFF8DBBFF);
        for (int i = 0; i < 6; i++) {
            // Six rows 30 px apart start at 210, so the last one sits at 360, clear of the summary
            // at 400.
            int y = 210 + i * 30;
            DrmEditorUi.drawRowLabel(context, font, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]), x, y, w / 2, 20, 0xFFB8C2D0);
            Component value = Component.literal(snapshot == null ? "—" : snapshot.values().get(i).display());
            // HP parity is only shown when the value is exact, and it is taken from min.
            if (i == 0 && snapshot != null && snapshot.values().get(i).exact()) value = PokemonInspectorData.tr("hp_parity", value, PokemonInspectorData.tr(snapshot.values().get(i).min() % 2 == 0 ? "even" : "odd"));
            labelRegions.draw(context, font, value, x + w / 2, y, w - w / 2, 20, 0xFFFFFFFF);
        }
        // The last number is the EV budget left out of 510. For example, a total of 300 shows 210.
        labelRegions.draw(context, font, PokemonInspectorData.tr("profile_summary", tr("screen.cobble_npc.trainer.stats.mode." + (slot.ivs().custom() ? "custom" : "random")), slot.evs().total(), 510 - slot.evs().total()), x, 400, w, 30, 0xFFA7FF70);
        // The detail area is at least 20 px tall however short the editor is.
        inspectorDetails.content(font, x, 482, w, Math.max(20, editorHeight() - 510), List.of(new DrmLabelDocument.Paragraph(PokemonInspectorData.tr(snapshot == null ? "unavailable" : "preview_help"), 0xFFB8C2D0)));
        inspectorDetails.draw(context, font);
    }

    private void openStatsEditor() {
        // The level is synced first so editingPokemon reflects the level currently entered.
        syncLevel();
        CobbleTrainerData.PokemonSlot slot = editingPokemon();
        statsOriginalSlot = slot;
        statsIvCustom = slot.ivs().custom();
        statsEvCustom = slot.evs().custom();
        // A slot with random IVs seeds the draft with 31s. EVs are always copied from the slot,
        // even in default mode.
        copyStatDraft(statsIvDraft, slot.ivs().custom() ? new int[] {slot.ivs().hp(), slot.ivs().attack(), slot.ivs().defence(), slot.ivs().specialAttack(), slot.ivs().specialDefence(), slot.ivs().speed()} : new int[] {31, 31, 31, 31, 31, 31});
        copyStatDraft(statsEvDraft, new int[] {slot.evs().hp(), slot.evs().attack(), slot.evs().defence(), slot.evs().specialAttack(), slot.evs().specialDefence(), slot.evs().speed()});
        // The stats overlay replaces the other pickers. init then rebuilds the widgets from the
        // fresh drafts.
        pickerMode = PickerMode.NONE;
        dialoguePickerOpen = false;
        statsEditorOpen = true;
        init();
    }

    private void openPokemonBattleMechanicsEditor() {
        syncLevel();
        CobbleTrainerData.PokemonSlot slot = editingPokemon();
        if (minecraft == null) return;
        // The callback reads editingPokemon again when it fires instead of reusing the captured
        // slot.
        minecraft.setScreen(new PokemonBattleMechanicsEditorScreen(this, slot.battleMechanics(), mechanics -> {
            replaceEditingPokemon(CobblePokemonSlotEditorModel.withBattleMechanics(editingPokemon(), mechanics));
            refreshButtonLabels();
        }));
    }

    private void addStatsEditorWidgets() {
        StatsBox box = statsBox();
        int gap = 24;
        // Widths are a third of the box after 84 px of margins. For example, a 384-wide box gives
        // 100-px columns, and the right column starts 24 px after the left one.
        int columnWidth = (box.width() - 84) / 3;
        int leftX = box.x() + 18;
        int rightX = leftX + columnWidth + gap;
        int modeY = box.y() + 40;
        int presetY = box.y() + 68;
        int fieldY = box.y() + 100;
        int labelWidth = statsLabelWidth() + 12;
        int modeLabelWidth = Math.max(font.width(tr("screen.cobble_npc.trainer.stats.iv.mode")), font.width(tr("screen.cobble_npc.trainer.stats.ev.mode"))) + 12;
        statsIvModeButton = addRenderableWidget(DrmEditorUi.choiceRow(leftX, modeY, columnWidth, modeLabelWidth, tr("screen.cobble_npc.trainer.stats.iv.mode"), statsIvModeText(), button -> openStatsMode(true)));
        statsEvModeButton = addRenderableWidget(DrmEditorUi.choiceRow(rightX, modeY, columnWidth, modeLabelWidth, tr("screen.cobble_npc.trainer.stats.ev.mode"), statsEvModeText(), button -> openStatsMode(false)));
        int zeroWidth = DrmEditorUi.contentButtonWidth(columnWidth, tr("screen.cobble_npc.trainer.stats.preset.zero"));
        statsIvZeroButton = addContentButton(leftX, presetY, zeroWidth, tr("screen.cobble_npc.trainer.stats.preset.zero"), button -> setIvPreset(0));
        // The max button fills the rest of the column after the zero button and a 6 px gap.
        statsIvMaxButton = addContentButton(leftX + zeroWidth + 6, presetY, columnWidth - zeroWidth - 6, tr("screen.cobble_npc.trainer.stats.preset.max"), button -> setIvPreset(31));
        statsEvClearButton = addContentButton(rightX, presetY, columnWidth, tr("screen.cobble_npc.trainer.stats.preset.ev_zero"), button -> setEvPresetZero());
        for (int i = 0; i < STAT_KEYS.length; i++) {
            final int index = i;
            int y = fieldY + i * 24;
            statsIvFields[i] = addField(leftX + labelWidth, y, 56, 3, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]));
            // The filter allows the empty string so a field can be cleared while typing. Three
            // digits allow up to 999, and the real range is enforced by statsDraftValid.
            statsIvFields[i].setFilter(value -> value.matches("\\d{0,3}"));
            statsIvFields[i].setValue(statsIvDraft[i]);
            statsIvFields[i].setResponder(value -> editStatValue(true, index, value));
            statsEvFields[i] = addField(rightX + labelWidth, y, 56, 3, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]));
            statsEvFields[i].setFilter(value -> value.matches("\\d{0,3}"));
            statsEvFields[i].setValue(statsEvDraft[i]);
            statsEvFields[i].setResponder(value -> editStatValue(false, index, value));
        }
        int footerY = box.y() + box.height() - 30;
        // Apply ends 106 px from the right edge and cancel ends 16 px from it, leaving an 8 px gap
        // between the two 82-px buttons.
        statsApplyButton = addButton(box.x() + box.width() - 188, footerY, 82, tr("screen.cobble_npc.trainer.stats.apply"), button -> applyStatsEditor());
        statsCancelButton = addButton(box.x() + box.width() - 98, footerY, 82, tr("screen.cobble_npc.trainer.stats.cancel"), button -> closeStatsEditor());
        refreshStatsEditorState();
    }

    private void setIvPreset(int value) {
        // Typed values are captured before init rebuilds the fields from the drafts, so edits in
        // the other column survive the preset.
        syncStatsDraftFields();
        for (int i = 0; i < statsIvDraft.length; i++) statsIvDraft[i] = Integer.toString(value);
        statsIvCustom = true;
        init();
    }

    private void setEvPresetZero() {
        syncStatsDraftFields();
        for (int i = 0; i < statsEvDraft.length; i++) statsEvDraft[i] = "0";
        statsEvCustom = true;
        init();
    }

    private void applyStatsEditor() {
        syncStatsDraftFields();
        if (!statsDraftValid()) return;
        // This only runs after statsDraftValid passed, so statDraftValue can't return -1 here.
        // Non-custom modes discard the draft entirely.
        CobbleTrainerData.IndividualValues ivs = statsIvCustom ? CobbleTrainerData.IndividualValues.custom(statDraftValue(statsIvDraft, 0), statDraftValue(statsIvDraft, 1), statDraftValue(statsIvDraft, 2), statDraftValue(statsIvDraft, 3), statDraftValue(statsIvDraft, 4), statDraftValue(statsIvDraft, 5)) : CobbleTrainerData.IndividualValues.random();
        CobbleTrainerData.EffortValues evs = statsEvCustom ? CobbleTrainerData.EffortValues.custom(statDraftValue(statsEvDraft, 0), statDraftValue(statsEvDraft, 1), statDraftValue(statsEvDraft, 2), statDraftValue(statsEvDraft, 3), statDraftValue(statsEvDraft, 4), statDraftValue(statsEvDraft, 5)) : CobbleTrainerData.EffortValues.defaults();
        replaceEditingPokemon(CobblePokemonSlotEditorModel.withStats(editingPokemon(), ivs, evs));
        statsEditorOpen = false;
        // The preview is cleared because it reflects the stats from before this change.
        preview.clear();
        status = tr("screen.cobble_npc.trainer.stats.applied").getString();
        init();
    }

    /**
     * Cancel only closes the overlay. The slot is left unchanged, and the drafts are reseeded on
     * the next open.
     */
    private void closeStatsEditor() {
        statsEditorOpen = false;
        init();
    }

    private void syncStatsDraftFields() {
        for (int i = 0; i < STAT_KEYS.length; i++) {
            // Drafts are copied back only in custom mode. In random or default mode the fields
            // show "" or "0", and copying them would wipe the draft a user can switch back to.
            if (statsIvCustom && statsIvFields[i] != null) statsIvDraft[i] = statsIvFields[i].getValue();
            if (statsEvCustom && statsEvFields[i] != null) statsEvDraft[i] = statsEvFields[i].getValue();
        }
    }

    private void editStatValue(boolean iv, int index, String value) {
        // Calling setValue from refreshStatsEditorState fires this responder. The guard keeps
        // those programmatic writes from being stored as edits. Without it, the blank text shown
        // in random mode would switch the IVs to custom with empty values.
        if (statsRefreshingFields) return;
        if (iv) {
            statsIvCustom = true;
            statsIvDraft[index] = value;
        } else {
            // The first keystroke in default EV mode zero-fills the draft. Otherwise the other
            // five stats would keep whatever the draft held before the switch to custom.
            if (!statsEvCustom) Arrays.fill(statsEvDraft, "0");
            statsEvCustom = true;
            statsEvDraft[index] = value;
        }
        refreshStatsEditorState();
    }

    private void refreshStatsEditorState() {
        statsRefreshingFields = true;
        try {
            for (int i = 0; i < STAT_KEYS.length; i++) {
                EditBox iv = statsIvFields[i];
                if (iv != null) {
                    iv.active = true;
                    iv.visible = true;
                    iv.setHint(statsIvCustom ? Component.empty() : tr("screen.cobble_npc.trainer.stats.mode.random"));
                    String value = statsIvCustom ? statsIvDraft[i] : "";
                    if (!iv.getValue().equals(value)) iv.setValue(value);
                }
                EditBox ev = statsEvFields[i];
                if (ev != null) {
                    ev.active = true;
                    ev.visible = true;
                    String value = statsEvCustom ? statsEvDraft[i] : "0";
                    if (!ev.getValue().equals(value)) ev.setValue(value);
                }
            }
        } finally {
            // Resetting in finally means an exception from setValue can't leave the guard on,
            // which would silence every later edit.
            statsRefreshingFields = false;
        }
        if (statsIvModeButton != null) statsIvModeButton.setMessage(statsIvModeText());
        if (statsEvModeButton != null) statsEvModeButton.setMessage(statsEvModeText());
        if (statsApplyButton != null) statsApplyButton.active = statsDraftValid();
    }

    /**
     * Blank or non-numeric entries count as invalid (-1). Each IV must be 0..31, each EV 0..252,
     * and the EV sum at most 510. For example, 252+252+6 passes but 252+252+7 fails.
     */
    private boolean statsDraftValid() {
        if (statsIvCustom) {
            for (String value : statsIvDraft) {
                int parsed = strictStatValue(value);
                if (parsed < 0 || parsed > 31) return false;
            }
        }
        if (statsEvCustom) {
            int total = 0;
            for (String value : statsEvDraft) {
                int parsed = strictStatValue(value);
                if (parsed < 0 || parsed > 252) return false;
                total += parsed;
            }
            if (total > 510) return false;
        }
        return true;
    }

    /**
     * Returns 0 in default mode and -1 if any entry is blank or unparseable. The total is not
     * capped, so it can exceed 510.
     */
    private int statsEvTotal() {
        if (!statsEvCustom) return 0;
        int total = 0;
        for (String value : statsEvDraft) {
            int parsed = strictStatValue(value);
            if (parsed < 0) return -1;
            total += parsed;
        }
        return total;
    }

    private static int statDraftValue(String[] values, int index) {
        return strictStatValue(values[index]);
    }

    /**
     * Null, blank or unparseable text gives -1 instead of throwing, so callers only have to test
     * for a negative result.
     */
    private static int strictStatValue(String value) {
        try {
            if (value == null || value.isBlank()) return -1;
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static void copyStatDraft(String[] target, int[] values) {
        for (int i = 0; i < target.length; i++) target[i] = Integer.toString(values[i]);
    }

    private Component statsIvModeText() {
        return tr("screen.cobble_npc.trainer.stats.mode." + (statsIvCustom ? "custom" : "random"));
    }

    private Component statsEvModeText() {
        return tr("screen.cobble_npc.trainer.stats.mode." + (statsEvCustom ? "custom" : "default"));
    }

    private void openStatsMode(boolean iv) {
        // Drafts are captured before the menu opens, and the callback only flips the mode flag.
        // Switching back to custom therefore brings back the earlier values.
        syncStatsDraftFields();
        String base = iv ? "random" : "default";
        EditorChoiceMenu.open(this, font, List.of(
            new EditorChoiceMenu.Option(base, tr("screen.cobble_npc.trainer.stats.mode." + base).getString()),
            new EditorChoiceMenu.Option("custom", tr("screen.cobble_npc.trainer.stats.mode.custom").getString())
        ), (iv ? statsIvCustom : statsEvCustom) ? "custom" : base, editorWidth(), editorHeight(), renderScale(), value -> {
            // Any selection other than "custom" means the base mode (random for IVs, default for
            // EVs).
            if (iv) statsIvCustom = "custom".equals(value);
            else statsEvCustom = "custom".equals(value);
            refreshStatsEditorState();
        });
    }


    private void addTopbar() {
        Button[] navigation = new Button[2];
        boolean roundBack = editingRoundPayload();
        // Forward turns into "open round party" only on the trainer ROUNDS section when the
        // remembered round matches the active one, and never while a round payload is already
        // open.
        boolean roundForward = !roundBack && roundPartyForwardIndex == activeRoundIndex && editorCategory == EditorCategory.TRAINER && trainerSection == TrainerSection.ROUNDS;
        DrmEditorUi.addNavigation(this, (x, icon, label, action) -> {
            boolean back = icon == DrmUiSkinRenderer.ToolbarIcon.BACK;
            Button control = addToolbarButton(x, icon, label, b -> {
                if (back && roundBack) returnFromRoundParty();
                else if (!back && roundForward) editAdvancedRoundParty();
                else {
                    // Any ordinary navigation drops the remembered forward round.
                    roundPartyForwardIndex = -1;
                    action.onPress(b);
                }
            });
            // Slot 0 holds back and slot 1 holds forward, so the round overrides below can enable
            // the right control.
            navigation[back ? 0 : 1] = control;
            return control;
        }, this::syncCurrentCategory);
        // This overrides whatever enabled state addNavigation gave, because the round actions
        // apply even where plain navigation is unavailable.
        if (roundBack) navigation[0].active = true;
        if (roundForward) navigation[1].active = true;
        // Apply is disabled while trainer data is still awaited.
        if (trainerOnly) addToolbarButton(68, DrmUiSkinRenderer.ToolbarIcon.APPLY_UI, tr("screen.cobble_npc.trainer.dialogue.apply"), button -> applyToTrainer()).active = !awaitingTrainerData;
        addDocumentTopbar(this::addToolbarButton);
    }

    void addDocumentTopbar(DrmEditorUi.NavigationToolbar toolbar) {
        if (!trainerOnly) {
            toolbar.add(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, Component.translatable("screen.cobble_npc.trainer.editors"), button -> {
                syncCurrentCategory();
                // A non-negative id means the screen belongs to an entity. This screen closes
                // before the entity's apply screen is shown.
                if (entityId >= 0) {
                    onClose();
                    DochiGameEditorClient.returnToNpcApplyScreen(entityId);
                } else {
                    DochiGameEditorClient.returnToLocalEditorSelectScreen();
                }
            });
        }
        // Create new clears the path and kind so the blank document isn't tied to the previous
        // file. Reset below keeps them.
        toolbar.add(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, Component.translatable("screen.cobble_npc.trainer.create_new"), button -> { load(CobbleTrainerData.defaults()); currentPath = ""; currentJsonKind = ""; closeOverlays(); status = tr("screen.cobble_npc.trainer.status.new").getString(); init(); });
        toolbar.add(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("screen.cobble_npc.trainer.load"), button -> openLoad());
        toolbar.add(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("screen.cobble_npc.trainer.save"), button -> saveJson(false));
        toolbar.add(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("screen.cobble_npc.trainer.save_as"), button -> saveJson(true));
        toolbar.add(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("screen.cobble_npc.trainer.reset"), button -> { load(CobbleTrainerData.defaults()); closeOverlays(); init(); });
    }

    private void addPickerWidgets() {
        // Presentation profile modes build their own widgets and skip the rest of this layout.
        if (presentationJsonPicker()) {
            addPresentationPickerWidgets();
            return;
        }
        PickerBox box = pickerBox();
        // 78 px are held back for the filter button, which is 70 wide and placed 86 px in from the
        // right edge.
        int filterWidth = pickerHasFilters() ? 78 : 0;
        if (pickerShowsSearch()) {
            pickerSearch = addField(box.x() + 16, box.y() + 40, box.width() - 32 - filterWidth, 96, tr("screen.cobble_npc.trainer.picker.search"));
            pickerSearch.setValue(pickerQuery);
            // A new query restarts at the top of the first page and drops cached labels.
            pickerSearch.setResponder(v -> { pickerQuery = v; pickerScroll = 0; pickerLabels.reset(); pickerPageIndex = 0; invalidatePickerPage(); updatePickerPageButtons(); });
        }
        if (pickerHasFilters()) {
            moveFilterButton = addButton(box.x() + box.width() - 86, box.y() + 39, 70, moveFilterText(), b -> { moveFilterOpen = !moveFilterOpen; init(); });
            if (moveFilterOpen) pokemonFilters.build(this, font, editorWidth(), editorHeight(), box.x(), box.y(), box.width(), pickerMode == PickerMode.SPECIES, widget -> { AbstractWidget added = addRenderableWidget(widget); }, this::pickerFiltersChanged, () -> { moveFilterOpen = false; init(); if (pickerSearch != null) setFocused(pickerSearch); });
        }
        pickerClose = addButton(box.x() + box.width() - 70, box.y() + 12, 54, tr("screen.cobble_npc.trainer.picker.close"), b -> closePicker());
        if (pickerUsesPagedList()) {
            // Page buttons are at most 92 px wide, or half the inner width if that is smaller.
            int width = Math.min(92, (box.width() - 40) / 2);
            int y = box.y() + box.height() - 28;
            pickerPrevious = addButton(box.x() + 14, y, width, tr("screen.cobble_npc.trainer.advanced.previous"), b -> changePickerPage(-1));
            pickerNext = addButton(box.x() + box.width() - 14 - width, y, width, tr("screen.cobble_npc.trainer.advanced.next"), b -> changePickerPage(1));
            pickerEntries();
            updatePickerPageButtons();
        }
    }

    private boolean presentationJsonPicker() {
        return pickerMode == PickerMode.PRESENTATION_PROFILE || pickerMode == PickerMode.MID_PRESENTATION_PROFILE;
    }

    private void addPresentationPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        presentationPathButtons = addFolderButtons(presentationFiles, "battle_presentations", layout, 0, this::refreshPresentationFiles);
        pickerSearch = addField(layout.searchX(), layout.searchY(), layout.searchWidth(), 96, tr("screen.cobble_npc.trainer.search_json"));
        pickerSearch.setValue(pickerQuery);
        pickerSearch.setResponder(value -> {
            presentationFiles.queryChanged();
            pickerQuery = value;
            // A new query resets the selection to the first entry. Apply stays enabled only while
            // at least one entry matches.
            pickerJsonSelection = 0;
            pickerLabels.reset();
            if (pickerApply != null) {
                pickerApply.active = !pickerEntries().isEmpty();
            }
        });
        pickerApply = addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("screen.cobble_npc.trainer.load_selected"), button -> applyPresentationPicker());
        pickerApply.active = !pickerEntries().isEmpty();
        pickerClose = addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("screen.cobble_npc.common.cancel"), button -> closePicker());
    }

    private void applyPresentationPicker() {
        List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
        if (entries.isEmpty()) {
            return;
        }
        // The index comes from the list cursor when the list has focus, otherwise from the stored
        // selection. It is clamped because a new query can shrink the list below the old index.
        int index = pickerLabels.focused() ? pickerLabels.cursorIndex() : pickerJsonSelection;
        CobbleTrainerIndex.PickerEntry choice = entries.get(clamp(index, 0, entries.size() - 1));
        // Folder entries are entered instead of being chosen
        if (presentationFiles.enter(choice.value())) {
            refreshPresentationFiles();
            return;
        }
        choosePicker(choice);
    }

    private void addLoadOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        // The two domain buttons split the extension row with an 8 pixel gap. For example, a width
        // of 168 gives two buttons of 80.
        int domainWidth = (layout.extensionWidth() - 8) / 2;
        addButton(layout.extensionX(), layout.extensionY(), domainWidth,
                loadDomainText("cobble_npc:trainer"), button -> switchLoadJsonKind("cobble_npc:trainer"));
        addButton(layout.extensionX() + domainWidth + 8, layout.extensionY(), domainWidth,
                loadDomainText("cobble_npc:pokemon_itself"), button -> switchLoadJsonKind("cobble_npc:pokemon_itself"));
        // The offset of 24 moves the folder buttons and search field down below the domain button
        // row.
        addFolderButtons(trainerFiles, trainerRoot(), layout, 24, this::refreshTrainerFiles);
        jsonSearch = addField(layout.searchX(), layout.searchY() + 24, layout.searchWidth(), 96, tr("screen.cobble_npc.trainer.search_json"));
        jsonSearch.setResponder(value -> { trainerFiles.queryChanged(); jsonScroll = 0; jsonLabels.reset(); selectedJson = 0; });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("screen.cobble_npc.trainer.load_selected"), button -> loadSelectedJson());
        // Clearing the flag and calling init rebuilds the screen without the load overlay.
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("screen.cobble_npc.trainer.cancel"), button -> { loadOpen = false; init(); });
    }

    private void addSaveAsOverlayWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        jsonName = addField(layout.nameX(), layout.nameY(), layout.nameWidth(), 128, tr("screen.cobble_npc.trainer.json_name"));
        // A new file name falls back to a file-safe form of the trainer name. An existing path is
        // reused as it is.
        jsonName.setValue(currentPath.isBlank() ? safeFileName(currentName()) : currentPath);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("screen.cobble_npc.trainer.save"), button -> commitSaveAs());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("screen.cobble_npc.trainer.cancel"), button -> { saveAsOpen = false; init(); });
        setFocused(jsonName);
    }

    private void openPicker(PickerMode mode, int anchorX, int anchorY, int moveSlot) {
        // Short fixed option lists open as a dropdown menu instead of the full picker
        if (EnumSet.of(PickerMode.BATTLE_TYPE, PickerMode.TRAINER_NAME_SOURCE, PickerMode.FORMAT, PickerMode.AI_SKILL,
                PickerMode.TRIGGER_MODE, PickerMode.ROUND_MODE, PickerMode.ROUND_AI, PickerMode.TRAINER_GIMMICK_TYPE,
                PickerMode.CONDITION_MODE, PickerMode.CONDITION_TYPE, PickerMode.CONDITION_OP, PickerMode.REWARD_MODE,
                PickerMode.REWARD_POLICY, PickerMode.REWARD_TYPE, PickerMode.REWARD_WHEN, PickerMode.REWARD_OP,
                PickerMode.GENDER, PickerMode.APPEARANCE_POSE).contains(mode)) {
            syncCurrentCategory();
            pickerMode = mode;
            pickerMoveSlot = moveSlot;
            // The dropdown has no search field, so any field left from an earlier picker is
            // dropped.
            pickerSearch = null;
            invalidatePickerPage();
            List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
            String current = pickerCurrentValue();
            // The mode is set only long enough for pickerEntries and pickerCurrentValue to read
            // this picker's list and current value. It is then cleared so init does not also build
            // the full picker behind the dropdown menu.
            pickerMode = PickerMode.NONE;
            EditorChoiceMenu.openAt(this, font, anchorX, anchorY, 160,
                    entries.stream().map(entry -> new EditorChoiceMenu.Option(entry.value(), entry.label())).toList(),
                    current, editorWidth(), editorHeight(), renderScale(), id -> {
                        // The dropdown closes before the callback runs, so the mode and slot must
                        // be restored here. choosePicker switches on pickerMode and writes to
                        // pickerMoveSlot.
                        pickerMode = mode;
                        pickerMoveSlot = moveSlot;
                        // An id with no matching entry passes null, which choosePicker treats as
                        // an empty value.
                        choosePicker(entries.stream().filter(entry -> entry.value().equals(id)).findFirst().orElse(null));
                    });
            return;
        }
        syncCurrentCategory();
        if (mode == PickerMode.REWARD_ITEM) {
            // Reward items use their own screen. It needs the client instance, and its callback
            // replaces only the item of the selected reward.
            if (minecraft != null) {
                minecraft.setScreen(new TrainerRewardItemPickerScreen(this, item -> replaceSelectedReward(selectedReward().withItem(item))));
            }
            return;
        }
        if (coreItemPickerMode(mode)) {
            pickerMode = mode;
            pickerMoveSlot = moveSlot;
            String initialItem = pickerCurrentValue();
            // The same pattern as the dropdown: the mode is set only to read the initial item,
            // then reset so no in-screen picker stays open while the item picker is shown.
            pickerMode = PickerMode.NONE;
            pickerMoveSlot = -1;
            DochiRpgMakerClientApi.openItemPicker(this, initialItem, itemId -> {
                pickerMode = mode;
                pickerMoveSlot = moveSlot;
                choosePicker(option(itemId, itemLabel(itemId), itemId));
            });
            return;
        }
        // Currency and presentation lists are requested only while the local list is empty, so
        // reopening the picker does not send a new request each time.
        if (mode == PickerMode.REWARD_CURRENCY && currencyEntries.isEmpty()) {
            DochiGameEditorNetwork.requestServerJsonLoad("currency_index", "");
        }
        if ((mode == PickerMode.PRESENTATION_PROFILE || mode == PickerMode.MID_PRESENTATION_PROFILE) && presentationEntries.isEmpty()) {
            DochiGameEditorNetwork.requestServerJsonList("cobble_npc:battle_presentation");
        }
        // All picker state is reset before init, because init rebuilds the widgets from these
        // fields.
        pickerQuery = "";
        pokemonFilters.reset();
        moveTypeFilters.clear();
        moveGenerationFilters.clear();
        moveFilterOpen = false;
        pickerMode = mode;
        pickerMoveSlot = moveSlot;
        pickerScroll = 0;
        pickerLabels.reset();
        pickerPageIndex = 0;
        invalidatePickerPage();
        pickerAnchorX = anchorX;
        pickerAnchorY = anchorY;
        init();
        // Focus is set after init, because init is what creates pickerSearch.
        if (pickerSearch != null) {
            setInitialFocus(pickerSearch);
        }
    }

    private void closePicker() {
        // Closing always sends the presentation folder back to the root, so the next open starts
        // there.
        presentationFiles.move("");
        presentationPathButtons = List.of();
        pickerMode = PickerMode.NONE;
        pickerMoveSlot = -1;
        pickerScroll = 0;
        pickerLabels.reset();
        pickerPageIndex = 0;
        invalidatePickerPage();
        moveFilterOpen = false;
        init();
    }

    private void openQuestPicker(boolean condition) {
        syncCurrentCategory();
        String selectedId = condition ? selectedCondition().key() : selectedReward().key();
        QuestCompatClientService.openQuestPicker(this, selectedId, value -> {
            if (condition) {
                setConditionKey(value);
            } else {
                setRewardKey(value);
            }
        });
    }

    private void openDrmRewardQuestPicker() {
        syncCurrentCategory();
        CobbleTrainerRound.Reward reward = selectedReward();
        DochiRpgMakerClientApi.openQuestPicker(this, reward.key(), questId -> {
            if (!questId.equals(reward.key())) {
                // Choosing a different quest clears the objective value. Re-picking the same quest
                // leaves the reward untouched.
                replaceSelectedReward(new CobbleTrainerRound.Reward(reward.type(), reward.op(), questId, "", reward.chance(), reward.when()));
            }
        });
    }

    private void openDrmRewardObjectivePicker() {
        syncCurrentCategory();
        CobbleTrainerRound.Reward reward = selectedReward();
        DochiRpgMakerClientApi.openQuestObjectivePicker(this, reward.key(), reward.value(), objectiveId ->
                replaceSelectedReward(new CobbleTrainerRound.Reward(reward.type(), reward.op(), reward.key(), objectiveId, reward.chance(), reward.when())));
    }

    private void choosePicker(CobbleTrainerIndex.PickerEntry entry) {
        // Pickers that do not edit a Pokémon slot get a default slot, so selectedPokemon is only
        // read when it applies.
        CobbleTrainerData.PokemonSlot slot = pickerUsesPokemonSlot() ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        String value = entry == null ? "" : entry.value();
        switch (pickerMode) {
            case BATTLE_TYPE -> {
                // Picking the type already in use closes the picker with no confirmation. A
                // different type is applied only if the user confirms.
                if (value.equals(battleType)) {
                    closePicker();
                    return;
                }
                closePicker();
                confirmation.open(tr("screen.cobble_npc.trainer.type_change.title"),
                        tr("screen.cobble_npc.trainer.type_change.message"),
                        tr("screen.cobble_npc.trainer.type_change.confirm"),
                        tr("screen.cobble_npc.common.cancel"), () -> applyBattleTypeChange(value));
                return;
            }
            case TRAINER_NAME_SOURCE -> setTrainerNameSource(value);
            case FORMAT -> format = value;
            case AI_SKILL -> cachedAiSkill = parseInt(value, cachedAiSkill);
            case SPECIES, FORM, ASPECT, GENDER, NATURE, ABILITY, MOVE, POKEBALL, HELD_ITEM -> {
                replaceSelected(CobblePokemonSlotEditorModel.apply(slot, pokemonField(pickerMode), value, pickerMoveSlot));
                preview.clear();
                // Aspect picks return before closePicker, so the picker stays open for further
                // picks. Only the button labels are refreshed.
                if (pickerMode == PickerMode.ASPECT) {
                    refreshButtonLabels();
                    return;
                }
            }
            case TRIGGER_MODE -> setTriggerMode(value);
            case ROUND_MODE -> setRoundMode(value);
            case ROUND_AI -> setRoundAi(parseInt(value, advancedRound().aiSkill()));
            case TRAINER_GIMMICK_TYPE -> setTrainerGimmickType(value);
            case TRAINER_GIMMICK_ITEM -> setTrainerGimmickItem(value);
            case CONDITION_MODE -> setConditionMode(value);
            case CONDITION_TYPE -> setConditionType(value);
            case CONDITION_OP -> setConditionOp(value);
            case CONDITION_ITEM, CONDITION_SPECIES, CONDITION_ADVANCEMENT -> setConditionKey(value);
            case REWARD_MODE -> setRewardMode(value);
            case REWARD_POLICY -> setRewardPolicy(value);
            case REWARD_TYPE -> setRewardType(value);
            case REWARD_WHEN -> setRewardWhen(value);
            case REWARD_OP -> setRewardOp(value);
            case REWARD_ITEM, REWARD_SPECIES, REWARD_ADVANCEMENT, REWARD_CURRENCY -> setRewardKey(value);
            case PRESENTATION_PROFILE -> requestPresentationBinding(value, false);
            case MID_PRESENTATION_PROFILE -> requestPresentationBinding(value, true);
            case DETECTION_SOUND -> {
                CobbleTrainerOptions.DetectionFeedback feedback = trainerOptions.detectionFeedback();
                CobbleTrainerOptions.DetectionFeedback selected = new CobbleTrainerOptions.DetectionFeedback(
                        feedback.markerEnabled(), feedback.markerText(), feedback.reactionTicks(),
                        feedback.markerAppearance(), true, value, feedback.volume(), feedback.pitch());
                setDetectionFeedback(selected);
                TrainerDetectionFxClient.preview(selected);
            }
            case APPEARANCE_POSE -> {
                appearance = new CobbleTrainerData.Appearance(appearance.enabled(), appearance.scale(), value, appearance.animation(), appearance.shining());
                preview.clear();
            }
            case APPEARANCE_ANIMATION -> {
                appearance = new CobbleTrainerData.Appearance(appearance.enabled(), appearance.scale(), appearance.pose(), value, appearance.shining());
                preview.clear();
            }
            // Any other mode returns without closing, leaving the picker open and unchanged.
            default -> {
                return;
            }
        }
        closePicker();
    }

    private void applyBattleTypeChange(String value) {
        String previousType = battleType;
        // Leaving trainer mode first saves the edited round, so the party changes survive the
        // switch.
        if ("trainer".equals(previousType)) {
            saveActiveRound();
        }
        battleType = value;
        updatePresentationForBattleType(previousType);
        markJsonDomainChanged(previousType);
        // When switching from trainer to single-Pokémon mode, the selected party slot becomes
        // selfPokemon. It is also written back into the active round together with the current
        // appearance. The clamp keeps a stale selectedSlot inside the party.
        if ("trainer".equals(previousType) && isPokemonBattle() && !party.isEmpty()) {
            selfPokemon = party.get(clamp(selectedSlot, 0, party.size() - 1));
            activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
            rounds.set(activeRoundIndex, rounds.get(activeRoundIndex).withPokemonPayload(selfPokemon, appearance));
            loadActiveRound(activeRoundIndex);
        }
        if (isTrainerBattle()) {
            // A trainer battle needs at least one round. One is built from the legacy format, AI
            // skill and selfPokemon fields.
            if (rounds.isEmpty()) {
                rounds.add(CobbleTrainerRound.fromLegacy(format, cachedAiSkill, List.of(selfPokemon)));
            }
            activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
            // A round arriving from Pokémon mode is reset to singles, with its own Pokémon as the
            // only party entry.
            if ("pokemon".equals(previousType)) {
                CobbleTrainerRound round = rounds.get(activeRoundIndex);
                rounds.set(activeRoundIndex, round.withBattle("singles", 3, List.of(round.pokemon())));
            }
            loadActiveRound(activeRoundIndex);
        }
        init();
    }

    private List<CobbleTrainerIndex.PickerEntry> pickerEntries() {
        String query = pickerSearch == null ? "" : pickerSearch.getValue();
        // Presentation files bypass the page cache and are rebuilt from presentationEntries on
        // every call.
        if (presentationJsonPicker()) {
            return presentationFiles.entries(presentationEntries,
                    "battle_presentations", query).stream()
                    .map(path -> option(path, presentationFiles.label(path,
                            "battle_presentations"), "")).toList();
        }
        CobbleTrainerData.PokemonSlot keyedSlot = pickerUsesPokemonSlot()
                ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        int learnsetRevision = pickerMode == PickerMode.MOVE
                ? PokemonLearnsetClient.revision(keyedSlot) : 0;
        // Every input that changes the result belongs in this key, including the learnset revision
        // for moves and the index revision; leaving one out would serve a stale page after that
        // input changes.
        String cacheKey = pickerMode + "|" + pickerPageIndex + "|" + query + "|"
                + keyedSlot.species() + "|" + keyedSlot.form() + "|" + keyedSlot.aspects()
                + "|" + pickerCurrentValue() + "|" + moveTypeFilters + "|"
                + moveGenerationFilters + "|" + currencyEntries.size() + "|"
                + presentationEntries.size();
        cacheKey += "|" + learnsetRevision + "|" + CobbleTrainerIndex.revision();
        if (cacheKey.equals(pickerPageCacheKey)) return pickerPageEntries;

        CobbleTrainerIndex index = CobbleTrainerIndex.get();
        CobbleTrainerData.PokemonSlot slot = pickerUsesPokemonSlot()
                ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        List<CobbleTrainerIndex.PickerEntry> entries = new ArrayList<>();
        switch (pickerMode) {
            case BATTLE_TYPE -> {
                for (String value : List.of("trainer", "pokemon"))
                    entries.add(option(value, tr("screen.cobble_npc.trainer.type." + value).getString(), ""));
            }
            case TRAINER_NAME_SOURCE -> addTranslatedOptions(entries, List.of("profile", "npc"),
                    "screen.cobble_npc.trainer.name_source.");
            case FORMAT -> {
                for (String value : List.of("singles", "doubles", "triples"))
                    entries.add(option(value, tr("screen.cobble_npc.trainer.format." + value).getString(), ""));
            }
            case AI_SKILL -> {
                // Skill levels run from 0 to 5 inclusive, six entries, each with its own detail
                // text.
                for (int i = 0; i <= 5; i++)
                    entries.add(option(Integer.toString(i), tr("screen.cobble_npc.trainer.ai.level", i).getString(),
                            tr("screen.cobble_npc.trainer.ai.detail." + i).getString()));
            }
            case SPECIES, FORM, ASPECT, GENDER, NATURE, ABILITY, MOVE, POKEBALL -> entries.addAll(
                    CobblePokemonSlotEditorModel.entries(pokemonField(pickerMode), slot));
            case TRIGGER_MODE -> addTranslatedOptions(entries, List.of("interaction", "vision", "radius"),
                    "screen.cobble_npc.trainer.advanced.trigger.");
            case ROUND_MODE -> addTranslatedOptions(entries, List.of("fixed", "continue", "loop"),
                    "screen.cobble_npc.trainer.advanced.round_mode.");
            case ROUND_AI -> {
                for (int i = 0; i <= 5; i++)
                    entries.add(option(Integer.toString(i), tr("screen.cobble_npc.trainer.ai.level", i).getString(),
                            tr("screen.cobble_npc.trainer.ai.detail." + i).getString()));
            }
            case TRAINER_GIMMICK_TYPE -> addTranslatedOptions(entries,
                    TrainerGimmick.TYPES, "screen.cobble_npc.trainer.gimmick.type.");
            case CONDITION_MODE -> addTranslatedOptions(entries, List.of("and", "or"),
                    "screen.cobble_npc.trainer.advanced.condition_mode.");
            case CONDITION_TYPE -> addRuleTypeOptions(entries, CobbleTrainerRuleSchema.CONDITION_TYPES);
            case CONDITION_OP -> addRuleOpOptions(entries,
                    CobbleTrainerRuleSchema.conditionOps(selectedCondition().type()));
            case CONDITION_SPECIES, REWARD_SPECIES -> entries.addAll(index.speciesEntries());
            case CONDITION_ADVANCEMENT, REWARD_ADVANCEMENT -> entries.addAll(advancementEntries());
            case REWARD_MODE -> addTranslatedOptions(entries, CobbleTrainerRuleSchema.ACTION_MODES,
                    "screen.cobble_npc.trainer.advanced.reward_mode.");
            case REWARD_POLICY -> addTranslatedOptions(entries,
                    List.of("every_clear", "first_clear", "once_per_round"),
                    "screen.cobble_npc.trainer.advanced.reward_policy.");
            case REWARD_TYPE -> addRuleTypeOptions(entries, CobbleTrainerRuleSchema.REWARD_TYPES);
            case REWARD_WHEN -> addTranslatedOptions(entries, CobbleTrainerRuleSchema.AFTER_ACTION_WHEN,
                    "screen.cobble_npc.trainer.advanced.after_action_when.");
            case REWARD_OP -> addRuleOpOptions(entries,
                    CobbleTrainerRuleSchema.rewardOps(selectedReward().type()));
            case REWARD_CURRENCY -> {
                // The built-in balance always comes first, ahead of currencies from the server
                // index.
                entries.add(option("cobbledollars:balance",
                        tr("screen.cobble_npc.trainer.advanced.currency.cobbledollars").getString(),
                        tr("screen.cobble_npc.trainer.advanced.currency.cobbledollars_detail").getString()));
                for (CurrencyDefinition definition : currencyEntries) {
                    entries.add(option(definition.id(),
                            definition.name().isBlank() ? definition.id() : definition.name(), definition.id()));
                }
            }
            case DETECTION_SOUND -> {
                for (String value : ClientSoundCatalog.availableSoundIds())
                    entries.add(option(value, value, ""));
            }
            case APPEARANCE_POSE -> {
                refreshAppearanceOptions(slot);
                for (String value : appearancePoseOptions)
                    entries.add(option(value, CobbleTrainerIndex.label(value), ""));
            }
            case APPEARANCE_ANIMATION -> {
                refreshAppearanceOptions(slot);
                // An empty value is offered first so the animation can be cleared.
                entries.add(option("", tr("screen.cobble_npc.trainer.none").getString(), ""));
                for (String value : appearanceAnimationOptions)
                    entries.add(option(value, CobbleTrainerIndex.label(value), ""));
            }
            default -> {
            }
        }
        if (pickerUsesPagedList()) {
            // Pages hold 20 entries; page 2 starts at offset 40 and covers the 41st to 60th
            // matches.
            var page = BoundedPage.collect(entries, pickerPageIndex * 20,
                    20, 20,
                    entry -> entry.matches(query)
                            && (!pickerHasFilters()
                            || pokemonFilters.matches(pickerMode == PickerMode.SPECIES, entry)));
            pickerTotal = page.total();
            // The page index is taken back from the returned offset, so when filters shrink the
            // list it follows whatever page BoundedPage settled on.
            pickerPageIndex = page.offset() / 20;
            pickerPageEntries = page.values();
        } else {
            // Unpaged modes always show everything that matches, so the index goes back to 0 and
            // the total is the filtered count.
            pickerPageIndex = 0;
            pickerPageEntries = entries.stream().filter(entry -> entry.matches(query))
                    .filter(entry -> !pickerHasFilters()
                            || pokemonFilters.matches(pickerMode == PickerMode.SPECIES, entry)).toList();
            pickerTotal = pickerPageEntries.size();
        }
        // The key is rebuilt rather than reusing cacheKey because paging may have clamped
        // pickerPageIndex; keying on the clamped index lets the next call hit the cache.
        pickerPageCacheKey = pickerMode + "|" + pickerPageIndex + "|" + query + "|"
                + keyedSlot.species() + "|" + keyedSlot.form() + "|" + keyedSlot.aspects()
                + "|" + pickerCurrentValue() + "|" + moveTypeFilters + "|"
                + moveGenerationFilters + "|" + currencyEntries.size() + "|"
                + presentationEntries.size();
        pickerPageCacheKey += "|" + learnsetRevision + "|" + CobbleTrainerIndex.revision();
        return pickerPageEntries;
    }

    private void changePickerPage(int direction) {
        // With 41 entries maxPage is (41 - 1) / 20 = 2; an empty list keeps the maximum at page 0.
        int maxPage = pickerTotal == 0 ? 0 : (pickerTotal - 1) / 20;
        int next = clamp(pickerPageIndex + direction, 0, maxPage);
        // Returning when the page does not move keeps the current scroll and labels.
        if (next == pickerPageIndex) return;
        pickerPageIndex = next;
        pickerScroll = 0;
        pickerLabels.reset();
        // The cache is cleared before the rebuild, and the buttons are updated after it, because
        // they read the pickerTotal it produces.
        invalidatePickerPage();
        pickerEntries();
        updatePickerPageButtons();
    }

    private void updatePickerPageButtons() {
        if (pickerPrevious != null) pickerPrevious.active = pickerPageIndex > 0;
        // Next stays enabled only while entries lie past this page; with 40 entries on page 1, 40
        // < 40 is false.
        if (pickerNext != null) pickerNext.active = (pickerPageIndex + 1) * 20 < pickerTotal;
    }

    /**
     * Clearing the key forces the next pickerEntries call to rebuild.
     */
    private void invalidatePickerPage() {
        pickerPageCacheKey = "";
        pickerPageEntries = List.of();
        pickerTotal = 0;
    }

    private static boolean coreItemPickerMode(PickerMode mode) {
        return mode == PickerMode.HELD_ITEM || mode == PickerMode.CONDITION_ITEM
                || mode == PickerMode.REWARD_ITEM || mode == PickerMode.TRAINER_GIMMICK_ITEM;
    }

    private static CobbleTrainerIndex.PickerEntry option(String value, String label, String detail) {
        return new CobbleTrainerIndex.PickerEntry(value, label, detail, ItemStack.EMPTY, "", 0);
    }

    private void addTranslatedOptions(List<CobbleTrainerIndex.PickerEntry> target,
                                      List<String> values, String prefix) {
        for (String value : values) target.add(option(value, tr(prefix + value).getString(), value));
    }

    private void addRuleTypeOptions(List<CobbleTrainerIndex.PickerEntry> target, List<String> values) {
        for (String value : values) {
            target.add(option(value, ruleTypeLabel(value).getString(),
                    tr("screen.cobble_npc.trainer.advanced.rule_type_detail." + value).getString()));
        }
    }

    private void addRuleOpOptions(List<CobbleTrainerIndex.PickerEntry> target, List<String> values) {
        for (String value : values) {
            target.add(option(value, ruleOpLabel(value).getString(), value));
        }
    }

    private List<CobbleTrainerIndex.PickerEntry> advancementEntries() {
        List<CobbleTrainerIndex.PickerEntry> entries = new ArrayList<>();
        // The four vanilla roots always appear; the LinkedHashSet drops them again when the server
        // tree also lists them.
        Set<String> ids = new LinkedHashSet<>(List.of(
                "minecraft:story/root", "minecraft:adventure/root",
                "minecraft:nether/root", "minecraft:end/root"));
        try {
            if (minecraft != null && minecraft.getConnection() != null) {
                for (AdvancementNode advancement : minecraft.getConnection().getAdvancements().getTree().nodes()) {
                    ids.add(advancement.holder().id().toString());
                }
            }
        } catch (RuntimeException ignored) {
            // Vanilla roots remain available even before the server sends advancement data.
        }
        // Roots and server ids are merged into one list ordered case-insensitively.
        ids.stream().sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(id -> entries.add(option(id, id,
                        tr("screen.cobble_npc.trainer.picker.advancement_detail").getString())));
        return entries;
    }
    /**
     * The list flags are reset so requestJsonList fetches the folder again for the current battle
     * type.
     */
    private void openLoad() {
        trainerFiles.move("");
        syncCurrentCategory();
        closePicker();
        loadOpen = true;
        saveAsOpen = false;
        loadJsonKind = jsonKindForBattleType();
        serverEntries.clear();
        listJsonKind = "";
        listRequested = false;
        init();
    }

    private void applyToTrainer() {
        syncCurrentCategory();
        // Nothing is sent to the entity unless the draft passes validation.
        if (!validateTrainerForSave()) return;
        DochiGameEditorNetwork.editorAction("cobble_npc:editor", entityId,
                "apply_draft", CobbleTrainerJsonCodec.encode(draftData()));
    }

    private void saveJson(boolean forceSaveAs) {
        syncCurrentCategory();
        if (!validateTrainerForSave()) return;
        String kind = jsonKindForBattleType();
        // Validation runs before the save-as prompt opens, so an invalid draft never reaches it.
        if (forceSaveAs) {
            saveAsOpen = true;
            loadOpen = false;
            init();
            return;
        }
        // Without a path yet, one is derived from the trainer's name.
        if (currentPath.isBlank()) currentPath = safeFileName(currentName());
        // Recording the kind keeps the save and later loads in the folder for the current battle
        // type.
        currentJsonKind = kind;
        DochiGameEditorNetwork.saveServerJson(kind, currentPath,
                CobbleTrainerJsonCodec.encode(draftData()));
        status = tr("screen.cobble_npc.trainer.status.saving", currentPath).getString();
    }

    private void commitSaveAs() {
        if (!validateTrainerForSave()) return;
        String path = ensureJson(jsonName == null ? "" : jsonName.getValue());
        // A name that yields a blank path is rejected and the dialog stays open.
        if (path.isBlank()) {
            status = tr("screen.cobble_npc.trainer.status.invalid_name").getString();
            return;
        }
        currentPath = path;
        currentJsonKind = jsonKindForBattleType();
        saveAsOpen = false;
        DochiGameEditorNetwork.saveServerJson(currentJsonKind, currentPath,
                CobbleTrainerJsonCodec.encode(draftData()));
        status = tr("screen.cobble_npc.trainer.status.saving", currentPath).getString();
        init();
    }

    private void requestJsonList() {
        // A second request goes out only when the kind changes or openLoad has reset the flag.
        if (listRequested && loadJsonKind.equals(listJsonKind)) return;
        serverEntries.clear();
        listRequested = true;
        listJsonKind = loadJsonKind;
        DochiGameEditorNetwork.requestServerJsonList(loadJsonKind);
    }

    private void loadSelectedJson() {
        List<String> entries = filteredEntries();
        if (entries.isEmpty()) {
            status = tr("screen.cobble_npc.trainer.status.no_json").getString();
            return;
        }
        // The selection is clamped because the filtered list may have shrunk since it was chosen.
        int index = clamp(selectedJson, 0, entries.size() - 1);
        String path = entries.get(index);
        // Folder entries are opened in place instead of being loaded as a profile.
        if (trainerFiles.enter(path)) {
            refreshTrainerFiles();
            return;
        }
        DochiGameEditorNetwork.requestServerJsonLoad(loadJsonKind, path);
        status = tr("screen.cobble_npc.trainer.status.loading", path).getString();
    }

    public void receiveTrainerData(int targetId, CobbleTrainerData data) {
        // Replies for another entity, or ones that were not asked for, are ignored; the flag is
        // cleared first so a duplicate reply is not applied again.
        if (!awaitingTrainerData || targetId != entityId) return;
        awaitingTrainerData = false;
        load(data);
        init();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if ("dialogue_set".equals(kind)) {
            dialogueEntries.clear();
            if (entries != null) dialogueEntries.addAll(entries.stream().sorted().toList());
            // Math.max keeps the clamp range valid when no dialogue sets exist.
            selectedDialogue = clamp(selectedDialogue, 0, Math.max(0, dialogueEntries.size() - 1));
            if (dialoguePickerOpen) {
                status = dialogueEntries.isEmpty()
                        ? tr("screen.cobble_npc.trainer.dialogue.no_sets").getString() : "";
                init();
            }
            return;
        }
        if ("cobble_npc:battle_presentation".equals(kind)) {
            presentationEntries.clear();
            if (entries != null) presentationEntries.addAll(entries.stream().sorted().toList());
            if (pickerMode == PickerMode.PRESENTATION_PROFILE
                    || pickerMode == PickerMode.MID_PRESENTATION_PROFILE) init();
            return;
        }
        // Profile lists for any kind other than the one the load view asks for are stale and are
        // dropped.
        if (!isProfileJsonKind(kind) || !kind.equals(loadJsonKind)) return;
        serverEntries.clear();
        if (entries != null) serverEntries.addAll(entries.stream().sorted(Comparator.naturalOrder()).toList());
        // The selection is clamped to the filtered list; Math.max keeps the upper bound at 0 when
        // the list is empty.
        selectedJson = clamp(selectedJson, 0, Math.max(0, filteredEntries().size() - 1));
        if (loadOpen) {
            status = serverEntries.isEmpty()
                    ? tr("screen.cobble_npc.trainer.status.no_json").getString() : "";
            init();
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("cobble_npc:battle_presentation".equals(kind)) {
            // Only the file that was requested last is accepted; pending is cleared before
            // parsing, so a parse failure does not leave the request open.
            if (!pendingPresentationPath.equals(path) || pendingPresentationPath.isEmpty()) return;
            pendingPresentationPath = "";
            try {
                BattlePresentationData data = BattlePresentationData.fromJson(json);
                // Relational binds tighter than equality, so this compares two booleans: a
                // during-battle file is only accepted for a rule (index 0 or above), and a
                // pre-battle file only for the main profile (index -1).
                if (data.duringBattle() != pendingPresentationRule >= 0) {
                    status = tr("screen.cobble_npc.mid_presentation.wrong_type").getString();
                    return;
                }
                if (pendingPresentationRule < 0) {
                    presentationProfile = path;
                } else {
                    ArrayList<TrainerPresentationConfig.Rule> rules =
                            new ArrayList<>(trainerOptions.battlePresentations().rules());
                    // The rules list may have been edited while the file loaded; if the rule at
                    // that index is gone or no longer equals the captured binding, the reply is
                    // dropped silently.
                    if (pendingPresentationRule >= rules.size()
                            || !rules.get(pendingPresentationRule).equals(pendingPresentationBinding)) return;
                    TrainerPresentationConfig.Rule old = rules.get(pendingPresentationRule);
                    // Only the presentation path changes; enabled, round, trigger and value are
                    // carried over from the existing rule.
                    rules.set(pendingPresentationRule,
                            new TrainerPresentationConfig.Rule(old.enabled(), old.round(),
                                    old.trigger(), old.value(), path));
                    trainerOptions = trainerOptions.withBattlePresentations(
                            new TrainerPresentationConfig(rules));
                }
                status = tr("screen.cobble_npc.trainer.status.loaded", path).getString();
                init();
            } catch (RuntimeException failure) {
                status = tr("screen.cobble_npc.trainer.status.invalid_json", failure.getMessage()).getString();
            }
            return;
        }
        if ("dialogue_set".equals(kind)) {
            // A dialogue set is applied only while its picker is still open and the path matches
            // the one requested; a null path counts as empty.
            if (dialoguePickerOpen && !pendingDialogueSet.isBlank()
                    && pendingDialogueSet.equals(path == null ? "" : path)) {
                applyPendingDialogueMapping(json);
            }
            return;
        }
        if ("currency_index".equals(kind)) {
            // The list is cleared before parsing, so a malformed index leaves no currencies rather
            // than old ones.
            currencyEntries.clear();
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                JsonArray files = root != null && root.has("files") && root.get("files").isJsonArray()
                        ? root.getAsJsonArray("files") : new JsonArray();
                for (JsonElement element : files) {
                    if (element == null || !element.isJsonObject()) continue;
                    JsonObject entry = element.getAsJsonObject();
                    if (!entry.has("json") || !entry.get("json").isJsonObject()) continue;
                    CurrencyDefinition definition = CurrencyDefinition.fromJson(
                            GSON.toJson(entry.getAsJsonObject("json")));
                    // Entries that are not objects, have no "json" object, do not parse, or have a
                    // blank id are skipped.
                    if (definition != null && !definition.id().isBlank()) currencyEntries.add(definition);
                }
                currencyEntries.sort(Comparator.comparing(CurrencyDefinition::id));
                if (pickerMode == PickerMode.REWARD_CURRENCY) init();
            } catch (RuntimeException exception) {
                status = tr("screen.cobble_npc.trainer.status.currency_failed",
                        exception.getMessage()).getString();
            }
            return;
        }
        if (!isProfileJsonKind(kind)) return;
        try {
            CobbleTrainerData loaded = CobbleTrainerJsonCodec.decode(json);
            // Both checks throw, so the catch below reports them and no editor state changes
            // unless the profile is accepted.
            if (trainerOnly && !"trainer".equals(loaded.battleType())) {
                throw new IllegalArgumentException("selected profile is not a trainer");
            }
            // A profile must come from the folder that matches its own battle type.
            if (!kind.equals(jsonKindForBattleType(loaded.battleType()))) {
                throw new IllegalArgumentException("battleType does not match the selected JSON folder");
            }
            load(loaded);
            currentPath = path == null ? "" : path;
            currentJsonKind = kind;
            loadJsonKind = kind;
            loadOpen = false;
            saveAsOpen = false;
            status = tr("screen.cobble_npc.trainer.status.loaded", currentPath).getString();
            init();
        } catch (RuntimeException exception) {
            status = tr("screen.cobble_npc.trainer.status.invalid_json", exception.getMessage()).getString();
        }
    }

  @Override
  public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
    // A failed presentation load is only reported if its path matches the pending request.
    // Clearing the pending path means a later reply for the same path is not reported again.
    if ("cobble_npc:battle_presentation".equals(kind) && !success
        && pendingPresentationPath.equals(path)) {
      pendingPresentationPath = "";
      status = tr("screen.cobble_npc.trainer.status.load_failed", message).getString();
      return;
    }
    if ("dialogue_set".equals(kind) && !success) {
      status = tr("screen.cobble_npc.trainer.dialogue.load_failed", path, message).getString();
      return;
    }
    // Results of any other kind are ignored. For profile kinds, only a failure is acted on here,
    // by setting the status line.
    if (!isProfileJsonKind(kind)) return;
    if (!success) {
      status = tr("screen.cobble_npc.trainer.status.load_failed", message).getString();
      return;
    }
  }

  @Override
  public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
    // Only profile saves update this screen. Other kinds are dropped before the status line is
    // touched.
    if (!isProfileJsonKind(kind)) return;
    status = success
        ? tr("screen.cobble_npc.trainer.status.saved", path).getString()
        : tr("screen.cobble_npc.trainer.status.save_failed", message).getString();
    if (success) {
      // A null path keeps the previous path, so a save result without a path does not lose the
      // current file.
      currentPath = path == null ? currentPath : path;
      currentJsonKind = kind;
      loadJsonKind = kind;
      listRequested = false;
    }
  }

  /**
   * Pokemon battles show a single self slot with no tool buttons. Trainer battles get wrapping
   * tool buttons plus one button per party slot.
   */
  private void addPartyButtons(Layout layout) {
    int x = layout.partyX() + 10;
    int width = layout.partyW() - 20;
    partyActionsY = editorHeight() - 24;
    if (isPokemonBattle()) {
      partySlotButtons.add(addButton(x, 92, width, selfPokemonText(), button -> {}));
      return;
    }
    int toolsX = layout.categoryX() + 10;
    // The tool row spans from the category column to the party column's right edge, with a 10px
    // margin on each side.
    int toolsWidth = layout.partyX() + layout.partyW() - 10 - toolsX;
    String[] keys = {
        "screen.cobble_npc.trainer.add",
        "screen.cobble_npc.trainer.remove",
        "screen.cobble_npc.trainer.generate_party",
        "screen.cobble_npc.trainer_items.open_compact",
        "screen.cobble_npc.general_inventory.open_compact"
    };
    Button.OnPress[] actions = {
        _b -> addSlot(), _b -> removeSlot(), _b -> openRandomPartyGenerator(),
        _b -> openTrainerItemsEditor(), _b -> openGeneralInventoryEditor()
    };
    int actionX = toolsX;
    int actionY = 0;
    int[] offsetsX = new int[keys.length];
    int[] offsetsY = new int[keys.length];
    int[] widths = new int[keys.length];
    // Wrap the tool buttons onto a new row when they would overflow the tools width.
    for (int i = 0; i < keys.length; i++) {
      widths[i] = DrmEditorUi.contentButtonWidth(toolsWidth, tr(keys[i]));
      // Wrap only when the button is not first on its row. A button wider than the tools width
      // then gets its own row instead of leaving an empty one.
      if (actionX > toolsX && actionX + widths[i] > toolsX + toolsWidth) {
        actionX = toolsX;
        // Rows are 26 apart: a 20px button plus a 6px gap.
        actionY += 26;
      }
      offsetsX[i] = actionX;
      offsetsY[i] = actionY;
      actionX += widths[i] + 6;
    }
    // Anchors the last row at editorHeight() - 52 and grows upward. For example, two rows give
    // actionY = 26, so the rows sit at h - 78 and h - 52.
    partyActionsY = editorHeight() - 52 - actionY;
    for (int i = 0; i < keys.length; i++) {
      Button action = addContentButton(offsetsX[i], partyActionsY + offsetsY[i], widths[i], tr(keys[i]), actions[i]);
      // Matched by position in keys. Reordering keys or actions changes which button obeys the
      // six-slot maximum and the one-slot minimum.
      action.active = switch (i) {
        case 0 -> party.size() < 6;
        case 1 -> party.size() > 1;
        default -> true;
      };
    }
    for (int i = 0; i < party.size(); i++) {
      int index = i;
      // Slots start at y = 92 and are 28 apart. The drag row uses the same rectangle as the 20px
      // button, so hit testing matches what is drawn.
      int y = 92 + i * 28;
      partySlotButtons.add(addButton(x, y, width, slotText(i), button -> selectSlot(index)));
      dragRows.add(new DragRow(DragKind.PARTY, i, x, y, width, 20));
    }
  }

  private EditBox addField(int x, int y, int width, int maxLength, Component hint) {
    // Width never drops below 24, even when the caller's width is smaller or negative.
    EditBox field = DrmEditorUi.textField(font, x, y, Math.max(24, width), 18, hint);
    field.setMaxLength(maxLength);
    field.setHint(hint);
    return addRenderableWidget(field);
  }

  private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.button(x, y, width, 20, label, action));
  }

  private Button addSettingButton(int x, int y, int width, Component description, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, description, action));
  }

  private Button addValueButton(int x, int y, int width, String labelKey, Component value, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.settingRow(x, y, width, tr(labelKey), value, action));
  }

  /**
   * Read-only path field with a 24px find button at the right edge. The field leaves 30px for it.
   * Hovering shows the full value.
   */
  private Button addAssetField(int x, int y, int width, String labelKey, String value, Button.OnPress action) {
    int labelWidth = EditorSettingRowLayout.of(x, width).controlOffset();
    EditBox field = inlineField(x, y, labelWidth, width - labelWidth - 30, 512, labelKey, value);
    field.setEditable(false);
    field.moveCursorToStart(false);
    DrmEditorUi.addHoverRegion(roundHoverText, field, () -> tr(labelKey), () -> Component.literal(value));
    return addRenderableWidget(EditorControlUi.findButton(x + width - 24, y,
        tr(labelKey), action));
  }

  private Button addContentButton(int x, int y, int width, Component label, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, label, action));
  }

  private Button addToolbarButton(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, action));
  }

  private Button addSwitch(int x, int y, int width, Component label, BooleanSupplier value, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.switchButton(x, y, width, label, value, action));
  }

  private void selectSlot(int index) {
    // Writes pending level edits to the old slot before the selection moves. init() then rebuilds
    // every widget from the new state.
    syncSelectedSlot();
    selectedSlot = clamp(index, 0, party.size() - 1);
    preview.clear();
    init();
  }

  private void addSlot() {
    // Edits are synced even when the add is refused.
    syncSelectedSlot();
    if (!isTrainerBattle() || party.size() >= 6) return;
    party.add(CobbleTrainerData.PokemonSlot.defaults());
    selectedSlot = party.size() - 1;
    preview.clear();
    init();
  }

  private void openRandomPartyGenerator() {
    syncSelectedSlot();
    // saveActiveRound always leaves at least one round, so the clamp and get below cannot fail on
    // an empty list.
    saveActiveRound();
    if (minecraft == null) return;
    int roundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
    PartyGenerationProfile profile = rounds.get(roundIndex).partyGeneration();
    minecraft.setScreen(new RandomTrainerPartyScreen(this, List.copyOf(party), profile, (generated, savedProfile) -> {
      // A null or empty result keeps the current party. Results larger than six are cut to six.
      if (generated == null || generated.isEmpty()) return;
      party.clear();
      party.addAll(generated.stream().limit(6).toList());
      selectedSlot = 0;
      // The round list may have shrunk while the generator was open. In that case the profile is
      // not stored.
      if (roundIndex < rounds.size()) {
        rounds.set(roundIndex, rounds.get(roundIndex).withPartyGeneration(savedProfile));
      }
      // Writes the new party into the round at activeRoundIndex.
      saveActiveRound();
      preview.clear();
    }));
  }

  private void openBattleStrategyEditor() {
    syncSelectedSlot();
    saveActiveRound();
    if (minecraft == null || rounds.isEmpty()) return;
    int roundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
    net.pelrevel.cobblenpc.CobbleTrainerRound round = rounds.get(roundIndex);
    // The callback keeps the format of the round captured here. It reloads the round so the fields
    // show the edited party and skill.
    minecraft.setScreen(new BattleStrategyEditorScreen(this, round.party(), round.aiSkill(), round.trainerBrain(), (updatedParty, updatedAiSkill, value) -> {
      if (roundIndex >= rounds.size()) return;
      net.pelrevel.cobblenpc.CobbleTrainerRound updated = rounds.get(roundIndex)
          .withBattle(round.format(), updatedAiSkill, updatedParty)
          .withTrainerBrain(value);
      rounds.set(roundIndex, updated);
      // Re-reads the edited round into the screen fields.
      loadActiveRound(roundIndex);
      preview.clear();
    }));
  }

  private void addPresentationWidgets(TrainerBox box) {
    presentationPanel.build(new TrainerPresentationPanel.Ui() {
      @Override public Button button(int x, int y, int width, int height, Component label, Runnable action) {
        return addRenderableWidget(DrmEditorUi.button(x, y, width, height, label, b -> action.run()));
      }
      @Override public void toggle(int x, int y, int width, Component label, BooleanSupplier value, Runnable action) {
        addRenderableWidget(DrmEditorUi.compactSwitchButton(x, y, width, label, value, b -> action.run()));
      }
      @Override public void choice(int x, int y, int width, Component label, String value, List<EditorChoiceMenu.Option> options,
          Consumer<String> change) {
        EditorChoiceMenu.Option selected = options.stream().filter(option -> option.id().equals(value)).findFirst()
            .orElse(options.getFirst());
        addRenderableWidget(DrmEditorUi.choiceRow(x, y, width, 88, label, Component.literal(selected.label()),
            b -> EditorChoiceMenu.open(CobbleTrainerEditorScreen.this, font, options, value,
                editorWidth(), editorHeight(), renderScale(), change)));
      }
      @Override public void focus(DrmLabelList list, IntConsumer select) {
        list.bind(CobbleTrainerEditorScreen.this, widget -> CobbleTrainerEditorScreen.this.addRenderableWidget(widget),
            tr("screen.cobble_npc.mid_presentation.rules"), select);
      }
      @Override public void label(int x, int y, int width, String key) {
        inlineLabels.add(new InlineLabel(x, y, width, key));
      }
      @Override public void profile(int x, int y, int width, String value, Runnable select) {
        EditBox field = addField(x, y, width - 30, 512, tr("screen.cobble_npc.setting.presentation"));
        field.setValue(value);
        field.setEditable(false);
        addRenderableWidget(EditorControlUi.findButton(x + width - 24, y,
            tr("screen.cobble_npc.setting.presentation"),
            b -> openPicker(PickerMode.MID_PRESENTATION_PROFILE, x, y, -1)));
      }
      @Override public void heading(int x, int y, int width, String key) {
        sectionHeaders.add(new SectionHeader(x, y, width, key));
      }
      @Override public void divider(int x, int y, int height) {
        verticalDividers.add(new VerticalDivider(x, y, height));
      }
      @Override public void rebuild() { CobbleTrainerEditorScreen.this.init(); }
    }, trainerOptions.battlePresentations(), rounds.size(), box.x() + 18, box.y() + 84,
        box.width() - 36, box.height() - 102,
        value -> trainerOptions = trainerOptions.withBattlePresentations(value),
        () -> {}, () -> {
      syncTrainerFields();
      saveActiveRound();
      if (minecraft != null) minecraft.setScreen(new BattlePresentationEditorScreen(entityId, "create_during"));
    });
  }

  /**
   * Only "during" bindings record the selected rule and its config. Otherwise the rule stays -1
   * and the binding stays null.
   */
  private void requestPresentationBinding(String value, boolean during) {
    pendingPresentationPath = value;
    pendingPresentationRule = during ? presentationPanel.selected() : -1;
    pendingPresentationBinding = during ? presentationPanel.rule(trainerOptions.battlePresentations()) : null;
    DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:battle_presentation", value);
  }

  private BattleSoundEditorScreen.Draft battleSoundDraft() {
    // Holds the global sound plus one override per round, in round order.
    return new BattleSoundEditorScreen.Draft(
        trainerOptions.battleSound(),
        rounds.stream().map(net.pelrevel.cobblenpc.CobbleTrainerRound::battleSoundOverride).toList()
    );
  }

  private void applyBattleSounds(BattleSoundEditorScreen.Draft sounds) {
    trainerOptions = trainerOptions.withBattleSound(sounds.global());
    // Only the indices present in both lists are applied. Extra draft entries or extra rounds are
    // left as they are.
    for (int i = 0; i < Math.min(rounds.size(), sounds.rounds().size()); i++) {
      rounds.set(i, rounds.get(i).withBattleSoundOverride(sounds.rounds().get(i)));
    }
  }

  int soundFormOffsetX() {
    // Places the form 10px left of the box's x (12 - 22).
    return trainerBox().x() + 12 - 22;
  }

  /**
   * Rebuilds this screen's navigation for use by the sound editor. Each button's action goes
   * through leave so the sound editor can run its own exit step first.
   */
  void addSoundNavigation(Consumer<Button> register, Consumer<Runnable> leave) {
    Layout layout = layout();
    TrainerBox box = trainerBox();
    for (EditorCategory category : EditorCategory.values()) {
      int y = category == EditorCategory.POKEMON_PARTY ? 92 : 120;
      register.accept(DrmEditorUi.selectionButton(layout.categoryX() + 10, y, layout.categoryW() - 20, 20,
          category == EditorCategory.TRAINER
              ? tr("screen.cobble_npc.trainer.category.selected",
              tr("screen.cobble_npc.trainer.category." + category.key))
              : tr("screen.cobble_npc.trainer.category." + category.key),
          () -> category == EditorCategory.TRAINER,
          button -> leave.accept(() -> switchEditorCategory(category))));
    }
    // One extra tab after the trainer sections for the battle sound editor.
    int count = TrainerSection.values().length + 1;
    // Indexed by section ordinal, with the sound tab at count - 1. The array must hold at least
    // count entries.
    int[] tabWidths = trainerTabWidths(box);
    int x = box.x() + 12;
    for (TrainerSection section : TrainerSection.values()) {
      Component label = tr("screen.cobble_npc.trainer.category.section." + section.key);
      int w = tabWidths[section.ordinal()];
      // Section tabs always draw as unselected. Only the sound tab below draws as selected, and
      // pressing it does nothing.
      register.accept(DrmEditorUi.selectionButton(x, box.y() + 38, w, 20, label, () -> false,
          button -> leave.accept(() -> switchTrainerSection(section))));
      x += w + 6;
    }
    register.accept(DrmEditorUi.selectionButton(x, box.y() + 38, tabWidths[count - 1], 20,
        tr("screen.cobble_npc.battle_sound.open"), () -> true, button -> {}));
  }

  void renderSoundNavigation(GuiGraphics context) {
    Layout layout = layout();
    TrainerBox box = trainerBox();
    DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.title"),
        layout.categoryX() + 10, 74, -7488513);
    DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.trainer"),
        box.x() + 12, 74, -5767312);
    DrmEditorUi.verticalDivider(context, box.x() - 6, 64, editorHeight() - 100);
  }

  private void openBattleSoundEditor() {
    // Slot and trainer fields are synced before saveActiveRound so the round stores the latest
    // input.
    syncSelectedSlot();
    syncTrainerFields();
    saveActiveRound();
    if (minecraft == null) return;
    minecraft.setScreen(new BattleSoundEditorScreen(this, battleSoundDraft(), -1, this::applyBattleSounds));
  }

  private void openTrainerItemsEditor() {
    syncSelectedSlot();
    saveActiveRound();
    if (minecraft == null || rounds.isEmpty()) return;
    int roundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
    net.pelrevel.cobblenpc.CobbleTrainerRound round = rounds.get(roundIndex);
    minecraft.setScreen(new TrainerItemsEditorScreen(this, round.trainerItems(), round.trainerBrain(), (items, brain) -> {
      if (roundIndex >= rounds.size()) return;
      rounds.set(roundIndex, rounds.get(roundIndex).withTrainerItems(items).withTrainerBrain(brain));
      loadActiveRound(roundIndex);
      preview.clear();
    }));
  }

  private void openGeneralInventoryEditor() {
    syncTrainerFields();
    saveActiveRound();
    if (minecraft == null) return;
    // The general inventory belongs to the screen, not to a round. Its callback replaces it as a
    // whole.
    minecraft.setScreen(new TrainerGeneralInventoryScreen(this, generalInventory, value -> generalInventory = value));
  }

  private void removeSlot() {
    syncSelectedSlot();
    // At least one slot always remains. The selection then moves to the new last slot if needed:
    // removing index 2 of 3 selects index 1.
    if (!isTrainerBattle() || party.size() <= 1) return;
    party.remove(selectedSlot);
    selectedSlot = Math.min(selectedSlot, party.size() - 1);
    preview.clear();
    init();
  }

  private void syncSelectedSlot() {
    if (isPokemonBattle()) {
      syncLevel();
      syncAppearance();
      return;
    }
    if (party.isEmpty()) return;
    syncLevel();
    currentName();
  }

  private void syncLevel() {
    // Reads as level == null || (party.isEmpty() && !isPokemonBattle()). Pokemon battles pass even
    // with an empty party.
    if (level == null || party.isEmpty() && !isPokemonBattle()) return;
    CobbleTrainerData.PokemonSlot slot = selectedPokemon();
    // Text that does not parse keeps the slot's level. Values are clamped to 1..100, so "150"
    // becomes 100.
    int nextLevel = clamp(parseInt(level.getValue(), slot.level()), 1, 100);
    // Unchanged values skip the replace and the preview reset.
    if (nextLevel == slot.level()) return;
    replaceSelected(CobblePokemonSlotEditorModel.withLevel(slot, nextLevel));
    refreshPartyLevelLabels();
    preview.clear();
  }

  private void refreshPartyLevelLabels() {
    if (partySlotButtons.isEmpty()) return;
    if (isPokemonBattle()) {
      partySlotButtons.getFirst().setMessage(selfPokemonText());
      return;
    }
    int count = Math.min(party.size(), partySlotButtons.size());
    for (int i = 0; i < count; i++) partySlotButtons.get(i).setMessage(slotText(i));
  }

  private void syncAppearance() {
    if (!isPokemonBattle()) return;
    // Only the scale comes from the field. A value that does not parse keeps the current scale,
    // and the other appearance values are copied as they are.
    float scale = appearanceScale == null ? appearance.scale()
        : parseFloat(appearanceScale.getValue(), appearance.scale());
    appearance = new CobbleTrainerData.Appearance(appearance.enabled(), scale,
        appearance.pose(), appearance.animation(), appearance.shining());
  }

  /**
   * Always leaves at least one round, seeded for the current battle mode, then writes the screen's
   * state into the active round.
   */
  private void saveActiveRound() {
    if (rounds.isEmpty()) {
      rounds.add(isPokemonBattle()
          ? CobbleTrainerRound.forPokemon(selfPokemon, appearance, CobbleTrainerRound.RewardGroup.defaults())
          : CobbleTrainerRound.defaults());
    }
    activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
    CobbleTrainerRound current = rounds.get(activeRoundIndex);
    rounds.set(activeRoundIndex, isPokemonBattle()
        ? current.withPokemonPayload(selfPokemon, appearance)
        : current.withBattle(format, cachedAiSkill, List.copyOf(party)));
    // Both label lists get the old and the new round, so they can swap the entry in place.
    roundLabels.replaceChecked(current, rounds.get(activeRoundIndex));
    dialogueRoundLabels.replaceChecked(current, rounds.get(activeRoundIndex));
  }

    /**
     * Switches the editor to another round, clamping the index into range. A pokemon battle copies
     * the round's pokemon and appearance into the editor. Any other battle copies party, format
     * and AI skill instead.
     */
    private void loadActiveRound(int index) {
        // A trainer always has at least one round; an empty list is seeded with a default round of
        // the matching battle kind.
        if (rounds.isEmpty()) {
            rounds.add(isPokemonBattle() ? CobbleTrainerRound.forPokemon(selfPokemon, appearance, CobbleTrainerRound.RewardGroup.defaults()) : CobbleTrainerRound.defaults());
        }
        activeRoundIndex = clamp(index, 0, rounds.size() - 1);
        CobbleTrainerRound round = rounds.get(activeRoundIndex);
        if (isPokemonBattle()) {
            selfPokemon = round.pokemon();
            appearance = round.appearance();
        } else {
            party.clear();
            party.addAll(round.party());
            format = round.format();
            cachedAiSkill = round.aiSkill();
        }
        // The slot selection and preview belong to the previous round's party, so both are reset.
        selectedSlot = 0;
        preview.clear();
    }

    /**
     * Returns the active round, never null. It seeds a round when the list is empty and clamps the
     * index, so callers may use activeRoundIndex directly afterwards.
     */
    private CobbleTrainerRound advancedRound() {
        if (rounds.isEmpty()) {
            rounds.add(isPokemonBattle() ? CobbleTrainerRound.forPokemon(selfPokemon, appearance, CobbleTrainerRound.RewardGroup.defaults()) : CobbleTrainerRound.defaults());
        }
        activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
        return rounds.get(activeRoundIndex);
    }

    private CobbleTrainerRound.Condition selectedCondition() {
        List<CobbleTrainerRound.Condition> values = advancedRound().conditions().list();
        // With no conditions, a placeholder is returned and never stored. replaceSelectedCondition
        // ignores edits in that case.
        if (values.isEmpty()) {
            return new CobbleTrainerRound.Condition("tag", "has", "", "");
        }
        return values.get(clamp(selectedConditionIndex, 0, values.size() - 1));
    }

    private CobbleTrainerRound.Reward selectedReward() {
        List<CobbleTrainerRound.Reward> values = advancedRound().rewards().list();
        // With no rewards, a placeholder is returned and never stored. replaceSelectedReward
        // ignores edits in that case.
        if (values.isEmpty()) {
            return new CobbleTrainerRound.Reward("item", "give", "minecraft:stone", "1", 1.0F);
        }
        return values.get(clamp(selectedRewardIndex, 0, values.size() - 1));
    }

    private void setTriggerMode(String mode) {
        CobbleTrainerOptions.Trigger value = trainerOptions.trigger();
        trainerOptions = trainerOptions.withTrigger(new CobbleTrainerOptions.Trigger(
                mode,
                value.checkIntervalTicks(),
                value.requireLineOfSight(),
                value.visionDistance(),
                value.visionAngle(),
                value.radius(),
                value.lockMovementUntilBattle()
        ));
    }

    private void toggleRematch() {
        // Typed values are written back first, because init() rebuilds the widgets and would
        // otherwise lose unsaved edits.
        syncRoundFields();
        CobbleTrainerOptions.Rematch value = trainerOptions.rematch();
        trainerOptions = trainerOptions.withRematch(new CobbleTrainerOptions.Rematch(
                !value.enabled(),
                value.maxRematches(),
                value.startRound(),
                value.roundMode()
        ));
        init();
    }

    private void toggleConditionMode() {
        syncConditionFields();
        // Anything other than "and" toggles to "and".
        setConditionMode("and".equals(advancedRound().conditions().mode()) ? "or" : "and");
        init();
    }

    private void toggleRewardMode() {
        syncRewardFields();
        // Anything other than "all" toggles to "random"; "all" toggles to "all" only from another
        // mode.
        setRewardMode("all".equals(advancedRound().rewards().mode()) ? "random" : "all");
        init();
    }

    private void chooseConditionOp(int x, int y) {
        openPicker(PickerMode.CONDITION_OP, x, y, -1);
    }

    private void chooseRewardOp(int x, int y) {
        openPicker(PickerMode.REWARD_OP, x, y, -1);
    }

    private void setRoundMode(String mode) {
        CobbleTrainerOptions.Rematch value = trainerOptions.rematch();
        trainerOptions = trainerOptions.withRematch(new CobbleTrainerOptions.Rematch(
                value.enabled(),
                value.maxRematches(),
                value.startRound(),
                mode
        ));
    }

    private void setRoundAi(int next) {
        CobbleTrainerRound value = advancedRound();
        // Only the AI skill changes; format and party are kept.
        replaceAdvancedRound(value.withBattle(value.format(), next, value.party()));
    }

    private void setTrainerNameSource(String value) {
        // Any value other than "npc", case-insensitive, falls back to "profile".
        cachedNameSource = "npc".equalsIgnoreCase(value) ? "npc" : "profile";
    }

    private void setTrainerGimmickType(String value) {
        CobbleTrainerRound round = advancedRound();
        TrainerGimmick next = round.trainerGimmick().withType(value);
        // Switching type on an enabled gimmick swaps in that type's default key item when the
        // current one no longer fits.
        if (next.enabled() && !TrainerGimmickRules.keyItemMatchesType(next.type(), next.keyItem())) {
            next = next.withKeyItem(TrainerGimmickRules.defaultItemId(next.type()));
        }
        replaceAdvancedRound(round.withTrainerGimmick(next));
        ensureGeneralGimmickKey(next);
    }

    private void setTrainerGimmickItem(String value) {
        CobbleTrainerRound round = advancedRound();
        // An item that does not fit the current gimmick type is ignored without a status message.
        if (!TrainerGimmickRules.keyItemMatchesType(round.trainerGimmick().type(), value)) {
            return;
        }
        TrainerGimmick next = round.trainerGimmick().withKeyItem(value);
        replaceAdvancedRound(round.withTrainerGimmick(next));
        ensureGeneralGimmickKey(next);
    }

    private void ensureGeneralGimmickKey(TrainerGimmick gimmick) {
        // Adds the gimmick's key item to the general inventory at most once. It does nothing for a
        // disabled gimmick or a blank key item.
        if (gimmick == null || !gimmick.enabled() || gimmick.keyItem().isBlank() || generalInventory.contains(gimmick.keyItem())) {
            return;
        }
        List<TrainerGeneralItemStack> values = new ArrayList<>(generalInventory.items());
        // The general inventory is capped at 64 entries. When full, the key item is silently not
        // added.
        if (values.size() >= 64) {
            return;
        }
        values.add(new TrainerGeneralItemStack(gimmick.keyItem(), 1));
        generalInventory = new TrainerGeneralInventory(values);
    }

    private void toggleTrainerGimmickPresentation() {
        // Sync before the toggle so pending field edits survive the init() rebuild.
        syncTrainerFields();
        CobbleTrainerRound round = advancedRound();
        replaceAdvancedRound(round.withTrainerGimmick(round.trainerGimmick()
                .withShowInPresentation(!round.trainerGimmick().showInPresentation())));
        init();
    }

    private void setConditionMode(String mode) {
        CobbleTrainerRound value = advancedRound();
        replaceAdvancedRound(value.withConditions(new CobbleTrainerRound.ConditionGroup(mode, value.conditions().list())));
    }

    private void setConditionType(String nextType) {
        // Changing the type resets op, key and value to that type's defaults, since the old ones
        // may not apply.
        String type = CobbleTrainerRuleSchema.normalizeConditionType(nextType);
        replaceSelectedCondition(new CobbleTrainerRound.Condition(
                type,
                CobbleTrainerRuleSchema.conditionDefaultOp(type),
                CobbleTrainerRuleSchema.defaultConditionKey(type),
                CobbleTrainerRuleSchema.defaultConditionValue(type)
        ));
    }

    private void setConditionOp(String nextOp) {
        CobbleTrainerRound.Condition value = selectedCondition();
        String type = CobbleTrainerRuleSchema.normalizeConditionType(value.type());
        replaceSelectedCondition(new CobbleTrainerRound.Condition(
                type,
                CobbleTrainerRuleSchema.validConditionOp(type, nextOp),
                value.key(),
                value.value().isBlank() ? CobbleTrainerRuleSchema.defaultConditionValue(type) : value.value()
        ));
    }

    private void setConditionKey(String key) {
        CobbleTrainerRound.Condition value = selectedCondition();
        replaceSelectedCondition(new CobbleTrainerRound.Condition(value.type(), value.op(), key, value.value()));
    }

    private void replaceSelectedCondition(CobbleTrainerRound.Condition next) {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
        if (values.isEmpty()) {
            return;
        }
        // Re-clamped because the list may have shrunk since the index was chosen.
        selectedConditionIndex = clamp(selectedConditionIndex, 0, values.size() - 1);
        conditionLabels.replaceChecked(values.get(selectedConditionIndex), next);
        values.set(selectedConditionIndex, next);
        replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(), values)));
    }

    private void setRewardMode(String mode) {
        CobbleTrainerRound value = advancedRound();
        CobbleTrainerRound.RewardGroup group = value.rewards();
        replaceAdvancedRound(value.withRewards(new CobbleTrainerRound.RewardGroup(mode, group.grantPolicy(), group.list())));
    }

    private void setRewardPolicy(String policy) {
        CobbleTrainerRound value = advancedRound();
        CobbleTrainerRound.RewardGroup group = value.rewards();
        replaceAdvancedRound(value.withRewards(new CobbleTrainerRound.RewardGroup(group.mode(), policy, group.list())));
    }

    private void setRewardType(String nextType) {
        String type = CobbleTrainerRuleSchema.normalizeRewardType(nextType);
        // A round may hold only one dialogue after-action. Re-typing a reward that is already
        // dialogue is still allowed, because it replaces itself rather than adding a second.
        if ("dialogue".equals(type)
                && !"dialogue".equals(selectedReward().type())
                && advancedRound().afterActions().list().stream().anyMatch(value -> "dialogue".equals(value.type()))) {
            status = tr("message.cobble_npc.after_actions.one_dialogue").getString();
            return;
        }
        replaceSelectedReward(new CobbleTrainerRound.Reward(
                type,
                CobbleTrainerRuleSchema.rewardDefaultOp(type),
                CobbleTrainerRuleSchema.defaultRewardKey(type),
                CobbleTrainerRuleSchema.defaultRewardValue(type),
                selectedReward().chance(),
                "return_to_heal".equals(type) ? "loss" : selectedReward().when()
        ));
    }

    private void setRewardWhen(String when) {
        CobbleTrainerRound.Reward value = selectedReward();
        replaceSelectedReward(new CobbleTrainerRound.Reward(
                value.type(),
                value.op(),
                value.key(),
                value.value(),
                value.chance(),
                CobbleTrainerRuleSchema.normalizeAfterActionWhen(when),
                value.itemComponentsSnbt()
        ));
    }

    private void setRewardOp(String nextOp) {
        CobbleTrainerRound.Reward value = selectedReward();
        String type = CobbleTrainerRuleSchema.normalizeRewardType(value.type());
        replaceSelectedReward(new CobbleTrainerRound.Reward(
                type,
                CobbleTrainerRuleSchema.validRewardOp(type, nextOp),
                value.key(),
                value.value().isBlank() ? CobbleTrainerRuleSchema.defaultRewardValue(type) : value.value(),
                value.chance(),
                value.when(),
                value.itemComponentsSnbt()
        ));
    }

    private void setRewardKey(String key) {
        CobbleTrainerRound.Reward value = selectedReward();
        replaceSelectedReward(new CobbleTrainerRound.Reward(
                value.type(),
                value.op(),
                key,
                value.value(),
                value.chance(),
                value.when(),
                key.equals(value.key()) ? value.itemComponentsSnbt() : ""
        ));
    }

    private void replaceSelectedReward(CobbleTrainerRound.Reward next) {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
        if (values.isEmpty()) {
            return;
        }
        selectedRewardIndex = clamp(selectedRewardIndex, 0, values.size() - 1);
        rewardLabels.replaceChecked(values.get(selectedRewardIndex), next);
        values.set(selectedRewardIndex, next);
        replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(round.rewards().mode(), round.rewards().grantPolicy(), values)));
    }

    private void replaceAdvancedRound(CobbleTrainerRound round) {
        // Called for its side effect: it seeds a round when the list is empty and clamps
        // activeRoundIndex, so the get and set below stay in range.
        advancedRound();
        // Both label lists receive the round still in the slot together with its replacement, so
        // these calls must run before rounds.set overwrites it.
        roundLabels.replaceChecked(rounds.get(activeRoundIndex), round);
        dialogueRoundLabels.replaceChecked(rounds.get(activeRoundIndex), round);
        rounds.set(activeRoundIndex, round);
        // format and cachedAiSkill mirror the active round and are refreshed on every replacement.
        format = round.format();
        cachedAiSkill = round.aiSkill();
    }

    private void syncAdvancedFields() {
        syncTrainerFields();
    }

    /**
     * Writes text boxes back into the model, but only in the trainer category and only for the
     * active section. Dialogue and presentations have no boxes to read.
     */
    private void syncTrainerFields() {
        if (editorCategory != EditorCategory.TRAINER) {
            return;
        }
        switch (trainerSection) {
            case GENERAL -> currentName();
            case ENCOUNTER -> syncEncounterFields();
            case FEEDBACK -> syncDetectionFeedbackFields();
            case ROUNDS -> syncRoundFields();
            case CONDITIONS -> syncConditionFields();
            case REWARDS -> syncRewardFields();
            case DIALOGUE, PRESENTATIONS -> {
            }
        }
    }

    private void syncEncounterFields() {
        CobbleTrainerOptions.Trigger trigger = trainerOptions.trigger();
        CobbleTrainerOptions.Chase chase = trainerOptions.chase();
        CobbleTrainerOptions.BattlePositioning positioning = trainerOptions.positioning();
        CobbleTrainerOptions.Rematch rematch = trainerOptions.rematch();
        // Each fieldInt and fieldFloat falls back to the current value, so an unparsable box
        // leaves that setting as it was.
        trigger = new CobbleTrainerOptions.Trigger(
                trigger.mode(),
                fieldInt(triggerInterval, trigger.checkIntervalTicks()),
                trigger.requireLineOfSight(),
                fieldFloat(visionDistance, trigger.visionDistance()),
                fieldFloat(visionAngle, trigger.visionAngle()),
                fieldFloat(triggerRadius, trigger.radius()),
                trigger.lockMovementUntilBattle()
        );
        chase = new CobbleTrainerOptions.Chase(
                chase.enabled(),
                fieldInt(chaseWalkingSpeed, chase.walkingSpeed()),
                fieldFloat(chaseStopDistance, chase.stopDistance()),
                fieldFloat(chaseMaxDistance, chase.maxDistance()),
                fieldInt(chaseDuration, chase.durationTicks()),
                chase.returnHome()
        );
        positioning = new CobbleTrainerOptions.BattlePositioning(
                positioning.enabled(),
                fieldFloat(battlePlayerDistance, positioning.playerDistance()),
                positioning.mode(),
                fieldFloat(battleOffsetX, positioning.offsetX()),
                fieldFloat(battleOffsetY, positioning.offsetY()),
                fieldFloat(battleOffsetZ, positioning.offsetZ()),
                new CobbleTrainerOptions.PokemonSendout(
                        positioning.pokemonSendout().enabled(),
                        fieldFloat(pokemonSendoutX, positioning.pokemonSendout().offsetX()),
                        fieldFloat(pokemonSendoutY, positioning.pokemonSendout().offsetY()),
                        fieldFloat(pokemonSendoutZ, positioning.pokemonSendout().offsetZ())
                )
        );
        rematch = new CobbleTrainerOptions.Rematch(
                rematch.enabled(),
                fieldInt(rematchMax, rematch.maxRematches()),
                Math.max(0, fieldInt(rematchStartRound, rematch.startRound() + 1) - 1),
                rematch.roundMode()
        );
        // Rebuilds the full options, carrying over detection feedback, cooldown, availability,
        // battle config, sound and presentations unchanged.
        trainerOptions = new CobbleTrainerOptions(
                trigger,
                trainerOptions.detectionFeedback(),
                chase,
                positioning,
                new CobbleTrainerOptions.EncounterPolicy(
                        rematch,
                        trainerOptions.cooldown(),
                        trainerOptions.encounterPolicy().availability(),
                        trainerOptions.encounterPolicy().entityAfterUse(),
                        trainerOptions.encounterPolicy().requireVisibleNpc()
                ),
                trainerOptions.battleConfig(),
                trainerOptions.battleSound(),
                trainerOptions.battlePresentations()
        );
    }

    private void syncDetectionFeedbackFields() {
        CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
        CobbleTrainerOptions.MarkerAppearance marker = value.markerAppearance();
        marker = new CobbleTrainerOptions.MarkerAppearance(
                fieldText(detectionMarkerColor, marker.color()),
                fieldFloat(detectionMarkerScale, marker.scale()),
                fieldFloat(detectionMarkerYOffset, marker.yOffset()),
                marker.textShadow(),
                fieldFloat(detectionMarkerDistance, marker.maxDistance()),
                fieldInt(detectionMarkerHoldTicks, marker.holdTicks())
        );
        setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(
                value.markerEnabled(),
                fieldText(detectionMarkerText, value.markerText()),
                fieldInt(detectionReactionTicks, value.reactionTicks()),
                marker,
                value.soundEnabled(),
                value.sound(),
                fieldFloat(detectionSoundVolume, value.volume()),
                fieldFloat(detectionSoundPitch, value.pitch())
        ));
    }

    private void setDetectionFeedback(CobbleTrainerOptions.DetectionFeedback feedback) {
        trainerOptions = trainerOptions.withDetectionFeedback(feedback);
    }

    private void syncRoundFields() {
        CobbleTrainerRound round = advancedRound();
        replaceAdvancedRound(round.withStartDelay(fieldInt(roundStartDelay, round.startDelayTicks())));
        CobbleTrainerOptions.Rematch rematch = trainerOptions.rematch();
        rematch = new CobbleTrainerOptions.Rematch(
                rematch.enabled(),
                fieldInt(rematchMax, rematch.maxRematches()),
                Math.max(0, fieldInt(rematchStartRound, rematch.startRound() + 1) - 1),
                rematch.roundMode()
        );
        trainerOptions = trainerOptions.withRematch(rematch);
        trainerOptions = trainerOptions.withCooldown(new CobbleTrainerOptions.Cooldown(
                fieldInt(trainerCooldownTicks, trainerOptions.cooldown().ticks()),
                trainerOptions.cooldown().scope()
        ));
    }

    private void syncConditionFields() {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
        // The boxes are null until the conditions section has been built. In that case, or with no
        // conditions, nothing is read.
        if (values.isEmpty() || conditionKey == null) {
            return;
        }
        selectedConditionIndex = clamp(selectedConditionIndex, 0, values.size() - 1);
        CobbleTrainerRound.Condition current = values.get(selectedConditionIndex);
        // The type is normalized and the op checked against it, so stale or unknown values are
        // corrected on every sync.
        String type = CobbleTrainerRuleSchema.normalizeConditionType(current.type());
        String op = CobbleTrainerRuleSchema.validConditionOp(type, current.op());
        // Without a value box, the type's default value is stored rather than the previous one.
        String value = conditionValue == null ? CobbleTrainerRuleSchema.defaultConditionValue(type) : conditionValue.getValue();
        values.set(selectedConditionIndex, new CobbleTrainerRound.Condition(type, op, conditionKey.getValue(), value));
        conditionLabels.replaceChecked(current, values.get(selectedConditionIndex));
        replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(), values)));
    }

    private void syncRewardFields() {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
        // The reward boxes are null until the rewards section has been built. In that case, or
        // with no rewards, nothing is read.
        if (values.isEmpty() || rewardChance == null) {
            return;
        }
        selectedRewardIndex = clamp(selectedRewardIndex, 0, values.size() - 1);
        CobbleTrainerRound.Reward current = values.get(selectedRewardIndex);
        String type = CobbleTrainerRuleSchema.normalizeRewardType(current.type());
        String op = CobbleTrainerRuleSchema.validRewardOp(type, current.op());
        String value = rewardValue == null ? CobbleTrainerRuleSchema.defaultRewardValue(type) : rewardValue.getValue();
        // Without a key box, the existing key is kept.
        String key = rewardKey == null ? current.key() : rewardKey.getValue();
        // Item components are kept only while the key is unchanged. Typing a different key clears
        // them, matching setRewardKey.
        values.set(selectedRewardIndex, new CobbleTrainerRound.Reward(type, op, key, value, fieldFloat(rewardChance, current.chance()), current.when(), key.equals(current.key()) ? current.itemComponentsSnbt() : ""));
        rewardLabels.replaceChecked(current, values.get(selectedRewardIndex));
        replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(round.rewards().mode(), round.rewards().grantPolicy(), values)));
    }

    private void switchTrainerSection(TrainerSection tab) {
        // Edits are saved under the section being left, before trainerSection changes which boxes
        // syncTrainerFields reads.
        syncTrainerFields();
        trainerSection = tab;
        init();
    }

    /**
     * Syncs the open fields into the old round before switching, then resets rule selection and
     * scroll for the new one; choosing the current round does nothing.
     */
    private void selectMappedRound(int raw) {
        if (rounds.isEmpty()) rounds.add(CobbleTrainerRound.defaults());
        int next = clamp(raw, 0, rounds.size() - 1);
        if (next == activeRoundIndex) return;
        syncTrainerFields();
        activeRoundIndex = next;
        loadActiveRound(activeRoundIndex);
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        conditionListScroll = 0;
        rewardListScroll = 0;
        init();
    }

    private void switchEditorCategory(EditorCategory next) {
        // Evaluated before the category changes, so it reflects whether a round's party or Pokemon
        // was being edited at the moment of switching.
        boolean leavingRound = next == EditorCategory.TRAINER && editingRoundPayload();
        syncCurrentCategory();
        editorCategory = next;
        // Leaving a round payload lands back on the Rounds section with both round-edit flags
        // cleared, instead of reopening the round editor.
        if (leavingRound) {
            editingRoundParty = false;
            editingRoundPokemon = false;
            trainerSection = TrainerSection.ROUNDS;
        }
        if (next == EditorCategory.POKEMON_PARTY) loadActiveRound(activeRoundIndex);
        init();
    }

    /**
     * Which fields are written back depends on the category being left: trainer fields, or the
     * selected slot followed by the active round.
     */
    private void syncCurrentCategory() {
        if (editorCategory == EditorCategory.TRAINER) {
            syncTrainerFields();
        } else {
            syncSelectedSlot();
            saveActiveRound();
        }
    }

    private void moveAdvancedRound(int delta) {
        syncTrainerFields();
        // The upper bound is kept at 0 or more when there are no rounds; unlike other round
        // switches, rule list scroll is kept.
        activeRoundIndex = clamp(activeRoundIndex + delta, 0, Math.max(0, rounds.size() - 1));
        loadActiveRound(activeRoundIndex);
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        init();
    }

    private void addRound() {
        syncTrainerFields();
        // Field edits are synced before the 16-round cap is checked, so they are kept even when no
        // round is added.
        if (rounds.size() >= 16) return;
        CobbleTrainerRound base = advancedRound();
        // A Pokemon battle gets a singles round with AI skill 0, holding only the base round's
        // Pokemon and appearance; a trainer battle copies format, AI skill and party. Both start
        // with default conditions and rewards.
        rounds.add(isPokemonBattle()
                ? new CobbleTrainerRound("singles", 0, List.of(base.pokemon()), 0,
                CobbleTrainerRound.ConditionGroup.defaults(),
                CobbleTrainerRound.RewardGroup.defaults(),
                CobbleTrainerRound.RoundDialogue.defaults(), base.pokemon(), base.appearance(), null)
                : new CobbleTrainerRound(base.format(), base.aiSkill(), base.party(), 0,
                CobbleTrainerRound.ConditionGroup.defaults(),
                CobbleTrainerRound.RewardGroup.defaults()));
        activeRoundIndex = rounds.size() - 1;
        // Five round rows are visible, so scrolling to size minus five shows the new round last,
        // e.g. 7 rounds give scroll 2, showing indices 2 to 6.
        roundListScroll = Math.max(0, rounds.size() - 5);
        loadActiveRound(activeRoundIndex);
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        init();
    }

    private void duplicateRound() {
        syncTrainerFields();
        if (rounds.size() >= 16) return;
        int source = clamp(activeRoundIndex, 0, rounds.size() - 1);
        // Inserts the same round object right after its source, so the copy starts identical and
        // then becomes the active round.
        rounds.add(source + 1, rounds.get(source));
        activeRoundIndex = source + 1;
        // Keeps the copy as the bottom of five visible rows, e.g. source 6 gives active 7 and
        // scroll 3, showing rounds 3 to 7; the bound stays non-negative below five rounds.
        roundListScroll = clamp(activeRoundIndex - 4, 0, Math.max(0, rounds.size() - 5));
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        loadActiveRound(activeRoundIndex);
        init();
    }

    private void removeRound() {
        syncTrainerFields();
        // A single round is never removed, even when checked.
        if (rounds.size() <= 1) return;
        int removed = activeRoundIndex;
        // Removes the checked rounds, always keeping at least one.
        for (int i = rounds.size() - 1; i >= 0; i--) {
            if (roundLabels.checked(i) && rounds.size() > 1) rounds.remove(i);
        }
        roundLabels.clearChecks();
        // The old index is clamped to the shorter list, so it may now point at a different round,
        // e.g. removing the last of four rounds while it is active moves to index 2.
        activeRoundIndex = clamp(removed, 0, rounds.size() - 1);
        roundListScroll = clamp(roundListScroll, 0, Math.max(0, rounds.size() - 5));
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        loadActiveRound(activeRoundIndex);
        init();
    }

    private void editAdvancedRoundParty() {
        // Trainer battles edit the round's party, Pokemon battles edit its single Pokemon; the
        // forward index is cleared until the editor returns.
        roundPartyForwardIndex = -1;
        syncTrainerFields();
        loadActiveRound(activeRoundIndex);
        editingRoundParty = isTrainerBattle();
        editingRoundPokemon = isPokemonBattle();
        editorCategory = EditorCategory.POKEMON_PARTY;
        init();
    }

    private void returnFromRoundParty() {
        // The slot and round are saved before the flags are cleared, so the round being edited
        // receives the changes; its index is kept as the forward index.
        syncSelectedSlot();
        saveActiveRound();
        roundPartyForwardIndex = activeRoundIndex;
        editingRoundParty = false;
        editingRoundPokemon = false;
        editorCategory = EditorCategory.TRAINER;
        trainerSection = TrainerSection.ROUNDS;
        init();
    }

    private void addRule(boolean condition) {
        syncAdvancedFields();
        CobbleTrainerRound round = advancedRound();
        if (condition) {
            List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
            // Conditions and rewards are each capped at 32 per round; the list is copied, extended
            // and written back as a new group keeping its mode and grant policy.
            if (values.size() >= 32) return;
            values.add(new CobbleTrainerRound.Condition("tag", "has", "", "1"));
            selectedConditionIndex = values.size() - 1;
            // Scrolls so the new last row is visible, e.g. 10 rules with 4 visible rows give
            // scroll 6; at least one row is assumed while the viewport is still empty.
            conditionListScroll = Math.max(0, values.size() - Math.max(1, conditionViewport.visibleRows()));
            replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(), values)));
        } else {
            List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
            if (values.size() >= 32) return;
            values.add(new CobbleTrainerRound.Reward("item", "give", "minecraft:stone", "1", 1.0F));
            selectedRewardIndex = values.size() - 1;
            rewardListScroll = Math.max(0, values.size() - Math.max(1, rewardViewport.visibleRows()));
            replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(round.rewards().mode(), round.rewards().grantPolicy(), values)));
        }
        init();
    }

    private void removeRule(boolean condition) {
        syncAdvancedFields();
        CobbleTrainerRound round = advancedRound();
        if (condition) {
            List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
            if (values.isEmpty()) return;
            // Removes checked rules from the end so indices stay valid; an empty result clamps the
            // selection to 0.
            for (int i = values.size() - 1; i >= 0; i--) if (conditionLabels.checked(i)) values.remove(i);
            conditionLabels.clearChecks();
            selectedConditionIndex = clamp(selectedConditionIndex, 0, Math.max(0, values.size() - 1));
            replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(), values)));
        } else {
            List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
            if (values.isEmpty()) return;
            for (int i = values.size() - 1; i >= 0; i--) if (rewardLabels.checked(i)) values.remove(i);
            rewardLabels.clearChecks();
            selectedRewardIndex = clamp(selectedRewardIndex, 0, Math.max(0, values.size() - 1));
            replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(round.rewards().mode(), round.rewards().grantPolicy(), values)));
        }
        init();
    }

    /**
     * A null field means the widget isn't in the current layout, so the fallback is returned
     * unchanged.
     */
    private int fieldInt(EditBox field, int fallback) { return field == null ? fallback : parseInt(field.getValue(), fallback); }
    private float fieldFloat(EditBox field, float fallback) { return field == null ? fallback : parseFloat(field.getValue(), fallback); }
    private String fieldText(EditBox field, String fallback) { return field == null ? fallback : field.getValue(); }

    /**
     * All pending widget edits are written back before the snapshot; the party and round lists are
     * copied, so later edits don't change the returned data.
     */
    private CobbleTrainerData draftData() {
        syncAdvancedFields();
        syncAppearance();
        saveActiveRound();
        return new CobbleTrainerData(enabled, currentName(), cachedAiSkill, battleType, format, List.copyOf(party), selfPokemon, appearance,
                trainerOptions, List.copyOf(rounds), presentationProfile, cachedNameSource, generalInventory,
                trainerKey);
    }

    private boolean validateTrainerForSave() {
        // Checks run in order and stop at the first failure, which sets the status text and
        // rebuilds the screen before returning false.
        if (rounds.stream().anyMatch(round -> CobbleTrainerRuleSchema.hasIncompleteDrmReward(round.afterActions()))) {
            status = tr("message.cobble_npc.after_actions.incomplete_drm_quest").getString();
            init();
            return false;
        }
        if (rounds.stream().anyMatch(round -> CobbleTrainerRuleSchema.hasMultipleDialogues(round.afterActions()))) {
            status = tr("message.cobble_npc.after_actions.one_dialogue").getString();
            init();
            return false;
        }
        // Dialogue mappings must cover either no round or every round.
        int mapped = CobbleTrainerDialogueMappings.mappedCount(rounds);
        if (mapped > 0 && mapped < rounds.size()) {
            status = tr("screen.cobble_npc.trainer.dialogue.incomplete", mapped, rounds.size()).getString();
            if (saveAsOpen) {
                saveAsOpen = false;
            }
            trainerSection = TrainerSection.DIALOGUE;
            editorCategory = EditorCategory.TRAINER;
            init();
            return false;
        }
        return true;
    }

    private void load(CobbleTrainerData data) {
        // In trainer-only mode any non-trainer data is replaced by defaults, so the checks below
        // see the replacement's battle type.
        if (trainerOnly && !"trainer".equals(data.battleType())) data = CobbleTrainerData.defaults();
        roundPartyForwardIndex = -1;
        enabled = data.enabled();
        battleType = data.battleType();
        format = data.format();
        party.clear();
        party.addAll(data.party());
        // A trainer battle always starts with at least one party slot.
        if (party.isEmpty() && "trainer".equals(data.battleType())) {
            party.add(CobbleTrainerData.PokemonSlot.defaults());
        }
        selfPokemon = data.pokemon();
        appearance = data.appearance();
        trainerOptions = data.options();
        generalInventory = data.generalInventory();
        presentationProfile = data.presentationProfile();
        rounds.clear();
        rounds.addAll(data.rounds());
        // Older data without rounds gets one: a Pokemon battle wraps its Pokemon and appearance,
        // otherwise the legacy format, AI skill and party are converted.
        if (rounds.isEmpty()) rounds.add("pokemon".equals(data.battleType()) ? CobbleTrainerRound.forPokemon(data.pokemon(), data.appearance(), CobbleTrainerRound.RewardGroup.defaults()) : CobbleTrainerRound.fromLegacy(data.format(), data.aiSkill(), data.party()));
        loadActiveRound(0);
        activeRoundIndex = 0;
        roundListScroll = 0;
        dialogueRoundScroll = 0;
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        editingRoundParty = false;
        editingRoundPokemon = false;
        statsEditorOpen = false;
        editorCategory = EditorCategory.POKEMON_PARTY;
        trainerSection = TrainerSection.GENERAL;
        selectedSlot = 0;
        cachedName = data.name();
        cachedNameSource = data.trainerNameSource();
        trainerKey = data.trainerKey();
        if (isPokemonBattle()) cachedAiSkill = data.aiSkill();
        preview.clear();
    }

    private String currentName() {
        // A blank name field keeps the previous cached name.
        if (trainerName != null && !trainerName.getValue().isBlank()) {
            cachedName = trainerName.getValue().trim();
        }
        return cachedName;
    }

    /**
     * Outside a Pokemon battle this may add a default slot to an empty party and clamps
     * selectedSlot, so callers get a valid entry.
     */
    private CobbleTrainerData.PokemonSlot selectedPokemon() {
        if (isPokemonBattle()) {
            return selfPokemon;
        }
        if (party.isEmpty()) {
            party.add(CobbleTrainerData.PokemonSlot.defaults());
        }
        selectedSlot = clamp(selectedSlot, 0, party.size() - 1);
        return party.get(selectedSlot);
    }

    /**
     * Relies on selectedSlot already being clamped by selectedPokemon(); a stale index fails in
     * party.set.
     */
    private void replaceSelected(CobbleTrainerData.PokemonSlot slot) {
        if (isPokemonBattle()) {
            selfPokemon = slot;
        } else {
            party.set(selectedSlot, slot);
        }
    }

    private CobbleTrainerData.PokemonSlot editingPokemon() {
        return selectedPokemon();
    }

    private void replaceEditingPokemon(CobbleTrainerData.PokemonSlot slot) {
        replaceSelected(slot);
    }

    private void refreshButtonLabels() {
        CobbleTrainerData.PokemonSlot slot = selectedPokemon();
        // Buttons are null when absent from the current layout; enabled, shiny and shining get
        // fixed labels here rather than on/off text.
        if (enabledButton != null) enabledButton.setMessage(tr("screen.cobble_npc.trainer.enabled"));
        if (battleTypeButton != null) battleTypeButton.setMessage(battleTypeText());
        if (trainerNameSourceButton != null) trainerNameSourceButton.setMessage(trainerNameSourceText());
        if (formatButton != null) formatButton.setMessage(formatText());
        if (aiSkillButton != null) aiSkillButton.setMessage(aiSkillText());
        if (shinyButton != null) shinyButton.setMessage(tr("screen.cobble_npc.trainer.shiny"));
        if (speciesButton != null) speciesButton.setMessage(speciesText(slot));
        if (formButton != null) formButton.setMessage(valueText(slot.form()));
        if (aspectsButton != null) aspectsButton.setMessage(valueText(slot.aspects()));
        if (genderButton != null) genderButton.setMessage(genderText(slot));
        if (natureButton != null) natureButton.setMessage(PokemonInspectorData.natureName(slot.nature()));
        if (abilityButton != null) abilityButton.setMessage(PokemonInspectorData.abilityName(slot.ability()));
        if (pokeballButton != null) pokeballButton.setMessage(valueText(pokeballLabel(slot.pokeball())));
        if (heldItemButton != null) heldItemButton.setMessage(valueText(itemLabel(slot.heldItem())));
        if (battleMechanicsButton != null) battleMechanicsButton.setMessage(PokemonInspectorData.gimmickBadge(slot));
        if (appearanceEnabledButton != null) appearanceEnabledButton.setMessage(tr("screen.cobble_npc.trainer.appearance.enabled"));
        if (appearancePoseButton != null) appearancePoseButton.setMessage(appearancePoseText());
        if (appearanceAnimationButton != null) appearanceAnimationButton.setMessage(appearanceAnimationText());
        if (shiningButton != null) shiningButton.setMessage(tr("screen.cobble_npc.trainer.shining"));
        for (int i = 0; i < moveButtons.length; i++) if (moveButtons[i] != null) moveButtons[i].setMessage(moveText(slot, i));
    }

    private Component enabledText() { return tr(enabled ? "screen.cobble_npc.trainer.enabled.on" : "screen.cobble_npc.trainer.enabled.off"); }
    private Component battleTypeText() { return tr("screen.cobble_npc.trainer.type." + battleType); }
    private Component trainerNameSourceText() { return tr("screen.cobble_npc.trainer.name_source." + cachedNameSource); }
    private Component trainerGimmickTypeLabel(String value) { return tr("screen.cobble_npc.trainer.gimmick.type." + TrainerGimmick.normalizeType(value)); }
    private Component formatText() { return tr("screen.cobble_npc.trainer.format", tr("screen.cobble_npc.trainer.format." + format)); }
    private Component aiSkillText() { return tr("screen.cobble_npc.trainer.ai.value", cachedAiSkill); }
    private Component shinyText(CobbleTrainerData.PokemonSlot slot) { return tr(slot.shiny() ? "screen.cobble_npc.trainer.shiny.on" : "screen.cobble_npc.trainer.shiny.off"); }
    private Component shiningText() { return tr(appearance.shining() ? "screen.cobble_npc.trainer.shining.on" : "screen.cobble_npc.trainer.shining.off"); }
    private Component appearancePoseText() { return Component.literal(displayValue(appearance.pose())); }
    private Component appearanceAnimationText() { return Component.literal(displayValue(appearance.animation())); }

    private void refreshAppearanceOptions(CobbleTrainerData.PokemonSlot slot) {
        String key = slot.species() + "|" + slot.form() + "|" + slot.aspects() + "|"
                + slot.gender() + "|" + slot.shiny();
        // Pose and animation options are recomputed only when species, form, aspects, gender or
        // shiny change; appearance edits alone keep the cached lists.
        if (!key.equals(appearanceOptionCacheKey)) {
            appearanceOptionCacheKey = key;
            appearancePoseOptions = CobblePokemonModelOptions.poseOptions(npc, slot, appearance);
            appearanceAnimationOptions = CobblePokemonModelOptions.animationOptions(npc, slot, appearance);
        }
    }

    private Component speciesText(CobbleTrainerData.PokemonSlot slot) {
        CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(slot.species());
        String label = species == null ? shortSpecies(slot.species()) : species.display();
        return Component.literal(label);
    }

    private Component valueText(String value) {
        return Component.literal(displayValue(value));
    }

    private Component genderText(CobbleTrainerData.PokemonSlot slot) {
        return valueText(tr("screen.cobble_npc.trainer.gender." + slot.gender()).getString());
    }

    private Component moveText(CobbleTrainerData.PokemonSlot slot, int index) {
        // Move indexes past the slot's move count show the "none" text.
        String label = index < slot.moves().size()
                ? CobbleTrainerIndex.get().moveLabel(slot.moves().get(index))
                : tr("screen.cobble_npc.trainer.none").getString();
        return Component.literal(label);
    }

    private Component slotText(int index) {
        CobbleTrainerData.PokemonSlot slot = party.get(index);
        // The selected slot shows ">" in place of its 1-based number.
        String prefix = index == selectedSlot ? ">" : Integer.toString(index + 1);
        CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(slot.species());
        String label = species == null ? CobbleTrainerIndex.label(shortSpecies(slot.species())) : species.display();
        return tr("screen.cobble_npc.trainer.slot", prefix, label, slot.level());
    }

    private Component selfPokemonText() {
        CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(selfPokemon.species());
        String label = species == null ? CobbleTrainerIndex.label(shortSpecies(selfPokemon.species())) : species.display();
        return tr("screen.cobble_npc.trainer.self_slot", label, selfPokemon.level());
    }

    /**
     * Splits a comma list, trims it and drops blank tokens, e.g. "x, ,y" becomes label(x) + ", " +
     * label(y); blank or all-empty input shows the "none" text.
     */
    private String displayValue(String value) {
        if (value == null || value.isBlank()) return tr("screen.cobble_npc.trainer.none").getString();
        return List.of(value.split(",")).stream()
                .map(String::trim)
                .filter(token -> !token.isBlank())
                .map(CobbleTrainerIndex::label)
                .reduce((left, right) -> left + ", " + right)
                .orElse(tr("screen.cobble_npc.trainer.none").getString());
    }

    @Override
    public void tick() {
        super.tick(); preview.tick();
        // The box is set only when the registry label differs, so an unchanged label isn't
        // rewritten every tick.
        if (trainerIdentity != null) { String id = TrainerRegistryClient.label(trainerKey); if (!id.equals(trainerIdentity.getValue())) trainerIdentity.setValue(id); }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        double scale = renderScale();
        // Converts the mouse into editor space so hit tests line up with the scaled drawing below.
        int editorMouseX = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int editorMouseY = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1f);
        renderEditor(context, editorMouseX, editorMouseY, delta);
        // Drawn inside the scaled pose so the choice menu shares editor coordinates with the
        // widgets it opens from.
        EditorChoiceMenu.render(this, context);
        context.pose().popPose();
    }

    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        Layout layout = layout();
        DrmEditorUi.backdrop(context, screenWidth, screenHeight, -535817190);
        DrmEditorUi.mainPanel(context, 6, 6, screenWidth - 12, screenHeight - 12, -401138395);
        DrmEditorUi.topbarDivider(context, screenWidth);

        // Sits at the middle of the gap between the category and party columns. For example,
        // categoryX 10, categoryW 100 and partyX 130 put it at x 120. In the non-battle party view
        // it stops above the party action row; otherwise it runs to the bottom of the workspace.
        DrmEditorUi.verticalDivider(context, layout.categoryX() + layout.categoryW() + (layout.partyX() - layout.categoryX() - layout.categoryW()) / 2, 64, editorCategory == EditorCategory.POKEMON_PARTY && !isPokemonBattle() ? partyActionsY - 74 : screenHeight - 88);

        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.title"), layout.categoryX() + 10, 74, -7488513);
        if (editorCategory == EditorCategory.POKEMON_PARTY) {
            if (!isPokemonBattle()) {
                DrmEditorUi.horizontalDivider(context, layout.categoryX(), partyActionsY - 10, layout.partyX() + layout.partyW() - layout.categoryX());
            }
            drawWorkspaceDividers(context, layout, screenHeight);
            drawVerticalDividers(context);
            drawInlineLabels(context);
            DrmEditorUi.drawText(context, font, isPokemonBattle() ? tr("screen.cobble_npc.trainer.self_pokemon") : tr("screen.cobble_npc.trainer.party_round", activeRoundIndex + 1, rounds.size()), layout.partyX() + 10, 74, -7488513);
            if (isPokemonBattle()) {
                DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.advanced.round_indicator", activeRoundIndex + 1, rounds.size()), layout.partyX() + 10, 86, -5767312);
            }
            DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.preview"), layout.stageX() + 10, 74, -7488513);
            DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.pokemon_settings"), layout.inspectorX() + 12, 74, -7488513);

            drawInspector(context);
            drawPokemonPreview(context, layout);
        }
        if (editorCategory == EditorCategory.TRAINER) {
            drawTrainerCategory(context);
        }
        if (!status.isBlank()) labelRegions.draw(context, font, status, 20, screenHeight - 20, screenWidth - 40, 14, -11398);
        if (loadOpen || saveAsOpen) {
            // Backdrop widgets always get an off-screen mouse, so nothing behind the load or
            // save-as overlay looks hovered.
            for (AbstractWidget widget : loadBackdropWidgets) widget.render(context, -10_000, -10_000, delta);
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                // Starts a new label frame for the overlay layer before its labels are drawn.
                labelRegions.beginFrame();
                if (loadOpen) drawLoadOverlay(context, mouseX, mouseY);
                if (saveAsOpen) drawSaveAsOverlay(context);
                for (AbstractWidget widget : loadModalWidgets) widget.render(context, mouseX, mouseY, delta);
            } finally {
                EditorFlyoutUi.end(context);
            }
            // The load and save-as overlays are exclusive. Pickers, modals, the drag marker and
            // hover text are skipped while either is open.
            return;
        }
        boolean colorPickerOpen = markerColorPicker.isOpen();
        // Clears focus while the color picker is open, so a text box behind it does not keep
        // keyboard focus.
        if (colorPickerOpen) setFocused(null);
        boolean dialogueModal = dialoguePickerOpen;
        boolean statsModal = statsEditorOpen;
        boolean confirmationModal = confirmation.isOpen();
        // With any picker or modal open, the base widgets get a far off-screen mouse so none of
        // them shows hover state under the overlay.
        super.render(context, pickerMode != PickerMode.NONE || colorPickerOpen || dialogueModal || statsModal || confirmationModal
                ? -10_000 : mouseX,
                pickerMode != PickerMode.NONE || colorPickerOpen || dialogueModal || statsModal || confirmationModal
                        ? -10_000 : mouseY, delta);
        if (editorCategory == EditorCategory.TRAINER
                && (trainerSection == TrainerSection.CONDITIONS || trainerSection == TrainerSection.REWARDS)) {
            drawRoundSelectorSelection(context);
        }
        if (pickerMode == PickerMode.NONE && !colorPickerOpen && !dialogueModal && !statsModal && !confirmationModal) drawDragMarker(context);
        if (pickerMode != PickerMode.NONE) {
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                labelRegions.beginFrame();
                // While the filter flyout is open, the picker and its buttons get an off-screen
                // mouse so only the flyout reacts to hover.
                drawPicker(context, moveFilterOpen ? -10_000 : mouseX, moveFilterOpen ? -10_000 : mouseY);
                if (moveFilterOpen) pokemonFilters.render(context, mouseX, mouseY, delta);
                int pickerMouseX = moveFilterOpen ? -10_000 : mouseX;
                int pickerMouseY = moveFilterOpen ? -10_000 : mouseY;
                if (pickerSearch != null) pickerSearch.render(context, pickerMouseX, pickerMouseY, delta);
                if (pickerClose != null) pickerClose.render(context, pickerMouseX, pickerMouseY, delta);
                if (presentationJsonPicker()) {
                    for (Button path : presentationPathButtons) path.render(context, pickerMouseX, pickerMouseY, delta);
                }
                if (pickerApply != null) pickerApply.render(context, pickerMouseX, pickerMouseY, delta);
                if (pickerPrevious != null) pickerPrevious.render(context, pickerMouseX, pickerMouseY, delta);
                if (pickerNext != null) pickerNext.render(context, pickerMouseX, pickerMouseY, delta);
                if (moveFilterButton != null) moveFilterButton.render(context, pickerMouseX, pickerMouseY, delta);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        if (markerColorPicker.isOpen()) {
            setFocused(null);
            // Pending batched draws are submitted first, so they end up beneath the color picker
            // instead of over it.
            context.flush();
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                markerColorPicker.render(context, font, screenWidth, screenHeight, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        if (dialogueModal) {
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                labelRegions.beginFrame();
                drawDialoguePicker(context, mouseX, mouseY);
                if (jsonSearch != null) jsonSearch.render(context, mouseX, mouseY, delta);
                if (dialogueScopeButton != null) dialogueScopeButton.render(context, mouseX, mouseY, delta);
                if (dialogueClearButton != null) dialogueClearButton.render(context, mouseX, mouseY, delta);
                if (dialogueApplyButton != null) dialogueApplyButton.render(context, mouseX, mouseY, delta);
                if (dialogueCancelButton != null) dialogueCancelButton.render(context, mouseX, mouseY, delta);
                dialogueScopeFlyout.render(context, font, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        if (statsModal) {
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                drawStatsEditor(context);
                renderStatsEditorWidgets(context, mouseX, mouseY, delta);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        if (confirmationModal) {
            // Confirmations are drawn after every other modal so they sit on top.
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                confirmation.render(context, font, screenWidth, screenHeight, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        // The last argument is true whenever a choice menu, picker or modal covers the editor.
        DrmEditorUi.renderHover(roundHoverText, context, font, mouseX, mouseY, screenWidth, screenHeight,
                EditorChoiceMenu.active(this) || pickerMode != PickerMode.NONE || colorPickerOpen || dialogueModal || statsModal || confirmationModal);
    }

    private void drawTrainerCategory(GuiGraphics context) {
        TrainerBox box = trainerBox();
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.trainer"), box.x() + 14, box.y() + 16, -5767312);
        // The round number shown is 1-based. Index 0 of 3 rounds reads as round 1 of 3.
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.advanced.round_indicator", activeRoundIndex + 1, rounds.size()), box.x() + 190, box.y() + 16, -7488513);
        if (trainerSection == TrainerSection.CONDITIONS || trainerSection == TrainerSection.REWARDS) {
            drawRoundSelectorBar(context, box);
        }
        drawVerticalDividers(context);
        drawSectionHeaders(context);
        drawInlineLabels(context);
        switch (trainerSection) {
            case GENERAL -> {
                GeneralLayout layout = generalLayout(box);
                drawWrapped(context, tr("screen.cobble_npc.trainer.category.general_help"), layout.x(), layout.helpY(), layout.rowWidth(), 2, -5326907);
                drawDialogueLinkStatus(context, box);
            }
            case ENCOUNTER -> drawEncounterWarning(context, box);
            case FEEDBACK -> {
                if (detectionMarkerColor != null) {
                    CobbleTrainerOptions.MarkerAppearance fallback = trainerOptions.detectionFeedback().markerAppearance();
                    // Builds the swatch from the color typed in the box plus the stored scale,
                    // offset, shadow, distance and hold ticks, so it shows the edit before it is
                    // applied.
                    CobbleTrainerOptions.MarkerAppearance preview = new CobbleTrainerOptions.MarkerAppearance(detectionMarkerColor.getValue(), fallback.scale(), fallback.yOffset(), fallback.textShadow(), fallback.maxDistance(), fallback.holdTicks());
                    int swatchX = detectionMarkerColor.getX() + detectionMarkerColor.getWidth() + 6;
                    int swatchY = detectionMarkerColor.getY();
                    context.fill(swatchX, swatchY, swatchX + 18, swatchY + 18, preview.argbColor());
                    context.renderOutline(swatchX, swatchY, 18, 18, -9800055);
                }
                // In interaction trigger mode a different help text replaces the normal feedback
                // help.
                String helpKey = "interaction".equals(trainerOptions.trigger().mode()) ? "screen.cobble_npc.trainer.feedback.interaction_disabled" : "screen.cobble_npc.trainer.feedback.help";
                drawWrapped(context, tr(helpKey), box.x() + 18, box.y() + box.height() - 32, box.width() - 36, 2, -5326907);
            }
            case ROUNDS -> drawRoundRows(context);
            case DIALOGUE -> drawDialogueRoundMappings(context, box);
            case CONDITIONS -> {
                drawRuleHeadings(context, box, true);
                drawRuleRows(context, conditionRows, conditionViewport);
                drawEmptyRuleMessage(context, conditionViewport, true);
                CobbleTrainerRound.Condition condition = selectedCondition();
                CobbleTrainerRuleSchema.normalizeConditionType(condition.type());
            }
            case REWARDS -> {
                drawRuleHeadings(context, box, false);
                drawRuleRows(context, rewardRows, rewardViewport);
                drawEmptyRuleMessage(context, rewardViewport, false);
                CobbleTrainerRound.Reward reward = selectedReward();
                CobbleTrainerRuleSchema.normalizeRewardType(reward.type());
            }
            case PRESENTATIONS -> presentationPanel.render(context);
            default -> {
            }
        }
        drawDragMarker(context);
    }

    private void drawDialogueLinkStatus(GuiGraphics context, TrainerBox box) {
        GeneralLayout layout = generalLayout(box);
        String set = advancedRound().dialogue().beforeBattleSet();
        // A blank before-battle set counts as unmapped. A mapped set is shown with the path prefix
        // dialogue_sets/.
        Component active = set.isBlank()
                ? tr("screen.cobble_npc.trainer.dialogue.active_unmapped", activeRoundIndex + 1)
                : tr("screen.cobble_npc.trainer.dialogue.active_mapped", activeRoundIndex + 1, "dialogue_sets/" + set);
        labelRegions.draw(context, font, active, layout.x(), layout.statusY(), layout.rowWidth(), 12,
                set.isBlank() ? -5326907 : -7488513);
        // The mapped set only runs with the interaction trigger, so any other trigger mode adds a
        // warning line.
        if (!set.isBlank() && !"interaction".equals(trainerOptions.trigger().mode())) {
            labelRegions.draw(context, font, tr("screen.cobble_npc.trainer.dialogue.trigger_inactive"),
                    layout.x(), layout.statusY() + 14, layout.rowWidth(), 12,
                    -29556);
        }
    }

    private void drawDialogueRoundMappings(GuiGraphics context, TrainerBox box) {
        configureDialogueRoundLabels(box);
        // Drawn with an off-screen mouse, so the round labels show selection but no hover.
        dialogueRoundLabels.draw(context, font, activeRoundIndex, -10_000, -10_000);

        int width = box.width() - 36;
        // The list takes a third of the width, kept between 250 and 320. A width of 900 gives 300.
        // A width of 600 gives 200, raised to 250.
        int listW = Math.min(320, Math.max(250, width / 3));
        int detailX = box.x() + 18 + listW + 18;
        // The detail column fills the rest after an 18 px gap, up to 320. A width of 600 with a
        // 250 list leaves 332, which becomes 320.
        int detailW = Math.min(320, width - listW - 18);
        int y = box.y() + 244;
        List<DrmLabelDocument.Paragraph> paragraphs = new ArrayList<>();
        paragraphs.add(new DrmLabelDocument.Paragraph(
                tr("screen.cobble_npc.trainer.dialogue.summary",
                        CobbleTrainerDialogueMappings.mappedCount(rounds), rounds.size()),
                -11398));
        if (advancedRound().dialogue().mapped() && !"interaction".equals(trainerOptions.trigger().mode())) {
            paragraphs.add(new DrmLabelDocument.Paragraph(tr("screen.cobble_npc.trainer.dialogue.trigger_inactive"),
                    -29556));
        }
        // Height is held at 1 or more, so a short box never passes a zero or negative area.
        dialogueMappingHelp.content(font, detailX, y, detailW, Math.max(1, box.y() + box.height() - 22 - y), paragraphs);
        dialogueMappingHelp.draw(context, font);
    }

    private void drawEncounterWarning(GuiGraphics context, TrainerBox box) {
        CobbleTrainerOptions.Trigger trigger = trainerOptions.trigger();
        CobbleTrainerOptions.Chase chase = trainerOptions.chase();
        // No warning unless chase is enabled and the trigger is proximity-based rather than
        // interaction.
        if (!chase.enabled() || "interaction".equals(trigger.mode())) return;
        // Detection range is the vision distance in vision mode and the trigger radius in any
        // other mode. Both are read through fieldFloat with the edit box and the stored value.
        float detectionRange = "vision".equals(trigger.mode())
                ? fieldFloat(visionDistance, trigger.visionDistance())
                : fieldFloat(triggerRadius, trigger.radius());
        float chaseRange = fieldFloat(chaseMaxDistance, chase.maxDistance());
        // Warns only when the chase range is shorter than the detection range. For example, vision
        // 16 with chase 12 warns, and chase 16 does not.
        if (chaseRange >= detectionRange) return;
        drawWrapped(context, tr("screen.cobble_npc.trainer.advanced.chase_range_warning", chaseRange, detectionRange),
                box.x() + 18, box.y() + box.height() - 32, box.width() - 36, 2, -11398);
    }

    private void drawSectionHeaders(GuiGraphics context) {
        for (SectionHeader header : sectionHeaders) {
            DrmEditorUi.drawText(context, font, tr(header.key()), header.x(), header.y(), -5767312);
            // The rule starts 10 px after the header text, but never later than 8 px before the
            // header's right edge. Width 200 with 50 px of text gives lineX = x + 60 and a 140 px
            // rule.
            int lineX = header.x() + Math.min(header.width() - 8, font.width(tr(header.key())) + 10);
            DrmEditorUi.horizontalDivider(context, lineX, header.y() + 5, header.x() + header.width() - lineX);
        }
    }

    private void drawVerticalDividers(GuiGraphics context) {
        for (VerticalDivider divider : verticalDividers) {
            DrmEditorUi.thinVerticalDivider(context, divider.x(), divider.y(), divider.height());
        }
    }

    private void drawWorkspaceDividers(GuiGraphics context, Layout layout, int screenHeight) {
        int top = 64;
        int height = screenHeight - 88;
        DrmEditorUi.verticalDivider(context, layout.partyX() + layout.partyW() + (layout.stageX() - layout.partyX() - layout.partyW()) / 2, top, height);
        // This method has no mouse parameters, so the window cursor is turned into editor space:
        // divide by the GUI scale, then by the editor render scale.
        double mx = minecraft.mouseHandler.xpos() / minecraft.getWindow().getGuiScale() / renderScale();
        double my = minecraft.mouseHandler.ypos() / minecraft.getWindow().getGuiScale() / renderScale();
        // The resize bar is highlighted on hover only when normalLabelInput() allows it. The
        // dragging flag is passed on regardless.
        DrmEditorUi.resizeBar(context, layout.inspectorX() - 10, top, 8, height,
                normalLabelInput() && inside(mx, my, layout.inspectorX() - 10, top, 8, height), inspectorResizeDragging);
    }

    private void drawInlineLabels(GuiGraphics context) {
        for (InlineLabel label : inlineLabels) {
            // Width is held at 1 or more so a zero width still splits. With 3 lines and a line
            // height of 9, the block starts 9 px above label.y().
            List<FormattedCharSequence> lines = font.split(tr(label.key()), Math.max(1, label.width()));
            // Center the wrapped block vertically on the label's y.
            int y = label.y() - (lines.size() - 1) * font.lineHeight / 2;
            for (FormattedCharSequence line : lines) {
                DrmEditorUi.drawText(context, font, line, label.x(), y, -4668720);
                y += font.lineHeight;
            }
        }
    }

    private void pickerFiltersChanged() {
        // A filter change puts the scroll and page back to the first page of results and refreshes
        // the filter button label, since the old position may not exist in the new result set.
        pickerScroll = 0;
        pickerLabels.reset();
        pickerPageIndex = 0;
        invalidatePickerPage();
        if (moveFilterButton != null) moveFilterButton.setMessage(moveFilterText());
    }

    private boolean dialogueMappingInput() {
        // True only in the trainer category's dialogue section.
        return editorCategory == EditorCategory.TRAINER && trainerSection == TrainerSection.DIALOGUE;
    }

	// Label lists only take input while no popup, picker or flyout covers them.
	private boolean normalLabelInput() {
		return !confirmation.isOpen() && !statsEditorOpen && !dialoguePickerOpen && !markerColorPicker.isOpen()
				&& pickerMode == PickerMode.NONE && !loadOpen && !saveAsOpen;
	}

	private void selectDialogueRound(int index) {
		// The round must be loaded before init(), so the rebuilt fields show the newly selected
		// round.
		activeRoundIndex = clamp(index, 0, rounds.size() - 1);
		loadActiveRound(activeRoundIndex);
		init();
	}

	private Component roundSummary(CobbleTrainerRound round) {
		return tr("text.cobble_npc.trainer_round_summary",
				tr("screen.cobble_npc.battle_strategy.ai_tier." + round.trainerBrain().tuning().difficultyTier()),
				round.party().size(),
				tr("screen.cobble_npc.trainer.dialogue.round_badge", round.dialogue().mapped() ? "\u2713" : "\u2014"));
	}

	private void configureRoundLabels(TrainerBox box) {
		// The first callback copies pending field text into the active round before the list
		// changes. The second replaces every round, then re-clamps the active index because the
		// list may have shrunk, then reloads that round before rebuilding the widgets.
		roundLabels.editing("cobble.rounds", rounds, () -> {
			syncTrainerFields();
			saveActiveRound();
		}, values -> {
			rounds.clear();
			rounds.addAll(values);
			activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
			loadActiveRound(activeRoundIndex);
			init();
		}, 16);
		ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
		for (int i = 0; i < rounds.size(); i++) {
			CobbleTrainerRound round = rounds.get(i);
			// Java evaluates i + 1 before joining the string, so index 2 gives the prefix "3  "
			// and not "21  ". Labels are one-based while every index stays zero-based.
			entries.add(new DrmLabelList.Entry(Component.literal(i + 1 + "  ")
					.append(formatLabel(round.effectiveBattleConfig(trainerOptions.battleConfig()).rules()
					.effectiveFormat(round.format()))), roundSummary(round), ItemStack.EMPTY, true));
		}
		roundLabels.editChecks(rounds, () -> {
			syncTrainerFields();
			init();
		});
		roundLabels.entries(entries);
		// The list is a third of the inner width, clamped to 250..320. For example, a box 900 wide
		// gives 288 and a box 600 wide gives 250. The height is at least 36 even when the box is
		// short.
		roundLabels.bounds(font, box.x() + 18, roundLabelsY, Math.min(320, Math.max(250, (box.width() - 36) / 3)),
				Math.max(36, box.y() + box.height() - 24 - roundLabelsY));
		roundLabels.showSelection(activeRoundIndex);
		syncDragLabels(roundLabels, DragKind.ROUND);
	}

	// Replaces the drag targets of one kind with the rows the list currently shows.
	private void syncDragLabels(DrmLabelList labels, DragKind kind) {
		// Only rows of this kind are replaced, so drag targets from the other lists stay valid.
		// Rows scrolled out of view get no drag target.
		dragRows.removeIf(existing -> existing.kind() == kind);
		for (DrmLabelList.VisibleRow row : labels.visibleRows()) {
			dragRows.add(new DragRow(kind, row.index(), row.x(), row.y(), row.width(), row.height()));
		}
	}

	private void configureRuleLabels(boolean condition) {
		if (condition) {
			conditionLabels.editing("cobble.conditions", advancedRound().conditions().list(), this::syncTrainerFields,
					values -> {
				CobbleTrainerRound round = advancedRound();
				replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(),
						values)));
				init();
			}, 32);
		} else {
			rewardLabels.editing("cobble.after_actions", advancedRound().rewards().list(), this::syncTrainerFields,
					values -> {
				CobbleTrainerRound round = advancedRound();
				CobbleTrainerRound.RewardGroup group = new CobbleTrainerRound.RewardGroup(round.rewards().mode(),
						round.rewards().grantPolicy(), values);
				// A reward list with more than one dialogue action is rejected. Only the status
				// text is set and the round keeps its previous rewards, so the init() that follows
				// redraws the old list.
				if (CobbleTrainerRuleSchema.hasMultipleDialogues(group)) {
					status = tr("message.cobble_npc.after_actions.one_dialogue").getString();
					init();
					return;
				}
				replaceAdvancedRound(round.withRewards(group));
				init();
			}, 32);
		}
		ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
		int count = condition ? advancedRound().conditions().list().size() : advancedRound().rewards().list().size();
		for (int i = 0; i < count; i++) {
			String first;
			String second;
			if (condition) {
				CobbleTrainerRound.Condition value = advancedRound().conditions().list().get(i);
				first = i + 1 + "  " + ruleTypeLabel(value.type()).getString();
				second = ruleOpLabel(value.op()).getString() + "  " + displayValue(value.key());
			} else {
				CobbleTrainerRound.Reward value = advancedRound().rewards().list().get(i);
				first = i + 1 + "  " + ruleTypeLabel(value.type()).getString();
				second = afterActionWhenLabel(value.when()).getString();
				// A blank key adds nothing, so the row shows only its timing label.
				if (!value.key().isBlank()) {
					second = second + "  " + afterActionKeyLabel(value);
				}
			}
			entries.add(new DrmLabelList.Entry(Component.literal(first), Component.literal(second), ItemStack.EMPTY,
					true));
		}
		DrmLabelList labels = condition ? conditionLabels : rewardLabels;
		RuleListViewport viewport = condition ? conditionViewport : rewardViewport;
		labels.editChecks(condition ? advancedRound().conditions().list() : advancedRound().rewards().list(), () -> {
			syncTrainerFields();
			init();
		});
		labels.entries(entries);
		labels.bounds(font, viewport.x(), viewport.y(), viewport.width(), viewport.height());
		labels.showSelection(condition ? selectedConditionIndex : selectedRewardIndex);
		syncDragLabels(labels, condition ? DragKind.CONDITION : DragKind.REWARD);
	}

	private void configureDialogueRoundLabels(TrainerBox box) {
		ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
		for (int i = 0; i < rounds.size(); i++) {
			String set = rounds.get(i).dialogue().beforeBattleSet();
			entries.add(new DrmLabelList.Entry(tr("screen.cobble_npc.trainer.dialogue.round_label", i + 1),
					set.isBlank() ? tr("screen.cobble_npc.trainer.dialogue.unmapped")
					: Component.literal("dialogue_sets/" + set), ItemStack.EMPTY, true));
		}
		dialogueRoundLabels.editChecks(rounds, () -> {
			syncTrainerFields();
			init();
		});
		dialogueRoundLabels.entries(entries);
		int width = box.width() - 36;
		int listW = Math.min(320, Math.max(250, width / 3));
		// The height is kept at least 1, even when the box is shorter than the heading area.
		dialogueRoundLabels.bounds(font, box.x() + 18, box.y() + 104, listW, Math.max(1, box.height() - 126));
		dialogueRoundLabels.showSelection(activeRoundIndex);
	}

	private void configureJsonLabels(boolean dialogue) {
		EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
		DrmLabelList labels = dialogue ? dialogueLabels : jsonLabels;
		List<String> entries = dialogue ? filteredDialogueEntries() : filteredEntries();
		// Only the trainer file list marks entries ending in "/" as folders. The dialogue list
		// gets no icons.
		labels.fileIcons(dialogue ? null : index -> entries.get(index).endsWith("/"));
		labels.entries(entries.stream()
				.map(value -> DrmLabelList.Entry.text(dialogue ? "dialogue_sets/" + value
				: trainerFiles.label(value, trainerRoot()))).toList());
		// The trainer file list leaves room for the folder row above it.
		int shift = dialogue ? 0 : 24;
		labels.bounds(font, layout.listX(), layout.listY() + shift, layout.listWidth(), layout.listHeight() - shift);
	}

	private void configurePickerLabels() {
		PickerBox box = pickerBox();
		List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
		pickerLabels.fileIcons(presentationJsonPicker() ? (index -> entries.get(index).value().endsWith("/")) : null);
		pickerLabels.entries(entries.stream()
				.map(value -> new DrmLabelList.Entry(Component.literal(value.label()),
				Component.literal(value.detail()), value.icon(), true)).toList());
		if (presentationJsonPicker()) {
			EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			pickerLabels.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		} else {
			pickerLabels.bounds(font, box.x() + 14, pickerListY(box), box.width() - 28, pickerListHeight(box));
		}
	}

	private void drawRoundRows(GuiGraphics context) {
		// The list is reconfigured on every draw, so entries, bounds and drag rows follow any
		// change to the rounds or to the scroll position.
		configureRoundLabels(trainerBox());
		// Off-screen mouse position so no row is drawn hovered.
		roundLabels.draw(context, font, activeRoundIndex, -10000, -10000);
	}

	private void drawDragMarker(GuiGraphics context) {
		// The marker needs both an active drag and a drop index. If the target row is not
		// currently visible, nothing is drawn.
		if (dragKind != DragKind.NONE && dragDropIndex >= 0) {
			for (DragRow row : dragRows) {
				if (row.kind() == dragKind && row.index() == dragDropIndex) {
					// This is a 3-pixel strip from y-2 to y+1, drawn across the top edge of the
					// drop row.
					context.fill(row.x(), row.y() - 2, row.x() + row.width(), row.y() + 1, -5767312);
					return;
				}
			}
			return;
		}
	}

	private void drawAdvancedLabel(GuiGraphics context, EditBox field, String key) {
		if (field != null) {
			DrmEditorUi.drawText(context, font, tr(key), field.getX(), field.getY() - 13, -4668720);
		}
	}

	private void drawRuleHelp(GuiGraphics context, TrainerBox box, boolean condition) {
		String prefix = condition ? "condition" : "reward";
		int width = box.width() - 36;
		drawWrapped(context, tr("screen.cobble_npc.trainer.advanced." + prefix + "_types"), box.x() + 18, box.y() + 356,
				width, 2, -5326907);
		drawWrapped(context, tr("screen.cobble_npc.trainer.advanced." + prefix + "_help"), box.x() + 18, box.y() + 390,
				width, 3, -5326907);
	}

	private void drawRuleRows(GuiGraphics context, List<RuleRow> rows, RuleListViewport viewport) {
		// The section decides whether conditions or rewards are drawn. The list is configured
		// again before the draw so its entries match the round.
		boolean condition = trainerSection == TrainerSection.CONDITIONS;
		configureRuleLabels(condition);
		(condition ? conditionLabels : rewardLabels)
				.draw(context, font, condition ? selectedConditionIndex : selectedRewardIndex, -10000, -10000);
	}

	// Shows the item name for item rewards where the template can be built, else the raw key.
	private String afterActionKeyLabel(CobbleTrainerRound.Reward value) {
		// Objective rewards with a value show both parts, as "key / value".
		if ("drm_complete_objective".equals(value.type()) && !value.value().isBlank()) {
			return displayValue(value.key()) + " / " + displayValue(value.value());
		}
		// Building an item template needs a client level for registry access. Without one, the raw
		// key is shown.
		if (value.hasItemComponents() && minecraft != null && minecraft.level != null) {
			ItemStack item = rewardItemPreviews.computeIfAbsent(value, reward -> {
				try {
					return TrainerAfterActionItems.template(reward, minecraft.level.registryAccess());
				} catch (RuntimeException exception) {
					return ItemStack.EMPTY;
				}
			});
			return item.isEmpty() ? displayValue(value.key()) : item.getHoverName().getString();
		}
		return displayValue(value.key());
	}

	private void drawRuleHeadings(GuiGraphics context, TrainerBox box, boolean condition) {
		int x = box.x() + 18;
		int width = box.width() - 36;
		// The condition column is clamped to 180..250 and the reward column to 190..280. For an
		// inner width of 600, both come out at 200. The second heading starts 16 past the list.
		int listW = condition ? Math.min(250, Math.max(180, width / 3)) : Math.min(280, Math.max(190, width / 3));
		int y = box.y() + 130;
		DrmEditorUi.drawText(context, font,
				tr(condition ? "screen.cobble_npc.trainer.advanced.condition_list"
				: "screen.cobble_npc.trainer.advanced.reward_list"), x, y, -7488513);
		DrmEditorUi.drawText(context, font,
				tr(condition ? "screen.cobble_npc.trainer.advanced.selected_condition"
				: "screen.cobble_npc.trainer.advanced.selected_reward"), x + listW + 16, y, -7488513);
	}

	private void drawEmptyRuleMessage(GuiGraphics context, RuleListViewport viewport, boolean condition) {
		boolean empty = condition ? advancedRound().conditions().list().isEmpty()
				: advancedRound().rewards().list().isEmpty();
		// The message is skipped for a zero-height viewport such as EMPTY. The round number is
		// one-based.
		if (empty && viewport.height() > 0) {
			DrmEditorUi.drawText(context, font,
					tr(condition ? "screen.cobble_npc.trainer.advanced.no_conditions"
					: "screen.cobble_npc.trainer.advanced.no_rewards", activeRoundIndex + 1),
					viewport.x() + 8, viewport.y() + 30, -5326907);
		}
	}

	private void drawRoundSelectorBar(GuiGraphics context, TrainerBox box) {
		RoundSelectorLayout selector = roundSelectorLayout(box);
		DrmEditorUi.horizontalDivider(context, selector.x(), selector.y(), selector.width());
		DrmEditorUi.horizontalDivider(context, selector.x(), selector.y() + selector.height(), selector.width());
		CobbleTrainerRound round = advancedRound();
		labelRegions.draw(context, font,
				tr("screen.cobble_npc.trainer.round_status.editing", activeRoundIndex + 1, rounds.size()),
				selector.x() + 8, selector.y() + 2, selector.summaryWidth() - 14, 24, -4668720);
		labelRegions.draw(context, font,
				tr("screen.cobble_npc.trainer.round_status.details", round.conditions().list().size(),
				round.rewards().list().size(),
				tr(round.dialogue().mapped() ? "screen.cobble_npc.trainer.round_status.dialogue.set"
				: "screen.cobble_npc.trainer.round_status.dialogue.unset")), selector.x() + selector.summaryWidth(),
				selector.y() + 2, selector.width() - selector.summaryWidth() - 18, 24, -7488513);
	}

	private void drawRoundSelectorSelection(GuiGraphics context) {
		for (RoundSelectorButton button : roundSelectorButtons) {
			// Only the active round's button gets the outline, drawn 1 pixel outside its bounds.
			if (button.index() != activeRoundIndex) {
				continue;
			}
			context.renderOutline(button.x() - 1, button.y() - 1, button.width() + 2, button.height() + 2, -5767312);
			return;
		}
	}

	// Draws centred wrapped lines and returns the height used, at least one line.
	private int drawPreviewCaption(GuiGraphics context, Font font, Component text, int x, int y, int w, int color) {
		int top = y;
		// A width below 1 is raised to 1 before splitting. Each line advances 10 pixels, and empty
		// text still reserves one line. For example, three wrapped lines return 30.
		for (FormattedCharSequence line : font.split(text, Math.max(1, w))) {
			DrmEditorUi.drawText(context, font, line, x + (w - font.width(line)) / 2, y, color);
			y += 10;
		}
		return Math.max(10, y - top);
	}

	private void drawPokemonPreview(GuiGraphics context, Layout layout) {
		int left = layout.stageX() + 12;
		int top = 92;
		int right = layout.stageX() + layout.stageW() - 12;
		int bottom = editorHeight() - 72;
		DrmEditorUi.previewPanel(context, left, top, right - left, bottom - top, -1156573665);
		CobbleTrainerData.PokemonSlot slot = selectedPokemon();
		// A species missing from the index falls back to its shortened id.
		CobbleTrainerIndex.SpeciesEntry entry = CobbleTrainerIndex.get().species(slot.species());
		String name = entry == null ? shortSpecies(slot.species()) : entry.display();
		Component caption = tr("text.cobble_npc.pokemon_level", name, slot.level());
		Component rotate = tr("screen.cobble_npc.trainer.preview.rotate");
		int captionHeight = DrmLabelFlow.height(font, caption, right - left - 20)
				+ DrmLabelFlow.height(font, rotate, right - left - 20) + 8;
		// The captions are anchored to the panel bottom but never start less than 24 below its
		// top, so a tall caption overlaps the model instead of the header.
		int captionY = Math.max(top + 24, bottom - captionHeight);
		// The model area stops 4 pixels above the captions. When render reports failure, a centred
		// notice is drawn in its place.
		if (!preview.render(context, left + 8, top + 8, right - 8, captionY - 4, slot, 100, previewOrbit.yaw(),
				previewOrbit.pitch())) {
			DrmEditorUi.drawCenteredText(context, font, tr("screen.cobble_npc.trainer.preview.unavailable"),
					(left + right) / 2, (top + bottom) / 2, -5326907);
		}
		// The hint starts 4 pixels below however many lines the caption used.
		int next = captionY + drawPreviewCaption(context, font, caption, left + 10, captionY, right - left - 20, -1) + 4;
		drawPreviewCaption(context, font, rotate, left + 10, next, right - left - 20, -5326907);
	}

	private void drawPicker(GuiGraphics context, int mouseX, int mouseY) {
		if (presentationJsonPicker()) {
			drawPresentationPicker(context, mouseX, mouseY);
			return;
		}
		PickerBox box = pickerBox();
		EditorFlyoutUi.drawPanel(context, box.x(), box.y(), box.width(), box.height());
		labelRegions.draw(context, font, pickerTitle(), box.x() + 16, box.y() + 10, box.width() - 32, 14, -5767312);
		labelRegions.draw(context, font,
				tr("screen.cobble_npc.trainer.picker.current", displayValue(pickerCurrentValue())), box.x() + 16,
				box.y() + 27, box.width() - 32, 16, -7488513);
		configurePickerLabels();
		updatePickerPageButtons();
		// The selection stays -1 when no entry matches the current value, and the first match
		// wins.
		int selected = -1;
		List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (pickerSelected(entries.get(i).value())) {
				selected = i;
				break;
			}
		}
		pickerLabels.draw(context, font, selected, mouseX, mouseY);
	}

	private void drawPresentationPicker(GuiGraphics context, int mouseX, int mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
		EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
		DrmLabelFlow.draw(context, font, pickerTitle(), layout.titleX(), layout.titleY(), layout.width() - 40, -5767312);
		configurePickerLabels();
		// This keeps the selection on the last entry after the list shrinks, and at 0 when it is
		// empty.
		pickerJsonSelection = clamp(pickerJsonSelection, 0, Math.max(0, pickerEntries().size() - 1));
		pickerLabels.draw(context, font, pickerJsonSelection, mouseX, mouseY);
		if (pickerEntries().isEmpty()) {
			DrmLabelFlow.draw(context, font, tr("screen.cobble_npc.trainer.picker.empty"), layout.listX(),
					layout.listY() + 8, layout.listWidth(), -4668720);
		}
	}

    /**
     * Tells whether a picker option matches the value currently stored for the open picker. Modes
     * that don't use a Pokémon slot read from a defaults slot, so the selected Pokémon is never
     * consulted for them.
     */
    private boolean pickerSelected(String value) {
        var slot = pickerUsesPokemonSlot() ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        return switch (pickerMode) {
            case BATTLE_TYPE -> battleType.equals(value);
            case TRAINER_NAME_SOURCE -> cachedNameSource.equals(value);
            case FORMAT -> format.equals(value);
            case AI_SKILL -> Integer.toString(cachedAiSkill).equals(value);
            case SPECIES -> slot.species().equals(value);
            case FORM -> slot.form().equals(value);
            // Aspects are stored as one comma-separated string, so each part is trimmed and
            // compared on its own. An empty aspects string splits into a single empty entry, so
            // only an empty value can match.
            case ASPECT -> List.of(slot.aspects().split(","))
                    .stream().map(String::trim).anyMatch(value::equals);
            case GENDER -> slot.gender().equals(value);
            case NATURE -> slot.nature().equals(value);
            case ABILITY -> slot.ability().equals(value);
            // An out-of-range move slot counts as no match rather than throwing.
            case MOVE -> pickerMoveSlot >= 0 && pickerMoveSlot < slot.moves().size()
                    && slot.moves().get(pickerMoveSlot).equals(value);
            case POKEBALL -> slot.pokeball().equals(value);
            case HELD_ITEM -> slot.heldItem().equals(value);
            case TRIGGER_MODE -> trainerOptions.trigger().mode().equals(value);
            case ROUND_MODE -> trainerOptions.rematch().roundMode().equals(value);
            case ROUND_AI -> Integer.toString(advancedRound().aiSkill()).equals(value);
            case TRAINER_GIMMICK_TYPE -> advancedRound().trainerGimmick().type().equals(value);
            case TRAINER_GIMMICK_ITEM -> advancedRound().trainerGimmick().keyItem().equals(value);
            case CONDITION_MODE -> advancedRound().conditions().mode().equals(value);
            // The stored type is normalized before comparing, so a non-canonical spelling still
            // highlights its option. pickerCurrentValue returns the raw type instead.
            case CONDITION_TYPE -> CobbleTrainerRuleSchema.normalizeConditionType(selectedCondition().type()).equals(value);
            case CONDITION_OP -> selectedCondition().op().equals(value);
            case CONDITION_ITEM, CONDITION_SPECIES, CONDITION_ADVANCEMENT -> selectedCondition().key().equals(value);
            case REWARD_MODE -> advancedRound().rewards().mode().equals(value);
            case REWARD_POLICY -> advancedRound().rewards().grantPolicy().equals(value);
            case REWARD_TYPE -> CobbleTrainerRuleSchema.normalizeRewardType(selectedReward().type()).equals(value);
            case REWARD_WHEN -> selectedReward().when().equals(value);
            case REWARD_OP -> selectedReward().op().equals(value);
            case REWARD_ITEM, REWARD_SPECIES, REWARD_ADVANCEMENT, REWARD_CURRENCY -> selectedReward().key().equals(value);
            case PRESENTATION_PROFILE -> presentationProfile.equals(value);
            case MID_PRESENTATION_PROFILE -> presentationPanel.rule(trainerOptions.battlePresentations()).profile().equals(value);
            case DETECTION_SOUND -> trainerOptions.detectionFeedback().sound().equals(value);
            case APPEARANCE_POSE -> appearance.pose().equals(value);
            case APPEARANCE_ANIMATION -> appearance.animation().equals(value);
            // Covers NONE and any mode without a stored value, so nothing shows as selected.
            default -> false;
        };
    }

    /**
     * Returns the stored value for the open picker as a string. It returns the raw field, so
     * ASPECT gives the whole comma list and the type modes are not normalized.
     */
    private String pickerCurrentValue() {
        var slot = pickerUsesPokemonSlot() ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        return switch (pickerMode) {
            case BATTLE_TYPE -> battleType;
            case TRAINER_NAME_SOURCE -> cachedNameSource;
            case FORMAT -> format;
            case AI_SKILL -> Integer.toString(cachedAiSkill);
            case SPECIES -> slot.species();
            case FORM -> slot.form();
            case ASPECT -> slot.aspects();
            case GENDER -> slot.gender();
            case NATURE -> slot.nature();
            case ABILITY -> slot.ability();
            // Same bounds check as pickerSelected. A missing move slot yields an empty string.
            case MOVE -> pickerMoveSlot >= 0 && pickerMoveSlot < slot.moves().size()
                    ? slot.moves().get(pickerMoveSlot) : "";
            case POKEBALL -> slot.pokeball();
            case HELD_ITEM -> slot.heldItem();
            case TRIGGER_MODE -> trainerOptions.trigger().mode();
            case ROUND_MODE -> trainerOptions.rematch().roundMode();
            case ROUND_AI -> Integer.toString(advancedRound().aiSkill());
            case TRAINER_GIMMICK_TYPE -> advancedRound().trainerGimmick().type();
            case TRAINER_GIMMICK_ITEM -> advancedRound().trainerGimmick().keyItem();
            case CONDITION_MODE -> advancedRound().conditions().mode();
            case CONDITION_TYPE -> selectedCondition().type();
            case CONDITION_OP -> selectedCondition().op();
            case CONDITION_ITEM, CONDITION_SPECIES, CONDITION_ADVANCEMENT -> selectedCondition().key();
            case REWARD_MODE -> advancedRound().rewards().mode();
            case REWARD_POLICY -> advancedRound().rewards().grantPolicy();
            case REWARD_TYPE -> selectedReward().type();
            case REWARD_WHEN -> selectedReward().when();
            case REWARD_OP -> selectedReward().op();
            case REWARD_ITEM, REWARD_SPECIES, REWARD_ADVANCEMENT, REWARD_CURRENCY -> selectedReward().key();
            case PRESENTATION_PROFILE -> presentationProfile;
            case MID_PRESENTATION_PROFILE -> presentationPanel.rule(trainerOptions.battlePresentations()).profile();
            case DETECTION_SOUND -> trainerOptions.detectionFeedback().sound();
            case APPEARANCE_POSE -> appearance.pose();
            case APPEARANCE_ANIMATION -> appearance.animation();
            default -> "";
        };
    }

    private void drawLoadOverlay(GuiGraphics context, int mouseX, int mouseY) {
        var layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        // The title depends on whether a single Pokémon or a whole trainer is being loaded.
        labelRegions.draw(
                context,
                font,
                tr(loadJsonKind.equals("cobble_npc:pokemon_itself")
                        ? "screen.cobble_npc.trainer.load_title.pokemon"
                        : "screen.cobble_npc.trainer.load_title.trainer"),
                layout.titleX(),
                layout.titleY(),
                layout.width() - 40,
                22,
                0xFFFFFFFF
        );
        // The shared label list is configured with false here and true in the dialogue picker,
        // each frame, before it is drawn.
        configureJsonLabels(false);
        jsonLabels.draw(context, font, selectedJson, mouseX, mouseY);
    }

    private void drawDialoguePicker(GuiGraphics context, int mouseX, int mouseY) {
        var layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        labelRegions.draw(context, font, tr("screen.cobble_npc.trainer.dialogue.picker_title"), layout.titleX(),
                layout.titleY(), layout.width() - 40, 22, 0xFFFFFFFF);
        configureJsonLabels(true);
        dialogueLabels.draw(context, font, selectedDialogue, mouseX, mouseY);
    }

    private void drawSaveAsOverlay(GuiGraphics context) {
        DrmSaveAsUi.draw(context, font, editorWidth(), editorHeight(),
                tr(isPokemonBattle()
                        ? "screen.cobble_npc.trainer.save_as_title.pokemon"
                        : "screen.cobble_npc.trainer.save_as_title.trainer"),
                tr("screen.cobble_npc.trainer.json_folder", jsonFolderForBattleType()));
    }

    /**
     * Three columns: IV fields, EV fields and before/after results. Width 480 gives (480 - 36 -
     * 48) / 3 = 132 px per column.
     */
    private void drawStatsEditor(GuiGraphics context) {
        StatsBox box = statsBox();
        EditorFlyoutUi.drawPanel(context, box.x(), box.y(), box.width(), box.height());
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.stats.title"),
                box.x() + 18, box.y() + 16, 0xFFFFFFFF);
        int gap = 24;
        int columnWidth = (box.width() - 18 * 2 - gap * 2) / 3;
        int leftX = box.x() + 18;
        int rightX = leftX + columnWidth + gap;
        int fieldY = box.y() + 100;
        // Dividers sit in the middle of each gap and run from under the title to past the sixth
        // row (fieldY + 6 * 24).
        DrmEditorUi.thinVerticalDivider(context, rightX - gap / 2, box.y() + 38,
                fieldY + 24 * 6 - box.y() - 38);
        DrmEditorUi.thinVerticalDivider(context, rightX + columnWidth + gap / 2, box.y() + 38,
                fieldY + 24 * 6 - box.y() - 38);
        DrmEditorUi.horizontalDivider(context, leftX, fieldY - 10, columnWidth);
        DrmEditorUi.horizontalDivider(context, rightX, fieldY - 10, columnWidth);
        for (int i = 0; i < STAT_KEYS.length; i++) {
            // Rows are 24 px apart. Labels are drawn 6 px above this y, at the row top.
            int y = fieldY + i * 24 + 6;
            DrmEditorUi.drawRowLabel(context, font, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]),
                    leftX, y - 6, statsLabelWidth(), 18, 0xFFB8C2D0);
            DrmEditorUi.drawRowLabel(context, font, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]),
                    rightX, y - 6, statsLabelWidth(), 18, 0xFFB8C2D0);
            // Red outlines appear only in custom mode, for a value outside 0..31 (IV) or 0..252
            // (EV). Fields are null-checked because they may not exist yet.
            if (statsIvCustom && !statInRange(statsIvDraft[i], 31) && statsIvFields[i] != null) {
                context.renderOutline(statsIvFields[i].getX() - 1, statsIvFields[i].getY() - 1,
                        statsIvFields[i].getWidth() + 2, statsIvFields[i].getHeight() + 2, 0xFFFF6060);
            }
            if (statsEvCustom && !statInRange(statsEvDraft[i], 252) && statsEvFields[i] != null) {
                context.renderOutline(statsEvFields[i].getX() - 1, statsEvFields[i].getY() - 1,
                        statsEvFields[i].getWidth() + 2, statsEvFields[i].getHeight() + 2, 0xFFFF6060);
            }
        }
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.stats.iv.range"),
                leftX, box.y() + box.height() - 54, 0xFFAEB7C5);
        // A negative total is shown as a dash for both the total and the remainder. Otherwise the
        // remainder is 510 - total: 252 + 252 + 4 = 508 leaves 2.
        int evTotal = statsEvTotal();
        // The budget turns red only in custom EV mode, when the total is negative or over 510.
        int totalColor = statsEvCustom && (evTotal < 0 || evTotal > 510) ? 0xFFFF6060 : 0xFFA7FF70;
        labelRegions.draw(context, font,
                PokemonInspectorData.tr("ev_budget",
                        evTotal < 0 ? "—" : Integer.toString(evTotal),
                        evTotal < 0 ? "—" : Integer.toString(510 - evTotal)),
                rightX, box.y() + box.height() - 54, columnWidth, 18, totalColor);
        drawStatsResults(context, box, columnWidth, rightX + columnWidth + gap, fieldY);
        if (!statsDraftValid()) {
            DrmEditorUi.drawCenteredText(context, font, tr("screen.cobble_npc.trainer.stats.invalid"),
                    box.x() + box.width() / 2, box.y() + box.height() - 44, 0xFFFF7878);
        }
    }

    /**
     * Before is the unedited slot. After is computed only from a valid draft, using random IVs and
     * default EVs for whichever side is not custom.
     */
    private void drawStatsResults(GuiGraphics context, StatsBox box, int columnWidth, int resultX, int fieldY) {
        DrmEditorUi.drawText(context, font, PokemonInspectorData.tr("before_after"),
                resultX, box.y() + 72, 0xFF8DBBFF);
        DrmEditorUi.horizontalDivider(context, resultX, fieldY - 10, columnWidth);
        PokemonInspectorData.Snapshot before = statsOriginalSlot == null
                ? null : inspectorData.stats(statsOriginalSlot);
        PokemonInspectorData.Snapshot after = null;
        if (statsDraftValid()) {
            var ivs = statsIvCustom
                    ? CobbleTrainerData.IndividualValues.custom(statDraftValue(statsIvDraft, 0),
                    statDraftValue(statsIvDraft, 1), statDraftValue(statsIvDraft, 2),
                    statDraftValue(statsIvDraft, 3), statDraftValue(statsIvDraft, 4),
                    statDraftValue(statsIvDraft, 5))
                    : CobbleTrainerData.IndividualValues.random();
            var evs = statsEvCustom
                    ? CobbleTrainerData.EffortValues.custom(statDraftValue(statsEvDraft, 0),
                    statDraftValue(statsEvDraft, 1), statDraftValue(statsEvDraft, 2),
                    statDraftValue(statsEvDraft, 3), statDraftValue(statsEvDraft, 4),
                    statDraftValue(statsEvDraft, 5))
                    : CobbleTrainerData.EffortValues.defaults();
            // The preview is built from a copy of the edited Pokémon carrying the draft IVs/EVs.
            after = inspectorData.stats(CobblePokemonSlotEditorModel.withStats(editingPokemon(), ivs, evs));
        }
        for (int i = 0; i < 6; i++) {
            String text = "—";
            int color = 0xFFFFFFFF;
            if (after != null) {
                var next = after.values().get(i);
                // Without an original slot the row shows only the new value. With no valid draft
                // it stays a white dash.
                text = (before == null ? "" : before.values().get(i).display() + " → ") + next.display();
                // A numeric delta is shown only when both values are exact. It compares mins, so
                // 150 → 154 shows "(+4)" in green and a drop shows in orange.
                if (before != null && before.values().get(i).exact() && next.exact()) {
                    int delta = next.min() - before.values().get(i).min();
                    if (delta != 0) {
                        text += " (" + (delta > 0 ? "+" : "") + delta + ")";
                        color = delta > 0 ? 0xFFA7FF70 : 0xFFFFB07A;
                    }
                }
            }
            labelRegions.draw(context, font, Component.literal(text),
                    resultX, fieldY + i * 24, columnWidth, 18, color);
        }
        var paragraphs = new ArrayList<DrmLabelDocument.Paragraph>();
        // The first value is the hp row. Its parity is reported only when HP is exact.
        if (after != null && after.values().getFirst().exact()) {
            paragraphs.add(new DrmLabelDocument.Paragraph(PokemonInspectorData.tr("hp_parity",
                    after.values().getFirst().display(),
                    PokemonInspectorData.tr(after.values().getFirst().min() % 2 == 0 ? "even" : "odd")),
                    0xFFA7FF70));
        }
        // The help line always follows, as an "unavailable" note when no preview could be built.
        paragraphs.add(new DrmLabelDocument.Paragraph(
                PokemonInspectorData.tr(after == null ? "unavailable" : "preview_help"), 0xFFB8C2D0));
        statsPreviewHelp.content(font, box.x() + 18, fieldY + 150, box.width() - 36, 58, paragraphs);
        statsPreviewHelp.draw(context, font);
    }

    /**
     * Every widget is null-checked because the stats widgets may not have been created.
     */
    private void renderStatsEditorWidgets(GuiGraphics context, int mouseX, int mouseY, float delta) {
        for (EditBox field : statsIvFields) {
            if (field != null) field.render(context, mouseX, mouseY, delta);
        }
        for (EditBox field : statsEvFields) {
            if (field != null) field.render(context, mouseX, mouseY, delta);
        }
        Button[] buttons = {
                statsIvModeButton, statsEvModeButton, statsIvZeroButton, statsIvMaxButton,
                statsEvClearButton, statsApplyButton, statsCancelButton
        };
        for (Button button : buttons) {
            if (button != null) button.render(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Inclusive range 0..max. A negative result from strictStatValue, as for unreadable text,
     * fails the check.
     */
    private static boolean statInRange(String value, int max) {
        int parsed = strictStatValue(value);
        return parsed >= 0 && parsed <= max;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The choice menu is tested before coordinates are scaled, so it receives raw window
        // coordinates.
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) {
            return true;
        }
        // Every hit test below works in editor space, so window coordinates are divided by the
        // render scale once here.
        double scaledMouseX = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double scaledMouseY = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        // An open confirmation is modal: it takes every click and nothing underneath reacts.
        if (confirmation.isOpen()) {
            return confirmation.mouseClicked(scaledMouseX, scaledMouseY, button, editorWidth(), editorHeight());
        }
        if (normalLabelInput() && editorCategory == EditorCategory.POKEMON_PARTY && button == 0) {
            Layout layout = layout();
            // The resize handle is an 8-wide strip ending 2 units left of the inspector column.
            // The grab offset is kept so the column edge does not jump to the pointer on the first
            // drag.
            if (inside(scaledMouseX, scaledMouseY, layout.inspectorX() - 10, 64, 8, editorHeight() - 88)) {
                inspectorResizeDragging = true;
                inspectorResizeOffset = scaledMouseX - layout.inspectorX();
                return true;
            }
            if (inspectorDetails.click(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
        }
        // The overlays are tested in a fixed order and each one returns. A click reaches only the
        // first open overlay in this list and never the editor behind it.
        if (statsEditorOpen) {
            return handleStatsEditorClick(scaledMouseX, scaledMouseY, button);
        }
        if (dialoguePickerOpen) {
            return handleDialoguePickerClick(scaledMouseX, scaledMouseY, button);
        }
        if (markerColorPicker.isOpen()) {
            return markerColorPicker.mouseClicked(scaledMouseX, scaledMouseY, button, editorWidth(), editorHeight());
        }
        if (pickerMode != PickerMode.NONE) {
            return handlePickerClick(scaledMouseX, scaledMouseY, button);
        }
        if (loadOpen) {
            // The label geometry is rebuilt before hit testing so clicks match what the load list
            // currently shows.
            configureJsonLabels(false);
            if (labelRegions.click(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
            if (jsonLabels.click(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
            int selected = jsonLabels.at(scaledMouseX, scaledMouseY);
            if (button == 0 && selected >= 0) {
                selectTrainerFile(selected);
                return true;
            }
            return super.mouseClicked(scaledMouseX, scaledMouseY, button);
        }
        if (normalLabelInput() && (labelRegions.click(scaledMouseX, scaledMouseY, button)
                || dialogueMappingInput() && dialogueMappingHelp.click(scaledMouseX, scaledMouseY, button))) {
            return true;
        }
        if (!loadOpen && !saveAsOpen && editorCategory == EditorCategory.POKEMON_PARTY) {
            Layout layout = layout();
            // Over the preview stage, left press starts orbiting the model and right press resets
            // the orbit.
            if (inside(scaledMouseX, scaledMouseY, layout.stageX() + 12, 92, layout.stageW() - 24, editorHeight() - 164)) {
                if (button == 0) {
                    previewOrbit.begin(scaledMouseX, scaledMouseY);
                    return true;
                }
                if (button == 1) {
                    previewOrbit.reset();
                    return true;
                }
            }
        }
        if (button == 0 && !loadOpen && !saveAsOpen) {
            if (editorCategory == EditorCategory.TRAINER && trainerSection == TrainerSection.PRESENTATIONS
                    && presentationPanel.click(scaledMouseX, scaledMouseY)) {
                // The presentation panel changes which widgets exist, so the screen is rebuilt
                // after a handled click.
                init();
                return true;
            }
            if (editorCategory == EditorCategory.TRAINER) {
                if (trainerSection == TrainerSection.DIALOGUE) {
                    // The round labels are configured against the current trainer box before
                    // testing, so hits use the current layout.
                    configureDialogueRoundLabels(trainerBox());
                    if (dialogueRoundLabels.click(scaledMouseX, scaledMouseY, button)) {
                        return true;
                    }
                    int labelIndex = dialogueRoundLabels.at(scaledMouseX, scaledMouseY);
                    if (labelIndex >= 0) {
                        selectDialogueRound(labelIndex);
                        return true;
                    }
                }
                DrmLabelList trainerLabels = trainerSection == TrainerSection.ROUNDS ? roundLabels
                        : trainerSection == TrainerSection.CONDITIONS ? conditionLabels
                        : trainerSection == TrainerSection.REWARDS ? rewardLabels : null;
                if (trainerLabels != null && trainerLabels.click(scaledMouseX, scaledMouseY, button)) {
                    return true;
                }
            }
            // Pressing on a reorderable row starts a drag; the release decides between reorder and select.
            for (DragRow row : dragRows) {
                if (inside(scaledMouseX, scaledMouseY, row.x(), row.y(), row.width(), row.height())) {
                    dragKind = row.kind();
                    dragSourceIndex = row.index();
                    dragDropIndex = row.index();
                    return true;
                }
            }
        }
        return super.mouseClicked(scaledMouseX, scaledMouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (confirmation.isOpen()) {
            // The confirmation receives scaled coordinates even though it is open, mirroring how
            // clicks reach it.
            confirmation.drag(mouseX / renderScale(), mouseY / renderScale(), button);
            return true;
        }
        if (inspectorResizeDragging && button == 0) {
            resizeInspector(mouseX / renderScale());
            return true;
        }
        if (statsEditorOpen
                && statsPreviewHelp.drag(mouseX / renderScale(), mouseY / renderScale(), button)) {
            return true;
        }
        if (normalLabelInput() && editorCategory == EditorCategory.POKEMON_PARTY
                && inspectorDetails.drag(mouseX / renderScale(), mouseY / renderScale(), button)) {
            return true;
        }
        if (normalLabelInput() && editorCategory == EditorCategory.TRAINER
                && trainerSection == TrainerSection.PRESENTATIONS
                && presentationPanel.drag(mouseX / renderScale(), mouseY / renderScale(), button)) {
            return true;
        }
        if (dialogueScopeFlyout.isOpen()) {
            // The scope flyout only scrolls vertically, so only Y is passed.
            return dialogueScopeFlyout.mouseDragged(mouseY / renderScale());
        }
        double scaledMouseX = mouseX / renderScale();
        double scaledMouseY = mouseY / renderScale();
        if (loadOpen && jsonLabels.drag(scaledMouseX, scaledMouseY, button) || dialoguePickerOpen
                && dialogueLabels.drag(scaledMouseX, scaledMouseY, button)
                || pickerMode != PickerMode.NONE && (moveFilterOpen
                        ? pokemonFilters.drag(scaledMouseX, scaledMouseY, button)
                        : pickerLabels.drag(scaledMouseX, scaledMouseY, button))) {
            return true;
        }
        if (normalLabelInput() && (labelRegions.drag(scaledMouseX, scaledMouseY, button)
                || dialogueMappingInput() && dialogueMappingHelp.drag(scaledMouseX, scaledMouseY, button))) {
            return true;
        }
        if (normalLabelInput() && editorCategory == EditorCategory.TRAINER) {
            if (trainerSection == TrainerSection.DIALOGUE && dialogueRoundLabels.drag(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
            DrmLabelList trainerLabels = trainerSection == TrainerSection.ROUNDS ? roundLabels
                    : trainerSection == TrainerSection.CONDITIONS ? conditionLabels
                    : trainerSection == TrainerSection.REWARDS ? rewardLabels : null;
            if (trainerLabels != null && trainerLabels.drag(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
        }
        if (EditorChoiceMenu.drag(this, mouseY)) {
            return true;
        }
        // An orbit begun before an overlay opened is ended here, so the model cannot keep rotating
        // under an overlay.
        if (confirmation.isOpen() || statsEditorOpen || dialoguePickerOpen || markerColorPicker.isOpen()
                || pickerMode != PickerMode.NONE || loadOpen || saveAsOpen) {
            previewOrbit.end();
        }
        if (button == 0 && editorCategory == EditorCategory.POKEMON_PARTY && previewOrbit.drag(
                AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()))) {
            return true;
        }
        // The stats editor is modal, so remaining drags are swallowed rather than reaching the
        // panels behind it.
        if (statsEditorOpen) {
            return true;
        }
        if (button == 0 && dialogueScrollbarDragging) {
            updateDialogueScrollFromMouse(AddonEditorViewport.toEditorMouse(mouseY, renderScale()));
            return true;
        }
        if (button == 0 && jsonScrollbarDragging) {
            updateJsonScrollFromMouse(AddonEditorViewport.toEditorMouse(mouseY, renderScale()));
            return true;
        }
        if (markerColorPicker.isOpen()) {
            return markerColorPicker.mouseDragged(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                    AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button, editorWidth(), editorHeight());
        }
        if (button == 0 && dragKind != DragKind.NONE) {
            double pointerX = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
            double pointerY = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
            // Drop on the row under the pointer, otherwise on the vertically nearest row of the same kind.
            DragRow nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (DragRow row : dragRows) {
                if (row.kind() != dragKind) {
                    continue;
                }
                // The hit zone reaches 8 units above and below each row, so the gaps between rows
                // still count as that row.
                if (inside(pointerX, pointerY, row.x(), row.y() - 8, row.width(), row.height() + 16)) {
                    dragDropIndex = row.index();
                    return true;
                }
                // Measured against the row's vertical centre. For example, a row at y=100 with
                // height 20 has its centre at 110.
                double distance = Math.abs(pointerY - (row.y() + row.height() / 2.0));
                if (distance < nearestDistance) {
                    nearest = row;
                    nearestDistance = distance;
                }
            }
            // With no rows of the dragged kind, the drop index stays where it was (the source row
            // from the press).
            if (nearest != null) {
                dragDropIndex = nearest.index();
            }
            return true;
        }
        return super.mouseDragged(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (confirmation.isOpen()) {
            confirmation.release(button);
            return true;
        }
        if (inspectorResizeDragging && button == 0) {
            inspectorResizeDragging = false;
            return true;
        }
        // Releases go to every draggable component, visible or not, so one that began a drag
        // always gets its release even after the view changed.
        if (statsPreviewHelp.release(button) || inspectorDetails.release(button)) {
            return true;
        }
        if (markerColorPicker.isOpen()) {
            markerColorPicker.mouseReleased(button);
            return true;
        }
        if (presentationPanel.release(button) || labelRegions.release(button)
                || dialogueMappingHelp.release(button)) {
            return true;
        }
        if (pokemonFilters.release(button)) {
            return true;
        }
        for (DrmLabelList labels : List.of(roundLabels, conditionLabels, rewardLabels, dialogueRoundLabels,
                jsonLabels, dialogueLabels, pickerLabels)) {
            if (labels.release(button)) {
                return true;
            }
        }
        if (dialogueScopeFlyout.isOpen()) {
            return dialogueScopeFlyout.mouseReleased();
        }
        if (EditorChoiceMenu.release(this)) {
            return true;
        }
        if (button == 0 && previewOrbit.end()) {
            return true;
        }
        if (statsEditorOpen) {
            return true;
        }
        if (markerColorPicker.isOpen()) {
            return true;
        }
        if (button == 0 && dialogueScrollbarDragging) {
            dialogueScrollbarDragging = false;
            return true;
        }
        if (button == 0 && jsonScrollbarDragging) {
            jsonScrollbarDragging = false;
            return true;
        }
        if (button == 0 && dragKind != DragKind.NONE) {
            // Kind, source and target are copied out before cancelDrag resets them to NONE and -1.
            DragKind kind = dragKind;
            int source = dragSourceIndex;
            int target = dragDropIndex;
            // The source row is looked up now because the actions below call init and may change
            // the row list.
            DragRow sourceRow = dragRows.stream()
                    .filter(row -> row.kind() == kind && row.index() == source)
                    .findFirst()
                    .orElse(null);
            cancelDrag();
            // A release on the row it started from acts as a plain click on that row.
            if (source != target) {
                reorder(kind, source, target);
            } else {
                activateDragRow(kind, source, sourceRow);
            }
            return true;
        }
        return super.mouseReleased(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button);
    }

    /**
     * Treats a press and release on the same row as a click on that row.
     */
    private void activateDragRow(DragKind kind, int index, DragRow row) {
        switch (kind) {
            case ROUND -> {
                // Field edits are written back into the current round before another round is
                // loaded, or they would be lost.
                syncTrainerFields();
                // The index is clamped to the current number of rounds.
                activeRoundIndex = clamp(index, 0, rounds.size() - 1);
                loadActiveRound(activeRoundIndex);
                // Condition and reward selections point into the previous round, so they restart
                // at the first entry.
                selectedConditionIndex = 0;
                selectedRewardIndex = 0;
                init();
            }
            case PARTY -> selectSlot(index);
            case CONDITION -> {
                syncConditionFields();
                selectedConditionIndex = index;
                init();
            }
            case REWARD -> {
                syncRewardFields();
                selectedRewardIndex = index;
                init();
            }
            case MOVE -> {
                // The picker opens at the row's position. Without a row there is nowhere to anchor
                // it, so nothing opens.
                if (row != null) {
                    openPicker(PickerMode.MOVE, row.x(), row.y(), index);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Each case first syncs the pending field edits, then moves the entry and makes the selection
     * follow it to the target index.
     */
    private void reorder(DragKind kind, int source, int target) {
        switch (kind) {
            case ROUND -> {
                syncTrainerFields();
                moveEntry(rounds, source, target);
                activeRoundIndex = target;
                loadActiveRound(activeRoundIndex);
            }
            case PARTY -> {
                syncSelectedSlot();
                moveEntry(party, source, target);
                selectedSlot = target;
                // The reordered party is written into the active round, and the preview is cleared
                // because a different Pokémon may now sit in the selected slot.
                saveActiveRound();
                preview.clear();
            }
            case CONDITION -> {
                syncConditionFields();
                CobbleTrainerRound round = advancedRound();
                // Conditions are copied into a new list and the group is rebuilt with its original
                // mode, so only the order changes.
                List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
                moveEntry(values, source, target);
                selectedConditionIndex = target;
                replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(
                        round.conditions().mode(), values)));
            }
            case REWARD -> {
                syncRewardFields();
                CobbleTrainerRound round = advancedRound();
                // The rebuilt reward group keeps the original mode and grant policy; only the
                // order of entries changes.
                List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
                moveEntry(values, source, target);
                selectedRewardIndex = target;
                replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(
                        round.rewards().mode(), round.rewards().grantPolicy(), values)));
            }
            case MOVE -> {
                syncLevel();
                CobbleTrainerData.PokemonSlot slot = editingPokemon();
                List<String> moves = new ArrayList<>(slot.moves());
                moveEntry(moves, source, target);
                // The slot is rebuilt with every field copied unchanged except the reordered move
                // list.
                replaceEditingPokemon(new CobbleTrainerData.PokemonSlot(
                        slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(), slot.level(),
                        slot.nature(), slot.ability(), moves, slot.pokeball(), slot.heldItem(), slot.ivs(),
                        slot.evs(), slot.battleMechanics()));
            }
            default -> {
            }
        }
        // Rebuilds the widgets so the lists show the new order.
        init();
    }

    /**
     * Moves one entry so that it ends up at index target. An empty list is left alone, and
     * out-of-range indices are clamped to the list bounds.
     */
    private static <T> void moveEntry(List<T> values, int source, int target) {
        if (values.isEmpty()) {
            return;
        }
        source = clamp(source, 0, values.size() - 1);
        target = clamp(target, 0, values.size() - 1);
        // Target is applied after the removal. For example, [A,B,C,D] with source 0 and target 2
        // becomes [B,C,D] and then [B,C,A,D], so A ends up at index 2.
        T value = values.remove(source);
        values.add(target, value);
    }

    private void cancelDrag() {
        dragKind = DragKind.NONE;
        dragSourceIndex = -1;
        dragDropIndex = -1;
    }

    private boolean handlePickerClick(double mouseX, double mouseY, int button) {
        // The presentation file picker has its own controls and chooses a file instead of a picker
        // entry.
        if (presentationJsonPicker()) {
            // Only the left button acts inside a picker, but other buttons are still consumed so
            // they cannot reach the editor behind it.
            if (button != 0) {
                return true;
            }
            for (Button path : presentationPathButtons) {
                if (path.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
            }
            if (pickerApply != null && pickerApply.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            if (pickerClose != null && pickerClose.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            if (pickerSearch != null && pickerSearch.mouseClicked(mouseX, mouseY, button)) {
                setFocused(pickerSearch);
                return true;
            }
            configurePickerLabels();
            if (pickerLabels.click(mouseX, mouseY, button)) {
                return true;
            }
            int index = pickerLabels.at(mouseX, mouseY);
            if (index >= 0) {
                selectPresentationFile(index);
            }
            return true;
        }
        // While the move filter flyout is open it takes every click, including clicks outside it.
        if (moveFilterOpen) {
            return pokemonFilters.click(mouseX, mouseY, button);
        }
        if (button != 0) {
            return true;
        }
        for (Button control : new Button[] {pickerClose, pickerPrevious, pickerNext, moveFilterButton}) {
            if (control != null && control.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (pickerSearch != null && pickerSearch.mouseClicked(mouseX, mouseY, button)) {
            setFocused(pickerSearch);
            return true;
        }
        configurePickerLabels();
        if (pickerLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        int index = pickerLabels.at(mouseX, mouseY);
        if (index >= 0) {
            // A label index is used directly as an index into pickerEntries, so both lists must be
            // built in the same order.
            choosePicker(pickerEntries().get(index));
            return true;
        }
        // Clicking outside the picker closes it.
        PickerBox box = pickerBox();
        // Clicks inside the picker that hit no control leave it open.
        if (!inside(mouseX, mouseY, box.x(), box.y(), box.width(), box.height())) {
            closePicker();
        }
        return true;
    }

    private boolean handleDialoguePickerClick(double mouseX, double mouseY, int button) {
        // The open scope flyout is modal within the dialogue picker.
        if (dialogueScopeFlyout.isOpen()) {
            return dialogueScopeFlyout.mouseClicked(mouseX, mouseY, button);
        }
        if (button != 0) {
            return true;
        }
        for (Button control : new Button[] {dialogueScopeButton, dialogueClearButton, dialogueApplyButton,
                dialogueCancelButton}) {
            if (control != null && control.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (jsonSearch != null && jsonSearch.mouseClicked(mouseX, mouseY, button)) {
            setFocused(jsonSearch);
            return true;
        }
        configureJsonLabels(true);
        if (dialogueLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        int index = dialogueLabels.at(mouseX, mouseY);
        if (index >= 0) {
            // A click only selects a dialogue entry; nothing changes until the apply button is
            // used.
            selectedDialogue = index;
        }
        return true;
    }

    private boolean handleStatsEditorClick(double mouseX, double mouseY, int button) {
        // The help document is tested before the button filter, so it also receives non-left
        // buttons (for example, to scroll or drag).
        if (statsPreviewHelp.click(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return true;
        }
        Button[] buttons = {
                statsIvModeButton,
                statsEvModeButton,
                statsIvZeroButton,
                statsIvMaxButton,
                statsEvClearButton,
                statsApplyButton,
                statsCancelButton
        };
        for (Button widget : buttons) {
            if (widget != null && widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        for (EditBox field : statsIvFields) {
            // Inactive fields are skipped so a hidden or disabled field cannot take focus.
            if (field != null && field.active && field.mouseClicked(mouseX, mouseY, button)) {
                setFocused(field);
                return true;
            }
        }
        for (EditBox field : statsEvFields) {
            if (field != null && field.active && field.mouseClicked(mouseX, mouseY, button)) {
                setFocused(field);
                return true;
            }
        }
        // The stats editor is modal, so clicks that hit nothing are still consumed.
        return true;
    }

    private record JsonBox(int x, int y, int width, int height) {
    }

    /**
     * Overlays are checked from topmost to base so only one receiver handles each wheel step.
     * Every branch that handles the wheel returns true, which stops the wheel from reaching
     * widgets under an open overlay. Mouse coordinates are divided by the render scale so they
     * match the scaled layout.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (confirmation.isOpen()) {
            confirmation.wheel(mouseX / renderScale(), mouseY / renderScale(), verticalAmount);
            return true;
        }
        if (EditorChoiceMenu.wheel(this, verticalAmount)) {
            return true;
        }
        if (markerColorPicker.isOpen()) {
            return markerColorPicker.mouseScrolled(mouseX / renderScale(), mouseY / renderScale(), verticalAmount);
        }
        if (statsEditorOpen) {
            statsPreviewHelp.wheel(mouseX / renderScale(), mouseY / renderScale(), verticalAmount);
            return true;
        }
        if (confirmation.isOpen()) { return true; }
        double x = mouseX / renderScale();
        double y = mouseY / renderScale();
        if (dialoguePickerOpen) {
            if (dialogueScopeFlyout.isOpen()) {
                return dialogueScopeFlyout.mouseScrolled(x, y, verticalAmount);
            }
            configureJsonLabels(true);
            if (labelRegions.wheel(x, y, verticalAmount)) { return true; }
            dialogueLabels.wheel(x, y, verticalAmount);
            return true;
        }
        if (loadOpen) {
            configureJsonLabels(false);
            if (labelRegions.wheel(x, y, verticalAmount)) { return true; }
            jsonLabels.wheel(x, y, verticalAmount);
            return true;
        }
        if (saveAsOpen) { return true; }
        if (pickerMode != PickerMode.NONE) {
            if (labelRegions.wheel(x, y, verticalAmount)) { return true; }
            if (moveFilterOpen) { pokemonFilters.wheel(x, y, verticalAmount); }
            else { configurePickerLabels(); pickerLabels.wheel(x, y, verticalAmount); }
            return true;
        }
        if (normalLabelInput() && editorCategory == EditorCategory.POKEMON_PARTY
                && inspectorDetails.wheel(x, y, verticalAmount)) {
            return true;
        }
        if (labelRegions.wheel(x, y, verticalAmount)
                || (dialogueMappingInput() && dialogueMappingHelp.wheel(x, y, verticalAmount))) {
            return true;
        }
        if (editorCategory == EditorCategory.TRAINER) {
            if (trainerSection == TrainerSection.PRESENTATIONS && presentationPanel.scroll(x, y, verticalAmount)) { return true; }
            DrmLabelList labels = trainerSection == TrainerSection.ROUNDS ? roundLabels
                    : trainerSection == TrainerSection.CONDITIONS ? conditionLabels
                    : trainerSection == TrainerSection.REWARDS ? rewardLabels
                    : trainerSection == TrainerSection.DIALOGUE ? dialogueRoundLabels : null;
            if (labels != null && labels.wheel(x, y, verticalAmount)) { return true; }
        }
        return super.mouseScrolled(x, y, horizontalAmount, verticalAmount);
    }

    /**
     * For example, skill 3 shows 60 for smartness and 20 for switching. Levels below 3 show 0
     * switching.
     */
    private Component aiHelpText() {
        int smart = cachedAiSkill * 20;
        int switching = switch (cachedAiSkill) {
            case 3 -> 20;
            case 4 -> 60;
            case 5 -> 100;
            default -> 0;
        };
        return tr("screen.cobble_npc.trainer.ai.help", smart, switching);
    }

    private Component pickerTitle() {
        if (pickerMode == PickerMode.APPEARANCE_POSE) {
            return tr("screen.cobble_npc.appearance.select_pose");
        }
        if (pickerMode == PickerMode.APPEARANCE_ANIMATION) {
            return tr("screen.cobble_npc.appearance.select_animation");
        }
        return tr("screen.cobble_npc.trainer.picker." + pickerMode.key);
    }

    private Component moveFilterText() {
        return pokemonFilters.caption();
    }

    /**
     * The browse root follows the selected load kind, not the current battle type.
     */
    private String trainerRoot() { return "cobble_npc:pokemon_itself".equals(loadJsonKind) ? "pokemon_itself" : "trainers"; }
    private List<Button> addFolderButtons(CobbleCatalogFolder browser, String root, EditorFlyoutUi.LoadLayout layout, int offset,
                                          Runnable refresh) {
        List<Button> widgets = browser.controls(font, layout.extensionX(), layout.extensionY() + offset, layout.extensionWidth(), root, refresh);
        widgets.forEach(widget -> addRenderableWidget(widget));
        return widgets;
    }
    private void refreshTrainerFiles() {
        // Scroll, selection and labels are reset before init() so the rebuilt list never uses an
        // index from the previous folder.
        jsonScroll = 0; selectedJson = 0; jsonLabels.reset(); init();
    }
    private void selectTrainerFile(int index) {
        List<String> entries = filteredEntries();
        if (index < 0 || index >= entries.size()) { return; }
        // enter() returning true means a folder was opened, so the listing is rebuilt. Otherwise
        // the entry only becomes the selection. Out-of-range indices are ignored.
        if (trainerFiles.enter(entries.get(index))) { refreshTrainerFiles(); } else { selectedJson = index; }
    }
    private void refreshPresentationFiles() {
        pickerQuery = ""; pickerJsonSelection = 0; pickerLabels.reset(); init();
    }
    private void selectPresentationFile(int index) {
        List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
        if (index < 0 || index >= entries.size()) { return; }
        if (presentationFiles.enter(entries.get(index).value())) { refreshPresentationFiles(); } else { pickerJsonSelection = index; }
    }
    private List<String> filteredEntries() {
        // The query is trimmed and lowercased with Locale.ROOT so matching does not depend on the
        // system language.
        String query = jsonSearch == null ? "" : jsonSearch.getValue().trim().toLowerCase(Locale.ROOT);
        return trainerFiles.entries(serverEntries, trainerRoot(), query);
    }

    /**
     * A blank query keeps every dialogue entry. Matching is a case-insensitive substring test.
     */
    private List<String> filteredDialogueEntries() {
        String query = jsonSearch == null ? "" : jsonSearch.getValue().trim().toLowerCase(Locale.ROOT);
        return dialogueEntries.stream()
                .filter(entry -> query.isBlank() || entry.toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private void closeOverlays() {
        loadOpen = false;
        saveAsOpen = false;
        statsEditorOpen = false;
        dialoguePickerOpen = false;
        dialogueScopeFlyout.close();
        confirmation.close();
        pickerMode = PickerMode.NONE;
    }

    private void resizeInspector(double mouseX) {
        // Focus and cursor position are captured before init() rebuilds the widgets, so typing in
        // the level or scale box is not lost while the user drags the divider.
        boolean levelFocused = level != null && level.isFocused();
        boolean scaleFocused = appearanceScale != null && appearanceScale.isFocused();
        int cursor = levelFocused ? level.getCursorPosition() : scaleFocused ? appearanceScale.getCursorPosition() : 0;
        syncCurrentCategory();
        Layout l = layout();
        // The new width is measured from the inspector's right edge to the mouse, plus the offset
        // saved when the drag began, so the edge does not jump under the cursor. The upper bound
        // leaves the stage at least 180 px. The 300 px floor applies even when that squeezes the
        // stage on narrow screens.
        int next = clamp((int) Math.round(l.inspectorX() + l.inspectorW() - mouseX + inspectorResizeOffset),
                300, Math.max(300, l.stageW() + l.inspectorW() - 180));
        // Skipping an unchanged width avoids a full init() on every drag event.
        if (next == l.inspectorW()) { return; }
        inspectorWidth = next;
        init();
        if (levelFocused && level != null) { setFocused(level); level.setCursorPosition(cursor); }
        if (scaleFocused && appearanceScale != null) { setFocused(appearanceScale); appearanceScale.setCursorPosition(cursor); }
    }

    /**
     * Columns left to right are category, party, stage and inspector, with 12 px gaps. The 24
     * counts the two gaps after the party column. For an editor width of 1280: workW 1180, left
     * 50, contentW 1018, partyW 180. The default inspector is min(390, max(330, 594)) = 390, the
     * cap is 634, and stageW = 1018 - 180 - 390 - 24 = 424.
     */
    private Layout layout() {
        int screenWidth = editorWidth();
        int workW = Math.min(1180, screenWidth - 48);
        int left = (screenWidth - workW) / 2;
        int categoryW = 150;
        int contentW = workW - categoryW - 12;
        int partyW = contentW >= 900 ? 180 : 160;
        int maxInspectorW = contentW - partyW - 180 - 24;
        // A negative inspectorWidth means the user has not resized it, so the computed default is
        // used. A dragged width is still clamped again whenever the screen size changes.
        int inspectorW = clamp(inspectorWidth < 0
                        ? Math.min(390, Math.max(330, contentW - partyW - 220 - 24))
                        : inspectorWidth, 300, Math.max(300, maxInspectorW));
        int stageW = contentW - partyW - inspectorW - 24;
        int partyX = left + categoryW + 12;
        int stageX = partyX + partyW + 12;
        int inspectorX = stageX + stageW + 12;
        return new Layout(left, categoryW, partyX, partyW, stageX, stageW, inspectorX, inspectorW);
    }

    /**
     * Rows are 34 px and 24 px at the bottom of the box is left free. The viewport is always at
     * least one row, even when y is already below the box bottom.
     */
    private RuleListViewport ruleListViewport(TrainerBox box, int x, int y, int width) {
        int bottom = box.y() + box.height() - 24;
        int available = Math.max(34, bottom - y);
        int visibleRows = Math.max(1, available / 34);
        return new RuleListViewport(x, y, width, available, visibleRows);
    }

    private PickerBox pickerBox() {
        if (presentationJsonPicker()) {
            EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            return new PickerBox(l.x(), l.y(), l.width(), l.height());
        }
        boolean assetList = pickerUsesAssetList();
        int w = Math.min(assetList ? 430 : 300, editorWidth() - 40);
        // Compact pickers show 2 to 6 rows of 34 px. Three options without search give a height of
        // 60 + 3 * 34 = 162.
        int rows = assetList ? 8 : Math.max(2, Math.min(6, pickerCompactOptionCount()));
        int compactSearchHeight = !assetList && pickerShowsSearch() ? 24 : 0;
        int h = Math.min(assetList ? 370 : 60 + compactSearchHeight + rows * PICKER_ROW_HEIGHT, editorHeight() - 82);
        int x = clamp(pickerAnchorX, 16, editorWidth() - w - 16);
        int below = pickerAnchorY + 24;
        // The picker opens below its anchor when it fits. Otherwise it opens above, but never
        // higher than y 54.
        int y = below + h <= editorHeight() - 16 ? below : Math.max(54, pickerAnchorY - h - 6);
        x = PokemonFilterFlyout.fitPickerX(x, w, editorWidth(), moveFilterOpen);
        return new PickerBox(x, y, w, h);
    }

    private boolean pickerShowsSearch() {
        return presentationJsonPicker() || pickerUsesAssetList() || pickerMode == PickerMode.REWARD_TYPE;
    }

    /**
     * The 24 px added when search is shown matches the extra height reserved in pickerBox, so the
     * list offsets must change together.
     */
    private int pickerListY(PickerBox box) {
        return box.y() + (pickerShowsSearch() ? 70 : 46);
    }

    private int pickerListHeight(PickerBox box) {
        // Paged asset lists reserve 26 px at the bottom for the page controls. The JSON-file
        // picker uses the load layout and is not paged.
        return box.height() - (pickerShowsSearch() ? 84 : 60) - (pickerUsesPagedList() ? 26 : 0);
    }

    private boolean pickerUsesPagedList() {
        return !presentationJsonPicker() && pickerUsesAssetList();
    }

    private boolean pickerUsesAssetList() {
        return switch (pickerMode) {
            case SPECIES, FORM, ASPECT, NATURE, ABILITY, MOVE, POKEBALL, HELD_ITEM, TRAINER_GIMMICK_ITEM,
                    CONDITION_ITEM, CONDITION_SPECIES, CONDITION_ADVANCEMENT, REWARD_ITEM, REWARD_SPECIES,
                    REWARD_ADVANCEMENT, REWARD_CURRENCY, PRESENTATION_PROFILE, MID_PRESENTATION_PROFILE,
                    DETECTION_SOUND, APPEARANCE_ANIMATION -> true;
            default -> false;
        };
    }

    private int pickerCompactOptionCount() {
        return switch (pickerMode) {
            case BATTLE_TYPE, TRAINER_NAME_SOURCE, CONDITION_MODE -> 2;
            case FORMAT, TRIGGER_MODE, ROUND_MODE, REWARD_POLICY -> 3;
            case AI_SKILL, ROUND_AI -> 6;
            case TRAINER_GIMMICK_TYPE -> TrainerGimmick.TYPES.size();
            case CONDITION_TYPE -> CobbleTrainerRuleSchema.CONDITION_TYPES.size();
            case CONDITION_OP -> CobbleTrainerRuleSchema.conditionOps(selectedCondition().type()).size();
            case REWARD_MODE -> CobbleTrainerRuleSchema.ACTION_MODES.size();
            case REWARD_TYPE -> CobbleTrainerRuleSchema.REWARD_TYPES.size();
            case REWARD_WHEN -> CobbleTrainerRuleSchema.AFTER_ACTION_WHEN.size();
            case REWARD_OP -> CobbleTrainerRuleSchema.rewardOps(selectedReward().type()).size();
            // This refreshes the pose options as a side effect, so the box height matches the list
            // for the currently selected Pokémon.
            case APPEARANCE_POSE -> {
                refreshAppearanceOptions(selectedPokemon());
                yield appearancePoseOptions.size();
            }
            default -> 4;
        };
    }

    private JsonBox jsonBox() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        return new JsonBox(layout.x(), layout.y(), layout.width(), layout.height());
    }

    private int statsLabelWidth() {
        int width = 0;
        for (String key : STAT_KEYS) {
            width = Math.max(width, font.width(tr("screen.cobble_npc.trainer.stats.stat." + key)));
        }
        return width;
    }

    private StatsBox statsBox() {
        int columnWidth = Math.max(172, statsLabelWidth() + 12 + 56);
        for (String key : new String[]{
                "screen.cobble_npc.trainer.stats.iv.custom", "screen.cobble_npc.trainer.stats.iv.random",
                "screen.cobble_npc.trainer.stats.ev.custom", "screen.cobble_npc.trainer.stats.ev.default",
                "screen.cobble_npc.trainer.stats.preset.ev_zero"}) {
            columnWidth = Math.max(columnWidth, font.width(tr(key)) + 24);
        }
        columnWidth = Math.max(columnWidth,
                DrmEditorUi.contentButtonWidth(300, tr("screen.cobble_npc.trainer.stats.preset.zero"))
                        + 6
                        + DrmEditorUi.contentButtonWidth(300, tr("screen.cobble_npc.trainer.stats.preset.max")));
        // This makes three columns plus 84 px of padding, limited to the editor width. The height
        // is fixed, so the box is only centered and not resized vertically.
        int width = Math.min(columnWidth * 3 + 84, editorWidth() - 40);
        int height = 368;
        return new StatsBox((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
    }

    private void updateJsonScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        int total = filteredEntries().size();
        // Load rows are 22 px. The saved grab offset keeps the thumb under the cursor while
        // dragging.
        int visible = layout.visibleRows(JSON_ROW_HEIGHT);
        jsonScroll = EditorFlyoutUi.loadScrollFromMouse(layout, total, visible, mouseY, jsonScrollbarGrabOffsetY);
    }

    private void updateDialogueScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        int total = filteredDialogueEntries().size();
        int visible = layout.visibleRows(JSON_ROW_HEIGHT);
        dialogueScroll = EditorFlyoutUi.loadScrollFromMouse(layout, total, visible, mouseY, dialogueScrollbarGrabOffsetY);
    }

    /**
     * This spans from the party column to the inspector's right edge, so trainer sections use the
     * whole area beside the categories.
     */
    private TrainerBox trainerBox() {
        Layout layout = layout();
        int x = layout.categoryX() + layout.categoryW() + 12;
        int width = layout.inspectorX() + layout.inspectorW() - x;
        return new TrainerBox(x, 64, width, editorHeight() - 88);
    }

    private RoundSelectorLayout roundSelectorLayout(TrainerBox box) {
        int width = box.width() - 36;
        // The summary takes a third of the width, clamped to 180..260. A width of 900 gives 300,
        // which is capped to 260.
        int summaryWidth = Math.min(260, Math.max(180, width / 3));
        return new RoundSelectorLayout(box.x() + 18, box.y() + 66, width, 54, summaryWidth);
    }

    private double renderScale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private boolean isTrainerBattle() {
        return "trainer".equals(battleType);
    }

    private boolean isPokemonBattle() {
        return "pokemon".equals(battleType);
    }

    private boolean editingRoundPayload() {
        return editingRoundParty || editingRoundPokemon;
    }

    private String jsonKindForBattleType() {
        return jsonKindForBattleType(battleType);
    }

    /**
     * Any value other than "pokemon", including null, maps to the trainer kind.
     */
    private static String jsonKindForBattleType(String type) {
        return "pokemon".equals(type)
                ? "cobble_npc:pokemon_itself"
                : "cobble_npc:trainer";
    }

    private static boolean isProfileJsonKind(String kind) {
        return "cobble_npc:trainer".equals(kind)
                || "cobble_npc:pokemon_itself".equals(kind);
    }

    private String jsonFolderForBattleType() {
        return isPokemonBattle()
                ? "cobblemon/pokemon_itself"
                : "cobblemon/trainers";
    }

    private Component loadDomainText(String kind) {
        Component label = tr(kind.equals("cobble_npc:pokemon_itself")
                ? "apply.cobble_npc.pokemon_itself.button" : "apply.cobble_npc.trainer.button");
        return kind.equals(loadJsonKind) ? tr("screen.cobble_npc.trainer.load_domain.selected", label) : label;
    }

    /**
     * Only the two profile kinds are accepted, and reselecting the current kind does nothing.
     * Clearing listJsonKind, listRequested and the cached entries makes the list request again for
     * the new kind. Scroll and selection are reset so old indices do not point into the new
     * listing.
     */
    private void switchLoadJsonKind(String kind) {
        if (!isProfileJsonKind(kind) || kind.equals(loadJsonKind)) { return; }
        loadJsonKind = kind;
        trainerFiles.move("");
        listJsonKind = "";
        listRequested = false;
        serverEntries.clear();
        jsonScroll = 0;
        jsonLabels.reset();
        selectedJson = 0;
        init();
    }

    /**
     * Only the built-in default presets are swapped when the battle type flips. Any other profile
     * the user chose is kept.
     */
    private void updatePresentationForBattleType(String previousType) {
        if ("trainer".equals(previousType) && isPokemonBattle()
                && ("presets/vs_trainer.json".equals(presentationProfile)
                || "samples/sample_player_vs_npc_pose.json".equals(presentationProfile))) {
            presentationProfile = "presets/vs_pokemon.json";
        } else if ("pokemon".equals(previousType) && isTrainerBattle()
                && "presets/vs_pokemon.json".equals(presentationProfile)) {
            presentationProfile = "presets/vs_trainer.json";
        }
    }

    /**
     * A null previous type or an unchanged type leaves the load state alone. Otherwise the load
     * list switches to the new kind and is fetched again. The status message appears only when the
     * open file belongs to the other kind.
     */
    private void markJsonDomainChanged(String previousType) {
        if (previousType == null || previousType.equals(battleType)) { return; }
        loadJsonKind = jsonKindForBattleType();
        listJsonKind = "";
        listRequested = false;
        serverEntries.clear();
        jsonScroll = 0;
        jsonLabels.reset();
        selectedJson = 0;
        if (!currentPath.isBlank() && !currentJsonKind.isBlank()
                && !currentJsonKind.equals(jsonKindForBattleType())) {
            status = tr("screen.cobble_npc.trainer.status.folder_changed").getString();
        }
    }

    /**
     * Includes APPEARANCE_POSE and APPEARANCE_ANIMATION, which pokemonField rejects. A mode that
     * passes this test can only go to pokemonField once those two are excluded.
     */
    private boolean pickerUsesPokemonSlot() {
        return switch (pickerMode) {
            case SPECIES, FORM, ASPECT, GENDER, NATURE, ABILITY, MOVE, POKEBALL, HELD_ITEM,
                 APPEARANCE_POSE, APPEARANCE_ANIMATION -> true;
            default -> false;
        };
    }

    /**
     * Maps a slot picker to the field it edits. Any other mode, including the two appearance
     * modes, throws IllegalArgumentException.
     */
    private static CobblePokemonSlotEditorModel.Field pokemonField(PickerMode mode) {
        return switch (mode) {
            case SPECIES -> CobblePokemonSlotEditorModel.Field.SPECIES;
            case FORM -> CobblePokemonSlotEditorModel.Field.FORM;
            case ASPECT -> CobblePokemonSlotEditorModel.Field.ASPECT;
            case GENDER -> CobblePokemonSlotEditorModel.Field.GENDER;
            case NATURE -> CobblePokemonSlotEditorModel.Field.NATURE;
            case ABILITY -> CobblePokemonSlotEditorModel.Field.ABILITY;
            case MOVE -> CobblePokemonSlotEditorModel.Field.MOVE;
            case POKEBALL -> CobblePokemonSlotEditorModel.Field.POKEBALL;
            case HELD_ITEM -> CobblePokemonSlotEditorModel.Field.HELD_ITEM;
            default -> throw new IllegalArgumentException("Not a Pokemon picker mode: " + mode);
        };
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    private String itemLabel(String itemId) {
        // Blank ids give an empty label. Ids that do not parse or are not registered are shown
        // raw.
        if (itemId == null || itemId.isBlank()) {
            return "";
        }
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
            if (!stack.isEmpty()) {
                return stack.getHoverName().getString();
            }
        }
        return itemId;
    }

    private String pokeballLabel(String pokeballId) {
        if (pokeballId == null || pokeballId.isBlank()) {
            return "";
        }
        // Linear scan of the pokeball index; an id that is not listed is shown raw.
        for (CobbleTrainerIndex.PickerEntry entry : CobbleTrainerIndex.get().pokeballs()) {
            if (entry.value().equals(pokeballId)) {
                return entry.label();
            }
        }
        return pokeballId;
    }

    /**
     * Reserves 12 px per line with a minimum of 12: 3 lines give 36 px and 0 lines give 12. It
     * returns maxLines rather than the number of lines actually used, so callers advance by the
     * reserved space.
     */
    private int drawWrapped(GuiGraphics context, Component value, int x, int y, int maxWidth, int maxLines, int color) {
        int height = Math.max(12, maxLines * 12);
        labelRegions.draw(context, font, value, x, y, maxWidth, height, color);
        return maxLines;
    }

    /**
     * The scrollbar is always 4 px wide.
     */
    private static void drawScrollbar(GuiGraphics context, int x, int y, int height, int total, int visible, int scroll) {
        DrmEditorUi.scrollbar(context, x, y, 4, height, total, visible, scroll);
    }

    /**
     * Draws nothing, so no background is drawn behind the editor.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    public void renderTransparentBackground(GuiGraphics context) {
    }

    public void clearFocus() {
    }

    /**
     * Returning false keeps a single-player game running while the editor is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The choice menu sees keys before anything else, so an open menu takes precedence over
        // every overlay.
        if (EditorChoiceMenu.key(this, keyCode)) {
            return true;
        }
        // While the presentation JSON picker is open it is modal. Escape and Enter act on it, and
        // every other key only moves focus among its search box, list, apply and close controls.
        if (presentationJsonPicker()) {
            // 256 = Escape, 257/335 = Enter / keypad Enter
            if (keyCode == 256) {
                closePicker();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                applyPresentationPicker();
                return true;
            }
            return DrmModalFocus.key(this, Arrays.asList(new AbstractWidget[]{
                    pickerSearch, pickerLabels.focusControl(), pickerApply, pickerClose
            }), keyCode, scanCode, modifiers);
        }
        if (moveFilterOpen && pokemonFilters.keyPressed(keyCode)) {
            return true;
        }
        // Escape closes any other open picker before the remaining overlays get the key.
        if (pickerMode != PickerMode.NONE && keyCode == 256) {
            closePicker();
            return true;
        }
        // Ctrl+S saves when no overlay is open, debounced to one save per 250 ms
        if (keyCode == 83 && ((modifiers & 2) != 0 || this.hasControlDown())) {
            if (!confirmation.isOpen() && !loadOpen && !saveAsOpen && !dialogueScopeFlyout.isOpen()
                    && !statsEditorOpen && !dialoguePickerOpen && !markerColorPicker.isOpen()
                    && pickerMode == PickerMode.NONE && !moveFilterOpen) {
                long now = System.nanoTime();
                // A zero stamp means no save has happened yet. It is tested on its own because
                // System.nanoTime has an arbitrary origin, so the difference alone cannot mark the
                // first press.
                if (lastSaveShortcutNanos == 0L
                        || now - lastSaveShortcutNanos >= 250_000_000L) {
                    lastSaveShortcutNanos = now;
                    saveJson(false);
                }
            }
            // Returns true even when the save was skipped, so Ctrl+S never reaches a text field
            // below.
            return true;
        }
        if (confirmation.isOpen()) {
            return confirmation.keyPressed(keyCode, scanCode, modifiers);
        }
        if ((loadOpen || saveAsOpen) && keyCode == 256) {
            closeOverlays();
            // Closing the load or save-as overlay rebuilds the widgets so the normal editor
            // controls return.
            init();
            return true;
        }
        if (dialogueScopeFlyout.isOpen()) {
            return dialogueScopeFlyout.keyPressed(keyCode);
        }
        if (statsEditorOpen) {
            if (keyCode == 256) {
                closeStatsEditor();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                // Enter applies only a valid draft; otherwise it is passed on like any other key.
                if (statsDraftValid()) {
                    applyStatsEditor();
                    return true;
                }
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (dialoguePickerOpen && keyCode == 256) {
            closeDialoguePicker();
            return true;
        }
        if (markerColorPicker.isOpen()) {
            return markerColorPicker.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The presentation picker passes characters only to its search box, and only when that box is
     * focused. The scope flyout and color picker consume characters without using them.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (presentationJsonPicker()) {
            if (pickerSearch != null && pickerSearch.isFocused()) {
                pickerSearch.charTyped(chr, modifiers);
            }
            return true;
        }
        if (dialogueScopeFlyout.isOpen()) {
            return true;
        }
        if (EditorChoiceMenu.character(this)) {
            return true;
        }
        if (statsEditorOpen) {
            return super.charTyped(chr, modifiers);
        }
        if (markerColorPicker.isOpen()) {
            return true;
        }
        return super.charTyped(chr, modifiers);
    }

    /**
     * In trainer-only mode the editor lock for this entity is released before the screen closes.
     */
    @Override
    public void onClose() {
        if (trainerOnly) {
            DochiGameEditorNetwork.releaseEditor(entityId);
        }
        super.onClose();
    }

    /**
     * Runs whenever the screen is replaced, not only after onClose, so every overlay is shut and
     * the detection preview is stopped here.
     */
    @Override
    public void removed() {
        EditorChoiceMenu.close(this);
        statsEditorOpen = false;
        confirmation.close();
        dialogueScopeFlyout.close();
        markerColorPicker.cancel();
        TrainerDetectionFxClient.stopPreview();
        super.removed();
    }

    private static CobbleTrainerData.PokemonSlot withShiny(CobbleTrainerData.PokemonSlot slot, boolean value) {
        return CobblePokemonSlotEditorModel.withShiny(slot, value);
    }

    /**
     * Trims before parsing. Null, blank or malformed text returns fallback: " 12 " gives 12 and
     * "abc" gives fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same rule as parseInt: the text is trimmed, and null or any parse failure gives fallback.
     */
    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * When min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Drops everything up to and including the first colon, so "cobblemon:pikachu" gives
     * "pikachu". Text without a colon is returned as is, and null gives "".
     */
    private static String shortSpecies(String value) {
        int split = value == null ? -1 : value.indexOf(':');
        return split >= 0 ? value.substring(split + 1) : (value == null ? "" : value);
    }

    /**
     * Lowercases the name and turns each run of characters outside a-z, 0-9, '.', '_', '/' and '-'
     * into one underscore. "My Trainer!" becomes "my_trainer_.json". Null, or a name that cleans
     * to blank, becomes "trainer.json".
     */
    private static String safeFileName(String value) {
        String clean = value == null ? "trainer" : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._/-]+", "_")
                .replaceAll("_+", "_");
        return ensureJson(clean.isBlank() ? "trainer" : clean);
    }

    /**
     * Turns backslashes into slashes, strips leading slashes and adds ".json" unless the name
     * already ends with it in any letter case. "/npc\a" gives "npc/a.json"; blank input stays
     * blank.
     */
    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        return clean.isBlank() || clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    private Component ruleTypeLabel(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // "adv" is an alias that shares the advancement label.
        if ("adv".equals(clean)) {
            clean = "advancement";
        }
        return tr("screen.cobble_npc.trainer.advanced.rule_type." + clean);
    }

    /**
     * Operator symbols are turned into letters before they go into the translation key: ">=" gives
     * "ge" and "!=" gives "ne". Null or blank maps to "none".
     */
    private Component ruleOpLabel(String value) {
        String safe = value == null || value.isBlank() ? "none" : value;
        return tr("screen.cobble_npc.trainer.advanced.rule_op." + safe
                .replace('>', 'g')
                .replace('<', 'l')
                .replace('=', 'e')
                .replace('!', 'n'));
    }

    /**
     * Returns translation keys, not text. The type is normalized first, and unknown types fall
     * back to the generic rule key label.
     */
    private String conditionKeyLabel(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeConditionType(type)) {
            case "item" -> "screen.cobble_npc.trainer.advanced.field.item_id";
            case "advancement" -> "screen.cobble_npc.trainer.advanced.field.advancement_id";
            case "cobblemon_party" -> "screen.cobble_npc.trainer.advanced.field.species";
            case "tag" -> "screen.cobble_npc.trainer.advanced.field.tag";
            case "stored" -> "screen.cobble_npc.trainer.advanced.field.storage_key";
            case "ftb_quest", "ftb_task" -> "screen.cobble_npc.trainer.advanced.field.quest_id";
            default -> "screen.cobble_npc.trainer.advanced.rule_key";
        };
    }

    private String conditionValueLabel(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeConditionType(type)) {
            case "item", "cobblemon_party" -> "screen.cobble_npc.trainer.advanced.field.amount";
            case "ftb_task" -> "screen.cobble_npc.trainer.advanced.field.task_index";
            default -> "screen.cobble_npc.trainer.advanced.field.value";
        };
    }

    private String rewardKeyLabel(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeRewardType(type)) {
            case "item" -> "screen.cobble_npc.trainer.advanced.field.item_id";
            case "command" -> "screen.cobble_npc.trainer.advanced.field.command";
            case "advancement" -> "screen.cobble_npc.trainer.advanced.field.advancement_id";
            case "currency" -> "screen.cobble_npc.trainer.advanced.field.currency";
            case "cobblemon_give" -> "screen.cobble_npc.trainer.advanced.field.species";
            case "dialogue" -> "screen.cobble_npc.setting.dialogue_set";
            case "stored" -> "screen.cobble_npc.trainer.advanced.field.storage_key";
            case "tag" -> "screen.cobble_npc.trainer.advanced.field.tag";
            case "ftb_complete_quest", "drm_complete_quest" -> "screen.cobble_npc.trainer.advanced.field.quest_id";
            case "ftb_complete_task" -> "screen.cobble_npc.trainer.advanced.field.quest_id";
            case "drm_complete_objective" -> "screen.cobble_npc.trainer.advanced.field.quest_id";
            default -> "screen.cobble_npc.trainer.advanced.rule_key";
        };
    }

    private String rewardValueLabel(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeRewardType(type)) {
            case "ftb_complete_task" -> "screen.cobble_npc.trainer.advanced.field.task_index";
            case "drm_complete_objective" -> "dochi.dialogue.quest.objective_id";
            case "cobblemon_give" -> "screen.cobble_npc.trainer.advanced.field.level";
            case "stored" -> "screen.cobble_npc.trainer.advanced.field.value";
            default -> "screen.cobble_npc.trainer.advanced.field.amount";
        };
    }

    /**
     * Only these condition types get a picker; every other type yields NONE.
     */
    private PickerMode conditionKeyPicker(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeConditionType(type)) {
            case "item" -> PickerMode.CONDITION_ITEM;
            case "cobblemon_party" -> PickerMode.CONDITION_SPECIES;
            case "advancement" -> PickerMode.CONDITION_ADVANCEMENT;
            default -> PickerMode.NONE;
        };
    }

    private PickerMode rewardKeyPicker(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeRewardType(type)) {
            case "item" -> PickerMode.REWARD_ITEM;
            case "cobblemon_give" -> PickerMode.REWARD_SPECIES;
            case "advancement" -> PickerMode.REWARD_ADVANCEMENT;
            case "currency" -> PickerMode.REWARD_CURRENCY;
            default -> PickerMode.NONE;
        };
    }

    private static boolean isFtbCondition(String type) {
        String clean = CobbleTrainerRuleSchema.normalizeConditionType(type);
        return "ftb_quest".equals(clean) || "ftb_task".equals(clean);
    }

    private static boolean isFtbReward(String type) {
        String clean = CobbleTrainerRuleSchema.normalizeRewardType(type);
        return "ftb_complete_quest".equals(clean) || "ftb_complete_task".equals(clean);
    }

    private Component triggerLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.trigger." + value);
    }

    private Component roundModeLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.round_mode." + value);
    }

    private Component cooldownScopeLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.cooldown_scope." + value);
    }

    private Component formatLabel(String value) {
        return tr("screen.cobble_npc.trainer.format." + value);
    }

    private Component conditionModeLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.condition_mode." + value);
    }

    private Component rewardModeLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.reward_mode." + value);
    }

    private Component rewardPolicyLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.reward_policy." + value);
    }

    /**
     * Unlike the other label helpers, this one normalizes the value before building the key.
     */
    private Component afterActionWhenLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.after_action_when." + CobbleTrainerRuleSchema.normalizeAfterActionWhen(value));
    }

    /**
     * The selected category is wrapped in the shared "selected" format; the others show the plain
     * label.
     */
    private Component categoryText(EditorCategory category) {
        Component label = tr("screen.cobble_npc.trainer.category." + category.key);
        return editorCategory == category
                ? tr("screen.cobble_npc.trainer.category.selected", label)
                : label;
    }

    private Component sectionText(TrainerSection section) {
        Component label = tr("screen.cobble_npc.trainer.category.section." + section.key);
        return trainerSection == section
                ? tr("screen.cobble_npc.trainer.category.selected", label)
                : label;
    }

    /**
     * Bounds are half-open, so the right and bottom edges are outside. With x 10 and width 20,
     * positions from 10 up to but not including 30 match, so boxes that touch never both match.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * Keys are not unique: SPECIES and CONDITION_SPECIES both use "species", and the item,
     * advancement and presentation_profile keys repeat too, so a key cannot be mapped back to a
     * single mode.
     */
    private enum PickerMode {
        NONE("none"),
        BATTLE_TYPE("battle_type"),
        TRAINER_NAME_SOURCE("trainer_name_source"),
        FORMAT("format"),
        AI_SKILL("ai_skill"),
        SPECIES("species"),
        FORM("form"),
        ASPECT("aspects"),
        GENDER("gender"),
        NATURE("nature"),
        ABILITY("ability"),
        MOVE("move"),
        POKEBALL("pokeball"),
        HELD_ITEM("held_item"),
        TRIGGER_MODE("trigger_mode"),
        ROUND_MODE("round_mode"),
        ROUND_AI("round_ai"),
        TRAINER_GIMMICK_TYPE("trainer_gimmick_type"),
        TRAINER_GIMMICK_ITEM("trainer_gimmick_item"),
        CONDITION_MODE("condition_mode"),
        CONDITION_TYPE("condition_type"),
        CONDITION_OP("condition_op"),
        CONDITION_ITEM("item"),
        CONDITION_SPECIES("species"),
        CONDITION_ADVANCEMENT("advancement"),
        REWARD_MODE("reward_mode"),
        REWARD_POLICY("reward_policy"),
        REWARD_TYPE("reward_type"),
        REWARD_WHEN("after_action_when"),
        REWARD_OP("reward_op"),
        REWARD_ITEM("item"),
        REWARD_SPECIES("species"),
        REWARD_ADVANCEMENT("advancement"),
        REWARD_CURRENCY("currency"),
        PRESENTATION_PROFILE("presentation_profile"),
        MID_PRESENTATION_PROFILE("presentation_profile"),
        DETECTION_SOUND("detection_sound"),
        APPEARANCE_POSE("appearance_pose"),
        APPEARANCE_ANIMATION("appearance_animation");

        private final String key;

        PickerMode(String key) {
            this.key = key;
        }
    }

    /**
     * These rows use a fixed 96 px label column.
     */
    private Button addCompactValueButton(int x, int y, int width, String labelKey, Component value, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.settingRow(x, y, width, 96, tr(labelKey), value, action));
    }

    private Button addCompactChoiceButton(int x, int y, int width, String labelKey, Component value, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.choiceRow(x, y, width, 96, tr(labelKey), value, action));
    }

    private Button addChoiceValueButton(int x, int y, int width, String labelKey, Component value, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.choiceRow(x, y, width, tr(labelKey), value, action));
    }

    /**
     * Page buttons are 20 px tall, and the selected state is passed as a supplier rather than a
     * fixed value.
     */
    private Button addPageButton(int x, int y, int w, Component label, BooleanSupplier selected, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.selectionButton(x, y, w, 20, label, selected, action));
    }

    /**
     * super.resize re-runs init, which recreates the widgets and would leave the file name box
     * empty. The typed name is read first and written back into the new box.
     */
    @Override
    public void resize(Minecraft client, int w, int h) {
        String nameDraft = jsonName == null ? null : jsonName.getValue();
        super.resize(client, w, h);
        if (nameDraft != null && jsonName != null) {
            jsonName.setValue(nameDraft);
        }
    }

}
