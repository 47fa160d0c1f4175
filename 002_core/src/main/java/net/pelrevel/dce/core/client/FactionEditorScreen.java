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

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
	private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private static final String SETTINGS_FILE = "settings.json";
	private static final String ACTIVE_SETTINGS_ENTRY = "@active/settings.json";
	/**
	 * Kept apart from -1, which the request-id fields below use for "no request outstanding".
	 */
	private static final long REQUEST_PENDING_ASSIGNMENT = -2L;

	private final int entityId;
	private final DialogueDocument document;
	private final EditorJsonPipeline jsonPipeline;
	private final Map<String, EditBox> fields = new LinkedHashMap<>();
	private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
	private final List<TextLabel> labels = new ArrayList<>();
	private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
	private final Map<String, Integer> fullRowOffsets = new HashMap<>();
	private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
	private boolean completeStyleReady;
	private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
	private final List<HitRow> stateRows = new ArrayList<>();
	private final List<HitRow> managedFactionRows = new ArrayList<>();
	private final List<HitRow> factionRows = new ArrayList<>();
	private final List<HitRow> guiRows = new ArrayList<>();
	private final List<HitRow> settingsRows = new ArrayList<>();
	private final List<HitRow> factionPickerRows = new ArrayList<>();
	/**
	 * Keyed by request id. The LinkedHashMap keeps pending scans in the order they were sent.
	 */
	private final java.util.Map<Long, String> guiScanRequests = new java.util.LinkedHashMap<>();
	private final java.util.Set<String> factionGuiFiles = new java.util.LinkedHashSet<>();
	private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

	/**
	 * Starts as the default settings, so every tab has values to read before the first load reply
	 * arrives.
	 */
	private JsonObject draft = FactionSettings.defaults().toJson();
	private JsonArray availableFactions = new JsonArray();
	private Tab activeTab = Tab.STATUSES;
	private boolean requested;
	private boolean loaded;
	private boolean dirty;
	private boolean catalogDirty;
	private int resizedLeftWidth = -1;
	private int resizingPanel;
	/**
	 * Each tab remembers its own right-panel width. The EnumMap holds entries only for tabs that
	 * were resized.
	 */
	private final java.util.Map<Tab, Integer> resizedRightWidths = new java.util.EnumMap<>(Tab.class);
	private double panelResizeGrabOffset;
	private String panelResizeFocus = "";
	private boolean panelResizeMultiline;
	private boolean applyAfterSave;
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
	private long settingsLoadRequest = -1L;
	private long settingsLoadDeadline;
	private long saveRequest = -1L;
	private long factionApplyRequest = -1L;
	private String settingsLoadKind = "faction_settings";
	private String settingsLoadPath = "settings.json";
	private boolean settingsLoadIsPreset;
	private String saveKind = "faction_settings";
	private String savePath = "settings.json";
	private boolean saveIsPreset;
	private boolean refreshingAfterSave;
	private long activeRevision;
	private int selectedState;
	private int stateScroll;
	private int selectedFaction;
	private int factionScroll;
	private int selectedManagedFaction;
	private int managedFactionScroll;
	private boolean factionStateScope;
	/**
	 * Negative means no faction is chosen for faction-scoped statuses. The scope toggle replaces
	 * it with the first faction.
	 */
	private int selectedStateFactionId = -1;
	private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
	private String factionPickerSearch = "";
	private int factionPickerScroll;
	private final java.util.Set<Integer> factionPickerSelection = new java.util.LinkedHashSet<>();
	private boolean factionOrderDragging;
	private boolean factionOrderDragMoved;
	private int draggedFactionId = -1;
	private int factionOrderDropIndex = -1;
	private double factionOrderDragStartX;
	private double factionOrderDragStartY;
	private double factionOrderGrabOffsetX;
	private double factionOrderGrabOffsetY;
	private int factionOrderDragWidth;
	private int factionOrderDragHeight;
	private long lastFactionOrderAutoScrollMs;
	private int guiScroll;
	private String guiSearch = "";
	private String selectedGui = "";
	private final List<String> settingsPresetFiles = new ArrayList<>();
	private int settingsScroll;
	private String settingsSearch = "";
	/**
	 * Same string as ACTIVE_SETTINGS_ENTRY, so the load list starts on the active settings file.
	 */
	private String selectedSettingsEntry = "@active/settings.json";
	private String settingsSaveAsName = "faction_settings";
	private boolean settingsScrollbarDragging;
	private int settingsScrollbarGrabOffsetY;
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
	private FactionEditorScreen.ModalRect colorPickerRect;
	private FactionEditorScreen.ModalRect colorPickerPaletteRect;
	private FactionEditorScreen.ModalRect colorPickerApplyRect;
	private FactionEditorScreen.ModalRect colorPickerCloseRect;
	private String colorPickerField = "";
	/**
	 * Packed 24-bit RGB; 0xffffff is white.
	 */
	private int colorPickerRgb = 0xffffff;
	private int textStyleStart = -1;
	private int textStyleEnd = -1;
	/**
	 * 224 on each channel gives the light gray 0xE0E0E0 used until a style is picked.
	 */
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
	 * MAX_VALUE means no widget counts as part of an overlay until markOverlayStarts records real
	 * indexes.
	 */
	private int overlayChildStart = Integer.MAX_VALUE;
	private int overlayFieldStyleStart = Integer.MAX_VALUE;
	private int overlayMultilineStyleStart = Integer.MAX_VALUE;
	private int overlayLabelStart = Integer.MAX_VALUE;
	private int overlayButtonStart = Integer.MAX_VALUE;
	private int overlayColorSwatchStart = Integer.MAX_VALUE;

	FactionEditorScreen(int entityId, DialogueDocument document) {
		super(DochiGameEditorText.literal(I18n.get("screen.dochi.faction_editor.title")));
		this.entityId = entityId;
		// A null document becomes an empty one, so later code never has to check for null.
		this.document = document == null ? DialogueDocument.empty() : document.copy();
		this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
		// Seeds the undo history with the starting draft, so undoing can always return to it.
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
		stateViewport = null;
		managedFactionViewport = null;
		factionViewport = null;
		textAlignment.reset();
		// Reset so overlay indexes left from an earlier flyout cannot mark ordinary widgets as
		// overlay widgets.
		overlayChildStart = Integer.MAX_VALUE;
		overlayFieldStyleStart = Integer.MAX_VALUE;
		overlayMultilineStyleStart = Integer.MAX_VALUE;
		overlayLabelStart = Integer.MAX_VALUE;
		overlayButtonStart = Integer.MAX_VALUE;
		overlayColorSwatchStart = Integer.MAX_VALUE;
		// Faction reordering only exists on the presentation tab, so a drag cannot survive a
		// rebuild on any other tab.
		if (activeTab != Tab.PRESENTATION) {
			cancelFactionOrderDrag();
		}
		addToolbar();
		addTabs();
		// The first build sends one load request and stops after the toolbar and tabs. requested
		// stays true, so later rebuilds never ask again.
		if (!requested) {
			requested = true;
			status = tr("dochi.faction_editor.status.loading");
			requestSettingsLoad("faction_settings", "settings.json", false);
			return;
		}
		// Tab content is built only after the settings have arrived, so no widget shows the
		// placeholder defaults as if they were loaded.
		if (loaded) {
			switch (activeTab) {
			case STATUSES -> addStatusWidgets();
			case FACTION_MANAGEMENT -> addFactionManagementWidgets();
			case PRESENTATION -> addPresentationWidgets();
			case RUNTIME_SCREEN -> addRuntimeWidgets();
			}
		}
		populateCompleteRows();
		reflowFullForms();
		// Overlay starts are recorded before the flyout adds its widgets, so everything added
		// afterwards counts as overlay. Only one flyout is built, in this order of priority: close
		// confirmation, GUI picker, faction picker, load, save-as.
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
	 * True while any modal flyout is open; the flags checked here are exactly the ones the rebuild
	 * dispatches on.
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

	private void addToolbar() {
		// syncActiveTab is passed along so leaving through navigation first copies the visible
		// field values into the draft.
		EditorNavigationButtons.add(this, this::addButton, this::syncActiveTab);
		// Toolbar buttons sit 26 px apart (20 px wide plus a 6 px gap), from x 68 to 198. Apply
		// starts 10 px further on and is 70 px wide.
		addButton(68, 16, 20, tr("dochi.faction_editor.button.editors"), button -> requestClose());
		addButton(94, 16, 20, tr("dochi.faction_editor.button.create_new"), button -> createNewDraft());
		addButton(120, 16, 20, tr("dochi.faction_editor.button.load"), button -> openSettingsLoad());
		addButton(146, 16, 20, tr("dochi.faction_editor.button.save"), button -> save());
		addButton(172, 16, 20, tr("dochi.faction_editor.button.save_as"), button -> openSettingsSaveAs());
		addButton(198, 16, 20, tr("dochi.faction_editor.button.reset"), button -> resetDraft());
		addButton(228, 16, 70, tr("dochi.faction_editor.button.apply"), button -> applyToGame());
	}

	private void addTabs() {
		FactionLayout layout = factionLayout();
		// Tab buttons stack 28 px apart, inset 16 px on each side. For example, a left panel 160
		// px wide gives buttons 128 px wide.
		int x = layout.leftX() + 16;
		int y = layout.top() + 46;
		int width = layout.leftW() - 32;
		for (Tab tab : Tab.values()) {
			// Field values are synced before activeTab changes so edits on the tab being left go
			// into the draft, not into the new tab.
			addPage(x, y, width, tr(tab.translationKey), tab == activeTab, button -> {
				syncActiveTab();
				cancelFactionOrderDrag();
				activeTab = tab;
				init();
			});
			y += 28;
		}
	}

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
		int scopeW = compactButtonWidth(scopeLabel, 104, 180, mainW);
		// Switching to faction scope with no faction chosen picks the first one. selectedState
		// goes back to 0 because the other scope's list can be shorter.
		addChoice(mainX, top + 52, scopeW, scopeLabel, button -> {
			syncActiveTab();
			factionStateScope = !factionStateScope;
			if (factionStateScope && selectedStateFactionId < 0) {
				selectedStateFactionId = firstFactionId();
			}
			selectedState = 0;
			init();
		});
		String factionLabel = stateScopeFactionLabel();
		// The faction button gets the width left over beside the scope button, but never less than
		// 24. For example, mainW 300 and scopeW 120 leave 172.
		int factionW = compactButtonWidth(factionLabel, 116, 220, Math.max(24, mainW - scopeW - gap));
		addChoice(mainX + scopeW + gap, top + 52, factionW, factionLabel,
				button -> openFactionPicker(PickerPurpose.STATE_SCOPE));
		labels.add(new TextLabel(rightX, top + 12, tr("dochi.faction_editor.statuses.preview"), 0xff8db7ff));
		labels.add(new TextLabel(rightX, top + 40, tr("dochi.faction_editor.statuses.sample_points"),
				DrmUiTextColors.primary()));
		addBox("samplePoints", rightX, top + 56, Math.min(132, rightW), "850", 12);
		// A faction without its own override shows only the create button. The early return keeps
		// the mode, visibility and state widgets off the screen until an override exists.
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

		JsonObject profile = activeStateProfile();
		String modeLabel = tr("dochi.faction_editor.statuses.mode");
		String modeValue = tr("dochi.faction_editor.statuses.mode_value", string(profile, "mode", "native"));
		int modeW = compactButtonWidth(modeValue, 104, 180, mainW);
		// The mode column is as wide as the wider of its label and its button, so the visibility
		// column starts 16 px past both.
		int modeGroupW = Math.max(modeW, font.width(modeLabel));
		int visibilityX = mainX + modeGroupW + 16;
		String visibilityLabel = tr("dochi.faction_editor.statuses.visibility");
		String visibilityValue = tr("dochi.faction_editor.statuses.visibility_value",
				string(draft, "visibilityMode", "known"));
		int visibilityW = compactButtonWidth(visibilityValue, 116, 220, Math.max(24, mainX + mainW - visibilityX));
		labels.add(new TextLabel(mainX, top + 84, modeLabel, DrmUiTextColors.primary()));
		addChoice(mainX, top + 100, modeW, modeValue, button -> {
			syncActiveTab();
			// The profile is fetched again at click time because draft can be replaced after these
			// widgets were built.
			JsonObject active = activeStateProfile();
			// Any mode other than "custom", including a missing one, switches to custom.
			active.addProperty("mode", "custom".equals(string(active, "mode", "native")) ? "native" : "custom");
			dirty = true;
			init();
		});
		labels.add(new TextLabel(visibilityX, top + 84, visibilityLabel, DrmUiTextColors.primary()));
		addChoice(visibilityX, top + 100, visibilityW, visibilityValue, button -> {
			syncActiveTab();
			// visibilityMode lives on the whole draft, not on a state profile. A missing value
			// counts as "known" and becomes "all_visible"; any other value becomes "known".
			draft.addProperty("visibilityMode",
					"known".equals(string(draft, "visibilityMode", "known"))
					? "all_visible"
					: "known");
			dirty = true;
			init();
		});
		// Any mode other than "custom" gets the native widgets.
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

		private TextLabel(int x, int y, String text, int color) {
			this(x, y, text, color, Integer.MAX_VALUE);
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
	}

	@Environment(EnvType.CLIENT)
	private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
			int rightW) {
	}

	@Environment(EnvType.CLIENT)
	private record ModalRect(int x, int y, int width, int height) {
		/**
		 * The hit test is delegated to inside, so the edge rules are the same as for every other
		 * hit area.
		 */
		private boolean contains(double mouseX, double mouseY) {
			return inside(mouseX, mouseY, x, y, width, height);
		}
	}
}
