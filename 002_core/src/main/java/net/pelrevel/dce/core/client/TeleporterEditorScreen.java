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

/**
 * Editor screen for a teleporter set document. It is laid out as a navigation column, a list
 * column and an edit column, and rebuilt from screen state whenever that state changes.
 */
@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    @Environment(EnvType.CLIENT)
    private enum FlyoutMode {
        NONE,
        LOAD,
        IMPORT
    }

    @Environment(EnvType.CLIENT)
    private enum ImportMode {
        FULL,
        COORDINATES
    }

    @Environment(EnvType.CLIENT)
    private enum Section {
        CATEGORIES,
        INTERACTION,
        DESTINATIONS,
        PRESENTATION
    }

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

    @Environment(EnvType.CLIENT)
    private enum SoundSlot {
        /**
         * The key under which the sound of this slot is stored in the set JSON.
         */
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

    @Environment(EnvType.CLIENT)
    private enum DestinationDetailTab {
        INFO,
        CONDITIONS,
        COMMANDS,
        COST
    }

    @Environment(EnvType.CLIENT)
    private enum DragTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITION,
        DESTINATION_CONDITION
    }

    /**
     * Column origins and widths. Sections inset each column by 12 px on both sides.
     */
    @Environment(EnvType.CLIENT)
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX,
            int rightW) {}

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

        /**
         * Integer.MAX_VALUE puts no width limit on the label.
         */
        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SectionSeparator(int x, int y, int width, String label) {}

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

        /**
         * Buttons built this way start inactive.
         */
        private StyledButton(int x, int y, int width, int height, String label) {
            this(x, y, width, height, label, false);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        /**
         * Delegates to the shared inside test, so modal hits and other hit tests use one rule.
         */
        boolean contains(double mouseX, double mouseY) {
            return TeleporterEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Kept apart from -1, which is the starting value of loadRequest and saveRequest, so the two
     * states can be told apart.
     */
    private static final long REQUEST_PENDING = -2L;
    private static final int TELEPORTER_MIN_WIDTH = 960;
    private static final int TELEPORTER_MIN_HEIGHT = 512;
    private final int entityId;
    private final DialogueDocument editorDocument;
    private final EditorJsonPipeline jsonPipeline;
    private final String sourceMode;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<SectionSeparator> separators = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    /**
     * Keyed by instance. StyledButton defines no equals, so two buttons with the same geometry and
     * label stay separate.
     */
    private final Map<StyledButton, Button> nativeFormButtons = new IdentityHashMap<>();
    private final List<HitRow> categoryRows = new ArrayList<>();
    /**
     * Checked destinations and categories are tracked by id, so a check stays attached to an entry
     * across rebuilds that create new row objects.
     */
    private final Set<String> checkedDestinations = new HashSet<>();
    private final Set<String> checkedCategories = new HashSet<>();
    /**
     * Identity-based on purpose. Gson JsonElement equality compares content, so two commands with
     * the same JSON would share a single check mark in a normal set.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    private final List<String> setFiles = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String currentPath = "";
    private String selectedCategory = "";
    private String categorySearch = "";
    private String selectedDestination = "";
    private String destinationSearch = "";
    private int categoryScroll;
    private int destinationScroll;
    private int interactionConditionIndex;
    private int destinationConditionIndex;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    private int selectedCommandIndex = -1;
    private int commandScroll;
    private boolean initialized;
    private boolean loaded = true;
    private boolean dirty;
    private boolean closeConfirmOpen;
    private boolean closeAfterSave;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private ImportMode importMode = ImportMode.FULL;
    private String fileSearch = "";
    private String selectedFile = "";
    private int fileScroll;
    private boolean saveAsOpen;
    private String saveAsName = "new_teleporter_set";
    private long loadRequest = -1L;
    private long saveRequest = -1L;
    private boolean importing;
    private String status = "";
    private String clipboardList = "category";
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    /**
     * Identity-based for the same reason as checkedCommands: identical condition objects must stay
     * separately checkable.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private TeleporterEditorScreen modalBackground;
    private String pickerSelection = "";
    private int pickerScroll;
    private TeleporterDocument pendingCoordinateImport;
    private SoundSlot soundSlot = SoundSlot.DEPARTURE;
    /**
     * Preview volume and pitch start at 1.0.
     */
    private float pickerSoundVolume = 1.0F;
    private float pickerSoundPitch = 1.0F;
    private int pickerAnchorX;
    private int pickerAnchorY;
    private int pickerAnchorWidth;
    private ListViewport fileViewport;
    private ListViewport pickerViewport;
    private ListViewport categoryViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private ListViewport commandViewport;
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    private int scrollbarGrabOffsetY;
    private DragTarget dragTarget = DragTarget.NONE;
    private String draggedEntryId = "";
    private int draggedConditionIndex = -1;
    private int dragDropIndex = -1;
    private double dragStartX;
    private double dragStartY;
    private boolean dragMoved;
    private long lastDragAutoScrollMs;
    private boolean draggingDescriptionSelection;
    private ModalRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private ModalRect textStylePaletteRect;
    private ModalRect textStyleBoldRect;
    private ModalRect textStyleItalicRect;
    private ModalRect textStyleUnderlineRect;
    private ModalRect textStyleStrikeRect;
    private ModalRect textStyleApplyRect;
    private ModalRect textStyleClearRect;
    private ModalRect textStyleCloseRect;
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * Default style colour is 224 on each of the red, green and blue channels, each in 0..255.
     */
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private Set<String> cachedSoundIds;

    TeleporterEditorScreen(int entityId, DialogueDocument document, String sourceMode) {
        super(DochiGameEditorText.translatable("screen.dochi.teleporter_editor.title"));
        this.entityId = entityId;
        // A null document becomes an empty one, so later code never checks for null.
        this.editorDocument = document == null ? DialogueDocument.empty() : document.copy();
        // Normalised so the comparisons in init match regardless of case or padding. Null
        // means create_new. Any value other than use_default or load_existing opens the plain
        // editor.
        this.sourceMode = sourceMode == null ? "create_new" : sourceMode.trim().toLowerCase(Locale.ROOT);
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        ensureSelection();
    }

    /**
     * Rebuilds every widget, row list and viewport from current state. Callers change state and
     * then call this again, for example the select-all toggle below. Anything that must survive a
     * rebuild is kept in screen fields, not in widgets.
     */
    protected void init() {
        prepareModalBackground();
        clearTeleporterWidgets();
        fullForms.cancelCapture();
        pickerForms.cancelCapture();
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
        // Viewports are nulled so that a section which is not drawn this pass leaves no stale hit
        // area from the previous build.
        categoryViewport = null;
        destinationViewport = null;
        interactionConditionViewport = null;
        destinationConditionViewport = null;
        commandViewport = null;
        textAlignment.reset();
        // Runs only on the first build. The set list is requested once, and sourceMode is acted on
        // only then, so later rebuilds never reload or reopen the load flyout.
        if (!initialized) {
            initialized = true;
            jsonPipeline.requestList("teleporter_set");
            // Returns before the toolbar and editor are built. They appear on a later rebuild.
            if ("use_default".equals(sourceMode)) {
                requestLoad("default_teleporter_set.json", false);
                return;
            }
            if ("load_existing".equals(sourceMode)) {
                flyoutMode = FlyoutMode.LOAD;
            }
        }
        // Only one overlay is built per pass, in this priority: file flyout, picker, save-as,
        // close confirm. While any of them is open, the toolbar and editor widgets are not added.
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
        addToolbar();
        addEditorWidgets();
        // Runs after the editor widgets exist, and reflow comes last so it sees every row added in
        // this pass.
        populateCompleteRows();
        reflowFullForms();
    }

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

    private void addEditorWidgets() {
        EditorLayout layout = editorLayout();
        // 12 px inset on each side, hence width minus 24.
        int leftX = layout.leftX() + 12;
        int leftW = layout.leftW() - 24;
        int middleX = layout.middleX() + 12;
        int middleW = layout.middleW() - 24;
        int rightX = layout.rightX() + 12;
        int rightW = layout.rightW() - 24;
        int top = layout.top();
        // The navigation starts at a fixed y of 64, with the buttons spaced 24 px apart.
        int navTop = 64;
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

    private void addCategorySection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
        JsonObject root = draft.root();
        labels.add(new TextLabel(middleX, top + 14, tr("dochi.teleporter_editor.nav.categories"), 0xFF8DB7FF));
        labels.add(new TextLabel(middleX, top + 44, tr("dochi.teleporter_editor.field.display_name"),
                DrmUiTextColors.primary()));
        // Clamped to 90..240 px. Example: middleW 200 gives 114. Below middleW 176 the 90 px
        // minimum holds, and the box can run past the column.
        addBox("set.displayName", middleX + 86, top + 38, Math.min(240, Math.max(90, middleW - 86)),
                TeleporterDocument.string(root, "displayName", "Teleporter Set"), 128);
        labels.add(new TextLabel(middleX, top + 72, tr("dochi.teleporter_editor.field.gui"), DrmUiTextColors.primary()));
        // 118 = 86 label column + 8 gap + 24 button, so the button ends at the column edge.
        // Example: middleW 300 gives width 182 and a button at middleX + 276.
        int guiFieldWidth = Math.max(72, middleW - 118);
        EditBox guiPathBox = addBox("set.gui.readonly", middleX + 86, top + 66, guiFieldWidth,
                TeleporterDocument.string(root, "gui", "default_teleporter_gui.json"), 256);
        guiPathBox.setEditable(false);
        addButton(middleX + 86 + guiFieldWidth + 8, top + 66, 24,
                EditorControlStyle.findLabel(tr("dochi.teleporter_editor.button.choose_gui")),
                b -> openGuiPicker());
        addButton(middleX, top + 92, Math.min(middleW, font.width(tr("dochi.teleporter_editor.button.open_gui_maker")) + 18),
                tr("dochi.teleporter_editor.button.open_gui_maker"), b -> openGuiMaker());
        labels.add(new TextLabel(middleX, top + 126, tr("dochi.teleporter_editor.field.locked_presentation"),
                DrmUiTextColors.primary()));
        String lockedLabel = tr("dochi.teleporter_editor.locked_mode",
                TeleporterDocument.effectiveLockedMode(root, new JsonObject()));
        int lockedW = Math.min(middleW, font.width(lockedLabel) + 30);
        addChoice(middleX, top + 142, lockedW, lockedLabel,
                b -> openPicker(PickerMode.GLOBAL_LOCK, middleX, top + 142, lockedW));
        labels.add(new TextLabel(middleX, top + 180, tr("dochi.teleporter_editor.section.categories"), 0xFF8DB7FF));
        EditBox categorySearchBox = addBox("category.search", middleX, top + 196, middleW, categorySearch, 96,
                value -> {
                    // A null value is stored as "". Scroll resets to 0 because the filtered list
                    // may now be shorter than the old offset. Only the viewport total is refreshed
                    // here; rows are rebuilt on the next init.
                    categorySearch = value == null ? "" : value;
                    categoryScroll = 0;
                    ensureCategorySelection();
                    if (categoryViewport != null) {
                        categoryViewport = categoryViewport.withTotal(filteredCategories().size());
                    }
                });
        setBoxHint(categorySearchBox, DochiGameEditorText.translatable("dochi.teleporter_editor.field.search"));
        List<JsonObject> categories = filteredCategories();
        // If the selection does not resolve and the filter has entries, the first filtered
        // category is selected. A category without an id selects "".
        if (selectedCategoryObject() == null && !categories.isEmpty()) {
            selectedCategory = TeleporterDocument.string(categories.get(0), "id", "");
        }
        int categoryActionY = top + 220;
        String addLabel = tr("dochi.teleporter_editor.button.add_category");
        String removeLabel = tr("dochi.teleporter_editor.button.remove_category");
        int addW = Math.min(middleW, font.width(addLabel) + 20);
        int removeW = Math.min(middleW, font.width(removeLabel) + 20);
        // False for an empty filtered list, so the toggle then changes nothing.
        boolean allCategories = !categories.isEmpty()
                && categories.stream().allMatch(entry -> checkedCategories
                .contains(TeleporterDocument.string(entry, "id", "")));
        // Toggles only the categories that pass the current filter. If all of them are checked,
        // they are unchecked; otherwise all of them are checked. Checks on hidden categories are
        // left as they are.
        addSelectionCheck(middleX, categoryActionY, allCategories, b -> {
            // Pulls the current box text into the draft before the rebuild below discards the
            // boxes. Without it, unsaved typing would be lost.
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
        // The check box takes 30 px and the gap 6 px. If both buttons do not fit, the remove
        // button drops to a second row 28 px lower. Example: addW 90 + removeW 70 + 36 = 196 >
        // middleW 180, so it wraps.
        boolean flowRemove = addW + removeW + 36 > middleW;
        addButton(flowRemove ? middleX + 30 : middleX + addW + 36, categoryActionY + (flowRemove ? 28 : 0),
                removeW, tr("dochi.common.delete"), b -> removeCategory()).active = !checkedCategories.isEmpty();
        // The list starts one row below the actions, or two rows below when the remove button
        // wrapped.
        int categoryListY = categoryActionY + (flowRemove ? 56 : 28);
        // Rows are 23 px tall on a 26 px pitch, leaving a 3 px gap. The height is at least one row
        // even on short screens, and at least one row is always counted. Example: height 200 gives
        // 200 / 26 = 7 visible rows.
        int categoryListH = Math.max(23, layout.bottom() - categoryListY - 12);
        int visibleCategories = Math.max(1, categoryListH / 26);
        categoryViewport = new ListViewport(middleX, categoryListY, middleW, categoryListH,
                categories.size(), visibleCategories, 26);
        // 8 px is reserved for the scrollbar, but only when the list can scroll.
        int categoryRowWidth = middleW - (categoryViewport.maxScroll() > 0 ? 8 : 0);
        // Stops at the end of the list. The HitRow index is absolute within the filtered list
        // (scroll + row), not relative to the viewport.
        for (int row = 0; row < visibleCategories && categoryScroll + row < categories.size(); row++) {
            categoryRows.add(new HitRow(middleX, categoryListY + row * 26, categoryRowWidth, 23,
                    categoryScroll + row));
        }
        labels.add(new TextLabel(rightX, top + 14, tr("dochi.teleporter_editor.section.categories_edit"),
                0xFF8DB7FF));
        JsonObject category = selectedCategoryObject();
        // With no category selected, only help text is shown and none of the edit controls are
        // added.
        if (category == null) {
            addWrappedLabels(rightX, top + 44, rightW, tr("dochi.teleporter_editor.category_all_help"),
                    DrmUiTextColors.secondary());
            return;
        }
        labels.add(new TextLabel(rightX, top + 44, tr("dochi.teleporter_editor.field.name"),
                DrmUiTextColors.primary()));
        addBox("category.name", rightX + 74, top + 38, Math.min(240, Math.max(100, rightW - 74)),
                TeleporterDocument.string(category, "name", selectedCategory), 128);
        labels.add(new TextLabel(rightX, top + 78, tr("dochi.teleporter_editor.field.icon"), DrmUiTextColors.primary()));
        addButton(rightX + 74, top + 72, 100, tr("dochi.gui_maker.option.media.image"),
                b -> openCategoryMedia());
        addButton(rightX + 182, top + 72, 100, tr("dochi.gui_maker.option.media.item"),
                b -> openIconItem(category));
        // Wrapped to the column but never wider than 520 px.
        addWrappedLabels(rightX, top + 112, Math.min(520, rightW),
                tr("dochi.teleporter_editor.media.help"), DrmUiTextColors.secondary());
    }
}
