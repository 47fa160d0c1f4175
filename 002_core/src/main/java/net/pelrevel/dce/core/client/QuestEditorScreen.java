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

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {

    @Environment(EnvType.CLIENT)
    private enum Page {
        INFO("tab.info", "Info"),
        OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"),
        BLUEPRINT("tab.blueprint", "Blueprint");

        final String key;
        final String fallback;

        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Overlay {
        NONE,
        LOAD,
        LOAD_PREVIEW,
        SAVE_AS,
        PICKER,
        CONFIRM,
        TEXT_STYLE,
        TEXT_ALIGNMENT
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
    private static final String[] GROUP_MODES = { "all", "any", "sequence", "required_count" };
    private static final String[] REPEAT_MODES = { "never", "always", "daily", "cooldown" };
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
    private final Map<String, List<String>> actionJsonLists = new LinkedHashMap<>();
    private final DialogueDocument returnDocument;
    private final String sourceMode;
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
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
    private final Set<JsonElement> checkedRewards = Collections.newSetFromMap(new IdentityHashMap<>());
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
    private int selectedActionIndex;
    private Button inlinePickerAnchor;
    private final Map<Label, Supplier<String>> liveLabels = new IdentityHashMap<>();
    private int treeScroll;
    private final EditorLabelList completeTreeRows = new EditorLabelList();
    private String completeTreeSelection = "";
    private JsonObject scoreTargets = new JsonObject();
    private boolean scoreCatalogRequested;
    private int treeMaxScroll;
    private int treePanelWidth = 200;
    private double infoPanelRatio = 0.46D;
    private int conditionsPanelWidth = 340;
    private final ConditionGroupEditorPanel additionalConditionsPanel = new ConditionGroupEditorPanel();
    private String conditionsQuestId = "";
    private QuestEditorLayout.Rect conditionsBounds;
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
    private int treeDropIndex = -1;
    private int treeDropMarkerY = -1;
    private int workspaceTabRows = 1;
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

}
