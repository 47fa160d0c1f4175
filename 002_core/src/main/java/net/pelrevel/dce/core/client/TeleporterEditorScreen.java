package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.teleporter.TeleporterCost;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.pelrevel.dce.core.teleporter.TeleporterSound;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import com.google.gson.JsonArray;
import java.util.Arrays;
import java.util.function.Consumer;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import org.lwjgl.glfw.GLFW;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.client.gui.GuiGraphics;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.components.MultilineTextField;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Whence;
import java.util.Objects;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import java.util.UUID;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Package-private editor screen; closing it always returns to EditorSelectScreen with the same
 * entity id and dialogue document it was opened with.
 */
@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    /**
     * Which file flyout is showing. LOAD replaces the draft with the chosen set, IMPORT merges it
     * in according to importMode, and NONE means the editor itself receives input.
     */
    @Environment(EnvType.CLIENT)
    private enum FlyoutMode {
        NONE,
        LOAD,
        IMPORT
    }

    /**
     * How an imported set is merged: FULL copies missing categories and every destination under
     * new ids, COORDINATES only copies one source destination's target into the selected
     * destination, chosen through the IMPORT_COORDINATE picker.
     */
    @Environment(EnvType.CLIENT)
    private enum ImportMode {
        FULL,
        COORDINATES
    }

    /**
     * Pages of the left navigation; activeSection picks which add*Section method fills the middle
     * and right columns and which regions reflowFullForms registers.
     */
    @Environment(EnvType.CLIENT)
    private enum Section {
        CATEGORIES,
        INTERACTION,
        DESTINATIONS,
        PRESENTATION
    }

    /**
     * Picker kinds. GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY and COMMAND_TIMING are
     * shown as anchored dropdowns by openPickerDropdown; GUI, SOUND and IMPORT_COORDINATE rebuild
     * the screen with the modal picker from addPickerWidgets. NONE means no picker.
     */
    @Environment(EnvType.CLIENT)
    private enum PickerMode {
        NONE,
        GUI,
        GLOBAL_LOCK,
        DESTINATION_LOCK,
        DESTINATION_CATEGORY,
        COMMAND_TIMING,
        SOUND,
        IMPORT_COORDINATE
    }

    /**
     * Transition sound slots; jsonKey is the property name inside the set's transition object that
     * stores the sound.
     */
    @Environment(EnvType.CLIENT)
    private enum SoundSlot {
        DEPARTURE("departureSound"),
        ARRIVAL("arrivalSound");

        private final String jsonKey;

        SoundSlot(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        String jsonKey() {
            return jsonKey;
        }
    }

    /**
     * Which scrollbar thumb is being dragged; viewportForScroll, scrollForTarget and
     * setScrollForTarget map each value to its viewport and scroll field.
     */
    @Environment(EnvType.CLIENT)
    private enum ScrollTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITIONS,
        DESTINATION_CONDITIONS,
        COMMANDS,
        FILE,
        PICKER
    }

    /**
     * Tabs of the destination detail pane. Each tab's lowercased name is appended to the tab
     * translation key, so renaming a constant changes the label key.
     */
    @Environment(EnvType.CLIENT)
    private enum DestinationDetailTab {
        INFO,
        CONDITIONS,
        COMMANDS,
        COST
    }

    /**
     * List being reordered by a pointer drag: categories and destinations are tracked by id,
     * conditions by index.
     */
    @Environment(EnvType.CLIENT)
    private enum DragTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITION,
        DESTINATION_CONDITION
    }

    /**
     * Column geometry computed by editorLayout: x and width of the navigation, middle and right
     * panes, plus the top and bottom edges the lists are sized against.
     */
    @Environment(EnvType.CLIENT)
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX,
            int rightW) {}

    /**
     * Plain text drawn by the render loops. Fields are mutable because the form-flow callbacks
     * move y and narrow width after reflow; the four-argument constructor gives an unlimited
     * width, and drawing uses at least 12.
     */
    @Environment(EnvType.CLIENT)
    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        String text() {
            return text;
        }

        int color() {
            return color;
        }

        int width() {
            return width;
        }

        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    /**
     * Captioned horizontal divider; a blank label makes the line start at x, otherwise it starts
     * 10 px after the caption text.
     */
    @Environment(EnvType.CLIENT)
    private record SectionSeparator(int x, int y, int width, String label) {}

    /**
     * Geometry of the backdrop drawn behind a borderless single-line box; y is rewritten by the
     * form-flow callback so the backdrop follows the moved box.
     */
    @Environment(EnvType.CLIENT)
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

        EditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    /**
     * Backdrop geometry for a multi-line box, updated the same way as FieldStyle when the form
     * flow moves the box.
     */
    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    /**
     * Drawing data for a button: the real input widget is the EditorOwnerFormFlow.Control kept in
     * nativeFormButtons, and this object supplies the label and geometry used by renderButtons.
     * Reflow callbacks may change every coordinate; active is the selected look used when
     * formStyles has no entry.
     */
    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String label() {
            return label;
        }

        boolean active() {
            return active;
        }

        private StyledButton(int x, int y, int width, int height, String label) {
            this(x, y, width, height, label, false);
        }
    }

    /**
     * Rectangle used for modal panels and the text-style menu hot spots; contains uses the
     * half-open inside test, so a zero or negative size never contains a point.
     */
    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return TeleporterEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * Role and selected flag per StyledButton; a button without an entry is drawn with the ACTION
     * role and its own active flag.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Serialises the draft before it is parsed again in normalizeDraftKeepingChecks; pretty
     * printing and no HTML escaping only affect that text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Stored in loadRequest or saveRequest just before a pipeline call. requestMatches accepts any
     * id while this value is set, so a result delivered before the call returns its id is still
     * handled.
     */
    private static final long REQUEST_PENDING = -2L;
    /**
     * Minimum logical editor size passed to EditorViewport; renderScale and the editorWidth and
     * editorHeight helpers derive the drawing scale and logical size from these.
     */
    private static final int TELEPORTER_MIN_WIDTH = 960;
    private static final int TELEPORTER_MIN_HEIGHT = 512;
    /**
     * Passed to every GUI maker screen this editor opens and back to EditorSelectScreen on close.
     */
    private final int entityId;
    /**
     * Copy of the dialogue document given to the constructor; this screen never edits it and only
     * hands it on to other editor screens.
     */
    private final DialogueDocument editorDocument;
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Normalised source mode; init reads it only on the first pass.
     */
    private final String sourceMode;
    /**
     * Single-line boxes of the current build by key. syncFields only writes values whose key is
     * present, so which draft properties are updated depends on the page and tab that were built.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Multi-line boxes by key, read by syncFields and multilineValue the same way as fields.
     */
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    /**
     * Backdrops for single-line boxes, in build order; reflow rewrites their y.
     */
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    /**
     * Every label of the current build; both render paths draw them with the two form-flow clips
     * applied.
     */
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<SectionSeparator> separators = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Row metrics per list key ("category", "destination", "command", "interaction", "conditions",
     * "file", "picker") produced by completeRows; drag insertion and scroll-to-row use them.
     */
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    /**
     * Scroll offset of each list after completeRows clamped it; populateCompleteRows copies these
     * back into the scroll fields.
     */
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    /**
     * Form flow for the picker panel: it lays out and clips the picker's boxes, buttons, labels
     * and list.
     */
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    /**
     * Form flow for the text-style menu; reset once per opening in renderTextStyleMenu.
     */
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    /**
     * False until renderTextStyleMenu has reset styleLabels for the current menu opening; opening
     * and closing the menu set it back to false.
     */
    private boolean completeStyleReady;
    /**
     * Form flow for the full editor page; its begin key combines the section and the destination
     * tab.
     */
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    /**
     * Native widget paired with each StyledButton, keyed by identity; renderButtons reads its
     * active flag and the flows use it for clipping.
     */
    private final Map<StyledButton, Button> nativeFormButtons = new IdentityHashMap<>();

    // List selection and scroll state.
    private final List<HitRow> categoryRows = new ArrayList<>();
    /**
     * Ids of checked destinations for batch delete, copy and paste; ids survive the draft being
     * re-parsed.
     */
    private final Set<String> checkedDestinations = new HashSet<>();
    /**
     * Ids of checked categories, used the same way as checkedDestinations.
     */
    private final Set<String> checkedCategories = new HashSet<>();
    /**
     * Checked command elements by identity. Because identity is used, normalizeDraftKeepingChecks
     * must rebind them after each re-parse of the draft.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Visible destination rows; replaced by populateCompleteRows with measured heights.
     */
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    /**
     * Teleporter set file names from the last list reply, without blanks and sorted
     * case-insensitively.
     */
    private final List<String> setFiles = new ArrayList<>();
    /**
     * GUI file names from the last list reply, filtered and sorted like setFiles.
     */
    private final List<String> guiFiles = new ArrayList<>();
    /**
     * Sound instances started by the preview buttons, stopped together by stopSoundPreview.
     */
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    /**
     * Document being edited; replaced on load, create and reset, and rebuilt from its own JSON on
     * every syncFields.
     */
    private TeleporterDocument draft = TeleporterDocument.defaults();
    /**
     * Relative path of the loaded or saved set; blank means the draft has never been saved, and
     * save then opens the save-as dialog.
     */
    private String currentPath = "";
	// カテゴリ ID。""=未分類。
	private String selectedCategory = "";
    private String categorySearch = "";
    /**
     * Id of the selected destination; selectedDestination() looks it up in the draft, so a stale
     * id simply yields null.
     */
    private String selectedDestination = "";
    private String destinationSearch = "";
    /**
     * Scroll offsets of the category and destination lists, in pixels once populateCompleteRows
     * has clamped them against measured row heights.
     */
    private int categoryScroll;
    private int destinationScroll;
    /**
     * Selected condition index per scope; setConditionIndex keeps it non-negative.
     */
    private int interactionConditionIndex;
    private int destinationConditionIndex;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    /**
     * Detail tab shown for the selected destination; adding a destination switches back to INFO.
     */
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    /**
     * Index of the selected command in the selected destination's commands, or -1 when none.
     */
    private int selectedCommandIndex = -1;
    private int commandScroll;
    /**
     * Set by the first init so the list request and source-mode handling run only once.
     */
    private boolean initialized;
    /**
     * False while a load is pending; the box responders only mark the draft dirty while this is
     * true.
     */
    private boolean loaded = true;
    /**
     * Unsaved changes flag; requestClose asks for confirmation and createNew refuses while it is
     * set.
     */
    private boolean dirty;

    // Open dialog and transient picker state.
    private boolean closeConfirmOpen;
    /**
     * Set by the close dialog's Save button; a successful save result then closes the screen, and
     * a failed save or cancel clears it.
     */
    private boolean closeAfterSave;
    /**
     * Open file flyout, checked first among the modal layers in init.
     */
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private ImportMode importMode = ImportMode.FULL;
    /**
     * File flyout search text; typing clears selectedFile because row indices change.
     */
    private String fileSearch = "";
    private String selectedFile = "";
    private int fileScroll;
    /**
     * Whether the save-as dialog is open.
     */
    private boolean saveAsOpen;
    private String saveAsName = "new_teleporter_set";
    /**
     * Id of the pending load request, -1 before any request.
     */
    private long loadRequest = -1L;
    /**
     * Id of the pending save request, matched by receiveServerJsonSaveResult.
     */
    private long saveRequest = -1L;
    /**
     * Whether the pending load should be merged by importDocument instead of replacing the draft.
     */
    private boolean importing;
    /**
     * Message drawn at the bottom left; blank draws nothing.
     */
    private String status = "";
    /**
     * Last failure message; a status equal to it is drawn in the failure colour.
     */
    private String failedStatus = "";
    /**
     * List that copy and paste act on outside the categories and interaction pages; row clicks set
     * it to "category", "destination", "command", "interaction" or "condition".
     */
    private String clipboardList = "category";
    private Section activeSection = Section.CATEGORIES;
    /**
     * Open picker kind; NONE also while an anchored dropdown is showing, since openPickerDropdown
     * clears it until a value is chosen.
     */
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    /**
     * Sound namespaces chosen in the sound filter, in insertion order; empty shows every
     * namespace.
     */
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    /**
     * Checked condition elements by identity across both scopes; rebound after re-parses and kept
     * across edits by replaceConditionGroup.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Frozen copy of this screen drawn behind modal layers; null when no modal layer is open.
     */
    private TeleporterEditorScreen modalBackground;
    /**
     * Value currently chosen in the picker; pickerEntries compare it with each entry's value to
     * highlight the row.
     */
    private String pickerSelection = "";
    private int pickerScroll;
    /**
     * Source document waiting for the user to choose which destination's coordinates to copy.
     */
    private TeleporterDocument pendingCoordinateImport;
    private SoundSlot soundSlot = SoundSlot.DEPARTURE;
    /**
     * Volume and pitch typed in the sound picker; bad input keeps the previous value.
     */
    private float pickerSoundVolume = 1.0F;
    private float pickerSoundPitch = 1.0F;
    /**
     * Anchor of the picker or dropdown in editor coordinates; pickerRect places the panel 24 px
     * below a positive anchor and centres it when the anchor is 0.
     */
    private int pickerAnchorX;
    private int pickerAnchorY;
    private int pickerAnchorWidth;
    /**
     * Viewports of each list; null when that list is not on the current page, which the render,
     * scroll and drag code treat as absent.
     */
    private ListViewport fileViewport;
    private ListViewport pickerViewport;
    private ListViewport categoryViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private ListViewport commandViewport;

    // Pointer interaction state.
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    /**
     * Distance from the top of the dragged thumb to the pointer, so the thumb does not jump under
     * the cursor while dragging.
     */
    private int scrollbarGrabOffsetY;
    /**
     * List being drag-reordered; NONE when no drag is in progress.
     */
    private DragTarget dragTarget = DragTarget.NONE;
    /**
     * Id of the category or destination being dragged; blank for condition drags.
     */
    private String draggedEntryId = "";
    /**
     * Index of the condition being dragged, -1 otherwise.
     */
    private int draggedConditionIndex = -1;
    /**
     * Insertion index among visible rows, from 0 to the row count; -1 when no drag is active.
     */
    private int dragDropIndex = -1;
    /**
     * Pointer position at the start of the drag, used for the movement threshold.
     */
    private double dragStartX;
    private double dragStartY;
    /**
     * Set once the pointer has moved at least 4 units from the start; a press without movement
     * never reorders.
     */
    private boolean dragMoved;
    /**
     * Time of the last drag auto-scroll step, limiting steps to one per 120 ms.
     */
    private long lastDragAutoScrollMs;
    /**
     * True between a press inside the description box and the release, so drags are forwarded to
     * that box.
     */
    private boolean draggingDescriptionSelection;
    /**
     * Bounds of the text-style menu; non-null means the menu is open. The rectangles below are
     * assigned while the menu is drawn and nulled when it closes.
     */
    private ModalRect textStyleRect;
    /**
     * Alignment button and flyout for the description box; reset on every init and registered
     * again by the destination page.
     */
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private ModalRect textStylePaletteRect;
    private ModalRect textStyleBoldRect;
    private ModalRect textStyleItalicRect;
    private ModalRect textStyleUnderlineRect;
    private ModalRect textStyleStrikeRect;
    private ModalRect textStyleApplyRect;
    private ModalRect textStyleClearRect;
    private ModalRect textStyleCloseRect;
    /**
     * Character range of the description the style menu applies to, ordered and clamped to the
     * text when the menu opens.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * Colour being edited in the style menu; 224 in each channel is the value restored when the
     * selected text has no style.
     */
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    /**
     * Set by the Clear action; Apply then removes styles in the range instead of writing one.
     */
    private boolean textStyleClearPending;
    /**
     * Sound ids from the registry and the sound manager, built on first use and dropped when
     * openPicker opens a SOUND picker.
     */
    private Set<String> cachedSoundIds;

    /**
     * Copies the dialogue document, or uses an empty one when null, normalises the source mode and
     * binds the JSON pipeline to this screen as its receiver.
     */
    TeleporterEditorScreen(int entityId, DialogueDocument document, String sourceMode) {
        super(DochiGameEditorText.translatable("screen.dochi.teleporter_editor.title"));
        this.entityId = entityId;
        this.editorDocument = document == null ? DialogueDocument.empty() : document.copy();
        // Normalised so the comparisons in init match regardless of case or padding. Null
        // means create_new. Any value other than use_default or load_existing opens the plain
        // editor.
        this.sourceMode = sourceMode == null ? "create_new" : sourceMode.trim().toLowerCase(Locale.ROOT);
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        // Picks the first destination of the draft when none is selected, so the first build
        // already has a selection.
        ensureSelection();
    }

    /**
     * Rebuilds the whole screen. All widget lists, hit rows, styles and viewports are cleared,
     * then exactly one layer is built: the file flyout, the picker, the save-as dialog, the close
     * confirmation, or the full editor. The first call also requests the set list and applies the
     * source mode; use_default starts a load and returns with nothing built, and the load result
     * calls init again.
     */
    protected void init() {
        // Creates or drops the frozen background copy according to the modal flags before anything
        // is rebuilt.
        prepareModalBackground();
        // Removes every child widget; the maps and lists cleared below must be cleared in the same
        // pass so nothing keeps a removed widget.
        clearTeleporterWidgets();
        // Drops any half-built flow from an earlier pass; reflowFullForms and reflowPickerLabels
        // start new ones.
        fullForms.cancelCapture();
        pickerForms.cancelCapture();
        // Recreated by populateCompleteRows from pickerRect when a picker is open.
        pickerViewport = null;
        fields.clear();
        multilineFields.clear();
        fieldStyles.clear();
        multilineFieldStyles.clear();
        textAlignment.reset();
        labels.clear();
        separators.clear();
        styledButtons.clear();
        nativeFormButtons.clear();
        formStyles.clear();
        categoryRows.clear();
        destinationRows.clear();
        commandRows.clear();
        fileRows.clear();
        pickerRows.clear();
        conditionRows.clear();
        categoryViewport = null;
        destinationViewport = null;
        interactionConditionViewport = null;
        destinationConditionViewport = null;
        commandViewport = null;
        textAlignment.reset();
        // Runs once per screen; later inits skip the list request and source-mode handling.
        if (!initialized) {
            initialized = true;
            jsonPipeline.requestList("teleporter_set");
            if ("use_default".equals(sourceMode)) {
                // The default set is loaded by file name, and nothing is built until
                // receiveServerJsonLoadResult replaces the draft and calls init.
                requestLoad("default_teleporter_set.json", false);
                return;
            }
            if ("load_existing".equals(sourceMode)) {
                // load_existing falls through with the load flyout open, so the first build shows
                // the file list.
                flyoutMode = FlyoutMode.LOAD;
            }
        }
        // Modal layers are checked in a fixed order, so with several flags set the file flyout
        // wins, then the picker, save-as and close confirmation; renderScreen draws them in the
        // same order.
        if (flyoutMode != FlyoutMode.NONE) {
            prepareModalBackground();
            addFileFlyoutWidgets();
            return;
        }
        if (pickerMode != PickerMode.NONE) {
            addPickerWidgets();
            return;
        }
        if (saveAsOpen) {
            addSaveAsWidgets();
            return;
        }
        if (closeConfirmOpen) {
            addCloseConfirmWidgets();
            return;
        }
        // Full editor: controls are placed at nominal positions, rows are measured from wrapped
        // captions, and the form flow then moves controls and rows into their final places.
        addToolbar();
        addEditorWidgets();
        populateCompleteRows();
        reflowFullForms();
    }

    /**
     * Top toolbar at y 16 beside the navigation buttons; EditorNavigationButtons gets syncFields
     * so it can copy typed text into the draft before switching editors.
     */
    private void addToolbar() {
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, tr("dochi.teleporter_editor.button.editors"), b -> requestClose());
        addButton(94, 16, 20, tr("dochi.teleporter_editor.button.create_new"), b -> createNew());
        addButton(120, 16, 20, tr("dochi.teleporter_editor.button.load"),
                b -> openFileFlyout(FlyoutMode.LOAD));
        addButton(146, 16, 20, tr("dochi.teleporter_editor.button.save"), b -> save());
        addButton(172, 16, 20, tr("dochi.teleporter_editor.button.save_as"),
                b -> openSaveAs());
        addButton(198, 16, 20, tr("dochi.teleporter_editor.button.reset"), b -> resetDraft());
    }

    /**
     * Builds the left navigation and the active page. The layout edges get 12 px padding on each
     * side, hence the +12 and -24 applied to each column.
     */
    private void addEditorWidgets() {
        EditorLayout layout = editorLayout();
        int leftX = layout.leftX() + 12;
        int leftW = layout.leftW() - 24;
        int middleX = layout.middleX() + 12;
        int middleW = layout.middleW() - 24;
        int rightX = layout.rightX() + 12;
        int rightW = layout.rightW() - 24;
        int top = layout.top();
        int navTop = 64;
        // Navigation title at y 64 and one button every 24 px below it.
        labels.add(new TextLabel(leftX, navTop, tr("dochi.teleporter_editor.nav.title"), 0xFF8DB7FF));
        addNavButton(leftX, navTop + 24, leftW, Section.CATEGORIES, tr("dochi.teleporter_editor.nav.categories"));
        addNavButton(leftX, navTop + 48, leftW, Section.INTERACTION, tr("dochi.teleporter_editor.nav.interaction"));
        addNavButton(leftX, navTop + 72, leftW, Section.DESTINATIONS, tr("dochi.teleporter_editor.nav.destinations"));
        addNavButton(leftX, navTop + 96, leftW, Section.PRESENTATION, tr("dochi.teleporter_editor.nav.presentation"));
        switch (activeSection) {
            case CATEGORIES -> addCategorySection(layout, middleX, middleW, rightX, rightW, top);
            case INTERACTION -> addInteractionSection(layout, middleX, middleW, rightX, rightW, top);
            case DESTINATIONS -> addDestinationSection(layout, middleX, middleW, rightX, rightW, top);
            case PRESENTATION -> addPresentationSection(layout, middleX, middleW, rightX, rightW, top);
            default -> {
            }
        }
    }

    /**
     * Middle column: set-wide display name, GUI file, default locked presentation and the filtered
     * category list. Right column: name and icon of the selected category. Rows made here are
     * replaced by populateCompleteRows with measured heights.
     */
    private void addCategorySection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
        JsonObject root = draft.root();
        labels.add(new TextLabel(middleX, top + 14, tr("dochi.teleporter_editor.nav.categories"), 0xFF8DB7FF));
        labels.add(new TextLabel(middleX, top + 44, tr("dochi.teleporter_editor.field.display_name"),
                DrmUiTextColors.primary()));
        // Box width is middleW minus 86 clamped to 90..240; a middleW of 256 gives 170.
        addBox("set.displayName", middleX + 86, top + 38, Math.min(240, Math.max(90, middleW - 86)),
                TeleporterDocument.string(root, "displayName", "Teleporter Set"), 128);
        labels.add(new TextLabel(middleX, top + 72, tr("dochi.teleporter_editor.field.gui"), DrmUiTextColors.primary()));
        int guiFieldWidth = Math.max(72, middleW - 118);
        // The GUI path box is read-only and its key ends in ".readonly", so syncFields does not
        // read it; the value changes only through the GUI picker.
        EditBox guiPathBox = addBox("set.gui.readonly", middleX + 86, top + 66, guiFieldWidth,
                TeleporterDocument.string(root, "gui", "default_teleporter_gui.json"), 256);
        guiPathBox.setEditable(false);
        addButton(middleX + 86 + guiFieldWidth + 8, top + 66, 24,
                EditorControlStyle.findLabel(tr("dochi.teleporter_editor.button.choose_gui")),
                b -> openGuiPicker());
        // Button width follows its caption plus 18 px, but never exceeds the column.
        addButton(middleX, top + 92, Math.min(middleW, font.width(tr("dochi.teleporter_editor.button.open_gui_maker")) + 18),
                tr("dochi.teleporter_editor.button.open_gui_maker"), b -> openGuiMaker());
        labels.add(new TextLabel(middleX, top + 126, tr("dochi.teleporter_editor.field.locked_presentation"),
                DrmUiTextColors.primary()));
        String lockedLabel = tr("dochi.teleporter_editor.locked_mode",
                TeleporterDocument.effectiveLockedMode(root, new JsonObject()));
        // Choice width is the caption width plus 30, capped at the column width.
        int lockedW = Math.min(middleW, font.width(lockedLabel) + 30);
        addChoice(middleX, top + 142, lockedW, lockedLabel,
                b -> openPicker(PickerMode.GLOBAL_LOCK, middleX, top + 142, lockedW));
        labels.add(new TextLabel(middleX, top + 180, tr("dochi.teleporter_editor.section.categories"), 0xFF8DB7FF));
        // Typing filters without init: scroll resets, a filtered-out selection moves to the first
        // match, and only the viewport total changes. Rows are measured again on the next frame
        // because renderEditorSurface calls populateCompleteRows.
        EditBox categorySearchBox = addBox("category.search", middleX, top + 196, middleW, categorySearch, 96,
                value -> {
                    categorySearch = value == null ? "" : value;
                    categoryScroll = 0;
                    ensureCategorySelection();
                    if (categoryViewport != null) {
                        categoryViewport = categoryViewport.withTotal(filteredCategories().size());
                    }
                });
        setBoxHint(categorySearchBox, DochiGameEditorText.translatable("dochi.teleporter_editor.field.search"));
        List<JsonObject> categories = filteredCategories();
        // A blank or missing selection becomes the first visible category, so the help text on the
        // right only appears when the filtered list is empty.
        if (selectedCategoryObject() == null && !categories.isEmpty()) {
            selectedCategory = TeleporterDocument.string(categories.get(0), "id", "");
        }
        int categoryActionY = top + 220;
        String addLabel = tr("dochi.teleporter_editor.button.add_category");
        String removeLabel = tr("dochi.teleporter_editor.button.remove_category");
        int addW = Math.min(middleW, font.width(addLabel) + 20);
        int removeW = Math.min(middleW, font.width(removeLabel) + 20);
        // True only when every visible category is checked; the select-all box then unchecks them,
        // otherwise it checks them. Categories hidden by the search keep their state.
        boolean allCategories = !categories.isEmpty()
                && categories.stream().allMatch(entry -> checkedCategories
                .contains(TeleporterDocument.string(entry, "id", "")));
        addSelectionCheck(middleX, categoryActionY, allCategories, b -> {
            syncFields();
            for (JsonObject entry : categories) {
                String id = TeleporterDocument.string(entry, "id", "");
                if (allCategories) {
                    checkedCategories.remove(id);
                } else {
                    checkedCategories.add(id);
                }
            }
            init();
        });
        addButton(middleX + 30, categoryActionY, addW, addLabel, b -> addCategory());
        // When both buttons plus the 30 px checkbox slot and 6 px gap do not fit, the delete
        // button drops 28 px under the add button and the list starts 28 px lower; e.g. widths 120
        // and 90 in a 236 px column give 246 > 236.
        boolean flowRemove = addW + removeW + 36 > middleW;
        addButton(flowRemove ? middleX + 30 : middleX + addW + 36, categoryActionY + (flowRemove ? 28 : 0),
                removeW, tr("dochi.common.delete"), b -> removeCategory()).active = !checkedCategories.isEmpty();
        int categoryListY = categoryActionY + (flowRemove ? 56 : 28);
        // List height is whatever remains above bottom minus 12, at least 23, with one row per 26
        // px and at least one row; a 130 px list shows 5 rows.
        int categoryListH = Math.max(23, layout.bottom() - categoryListY - 12);
        int visibleCategories = Math.max(1, categoryListH / 26);
        categoryViewport = new ListViewport(middleX, categoryListY, middleW, categoryListH,
                categories.size(), visibleCategories, 26);
        // Rows leave 8 px for the scrollbar only when the list can scroll.
        int categoryRowWidth = middleW - (categoryViewport.maxScroll() > 0 ? 8 : 0);
        for (int row = 0; row < visibleCategories && categoryScroll + row < categories.size(); row++) {
            categoryRows.add(new HitRow(middleX, categoryListY + row * 26, categoryRowWidth, 23,
                    categoryScroll + row));
        }
        labels.add(new TextLabel(rightX, top + 14, tr("dochi.teleporter_editor.section.categories_edit"),
                0xFF8DB7FF));
        JsonObject category = selectedCategoryObject();
        // No selection means no categories are visible, so only help text is shown.
        if (category == null) {
            addWrappedLabels(rightX, top + 44, rightW, tr("dochi.teleporter_editor.category_all_help"),
                    DrmUiTextColors.secondary());
            return;
        }
        labels.add(new TextLabel(rightX, top + 44, tr("dochi.teleporter_editor.field.name"),
                DrmUiTextColors.primary()));
        // The name box falls back to the category id when no name is stored.
        addBox("category.name", rightX + 74, top + 38, Math.min(240, Math.max(100, rightW - 74)),
                TeleporterDocument.string(category, "name", selectedCategory), 128);
        labels.add(new TextLabel(rightX, top + 78, tr("dochi.teleporter_editor.field.icon"), DrmUiTextColors.primary()));
        // Image opens the GUI maker media editor; item opens the item picker and stores an item
        // icon.
        addButton(rightX + 74, top + 72, 100, tr("dochi.gui_maker.option.media.image"),
                b -> openCategoryMedia());
        addButton(rightX + 182, top + 72, 100, tr("dochi.gui_maker.option.media.item"),
                b -> openIconItem(category));
        addWrappedLabels(rightX, top + 112, Math.min(520, rightW),
                tr("dochi.teleporter_editor.media.help"), DrmUiTextColors.secondary());
    }

    /**
     * Interaction conditions use both columns; width adds the middle and right widths plus 24 px.
     */
    private void addInteractionSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
        int width = middleW + 24 + rightW;
        labels.add(new TextLabel(middleX, top + 14, tr("dochi.teleporter_editor.nav.interaction"), 0xFF8DB7FF));
        addWrappedLabels(middleX, top + 38, Math.min(720, width), tr("dochi.teleporter_editor.interaction.help"),
                DrmUiTextColors.primary());
        // The condition editor gets the height down to the bottom edge, at least 160 px.
        addConditionEditor(ConditionScope.INTERACTION, middleX, top + 78, width,
                Math.max(160, layout.bottom() - top - 90));
    }

    /**
     * Middle column: searchable destination list with batch controls. Right column: tabs and the
     * selected tab's editor, either cost, conditions, commands, or the info form with name,
     * description, icon, availability and position.
     */
    private void addDestinationSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
        labels.add(new TextLabel(middleX, top + 14, tr("dochi.teleporter_editor.section.destinations"), 0xFF8DB7FF));
        // Works like the category search: scroll resets, ensureSelection may move the selection,
        // and only the viewport total changes until the next frame re-measures rows.
        EditBox destinationSearchBox = addBox("destination.search", middleX, top + 32, middleW,
                destinationSearch, 96, value -> {
                    destinationSearch = value == null ? "" : value;
                    destinationScroll = 0;
                    ensureSelection();
                    if (destinationViewport != null) {
                        destinationViewport = destinationViewport.withTotal(filteredDestinations().size());
                    }
                });
        setBoxHint(destinationSearchBox, DochiGameEditorText.translatable("dochi.teleporter_editor.field.search"));
        int actionY = top + 56;
        // Each action button is half of the column minus 36, clamped to 48..76; a 256 px column
        // gives 76.
        int actionW = Math.min(76, Math.max(48, (middleW - 36) / 2));
        List<JsonObject> visibleDestinations = filteredDestinations();
        boolean allDestinations = !visibleDestinations.isEmpty() && visibleDestinations.stream().allMatch(
                v -> checkedDestinations.contains(TeleporterDocument.string(v, "id", "")));
        addSelectionCheck(middleX, actionY, allDestinations, b -> {
            // Typed field values are synced before init runs, so edits in the boxes are
            // not lost when the screen is rebuilt. The same ordering is used by the tab, cost-mode
            // and picker handlers.
            syncFields();
            for (JsonObject v : visibleDestinations) {
                String id = TeleporterDocument.string(v, "id", "");
                if (allDestinations) checkedDestinations.remove(id); else checkedDestinations.add(id);
            }
            init();
        });
        addButton(middleX + 30, actionY, actionW, tr("dochi.teleporter_editor.button.add_destination"),
                button -> addDestination());
        addButton(middleX + 30 + actionW + 6, actionY, actionW,
                tr("dochi.common.delete"), button -> removeDestination()).active = !checkedDestinations.isEmpty();
        List<JsonObject> destinations = filteredDestinations();
        int listY = top + 84;
        // One row per 34 px below the list top, at least one; each row is 30 px tall.
        int visible = Math.max(1, (layout.bottom() - listY - 12) / 34);
        destinationViewport = new ListViewport(middleX, listY, middleW,
                Math.max(30, layout.bottom() - listY - 12), destinations.size(), visible, 34);
        int destinationRowWidth = middleW - (destinationViewport.maxScroll() > 0 ? 8 : 0);
        for (int row = 0; row < visible && destinationScroll + row < destinations.size(); row++) {
            destinationRows.add(new HitRow(middleX, listY + row * 34, destinationRowWidth, 30, destinationScroll + row));
        }

        labels.add(new TextLabel(rightX, top + 14, tr("dochi.teleporter_editor.section.destination"), 0xFF8DB7FF));
        top += 28;
        int tabX = rightX;
        int tabY = top + 8;
        for (DestinationDetailTab tab : DestinationDetailTab.values()) {
            String caption = tr("dochi.teleporter_editor.tab." + tab.name().toLowerCase(Locale.ROOT));
            int width = Math.max(58, font.width(caption) + 18);
            if (tabX > rightX && tabX + width > rightX + rightW) {
                tabX = rightX;
                tabY += 24;
            }
            addDetailTab(tabX, tabY, width, tab, caption);
            tabX += width + 4;
        }
        // top is re-based on the last tab line, so the detail fields sit below however many tab
        // lines were needed; with one line top keeps the shifted value.
        top = tabY - 8;
        JsonObject destination = selectedDestination();
        if (destination == null) {
            labels.add(new TextLabel(rightX, top + 44, tr("dochi.teleporter_editor.empty_destination"),
                    DrmUiTextColors.secondary()));
            return;
        }
        // Cost, conditions and commands tabs each build their own editor and return; the rest of
        // this method is the INFO tab.
        if (destinationDetailTab == DestinationDetailTab.COST) {
            addDestinationCostEditor(rightX, rightW, top, destination);
            return;
        }
        if (destinationDetailTab == DestinationDetailTab.CONDITIONS) {
            addConditionEditor(ConditionScope.DESTINATION, rightX, top + 46, rightW,
                    Math.max(150, layout.bottom() - top - 58));
            return;
        }
        if (destinationDetailTab == DestinationDetailTab.COMMANDS) {
            addDestinationCommandEditor(layout, rightX, rightW, top, destination);
            return;
        }
        int y = top + 48;
        labels.add(new TextLabel(rightX, y, tr("dochi.teleporter_editor.field.name"), DrmUiTextColors.primary()));
        addBox("destination.name", rightX + 88, y - 6, Math.min(380, Math.max(100, rightW - 88)),
                TeleporterDocument.string(destination, "name", "Destination"), 128);
        separators.add(new SectionSeparator(rightX, top + 78, rightW,
                tr("dochi.teleporter_editor.field.description")));
        int descriptionWidth = Math.min(560, rightW);
        // Description box, 90 px tall and at most 560 wide, holding up to 4096 characters.
        addMultilineBox("destination.description", rightX, top + 94, descriptionWidth, 90,
                TeleporterDocument.string(destination, "description", ""), 4096);
        // The alignment button sits above the description's right edge; a chosen value is written
        // to the destination selected at that moment, marks the draft dirty and rebuilds.
        textAlignment.register("destination.description", tr("dochi.teleporter_editor.field.description"),
                TextBoxAlignment.from(destination, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
                rightX + descriptionWidth - EditorTextAlignmentControl.buttonWidth(),
                top + 94 - EditorTextAlignmentControl.buttonHeight(),
                next -> {
                    JsonObject selected = selectedDestination();
                    if (selected != null) {
                        TextBoxAlignment.put(selected, TextBoxAlignment.key("description"), next);
                        dirty = true;
                        status = tr("dochi.text_alignment.changed");
                    }
                    init();
                });

        int detailControlW = Math.min(380, rightW);
        int detailControlRight = rightX + detailControlW;
        separators.add(new SectionSeparator(rightX, top + 192, detailControlW,
                tr("dochi.teleporter_editor.section.media")));
        y = top + 208;
        labels.add(new TextLabel(rightX, y + 6, tr("dochi.teleporter_editor.field.icon"), DrmUiTextColors.primary()));
        // Icon choice width is detailControlW minus 88 clamped to 100..180 and aligned to the
        // right edge of the detail controls.
        int iconW = Math.min(180, Math.max(100, detailControlW - 88));
        addChoice(detailControlRight - iconW, y, iconW, mediaSummary(TeleporterMedia.from(destination, "iconMedia", "icon")),
                button -> openDestinationMedia());

        separators.add(new SectionSeparator(rightX, top + 238, detailControlW,
                tr("dochi.teleporter_editor.section.availability")));
        y = top + 254;
        int toggleW = 132;
        int categoryY = y;
        // Toggle reads enabled with default true, the same default toggleDestinationEnabled uses.
        addToggle(rightX, y, toggleW, tr("dochi.editor.form.enabled"),
                TeleporterDocument.bool(destination, "enabled", true), button -> toggleDestinationEnabled());
        // Category choice width is the space left after the toggle and a 6 px gap, clamped to
        // 120..240.
        int categoryW = Math.min(240, Math.max(120, detailControlW - toggleW - 6));
        addChoice(rightX + toggleW + 6, y, categoryW,
                tr("dochi.teleporter_editor.category", categoryName(TeleporterDocument.string(destination,
                        "categoryId", ""))),
                button -> openPicker(PickerMode.DESTINATION_CATEGORY, rightX + toggleW + 6, categoryY, categoryW));
        y += 28;
        int lockedW = detailControlW;
        int lockedY = y;
        // Locked mode choice spans the detail width and is the anchor of the DESTINATION_LOCK
        // dropdown.
        addChoice(rightX, y, lockedW, tr("dochi.teleporter_editor.locked_mode",
                        destinationLockedMode(destination)),
                button -> openPicker(PickerMode.DESTINATION_LOCK, rightX, lockedY, lockedW));

        separators.add(new SectionSeparator(rightX, top + 312, detailControlW,
                tr("dochi.teleporter_editor.section.position")));
        y = top + 330;
        JsonObject target = TeleporterDocument.object(destination, "target");
        int numericFieldW = 60;
        int numericFieldRightInset = 8;
        // Each axis slot is up to 118 px, a third of detailControlW, with the box 24 px into the
        // slot after the axis letter. Defaults shown for missing values are 0.5 for x and z and 64
        // for y, the same fallbacks syncFields uses.
        int coordinateSlotW = Math.min(118, detailControlW / 3);
        List<String> axes = List.of("x", "y", "z");
        for (int index = 0; index < axes.size(); index++) {
            String axis = axes.get(index);
            int slotX = rightX + coordinateSlotW * index;
            int slotRight = index == axes.size() - 1 ? detailControlRight : rightX + coordinateSlotW * (index + 1);
            labels.add(new TextLabel(slotX, y + 6, axis.toUpperCase(Locale.ROOT), DrmUiTextColors.primary()));
            addBox("destination." + axis, slotX + 24, y, numericFieldW,
                    numberText(TeleporterDocument.number(target, axis, "y".equals(axis) ? 64.0D : 0.5D)), 24);
        }
        y += 32;
        // Yaw and pitch each get half the detail width, up to 174 px, with the box 64 px after the
        // label.
        int rotationSlotW = Math.min(174, detailControlW / 2);
        labels.add(new TextLabel(rightX, y + 6, tr("dochi.teleporter_editor.field.yaw"), DrmUiTextColors.primary()));
        addBox("destination.yaw", rightX + 64, y, numericFieldW,
                numberText(TeleporterDocument.number(target, "yaw", 0.0D)), 16);
        labels.add(new TextLabel(rightX + rotationSlotW, y + 6, tr("dochi.teleporter_editor.field.pitch"),
                DrmUiTextColors.primary()));
        addBox("destination.pitch", rightX + rotationSlotW + 64, y, numericFieldW,
                numberText(TeleporterDocument.number(target, "pitch", 0.0D)), 16);
    }

    /**
     * Fade ticks and the two sound rows of the set's transition object, laid out across both
     * columns.
     */
    private void addPresentationSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
        JsonObject transition = TeleporterDocument.object(draft.root(), "transition");
        int width = middleW + 24 + rightW;
        labels.add(new TextLabel(middleX, top + 14, tr("dochi.teleporter_editor.nav.presentation"), 0xFF8DB7FF));
        labels.add(new TextLabel(middleX, top + 44, tr("dochi.teleporter_editor.field.fade_out"),
                DrmUiTextColors.primary()));
        // maxLength 3 keeps the fade fields to three characters; syncFields stores 10 when the
        // text does not parse as an integer.
        addBox("set.fadeOut", middleX + 112, top + 38, 64,
                Integer.toString(TeleporterDocument.integer(transition, "fadeOutTicks", 10)), 3);
        labels.add(new TextLabel(middleX + 208, top + 44, tr("dochi.teleporter_editor.field.fade_in"),
                DrmUiTextColors.primary()));
        addBox("set.fadeIn", middleX + 294, top + 38, 64,
                Integer.toString(TeleporterDocument.integer(transition, "fadeInTicks", 10)), 3);
        TeleporterSound departure = TeleporterSound.from(transition, "departureSound");
        TeleporterSound arrival = TeleporterSound.from(transition, "arrivalSound");
        addSoundRow(SoundSlot.DEPARTURE, middleX, top + 88, Math.min(620, width), departure);
        addSoundRow(SoundSlot.ARRIVAL, middleX, top + 178, Math.min(620, width), arrival);
        addWrappedLabels(middleX, top + 280, Math.min(720, width),
                tr("dochi.teleporter_editor.presentation.help"), DrmUiTextColors.secondary());
    }

    /**
     * Builds the cost tab from TeleporterCost.fromDestination. The method choice opens a dropdown
     * of providers; the id field exists only for item, drm and currency_system, the NBT box only
     * for item, and an invalid cost adds a warning line.
     */
    private void addDestinationCostEditor(int x, int width, int top, JsonObject destination) {
        TeleporterCost cost = TeleporterCost.fromDestination(destination);
        String mode = cost.provider();
        int y = top + 48;
        int fieldW = Math.max(60, Math.min(320, width - 34));
        labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost.method"), DrmUiTextColors.primary()));
        addChoice(x, y + 16, Math.min(300, width), tr("dochi.teleporter_editor.cost.mode." + mode), button -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = new ArrayList<>();
            // Two optional providers are listed only when their compat class reports them
            // installed, or when the destination already uses them, so a stored choice stays
            // visible.
            for (String option : List.of("free", "item", "drm", "currency_system", "numismatics", "cobbledollars")) {
                if ("numismatics".equals(option) && !NumismaticsCompat.isInstalled()
                        && !"numismatics".equals(mode)
                        || "cobbledollars".equals(option) && !CobbleDollarsCompat.isInstalled()
                        && !"cobbledollars".equals(mode)) {
                    continue;
                }
                options.add(new EditorInlineDropdown.Option(option,
                        tr("dochi.teleporter_editor.cost.mode." + option)));
            }
            EditorDropdownLayer.open(this, font, button, options, mode,
                    editorWidth(), editorHeight(), renderScale(), selected -> {
                        // Choosing the current provider does nothing. Otherwise the cost object is
                        // replaced: free keeps only the provider, item starts with
                        // minecraft:emerald, the two optional providers start with "balance", the
                        // rest with an empty id; a positive amount carries over, else 1.
                        JsonObject current = selectedDestination();
                        if (current == null || mode.equals(selected)) return;
                        JsonObject next = new JsonObject();
                        next.addProperty("provider", selected);
                        if (!"free".equals(selected)) {
                            next.addProperty("id", "item".equals(selected) ? "minecraft:emerald"
                                    : "cobbledollars".equals(selected) || "numismatics".equals(selected)
                                    ? "balance" : "");
                            next.addProperty("amount", cost.amount() > 0 ? cost.amount() : 1L);
                        }
                        current.add("cost", next);
                        dirty = true;
                        init();
                    });
        });
        // Free costs have no further fields, only help text.
        if (cost.isFree()) {
            labels.add(new TextLabel(x, y + 48, tr("dochi.teleporter_editor.cost.free_help"),
                    DrmUiTextColors.secondary()));
            return;
        }
        JsonObject data = TeleporterDocument.object(destination, "cost");
        y += 52;
        // Only these three providers have an id that can be typed or picked.
        if ("item".equals(mode) || "drm".equals(mode) || "currency_system".equals(mode)) {
            labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost." + ("item".equals(mode) ? "item" : "currency")), DrmUiTextColors.primary()));
            addBox("destination.cost.id", x, y + 16, fieldW, TeleporterDocument.string(data, "id", ""), 160);
            addButton(x + fieldW + 6, y + 16, 24, EditorControlStyle.findLabel(tr("dochi.teleporter_editor.cost.select")),
                    button -> openCostPicker());
            y += 52;
        }
        labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost.amount"), DrmUiTextColors.primary()));
        // The amount box shows the stored amount as text with default "1"; syncFields writes it
        // back as a string property.
        addBox("destination.cost.amount", x, y + 16, Math.min(220, width),
                TeleporterDocument.string(data, "amount", "1"), 24);
        y += 52;
        if ("item".equals(mode)) {
            labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost.nbt"), DrmUiTextColors.primary()));
            // Item NBT box, up to 16384 characters, read back by syncFields into itemNbt.
            addMultilineBox("destination.cost.nbt", x, y + 16, width, 66,
                    TeleporterDocument.string(data, "itemNbt", ""), 16384);
            y += 98;
        }
        labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost.help"), DrmUiTextColors.secondary()));
        // Warning drawn 40 px under the help text when TeleporterCost reports the cost invalid.
        if (!cost.valid()) labels.add(new TextLabel(x, y + 40,
                tr("message.dochi.teleporter.invalid_cost"), 0xFFFF8888));
    }

    /**
     * Opens a picker matching the provider. Each callback looks the destination up again by id, so
     * the choice lands on that destination even if the selection changed meanwhile, and a
     * destination deleted in between is skipped. Providers without a picker here do nothing.
     */
    private void openCostPicker() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination == null) return;
        String destinationId = TeleporterDocument.string(destination, "id", "");
        TeleporterCost cost = TeleporterCost.fromDestination(destination);
        if ("item".equals(cost.provider())) {
            DochiRpgMakerClientApi.openItemStackPicker(this, cost.id(), cost.itemNbt(),
                    (int) Math.min(Integer.MAX_VALUE, Math.max(1L, cost.amount())), selection -> {
                JsonObject current = draft.destination(destinationId);
                if (current == null) return;
                JsonObject next = TeleporterDocument.object(current, "cost");
                next.addProperty("id", selection.itemId());
                next.addProperty("itemNbt", selection.nbt());
                next.addProperty("amount", selection.count());
                dirty = true;
            });
        } else if ("currency_system".equals(cost.provider())) {
            EditorCurrencyPickerScreen.openSystems(this, cost.id(), null, selection -> {
                JsonObject current = draft.destination(destinationId);
                if (current == null) return;
                TeleporterDocument.object(current, "cost").addProperty("id", selection);
                dirty = true;
            });
        } else if ("drm".equals(cost.provider())) {
            DochiRpgMakerClientApi.openCurrencyPicker(this, cost.id(), selection -> {
                JsonObject current = draft.destination(destinationId);
                if (current == null) return;
                TeleporterDocument.object(current, "cost").addProperty("id", selection);
                dirty = true;
            });
        }
    }

    /**
     * Page-style tab; clicking a different tab copies typed text into the draft, switches the tab
     * and rebuilds, while clicking the current tab does nothing.
     */
    private void addDetailTab(int x, int y, int width, DestinationDetailTab tab, String label) {
        Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, ignored -> {
            if (destinationDetailTab != tab) {
                syncFields();
                destinationDetailTab = tab;
                init();
            }
        }));
        styledButtons.add(new StyledButton(x, y, width, 20, label, destinationDetailTab == tab));
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, destinationDetailTab == tab));
    }

    /**
     * INTERACTION edits the set's interactionConditions object; DESTINATION edits the selected
     * destination's accessConditions.
     */
    @Environment(EnvType.CLIENT)
    private enum ConditionScope {
        INTERACTION,
        DESTINATION
    }

    /**
     * Command list with select-all, add, delete and timing controls, and a text box for the
     * selected command below the list.
     */
    private void addDestinationCommandEditor(EditorLayout layout, int x, int width, int top, JsonObject destination) {
        JsonArray commands = TeleporterDocument.commands(destination);
        ensureCommandSelection();
        JsonObject selected = selectedCommand();
        TeleporterCommandTiming timing = selected == null ? TeleporterCommandTiming.AFTER_TELEPORT : TeleporterCommandTiming.fromId(TeleporterDocument.string(selected, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
        labels.add(new TextLabel(x, top + 48, tr("dochi.teleporter_editor.command.section"), 0xFF8DB7FF));
        int buttonY = top + 68;
        // Starts true only when there are commands and stays true only while every command element
        // is checked by identity.
        boolean clearCommands = commands.size() > 0;
        for (JsonElement value : commands) clearCommands &= checkedCommands.contains(value);
        boolean allCommands = clearCommands;
        // Toggles every command: clears all when all are checked, otherwise checks all.
        addSelectionCheck(x, buttonY, allCommands, button -> {
            // Pending text is written back before the checked set changes, so typed edits are not
            // lost when the screen is re-initialised through init.
            syncFields();
            // Reads the commands of the destination selected when clicked, not the array captured
            // during the build.
            for (JsonElement value : TeleporterDocument.commands(selectedDestination())) {
                if (allCommands) checkedCommands.remove(value);
                else checkedCommands.add(value);
            }
            init();
        });
        addButton(x + 30, buttonY, 64, tr("dochi.teleporter_editor.command.add"), button -> addDestinationCommand());
        Button remove = addButton(x + 100, buttonY, 72, tr("dochi.common.delete"), button -> removeDestinationCommand());
        // Delete is enabled when any command of this destination is checked.
        remove.active = commands.asList().stream().anyMatch(checkedCommands::contains);
        int timingX = x + 178;
        // Timing choice applies to the selected command; its width is what remains after x+178, at
        // least 80.
        addChoice(timingX, buttonY, Math.max(80, width - 178), tr("dochi.teleporter_editor.command.timing", tr(timing.translationKey())), button -> openPicker(PickerMode.COMMAND_TIMING, timingX, buttonY, Math.max(80, width - 178)));

        int listY = top + 98;
        // The command text box sits 116 px above the bottom, but at least 42 px below the list
        // top; the list takes the space between, at least 34 px.
        int editorY = Math.max(listY + 42, layout.bottom() - 116);
        int listHeight = Math.max(34, editorY - listY - 8);
        int visible = Math.max(1, listHeight / 34);
        commandViewport = new ListViewport(x, listY, width, listHeight, commands.size(), visible, 34);
        int rowWidth = width - (commandViewport.maxScroll() > 0 ? 8 : 0);
        for (int row = 0; row < visible && commandScroll + row < commands.size(); row++) commandRows.add(new HitRow(x, listY + row * 34, rowWidth, 30, commandScroll + row));
        // An empty list shows a message instead of the text box.
        if (commands.size() == 0) {
            labels.add(new TextLabel(x + 8, listY + 8, tr("dochi.teleporter_editor.command.empty"), DrmUiTextColors.secondary()));
        } else {
            separators.add(new SectionSeparator(x, editorY, width, tr("dochi.teleporter_editor.command.selected")));
            addMultilineBox("destination.command", x, editorY + 20, width, 74, TeleporterDocument.string(selected, "command", ""), 2048);
        }
    }

    /**
     * Builds one sound row. Box keys follow "sound.<prefix>.id", ".volume" and ".pitch", which
     * syncSoundFields reads back.
     */
    private void addSoundRow(SoundSlot slot, int x, int y, int width, TeleporterSound sound) {
        String prefix = slot == SoundSlot.DEPARTURE ? "departure" : "arrival";
        labels.add(new TextLabel(x, y, tr(slot == SoundSlot.DEPARTURE ? "dochi.teleporter_editor.field.departure_sound" : "dochi.teleporter_editor.field.arrival_sound"), 0xFF8DB7FF));
        int top = y + 18;
        // Id box width is width minus 92 clamped to 170..330, leaving room for the three buttons.
        int identifierWidth = Math.min(330, Math.max(170, width - 92));
        addBox("sound." + prefix + ".id", x, top, identifierWidth, sound.id(), 256);
        int buttonX = x + identifierWidth + 8;
        addButton(buttonX, top - 1, 24, EditorControlStyle.findLabel(tr("dochi.teleporter_editor.sound.select")), button -> openSoundPicker(slot, buttonX, top - 1, 24));
        // Syncs first so the preview plays the typed id, volume and pitch rather than the stored
        // values.
        addButton(buttonX + 30, top - 1, 24, "\u25b6", button -> {
            syncFields();
            previewStoredSound(slot);
        });
        addButton(buttonX + 60, top - 1, 24, "\u25a0", button -> stopSoundPreview());
        int valuesTop = top + 30;
        labels.add(new TextLabel(x, valuesTop + 5, tr("dochi.teleporter_editor.sound.volume"), DrmUiTextColors.primary()));
        addBox("sound." + prefix + ".volume", x + 62, valuesTop, 64, numberText(sound.volume()), 8);
        labels.add(new TextLabel(x + 150, valuesTop + 5, tr("dochi.teleporter_editor.sound.pitch"), DrmUiTextColors.primary()));
        addBox("sound." + prefix + ".pitch", x + 198, valuesTop, 64, numberText(sound.pitch()), 8);
    }

    /**
     * Condition editor for one scope: enabled and AND/OR controls, add and delete, a list of
     * conditions, and a form for the selected condition. Every structural change goes through
     * mutateConditionGroup, which syncs, edits a model copy and rebuilds.
     */
    private void addConditionEditor(ConditionScope scope, int x, int y, int width, int height) {
        DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
        // The model's chosen index is written back, so whatever correction it makes to a stale
        // index is kept.
        model.select(conditionIndex(scope));
        setConditionIndex(scope, model.selectedIndex());
        separators.add(new SectionSeparator(x, y, width, tr("dochi.teleporter_editor.conditions.editor")));
        int controlY = y + 18;
        // Toggle flips the group's enabled flag.
        addToggle(x, controlY, 104, tr("dochi.editor.form.enabled"), model.enabled(), button -> mutateConditionGroup(scope, next -> next.setEnabled(!next.enabled())));
        addChoice(x + 112, controlY, 88, tr("dochi.teleporter_editor.conditions.mode", model.mode().toUpperCase(Locale.ROOT)), button -> {
            syncFields();
            // Dropdown of the two group modes, shown in upper case.
            EditorDropdownLayer.open(this, font, button, Arrays.stream(new String[]{"and", "or"}).map(mode -> new EditorInlineDropdown.Option(mode, mode.toUpperCase(Locale.ROOT))).toList(), model.mode(), editorWidth(), editorHeight(), renderScale(), mode -> mutateConditionGroup(scope, next -> next.setMode(mode)));
        });
        addButton(x + 208, controlY, 64, tr("dochi.teleporter_editor.conditions.add"), button -> mutateConditionGroup(scope, DialogueConditionGroupEditorModel::add));
        Button removeButton = addButton(x + 280, controlY, 58, tr("dochi.common.delete"), button -> removeCheckedConditions(scope));
        // Delete is enabled when any condition of this scope is checked.
        removeButton.active = conditionValues(scope).asList().stream().anyMatch(checkedConditions::contains);
        int contentY = y + 46;
        separators.add(new SectionSeparator(x, contentY, width, ""));
        contentY += 12;
        // The list takes a third of the width, clamped to 184..250.
        int listWidth = Math.min(250, Math.max(184, width / 3));
        JsonArray liveConditions = conditionValues(scope);
        // True only when the list is not empty and every condition element is checked.
        final boolean allConditions = !liveConditions.isEmpty() && liveConditions.asList().stream().allMatch(checkedConditions::contains);
        addSelectionCheck(x, contentY - 4, allConditions, button -> {
            syncFields();
            for (JsonElement value : conditionValues(scope)) {
                if (allConditions) checkedConditions.remove(value);
                else checkedConditions.add(value);
            }
            init();
        });
        labels.add(new TextLabel(x + 30, contentY, tr("dochi.teleporter_editor.conditions.list"), DrmUiTextColors.primary()));
        int rowY = contentY + 22;
        // List height is what remains under the list header, at least 30, with one 34 px row per
        // step and at least one row.
        int listHeight = Math.max(30, height - (rowY - y) - 8);
        int visible = Math.max(1, listHeight / 34);
        int scroll = 0;
        ListViewport viewport = new ListViewport(x, rowY, listWidth, listHeight, model.size(), visible, 34);
        setConditionViewport(scope, viewport);
        int rowWidth = listWidth - (viewport.maxScroll() > 0 ? 8 : 0);
        // Placeholder rows; populateCompleteRows replaces them once the viewport exists.
        for (int row = 0; row < visible && scroll + row < model.size(); row++) {
            int index = scroll + row;
            model.conditionAt(index);
            conditionRows.add(new ConditionHitRow(x, rowY + row * 34, rowWidth, 30, scope, index, index == model.selectedIndex()));
        }
        // With no conditions only a message is shown and no field form is built.
        if (model.size() == 0) {
            labels.add(new TextLabel(x + 8, rowY + 8, tr("dochi.teleporter_editor.conditions.empty"), DrmUiTextColors.secondary()));
            return;
        }
        int editorX = x + listWidth + 16;
        int editorWidth = Math.max(120, width - listWidth - 16);
        int typeWidth = Math.min(132, Math.max(80, (editorWidth - 8) / 2));
        JsonObject condition = model.selected();
        // Type defaults to "tag" when missing. The operator defaults to the first operator allowed
        // for the type, or "==" when the type has none.
        String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
        String[] operations = DialogueConditionPanel.opsFor(type);
        String operation = DialogueDocument.string(condition, "op", operations.length == 0 ? "==" : operations[0]);
        labels.add(new TextLabel(editorX, contentY, tr("dochi.teleporter_editor.conditions.selected", model.selectedIndex() + 1, model.size()), DrmUiTextColors.primary()));
        addChoice(editorX, contentY + 18, typeWidth, tr("dochi.teleporter_editor.conditions.type", type), button -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = Arrays.stream(DialogueConditionPanel.typeValues(true))
                    .map(id -> new EditorInlineDropdown.Option(id, id)).toList();
            EditorDropdownLayer.open(this, font, button, options, type, editorWidth(),
                    editorHeight(), renderScale(), id -> mutateConditionGroup(scope, next -> next.setSelectedType(id)));
        });
        addChoice(editorX + typeWidth + 8, contentY + 18, Math.min(106, editorWidth - typeWidth - 8), tr("dochi.teleporter_editor.conditions.operator", operation), button -> openConditionValueDropdown(button, scope, "op", operations, operation));
        int fieldY = contentY + 58;
        // Stored-data conditions get their own form: scope choice, key box, and, when the operator
        // needs a value, a value-type choice and expected-value box, plus a warning line when the
        // required mod is missing or the scope is context_entity.
        if ("cnpc_stored_data".equals(type)) {
            String scopeLabel = tr("screen.dochi.condition.scope");
            labels.add(new TextLabel(editorX, fieldY + 5, scopeLabel, DrmUiTextColors.primary()));
            // Label column width is the caption plus 12, clamped to 64..96.
            int scopeLabelWidth = Math.max(64, Math.min(96, font.width(scopeLabel) + 12));
            String conditionScope = DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player"));
            addChoice(editorX + scopeLabelWidth, fieldY, 154,
                    tr("screen.dochi.condition.scope." + conditionScope), button -> openConditionValueDropdown(button, scope, "scope", DialogueConditionPanel.scopeValues(type), "player"));
            int keyY = fieldY + 32;
            String keyLabel = conditionKeyLabel(type);
            labels.add(new TextLabel(editorX, keyY + 5, keyLabel, DrmUiTextColors.primary()));
            int contextLabelWidth = Math.max(64, Math.min(96, font.width(keyLabel) + 12));
            // Key box fills the remaining width, clamped to 110..340.
            int keyWidth = Math.min(340, Math.max(110, editorWidth - contextLabelWidth - 8));
            addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".key", editorX + contextLabelWidth, keyY, keyWidth, conditionKey(condition), 256, value -> updateConditionField(scope, "key", value));
            if (DialogueConditionPanel.needsValue(type, operation)) {
                int valueTypeY = keyY + 32;
                String valueTypeLabel = tr("screen.dochi.condition.value_type");
                labels.add(new TextLabel(editorX, valueTypeY + 5, valueTypeLabel, DrmUiTextColors.primary()));
                String valueType = DialogueConditionPanel.normalizeValueType(DialogueDocument.string(condition, "valueType", "auto"));
                addButton(editorX + scopeLabelWidth, valueTypeY, 154, tr("screen.dochi.condition.value_type." + valueType), button -> openConditionValueDropdown(button, scope, "valueType", DialogueConditionPanel.valueTypeValues(type), "auto"));
                int valueY = valueTypeY + 32;
                String valueLabel = tr("screen.dochi.condition.expected_value");
                labels.add(new TextLabel(editorX, valueY + 5, valueLabel, DrmUiTextColors.primary()));
                addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".value", editorX + contextLabelWidth, valueY, Math.min(220, keyWidth), conditionValue(condition), 256, value -> updateConditionField(scope, "value", value));
            } else {
                labels.add(new TextLabel(editorX, keyY + 34, tr("screen.dochi.condition.presence_only"), DrmUiTextColors.secondary()));
            }
            String warning = !DochiPlatform.isModLoaded("customnpcs")
                    ? tr("screen.dochi.condition.customnpcs_unavailable")
                    : "context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player")))
                    ? tr("screen.dochi.condition.context_entity_required") : "";
            // The warning sits 132 px below the key row when the value rows are shown and 58 px
            // below when they are not.
            if (!warning.isBlank()) labels.add(new TextLabel(editorX, keyY + (DialogueConditionPanel.needsValue(type, operation) ? 132 : 58), warning, -19861));
            return;
        }
        String keyLabel = conditionKeyLabel(type);
        labels.add(new TextLabel(editorX, fieldY + 5, keyLabel, DrmUiTextColors.primary()));
        int labelWidth = Math.max(64, Math.min(96, font.width(keyLabel) + 12));
        // Item conditions and types with a registered target picker get a find button; so do the
        // two quest types.
        boolean itemKey = "item".equals(type) || ConditionTargetPickerRegistry.has(type);
        boolean questKey = "ftb".equals(type) || "ftb_task".equals(type);
        // The key box leaves 38 px for the find button when one is shown, else 8 px.
        int keyBoxWidth = Math.min(340, Math.max(80, editorWidth - labelWidth - (itemKey || questKey ? 38 : 8)));
        addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".key", editorX + labelWidth, fieldY, keyBoxWidth, conditionKey(condition), 256, value -> updateConditionField(scope, "key", value));
        if (itemKey || questKey) {
            addButton(editorX + labelWidth + keyBoxWidth + 6, fieldY, 24, EditorControlStyle.findLabel(tr("screen.dochi.condition_editor.find")), button -> {
                syncFields();
                // The key is read from the live condition at click time, after syncFields, so
                // typed text is used.
                String current = conditionKey(conditionValues(scope).get(conditionIndex(scope)).getAsJsonObject());
                Consumer<String> choose = id -> {
                    updateConditionField(scope, "key", id);
                    init();
                };
                // A registered target picker takes precedence over the built-in quest and item pickers.
                if (ConditionTargetPickerRegistry.open(type, this, current, choose)) return;
                if (questKey) QuestCompatClientService.openQuestPicker(this, current, choose);
                else ConditionItemPicker.open(this, current, choose);
            });
        }
        // The value box appears only when the type and operator need a value; otherwise a
        // presence-only hint is shown.
        if (DialogueConditionPanel.needsValue(type, operation)) {
            fieldY += 32;
            String valueLabel = tr("dochi.teleporter_editor.conditions.value");
            labels.add(new TextLabel(editorX, fieldY + 5, valueLabel, DrmUiTextColors.primary()));
            addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".value", editorX + labelWidth, fieldY, Math.min(96, keyBoxWidth), conditionValue(condition), 32, value -> updateConditionField(scope, "value", value));
        } else {
            labels.add(new TextLabel(editorX, fieldY + 34, tr("dochi.teleporter_editor.conditions.presence_help"), DrmUiTextColors.secondary()));
        }
    }

    /**
     * File flyout contents: search box, import mode toggle in IMPORT mode, file rows, and the
     * confirm and cancel buttons.
     */
    private void addFileFlyoutWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        // Typing resets scroll and clears the selected file, because filtered row indices change.
        addBox("file.search", layout.searchX(), layout.searchY(), layout.searchWidth(), fileSearch, 128, value -> {
            fileSearch = value == null ? "" : value;
            fileScroll = 0;
            selectedFile = "";
        });
        if (flyoutMode == FlyoutMode.IMPORT) {
            // Toggles between FULL and COORDINATES import and rebuilds so the label updates.
            addButton(layout.extensionX(), layout.extensionY(), Math.min(230, layout.extensionWidth()), tr(importMode == ImportMode.FULL ? "dochi.teleporter_editor.import.full" : "dochi.teleporter_editor.import.coordinates"), button -> {
                importMode = importMode == ImportMode.FULL ? ImportMode.COORDINATES : ImportMode.FULL;
                init();
            });
        }
        List<String> files = filteredFiles();
        int visible = layout.visibleRows(22);
        // Placeholder rows 22 px apart; populateCompleteRows replaces them with measured rows
        // while the flyout is open.
        for (int row = 0; row < visible && fileScroll + row < files.size(); row++) {
            fileRows.add(new HitRow(layout.listX(), layout.listY() + row * 22, layout.listWidth() - 8, 20, fileScroll + row));
        }
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr(flyoutMode == FlyoutMode.IMPORT ? "dochi.teleporter_editor.button.import" : "dochi.teleporter_editor.button.load"), button -> confirmFileFlyout());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("dochi.teleporter_editor.button.cancel"), button -> closeFlyout());
    }

    /**
     * value is stored when chosen; label is displayed and matched by the search.
     */
    @Environment(EnvType.CLIENT)
    private record PickerEntry(String value, String label) {
    }

    /**
     * Modal picker contents. The sound picker adds the current sound, a namespace filter, the
     * selected id, volume and pitch boxes and preview buttons, which pushes the list down to
     * rect.y + 108.
     */
    private void addPickerWidgets() {
        ModalRect rect = pickerRect();
        int x = rect.x() + 10;
        int w = rect.width() - 20;
        boolean isSoundPicker = this.pickerMode == PickerMode.SOUND;
        int searchY = rect.y() + 38;
        this.labels.add(new TextLabel(x, rect.y() + 8, pickerTitle(), 0xFFA7FF70));
        if (isSoundPicker) {
            JsonObject transition = TeleporterDocument.object(this.draft.root(), "transition");
            TeleporterSound sound = TeleporterSound.from(transition, this.soundSlot.jsonKey());
            this.labels.add(new TextLabel(x, rect.y() + 22, tr("dochi.teleporter_editor.sound.current", sound.id()), 0xFF8DB7FF));
        }
        this.labels.add(new TextLabel(x, rect.y() + 43, tr("dochi.teleporter_editor.field.search"), DrmUiTextColors.primary()));
        int searchX = x + 60;
        // The sound picker's search box is w minus 214 clamped to 170..340, leaving room for the
        // filter; other pickers use the full width minus the label.
        int searchWidth = isSoundPicker ? Math.min(340, Math.max(170, w - 214)) : w - 60;
        addBox("picker.search", searchX, searchY, searchWidth, this.pickerSearch, 128, value -> {
            this.pickerSearch = value == null ? "" : value;
            this.pickerScroll = 0;
        });
        int listY = rect.y() + 66;
        if (isSoundPicker) {
            int filterX = searchX + searchWidth + 8;
            // Filter label shows "all" for an empty set or the chosen namespaces joined by commas.
            addChoice(filterX, searchY - 1, Math.max(82, rect.x() + rect.width() - 10 - filterX), tr("dochi.teleporter_editor.sound.filter", this.pickerNamespaces.isEmpty() ? tr("dochi.teleporter_editor.sound.filter_all") : String.join(", ", this.pickerNamespaces)), this::openSoundFilter);
            this.labels.add(new TextLabel(x, rect.y() + 64, tr("dochi.teleporter_editor.sound.selected", this.pickerSelection), DrmUiTextColors.primary()));
            this.labels.add(new TextLabel(x, rect.y() + 84, tr("dochi.teleporter_editor.sound.volume"), DrmUiTextColors.primary()));
            // Volume and pitch boxes write straight into the picker fields; unparsable text keeps
            // the previous value.
            addBox("sound.volume", x + 68, rect.y() + 79, 54, numberText(this.pickerSoundVolume), 8, value -> this.pickerSoundVolume = parseFloat(value, this.pickerSoundVolume));
            this.labels.add(new TextLabel(x + 144, rect.y() + 84, tr("dochi.teleporter_editor.sound.pitch"), DrmUiTextColors.primary()));
            addBox("sound.pitch", x + 194, rect.y() + 79, 54, numberText(this.pickerSoundPitch), 8, value -> this.pickerSoundPitch = parseFloat(value, this.pickerSoundPitch));
            addButton(x + 260, rect.y() + 78, 24, "▶", button -> previewPickerSound());
            addButton(x + 290, rect.y() + 78, 24, "■", button -> stopSoundPreview());
            listY = rect.y() + 108;
        }
        int footerY = rect.y() + rect.height() - 34;
        List<PickerEntry> entries = pickerEntries();
        // Up to six 26 px placeholder rows between the list top and the footer; measured rows
        // replace them.
        int visible = Math.min(6, Math.max(1, (footerY - listY - 8) / 26));
        for (int i = 0; i < visible && this.pickerScroll + i < entries.size(); i++) {
            this.pickerRows.add(new HitRow(x, listY + i * 26, w, 23, this.pickerScroll + i));
        }
        addButton(rect.x() + rect.width() - 148, footerY, 64, tr("dochi.teleporter_editor.button.apply"), button -> applyPickerSelection());
        addButton(rect.x() + rect.width() - 76, footerY, 66, tr("dochi.teleporter_editor.button.cancel"), button -> closePicker());
        // Lays the picker contents out with the picker flow and measures rows again.
        reflowPickerLabels();
    }

    /**
     * Save-as dialog: file name box plus save and cancel; cancel also clears closeAfterSave so a
     * later save does not close the screen.
     */
    private void addSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        addBox("save_as.name", layout.nameX(), layout.nameY(), layout.nameWidth(), this.saveAsName, 128, value -> this.saveAsName = value == null ? "" : value);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("dochi.teleporter_editor.button.save"), button -> confirmSaveAs());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("dochi.teleporter_editor.button.cancel"), button -> {
            this.saveAsOpen = false;
            this.closeAfterSave = false;
            init();
        });
    }

    /**
     * Close confirmation. Save sets closeAfterSave and saves; with no current path save opens the
     * save-as dialog instead, and the flag stays set until a save result or cancel. Discard closes
     * at once; cancel returns to the editor.
     */
    private void addCloseConfirmWidgets() {
        ModalRect rect = closeConfirmRect();
        addButton(rect.x() + 18, rect.y() + rect.height() - 38, 92, tr("dochi.teleporter_editor.button.save"), button -> { this.closeAfterSave = true; this.closeConfirmOpen = false; save(); });
        addButton(rect.x() + 118, rect.y() + rect.height() - 38, 92, tr("dochi.teleporter_editor.button.discard"), button -> closeNow());
        addButton(rect.x() + rect.width() - 104, rect.y() + rect.height() - 38, 86, tr("dochi.teleporter_editor.button.cancel"), button -> { this.closeConfirmOpen = false; init(); });
    }

    /**
     * Starts a new default set, but refuses with a status message while there are unsaved changes;
     * the new set is not dirty.
     */
    private void createNew() {
        if (this.dirty) {
            this.status = tr("dochi.teleporter_editor.status.unsaved_first");
            return;
        }
        this.draft = TeleporterDocument.defaults();
        this.checkedDestinations.clear();
        this.checkedCommands.clear();
        this.currentPath = "";
        this.selectedCategory = "";
        this.selectedDestination = "";
        this.destinationSearch = "";
        this.dirty = false;
        ensureSelection();
        this.status = tr("dochi.teleporter_editor.status.new_set");
        init();
    }

    /**
     * Same reset as createNew but without the unsaved check; the result is marked dirty so closing
     * will ask for confirmation.
     */
    private void resetDraft() {
        this.draft = TeleporterDocument.defaults();
        this.checkedDestinations.clear();
        this.checkedCommands.clear();
        this.currentPath = "";
        this.selectedCategory = "";
        this.selectedDestination = "";
        this.destinationSearch = "";
        this.dirty = true;
        ensureSelection();
        this.status = tr("dochi.teleporter_editor.status.reset");
        init();
    }

    /**
     * Copies typed text into the draft, then saves to the current path, or opens save-as when the
     * draft has no path yet.
     */
    private void save() {
        syncFields();
        if (this.currentPath.isBlank()) {
            openSaveAs();
            return;
        }
        // Set before the pipeline call so requestMatches accepts a result delivered during the
        // call.
        this.saveRequest = REQUEST_PENDING;
        this.saveRequest = this.jsonPipeline.save("teleporter_set", this.currentPath, this.draft.toJson());
        this.status = tr("dochi.teleporter_editor.status.saving", this.currentPath);
    }

    private void openSaveAs() {
        syncFields();
        // Suggested name is the setId of an unsaved draft, or the file name without directory and
        // ".json"; "sets/alpha.json" gives "alpha".
        this.saveAsName = this.currentPath.isBlank() ? TeleporterDocument.string(this.draft.root(), "setId", "new_teleporter_set") : stripJson(this.currentPath.substring(this.currentPath.lastIndexOf('/') + 1));
        this.saveAsOpen = true;
        init();
    }

    private void confirmSaveAs() {
        // The typed name is turned into an identifier; a blank result is refused.
        String name = TeleporterDocument.identifier(this.saveAsName, "");
        if (name.isBlank()) {
            this.status = tr("dochi.teleporter_editor.status.name_required");
            return;
        }
        String path = name + ".json";
        // Names of listed files are refused case-insensitively, so save-as does not write over a
        // listed set.
        if (this.setFiles.stream().anyMatch(path::equalsIgnoreCase)) {
            this.status = tr("dochi.teleporter_editor.status.file_exists", path);
            return;
        }
        syncFields();
        // The set id follows the file name, then save writes to the new path.
        this.draft.root().addProperty("setId", name);
        this.currentPath = path;
        this.saveAsOpen = false;
        save();
        // Rebuilds so the dialog disappears; the saving status set by save stays.
        init();
    }

    /**
     * Opens the GUI picker under the GUI field and asks for the GUI file list;
     * receiveServerJsonList rebuilds the picker when the list arrives.
     */
    private void openGuiPicker() {
        syncFields();
        this.pickerMode = PickerMode.GUI;
        this.pickerSearch = "";
        this.pickerSelection = TeleporterDocument.string(this.draft.root(), "gui", "default_teleporter_gui.json");
        this.pickerScroll = 0;
        EditorLayout layout = editorLayout();
        this.pickerAnchorX = layout.middleX() + 98;
        this.pickerAnchorY = layout.top() + 66;
        this.pickerAnchorWidth = Math.max(120, layout.middleW() - 110);
        this.jsonPipeline.requestList("gui");
        init();
    }

    private void openGuiMaker() {
        syncFields();
        // Opens the GUI maker on the set's GUI file, defaulting to the standard teleporter GUI,
        // with no apply context.
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(this.entityId, this.editorDocument, "teleporter", TeleporterDocument.string(this.draft.root(), "gui", "default_teleporter_gui.json"), null));
    }

    private void openCategoryMedia() {
        syncFields();
        JsonObject category = selectedCategoryObject();
        if (category != null) {
            // Category icons use the category list preview.
            openMediaEditor(category, "dochi.teleporter_editor.teleporter_category_icon", "teleporter_category_list");
        }
    }

    /**
     * The parameter is not read; the category is looked up again after syncFields. The chosen item
     * is stored as an item-mode iconMedia, and the separate icon property is removed so only
     * iconMedia remains.
     */
    private void openIconItem(JsonObject ignored) {
        syncFields();
        JsonObject category = selectedCategoryObject();
        if (category == null) {
            return;
        }
        TeleporterMedia existing = TeleporterMedia.from(category, "iconMedia", "icon");
        DochiRpgMakerClientApi.openItemPicker(this, existing.itemId(), itemId -> {
            JsonObject icon = TeleporterMedia.empty().toJson();
            icon.addProperty("mode", "item");
            icon.addProperty("itemId", itemId);
            category.add("iconMedia", icon);
            category.remove("icon");
            this.dirty = true;
        });
    }

    private void openDestinationMedia() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination != null) {
            openMediaEditor(destination, "dochi.teleporter_editor.teleporter_destination_icon", "teleporter_destination_list");
        }
    }

    /**
     * Copies the owner's icon media into the GUI maker's media value and opens the GUI maker in
     * apply mode. Destination labels add a second preview type. Applying writes iconMedia on the
     * owner object captured here, removes icon and marks dirty.
     */
    private void openMediaEditor(JsonObject owner, String labelKey, String previewType) {
        TeleporterMedia source = TeleporterMedia.from(owner, "iconMedia", "icon");
        GuiMakerExternalApplyContext.MediaValue media = new GuiMakerExternalApplyContext.MediaValue(source.mode(), source.image(), source.imageFit(), source.cropEnabled(), source.cropX(), source.cropY(), source.cropW(), source.cropH(), source.sourceW(), source.sourceH(), source.itemId(), source.itemCount(), source.itemSize());
        List<String> preview = labelKey.contains("destination") ? List.of(previewType, "teleporter_destination_icon") : List.of(previewType);
        GuiMakerExternalApplyContext.Target target = new GuiMakerExternalApplyContext.Target("icon", tr("dochi.teleporter_editor.field.icon"), preview, media);
        GuiMakerExternalApplyContext context = new GuiMakerExternalApplyContext(tr("dochi.teleporter_editor.media.apply_title", tr(labelKey)), this, "icon", List.of(target), change -> {
            GuiMakerExternalApplyContext.MediaValue next = change.media();
            TeleporterMedia updated = new TeleporterMedia(next.mode(), next.image(), next.imageFit(), next.cropEnabled(), next.cropX(), next.cropY(), next.cropW(), next.cropH(), next.sourceW(), next.sourceH(), next.itemId(), next.itemCount(), next.itemSize());
            owner.add("iconMedia", updated.toJson());
            owner.remove("icon");
            this.dirty = true;
        });
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(this.entityId, this.editorDocument, "teleporter", TeleporterDocument.string(this.draft.root(), "gui", "default_teleporter_gui.json"), context, true));
    }

    /**
     * Prepares a picker: stores anchor and mode, clears search and scroll, and seeds the selection
     * from the draft with the same defaults applyPickerSelection uses. Opening SOUND this way
     * drops the cached sound ids so newly available sounds appear.
     */
    private void openPicker(PickerMode mode, int anchorX, int anchorY, int anchorWidth) {
        if (mode == PickerMode.SOUND) {
            this.cachedSoundIds = null;
        }
        syncFields();
        this.pickerMode = mode;
        this.pickerAnchorX = anchorX;
        this.pickerAnchorY = anchorY;
        this.pickerAnchorWidth = anchorWidth;
        this.pickerSearch = "";
        this.pickerScroll = 0;
        this.pickerSelection = switch (mode) {
            case GLOBAL_LOCK -> TeleporterDocument.string(TeleporterDocument.object(this.draft.root(), "lockedPresentation"), "mode", "dimmed");
            case DESTINATION_LOCK -> { JsonObject destination = selectedDestination(); yield destination == null ? "inherit" : TeleporterDocument.string(TeleporterDocument.object(destination, "lockedPresentation"), "mode", "inherit"); }
            case DESTINATION_CATEGORY -> { JsonObject destination = selectedDestination(); yield destination == null ? "" : TeleporterDocument.string(destination, "categoryId", ""); }
            case COMMAND_TIMING -> { JsonObject command = selectedCommand(); yield command == null ? TeleporterCommandTiming.AFTER_TELEPORT.id() : TeleporterDocument.string(command, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()); }
            default -> "";
        };
        // Short option lists open as an anchored dropdown; the rest rebuild the screen with the modal picker.
        if (mode == PickerMode.GLOBAL_LOCK || mode == PickerMode.DESTINATION_LOCK || mode == PickerMode.DESTINATION_CATEGORY || mode == PickerMode.COMMAND_TIMING) {
            // Dropdown mode clears pickerMode until a value is chosen, so init is not needed.
            openPickerDropdown();
        } else {
            init();
        }
    }

    /**
     * Seeds the sound picker from the slot's stored id, volume and pitch, clears the namespace
     * filter and rebuilds with the modal picker.
     */
    private void openSoundPicker(SoundSlot slot, int anchorX, int anchorY, int anchorWidth) {
        syncFields();
        this.soundSlot = slot;
        JsonObject transition = TeleporterDocument.object(this.draft.root(), "transition");
        TeleporterSound sound = TeleporterSound.from(transition, slot.jsonKey());
        this.pickerSelection = sound.id();
        this.pickerSoundVolume = sound.volume();
        this.pickerSoundPitch = sound.pitch();
        this.pickerMode = PickerMode.SOUND;
        this.pickerSearch = "";
        this.pickerNamespaces.clear();
        this.pickerScroll = 0;
        this.pickerAnchorX = anchorX;
        this.pickerAnchorY = anchorY;
        this.pickerAnchorWidth = anchorWidth;
        init();
    }

    /**
     * Stops previews, drops any pending coordinate import and rebuilds without the picker.
     */
    private void closePicker() {
        stopSoundPreview();
        this.pickerMode = PickerMode.NONE;
        this.pendingCoordinateImport = null;
        this.pickerRows.clear();
        init();
    }

    /**
     * Writes the picker selection into the draft. Blank selections fall back to the GUI default,
     * "dimmed" for the set lock and "inherit" for a destination lock; timing goes through fromId.
     * Every mode except NONE marks the draft dirty and closes the picker.
     */
    private void applyPickerSelection() {
        switch (this.pickerMode) {
            case GUI -> this.draft.root().addProperty("gui", this.pickerSelection.isBlank() ? "default_teleporter_gui.json" : this.pickerSelection);
            case GLOBAL_LOCK -> TeleporterDocument.object(this.draft.root(), "lockedPresentation").addProperty("mode", this.pickerSelection.isBlank() ? "dimmed" : this.pickerSelection);
            case DESTINATION_LOCK -> { JsonObject destination = selectedDestination(); if (destination != null) TeleporterDocument.object(destination, "lockedPresentation").addProperty("mode", this.pickerSelection.isBlank() ? "inherit" : this.pickerSelection); }
            case DESTINATION_CATEGORY -> { JsonObject destination = selectedDestination(); if (destination != null) destination.addProperty("categoryId", this.pickerSelection); }
            case COMMAND_TIMING -> { JsonObject command = selectedCommand(); if (command != null) command.addProperty("timing", TeleporterCommandTiming.fromId(this.pickerSelection).id()); }
            case SOUND -> TeleporterDocument.object(this.draft.root(), "transition")
                    .add(this.soundSlot.jsonKey(), new TeleporterSound(this.pickerSelection, this.pickerSoundVolume, this.pickerSoundPitch).toJson());
            case IMPORT_COORDINATE -> applyCoordinateImport(this.pickerSelection);
            case NONE -> {
                return;
            }
        }
        this.dirty = true;
        stopSoundPreview();
        this.pickerMode = PickerMode.NONE;
        this.pendingCoordinateImport = null;
        init();
    }

    /**
     * Flips enabled using the same default true the toggle displays, then rebuilds.
     */
    private void toggleDestinationEnabled() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination != null) {
            destination.addProperty("enabled", !TeleporterDocument.bool(destination, "enabled", true));
            this.dirty = true;
            init();
        }
    }

    /**
     * Copy and paste of list entries. Returns false when the key is not the clipboard shortcut, on
     * the presentation page, or when a destination list is targeted with no destination selected.
     * Copy writes checked entries, or the active row, for the focused list; paste appends entries,
     * giving pasted categories and destinations new ids and making them the checked set.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if (!EditorListClipboard.shortcut(this, key, modifiers)) return false;
        syncFields();
        if (activeSection == Section.PRESENTATION) return false;
        // Categories and interaction pages target their own list; elsewhere the last clicked list
        // is used unless it names one of those two, which falls back to destinations.
        String focus = activeSection == Section.CATEGORIES ? "category"
                : activeSection == Section.INTERACTION ? "interaction"
                : !clipboardList.equals("category") && !clipboardList.equals("interaction") ? clipboardList : "destination";
        boolean category = focus.equals("category");
        boolean destination = focus.equals("destination");
        boolean command = focus.equals("command");
        if ((destination || command || focus.equals("condition")) && selectedDestination() == null) return false;

        ConditionScope scope = focus.equals("interaction") ? ConditionScope.INTERACTION : ConditionScope.DESTINATION;
        JsonArray values = category ? draft.categories() : destination ? draft.destinations()
                : command ? TeleporterDocument.commands(selectedDestination()) : conditionValues(scope);
        Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        // Commands and conditions use the selected index; categories and destinations recompute it
        // below from the selected id.
        int active = command ? selectedCommandIndex : conditionIndex(scope);
        if (category || destination) {
            Set<String> ids = category ? checkedCategories : checkedDestinations;
            String selected = category ? selectedCategory : selectedDestination;
            active = -1;
            for (int i = 0; i < values.size(); i++) {
                String id = TeleporterDocument.string(values.get(i).getAsJsonObject(), "id", "");
                if (ids.contains(id)) checked.add(values.get(i));
                if (id.equals(selected)) active = i;
            }
        } else checked.addAll(command ? checkedCommands : checkedConditions);
        String type = category ? "teleporter.category" : destination ? "teleporter.destination"
                : command ? "teleporter.command" : "drm.conditions";

        if (key == GLFW.GLFW_KEY_C) {
            EditorListClipboard.copy(type, EditorListClipboard.targets(values, checked, active));
            return true;
        }
        // An empty clipboard still counts as handled.
        JsonArray pasted = EditorListClipboard.read(type);
        if (pasted.isEmpty()) return true;
        if (category || destination) {
            Set<String> ids = category ? categoryIds() : destinationIds();
            Set<String> selected = category ? checkedCategories : checkedDestinations;
            selected.clear();
            for (JsonElement value : pasted) {
                JsonObject copy = value.getAsJsonObject();
                // Each pasted entry gets a fresh id that is added to the set before the next one,
                // so several pasted entries cannot collide.
                String id = internalId(category ? "category" : "destination", ids);
                ids.add(id);
                copy.addProperty("id", id);
                values.add(copy);
                selected.add(id);
            }
        } else EditorListClipboard.append(values, pasted, command ? checkedCommands : checkedConditions);
        dirty = true;
        init();
        return true;
    }

    /**
     * New category with a random internal id and a numbered default name, e.g. "4" when three
     * categories exist; it becomes selected.
     */
    private void addCategory() {
        syncFields();
        JsonArray categories = draft.categories();
        Set<String> ids = categoryIds();
        String id = internalId("category", ids);
        JsonObject category = new JsonObject();
        category.addProperty("id", id);
        category.addProperty("name", tr("dochi.teleporter_editor.new_category", categories.size() + 1));
        category.addProperty("nameTranslationKey", false);
        category.add("iconMedia", TeleporterMedia.empty().toJson());
        categories.add(category);
        selectedCategory = id;
        dirty = true;
        init();
    }

    /**
     * Removes checked categories, walking backwards so removals do not shift entries still to be
     * visited, and moves destinations in a removed category to uncategorized.
     */
    private void removeCategory() {
        syncFields();
        if (checkedCategories.isEmpty()) {
            status = tr("dochi.teleporter_editor.status.select_category");
            return;
        }
        JsonArray categories = draft.categories();
        for (int index = categories.size() - 1; index >= 0; index--) {
            JsonObject category = categories.get(index).isJsonObject() ? categories.get(index).getAsJsonObject() : null;
            if (category != null && checkedCategories.contains(TeleporterDocument.string(category, "id", ""))) categories.remove(index);
        }
        for (JsonElement element : draft.destinations()) {
            if (element != null && element.isJsonObject()) {
                JsonObject destination = element.getAsJsonObject();
                if (checkedCategories.contains(TeleporterDocument.string(destination, "categoryId", ""))) {
                    destination.addProperty("categoryId", "");
                }
            }
        }
        checkedCategories.clear();
        selectedCategory = "";
        dirty = true;
        ensureSelection();
        init();
    }

    /**
     * New destination with a random id, the selected category, empty description and styles, empty
     * icon, a normalised default target, default access conditions and no commands; it becomes
     * selected on the INFO tab.
     */
    private void addDestination() {
        syncFields();
        JsonArray destinations = draft.destinations();
        Set<String> ids = destinationIds();
        String id = internalId("destination", ids);
        JsonObject destination = new JsonObject();
        destination.addProperty("id", id);
        destination.addProperty("enabled", true);
        destination.addProperty("categoryId", selectedCategory);
        destination.addProperty("name", tr("dochi.teleporter_editor.new_destination", destinations.size() + 1));
        destination.addProperty("description", "");
        destination.addProperty("nameTranslationKey", false);
        destination.addProperty("descriptionTranslationKey", false);
        destination.add("descriptionStyles", new JsonArray());
        destination.add("iconMedia", TeleporterMedia.empty().toJson());
        destination.add("target", TeleporterDocument.normalizeTarget(null));
        destination.add("accessConditions", DialogueConditionGroup.defaults());
        destination.add("commands", new JsonArray());
        destinations.add(destination);
        selectedDestination = id;
        destinationConditionIndex = 0;
        destinationDetailTab = DestinationDetailTab.INFO;
        selectedCommandIndex = -1;
        commandScroll = 0;
        dirty = true;
        init();
    }

    private void removeDestination() {
        syncFields();
        if (checkedDestinations.isEmpty()) return;
        JsonArray destinations = draft.destinations();
        for (int index = destinations.size() - 1; index >= 0; index--) {
            JsonObject destination = destinations.get(index).isJsonObject() ? destinations.get(index).getAsJsonObject() : null;
            if (destination != null && checkedDestinations.contains(TeleporterDocument.string(destination, "id", ""))) destinations.remove(index);
        }
        checkedDestinations.clear();
        // Command checks are cleared too because the removed destinations may own them.
        checkedCommands.clear();
        destinationConditionIndex = 0;
        dirty = true;
        ensureSelection();
        init();
    }

    /**
     * Copies every built box into the draft, then rebuilds the draft from its JSON. Keys that were
     * not built are skipped, so the same call is safe on any page. With no boxes at all, nothing
     * is written and no re-parse happens.
     */
    private void syncFields() {
        if (fields.isEmpty() && multilineFields.isEmpty()) return;
        JsonObject root = draft.root();
        if (fields.containsKey("set.displayName")) setString(root, "displayName", value("set.displayName"));
        if (fields.containsKey("set.gui")) setString(root, "gui", value("set.gui"));
        JsonObject transition = TeleporterDocument.object(root, "transition");
        // Fade values that do not parse as integers are stored as 10.
        if (fields.containsKey("set.fadeOut")) transition.addProperty("fadeOutTicks", parseInt(value("set.fadeOut"), 10));
        if (fields.containsKey("set.fadeIn")) transition.addProperty("fadeInTicks", parseInt(value("set.fadeIn"), 10));
        syncSoundFields(transition, SoundSlot.DEPARTURE, "departure");
        syncSoundFields(transition, SoundSlot.ARRIVAL, "arrival");
        JsonObject category = selectedCategoryObject();
        if (category != null && fields.containsKey("category.name")) {
            String before = TeleporterDocument.string(category, "name", "");
            String after = value("category.name");
            setString(category, "name", after);
            // An unchanged name keeps a true translation-key flag; a changed name recomputes it.
            // "Home" typed over "Home" keeps its flag, while a new text that looks like a key sets
            // it.
            category.addProperty("nameTranslationKey", before.equals(after)
                    ? TeleporterDocument.bool(category, "nameTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(after)
                    : DochiGameEditorText.looksLikeTranslationKey(after));
        }
        JsonObject destination = selectedDestination();
        if (destination != null) {
            if (fields.containsKey("destination.name")) {
                String before = TeleporterDocument.string(destination, "name", "");
                String after = value("destination.name");
                setString(destination, "name", after);
                destination.addProperty("nameTranslationKey", before.equals(after)
                        ? TeleporterDocument.bool(destination, "nameTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(after)
                        : DochiGameEditorText.looksLikeTranslationKey(after));
            }
            if (multilineFields.containsKey("destination.description")) {
                String before = TeleporterDocument.string(destination, "description", "");
                String after = multilineValue("destination.description");
                destination.addProperty("description", after);
                destination.addProperty("descriptionTranslationKey", before.equals(after)
                        ? TeleporterDocument.bool(destination, "descriptionTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(after)
                        : DochiGameEditorText.looksLikeTranslationKey(after));
            }
            JsonObject target = TeleporterDocument.object(destination, "target");
            // All five target numbers are written when the x box exists, with fallbacks 0.5, 64,
            // 0.5, 0 and 0 for text that is not a finite number.
            if (fields.containsKey("destination.x")) {
                target.addProperty("x", parseDouble(value("destination.x"), 0.5D));
                target.addProperty("y", parseDouble(value("destination.y"), 64D));
                target.addProperty("z", parseDouble(value("destination.z"), 0.5D));
                target.addProperty("yaw", parseDouble(value("destination.yaw"), 0D));
                target.addProperty("pitch", parseDouble(value("destination.pitch"), 0D));
            }
            JsonObject command = selectedCommand();
            if (command != null && multilineFields.containsKey("destination.command")) {
                command.addProperty("command", multilineValue("destination.command"));
            }
        }
        // Amount is stored as the typed string; id and NBT only when their boxes exist for the
        // current provider.
        if (destination != null && fields.containsKey("destination.cost.amount")) {
            JsonObject cost = TeleporterDocument.object(destination, "cost");
            cost.addProperty("amount", value("destination.cost.amount"));
            if (fields.containsKey("destination.cost.id")) cost.addProperty("id", value("destination.cost.id"));
            if (multilineFields.containsKey("destination.cost.nbt")) cost.addProperty("itemNbt", multilineValue("destination.cost.nbt"));
        }
        normalizeDraftKeepingChecks(root);
    }

    // Re-parses the draft; the checked sets hold element identities, so they are remembered by index and re-bound afterwards.
    private void normalizeDraftKeepingChecks(JsonObject root) {
        // Checked commands are remembered by destination id and index, checked conditions by
        // group, with the interaction group under the blank key. The draft is then rebuilt from
        // its JSON text, so element identities change and every check is re-bound by index;
        // indices past the end are dropped.
        Map<String, List<Integer>> selection = new HashMap<>();
        Map<String, List<Integer>> conditionSelection = new HashMap<>();
        conditionSelection.put("", checkedConditionIndices(TeleporterDocument.object(root, "interactionConditions")));
        for (JsonElement value : draft.destinations()) {
            if (!value.isJsonObject()) continue;
            JsonObject destination = value.getAsJsonObject();
            JsonArray commands = TeleporterDocument.commands(destination);
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < commands.size(); i++) {
                if (checkedCommands.contains(commands.get(i))) indices.add(i);
            }
            selection.put(TeleporterDocument.string(destination, "id", ""), indices);
            conditionSelection.put(TeleporterDocument.string(destination, "id", ""),
                    checkedConditionIndices(TeleporterDocument.object(destination, "accessConditions")));
        }
        draft = TeleporterDocument.fromJson(GSON.toJson(root));
        checkedCommands.clear();
        checkedConditions.clear();
        restoreConditionChecks(TeleporterDocument.object(draft.root(), "interactionConditions"),
                conditionSelection.getOrDefault("", List.of()));
        for (JsonElement value : draft.destinations()) {
            if (!value.isJsonObject()) continue;
            JsonObject destination = value.getAsJsonObject();
            JsonArray commands = TeleporterDocument.commands(destination);
            restoreConditionChecks(TeleporterDocument.object(destination, "accessConditions"),
                    conditionSelection.getOrDefault(TeleporterDocument.string(destination, "id", ""), List.of()));
            for (int i : selection.getOrDefault(TeleporterDocument.string(destination, "id", ""), List.of())) {
                if (i < commands.size()) checkedCommands.add(commands.get(i));
            }
        }
    }

    /**
     * Adds an empty command with the default timing and selects it; at 64 commands it only shows a
     * limit message.
     */
    private void addDestinationCommand() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination == null) return;
        JsonArray commands = TeleporterDocument.commands(destination);
        if (commands.size() >= 64) {
            status = tr("dochi.teleporter_editor.command.limit", 64);
            return;
        }
        JsonObject command = new JsonObject();
        command.addProperty("timing", TeleporterCommandTiming.AFTER_TELEPORT.id());
        command.addProperty("command", "");
        commands.add(command);
        selectedCommandIndex = commands.size() - 1;
        dirty = true;
        init();
        // Keeps the new command in view with up to 3 rows above it; for example, index 10 gives
        // the top of row 7 as the scroll offset.
        LabelFlowLayout.Rows rows = fullRowMetrics.get("command");
        // init runs first so the row metrics include the new command before the scroll is
        // computed.
        if (rows != null) commandScroll = rows.top(Math.max(0, selectedCommandIndex - 3));
        populateCompleteRows();
    }

    /**
     * Deletes checked commands of the selected destination. The selected command element is
     * remembered and found again afterwards; if it was removed, the old index is clamped, so
     * deleting the last of five with index 4 selected leaves index 3.
     */
    private void removeDestinationCommand() {
        syncFields();
        JsonObject destination = selectedDestination();
        JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
        if (commands == null || checkedCommands.isEmpty()) return;
        JsonElement active = selectedCommandIndex >= 0 && selectedCommandIndex < commands.size()
                ? commands.get(selectedCommandIndex) : null;
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (checkedCommands.remove(commands.get(i))) commands.remove(i);
        }
        for (int i = 0; i < commands.size(); i++) if (commands.get(i) == active) selectedCommandIndex = i;
        selectedCommandIndex = commands.size() == 0 ? -1 : Math.min(selectedCommandIndex, commands.size() - 1);
        // Clamped here by count; populateCompleteRows clamps it again against the measured height.
        commandScroll = clamp(commandScroll, 0, Math.max(0, commands.size() - 1));
        dirty = true;
        init();
    }

    /**
     * Empty or missing command lists reset selection to -1 and scroll to 0; otherwise -1 becomes 0
     * and larger indices are clamped to the last command.
     */
    private void ensureCommandSelection() {
        JsonObject destination = selectedDestination();
        JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
        if (commands == null || commands.size() == 0) {
            selectedCommandIndex = -1;
            commandScroll = 0;
            return;
        }
        selectedCommandIndex = clamp(selectedCommandIndex < 0 ? 0 : selectedCommandIndex, 0, commands.size() - 1);
    }

    /**
     * Null when there is no destination, the index is out of range, or the entry is not an object.
     */
    private JsonObject selectedCommand() {
        JsonObject destination = selectedDestination();
        if (destination == null) return null;
        JsonArray commands = TeleporterDocument.commands(destination);
        return selectedCommandIndex >= 0 && selectedCommandIndex < commands.size()
                && commands.get(selectedCommandIndex).isJsonObject()
                ? commands.get(selectedCommandIndex).getAsJsonObject() : null;
    }

    /**
     * Writes one sound slot from its three boxes; does nothing when the id box was not built.
     * Volume and pitch that do not parse keep the stored values.
     */
    private void syncSoundFields(JsonObject transition, SoundSlot slot, String prefix) {
        String idKey = "sound." + prefix + ".id";
        if (!fields.containsKey(idKey)) return;
        TeleporterSound current = TeleporterSound.from(transition, slot.jsonKey());
        float volume = parseFloat(value("sound." + prefix + ".volume"), current.volume());
        float pitch = parseFloat(value("sound." + prefix + ".pitch"), current.pitch());
        transition.add(slot.jsonKey(), new TeleporterSound(value(idKey), volume, pitch).toJson());
    }

    /**
     * Opens the file flyout with a fresh search and asks the server for the current set list.
     */
    private void openFileFlyout(FlyoutMode mode) {
        syncFields();
        flyoutMode = mode;
        fileSearch = "";
        selectedFile = "";
        fileScroll = 0;
        jsonPipeline.requestList("teleporter_set");
        init();
    }

    /**
     * Requires a selected file, then loads it, importing when the flyout is in IMPORT mode.
     */
    private void confirmFileFlyout() {
        if (selectedFile.isBlank()) {
            status = tr("dochi.teleporter_editor.status.select_file");
            return;
        }
        requestLoad(selectedFile, flyoutMode == FlyoutMode.IMPORT);
    }

    /**
     * Marks the screen as loading so box responders do not set dirty, and records the request id.
     */
    private void requestLoad(String path, boolean importDocument) {
        importing = importDocument;
        loaded = false;
        loadRequest = REQUEST_PENDING;
        loadRequest = jsonPipeline.requestLoad("teleporter_set", path);
        status = tr(importDocument ? "dochi.teleporter_editor.status.importing" : "dochi.teleporter_editor.status.loading", path);
    }

    /**
     * Closes the file flyout and clears its search and selection.
     */
    private void closeFlyout() {
        flyoutMode = FlyoutMode.NONE;
        fileSearch = "";
        selectedFile = "";
        init();
    }

    /**
     * Merges a loaded set. COORDINATES mode needs a selected destination and a source with
     * destinations, then opens the coordinate picker on the first source destination. FULL mode
     * copies missing categories and every object destination as a deep copy with a new id, up to
     * 1024 destinations in the draft.
     */
    private void importDocument(TeleporterDocument source) {
        syncFields();
        if (source == null) return;
        if (importMode == ImportMode.COORDINATES) {
            if (selectedDestination() == null || source.destinations().isEmpty()) {
                status = tr("dochi.teleporter_editor.status.coordinate_import_unavailable");
                return;
            }
            pendingCoordinateImport = source;
            pickerMode = PickerMode.IMPORT_COORDINATE;
            pickerSearch = "";
            pickerScroll = 0;
            JsonObject first = source.destinations().get(0).isJsonObject()
                    ? source.destinations().get(0).getAsJsonObject() : null;
            pickerSelection = first == null ? "" : TeleporterDocument.string(first, "id", "");
            status = tr("dochi.teleporter_editor.status.choose_coordinate_source");
            return;
        }
        // Categories first, so imported destinations that reference them find their category.
        copyMissingCategories(source.categories());
        JsonArray targetDestinations = draft.destinations();
        Set<String> ids = destinationIds();
        int imported = 0;
        for (JsonElement element : source.destinations()) {
            if (element == null || !element.isJsonObject() || targetDestinations.size() >= 1024) continue;
            JsonObject sourceDestination = element.getAsJsonObject();
            JsonObject copy = sourceDestination.deepCopy();
            copy.addProperty("id", internalId("destination", ids));
            ids.add(TeleporterDocument.string(copy, "id", ""));
            targetDestinations.add(copy);
            imported++;
        }
        // Re-binds checks after the structural change; dirty is only set when something was
        // imported.
        normalizeDraftKeepingChecks(draft.root());
        dirty = imported > 0 || dirty;
        ensureSelection();
        status = tr("dochi.teleporter_editor.status.imported", imported, 0);
    }

    /**
     * Copies the chosen source destination's target, normalised, into the selected destination; a
     * missing source or selection only shows a status.
     */
    private void applyCoordinateImport(String sourceId) {
        JsonObject current = selectedDestination();
        JsonObject source = pendingCoordinateImport == null ? null : pendingCoordinateImport.destination(sourceId);
        if (current == null || source == null) {
            status = tr("dochi.teleporter_editor.status.coordinate_import_unavailable");
            return;
        }
        current.add("target", TeleporterDocument.normalizeTarget(
                TeleporterDocument.object(source, "target")));
        status = tr("dochi.teleporter_editor.status.coordinates_imported",
                TeleporterDocument.string(source, "name", sourceId));
    }

    /**
     * Adds only categories whose non-blank id is new, up to 256 categories, as deep copies.
     */
    private void copyMissingCategories(JsonArray sourceCategories) {
        Set<String> ids = categoryIds();
        for (JsonElement element : sourceCategories) {
            if (element == null || !element.isJsonObject() || draft.categories().size() >= 256) continue;
            JsonObject category = element.getAsJsonObject();
            String id = TeleporterDocument.string(category, "id", "");
            if (!id.isBlank() && ids.add(id)) draft.categories().add(category.deepCopy());
        }
    }

    /**
     * Stores list replies for the two kinds this screen uses; replies of other kinds are ignored.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // Null and blank paths are dropped and the rest sorted case-insensitively. init
        // runs only while the GUI picker is open.
        if ("gui".equals(kind)) {
            guiFiles.clear();
            if (entries != null) entries.stream().filter(path -> path != null && !path.isBlank())
                    .sorted(String.CASE_INSENSITIVE_ORDER).forEach(guiFiles::add);
            if (pickerMode == PickerMode.GUI) init();
            return;
        }
        if (!"teleporter_set".equals(kind)) return;
        setFiles.clear();
        if (entries != null) entries.stream().filter(path -> path != null && !path.isBlank())
                .sorted(String.CASE_INSENSITIVE_ORDER).forEach(setFiles::add);
        // init runs only while a file flyout is open.
        if (flyoutMode != FlyoutMode.NONE) init();
    }

    /**
     * Handles only teleporter set loads that match the pending request. Failures and unparsable
     * JSON set a failure status; a successful load either merges through importDocument or
     * replaces the draft, resets checks, path and selection, and clears dirty. The flyout closes
     * and the screen rebuilds.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        if (!"teleporter_set".equals(kind) || !requestMatches(loadRequest, requestId)) return;
        loaded = true;
        if (!success) {
            status = failedStatus = tr("dochi.teleporter_editor.status.load_failed", safeMessage(message));
            init();
            return;
        }
        // fromRuntimeJson returns null for text it cannot use, which is reported as invalid JSON.
        TeleporterDocument loadedDocument = TeleporterDocument.fromRuntimeJson(json);
        if (loadedDocument == null) {
            status = failedStatus = tr("dochi.teleporter_editor.status.load_failed", "Invalid JSON");
            init();
            return;
        }
        if (importing) {
            importDocument(loadedDocument);
        } else {
            draft = loadedDocument;
            checkedDestinations.clear();
            checkedCommands.clear();
            // The stored path is normalised so it matches the form used by later saves.
            currentPath = TeleporterDocument.normalizeSetPath(path);
            dirty = false;
            selectedCategory = "";
            selectedDestination = "";
            destinationSearch = "";
            ensureSelection();
            status = tr("dochi.teleporter_editor.status.loaded", currentPath);
        }
        // In COORDINATES mode importDocument has opened the picker, so the rebuild shows it in
        // place of the flyout.
        importing = false;
        flyoutMode = FlyoutMode.NONE;
        init();
    }

    /**
     * No raw data requests are made by this screen, so data pushes need no handling.
     */
    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
    }

    /**
     * On success the path is taken from the reply, dirty is cleared and the file list refreshed;
     * when the close dialog asked to save, the screen closes without a rebuild. On failure the
     * close request is dropped and a failure status is shown.
     */
    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!"teleporter_set".equals(kind) || !requestMatches(saveRequest, requestId)) return;
        if (success) {
            currentPath = TeleporterDocument.normalizeSetPath(path);
            dirty = false;
            status = tr("dochi.teleporter_editor.status.saved", currentPath);
            jsonPipeline.requestList("teleporter_set");
            if (closeAfterSave) {
                closeAfterSave = false;
                // Returns before init because the screen is closing.
                closeNow();
                return;
            }
        } else {
            closeAfterSave = false;
            status = failedStatus = tr("dochi.teleporter_editor.status.save_failed", safeMessage(message));
        }
        init();
    }

    /**
     * Starts a label viewport frame, then draws everything at the editor scale.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Converts the pointer to editor coordinates; at a scale within 0.01 of 1 no pose transform is
     * pushed.
     */
    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // While a dropdown is open the editor gets off-screen mouse coordinates so nothing below shows hover.
        if (Math.abs(scale - 1.0) < 0.01) {
            // The dropdown layer always gets the real pointer so its own rows can hover.
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1_000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1_000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1_000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1_000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
    }

    /**
     * Draws the editor surface, from the frozen copy while a modal is open, then at most one
     * overlay in priority order: alignment flyout, text-style menu, file flyout, picker, save-as,
     * close confirmation.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The frozen copy gets a pointer far off-screen so none of its rows look hovered.
        if (modalBackground != null) modalBackground.renderEditorSurface(graphics, -10_000, -10_000, partialTick);
        else renderEditorSurface(graphics, mouseX, mouseY, partialTick);
        if (flyoutMode != FlyoutMode.NONE
                || pickerMode != PickerMode.NONE
                || saveAsOpen
                || closeConfirmOpen
                || textStyleRect != null
                || textAlignment.isOpen()) {
            // The flyout helper is always ended in finally, even when an overlay throws.
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
            try {
                if (textAlignment.isOpen()) {
                    textAlignment.renderFlyout(graphics, font, mouseX, mouseY, new EditorTextAlignmentControl.Labels(
                            tr("dochi.text_alignment.title"),
                            tr("dochi.text_alignment.left"),
                            tr("dochi.text_alignment.center"),
                            tr("dochi.text_alignment.right")
                    ));
                } else if (textStyleRect != null) renderTextStyleMenu(graphics, mouseX, mouseY);
                else if (flyoutMode != FlyoutMode.NONE) renderFileFlyout(graphics, mouseX, mouseY, partialTick);
                else if (pickerMode != PickerMode.NONE) renderPicker(graphics, mouseX, mouseY, partialTick);
                else if (saveAsOpen) renderSaveAs(graphics, mouseX, mouseY, partialTick);
                else renderCloseConfirm(graphics, mouseX, mouseY, partialTick);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    /**
     * Draws the full editor: rows are measured again each frame so they follow scroll and text,
     * then panels, dividers, path, separators, field backdrops, list rows, scrollbars, the drop
     * marker, labels, widgets, buttons, the alignment button, status and the unsaved marker.
     */
    private void renderEditorSurface(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        int width = editorWidth(), height = editorHeight();
        EditorLayout layout = editorLayout();
        graphics.fill(0, 0, width, height, -300869600);
        EditorTopbarLayout.drawDivider(graphics, width);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, width - 24, height - 62, -1256250840, -12959926);
        drawPanel(graphics, layout.leftX(), 50, layout.leftW(), height - 62);
        int mainRight = layout.rightX() + layout.rightW();
        drawPanel(graphics, layout.middleX(), 50, mainRight - layout.middleX(), 52);
        drawPanel(graphics, layout.middleX(), layout.top(), mainRight - layout.middleX(), layout.bottom() - layout.top());
        DrmUiSkinRenderer.drawClientMainFrame(graphics, 12, 50, width - 24, height - 62, -12959926);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.middleX() - 4, layout.top() + 8, layout.bottom() - layout.top() - 16, -12959926);
        DrmUiSkinRenderer.drawClientDivider(graphics, layout.middleX() + 8, 102, Math.max(0, mainRight - layout.middleX() - 16), -12959926);
        // Only two-column pages get the divider between middle and right columns.
        if (activeSection == Section.CATEGORIES || activeSection == Section.DESTINATIONS) {
            int dividerX = layout.rightX() - 4;
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, dividerX, layout.top() + 8, layout.bottom() - layout.top() - 16, -12959926);
        }
        // Unsaved drafts show a translated placeholder; saved ones show the path under
        // "teleporters/".
        String path = currentPath.isBlank() ? tr("dochi.teleporter_editor.status.unsaved_document") : "teleporters/" + currentPath;
        // Width is the space minus 24 rounded down to a multiple of 6, at least 180; a 500 px span
        // gives 474.
        boundedLabel(graphics, "teleporter.83651", path, layout.middleX() + 12, 84,
                Math.max(12, Math.max(30, (mainRight - layout.middleX() - 24) / 6) * 6), 24, DrmUiTextColors.secondary(), false);
        renderSeparators(graphics);
        renderFieldBackdrops(graphics);
        renderCategoryRows(graphics, mouseX, mouseY);
        renderDestinationRows(graphics, mouseX, mouseY);
        renderCommandRows(graphics, mouseX, mouseY);
        renderConditionRows(graphics, mouseX, mouseY);
        drawConditionBoundary(graphics, interactionConditionViewport, "interaction");
        drawConditionBoundary(graphics, destinationConditionViewport, "conditions");
        drawListScrollbar(graphics, categoryViewport, categoryScroll, scrollbarDragging == ScrollTarget.CATEGORY);
        drawListScrollbar(graphics, destinationViewport, destinationScroll, scrollbarDragging == ScrollTarget.DESTINATION);
        drawListScrollbar(graphics, interactionConditionViewport, interactionConditionScroll,
                scrollbarDragging == ScrollTarget.INTERACTION_CONDITIONS);
        drawListScrollbar(graphics, destinationConditionViewport, destinationConditionScroll,
                scrollbarDragging == ScrollTarget.DESTINATION_CONDITIONS);
        drawListScrollbar(graphics, commandViewport, commandScroll, scrollbarDragging == ScrollTarget.COMMANDS);
        renderDragInsertion(graphics);
        for (TextLabel label : labels) {
            boolean labelClip = fullForms.clip(graphics, label);
            boolean pickerClip = pickerForms.clip(graphics, label);
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(label.text), label.x, label.y,
                    Math.max(12, label.width), label.color, false);
            pickerForms.unclip(graphics, pickerClip);
            fullForms.unclip(graphics, labelClip);
        }
        // Text boxes are drawn only when no modal layer is open; modal layers draw their own.
        if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen && !closeConfirmOpen) {
            renderWidgets(graphics, mouseX, mouseY, partialTick);
        }

        renderButtons(graphics, mouseX, mouseY);
        fullForms.draw(graphics);
        // The alignment button is clipped to wherever the form flow shows the description box.
        boolean completeAlignmentClip = fullForms.clip(graphics, multilineFields.get("destination.description"));
        try {
            textAlignment.renderButtons(graphics, font, mouseX, mouseY);
        } finally {
            fullForms.unclip(graphics, completeAlignmentClip);
        }
        if (!status.isBlank()) {
            // Width is (width - 220) rounded down to a multiple of 6, at least 120. The colour
            // marks a failure when the status is the last failure message or its lowercased text
            // contains "fail".
            boundedLabel(graphics, "teleporter.85610", status, 24, height - 20, Math.max(12, Math.max(20, (width - 220) / 6) * 6), 20,
                    status.equals(failedStatus) || status.toLowerCase(Locale.ROOT).contains("fail") ? -36752 : -5767312, false);
        }
        // Unsaved marker right-aligned at y 22, never left of x 24.
        if (dirty) {
            String unsaved = tr("dochi.teleporter_editor.status.unsaved");
            graphics.drawString(font, unsaved, Math.max(24, width - 24 - font.width(unsaved)), 22, -13968, false);
        }
    }

    /**
     * Draws the visible category rows inside the list's form clip and a scissor on the viewport;
     * indices outside the filtered list are skipped. When the skin renderer does not draw a card,
     * a fallback fill, highlight strip and outline are drawn.
     */
    private void renderCategoryRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "category");
        try {
            if (categoryViewport == null) return;
            GuiPoseScissor.push(graphics, categoryViewport.x(), categoryViewport.y(), categoryViewport.width(), categoryViewport.height());
            try {
                List<JsonObject> categories = filteredCategories();
                for (HitRow row : categoryRows) {
                    if (row.index() < 0 || row.index() >= categories.size()) continue;
                    JsonObject category = categories.get(row.index());
                    String id = TeleporterDocument.string(category, "id", "");
                    TeleporterDocument.string(category, "name", id);
                    boolean active = selectedCategory.equals(id), hovered = row.contains(mouseX, mouseY);
                    int fill = active ? -14337190 : hovered ? -13880256 : -14670547;
                    int border = active ? -6437377 : hovered ? -9800055 : -12037793;
                    if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), active, hovered)) {
                        graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                        graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, active ? 1715108863 : hovered ? 860786175 : 572480666);
                        graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                    }
                    // Checkbox in the left 20 px, vertically centred; the same 28 px zone toggles
                    // the check on click.
                    EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2, 20, 20,
                            "", EditorFormStyle.Role.CHECKBOX, checkedCategories.contains(id), true, hovered);
                    // Caption is centred using its wrapped height, e.g. a 30 px row with an 18 px
                    // caption starts 6 px down.
                    drawCompleteCaption(graphics, categoryCaption(categories.get(row.index())), row.x() + 30,
                            row.y() + (row.height() - captionHeight(categoryCaption(categories.get(row.index())), row.width() - 36)) / 2,
                            row.width() - 36, -1709326);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    /**
     * Caption is drawn 4 px above the line; the line starts 10 px after the caption, or at x when
     * blank, and is skipped when the caption fills the width.
     */
    private void renderSeparators(GuiGraphics graphics) {
        for (SectionSeparator separator : separators) {
            int labelWidth = font.width(separator.label());
            graphics.drawString(font, separator.label(), separator.x(), separator.y() - 4, -7489537, false);
            int lineX = separator.x() + (separator.label().isBlank() ? 0 : labelWidth + 10);
            if (lineX < separator.x() + separator.width())
                DrmUiSkinRenderer.drawClientDivider(graphics, lineX, separator.y(), separator.x() + separator.width() - lineX, -12959926);
        }
    }
    /**
     * Draws one list's scrollbar. The form-flow owner key is chosen by which viewport field this
     * is, and the picker viewport is also clipped to the picker list. Nothing is drawn for a
     * missing viewport or a list that does not scroll.
     */
    private void drawListScrollbar(GuiGraphics graphics, ListViewport viewport, int scroll, boolean dragging) {
        boolean pickerClip = viewport == pickerViewport && pickerForms.clip(graphics, "picker-list");
        try {
            boolean ownerClip = fullForms.clip(graphics,
                    viewport == categoryViewport ? "category"
                            : viewport == destinationViewport ? "destination"
                            : viewport == commandViewport ? "command"
                            : viewport == interactionConditionViewport ? "interaction"
                            : viewport == destinationConditionViewport ? "conditions" : "modal");
            try {
                if (viewport == null) return;
                ListScrollbar bar = viewport.scrollbar(scroll);
                if (!bar.visible()) return;
                if (DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(),
                        bar.thumbY(), bar.thumbHeight(), true, dragging)) return;
                graphics.fill(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 1712396320);
                graphics.fill(bar.x(), bar.thumbY(), bar.x() + bar.width(), bar.thumbY() + bar.thumbHeight(),
                        dragging ? -5767312 : -9459457);
            } finally {
                fullForms.unclip(graphics, ownerClip);
            }
        } finally {
            pickerForms.unclip(graphics, pickerClip);
        }
    }

    /**
     * Draws the drop marker at the top of the insertion row, or at the total height when inserting
     * after the last row, minus scroll and clamped inside the viewport; a 2 px bar with short end
     * ticks.
     */
    private void renderDragInsertion(GuiGraphics graphics) {
        if (!dragMoved || dragTarget == DragTarget.NONE || dragDropIndex < 0) return;
        ListViewport viewport = viewportForDrag(dragTarget);
        if (viewport == null) return;
        int scroll = scrollForDrag(dragTarget);
        LabelFlowLayout.Rows metrics = fullRowMetrics.get(fullDragKey(dragTarget));
        int y = clamp(viewport.y() + (metrics == null ? 0
                : dragDropIndex >= metrics.size() ? metrics.totalHeight() : metrics.top(dragDropIndex)) - scroll, viewport.y(), viewport.y() + viewport.height());
        int right = viewport.x() + viewport.width() - 8;
        graphics.fill(viewport.x() + 2, y - 1, right, y + 1, -5767312);
        graphics.fill(viewport.x(), y - 3, viewport.x() + 2, y + 3, -5767312);
        graphics.fill(right, y - 3, right + 2, y + 3, -5767312);
    }

    /**
     * Scrollbar geometry from ListViewport.scrollbar. contains widens the hit zone by 6 px on each
     * side; grabOffset keeps the pointer's distance from the thumb top within the thumb.
     */
    @Environment(EnvType.CLIENT)
    private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
        boolean contains(double mouseX, double mouseY) {
            return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height;
        }

        boolean thumbContains(double mouseY) {
            return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }

        int grabOffset(double mouseY) {
            return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
        }
    }

    /**
     * Like the category rows, but the caption is the name plus category line and is dimmed for
     * disabled destinations.
     */
    private void renderDestinationRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "destination");
        try {
        if (destinationViewport == null) {
            return;
        }
        GuiPoseScissor.push(graphics, destinationViewport.x(), destinationViewport.y(), destinationViewport.width(), destinationViewport.height());
        try {
            List<JsonObject> destinations = filteredDestinations();
            for (HitRow row : destinationRows) {
                if (row.index() < 0 || row.index() >= destinations.size()) {
                    continue;
                }
                JsonObject destination = destinations.get(row.index());
                String id = TeleporterDocument.string(destination, "id", "");
                boolean active = selectedDestination.equals(id);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = active ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), active, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, active ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                TeleporterDocument.string(destination, "name", id);
                categoryName(TeleporterDocument.string(destination, "categoryId", ""));
                EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2, 20, 20,
                        "", EditorFormStyle.Role.CHECKBOX, checkedDestinations.contains(id), true,
                        hovered);
                drawCompleteCaption(graphics,
                        destinationCaption(destination), row.x() + 30,
                        row.y() + (row.height() - captionHeight(destinationCaption(destination), row.width() - 38)) / 2,
                        row.width() - 38,
                        TeleporterDocument.bool(destination, "enabled", true) ? 0xFFF1F5F9 : 0xFF888F99);
            }
        } finally {
            graphics.disableScissor();
        }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }

    /**
     * Draws command rows of the selected destination; the active row's caption uses the highlight
     * colour.
     */
    private void renderCommandRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "command");
        try {
        if (commandViewport == null) {
            return;
        }
        GuiPoseScissor.push(graphics, commandViewport.x(), commandViewport.y(), commandViewport.width(), commandViewport.height());
        try {
            JsonObject destination = selectedDestination();
            JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
            if (commands == null) {
                return;
            }
            for (HitRow row : commandRows) {
                if (row.index() < 0 || row.index() >= commands.size() || !commands.get(row.index()).isJsonObject()) {
                    continue;
                }
                JsonObject command = commands.get(row.index()).getAsJsonObject();
                TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(TeleporterDocument.string(
                        command, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
                boolean active = row.index() == selectedCommandIndex;
                boolean hovered = row.contains(mouseX, mouseY);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), active, hovered)) {
                    int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                    int border = active ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                tr("dochi.teleporter_editor.command.row", row.index() + 1,
                        tr(timing.translationKey()));
                EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2, 20, 20,
                        "", EditorFormStyle.Role.CHECKBOX, checkedCommands.contains(command), true, hovered);
                String command_text = commandCaption(command, row.index());
                drawCompleteCaption(graphics, command_text, row.x() + 30, row.y() + (row.height() - 9) / 2, row.width() - 38, active ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }

    /**
     * Draws condition rows of both scopes, each scissored to its own viewport, with a 2 px outer
     * outline around the active row. The checkbox only looks hovered in the left 28 px, which is
     * the zone that toggles it.
     */
    private void renderConditionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        for (ConditionHitRow row : conditionRows) {
            ListViewport rowViewport = row.scope() == ConditionScope.INTERACTION
                    ? interactionConditionViewport
                    : destinationConditionViewport;
            if (rowViewport == null) {
                continue;
            }
            GuiPoseScissor.push(graphics, rowViewport.x(), rowViewport.y(), rowViewport.width(), rowViewport.height());
            try {
                DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(row.scope()));
                JsonObject condition = model.conditionAt(row.index());
                if (condition == null) {
                    continue;
                }
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = row.active() ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = row.active() ? 0xFFA7FF70 : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (row.active()) {
                    graphics.renderOutline(row.x() - 2, row.y() - 2, row.width() + 4, row.height() + 4, 0xFF4E8DFF);
                }
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), row.active(), hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, row.active() ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
                DialogueDocument.string(condition, "op", "==");
                EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + 4, 20, 20, "",
                        EditorFormStyle.Role.CHECKBOX,
                        checkedConditions.contains(conditionValues(row.scope()).get(row.index())), true,
                        hovered && mouseX < row.x() + 28);
                String text = conditionCaption(condition, row.index());
                drawCompleteCaption(graphics, text, row.x() + 30, row.y() + 6, row.width() - 38,
                        row.active() ? 0xFFA7FF70 : DrmUiTextColors.primary());
            } finally {
                graphics.disableScissor();
            }
        }
    }

    /**
     * Draws the file flyout. It relies on fileViewport, which populateCompleteRows creates at the
     * start of this method because flyoutMode is set.
     */
    private void renderFileFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, tr(flyoutMode == FlyoutMode.IMPORT
                ? "dochi.teleporter_editor.file.import_title"
                : "dochi.teleporter_editor.file.load_title"),
                layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        if (flyoutMode != FlyoutMode.IMPORT) {
            graphics.drawString(font, tr("dochi.teleporter_editor.file.load_help"),
                    layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(),
                    DrmUiTextColors.shadowEnabled());
        }
        List<String> filtered = filteredFiles();
        GuiPoseScissor.push(graphics, fileViewport.x(), fileViewport.y(), fileViewport.width(), fileViewport.height());
        try {
            for (HitRow row : fileRows) {
                if (row.index() < 0 || row.index() >= filtered.size()) {
                    continue;
                }
                String path = filtered.get(row.index());
                boolean selected = path.equals(selectedFile);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = selected ? 0xFF345A78 : hovered ? 0xFF2B3B50 : 0xFF18212B;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                }
                drawCompleteCaption(graphics, path,
                        row.x() + 7, row.y() + 6, row.width() - 14, selected ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        drawListScrollbar(graphics, fileViewport, fileScroll, scrollbarDragging == ScrollTarget.FILE);
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * Draws the picker panel, rows and scrollbar, then labels, boxes and buttons, and finally the
     * picker flow's own decorations.
     */
    private void renderPicker(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        ModalRect rect = pickerRect();
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        List<PickerEntry> entries = pickerEntries();
        boolean pickerListClip = pickerForms.clip(graphics, "picker-list");
        GuiPoseScissor.push(graphics, pickerViewport.x(), pickerViewport.y(), pickerViewport.width(), pickerViewport.height());
        try {
            for (HitRow row : pickerRows) {
                if (row.index() < 0 || row.index() >= entries.size()) {
                    continue;
                }
                PickerEntry entry = entries.get(row.index());
                boolean selected = entry.value().equals(pickerSelection);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = selected ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = selected ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, selected ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                drawCompleteCaption(graphics, entry.label(),
                        row.x() + 7, row.y() + 6, row.width() - 14, selected ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        pickerForms.unclip(graphics, pickerListClip);
        drawListScrollbar(graphics, pickerViewport, pickerScroll, scrollbarDragging == ScrollTarget.PICKER);
        for (TextLabel label : labels) {
            boolean labelClip = fullForms.clip(graphics, label);
            boolean pickerClip = pickerForms.clip(graphics, label);
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(label.text), label.x,
                    label.y, Math.max(12, label.width),
                    label.color, false);
            pickerForms.unclip(graphics, pickerClip);
            fullForms.unclip(graphics, labelClip);
        }
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
        pickerForms.draw(graphics);
    }

    /**
     * The path preview turns the typed name into an identifier, with "<name>" when it is blank.
     */
    private void renderSaveAs(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, tr("dochi.teleporter_editor.file.save_as_title"),
                layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.drawString(font, tr("dochi.teleporter_editor.file.name"),
                layout.nameLabelX(), layout.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, tr("dochi.teleporter_editor.file.path"),
                layout.pathLabelX(), layout.pathLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font,
                "teleporters/" + TeleporterDocument.identifier(saveAsName, "<name>") + ".json",
                layout.pathX(), layout.pathY(), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * Draws the close confirmation text; the buttons come from addCloseConfirmWidgets.
     */
    private void renderCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ModalRect rect = closeConfirmRect();
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        graphics.drawString(font, tr("dochi.teleporter_editor.status.unsaved"),
                rect.x() + 18, rect.y() + 18, 0xFFA7FF70, false);
        graphics.drawString(font, tr("dochi.teleporter_editor.close_help"),
                rect.x() + 18, rect.y() + 46, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * Opens the style menu on a right click inside the description box on the destination INFO
     * tab. Without a selection it only sets a status, but still consumes the click. The range is
     * ordered and clamped to the text, and the menu is placed at the pointer, kept inside the
     * editor.
     */
    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        if (activeSection != Section.DESTINATIONS || destinationDetailTab != DestinationDetailTab.INFO) {
            return false;
        }
        MultiLineEditBox box = multilineFields.get("destination.description");
        if (box == null || !inside(mouseX, mouseY, widgetX(box, 0), widgetY(box, 0),
                widgetWidth(box, 120), widgetHeight(box, 48))) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            status = tr("dochi.teleporter_editor.text.select_first");
            return true;
        }
        Object selection = multilineTextSelection(textField);
        String text = multilineTextValue(textField);
        int start = clamp(Math.min(stringViewBegin(selection), stringViewEnd(selection)),
                0, text.length());
        int end = clamp(Math.max(stringViewBegin(selection), stringViewEnd(selection)),
                start, text.length());
        if (end <= start) {
            status = tr("dochi.teleporter_editor.text.select_first");
            return true;
        }
        textStyleStart = start;
        textStyleEnd = end;
        initTextStyleDraft();
        // Menu is at most 520 wide; in a 960 px editor its x is clamped to 8..432.
        int width = Math.min(520, editorWidth() - 40);
        int height = 276;
        textStyleRect = new ModalRect(
                clamp((int) Math.round(mouseX), 8, editorWidth() - width - 8),
                clamp((int) Math.round(mouseY), 50, editorHeight() - height - 8),
                width,
                height);
        completeStyleReady = false;
        return true;
    }

    /**
     * Seeds the menu from the description's styles: the last style overlapping the range wins,
     * e.g. styles on 0..5 and 3..8 with range 4..6 pick 3..8. No overlap keeps the neutral
     * defaults.
     */
    private void initTextStyleDraft() {
        textStyleR = 224;
        textStyleG = 224;
        textStyleB = 224;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        textStyleClearPending = false;
        RichTextStyleSupport.Style selected = null;
        String text = multilineValue("destination.description");
        for (RichTextStyleSupport.Style style : descriptionStyles(text.length())) {
            if (style.start() < textStyleEnd && style.end() > textStyleStart) {
                selected = style;
            }
        }
        if (selected == null) {
            return;
        }
        int color = RichTextStyleSupport.color(selected, 0xFFE0E0E0);
        // Splits the packed colour into its red, green and blue bytes.
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = selected.bold();
        textStyleItalic = selected.italic();
        textStyleUnderline = selected.underline();
        textStyleStrike = selected.strikethrough();
    }

    /**
     * Handles clicks while the style menu is open and always consumes them. Clicks outside the
     * menu or with other buttons close it. Action indices follow the label order in
     * renderTextStyleMenu: 0 bold, 1 italic, 2 underline, 3 strike, 4 apply, 5 clear, 6 close. Any
     * format toggle cancels a pending clear.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) return false;
        // The menu's own flow gets the click first.
        if (styleLabels.click(mouseX, mouseY, button)) return true;
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePalette(mouseX, mouseY)) return true;
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect.contains(mouseX, mouseY)) {
            applyTextStyleToSelection(textStyleClearPending);
        } else if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect.contains(mouseX, mouseY)) {
            textStyleClearPending = true;
        } else if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect.contains(mouseX, mouseY)
                || !textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    /**
     * Picks the palette colour under the pointer, also used while dragging; returns false outside
     * the palette.
     */
    private boolean updateTextStylePalette(double mouseX, double mouseY) {
        if (textStylePaletteRect != null && textStylePaletteRect.contains(mouseX, mouseY)) {
            int rgb = EditorRgbPalette.colorAt((int) Math.round(mouseX) - textStylePaletteRect.x(),
                    (int) Math.round(mouseY) - textStylePaletteRect.y(),
                    textStylePaletteRect.width(),
                    textStylePaletteRect.height());
            textStyleR = (rgb >> 16) & 0xFF;
            textStyleG = (rgb >> 8) & 0xFF;
            textStyleB = rgb & 0xFF;
            textStyleClearPending = false;
            return true;
        }
        return false;
    }

    /**
     * Writes one style over the range, or removes styles in it when clearOnly, via
     * RichTextStyleSupport.replaceSelection, then closes the menu and rebuilds.
     */
    private void applyTextStyleToSelection(boolean clearOnly) {
        JsonObject destination = selectedDestination();
        if (destination == null || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        RichTextStyleSupport.Style replacement = clearOnly ? null : new RichTextStyleSupport.Style(
                textStyleStart, textStyleEnd, textStyleHexColor(), textStyleBold, textStyleItalic,
                textStyleUnderline, textStyleStrike);
        destination.add("descriptionStyles", RichTextStyleSupport.replaceSelection(
                TeleporterDocument.array(destination, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        // Dirty and status are set before the flyout closes and init runs.
        dirty = true;
        // Status text tells which of the two actions ran.
        status = tr(clearOnly ? "dochi.teleporter_editor.text.style_cleared" : "dochi.teleporter_editor.text.style_applied");
        closeTextStyleMenu();
        init();
    }

    /**
     * The hot-spot rectangles are cleared and are set again only when the menu is drawn.
     */
    private void closeTextStyleMenu() {
        textStyleRect = null;
        completeStyleReady = false;
        textStylePaletteRect = null;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
    }

    /**
     * Draws the style menu above other layers by raising z to 850. The menu flow is reset once per
     * opening. Palette and button rectangles are stored from inside the content callbacks, so
     * clicks are tested against where they were last drawn.
     */
    private void renderTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) return;
        int x = textStyleRect.x();
        int y = textStyleRect.y();
        int w = textStyleRect.width();
        if (!completeStyleReady) {
            styleLabels.reset("teleporter.style");
            styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height() - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 850.0F);
        try {
        EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
        styleLabels.text("title", font, tr("dochi.teleporter_editor.text.palette"), x + 16, y + 14,
                w - 32, -5767312, false, false);
        styleLabels.text("target", font, tr("dochi.teleporter_editor.text.target"), x + 16, y + 32,
                w - 32, DrmUiTextColors.secondary(), false, false);
        styleLabels.text("rgb", font, "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB,
                x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
        styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, area -> {
            // Swatch shows the colour fully opaque with its hex code in a readable text colour.
            int color = 0xFF000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
            graphics.fill(area.x(), area.y(), area.x() + area.width(), area.y() + area.height(), color);
            EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(textStyleHexColor()),
                    area.x(), area.y(), area.width(), area.height(), 4, true, textStyleReadableColor(), false);
        });
        styleLabels.content("palette", x + 16, y + 108, w - 32, 122, area -> {
            textStylePaletteRect = new ModalRect(area.x(), area.y(), area.width(), area.height());
            EditorRgbPalette.draw(graphics, textStylePaletteRect.x(), textStylePaletteRect.y(),
                    textStylePaletteRect.width(), textStylePaletteRect.height());
        });
        List<String> labels = List.of("B", "I", "U", "S", tr("dochi.teleporter_editor.text.apply"),
                tr("dochi.teleporter_editor.text.clear"), tr("dochi.teleporter_editor.text.close"));
        // Action buttons flow from y + 242 with 6 px gaps; the guide text goes 12 px under the
        // last line.
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242, w - 32, 6, 36,
                w - 32, font::width);
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            final int i = cell.index();
            styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), area -> {
                ModalRect rect = new ModalRect(area.x(), area.y(), area.width(), area.height());
                switch (i) {
                    case 0 -> textStyleBoldRect = rect;
                    case 1 -> textStyleItalicRect = rect;
                    case 2 -> textStyleUnderlineRect = rect;
                    case 3 -> textStyleStrikeRect = rect;
                    case 4 -> textStyleApplyRect = rect;
                    case 5 -> textStyleClearRect = rect;
                    default -> textStyleCloseRect = rect;
                }
                boolean selected = i == 0 ? textStyleBold : i == 1 ? textStyleItalic : i == 2 ? textStyleUnderline
                        : i == 3 ? textStyleStrike : i == 5 && textStyleClearPending;
                drawTextStyleButton(graphics, rect, labels.get(i), selected, mouseX, mouseY);
            });
        }
        styleLabels.text("guide", font, tr(textStyleClearPending
                        ? "dochi.teleporter_editor.text.clear_pending" : "dochi.teleporter_editor.text.apply_help"),
                x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
        styleLabels.draw(graphics, font);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Draws one action button; hover or the selected state highlights it.
     */
    private void drawTextStyleButton(GuiGraphics graphics, ModalRect rect, String label, boolean active, int mouseX, int mouseY) {
        boolean hovered = rect != null && rect.contains(mouseX, mouseY);
        int fill = hovered ? -13743504 : active ? -13346254 : -14670547;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered || active);
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(label), rect.x(), rect.y(),
                rect.width(), rect.height(), 3, true, 0xFFFFFFFF, false);
    }

    /**
     * Formats the colour as #RRGGBB; 224 in each channel gives "#E0E0E0".
     */
    private String textStyleHexColor() {
        return String.format(Locale.ROOT, "#%02X%02X%02X", textStyleR, textStyleG, textStyleB);
    }

    /**
     * Uses the Rec. 709 luma weights; 150 or more picks dark text. White gives 255 and dark text,
     * pure blue gives about 18 and white text.
     */
    private int textStyleReadableColor() {
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        return luminance >= 150 ? 0xFF111820 : 0xFFFFFFFF;
    }

    /**
     * Draws backdrops behind the borderless boxes, focused ones highlighted; single-line backdrops
     * are clipped by both form flows.
     */
    private void renderFieldBackdrops(GuiGraphics graphics) {
        for (FieldStyle style : fieldStyles) {
            boolean formClip = fullForms.clip(graphics, style.box());
            boolean pickerClip = pickerForms.clip(graphics, style.box());
            try {
                boolean focused = isFocusedWidget(style.box());
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(), style.width(), style.height(), focused)) {
                    graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y() + style.height(), focused ? -15325896 : -15459547);
                    graphics.fill(style.x() + 1, style.y() + 1, style.x() + style.width() - 1, style.y() + 4, focused ? 1429896191 : 572480666);
                    graphics.renderOutline(style.x(), style.y(), style.width(), style.height(), focused ? -6437377 : -10853005);
                }
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
        for (MultilineFieldStyle style : multilineFieldStyles) {
            boolean focused = isFocusedWidget(style.box());
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(), style.width(), style.height(), focused)) {
                graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y() + style.height(), focused ? -15721172 : -16249580);
                graphics.fill(style.x() + 1, style.y() + 1, style.x() + style.width() - 1, style.y() + 4, focused ? 1429896191 : 572480666);
                graphics.renderOutline(style.x(), style.y(), style.width(), style.height(), focused ? -6437377 : -10853005);
            }
        }
    }

    /**
     * Only text boxes are drawn here; buttons are drawn by renderButtons. Multi-line boxes go
     * through renderMultilineText so the description's styles appear.
     */
    private void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            boolean formClip = fullForms.clip(graphics, listener);
            boolean pickerClip = pickerForms.clip(graphics, listener);
            try {
                if (listener instanceof EditBox box) {
                    box.render(graphics, mouseX, mouseY, partialTick);
                } else if (listener instanceof MultiLineEditBox box) {
                    renderMultilineText(graphics, box);
                }
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
    }

    /**
     * Draws a multi-line box's text line by line, 9 px per line offset by its scroll: selection
     * highlight, styled text, and a blinking cursor, scissored to the text area, then the box's
     * scrollbar. Without a text field it falls back to the box's own rendering.
     */
    private void renderMultilineText(GuiGraphics graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        if (textField == null) {
            box.render(graphics, 0, 0, 0.0F);
            return;
        }
        Iterable<?> lines = textField.iterateLines();
        String value = textField.value();
        int x = box.getX() + 5;
        int y = box.getY() + 6;
        int width = Math.max(1, box.getWidth() - 10);
        int height = Math.max(1, box.getHeight() - 10);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = clamp(textField.cursor(), 0, value.length());
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        // The cursor is shown 300 ms and hidden 300 ms while the box has focus.
        boolean showCursor = isFocusedWidget(box) && System.currentTimeMillis() / 300L % 2L == 0L;
        boolean cursorDrawn = false;
        int lineIndex = 0;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (Object line : lines) {
                int begin = clamp(stringViewBegin(line), 0, value.length());
                int end = clamp(stringViewEnd(line), begin, value.length());
                int lineY = y + lineIndex++ * 9 - scroll;
                // Lines fully above or below the text area are skipped.
                if (lineY + 9 < y || lineY > y + height) continue;
                if (selection != null) {
                    // Highlights the part of the selection inside this line, measured from the
                    // line start.
                    int highlightStart = Math.max(begin, Math.min(selectionStart, selectionEnd));
                    int highlightEnd = Math.min(end, Math.max(selectionStart, selectionEnd));
                    if (highlightStart < highlightEnd) {
                        int highlightX1 = x + font.width(value.substring(begin, highlightStart));
                        int highlightX2 = x + font.width(value.substring(begin, highlightEnd));
                        graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                    }
                }
                if (end > begin) {
                    drawStyledDescriptionRange(graphics, value, begin, end, x, lineY, -2038033);
                }
                // Only the first line containing the cursor draws it, so a cursor on a wrap
                // boundary shows once.
                if (!cursorDrawn && showCursor) {
                    if (cursor >= begin && cursor <= end) {
                        int cursorX = x + font.width(value.substring(begin, cursor));
                        graphics.fill(Math.min(x + width - 1, cursorX), lineY - 1,
                                Math.min(x + width, cursorX + 1), lineY + 10, 0xFFFFFFFF);
                        cursorDrawn = true;
                    }
                }
            }
        } finally {
            graphics.disableScissor();
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    /**
     * Splits the range where the style changes, walking by code point, and draws each segment
     * after the previous one; "abcd" with bold on 1..3 draws "a", "bc" and "d".
     */
    private void drawStyledDescriptionRange(GuiGraphics graphics, String text, int start, int end, int x, int y,
                                            int defaultColor) {
        List<RichTextStyleSupport.Style> styles = descriptionStyles(text == null ? 0 : text.length());
        int segmentStart = start;
        int cursorX = x;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(styles, start);
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, offset);
            if (sameTextStyle(active, next)) continue;
            cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
            segmentStart = offset;
            active = next;
        }
        if (segmentStart < end) drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
    }

    /**
     * Draws one segment with its formatting prefix and colour, adds the underline and strike
     * lines, and returns the drawn width so the next segment starts after it.
     */
    private int drawStyledSegment(GuiGraphics graphics, String segment, RichTextStyleSupport.Style style, int x, int y,
                                  int defaultColor) {
        if (segment == null || segment.isEmpty()) return 0;
        String render = textStylePrefix(style) + segment;
        int color = RichTextStyleSupport.color(style, defaultColor);
        graphics.drawString(font, render, x, y, color, false);
        int width = font.width(render);
        if (style != null && style.underline()) graphics.fill(x, y + 9, x + width, y + 10, color);
        if (style != null && style.strikethrough()) graphics.fill(x, y + 5, x + width, y + 6, color);
        return width;
    }

    /**
     * Styles of the selected destination's description, limited to the given text length; none
     * without a destination.
     */
    private List<RichTextStyleSupport.Style> descriptionStyles(int textLength) {
        JsonObject destination = selectedDestination();
        return destination == null ? List.of() : RichTextStyleSupport.styles(
                TeleporterDocument.array(destination, "descriptionStyles"), textLength);
    }

    /**
     * Two missing styles count as equal; otherwise colour and all four flags must match.
     */
    private static boolean sameTextStyle(RichTextStyleSupport.Style left, RichTextStyleSupport.Style right) {
        return left == right || left != null && right != null && left.color().equals(right.color())
                && left.bold() == right.bold() && left.italic() == right.italic()
                && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    // Bold and italic use formatting codes; underline and strikethrough are drawn as lines.
    private static String textStylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) return "";
        StringBuilder out = new StringBuilder();
        if (style.bold()) out.append('\u00A7').append('l');
        if (style.italic()) out.append('\u00A7').append('o');
        return out.toString();
    }

    /**
     * Scissor takes screen pixels, so editor coordinates are scaled, flooring the start and
     * ceiling the end; at 0.75, 10..101 becomes 7..76.
     */
    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

    /**
     * The text field, scroll amount and line bounds come from MultilineEditBoxAccess.
     */
    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        return textField == null ? null : textField.iterateLines();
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

    /**
     * Line and selection views are opaque objects; their begin and end offsets are read through
     * the accessor.
     */
    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    /**
     * The widget helpers return the fallback size when the box is missing.
     */
    private static int widgetX(MultiLineEditBox widget, int fallback) {
        return widget == null ? fallback : widget.getX();
    }

    private static int widgetY(MultiLineEditBox widget, int fallback) {
        return widget == null ? fallback : widget.getY();
    }

    private static int widgetWidth(MultiLineEditBox widget, int fallback) {
        return widget == null ? fallback : widget.getWidth();
    }

    private static int widgetHeight(MultiLineEditBox widget, int fallback) {
        return widget == null ? fallback : widget.getHeight();
    }

    /**
     * Draws each StyledButton with its role and selected state, or ACTION with its own flag. It
     * looks enabled when it has no native widget or the native widget is active; hover uses the
     * styled geometry.
     */
    private void renderButtons(GuiGraphics context, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            boolean formAllowed = fullForms.clip(context, nativeFormButtons.get(button));
            boolean pickerAllowed = pickerForms.clip(context, nativeFormButtons.get(button));
            try {
                boolean hovered = inside(mouseX, mouseY, button.x(), button.y(), button.width(), button.height());
                EditorFormStyle.State state = formStyles.get(button);
                EditorFormStyle.draw(
                        context,
                        font,
                        button.x(),
                        button.y(),
                        button.width(),
                        button.height(),
                        button.label(),
                        state == null ? EditorFormStyle.Role.ACTION : state.role(),
                        state == null ? button.active() : state.selected(),
                        nativeFormButtons.get(button) == null || nativeFormButtons.get(button).active,
                        hovered
                );
            } finally {
                pickerForms.unclip(context, pickerAllowed);
                fullForms.unclip(context, formAllowed);
            }
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * An open dropdown gets the click first.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Routes a click in editor coordinates: label viewports, picker flow, alignment flyout and
     * button, style menu, right-click style menu, description drag, scrollbars, editor flow,
     * widgets, then modal layers swallow the rest, and finally row clicks on the editor.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        // Styled fields and scrollbar affordances.
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        // The picker flow gets clicks only while a picker is open.
        if (pickerMode != PickerMode.NONE && pickerForms.click(x, y, button)) {
            return true;
        }
        // The alignment flyout takes every click while it is open.
        if (textAlignment.isOpen()) {
            return textAlignment.clickFlyout(x, y, button);
        }
        // The alignment button only responds where the description box is visible in the flow.
        if (fullForms.allows(multilineFields.get("destination.description"), x, y)
                && textAlignment.clickButton(x, y, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        if (textStyleRect != null) return handleTextStyleMenuClick(x, y, button);
        if (button == 1 && openDescriptionTextStyleMenu(x, y)) return true;
        if (button == 0 && beginDescriptionSelectionDrag(x, y)) return true;
        if (button == 0 && beginScrollbarDrag(x, y)) return true;

        // Modal dialogs claim input before underlying rows.
        if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen && !closeConfirmOpen
                && fullForms.click(x, y, button)) return true;
        // Child widgets allowed by both form flows come next.
        if (dispatchChildren(x, y, button)) return true;
        // Picker clicks select a row entry and rebuild; any other click is swallowed so the editor
        // below is not reached.
        if (pickerMode != PickerMode.NONE) {
            if (button == 0) {
                List<PickerEntry> entries = pickerEntries();
                for (HitRow row : pickerRows) {
                    if (pickerForms.allows("picker-list", x, y) && row.contains(x, y) && row.index() >= 0 && row.index() < entries.size()) {
                        pickerSelection = entries.get(row.index()).value();
                        init();
                        return true;
                    }
                }
            }
            return true;
        }
        // File rows only change the selection, so no rebuild is needed.
        if (flyoutMode != FlyoutMode.NONE) {
            if (button == 0) {
                List<String> files = filteredFiles();
                for (HitRow row : fileRows) {
                    if (row.contains(x, y) && row.index() >= 0 && row.index() < files.size()) {
                        selectedFile = files.get(row.index());
                        return true;
                    }
                }
            }
            return true;
        }
        // The save-as and close dialogs swallow clicks that their buttons did not take.
        if (saveAsOpen || closeConfirmOpen) {
            return true;
        }

        // Row clicks select entries and checkbox clicks update batch sets.
        if (button == 0) {
            // A click in the left 28 px toggles the row's check; elsewhere it selects the row and
            // arms a possible drag.
            List<JsonObject> categories = filteredCategories();
            for (HitRow row : categoryRows) {
                if (fullForms.allows("category", x, y) && row.contains(x, y) && row.index() >= 0 && row.index() < categories.size()) {
                    syncFields();
                    clipboardList = "category";
                    String id = TeleporterDocument.string(categories.get(row.index()), "id", "");
                    if (x < row.x() + 28) {
                        if (!checkedCategories.add(id)) checkedCategories.remove(id);
                        init();
                        return true;
                    }
                    selectedCategory = id;
                    beginListDrag(DragTarget.CATEGORY, selectedCategory, -1, x, y, row.index());
                    init();
                    return true;
                }
            }
            List<JsonObject> destinations = filteredDestinations();
            for (HitRow row : destinationRows) {
                if (fullForms.allows("destination", x, y) && row.contains(x, y) && row.index() >= 0 && row.index() < destinations.size()) {
                    syncFields();
                    clipboardList = "destination";
                    String id = TeleporterDocument.string(destinations.get(row.index()), "id", "");
                    if (x < row.x() + 28) {
                        if (!checkedDestinations.add(id)) checkedDestinations.remove(id);
                        init();
                        return true;
                    }
                    selectedDestination = id;
                    // A new destination selection resets the condition index, command selection
                    // and command scroll.
                    destinationConditionIndex = 0;
                    selectedCommandIndex = -1;
                    commandScroll = 0;
                    beginListDrag(DragTarget.DESTINATION, selectedDestination, -1, x, y, row.index());
                    init();
                    return true;
                }
            }
            JsonObject selected = selectedDestination();
            JsonArray commands = selected == null ? null : TeleporterDocument.commands(selected);
            for (HitRow row : commandRows) {
                if (fullForms.allows("command", x, y) && commands != null && row.contains(x, y) && row.index() >= 0 && row.index() < commands.size()) {
                    syncFields();
                    clipboardList = "command";
                    if (x < row.x() + 28) {
                        // The command element is read from the live destination, so the identity
                        // check matches the elements the rows draw.
                        JsonElement command = TeleporterDocument.commands(selectedDestination()).get(row.index());
                        if (!checkedCommands.add(command)) checkedCommands.remove(command);
                        init();
                        return true;
                    }
                    selectedCommandIndex = row.index();
                    init();
                    return true;
                }
            }
            for (ConditionHitRow row : conditionRows) {
                if (fullForms.allows(row.scope() == ConditionScope.INTERACTION ? "interaction" : "conditions", x, y) && row.contains(x, y)) {
                    syncFields();
                    if (x < row.x() + 28) {
                        clipboardList = row.scope() == ConditionScope.INTERACTION ? "interaction" : "condition";
                        JsonElement condition = conditionValues(row.scope()).get(row.index());
                        if (!checkedConditions.add(condition)) checkedConditions.remove(condition);
                        init();
                        return true;
                    } else {
                        clipboardList = row.scope() == ConditionScope.INTERACTION ? "interaction" : "condition";
                        selectCondition(row.scope(), row.index());
                        // Conditions are dragged by index, so no entry id is passed.
                        beginListDrag(row.scope() == ConditionScope.INTERACTION ? DragTarget.INTERACTION_CONDITION : DragTarget.DESTINATION_CONDITION, "", row.index(), x, y, row.index());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Drags go in turn to the style menu flow, multi-line scrollbars, the alignment flyout and the
     * dropdown before the editor handler.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (styleLabels.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (EditorMultilineScrollbar.dragged(field.box(), toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
                return true;
            }
        }
        if (textAlignment.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        return handleMouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Only left-button drags are handled, in editor coordinates; deltas forwarded to widgets are
     * divided by the scale.
     */
    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
        if (button != 0) return false;
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        if (pickerForms.drag(x, y, button)) return true;
        if (fullForms.drag(x, y, button)) return true;
        if (textStyleRect != null) {
            updateTextStylePalette(x, y);
            return true;
        }
        if (scrollbarDragging != ScrollTarget.NONE) {
            updateScrollbarFromMouse(y);
            return true;
        }
        if (dragTarget != DragTarget.NONE) {
            double moveX = x - dragStartX;
            double moveY = y - dragStartY;
            // Movement must reach 4 units, compared as a squared distance of 16.
            if (!dragMoved && (moveX * moveX + moveY * moveY) >= 16.0) dragMoved = true;
            if (dragMoved) updateListDrag(x, y);
            return true;
        }
        if (draggingDescriptionSelection) {
            MultiLineEditBox field = multilineFields.get("destination.description");
            // While a description drag is active, moves go to that box even when the pointer
            // leaves it.
            return field != null && invokeMouseDragged(field, x, y, button, deltaX / renderScale(), deltaY / renderScale());
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeMouseDragged(focused, x, y, button, deltaX / renderScale(), deltaY / renderScale());
    }

    /**
     * Every multi-line scrollbar gets the release, so none stays grabbed.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (styleLabels.release(button)) return true;
        boolean handled = false;
        for (MultilineFieldStyle field : multilineFieldStyles) {
            handled |= EditorMultilineScrollbar.released(field.box(), button);
        }
        if (handled) return true;
        if (textAlignment.releaseFlyout(button)) return true;
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(mouseX, mouseY, button);
    }

    /**
     * Ends the current left-button drag: a list drag is finished with its last position, a
     * scrollbar drag cleared, a description drag forwarded; otherwise the focused widget gets the
     * release.
     */
    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        if (pickerForms.release(button)) return true;
        if (GuiComponentLabelViewport.released(this, button)) return true;
        if (button != 0) return false;
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        if (fullForms.release(button)) return true;
        if (dragTarget != DragTarget.NONE) {
            if (dragMoved) updateListDrag(x, y);
            finishListDrag();
            return true;
        }
        if (scrollbarDragging != ScrollTarget.NONE) {
            scrollbarDragging = ScrollTarget.NONE;
            scrollbarGrabOffsetY = 0;
            return true;
        }
        if (draggingDescriptionSelection) {
            draggingDescriptionSelection = false;
            MultiLineEditBox field = multilineFields.get("destination.description");
            return field != null && invokeMouseReleased(field, x, y, button);
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeMouseReleased(focused, x, y, button);
    }

    /**
     * Wheel input: the style menu and other layers first, then the file flyout or picker list,
     * then the editor list under the pointer, and finally the form flow.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (textStyleRect != null) {
            styleLabels.wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), verticalAmount);
            return true;
        }
        if (textAlignment.wheelFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), verticalAmount)) return true;
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, verticalAmount)) return true;
        if (EditorDropdownLayer.wheel(this, verticalAmount)) return true;
        // Hovered-list scroll wins over the form fallback.
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        // Each notch moves 30 px; scrolling up gives -1, e.g. an amount of 1 moves a list 30 px
        // up.
        int step = verticalAmount > 0 ? -1 : verticalAmount < 0 ? 1 : 0;
        if (step == 0) return false;
        if (textStyleRect != null) {
            return true;
        }
        if (flyoutMode != FlyoutMode.NONE) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            if (inside(x, y, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
                // Scroll is clamped to the measured range, then rows are measured again.
                fileScroll = clamp(fileScroll + step * 30, 0, fileViewport == null ? 0 : fileViewport.maxScroll());
                populateCompleteRows();
            }
            return true;
        }
        if (pickerMode != PickerMode.NONE) {
            // Outside the picker list the wheel scrolls the picker's form.
            if (pickerViewport != null && pickerForms.allows("picker-list", x, y) && pickerViewport.contains(x, y)) {
                pickerScroll = clamp(pickerScroll + step * 30, 0, pickerViewport.maxScroll());
                populateCompleteRows();
            } else {
                pickerForms.wheel(x, y, verticalAmount);
            }
            return true;
        }
        if (categoryViewport != null && categoryViewport.contains(x, y)) {
            categoryScroll = clamp(categoryScroll + step * 30, 0, categoryViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        if (destinationViewport != null && destinationViewport.contains(x, y)) {
            destinationScroll = clamp(destinationScroll + step * 30, 0, destinationViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        if (interactionConditionViewport != null && interactionConditionViewport.contains(x, y)) {
            interactionConditionScroll = clamp(interactionConditionScroll + step * 30, 0, interactionConditionViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        if (destinationConditionViewport != null && destinationConditionViewport.contains(x, y)) {
            destinationConditionScroll = clamp(destinationConditionScroll + step * 30, 0, destinationConditionViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        if (commandViewport != null && commandViewport.contains(x, y)) {
            commandScroll = clamp(commandScroll + step * 30, 0, commandViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        return fullForms.wheel(x, y, verticalAmount);
    }

    /**
     * An open dropdown gets keys first.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Routes keys: list copy and paste on the plain editor, the save shortcut, Escape closing the
     * topmost layer, Enter applying a picker, Tab moving between text boxes, then the focused
     * widget.
     */
    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Editor shortcuts are checked before Escape and Tab routing.
        if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen && !closeConfirmOpen
                && textStyleRect == null && !textAlignment.isOpen() && handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        // The save shortcut works on every layer.
        if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
        // 256 is GLFW's Escape key; it closes only the topmost open layer, or asks to close the
        // editor.
        if (keyCode == 256) {
            if (textAlignment.isOpen()) textAlignment.close();
            else if (textStyleRect != null) closeTextStyleMenu();
            else if (flyoutMode != FlyoutMode.NONE) closeFlyout();
            else if (pickerMode != PickerMode.NONE) closePicker();
            else if (saveAsOpen) { saveAsOpen = false; closeAfterSave = false; init(); }
            else if (closeConfirmOpen) { closeConfirmOpen = false; init(); }
            else requestClose();
            return true;
        }
        // 257 and 335 are GLFW's Enter and keypad Enter; they apply the open picker.
        if ((keyCode == 257 || keyCode == 335) && pickerMode != PickerMode.NONE) {
            applyPickerSelection();
            return true;
        }
        // Tab moves only between text boxes, not buttons.
        if (EditorFocusTraversal.handleTabWidgets(this, inputWidgets(), keyCode, modifiers)) return true;
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
    }

    /**
     * The close dialog, style menu and alignment flyout swallow typed characters.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) return true;
        if (closeConfirmOpen || textStyleRect != null || textAlignment.isOpen()) return true;
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeCharTyped(focused, codePoint, modifiers);
    }

    /**
     * Closing by other means goes through the unsaved check.
     */
    @Override
    public void onClose() {
        requestClose();
    }

    /**
     * Copies typed text into the draft first, so edits not yet synced still count as unsaved.
     */
    private void requestClose() {
        syncFields();
        if (dirty) {
            closeConfirmOpen = true;
            init();
        } else {
            closeNow();
        }
    }

    /**
     * Returns to the editor selection screen at the normal GUI scale.
     */
    private void closeNow() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, editorDocument));
    }

	// Measures wrapped captions, clamps the scroll offset and rebuilds the visible hit rows of one list.
	private ListViewport completeRows(String key, ListViewport v, List<HitRow> hits, List<String> captions, int scroll, int inset) {
		// Returns null for a list that is not on the page.
		if (v == null) return null;
		// Row height is the wrapped caption height plus 12, at least 24, with 4 px between rows; a
		// caption wrapping to 18 px gets a 30 px row.
		List<Integer> heights = new ArrayList<>();
		for (String caption : captions) heights.add(Math.max(24,
			EditorLabelUi.height(font, DochiGameEditorText.literal(caption), Math.max(12, v.width() - inset - 12)) + 12));
		LabelFlowLayout.Rows m = new LabelFlowLayout.Rows(heights, 4);
		fullRowMetrics.put(key, m);
		// Scroll is clamped against the viewport height; the clamped value is stored for the
		// caller.
		int o = m.clampScroll(scroll, v.height());
		fullRowOffsets.put(key, o);
		hits.clear();
		for (int i = 0; i < captions.size(); i++) {
			int y = v.y() + m.top(i) - o;
			int h = m.height(i);
			// Only rows that cross the viewport get hit rows, each carrying the viewport's top and
			// bottom as clip bounds.
			if (y + h <= v.y() || y >= v.y() + v.height()) continue;
			hits.add(new HitRow(v.x(), y, v.width() - 10, h, i, v.y(), v.y() + v.height()));
		}
		// The returned viewport counts pixels: total is the content height and visible the
		// viewport height, so maxScroll is in pixels.
		return new ListViewport(v.x(), v.y(), v.width(), v.height(), m.totalHeight(), v.height(), v.rowHeight());
	}

	// Row-metrics key of the list a drag target belongs to.
	private String fullDragKey(DragTarget target) {
		return switch (target) {
			case NONE                  -> "";
			case CATEGORY              -> "category";
			case DESTINATION           -> "destination";
			case INTERACTION_CONDITION -> "interaction";
			case DESTINATION_CONDITION -> "conditions";
		};
	}

	/**
	 * key identifies the label to GuiComponentLabelViewport; sizes are at least 12 by 10.
	 */
	private void boundedLabel(GuiGraphics g, Object key, String text, int x, int y, int w, int h, int color, boolean center) {
		GuiComponentLabelViewport.draw(g, font, key, text, x, y, Math.max(12, w), Math.max(10, h), color, 1f, center, null);
	}

	private void drawCompleteCaption(GuiGraphics g, String text, int x, int y, int width, int color) {
		EditorLabelUi.draw(g, font, DochiGameEditorText.literal(text), x, y, Math.max(12, width), color, false);
	}

	/**
	 * Wrapped caption height, at least one 9 px line.
	 */
	private int captionHeight(String text, int width) {
		return Math.max(9, EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(text), width));
	}

	private String categoryCaption(JsonObject v) {
		return TeleporterDocument.string(v, "name", TeleporterDocument.string(v, "id", ""));
	}

	/**
	 * Two lines: the name, or id, and the category name.
	 */
	private String destinationCaption(JsonObject v) {
		return TeleporterDocument.string(v, "name", TeleporterDocument.string(v, "id", "")) + "\n" +
			categoryName(TeleporterDocument.string(v, "categoryId", ""));
	}

	/**
	 * Translated row caption with the 1-based index and the timing label.
	 */
	private String commandCaption(JsonObject v, int index) {
		TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(TeleporterDocument.string(v, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
		return tr("dochi.teleporter_editor.command.row", index + 1, tr(timing.translationKey()));
	}

	/**
	 * First line is the 1-based index, type and operator, second the key or a placeholder; index 0
	 * of an item condition with op ">=" and key minecraft:apple gives "1  item  >=" over
	 * "minecraft:apple".
	 */
	private String conditionCaption(JsonObject v, int i) {
		String key = conditionKey(v);
		return (i + 1) + "  " + DialogueConditionPanel.normalizeType(DialogueDocument.string(v, "type", "tag")) + "  " + DialogueDocument.string(v, "op", "==") + "\n" +
			(key.isBlank() ? tr("dochi.teleporter_editor.conditions.empty_key") : key);
	}

	/**
	 * Measures every list on the page and rebuilds its hit rows: categories, destinations,
	 * commands, and both condition scopes with the active flag. The file and picker lists are
	 * measured only while open. Runs every frame and after each scroll change, writing the clamped
	 * scroll back.
	 */
	private void populateCompleteRows() {
		categoryViewport = completeRows("category", categoryViewport, categoryRows, filteredCategories().stream().map(this::categoryCaption).toList(), categoryScroll, 40);
		categoryScroll = fullRowOffsets.getOrDefault("category", 0);
		destinationViewport = completeRows("destination", destinationViewport, destinationRows, filteredDestinations().stream().map(this::destinationCaption).toList(), destinationScroll, 40);
		destinationScroll = fullRowOffsets.getOrDefault("destination", 0);
		List<String> captions = new ArrayList<>();
		JsonObject selected = selectedDestination();
		JsonArray commands = selected == null ? new JsonArray() : TeleporterDocument.commands(selected);
		for (int i = 0; i < commands.size(); i++) captions.add(commandCaption(commands.get(i).isJsonObject() ? commands.get(i).getAsJsonObject() : new JsonObject(), i));
		commandViewport = completeRows("command", commandViewport, commandRows, captions, commandScroll, 40);
		commandScroll = fullRowOffsets.getOrDefault("command", 0);
		conditionRows.clear();
		for (ConditionScope scope : ConditionScope.values()) {
			ListViewport v = scope == ConditionScope.INTERACTION ? interactionConditionViewport : destinationConditionViewport;
			if (v == null) continue;
			DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
			model.select(conditionIndex(scope));
			captions = new ArrayList<>();
			for (int i = 0; i < model.size(); i++) captions.add(conditionCaption(model.conditionAt(i), i));
			List<HitRow> rows = new ArrayList<>();
			v = completeRows(scope == ConditionScope.INTERACTION ? "interaction" : "conditions", v, rows, captions, conditionScroll(scope), 40);
			setConditionScroll(scope, fullRowOffsets.getOrDefault(scope == ConditionScope.INTERACTION ? "interaction" : "conditions", 0));
			setConditionViewport(scope, v);
			for (HitRow row : rows) conditionRows.add(new ConditionHitRow(row.x, row.y, row.width, row.height, scope, row.index, row.index == model.selectedIndex(), row.clipTop, row.clipBottom));
		}
		if (flyoutMode != FlyoutMode.NONE) {
			EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			fileViewport = completeRows("file", new ListViewport(l.listX(), l.listY(), l.listWidth(), l.listHeight(), 0, l.listHeight(), 26), fileRows, filteredFiles(), fileScroll, 16);
			fileScroll = fullRowOffsets.getOrDefault("file", 0);
		}
		if (pickerMode != PickerMode.NONE) {
			ModalRect r = pickerRect();
			int y = r.y() + (pickerMode == PickerMode.SOUND ? 108 : 66);
			int h = Math.max(24, r.y() + r.height() - 42 - y);
			// An existing picker viewport is reused, since reflowPickerLabels may have moved it.
			pickerViewport = completeRows("picker", pickerViewport == null ? new ListViewport(r.x() + 10, y, r.width() - 20, h, 0, h, 26) : pickerViewport, pickerRows, pickerEntries().stream().map(PickerEntry::label).toList(), pickerScroll, 16);
			pickerScroll = fullRowOffsets.getOrDefault("picker", 0);
		}
	}

	/**
	 * Registers picker boxes, buttons and labels above the footer with the picker flow, plus the
	 * picker list, then lets the flow place them. Rows are measured before, to get a viewport, and
	 * after, to follow its new position.
	 */
	private void reflowPickerLabels() {
		if (pickerMode == PickerMode.NONE) return;
		populateCompleteRows();
		ModalRect bounds = pickerRect();
		int footer = bounds.y() + bounds.height() - 34;
		pickerForms.begin("picker:" + pickerMode);
		pickerForms.region(bounds.x() + 8, bounds.y() + 6, bounds.width() - 16, Math.max(20, footer - bounds.y() - 10));
		for (int i = 0; i < fieldStyles.size(); i++) {
			FieldStyle f = fieldStyles.get(i);
			if (f.y < footer) pickerForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
		}
		for (int i = 0; i < styledButtons.size(); i++) {
			StyledButton b = styledButtons.get(i);
			Button nativeButton = nativeFormButtons.get(b);
			if (nativeButton == null || b.y >= footer) continue;
			// Find buttons stay 20 px tall; other buttons use their wrapped caption height.
			int h = EditorControlStyle.isFind(b.label) ? 20 : EditorFormStyle.height(font, b.label, b.width, EditorFormStyle.Role.ACTION);
			pickerForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> { b.y = r.y(); b.height = r.height(); EditorOwnerFormFlow.widget(nativeButton, r); });
		}
		for (int i = 0; i < labels.size(); i++) {
			TextLabel caption = labels.get(i);
			if (caption.y < footer) pickerForms.add(caption, caption.x, caption.y, Math.min(caption.width, bounds.x() + bounds.width() - caption.x - 12), 10, 10, caption.text, true, r -> { caption.y = r.y(); caption.width = r.width(); });
		}
		ListViewport original = pickerViewport;
		if (original != null) pickerForms.add("picker-list", original.x(), original.y(), original.width(), original.height(), original.height(), "", false, r -> pickerViewport = new ListViewport(original.x(), r.y(), original.width(), original.height(), original.total(), original.visible(), original.rowHeight()));
		pickerForms.finish(font);
		populateCompleteRows();
	}

	/**
	 * Registers every control of the full editor with the editor flow. The begin key combines
	 * section and tab. Regions are the navigation column plus one wide region on one-column pages
	 * or two regions on two-column pages.
	 */
	private void reflowFullForms() {
		EditorLayout l = editorLayout();
		fullForms.begin(activeSection.name() + ":" + destinationDetailTab);
		fullForms.region(l.leftX() + 8, 58, l.leftW() - 16, l.bottom() - 66);
		if (activeSection == Section.INTERACTION || activeSection == Section.PRESENTATION) {
			fullForms.region(l.middleX() + 8, l.top() + 8, l.rightX() + l.rightW() - l.middleX() - 16, l.bottom() - l.top() - 16);
		} else {
			fullForms.region(l.middleX() + 8, l.top() + 8, l.middleW() - 16, l.bottom() - l.top() - 16);
			fullForms.region(l.rightX() + 8, l.top() + 8, l.rightW() - 16, l.bottom() - l.top() - 16);
		}
		for (FieldStyle f : fieldStyles) fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
		for (MultilineFieldStyle f : multilineFieldStyles) fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); if (f.box == multilineFields.get("destination.description")) textAlignment.move("destination.description", r.x() + r.width() - EditorTextAlignmentControl.buttonWidth(), r.y() - EditorTextAlignmentControl.buttonHeight()); });
		for (StyledButton b : styledButtons) {
			Button nativeButton = nativeFormButtons.get(b);
			if (nativeButton == null) continue;
			EditorFormStyle.State state = formStyles.get(b);
			// Buttons at y 50 or below use wrapped caption heights, except find buttons; the
			// toolbar stays 20 px.
			int h = b.y >= 50 && !EditorControlStyle.isFind(b.label) ? EditorFormStyle.height(font, b.label, b.width, state == null ? EditorFormStyle.Role.ACTION : state.role()) : 20;
			fullForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> { b.x = r.x(); b.y = r.y(); b.width = r.width(); b.height = r.height(); EditorOwnerFormFlow.widget(nativeButton, r); });
		}
		for (TextLabel caption : labels) fullForms.add(caption, caption.x, caption.y, caption.width, 10, 10, caption.text, true, r -> { caption.y = r.y(); caption.width = r.width(); });
		addFormViewport("category", categoryViewport, categoryRows, v -> categoryViewport = v);
		addFormViewport("destination", destinationViewport, destinationRows, v -> destinationViewport = v);
		addFormViewport("command", commandViewport, commandRows, v -> commandViewport = v);
		addConditionFormViewport("interaction", interactionConditionViewport, ConditionScope.INTERACTION, v -> interactionConditionViewport = v);
		addConditionFormViewport("conditions", destinationConditionViewport, ConditionScope.DESTINATION, v -> destinationConditionViewport = v);
		fullForms.finish(font);
	}

	// Registers a list with the form flow; when it moves, its hit rows are shifted by the same amount.
	private void addFormViewport(String key, ListViewport viewport, List<HitRow> rows, Consumer<ListViewport> save) {
		// oldY holds the last applied y, so repeated callbacks shift rows only by the difference;
		// a move from 100 to 140 shifts rows 40, and a later move to 150 shifts them 10.
		if (viewport == null) return;
		final int[] oldY = {viewport.y()};
		fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, r -> {
			int dy = r.y() - oldY[0];
			oldY[0] = r.y();
			for (int i = 0; i < rows.size(); i++) {
				HitRow row = rows.get(i);
				rows.set(i, new HitRow(row.x(), row.y() + dy, row.width(), row.height(), row.index(), row.clipTop + dy, row.clipBottom + dy));
			}
			save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(), viewport.height(), viewport.total(), viewport.visible(), viewport.rowHeight()));
		});
	}

	/**
	 * Same as addFormViewport, but moves only the shared condition rows of its scope.
	 */
	private void addConditionFormViewport(String key, ListViewport viewport, ConditionScope scope, Consumer<ListViewport> save) {
		if (viewport == null) return;
		final int[] oldY = {viewport.y()};
		fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, r -> {
			int dy = r.y() - oldY[0];
			oldY[0] = r.y();
			for (int i = 0; i < conditionRows.size(); i++) {
				ConditionHitRow row = conditionRows.get(i);
				if (row.scope() != scope) continue;
				conditionRows.set(i, new ConditionHitRow(row.x(), row.y() + dy, row.width(), row.height(), row.scope(), row.index(), row.active(), row.clipTop + dy, row.clipBottom + dy));
			}
			save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(), viewport.height(), viewport.total(), viewport.visible(), viewport.rowHeight()));
		});
	}

	/**
	 * An empty-label button drawn as a checkbox with the given state; its message is the
	 * translated select-all text.
	 */
	private Button addSelectionCheck(int x, int y, boolean checked, Button.OnPress press) {
		Button button = addButton(x, y, 24, "", press);
		button.setMessage(DochiGameEditorText.translatable("dochi_rpg_maker.editor.dialogue.select_all"));
		formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, checked));
		return button;
	}

	/**
	 * Adds a native control plus its StyledButton. Width comes from EditorControlStyle and is at
	 * least 24. Height is 20 for the toolbar and find buttons, else the wrapped caption height.
	 * Find buttons get their description as the widget message.
	 */
	private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
		width = EditorControlStyle.actionWidth(label, width);
		int safeWidth = Math.max(24, width);
		int captionH = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
		Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH, press));
		if (EditorControlStyle.isFind(label)) button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
		styledButtons.add(new StyledButton(x, y, safeWidth, captionH, label));
		nativeFormButtons.put(styledButtons.get(styledButtons.size() - 1), button);
		EditorSoundPreviewUi.narrate(button, label);
		return button;
	}
	/**
	 * The 50 px header height is the same y threshold addButton uses for toolbar buttons.
	 */
	private static final int PAGE_HEADER_H = 50;
	private static final int EDITOR_GAP = 8;

	/**
	 * Navigation button; selecting another page syncs, switches the section and rebuilds.
	 */
	private Button addNavButton(int x, int y, int width, Section section, String label) {
		int safeWidth = Math.max(24, width);
		int captionH = y < PAGE_HEADER_H || EditorControlStyle.isFind(label)
				? 20
				: EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION);
		Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH,
				ignored -> {
					if (activeSection != section) {
						syncFields();
						activeSection = section;
						init();
					}
				}));
		styledButtons.add(new StyledButton(x, y, safeWidth, captionH, label, activeSection == section));
		nativeFormButtons.put(styledButtons.get(styledButtons.size() - 1), button);
		formStyles.put(styledButtons.get(styledButtons.size() - 1),
				new EditorFormStyle.State(EditorFormStyle.Role.PAGE, activeSection == section));
		return button;
	}

	/**
	 * Default responder marks the draft dirty on any change, except while a load is pending or for
	 * search boxes.
	 */
	private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
		return addBox(key, x, y, width, value, maxLength, ignored -> {
			if (loaded && !key.endsWith(".search")) {
				dirty = true;
			}
		});
	}

	/**
	 * Borderless box of fixed height 20 and width at least 24, registered with its backdrop; a
	 * null value shows as empty.
	 */
	private EditBox addBox(String key, int x, int y, int width, String value, int maxLength, Consumer<String> responder) {
		EditBox box = new EditorTextField(font, x, y,
				Math.max(24, width), 20, DochiGameEditorText.literal(key));
		setBoxBordered(box, false);
		setBoxMaxLength(box, Math.max(1, maxLength));
		setBoxValue(box, value);
		setBoxResponder(box, responder);
		fields.put(key, box);
		fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
		return addRenderableWidget(box);
	}

	/**
	 * Multi-line box of at least 48 by 36. Its responder marks dirty after loading, and for the
	 * description it updates the text, shifts the style ranges for the edit and recomputes the
	 * translation-key flag immediately.
	 */
	private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength) {
		MultiLineEditBox box = new EditorMultilineField(font,
				x, y, Math.max(48, width), Math.max(36, height), DochiGameEditorText.literal(key),
				DochiGameEditorText.literal(""));
		setMultilineMaxLength(box, Math.max(1, maxLength));
		setMultilineValue(box, value);
		setMultilineResponder(box, next -> {
			if (loaded) {
				dirty = true;
			}
			if ("destination.description".equals(key)) {
				JsonObject destination = selectedDestination();
				if (destination != null) {
					String before = TeleporterDocument.string(destination, "description", "");
					String after = next == null ? "" : next;
					destination.add("descriptionStyles", RichTextStyleSupport.adjustForEdit(
							TeleporterDocument.array(destination, "descriptionStyles"),
							before, after));
					destination.addProperty("description", after);
					destination.addProperty("descriptionTranslationKey",
							DochiGameEditorText.looksLikeTranslationKey(after));
				}
			}
		});
		multilineFields.put(key, box);
		multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
		return addRenderableWidget(box);
	}

	private String multilineValue(String key) {
		MultiLineEditBox box = multilineFields.get(key);
		return box == null ? "" : box.getValue();
	}

	private static void setMultilineMaxLength(MultiLineEditBox box, int length) {
		box.setCharacterLimit(length);
	}

	private static void setMultilineValue(MultiLineEditBox box, String value) {
		box.setValue(value == null ? "" : value);
	}

	private static void setMultilineResponder(MultiLineEditBox box, Consumer<String> responder) {
		box.setValueListener(responder);
	}

	/**
	 * Adds one wrapping label and returns its line count at 12 px per line, at least 1; a 27 px
	 * height gives 3.
	 */
	private int addWrappedLabels(int x, int y, int width, String value, int color) {
		String full = value == null ? "" : value;
		labels.add(new TextLabel(x, y, full, color, Math.max(12, width)));
		return Math.max(1, (EditorLabelUi.height(font,
				DochiGameEditorText.literal(full), Math.max(12, width)) + 11) / 12);
	}

	/**
	 * Iterates over a copy because removeWidget changes the child list.
	 */
	private void clearTeleporterWidgets() {
		for (GuiEventListener child : List.copyOf(super.children())) {
			removeWidget(child);
		}
	}

	/** 두 폼 흐름이 모두 허용하는 첫 자식에게 클릭을 전달하고 포커스를 준다. */
	private boolean dispatchChildren(double mouseX, double mouseY, int button) {
		// Iterates over a copy because a widget's click handler may call init and replace the
		// children.
		for (GuiEventListener listener : List.copyOf(children())) {
			if (fullForms.allows(listener, mouseX, mouseY)
					&& pickerForms.allows(listener, mouseX, mouseY)
					&& invokeMouseClicked(listener, mouseX, mouseY, button)) {
				invokeFocus(listener);
				return true;
			}
		}
		return false;
	}

	/** 설명 입력 안을 누르면 커서를 그 위치로 옮기고 드래그 선택을 시작한다. */
	private boolean beginDescriptionSelectionDrag(double mouseX, double mouseY) {
		// Only on the INFO tab of the destinations page and while the style menu is closed.
		if (activeSection != Section.DESTINATIONS || destinationDetailTab != DestinationDetailTab.INFO
				|| textStyleRect != null) {
			return false;
		}
		MultiLineEditBox box = multilineFields.get("destination.description");
		if (box == null || !inside(mouseX, mouseY, widgetX(box, 0), widgetY(box, 0),
				widgetWidth(box, 120), widgetHeight(box, 48))) {
			return false;
		}
		// The box sees the click, then the cursor is placed from the pointer and focus is forced,
		// so a drag can extend the selection.
		boolean handled = invokeMouseClicked(box, mouseX, mouseY, 0);
		placeMultilineCursorAt(box, mouseX, mouseY);
		invokeFocus(box);
		setWidgetFocused(box, true);
		draggingDescriptionSelection = true;
		return handled || isFocusedWidget(box);
	}

	/** 줄바꿈된 줄 정보로 마우스 위치를 여러 줄 입력의 커서 위치로 바꾼다. */
	private boolean placeMultilineCursorAt(MultiLineEditBox box, double mouseX, double mouseY) {
		MultilineTextField textField = multilineTextField(box);
		Iterable<?> lines = multilineTextLines(textField);
		String value = multilineTextValue(textField);
		if (textField == null || lines == null) {
			return false;
		}
		int textX = widgetX(box, 0) + 5;
		int textY = widgetY(box, 0) + 6;
		int scroll = (int) Math.round(multilineScrollAmount(box));
		int targetLine = Math.max(0, (int) Math.floor((mouseY - textY + scroll) / 9.0d));
		int lineIndex = 0;
		int lastEnd = 0;
		for (Object line : lines) {
			int begin = clamp(stringViewBegin(line), 0, value.length());
			int end = clamp(stringViewEnd(line), begin, value.length());
			lastEnd = end;
			if (lineIndex == targetLine) {
				return setMultilineCursor(textField,
						cursorIndexForLine(value, begin, end, textX, mouseX), box);
			}
			lineIndex++;
		}
		// Past the last line the cursor goes to the end of the text, above the first line to 0.
		return setMultilineCursor(textField, targetLine <= 0 ? 0 : Math.max(lastEnd, value.length()), box);
	}

	/**
	 * Returns the index of the first character whose midpoint is right of the pointer. With 6 px
	 * characters, a pointer 8 px in falls before the midpoint 9 of the second character, so the
	 * cursor goes after the first.
	 */
	private int cursorIndexForLine(String value, int begin, int end, int textX, double mouseX) {
		if (mouseX <= textX || begin >= end) {
			return begin;
		}
		int previousWidth = 0;
		for (int index = begin; index < end; index++) {
			int nextWidth = font.width(value.substring(begin, index + 1));
			if (mouseX < textX + (previousWidth + nextWidth) / 2.0d) {
				return index;
			}
			previousWidth = nextWidth;
		}
		return end;
	}

	/**
	 * Turns off selecting so the seek moves the cursor without extending a selection; the position
	 * is clamped to the text.
	 */
	private static boolean setMultilineCursor(MultilineTextField textField, int cursor, MultiLineEditBox box) {
		if (textField == null) {
			return false;
		}
		int safeCursor = clamp(cursor, 0, textField.value().length());
		textField.setSelecting(false);
		textField.seekCursor(Whence.ABSOLUTE, safeCursor);
		box.setFocused(true);
		return true;
	}

	private void setWidgetFocused(Object widget, boolean focused) {
		if (widget instanceof GuiEventListener listener) {
			listener.setFocused(focused);
		}
	}

	/**
	 * Fixed 184 px navigation column, a middle column of 236..280 px from two fifths of the main
	 * width, and the rest on the right. A 960 px editor gives middle 204..484 and right 492..948.
	 */
	private EditorLayout editorLayout() {
		int margin = 12;
		int gap = EDITOR_GAP;
		int top = 110;
		int bottom = editorHeight() - margin;
		int leftW = 184;
		int leftX = margin;
		int middleX = leftX + leftW + gap;
		int mainW = Math.max(560, editorWidth() - middleX - margin);
		int middleW = Math.min(280, Math.max(236, mainW * 2 / 5));
		int rightX = middleX + middleW + gap;
		int rightW = Math.max(280, editorWidth() - margin - rightX);
		return new EditorLayout(top, bottom, leftX, leftW, middleX, middleW, rightX, rightW);
	}

	/**
	 * Fixed 440 by 140 dialog centred in the editor.
	 */
	private ModalRect closeConfirmRect() {
		int width = 440;
		int height = 140;
		return new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
	}

	/**
	 * Sound pickers are widest and tallest, GUI and coordinate pickers wide, the rest 380 by 248,
	 * never larger than the editor minus 16. A positive anchor places the panel 24 px below it,
	 * clamped on screen; a 960 px editor gives a sound picker 480 wide.
	 */
	private ModalRect pickerRect() {
		boolean sound = pickerMode == PickerMode.SOUND;
		boolean wide = sound || pickerMode == PickerMode.GUI || pickerMode == PickerMode.IMPORT_COORDINATE;
		int width = sound
				? Math.min(580, Math.max(460, editorWidth() / 2))
				: wide ? Math.min(540, Math.max(360, editorWidth() / 2)) : 380;
		width = Math.min(width, editorWidth() - 16);
		int height = sound ? 328 : wide ? 300 : 248;
		height = Math.min(height, editorHeight() - 16);
		int preferredX = pickerAnchorX > 0 ? pickerAnchorX : (editorWidth() - width) / 2;
		int preferredY = pickerAnchorY > 0 ? pickerAnchorY + 24 : (editorHeight() - height) / 2;
		int x = clamp(preferredX, 8, Math.max(8, editorWidth() - width - 8));
		int y = clamp(preferredY, 50, Math.max(50, editorHeight() - height - 8));
		return new ModalRect(x, y, width, height);
	}

	/**
	 * Keeps object destinations whose lowercased name or description contains the trimmed
	 * lowercased search; a blank search keeps all.
	 */
	private List<JsonObject> filteredDestinations() {
		String needle = destinationSearch == null ? "" : destinationSearch.trim().toLowerCase(Locale.ROOT);
		List<JsonObject> result = new ArrayList<>();
		for (JsonElement element : draft.destinations()) {
			if (element == null || !element.isJsonObject()) {
				continue;
			}
			JsonObject destination = element.getAsJsonObject();
			String name = TeleporterDocument.string(destination, "name", "").toLowerCase(Locale.ROOT);
			String description = TeleporterDocument.string(destination, "description", "").toLowerCase(Locale.ROOT);
			if (!needle.isBlank() && !name.contains(needle) && !description.contains(needle)) {
				continue;
			}
			result.add(destination);
		}
		return result;
	}

	/**
	 * Keeps object categories whose lowercased id or name contains the search.
	 */
	private List<JsonObject> filteredCategories() {
		String needle = categorySearch == null ? "" : categorySearch.trim().toLowerCase(Locale.ROOT);
		List<JsonObject> result = new ArrayList<>();
		for (JsonElement element : draft.categories()) {
			if (element == null || !element.isJsonObject()) {
				continue;
			}
			JsonObject category = element.getAsJsonObject();
			String id = TeleporterDocument.string(category, "id", "").toLowerCase(Locale.ROOT);
			String name = TeleporterDocument.string(category, "name", id).toLowerCase(Locale.ROOT);
			if (!needle.isBlank() && !id.contains(needle) && !name.contains(needle)) {
				continue;
			}
			result.add(category);
		}
		return result;
	}

	/**
	 * Starts a scrollbar drag on the file list, picker list, or the editor lists depending on the
	 * open layer. Pressing the thumb keeps the grab offset; pressing the track centres the thumb
	 * under the pointer and jumps at once.
	 */
	private boolean beginScrollbarDrag(double mouseX, double mouseY) {
		List<ScrollTarget> targets = flyoutMode != FlyoutMode.NONE
				? List.of(ScrollTarget.FILE)
				: pickerMode != PickerMode.NONE
				? List.of(ScrollTarget.PICKER)
				: List.of(ScrollTarget.CATEGORY, ScrollTarget.DESTINATION,
				ScrollTarget.INTERACTION_CONDITIONS, ScrollTarget.DESTINATION_CONDITIONS,
				ScrollTarget.COMMANDS);
		for (ScrollTarget target : targets) {
			ListViewport viewport = viewportForScroll(target);
			if (viewport == null) {
				continue;
			}
			ListScrollbar bar = viewport.scrollbar(scrollForTarget(target));
			if (!bar.contains(mouseX, mouseY)) {
				continue;
			}
			scrollbarDragging = target;
			scrollbarGrabOffsetY = bar.thumbContains(mouseY)
					? bar.grabOffset(mouseY) : bar.thumbHeight() / 2;
			updateScrollbarFromMouse(mouseY);
			return true;
		}
		return false;
	}

	/**
	 * Moves the dragged list to match the pointer and measures rows again.
	 */
	private void updateScrollbarFromMouse(double mouseY) {
		ListViewport viewport = viewportForScroll(scrollbarDragging);
		if (viewport == null) {
			return;
		}
		int next = viewport.scrollFromMouse(mouseY, scrollbarGrabOffsetY);
		setScrollForTarget(scrollbarDragging, next);
		populateCompleteRows();
	}

	private ListViewport viewportForScroll(ScrollTarget target) {
		return switch (target) {
			case NONE -> null;
			case CATEGORY -> categoryViewport;
			case DESTINATION -> destinationViewport;
			case INTERACTION_CONDITIONS -> interactionConditionViewport;
			case DESTINATION_CONDITIONS -> destinationConditionViewport;
			case COMMANDS -> commandViewport;
			case FILE -> fileViewport;
			case PICKER -> pickerViewport;
		};
	}

	private int scrollForTarget(ScrollTarget target) {
		return switch (target) {
			case NONE -> 0;
			case CATEGORY -> categoryScroll;
			case DESTINATION -> destinationScroll;
			case INTERACTION_CONDITIONS -> interactionConditionScroll;
			case DESTINATION_CONDITIONS -> destinationConditionScroll;
			case COMMANDS -> commandScroll;
			case FILE -> fileScroll;
			case PICKER -> pickerScroll;
		};
	}

	/**
	 * Negative values become 0; NONE changes nothing.
	 */
	private void setScrollForTarget(ScrollTarget target, int value) {
		int safe = Math.max(0, value);
		switch (target) {
			case CATEGORY -> categoryScroll = safe;
			case DESTINATION -> destinationScroll = safe;
			case INTERACTION_CONDITIONS -> interactionConditionScroll = safe;
			case DESTINATION_CONDITIONS -> destinationConditionScroll = safe;
			case COMMANDS -> commandScroll = safe;
			case FILE -> fileScroll = safe;
			case PICKER -> pickerScroll = safe;
			default -> {
			}
		}
	}

	/**
	 * The drop index starts at the pressed row, so releasing without moving leaves the order
	 * unchanged.
	 */
	private void beginListDrag(DragTarget target, String entryId, int conditionIndex,
							   double mouseX, double mouseY, int sourceIndex) {
		dragTarget = target == null ? DragTarget.NONE : target;
		draggedEntryId = entryId == null ? "" : entryId;
		draggedConditionIndex = conditionIndex;
		dragDropIndex = Math.max(0, sourceIndex);
		dragStartX = mouseX;
		dragStartY = mouseY;
		dragMoved = false;
		lastDragAutoScrollMs = 0L;
	}

	/**
	 * Auto-scrolls, then finds the row under the pointer: above its midpoint inserts before, below
	 * inserts after, and outside the rows inserts at 0 or at the end. A row 56..82 at scroll 0
	 * gives 2 at offset 60 and 3 at offset 70.
	 */
	private void updateListDrag(double mouseX, double mouseY) {
		ListViewport viewport = viewportForDrag(dragTarget);
		if (viewport == null) {
			return;
		}
		autoScrollListDrag(viewport, mouseY);
		viewport = viewportForDrag(dragTarget);
		if (viewport == null) {
			return;
		}
		int scroll = scrollForDrag(dragTarget);
		int total = totalForDrag(dragTarget);
		LabelFlowLayout.Rows metrics = fullRowMetrics.get(fullDragKey(dragTarget));
		int row = metrics == null ? -1 : metrics.at(mouseY - viewport.y() + scroll);
		int target = row < 0 ? mouseY < viewport.y() ? 0 : total : row;
		if (row >= 0) {
			double rowMiddle = viewport.y() + metrics.top(row) - scroll
					+ metrics.height(row) / 2.0d;
			if (mouseY >= rowMiddle) {
				target++;
			}
		}
		dragDropIndex = clamp(target, 0, total);
	}

	/**
	 * Edge zones are a fifth of the viewport height, 10..20 px; inside one the list moves 24 px,
	 * at most once per 120 ms.
	 */
	private void autoScrollListDrag(ListViewport viewport, double mouseY) {
		long now = System.currentTimeMillis();
		int edge = Math.min(20, Math.max(10, viewport.height() / 5));
		int scroll = scrollForDrag(dragTarget);
		int next = scroll;
		if (mouseY < viewport.y() + edge) {
			next -= 24;
		} else if (mouseY >= viewport.y() + viewport.height() - edge) {
			next += 24;
		}
		next = clamp(next, 0, viewport.maxScroll());
		if (next != scroll && now - lastDragAutoScrollMs >= 120L) {
			setScrollForDrag(dragTarget, next);
			lastDragAutoScrollMs = now;
			populateCompleteRows();
		}
	}

    /**
     * Applies a moved drag to the draft, clears drag state, marks dirty when the order changed and
     * rebuilds.
     */
    private void finishListDrag() {
        DragTarget target = dragTarget;
        boolean changed = false;
        if (dragMoved && dragDropIndex >= 0) {
            changed = switch (target) {
                case NONE -> false;
                case CATEGORY -> moveFilteredEntry("categories", draggedEntryId, filteredCategories(), dragDropIndex);
                case DESTINATION -> moveFilteredEntry("destinations", draggedEntryId, filteredDestinations(), dragDropIndex);
                case INTERACTION_CONDITION -> moveCondition(ConditionScope.INTERACTION, draggedConditionIndex,
                        dragDropIndex);
                case DESTINATION_CONDITION -> moveCondition(ConditionScope.DESTINATION, draggedConditionIndex,
                        dragDropIndex);
            };
        }
        // Drag state is reset before init runs, so the rebuild never sees a half-finished
        // drag. init runs even when nothing moved.
        cancelListDrag();
        // Only a real change marks the draft dirty and sets the status.
        if (changed) {
            dirty = true;
            status = tr("dochi.teleporter_editor.status.order_changed");
        }
        init();
    }

    private void cancelListDrag() {
        dragTarget = DragTarget.NONE;
        draggedEntryId = "";
        draggedConditionIndex = -1;
        dragDropIndex = -1;
        dragMoved = false;
    }

    /**
     * The insertion index counts visible rows including the dragged one, and is mapped onto the
     * full array so entries hidden by the search keep their places. With [A,B,h,C] showing A, B,
     * C, dropping A after C gives [B,h,C,A].
     */
    private boolean moveFilteredEntry(String key, String sourceId, List<JsonObject> filtered, int insertionIndex) {
        JsonArray source = TeleporterDocument.array(draft.root(), key);
        int sourceRaw = rawIndexById(source, sourceId);
        int sourceVisible = visibleIndexById(filtered, sourceId);
        if (sourceRaw < 0 || sourceVisible < 0) {
            return false;
        }

        List<JsonElement> raw = new ArrayList<>();
        source.forEach(raw::add);
        JsonElement moved = raw.remove(sourceRaw);
        List<String> remainingIds = new ArrayList<>();
        for (JsonObject entry : filtered) {
            String id = TeleporterDocument.string(entry, "id", "");
            if (!sourceId.equals(id)) {
                remainingIds.add(id);
            }
        }

        // Removing the source shifts later insertion points down by one.
        int adjusted = insertionIndex - (sourceVisible < insertionIndex ? 1 : 0);
        adjusted = clamp(adjusted, 0, remainingIds.size());
        int rawInsertion;
        if (remainingIds.isEmpty()) {
            rawInsertion = clamp(sourceRaw, 0, raw.size());
        } else if (adjusted >= remainingIds.size()) {
            rawInsertion = rawIndexById(raw, remainingIds.get(remainingIds.size() - 1)) + 1;
        } else {
            rawInsertion = rawIndexById(raw, remainingIds.get(adjusted));
        }
        rawInsertion = clamp(rawInsertion, 0, raw.size());
        // Same position, e.g. dropping a row just under itself, reports no change.
        if (sourceRaw == rawInsertion) {
            return false;
        }
        raw.add(rawInsertion, moved);
        JsonArray reordered = new JsonArray();
        raw.forEach(reordered::add);
        draft.root().add(key, reordered);
        return true;
    }

    /**
     * Moves a condition within its group; 4 conditions with 0 dropped at insertion 3 put it at
     * index 2, which becomes selected.
     */
    private boolean moveCondition(ConditionScope scope, int sourceIndex, int insertionIndex) {
        JsonObject group = conditionGroup(scope);
        JsonArray conditions = TeleporterDocument.array(group, "conditions");
        if (sourceIndex < 0 || sourceIndex >= conditions.size()) {
            return false;
        }
        List<JsonElement> values = new ArrayList<>();
        conditions.forEach(values::add);
        JsonElement moved = values.remove(sourceIndex);
        int target = clamp(insertionIndex - (sourceIndex < insertionIndex ? 1 : 0), 0, values.size());
        if (target == sourceIndex) {
            return false;
        }
        values.add(target, moved);
        JsonArray reordered = new JsonArray();
        values.forEach(reordered::add);
        group.add("conditions", reordered);
        setConditionIndex(scope, target);
        // Scrolls so that one row above the moved condition stays in view, using the row offsets
        // measured for this list.
        LabelFlowLayout.Rows rows = fullRowMetrics.get(scope == ConditionScope.INTERACTION ? "interaction" : "conditions");
        // Scroll puts the row above the moved one at the top, using this list's measured row
        // offsets.
        setConditionScroll(scope, rows == null ? 0 : rows.top(clamp(target - 1, 0, Math.max(0, rows.size() - 1))));
        return true;
    }

    /**
     * Index of the object entry with the given id, or -1.
     */
    private static int rawIndexById(JsonArray values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            JsonElement element = values.get(index);
            if (element != null && element.isJsonObject()
                    && id.equals(TeleporterDocument.string(element.getAsJsonObject(), "id", ""))) {
                return index;
            }
        }
        return -1;
    }

    private static int rawIndexById(List<JsonElement> values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            JsonElement element = values.get(index);
            if (element != null && element.isJsonObject()
                    && id.equals(TeleporterDocument.string(element.getAsJsonObject(), "id", ""))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Index of the id in the filtered list, or -1 when the entry is hidden.
     */
    private static int visibleIndexById(List<JsonObject> values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            if (id.equals(TeleporterDocument.string(values.get(index), "id", ""))) {
                return index;
            }
        }
        return -1;
    }

    private ListViewport viewportForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> null;
            case CATEGORY -> categoryViewport;
            case DESTINATION -> destinationViewport;
            case INTERACTION_CONDITION -> interactionConditionViewport;
            case DESTINATION_CONDITION -> destinationConditionViewport;
        };
    }

    private int scrollForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> categoryScroll;
            case DESTINATION -> destinationScroll;
            case INTERACTION_CONDITION -> interactionConditionScroll;
            case DESTINATION_CONDITION -> destinationConditionScroll;
        };
    }

    private void setScrollForDrag(DragTarget target, int value) {
        switch (target) {
            case CATEGORY -> categoryScroll = value;
            case DESTINATION -> destinationScroll = value;
            case INTERACTION_CONDITION -> interactionConditionScroll = value;
            case DESTINATION_CONDITION -> destinationConditionScroll = value;
            case NONE -> {
            }
        }
    }

    /**
     * Number of visible rows, the upper bound for the drop index.
     */
    private int totalForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> filteredCategories().size();
            case DESTINATION -> filteredDestinations().size();
            case INTERACTION_CONDITION -> new DialogueConditionGroupEditorModel(
                    conditionGroup(ConditionScope.INTERACTION)).size();
            case DESTINATION_CONDITION -> new DialogueConditionGroupEditorModel(
                    conditionGroup(ConditionScope.DESTINATION)).size();
        };
    }

    /**
     * Looks the selected id up in the current draft each time, so it stays valid after a re-parse.
     */
    private JsonObject selectedDestination() {
        return draft.destination(selectedDestination);
    }

    /**
     * Null for a blank selection or an id with no category.
     */
    private JsonObject selectedCategoryObject() {
        if (selectedCategory == null || selectedCategory.isBlank()) {
            return null;
        }
        for (JsonElement element : draft.categories()) {
            if (element != null && element.isJsonObject()) {
                JsonObject category = element.getAsJsonObject();
                if (selectedCategory.equals(TeleporterDocument.string(category, "id", ""))) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the current destination while it is visible under the search, else selects the first
     * visible one, or none.
     */
    private void ensureSelection() {
        if (selectedDestination() != null && filteredDestinations().contains(selectedDestination())) {
            return;
        }
        List<JsonObject> filtered = filteredDestinations();
        selectedDestination = filtered.isEmpty() ? "" : TeleporterDocument.string(filtered.get(0), "id", "");
    }

    private void ensureCategorySelection() {
        JsonObject selected = selectedCategoryObject();
        List<JsonObject> filtered = filteredCategories();
        if (selected != null && filtered.contains(selected)) {
            return;
        }
        selectedCategory = filtered.isEmpty() ? "" : TeleporterDocument.string(filtered.get(0), "id", "");
    }

    /**
     * Files whose lowercased name contains the search.
     */
    private List<String> filteredFiles() {
        String needle = fileSearch == null ? "" : fileSearch.trim().toLowerCase(Locale.ROOT);
        return setFiles.stream()
                .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Entries for the open picker; the category picker starts with uncategorized and the sound
     * picker with "none". A search filters every entry by label, including those two.
     */
    private List<PickerEntry> pickerEntries() {
        String needle = pickerSearch == null ? "" : pickerSearch.trim().toLowerCase(Locale.ROOT);
        List<PickerEntry> result = new ArrayList<>();
        switch (pickerMode) {
            case GUI -> guiFiles.forEach(path -> result.add(new PickerEntry(path, path)));
            case GLOBAL_LOCK -> addLockEntries(result, false);
            case DESTINATION_LOCK -> addLockEntries(result, true);
            case DESTINATION_CATEGORY -> {
                result.add(new PickerEntry("", tr("dochi.teleporter_editor.category_uncategorized")));
                for (JsonElement element : draft.categories()) {
                    if (element != null && element.isJsonObject()) {
                        JsonObject category = element.getAsJsonObject();
                        result.add(new PickerEntry(TeleporterDocument.string(category, "id", ""),
                                TeleporterDocument.string(category, "name", "Category")));
                    }
                }
            }
            case COMMAND_TIMING -> {
                for (TeleporterCommandTiming timing : TeleporterCommandTiming.values()) {
                    result.add(new PickerEntry(timing.id(), tr(timing.translationKey())));
                }
            }
            case SOUND -> {
                result.add(new PickerEntry("", tr("dochi.teleporter_editor.sound.none")));
                List<String> sounds = new ArrayList<>();
                for (String id : soundIds()) {
                    int separator = id.indexOf(':');
                    // Ids without a colon count as the minecraft namespace.
                    String namespace = separator > 0 ? id.substring(0, separator) : "minecraft";
                    if (pickerNamespaces.isEmpty() || pickerNamespaces.contains(namespace)) {
                        sounds.add(id);
                    }
                }
                sounds.sort(String.CASE_INSENSITIVE_ORDER);
                sounds.forEach(id -> result.add(new PickerEntry(id, id)));
            }
            case IMPORT_COORDINATE -> {
                if (pendingCoordinateImport != null) {
                    for (JsonElement element : pendingCoordinateImport.destinations()) {
                        if (element != null && element.isJsonObject()) {
                            JsonObject destination = element.getAsJsonObject();
                            result.add(new PickerEntry(TeleporterDocument.string(destination, "id", ""),
                                    TeleporterDocument.string(destination, "name", "Destination")));
                        }
                    }
                }
            }
            default -> {
            }
        }
        if (needle.isBlank()) {
            return result;
        }
        return result.stream()
                .filter(entry -> entry.label().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Destination pickers also offer "inherit", which the set-level picker lacks.
     */
    private void addLockEntries(List<PickerEntry> entries, boolean includeInherit) {
        if (includeInherit) {
            entries.add(new PickerEntry("inherit", tr("dochi.teleporter_editor.lock.inherit")));
        }
        entries.add(new PickerEntry("visible", tr("dochi.teleporter_editor.lock.visible")));
        entries.add(new PickerEntry("dimmed", tr("dochi.teleporter_editor.lock.dimmed")));
        entries.add(new PickerEntry("hidden", tr("dochi.teleporter_editor.lock.hidden")));
        entries.add(new PickerEntry("unknown", tr("dochi.teleporter_editor.lock.unknown")));
        entries.add(new PickerEntry("custom", tr("dochi.teleporter_editor.lock.custom")));
    }

    private String pickerTitle() {
        return tr(switch (pickerMode) {
            case NONE -> "screen.dochi.teleporter_editor.title";
            case GUI -> "dochi.teleporter_editor.picker.gui";
            case GLOBAL_LOCK, DESTINATION_LOCK -> "dochi.teleporter_editor.picker.lock";
            case DESTINATION_CATEGORY -> "dochi.teleporter_editor.picker.category";
            case COMMAND_TIMING -> "dochi.teleporter_editor.command.section";
            case SOUND -> "dochi.teleporter_editor.picker.sound";
            case IMPORT_COORDINATE -> "dochi.teleporter_editor.picker.coordinate_source";
        });
    }

    /**
     * Namespace filter with checkboxes. "All" clears the set; any other entry toggles, so several
     * namespaces can be combined. Each change resets scroll and rebuilds.
     */
    private void openSoundFilter(Button anchor) {
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        options.add(new EditorInlineDropdown.Option("", tr("dochi.teleporter_editor.sound.filter_all")));
        soundIds().stream()
                .map(id -> id.substring(0, id.indexOf(':')))
                .distinct()
                .sorted()
                .forEach(id -> options.add(new EditorInlineDropdown.Option(id, id)));
        EditorDropdownLayer.openChecks(this, font, anchor, options,
                id -> id.isEmpty() ? pickerNamespaces.isEmpty() : pickerNamespaces.contains(id),
                editorWidth(), editorHeight(), renderScale(), id -> {
                    if (id.isEmpty()) {
                        pickerNamespaces.clear();
                    } else if (!pickerNamespaces.add(id)) {
                        pickerNamespaces.remove(id);
                    }
                    pickerScroll = 0;
                    init();
                });
    }

    /**
     * Collects registered sound event ids and the sound manager's available sounds, in insertion
     * order, and caches them read-only until openPicker clears the cache.
     */
    private Set<String> soundIds() {
        if (cachedSoundIds != null) {
            return cachedSoundIds;
        }
        Set<String> ids = new LinkedHashSet<>();
        BuiltInRegistries.SOUND_EVENT.keySet().stream()
                .filter(Objects::nonNull)
                .map(ResourceLocation::toString)
                .forEach(ids::add);
        // A sound manager failure leaves the registry ids only.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
            if (manager != null) {
                for (ResourceLocation id : manager.getAvailableSounds()) {
                    if (id != null) {
                        ids.add(id.toString());
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        cachedSoundIds = Collections.unmodifiableSet(ids);
        return cachedSoundIds;
    }

    private void previewPickerSound() {
        previewSound(new TeleporterSound(pickerSelection, pickerSoundVolume, pickerSoundPitch));
    }

    private void previewStoredSound(SoundSlot slot) {
        previewSound(TeleporterSound.from(TeleporterDocument.object(draft.root(), "transition"), slot.jsonKey()));
    }

    /**
     * Stops any earlier preview first; a blank id plays nothing and playback failures are ignored.
     */
    private void previewSound(TeleporterSound sound) {
        stopSoundPreview();
        if (sound == null || sound.id().isBlank()) {
            return;
        }
        try {
            SoundInstance instance = TeleporterSoundPlayback.play(sound.id(), sound.volume(), sound.pitch());
            if (instance != null) {
                activeSoundPreviews.add(instance);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Stops every tracked preview, ignoring failures, and forgets them.
     */
    private void stopSoundPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
        if (manager != null) {
            for (SoundInstance instance : new ArrayList<>(activeSoundPreviews)) {
                try {
                    manager.stop(instance);
                } catch (LinkageError | RuntimeException ignored) {
                }
            }
        }
        activeSoundPreviews.clear();
    }

    /**
     * Item icons show the item id, images the file name after the last slash or backslash, e.g.
     * "textures/gui/icon.png" gives "icon.png".
     */
    private String mediaSummary(TeleporterMedia media) {
        if (media != null && "item".equals(media.mode()) && !media.itemId().isBlank()) {
            return tr("dochi.teleporter_editor.media.item", media.itemId());
        }
        if (media != null && !media.image().isBlank()) {
            String path = media.image();
            int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            return tr("dochi.teleporter_editor.media.image", slash >= 0 ? path.substring(slash + 1) : path);
        }
        return tr("dochi.teleporter_editor.media.none");
    }

    /**
     * Positions of checked conditions in a group, used to restore checks after a copy or re-parse.
     */
    private List<Integer> checkedConditionIndices(JsonObject group) {
        List<Integer> indices = new ArrayList<>();
        JsonArray values = TeleporterDocument.array(group, "conditions");
        for (int i = 0; i < values.size(); i++) {
            if (checkedConditions.contains(values.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Checks the elements at the given positions; positions past the end are skipped.
     */
    private void restoreConditionChecks(JsonObject group, List<Integer> indices) {
        JsonArray values = TeleporterDocument.array(group, "conditions");
        for (int i : indices) {
            if (i < values.size()) {
                checkedConditions.add(values.get(i));
            }
        }
    }

    private JsonArray conditionValues(ConditionScope scope) {
        return TeleporterDocument.array(conditionGroup(scope), "conditions");
    }

    /**
     * Removes checked conditions and keeps the selection on the same element when it survives,
     * else clamps the old index to the new size.
     */
    private void removeCheckedConditions(ConditionScope scope) {
        syncFields();
        JsonArray values = conditionValues(scope);
        JsonElement selected = values.isEmpty() ? null
                : values.get(Math.min(conditionIndex(scope), values.size() - 1));
        for (int i = values.size() - 1; i >= 0; i--) {
            if (checkedConditions.remove(values.get(i))) {
                values.remove(i);
            }
        }
        int next = Math.min(conditionIndex(scope), Math.max(0, values.size() - 1));
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == selected) {
                next = i;
            }
        }
        setConditionIndex(scope, next);
        dirty = true;
        init();
    }

    private void drawConditionBoundary(GuiGraphics graphics, ListViewport viewport, String owner) {
        if (viewport == null) {
            return;
        }
        boolean clip = fullForms.clip(graphics, owner);
        try {
            DrmUiSkinRenderer.drawClientVerticalDivider(
                    graphics,
                    viewport.x() + viewport.width() + 8,
                    viewport.y() - 24,
                    viewport.height() + 24,
                    0xFF556172);
        } finally {
            fullForms.unclip(graphics, clip);
        }
    }

	/**
	 * Creates the frozen copy when a modal layer opens and drops it when none is open. The copy
	 * gets a copy of the draft and the page, selection, scroll, checks and flow scroll; its modal
	 * flags stay false, so its init builds the plain editor. Checks held by identity are mapped by
	 * index.
	 */
	private void prepareModalBackground() {
		boolean modal = this.flyoutMode != FlyoutMode.NONE || this.pickerMode != PickerMode.NONE
				|| this.saveAsOpen || this.closeConfirmOpen;
		if (!modal) {
			this.modalBackground = null;
			return;
		}
		if (this.modalBackground != null) {
			return;
		}
		TeleporterEditorScreen background = new TeleporterEditorScreen(this.entityId, this.editorDocument, "create_new");
		background.initialized = true;
		background.draft = this.draft.copy();
		background.loaded = this.loaded;
		background.dirty = this.dirty;
		background.currentPath = this.currentPath;
		background.status = this.status;
		background.failedStatus = this.failedStatus;
		background.activeSection = this.activeSection;
		background.destinationDetailTab = this.destinationDetailTab;
		background.selectedCategory = this.selectedCategory;
		background.selectedDestination = this.selectedDestination;
		background.categorySearch = this.categorySearch;
		background.destinationSearch = this.destinationSearch;
		background.categoryScroll = this.categoryScroll;
		background.destinationScroll = this.destinationScroll;
		background.interactionConditionIndex = this.interactionConditionIndex;
		background.destinationConditionIndex = this.destinationConditionIndex;
		background.interactionConditionScroll = this.interactionConditionScroll;
		background.destinationConditionScroll = this.destinationConditionScroll;
		background.selectedCommandIndex = this.selectedCommandIndex;
		background.commandScroll = this.commandScroll;
		background.checkedDestinations.addAll(this.checkedDestinations);
		background.checkedCategories.addAll(this.checkedCategories);
		background.fullForms.copyScrollFrom(this.fullForms);
		for (ConditionScope scope : ConditionScope.values()) {
			// Condition checks are mapped by index into the copy's own groups.
			background.restoreConditionChecks(background.conditionGroup(scope), checkedConditionIndices(conditionGroup(scope)));
		}

		JsonObject current = this.selectedDestination();
		JsonObject copy = background.selectedDestination();
		if (current != null && copy != null) {
			JsonArray before = TeleporterDocument.commands(current);
			JsonArray after = TeleporterDocument.commands(copy);
			for (int index = 0; index < Math.min(before.size(), after.size()); index++) {
				if (this.checkedCommands.contains(before.get(index))) {
					background.checkedCommands.add(after.get(index));
				}
			}
		}

		// Built at the same screen size so its layout matches what the user saw.
		background.init(this.minecraft, this.width, this.height);
		this.modalBackground = background;
	}

	/**
	 * With no selected destination a fresh default group is returned that is not part of the
	 * draft.
	 */
	private JsonObject conditionGroup(ConditionScope scope) {
		if (scope == ConditionScope.INTERACTION) {
			return TeleporterDocument.object(this.draft.root(), "interactionConditions");
		}
		JsonObject destination = this.selectedDestination();
		return destination == null
				? DialogueConditionGroup.defaults()
				: TeleporterDocument.object(destination, "accessConditions");
	}

	/**
	 * Installs a normalised group, but refills the old condition objects with the new contents and
	 * keeps them in the new array, so identity-based checks survive edits. A destination scope
	 * without a selection is ignored.
	 */
	private void replaceConditionGroup(ConditionScope scope, JsonObject group) {
		JsonObject normalized = DialogueConditionGroup.normalizeCopy(group);
		JsonArray previous = this.conditionValues(scope);
		JsonArray next = normalized.getAsJsonArray("conditions");
		for (int index = 0; index < Math.min(previous.size(), next.size()); index++) {
			if (previous.get(index).isJsonObject() && next.get(index).isJsonObject()) {
				JsonObject live = previous.get(index).getAsJsonObject();
				JsonObject value = next.get(index).getAsJsonObject();
				live.entrySet().clear();
				for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
					live.add(entry.getKey(), entry.getValue());
				}
				next.set(index, live);
			}
		}
		if (scope == ConditionScope.INTERACTION) {
			this.draft.root().add("interactionConditions", normalized);
			return;
		}
		JsonObject destination = this.selectedDestination();
		if (destination != null) {
			destination.add("accessConditions", normalized);
		}
	}

	private int conditionIndex(ConditionScope scope) {
		return scope == ConditionScope.INTERACTION ? this.interactionConditionIndex : this.destinationConditionIndex;
	}

	private void setConditionIndex(ConditionScope scope, int index) {
		if (scope == ConditionScope.INTERACTION) {
			this.interactionConditionIndex = Math.max(0, index);
		} else {
			this.destinationConditionIndex = Math.max(0, index);
		}
	}

	private int conditionScroll(ConditionScope scope) {
		return scope == ConditionScope.INTERACTION ? this.interactionConditionScroll : this.destinationConditionScroll;
	}

	private void setConditionScroll(ConditionScope scope, int value) {
		if (scope == ConditionScope.INTERACTION) {
			this.interactionConditionScroll = Math.max(0, value);
		} else {
			this.destinationConditionScroll = Math.max(0, value);
		}
	}

	private void setConditionViewport(ConditionScope scope, ListViewport viewport) {
		if (scope == ConditionScope.INTERACTION) {
			this.interactionConditionViewport = viewport;
		} else {
			this.destinationConditionViewport = viewport;
		}
	}

	/**
	 * syncFields runs first so pending text edits reach the draft before the model reads it.
	 * Afterwards init runs so widgets reflect the changed group.
	 */
	private void mutateConditionGroup(ConditionScope scope, Consumer<DialogueConditionGroupEditorModel> mutation) {
		this.syncFields();
		DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(this.conditionGroup(scope));
		model.select(this.conditionIndex(scope));
		mutation.accept(model);
		// The model's index is stored before the group is replaced.
		this.setConditionIndex(scope, model.selectedIndex());
		this.replaceConditionGroup(scope, model.result());
		this.dirty = true;
		this.init();
	}

	private void selectCondition(ConditionScope scope, int index) {
		DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(this.conditionGroup(scope));
		model.select(index);
		this.setConditionIndex(scope, model.selectedIndex());
		this.init();
	}

	/**
	 * Advances the selected condition to the next type, wrapping around; an unknown type restarts
	 * from the second value. A fixed fallback list is used when the panel has none.
	 */
	private void cycleConditionType(ConditionScope scope) {
		this.mutateConditionGroup(scope, model -> {
			JsonObject condition = model.selected();
			if (condition == null) {
				return;
			}
			String[] values = DialogueConditionPanel.typeValues(true);
			if (values.length == 0) {
				values = new String[]{"tag", "item", "faction_score", "advancement"};
			}
			String current = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
			int index = 0;
			for (int candidate = 0; candidate < values.length; candidate++) {
				if (current.equals(values[candidate])) { index = candidate; break; }
			}
			model.setSelectedType(values[(index + 1) % values.length]);
		});
	}

	/**
	 * Advances the operator among those allowed for the condition, wrapping around; nothing
	 * happens without operators.
	 */
	private void cycleConditionOperator(ConditionScope scope) {
		this.mutateConditionGroup(scope, model -> {
			JsonObject condition = model.selected();
			if (condition == null) {
				return;
			}
			String[] values = DialogueConditionPanel.opsFor(condition);
			if (values.length == 0) {
				return;
			}
			String current = DialogueDocument.string(condition, "op", values[0]);
			int index = 0;
			for (int candidate = 0; candidate < values.length; candidate++) {
				if (current.equals(values[candidate])) {
					index = candidate;
					break;
				}
			}
			model.setSelectedOperator(values[(index + 1) % values.length]);
		});
	}

	/**
	 * Unlike cycleConditionValue, this does not call init, so existing widgets are not
	 * rebuilt. A null value is stored as "".
	 */
	private void updateConditionField(ConditionScope scope, String key, String value) {
		DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(this.conditionGroup(scope));
		model.select(this.conditionIndex(scope));
		JsonObject condition = model.selected();
		if (condition == null) {
			return;
		}
		condition.addProperty(key, value == null ? "" : value);
		String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", ""));
		// For the two quest types the key is also stored under "quest".
		if ("key".equals(key) && ("ftb".equals(type) || "ftb_task".equals(type))) {
			condition.addProperty("quest", value == null ? "" : value);
		}
		this.replaceConditionGroup(scope, model.result());
		this.dirty = true;
	}

	/**
	 * Writes the next value after the current one, wrapping; a current value not in the list gives
	 * the first value.
	 */
	private void cycleConditionValue(ConditionScope scope, String key, String[] values, String fallback) {
		DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(this.conditionGroup(scope));
		model.select(this.conditionIndex(scope));
		JsonObject condition = model.selected();
		if (condition == null || values == null || values.length == 0) {
			return;
		}
		String current = DialogueDocument.string(condition, key, fallback);
		int index = -1;
		for (int candidate = 0; candidate < values.length; candidate++) {
			if (values[candidate].equals(current)) { index = candidate; break; }
		}
		condition.addProperty(key, values[(index + 1 + values.length) % values.length]);
		this.replaceConditionGroup(scope, model.result());
		this.dirty = true;
		this.init();
	}

	/**
	 * First non-blank of key, tag, item, faction, advancement and quest, else blank.
	 */
	private String conditionKey(JsonObject condition) {
		for (String key : List.of("key", "tag", "item", "faction", "advancement", "quest")) {
			String value = DialogueDocument.string(condition, key, "");
			if (!value.isBlank()) {
				return value;
			}
		}
		return "";
	}

	/**
	 * Falls back to the amount property, then "0".
	 */
	private String conditionValue(JsonObject condition) {
		String value = DialogueDocument.string(condition, "value", "");
		return value.isBlank() ? DialogueDocument.string(condition, "amount", "0") : value;
	}

	private String conditionKeyLabel(String type) {
		return tr(switch (DialogueConditionPanel.normalizeType(type)) {
			case "tag" -> "dochi.teleporter_editor.conditions.key.tag";
			case "item" -> "dochi.teleporter_editor.conditions.key.item";
			case "faction_score" -> "dochi.teleporter_editor.conditions.key.faction";
			case "advancement" -> "dochi.teleporter_editor.conditions.key.advancement";
			case "ftb", "ftb_task" -> "dochi.teleporter_editor.conditions.key.quest";
			default -> "dochi.teleporter_editor.conditions.key.generic";
		});
	}

	/**
	 * Ids in draft order, including a blank id for a category without one.
	 */
	private Set<String> categoryIds() {
		Set<String> ids = new LinkedHashSet<>();
		for (JsonElement element : this.draft.categories()) {
			if (element != null && element.isJsonObject()) {
				ids.add(TeleporterDocument.string(element.getAsJsonObject(), "id", ""));
			}
		}
		return ids;
	}

	private Set<String> destinationIds() {
		Set<String> ids = new LinkedHashSet<>();
		for (JsonElement element : this.draft.destinations()) {
			if (element != null && element.isJsonObject()) {
				ids.add(TeleporterDocument.string(element.getAsJsonObject(), "id", ""));
			}
		}
		return ids;
	}

	/** カテゴリ ID → 表示名。ID が空なら未分類の表示名、定義が無ければ ID そのもの。 */
	private String categoryName(String id) {
		if (id == null || id.isBlank()) {
			return tr("dochi.teleporter_editor.category_uncategorized");
		}
		for (JsonElement element : this.draft.categories()) {
			if (element == null || !element.isJsonObject()) {
				continue;
			}
			JsonObject category = element.getAsJsonObject();
			if (id.equals(TeleporterDocument.string(category, "id", ""))) {
				return TeleporterDocument.string(category, "name", id);
			}
		}
		return id;
	}

	/**
	 * Reads lockedPresentation directly; a missing or non-object value gives "inherit".
	 */
	private String destinationLockedMode(JsonObject destination) {
		JsonElement value = destination == null ? null : destination.get("lockedPresentation");
		if (value == null || !value.isJsonObject()) {
			return "inherit";
		}
		return TeleporterDocument.string(value.getAsJsonObject(), "mode", "inherit");
	}

	/**
	 * Blank when the box was not built on this page.
	 */
	private String value(String key) {
		EditBox box = this.fields.get(key);
		return box == null ? "" : getBoxValue(box);
	}

	/**
	 * A missing client counts as GUI scale 1.
	 */
	private double renderScale() {
		Minecraft minecraft = Minecraft.getInstance();
		double guiScale = minecraft == null ? 1.0 : minecraft.getWindow().getGuiScale();
		return EditorViewport.scale(this.width, this.height, TELEPORTER_MIN_WIDTH, TELEPORTER_MIN_HEIGHT, guiScale);
	}

	private double toEditorMouse(double value) {
		return value / this.renderScale();
	}

	private int editorWidth() {
		return EditorViewport.width(this.width, this.renderScale(), TELEPORTER_MIN_WIDTH);
	}

	private int editorHeight() {
		return EditorViewport.height(this.height, this.renderScale(), TELEPORTER_MIN_HEIGHT);
	}

	private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
	}

	/**
	 * Sanitised prefix plus "_" plus 12 hex digits of a random UUID, drawn again until unused,
	 * e.g. "destination_" followed by 12 hex digits.
	 */
	private static String internalId(String prefix, Set<String> existing) {
		Set<String> safe = existing == null ? Set.of() : existing;
		String candidate;
		do {
			candidate = TeleporterDocument.identifier(prefix, "entry") + "_"
					+ UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		} while (safe.contains(candidate));
		return candidate;
	}

	/**
	 * Null is stored as blank; other values are trimmed.
	 */
	private static void setString(JsonObject object, String key, String value) {
		if (object != null) {
			object.addProperty(key, value == null ? "" : value.trim());
		}
	}

	private static int parseInt(String value, int fallback) {
		try {
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Trimmed parse; NaN and infinity count as invalid and give the fallback.
	 */
	private static double parseDouble(String value, double fallback) {
		try {
			double parsed = Double.parseDouble(value == null ? "" : value.trim());
			return Double.isFinite(parsed) ? parsed : fallback;
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static float parseFloat(String value, float fallback) {
		double parsed = parseDouble(value, fallback);
		return Double.isFinite(parsed) ? (float) parsed : fallback;
	}

	/**
	 * Whole numbers print without a fraction, so 64.0 shows "64" and 0.5 shows "0.5".
	 */
	private static String numberText(double value) {
		if (value == Math.rint(value)) {
			return Long.toString(Math.round(value));
		}
		return Double.toString(value);
	}

	/**
	 * Removes a trailing ".json" in any case, so "Alpha.JSON" gives "Alpha".
	 */
	private static String stripJson(String value) {
		String clean = value == null ? "" : value.trim();
		return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
	}

	// -2 は任意のリクエストに一致する。
	private static boolean requestMatches(long expected, long actual) {
		// An exact id match also counts.
		return expected == REQUEST_PENDING || expected == actual;
	}

	private static String safeMessage(String value) {
		return value == null || value.isBlank() ? "unknown" : value;
	}

	/**
	 * Half-open test: the right and bottom edges are outside, and a zero or negative size contains
	 * nothing.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		return width > 0 && height > 0 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	/**
	 * Returns min when min exceeds max.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static String tr(String key, Object... args) {
		return I18n.get(key, args);
	}

	private String sectionTitle() {
		return tr(switch (this.activeSection) {
			case CATEGORIES -> "dochi.teleporter_editor.nav.categories";
			case INTERACTION -> "dochi.teleporter_editor.nav.interaction";
			case DESTINATIONS -> "dochi.teleporter_editor.nav.destinations";
			case PRESENTATION -> "dochi.teleporter_editor.nav.presentation";
		});
	}

	/**
	 * Tab order is single-line boxes in build order, then multi-line boxes.
	 */
	private List<GuiEventListener> inputWidgets() {
		List<GuiEventListener> inputs = new ArrayList<>();
		inputs.addAll(this.fields.values());
		inputs.addAll(this.multilineFields.values());
		return inputs;
	}

	private GuiEventListener focusedWidget() {
		return this.getFocused();
	}

	private boolean isFocusedWidget(GuiEventListener widget) {
		return this.focusedWidget() == widget;
	}

	private static boolean invokeMouseClicked(GuiEventListener widget, double mouseX, double mouseY, int button) {
		return widget != null && widget.mouseClicked(mouseX, mouseY, button);
	}

	private static boolean invokeMouseDragged(GuiEventListener widget, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		return widget != null && widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	private static boolean invokeMouseReleased(GuiEventListener widget, double mouseX, double mouseY, int button) {
		return widget != null && widget.mouseReleased(mouseX, mouseY, button);
	}

	private static boolean invokeKeyPressed(GuiEventListener widget, int keyCode, int scanCode, int modifiers) {
		return widget != null && widget.keyPressed(keyCode, scanCode, modifiers);
	}

	private static boolean invokeCharTyped(GuiEventListener widget, char character, int modifiers) {
		return widget != null && widget.charTyped(character, modifiers);
	}

	/**
	 * Focuses through the traversal helper, then scrolls the editor flow to reveal the widget.
	 */
	private void invokeFocus(GuiEventListener widget) {
		EditorFocusTraversal.focusWidget(this, this.children(), widget);
		this.fullForms.reveal(widget);
	}

	private static void setBoxBordered(EditBox box, boolean bordered) {
		box.setBordered(bordered);
	}

	private static void setBoxMaxLength(EditBox box, int maxLength) {
		box.setMaxLength(maxLength);
	}

	private static void setBoxValue(EditBox box, String value) {
		box.setValue(value == null ? "" : value);
	}

	private static String getBoxValue(EditBox box) {
		return box == null ? "" : box.getValue();
	}

	private static void setBoxResponder(EditBox box, Consumer<String> responder) {
		box.setResponder(responder);
	}

	private static void setBoxHint(EditBox box, Component hint) {
		box.setHint(hint);
	}

    /**
     * Button drawn in the CHOICE role, never shown as selected.
     */
    private Button addChoice(
        int x,
        int y,
        int width,
        String label,
        Button.OnPress press
    ) {
        Button button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    /**
     * Button drawn in the PAGE role with the given selected state.
     */
    private Button addPage(
        int x,
        int y,
        int width,
        String label,
        boolean active,
        Button.OnPress press
    ) {
        Button button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.PAGE, active));
        return button;
    }

    /**
     * Button drawn in the SWITCH role, on when active.
     */
    private Button addToggle(
        int x,
        int y,
        int width,
        String label,
        boolean active,
        Button.OnPress press
    ) {
        Button button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, active));
        return button;
    }

    /**
     * Shows the picker entries as a dropdown at the stored anchor. The anchor control is never
     * added to the screen and only positions the list. Choosing restores the mode and applies the
     * value, which marks dirty and rebuilds; dismissing leaves pickerMode NONE.
     */
    private void openPickerDropdown() {
        PickerMode mode = pickerMode;
        List<EditorInlineDropdown.Option> options = pickerEntries().stream()
            .map(entry -> new EditorInlineDropdown.Option(entry.value(), entry.label())).toList();
        String current = pickerSelection;
        // The picker mode is cleared while the dropdown is open and restored when a value is chosen.
        pickerMode = PickerMode.NONE;
        Button anchor = new EditorOwnerFormFlow.Control(pickerAnchorX, pickerAnchorY, pickerAnchorWidth, 20, ignored -> {
        });
        EditorDropdownLayer.open(this, font, anchor, options, current, editorWidth(), editorHeight(), renderScale(), id -> {
            pickerMode = mode;
            pickerSelection = id;
            applyPickerSelection();
        });
    }

    /**
     * Dropdown for one property of the selected condition. The current value is read from the live
     * condition with the given fallback; scope and value-type labels are translated. An operator
     * goes through the model, other keys are written directly, all through mutateConditionGroup.
     */
    private void openConditionValueDropdown(Button button, ConditionScope scope, String key, String[] values, String current) {
        syncFields();
        DialogueConditionGroupEditorModel group = new DialogueConditionGroupEditorModel(conditionGroup(scope));
        group.select(conditionIndex(scope));
        current = DialogueDocument.string(group.selected(), key, current);
        List<EditorInlineDropdown.Option> options = Arrays.stream(values)
            .map(value -> new EditorInlineDropdown.Option(value, "scope".equals(key)
                ? tr("screen.dochi.condition.scope." + value)
                : "valueType".equals(key) ? tr("screen.dochi.condition.value_type." + value) : value)).toList();
        EditorDropdownLayer.open(this, font, button, options, current, editorWidth(), editorHeight(), renderScale(),
            id -> mutateConditionGroup(scope, next -> {
                if ("op".equals(key)) {
                    next.setSelectedOperator(id);
                } else {
                    next.selected().addProperty(key, id);
                }
            }));
    }

    /**
     * Closes this screen's dropdown before the screen is removed.
     */
    @Override
    public void removed() {
        EditorDropdownLayer.close(this);
        super.removed();
    }

    /**
     * Clickable row. Clip bounds reject points inside the row rectangle but outside the list
     * viewport; the five-argument constructor leaves them unbounded.
     */
    @Environment(EnvType.CLIENT)
    private static final class HitRow {
        int x;
        int y;
        int width;
        int height;
        int index;
        int clipTop;
        int clipBottom;

        private HitRow(int x, int y, int width, int height, int index) {
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        int index() {
            return this.index;
        }

        int clipTop() {
            return this.clipTop;
        }

        int clipBottom() {
            return this.clipBottom;
        }

        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }

    /**
     * List geometry. total and visible count rows for the placeholder viewports and pixels for
     * those returned by completeRows; rowHeight is kept for later copies.
     */
    @Environment(EnvType.CLIENT)
    private record ListViewport(int x, int y, int width, int height, int total, int visible, int rowHeight) {
        ListViewport withTotal(int nextTotal) {
            return new ListViewport(x, y, width, height, Math.max(0, nextTotal), visible, rowHeight);
        }

        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }

        /**
         * Scroll range; total 400 with visible 130 gives 270.
         */
        int maxScroll() {
            return Math.max(0, total - Math.max(1, visible));
        }

        /**
         * A 4 px bar inset 2 px at the right edge. The thumb is proportional, at least 18 px. A
         * 134 px list with total 400 and visible 130 gives a 42 px thumb, 88 px of travel, and at
         * scroll 135 the thumb is 44 px down.
         */
        ListScrollbar scrollbar(int scroll) {
            int barX = x + width - 5;
            int barY = y + 2;
            int barW = 4;
            int barH = Math.max(1, height - 4);
            int max = maxScroll();
            if (max <= 0) {
                return new ListScrollbar(barX, barY, barW, barH, barY, barH, false);
            }
            int thumbH = Math.max(18, barH * Math.max(1, visible) / Math.max(1, total));
            int travel = Math.max(1, barH - thumbH);
            int thumbY = barY + travel * clamp(scroll, 0, max) / max;
            return new ListScrollbar(barX, barY, barW, barH, thumbY, thumbH, true);
        }

        /**
         * Inverse of scrollbar: the thumb top under the pointer minus the grab offset maps back to
         * scroll, so 44 px of 88 travel with max 270 gives 135.
         */
        int scrollFromMouse(double mouseY, int grabOffset) {
            ListScrollbar bar = scrollbar(0);
            int max = maxScroll();
            if (!bar.visible() || max <= 0) {
                return 0;
            }
            int travel = Math.max(1, bar.height() - bar.thumbHeight());
            int thumbY = clamp((int) Math.round(mouseY) - bar.y() - clamp(grabOffset, 0, bar.thumbHeight()), 0, travel);
            return clamp(Math.round((float) (thumbY * max) / (float) travel), 0, max);
        }
    }

    /**
     * Condition row like HitRow, also carrying its scope and whether it is the selected condition.
     */
    @Environment(EnvType.CLIENT)
    private static final class ConditionHitRow {
        int x;
        int y;
        int width;
        int height;
        ConditionScope scope;
        int index;
        boolean active;
        int clipTop;
        int clipBottom;

        private ConditionHitRow(int x, int y, int width, int height, ConditionScope scope, int index, boolean active) {
            this(x, y, width, height, scope, index, active, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private ConditionHitRow(int x, int y, int width, int height, ConditionScope scope, int index, boolean active, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scope = scope;
            this.index = index;
            this.active = active;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        ConditionScope scope() {
            return this.scope;
        }

        int index() {
            return this.index;
        }

        boolean active() {
            return this.active;
        }

        int clipTop() {
            return this.clipTop;
        }

        int clipBottom() {
            return this.clipBottom;
        }

        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }
}
