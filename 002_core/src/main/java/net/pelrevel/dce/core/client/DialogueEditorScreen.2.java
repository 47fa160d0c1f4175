package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.pelrevel.dce.core.dialogue.DialogueNodeSearch;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final EditorOwnerFormFlow completeForm = new EditorOwnerFormFlow();
    private final EditorOwnerFormFlow completeOverlay = new EditorOwnerFormFlow();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final Map<String, String> completeRowSelections = new HashMap<>();
    private final Map<String, NpcLabelRows> retainedRows = new HashMap<>();
    /**
     * Insertion order decides which list is offered wheel, click and drag input first.
     */
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    /**
     * Keys are labels, buttons and widgets compared by identity. Two distinct objects with equal
     * contents are never merged.
     */
    private final Map<Object, FlowList> rowOwners = new IdentityHashMap<>();
    private final EditorLabelList completeCommandRows = new EditorLabelList();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SET_EXPORT_FILE = "dialogue_set.json";

    /**
     * The index into this array is the value of `page`, so reordering it changes which page each
     * number means (for example, 6 is Blueprint).
     */
    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};
    private static final String[] LOGIC_MODES = {"and", "or"};
    private static final String[] LINK_MODES = {"internal"};
    private static final String[] CONDITION_OPS = {"==", "!=", ">", ">=", "<", "<="};
    private static final String[] TAG_CONDITION_OPS = {"has", "not"};
    private static final String[] ITEM_CONDITION_OPS = {"has", "not", ">=", "<=", "==", "!=", ">", "<"};
    private static final String[] FTB_CONDITION_OPS = {"completed", "started", "not_completed", "not_started"};
    private static final String[] ACTION_TAG_OPS = {"add", "remove"};
    private static final String[] ACTION_ITEM_OPS = {"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = {"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = {"once", "loop", "hold_last"};
    private static final String[] MONEY_OPS = {"add", "remove", "set"};
    private static final String[] GUI_SOURCES = {"default", "custom"};
    private static final String[] CHOICE_FX_TYPES = {"image", "entity", "item", "sound"};
    private static final int SELECT_VISIBLE_ROWS = 6;
    private static final String ROUTE_ADDON_JSON_KEY = "route.addonJson";
    private static final String ACTION_ADDON_JSON_KEY = "action.addonJson";
    /**
     * Limits how many FTB quest search results are kept.
     */
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    /**
     * Matches a standalone run of 8 to 16 hex digits. For example, "0A1B2C3D" matches, while a
     * 7-digit run or a run joined to other letters does not.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");

    @Environment(EnvType.CLIENT)
    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            // Edges are inclusive, so a rect 10 wide accepts 11 pixel columns, from x to x+10.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * This is a placeholder width. addCompleteCaption replaces it with the measured width.
         */
        int width = 1000;
        int height = 10;
        final int color;
        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }
        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        final MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StreamButton {
        final Button button;
        final String text;
        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    /**
     * A save request whose id has not been assigned yet is marked with -1.
     */
    private static final long SAVE_REQUEST_ID_PENDING_ASSIGNMENT = -1L;

    private void addCompleteCaption(EditorOwnerFormFlow flow, Label label, List<Label> peers, Layout l) {
        // This is the default right edge before any clamping. Captions in the top 50 px span the
        // whole panel less 12. Sidebar captions stop 4 px past the sidebar. Main-area captions
        // stop 20 px short of the main area's right edge.
        int right = label.y < l.top + 50 ? l.left + l.width - 12
                : label.x < l.mainX ? l.left + l.sidebarWidth + 4 : l.mainX + l.mainWidth - 20;
        // Page 6 is "Blueprint" in PAGES. A caption that starts at or past the detail panel's left
        // edge must stop inside that panel, not at the main area's edge.
        if (page == 6 && blueprintDetailRect != null && label.x >= blueprintDetailRect.x) {
            right = blueprintDetailRect.x + blueprintDetailRect.width - 12;
        }
        // Overlay captions are bounded by whichever overlay box is open, checked in this order:
        // file flyout, select flyout, delete confirm, close confirm. If none is open, the
        // layout-based edge stays.
        if (peers == overlayLabels) {
            BlueprintRect rect = fileFlyoutRect != null ? fileFlyoutRect
                    : selectFlyoutRect != null ? selectFlyoutRect
                    : deleteConfirmRect != null ? deleteConfirmRect : closeConfirmRect;
            if (rect != null) {
                right = rect.x + rect.width - 16;
            }
        }
        // Shrink the caption so it ends 6 px before the nearest item to its right on the same row.
        // Row-owned labels are skipped because their own list places them.
        for (Label other : peers) {
            // Labels count as the same row within 4 px of y. Buttons and fields below use a looser
            // 10 px because they are taller.
            if (other != label && !rowOwners.containsKey(other) && Math.abs(other.y - label.y) <= 4 && other.x > label.x) {
                right = Math.min(right, other.x - 6);
            }
        }
        for (StyledButton b : styledButtons) {
            // Only buttons on the same layer (overlay or page) can cut the caption short. A page
            // button never narrows an overlay caption.
            if (!rowOwners.containsKey(b) && b.overlay == (peers == overlayLabels) && Math.abs(b.y - label.y) <= 10
                    && b.x > label.x) {
                right = Math.min(right, b.x - 6);
            }
        }
        for (FieldStyle f : fieldStyles) {
            if (overlayBoxes.contains(f.box) == (peers == overlayLabels) && Math.abs(f.y - label.y) <= 10
                    && f.x > label.x) {
                right = Math.min(right, f.x - 6);
            }
        }
        // Worked example: a caption at x=100 and a button at x=180 give right=174 and width 74.
        // The width never drops below 12, even if something sits closer.
        label.width = Math.max(12, right - label.x);
        // The flow may move or resize the caption. This callback copies the final box back into
        // the label, so drawing and hit tests use the flowed position.
        flow.add(label, label.x, label.y, label.width, 10, 10, label.text, true, r -> {
            label.x = r.x();
            label.y = r.y();
            label.width = r.width();
            label.height = r.height();
        });
    }

    /**
     * While a modal overlay is open, all input goes to the overlay form. The page form underneath
     * receives nothing.
     */
    private EditorOwnerFormFlow activeCompleteForm() { return hasModalOverlay() ? completeOverlay : completeForm; }
    /**
     * A row-owned widget is live only when three things hold: its list is on the active layer, the
     * point is inside the list's row viewport, and the form accepts the list itself. A free widget
     * is checked directly against the form.
     */
    private boolean completeAllows(Object key, double x, double y) {
        FlowList list = rowOwners.get(key);
        return list == null ? activeCompleteForm().allows(key, x, y) : list.overlay == hasModalOverlay()
                && list.rows.contains(x, y) && activeCompleteForm().allows(list, x, y);
    }
    /**
     * Returns how many clip levels were pushed: 0, 1 or 2. A row-owned key always gets the list's
     * row clip, plus the form clip if that applied. Pass the result to completeUnclip to balance
     * the stack.
     */
    private int completeClip(GuiGraphics g, Object key) {
        FlowList list = rowOwners.get(key);
        // A free key belongs to the overlay form if it is in any overlay list. A row-owned key
        // follows its list's overlay flag.
        EditorOwnerFormFlow form = list == null
                ? !overlayLabels.contains(key) && !overlayBoxes.contains(key) && !overlayButtons.contains(key)
                ? completeForm : completeOverlay : list.overlay ? completeOverlay : completeForm;
        boolean clipped = form.clip(g, list == null ? key : list);
        if (list != null) { list.rows.clip(g); return clipped ? 2 : 1; }
        return clipped ? 1 : 0;
    }
    private void completeUnclip(GuiGraphics g, int count) {
        // Each counted level is undone with the same pair of calls. Popping fewer levels than
        // completeClip pushed leaves later drawing clipped.
        while (count-- > 0) { g.flush(); g.disableScissor(); }
    }
    private void drawCompleteCaption(GuiGraphics g, Label label) {
        int clipped = completeClip(g, label);
        // The finally block keeps the clip stack balanced even if drawing the caption throws.
        try {
            EditorLabelUi.draw(g, font, DochiGameEditorText.literal(label.text),
                    label.x, label.y, label.width, label.color, false);
        } finally { completeUnclip(g, clipped); }
    }
    /**
     * Wheel input is offered in a fixed order, and the first consumer wins. The order is: the
     * command preview while the command box is focused, multiline boxes (only with no overlay),
     * label overflow, row lists on the active layer, then the form.
     */
    private boolean completeWheel(double x, double y, double delta) {
        if (commandPreviewRect != null && isCommandInputFocused() && commandPreviewRect.contains(x, y)) {
            return completeCommandRows.wheel(x, y, delta);
        }
        if (!hasModalOverlay()) for (MultiLineEditBox box : multilineBoxes.values()) {
            if (completeAllows(box, x, y) && inside(x, y, widgetX(box, 0), widgetY(box, 0),
                    widgetWidth(box, 1), widgetHeight(box, 1))
                    && invokeMouseScrolled(box, x, y, 0, delta)) return true;
        }
        if (completeLabels.wheelOverflow(x, y, delta)) return true;
        for (FlowList list : completeLists.values()) {
            if (list.overlay == hasModalOverlay() && activeCompleteForm().allows(list, x, y)
                    && list.rows.wheel(x, y, delta)) { list.update(); return true; }
        }
        return activeCompleteForm().wheel(x, y, delta);
    }
    private boolean completeClick(double x, double y, int button) {
        if (completeLabels.clicked(x, y, button)) return true;
        for (FlowList list : completeLists.values()) {
            if (list.overlay == hasModalOverlay() && activeCompleteForm().allows(list, x, y)
                    && list.rows.click(x, y, button)) { list.update(); return true; }
        }
        return activeCompleteForm().click(x, y, button);
    }
    private boolean completeDrag(double x, double y, int button) {
        if (completeLabels.dragged(x, y, button) || completeCommandRows.mouseDragged(x, y, button)) return true;
        // Drag goes to every list, whatever the layer, so a drag that started in a list keeps
        // tracking after the pointer leaves it.
        for (FlowList list : completeLists.values()) if (list.rows.drag(x, y, button)) { list.update(); return true; }
        return activeCompleteForm().drag(x, y, button);
    }
    private boolean completeRelease(int button) {
        // The non-short-circuit | makes every component see the release even if an earlier one
        // already handled it. With ||, later drag states would stay stuck.
        boolean result = completeLabels.released(button) | completeForm.release(button)
                | completeOverlay.release(button) | completeCommandRows.mouseReleased(button);
        for (FlowList list : completeLists.values()) result |= list.rows.release(button);
        return result;
    }
    private void drawCompleteBars(GuiGraphics g, boolean overlay) {
        // Each list's scrollbar is drawn under its form's clip for that list. The form draws after
        // the bars, so form chrome sits on top.
        for (FlowList list : completeLists.values()) if (list.overlay == overlay) {
            boolean clip = (overlay ? completeOverlay : completeForm).clip(g, list);
            list.rows.drawBar(g); (overlay ? completeOverlay : completeForm).unclip(g, clip);
        }
        if (overlay) completeOverlay.draw(g); else completeForm.draw(g);
    }

    /**
     * These sound catalog caches are static, so they are shared by every editor screen instance
     * and outlive a closed screen.
     */
    private static String[] cachedSoundAssetIds = new String[0];
    private static String[] cachedSoundNamespaces = new String[0];
    private static long cachedSoundAssetIdsAt;
    private static boolean soundAssetCatalogReady;

    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Node list buttons are tracked by identity, not equals.
     */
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
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    private final List<ImportEntry> serverDialogueSetEntries = new ArrayList<>();
    private final List<ImportEntry> serverGuiEntries = new ArrayList<>();
    private String requestedDialogueGuiPath = "";
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private String[] serverShopIds = new String[0];
    private String[] serverTeleporterIds = new String[0];
    private final Set<String> requestedAddonJsonKinds = new LinkedHashSet<>();
    private FtbQuestEntry[] ftbQuestCache;
    private final List<Label> scrollableLabels = new ArrayList<>();
    private final List<StyledButton> scrollableButtons = new ArrayList<>();
    private final List<GuiEventListener> scrollableWidgets = new ArrayList<>();

    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final List<BlueprintRect> sectionRules = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> relayoutMultilineBoxes = new HashMap<>();
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery;
    private int commandPreviewSelectedIndex;
    private BlueprintRect commandPreviewRect;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect blueprintDetailRect;
    private BlueprintRect blueprintGraphRect;
    private BlueprintRect dialogueSetCardRect;
    private Button dialogueSetPanelTargetButton;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private final ApplyManager applyManager = new ApplyManager();
    private String lastPreviewSoundId = "";
    private String dynamicTextHelp = "";
    private int dynamicTextHelpX;
    private int dynamicTextHelpColor = 0xAEB7C5;
    private BlueprintRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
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
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;
    private EditBox textStyleHexBox;

    /**
     * -1 means no text range is selected. Start and end are set together.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 255;
    private int textStyleG = 255;
    private int textStyleB = 255;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private boolean draggingNodeTextSelection;
    private boolean dialogueSetPasteTargetSelected;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> nodeSelectionDragVisited = new LinkedHashSet<>();
    private boolean draggingNodeSelection;
    private boolean nodeSelectionDragTargetState;
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private String clipboardList = "";
    private String clipboardOwner = "";
    private int page;
    private int nodeListOffset;
    private String nodeSearch = "";
    private String linkedNodeAnchor = "";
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
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;

    /**
     * The result depends on both the search text and the linked-node anchor. Either one being
     * non-blank filters the list.
     */
    private List<String> visibleNodeNames() {
        return DialogueNodeSearch.names(draft, nodeSearch, linkedNodeAnchor, DialogueEditorScreen::translateKey);
    }

    private boolean nodeFilterActive() {
        return !nodeSearch.isBlank() || !linkedNodeAnchor.isBlank();
    }

    /**
     * The node list's scroll position, row selection and any list drag all refer to the previous
     * filtered rows, so they are cleared when the filter changes.
     */
    private void resetNodeFilterScroll() {
        NpcLabelRows rows = retainedRows.get("node");
        if (rows != null) rows.reset();
        completeRowSelections.remove("node");
        clearListDrag();
    }

    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private String selectSoundNamespaceFilter = "";
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    private boolean soundNamespaceListOpen;
    private String draggingBlueprintName = "";
    private double draggingBlueprintOffsetX;
    private double draggingBlueprintOffsetY;
    private boolean blueprintDragMoved;
    private String draggingListType = "";
    private String draggingListOwner = "";
    private int draggingListFromIndex = -1;
    private int draggingListTargetIndex = -1;
    private double draggingListStartX;
    private double draggingListStartY;
    private boolean draggingListMoved;
    private double blueprintZoom = 1.0d;
    private int pageScroll;
    private int maxPageScroll;
    private boolean draggingPageScrollbar;
    private int pageScrollbarGrabOffsetY;
    private boolean choicesFolded;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean serverDefaultsRequested;
    private boolean localDefaultsLoaded;
    private boolean defaultDialogueGuiChecked;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private BlueprintRect deleteConfirmRect;
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;
    private boolean forceClosing;
    private int sidebarWidthPreference;
    private boolean draggingSidebarResize;
    private int sidebarResizeGrabOffsetX;
    private boolean sidebarResizeHasPendingNodeName;
    private String sidebarResizePendingNodeName = "";
    private long sidebarResizeLastLayoutNanos;
    private long pendingServerSaveRequestId;
    private String pendingServerSaveSnapshot = "";
    private String pendingServerSaveSetName = "";
    private boolean closeAfterPendingSave;
    private String[] soundFilterSource;
    private String[] soundFilterResult;

    /**
     * The page comes from session memory. Every other piece of restored state starts at zero,
     * empty or false.
     */
    DialogueEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, EditorSessionMemory.dialoguePage(), 0, 0, 0, 0, 0, 0, 0, false, false, "",
                0, "", "", 0, 0, 0, 0, "", "", 0, false, false, false, "", false);
    }

}
