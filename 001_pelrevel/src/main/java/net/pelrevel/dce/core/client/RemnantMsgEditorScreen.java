/*
 * Client screen for editing a remnant message document: a message with rich-text style spans and a
 * GUI file reference, plus two condition lists and an action list, each shown on its own page. The
 * working copy lives in draftRoot; init() rebuilds every widget from it, and syncFields() copies
 * typed values back, so it runs before any change that rebuilds, switches page or saves. Loads,
 * saves and file lists go through a server JSON pipeline, and the receive callbacks match each
 * reply to the pending request before touching the draft, the undo history or the saved snapshot.
 * Drawing happens in a fixed editor coordinate space scaled to the window, and label layers send
 * page controls and popup controls (file overlays, the value picker, the style menu) to separate
 * drawing and hit-testing layers.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.components.events.GuiEventListener;
import com.google.gson.JsonArray;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import org.lwjgl.glfw.GLFW;
import java.util.Arrays;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.minecraft.client.gui.components.Button;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.remnant.RemnantMsgActionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgConditionPanel;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import net.pelrevel.dce.core.remnant.RemnantMsgJsonMapper;
import net.pelrevel.dce.core.remnant.RemnantMsgStorageAdapter;
import java.util.HashMap;
import net.pelrevel.dce.core.remnant.RemnantMsgDocumentService;
import net.pelrevel.dce.core.remnant.RemnantMsgEditorController;
import net.minecraft.client.gui.components.Renderable;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.network.chat.Component;
import net.pelrevel.dce.core.layout.EditorViewport;
import java.util.function.Consumer;

/**
 * Implements the receiver callbacks so the list, load and save replies from the pipeline created
 * in the constructor arrive here. All editing state is per instance: one draft document, the
 * loaded file name, the last saved snapshot that decides whether the top bar shows saved or
 * modified, and the open or closed state of each overlay, picker and menu.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
	/**
	 * Column geometry in editor coordinates, recomputed by remnantLayout() from the current editor
	 * size on every call; rightW is always zero there, so the main column runs all the way to
	 * rightX.
	 */
	private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}

	/**
	 * Position record for one single-line box. Its fields are mutable because the label-flow
	 * callback in prepareCompleteRemnant moves the box and writes the new place back here;
	 * drawFieldBackdrops and the command preview then read these values rather than the widget's
	 * own.
	 */
	private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
        EditBox box() { return this.box; }
        int x() { return this.x; }
        int y() { return this.y; }
        int width() { return this.width; }
        int height() { return this.height; }
	}

    /**
     * Maps a styled button to the role and selected state it is drawn with (choice, page tab,
     * checkbox). Buttons without an entry draw as plain actions, and the map is cleared on every
     * init together with the button list it refers to.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    /**
     * Reflective handle to the text model inside MultiLineEditBox, found by field type; when no
     * such field exists it is null and every reader then returns empty text, no lines and a zero
     * cursor.
     */
    private static final Field MULTILINE_TEXT_FIELD = findFieldByType(MultiLineEditBox.class, MultilineTextField.class);
    // The scroll offset is the only double field of MultiLineEditBox.
    private static final Field MULTILINE_SCROLL_AMOUNT = findFieldByType(MultiLineEditBox.class, double.class);

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * whose type equals fieldType or is a subtype of it, made accessible. If making it accessible
     * fails, the search ends with null at once instead of trying later fields; null is also
     * returned when no class in the chain has a match.
     */
    private static Field findFieldByType(Class<?> type, Class<?> fieldType) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == fieldType || fieldType.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        return field;
                    } catch (RuntimeException ignored) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pretty-printing Gson shared by undo snapshots, saved-state checks and the default GUI JSON;
     * snapshots are compared as plain strings, so they must all be produced by this same instance
     * to compare equal.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Page identifiers. The page field holds one of these; init, drawing, syncFields and the list
     * helpers dispatch on it, and any unrecognised value is treated as the message page.
     */
    private static final String PAGE_MESSAGE = "message";
    private static final String PAGE_USE_CONDITIONS = "use_conditions";
    private static final String PAGE_MESSAGE_CONDITIONS = "message_conditions";
    private static final String PAGE_MESSAGE_ACTIONS = "message_actions";
    /**
     * Options offered by the trigger dropdown on the actions page; the chosen one is stored under
     * messageTrigger and shown through a translation key built from it, falling back to the raw
     * value.
     */
    private static final String[] VIEW_TRIGGERS = {
            "every_view", "once_per_player"
    };
    /**
     * Message file requested when the screen opens, and saved on the server from the bundled
     * sample when the first message list reply does not contain it.
     */
    private static final String DEFAULT_REMNANT_MSG_FILE = "sample_message.json";
    private static final String DEFAULT_REMNANT_GUI_FILE = "default_remnant_msg_gui.json";

    /**
     * Matches a standalone run of 8 to 16 hex digits; cleanFtbQuestId keeps the first such run
     * from a raw quest id, uppercases it and zero-pads it to 16 digits.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    /**
     * Upper bound on the matches kept by filteredSelectValues for quest pickers; it is checked
     * right after each match is added, so the list stops at exactly this size.
     */
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    /**
     * Row cap for the select flyout list even when the panel would have room for more rows.
     */
    private static final int SELECT_VISIBLE_ROWS = 6;
    /**
     * Pixel pitch of the condition and action list rows; the visible row count is the list height
     * divided by this, and each hit row is 24 tall inside it.
     */
    private static final int EDIT_LIST_ROW_HEIGHT = 28;

    /**
     * Hit area in editor coordinates; contains delegates to inside(), so points on the right and
     * bottom edges also count.
     */
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    /**
     * One quest found through reflection; null id or title become empty strings so sorting and
     * comparisons never meet null.
     */
    private static final class FtbQuestEntry {
        final String id;
        final String title;
        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    /**
     * Entity id handed on to the editor selection screen opened from the top bar.
     */
    private final int entityId;
    /**
     * Sends list, load and save requests to the server; its replies come back through the
     * receiveServerJson methods of this class.
     */
    private final EditorJsonPipeline jsonPipeline;
    /**
     * A private copy of the given document, or an empty one for null, passed on when navigating to
     * other editor screens.
     */
    private final DialogueDocument document;
    /**
     * Message file names from the latest remnant_msg list reply, kept in reply order; selectedFile
     * indexes into this list.
     */
    private final List<String> files = new ArrayList<>();
    /**
     * GUI file names from the latest gui list reply, sorted ignoring case; selectedGuiFile indexes
     * into this list.
     */
    private final List<String> guiFiles = new ArrayList<>();
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * Snapshot of the page controls taken when a blocking overlay (GUI find, load or save as)
     * opens, so they can still be painted behind it; emptied again once no blocking overlay is
     * open.
     */
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    private boolean obscuredMessageBoxVisible;

    /**
     * Three label layers: baseLabels for the page itself, popupLabels for overlays and the select
     * flyout, styleLabels for the text style menu. activeLabels names the layer that captions and
     * field drawing are routed to at the moment, and drawing code switches it while painting
     * popups.
     */
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = this.baseLabels;
    /**
     * One list view per page key so each page keeps its own scroll and list state across rebuilds;
     * completeEdit is pointed at the one for the current page in prepareCompleteRemnant.
     */
    private final Map<String, EditorLabelList> completeEditPages = new LinkedHashMap<>();
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();
    /**
     * Widgets that belong to the popup layer in the current build, held by identity;
     * prepareCompleteRemnant refills it and drawing and click routing consult it.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Identity key that registers the text alignment button with baseLabels, since that button is
     * drawn by the alignment control rather than being a widget.
     */
    private final Object alignmentKey = new Object();
    /**
     * Counter that gives each caption drawn in a frame a distinct key; renderScreen resets it to
     * zero at the start of every frame.
     */
    private int completeCaptionSequence;
    private int completeMouseX;
    private int completeMouseY;
	/**
	 * Row index the edit list should scroll into view on its next draw, or -1 when nothing is
	 * pending; drawCompleteEditList consumes and resets it.
	 */
	private int completeEditReveal = -1;
    /**
     * False until the style menu's label layer has been reset for the current opening; opening and
     * closing the menu both set it back to false.
     */
    private boolean completeStyleReady;
    /**
     * Last laid-out bounds of the message box, updated by its layout callback and used to decide
     * whether a wheel event should scroll the box.
     */
    private EditorOwnerFormFlow.Rect messageRect;
    /**
     * Clickable rows for the edit list and the two file lists, rebuilt from the rows each list
     * actually drew so a click maps to the source index shown at that spot.
     */
    private final List<HitRow> editRows = new ArrayList<>();
    private final List<HitRow> loadRows = new ArrayList<>();
    private final List<HitRow> guiFindRows = new ArrayList<>();
    private final List<SelectRow> selectRows = new ArrayList<>();
    /**
     * Single-line boxes of the current build by key, in creation order. syncFields, rawFieldOr and
     * the resize focus logic read through these keys, and init clears the map before building
     * again.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();

    /**
     * The document being edited. Every widget value ends up here, and undo snapshots, previews and
     * saves all serialize this object.
     */
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private EditBox saveAsBox;
    private EditBox loadSearchBox;
    private EditBox guiFindSearchBox;
    private EditBox selectSearchBox;
    private EditBox commandInputBox;
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    /**
     * True while a message load is pending; the message page then shows a loading caption and
     * builds no fields.
     */
    private boolean awaitingInitialMessage;

    /**
     * Target of Save, base name for defaults, and the starting text of Save As.
     */
    private String loadedFile = DEFAULT_REMNANT_MSG_FILE;
    private String page = PAGE_MESSAGE;
    /**
     * Last status text shown along the bottom; an empty string hides the line.
     */
    private String status = "";
    /**
     * Key of the value being picked in the select flyout, such as condition.type; a blank key
     * means the flyout is closed, and most input routing checks this first.
     */
    private String selectFlyoutKey = "";
    private String selectFlyoutSearch = "";
    /**
     * Whether quest searches match by name or by id; cycled by the mode button in the quest
     * flyout.
     */
    private QuestCompatClientService.SearchMode ftbQuestSearchMode = QuestCompatClientService.SearchMode.NAME;
    private boolean loadOpen;
    private String loadSearch = "";
    private int loadScroll;
    private boolean loadScrollbarDragging;
    private int loadScrollbarGrabOffsetY;
    private boolean guiFindOpen;
    private String guiFindSearch = "";
    private int guiFindScroll;
    private boolean guiFindScrollbarDragging;
    private int guiFindScrollbarGrabOffsetY;
    /**
     * Index into guiFiles of the highlighted GUI in the finder overlay.
     */
    private int selectedGuiFile;
    /**
     * Path of the GUI file being validated after a finder choice; cleared when the reply arrives
     * or the finder closes.
     */
    private String requestedGuiPath = "";
    private boolean saveAsOpen;
    /**
     * Each default-file check runs once per screen, on the first list reply of its kind.
     */
    private boolean remnantMsgDefaultChecked;
    private boolean remnantGuiDefaultChecked;
    private int selectedFile;
    /**
     * Rules ticked in the list, held by element identity, so two rules with equal content stay
     * separately checkable.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Selected row per list page; kept inside the list by clampSelections and by the
     * selectedCondition and selectedAction getters.
     */
    private int selectedUseCondition;
    private int selectedMessageCondition;
    private int selectedMessageAction;
    /**
     * Scroll offset per list page, so switching pages keeps each list where it was.
     */
    private int useConditionScroll;
    private int messageConditionScroll;
    private int messageActionScroll;
    /**
     * Scrollbar geometry of the edit list from the last build; null on pages without a list.
     */
    private EditorListScrollbar.Geometry editListScrollbar;
    private boolean editListScrollbarDragging;
    private int editListScrollbarGrabOffsetY;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private int selectFlyoutScroll;
    /**
     * Highlighted suggestion in the command preview, kept inside the list by
     * updateCommandPreviewSelection.
     */
    private int commandPreviewSelectedIndex;
    /**
     * True when the listed suggestions are usage guides rather than insertable text; guides are
     * shown but Enter, Tab and clicks do not insert them.
     */
    private boolean commandPreviewGuideOnly;
    /**
     * Bounds of the laid-out select flyout, or null when there is none; also decides which widgets
     * join the popup layer.
     */
    private BlueprintRect selectFlyoutRect;
    private BlueprintRect commandPreviewRect;

    /**
     * Bounds of the open style menu; non-null means the menu is open and it then captures keys,
     * clicks and scrolling.
     */
    private BlueprintRect textStyleRect;
    private BlueprintRect textStylePaletteRect;

    /**
     * Per-action hit areas captured while the style menu draws; null until its first frame, so the
     * click handler checks each for null.
     */
    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;

    /**
     * Quest entries collected on first use and reused for the rest of this screen's life.
     */
    private FtbQuestEntry[] ftbQuestCache;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();

    /**
     * Query the current suggestions were computed for; null forces the next refresh to recompute.
     */
    private String commandPreviewQuery;
    /**
     * Character range of the message that the style menu acts on; -1 when no range is set.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * Draft colour channels for the style menu, each 0 to 255, starting at white.
     */
    private int textStyleR = 255;

    private int textStyleG = 255;
    private int textStyleB = 255;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    /**
     * Set by Clear; the next Apply then removes styles from the range instead of adding one.
     */
    private boolean textStyleClearPending;
    /**
     * True between a left press in the message box and its release; drag events are then forwarded
     * to the box to extend the selection.
     */
    private boolean draggingMessageTextSelection;

    /**
     * Undo and redo history of draft snapshots.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * Set while a snapshot is being restored so init does not record the restored state as a new
     * undo step.
     */
    private boolean restoringUndoSnapshot;
    /**
     * Tracks the one outstanding message load or save; while it is busy, keys and clicks are
     * swallowed and new loads and saves are refused.
     */
    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    /**
     * Tracks the one outstanding GUI load, used both for validating a picked GUI and for fetching
     * the GUI a preview needs.
     */
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    /**
     * When set, a successful GUI load opens the preview instead of making that GUI the draft's
     * choice.
     */
    private boolean pendingGuiPreview;
    /**
     * Snapshot of the draft as last loaded or saved; blank means never saved. savingSnapshot holds
     * the snapshot sent with a save in flight and becomes savedSnapshot only when that save
     * succeeds.
     */
    private String savedSnapshot = "";
    private String savingSnapshot = "";
    /**
     * Text kept in the Save As box across rebuilds; null until Save As first opens.
     */
    private String saveAsDraft;
    private String saveAsError = "";

    /**
     * Size seen by the previous init; -1 marks the first init, which is never treated as a resize.
     */
    private int previousWidth = -1;
    private int previousHeight = -1;

    public RemnantMsgEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, true);
    }

    /**
     * Both file lists are requested at once. When loadDefaultJson is true the default message is
     * also requested and the message page waits for it; the undo history starts from the defaults
     * draft and is reset again when the loaded file arrives.
     */
    RemnantMsgEditorScreen(int entityId, DialogueDocument document, boolean loadDefaultJson) {
        super(DochiGameEditorText.translatable("dochi.editor.name.remnant_msg"));
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.serverOnly(this);
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.jsonPipeline.requestList("remnant_msg");
        this.jsonPipeline.requestList("gui");
        if (loadDefaultJson) {
            awaitingInitialMessage = true;
            messageRequest.begin(jsonPipeline.requestLoad("remnant_msg", loadedFile), "load", loadedFile);
        }
        undoHistory.reset(currentUndoSnapshot());
    }

    @Override
    public void added() {
        super.added();
        EditorNavigation.arrived(this);
    }

    @Override
    protected void init() {
        // Only a size change after an earlier init counts; the focused box key is captured first
        // because clearWidgets below discards every box and the key is the only way to find its
        // replacement.
        boolean resized = previousWidth >= 0
                && (previousWidth != this.width || previousHeight != this.height);
        String focusKey = "";
        if (resized) for (Map.Entry<String, EditBox> entry : this.boxes.entrySet())
            if (isFocusedWidget(entry.getValue())) focusKey = entry.getKey();
        previousWidth = this.width;
        previousHeight = this.height;
        // Every rebuild records the current draft, so each change that ends in init becomes an
        // undo step; a restore skips this to keep the restored state from being pushed back onto
        // the history.
        if (!restoringUndoSnapshot) undoHistory.record(currentUndoSnapshot());
        boolean blockingRebuild = guiFindOpen || loadOpen || saveAsOpen;
        // The first rebuild that opens a blocking overlay keeps the page's controls for painting
        // behind it; later rebuilds while it stays open keep that snapshot, and any rebuild
        // without an overlay drops it.
        if (blockingRebuild && obscuredStyledButtons.isEmpty() && obscuredFieldStyles.isEmpty()) {
            obscuredStyledButtons.addAll(styledButtons);
            obscuredFieldStyles.addAll(fieldStyles);
            obscuredMessageBoxVisible = PAGE_MESSAGE.equals(page) && messageBox != null;
        } else if (!blockingRebuild) {
            obscuredStyledButtons.clear();
            obscuredFieldStyles.clear();
            obscuredMessageBoxVisible = false;
        }
        // Clears widgets, styled entries, row hits, boxes and per-build references, so no handler
        // or hit test still points at a widget from the previous build.
        this.clearWidgets();
        this.styledButtons.clear();
        formStyles.clear();
        this.fieldStyles.clear();
        this.textAlignmentControl.reset();
        this.editRows.clear();
        this.editListScrollbar = null;
        this.loadRows.clear();
        this.guiFindRows.clear();
        this.selectRows.clear();
        this.boxes.clear();
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewQuery = null;
        commandPreviewRect = null;
        selectFlyoutRect = null;
        selectSearchBox = null;
        loadSearchBox = null;
        guiFindSearchBox = null;
        commandInputBox = null;
        // Normalizing at the top of every build means the widgets always read the schema the
        // mapper produces.
        ensureModernSchema();
        // Leaving the message page closes the style menu and ends any text drag, since both act on
        // the message box that is no longer built.
        if (!PAGE_MESSAGE.equals(page)) {
            closeTextStyleMenu();
            draggingMessageTextSelection = false;
        }
        // An open overlay replaces the page: only its own widgets are built, layout runs, and
        // focus returns to the box that was focused before a resize.
        if (this.guiFindOpen) {
            addGuiFindOverlayWidgets();
            prepareCompleteRemnant();
            if (!focusKey.isBlank() && boxes.containsKey(focusKey)) invokeFocus(boxes.get(focusKey));
            return;
        }
        if (this.loadOpen) {
            addLoadOverlayWidgets();
            prepareCompleteRemnant();
            if (!focusKey.isBlank() && boxes.containsKey(focusKey)) invokeFocus(boxes.get(focusKey));
            return;
        }
        if (this.saveAsOpen) {
            addSaveAsOverlayWidgets();
            prepareCompleteRemnant();
            if (!focusKey.isBlank() && boxes.containsKey(focusKey)) invokeFocus(boxes.get(focusKey));
            return;
        }
        addTopbarWidgets();
        addPageButtons();
        RemnantLayout layout = remnantLayout();
        switch (this.page) {
            case PAGE_USE_CONDITIONS -> addConditionWidgets(layout, true);
            case PAGE_MESSAGE_CONDITIONS -> addConditionWidgets(layout, false);
            case PAGE_MESSAGE_ACTIONS -> addActionWidgets(layout);
            default -> addMessageWidgets(layout);
        }
        // The select flyout is built after the page so its widgets are added last and sit above
        // the page controls.
        if (!selectFlyoutKey.isBlank()) addSelectFlyoutWidgets();
        // Layout runs after all widgets exist so every field and button can be assigned to its
        // label layer.
        prepareCompleteRemnant();
        if (!focusKey.isBlank() && boxes.containsKey(focusKey)) invokeFocus(boxes.get(focusKey));
    }

    @Override
    public void removed() {
        // Drops the pending GUI request and preview so a late reply cannot open a preview after
        // leaving; the dropdown layer and command completion are shut as well.
        guiRequest.clear();
        pendingGuiPreview = false;
        EditorDropdownLayer.close(this);
        commandCompletion.cancel();
        super.removed();
    }

    @Override
    public void resize(Minecraft client, int width, int height) {
        String key = "";
        int cursor = -1;
        int anchor = -1;
        boolean messageFocused = messageBox != null && isFocusedWidget(messageBox);
        for (Map.Entry<String, EditBox> entry : boxes.entrySet()) {
            if (isFocusedWidget(entry.getValue())) {
                key = entry.getKey();
                try {
                    // Cursor and highlight position are read by reflection, each looked up under
                    // either of the two names given; a failed lookup leaves them at -1.
                    cursor = (int) findMethodInHierarchy(entry.getValue().getClass(), "m_94207_", "getCursorPosition").invoke(entry.getValue());
                    anchor = findFieldInHierarchy(entry.getValue().getClass(), "f_94102_", "highlightPos").getInt(entry.getValue());
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        if (messageFocused) {
            MultilineTextField field = multilineTextField(messageBox);
            cursor = multilineTextCursor(field);
            Object selection = multilineTextSelection(field);
            int start = stringViewBegin(selection);
            int end = stringViewEnd(selection);
            anchor = cursor == start ? end : start;
        }
        super.resize(client, width, height);
        if (key.isBlank() == false && boxes.containsKey(key)) {
            EditBox box = boxes.get(key);
            invokeFocus(box);
            try {
                // Each set call is skipped on reflection failure; a -1 left by a failed read is
                // passed on unchanged.
                findMethodInHierarchy(box.getClass(), "m_94196_", "setCursorPosition", int.class).invoke(box, cursor);
                findMethodInHierarchy(box.getClass(), "m_94208_", "setHighlightPos", int.class).invoke(box, anchor);
            } catch (ReflectiveOperationException ignored) {
            }
        } else if (messageFocused && messageBox != null) {
            invokeFocus(messageBox);
            MultilineTextField field = multilineTextField(messageBox);
            // The cursor is first placed at the anchor, then moved to the old cursor with
            // selecting on, which rebuilds the selection in its original direction.
            setMultilineCursor(field, Math.max(0, anchor));
            field.setSelecting(true);
            field.seekCursor(Whence.ABSOLUTE, Math.max(0, cursor));
            field.setSelecting(false);
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // All drawing goes through renderScaled, which works in editor coordinates.
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open dropdown gets the click first with the raw screen coordinates; everything else
        // goes through handleMouseClicked.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Wheel events go to the topmost consumer: dropdown, alignment flyout, style menu, label
        // viewports, overlays, select flyout, command preview, edit list, message box, then the
        // base layer. While the style menu, an overlay or the flyout is open the wheel is consumed
        // even when nothing scrolls.
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        if (textAlignmentControl.wheelFlyout(x, y, delta)) return true;
        if (textStyleRect != null) {
            styleLabels.wheel(x, y, delta);
            return true;
        }
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) return true;
        if (guiFindOpen) {
            completeGui.wheel(x, y, delta);
            return true;
        }
        if (loadOpen) {
            completeLoad.wheel(x, y, delta);
            return true;
        }
        if (saveAsOpen) return true;
        if (!selectFlyoutKey.isBlank()) {
            if (popupLabels.allows("select-list", x, y) && completeSelect.wheel(x, y, delta)) return true;
            popupLabels.wheel(x, y, delta);
            return true;
        }
        if (commandPreviewRect != null && commandPreviewRect.contains(x, y)) {
            completeCommand.wheel(x, y, delta);
            return true;
        }
        if (hasEditableListPage() && baseLabels.allows("edit-list", x, y)
                && completeEdit.wheel(x, y, delta)) return true;
        // The message box only scrolls when the pointer is inside its last laid-out rect and the
        // base layer does not clip it at that point.
        if (messageBox != null && messageRect != null && messageRect.contains(x, y)
                && baseLabels.allows(messageBox, x, y)) return scrollCompleteMessage(x, y, delta);
        return baseLabels.wheel(x, y, delta);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are offered in layered order; the message box scrollbar comes first so dragging
        // its thumb never extends a text selection.
        if (messageBox != null && EditorMultilineScrollbar.dragged(messageBox, toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        if (textAlignmentControl.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
        double completeX = toEditorMouse(mouseX);
        double completeY = toEditorMouse(mouseY);
        // The first list that owns the drag, for example through its scrollbar, stops the search.
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) {
            if (list.mouseDragged(completeX, completeY, button)) return true;
        }
        if (styleLabels.drag(completeX, completeY, button) || popupLabels.drag(completeX, completeY, button)
                || baseLabels.drag(completeX, completeY, button)) return true;
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // With the alignment flyout open the drag is swallowed after the flyout itself declined
        // it.
        if (textAlignmentControl.isOpen()) return true;
        // Dragging inside the palette keeps updating the draft colour while the left button is
        // held.
        if (textStyleRect != null && button == 0 && updateTextStylePaletteFromMouse(editorMouseX, editorMouseY)) return true;
        if (loadScrollbarDragging && button == 0) {
            updateLoadScrollFromMouse(editorMouseY);
            return true;
        }
        if (guiFindScrollbarDragging && button == 0) {
            updateGuiFindScrollFromMouse(editorMouseY);
            return true;
        }
        if (editListScrollbarDragging && button == 0) {
            updateEditListScrollFromMouse(editorMouseY);
            return true;
        }
        // Drag deltas arrive in screen pixels and are divided by the render scale before reaching
        // the box; the draft is synced afterwards so style ranges follow any change in the text.
        if (draggingMessageTextSelection && messageBox != null) {
            boolean handled = invokeMouseDragged(
                    messageBox, editorMouseX, editorMouseY, button, dragX / renderScale(), dragY / renderScale());
            syncMessageBoxText();
            return handled || isFocusedWidget(messageBox);
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (messageBox != null && EditorMultilineScrollbar.released(messageBox, button)) return true;
        if (textAlignmentControl.releaseFlyout(button)) return true;
        // Every label layer and list is told about the release, using the non-short-circuit
        // operator so each clears its own drag state even after an earlier one handled it.
        boolean completeUsed = GuiComponentLabelViewport.released(this, button) | styleLabels.release(button) | popupLabels.release(button)
                | baseLabels.release(button);
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) completeUsed |= list.mouseReleased(button);
        if (completeUsed) return true;
        if (EditorDropdownLayer.release(this)) return true;
        double editorMouseX = toEditorMouse(mouseX), editorMouseY = toEditorMouse(mouseY);
        if (textAlignmentControl.isOpen()) return true;
        // Ending a scrollbar drag consumes the release; the edit list drag also resets its grab
        // offset.
        if(loadScrollbarDragging&&button==0){loadScrollbarDragging=false;return true;}
        if(guiFindScrollbarDragging&&button==0){guiFindScrollbarDragging=false;return true;}
        if(editListScrollbarDragging&&button==0){editListScrollbarDragging=false;editListScrollbarGrabOffsetY=0;return true;}
        // Ending a text drag syncs the text and passes the release to the box; the flag is cleared
        // on every path that reaches here.
        if(draggingMessageTextSelection&&messageBox!=null){draggingMessageTextSelection=false;syncMessageBoxText();return invokeMouseReleased(messageBox,editorMouseX,editorMouseY,button)||isFocusedWidget(messageBox);}        draggingMessageTextSelection=false;
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a message load or save is pending every key is swallowed. The style menu then
        // takes all keys and only reacts to Escape, which closes it.
        if (messageRequest.busy()) return true;
        if(textStyleRect!=null){if(keyCode==GLFW.GLFW_KEY_ESCAPE)closeTextStyleMenu();return true;}
        // This branch covers the page itself and the GUI find overlay; the load and save-as
        // overlays and the select flyout fall to the branch further down.
        if(!loadOpen&&!saveAsOpen&&selectFlyoutKey.isBlank()){
            // List copy and paste only run on a list page with no overlay, flyout, style menu or
            // alignment flyout open.
            if(!loadOpen&&!guiFindOpen&&!saveAsOpen&&selectFlyoutKey.isBlank()&&textStyleRect==null&&!textAlignmentControl.isOpen()&&handleListClipboard(keyCode,modifiers))return true;
            if(EditorDropdownLayer.key(this,keyCode))return true;
            if(textAlignmentControl.isOpen()){if(keyCode==GLFW.GLFW_KEY_ESCAPE)textAlignmentControl.close();return true;}
            if(guiFindOpen){
                if(keyCode==GLFW.GLFW_KEY_ESCAPE){closeGuiFind();return true;}
                boolean handled=super.keyPressed(keyCode, scanCode, modifiers);
                // After a handled key the find search is re-read from its box and the list is
                // scrolled back to the top.
                if(handled){guiFindSearch=rawFieldOr("guiFindSearch",guiFindSearch);guiFindScroll=0;}
                return handled;
            }
            // Undo, redo and save shortcuts are tried before Escape and before the focused widget
            // sees the key.
            if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
            if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
            if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
            if(keyCode==GLFW.GLFW_KEY_ESCAPE){
                if(!selectFlyoutKey.isBlank()){
                    closeSelectFlyout();
                    init();
                    return true;
                }
                if(loadOpen||saveAsOpen){
                    loadOpen=false;
                    saveAsOpen=false;
                    init();
                    return true;
                }
            }
            // With the command box focused, arrow, Enter and Tab keys drive the suggestion list
            // before the box sees them.
            if (handleCommandPreviewKey(keyCode)) return true;
            // Quest searches apply only when Enter is pressed in the search box; other flyouts
            // filter on every change.
            if((keyCode==GLFW.GLFW_KEY_ENTER||keyCode==GLFW.GLFW_KEY_KP_ENTER)&&isFtbQuestSelectKey(selectFlyoutKey)&&selectSearchBox!=null&&isFocusedWidget(selectSearchBox)){
                commitSelectSearch();
                return true;
            }
            boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
            // A handled key may have changed the message box, so its text and style ranges are
            // synced.
            if(handled&&messageBox!=null) syncMessageBoxText();
            if(handled){
                if(loadOpen){loadSearch=rawFieldOr("loadSearch",loadSearch);loadScroll=0;}
                if(guiFindOpen){guiFindSearch=rawFieldOr("guiFindSearch",guiFindSearch);guiFindScroll=0;}
                // Search filters and command suggestions refresh after any handled key since it
                // may have changed their boxes.
                refreshSelectSearch();
                refreshCommandPreviewSuggestions();
            }
            return handled;
        }
        // Escape closes whichever of load, save as or flyout is open and rebuilds.
        if(keyCode==GLFW.GLFW_KEY_ESCAPE){loadOpen=false;saveAsOpen=false;closeSelectFlyout();init();return true;}
        if((keyCode==GLFW.GLFW_KEY_ENTER||keyCode==GLFW.GLFW_KEY_KP_ENTER)&&!loadOpen&&!saveAsOpen&&isFtbQuestSelectKey(selectFlyoutKey)&&selectSearchBox!=null){commitSelectSearch();return true;}
        // Keys go straight to the input box of the open popup instead of through focus; the
        // flyout's search box is used when neither overlay is open.
        EditBox input=loadOpen?loadSearchBox:saveAsOpen?saveAsBox:selectSearchBox;
        boolean handled=input!=null&&input.keyPressed(keyCode,scanCode,modifiers);
        loadSearch=rawFieldOr("loadSearch",loadSearch);
        refreshSelectSearch();
        // S, Z and Y are reported as handled even when the input box ignored them.
        return handled||keyCode==GLFW.GLFW_KEY_S||keyCode==GLFW.GLFW_KEY_Z||keyCode==GLFW.GLFW_KEY_Y;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Without an overlay or flyout, characters go to the children, focused one first. With a
        // popup open they go only to its input box, and the character always counts as handled.
        if (!loadOpen&&!saveAsOpen&&!guiFindOpen&&selectFlyoutKey.isBlank()) {
            if (messageRequest.busy() || textStyleRect!=null) return true;
            if (EditorDropdownLayer.character(this)) return true;
            if(textAlignmentControl.isOpen()) return true;
            boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
            if(handled&&messageBox!=null) syncMessageBoxText();
            if(handled){
                if(loadOpen){loadSearch=rawFieldOr("loadSearch",loadSearch);loadScroll=0;}
                refreshSelectSearch();
                refreshCommandPreviewSuggestions();
            }
            return handled;
        }
        EditBox input=loadOpen?loadSearchBox:saveAsOpen?saveAsBox:guiFindOpen?guiFindSearchBox:selectSearchBox;
        if(input!=null)invokeCharTyped(input,codePoint,modifiers);
        loadSearch=rawFieldOr("loadSearch",loadSearch);
        guiFindSearch=rawFieldOr("guiFindSearch",guiFindSearch);
        refreshSelectSearch();
        return true;
    }

    /**
     * Clicks arrive in screen coordinates and are converted once; layers are tried from the
     * topmost down and the first to handle the click wins. A pending load or save swallows every
     * click.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (messageRequest.busy()) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        if(textAlignmentControl.isOpen()) return textAlignmentControl.clickFlyout(editorMouseX,editorMouseY,button);
        if(guiFindOpen&&completeGui.mouseClicked(editorMouseX,editorMouseY,button))return true;
        if (loadOpen&&completeLoad.mouseClicked(editorMouseX,editorMouseY,button)) return true;
        // With the flyout open, its list and popup labels see the click before anything beneath
        // it.
        if(!selectFlyoutKey.isBlank()&&(completeSelect.mouseClicked(editorMouseX,editorMouseY,button)||popupLabels.click(editorMouseX,editorMouseY,button)))return true;
        if (selectFlyoutKey.isBlank()&&!loadOpen&&!guiFindOpen&&!saveAsOpen&&baseLabels.click(editorMouseX,editorMouseY,button)) return true;
        if(guiFindOpen){
            if(button==0){
                guiFindSearch=rawFieldOr("guiFindSearch",guiFindSearch);
                EditorJsonViewer.layout(editorWidth(),editorHeight());
                // A click on a file row only selects it; loading or choosing happens through the
                // footer button.
                for(HitRow row:guiFindRows)if(row.contains(editorMouseX,editorMouseY)){
                    selectedGuiFile=row.index();
                    init();
                    return true;
                }
            }
            return handleChildOrStyledClick(editorMouseX,editorMouseY,button);
        }
        if(handleTextStyleMenuClick(editorMouseX,editorMouseY,button)) return true;
        if(loadOpen){
            if(button==0){
                loadSearch=rawFieldOr("loadSearch",loadSearch);
                EditorJsonViewer.layout(editorWidth(),editorHeight());
                for(HitRow row:loadRows)if(row.contains(editorMouseX,editorMouseY)){
                    selectedFile=row.index();
                    init();
                    return true;
                }
            }
            return handleChildOrStyledClick(editorMouseX,editorMouseY,button);
        }
        if(saveAsOpen) return handleChildOrStyledClick(editorMouseX,editorMouseY,button);
        // Opening the alignment flyout from its button also closes the style menu.
        if(baseLabels.allows(alignmentKey,editorMouseX,editorMouseY)&&textAlignmentControl.clickButton(editorMouseX,editorMouseY,button,editorWidth(),editorHeight())){closeTextStyleMenu();return true;}
        // A right-click in the message box opens the style menu when text is selected; a
        // left-click starts a selection drag.
        if(button==1&&baseLabels.allows(messageBox,editorMouseX, editorMouseY)&&openMessageTextStyleMenu(editorMouseX,editorMouseY))return true;
        if(button==0&&baseLabels.allows(messageBox,editorMouseX, editorMouseY)&&beginMessageTextSelectionDrag(mouseX,mouseY,editorMouseX,editorMouseY))return true;
        // While the flyout is open every click is consumed; a click outside it closes the flyout.
        if(!selectFlyoutKey.isBlank()){
            if(handleSelectFlyoutClick(editorMouseX,editorMouseY,button))return true;
            handleChildOrStyledClick(editorMouseX,editorMouseY,button);
            return true;
        }
        if(handleCommandPreviewClick(editorMouseX,editorMouseY,button)) return true;
        if(selectFlyoutKey.isBlank()&&baseLabels.allows("edit-list",editorMouseX,editorMouseY)&&completeEdit.mouseClicked(editorMouseX,editorMouseY,button)) return true;
        if(button==0)for(HitRow row:editRows)if(selectFlyoutKey.isBlank()&&baseLabels.allows("edit-list",editorMouseX,editorMouseY)&&row.contains(editorMouseX,editorMouseY)){
            // Syncing first keeps edits in the detail boxes before the selection or checked set
            // changes.
            syncFields();
            // the left edge of a row is its check box; the rest selects the row
            if(editorMouseX<row.x()+24){
                // The check box toggles the element: add returns false when it was already
                // checked, and it is then removed.
                JsonElement value=editingRules().get(row.index());
                if(!checkedRules.add(value))checkedRules.remove(value);
            }else selectEditRow(row.index());
            init();
            return true;
        }
        if(handleChildOrStyledClick(editorMouseX,editorMouseY,button))return true;
        // Left-clicks that hit nothing are still consumed; other buttons fall through to the
        // caller.
        return button==0;
    }

    /**
     * Offers the click to child widgets that the label layer shows at that point; with the flyout
     * open only popup widgets qualify. A widget that takes it gets focus and is revealed if still
     * a child, since its handler may have rebuilt the screen; otherwise the styled button under
     * the pointer is pressed.
     */
    private boolean handleChildOrStyledClick(double mouseX, double mouseY, int button) {
        for (GuiEventListener listener:children()) if (((!selectFlyoutKey.isBlank())==popupNativeKeys.contains(listener)||selectFlyoutKey.isBlank())&&nativeLabels(listener).allows(listener,mouseX,mouseY)&&invokeMouseClicked(listener,mouseX,mouseY,button)) {
            if(children().contains(listener)){invokeFocus(listener);nativeLabels(listener).reveal(listener);}
            return true;
        }
        return invokeStyledButtonAt(mouseX,mouseY,button);
    }

    /**
     * Top bar buttons sit at y 16, above the 50-pixel line that prepareCompleteRemnant leaves out
     * of label flow. Requested x positions run 68, 94, 120, 146, 172 and 198, then 228 for the
     * world list and 360 for preview; help sits at 322 between them.
     */
    private void addTopbarWidgets() {
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        int left=68,top=16,w=20;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.editors"),b->{
            syncFields();
            // Leaving for another screen first copies edits into the draft.
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId,document));
        });left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.create_new"),b->createNew());left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.load"),b->openLoad());left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.save"),b->save());left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.save_as"),b->openSaveAs());left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.reset"),b->resetDraft());left+=30;
        // The world list reply opens its own screen, which is given this screen as the parent to
        // return to.
        addButton(left,top,86,DochiGameEditorText.translate("dochi.editor.ui.world_list_453e7b"),b->{syncFields();RemnantMsgWorldListScreen.rememberParent(this);RemnantMsgNetwork.requestWorldList();});left += 132;
        addButton(left, top, 90, remnantText("preview"), b -> openPreview());
        addButton(322, top, 20, "?", b -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    /**
     * Previewing needs the GUI JSON, so this requests the draft's GUI file and sets
     * pendingGuiPreview; the load result handler then opens the preview. Nothing happens while
     * either request is already in flight.
     */
    private void openPreview() {
        if (messageRequest.busy() || guiRequest.busy()) return;
        syncFields();
        pendingGuiPreview = true;
        String gui = string("gui", "default_remnant_msg_gui.json");
        guiRequest.begin(jsonPipeline.requestLoad("gui", gui), "load", gui);
    }

    /**
     * Page tabs start 36 below the layout top in the left column, inset 16 on each side and 28
     * apart; with the default layout they sit at x 40, 152 wide, from y 98.
     */
    private void addPageButtons() {
        RemnantLayout layout=remnantLayout();
        int buttonX=layout.leftX+16,buttonY=layout.top+36,buttonW=layout.leftW-32;
        addPage(buttonX,buttonY,buttonW,DochiGameEditorText.translate("dochi.editor.labels.message_68f414"),"message".equals(page),b->switchPage("message"));buttonY+=28;
        addPage(buttonX,buttonY,buttonW,DochiGameEditorText.translate("dochi.editor.labels.interact_conditions_a40bbe"),"use_conditions".equals(page),b->switchPage("use_conditions"));buttonY+=28;
        addPage(buttonX,buttonY,buttonW,DochiGameEditorText.translate("dochi.editor.labels.view_conditions_88a786"),"message_conditions".equals(page),b->switchPage("message_conditions"));buttonY+=28;
        addPage(buttonX,buttonY,buttonW,DochiGameEditorText.translate("dochi.editor.labels.view_actions_982064"),"message_actions".equals(page),b->switchPage("message_actions"));
    }       private boolean handleListClipboard(int key,int modifiers){boolean action="message_actions".equals(page),use="use_conditions".equals(page);if("message".equals(page)||!EditorListClipboard.shortcut(this,key,modifiers))return false;syncFields();JsonArray values=array(action?"messageActions":use?"useConditions":"messageConditions");int active=action?selectedMessageAction:use?selectedUseCondition:selectedMessageCondition;String type=action?"remnant.actions":"drm.conditions";if(key==GLFW.GLFW_KEY_C)EditorListClipboard.copy(type,EditorListClipboard.targets(values,checkedRules,active));else{EditorListClipboard.append(values,EditorListClipboard.read(type),checkedRules);init();}return true;}

    /**
     * Builds the enable switch, name and GUI boxes, GUI find button and message box; nothing is
     * built while the first load is pending. With a main column 716 wide, fieldW is 574 and the
     * GUI box is capped at 360.
     */
    private void addMessageWidgets(RemnantLayout l) {
        if (awaitingInitialMessage) return;
        int fieldX=l.mainX+112,fieldW=Math.max(140,l.mainW-142),y=l.top;
        String enableLabel=DochiGameEditorText.translate("dochi.editor.labels.enable_20063a");
        // The switch syncs, then flips the stored flag; a missing flag counts as enabled.
        addSwitch(fieldX,y+14,font.width(enableLabel)+44,enableLabel,bool("enabled",true),b->{syncFields();putBool("enabled",!bool("enabled",true));init();});
        addBox("name",fieldX,y+52,Math.min(280,fieldW),string("name","Remnant Message"),160);
        int guiFindW=24,guiW=Math.min(360,Math.max(72,fieldW-guiFindW-8));addBox("gui",fieldX,y+84,guiW,string("gui","default_remnant_msg_gui.json"),160);addButton(fieldX+guiW+8,y+84,guiFindW,EditorControlStyle.findLabel(translated("screen.dochi_rpg_maker.remnant.picker.find","Find")),b->openGuiFind());
        // With the layout top at 62 the box starts at 200; with bottom at 496 it is 266 tall, and
        // never less than 116.
        int labelY=y+122,boxY=labelY+16,boxH=Math.max(116,l.bottom-boxY-30);
        messageBox = new EditorMultilineField(font, fieldX, boxY, Math.max(120, fieldW), boxH, DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.editor.labels.message_68f414")),DochiGameEditorText.literal(""));
        setMultilineMaxLength(messageBox, 4096);
        setMultilineValue(messageBox, string("message", ""));
        // The listener reads the old text from the draft before overwriting it, so the style
        // ranges can be shifted to follow the edit.
        setMultilineValueListener(messageBox, value -> {
            String before=string("message",""),after=value==null?"":value;
            adjustMessageStylesForEdit(draftRoot,before,after);
            putString("message",after);
        });
        addRenderableWidget(messageBox);
        // The alignment button sits over the message box's right edge; a choice writes the
        // alignment into the draft, sets the status and rebuilds.
        textAlignmentControl.register(TextBoxAlignment.key("message"), translated("dochi.text_alignment.field.remnant_message", DochiGameEditorText.translate("dochi.editor.labels.message_68f414")), TextBoxAlignment.from(draftRoot, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT), fieldX + fieldW - EditorTextAlignmentControl.buttonWidth(), boxY - EditorTextAlignmentControl.buttonHeight(), next -> { syncFields(); TextBoxAlignment.put(draftRoot, TextBoxAlignment.key("message"), next); status = translated("dochi.text_alignment.changed", "Text alignment updated."); init(); });}

    /**
     * Builds the shared controls of both condition pages, chosen by useConditions: enable switch,
     * and/or mode dropdown, add and delete buttons, the select-all check, the visible list rows,
     * and the detail editor for the selected condition. Keys differ only in their use or message
     * prefix.
     */
    private void addConditionWidgets(RemnantLayout layout, boolean useConditions) {
        int x = layout.mainX();
        int y = layout.top();
        String enabledKey = useConditions ? "useConditionsEnabled" : "messageConditionsEnabled";
        String modeKey = useConditions ? "useConditionMode" : "messageConditionMode";
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        // Selections are clamped before anything reads them for this build.
        clampSelections();
        addSwitch(x + 204, y + 42, 104,
                DochiGameEditorText.translate("dochi.editor.labels.enable_20063a"),
                bool(enabledKey, false), button -> {
                    syncFields();
                    putBool(enabledKey, !bool(enabledKey, false));
                    init();
                });
        addChoice(x + 316, y + 42, 100, modeLabel(string(modeKey, "and")), button -> {
                    syncFields();
                    EditorDropdownLayer.open(this, font, button,
                            Arrays.stream(new String[]{"and", "or"})
                                    .map(id -> new EditorInlineDropdown.Option(id, modeLabel(id)))
                                    .toList(),
                            string(modeKey, "and"), editorWidth(), editorHeight(), renderScale(), id -> {
                                putString(modeKey, id);
                                init();
                            });
                });
        // A new condition is appended, selected, and scrolled into view on the next draw.
        addButton(x + 16, y + 42, 64, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncFields();
            JsonArray liveConditions = array(arrayKey);
            liveConditions.add(defaultCondition());
            setConditionIndex(useConditions, liveConditions.size() - 1);
            ensureEditSelectionVisible(liveConditions.size(), liveConditions.size() - 1);
            status = remnantText("condition_added");
            init();
        });
        Button deleteRules = addButton(x + 88, y + 42, 64,
                DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
                    syncFields();
                    deleteSelectedCondition(useConditions);
                    init();
                });
        // Delete acts on checked rules only, so it is enabled only when at least one element of
        // this list is checked.
        deleteRules.active = conditions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, conditions);
        rebuildEditRows(layout, conditions.size());

        JsonObject selected = selectedCondition(useConditions);
        if (selected == null) {
            return;
        }
        int detailX = x + 204;
        int fieldX = detailX + 86;
        // Detail fields start 290 right of the column; their width is the space left minus 20,
        // kept between 110 and 360. For a 716 column that is 406, capped to 360.
        int fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addConditionDetailWidgets(selected, fieldX, y + 90, fieldW, useConditions);
    }

    /**
     * Same layout as the condition pages for the action list, with a trigger dropdown in place of
     * the and/or mode.
     */
    private void addActionWidgets(RemnantLayout layout) {
        int x = layout.mainX();
        int y = layout.top();
        JsonArray actions = array("messageActions");
        clampSelections();
        addSwitch(x + 204, y + 42, 112,
                DochiGameEditorText.translate("dochi.editor.labels.enable_20063a"),
                bool("messageActionsEnabled", false), button -> {
                    syncFields();
                    putBool("messageActionsEnabled", !bool("messageActionsEnabled", false));
                    init();
                });
        addChoice(x + 324, y + 42, 160, triggerLabel(), button -> {
                    syncFields();
                    EditorDropdownLayer.open(this, font, button,
                            Arrays.stream(VIEW_TRIGGERS)
                                    .map(id -> new EditorInlineDropdown.Option(id, triggerLabel(id)))
                                    .toList(),
                            string("messageTrigger", "every_view"), editorWidth(), editorHeight(), renderScale(), id -> {
                                putString("messageTrigger", id);
                                init();
                            });
                });
        addButton(x + 16, y + 42, 64, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncFields();
            JsonArray liveActions = array("messageActions");
            liveActions.add(defaultAction());
            selectedMessageAction = liveActions.size() - 1;
            ensureEditSelectionVisible(liveActions.size(), selectedMessageAction);
            status = remnantText("action_added");
            init();
        });
        Button deleteRules = addButton(x + 88, y + 42, 64,
                DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
                    syncFields();
                    JsonArray liveActions = array("messageActions");
                    if (liveActions.size() > 0) {
                        deleteCheckedRules(liveActions);
                        // After deletion the selection is clamped to the shorter list, or 0 when
                        // it is empty.
                        selectedMessageAction = clamp(selectedMessageAction, 0, Math.max(0, liveActions.size() - 1));
                        clampEditListScroll(liveActions.size());
                        status = remnantText("action_deleted");
                    }
                    init();
                });
        deleteRules.active = actions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, actions);
        rebuildEditRows(layout, actions.size());

        JsonObject selected = selectedAction();
        if (selected == null) {
            return;
        }
        int detailX = x + 204;
        int fieldX = detailX + 86;
        int fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addActionDetailWidgets(selected, fieldX, y + 90, fieldW);
    }

    /**
     * Lays out type and op selectors, then type-specific fields in 32-pixel rows below.
     * Stored-data conditions come first, then any type with a registered target picker, then the
     * fixed types; the first match builds its fields and ends.
     */
    private void addConditionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW, boolean useConditions) {
        String type = conditionType(selected);
        addSelectButton("condition.type", fieldX, y, Math.min(180, fieldW),
                DochiGameEditorText.translate("screen.dochi.condition_editor.type"), type);
        addSelectButton("condition.op", fieldX, y + 32, Math.min(180, fieldW),
                DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), conditionOp(selected));
        int rowY = y + 64;
        if ("cnpc_stored_data".equals(type)) {
            addSelectButton("condition.scope", fieldX, rowY, Math.min(180, fieldW),
                    translated("screen.dochi.condition.scope", "Scope"),
                    DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")));
            addBox("condition.key", fieldX, rowY + 32, fieldW, string(selected, "key", ""), 256);
            // The value type and value rows only appear when the chosen op needs a value.
            if (DialogueConditionPanel.needsValue(type, conditionOp(selected))) {
                addSelectButton("condition.valueType", fieldX, rowY + 64, Math.min(180, fieldW),
                        translated("screen.dochi.condition.value_type", "Value Type"),
                        DialogueConditionPanel.normalizeValueType(string(selected, "valueType", "auto")));
                addBox("condition.value", fieldX, rowY + 96, fieldW, string(selected, "value", ""), 256);
            }
            return;
        }
        if (ConditionTargetPickerRegistry.has(type)) {
            addBox("condition.key", fieldX, rowY, Math.max(80, fieldW - 32), string(selected, "key", ""), 160);
            addPickerButton("condition.key", fieldX + fieldW - 24, rowY, 24,
                    EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi.condition_editor.find")));
            if (DialogueConditionPanel.needsValue(type, conditionOp(selected))) {
                addBox("condition.value", fieldX, rowY + 32, Math.min(100, fieldW),
                        string(selected, "value", "0"), 32);
            }
            return;
        }
        switch (type) {
            case "item" -> {
                // Box, 8-pixel gap and 68-pixel picker fill the width: at 360 the box is 284 wide
                // and the picker starts 292 in.
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.key", fieldX, rowY, boxW,
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addPickerButton("condition.key", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "tag" -> {
                addBox("condition.key", fieldX, rowY, Math.min(240, fieldW),
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, Math.min(100, fieldW),
                        string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.faction", fieldX, rowY, boxW,
                        firstNonBlank(string(selected, "faction", ""), string(selected, "key", "")), 128);
                addPickerButton("condition.faction", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", string(selected, "amount", "0")), 96);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.advancement", fieldX, rowY, boxW,
                        firstNonBlank(string(selected, "advancement", ""), string(selected, "key", "")), 160);
                addPickerButton("condition.advancement", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
            }
            case "ftb", "ftb_task" -> {
                // ftb_task adds a 60-wide task box after the find button. At width 360 the quest
                // box is 360 - 58 - 60 - 16 = 226, find starts at 234 and the task box at 300,
                // ending at 360.
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("condition.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("condition.quest", fieldX + boxW + 8, rowY, findW,
                        EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type)) {
                    addBox("condition.task", fieldX + boxW + findW + 16, rowY, taskW,
                            string(selected, "task", "0"), 32);
                }
            }
            default -> {
                addBox("condition.key", fieldX, rowY, fieldW,
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", defaultConditionValue(selected)), 160);
            }
        }
    }

    /**
     * Same structure for actions: type and op selectors, then fields for the action type, with the
     * command box also wired to the suggestion preview.
     */
    private void addActionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW) {
        String type = actionType(selected);
        addSelectButton("action.type", fieldX, y, Math.min(180, fieldW),
                DochiGameEditorText.translate("screen.dochi.condition_editor.type"), type);
        addSelectButton("action.op", fieldX, y + 32, Math.min(180, fieldW),
                DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), actionOp(selected));
        int rowY = y + 64;
        switch (type) {
            case "command" -> {
                // Command text may be stored under command or under value, so both are consulted.
                EditBox box = addBox("action.value", fieldX, rowY, fieldW,
                        firstNonBlank(string(selected, "command", ""), string(selected, "value", "")), 512);
                attachCommandPreview(box);
            }
            case "item" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.itemId", fieldX, rowY, boxW, string(selected, "itemId", ""), 160);
                addPickerButton("action.itemId", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("action.count", fieldX, rowY + 32, fieldW, string(selected, "count", "1"), 32);
            }
            case "tag" -> addBox("action.key", fieldX, rowY, fieldW, string(selected, "key", ""), 160);
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.faction", fieldX, rowY, boxW, string(selected, "faction", ""), 128);
                addPickerButton("action.faction", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
                addBox("action.amount", fieldX, rowY + 32, fieldW, string(selected, "amount", "0"), 48);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.advancement", fieldX, rowY, boxW, string(selected, "advancement", ""), 160);
                addPickerButton("action.advancement", fieldX + boxW + 8, rowY, 68, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
            }
            case "ftb_task", "ftb_complete" -> {
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("action.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("action.quest", fieldX + boxW + 8, rowY, findW,
                        EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type)) {
                    addBox("action.task", fieldX + boxW + findW + 16, rowY, taskW, string(selected, "task", "0"), 32);
                }
            }
            default -> addBox("action.value", fieldX, rowY, fieldW, string(selected, "value", ""), 240);
        }
    }

    /**
     * Builds the search box and the load and cancel buttons at positions from the shared load
     * layout.
     */
    private void addLoadOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        loadSearchBox = addBox("loadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), loadSearch, 96);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                DochiGameEditorText.translate("dochi.hud_maker.button.load"), button -> loadSelected());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
                    loadOpen = false;
                    loadScrollbarDragging = false;
                    init();
                });
    }

    /**
     * Builds the GUI finder's search box with a placeholder, and the select and cancel buttons.
     */
    private void addGuiFindOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        guiFindSearchBox = addBox("guiFindSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), guiFindSearch, 160);
        guiFindSearchBox.setSuggestion(translated("screen.dochi_rpg_maker.remnant.picker.search", "Search"));
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                translated("screen.dochi_rpg_maker.remnant.picker.select", "Select"),
                button -> applySelectedGuiJson());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                translated("screen.dochi_rpg_maker.remnant.picker.cancel", "Cancel"),
                button -> closeGuiFind());
    }

    private void addSaveAsOverlayWidgets() {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        // Starts from the last Save As text, or the loaded file name without its extension.
        saveAsBox = addBox("saveAs", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(),
                saveAsDraft == null ? stripJson(loadedFile) : saveAsDraft, 96);
        addButton(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(),
                DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), button -> saveAs());
        addButton(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
                    saveAsOpen = false;
                    init();
                });
    }

    /**
     * Adds a dropdown for a select key. The label shows the given value or, when blank, the
     * draft's current one; opening it lists selectValues, which puts the current value first, and
     * a choice goes through applySelectValue and a rebuild.
     */
    private void addSelectButton(String selectKey, int x, int y, int width, String label, String currentValue) {
        String value = firstNonBlank(currentValue, currentSelectValue(selectKey));
        addChoice(x, y, width,
                displaySelectValue(selectKey, value), button -> {
                    syncFields();
                    List<EditorInlineDropdown.Option> options = Arrays.stream(selectValues(selectKey))
                            .map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(selectKey, id)))
                            .toList();
                    EditorDropdownLayer.open(this, font, button, options,
                            currentSelectValue(selectKey), editorWidth(), editorHeight(), renderScale(), id -> {
                                applySelectValue(selectKey, id);
                                init();
                            });
                });
    }

    /**
     * Picks which chooser a key opens: a registered picker for the selected condition's type, the
     * item picker for item conditions, the API item picker for action items, and otherwise the
     * in-screen flyout below the button, at least 260 wide or four times the button, so 68 gives
     * 272.
     */
    private void addPickerButton(String selectKey, int x, int y, int width, String label) {
        addButton(x, y, width, label, button -> {
            syncFields();
            // The registry call returns false when it has no picker for the type, letting the
            // later cases run.
            if ("condition.key".equals(selectKey)
                    && ConditionTargetPickerRegistry.open(
                            conditionType(selectedCondition("use_conditions".equals(page))),
                            this,
                            currentSelectValue(selectKey),
                            id -> {
                                applySelectValue(selectKey, id);
                                init();
                            })) {
                return;
            }
            if ("condition.key".equals(selectKey)
                    && "item".equals(conditionType(selectedCondition("use_conditions".equals(page))))) {
                ConditionItemPicker.open(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            if ("action.itemId".equals(selectKey)) {
                DochiRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            openSelectFlyout(selectKey, x, y + 22, Math.max(260, width * 4));
        });
    }

    /**
     * Resets search and scroll, records the anchor, and rebuilds so addSelectFlyoutWidgets runs; a
     * null key closes it.
     */
    private void openSelectFlyout(String key, int x, int y, int width) {
        selectFlyoutKey = key == null ? "" : key;
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutX = x;
        selectFlyoutY = y;
        selectFlyoutWidth = width;
        init();
    }

    /**
     * Only clears state; callers rebuild when they need the flyout widgets gone.
     */
    private void closeSelectFlyout() {
        selectFlyoutKey = "";
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutRect = null;
        selectRows.clear();
    }

    /**
     * Sizes and clamps the panel, then builds its search box, optional quest mode button, close
     * button and first row hits. At 540 editor height with 24-pixel rows the 360 panel fits 11
     * rows, capped to 6, so it shrinks to 72 + 144 + 18 = 234.
     */
    private void addSelectFlyoutWidgets() {
        String key = selectFlyoutKey;
        String[] all = selectValues(key);
        String[] values = filteredSelectValues(all);
        int rowH = selectRowHeight(key);
        remnantLayout();
        int maxW = editorWidth() - 32;
        int maxH = editorHeight() - 32;
        int panelW = Math.min(420, maxW);
        int panelH = Math.min(360, maxH);
        // The panel stays at least 16 inside each edge, moving away from the anchor when it would
        // overflow.
        int panelX = Math.max(16, Math.min(editorWidth() - panelW - 16, selectFlyoutX));
        int panelY = Math.max(16, Math.min(editorHeight() - panelH - 16, selectFlyoutY));
        int viewportRows = Math.max(1, Math.min(SELECT_VISIBLE_ROWS, Math.max(1, (panelH - 90) / rowH)));
        int visibleRows = Math.min(viewportRows, values.length);
        int usedH = 72 + (viewportRows * rowH) + 18;
        panelH = Math.min(panelH, usedH);
        selectFlyoutRect = new BlueprintRect(panelX, panelY, panelW, panelH);
        boolean ftbQuestPicker = isFtbQuestSelectKey(key);
        int searchW = Math.max(72, panelW - (ftbQuestPicker ? 210 : 120));
        selectSearchBox = addBox("selectSearch", panelX + 62, panelY + 38, searchW, selectFlyoutSearch, 96);
        if (ftbQuestPicker) {
            addButton(panelX + 70 + searchW, panelY + 38, 82, ftbQuestSearchModeLabel(), b -> {
                // The mode button keeps the typed text, since the rebuild would otherwise drop it.
                selectFlyoutSearch = getBoxValue(selectSearchBox);
                ftbQuestSearchMode = ftbQuestSearchMode.next();
                selectFlyoutScroll = 0;
                init();
                focusSelectSearchBox();
            });
        }
        addButton(panelX + panelW - 52, panelY + 38, 44, DochiGameEditorText.translate("dochi.hud_maker.button.close"), b -> { closeSelectFlyout(); init(); });
        int maxScroll = Math.max(0, values.length - visibleRows);
        // Scroll is clamped so the last page of values fills the visible rows.
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        int listX = panelX + 8;
        int listY = selectRowY();
        int listW = panelW - 16;
        selectRows.clear();
        int renderEnd = Math.min(values.length, selectFlyoutScroll + visibleRows);
        for (int i = selectFlyoutScroll; i < renderEnd; i++) {
            // These rows are replaced by the ones drawSelectFlyout builds from what the list
            // actually shows.
            selectRows.add(new SelectRow(listX, listY + (i - selectFlyoutScroll) * rowH, listW, rowH - 4, values[i]));
        }
    }

    private void attachCommandPreview(EditBox box) {
        commandInputBox = box;
        refreshCommandPreviewSuggestions();
    }

    private boolean handleSelectFlyoutClick(double mouseX, double mouseY, int button) {
        // A left-click on a row applies that value and closes the flyout; rows only count where
        // the popup layer exposes the list.
        if (selectFlyoutKey.isBlank() || button != 0) return false;
        for (SelectRow row : selectRows) {
            if (popupLabels.allows("select-list", mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                applySelectValue(selectFlyoutKey, row.value());
                closeSelectFlyout();
                init();
                return true;
            }
        }
        // A click outside the flyout dismisses it.
        if (selectFlyoutRect != null && !selectFlyoutRect.contains(mouseX, mouseY)) {
            closeSelectFlyout();
            init();
            return true;
        }
        return false;
    }

    /**
     * Re-filters on every change of the search text, except for quest pickers, which wait for
     * Enter. Rebuilding destroys the box, so the new one is found by key and refocused.
     */
    private void refreshSelectSearch() {
        if (selectSearchBox == null || selectFlyoutKey.isBlank()) return;
        if (isFtbQuestSelectKey(selectFlyoutKey)) return;
        String next = getBoxValue(selectSearchBox);
        if (Objects.equals(next, selectFlyoutSearch)) return;
        selectFlyoutSearch = next == null ? "" : next;
        selectFlyoutScroll = 0;
        init();
        EditBox nextBox = boxes.get("selectSearch");
        if (nextBox != null) {
            invokeFocus(nextBox);
            setWidgetFocused(nextBox, true);
        }
    }

    /**
     * Reads the current value of a select key from the selected condition or action, with a
     * default when none is selected; unknown keys give an empty string.
     */
    private String currentSelectValue(String key) {
        JsonObject condition = selectedCondition("use_conditions".equals(page));
        JsonObject action = selectedAction();
        return switch (key) {
            case "condition.type" -> condition == null ? "tag" : conditionType(condition);
            case "condition.op" -> condition == null ? "has" : conditionOp(condition);
            case "condition.scope" -> condition == null ? "player"
                    : DialogueConditionPanel.normalizeScope(string(condition, "scope", "player"));
            case "condition.valueType" -> condition == null ? "auto"
                    : DialogueConditionPanel.normalizeValueType(string(condition, "valueType", "auto"));
            case "condition.key" -> condition == null ? "" : string(condition, "key", "");
            case "condition.faction" -> condition == null ? "" : firstNonBlank(string(condition, "faction", ""), string(condition, "key", ""));
            case "condition.advancement" -> condition == null ? "" : firstNonBlank(string(condition, "advancement", ""), string(condition, "key", ""));
            case "condition.quest" -> condition == null ? "" : string(condition, "quest", "");
            case "action.type" -> action == null ? "command" : actionType(action);
            case "action.op" -> action == null ? "run" : actionOp(action);
            case "action.itemId" -> action == null ? "" : string(action, "itemId", "");
            case "action.faction" -> action == null ? "" : string(action, "faction", "");
            case "action.advancement" -> action == null ? "" : string(action, "advancement", "");
            case "action.quest" -> action == null ? "" : string(action, "quest", "");
            default -> "";
        };
    }

    /**
     * Options for a select key, merged with the current value so it stays selectable even when the
     * provider lacks it. Item, faction, advancement and quest keys share providers between
     * conditions and actions.
     */
    private String[] selectValues(String key) {
        JsonObject condition = selectedCondition("use_conditions".equals(page));
        JsonObject action = selectedAction();
        return switch (key) {
            case "condition.type" -> withCurrent(currentSelectValue(key), RemnantMsgConditionPanel.typeValues(true));
            case "condition.op" -> withCurrent(currentSelectValue(key), conditionOps(condition == null ? "tag" : conditionType(condition)));
            case "condition.scope" -> withCurrent(currentSelectValue(key), DialogueConditionPanel.scopeValues("cnpc_stored_data"));
            case "condition.valueType" -> withCurrent(currentSelectValue(key), DialogueConditionPanel.valueTypeValues("cnpc_stored_data"));
            case "action.type" -> withCurrent(currentSelectValue(key), RemnantMsgActionPanel.typeValues(true));
            case "action.op" -> withCurrent(currentSelectValue(key), actionOps(action == null ? "command" : actionType(action)));
            case "condition.key", "action.itemId" -> withCurrent(currentSelectValue(key), itemSelectValues());
            case "condition.faction", "action.faction" -> withCurrent(currentSelectValue(key), factionSelectValues());
            case "condition.advancement", "action.advancement" -> withCurrent(currentSelectValue(key), EditorValueProvider.advancementIds());
            case "condition.quest", "action.quest" -> withCurrent(currentSelectValue(key), ftbQuestIds());
            default -> withCurrent(currentSelectValue(key), new String[0]);
        };
    }

    /**
     * Keeps values whose id or display text contains the trimmed, lowercased search. Quest pickers
     * use the quest matcher with the chosen mode instead. A blank search returns the input as is.
     */
    private String[] filteredSelectValues(String[] values) {
        String query = selectFlyoutSearch == null ? "" : selectFlyoutSearch.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) return values == null ? new String[0] : values;
        List<String> out = new ArrayList<>();
        if (values == null) return new String[0];
        for (String value : values) {
            String clean = value == null ? "" : value;
            String display = displaySelectValue(selectFlyoutKey, clean);
            if ((isFtbQuestSelectKey(selectFlyoutKey)
                    ? QuestCompatClientService.matches(clean, display, query, ftbQuestSearchMode)
                    : clean.toLowerCase(Locale.ROOT).contains(query)
                    || display.toLowerCase(Locale.ROOT).contains(query))) {
                out.add(clean);
                // Quest lists can be huge; cap the number of matches.
                if (selectFlyoutKey.contains("quest") && out.size() >= FTB_SEARCH_RESULT_LIMIT) break;
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Turns an id into display text by key family: items, factions and quests get names with the
     * id when known; others use a translation under dochi.remnant.value, falling back to the id.
     */
    private String displaySelectValue(String key, String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return "";
        if (key.contains("item")) return itemDisplay(clean);
        if (key.contains("faction")) return factionDisplay(clean);
        if (key.contains("quest")) return ftbQuestTitle(clean);
        return DochiGameEditorText.translateOrFallback("dochi.remnant.value." + clean, clean);
    }

    /**
     * Writes a picked value into the selected condition or action; type changes also apply
     * defaults for the new type. Faction and advancement conditions mirror the value into key, and
     * action ops go under the key actionOpKey gives for the type.
     */
    private void applySelectValue(String key, String value) {
        String clean = value == null ? "" : value.trim();
        if (key.startsWith("condition.")) {
            JsonObject condition = selectedCondition("use_conditions".equals(page));
            if (condition == null) return;
            switch (key) {
                case "condition.type" -> { put(condition, "type", clean); applyConditionDefaults(condition); }
                case "condition.op" -> put(condition, "op", clean);
                case "condition.scope" -> put(condition, "scope", DialogueConditionPanel.normalizeScope(clean));
                case "condition.valueType" -> put(condition, "valueType", DialogueConditionPanel.normalizeValueType(clean));
                case "condition.key" -> put(condition, "key", clean);
                case "condition.faction" -> { put(condition, "faction", clean); put(condition, "key", clean); }
                case "condition.advancement" -> { put(condition, "advancement", clean); put(condition, "key", clean); }
                case "condition.quest" -> put(condition, "quest", clean);
                default -> {}
            }
            return;
        }
        JsonObject action = selectedAction();
        if (action == null) return;
        switch (key) {
            case "action.type" -> { put(action, "type", clean); applyActionDefaults(action); }
            case "action.op" -> put(action, actionOpKey(actionType(action)), clean);
            case "action.itemId" -> put(action, "itemId", clean);
            case "action.faction" -> put(action, "faction", clean);
            case "action.advancement" -> put(action, "advancement", clean);
            case "action.quest" -> put(action, "quest", clean);
            default -> {}
        }
    }

    /**
     * Inventory currency items first, then all item ids; the linked set drops blanks and
     * duplicates while keeping that order.
     */
    private String[] itemSelectValues() {
        Set<String> ids = new LinkedHashSet<>();
        for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
            if (entry != null && entry.itemId() != null && !entry.itemId().isBlank()) ids.add(entry.itemId());
        }
        for (String id : EditorValueProvider.itemIds()) {
            if (id != null && !id.isBlank()) ids.add(id);
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Only inventory entries get a name: an entry named Gold Coin with id x:coin gives "Gold Coin
     * [x:coin]"; other ids are shown unchanged.
     */
    private String itemDisplay(String itemId) {
        String clean = itemId == null ? "" : itemId.trim();
        for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
            if (entry != null && clean.equals(entry.itemId())) {
                String name = firstNonBlank(entry.displayName(), clean);
                return name.equals(clean) ? clean : name + " [" + clean + "]";
            }
        }
        return clean;
    }

    /**
     * Faction ids as text, in the sorted order of factionSelectEntries.
     */
    private String[] factionSelectValues() {
        List<FactionSelectEntry> entries = factionSelectEntries();
        String[] ids = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) ids[i] = String.valueOf(entries.get(i).id());
        return ids;
    }

    /**
     * Accepts the id as text or the name in any case; a blank name shows the id alone.
     */
    private String factionDisplay(String value) {
        String clean = value == null ? "" : value.trim();
        for (FactionSelectEntry entry : factionSelectEntries()) {
            if (clean.equals(String.valueOf(entry.id())) || clean.equalsIgnoreCase(entry.name())) {
                return entry.name().isBlank() ? String.valueOf(entry.id()) : entry.name() + " [" + entry.id() + "]";
            }
        }
        return clean;
    }

    /**
     * Sorted by numeric id, then by name ignoring case.
     */
    private List<FactionSelectEntry> factionSelectEntries() {
        List<FactionSelectEntry> entries = new ArrayList<>();
        for (CustomNpcFactionCatalog.Entry faction : CustomNpcFactionCatalog.entries()) {
            entries.add(new FactionSelectEntry(faction.id(), faction.name()));
        }
        entries.sort(Comparator.comparingInt(FactionSelectEntry::id)
                .thenComparing(FactionSelectEntry::name, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    /**
     * Item, faction, advancement and quest rows are taller, since they may show a name above the
     * id.
     */
    private int selectRowHeight(String key) {
        return wideSelectKey(key) ? 30 : 24;
    }

    private boolean wideSelectKey(String key) {
        String clean = key == null ? "" : key;
        return clean.contains("item") || clean.contains("faction")
                || clean.contains("advancement") || clean.contains("quest");
    }

    /**
     * Rows that fit once the flyout is laid out: panel height minus 90, divided by the row height,
     * at least 1 and never above count.
     */
    private int selectVisibleRows(int count) {
        int cap = SELECT_VISIBLE_ROWS;
        if (selectFlyoutRect != null) {
            cap = Math.max(1, (selectFlyoutRect.height() - 90) / selectRowHeight(selectFlyoutKey));
        }
        return Math.min(cap, Math.max(0, count));
    }

    private boolean isFtbQuestSelectKey(String key) {
        return key != null && key.contains("quest");
    }

    private String ftbQuestSearchModeLabel() {
        return ftbQuestSearchMode == QuestCompatClientService.SearchMode.ID
                ? DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.id", "ID")
                : DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.name", "Name");
    }

    /**
     * Applies the typed quest search, rebuilds and puts focus back in the new search box.
     */
    private void commitSelectSearch() {
        selectFlyoutSearch = getBoxValue(selectSearchBox);
        selectFlyoutScroll = 0;
        init();
        focusSelectSearchBox();
    }

    private void focusSelectSearchBox() {
        EditBox nextBox = boxes.get("selectSearch");
        if (nextBox != null) {
            invokeFocus(nextBox);
            setWidgetFocused(nextBox, true);
        }
    }

    /**
     * Rows start 66 below the panel top, or below the anchor before the panel exists.
     */
    private int selectRowY() {
        return selectFlyoutRect == null ? selectFlyoutY + 66 : selectFlyoutRect.y() + 66;
    }

    /**
     * Example: current "b" with values ["a", "b", ""] gives ["b", "a"]; entries are trimmed before
     * the duplicate check.
     */
    private String[] withCurrent(String current, String[] values) {
        Set<String> out = new LinkedHashSet<>();
        if (current != null && !current.isBlank()) out.add(current.trim());
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) out.add(value.trim());
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Draws the panel, title, search label and list, then the popup widgets. activeLabels points
     * at the popup layer meanwhile, so captions and field filtering go there, and is set back to
     * the base layer at the end.
     */
    private void drawSelectFlyout(GuiGraphics g, int mouseX, int mouseY) {
        if (selectFlyoutRect == null) return;

        BlueprintRect rect = selectFlyoutRect;
        EditorFlyoutUi.drawPanel(g, rect.x(), rect.y(), rect.width(), rect.height());
        activeLabels = popupLabels;
        popupLabels.text("select.title", font, selectFlyoutTitle(selectFlyoutKey), rect.x() + 10, rect.y() + 10,
                rect.width() - 20, 0xFFA7FF70, false, false);
        popupLabels.text("select.search", font, DochiGameEditorText.translate("dochi.editor.select.search"),
                rect.x() + 10, rect.y() + 44, 48, DrmUiTextColors.secondary(), false, false);
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        String current = currentSelectValue(selectFlyoutKey);
        popupLabels.content("select-list", rect.x() + 8, selectRowY(), rect.width() - 16,
                Math.max(16, rect.y() + rect.height() - 8 - selectRowY()), area -> {
            completeSelect.entries(Arrays.stream(values).map(value -> {
                String display = displaySelectValue(selectFlyoutKey, value);
                return wideSelectKey(selectFlyoutKey) && !display.equals(value)
                        ? List.of(DochiGameEditorText.literal(display), DochiGameEditorText.literal(value))
                        : List.of(DochiGameEditorText.literal(display));
            }).toList());
            completeSelect.bounds(font, area.x(), area.y(), area.width(), area.height());
            // The current value is highlighted by its position among the filtered values, or -1
            // when filtered out.
            completeSelect.draw(g, font, Arrays.asList(values).indexOf(current), mouseX, mouseY);
            // Rebuild clickable rows from the rows the list actually drew.
            selectRows.clear();
            for (LabelFlowLayout.Cell cell : completeSelect.visibleRows()) {
                // Each hit row is clipped to the list area so a partly shown row only takes clicks
                // inside it.
                selectRows.add(new SelectRow(cell.x(), cell.y(), cell.width(), cell.height(),
                        values[cell.index()], area.y(), area.y() + area.height()));
            }
        });
        popupLabels.draw(g, font);
        drawFieldBackdrops(g);
        renderRegisteredWidgets(g, mouseX, mouseY, 0.0F);
        drawStyledButtons(g, mouseX, mouseY);
        activeLabels = baseLabels;
    }

    /**
     * Titles are fixed English text.
     */
    private String selectFlyoutTitle(String key) {
        return switch (key) {
            case "condition.type" -> "Select Condition Type";
            case "condition.op" -> "Select Condition Op";
            case "condition.key" -> "Select Item";
            case "condition.faction" -> "Select Faction";
            case "condition.advancement" -> "Select Advancement";
            case "condition.quest" -> "Select FTB Quest";
            case "action.type" -> "Select Action Type";
            case "action.op" -> "Select Action Op";
            case "action.itemId" -> "Select Item";
            case "action.faction" -> "Select Faction";
            case "action.advancement" -> "Select Advancement";
            case "action.quest" -> "Select FTB Quest";
            default -> "Select Value";
        };
    }

    /**
     * Only acts while the command box is focused. Arrows wrap: with 3 suggestions, up from 0 gives
     * (0 - 1 + 3) % 3 = 2. Arrows are always consumed; accept keys only when something is listed.
     */
    private boolean handleCommandPreviewKey(int keyCode) {
        if (!isCommandInputFocused()) return false;
        refreshCommandPreviewSuggestions();
        // 264/265: down/up arrows cycle through suggestions.
        if (keyCode == 264 || keyCode == 265) {
            ensureCommandPreviewGuide();
            if (!commandPreviewSuggestions.isEmpty()) {
                commandPreviewSelectedIndex = keyCode == 264
                        ? (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size()
                        : (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size()) % commandPreviewSuggestions.size();
            }
            completeCommand.reveal(commandPreviewSelectedIndex);
            return true;
        }
        // 257/335/258: enter, keypad enter and tab accept the selected suggestion.
        if (!commandPreviewSuggestions.isEmpty() && (keyCode == 257 || keyCode == 335 || keyCode == 258)) {
            if (!commandPreviewGuideOnly) applyCommandPreviewSuggestion(commandPreviewSuggestions.get(commandPreviewSelectedIndex));
            return true;
        }
        return false;
    }

    private record FactionSelectEntry(int id, String name) {
    }

    /**
     * A left-click inside the preview is always consumed; it selects the row under it and inserts
     * it unless only guides are shown.
     */
    private boolean handleCommandPreviewClick(double x, double y, int button) {
        if (button == 0 && commandPreviewRect != null && commandPreviewRect.contains(x, y)) {
            if (completeCommand.mouseClicked(x, y, button)) return true;
            int i = completeCommand.at(x, y);
            if (i >= 0 && i < commandPreviewSuggestions.size()) {
                commandPreviewSelectedIndex = i;
                if (!commandPreviewGuideOnly) applyCommandPreviewSuggestion(commandPreviewSuggestions.get(i));
            }
            return true;
        }
        return false;
    }

    /**
     * Recomputes only when the query text changes. A query with no space lists up to 8 root
     * commands starting with it, all when blank, each with a leading slash. With a space the usage
     * guide shows at once and a completion request replaces it when results arrive.
     */
    private void refreshCommandPreviewSuggestions() {
        // Losing focus clears the list and cancels any pending request.
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel();
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }
        String query = currentCommandQuery();
        if (query.equals(commandPreviewQuery)) return;
        commandPreviewQuery = query;
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        if (!query.contains(" ")) {
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            for (String name : rootCommandNames()) {
                if (lowerQuery.isBlank() || name.toLowerCase(Locale.ROOT).startsWith(lowerQuery)) {
                    commandPreviewSuggestions.add("/" + name);
                    if (commandPreviewSuggestions.size() >= 8) break;
                }
            }
            updateCommandPreviewSelection();
        } else {
            CommandDispatcher<?> dispatcher = clientCommandDispatcher();
            Object source = clientCommandSource();
            ensureCommandPreviewGuide();
            commandCompletion.request(query, dispatcher, source, this::acceptCommandCompletion);
        }
    }

    /**
     * Results are dropped if the screen changed, the box lost focus, or the query moved on since
     * the request; empty results fall back to the guide.
     */
    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        Minecraft minecraft = Minecraft.getInstance();
        if (result == null || minecraft == null || minecraft.screen != this || !isCommandInputFocused() || commandInputBox == null) return;
        if (!result.query().equals(commandPreviewQuery) || !result.query().equals(currentCommandQuery())) return;
        commandPreviewSuggestions.clear();
        commandPreviewSuggestions.addAll(result.suggestions());
        commandPreviewGuideOnly = false;
        if (commandPreviewSuggestions.isEmpty()) ensureCommandPreviewGuide();
        updateCommandPreviewSelection();
    }

    private void updateCommandPreviewSelection() {
        commandPreviewSelectedIndex = commandPreviewSuggestions.isEmpty() ? 0 : clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && isFocusedWidget(commandInputBox);
    }

    /**
     * Strips leading spaces and every leading slash: "  //say hi" gives "say hi".
     */
    private String currentCommandQuery() {
        String raw = commandInputBox == null ? "" : getBoxValue(commandInputBox);
        String query = raw == null ? "" : raw.stripLeading();
        while (query.startsWith("/")) query = query.substring(1);
        return query;
    }

    /**
     * Fills in guides only when nothing else is listed, marking the list as guide only.
     */
    private void ensureCommandPreviewGuide() {
        if (!commandPreviewSuggestions.isEmpty() || !isCommandInputFocused()) return;
        commandPreviewSuggestions.addAll(commandUsageGuideSuggestions(currentCommandQuery()));
        if (!commandPreviewSuggestions.isEmpty()) {
            commandPreviewGuideOnly = true;
            commandPreviewSelectedIndex = clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
        }
    }

    /**
     * Writes the suggestion with a trailing space into both the box and the action's command and
     * value, then refreshes for the next argument.
     */
    private void applyCommandPreviewSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) return;
        String value = suggestion.endsWith(" ") ? suggestion : suggestion + " ";
        setBoxValue(commandInputBox, value);
        JsonObject action = selectedAction();
        if (action != null) {
            put(action, "command", value);
            put(action, "value", value);
        }
        commandPreviewSelectedIndex = 0;
        commandPreviewGuideOnly = false;
        refreshCommandPreviewSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    /**
     * Names of the dispatcher's top-level nodes, sorted ignoring case; empty when no dispatcher is
     * found.
     */
    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        if (dispatcher == null) return List.of();
        List<String> names = new ArrayList<>();
        for (CommandNode<?> child : dispatcher.getRoot().getChildren()) {
            if (child == null || child.getName() == null || child.getName().isBlank()) continue;
            names.add(child.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Gets the client connection reflectively and calls its first public no-argument method whose
     * return type is a CommandDispatcher; a failing method is skipped.
     */
    private CommandDispatcher<?> clientCommandDispatcher() {
        Object connection = invokeNoArgOptional(Minecraft.getInstance(), "m_91403_", "getConnection");
        if (connection == null) return null;
        for (Method method : connection.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !CommandDispatcher.class.isAssignableFrom(method.getReturnType())) continue;
            try {
                Object result = method.invoke(connection);
                if (result instanceof CommandDispatcher<?> dispatcher) return dispatcher;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Chooses a suggestion source: the connection's provider, anything on the connection that
     * looks like one, the player's command source stack, anything on the player, and last the
     * player itself.
     */
    private Object clientCommandSource() {
        Object connection = invokeNoArgOptional(Minecraft.getInstance(), "m_91403_", "getConnection");
        Object source = invokeNoArgOptional(connection, "m_105137_", "getSuggestionsProvider");
        if (source != null) return source;
        source = findCommandSuggestionSource(connection);
        if (source != null) return source;
        Minecraft minecraft = Minecraft.getInstance();
        Object player = minecraft == null ? null : minecraft.player;
        source = invokeNoArgOptional(player, "m_235130_", "createCommandSourceStack");
        if (source != null) return source;
        source = findCommandSuggestionSource(player);
        return source == null ? player : source;
    }

    /**
     * Returns the target itself when its type qualifies, else the first non-null result of a
     * public no-argument method whose return type qualifies.
     */
    private Object findCommandSuggestionSource(Object target) {
        if (target == null) return null;
        if (looksLikeCommandSuggestionSource(target.getClass())) return target;
        for (Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) continue;
            if (!looksLikeCommandSuggestionSource(method.getReturnType())) continue;
            try {
                Object value = method.invoke(target);
                if (value != null) return value;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Type names are matched by substring; the check walks interfaces and superclasses and stops
     * at null.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) return false;
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) return true;
        for (Class<?> iface : type.getInterfaces()) if (looksLikeCommandSuggestionSource(iface)) return true;
        return looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    /**
     * Places the panel under the command box, 180 wide or more and inside the editor; height is 40
     * to 220. For a box at y 300, 20 tall, in a 540 editor: y 324 and h min(220, 208) = 208; a
     * panel passing the bottom margin moves up.
     */
    private void drawCommandPreviewSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (commandInputBox == null || !isCommandInputFocused() || commandPreviewSuggestions.isEmpty()) {
            commandPreviewRect = null;
            return;
        }
        FieldStyle field = fieldStyle(commandInputBox);
        int w = Math.min(editorWidth() - 32, Math.max(180, field == null ? 240 : field.width()));
        int x = Math.max(8, Math.min(editorWidth() - w - 8, field == null ? 24 : field.x()));
        int y = field == null ? 120 : field.y() + field.height() + 4;
        int h = Math.min(220, Math.max(40, editorHeight() - y - 8));
        if (y + h > editorHeight() - 8) y = Math.max(8, editorHeight() - h - 8);
        commandPreviewRect = new BlueprintRect(x, y, w, h);
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        String header = commandPreviewGuideOnly
                ? DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_guide", "Command guide - @s = player, @npc = current NPC context")
                : DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_preview", "Command preview - @s = current player");
        // The header takes at most half the panel height.
        int titleH = Math.min(Math.max(10, h / 2), EditorLabelUi.height(font, DochiGameEditorText.literal(header), w - 16));
        GuiComponentLabelViewport.draw(graphics, font, "remnant.command.header", header, x + 8, y + 6, w - 16, titleH, -7489537, 1.0F, false, null);
        completeCommand.entries(commandPreviewSuggestions.stream().map(v -> List.of(DochiGameEditorText.literal(v))).toList());
        completeCommand.bounds(font, x + 4, y + titleH + 10, w - 8, Math.max(10, h - titleH - 14));
        completeCommand.draw(graphics, font, commandPreviewSelectedIndex, mouseX, mouseY);
    }

    /**
     * Finds the record of a box by identity; null for boxes not built here.
     */
    private FieldStyle fieldStyle(EditBox box) {
        if (box == null) return null;
        for (FieldStyle style : fieldStyles) if (style.box() == box) return style;
        return null;
    }

    /**
     * Quest ids in the cached sort order.
     */
    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = ftbQuestEntries();
        String[] ids = new String[entries.length];
        for (int i = 0; i < entries.length; i++) ids[i] = entries[i].id;
        return ids;
    }

    /**
     * Built once and cached; sorted by title lowercased, or id when untitled, then by id. The
     * cache is not refreshed while this screen lives.
     */
    private FtbQuestEntry[] ftbQuestEntries() {
        if (ftbQuestCache != null) return ftbQuestCache;
        Map<String, FtbQuestEntry> entries = new LinkedHashMap<>();
        collectRuntimeFtbQuestEntries(entries);
        List<FtbQuestEntry> sorted = new ArrayList<>(entries.values());
        sorted.sort(Comparator
                .comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.id));
        ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return ftbQuestCache;
    }

    /**
     * Only runs when the ftbquests mod is loaded; the all-objects scan is the fallback when
     * collect fails or finds nothing.
     */
    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!DochiPlatform.isModLoaded("ftbquests")) return;
        if (!tryCollectFtbQuestEntries(entries) || entries.isEmpty()) tryCollectFtbAllObjects(entries);
    }

    /**
     * Calls collect(Quest.class) on the client quest file reflectively; any throwable counts as
     * failure.
     */
    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) return false;
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collect = findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
            Object collected = collect.invoke(file, questClass);
            if (collected instanceof Iterable<?> iterable) {
                for (Object quest : iterable) addFtbQuestObjectEntry(entries, quest);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans every object in the quest file and keeps the ones that are quests.
     */
    private void tryCollectFtbAllObjects(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) return;
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method getAllObjects = findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects");
            Object allObjects = getAllObjects.invoke(file);
            if (allObjects instanceof Iterable<?> iterable) {
                for (Object object : iterable) {
                    if (questClass.isInstance(object)) addFtbQuestObjectEntry(entries, object);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private Object ftbQuestFile() {
        return ClientFtbQuestAccess.questFile();
    }

    /**
     * The first entry for an id wins; blank ids are skipped.
     */
    private void addFtbQuestObjectEntry(Map<String, FtbQuestEntry> entries, Object object) {
        String id = ftbQuestObjectId(object);
        if (id.isBlank() || entries.containsKey(id)) return;
        entries.put(id, new FtbQuestEntry(id, ftbQuestObjectTitle(object)));
    }

    /**
     * Numeric ids become 16 uppercase hex digits, so 255 gives 00000000000000FF; other values go
     * through cleanFtbQuestId. A getId method is tried before an id field.
     */
    private String ftbQuestObjectId(Object object) {
        if (object == null) return "";
        try {
            Method getId = findMethodInHierarchy(object.getClass(), "getId", "getId");
            Object id = getId.invoke(object);
            if (id instanceof Number number) return String.format(Locale.ROOT, "%016X", number.longValue());
            return cleanFtbQuestId(String.valueOf(id));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            Field field = findFieldInHierarchy(object.getClass(), "id", "id");
            Object id = field.get(object);
            if (id instanceof Number number) return String.format(Locale.ROOT, "%016X", number.longValue());
            return cleanFtbQuestId(String.valueOf(id));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * The first non-blank candidate, in this order, becomes the title after cleaning.
     */
    private String ftbQuestObjectTitle(Object object) {
        String[] candidates = new String[]{
                invokeStringNoArg(object, "getCustomTitle"),
                invokeStringNoArg(object, "getRawCustomTitle"),
                invokeStringNoArg(object, "getRawTitle"),
                invokeStringNoArg(object, "getTitle"),
                invokeStringNoArg(object, "getName"),
                invokeStringNoArg(object, "getDisplayName"),
                readStringField(object, "customTitle"),
                readStringField(object, "rawTitle"),
                readStringField(object, "title"),
                readStringField(object, "name")
        };
        for (String candidate : candidates) {
            String title = cleanDisplayText(candidate);
            if (!title.isBlank()) return title;
        }
        return "";
    }

    /**
     * Shows "Title [ID]" for a known titled quest, the clean id for unknown or untitled ones, and
     * the raw text when no hex id is found.
     */
    private String ftbQuestTitle(String rawId) {
        String id = cleanFtbQuestId(rawId);
        if (id.isBlank()) return rawId == null ? "" : rawId;
        for (FtbQuestEntry entry : ftbQuestEntries()) {
            if (id.equals(entry.id)) return firstNonBlank(entry.title, id) + (entry.title.isBlank() ? "" : " [" + id + "]");
        }
        return id;
    }

    /**
     * Example: "quest ab12cd34" gives AB12CD34, padded to 00000000AB12CD34; text with no 8 to 16
     * digit hex run gives an empty id.
     */
    private String cleanFtbQuestId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) return "";
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(id);
        if (!matcher.find()) return "";
        String clean = matcher.group().toUpperCase(Locale.ROOT);
        return clean.length() < 16 ? String.format(Locale.ROOT, "%16s", clean).replace(' ', '0') : clean;
    }

    private String invokeStringNoArg(Object object, String methodName) {
        if (object == null) return "";
        try {
            Method method = findMethodInHierarchy(object.getClass(), methodName, methodName);
            return stringifyDisplayValue(method.invoke(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String readStringField(Object object, String fieldName) {
        if (object == null) return "";
        try {
            Field field = findFieldInHierarchy(object.getClass(), fieldName, fieldName);
            return stringifyDisplayValue(field.get(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Prefers the component's string form and falls back to toString when that is blank.
     */
    private String stringifyDisplayValue(Object value) {
        if (value == null) return "";
        String component = componentString(value).trim();
        return component.isBlank() ? String.valueOf(value) : component;
    }

    /**
     * Tries a public no-argument method under each name; when neither works, uses toString.
     */
    private static String componentString(Object component) {
        if (component == null) return "";
        for (String name : new String[]{"getString", "m_7532_"}) {
            try {
                Object value = component.getClass().getMethod(name).invoke(component);
                return value == null ? "" : String.valueOf(value);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return String.valueOf(component);
    }

    /**
     * Removes section-sign formatting codes and one pair of wrapping braces: "{My Quest}" gives
     * "My Quest".
     */
    private String cleanDisplayText(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) return "";
        value = value.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        if (value.length() >= 2 && value.startsWith("{") && value.endsWith("}")) value = value.substring(1, value.length() - 1).trim();
        return value;
    }

    /**
     * Copies what the current widgets hold into draftRoot: top-level boxes by key, the message
     * text with its style ranges, and the detail boxes of the page's selected rule, then fixes the
     * type and drops legacy keys. Calling it before a rebuild or page switch is what keeps typed
     * edits.
     */
    private void syncFields() {
        ensureModernSchema();
        // Boxes only exist for the current page, so each field is written only when its box is
        // present.
        if (boxes.containsKey("id")) putString("id", RemnantMsgDefinition.sanitizeId(rawFieldOr("id", string("id", stripJson(loadedFile)))));
        if (boxes.containsKey("name")) putString("name", rawFieldOr("name", string("name", "Remnant Message")).trim());
        // The GUI name always gets a .json ending.
        if (boxes.containsKey("gui")) putString("gui", RemnantMsgDefinition.ensureJson(rawFieldOr("gui", string("gui", "default_remnant_msg_gui.json"))));
        if (messageBox != null) syncMessageBoxText();
        if ("use_conditions".equals(page)) writeConditionFields(selectedCondition(true));
        else if ("message_conditions".equals(page)) writeConditionFields(selectedCondition(false));
        else if ("message_actions".equals(page)) writeActionFields(selectedAction());
        draftRoot.addProperty("type", "remnant_msg");
        removeLegacyKeys();
    }

    /**
     * Pretty-printed draft text; saved-state checks compare these strings directly.
     */
    private String currentUndoSnapshot() {
        return GSON.toJson(draftRoot == null ? RemnantMsgDefinition.defaults(stripJson(loadedFile)) : draftRoot);
    }

    /**
     * Syncing first makes pending edits part of the snapshot handed to the history.
     */
    private void undoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentUndoSnapshot()));
    }

    /**
     * Parses and normalizes the snapshot, closes overlays and menus, and rebuilds. The flag stops
     * init from recording the restored state and is cleared in finally even on failure. Blank,
     * non-object or unparseable snapshots are ignored.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) return;
            restoringUndoSnapshot = true;
            draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(parsed.getAsJsonObject(), loadedFile);
            loadOpen = false;
            saveAsOpen = false;
            closeSelectFlyout();
            closeTextStyleMenu();
            draggingMessageTextSelection = false;
            init();
        } catch (RuntimeException e) {
            return;
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * The old text is read before the new one is stored; storing first would leave the style
     * adjustment comparing the text with itself.
     */
    private void syncMessageBoxText() {
        if (messageBox == null) return;
        String before = string("message", "");
        String after = getMultilineValue(messageBox);
        adjustMessageStylesForEdit(draftRoot, before, after);
        putString("message", after);
    }

    /**
     * The value box feeds both value and amount; faction and advancement boxes also write key, so
     * readers of either name see the same value.
     */
    private void writeConditionFields(JsonObject condition) {
        if (condition == null) return;
        if (boxes.containsKey("condition.key")) put(condition, "key", rawFieldOr("condition.key", string(condition, "key", "")));
        if (boxes.containsKey("condition.value")) {
            String value = rawFieldOr("condition.value", string(condition, "value", ""));
            put(condition, "value", value);
            put(condition, "amount", value);
        }
        if (boxes.containsKey("condition.faction")) {
            String faction = rawFieldOr("condition.faction", string(condition, "faction", ""));
            put(condition, "faction", faction);
            put(condition, "key", faction);
        }
        if (boxes.containsKey("condition.advancement")) {
            String advancement = rawFieldOr("condition.advancement", string(condition, "advancement", ""));
            put(condition, "advancement", advancement);
            put(condition, "key", advancement);
        }
        if (boxes.containsKey("condition.quest")) put(condition, "quest", rawFieldOr("condition.quest", string(condition, "quest", "")));
        if (boxes.containsKey("condition.task")) put(condition, "task", rawFieldOr("condition.task", string(condition, "task", "0")));
    }

    /**
     * For command actions the text goes to both command and value; other types only set value. A
     * command action with no command key gets one copied from value.
     */
    private void writeActionFields(JsonObject action) {
        if (action == null) return;
        String type = actionType(action);
        if (boxes.containsKey("action.value")) {
            String value = rawFieldOr("action.value", firstNonBlank(string(action, "command", ""), string(action, "value", "")));
            if ("command".equals(type)) put(action, "command", value);
            put(action, "value", value);
        }
        if (boxes.containsKey("action.key")) put(action, "key", rawFieldOr("action.key", string(action, "key", "")));
        if (boxes.containsKey("action.itemId")) put(action, "itemId", rawFieldOr("action.itemId", string(action, "itemId", "")));
        if (boxes.containsKey("action.count")) put(action, "count", rawFieldOr("action.count", string(action, "count", "1")));
        if (boxes.containsKey("action.faction")) put(action, "faction", rawFieldOr("action.faction", string(action, "faction", "")));
        if (boxes.containsKey("action.amount")) put(action, "amount", rawFieldOr("action.amount", string(action, "amount", "0")));
        if (boxes.containsKey("action.advancement")) put(action, "advancement", rawFieldOr("action.advancement", string(action, "advancement", "")));
        if (boxes.containsKey("action.quest")) put(action, "quest", rawFieldOr("action.quest", string(action, "quest", "")));
        if (boxes.containsKey("action.task")) put(action, "task", rawFieldOr("action.task", string(action, "task", "0")));
        if ("command".equals(type) && !action.has("command")) {
            String value = string(action, "value", "");
            put(action, "command", value);
        }
    }

    /**
     * Clears savedSnapshot so the state shows not saved, forgets the remembered source, and starts
     * from defaults named new_remnant_msg on the message page. Ignored while a request is pending.
     */
    private void createNew() {
        if (messageRequest.busy()) return;
        savedSnapshot = "";
        syncFields();
        EditorSessionMemory.clearJsonSource();
        closeSelectFlyout();
        closeTextStyleMenu();
        awaitingInitialMessage = false;
        loadedFile = "new_remnant_msg.json";
        draftRoot = RemnantMsgDefinition.defaults("new_remnant_msg");
        page = "message";
        status = remnantText("new_draft");
        loadOpen = false;
        saveAsOpen = false;
        init();
    }

    /**
     * Status reflects the list as it stands now; a fresh list is requested and the overlay
     * rebuilds when it arrives.
     */
    private void openLoad() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        loadOpen = true;
        loadSearch = "";
        loadScroll = 0;
        saveAsOpen = false;
        jsonPipeline.requestList("remnant_msg");
        status = files.isEmpty() ? remnantText("no_files") : remnantText("choose_file");
        init();
    }

    /**
     * Preselects the draft's GUI in the list, or the first entry when it is not found.
     */
    private void openGuiFind() {
        syncFields();
        pendingGuiPreview = false;
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = true;
        guiFindSearch = "";
        guiFindScroll = 0;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        selectedGuiFile = indexOfGuiFile(string("gui", "default_remnant_msg_gui.json"));
        loadOpen = false;
        saveAsOpen = false;
        jsonPipeline.requestList("gui");
        status = guiFiles.isEmpty()
                ? translated("screen.dochi_rpg_maker.remnant.picker.empty", "No matching entries")
                : translated("screen.dochi_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder.");
        init();
    }

    /**
     * Keeps the typed search, cancels any pending validation and closes the finder.
     */
    private void closeGuiFind() {
        guiRequest.clear();
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        guiFindOpen = false;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        init();
    }

    /**
     * Opening Save As closes the other popups and keeps earlier Save As text.
     */
    private void openSaveAs() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        saveAsDraft = saveAsDraft == null ? stripJson(loadedFile) : saveAsDraft;
        saveAsError = "";
        saveAsOpen = true;
        loadOpen = false;
        init();
    }

    /**
     * Does not change the draft yet: it loads the chosen file, and the load handler only accepts
     * it when the JSON's GUI type is remnant_msg.
     */
    private void applySelectedGuiJson() {
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        EditorJsonViewer.View<String> view = guiFindView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = translated("screen.dochi_rpg_maker.remnant.picker.empty", "No matching entries");
            return;
        }
        selectedGuiFile = view.selectedSourceIndex();
        String selectedPath = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(selectedGuiFile), "default_remnant_msg_gui.json");
        requestedGuiPath = selectedPath;
        status = translated("screen.dochi_rpg_maker.remnant.picker.gui.validating", "Validating Remnant Message GUI: ") + selectedPath;
        guiRequest.begin(jsonPipeline.requestLoad("gui", selectedPath), "load", selectedPath);
    }

    /**
     * Replaces the draft with defaults named after the loaded file and returns to the message
     * page; the file name stays. Ignored while a request is pending.
     */
    private void resetDraft() {
        if (messageRequest.busy()) return;
        closeSelectFlyout();
        closeTextStyleMenu();
        draftRoot = RemnantMsgDefinition.defaults(stripJson(loadedFile));
        page = "message";
        status = remnantText("reset");
        init();
    }

    private void save() {
        syncFields();
        saveTo(loadedFile);
    }

    /**
     * A blank name sets both the status and the dialog error; otherwise saves under that name with
     * .json added.
     */
    private void saveAs() {
        syncFields();
        String name = saveAsBox == null ? rawFieldOr("saveAs", "") : getBoxValue(saveAsBox);
        if (name.isBlank()) {
            status = remnantText("name_required");
            saveAsError = status;
            return;
        }
        saveTo(ensureJson(name));
        init();
    }

    /**
     * The snapshot taken at send time becomes the saved snapshot only when the server confirms, so
     * edits made meanwhile show as modified. Ignored while another request is pending.
     */
    private void saveTo(String file) {
        if (messageRequest.busy()) return;
        syncFields();
        String target = ensureJson(file);
        RemnantMsgStorageAdapter.ServerJsonPayload payload = RemnantMsgStorageAdapter.messageSavePayload(target, draftRoot);
        savingSnapshot = currentUndoSnapshot();
        messageRequest.begin(
                jsonPipeline.save(payload.kind(), payload.path(), payload.json()),
                "save",
                target);
        status = remnantText("saving");
    }

    /**
     * Loads the highlighted file among the current search matches; with no match selected it only
     * sets the status.
     */
    private void loadSelected() {
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        EditorJsonViewer.View<String> view = loadView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = remnantText("no_files");
            return;
        }
        closeSelectFlyout();
        closeTextStyleMenu();
        selectedFile = view.selectedSourceIndex();
        String target = files.get(selectedFile);
        beginMessageLoad(target);
        loadOpen = false;
        page = "message";
        status = remnantText("loading");
        init();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if ("gui".equals(kind)) {
            ensureDefaultRemnantGuiJson(entries);
            guiFiles.clear();
            if (entries != null) guiFiles.addAll(entries);
            guiFiles.sort(String.CASE_INSENSITIVE_ORDER);
            selectedGuiFile = clamp(selectedGuiFile, 0, Math.max(0, guiFiles.size() - 1));
            if (guiFindOpen) {
                int current = indexOfGuiFile(string("gui", "default_remnant_msg_gui.json"));
                if (current >= 0 && guiFindSearch.isBlank()) selectedGuiFile = current;
                init();
            }
            return;
        }
        if (!"remnant_msg".equals(kind)) return;
        ensureDefaultRemnantMsgJson(entries);
        files.clear();
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        if (entries != null) files.addAll(entries);
        selectedFile = clamp(selectedFile, 0, Math.max(0, files.size() - 1));
        if (loadOpen) init();
    }

    /**
     * On the first list reply only, saves the bundled sample when no entry ends in that name, then
     * asks for the list again.
     */
    private void ensureDefaultRemnantMsgJson(List<String> entries) {
        if (remnantMsgDefaultChecked) return;
        remnantMsgDefaultChecked = true;
        if (hasEntry(entries, "sample_message.json")) return;
        jsonPipeline.save("remnant_msg", "sample_message.json", defaultRemnantMsgJson());
        jsonPipeline.requestList("remnant_msg");
    }

    private void ensureDefaultRemnantGuiJson(List<String> entries) {
        if (remnantGuiDefaultChecked) return;
        remnantGuiDefaultChecked = true;
        if (hasEntry(entries, "default_remnant_msg_gui.json")) return;
        jsonPipeline.save("gui", "default_remnant_msg_gui.json", defaultRemnantGuiJson());
        jsonPipeline.requestList("gui");
    }

    /**
     * Matches the whole entry or a trailing path segment, ignoring case and slash direction:
     * "Sub\Sample_Message.json" matches sample_message.json.
     */
    private static boolean hasEntry(List<String> entries, String fileName) {
        String target = fileName == null ? "" : fileName.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (target.isBlank() || entries == null) return false;
        for (String entry : entries) {
            String clean = entry == null ? "" : entry.replace('\\', '/').toLowerCase(Locale.ROOT);
            if (clean.equals(target) || clean.endsWith("/" + target)) return true;
        }
        return false;
    }

    /**
     * Compares normalized paths ignoring case; returns 0 when not found in a non-empty list and -1
     * when the list is empty.
     */
    private int indexOfGuiFile(String value) {
        String target = EditorJsonViewer.normalizeRelativeJsonPath(value, "default_remnant_msg_gui.json");
        for (int i = 0; i < guiFiles.size(); i++) {
            String candidate = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(i), "default_remnant_msg_gui.json");
            if (target.equalsIgnoreCase(candidate)) return i;
        }
        return guiFiles.isEmpty() ? -1 : 0;
    }

    /**
     * Bundled resource text when present, otherwise the mapper's default message JSON.
     */
    private String defaultRemnantMsgJson() {
        String resource = "dce_core_defaults/remnant_msg/messages/sample_message.json";
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        return RemnantMsgJsonMapper.defaultMessageJson();
    }

    /**
     * Bundled resource when present; otherwise builds a 420 by 190 layout: a hidden panel, a
     * dialog text element 18 in from each side showing {message}, 420 - 36 = 384 wide, and a 64 by
     * 20 close button at x 420 - 18 - 64 = 338, y 190 - 24 - 6 = 160.
     */
    private String defaultRemnantGuiJson() {
        String resource = "dce_core_defaults/gui/default_remnant_msg_gui.json";
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "remnant_msg");
        root.addProperty("layoutVersion", 1);
        root.addProperty("id", "default_remnant_msg_gui");
        root.addProperty("designPreset", "standard");
        JsonObject buttonConfig = new JsonObject();
        JsonArray vanillaButtons = new JsonArray();
        // The default has no vanilla button overrides.
        buttonConfig.add("vanillaButtons", vanillaButtons);
        root.add("buttonConfig", buttonConfig);
        JsonObject style = new JsonObject();
        style.addProperty("enabled", true);
        style.addProperty("fillColor", "#181D24");
        style.addProperty("fillOpacity", 87);
        style.addProperty("borderColor", "#8DB7FF");
        style.addProperty("outlineGlow", 20);
        root.add("defaultUiStyle", style);
        JsonObject stage = new JsonObject();
        stage.addProperty("width", 420);
        stage.addProperty("height", 190);
        stage.addProperty("runtimeScalePercent", 100);
        stage.addProperty("backgroundColor", "");
        stage.addProperty("backgroundColorNone", true);
        stage.addProperty("backgroundFrameNone", true);
        stage.addProperty("backgroundOverlayColor", "");
        stage.addProperty("backgroundOverlayColorNone", true);
        stage.addProperty("backgroundOverlayOpacity", 0);
        stage.addProperty("backgroundImageOpacity", 100);
        stage.addProperty("backgroundBlur", 0);
        JsonObject grid = new JsonObject();
        grid.addProperty("width", 4);
        grid.addProperty("height", 4);
        stage.add("grid", grid);
        root.add("stage", stage);
        JsonArray elements = new JsonArray();

        JsonObject panel = new JsonObject();
        panel.addProperty("id", "message_panel");
        panel.addProperty("type", "panel");
        panel.addProperty("enabled", true);
        panel.addProperty("x", 0);
        panel.addProperty("y", 0);
        panel.addProperty("w", 420);
        panel.addProperty("h", 190);
        panel.addProperty("opacity", 0);
        panel.addProperty("fill", "");
        panel.addProperty("fillColor", "");
        panel.addProperty("fillOpacity", 0);
        panel.addProperty("fillNone", true);
        panel.addProperty("border", "");
        panel.addProperty("borderColor", "");
        panel.addProperty("borderNone", true);
        panel.addProperty("outlineGlow", 0);
        panel.addProperty("borderGlow", 0);
        panel.addProperty("effect", "none");
        panel.addProperty("effectOpacity", 0);
        elements.add(panel);

        JsonObject text = new JsonObject();
        int messagePadding = 18;
        text.addProperty("id", "message_text");
        text.addProperty("type", "dialog");
        text.addProperty("enabled", true);
        text.addProperty("x", messagePadding);
        text.addProperty("y", 48);
        text.addProperty("w", 420 - messagePadding * 2);
        text.addProperty("h", 108);
        text.addProperty("text", "{message}");
        text.addProperty("fillNone", true);
        text.addProperty("borderNone", true);
        text.addProperty("dialogTextAnim", "none");
        text.addProperty("dialogCursorStyle", "none");
        elements.add(text);

        JsonObject close = new JsonObject();
        close.addProperty("id", "close_button");
        close.addProperty("type", "remnant_close_button");
        close.addProperty("enabled", true);
        close.addProperty("x", 420 - messagePadding - 64);
        close.addProperty("y", 190 - 24 - 6);
        close.addProperty("w", 64);
        close.addProperty("h", 20);
        close.addProperty("text", "dochi_rpg_maker.runtime.remnant_msg.close");
        close.addProperty("textTranslationKey", true);
        close.addProperty("fillColor", "#243D63");
        close.addProperty("fillOpacity", 100);
        close.addProperty("fillColorInherited", false);
        close.addProperty("fillOpacityInherited", false);
        close.addProperty("borderColor", "#8DB7FF");
        close.addProperty("borderNone", false);
        close.addProperty("outlineGlow", 0);
        elements.add(close);
        root.add("elements", elements);
        return GSON.toJson(root);
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json,
            String message) {
        if ("gui".equals(kind)) {
            if (!guiRequest.accepts(requestId, "load", path))
                return;
            guiRequest.clear();
            requestedGuiPath = "";
            if (success && EditorJsonViewer.matchesGuiTypeJson(json, "remnant_msg")) {
                if (pendingGuiPreview) {
                    pendingGuiPreview = false;
                    RemnantMsgViewScreen.openPreview(this, string("message", ""), array("messageStyles").toString(),
                            TextBoxAlignment.from(draftRoot, TextBoxAlignment.key("message"),
                                    TextBoxAlignment.LEFT).serializedName(),
                            path, json);
                    return;
                }
                putString("gui", path);
                guiFindOpen = false;
                status = remnantText("gui_selected");
            } else
                status = remnantText("load_failed") + " " + (message == null ? "" : message);
            init();
            return;
        }
        if ("remnant_msg".equals(kind) && messageRequest.accepts(requestId, "load", path)) {
            messageRequest.clear();
            awaitingInitialMessage = false;
            // A successful message load replaces the draft, records the file, and makes this state
            // both the saved snapshot and the undo baseline. Non-object JSON or a mapper error
            // ends as a load failure with the draft kept.
            if (success) {
                try {
                    if (!JsonParser.parseString(json).isJsonObject())
                        throw new IllegalArgumentException(remnantText("load_failed"));
                    JsonObject loaded = RemnantMsgJsonMapper.readMessageRoot(json, path);
                    draftRoot = loaded;
                    loadedFile = ensureJson(path);
                    savedSnapshot = currentUndoSnapshot();
                    undoHistory.reset(savedSnapshot);
                    EditorSessionMemory.rememberJsonSourceForActive(kind, loadedFile, "");
                    status = remnantText("loaded");
                } catch (RuntimeException invalid) {
                    status = remnantText("load_failed") + " " + invalid.getMessage();
                }
            } else
                status = remnantText("load_failed") + " " + (message == null ? "" : message);
            init();
            return;
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if ("remnant_msg".equals(kind) && messageRequest.accepts(requestId, "save", path)) {
            messageRequest.clear();
            if (success) {
                loadedFile = ensureJson(path);
                savedSnapshot = savingSnapshot;
                saveAsDraft = stripJson(path);
                saveAsOpen = false;
                saveAsError = "";
                init();
                EditorSessionMemory.rememberJsonSourceForActive(kind, loadedFile, "");
                jsonPipeline.requestList(kind);
                status = remnantText("saved");
            } else {
                status = remnantText("save_failed") + " " + (message == null ? "" : message);
                saveAsError = status;
            }
            return;
        }
    }

    /**
     * Returns the request id, or -1 when a request is already pending; the draft is synced first.
     */
    long beginMessageLoad(String path) {
        if (messageRequest.busy()) {
            return -1L;
        }
        syncFields();
        awaitingInitialMessage = true;
        long id = jsonPipeline.requestLoad("remnant_msg", path);
        messageRequest.begin(id, "load", path);
        return id;
    }

    private static String remnantText(String suffix) {
        return DochiGameEditorText.translate("dochi.remnant.editor." + suffix);
    }

    /**
     * Syncs, then closes page-specific UI and ends scrollbar drags before rebuilding on the new
     * page.
     */
    private void switchPage(String nextPage) {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        draggingMessageTextSelection = false;
        editListScrollbarDragging = false;
        editListScrollbarGrabOffsetY = 0;
        page = nextPage;
        init();
    }

    private void selectEditRow(int index) {
        if ("use_conditions".equals(page))
            selectedUseCondition = index;
        else if ("message_conditions".equals(page))
            selectedMessageCondition = index;
        else if ("message_actions".equals(page))
            selectedMessageAction = index;
    }

    /**
     * Removes every checked condition of the list and keeps the selection index, clamped to the
     * new size.
     */
    private void deleteSelectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() <= 0)
            return;
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        deleteCheckedRules(conditions);
        setConditionIndex(useConditions, clamp(index, 0, Math.max(0, conditions.size() - 1)));
        clampEditListScroll(conditions.size());
        status = remnantText("condition_deleted");
    }

    /**
     * Moves to the next type in order, wrapping at the end, and applies defaults for it.
     */
    private void cycleConditionType(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null)
            return;
        put(condition, "type", nextValue(RemnantMsgConditionPanel.typeValues(true), conditionType(condition), "tag"));
        applyConditionDefaults(condition);
        init();
    }

    /**
     * Moves to the next op allowed for the condition's type.
     */
    private void cycleConditionOp(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null)
            return;
        put(condition, "op",
                nextValue(conditionOps(conditionType(condition)), conditionOp(condition),
                        defaultConditionOp(conditionType(condition))));
        init();
    }

    /**
     * Moves to the next action type and applies its defaults.
     */
    private void cycleActionType() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null)
            return;
        put(action, "type", nextValue(RemnantMsgActionPanel.typeValues(true), actionType(action), "command"));
        applyActionDefaults(action);
        init();
    }

    /**
     * Moves to the next action op, stored under the key that type uses.
     */
    private void cycleActionOp() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null)
            return;
        String key = actionOpKey(actionType(action));
        put(action, key,
                nextValue(actionOps(actionType(action)), actionOp(action), defaultActionOp(actionType(action))));
        init();
    }

    /**
     * Stores the value after the current one in the draft, wrapping around.
     */
    private void cycleValue(String key, String[] values, String fallback) {
        putString(key, nextValue(values, string(key, fallback), fallback));
    }

    /**
     * Clamps and stores the index, then returns that element. A non-object element is replaced in
     * place by a default condition, so callers always get an object that lives in the list; null
     * only when the list is empty.
     */
    private JsonObject selectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() == 0)
            return null;
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        setConditionIndex(useConditions, index);
        JsonElement element = conditions.get(index);
        if (element != null && element.isJsonObject())
            return element.getAsJsonObject();
        JsonObject replacement = defaultCondition();
        conditions.set(index, replacement);
        return replacement;
    }

    /**
     * Same as selectedCondition for the action list.
     */
    private JsonObject selectedAction() {
        JsonArray actions = array("messageActions");
        if (actions.size() == 0)
            return null;
        selectedMessageAction = clamp(selectedMessageAction, 0, actions.size() - 1);
        JsonElement element = actions.get(selectedMessageAction);
        if (element != null && element.isJsonObject())
            return element.getAsJsonObject();
        JsonObject replacement = defaultAction();
        actions.set(selectedMessageAction, replacement);
        return replacement;
    }

    private JsonObject defaultCondition() {
        return RemnantMsgConditionPanel.defaultCondition();
    }

    private JsonObject defaultAction() {
        return RemnantMsgActionPanel.defaultAction();
    }

    private void applyConditionDefaults(JsonObject condition) {
        RemnantMsgConditionPanel.applyDefaults(condition);
    }

    private void applyActionDefaults(JsonObject action) {
        RemnantMsgActionPanel.applyDefaults(action);
    }

    // Normalizes the document while keeping checked rules checked by their position in each list.
    private void ensureModernSchema() {
        // Positions are recorded per list before normalizing because checkedRules compares by
        // identity; afterwards the elements at those positions are checked again, skipping
        // positions past the end.
        Map<String, List<Integer>> selected = new HashMap<>();
        for (String key : List.of("useConditions", "messageConditions", "messageActions")) {
            JsonArray values = DialogueDocument.array(draftRoot, key);
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < values.size(); i++)
                if (checkedRules.contains(values.get(i)))
                    indices.add(i);
            selected.put(key, indices);
        }
        draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(draftRoot, loadedFile);
        checkedRules.clear();
        for (Map.Entry<String, List<Integer>> entry : selected.entrySet()) {
            JsonArray values = DialogueDocument.array(draftRoot, entry.getKey());
            for (int index : entry.getValue())
                if (index < values.size())
                    checkedRules.add(values.get(index));
        }
    }

    /**
     * The message page falls through to the action list.
     */
    private JsonArray editingRules() {
        return array("use_conditions".equals(page) ? "useConditions"
                : "message_conditions".equals(page) ? "messageConditions" : "messageActions");
    }

    /**
     * Walks from the end so a removal never shifts elements not yet visited; remove also drops
     * each element from the checked set.
     */
    private void deleteCheckedRules(JsonArray values) {
        for (int i = values.size() - 1; i >= 0; i--)
            if (checkedRules.remove(values.get(i)))
                values.remove(i);
    }

    /**
     * Shows as checked only when the list is non-empty and every element is checked. Clicking
     * clears all when it was checked at build time, otherwise checks all.
     */
    private void addRuleSelectionCheck(int x, int y, JsonArray values) {
        boolean all = values.size() > 0;
        for (JsonElement v : values)
            all &= checkedRules.contains(v);
        boolean clear = all;
        addButton(x, y, 20, "", b -> {
            syncFields();
            for (JsonElement v : editingRules())
                if (clear)
                    checkedRules.remove(v);
                else
                    checkedRules.add(v);
            init();
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, all));
    }

    private void removeLegacyKeys() {
        RemnantMsgDocumentService.removeLegacyMessageKeys(draftRoot);
    }

    private void ensureArray(String key) {
        RemnantMsgDocumentService.ensureArray(draftRoot, key);
    }

    private JsonArray array(String key) {
        return RemnantMsgDocumentService.array(draftRoot, key);
    }

    /**
     * Keeps every page's selection inside its list.
     */
    private void clampSelections() {
        selectedUseCondition = RemnantMsgEditorController.clampIndex(selectedUseCondition, array("useConditions").size());
        selectedMessageCondition = RemnantMsgEditorController.clampIndex(selectedMessageCondition,
                array("messageConditions").size());
        selectedMessageAction = RemnantMsgEditorController.clampIndex(selectedMessageAction,
                array("messageActions").size());
    }

    private int conditionIndex(boolean useConditions) {
        return useConditions ? selectedUseCondition : selectedMessageCondition;
    }

    private void setConditionIndex(boolean useConditions, int index) {
        if (useConditions)
            selectedUseCondition = index;
        else
            selectedMessageCondition = index;
    }

    private String conditionType(JsonObject condition) {
        return RemnantMsgConditionPanel.type(condition);
    }

    private String conditionOp(JsonObject condition) {
        return RemnantMsgConditionPanel.op(condition);
    }

    private String[] conditionOps(String type) {
        return RemnantMsgConditionPanel.opsFor(type);
    }

    private String defaultConditionOp(String type) {
        return RemnantMsgConditionPanel.defaultOp(type);
    }

    private String defaultConditionKey(JsonObject condition) {
        return RemnantMsgConditionPanel.defaultKey(condition);
    }

    private String defaultConditionValue(JsonObject condition) {
        return RemnantMsgConditionPanel.defaultValue(condition);
    }

    private String actionType(JsonObject action) {
        return RemnantMsgActionPanel.type(action);
    }

    private String actionOp(JsonObject action) {
        return RemnantMsgActionPanel.op(action);
    }

    private String actionOpKey(String type) {
        return RemnantMsgActionPanel.opKey(type);
    }

    private String[] actionOps(String type) {
        return RemnantMsgActionPanel.opsFor(type);
    }

    private String defaultActionOp(String type) {
        return RemnantMsgActionPanel.defaultOp(type);
    }

    // Renders in editor coordinates; an open dropdown hides the mouse from the screen beneath it.
    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // At scale close to 1 the pose is left alone. While a dropdown is open the screen beneath
        // gets the pointer at -1000 so nothing shows hover, and the dropdown gets the real
        // position.
        GuiComponentLabelViewport.beginFrame(this);
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                    EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws background, panels and dividers, page content and labels; widgets, alignment
        // buttons, command preview, select flyout and style menu follow only without a blocking
        // overlay. Then the saved state and status; last the overlay over the obscured controls,
        // or the alignment flyout.
        baseLabels.beginFrame();
        popupLabels.beginFrame();
        activeLabels = baseLabels;
        completeCaptionSequence = 0;
        completeMouseX = mouseX;
        completeMouseY = mouseY;
        int screenWidth = editorWidth(), screenHeight = editorHeight();
        RemnantLayout layout = remnantLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xEE111820);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, screenWidth - 24, screenHeight - 62, 0xB51F2228,
                0xFF3A3F4A);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        int panelRight = layout.rightX() + layout.rightW();
        drawPanel(graphics, layout.leftX(), layout.top(), panelRight - layout.leftX(),
                layout.bottom() - layout.top());
        int dividerHeight = layout.bottom() - layout.top();
        int leftDividerX = layout.leftX() + layout.leftW()
                + Math.max(1, (layout.mainX() - layout.leftX() - layout.leftW()) / 2);
        int rightDividerX = layout.mainX() + layout.mainW()
                + Math.max(1, (layout.rightX() - layout.mainX() - layout.mainW()) / 2);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, leftDividerX, layout.top(), dividerHeight, 0xFF556172);
        drawLeftPanel(graphics, layout);
        drawMainPanel(graphics, layout, mouseX, mouseY);
        baseLabels.draw(graphics, font);
        drawRulePanelBoundaries(graphics, layout);
        boolean blockingFlyout = guiFindOpen || loadOpen || saveAsOpen;
        if (!blockingFlyout) {
            drawFieldBackdrops(graphics);
            renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY);
            // The alignment buttons are clipped to their layer region; unclip runs in finally so a
            // failed draw cannot leave the clip set.
            boolean alignmentClip = baseLabels.clip(graphics, alignmentKey);
            try {
                textAlignmentControl.renderButtons(graphics, font, mouseX, mouseY);
            } finally {
                baseLabels.unclip(graphics, alignmentClip);
            }
            drawCommandPreviewSuggestions(graphics, mouseX, mouseY);
            if (!selectFlyoutKey.isBlank())
                drawSelectFlyout(graphics, mouseX, mouseY);
            drawTextStyleMenu(graphics, mouseX, mouseY);
        }
        // Busy shows saving or loading; no saved snapshot shows not saved; otherwise comparing
        // snapshots gives saved or modified.
        String documentState = messageRequest.busy() ? remnantText(messageRequest.saving() ? "saving" : "loading")
                : savedSnapshot.isBlank() ? remnantText("not_saved")
                        : savedSnapshot.equals(currentUndoSnapshot()) ? remnantText("saved") : remnantText("modified");
        remnantCaption(graphics, documentState, screenWidth - 250, 20, 220, 0xFF8DB7FF, false);
        if (!status.isBlank()) {
            // Status width is rounded down to a multiple of 6: at 960 wide, (960 - 72) / 6 = 148,
            // so 888.
            remnantCaption(graphics, status, 36, screenHeight - 30,
                    Math.max(12, Math.max(24, (screenWidth - 72) / 6) * 6), 0xFFA7FF70, false);
        }
        if (blockingFlyout) {
            renderObscuredControls(graphics, mouseX, mouseY, partialTick);
            activeLabels = popupLabels;
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (guiFindOpen)
                    drawGuiFindOverlay(graphics);
                else if (loadOpen)
                    drawLoadOverlay(graphics);
                else
                    drawSaveAsOverlay(graphics);
                popupLabels.draw(graphics, font);
                drawFieldBackdrops(graphics);
                renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        } else if (textAlignmentControl.isOpen()) {
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                textAlignmentControl.renderFlyout(graphics, font, mouseX, mouseY, textAlignmentLabels());
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private static EditorTextAlignmentControl.Labels textAlignmentLabels() {
        return new EditorTextAlignmentControl.Labels(DochiGameEditorText
                        .translateOrFallback("dochi.text_alignment.title", "Text alignment"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.left", "Left"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.center", "Center"),
                DochiGameEditorText.translateOrFallback("dochi.text_alignment.right", "Right"));
    }
    /**
     * contentWidth leaves 10 pixels for the scrollbar when rows overflow the visible count.
     */
    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
        int contentWidth(int total) { return Math.max(24, width - (total > visibleRows ? 10 : 0)); }
    }
    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {}

    /**
     * Draws each box with clipping from its layer, then the message box text on the base layer.
     */
    private void renderRegisteredWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (FieldStyle field : fieldStyles) {
            // Only render fields that belong to the layer currently being drawn (base or popup).
            if (activeLabels == popupLabels != popupNativeKeys.contains(field.box)) {
                continue;
            }
            boolean labelClip = activeLabels.clip(graphics, field.box);
            try {
                field.box.render(graphics, mouseX, mouseY, partialTick);
            } finally {
                activeLabels.unclip(graphics, labelClip);
            }
        }
        // The message box is drawn by renderMessageBoxText, and only on the base layer.
        if (activeLabels == baseLabels && messageBox != null) {
            boolean labelClip = baseLabels.clip(graphics, messageBox);
            try {
                renderMessageBoxText(graphics);
            } finally {
                baseLabels.unclip(graphics, labelClip);
            }
        }
    }

    /**
     * Paints the controls saved when the overlay opened, without layer filtering or clipping.
     */
    private void renderObscuredControls(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawFieldBackdrops(graphics, obscuredFieldStyles);
        for (FieldStyle field : obscuredFieldStyles) {
            field.box().render(graphics, mouseX, mouseY, partialTick);
        }
        if (obscuredMessageBoxVisible && messageBox != null) {
            renderMessageBoxText(graphics);
        }
        drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
    }

    /**
     * File name and id are wrapped to the column and drawn 11 pixels per line below the page tabs.
     */
    private void drawLeftPanel(GuiGraphics graphics, RemnantLayout layout) {
        int x = layout.leftX() + 12;
        int y = layout.top() + 12;
        int w = layout.leftW() - 24;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.pages_600584"), x, y, completeCaptionWidth(x), -7489537, false);
        int ty = y + 164;
        String file = loadedFile.isBlank() ? DochiGameEditorText.translate("dochi.editor.form.unsaved") : loadedFile;
        for (String line : EditorFormStyle.wrap(font, file, w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
        ty += 16;
        remnantCaption(graphics, "ID", x, ty, completeCaptionWidth(x), -7489537, false);
        ty += 16;
        for (String line : EditorFormStyle.wrap(font, string("id", ""), w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
    }

    /**
     * Draws the page body, then the page title at the column's top.
     */
    private void drawMainPanel(GuiGraphics graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        if ("use_conditions".equals(page)) {
            drawConditionPanel(graphics, layout, true, mouseX, mouseY);
        } else if ("message_conditions".equals(page)) {
            drawConditionPanel(graphics, layout, false, mouseX, mouseY);
        } else if ("message_actions".equals(page)) {
            drawActionPanel(graphics, layout, mouseX, mouseY);
        } else {
            drawMessagePanel(graphics, layout);
        }
        remnantCaption(graphics, pageTitle(), x + 12, y + 12, completeCaptionWidth(x + 12), -7489537, false);
    }

    /**
     * Only captions are drawn here; the fields themselves are widgets.
     */
    private void drawMessagePanel(GuiGraphics graphics, RemnantLayout layout) {
        if (awaitingInitialMessage) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.list.loading"), layout.mainX() + 18, layout.top() + 58, 240, DrmUiTextColors.secondary(), false);
            return;
        }
        int x = layout.mainX();
        int y = layout.top();
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.hud_maker.currency.name"), x + 18, y + 58, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.teleporter_editor.field.gui"), x + 18, y + 90, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
        remnantCaption(graphics, DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.message"), x + 18, y + 144, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
    }

    /**
     * Lines separate header, list and detail on list pages; the vertical line at 192 sits between
     * the list and the detail column.
     */
    private void drawRulePanelBoundaries(GuiGraphics graphics, RemnantLayout layout) {
        if (!hasEditableListPage()) {
            return;
        }
        DrmUiSkinRenderer.drawClientDivider(graphics, layout.mainX() + 8, layout.top() + 66, layout.mainW() - 16, -11181710);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.mainX() + 192, layout.top() + 70, Math.max(1, layout.bottom() - layout.top() - 78), -11181710);
    }

    /**
     * Draws the list heading, an empty note, the list and the detail labels for the selected
     * condition.
     */
    private void drawConditionPanel(GuiGraphics graphics, RemnantLayout layout, boolean useConditions, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        EditListLayout list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(conditions.size());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.list"), listX + 28, y + 74, completeCaptionWidth(listX + 28), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (conditions.size() == 0) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.no_conditions_e3c598"), listX, listY + 12, completeCaptionWidth(listX), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        drawCompleteEditList(graphics, list, conditions, false, conditionIndex(useConditions));
        int detailX = x + 204;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.condition_detail_956a30"), detailX, y + 74, completeCaptionWidth(detailX), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedCondition(useConditions);
        if (selected == null) {
            return;
        }
        drawDetailLabels(graphics, detailX, y + 96, conditionDetailLabels(selected));
        // Stored-data conditions warn when the customnpcs mod is absent or the scope is
        // context_entity.
        if ("cnpc_stored_data".equals(conditionType(selected))) {
            String warning = !DochiPlatform.isModLoaded("customnpcs")
                    ? translated("screen.dochi.condition.customnpcs_unavailable", "CustomNPCs is unavailable; this condition evaluates false.")
                    : "context_entity".equals(DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")))
                    ? translated("screen.dochi.condition.context_entity_required", "Context Entity requires an NPC-driven check.")
                    : "";
            if (!warning.isBlank()) {
                remnantCaption(graphics, warning, detailX, y + 288, completeCaptionWidth(detailX), -19861, false);
            }
        }
    }

    private void drawActionPanel(GuiGraphics graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        JsonArray actions = array("messageActions");
        EditListLayout list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(actions.size());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.action_list_67f349"), listX + 28, y + 74, completeCaptionWidth(listX + 28), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (actions.size() == 0) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.no_actions_b6403c"), listX, listY + 12, completeCaptionWidth(listX), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        drawCompleteEditList(graphics, list, actions, true, selectedMessageAction);
        int detailX = x + 204;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.action_detail_8c01e1"), detailX, y + 74, completeCaptionWidth(detailX), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedAction();
        if (selected == null) {
            return;
        }
        drawDetailLabels(graphics, detailX, y + 96, actionDetailLabels(selected));
    }

    /**
     * For stored-data conditions with more than two labels, the second and third labels are
     * swapped.
     */
    private String[] conditionDetailLabels(JsonObject condition) {
        String[] labels = RemnantMsgConditionPanel.detailLabels(condition);
        if ("cnpc_stored_data".equals(conditionType(condition)) && labels.length > 2) {
            String swap = labels[1];
            labels[1] = labels[2];
            labels[2] = swap;
        }
        return labels;
    }

    private String[] actionDetailLabels(JsonObject action) { return RemnantMsgActionPanel.detailLabels(action); }

    /**
     * Each label is translated under dochi.remnant.field with runs of non-alphanumerics turned
     * into underscores: "Item ID" gives item_id. Rows are 32 apart, matching the fields.
     */
    private void drawDetailLabels(GuiGraphics graphics, int x, int y, String... labels) {
        for (int i = 0; i < labels.length; i++) {
            remnantCaption(graphics, DochiGameEditorText.translateOrFallback("dochi.remnant.field." + labels[i].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_"), labels[i]), x, y + i * 32, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    /**
     * Summary of the draft: name, enabled state, GUI, each gate with its mode and rule count, and
     * the trigger. While the select flyout is open it shows only a heading.
     */
    private void drawRightPanel(GuiGraphics graphics, RemnantLayout layout) {
        int x = layout.rightX() + 12;
        int y = layout.top() + 12;
        int w = layout.rightW() - 24;
        if (!selectFlyoutKey.isBlank()) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.select_value_9f8937"), x, y, completeCaptionWidth(x), -7489537, false);
            return;
        }
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.json_static_09e46c"), x, y, completeCaptionWidth(x), -7489537, false);
        remnantCaption(graphics, string("name", ""), x, y + 38, Math.max(12, Math.max(8, w / 6) * 6), -5767312, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.enabled_0af149") + onOff(bool("enabled", true)), x, y + 54, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, "GUI: " + string("gui", ""), x, y + 70, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.use_gate_bb71ab") + onOff(bool("useConditionsEnabled", false)) + " / " + modeText("useConditionMode"), x, y + 110, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.use_conditions_5f1c23") + array("useConditions").size(), x, y + 126, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.view_gate_d80db9") + onOff(bool("messageConditionsEnabled", false)) + " / " + modeText("messageConditionMode"), x, y + 158, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.view_conditions_4bb4e7") + array("messageConditions").size(), x, y + 174, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.view_actions_74799b") + onOff(bool("messageActionsEnabled", false)), x, y + 206, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, triggerLabel(), x, y + 222, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.actions_5ae924") + array("messageActions").size(), x, y + 238, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Renders every child except the message box, which renderMessageBoxText draws.
     */
    private void renderWidgetsExceptMessageBox(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            if (listener == messageBox) {
                continue;
            }
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderChildWidget(GuiEventListener listener, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (listener instanceof Renderable renderable) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws the message box by hand so style spans show: frame, selection highlight, styled text
     * per wrapped line, a blinking cursor, then the scrollbar. Lines are 9 pixels apart, shifted
     * by the box's scroll amount.
     */
    private void renderMessageBoxText(GuiGraphics graphics) {
        if (messageBox == null) {
            return;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int w = Math.max(32, widgetWidth(messageBox, 120));
        int h = Math.max(32, widgetHeight(messageBox, 48));
        boolean focused = isFocusedWidget(messageBox);
        // Fall back to a plain box when the skin does not draw the text field.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x - 2, y - 2, w + 4, h + 4, focused)) {
            graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, focused ? -15325896 : -16249580);
            graphics.renderOutline(x - 2, y - 2, w + 4, h + 4, focused ? -6437377 : -10853005);
        }
        MultilineTextField textField = multilineTextField(messageBox);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        if (textField != null && lines != null) {
            int textX = x + 4;
            int textY = y + 4;
            int textW = Math.max(1, w - 8);
            int textH = Math.max(1, h - 8);
            int scroll = (int) Math.round(multilineScrollAmount(messageBox));
            int cursor = multilineTextCursor(textField);
            // Blink the cursor every 300 ms while focused.
            boolean showCursor = focused && System.currentTimeMillis() / 300L % 2L == 0L;
            Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
            int selectionStart = selection == null ? -1 : stringViewBegin(selection);
            int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
            int lineIndex = 0;
            boolean cursorDrawn = false;
            for (Object line : lines) {
                int begin = stringViewBegin(line);
                int end = stringViewEnd(line);
                int lineY = textY + lineIndex * 9 - scroll;
                lineIndex++;
                // Skip lines scrolled outside the visible text area.
                if (lineY + 9 >= textY && lineY <= textY + textH) {
                    // Line bounds are clamped to the text so substring never goes out of range.
                    int safeBegin = clamp(begin, 0, value.length());
                    int safeEnd = clamp(end, safeBegin, value.length());
                    if (selection != null) {
                        int highlightStart = Math.max(safeBegin, Math.min(selectionStart, selectionEnd));
                        int highlightEnd = Math.min(safeEnd, Math.max(selectionStart, selectionEnd));
                        if (highlightStart < highlightEnd) {
                            int highlightX1 = textX + font.width(value.substring(safeBegin, highlightStart));
                            int highlightX2 = textX + font.width(value.substring(safeBegin, highlightEnd));
                            graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                        }
                    }
                    if (safeBegin < safeEnd) {
                        drawStyledMessageTextRange(graphics, value, safeBegin, safeEnd, textX, lineY, -2039584);
                    }
                    int safeCursor = clamp(cursor, 0, value.length());
                    // The cursor is drawn on the first line containing it, so at a wrap point it
                    // shows at the end of the earlier line; it is kept inside the text area.
                    if (!cursorDrawn && showCursor && safeCursor >= safeBegin && safeCursor <= safeEnd) {
                        int cursorX = textX + font.width(value.substring(safeBegin, safeCursor));
                        cursorX = Math.min(textX + textW - 1, Math.max(textX, cursorX));
                        graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, -1);
                        cursorDrawn = true;
                    }
                }
            }
            EditorMultilineScrollbar.draw(graphics, messageBox);
            return;
        }
    }

    /**
     * Walks code points and draws each run of identically styled characters as one string,
     * advancing x by the drawn width.
     */
    private void drawStyledMessageTextRange(GuiGraphics graphics, String text, int start, int end, int x, int y, int defaultColor) {
        List<EditorTextStyleSpan> spans = messageTextStyleSpans(text == null ? 0 : text.length());
        int segmentStart = start;
        EditorTextStyleSpan active = messageStyleAt(spans, start);
        int cursorX = x;
        int codePoint;
        // Draw runs of code points that share the same style as one segment.
        for (int offset = start; offset < end; offset += Character.charCount(codePoint)) {
            EditorTextStyleSpan nextStyle = messageStyleAt(spans, offset);
            if (!sameMessageTextStyle(active, nextStyle)) {
                cursorX += drawStyledMessageSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
            codePoint = text.codePointAt(offset);
        }
        if (segmentStart < end) {
            drawStyledMessageSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    /**
     * Formatting codes go in front of the text and colour gets full alpha; underline and strike
     * lines are filled under and through the run.
     */
    private int drawStyledMessageSegment(GuiGraphics graphics, String segment, EditorTextStyleSpan style, int x,
                                         int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = messageStylePrefix(style) + segment;
        int color = style == null ? defaultColor : 0xFF000000 | style.color() & 0xFFFFFF;
        graphics.drawString(this.font, render, x, y, color, false);
        int width = this.font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Spans are clamped to the text; a missing start or end becomes -1 and clamps to 0, giving an
     * empty span that is skipped. Colours that fail to parse become the default grey.
     */
    private List<EditorTextStyleSpan> messageTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        for (JsonElement element : this.array("messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) {
                continue;
            }
            spans.add(new EditorTextStyleSpan(
                    start,
                    end,
                    parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 0x00E0E0E0),
                    DialogueDocument.bool(object, "bold", false),
                    DialogueDocument.bool(object, "italic", false),
                    DialogueDocument.bool(object, "underline", false),
                    DialogueDocument.bool(object, "strikethrough", false)
            ));
        }
        return spans;
    }

    /**
     * Later spans in the list win where they overlap.
     */
    private static EditorTextStyleSpan messageStyleAt(List<EditorTextStyleSpan> spans, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan span : spans) {
            if (span.start() <= index && index < span.end()) {
                found = span;
            }
        }
        return found;
    }

    /**
     * Equal by identity or by all attributes; null equals only null.
     */
    private static boolean sameMessageTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.color() == right.color()
                && left.bold() == right.bold()
                && left.italic() == right.italic()
                && left.underline() == right.underline()
                && left.strikethrough() == right.strikethrough();
    }

    // Builds the legacy section-sign formatting codes for the span's bold/italic/underline/strikethrough flags.
    private static String messageStylePrefix(EditorTextStyleSpan style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) {
            out.append('\u00A7').append('l');
        }
        if (style.italic()) {
            out.append('\u00A7').append('o');
        }
        if (style.underline()) {
            out.append('\u00A7').append('n');
        }
        if (style.strikethrough()) {
            out.append('\u00A7').append('m');
        }
        return out.toString();
    }

    /**
     * Only on the message page with no style menu. The box handles the press, then the cursor
     * moves to the character under the pointer and drag mode starts.
     */
    private boolean beginMessageTextSelectionDrag(double rawMouseX, double rawMouseY, double editorMouseX, double editorMouseY) {
        if (!"message".equals(this.page) || this.textStyleRect != null || this.messageBox == null) {
            return false;
        }
        int x = widgetX(this.messageBox, 0);
        int y = widgetY(this.messageBox, 0);
        int width = widgetWidth(this.messageBox, 120);
        int height = widgetHeight(this.messageBox, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) {
            return false;
        }
        boolean handledByBox = invokeMouseClicked(this.messageBox, editorMouseX, editorMouseY, 0);
        this.placeMultilineCursorAt(this.messageBox, editorMouseX, editorMouseY);
        this.invokeFocus(this.messageBox);
        this.setWidgetFocused(this.messageBox, true);
        this.draggingMessageTextSelection = true;
        return handledByBox || this.isFocusedWidget(this.messageBox);
    }

    /**
     * Needs a non-empty selection. Stores the range, loads the last overlapping style into the
     * draft, and opens the menu at the pointer, clamped to fit: at 960 by 540 it is 420 by 360,
     * and a click at x 800 puts it at x 536.
     */
    private boolean openMessageTextStyleMenu(double mouseX, double mouseY) {
        if (!"message".equals(this.page) || this.messageBox == null) {
            return false;
        }
        int x = widgetX(this.messageBox, 0);
        int y = widgetY(this.messageBox, 0);
        int width = widgetWidth(this.messageBox, 120);
        int height = widgetHeight(this.messageBox, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        MultilineTextField textField = multilineTextField(this.messageBox);
        if (textField == null || !multilineTextHasSelection(textField)) {
            return false;
        }
        Object selection = multilineTextSelection(textField);
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        if (start == end) {
            return false;
        }
        // Synced first so the range refers to the text stored in the draft.
        this.syncMessageBoxText();
        this.textStyleStart = start;
        this.textStyleEnd = end;
        this.textStyleClearPending = false;
        this.initTextStyleDraftFromSelection();
        int menuWidth = Math.max(80, Math.min(420, this.editorWidth() - 8));
        int menuHeight = Math.max(50, Math.min(360, this.editorHeight() - 8));
        int menuX = clamp((int) Math.round(mouseX), 4, this.editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, this.editorHeight() - menuHeight - 4);
        this.textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        this.completeStyleReady = false;
        return true;
    }

    /**
     * Clears the menu and every captured action rect.
     */
    private void closeTextStyleMenu() {
        this.textStyleRect = null;
        this.completeStyleReady = false;
        this.textStylePaletteRect = null;
        this.textStyleBoldRect = null;
        this.textStyleItalicRect = null;
        this.textStyleUnderlineRect = null;
        this.textStyleStrikeRect = null;
        this.textStyleApplyRect = null;
        this.textStyleClearRect = null;
        this.textStyleCloseRect = null;
    }

    /**
     * Starts from plain white, then copies the last style overlapping the range when there is one.
     */
    private void initTextStyleDraftFromSelection() {
        this.textStyleR = 255;
        this.textStyleG = 255;
        this.textStyleB = 255;
        this.textStyleBold = false;
        this.textStyleItalic = false;
        this.textStyleUnderline = false;
        this.textStyleStrike = false;
        JsonObject style = this.lastOverlappingTextStyle(this.textStyleStart, this.textStyleEnd);
        if (style == null) {
            return;
        }
        // Channels: 0x1A2B3C gives R 26, G 43, B 60.
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 0x00FFFFFF);
        this.textStyleR = color >> 16 & 255;
        this.textStyleG = color >> 8 & 255;
        this.textStyleB = color & 255;
        this.textStyleBold = DialogueDocument.bool(style, "bold", false);
        this.textStyleItalic = DialogueDocument.bool(style, "italic", false);
        this.textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        this.textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    /**
     * Returns the last style overlapping start to end, both half-open: a style from 5 to 10
     * overlaps 9 to 12 but not 10 to 12.
     */
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : this.array("messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < end && styleEnd > start) {
                found = style;
            }
        }
        return found;
    }

    /**
     * With the menu open it takes every click. Other buttons or clicks outside close it; inside,
     * the palette and each action are tested through their layer and rect. Toggles and palette
     * changes cancel a pending clear; Apply stores the style or clears, then closes.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (this.textStyleRect == null) {
            return false;
        }
        if (this.styleLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            this.closeTextStyleMenu();
            return true;
        }
        if (!this.textStyleRect.contains(mouseX, mouseY)) {
            this.closeTextStyleMenu();
            return true;
        }
        if (this.styleLabels.allows("palette", mouseX, mouseY) && this.updateTextStylePaletteFromMouse(mouseX, mouseY)) {
            return true;
        }
        if (this.styleLabels.allows("action:0", mouseX, mouseY) && this.textStyleBoldRect != null && this.textStyleBoldRect.contains(mouseX, mouseY)) {
            this.textStyleBold = !this.textStyleBold;
            this.textStyleClearPending = false;
            return true;
        }
        if (this.styleLabels.allows("action:1", mouseX, mouseY) && this.textStyleItalicRect != null && this.textStyleItalicRect.contains(mouseX, mouseY)) {
            this.textStyleItalic = !this.textStyleItalic;
            this.textStyleClearPending = false;
            return true;
        }
        if (this.styleLabels.allows("action:2", mouseX, mouseY) && this.textStyleUnderlineRect != null && this.textStyleUnderlineRect.contains(mouseX, mouseY)) {
            this.textStyleUnderline = !this.textStyleUnderline;
            this.textStyleClearPending = false;
            return true;
        }
        if (this.styleLabels.allows("action:3", mouseX, mouseY) && this.textStyleStrikeRect != null && this.textStyleStrikeRect.contains(mouseX, mouseY)) {
            this.textStyleStrike = !this.textStyleStrike;
            this.textStyleClearPending = false;
            return true;
        }
        if (this.styleLabels.allows("action:4", mouseX, mouseY) && this.textStyleApplyRect != null && this.textStyleApplyRect.contains(mouseX, mouseY)) {
            this.applyTextStyleToSelection(this.textStyleClearPending, true);
            return true;
        }
        if (this.styleLabels.allows("action:5", mouseX, mouseY) && this.textStyleClearRect != null && this.textStyleClearRect.contains(mouseX, mouseY)) {
            this.textStyleClearPending = true;
            return true;
        }
        if (this.styleLabels.allows("action:6", mouseX, mouseY) && this.textStyleCloseRect != null && this.textStyleCloseRect.contains(mouseX, mouseY)) {
            this.closeTextStyleMenu();
            return true;
        }
        if (!this.textStyleRect.contains(mouseX, mouseY)) {
            this.closeTextStyleMenu();
        }
        return true;
    }

    /**
     * Maps the pointer inside the palette to a colour and stores its channels.
     */
    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (this.textStyleRect == null || this.textStylePaletteRect == null || !this.textStylePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        int rgb = this.textStyleColorFromPalette(
                (int) Math.round(mouseX) - this.textStylePaletteRect.x(),
                (int) Math.round(mouseY) - this.textStylePaletteRect.y(),
                this.textStylePaletteRect.width(),
                this.textStylePaletteRect.height()
        );
        this.textStyleR = rgb >> 16 & 255;
        this.textStyleG = rgb >> 8 & 255;
        this.textStyleB = rgb & 255;
        this.textStyleClearPending = false;
        return true;
    }

    /**
     * A null style asks replaceSelection to clear the range; its result replaces messageStyles.
     */
    private void applyTextStyleToSelection(boolean clearOnly, boolean closeAfter) {
        if (this.textStyleStart < 0 || this.textStyleEnd <= this.textStyleStart) {
            this.closeTextStyleMenu();
            return;
        }
        RichTextStyleSupport.Style style = clearOnly ? null : new RichTextStyleSupport.Style(
                this.textStyleStart,
                this.textStyleEnd,
                this.textStyleHexColor(),
                this.textStyleBold,
                this.textStyleItalic,
                this.textStyleUnderline,
                this.textStyleStrike
        );
        draftRoot.add("messageStyles", RichTextStyleSupport.replaceSelection(
                this.array("messageStyles"),
                this.textStyleStart,
                this.textStyleEnd,
                style
        ));
        if (closeAfter) {
            this.closeTextStyleMenu();
        }
        this.status = remnantText(clearOnly ? "style_cleared" : "style_applied");
    }

    /**
     * Shifts stored style ranges to follow a text edit from before to after.
     */
    private void adjustMessageStylesForEdit(JsonObject root, String before, String after) {
        if (root == null) {
            return;
        }
        root.add("messageStyles", RichTextStyleSupport.adjustForEdit(DialogueDocument.array(root, "messageStyles"), before, after));
    }


    /**
     * Drawn 850 units forward in z so it sits over everything else. The label layer is reset once
     * per opening; the action rects captured while drawing are what the click handler tests.
     */
    private void drawTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.textStyleRect == null) return;
        int x = this.textStyleRect.x();
        int y = this.textStyleRect.y();
        int w = this.textStyleRect.width();
        if (!this.completeStyleReady) {
            this.styleLabels.reset("editor.style");
            this.styleLabels.region(x + 8, y + 8, w - 16, this.textStyleRect.height() - 16);
            this.completeStyleReady = true;
        }
        this.styleLabels.beginFrame();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 850.0F);
        try {
        EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
        this.styleLabels.text("title", this.font, this.styleText("title", "RGB Palette"), x + 16, y + 14, w - 32, 0xFFA7FF70, false, false);
        this.styleLabels.text("target", this.font, this.styleText("target", "Selected message text"), x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
        this.styleLabels.text("rgb", this.font, "R " + this.textStyleR + "   G " + this.textStyleG + "   B " + this.textStyleB, x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
        this.styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
            int color = 0xFF000000 | this.textStyleR << 16 | this.textStyleG << 8 | this.textStyleB;
            graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
            EditorLabelUi.drawControl(graphics, this.font, DochiGameEditorText.literal(this.textStyleHexColor()), r.x(), r.y(), r.width(), r.height(), 4, true, this.textStyleReadableTextColor(), false);
        });
        this.styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
            this.textStylePaletteRect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
            this.drawTextStylePalette(graphics);
        });
        // Positions in this list match action:0 to action:6 in the click handler.
        List<String> labels = List.of("B", "I", "U", "S", this.styleText("apply", "Apply"), this.styleText("clear", "Clear"), this.styleText("close", "Close"));
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242, w - 32, 6, 36, w - 32, this.font::width);
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            int i = cell.index();
            this.styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                BlueprintRect rect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
                switch (i) {
                    case 0 -> this.textStyleBoldRect = rect;
                    case 1 -> this.textStyleItalicRect = rect;
                    case 2 -> this.textStyleUnderlineRect = rect;
                    case 3 -> this.textStyleStrikeRect = rect;
                    case 4 -> this.textStyleApplyRect = rect;
                    case 5 -> this.textStyleClearRect = rect;
                    default -> this.textStyleCloseRect = rect;
                }
                boolean selected = i == 0 ? this.textStyleBold : i == 1 ? this.textStyleItalic : i == 2 ? this.textStyleUnderline : i == 3 && this.textStyleStrike;
                if (i < 4) this.drawTextStyleToggle(graphics, rect, labels.get(i), selected, mouseX, mouseY);
                else this.drawTextStyleButton(graphics, rect, labels.get(i), mouseX, mouseY, i == 4 ? 0xFF2D4A34 : i == 5 ? (this.textStyleClearPending ? 0xFF6A3030 : 0xFF4A2D34) : 0xFF20252D);
            });
        }
        this.styleLabels.text("guide", this.font, this.styleText(this.textStyleClearPending ? "clear_pending" : "apply_guide", this.textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick style, then press Apply to save it."), x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
        this.styleLabels.draw(graphics, this.font);
        this.renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
        } finally {
            graphics.pose().popPose();
        }
    }

    private String styleText(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback("screen.dochi_rpg_maker.remnant.style." + key, fallback);
    }

    /**
     * Painted in 3-pixel cells; the last row and column are trimmed to the rect.
     */
    private void drawTextStylePalette(GuiGraphics graphics) {
        if (this.textStylePaletteRect == null) return;
        int step = 3;
        for (int py = 0; py < this.textStylePaletteRect.height(); py += step) {
            for (int px = 0; px < this.textStylePaletteRect.width(); px += step) {
                int rgb = this.textStyleColorFromPalette(px, py, this.textStylePaletteRect.width(), this.textStylePaletteRect.height());
                graphics.fill(
                        this.textStylePaletteRect.x() + px,
                        this.textStylePaletteRect.y() + py,
                        this.textStylePaletteRect.x() + Math.min(this.textStylePaletteRect.width(), px + step),
                        this.textStylePaletteRect.y() + Math.min(this.textStylePaletteRect.height(), py + step),
                        0xFF000000 | rgb
                );
            }
        }
        graphics.renderOutline(this.textStylePaletteRect.x(), this.textStylePaletteRect.y(), this.textStylePaletteRect.width(), this.textStylePaletteRect.height(), 0xFF9DC5FF);
    }

    private void drawTextStyleToggle(GuiGraphics graphics, BlueprintRect rect, String label, boolean active, int mouseX, int mouseY) {
        this.drawTextStyleButton(graphics, rect, label, mouseX, mouseY, active ? 0xFF345A32 : 0xFF20252D);
    }

    /**
     * Active toggles and a pending clear are recognized by their fill colour.
     */
    private void drawTextStyleButton(GuiGraphics graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int baseFill) {
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        // Active toggles and a pending clear are drawn in the selected state.
        boolean selected = baseFill == 0xFF345A32 || baseFill == 0xFF6A3030;
        EditorFormStyle.draw(graphics, this.font, rect.x(), rect.y(), rect.width(), rect.height(), label, EditorFormStyle.Role.ACTION, selected, true, hovered || selected);
    }

    /**
     * Hover regions are rebuilt every frame from the current action rects.
     */
    private void renderTextStyleButtonTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        this.hoverText.clearRegions();
        this.addTextStyleHover(this.textStyleBoldRect, "dochi.editor.hover.text_style.bold");
        this.addTextStyleHover(this.textStyleItalicRect, "dochi.editor.hover.text_style.italic");
        this.addTextStyleHover(this.textStyleUnderlineRect, "dochi.editor.hover.text_style.underline");
        this.addTextStyleHover(this.textStyleStrikeRect, "dochi.editor.hover.text_style.strikethrough");
        this.addTextStyleHover(this.textStyleApplyRect, "dochi.editor.hover.text_style.apply");
        this.addTextStyleHover(this.textStyleClearRect, "dochi.editor.hover.text_style.clear");
        this.addTextStyleHover(this.textStyleCloseRect, "dochi.editor.hover.text_style.close");
        this.hoverText.render(graphics, this.font, mouseX, mouseY, this.editorWidth(), this.editorHeight(), false);
    }

	private void addTextStyleHover(BlueprintRect rect, String key) {
		if (rect == null) {
			return;
		}
		hoverText.addRegion(rect.x(), rect.y(), rect.width(), rect.height(), () -> DochiGameEditorText.translateIfKey(key, true));
	}

	/**
	 * R 255, G 128, B 0 gives #FF8000.
	 */
	private String textStyleHexColor() {
		return String.format(Locale.ROOT, "#%02X%02X%02X", clamp(this.textStyleR, 0, 255), clamp(this.textStyleG, 0, 255), clamp(this.textStyleB, 0, 255));
	}

	/**
	 * Dark text over light colours: white has luminance 255, above 150; pure blue gives 29 and
	 * white text.
	 */
	private int textStyleReadableTextColor() {
		int r = clamp(this.textStyleR, 0, 255);
		int g = clamp(this.textStyleG, 0, 255);
		int b = clamp(this.textStyleB, 0, 255);
		int luminance = (int) (0.299F * r + 0.587F * g + 0.114F * b);
		return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
	}

	/**
	 * Hue runs across the width; going down lowers saturation to 0.38 and value to 0.72 at the
	 * bottom row.
	 */
	private int textStyleColorFromPalette(int x, int y, int width, int height) {
		float hue = clampFloat(x / (float) Math.max(1, width - 1), 0.0F, 1.0F);
		float vertical = clampFloat(y / (float) Math.max(1, height - 1), 0.0F, 1.0F);
		float saturation = 1.0F - vertical * 0.62F;
		float value = 1.0F - vertical * 0.28F;
		return textStyleHsvToRgb(hue, saturation, value);
	}

	/**
	 * Six-sector HSV conversion; hue 1 wraps to 0. Top-left, hue 0 with full saturation and value,
	 * falls in sector 0 with r 1 and g, b 0, giving 0xFF0000.
	 */
	private int textStyleHsvToRgb(float hue, float saturation, float value) {
		float h = (hue % 1.0F) * 6.0F;
		int sector = (int) Math.floor(h);
		float fraction = h - sector;
		float p = value * (1.0F - saturation);
		float q = value * (1.0F - fraction * saturation);
		float t = value * (1.0F - (1.0F - fraction) * saturation);
		float r;
		float g;
		float b;
		switch (sector) {
			case 0 -> {
				r = value;
				g = t;
				b = p;
			}
			case 1 -> {
				r = q;
				g = value;
				b = p;
			}
			case 2 -> {
				r = p;
				g = value;
				b = t;
			}
			case 3 -> {
				r = p;
				g = q;
				b = value;
			}
			case 4 -> {
				r = t;
				g = p;
				b = value;
			}
			default -> {
				r = value;
				g = p;
				b = q;
			}
		}
		return (clamp(Math.round(r * 255.0F), 0, 255) << 16) | (clamp(Math.round(g * 255.0F), 0, 255) << 8) | clamp(Math.round(b * 255.0F), 0, 255);
	}

	private static float clampFloat(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Accepts six hex digits with an optional #: "#1a2b3c" parses, "#FFF" returns the fallback.
	 */
	private static int parseEditorHexColor(String value, int fallback) {
		String clean = value == null ? "" : value.trim();
		if (clean.startsWith("#")) {
			clean = clean.substring(1);
		}
		if (clean.length() != 6) {
			return fallback;
		}
		try {
			return Integer.parseInt(clean, 16) & 0xFFFFFF;
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Draws the shell, captions and file list of the load overlay.
	 */
	private void drawLoadOverlay(GuiGraphics graphics) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		EditorJsonViewer.drawShell(graphics, layout);
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.load_remnant_msg_json_f3d37f"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.choose_a_message_json_7e6aac"), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		this.loadSearch = rawFieldOr("loadSearch", this.loadSearch);
		drawCompleteFiles(graphics, false);
	}

	private void drawGuiFindOverlay(GuiGraphics graphics) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		EditorJsonViewer.drawShell(graphics, layout);
		remnantCaption(graphics, translated("screen.dochi_rpg_maker.remnant.picker.gui", "Select Remnant Message GUI JSON"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
		remnantCaption(graphics, translated("screen.dochi_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder."), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		this.guiFindSearch = rawFieldOr("guiFindSearch", this.guiFindSearch);
		drawCompleteFiles(graphics, true);
	}

	/**
	 * Filtered, scrolled view of the file list built from the live search box text.
	 */
	private EditorJsonViewer.View<String> loadView() {
		return EditorJsonViewer.view(this.files, rawFieldOr("loadSearch", this.loadSearch), value -> value, this.selectedFile, this.loadScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
	}

	/**
	 * Converts a scrollbar drag position to a scroll offset over the filtered total.
	 */
	private void updateLoadScrollFromMouse(double mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		this.loadScroll = EditorJsonViewer.scrollFromMouse(layout, loadView().total(), mouseY, this.loadScrollbarGrabOffsetY);
	}

	private EditorJsonViewer.View<String> guiFindView() {
		return EditorJsonViewer.view(this.guiFiles, rawFieldOr("guiFindSearch", this.guiFindSearch), value -> value, this.selectedGuiFile, this.guiFindScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
	}

	private void updateGuiFindScrollFromMouse(double mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		this.guiFindScroll = EditorJsonViewer.scrollFromMouse(layout, guiFindView().total(), mouseY, this.guiFindScrollbarGrabOffsetY);
	}

	/**
	 * Shows the target path under remnant_msg/messages/ built from the box text, plus any save
	 * error.
	 */
	private void drawSaveAsOverlay(GuiGraphics graphics) {
		EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
		drawModal(graphics, saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.save_remnant_msg_as_2ddac6"), saveAs.titleX(), saveAs.titleY(), completeCaptionWidth(saveAs.titleX()), 0xFFA7FF70, false);
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.file_name_09979a"), saveAs.nameLabelX(), saveAs.nameLabelY(), completeCaptionWidth(saveAs.nameLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(), completeCaptionWidth(saveAs.pathLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		String path = "remnant_msg/messages/" + ensureJson(rawFieldOr("saveAs", stripJson(this.loadedFile)));
		remnantCaption(graphics, path, saveAs.pathX(), saveAs.pathY(), Math.max(12, Math.max(12, saveAs.pathWidth() / 6) * 6), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		if (!this.saveAsError.isBlank()) {
			GuiComponentLabelViewport.draw(graphics, this.font, "remnant.save-error", this.saveAsError, saveAs.x() + 16, saveAs.footerY() - 34, saveAs.width() - 32, 28, 0xFFFFB26B, 1.0F, false, null);
		}
	}

	private EditorOwnerTextFlow nativeLabels(Object key) {
		return this.popupNativeKeys.contains(key) ? popupLabels : baseLabels;
	}

	/**
	 * Sets up label layers: base regions for the left and main columns, split into header, list
	 * and detail on list pages, and the flyout region in the popup layer. Fields and buttons join
	 * the popup layer when an overlay blocks or they lie in the flyout; the layout callback writes
	 * each new position back.
	 */
	private void prepareCompleteRemnant() {
		completeEdit = completeEditPages.computeIfAbsent(page, key -> new EditorLabelList());
		popupNativeKeys.clear();
		boolean blocking = guiFindOpen || loadOpen || saveAsOpen;
		RemnantLayout l = remnantLayout();
		if (!blocking) {
			baseLabels.reset("remnant:" + page);
			baseLabels.region(l.leftX() + 8, l.top() + 8, l.leftW() - 16, l.bottom()-l.top()-16);
			if (hasEditableListPage()) {
				baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom()-l.top()-16);
				baseLabels.region(l.mainX() + 8, l.top() + 70, 180, l.bottom()-l.top()-78);
				baseLabels.region(l.mainX() + 196, l.top() + 70, l.mainW() - 204, l.bottom()-l.top()-78);
			} else {
				baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom()-l.top()-16);
			}
		}
		popupLabels.reset("remnant.popup:" + loadOpen + ":" + guiFindOpen + ":" + saveAsOpen + ":" + selectFlyoutKey);
		if (selectFlyoutRect != null) {
			BlueprintRect r = selectFlyoutRect;
			popupLabels.region(r.x() + 8, r.y() + 8, r.width() - 16, r.height() - 16);
		}
		for (FieldStyle f : fieldStyles) {
			boolean popup = blocking || selectFlyoutRect != null && selectFlyoutRect.contains(f.x, f.y);
			EditorOwnerTextFlow flow = popup ? popupLabels : baseLabels;
			if (popup) {
				popupNativeKeys.add(f.box);
			}
			flow.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", r1 -> {
				f.x = r1.x();
				f.y = r1.y();
				f.height = r1.height();
				EditorOwnerFormFlow.widget(f.box, r1);
			});
		}
		for (StyledButton button : styledButtons) {
			boolean popup = blocking || selectFlyoutRect != null && selectFlyoutRect.contains(button.x, button.y);
			if (popup) {
				popupNativeKeys.add(button.button);
			}
			// Top bar buttons above y 50 stay out of the flow, but are still marked popup when an
			// overlay blocks.
			if (button.y < 50) {
				continue;
			}
			EditorFormStyle.State style = formStyles.get(button);
			EditorFormStyle.Role role = button.switchStyle ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role();
			int h = EditorFormStyle.height(this.font, button.label, button.width, role);
			(popup ? popupLabels : baseLabels).nativeControl(button.button, button.x, button.y, button.width, 20, h, button.label, r1 -> {
				button.x = r1.x();
				button.y = r1.y();
				button.height = r1.height();
				EditorOwnerFormFlow.widget(button.button, r1);
			});
		}
		if (!blocking && messageBox != null) {
			// The box is captured in a local so the callback keeps pointing at this build's box.
			GuiEventListener retainedMessageBox = messageBox;
			int x = widgetX(messageBox, 0);
			int y = widgetY(messageBox, 0);
			int w = widgetWidth(messageBox, 120);
			int h = widgetHeight(messageBox, 48);
			messageRect = new EditorOwnerFormFlow.Rect(x, y, w, h);
			baseLabels.nativeControl(messageBox, x, y, w, h, h, "", r1 -> {
				messageRect = r1;
				EditorOwnerFormFlow.widget(retainedMessageBox, r1);
			});
			// The alignment button is flowed as a control just outside the box's top right, keyed
			// by alignmentKey.
			baseLabels.nativeControl(alignmentKey, x + w + 6 - EditorTextAlignmentControl.buttonWidth(), y - 6 - EditorTextAlignmentControl.buttonHeight(), EditorTextAlignmentControl.buttonWidth(), EditorTextAlignmentControl.buttonHeight(), EditorTextAlignmentControl.buttonHeight(), "", r1 -> textAlignmentControl.move(TextBoxAlignment.key("message"), r1.x(), r1.y()));
		}
	}

	/**
	 * Width from x to its column's right edge, minus a margin, never under 12. In the base layer,
	 * list pages split the main column 196 from its start.
	 */
	private int completeCaptionWidth(int x) {
		if (activeLabels == popupLabels) {
			if (selectFlyoutRect != null) {
				return Math.max(12, selectFlyoutRect.x() + selectFlyoutRect.width() - 12 - x);
			}
			EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
			return Math.max(12, l.x() + l.width() - 16 - x);
		}
		RemnantLayout l = remnantLayout();
		if (x < l.mainX()) {
			return Math.max(12, l.leftX() + l.leftW() - 12 - x);
		}
		if (hasEditableListPage() && x < l.mainX() + 196) {
			return Math.max(12, l.mainX() + 190 - x);
		}
		return Math.max(12, l.mainX() + l.mainW() - 16 - x);
	}

	/**
	 * Captions above the layout top, in the bottom 28 pixels, or on a blocking overlay go straight
	 * to the label viewport; others join the active layer. Keys come from a per-frame counter, so
	 * a caption's key depends on its draw order.
	 */
	private void remnantCaption(GuiGraphics graphics, Object value, int x, int y, int width, int color, boolean shadow) {
		String text = value instanceof Component component ? component.getString() : String.valueOf(value);
		String key = "remnant.caption:" + (completeCaptionSequence++);
		if (y < remnantLayout().top() || y >= editorHeight() - 28 || activeLabels == popupLabels && (loadOpen || guiFindOpen || saveAsOpen)) {
			GuiComponentLabelViewport.draw(graphics, this.font, key, text, x, y, Math.max(12, width), 18, color, 1.0F, false, null);
			return;
		}
		activeLabels.text(key, this.font, text, x, y, Math.max(12, width), color, shadow, false);
	}

	/**
	 * With sources, a visible row's position maps to the original list index; without, the row
	 * index is used.
	 */
	private void completeRowHits(List<HitRow> out, EditorLabelList list, EditorOwnerFormFlow.Rect rect, List<Integer> sources) {
		out.clear();
		for (LabelFlowLayout.Cell row : list.visibleRows()) {
			out.add(new HitRow(row.x(), row.y(), row.width(), row.height(), sources == null ? row.index() : sources.get(row.index()), rect.y(), rect.y() + rect.height()));
		}
	}

	/**
	 * Each row shows the type and a summary; non-object elements are shown as defaults. A pending
	 * reveal is applied once and reset.
	 */
	private void drawCompleteEditList(GuiGraphics graphics, EditListLayout list, JsonArray values, boolean actions, int selected) {
		baseLabels.content("edit-list", list.x(), list.y(), list.width(), list.height(), r -> {
			List<List<Component>> rows = new ArrayList<>();
			for (JsonElement element : values) {
				JsonObject v = element.isJsonObject() ? element.getAsJsonObject() : actions ? defaultAction() : defaultCondition();
				rows.add(List.of(DochiGameEditorText.literal(displaySelectValue(actions ? "action.type" : "condition.type", actions ? actionType(v) : conditionType(v))), DochiGameEditorText.literal(actions ? RemnantMsgActionPanel.summary(v) : displaySelectValue("condition.op", conditionOp(v)) + " " + RemnantMsgConditionPanel.summary(v))));
			}
			completeEdit.entries(rows);
			completeEdit.checkedRows(index -> index < values.size() && checkedRules.contains(values.get(index)));
			completeEdit.bounds(font, r.x(), r.y(), r.width(), r.height());
			if (completeEditReveal >= 0) {
				completeEdit.reveal(completeEditReveal);
				completeEditReveal = -1;
			}
			completeEdit.draw(graphics, font, selected, completeMouseX, completeMouseY);
			completeRowHits(editRows, completeEdit, r, null);
		});
	}

    /**
     * The selected row is found among filtered matches by source index, -1 when filtered out.
     */
    private void drawCompleteFiles(GuiGraphics graphics, boolean gui) {
        EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.View<String> view = gui ? guiFindView() : loadView();
        List<EditorJsonViewer.IndexedEntry<String>> entries = view.matches();
        EditorLabelList list = gui ? completeGui : completeLoad;
        int source = gui ? selectedGuiFile : selectedFile;
        int selected = -1;
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).sourceIndex() == source) selected = i;
        list.entries(entries.stream().map(v -> List.of(DochiGameEditorText.literal(v.value()))).toList());
        list.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
        list.draw(graphics, font, selected, completeMouseX, completeMouseY);
        completeRowHits(gui ? guiFindRows : loadRows, list,
        new EditorOwnerFormFlow.Rect(l.listX(), l.listY(), l.listWidth(), l.listHeight()),
        entries.stream().map(v -> v.sourceIndex()).toList());
    }

    private boolean scrollCompleteMessage(double x, double y, double delta) {
        try {
            // Resolve mouseScrolled reflectively so both the 3- and 4-argument signatures work.
            for (Method method : messageBox.getClass().getMethods()) {
                // The first matching method decides the result, whether it reports handled or not.
                if (!(method.getName().equals("mouseScrolled") || method.getName().equals("m_6050_")) || method.getParameterCount() != 3 && method.getParameterCount() != 4) continue;
                method.setAccessible(true);
                Object result = method.getParameterCount() == 4 ? method.invoke(messageBox, x, y, 0D, delta) : method.invoke(messageBox, x, y, delta);
                return Boolean.TRUE.equals(result);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Every button is both a real widget and a StyledButton drawn by drawStyledButtons. Top bar
     * and find buttons stay 20 tall; others take the height their label needs at the final width,
     * which is at least 24.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        int completeH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION)
                : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press));
        if (EditorControlStyle.isFind(label)) {
            button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        }
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, press, false, false, false));
        return button;
    }

    /**
     * At least 72 wide with a label, 38 without.
     */
    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width);
        int completeH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.SWITCH)
                : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press));
        if (EditorControlStyle.isFind(label)) {
            button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        }
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, press, true, active, false));
        return button;
    }

    /**
     * Boxes are borderless and drawn over backdrops painted here. The responder writes each change
     * at once: name and GUI into the draft, condition and action boxes through the page's write
     * method, the Save As box into saveAsDraft.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(key));
        box.setBordered(false);
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        boxes.put(key, box);
        box.setResponder(valueText -> {
            if ("name".equals(key) || "gui".equals(key)) putString(key, valueText);
            else if (key.startsWith("condition.")) writeConditionFields(selectedCondition("use_conditions".equals(page)));
            else if (key.startsWith("action.")) writeActionFields(selectedAction());
            else if ("saveAs".equals(key)) saveAsDraft = valueText;
        });
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        messageBox = null;
        saveAsBox = null;
        loadSearchBox = null;
    }

    private void drawFieldBackdrops(GuiGraphics graphics) {
        drawFieldBackdrops(graphics, fieldStyles);
    }

    /**
     * Skin drawing takes over when it reports success; otherwise a flat box with a top highlight
     * and outline.
     */
    private void drawFieldBackdrops(GuiGraphics graphics, List<FieldStyle> fields) {
        for (FieldStyle field : fields) {
            // Only draw fields belonging to the currently active layer (popup or base).
            if (activeLabels == popupLabels != popupNativeKeys.contains(field.box)) continue;
            boolean completeClip = activeLabels.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box());
                if (DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(), field.width(), field.height(), focused))
                    continue;
                graphics.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(),
                        focused ? 0xFF162538 : 0xFF141B25);
                graphics.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4,
                        focused ? 0x553A7BFF : 0x221F5C9A);
                graphics.renderOutline(field.x(), field.y(), field.width(), field.height(),
                        focused ? 0xFF9DC5FF : 0xFF5A6573);
            } finally {
                activeLabels.unclip(graphics, completeClip);
            }
        }
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        drawStyledButtons(graphics, mouseX, mouseY, styledButtons);
    }

    /**
     * Draws only buttons on the active layer, each clipped to it, with hover only for enabled
     * ones.
     */
    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
        for (StyledButton b : buttons) {
            if (activeLabels == popupLabels != popupNativeKeys.contains(b.button)) continue;
            boolean completeClip = activeLabels.clip(graphics, b.button);
            try {
                EditorFormStyle.State style = formStyles.get(b);
                EditorFormStyle.draw(graphics, font, b.x(), b.y(), b.width(), b.height(), b.label(),
                        b.switchStyle() ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role(),
                        style == null ? b.active() : style.selected(), !b.disabled(),
                        !b.disabled() && inside(mouseX, mouseY, b.x(), b.y(), b.width(), b.height()));
            } finally {
                activeLabels.unclip(graphics, completeClip);
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
    }

    private void drawModal(GuiGraphics graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFlyoutPanel(GuiGraphics graphics, BlueprintRect rect) {
        if (rect == null) return;
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), 0xF2161E29, 0xFF8DB7FF);
    }

    /**
     * At 960 by 540: left column x 24 width 184, main x 220 to 936, width 716, top 62, bottom 496.
     */
    private RemnantLayout remnantLayout() {
        int leftX = 24;
        int leftW = 184;
        int mainX = leftX + leftW + 12;
        int rightX = editorWidth() - 24;
        return new RemnantLayout(62, editorHeight() - 44, leftX, leftW,
                mainX, rightX - mainX, rightX, 0);
    }

    /**
     * Converts editor coordinates to screen pixels, rounding outward so the clip covers the whole
     * area.
     */
    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor(
                (int) Math.floor(x1 * scale),
                (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale),
                (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    /**
     * At 540 high: y 150, height 496 - 150 - 12 = 334, 11 visible rows.
     */
    private EditListLayout editListLayout(RemnantLayout layout) {
        int x = layout.mainX() + 16;
        int y = layout.top() + 88;
        int width = 166;
        int height = Math.max(EDIT_LIST_ROW_HEIGHT, layout.bottom() - y - 12);
        return new EditListLayout(x, y, width, height, Math.max(1, height / EDIT_LIST_ROW_HEIGHT));
    }

    private boolean hasEditableListPage() {
        return "use_conditions".equals(page)
                || "message_conditions".equals(page)
                || "message_actions".equals(page);
    }

    private int editListSize() {
        return switch (page) {
            case "use_conditions" -> array("useConditions").size();
            case "message_conditions" -> array("messageConditions").size();
            case "message_actions" -> array("messageActions").size();
            default -> 0;
        };
    }

    private int editListScroll() {
        return switch (page) {
            case "use_conditions" -> useConditionScroll;
            case "message_conditions" -> messageConditionScroll;
            case "message_actions" -> messageActionScroll;
            default -> 0;
        };
    }

    /**
     * Negative values become 0; the message page has no list scroll.
     */
    private void setEditListScroll(int value) {
        int clean = Math.max(0, value);
        switch (page) {
            case "use_conditions" -> useConditionScroll = clean;
            case "message_conditions" -> messageConditionScroll = clean;
            case "message_actions" -> messageActionScroll = clean;
            default -> {
            }
        }
    }

    private int editListMaxScroll() {
        EditListLayout list = editListLayout(remnantLayout());
        return Math.max(0, editListSize() - list.visibleRows());
    }

    /**
     * Clamps the page's scroll to the rows that exist, then builds hit rows for the visible ones,
     * 24 tall on a 28 pitch, plus scrollbar geometry.
     */
    private void rebuildEditRows(RemnantLayout layout, int total) {
        EditListLayout list = editListLayout(layout);
        int scroll = clamp(editListScroll(), 0, Math.max(0, total - list.visibleRows()));
        setEditListScroll(scroll);
        int contentWidth = list.contentWidth(total);
        int end = Math.min(total, scroll + list.visibleRows());
        for (int i = scroll; i < end; i++) {
            editRows.add(new HitRow(list.x(), list.y() + (i - scroll) * EDIT_LIST_ROW_HEIGHT, contentWidth, 24, i));
        }
        editListScrollbar = EditorListScrollbar.of(list.x(), list.y(), list.width(), list.height(),
                total, list.visibleRows(), scroll);
    }

    /**
     * Only records the row; the next draw reveals it.
     */
    private void ensureEditSelectionVisible(int total, int selected) {
        completeEditReveal = selected;
    }

    private void clampEditListScroll(int total) {
        EditListLayout list = editListLayout(remnantLayout());
        setEditListScroll(clamp(editListScroll(), 0, Math.max(0, total - list.visibleRows())));
    }

    /**
     * A change rebuilds so row hits follow the new scroll.
     */
    private void updateEditListScrollFromMouse(double mouseY) {
        if (editListScrollbar == null || !editListScrollbar.visible()) {
            setEditListScroll(0);
            return;
        }
        int next = EditorListScrollbar.scrollFromMouse(editListScrollbar, mouseY, editListScrollbarGrabOffsetY);
        if (next != editListScroll()) {
            setEditListScroll(next);
            init();
        }
    }

    private double renderScale() {
        return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /**
     * At scale 2, screen x 400 becomes editor x 200.
     */
    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 540);
    }

    private int loadW() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).width();
    }

    private int loadH() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).height();
    }

    private int loadX() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).x();
    }

    private int loadY() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).y();
    }

    private String pageTitle() {
        return switch (page) {
            case "use_conditions" -> DochiGameEditorText.translate("dochi.editor.labels.use_conditions_3f56a7");
            case "message_conditions" -> DochiGameEditorText.translate("dochi.editor.labels.message_conditions_e12fae");
            case "message_actions" -> DochiGameEditorText.translate("dochi.editor.labels.message_actions_4467ad");
            default -> DochiGameEditorText.translate("dochi.editor.labels.message_cfc6df");
        };
    }

    private String pageButtonLabel(String label, String targetPage) {
        return page.equals(targetPage) ? "> " + label : label;
    }

    private String modeLabel(String mode) {
        return DochiGameEditorText.translate("dochi.editor.labels.mode_fc04a4") + modeTextValue(mode);
    }

    private String modeText(String key) {
        return modeTextValue(string(key, "and"));
    }

    private String modeTextValue(String value) {
        return "or".equalsIgnoreCase(value)
                ? DochiGameEditorText.translate("dochi.editor.labels.or_f579c5")
                : DochiGameEditorText.translate("dochi.editor.labels.and_c2f934");
    }

    /**
     * Compares by identity with the screen's focused element, read reflectively; false when the
     * lookup fails.
     */
    private boolean isFocusedWidget(GuiEventListener listener) {
        try {
            Method method = findMethodInHierarchy(this.getClass(), "m_7222_", "getFocused");
            return method.invoke(this) == listener;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * The focused widget gets the character first, then the rest in order.
     */
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) return true;
        }
        for (GuiEventListener listener : children()) {
            if (!isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) return true;
        }
        return false;
    }

    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
    }

    private void setWidgetFocused(Object widget, boolean focused) {
        if (widget == null) return;
        try {
            Method method = findMethodInHierarchy(widget.getClass(), "m_93692_", "setFocused", boolean.class);
            method.invoke(widget, focused);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Left-click only; skips disabled or inactive buttons, ones their layer clips here, and, while
     * the flyout is open, ones outside the popup layer. The first button under the pointer in list
     * order is pressed.
     */
    private boolean invokeStyledButtonAt(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.disabled() || !styledButton.button().active || !nativeLabels(styledButton.button()).allows(styledButton.button(), mouseX, mouseY) || !selectFlyoutKey.isBlank() != popupNativeKeys.contains(styledButton.button()) && !selectFlyoutKey.isBlank())
                continue;
            if (inside(mouseX, mouseY, styledButton.x(), styledButton.y(), styledButton.width(), styledButton.height())) {
                invokeButtonPress(styledButton.press(), styledButton.button());
                return true;
            }
        }
        return false;
    }

    private static void invokeButtonPress(Button.OnPress press, Button button) {
        if (press != null && button != null) press.onPress(button);
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY,
                                              int button, double dragX, double dragY) {
        return listener != null && listener.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseReleased(mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    /**
     * Calls a no-argument method under either name; null on any failure or a null target.
     */
    private static Object invokeNoArgOptional(Object target, String runtimeName, String mappedName) {
        if (target == null) return null;
        try {
            Method method = findMethodInHierarchy(target.getClass(), runtimeName, mappedName);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        if (box == null || MULTILINE_TEXT_FIELD == null) return null;
        try {
            return (MultilineTextField) MULTILINE_TEXT_FIELD.get(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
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
        if (box == null || MULTILINE_SCROLL_AMOUNT == null) return 0.0D;
        try {
            return MULTILINE_SCROLL_AMOUNT.getDouble(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return 0.0D;
        }
    }

    /**
     * StringView bounds, read as a method or field under either name; 0 when neither works.
     */
    private static int stringViewBegin(Object view) {
        return stringViewIndex(view, "f_238590_", "beginIndex");
    }

    private static int stringViewEnd(Object view) {
        return stringViewIndex(view, "f_238654_", "endIndex");
    }

    private static int stringViewIndex(Object view, String runtimeName, String mappedName) {
        Object value = invokeNoArgOptional(view, runtimeName, mappedName);
        if (value instanceof Number number) return number.intValue();
        try {
            Field field = findFieldInHierarchy(view.getClass(), runtimeName, mappedName);
            return field.getInt(view);
        } catch (ReflectiveOperationException ignored) {
            return 0;
        }
    }

    /**
     * Finds the wrapped line under the pointer from its y and the scroll, then the character in
     * it; past the last line the cursor goes to the end of the text.
     */
    private boolean placeMultilineCursorAt(MultiLineEditBox box, double editorMouseX, double editorMouseY) {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) return false;

        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        // Lines are 9 pixels tall.
        int targetLine = Math.max(0, (int) Math.floor((editorMouseY - textY + scroll) / 9.0D));
        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, editorMouseX));
            lineIndex++;
        }
        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback);
    }

    /**
     * Returns the first character whose midpoint lies right of the pointer, so clicking a
     * character's left half lands before it; past all midpoints gives end.
     */
    private int cursorIndexForLine(String value, int begin, int end, int textX, double editorMouseX) {
        if (editorMouseX <= textX || begin >= end) return begin;
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            int nextWidth = this.font.width(value.substring(begin, i + 1));
            double midpoint = textX + (previousWidth + nextWidth) / 2.0D;
            if (editorMouseX < midpoint) return i;
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * Clears selecting first so the move does not extend a selection.
     */
    private static boolean setMultilineCursor(MultilineTextField textField, int cursor) {
        if (textField == null) return false;
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, Math.max(0, cursor));
        return true;
    }

    /**
     * Sets the first named int field found; true on success.
     */
    private static boolean setIntFieldAny(Object target, int value, String... names) {
        if (target == null) return false;
        for (String name : names) {
            try {
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                field.setInt(target, value);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * Runs the first named field that holds a Runnable.
     */
    private static void invokeRunnableFieldAny(Object target, String... names) {
        if (target == null) return;
        for (String name : names) {
            try {
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                Object value = field.get(target);
                if (value instanceof Runnable runnable) {
                    runnable.run();
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    private static Object invokeNoArgAny(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Method method = findMethodInHierarchy(target.getClass(), name, name);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private static Object staticField(Class<?> type, String fieldName) throws ReflectiveOperationException {
        Field field = findFieldInHierarchy(type, fieldName, fieldName);
        return field.get(null);
    }

    private static Object fieldValue(Object target, String fieldName) throws ReflectiveOperationException {
        if (target == null) return null;
        Field field = findFieldInHierarchy(target.getClass(), fieldName, fieldName);
        return field.get(target);
    }

    /**
     * Method first, then field; text values are parsed as integers, and any failure gives the
     * fallback.
     */
    private static int intValue(Object target, String methodName, String fieldName, int fallback) {
        if (target == null) return fallback;
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            if (value instanceof Number number) return number.intValue();
            return Integer.parseInt(String.valueOf(value));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Object value = fieldValue(target, fieldName);
                if (value instanceof Number number) return number.intValue();
                return Integer.parseInt(String.valueOf(value));
            } catch (ReflectiveOperationException | RuntimeException ignoredField) {
                return fallback;
            }
        }
    }

    /**
     * Method first, then field, as trimmed component text; failures give an empty string.
     */
    private static String stringValue(Object target, String methodName, String fieldName) {
        if (target == null) return "";
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            return value == null ? "" : componentString(value).trim();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Object value = fieldValue(target, fieldName);
                return value == null ? "" : componentString(value).trim();
            } catch (ReflectiveOperationException | RuntimeException ignoredField) {
                return "";
            }
        }
    }

    /**
     * Looks up declared methods, private ones included, in the class then each superclass, trying
     * runtimeName before mappedName at each level; the exception names runtimeName.
     */
    private static Method findMethodInHierarchy(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(runtimeName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                try {
                    Method method = current.getDeclaredMethod(mappedName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignoredMapped) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName);
    }

    /**
     * Same search as findMethodInHierarchy, for fields.
     */
    private static Field findFieldInHierarchy(Class<?> type, String runtimeName, String mappedName) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(runtimeName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                try {
                    Field field = current.getDeclaredField(mappedName);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignoredMapped) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName);
    }

    /**
     * Current text of a built box, or the fallback when that box does not exist in this build.
     */
    private String rawFieldOr(String key, String fallback) {
        EditBox box = this.boxes.get(key);
        if (box == null) return fallback == null ? "" : fallback;
        Object value = box.getValue();
        return value == null ? fallback == null ? "" : fallback : value.toString();
    }

    private String string(String key, String fallback) {
        return string(this.draftRoot, key, fallback);
    }

    /**
     * Missing or null gives the fallback, and so does a value that cannot be read as a string,
     * such as an object.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && !element.isJsonNull() ? element.getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Missing, null or non-boolean values give the fallback.
     */
    private boolean bool(String key, boolean fallback) {
        try {
            JsonElement element = this.draftRoot == null ? null : this.draftRoot.get(key);
            return element != null && !element.isJsonNull() ? element.getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void putString(String key, String value) {
        this.draftRoot.addProperty(key, value == null ? "" : value);
    }

    private void putBool(String key, boolean value) {
        this.draftRoot.addProperty(key, value);
    }

    private static void put(JsonObject object, String key, String value) {
        object.addProperty(key, value == null ? "" : value);
    }

    /**
     * Case-insensitive; with and/or, "OR" gives "and", "and" gives "or", and an unknown value
     * gives the first entry.
     */
    private static String nextValue(String[] values, String current, String fallback) {
        if (values.length == 0) return fallback;
        String clean = current == null || current.isBlank() ? fallback : current;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(clean)) return values[(i + 1) % values.length];
        }
        return values[0];
    }

    private static String ensureJson(String value) {
        return RemnantMsgEditorController.ensureJson(value);
    }

    private static String stripJson(String value) {
        return RemnantMsgEditorController.stripJson(value);
    }

    /**
     * Returns the first non-blank value, trimmed.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    private static String translated(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback(key, fallback);
    }

    private static String onOff(boolean value) {
        return value ? DochiGameEditorText.translate("dochi.editor.labels.on_387d7a") : DochiGameEditorText.translate("dochi.editor.labels.off_ad5048");
    }

    /**
     * Both edges are inclusive.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int maxLength) {
        box.setCharacterLimit(maxLength);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) {
        box.setValueListener(listener);
    }

    private static String getMultilineValue(MultiLineEditBox box) {
        return box == null ? "" : box.getValue();
    }

    /**
     * Widget position and size fields are read reflectively under either name, with the fallback
     * on failure.
     */
    private static int widgetX(Object widget, int fallback) {
        return intField(widget, "f_93620_", "x", fallback);
    }

    private static int widgetY(Object widget, int fallback) {
        return intField(widget, "f_93621_", "y", fallback);
    }

    private static int widgetWidth(Object widget, int fallback) {
        return intField(widget, "f_93618_", "width", fallback);
    }

    private static int widgetHeight(Object widget, int fallback) {
        return intField(widget, "f_93619_", "height", fallback);
    }

    private static int intField(Object target, String runtimeName, String mappedName, int fallback) {
        if (target == null) return fallback;
        try {
            Field field = findFieldInHierarchy(target.getClass(), runtimeName, mappedName);
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setBoxValue(EditBox box, String value) {
        if (box != null) box.setValue(value == null ? "" : value);
    }

    /**
     * Row hit area with an optional vertical clip; contains needs the point within the clip, top
     * inclusive and bottom exclusive, and inside the row. The five-argument constructor leaves the
     * clip unbounded.
     */
    private static final class HitRow {
        int x;
        int y;
        int width;
        int height;
        int index;
        int clipTop;
        int clipBottom;

        private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() { return x; }

        int y() { return y; }

        int width() { return width; }

        int height() { return height; }

        int index() { return index; }

        int clipTop() { return clipTop; }

        int clipBottom() { return clipBottom; }

        HitRow(int x, int y, int width, int height, int index) {
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        boolean contains(double mx, double my) {
            return my >= this.clipTop && my < this.clipBottom && inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }

    /**
     * Select flyout row carrying its value, with the same clipping rule as HitRow.
     */
    private static final class SelectRow {
        int x;
        int y;
        int width;
        int height;
        String value;
        int clipTop;
        int clipBottom;

        private SelectRow(int x, int y, int width, int height, String value, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.value = value;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() { return x; }

        int y() { return y; }

        int width() { return width; }

        int height() { return height; }

        String value() { return value; }

        int clipTop() { return clipTop; }

        int clipBottom() { return clipBottom; }

        SelectRow(int x, int y, int width, int height, String value) {
            this(x, y, width, height, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        boolean contains(double mx, double my) {
            return my >= this.clipTop && my < this.clipBottom && inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }

    /**
     * Drawing and hit-testing data for a button; the layout callbacks change its position and
     * height after creation.
     */
    private static final class StyledButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String label;
        Button.OnPress press;
        boolean switchStyle;
        boolean active;
        boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label,
                             Button.OnPress press, boolean switchStyle, boolean active, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.press = press;
            this.switchStyle = switchStyle;
            this.active = active;
            this.disabled = disabled;
        }

        Button button() { return button; }

        int x() { return x; }

        int y() { return y; }

        int width() { return width; }

        int height() { return height; }

        String label() { return label; }

        Button.OnPress press() { return press; }

        boolean switchStyle() { return switchStyle; }

        boolean active() { return active; }

        boolean disabled() { return disabled; }
    }

    /**
     * Registers the button just added as a choice style.
     */
    private Button addChoice(int x, int y, int width, String label, Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        // addButton appends the styled entry last.
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    /**
     * Registers the button just added as a page tab, selected on its own page.
     */
    private Button addPage(int x, int y, int width, String label, boolean selected, Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    /**
     * Trigger label for the draft's stored trigger, every_view when unset.
     */
    private String triggerLabel() {
        return triggerLabel(string("messageTrigger", "every_view"));
    }

    private String triggerLabel(String trigger) {
        return DochiGameEditorText.translate("dochi.editor.labels.trigger_231bd4")
                + DochiGameEditorText.translateOrFallback("dochi.remnant.trigger." + trigger, trigger);
    }
}
