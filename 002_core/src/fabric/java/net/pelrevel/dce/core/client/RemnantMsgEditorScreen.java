/*
 * Implements a client-side editor for remnant message JSON, working on a draft object (draftRoot)
 * that is split across four pages plus load, GUI-find and save-as overlays. The constructor asks
 * the server pipeline for the "remnant_msg" and "gui" file lists and can start loading a default
 * message. method_25426 is the central rebuild: it clears every per-build list and widget
 * reference, records an undo snapshot, then builds either one overlay or the top bar, page buttons
 * and the widgets of the current page, and finally refocuses the text box that had focus before a
 * resize. Input handlers convert mouse coordinates with toEditorMouse and offer each event to a
 * fixed priority chain of layers. The boxes map, keyed by field name, carries focus and cursor
 * state across rebuilds and resizes.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_7530;
import net.minecraft.class_7533;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {

    /**
     * Column bounds produced by remnantLayout() during each rebuild and passed to whichever page
     * builder the page value selects.
     */
    @Environment(EnvType.CLIENT)
    private record RemnantLayout(int top, int bottom, int leftX, int leftW,
                                  int mainX, int mainW, int rightX, int rightW) {
    }

    /**
     * Pairs a single-line box with the position and size it was laid out at; the list of these is
     * copied into obscuredFieldStyles when an overlay opens, so the covered fields keep their
     * geometry.
     */
    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        class_342 box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(class_342 box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        class_342 box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }

    /**
     * Rectangle in editor (scaled) coordinates; callers pass mouse positions already converted by
     * toEditorMouse, as method_25401 does for commandPreviewRect.
     */
    @Environment(EnvType.CLIENT)
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            // The hit test delegates to the shared inside helper, so edge handling matches every
            // other rectangle check in the editor.
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            // Null id and title become empty strings, so later comparisons and searches on these
            // fields need no null checks.
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    /**
     * Emptied on every rebuild, together with styledButtons, so it only holds buttons created by
     * the latest layout pass.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Looked up once when the class loads; null when the multiline widget class and its
     * superclasses have no field of this type, or when making it accessible fails.
     */
    private static final Field MULTILINE_TEXT_FIELD = findFieldByType(class_7529.class, class_7530.class);
    /**
     * Matched by the primitive type double; for a primitive, isAssignableFrom only accepts double
     * itself, so this finds the first double field in the hierarchy.
     */
    private static final Field MULTILINE_SCROLL_AMOUNT = findFieldByType(class_7529.class, double.class);

    /** Finds the first field in the hierarchy whose type matches or is assignable to the given type. */
    private static Field findFieldByType(Class<?> type, Class<?> fieldType) {
        // Walks from the given class up through its superclasses, so a field declared in a
        // subclass is found before one in a parent.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            Field[] declaredFields = current.getDeclaredFields();
            int length = declaredFields.length;
            int i = 0;
            while (i < length) {
                Field field = declaredFields[i];
                // A field qualifies when its type is exactly fieldType or any subtype of it;
                // non-matching fields just advance the index.
                if (field.getType() != fieldType && !fieldType.isAssignableFrom(field.getType())) {
                    i++;
                    continue;
                }
                // The first matching field ends the search; if setAccessible throws a
                // RuntimeException the method returns null at once and does not try later
                // candidates.
                try {
                    field.setAccessible(true);
                    return field;
                } catch (RuntimeException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Pretty printing makes the JSON this editor serializes multi-line and indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Page keys stored in page; the switch in method_25426 maps three of them to their builders
     * and sends any other value, including this one, to the message page.
     */
    private static final String PAGE_MESSAGE = "message";
    private static final String PAGE_USE_CONDITIONS = "use_conditions";
    private static final String PAGE_MESSAGE_CONDITIONS = "message_conditions";
    private static final String PAGE_MESSAGE_ACTIONS = "message_actions";
    private static final String[] VIEW_TRIGGERS = {"every_view", "once_per_player"};

    private static final String DEFAULT_REMNANT_MSG_FILE = "sample_message.json";
    private static final String DEFAULT_REMNANT_GUI_FILE = "default_remnant_msg_gui.json";

    /**
     * Matches a standalone run of 8 to 16 hexadecimal characters bounded by word boundaries, so
     * "id 0A1B2C3D" matches while a 20-character hex run does not.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    private static final int SELECT_VISIBLE_ROWS = 6;
    private static final int EDIT_LIST_ROW_HEIGHT = 28;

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
    /**
     * Starts on the base layer; it is a plain reference to one of the three flows above, not a
     * separate flow.
     */
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private final Map<String, EditorLabelList> completeEditPages = new LinkedHashMap<>();
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();
    /**
     * Identity-based set, so keys count as members by reference, not by equals.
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
    private final Map<String, class_342> boxes = new LinkedHashMap<>();

    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private class_7529 messageBox;
    private class_342 saveAsBox;
    private class_342 loadSearchBox;
    private class_342 guiFindSearchBox;
    private class_342 selectSearchBox;
    private class_342 commandInputBox;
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
     * Identity-based because JsonElement equality compares content: two rules with identical JSON
     * must still be checked independently.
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
    /**
     * Both bounds start at -1 before any text range is chosen for styling.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * Colour components start at 255 each, giving white as the initial palette colour.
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
    /**
     * Built with 80 as its argument; reset in the constructor and fed a new snapshot on each
     * rebuild.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    private boolean pendingGuiPreview;
    /**
     * Both snapshot strings start empty, so they compare equal until a save sets one of them.
     */
    private String savedSnapshot = "";
    private String savingSnapshot = "";
    private String saveAsDraft;
    private String saveAsError = "";
    /**
     * -1 marks that method_25426 has not run yet, so the first build is never treated as a resize.
     */
    private int previousWidth = -1;
    private int previousHeight = -1;

    public RemnantMsgEditorScreen(int entityId, DialogueDocument document) {
        // The public entry point always requests the default message file.
        this(entityId, document, true);
    }

    /**
     * Works on document.copy() and falls back to DialogueDocument.empty() when document is null,
     * so the rest of the class can use document without null checks.
     */
    RemnantMsgEditorScreen(int entityId, DialogueDocument document, boolean loadDefaultJson) {
        super(DochiGameEditorText.translatable("dochi.editor.name.remnant_msg"));
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.serverOnly(this);
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        // Both file lists are requested at construction, before any widget exists; answers come
        // back through the ServerJsonClientReceiver side of this class.
        jsonPipeline.requestList("remnant_msg");
        jsonPipeline.requestList("gui");
        if (loadDefaultJson) {
            // The flag and the tracked request mark the default load as pending; the request is
            // tagged "load" with the file name so its reply can be matched.
            awaitingInitialMessage = true;
            messageRequest.begin(jsonPipeline.requestLoad("remnant_msg", loadedFile), "load", loadedFile);
        }
        // The baseline snapshot is taken after the optional load request starts, but the loaded
        // content itself arrives later.
        undoHistory.reset(currentUndoSnapshot());
    }

    @Override
    public void method_49589() {
        super.method_49589();
        // Navigation is notified only after the superclass call has finished its own work.
        EditorNavigation.arrived(this);
    }

    protected void method_25426() {
        // A resize is a size change between two builds; for example, going from 854x480 to
        // 1280x720 sets it, while the first build never does because previousWidth is still -1.
        boolean resized = previousWidth >= 0
            && (previousWidth != field_22789 || previousHeight != field_22790);
        String focusKey = "";
        if (resized) {
            // Remembers which named box had focus; if more than one reports focus, the last one in
            // map order wins.
            for (var entry : boxes.entrySet()) {
                if (isFocusedWidget(entry.getValue())) {
                    focusKey = entry.getKey();
                }
            }
        }
        previousWidth = field_22789;
        previousHeight = field_22790;
        // Every rebuild records an undo step unless the rebuild was started by restoring a
        // snapshot, which would otherwise push the restored state back onto the history.
        if (!restoringUndoSnapshot) {
            undoHistory.record(currentUndoSnapshot());
        }
        // While an overlay is open, the widgets it covers are captured once: the lists are filled
        // only when empty, so later rebuilds under the same overlay keep the first capture. This
        // must run before styledButtons and fieldStyles are cleared below, or the capture would be
        // empty.
        boolean blockingRebuild = guiFindOpen || loadOpen || saveAsOpen;
        if (blockingRebuild && obscuredStyledButtons.isEmpty() && obscuredFieldStyles.isEmpty()) {
            obscuredStyledButtons.addAll(styledButtons);
            obscuredFieldStyles.addAll(fieldStyles);
            // The covered message box counts as visible only on the message page and only when a
            // messageBox exists.
            obscuredMessageBoxVisible = PAGE_MESSAGE.equals(page) && messageBox != null;
        } else if (!blockingRebuild) {
            // With no overlay open, the captured widgets are dropped so a later overlay captures
            // the current layout afresh.
            obscuredStyledButtons.clear();
            obscuredFieldStyles.clear();
            obscuredMessageBoxVisible = false;
        }
        // Removing the old widgets and clearing every list and widget reference keep this class in
        // step, so no handler acts on a widget from a previous build.
        method_37067();
        styledButtons.clear();
        formStyles.clear();
        fieldStyles.clear();
        textAlignmentControl.reset();
        editRows.clear();
        editListScrollbar = null;
        loadRows.clear();
        guiFindRows.clear();
        selectRows.clear();
        boxes.clear();
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewQuery = null;
        commandPreviewRect = null;
        selectFlyoutRect = null;
        selectSearchBox = null;
        loadSearchBox = null;
        guiFindSearchBox = null;
        commandInputBox = null;
        // The draft schema is normalized before any builder reads draftRoot.
        ensureModernSchema();
        // The text style menu and selection drag only apply to the message page, so both are reset
        // when another page is built.
        if (!PAGE_MESSAGE.equals(page)) {
            closeTextStyleMenu();
            draggingMessageTextSelection = false;
        }
        // Only one overlay is built, in the order GUI find, load, save-as; each returns early, so
        // no top bar, page widgets or flyout are created beneath it.
        if (guiFindOpen) {
            addGuiFindOverlayWidgets();
            prepareCompleteRemnant();
            // Focus is restored only after prepareCompleteRemnant and only when the remembered key
            // still names a box in the new layout.
            if (!focusKey.isBlank() && boxes.containsKey(focusKey)) {
                invokeFocus(boxes.get(focusKey));
            }
            return;
        }
        if (loadOpen) {
            addLoadOverlayWidgets();
            prepareCompleteRemnant();
            if (!focusKey.isBlank() && boxes.containsKey(focusKey)) {
                invokeFocus(boxes.get(focusKey));
            }
            return;
        }
        if (saveAsOpen) {
            addSaveAsOverlayWidgets();
            prepareCompleteRemnant();
            if (!focusKey.isBlank() && boxes.containsKey(focusKey)) {
                invokeFocus(boxes.get(focusKey));
            }
            return;
        }
        addTopbarWidgets();
        addPageButtons();
        RemnantLayout layout = remnantLayout();
        // The page string picks the builder; the condition builder is shared, with its flag
        // selecting use conditions (true) or message conditions (false).
        switch (page) {
            case PAGE_USE_CONDITIONS -> addConditionWidgets(layout, true);
            case PAGE_MESSAGE_CONDITIONS -> addConditionWidgets(layout, false);
            case PAGE_MESSAGE_ACTIONS -> addActionWidgets(layout);
            default -> addMessageWidgets(layout);
        }
        // The selection flyout is added after the page widgets, and only while a flyout key is
        // set.
        if (!selectFlyoutKey.isBlank()) {
            addSelectFlyoutWidgets();
        }
        prepareCompleteRemnant();
        if (!focusKey.isBlank() && boxes.containsKey(focusKey)) {
            invokeFocus(boxes.get(focusKey));
        }
    }

    @Override
    public void method_25432() {
        // Closing drops any pending GUI request and preview, closes the dropdown layer and cancels
        // completion before the superclass call runs.
        guiRequest.clear();
        pendingGuiPreview = false;
        EditorDropdownLayer.close(this);
        commandCompletion.cancel();
        super.method_25432();
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Captures the focused box name, cursor and selection anchor before the superclass call,
        // then puts them back afterwards; cursor and anchor stay at -1 when reflection fails.
        String key = "";
        int cursor = -1;
        int anchor = -1;
        boolean messageFocused = messageBox != null && isFocusedWidget(messageBox);
        for (var entry : boxes.entrySet()) {
            if (isFocusedWidget(entry.getValue())) {
                key = entry.getKey();
                try {
                    // Each method and field is looked up under either of two names, and any
                    // ReflectiveOperationException just leaves the saved values unchanged.
                    cursor = (Integer) findMethodInHierarchy(entry.getValue().getClass(), "m_94207_",
                        "getCursorPosition").invoke(entry.getValue());
                    anchor = findFieldInHierarchy(entry.getValue().getClass(), "f_94102_",
                        "highlightPos").getInt(entry.getValue());
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        if (messageFocused) {
            class_7530 field = multilineTextField(messageBox);
            cursor = multilineTextCursor(field);
            Object selection = multilineTextSelection(field);
            int start = stringViewBegin(selection);
            int end = stringViewEnd(selection);
            // The anchor is the selection end that is not the cursor: with a selection from 3 to 9
            // and the cursor at 3 the anchor is 9, and with the cursor at 9 the anchor is 3.
            anchor = cursor == start ? end : start;
        }
        super.method_25410(client, width, height);
        // A named box is refocused and given its cursor first and its highlight position second,
        // and only if the key still exists after the call.
        if (!key.isBlank() && boxes.containsKey(key)) {
            class_342 box = boxes.get(key);
            invokeFocus(box);
            try {
                findMethodInHierarchy(box.getClass(), "m_94196_", "setCursorPosition",
                    int.class).invoke(box, cursor);
                findMethodInHierarchy(box.getClass(), "m_94208_", "setHighlightPos", int.class)
                    .invoke(box, anchor);
            } catch (ReflectiveOperationException ignored) {
            }
        } else if (messageFocused && messageBox != null) {
            invokeFocus(messageBox);
            class_7530 field = multilineTextField(messageBox);
            // Order matters: the cursor is placed on the anchor first and then moved to the saved
            // cursor while method_44417 is set to true, restoring the span between the two;
            // Math.max turns an unset -1 into 0.
            setMultilineCursor(field, Math.max(0, anchor));
            field.method_44417(true);
            field.method_44412(class_7533.field_39535, Math.max(0, cursor));
            field.method_44417(false);
        }
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // All drawing goes through renderScaled, which applies the editor's scale.
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The dropdown layer sees every click first; only clicks it does not consume reach the
        // editor.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) {
            return true;
        }
        // Wheel events pass through a fixed priority chain; each branch that matches returns, so
        // at most one layer scrolls. GuiComponentLabelViewport receives raw coordinates, while the
        // other layers receive editor coordinates.
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        if (textAlignmentControl.wheelFlyout(x, y, delta)) {
            return true;
        }
        // While the text style menu is open, only its labels scroll, and the wheel is consumed
        // even if nothing moved.
        if (textStyleRect != null) {
            styleLabels.wheel(x, y, delta);
            return true;
        }
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) {
            return true;
        }
        // Open overlays swallow the wheel so content underneath never scrolls; the save-as overlay
        // has nothing to scroll but still consumes it.
        if (guiFindOpen) {
            completeGui.wheel(x, y, delta);
            return true;
        }
        if (loadOpen) {
            completeLoad.wheel(x, y, delta);
            return true;
        }
        if (saveAsOpen) {
            return true;
        }
        // With a flyout open, its list scrolls only where popupLabels permits "select-list" at the
        // pointer; otherwise the popup labels get the event, and it is always consumed.
        if (!selectFlyoutKey.isBlank()) {
            if (popupLabels.allows("select-list", x, y)
                && completeSelect.wheel(x, y, delta)) return true;
            popupLabels.wheel(x, y, delta);
            return true;
        }
        if (commandPreviewRect != null && commandPreviewRect.contains(x, y)) {
            completeCommand.wheel(x, y, delta);
            return true;
        }
        // The edit list scrolls only on pages that have one and only where the base labels permit
        // "edit-list" at the pointer.
        if (hasEditableListPage() && baseLabels.allows("edit-list", x, y)
            && completeEdit.wheel(x, y, delta)) return true;
        // The message text scrolls only when the pointer is inside messageRect and the base labels
        // permit the box there; anything else falls through to the base labels.
        if (messageBox != null && messageRect != null && messageRect.contains(x, y)
            && baseLabels.allows(messageBox, x, y)) {
            return scrollCompleteMessage(x, y, delta);
        }
        return baseLabels.wheel(x, y, delta);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The message box scrollbar takes drags first, then the alignment flyout, then the label
        // viewport, then each list in turn.
        if (messageBox != null && EditorMultilineScrollbar.dragged(messageBox, toEditorMouse(mouseX),
            toEditorMouse(mouseY), button)) {
            return true;
        }
        if (textAlignmentControl.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) {
            return true;
        }
        double completeX = toEditorMouse(mouseX);
        double completeY = toEditorMouse(mouseY);
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit,
            completeCommand)) {
            if (list.mouseDragged(completeX, completeY, button)) {
                return true;
            }
        }
        // Label flows are tried from the topmost layer down: style, then popup, then base.
        if (styleLabels.drag(completeX, completeY, button)
            || popupLabels.drag(completeX, completeY, button)
            || baseLabels.drag(completeX, completeY, button)) {
            return true;
        }
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // While the alignment flyout is open, the drag is consumed even if nothing above used it.
        if (textAlignmentControl.isOpen()) return true;
        if (textStyleRect != null && button == 0 && updateTextStylePaletteFromMouse(editorMouseX, editorMouseY)) {
            return true;
        }
        // Each scrollbar drag only follows the left button (button 0) and maps the pointer's
        // editor y to a scroll offset.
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
            // Drag deltas are divided by renderScale to match editor space; at a scale of 2, a
            // dragX of 10 becomes 5.
            boolean handled = invokeMouseDragged(messageBox, editorMouseX, editorMouseY, button,
                dragX / renderScale(), dragY / renderScale());
            // The box text is synced back after each drag step, and the drag is reported as
            // handled whenever the message box still has focus.
            syncMessageBoxText();
            return handled || isFocusedWidget(messageBox);
        }
        return false;
    }
}
