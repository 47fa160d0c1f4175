package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * This keeps search boxes from the last build, keyed like the boxes map, so a rebuild can
     * reuse them.
     */
    private final Map<String, EditBox> completeSearchBoxes = new HashMap<>();
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    /**
     * These maps are keyed by identity, so two equal row objects still get separate entries.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private final Map<Object, FlowList> rowOwners = new IdentityHashMap<>();

    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};
    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final Set<Button> nodeListButtons = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<StreamButton> streamButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<ButtonHighlight> overlayHighlights = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();
    private final List<Label> scrollableLabels = new ArrayList<>();
    private final List<StyledButton> scrollableButtons = new ArrayList<>();
    private final List<GuiEventListener> scrollableWidgets = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final List<BlueprintRect> sectionRules = new ArrayList<>();

    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery;
    private int commandPreviewSelectedIndex;
    private BlueprintRect commandPreviewRect;
    private BlueprintRect blueprintDetailRect;
    private BlueprintRect blueprintGraphRect;
    private BlueprintRect dialogueSetCardRect;
    private Button dialogueSetPanelTargetButton;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private String dynamicTextHelp = "";
    private BlueprintRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private BlueprintRect textStylePaletteRect;
    private BlueprintRect textStyleHexRect;
    private BlueprintRect textStyleCopyRect;
    private BlueprintRect textStylePasteRect;
    private BlueprintRect choicePulsePaletteRect;
    private BlueprintRect choicePulseSwatchRect;
    private boolean draggingChoicePulsePalette;
    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private BlueprintRect textStyleClearRect;

    private int page;
    private int nodeListOffset;
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private boolean setsCollapsed;
    private boolean utilCollapsed;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private double blueprintZoom = 1.0;
    private int pageScroll;
    private boolean choicesFolded;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean closeConfirmOpen;
    private int sidebarWidthPreference;

    /**
     * A null document opens an empty draft. The page is restored from session memory, and the
     * import flyout opens first.
     */
    static DialogueEditorScreen openLoadDialogue(int entityId, DialogueDocument document) {
        return new DialogueEditorScreen(entityId, document == null ? DialogueDocument.empty() : document.copy(),
                EditorSessionMemory.dialoguePage(), 0, 0, 0, 0, 0, 0, 0, false, false, "import", 0, "", "",
                0, 0, 0, 0, "", "", 0, false, false, false,
                "", false);
    }

    /**
     * The JSON source is cleared so a later save does not target the file that was loaded before.
     */
    static DialogueEditorScreen openCreateDialogue(int entityId) {
        EditorSessionMemory.clearJsonSource();
        return new DialogueEditorScreen(entityId, newDialogueSetDocument(newDialogueSetId()), 0, 0, 0, 0,
                0, 0, 0, 0, false, false, "create", 0, "", "", 0, 0, 0, 0, "", "", 0, false, false,
                false, "", false);
    }

    /** Builds an empty document whose set registry, scope and nodes all belong to the given set. */
    private static DialogueDocument newDialogueSetDocument(String setId) {
        // The same cleaned id is used for the registry, the scope, the active set and every node's
        // meta.setName, so the new document holds exactly one set.
        String cleanId = sanitizeSetName(setId);
        DialogueDocument document = DialogueDocument.empty();
        JsonObject root = document.root();
        JsonArray sets = new JsonArray();
        sets.add(cleanId);
        root.add("setRegistry", sets);
        root.addProperty("selectedSetScope", cleanId);
        root.addProperty("activeSet", cleanId);
        JsonObject nodes = document.nodes();
        for (String nodeName : nodes.keySet()) {
            JsonElement element = nodes.get(nodeName);
            // Entries that are not objects have no meta to tag and are skipped.
            if (element != null && element.isJsonObject()) {
                DialogueDocument.object(element.getAsJsonObject(), "meta").addProperty("setName", cleanId);
            }
        }
        // Clamping runs after the edits so the returned document is already normalized.
        document.clamp();
        return document;
    }

    /**
     * The id is built from the local clock to the second, so two sets created in the same second
     * get the same id. Locale.ROOT keeps the digits ASCII and zero-padded.
     */
    private static String newDialogueSetId() {
        LocalDateTime now = LocalDateTime.now();
        return String.format(Locale.ROOT, "dialogue_%04d%02d%02d_%02d%02d%02d",
                now.getYear(), now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond());
    }

    static DialogueEditorScreen reopenChoiceFx(int entityId, DialogueDocument document, String nodeName,
            int choiceIndex) {
        // The current node is switched only when the trimmed name exists among the nodes.
        // Otherwise the document's own current node stays.
        DialogueDocument next = (document == null ? DialogueDocument.defaults() : document).copy();
        String node = nodeName == null ? "" : nodeName.trim();
        if (!node.isBlank() && next.nodes().has(node)) {
            next.root().addProperty("current", node);
        }
        // Page 3 is the Choices tab. A negative choice index becomes 0.
        DialogueEditorScreen screen = new DialogueEditorScreen(entityId, next, 3, 0, 0, 0, 0,
                Math.max(0, choiceIndex), 0, 0, false, false, "", 0, "", "", 0, 0, 0, 0, "", "", 0, false,
                false, false, "", false);
        // This is set after construction because the constructor takes no section argument.
        screen.choiceEditorSection = 2;
        return screen;
    }

    /**
     * Every entry point funnels through here. Indices and scroll offsets are floored at 0 and the
     * page is clamped to a valid tab. selectFlyoutX and selectFlyoutY are kept as given, so they
     * may be negative.
     */
    private DialogueEditorScreen(int entityId, DialogueDocument document, int page, int nodeListOffset,
            int nodeConditionIndex, int routeIndex, int routeConditionIndex, int choiceIndex,
            int choiceConditionIndex, int actionIndex, boolean setsCollapsed, boolean utilCollapsed, String fileFlyoutMode,
            int fileFlyoutScroll, String importSelectedPath, String selectFlyoutKey, int selectFlyoutScroll, int selectFlyoutX,
            int selectFlyoutY, int selectFlyoutWidth, String selectPendingValue, String selectFlyoutSearch,
            int pageScroll, boolean choicesFolded, boolean conditionsFolded, boolean actionsFolded,
            String savedSnapshot, boolean closeConfirmOpen) {
        super(DochiGameEditorText.literal("Dochi RPG Maker"));
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // bindWorld gets null when getInstance returns null.
        DialogueNodeClipboard.bindWorld(minecraft == null ? null : minecraft.level);
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        // The screen edits its own copy, so changes never reach the caller's document until saved.
        // A null document falls back to the defaults.
        this.draft = (document == null ? DialogueDocument.defaults() : document).copy();
        this.sidebarWidthPreference = DialogueEditorUiState.loadSidebarWidth(gameDirectory(), 166);
        // The zoom is stored as a whole percent. For example, 100 gives 1.0, 250 is clamped to 1.6
        // and 40 to 0.6.
        this.blueprintZoom = clampDouble(DialogueDocument.intValue(draft.root(), "blueprintZoom", 100) / 100.0, 0.6, 1.6);
        this.page = clamp(page, 0, PAGES.length - 1);
        this.nodeListOffset = Math.max(0, nodeListOffset);
        this.nodeConditionIndex = Math.max(0, nodeConditionIndex);
        this.routeIndex = Math.max(0, routeIndex);
        this.routeConditionIndex = Math.max(0, routeConditionIndex);
        this.choiceIndex = Math.max(0, choiceIndex);
        this.choiceConditionIndex = Math.max(0, choiceConditionIndex);
        this.actionIndex = Math.max(0, actionIndex);
        this.setsCollapsed = setsCollapsed;
        this.utilCollapsed = utilCollapsed;
        this.fileFlyoutMode = fileFlyoutMode == null ? "" : fileFlyoutMode;
        this.fileFlyoutScroll = Math.max(0, fileFlyoutScroll);
        this.importSelectedPath = importSelectedPath == null ? "" : importSelectedPath;
        this.selectFlyoutKey = selectFlyoutKey == null ? "" : selectFlyoutKey;
        this.selectFlyoutScroll = Math.max(0, selectFlyoutScroll);
        this.selectFlyoutX = selectFlyoutX;
        this.selectFlyoutY = selectFlyoutY;
        this.selectFlyoutWidth = Math.max(0, selectFlyoutWidth);
        this.selectPendingValue = selectPendingValue == null ? "" : selectPendingValue;
        this.selectFlyoutSearch = selectFlyoutSearch == null ? "" : selectFlyoutSearch;
        this.pageScroll = Math.max(0, pageScroll);
        this.choicesFolded = choicesFolded;
        this.conditionsFolded = conditionsFolded;
        this.actionsFolded = actionsFolded;
        // A blank snapshot means nothing was saved yet, so the current state counts as saved and
        // the screen opens unmodified.
        this.savedSnapshot = savedSnapshot != null && !savedSnapshot.isBlank() ? savedSnapshot : currentSnapshot();
        // Undo starts from the state as opened, so the first undo cannot step back past it.
        this.undoHistory.reset(currentSnapshot());
        this.closeConfirmOpen = closeConfirmOpen;
        EditorSessionMemory.rememberDialoguePage(this.page);
    }

    @Override
    protected void init() {
        completeLists.clear();
        rowOwners.clear();
        declaredRowLabels.clear();
        declaredRowControls.clear();
        try {
            // The snapshot is taken before the draft is clamped or normalized below. Skipping it
            // while an undo is restored keeps the restore from being recorded as a new step.
            if (!restoringUndoSnapshot) {
                undoHistory.record(currentSnapshot());
            }
            clearScreenWidgets();
            draft.clamp();
            requestEditorDefaultsIfNeeded();
            normalizeSingleSet();
            enforceSingleStart();
            pruneNodeSelection();
            // If normalization hid the current tab, page 4 falls back to page 3 and any other page
            // falls back to page 0.
            if (!pageVisible(page)) {
                page = page == 4 ? 3 : 0;
            }
            EditorSessionMemory.rememberDialoguePage(page);
            labels.clear();
            overlayLabels.clear();
            streamButtons.clear();
            styledButtons.clear();
            formStyles.clear();
            nodeListButtons.clear();
            fieldStyles.clear();
            multilineFieldStyles.clear();
            buttonHighlights.clear();
            overlayHighlights.clear();
            overlayButtons.clear();
            overlayBoxes.clear();
            importEntryCards.clear();
            selectEntryCards.clear();
            scrollableLabels.clear();
            scrollableButtons.clear();
            scrollableWidgets.clear();
            blueprintCards.clear();
            nodeRows.clear();
            routeRows.clear();
            choiceRows.clear();
            conditionRows.clear();
            actionRows.clear();
            sectionRules.clear();
            textStyleRect = null;
            textAlignment.reset();
            textStylePaletteRect = null;
            textStyleHexRect = null;
            textStyleCopyRect = null;
            textStylePasteRect = null;
            choicePulsePaletteRect = null;
            choicePulseSwatchRect = null;
            draggingChoicePulsePalette = false;
            textStyleBoldRect = null;
            textStyleItalicRect = null;
            textStyleUnderlineRect = null;
            textStyleStrikeRect = null;
            textStyleApplyRect = null;
            textStyleClearRect = null;
            textStyleCloseRect = null;
            textStyleHexBox = null;
            textStyleStart = -1;
            textStyleEnd = -1;
            textStyleClearPending = false;
            draggingNodeTextSelection = false;
            blueprintDetailRect = null;
            blueprintGraphRect = null;
            dialogueSetCardRect = null;
            dialogueSetPanelTargetButton = null;
            fileFlyoutRect = null;
            selectFlyoutRect = null;
            dynamicTextHelp = "";
            // Search boxes are kept across rebuilds so their text and focus survive.
            for (String key : List.of("fileFlyoutSearch", "selectSearch", "nodeSearch")) {
                EditBox existing = boxes.get(key);
                if (existing != null) {
                    completeSearchBoxes.put(key, existing);
                }
            }
            boxes.clear();
            multilineBoxes.clear();
            commandCompletion.cancel();
            commandInputBox = null;
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewSelectedIndex = 0;
            commandPreviewRect = null;

            Layout l = layout();
            buildTopbar(l);

            // The Blueprint page has no sidebar, utility panel or section tabs, and its content is
            // not part of the page scroll.
            if (page == 6) {
                buildBlueprintPage(l.left + 20, l.top + 58, l.width - 40);
                // While the delete confirmation is open, the file, select and close overlays are
                // not built.
                if (deleteConfirmOpen) {
                    buildDeleteConfirmOverlay(l);
                    return;
                }
                buildFileFlyout(l);
                buildSelectFlyout(l);
                buildCloseConfirmOverlay(l);
                return;
            }
            buildSidebar(l);
            buildUtility(l);
            buildGlobalCompatibility(l);
            buildSectionTabs(l);
            labels.add(new Label(l.mainX + 12, contentOriginTop(l) + 4, pageTitle(page), 0xFFFFFF));

            // Everything the page adds from here on scrolls with the page.
            int labelStart = labels.size();
            int buttonStart = styledButtons.size();
            // The start indices mark what existed before buildPage. Only what buildPage adds is
            // copied into the scrollable lists.
            int childStart = children().size();
            buildPage(l);
            scrollableLabels.addAll(labels.subList(labelStart, labels.size()));
            scrollableButtons.addAll(styledButtons.subList(buttonStart, styledButtons.size()));
            List<? extends GuiEventListener> currentChildren = children();
            for (int i = childStart; i < currentChildren.size(); i++) {
                scrollableWidgets.add(currentChildren.get(i));
            }
            updatePageScrollLimit(l);
            if (deleteConfirmOpen) {
                buildDeleteConfirmOverlay(l);
                return;
            }
            buildFileFlyout(l);
            buildSelectFlyout(l);
            buildCloseConfirmOverlay(l);
        } finally {
            // This is in finally so the complete-flow lists are rebuilt after early returns and
            // after exceptions alike.
            buildCompleteDialogueFlow();
        }
    }

    private void buildTopbar(Layout l) {
        int y = 16;
        // Each action that leaves or rebuilds the screen first calls syncVisibleFields, so text
        // typed into open fields is written to the draft before the widgets are discarded.
        EditorNavigationButtons.add(this, this::addButton, this::syncVisibleFields);
        addButton(68, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.editors"), b -> {
            syncVisibleFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, draft));
        });
        addButton(94, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.create_new"), b -> EditorGuiScaleGuard.openEditorScreen(openCreateDialogue(entityId)));
        addButton(120, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.load"), b -> {
            syncVisibleFields();
            // The list request goes out before the rebuild. The import flyout opens now and fills
            // in when the listing arrives.
            jsonPipeline.requestList("dialogue_set");
            fileFlyoutMode = "import";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            selectFlyoutKey = "";
            selectFlyoutSearch = "";
            reopen(page);
        });
        // A protected set still shows Save, but disabled. Save As remains available.
        if (currentDialogueSaveProtected()) {
            addDisabledButton(146, y, 20, "Save");
        } else {
            addButton(146, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.save"), b -> quickSave());
        }
        addButton(172, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), b -> {
            syncVisibleFields();
            fileFlyoutMode = "export";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            selectFlyoutKey = "";
            reopen(page);
        });
        addButton(198, y, 20, DochiGameEditorText.translate("dochi.hud_maker.button.reset"),
                button -> resetDialogueDraft());
        int actionX = 228;
        // Apply UI is shown only with an entity id of 0 or more. It shifts the help button right
        // by 78.
        if (entityId >= 0) {
            addButton(actionX, y, 70,
                    DochiGameEditorText.translateOrFallback("dochi.editor.topbar.apply_ui", "Apply UI"),
                    button -> requestApplyUi());
            actionX += 78;
        }
        addButton(actionX, y, 20, "?", b -> {
            syncVisibleFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    /**
     * The root object is emptied and refilled in place, so the final draft and anything holding
     * its root keep the same object.
     */
    private void resetDialogueDraft() {
        syncVisibleFields();
        JsonObject root = draft.root();
        JsonObject defaults = DialogueDocument.defaults().root();
        // The keys are copied first because removing while iterating the live key set would throw
        // ConcurrentModificationException.
        for (String key : new ArrayList<>(root.keySet())) {
            root.remove(key);
        }
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            // Deep copies keep the draft from sharing JSON elements with the defaults tree. Null
            // values are stored as JsonNull.
            root.add(entry.getKey(), entry.getValue() == null ? com.google.gson.JsonNull.INSTANCE : entry.getValue().deepCopy());
        }
        page = 0;
        nodeListOffset = 0;
        nodeSearch = "";
        linkedNodeAnchor = "";
        nodeConditionIndex = 0;
        routeIndex = 0;
        routeConditionIndex = 0;
        choiceIndex = 0;
        choiceConditionIndex = 0;
        actionIndex = 0;
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        pageScroll = 0;
        choicesFolded = false;
        conditionsFolded = false;
        actionsFolded = false;
        closeConfirmOpen = false;
        showStatus("Dialogue draft reset to defaults.");
        // The rebuild records a new undo snapshot, so the reset itself can be undone.
        reopen(0);
    }

    @Override
    public void onClose() {
        // Closing goes through the close request unless a forced close is under way.
        if (!forceClosing) {
            requestClose();
            return;
        }
        // This is reached only on a forced close. Completion is cancelled and the editor lock is
        // released before the screen closes.
        commandCompletion.cancel();
        DochiGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    @Override
    public void removed() {
        // This runs when the screen is removed, however it closes, so the dropdown layer and
        // pending completions never outlive the screen.
        EditorDropdownLayer.close(this);
        commandCompletion.cancel();
        super.removed();
    }
}
