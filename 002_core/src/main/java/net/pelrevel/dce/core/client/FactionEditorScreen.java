/*
 * Edits the faction settings JSON on the client across four tabs and sends it back to the server.
 * A mutable draft object and a separate availableFactions catalog array hold all edits. init()
 * discards every widget and rebuilds the active tab from that JSON, so actions call
 * syncActiveTab() to copy typed values into the draft before calling init(). Loads and saves go
 * through jsonPipeline and are answered in the receiveServer* callbacks, which match replies by
 * request id; an apply with a changed catalog also sends an apply_catalog action and then reloads.
 * Widgets of an open flyout sit at the tail of each widget list, after indexes recorded by
 * markOverlayStarts().
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import com.google.gson.JsonElement;
import java.util.Locale;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import com.google.gson.JsonParser;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.faction.FactionOverviewFactory;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.faction.CustomNpcFactionAdapter;
import net.pelrevel.dce.core.faction.FactionStateResolver;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.faction.FactionTextStyleSupport;
import net.minecraft.client.gui.components.MultilineTextField;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Renderable;
import java.util.function.Consumer;
import java.util.Comparator;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.client.Minecraft;

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
	/**
	 * Maps a custom-drawn button to its form role and selected flag. renderButtons() and
	 * reflowFullForms() read this map, and a button with no entry falls back to the ACTION role.
	 * The map is cleared on every init(), so entries only live as long as the widgets they
	 * describe.
	 */
	private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    /**
     * Pretty printing with HTML escaping off. The same instance serialises save payloads, preset
     * files, the apply_catalog payload and every undo snapshot of the draft.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private static final String SETTINGS_FILE = "settings.json";
	private static final String ACTIVE_SETTINGS_ENTRY = "@active/settings.json";
	/**
	 * Sentinel stored in a request field just before a pipeline call. If the reply arrives inside
	 * that call, before its id is returned, requestMatches() still accepts it. Afterwards the
	 * returned id replaces the sentinel only if no reply cleared it first. The other states used
	 * are -1 (never requested) and 0 (finished or cancelled).
	 */
	private static final long REQUEST_PENDING_ASSIGNMENT = -2L;

	private final int entityId;
	private final DialogueDocument document;
	private final EditorJsonPipeline jsonPipeline;

    /**
     * Single-line boxes of the current build, keyed by names such as "native.neutral.name" or
     * "manage.color". The map is refilled on each init(), so a key for another tab is simply
     * absent; value() then returns "" and the sync methods test containsKey before writing.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Multiline boxes keyed the same way. value() falls back to this map when a key is not a
     * single-line field, which is how "state.description" is read during sync.
     */
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
	/**
	 * Backdrop geometry for each single-line box, in creation order. Indexes from
	 * overlayFieldStyleStart onward belong to the open flyout.
	 */
	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
	/**
	 * Buttons whose label and frame are drawn by EditorFormStyle rather than by the vanilla
	 * widget. The list order matches creation order and is split by overlayButtonStart.
	 */
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
	/**
	 * Free text placed on the form. reflowFullForms() may move each label and narrow its width,
	 * and only entries before overlayLabelStart are drawn on the base surface.
	 */
	private final List<TextLabel> labels = new ArrayList<>();
	/**
	 * Row metrics from the last completeRows() call, keyed by list name ("states", "factions",
	 * "managed" or a flyout viewport key). Drag-and-drop reads them to turn a mouse y position
	 * into a row index.
	 */
	private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
	/**
	 * Scroll offsets after completeRows() has clamped them to the measured content height. Callers
	 * copy them back into their scroll fields right after each call.
	 */
	private final Map<String, Integer> fullRowOffsets = new HashMap<>();
	private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
	private boolean completeStyleReady;
	private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
	/**
	 * Hit areas for the visible rows of the custom-state list. They are recomputed by
	 * populateCompleteRows() with measured heights and clip bounds.
	 */
	private final List<HitRow> stateRows = new ArrayList<>();
	private final List<HitRow> managedFactionRows = new ArrayList<>();
	private final List<HitRow> factionRows = new ArrayList<>();
	private final List<HitRow> guiRows = new ArrayList<>();
	private final List<HitRow> settingsRows = new ArrayList<>();
	private final List<HitRow> factionPickerRows = new ArrayList<>();
	/**
	 * Load requests sent while scanning GUI files, keyed by request id. Each listed GUI file is
	 * loaded to test whether it is a faction GUI, and the scan is complete once this map is empty
	 * again.
	 */
	private final java.util.Map<Long, String> guiScanRequests = new java.util.LinkedHashMap<>();
	/**
	 * Paths that passed FactionOverviewFactory.isFactionGui() during the current scan. The
	 * insertion order is kept, although filteredGuiFiles() re-sorts them for display.
	 */
	private final java.util.Set<String> factionGuiFiles = new java.util.LinkedHashSet<>();
	/**
	 * Holds serialized snapshots of the draft. It is reset whenever settings are loaded and
	 * written after typing, style, alignment and colour-picker changes.
	 */
	private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

	/**
	 * Starts as the serialized defaults so that the constructor can seed the undo history. The
	 * first successful load replaces it.
	 */
	private JsonObject draft = FactionSettings.defaults().toJson();
	/**
	 * Faction catalog edited on the management tab. Entries with id -1 are new, and entries
	 * flagged "delete" are hidden from every list but still sent with apply_catalog. It is loaded
	 * from "availableFactions" in live settings or from "managedFactions" in a preset.
	 */
	private JsonArray availableFactions = new JsonArray();
	private Tab activeTab = Tab.STATUSES;
	/**
	 * Set by the first init() so that the initial settings load is sent once rather than on every
	 * rebuild.
	 */
	private boolean requested;
	/**
	 * False until a settings load succeeds. Until then syncActiveTab() does nothing, tab widgets
	 * are not built, and typing in boxes does not set dirty.
	 */
	private boolean loaded;
	private boolean dirty;
	/**
	 * True while catalog edits exist that only the apply_catalog action can persist. A plain save
	 * leaves dirty set while this is true, and saveAndClose() routes through applyToGame()
	 * instead.
	 */
	private boolean catalogDirty;
	/**
	 * A negative value means the default left column width of 190 in factionLayout(). A panel drag
	 * stores boundary minus 24 here.
	 */
	private int resizedLeftWidth = -1;
	/**
	 * 0 when no resize is in progress; 1 while the rail after the left column is dragged, 2 while
	 * the rail after the main column is dragged.
	 */
	private int resizingPanel;
	/**
	 * Right column widths stored per tab, because the presentation tab computes a different
	 * default width.
	 */
	private final java.util.Map<Tab, Integer> resizedRightWidths = new java.util.EnumMap<>(Tab.class);
	private double panelResizeGrabOffset;
	/**
	 * Key of the field focused when a panel resize began. resizePanels() uses it to refocus the
	 * rebuilt widget after each init().
	 */
	private String panelResizeFocus = "";
	private boolean panelResizeMultiline;
	/**
	 * Set by applyToGame() so that a successful settings save continues into the catalog apply or
	 * the post-apply reload.
	 */
	private boolean applyAfterSave;
	/**
	 * Tells the next applySettingsJson() to keep the local availableFactions instead of taking the
	 * server copy. It is used after a plain save while catalog edits are still unapplied.
	 */
	private boolean preserveCatalogAfterReload;
	private boolean refreshingAfterApply;
	private boolean guiPickerOpen;
	private boolean factionPickerOpen;
	private boolean settingsLoadOpen;
	private boolean settingsSaveAsOpen;
	private boolean closeConfirmOpen;
	private boolean closeAfterSave;
	private boolean customNpcsAvailable;
	private boolean listScrollbarDragging;
	private int listScrollbarGrabOffsetY;
	private boolean guiScrollbarDragging;
	private int guiScrollbarGrabOffsetY;
	private boolean factionPickerScrollbarDragging;
	private int factionPickerScrollbarGrabOffsetY;
    /**
     * Id of the outstanding settings load. -1 means none was ever sent, REQUEST_PENDING_ASSIGNMENT
     * means the id is not yet known, 0 means finished, cancelled or timed out, and any other value
     * is the pipeline id.
     */
    private long settingsLoadRequest = -1L;
	/**
	 * System.nanoTime() deadline for the settings load; tick() reports a timeout once it passes.
	 */
	private long settingsLoadDeadline;
	/**
	 * Save request id, with the same -2/0 conventions as settingsLoadRequest.
	 * receiveServerJsonSaveResult() also checks saveKind and savePath before acting.
	 */
	private long saveRequest = -1L;
	/**
	 * Id of the apply_catalog editor action. receiveEditorActionResult() matches it with the same
	 * pending-assignment rule.
	 */
	private long factionApplyRequest = -1L;
	private String settingsLoadKind = "faction_settings";
	private String settingsLoadPath = "settings.json";
	private boolean settingsLoadIsPreset;
	private String saveKind = "faction_settings";
	private String savePath = "settings.json";
	private boolean saveIsPreset;
	private boolean refreshingAfterSave;
	/**
	 * Revision from the last live settings load. It is stamped onto loaded presets, presets saved
	 * with Save As, and restored undo snapshots.
	 */
	private long activeRevision;
	private int selectedState;
	private int stateScroll;
	private int selectedFaction;
	private int factionScroll;
	private int selectedManagedFaction;
	private int managedFactionScroll;
	/**
	 * When true, the statuses tab edits the per-faction override for selectedStateFactionId
	 * instead of the global profile in the draft root.
	 */
	private boolean factionStateScope;
	private int selectedStateFactionId = -1;
	private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
	private String factionPickerSearch = "";
	private int factionPickerScroll;
    /**
     * Ids ticked in the faction picker; the insertion order decides which id
     * confirmFactionPicker() takes for the state scope. The HOSTILE purpose toggles ids in and out
     * of this set, while STATE_SCOPE keeps a single id.
     */
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
	/**
	 * True from a press on a presentation row until release, even before the mouse has moved far
	 * enough to count as a drag.
	 */
	private boolean factionOrderDragging;
	/**
	 * Set once EditorListDragUi.activated() reports that the pointer passed the drag threshold.
	 * Before that, releasing only selects the row.
	 */
	private boolean factionOrderDragMoved;
    private int draggedFactionId = -1;
	/**
	 * Catalog index where the dragged faction would be inserted, or -1 when the catalog is empty
	 * or no drag is active.
	 */
	private int factionOrderDropIndex = -1;
	private double factionOrderDragStartX;
	private double factionOrderDragStartY;
	/**
	 * Offset of the grab point inside the row, so the ghost keeps the same position relative to
	 * the cursor.
	 */
	private double factionOrderGrabOffsetX;
	private double factionOrderGrabOffsetY;
	private int factionOrderDragWidth;
	private int factionOrderDragHeight;
	/**
	 * Time of the last auto-scroll step; updateFactionOrderDrag() waits at least 120 ms between
	 * steps.
	 */
	private long lastFactionOrderAutoScrollMs;
	private int guiScroll;
	private String guiSearch = "";
	private String selectedGui = "";
	private final List<String> settingsPresetFiles = new ArrayList<>();
	private int settingsScroll;
	private String settingsSearch = "";
	/**
	 * The load flyout preselects the live settings file; any other value is a preset path from
	 * settingsPresetFiles.
	 */
	private String selectedSettingsEntry = "@active/settings.json";
	private String settingsSaveAsName = "faction_settings";
	private boolean settingsScrollbarDragging;
	private int settingsScrollbarGrabOffsetY;
	/**
	 * Non-null exactly while the description text style menu is open. The action and palette rects
	 * below are only filled in while the menu is drawn.
	 */
	private FactionEditorScreen.ModalRect textStyleRect;
	private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
	private FactionEditorScreen.ModalRect textStylePaletteRect;
	private FactionEditorScreen.ModalRect textStyleBoldRect;
	private FactionEditorScreen.ModalRect textStyleItalicRect;
	private FactionEditorScreen.ModalRect textStyleUnderlineRect;
	private FactionEditorScreen.ModalRect textStyleStrikeRect;
	private FactionEditorScreen.ModalRect textStyleApplyRect;
	private FactionEditorScreen.ModalRect textStyleClearRect;
	private FactionEditorScreen.ModalRect textStyleCloseRect;
	/**
	 * Non-null while the colour picker modal is open. handleMouseClicked() gives it priority over
	 * the base form.
	 */
	private FactionEditorScreen.ModalRect colorPickerRect;
	private FactionEditorScreen.ModalRect colorPickerPaletteRect;
	private FactionEditorScreen.ModalRect colorPickerApplyRect;
	private FactionEditorScreen.ModalRect colorPickerCloseRect;
	private String colorPickerField = "";
	/**
	 * 24-bit RGB without alpha; callers OR in 0xff000000 before filling.
	 */
	private int colorPickerRgb = 0xffffff;
    /**
     * Character offsets of the description selection, start below end, captured when the style
     * menu opens.
     */
    private int textStyleStart = -1;
	private int textStyleEnd = -1;
	private int textStyleR = 224;
	private int textStyleG = 224;
	private int textStyleB = 224;
	private boolean textStyleBold;
	private boolean textStyleItalic;
	private boolean textStyleUnderline;
	private boolean textStyleStrike;
	private boolean textStyleClearPending;
	private String status = "";
	private ListViewport guiViewport;
	private ListViewport settingsViewport;
	private ListViewport factionPickerViewport;
	private ListViewport stateViewport;
	private ListViewport managedFactionViewport;
	private ListViewport factionViewport;
	/**
	 * Number of children present before the open flyout added its own widgets. Integer.MAX_VALUE
	 * means no flyout, which baseEnd() treats as "the whole list is base layer".
	 */
	private int overlayChildStart = Integer.MAX_VALUE;
	private int overlayFieldStyleStart = Integer.MAX_VALUE;
	private int overlayMultilineStyleStart = Integer.MAX_VALUE;
	private int overlayLabelStart = Integer.MAX_VALUE;
	private int overlayButtonStart = Integer.MAX_VALUE;
	private int overlayColorSwatchStart = Integer.MAX_VALUE;

	/**
	 * Receives the entity id and dialogue document that are handed on to the GUI maker and editor
	 * selection screens.
	 */
	FactionEditorScreen(int entityId, DialogueDocument document) {
		super(DochiGameEditorText.literal(I18n.get("screen.dochi.faction_editor.title")));
		this.entityId = entityId;
		// A null document is replaced by an empty one, and otherwise a copy is held, so screens
		// opened from here get this screen's own instance.
		this.document = document == null ? DialogueDocument.empty() : document.copy();
		this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
		// Seeds the undo history with the default draft; applySettingsJson() resets it again once
		// real settings arrive.
		undoHistory.reset(GSON.toJson(draft));
	}

	@Override
	public void added() {
		super.added();
		EditorNavigation.arrived(this);
	}

	@Override
	protected void init() {
		clearWidgets();
		// Stops any half-recorded form layout before the widget lists it refers to are cleared.
		fullForms.cancelCapture();
		fields.clear();
		multilineFields.clear();
		fieldStyles.clear();
		multilineFieldStyles.clear();
		textAlignment.reset();
		styledButtons.clear();
		formStyles.clear();
		colorSwatchButtons.clear();
		labels.clear();
		stateRows.clear();
		managedFactionRows.clear();
		factionRows.clear();
		guiRows.clear();
		settingsRows.clear();
		factionPickerRows.clear();
		// The list viewports are dropped so that only a tab which builds a list gets one.
		// populateCompleteRows() skips a list whose viewport is null.
		stateViewport = null;
		managedFactionViewport = null;
		factionViewport = null;
		textAlignment.reset();
		// Resetting the marks makes every widget count as base layer until a flyout marks its own
		// start again.
		overlayChildStart = Integer.MAX_VALUE;
		overlayFieldStyleStart = Integer.MAX_VALUE;
		overlayMultilineStyleStart = Integer.MAX_VALUE;
		overlayLabelStart = Integer.MAX_VALUE;
		overlayButtonStart = Integer.MAX_VALUE;
		overlayColorSwatchStart = Integer.MAX_VALUE;
		// A pending faction-order drag only belongs to the presentation list, so leaving that tab
		// discards it.
		if (activeTab != Tab.PRESENTATION) {
			cancelFactionOrderDrag();
		}
		addToolbar();
		addTabs();
		// On the first build only the toolbar and tabs exist. The settings load is sent and the
		// method returns before row measuring or layout, and the tab content appears when
		// applySettingsJson() calls init() again.
		if (!requested) {
			requested = true;
			status = tr("dochi.faction_editor.status.loading");
			requestSettingsLoad("faction_settings", "settings.json", false);
			return;
		}
		if (loaded) {
			switch (activeTab) {
			case STATUSES -> addStatusWidgets();
			case FACTION_MANAGEMENT -> addFactionManagementWidgets();
			case PRESENTATION -> addPresentationWidgets();
			case RUNTIME_SCREEN -> addRuntimeWidgets();
			}
		}
		// Replaces the fixed 28-pixel rows created by the tab builders with rows measured from
		// their captions.
		populateCompleteRows();
		reflowFullForms();
		// Overlay controls are added only after the marks are taken, so they form the tail of
		// every list. Only one flyout is built, in the priority order close confirm, GUI picker,
		// faction picker, load, Save As.
		if (blockingFlyoutOpen()) {
			markOverlayStarts();
		if (closeConfirmOpen) {
			addCloseConfirmWidgets();
		} else if (guiPickerOpen) {
				addGuiPickerWidgets();
			} else if (factionPickerOpen) {
				addFactionPickerWidgets();
			} else if (settingsLoadOpen) {
				addSettingsLoadWidgets();
			} else if (settingsSaveAsOpen) {
				addSettingsSaveAsWidgets();
			}
		}
	}

	/**
	 * Reports the flyouts whose controls live in the overlay tail. The text style menu, colour
	 * picker and alignment flyout are tracked separately and do not add widgets.
	 */
	private boolean blockingFlyoutOpen() {
		return closeConfirmOpen || guiPickerOpen || factionPickerOpen || settingsLoadOpen || settingsSaveAsOpen;
	}

	// Remembers how many widgets existed before the flyout's own widgets are added.
	private void markOverlayStarts() {
		overlayChildStart = children().size();
		overlayFieldStyleStart = fieldStyles.size();
		overlayMultilineStyleStart = multilineFieldStyles.size();
		overlayLabelStart = labels.size();
		overlayButtonStart = styledButtons.size();
		overlayColorSwatchStart = colorSwatchButtons.size();
	}

	/**
	 * Adds the editor navigation buttons first, with syncActiveTab as the callback run before
	 * leaving, then the file actions. All of these sit at y 16, below the 50-pixel threshold in
	 * addButton(), so each gets a plain 20-pixel height.
	 */
	private void addToolbar() {
		EditorNavigationButtons.add(this, this::addButton, this::syncActiveTab);
		addButton(68, 16, 20, tr("dochi.faction_editor.button.editors"), button -> requestClose());
		addButton(94, 16, 20, tr("dochi.faction_editor.button.create_new"), button -> createNewDraft());
		addButton(120, 16, 20, tr("dochi.faction_editor.button.load"), button -> openSettingsLoad());
		addButton(146, 16, 20, tr("dochi.faction_editor.button.save"), button -> save());
		addButton(172, 16, 20, tr("dochi.faction_editor.button.save_as"), button -> openSettingsSaveAs());
		addButton(198, 16, 20, tr("dochi.faction_editor.button.reset"), button -> resetDraft());
		addButton(228, 16, 70, tr("dochi.faction_editor.button.apply"), button -> applyToGame());
	}

	/**
	 * Adds one page button per Tab, 28 pixels apart, starting 46 below the panel top in the left
	 * column. A click copies the current tab's fields into the draft and cancels any reorder drag
	 * before switching, since init() discards those widgets.
	 */
	private void addTabs() {
		FactionLayout layout = factionLayout();
		int x = layout.leftX() + 16;
		int y = layout.top() + 46;
		int width = layout.leftW() - 32;
		for (Tab tab : Tab.values()) {
			addPage(x, y, width, tr(tab.translationKey), tab == activeTab, button -> {
				syncActiveTab();
				cancelFactionOrderDrag();
				activeTab = tab;
				init();
			});
			y += 28;
		}
	}

	/**
	 * Builds the statuses tab: a global/faction scope switch with its faction choice, a
	 * sample-points box for the preview, then either an override prompt or the mode and visibility
	 * choices plus the native or custom state editor. Everything edits activeStateProfile(), which
	 * is the draft root or the selected faction's override.
	 */
	private void addStatusWidgets() {
		FactionLayout layout = factionLayout();
		int mainX = layout.mainX() + 12;
		int mainW = layout.mainW() - 24;
		int rightX = layout.rightX() + 12;
		int rightW = layout.rightW() - 24;
		int top = layout.top();
		int gap = 8;
		labels.add(new TextLabel(mainX, top + 12, tr("dochi.faction_editor.tab.statuses"), 0xff8db7ff));
		labels.add(new TextLabel(mainX, top + 36, tr("dochi.faction_editor.statuses.scope"),
				DrmUiTextColors.primary()));
		String scopeLabel = tr(factionStateScope ? "dochi.faction_editor.statuses.scope_faction"
				: "dochi.faction_editor.statuses.scope_global");
		// Sizes the button to its caption, at least 104 and at most 180 pixels, within the main
		// column width.
		int scopeW = compactButtonWidth(scopeLabel, 104, 180, mainW);
		addChoice(mainX, top + 52, scopeW, scopeLabel, button -> {
			syncActiveTab();
			factionStateScope = !factionStateScope;
			// Switching to faction scope with no faction chosen picks the first catalog faction,
			// or leaves -1 when the catalog is empty.
			if (factionStateScope && selectedStateFactionId < 0) {
				selectedStateFactionId = firstFactionId();
			}
			selectedState = 0;
			init();
		});
		String factionLabel = stateScopeFactionLabel();
		// The faction button gets whatever width is left after the scope button and the gap, at
		// least 24 pixels.
		int factionW = compactButtonWidth(factionLabel, 116, 220, Math.max(24, mainW - scopeW - gap));
		addChoice(mainX + scopeW + gap, top + 52, factionW, factionLabel,
				button -> openFactionPicker(PickerPurpose.STATE_SCOPE));
		labels.add(new TextLabel(rightX, top + 12, tr("dochi.faction_editor.statuses.preview"), 0xff8db7ff));
		labels.add(new TextLabel(rightX, top + 40, tr("dochi.faction_editor.statuses.sample_points"),
				DrmUiTextColors.primary()));
		// Preview input; renderStatusPreview() parses it each frame and uses 850 when the text is
		// not an integer.
		addBox("samplePoints", rightX, top + 56, Math.min(132, rightW), "850", 12);
		// In faction scope without an override, only a message and a "create override" button are
		// shown and the method returns. syncStatuses() also returns early in this state, so
		// nothing writes into the global profile through this screen.
		if (factionStateScope && !hasActiveStateOverride()) {
			labels.add(new TextLabel(mainX, top + 94, tr("dochi.faction_editor.statuses.using_global"),
					DrmUiTextColors.secondary()));
			String createOverrideLabel = tr("dochi.faction_editor.statuses.create_override");
			addButton(rightX, top + 88, compactButtonWidth(createOverrideLabel, 112, 220, rightW),
					createOverrideLabel, button -> createStateOverride());
			return;
		}
		if (factionStateScope) {
			String useGlobalLabel = tr("dochi.faction_editor.statuses.use_global");
			addButton(rightX, top + 88, compactButtonWidth(useGlobalLabel, 104, 200, rightW), useGlobalLabel,
					button -> removeStateOverride());
		}

		// Either the override object or the draft itself. Edits below therefore change the
		// faction's override only when one exists.
		JsonObject profile = activeStateProfile();
		String modeLabel = tr("dochi.faction_editor.statuses.mode");
		String modeValue = tr("dochi.faction_editor.statuses.mode_value", string(profile, "mode", "native"));
		int modeW = compactButtonWidth(modeValue, 104, 180, mainW);
		int modeGroupW = Math.max(modeW, font.width(modeLabel));
		// The visibility column starts 16 pixels after the wider of the mode label and the mode
		// button, so the two groups cannot overlap.
		int visibilityX = mainX + modeGroupW + 16;
		String visibilityLabel = tr("dochi.faction_editor.statuses.visibility");
		String visibilityValue = tr("dochi.faction_editor.statuses.visibility_value",
				string(draft, "visibilityMode", "known"));
		int visibilityW = compactButtonWidth(visibilityValue, 116, 220, Math.max(24, mainX + mainW - visibilityX));
		labels.add(new TextLabel(mainX, top + 84, modeLabel, DrmUiTextColors.primary()));
		addChoice(mainX, top + 100, modeW, modeValue, button -> {
			syncActiveTab();
			JsonObject active = activeStateProfile();
			// Toggles "custom" to "native" and any other value, including a missing one, to
			// "custom".
			active.addProperty("mode", "custom".equals(string(active, "mode", "native")) ? "native" : "custom");
			dirty = true;
			init();
		});
		labels.add(new TextLabel(visibilityX, top + 84, visibilityLabel, DrmUiTextColors.primary()));
		addChoice(visibilityX, top + 100, visibilityW, visibilityValue, button -> {
			syncActiveTab();
			// Toggles "known" to "all_visible" and any other value back to "known". The setting
			// lives on the draft root, so it stays global even in faction scope.
			draft.addProperty("visibilityMode",
					"known".equals(string(draft, "visibilityMode", "known"))
					? "all_visible"
					: "known");
			dirty = true;
			init();
		});
		// Custom mode edits an ordered list of point thresholds; native mode edits the three fixed
		// states.
		if ("custom".equals(string(profile, "mode", "native"))) {
			addCustomStateWidgets(layout);
		} else {
			addNativeStateWidgets(layout);
		}
	}

	@Environment(EnvType.CLIENT)
	private enum Tab {
		STATUSES("dochi.faction_editor.tab.statuses"), FACTION_MANAGEMENT("dochi.faction_editor.tab.manage"),
		PRESENTATION("dochi.faction_editor.tab.presentation"), RUNTIME_SCREEN("dochi.faction_editor.tab.runtime_screen");

		private final String translationKey;

		Tab(String translationKey) {
			this.translationKey = translationKey;
		}
	}

    @Environment(EnvType.CLIENT)
    private enum PickerPurpose {
		HOSTILE, STATE_SCOPE
	}

	@Environment(EnvType.CLIENT)
	private static final class FieldStyle {
		EditBox box;
		int x;
		int y;
		int width;
		int height;

		private FieldStyle(
				EditBox box,
				int x,
				int y,
				int width,
				int height) {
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

		private MultilineFieldStyle(
				MultiLineEditBox box,
				int x,
				int y,
				int width,
				int height) {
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
		Button button;
		int x;
		int y;
		int width;
		int height;
		String label;
		boolean disabled;

		private StyledButton(
				Button button,
				int x,
				int y,
				int width,
				int height,
				String label,
				boolean disabled) {
			this.button = button;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.label = label;
			this.disabled = disabled;
		}

		Button button() {
			return button;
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

		boolean disabled() {
			return disabled;
		}
    }

	@Environment(EnvType.CLIENT)
	private static final class ColorSwatchButton {
		Button button;
		int x;
		int y;
		int width;
		int height;
		String field;
		String fallbackColor;

		private ColorSwatchButton(
				Button button,
				int x,
				int y,
				int width,
				int height,
				String field,
				String fallbackColor) {
			this.button = button;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.field = field;
			this.fallbackColor = fallbackColor;
		}

		Button button() {
			return button;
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

		String field() {
			return field;
		}

		String fallbackColor() {
			return fallbackColor;
		}
	}

    @Environment(EnvType.CLIENT)
    private static final class TextLabel {
		int x;
		int y;
		String text;
		int color;
		int width;

		private TextLabel(
				int x,
				int y,
				String text,
				int color,
				int width) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.color = color;
			this.width = width;
		}
        private TextLabel(int x, int y, String text, int color) { this(x, y, text, color, Integer.MAX_VALUE); }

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
    }

    @Environment(EnvType.CLIENT)
    private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {
    }

	@Environment(EnvType.CLIENT)
	private record ModalRect(int x, int y, int width, int height) {
		private boolean contains(double mouseX, double mouseY) {
			return inside(mouseX, mouseY, x, y, width, height);
		}
	}

    /**
     * Builds the native-state editor: a list of three fixed states below a help text, and name,
     * colour and description fields for the selected one. The list starts after the wrapped help;
     * for example, two help lines put it at top + 136 + 24 + 12 = top + 172.
     */
    private void addNativeStateWidgets(FactionLayout layout) {
        JsonObject nativeStates = object(activeStateProfile(), "nativeStates");
        int x = layout.mainX() + 12;
        int width = layout.mainW() - 24;
        int helpLines = addWrappedLabels(x, layout.top() + 36 + 100, width,
                tr("dochi.faction_editor.statuses.native_help"), DrmUiTextColors.secondary());
        int listY = layout.top() + 36 + 100 + helpLines * 12 + 12;
        // These three ids are fixed, so the native list never grows or shrinks and has no add or
        // remove buttons.
        List<String> ids = List.of("unfriendly", "neutral", "friendly");
        selectedState = clamp(selectedState, 0, ids.size() - 1);
        int listW = Math.min(240, width);
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            JsonObject state = object(nativeStates, id);
            String name = string(state, "name", id);
            // Each row is at least 24 pixels and grows when the state name wraps within the
            // 240-pixel list width.
            int rowH = Math.max(24, EditorFormStyle.height(this.font, name, listW, EditorFormStyle.Role.ROW));
            final int stateIndex = index;
            // Unlike the custom state list, native rows are real button widgets, so selection
            // works through normal child dispatch rather than HitRow tests.
            Button button = this.<Button>addRenderableWidget(
                    new EditorOwnerFormFlow.Control(x, listY, listW, rowH, button2 -> {
                syncActiveTab();
                selectedState = stateIndex;
                init();
            }));
            button.setMessage(DochiGameEditorText.literal(name));
            StyledButton style = new StyledButton(button, x, listY, listW, rowH, name, false);
            styledButtons.add(style);
            // Marks the row of the selected state so it draws in the selected ROW style.
            formStyles.put(style, new EditorFormStyle.State(EditorFormStyle.Role.ROW, index == selectedState));
            listY += rowH + 4;
        }
        String id = ids.get(selectedState);
        JsonObject entry = object(nativeStates, id);
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 144;
        labels.add(new TextLabel(detailX, detailY, tr("dochi.faction_editor.statuses.state_name"),
                DrmUiTextColors.primary()));
        addBox("native." + id + ".name", detailX, detailY + 16, Math.min(200, detailW), string(entry, "name", id),
                128);
        labels.add(new TextLabel(detailX, detailY + 48, tr("dochi.faction_editor.statuses.color"),
                DrmUiTextColors.primary()));
        String field = "native." + id + ".color";
        // A maximum of seven characters fits "#RRGGBB". An empty colour is shown as empty, while
        // the swatch falls back to white.
        addBox(field, detailX, detailY + 64, 82, string(entry, "color", ""), 7);
        // The colour passed to the picker is read when the widgets are built; later typing only
        // shows up on the swatch through its live field lookup.
        addColorSwatchButton(detailX + 90, detailY + 64, 24, field, string(entry, "color", "#FFFFFF"),
                button2 -> openColorPicker(field, string(entry, "color", "#FFFFFF")));
        labels.add(new TextLabel(detailX, detailY + 96, tr("dochi.faction_editor.statuses.state_description"),
                DrmUiTextColors.secondary()));
        int descriptionY = detailY + 112;
        // Fits the description between 36 and 96 pixels above the preview card. With an editor
        // height of 540, bottom is 516, the preview starts at 466 and descriptionY is 112 + 144 +
        // 112 = 368, giving 466 − 8 − 368 = 90.
        int descriptionH = Math.max(36, Math.min(96, statusPreviewY(layout) - 8 - descriptionY));
        addMultilineBox("native." + id + ".description", detailX, descriptionY, detailW, descriptionH,
                string(entry, "description", ""), 512);
    }

    /**
     * Builds the custom-state editor: a scrollable list of threshold states, add/remove/up/down
     * buttons at the bottom of the main column, and detail fields for the selected state.
     * selectedState is clamped first, so an empty list still yields index 0.
     */
    private void addCustomStateWidgets(FactionLayout layout) {
        JsonArray states = array(activeStateProfile(), "states");
        selectedState = clamp(selectedState, 0, Math.max(0, states.size() - 1));
        int listX = layout.mainX() + 12;
        int listY = layout.top() + 144;
        int listW = layout.mainW() - 24;
        int actionY = layout.bottom() - 30;
        int viewportH = Math.max(28, actionY - listY - 8);
        // The initial row count assumes 28-pixel rows; populateCompleteRows() later swaps in a
        // viewport measured in pixels.
        int visible = Math.max(1, viewportH / 28);
        stateViewport = new ListViewport(listX, listY, listW, viewportH, states.size(), visible);
        for (int row = 0; row < visible && stateScroll + row < states.size(); row++) {
            int index = stateScroll + row;
            stateRows.add(new HitRow(listX, listY + row * 28, listW - 10, 24, index));
        }
        int buttonGap = 6;
        String addLabel = tr("dochi.faction_editor.statuses.add");
        String removeLabel = tr("dochi.faction_editor.statuses.remove");
        String upLabel = tr("dochi.faction_editor.statuses.up");
        String downLabel = tr("dochi.faction_editor.statuses.down");
        // Each button is limited by the width left after the earlier ones. For example, with a
        // 300-pixel list and an 80-pixel add button, the remove button gets at most 300 − 80 − 6 =
        // 214, and then its own 116 cap applies.
        int addW = compactButtonWidth(addLabel, 60, 104, listW);
        int removeW = compactButtonWidth(removeLabel, 72, 116, listW - addW - buttonGap);
        int upW = compactButtonWidth(upLabel, 52, 88, listW - addW - removeW - buttonGap * 2);
        int downW = compactButtonWidth(downLabel, 60, 96, listW - addW - removeW - upW - buttonGap * 3);
        int buttonX = listX;
        addButton(buttonX, actionY, addW, addLabel, button -> addState());
        buttonX += addW + buttonGap;
        addButton(buttonX, actionY, removeW, removeLabel, button -> removeState());
        buttonX += removeW + buttonGap;
        addButton(buttonX, actionY, upW, upLabel, button -> moveState(-1));
        buttonX += upW + buttonGap;
        addButton(buttonX, actionY, downW, downLabel, button -> moveState(1));
        // selectedStateObject() inserts a default "Neutral" state when the list is empty, so the
        // detail fields always have an object to read.
        JsonObject selected = selectedStateObject();
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 144;
        labels.add(new TextLabel(detailX, detailY, tr("dochi.faction_editor.statuses.state_name"),
                DrmUiTextColors.primary()));
        addBox("state.name", detailX, detailY + 16, Math.min(200, detailW), string(selected, "name", "State"), 128);
        // Splits the detail width into two columns of at least 72 pixels with an 8-pixel gap
        // between them.
        int halfW = Math.max(72, (detailW - 8) / 2);
        labels.add(new TextLabel(detailX, detailY + 50, tr("dochi.faction_editor.statuses.min_points"),
                DrmUiTextColors.primary()));
        addBox("state.minPoints", detailX, detailY + 66, halfW, Integer.toString(integer(selected, "minPoints", 0)),
                12);
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 50, tr("dochi.faction_editor.statuses.color"),
                DrmUiTextColors.primary()));
        int colorX = detailX + halfW + 8;
        int colorW = detailW - halfW - 8;
        // The box is 28 pixels narrower than its column to make room for the 24-pixel swatch and a
        // 4-pixel gap.
        addBox("state.color", colorX, detailY + 66, colorW - 28, string(selected, "color", "#FFFFFF"), 7);
        addColorSwatchButton(colorX + colorW - 24, detailY + 66, 24, "state.color",
                string(selected, "color", "#FFFFFF"),
                button -> openColorPicker("state.color", string(selected, "color", "#FFFFFF")));
        labels.add(new TextLabel(detailX, detailY + 100, tr("dochi.faction_editor.statuses.state_description"),
                DrmUiTextColors.primary()));
        int descriptionY = detailY + 116;
        int descriptionH = Math.max(36, Math.min(96, statusPreviewY(layout) - 8 - descriptionY));
        addMultilineBox("state.description", detailX, descriptionY, detailW, descriptionH,
                string(selected, "description", ""), 512);
    }

    /**
     * Builds the presentation tab: a reorderable list of catalog factions and, for the selected
     * one, icon and banner media settings plus a styled, aligned description. When there is no
     * faction, a message chosen by customNpcsAvailable is shown instead.
     */
    private void addPresentationWidgets() {
        FactionLayout layout = factionLayout();
        List<FactionCatalog> catalog = factionCatalog();
        selectedFaction = clamp(selectedFaction, 0, Math.max(0, catalog.size() - 1));
        int x = layout.mainX() + 12;
        int listW = layout.mainW() - 24;
        labels.add(new TextLabel(x, layout.top() + 12, tr("dochi.faction_editor.tab.presentation"), -7489537));
        int hintLines = addWrappedLabels(x, layout.top() + 27, listW,
                tr("dochi.faction_editor.presentation.drag_hint"), DrmUiTextColors.secondary());
        int y = layout.top() + 36 + hintLines * 12;
        int viewportH = Math.max(28, layout.bottom() - y - 12);
        int visible = Math.max(1, viewportH / 28);
        factionViewport = new ListViewport(x, y, listW, viewportH, catalog.size(), visible);
        for (int row = 0; row < visible && factionScroll + row < catalog.size(); row++) {
            int index = factionScroll + row;
            // Row widths are kept at 48 pixels or more so the drag handle and caption still fit in
            // a narrow column.
            factionRows.add(new HitRow(x, y + row * 28, Math.max(48, listW - 10), 24, index));
        }
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        FactionCatalog selected = selectedCatalog(catalog);
        if (selected == null) {
            labels.add(new TextLabel(detailX, layout.top() + 12,
                    tr(customNpcsAvailable ? "dochi.faction_editor.presentation.empty" : "dochi.faction_editor.presentation.unavailable"),
                    -22416));
            return;
        }
        // presentation() creates an empty entry under the draft's "factions" object when none
        // exists; syncPresentation() later removes entries left entirely empty.
        JsonObject presentation = presentation(selected.id);
        int detailY = layout.top() + 12;
        labels.add(new TextLabel(detailX, detailY, selected.name + "  [" + selected.id + "]",
                parseColor(selected.color, -7489537)));
        FactionSettings.Presentation mediaPresentation;
        // Parsing the whole draft can fail on invalid data. The tab then shows empty media instead
        // of failing to build.
        try {
            mediaPresentation = FactionSettings.fromJson(draft).presentation(selected.id);
        } catch (RuntimeException ignored) {
            mediaPresentation = FactionSettings.Presentation.empty();
        }
        labels.add(new TextLabel(detailX, detailY + 32, tr("dochi.faction_editor.presentation.icon"),
                DrmUiTextColors.primary()));
        FactionSettings.Media iconMedia = mediaPresentation.icon();
        int mediaSettingsW = 82;
        // Media are edited in the GUI maker screen; the result returns through
        // applyPresentationMedia().
        addChoice(detailX, detailY + 48, mediaSettingsW, tr("dochi.faction_editor.presentation.settings"),
                button -> openPresentationMedia(selected.id, "icon"));
        labels.add(new TextLabel(detailX + mediaSettingsW + 10, detailY + 54, mediaPathLabel(iconMedia),
                iconMedia != null && !iconMedia.image().isBlank() ? -5767312 : DrmUiTextColors.secondary()));
        labels.add(new TextLabel(detailX, detailY + 82, tr("dochi.faction_editor.presentation.banner"),
                DrmUiTextColors.primary()));
        FactionSettings.Media bannerMedia = mediaPresentation.banner();
        addChoice(detailX, detailY + 98, mediaSettingsW, tr("dochi.faction_editor.presentation.settings"),
                button -> openPresentationMedia(selected.id, "banner"));
        labels.add(new TextLabel(detailX + mediaSettingsW + 10, detailY + 104, mediaPathLabel(bannerMedia),
                bannerMedia != null && !bannerMedia.image().isBlank() ? -5767312 : DrmUiTextColors.secondary()));
        labels.add(new TextLabel(detailX, detailY + 132, tr("dochi.faction_editor.presentation.description"),
                DrmUiTextColors.primary()));
        addMultilineBox("presentation.description", detailX, detailY + 148, detailW, 104,
                string(presentation, "description", ""), 4096);
        // Places the alignment button just above the top-right corner of the description box. The
        // callback looks the presentation entry up again, because a rebuild may have replaced the
        // earlier object reference.
        this.textAlignment.register("presentation.description",
                tr("dochi.faction_editor.presentation.description"),
                TextBoxAlignment.from(presentation, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
                detailX + detailW - EditorTextAlignmentControl.buttonWidth(),
                detailY + 148 - EditorTextAlignmentControl.buttonHeight(),
                next -> {
                    JsonObject selectedPresentation = presentation(selected.id);
                    TextBoxAlignment.put(selectedPresentation, TextBoxAlignment.key("description"), next);
                    dirty = true;
                    status = tr("dochi.text_alignment.changed");
                    // Each alignment change is recorded as its own undo step before the rebuild.
                    undoHistory.record(GSON.toJson(draft), "description-alignment");
                    init();
                });
        labels.add(new TextLabel(detailX, detailY + 258, tr("dochi.faction_editor.presentation.text_help"),
                DrmUiTextColors.secondary()));
        addWrappedLabels(detailX, detailY + 278, detailW,
                tr("dochi.faction_editor.presentation.resource_hint"),
                DrmUiTextColors.secondary());
    }

    /**
     * Builds the faction management tab from availableFactions: add and remove buttons, a list of
     * non-deleted factions, and detail fields, toggles and a hostile-faction choice for the
     * selected one. List rows index into visibleManagedFactionIndexes(), not directly into the
     * array.
     */
    private void addFactionManagementWidgets() {
        FactionLayout layout = factionLayout();
        List<Integer> indexes = visibleManagedFactionIndexes();
        selectedManagedFaction = clamp(selectedManagedFaction, 0, Math.max(0, indexes.size() - 1));
        int listX = layout.mainX() + 12;
        int listW = layout.mainW() - 24;
        labels.add(new TextLabel(listX, layout.top() + 12, tr("dochi.faction_editor.tab.manage"), -7489537));
        String help = tr(customNpcsAvailable ? "dochi.faction_editor.manage.help" : "dochi.faction_editor.manage.unavailable");
        int helpLines = addWrappedLabels(listX, layout.top() + 28, listW, help,
                customNpcsAvailable ? DrmUiTextColors.secondary() : -22416);
        // Buttons sit under the wrapped help text and the list starts 28 pixels below them; each
        // help line moves both down by 12 pixels.
        int actionY = layout.top() + 32 + helpLines * 12;
        int listY = actionY + 28;
        int viewportH = Math.max(28, layout.bottom() - listY - 12);
        int visible = Math.max(1, viewportH / 28);
        managedFactionViewport = new ListViewport(listX, listY, listW, viewportH, indexes.size(), visible);
        for (int row = 0; row < visible && managedFactionScroll + row < indexes.size(); row++) {
            int index = managedFactionScroll + row;
            managedFactionRows.add(new HitRow(listX, listY + row * 28, Math.max(48, listW - 10), 24, index));
        }
        int gap = 8;
        String addLabel = tr("dochi.faction_editor.manage.add");
        String removeLabel = tr("dochi.faction_editor.manage.remove");
        // Caption-based widths: 84 to 132 pixels for add, 96 to 152 for remove, with remove
        // limited to the width the add button leaves.
        int addButtonW = EditorControlSizing.boundedContentWidth(this.font.width(addLabel), 24, 84, 132,
                listW);
        int removeButtonW = EditorControlSizing.boundedContentWidth(this.font.width(removeLabel), 24, 96,
                152, Math.max(24, listW - addButtonW - gap));
        addButton(listX, actionY, addButtonW, addLabel, button -> addManagedFaction());
        addButton(listX + addButtonW + gap, actionY, removeButtonW, removeLabel, button -> removeManagedFaction());

        JsonObject selected = selectedManagedFaction();
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 12;
        labels.add(new TextLabel(detailX, detailY, tr("dochi.faction_editor.manage.details"), -7489537));
        if (selected == null) {
            labels.add(new TextLabel(detailX, detailY + 34, tr("dochi.faction_editor.manage.empty"),
                    DrmUiTextColors.secondary()));
            return;
        }
        int halfW = Math.max(72, (detailW - 8) / 2);
        labels.add(new TextLabel(detailX, detailY + 28, tr("dochi.faction_editor.manage.name"),
                DrmUiTextColors.primary()));
        // Managed boxes also set catalogDirty on edit, because these values are persisted only
        // through apply_catalog.
        addManagedBox("manage.name", detailX, detailY + 44, detailW, string(selected, "name", ""), 64);
        labels.add(new TextLabel(detailX, detailY + 78, tr("dochi.faction_editor.manage.color"),
                DrmUiTextColors.primary()));
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 78,
                tr("dochi.faction_editor.manage.default_points"), DrmUiTextColors.primary()));
        // The stored colour may be a number or a "#RRGGBB" string; managedFactionColor() always
        // shows it as "#RRGGBB".
        addManagedBox("manage.color", detailX, detailY + 94, halfW - 28, managedFactionColor(selected), 7);
        addColorSwatchButton(detailX + halfW - 24, detailY + 94, 24, "manage.color", managedFactionColor(selected),
                button -> openColorPicker("manage.color", managedFactionColor(selected)));
        addManagedBox("manage.defaultPoints", detailX + halfW + 8, detailY + 94, detailW - halfW - 8,
                Integer.toString(integer(selected, "defaultPoints", 0)), 12);
        labels.add(new TextLabel(detailX, detailY + 128, tr("dochi.faction_editor.manage.neutral_points"),
                DrmUiTextColors.primary()));
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 128,
                tr("dochi.faction_editor.manage.friendly_points"), DrmUiTextColors.primary()));
        addManagedBox("manage.neutralPoints", detailX, detailY + 144, halfW,
                Integer.toString(integer(selected, "neutralPoints", 0)), 12);
        addManagedBox("manage.friendlyPoints", detailX + halfW + 8, detailY + 144, detailW - halfW - 8,
                Integer.toString(integer(selected, "friendlyPoints", 0)), 12);
        // Each toggle flips one boolean on the catalog entry and marks the catalog dirty.
        addToggle(detailX, detailY + 176, compactButtonWidth(tr("dochi.editor.form.faction.hidden"), 96, 220, detailW),
                tr("dochi.editor.form.faction.hidden"), bool(selected, "hidden", false),
                button -> toggleManagedFaction("hidden"));
        addToggle(detailX, detailY + 202,
                compactButtonWidth(tr("dochi.editor.form.faction.attacked"), 96, 220, detailW),
                tr("dochi.editor.form.faction.attacked"),
                bool(selected, "attackedByMobs", false), button -> toggleManagedFaction("attackedByMobs"));
        labels.add(new TextLabel(detailX, detailY + 220, tr("dochi.faction_editor.manage.hostile_ids"),
                DrmUiTextColors.primary()));
        // Shows how many hostile factions are chosen and their names. Editing happens in the
        // faction picker, not in a text field.
        String hostileLabel = hostileFactionSummary(selected);
        addChoice(detailX, detailY + 236, compactButtonWidth(hostileLabel, 132, 260, detailW), hostileLabel,
                button -> openFactionPicker(FactionEditorScreen.PickerPurpose.HOSTILE));
        addWrappedLabels(detailX, detailY + 272, detailW, tr("dochi.faction_editor.manage.apply_help"),
                DrmUiTextColors.secondary());
    }

    /**
     * Builds the runtime tab: the active GUI file with a picker button and a shortcut to the GUI
     * maker on the left, and help text and the dialogue-hover switch on the right.
     */
    private void addRuntimeWidgets() {
        FactionLayout layout = factionLayout();
        int x = layout.mainX() + 12;
        int y = layout.top() + 12;
        int width = layout.mainW() - 24;
        // The find button is a quarter of the column wide, clamped to 72–92 pixels; the GUI box
        // takes the rest minus an 8-pixel gap.
        int findW = Math.min(92, Math.max(72, width / 4));
        labels.add(new TextLabel(x, y, tr("dochi.faction_editor.tab.runtime_screen"), -7489537));
        labels.add(new TextLabel(x, y + 42, tr("dochi.faction_editor.runtime.active_gui"),
                DrmUiTextColors.primary()));
        addBox("runtime.activeGui", x, y + 58, width - findW - 8,
                string(draft, "activeGui", "default_faction_gui.json"), 256);
        addButton(x + width - findW, y + 58, findW,
                EditorControlStyle.findLabel(tr("dochi.faction_editor.runtime.find")),
                button -> openGuiPicker());
        String openGuiMakerLabel = tr("dochi.faction_editor.runtime.open_gui_maker");
        addButton(x, y + 102, compactButtonWidth(openGuiMakerLabel, 112, 180, width), openGuiMakerLabel, button -> {
            // Copies pending edits into the draft before another screen replaces this one.
            syncActiveTab();
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "faction"));
        });

        int rightX = layout.rightX() + 12;
        int rightW = layout.rightW() - 24;
        labels.add(new TextLabel(rightX, y, tr("dochi.faction_editor.runtime.active_gui"), -7489537));
        addWrappedLabels(rightX, y + 42, rightW, tr("dochi.faction_editor.runtime.help"),
                DrmUiTextColors.secondary());
        labels.add(new TextLabel(rightX, y + 72, "config/dochi_rpg_maker/gui/", -9459457));
        labels.add(new TextLabel(rightX, y + 112, tr("dochi.faction_editor.runtime.dialogue_hover"), -7489537));
        String dialogueHoverLabel = tr("dochi.faction_editor.runtime.dialogue_hover_value",
                bool(draft, "dialogueNpcFactionHover", false) ? "ON" : "OFF");
        // The switch writes straight into the draft and rebuilds. Its caption shows ON or OFF from
        // the stored flag, which defaults to off.
        addButton(rightX, y + 130, compactButtonWidth(dialogueHoverLabel, 112, 220, rightW), dialogueHoverLabel,
                button -> {
            draft.addProperty("dialogueNpcFactionHover", !bool(draft, "dialogueNpcFactionHover", false));
            dirty = true;
            init();
        });
        addWrappedLabels(rightX, y + 158, rightW, tr("dochi.faction_editor.runtime.dialogue_hover_help"),
                DrmUiTextColors.secondary());
    }

    @Environment(EnvType.CLIENT)
    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }

    /**
     * Adds the GUI picker's search box and select/cancel buttons. The file rows themselves are
     * drawn and hit-tested by hand in renderGuiPicker() and handleMouseClicked().
     */
    private void addGuiPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("gui.search", layout.searchX(), layout.searchY(), layout.searchWidth(),
                guiSearch, 128);
        // This responder replaces the one addBox() installed, so typing a search term does not
        // mark the draft dirty; a new term also scrolls back to the top.
        setBoxResponder(search, value -> {
            guiSearch = value == null ? "" : value;
            guiScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("dochi.faction_editor.runtime.select"), button -> selectGui());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("dochi.faction_editor.runtime.cancel"), button -> {
                    guiPickerOpen = false;
                    init();
                });
    }

    /**
     * Adds the faction picker's search box and done/cancel buttons; the selectable rows are
     * HitRows built while drawing.
     */
    private void addFactionPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("faction_picker.search", layout.searchX(), layout.searchY(),
                layout.searchWidth(), factionPickerSearch, 128);
        setBoxResponder(search, value -> {
            factionPickerSearch = value == null ? "" : value;
            factionPickerScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("dochi.faction_editor.faction_picker.done"), button -> confirmFactionPicker());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("dochi.faction_editor.runtime.cancel"), button -> closeFactionPicker());
    }

    /**
     * Opens the faction picker with the current choice preselected. For HOSTILE, the selected
     * managed faction's hostileIds are loaded, skipping non-numeric and negative values. For
     * STATE_SCOPE, the scoped faction is preselected. With no managed faction selected, a HOSTILE
     * request returns without opening.
     */
    private void openFactionPicker(PickerPurpose purpose) {
        syncActiveTab();
        factionPickerPurpose = purpose;
        factionPickerSearch = "";
        factionPickerScroll = 0;
        factionPickerSelection.clear();
        if (purpose == PickerPurpose.HOSTILE) {
            JsonObject selected = selectedManagedFaction();
            if (selected == null) {
                return;
            }
            for (JsonElement element : array(selected, "hostileIds")) {
                try {
                    int id = element.getAsInt();
                    if (id >= 0) {
                        factionPickerSelection.add(id);
                    }
                } catch (RuntimeException ignored) {
                    // Non-numeric entries are skipped.
                }
            }
        } else if (selectedStateFactionId >= 0) {
            factionPickerSelection.add(selectedStateFactionId);
        }
        factionPickerOpen = true;
        factionPickerScrollbarDragging = false;
        init();
    }

    /**
     * Writes the picker result back. HOSTILE stores the ids in ascending order on the catalog
     * entry and marks the catalog dirty. STATE_SCOPE takes the first selected id; an empty
     * selection gives -1, which also turns faction scope off.
     */
    private void confirmFactionPicker() {
        if (factionPickerPurpose == PickerPurpose.HOSTILE) {
            JsonObject selected = selectedManagedFaction();
            if (selected != null) {
                JsonArray ids = new JsonArray();
                factionPickerSelection.stream().sorted().forEach(ids::add);
                selected.add("hostileIds", ids);
                catalogDirty = true;
                dirty = true;
            }
        } else {
            selectedStateFactionId = factionPickerSelection.stream().findFirst().orElse(-1);
            factionStateScope = selectedStateFactionId >= 0;
            selectedState = 0;
        }
        closeFactionPicker();
    }

    private void closeFactionPicker() {
        factionPickerOpen = false;
        factionPickerScrollbarDragging = false;
        factionPickerRows.clear();
        init();
    }

    /**
     * Adds the load flyout's search box and buttons; entries are drawn by renderSettingsLoad().
     */
    private void addSettingsLoadWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("settings.search", layout.searchX(), layout.searchY(),
                layout.searchWidth(), settingsSearch, 128);
        setBoxResponder(search, value -> {
            settingsSearch = value == null ? "" : value;
            settingsScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("dochi.faction_editor.file.load_action"), button -> loadSelectedSettings());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("dochi.faction_editor.runtime.cancel"), button -> closeSettingsFlyouts());
    }

    /**
     * Adds the name box for Save As. The path preview in renderSettingsSaveAs() shows the
     * sanitized form of whatever is typed.
     */
    private void addSettingsSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditBox name = addBox("settings.save_as_name", layout.nameX(), layout.nameY(), layout.nameWidth(),
                settingsSaveAsName, 96);
        setBoxResponder(name, value -> settingsSaveAsName = value == null ? "" : value);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("dochi.faction_editor.button.save_as"), button -> saveAsPreset());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("dochi.faction_editor.runtime.cancel"), button -> closeSettingsFlyouts());
    }

    /**
     * Opens the load flyout and closes the others. It asks the pipeline for the preset list, which
     * arrives later in receiveServerJsonList(); that method re-inits while the flyout is still
     * open.
     */
    private void openSettingsLoad() {
        syncActiveTab();
        settingsLoadOpen = true;
        settingsSaveAsOpen = false;
        guiPickerOpen = false;
        closeConfirmOpen = false;
        settingsSearch = "";
        settingsScroll = 0;
        selectedSettingsEntry = "@active/settings.json";
        settingsScrollbarDragging = false;
        jsonPipeline.requestList("faction_preset");
        init();
    }

    /**
     * Opens the Save As flyout with a default name and refreshes the preset list, which
     * saveAsPreset() uses to reject existing names.
     */
    private void openSettingsSaveAs() {
        syncActiveTab();
        settingsSaveAsOpen = true;
        settingsLoadOpen = false;
        guiPickerOpen = false;
        closeConfirmOpen = false;
        settingsSaveAsName = "faction_settings";
        jsonPipeline.requestList("faction_preset");
        init();
    }

    /**
     * Closes both file flyouts and ends any scrollbar drag that was started inside them.
     */
    private void closeSettingsFlyouts() {
        settingsLoadOpen = false;
        settingsSaveAsOpen = false;
        settingsScrollbarDragging = false;
        settingsScrollbarGrabOffsetY = 0;
        init();
    }

    /**
     * Loads the entry chosen in the flyout. The live settings row reloads settings.json from the
     * server. A preset path must be one of the listed presets; otherwise a status asks for a
     * selection and the flyout stays open. The flyout is closed with init() before the request, so
     * the status shows at once.
     */
    private void loadSelectedSettings() {
        String selected = selectedSettingsEntry == null ? "" : selectedSettingsEntry;
        if ("@active/settings.json".equals(selected)) {
            settingsLoadOpen = false;
            status = tr("dochi.faction_editor.status.loading");
            init();
            requestSettingsLoad("faction_settings", "settings.json", false);
            return;
        }
        if (!settingsPresetFiles.contains(selected)) {
            status = tr("dochi.faction_editor.file.select_required");
            return;
        }
        settingsLoadOpen = false;
        status = tr("dochi.faction_editor.file.loading_preset", selected);
        init();
        requestSettingsLoad("faction_preset", selected, true);
    }

    /**
     * Saves the draft as a new preset. The name is sanitized and must be non-empty and not match a
     * listed preset ignoring case. The preset carries the active revision and a copy of the
     * catalog under "managedFactions", so loading it later restores both. A validation failure
     * only sets the status.
     */
    private void saveAsPreset() {
        syncActiveTab();
        String file = sanitizePresetFile(settingsSaveAsName);
        if (file.isBlank()) {
            status = tr("dochi.faction_editor.file.name_required");
            return;
        }
        if (settingsPresetFiles.stream().anyMatch(file::equalsIgnoreCase)) {
            status = tr("dochi.faction_editor.file.exists", file);
            return;
        }
        try {
            FactionSettings validated = FactionSettings.fromJson(draft).withRevision(activeRevision);
            JsonObject preset = validated.toJson();
            preset.add("managedFactions", availableFactions.deepCopy());
            startSave("faction_preset", file, GSON.toJson(preset), true);
        } catch (RuntimeException exception) {
            status = tr("dochi.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    /**
     * Lists the live settings row first, but only when the search is empty or matches its label or
     * "settings.json", followed by presets containing the search text, sorted ignoring case. The
     * returned list is immutable.
     */
    private List<String> filteredSettingsEntries() {
        String needle = settingsSearch == null ? "" : settingsSearch.trim().toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        if (needle.isBlank()
                || tr("dochi.faction_editor.file.active_settings").toLowerCase(Locale.ROOT).contains(needle)
                || "settings.json".contains(needle)) {
            result.add("@active/settings.json");
        }
        settingsPresetFiles.stream()
                .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(result::add);
        return List.copyOf(result);
    }

    private String settingsEntryLabel(String entry) {
        return "@active/settings.json".equals(entry)
                ? tr("dochi.faction_editor.file.active_settings")
                : "presets/" + entry;
    }

    /**
     * Turns a typed name into a preset file name: keep the part after the last slash or backslash,
     * drop a ".json" suffix in any case, replace characters other than letters, digits, "_", "."
     * and "-" with "_", strip leading dots, then append ".json". For example, "drafts\\My
     * Set.JSON" becomes "My_Set.json", and "..." becomes "", which callers treat as missing.
     */
    private static String sanitizePresetFile(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) {
            clean = clean.substring(slash + 1);
        }
        if (clean.toLowerCase(Locale.ROOT).endsWith(".json")) {
            clean = clean.substring(0, clean.length() - 5);
        }
        clean = clean.replaceAll("[^A-Za-z0-9_.-]", "_");
        while (clean.startsWith(".")) {
            clean = clean.substring(1);
        }
        // 91 characters plus the five-character suffix gives at most 96, matching the Save As name
        // box limit.
        if (clean.length() > 91) {
            clean = clean.substring(0, 91);
        }
        return clean.isBlank() ? "" : clean + ".json";
    }

    /**
     * Places save, close and cancel as three 82-pixel buttons right-aligned 90 pixels apart, 34
     * pixels above the bottom of the close-confirmation modal.
     */
    private void addCloseConfirmWidgets() {
        ModalRect modal = closeConfirmRect();
        int buttonY = modal.y() + modal.height() - 34;
        addButton(modal.x() + modal.width() - 282, buttonY, 82,
                tr("dochi.faction_editor.button.save"), button -> saveAndClose());
        addButton(modal.x() + modal.width() - 192, buttonY, 82,
                tr("dochi.faction_editor.button.close"), button -> discardAndClose());
        addButton(modal.x() + modal.width() - 102, buttonY, 82,
                tr("dochi.faction_editor.runtime.cancel"), button -> {
                    closeConfirmOpen = false;
                    init();
                });
    }

    /**
     * Opens the GUI picker, preselects the current activeGui, and starts a new scan. The pipeline
     * list reply triggers one load per file, and only files recognised as faction GUIs are
     * offered.
     */
    private void openGuiPicker() {
        syncActiveTab();
        guiPickerOpen = true;
        closeConfirmOpen = false;
        guiScrollbarDragging = false;
        guiScrollbarGrabOffsetY = 0;
        guiSearch = "";
        selectedGui = string(draft, "activeGui", "default_faction_gui.json");
        factionGuiFiles.clear();
        guiScanRequests.clear();
        jsonPipeline.requestList("gui");
        init();
    }

    /**
     * Writes the chosen GUI into the draft; an empty choice is refused with a status message.
     */
    private void selectGui() {
        if (selectedGui.isBlank()) {
            status = tr("dochi.faction_editor.runtime.select_required");
            return;
        }
        draft.addProperty("activeGui", selectedGui);
        dirty = true;
        guiPickerOpen = false;
        guiScrollbarDragging = false;
        status = tr("dochi.faction_editor.runtime.selected", selectedGui);
        init();
    }

    /**
     * Copies the values typed into the active tab's widgets into the draft. It must run before
     * anything that calls init() or reads the draft, because init() discards the widgets. Before
     * the first load it does nothing.
     */
    private void syncActiveTab() {
        if (!loaded) {
            return;
        }
        switch (activeTab) {
            case STATUSES -> syncStatuses();
            case FACTION_MANAGEMENT -> syncManagedFaction();
            case PRESENTATION -> syncPresentation();
            case RUNTIME_SCREEN -> syncRuntime();
            default -> {
                // Nothing to sync for other tabs.
            }
        }
    }

    /**
     * Copies native-state fields and the selected custom state's fields into the active profile.
     * Each field is written only when its widget exists in the current build.
     */
    private void syncStatuses() {
        // In faction scope without an override no state fields are shown, and returning here keeps
        // activeStateProfile() from resolving to the global draft.
        if (factionStateScope && !hasActiveStateOverride()) {
            return;
        }
        JsonObject profile = activeStateProfile();
        JsonObject nativeStates = object(profile, "nativeStates");
        for (String id : List.of("unfriendly", "neutral", "friendly")) {
            EditBox name = fields.get("native." + id + ".name");
            EditBox color = fields.get("native." + id + ".color");
            MultiLineEditBox description = multilineFields.get("native." + id + ".description");
            // An id with none of its three widgets is skipped, so only the state shown in the
            // detail panel is touched.
            if (name == null && color == null && description == null) {
                continue;
            }
            JsonObject entry = object(nativeStates, id);
            if (name != null) {
                entry.addProperty("name", getBoxValue(name));
            }
            if (color != null) {
                entry.addProperty("color", getBoxValue(color));
            }
            if (description != null) {
                entry.addProperty("description", getMultilineValue(description));
            }
            nativeStates.add(id, entry);
        }
        profile.add("nativeStates", nativeStates);

        if (fields.containsKey("state.name")) {
            JsonObject state = selectedStateObject();
            state.addProperty("name", value("state.name"));
            // Text that is not an integer keeps the stored threshold instead of resetting it to 0.
            state.addProperty("minPoints", parseInt(value("state.minPoints"), integer(state, "minPoints", 0)));
            state.addProperty("color", value("state.color"));
            state.addProperty("description", value("state.description"));
        }
    }

    /**
     * Writes the description back to the selected faction's presentation entry. A copy is edited
     * and then either stored, or removed when the entry holds no media, description, styles, sort
     * order or category, so browsing factions does not leave empty entries behind.
     */
    private void syncPresentation() {
        List<FactionCatalog> catalog = factionCatalog();
        FactionCatalog selected = selectedCatalog(catalog);
        if (selected == null || !multilineFields.containsKey("presentation.description")) {
            return;
        }
        JsonObject factions = object(draft, "factions");
        JsonObject entry = presentation(selected.id).deepCopy();
        entry.addProperty("description", value("presentation.description"));
        // presentationMedia() reads the media object and its texture fallback, so an entry counts
        // as empty only when both icon and banner are empty.
        boolean empty = presentationMedia(entry, "icon").emptyValue()
                && presentationMedia(entry, "banner").emptyValue()
                && string(entry, "description", "").isBlank()
                && array(entry, "descriptionStyles").size() == 0
                && integer(entry, "sortOrder", 0) == 0
                && string(entry, "category", "").isBlank();
        if (empty) {
            factions.remove(Integer.toString(selected.id));
        } else {
            factions.add(Integer.toString(selected.id), entry);
        }
        draft.add("factions", factions);
    }

    /**
     * Copies the management tab's boxes into the selected catalog entry. The name is trimmed, and
     * a colour or point value that does not parse keeps the stored value.
     */
    private void syncManagedFaction() {
        JsonObject selected = selectedManagedFaction();
        if (selected == null || !fields.containsKey("manage.name")) {
            return;
        }
        selected.addProperty("name", value("manage.name").trim());
        selected.addProperty("color", parseColorValue(value("manage.color"),
                managedFactionColorValue(selected)));
        selected.addProperty("defaultPoints", parseInt(value("manage.defaultPoints"),
                integer(selected, "defaultPoints", 0)));
        selected.addProperty("neutralPoints", parseInt(value("manage.neutralPoints"),
                integer(selected, "neutralPoints", 0)));
        selected.addProperty("friendlyPoints", parseInt(value("manage.friendlyPoints"),
                integer(selected, "friendlyPoints", 0)));
        if (fields.containsKey("manage.hostileIds")) {
            JsonArray hostileIds = new JsonArray();
            for (String part : value("manage.hostileIds").split("[,\\s]+")) {
                if (!part.isBlank()) {
                    hostileIds.add(parseInt(part, 0));
                }
            }
            selected.add("hostileIds", hostileIds);
        }
    }

    /**
     * Appends a new catalog entry with id -1, a numbered name not already used (compared ignoring
     * case), white colour, zero points, no flags and no hostile ids, then selects it. This
     * requires customNpcsAvailable, because only apply_catalog can create it.
     */
    private void addManagedFaction() {
        syncActiveTab();
        if (!customNpcsAvailable) {
            status = tr("dochi.faction_editor.status.customnpcs_required");
            return;
        }
        int suffix = 1;
        String name;
        do {
            // Tries suffix 1, 2, 3… until managedFactionNameExists() reports no clash among
            // non-deleted entries.
            name = tr("dochi.faction_editor.manage.new_name", suffix++);
        } while (managedFactionNameExists(name));
        JsonObject faction = new JsonObject();
        faction.addProperty("id", -1);
        faction.addProperty("name", name);
        faction.addProperty("color", 0xFFFFFF);
        faction.addProperty("defaultPoints", 0);
        faction.addProperty("neutralPoints", 0);
        faction.addProperty("friendlyPoints", 0);
        faction.addProperty("hidden", false);
        faction.addProperty("attackedByMobs", false);
        faction.add("hostileIds", new JsonArray());
        availableFactions.add(faction);
        // The new entry is the last visible one, so its visible index is the list size minus one.
        selectedManagedFaction = Math.max(0, visibleManagedFactionIndexes().size() - 1);
        catalogDirty = true;
        dirty = true;
        status = tr("dochi.faction_editor.status.faction_added");
        init();
    }

    /**
     * Removes the selected catalog faction. An entry never applied (id below 0) is dropped from
     * the array. An existing one is flagged "delete" so it still goes out with apply_catalog, and
     * its presentation, state override, order position and every hostile reference to it are
     * removed from the draft.
     */
    private void removeManagedFaction() {
        syncActiveTab();
        JsonObject selected = selectedManagedFaction();
        if (selected == null) {
            return;
        }
        int id = integer(selected, "id", -1);
        if (id < 0) {
            List<Integer> indexes = visibleManagedFactionIndexes();
            if (!indexes.isEmpty()) {
                // Unboxing to int selects JsonArray's index-based remove. selectedManagedFaction
                // was clamped by the selectedManagedFaction() call above, so the index is in
                // range.
                availableFactions.remove(indexes.get(selectedManagedFaction).intValue());
            }
        } else {
            selected.addProperty("delete", true);
            object(draft, "factions").remove(Integer.toString(id));
            object(draft, "stateOverrides").remove(Integer.toString(id));
            removeFactionFromOrder(id);
            removeHostileFactionReference(id);
        }
        // Reclamps after the list shrank, so deleting the last row selects the new last row.
        selectedManagedFaction = clamp(selectedManagedFaction, 0,
                Math.max(0, visibleManagedFactionIndexes().size() - 1));
        catalogDirty = true;
        dirty = true;
        status = tr("dochi.faction_editor.status.faction_removed");
        init();
    }

    /**
     * Flips one boolean flag, missing meaning false, on the selected catalog entry.
     */
    private void toggleManagedFaction(String key) {
        syncActiveTab();
        JsonObject selected = selectedManagedFaction();
        if (selected == null) {
            return;
        }
        selected.addProperty(key, !bool(selected, key, false));
        catalogDirty = true;
        dirty = true;
        init();
    }

    /**
     * Walks backwards so removing an element does not shift the next index to be checked.
     */
    private void removeFactionFromOrder(int factionId) {
        JsonArray order = array(draft, "factionOrder");
        for (int index = order.size() - 1; index >= 0; index--) {
            try {
                if (order.get(index).getAsInt() == factionId) {
                    order.remove(index);
                }
            } catch (RuntimeException ignored) {
                // Non-numeric entries are left in place.
            }
        }
        draft.add("factionOrder", order);
    }

    /**
     * Rebuilds every catalog entry's hostileIds without the removed id. Deleted entries are
     * included and non-numeric values are dropped as well.
     */
    private void removeHostileFactionReference(int factionId) {
        for (JsonElement element : availableFactions) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject faction = element.getAsJsonObject();
            JsonArray filtered = new JsonArray();
            for (JsonElement hostile : array(faction, "hostileIds")) {
                try {
                    if (hostile.getAsInt() != factionId) {
                        filtered.add(hostile.deepCopy());
                    }
                } catch (RuntimeException ignored) {
                    // Non-numeric entries are dropped.
                }
            }
            faction.add("hostileIds", filtered);
        }
    }

    /**
     * Hands the faction's icon and banner to the GUI maker screen for editing. The description is
     * synced first so the parsed settings include it. Each target lists the component kinds it may
     * take its media from, and changes come back through applyPresentationMedia(). Invalid
     * settings stop here with their message as status.
     */
    private void openPresentationMedia(int factionId, String initialTarget) {
        syncPresentation();
        FactionSettings.Presentation presentation;
        try {
            presentation = FactionSettings.fromJson(draft).presentation(factionId);
        } catch (RuntimeException exception) {
            status = exception.getMessage() == null ? "Invalid faction presentation." : exception.getMessage();
            return;
        }
        List<GuiMakerExternalApplyContext.Target> targets = List.of(
                new GuiMakerExternalApplyContext.Target("icon", tr("dochi.faction_editor.presentation.icon"),
                        List.of("faction_icon", "faction_list"), externalMediaValue(presentation.icon())),
                new GuiMakerExternalApplyContext.Target("banner", tr("dochi.faction_editor.presentation.banner"),
                        List.of("faction_banner"), externalMediaValue(presentation.banner())));
        FactionCatalog selected = selectedCatalog(factionCatalog());
        String title = tr("dochi.faction_editor.presentation.apply_title",
                selected == null ? Integer.toString(factionId) : selected.name);
        GuiMakerExternalApplyContext context = new GuiMakerExternalApplyContext(title, this, initialTarget,
                targets, change -> applyPresentationMedia(factionId, change));
        EditorGuiScaleGuard.openEditorScreen(
                new GuiMakerScreen(entityId, document, "faction", string(draft, "activeGui", "default_faction_gui.json"), context, true));
    }

    /**
     * Stores a media change from the GUI maker as "<target>Media" and "<target>Texture" on the
     * presentation entry. The texture keeps the image path only in image mode and is otherwise
     * blank. Target keys other than icon and banner are ignored.
     */
    private void applyPresentationMedia(int factionId, GuiMakerExternalApplyContext.Change change) {
        if (change == null || (!"icon".equals(change.targetKey()) && !"banner".equals(change.targetKey()))) {
            return;
        }
        GuiMakerExternalApplyContext.MediaValue value = change.media();
        FactionSettings.Media media = new FactionSettings.Media(
                value.mode(),
                value.image(),
                value.imageFit(),
                value.cropEnabled(),
                value.cropX(),
                value.cropY(),
                value.cropW(),
                value.cropH(),
                value.sourceW(),
                value.sourceH(),
                value.itemId(),
                value.itemCount(),
                value.itemSize());
        JsonObject entry = presentation(factionId);
        entry.add(change.targetKey() + "Media", media.toJson());
        entry.addProperty(change.targetKey() + "Texture", "image".equals(media.mode()) ? media.image() : "");
        dirty = true;
    }

    /**
     * Converts settings media to the GUI maker's value type; null becomes empty "stretch" media.
     */
    private GuiMakerExternalApplyContext.MediaValue externalMediaValue(FactionSettings.Media media) {
        FactionSettings.Media safe = media == null ? FactionSettings.Media.empty("stretch") : media;
        return new GuiMakerExternalApplyContext.MediaValue(safe.mode(), safe.image(), safe.imageFit(),
                safe.cropEnabled(), safe.cropX(), safe.cropY(), safe.cropW(), safe.cropH(),
                safe.sourceW(), safe.sourceH(), safe.itemId(), safe.itemCount(), safe.itemSize());
    }

    /**
     * Reads "<key>Media" with "<key>Texture" as the fallback image path. object() adds an empty
     * media object to the entry when it is missing.
     */
    private FactionSettings.Media presentationMedia(JsonObject entry, String key) {
        return FactionSettings.Media.fromJson(object(entry, key + "Media"), string(entry, key + "Texture", ""),
                "Faction " + key);
    }

    /**
     * Shows the image path when one is set, otherwise the item id for item media, otherwise the
     * "empty" caption.
     */
    private String mediaPathLabel(FactionSettings.Media media) {
        FactionSettings.Media safe = media == null ? FactionSettings.Media.empty("stretch") : media;
        if (!safe.image().isBlank()) {
            return safe.image();
        }
        if ("item".equals(safe.mode()) && !safe.itemId().isBlank()) {
            return tr("dochi.faction_editor.presentation.media_item", safe.itemId());
        }
        return tr("dochi.faction_editor.presentation.media_empty");
    }

    private void syncRuntime() {
        if (fields.containsKey("runtime.activeGui")) {
            draft.addProperty("activeGui", value("runtime.activeGui"));
        }
    }

    /**
     * Handles the list copy/paste shortcut on the statuses and management tabs when no flyout,
     * style menu, picker or alignment flyout is open. C copies the selected row; any other matched
     * shortcut pastes. The shortcut is consumed even when nothing was copied.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if ((activeTab != Tab.STATUSES && activeTab != Tab.FACTION_MANAGEMENT) || !loaded
                || blockingFlyoutOpen() || textStyleRect != null || colorPickerRect != null
                || textAlignment.isOpen()
                || !EditorListClipboard.shortcut(this, key, modifiers)) {
            return false;
        }
        syncActiveTab();
        if (activeTab == Tab.FACTION_MANAGEMENT) {
            // Without customNpcsAvailable the shortcut falls through to normal key handling, so
            // catalog rows cannot be pasted.
            if (!customNpcsAvailable) {
                return false;
            }
            if (key == GLFW.GLFW_KEY_C) {
                JsonObject selected = selectedManagedFaction();
                if (selected != null) {
                    EditorListClipboard.copy("faction.definitions", List.of(selected));
                }
            } else {
                for (JsonElement value : EditorListClipboard.read("faction.definitions")) {
                    JsonObject row = value.getAsJsonObject();
                    // Pasted factions become new entries: id -1, no delete flag, and a unique
                    // "<name> Copy" name, then "<name> Copy 2", "Copy 3" and so on.
                    row.addProperty("id", -1);
                    row.remove("delete");
                    String base = string(row, "name", "Faction") + " Copy";
                    String name = base;
                    int n = 2;
                    while (managedFactionNameExists(name)) {
                        name = base + " " + n++;
                    }
                    row.addProperty("name", name);
                    availableFactions.add(row);
                }
                selectedManagedFaction = Math.max(0, visibleManagedFactionIndexes().size() - 1);
                catalogDirty = true;
                dirty = true;
                init();
            }
            return true;
        }
        JsonArray states = array(activeStateProfile(), "states");
        if (key != GLFW.GLFW_KEY_C) {
            for (JsonElement value : EditorListClipboard.read("faction.states")) {
                // Pasting respects the same limit of 32 states as addState(); the remaining
                // clipboard rows are dropped.
                if (states.size() >= 32) {
                    break;
                }
                JsonObject row = value.getAsJsonObject();
                // Each pasted state gets a fresh id so ids stay unique within the profile.
                row.addProperty("id", uniqueStateId(states));
                states.add(row);
            }
            selectedState = Math.max(0, states.size() - 1);
            dirty = true;
            init();
            return true;
        }
        if (selectedState >= 0 && selectedState < states.size()) {
            EditorListClipboard.copy("faction.states", List.of(states.get(selectedState)));
        }
        return true;
    }

    /**
     * Appends a custom state 100 points above the last state's threshold, or at 0 for an empty
     * list. For example, when the last state starts at 600, the new one starts at 700. The list is
     * capped at 32 states.
     */
    private void addState() {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        if (states.size() >= 32) {
            status = tr("dochi.faction_editor.statuses.max_states");
            return;
        }
        JsonObject last = states.size() == 0 ? new JsonObject() : states.get(states.size() - 1).getAsJsonObject();
        int min = states.size() == 0 ? 0 : integer(last, "minPoints", 0) + 100;
        JsonObject state = new JsonObject();
        state.addProperty("id", uniqueStateId(states));
        state.addProperty("minPoints", min);
        state.addProperty("name", tr("dochi.faction_editor.statuses.new_state"));
        state.addProperty("color", "#FFFFFF");
        state.addProperty("description", "");
        states.add(state);
        selectedState = states.size() - 1;
        dirty = true;
        init();
    }

    /**
     * Removes the selected state but refuses to remove the last one, so a custom profile keeps at
     * least one state.
     */
    private void removeState() {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        if (states.size() <= 1) {
            status = tr("dochi.faction_editor.statuses.min_states");
            return;
        }
        states.remove(clamp(selectedState, 0, states.size() - 1));
        selectedState = clamp(selectedState, 0, states.size() - 1);
        dirty = true;
        init();
    }

    /**
     * Moves the selected state one place and swaps the two thresholds along with it, so thresholds
     * keep their order by position. For example, A(0), B(300) with B moved up gives B(0), A(300).
     * Moving past either end does nothing.
     */
    private void moveState(int direction) {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        int from = clamp(selectedState, 0, Math.max(0, states.size() - 1));
        int to = clamp(from + direction, 0, Math.max(0, states.size() - 1));
        if (from == to) {
            return;
        }
        JsonObject moving = states.get(from).getAsJsonObject();
        JsonObject displaced = states.get(to).getAsJsonObject();
        int movingMin = integer(moving, "minPoints", 0);
        int displacedMin = integer(displaced, "minPoints", 0);
        moving.addProperty("minPoints", displacedMin);
        displaced.addProperty("minPoints", movingMin);
        states.set(from, displaced);
        states.set(to, moving);
        selectedState = to;
        dirty = true;
        init();
    }

    /**
     * Replaces the draft with defaults but keeps its revision. The pending load is cancelled by
     * setting its id and deadline to 0, so a late reply cannot overwrite the new draft. The
     * catalog is left as it is.
     */
    private void createNewDraft() {
        if (!loaded) {
            return;
        }
        settingsLoadRequest = 0L;
        settingsLoadDeadline = 0L;
        cancelFactionOrderDrag();
        long revision = longValue(draft, "revision", 0L);
        draft = FactionSettings.defaults().withRevision(revision).toJson();
        selectedState = 0;
        selectedFaction = 0;
        factionStateScope = false;
        selectedStateFactionId = -1;
        dirty = true;
        status = tr("dochi.faction_editor.status.new_draft");
        init();
    }

    /**
     * Same as creating a new draft, only with a different status message.
     */
    private void resetDraft() {
        createNewDraft();
        status = tr("dochi.faction_editor.status.reset");
    }

    /**
     * Records what is being loaded so the reply can be matched by kind and path, and starts a
     * 15-second timeout (15 000 000 000 ns) checked in tick(). The id is assigned only if a
     * synchronous reply did not already clear the request.
     */
    private void requestSettingsLoad(String kind, String path, boolean preset) {
        settingsLoadKind = kind;
        settingsLoadPath = path;
        settingsLoadIsPreset = preset;
        settingsLoadRequest = REQUEST_PENDING_ASSIGNMENT;
        settingsLoadDeadline = System.nanoTime() + 15_000_000_000L;
        long requestId = jsonPipeline.requestLoad(kind, path);
        if (settingsLoadRequest == REQUEST_PENDING_ASSIGNMENT) {
            settingsLoadRequest = requestId;
        }
    }

    /**
     * A plain save; applyAfterSave is cleared so a successful save only reloads.
     */
    private void save() {
        applyAfterSave = false;
        saveSettings();
    }

    /**
     * Saves and then applies. A changed catalog cannot be applied without customNpcsAvailable, in
     * which case any pending save-and-close is cancelled as well.
     */
    private void applyToGame() {
        if (!loaded) {
            return;
        }
        if (catalogDirty && !customNpcsAvailable) {
            closeAfterSave = false;
            status = tr("dochi.faction_editor.status.customnpcs_required");
            return;
        }
        applyAfterSave = true;
        saveSettings();
    }

    /**
     * Validates the draft by parsing it and sends the normalized form to settings.json. The
     * catalog is not part of this file, so catalog edits still need apply_catalog. On failure the
     * pending close and apply are dropped.
     */
    private void saveSettings() {
        syncActiveTab();
        try {
            FactionSettings validated = FactionSettings.fromJson(draft);
            startSave("faction_settings", "settings.json", GSON.toJson(validated.toJson()), false);
        } catch (RuntimeException exception) {
            closeAfterSave = false;
            applyAfterSave = false;
            status = tr("dochi.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    /**
     * Stores the kind, path and preset flag so receiveServerJsonSaveResult() can ignore replies
     * for other saves.
     */
    private void startSave(String kind, String path, String json, boolean preset) {
        saveKind = kind;
        savePath = path;
        saveIsPreset = preset;
        saveRequest = REQUEST_PENDING_ASSIGNMENT;
        status = preset ? tr("dochi.faction_editor.file.saving_preset", path)
                : tr("dochi.faction_editor.status.saving");
        long requestId = jsonPipeline.save(kind, path, json);
        if (saveRequest == REQUEST_PENDING_ASSIGNMENT) {
            saveRequest = requestId;
        }
    }

    /**
     * Leaves for the editor selection screen, or opens the close confirmation when there are
     * unsaved changes. Syncing first makes dirty include the latest typing.
     */
    private void requestClose() {
        cancelFactionOrderDrag();
        syncActiveTab();
        if (dirty) {
            closeConfirmOpen = true;
            guiPickerOpen = false;
            init();
            return;
        }
        openEditorsNow();
    }

    /**
     * Sets closeAfterSave and starts the save; the result handlers open the editor selection once
     * everything succeeds. A changed catalog needs the apply path, because a plain save keeps
     * dirty set and would not close.
     */
    private void saveAndClose() {
        closeConfirmOpen = false;
        closeAfterSave = true;
        init();
        if (catalogDirty) {
            applyToGame();
        } else {
            save();
        }
    }

    /**
     * Closes without saving; dirty is cleared first so nothing asks again.
     */
    private void discardAndClose() {
        closeConfirmOpen = false;
        closeAfterSave = false;
        dirty = false;
        openEditorsNow();
    }

    private void openEditorsNow() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if ("faction_preset".equals(kind)) {
            settingsPresetFiles.clear();
            if (entries != null) {
                entries.stream().filter(path -> path != null && !path.isBlank()).limit(1024)
                        .forEach(settingsPresetFiles::add);
            }
            // Keeps the settings scroll inside the new list size.
            settingsScroll = clamp(settingsScroll, 0, Math.max(0, settingsPresetFiles.size() - 1));
            if (settingsLoadOpen || settingsSaveAsOpen) {
                init();
            }
            return;
        }
        if (!guiPickerOpen || !"gui".equals(kind)) {
            return;
        }
        factionGuiFiles.clear();
        guiScanRequests.clear();
        List<String> safeEntries = entries == null ? List.of() : entries.stream().limit(1024).toList();
        for (String path : safeEntries) {
            long request = jsonPipeline.requestLoad("gui", path);
            guiScanRequests.put(request, path);
        }
        // With no files the scan never gets a load reply, so the "none found" status is set here.
        if (safeEntries.isEmpty()) {
            status = tr("dochi.faction_editor.runtime.none_found");
            init();
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success,
            String json, String message) {
        if (("faction_settings".equals(kind) || "faction_preset".equals(kind))
                && requestMatches(settingsLoadRequest, requestId)
                && kind.equals(settingsLoadKind) && path.equals(settingsLoadPath)) {
            settingsLoadRequest = 0L;
            if (success) {
                applySettingsJson(json, settingsLoadIsPreset, path);
            } else {
                status = tr("dochi.faction_editor.status.load_failed", safeMessage(message));
                init();
            }
            return;
        }
        String scannedPath = guiScanRequests.remove(requestId);
        if (scannedPath == null) {
            return;
        }
        // A failed load and a file that is not a faction GUI are both left out without a message.
        if (success && FactionOverviewFactory.isFactionGui(json)) {
            factionGuiFiles.add(scannedPath);
        }
        // The status and rebuild happen once, after the last scan reply.
        if (guiScanRequests.isEmpty()) {
            status = factionGuiFiles.isEmpty()
                    ? tr("dochi.faction_editor.runtime.none_found")
                    : tr("dochi.faction_editor.runtime.found", factionGuiFiles.size());
            init();
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if (settingsLoadRequest == 0L || settingsLoadRequest == -1L
                || !settingsLoadKind.equals(kind) || !settingsLoadPath.equals(path)) {
            return;
        }
        settingsLoadRequest = 0L;
        applySettingsJson(json, settingsLoadIsPreset, path);
    }

    @Override
    public void tick() {
        super.tick();
        if (settingsLoadDeadline != 0L && settingsLoadRequest != 0L
                && settingsLoadRequest != -1L && System.nanoTime() >= settingsLoadDeadline) {
            settingsLoadRequest = 0L;
            settingsLoadDeadline = 0L;
            status = tr("dochi.faction_editor.status.load_timeout");
            init();
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success,
            String message) {
        if (!requestMatches(saveRequest, requestId)
                || !kind.equals(saveKind) || !path.equals(savePath)) {
            return;
        }
        saveRequest = 0L;
        if (success) {
            if (saveIsPreset) {
                settingsSaveAsOpen = false;
                status = tr("dochi.faction_editor.file.saved_preset", path);
                jsonPipeline.requestList("faction_preset");
                init();
            } else if (applyAfterSave && catalogDirty) {
                applyAfterSave = false;
                JsonObject payload = new JsonObject();
                payload.add("factions", availableFactions.deepCopy());
                status = tr("dochi.faction_editor.status.applying");
                // Uses the same pending-assignment pattern as loads, because the action result can
                // arrive before the id is returned.
                factionApplyRequest = REQUEST_PENDING_ASSIGNMENT;
                long actionRequestId = DochiGameEditorNetwork.editorActionAcknowledged("faction", entityId,
                        "apply_catalog", "catalog", GSON.toJson(payload));
                if (factionApplyRequest == REQUEST_PENDING_ASSIGNMENT) {
                    factionApplyRequest = actionRequestId;
                }
                // Stays dirty until receiveEditorActionResult() confirms the catalog was applied.
                dirty = true;
                init();
            } else if (applyAfterSave) {
                applyAfterSave = false;
                dirty = false;
                status = tr("dochi.faction_editor.status.applied");
                if (closeAfterSave) {
                    closeAfterSave = false;
                    openEditorsNow();
                } else {
                    refreshingAfterApply = true;
                    requestSettingsLoad("faction_settings", "settings.json", false);
                }
            } else {
                // A plain save leaves the screen dirty when catalog edits remain unapplied, and
                // closing then waits.
                dirty = catalogDirty;
                status = tr(catalogDirty
                        ? "dochi.faction_editor.status.catalog_pending"
                        : "dochi.faction_editor.status.saved");
                if (closeAfterSave && !catalogDirty) {
                    closeAfterSave = false;
                    openEditorsNow();
                } else {
                    // The reload refreshes the settings but must not replace catalog edits that
                    // were never applied.
                    preserveCatalogAfterReload = catalogDirty;
                    refreshingAfterSave = true;
                    requestSettingsLoad("faction_settings", "settings.json", false);
                }
            }
            return;
        }
        // A failed save cancels a pending close and apply, so the user stays on the screen with
        // their edits.
        closeAfterSave = false;
        applyAfterSave = false;
        status = tr("dochi.faction_editor.status.save_failed", safeMessage(message));
    }

    /**
     * Receives the result of the apply_catalog action. Every identifier must match this screen's
     * request. On failure the screen stays dirty and shows the message; on success the catalog is
     * clean and the screen either closes or reloads settings, to pick up ids given to new
     * factions.
     */
    void receiveEditorActionResult(long requestId, int resultEntityId, String editorId, String actionId,
            String targetId, boolean success, String message) {
        if (!requestMatches(factionApplyRequest, requestId)
                || resultEntityId != entityId
                || !"faction".equals(editorId)
                || !"apply_catalog".equals(actionId) || !"catalog".equals(targetId)) {
            return;
        }
        factionApplyRequest = 0L;
        if (!success) {
            closeAfterSave = false;
            dirty = true;
            status = tr("dochi.faction_editor.status.apply_failed", safeMessage(message));
            init();
            return;
        }
        catalogDirty = false;
        dirty = false;
        status = tr("dochi.faction_editor.status.applied");
        if (closeAfterSave) {
            closeAfterSave = false;
            openEditorsNow();
        } else {
            refreshingAfterApply = true;
            requestSettingsLoad("faction_settings", "settings.json", false);
        }
    }

    /**
     * Installs loaded settings. A live load replaces the catalog (unless told to keep it),
     * customNpcsAvailable and the active revision. A preset keeps the active revision and, when it
     * carries "managedFactions", takes that catalog and marks it dirty. Afterwards the undo
     * history starts from the new draft and the status reports how the load happened.
     */
    private void applySettingsJson(String json, boolean preset, String path) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("settings root is not an object");
            }
            JsonObject received = parsed.getAsJsonObject();
            cancelFactionOrderDrag();
            // Parsing through FactionSettings both validates and normalizes, so the draft always
            // holds the normalized form.
            FactionSettings parsedSettings = FactionSettings.fromJson(received);
            if (!preset) {
                if (!preserveCatalogAfterReload) {
                    availableFactions = array(received, "availableFactions").deepCopy();
                    catalogDirty = false;
                }
                customNpcsAvailable = bool(received, "customNpcsAvailable", false);
                activeRevision = parsedSettings.revision();
                draft = parsedSettings.toJson();
            } else {
                draft = parsedSettings.withRevision(activeRevision).toJson();
                JsonElement managed = received.get("managedFactions");
                if (managed != null && managed.isJsonArray()) {
                    availableFactions = managed.getAsJsonArray().deepCopy();
                    catalogDirty = true;
                }
            }
            loaded = true;
            // A preset is not saved to the live file, so loading one always leaves the screen
            // dirty.
            dirty = preset || catalogDirty;
            undoHistory.reset(GSON.toJson(draft));
            settingsLoadOpen = false;
            status = preset
                    ? tr("dochi.faction_editor.file.loaded_preset", path)
                    : refreshingAfterApply
                    ? tr("dochi.faction_editor.status.applied")
                    : refreshingAfterSave && catalogDirty
                    ? tr("dochi.faction_editor.status.catalog_pending")
                    : refreshingAfterSave
                    ? tr("dochi.faction_editor.status.saved")
                    : tr("dochi.faction_editor.status.loaded");
            // The refresh flags apply to one load only. On a failed load they stay set, as do the
            // previous draft and catalog.
            refreshingAfterSave = false;
            refreshingAfterApply = false;
            preserveCatalogAfterReload = false;
            init();
        } catch (RuntimeException exception) {
            status = tr("dochi.faction_editor.status.load_failed", safeMessage(exception));
        }
    }

    // -2 marks a request that was sent before its id came back, so any id matches it.
    private static boolean requestMatches(long expected, long actual) {
        return expected == REQUEST_PENDING_ASSIGNMENT || expected == actual;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Converts the mouse into editor coordinates and scales the pose to match. Scales within 0.01
     * of 1 are drawn directly without pushing a pose.
     */
    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        if (Math.abs(scale - 1.0) < 0.01) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.pose().popPose();
    }
    /**
     * Draws the base editor, then at most one overlay inside EditorFlyoutUi.begin/end. The
     * priority order is alignment flyout, GUI picker, faction picker, load, Save As, text style
     * menu, colour picker, and finally close confirmation.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderEditorSurface(graphics, mouseX, mouseY, partialTick);
        if (guiPickerOpen || factionPickerOpen || closeConfirmOpen || settingsLoadOpen || settingsSaveAsOpen
                || textStyleRect != null || colorPickerRect != null || textAlignment.isOpen()) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
            try {
                if (textAlignment.isOpen()) {
                    textAlignment.renderFlyout(graphics, font, mouseX, mouseY,
                            new EditorTextAlignmentControl.Labels(tr("dochi.text_alignment.title"),
                                    tr("dochi.text_alignment.left"), tr("dochi.text_alignment.center"),
                                    tr("dochi.text_alignment.right")));
                } else if (guiPickerOpen) renderGuiPicker(graphics, mouseX, mouseY);
                else if (factionPickerOpen) renderFactionPicker(graphics, mouseX, mouseY);
                else if (settingsLoadOpen) renderSettingsLoad(graphics, mouseX, mouseY);
                else if (settingsSaveAsOpen) renderSettingsSaveAs(graphics, mouseX, mouseY);
                else if (textStyleRect != null) renderTextStyleMenu(graphics, mouseX, mouseY);
                else if (colorPickerRect != null) renderColorPicker(graphics, mouseX, mouseY);
                else renderCloseConfirm(graphics, mouseX, mouseY, partialTick);
            } finally { EditorFlyoutUi.end(graphics); }
        }
    }
    /**
     * Draws the base layer each frame: background and panels, resize rails, field backdrops, list
     * rows and scrollbars, labels, the status preview, vanilla widgets, styled multiline text,
     * custom buttons, the alignment button, status and unsaved markers, form extras, and the drag
     * ghost last so it sits on top.
     */
    private void renderEditorSurface(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Row layouts are recomputed every frame, so captions changed by typing get new heights
        // and hit areas at once.
        populateCompleteRows();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        FactionLayout layout = factionLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, -300869600);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, screenWidth - 24, screenHeight - 62,
                -1256250840, -12959926);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        graphics.drawString(font, "factions/settings.json", 36, 86, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, layout.leftX(), layout.top(), layout.leftW(), layout.bottom() - layout.top());
        drawPanel(graphics, layout.mainX(), layout.top(), layout.mainW(), layout.bottom() - layout.top());
        drawPanel(graphics, layout.rightX(), layout.top(), layout.rightW(), layout.bottom() - layout.top());
        drawPanelResizeBars(graphics, layout, mouseX, mouseY);
        graphics.drawString(font, tr(activeTab.translationKey), layout.leftX() + 14, layout.top() + 14, -7489537, false);
        // Only the base layer is drawn here; entries from the overlay start indexes on belong to open overlays.
        int baseFieldEnd = baseEnd(overlayFieldStyleStart, fieldStyles.size());
        int baseMultilineEnd = baseEnd(overlayMultilineStyleStart, multilineFieldStyles.size());
        int baseLabelEnd = baseEnd(overlayLabelStart, labels.size());
        int baseChildEnd = baseEnd(overlayChildStart, children().size());
        int baseButtonEnd = baseEnd(overlayButtonStart, styledButtons.size());
        int baseSwatchEnd = baseEnd(overlayColorSwatchStart, colorSwatchButtons.size());
        renderFieldBackdrops(graphics, 0, baseFieldEnd);
        for (int index = 0; index < baseMultilineEnd; index++) {
            MultilineFieldStyle field = multilineFieldStyles.get(index);
            boolean focused = isFocusedWidget(field.box);
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y,
                    field.width, field.height, focused)) {
                graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? -15721172 : -16249580);
                graphics.renderOutline(field.x, field.y, field.width, field.height, focused ? -6437377 : -10853005);
            }
        }
        renderStateRows(graphics, mouseX, mouseY);
        renderManagedFactionRows(graphics, mouseX, mouseY);
        renderFactionRows(graphics, mouseX, mouseY);
        drawListScrollbar(graphics, stateViewport, stateScroll,
                listScrollbarDragging && activeTab == Tab.STATUSES);
        drawListScrollbar(graphics, managedFactionViewport, managedFactionScroll,
                listScrollbarDragging && activeTab == Tab.FACTION_MANAGEMENT);
        drawListScrollbar(graphics, factionViewport, factionScroll,
                listScrollbarDragging && activeTab == Tab.PRESENTATION);
        for (int index = 0; index < baseLabelEnd; index++) {
            TextLabel label = labels.get(index);
            boolean labelClip = fullForms.clip(graphics, label);
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(label.text),
                    label.x, label.y, Math.max(12, label.width), label.color, false);
            fullForms.unclip(graphics, labelClip);
        }
        renderStatusPreview(graphics);
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, 0, baseChildEnd);
        renderMultilineWidgets(graphics, 0, baseMultilineEnd);
        renderButtons(graphics, mouseX, mouseY, 0, baseButtonEnd, 0, baseSwatchEnd);
        boolean completeAlignmentClip = fullForms.clip(graphics,
                multilineFields.get("presentation.description"));
        try {
            textAlignment.renderButtons(graphics, font, mouseX, mouseY);
        } finally {
            fullForms.unclip(graphics, completeAlignmentClip);
        }
        if (!status.isBlank()) {
            // The colour is chosen by whether the translated status contains "fail", ignoring
            // case.
            int statusColor = status.toLowerCase(Locale.ROOT).contains("fail") ? -36752 : -5767312;
            // The width is rounded down to a multiple of 6. For example, an editor 960 wide gives
            // max(20, 700 / 6) × 6 = 116 × 6 = 696.
            boundedLabel(graphics, "faction.83477", status, 24, screenHeight - 20,
                    Math.max(12, Math.max(20, (screenWidth - 260) / 6) * 6), 20, statusColor, false);
        }
        if (dirty) {
            String unsaved = tr("dochi.faction_editor.status.unsaved");
            graphics.drawString(font, unsaved, Math.max(24, screenWidth - 24 - font.width(unsaved)), 22, -13968, false);
        }
        fullForms.draw(graphics);
        renderFactionOrderDragGhost(graphics, mouseX, mouseY);
    }

    private void renderFieldBackdrops(GuiGraphics graphics) {
        renderFieldBackdrops(graphics, 0, fieldStyles.size());
    }

    /**
     * Draws backdrops for the fields in [fromIndex, toIndex), clamped to the list. It falls back
     * to plain fills and an outline when the skin renderer does not draw the field.
     */
    private void renderFieldBackdrops(GuiGraphics graphics, int fromIndex, int toIndex) {
        int from = clamp(fromIndex, 0, fieldStyles.size());
        int to = clamp(toIndex, from, fieldStyles.size());
        for (int index = from; index < to; index++) {
            FieldStyle field = fieldStyles.get(index);
            boolean formClip = fullForms.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box);
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y,
                        field.width, field.height, focused)) {
                    graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? -15325896 : -15459547);
                    graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4, focused ? 1429896191 : 572480666);
                    graphics.renderOutline(field.x, field.y, field.width, field.height, focused ? -6437377 : -10853005);
                }
            } finally { fullForms.unclip(graphics, formClip); }
        }
    }
    /**
     * Draws custom-state rows inside the "states" form region and the viewport scissor. Row
     * indexes outside the current state list are skipped, since the list can change between layout
     * and draw.
     */
    private void renderStateRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "states");
        try {
        if (stateViewport == null) return;
        GuiPoseScissor.push(graphics, stateViewport.x(), stateViewport.y(), stateViewport.width(), stateViewport.height());
        try {
            JsonArray states = array(activeStateProfile(), "states");
            for (HitRow row : stateRows) {
                if (row.index < 0 || row.index >= states.size()) continue;
                JsonObject state = states.get(row.index).getAsJsonObject();
                boolean selected = row.index == selectedState;
                boolean hovered = row.contains(mouseX, mouseY);
                drawEditorListCard(graphics, row, selected, hovered,
                        parseColor(string(state, "color", "#607D9F"), 0xFF607D9F));
                String text = string(state, "name", "State") + "  [" + integer(state, "minPoints", 0) + "]";
                drawCompleteCaption(graphics, text, row.x + 6, row.y + 6, row.width - 14, -920071);
            }
        } finally { graphics.disableScissor(); }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }


    /**
     * Draws the presentation faction rows. The dragged faction is shown highlighted, and once the
     * drag has moved, an insertion marker is drawn at the top of the drop row using the measured
     * row offsets minus the scroll.
     */
    private void renderFactionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "factions");
        try {
        if (factionViewport == null) return;
        GuiPoseScissor.push(graphics, factionViewport.x(), factionViewport.y(), factionViewport.width(), factionViewport.height());
        try {
            List<FactionCatalog> catalog = factionCatalog();
            for (HitRow row : factionRows) {
                if (row.index < 0 || row.index >= catalog.size()) continue;
                FactionCatalog faction = catalog.get(row.index);
                // Matched by id rather than index, so the highlight follows the faction while
                // auto-scroll rebuilds the rows.
                boolean dragged = factionOrderDragging && faction.id == draggedFactionId;
                boolean selected = row.index == selectedFaction;
                boolean hovered = row.contains(mouseX, mouseY);
                drawEditorListCard(graphics, row, selected || dragged, hovered,
                        dragged ? -5767312 : parseColor(faction.color, 0xFF607D9F));
                graphics.drawString(font, "::", row.x + 6, row.y + 8,
                        dragged ? -5767312 : -7489537, false);
                drawCompleteCaption(graphics, faction.name + "  [" + faction.id + "]",
                        row.x + 22, row.y + 6, row.width - 30,
                        faction.hidden ? -7695714 : -920071);
            }
            if (factionOrderDragging && factionOrderDragMoved && factionViewport != null
                    && factionOrderDropIndex >= 0) {
                int visibleIndex = factionOrderDropIndex;
                if (visibleIndex >= 0 && visibleIndex < factionCatalog().size()) {
                    LabelFlowLayout.Rows rows = fullRowMetrics.get("factions");
                    int markerY = factionViewport.y()
                            + (rows == null ? 0 : rows.top(visibleIndex)) - factionScroll;
                    EditorListDragUi.drawInsertionMarker(graphics, factionViewport.x(),
                            markerY + 1, factionViewport.width() - 9);
                }
            }
        } finally { graphics.disableScissor(); }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }


    /**
     * Draws catalog rows through the visible-index mapping. The stored colour is made opaque for
     * the accent, and new entries show a badge instead of an id.
     */
    private void renderManagedFactionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "managed");
        try {
        if (managedFactionViewport == null) return;
        GuiPoseScissor.push(graphics, managedFactionViewport.x(), managedFactionViewport.y(),
                managedFactionViewport.width(), managedFactionViewport.height());
        try {
            List<Integer> indexes = visibleManagedFactionIndexes();
            for (HitRow row : managedFactionRows) {
                if (row.index < 0 || row.index >= indexes.size()) continue;
                JsonElement element = availableFactions.get(indexes.get(row.index));
                if (element == null || !element.isJsonObject()) continue;
                JsonObject faction = element.getAsJsonObject();
                boolean selected = row.index == selectedManagedFaction;
                boolean hovered = row.contains(mouseX, mouseY);
                drawEditorListCard(graphics, row, selected, hovered,
                        0xFF000000 | managedFactionColorValue(faction));
                int id = integer(faction, "id", -1);
                String suffix = id < 0 ? tr("dochi.faction_editor.manage.new_badge") : "#" + id;
                String text = string(faction, "name", "Faction") + "  [" + suffix + "]";
                drawCompleteCaption(graphics, text, row.x + 6, row.y + 6, row.width - 14,
                        bool(faction, "hidden", false) ? -7695714 : -920071);
            }
        } finally { graphics.disableScissor(); }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }

    /**
     * Draws the preview card on the statuses tab by resolving the sample points against the
     * current draft. In faction scope the chosen faction's catalog points are used. Any exception
     * during parsing or resolving simply hides the card.
     */
    private void renderStatusPreview(GuiGraphics graphics) {
        if (activeTab != Tab.STATUSES || !loaded) return;
        int points = parseInt(value("samplePoints"), 850);
        try {
            FactionSettings settings = FactionSettings.fromJson(draft);
            int factionId = factionStateScope && selectedStateFactionId >= 0
                    ? selectedStateFactionId : -1;
            CustomNpcFactionAdapter.FactionDefinition sample = previewFaction(factionId);
            FactionStateResolver.Result result = FactionStateResolver.resolve(settings, sample, points);
            FactionLayout layout = factionLayout();
            int x = layout.rightX() + 12;
            int width = layout.rightW() - 24;
            int y = statusPreviewY(layout);
            int accent = parseColor(result.color(), 0xFF607D9F);
            if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, 38, false, false)) {
                graphics.fill(x, y, x + width, y + 38, -15195861);
                graphics.renderOutline(x, y, width, 38, accent);
            } else graphics.fill(x, y + 4, x + 2, y + 34, accent);
            String next = result.nextMinPoints() == null
                    ? tr("dochi.faction_editor.statuses.top_state")
                    : tr("dochi.faction_editor.statuses.next_in", result.pointsToNext());
            GuiComponentLabelViewport.drawParagraphs(graphics, font, "faction.status.preview", List.of(
                            DochiGameEditorText.color(DochiGameEditorText.literal(result.name() + "  (" + points + ")"),
                                    parseColor(result.color(), DrmUiTextColors.primary())),
                            DochiGameEditorText.color(DochiGameEditorText.literal(next), DrmUiTextColors.secondary())),
                x + 8, y + 6, width - 16, 26, DrmUiTextColors.primary(), 1.0F, false, null);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Draws a list card with the skin. When the skin declines, it uses fills chosen by the
     * selected and hovered flags with an accent outline; otherwise it adds a 2-pixel accent strip
     * on the left.
     */
    private void drawEditorListCard(GuiGraphics graphics, HitRow row, boolean selected,
                                    boolean hovered, int accent) {
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width,
                row.height, selected, hovered)) {
            int fill = selected ? -11907241 : hovered ? -13943984 : -15195861;
            graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
            graphics.renderOutline(row.x, row.y, row.width, row.height, accent);
            return;
        }
        graphics.fill(row.x, row.y + 4, row.x + 2, row.y + row.height - 4, accent);
    }
    /**
     * Draws the GUI picker. Row heights are measured from each file name with a 14-pixel inset,
     * and guiScroll is replaced by the clamped offset before the rows and scrollbar use it.
     */
    private void renderGuiPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font,
                tr("dochi.faction_editor.runtime.picker_title"),
                layout.titleX(), layout.titleY(), -5767312, false);
        graphics.drawString(font,
                tr("dochi.faction_editor.runtime.picker_filter"),
                layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        List<String> files = filteredGuiFiles();
        guiViewport = completeRows("guiViewport", new ListViewport(layout.listX(), layout.listY(),
                        layout.listWidth(), layout.listHeight(), 0, layout.listHeight()),
                guiRows, files, guiScroll, 14);
        guiScroll = fullRowOffsets.getOrDefault("guiViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (HitRow hit : guiRows) {
                int index = hit.index;
                String file = files.get(index);
                drawFlyoutListRow(graphics, hit, file.equals(selectedGui), hit.contains(mouseX, mouseY));
                drawCompleteCaption(graphics, file, hit.x + 6, hit.y + 6, hit.width - 14, -920071);
            }
        } finally { graphics.disableScissor(); }
        drawListScrollbar(graphics, guiViewport, guiScroll, guiScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

    /**
     * Draws the faction picker with a 12-pixel tick box per row. The title and help depend on the
     * picker's purpose, and row heights use a 30-pixel inset to leave room for the box.
     */
    private void renderFactionPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        String titleKey = factionPickerPurpose == PickerPurpose.HOSTILE
                ? "dochi.faction_editor.faction_picker.hostile_title"
                : "dochi.faction_editor.faction_picker.scope_title";
        String helpKey = factionPickerPurpose == PickerPurpose.HOSTILE
                ? "dochi.faction_editor.faction_picker.hostile_help"
                : "dochi.faction_editor.faction_picker.scope_help";
        graphics.drawString(this.font, tr(titleKey),
                layout.titleX(), layout.titleY(), -5767312, false);
        graphics.drawString(this.font, tr(helpKey),
                layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        List<FactionCatalog> entries = filteredFactionPickerEntries();
        factionPickerViewport = completeRows("factionPickerViewport", new ListViewport(layout.listX(), layout.listY(),
                layout.listWidth(), layout.listHeight(), 0, layout.listHeight()),
                factionPickerRows, entries.stream().map(entry -> entry.name() + "  [#" + entry.id() + "]")
                        .toList(), factionPickerScroll, 30);
        factionPickerScroll = fullRowOffsets.getOrDefault("factionPickerViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (HitRow hit : factionPickerRows) {
                int index = hit.index;
                FactionCatalog entry = entries.get(index);
                boolean selected = factionPickerSelection.contains(entry.id());
                boolean hovered = hit.contains(mouseX, mouseY);
                drawEditorListCard(graphics, hit, selected, hovered, parseColor(entry.color(), -9538435));
                graphics.fill(hit.x + 4, hit.y + 5, hit.x + 16, hit.y + 17, selected ? -11907241 : -15459547);
                graphics.renderOutline(hit.x + 4, hit.y + 5, 12, 12, parseColor(entry.color(), -9538435));
                if (selected) {
                    graphics.drawString(this.font, "x", hit.x + 7, hit.y + 7, -920071, false);
                }
                String label = entry.name() + "  [#" + entry.id() + "]";
                drawCompleteCaption(graphics, label, hit.x + 22, hit.y + 6,
                        hit.width - 30, entry.hidden() ? -7695714 : -920071);
            }
        } finally {
            graphics.disableScissor();
        }
        drawListScrollbar(graphics, factionPickerViewport, factionPickerScroll, factionPickerScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

    private void renderSettingsLoad(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(this.font, tr("dochi.faction_editor.file.load_title"),
                layout.titleX(), layout.titleY(), -5767312, false);
        graphics.drawString(this.font, tr("dochi.faction_editor.file.load_help"),
                layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        List<String> entries = filteredSettingsEntries();
        settingsViewport = completeRows("settingsViewport", new ListViewport(layout.listX(), layout.listY(),
                layout.listWidth(), layout.listHeight(), 0, layout.listHeight()), settingsRows,
                entries.stream().map(this::settingsEntryLabel)
                        .toList(), settingsScroll, 14);
        settingsScroll = fullRowOffsets.getOrDefault("settingsViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (HitRow hit : settingsRows) {
                int index = hit.index;
                String entry = entries.get(index);
                drawFlyoutListRow(graphics, hit, entry.equals(selectedSettingsEntry), hit.contains(mouseX, mouseY));
                String label = settingsEntryLabel(entry);
                drawCompleteCaption(graphics, label, hit.x + 6, hit.y + 6, hit.width - 14, -920071);
            }
        } finally {
            graphics.disableScissor();
        }
        drawListScrollbar(graphics, settingsViewport, settingsScroll, settingsScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

    /**
     * Delegates to the JSON viewer's row renderer, so the flyout lists look like the other file
     * pickers.
     */
    private static void drawFlyoutListRow(GuiGraphics graphics, HitRow row,
                                          boolean selected, boolean hovered) {
        EditorJsonViewer.drawRow(graphics, new EditorJsonViewer.RowRect(row.x, row.y, row.width, row.height), selected, hovered);
    }

    /**
     * Draws Save As with a live preview of the resulting path; an empty sanitized name shows a
     * "<name>.json" placeholder.
     */
    private void renderSettingsSaveAs(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(this.font, tr("dochi.faction_editor.file.save_as_title"),
                layout.titleX(), layout.titleY(), -5767312, false);
        graphics.drawString(this.font, tr("dochi.faction_editor.file.name"),
                layout.nameLabelX(), layout.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(this.font, tr("dochi.faction_editor.file.path"),
                layout.pathLabelX(), layout.pathLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        String file = sanitizePresetFile(settingsSaveAsName);
        String path = "factions/presets/" + (file.isBlank() ? "<name>.json" : file);
        boundedLabel(graphics, "faction.99427", path,
                layout.pathX(), layout.pathY(), Math.max(12, Math.max(8, layout.pathWidth() / 6) * 6),
                Math.max(18, layout.height() / 5), DrmUiTextColors.secondary(), false);

        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

    /**
     * Right-click handler for the presentation description. The click must be inside the box and
     * there must be a non-empty selection. The selection is normalized to start ≤ end within the
     * text, then the style draft is read and a centred modal up to 520 pixels wide is opened.
     * Without a selection, a status message is shown and the click is still consumed.
     */
    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        if (activeTab != Tab.PRESENTATION) {
            return false;
        }
        MultiLineEditBox box = multilineFields.get("presentation.description");
        if (box == null || !inside(mouseX, mouseY, box.getX(), box.getY(), box.getWidth(), box.getHeight())) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            status = tr("dochi.faction_editor.text.select_first");
            return true;
        }
        Object selection = multilineTextSelection(textField);
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        if (end <= start) {
            status = tr("dochi.faction_editor.text.select_first");
            return true;
        }
        textStyleStart = start;
        textStyleEnd = end;
        initTextStyleDraft();
        int width = Math.min(520, editorWidth() - 40);
        int height = 276;
        textStyleRect = new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
        completeStyleReady = false;
        return true;
    }

    /**
     * Starts from light grey with no flags, then copies the last stored style that overlaps the
     * selection. For example, a style over [5, 10) overlaps a selection [8, 12) because 5 < 12 and
     * 10 > 8.
     */
    private void initTextStyleDraft() {
        textStyleR = 0xe0;
        textStyleG = 0xe0;
        textStyleB = 0xe0;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        textStyleClearPending = false;
        List<FactionSettings.TextStyle> styles = descriptionStyles(value("presentation.description").length());
        FactionSettings.TextStyle selected = null;
        for (FactionSettings.TextStyle style : styles) {
            if (style.start() < textStyleEnd && style.end() > textStyleStart) {
                selected = style;
            }
        }
        if (selected == null) {
            return;
        }
        int color = parseColor(selected.color(), 0xffe0e0e0);
        // Splits the parsed ARGB value into the 0–255 channels the menu edits.
        textStyleR = color >> 16 & 0xff;
        textStyleG = color >> 8 & 0xff;
        textStyleB = color & 0xff;
        textStyleBold = selected.bold();
        textStyleItalic = selected.italic();
        textStyleUnderline = selected.underline();
        textStyleStrike = selected.strikethrough();
    }

    /**
     * Handles clicks while the style menu is open and consumes them all. Clicks outside the menu
     * or with a button other than left close it. Inside, the palette sets the colour, the first
     * four actions toggle bold, italic, underline and strikethrough, apply writes the style, clear
     * arms a clear-only apply, and close closes. Each hit also has to pass styleLabels.allows, so
     * parts scrolled out of view do not react.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        if (styleLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePalette(mouseX, mouseY)) {
            return true;
        }
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            // Changing any attribute cancels a pending clear, so the next apply writes a style
            // again.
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
        } else if ((styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect.contains(mouseX, mouseY))
                || !textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    /**
     * Maps a palette click to RGB relative to the palette's top-left corner.
     */
    private boolean updateTextStylePalette(double mouseX, double mouseY) {
        if (textStylePaletteRect != null && textStylePaletteRect.contains(mouseX, mouseY)) {
            int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x(),
                    (int) Math.round(mouseY) - textStylePaletteRect.y(),
                    textStylePaletteRect.width(), textStylePaletteRect.height());
            textStyleR = rgb >> 16 & 0xff;
            textStyleG = rgb >> 8 & 0xff;
            textStyleB = rgb & 0xff;
            textStyleClearPending = false;
            return true;
        }
        return false;
    }

    /**
     * Replaces the styles inside the saved selection with one new style, or with none when
     * clearOnly is set, then records an undo step and closes the menu. Without a selected faction
     * or a valid range, the menu just closes.
     */
    private void applyTextStyleToSelection(boolean clearOnly) {
        FactionCatalog selected = selectedCatalog(factionCatalog());
        if (selected == null || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        JsonObject entry = presentation(selected.id());
        FactionSettings.TextStyle replacement = clearOnly ? null : new FactionSettings.TextStyle(
                textStyleStart, textStyleEnd, textStyleHexColor(), textStyleBold,
                textStyleItalic, textStyleUnderline, textStyleStrike);
        entry.add("descriptionStyles", FactionTextStyleSupport.replaceSelection(
                array(entry, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        dirty = true;
        undoHistory.record(GSON.toJson(draft), "description-style");
        status = tr(clearOnly
                ? "dochi.faction_editor.text.style_cleared"
                : "dochi.faction_editor.text.style_applied");
        closeTextStyleMenu();
    }

    /**
     * Dropping every rect means stale geometry cannot be hit once the menu reopens.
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
     * Draws the style menu above other content by translating the pose 850 units forward. Its
     * label region is set up once per opening. The action, palette and swatch rects are stored
     * while drawing, so click handling uses the geometry of the last frame.
     */
    private void renderTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x;
        int y = textStyleRect.y;
        int w = textStyleRect.width;
        if (!completeStyleReady) {
            styleLabels.reset("faction.style");
            styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();

        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 850.0f);
        try {
            EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
            styleLabels.text("title", this.font, tr("dochi.faction_editor.text.palette"),
                    x + 16, y + 14, w - 32, -5767312, false, false);
            styleLabels.text("target", this.font, tr("dochi.faction_editor.text.target"),
                    x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.text("rgb", this.font,
                    "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB,
                    x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
            styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
                int color = 0xff000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
                graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
                EditorLabelUi.drawControl(graphics, this.font,
                        DochiGameEditorText.literal(textStyleHexColor()), r.x(), r.y(), r.width(), r.height(),
                        4, true, textStyleReadableColor(), false);
            });
            styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
                textStylePaletteRect = new ModalRect(r.x(), r.y(), r.width(), r.height());
                drawTextStylePalette(graphics);
            });
            List<String> labels = List.of("B", "I", "U", "S",
                    tr("dochi.faction_editor.text.apply"),
                    tr("dochi.faction_editor.text.clear"),
                    tr("dochi.faction_editor.text.close"));
            // Flows the seven action captions into rows 36 high with a gap of 6; index order maps
            // to B, I, U, S, apply, clear, close.
            LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242, w - 32, 6, 36, w - 32, this.font::width);
            for (LabelFlowLayout.Cell cell : flow.cells()) {
                int i = cell.index();
                styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                    ModalRect rect = new ModalRect(r.x(), r.y(), r.width(), r.height());
                    switch (i) {
                        case 0 -> textStyleBoldRect = rect;
                        case 1 -> textStyleItalicRect = rect;
                        case 2 -> textStyleUnderlineRect = rect;
                        case 3 -> textStyleStrikeRect = rect;
                        case 4 -> textStyleApplyRect = rect;
                        case 5 -> textStyleClearRect = rect;
                        default -> textStyleCloseRect = rect;
                    }
                    // Only the four attribute toggles and the armed clear button show as active;
                    // apply and close never do.
                    boolean active = i == 0 ? textStyleBold
                            : i == 1 ? textStyleItalic
                                    : i == 2 ? textStyleUnderline
                                            : i == 3 ? textStyleStrike : i == 5 && textStyleClearPending;
                    drawTextStyleButton(graphics, rect, labels.get(i), active, mouseX, mouseY);
                });
            }
            styleLabels.text("guide", this.font,
                    tr(textStyleClearPending
                    ? "dochi.faction_editor.text.clear_pending"
                    : "dochi.faction_editor.text.apply_help"),
                    x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.draw(graphics, this.font);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawTextStylePalette(GuiGraphics graphics) {
        EditorRgbPalette.draw(graphics, textStylePaletteRect.x, textStylePaletteRect.y,
                textStylePaletteRect.width, textStylePaletteRect.height);
    }

    private void drawTextStyleButton(GuiGraphics graphics, ModalRect rect, String label, boolean active,
                                     int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? -13743504 : active ? -13346254 : -14670547;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered || active);
        EditorLabelUi.drawControl(graphics, this.font, DochiGameEditorText.literal(label),
                rect.x, rect.y, rect.width, rect.height, 3, true, 0xffffffff, false);
    }

    /**
     * Formats the channels as uppercase "#RRGGBB".
     */
    private String textStyleHexColor() {
        return String.format(Locale.ROOT, "#%02X%02X%02X", textStyleR, textStyleG, textStyleB);
    }

    /**
     * Uses the Rec. 709 luminance weights to pick dark or white text. For example, the default
     * grey of 224 per channel has a luminance of 224, which is at least 150, so dark text is used.
     */
    private int textStyleReadableColor() {
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        return luminance >= 150.0 ? -15656928 : 0xffffffff;
    }

    private static int textStyleColorFromPalette(int x, int y, int width, int height) {
        return EditorRgbPalette.colorAt(x, y, width, height);
    }

    /**
     * Opens the colour picker for one field, starting from its current colour or white when that
     * text does not parse. The modal is centred, at most 500 pixels wide and 250 high.
     */
    private void openColorPicker(String field, String currentColor) {
        colorPickerField = field == null ? "" : field;
        colorPickerRgb = parseColorValue(currentColor, 0xffffff);
        int width = Math.min(500, editorWidth() - 40);
        int height = 250;
        colorPickerRect = new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
        layoutColorPickerRects();
    }

    /**
     * Lays out the palette and the apply/close buttons inside the colour picker modal.
     */
    private void layoutColorPickerRects() {
        if (colorPickerRect == null) {
            return;
        }
        int x = colorPickerRect.x();
        int y = colorPickerRect.y();
        int width = colorPickerRect.width();
        colorPickerPaletteRect = new ModalRect(x + 16, y + 72, width - 32, 116);
        colorPickerApplyRect = new ModalRect(x + width - 148, y + colorPickerRect.height() - 38, 62, 22);
        colorPickerCloseRect = new ModalRect(x + width - 78, y + colorPickerRect.height() - 38, 62, 22);
    }

    /**
     * Handles clicks while the colour picker is open and consumes all of them. A button other than
     * left closes it; a palette click updates the colour and keeps it open; apply writes the
     * colour; close or a click outside discards it.
     */
    private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
        if (colorPickerRect == null) {
            return false;
        }
        if (button != 0) {
            closeColorPicker();
            return true;
        }
        if (updateColorPicker(mouseX, mouseY)) {
            return true;
        }
        if (colorPickerApplyRect != null && colorPickerApplyRect.contains(mouseX, mouseY)) {
            applyColorPicker();
        } else if ((colorPickerCloseRect != null && colorPickerCloseRect.contains(mouseX, mouseY))
                || !colorPickerRect.contains(mouseX, mouseY)) {
            closeColorPicker();
        }
        return true;
    }

    private boolean updateColorPicker(double mouseX, double mouseY) {
        if (colorPickerPaletteRect != null && colorPickerPaletteRect.contains(mouseX, mouseY)) {
            colorPickerRgb = EditorRgbPalette.colorAt(
                    (int) Math.round(mouseX) - colorPickerPaletteRect.x(),
                    (int) Math.round(mouseY) - colorPickerPaletteRect.y(),
                    colorPickerPaletteRect.width(),
                    colorPickerPaletteRect.height());
            return true;
        }
        return false;
    }

    /**
     * Writes the picked colour into its box, then syncs so the draft takes the new text before the
     * undo snapshot. Boxes of the management tab also mark the catalog dirty. When that box no
     * longer exists, nothing is written.
     */
    private void applyColorPicker() {
        EditBox box = fields.get(colorPickerField);
        if (box != null) {
            setBoxValue(box, EditorRgbPalette.hex(colorPickerRgb));
            syncActiveTab();
            dirty = true;
            if (colorPickerField.startsWith("manage.")) {
                catalogDirty = true;
            }
            undoHistory.record(GSON.toJson(draft), "color-picker");
        }
        closeColorPicker();
    }

    private void closeColorPicker() {
        colorPickerRect = null;
        colorPickerPaletteRect = null;
        colorPickerApplyRect = null;
        colorPickerCloseRect = null;
        colorPickerField = "";
    }

    /**
     * Recomputes the sub-rects every frame so they match the current modal position, then draws
     * the swatch with readable hex text, the palette and both buttons.
     */
    private void renderColorPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        if (colorPickerRect == null) {
            return;
        }
        layoutColorPickerRects();
        int x = colorPickerRect.x();
        int y = colorPickerRect.y();
        int width = colorPickerRect.width();
        EditorFlyoutUi.drawPanel(graphics, x, y, width, colorPickerRect.height());
        graphics.drawString(font, tr("dochi.faction_editor.color_picker.title"), x + 16, y + 14,
                -5767312, false);
        graphics.drawString(font, tr("dochi.faction_editor.color_picker.target"), x + 16, y + 34,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        int swatchX = x + width - 140;
        graphics.fill(swatchX, y + 28, x + width - 16, y + 62, 0xff000000 | colorPickerRgb);
        graphics.renderOutline(swatchX, y + 28, width - 16 - swatchX, 34, -6437377);
        graphics.drawString(font, EditorRgbPalette.hex(colorPickerRgb), swatchX + 8, y + 40,
                EditorRgbPalette.readableTextColor(colorPickerRgb), false);
        EditorRgbPalette.draw(graphics, colorPickerPaletteRect.x(), colorPickerPaletteRect.y(),
                colorPickerPaletteRect.width(), colorPickerPaletteRect.height());
        drawTextStyleButton(graphics, colorPickerApplyRect, tr("dochi.faction_editor.text.apply"), false, mouseX, mouseY);
        drawTextStyleButton(graphics, colorPickerCloseRect, tr("dochi.faction_editor.text.close"), false, mouseX, mouseY);
    }

    /**
     * Draws the close confirmation; its three buttons are overlay children drawn by
     * renderOverlayControls().
     */
    private void renderCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ModalRect modal = closeConfirmRect();
        EditorFlyoutUi.drawPanel(graphics, modal.x(), modal.y(), modal.width(), modal.height());
        graphics.drawString(font, tr("dochi.faction_editor.status.unsaved"), modal.x() + 18, modal.y() + 18,
                -5767312, false);
        boundedLabel(graphics,
                "faction.115435",
                tr("screen.dochi.faction_editor.title"),
                modal.x() + 18, modal.y() + 48, Math.max(12, 324), 24, DrmUiTextColors.primary(), false);
        renderOverlayControls(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws only the open flyout's own fields, widgets and buttons: the tail of each list from its
     * overlay mark to the end.
     */
    private void renderOverlayControls(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int fieldStart = baseEnd(overlayFieldStyleStart, fieldStyles.size());
        int multilineStart = baseEnd(overlayMultilineStyleStart, multilineFieldStyles.size());
        int childStart = baseEnd(overlayChildStart, children().size());
        int buttonStart = baseEnd(overlayButtonStart, styledButtons.size());
        int swatchStart = baseEnd(overlayColorSwatchStart, colorSwatchButtons.size());
        renderFieldBackdrops(graphics, fieldStart, fieldStyles.size());
        renderMultilineFieldBackdrops(graphics, multilineStart, multilineFieldStyles.size());
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, childStart, children().size());
        renderMultilineWidgets(graphics, multilineStart, multilineFieldStyles.size());
        renderButtons(graphics, mouseX, mouseY, buttonStart, styledButtons.size(), swatchStart, colorSwatchButtons.size());
    }

    private void renderMultilineFieldBackdrops(GuiGraphics graphics, int fromIndex, int toIndex) {
        int from = clamp(fromIndex, 0, multilineFieldStyles.size());
        int to = clamp(toIndex, from, multilineFieldStyles.size());
        for (int index = from; index < to; index++) {
        MultilineFieldStyle field = multilineFieldStyles.get(index);
        boolean formClip = fullForms.clip(graphics, field.box);
        try {
            boolean focused = isFocusedWidget(field.box);
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height,
                        focused ? -15721172 : -16249580);
                graphics.renderOutline(field.x, field.y, field.width, field.height,
                        focused ? -6437377 : -10853005);
            }
        } finally {
            fullForms.unclip(graphics, formClip);
        }
        }
    }

    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        renderButtons(graphics, mouseX, mouseY, 0, styledButtons.size(), 0, colorSwatchButtons.size());
    }

    /**
     * Draws the custom buttons in the given range with their form role, defaulting to ACTION, and
     * then the matching range of colour swatches.
     */
    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY, int buttonFrom, int buttonTo,
            int swatchFrom, int swatchTo) {
        int from = clamp(buttonFrom, 0, styledButtons.size());
        int to = clamp(buttonTo, from, styledButtons.size());
        for (int index = from; index < to; index++) {
        StyledButton button = styledButtons.get(index);
        boolean formClip = fullForms.clip(graphics, button.button);
        try {
            boolean hovered = !button.disabled
                    && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            EditorFormStyle.State style = formStyles.get(button);
            EditorFormStyle.draw(graphics, font, button.x, button.y, button.width, button.height, button.label,
                    style == null ? EditorFormStyle.Role.ACTION : style.role(),
                    style != null && style.selected(), !button.disabled, hovered);
        } finally {
            fullForms.unclip(graphics, formClip);
        }
        }
        renderColorSwatchButtons(graphics, mouseX, mouseY, swatchFrom, swatchTo);
    }

    private void renderColorSwatchButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        renderColorSwatchButtons(graphics, mouseX, mouseY, 0, colorSwatchButtons.size());
    }

    /**
     * Draws swatches from the live field text, so the colour changes while typing. When the text
     * does not parse, the swatch's fallback colour is used.
     */
    private void renderColorSwatchButtons(GuiGraphics graphics, int mouseX, int mouseY, int fromIndex, int toIndex) {
        int from = clamp(fromIndex, 0, colorSwatchButtons.size());
        int to = clamp(toIndex, from, colorSwatchButtons.size());
        for (int index = from; index < to; index++) {
        ColorSwatchButton swatch = colorSwatchButtons.get(index);
        boolean formClip = fullForms.clip(graphics, swatch.button);
        try {
            boolean hovered = inside(mouseX, mouseY, swatch.x, swatch.y, swatch.width, swatch.height);
            int fallback = parseColorValue(swatch.fallbackColor, 0xffffff);
            EditBox field = fields.get(swatch.field);
            // With no field, the fallback colour is parsed against itself, so the swatch shows it
            // or, when it is invalid too, white.
            int rgb = parseColorValue(field == null ? swatch.fallbackColor : getBoxValue(field), fallback);
            int contrast = EditorRgbPalette.readableTextColor(rgb);
            DrmUiSkinRenderer.drawClientControl(graphics, swatch.x, swatch.y, swatch.width, swatch.height, true, hovered);
            graphics.fill(swatch.x + 4, swatch.y + 4, swatch.x + swatch.width - 4,
                    swatch.y + swatch.height - 4, 0xff000000 | rgb);
            graphics.renderOutline(swatch.x + 3, swatch.y + 3, Math.max(1, swatch.width - 6),
                    Math.max(1, swatch.height - 6), contrast);
        } finally {
            fullForms.unclip(graphics, formClip);
        }
        }
    }

    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, 0, children().size());
    }

    /**
     * Renders the children in [fromIndex, toIndex) except multiline boxes, whose text is drawn by
     * renderMultilineWidgetText() with style runs.
     */
    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
            int fromIndex, int toIndex) {
        List<? extends GuiEventListener> childList = children();
        int from = clamp(fromIndex, 0, childList.size());
        int to = clamp(toIndex, from, childList.size());
        for (int index = from; index < to; index++) {
        GuiEventListener listener = childList.get(index);
        boolean formClip = fullForms.clip(graphics, listener);
        try {
            if (!(listener instanceof MultiLineEditBox)) {
                renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
            }
        } finally {
            fullForms.unclip(graphics, formClip);
        }
        }
    }

    private void renderMultilineWidgets(GuiGraphics graphics) {
        renderMultilineWidgets(graphics, 0, multilineFieldStyles.size());
    }

    /**
     * Draws the styled text of the multiline boxes in the given range, each clipped to its form
     * region.
     */
    private void renderMultilineWidgets(GuiGraphics graphics, int fromIndex, int toIndex) {
        int from = clamp(fromIndex, 0, multilineFieldStyles.size());
        int to = clamp(toIndex, from, multilineFieldStyles.size());
        for (int index = from; index < to; index++) {
        MultiLineEditBox box = multilineFieldStyles.get(index).box;
        boolean clip = fullForms.clip(graphics, box);
        try {
            renderMultilineWidgetText(graphics, box);
        } finally {
            fullForms.unclip(graphics, clip);
        }
        }
    }

    /**
     * Converts an overlay mark into the end of the base layer. For example, a mark of 12 with 15
     * entries makes 0–11 base and 12–14 overlay; an unset mark makes the whole list base.
     */
    private static int baseEnd(int overlayStart, int size) {
        return overlayStart == Integer.MAX_VALUE ? size : clamp(overlayStart, 0, size);
    }

    /**
     * Draws styled text with the multiline editor's scrolling, cursor and selection.
     */
    private void renderMultilineWidgetText(GuiGraphics graphics, MultiLineEditBox box) {
        // The text field is reached through MultilineEditBoxAccess; when it or its line list is
        // missing, nothing is drawn.
        MultilineTextField textField = multilineTextField(box);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        if (textField == null || lines == null) {
            return;
        }
        int x = box.getX() + 4;
        int y = box.getY() + 4;
        int width = Math.max(1, box.getWidth() - 8);
        int height = Math.max(1, box.getHeight() - 8);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = multilineTextCursor(textField);
        boolean focused = isFocusedWidget(box);
        // The cursor blinks in 300 ms phases and is shown only in even phases while the box has
        // focus.
        boolean showCursor = focused && (System.currentTimeMillis() / 300L % 2L == 0L);
        boolean hasSelection = multilineTextHasSelection(textField);
        Object selection = hasSelection ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int lineIndex = 0;
        boolean cursorDrawn = false;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (Object line : lines) {
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            // Lines are 9 pixels apart and shifted up by the box's scroll amount.
            int lineY = y + lineIndex++ * 9 - scroll;
            // Lines entirely above or below the visible area are skipped; the scissor trims lines
            // that are partly visible.
            if (lineY + 9 < y || lineY > y + height) {
                continue;
            }
            if (selection != null) {
                // Highlights only the part of the selection that falls on this line, measured in
                // font pixels from the line start.
                int highlightStart = Math.max(begin, Math.min(selectionStart, selectionEnd));
                int highlightEnd = Math.min(end, Math.max(selectionStart, selectionEnd));
                if (highlightStart < highlightEnd) {
                    int highlightX1 = x + font.width(value.substring(begin, highlightStart));
                    int highlightX2 = x + font.width(value.substring(begin, highlightEnd));
                    graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                }
            }
            if (end > begin) {
                drawStyledDescriptionRange(graphics, value, begin, end, x, lineY, -2039584);
            }
            int safeCursor = clamp(cursor, 0, value.length());
            // The cursor is drawn once, on the first line whose range includes it, and kept inside
            // the box edges.
            if (!cursorDrawn && showCursor && safeCursor >= begin && safeCursor <= end) {
                int cursorX = x + font.width(value.substring(begin, safeCursor));
                cursorX = Math.min(x + width - 1, Math.max(x, cursorX));
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xffffffff);
                cursorDrawn = true;
            }
            }
        } finally {
            disableEditorScissor(graphics);
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    /**
     * Splits one displayed line into runs of identical style and draws them left to right,
     * advancing x by each run's width. For example, with bold only on offsets 3–5 of "abcdefg",
     * the runs are "abc", "def" and "g". It steps by code point so surrogate pairs are not split.
     */
    private void drawStyledDescriptionRange(GuiGraphics graphics, String text, int start, int end, int x, int y,
            int defaultColor) {
        List<FactionSettings.TextStyle> styles = descriptionStyles(text == null ? 0 : text.length());
        int segmentStart = start;
        FactionSettings.TextStyle active = FactionTextStyleSupport.styleAt(styles, start);
        int cursorX = x;
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            FactionSettings.TextStyle next = FactionTextStyleSupport.styleAt(styles, offset);
            if (!sameTextStyle(active, next)) {
                cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = next;
            }
        }
        if (segmentStart < end) {
            drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    /**
     * Draws one run with formatting codes prefixed and the style colour, or the default colour
     * when there is no style. Underline and strikethrough are drawn as 1-pixel fills. It returns
     * the drawn width so the next run can follow it.
     */
    private int drawStyledSegment(GuiGraphics graphics, String segment, FactionSettings.TextStyle style, int x, int y,
            int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = textStylePrefix(style) + segment;
        int color = style == null ? defaultColor : parseColor(style.color(), defaultColor);
        graphics.drawString(font, render, x, y, color, false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Returns the selected faction's description styles, passing the text length on to
     * FactionTextStyleSupport.styles(); with no faction selected the list is empty.
     */
    private List<FactionSettings.TextStyle> descriptionStyles(int textLength) {
        FactionCatalog selected = selectedCatalog(factionCatalog());
        return selected == null ? List.of()
                : FactionTextStyleSupport.styles(array(presentation(selected.id), "descriptionStyles"), textLength);
    }

    /**
     * Two styles match when they are the same object or agree in colour and all four flags; two
     * nulls match, but null and a style do not.
     */
    private static boolean sameTextStyle(FactionSettings.TextStyle left, FactionSettings.TextStyle right) {
        return left == right || left != null && right != null && left.color().equals(right.color())
                && left.bold() == right.bold() && left.italic() == right.italic()
                && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    /**
     * Builds Minecraft formatting codes: §l for bold, §o italic, §n underline, §m strikethrough.
     */
    private static String textStylePrefix(FactionSettings.TextStyle style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) out.append('\u00a7').append('l');
        if (style.italic()) out.append('\u00a7').append('o');
        if (style.underline()) out.append('\u00a7').append('n');
        if (style.strikethrough()) out.append('\u00a7').append('m');
        return out.toString();
    }

    private static void renderChildWidget(GuiEventListener listener, GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        if (listener instanceof Renderable renderable) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

	/**
	 * Routes a click through the layers from top to bottom: label viewports, panel rails, the
	 * alignment flyout and its button, the style menu, the colour picker, each blocking flyout,
	 * then the base form's scrollbars, form-flow controls, widgets and list rows. Each layer that
	 * claims the click stops the chain. Open flyouts consume every click so the base form cannot
	 * react underneath.
	 */
	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) {
			return true;
		}
		// Everything below uses editor coordinates, the raw position divided by renderScale().
		double editorMouseX = toEditorMouse(mouseX);
		double editorMouseY = toEditorMouse(mouseY);
		if (beginPanelResize(editorMouseX, editorMouseY, button)) {
			return true;
		}
		if (textAlignment.isOpen()) {
			return textAlignment.clickFlyout(editorMouseX, editorMouseY, button);
		}
		if (!blockingFlyoutOpen() && textStyleRect == null && colorPickerRect == null
				&& fullForms.allows(multilineFields.get("presentation.description"), editorMouseX, editorMouseY)
				&& textAlignment.clickButton(editorMouseX, editorMouseY, button, editorWidth(), editorHeight())) {
			return true;
		}
		if (textStyleRect != null) {
			return handleTextStyleMenuClick(editorMouseX, editorMouseY, button);
		}
		if (colorPickerRect != null) {
			return handleColorPickerClick(editorMouseX, editorMouseY, button);
		}
		if (closeConfirmOpen) {
			dispatchOverlayChildren(editorMouseX, editorMouseY, button);
			return true;
		}
		if (settingsLoadOpen) {
			// The scrollbar is tried first, then the overlay buttons and search box, and finally
			// the list rows.
			if (button == 0 && beginSettingsScrollbarDrag(editorMouseX, editorMouseY)) return true;
			if (dispatchOverlayChildren(editorMouseX, editorMouseY, button)) return true;
			if (button == 0) {
				List<String> entries = filteredSettingsEntries();
				for (HitRow row : settingsRows) {
					if (row.contains(editorMouseX, editorMouseY) && row.index >= 0 && row.index < entries.size()) {
						selectedSettingsEntry = entries.get(row.index);
						return true;
					}
				}
			}
			return true;
		}
		if (settingsSaveAsOpen) {
			dispatchOverlayChildren(editorMouseX, editorMouseY, button);
			return true;
		}
		if (guiPickerOpen) {
			if (button == 0 && beginGuiScrollbarDrag(editorMouseX, editorMouseY)) return true;
			if (dispatchOverlayChildren(editorMouseX, editorMouseY, button)) return true;
			if (button == 0) {
				List<String> files = filteredGuiFiles();
				for (HitRow row : guiRows) {
					if (row.contains(editorMouseX, editorMouseY) && row.index >= 0 && row.index < files.size()) {
						selectedGui = files.get(row.index);
						return true;
					}
				}
			}
			return true;
		}
		if (factionPickerOpen) {
			if (button == 0 && beginFactionPickerScrollbarDrag(editorMouseX, editorMouseY)) return true;
			if (dispatchOverlayChildren(editorMouseX, editorMouseY, button)) return true;
			if (button == 0) {
				List<FactionCatalog> entries = filteredFactionPickerEntries();
				for (HitRow row : factionPickerRows) {
					if (row.contains(editorMouseX, editorMouseY) && row.index >= 0 && row.index < entries.size()) {
						int id = entries.get(row.index).id();
						// STATE_SCOPE replaces the selection with the clicked id; HOSTILE toggles
						// it in or out.
						if (factionPickerPurpose == PickerPurpose.STATE_SCOPE) {
							factionPickerSelection.clear();
							factionPickerSelection.add(id);
						} else if (!factionPickerSelection.remove(id)) {
							factionPickerSelection.add(id);
						}
						return true;
					}
				}
			}
			return true;
		}
		if (fullForms.allows(multilineFields.get("presentation.description"), editorMouseX, editorMouseY)
				&& textAlignment.clickButton(editorMouseX, editorMouseY, button, editorWidth(), editorHeight())) {
			closeTextStyleMenu();
			return true;
		}
		// Right-click inside the description opens the style menu.
		if (button == 1 && openDescriptionTextStyleMenu(editorMouseX, editorMouseY)) {
			return true;
		}
		if (button == 0 && beginListScrollbarDrag(editorMouseX, editorMouseY)) {
			return true;
		}
		if (fullForms.click(editorMouseX, editorMouseY, button)) {
			return true;
		}
		if (dispatchChildren(editorMouseX, editorMouseY, button)) return true;
		// A row reacts only where its form region allows a click, so rows clipped by the layout do
		// not respond.
		if (button == 0) {
			for (HitRow row : stateRows) {
				if (!fullForms.allows("states", editorMouseX, editorMouseY) || !row.contains(editorMouseX, editorMouseY)) continue;
				syncActiveTab();
				selectedState = row.index;
				init();
				return true;
			}
			for (HitRow row : managedFactionRows) {
				if (!fullForms.allows("managed", editorMouseX, editorMouseY) || !row.contains(editorMouseX, editorMouseY)) continue;
				syncActiveTab();
				selectedManagedFaction = row.index;
				init();
				return true;
			}
			for (HitRow row : factionRows) {
				if (!fullForms.allows("factions", editorMouseX, editorMouseY) || !row.contains(editorMouseX, editorMouseY)) continue;
				syncActiveTab();
				// Pressing on a presentation row selects it and starts a possible reorder; the
				// order only changes when the drag is released after moving.
				beginFactionOrderDrag(row, editorMouseX, editorMouseY);
				return true;
			}
		}
		return false;
	}

	private boolean dispatchChildren(double mouseX, double mouseY, int button) {
		return dispatchChildren(mouseX, mouseY, button, 0, children().size());
	}

	private boolean dispatchOverlayChildren(double mouseX, double mouseY, int button) {
		return dispatchChildren(mouseX, mouseY, button, baseEnd(overlayChildStart, children().size()),
				children().size());
	}

	/**
	 * Iterates a snapshot because a click handler can call init(), which replaces the children
	 * list during the loop. The first child in range that accepts the click gets focus, and the
	 * form flow reveals it.
	 */
	private boolean dispatchChildren(double mouseX, double mouseY, int button, int fromIndex, int toIndex) {
		List<? extends GuiEventListener> childList = List.copyOf(children());
		int from = clamp(fromIndex, 0, childList.size());
		int to = clamp(toIndex, from, childList.size());
		for (int index = from; index < to; index++) {
			GuiEventListener listener = childList.get(index);
			if (fullForms.allows(listener, mouseX, mouseY) && invokeMouseClicked(listener, mouseX, mouseY, button)) {
				invokeFocus(listener);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (resizingPanel != 0 && button == 0) {
			// Only the horizontal position matters; resizePanels() rebuilds the layout at each
			// step.
			resizePanels(toEditorMouse(mouseX));
			return true;
		}
		if (styleLabels.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
		for (MultilineFieldStyle field : multilineFieldStyles) {
			if (EditorMultilineScrollbar.dragged(field.box(), toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
				return true;
			}
		}
		if (textAlignment.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
		return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	/**
	 * Continues the active drag: form flow, colour palette, faction reorder, flyout and list
	 * scrollbars, in that order. Otherwise the drag is passed to the focused widget with the
	 * deltas converted into editor units.
	 */
	private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
		if (button != 0) return false;
		double editorMouseX = toEditorMouse(mouseX);
		double editorMouseY = toEditorMouse(mouseY);
		if (fullForms.drag(editorMouseX, editorMouseY, button)) return true;
		if (colorPickerRect != null) {
			updateColorPicker(editorMouseX, editorMouseY);
			return true;
		}
		if (factionOrderDragging) {
			// Movement below the activation threshold still counts as a click, so selecting a row
			// does not reorder it.
			if (!factionOrderDragMoved && EditorListDragUi.activated(factionOrderDragStartX, factionOrderDragStartY, editorMouseX, editorMouseY)) {
				factionOrderDragMoved = true;
			}
			if (factionOrderDragMoved) updateFactionOrderDrag(editorMouseX, editorMouseY);
			return true;
		}
		if (guiScrollbarDragging) {
			updateGuiScrollFromMouse(editorMouseY);
			return true;
		}
		if (settingsScrollbarDragging) {
			updateSettingsScrollFromMouse(editorMouseY);
			return true;
		}
		if (factionPickerScrollbarDragging) {
			updateFactionPickerScrollFromMouse(editorMouseY);
			return true;
		}
		if (listScrollbarDragging) {
			updateListScrollFromMouse(editorMouseY);
			return true;
		}
		GuiEventListener focused = focusedWidget();
		// While a flyout is open, a focused base widget does not receive drags.
		if (blockingFlyoutOpen() && !isOverlayChild(focused)) return true;
		return focused != null && invokeMouseDragged(focused, editorMouseX, editorMouseY, button, dragX / renderScale(), dragY / renderScale());
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (resizingPanel != 0 && button == 0) {
			resizingPanel = 0;
			return true;
		}
		if (styleLabels.release(button)) return true;
		boolean multilineUsed = false;
		for (MultilineFieldStyle field : multilineFieldStyles) {
			// Every multiline box is told about the release, so each can end its own scrollbar
			// drag.
			multilineUsed |= EditorMultilineScrollbar.released(field.box(), button);
		}
		if (multilineUsed) return true;
		if (textAlignment.releaseFlyout(button)) return true;
		return handleMouseReleased(mouseX, mouseY, button);
	}

	/**
	 * Finishes a reorder, with one last drop-position update when it moved, or clears every
	 * scrollbar drag together. Otherwise the release goes to the focused widget, unless a flyout
	 * blocks it.
	 */
	private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
		if (GuiComponentLabelViewport.released(this, button)) return true;
		if (button != 0) return false;
		if (fullForms.release(button)) return true;
		if (factionOrderDragging) {
			if (factionOrderDragMoved) updateFactionOrderDrag(toEditorMouse(mouseX), toEditorMouse(mouseY));
			finishFactionOrderDrag();
			return true;
		}
		if (guiScrollbarDragging || listScrollbarDragging || settingsScrollbarDragging || factionPickerScrollbarDragging) {
			guiScrollbarDragging = false;
			listScrollbarDragging = false;
			settingsScrollbarDragging = false;
			factionPickerScrollbarDragging = false;
			guiScrollbarGrabOffsetY = 0;
			listScrollbarGrabOffsetY = 0;
			settingsScrollbarGrabOffsetY = 0;
			factionPickerScrollbarGrabOffsetY = 0;
			return true;
		}
		GuiEventListener focused = focusedWidget();
		if (blockingFlyoutOpen() && !isOverlayChild(focused)) return true;
		return focused != null && invokeMouseReleased(focused, toEditorMouse(mouseX), toEditorMouse(mouseY), button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
		if (textStyleRect != null) {
			styleLabels.wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), delta);
			return true;
		}
		if (textAlignment.wheelFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) return true;
		return handleMouseScrolled(mouseX, mouseY, delta);
	}

	/**
	 * Scrolls the list under the pointer by 30 pixels per notch: a positive delta moves up
	 * (direction −1). For example, scroll 40 with delta −1 becomes 70, clamped to the viewport's
	 * maxScroll. Flyouts consume the wheel even outside their lists, and the close confirmation
	 * ignores it.
	 */
	private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
		if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) return true;
		double editorMouseX = toEditorMouse(mouseX);
		double editorMouseY = toEditorMouse(mouseY);
		// A zero delta gives direction 0 and the wheel is not consumed.
		int direction = delta > 0 ? -1 : delta < 0 ? 1 : 0;
		if (direction == 0 || closeConfirmOpen) return false;
		if (settingsLoadOpen) {
			EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			if (inside(editorMouseX, editorMouseY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
				settingsScroll = clamp(settingsScroll + direction * 30, 0, settingsViewport == null ? 0 : settingsViewport.maxScroll());
			}
			return true;
		}
		if (guiPickerOpen) {
			EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			if (!inside(editorMouseX, editorMouseY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
				return true;
			}
			guiScroll = clamp(guiScroll + direction * 30, 0, guiViewport == null ? 0 : guiViewport.maxScroll());
			return true;
		}
		if (factionPickerOpen) {
			EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			if (inside(editorMouseX, editorMouseY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
				factionPickerScroll = clamp(factionPickerScroll + direction * 30, 0, factionPickerViewport == null ? 0 : factionPickerViewport.maxScroll());
			}
			return true;
		}
		if (settingsSaveAsOpen || textStyleRect != null || colorPickerRect != null) return true;
		if (activeTab == Tab.STATUSES && stateViewport != null && stateViewport.contains(editorMouseX, editorMouseY)) {
			stateScroll = clamp(stateScroll + direction * 30, 0, stateViewport.maxScroll());
			// The rows are rebuilt at once so the hit areas follow the new offset before the next
			// frame.
			populateCompleteRows();
			return true;
		}
		if (activeTab == Tab.FACTION_MANAGEMENT && managedFactionViewport != null && managedFactionViewport.contains(editorMouseX, editorMouseY)) {
			managedFactionScroll = clamp(managedFactionScroll + direction * 30, 0, managedFactionViewport.maxScroll());
			populateCompleteRows();
			return true;
		}
		if (activeTab == Tab.PRESENTATION && factionViewport != null && factionViewport.contains(editorMouseX, editorMouseY)) {
			factionScroll = clamp(factionScroll + direction * 30, 0, factionViewport.maxScroll());
			populateCompleteRows();
			return true;
		}
		return fullForms.wheel(editorMouseX, editorMouseY, delta);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (handleListClipboard(keyCode, modifiers)) return true;
		// Checked before the modal guard below, so this key still closes the alignment flyout
		// first, or otherwise reaches onClose, while a style menu or color picker is open.
		if (keyCode == 256) {
			if (textAlignment.isOpen()) {
				textAlignment.close();
				return true;
			}
			onClose();
			return true;
		}
		// The style menu, colour picker and alignment flyout swallow all other keys.
		if (textStyleRect != null || colorPickerRect != null || textAlignment.isOpen()) return true;
		if (!settingsLoadOpen && !settingsSaveAsOpen && !guiPickerOpen && !factionPickerOpen && !closeConfirmOpen
				&& EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
		if (!settingsLoadOpen && !settingsSaveAsOpen && !guiPickerOpen && !factionPickerOpen && !closeConfirmOpen
				&& EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
		// Key codes 257 and 335 confirm the open file flyout, the same as its primary button.
		if ((keyCode == 257 || keyCode == 335) && settingsLoadOpen) {
			loadSelectedSettings();
			return true;
		}
		if ((keyCode == 257 || keyCode == 335) && settingsSaveAsOpen) {
			saveAsPreset();
			return true;
		}
		if (!settingsLoadOpen && !settingsSaveAsOpen && !guiPickerOpen && !factionPickerOpen && !closeConfirmOpen
				&& EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
		// Tab traversal only cycles through text inputs, restricted to the flyout's own inputs
		// while one is open.
		if (EditorFocusTraversal.handleTabWidgets(this, inputWidgets(), keyCode, modifiers)) return true;
		GuiEventListener focused = focusedWidget();
		if (blockingFlyoutOpen() && !isOverlayChild(focused)) return true;
		boolean handled = focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
		// Keys handled by a search box re-read its text and scroll back to the top; keys handled
		// anywhere else record an undo snapshot.
		if (handled && settingsLoadOpen) {
			settingsSearch = value("settings.search");
			settingsScroll = 0;
		} else if (handled && guiPickerOpen) {
			guiSearch = value("gui.search");
			guiScroll = 0;
		} else if (handled && factionPickerOpen) {
			factionPickerSearch = value("faction_picker.search");
			factionPickerScroll = 0;
		} else if (handled) {
			recordTextEdit();
		}
		return handled;
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if (textStyleRect != null || colorPickerRect != null || closeConfirmOpen || textAlignment.isOpen()) return true;
		GuiEventListener focused = focusedWidget();
		if (blockingFlyoutOpen() && !isOverlayChild(focused)) return true;
		boolean handled = focused != null && invokeCharTyped(focused, codePoint, modifiers);
		if (handled && settingsLoadOpen) {
			settingsSearch = value("settings.search");
			settingsScroll = 0;
		} else if (handled && guiPickerOpen) {
			guiSearch = value("gui.search");
			guiScroll = 0;
		} else if (handled && factionPickerOpen) {
			factionPickerSearch = value("faction_picker.search");
			factionPickerScroll = 0;
		} else if (handled) {
			recordTextEdit();
		}
		return handled;
	}

	/**
	 * Copies the widgets into the draft and stores a snapshot, one per handled key or character.
	 */
	private void recordTextEdit() {
		syncActiveTab();
		undoHistory.record(GSON.toJson(draft), "text-input");
	}

	/**
	 * Syncs first so the current state can be kept for redo, then restores the earlier snapshot.
	 */
	private void undoEditorChange() {
		syncActiveTab();
		restoreUndoSnapshot(undoHistory.undo(GSON.toJson(draft)));
	}

	private void redoEditorChange() {
		syncActiveTab();
		restoreUndoSnapshot(undoHistory.redo(GSON.toJson(draft)));
	}

    @Override
    public void onClose() {
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            init();
            return;
        }
        if (guiPickerOpen) {
            guiPickerOpen = false;
            guiScrollbarDragging = false;
            init();
            return;
        }
        if (factionPickerOpen) {
            closeFactionPicker();
            return;
        }
        if (settingsLoadOpen || settingsSaveAsOpen) {
            closeSettingsFlyouts();
            return;
        }
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return;
        }
        if (textStyleRect != null) {
            closeTextStyleMenu();
            return;
        }
        if (colorPickerRect != null) {
            closeColorPicker();
            return;
        }
        requestClose();
    }

    /**
     * Measures every caption's wrapped height within the width minus inset and 12, with at least
     * 24 pixels per row plus 12 of padding and 4-pixel gaps. It clamps the scroll to the content,
     * stores metrics and offset under key, and keeps only rows overlapping the viewport, clipped
     * to it. The returned viewport counts pixels, so maxScroll becomes total height minus viewport
     * height; for example, 400 pixels of rows in a 300-pixel viewport scroll by up to 100.
     */
    private ListViewport completeRows(String key, ListViewport v, List<HitRow> hits, List<String> captions, int scroll,
                                      int inset) {
        if (v == null) {
            return null;
        }
        List<Integer> heights = new ArrayList<>();
        for (String caption : captions) {
            heights.add(Math.max(24, EditorLabelUi.height(font, DochiGameEditorText.literal(caption), Math.max(12, v.width() - inset - 12)) + 12));
        }
        LabelFlowLayout.Rows metrics = new LabelFlowLayout.Rows(heights, 4);
        fullRowMetrics.put(key, metrics);
        int offset = metrics.clampScroll(scroll, v.height());
        fullRowOffsets.put(key, offset);
        hits.clear();
        for (int i = 0; i < captions.size(); i++) {
            int y = v.y() + metrics.top(i) - offset;
            int h = metrics.height(i);
            if (y + h > v.y() && y < v.y() + v.height()) {
                hits.add(new HitRow(v.x(), y, v.width() - 10, h, i, v.y(), v.y() + v.height()));
            }
        }
        return new ListViewport(v.x(), v.y(), v.width(), v.height(), metrics.totalHeight(), v.height());
    }

    /**
     * Draws text through the label viewport under a stable key, with at least 12 by 10 pixels of
     * room.
     */
    private void boundedLabel(GuiGraphics g, Object key, String text, int x, int y, int w, int h, int color,
                              boolean center) {
        GuiComponentLabelViewport.draw(g, font, key, text, x, y, Math.max(12, w), Math.max(10, h),
                color, 1.0F, center, null);
    }

    private void drawCompleteCaption(GuiGraphics g, String text, int x, int y, int width, int color) {
        EditorLabelUi.draw(g, font, DochiGameEditorText.literal(text), x, y, Math.max(12, width), color, false);
    }

    /**
     * Rebuilds the three base lists from the current data with measured row heights and copies
     * their clamped offsets back. A list whose viewport is null, because its tab did not build it,
     * stays null, so only the active tab's lists get rows.
     */
    private void populateCompleteRows() {
        List<String> captions = new ArrayList<>();
        JsonArray states = array(activeStateProfile(), "states");
        for (JsonElement e : states) {
            JsonObject v = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            captions.add(string(v, "name", "") + "  [" + integer(v, "minPoints", 0) + "]");
        }
        stateViewport = completeRows("states", stateViewport, stateRows, captions, stateScroll, 14);
        stateScroll = fullRowOffsets.getOrDefault("states", 0);
        captions = new ArrayList<>();
        for (FactionCatalog f : factionCatalog()) {
            captions.add(f.name + "  [" + f.id + "]");
        }
        factionViewport = completeRows("factions", factionViewport, factionRows, captions, factionScroll, 30);
        factionScroll = fullRowOffsets.getOrDefault("factions", 0);
        captions = new ArrayList<>();
        for (int i : visibleManagedFactionIndexes()) {
            JsonObject f = availableFactions.get(i).getAsJsonObject();
            int id = integer(f, "id", -1);
            captions.add(string(f, "name", "") + "  [" + (id < 0 ? tr("dochi.faction_editor.manage.new_badge") : "#" + id) + "]");
        }
        managedFactionViewport = completeRows("managed", managedFactionViewport, managedFactionRows, captions,
                managedFactionScroll, 14);
        managedFactionScroll = fullRowOffsets.getOrDefault("managed", 0);
    }

    /**
     * Describes the current form to the flow layout: three column regions, where the right one
     * ends above the status preview on the statuses tab, and every field, button, label, swatch
     * and list. Each entry has a callback that writes the new position back into the style records
     * and widgets. finish() then applies the layout.
     */
    private void reflowFullForms() {
        FactionLayout l = factionLayout();
        fullForms.begin(activeTab.name());
        fullForms.region(l.leftX() + 8, l.top() + 38, l.leftW() - 16, l.bottom() - l.top() - 46);
        fullForms.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom() - l.top() - 16);
        int rightBottom = activeTab == Tab.STATUSES ? statusPreviewY(l) - 8 : l.bottom() - 8;
        fullForms.region(l.rightX() + 8, l.top() + 8, l.rightW() - 16,
                Math.max(20, rightBottom - l.top() - 8));
        for (FieldStyle f : fieldStyles) {
            fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
        }
        for (MultilineFieldStyle f : multilineFieldStyles) {
            fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); if (f.box == multilineFields.get("presentation.description")) textAlignment.move("presentation.description", r.x() + r.width() - EditorTextAlignmentControl.buttonWidth(), r.y() - EditorTextAlignmentControl.buttonHeight()); });
        }
        for (StyledButton b : styledButtons) {
            Button nativeButton = b.button;
            if (nativeButton == null) continue;
            EditorFormStyle.State state = formStyles.get(b);
            // Buttons below the topbar, except find buttons, get a height measured from their
            // wrapped caption and role; the rest keep 20 pixels.
            int h = b.y >= 50 && !EditorControlStyle.isFind(b.label)
                    ? EditorFormStyle.height(font, b.label, b.width,
                    state == null ? EditorFormStyle.Role.ACTION : state.role()) : 20;
            fullForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> { b.x=r.x(); b.y=r.y(); b.width=r.width(); b.height=r.height(); EditorOwnerFormFlow.widget(nativeButton, r); });
        }
        for (TextLabel caption : labels) {
            fullForms.add(caption, caption.x, caption.y, caption.width, 10, 10, caption.text, true, r -> { caption.y=r.y(); caption.width=r.width(); });
        }
        for (ColorSwatchButton b : colorSwatchButtons) {
            fullForms.add(b.button, b.x, b.y, b.width, b.height, b.height, "", false, r -> { b.y=r.y(); EditorOwnerFormFlow.widget(b.button, r); });
        }
        addFormViewport("states", stateViewport, stateRows, v -> stateViewport = v);
        addFormViewport("managed", managedFactionViewport, managedFactionRows, v -> managedFactionViewport = v);
        addFormViewport("factions", factionViewport, factionRows, v -> factionViewport = v);
        fullForms.finish(font);
    }

    /**
     * Registers a list viewport with the form flow. When the flow moves it, every row and its clip
     * bounds shift by the same vertical distance, and the moved viewport is stored through save.
     */
    private void addFormViewport(String key, ListViewport viewport, List<HitRow> rows,
                                 Consumer<ListViewport> save) {
        if (viewport == null) return;
        // A one-element array lets the callback keep and update the previous y across calls.
        int[] oldY = {viewport.y()};
        fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, r -> {
            int dy = r.y() - oldY[0];
            oldY[0] = r.y();
            for (int i = 0; i < rows.size(); i++) {
                HitRow row = rows.get(i);
                rows.set(i, new HitRow(row.x(), row.y() + dy, row.width(), row.height(), row.index(),
                        row.clipTop + dy, row.clipBottom + dy));
            }
            save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(), viewport.height(),
                    viewport.total(), viewport.visible()));
        });
    }

    /**
     * Creates a form-flow button drawn by renderButtons(). The width is first adjusted by
     * EditorControlStyle.actionWidth and kept at 24 or more. Buttons at y 50 or below the topbar
     * get a caption-based height, others 20. Find buttons get their description as the widget
     * message.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        int captionH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, captionH, label, false));
        return button;
    }

    /**
     * Sizes a button to its caption with 24 pixels of padding, clamped between the minimum and
     * maximum and limited to the available width.
     */
    private int compactButtonWidth(String label, int minimumWidth, int maximumWidth, int availableWidth) {
        return EditorControlSizing.boundedContentWidth(font.width(label == null ? "" : label),
                24, minimumWidth, maximumWidth, availableWidth);
    }

    /**
     * Adds a 20-pixel swatch at least 20 wide. Its null field and colour are normalised to "" and
     * "#FFFFFF".
     */
    private Button addColorSwatchButton(int x, int y, int width, String field, String fallbackColor,
                                            Button.OnPress press) {
        int safeWidth = Math.max(20, width);
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, press));
        colorSwatchButtons.add(new ColorSwatchButton(button, x, y, safeWidth, 20,
                field == null ? "" : field, fallbackColor == null ? "#FFFFFF" : fallbackColor));
        return button;
    }

    /**
     * Creates an unbordered 20-pixel box, at least 24 wide, because its backdrop is drawn by
     * renderFieldBackdrops(). The responder marks the draft dirty only after loading and outside
     * the GUI picker, and callers such as the search boxes replace it with their own.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(key));
        setBoxBordered(box, false);
        setBoxMaxLength(box, Math.max(1, maxLength));
        setBoxValue(box, value);
        setBoxResponder(box, next -> {
            if (loaded && !guiPickerOpen) dirty = true;
        });
        fields.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    /**
     * Replaces the responder so that edits also mark the catalog dirty; the dirty flags are only
     * set after loading.
     */
    private EditBox addManagedBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = addBox(key, x, y, width, value, maxLength);
        setBoxResponder(box, next -> {
            if (loaded) {
                catalogDirty = true;
                dirty = true;
            }
        });
        return box;
    }

    /**
     * Creates a multiline box at least 48 by 36. For the presentation description, each edit moves
     * the stored style ranges to follow the text change, compared against the previously stored
     * text, and then stores the new text directly in the draft.
     */
    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength) {
        MultiLineEditBox box = new EditorMultilineField(font, x, y, Math.max(48, width), Math.max(36, height),
                DochiGameEditorText.literal(key), DochiGameEditorText.literal(""));
        setMultilineMaxLength(box, Math.max(1, maxLength));
        setMultilineValue(box, value);
        setMultilineValueListener(box, next -> {
            if (loaded && !guiPickerOpen) dirty = true;
            if ("presentation.description".equals(key) && activeTab == Tab.PRESENTATION) {
                FactionCatalog selected = selectedCatalog(factionCatalog());
                if (selected != null) {
                    JsonObject entry = presentation(selected.id);
                    String before = string(entry, "description", "");
                    entry.add("descriptionStyles", FactionTextStyleSupport.adjustForEdit(
                            array(entry, "descriptionStyles"), before, next));
                    entry.addProperty("description", next == null ? "" : next);
                }
            }
        });
        multilineFields.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
        return addRenderableWidget(box);
    }

    /**
     * Adds a wrapped label and returns its line count on a 12-pixel grid, at least 1. For example,
     * a measured height of 30 gives (30 + 11) / 12 = 3 lines.
     */
    private int addWrappedLabels(int x, int y, int width, String value, int color) {
        String full = value == null ? "" : value;
        labels.add(new TextLabel(x, y, full, color, Math.max(12, width)));
        return Math.max(1, (EditorLabelUi.height(font, DochiGameEditorText.literal(full), Math.max(12, width)) + 11) / 12);
    }

    private List<String> wrapLabel(String value, int maxWidth) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return List.of("");
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : clean.split("\\s+")) {
            String candidate = current.length() == 0 ? word : current + " " + word;
            if (current.length() != 0 && font.width(candidate) > maxWidth) {
                lines.add(current.toString());
                current.setLength(0);
                current.append(word);
            } else {
                current.setLength(0);
                current.append(candidate);
            }
        }
        if (current.length() > 0) lines.add(current.toString());
        return lines.isEmpty() ? List.of("") : List.copyOf(lines);
    }

    @Override
    protected void clearWidgets() {
        for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * Draws a list scrollbar inside the form region of its list. Any viewport other than the three
     * base lists uses the "modal" region. Nothing is drawn when there is nothing to scroll.
     */
    private void drawListScrollbar(GuiGraphics graphics, ListViewport viewport, int scroll, boolean dragging) {
        boolean ownerClip = fullForms.clip(graphics, viewport == stateViewport ? "states"
                : viewport == factionViewport ? "factions" : viewport == managedFactionViewport ? "managed" : "modal");
        try {
            if (viewport == null) return;
            ListScrollbar bar = viewport.scrollbar(scroll);
            if (!bar.visible()) return;
            if (DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(),
                    bar.thumbY(), bar.thumbHeight(), true, dragging)) return;
            graphics.fill(bar.x(), bar.y(), bar.x()+bar.width(), bar.y()+bar.height(), 1712396320);
            graphics.fill(bar.x(), bar.thumbY(), bar.x()+bar.width(), bar.thumbY()+bar.thumbHeight(),
                    dragging ? -5767312 : -9459457);
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    /**
     * Starts dragging the active tab's list scrollbar when the press hits its widened track.
     * Grabbing the thumb keeps the grab point under the cursor; a press on the track centres the
     * thumb there and jumps at once.
     */
    private boolean beginListScrollbarDrag(double mouseX, double mouseY) {
        ListViewport viewport = activeTab == Tab.STATUSES ? stateViewport
                : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionViewport
                : activeTab == Tab.PRESENTATION ? factionViewport : null;
        if (viewport == null) {
            return false;
        }
        int scroll = activeTab == Tab.STATUSES ? stateScroll
                : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionScroll : factionScroll;
        ListScrollbar bar = viewport.scrollbar(scroll);
        if (!bar.contains(mouseX, mouseY)) {
            return false;
        }
        listScrollbarDragging = true;
        listScrollbarGrabOffsetY = bar.thumbContains(mouseY) ? bar.grabOffset(mouseY) : bar.thumbHeight() / 2;
        updateListScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Applies the thumb position to the active tab's scroll. The rows are rebuilt only when the
     * value actually changed.
     */
    private void updateListScrollFromMouse(double mouseY) {
        ListViewport viewport = activeTab == Tab.STATUSES ? stateViewport
                : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionViewport
                : activeTab == Tab.PRESENTATION ? factionViewport : null;
        if (viewport == null) {
            return;
        }
        int next = viewport.scrollFromMouse(mouseY, listScrollbarGrabOffsetY);
        if (activeTab == Tab.STATUSES) {
            if (stateScroll == next) {
                return;
            }
            stateScroll = next;
        } else if (activeTab == Tab.FACTION_MANAGEMENT) {
            if (managedFactionScroll == next) {
                return;
            }
            managedFactionScroll = next;
        } else {
            if (factionScroll == next) {
                return;
            }
            factionScroll = next;
        }
        populateCompleteRows();
    }

    /**
     * Restores a serialized draft from the undo history. The revision is forced to the active one,
     * so undo cannot roll it back. A missing or invalid snapshot leaves the draft unchanged.
     */
    private void restoreUndoSnapshot(String json) {
        if (json == null || json.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("undo snapshot root is not an object");
            }
            draft = parsed.getAsJsonObject().deepCopy();
            draft.addProperty("revision", activeRevision);
            dirty = true;
            status = tr("dochi.faction_editor.status.unsaved");
            init();
        } catch (RuntimeException exception) {
            status = tr("dochi.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    /**
     * Collects text inputs for Tab traversal; while a flyout is open, only its own inputs count.
     */
    private List<GuiEventListener> inputWidgets() {
        List<GuiEventListener> result = new ArrayList<>();
        List<? extends GuiEventListener> childList = children();
        int from = blockingFlyoutOpen() ? baseEnd(overlayChildStart, childList.size()) : 0;
        for (int index = from; index < childList.size(); index++) {
            GuiEventListener listener = childList.get(index);
            if (listener instanceof EditBox || listener instanceof MultiLineEditBox) result.add(listener);
        }
        return result;
    }

    /**
     * Tells whether a widget belongs to the open flyout by looking for it at or after the overlay
     * mark.
     */
    private boolean isOverlayChild(GuiEventListener listener) {
        if (listener == null || !blockingFlyoutOpen()) {
            return false;
        }
        List<? extends GuiEventListener> childList = children();
        int from = baseEnd(overlayChildStart, childList.size());
        for (int index = from; index < childList.size(); index++) {
            if (childList.get(index) == listener) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hit area extends 6 pixels beyond each side of the 4-pixel track; an invisible bar never
     * contains a point.
     */
    @Environment(EnvType.CLIENT) private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
        // The hit area extends 6 pixels to each side of the track.
        private boolean contains(double mouseX, double mouseY) { return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height; }
        private boolean thumbContains(double mouseY) { return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight; }
        /**
         * The offset is clamped to the thumb, so a press just outside it still gives a valid grab
         * position.
         */
        private int grabOffset(double mouseY) { return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight); }
    }

    /**
     * Same grab rules as the main lists, applied to the GUI picker's scrollbar.
     */
    private boolean beginGuiScrollbarDrag(double mouseX, double mouseY) {
        if (guiViewport == null) return false;
        ListScrollbar scrollbar = guiViewport.scrollbar(guiScroll);
        if (!scrollbar.contains(mouseX, mouseY)) return false;
        guiScrollbarDragging = true;
        guiScrollbarGrabOffsetY = scrollbar.thumbContains(mouseY) ? scrollbar.grabOffset(mouseY) : scrollbar.thumbHeight() / 2;
        updateGuiScrollFromMouse(mouseY);
        return true;
    }

    private void updateGuiScrollFromMouse(double mouseY) {
        if (guiViewport != null) guiScroll = guiViewport.scrollFromMouse(mouseY, guiScrollbarGrabOffsetY);
    }

    /**
     * Same grab rules, applied to the faction picker's scrollbar.
     */
    private boolean beginFactionPickerScrollbarDrag(double mouseX, double mouseY) {
        if (factionPickerViewport == null) return false;
        ListScrollbar scrollbar = factionPickerViewport.scrollbar(factionPickerScroll);
        if (!scrollbar.contains(mouseX, mouseY)) return false;
        factionPickerScrollbarDragging = true;
        factionPickerScrollbarGrabOffsetY = scrollbar.thumbContains(mouseY)
                ? scrollbar.grabOffset(mouseY) : scrollbar.thumbHeight() / 2;
        updateFactionPickerScrollFromMouse(mouseY);
        return true;
    }

    private void updateFactionPickerScrollFromMouse(double mouseY) {
        if (factionPickerViewport != null) {
            factionPickerScroll = factionPickerViewport.scrollFromMouse(
                    mouseY, factionPickerScrollbarGrabOffsetY);
        }
    }

    /**
     * Same grab rules, applied to the settings load list.
     */
    private boolean beginSettingsScrollbarDrag(double mouseX, double mouseY) {
        if (settingsViewport == null) return false;
        ListScrollbar scrollbar = settingsViewport.scrollbar(settingsScroll);
        if (!scrollbar.contains(mouseX, mouseY)) return false;
        settingsScrollbarDragging = true;
        settingsScrollbarGrabOffsetY = scrollbar.thumbContains(mouseY)
                ? scrollbar.grabOffset(mouseY) : scrollbar.thumbHeight() / 2;
        updateSettingsScrollFromMouse(mouseY);
        return true;
    }

    private void updateSettingsScrollFromMouse(double mouseY) {
        if (settingsViewport != null) {
            settingsScroll = settingsViewport.scrollFromMouse(mouseY,
                    settingsScrollbarGrabOffsetY);
        }
    }

    private GuiEventListener focusedWidget() { return getFocused(); }
    private boolean isFocusedWidget(GuiEventListener listener) { return getFocused() == listener; }
    /**
     * Focuses the widget through the traversal helper and asks the form flow to scroll it into
     * view.
     */
    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
        fullForms.reveal(listener);
    }
    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) { return listener != null && listener.mouseClicked(mouseX, mouseY, button); }
    private static boolean invokeKeyPressed(GuiEventListener listener, int key, int scan, int modifiers) { return listener != null && listener.keyPressed(key, scan, modifiers); }
    private static boolean invokeCharTyped(GuiEventListener listener, char ch, int modifiers) { return listener != null && listener.charTyped(ch, modifiers); }
    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double deltaX, double deltaY) { return listener != null && listener.mouseDragged(mouseX, mouseY, button, deltaX, deltaY); }
    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) { return listener != null && listener.mouseReleased(mouseX, mouseY, button); }
    private static void setBoxResponder(EditBox box, Consumer<String> responder) { box.setResponder(responder); }
    private static void setBoxMaxLength(EditBox box, int max) { box.setMaxLength(max); }
    private static void setBoxBordered(EditBox box, boolean bordered) { box.setBordered(bordered); }
    private static void setBoxValue(EditBox box, String value) { box.setValue(value == null ? "" : value); }
    private static String getBoxValue(EditBox box) { return box == null ? "" : box.getValue(); }
    private static void setMultilineMaxLength(MultiLineEditBox box, int max) { box.setCharacterLimit(max); }
    private static void setMultilineValue(MultiLineEditBox box, String value) { box.setValue(value == null ? "" : value); }
    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) { box.setValueListener(listener); }
    private static String getMultilineValue(MultiLineEditBox box) { return box == null ? "" : box.getValue(); }
    private static MultilineTextField multilineTextField(MultiLineEditBox box) { return MultilineEditBoxAccess.textField(box); }
    private static String multilineTextValue(MultilineTextField textField) { return textField == null ? "" : textField.value(); }
    private static Iterable<?> multilineTextLines(MultilineTextField textField) { return textField == null ? null : textField.iterateLines(); }
    private static int multilineTextCursor(MultilineTextField textField) { return textField == null ? 0 : textField.cursor(); }
    private static boolean multilineTextHasSelection(MultilineTextField textField) { return textField != null && textField.hasSelection(); }
    private static Object multilineTextSelection(MultilineTextField textField) { return textField == null ? null : textField.getSelected(); }
    private static double multilineScrollAmount(MultiLineEditBox box) { return MultilineEditBoxAccess.scrollAmount(box); }
    private static int stringViewBegin(Object view) { return MultilineEditBoxAccess.beginIndex(view); }
    private static int stringViewEnd(Object view) { return MultilineEditBoxAccess.endIndex(view); }
    /**
     * Returns the selected faction's override in faction scope when it exists as an object. In
     * every other case it returns the draft root, so edits go to the global profile.
     */
    private JsonObject activeStateProfile() { if (factionStateScope && selectedStateFactionId >= 0) { JsonObject overrides = object(draft, "stateOverrides"); JsonElement value = overrides.get(Integer.toString(selectedStateFactionId)); return value != null && value.isJsonObject() ? value.getAsJsonObject() : draft; } return draft; }
    /**
     * True only in faction scope, with a faction chosen, when "stateOverrides" has that faction's
     * key.
     */
    private boolean hasActiveStateOverride() { return factionStateScope && selectedStateFactionId >= 0 && object(draft, "stateOverrides").has(Integer.toString(selectedStateFactionId)); }
    /**
     * Creates an override for the scoped faction by deep-copying the global mode, native states
     * and custom states. Later edits therefore start from the global values without changing them.
     */
    private void createStateOverride() { if (selectedStateFactionId < 0) { status = tr("dochi.faction_editor.statuses.select_faction_first"); return; } syncActiveTab(); JsonObject profile = new JsonObject(); profile.addProperty("mode", string(draft, "mode", "native")); profile.add("nativeStates", object(draft, "nativeStates").deepCopy()); profile.add("states", array(draft, "states").deepCopy()); JsonObject overrides = object(draft, "stateOverrides"); overrides.add(Integer.toString(selectedStateFactionId), profile); draft.add("stateOverrides", overrides); selectedState = 0; dirty = true; status = tr("dochi.faction_editor.statuses.override_created"); init(); }
    /**
     * Deletes the scoped faction's override so the faction falls back to the global profile again.
     */
    private void removeStateOverride() { if (selectedStateFactionId < 0) return; JsonObject overrides = object(draft, "stateOverrides"); overrides.remove(Integer.toString(selectedStateFactionId)); draft.add("stateOverrides", overrides); selectedState = 0; dirty = true; status = tr("dochi.faction_editor.statuses.override_removed"); init(); }
    /**
     * Returns the id first in catalog display order, or -1 for an empty catalog.
     */
    private int firstFactionId() { return factionCatalog().stream().mapToInt(FactionCatalog::id).findFirst().orElse(-1); }
    private String stateScopeFactionLabel() { if (selectedStateFactionId < 0) return tr("dochi.faction_editor.statuses.select_faction"); return factionName(selectedStateFactionId) + "  [#" + selectedStateFactionId + "]"; }
    /**
     * Falls back to "Faction <id>" for ids not in the merged catalog.
     */
    private String factionName(int id) { for (FactionCatalog entry : factionCatalog()) if (entry.id == id) return entry.name; return "Faction " + id; }
    private CustomNpcFactionAdapter.FactionDefinition previewFaction(int id) { for (JsonElement element : availableFactions) { if (element == null || !element.isJsonObject()) continue; JsonObject o = element.getAsJsonObject(); if (integer(o, "id", -1) == id) return new CustomNpcFactionAdapter.FactionDefinition(id, string(o, "name", "Preview"), managedFactionColorValue(o), integer(o, "defaultPoints", 0), integer(o, "neutralPoints", 600), integer(o, "friendlyPoints", 800), bool(o, "hidden", false)); } return new CustomNpcFactionAdapter.FactionDefinition(id, "Preview", 0x8DB7FF, 0, 600, 800, false); }
    /**
     * Returns the selected custom state after clamping selectedState. An empty list first gets a
     * default "neutral" state, which is written into the profile.
     */
    private JsonObject selectedStateObject() { JsonArray states = array(activeStateProfile(), "states"); if (states.size() == 0) { JsonObject s = new JsonObject(); s.addProperty("id", "neutral"); s.addProperty("minPoints", 0); s.addProperty("name", "Neutral"); s.addProperty("color", "#D4D4D4"); s.addProperty("description", ""); states.add(s); } selectedState = clamp(selectedState, 0, states.size() - 1); return states.get(selectedState).getAsJsonObject(); }
    /**
     * Positions in availableFactions of entries that are objects and not flagged "delete"; list
     * rows and selection index into this list.
     */
    private List<Integer> visibleManagedFactionIndexes() { List<Integer> out = new ArrayList<>(); for (int i = 0; i < availableFactions.size(); i++) { JsonElement element = availableFactions.get(i); if (element != null && element.isJsonObject() && !bool(element.getAsJsonObject(), "delete", false)) out.add(i); } return out; }
    /**
     * Returns the selected visible catalog entry, clamping selectedManagedFaction, or null when no
     * entry is visible.
     */
    private JsonObject selectedManagedFaction() { List<Integer> indexes = visibleManagedFactionIndexes(); if (indexes.isEmpty()) return null; selectedManagedFaction = clamp(selectedManagedFaction, 0, indexes.size() - 1); JsonElement e = availableFactions.get(indexes.get(selectedManagedFaction)); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
    /**
     * Compares names ignoring case, over entries not flagged for deletion only.
     */
    private boolean managedFactionNameExists(String name) { for (JsonElement e : availableFactions) if (e != null && e.isJsonObject() && !bool(e.getAsJsonObject(), "delete", false) && name.equalsIgnoreCase(string(e.getAsJsonObject(), "name", ""))) return true; return false; }
    /**
     * Accepts a "#RRGGBB" string or a number and returns 24-bit RGB; anything else, missing or
     * unparseable, gives white. For example, "#8DB7FF" and 9287679 both give 0x8DB7FF.
     */
    private static int managedFactionColorValue(JsonObject faction) { JsonElement value = faction == null ? null : faction.get("color"); if (value == null || value.isJsonNull()) return 0xFFFFFF; try { String text = value.getAsString().trim(); if (text.startsWith("#") && text.length() == 7) return Integer.parseInt(text.substring(1), 16) & 0xFFFFFF; return value.getAsInt() & 0xFFFFFF; } catch (RuntimeException ignored) { return 0xFFFFFF; } }
    private static String managedFactionColor(JsonObject faction) { return String.format(Locale.ROOT, "#%06X", managedFactionColorValue(faction)); }
    /**
     * Requires exactly six hex digits after an optional "#". "#FFF" or "red" return the fallback.
     */
    private static int parseColorValue(String value, int fallback) { String clean = value == null ? "" : value.trim(); try { if (clean.startsWith("#")) clean = clean.substring(1); return clean.length() == 6 ? Integer.parseInt(clean, 16) & 0xFFFFFF : fallback; } catch (NumberFormatException ignored) { return fallback; } }
    private static String hostileIdsText(JsonObject faction) { List<String> ids = new ArrayList<>(); for (JsonElement element : array(faction, "hostileIds")) try { ids.add(Integer.toString(element.getAsInt())); } catch (RuntimeException ignored) { } return String.join(", ", ids); }
    /**
     * Lists hostile ids as "name [#id]" with a count; non-numeric entries are skipped, and an
     * empty list gives the "none selected" caption.
     */
    private String hostileFactionSummary(JsonObject faction) { List<String> names = new ArrayList<>(); for (JsonElement element : array(faction, "hostileIds")) try { int id = element.getAsInt(); names.add(factionName(id) + " [#" + id + "]"); } catch (RuntimeException ignored) { } if (names.isEmpty()) return tr("dochi.faction_editor.faction_picker.none_selected"); return tr("dochi.faction_editor.faction_picker.selected_count", names.size(), String.join(", ", names)); }
    /**
     * Lists pickable factions: catalog entries, minus the managed faction itself for HOSTILE, plus
     * selected ids missing from the catalog shown as hidden "Missing faction" rows. Search matches
     * the name or the id digits, and results are sorted by name ignoring case, then by id.
     */
    private List<FactionCatalog> filteredFactionPickerEntries() { Map<Integer, FactionCatalog> entries = new LinkedHashMap<>(); int excluded = factionPickerPurpose == PickerPurpose.HOSTILE ? integer(selectedManagedFaction(), "id", -1) : -1; for (FactionCatalog entry : factionCatalog()) if (entry.id != excluded) entries.put(entry.id, entry); for (int id : factionPickerSelection) if (id >= 0 && id != excluded) entries.putIfAbsent(id, new FactionCatalog(id, "Missing faction " + id, "#6E747D", true)); String q = factionPickerSearch == null ? "" : factionPickerSearch.trim().toLowerCase(Locale.ROOT); return entries.values().stream().filter(e -> q.isBlank() || e.name.toLowerCase(Locale.ROOT).contains(q) || Integer.toString(e.id).contains(q)).sorted(Comparator.comparing((FactionCatalog e) -> e.name, String.CASE_INSENSITIVE_ORDER).thenComparingInt(FactionCatalog::id)).toList(); }
    /**
     * Merges catalog factions that have real ids and are not deleted with ids referenced only by
     * presentations or state overrides. The merged list is sorted by position in "factionOrder",
     * then the older "sortOrder", then name ignoring case, then id. For example, with factionOrder
     * [7, 3], faction 7 comes first, then 3, then every unlisted faction.
     */
    private List<FactionCatalog> factionCatalog() { Map<Integer, FactionCatalog> result = new LinkedHashMap<>(); for (JsonElement element : availableFactions) { if (element == null || !element.isJsonObject()) continue; JsonObject entry = element.getAsJsonObject(); int id = integer(entry, "id", -1); if (id < 0 || bool(entry, "delete", false)) continue; result.put(id, new FactionCatalog(id, string(entry, "name", "Faction " + id), managedFactionColor(entry), bool(entry, "hidden", false))); } for (String key : object(draft, "factions").keySet()) { int id = parseInt(key, -1); if (id >= 0) result.putIfAbsent(id, new FactionCatalog(id, "Faction " + id, "#FFFFFF", false)); } for (String key : object(draft, "stateOverrides").keySet()) { int id = parseInt(key, -1); if (id >= 0) result.putIfAbsent(id, new FactionCatalog(id, "Faction " + id, "#FFFFFF", false)); } Map<Integer, Integer> explicitOrder = new LinkedHashMap<>(); JsonElement orderElement = draft.get("factionOrder"); if (orderElement != null && orderElement.isJsonArray()) { int rank = 0; for (JsonElement element : orderElement.getAsJsonArray()) { try { int id = element.getAsInt(); if (id >= 0) explicitOrder.putIfAbsent(id, rank++); } catch (RuntimeException ignored) { } } } Map<Integer, Integer> legacyOrder = new LinkedHashMap<>(); JsonObject presentations = object(draft, "factions"); for (String key : presentations.keySet()) { int id = parseInt(key, -1); JsonElement element = presentations.get(key); if (id >= 0 && element != null && element.isJsonObject()) legacyOrder.put(id, integer(element.getAsJsonObject(), "sortOrder", 0)); } return result.values().stream().sorted(Comparator.comparingInt((FactionCatalog entry) -> explicitOrder.getOrDefault(entry.id, Integer.MAX_VALUE)).thenComparingInt(entry -> legacyOrder.getOrDefault(entry.id, 0)).thenComparing(entry -> entry.name, String.CASE_INSENSITIVE_ORDER).thenComparingInt(entry -> entry.id)).toList(); }
    /**
     * Records where the pressed row was grabbed and selects it. The drop index starts at the
     * source, so a release without movement changes nothing.
     */
    private void beginFactionOrderDrag(HitRow row, double mouseX, double mouseY) { List<FactionCatalog> catalog = factionCatalog(); int index = row == null ? -1 : row.index; if (index < 0 || index >= catalog.size()) { cancelFactionOrderDrag(); return; } selectedFaction = index; factionOrderDragging = true; factionOrderDragMoved = false; draggedFactionId = catalog.get(index).id; factionOrderDropIndex = index; factionOrderDragStartX = mouseX; factionOrderDragStartY = mouseY; factionOrderGrabOffsetX = mouseX - row.x; factionOrderGrabOffsetY = mouseY - row.y; factionOrderDragWidth = row.width; factionOrderDragHeight = row.height; lastFactionOrderAutoScrollMs = 0L; }
    /**
     * Auto-scrolls by 24 pixels at most every 120 ms while the pointer is in an edge zone of 10–20
     * pixels. It then maps the pointer to a row through the measured metrics; outside every row,
     * it drops above the first row or below the last.
     */
    private void updateFactionOrderDrag(double mouseX, double mouseY) { if (!factionOrderDragging || factionViewport == null) return; long now = System.currentTimeMillis(); int edge = Math.min(20, Math.max(10, factionViewport.height() / 5)); int nextScroll = factionScroll; if (mouseY < factionViewport.y() + edge) nextScroll -= 24; else if (mouseY >= factionViewport.y() + factionViewport.height() - edge) nextScroll += 24; nextScroll = clamp(nextScroll, 0, factionViewport.maxScroll()); if (nextScroll != factionScroll && now - lastFactionOrderAutoScrollMs >= 120L) { factionScroll = nextScroll; lastFactionOrderAutoScrollMs = now; populateCompleteRows(); } List<FactionCatalog> catalog = factionCatalog(); if (catalog.isEmpty()) { factionOrderDropIndex = -1; return; } LabelFlowLayout.Rows metrics = fullRowMetrics.get("factions"); int row = metrics == null ? -1 : metrics.at(mouseY - factionViewport.y() + factionScroll); factionOrderDropIndex = clamp(row < 0 ? (mouseY < factionViewport.y() ? 0 : catalog.size() - 1) : row, 0, catalog.size() - 1); }
    /**
     * Moves the dragged faction: it is removed first and then inserted at the target index, so
     * moving index 1 to 3 in five rows leaves it at position 3. The new order is written, the drag
     * state is cleared, and the selection follows the faction by id.
     */
    private void finishFactionOrderDrag() { List<FactionCatalog> catalog = new ArrayList<>(factionCatalog()); int source = -1; for (int index = 0; index < catalog.size(); index++) if (catalog.get(index).id == draggedFactionId) { source = index; break; } int target = clamp(factionOrderDropIndex, 0, Math.max(0, catalog.size() - 1)); int selectedId = draggedFactionId; boolean changed = factionOrderDragMoved && source >= 0 && target >= 0 && source != target; if (changed) { FactionCatalog moved = catalog.remove(source); catalog.add(clamp(target, 0, catalog.size()), moved); writeFactionOrder(catalog); status = tr("dochi.faction_editor.status.order_changed"); } cancelFactionOrderDrag(); for (int index = 0; index < catalog.size(); index++) if (catalog.get(index).id == selectedId) { selectedFaction = index; break; } init(); }

  /**
   * Persists the order twice: as the "factionOrder" id list and as a "sortOrder" index on each
   * presentation entry, creating entries that are missing.
   */
  private void writeFactionOrder(List<FactionCatalog> catalog) {
    JsonArray order = new JsonArray();
    JsonObject presentations = object(draft, "factions");
    for (int index = 0; index < catalog.size(); index++) {
      FactionCatalog faction = catalog.get(index);
      order.add(faction.id());
      object(presentations, Integer.toString(faction.id())).addProperty("sortOrder", index);
    }
    draft.add("factionOrder", order);
    dirty = true;
  }

  /**
   * Resets every drag field; callers run this before any rebuild that would leave the drag state
   * pointing at old rows.
   */
  private void cancelFactionOrderDrag() {
    factionOrderDragging = false;
    factionOrderDragMoved = false;
    draggedFactionId = -1;
    factionOrderDropIndex = -1;
    factionOrderDragStartX = 0.0D;
    factionOrderDragStartY = 0.0D;
    factionOrderGrabOffsetX = 0.0D;
    factionOrderGrabOffsetY = 0.0D;
    factionOrderDragWidth = 0;
    factionOrderDragHeight = 0;
    lastFactionOrderAutoScrollMs = 0L;
  }

  /**
   * Draws a floating copy of the dragged row at the cursor, keeping the grab offset. Nothing is
   * drawn before the drag activates or when the faction has disappeared from the catalog.
   */
  private void renderFactionOrderDragGhost(GuiGraphics graphics, int mouseX, int mouseY) {
    if (!factionOrderDragging || !factionOrderDragMoved || factionOrderDragWidth <= 0 || factionOrderDragHeight <= 0) return;
    FactionCatalog dragged =
        factionCatalog().stream()
            .filter(entry -> entry.id() == draggedFactionId)
            .findFirst()
            .orElse(null);
    if (dragged == null) return;
    EditorListDragUi.drawGhost(
        graphics,
        mouseX,
        mouseY,
        factionOrderGrabOffsetX,
        factionOrderGrabOffsetY,
        factionOrderDragWidth,
        factionOrderDragHeight,
        editorWidth(),
        editorHeight(),
        rect -> {
          graphics.drawString(font, "::", rect.x() + 6, rect.y() + 8, 0xffa7ff70, false);
          boundedLabel(
              graphics,
              "faction.183826",
              dragged.name() + "  [" + dragged.id() + "]",
              rect.x() + 22,
              rect.y() + 8,
              Math.max(12, Math.max(4, (rect.width() - 30) / 6) * 6),
              24,
              0xffffffff,
              false);
        });
  }

  /**
   * Clamps the stored index to the list; an empty or null list gives null.
   */
  private FactionCatalog selectedCatalog(List<FactionCatalog> catalog) {
    return catalog == null || catalog.isEmpty()
        ? null
        : catalog.get(clamp(selectedFaction, 0, catalog.size() - 1));
  }

  /**
   * Returns the faction's presentation entry, creating and attaching an empty one when it is
   * missing.
   */
  private JsonObject presentation(int factionId) {
    return object(object(draft, "factions"), Integer.toString(factionId));
  }

  /**
   * Filters scanned faction GUI paths by a substring match ignoring case and sorts them ignoring
   * case.
   */
  private List<String> filteredGuiFiles() {
    String needle = guiSearch == null ? "" : guiSearch.trim().toLowerCase(Locale.ROOT);
    return factionGuiFiles.stream()
        .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .toList();
  }

  /**
   * Proposes "state_<n>", starting at the list size plus one and counting up past ids already
   * used. For example, with three states using state_1, state_4 and state_2, it tries state_4 and
   * returns state_5.
   */
  private String uniqueStateId(JsonArray states) {
    Set<String> ids = new LinkedHashSet<>();
    for (JsonElement element : states) {
      if (element != null && element.isJsonObject()) ids.add(string(element.getAsJsonObject(), "id", ""));
    }
    int index = states.size() + 1;
    while (ids.contains("state_" + index)) index++;
    return "state_" + index;
  }

  /**
   * Reads a box by key from either map; an unknown key gives "".
   */
  private String value(String key) {
    EditBox box = fields.get(key);
    if (box != null) return getBoxValue(box);
    MultiLineEditBox multiline = multilineFields.get(key);
    return multiline == null ? "" : getMultilineValue(multiline);
  }

  /**
   * Splits the editor width minus 80 into three columns. At width 960 the available width is 880:
   * left = 190, right = 280, mainX = 24 + 190 + 16 = 230, main = 880 − 190 − 280 = 410, rightX =
   * 656. On the presentation tab the default right width is the width left after the left column
   * minus a main share of 28% clamped to 260–300; with 690 left over this gives 690 − 260 = 430.
   */
  private FactionLayout factionLayout() {
    int available = editorWidth() - 80;
    int minimumMain = activeTab == Tab.PRESENTATION ? 260 : 280;
    int leftW =
        clamp(
            resizedLeftWidth < 0 ? 190 : resizedLeftWidth,
            170,
            Math.max(170, Math.min(400, available - minimumMain - 240)));
    int defaultRight =
        activeTab == Tab.PRESENTATION
            ? available - leftW - clamp(Math.round((available - leftW) * 0.28F), 260, 300)
            : 280;
    int rightW =
        clamp(
            resizedRightWidths.getOrDefault(activeTab, defaultRight),
            240,
            Math.max(240, available - leftW - minimumMain));
    int mainX = 24 + leftW + 16;
    int mainW = available - leftW - rightW;
    return new FactionLayout(
        112,
        editorHeight() - 24,
        24,
        leftW,
        mainX,
        mainW,
        mainX + mainW + 16,
        rightW);
  }

  // Panel 1 is the rail after the left column, panel 2 the rail after the main column.
  private boolean panelResizeContains(FactionLayout l, int panel, double x, double y) {
    // Each rail is 8 pixels wide and starts 4 pixels after the column it resizes.
    int rail = panel == 1 ? l.leftX() + l.leftW() + 4 : l.mainX() + l.mainW() + 4;
    return inside(x, y, rail, l.top(), 8, l.bottom() - l.top());
  }

  /**
   * Draws both rails; hover is shown only when no blocking flyout is open.
   */
  private void drawPanelResizeBars(GuiGraphics graphics, FactionLayout l, int mouseX, int mouseY) {
    for (int panel = 1; panel <= 2; panel++) {
      int rail = panel == 1 ? l.leftX() + l.leftW() + 4 : l.mainX() + l.mainW() + 4;
      EditorResizeBarUi.draw(
          graphics,
          rail,
          l.top(),
          8,
          l.bottom() - l.top(),
          false,
          !blockingFlyoutOpen() && panelResizeContains(l, panel, mouseX, mouseY),
          resizingPanel == panel);
    }
  }

  /**
   * Starts a resize only for a left press on a rail when no flyout, modal, alignment flyout or
   * dropdown is open. The grab offset is taken from the boundary being moved, so the rail does not
   * jump. The focused field is remembered for restoring after each rebuild.
   */
  private boolean beginPanelResize(double x, double y, int button) {
    if (button != 0
        || blockingFlyoutOpen()
        || textAlignment.isOpen()
        || textStyleRect != null
        || colorPickerRect != null
        || EditorDropdownLayer.isOpen(this)) return false;
    FactionLayout l = factionLayout();
    int panel =
        panelResizeContains(l, 1, x, y) ? 1 : panelResizeContains(l, 2, x, y) ? 2 : 0;
    if (panel == 0) return false;
    syncActiveTab();
    resizingPanel = panel;
    panelResizeGrabOffset = x - (panel == 1 ? l.leftX() + l.leftW() : l.rightX());
    // Remember the focused field so focus can be restored after the screen is rebuilt.
    panelResizeFocus = "";
    GuiEventListener focus = focusedWidget();
    for (Map.Entry<String, EditBox> e : fields.entrySet())
      if (e.getValue() == focus) {
        panelResizeFocus = e.getKey();
        panelResizeMultiline = false;
      }
    for (Map.Entry<String, MultiLineEditBox> e : multilineFields.entrySet())
      if (e.getValue() == focus) {
        panelResizeFocus = e.getKey();
        panelResizeMultiline = true;
      }
    return true;
  }

  /**
   * Converts the pointer back into a column boundary and rebuilds at once. For example, a boundary
   * at 250 gives a left width of 226, and for panel 2 at an editor width of 960 a boundary at 680
   * gives a right width of 256, before factionLayout() clamps them. Focus is then restored to the
   * same field.
   */
  private void resizePanels(double x) {
    syncActiveTab();
    int boundary = (int) Math.round(x - panelResizeGrabOffset);
    if (resizingPanel == 1) resizedLeftWidth = boundary - 24;
    else resizedRightWidths.put(activeTab, editorWidth() - 24 - boundary);
    init();
    GuiEventListener focus =
        panelResizeMultiline ? multilineFields.get(panelResizeFocus) : fields.get(panelResizeFocus);
    if (focus != null) invokeFocus(focus);
  }

  /**
   * The preview card sits 50 pixels above the bottom of the columns; the state description and the
   * right form region both end above it.
   */
  private static int statusPreviewY(FactionLayout layout) {
    return layout.bottom() - 50;
  }

  /**
   * Scales the editor-space rectangle by renderScale(), rounding the start down and the end up so
   * the scissor never trims the last partial pixel.
   */
  private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
    double scale = renderScale();
    graphics.enableScissor(
        (int) Math.floor(x1 * scale),
        (int) Math.floor(y1 * scale),
        (int) Math.ceil(x2 * scale),
        (int) Math.ceil(y2 * scale));
  }

  private static void disableEditorScissor(GuiGraphics graphics) {
    graphics.disableScissor();
  }

  /**
   * Centres a 140-pixel-high modal, at most 420 wide and 40 less than the editor width.
   */
  private ModalRect closeConfirmRect() {
    int width = Math.min(420, editorWidth() - 40);
    int height = 140;
    return new ModalRect(
        (editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
  }

  /**
   * Computed from the window size, a 960 by 540 reference size and the current GUI scale; every
   * editor coordinate is divided by this.
   */
  private double renderScale() {
    return EditorViewport.scale(
        width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
  }

  private double toEditorMouse(double value) {
    return value / renderScale();
  }

  private int editorWidth() {
    return EditorViewport.width(width, renderScale(), 960);
  }

  private int editorHeight() {
    return EditorViewport.height(height, renderScale(), 540);
  }

  /**
   * Returns the child object, replacing a missing or non-object value with a new empty object
   * attached to root. Reads through this helper therefore change the JSON it reads.
   */
  private static JsonObject object(JsonObject root, String key) {
    JsonElement value = root == null ? null : root.get(key);
    if (value != null && value.isJsonObject()) return value.getAsJsonObject();
    JsonObject created = new JsonObject();
    if (root != null) root.add(key, created);
    return created;
  }

  /**
   * Same as object() for arrays: a missing or wrong-typed value is replaced by an attached empty
   * array.
   */
  private static JsonArray array(JsonObject root, String key) {
    JsonElement value = root == null ? null : root.get(key);
    if (value != null && value.isJsonArray()) return value.getAsJsonArray();
    JsonArray created = new JsonArray();
    if (root != null) root.add(key, created);
    return created;
  }

  /**
   * Reads any primitive as text, so a number 5 gives "5". Nulls, objects, arrays and conversion
   * errors give the fallback.
   */
  private static String string(JsonObject root, String key, String fallback) {
    try {
      JsonElement value = root == null ? null : root.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  /**
   * Reads primitives as int, so a number 12.7 gives 12 and the string "12" gives 12; text that is
   * not a number gives the fallback.
   */
  private static int integer(JsonObject root, String key, int fallback) {
    try {
      JsonElement value = root == null ? null : root.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static long longValue(JsonObject root, String key, long fallback) {
    try {
      JsonElement value = root == null ? null : root.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsLong() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  /**
   * A string primitive is parsed as a boolean, so "true" is true while "1" is false.
   */
  private static boolean bool(JsonObject root, String key, boolean fallback) {
    try {
      JsonElement value = root == null ? null : root.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  /**
   * Trims first; null, blank and non-integer text give the fallback.
   */
  private static int parseInt(String value, int fallback) {
    try {
      return Integer.parseInt(value == null ? "" : value.trim());
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  /**
   * Like parseColorValue() but returns an opaque ARGB colour ready for drawing.
   */
  private static int parseColor(String value, int fallback) {
    String clean = value == null ? "" : value.trim();
    try {
      if (clean.startsWith("#")) clean = clean.substring(1);
      return clean.length() == 6 ? 0xff000000 | Integer.parseInt(clean, 16) : fallback;
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  /**
   * When min exceeds max, min wins; for example, clamp(5, 0, −1) returns 0, which lets callers
   * pass size − 1 for empty lists.
   */
  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Turns an exception or reply message into status text, using the exception's class name or
   * "unknown error" when there is no message.
   */
  private static String safeMessage(Object value) {
    if (value instanceof Throwable throwable) {
      String message = throwable.getMessage();
      return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
    String text = value == null ? "" : value.toString().trim();
    return text.isBlank() ? "unknown error" : text;
  }

  private static String tr(String key, Object... arguments) {
    return I18n.get(key, arguments);
  }

  /**
   * Half-open test: the right and bottom edges are outside, and a zero or negative size never
   * contains a point.
   */
  private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
    return width > 0
        && height > 0
        && mouseX >= x
        && mouseY >= y
        && mouseX < x + width
        && mouseY < y + height;
  }

  @Environment(EnvType.CLIENT)
  private record ListViewport(int x, int y, int width, int height, int total, int visible) {
    private boolean contains(double mouseX, double mouseY) {
      return inside(mouseX, mouseY, x, y, width, height);
    }

    private int maxScroll() {
      return Math.max(0, total - Math.max(1, visible));
    }

    /**
     * Places a 4-pixel track 5 pixels inside the right edge. The thumb is proportional but at
     * least 18 pixels high. For example, a 300-pixel viewport over 400 pixels of content gives a
     * 296-pixel track, a 222-pixel thumb and 74 pixels of travel; scroll 50 puts the thumb 74 × 50
     * / 100 = 37 pixels down.
     */
    private ListScrollbar scrollbar(int scroll) {
      int trackX = x + width - 5;
      int trackY = y + 2;
      int trackW = 4;
      int trackH = Math.max(1, height - 4);
      int maxScroll = maxScroll();
      if (maxScroll <= 0) return new ListScrollbar(trackX, trackY, trackW, trackH, trackY, trackH, false);
      int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
      int travel = Math.max(1, trackH - thumbH);
      int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / maxScroll;
      return new ListScrollbar(trackX, trackY, trackW, trackH, thumbY, thumbH, true);
    }

    /**
     * Inverse of scrollbar(): the pointer minus the track top and grab offset is clamped to the
     * travel and scaled to the scroll range. Continuing the example above, 37 pixels of travel
     * give round(37 × 100 / 74) = 50.
     */
    private int scrollFromMouse(double mouseY, int grabOffset) {
      ListScrollbar bar = scrollbar(0);
      int maxScroll = maxScroll();
      if (!bar.visible() || maxScroll <= 0) return 0;
      int travel = Math.max(1, bar.height() - bar.thumbHeight());
      int relative = clamp((int) Math.round(mouseY) - bar.y() - clamp(grabOffset, 0, bar.thumbHeight()), 0, travel);
      return clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }
  }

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

    private HitRow(
        int x,
        int y,
        int width,
        int height,
        int index,
        int clipTop,
        int clipBottom) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.index = index;
      this.clipTop = clipTop;
      this.clipBottom = clipBottom;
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

    int index() {
      return index;
    }

    int clipTop() {
      return clipTop;
    }

    int clipBottom() {
      return clipBottom;
    }

    boolean contains(double mx, double my) {
      return my >= clipTop
          && my < clipBottom
          && inside(mx, my, x, y, width, height);
    }
  }

  /**
   * Adds a button and marks it with the CHOICE role. This relies on addButton() having just
   * appended its StyledButton to the end of the list.
   */
  private Button addChoice(
      int x, int y, int width, String label, Button.OnPress press) {
    Button button = addButton(x, y, width, label, press);
    formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
    return button;
  }

  /**
   * Adds a tab page button; selected marks the active tab.
   */
  private Button addPage(
      int x, int y, int width, String label, boolean selected, Button.OnPress press) {
    Button button = addButton(x, y, width, label, press);
    formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
    return button;
  }

  /**
   * Adds a switch button whose selected flag shows the current boolean value.
   */
  private Button addToggle(
      int x, int y, int width, String label, boolean selected, Button.OnPress press) {
    Button button = addButton(x, y, width, label, press);
    formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, selected));
    return button;
  }
}
