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

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}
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

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    /**
     * Looked up once when the class loads. Either field may be null if no match was found or
     * access was refused.
     */
    private static final Field MULTILINE_TEXT_FIELD = findFieldByType(MultiLineEditBox.class, MultilineTextField.class);
    private static final Field MULTILINE_SCROLL_AMOUNT = findFieldByType(MultiLineEditBox.class, double.class);

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * whose type is fieldType or a subtype. Returns null if nothing matches or setAccessible
     * throws, so callers must handle a null Field.
     */
    private static Field findFieldByType(Class<?> type, Class<?> fieldType) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // For a primitive such as double.class, isAssignableFrom only matches double
                // itself. With several matching fields, the first one declared in the most-derived
                // class wins.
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

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String PAGE_MESSAGE = "message";
    private static final String PAGE_USE_CONDITIONS = "use_conditions";
    private static final String PAGE_MESSAGE_CONDITIONS = "message_conditions";
    private static final String PAGE_MESSAGE_ACTIONS = "message_actions";

    private static final String[] VIEW_TRIGGERS = {"every_view", "once_per_player"};
    private static final String DEFAULT_REMNANT_MSG_FILE = "sample_message.json";
    private static final String DEFAULT_REMNANT_GUI_FILE = "default_remnant_msg_gui.json";

    /**
     * Matches a standalone run of 8 to 16 hex digits in either case; \b keeps it from matching
     * inside a longer word.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    private static final int SELECT_VISIBLE_ROWS = 6;
    private static final int EDIT_LIST_ROW_HEIGHT = 28;

    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    private static final class FtbQuestEntry {
        final String id;
        final String title;
        FtbQuestEntry(String id, String title) {
            // Null id or title is stored as "", so readers never see null.
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    private final int entityId;
    private final EditorJsonPipeline jsonPipeline;
    private final DialogueDocument document;
    private final List<String> files = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    private boolean obscuredMessageBoxVisible;

    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = this.baseLabels;
    private final Map<String, EditorLabelList> completeEditPages = new LinkedHashMap<>();
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();
    /**
     * Keys are compared by reference, not equals(), so distinct objects that look equal stay
     * separate entries.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Object alignmentKey = new Object();
    private int completeCaptionSequence;
    private int completeMouseX;
    private int completeMouseY;
    private int completeEditReveal = -1;
    private boolean completeStyleReady;
    private EditorOwnerFormFlow.Rect messageRect;
    private final List<HitRow> editRows = new ArrayList<>();
    private final List<HitRow> loadRows = new ArrayList<>();
    private final List<HitRow> guiFindRows = new ArrayList<>();
    private final List<SelectRow> selectRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();

    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private EditBox saveAsBox;
    private EditBox loadSearchBox;
    private EditBox guiFindSearchBox;
    private EditBox selectSearchBox;
    private EditBox commandInputBox;
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private boolean awaitingInitialMessage;

    private String loadedFile = DEFAULT_REMNANT_MSG_FILE;
    private String page = PAGE_MESSAGE;
    private String status = "";
    private String selectFlyoutKey = "";
    private String selectFlyoutSearch = "";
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
    private int selectedGuiFile;
    private String requestedGuiPath = "";
    private boolean saveAsOpen;
    private boolean remnantMsgDefaultChecked;
    private boolean remnantGuiDefaultChecked;
    private int selectedFile;
    /**
     * Identity set, because Gson's JsonElement equality compares contents. Two rules with
     * identical JSON must still be checked independently.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    private int selectedUseCondition;
    private int selectedMessageCondition;
    private int selectedMessageAction;
    private int useConditionScroll;
    private int messageConditionScroll;
    private int messageActionScroll;
    private EditorListScrollbar.Geometry editListScrollbar;
    private boolean editListScrollbarDragging;
    private int editListScrollbarGrabOffsetY;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private int selectFlyoutScroll;
    private int commandPreviewSelectedIndex;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect selectFlyoutRect;
    private BlueprintRect commandPreviewRect;

    private BlueprintRect textStyleRect;
    private BlueprintRect textStylePaletteRect;

    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;

    private FtbQuestEntry[] ftbQuestCache;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();

    private String commandPreviewQuery;
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * The colour channels all start at 255, so the initial text style colour is white.
     */
    private int textStyleR = 255;

    private int textStyleG = 255;
    private int textStyleB = 255;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private boolean draggingMessageTextSelection;

    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    private boolean pendingGuiPreview;
    private String savedSnapshot = "";
    private String savingSnapshot = "";
    private String saveAsDraft;
    private String saveAsError = "";

    /**
     * -1 means init() has not run yet, so the first init() is never treated as a resize.
     */
    private int previousWidth = -1;
    private int previousHeight = -1;

    public RemnantMsgEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, true);
    }

    RemnantMsgEditorScreen(int entityId, DialogueDocument document, boolean loadDefaultJson) {
        super(DochiGameEditorText.translatable("dochi.editor.name.remnant_msg"));
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.serverOnly(this);
        // Edits go to document.copy(), not the argument; a null document becomes an empty one.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.jsonPipeline.requestList("remnant_msg");
        this.jsonPipeline.requestList("gui");
        if (loadDefaultJson) {
            awaitingInitialMessage = true;
            // The default message file is requested asynchronously; awaitingInitialMessage stays
            // set until the reply is handled elsewhere.
            messageRequest.begin(jsonPipeline.requestLoad("remnant_msg", loadedFile), "load", loadedFile);
        }
        // The undo baseline is taken before any loaded content arrives.
        undoHistory.reset(currentUndoSnapshot());
    }

    @Override
    public void added() {
        super.added();
        EditorNavigation.arrived(this);
    }

    @Override
    protected void init() {
        // Computed before previousWidth/previousHeight are overwritten below. Comparing after the
        // update would never detect a resize.
        boolean resized = previousWidth >= 0
                && (previousWidth != this.width || previousHeight != this.height);
        String focusKey = "";
        // The focused box key must be captured now, because boxes is cleared and refilled during
        // the rebuild. If several boxes report focus, the last in insertion order wins.
        if (resized) for (Map.Entry<String, EditBox> entry : this.boxes.entrySet())
            if (isFocusedWidget(entry.getValue())) focusKey = entry.getKey();
        previousWidth = this.width;
        previousHeight = this.height;
        // Every rebuild records an undo entry, except when the rebuild is caused by restoring a
        // snapshot. Recording then would push the restored state as a new step.
        if (!restoringUndoSnapshot) undoHistory.record(currentUndoSnapshot());
        boolean blockingRebuild = guiFindOpen || loadOpen || saveAsOpen;
        // While an overlay is open, the underlying page's styles are captured only once. Later
        // rebuilds with the overlay still open would otherwise replace them with the overlay's own
        // widgets.
        if (blockingRebuild && obscuredStyledButtons.isEmpty() && obscuredFieldStyles.isEmpty()) {
            obscuredStyledButtons.addAll(styledButtons);
            obscuredFieldStyles.addAll(fieldStyles);
            obscuredMessageBoxVisible = PAGE_MESSAGE.equals(page) && messageBox != null;
        } else if (!blockingRebuild) {
            obscuredStyledButtons.clear();
            obscuredFieldStyles.clear();
            obscuredMessageBoxVisible = false;
        }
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
        // Runs before any widgets are built, so they all read the migrated draft.
        ensureModernSchema();
        // The text style menu and drag selection only apply to the message page, so they are reset
        // on every other page.
        if (!PAGE_MESSAGE.equals(page)) {
            closeTextStyleMenu();
            draggingMessageTextSelection = false;
        }
        // Overlays take precedence in this order: GUI find, load, save-as. Each returns early, so
        // the topbar and page widgets are not built underneath.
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
        // The select flyout is added after the page widgets, and only while a flyout key is set.
        if (!selectFlyoutKey.isBlank()) addSelectFlyoutWidgets();
        prepareCompleteRemnant();
        // Focus is restored only if a box with the same key exists after the rebuild.
        if (!focusKey.isBlank() && boxes.containsKey(focusKey)) invokeFocus(boxes.get(focusKey));
    }

    @Override
    public void removed() {
        // Drops any in-flight GUI request and the preview waiting on it before the screen goes
        // away.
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
                    // Both names are tried for each member. If the lookup or call fails, cursor
                    // and anchor keep their earlier values (initially -1).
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
            // The anchor is whichever selection end is not the cursor, so the selection direction
            // can be rebuilt. For example, cursor 12 with selection 4..12 gives anchor 4.
            anchor = cursor == start ? end : start;
        }
        // super.resize re-runs init(), which recreates every widget. That is why focus and
        // selection were captured above and are reapplied below.
        super.resize(client, width, height);
        // A focused EditBox takes precedence over the message box.
        if (key.isBlank() == false && boxes.containsKey(key)) {
            EditBox box = boxes.get(key);
            invokeFocus(box);
            try {
                findMethodInHierarchy(box.getClass(), "m_94196_", "setCursorPosition", int.class).invoke(box, cursor);
                findMethodInHierarchy(box.getClass(), "m_94208_", "setHighlightPos", int.class).invoke(box, anchor);
            } catch (ReflectiveOperationException ignored) {
            }
        } else if (messageFocused && messageBox != null) {
            invokeFocus(messageBox);
            MultilineTextField field = multilineTextField(messageBox);
            // The cursor is placed at the anchor, then seeked to the old cursor while selecting,
            // which rebuilds the same selection in the same direction. Math.max clamps -1 to 0.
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
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open dropdown consumes clicks before any other handler sees them.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Dropdown and label viewport receive raw screen values; everything else uses editor
        // coordinates from toEditorMouse.
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        if (textAlignmentControl.wheelFlyout(x, y, delta)) return true;
        // While the text style menu is open, every wheel event is consumed, even outside the menu.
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
        // The save-as overlay swallows wheel events without scrolling anything.
        if (saveAsOpen) return true;
        if (!selectFlyoutKey.isBlank()) {
            // The select list scrolls only inside its allowed area; otherwise the popup flow
            // scrolls. Either way the event is consumed.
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
        // The message box scrolls only when the pointer is inside its rect and not hidden behind
        // another label region.
        if (messageBox != null && messageRect != null && messageRect.contains(x, y)
                && baseLabels.allows(messageBox, x, y)) return scrollCompleteMessage(x, y, delta);
        return baseLabels.wheel(x, y, delta);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The message box scrollbar is checked first, so dragging it never starts a text
        // selection.
        if (messageBox != null && EditorMultilineScrollbar.dragged(messageBox, toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        if (textAlignmentControl.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
        double completeX = toEditorMouse(mouseX);
        double completeY = toEditorMouse(mouseY);
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) {
            if (list.mouseDragged(completeX, completeY, button)) return true;
        }
        if (styleLabels.drag(completeX, completeY, button) || popupLabels.drag(completeX, completeY, button)
                || baseLabels.drag(completeX, completeY, button)) return true;
        // The dropdown receives the raw, unscaled mouseY.
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // While the alignment flyout is open, any remaining drag is consumed.
        if (textAlignmentControl.isOpen()) return true;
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
        if (draggingMessageTextSelection && messageBox != null) {
            // Drag deltas are converted into editor units. With a render scale of 2, a drag of 10
            // becomes 5.
            boolean handled = invokeMouseDragged(
                    messageBox, editorMouseX, editorMouseY, button, dragX / renderScale(), dragY / renderScale());
            // Keeps the draft in step with the box text after each drag.
            syncMessageBoxText();
            // Reports the drag as handled whenever the message box has focus, even if the box
            // ignored it.
            return handled || isFocusedWidget(messageBox);
        }
        return false;
    }
}
