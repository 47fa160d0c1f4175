/*
 * Provides the shared editor screen that edits one JSON definition file at a time and exchanges
 * path lists, loads and saves with the server through EditorJsonPipeline and the
 * ServerJsonClientReceiver callbacks. Subclasses supply the kind, the draft model and the form
 * widgets. init() clears and rebuilds every widget: either the main form with its top bar, or
 * exactly one of three flyouts (save-as, load, choice), restoring field text and focus across
 * rebuilds when asked. Rendering and input are scaled by a factor EditorViewport derives from the
 * window, a 960×540 reference size and the GUI scale. After each build, labels and native controls
 * are registered with an EditorOwnerTextFlow that may move them. When guardedDocument() is true,
 * request ids and JSON and field snapshots decide which server replies count and whether the draft
 * counts as saved.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shared shell for per-file JSON definition editors.
 */
abstract class DatabaseJsonEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
	/**
	 * Passed to the JSON pipeline at construction and to the editor selection screen opened from
	 * the top bar.
	 */
	protected final int entityId;
	/**
	 * The screen's own copy of the dialogue document, or an empty one; openEditors hands this
	 * instance on.
	 */
	protected final DialogueDocument document;
	protected final EditorJsonPipeline jsonPipeline;
	/**
	 * Single-line widgets of the current build, keyed by field key in insertion order; cleared and
	 * refilled on every init, and walked by draftIsSaved and saveToPath.
	 */
	protected final Map<String, EditBox> boxes = new LinkedHashMap<>();
	/**
	 * Consulted only when guardedDocument() is true; it tracks the ids of load and save requests
	 * so that replies to superseded requests are dropped.
	 */
	private final EditorDocumentRequests documentRequests = new EditorDocumentRequests();
	/**
	 * JSON known to match the server after an accepted load or save; newDocumentGeneration resets
	 * it to empty.
	 */
	private String savedDocumentJson = "";
	/**
	 * Field values by savedFieldKey from the last accepted guarded save; draftIsSaved falls back
	 * to builtFields for keys missing here.
	 */
	private final Map<String, String> savedFields = new LinkedHashMap<>();
	/**
	 * Snapshot of field values taken when a save is sent; it becomes savedFields only when that
	 * save's reply is accepted.
	 */
	private final Map<String, String> pendingSaveFields = new LinkedHashMap<>();
	/**
	 * One-shot flag set by rebuildKeepingDraft and cleared by the next init.
	 */
	private boolean preserveNextFields;
	/**
	 * Starts at -1 so the first init never counts as a resize.
	 */
	private int previousWidth = -1;
	private int previousHeight = -1;
	/**
	 * Text carried from the old widgets to the new ones during a retaining init; addBox and
	 * addMultilineBox prefer it over the value they are given.
	 */
	private final Map<String, String> retainedFields = new LinkedHashMap<>();
	/**
	 * Text each field held right after it was built in the current init, the baseline draftIsSaved
	 * uses for keys without a saved entry.
	 */
	private final Map<String, String> builtFields = new LinkedHashMap<>();
	/**
	 * Key of the field that was focused before a retaining rebuild, or empty when none was.
	 */
	private String retainedFocus = "";
	/**
	 * Last button pressed through addButton; openDropdownChoice anchors its inline dropdown to it
	 * and falls back to the flyout while it is null.
	 */
	private Button choiceAnchor;
	/**
	 * Extra role and selected state for buttons made by addChoice, addPage, addSelectionCheckbox
	 * and addQuiet, keyed by their StyledButton.
	 */
	private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
	private final Map<String, MultiLineEditBox> multilineBoxes = new LinkedHashMap<>();
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
	/**
	 * Copies of the main form's controls, taken when a flyout first opens, then painted behind the
	 * flyout; their widgets are no longer children, so they get no input.
	 */
	private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
	private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
	private final List<MultilineFieldStyle> obscuredMultilineFieldStyles = new ArrayList<>();
	private boolean obscuredControlsCaptured;

	/**
	 * Paths from the latest list reply for this editor's kind, sorted case-insensitively; the load
	 * flyout filters and shows them.
	 */
	private final List<String> jsonEntries = new ArrayList<>();
	/**
	 * Hit areas of the load rows visible in the last frame; renderLoad rebuilds them and clicks
	 * read them.
	 */
	private final List<LoadRow> loadRows = new ArrayList<>();
	private final List<ChoiceEntry> choiceEntries = new ArrayList<>();
	private final List<ChoiceRow> choiceRows = new ArrayList<>();
	/**
	 * Identity-keyed rectangle each button was requested at, kept because the flow may later move
	 * the button; sourceControlContains looks buttons up by it.
	 */
	private final Map<Button, EditorOwnerFormFlow.Rect> completeButtonSources = new IdentityHashMap<>();
	/**
	 * Buttons that are flow-managed native controls but not styled buttons, such as color
	 * swatches; renderCompleteNative paints them with their own render code.
	 */
	private final Map<Button, EditorOwnerFormFlow.Rect> completeExtras = new IdentityHashMap<>();
	private final EditorOwnerTextFlow completeLabels = new EditorOwnerTextFlow();
	/**
	 * Panel regions already registered with the flow since the last build, so repeated per-frame
	 * drawPanel calls add each region once.
	 */
	private final Set<EditorOwnerFormFlow.Rect> completeRegions = new LinkedHashSet<>();
	/**
	 * Every list ever registered through completeRows, by key; activeCompleteLists holds only the
	 * keys drawn this frame, and clicks and wheel consult only those.
	 */
	private final Map<Object, EditorLabelList> completeLists = new LinkedHashMap<>();
	private final Set<Object> activeCompleteLists = new LinkedHashSet<>();
	private final EditorLabelList completeLoadRows = new EditorLabelList();
	private final EditorLabelList completeChoiceRows = new EditorLabelList();
	/**
	 * True while flyout content is painted; text then bypasses the flow, and controls and
	 * backdrops skip flow clipping.
	 */
	private boolean completeModalPaint;
	/**
	 * Per-frame counter that gives each text draw call its own key; renderScreen resets it to 0.
	 */
	private int completeTextSequence;
	/**
	 * Logical mouse position of the current frame, or -1000 while a dropdown is open.
	 */
	protected int completeMouseX;
	protected int completeMouseY;
	/**
	 * Selected index last passed to each completeRows list, used to reveal a selection only when
	 * it changes.
	 */
	private final Map<Object, Integer> completeSelected = new HashMap<>();

	/**
	 * Relative path of the loaded or last saved file, empty for a new draft; save() writes back to
	 * it.
	 */
	protected String loadedPath = "";
	/**
	 * Status line drawn at the bottom; statusError picks the error color.
	 */
	protected String status = "";
	protected boolean statusError;

	/**
	 * Load flyout state: the search text is read back from its box every frame, and the scroll and
	 * drag fields follow the flyout's row list.
	 */
	private String loadSearch = "";
	private int loadScroll;
	private boolean loadOpen;
	private boolean saveAsOpen;
	private String saveAsName = "";
	private boolean loadScrollbarDragging;
	private int loadScrollbarGrabOffset;
	/**
	 * Choice flyout state, reset by openChoice; choiceCurrent marks the highlighted row and
	 * choiceMods holds the namespaces picked in the mod filter.
	 */
	private String choiceTitle = "";
	private String choiceContext = "";
	private String choiceCurrent = "";
	private String choiceSearch = "";
	private int choiceScroll;
	private boolean choiceOpen;
	private boolean choiceModFilter;
	private final Set<String> choiceMods = new LinkedHashSet<>();
	private boolean choiceScrollbarDragging;
	private int choiceScrollbarGrabOffset;
	/**
	 * Receives the chosen value; handleMouseClicked reads it before closeChoice nulls it.
	 */
	private Consumer<String> choiceHandler;
	/**
	 * Non-blank only for choices opened by openJsonChoice; list replies of that kind then refresh
	 * the open choice.
	 */
	private String choiceListKind = "";
	private Function<String, ChoiceEntry> choiceListMapper;
	/**
	 * Rich-text widget whose selection the current left drag extends; any click, rebuild or
	 * release clears it.
	 */
	private EditBox draggingRichLine;
	private MultiLineEditBox draggingRichMultiline;

	/**
	 * A null document becomes DialogueDocument.empty(); otherwise the screen keeps the result of
	 * copy().
	 */
	protected DatabaseJsonEditorScreen(int entityId, DialogueDocument document, String titleKey) {
		super(DochiGameEditorText.translatable(titleKey));
		this.entityId = entityId;
		this.document = document == null ? DialogueDocument.empty() : document.copy();
		this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
	}

	/**
	 * Keyboard hook for list shortcuts; keyPressed consults it only while no flyout is open, and
	 * returning true consumes the key.
	 */
	protected boolean handleListShortcut(int keyCode, int modifiers) {
		return false;
	}

	/**
	 * Subclass contract: the screen calls syncDraft before saving, navigating, opening the load or
	 * save-as flyouts and retaining fields, ahead of anything that reads currentJson or removes
	 * widgets; applyLoadedJson replaces the draft from a server reply, and buildContentWidgets
	 * adds the form controls during init.
	 */
	protected abstract String jsonKind();
	protected abstract String titleText();
	protected abstract String subtitleText();
	protected abstract void resetDraft();
	protected abstract void syncDraft();
	protected abstract String currentJson();
	protected abstract String suggestedFileName();
	protected abstract void applyLoadedJson(String relativePath, String json);
	protected abstract void buildContentWidgets();
	protected abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

	/**
	 * Right clicks reach this hook before any widget; other buttons reach it only after widgets,
	 * flyout rows and flow-managed lists have declined.
	 */
	protected boolean handleContentClick(double mouseX, double mouseY, int button) {
		return false;
	}

	protected boolean handleContentScroll(double mouseX, double mouseY, double delta) {
		return false;
	}

	protected boolean handleContentDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		return false;
	}

	protected boolean handleContentRelease(double mouseX, double mouseY, int button) {
		return false;
	}

	/**
	 * While this returns true, the subclass overlay owns all input: clicks, wheel, drags, releases
	 * and keys go to the overlay hooks or are swallowed, and the foreground is not painted.
	 */
	protected boolean contentOverlayOpen() {
		return false;
	}

	protected void renderContentOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	protected void renderContentForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	protected boolean handleContentOverlayClick(double mouseX, double mouseY, int button) {
		return false;
	}

	protected boolean handleContentOverlayDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		return false;
	}

	/**
	 * mouseScrolled and mouseReleased return true while an overlay is open regardless of what
	 * these two hooks return.
	 */
	protected boolean handleContentOverlayScroll(double mouseX, double mouseY, double delta) {
		return true;
	}

	protected boolean handleContentOverlayRelease(double mouseX, double mouseY, int button) {
		return true;
	}

	/**
	 * Called on Escape while an overlay is open; its result becomes keyPressed's result.
	 */
	protected boolean closeContentOverlay() {
		return false;
	}

	/**
	 * Rich-text keys get widgets that do not paint their own text; drawRichTextFields paints it
	 * using richTextStyles, and beginRichSelection drives mouse selection.
	 */
	protected boolean isRichTextField(String key) {
		return false;
	}

	protected List<RichTextStyleSupport.Style> richTextStyles(String key, String value) {
		return List.of();
	}

	/**
	 * Maps a widget key to the key used in savedFields and pendingSaveFields; the snapshot in
	 * saveToPath and the comparison in draftIsSaved both go through it.
	 */
	protected String savedFieldKey(String key) {
		return key;
	}

	/**
	 * Turns on request-id tracking, field retention across resizes and rebuilds, and the
	 * navigation gate in addButton; with false, every server reply of the matching kind is
	 * applied.
	 */
	protected boolean guardedDocument() {
		return false;
	}

	/**
	 * In guarded mode a false result blocks the navigation buttons and every addButton press
	 * except create-new and reset while no flyout or overlay is open.
	 */
	protected boolean canNavigateDraft() {
		return true;
	}

	/**
	 * Checked after a successful load reply and before any state is discarded; false keeps the
	 * current draft and shows the invalid-JSON status.
	 */
	protected boolean validLoadedJson(String json) {
		return true;
	}

	/**
	 * Runs at the start of closeChoice, while the choice fields still hold the closing list's
	 * state.
	 */
	protected void choiceClosed() {
	}

	/**
	 * Starts a fresh generation: outstanding load and save requests are invalidated in
	 * documentRequests and both saved snapshots are dropped, so only a later accepted load or save
	 * rebuilds the saved state.
	 */
	protected final void newDocumentGeneration() {
		documentRequests.invalidate();
		savedDocumentJson = "";
		savedFields.clear();
		pendingSaveFields.clear();
	}

	/**
	 * Registers a load id only in guarded mode and only for this editor's kind;
	 * receiveServerJsonLoadResult later asks documentRequests whether to accept a reply by that
	 * id.
	 */
	final void expectDocumentLoad(String kind, long id) {
		if (guardedDocument() && jsonKind().equals(kind)) {
			documentRequests.load(id);
		}
	}

	/**
	 * beginLoad runs before the request goes out, and the id the pipeline returns is registered
	 * afterwards through expectDocumentLoad.
	 */
	protected final long requestDocumentLoad(String path) {
		if (guardedDocument()) {
			documentRequests.beginLoad();
		}
		long id = jsonPipeline.requestLoad(jsonKind(), path);
		expectDocumentLoad(jsonKind(), id);
		return id;
	}

	/**
	 * Looks the key up among single-line boxes first, then multiline ones; a key that was not
	 * rebuilt leaves focus unchanged.
	 */
	private void restoreRetainedFocus() {
		GuiEventListener retained = this.boxes.containsKey(this.retainedFocus)
			? this.boxes.get(this.retainedFocus)
			: this.multilineBoxes.get(this.retainedFocus);
		if (retained != null) {
			invokeFocus(retained);
		}
	}

	/**
	 * Makes the next init carry field text and focus over, but only when guardedDocument() is
	 * true; otherwise init just clears the flag.
	 */
	protected final void rebuildKeepingDraft() {
		preserveNextFields = true;
		init();
	}

	/**
	 * Saved means a path is loaded, no save is in flight, the serialised draft equals
	 * savedDocumentJson, and each field equals its savedFields entry or, with none, the text it
	 * had when built. Example: after loading a file and typing in one box without syncing, that
	 * box differs from its builtFields text, so the result is false.
	 */
	protected final boolean draftIsSaved() {
		if (loadedPath.isBlank() || documentRequests.saving() || !currentJson().equals(savedDocumentJson)) {
			return false;
		}
		for (Map.Entry<String, EditBox> entry : boxes.entrySet()) {
			if (!entry.getValue().getValue().equals(savedFields.getOrDefault(savedFieldKey(entry.getKey()), builtFields.get(entry.getKey())))) {
				return false;
			}
		}
		for (Map.Entry<String, MultiLineEditBox> entry : multilineBoxes.entrySet()) {
			if (!entry.getValue().getValue().equals(savedFields.getOrDefault(savedFieldKey(entry.getKey()), builtFields.get(entry.getKey())))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A key with no box passes. On failure the status becomes the translated integer message
	 * followed by the range, e.g. " 1–64" for minimum 1 and maximum 64, and the box gets focus and
	 * is handed to completeLabels.reveal.
	 */
	protected final boolean validateInteger(String key, int minimum, int maximum) {
		if (!boxes.containsKey(key) || ItemEditorDraftSupport.integer(field(key, ""), minimum, maximum)) {
			return true;
		}
		statusError = true;
		status = tr("dochi.item_editor.validation.integer") + " " + minimum + "–" + maximum;
		invokeFocus(boxes.get(key));
		completeLabels.reveal(boxes.get(key));
		return false;
	}

	/**
	 * Same flow as validateInteger for decimal text, with no range in the message.
	 */
	protected final boolean validateDecimal(String key) {
		if (!boxes.containsKey(key) || ItemEditorDraftSupport.decimal(field(key, ""))) {
			return true;
		}
		statusError = true;
		status = tr("dochi.item_editor.validation.number");
		invokeFocus(boxes.get(key));
		completeLabels.reveal(boxes.get(key));
		return false;
	}

	/**
	 * Hook for extra top-bar buttons; init calls it with x = 228, just past the built-in buttons.
	 */
	protected void addTopbarActions(int startX) {
	}

	/**
	 * Rebuilds every widget from scratch. Text and focus carry over only in guarded mode, when
	 * rebuildKeepingDraft asked or the size changed since the last build: the first build
	 * (previousWidth -1) never retains, while a resize from 960×540 to 1280×720 does. Retained
	 * text is read from the old widgets before they are removed.
	 */
	protected final void init() {
		boolean retain = guardedDocument()
			&& (this.preserveNextFields
				|| this.previousWidth >= 0 && (this.previousWidth != this.width || this.previousHeight != this.height));
		this.preserveNextFields = false;
		this.previousWidth = this.width;
		this.previousHeight = this.height;
		this.retainedFields.clear();
		this.retainedFocus = "";
		if (retain) {
			this.boxes.forEach((key, box) -> {
				this.retainedFields.put(key, box.getValue());
				if (box.isFocused()) {
					this.retainedFocus = key;
				}
			});
			this.multilineBoxes.forEach((key, box) -> {
				this.retainedFields.put(key, box.getValue());
				if (box.isFocused()) {
					this.retainedFocus = key;
				}
			});
			// Runs while the old widgets still exist, so their text reaches the draft before
			// clearWidgets removes them.
			syncDraft();
		}
		// Refilled by each addBox and addMultilineBox call of this build.
		this.builtFields.clear();
		// The main form's controls are captured once, when a flyout first opens, because this pass
		// is about to remove them; rebuilds while a flyout stays open keep that first capture, and
		// a build with no flyout drops it.
		boolean blockingFlyout = this.saveAsOpen || this.loadOpen || this.choiceOpen;
		if (blockingFlyout && !obscuredControlsCaptured) {
			obscuredStyledButtons.addAll(styledButtons);
			obscuredFieldStyles.addAll(fieldStyles);
			obscuredMultilineFieldStyles.addAll(multilineFieldStyles);
			obscuredControlsCaptured = true;
		} else if (!blockingFlyout) {
			obscuredStyledButtons.clear();
			obscuredFieldStyles.clear();
			obscuredMultilineFieldStyles.clear();
			obscuredControlsCaptured = false;
		}
		// Drag targets would otherwise refer to widgets this rebuild removes.
		this.draggingRichLine = null;
		this.draggingRichMultiline = null;
		this.clearWidgets();
		this.styledButtons.clear();
		this.completeExtras.clear();
		this.completeButtonSources.clear();
		// Given the captured buttons before styledButtons is cleared, so drawStyledButtons can
		// still look up their roles for the obscured backdrop.
		this.formStyles.retain(obscuredStyledButtons);
		this.fieldStyles.clear();
		this.multilineFieldStyles.clear();
		this.boxes.clear();
		this.multilineBoxes.clear();
		this.loadRows.clear();
		this.choiceRows.clear();

		// Flyouts are checked in a fixed order, save-as, load, then choice, and only the first
		// open one is built; its early return skips the top bar, the content and
		// prepareCompleteLabels.
		if (this.saveAsOpen) {
			buildSaveAsWidgets();
			restoreRetainedFocus();
			return;
		}
		if (this.loadOpen) {
			buildLoadWidgets();
			restoreRetainedFocus();
			return;
		}
		if (this.choiceOpen) {
			buildChoiceWidgets();
			restoreRetainedFocus();
			return;
		}

		// The gate returns false without syncing when canNavigateDraft refuses; otherwise the
		// draft is synced before the screen changes.
		EditorNavigationButtons.addChecked(this, this::addButton, () -> {
			if (!canNavigateDraft()) {
				return false;
			}
			syncDraft();
			return true;
		}, 16, 16);
		addButton(68, 16, 20, tr("dochi.editor.button.editors"), button -> openEditors());
		// Syncs, then starts a new generation and clears loadedPath before resetDraft, so the next
		// save uses suggestedFileName and in guarded mode late replies for the old file are
		// ignored.
		addButton(94, 16, 20, tr("dochi.editor.button.create_new"), button -> {
			syncDraft();
			newDocumentGeneration();
			this.loadedPath = "";
			resetDraft();
			this.status = tr("dochi.database_editor.status.new");
			init();
		});
		addButton(120, 16, 20, tr("dochi.editor.button.load"), button -> openLoad());
		addButton(146, 16, 20, tr("dochi.editor.button.save"), button -> save(false));
		addButton(172, 16, 20, tr("dochi.editor.button.save_as"), button -> openSaveAs());
		// Unlike create-new, reset neither syncs nor clears loadedPath, so the next save still
		// writes to the loaded file.
		addButton(198, 16, 20, tr("dochi.editor.button.reset"), button -> {
			newDocumentGeneration();
			resetDraft();
			this.status = tr("dochi.database_editor.status.reset");
			init();
		});
		addTopbarActions(228);
		// Content widgets must all exist before prepareCompleteLabels registers them with the
		// flow, and focus is restored last so the restored widget is among the new children.
		buildContentWidgets();
		prepareCompleteLabels();
		restoreRetainedFocus();
	}

	@Override
	public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		GuiComponentLabelViewport.beginFrame(this);
		double scale = renderScale();
		int logicalMouseX = (int) Math.round(toEditorMouse(mouseX));
		int logicalMouseY = (int) Math.round(toEditorMouse(mouseY));
		if (Math.abs(scale - 1.0D) < 0.01D) {
			renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : logicalMouseX,
				EditorDropdownLayer.isOpen(this) ? -1000 : logicalMouseY, partialTick);
			EditorDropdownLayer.render(this, graphics, logicalMouseX, logicalMouseY);
			return;
		}

		graphics.pose().pushPose();
		graphics.pose().scale((float) scale, (float) scale, 1.0F);
		renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : logicalMouseX,
			EditorDropdownLayer.isOpen(this) ? -1000 : logicalMouseY, partialTick);
		EditorDropdownLayer.render(this, graphics, logicalMouseX, logicalMouseY);
		graphics.pose().popPose();
	}

	/**
	 * Per-frame state is reset first, because every draw call below registers its text, lists and
	 * regions again for this frame.
	 */
	private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		completeLabels.beginFrame();
		activeCompleteLists.clear();
		completeModalPaint = false;
		completeTextSequence = 0;
		completeMouseX = mouseX;
		completeMouseY = mouseY;
		int screenWidth = editorWidth();
		int screenHeight = editorHeight();
		graphics.fill(0, 0, screenWidth, screenHeight, 0xEE111820);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, Math.max(1, screenWidth - 24), Math.max(1, screenHeight - 62), 0xB51F2228, 0xFF3A3F4A);
		EditorTopbarLayout.drawDivider(graphics, screenWidth);
		drawTextWithinWidth(graphics, subtitleText(), 36, 82, Math.max(1, editorWidth() - 72), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		renderContent(graphics, mouseX, mouseY, partialTick);
		// Runs after renderContent, so text and content registered by the subclass during its
		// paint are drawn by this one call.
		completeLabels.draw(graphics, this.font);
		if (!this.status.isBlank()) {
			drawTextWithinWidth(graphics, this.status, 36, screenHeight - 18, Math.max(1, screenWidth - 72), this.statusError ? 0xFFFF8A80 : 0xFFA7FF70, false);
		}
		// Without a flyout, native controls are painted by hand in layers: backdrops, widget
		// bodies clipped to their flow areas, rich text on top, then buttons painted from their
		// StyledButton records.
		if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen) {
			drawFieldBackdrops(graphics);
			renderCompleteNative(graphics, mouseX, mouseY, partialTick);
			drawRichTextFields(graphics);
			drawStyledButtons(graphics, mouseX, mouseY);
		} else {
			// With a flyout open, the captured main form is painted first as a backdrop;
			// completeModalPaint is set afterwards, so the flyout's text and controls skip flow
			// layout and clipping.
			renderObscuredControls(graphics, mouseX, mouseY, partialTick);
			completeModalPaint = true;
			EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
			try {
				if (this.saveAsOpen) {
					renderSaveAs(graphics);
				} else if (this.loadOpen) {
					renderLoad(graphics, mouseX, mouseY);
				} else {
					renderChoice(graphics, mouseX, mouseY);
				}
				drawFieldBackdrops(graphics);
				renderCompleteNative(graphics, mouseX, mouseY, partialTick);
				drawRichTextFields(graphics);
				drawStyledButtons(graphics, mouseX, mouseY);
			} finally {
				EditorFlyoutUi.end(graphics);
			}
		}
		// The foreground layer is painted only with no flyout and no overlay, so it never covers
		// either.
		if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen && !contentOverlayOpen()) {
			renderContentForeground(graphics, mouseX, mouseY, partialTick);
		}
		if (contentOverlayOpen()) {
			EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
			try {
				renderContentOverlay(graphics, mouseX, mouseY, partialTick);
			} finally {
				EditorFlyoutUi.end(graphics);
			}
		}
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return super.children();
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
			return true;
		}
		return handleMouseClicked(mouseX, mouseY, button);
	}

	/**
	 * Priority: overlay, label viewport, flyout row lists, flow-managed lists and labels,
	 * right-click content, multiline scrollbars, widgets, flyout rows, then other content clicks.
	 * Left clicks end up consumed even when nothing handles them, while other buttons fall through
	 * as unhandled.
	 */
	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		double localMouseX = toEditorMouse(mouseX);
		double localMouseY = toEditorMouse(mouseY);
		// Any click ends a rich-text selection drag.
		this.draggingRichLine = null;
		this.draggingRichMultiline = null;
		if (contentOverlayOpen()) {
			handleContentOverlayClick(localMouseX, localMouseY, button);
			return true;
		}
		if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) {
			return true;
		}
		if (this.loadOpen && completeLoadRows.mouseClicked(localMouseX, localMouseY, button)) {
			return true;
		}
		if (this.choiceOpen && completeChoiceRows.mouseClicked(localMouseX, localMouseY, button)) {
			return true;
		}
		if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen
			&& (completeListClick(localMouseX, localMouseY, button) || completeLabels.click(localMouseX, localMouseY, button))) {
			return true;
		}
		if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen && button == 1) {
			if (handleContentClick(localMouseX, localMouseY, button)) {
				return true;
			}
		}
		for (MultilineFieldStyle field : this.multilineFieldStyles) {
			// Outside flyouts a control receives the click only where completeLabels.allows places
			// the point inside its visible flow area; flyout controls are not flow-managed and
			// skip that test.
			if ((this.saveAsOpen || this.loadOpen || this.choiceOpen || completeLabels.allows(field.box, localMouseX, localMouseY))
				&& EditorMultilineScrollbar.clicked(field.box, localMouseX, localMouseY, button)) {
				return true;
			}
		}
		// Iterates over a copy because a widget's press handler may call init(), which removes and
		// re-adds children mid-loop.
		for (GuiEventListener child : List.copyOf(children())) {
			if ((this.saveAsOpen || this.loadOpen || this.choiceOpen || completeLabels.allows(child, localMouseX, localMouseY))
				&& invokeMouseClicked(child, localMouseX, localMouseY, button)) {
				// After such a rebuild the clicked widget may no longer be a child, and focus then
				// goes to null instead of a removed widget.
				invokeFocus(children().contains(child) ? child : null);
				if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen) {
					completeLabels.reveal(child);
				}
				if (button == 0) {
					beginRichSelection(child, localMouseX, localMouseY);
				}
				return true;
			}
		}
		if (this.saveAsOpen) {
			return button == 0;
		}
		// Load rows come from the last rendered frame; a left click on one sends a load request,
		// and the flyout stays open until an accepted reply closes it.
		if (this.loadOpen) {
			loadLayout();
			for (LoadRow row : this.loadRows) {
				if (row.contains(localMouseX, localMouseY) && button == 0) {
					requestDocumentLoad(row.path());
					this.status = tr("dochi.database_editor.status.loading");
					return true;
				}
			}
			return button == 0;
		}
		if (this.choiceOpen) {
			choiceLayout();
			for (ChoiceRow row : this.choiceRows) {
				if (row.contains(localMouseX, localMouseY) && button == 0) {
					// Handler and value are read before closeChoice, which nulls the handler and
					// clears the rows; the handler then runs with the flyout already closed, and
					// init rebuilds the main form afterwards.
					Consumer<String> handler = this.choiceHandler;
					String value = row.entry().value();
					closeChoice();
					if (handler != null) {
						handler.accept(value);
					}
					init();
					return true;
				}
			}
			return button == 0;
		}
		if (button != 1 && handleContentClick(localMouseX, localMouseY, button)) {
			return true;
		}
		return button == 0;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (EditorDropdownLayer.wheel(this, scrollY)) {
			return true;
		}
		double localMouseX = toEditorMouse(mouseX);
		double localMouseY = toEditorMouse(mouseY);
		if (contentOverlayOpen()) {
			handleContentOverlayScroll(localMouseX, localMouseY, scrollY);
			return true;
		}
		if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, scrollY)) {
			return true;
		}
		if (this.loadOpen) {
			completeLoadRows.wheel(localMouseX, localMouseY, scrollY);
			return true;
		}
		if (this.choiceOpen) {
			completeChoiceRows.wheel(localMouseX, localMouseY, scrollY);
			return true;
		}
		if (this.saveAsOpen) {
			return true;
		}
		if (completeListWheel(localMouseX, localMouseY, scrollY)) {
			return true;
		}
		// A multiline box scrolls only when the pointer is inside its recorded, possibly
		// flow-moved, rectangle and the flow shows that point.
		for (MultilineFieldStyle field : this.multilineFieldStyles) {
			if (completeLabels.allows(field.box, localMouseX, localMouseY)
				&& inside(localMouseX, localMouseY, field.x, field.y, field.width, field.height)
				&& invokeMouseScrolled(field.box, localMouseX, localMouseY, scrollY)) {
				return true;
			}
		}
		if (completeLabels.wheel(localMouseX, localMouseY, scrollY)) {
			return true;
		}
		return handleContentScroll(localMouseX, localMouseY, scrollY);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (!contentOverlayOpen()) {
			for (MultilineFieldStyle field : this.multilineFieldStyles) {
				if (EditorMultilineScrollbar.dragged(field.box, toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
					return true;
				}
			}
		}
		if (!contentOverlayOpen()) {
			if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
			double lx = toEditorMouse(mouseX), ly = toEditorMouse(mouseY);
			if (completeLoadRows.mouseDragged(lx, ly, button) || completeChoiceRows.mouseDragged(lx, ly, button)) return true;
			for (EditorLabelList list : completeLists.values()) if (list.mouseDragged(lx, ly, button)) return true;
			if (completeLabels.drag(lx, ly, button)) return true;
		}
		if (EditorDropdownLayer.drag(this, mouseY)) {
			return true;
		}
		if (button != 0) {
			return false;
		}
		double renderScale = renderScale();
		double localMouseX = toEditorMouse(mouseX);
		double localMouseY = toEditorMouse(mouseY);
		if (contentOverlayOpen()) {
			handleContentOverlayDrag(localMouseX, localMouseY, button, deltaX / renderScale, deltaY / renderScale);
			return true;
		}
		// In save-as only the focused widget receives drags, and the drag is consumed either way.
		if (this.saveAsOpen) {
			for (GuiEventListener child : children()) {
				if (isFocusedWidget(child) && invokeMouseDragged(child, localMouseX, localMouseY, button, deltaX / renderScale, deltaY / renderScale)) {
					return true;
				}
			}
			return true;
		}
		// loadScrollFromMouse turns pointer y and grab offset into a row offset from the filtered
		// count and the rows that fit; load rows are 22 high (20 + 2).
		if (this.loadOpen && this.loadScrollbarDragging) {
			EditorFlyoutUi.LoadLayout layout = loadLayout();
			int visible = layout.visibleRows(20 + 2);
			this.loadScroll = EditorFlyoutUi.loadScrollFromMouse(layout, filteredEntries().size(), visible, localMouseY, this.loadScrollbarGrabOffset);
			return true;
		}
		if (this.choiceOpen && this.choiceScrollbarDragging) {
			EditorFlyoutUi.LoadLayout layout = choiceLayout();
			int visible = layout.visibleRows(choiceRowHeight());
			this.choiceScroll = EditorFlyoutUi.loadScrollFromMouse(layout, filteredChoices().size(), visible, localMouseY, this.choiceScrollbarGrabOffset);
			return true;
		}
		// Rich widgets do not lay out their own text, so the selection is extended through the
		// same renderer that paints it.
		if (button == 0 && this.draggingRichLine != null) {
			String key = lineKey(this.draggingRichLine);
			String value = this.field(key, "");
			EditorRichTextLineFieldRenderer.extendSelectionTo(this.draggingRichLine, this.font, value, richTextStyles(key, value), localMouseX);
			return true;
		}
		if (button == 0 && this.draggingRichMultiline != null) {
			String key = multilineKey(this.draggingRichMultiline);
			String value = this.field(key, "");
			EditorRichTextFieldRenderer.extendSelectionTo(this.draggingRichMultiline, this.font, value, richTextStyles(key, value), localMouseX, localMouseY);
			return true;
		}
		if (handleContentDrag(localMouseX, localMouseY, button, deltaX / renderScale, deltaY / renderScale)) {
			return true;
		}
		// Other drags go only to the focused widget.
		for (GuiEventListener child : children()) {
			if (isFocusedWidget(child) && invokeMouseDragged(child, localMouseX, localMouseY, button, deltaX / renderScale, deltaY / renderScale)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		boolean multilineUsed = false;
		for (MultilineFieldStyle field : this.multilineFieldStyles) {
			multilineUsed |= EditorMultilineScrollbar.released(field.box, button);
		}
		if (multilineUsed) return true;
		if (!contentOverlayOpen()) {
			boolean used = GuiComponentLabelViewport.released(this, button) | completeLoadRows.mouseReleased(button) | completeChoiceRows.mouseReleased(button) | completeLabels.release(button);
			for (EditorLabelList list : completeLists.values()) used |= list.mouseReleased(button);
			if (used) return true;
		}
		if (EditorDropdownLayer.release(this)) {
			return true;
		}
		if (contentOverlayOpen()) {
			handleContentOverlayRelease(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
			return true;
		}
		if (this.saveAsOpen) {
			double localMouseX = toEditorMouse(mouseX);
			double localMouseY = toEditorMouse(mouseY);
			for (GuiEventListener child : children()) {
				if (isFocusedWidget(child) && invokeMouseReleased(child, localMouseX, localMouseY, button)) {
					return true;
				}
			}
			return true;
		}
		// Releasing the left button ends both flyout scrollbar drags and resets their grab
		// offsets.
		if (button == 0 && (this.loadScrollbarDragging || this.choiceScrollbarDragging)) {
			this.loadScrollbarDragging = false;
			this.choiceScrollbarDragging = false;
			this.loadScrollbarGrabOffset = 0;
			this.choiceScrollbarGrabOffset = 0;
			return true;
		}
		double localMouseX = toEditorMouse(mouseX);
		double localMouseY = toEditorMouse(mouseY);
		// A rich-text drag ends by forwarding the release to the dragged widget, wherever the
		// pointer now is.
		if (button == 0 && (this.draggingRichLine != null || this.draggingRichMultiline != null)) {
			GuiEventListener target = this.draggingRichLine != null ? this.draggingRichLine : this.draggingRichMultiline;
			invokeMouseReleased(target, localMouseX, localMouseY, button);
			this.draggingRichLine = null;
			this.draggingRichMultiline = null;
			return true;
		}
		if (handleContentRelease(localMouseX, localMouseY, button)) {
			return true;
		}
		for (GuiEventListener child : children()) {
			if (isFocusedWidget(child) && invokeMouseReleased(child, localMouseX, localMouseY, button)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (EditorDropdownLayer.key(this, keyCode)) {
			return true;
		}
		if (supportsSaveShortcut() && EditorShortcutController.save(this, keyCode, modifiers, () -> save(false))) {
			return true;
		}
		if (keyCode == 256 && contentOverlayOpen()) {
			return closeContentOverlay();
		}
		if (contentOverlayOpen()) {
			return true;
		}
		if (keyCode == 256 && (this.saveAsOpen || this.loadOpen || this.choiceOpen)) {
			this.saveAsOpen = false;
			this.loadOpen = false;
			closeChoice();
			init();
			return true;
		}
		if (!this.loadOpen && !this.saveAsOpen && !this.choiceOpen && handleListShortcut(keyCode, modifiers)) {
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	/**
	 * Subclasses opt in to the save shortcut by returning true.
	 */
	protected boolean supportsSaveShortcut() {
		return false;
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if (EditorDropdownLayer.character(this)) {
			return true;
		}
		if (contentOverlayOpen()) {
			return true;
		}
		for (GuiEventListener child : children()) {
			if (isFocusedWidget(child) && invokeCharTyped(child, codePoint, modifiers)) {
				return true;
			}
		}
		for (GuiEventListener child : children()) {
			if (!isFocusedWidget(child) && invokeCharTyped(child, codePoint, modifiers)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void receiveServerJsonList(String kind, List<String> paths) {
		if (this.choiceOpen && !this.choiceListKind.isBlank() && this.choiceListKind.equals(kind)) {
			replaceRemoteChoices(paths);
			return;
		}
		if (!jsonKind().equals(kind)) {
			return;
		}
		this.jsonEntries.clear();
		if (paths != null) {
			this.jsonEntries.addAll(paths);
		}
		this.jsonEntries.sort(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public void receiveServerJsonLoadResult(long requestId, String kind, String relativePath, boolean success, String json, String message) {
		if (!jsonKind().equals(kind)) {
			return;
		}
		if (!success) {
			if (guardedDocument() && !documentRequests.acceptLoad(requestId)) return;
			this.statusError = true;
			this.status = tr("dochi.database_editor.status.load_failed") + ": " + clean(message);
			return;
		}
		if (guardedDocument() && !documentRequests.acceptLoad(requestId)) return;
		if (!validLoadedJson(json)) {
			this.statusError = true;
			this.status = tr("dochi.database_editor.status.invalid_json");
			return;
		}
		newDocumentGeneration();
		applyLoadedJson(relativePath, json);
		this.savedDocumentJson = currentJson();
		this.loadedPath = relativePath == null ? "" : relativePath;
		this.loadOpen = false;
		this.statusError = false;
		this.status = tr("dochi.database_editor.status.loaded") + ": " + this.loadedPath;
		init();
	}

	@Override
	public void receiveServerJsonSaveResult(long requestId, String kind, String relativePath, boolean success, String message) {
		if (!jsonKind().equals(kind)) {
			return;
		}
		String submitted = guardedDocument() ? documentRequests.acceptSave(requestId) : "";
		if (guardedDocument() && submitted == null) return;
		if (success) {
			if (guardedDocument()) {
				savedDocumentJson = submitted;
				savedFields.clear();
				savedFields.putAll(pendingSaveFields);
			}
			// A null path keeps the previous loadedPath.
			this.loadedPath = relativePath == null ? this.loadedPath : relativePath;
			this.statusError = false;
			this.status = tr("dochi.database_editor.status.saved") + ": " + this.loadedPath;
			afterSuccessfulSave();
		} else {
			this.statusError = true;
			this.status = tr("dochi.database_editor.status.save_failed") + ": " + clean(message);
			afterFailedSave();
		}
	}

	/**
	 * Runs after the status shows the saved path.
	 */
	protected void afterSuccessfulSave() {
	}

	/**
	 * Checked by saveToPath on every save; in guarded mode save() also checks it earlier, before
	 * syncDraft runs.
	 */
	protected boolean canSaveDraft() {
		return true;
	}

	/**
	 * Receives the already sanitised relative path.
	 */
	protected String jsonForSave(String relativePath) {
		return currentJson();
	}

	protected void afterFailedSave() {
	}

	protected final boolean fileFlyoutOpen() {
		return this.saveAsOpen || this.loadOpen || this.choiceOpen;
	}

	/**
	 * Width is first adjusted by EditorControlStyle.actionWidth, then floored at 20. Buttons at y
	 * >= 50, below the top bar, that are not find buttons take a label-dependent height from
	 * EditorFormStyle; top-bar ones stay 20 high. The press wrapper records the button as
	 * choiceAnchor first, then in guarded mode, with no flyout or overlay, drops the press when
	 * canNavigateDraft refuses, except for the create-new and reset labels, compared as translated
	 * text.
	 */
	protected final Button addButton(int x, int y, int width, String label, Button.OnPress press) {
		width = EditorControlStyle.actionWidth(label, width);
		int safeWidth = Math.max(20, width);
		int ch = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(this.font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
		Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, ch, clicked -> {
			this.choiceAnchor = clicked;
			if (guardedDocument() && !fileFlyoutOpen() && !contentOverlayOpen()
				&& !label.equals(tr("dochi.editor.button.create_new"))
				&& !label.equals(tr("dochi.editor.button.reset"))
				&& !canNavigateDraft()) {
				return;
			}
			press.onPress(clicked);
		}));
		// The requested rectangle is kept separately because prepareCompleteLabels may later move
		// both the widget and its StyledButton.
		completeButtonSources.put(button, new EditorOwnerFormFlow.Rect(x, y, safeWidth, ch));
		this.styledButtons.add(new StyledButton(button, x, y, safeWidth, ch, label, false, false));
		EditorSoundPreviewUi.narrate(button, label);
		return button;
	}

	/**
	 * Switches are at least 38 wide with a blank label and 72 with one, and skip the actionWidth
	 * adjustment and the navigation gate that addButton applies.
	 */
	protected final Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
		int safeWidth = Math.max(label.isBlank() ? 38 : 72, width);
		int ch = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(this.font, label, safeWidth, EditorFormStyle.Role.SWITCH) : 20;
		Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, ch, press));
		completeButtonSources.put(button, new EditorOwnerFormFlow.Rect(x, y, safeWidth, ch));
		this.styledButtons.add(new StyledButton(button, x, y, safeWidth, ch, label, active, true));
		return button;
	}

	/**
	 * Splits the width: the text box gets width - 36 (at least 36) and a 20-pixel swatch sits 28
	 * from the right edge. With x 100 and width 200 the box spans 100–264 and the swatch 272–292.
	 * The swatch color is parsed from the box text on each use, with 0xFFFFFFFF as fallback.
	 */
	protected EditBox addColorBox(String key, int x, int y, int width, String value, int maxLength) {
		int swatchSize = 20;
		EditBox box = addBox(key, x, y, Math.max(36, width - 36), value, maxLength);
		Button swatch = addRenderableWidget(EditorControlUi.swatchButton(
			x + width - 28, y, () -> EditorControlUi.parseColor(box.getValue(), 0xFFFFFFFF),
			DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.controls.color")),
			b -> {
				// The draft is synced before the picker opens; the picked value is written into
				// the box and synced again.
				syncDraft();
				EditorColorPickerScreen.open(this, DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.controls.color")), box.getValue(),
					v -> { box.setValue(v); syncDraft(); });
			}));
		completeExtras.put(swatch, new EditorOwnerFormFlow.Rect(x + width - 28, y, swatchSize, swatchSize));
		return box;
	}

	protected final EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
		return addBox(key, x, y, width, value, maxLength, null);
	}

	/**
	 * Rich-text keys get a RichTextEditBox inset 6 across and 5 down and 10 high, inside the
	 * 20-high backdrop recorded in FieldStyle; other keys get a 20-high EditorTextField at the
	 * given position. The length limit is raised to the value's length so the initial value fits.
	 */
	protected final EditBox addBox(String key, int x, int y, int width, String value, int maxLength, Consumer<String> responder) {
		EditBox box = isRichTextField(key)
			? new RichTextEditBox(this.font, x + 6, y + 5, Math.max(12, width - 12), 10, DochiGameEditorText.literal(key))
			: new EditorTextField(this.font, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(key));
		box.setBordered(false);
		box.setMaxLength(Math.max(Math.max(1, maxLength), value == null ? 0 : value.length()));
		box.setValue(value == null ? "" : value);
		// The responder is attached after the first setValue, so that assignment runs with no
		// responder; a retained value restored below is set with it attached.
		if (responder != null) {
			box.setResponder(responder);
		}
		if (this.retainedFields.containsKey(key)) {
			box.setValue(this.retainedFields.get(key));
		}
		if (key.equals(this.retainedFocus)) {
			box.setFocused(true);
		}
		// Records the text after any retained value has replaced the given one.
		this.builtFields.put(key, box.getValue());
		this.boxes.put(key, box);
		this.fieldStyles.add(new FieldStyle(key, box, x, y, Math.max(24, width), 20));
		return addRenderableWidget(box);
	}

	protected final MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength) {
		return addMultilineBox(key, x, y, width, height, value, maxLength, null);
	}

	/**
	 * Sizes are floored at 48×36. Rich-text keys get a widget inset 2 on each side of the recorded
	 * rectangle; other keys come from createMultilineField, which subclasses may override. Limit,
	 * responder and retention follow addBox.
	 */
	protected final MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength, Consumer<String> responder) {
		int safeWidth = Math.max(48, width);
		int safeHeight = Math.max(36, height);
		MultiLineEditBox box = isRichTextField(key)
			? new RichTextMultiLineEditBox(this.font, x + 2, y + 2, safeWidth - 4, safeHeight - 4, DochiGameEditorText.literal(key), DochiGameEditorText.literal(""))
			: createMultilineField(key, x, y, safeWidth, safeHeight, value, maxLength);
		box.setCharacterLimit(Math.max(Math.max(1, maxLength), value == null ? 0 : value.length()));
		box.setValue(value == null ? "" : value);
		if (responder != null) {
			box.setValueListener(responder);
		}
		if (this.retainedFields.containsKey(key)) {
			box.setValue(this.retainedFields.get(key));
		}
		if (key.equals(this.retainedFocus)) {
			box.setFocused(true);
		}
		this.builtFields.put(key, box.getValue());
		this.multilineBoxes.put(key, box);
		this.multilineFieldStyles.add(new MultilineFieldStyle(key, box, x, y, safeWidth, safeHeight));
		return addRenderableWidget(box);
	}

	protected EditorMultilineField createMultilineField(String key, int x, int y, int width, int height, String value, int maxLength) {
		return new EditorMultilineField(this.font, x, y, width, height, DochiGameEditorText.literal(key), maxLength, value);
	}

	protected final MultiLineEditBox multilineBox(String key) {
		return this.multilineBoxes.get(key);
	}

	/**
	 * Only single-line boxes are set; an unknown key is ignored.
	 */
	protected final void setField(String key, String value) {
		EditBox box = this.boxes.get(key);
		if (box != null) {
			box.setValue(value);
		}
	}

	/**
	 * A multiline box wins over a single-line box with the same key; with neither, the fallback is
	 * returned, and a null fallback gives an empty string.
	 */
	protected final String field(String key, String fallback) {
		MultiLineEditBox multiline = this.multilineBoxes.get(key);
		if (multiline != null) {
			return multiline.getValue();
		}
		EditBox box = this.boxes.get(key);
		return box == null ? (fallback == null ? "" : fallback) : box.getValue();
	}

	/**
	 * Resets every piece of choice state, including the mod filter and the remote list kind, so
	 * callers that need those set them after this returns; the closing init shows the flyout.
	 */
	protected final void openChoice(String title, String context, String current, List<ChoiceEntry> entries, Consumer<String> handler) {
		this.loadOpen = false;
		this.choiceOpen = true;
		this.choiceModFilter = false;
		this.choiceMods.clear();
		this.choiceTitle = title == null ? "" : title;
		this.choiceContext = context == null ? "" : context;
		this.choiceCurrent = current == null ? "" : current;
		this.choiceSearch = "";
		this.choiceScroll = 0;
		completeChoiceRows.reset();
		this.choiceHandler = handler;
		this.choiceListKind = "";
		this.choiceListMapper = null;
		this.choiceEntries.clear();
		if (entries != null) {
			this.choiceEntries.addAll(entries);
		}
		init();
	}

	/**
	 * Applies only while the choice opened with this exact handler instance (identity comparison)
	 * is showing; the typed search is kept, the scroll reset, and entries must not be null here,
	 * unlike in openChoice.
	 */
	protected final boolean updateChoiceEntries(Consumer<String> handler, List<ChoiceEntry> entries, String context) {
		if (!this.choiceOpen || this.choiceHandler != handler) return false;
		this.choiceSearch = field("choiceSearch", this.choiceSearch);
		this.choiceEntries.clear();
		this.choiceEntries.addAll(entries);
		this.choiceContext = context;
		this.choiceScroll = 0;
		init();
		return true;
	}

	/**
	 * Shows the cached paths from ClientServerJsonListCache at once, then asks the server for a
	 * fresh list, which receiveServerJsonList swaps in. Kind and mapper are set after openChoice
	 * because openChoice clears them.
	 */
	protected final void openJsonChoice(String listKind, String title, String context, String current, Function<String, ChoiceEntry> mapper, Consumer<String> handler) {
		List<String> cachedPaths = ClientServerJsonListCache.get(listKind);
		List<ChoiceEntry> entries = mapChoices(cachedPaths, mapper);
		openChoice(title, context, current, entries, handler);
		this.choiceListKind = clean(listKind);
		this.choiceListMapper = mapper;
		this.jsonPipeline.requestList(listKind);
	}

	/**
	 * Values are trimmed, blank ones dropped, and each is used as both value and title before
	 * going through openDropdownChoice.
	 */
	protected final void openStringChoice(String title, String context, String current, List<String> values, Consumer<String> handler) {
		List<ChoiceEntry> entries = new ArrayList<>();
		if (values != null) {
			for (String value : values) {
				String clean = clean(value);
				if (!clean.isBlank()) {
					entries.add(new ChoiceEntry(clean, clean, "", ""));
				}
			}
		}
		openDropdownChoice(title, context, current, entries, handler);
	}

	protected static ChoiceEntry choice(String value, String title, String subtitle) {
		return new ChoiceEntry(clean(value), title == null ? "" : title, subtitle == null ? "" : subtitle, "");
	}

	/**
	 * Differs from choice only in also using the value as itemId, which makes the choice row show
	 * that item's icon.
	 */
	protected static ChoiceEntry itemChoice(String value, String title, String subtitle) {
		return new ChoiceEntry(clean(value), title == null ? "" : title, subtitle == null ? "" : subtitle, clean(value));
	}

	/**
	 * Logical width against the 960-wide reference; editorHeight does the same against 540.
	 */
	protected final int editorWidth() {
		return EditorViewport.width(this.width, this.renderScale(), 960);
	}

	protected final int editorHeight() {
		return EditorViewport.height(this.height, this.renderScale(), 540);
	}

	/**
	 * Outside flyouts, and where completeFlowAt agrees for the point 8 pixels inside the corner,
	 * the panel's inner area becomes a flow region: a panel at (20, 100) sized 400×200 registers
	 * (28, 104) sized 384×188. An equal region already in the set is not registered again.
	 */
	protected final void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		if (!completeModalPaint && completeFlowAt(x + 8, y + 8)) {
			EditorOwnerFormFlow.Rect r = new EditorOwnerFormFlow.Rect(x + 8, y + 4, Math.max(1, width - 16), Math.max(1, height - 12));
			if (completeRegions.add(r)) completeLabels.region(r.x(), r.y(), r.width(), r.height());
		}
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
	}

	/**
	 * Falls back to a plain fill and outline when the skin renderer returns false. The subtitle is
	 * drawn only when the row is at least 28 high.
	 */
	protected final void drawListRow(GuiGraphics graphics, int x, int y, int width, int height, boolean selected, String title, String subtitle) {
		if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, selected, false)) {
			graphics.fill(x, y, x + width, y + height, selected ? 0xEE233758 : 0xCC20242C);
			graphics.renderOutline(x, y, width, height, selected ? 0xFF9DC5FF : 0xFF3A3F4A);
		}
		drawTextWithinWidth(graphics, title, x + 8, y + 6, Math.max(1, width - 16), selected ? 0xFFFFFFFF : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		if (subtitle != null && !subtitle.isBlank() && height >= 28) {
			drawTextWithinWidth(graphics, subtitle, x + 8, y + 18, Math.max(1, width - 16), selected ? 0xFFA7FF70 : DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		}
	}

	/**
	 * Section captions also get a 1-pixel divider 3 pixels below the caption's measured height,
	 * keyed by the caption's position so each has its own flow entry.
	 */
	protected final void completeFormCaptions(GuiGraphics graphics, List<EditorFormStyle.Caption> captions) {
		for (EditorFormStyle.Caption caption : captions) {
			int h = EditorLabelUi.height(this.font, DochiGameEditorText.literal(caption.text()), caption.width());
			completeLabels.text(caption, this.font, caption.text(), caption.x(), caption.y(), caption.width(),
				caption.section() ? 0xFF8DB7FF : DrmUiTextColors.secondary(), false, false);
			if (caption.section()) completeLabels.content("section:" + caption.x() + ":" + caption.y(), caption.x(), caption.y() + h + 3, caption.width(), 1,
				r -> DrmUiSkinRenderer.drawClientDivider(graphics, r.x(), r.y(), r.width(), 0xFF556172));
		}
	}
	/**
	 * Explicit region with sizes floored at 1, deduplicated like the regions drawPanel adds.
	 */
	protected final void completeRegion(int x, int y, int width, int height) {
		EditorOwnerFormFlow.Rect r = new EditorOwnerFormFlow.Rect(x, y, Math.max(1, width), Math.max(1, height));
		if (completeRegions.add(r)) completeLabels.region(r.x(), r.y(), r.width(), r.height());
	}
	/**
	 * Default flow predicate; completeCaptionFlowAt and completeNativeFlowAt build on it, so
	 * overriding it narrows both.
	 */
	protected boolean completeFlowAt(int x, int y) { return true; }
	/**
	 * Captions join the flow only from y 100 up to 28 above the bottom; with editorHeight 540 that
	 * is y 100 to 511.
	 */
	protected boolean completeCaptionFlowAt(int x, int y) { return y >= 100 && y < editorHeight() - 28 && completeFlowAt(x, y); }
	/**
	 * Text drawn outside the flow gets height 14 above y 100 and 18 below.
	 */
	protected int completeAuthoredTextHeight(int x, int y) { return y < 100 ? 14 : 18; }
	protected boolean completeNativeFlowAt(int x, int y, int width, int height) { return completeFlowAt(x, y); }
	/**
	 * Called after the flow moves a single-line or multiline field, with its new rectangle.
	 */
	protected void movedContentField(String key, int x, int y, int width, int height) {}
	protected final void labelContent(Object key, int x, int y, int width, int height, Consumer<EditorOwnerFormFlow.Rect> renderer) { completeLabels.content(key, x, y, width, height, renderer); }
	protected final boolean labelAllows(Object key, double mx, double my) { return completeLabels.allows(key, mx, my); }
	/**
	 * Finds a button by the position it was requested at, not where the flow put it, then tests
	 * the pointer against its current rectangle and the flow's visibility; the first button with
	 * that source decides.
	 */
	protected final boolean sourceControlContains(int sourceX, int sourceY, double mx, double my) {
		for (StyledButton button : styledButtons) {
			EditorOwnerFormFlow.Rect source = completeButtonSources.get(button.button);
			if (source != null && source.x() == sourceX && source.y() == sourceY) return completeLabels.allows(button.button, mx, my) && inside(mx, my, button.x, button.y, button.width, button.height);
		}
		return false;
	}
	protected final boolean fieldAllows(String key, double mx, double my) {
		Object widget = boxes.containsKey(key) ? boxes.get(key) : multilineBoxes.get(key);
		return completeLabels.allows(widget, mx, my);
	}
	/**
	 * The list is sized and drawn inside the flow's content callback, using the rectangle the flow
	 * gives it. reveal runs only when the selected index differs from last frame's: a first draw
	 * with 3 reveals row 3, later frames with 3 leave the user's scrolling alone, and a change to
	 * 5 reveals again.
	 */
	protected final void completeRows(GuiGraphics graphics, Object key, EditorLabelList list, List<? extends List<? extends Component>> entries, int x, int y, int width, int height, int selected, int mx, int my, Consumer<List<LabelFlowLayout.Cell>> visibleRenderer) {
		completeLists.put(key, list); activeCompleteLists.add(key);
		completeLabels.content(key, x, y, width, height, r -> {
			list.entries(entries); list.bounds(this.font, r.x(), r.y(), r.width(), r.height());
			if (!Objects.equals(completeSelected.put(key, selected), selected)) list.reveal(selected);
			list.draw(graphics, this.font, selected, mx, my); visibleRenderer.accept(list.visibleRows());
		});
	}
	/**
	 * Registers every native control of this build with the flow, keyed by its widget; each
	 * callback writes the flow's rectangle back into the style record and the widget, so
	 * backdrops, hit tests and painting follow the moved position.
	 */
	private void prepareCompleteLabels() {
		completeLabels.reset(getClass().getName()); completeRegions.clear();
		for (Map.Entry<Button, EditorOwnerFormFlow.Rect> entry : completeExtras.entrySet()) { var r = entry.getValue(); completeLabels.nativeControl(entry.getKey(), r.x(), r.y(), r.width(), r.height(), r.height(), "", v -> EditorOwnerFormFlow.widget(entry.getKey(), v)); }
		for (FieldStyle f : fieldStyles) completeLabels.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", r -> { f.x=r.x(); f.y=r.y(); f.width=r.width(); f.height=r.height(); EditorOwnerFormFlow.widget(f.box,r); movedContentField(f.key,r.x(),r.y(),r.width(),r.height()); });
		// Rich multiline widgets are re-inset by 2 inside the moved rectangle, matching
		// addMultilineBox.
		for (MultilineFieldStyle f : multilineFieldStyles) completeLabels.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", r -> { f.x=r.x(); f.y=r.y(); f.width=r.width(); f.height=r.height(); int in=isRichTextField(f.key)?2:0; EditorOwnerFormFlow.widget(f.box,new EditorOwnerFormFlow.Rect(r.x()+in,r.y()+in,r.width()-in*2,r.height()-in*2)); movedContentField(f.key,r.x(),r.y(),r.width(),r.height()); });
		// Top-bar buttons (y < 50) and buttons completeNativeFlowAt rejects stay where addButton
		// put them; the rest register a base height of 20 plus the label-dependent height, using
		// the same role drawStyledButtons paints with.
		for (StyledButton b : styledButtons) if (b.y >= 50 && completeNativeFlowAt(b.x, b.y, b.width, b.height)) { var st=formStyles.get(b); var role=b.switchStyle?EditorFormStyle.Role.SWITCH:(st==null?EditorFormStyle.Role.ACTION:st.role()); int h=EditorControlStyle.isFind(b.label)?20:EditorFormStyle.height(this.font,b.label,b.width,role); completeLabels.nativeControl(b.button,b.x,b.y,b.width,20,h,b.label,r -> { b.x=r.x(); b.y=r.y(); b.width=r.width(); b.height=r.height(); EditorOwnerFormFlow.widget(b.button,r); }); }
	}
	/**
	 * Text width runs to the right edge of the region containing x, minus 4, and is never under
	 * 12. With a region at x=40 and width 300, text at x=60 gets 276. Outside any region, 28
	 * pixels are kept from the editor edge. A flyout's text is not in the form's regions under it.
	 */
	protected final int completeTextWidth(int x) { if (!completeModalPaint) for (var r:completeRegions) if(x>=r.x()&&x<r.x()+r.width()) return Math.max(12,r.x()+r.width()-x-4); return Math.max(12,editorWidth()-x-28); }
	/**
	 * Only lists drawn this frame are asked, and only where the flow shows the pointer over them;
	 * completeListClick does the same for clicks.
	 */
	private boolean completeListWheel(double x,double y,double d){for(Object k:activeCompleteLists){var list=completeLists.get(k);if(completeLabels.allows(k,x,y)&&list.wheel(x,y,d))return true;}return false;}
	private boolean completeListClick(double x,double y,int b){for(Object k:activeCompleteLists){var list=completeLists.get(k);if(completeLabels.allows(k,x,y)&&list.mouseClicked(x,y,b))return true;}return false;}
	/**
	 * Each native widget is clipped to its flow area while painting, except during modal paint;
	 * clip reports whether it applied, and unclip receives that flag in finally.
	 */
	private void renderCompleteNative(GuiGraphics g,int mx,int my,float t){for(FieldStyle f:fieldStyles){boolean c=completeModalPaint?false:completeLabels.clip(g,f.box);try{f.box.render(g,mx,my,t);}finally{completeLabels.unclip(g,c);}}for(MultilineFieldStyle f:multilineFieldStyles){boolean c=completeModalPaint?false:completeLabels.clip(g,f.box);try{f.box.render(g,mx,my,t);}finally{completeLabels.unclip(g,c);}}for(Button b:completeExtras.keySet()){boolean c=completeModalPaint?false:completeLabels.clip(g,b);try{b.render(g,mx,my,t);}finally{completeLabels.unclip(g,c);}}}
	protected final String tr(String key) { return DochiGameEditorText.translate(key); }

	/**
	 * Each call takes the next sequence number as its key, so keys stay stable only while the same
	 * calls happen in the same order each frame. Flyout text and text outside caption flow are
	 * drawn directly through GuiComponentLabelViewport; other text joins the flow.
	 */
	protected final void drawTextWithinWidth(GuiGraphics graphics, String text, int x, int y, int width, int color, boolean shadow) {
		String value = text == null ? "" : text;
		Object key = "database.caption:" + completeTextSequence++;
		if (completeModalPaint || !completeCaptionFlowAt(x, y)) {
			GuiComponentLabelViewport.draw(graphics, font, key, value, x, y, Math.max(1, width), completeAuthoredTextHeight(x, y), color, 1f, false, null);
		} else {
			completeLabels.text(key, font, value, x, y, Math.max(1, width), color, shadow, false);
		}
	}

	/**
	 * Always drawn directly and centred, using the same per-frame sequence for its key.
	 */
	protected final void drawCenteredTextWithinWidth(GuiGraphics graphics, String text, int x, int y, int width, int height, int color, boolean shadow) {
		GuiComponentLabelViewport.draw(graphics, font, "database.center:" + completeTextSequence++, text, x, y, width, height, color, 1f, true, null);
	}

	/**
	 * Trims before parsing: " 42 " gives 42, while "4.2" or an out-of-range value gives the
	 * fallback.
	 */
	protected final int integer(String value, int fallback) {
		try { return Integer.parseInt(clean(value)); } catch (NumberFormatException error) { return fallback; }
	}

	/**
	 * NaN and infinities count as invalid: "1e400" parses to infinity and yields the fallback.
	 */
	protected final double decimal(String value, double fallback) {
		try {
			double parsed = Double.parseDouble(clean(value));
			return Double.isFinite(parsed) ? parsed : fallback;
		} catch (NumberFormatException error) {
			return fallback;
		}
	}

	protected final long longValue(String value, long fallback) {
		try { return Long.parseLong(clean(value)); } catch (NumberFormatException error) { return fallback; }
	}

	/**
	 * Trims, lowercases and turns each character outside a–z, 0–9, '_', '.' and '-' into '_', then
	 * appends .json unless present: " My Quest!.JSON " becomes "my_quest_.json". A blank result
	 * takes the fallback unchanged, so "definition" gives "definition.json".
	 */
	protected final String sanitizeFile(String raw, String fallback) {
		String normalized = clean(raw).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
		if (normalized.isBlank()) {
			normalized = fallback;
		}
		return normalized.endsWith(".json") ? normalized : normalized + ".json";
	}

	/**
	 * Syncs the draft first, then opens the editor selection screen for the same entity and
	 * document.
	 */
	private void openEditors() {
		syncDraft();
		EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(this.entityId, this.document));
	}

	/**
	 * Closes save-as, clears search and scroll, and requests a fresh path list each time; the rows
	 * fill in when receiveServerJsonList replies.
	 */
	protected final void openLoad() {
		syncDraft();
		this.saveAsOpen = false;
		this.loadOpen = true;
		this.loadSearch = "";
		this.loadScroll = 0;
		completeLoadRows.reset();
		this.jsonPipeline.requestList(jsonKind());
		init();
	}

	/**
	 * In guarded mode canSaveDraft is checked before syncDraft, so a refused save leaves the draft
	 * unsynced; the path is the loaded one, or suggestedFileName for a new draft or a save-as.
	 */
	private void save(boolean saveAs) {
		if (guardedDocument() && !canSaveDraft()) return;
		syncDraft();
		String path = saveAs || this.loadedPath.isBlank() ? suggestedFileName() : this.loadedPath;
		saveToPath(path);
	}

	/**
	 * The name box starts at the suggested file name without its .json suffix.
	 */
	private void openSaveAs() {
		syncDraft();
		this.loadOpen = false;
		closeChoice();
		this.saveAsName = stripJson(suggestedFileName());
		this.saveAsOpen = true;
		init();
	}

	/**
	 * The name is read from the flyout box; the flyout then closes and init rebuilds the main form
	 * before saveToPath, so the field snapshot taken there comes from the main form's boxes rather
	 * than the lone saveAsName box.
	 */
	private void confirmSaveAs() {
		this.saveAsName = field("saveAsName", this.saveAsName);
		String path = sanitizeFile(this.saveAsName, stripJson(suggestedFileName()));
		this.saveAsOpen = false;
		init();
		saveToPath(path);
	}

	/**
	 * The path is sanitised again with "definition" as fallback. Field values are snapshotted
	 * under savedFieldKey before sending; in guarded mode beginSave marks the save as in flight
	 * before the request, and save binds the returned id afterwards.
	 */
	private void saveToPath(String relativePath) {
		if (!canSaveDraft()) return;
		String safePath = sanitizeFile(relativePath, "definition");
		String json = jsonForSave(safePath);
		this.pendingSaveFields.clear();
		this.boxes.keySet().forEach(key -> this.pendingSaveFields.put(savedFieldKey(key), field(key, "")));
		this.multilineBoxes.keySet().forEach(key -> this.pendingSaveFields.put(savedFieldKey(key), field(key, "")));
		if (guardedDocument()) documentRequests.beginSave(json);
		this.statusError = false;
		this.status = tr("dochi.database_editor.status.saving");
		long requestId = jsonPipeline.save(jsonKind(), safePath, json);
		if (guardedDocument()) documentRequests.save(requestId, json);
	}

	/**
	 * Builds only the name box, limited to 128 characters, and the confirm and cancel buttons at
	 * the layout's footer.
	 */
	private void buildSaveAsWidgets() {
		EditorFlyoutUi.SaveAsLayout layout = saveAsLayout();
		addBox("saveAsName", layout.nameX(), layout.nameY(), layout.nameWidth(), this.saveAsName, 128);
		addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("dochi.editor.button.save_as"), button -> confirmSaveAs());
		addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("dochi.editor.select.cancel"), button -> {
			this.saveAsName = field("saveAsName", this.saveAsName);
			this.saveAsOpen = false;
			init();
		});
	}

	/**
	 * Reads the box every frame so the path preview follows typing: kind "items" with name "Iron
	 * Sword" previews "items/iron_sword.json".
	 */
	private void renderSaveAs(GuiGraphics graphics) {
		this.saveAsName = field("saveAsName", this.saveAsName);
		EditorFlyoutUi.SaveAsLayout layout = saveAsLayout();

		EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
		drawTextWithinWidth(graphics, tr("dochi.editor.button.save_as"), layout.titleX(), layout.titleY(), completeTextWidth(layout.titleX()), 0xFFA7FF70, false);
		drawTextWithinWidth(graphics, tr("dochi.common.name"), layout.nameLabelX(), layout.nameLabelY(), completeTextWidth(layout.nameLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		drawTextWithinWidth(graphics, tr("dochi.database_editor.load.path"), layout.pathLabelX(), layout.pathLabelY(), completeTextWidth(layout.pathLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		drawTextWithinWidth(graphics, jsonKind() + "/" + sanitizeFile(this.saveAsName, stripJson(suggestedFileName())), layout.pathX(), layout.pathY(), layout.pathWidth(), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
	}

	/**
	 * The cancel button stores the typed search before closing, and a rebuild while the flyout
	 * stays open restores it into the new box.
	 */
	private void buildLoadWidgets() {
		EditorFlyoutUi.LoadLayout layout = loadLayout();
		addBox("loadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), this.loadSearch, 128);
		addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("dochi.editor.select.cancel"), button -> {
			this.loadSearch = field("loadSearch", this.loadSearch);
			this.loadOpen = false;
			init();
		});
	}

	/**
	 * Opens a normal choice, then turns on the mod filter and rebuilds a second time so the filter
	 * button appears.
	 */
	protected final void openAttributeChoice(String title, String context, String current, List<ChoiceEntry> entries, Consumer<String> handler) {
		openChoice(title, context, current, entries, handler);
		this.choiceModFilter = true;
		init();
	}

	/**
	 * Options are "all" (empty value) plus each distinct namespace before the first ':' in the
	 * entry values, sorted; entries without ':' add none. With values "alpha:stone", "beta:gem"
	 * and "plain" the options are all, alpha and beta. Picking all clears the set, and picking a
	 * namespace toggles it.
	 */
	private void openChoiceModDropdown(Button anchor) {
		List<EditorInlineDropdown.Option> options = new ArrayList<>();
		options.add(new EditorInlineDropdown.Option("", tr("dochi.gui_maker.asset_picker.filter_all")));
		this.choiceEntries.stream()
			.map(entry -> entry.value().contains(":") ? entry.value().substring(0, entry.value().indexOf(':')) : "")
			.filter(value -> !value.isBlank()).distinct().sorted()
			.forEach(value -> options.add(new EditorInlineDropdown.Option(value, value)));
		EditorDropdownLayer.openChecks(this, this.font, anchor, options, value -> value.isBlank() ? this.choiceMods.isEmpty() : this.choiceMods.contains(value), editorWidth(), editorHeight(), renderScale(), value -> {
			this.choiceSearch = field("choiceSearch", this.choiceSearch);
			if (value.isBlank()) {
				this.choiceMods.clear();
			} else if (!this.choiceMods.add(value)) {
				this.choiceMods.remove(value);
			}
			completeChoiceRows.reset();
			init();
		});
	}

	/**
	 * The mod filter button is at most 300 wide, sized to its label plus 24, and sits 2 pixels
	 * above the extension row.
	 */
	private void buildChoiceWidgets() {
		EditorFlyoutUi.LoadLayout layout = choiceLayout();
		if (this.choiceModFilter) {
			String label = tr("dochi.gui_maker.asset_picker.filter_mod_title") + ": "
				+ (this.choiceMods.isEmpty() ? tr("dochi.gui_maker.asset_picker.filter_all") : String.join(", ", this.choiceMods));
			addChoice(layout.extensionX(), layout.extensionY() - 2, Math.min(300, this.font.width(label) + 24), label, this::openChoiceModDropdown);
		}
		addBox("choiceSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), this.choiceSearch, 128);
		addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("dochi.editor.select.cancel"), button -> {
			this.choiceSearch = field("choiceSearch", this.choiceSearch);
			closeChoice();
			init();
		});
	}

	/**
	 * Reads the search box each frame, so filtering is live. The visible cells of completeLoadRows
	 * become loadRows with the list's top and bottom as clip band, which the next click tests
	 * against.
	 */
	private void renderLoad(GuiGraphics graphics, int mouseX, int mouseY) {
		this.loadSearch = field("loadSearch", this.loadSearch);
		EditorFlyoutUi.LoadLayout layout = loadLayout();

		EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
		drawTextWithinWidth(graphics, tr("dochi.database_editor.load.title"), layout.titleX(), layout.titleY(), completeTextWidth(layout.titleX()), 0xFFA7FF70, false);
		drawTextWithinWidth(graphics, tr("dochi.database_editor.load.path") + " " + jsonKind(), layout.extensionX(), layout.extensionY() + 6, completeTextWidth(layout.extensionX()), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

		List<String> filtered = filteredEntries();
		completeLoadRows.entries(filtered.stream().map(value -> List.of(DochiGameEditorText.literal(value))).toList());
		completeLoadRows.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		completeLoadRows.draw(graphics, font, -1, mouseX, mouseY);
		loadRows.clear();
		for (LabelFlowLayout.Cell row : completeLoadRows.visibleRows()) loadRows.add(new LoadRow(row.x(), row.y(), row.width(), row.height(), filtered.get(row.index()), layout.listY(), layout.listY() + layout.listHeight()));

		if (filtered.isEmpty()) {
			drawTextWithinWidth(graphics, tr("dochi.database_editor.load.empty"), layout.listX() + 8, layout.listY() + 8, completeTextWidth(layout.listX() + 8), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		}
	}

	/**
	 * Rows are padded 24 on the left when any filtered entry has an item id, leaving room for the
	 * icon drawn at x + 4. The highlighted row is the last filtered entry whose value equals
	 * choiceCurrent, or none.
	 */
	private void renderChoice(GuiGraphics graphics, int mouseX, int mouseY) {
		this.choiceSearch = field("choiceSearch", this.choiceSearch);
		EditorFlyoutUi.LoadLayout layout = choiceLayout();

		EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
		drawTextWithinWidth(graphics, this.choiceTitle, layout.titleX(), layout.titleY(), layout.width() - 48, 0xFFA7FF70, false);
		if (!this.choiceModFilter && !this.choiceContext.isBlank()) drawTextWithinWidth(graphics, this.choiceContext, layout.extensionX(), layout.extensionY() + 6, Math.max(1, layout.width() - 48), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

		List<ChoiceEntry> filtered = filteredChoices();
		boolean icons = filtered.stream().anyMatch(entry -> !entry.itemId().isBlank());
		completeChoiceRows.padding(icons ? 24 : 0, 0);
		completeChoiceRows.entries(filtered.stream().map(value -> value.subtitle().isBlank()
			? List.of(DochiGameEditorText.literal(value.title()))
			: List.of(DochiGameEditorText.literal(value.title()), DochiGameEditorText.literal(value.subtitle()))).toList());
		completeChoiceRows.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		int selectedRow = -1;
		for (int i = 0; i < filtered.size(); i++) if (filtered.get(i).value().equals(choiceCurrent)) selectedRow = i;
		completeChoiceRows.draw(graphics, font, selectedRow, mouseX, mouseY);
		this.choiceRows.clear();

		int priorClipTop = layout.listY();
		int priorClipBottom = layout.listY() + layout.listHeight();
		// Icons are drawn under a scissor matching the list; flush sends buffered drawing out
		// before the scissor is removed, so icons of partly visible rows stay clipped.
		GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		try {
			for (LabelFlowLayout.Cell row : completeChoiceRows.visibleRows()) {
				ChoiceEntry entry = filtered.get(row.index());
				this.choiceRows.add(new ChoiceRow(row.x(), row.y(), row.width(), row.height(), entry, priorClipTop, priorClipBottom));
				if (!entry.itemId().isBlank()) {
					ItemStack stack = stackFromId(entry.itemId());
					if (!stack.isEmpty()) ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 4, row.y() + 5);
				}
			}
		} finally {
			graphics.flush();
			graphics.disableScissor();
		}

		if (filtered.isEmpty()) {
			drawTextWithinWidth(graphics, tr("dochi.database_editor.load.empty"), layout.listX() + 8, layout.listY() + 8, completeTextWidth(layout.listX() + 8), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		}
	}

	/**
	 * 36 when any entry, filtered or not, has an item id, otherwise 22.
	 */
	private int choiceRowHeight() {
		return this.choiceEntries.stream().anyMatch(entry -> entry != null && !entry.itemId().isBlank()) ? 36 : 20 + 2;
	}

	/**
	 * Case-insensitive substring match on the path; a blank query returns a copy of every entry.
	 */
	private List<String> filteredEntries() {
		String query = clean(this.loadSearch).toLowerCase(Locale.ROOT);
		if (query.isBlank()) {
			return List.copyOf(this.jsonEntries);
		}
		return this.jsonEntries.stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(query)).toList();
	}

	/**
	 * With the mod filter on and namespaces picked, entries without ':' still pass and others need
	 * their namespace in the set. Then value, title and subtitle joined by spaces must contain the
	 * lowercased search; an empty search matches everything.
	 */
	private List<ChoiceEntry> filteredChoices() {
		String query = clean(this.choiceSearch).toLowerCase(Locale.ROOT);
		return this.choiceEntries.stream()
			.filter(entry -> !this.choiceModFilter || this.choiceMods.isEmpty() || !entry.value().contains(":")
				|| this.choiceMods.contains(entry.value().substring(0, entry.value().indexOf(':'))))
			.filter(entry -> (entry.value() + " " + entry.title() + " " + entry.subtitle()).toLowerCase(Locale.ROOT).contains(query))
			.toList();
	}

	/**
	 * Plain entries use drawListRow; item entries get the icon centred vertically at x + 5 and
	 * text from x + 27.
	 */
	private void drawChoiceRow(GuiGraphics graphics, int x, int y, int width, int height, boolean selected, ChoiceEntry entry) {
		if (entry.itemId().isBlank()) {
			drawListRow(graphics, x, y, width, height, selected, entry.title(), entry.subtitle());
			return;
		}
		if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, selected, false)) {
			graphics.fill(x, y, x + width, y + height, selected ? 0xEE233758 : 0xCC20242C);
			graphics.renderOutline(x, y, width, height, selected ? 0xFF9DC5FF : 0xFF3A3F4A);
		}
		ItemStack stack = stackFromId(entry.itemId());
		if (!stack.isEmpty()) ItemRenderUtil.renderWithCount(graphics, this.font, stack, x + 5, y + (height - 16) / 2);
		int textX = x + 27;
		drawTextWithinWidth(graphics, entry.title(), textX, y + 5, Math.max(1, width - 34), selected ? 0xFFFFFFFF : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		if (!entry.subtitle().isBlank()) drawTextWithinWidth(graphics, entry.subtitle(), textX, y + 17, Math.max(1, width - 34), selected ? 0xFFA7FF70 : DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
	}

	/**
	 * An id that ResourceLocation.tryParse rejects, or any runtime error during lookup, gives
	 * ItemStack.EMPTY, which callers skip.
	 */
	private static ItemStack stackFromId(String itemId) {
		try {
			ResourceLocation key = ResourceLocation.tryParse(clean(itemId));
			Item item = key == null ? null : BuiltInRegistries.ITEM.get(key);
			return item == null ? ItemStack.EMPTY : new ItemStack(item);
		} catch (RuntimeException error) {
			return ItemStack.EMPTY;
		}
	}

	private EditorFlyoutUi.LoadLayout loadLayout() {
		return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
	}

	/**
	 * The choice flyout shares the load flyout's layout.
	 */
	private EditorFlyoutUi.LoadLayout choiceLayout() {
		return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
	}

	private EditorFlyoutUi.SaveAsLayout saveAsLayout() {
		return EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
	}

	/**
	 * Case-insensitive: "Sword.JSON" becomes "Sword".
	 */
	private static String stripJson(String value) {
		String clean = clean(value);
		return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
	}

	/**
	 * Clears entries, rows, handler and remote kind so later list replies no longer reach the
	 * closed choice.
	 */
	private void closeChoice() {
		choiceClosed();
		this.choiceOpen = false;
		this.choiceEntries.clear();
		this.choiceRows.clear();
		this.choiceHandler = null;
		this.choiceListKind = "";
		this.choiceListMapper = null;
	}

	/**
	 * Stores the fresh list in the shared cache for the next openJsonChoice, maps it with the
	 * mapper kept from openJsonChoice, and clamps choiceScroll to the new filtered count minus
	 * one, or 0 when empty.
	 */
	private void replaceRemoteChoices(List<String> paths) {
		ClientServerJsonListCache.update(this.choiceListKind, paths);
		this.choiceEntries.clear();
		this.choiceEntries.addAll(mapChoices(paths, this.choiceListMapper));
		this.choiceScroll = clamp(this.choiceScroll, 0, Math.max(0, filteredChoices().size() - 1));
	}

	/**
	 * Blank paths are skipped; without a mapper each trimmed path is its own value and title.
	 * Mapper results that are null or have a blank value are dropped.
	 */
	private static List<ChoiceEntry> mapChoices(List<String> paths, Function<String, ChoiceEntry> mapper) {
		List<ChoiceEntry> entries = new ArrayList<>();
		if (paths == null) return entries;
		for (String path : paths) {
			String clean = clean(path);
			if (clean.isBlank()) continue;
			ChoiceEntry entry = mapper == null ? new ChoiceEntry(clean, clean, "", "") : mapper.apply(clean);
			if (entry != null && !entry.value().isBlank()) entries.add(entry);
		}
		return entries;
	}

	/**
	 * Removes children one by one over a copy, because removeWidget changes the list being walked.
	 */
	@Override protected void clearWidgets() { for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child); }
	private void drawFieldBackdrops(GuiGraphics graphics) {
		drawFieldBackdrops(graphics, fieldStyles, multilineFieldStyles);
	}

	/**
	 * Backdrops use the recorded, possibly flow-moved rectangle rather than the widget bounds, so
	 * inset rich-text widgets still sit in a full-size field. The skin renderer is tried first; a
	 * false result falls back to a fill and outline that change with focus.
	 */
	private void drawFieldBackdrops(GuiGraphics graphics, List<FieldStyle> singleLine, List<MultilineFieldStyle> multiline) {
		for (FieldStyle field : singleLine) {
			boolean clip = completeModalPaint ? false : completeLabels.clip(graphics, field.box);
			try {
				boolean focused = field.box.isFocused();
				if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
					graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? 0xFF162538 : 0xFF141B25);
					graphics.renderOutline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF5A6573);
				}
			} finally {
				completeLabels.unclip(graphics, clip);
			}
		}
		for (MultilineFieldStyle field : multiline) {
			boolean clip = completeModalPaint ? false : completeLabels.clip(graphics, field.box);
			try {
				boolean focused = field.box.isFocused();
				if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
					graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? 0xFF162538 : 0xFF141B25);
					graphics.renderOutline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF5A6573);
				}
			} finally {
				completeLabels.unclip(graphics, clip);
			}
		}
	}

	private void drawRichTextFields(GuiGraphics graphics) {
		drawRichTextFields(graphics, fieldStyles, multilineFieldStyles, false);
	}

	/**
	 * In overlay mode text is read from the widget itself, because obscured widgets are no longer
	 * in boxes or multilineBoxes, and field(key) would find the flyout's widgets or nothing.
	 * Non-rich fields are skipped, with the clip still undone in finally.
	 */
	private void drawRichTextFields(GuiGraphics graphics, List<FieldStyle> singleLine, List<MultilineFieldStyle> multiline, boolean overlay) {
		for (FieldStyle field : singleLine) {
			boolean clip = completeModalPaint ? false : completeLabels.clip(graphics, field.box);
			try {
				if (!isRichTextField(field.key)) continue;
				String value = overlay ? lineValue(field.box) : field(field.key, "");
				EditorRichTextLineFieldRenderer.render(graphics, this.font, field.box, field.x, field.y, field.width, field.height, value, richTextStyles(field.key, value));
			} finally {
				completeLabels.unclip(graphics, clip);
			}
		}
		for (MultilineFieldStyle field : multiline) {
			boolean clip = completeModalPaint ? false : completeLabels.clip(graphics, field.box);
			try {
				if (!isRichTextField(field.key)) continue;
				String value = overlay ? multilineValue(field.box) : field(field.key, "");
				EditorRichTextFieldRenderer.renderText(graphics, this.font, field.box, value, richTextStyles(field.key, value));
				EditorMultilineScrollbar.draw(graphics, field.box);
			} finally {
				completeLabels.unclip(graphics, clip);
			}
		}
	}

	private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
		drawStyledButtons(graphics, mouseX, mouseY, styledButtons);
	}

	/**
	 * Role: switches are SWITCH, otherwise the formStyles role, otherwise ACTION. The selected
	 * look comes from the style when present, else the StyledButton's active flag; the widget's
	 * enabled state and hover are passed separately.
	 */
	private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
		for (StyledButton button : buttons) {
			boolean clip = completeModalPaint ? false : completeLabels.clip(graphics, button.button);
			try {
			boolean hover = inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
			EditorFormStyle.State style = this.formStyles.get(button);
			EditorFormStyle.draw(graphics, this.font, button.x, button.y, button.width, button.height, button.label,
				button.switchStyle ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role(),
				style == null ? button.active : style.selected(), button.button.active, hover);
			} finally {
				completeLabels.unclip(graphics, clip);
			}
		}
	}

	/**
	 * Paints the captured main form as it looked when the flyout opened; nothing happens unless a
	 * capture was taken.
	 */
	private void renderObscuredControls(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (!obscuredControlsCaptured) {
			return;
		}
		drawFieldBackdrops(graphics, obscuredFieldStyles, obscuredMultilineFieldStyles);
		for (FieldStyle field : obscuredFieldStyles) {
			field.box.render(graphics, mouseX, mouseY, partialTick);
		}
		for (MultilineFieldStyle field : obscuredMultilineFieldStyles) {
			field.box.render(graphics, mouseX, mouseY, partialTick);
		}
		drawRichTextFields(graphics, obscuredFieldStyles, obscuredMultilineFieldStyles, true);
		drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
	}

	private static String lineValue(EditBox box) {
		return box == null ? "" : box.getValue();
	}

	private static String multilineValue(MultiLineEditBox box) {
		return box == null ? "" : box.getValue();
	}

	private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
		return listener != null && listener.mouseClicked(mouseX, mouseY, button);
	}

	private static boolean invokeMouseScrolled(GuiEventListener listener, double mouseX, double mouseY, double delta) {
		return listener != null && listener.mouseScrolled(mouseX, mouseY, 0.0, delta);
	}

	private static boolean invokeMouseDragged(
		GuiEventListener listener,
		double mouseX,
		double mouseY,
		int button,
		double deltaX,
		double deltaY
	) {
		return listener != null && listener.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
		return listener != null && listener.mouseReleased(mouseX, mouseY, button);
	}

	/**
	 * Sets the screen's focus and each child's own flag, so at most the chosen child shows focus;
	 * null clears them all.
	 */
	private void invokeFocus(GuiEventListener focusedListener) {
		setFocused(focusedListener);
		for (GuiEventListener child : children()) {
			setWidgetFocused(child, child == focusedListener);
		}
	}

	/**
	 * Rich widgets do not paint their own text, so the caret is placed with the renderer that
	 * draws it, and the widget becomes the drag target that mouseDragged extends and mouseReleased
	 * ends.
	 */
	private void beginRichSelection(GuiEventListener listener, double mouseX, double mouseY) {
		if (listener instanceof EditBox box) {
			String key = lineKey(box);
			if (isRichTextField(key)) {
				String value = field(key, "");
				EditorRichTextLineFieldRenderer.placeCursorAt(box, this.font, value, richTextStyles(key, value), mouseX);
				this.draggingRichLine = box;
			}
			return;
		}
		if (listener instanceof MultiLineEditBox box) {
			String key = multilineKey(box);
			if (isRichTextField(key)) {
				String value = field(key, "");
				EditorRichTextFieldRenderer.placeCursorAt(box, this.font, value, richTextStyles(key, value), mouseX, mouseY);
				this.draggingRichMultiline = box;
			}
		}
	}

	/**
	 * Identity search through the registered boxes; an unregistered widget gives an empty key.
	 */
	private String lineKey(EditBox box) {
		for (Map.Entry<String, EditBox> entry : this.boxes.entrySet()) {
			if (entry.getValue() == box) {
				return entry.getKey();
			}
		}
		return "";
	}

	private String multilineKey(MultiLineEditBox box) {
		for (Map.Entry<String, MultiLineEditBox> entry : this.multilineBoxes.entrySet()) {
			if (entry.getValue() == box) {
				return entry.getKey();
			}
		}
		return "";
	}

	private static void setWidgetFocused(GuiEventListener listener, boolean focused) {
		if (listener != null) {
			listener.setFocused(focused);
		}
	}

	/**
	 * Identity comparison with the screen's focused listener.
	 */
	private boolean isFocusedWidget(GuiEventListener listener) {
		return getFocused() == listener;
	}

	private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
		return listener != null && listener.charTyped(codePoint, modifiers);
	}

	private double toEditorMouse(double coordinate) {
		return coordinate / renderScale();
	}

	/**
	 * Recomputed on every call from the current window size and GUI scale.
	 */
	private double renderScale() {
		return EditorViewport.scale(this.width, this.height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
	}

	/**
	 * Half-open rectangle: with x 10 and width 20, 10 is inside and 30 is not.
	 */
	protected static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) { return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height; }
	/**
	 * When min exceeds max the result is min.
	 */
	protected static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
	protected static String clean(String value) { return value == null ? "" : value.trim(); }

	/**
	 * Mutable rectangle, label and style flags of a styled button; prepareCompleteLabels
	 * overwrites the rectangle when the flow moves the button, and painting and
	 * sourceControlContains read it from here.
	 */
	private static final class StyledButton {
		Button button;
		int x;
		int y;
		int width;
		int height;
		String label;
		boolean active;
		boolean switchStyle;
		private StyledButton(Button button, int x, int y, int width, int height, String label, boolean active, boolean switchStyle) { this.button=button; this.x=x; this.y=y; this.width=width; this.height=height; this.label=label; this.active=active; this.switchStyle=switchStyle; }
		Button button() { return button; }
		int x() { return x; }
		int y() { return y; }
		int width() { return width; }
		int height() { return height; }
		String label() { return label; }
		boolean active() { return active; }
		boolean switchStyle() { return switchStyle; }
	}

	/**
	 * Mutable backdrop rectangle of a single-line field, updated when the flow moves it; for rich
	 * fields the widget sits inset inside it.
	 */
	private static final class FieldStyle {
		String key;
		EditBox box;
		int x;
		int y;
		int width;
		int height;
		private FieldStyle(String key, EditBox box, int x, int y, int width, int height) { this.key=key; this.box=box; this.x=x; this.y=y; this.width=width; this.height=height; }
		String key() { return key; }
		EditBox box() { return box; }
		int x() { return x; }
		int y() { return y; }
		int width() { return width; }
		int height() { return height; }
	}

	/**
	 * Mutable rectangle of a multiline field, updated when the flow moves it; hit tests for wheel
	 * scrolling read it.
	 */
	private static final class MultilineFieldStyle {
		String key;
		MultiLineEditBox box;
		int x;
		int y;
		int width;
		int height;
		private MultilineFieldStyle(String key, MultiLineEditBox box, int x, int y, int width, int height) { this.key=key; this.box=box; this.x=x; this.y=y; this.width=width; this.height=height; }
		String key() { return key; }
		MultiLineEditBox box() { return box; }
		int x() { return x; }
		int y() { return y; }
		int width() { return width; }
		int height() { return height; }
	}

	/**
	 * MultiLineEditBox whose background paint is suppressed, leaving the backdrop to the screen;
	 * getRectangle reports the widget's current position and size.
	 */
	private static final class SkinnedMultiLineEditBox extends MultiLineEditBox {
		private final int screenX;
		private final int screenY;
		private final int screenWidth;
		private final int screenHeight;

		private SkinnedMultiLineEditBox(Font font, int x, int y, int width, int height, Component message, Component placeholder) {
			super(font, x, y, width, height, message, placeholder);
			this.screenX = x;
			this.screenY = y;
			this.screenWidth = width;
			this.screenHeight = height;
		}

		public ScreenRectangle getRectangle() {
			return new ScreenRectangle(getX(), getY(), this.getWidth(), this.getHeight());
		}

		protected void renderBackground(GuiGraphics graphics) {
			// The backdrop is painted by the screen.
		}
	}

	/**
	 * Edit box that keeps input, caret and selection handling but paints nothing itself;
	 * drawRichTextFields draws its styled text.
	 */
	private static final class RichTextEditBox extends EditBox {
		private final int screenX;
		private final int screenY;
		private final int screenWidth;
		private final int screenHeight;

		private RichTextEditBox(Font font, int x, int y, int width, int height, Component message) {
			super(font, x, y, width, height, message);
			this.screenX = x;
			this.screenY = y;
			this.screenWidth = width;
			this.screenHeight = height;
		}

		public ScreenRectangle getRectangle() {
			return new ScreenRectangle(getX(), getY(), this.getWidth(), this.getHeight());
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			// The styled text is painted by the screen.
		}
	}

	/**
	 * Multiline field that leaves text painting to the screen and draws only the shared scrollbar
	 * as its decoration.
	 */
	private static final class RichTextMultiLineEditBox extends EditorMultilineField {
		private final int screenX;
		private final int screenY;
		private final int screenWidth;
		private final int screenHeight;

		private RichTextMultiLineEditBox(Font font, int x, int y, int width, int height, Component message, Component placeholder) {
			super(font, x, y, width, height, message, placeholder);
			this.screenX = x;
			this.screenY = y;
			this.screenWidth = width;
			this.screenHeight = height;
		}

		@Override
		protected void renderFieldContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		}

		@Override
		public ScreenRectangle getRectangle() {
			return new ScreenRectangle(getX(), getY(), this.getWidth(), this.getHeight());
		}

		protected void renderBackground(GuiGraphics graphics) {
			// The backdrop is painted by the screen.
		}

		@Override
		protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			// The styled text is painted by the screen.
		}

		protected void renderDecorations(GuiGraphics graphics) {
			renderRichTextScrollBar(graphics);
		}

		private void renderRichTextScrollBar(GuiGraphics graphics) {
			EditorMultilineScrollbar.draw(graphics, this);
		}
	}

	/**
	 * Hit area of one visible load row; contains also requires y inside the list's clip band, so
	 * the part of a row past the list edge is not clickable. With a band 100–300 and a row at y
	 * 290 that is 22 high, y 305 is rejected though the row reaches 312. The five-argument
	 * constructor uses an unbounded band.
	 */
	private static final class LoadRow {
		int x;
		int y;
		int width;
		int height;
		String path;
		int clipTop;
		int clipBottom;
		private LoadRow(int x, int y, int width, int height, String path, int clipTop, int clipBottom) { this.x=x; this.y=y; this.width=width; this.height=height; this.path=path; this.clipTop=clipTop; this.clipBottom=clipBottom; }
		int x() { return x; }
		int y() { return y; }
		int width() { return width; }
		int height() { return height; }
		String path() { return path; }
		int clipTop() { return clipTop; }
		int clipBottom() { return clipBottom; }
		LoadRow(int x, int y, int width, int height, String path) {
			this(x, y, width, height, path, Integer.MIN_VALUE, Integer.MAX_VALUE);
		}
		boolean contains(double mouseX, double mouseY) { return mouseY >= this.clipTop && mouseY < this.clipBottom && inside(mouseX, mouseY, this.x, this.y, this.width, this.height); }
	}

	/**
	 * value is what the handler receives and what filters match; title and subtitle are shown; a
	 * non-blank itemId adds an item icon.
	 */
	protected record ChoiceEntry(String value, String title, String subtitle, String itemId) {
	}

	/**
	 * Hit area of one visible choice row, with the same clip band rule as LoadRow.
	 */
	private static final class ChoiceRow {
		int x;
		int y;
		int width;
		int height;
		ChoiceEntry entry;
		int clipTop;
		int clipBottom;
		private ChoiceRow(int x, int y, int width, int height, ChoiceEntry entry, int clipTop, int clipBottom) { this.x=x; this.y=y; this.width=width; this.height=height; this.entry=entry; this.clipTop=clipTop; this.clipBottom=clipBottom; }
		int x() { return x; }
		int y() { return y; }
		int width() { return width; }
		int height() { return height; }
		ChoiceEntry entry() { return entry; }
		int clipTop() { return clipTop; }
		int clipBottom() { return clipBottom; }
		ChoiceRow(int x, int y, int width, int height, ChoiceEntry entry) {
			this(x, y, width, height, entry, Integer.MIN_VALUE, Integer.MAX_VALUE);
		}
		boolean contains(double mouseX, double mouseY) { return mouseY >= this.clipTop && mouseY < this.clipBottom && inside(mouseX, mouseY, this.x, this.y, this.width, this.height); }
	}

	/**
	 * The width is raised to the label width plus 22, capped at 96 for that raise: a 40-pixel
	 * label with width 50 gives 62. The style is attached to the last StyledButton, which
	 * addButton has just appended.
	 */
	protected final Button addChoice(int x, int y, int width, String label, Button.OnPress onPress) {
		Button button = addButton(x, y, Math.max(width, Math.min(96, font.width(label) + 22)), label, onPress);
		formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
		return button;
	}

	/**
	 * The active flag becomes the page button's selected look.
	 */
	protected final Button addPage(int x, int y, int width, String label, boolean active, Button.OnPress onPress) {
		Button button = addButton(x, y, width, label, onPress);
		formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, active));
		return button;
	}

	/**
	 * The box is drawn from the blank label at a requested width of 24, while the widget's message
	 * is set to the select-all text.
	 */
	protected final Button addSelectionCheckbox(int x, int y, boolean selected, Button.OnPress onPress) {
		Button button = addButton(x, y, 24, "", onPress);
		button.setMessage(DochiGameEditorText.translatable("dochi_rpg_maker.editor.dialogue.select_all"));
		formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, selected));
		return button;
	}

	/**
	 * Same as addButton, drawn in the QUIET role.
	 */
	protected final Button addQuiet(int x, int y, int width, String label, Button.OnPress onPress) {
		Button button = addButton(x, y, width, label, onPress);
		formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.QUIET, false));
		return button;
	}

	/**
	 * Without an anchor this falls back to the choice flyout; otherwise an inline dropdown opens
	 * at the last pressed button, and a pick runs the handler and then rebuilds.
	 */
	protected final void openDropdownChoice(String title, String context, String current, List<ChoiceEntry> entries, Consumer<String> handler) {
		if (choiceAnchor == null) { openChoice(title, context, current, entries, handler); return; }
		List<EditorInlineDropdown.Option> options = entries.stream().map(entry -> new EditorInlineDropdown.Option(entry.value(), entry.title())).toList();
		EditorDropdownLayer.open(this, font, choiceAnchor, options, current, editorWidth(), editorHeight(), renderScale(), value -> { handler.accept(value); init(); });
	}

	/**
	 * Closes this screen's dropdown before the screen is removed.
	 */
	@Override public void removed() { EditorDropdownLayer.close(this); super.removed(); }
}
