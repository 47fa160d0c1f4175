package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.pelrevel.dce.core.quest.QuestPackSnapshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.quest.QuestBlueprintGraph;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import java.util.Arrays;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.QuestObjectiveEditorRegistry;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import com.google.gson.GsonBuilder;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.GuiGraphics;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.components.MultilineTextField;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import java.util.Comparator;
import java.util.Iterator;
import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestRewardTypeRegistry;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.minecraft.client.Minecraft;
import java.lang.reflect.Method;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.FormattedText;

/**
 * Quest editor with a project tree, central workspace, and context inspector.
 */
@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {

    @Environment(EnvType.CLIENT)
    private enum Page {
        /**
         * Each page pairs a translation key with the text shown when the key has no translation.
         */
        INFO("tab.info", "Info"), OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"), BLUEPRINT("tab.blueprint", "Blueprint");
        final String key;
        final String fallback;
        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Overlay {
        /**
         * Only one overlay is open at a time; NONE enables shortcuts, clipboard keys and the
         * conditions panel wheel.
         */
        NONE, LOAD, LOAD_PREVIEW, SAVE_AS,
        PICKER,
        CONFIRM, TEXT_STYLE, TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private enum LoadSource {
        DRM,
        CUSTOM_NPCS
    }

    @Environment(EnvType.CLIENT)
    private enum ListScrollTarget {
        NONE,
        OBJECTIVE,
        REWARD,
        ACTION
    }

    @Environment(EnvType.CLIENT)
    private enum ValueListDrag {
        NONE,
        REWARD,
        ACTION
    }

    @Environment(EnvType.CLIENT)
    private enum ConfirmMode {
        NONE,
        CREATE_NEW,
        RESET,
        CLOSE,
        LOAD_NATIVE,
        OPEN_EXTERNAL,
        DELETE_PACK,
        DELETE_SELECTION,
        DELETE_OBJECTIVE,
        DELETE_REWARD,
        DELETE_ACTION
    }

    @Environment(EnvType.CLIENT)
    private enum TreeKind {
        PACK,
        CHAPTER,
        QUEST
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(int x, int y, int width, String label, boolean selected, boolean enabled,
            boolean overlay, boolean switchStyle, boolean active) {}

    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record MultilineFieldStyle(String key, MultiLineEditBox box, int x, int y, int width, int height, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record Label(int x, int y, String text, int color, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record PanelRow(int x, int y, int width, int height, String label, boolean selected, boolean header,
            int color, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record TreeRow(int x, int y, int width, int height, TreeKind kind, String id, String parentId) {
        /**
         * Each row record hit-tests against its own rectangle as recorded at build time. A hit is
         * only valid until the next rebuild clears the row lists.
         */
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ObjectiveRow(int x, int y, int width, int height, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ValueRow(int x, int y, int width, int height, int index, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record BlueprintCard(int x, int y, int width, int height, String questId, String title, String summary,
            boolean selected) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record PackEntry(String id, String title, String revision, int questCount) {}

    @Environment(EnvType.CLIENT)
    private record ExternalEntry(String id, String category, String title, String description) {}

    @Environment(EnvType.CLIENT)
    private record Diagnostic(String severity, String path, String message) {}

    @Environment(EnvType.CLIENT)
    private record StyleRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SectionRule(int x, int y, int width) {}

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    private static final int FIELD_HEIGHT = 18;
    private static final int ROW_HEIGHT = 22;

    private static final int COMPACT_FIELD_MIN_WIDTH = 132;
    private static final int COMPACT_FIELD_MAX_WIDTH = 248;
    private static final int PICKER_CONTROL_MIN_WIDTH = 196;
    private static final int PICKER_CONTROL_MAX_WIDTH = 292;
    private static final int NUMBER_FIELD_WIDTH = 64;
    private static final String AFTER_COMPLETE_ACTION_EVENT = "onTurnIn";
    /**
     * The strings in these option arrays are written into the quest JSON exactly as listed.
     * Renaming one stops existing stored values from matching.
     */
    private static final String[] GROUP_MODES = {
            "all", "any", "sequence", "required_count"
    };
    /**
     * Array order is the order shown in the picker, and the strings are the values written to the
     * quest JSON.
     */
    private static final String[] REPEAT_MODES = {"never", "always", "daily", "cooldown"};
    private static final String[] COMPLETION_MODES = { "turn_in", "automatic" };
    private static final String[] START_POLICIES = { "manual_accept", "auto_when_available", "first_progress" };
    private static final String[] VISIBILITY_MODES = { "after_dependencies", "hidden" };
    private static final String[] PREREQUISITE_MODES = { "all", "any", "required_count" };
    private static final String[] PREREQUISITE_STATES = { "completed", "started" };
    private static final String[] ITEM_MODES = { "possession", "acquire", "delivery" };
    private static final String[] LOCATION_SHAPES = { "sphere", "box" };
    private static final String[] OPERATORS = { ">=", ">", "==", "!=", "<", "<=" };
    private static final String[] XP_MODES = { "points", "levels" };
    private final int entityId;
    /**
     * Latest server JSON id lists, keyed by server JSON kind.
     */
    private final Map<String, List<String>> actionJsonLists = new LinkedHashMap<>();
    private final DialogueDocument returnDocument;
    private final String sourceMode;
    /**
     * Holds the document being edited and the current selection; field edits are committed into it
     * by commitVisibleFields.
     */
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    /**
     * Insertion order is kept so fields are visited in the order they were added.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    /**
     * Membership here decides which input layer a widget belongs to.
     */
    private final List<GuiEventListener> overlayListeners = new ArrayList<>();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final EditorLabelList completeLoadRows = new EditorLabelList();
    private final EditorLabelList completePickerRows = new EditorLabelList();
    private final EditorLabelList completeDiagnosticRows = new EditorLabelList();
    private final EditorLabelList completeCommandRows = new EditorLabelList();
    /**
     * StyledButton is a record, so it has value equality. An identity map keeps one width per
     * button instance even when two buttons have equal fields. The same holds for formLabelWidths
     * and liveLabels with the Label record.
     */
    private final Map<StyledButton, Integer> measuredFormButtons = new IdentityHashMap<>();
    private final Map<String, String> flowDrafts = new LinkedHashMap<>();
    private boolean preserveFlowDrafts;
    /**
     * -1 never matches a real screen size. It marks "not yet built" for the resize check in
     * init.
     */
    private int lastScreenWidth = -1;
    private int lastScreenHeight = -1;
    private EditorListScrollbar.Geometry detailScrollbar;
    private boolean draggingDetailScrollbar;
    private int detailScrollbarGrab;
    private final List<StyledButton> buttons = new ArrayList<>();
    private final Map<Label, Integer> formLabelWidths = new IdentityHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<SectionRule> sectionRules = new ArrayList<>();
    private final Set<StyledButton> detailClippedButtons = new LinkedHashSet<>();
    /**
     * Fields in these sets are hidden from both the backdrop and text passes.
     */
    private final Set<FieldStyle> detailClippedFields = new LinkedHashSet<>();
    private final Set<MultilineFieldStyle> detailClippedMultilineFields = new LinkedHashSet<>();
    private final Set<Label> detailClippedLabels = new LinkedHashSet<>();
    private final Set<SectionRule> detailClippedRules = new LinkedHashSet<>();
    private final Set<GuiEventListener> detailClippedWidgets = new LinkedHashSet<>();
    private final List<PanelRow> rows = new ArrayList<>();
    private final List<TreeRow> treeRows = new ArrayList<>();
    private final List<ObjectiveRow> objectiveRows = new ArrayList<>();
    private final List<ValueRow> rewardRows = new ArrayList<>();
    private final List<ValueRow> actionRows = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final List<PackEntry> packEntries = new ArrayList<>();
    private final List<ExternalEntry> externalEntries = new ArrayList<>();
    private final List<Diagnostic> importDiagnostics = new ArrayList<>();
    private final Set<String> checkedTree = new LinkedHashSet<>();
    /**
     * These sets compare by identity because Gson JsonObject equality is by content. Two
     * objectives with identical JSON are still separate checks, and editing a checked object's
     * contents does not lose its check.
     */
    private final Set<JsonElement> checkedObjectives = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Identity-keyed for the same reason as checkedObjectives, so equal-looking rewards are
     * checked separately.
     */
    private final Set<JsonElement> checkedRewards = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Gson JsonElement equality compares content, so two identical actions would count as one in a
     * normal set. An identity set keeps each array element checked separately.
     */
    private final Set<JsonElement> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean treeClipboardFocus = true;
    private final Set<String> expandedChapters = new LinkedHashSet<>();
    private final Set<String> externalSelection = new LinkedHashSet<>();
    private final Set<String> pickerSelection = new LinkedHashSet<>();
    private QuestEditorLayout layout;
    private QuestEditorLayout.Rect scrollingDetailPanel;
    private Page page = Page.INFO;

    private Overlay overlay = Overlay.NONE;

    private LoadSource loadSource = LoadSource.DRM;
    private ConfirmMode confirmMode = ConfirmMode.NONE;
    private Overlay confirmReturnOverlay = Overlay.NONE;
    private String treeSearch = "";
    private String loadSearch = "";

    private String selectedPack = "";
    /**
     * Index into the quest's "onTurnIn" array.
     */
    private int selectedActionIndex;
    private Button inlinePickerAnchor;

    /**
     * Identity keys are needed because Label is a record. Two labels with equal fields would
     * otherwise share one supplier.
     */
    private final Map<Label, Supplier<String>> liveLabels = new IdentityHashMap<>();
    private int treeScroll;
    private final EditorLabelList completeTreeRows = new EditorLabelList();
    private String completeTreeSelection = "";
    private JsonObject scoreTargets = new JsonObject();
    // Score targets are requested from the server only once, on first use.
    private boolean scoreCatalogRequested;
    private int treeMaxScroll;
    private int treePanelWidth = 200;
    private double infoPanelRatio = 0.46D;
    private int conditionsPanelWidth = 340;
    private final ConditionGroupEditorPanel additionalConditionsPanel = new ConditionGroupEditorPanel();
    private String conditionsQuestId = "";
    private QuestEditorLayout.Rect conditionsBounds;
    /**
     * 0 means no panel is being resized; any other value marks a resize in progress until left
     * release.
     */
    private int resizingPanel;
    private double resizeGrabOffset;
    private int workspaceScroll;
    private int rewardScroll;
    private int actionScroll;
    private int detailScroll;
    private int detailMaxScroll;
    private int loadScroll;
    private int pickerScroll;
    private String pickerKey = "";
    private String pickerTitle = "";
    private String pickerSearch = "";
    private List<String> pickerValues = List.of();
    private boolean pickerMulti;
    private Consumer<Set<String>> pickerApply;
    private QuestPackSnapshot pendingExternalSnapshot;
    private String pendingNativePack = "";
    private boolean initialized;
    private final QuestEditorRequestState requests = new QuestEditorRequestState();
    private boolean pendingFieldDirty;
    private boolean draggingLoadScrollbar;
    private int loadScrollbarGrab;
    private EditorListScrollbar.Geometry objectiveScrollbar;
    private EditorListScrollbar.Geometry rewardScrollbar;
    private EditorListScrollbar.Geometry actionScrollbar;
    private ListScrollTarget draggingListScrollbar = ListScrollTarget.NONE;
    private int listScrollbarGrab;
    private ValueListDrag draggingValueList = ValueListDrag.NONE;
    /**
     * -1 lies outside every valid row index, so it can stand for "no row" until a drag sets the
     * index.
     */
    private int valueDragFromIndex = -1;
    /**
     * -1 means no drop slot has been chosen; a drag is finished only when this is not negative and
     * the pointer moved.
     */
    private int valueDragTargetIndex = -1;
    private double valueDragStartX;
    private double valueDragStartY;
    private double valueDragGrabOffsetX;
    private double valueDragGrabOffsetY;
    private int valueDragWidth;
    private int valueDragHeight;
    private String valueDragLabel = "";
    private int valueDragColor = -1;
    private boolean valueDragMoved;
    private String draggingBlueprintQuest = "";
    private int blueprintDragOffsetX;
    private int blueprintDragOffsetY;
    private TreeKind draggingTreeKind;
    private String draggingTreeId = "";
    private String draggingTreeParent = "";
    private double treeDragStartX;
    private double treeDragStartY;
    private double treeDragGrabOffsetX;
    private double treeDragGrabOffsetY;
    private int treeDragWidth;
    private int treeDragHeight;
    private String treeDragLabel = "";
    private int treeDragColor = -1;
    private boolean draggingTree;
    private String treeDropChapter = "";
    /**
     * -1 means no drop slot; the tree drop is applied only when this is not negative.
     */
    private int treeDropIndex = -1;
    private int treeDropMarkerY = -1;
    private int workspaceTabRows = 1;
    /**
     * Held within 0.6 to 1.6 by the wheel handler.
     */
    private double blueprintZoom = 1.0D;
    private QuestEditorLayout.Rect blueprintCanvas;
    private QuestEditorLayout.Rect blueprintDetail;
    private String status = "";
    private Label documentStateLabel;
    private String saveAsId = "";
    private String saveAsError = "";
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private EditBox commandInputBox;
    private final List<String> commandSuggestions = new ArrayList<>();
    private String commandSuggestionQuery;
    private int commandSuggestionIndex;
    private StyleRect commandSuggestionRect;
    private boolean commandSuggestionGuideOnly;
    /**
     * The last row index revealed in the suggestion list; -1 means none yet.
     */
    private int completeCommandRevealed = -1;
    private String textStyleFieldKey = "";
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * The starting colour is 224 in each channel, 0xE0E0E0, a light grey.
     */
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private StyleRect textStyleRect;
    private StyleRect textStylePaletteRect;
    private StyleRect textStyleBoldRect;
    private StyleRect textStyleItalicRect;
    private StyleRect textStyleUnderlineRect;
    private StyleRect textStyleStrikeRect;
    private StyleRect textStyleApplyRect;
    private StyleRect textStyleClearRect;
    private StyleRect textStyleCloseRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private boolean postMutationRebuildPending;

    QuestEditorScreen(int entityId, DialogueDocument returnDocument, String sourceMode) {
        super(DochiGameEditorText.translatable("screen.dochi.quest_editor.title"));
        this.entityId = entityId;
        // A null return document is replaced by DialogueDocument.empty(), so later code never sees
        // null here.
        this.returnDocument = returnDocument == null ? DialogueDocument.empty() : returnDocument.copy();
        // The mode is trimmed and lower-cased so that values like " Load_Existing " still match
        // "load_existing" in init. Locale.ROOT keeps the case mapping independent of the
        // user's locale. A null mode is treated as "create_new".
        this.sourceMode = sourceMode == null ? "create_new" : sourceMode.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public void added() {
        super.added();
        EditorNavigation.arrived(this);
    }

    @Override
    protected void init() {
        // A resize counts only after the first init. Without the initialized check, the -1
        // starting sizes would make the very first build look like a resize and keep empty drafts.
        boolean resized = initialized
                && (lastScreenWidth != width || lastScreenHeight != height);
        lastScreenWidth = width;
        lastScreenHeight = height;
        String retainedFocus = "";
        // Focus has to be read before clearLocalWidgets() and fields.clear() drop the widgets. On
        // a resize or a preserved rebuild, the key of the focused box is kept so restoreFieldFocus
        // can focus the rebuilt box with the same key. Multiline fields are checked after
        // single-line ones, so if both maps held the focused widget, the multiline key would win.
        if (preserveFlowDrafts || resized) {
            GuiEventListener focused = focusedWidget();
            for (Map.Entry<String, EditBox> entry : fields.entrySet()) {
                if (entry.getValue() == focused) retainedFocus = entry.getKey();
            }
            for (Map.Entry<String, MultiLineEditBox> entry : multilineFields.entrySet()) {
                if (entry.getValue() == focused) retainedFocus = entry.getKey();
            }
        }
        // Draft text is copied out of the old boxes under their field keys before the maps are
        // cleared. This is the only point where edits that were typed but not yet applied can
        // survive the rebuild. On a plain rebuild the drafts are discarded, so rebuilt boxes do
        // not show stale text.
        if (preserveFlowDrafts || resized) {
            fields.forEach((key, box) -> flowDrafts.put(key, getBoxValue(box)));
            multilineFields.forEach((key, box) -> flowDrafts.put(key, multilineTextValue(multilineTextField(box))));
        }
        else flowDrafts.clear();
        // Everything collected in the last build is discarded. Buttons, fields, labels, rows and
        // scrollbars are all rebuilt from the session below, so nothing from the previous layout
        // stays clickable.
        measuredFormButtons.clear();
        clearLocalWidgets();
        fields.clear();
        multilineFields.clear();
        fieldStyles.clear();
        multilineFieldStyles.clear();
        textAlignment.reset();
        overlayListeners.clear();
        buttons.clear();
        formStyles.clear();
        // Check marks are kept only for keys that treeCheckKeys() still returns. Checks left over
        // from deleted or renamed tree entries are dropped before the tree is rebuilt.
        checkedTree.retainAll(treeCheckKeys());
        labels.clear();
        formLabelWidths.clear();
        liveLabels.clear();
        sectionRules.clear();
        detailClippedButtons.clear();
        detailClippedFields.clear();
        detailClippedMultilineFields.clear();
        detailClippedLabels.clear();
        detailClippedRules.clear();
        detailClippedWidgets.clear();
        scrollingDetailPanel = null;
        conditionsBounds = null;
        rows.clear();
        treeRows.clear();
        objectiveRows.clear();
        rewardRows.clear();
        actionRows.clear();
        blueprintCards.clear();
        commandCompletion.cancel();
        commandInputBox = null;
        commandSuggestions.clear();
        commandSuggestionQuery = null;
        commandSuggestionIndex = 0;
        commandSuggestionRect = null;
        commandSuggestionGuideOnly = false;
        objectiveScrollbar = null;
        rewardScrollbar = null;
        actionScrollbar = null;

        // Selection and page are normalized before layout. hasInlineConditions() and the build
        // methods then see a selection that exists and a page that fits it.
        session.normalizeSelection();
        normalizePageForSelection();
        int logicalWidth = editorWidth();
        int logicalHeight = editorHeight();
        // The layout is built twice because the number of workspace tab rows depends on the
        // workspace width, and that width is only known from a layout. The first pass assumes one
        // tab row and is used only to measure layout.context.width(). The second pass uses the
        // real row count, so the panels below the tabs get the height that is actually left.
        layout = QuestEditorLayout.of(logicalWidth, logicalHeight, 1, treePanelWidth, infoPanelRatio,
                hasInlineConditions());
        workspaceTabRows = calculateWorkspaceTabRows(layout.context.width());
        layout = QuestEditorLayout.of(logicalWidth, logicalHeight, workspaceTabRows, treePanelWidth, infoPanelRatio,
                hasInlineConditions());

        // This first-time setup runs once per screen instance, not on every rebuild. It requests
        // the pack list, opens the LOAD overlay when the screen was opened in "load_existing"
        // mode, and expands every chapter of the starting document. Chapters without an id add ""
        // to the expanded set.
        if (!initialized) {
            initialized = true;
            QuestNetwork.requestPackList();
            if ("load_existing".equals(sourceMode)) {
                overlay = Overlay.LOAD;
            }
            for (JsonObject chapter : session.document().chapters()) {
                expandedChapters.add(QuestJson.string(chapter, "id", ""));
            }
        }

        buildToolbar();
        // The blueprint page replaces both the tree and the workspace. It builds only its own
        // page, then overlays and focus, and returns early.
        if (page == Page.BLUEPRINT) {
            buildBlueprintPage();
            buildOverlayWidgets();
            restoreFieldFocus(retainedFocus);
            return;
        }
        buildTree();
        buildWorkspace();
        // Overlay widgets are built after the page widgets, and focus is restored last. This way
        // restoreFieldFocus can check the rebuilt field against the overlay that is now showing.
        buildOverlayWidgets();
        restoreFieldFocus(retainedFocus);
    }

    private void restoreFieldFocus(String key) {
        // Nothing is focused when no field had focus, which gives a blank key. Nothing is focused
        // either while requests.blocksEditing() is true.
        if (key.isBlank() || requests.blocksEditing()) return;
        // If a key were present in both maps, the single-line field would take precedence.
        GuiEventListener field = fields.containsKey(key) ? fields.get(key) : multilineFields.get(key);
        // A rebuilt field may be gone, for example after a page change, or it may sit under an
        // open overlay. In either case focus stays where it is.
        if (field == null || !widgetAllowedForCurrentLayer(field)) return;
        focusCurrent(field);
    }

    private void buildOverlayWidgets() {
        switch (overlay) {
        case LOAD -> buildLoadFlyout();
        case LOAD_PREVIEW -> buildExternalPreview();
        case SAVE_AS -> buildSaveAsFlyout();
        case PICKER -> buildPickerFlyout();
        case CONFIRM -> buildConfirmFlyout();
        // The text style menu has no widgets of its own. Only its hit rectangles are laid out
        // here. TEXT_ALIGNMENT and NONE add nothing.
        case TEXT_STYLE -> layoutTextStyleMenuRects();
        default -> {
        }
        }
    }

    @Environment(EnvType.CLIENT)
    private record TreeEntry(TreeKind kind, String id, String parentId, String label) {}

    @Environment(EnvType.CLIENT)
    private record ObjectiveEntry(JsonObject value, int depth) {}

    void receiveResponse(String action, boolean success, String code, String message, String payload) {
        // Only responses the request state accepts are handled. The completion is recorded before
        // any parsing, so it still happens when parsing below throws.
        if (!requests.accepts(action)) {
            return;
        }
        requests.complete(action);

        if ("score_targets".equals(action)) {
            if (success) {
                try {
                    // A malformed catalog leaves the previous scoreTargets in place and leaves
                    // scoreCatalogRequested set. Only an explicit failure clears that flag.
                    scoreTargets = JsonParser.parseString(payload).getAsJsonObject();
                    rebuildFlowViewport();
                } catch (RuntimeException ignored) {
                    // A malformed score catalog is ignored.
                }
            } else {
                scoreCatalogRequested = false;
                status = firstNonBlank(message, code);
            }
            return;
        }

        boolean replacedDocument = false;
        if (!success) {
            QuestEditorSaveFeedback.Failure failure =
                    QuestEditorSaveFeedback.failure(message, payload);
            String detail = failure.message();
            // This matches the server's exact wording. Any other text is shown as it came.
            if ("Quest must contain at least one objective.".equals(detail)) {
                detail = q("status.missing_objective", "Add at least one objective to this quest before saving.");
            }
            // Fallback order: failure detail, then error code, then a generic message.
            status = firstNonBlank(detail, code, q("status.request_failed", "Request failed."));
            if (!failure.path().isBlank()) status = failure.path() + ": " + status;
            // saveAsError is set only for a failed save while the Save As overlay is open. A
            // "conflict" code gets the duplicate-ID wording.
            if ("save".equals(action) && overlay == Overlay.SAVE_AS) {
                saveAsError = "conflict".equals(code)
                        ? q("status.save_as_conflict", "That pack ID already exists. Choose another ID.") : status;
            }
            rebuildFlowViewport();
            return;
        }
        try {
            switch (action) {
                case "list" -> {
                    parsePackList(payload);
                    normalizeLoadSelection();
                }
                case "load" -> {
                    // replacedDocument is set only after parsing succeeds, so invalid data leaves
                    // the current document and its checks untouched.
                    QuestPackSnapshot snapshot = QuestPackSnapshot.parse(payload);
                    session.replace(QuestEditorDocument.from(snapshot), false);
                    replacedDocument = true;
                    session.selectPack();
                    expandedChapters.clear();
                    // A freshly loaded pack shows every chapter expanded.
                    for (JsonObject chapter : session.document().chapters())
                        expandedChapters.add(QuestJson.string(chapter, "id", ""));
                    overlay = Overlay.NONE;
                    status = q("status.loaded", "Quest pack loaded.");
                }
                case "save" -> {
                    QuestPackSnapshot snapshot = QuestPackSnapshot.parse(payload);
                    session.acceptSaved(snapshot);
                    replacedDocument = true;
                    overlay = Overlay.NONE;
                    saveAsError = "";
                    status = q("status.saved", "Quest pack saved.");
                    QuestNetwork.requestPackList();
                }
                case "delete" -> {
                    selectedPack = "";
                    status = q("status.deleted", "Quest pack deleted.");
                    QuestNetwork.requestPackList();
                }
                case "import_catalog" -> {
                    parseExternalCatalog(payload);
                    loadSource = LoadSource.CUSTOM_NPCS;
                    status = q("status.external_catalog", "CustomNPCs quests loaded.");
                }
                case "import_preview" -> {
                    JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
                    // The converted snapshot is nested under "snapshot" and is serialized back to
                    // text for QuestPackSnapshot.parse.
                    pendingExternalSnapshot = QuestPackSnapshot.parse(root.get("snapshot").toString());
                    parseImportDiagnostics(root);
                    overlay = Overlay.LOAD_PREVIEW;
                    status = q("status.external_preview", "Review the converted draft.");
                }
                default -> {
                }
            }
        } catch (RuntimeException exception) {
            status = q("status.invalid_response", "Server returned invalid quest data.");
        }
        // The check sets hold JSON objects by identity. After the document is replaced, those
        // objects no longer belong to it, so the sets are emptied.
        if (replacedDocument) {
            pendingFieldDirty = false;
            checkedTree.clear();
            checkedObjectives.clear();
            checkedRewards.clear();
            checkedActions.clear();
            init();
        } else {
            rebuildFlowViewport();
        }
    }
    private void buildToolbar() {
        EditorNavigationButtons.addChecked(this,
                (x, y, w, label, action) -> addButton(x, y, w, label, action, false, true),
                this::commitVisibleFields, 16, 16);
        addButton(68, 16, 20, q("editors", "Editors"), ignored -> requestClose(), false, true);
        addButton(94, 16, 20, q("create_new", "Create New"), ignored -> requestCreateNew(), false, true);
        addButton(120, 16, 20, q("load", "Load"), ignored -> openLoad(), false, true);
        // Save needs an idle request state and a revision. A document that was never saved goes
        // through Save As.
        addButton(146, 16, 20, q("save", "Save"), ignored -> save(false), false,
                !requests.busy() && !session.document().revision().isBlank());
        addButton(172, 16, 20, q("save_as", "Save As"), ignored -> openSaveAs(), false, !requests.busy());
        addButton(198, 16, 20, q("reset", "Reset"), ignored -> requestReset(), false, !requests.busy());
        labels.add(new Label(228, 22, session.document().packId(), 0xFF8DBBFF, false));
        documentStateLabel = new Label(804, 22, "", 0xFFA7FF70, false);
        labels.add(documentStateLabel);
        liveLabels.put(documentStateLabel, this::documentStateText);
    }

    private String documentStateText() {
        // Unsaved edits still in fields count as modified before the session records them.
        if (session.dirty() || pendingFieldDirty) return q("modified", "Modified");
        return session.document().revision().isBlank()
                ? q("not_saved", "Not saved")
                : q("saved_state", "Saved");
    }

    private List<String> treeCheckKeys() {
        List<String> keys = new ArrayList<>();
        String query = treeSearch.toLowerCase(Locale.ROOT);
        for (JsonObject chapter : session.document().chapters()) {
            // The search matches the whole lower-cased JSON of a chapter, not only its label.
            // Locale.ROOT keeps case folding independent of the user's locale.
            String id = QuestJson.string(chapter, "id", ""); if (!query.isBlank() && !chapter.toString().toLowerCase(Locale.ROOT).contains(query)) continue;
            // Keys are "CHAPTER:id" or "QUEST:id". This is the same form built from TreeKind names
            // when rows are drawn checked.
            keys.add("CHAPTER:" + id); }
        for (String id : session.document().questIds()) {
            if (!query.isBlank() && !session.document().quest(id).toString().toLowerCase(Locale.ROOT).contains(query)) continue;
            keys.add("QUEST:" + id); }
        return keys;
    }

    // Checkbox button that commits visible fields, runs the action and rebuilds the screen.
    private void addListCheck(int x, int y, boolean checked, Runnable action) {
        addButton(x, y, 24, "", ignored -> {
            // The action and the call to init run only when committing the visible fields
            // succeeds.
            if (!commitVisibleFields()) return;
            action.run(); init();
        }, false, true);
        // This styles the button that addButton just appended, so it depends on addButton adding
        // to the end of buttons.
        formStyles.put(buttons.get(buttons.size() - 1), new EditorFormStyle.State(
                EditorFormStyle.Role.CHECKBOX, checked));
    }

    private static boolean allChecked(JsonArray values, Set<JsonElement> checked) {
        // An empty list never counts as all checked.
        return values.size() > 0 && values.asList().stream().allMatch(checked::contains);
    }

    private static void retainChecks(Set<JsonElement> checked, JsonArray values) {
        // Uses reference comparison, matching the identity-backed sets. An equal but distinct copy
        // does not keep a check alive.
        checked.removeIf(v -> values.asList().stream().noneMatch(e -> e == v));
    }

    private Set<JsonElement> currentChecks() {
        return page == Page.OBJECTIVES ? checkedObjectives : page == Page.REWARDS ? checkedRewards : checkedActions;
    }

    /**
     * Rows are matched by their x and y position. Returns null on other pages or when no row
     * matches.
     */
    private JsonElement editableRowValue(PanelRow row) {
        if (page == Page.OBJECTIVES) for (ObjectiveRow value : objectiveRows)
            if (value.x() == row.x() && value.y() == row.y()) return value.value();
        if (page == Page.REWARDS || page == Page.ACTIONS)
            for (ValueRow value : page == Page.REWARDS ? rewardRows : actionRows)
                if (value.x() == row.x() && value.y() == row.y()) return value.value();
        return null;
    }

    private boolean handleListClipboard(int key, int modifiers) {
        if (!EditorListClipboard.shortcut(this, key, modifiers)) return false;
        // The shortcut is consumed even when committing the visible fields fails, so nothing else
        // reacts to it.
        if (!commitVisibleFields()) return true;

        if (treeClipboardFocus) {
            if (key == 67) {
                List<JsonElement> copied = new ArrayList<>();
                Set<String> targets = new LinkedHashSet<>(checkedTree);
                // With nothing checked, the current chapter or quest is copied instead.
                if (targets.isEmpty()) {
                    if (session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER)
                        targets.add("CHAPTER:" + session.chapterId());
                    else if (!session.questId().isBlank()) targets.add("QUEST:" + session.questId());
                }
                for (String target : targets) {
                    JsonObject bundle = new JsonObject();
                    boolean chapter = target.startsWith("CHAPTER:");
                    // 8 and 6 are the lengths of "CHAPTER:" and "QUEST:". For example, "QUEST:q1"
                    // gives "q1".
                    String id = target.substring(chapter ? 8 : 6);
                    // A quest whose chapter is also being copied is skipped, because the chapter
                    // bundle already carries it under "quests".
                    if (!chapter && targets.contains("CHAPTER:" + session.document().chapterIdForQuest(id))) continue;
                    JsonObject value = chapter
                            ? session.document().chapter(id)
                            : session.document().quest(id);
                    if (value == null) continue;
                    bundle.addProperty("kind", chapter ? "chapter" : "quest");
                    bundle.addProperty("pack", session.document().packId());
                    // Deep copies keep later edits to the document out of the clipboard.
                    bundle.add("value", value.deepCopy());
                    JsonArray children = new JsonArray();
                    if (chapter) for (String quest : session.document().questIdsForChapter(id))
                        children.add(session.document().quest(quest).deepCopy());
                    bundle.add("quests", children);
                    copied.add(bundle);
                }
                EditorListClipboard.copy("quest.tree", copied);
            } else {
                JsonArray copied = EditorListClipboard.read("quest.tree");
                if (copied.isEmpty()) return true;
                session.beforeMutation("tree.paste");
                checkedTree.clear();
                Map<String, String> remap = new LinkedHashMap<>();
                for (JsonElement element : copied) {
                    JsonObject bundle = element.getAsJsonObject(), value = QuestJson.object(bundle, "value");
                    // Pasted quest bundles go into the currently selected chapter. Quests inside a
                    // chapter bundle go into the newly pasted chapter.
                    String chapter = session.chapterId();
                    if (QuestJson.string(bundle, "kind", "").equals("chapter")) {
                        chapter = session.document().pasteChapter(value);
                        checkedTree.add("CHAPTER:" + chapter); expandedChapters.add(chapter);
                        for (JsonElement child : QuestJson.array(bundle, "quests")) {
                            String old = QuestJson.string(child.getAsJsonObject(), "id", "");
                            String next = session.document().pasteQuest(child.getAsJsonObject(), chapter);
                            // Remap keys are the source pack plus the old quest ID, e.g.
                            // "packA:q1" mapped to the new ID.
                            remap.put(QuestJson.string(bundle, "pack", "") + ":" + old, next);
                        }
                    } else {
                        String id = session.document().pasteQuest(value, chapter);
                        checkedTree.add("QUEST:" + id);
                        remap.put(QuestJson.string(bundle, "pack", "") + ":" + QuestJson.string(value, "id", ""), id);
                    }
                }
                // Dependencies are rewritten only after everything is pasted, so references
                // between pasted quests can resolve.
                session.document().remapPastedDependencies(remap);
                session.changed();
                init();
            }
            return true;
        }

        // List shortcuts need a selected quest and one of the three list pages. Otherwise false is
        // returned and the key is left for other handlers.
        if (session.questId().isBlank() || (page != Page.OBJECTIVES && page != Page.REWARDS && page != Page.ACTIONS))
            return false;
        JsonArray values = new JsonArray();
        int active = -1;
        if (page == Page.OBJECTIVES) {
            List<ObjectiveEntry> entries = new ArrayList<>();
            collectObjectiveEntries(session.document().objectiveRoot(session.questId()), 0, entries);
            for (ObjectiveEntry entry : entries) values.add(entry.value());
            // active stays -1 when the selected objective is not in the list. With repeated IDs,
            // the last match wins.
            for (int i = 0; i < values.size(); i++) if (QuestJson.string(values.get(i).getAsJsonObject(), "id", "")
                    .equals(session.objectiveId())) active = i;
        } else if (page == Page.REWARDS) {
            for (JsonObject value : session.document().rewards(session.questId())) values.add(value);
            for (int i = 0; i < values.size(); i++) if (QuestJson.string(values.get(i).getAsJsonObject(), "id", "")
                    .equals(session.rewardId())) active = i;
        } else {
            values = selectedActionArray();
            active = selectedActionIndex;
        }
        // The enum name is part of the type, e.g. "quest.OBJECTIVES". Clipboard contents therefore
        // paste only onto the page they came from.
        String type = "quest." + page;
        Set<JsonElement> checked = currentChecks();
        if (key == 67) {
            List<JsonElement> targets = EditorListClipboard.targets(values, checked, active);
            // A nested objective whose ancestor is also checked is left out, so it is not copied
            // twice.
            if (page == Page.OBJECTIVES) targets.removeIf(item -> {
                for (JsonObject parent = session.document().objectiveParent(session.questId(), item.getAsJsonObject());
                        parent != null; parent = session.document().objectiveParent(session.questId(), parent))
                    if (checked.contains(parent)) return true;
                return false;
            });
            EditorListClipboard.copy(type, targets);
        } else {
            JsonArray copied = EditorListClipboard.read(type);
            if (copied.isEmpty()) return true;
            session.beforeMutation("list.paste");
            checked.clear();
            for (JsonElement value : copied) {
                if (page == Page.OBJECTIVES) checked.add(session.document().pasteObjective(
                        session.questId(), value.getAsJsonObject()));
                else if (page == Page.REWARDS) checked.add(session.document().duplicateReward(
                        session.questId(), value.getAsJsonObject()));
                else { selectedActionArray().add(value); checked.add(value); }
            }
            session.changed();
            init();
        }
        return true;
    }

    private void buildTree() {
        QuestEditorLayout.Rect panel = layout.tree;
        labels.add(new Label(panel.x() + 8, panel.y() + 9, q("tree.category_sets", "QUEST CATEGORY SETS"),
                0xFF8DBBFF, false));
        // The search field sits under the wrapped heading, which is given at least 10 pixels.
        int searchY = panel.y() + 9 + Math.max(10, EditorLabelUi.wrappedHeight(font,
                DochiGameEditorText.literal(q("tree.category_sets", "QUEST CATEGORY SETS")), panel.width() - 16)) + 7;
        addField("tree.search", panel.x() + 8, searchY, panel.width() - 16, treeSearch,
                128, value -> { treeSearch = value == null ? "" : value; treeScroll = 0; }, false);
        // Two buttons with 8-pixel margins and a 6-pixel gap. For a 200-wide panel, each is 89:
        // 8+89+6+89+8 = 200.
        int half = (panel.width() - 22) / 2;
        addButton(panel.x() + 8, searchY + 24, half, q("tree.add_category", "+ Category"), ignored -> addChapter(), false, true);
        addButton(panel.x() + 14 + half, searchY + 24, half, q("tree.add_quest", "+ Quest"), ignored -> addQuest(), false, true);

        List<TreeEntry> entries = treeEntries();
        int listTop = searchY + 78, listBottom = panel.bottom() - 10;
        List<String> all = treeCheckKeys();
        // Checks on entries hidden by the search are dropped, so Delete acts only on visible keys.
        checkedTree.retainAll(all);
        addListCheck(panel.x() + 8, searchY + 48, !all.isEmpty() && checkedTree.containsAll(all), () -> {
            if (checkedTree.containsAll(all)) checkedTree.removeAll(all);
            else checkedTree.addAll(all);
            treeClipboardFocus = true;
        });
        // At least 64 wide, or the wider label plus 20. It is capped so both buttons fit beside
        // the checkbox; a 200-wide panel caps at 78.
        int pairWidth = Math.max(64,
                Math.max(font.width(q("tree.delete", "Delete")),
                        font.width(q("tree.duplicate", "Duplicate"))) + 20);
        pairWidth = Math.min(pairWidth, (panel.width() - 44) / 2);
        addButton(panel.x() + 38, searchY + 48, pairWidth,
                q("tree.delete", "Delete"), ignored -> requestDeleteSelection(), false, !checkedTree.isEmpty());
        addButton(panel.x() + 44 + pairWidth, searchY + 48, pairWidth,
                q("tree.duplicate", "Duplicate"), ignored -> duplicateSelection(), false, questNodeSelected());
        completeTreeRows.indentation(index -> index >= 0 && index < entries.size()
                && entries.get(index).kind() == TreeKind.QUEST ? 12 : 0);
        completeTreeRows.checkedRows(index -> index >= 0 && index < entries.size()
                && checkedTree.contains(entries.get(index).kind() + ":" + entries.get(index).id()));
        completeTreeRows.entries(entries.stream()
                .map(entry -> List.of(DochiGameEditorText.literal((entry.kind()
                        == TreeKind.PACK ? "▣ " : entry.kind() == TreeKind.CHAPTER
                        ? (expandedChapters.contains(entry.id()) ? "▾ " : "▸ ") : "• ")
                        + LegacyTextFormatting.render(entry.label()))))
                .toList());
        completeTreeRows.bounds(font, panel.x() + 4, listTop, panel.width() - 8,
                Math.max(1, listBottom - listTop));

        String selection = session.selectionKind() + ":" + session.chapterId() + ":" + session.questId();
        // The selected row is revealed only when the selection changes, so rebuilds do not undo
        // the user's scrolling.
        if (!selection.equals(completeTreeSelection)) {
            for (int i = 0; i < entries.size(); i++) if (treeSelectionMatches(entries.get(i)))
                completeTreeRows.reveal(i);
            completeTreeSelection = selection;
        }
        for (LabelFlowLayout.Cell cell : completeTreeRows.visibleRows()) {
            TreeEntry entry = entries.get(cell.index());
            treeRows.add(new TreeRow(cell.x(), cell.y(), cell.width(), cell.height(),
                    entry.kind(), entry.id(), entry.parentId()));
        }
    }

    private String treePrefix(TreeEntry entry) {
        return switch (entry.kind()) {
            case PACK -> "◆ ";
            case CHAPTER -> expandedChapters.contains(entry.id()) ? "▾ " : "▸ ";
            case QUEST -> "  • ";
        };
    }

    private int treeRowHeight(TreeEntry entry, int width) {
        // 11 pixels per wrapped line plus 12, at least 20. Two lines give 34.
        return Math.max(20, font.split(DochiGameEditorText.literal(LegacyTextFormatting.render(
                treePrefix(entry) + entry.label())), width).size() * 11 + 12);
    }

    private void buildWorkspace() {
        QuestEditorLayout.Rect header = layout.context;
        int gap = 4;
        int available = header.width() - 24;
        // The tab strip sits on the header's bottom edge and grows upward 24 pixels per row, plus
        // a 4-pixel margin.
        int tabY = header.bottom() - workspaceTabRows * 24 - 4;
        List<Page> pages = availablePages();
        // One row holds every page side by side. Two rows hold at most three per row, so a fourth
        // page wraps to row 1.
        int columns = workspaceTabRows == 1 ? pages.size() : Math.min(3, pages.size());
        // availablePages never returns an empty list, so columns is at least 1 and the division is
        // defined.
        int fluidWidth = (available - gap * (columns - 1)) / columns;
        int tabWidth = Math.min(180, fluidWidth);
        for (int index = 0; index < pages.size(); index++) {
            Page value = pages.get(index);
            Page next = value;
            int row = index / columns;
            int column = index % columns;
            addButton(
                    header.x() + 12 + column * (tabWidth + gap),
                    tabY + row * 24,
                    tabWidth,
                    q(value.key, value.fallback),
                    ignored -> switchPage(next),
                    value == page,
                    true);
            // The style is keyed to the button just added, so this must directly follow addButton,
            // which leaves it last in buttons.
            formStyles.put(buttons.get(buttons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, value == page));
        }

        // BLUEPRINT adds only the tabs here. buildBlueprintPage lays that page out over the root
        // area instead of the workspace.
        switch (page) {
            case INFO -> buildInfoPage();
            case OBJECTIVES -> buildObjectivesPage();
            case REWARDS -> buildRewardsPage();
            case ACTIONS -> buildActionsPage();
            default -> {
            }
        }
    }

    private int calculateWorkspaceTabRows(int headerWidth) {
        int gap = 4;
        // Starting at -gap counts n-1 gaps for n tabs. Four 72-pixel tabs need 4*76-4 = 300, so
        // one row fits when headerWidth is at least 324.
        int required = -gap;
        for (Page value : availablePages()) {
            required += Math.max(72, font.width(q(value.key, value.fallback)) + 16) + gap;
        }
        return required <= headerWidth - 24 ? 1 : 2;
    }

    private List<Page> availablePages() {
        // Every list starts with INFO, so INFO is always valid as the fallback page.
        return switch (session.selectionKind()) {
            case PACK -> List.of(Page.INFO);
            case CHAPTER -> List.of(Page.INFO, Page.BLUEPRINT);
            case QUEST, OBJECTIVE, REWARD, ACTION -> List.of(Page.INFO, Page.OBJECTIVES, Page.REWARDS, Page.ACTIONS);
        };
    }

    private void normalizePageForSelection() {
        // BLUEPRINT stays open while its chapter exists, even when availablePages no longer lists
        // it.
        if (page == Page.BLUEPRINT && session.document().chapter(session.chapterId()) != null) {
            return;
        }
        // Scroll offsets reset only when the page is forced back to INFO, because they belong to
        // the page being left.
        if (!availablePages().contains(page)) {
            page = Page.INFO;
            workspaceScroll = 0;
            rewardScroll = 0;
            actionScroll = 0;
            detailScroll = 0;
        }
    }

    private void buildBlueprintPage() {
        QuestEditorLayout.Rect root = layout.root;
        int headerY = root.y() + 10;
        labels.add(new Label(root.x() + 12, headerY, q("blueprint.title", "QUEST BLUEPRINT"), -7488513, false));
        String category = session.chapterId();
        labels.add(new Label(root.x() + 12, headerY + 18,
                q("blueprint.category", "Category") + ": " + (category.isBlank()
                        ? q("context.no_category", "No category selected") : category),
                DrmUiTextColors.primary(), false));
        labels.add(new Label(root.x() + 260, headerY + 18,
                q("blueprint.zoom", "Zoom") + ": " + Math.round(blueprintZoom * 100.0D) + "%",
                DrmUiTextColors.secondary(), false));
        addButton(root.right() - 104, root.y() + 8, 92, q("blueprint.back", "Back to Editor"), ignored -> switchPage(Page.INFO), false, true);

        int contentTop = root.y() + 42;
        int contentHeight = Math.max(120, root.bottom() - contentTop - 8);
        // The detail panel appears only when root is at least 720 wide. Its width is root/4 kept
        // within 260..310, so 1000 gives 260 and 1400 gives 310.
        int detailWidth = root.width() >= 720 ? Math.min(310, Math.max(260, root.width() / 4)) : 0;
        int detailGap = detailWidth > 0 ? 8 : 0;
        // The canvas is never narrower than 320, even if that runs past a narrow root.
        blueprintCanvas = new QuestEditorLayout.Rect(root.x() + 8, contentTop, Math.max(320, root.width() - detailWidth - detailGap - 16), contentHeight);
        blueprintDetail = detailWidth > 0
                ? new QuestEditorLayout.Rect(blueprintCanvas.right() + detailGap, contentTop, detailWidth, contentHeight)
                : null;

        // The graph is laid out in unzoomed units: an 800-pixel canvas at zoom 2.0 gives 400. The
        // size never drops below 1.
        QuestBlueprintGraph.Model graph = QuestBlueprintGraph.build(session.document(), category,
                Math.max(1, (int) Math.round(blueprintCanvas.width() / blueprintZoom)),
                Math.max(1, (int) Math.round(blueprintCanvas.height() / blueprintZoom)));
        for (QuestBlueprintGraph.Node node : graph.nodes()) {
            // Node sizes are scaled back to screen pixels, with a minimum card of 116x50 so text
            // stays readable at low zoom.
            int width = Math.max(116, (int) Math.round(node.width() * blueprintZoom));
            int height = Math.max(50, (int) Math.round(node.height() * blueprintZoom));
            // The outer max keeps the clamp range from inverting when a card is wider than the
            // canvas. Such a card is pinned to the left edge.
            int x = clamp(blueprintCanvas.x() + (int) Math.round(node.x() * blueprintZoom), blueprintCanvas.x(),
                    Math.max(blueprintCanvas.x(), blueprintCanvas.right() - width));
            // Same guard vertically: a card taller than the canvas is pinned to the top.
            int y = clamp(blueprintCanvas.y() + (int) Math.round(node.y() * blueprintZoom), blueprintCanvas.y(),
                    Math.max(blueprintCanvas.y(), blueprintCanvas.bottom() - height));
            String summary = q("inspector.objectives", "Objectives") + " " + node.objectiveCount()
                    + " / " + q("inspector.rewards", "Rewards") + " " + node.rewardCount();
            blueprintCards.add(new BlueprintCard(x, y, width, height, node.questId(), node.title(), summary,
                    node.questId().equals(session.questId())));
        }
        if (graph.nodes().isEmpty()) {
            labels.add(new Label(blueprintCanvas.x() + 18, blueprintCanvas.y() + 18,
                    q("blueprint.empty", "Add a quest node to this category to begin."), DrmUiTextColors.secondary(), false));
        }

        buildBlueprintDetail();
    }

    private void buildBlueprintDetail() {
        if (blueprintDetail == null) {
            return;
        }
        JsonObject quest = session.document().quest(session.questId());
        int x = blueprintDetail.x() + 12;
        int y = blueprintDetail.y() + 12;
        labels.add(new Label(x, y, q("blueprint.details", "NODE DETAILS"), -7488513, false));
        // Details show only when the selected quest belongs to the chapter on screen. Otherwise a
        // stale selection from another chapter shows the prompt instead.
        if (quest == null || !session.chapterId().equals(session.document().chapterIdForQuest(session.questId()))) {
            labels.add(new Label(x, y + 24, q("blueprint.select_node", "Select a quest node."), DrmUiTextColors.secondary(), false));
            return;
        }
        labels.add(new Label(x, y + 24, QuestJson.plainText(quest.get("title"), session.questId()), -920071, false));
        labels.add(new Label(x, y + 42, session.questId(), -6378560, false));
        labels.add(new Label(x, y + 70, q("inspector.objectives", "Objectives") + ": " + session.document().objectives(session.questId()).size(),
                DrmUiTextColors.primary(), false));
        labels.add(new Label(x, y + 88, q("inspector.rewards", "Rewards") + ": " + session.document().rewards(session.questId()).size(),
                DrmUiTextColors.primary(), false));
        // The dependency count is the length of prerequisites.quests. A missing object or array
        // counts through QuestJson's defaults.
        int dependencies = QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests").size();
        labels.add(new Label(x, y + 106, q("dependencies", "Dependencies") + ": " + dependencies,
                DrmUiTextColors.primary(), false));
        labels.add(new Label(x, y + 124, q("completion_mode", "Completion") + ": "
                + optionLabel(QuestJson.string(quest, "completionMode", "turn_in")), DrmUiTextColors.primary(), false));
        addButton(x, y + 154, Math.min(180, blueprintDetail.width() - 24), q("blueprint.edit_node", "Edit Node"),
                ignored -> switchPage(Page.INFO), false, true);
    }

    /**
     * The width fits the label plus 16 pixels of padding. The return value is the x for the next
     * action, 6 pixels further on.
     */
    private int listAction(int x, int y, String label, Runnable action, boolean enabled) {
        int width = font.width(label) + 16;
        addButton(x, y, width, label, b -> action.run(), false, enabled);
        return x + width + 6;
    }

    private void duplicateAction() {
        // Visible form fields are committed first, so the copy includes unsaved edits. A failed
        // commit or no selection aborts before any change.
        if (!commitVisibleFields() || selectedAction() == null) {
            return;
        }
        mutate("action.duplicate", () -> {
            JsonArray values = selectedActionArray();
            // deepCopy keeps the duplicate independent of its source. It is appended at the end,
            // and the selection moves to it.
            values.add(selectedAction().deepCopy());
            selectedActionIndex = values.size() - 1;
            session.selectAction();
        });
    }

    private void buildObjectivesPage() {
        QuestEditorLayout.Rect panel = layout.workspace;
        int top = workspaceContentTop();
        if (session.questId().isBlank()) {
            labels.add(new Label(panel.x() + 14, top + 12,
                    q("empty.quest_required", "Create a quest to add objectives."), DrmUiTextColors.secondary(), false));
            addButton(panel.x() + 14, top + 34, 132, q("empty.create_quest", "Create First Quest"),
                    ignored -> addQuest(), false, true);
            return;
        }

        int gap = 16;
        // The list takes a third of the panel, kept within 380..440.
        int listWidth = Math.min(440, Math.max(380, panel.width() / 3));
        int x = panel.x() + 10;
        // The tools start 30 pixels in, leaving room for the select-all check drawn at x.
        int toolsX = x + 30;
        toolsX = listAction(toolsX, top, q("reward.add", "Add"),
                this::addObjective, true);
        toolsX = listAction(toolsX, top, q("objective.group", "+ Objective Group"),
                this::addObjectiveGroup, true);
        // Duplicate needs a selected objective. Delete below needs at least one checked entry, not
        // a selection.
        toolsX = listAction(toolsX, top, q("tree.duplicate", "Duplicate"),
                this::duplicateObjective, !session.objectiveId().isBlank());
        listAction(toolsX, top, q("tree.delete", "Delete"),
                this::requestDeleteObjective, !checkedObjectives.isEmpty());
        int toolY = top;
        JsonObject root = session.document().objectiveRoot(session.questId());
        int listY = top + 28;
        List<ObjectiveEntry> entries = new ArrayList<>();
        // The tree is flattened depth-first into entries. Depth is kept for the label, and the
        // checks work on the flat list.
        collectObjectiveEntries(root, 0, entries);
        JsonArray allObjectives = new JsonArray();
        for (ObjectiveEntry entry : entries) {
            allObjectives.add(entry.value());
        }
        // Checks are pruned against the current entries before the select-all state is computed.
        retainChecks(checkedObjectives, allObjectives);
        addListCheck(x, toolY, allChecked(allObjectives, checkedObjectives), () -> {
            EditorListClipboard.toggleAll(allObjectives, checkedObjectives);
            // Using the list checks moves clipboard focus from the tree to the list.
            treeClipboardFocus = false;
        });
        int rowHeight = 22;
        // Every row takes the tallest wrapped label's height, so scrolling moves in whole, equal
        // rows.
        for (ObjectiveEntry entry : entries) {
            rowHeight = Math.max(rowHeight, wrappedRowHeight(objectiveLabel(entry), listWidth - 24));
        }
        // At least one row is shown even when the panel is shorter than a row.
        int visible = Math.max(1, (panel.bottom() - 10 - listY) / rowHeight);
        // Scroll clamps to entries minus visible: 10 entries with 4 visible allow offsets 0..6,
        // and fewer entries than rows give 0.
        workspaceScroll = clamp(workspaceScroll, 0, Math.max(0, entries.size() - visible));
        objectiveScrollbar = EditorListScrollbar.of(x, listY, listWidth, visible * rowHeight - 2,
                entries.size(), visible, workspaceScroll);
        // Rows narrow by 10 pixels when the scrollbar is shown so they don't overlap it.
        int objectiveRowWidth = objectiveScrollbar.visible() ? listWidth - 10 : listWidth;
        for (int row = 0; row < visible && workspaceScroll + row < entries.size(); row++) {
            ObjectiveEntry entry = entries.get(workspaceScroll + row);
            int y = listY + row * rowHeight;
            boolean active = QuestJson.string(entry.value(), "id", "").equals(session.objectiveId());
            String label = objectiveLabel(entry);
            objectiveRows.add(new ObjectiveRow(x, y, objectiveRowWidth, rowHeight - 2, entry.value()));
            rows.add(new PanelRow(x, y, objectiveRowWidth, rowHeight - 2, label, active, false,
                    active ? -5767312 : DrmUiTextColors.primary(), false));
        }
        if (entries.isEmpty()) {
            labels.add(new Label(x + 8, listY + 10, q("objective.empty", "No objectives. Add a leaf or group."),
                    DrmUiTextColors.secondary(), false));
        }

        QuestEditorLayout.Rect detail = new QuestEditorLayout.Rect(x + listWidth + gap, panel.y() + 6,
                Math.max(260, panel.right() - (x + listWidth + gap) - 10), panel.height() - 12);
        // The form origin moves up by detailScroll, so the inspector scrolls by offsetting where
        // fields start.
        FormBuilder builder = new FormBuilder(detail, detail.y() + 4 - detailScroll, true);
        buildObjectiveInspector(builder);
        updateDetailScroll(builder, detail);
    }

    private void buildRewardsPage() {
        QuestEditorLayout.Rect panel = layout.workspace;
        int top = workspaceContentTop();
        if (session.questId().isBlank()) {
            labels.add(new Label(panel.x() + 14, top + 12,
                    q("empty.quest_required", "Create a quest to add rewards and actions."), DrmUiTextColors.secondary(), false));
            addButton(panel.x() + 14, top + 34, 132, q("empty.create_quest", "Create First Quest"),
                    ignored -> addQuest(), false, true);
            return;
        }

        int gap = 16;
        int listWidth = Math.min(440, Math.max(380, panel.width() / 3));
        int x = panel.x() + 10;
        int rewardToolsY = top;
        int toolsX = x + 30;
        toolsX = listAction(toolsX, top, q("reward.add", "Add"),
                this::addReward, true);
        toolsX = listAction(toolsX, top, q("tree.duplicate", "Duplicate"),
                this::duplicateReward, !session.rewardId().isBlank());
        listAction(toolsX, top, q("tree.delete", "Delete"),
                this::requestDeleteReward, !checkedRewards.isEmpty());
        List<JsonObject> rewards = session.document().rewards(session.questId());
        JsonArray allRewards = new JsonArray();
        for (JsonObject value : rewards) {
            allRewards.add(value);
        }
        retainChecks(checkedRewards, allRewards);
        addListCheck(x, rewardToolsY, allChecked(allRewards, checkedRewards), () -> {
            EditorListClipboard.toggleAll(allRewards, checkedRewards);
            treeClipboardFocus = false;
        });
        int rewardY = top + 28;
        int rowHeight = 22;
        for (JsonObject reward : rewards) {
            // Rewards wrap 10 pixels narrower than objectives (34 versus 24) when the row height
            // is measured.
            rowHeight = Math.max(rowHeight, wrappedRowHeight(rewardLabel(reward), listWidth - 34));
        }
        int rewardVisible = Math.max(1, (panel.bottom() - 10 - rewardY) / rowHeight);
        rewardScroll = clamp(rewardScroll, 0, Math.max(0, rewards.size() - rewardVisible));
        rewardScrollbar = EditorListScrollbar.of(x, rewardY, listWidth, rewardVisible * rowHeight - 2,
                rewards.size(), rewardVisible, rewardScroll);
        int rewardRowWidth = rewardScrollbar.visible() ? listWidth - 10 : listWidth;
        for (int row = 0; row < rewardVisible && rewardScroll + row < rewards.size(); row++) {
            int index = rewardScroll + row;
            JsonObject reward = rewards.get(index);
            int y = rewardY + row * rowHeight;
            // A reward without an id is treated as "reward" for matching.
            String id = QuestJson.string(reward, "id", "reward");
            // Unlike objectives, a reward row highlights only while the selection kind is REWARD,
            // not merely when the ids match.
            boolean active = id.equals(session.rewardId())
                    && session.selectionKind() == QuestEditorSession.SelectionKind.REWARD;
            // index is the position in the full reward list, not the visible row, so it stays
            // correct when scrolled.
            rewardRows.add(new ValueRow(x, y, rewardRowWidth, rowHeight - 2, index, reward));
            rows.add(new PanelRow(x, y, rewardRowWidth, rowHeight - 2, rewardLabel(reward), active, false,
                    active ? -5767312 : DrmUiTextColors.primary(), false));
        }

        if (rewards.isEmpty()) {
            labels.add(new Label(x + 8, rewardY + 8,
                    q("reward.empty", "No rewards. Add one to configure it."), DrmUiTextColors.secondary(), false));
        }

        QuestEditorLayout.Rect detail = new QuestEditorLayout.Rect(x + listWidth + gap, panel.y() + 6,
                Math.max(260, panel.right() - (x + listWidth + gap) - 10), panel.height() - 12);
        FormBuilder builder = new FormBuilder(detail, detail.y() + 4 - detailScroll, true);
        // The inspector is built only for a reward selection. Otherwise the detail area shows a
        // hint.
        if (session.selectionKind() == QuestEditorSession.SelectionKind.REWARD) {
            buildRewardInspector(builder);
        } else {
            builder.note(q("rewards.select_reward_help", "Select a reward to edit it."), DrmUiTextColors.secondary());
        }
        updateDetailScroll(builder, detail);
    }

    private void buildActionsPage() {
        QuestEditorLayout.Rect panel = layout.workspace;
        int top = workspaceContentTop();
        if (session.questId().isBlank()) {
            labels.add(new Label(panel.x() + 14, top + 12,
                    q("empty.quest_required", "Create a quest to add rewards and actions."),
                    DrmUiTextColors.secondary(), false));
            // Without a quest there is nothing to attach actions to, so only the create button is
            // built.
            addButton(panel.x() + 14, top + 34, 132, q("empty.create_quest", "Create First Quest"), ignored -> addQuest(), false, true);
            return;
        }
        int gap = 16;
        // The list is a third of the workspace, held between 380 and 440 pixels.
        int listWidth = Math.min(440, Math.max(380, panel.width() / 3));
        int x = panel.x() + 10;
        int actionToolsY = top;
        int toolsX = x + 30;
        toolsX = listAction(toolsX, top, q("actions.add", "Add"), this::addAction, true);
        // Duplicate needs a selected action, while Delete works on the checked set.
        toolsX = listAction(toolsX, top, q("tree.duplicate", "Duplicate"), this::duplicateAction, selectedAction() != null);
        listAction(toolsX, top, q("tree.delete", "Delete"), this::requestDeleteAction,
                !checkedActions.isEmpty());
        JsonArray actions = selectedActionArray();
        retainChecks(checkedActions, actions);
        addListCheck(x, actionToolsY, allChecked(actions, checkedActions),
                () -> { EditorListClipboard.toggleAll(actions, checkedActions); treeClipboardFocus = false; });
        int listY = actionToolsY + 26;
        int rowHeight = 22;
        // Row height is the tallest wrapped label across all actions, not just the visible ones.
        // Every row therefore shares one height and the scroll math stays uniform.
        for (int i = 0; i < actions.size(); i++) {
            rowHeight = Math.max(rowHeight, wrappedRowHeight((i + 1) + ". " + optionLabel(QuestJson.string(actions.get(i).getAsJsonObject(), "type", "command")), listWidth - 34));
        }
        // At least one row is visible even in a very short panel. Example: bottom 400, listY 100,
        // rowHeight 22 gives (400 - 10 - 100) / 22 = 13 rows.
        int visible = Math.max(1, (panel.bottom() - 10 - listY) / rowHeight);
        // On an empty list the upper bound is 0, so the index never goes negative.
        selectedActionIndex = clamp(selectedActionIndex, 0, Math.max(0, actions.size() - 1));
        // Example: 20 actions with 13 visible allow scroll offsets 0 through 7.
        actionScroll = clamp(actionScroll, 0, Math.max(0, actions.size() - visible));
        actionScrollbar = EditorListScrollbar.of(
                x, listY, listWidth, visible * rowHeight - 2, actions.size(), visible, actionScroll);
        // When the scrollbar shows, rows give up 10 pixels of width so they do not sit under it.
        int actionRowWidth = actionScrollbar.visible() ? listWidth - 10 : listWidth;
        for (int row = 0; row < visible && actionScroll + row < actions.size(); row++) {
            int index = actionScroll + row;
            JsonObject action = actions.get(index).getAsJsonObject();
            int y = listY + row * rowHeight;
            // A row is highlighted only while the selection kind is ACTION, even if
            // selectedActionIndex points at it.
            boolean active = session.selectionKind() == QuestEditorSession.SelectionKind.ACTION
                    && index == selectedActionIndex;
            // ValueRow is the hit-test record and PanelRow is the drawn row. Both use the same
            // bounds, with 2 pixels left as a gap between rows.
            actionRows.add(new ValueRow(x, y, actionRowWidth, rowHeight - 2, index, action));
            rows.add(new PanelRow(x, y, actionRowWidth, rowHeight - 2,
                    (index + 1) + ". " + optionLabel(QuestJson.string(action, "type", "command")),
                    active, false, active ? 0xFFA7FF70 : DrmUiTextColors.primary(), false));
        }
        if (actions.isEmpty()) labels.add(new Label(x + 8, listY + 8,
                q("actions.after_complete_empty", "Add an After Complete action."),
                DrmUiTextColors.secondary(), false));

        // The detail column is at least 260 wide even if that runs past the workspace edge.
        QuestEditorLayout.Rect detail = new QuestEditorLayout.Rect(x + listWidth + gap, panel.y() + 6,
                Math.max(260, panel.right() - (x + listWidth + gap) - 10), panel.height() - 12);
        FormBuilder builder = new FormBuilder(detail, detail.y() + 4 - detailScroll, true);
        if (session.selectionKind() == QuestEditorSession.SelectionKind.ACTION) buildActionInspector(builder);
        else builder.note(q("actions.after_complete_select_help",
                "Select an After Complete action to edit it."), DrmUiTextColors.secondary());
        updateDetailScroll(builder, detail);
    }

    private void buildInfoPage() {
        QuestEditorLayout.Rect panel = layout.workspace;
        if (session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER) {
            FormBuilder builder = new FormBuilder(panel, panel.y() + 12 - detailScroll, true);
            buildChapterInspector(builder);
            updateDetailScroll(builder, panel);
            return;
        }
        QuestEditorLayout.Split columns = infoSettingsColumns();
        // Only the details column scrolls. The description column starts at a fixed offset, and
        // updateDetailScroll is given only the primary column.
        FormBuilder details = new FormBuilder(columns.primary(), columns.primary().y() + 6 - detailScroll, true);
        FormBuilder description = new FormBuilder(columns.secondary(), columns.secondary().y() + 6, false);
        if (session.selectionKind() == QuestEditorSession.SelectionKind.PACK) {
            JsonObject pack = session.document().pack();
            buildPackInspector(details);
            buildDescriptionEditor(description, "pack.description", pack, 2048);
        } else {
            JsonObject quest = session.document().quest(session.questId());
            if (quest == null) {
                details.note(q("no_quest", "Select a quest first."), DrmUiTextColors.secondary());
                description.note(q("description.category_help",
                        "Select a quest node to edit its description."),
                        DrmUiTextColors.secondary());
            }
            else {
                buildQuestInfoPage(details);
                buildQuestAvailabilityPage(details);
                buildDescriptionEditor(description, "quest.description", quest, 4096);
                buildQuestConditionPanel(quest);
            }
        }
        updateDetailScroll(details, columns.primary());
    }

    private void buildDescriptionEditor(FormBuilder builder, String key, JsonObject owner, int maxLength) {
        builder.section(q("section.description", "DESCRIPTION"));
        // Editor height is the panel height minus 76 and minus 11 pixels per wrapped line of the
        // help note below, with a floor of 80. Example: a 300-pixel panel with a 2-line note gives
        // 300 - 76 - 22 = 202.
        builder.multiline(key, q("description", "Description"),
                QuestJson.plainText(owner.get("description"), ""),
                Math.max(80, builder.panelHeight() - 76
                        - font.split(DochiGameEditorText.literal(q("text.style_help",
                                "Select description text and right-click to apply color and formatting.")),
                                Math.max(1, builder.panel.width() - 20)).size() * 11),
                maxLength);
        // This must follow the multiline call, because it looks up the field recorded for this
        // key. If no non-overlay field matches, no alignment button is registered.
        registerDescriptionAlignment(key, owner);
        builder.note(q("text.style_help",
                "Select description text and right-click to apply color and formatting."),
                DrmUiTextColors.secondary());
    }

    private void registerDescriptionAlignment(String key, JsonObject owner) {
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (!key.equals(field.key()) || field.overlay()) continue;
            textAlignment.register(key, q("description", "Description"),
                    TextBoxAlignment.from(owner, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
                    field.x() + field.width() - EditorTextAlignmentControl.buttonWidth(),
                    field.y() - EditorTextAlignmentControl.buttonHeight(), next -> {
                        // The undo point is recorded before the value changes. Clearing
                        // pendingFieldDirty stops a later field commit from treating the rebuild
                        // as an unsaved edit.
                        session.beforeMutation("description.alignment");
                        TextBoxAlignment.put(owner, TextBoxAlignment.key("description"), next);
                        session.changed();
                        pendingFieldDirty = false;
                        status = DochiGameEditorText.translate(
                                "dochi.text_alignment.changed");
                        overlay = Overlay.NONE;
                        // init is run again so the screen picks up the new alignment with
                        // the overlay closed.
                        init();
                    });
            return;
        }
    }

    private void updateDetailScroll(FormBuilder builder, QuestEditorLayout.Rect panel) {
        // contentBottom was laid out with detailScroll already subtracted, so adding it back gives
        // the unscrolled bottom. Example: contentBottom 500, detailScroll 40, panel bottom 410
        // gives max scroll 500 + 40 - 400 = 140.
        detailMaxScroll = Math.max(0, builder.contentBottom() + detailScroll - (panel.bottom() - 10));
        // Clamping keeps the offset valid when content shrinks, for example after switching
        // quests.
        detailScroll = clamp(detailScroll, 0, detailMaxScroll);
    }

    private void buildPackInspector(FormBuilder b) {
        JsonObject pack = session.document().pack();
        b.section(q("section.identity", "IDENTITY"));
        b.field("pack.id", q("pack_id", "Pack ID"), session.document().packId(), 160);
        b.field("pack.title", q("title_label", "Title"), QuestJson.plainText(pack.get("title"), ""), 256);
        b.section(q("section.runtime", "RUNTIME"));
        boolean enabled = QuestJson.bool(pack, "enabled", true);
        // The lambda writes the negation of the value read at build time, so the toggle relies on
        // the screen being rebuilt after each change.
        b.toggle(q("enabled", "Enabled"), enabled, () -> mutate("pack.enabled", () -> pack.addProperty("enabled", !enabled)));
        b.readonly(q("inspector.categories", "Categories"), Integer.toString(session.document().chapters().size()));
        b.readonly(q("inspector.quests", "Quests"), Integer.toString(session.document().questIds().size()));
    }

    private void buildChapterInspector(FormBuilder b) {
        JsonObject chapter = session.document().chapter(session.chapterId());
        if (chapter == null) {
            b.note(q("context.no_category", "Select a category."), DrmUiTextColors.secondary());
            return;
        }
        b.section(q("section.identity", "IDENTITY"));
        b.field("chapter.id", q("category.id", "Category ID"), QuestJson.string(chapter, "id", ""), 160);
        b.field("chapter.title", q("title_label", "Title"), QuestJson.plainText(chapter.get("title"), ""), 256);
        b.number("chapter.order", q("category.order", "Order"), QuestJson.integer(chapter, "order", 100));
        b.section(q("section.contents", "CONTENTS"));
        b.readonly(q("inspector.quests", "Quests"),
                Integer.toString(session.document().questIdsForChapter(session.chapterId()).size()));
        b.note(q("category.help",
                        "Use the tree arrows to change category and quest order."),
                DrmUiTextColors.secondary());
    }

    private void buildQuestInfoPage(FormBuilder b) {
        JsonObject quest = session.document().quest(session.questId());
        if (quest == null) { b.note(q("no_quest", "Select a quest first."), DrmUiTextColors.secondary()); return; }
        b.section(q("section.identity", "IDENTITY"));
        b.field("quest.id", q("quest_id", "Quest ID"), session.questId(), 160);
        b.field("quest.title", q("title_label", "Title"), QuestJson.plainText(quest.get("title"), ""), 256);

        b.section(q("section.lifecycle", "QUEST FLOW"));
        // The stored default "dialogue" is not among START_POLICIES. The picker shows the mapped
        // value from editorStartPolicy, and setStartPolicy also receives the authored one.
        String authoredStartPolicy = QuestJson.string(quest, "startPolicy", "dialogue");
        String startPolicy = editorStartPolicy(authoredStartPolicy);
        b.select(q("start_policy", "Start Policy"), optionLabel(startPolicy),
                () -> openSinglePicker("quest.start_policy", q("start_policy", "Start Policy"),
                        List.of(START_POLICIES), startPolicy,
                        selected -> setStartPolicy(quest, authoredStartPolicy, selected)));
        if ("manual_accept".equals(startPolicy)) {
            b.section(q("section.accept_sources", "ACCEPT SOURCES"));
            boolean npcInteraction = acceptSourceEnabled(quest, "npc_interaction");
            boolean journal = acceptSourceEnabled(quest, "journal");
            b.toggle(q("accept_source.npc_interaction", "NPC Interaction / Dialogue"),
                    npcInteraction, () -> toggleAcceptSource(quest, "npc_interaction"));
            b.toggle(q("accept_source.journal", "Player Quest Journal"), journal,
                    () -> toggleAcceptSource(quest, "journal"));
            b.note(q("accept_source.help",
                    "NPC interaction uses a Dialogue quest_start action. Journal enables the player Accept button."),
                    DrmUiTextColors.secondary());
        }
        String completion = QuestJson.string(quest, "completionMode", "turn_in");
        b.select(q("completion_mode", "Completion"), optionLabel(completion), () -> openSinglePicker("quest.completion_mode",
                q("completion_mode", "Completion"), List.of(COMPLETION_MODES), completion,
                selected -> quest.addProperty("completionMode", selected)));

        JsonObject turnIn = QuestJson.object(quest, "turnIn");
        boolean consume = QuestJson.bool(turnIn, "consumeDeliveryObjectives", true);
        b.toggle(q("quest.consume_delivery", "Consume Delivery Items"), consume, () -> mutate("quest.turnin", () -> {
            turnIn.addProperty("consumeDeliveryObjectives", !consume);
            // Re-adding turnIn stores the change even when the quest had no turnIn object before.
            quest.add("turnIn", turnIn);
        }));
        JsonObject repeat = QuestJson.object(quest, "repeat");
        String repeatMode = QuestJson.string(repeat, "mode", "never");
        b.select(q("quest.repeat", "Repeat"), optionLabel(repeatMode), () -> openSinglePicker("quest.repeat",
                q("quest.repeat", "Repeat"), List.of(REPEAT_MODES), repeatMode,
                selected -> { repeat.addProperty("mode", selected); if ("cooldown".equals(selected) && !repeat.has("cooldownTicks")) repeat.addProperty("cooldownTicks", 1_200); quest.add("repeat", repeat); }));
        if ("cooldown".equals(repeatMode)) b.number("quest.cooldown", q("quest.cooldown", "Cooldown Ticks"), QuestJson.longValue(repeat, "cooldownTicks", 1_200L));
    }

    private void buildQuestAvailabilityPage(FormBuilder b) {
        JsonObject quest = session.document().quest(session.questId());
        if (quest == null) { b.note(q("no_quest", "Select a quest first."), DrmUiTextColors.secondary()); return; }
        b.section(q("section.availability", "AVAILABILITY"));
        JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
        String prerequisiteMode = QuestJson.string(prerequisites, "mode", "all");
        b.select(q("quest.prerequisite_mode", "Prerequisite Mode"), optionLabel(prerequisiteMode), () -> openSinglePicker(
                "quest.prerequisite_mode", q("quest.prerequisite_mode", "Prerequisite Mode"),
                List.of(PREREQUISITE_MODES), prerequisiteMode,
                selected -> { prerequisites.addProperty("mode", selected); quest.add("prerequisites", prerequisites); }));
        // The shown count never drops below 1, even if the stored value is lower.
        if ("required_count".equals(prerequisiteMode)) b.number("quest.prerequisite_required_count", q("quest.prerequisite_required_count", "Required Quests"),
                Math.max(1, QuestJson.integer(prerequisites, "requiredCount", 1)));
        String requiredState = QuestJson.string(prerequisites, "requiredState", "completed");
        b.select(q("quest.prerequisite_state", "Required State"), optionLabel(requiredState), () -> openSinglePicker(
                "quest.prerequisite_state", q("quest.prerequisite_state", "Required State"),
                List.of(PREREQUISITE_STATES), requiredState,
                selected -> { prerequisites.addProperty("requiredState", selected); quest.add("prerequisites", prerequisites); }));
        JsonArray dependencyArray = QuestJson.array(prerequisites, "quests");
        b.select(q("dependencies", "Dependencies"), dependencyArray.size() + " " + q("selected", "selected"), () -> openDependencyPicker(quest));
        JsonObject visibility = QuestJson.object(quest, "visibility");
        String visibilityMode = QuestJson.string(visibility, "mode", "after_dependencies");
        b.select(q("quest.visibility", "Visibility"), optionLabel(visibilityMode), () -> openSinglePicker("quest.visibility", q("quest.visibility", "Visibility"),
                List.of(VISIBILITY_MODES), visibilityMode, selected -> { visibility.addProperty("mode", selected); quest.add("visibility", visibility); }));
        boolean hideDetails = QuestJson.bool(visibility, "hideDetailsUntilActive", false);
        b.toggle(q("quest.hide_details", "Hide Details Until Active"), hideDetails, () -> mutate("quest.visibility", () -> {
            visibility.addProperty("hideDetailsUntilActive", !hideDetails); quest.add("visibility", visibility);
        }));
        JsonObject source = QuestJson.object(quest, "source");
        // The import section appears only for a non-empty source whose type is not "native", and a
        // missing type counts as native.
        if (source.size() > 0 && !"native".equals(QuestJson.string(source, "type", "native"))) {
            b.section(q("section.source", "IMPORT SOURCE"));
            b.readonly(q("source.type", "Source"), QuestJson.string(source, "type", ""));
            b.readonly(q("source.external_id", "External ID"), QuestJson.string(source, "externalId", ""));
            b.readonly(q("source.status", "Status"), QuestJson.string(source, "importStatus", ""));
        }
    }

    private boolean hasInlineConditions() {
        // Inline conditions need the INFO page and an existing quest, not a pack or chapter
        // selection. The columns narrow to make room only in that case.
        return page == Page.INFO && session.selectionKind() != QuestEditorSession.SelectionKind.PACK
                && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER
                && session.document().quest(session.questId()) != null;
    }

    private QuestEditorLayout.Split infoSettingsColumns() {
        return hasInlineConditions() ? layout.infoColumns(conditionsPanelWidth) : layout.infoColumns();
    }

    private int conditionHelpHeight() {
        // This reads conditionsBounds, so it is only valid after buildQuestConditionPanel has
        // assigned it.
        return EditorLabelUi.wrappedHeight(font,
                DochiGameEditorText.literal(q("additional_conditions.context_help",
                        "Context Entity conditions pass an NPC only during NPC-driven checks; automatic checks have no context entity.")),
                Math.max(1, conditionsBounds.width() - 16));
    }

    private void buildQuestConditionPanel(JsonObject quest) {
        conditionsBounds = layout.conditionColumn(conditionsPanelWidth);
        JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
        JsonObject group = DialogueConditionGroup.defaults();
        group.addProperty("enabled", QuestJson.bool(prerequisites, "conditionsEnabled", true));
        group.addProperty("conditionMode", QuestJson.string(prerequisites, "conditionMode", "and"));
        // The conditions are deep-copied so that edits in the panel do not reach the quest's
        // prerequisites until the result callback writes them back.
        group.add("conditions", QuestJson.array(prerequisites, "conditions").deepCopy());
        // Reload the panel only when another quest is shown or the stored conditions differ from it.
        if (!conditionsQuestId.equals(session.questId()) || !additionalConditionsPanel.result().equals(group)) {
            additionalConditionsPanel.load(group);
            conditionsQuestId = session.questId();
        }
        QuestEditorLayout.Rect p = conditionsBounds;
        additionalConditionsPanel.build(this, font, p.x() + 8, p.y() + 32, p.width() - 16,
                p.height() - 44 - conditionHelpHeight(), layout.width, layout.height, renderScale(),
                widget -> addRenderableWidget(widget),
                () -> { if (commitVisibleFields()) init(); },
                () -> { if (!commitVisibleFields()) return false; session.beforeMutation("quest.additional_conditions"); return true; },
                result -> {
                    // The quest is fetched again when the result arrives, not captured at build
                    // time, so the write goes to whichever quest is selected then. If no quest is
                    // selected, the result is dropped.
                    JsonObject current = session.document().quest(session.questId());
                    if (current == null) return;
                    JsonObject target = QuestJson.object(current, "prerequisites");
                    target.addProperty("conditionsEnabled", DialogueConditionGroup.enabled(result));
                    target.addProperty("conditionMode", DialogueConditionGroup.mode(result));
                    target.add("conditions", DialogueConditionGroup.conditionsCopy(result));
                    // quest.add re-attaches prerequisites, so the write is stored whether or not
                    // QuestJson.object returned an object already inside the quest.
                    current.add("prerequisites", target);
                    session.changed(); pendingFieldDirty = false;
                });
    }

    private void buildObjectiveInspector(FormBuilder b) {
        // Two cases show the same prompt: nothing is selected, or the selected ID no longer
        // resolves to an objective in the quest.
        if (session.selectionKind() != QuestEditorSession.SelectionKind.OBJECTIVE
                || session.objectiveId().isBlank()) {
            b.note(q("no_objective", "Select an objective."), DrmUiTextColors.secondary());
            return;
        }
        JsonObject objective = session.document().findObjective(session.questId(), session.objectiveId());
        if (objective == null) {
            b.note(q("no_objective", "Select an objective."), DrmUiTextColors.secondary());
            return;
        }
        b.section(q("section.identity", "IDENTITY"));
        b.field("objective.id", q("objective_id", "Objective ID"), QuestJson.string(objective, "id", ""), 160);
        b.field("objective.title", q("title_label", "Title"), QuestJson.plainText(objective.get("title"), ""), 256);
        boolean optional = QuestJson.bool(objective, "optional", false);
        // The toggle writes the opposite of the value captured when the form was built, so it is
        // only correct if the form is rebuilt after each change.
        b.toggle(q("objective.optional", "Optional"), optional, () ->
                mutate("objective.optional", () -> objective.addProperty("optional", !optional)));

        // Groups have no type or required amount. Their inspector stops after the group fields.
        if (isObjectiveGroup(objective)) {
            b.section(q("section.objective_group", "OBJECTIVE GROUP"));
            String mode = QuestJson.string(objective, "mode", "all");
            b.select(q("objective.group_mode", "Group Mode"), optionLabel(mode), () -> openSinglePicker(
                    "objective.group_mode",
                    q("objective.group_mode", "Group Mode"),
                    List.of(GROUP_MODES),
                    mode,
                    value -> objective.addProperty("mode", value)
            ));
            // The requiredCount field only appears in required_count mode. Switching to another
            // mode leaves any stored count untouched.
            if ("required_count".equals(mode)) {
                b.number(
                        "objective.required_count",
                        q("objective.required_count", "Required Children"),
                        QuestJson.integer(objective, "requiredCount", 1)
                );
            }
            b.readonly(q("objective.children", "Children"),
                    Integer.toString(QuestJson.array(objective, "children").size()));
            return;
        }

        // With no stored type the objective is shown as a dialogue signal, and typeId normalises
        // the stored string before the switch below compares full ids.
        String type = QuestJson.typeId(QuestJson.string(objective, "type", "dialogue_signal"));
        b.section(q("section.objective", "OBJECTIVE"));
        b.selectAndNumber(
                q("type", "Type"),
                objectiveTypeLabel(type),
                () -> openObjectiveTypePicker(objective, type),
                "objective.required",
                q("required", "Required"),
                Math.max(1, QuestJson.longValue(objective, "required", 1))
        );

        switch (type) {
            case "dochi_rpg_maker:location" -> buildLocationObjectiveInspector(b, objective);
            case "dochi_rpg_maker:item" -> buildItemObjectiveInspector(b, objective);
            case "dochi_rpg_maker:kill" -> buildKillObjectiveInspector(b, objective);
            case "dochi_rpg_maker:faction_score" -> buildFactionObjectiveInspector(b, objective);
            case "dochi_rpg_maker:external_unresolved" -> {
                b.section(q("section.mapping", "MANUAL MAPPING"));
                b.note(
                        QuestJson.string(objective, "reason", q(
                                "objective.unresolved",
                                "Choose a supported objective type."
                        )),
                        0xFFFFB070
                );
            }
            // Types not handled here fall back to a registered editor extension. If none exists,
            // only a help note is shown.
            default -> {
                var extension = QuestObjectiveEditorRegistry.find(type);
                if (extension != null) {
                    b.select(
                            DochiGameEditorText.translate(extension.labelKey()),
                            extension.summary(objective),
                            () -> {
                                // Visible fields are committed first so typed text is not lost
                                // while the extension's editor is open. If the commit fails, the
                                // extension is not opened.
                                if (commitVisibleFields()) {
                                    extension.open(this, objective, () -> {
                                        // On return the session is marked changed and init
                                        // runs again, so the inspector reflects the edit.
                                        session.changed();
                                        init();
                                    });
                                }
                            }
                    );
                    b.liveValue(() -> extension.currentValue(objective));
                } else {
                    b.note(DochiGameEditorText.translate(
                            "dochi.dialogue.quest.direct_objective_help"
                    ), DrmUiTextColors.secondary());
                }
            }
        }
    }

    private void buildLocationObjectiveInspector(
            FormBuilder b,
            JsonObject objective
    ) {
        JsonObject target = QuestJson.object(objective, "target");
        b.section(q("section.target", "TARGET"));
        b.fieldWithPicker(
                "objective.dimension",
                q("dimension", "Dimension"),
                QuestJson.string(target, "dimension", "minecraft:overworld"),
                192,
                () -> openSinglePicker(
                        "objective.dimension",
                        q("dimension", "Dimension"),
                        List.of(
                                "minecraft:overworld",
                                "minecraft:the_nether",
                                "minecraft:the_end"
                        ),
                        QuestJson.string(
                                target,
                                "dimension",
                                "minecraft:overworld"
                        ),
                        value -> {
                            target.addProperty("dimension", value);
                            // Adding target back makes sure the objective holds this object,
                            // whether or not it already had a "target" entry.
                            objective.add("target", target);
                        }
                )
        );
        // The shape is inferred rather than stored. It is "box" only when both min and max exist,
        // so a target with just one of them shows as a sphere.
        String shape = target.has("min") && target.has("max") ? "box" : "sphere";
        b.select(q("objective.shape", "Shape"), optionLabel(shape), () -> openSinglePicker(
                "objective.shape",
                q("objective.shape", "Shape"),
                List.of(LOCATION_SHAPES),
                shape,
                value -> setLocationShape(objective, value)
        ));
        if ("box".equals(shape)) {
            // The default box runs from (0, 64, 0) to (1, 65, 1), a single 1×1×1 block region.
            JsonArray min = triple(QuestJson.array(target, "min"), 0, 64, 0);
            JsonArray max = triple(QuestJson.array(target, "max"), 1, 65, 1);
            b.coordinateRow("objective.min", q("objective.min", "Min XYZ"), min);
            b.coordinateRow("objective.max", q("objective.max", "Max XYZ"), max);
        } else {
            // The default sphere is centred at (0, 64, 0) with radius 4.
            JsonArray position = triple(QuestJson.array(target, "position"), 0, 64, 0);
            b.coordinateRadiusRow(
                    "objective.position",
                    q("objective.position", "Position"),
                    position,
                    "objective.radius",
                    q("objective.radius", "Radius"),
                    QuestJson.longValue(target, "radius", 4)
            );
        }
        b.action(q("objective.use_current", "Use Current Position"), this::useCurrentLocation);
    }

    private void buildItemObjectiveInspector(FormBuilder b, JsonObject objective) {
        b.section(q("section.item", "ITEM"));
        // The item is read from the top-level "item" first and then from target.item. The picker
        // only ever writes the top-level key.
        String item = firstNonBlank(
                QuestJson.string(objective, "item", ""),
                QuestJson.string(QuestJson.object(objective, "target"), "item", "")
        );
        b.fieldWithPicker(
                "objective.item",
                q("item_id", "Item"),
                item,
                256,
                () -> openSinglePicker(
                        "objective.item",
                        q("picker.item", "Select Item"),
                        Arrays.asList(EditorValueProvider.itemIds()),
                        item,
                        value -> objective.addProperty("item", value)
                )
        );
        String mode = QuestJson.string(objective, "itemMode", "possession");
        b.select(q("item_mode", "Mode"), optionLabel(mode), () -> openSinglePicker(
                "objective.item_mode",
                q("item_mode", "Item Mode"),
                List.of(ITEM_MODES),
                mode,
                value -> objective.addProperty("itemMode", value)
        ));
    }

    private void buildKillObjectiveInspector(FormBuilder b, JsonObject objective) {
        b.section(q("section.target", "TARGET"));
        String entity = QuestJson.string(objective, "entity", "");
        b.fieldWithPicker(
                "objective.entity",
                q("entity_id", "Entity"),
                entity,
                192,
                () -> openSinglePicker(
                        "objective.entity",
                        q("picker.entity", "Select Entity"),
                        Arrays.asList(EditorValueProvider.entityTypeIds()),
                        entity,
                        value -> objective.addProperty("entity", value)
                )
        );
        String displayEntity = QuestJson.string(objective, "displayEntity", "");
        b.fieldWithPicker("objective.display_entity",
                q("objective.display_entity", "Preview Entity Override"), displayEntity, 192,
                () -> openSinglePicker("objective.display_entity",
                        q("picker.entity", "Select Entity"),
                        Arrays.asList(EditorValueProvider.entityTypeIds()), displayEntity,
                        value -> objective.addProperty("displayEntity", value)));
        b.field(
                "objective.entity_tag",
                q("objective.entity_tag", "Entity Type Tag"),
                QuestJson.string(objective, "entityTag", ""),
                192
        );
        b.field(
                "objective.entity_name",
                q("objective.npc_name", "NPC Name"),
                QuestJson.string(objective, "entityName", ""),
                192
        );
        b.field(
                "objective.custom_tags",
                q("objective.custom_tags", "Custom Tags"),
                customTagsText(objective),
                256
        );
        b.note(
                q(
                        "objective.kill_filters_help",
                        "Non-empty filters are combined. Separate custom tags with commas."
                ),
                DrmUiTextColors.secondary()
        );
    }

    private void buildFactionObjectiveInspector(FormBuilder b, JsonObject objective) {
        b.section(q("section.faction", "FACTION"));
        b.field(
                "objective.faction",
                q("faction", "Faction ID / Name"),
                QuestJson.string(objective, "faction", ""),
                192
        );
        // Operators are shown as the raw symbol, not through optionLabel.
        String op = QuestJson.string(objective, "op", ">=");
        b.select(q("operator", "Operator"), op, () -> openSinglePicker(
                "objective.operator",
                q("operator", "Operator"),
                List.of(OPERATORS),
                op,
                value -> objective.addProperty("op", value)
        ));
    }

    private void buildRewardInspector(FormBuilder b) {
        JsonObject reward = selectedReward();
        if (reward == null) {
            b.note(q("no_reward", "Select a reward."), DrmUiTextColors.secondary());
            return;
        }
        // A reward with no type is treated as XP.
        String type = QuestJson.typeId(QuestJson.string(reward, "type", "xp"));
        b.section(q("section.identity", "IDENTITY"));
        b.field("reward.id", q("reward_id", "Reward ID"), QuestJson.string(reward, "id", ""), 160);
        b.section(q("section.reward", "REWARD"));
        b.select(
                q("type", "Type"),
                rewardTypeLabel(type),
                () -> openRewardTypePicker(reward, type)
        );
        // Amount is shown for every reward type, including command and unknown types.
        b.number("reward.amount", q("amount", "Amount"), QuestJson.longValue(reward, "amount", 1));
        switch (type) {
            case "dochi_rpg_maker:item" -> {
                String item = QuestJson.string(reward, "item", "minecraft:stone");
                b.fieldWithPicker(
                        "reward.item",
                        q("item_id", "Item"),
                        item,
                        256,
                        () -> openSinglePicker(
                                "reward.item",
                                q("picker.item", "Select Item"),
                                Arrays.asList(EditorValueProvider.itemIds()),
                                item,
                                value -> reward.addProperty("item", value)
                        )
                );
            }
            case "dochi_rpg_maker:currency" -> {
                String currency = QuestJson.string(reward, "currency", "coin");
                List<String> values = Arrays.asList(
                        EditorValueProvider.currencyIds(false, List.of(), currency)
                );
                b.fieldWithPicker(
                        "reward.currency",
                        q("currency_id", "Currency"),
                        currency,
                        160,
                        () -> openSinglePicker(
                                "reward.currency",
                                q("picker.currency", "Select Currency"),
                                values,
                                currency,
                                value -> reward.addProperty("currency", value)
                        )
                );
            }
            case "dochi_rpg_maker:command" -> {
                b.command("reward.command",
                        q("command", "Command"),
                        QuestJson.string(reward, "command", ""));
                b.note(q("command.placeholder_help",
                                "@s = player · @npc = current NPC context · {player} / {uuid} are supported"),
                        DrmUiTextColors.secondary());
            }
            case "dochi_rpg_maker:xp" -> {
                // "mode" wins over "xpMode". Picking a value writes "mode" and removes "xpMode",
                // so only one key remains afterwards.
                String mode = QuestJson.string(reward, "mode",
                        QuestJson.string(reward, "xpMode", "points"));
                b.select(
                        q("xp_mode", "XP Mode"),
                        optionLabel(mode),
                        () -> openSinglePicker(
                                "reward.xp_mode",
                                q("xp_mode", "XP Mode"),
                                List.of(XP_MODES),
                                mode,
                                value -> {
                                    reward.addProperty("mode", value);
                                    reward.remove("xpMode");
                                }
                        )
                );
            }
            // Unknown reward types can only be edited through their raw "value" string.
            default -> b.field(
                    "reward.value",
                    q("value", "Value"),
                    QuestJson.string(reward, "value", ""),
                    512
            );
        }
    }

    private void buildActionInspector(FormBuilder b) {
        JsonObject action = selectedAction();
        if (action == null) {
            b.note(q("actions.empty", "Add or select a quest event action."), DrmUiTextColors.secondary());
            return;
        }
        String type = QuestJson.string(action, "type", "command");
        b.section(q("section.action", "ACTION"));
        b.note(q(
                "actions.after_complete_help",
                "Runs once after rewards are granted and the quest enters Completed state."
        ), DrmUiTextColors.secondary());
        b.select(
                q("type", "Type"),
                optionLabel(type),
                () -> openActionTypePicker(action, type)
        );
        // For a DNPC-sourced faction_score action the generic description is skipped, because
        // buildScoreAction shows its own relation help for that source.
        DialogueActionRegistry.find(type).ifPresent(descriptor -> {
            if ("faction_score".equals(type)
                    && "dnpc".equals(QuestJson.string(action, "scoreSource", "customnpcs"))) return;
            // The per-type translation key wins. The descriptor's description is only the fallback
            // text.
            String help = q(
                    "actions.help." + type,
                    DochiGameEditorText.translateIfKey(descriptor.description())
            );
            if (!help.isBlank()) b.note(help, DrmUiTextColors.secondary());
        });
        switch (type) {
            case "command" -> {
                b.command("action.command",
                        q("command", "Command"),
                        firstNonBlank(QuestJson.string(action, "command", ""), QuestJson.string(action, "value", "")));
                b.note(q("command.placeholder_help",
                                "@s = player · @npc = current NPC context · {player} / {uuid} are supported"),
                        DrmUiTextColors.secondary());
            }
            case "tag" -> {
                String op = QuestJson.string(action, "op", "add");
                b.select(
                        q("operator", "Operation"),
                        optionLabel(op),
                        () -> openSinglePicker(
                                "action.op",
                                q("operator", "Operation"),
                                List.of("add", "remove", "toggle"),
                                op,
                                value -> action.addProperty("op", value)
                        )
                );
                b.field("action.key", q("actions.tag", "Tag"), QuestJson.string(action, "key", ""), 192);
            }
            case "item" -> {
                String op = QuestJson.string(action, "itemOp", "give");
                b.select(
                        q("operator", "Operation"),
                        optionLabel(op),
                        () -> openSinglePicker(
                                "action.item_op",
                                q("operator", "Operation"),
                                List.of("give", "take", "set"),
                                op,
                                value -> action.addProperty("itemOp", value)
                        )
                );
                // Lookup order is itemId, then key, then minecraft:stone. The picker writes only
                // itemId.
                String item = firstNonBlank(
                        QuestJson.string(action, "itemId", ""),
                        QuestJson.string(action, "key", ""),
                        "minecraft:stone"
                );
                b.fieldWithPicker(
                        "action.item",
                        q("item_id", "Item"),
                        item,
                        256,
                        () -> openSinglePicker(
                                "action.item",
                                q("picker.item", "Select Item"),
                                Arrays.asList(EditorValueProvider.itemIds()),
                                item,
                                value -> action.addProperty("itemId", value)
                        )
                );
                b.number(
                        "action.count",
                        q("amount", "Amount"),
                        QuestJson.longValue(action, "count", 1)
                );
            }
            case "faction_score" -> buildScoreAction(b, action);
            case "advancement" -> {
                actionOperation(b, action, "advancementOp", java.util.List.of("grant", "revoke"), "grant");
                String advancement = firstNonBlank(QuestJson.string(action, "advancement", ""),
                        QuestJson.string(action, "value", ""), "minecraft:story/root");
                b.fieldWithPicker("action.advancement", q("actions.advancement", "Advancement"), advancement,
                        256, () -> openSinglePicker("action.advancement",
                                q("actions.advancement", "Advancement"),
                                Arrays.asList(EditorValueProvider.advancementIds()),
                                advancement, value -> action.addProperty("advancement", value)));
                b.field("action.criterion", q("actions.criterion", "Criterion"),
                        QuestJson.string(action, "criterion", ""), 160);
            }
            // Both animation type ids share the same fields.
            case "gecko_animation", "geckolib_animation" -> {
                b.field("action.animation", q("actions.animation", "Animation clip"),
                        firstNonBlank(QuestJson.string(action, "animation", ""),
                                QuestJson.string(action, "clip", ""),
                                QuestJson.string(action, "value", "idle")), 160);
                actionOperation(b, action, "playback", java.util.List.of("once", "loop", "hold_last"), "once");
                b.field("action.speed", q("actions.speed", "Playback speed"),
                        QuestJson.string(action, "speed", "1.0"), 16);
                // The default of 600 ticks is 30 seconds at 20 ticks per second.
                b.number("action.durationTicks", q("actions.duration", "Duration (ticks)"),
                        QuestJson.longValue(action, "durationTicks", 600));
            }
            case "ftb_task", "ftb_complete" -> {
                String quest = QuestJson.string(action, "quest", "");
                b.fieldWithPicker("action.quest", q("quest_id", "Quest"), quest, 192, () -> {
                    // Visible fields are committed before the picker opens. A failed commit
                    // cancels the open.
                    if (!commitVisibleFields()) return;
                    QuestCompatClientService.openQuestPicker(this, quest, selected -> {
                        // Keep this order: beforeMutation before the property is written, then
                        // changed, then the rebuild.
                        session.beforeMutation("action.quest");
                        action.addProperty("quest", selected);
                        session.changed();
                        init();
                    });
                });
                // The task index is only offered for ftb_task. It defaults to 0.
                if ("ftb_task".equals(type)) b.number("action.task", q("actions.ftb_task", "FTB task index"),
                        QuestJson.longValue(action, "task", 0));
            }
            default -> {
                // Any "quest_" type without a stored quest defaults to the quest being edited,
                // qualified by pack. For example, pack "demo" and quest "intro" give "demo:intro".
                if (type.startsWith("quest_")) {
                    String questId = firstNonBlank(
                            DialogueQuestAction.questId(action),
                            session.document().packId() + ":" + session.questId()
                    );
                    b.fieldWithPicker("action.quest", q("quest_id", "Quest"), questId,
                            192, () -> {
                        if (!commitVisibleFields()) return;
                        // The picker lists the drafts in this document, not server quests. Each ID
                        // is prefixed with the pack ID, and the title falls back to the bare ID.
                        List<DrmQuestCatalog.Entry> drafts = session.document()
                                .questIds().stream().map(id -> {
                                    JsonObject draft = session.document().quest(id);
                                    return new DrmQuestCatalog.Entry(
                                            session.document().packId() + ":" + id,
                                            QuestJson.plainText(draft.get("title"), id), "",
                                            QuestJson.plainText(draft.get("description"), ""),
                                            List.of(), "");
                                }).toList();
                        DrmQuestPickerScreen.open(this, questId, drafts, selected -> {
                            session.beforeMutation("action.quest");
                            DialogueQuestAction.setQuestId(action, selected);
                            session.changed();
                            init();
                        });
                    });
                    // Only quest_signal carries a signal key and amount.
                    if ("quest_signal".equals(type)) {
                        b.field("action.signal", q("signal", "Signal Key"),
                                QuestJson.string(action, "signal", ""), 192);
                        b.number("action.amount", q("amount", "Amount"),
                                QuestJson.longValue(action, "amount", 1));
                    }
                    if (DialogueQuestAction.objectiveAction(type)) {
                        String objectiveId = DialogueQuestAction.objectiveId(action);
                        b.fieldWithPicker("action.objective", q("objective.id", "Objective ID"), objectiveId, 192,
                                () -> openActionObjectivePicker(action, objectiveId));
                    }
                } else buildRegisteredActionFields(b, action, type);
            }
        }
    }

    private void buildScoreAction(FormBuilder b, JsonObject action) {
        // The flag is set before the request goes out, so rebuilding the form again and again
        // sends at most one request. Until a reply arrives, scoreTargets stays empty and DNPC
        // counts as unavailable.
        if (!scoreCatalogRequested) { scoreCatalogRequested = true; QuestNetwork.requestScoreTargets(); }
        String source = QuestJson.string(action, "scoreSource", "customnpcs");
        List<String> sources = new ArrayList<>(List.of("customnpcs"));
        // DNPC is offered when the server reports it, or when the action already stores it. The
        // second case keeps an existing choice selectable and visible even if the server lacks
        // DNPC.
        if (QuestJson.bool(scoreTargets, "dnpcAvailable", false) || "dnpc".equals(source)) sources.add("dnpc");
        b.select(q("actions.score_source", "Score target"), scoreSourceLabel(source), () -> openSinglePicker(
                "action.scoreSource", q("actions.score_source", "Score target"), sources, source,
                value -> action.addProperty("scoreSource", value)));
        actionOperation(b, action, "factionOp", java.util.List.of("add", "take", "set"), "add");
        boolean dnpc = "dnpc".equals(source);
        // DNPC targets are stored under "relationGroup". CustomNPCs targets go under "faction",
        // with "key" read as a fallback for older actions.
        String property = dnpc ? "relationGroup" : "faction";
        String current = dnpc ? QuestJson.string(action, property, "")
                : firstNonBlank(QuestJson.string(action, property, ""), QuestJson.string(action, "key", ""));
        b.fieldWithPicker("action." + property,
                dnpc ? q("actions.relation_group", "Relation group") : q("faction", "Faction ID / Name"),
                current, 192, () -> openScoreTargetPicker(action, source, current));
        b.number("action.amount", q("amount", "Amount"), QuestJson.longValue(action, "amount", 1));
        if (dnpc) b.note(q("actions.relation_help",
                        "Changes this player's reputation with the selected DNPC group. The result is limited to -1,000,000..1,000,000."),
                DrmUiTextColors.secondary());
        // The action is left as stored; only a warning is added when the server does not report
        // DNPC.
        if (dnpc && !QuestJson.bool(scoreTargets, "dnpcAvailable", false))
            b.note(q("actions.relation_unavailable",
                            "A compatible DNPC server is required. The stored action is preserved."),
                    0xFFFFB070);
    }

    private static String scoreSourceLabel(String source) {
        return "dnpc".equals(source) ? q("actions.score_source_dnpc", "DNPC relation")
                : q("actions.score_source_customnpcs", "CustomNPCs faction");
    }

    /**
     * The label is "name [id]" when the server gives a distinct name, for example "City Guard
     * [guards]". An ID not in the catalog is shown as itself.
     */
    private String scoreTargetLabel(String source, String id) {
        for (JsonElement value : QuestJson.array(scoreTargets, source)) {
            if (!value.isJsonObject()) continue;
            JsonObject row = value.getAsJsonObject();
            if (id.equals(QuestJson.string(row, "id", ""))) {
                String name = QuestJson.string(row, "name", id);
                return name.equals(id) ? id : name + " [" + id + "]";
            }
        }
        return id;
    }

    /**
     * Labels are chosen by picker key. "action.json" values are shown raw, and every other key
     * goes through optionLabel.
     */
    private String pickerValueLabel(String key, String value) {
        if ("action.scoreSource".equals(key)) return scoreSourceLabel(value);
        if (key.startsWith("action.scoreTarget.")) {
            return scoreTargetLabel(key.substring("action.scoreTarget.".length()), value);
        }
        return "action.json".equals(key) ? value : optionLabel(value);
    }

    private void openScoreTargetPicker(JsonObject action, String source, String current) {
        if (!commitVisibleFields()) return;
        // The value captured at build time can be stale once the visible fields are committed, so
        // the current stored property is read again. The captured value is used only when that
        // property is absent.
        current = QuestJson.string(action, "dnpc".equals(source) ? "relationGroup" : "faction", current);
        // Non-object rows and blank IDs are dropped, so only selectable IDs reach the picker.
        List<String> ids = QuestJson.array(scoreTargets, source).asList().stream()
                .filter(JsonElement::isJsonObject).map(value -> QuestJson.string(value.getAsJsonObject(), "id", ""))
                .filter(value -> !value.isBlank()).toList();
        // With no targets, no picker opens and the reason is shown in the status line instead.
        if (ids.isEmpty()) {
            status = q("actions.no_score_targets",
                    "No targets are registered on the server. Create a faction or relation group first.");
            return;
        }
        // The source is embedded in the picker key so pickerValueLabel can recover it from the key
        // suffix.
        openSinglePicker("action.scoreTarget." + source,
                q("actions.pick_score_target", "Select score target"), ids, current,
                value -> action.addProperty("dnpc".equals(source) ? "relationGroup" : "faction", value));
    }

    /**
     * The chosen option is written straight into the given property of the action.
     */
    private void actionOperation(FormBuilder b, JsonObject action, String property, List<String> options, String fallback) {
        String value = QuestJson.string(action, property, fallback);
        b.select(q("actions." + property, "Operation"), optionLabel(value),
            () -> openSinglePicker("action." + property, q("actions." + property, "Operation"),
                options, value, selected -> action.addProperty(property, selected)));
    }

    private void openActionObjectivePicker(JsonObject action, String current) {
        // Pending text in visible fields is committed first. If that fails, the picker is not
        // opened, so an invalid edit is not overwritten by a rebuild.
        if (!commitVisibleFields()) return;
        String quest = DialogueQuestAction.questId(action);
        String prefix = session.document().packId() + ":";
        Consumer<String> apply = selected -> DialogueQuestAction.setObjectiveId(action, selected);
        // A quest id of the form "pack:quest" is resolved locally only when the pack is the open
        // document's pack and that quest exists. For example, with pack "main", "main:intro" looks
        // up local quest "intro". Anything else goes to the external objective picker.
        if (quest.startsWith(prefix) && session.document().quest(quest.substring(prefix.length())) != null) {
            List<String> ids = session.document().objectives(quest.substring(prefix.length())).stream()
                .map(value -> QuestJson.string(value, "id", ""))
                .filter(value -> !value.isBlank()).toList();
            openSinglePicker("action.objective", q("objective.id", "Objective ID"), ids, current, apply);
        } else {
            DrmQuestPickerScreen.openObjective(this, quest, current, selected -> {
                // The external picker applies its value outside the form, so the change is wrapped
                // in beforeMutation/changed here and the screen is rebuilt to show it.
                session.beforeMutation("action.objective");
                apply.accept(selected);
                session.changed();
                init();
            });
        }
    }

    private void buildRegisteredActionFields(FormBuilder b, JsonObject action, String type) {
        DialogueActionJsonPicker picker = DialogueActionJsonPickerRegistry.find(type).orElse(null);
        if (picker != null) {
            // Value precedence is the picker's own property, then a plain "value" property, then
            // the picker default.
            String current = firstNonBlank(QuestJson.string(action, picker.property(), ""),
                QuestJson.string(action, "value", ""), picker.defaultValue());
            b.fieldWithPicker("action.json", DochiGameEditorText.translateIfKey(picker.label()), current, 512,
                () -> openActionJsonPicker(action, picker, current));
            // Scene actions also take three optional continuation targets, chosen from the node
            // ids of the dialogue this editor returns to.
            if ("dochi:scene".equals(type)) {
                for (String property : List.of("next", "onSkip", "onFailure")) {
                    String currentTarget = QuestJson.string(action, property, "");
                    b.fieldWithPicker("action." + property,
                        DochiGameEditorText.translateIfKey("dochi.scene.continue." + property, true), currentTarget, 256,
                        () -> openSinglePicker("action." + property, q("actions.dialogue_node", "Dialogue node"),
                            new ArrayList<>(returnDocument.nodes().keySet()), currentTarget,
                            selected -> action.addProperty(property, selected)));
                }
                b.note(q("actions.scene_continuation_help",
                    "Leave optional continuation targets blank if no dialogue should resume."),
                    DrmUiTextColors.secondary());
            }
            return;
        }
        // A copy is edited so removing "type" does not touch the action itself. Keeping "type" out
        // of the JSON means the parameter editor cannot change the action type.
        JsonObject parameters = action.deepCopy();
        parameters.remove("type");
        b.multiline("action.parameters", q("actions.parameters", "Advanced action parameters (JSON)"),
            new GsonBuilder().setPrettyPrinting().create().toJson(parameters), 108, 32768);
        b.note(q("actions.parameters_help",
            "This addon has no declared parameter picker. Edit its parameter object without changing the action type."),
            DrmUiTextColors.secondary());
    }

    private void openActionJsonPicker(
        JsonObject action,
        DialogueActionJsonPicker picker,
        String current
    ) {
        if (!commitVisibleFields()) {
            return;
        }
        // Lists received from the server earlier take precedence. The shared client cache is only
        // the fallback, and an empty array is used when neither has the kind.
        List<String> cached = actionJsonLists.get(picker.serverJsonKind());
        if (cached == null) {
            cached = ClientServerJsonListCache.get(picker.serverJsonKind());
        }
        List<String> values =
            Arrays.asList(EditorValueProvider.serverJsonIds(
                cached == null ? new String[0] : cached.toArray(String[]::new),
                current,
                picker.defaultValue()));
        openPicker("action.json", DochiGameEditorText.translateIfKey(picker.label()), values,
            Set.of(current), false,
            selected -> {
                // An empty selection leaves the action's property unchanged.
                if (!selected.isEmpty()) {
                    action.addProperty(picker.property(), selected.iterator().next());
                }
            });
        // The fresh list is requested after the picker is already open, so receiveServerJsonList
        // can swap in the newer values while it is showing.
        EditorJsonPipeline.forEditor(entityId, this).requestList(picker.serverJsonKind());
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // The list is stored even if no picker is open, so the next openActionJsonPicker for this
        // kind finds it before the shared client cache.
        actionJsonLists.put(kind, List.copyOf(entries));
        JsonObject action = selectedAction();
        // Only refresh the visible list while the action JSON picker is the open overlay for a
        // selected action. Otherwise the stored copy is enough.
        if (action == null || overlay != Overlay.PICKER || !"action.json".equals(pickerKey)) {
            return;
        }
        DialogueActionJsonPicker picker =
            DialogueActionJsonPickerRegistry.find(QuestJson.string(action, "type", "")).orElse(null);
        // Responses for another server JSON kind, or for an action type with no registered picker,
        // must not replace the open list.
        if (picker == null || !picker.serverJsonKind().equals(kind)) {
            return;
        }
        String current = QuestJson.string(action, picker.property(), picker.defaultValue());
        pickerValues = Arrays.asList(
            EditorValueProvider.serverJsonIds(entries.toArray(String[]::new), current, picker.defaultValue()));
        // The new list can be shorter than the old one, so scroll and cached rows are reset before
        // the next draw.
        pickerScroll = 0;
        completePickerRows.reset();
    }

    private void buildLoadFlyout() {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        addButton(shell.extensionX(), shell.extensionY(), 126,
            loadSource == LoadSource.DRM ? q("load.source_drm", "Source: DRM Packs")
                : q("load.source_customnpcs", "Source: CustomNPCs"),
            ignored -> switchLoadSource(), true, true, true);
        if (loadSource == LoadSource.CUSTOM_NPCS) {
            addButton(shell.extensionX() + 134, shell.extensionY(), 82, q("load.select_all", "Select All"),
                ignored -> toggleAllExternal(), false, !externalEntries.isEmpty(), true);
        }
        addField("load.search", shell.searchX(), shell.searchY(), shell.searchWidth(), loadSearch, 128, value -> {
            // A null search value is stored as an empty string, so filtering never sees null.
            loadSearch = value == null ? "" : value;
            // Changing the filter changes which rows exist, so scroll and row caches are reset and
            // the selection is normalised against the new filter.
            loadScroll = 0;
            completeLoadRows.reset();
            completeDiagnosticRows.reset();
            normalizeLoadSelection();
        }, true);
        if (loadSource == LoadSource.DRM) {
            addButton(shell.destructiveX(), shell.footerY(), shell.destructiveWidth(), q("load.delete", "Delete"),
                ignored -> requestDeletePack(), false, !selectedPack.isBlank(), true);
            addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("load.open", "Load"),
                ignored -> requestSelectedPack(), false, !selectedPack.isBlank() && !requests.busy(), true);
        } else {
            addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("load.preview", "Preview"),
                ignored -> requestExternalPreview(), false, !externalSelection.isEmpty() && !requests.busy(), true);
        }
        addButton(shell.cancelX(), shell.footerY(), shell.cancelWidth(), q("load.cancel", "Cancel"),
            ignored -> closeOverlay(), false, true, true);
    }

    private void buildExternalPreview() {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        addButton(shell.destructiveX(), shell.footerY(), shell.destructiveWidth(), q("load.back", "Back"),
            ignored -> { overlay = Overlay.LOAD; init(); }, false, true, true);
        addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("load.open_draft", "Open Draft"),
            ignored -> requestOpenExternalDraft(), false, pendingExternalSnapshot != null, true);
        addButton(shell.cancelX(), shell.footerY(), shell.cancelWidth(), q("load.cancel", "Cancel"),
            ignored -> closeOverlay(), false, true, true);
    }

    private void buildSaveAsFlyout() {
        EditorFlyoutUi.SaveAsLayout shell = EditorFlyoutUi.jsonSaveAsLayout(layout.width, layout.height);
        addField("saveas.id", shell.nameX(), shell.nameY(), shell.nameWidth(),
            saveAsId, 160, value -> { saveAsId = value; saveAsError = ""; }, true);
        addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("save_as", "Save As"),
            ignored -> save(true), false, !requests.busy(), true);
        addButton(shell.cancelX(), shell.footerY(), shell.cancelWidth(), q("load.cancel", "Cancel"),
            ignored -> closeOverlay(), false, true, true);
    }

    private void buildPickerFlyout() {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        addField("picker.search", shell.searchX(), shell.searchY(), shell.searchWidth(), pickerSearch, 128, value -> {
            // A null value is treated as an empty search, and the list restarts at the top.
            pickerSearch = value == null ? "" : value;
            pickerScroll = 0;
            completePickerRows.reset();
        }, true);
        addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("picker.apply", "Apply"),
            ignored -> applyPicker(), false, !pickerSelection.isEmpty(), true);
        addButton(shell.cancelX(), shell.footerY(), shell.cancelWidth(), q("load.cancel", "Cancel"),
            ignored -> closePicker(), false, true, true);
    }

    private void buildConfirmFlyout() {
        // The confirm dialog is a fixed 520x150 box centred on the screen. On an 854x480 screen it
        // sits at 167,165. Continue spans x+314..x+406 and Cancel spans x+414..x+502, leaving an
        // 18 px right margin.
        int width = 520;
        int height = 150;
        int x = (layout.width - width) / 2;
        int y = (layout.height - height) / 2;
        addButton(x + width - 206, y + height - 32, 92, q("confirm.continue", "Continue"),
            ignored -> confirmAction(), false, true, true);
        addButton(x + width - 106, y + height - 32, 88, q("load.cancel", "Cancel"),
            ignored -> closeOverlay(), false, true, true);
    }

    private void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, layout.width, layout.height, -653586410);
        drawMainPanel(graphics, layout.root);
        EditorTopbarLayout.drawDivider(graphics, layout.width);
        // The blueprint page swaps the tree, context and workspace panels for a canvas and a
        // detail panel.
        if (page == Page.BLUEPRINT) {
            if (blueprintCanvas != null) {
                drawPanel(graphics, blueprintCanvas);
            }
            if (blueprintDetail != null) {
                drawPanel(graphics, blueprintDetail);
            }
            drawBlueprintGrid(graphics);
        } else {
            drawPanel(graphics, layout.tree);
            drawPanel(graphics, layout.context);
            drawPanel(graphics, layout.workspace);
        }
        graphics.fill(layout.status.x(), layout.status.y(), layout.status.right(), layout.status.bottom(),
            -871032287);
        drawResizeBars(graphics, mouseX, mouseY);
        drawBlueprintLinks(graphics);
        drawBlueprintCards(graphics, mouseX, mouseY);
        drawRows(graphics, mouseX, mouseY, false);
        if (page != Page.BLUEPRINT) {
            List<TreeEntry> treeEntries = treeEntries();
            int selection = -1;
            // There is no break, so if several entries match, the last one is highlighted.
            for (int i = 0; i < treeEntries.size(); i++) {
                if (treeSelectionMatches(treeEntries.get(i))) {
                    selection = i;
                }
            }
            completeTreeRows.draw(graphics, font, selection, mouseX, mouseY);
        }
        drawSectionRules(graphics);
        drawListScrollbars(graphics);
        // The column divider sits 8 px left of the scrolling detail panel and is inset 8 px at the
        // top and bottom of the workspace. It appears only on pages that use that panel.
        if (scrollingDetailPanel != null
            && (page == Page.OBJECTIVES || page == Page.REWARDS || page == Page.ACTIONS)) {
            DrmUiSkinRenderer.drawClientColumnDivider(graphics,
                scrollingDetailPanel.x() - 8,
                layout.workspace.y() + 8,
                layout.workspace.height() - 16,
                -11181710);
        }
        drawValueListDragMarker(graphics);
        drawTreeDropMarker(graphics);
        drawLabels(graphics, false);
        drawButtons(graphics, mouseX, mouseY, false);
        drawStatus(graphics);
        drawFieldBackdrops(graphics, false);
        renderSingleLineFields(graphics, mouseX, mouseY, partialTick, false);
        renderMultilineFields(graphics, false);
        // Clipped detail content is drawn after the unclipped widgets and before its scrollbar, so
        // the scrollbar stays on top of scrolled content.
        drawClippedDetailContent(graphics, mouseX, mouseY, partialTick);
        drawDetailFlowScrollbar(graphics);
        if (conditionsBounds != null) {
            QuestEditorLayout.Rect p = conditionsBounds;
            EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(q("section.additional_conditions", "ADDITIONAL CONDITIONS")),
                p.x() + 8, p.y() + 10, p.width() - 16, -7488513, false);
            additionalConditionsPanel.render(graphics, mouseX, mouseY, partialTick);
            // The help text is anchored to the bottom of the conditions area, reserving
            // conditionHelpHeight() plus an 8 px margin.
            EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(q("additional_conditions.context_help",
                    "Context Entity conditions pass an NPC only during NPC-driven checks; automatic checks have no context entity.")),
                p.x() + 8, p.bottom() - 8 - conditionHelpHeight(), p.width() - 16,
                DrmUiTextColors.secondary(), false);
        }
        // Alignment buttons are moved every frame to sit just above the top-right corner of each
        // inline multiline field. Overlay fields are skipped.
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (!field.overlay()) {
                textAlignment.relocate(field.key(), widgetX(field.box(), field.x())
                    + widgetWidth(field.box(), field.width()) - EditorTextAlignmentControl.buttonWidth(),
                    widgetY(field.box(), field.y()) - EditorTextAlignmentControl.buttonHeight());
            }
        }
        textAlignment.renderButtons(graphics, font, mouseX, mouseY);
        // Command suggestions are hidden while any overlay is open.
        if (overlay == Overlay.NONE) {
            renderCommandSuggestions(graphics, mouseX, mouseY);
        }
        // Drag ghosts are drawn last so they float above every panel and widget.
        drawListDragGhosts(graphics, mouseX, mouseY);
    }

    private void drawSectionRules(GuiGraphics graphics) {
        for (SectionRule rule : sectionRules) {
            // Rules that belong to the scrolling detail panel are skipped here.
            // drawClippedDetailContent draws them inside the scissor instead.
            if (!detailClippedRules.contains(rule)) {
                drawSectionRule(graphics, rule);
            }
        }
    }

    private void drawClippedDetailContent(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        if (scrollingDetailPanel == null) {
            return;
        }
        // Focus is read once, so every backdrop in this pass agrees on which field is focused.
        GuiEventListener focused = focusedWidget();
        withDetailScissor(graphics, () -> {
            detailClippedRules.forEach(rule -> drawSectionRule(graphics, rule));
            detailClippedLabels.forEach(label -> drawLabel(graphics, label));
            detailClippedButtons.forEach(button -> drawButton(graphics, mouseX, mouseY, false, button));
            // Backdrops are drawn before any field text, so text is never covered by a later
            // backdrop.
            detailClippedFields.forEach(field -> drawFieldBackdrop(graphics, field, focused));
            detailClippedMultilineFields.forEach(field ->
                drawMultilineFieldBackdrop(graphics, field, focused));
            detailClippedFields.forEach(field ->
                field.box().render(graphics, mouseX, mouseY, partialTick));
            detailClippedMultilineFields.forEach(field -> renderMultilineFieldText(graphics, field));
        });
    }

    private void drawSectionRule(GuiGraphics graphics, SectionRule rule) {
        DrmUiSkinRenderer.drawClientDivider(graphics, rule.x(), rule.y(), rule.width(),
            -12959926);
    }

    private void drawValueListDragMarker(GuiGraphics graphics) {
        // Nothing is marked until the drag has moved and a target row has been found. -1 means no
        // target.
        if (!valueDragMoved || valueDragTargetIndex < 0) {
            return;
        }
        List<ValueRow> rows = draggingValueList == ValueListDrag.REWARD ? rewardRows : actionRows;
        for (ValueRow row : rows) {
            if (row.index() != valueDragTargetIndex) {
                continue;
            }
            // Moving down (target index above the start index) draws the marker under the target
            // row, moving up draws it over. For example, dragging row 1 onto row 3 marks the
            // bottom edge of row 3, while dragging row 3 onto row 1 marks the top edge of row 1.
            int y = valueDragTargetIndex > valueDragFromIndex ? row.y() + row.height() : row.y();
            EditorListDragUi.drawInsertionMarker(graphics, row.x(), y, row.width());
            return;
        }
    }

    private void drawListDragGhosts(GuiGraphics graphics, int mouseX, int mouseY) {
        // No drag ghost is shown while an overlay covers the editor.
        if (overlay != Overlay.NONE) {
            return;
        }
        if (draggingTree && draggingTreeKind != null && treeDragWidth > 0 && treeDragHeight > 0) {
            EditorListDragUi.drawGhost(graphics, mouseX, mouseY, treeDragGrabOffsetX,
                treeDragGrabOffsetY, treeDragWidth, treeDragHeight, layout.width, layout.height,
                rect -> EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.literal(LegacyTextFormatting.render(treeDragLabel)),
                    rect.x() + 6, rect.y() + 6, rect.width() - 12, treeDragColor, false));
        }
        // A value row shows a ghost only after the pointer has moved, so a plain click draws
        // nothing. A zero-size ghost is also skipped.
        if (valueDragMoved && draggingValueList != ValueListDrag.NONE && valueDragWidth > 0
            && valueDragHeight > 0) {
            EditorListDragUi.drawGhost(graphics, mouseX, mouseY, valueDragGrabOffsetX,
                valueDragGrabOffsetY, valueDragWidth, valueDragHeight, layout.width, layout.height,
                rect -> EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.literal(LegacyTextFormatting.render(valueDragLabel)),
                    rect.x() + 6, rect.y() + 6, rect.width() - 12, valueDragColor, false));
        }
    }

    private void drawBlueprintGrid(GuiGraphics g) {
        if (page != Page.BLUEPRINT || blueprintCanvas == null) return;
        // The grid spacing is 32 px scaled by zoom, never below 18. For example, zoom 0.5 gives
        // 16, which becomes 18, and zoom 1.5 gives 48.
        int step = Math.max(18, (int) Math.round(32 * blueprintZoom));
        // Lines start one step in and stop before the far edge, inset 1 px at both ends, so the
        // canvas border is not overdrawn.
        for (int x = blueprintCanvas.x() + step; x < blueprintCanvas.right(); x += step)
            g.fill(x, blueprintCanvas.y() + 1, x + 1, blueprintCanvas.bottom() - 1, 574575211);
        for (int y = blueprintCanvas.y() + step; y < blueprintCanvas.bottom(); y += step)
            g.fill(blueprintCanvas.x() + 1, y, blueprintCanvas.right() - 1, y + 1, 574575211);
    }

    /**
     * The overlay panel is drawn first, then overlay-flagged rows, labels, backdrops, field text
     * and buttons on top. Backdrops must precede field text or they would cover it. NONE still
     * draws any overlay-flagged widgets.
     */
    private void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        switch (overlay) {
            case LOAD -> renderLoad(g, mouseX, mouseY);
            case LOAD_PREVIEW -> renderExternalPreview(g, mouseX, mouseY);
            case SAVE_AS -> renderSaveAs(g, mouseX, mouseY);
            case PICKER -> renderPicker(g, mouseX, mouseY);
            case CONFIRM -> renderConfirm(g, mouseX, mouseY);
            case TEXT_STYLE -> renderTextStyleMenu(g, mouseX, mouseY);
            case TEXT_ALIGNMENT -> textAlignment.renderFlyout(g, font, mouseX, mouseY,
                new EditorTextAlignmentControl.Labels(DochiGameEditorText.translate("dochi.text_alignment.title"),
                    DochiGameEditorText.translate("dochi.text_alignment.left"),
                    DochiGameEditorText.translate("dochi.text_alignment.center"),
                    DochiGameEditorText.translate("dochi.text_alignment.right")));
            default -> { }
        }
        drawRows(g, mouseX, mouseY, true); drawLabels(g, true); drawFieldBackdrops(g, true);
        renderSingleLineFields(g, mouseX, mouseY, 0f, true);
        renderMultilineFields(g, true);
        drawButtons(g, mouseX, mouseY, true);
    }

    /**
     * One list serves both passes; the overlay flag picks the pass, and clipped fields are skipped
     * in both.
     */
    private void renderSingleLineFields(GuiGraphics g, int mouseX, int mouseY, float partialTick, boolean overlay) {
        for (FieldStyle field : fieldStyles)
            if (field.overlay() == overlay && !detailClippedFields.contains(field)) field.box().render(g, mouseX, mouseY, partialTick);
    }

    private void renderMultilineFields(GuiGraphics g, boolean overlay) {
        for (MultilineFieldStyle field : multilineFieldStyles)
            if (field.overlay() == overlay && !detailClippedMultilineFields.contains(field)) renderMultilineFieldText(g, field);
    }

    /**
     * Multiline text is painted here rather than by the widget so per-range description styles,
     * selection and caret share one layout.
     */
    private void renderMultilineFieldText(GuiGraphics g, MultilineFieldStyle fieldStyle) {
        MultiLineEditBox box = fieldStyle.box();
        MultilineTextField textField = multilineTextField(box);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        // Nothing is drawn when the field or its line list is unavailable.
        if (textField == null || lines == null) return;
        // Content is inset 4 px on every side. Width and height never drop below 1.
        int x = widgetX(box, 0) + 4, y = widgetY(box, 0) + 4;
        int width = Math.max(1, widgetWidth(box, 120) - 8), height = Math.max(1, widgetHeight(box, 48) - 8);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = multilineTextCursor(textField);
        boolean active = focusedWidget() == box;
        // Caret blinks every 300 ms while the field is focused.
        boolean caret = active && (System.currentTimeMillis() / 300L % 2L == 0L);
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        // The selection is normalised so begin <= end whichever way it was dragged.
        int selectionBegin = selection == null ? -1 : Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int selectionEnd = selection == null ? -1 : Math.max(stringViewBegin(selection), stringViewEnd(selection));
        int index = 0;
        boolean caretDrawn = false;
        for (Object line : lines) {
            // Line bounds are clamped into the text, and end never falls below begin.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            // Lines are 9 px apart. For example, the third line (index 2) sits at y + 18 - scroll.
            int lineY = y + index++ * 9 - scroll;
            // Lines wholly outside the viewport are skipped, but index has already advanced, so
            // lines below keep their position.
            if (lineY + 9 < y || lineY > y + height) continue;
            if (selection != null) {
                // The highlight is the overlap of the selection with this line only.
                int highlightBegin = Math.max(begin, selectionBegin);
                int highlightEnd = Math.min(end, selectionEnd);
                if (highlightBegin < highlightEnd) {
                    int left = x + styledRangeWidth(fieldStyle.key(), value, begin, highlightBegin);
                    int right = x + styledRangeWidth(fieldStyle.key(), value, begin, highlightEnd);
                    g.fill(left, lineY - 1, right, lineY + 9, -1724220417);
                }
            }
            if (begin < end) drawStyledDescriptionRange(g, fieldStyle.key(), value, begin, end, x, lineY, -2039584);
            int cursorPosition = clamp(cursor, 0, value.length());
            // The caret is drawn only once. When the cursor sits where one line ends and the next
            // begins, the earlier line gets it.
            if (!caretDrawn && caret && cursorPosition >= begin && cursorPosition <= end) {
                int caretX = x + styledRangeWidth(fieldStyle.key(), value, begin, cursorPosition);
                // The caret is kept inside the content box even when the text overflows it.
                caretX = Math.min(x + width - 1, Math.max(x, caretX));
                g.fill(caretX, lineY - 1, caretX + 1, lineY + 10, -1);
                caretDrawn = true;
            }
        }
        EditorMultilineScrollbar.draw(g, box);
    }

    /**
     * Text is drawn in runs of equal style, and each run's width moves x forward. Indices step by
     * code point so a surrogate pair is never split across two runs.
     */
    private void drawStyledDescriptionRange(GuiGraphics g, String key, String text, int begin, int end, int x, int y, int color) {
        List<RichTextStyleSupport.Style> styles = descriptionStyles(key, text.length());
        int segmentBegin = begin;
        int cursorX = x;
        RichTextStyleSupport.Style activeStyle = RichTextStyleSupport.styleAt(styles, begin);
        // Advancing by Character.charCount keeps index on code point boundaries.
        for (int index = begin; index < end; index += Character.charCount(text.codePointAt(index))) {
            RichTextStyleSupport.Style current = RichTextStyleSupport.styleAt(styles, index);
            if (sameTextStyle(activeStyle, current)) continue;
            cursorX += drawStyledTextSegment(g, text.substring(segmentBegin, index), activeStyle, cursorX, y, color);
            segmentBegin = index;
            activeStyle = current;
        }
        // This flushes the last run, which the loop never draws itself.
        if (segmentBegin < end) drawStyledTextSegment(g, text.substring(segmentBegin, end), activeStyle, cursorX, y, color);
    }

    /**
     * Only bold and italic travel as § codes. Colour is passed to the draw call, and underline and
     * strikethrough are drawn as 1 px bars, so they take the segment's colour. Returns the drawn
     * width so the caller can advance; an empty or null segment returns 0.
     */
    private int drawStyledTextSegment(GuiGraphics g, String value, RichTextStyleSupport.Style style, int x, int y, int defaultColor) {
        if (value == null || value.isEmpty()) return 0;
        String rendered = LegacyTextFormatting.render(textStylePrefix(style) + value);
        int color = RichTextStyleSupport.color(style, defaultColor);
        g.drawString(font, rendered, x, y, color, false);
        int width = font.width(rendered);
        // The underline sits just below the 9 px line, and the strikethrough sits near its middle.
        if (style != null && style.underline()) g.fill(x, y + 9, x + width, y + 10, color);
        if (style != null && style.strikethrough()) g.fill(x, y + 5, x + width, y + 6, color);
        return width;
    }

    /**
     * Measurement mirrors drawStyledDescriptionRange run for run, with the same bold and italic
     * prefixes, so the caret and selection line up with drawn glyphs. A change to how one splits
     * runs must be made in the other.
     */
    private int styledRangeWidth(String key, String text, int begin, int end) {
        // An empty or reversed range measures 0.
        if (begin >= end) return 0;
        List<RichTextStyleSupport.Style> styles = descriptionStyles(key, text.length());
        int width = 0;
        int segmentBegin = begin;
        RichTextStyleSupport.Style activeStyle = RichTextStyleSupport.styleAt(styles, begin);
        for (int index = begin; index < end; index += Character.charCount(text.codePointAt(index))) {
            RichTextStyleSupport.Style current = RichTextStyleSupport.styleAt(styles, index);
            if (sameTextStyle(activeStyle, current)) continue;
            width += font.width(LegacyTextFormatting.render(textStylePrefix(activeStyle) + text.substring(segmentBegin, index)));
            segmentBegin = index;
            activeStyle = current;
        }
        return width + font.width(LegacyTextFormatting.render(textStylePrefix(activeStyle) + text.substring(segmentBegin, end)));
    }

    /**
     * Only the pack and quest description keys have style data. Any other key gets an empty list
     * and renders in the default style.
     */
    private List<RichTextStyleSupport.Style> descriptionStyles(String key, int textLength) {
        JsonObject owner = descriptionOwner(key);
        return owner == null ? List.of() : RichTextStyleSupport.styles(QuestJson.array(owner, "descriptionStyles"), textLength);
    }

    private JsonObject descriptionOwner(String key) {
        if ("pack.description".equals(key)) return session.document().pack();
        if ("quest.description".equals(key)) return session.document().quest(session.questId());
        return null;
    }

    /**
     * Styles compare by value. Reference equality covers both being null, and one null against a
     * non-null style counts as different.
     */
    private static boolean sameTextStyle(RichTextStyleSupport.Style left, RichTextStyleSupport.Style right) {
        return left == right || left != null && right != null
            && left.color().equals(right.color()) && left.bold() == right.bold() && left.italic() == right.italic()
            && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    /**
     * Prefixes must stay in step with the codes styledRangeWidth measures, since bold widens
     * glyphs.
     */
    private static String textStylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) return "";
        StringBuilder prefix = new StringBuilder();
        if (style.bold()) prefix.append('§').append('l');
        if (style.italic()) prefix.append('§').append('o');
        return prefix.toString();
    }

    /**
     * Workspace content begins 12 px below the workspace top.
     */
    private int workspaceContentTop() { return layout.workspace.y() + 12; }

    /**
     * Backdrops follow the same overlay and clipping filter as the fields they sit behind.
     */
    private void drawFieldBackdrops(GuiGraphics g, boolean overlay) {
        GuiEventListener focused = focusedWidget();
        for (FieldStyle field : fieldStyles) {
            if (field.overlay() != overlay || detailClippedFields.contains(field)) continue;
            drawFieldBackdrop(g, field, focused);
        }
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (field.overlay() != overlay || detailClippedMultilineFields.contains(field)) continue;
            drawMultilineFieldBackdrop(g, field, focused);
        }
    }

    private void drawFieldBackdrop(GuiGraphics g, FieldStyle field, GuiEventListener focused) {
        boolean active = focused == field.box();
        int fill = active ? -15325896 : -15459547;
        int border = active ? -6437377 : -10853005;
        // When the skin renderer handles the field it returns true and the fallback drawing is
        // skipped.
        if (DrmUiSkinRenderer.drawClientTextField(g, field.x(), field.y(), field.width(), field.height(), active)) return;
        g.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), fill);
        // This is a 3 px highlight strip just inside the top border, brighter when focused.
        g.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4, active ? 1429896191 : 572480666);
        g.renderOutline(field.x(), field.y(), field.width(), field.height(), border);
    }

    /**
     * Same as the single-line backdrop apart from a darker fill.
     */
    private void drawMultilineFieldBackdrop(GuiGraphics g, MultilineFieldStyle field, GuiEventListener focused) {
        boolean active = focused == field.box();
        int fill = active ? -15721172 : -16249580;
        int border = active ? -6437377 : -10853005;
        if (DrmUiSkinRenderer.drawClientTextField(g, field.x(), field.y(), field.width(), field.height(), active)) return;
        g.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), fill);
        g.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4, active ? 1429896191 : 572480666);
        g.renderOutline(field.x(), field.y(), field.width(), field.height(), border);
    }

    private void renderLoad(GuiGraphics g, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        EditorFlyoutUi.drawPanel(g, shell.x(), shell.y(), shell.width(), shell.height());
        completeLabels.draw(g, font, "overlay-title",
            q("load.title", "Load Quest Definitions"), shell.titleX(), shell.titleY(),
            shell.width() - 36, 24, -920071, false, false, null);
        // DRM rows show the title and "id · quest count". CustomNPCs rows carry a check mark from
        // externalSelection, as in "[✓] category / title".
        completeLoadRows.entries(loadSource == LoadSource.DRM
            ? filteredPacks().stream().map(e -> List.of(DochiGameEditorText.literal(e.title()),
                DochiGameEditorText.literal(e.id() + " · " + e.questCount()))).toList()
            : filteredExternalEntries().stream().map(e -> List.of(DochiGameEditorText.literal(
                (externalSelection.contains(e.id()) ? "[✓] " : "[ ] ") + e.category() + " / " + e.title()),
                DochiGameEditorText.literal(e.id()))).toList());
        completeLoadRows.bounds(font, shell.listX(), shell.listY(), shell.listWidth(), shell.listHeight());
        // Only the DRM source highlights a row; it stays -1 when selectedPack is not in the
        // filtered list.
        int focused = -1;
        if (loadSource == LoadSource.DRM) {
            var values = filteredPacks();
            for (int i = 0; i < values.size(); i++) if (values.get(i).id().equals(selectedPack)) focused = i;
        }
        completeLoadRows.draw(g, font, focused, mouseX, mouseY);
    }
    private void renderExternalPreview(GuiGraphics g, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        EditorFlyoutUi.drawPanel(g, shell.x(), shell.y(), shell.width(), shell.height());
        completeLabels.draw(g, font, "overlay-title",
            q("load.preview_title", "CustomNPCs Conversion Preview"), shell.titleX(), shell.titleY(),
            shell.width() - 36, 24, -920071, false, false, null);
        // Severity is upper-cased with Locale.ROOT so the label does not change with the user's
        // locale.
        completeDiagnosticRows.entries(importDiagnostics.stream().map(e -> List.of(DochiGameEditorText.literal(
            e.severity().toUpperCase(Locale.ROOT) + " · " + e.path()), DochiGameEditorText.literal(e.message()))).toList());
        completeDiagnosticRows.bounds(font, shell.listX(), shell.listY(), shell.listWidth(), shell.listHeight());
        completeDiagnosticRows.draw(g, font, -1, mouseX, mouseY);
    }

    private void renderSaveAs(GuiGraphics g, int mouseX, int mouseY) {
        EditorFlyoutUi.SaveAsLayout shell = EditorFlyoutUi.jsonSaveAsLayout(layout.width, layout.height);
        EditorFlyoutUi.drawPanel(g, shell.x(), shell.y(), shell.width(), shell.height());
        g.drawString(font, q("save_as_title", "Save Quest Pack As"), shell.titleX(), shell.titleY(), -920071, false);
        g.drawString(font, q("pack_id", "Pack ID"), shell.nameLabelX(), shell.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // With no error, the line shows the target path, or the saving status while a request is
        // busy. Otherwise the error replaces it in a wrapped label.
        if (saveAsError.isBlank())
            g.drawString(font, requests.busy()
                    ? q("status.saving", "Saving quest pack...") : "config/dochi_rpg_maker/quests/<id>/",
                shell.pathX(), shell.pathY(), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        else {
            // The error starts 6 px below the name field, and its height is at least 1 even if the
            // footer is close.
            int errorY = shell.nameY() + shell.nameHeight() + 6;
            completeLabels.draw(g, font, "save-error", saveAsError,
                shell.titleX(), errorY,
                shell.width() - 36, Math.max(1, shell.footerY() - errorY - 6),
                -36752, false, false, null);
        }
    }

    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        EditorFlyoutUi.drawPanel(g, shell.x(), shell.y(), shell.width(), shell.height());
        completeLabels.draw(g, font, "overlay-title", pickerTitle, shell.titleX(), shell.titleY(),
            shell.width() - 36, 24, -920071, false, false, null);
        // Check marks appear only in multi-select mode.
        completePickerRows.entries(filteredPickerValues().stream().map(value -> List.of(DochiGameEditorText.literal(
            (pickerMulti ? (pickerSelection.contains(value) ? "[✓] " : "[ ] ") : "") + pickerValueLabel(pickerKey, value)))).toList());
        completePickerRows.bounds(font, shell.listX(), shell.listY(), shell.listWidth(), shell.listHeight());
        int focused = -1; var values = filteredPickerValues();
        // The highlighted row is the last selected value in filtered order, so in multi-select
        // mode only one row is highlighted.
        for (int i = 0; i < values.size(); i++) if (pickerSelection.contains(values.get(i))) focused = i;
        completePickerRows.draw(g, font, focused, mouseX, mouseY);
    }

    private void renderConfirm(GuiGraphics g, int mouseX, int mouseY) {
        // A fixed 520×150 panel, centred in the layout.
        int width = 520, height = 150, x = (layout.width - width) / 2, y = (layout.height - height) / 2;
        EditorFlyoutUi.drawPanel(g, x, y, width, height);
        // The text area keeps 18 px margins and leaves 42 px free at the bottom of the panel.
        completeLabels.drawParagraphs(g, font, "confirmation", List.of(
            DochiGameEditorText.literal(confirmTitle()),
            DochiGameEditorText.literal(confirmMessage())), x + 18, y + 18,
            width - 36, height - 60, DrmUiTextColors.primary(), false, false, null, 1f);
    }

    private void renderTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        // Nothing is drawn until the menu rect has been created.
        if (textStyleRect == null) return;
        layoutTextStyleMenuRects();
        int x = textStyleRect.x(), y = textStyleRect.y(), width = textStyleRect.width();
        EditorFlyoutUi.drawPanel(graphics, x, y, width, textStyleRect.height());
        graphics.drawString(font, QuestEditorScreen.q("text.palette", "Description RGB & Style"), x + 16, y + 14, -5767312, false);
        // The heading names which description the style will apply to.
        String target = "pack.description".equals(textStyleFieldKey)
                ? QuestEditorScreen.q("text.target_pack", "Selected pack description")
                : QuestEditorScreen.q("text.target_quest", "Selected quest description");
        graphics.drawString(font, target, x + 16, y + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "R  " + textStyleR, x + 54, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "G  " + textStyleG, x + 128, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "B  " + textStyleB, x + 202, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Packs the channels into an opaque ARGB colour. Each channel must stay in 0..255 or its
        // bits spill into the next one; the defaults of 0xE0 give 0xFFE0E0E0.
        int color = 0xFF000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
        int swatchX = x + width - 134;
        graphics.fill(swatchX, y + 46, x + width - 16, y + 80, color);
        graphics.renderOutline(swatchX, y + 46, x + width - 16 - swatchX, 34, -6437377);
        graphics.drawString(font, textStyleHexColor(), swatchX + 8, y + 58, textStyleReadableColor(), false);
        EditorRgbPalette.draw(graphics, textStylePaletteRect.x(), textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
        drawTextStyleButton(graphics, textStyleBoldRect, "B", textStyleBold, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleItalicRect, "I", textStyleItalic, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleUnderlineRect, "U", textStyleUnderline, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleStrikeRect, "S", textStyleStrike, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleApplyRect, QuestEditorScreen.q("text.apply", "Apply"), false, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleClearRect, QuestEditorScreen.q("text.clear", "Clear"), textStyleClearPending, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleCloseRect, QuestEditorScreen.q("text.close", "Close"), false, mouseX, mouseY);
        graphics.drawString(font, QuestEditorScreen.q(textStyleClearPending ? "text.clear_pending" : "text.apply_help",
                        textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick RGB and style, then press Apply."),
                x + 16, y + textStyleRect.height() - 20, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    private void drawTextStyleButton(GuiGraphics graphics, StyleRect rect, String label, boolean active,
                                     int mouseX, int mouseY) {
        if (rect == null) return;
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? -13743504 : active ? -13346254 : -14670547;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered || active);
        completeLabels.draw(graphics, font, rect, label, rect.x() + 4, rect.y() + 2,
                rect.width() - 8, rect.height() - 4, 0xFFFFFFFF, false, true, null);
    }

    private void layoutTextStyleMenuRects() {
        // The menu rect is computed once and kept. Only the child rects are recomputed on each
        // call.
        if (textStyleRect == null) {
            // The width is the layout width minus 40, clamped to 320..520. A layout width of 400
            // gives 360, and 600 gives 520.
            int width = Math.min(520, Math.max(320, layout.width - 40));
            int height = 276;
            textStyleRect = new StyleRect((layout.width - width) / 2, (layout.height - height) / 2, width, height);
        }
        int x = textStyleRect.x(), y = textStyleRect.y(), width = textStyleRect.width();
        textStylePaletteRect = new StyleRect(x + 16, y + 88, width - 32, 122);
        textStyleBoldRect = new StyleRect(x + 16, y + 222, 44, 22);
        textStyleItalicRect = new StyleRect(x + 66, y + 222, 44, 22);
        textStyleUnderlineRect = new StyleRect(x + 116, y + 222, 44, 22);
        textStyleStrikeRect = new StyleRect(x + 166, y + 222, 44, 22);
        textStyleApplyRect = new StyleRect(x + width - 206, y + 222, 58, 22);
        textStyleClearRect = new StyleRect(x + width - 142, y + 222, 58, 22);
        textStyleCloseRect = new StyleRect(x + width - 78, y + 222, 62, 22);
    }

    private String textStyleHexColor() {
        // Locale.ROOT keeps the hex digits and letters the same in every locale; the defaults give
        // "#E0E0E0".
        return String.format(Locale.ROOT, "#%02X%02X%02X", textStyleR, textStyleG, textStyleB);
    }

    private int textStyleReadableColor() {
        // Weighted luminance on the 0..255 scale. The weights sum to 1.0, so the default grey
        // 224/224/224 scores 224 and gets dark text on the swatch.
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        // At 150 or above the swatch is light enough that dark text reads better than white.
        return luminance >= 150 ? -15656928 : 0xFFFFFFFF;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        // Mouse positions come in window space, so they are divided by the scale. At scale 2.0,
        // mouse x 300 becomes 150 in editor space.
        int ex = (int) Math.round(mouseX / scale);
        int ey = (int) Math.round(mouseY / scale);
        // The push here and the pop at the end use the same 0.01 test, so the pose stack stays
        // balanced.
        if (Math.abs(scale - 1.0) >= 0.01) {
            graphics.pose().pushPose();
            graphics.pose().scale((float) scale, (float) scale, 1.0f);
        }
        // Resets per-frame label state before any label is drawn this frame.
        completeLabels.beginFrame();
        // While a dropdown is open, the editor gets far off-screen coordinates so nothing under
        // the dropdown shows a hover.
        renderEditor(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : ex,
                EditorDropdownLayer.isOpen(this) ? -1000 : ey, partialTick);
        // Drawn after the editor so it sits on top, but before any overlay.
        EditorDropdownLayer.render(this, graphics, ex, ey);
        if (overlay != Overlay.NONE) {
            EditorFlyoutUi.begin(graphics, layout.width, layout.height);
            // end() runs even if overlay rendering throws, so the flyout state is always closed.
            try {
                renderOverlay(graphics, ex, ey);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
        if (Math.abs(scale - 1.0) >= 0.01) graphics.pose().popPose();
    }

    /**
     * Only the load, picker and preview overlays have a label catalog. Every other overlay gets
     * null.
     */
    private EditorLabelList activeCompleteCatalog() {
        return switch (overlay) {
            case LOAD -> completeLoadRows;
            case PICKER -> completePickerRows;
            case LOAD_PREVIEW -> completeDiagnosticRows;
            default -> null;
        };
    }

    private void rebuildFlowViewport() {
        // The flag is raised only for the duration of the rebuild. finally clears it even if init
        // throws.
        preserveFlowDrafts = true;
        try { init(); } finally { preserveFlowDrafts = false; }
    }

    private void moveDetailFlowScroll(double y) {
        if (detailScrollbar == null) return;
        detailScroll = EditorListScrollbar.scrollFromMouse(detailScrollbar, y, detailScrollbarGrab);
        // A new scroll offset changes widget positions, so the screen is rebuilt.
        rebuildFlowViewport();
    }

    private void drawDetailFlowScrollbar(GuiGraphics graphics) {
        // With no scrolling panel, or with an overlay open, the geometry is cleared. A later drag
        // then does nothing, because moveDetailFlowScroll returns on null.
        if (scrollingDetailPanel == null || overlay != Overlay.NONE) { detailScrollbar = null; return; }
        QuestEditorLayout.Rect p = scrollingDetailPanel;
        // The visible track is the panel height minus 10, never below 1, and the content is that
        // plus detailMaxScroll. A 200-high panel with max scroll 300 gives a visible height of 190
        // and content of 490.
        detailScrollbar = EditorListScrollbar.of(p.x(), p.y() + 2, p.width(), Math.max(1, p.height() - 10),
                detailMaxScroll + Math.max(1, p.height() - 10), Math.max(1, p.height() - 10), detailScroll);
        EditorListScrollbar.draw(graphics, detailScrollbar, draggingDetailScrollbar);
    }

    private void drawBlueprintLinks(GuiGraphics graphics) {
        if (page != Page.BLUEPRINT) return;
        // Cards are indexed by quest id. A duplicate id keeps the last card.
        Map<String, BlueprintCard> cards = new LinkedHashMap<>();
        blueprintCards.forEach(card -> cards.put(card.questId(), card));
        for (BlueprintCard card : blueprintCards) {
            JsonObject quest = session.document().quest(card.questId());
            // Prerequisite ids are localised before lookup, and a prerequisite with no card on the
            // canvas draws no link.
            for (JsonElement element : QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests")) {
                try {
                    String dependency = QuestJson.localQuestId(element.getAsString());
                    BlueprintCard from = cards.get(dependency);
                    if (from == null) continue;
                    // The link is an elbow from the prerequisite's right edge to the dependent's
                    // left edge, through a vertical at the midpoint. Right edge 100 and card x 200
                    // give middle 150.
                    int x1 = from.x() + from.width(), y1 = from.y() + from.height() / 2,
                            x2 = card.x(), y2 = card.y() + card.height() / 2,
                            middle = (x1 + x2) / 2;
                    drawConnector(graphics, x1, y1, middle, y1, -9459457);
                    drawConnector(graphics, middle, y1, middle, y2, -9459457);
                    drawConnector(graphics, middle, y2, x2, y2, -9459457);
                    // A small block at the target end marks the direction of the link.
                    graphics.fill(x2 - 4, y2 - 2, x2 + 1, y2 + 3, -9459457);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private void drawBlueprintCards(GuiGraphics graphics, int mouseX, int mouseY) {
        if (page != Page.BLUEPRINT) return;
        // Unselected cards are drawn first and the selected card last, so it stays on top where
        // cards overlap.
        for (int pass = 0; pass < 2; pass++) {
            boolean selectedPass = pass == 1;
            for (BlueprintCard card : blueprintCards) {
                if (card.selected() != selectedPass) continue;
                boolean hovered = card.contains(mouseX, mouseY);
                int fill = card.selected() ? -14071699 : hovered ? -13943984 : -299883219;
                graphics.fill(card.x(), card.y(), card.x() + card.width(), card.y() + card.height(), fill);
                graphics.renderOutline(card.x(), card.y(), card.width(), card.height(),
                        card.selected() ? -7488513 : -12037793);
                completeLabels.drawParagraphs(graphics, font, "blueprint:" + card.questId(), List.of(
                        DochiGameEditorText.literal(LegacyTextFormatting.render(card.title())), DochiGameEditorText.literal(card.questId()), DochiGameEditorText.literal(card.summary())),
                        card.x() + 7, card.y() + 7, card.width() - 14, card.height() - 14,
                        card.selected() ? -5767312 : -920071, false, false, null, 1.0f);
            }
        }
    }

    private void beginTreeScissor(GuiGraphics graphics) {
        double scale = renderScale();
        graphics.flush();
        // The scissor works in window pixels, so the editor rect is multiplied by the scale. Floor
        // on the start and ceil on the end keep partly covered pixels inside the clip.
        graphics.enableScissor((int) Math.floor((layout.tree.x() + 8) * scale), (int) Math.floor((layout.tree.y() + 78) * scale),
                (int) Math.ceil((layout.tree.right() - 8) * scale), (int) Math.ceil((layout.tree.bottom() - 52) * scale));
    }

    private void drawRows(GuiGraphics graphics, int mouseX, int mouseY, boolean overlayPass) {
        for (PanelRow row : rows) {
            if (row.overlay() != overlayPass) continue;
            // Rows are recognised as tree rows only by their x offset from the tree panel. Their
            // background is clipped to the tree's scroll area.
            boolean clipTree = !overlayPass && row.x() == layout.tree.x() + 8;
            if (clipTree) beginTreeScissor(graphics);
            boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
            int fill = row.selected() ? -14071699 : hovered ? -13943984 : row.header() ? -14669258 : -870308563;
            if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(),
                    row.selected(), hovered)) {
                graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                graphics.renderOutline(row.x(), row.y(), row.width(), row.height(),
                        row.selected() ? -7488513 : -12037793);
            }
            if (clipTree) {
                graphics.flush();
                graphics.disableScissor();
            }
            // Overlay rows never get a checkbox.
            JsonElement editTarget = overlayPass ? null : editableRowValue(row);
            if (editTarget != null) {
                EditorFormStyle.draw(graphics, font, row.x() + 1, row.y() + (row.height() - 20) / 2,
                        20, 20, "", EditorFormStyle.Role.CHECKBOX, currentChecks().contains(editTarget), true, hovered);
            }
            // An inset of 30 leaves room for the 20-wide checkbox drawn at x + 1.
            int textInset = editTarget == null ? 6 : 30;
            // Centres the wrapped label vertically. max(0) keeps text taller than the row starting
            // at the top instead of above it.
            int textY = row.y() + Math.max(0,
                    (row.height() - EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(
                    LegacyTextFormatting.render(row.label())), Math.max(1, row.width() - textInset - 6))) / 2);
            boolean treeRow = !overlayPass && row.x() == layout.tree.x() + 8;
            if (treeRow) {
                beginTreeScissor(graphics);
                // Tree rows are top-aligned and clipped instead of centred.
                drawWrapped(graphics, row.label(), row.x() + 6, row.y() + 6, row.width() - 12, row.color(), Integer.MAX_VALUE);
                graphics.flush();
                graphics.disableScissor();
            } else {
                drawWrapped(graphics, row.label(), row.x() + textInset, textY,
                        row.width() - textInset - 6, row.color(), Integer.MAX_VALUE);
            }
        }
    }

    private void drawListScrollbars(GuiGraphics graphics) {
        // && binds tighter than ||, so this returns when the page has no list, or when any overlay
        // is open.
        if (page != Page.OBJECTIVES && page != Page.REWARDS && page != Page.ACTIONS || overlay != Overlay.NONE) return;
        if (page == Page.OBJECTIVES) EditorListScrollbar.draw(graphics, objectiveScrollbar, draggingListScrollbar == ListScrollTarget.OBJECTIVE);
        else if (page == Page.REWARDS) EditorListScrollbar.draw(graphics, rewardScrollbar, draggingListScrollbar == ListScrollTarget.REWARD);
        else EditorListScrollbar.draw(graphics, actionScrollbar, draggingListScrollbar == ListScrollTarget.ACTION);
    }

    private void drawTreeDropMarker(GuiGraphics graphics) {
        // -1 in the index or marker y means there is no drop position.
        if (!draggingTree || treeDropIndex < 0 || treeDropMarkerY < 0 || overlay != Overlay.NONE) {
            return;
        }
        int left = layout.tree.x() + 10;
        int right = layout.tree.right() - 10;
        EditorListDragUi.drawInsertionMarker(graphics, left, treeDropMarkerY, right - left);
    }

    private void drawLabels(GuiGraphics graphics, boolean overlayPass) {
        // Labels in the clipped set are skipped by this pass.
        for (Label label : labels) if (label.overlay() == overlayPass && !detailClippedLabels.contains(label)) drawLabel(graphics, label);
    }

    private void drawLabel(GuiGraphics graphics, Label label) {
        // The document state label turns the accent colour only when nothing is unsaved and the
        // document has a revision. Otherwise it uses the warning colour.
        int labelColor = label == documentStateLabel
                ? (!session.dirty() && !pendingFieldDirty && !session.document().revision().isBlank() ? -5767312 : -20368)
                : label.color();
        // Live labels take their text from the supplier every frame.
        String text = liveLabels.containsKey(label) ? liveLabels.get(label).get() : label.text();
        // Form labels have a fixed width and bypass the panel-based fitting below.
        if (formLabelWidths.containsKey(label)) {
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(LegacyTextFormatting.render(text)),
                    label.x(), label.y(), formLabelWidths.get(label), labelColor, false);
            return;
        }
        // By default the label may extend to 8 pixels inside the screen edge.
        int right = layout.width - 8, bottom = layout.height - 8;
        ArrayList<QuestEditorLayout.Rect> candidates = new ArrayList<>();
        candidates.add(layout.tree); candidates.add(layout.context); candidates.add(layout.workspace);
        if (blueprintDetail != null) candidates.add(blueprintDetail);
        if (blueprintCanvas != null) candidates.add(blueprintCanvas);
        // Every panel containing the label's origin overrides the bounds, so the last one in the
        // list wins. The blueprint canvas beats the detail panel, which beats the workspace.
        for (QuestEditorLayout.Rect panel : candidates) {
            if (panel.contains(label.x(), label.y())) {
                right = panel.right() - 8; bottom = panel.bottom() - 6;
            }
        }
        // The bottom shrinks to 2 pixels above the nearest label below it in roughly the same
        // column.
        for (Label next : labels) {
            if (next != label && next.overlay() == label.overlay() && next.x() >= label.x() - 4
                    && next.x() < right && next.y() > label.y()) bottom = Math.min(bottom, next.y() - 2);
        }
        // Buttons below the label limit its height in the same way.
        for (StyledButton next : buttons) {
            if (next.overlay() == label.overlay() && next.x() >= label.x() - 4
                    && next.x() < right && next.y() > label.y()) bottom = Math.min(bottom, next.y() - 2);
        }
        completeLabels.drawParagraphs(graphics, font, label, List.of(DochiGameEditorText.literal(text)),
                label.x(), label.y(), Math.max(1, right - label.x()), Math.max(10, bottom - label.y()), labelColor, false, false, null, 1.0f);
    }

    private void drawButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean overlayPass) {
        for (StyledButton button : buttons) if (button.overlay() == overlayPass && !detailClippedButtons.contains(button)) drawButton(graphics, mouseX, mouseY, overlayPass, button);
    }

    private void drawButton(GuiGraphics graphics, int mouseX, int mouseY, boolean overlayPass, StyledButton button) {
        int rowHeight = measuredFormButtons.getOrDefault(button, 20);
        // A button in the clipped detail area counts as hovered only while the pointer is also
        // inside that clip. Unmeasured buttons use a row height of 20.
        boolean hovered = button.enabled()
                && QuestEditorScreen.inside(mouseX, mouseY, button.x(), button.y(), button.width(), rowHeight)
                && (!detailClippedButtons.contains(button) || detailClipContains(mouseX, mouseY));
        EditorFormStyle.State roleState = formStyles.get(button);
        EditorFormStyle.Role role = button.switchStyle()
                ? EditorFormStyle.Role.SWITCH
                : roleState == null ? EditorFormStyle.Role.ACTION : roleState.role();
        // Without a stored role state, a switch shows its active flag and other buttons show their
        // selected flag.
        boolean selected = roleState == null ? button.switchStyle() ? button.active() : button.selected()
                : roleState.selected();
        // Action buttons give the find-action renderer first, then the skinned toolbar renderer,
        // the chance to draw. The form style is used only when both decline.
        if (role == EditorFormStyle.Role.ACTION) {
            if (EditorControlUi.drawFindAction(graphics, font, button.x(), button.y(), button.width(), rowHeight,
                    button.label(), button.enabled(), hovered, false)) {
                return;
            }
            if (DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x(), button.y(),
                    button.width(), rowHeight, button.label(), button.enabled(), hovered)) {
                return;
            }
        }
        // Measured buttons let the form style draw the label. Others draw an empty control and add
        // a clipped label on top.
        if (measuredFormButtons.containsKey(button)) {
            EditorFormStyle.draw(graphics, font, button.x(), button.y(), button.width(), rowHeight, button.label(),
                    role, selected, button.enabled(), hovered);
            return;
        }
        EditorFormStyle.draw(graphics, font, button.x(), button.y(), button.width(), rowHeight, "", role,
                selected, button.enabled(), hovered);
        // Narrow the label so it leaves room for the control drawn by the role.
        int inset = role == EditorFormStyle.Role.SWITCH ? 44
                : role == EditorFormStyle.Role.CHECKBOX ? 30
                : role == EditorFormStyle.Role.CHOICE ? 24 : 12;
        int textX = button.x() + 6;
        int textWidth = button.width() - inset;
        boolean centered = role == EditorFormStyle.Role.ACTION || role == EditorFormStyle.Role.PAGE;
        completeLabels.draw(graphics, font, button, button.label(), textX, button.y() + 2, textWidth,
                rowHeight - 4, button.enabled() ? DrmUiTextColors.primary() : 0xFF697480, false, centered, null);
    }

    private void drawSwitchButton(GuiGraphics graphics, StyledButton button, boolean hovered) {
        int trackX = button.x() + 2;
        int trackY = button.y() + 4;
        int trackW = 34;
        int trackH = 13;
        int knobSize = 8;
        // A skinned switch, when available, replaces the whole fallback drawing.
        if (DrmUiSkinRenderer.drawClientSwitch(graphics, trackX, trackY, trackW, trackH, button.active(), button.enabled())) {
            return;
        }
        if (hovered) {
            graphics.fill(trackX - 2, trackY - 2, trackX + trackW + 2, trackY + 14, 0x332F6FA8);
        }
        graphics.fill(trackX, trackY, trackX + trackW, trackY + 12,
                button.active() ? 0xFF3E6C3B : 0xFF343B45);
        graphics.renderOutline(trackX, trackY, trackW, 12,
                button.active() ? 0xFFA7FF70 : 0xFF5A6573);
        // The knob sits 3 pixels in from the track's left edge when off. When on it sits at trackX
        // + 34 - 8 - 3 = trackX + 23.
        int knobX = button.active() ? trackX + trackW - knobSize - 3 : trackX + 3;
        graphics.fill(knobX, trackY + 2, knobX + knobSize, trackY + 10,
                button.active() ? 0xFFA7FF70 : 0xFFAEB7C5);
    }

    private void drawStatus(GuiGraphics graphics) {
        if (status.isBlank()) {
            return;
        }
        // Any status containing "error" in any letter case is drawn in red; all other statuses are
        // drawn in green.
        boolean error = status.toLowerCase(Locale.ROOT).contains("error");
        completeLabels.draw(graphics, font, "status", status, layout.status.x() + 6, layout.status.y() + 3,
                layout.status.width() - 12, layout.status.height() - 6,
                error ? 0xFFFF7070 : 0xFFA7FF70, false, false, null);
    }

    private void attachCommandSuggestions(EditBox box) {
        this.commandInputBox = box;
        refreshCommandSuggestions();
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && focusedWidget() == commandInputBox;
    }

    private String currentCommandQuery() {
        // Leading whitespace and every leading slash are removed, so "  //give x" becomes "give
        // x". Trailing text is kept as typed.
        String value = getBoxValue(commandInputBox).stripLeading();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value;
    }

    private void refreshCommandSuggestions() {
        if (!isCommandInputFocused()) {
            commandCompletion.cancel();
            commandSuggestions.clear();
            commandSuggestionQuery = null;
            commandSuggestionRect = null;
            commandSuggestionGuideOnly = false;
            return;
        }
        String query = currentCommandQuery();
        // The stored query acts as a cache. Refreshing with unchanged text keeps the current list
        // and does not start a new request; setting it to null forces a rebuild.
        if (query.equals(commandSuggestionQuery)) {
            return;
        }
        commandSuggestionQuery = query;
        commandCompletion.cancel();
        commandSuggestions.clear();
        commandSuggestionRect = null;
        commandSuggestionGuideOnly = false;
        // Without a space the text is still a root command name, so matching is a local
        // case-insensitive prefix search capped at 8 entries. A blank query lists the first 8
        // names.
        if (!query.contains(" ")) {
            String lower = query.toLowerCase(Locale.ROOT);
            for (String command : rootCommandNames()) {
                if (lower.isBlank() || command.toLowerCase(Locale.ROOT).startsWith(lower)) {
                    commandSuggestions.add("/" + command);
                    if (commandSuggestions.size() >= 8) {
                        break;
                    }
                }
            }
            normalizeCommandSuggestionIndex();
            return;
        }
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object provider = clientCommandSource();
        ensureCommandUsageGuide();
        // Any text with a space goes to the asynchronous completion request. Before that request
        // answers, the list may briefly show usage guides.
        commandCompletion.request(query, dispatcher, provider, this::acceptCommandSuggestions);
    }

    /**
     * Completion results arrive through a callback, so a result is dropped unless this screen is
     * still the open one, the command box still has focus, and the result's query matches both the
     * stored query and the box's current text. Only the newest request can fill the list.
     */
    private void acceptCommandSuggestions(ClientCommandCompletion.Result result) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (result == null || client == null || client.screen != this
                || !isCommandInputFocused() || commandInputBox == null
                || !result.query().equals(commandSuggestionQuery) || !result.query().equals(currentCommandQuery())) {
            return;
        }
        commandSuggestions.clear();
        commandSuggestions.addAll(result.suggestions());
        commandSuggestionGuideOnly = false;
        if (commandSuggestions.isEmpty()) {
            ensureCommandUsageGuide();
        }
        normalizeCommandSuggestionIndex();
    }

    private void ensureCommandUsageGuide() {
        if (!commandSuggestions.isEmpty() || !isCommandInputFocused()) {
            return;
        }
        commandSuggestions.addAll(ClientCommandCompletion.usageGuides(
                currentCommandQuery(), clientCommandDispatcher(), clientCommandSource()));
        if (!commandSuggestions.isEmpty()) {
            commandSuggestionGuideOnly = true;
            normalizeCommandSuggestionIndex();
        }
    }

    /**
     * Keeps the index in range after the list changes; an empty list resets it to 0.
     */
    private void normalizeCommandSuggestionIndex() {
        commandSuggestionIndex = commandSuggestions.isEmpty()
                ? 0
                : clamp(commandSuggestionIndex, 0, commandSuggestions.size() - 1);
    }

    private boolean handleCommandSuggestionKey(int keyCode) {
        if (!isCommandInputFocused()) {
            return false;
        }
        refreshCommandSuggestions();
        if (keyCode == 264 || keyCode == 265) {
            ensureCommandUsageGuide();
            if (!commandSuggestions.isEmpty()) {
                // Moves the selection with wrap-around. For example, with 3 suggestions, stepping
                // back from index 0 gives (0 - 1 + 3) % 3 = 2.
                commandSuggestionIndex = keyCode == 264
                        ? (commandSuggestionIndex + 1) % commandSuggestions.size()
                        : (commandSuggestionIndex - 1 + commandSuggestions.size()) % commandSuggestions.size();
            }
            return true;
        }
        // While guide rows are shown, the key is still consumed but nothing is inserted. Guide
        // text is for reading, not for applying.
        if ((keyCode == 257 || keyCode == 335 || keyCode == 258) && !commandSuggestions.isEmpty()) {
            if (!commandSuggestionGuideOnly) {
                applyCommandSuggestion(commandSuggestions.get(commandSuggestionIndex));
            }
            return true;
        }
        return false;
    }

    private boolean handleCommandSuggestionMouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isCommandInputFocused() && commandSuggestionRect != null
                && commandSuggestionRect.contains(mouseX, mouseY)) {
            // The row list's own click handling runs first. Any left click inside the popup is
            // consumed, even one that misses every row.
            if (completeCommandRows.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            int row = completeCommandRows.at(mouseX, mouseY);
            if (row >= 0 && row < commandSuggestions.size()) {
                commandSuggestionIndex = row;
                if (!commandSuggestionGuideOnly) {
                    applyCommandSuggestion(commandSuggestions.get(row));
                }
            }
            return true;
        }
        return false;
    }

    private void applyCommandSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) {
            return;
        }
        // The trailing space makes the next query contain a space, so the following refresh asks
        // the dispatcher for argument suggestions instead of listing root command names again.
        String value = suggestion.endsWith(" ") ? suggestion : suggestion + " ";
        commandInputBox.setValue(value);
        pendingFieldDirty = true;
        commandSuggestionIndex = 0;
        commandSuggestionGuideOnly = false;
        // Overwrite the value without changing focus. Resetting the query reflects the new input value.
        commandSuggestionQuery = null;
        refreshCommandSuggestions();
    }

    private void renderCommandSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!isCommandInputFocused() || commandSuggestions.isEmpty() || commandInputBox == null) {
            commandSuggestionRect = null;
            return;
        }
        FieldStyle commandStyle = null;
        for (FieldStyle field : fieldStyles) {
            if (field.box() == commandInputBox) {
                commandStyle = field;
                break;
            }
        }
        int x = commandStyle == null ? widgetX(commandInputBox, 8) : commandStyle.x();
        int y = commandStyle == null ? widgetY(commandInputBox, 0) + widgetHeight(commandInputBox, 18) + 4
                : commandStyle.y() + commandStyle.height() + 4;
        // The popup is never narrower than 220 pixels, even for a narrower field.
        int width = Math.max(220, commandStyle == null ? widgetWidth(commandInputBox, 220) : commandStyle.width());
        int preferredHeight = 10 + EditorLabelUi.height(
                font, DochiGameEditorText.literal(QuestEditorScreen.q("command.preview", "Command suggestions \u00b7 @s player \u00b7 @npc current NPC context")),
                Math.max(1, width - 18)) + commandSuggestions.stream()
                .mapToInt(s -> wrappedRowHeight(s, width)).sum() + 10;
        // The height is the smaller of the preferred height and the room below the field, but
        // never under 44. The box is then moved up to fit. For example, with a layout height of
        // 240 and y at 200, the height becomes 44 and y becomes 240 - 44 - 8 = 188.
        int height = Math.min(Math.max(44, layout.height - y - 8), preferredHeight);
        y = Math.max(8, Math.min(y, layout.height - height - 8));
        commandSuggestionRect = new StyleRect(x, y, width, height);
        graphics.fill(x, y, x + width, y + height, 0xF0101116);
        graphics.renderOutline(x, y, width, height, 0xFF6A9DFF);
        String header = commandSuggestionGuideOnly
                ? QuestEditorScreen.q("command.guide", "Command guide \u00b7 @s player \u00b7 @npc current NPC context")
                : QuestEditorScreen.q("command.preview", "Command suggestions \u00b7 @s player \u00b7 @npc current NPC context");
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(header), x + 8, y + 5, width - 18,
                0xFF8DB7FF, false);
        // The row area always starts below the height of the suggestions header.
        int headerHeight = 10 + EditorLabelUi.height(font,
                DochiGameEditorText.literal(QuestEditorScreen.q("command.preview", "Command suggestions \u00b7 @s player \u00b7 @npc current NPC context")),
                Math.max(1, width - 18));
        completeCommandRows.entries(commandSuggestions.stream()
                .map(suggestion -> List.of(DochiGameEditorText.literal(suggestion))).toList());
        completeCommandRows.bounds(font, x + 2, y + headerHeight, width - 4, Math.max(1, height - headerHeight));
        // The selected row is revealed only when the index changes, not on every frame. Starting
        // at -1 makes the first render reveal index 0.
        if (completeCommandRevealed != commandSuggestionIndex) {
            completeCommandRows.reveal(commandSuggestionIndex);
            completeCommandRevealed = commandSuggestionIndex;
        }
        completeCommandRows.draw(graphics, font, commandSuggestionIndex, mouseX, mouseY);
    }

    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        if (dispatcher == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (CommandNode<?> node : dispatcher.getRoot().getChildren()) {
            if (node != null && node.getName() != null && !node.getName().isBlank()) {
                names.add(node.getName());
            }
        }
        // Names are sorted case-insensitively so the prefix list has a stable order; null or blank
        // names are skipped.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private CommandDispatcher<?> clientCommandDispatcher() {
        Object connection = invokeNoArgOptional(
                net.minecraft.client.Minecraft.getInstance(), "getConnection", "getConnection");
        if (connection == null) {
            return null;
        }
        // The first public no-arg accessor on the connection that returns a non-null
        // CommandDispatcher wins. Returns null when there is no connection or no such accessor.
        for (java.lang.reflect.Method method : connection.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !CommandDispatcher.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            try {
                Object value = method.invoke(connection);
                if (value instanceof CommandDispatcher<?> dispatcher) {
                    return dispatcher;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Skip accessors that cannot be invoked.
            }
        }
        return null;
    }

    /**
     * Sources are tried in a fixed order: the connection's suggestions provider, any matching
     * accessor on the connection, the player's command source stack, any matching accessor on the
     * player, and finally the player object itself. The result may be null.
     */
    private Object clientCommandSource() {
        Object connection = invokeNoArgOptional(
                net.minecraft.client.Minecraft.getInstance(), "getConnection", "getConnection");
        Object provider = invokeNoArgOptional(connection, "getSuggestionsProvider", "getSuggestionsProvider");
        if (provider != null) {
            return provider;
        }
        // Otherwise search the connection for an accessor returning a compatible suggestion source.
        provider = findCommandSuggestionSource(connection);
        if (provider != null) {
            return provider;
        }

        // Fall back to a compatible player or object only when the client connection does not provide it.
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        Object player = client == null ? null : client.player;
        provider = invokeNoArgOptional(player, "createCommandSourceStack", "createCommandSourceStack");
        if (provider != null) {
            return provider;
        }
        provider = findCommandSuggestionSource(player);
        return provider == null ? player : provider;
    }

    private Object findCommandSuggestionSource(Object target) {
        if (target == null) {
            return null;
        }
        if (looksLikeCommandSuggestionSource(target.getClass())) {
            return target;
        }
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) {
                continue;
            }
            if (!looksLikeCommandSuggestionSource(method.getReturnType())) {
                continue;
            }
            try {
                Object value = method.invoke(target);
                if (value != null) {
                    return value;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next candidate.
            }
        }
        return null;
    }

    /**
     * Matching is by class name, walking all interfaces and superclasses. Recursion ends when the
     * superclass chain reaches null.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (looksLikeCommandSuggestionSource(iface)) {
                return true;
            }
        }
        return looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While a request blocks editing, every click is consumed so nothing underneath reacts.
        if (requests.blocksEditing()) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Bar 1 sits right of the tree and bar 3 left of the conditions column. Any other index is the
     * info settings split.
     */
    private QuestEditorLayout.Rect resizeBar(int which) {
        if (which == 1) {
            return new QuestEditorLayout.Rect(layout.tree.right(), layout.tree.y(), 8, layout.tree.height());
        }
        if (which == 3) {
            QuestEditorLayout.Rect panel = layout.conditionColumn(conditionsPanelWidth);
            return new QuestEditorLayout.Rect(panel.x() - 10, panel.y(), 10, panel.height());
        }
        QuestEditorLayout.Split columns = infoSettingsColumns();
        return new QuestEditorLayout.Rect(columns.primary().right(), columns.primary().y(), 10, columns.primary().height());
    }

    // The info page has a resizable settings split for every selection other than a chapter.
    private boolean hasInfoResizeBar() {
        return page == Page.INFO && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER;
    }

    private void drawResizeBars(GuiGraphics graphics, int mouseX, int mouseY) {
        if (page == Page.BLUEPRINT) {
            return;
        }
        // Bar numbers match the values stored in resizingPanel. With inline conditions all three
        // bars are drawn, including the info split. Highlights show only when no overlay is open.
        int bars = hasInlineConditions() ? 3 : hasInfoResizeBar() ? 2 : 1;
        for (int i = 1; i <= bars; i++) {
            QuestEditorLayout.Rect bar = resizeBar(i);
            EditorResizeBarUi.draw(graphics, bar.x(), bar.y(), bar.width(), bar.height(),
                    false, overlay == Overlay.NONE && bar.contains(mouseX, mouseY), overlay == Overlay.NONE && resizingPanel == i);
        }
    }

    /**
     * The order of the checks below decides which element wins when elements overlap. Dropdowns
     * come first, then the conditions panel, labels, tree list, scrollbar, resize bars, overlays,
     * and finally plain widgets.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        // Convert once so that every check below compares against the same scaled coordinates.
        double ex = mouseX / renderScale();
        double ey = mouseY / renderScale();
        if (overlay == Overlay.NONE && conditionsBounds != null && additionalConditionsPanel.contains(ex, ey)) {
            if (additionalConditionsPanel.click(ex, ey, button)) return true;
        }
        if (completeLabels.clicked(ex, ey, button)) return true;
        if (overlay == Overlay.NONE && page != Page.BLUEPRINT && completeTreeRows.mouseClicked(ex, ey, button)) {
            return true;
        }
        // The grab offset keeps the thumb under the same point of the cursor while dragging. The
        // scroll also moves at once on the press.
        if (button == 0 && overlay == Overlay.NONE && detailScrollbar != null && detailScrollbar.visible()
                && detailScrollbar.contains(ex, ey)) {
            draggingDetailScrollbar = true;
            detailScrollbarGrab = detailScrollbar.grabOffset(ey);
            moveDetailFlowScroll(ey);
            return true;
        }
        if (button == 0 && overlay == Overlay.NONE && page != Page.BLUEPRINT) {
            // There are 3 resize bars when conditions are inline, 2 when the info resize bar is
            // shown, and otherwise 1.
            for (int i = 1; i <= (hasInlineConditions() ? 3 : hasInfoResizeBar() ? 2 : 1); i++) {
                if (resizeBar(i).contains(ex, ey)) {
                    // Pending field edits must commit before a resize starts. If the commit fails,
                    // the click is still consumed but no resize begins.
                    if (commitVisibleFields()) {
                        resizingPanel = i;
                        resizeGrabOffset = ex - resizeBar(i).x();
                    }
                    return true;
                }
            }
        }
        if (overlay == Overlay.TEXT_ALIGNMENT) return textAlignment.clickFlyout(ex, ey, button);
        if (overlay == Overlay.TEXT_STYLE) return handleTextStyleMenuClick(ex, ey, button);
        if (overlay != Overlay.NONE) {
            if (handleOverlayRows(ex, ey, button)) return true;
            // Iterate over a copy because a click handler may rebuild the widget lists.
            for (GuiEventListener listener : List.copyOf(overlayListeners)) {
                if (invokeMouseClicked(listener, ex, ey, button)) {
                    focusCurrent(listener);
                    return true;
                }
            }
            // With an overlay open, clicks that miss it are swallowed so they never reach the
            // editor underneath.
            return true;
        }
        // The alignment flyout only opens after a successful commit. On failure the button's open
        // state is closed again.
        if (textAlignment.clickButton(ex, ey, button, editorWidth(), editorHeight())) {
            if (!commitVisibleFields()) {
                textAlignment.close();
                return true;
            }
            overlay = Overlay.TEXT_ALIGNMENT;
            return true;
        }
        if (button == 1 && openDescriptionTextStyleMenu(ex, ey)) return true;
        if (handleCommandSuggestionMouseClicked(ex, ey, button)) return true;
        if (button == 0 && handleTreeRows(ex, ey)) return true;
        if (button == 0 && handleListScrollbarClick(ex, ey)) return true;
        if (button == 0 && handleWorkspaceRows(ex, ey)) return true;
        // Copy for the same reason as the overlay loop. Overlay listeners were already handled
        // above, so they are skipped here.
        for (GuiEventListener listener : List.copyOf(super.children())) {
            if (overlayListeners.contains(listener)) continue;
            // Widgets clipped to the detail area only react inside the visible clip, not to parts
            // that are scrolled out of view.
            if (detailClippedWidgets.contains(listener) && !detailClipContains(ex, ey)) continue;
            if (invokeMouseClicked(listener, ex, ey, button)) {
                focusCurrent(listener);
                if (listener == commandInputBox) {
                    refreshCommandSuggestions();
                }
                return true;
            }
        }
        // A click on empty space clears focus.
        invokeFocus(null);
        return false;
    }

    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        for (MultilineFieldStyle style : multilineFieldStyles) {
            // Only the pack and quest description fields take rich styling, and only when they are
            // not shown in an overlay.
            if (!("pack.description".equals(style.key()) || "quest.description".equals(style.key()))
                    || style.overlay() || !inside(mouseX, mouseY, style.x(), style.y(), style.width(), style.height())) {
                continue;
            }
            MultilineTextField textField = multilineTextField(style.box());
            if (textField == null || !multilineTextHasSelection(textField)) {
                status = q("text.select_first", "Select description text first, then right-click it.");
                return true;
            }
            Object selection = multilineTextSelection(textField);
            String text = multilineTextValue(textField);
            // Normalise the selection so that start <= end and both lie inside the text. For
            // example, begin 7, end 3 on a 5-character text gives start 3 and end 5.
            int start = clamp(Math.min(stringViewBegin(selection), stringViewEnd(selection)), 0, text.length());
            int end = clamp(Math.max(stringViewBegin(selection), stringViewEnd(selection)), start, text.length());
            if (end <= start) {
                status = q("text.select_first", "Select description text first, then right-click it.");
                return true;
            }
            // Commit first so the style offsets refer to the committed description text. If the
            // commit fails, the click is still consumed.
            if (!commitVisibleFields()) return true;
            textStyleFieldKey = style.key();
            textStyleStart = start;
            textStyleEnd = end;
            initTextStyleDraft();
            // The menu rectangles stay null until the next layout. Until then
            // handleTextStyleMenuClick swallows clicks.
            textStyleRect = null;
            overlay = Overlay.TEXT_STYLE;
            init();
            return true;
        }
        return false;
    }

    private void initTextStyleDraft() {
        textStyleR = 224;
        textStyleG = 224;
        textStyleB = 224;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        textStyleClearPending = false;
        JsonObject owner = descriptionOwner(textStyleFieldKey);
        // With no owner the length is 0, so no existing style can be picked.
        int textLength = owner == null ? 0 : QuestJson.plainText(owner.get("description"), "").length();
        RichTextStyleSupport.Style selected = null;
        // The last style that overlaps the half-open selection [start, end) wins. A style over 4–8
        // overlaps the selection 6–10, but one over 8–12 does not overlap 4–8.
        for (RichTextStyleSupport.Style style : descriptionStyles(textStyleFieldKey, textLength)) {
            if (style.start() < textStyleEnd && style.end() > textStyleStart) selected = style;
        }
        if (selected == null) return;
        // 0xFFE0E0E0 splits into 224, 224, 224, the same as the draft defaults above.
        int color = RichTextStyleSupport.color(selected, 0xFFE0E0E0);
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = selected.bold();
        textStyleItalic = selected.italic();
        textStyleUnderline = selected.underline();
        textStyleStrike = selected.strikethrough();
    }

    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) return true;
        // Any button other than left closes the menu.
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (textStylePaletteRect != null && textStylePaletteRect.contains(mouseX, mouseY)) {
            // Palette coordinates are relative to the palette's top-left corner and rounded to
            // whole pixels.
            int rgb = EditorRgbPalette.colorAt((int) Math.round(mouseX) - textStylePaletteRect.x(),
                    (int) Math.round(mouseY) - textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
            textStyleR = (rgb >> 16) & 0xFF;
            textStyleG = (rgb >> 8) & 0xFF;
            textStyleB = rgb & 0xFF;
            // Any edit to the draft cancels a pending clear.
            textStyleClearPending = false;
        } else if (textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
        } else if (textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
        } else if (textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
        } else if (textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
        } else if (textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            // Clear only marks the draft. Apply then either removes the styling in the range or
            // writes the draft style.
            applyTextStyleToSelection(textStyleClearPending);
        } else if (textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            textStyleClearPending = true;
        } else if ((textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY))
                || !textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    private void applyTextStyleToSelection(boolean clearOnly) {
        JsonObject owner = descriptionOwner(textStyleFieldKey);
        // With no owner or an empty range, close without recording a mutation.
        if (owner == null || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        // beforeMutation must run before the JSON is edited, and changed() after it.
        session.beforeMutation("description.style");
        // A null replacement removes the styles in the selected range.
        RichTextStyleSupport.Style replacement = clearOnly ? null
                : new RichTextStyleSupport.Style(textStyleStart, textStyleEnd, textStyleHexColor(),
                textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike);
        owner.add("descriptionStyles",
                RichTextStyleSupport.replaceSelection(QuestJson.array(owner, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        session.changed();
        pendingFieldDirty = false;
        status = q(clearOnly ? "text.style_cleared" : "text.style_applied",
                clearOnly ? "Description style cleared." : "Description style applied.");
        closeTextStyleMenu();
    }

    private void closeTextStyleMenu() {
        // Only reset the overlay if it is still the style menu, so that another overlay is not
        // cleared.
        if (overlay == Overlay.TEXT_STYLE) overlay = Overlay.NONE;
        textStyleFieldKey = "";
        textStyleStart = -1;
        textStyleEnd = -1;
        textStyleRect = null;
        textStylePaletteRect = null;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
        textStyleClearPending = false;
        init();
    }

    private boolean handleTreeRows(double mouseX, double mouseY) {
        // Outside the tree viewport, return false so that later handlers can take the click.
        if (!completeTreeRows.contains(mouseX, mouseY)) return false;
        for (TreeRow row : treeRows) {
            if (!completeTreeRows.contains(mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            if (!commitVisibleFields()) return true;
            treeClipboardFocus = true;
            // Non-pack rows use the area left of x + 26 for the checkbox column. Pack rows always
            // select.
            if (mouseX >= row.x() + 26 || row.kind() == TreeKind.PACK) {
                switch (row.kind()) {
                    case PACK -> {
                        clearTreeDrag();
                        session.selectPack();
                    }
                    case CHAPTER -> {
                        // The chapter expander spans x + 26 to x + 46. It toggles expansion
                        // instead of starting a drag, and the chapter is still selected.
                        boolean expanderClick = mouseX >= row.x() + 26 && mouseX <= row.x() + 46;
                        if (expanderClick) {
                            if (!expandedChapters.remove(row.id())) expandedChapters.add(row.id());
                            clearTreeDrag();
                        } else {
                            beginTreeDrag(row, mouseX, mouseY);
                        }
                        session.selectChapter(row.id());
                    }
                    case QUEST -> {
                        beginTreeDrag(row, mouseX, mouseY);
                        session.selectQuest(row.parentId(), row.id());
                    }
                }
                // A new selection starts the detail panel at the top.
                detailScroll = 0;
                init();
                return true;
            }
            // Clicks on the checkbox column toggle the row's checked state
            String key = row.kind() + ":" + row.id();
            // Checked keys have the form "KIND:id", for example "QUEST:" followed by the quest id,
            // so equal ids of different kinds stay apart.
            if (!checkedTree.add(key)) checkedTree.remove(key);
            init();
            return true;
        }
        return false;
    }

    /**
     * This only arms a drag. draggingTree stays false here, and the start point is kept for later
     * movement checks.
     */
    private void beginTreeDrag(TreeRow row, double mouseX, double mouseY) {
        draggingTreeKind = row.kind();
        draggingTreeId = row.id();
        draggingTreeParent = row.parentId();
        treeDragStartX = mouseX;
        treeDragStartY = mouseY;
        treeDragGrabOffsetX = mouseX - row.x();
        treeDragGrabOffsetY = mouseY - row.y();
        treeDragWidth = row.width();
        treeDragHeight = row.height();
        // Borrow the label and colour from the drawn row with the same bounds. If there is none,
        // use the id and white.
        PanelRow visual = rows.stream().filter(value -> !value.overlay() && value.x() == row.x()
                && value.y() == row.y() && value.width() == row.width() && value.height() == row.height()).findFirst().orElse(null);
        treeDragLabel = visual == null ? row.id() : visual.label();
        treeDragColor = visual == null ? 0xFFFFFFFF : visual.color();
        draggingTree = false;
        treeDropChapter = "";
        treeDropIndex = -1;
        treeDropMarkerY = -1;
    }

    private void clearTreeDrag() {
        draggingTreeKind = null;
        draggingTreeId = "";
        draggingTreeParent = "";
        treeDragStartX = 0.0;
        treeDragStartY = 0.0;
        treeDragGrabOffsetX = 0.0;
        treeDragGrabOffsetY = 0.0;
        treeDragWidth = 0;
        treeDragHeight = 0;
        treeDragLabel = "";
        treeDragColor = 0xFFFFFFFF;
        draggingTree = false;
        treeDropChapter = "";
        treeDropIndex = -1;
        treeDropMarkerY = -1;
    }

    /**
     * Scroll while the cursor is within 16 px of either end of the tree list. The list runs from
     * tree.y + 78 to tree.bottom - 10.
     */
    private void autoScrollTree(double mouseY) {
        int top = layout.tree.y() + 78;
        int bottom = layout.tree.bottom() - 10;
        if (mouseY < top + 16) {
            completeTreeRows.wheel(layout.tree.x() + 16, top + 1, 1.0);
            rebuildFlowViewport();
        } else if (mouseY > bottom - 16) {
            completeTreeRows.wheel(layout.tree.x() + 16, bottom - 1, -1.0);
            rebuildFlowViewport();
        }
    }

    private void updateTreeDrop(double mouseX, double mouseY) {
        treeDropChapter = "";
        treeDropIndex = -1;
        treeDropMarkerY = -1;
        // Drops are accepted across the list area from y + 78 to bottom - 52, with a 6 px margin
        // beyond each end.
        int listTop = layout.tree.y() + 78;
        int listBottom = layout.tree.bottom() - 52;
        if (mouseX < layout.tree.x() + 4 || mouseX > layout.tree.right() - 4
                || mouseY < listTop - 6 || mouseY > listBottom + 6) return;
        TreeRow hovered = null;
        for (TreeRow row : treeRows) {
            // The hovered row is matched by y only. The horizontal range was checked against the
            // tree panel above.
            if (mouseY >= row.y() && mouseY < row.y() + row.height()) {
                hovered = row;
                break;
            }
        }
        if (draggingTreeKind == TreeKind.CHAPTER) {
            updateChapterDrop(hovered, mouseY, listTop);
        } else if (draggingTreeKind == TreeKind.QUEST) {
            updateQuestDrop(hovered, mouseY, listTop);
        }
    }

    /**
     * The boundary is a gap index from 0 to size. Removing the dragged chapter shifts later gaps
     * down by one. With A, B, C and A dragged to boundary 2, the final index is 1.
     */
    private void updateChapterDrop(TreeRow hovered, double mouseY, int listTop) {
        List<String> chapters = chapterIds();
        if (chapters.isEmpty()) return;
        int boundary;
        if (hovered == null) {
            boundary = mouseY < listTop ? 0 : chapters.size();
            treeDropMarkerY = boundary == 0 ? listTop
                    : treeRows.isEmpty() ? listTop : treeRows.get(treeRows.size() - 1).y()
                    + treeRows.get(treeRows.size() - 1).height();
        } else {
            String targetChapter = hovered.kind() == TreeKind.CHAPTER ? hovered.id() : hovered.parentId();
            int targetIndex = chapters.indexOf(targetChapter);
            if (targetIndex < 0) return;
            // Hovering any quest places the drop after that quest's chapter. On a chapter row, the
            // top half means before and the bottom half means after.
            boolean after = hovered.kind() == TreeKind.QUEST || mouseY >= hovered.y() + hovered.height() / 2.0;
            boundary = targetIndex + (after ? 1 : 0);
            treeDropMarkerY = after ? hovered.y() + hovered.height() : hovered.y();
        }
        int from = chapters.indexOf(draggingTreeId);
        // If the dragged id is not a current chapter, no drop index is set.
        if (from < 0) return;
        int finalIndex = boundary;
        if (from < finalIndex) finalIndex--;
        treeDropIndex = clamp(finalIndex, 0, chapters.size() - 1);
    }

    private void updateQuestDrop(TreeRow hovered, double mouseY, int listTop) {
        String chapterId;
        int boundary;
        if (hovered == null) {
            List<String> chapters = chapterIds();
            if (chapters.isEmpty()) return;
            // Above the list, the drop goes to the start of the first chapter. Below it, the drop
            // goes to the end of the last chapter.
            chapterId = mouseY < listTop ? chapters.get(0) : chapters.get(chapters.size() - 1);
            boundary = mouseY < listTop ? 0 : session.document().questIdsForChapter(chapterId).size();
            treeDropMarkerY = mouseY < listTop ? listTop
                    : treeRows.isEmpty() ? listTop : treeRows.get(treeRows.size() - 1).y()
                    + treeRows.get(treeRows.size() - 1).height();
        } else if (hovered.kind() == TreeKind.CHAPTER) {
            chapterId = hovered.id();
            boundary = session.document().questIdsForChapter(chapterId).size();
            treeDropMarkerY = chapterDropMarkerBottom(chapterId, hovered);
        } else if (hovered.kind() == TreeKind.QUEST && !hovered.parentId().isBlank()) {
            chapterId = hovered.parentId();
            List<String> quests = session.document().questIdsForChapter(chapterId);
            int target = quests.indexOf(hovered.id());
            if (target < 0) return;
            boolean after = mouseY >= hovered.y() + hovered.height() / 2.0;
            boundary = target + (after ? 1 : 0);
            treeDropMarkerY = after ? hovered.y() + hovered.height() : hovered.y();
        } else {
            return;
        }
        // The target is only set on success. Early returns keep the reset values from
        // updateTreeDrop.
        treeDropChapter = chapterId;
        treeDropIndex = boundary;
    }

    private int chapterDropMarkerBottom(String chapterId, TreeRow chapterRow) {
        int marker = chapterRow.y() + chapterRow.height();
        for (TreeRow row : treeRows) {
            if (row.kind() == TreeKind.QUEST && chapterId.equals(row.parentId())) {
                marker = Math.max(marker, row.y() + row.height());
            }
        }
        return marker;
    }

    private List<String> chapterIds() {
        List<String> ids = new ArrayList<>();
        for (JsonObject chapter : session.document().chapters()) {
            // Chapter ids are compared in local form, and blank ids are skipped.
            String id = QuestJson.localId(QuestJson.string(chapter, "id", ""));
            if (!id.isBlank()) ids.add(id);
        }
        return ids;
    }

    /**
     * The drag fields are copied into locals before clearTreeDrag resets them. Every path then
     * either mutates or calls init, so a cancelled drop still ends the same way.
     */
    private void applyTreeDrop() {
        TreeKind kind = draggingTreeKind;
        String id = draggingTreeId;
        String chapterId = treeDropChapter;
        int targetIndex = treeDropIndex;
        clearTreeDrag();
        if (kind == TreeKind.CHAPTER) {
            int current = chapterIds().indexOf(id);
            // A chapter dropped on its current index is not mutated.
            if (current >= 0 && current != targetIndex) {
                mutate("chapter.drag", () -> {
                    session.document().moveChapterTo(id, targetIndex);
                    session.selectChapter(id);
                });
            } else
                init();
        } else if (kind == TreeKind.QUEST && !chapterId.isBlank() && session.document().chapter(chapterId) != null) {
            String currentChapter = session.document().chapterIdForQuest(id);
            List<String> targetQuests = session.document().questIdsForChapter(chapterId);
            int currentIndex = currentChapter.equals(chapterId) ? targetQuests.indexOf(id) : -1;
            int finalIndex = clamp(targetIndex, 0, targetQuests.size());
            // When the quest is dropped lower in its own chapter, removing it first shifts the
            // later quests up one place. For example, current 2 and target 5 give a final slot of
            // 4. finalIndex is compared only to find a drop that leaves the quest where it was;
            // moveQuestTo receives the raw targetIndex.
            if (currentIndex >= 0 && currentIndex < finalIndex)
                finalIndex--;
            if (currentChapter.equals(chapterId) && currentIndex == finalIndex) {
                init();
                return;
            }
            mutate("quest.drag", () -> {
                session.document().moveQuestTo(id, chapterId, targetIndex);
                expandedChapters.add(chapterId);
                session.selectQuest(chapterId, id);
            });
        } else
            init();
    }

    private boolean handleListScrollbarClick(double mouseX, double mouseY) {
        if (page != Page.OBJECTIVES && page != Page.REWARDS && page != Page.ACTIONS)
            return false;
        if (page == Page.OBJECTIVES && objectiveScrollbar != null && objectiveScrollbar.contains(mouseX, mouseY)) {
            // The objective scrollbar drives workspaceScroll rather than a separate objective
            // field.
            draggingListScrollbar = ListScrollTarget.OBJECTIVE;
            // The grab offset is stored before updateListScrollbar, which reads it.
            listScrollbarGrab = objectiveScrollbar.grabOffset(mouseY);
            updateListScrollbar(mouseY);
            return true;
        }
        if (page == Page.REWARDS && rewardScrollbar != null && rewardScrollbar.contains(mouseX, mouseY)) {
            draggingListScrollbar = ListScrollTarget.REWARD;
            listScrollbarGrab = rewardScrollbar.grabOffset(mouseY);
            updateListScrollbar(mouseY);
            return true;
        }
        if (page == Page.ACTIONS && actionScrollbar != null && actionScrollbar.contains(mouseX, mouseY)) {
            draggingListScrollbar = ListScrollTarget.ACTION;
            listScrollbarGrab = actionScrollbar.grabOffset(mouseY);
            updateListScrollbar(mouseY);
            return true;
        }
        return false;
    }

    private void updateListScrollbar(double mouseY) {
        if (draggingListScrollbar == ListScrollTarget.OBJECTIVE && objectiveScrollbar != null) {
            int next = EditorListScrollbar.scrollFromMouse(objectiveScrollbar, mouseY, listScrollbarGrab);
            // init runs only when the scroll value actually changes, not on every drag
            // event.
            if (next != workspaceScroll) {
                workspaceScroll = next;
                init();
            }
        } else if (draggingListScrollbar == ListScrollTarget.REWARD && rewardScrollbar != null) {
            int next = EditorListScrollbar.scrollFromMouse(rewardScrollbar, mouseY, listScrollbarGrab);
            if (next != rewardScroll) {
                rewardScroll = next;
                init();
            }
        } else if (draggingListScrollbar == ListScrollTarget.ACTION && actionScrollbar != null) {
            int next = EditorListScrollbar.scrollFromMouse(actionScrollbar, mouseY, listScrollbarGrab);
            if (next != actionScroll) {
                actionScroll = next;
                init();
            }
        }
    }

    private boolean handleWorkspaceRows(double mouseX, double mouseY) {
        if (page == Page.BLUEPRINT) {
            BlueprintCard hit = null;
            // A selected card wins even where cards overlap. Otherwise the scan runs backwards, so
            // a later card in the list takes the click over an earlier one.
            for (BlueprintCard card : blueprintCards)
                if (card.selected() && card.contains(mouseX, mouseY))
                    hit = card;
            for (int index = blueprintCards.size() - 1; hit == null && index >= 0; index--)
                if (blueprintCards.get(index).contains(mouseX, mouseY))
                    hit = blueprintCards.get(index);
            if (hit != null) {
                // A refused commit still consumes the click, leaving the selection unchanged.
                if (!commitVisibleFields())
                    return true;
                session.selectQuest(session.document().chapterIdForQuest(hit.questId()), hit.questId());
                // The undo point is recorded once, on press. The drag handler later only calls
                // session.changed, so the whole move counts as one step.
                session.beforeMutation("blueprint.drag");
                draggingBlueprintQuest = hit.questId();
                blueprintDragOffsetX = (int) mouseX - hit.x();
                blueprintDragOffsetY = (int) mouseY - hit.y();
                detailScroll = 0;
                init();
                return true;
            }
        } else if (page == Page.OBJECTIVES) {
            for (ObjectiveRow row : objectiveRows)
                if (row.contains(mouseX, mouseY)) {
                    if (!commitVisibleFields())
                        return true;
                    treeClipboardFocus = false;
                    // The leftmost 26 pixels of a row act as its checkbox. add returns false when
                    // the value is already present, so a second click removes it.
                    if (mouseX < row.x() + 26) {
                        if (!checkedObjectives.add(row.value()))
                            checkedObjectives.remove(row.value());
                        init();
                        return true;
                    }
                    session.selectObjective(QuestJson.string(row.value(), "id", ""));
                    detailScroll = 0;
                    init();
                    return true;
                }
        } else if (page == Page.REWARDS) {
            for (ValueRow row : rewardRows)
                if (row.contains(mouseX, mouseY)) {
                    if (!commitVisibleFields())
                        return true;
                    treeClipboardFocus = false;
                    if (mouseX < row.x() + 26) {
                        if (!checkedRewards.add(row.value()))
                            checkedRewards.remove(row.value());
                        init();
                        return true;
                    }
                    session.selectReward(QuestJson.string(row.value(), "id", ""));
                    // A drag is armed on every press. It only takes effect after valueDragMoved
                    // passes the activation threshold, so a plain click just selects.
                    beginValueListDrag(ValueListDrag.REWARD, row.index(), mouseX, mouseY);
                    detailScroll = 0;
                    init();
                    return true;
                }
        } else if (page == Page.ACTIONS) {
            for (ValueRow row : actionRows)
                if (row.contains(mouseX, mouseY)) {
                    if (!commitVisibleFields())
                        return true;
                    treeClipboardFocus = false;
                    if (mouseX < row.x() + 26) {
                        if (!checkedActions.add(row.value()))
                            checkedActions.remove(row.value());
                        init();
                        return true;
                    }
                    // Actions are selected by list position, not by id.
                    selectedActionIndex = row.index();
                    session.selectAction();
                    beginValueListDrag(ValueListDrag.ACTION, row.index(), mouseX, mouseY);
                    detailScroll = 0;
                    init();
                    return true;
                }
        }
        return false;
    }

    private void beginValueListDrag(ValueListDrag kind, int index, double mouseX, double mouseY) {
        draggingValueList = kind;
        valueDragFromIndex = index;
        valueDragTargetIndex = index;
        valueDragStartX = mouseX;
        valueDragStartY = mouseY;
        List<ValueRow> sourceRows = kind == ValueListDrag.REWARD ? rewardRows : actionRows;
        ValueRow source = sourceRows.stream().filter(row -> row.index() == index).findFirst().orElse(null);
        valueDragGrabOffsetX = source == null ? 0 : mouseX - source.x();
        valueDragGrabOffsetY = source == null ? 0 : mouseY - source.y();
        // A fallback of 180 by 20 is used when the source row is not visible.
        valueDragWidth = source == null ? 180 : source.width();
        valueDragHeight = source == null ? 20 : source.height();
        // The matching panel row is found by identical bounds (overlay rows excluded), so the
        // ghost copies its label and color. Without a match it shows the 1-based index, e.g. "3"
        // for index 2.
        PanelRow visual = source == null ? null : rows.stream()
                .filter(value -> !value.overlay() && value.x() == source.x() && value.y() == source.y()
                        && value.width() == source.width() && value.height() == source.height())
                .findFirst().orElse(null);
        valueDragLabel = visual == null ? Integer.toString(index + 1) : visual.label();
        valueDragColor = visual == null ? -1 : visual.color();
        valueDragMoved = false;
    }

    private void clearValueListDrag() {
        draggingValueList = ValueListDrag.NONE;
        valueDragFromIndex = -1;
        valueDragTargetIndex = -1;
        valueDragStartX = 0;
        valueDragStartY = 0;
        valueDragGrabOffsetX = 0;
        valueDragGrabOffsetY = 0;
        valueDragWidth = 0;
        valueDragHeight = 0;
        valueDragLabel = "";
        valueDragColor = -1;
        valueDragMoved = false;
    }

    private void autoScrollValueList(double mouseY) {
        List<ValueRow> visibleRows = draggingValueList == ValueListDrag.REWARD ? rewardRows : actionRows;
        if (visibleRows.isEmpty())
            return;
        int top = visibleRows.get(0).y();
        int bottom = visibleRows.get(visibleRows.size() - 1).y() + visibleRows.get(visibleRows.size() - 1).height() + 2;
        if (draggingValueList == ValueListDrag.REWARD) {
            int total = session.document().rewards(session.questId()).size();
            int visible = visibleRows.size();
            // A pointer within 5 pixels of the first row's top, or of the last row's bottom plus
            // 2, scrolls one row per drag event.
            int next = rewardScroll + (mouseY < top + 5 ? -1 : mouseY > bottom - 5 ? 1 : 0);
            // For example, 12 rewards with 5 visible rows allow a scroll of 0 to 7. Math.max keeps
            // the range at 0 when everything fits.
            next = clamp(next, 0, Math.max(0, total - visible));
            if (next != rewardScroll) {
                rewardScroll = next;
                init();
            }
        } else if (draggingValueList == ValueListDrag.ACTION) {
            int total = selectedActionArray().size();
            int visible = visibleRows.size();
            int next = actionScroll + (mouseY < top + 5 ? -1 : mouseY > bottom - 5 ? 1 : 0);
            next = clamp(next, 0, Math.max(0, total - visible));
            if (next != actionScroll) {
                actionScroll = next;
                init();
            }
        }
    }

    private void updateValueListDrop(double mouseY) {
        List<ValueRow> visibleRows = draggingValueList == ValueListDrag.REWARD ? rewardRows : actionRows;
        int target = -1;
        for (ValueRow row : visibleRows) {
            // The first visible row is always taken, and each later row replaces it only once the
            // mouse reaches that row's vertical midpoint. A pointer above the list therefore
            // targets the top row. This relies on rows being stored top to bottom. With rows at y
            // 40 and 62, height 20, and the mouse at 55, the second midpoint is 72, so the target
            // is the first row.
            if (target >= 0 && !(mouseY >= row.y() + row.height() / 2.0))
                continue;
            target = row.index();
        }
        // With no visible rows the previous target is kept.
        if (target >= 0)
            valueDragTargetIndex = target;
    }

    private void finishValueListDrag() {
        ValueListDrag kind = draggingValueList;
        int from = valueDragFromIndex;
        int target = valueDragTargetIndex;
        // State is cleared before mutate runs, so a release always ends the drag even when nothing
        // moves.
        clearValueListDrag();
        if (from < 0 || target < 0 || from == target)
            return;
        if (kind == ValueListDrag.REWARD)
            mutate("reward.drag", () -> session.document().moveRewardTo(session.questId(), from, target));
        else if (kind == ValueListDrag.ACTION)
            mutate("action.drag", () -> {
                // Action reordering only applies to the "onTurnIn" list. The selection then
                // follows the moved action to its new index.
                session.document().moveAction(session.questId(), "onTurnIn", from, target);
                selectedActionIndex = target;
                session.selectAction();
            });
    }

    private boolean handleOverlayRows(double mouseX, double mouseY, int button) {
        if (button != 0)
            return false;
        EditorLabelList catalog = activeCompleteCatalog();
        if (catalog == null)
            return false;
        // The catalog gets the click first for its own parts. Only then is a row index resolved.
        if (catalog.mouseClicked(mouseX, mouseY, button))
            return true;
        int index = catalog.at(mouseX, mouseY);
        if (index < 0)
            return false;
        if (overlay == Overlay.LOAD) {
            // DRM packs are single-select. Custom NPC entries toggle in and out of a
            // multi-selection.
            if (loadSource == LoadSource.DRM) {
                List<PackEntry> values = filteredPacks();
                // A catalog index may lie beyond the filtered list, so it is bounds-checked.
                if (index < values.size())
                    selectedPack = values.get(index).id();
            } else {
                List<ExternalEntry> values = filteredExternalEntries();
                if (index < values.size()) {
                    String id = values.get(index).id();
                    if (!externalSelection.remove(id))
                        externalSelection.add(id);
                }
            }
            rebuildFlowViewport();
            return true;
        }
        if (overlay == Overlay.PICKER) {
            List<String> values = filteredPickerValues();
            if (index < values.size()) {
                String value = values.get(index);
                if (pickerMulti) {
                    if (!pickerSelection.remove(value))
                        pickerSelection.add(value);
                } else {
                    // In single mode a click replaces the whole selection.
                    pickerSelection.clear();
                    pickerSelection.add(value);
                }
            }
            rebuildFlowViewport();
            return true;
        }
        // In the preview, row clicks are consumed with no effect. Other overlays let them fall
        // through.
        return overlay == Overlay.LOAD_PREVIEW;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a request blocks editing, every drag is swallowed.
        if (requests.blocksEditing())
            return true;
        // The dropdown layer takes the raw mouseY. Everything after it works in coordinates
        // divided by renderScale.
        if (EditorDropdownLayer.drag(this, mouseY))
            return true;
        // The handler order sets priority. The first handler that claims the drag ends the call.
        double ex = mouseX / renderScale();
        double ey = mouseY / renderScale();
        if (overlay == Overlay.NONE && conditionsBounds != null
                && additionalConditionsPanel.drag(ex, ey, button))
            return true;
        for (MultiLineEditBox box : multilineFields.values())
            if (EditorMultilineScrollbar.dragged(box, ex, ey, button))
                return true;
        if (textAlignment.dragFlyout(ex, ey, button))
            return true;
        if (completeLabels.dragged(ex, ey, button))
            return true;
        if (overlay == Overlay.NONE && page != Page.BLUEPRINT && completeTreeRows.mouseDragged(ex, ey, button)) {
            rebuildFlowViewport();
            return true;
        }
        EditorLabelList catalog = activeCompleteCatalog();
        if (catalog != null && catalog.mouseDragged(ex, ey, button))
            return true;
        if (overlay == Overlay.NONE && completeCommandRows.mouseDragged(ex, ey, button))
            return true;
        if (button == 0 && draggingDetailScrollbar) {
            moveDetailFlowScroll(ey);
            return true;
        }
        if (button == 0 && resizingPanel != 0 && overlay == Overlay.NONE) {
            // Panel 1 is the tree, whose width is clamped to at least 200 and at most the layout
            // width minus 568. Panel 3 is the conditions panel. Anything else adjusts the info
            // split.
            if (resizingPanel == 1)
                treePanelWidth = clamp((int) (ex - resizeGrabOffset - layout.tree.x()), 200,
                        layout.width - 568);
            else if (resizingPanel == 3)
                conditionsPanelWidth = layout.conditionWidth((int) (layout.workspace.right() - 6 - ex
                        + resizeGrabOffset - 10.0));
            else {
                QuestEditorLayout.Split columns = infoSettingsColumns();
                int available = columns.primary().width() + columns.secondary().width();
                // The ratio is the grab point's offset from the primary column over both columns'
                // width, kept within 0.2 to 0.8. With x 100, width 600 and a grab point at 400, it
                // is 0.5.
                infoPanelRatio = Math.max(0.2, Math.min(0.8,
                        (ex - resizeGrabOffset - columns.primary().x()) / available));
            }
            init();
            return true;
        }
        if (button == 0 && draggingTreeKind != null && overlay == Overlay.NONE) {
            if (!draggingTree
                    && EditorListDragUi.activated(treeDragStartX, treeDragStartY, ex, ey))
                draggingTree = true;
            if (draggingTree) {
                autoScrollTree(ey);
                updateTreeDrop(ex, ey);
                return true;
            }
        }
        if (button == 0 && draggingLoadScrollbar && overlay != Overlay.NONE) {
            updateLoadScrollbar(ey);
            return true;
        }
        if (button == 0 && draggingListScrollbar != ListScrollTarget.NONE && overlay == Overlay.NONE) {
            updateListScrollbar(ey);
            return true;
        }
        if (button == 0 && draggingValueList != ValueListDrag.NONE && overlay == Overlay.NONE) {
            if (!valueDragMoved
                    && EditorListDragUi.activated(valueDragStartX, valueDragStartY, ex, ey))
                valueDragMoved = true;
            if (valueDragMoved) {
                autoScrollValueList(ey);
                updateValueListDrop(ey);
                return true;
            }
        }
        if (button == 0 && !draggingBlueprintQuest.isBlank() && page == Page.BLUEPRINT
                && overlay == Overlay.NONE && blueprintCanvas != null) {
            // The card size scales with zoom. At zoom 1.5 a card is 282 by 108.
            int cardWidth = (int) Math.round(188.0 * blueprintZoom);
            int cardHeight = (int) Math.round(72.0 * blueprintZoom);
            // The card is kept fully inside the canvas. Math.max stops the upper bound from
            // falling below the lower one when the canvas is smaller than a card.
            int screenX = clamp((int) ex - blueprintDragOffsetX, blueprintCanvas.x(),
                    Math.max(blueprintCanvas.x(), blueprintCanvas.right() - cardWidth));
            int screenY = clamp((int) ey - blueprintDragOffsetY, blueprintCanvas.y(),
                    Math.max(blueprintCanvas.y(), blueprintCanvas.bottom() - cardHeight));
            // Stored positions are unzoomed. A screen offset of 150 at zoom 1.5 is saved as 100.
            int relativeX = Math.max(0,
                    (int) Math.round((screenX - blueprintCanvas.x()) / blueprintZoom));
            int relativeY = Math.max(0,
                    (int) Math.round((screenY - blueprintCanvas.y()) / blueprintZoom));
            // The change is only marked and redrawn when setQuestPosition reports a new position.
            // The drag is consumed either way.
            if (session.document().setQuestPosition(draggingBlueprintQuest, relativeX, relativeY)) {
                session.changed();
                init();
            }
            return true;
        }
        GuiEventListener focused = focusedWidget();
        // The focused widget receives deltas scaled like the position.
        return focused != null && widgetAllowedForCurrentLayer(focused)
                && invokeMouseDragged(focused, ex, ey, button, dragX / renderScale(), dragY / renderScale());
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // While a request blocks editing every release is swallowed so nothing can change the
        // document mid-request.
        if (requests.blocksEditing()) {
            return true;
        }
        if (EditorDropdownLayer.release(this)) {
            return true;
        }
        if (conditionsBounds != null && additionalConditionsPanel.release(button)) {
            return true;
        }
        boolean releasedField = false;
        for (MultiLineEditBox box : multilineFields.values()) {
            releasedField |= EditorMultilineScrollbar.released(box, button);
        }
        if (releasedField) {
            return true;
        }
        if (textAlignment.releaseFlyout(button)) {
            return true;
        }
        // Mouse coordinates are divided by the render scale so they match the layout rectangles
        // used for hit tests.
        double ex = mouseX / renderScale();
        double ey = mouseY / renderScale();
        // Single "|" rather than "||" so every list gets its release call and drops its own drag
        // state, even after an earlier one already reported a release.
        boolean completeReleased = completeTreeRows.mouseReleased(button) | completeLabels.released(button)
            | completeLoadRows.mouseReleased(button) | completePickerRows.mouseReleased(button)
            | completeDiagnosticRows.mouseReleased(button) | completeCommandRows.mouseReleased(button);
        if (button == 0) {
            // A detail scrollbar drag counts as handled and ends on every left release.
            completeReleased |= draggingDetailScrollbar;
            draggingDetailScrollbar = false;
        }
        if (completeReleased) {
            return true;
        }
        if (button == 0 && resizingPanel != 0) {
            resizingPanel = 0;
            return true;
        }
        GuiEventListener focused = focusedWidget();
        boolean handledByWidget = focused != null && widgetAllowedForCurrentLayer(focused)
            && invokeMouseReleased(focused, ex, ey, button);
        // A tree drag is applied only if it actually moved onto a valid slot; otherwise it is
        // cancelled.
        if (button == 0 && draggingTreeKind != null) {
            if (draggingTree && treeDropIndex >= 0) {
                applyTreeDrop();
            } else {
                clearTreeDrag();
            }
        }
        boolean handledByValueList = draggingValueList != ValueListDrag.NONE;
        if (button == 0 && handledByValueList) {
            updateValueListDrop(ey);
            if (valueDragMoved && valueDragTargetIndex >= 0) {
                finishValueListDrag();
            } else {
                clearValueListDrag();
            }
        }
        boolean handledByListScrollbar = draggingListScrollbar != ListScrollTarget.NONE;
        // Drag state is cleared on every release that gets this far so a drag never outlives the
        // mouse button.
        draggingLoadScrollbar = false;
        loadScrollbarGrab = 0;
        draggingListScrollbar = ListScrollTarget.NONE;
        listScrollbarGrab = 0;
        draggingBlueprintQuest = "";
        return handledByWidget || handledByListScrollbar || handledByValueList;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (requests.blocksEditing()) {
            return true;
        }
        if (EditorDropdownLayer.wheel(this, scrollY)) {
            return true;
        }
        double ex = mouseX / renderScale();
        double ey = mouseY / renderScale();
        // The conditions panel sees the wheel only while no overlay is open and the panel has
        // bounds.
        if (overlay == Overlay.NONE && conditionsBounds != null
            && additionalConditionsPanel.wheel(ex, ey, scrollY)) {
            return true;
        }
        double delta = scrollY;
        if (textAlignment.wheelFlyout(ex, ey, delta)) {
            return true;
        }
        if (completeLabels.wheelOverflow(ex, ey, delta)) {
            return true;
        }
        EditorLabelList catalog = activeCompleteCatalog();
        if (catalog != null) {
            // An open catalog takes the wheel even when it does not scroll, so nothing underneath
            // moves while it is shown.
            return catalog.wheel(ex, ey, delta);
        }
        if (overlay == Overlay.NONE && commandSuggestionRect != null
            && completeCommandRows.wheel(ex, ey, delta)) {
            return true;
        }
        // The wheel reports positive values when rolled away from the user; that maps to step -1
        // (scroll up), negative to +1.
        int step = delta > 0.0D ? -1 : (delta < 0.0D ? 1 : 0);
        GuiEventListener focused = focusedWidget();
        if (focused instanceof MultiLineEditBox box && widgetAllowedForCurrentLayer(focused)
            && (!detailClippedWidgets.contains(focused) || detailClipContains(ex, ey))
            && inside(ex, ey, widgetX(box, 0), widgetY(box, 0),
                widgetWidth(box, 0), widgetHeight(box, 0))
            && invokeMouseScrolled(focused, ex, ey, delta)) {
            return true;
        }
        if (page == Page.BLUEPRINT && blueprintCanvas != null && blueprintCanvas.contains(ex, ey)) {
            double factor = delta > 0.0D ? 1.1D : (delta < 0.0D ? 0.9D : 1.0D);
            // Each notch multiplies zoom by 1.1 or 0.9, held within 0.6 to 1.6: 1.5 * 1.1 = 1.65
            // is clamped to 1.6.
            blueprintZoom = Math.max(0.6D, Math.min(1.6D, blueprintZoom * factor));
            rebuildFlowViewport();
            return true;
        }
        if (page != Page.BLUEPRINT && completeTreeRows.wheel(ex, ey, delta)) {
            rebuildFlowViewport();
            return true;
        }
        // On the blueprint page, wheel input outside the canvas is not consumed.
        if (page == Page.BLUEPRINT) {
            return false;
        }
        // List column width is a third of the workspace, held within 380 to 440; a 900-wide
        // workspace gives 380, so details start at x + 10 + 380 + 16 = x + 406.
        int listWidth = Math.min(440, Math.max(380, layout.workspace.width() / 3));
        int detailStart = layout.workspace.x() + 10 + listWidth + 16;
        boolean infoScrollArea = page == Page.INFO
            && (session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER
            ? layout.workspace.contains(ex, ey)
            : infoSettingsColumns().primary().contains(ex, ey));
        if (layout.workspace.contains(ex, ey)
            && (infoScrollArea || page != Page.INFO && ex >= detailStart)) {
            // Detail scroll moves 24 per notch and stays within 0 to detailMaxScroll; the list
            // scrolls below only have a lower bound here.
            detailScroll = clamp(detailScroll + step * 24, 0, detailMaxScroll);
            rebuildFlowViewport();
            return true;
        }
        if (layout.workspace.contains(ex, ey) && page == Page.OBJECTIVES) {
            workspaceScroll = Math.max(0, workspaceScroll + step);
            rebuildFlowViewport();
            return true;
        }
        // Reward and action lists scroll only while a quest is selected.
        if (layout.workspace.contains(ex, ey) && page == Page.REWARDS
            && !session.questId().isBlank()) {
            rewardScroll = Math.max(0, rewardScroll + step);
            rebuildFlowViewport();
            return true;
        }
        if (layout.workspace.contains(ex, ey) && page == Page.ACTIONS
            && !session.questId().isBlank()) {
            actionScroll = Math.max(0, actionScroll + step);
            rebuildFlowViewport();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (requests.blocksEditing()) {
            return true;
        }
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (overlay == Overlay.NONE && conditionsBounds != null
            && additionalConditionsPanel.clipboardKey(keyCode, modifiers)) {
            return true;
        }
        if (overlay == Overlay.NONE && handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        if (overlay == Overlay.NONE && handleCommandSuggestionKey(keyCode)) {
            return true;
        }
        // Save, undo and redo shortcuts apply only while no overlay is open.
        if (overlay == Overlay.NONE && EditorShortcutController.save(this, keyCode, modifiers,
            () -> save(false))) {
            return true;
        }
        if (overlay == Overlay.NONE && EditorShortcutController.undo(this, keyCode, modifiers, this::undo)) {
            return true;
        }
        if (overlay == Overlay.NONE && EditorShortcutController.redo(this, keyCode, modifiers, this::redo)) {
            return true;
        }
        // 256 is the GLFW Escape key. It closes the open overlay first, using each overlay's own
        // close path, and asks to close the screen only when none is open.
        if (keyCode == 256) {
            if (overlay != Overlay.NONE) {
                if (overlay == Overlay.TEXT_ALIGNMENT) {
                    textAlignment.close();
                    overlay = Overlay.NONE;
                } else if (overlay == Overlay.PICKER) {
                    closePicker();
                } else {
                    closeOverlay();
                }
            } else {
                requestClose();
            }
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && widgetAllowedForCurrentLayer(focused)
            && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (requests.blocksEditing()) {
            return true;
        }
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && widgetAllowedForCurrentLayer(focused)
            && invokeCharTyped(focused, codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // Closing takes the same path as Escape with no overlay open.
        requestClose();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * Returns false without changing anything when editing is blocked or validation fails,
     * focusing the offending field; returns true once all visible fields are written.
     */
    private boolean commitVisibleFields() {
        if (requests.blocksEditing()) {
            return false;
        }
        Map<String, String> draft = new LinkedHashMap<>();
        fields.forEach((key, box) -> draft.put(key, getBoxValue(box)));
        Map<String, String> multiline = new LinkedHashMap<>();
        multilineFields.forEach((key, box) -> multiline.put(key, multilineValue(key)));
        QuestEditorFieldValidation.Problem problem = QuestEditorFieldValidation.validate(draft, multiline);
        if (problem != null) {
            status = String.format(q(problem.messageKey(), problem.fallback()), problem.argument());
            GuiEventListener invalid = fields.containsKey(problem.key())
                ? fields.get(problem.key())
                : multilineFields.get(problem.key());
            if (invalid != null) {
                focusCurrent(invalid);
            }
            return false;
        }
        // The JSON snapshot taken before any change lets the end of the method tell whether
        // anything actually differed.
        String before = session.document().snapshot().toJson();
        // Recorded before the first change to the document; validation above has already passed,
        // so a rejected draft never reaches this point.
        session.beforeMutation("quest.fields");
        QuestEditorDocument document = session.document();
        if (fields.containsKey("pack.id")) {
            // Each failed rename returns false with its status message and leaves
            // pendingFieldDirty set; edits applied earlier in this call stay in the document.
            if (!document.renamePack(value("pack.id"))) {
                status = q("status.invalid_id", "Invalid pack ID.");
                return false;
            }
            document.pack().addProperty("title", value("pack.title"));
            commitDescription(document.pack(), "pack.description");
        }
        if (fields.containsKey("chapter.id")) {
            String next = value("chapter.id");
            if (!document.renameChapter(session.chapterId(), next)) {
                status = q("status.invalid_or_duplicate_id", "Invalid or duplicate ID.");
                return false;
            }
            // The session is renamed right after the document so the chapterId read on the next
            // line already names the renamed chapter.
            session.renameSelectedChapter(QuestJson.localId(next));
            JsonObject chapter = document.chapter(session.chapterId());
            chapter.addProperty("title", value("chapter.title"));
            chapter.addProperty("order", parseInt(value("chapter.order"),
                QuestJson.integer(chapter, "order", 100)));
        }
        JsonObject quest = document.quest(session.questId());
        if (quest != null && fields.containsKey("quest.id")) {
            String next = value("quest.id");
            if (!document.renameQuest(session.questId(), next)) {
                status = q("status.invalid_or_duplicate_id", "Invalid or duplicate ID.");
                return false;
            }
            session.renameSelectedQuest(QuestJson.localId(next));
            // Looked up again because the quest id may have changed with the rename.
            quest = document.quest(session.questId());
            quest.addProperty("title", value("quest.title"));
            commitDescription(quest, "quest.description");
            if (fields.containsKey("quest.cooldown")) {
                JsonObject repeat = QuestJson.object(quest, "repeat");
                // Cooldown is at least 1 tick; 1_200 is the fallback passed to parseLong.
                repeat.addProperty("cooldownTicks", Math.max(1L, parseLong(value("quest.cooldown"), 1_200L)));
                // Re-adding makes sure the quest holds the repeat object whatever QuestJson.object
                // returned; the same holds for prerequisites and target.
                quest.add("repeat", repeat);
            }
        }
        if (quest != null && fields.containsKey("quest.prerequisite_required_count")) {
            JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
            prerequisites.addProperty(
                "requiredCount",
                Math.max(1, parseInt(value("quest.prerequisite_required_count"), 1))
            );
            quest.add("prerequisites", prerequisites);
        }
        JsonObject objective = session.selectionKind() == QuestEditorSession.SelectionKind.OBJECTIVE
            && !session.objectiveId().isBlank()
            ? document.findObjective(session.questId(), session.objectiveId())
            : null;
        if (objective != null && fields.containsKey("objective.id")) {
            String next = value("objective.id");
            if (!document.renameObjective(session.questId(), objective, next)) {
                status = q("status.invalid_or_duplicate_id", "Invalid or duplicate ID.");
                return false;
            }
            session.renameSelectedObjective(QuestJson.localId(next));
            objective.addProperty("title", value("objective.title"));
            commitObjectiveFields(objective);
        }
        JsonObject reward = selectedReward();
        if (reward != null && fields.containsKey("reward.id")) {
            String next = value("reward.id");
            if (!document.renameReward(session.questId(), reward, next)) {
                status = q("status.invalid_or_duplicate_id", "Invalid or duplicate ID.");
                return false;
            }
            session.renameSelectedReward(QuestJson.localId(next));
            reward.addProperty("amount", Math.max(0L, parseLong(value("reward.amount"), 1L)));
            if (fields.containsKey("reward.item")) reward.addProperty("item", value("reward.item"));
            if (fields.containsKey("reward.currency")) {
                reward.addProperty("currency", value("reward.currency"));
            }
            if (fields.containsKey("reward.command")) {
                reward.addProperty("command", value("reward.command"));
            }
            if (fields.containsKey("reward.value")) reward.addProperty("value", value("reward.value"));
        }
        JsonObject action = selectedAction();
        if (action != null && session.selectionKind() == QuestEditorSession.SelectionKind.ACTION) {
            commitActionFields(action);
        }
        String after = document.snapshot().toJson();
        // Marks the session changed only when the JSON differs, so committing unchanged fields
        // leaves it as it was.
        if (!before.equals(after)) {
            session.changed();
        }
        pendingFieldDirty = false;
        return true;
    }

    /**
     * Does nothing unless the owner exists and its description editor is on screen.
     */
    private void commitDescription(JsonObject owner, String fieldKey) {
        if (owner == null || !multilineFields.containsKey(fieldKey)) {
            return;
        }
        String before = QuestJson.plainText(owner.get("description"), "");
        String after = multilineValue(fieldKey);
        // Styles are adjusted from the old to the new plain text before the description is
        // overwritten; reversing these two steps would compare the new text with itself.
        owner.add("descriptionStyles", RichTextStyleSupport.adjustForEdit(
            QuestJson.array(owner, "descriptionStyles"), before, after));
        owner.addProperty("description", after);
    }

    private void commitObjectiveFields(JsonObject objective) {
        if (fields.containsKey("objective.required_count")) {
            objective.addProperty("requiredCount",
                Math.max(1, parseInt(value("objective.required_count"), 1)));
        }
        if (fields.containsKey("objective.required")) {
            objective.addProperty("required", Math.max(1L, parseLong(value("objective.required"), 1L)));
        }
        if (fields.containsKey("objective.signal")) {
            objective.addProperty("signal", value("objective.signal"));
        }
        if (fields.containsKey("objective.item")) {
            objective.addProperty("item", value("objective.item"));
        }
        if (fields.containsKey("objective.entity")) {
            objective.addProperty("entity", value("objective.entity"));
        }
        if (fields.containsKey("objective.display_entity")) {
            String value = value("objective.display_entity").trim();
            // A blank display entity removes the key instead of storing an empty string.
            if (value.isBlank()) {
                objective.remove("displayEntity");
            } else {
                objective.addProperty("displayEntity", value);
            }
        }
        if (fields.containsKey("objective.entity_tag")) {
            objective.addProperty("entityTag", value("objective.entity_tag"));
        }
        if (fields.containsKey("objective.entity_name")) {
            objective.addProperty("entityName", value("objective.entity_name"));
        }
        if (fields.containsKey("objective.custom_tags")) {
            JsonArray tags = new JsonArray();
            Set<String> unique = new LinkedHashSet<>();
            // Splits on comma, semicolon, CR or LF, trims and keeps the first copy of each tag in
            // order: "a, b;a\nc" becomes ["a","b","c"].
            for (String part : value("objective.custom_tags").split("[,;\\r\\n]")) {
                if (!part.trim().isBlank()) unique.add(part.trim());
            }
            unique.forEach(tags::add);
            objective.add("customTags", tags);
            // The older single-tag keys are dropped so only customTags describes the tags.
            objective.remove("customTag");
            objective.remove("scoreboardTag");
        }
        if (fields.containsKey("objective.faction")) {
            objective.addProperty("faction", value("objective.faction"));
        }
        JsonObject target = QuestJson.object(objective, "target");
        if (fields.containsKey("objective.dimension")) {
            target.addProperty("dimension", value("objective.dimension"));
        }
        if (fields.containsKey("objective.radius")) {
            target.addProperty("radius", parseLong(value("objective.radius"), 4L));
        }
        commitCoordinate(target, "position", "objective.position");
        commitCoordinate(target, "min", "objective.min");
        commitCoordinate(target, "max", "objective.max");
        // Target is written only when it has at least one entry, so objectives without location
        // fields get no empty target object.
        if (target.size() > 0) objective.add("target", target);
    }

    /**
     * Writes only the fields currently shown; absent fields leave the action's properties
     * untouched.
     */
    private void commitActionFields(JsonObject action) {
        if (multilineFields.containsKey("action.parameters")) {
            // Gson throws here when the text is not valid JSON or is not an object, so this runs
            // only after validation has accepted the parameters text.
            JsonObject parameters = JsonParser.parseString(multilineValue("action.parameters")).getAsJsonObject();
            // Type is read before the object is emptied and written back last, so the parameters
            // text can never change or drop the action's type.
            String type = QuestJson.string(action, "type", "");
            // The keys are copied first; removing from the live keySet while iterating it would
            // throw ConcurrentModificationException.
            for (String property : List.copyOf(action.keySet())) {
                action.remove(property);
            }
            parameters.entrySet().forEach(entry -> action.add(entry.getKey(), entry.getValue().deepCopy()));
            action.addProperty("type", type);
            // With the parameters editor present it carries every property, so the single-field
            // editors below are skipped.
            return;
        }
        if (fields.containsKey("action.json")) {
            DialogueActionJsonPickerRegistry.find(QuestJson.string(action, "type", "")).ifPresent(picker ->
                action.addProperty(picker.property(), value("action.json")));
        }
        for (String property : List.of("animation", "next", "onSkip", "onFailure")) {
            if (fields.containsKey("action." + property)) action.addProperty(property, value("action." + property));
        }
        if (fields.containsKey("action.speed")) {
            action.addProperty("speed", parseDouble(value("action.speed"), 1.0D));
        }
        if (fields.containsKey("action.durationTicks")) {
            action.addProperty("durationTicks", parseLong(value("action.durationTicks"), 600L));
        }
        if (fields.containsKey("action.task")) {
            action.addProperty("task", Math.max(0L, parseLong(value("action.task"), 0L)));
        }
        if (fields.containsKey("action.command")) {
            String command = value("action.command");
            // The command text is stored under both "command" and "value".
            action.addProperty("command", command);
            action.addProperty("value", command);
        }
        if (fields.containsKey("action.key")) {
            action.addProperty("key", value("action.key"));
        }
        // The item field is stored under the key "itemId", not "item".
        if (fields.containsKey("action.item")) action.addProperty("itemId", value("action.item"));
        if (fields.containsKey("action.count")) {
            action.addProperty("count", Math.max(0L, parseLong(value("action.count"), 1L)));
        }
        if (fields.containsKey("action.faction")) {
            action.addProperty("faction", value("action.faction"));
        }
        if (fields.containsKey("action.relationGroup")) {
            action.addProperty("relationGroup", value("action.relationGroup"));
        }
        if (fields.containsKey("action.amount")) {
            action.addProperty("amount", parseLong(value("action.amount"), 1L));
        }
        if (fields.containsKey("action.advancement")) {
            action.addProperty("advancement", value("action.advancement"));
        }
        if (fields.containsKey("action.criterion")) {
            action.addProperty("criterion", value("action.criterion"));
        }
        if (fields.containsKey("action.quest")) DialogueQuestAction.setQuestId(action, value("action.quest"));
        if (fields.containsKey("action.objective")) {
            DialogueQuestAction.setObjectiveId(action, value("action.objective"));
        }
        if (fields.containsKey("action.signal")) action.addProperty("signal", value("action.signal"));
        if (fields.containsKey("action.value")) action.addProperty("value", value("action.value"));
    }

    private void commitCoordinate(JsonObject target, String jsonKey, String fieldPrefix) {
        // Writes nothing unless the coordinate fields are on screen. Otherwise it writes [x, y,
        // z], with any unparseable part becoming 0.0.
        if (!fields.containsKey(fieldPrefix + ".x")) return;
        JsonArray values = new JsonArray();
        values.add(parseDouble(value(fieldPrefix + ".x"), 0.0));
        values.add(parseDouble(value(fieldPrefix + ".y"), 0.0));
        values.add(parseDouble(value(fieldPrefix + ".z"), 0.0));
        target.add(jsonKey, values);
    }

    /**
     * Runs an edit only after the visible text fields commit without error. If a commit fails,
     * nothing changes. The fields hold the committed values afterwards, so the pending-edit flag
     * is cleared before the rebuild.
     */
    private void mutate(String group, Runnable mutation) {
        if (!commitVisibleFields()) return;
        session.beforeMutation(group);
        mutation.run();
        session.changed();
        pendingFieldDirty = false;
        init();
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild once more on the next tick after list mutations.
        if (postMutationRebuildPending) {
            postMutationRebuildPending = false;
            init();
        }
    }

    private void switchPage(Page next) {
        if (!commitVisibleFields()) return;
        // Falls back to INFO when the requested page is not offered for the current selection.
        Page target = availablePages().contains(next) ? next : Page.INFO;
        page = target;
        // Only the tree pages route clipboard keys to the tree.
        treeClipboardFocus = target == Page.INFO || target == Page.BLUEPRINT;
        workspaceScroll = 0;
        rewardScroll = 0;
        actionScroll = 0;
        detailScroll = 0;
        // The blueprint needs a chapter, so the first one is picked when none is selected. If
        // there are no chapters, it stays blank.
        if (target == Page.BLUEPRINT && session.chapterId().isBlank()) {
            List<String> categories = chapterIds();
            if (!categories.isEmpty()) session.selectChapter(categories.get(0));
        }
        if (target == Page.OBJECTIVES) {
            String objectiveId = session.objectiveId();
            // Keeps the current objective only if it still exists in this quest. Otherwise it
            // takes the first one, or falls back to selecting the quest itself.
            if (objectiveId.isBlank() || session.document().findObjective(
                    session.questId(), objectiveId) == null) {
                objectiveId = firstObjectiveId();
            }
            if (!objectiveId.isBlank()) {
                session.selectObjective(objectiveId);
            } else {
                session.selectQuest(session.chapterId(), session.questId());
            }
        } else if (target == Page.REWARDS) {
            JsonObject reward = selectedReward();
            if (reward == null) {
                List<JsonObject> rewards = session.document().rewards(session.questId());
                if (rewards.isEmpty()) {
                    session.selectQuest(session.chapterId(), session.questId());
                } else {
                    session.selectReward(QuestJson.string(rewards.get(0), "id", ""));
                }
            }
        } else if (target == Page.ACTIONS) {
            if (selectedAction() == null) {
                session.selectQuest(session.chapterId(), session.questId());
            } else {
                session.selectAction();
            }
        } else if (session.selectionKind() == QuestEditorSession.SelectionKind.REWARD
                || session.selectionKind() == QuestEditorSession.SelectionKind.ACTION) {
            session.selectQuest(session.chapterId(), session.questId());
        }
        init();
    }

    private void addChapter() {
        mutate("chapter.add", () -> {
            String id = session.document().addChapter();
            expandedChapters.add(id);
            session.selectChapter(id);
        });
    }

    private void addQuest() {
        mutate("quest.add", () -> {
            // Target chapter: the selected chapter node if one is selected, otherwise the current
            // chapter if it still exists, otherwise blank. With a blank chapter the document picks
            // one itself.
            String chapter = session.selectionKind()
                    == QuestEditorSession.SelectionKind.CHAPTER ? session.chapterId()
                    : session.document().chapter(session.chapterId()) == null
                    ? "" : session.chapterId();
            String id = chapter.isBlank()
                    ? session.document().addQuest() : session.document().addQuest(chapter);
            // The chapter is read back from the document, because a quest added without a chapter
            // lands wherever the document puts it.
            String actualChapter = session.document().chapterIdForQuest(id);
            expandedChapters.add(actualChapter);
            session.selectQuest(actualChapter, id);
        });
    }

    private void duplicateSelection() {
        if (!questNodeSelected()) return;
        mutate("quest.duplicate", () -> {
            String id = session.document().duplicateQuest(session.questId());
            if (!id.isBlank()) {
                session.selectQuest(session.document().chapterIdForQuest(id), id);
            }
        });
    }

    private void moveTreeSelection(int delta) {
        if (session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER) {
            mutate("chapter.move", () ->
                    session.document().moveChapter(session.chapterId(), delta));
        } else if (questNodeSelected()) {
            mutate("quest.move", () ->
                    moveQuestInChapter(session.chapterId(), session.questId(), delta));
        }
    }

    private boolean questNodeSelected() {
        // True for a quest and for anything selected inside one, like an objective, but never for
        // pack or chapter nodes.
        return !session.questId().isBlank()
                && session.selectionKind() != QuestEditorSession.SelectionKind.PACK
                && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER;
    }

    private void addObjective() {
        mutate("objective.add", () -> {
            JsonObject selected = session.document().findObjective(
                    session.questId(), session.objectiveId());
            JsonObject parent = selected != null && isObjectiveGroup(selected)
                    ? selected : session.document().objectiveRoot(session.questId());
            JsonObject objective = session.document().addObjective(
                    session.questId(), parent, "dochi_rpg_maker:dialogue_signal");
            session.selectObjective(QuestJson.string(objective, "id", ""));
        });
        // Set even when the mutation was skipped. In that case it only costs one extra rebuild on
        // the next tick.
        postMutationRebuildPending = true;
    }

    private void addObjectiveGroup() {
        mutate("objective.group", () -> {
            JsonObject selected = session.document().findObjective(
                    session.questId(), session.objectiveId());
            JsonObject parent = selected != null && isObjectiveGroup(selected)
                    ? selected : session.document().objectiveRoot(session.questId());
            JsonObject group = session.document().addObjectiveGroup(
                    session.questId(), parent, "all");
            session.selectObjective(QuestJson.string(group, "id", ""));
        });
        postMutationRebuildPending = true;
    }

    private void duplicateObjective() {
        JsonObject target = session.document().findObjective(
                session.questId(), session.objectiveId());
        if (target == null) return;
        mutate("objective.duplicate", () -> {
            JsonObject copy = session.document().duplicateObjective(
                    session.questId(), target);
            if (copy != null) session.selectObjective(QuestJson.string(copy, "id", ""));
        });
        postMutationRebuildPending = true;
    }

    private void moveObjective(int delta) {
        JsonObject target = session.document().findObjective(session.questId(),
                session.objectiveId());
        if (target != null) {
            mutate("objective.move", () -> session.document().moveObjective(
                    session.questId(), target, delta));
        }
    }

    private void addReward() {
        mutate("reward.add", () -> {
            JsonObject reward = session.document().addReward(session.questId());
            if (reward != null) {
                session.selectReward(QuestJson.string(reward, "id", ""));
                // The largest value stands for scrolled to the end, where the new entry is.
                rewardScroll = Integer.MAX_VALUE;
            }
        });
        postMutationRebuildPending = true;
    }

    private void duplicateReward() {
        JsonObject target = selectedReward();
        if (target == null) return;
        mutate("reward.duplicate", () -> {
            JsonObject copy = session.document().duplicateReward(session.questId(), target);
            if (copy != null) {
                session.selectReward(QuestJson.string(copy, "id", ""));
                rewardScroll = Integer.MAX_VALUE;
            }
        });
        postMutationRebuildPending = true;
    }

    private void moveReward(int delta) {
        JsonObject target = selectedReward();
        if (target != null) {
            mutate("reward.move", () -> session.document().moveReward(
                    session.questId(), target, delta));
        }
    }

    private void addAction() {
        mutate("action.add", () -> {
            JsonObject action = new JsonObject();
            action.addProperty("type", "command");
            action.addProperty("command", "");
            JsonArray actions = selectedActionArray();
            actions.add(action);
            // The new action is appended, so it is the last index.
            selectedActionIndex = actions.size() - 1;
            actionScroll = Integer.MAX_VALUE;
            session.selectAction();
        });
        postMutationRebuildPending = true;
    }

    private void requestDeleteSelection() {
        if (commitVisibleFields()) openConfirm(ConfirmMode.DELETE_SELECTION, Overlay.NONE);
    }

    private void requestDeleteObjective() {
        if (commitVisibleFields()) {
            openConfirm(ConfirmMode.DELETE_OBJECTIVE, Overlay.NONE);
        }
    }

    private void requestDeleteReward() {
        if (commitVisibleFields()) {
            openConfirm(ConfirmMode.DELETE_REWARD, Overlay.NONE);
        }
    }

    private void requestDeleteAction() {
        // Does nothing unless at least one action is checked.
        if (!checkedActions.isEmpty() && commitVisibleFields()) {
            openConfirm(ConfirmMode.DELETE_ACTION, Overlay.NONE);
        }
    }

    private void requestCreateNew() {
        if (!commitVisibleFields()) return;
        // A confirmation is only asked for when there are unsaved document changes or uncommitted
        // field edits.
        if (!session.dirty() && !pendingFieldDirty) {
            createNewNow();
        } else {
            openConfirm(ConfirmMode.CREATE_NEW, Overlay.NONE);
        }
    }

    private void requestReset() {
        if (commitVisibleFields()) openConfirm(ConfirmMode.RESET, Overlay.NONE);
    }

    private void requestClose() {
        // Closing is refused while a server request blocks editing.
        if (requests.blocksEditing()) return;
        if (!commitVisibleFields()) return;
        if (!session.dirty() && !pendingFieldDirty) {
            closeNow();
        } else {
            openConfirm(ConfirmMode.CLOSE, Overlay.NONE);
        }
    }

    private void openConfirm(ConfirmMode mode, Overlay returnOverlay) {
        confirmMode = mode == null ? ConfirmMode.NONE : mode;
        confirmReturnOverlay = returnOverlay == null ? Overlay.NONE : returnOverlay;
        overlay = Overlay.CONFIRM;
        init();
    }

    private void confirmAction() {
        // Confirm state is cleared before dispatching. This lets handlers that choose their own
        // overlay, such as returning to the load list, set it without being overwritten.
        ConfirmMode mode = confirmMode;
        confirmMode = ConfirmMode.NONE;
        confirmReturnOverlay = Overlay.NONE;
        overlay = Overlay.NONE;
        switch (mode) {
            case CREATE_NEW -> createNewNow();
            case RESET -> {
                session.reset();
                status = q("status.reset", "Reverted to the last loaded or saved revision.");
                init();
            }
            case CLOSE -> closeNow();
            case LOAD_NATIVE -> requestNativeNow(pendingNativePack);
            case OPEN_EXTERNAL -> openExternalNow();
            case DELETE_PACK -> deletePackNow();
            case DELETE_SELECTION -> deleteSelectionNow();
            case DELETE_OBJECTIVE -> deleteObjectiveNow();
            case DELETE_REWARD -> deleteRewardNow();
            case DELETE_ACTION -> deleteActionNow();
            default -> init();
        }
    }

    private void createNewNow() {
        session.replace(QuestEditorDocument.defaults(), false);
        checkedTree.clear();
        checkedObjectives.clear();
        checkedRewards.clear();
        checkedActions.clear();
        session.selectPack();
        expandedChapters.clear();
        status = q("status.new", "New quest pack created.");
        init();
    }

    private void closeNow() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, returnDocument));
    }

    private void deleteSelectionNow() {
        session.beforeMutation("tree.delete");
        // Quests first, then chapters.
        for (String key : List.copyOf(checkedTree)) {
            if (key.startsWith("QUEST:")) session.document().removeQuest(key.substring(6));
        }
        for (String key : List.copyOf(checkedTree)) {
            if (key.startsWith("CHAPTER:")) session.document().removeChapter(key.substring(8));
        }
        checkedTree.clear();
        session.selectPack();
        session.changed();
        init();
    }

    private void deleteObjectiveNow() {
        session.beforeMutation("objective.delete");
        for (JsonElement target : List.copyOf(checkedObjectives)) {
            session.document().removeObjective(session.questId(), target.getAsJsonObject());
        }
        checkedObjectives.clear();
        session.selectQuest(session.chapterId(), session.questId());
        session.changed();
        init();
    }

    private void deleteRewardNow() {
        session.beforeMutation("reward.delete");
        for (JsonElement target : List.copyOf(checkedRewards)) {
            session.document().removeReward(session.questId(), target.getAsJsonObject());
        }
        checkedRewards.clear();
        session.selectQuest(session.chapterId(), session.questId());
        session.changed();
        init();
    }

    private void deleteActionNow() {
        session.beforeMutation("action.delete");
        JsonArray actions = selectedActionArray();
        // Walks backwards so removing index i never shifts an index still to be visited. Removing
        // from the identity set matches only these exact elements, never equal-looking copies.
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (checkedActions.remove(actions.get(i))) actions.remove(i);
        }
        // Keeps the index valid after removal. If every action was deleted, it becomes 0, for
        // example when 3 actions all go, Math.max(0, -1) gives an upper bound of 0.
        selectedActionIndex = clamp(
                selectedActionIndex, 0, Math.max(0, actions.size() - 1));
        session.changed();
        init();
    }

    private void openLoad() {
        if (!commitVisibleFields()) return;
        overlay = Overlay.LOAD;
        loadSource = LoadSource.DRM;
        selectedPack = session.document().packId();
        loadSearch = "";
        loadScroll = 0;
        completeLoadRows.reset();
        completeDiagnosticRows.reset();
        // The pack list is re-requested every time the load overlay opens. The current pack is
        // preselected.
        QuestNetwork.requestPackList();
        init();
    }

    private void openSaveAs() {
        if (!commitVisibleFields()) return;
        saveAsId = session.document().packId();
        saveAsError = "";
        // Only packs that already have a revision get a new suggested id. The suggestion is
        // "<id>_copy", then "<id>_copy_2", "_copy_3" and so on, until no listed pack uses it. For
        // example, with "town" and "town_copy" taken, the suggestion is "town_copy_2". Only ids in
        // the last received pack list are checked.
        if (!session.document().revision().isBlank()) {
            String base = saveAsId + "_copy";
            saveAsId = base;
            int suffix = 2;
            while (packIdExists(saveAsId)) {
                saveAsId = base + "_" + suffix;
                suffix++;
            }
        }
        overlay = Overlay.SAVE_AS;
        init();
    }

    private boolean packIdExists(String id) {
        return packEntries.stream().anyMatch(entry -> entry.id().equals(id));
    }

    private void closeOverlay() {
        // The alignment popup closes without a rebuild, unlike the other overlays.
        if (overlay == Overlay.TEXT_ALIGNMENT) {
            textAlignment.close();
            overlay = Overlay.NONE;
            return;
        }
        if (overlay == Overlay.TEXT_STYLE) {
            closeTextStyleMenu();
            return;
        }
        // A confirmation returns to the overlay that opened it, LOAD or LOAD_PREVIEW. Every other
        // overlay closes to the bare editor.
        overlay = overlay == Overlay.CONFIRM ? confirmReturnOverlay : Overlay.NONE;
        confirmMode = ConfirmMode.NONE;
        confirmReturnOverlay = Overlay.NONE;
        draggingLoadScrollbar = false;
        init();
    }

    private void switchLoadSource() {
        loadSource = loadSource == LoadSource.DRM
                ? LoadSource.CUSTOM_NPCS : LoadSource.DRM;
        loadSearch = "";
        loadScroll = 0;
        completeLoadRows.reset();
        completeDiagnosticRows.reset();
        // The external catalog is fetched only once, when still empty and no request is in flight.
        // If the request cannot start, the method returns without rebuilding.
        if (loadSource == LoadSource.CUSTOM_NPCS && externalEntries.isEmpty()
                && !requests.busy()) {
            if (!requests.begin("import_catalog")) return;
            QuestNetwork.requestImportCatalog("customnpcs");
        }
        init();
    }

    private void requestSelectedPack() {
        if (selectedPack.isBlank() || requests.busy()) return;
        // Remembers the pack chosen now, so a later confirmation loads that pack even if the list
        // selection changes.
        pendingNativePack = selectedPack;
        if (!session.dirty() && !pendingFieldDirty) {
            requestNativeNow(selectedPack);
        } else {
            openConfirm(ConfirmMode.LOAD_NATIVE, Overlay.LOAD);
        }
    }

    private void requestNativeNow(String packId) {
        if (!requests.begin("load")) return;
        status = q("status.loading", "Loading quest pack...");
        rebuildFlowViewport();
        QuestNetwork.requestPack(packId);
    }

    private void requestDeletePack() {
        if (selectedPack.isBlank()) return;
        openConfirm(ConfirmMode.DELETE_PACK, Overlay.LOAD);
    }

    private void deletePackNow() {
        PackEntry entry = packEntries.stream()
                .filter(value -> value.id().equals(selectedPack)).findFirst().orElse(null);
        if (entry != null) {
            if (!requests.begin("delete")) return;
            // The known revision is sent along with the delete.
            QuestNetwork.deletePack(entry.id(), entry.revision());
        }
        overlay = Overlay.LOAD;
        init();
    }

    private void requestExternalPreview() {
        if (externalSelection.isEmpty() || requests.busy()) return;
        if (!requests.begin("import_preview")) return;
        status = q("status.external_previewing", "Converting selected CustomNPCs quests...");
        QuestNetwork.requestImportPreview("customnpcs", externalSelection);
    }

    private void requestOpenExternalDraft() {
        if (pendingExternalSnapshot == null) return;
        if (!session.dirty() && !pendingFieldDirty) {
            openExternalNow();
        } else {
            openConfirm(ConfirmMode.OPEN_EXTERNAL, Overlay.LOAD_PREVIEW);
        }
    }

    private void openExternalNow() {
        if (pendingExternalSnapshot == null) return;
        // The second argument is true here, unlike a new document, which passes false. All
        // imported chapters start expanded.
        session.replace(QuestEditorDocument.from(pendingExternalSnapshot), true);
        checkedTree.clear();
        checkedObjectives.clear();
        checkedRewards.clear();
        checkedActions.clear();
        session.selectPack();
        expandedChapters.clear();
        for (JsonObject chapter : session.document().chapters()) {
            expandedChapters.add(QuestJson.string(chapter, "id", ""));
        }
        overlay = Overlay.NONE;
        status = q("status.external_draft_opened",
                "CustomNPCs definitions opened as a disabled draft.");
        init();
    }

    private void toggleAllExternal() {
        List<ExternalEntry> visible = filteredExternalEntries();
        // Only entries passing the current filter are touched. If all visible entries are
        // selected, it deselects them, otherwise it selects them all. With no visible entries,
        // nothing changes.
        boolean all = !visible.isEmpty()
                && visible.stream().allMatch(value -> externalSelection.contains(value.id()));
        if (all) {
            visible.forEach(value -> externalSelection.remove(value.id()));
        } else {
            visible.forEach(value -> externalSelection.add(value.id()));
        }
        init();
    }

    private void save(boolean saveAs) {
        if (requests.busy()) return;
        if (!commitVisibleFields()) {
            // A failed commit leaves its message in status, which is copied so the save-as dialog
            // can show it.
            if (saveAs) saveAsError = status;
            return;
        }
        QuestPackSnapshot snapshot = session.document().snapshot();
        if (saveAs) {
            String requested = value("saveas.id");
            saveAsId = requested;
            snapshot = session.document().snapshotForSaveAs(requested);
            // A null snapshot means the requested id was rejected. The dialog stays open with the
            // format hint.
            if (snapshot == null) {
                status = q("status.invalid_id_help",
                        "Pack ID must use letters a-z, digits, underscore, dot, or dash; spaces are not allowed.");
                saveAsError = status;
                return;
            }
            saveAsError = "";
        }
        if (!requests.begin("save")) return;
        status = q("status.saving", "Saving quest pack...");
        rebuildFlowViewport();
        // Save-as sends a blank revision. A normal save sends the loaded revision.
        QuestNetwork.savePack(saveAs ? "" : session.document().revision(),
                snapshot.toJson());
    }

	private void undo() {
		// Pending field edits are committed first so they are not lost by the history step; if the
		// commit fails, undo does nothing.
		if (!commitVisibleFields()) return;
		if (session.undo()) {
			pendingFieldDirty = false;
			status = q("status.undo", "Undo");
			this.init();
		}
	}

	private void redo() {
		// Same ordering as undo: commit, then step, and stop if the commit fails.
		if (!commitVisibleFields()) return;
		if (session.redo()) {
			pendingFieldDirty = false;
			status = q("status.redo", "Redo");
			this.init();
		}
	}

	private void openObjectiveTypePicker(JsonObject objective, String current) {
		List<String> values = QuestObjectiveTypeRegistry.all().stream().map(value -> value.id()).toList();
		openSinglePicker("objective.type", q("picker.objective_type", "Select Objective Type"), values, current, value -> resetObjectiveType(objective, value));
	}

	private void openRewardTypePicker(JsonObject reward, String current) {
		List<String> values = QuestRewardTypeRegistry.all().stream().map(value -> value.id()).toList();
		openSinglePicker("reward.type", q("picker.reward_type", "Select Reward Type"), values, current, value -> resetRewardType(reward, value));
	}

	private void openActionTypePicker(JsonObject action, String current) {
		// Navigation-style action ids are excluded from this list, and ftb_ ids are offered only
		// when QuestCompatClientService reports it is loaded.
		List<String> values = Arrays.stream(DialogueActionRegistry.ids()).filter(value -> !Set.of("goto",
				"close", "go_shop", "go_bank", "go_teleporter", "cobble_npc:go_battle", "dochi_minigames:play",
				"go_stat_builder").contains(value)).filter(value -> !value.startsWith("ftb_") || QuestCompatClientService.isLoaded()).toList();
		openSinglePicker("action.type", q("picker.action_type", "Select Action Type"), values, current, value -> resetActionType(action, value));
	}

	private void openDependencyPicker(JsonObject quest) {
		JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
		Set<String> selected = new LinkedHashSet<>();
		for (JsonElement element : QuestJson.array(prerequisites, "quests")) {
			try {
				// Stored prerequisites are normalized to full pack-qualified ids so they match the
				// picker values; malformed entries are skipped.
				selected.add(QuestJson.fullQuestId(session.document().packId(), element.getAsString()));
			} catch (RuntimeException ignored) {}
		}
		// The current quest is excluded so a quest cannot list itself as a prerequisite.
		List<String> values = session.document().questIds().stream().filter(id -> !id.equals(session.questId())).map(id -> session.document().packId() + ":" + id).toList();
		openPicker("quest.dependencies", q("picker.dependencies", "Select Prerequisite Quests"), values, selected, true, chosen -> {
			JsonArray array = new JsonArray();
			// Sorting gives a stable order in the saved array, whatever order the selection was
			// made in.
			chosen.stream().sorted().forEach(array::add);
			prerequisites.add("quests", array);
			quest.add("prerequisites", prerequisites);
		});
	}

	private void openSinglePicker(String key, String title, List<String> values, String current, java.util.function.Consumer<String> apply) {
		// Item keys bypass the list picker and open the item picker; the change goes through the
		// same beforeMutation/changed bracket.
		if (Set.of("objective.item", "reward.item", "action.item").contains(key)) {
			if (!commitVisibleFields()) return;
			DochiRpgMakerClientApi.openItemPicker(this, current, picked -> {
				session.beforeMutation("picker." + key);
				apply.accept(picked);
				session.changed();
				this.init();
			});
			return;
		}
		Set<String> selected = new LinkedHashSet<>();
		// A null or blank current value leaves nothing preselected.
		if (current != null && !current.isBlank()) selected.add(current);
		// A single picker applies only the first chosen value.
		openPicker(key, title, values, selected, false, chosen -> chosen.stream().findFirst().ifPresent(apply));
	}

	private void openPicker(String key, String title, List<String> values, Set<String> selected, boolean multi, java.util.function.Consumer<Set<String>> apply) {
		// Visible field edits are committed before the picker opens; if the commit fails, no
		// picker opens.
		if (!commitVisibleFields()) return;
		// Single-choice pickers with an anchor use the inline dropdown, which keeps the caller's
		// order; the overlay below sorts values case-insensitively.
		if (!multi && inlinePickerAnchor != null) {
			List<EditorInlineDropdown.Option> options = values.stream().filter(v -> v != null && !v.isBlank()).distinct().map(v -> new EditorInlineDropdown.Option(v, pickerValueLabel(key, v))).toList();
			EditorDropdownLayer.open(
				this,
				this.font,
				inlinePickerAnchor,
				options,
				selected == null ? "" : selected.stream().findFirst().orElse(""),
				layout.width,
				layout.height,
				renderScale(),
				value -> {
					session.beforeMutation("picker." + key);
					apply.accept(Set.of(value));
					session.changed();
					this.init();
				}
			);
			return;
		}
		pickerKey = key == null ? "" : key;
		pickerTitle = title == null ? "" : title;
		// Null and blank values are dropped and duplicates are collapsed before the list is shown.
		pickerValues = values == null ? List.of() : values.stream().filter(value -> value != null && !value.isBlank()).distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
		pickerSelection.clear();
		if (selected != null) pickerSelection.addAll(selected);
		pickerMulti = multi;
		pickerApply = apply;
		pickerSearch = "";
		pickerScroll = 0;
		completePickerRows.reset();
		overlay = Overlay.PICKER;
		this.init();
	}

	private void applyPicker() {
		// An empty selection applies nothing, but the picker still closes.
		if (pickerApply != null && !pickerSelection.isEmpty()) {
			session.beforeMutation("picker." + pickerKey);
			// A copy is passed because closePicker clears pickerSelection right after.
			pickerApply.accept(Set.copyOf(pickerSelection));
			session.changed();
		}
		closePicker();
	}

	private void closePicker() {
		overlay = Overlay.NONE;
		pickerApply = null;
		pickerKey = "";
		pickerValues = List.of();
		pickerSelection.clear();
		this.init();
	}

	private void resetObjectiveType(JsonObject objective, String selected) {
		String id = QuestJson.string(objective, "id", "objective");
		String title = QuestJson.plainText(objective.get("title"), id);
		// required is clamped to at least 1, so a stored 0 or negative value becomes 1.
		long required = Math.max(1L, QuestJson.longValue(objective, "required", 1L));
		// The key set is copied before removal because removing while iterating the live key set
		// would fail. id, title and required are read first so they survive the reset.
		for (String key : List.copyOf(objective.keySet())) objective.remove(key);
		objective.addProperty("id", id);
		objective.addProperty("title", title);
		objective.addProperty("type", QuestJson.typeId(selected));
		objective.addProperty("required", required);
		String type = QuestJson.typeId(selected);
		if ("dochi_rpg_maker:location".equals(type)) setLocationShape(objective, "sphere");
		else if ("dochi_rpg_maker:item".equals(type)) {
			objective.addProperty("item", "minecraft:stone");
			objective.addProperty("itemMode", "possession");
		} else if ("dochi_rpg_maker:kill".equals(type)) objective.addProperty("entity", "minecraft:zombie");
		else if ("dochi_rpg_maker:faction_score".equals(type)) {
			objective.addProperty("faction", "0");
			objective.addProperty("op", ">=");
		} else if ("dochi_rpg_maker:external_unresolved".equals(type)) objective.addProperty("reason", "Manual mapping required.");
		else objective.addProperty("signal", id);
	}

	/**
	 * The legacy dialogue and journal_accept policies both display as manual_accept; other values
	 * are returned trimmed and lowercased, and null becomes "".
	 */
	private static String editorStartPolicy(String authored) {
		String clean = authored == null ? "" : authored.trim().toLowerCase(java.util.Locale.ROOT);
		return "dialogue".equals(clean) || "journal_accept".equals(clean) ? "manual_accept" : clean;
	}

	/**
	 * Switching to manual_accept never leaves the quest with no accept source: an empty set is
	 * seeded with journal if the previous policy was journal_accept, otherwise with
	 * npc_interaction.
	 */
	private static void setStartPolicy(JsonObject quest, String previous, String selected) {
		String clean = selected == null ? "" : selected.trim().toLowerCase(java.util.Locale.ROOT);
		quest.addProperty("startPolicy", clean);
		if (!"manual_accept".equals(clean)) return;
		// startPolicy was already overwritten above, so the legacy fallback inside acceptSources
		// cannot see the old policy; that is why the previous value is passed in and checked here.
		Set<String> sources = acceptSources(quest);
		if (sources.isEmpty()) {
			if ("journal_accept".equalsIgnoreCase(previous)) sources.add("journal");
			else sources.add("npc_interaction");
		}
		writeAcceptSources(quest, sources);
	}

	private void toggleAcceptSource(JsonObject quest, String source) {
		Set<String> sources = acceptSources(quest);
		boolean removing = sources.contains(source);
		// Removing the last remaining source is refused with a status message and no mutation, so
		// a manual_accept quest always keeps at least one source.
		if (removing && sources.size() == 1) {
			status = q("status.accept_source_required", "At least one accept source must remain enabled.");
			return;
		}
		mutate("quest.accept_sources", () -> {
			quest.addProperty("startPolicy", "manual_accept");
			if (removing) sources.remove(source);
			else sources.add(source);
			writeAcceptSources(quest, sources);
		});
	}

	private static boolean acceptSourceEnabled(JsonObject quest, String source) {
		return acceptSources(quest).contains(source);
	}

	private static Set<String> acceptSources(JsonObject quest) {
		Set<String> out = new LinkedHashSet<>();
		for (JsonElement element : QuestJson.array(quest, "acceptSources")) {
			try {
				String source = normalizeAcceptSource(element.getAsString());
				if (!source.isBlank()) out.add(source);
			} catch (RuntimeException ignored) {}
		}
		// The legacy startPolicy is consulted only when acceptSources yields nothing usable. A
		// missing policy defaults to dialogue, so a quest with neither field reports
		// npc_interaction.
		if (out.isEmpty()) {
			String legacy = QuestJson.string(quest, "startPolicy", "dialogue");
			if ("dialogue".equalsIgnoreCase(legacy)) out.add("npc_interaction");
			else if ("journal_accept".equalsIgnoreCase(legacy)) out.add("journal");
		}
		return out;
	}

	/**
	 * The output order is fixed (npc_interaction, then journal) whatever the set order, and any
	 * value other than these two is dropped.
	 */
	private static void writeAcceptSources(JsonObject quest, Set<String> sources) {
		JsonArray array = new JsonArray();
		if (sources.contains("npc_interaction")) array.add("npc_interaction");
		if (sources.contains("journal")) array.add("journal");
		quest.add("acceptSources", array);
	}

	/**
	 * Unknown or null input maps to "", which callers treat as "no source".
	 */
	private static String normalizeAcceptSource(String value) {
		String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
		return switch (clean) {
			case "dialogue", "npc", "npc_interaction" -> "npc_interaction";
			case "journal", "journal_accept" -> "journal";
			default -> "";
		};
	}

	private void resetRewardType(JsonObject reward, String selected) {
		String id = QuestJson.string(reward, "id", "reward");
		// amount is clamped to at least 1; the id survives the reset, and every other field is
		// replaced with type-specific defaults.
		long amount = Math.max(1L, QuestJson.longValue(reward, "amount", 1L));
		for (String key : List.copyOf(reward.keySet())) reward.remove(key);
		String type = QuestJson.typeId(selected);
		reward.addProperty("id", id);
		reward.addProperty("type", type);
		reward.addProperty("amount", amount);
		if ("dochi_rpg_maker:item".equals(type)) reward.addProperty("item", "minecraft:stone");
		else if ("dochi_rpg_maker:currency".equals(type)) reward.addProperty("currency", "coin");
		else if ("dochi_rpg_maker:command".equals(type)) reward.addProperty("command", "");
		else if ("dochi_rpg_maker:xp".equals(type)) reward.addProperty("mode", "points");
	}

	private void resetActionType(JsonObject action, String selected) {
		for (String key : List.copyOf(action.keySet())) action.remove(key);
		action.addProperty("type", selected);
		switch (selected) {
			case "command" -> action.addProperty("command", "");
			case "tag" -> {
				action.addProperty("op", "add");
				action.addProperty("key", "");
			}
			case "item" -> {
				action.addProperty("itemOp", "give");
				action.addProperty("itemId", "minecraft:stone");
				action.addProperty("count", 1);
			}
			case "faction_score" -> {
				action.addProperty("factionOp", "add");
				action.addProperty("faction", "0");
				action.addProperty("amount", 1);
			}
			case "advancement" -> {
				action.addProperty("advancementOp", "grant");
				action.addProperty("advancement", "minecraft:story/root");
			}
			case "gecko_animation" -> {
				action.addProperty("animation", "idle");
				action.addProperty("playback", "once");
				action.addProperty("speed", 1);
				action.addProperty("durationTicks", 120);
			}
			default -> {
				// quest_ action types default to the quest being edited, written as pack:questId.
				if (selected.startsWith("quest_")) action.addProperty("quest", session.document().packId() + ":" + session.questId());
				else DialogueActionJsonPickerRegistry.find(selected).ifPresent(picker -> action.addProperty(picker.property(), picker.defaultValue()));
			}
		}
	}

	private void setLocationShape(JsonObject objective, String shape) {
		JsonObject target = new JsonObject();
		target.addProperty("dimension", "minecraft:overworld");
		if ("box".equals(shape)) {
			target.add("min", triple(new JsonArray(), 0, 64, 0));
			// The default box spans from 0,64,0 to 1,65,1, one block apart on each axis.
			target.add("max", triple(new JsonArray(), 1, 65, 1));
		} else {
			target.add("position", triple(new JsonArray(), 0, 64, 0));
			target.addProperty("radius", 4);
		}
		objective.add("target", target);
	}

	private void useCurrentLocation() {
		JsonObject objective = session.document().findObjective(session.questId(), session.objectiveId());
		Minecraft minecraft = Minecraft.getInstance();
		if (objective == null || minecraft == null || minecraft.player == null) return;
		mutate("objective.location", () -> {
			JsonObject target = QuestJson.object(objective, "target");
			JsonArray position = new JsonArray();
			// Coordinates are floored rather than truncated, so an x of -3.7 is stored as -4.0,
			// not -3.0.
			position.add(Math.floor(minecraft.player.getX()));
			position.add(Math.floor(minecraft.player.getY()));
			position.add(Math.floor(minecraft.player.getZ()));
			// min and max are removed so a box target becomes a position target; an existing
			// radius is kept, otherwise 4 is used.
			target.remove("min");
			target.remove("max");
			target.add("position", position);
			if (!target.has("radius")) target.addProperty("radius", 4);
			objective.add("target", target);
		});
	}

	private void parsePackList(String payload) {
		packEntries.clear();
		// Any payload that is not a JSON object throws, and by then the previous list has already
		// been cleared.
		JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
		for (JsonElement element : QuestJson.array(root, "packs")) {
			if (element == null || !element.isJsonObject()) continue;
			JsonObject value = element.getAsJsonObject();
			// Ids are reduced to their local form; entries whose id ends up blank are skipped.
			String id = QuestJson.localId(QuestJson.string(value, "id", ""));
			if (!id.isBlank()) packEntries.add(new PackEntry(id, QuestJson.string(value, "title", id), QuestJson.string(value, "revision", ""), QuestJson.integer(value, "questCount", 0)));
		}
		// Packs are sorted by title ignoring case, with the id as a tiebreak for equal titles.
		packEntries.sort(Comparator.comparing(PackEntry::title, String.CASE_INSENSITIVE_ORDER).thenComparing(PackEntry::id));
	}

	private void parseExternalCatalog(String payload) {
		externalEntries.clear();
		JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
		for (JsonElement element : QuestJson.array(root, "entries")) {
			if (element == null || !element.isJsonObject()) continue;
			JsonObject value = element.getAsJsonObject();
			// Entries are kept even when their id is blank.
			externalEntries.add(new ExternalEntry(QuestJson.string(value, "id", ""), QuestJson.string(value, "category", ""), QuestJson.string(value, "title", ""), QuestJson.string(value, "description", "")));
		}
		externalEntries.sort(Comparator.comparing(ExternalEntry::category, String.CASE_INSENSITIVE_ORDER).thenComparing(ExternalEntry::title, String.CASE_INSENSITIVE_ORDER));
	}

	private void parseImportDiagnostics(JsonObject root) {
		importDiagnostics.clear();
		for (JsonElement element : QuestJson.array(root, "report")) {
			if (element == null || !element.isJsonObject()) continue;
			JsonObject value = element.getAsJsonObject();
			// A missing status counts as partial. The path column joins sourceId and path with a
			// middle dot.
			importDiagnostics.add(new Diagnostic(QuestJson.string(value, "status", "partial").toLowerCase(java.util.Locale.ROOT), QuestJson.string(value, "sourceId", "") + " · " + QuestJson.string(value, "path", ""), QuestJson.string(value, "message", "")));
		}
	}

	private List<TreeEntry> treeEntries() {
		String query = treeSearch.trim().toLowerCase(java.util.Locale.ROOT);
		List<TreeEntry> out = new ArrayList<>();
		Set<String> assigned = new LinkedHashSet<>();
		for (JsonObject chapter : session.document().chapters()) {
			String chapterId = QuestJson.string(chapter, "id", "");
			List<String> questIds = session.document().questIdsForChapter(chapterId);
			boolean chapterMatches = containsIgnoreCase(chapterId + " " + QuestJson.plainText(chapter.get("title"), ""), query);
			boolean descendantMatches = questIds.stream().anyMatch(id -> questMatches(id, query));
			if (!query.isBlank() && !chapterMatches && !descendantMatches) continue;
			out.add(new TreeEntry(TreeKind.CHAPTER, chapterId, "", QuestJson.plainText(chapter.get("title"), chapterId)));
			// Only quests of listed chapters are marked as assigned. A chapter is skipped only
			// when none of its quests match, so those quests are also filtered out by the
			// unassigned loop below and never show up at top level.
			assigned.addAll(questIds);
			// A non-blank search lists matching quests even under collapsed chapters.
			if (!expandedChapters.contains(chapterId) && query.isBlank()) continue;
			for (String questId : questIds) {
				if (!query.isBlank() && !questMatches(questId, query)) continue;
				JsonObject quest = session.document().quest(questId);
				out.add(new TreeEntry(TreeKind.QUEST, questId, chapterId, QuestJson.plainText(quest.get("title"), questId)));
			}
		}
		// Quests that belong to no chapter are appended at top level after all chapters.
		for (String questId : session.document().questIds()) {
			if (assigned.contains(questId)) continue;
			if (!query.isBlank() && !questMatches(questId, query)) continue;
			out.add(new TreeEntry(TreeKind.QUEST, questId, "", QuestJson.plainText(session.document().quest(questId).get("title"), questId)));
		}
		return out;
	}

	private boolean questMatches(String questId, String query) {
		JsonObject quest = session.document().quest(questId);
		return containsIgnoreCase(questId + " " + QuestJson.plainText(quest.get("title"), "") + " " + QuestJson.plainText(quest.get("description"), ""), query);
	}

	private boolean treeSelectionMatches(TreeEntry entry) {
		return switch (entry.kind()) {
			case PACK -> session.selectionKind() == QuestEditorSession.SelectionKind.PACK;
			case CHAPTER -> session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER && entry.id().equals(session.chapterId());
			// A quest row stays highlighted for any selection kind other than PACK or CHAPTER, as
			// long as the selected quest id matches.
			case QUEST -> entry.id().equals(session.questId()) && session.selectionKind() != QuestEditorSession.SelectionKind.PACK && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER;
		};
	}

	private List<PackEntry> filteredPacks() {
		String query = loadSearch.trim().toLowerCase(java.util.Locale.ROOT);
		return packEntries.stream().filter(value -> containsIgnoreCase(value.id() + " " + value.title(), query)).toList();
	}

	private List<ExternalEntry> filteredExternalEntries() {
		String query = loadSearch.trim().toLowerCase(java.util.Locale.ROOT);
		return externalEntries.stream().filter(value -> containsIgnoreCase(value.id() + " " + value.category() + " " + value.title() + " " + value.description(), query)).toList();
	}

	private List<String> filteredPickerValues() {
		String query = pickerSearch.trim().toLowerCase(java.util.Locale.ROOT);
		return pickerValues.stream().filter(value -> containsIgnoreCase(value + " " + pickerValueLabel(pickerKey, value), query)).toList();
	}

	private void normalizeLoadSelection() {
		List<PackEntry> filtered = filteredPacks();
		// The current pack stays selected while it remains visible; otherwise the selection moves
		// to the first visible pack, or "" if none are visible.
		if (filtered.stream().noneMatch(value -> value.id().equals(selectedPack))) selectedPack = filtered.isEmpty() ? "" : filtered.get(0).id();
	}

	/**
	 * The row count follows the open overlay: picker values, then import diagnostics, then the
	 * list for the active load source.
	 */
	private int currentLoadSize() {
		if (overlay == Overlay.PICKER) return filteredPickerValues().size();
		if (overlay == Overlay.LOAD_PREVIEW) return importDiagnostics.size();
		return loadSource == LoadSource.DRM ? filteredPacks().size() : filteredExternalEntries().size();
	}

    /**
     * The scroll value is taken from the pointer position and loadScrollbarGrab rather than
     * accumulated. The row height (32 in preview, 22 otherwise) determines how many rows fit. In
     * the picker overlay the result goes to pickerScroll instead of loadScroll.
     */
    private void updateLoadScrollbar(double mouseY) {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        int rowHeight = overlay == Overlay.LOAD_PREVIEW ? 32 : 22;
        int visible = shell.visibleRows(rowHeight);
        int value = EditorFlyoutUi.loadScrollFromMouse(shell, currentLoadSize(), visible, mouseY, loadScrollbarGrab);
        if (overlay == Overlay.PICKER) {
            pickerScroll = value;
        } else {
            loadScroll = value;
        }
        init();
    }

    /**
     * Depth-first walk in document order. A group is listed before its children, and its children
     * get depth + 1. Only groups are descended into. Elements that are not objects are skipped,
     * and a null parent yields nothing.
     */
    private void collectObjectiveEntries(JsonObject parent, int depth, List<ObjectiveEntry> out) {
        if (parent == null) {
            return;
        }
        for (JsonElement element : QuestJson.array(parent, "children")) {
            if (element != null && element.isJsonObject()) {
                JsonObject value = element.getAsJsonObject();
                out.add(new ObjectiveEntry(value, depth));
                if (isObjectiveGroup(value)) {
                    collectObjectiveEntries(value, depth + 1, out);
                }
            }
        }
    }

    /**
     * Returns "" when the quest has no objective with a non-blank id. Groups take part in the
     * search in walk order.
     */
    private String firstObjectiveId() {
        List<ObjectiveEntry> entries = new ArrayList<>();
        collectObjectiveEntries(session.document().objectiveRoot(session.questId()), 0, entries);
        return entries.stream().map(entry -> QuestJson.string(entry.value(), "id", ""))
                .filter(id -> !id.isBlank()).findFirst().orElse("");
    }

    /**
     * Reorders one quest reference inside a chapter's "quests" array. Entries are strings matched
     * by local id; an entry that is not a string throws and is skipped. Example: [a, b, c] with
     * questId c and delta -1 gives from 2, to 1, and [a, c, b].
     */
    private void moveQuestInChapter(String chapterId, String questId, int delta) {
        JsonObject chapter = session.document().chapter(chapterId);
        if (chapter == null) {
            return;
        }
        JsonArray array = QuestJson.array(chapter, "quests");
        int from = -1;
        for (int i = 0; i < array.size(); i++) {
            try {
                if (questId.equals(QuestJson.localId(array.get(i).getAsString()))) {
                    from = i;
                    break;
                }
            } catch (RuntimeException e) {}
        }
        // The target is clamped into the array, so moving the first quest up or the last one down
        // changes nothing. An unknown quest leaves from at -1. An empty array clamps to 0. In both
        // cases nothing moves.
        int to = clamp(from + delta, 0, array.size() - 1);
        if (from >= 0 && from != to) {
            List<JsonElement> values = new ArrayList<>();
            array.forEach(values::add);
            JsonElement moved = values.remove(from);
            values.add(to, moved);
            // The array is emptied and refilled rather than replaced, so the new order lands in
            // the same JsonArray instance taken from the chapter.
            while (!array.isEmpty()) {
                array.remove(array.size() - 1);
            }
            values.forEach(array::add);
            return;
        }
    }

    /**
     * The first reward whose id equals the session's reward id, or null if there is none.
     */
    private JsonObject selectedReward() {
        for (JsonObject reward : session.document().rewards(session.questId())) {
            if (session.rewardId().equals(QuestJson.string(reward, "id", ""))) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Writes "onTurnIn" and "actions" back onto the quest, so an array created here stays attached
     * and later edits persist. With no quest, the result is a detached empty array and anything
     * added to it is lost.
     */
    private JsonArray selectedActionArray() {
        JsonObject quest = session.document().quest(session.questId());
        if (quest == null) {
            return new JsonArray();
        }
        JsonObject actions = QuestJson.object(quest, "actions");
        JsonArray array = QuestJson.array(actions, "onTurnIn");
        actions.add("onTurnIn", array);
        quest.add("actions", actions);
        return array;
    }

    private JsonObject selectedAction() {
        JsonArray actions = selectedActionArray();
        // An index out of range, or an element that is not an object, gives null.
        if (selectedActionIndex >= 0 && selectedActionIndex < actions.size()) {
            JsonElement value = actions.get(selectedActionIndex);
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
        }
        return null;
    }

    private String inspectorContext() {
        return switch (session.selectionKind()) {
            case PACK -> q("inspector.pack", "Quest Pack");
            case CHAPTER -> q("inspector.chapter", "Chapter") + " · " + session.chapterId();
            case QUEST -> q("inspector.quest", "Quest") + " · " + session.questId();
            case OBJECTIVE -> q("inspector.objective", "Objective") + " · " + session.objectiveId();
            case REWARD -> q("inspector.reward", "Reward") + " · " + session.rewardId();
            case ACTION -> q("inspector.action", "Action") + " · " + q("event.on_after_complete", "After Complete");
        };
    }

    private String confirmTitle() {
        return switch (confirmMode) {
            case CREATE_NEW, OPEN_EXTERNAL, LOAD_NATIVE ->
                q("confirm.replace_title", "Replace the current draft?");
            case RESET -> q("confirm.reset_title", "Reset this draft?");
            case CLOSE -> q("confirm.close_title", "Discard unsaved changes?");
            case DELETE_PACK, DELETE_SELECTION, DELETE_OBJECTIVE, DELETE_REWARD, DELETE_ACTION ->
                q("confirm.delete_title", "Delete selected data?");
            default -> q("confirm.title", "Confirm action");
        };
    }

    private String confirmMessage() {
        return switch (confirmMode) {
            case RESET -> q("confirm.reset", "All changes since the last load or save will be discarded.");
            case DELETE_PACK -> q("confirm.delete_pack", "The selected server quest pack will be permanently deleted.");
            case DELETE_SELECTION, DELETE_OBJECTIVE, DELETE_REWARD, DELETE_ACTION ->
                q("confirm.delete_selection", "References and nested data may also change.");
            default -> q("confirm.discard", "Unsaved changes in the current editor will be discarded.");
        };
    }

    private String objectiveTypeLabel(String type) {
        return QuestObjectiveTypeRegistry.find(type).map(value -> DochiGameEditorText.translate(value.label()))
                .orElse(optionLabel(shortType(type)));
    }

    /**
     * A translation under "screen.dochi.quest_editor.option." plus the short type wins over the
     * registry label.
     */
    private String rewardTypeLabel(String type) {
        return DochiGameEditorText.translateOrFallback("screen.dochi.quest_editor.option." + shortType(type),
                QuestRewardTypeRegistry.find(type).map(value -> value.label())
                .orElse(optionLabel(shortType(type))));
    }

    /**
     * Merges the "customTags" array with one single-valued tag, trimming each value and dropping
     * blanks and duplicates. First-seen order is kept. Example: [" a", "b", "a"] plus customTag
     * "c" gives "a, b, c". Array elements that cannot be read as a string are skipped.
     */
    private static String customTagsText(JsonObject objective) {
        Set<String> tags = new LinkedHashSet<>();
        for (JsonElement element : QuestJson.array(objective, "customTags")) {
            try {
                if (!element.getAsString().trim().isBlank()) {
                    tags.add(element.getAsString().trim());
                }
            } catch (RuntimeException e) {}
        }
        String single = firstNonBlank(QuestJson.string(objective, "customTag", ""),
                QuestJson.string(objective, "scoreboardTag", ""));
        if (!single.isBlank()) {
            tags.add(single);
        }
        return String.join(", ", tags);
    }

    /**
     * An object counts as a group only if "children" is an array and it has no "type". A typed
     * object is a leaf even if it also carries children.
     */
    private static boolean isObjectiveGroup(JsonObject value) {
        return value != null && value.has("children") && value.get("children").isJsonArray() && !value.has("type");
    }

    /**
     * Returns the source itself, not a copy, when it holds exactly three values. A null source or
     * any other size is replaced by a new (x, y, z) array.
     */
    private static JsonArray triple(JsonArray source, double x, double y, double z) {
        if (source != null && source.size() == 3) {
            return source;
        }
        JsonArray values = new JsonArray();
        values.add(x);
        values.add(y);
        values.add(z);
        return values;
    }

    /**
     * A missing amount reads as 1, so the summary ends in "×1".
     */
    private static String rewardSummary(JsonObject reward) {
        return optionLabel(shortType(QuestJson.string(reward, "type", ""))) + " ×"
                + QuestJson.longValue(reward, "amount", 1L);
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean selected,
            boolean enabled) {
        return addButton(x, y, width, label, press, selected, enabled, false);
    }

    /**
     * The width is floored at 24 for both the widget and its StyledButton, so the hit area and the
     * drawn shape match. Buttons are disabled whenever requests block editing, whatever the caller
     * asked for.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean selected,
            boolean enabled, boolean overlayWidget) {
        Button button = new InvisibleButton(x, y, Math.max(24, width), 20, press);
        enabled = enabled && !requests.blocksEditing();
        button.active = enabled;
        addRenderableWidget(button);
        if (overlayWidget) {
            overlayListeners.add(button);
        }
        buttons.add(new StyledButton(x, y, Math.max(24, width), label, selected, enabled, overlayWidget, false, false));
        return button;
    }

    /**
     * Switches ignore the request block and are never overlay widgets. Their width is at least 38.
     */
    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        int safeWidth = Math.max(38, width);
        Button button = new InvisibleButton(x, y, safeWidth, 20, press);
        addRenderableWidget(button);
        buttons.add(new StyledButton(x, y, safeWidth, label, false, true, false, true, active));
        return button;
    }

    /**
     * A draft stored in flowDrafts under the same key takes precedence over the initial text. The
     * maximum length is at least 1.
     */
    private EditBox addField(String key, int x, int y, int width, String initial, int maxLength,
            Consumer<String> responder, boolean overlayWidget) {
        initial = flowDrafts.getOrDefault(key, initial);
        int safeWidth = Math.max(40, width);
        EditBox box = new EditorTextField(font, x, y, safeWidth, 18, DochiGameEditorText.literal(""));
        box.setMaxLength(Math.max(1, maxLength));
        box.setValue(initial == null ? "" : initial);
        box.setBordered(false);
        box.active = !requests.blocksEditing();
        box.setResponder(value -> {
            // Overlay fields and keys ending in ".search" do not mark the editor dirty, because
            // they edit no document data.
            if (!overlayWidget && !key.endsWith(".search")) {
                pendingFieldDirty = true;
            }
            if (responder != null) {
                responder.accept(value);
            }
        });
        fields.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18, overlayWidget));
        addRenderableWidget(box);
        if (overlayWidget) {
            overlayListeners.add(box);
        }
        return box;
    }

    /**
     * Same draft rule as addField, but any edit to a non-overlay box marks the editor dirty. Width
     * and height are floored at 48 and 36.
     */
    private MultiLineEditBox addMultiline(String key, int x, int y, int width, int height, String initial, int maxLength,
            boolean overlayWidget) {
        initial = flowDrafts.getOrDefault(key, initial);
        MultiLineEditBox box = new EditorMultilineField(font, x, y, Math.max(48, width), Math.max(36, height),
                DochiGameEditorText.literal(key), DochiGameEditorText.literal(""));
        box.setCharacterLimit(maxLength);
        box.setValue(initial == null ? "" : initial);
        box.setValueListener(ignored -> {
            if (!overlayWidget) {
                pendingFieldDirty = true;
            }
        });
        multilineFields.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(key, box, x, y, Math.max(48, width), Math.max(36, height),
                overlayWidget));
        addRenderableWidget(box);
        if (overlayWidget) {
            overlayListeners.add(box);
        }
        return box;
    }

    /**
     * Single-line fields are looked up first, then multiline ones. An unknown key yields "".
     */
    private String value(String key) {
        EditBox box = fields.get(key);
        return box == null ? multilineValue(key) : box.getValue();
    }

    private String multilineValue(String key) {
        MultiLineEditBox box = multilineFields.get(key);
        return box == null ? "" : box.getValue();
    }

    private void clearLocalWidgets() {
        // The child list is copied first because removing from it while iterating over it would
        // fail. Focus is cleared after the removal.
        for (GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
        invokeFocus(null);
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    private void invokeFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    /**
     * Restores focus only to a listener that is still a child, so a widget dropped by a rebuild is
     * never left focused.
     */
    private void focusCurrent(GuiEventListener listener) {
        invokeFocus(listener != null && super.children().contains(listener) ? listener : null);
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double x, double y, int button) {
        return listener != null && listener.mouseClicked(x, y, button);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double x, double y, int button, double dragX,
            double dragY) {
        return listener != null && listener.mouseDragged(x, y, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double x, double y, int button) {
        return listener != null && listener.mouseReleased(x, y, button);
    }

    private static boolean invokeMouseScrolled(GuiEventListener listener, double x, double y, double delta) {
        return listener != null && listener.mouseScrolled(x, y, 0.0, delta);
    }

    /**
     * Input routing by layer. With no overlay, only widgets not registered as overlay widgets
     * qualify; with any overlay open, only overlay widgets do.
     */
    private boolean widgetAllowedForCurrentLayer(GuiEventListener listener) {
        return overlay == Overlay.NONE ? !overlayListeners.contains(listener) : overlayListeners.contains(listener);
    }

    /**
     * These insets (1 on each side, 2 at the top, 8 at the bottom) must match the scissor in
     * withDetailScissor, or clicks and drawing will disagree. With no scrolling panel every point
     * counts as inside.
     */
    private boolean detailClipContains(double mouseX, double mouseY) {
        QuestEditorLayout.Rect panel = scrollingDetailPanel;
        return panel == null || mouseX >= panel.x() + 1 && mouseX <= panel.right() - 1 && mouseY >= panel.y() + 2
                && mouseY <= panel.bottom() - 8;
    }

    /**
     * The clip rectangle is given in scaled coordinates. The start edges are floored and the end
     * edges ceiled, so partly covered pixels stay visible. Example: scale 1.5 and panel x 10 gives
     * a left edge of floor(16.5) = 16. The finally block restores state even if rendering throws.
     */
    private void withDetailScissor(GuiGraphics graphics, Runnable render) {
        QuestEditorLayout.Rect panel = scrollingDetailPanel;
        if (panel == null) {
            render.run();
            return;
        }
        double scale = renderScale();
        graphics.flush();
        graphics.enableScissor((int) Math.floor((panel.x() + 1) * scale), (int) Math.floor((panel.y() + 2) * scale),
                (int) Math.ceil((panel.right() - 1) * scale), (int) Math.ceil((panel.bottom() - 8) * scale));
        try {
            render.run();
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
    }

    private static boolean invokeKeyPressed(GuiEventListener listener, int key, int scan, int modifiers) {
        return listener != null && listener.keyPressed(key, scan, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    // Looks up a declared method by its runtime or mapped name, walking up the class hierarchy.
    private static Method findMethod(Class<?> type, String runtime, String mapped, Class<?>... types)
            throws NoSuchMethodException {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            // Within each class the runtime name is tried before the mapped name. A subclass match
            // wins over a superclass, and the method found is made accessible.
            String[] names = {runtime, mapped};
            int length = names.length;
            int i = 0;
            while (i < length) {
                String name = names[i];
                try {
                    Method method = cursor.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException e) {
                    i++;
                }
            }
        }
        throw new NoSuchMethodException(runtime + " / " + mapped);
    }

    /**
     * A null target, a missing method or an exception thrown by the call all yield null, so
     * callers cannot tell failure from a null return.
     */
    private static Object invokeNoArgOptional(Object target, String runtime, String mapped) {
        if (target == null) {
            return null;
        }
        try {
            return findMethod(target.getClass(), runtime, mapped).invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        return textField == null ? null : textField.iterateLines();
    }

    private static int multilineTextCursor(MultilineTextField textField) {
        return textField == null ? 0 : textField.cursor();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    private static int widgetX(AbstractWidget widget, int fallback) {
        return widget == null ? fallback : widget.getX();
    }

    private static int widgetY(AbstractWidget widget, int fallback) {
        return widget == null ? fallback : widget.getY();
    }

    private static int widgetWidth(AbstractWidget widget, int fallback) {
        return widget == null ? fallback : widget.getWidth();
    }

    private static int widgetHeight(AbstractWidget widget, int fallback) {
        return widget == null ? fallback : widget.getHeight();
    }

    /**
     * All three viewport values use the 960 by 540 design size and must agree, or layout and hit
     * testing drift apart.
     */
    private double renderScale() {
        return EditorViewport.scale(width, height, 960, 540,
                Minecraft.getInstance().getWindow().getGuiScale());
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 540);
    }

    private static void drawPanel(GuiGraphics graphics, QuestEditorLayout.Rect rect) {
        DrmUiSkinRenderer.drawClientPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), -1256250840,
                -12959926);
    }

    private static void drawMainPanel(GuiGraphics graphics, QuestEditorLayout.Rect rect) {
        DrmUiSkinRenderer.drawClientMainPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), -1256250840,
                -12959926);
    }

    /**
     * Only horizontal or vertical segments are drawn; a diagonal draws nothing. The +1 on the far
     * edge includes both end points and makes the line one pixel thick.
     */
    private static void drawConnector(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        if (y1 == y2) {
            graphics.fill(Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color);
        } else if (x1 == x2) {
            graphics.fill(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
        }
    }

    private void drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color, int maxLines) {
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(LegacyTextFormatting.render(text)), x, y,
                Math.max(1, width), color, DrmUiTextColors.shadowEnabled());
    }

    private static void drawListRow(GuiGraphics graphics, int x, int y, int width, int height, String label,
            boolean selected, boolean hovered) {
        drawListRow(graphics, x, y, width, height, label, selected, hovered, x + 7);
    }

    private static void drawListRow(GuiGraphics graphics, int x, int y, int width, int height, String label,
            boolean selected, boolean hovered, int textX) {
        // The plain fill and outline are used only when the skin did not draw the card.
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, selected, hovered)) {
            graphics.fill(x, y, x + width, y + height, selected ? -14071699 : hovered ? -13943984 : -870308563);
            graphics.renderOutline(x, y, width, height, selected ? -7488513 : -12037793);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // Text width is the row width minus the indent and 7 pixels of right padding. Example:
            // width 100 with textX = x + 7 leaves 86.
            EditorLabelUi.draw(graphics, minecraft.font,
                    DochiGameEditorText.literal(LegacyTextFormatting.render(label)), textX, y + 6,
                    Math.max(1, width - (textX - x) - 7), selected ? -5767312 : DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
        }
    }

    private static ItemStack itemStack(String id) {
        try {
            // An unknown or malformed id yields ItemStack.EMPTY instead of throwing.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Both edges are inclusive, so a hit area covers width + 1 by height + 1 pixels.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Surrounding whitespace is trimmed. Null or unparsable text returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Double.parseDouble also accepts "NaN" and "Infinity", so those pass through rather than
     * falling back.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

private int wrappedRowHeight(String label, int width) {
    // Rows are at least 22 px. Otherwise they are the wrapped text height at width - 12, plus 14
    // px padding.
    return Math.max(22, EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(LegacyTextFormatting.render(label)), Math.max(1, width - 12)) + 14);
}

private String objectiveLabel(ObjectiveEntry entry) {
    boolean group = isObjectiveGroup(entry.value());
    String type = group
            ? QuestJson.string(entry.value(), "mode", "all")
            : shortType(QuestJson.string(entry.value(), "type", ""));
    // Indentation is capped at six levels (12 spaces), so deep nesting cannot push the title off
    // the row. Groups show their mode, defaulting to "all". Leaves show their type without the
    // namespace.
    return "  ".repeat(Math.min(6, entry.depth())) + (group ? "▾ " : "• ")
            + QuestJson.plainText(entry.value().get("title"), QuestJson.string(entry.value(), "id", ""))
            + "  [" + optionLabel(type) + "]";
}

private String rewardLabel(JsonObject reward) {
    return QuestJson.string(reward, "id", "reward") + "  [" + optionLabel(shortType(QuestJson.string(reward, "type", ""))) + "]";
}

private static String shortType(String value) {
    // Drops everything up to and including the first colon. Example: "ns:kill" gives "kill" and
    // "a:b:c" gives "b:c". Null gives "".
    int colon = value == null ? -1 : value.indexOf(':');
    return colon >= 0 ? value.substring(colon + 1) : (value == null ? "" : value);
}

/**
 * Returns the first value that is not null or blank, trimmed. Returns "" if there is none.
 */
private static String firstNonBlank(String... values) {
    for (String value : values) {
        if (value != null && !value.isBlank()) return value.trim();
    }
    return "";
}

private static boolean containsIgnoreCase(String haystack, String query) {
    // A null or blank query matches everything, and a null haystack counts as empty. Locale.ROOT
    // keeps case folding independent of the user's locale.
    return query == null || query.isBlank()
            || (haystack == null ? "" : haystack).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
}

private static String q(String suffix, String fallback) {
    return DochiGameEditorText.translateOrFallback("screen.dochi.quest_editor." + suffix, fallback);
}

private static String optionLabel(String value) {
    String clean = value == null ? "" : value;
    if ("dialogue_signal".equals(shortType(clean))) return DochiGameEditorText.translate("dochi.quest.objective.dialogue");
    // The id is made key-safe for the translation lookup. An existing translation wins over the
    // registry label, which wins over the underscore-to-space fallback.
    String id = shortType(clean).replaceAll("[^a-zA-Z0-9_.-]", "_");
    String fallback = shortType(clean).replace('_', ' ');
    fallback = DialogueActionRegistry.find(clean)
            .map(type -> DochiGameEditorText.translateIfKey(type.label()))
            .orElse(fallback);
    // Only the first character is capitalised, so "reach area" becomes "Reach area".
    if (!fallback.isBlank()) fallback = Character.toUpperCase(fallback.charAt(0)) + fallback.substring(1);
    return DochiGameEditorText.translateOrFallback("screen.dochi.quest_editor.option." + id, fallback);
}

@Environment(EnvType.CLIENT)
private final class FormBuilder {
    private final QuestEditorLayout.Rect panel;
    private final boolean clipContent;
    private final int left;
    private int controlX;
    private int controlWidth;
    private int y;
    FormBuilder(QuestEditorLayout.Rect panel, int y, boolean clipContent) {
        this.panel = panel;
        this.clipContent = clipContent;
        // Building a clipped form also makes this panel the screen's scrolling detail panel.
        if (clipContent) scrollingDetailPanel = panel;
        this.left = panel.x() + 10;
        // The label column is a third of the panel, clamped to 140..190. The control fills the
        // rest, clamped to 120..360. Example: a 600-px panel at x 0 gives left 10, controlX 200
        // and controlWidth min(360, 390) = 360.
        int labelWidth = Math.min(190, Math.max(140, panel.width() / 3));
        this.controlX = left + labelWidth;
        this.controlWidth = Math.min(360, Math.max(120, panel.right() - controlX - 10));
        this.y = y;
    }

    private void formLabel(int x, int y, String text, int color) {
        Label label = new Label(x, y, text, color, false);
        labels.add(label);
        // A form label may extend to 10 px short of the panel's right edge, and never to less than
        // 1 px.
        formLabelWidths.put(label, Math.max(1, panel.right() - 10 - x));
        if (clipContent) detailClippedLabels.add(label);
    }
    private void formRule(int x, int y, int width) {
        SectionRule rule = new SectionRule(x, y, width);
        sectionRules.add(rule);
        if (clipContent) detailClippedRules.add(rule);
    }
    private Button formButton(int x, int y, int width, String label, Button.OnPress press) {
        int measured = EditorFormStyle.height(font, label, width, EditorFormStyle.Role.ACTION);
        Button widget = addButton(x, y, width, label, press, false, true);
        widget.setHeight(measured);
        // Relies on addButton having just appended this widget's StyledButton as the last entry in
        // buttons, so the measured height is recorded against the right style. Any add between the
        // two calls would attach it to the wrong button.
        measuredFormButtons.put(buttons.get(buttons.size() - 1), measured);
        // Tracks the tallest control in the current row. Each row then advances by at least that
        // height + 6 and resets this to 20.
        flowControlHeight = Math.max(flowControlHeight, measured);
        if (clipContent) {
            detailClippedWidgets.add(widget);
            detailClippedButtons.add(buttons.get(buttons.size() - 1));
        }
        return widget;
    }
    private Button formSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        Button widget = addSwitch(x, y, width, label, active, press);
        if (clipContent) {
            detailClippedWidgets.add(widget);
            detailClippedButtons.add(buttons.get(buttons.size() - 1));
        }
        return widget;
    }
    private EditBox formField(String key, int x, int y, int width, String initial, int maxLength, Consumer<String> responder) {
        EditBox widget = addField(key, x, y, width, initial, maxLength, responder, false);
        if (clipContent) {
            detailClippedWidgets.add(widget);
            detailClippedFields.add(fieldStyles.get(fieldStyles.size() - 1));
        }
        return widget;
    }
    private MultiLineEditBox formMultiline(String key, int x, int y, int width, int height, String initial, int maxLength) {
        MultiLineEditBox widget = addMultiline(key, x, y, width, height, initial, maxLength, false);
        if (clipContent) {
            detailClippedWidgets.add(widget);
            detailClippedMultilineFields.add(multilineFieldStyles.get(multilineFieldStyles.size() - 1));
        }
        return widget;
    }
    int contentBottom() { return y; }
    int panelHeight() { return panel.height(); }
    /**
     * Always true, so every row builds its widgets. Hiding content outside the scrolling panel is
     * left to the detailClipped sets.
     */
    boolean visible(int top, int height) { return true; }
    private int flowText(String text, int x, int top, int width, int color) {
        int lineY = top;
        // Every wrapped line takes 11 px. Even empty text reports at least 11, so a row never
        // collapses to zero height.
        for (FormattedText line : font.getSplitter().splitLines(text, Math.max(1, width), Style.EMPTY)) {
            if (visible(lineY, 11)) formLabel(x, lineY, line.getString(), color);
            lineY += 11;
        }
        return Math.max(11, lineY - top);
    }
    private int flowControlHeight = 20;
    private void rowLabel(String label, int neededControlWidth) {
        int available = panel.width() - 20;
        int labelWidth = font.width(label);
        int usual = Math.min(190, Math.max(110, panel.width() / 3));
        // If the label column plus the control's needed width does not fit, the label wraps across
        // the full width and the control moves below it, also full width. Example: panel width 400
        // gives available 380 and usual 133. A 200-px label needs 210 + 180 = 390 > 380, so it
        // stacks.
        if (Math.max(usual, labelWidth + 10) + neededControlWidth > available) {
            y += flowText(label, left, y, available, DrmUiTextColors.primary()) + 5;
            controlX = left;
            controlWidth = available;
        } else {
            controlX = left + Math.max(usual, labelWidth + 10);
            controlWidth = panel.right() - controlX - 10;
            // Offset by 5 so the single-line label sits centred beside a 20-px control.
            if (visible(y, 20)) formLabel(left, y + 5, label, DrmUiTextColors.primary());
        }
    }
    void section(String title) {
        y += 4;
        int height = flowText(title, left, y, panel.width() - 20, 0xFF8DBBFF);
        formRule(left, y + height + 3, panel.width() - 20);
        y += height + 12;
    }
    void field(String key, String label, String initial, int maxLength) {
        // A title that already holds a line break gets a 32-px multiline editor, so the break is
        // kept instead of being flattened in a single-line box.
        if (key.endsWith(".title") && initial != null && initial.contains("\n")) {
            rowLabel(label, 180);
            if (visible(y, 32)) formMultiline(key, controlX, y, Math.min(280, controlWidth), 32, initial, maxLength);
            y += Math.max(38, flowControlHeight + 6);
            flowControlHeight = 20;
            return;
        }
        rowLabel(label, 120);
        if (visible(y, 18)) formField(key, controlX, y, compactControlWidth(initial, 24, COMPACT_FIELD_MIN_WIDTH, COMPACT_FIELD_MAX_WIDTH),
                initial, maxLength, ignored -> {});
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void command(String key, String label, String initial) {
        // The command label always takes its own lines. The box spans the full width, holds up to
        // 1024 characters and refreshes suggestions on every edit.
        y += flowText(label, left, y, panel.width() - 20, DrmUiTextColors.primary()) + 5;
        if (visible(y, 18)) {
            EditBox box = formField(key, left, y, panel.width() - 20, initial, 1024, ignored -> refreshCommandSuggestions());
            attachCommandSuggestions(box);
        }
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void fieldWithPicker(String key, String label, String initial, int maxLength, Runnable picker) {
        rowLabel(label, 180);
        int buttonWidth = 24;
        if (visible(y, 18)) {
            // The group width includes the button. The field gets the rest minus a 6-px gap, never
            // under 64, and the button is right-aligned in the group. Example: group 196 gives a
            // field 166 wide and the button at controlX + 172.
            int groupWidth = compactControlWidth(initial, buttonWidth + 30, PICKER_CONTROL_MIN_WIDTH, PICKER_CONTROL_MAX_WIDTH);
            formField(key, controlX, y, Math.max(64, groupWidth - buttonWidth - 6), initial, maxLength, ignored -> {});
            Button find = formButton(controlX + groupWidth - buttonWidth, y - 1, buttonWidth, EditorControlStyle.findLabel(q("find", "Find")), ignored -> picker.run());
            find.setMessage(DochiGameEditorText.literal(String.format(q("picker.find_value", "Find %s"), label)));
        }
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void multiline(String key, String label, String initial, int height, int maxLength) {
        int labelHeight = flowText(label, left, y, panel.width() - 20, DrmUiTextColors.primary());
        // Multiline editors are capped at 680 px wide and sit below their wrapped label.
        formMultiline(key, left, y + labelHeight + 4, Math.min(680, panel.width() - 20), height, initial, maxLength);
        y += labelHeight + height + 12;
    }
    void number(String key, String label, long initial) {
        rowLabel(label, 72);
        if (visible(y, 18)) formField(key, controlX, y, Math.min(NUMBER_FIELD_WIDTH, controlWidth),
                Long.toString(initial), 24, ignored -> {});
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void select(String label, String value, Runnable action) {
        rowLabel(label, Math.min(panel.width() - 20, font.width(value == null ? "" : value) + 24));
        if (visible(y, 20)) {
            String displayValue = value == null ? "" : value;
            int valueWidth = compactControlWidth(displayValue, 24, 40, panel.width() - 20);
            formButton(controlX, y - 1, valueWidth, displayValue, anchor -> {
                // The anchor is only non-null while the action runs, so a picker it opens can
                // place itself against the pressed button. The finally block clears it even if the
                // action throws.
                inlinePickerAnchor = anchor;
                try { action.run(); } finally { inlinePickerAnchor = null; }
            });
            // Restyles the button just added as a choice, so it draws as a value selector rather
            // than an action.
            formStyles.put(buttons.get(buttons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        }
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void selectAndNumber(String selectLabel, String selectValue, Runnable selectAction, String numberKey, String numberLabel, long numberValue) {
        select(selectLabel, selectValue, selectAction);
        number(numberKey, numberLabel, numberValue);
    }
    void toggle(String label, boolean value, Runnable action) {
        rowLabel(label, 40);
        if (visible(y, 20)) formSwitch(controlX, y - 1, 40, "", value, ignored -> action.run());
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void readonly(String label, String value) {
        rowLabel(label, 120);
        y += flowText(value, controlX, y + 4, controlWidth, DrmUiTextColors.secondary()) + 12;
    }

    void liveValue(Supplier<String> value) {
        // If the supplier is blank when the form is built, no row is reserved and no live label is
        // made, even if it later returns text. Otherwise the label starts empty and takes its text
        // from the supplier through liveLabels.
        String actual = value.get();
        if (actual.isBlank()) return;
        int width = panel.width() - 20;
        // Reserves at least the height of 64 "W" characters wrapped to the row width, so a live
        // value that changes length within that does not push the rows below it.
        int reserved = Math.max(
                EditorLabelUi.height(font, DochiGameEditorText.literal(actual), Math.max(1, width - 10)),
                EditorLabelUi.height(font, DochiGameEditorText.literal("W".repeat(64)), Math.max(1, width - 10)));
        Label label = new Label(left, y, "", DrmUiTextColors.primary(), false);
        labels.add(label);
        if (clipContent) detailClippedLabels.add(label);
        liveLabels.put(label, value);
        y += reserved + 6;
    }

    void note(String text, int color) { y += flowText(text, left, y, panel.width() - 20, color) + 10; }
    void action(String label, Runnable action) {
        if (visible(y, 20)) formButton(left, y, EditorControlSizing.boundedContentWidth(font.width(label), 24, 72, 180, panel.width() - 20),
                label, ignored -> action.run());
        // Action buttons get a little more spacing (28 / +8) than ordinary rows.
        y += Math.max(28, flowControlHeight + 8);
        flowControlHeight = 20;
    }
    private int compactControlWidth(String value, int padding, int minimum, int maximum) {
        return EditorControlSizing.boundedContentWidth(font.width(value == null ? "" : value), padding, minimum, maximum, controlWidth);
    }
    void coordinateRow(String prefix, String label, JsonArray values) {
        rowLabel(label, 132);
        int gap = 4;
        // Three equal columns with two 4-px gaps. Example: controlWidth 200 gives (200 - 8) / 3 =
        // 64 each. This row always advances a fixed 26, ignoring flowControlHeight.
        int width = Math.max(1, (controlWidth - gap * 2) / 3);
        formField(prefix + ".x", controlX, y, width, numberText(values, 0), 24, ignored -> {});
        formField(prefix + ".y", controlX + width + gap, y, width, numberText(values, 1), 24, ignored -> {});
        formField(prefix + ".z", controlX + (width + gap) * 2, y, width, numberText(values, 2), 24, ignored -> {});
        y += 26;
    }
    void coordinateRadiusRow(String prefix, String label, JsonArray values, String radiusKey, String radiusLabel, long radius) {
        coordinateRow(prefix, label, values);
        number(radiusKey, radiusLabel, radius);
    }
}
private static String numberText(JsonArray values, int index) {
    // Falls back to "0" when the array is null, the index is out of range, or the element cannot
    // be read as a string.
    try { return values.get(index).getAsString(); } catch (RuntimeException ignored) { return "0"; }
}

}
