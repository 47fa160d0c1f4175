/*
 * Client-side admin screen that shows a JSON snapshot of one target player in four side-by-side
 * panels: players, sections, the entries of the chosen section, and an edit-tool panel. It sends
 * edits back as batches with one key per request. The constructor and applyResponse replace the
 * snapshot. method_25426 rebuilds every widget from the screen's fields. Each frame, renderScreen
 * first advances the running batch, then draws the panels and records the row rectangles that the
 * click handler hit-tests on the next click. Checked entries are kept per target and section,
 * criteria choices per target and entry, and row lists are cached until their source array, query,
 * section or language changes. Server replies are matched against the target, section, in-flight
 * key and snapshot revision before a batch step counts as done.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.class_1074;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_4587;
import net.minecraft.class_7529;
import net.minecraft.class_7923;

/**
 * Client-only screen. Every visible control is recreated from the fields below by method_25426
 * instead of being updated in place, so any state change that must show is followed by a rebuild.
 */
@Environment(EnvType.CLIENT)
final class DrmAdminScreen extends DochiEditorScreen {
	/**
	 * Built-in sections in display order. The third value names a module flag that moduleAvailable
	 * looks up in the snapshot's "modules" object, and a blank value means the tab is always
	 * usable. tabs() appends addon sections after these, and selectedTab falls back to the first
	 * entry when the current id is unknown.
	 */
	private static final List<Tab> TABS = List.of(
			new Tab("overview", "screen.dochi.admin.tab.overview", ""),
			new Tab("tags", "screen.dochi.admin.tab.tags", ""),
			new Tab("factions", "screen.dochi.admin.tab.factions", "customnpcs"),
			new Tab("advancements", "screen.dochi.admin.tab.advancements", ""),
			new Tab("ftb_quests", "screen.dochi.admin.tab.ftb_quests", "ftbquests"),
			new Tab("drm_quests", "screen.dochi.admin.tab.drm_quests", ""),
			new Tab("trainer_battles", "screen.dochi.admin.tab.trainer_battles", "trainer_battles"),
			new Tab("stored_data", "screen.dochi.admin.tab.stored_data", "customnpcs"),
			new Tab("pending", "screen.dochi.admin.tab.pending", ""),
			new Tab("currency", "screen.dochi.admin.tab.currency", ""));
	/**
	 * Formats epoch milliseconds in the machine's default zone. Callers use it only for values
	 * above zero and show an "unknown" label or "-" otherwise.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
			.withZone(ZoneId.systemDefault());
	/**
	 * Largest text length handed to the multiline stored-value box through method_44402: 256 *
	 * 1024 = 262144. Only the "string" stored type creates that box.
	 */
	private static final int STORED_VALUE_LIMIT = 256 * 1024;
	/**
	 * Matches three kinds of & or § colour codes, case-insensitively: the x form followed by six
	 * prefixed hex digits, the # form with six hex digits, and a single code character in 0-9, a-f
	 * or k-r. For example, "&aHello" and "§lBold" both lose their prefixes. stripLegacyFormatting
	 * is its only user.
	 */
	private static final Pattern LEGACY_FORMATTING = Pattern
			.compile("(?i)(?:&|§)x(?:(?:&|§)[0-9a-f]){6}|(?:&|§)#[0-9a-f]{6}|(?:&|§)[0-9a-fk-or]");
	/**
	 * Root of all displayed data. It is never null, because parse returns an empty object for bad
	 * input. A new value replaces it only when the payload carries both "target" and "revision".
	 * applyBatchResponse also bumps its "revision" in place.
	 */
	private JsonObject snapshot;
	/**
	 * Id of the active tab. It is part of the key for checked entries, so switching sections shows
	 * a separate set of checks.
	 */
	private String section = "overview";
	/**
	 * Fetches and draws trainer details. renderTrainerTool feeds it the selected row, and
	 * applyResponse routes "trainer_detail" replies to it.
	 */
	private final DrmAdminTrainerPreview trainerPreview = new DrmAdminTrainerPreview();
	private final DrmAdminTrainerFilters trainerFilters = new DrmAdminTrainerFilters();
	/**
	 * Filter buttons by group name, kept so a check dropdown can be reopened on the new button
	 * after a rebuild. method_37067 clears it together with the other widget references.
	 */
	private final Map<String, class_4185> trainerFilterButtons = new HashMap<>();
	/**
	 * Id of the highlighted entry, or empty when none. It is not a checked entry, and mutations
	 * act on the checked set except where requestMutation says otherwise.
	 */
	private String selectedEntryId = "";
	/**
	 * Status line text. A leading "!" marks failure: it is stripped before drawing and switches
	 * the text colour.
	 */
	private String status = "";
	private class_342 playerSearchBox;
	private class_342 entrySearchBox;
	private class_342 keyBox;
	private class_342 valueBox;
	private class_342 storedKeyBox;
	private class_342 storedValueBox;
	private class_7529 storedTextBox;
	private String playerSearch = "";
	private String entrySearch = "";
	/**
	 * Reset to zero whenever a search changes, together with the list's own reset.
	 */
	private int playerScroll;
	private int entryScroll;
	/**
	 * Hit rectangles for the visible rows, refilled on every render and read by
	 * handleMouseClicked. Clicks therefore use the geometry of the last drawn frame.
	 */
	private final List<HitRow> playerRows = new ArrayList<>();
	private final List<HitRow> entryRows = new ArrayList<>();
	private final List<HitRow> tabRows = new ArrayList<>();
	/**
	 * Paint records that run alongside the registered buttons and boxes. They are cleared on each
	 * rebuild, and their coordinates are overwritten by owner-flow callbacks when a control is
	 * laid out by the flow.
	 */
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	/**
	 * While set, method_25426 builds only the confirm and cancel buttons, and renderScreen draws
	 * the confirmation flyout over the panels.
	 */
	private PendingAction confirmation;
	/**
	 * Draft for the stored-data editor flyout. While set, it takes the place of the normal tool
	 * widgets in the same way as confirmation.
	 */
	private StoredEditor storedEditor;
	/**
	 * Ensures DrmAdminNetwork.close is sent at most once even if method_25419 runs again.
	 */
	private boolean closeSent;
	private final EditorOwnerTextFlow ownerFlow = new EditorOwnerTextFlow();
	private final EditorLabelList playerList = new EditorLabelList();
	private final EditorLabelList categoryList = new EditorLabelList().centered(true).editorEntries(true);
	private final EditorLabelList entryList = new EditorLabelList();
	private final LabelViewportGroup summaryDocuments = new LabelViewportGroup();
	/**
	 * True for a frame in which a flyout covers the panels. Panel text is then drawn straight
	 * through EditorLabelUi instead of being registered with ownerFlow, so only the flyout's
	 * contents take part in owner-flow hit testing.
	 */
	private boolean backgroundPass;
	/**
	 * Set while a flyout draws its own text. drawAdminText then measures width against the
	 * flyout's edge instead of the panel the text starts in.
	 */
	private boolean modalPass;
	/**
	 * Checked entry ids, keyed by the target UUID (which is "null" when the target is unreadable),
	 * a colon and the section. LinkedHashSet keeps click order, and requestMutation copies that
	 * order into the batch.
	 */
	private final Map<String, Set<String>> checkedTargets = new HashMap<>();
	private final DrmAdminBatch batch = new DrmAdminBatch();
	private class_4185 selectAllButton;
	private int titleX;
	/**
	 * Set when a batch finishes or a step's result cannot be trusted. It blocks sendMutation and
	 * disables the tool buttons until a successful snapshot arrives.
	 */
	private boolean awaitingRefresh;
	/**
	 * Target, section and revision captured for the running batch. pumpBatch stops the batch if
	 * the target or section on screen no longer match, and applyBatchResponse ignores replies that
	 * carry a different previous revision.
	 */
	private UUID batchTarget;
	private String batchSection = "";
	private long batchRevision;
	/**
	 * System.nanoTime deadline for the follow-up snapshot request, where 0 means none is
	 * scheduled.
	 */
	private long batchRefreshAt;
	/**
	 * Filtered row caches, reused while matchesRows holds and dropped on every rebuild or new
	 * snapshot.
	 */
	private CachedRows cachedPlayers;
	private CachedRows cachedEntries;
	/**
	 * Bumped whenever checks change. updateSelectAll compares it with paintedCheckRevision, which
	 * starts at -1 so the first paint always computes a label.
	 */
	private long checkRevision;
	private long paintedCheckRevision = -1L;
	private CachedRows paintedRows;
	private boolean paintedBatchActive;
	private String paintedCheckLabel = "";
	private boolean paintedAllChecked;
	/**
	 * Section labels cached per language object, since they go through tr and so depend on the
	 * active language.
	 */
	private List<List<class_2561>> cachedCategoryLabels;
	private Object cachedCategoryLanguage;
	/**
	 * Chosen advancement criteria, keyed by the target UUID and the selected entry id, so each
	 * advancement keeps its own choice.
	 */
	private final Map<String, Set<String>> checkedCriteria = new HashMap<>();

	/**
	 * Parses the initial payload and selects the first entry of the starting section if it has
	 * one.
	 */
	DrmAdminScreen(String payload) {
		super(DochiGameEditorText.translatable("screen.dochi.admin.title"));
		snapshot = parse(payload);
		ensureEntrySelection();
	}

	/**
	 * Handles every server reply. "trainer_detail" and "batch_result" go to their own handlers.
	 * Any other kind may carry a full snapshot and may also settle the in-flight step of a running
	 * batch, then the screen is rebuilt.
	 */
	void applyResponse(String kind, boolean success, String code, String payload) {
		if ("trainer_detail".equals(kind)) {
			trainerPreview.receive(success, payload);
			return;
		}
		if ("batch_result".equals(kind)) {
			applyBatchResponse(success, code, payload);
			return;
		}
		// Captures the typed key and value before the rebuild at the end, so method_25426 can put
		// them back over the defaults taken from the selected entry.
		rememberNavigationFields();
		UUID previousTarget = targetId();
		boolean receivedSnapshot = false;
		if (payload != null && !payload.isBlank()) {
			JsonObject parsed = parse(payload);
			// Only a payload with both "target" and "revision" replaces the snapshot. An error
			// reply with some other JSON body leaves the current data on screen.
			if (parsed.has("target") && parsed.has("revision")) {
				receivedSnapshot = true;
				snapshot = parsed;
				cachedPlayers = null;
				cachedEntries = null;
				ensureEntrySelection();
			}
		}
		// Drops checks for ids that the (possibly new) section data no longer contains.
		pruneChecks();
		// Only a successful snapshot that really carried data ends the wait that blocks new
		// mutations.
		if ("snapshot".equals(kind) && success && receivedSnapshot) {
			awaitingRefresh = false;
			batchRefreshAt = 0L;
		}
		status = responseText(success, code);
		// A "result" reply during a batch counts as success for the in-flight key only when it
		// succeeded, its code is not "applied_snapshot_error", the target did not change and
		// equals the batch's target, and it carried a snapshot. A success that fails these tests
		// still sets awaitingRefresh, so nothing else is sent until fresh data arrives.
		if (batch.waiting() && "result".equals(kind)) {
			boolean accepted = success && !"applied_snapshot_error".equals(code)
					&& Objects.equals(previousTarget, targetId())
					&& Objects.equals(batchTarget, targetId()) && receivedSnapshot;
			if (success && !accepted) {
				awaitingRefresh = true;
			}
			if (accepted) {
				checked().remove(batch.inFlight());
			}
			// The "queued" code is passed on separately, so DrmAdminBatch can count queued steps,
			// which progressLabel shows.
			batch.acknowledge(accepted, "queued".equals(code), System.nanoTime());
			checkRevision++;
			if (!batch.active()) {
				scheduleBatchRefresh();
			}
			// Builds the batch progress text, then " · ", then the reply text. responseText
			// already prefixes failures with "!", so replaceFirst removes that copy and the single
			// leading "!" depends only on acceptance.
			status = (accepted ? "" : "!") + batchProgress() + " · "
					+ responseText(success, code).replaceFirst("^!", "");
		}
		// Any reply closes an open confirmation dialog.
		confirmation = null;
		this.method_25426();
	}

	/**
	 * Rebuilds every control from the current fields. It runs after nearly every state change, so
	 * it must not depend on the widgets it is about to discard.
	 */
	@Override
	protected void method_25426() {
		// Clears the row and label caches and bumps checkRevision, so labels, the select-all text
		// and its checked state are recomputed on the next paint.
		cachedPlayers = null;
		cachedEntries = null;
		cachedCategoryLabels = null;
		paintedRows = null;
		checkRevision++;
		// The dropdown is anchored to a button that is about to be discarded, so it is closed
		// first.
		EditorDropdownLayer.close(this);
		pruneChecks();
		// The method_37067 override also nulls every stored widget reference, so stale boxes are
		// never read after the rebuild.
		this.method_37067();
		this.styledButtons.clear();
		this.fieldStyles.clear();
		this.playerRows.clear();
		this.entryRows.clear();
		this.tabRows.clear();
		// Ends any drag in progress in the three lists, because their hit geometry is rebuilt from
		// scratch.
		this.playerList.mouseReleased(0);
		this.categoryList.mouseReleased(0);
		this.entryList.mouseReleased(0);
		// Sets up the owner-flow form and its regions before any control is added, since addButton
		// and addBox register with the flow during creation.
		this.beginOwnerForm();
		// The confirmation flyout is 320 wide and centred, so x is the centre minus 160. Cancel is
		// right-aligned at x + 302 and confirm sits 8 to its left. For example, with an editor
		// width of 960, x is 320, and a 60-wide cancel button starts at 562.
		if (this.confirmation != null) {
			int x = this.editorWidth() / 2 - 160;
			int y = this.editorHeight() / 2 + 76;
			String cancel = tr("screen.dochi.admin.cancel");
			String confirm = tr("screen.dochi.admin.confirm");
			int cancelX = x + 302 - this.buttonWidth(cancel);
			this.addButton(cancelX - 8 - this.buttonWidth(confirm), y, this.buttonWidth(confirm), confirm, button -> this.confirmMutation());
			this.addButton(cancelX, y, this.buttonWidth(cancel), cancel, button -> {
				this.confirmation = null;
				this.method_25426();
			});
			return;
		}
		if (this.storedEditor != null) {
			this.buildStoredEditorWidgets();
			return;
		}
		// From here on the normal form is built: the top bar, the search boxes, then the tools of
		// the current section.
		EditorNavigationButtons.add(this, this::addButton, this::rememberNavigationFields);
		String refreshLabel = tr("screen.dochi.admin.refresh");
		String closeLabel = tr("screen.dochi.admin.close");
		// Close follows refresh with an 8 gap. titleX then puts the title 16 past the close
		// button.
		int closeX = 68 + this.buttonWidth(refreshLabel) + 8;
		this.addButton(68, 16, this.buttonWidth(refreshLabel), refreshLabel, button -> this.refresh());
		this.addButton(closeX, 16, this.buttonWidth(closeLabel), closeLabel, button -> this.method_25419());
		this.titleX = closeX + this.buttonWidth(closeLabel) + 16;
		AdminLayout layout = this.panelLayout();
		this.playerSearchBox = this.addBox(layout.players().x() + 6, this.searchY(layout.players(), "screen.dochi.admin.players"), layout.players().width() - 12, this.playerSearch, 64,
				value -> {
					this.playerSearch = value;
					this.playerScroll = 0;
					this.playerList.reset();
				});
		// The overview section has no entry list, so it gets no entry search box and no select-all
		// control.
		if (!"overview".equals(this.section)) {
			this.entrySearchBox = this.addBox(layout.entries().x() + 6, this.searchY(layout.entries(), "screen.dochi.admin.data_list"), layout.entries().width() - 12, this.entrySearch, 96,
					value -> {
						this.entrySearch = value;
						this.entryScroll = 0;
						this.entryList.reset();
					});
			if ("trainer_battles".equals(this.section)) {
				this.buildTrainerFilters(layout.entries());
			}
			// Created with an empty label, because updateSelectAll fills in the label and checked
			// state during rendering.
			this.selectAllButton = this.addButton(layout.entries().x() + 8, this.selectAllY(layout.entries()),
					layout.entries().width() - 20, "", button -> this.toggleAll());
			// The button just added is the last paint record, so its role can be set without
			// searching.
			this.styledButtons.get(this.styledButtons.size() - 1).role = EditorFormStyle.Role.CHECKBOX;
		}
		// Remembers where the tool buttons start, so only they are disabled while a refresh is
		// awaited. Navigation, refresh and close stay usable.
		int toolStart = this.styledButtons.size();
		this.buildToolWidgets(layout.tools());
		if (this.awaitingRefresh) {
			for (int i = toolStart; i < this.styledButtons.size(); i++) this.styledButtons.get(i).button.field_22763 = false;
		}
		// Restores what the user typed, captured by rememberNavigationFields, over the values
		// buildToolWidgets took from the selected entry. The flag is cleared so this happens once
		// per capture.
		if (this.navigationFieldsPending) {
			setBoxValue(this.keyBox, this.navigationKey);
			setBoxValue(this.valueBox, this.navigationValue);
			this.navigationFieldsPending = false;
		}
		// During a batch, only the button whose method_46427 and method_46426 equal 16 and closeX
		// (the values the close button was placed at) keeps field_22763 set. Refresh shares y 16
		// but sits at x 68, so it is disabled too. Every text field gets method_1888(false).
		if (this.batch.active()) {
			for (StyledButton paint : this.styledButtons) {
				paint.button.field_22763 = paint.button.method_46427() == 16
						&& paint.button.method_46426() == closeX;
			}
			for (FieldStyle field : this.fieldStyles) field.box.method_1888(false);
		}
	}

	/**
	 * Maps screen coordinates into the fixed editor space by dividing by renderScale. It skips the
	 * pose push and scale when the scale is within 0.01 of 1.
	 */
	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		double scale = this.renderScale();
		int editorMouseX = (int) Math.round(mouseX / scale);
		int editorMouseY = (int) Math.round(mouseY / scale);
		if (Math.abs(scale - 1.0D) < 0.01D) {
			this.renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
			return;
		}
		class_4587 poses = graphics.method_51448();
		poses.method_22903();
		poses.method_22905((float) scale, (float) scale, 1.0F);
		this.renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
		poses.method_22909();
	}

	/**
	 * Per-frame draw. pumpBatch runs first so timeouts, sends and scheduled refreshes take effect
	 * before anything is drawn. The dropdown layer is drawn last so it sits above everything else.
	 */
	private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		int width = this.editorWidth();
		int height = this.editorHeight();
		AdminLayout layout = this.panelLayout();
		this.pumpBatch();
		this.ownerFlow.beginFrame();
		this.summaryDocuments.beginFrame();
		// Any open flyout turns the panel drawing into a background pass. The flyout renderer
		// later resets both flags and restarts the owner-flow frame for its own contents.
		this.backgroundPass = this.confirmation != null || this.storedEditor != null;
		this.modalPass = false;
		graphics.method_25294(0, 0, width, height, -300869600);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, width - 24, height - 62, -1256250840, -12959926);
		EditorTopbarLayout.drawDivider(graphics, width);
		this.drawAdminText(graphics, "admin-label-" + 0, tr("screen.dochi.admin.title"), this.titleX, 22, -5767312, false);
		this.renderPlayerPanel(graphics, mouseX, mouseY, layout.players());
		this.renderCategoryPanel(graphics, mouseX, mouseY, layout.categories());
		this.renderDataPanel(graphics, mouseX, mouseY, layout.entries());
		this.renderToolPanel(graphics, layout.tools());
		this.drawVerticalSeparators(graphics, layout);
		if (this.confirmation == null && this.storedEditor == null) {
			this.renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
			this.drawStyledButtons(graphics, mouseX, mouseY);
		} else if (this.storedEditor != null) {
			this.renderStoredEditorFlyout(graphics, mouseX, mouseY, partialTick);
		} else {
			this.renderConfirmationFlyout(graphics, mouseX, mouseY, partialTick);
		}
		this.renderBatchProgress(graphics);
		// The status sits above the bottom edge by statusHeight, which grows with wrapped text.
		// panelLayout shrinks the panels by the same extra height.
		if (!this.status.isBlank()) {
			EditorLabelUi.draw(
					graphics,
					this.field_22793,
					DochiGameEditorText.literal(this.status.startsWith("!") ? this.status.substring(1) : this.status),
					24,
					height - 12 - this.statusHeight(),
					Math.max(1, width - 48),
					this.status.startsWith("!") ? -29813 : -5767312,
					false);
		}
		EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
	}

	/**
	 * Draws the filtered player list and highlights the row whose id equals the snapshot target's
	 * uuid, or none when the target is not in the filtered list.
	 */
	private void renderPlayerPanel(class_332 graphics, int mouseX, int mouseY, Panel panel) {
		this.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		this.header(graphics, panel, "screen.dochi.admin.players", true);
		CachedRows view = this.playerRowsForView();
		List<JsonObject> players = view.entries();
		int selected = view.index().getOrDefault(string(object(this.snapshot, "target"), "uuid", ""), -1);
		this.playerList.entriesSnapshot(view.labels());
		int y = this.searchY(panel, "screen.dochi.admin.players") + 26;
		this.playerList.bounds(this.field_22793, panel.x() + 4, y, panel.width() - 8, Math.max(1, panel.y() + panel.height() - y - 6));
		this.playerList.draw(graphics, this.field_22793, selected, mouseX, mouseY);
		this.playerRows.clear();
		for (LabelFlowLayout.Cell row : this.playerList.visibleRows()) {
			// Each hit rectangle is clipped to the list viewport: its top is max(y, row top) and
			// its height is min(viewport bottom, row bottom) minus that top, floored at 0. For
			// example, with y 100, a viewport bottom of 300 and a row at 90 with height 24, the
			// rectangle starts at 100 with height 14.
			this.playerRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(),
					Math.max(0, Math.min(y + Math.max(1, panel.y() + panel.height() - y - 6), row.y() + row.height()) - Math.max(y, row.y())),
					string(players.get(row.index()), "id", "")));
		}
	}

	/**
	 * Draws the section list and, under it, a three-line summary of the target: name, online state
	 * and pending count.
	 */
	private void renderCategoryPanel(class_332 graphics, int mouseX, int mouseY, Panel panel) {
		this.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		this.header(graphics, panel, "screen.dochi.admin.sections", false);
		// Falls back to the first row when the current section is not in tabs().
		int selected = 0;
		for (int i = 0; i < this.tabs().size(); i++) {
			if (this.tabs().get(i).id().equals(this.section)) selected = i;
		}
		int y = panel.y() + 12 + this.labelHeight(tr("screen.dochi.admin.sections"), panel.width() - 16);
		// The summary box takes a quarter of the panel height, clamped to 30..88. A 400-high panel
		// gives 100, which is cut to 88.
		int infoH = Math.min(88, Math.max(30, panel.height() / 4));
		this.categoryList.entriesSnapshot(this.categoryLabels());
		this.categoryList.bounds(this.field_22793, panel.x() + 4, y, panel.width() - 8, Math.max(1, panel.y() + panel.height() - y - infoH - 12));
		this.categoryList.draw(graphics, this.field_22793, selected, mouseX, mouseY);
		this.tabRows.clear();
		int bottom = panel.y() + panel.height() - infoH - 12;
		for (LabelFlowLayout.Cell row : this.categoryList.visibleRows()) {
			this.tabRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(),
					Math.max(0, Math.min(bottom, row.y() + row.height()) - Math.max(y, row.y())), this.tabs().get(row.index()).id()));
		}
		JsonObject target = object(this.snapshot, "target");
		this.summaryDocuments.draw(graphics, this.field_22793, "category-target", string(target, "name", "") + "\n"
				+ tr(string(target, "online", false) ? "screen.dochi.admin.online" : "screen.dochi.admin.offline")
				+ "\n" + tr("screen.dochi.admin.pending") + ": " + integer(target, "pendingCount", 0),
				panel.x() + 8, panel.y() + panel.height() - infoH - 4, panel.width() - 16, infoH,
				DrmUiTextColors.primary(), false, false, null);
	}

	/**
	 * Draws the entries of the current section with check state, or the overview text, or a
	 * module-missing notice. In the last two cases entryRows stays empty, so entry clicks do
	 * nothing.
	 */
	private void renderDataPanel(class_332 graphics, int mouseX, int mouseY, Panel panel) {
		this.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		this.header(graphics, panel, "screen.dochi.admin.data_list", !"overview".equals(this.section));
		this.entryRows.clear();
		if ("overview".equals(this.section)) {
			this.renderOverview(graphics, panel, panel.y() + 16 + this.labelHeight(tr("screen.dochi.admin.data_list"), panel.width() - 16));
			return;
		}
		if (!this.moduleAvailable(this.selectedTab().module())) {
			this.drawAdminText(graphics, "module-missing", tr("screen.dochi.admin.module_missing"), panel.x() + 12, this.searchY(panel, "screen.dochi.admin.data_list") + 30, -22416, false);
			return;
		}
		CachedRows view = this.entryRowsForView();
		List<JsonObject> entries = view.entries();
		int selected = view.index().getOrDefault(this.selectedEntryId, -1);
		boolean currency = "currency".equals(this.section);
		// Rows are checked by id. Currency rows get 56 of left padding instead of 24 to leave room
		// for the item icon drawn at x + 28.
		this.entryList.checkedRows(i -> this.checked().contains(string(entries.get(i), "id", ""))).padding(currency ? 56 : 24, 0);
		this.updateSelectAll(view);
		int y = this.selectAllY(panel) + 24;
		int bottom = panel.y() + panel.height() - 6;
		this.entryList.entriesSnapshot(view.labels());
		this.entryList.bounds(this.field_22793, panel.x() + 4, y, panel.width() - 8, Math.max(1, bottom - y));
		this.entryList.draw(graphics, this.field_22793, selected, mouseX, mouseY);
		if (entries.isEmpty()) {
			this.drawAdminText(graphics, "empty-data", tr("screen.dochi.admin.no_data"), panel.x() + 12, y + 8, -8419178, false);
		}
		// The icons are drawn under a scissor covering the list viewport. The finally block runs
		// even when icon rendering throws.
		GuiPoseScissor.push(graphics, panel.x() + 4, y, panel.width() - 8, Math.max(1, bottom - y));
		try {
			for (LabelFlowLayout.Cell row : this.entryList.visibleRows()) {
				JsonObject entry = entries.get(row.index());
				if (currency) this.renderCurrencyIcon(graphics, entry, row.x() + 28, row.y() + 7, 24);
				this.entryRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(),
						Math.max(0, Math.min(bottom, row.y() + row.height()) - Math.max(y, row.y())), string(entry, "id", "")));
			}
		} finally {
			graphics.method_51452();
			graphics.method_44380();
		}
	}

	/**
	 * Draws the tool panel header, then hands off to the renderer for the current section.
	 * Overview shows only help text, and an unavailable module shows the tab name alone.
	 */
	private void renderToolPanel(class_332 graphics, Panel panel) {
		this.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		this.drawAdminText(graphics, "admin-label-" + 2, tr("screen.dochi.admin.edit_tools"), panel.x() + 8, panel.y() + 6, -920071, false);
		if ("overview".equals(this.section)) {
			this.drawWrapped(graphics, tr("screen.dochi.admin.edit_help"), panel.x() + 12, panel.y() + 36, panel.width() - 24, DrmUiTextColors.secondary(), 4);
			this.drawWrapped(graphics, tr("screen.dochi.admin.offline_notice"), panel.x() + 12, panel.y() + 100, panel.width() - 24, -22416, 4);
			return;
		}
		Tab tab = this.selectedTab();
		this.drawAdminText(graphics, "admin-label-" + 3, tr(tab.labelKey()), panel.x() + 8, panel.y() + 24, -7489537, false);
		if (!this.moduleAvailable(tab.module())) return;
		JsonObject selected = this.selectedEntry();
		if ("stored_data".equals(this.section)) {
			this.renderStoredTool(graphics, panel, selected);
			return;
		}
		if ("trainer_battles".equals(this.section)) {
			this.renderTrainerTool(graphics, panel, selected);
			return;
		}
		if ("currency".equals(this.section)) {
			this.renderCurrencyTool(graphics, panel, selected);
			return;
		}
		if ("pending".equals(this.section)) {
			this.renderPendingTool(graphics, panel, selected);
			return;
		}
		this.renderGenericTool(graphics, panel, selected);
	}

	/**
	 * Target details in rows 22 apart. lastSeen of zero or less is shown as unknown rather than
	 * formatted as an epoch date.
	 */
	private void renderOverview(class_332 graphics, Panel panel, int line) {
		JsonObject target = object(this.snapshot, "target");
		this.drawInfo(graphics, panel, line, tr("screen.dochi.admin.name"), string(target, "name", ""));
		this.drawInfo(graphics, panel, line + 22, tr("screen.dochi.admin.uuid"), string(target, "uuid", ""));
		this.drawInfo(graphics, panel, line + 44, tr("screen.dochi.admin.status"), string(target, "online", false)
				? tr("screen.dochi.admin.online") : tr("screen.dochi.admin.offline"));
		long lastSeen = longValue(target, "lastSeen", 0L);
		this.drawInfo(graphics, panel, line + 66, tr("screen.dochi.admin.last_seen"), lastSeen <= 0L
				? tr("screen.dochi.admin.unknown") : TIME.format(Instant.ofEpochMilli(lastSeen)));
		this.drawInfo(graphics, panel, line + 88, tr("screen.dochi.admin.pending"), Integer.toString(integer(target, "pendingCount", 0)));
		this.drawInfo(graphics, panel, line + 110, tr("screen.dochi.admin.snapshot"), string(target, "snapshotKnown", false)
				? tr("screen.dochi.admin.available") : tr("screen.dochi.admin.unknown"));
	}

	/**
	 * Shows the chosen trainer's details and model preview. The preview is asked to fetch only on
	 * a normal pass with no batch running.
	 */
	private void renderTrainerTool(class_332 graphics, Panel panel, JsonObject selected) {
		int y = panel.y() + 48;
		if (selected == null) {
			this.drawAdminText(graphics, "trainer-empty", tr("screen.dochi.admin.no_selection"), panel.x() + 10, y, DrmUiTextColors.secondary(), false);
			return;
		}
		this.trainerPreview.select(this.targetId(), selected);
		if (!this.backgroundPass && !this.batch.active()) this.trainerPreview.requestIfDue();
		JsonObject detail = this.trainerPreview.metadata();
		this.drawInfo(graphics, panel, y, tr("screen.dochi.admin.trainer.name"), this.trainerName(detail));
		this.drawInfo(graphics, panel, y + 24, tr("screen.dochi.admin.current_value"), this.entryState(selected));
		this.drawInfo(graphics, panel, y + 48, tr("screen.dochi.admin.trainer.dimension"), string(detail, "dimension", tr("screen.dochi.admin.trainer.unknown_location")));
		this.drawInfo(graphics, panel, y + 72, tr(string(detail, "live", false) ? "screen.dochi.admin.trainer.position" : "screen.dochi.admin.trainer.last_position"), this.trainerPosition(detail));
		String notice = this.moduleAvailable("trainer_battles_delete") ? "" : tr("screen.dochi.admin.status.trainer_delete_unavailable");
		int noticeH = notice.isBlank() ? 0 : this.labelHeight(notice, panel.width() - 20) + 8;
		int x = panel.x() + 10;
		int top = y + 104;
		int w = panel.width() - 20;
		// The preview box fills the space down to the action buttons, less room for the notice,
		// clamped to 80..220. For example, with actionTop 500, top 300 and no notice, 500 - 300 -
		// 18 = 182.
		int h = Math.max(80, Math.min(220, this.actionTop(panel) - top - 18 - noticeH));
		// In a background pass the preview draws directly. Otherwise it is placed as owner-flow
		// content, which supplies the final rectangle.
		if (this.backgroundPass) this.trainerPreview.draw(graphics, this.field_22793, x, top, w, h, this.renderScale());
		else this.ownerFlow.content("trainer-model", x, top, w, h, r -> this.trainerPreview.draw(graphics, this.field_22793, r.x(), r.y(), r.width(), r.height(), this.renderScale()));
		if (!notice.isBlank()) this.drawWrapped(graphics, notice, x, top + h + 8, w, -22416, 4);
	}

	/**
	 * Looks up the id among all section rows (byId holds the whole source for non-trainer
	 * sections) and falls back to the raw id.
	 */
	private String extensionTargetName(String id) {
		JsonObject row = this.entryRowsForView().byId().get(id);
		return row == null ? id : this.entryTitle(row);
	}
	/**
	 * Scans the unfiltered section data, so a checked trainer hidden by the current filters still
	 * gets its name in the confirmation text.
	 */
	private String trainerTargetName(String id) {
		for (JsonElement value : this.sectionEntries()) if (id.equals(string(value.getAsJsonObject(), "id", ""))) return this.trainerName(value.getAsJsonObject());
		return tr("screen.dochi.admin.trainer.unknown_name");
	}

	private String trainerName(JsonObject entry) {
		String name = DrmAdminTrainerFilters.name(entry);
		return name.isBlank() ? tr("screen.dochi.admin.trainer.unknown_name") : name;
	}

	/**
	 * getAsDouble throws on non-numeric values, so malformed coordinates fall back to the
	 * unknown-location text instead of breaking the frame.
	 */
	private String trainerPosition(JsonObject entry) {
		try {
			return entry.has("x") && entry.has("y") && entry.has("z")
					? String.format(Locale.ROOT, "X %.1f · Y %.1f · Z %.1f",
							entry.get("x").getAsDouble(), entry.get("y").getAsDouble(), entry.get("z").getAsDouble())
					: tr("screen.dochi.admin.trainer.unknown_location");
		} catch (RuntimeException invalid) {
			return tr("screen.dochi.admin.trainer.unknown_location");
		}
	}

	/**
	 * Draws title, id and state for the selected entry, the description and criteria for
	 * advancements, and the field captions placed above the boxes built in buildToolWidgets.
	 */
	private void renderGenericTool(class_332 graphics, Panel panel, JsonObject selected) {
		if (extension(section) != null) {
			this.renderExtensionTool(graphics, panel, selected);
			return;
		}
		int line = panel.y() + 48;
		int actionTop = this.actionTop(panel);
		if (selected == null) {
			this.drawAdminText(graphics, "admin-label-" + 4, tr("screen.dochi.admin.no_selection"), panel.x() + 10, line, -8419178, false);
		} else {
			this.drawInfo(graphics, panel, line, tr("screen.dochi.quest_editor.title_label"), this.entryTitle(selected));
			this.drawInfo(graphics, panel, line + 22, tr("screen.dochi.admin.selected_id"), string(selected, "id", ""));
			this.drawInfo(graphics, panel, line + 44, tr("screen.dochi.admin.current_value"), this.entryState(selected));
			if ("advancements".equals(this.section)) {
				int detailY = line + 72;
				int detailBottom = actionTop - 78;
				String description = oneLine(string(selected, "description", ""));
				if (!description.isBlank()) {
					this.drawAdminText(graphics, "admin-label-" + 5, tr("dochi.common.description"), panel.x() + 10, detailY, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
					// The description gets 1..4 lines of 12 pixels in the space above
					// detailBottom. For example, detailY 300 and detailBottom 380 give (380 - 300
					// - 14) / 12 = 5, which is capped at 4.
					int lines = Math.max(1, Math.min(4, (detailBottom - detailY - 14) / 12));
					detailY = this.drawWrapped(graphics, description, panel.x() + 10, detailY + 14, panel.width() - 20, -4668200, lines) + 6;
				}
				int lines = Math.max(1, Math.min(4, (detailBottom - detailY) / 12));
				this.drawWrapped(graphics, tr("screen.dochi.admin.criteria") + ": " + join(array(selected, "criteria")), panel.x() + 10, detailY, panel.width() - 20, DrmUiTextColors.secondary(), lines);
			}
		}
		if ("tags".equals(this.section)) {
			this.drawAdminText(graphics, "admin-label-" + 6, tr("screen.dochi.admin.tag"), panel.x() + 8, actionTop - 112, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			this.drawAdminText(graphics, "admin-label-" + 7, tr("screen.dochi.admin.new_tag"), panel.x() + 8, actionTop - 66, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		} else if (this.valueBox != null || "advancements".equals(this.section)) {
			String label = "advancements".equals(this.section) ? tr("screen.dochi.admin.criteria") : tr("screen.dochi.admin.amount");
			this.drawAdminText(graphics, "admin-label-" + 8, label, panel.x() + 8, actionTop - 66, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			if ("advancements".equals(this.section)) {
				this.drawAdminText(graphics, "criteria-help", tr("screen.dochi.admin.criteria_help"), panel.x() + 8, actionTop - 30, DrmUiTextColors.secondary(), false);
			}
		}
	}

	/**
	 * Addon sections supply their own detail rows. A "time" field overrides "valueKey", which
	 * overrides "value". Each row goes 24 lower.
	 */
	private void renderExtensionTool(class_332 graphics, Panel panel, JsonObject selected) {
		int y = panel.y() + 48;
		if (selected == null) {
			this.drawAdminText(graphics, "extension-empty", tr("screen.dochi.admin.no_selection"), panel.x() + 10, y, DrmUiTextColors.secondary(), false);
			return;
		}
		this.drawInfo(graphics, panel, y, tr("screen.dochi.quest_editor.title_label"), this.entryTitle(selected));
		this.drawInfo(graphics, panel, y + 24, tr("screen.dochi.admin.current_value"), this.entryState(selected));
		y += 48;
		for (JsonElement value : array(selected, "details")) {
			if (!value.isJsonObject()) continue;
			JsonObject row = value.getAsJsonObject();
			String text = string(row, "value", "");
			if (row.has("valueKey")) text = tr(string(row, "valueKey", ""));
			if (row.has("time")) {
				long time = longValue(row, "time", 0L);
				text = time > 0L ? TIME.format(Instant.ofEpochMilli(time)) : "-";
			}
			this.drawInfo(graphics, panel, y, tr(string(row, "labelKey", "")), text);
			y += 24;
		}
	}

	/**
	 * Stored-data summary of key, type and a single-line value. Editing happens in the flyout
	 * opened from the tool buttons.
	 */
	private void renderStoredTool(class_332 graphics, Panel panel, JsonObject selected) {
		int line = panel.y() + 52;
		if (selected == null) {
			this.drawAdminText(graphics, "admin-label-" + 9, tr("screen.dochi.admin.no_selection"), panel.x() + 10, line, -8419178, false);
		} else {
			this.drawInfo(graphics, panel, line, tr("screen.dochi.admin.stored.key"), string(selected, "id", ""));
			this.drawInfo(graphics, panel, line + 22, tr("screen.dochi.admin.stored.type"), storedTypeLabel(string(selected, "type", "string")));
			this.drawInfo(graphics, panel, line + 44, tr("screen.dochi.admin.stored.value"), oneLine(string(selected, "value", "")));
		}
		this.drawWrapped(graphics, tr("screen.dochi.admin.stored.help"), panel.x() + 10, line + 82, panel.width() - 20, DrmUiTextColors.secondary(), 4);
	}

	/**
	 * Pending entries are listed under the help text, whose drawn height decides where the detail
	 * rows start.
	 */
	private void renderPendingTool(class_332 graphics, Panel panel, JsonObject selected) {
		int line = panel.y() + 52;
		int detailsY = this.drawWrapped(graphics, tr("screen.dochi.admin.pending_help"), panel.x() + 10, line, panel.width() - 20, -22416, 4) + 8;
		if (selected != null) {
			this.drawInfo(graphics, panel, detailsY, tr("screen.dochi.admin.pending_section"), this.pendingSectionLabel(selected));
			this.drawInfo(graphics, panel, detailsY + 22, tr("screen.dochi.admin.pending_action"), this.pendingActionLabel(selected));
			this.drawInfo(graphics, panel, detailsY + 44, tr("screen.dochi.admin.key"), string(selected, "key", ""));
			long created = longValue(selected, "createdAt", 0L);
			this.drawInfo(graphics, panel, detailsY + 66, tr("screen.dochi.admin.pending_created"), created <= 0L
					? tr("screen.dochi.admin.unknown") : TIME.format(Instant.ofEpochMilli(created)));
		}
	}

	/**
	 * Currency detail view. The icon slot falls back to a plain filled and outlined square when
	 * the skin renderer reports it did not draw.
	 */
	private void renderCurrencyTool(class_332 graphics, Panel panel, JsonObject selected) {
		int x = panel.x() + 10;
		int y = panel.y() + 48;
		if (selected == null) {
			this.drawAdminText(graphics, "admin-label-" + 10, tr("screen.dochi.admin.no_selection"), x, y, -8419178, false);
			return;
		}
		if (this.backgroundPass) {
			if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, x, y, 38, 38)) {
				graphics.method_25294(x, y, x + 38, y + 38, -15591133);
				graphics.method_49601(x, y, 38, 38, -12959926);
			}
			this.renderCurrencyIcon(graphics, selected, x + 3, y + 3, 32);
		} else this.ownerFlow.content("currency-tool-icon", x, y, 38, 38, r -> {
			if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, r.x(), r.y(), 38, 38)) {
				graphics.method_25294(r.x(), r.y(), r.x() + 38, r.y() + 38, -15591133);
				graphics.method_49601(r.x(), r.y(), 38, 38, -12959926);
			}
			this.renderCurrencyIcon(graphics, selected, r.x() + 3, r.y() + 3, 32);
		});
		this.drawAdminText(graphics, "admin-label-" + 11, currencyTitle(selected), x + 48, y + 3, -1, false);
		this.drawAdminText(graphics, "admin-label-" + 12, string(selected, "id", ""), x + 48, y + 19, -5767312, false);
		int line = y + 54;
		// Physical item id and value are shown only when physicalItemEnabled is true. Otherwise
		// they show as disabled and "-".
		this.drawInfo(graphics, panel, line, tr("screen.dochi.admin.currency.balance"), Long.toString(longValue(selected, "value", 0L)));
		this.drawInfo(graphics, panel, line + 20, tr("screen.dochi.admin.currency.item"), this.currencyItemDescription(selected));
		this.drawInfo(graphics, panel, line + 40, tr("screen.dochi.admin.currency.wallet_policy"), this.yesNo(string(selected, "itemBacked", false)));
		this.drawInfo(graphics, panel, line + 60, tr("screen.dochi.admin.currency.auto_convert"), this.yesNo(string(selected, "autoConvertOnPickup", false)));
		this.drawInfo(graphics, panel, line + 80, tr("screen.dochi.admin.currency.physical_id"), string(selected, "physicalItemEnabled", false)
				? string(selected, "physicalItemId", tr("screen.dochi.admin.unknown")) : tr("screen.dochi.admin.disabled"));
		this.drawInfo(graphics, panel, line + 100, tr("screen.dochi.admin.currency.physical_value"), string(selected, "physicalItemEnabled", false)
				? Long.toString(longValue(selected, "physicalItemValue", 1L)) : "-");
		this.drawInfo(graphics, panel, line + 120, tr("screen.dochi.admin.currency.definition"), string(selected, "enabled", false) ? tr("screen.dochi.admin.enabled") : tr("screen.dochi.admin.disabled"));
		// The death rule is lower-cased into a translation key, and it defaults to KEEP when the
		// field is missing.
		this.drawInfo(graphics, panel, line + 140, tr("screen.dochi.admin.currency.death_rule"), tr("screen.dochi.admin.currency.death." + string(selected, "deathRule", "KEEP").toLowerCase(Locale.ROOT))
				+ " · " + integer(selected, "deathLossPercent", 0) + "%");
		int actionTop = this.actionTop(panel);
		this.drawAdminText(graphics, "admin-label-" + 13, tr("screen.dochi.admin.currency.amount"), panel.x() + 8, actionTop - 66, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
	}

	/**
	 * Creates the section's input boxes and action buttons. Positions are measured up from
	 * actionTop, so the captions drawn by the tool renderers line up with them.
	 */
	private void buildToolWidgets(Panel panel) {
		if ("overview".equals(this.section) || !this.moduleAvailable(this.selectedTab().module())) return;
		// Stored data has its own three buttons, which wrap to a new row 24 lower when the next
		// one would pass the panel's right edge less 8. Open needs a selected entry, and remove
		// needs at least one checked key.
		if ("stored_data".equals(this.section)) {
			int y = this.actionTop(panel);
			int x = panel.x() + 8;
			String label = tr("screen.dochi.admin.stored.open_editor");
			class_4185 open = this.addButton(x, y, this.buttonWidth(label), tr("screen.dochi.admin.stored.open_editor"), button -> this.openStoredEditor(false));
			open.field_22763 = this.selectedEntry() != null;
			x += this.buttonWidth(label) + 6;
			label = tr("screen.dochi.admin.stored.new_entry");
			if (x + this.buttonWidth(label) > panel.right() - 8) {
				x = panel.x() + 8;
				y += 24;
			}
			this.addButton(x, y, this.buttonWidth(label), label, button -> this.openStoredEditor(true));
			x += this.buttonWidth(label) + 6;
			label = tr("screen.dochi.admin.action.remove");
			if (x + this.buttonWidth(label) > panel.right() - 8) {
				x = panel.x() + 8;
				y += 24;
			}
			this.addButton(x, y, this.buttonWidth(label), label,
					button -> this.requestMutation(this.action("remove", "remove", true))).field_22763 = !this.checked().isEmpty();
			return;
		}
		int actionTop = this.actionTop(panel);
		if ("tags".equals(this.section)) {
			// Both tag boxes start from the selected entry's id, and from the value when the
			// section has one. Any text the user typed is restored later in method_25426.
			this.keyBox = this.addBox(panel.x() + 8, actionTop - 102, this.fieldWidth(panel, "identifier"), this.selectedKey(), 128, null);
			this.valueBox = this.addBox(panel.x() + 8, actionTop - 56, this.fieldWidth(panel, "identifier"), this.selectedValue(), 128, null);
		} else if ("advancements".equals(this.section)) {
			// The criteria button is usable only with a selected entry and when the checks are
			// either empty or exactly that one entry, because criteria belong to a single
			// advancement.
			String label = this.criteria().isEmpty() ? tr("screen.dochi.admin.all_criteria")
					: class_1074.method_4662("screen.dochi.admin.criteria_count", Integer.valueOf(this.criteria().size()));
			class_4185 choice = this.addButton(panel.x() + 8, actionTop - 56, this.buttonWidth(label) + 16, label, this::openCriteria);
			this.styledButtons.get(this.styledButtons.size() - 1).role = EditorFormStyle.Role.CHOICE;
			choice.field_22763 = this.selectedEntry() != null && this.checked().size() <= 1 && (this.checked().isEmpty() || this.checked().contains(this.selectedEntryId));
		} else if ("factions".equals(this.section) || "currency".equals(this.section)) {
			this.valueBox = this.addBox(panel.x() + 8, actionTop - 56, this.fieldWidth(panel, "advancements".equals(this.section) ? "criteria" : "number"), this.selectedValue(), 256, null);
		}
		this.buildActionButtons(panel);
	}

	/**
	 * Lays out the section's actions left to right and wraps them the same way actionTop counts
	 * rows.
	 */
	private void buildActionButtons(Panel panel) {
		List<ActionSpec> actions = this.actions();
		if (actions.isEmpty()) return;
		int x = panel.x() + 8;
		int y = this.actionTop(panel);
		for (ActionSpec action : actions) {
			String label = tr(action.labelKey());
			int w = this.buttonWidth(label);
			if (x + w > panel.right() - 8) {
				x = panel.x() + 8;
				y += 24;
			}
			class_4185 button = this.addButton(x, y, w, label, b -> this.requestMutation(action));
			boolean tagAdd = "tags".equals(this.section) && "add".equals(action.id());
			// Tag "add" uses the typed key, so it stays enabled without checks. Every other action
			// needs checks, and "rename" needs exactly one.
			button.field_22763 = tagAdd || (!this.checked().isEmpty() && (!"rename".equals(action.id()) || this.checked().size() == 1));
			if ("trainer_battles".equals(this.section) && "remove".equals(action.id())) {
				button.field_22763 &= this.moduleAvailable("trainer_battles_delete");
			}
			// For addon sections, a button stays enabled only when every checked row still exists
			// and either has no allowedActions list or lists this action's id.
			if (this.extension(this.section) != null) {
				button.field_22763 &= this.checked().stream().allMatch(id -> {
					JsonObject row = this.entryRowsForView().byId().get(id);
					return row != null && (!row.has("allowedActions")
							|| array(row, "allowedActions").asList().stream().anyMatch(a -> a.getAsString().equals(action.id())));
				});
			}
			x += w + 6;
		}
	}

	/**
	 * Counts how many 24-high button rows the labels need and returns the top of the first row.
	 * available is width - 16, which matches the panel.right() - 8 test used when placing buttons
	 * from x + 8. For example, with available 284 and three 120-wide labels, used runs 126, then
	 * 252, and the third label overflows, so there are 2 rows.
	 */
	private int actionTop(Panel panel) {
		List<String> labels = "stored_data".equals(this.section)
				? List.of(tr("screen.dochi.admin.stored.open_editor"), tr("screen.dochi.admin.stored.new_entry"),
						tr("screen.dochi.admin.action.remove"))
				: this.actions().stream().map(a -> tr(a.labelKey())).toList();
		int rows = 1;
		int used = 0;
		int available = panel.width() - 16;
		for (String label : labels) {
			int w = this.buttonWidth(label);
			if (used > 0 && used + w > available) {
				rows++;
				used = 0;
			}
			used += w + 6;
		}
		return panel.y() + panel.height() - 8 - rows * 24;
	}

	/**
	 * Action lists per section. The third argument marks actions that always ask for confirmation.
	 * Unknown sections take their actions from the matching addon section, or none.
	 */
	private List<ActionSpec> actions() {
		return switch (this.section) {
			case "tags" -> List.of(this.action("add", "add", false), this.action("remove", "remove", true), this.action("rename", "rename", true));
			case "factions", "currency" -> List.of(this.action("set", "set", false), this.action("add", "add", false), this.action("subtract", "subtract", false));
			case "advancements" -> List.of(this.action("grant", "grant", false), this.action("revoke", "revoke", true));
			case "ftb_quests" -> List.of(this.action("complete", "complete", true), this.action("reset", "reset", true));
			case "drm_quests" -> List.of(this.action("start", "start", false), this.action("fail", "fail", true), this.action("complete_silent", "complete_silent", true), this.action("complete_rewards", "complete_rewards", true), this.action("reset", "reset", true));
			case "trainer_battles" -> List.of(this.action("reset", "reset_trainer_count", true), this.action("remove", "delete_trainer_progress", true));
			case "pending" -> List.of(this.action("cancel", "cancel_pending", true));
			default -> this.extensionActions();
		};
	}

	private ActionSpec action(String id, String label, boolean confirm) {
		return new ActionSpec(id, "screen.dochi.admin.action." + label, confirm);
	}

	/**
	 * Turns the current checks, or the typed tag key for tag "add", into a pending batch. It sends
	 * at once only for a single key with an action that needs no confirmation; everything else
	 * opens the confirmation flyout first.
	 */
	private void requestMutation(ActionSpec action) {
		if (this.batch.active()) return;
		if ("trainer_battles".equals(this.section)) this.entryRowsForView();
		boolean tagAdd = "tags".equals(this.section) && "add".equals(action.id());
		List<String> keys = tagAdd ? List.of(boxValue(this.keyBox)) : List.copyOf(this.checked());
		// Advancements send the chosen criteria joined by commas only when the selected entry is
		// among the checked ones. Other sections send the value box text, or "" when no box
		// exists.
		String value = "advancements".equals(this.section) ? (this.checked().contains(this.selectedEntryId) ? String.join(",", this.criteria()) : "") : boxValue(this.valueBox);
		// A blank key, such as an empty tag box, stops here with an error status.
		if (keys.isEmpty() || keys.stream().anyMatch(String::isBlank)) {
			this.status = "!" + tr("screen.dochi.admin.status.missing_key");
			return;
		}
		if ("rename".equals(action.id()) && keys.size() != 1) return;
		// With several advancements checked, the criteria of one entry do not apply to the others,
		// so the value is cleared.
		if ("advancements".equals(this.section) && keys.size() > 1) value = "";
		// The label's first line is the action and key count, and the second lists readable names
		// for trainers and addon rows, or the raw keys.
		PendingAction pending = new PendingAction(action.id(), keys, value, tr(action.labelKey()) + " · " + keys.size() + "\n"
				+ ("trainer_battles".equals(this.section)
						? keys.stream().map(this::trainerTargetName).collect(Collectors.joining(", "))
						: this.extension(this.section) != null
						? keys.stream().map(this::extensionTargetName).collect(Collectors.joining(", "))
						: String.join(", ", keys)));
		this.rememberNavigationFields();
		if (!action.confirm() && keys.size() <= 1) this.sendMutation(pending);
		else { this.confirmation = pending; this.method_25426(); }
	}

	/**
	 * Clears the confirmation before sending, so the rebuild inside sendMutation builds the normal
	 * form.
	 */
	private void confirmMutation() {
		PendingAction pending = this.confirmation;
		this.confirmation = null;
		if (pending != null) this.sendMutation(pending);
	}

	private String confirmationBody() {
		if ("trainer_battles".equals(this.section))
			return tr(this.confirmation != null && "remove".equals(this.confirmation.action())
					? "screen.dochi.admin.confirm_body_trainer_delete"
					: "screen.dochi.admin.confirm_body_trainer");
		if ("ftb_quests".equals(this.section)) return tr("screen.dochi.admin.confirm_body_ftb");
		if ("drm_quests".equals(this.section)) return tr("screen.dochi.admin.confirm_body_quest");
		return tr("screen.dochi.admin.confirm_body");
	}

	/**
	 * Starts a batch instead of sending directly. pumpBatch takes keys from it frame by frame and
	 * sends them one at a time with the current revision.
	 */
	private void sendMutation(PendingAction pending) {
		UUID target = this.targetId();
		if (target == null) {
			this.status = "!" + tr("screen.dochi.admin.status.invalid_player");
			return;
		}
		// A second batch cannot start while one runs or while the screen waits for fresh data
		// after the last one.
		if (this.batch.active() || this.awaitingRefresh) return;
		this.batchTarget = target;
		this.batchSection = this.section;
		this.batchRefreshAt = 0L;
		this.batch.start(pending.keys(), pending.action(), pending.value(), System.nanoTime());
		this.status = batchProgress();
		this.method_25426();
	}

	/**
	 * Asks for a new snapshot of the current target. It does nothing while a batch runs or when
	 * the target UUID cannot be parsed.
	 */
	private void refresh() {
		if (this.batch.active()) return;
		UUID target = this.targetId();
		if (target != null) {
			this.status = tr("screen.dochi.admin.status.loading");
			DrmAdminNetwork.requestSnapshot(target);
		}
	}

	/**
	 * Opens the flyout for a new key (create) or for the selected entry, copying its id,
	 * normalised type and value into the draft.
	 */
	private void openStoredEditor(boolean create) {
		JsonObject selected = create ? null : this.selectedEntry();
		if (!create && selected == null) return;
		this.storedEditor = new StoredEditor(create, selected == null ? "" : string(selected, "id", ""),
				selected == null ? "string" : normalizeStoredType(string(selected, "type", "string")),
				selected == null ? "" : string(selected, "value", ""));
		this.method_25426();
	}

	/**
	 * Builds the stored-data flyout: the key box, three type buttons, a value control that depends
	 * on the type, and the footer buttons. Every change rebuilds from the draft, so the widgets
	 * are only views of it.
	 */
	private void buildStoredEditorWidgets() {
		StoredEditor editor = this.storedEditor;
		if (editor == null) return;
		Flyout flyout = this.storedFlyout();
		// In create mode the box edits the new key. Otherwise it edits the rename target, while
		// originalKey stays fixed.
		this.storedKeyBox = this.addBox(flyout.x() + 20, flyout.y() + 54, flyout.width() - 40,
				editor.create ? editor.key : editor.renameKey, 128, null);
		int typeY = flyout.y() + 100;
		int typeX = flyout.x() + 20;
		for (String type : List.of("string", "number", "boolean")) {
			String label = storedTypeLabel(type);
			int w = this.buttonWidth(label);
			this.addButton(typeX, typeY, w, label, button -> this.switchStoredType(type));
			this.styledButtons.get(this.styledButtons.size() - 1).role = EditorFormStyle.Role.PAGE;
			this.styledButtons.get(this.styledButtons.size() - 1).selected = type.equals(editor.type);
			typeX += w + 8;
		}
		int valueY = flyout.y() + 146;
		// Strings get a multiline box registered both as a widget and as a native control of the
		// owner flow.
		if ("string".equals(editor.type)) {
			this.storedTextBox = new EditorMultilineField(this.field_22793, flyout.x() + 20, valueY,
					flyout.width() - 40, 116, DochiGameEditorText.literal(""), DochiGameEditorText.literal(""));
			this.storedTextBox.method_44402(STORED_VALUE_LIMIT);
			this.storedTextBox.method_44400(editor.value);
			this.method_37063(this.storedTextBox);
			this.ownerFlow.nativeControl(this.storedTextBox, flyout.x() + 20, valueY,
					flyout.width() - 40, 116, 116, "", r -> EditorOwnerFormFlow.widget(this.storedTextBox, r));
		} else if ("number".equals(editor.type)) {
			this.storedValueBox = this.addBox(flyout.x() + 20, valueY, 180, editor.value, 96, null);
			// Number steps are applied by adjustStoredNumber to the parsed draft value. Labels use
			// trimNumber, so 10 shows as "+10" and -1 as "-1".
			double[] steps = {-100, -10, -1, 1, 10, 100};
			int stepX = flyout.x() + 20;
			for (double step : steps) {
				String label = step > 0 ? "+" + trimNumber(step) : trimNumber(step);
				int w = buttonWidth(label);
				this.addButton(stepX, valueY + 32, w, label,
						button -> this.adjustStoredNumber(step));
				stepX += w + 6;
			}
		} else {
			String label = tr("screen.dochi.admin.stored.boolean_value");
			// The boolean switch flips the draft value and shows it as selected when the value
			// parses as true.
			this.addButton(flyout.x() + 20, valueY, this.field_22793.method_1727(label) + 50, label,
					button -> this.setStoredBoolean(!Boolean.parseBoolean(this.storedEditor.value)));
			this.styledButtons.get(this.styledButtons.size() - 1).role = EditorFormStyle.Role.SWITCH;
			this.styledButtons.get(this.styledButtons.size() - 1).selected = Boolean.parseBoolean(editor.value);
		}
		int footerY = flyout.y() + flyout.height() - 36;
		String cancel = tr("screen.dochi.admin.cancel");
		String apply = tr(editor.create ? "screen.dochi.admin.stored.create" : "screen.dochi.admin.stored.apply");
		int cancelX = flyout.x() + flyout.width() - 20 - this.buttonWidth(cancel);
		int applyX = cancelX - 8 - this.buttonWidth(apply);
		this.addButton(applyX, footerY, this.buttonWidth(apply), apply, button -> this.applyStoredValue());
		this.addButton(cancelX, footerY, this.buttonWidth(cancel), cancel,
				button -> this.closeStoredEditor());
		// Remove and rename exist only for keys that already exist.
		if (!editor.create) {
			String remove = tr("screen.dochi.admin.action.remove");
			String rename = tr("screen.dochi.admin.stored.rename_key");
			this.addButton(flyout.x() + 20, footerY, this.buttonWidth(remove), remove, button -> this.removeStoredValue());
			this.addButton(flyout.x() + 28 + this.buttonWidth(remove), footerY, this.buttonWidth(rename), rename,
					button -> this.renameStoredKey());
		}
	}

	/**
	 * Saves what was typed before changing type, then coerces the value: a boolean type keeps only
	 * "true" or "false" (so "yes" becomes "false"), and a number type turns unparsable text such
	 * as "abc" into "0".
	 */
	private void switchStoredType(String type) {
		this.syncStoredEditorDraft();
		if (this.storedEditor == null) return;
		this.storedEditor.type = normalizeStoredType(type);
		if ("boolean".equals(this.storedEditor.type)
				&& !"true".equalsIgnoreCase(this.storedEditor.value)
				&& !"false".equalsIgnoreCase(this.storedEditor.value)) this.storedEditor.value = "false";
		if ("number".equals(this.storedEditor.type)) {
			try { Double.parseDouble(this.storedEditor.value.trim()); }
			catch (RuntimeException ignored) { this.storedEditor.value = "0"; }
		}
		this.method_25426();
	}

	/**
	 * Adds the step to the parsed draft, treating unparsable text as 0. For example, "2.5" plus 10
	 * gives "12.5", and "4" minus 1 gives "3".
	 */
	private void adjustStoredNumber(double amount) {
		this.syncStoredEditorDraft();
		if (this.storedEditor == null) return;
		double current;
		try { current = Double.parseDouble(this.storedEditor.value.trim()); }
		catch (RuntimeException ignored) { current = 0.0D; }
		this.storedEditor.value = trimNumber(current + amount);
		this.method_25426();
	}

	private void setStoredBoolean(boolean value) {
		this.syncStoredEditorDraft();
		if (this.storedEditor == null) return;
		this.storedEditor.value = Boolean.toString(value);
		this.method_25426();
	}

	/**
	 * Sends one set_number, set_boolean or set_string request for the key. Edits go to
	 * originalKey, because renaming is a separate action. The flyout is closed before sending so
	 * the batch rebuild shows the main form.
	 */
	private void applyStoredValue() {
		this.syncStoredEditorDraft();
		StoredEditor editor = this.storedEditor;
		if (editor == null) return;
		String key = editor.create ? editor.key : editor.originalKey;
		if (key.isBlank()) { this.status = "!" + tr("screen.dochi.admin.status.missing_key"); return; }
		String action = switch (editor.type) { case "number" -> "set_number"; case "boolean" -> "set_boolean"; default -> "set_string"; };
		String value = editor.value;
		this.storedEditor = null;
		this.method_25426();
		this.sendMutation(new PendingAction(action, key, value, tr("screen.dochi.admin.stored.apply") + " - " + key));
	}

	/**
	 * Sends a rename whose value is the new key typed in the key box.
	 */
	private void renameStoredKey() {
		this.syncStoredEditorDraft();
		StoredEditor editor = this.storedEditor;
		if (editor == null || editor.create) return;
		if (editor.renameKey.isBlank()) { this.status = "!" + tr("screen.dochi.admin.status.missing_key"); return; }
		this.storedEditor = null;
		this.method_25426();
		this.sendMutation(new PendingAction("rename", editor.originalKey, editor.renameKey,
				tr("screen.dochi.admin.stored.rename_key") + " - " + editor.originalKey));
	}

	/**
	 * Removing an existing key goes through the confirmation flyout instead of being sent at once.
	 */
	private void removeStoredValue() {
		StoredEditor editor = this.storedEditor;
		if (editor == null || editor.create) return;
		this.storedEditor = null;
		this.confirmation = new PendingAction("remove", editor.originalKey, "",
				tr("screen.dochi.admin.action.remove") + " - " + editor.originalKey);
		this.method_25426();
	}

	private void closeStoredEditor() { this.storedEditor = null; this.method_25426(); }

	/**
	 * Copies the flyout widgets back into the draft. It must run before any rebuild, since
	 * method_25426 throws the widgets away.
	 */
	private void syncStoredEditorDraft() {
		if (this.storedEditor == null) return;
		String key = boxValue(this.storedKeyBox);
		if (this.storedEditor.create) this.storedEditor.key = key;
		else this.storedEditor.renameKey = key;
		if (this.storedTextBox != null) this.storedEditor.value = this.storedTextBox.method_44405();
		else if (this.storedValueBox != null) this.storedEditor.value = boxValue(this.storedValueBox);
	}

	/**
	 * Draws the stored-data flyout over the panels. The owner-flow frame restarts so only the
	 * flyout's text and controls are laid out and hit-tested.
	 */
	private void renderStoredEditorFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		Flyout flyout = this.storedFlyout();
		StoredEditor editor = this.storedEditor;
		this.backgroundPass = false;
		this.modalPass = true;
		this.ownerFlow.beginFrame();
		this.summaryDocuments.beginFrame();
		EditorFlyoutUi.begin(graphics, this.editorWidth(), this.editorHeight());
		try {
			EditorFlyoutUi.drawPanel(graphics, flyout.x(), flyout.y(), flyout.width(), flyout.height());
			String titleKey = editor != null && editor.create
					? "screen.dochi.admin.stored.editor_new" : "screen.dochi.admin.stored.editor_title";
			this.drawAdminText(graphics, "admin-label-" + 14, tr(titleKey),
					flyout.x() + 20, flyout.y() + 18, -1, false);
			this.drawAdminText(graphics, "admin-label-" + 15,
					tr(editor != null && editor.create ? "screen.dochi.admin.stored.key" : "screen.dochi.admin.stored.rename_key"),
					flyout.x() + 20, flyout.y() + 42, DrmUiTextColors.secondary(), false);
			this.drawAdminText(graphics, "admin-label-" + 17,
					tr("screen.dochi.admin.stored.type"), flyout.x() + 20, flyout.y() + 88,
					DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			this.drawAdminText(graphics, "admin-label-" + 19,
					tr("screen.dochi.admin.stored.value"), flyout.x() + 20, flyout.y() + 134,
					DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			String help = tr("screen.dochi.admin.stored.type_help");
			this.drawAdminText(graphics, "admin-label-" + 21, help, flyout.x() + 20,
					flyout.y() + flyout.height() - 48 - this.labelHeight(help, flyout.width() - 40),
					DrmUiTextColors.secondary(), false);
			this.renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
			this.drawStyledButtons(graphics, mouseX, mouseY);
		} finally { EditorFlyoutUi.end(graphics); }
	}

	/**
	 * Draws the 320 by 220 confirmation panel centred horizontally and starting 110 above the
	 * vertical centre. Its buttons, placed at centre + 76, fall inside it.
	 */
	private void renderConfirmationFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		this.backgroundPass = false;
		this.modalPass = true;
		this.ownerFlow.beginFrame();
		this.summaryDocuments.beginFrame();
		EditorFlyoutUi.begin(graphics, this.editorWidth(), this.editorHeight());
		try {
			int x = this.editorWidth() / 2 - 160;
			int y = this.editorHeight() / 2 - 110;
			EditorFlyoutUi.drawPanel(graphics, x, y, 320, 220);
			this.drawAdminText(graphics, "admin-label-" + 22, tr("screen.dochi.admin.confirm_title"), x + 18, y + 18, -22416, false);
			this.drawAdminText(graphics, "admin-label-" + 23, this.confirmationBody(), x + 18, y + 42, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
			if (this.confirmation != null) {
				this.drawAdminText(graphics, "admin-label-" + 24, this.confirmation.label(), x + 18, y + 60, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			}
			this.renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
			this.drawStyledButtons(graphics, mouseX, mouseY);
		} finally {
			EditorFlyoutUi.end(graphics);
		}
	}

	/**
	 * Delegates to handleMouseClicked, which works in editor coordinates.
	 */
	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) { return this.handleMouseClicked(mouseX, mouseY, button); }
	/**
	 * Routes a click in priority order: dropdown, owner-flow surfaces, the three lists, native
	 * widgets, then the row rectangles recorded at the last render. Flyouts and running batches
	 * swallow clicks that reach no control.
	 */
	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
		double x = mouseX / this.renderScale();
		double y = mouseY / this.renderScale();
		if (this.summaryDocuments.clicked(x, y, button) || this.ownerFlow.click(x, y, button)) {
			return true;
		}
		if (this.confirmation == null && this.storedEditor == null && (this.playerList.mouseClicked(x, y, button)
				|| this.categoryList.mouseClicked(x, y, button) || this.entryList.mouseClicked(x, y, button))) {
			return true;
		}
		// Iterates over a copy, because a widget's handler may rebuild the screen and replace the
		// widget list.
		for (class_364 listener : List.copyOf(this.method_25396())) {
			if (this.ownerFlow.allows(listener, x, y) && listener.method_25402(x, y, button)) {
				this.method_25395(listener);
				this.method_25398(button == 0);
				return true;
			}
		}
		// With a flyout open, left clicks outside its controls are consumed so nothing behind it
		// reacts.
		if (this.confirmation != null || this.storedEditor != null) return button == 0;
		if (this.batch.active()) return true;
		if (button != 0) return false;
		// A player row asks for that player's snapshot. An id that is not a UUID is ignored, but
		// the click is still consumed.
		for (HitRow row : this.playerRows) if (row.contains(x, y)) { try { this.status = tr("screen.dochi.admin.status.loading"); DrmAdminNetwork.requestSnapshot(UUID.fromString(row.id())); } catch (IllegalArgumentException ignored) { }
			return true; }
		// Switching section clears the selection, the search and the scroll, then picks the first
		// entry of the new section before rebuilding.
		for (HitRow row : this.tabRows) if (row.contains(x, y)) { this.section = row.id(); this.selectedEntryId = ""; this.entrySearch = ""; this.entryScroll = 0; this.entryList.reset(); this.ensureEntrySelection(); this.method_25426(); return true; }
		for (HitRow row : this.entryRows) if (row.contains(x, y)) {
			// The leftmost 25 pixels of an entry row act as its checkbox and toggle the check. A
			// click elsewhere only selects the row.
			if (x < row.x() + 25) {
				if (!this.checked().remove(row.id())) this.checked().add(row.id());
				this.checkRevision++;
				this.rebuildKeepingFields();
				return true;
			}
			this.selectedEntryId = row.id(); this.syncSelectedFields();
			// Advancements rebuild on selection because the criteria button's enabled state
			// depends on the selected entry.
			if ("advancements".equals(this.section)) this.rebuildKeepingFields();
			return true;
		}
		return false;
	}

	/**
	 * Scroll goes to the dropdown, the hovered multiline text box, owner-flow content, and then
	 * the lists. A flyout swallows anything left over.
	 */
	@Override
	public boolean method_25401(double mouseX, double mouseY, double scrollX, double delta) {
		if (EditorDropdownLayer.wheel(this, delta)) return true;
		double x = mouseX / this.renderScale();
		double y = mouseY / this.renderScale();
		if (this.storedTextBox instanceof EditorMultilineField field
				&& (this.ownerFlow.allows(field, x, y) && field.method_25405(x, y))) {
			field.wheel(x, y, delta);
			return true;
		}
		if (this.summaryDocuments.wheelOverflow(x, y, delta)
				|| this.ownerFlow.wheel(x, y, delta)) {
			return true;
		}
		if (this.confirmation != null || this.storedEditor != null) return true;
		return this.playerList.wheel(x, y, delta) || this.categoryList.wheel(x, y, delta) || this.entryList.wheel(x, y, delta);
	}

	@Override
	public boolean method_25400(char character, int modifiers) {
		return EditorDropdownLayer.character(this) || super.method_25400(character, modifiers);
	}

	/**
	 * Key code 256 closes the confirmation first, then the stored editor. Other keys go to the
	 * default handling, after which the focused control is scrolled into view.
	 */
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (EditorDropdownLayer.key(this, keyCode)) return true;
		if (this.confirmation != null && keyCode == 256) {
			this.confirmation = null;
			this.method_25426();
			return true;
		}
		if (keyCode == 256 && this.storedEditor != null) {
			this.closeStoredEditor();
			return true;
		}
		boolean handled = super.method_25404(keyCode, scanCode, modifiers);
		this.ownerFlow.reveal(this.method_25399());
		return handled;
	}

	@Override
	public List<? extends class_364> method_25396() {
		return super.method_25396();
	}

	/**
	 * Stops the batch so no further requests go out, and tells the server once that the screen
	 * closed.
	 */
	@Override
	public void method_25419() { this.batch.stop(); if (!this.closeSent) { this.closeSent = true; DrmAdminNetwork.close(); } super.method_25419(); }
	private void syncSelectedFields() { setBoxValue(this.keyBox, selectedKey()); setBoxValue(this.valueBox, selectedValue()); }
	/**
	 * Without a row for the selected id it falls back to the id itself, so a tag key can still be
	 * prefilled.
	 */
	private String selectedKey() { JsonObject entry = selectedEntry(); return entry == null ? selectedEntryId : string(entry, "id", selectedEntryId); }
	/**
	 * Only sections whose rows carry an editable value prefill the value box.
	 */
	private String selectedValue() { JsonObject entry = selectedEntry(); if (entry == null) return ""; return switch (section) { case "factions", "currency", "stored_data" -> string(entry, "value", ""); default -> ""; }; }
	/**
	 * Goes through byId, so the selected entry resolves even when the search hides it (except for
	 * trainers, whose map holds only filtered rows).
	 */
	private JsonObject selectedEntry() { return entryRowsForView().byId().get(selectedEntryId); }
	/**
	 * Subtitle per section: addon state and kind, a fixed tags caption, trainer count, FTB state
	 * with parent quest or chapter, advancement state with id, or the translated quest state with
	 * the raw state as fallback when no translation exists.
	 */
	private String entrySubtitle(JsonObject entry) { if (entry == null) return ""; if (extension(section) != null) return entryState(entry) + " · " + tr(string(entry, "kindKey", "")); if ("tags".equals(section)) return tr("screen.dochi.admin.tab.tags"); if ("trainer_battles".equals(section)) return class_1074.method_4662("screen.dochi.admin.trainer_count", Integer.valueOf(integer(entry, "value", 0))); if ("ftb_quests".equals(section)) { String kind = string(entry, "kind", "quest"); String relation = "task".equals(kind) ? string(entry, "questTitle", "") : string(entry, "chapterTitle", ""); String relationKind = ftbKindLabel("task".equals(kind) ? "quest" : "chapter"); return relation.isBlank() ? entryState(entry) : entryState(entry) + " · " + relationKind + ": " + relation; } if ("advancements".equals(section)) return entryState(entry) + " · " + string(entry, "id", ""); if ("drm_quests".equals(section)) { String state = string(entry, "state", "not_started"); String key = "screen.dochi.admin.state." + state; String translated = tr(key); return translated.equals(key) ? state : translated; } return oneLine(string(entry, "subtitle", "")); }
	/**
	 * FTB tasks are indented with "  > " under their quest, and every FTB title is prefixed with
	 * its kind. Quest titles from the drm_quests section lose their legacy colour codes.
	 */
	private String entryTitle(JsonObject entry) { if (entry == null) return ""; if ("pending".equals(section)) return pendingSectionLabel(entry) + " / " + pendingActionLabel(entry); if ("currency".equals(section)) return currencyTitle(entry); if ("trainer_battles".equals(section)) return this.trainerName(entry); String title = string(entry, "title", string(entry, "id", "")); if ("ftb_quests".equals(section)) { String kind = string(entry, "kind", "quest"); return ("task".equals(kind) ? "  > " : "") + "[" + ftbKindLabel(kind) + "] " + title.trim(); } return "drm_quests".equals(section) ? stripLegacyFormatting(title) : title; }
	/**
	 * Kinds other than task and chapter are shown as quest. An untranslated key falls back to the
	 * plain kind word.
	 */
	private String ftbKindLabel(String kind) { String cleanKind = "task".equals(kind) || "chapter".equals(kind) ? kind : "quest"; String key = "screen.dochi.admin.ftb.kind." + cleanKind; String translated = tr(key); return translated.equals(key) ? cleanKind : translated; }
	/**
	 * Addon rows use their own stateKey. FTB and advancement rows show completed or not from
	 * "done", and other sections reuse the subtitle.
	 */
	private String entryState(JsonObject entry) { if (entry != null && this.extension(this.section) != null) return tr(string(entry, "stateKey", "screen.dochi.admin.unknown")); if (entry == null) return ""; if ("ftb_quests".equals(section) || "advancements".equals(section)) return string(entry, "done", false) ? tr("screen.dochi.admin.state.completed") : tr("screen.dochi.admin.state.not_completed"); return entrySubtitle(entry); }
	private static String stripLegacyFormatting(String value) { return LEGACY_FORMATTING.matcher(value == null ? "" : value).replaceAll(""); }

	/**
	 * Section labels come from the addon's labelKey, then the built-in tab key, then the raw
	 * section id.
	 */
	private String pendingSectionLabel(JsonObject entry) { String value = string(entry, "section", ""); JsonObject extension = extension(value); if (extension != null) return tr(string(extension, "labelKey", value)); String key = "screen.dochi.admin.tab." + value; String translated = tr(key); return translated.equals(key) ? value : translated; }
	/**
	 * Action labels come from the addon action with the same id, then the built-in action key,
	 * then the raw action id.
	 */
	private String pendingActionLabel(JsonObject entry) { String value = string(entry, "action", ""); JsonObject extension = extension(string(entry, "section", "")); if (extension != null) for (JsonElement a : array(extension, "actions")) if (a.isJsonObject() && value.equals(string(a.getAsJsonObject(), "id", ""))) return tr(string(a.getAsJsonObject(), "labelKey", value)); String key = "screen.dochi.admin.action." + value; String translated = tr(key); return translated.equals(key) ? value : translated; }
	/**
	 * The title is translated only when nameTranslationKey is true, and an untranslated key is
	 * shown as it is.
	 */
	private String currencyTitle(JsonObject entry) { String raw = string(entry, "title", string(entry, "id", "")); if (!string(entry, "nameTranslationKey", false)) return raw; String translated = tr(raw); return translated.equals(raw) ? raw : translated; }
	/**
	 * Keeps the current selection if it still resolves. Otherwise it picks the first raw section
	 * row when that is an object, or clears the selection.
	 */
	private void ensureEntrySelection() { if (selectedEntry() != null) return; JsonArray entries = sectionEntries(); selectedEntryId = !entries.isEmpty() && entries.get(0).isJsonObject() ? string(entries.get(0).getAsJsonObject(), "id", "") : ""; }
	/**
	 * Pending entries live at the snapshot root. Every other section is read from "sections" under
	 * the section id.
	 */
	private JsonArray sectionEntries() { return "pending".equals(section) ? array(snapshot, "pending") : array(object(snapshot, "sections"), section); }
	/**
	 * Adds addon sections with non-blank ids that do not clash with a built-in or earlier tab, so
	 * the first definition of an id wins.
	 */
	private List<Tab> tabs() { List<Tab> tabs = new ArrayList<>(TABS); for (JsonElement value : array(snapshot, "addonSections")) { if (!value.isJsonObject()) continue; JsonObject extension = value.getAsJsonObject(); String id = string(extension, "id", "");
		if (!id.isBlank() && tabs.stream().noneMatch(t -> t.id().equals(id))) tabs.add(new Tab(id, string(extension, "labelKey", id), "")); } return tabs; }
	private JsonObject extension(String id) { for (JsonElement value : array(snapshot, "addonSections")) if (value.isJsonObject() && id.equals(string(value.getAsJsonObject(), "id", ""))) return value.getAsJsonObject(); return null; }
	private List<ActionSpec> extensionActions() { JsonObject extension = extension(section); if (extension == null) return List.of(); List<ActionSpec> out = new ArrayList<>(); for (JsonElement value : array(extension, "actions")) if (value.isJsonObject()) { JsonObject a = value.getAsJsonObject(); out.add(new ActionSpec(string(a, "id", ""), string(a, "labelKey", ""), string(a, "confirm", true))); } return out; }
	/**
	 * Unknown sections fall back to the overview tab, which has no module requirement.
	 */
	private Tab selectedTab() { return tabs().stream().filter(value -> value.id().equals(section)).findFirst().orElse(TABS.get(0)); }
	/**
	 * A blank or null module is always available. Otherwise the snapshot's modules object must
	 * hold true, and a missing flag counts as false.
	 */
	private boolean moduleAvailable(String module) { return module == null || module.isBlank() || string(object(snapshot, "modules"), module, false); }
	/**
	 * Null when the snapshot has no parseable target uuid. Callers treat that as "no target".
	 */
	private UUID targetId() { try { return UUID.fromString(string(object(snapshot, "target"), "uuid", "")); } catch (IllegalArgumentException ignored) { return null; } }
	/**
	 * Adds a 20-high button at least 20 wide and records its paint data. When the owner flow
	 * places it, the callback moves both the widget and its paint record to the laid-out
	 * rectangle.
	 */
	private class_4185 addButton(int x, int y, int width, String label, class_4185.class_4241 press) {
		int w = Math.max(20, width);
		int h = 20;
		class_4185 button = this.method_37063(new EditorOwnerFormFlow.Control(x, y, w, h, press));
		button.method_25355(DochiGameEditorText.literal(label));
		StyledButton paint = new StyledButton(button, x, y, w, h, label);
		this.styledButtons.add(paint);
		if (this.flowsNative(y)) this.ownerFlow.nativeControl(button, x, y, w, h, h, label, r -> {
			EditorOwnerFormFlow.widget(button, r); paint.x = r.x(); paint.y = r.y(); paint.width = r.width(); paint.height = r.height();
		});
		return button; }
	/**
	 * Besides the default clearing, nulls every stored widget reference and the filter anchors, so
	 * no method reads a discarded widget.
	 */
	@Override protected void method_37067() { super.method_37067(); this.playerSearchBox = null; this.entrySearchBox = null; this.keyBox = null; this.valueBox = null; this.storedKeyBox = null; this.storedValueBox = null; this.storedTextBox = null; this.selectAllButton = null; this.trainerFilterButtons.clear(); }
	/**
	 * Text boxes are at least 24 wide, hold maxLength characters and call the responder on each
	 * edit. Like buttons, they may be laid out by the owner flow, which updates the paint record.
	 */
	private class_342 addBox(int x, int y, int width, String value, int maxLength, Consumer<String> responder) { class_342 box = new EditorTextField(this.field_22793, x, y, Math.max(24, width), 20, DochiGameEditorText.literal("")); box.method_1858(false); box.method_1880(maxLength); setBoxValue(box, value); if (responder != null) box.method_1863(responder); FieldStyle paint = new FieldStyle(box, x, y, width, 20); this.fieldStyles.add(paint); if (this.flowsNative(y)) this.ownerFlow.nativeControl(box, x, y, width, 20, 20, "", r -> {
			paint.x = r.x(); paint.y = r.y(); paint.width = r.width(); paint.height = r.height(); EditorOwnerFormFlow.widget(box, r);
		}); return this.method_37063(box); }
	/**
	 * Draws backdrops only for boxes that are not EditorTextField, clipped to each box's
	 * owner-flow area.
	 */
	private void drawFieldBackdrops(class_332 graphics) { for (FieldStyle field : this.fieldStyles) {
		if (field.box() instanceof EditorTextField) continue;
		boolean clip = this.ownerFlow.clip(graphics, field.box());
		try {
		boolean focused = field.box().method_25370();
		if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(), field.width(), field.height(), focused)) {
			graphics.method_25294(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), -15460320);
			graphics.method_49601(field.x(), field.y(), field.width(), field.height(), focused ? -6437377 : -12037793);
		}
		} finally { this.ownerFlow.unclip(graphics, clip); }
	} }
	/**
	 * Paints every recorded button inside its owner-flow clip. Non-ACTION roles use
	 * EditorFormStyle, while ACTION buttons try the skin first and fall back to a plain control
	 * with a centred label.
	 */
	private void drawStyledButtons(class_332 graphics, int mouseX, int mouseY) { for (StyledButton button : this.styledButtons) { boolean clip = this.ownerFlow.clip(graphics, button.button());
		try {
		// The criteria button's label is refreshed every frame, because toggling criteria in the
		// dropdown does not rebuild the screen.
		if (button.role == EditorFormStyle.Role.CHOICE && "advancements".equals(this.section))
			button.label = this.criteria().isEmpty() ? tr("screen.dochi.admin.all_criteria")
					: class_1074.method_4662("screen.dochi.admin.criteria_count", Integer.valueOf(this.criteria().size()));
		boolean hovered = this.ownerFlow.allows(button.button(), mouseX, mouseY)
				&& inside(mouseX, mouseY, button.x(), button.y(), button.width(), button.height());
		boolean active = button.button().field_22763;
		if (button.role != EditorFormStyle.Role.ACTION) { EditorFormStyle.draw(graphics, this.field_22793, button.x, button.y, button.width, button.height, button.label, button.role, button.selected, active, hovered); continue; }
		if (!DrmUiSkinRenderer.drawClientToolbarButton(graphics, this.field_22793,
				button.x(), button.y(), button.width(), button.height(), button.label(), active, hovered)) {
			DrmUiSkinRenderer.drawClientControl(graphics, button.x(), button.y(), button.width(), button.height(), active, hovered);
			EditorLabelUi.drawControl(graphics, this.field_22793,
					DochiGameEditorText.literal(button.label()), button.x(), button.y(), button.width(),
					button.height(), 6, true, active ? DrmUiTextColors.primary() : -9472126, false);
		}
		} finally { this.ownerFlow.unclip(graphics, clip); }
	} }
	private void drawPanel(class_332 graphics, int x, int y, int width, int height) {
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height,
				-1256250840, -12959926);
	}
	/**
	 * The 1-pixel separators sit 3 pixels into each 7-pixel gap between panels and span the panel
	 * height less 2 at each end.
	 */
	private void drawVerticalSeparators(class_332 graphics, AdminLayout layout) {
		int top = layout.players().y() + 2;
		int bottom = layout.players().y() + layout.players().height() - 2;
		for (int x : new int[] {layout.players().right() + 3, layout.categories().right() + 3, layout.entries().right() + 3})
			graphics.method_25294(x, top, x + 1, bottom, -10787726);
	}
	/**
	 * Draws a caption and value pair. The caption column is a third of the panel, clamped to
	 * 72..118, so a 300-wide panel gives 100. Owner-flow keys include the panel x and the row y to
	 * keep every pair distinct.
	 */
	private void drawInfo(class_332 graphics, Panel panel, int y, String label, String value) {
		int labelWidth = Math.min(118, Math.max(72, panel.width() / 3));
		if (this.backgroundPass) {
			EditorLabelUi.draw(graphics, this.field_22793,
					DochiGameEditorText.literal(label), panel.x() + 10, y, labelWidth,
					DrmUiTextColors.secondary(), false);
			return;
		}
		this.ownerFlow.text("info-label:" + panel.x() + ":" + y, this.field_22793, label, panel.x() + 10,
				y, labelWidth, DrmUiTextColors.secondary(), false, false);
		this.ownerFlow.text("info-value:" + panel.x() + ":" + y, this.field_22793, value,
				panel.x() + 12 + labelWidth, y, Math.max(1, panel.width() - labelWidth - 24), -920071, false, false);
	}
	/**
	 * Returns the y just below the drawn text, which callers use to stack the next block.
	 */
	private int drawWrapped(class_332 graphics, String value, int x, int y, int maxWidth, int color, int oldBudget) {
		if (this.backgroundPass) {
			EditorLabelUi.draw(graphics, this.field_22793,
					DochiGameEditorText.literal(value), x, y, Math.max(1, maxWidth), color, false);
			return y + this.labelHeight(value, maxWidth);
		}
		return y + this.ownerFlow.text("paragraph:" + x + ":" + y, this.field_22793,
				value, x, y, Math.max(1, maxWidth), color, false, false);
	}
	/**
	 * Rendering errors, including linkage errors from other item code, are swallowed so one bad
	 * icon does not stop the frame.
	 */
	private void renderCurrencyIcon(class_332 graphics, JsonObject entry, int x, int y, int size) {
		class_1799 stack = currencyStack(entry);
		if (stack.method_7960()) return;
		try { ItemRenderUtil.renderScaled(graphics, stack, x, y, size); }
		catch (RuntimeException | LinkageError ignored) { }
	}
	/**
	 * Builds an item stack from itemIcon and the optional itemNbt. An unparseable id, an unknown
	 * item or any failure yields the empty stack.
	 */
	private static class_1799 currencyStack(JsonObject entry) {
		String itemId = string(entry, "itemIcon", "").trim();
		class_2960 location = class_2960.method_12829(itemId);
		if (location == null) return class_1799.field_8037;
		try {
			class_1792 item = class_7923.field_41178.method_17966(location).orElse(null);
			if (item == null) return class_1799.field_8037;
			class_1799 stack = new class_1799(item);
			String nbt = string(entry, "itemNbt", "");
			if (!nbt.isBlank()) DochiItemStackCompat.applyLegacyTag(stack, nbt);
			return stack;
		} catch (RuntimeException | LinkageError ignored) {
			return class_1799.field_8037;
		}
	}
	/**
	 * Shows the item name with its id and " + NBT" when a tag is present, the raw id when no stack
	 * could be built, or a no-item label when the id is blank.
	 */
	private String currencyItemDescription(JsonObject entry) {
		class_1799 stack = currencyStack(entry);
		String id = string(entry, "itemIcon", "");
		if (stack.method_7960()) return id.isBlank() ? tr("screen.dochi.admin.currency.no_item") : id;
		try {
			String name = stack.method_7964().getString();
			String suffix = string(entry, "itemNbt", "").isBlank() ? "" : " + NBT";
			return name + " (" + id + ")" + suffix;
		} catch (RuntimeException | LinkageError ignored) { return id; }
	}
	private String yesNo(boolean value) { return value ? tr("screen.dochi.admin.enabled") : tr("screen.dochi.admin.disabled"); }
	private String storedTypeLabel(String type) { return tr("screen.dochi.admin.stored.type." + normalizeStoredType(type)); }
	private static String storedTypeValue(StoredEditor editor) { return editor == null ? "" : editor.value; }
	/**
	 * Anything other than "number" or "boolean", after trimming and lower-casing, becomes
	 * "string".
	 */
	private static String normalizeStoredType(String type) {
		String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
		return "number".equals(clean) || "boolean".equals(clean) ? clean : "string";
	}
	/**
	 * Whole finite values within the long range print without a fraction, so 3.0 gives "3". Others
	 * use Double.toString, so 2.5 gives "2.5" and NaN gives "NaN".
	 */
	private static String trimNumber(double value) {
		if (Double.isFinite(value) && value == Math.rint(value)
				&& value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}
	/**
	 * Splits the width into player, category, list and tool panels with 7-pixel gaps. At 960 by
	 * 540: total is 899, players 184, categories 142 (920 / 7 = 131, raised to the minimum),
	 * remaining 573, list 275 and tools 298, which is at least 286 so no adjustment is needed. The
	 * height is 446 with no status text and no batch bar.
	 */
	private AdminLayout panelLayout() {
		int width = this.editorWidth();
		int height = this.editorHeight();
		int left = 20;
		int top = 60;
		int gap = 7;
		int total = width - 40 - gap * 3;
		int playerWidth = clamp((width - 40) / 5, 180, 210);
		int categoryWidth = clamp((width - 40) / 7, 142, 160);
		int remaining = total - playerWidth - categoryWidth;
		int listWidth = clamp(Math.round(remaining * 0.48F), 260, 560);
		int toolWidth = remaining - listWidth;
		// The tool panel needs at least 286. The shortfall is taken from the list, which never
		// goes below 240.
		if (toolWidth < 286) {
			listWidth = Math.max(240, listWidth - (286 - toolWidth));
			toolWidth = remaining - listWidth;
		}
		int panelHeight = height - 94 - (this.statusHeight() - 18) - progressHeight();
		Panel players = new Panel(left, top, playerWidth, panelHeight);
		Panel categories = new Panel(players.right() + gap, top, categoryWidth, panelHeight);
		Panel entries = new Panel(categories.right() + gap, top, listWidth, panelHeight);
		Panel tools = new Panel(entries.right() + gap, top, toolWidth, panelHeight);
		return new AdminLayout(players, categories, entries, tools);
	}
	/**
	 * The stored-data flyout is at most 600 by 340, keeps 40 of margin on each side of smaller
	 * editors, and is centred.
	 */
	private Flyout storedFlyout() {
		int width = Math.min(600, this.editorWidth() - 80);
		int height = Math.min(340, this.editorHeight() - 80);
		return new Flyout((this.editorWidth() - width) / 2, (this.editorHeight() - height) / 2, width, height);
	}
	/**
	 * Keeps JSON objects whose id, title, subtitle, state, chapter, quest, item icon or physical
	 * item contain the query, ignoring case. A blank query keeps every object, and non-objects are
	 * always dropped.
	 */
	private static List<JsonObject> filtered(JsonArray source, String query) { List<JsonObject> out = new ArrayList<>(); String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT); for (JsonElement value : source) { if (!value.isJsonObject()) continue; JsonObject entry = value.getAsJsonObject(); String haystack = string(entry, "id", "") + " " + string(entry, "title", "") + " " + string(entry, "subtitle", "") + " " + string(entry, "state", "") + " " + string(entry, "chapterTitle", "") + " " + string(entry, "questTitle", "") + " " + string(entry, "itemIcon", "") + " " + string(entry, "physicalItemId", "");
		if (needle.isBlank() || haystack.toLowerCase(Locale.ROOT).contains(needle)) out.add(entry); } return out; }
	/**
	 * Null, malformed or non-object payloads all become an empty object, so callers never see
	 * null.
	 */
	private static JsonObject parse(String payload) { try { JsonElement value = JsonParser.parseString(payload == null ? "{}" : payload); return value.isJsonObject() ? value.getAsJsonObject() : new JsonObject(); } catch (RuntimeException ignored) { return new JsonObject(); } }
	/**
	 * Lenient readers: a missing parent, a missing key or a wrong JSON type returns an empty
	 * container or the fallback instead of throwing.
	 */
	private static JsonObject object(JsonObject parent, String key) { JsonElement value = parent == null ? null : parent.get(key); return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject(); }
	private static JsonArray array(JsonObject parent, String key) { JsonElement value = parent == null ? null : parent.get(key); return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray(); }
	private static String string(JsonObject object, String key, String fallback) { JsonElement value = object == null ? null : object.get(key); try { return value == null ? fallback : value.getAsString(); } catch (RuntimeException ignored) { return fallback; } }
	/**
	 * Boolean variant of string, told apart only by its fallback type.
	 */
	private static boolean string(JsonObject object, String key, boolean fallback) { JsonElement value = object == null ? null : object.get(key); try { return value == null ? fallback : value.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; } }
	private static int integer(JsonObject object, String key, int fallback) { JsonElement value = object == null ? null : object.get(key); try { return value == null ? fallback : value.getAsInt(); } catch (RuntimeException ignored) { return fallback; } }
	private static long longValue(JsonObject object, String key, long fallback) { JsonElement value = object == null ? null : object.get(key); try { return value == null ? fallback : value.getAsLong(); } catch (RuntimeException ignored) { return fallback; } }
	/**
	 * Elements that cannot be read as strings, such as nested objects, are skipped.
	 */
	private static String join(JsonArray values) { List<String> out = new ArrayList<>(); for (JsonElement value : values) try { out.add(value.getAsString()); } catch (RuntimeException ignored) { } return String.join(", ", out); }
	private static String boxValue(class_342 box) { return box == null ? "" : box.method_1882(); }
	private static void setBoxValue(class_342 box, String value) { if (box != null) box.method_1852(value == null ? "" : value); }
	/**
	 * Looks up "screen.dochi.admin.status." plus the code, using "ok" for a blank code. An
	 * untranslated key falls back to the raw code, or "" for null. Failures get the "!" prefix the
	 * status line uses for colour.
	 */
	private String responseText(boolean success, String code) { String key = "screen.dochi.admin.status." + (code == null || code.isBlank() ? "ok" : code); String text = class_1074.method_4662(key); if (text.equals(key)) text = code == null ? "" : code; return success ? text : "!" + text; }
	private static String tr(String key) { return class_1074.method_4662(key); }
	private static String oneLine(String value) { return value == null ? "" : value.replace('\n', ' ').replace('\r', ' '); }
	/**
	 * Scale and size come from a 960 by 540 design space. Mouse input is divided by the same scale
	 * before any hit test.
	 */
	private double renderScale() { return EditorScale.renderScale(this.field_22789, this.field_22790, 960, 540); }
	private int editorWidth() { return EditorScale.editorWidth(this.field_22789, this.renderScale(), 960); }
	private int editorHeight() { return EditorScale.editorHeight(this.field_22790, this.renderScale(), 540); }
	/**
	 * Half-open test: the left and top edges are inside, the right and bottom edges are not.
	 */
	private static boolean inside(double x, double y, int left, int top, int width, int height) { return x >= left && y >= top && x < left + width && y < top + height; }
	private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

	@Environment(EnvType.CLIENT) private record Tab(String id, String labelKey, String module) { }
	@Environment(EnvType.CLIENT) private record ActionSpec(String id, String labelKey, boolean confirm) { }
	/**
	 * The single-key constructor serves stored-data actions, which always act on one key.
	 */
	@Environment(EnvType.CLIENT) private record PendingAction(String action, List<String> keys, String value, String label) {
		PendingAction(String action, String key, String value, String label) { this(action, List.of(key), value, label); } }
	/**
	 * Mutable draft of the stored-data flyout. key is edited only in create mode, renameKey only
	 * for existing keys, and originalKey never changes.
	 */
	@Environment(EnvType.CLIENT) private static final class StoredEditor {
		private final boolean create;
		private final String originalKey;
		private String key;
		private String renameKey;
		private String type;
		private String value;
		private StoredEditor(boolean create, String originalKey, String type, String value) {
			this.create = create;
			this.originalKey = originalKey == null ? "" : originalKey;
			this.key = create ? "" : this.originalKey;
			this.renameKey = this.originalKey;
			this.type = normalizeStoredType(type);
			this.value = value == null ? "" : value;
		}
	}
	/**
	 * Paint data for one button. Position and size are updated by the owner flow, and role and
	 * selected choose how drawStyledButtons paints it.
	 */
	@Environment(EnvType.CLIENT) private static final class StyledButton {
		final class_4185 button;
		String label;
		int x;
		int y;
		int width;
		int height;
		EditorFormStyle.Role role = EditorFormStyle.Role.ACTION;
		boolean selected;
		StyledButton(class_4185 button, int x, int y, int width, int height, String label) {
			this.button = button; this.x = x; this.y = y; this.width = width; this.height = height; this.label = label; }
		class_4185 button() { return this.button; }
		String label() { return this.label; }
		int x() { return this.x; } int y() { return this.y; } int width() { return this.width; } int height() { return this.height; }
	}
	@Environment(EnvType.CLIENT) private static final class FieldStyle {
		final class_342 box;
		int x;
		int y;
		int width;
		int height;
		FieldStyle(class_342 box, int x, int y, int width, int height) {
			this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
		class_342 box() { return this.box; }
		int x() { return this.x; } int y() { return this.y; } int width() { return this.width; } int height() { return this.height; }
	}
	/**
	 * Row rectangle plus the id that a click on it acts on.
	 */
	@Environment(EnvType.CLIENT) private record HitRow(int x, int y, int width, int height, String id) {
		boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, this.x, this.y, this.width, this.height); } }
	@Environment(EnvType.CLIENT) private record Panel(int x, int y, int width, int height) { int right() { return this.x + this.width; } } @Environment(EnvType.CLIENT) private record AdminLayout(Panel players, Panel categories, Panel entries, Panel tools) { }
	@Environment(EnvType.CLIENT) private record Flyout(int x, int y, int width, int height) { }
	/**
	 * Text of the key and value boxes saved before a rebuild. method_25426 writes it back once and
	 * then clears the pending flag.
	 */
	private String navigationKey = "";
	private String navigationValue = "";
	private boolean navigationFieldsPending;
	private void rememberNavigationFields() { this.navigationKey = boxValue(this.keyBox); this.navigationValue = boxValue(this.valueBox); this.navigationFieldsPending = true; }
	private int labelHeight(String text, int width) { return EditorLabelUi.height(this.field_22793, DochiGameEditorText.literal(text), Math.max(1, width)); }
	/**
	 * The search box sits under the panel title and the "search" caption, whose heights follow
	 * their wrapped text.
	 */
	private int searchY(Panel panel, String titleKey) { return panel.y() + 14 + this.labelHeight(tr(titleKey), panel.width() - 16) + this.labelHeight(tr("screen.dochi.admin.search"), panel.width() - 16); }
	private void header(class_332 graphics, Panel panel, String titleKey, boolean search) {
		EditorLabelUi.draw(graphics, this.field_22793,
				DochiGameEditorText.literal(tr(titleKey)), panel.x() + 8, panel.y() + 6,
				panel.width() - 16, -920071, false);
		if (search) EditorLabelUi.draw(graphics, this.field_22793,
				DochiGameEditorText.literal(tr("screen.dochi.admin.search")), panel.x() + 8,
				panel.y() + 10 + this.labelHeight(tr(titleKey), panel.width() - 16),
				panel.width() - 16, DrmUiTextColors.secondary(), false);
	}
	/**
	 * Starts a new owner-flow form named after the current mode and sets the area it may lay out:
	 * the confirmation text block, the stored flyout above its footer, or the tool panel (plus the
	 * entry panel on the overview, whose text is drawn there).
	 */
	private void beginOwnerForm() { this.ownerFlow.reset(this.confirmation != null ? "admin-confirm"
				: this.storedEditor != null ? "admin-stored" : "admin-" + this.section);
		if (this.confirmation != null) {
			int x = this.editorWidth() / 2 - 160;
			int y = this.editorHeight() / 2 - 110;
			this.ownerFlow.region(x + 14, y + 12, 292, 154);
		} else if (this.storedEditor != null) {
			Flyout f = this.storedFlyout(); this.ownerFlow.region(f.x() + 12, f.y() + 12,
					f.width() - 24, f.height() - 60);
		} else {
			AdminLayout layout = this.panelLayout();
			Panel p = layout.tools();
			this.ownerFlow.region(p.x() + 4, p.y() + 4, p.width() - 8, p.height() - 8);
			if ("overview".equals(this.section)) {
				p = layout.entries();
				this.ownerFlow.region(p.x() + 4, p.y() + 24, p.width() - 8, p.height() - 30);
			}
		}
	}
	/**
	 * Decides whether a new control is laid out by the owner flow. Confirmation buttons never are.
	 * In the stored flyout, controls more than 40 above its bottom are, so the footer buttons at
	 * bottom - 36 keep their fixed spots. In the main form, the top bar at y 16 stays fixed while
	 * everything from y 50 down is laid out.
	 */
	private boolean flowsNative(int y) {
		if (this.confirmation != null) return false;
		if (this.storedEditor != null) return y < this.storedFlyout().y() + this.storedFlyout().height() - 40;
		return y >= 50;
	}
	/**
	 * The text width runs to the right edge of the flyout or of the panel that contains x, less a
	 * margin, or to the editor edge less 20 for the top bar.
	 */
	private void drawAdminText(class_332 graphics, Object key, String text, int x, int y, int color, boolean shadow) {
		int width = this.editorWidth() - x - 20;
		if (this.modalPass) {
			if (this.storedEditor != null) { Flyout f = this.storedFlyout(); width = f.x() + f.width() - 20 - x; }
			else width = this.editorWidth() / 2 + 142 - x;
		} else if (y >= 50) for (Panel p : List.of(this.panelLayout().players(), this.panelLayout().categories(),
				this.panelLayout().entries(), this.panelLayout().tools())) if (x >= p.x() && x < p.right()) { width = p.right() - x - 12; break; }
		if (this.backgroundPass) EditorLabelUi.draw(graphics, this.field_22793, DochiGameEditorText.literal(text == null ? "" : text), x, y, Math.max(1, width), color, shadow);
		else this.ownerFlow.text(key, this.field_22793, text, x, y, Math.max(1, width), color, shadow, false);
	}
	/**
	 * Draws owner-flow text, field backdrops and then each renderable widget inside its owner-flow
	 * clip.
	 */
	private void renderOwnerWidgets(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		this.ownerFlow.draw(graphics, this.field_22793);
		this.drawFieldBackdrops(graphics);
		for (class_364 listener : this.method_25396()) {
			if (!(listener instanceof class_4068 renderable)) continue;
			boolean clip = this.ownerFlow.clip(graphics, listener);
			try { renderable.method_25394(graphics, mouseX, mouseY, partialTick); }
			finally { this.ownerFlow.unclip(graphics, clip); }
		}
	}
	/**
	 * Drag coordinates and deltas are scaled into editor space. The multiline scrollbar gets first
	 * chance before the owner flow, the summaries and the lists.
	 */
	@Override public boolean method_25403(double x, double y, int button, double dx, double dy) {
		if (EditorDropdownLayer.drag(this, y)) return true;
		double scale = this.renderScale();
		x /= scale;
		y /= scale;
		if (this.storedTextBox != null && EditorMultilineScrollbar.dragged(this.storedTextBox, x, y, button)) return true;
		return this.ownerFlow.drag(x, y, button) || this.summaryDocuments.dragged(x, y, button) || this.playerList.mouseDragged(x, y, button) || this.categoryList.mouseDragged(x, y, button) || this.entryList.mouseDragged(x, y, button) || super.method_25403(x, y, button, dx / scale, dy / scale);
	}
	@Override public boolean method_25406(double x, double y, int button) {
		// Release every gesture; short-circuit would strand others.
		boolean consumed = EditorDropdownLayer.release(this)
				| EditorMultilineScrollbar.released(this.storedTextBox, button)
				| this.ownerFlow.release(button)
				| this.summaryDocuments.released(button) | this.playerList.mouseReleased(button)
				| this.categoryList.mouseReleased(button) | this.entryList.mouseReleased(button);
		// The default release handling also gets scaled coordinates, and its result is combined
		// with the gestures above.
		boolean nativeReleased = super.method_25406(x / this.renderScale(), y / this.renderScale(), button);
		return consumed || nativeReleased;
	}
	/**
	 * Buttons are the label width plus 20, and never less than 48.
	 */
	private int buttonWidth(String label) { return Math.max(48, this.field_22793.method_1727(label) + 20); }
	/**
	 * Number fields are 140 wide, criteria fields 360 and other fields 240, each capped to the
	 * panel width less 24.
	 */
	private int fieldWidth(Panel panel, String role) { return Math.min(panel.width() - 24, "number".equals(role) ? 140 : "criteria".equals(role) ? 360 : 240); }
	/**
	 * The status area is at least 18 high and grows with wrapped status text plus 4.
	 */
	private int statusHeight() { return this.status.isBlank() ? 18 : Math.max(18, this.labelHeight(this.status, this.editorWidth() - 48) + 4); }
	/**
	 * On the trainer section the select-all control goes 24 below the third filter button, which
	 * may have wrapped to a second row.
	 */
	private int selectAllY(Panel panel) { if ("trainer_battles".equals(this.section)) return this.trainerFilterCells(panel).get(2).y() + 24; return this.searchY(panel, "screen.dochi.admin.data_list") + 24; }
	private String trainerFilterLabel(String group) { return tr("screen.dochi.admin.trainer.filter." + group) + ": " + tr("screen.dochi.admin.trainer.filter." + this.trainerFilters.summary(group)); }
	/**
	 * Places the wins, names and sort filter buttons after the search box. A button wraps 24 lower
	 * when it would pass the right edge, unless it is first in its row, and each is capped to the
	 * panel width.
	 */
	private List<Panel> trainerFilterCells(Panel panel) { List<Panel> cells = new ArrayList<>(); int x = panel.x() + 8; int y = this.searchY(panel, "screen.dochi.admin.data_list") + 24; for (String group : List.of("wins", "names", "sort")) { int width = this.buttonWidth(this.trainerFilterLabel(group)); if (x + width > panel.right() - 8 && x > panel.x() + 8) { x = panel.x() + 8; y += 24; } cells.add(new Panel(x, y, Math.min(width, panel.width() - 16), 20)); x += width + 6; } return cells; }
	/**
	 * Filter buttons are disabled while a batch runs, because changing the filter reshapes the
	 * list being mutated.
	 */
	private void buildTrainerFilters(Panel panel) { List<Panel> cells = this.trainerFilterCells(panel); List<String> groups = List.of("wins", "names", "sort"); for (int i = 0; i < groups.size(); i++) { String group = groups.get(i); Panel cell = cells.get(i); class_4185 button = this.addButton(cell.x(), cell.y(), cell.width(), this.trainerFilterLabel(group), anchor -> this.openTrainerFilter(group, anchor)); button.field_22763 = !this.batch.active(); this.trainerFilterButtons.put(group, button); } }
	/**
	 * Applying a filter drops the cached rows and rebuilds, which closes the dropdown. Check-style
	 * groups are then reopened on the new button so several options can be toggled in a row, while
	 * the single-choice sort dropdown stays closed.
	 */
	private void openTrainerFilter(String group, class_4185 anchor) { List<EditorInlineDropdown.Option> options = new ArrayList<>(); for (String id : DrmAdminTrainerFilters.options(group)) options.add(new EditorInlineDropdown.Option(id, tr("screen.dochi.admin.trainer.filter." + id))); Consumer<String> apply = choice -> { this.trainerFilters.choose(group, choice); this.cachedEntries = null; this.entryScroll = 0; this.entryList.reset(); this.entryRowsForView(); this.rebuildKeepingFields(); if (!"sort".equals(group)) this.openTrainerFilter(group, this.trainerFilterButtons.get(group)); };
		if ("sort".equals(group)) EditorDropdownLayer.open(this, this.field_22793, anchor, options,
				this.trainerFilters.summary(group), this.editorWidth(), this.editorHeight(), this.renderScale(), apply);
		else EditorDropdownLayer.openChecks(this, this.field_22793, anchor, options,
				option -> this.trainerFilters.checked(group, option),
				this.editorWidth(), this.editorHeight(), this.renderScale(), apply); }
	/**
	 * Returns the live, order-keeping set for the current target and section, creating it on first
	 * use.
	 */
	private Set<String> checked() { return this.checkedTargets.computeIfAbsent(this.targetId() + ":" + this.section, k -> new LinkedHashSet<>()); }
	/**
	 * Removes checks whose ids are no longer in the section data, and bumps checkRevision only
	 * when something was removed.
	 */
	private void pruneChecks() { Set<String> ids = new HashSet<>(); for (JsonElement e : this.sectionEntries()) if (e.isJsonObject()) ids.add(string(e.getAsJsonObject(), "id", "")); if (this.checked().retainAll(ids)) this.checkRevision++; }
	/**
	 * Acts on the filtered rows only. If every one is already checked they are all unchecked;
	 * otherwise they are all checked.
	 */
	private void toggleAll() { if (this.batch.active()) return; List<JsonObject> filtered = this.entryRowsForView().entries(); boolean all = !filtered.isEmpty() && filtered.stream().allMatch(row -> this.checked().contains(string(row, "id", ""))); for (JsonObject e : filtered) { String id = string(e, "id", ""); if (all) this.checked().remove(id); else this.checked().add(id); } this.checkRevision++; this.rebuildKeepingFields(); }
	private void rebuildKeepingFields() { this.rememberNavigationFields(); this.method_25426(); }
	/**
	 * Combines completed and total steps, the percentage rounded down, and a stopped, running or
	 * confirmed state, plus the queued count when above zero.
	 */
	private String progressLabel() { String state = tr(this.batch.stopped() ? "screen.dochi.admin.progress.stopped" : this.batch.active() ? "screen.dochi.admin.progress.running" : "screen.dochi.admin.progress.confirmed"); if (this.batch.queued() > 0) state += " · " + class_1074.method_4662("screen.dochi.admin.progress.queued", this.batch.queued()); return class_1074.method_4662("screen.dochi.admin.progress.label", this.batch.completed(), this.batch.total(), (int) Math.floor(this.batch.progress() * 100.0D), state); }
	/**
	 * The batch bar takes no space until a batch has been started.
	 */
	private int progressHeight() { return this.batch.total() == 0 ? 0 : this.labelHeight(this.progressLabel(), Math.min(420, this.editorWidth() - 48)) + 18; }
	/**
	 * Draws an 8-high bar above the status line. For example, 420 wide at progress 0.5 fills
	 * floor(418 * 0.5) = 209 pixels.
	 */
	private void renderBatchProgress(class_332 graphics) { if (this.batch.total() == 0) return; int x = 24, w = Math.min(420, this.editorWidth() - 48), y = this.editorHeight() - 12 - this.statusHeight() - 10; int color = this.batch.stopped() ? -29813 : this.batch.active() ? -7489537 : -5767312; graphics.method_25294(x, y, x + w, y + 8, -15393756); graphics.method_49601(x, y, w, 8, -10391424); int fill = (int) Math.floor((w - 2) * this.batch.progress()); if (fill > 0) graphics.method_25294(x + 1, y + 1, x + 1 + fill, y + 7, color); EditorLabelUi.draw(graphics, this.field_22793, DochiGameEditorText.literal(this.progressLabel()), x, y - 4 - this.labelHeight(this.progressLabel(), w), w, color, false); }
	private String batchProgress() { return class_1074.method_4662("screen.dochi.admin.batch_progress", Integer.valueOf(this.batch.completed()), Integer.valueOf(this.batch.total())); }
	/**
	 * Returns the live criteria set for the selected advancement of the current target, creating
	 * it on first use.
	 */
	private Set<String> criteria() { return this.checkedCriteria.computeIfAbsent(this.targetId() + ":" + this.selectedEntryId, k -> new LinkedHashSet<>()); }
	/**
	 * The empty-id option stands for all criteria. It shows as checked while the set is empty, and
	 * choosing it clears the set. Any other option toggles one criterion.
	 */
	private void openCriteria(class_4185 anchor) { JsonObject entry = this.selectedEntry(); if (entry == null) return; List<EditorInlineDropdown.Option> options = new ArrayList<>(); options.add(new EditorInlineDropdown.Option("", tr("screen.dochi.admin.all_criteria"))); for (JsonElement e : array(entry, "criteria")) { String id = e.getAsString(); options.add(new EditorInlineDropdown.Option(id, id)); } EditorDropdownLayer.openChecks(this, this.field_22793, anchor, options,
			criterion -> criterion.isEmpty() ? this.criteria().isEmpty()
					: this.criteria().contains(criterion), this.editorWidth(), this.editorHeight(),
			this.renderScale(), criterion -> {
				if (criterion.isEmpty()) this.criteria().clear();
				else if (!this.criteria().remove(criterion)) this.criteria().add(criterion);
			}); }
	/**
	 * Runs once per frame. It stops the batch when the target or section changed, handles a
	 * timeout, fires a due follow-up snapshot request, and sends the next key DrmAdminBatch
	 * releases, stamped with the snapshot's current revision.
	 */
	private void pumpBatch() {
		long now = System.nanoTime();
		if (this.batch.active() && (!Objects.equals(this.batchTarget, this.targetId()) || !this.batchSection.equals(this.section))) {
			this.batch.stop();
			this.scheduleBatchRefresh();
		}
		if (this.batch.timedOut(now)) {
			this.batch.stop(); this.scheduleBatchRefresh();
			this.status = "!" + this.batchProgress() + " · " + tr("screen.dochi.admin.batch_timeout");
			this.method_25426();
			return;
		}
		// The subtraction handles nanoTime wrap. The request fires once, and the deadline is reset
		// to 0 before sending.
		if (!this.batch.active() && this.batchRefreshAt != 0L && now - this.batchRefreshAt >= 0L) {
			this.batchRefreshAt = 0L;
			UUID target = this.targetId();
			if (target != null) DrmAdminNetwork.requestSnapshot(target);
		}
		String key = this.batch.poll(now);
		if (key != null) {
			UUID target = this.targetId();
			// Without a readable target no key can be sent, so the batch stops and a refresh is
			// scheduled instead.
			if (target == null) { this.batch.stop(); this.scheduleBatchRefresh(); return; }
			this.batchRevision = longValue(this.snapshot, "revision", 0L);
			DrmAdminNetwork.mutateBatch(target, this.batchRevision, this.batchSection,
					this.batch.action(), key, this.batch.value());
		} }
	/**
	 * Blocks new mutations and asks for fresh data 650 ms (650,000,000 ns) later, giving the
	 * server time to settle after the last step.
	 */
	private void scheduleBatchRefresh() { this.awaitingRefresh = true; this.batchRefreshAt = System.nanoTime() + 650_000_000L; }
	/**
	 * A batch reply is ignored unless the target, section, in-flight key and previous revision all
	 * match what was sent. It counts as accepted only if it succeeded, the target is unchanged,
	 * the snapshot revision is still the one sent, and the new revision is exactly one higher.
	 */
	private void applyBatchResponse(boolean success, String code, String payload) {
		if (!this.batch.waiting()) return;
		JsonObject reply = parse(payload);
		if (!String.valueOf(this.batchTarget).equals(string(reply, "targetId", "")) || !this.batchSection.equals(string(reply, "section", ""))
				|| !Objects.equals(this.batch.inFlight(), string(reply, "key", ""))
				|| longValue(reply, "previousRevision", -1L) != this.batchRevision) return;
		boolean accepted = success && Objects.equals(this.batchTarget, this.targetId())
				&& this.batchRevision == longValue(this.snapshot, "revision", -1L)
				&& longValue(reply, "revision", -1L) == this.batchRevision + 1L;
		if (accepted) {
			// Advances the local revision so the next key is sent against it. For example, a step
			// sent at revision 41 that returns 42 makes the next step send 42.
			this.snapshot.addProperty("revision", longValue(reply, "revision", 0L));
			this.checked().remove(this.batch.inFlight());
			this.checkRevision++;
		}
		this.batch.acknowledge(accepted, "queued".equals(code), System.nanoTime());
		this.status = (accepted ? "" : "!") + this.batchProgress() + " · "
				+ this.responseText(success, code).replaceFirst("^!", "");
		// When the last step is settled, the screen waits for a full snapshot and rebuilds to
		// re-enable controls as allowed.
		if (!this.batch.active()) {
			this.scheduleBatchRefresh();
			this.method_25426();
		} }
	/**
	 * One cached list view: its inputs (source array, query, kind, language) and its outputs
	 * (rows, labels, row index by id, and row by id).
	 */
	@Environment(EnvType.CLIENT)
	private record CachedRows(JsonArray source, String query, String kind, Object language,
			List<JsonObject> entries, List<List<class_2561>> labels,
			Map<String, Integer> index, Map<String, JsonObject> byId) { }
	/**
	 * Language is compared by object identity, so switching languages invalidates cached labels.
	 */
	private Object rowLanguage() { return class_2477.method_10517(); }
	/**
	 * The source array is compared by identity. A new snapshot brings new arrays, which forces a
	 * rebuild even for an unchanged query.
	 */
	private boolean matchesRows(CachedRows cached, JsonArray source, String query, String kind) {
		return cached != null && cached.source() == source && cached.query().equals(query)
				&& cached.kind().equals(kind) && cached.language() == this.rowLanguage();
	}
	private CachedRows playerRowsForView() { JsonArray source = array(this.snapshot, "players"); if (this.matchesRows(this.cachedPlayers, source, this.playerSearch, "players")) return this.cachedPlayers; return this.cachedPlayers = this.buildRows(source, this.playerSearch, "players"); }
	/**
	 * Trainer rows are filtered and sorted by trainerFilters. Checks on trainers hidden by the
	 * filters are dropped, and the selection moves to the first visible trainer when the current
	 * one is hidden.
	 */
	private CachedRows entryRowsForView() { JsonArray source = this.sectionEntries(); if (this.matchesRows(this.cachedEntries, source, this.entrySearch, this.section)) return this.cachedEntries; this.cachedEntries = this.buildRows(source, this.entrySearch, this.section); if ("trainer_battles".equals(this.section)) { if (this.checked().retainAll(this.cachedEntries.index().keySet())) this.checkRevision++; if (!this.cachedEntries.index().containsKey(this.selectedEntryId)) this.selectedEntryId = this.cachedEntries.entries().isEmpty() ? "" : string(this.cachedEntries.entries().get(0), "id", ""); } return this.cachedEntries; }
	/**
	 * byId holds every source row for normal sections, so hidden selections and checks still
	 * resolve, but only the filtered rows for trainers. A repeated id keeps the last row in byId
	 * and the last position in index.
	 */
	private CachedRows buildRows(JsonArray source, String query, String kind) { List<JsonObject> values = "trainer_battles".equals(kind) ? this.trainerFilters.apply(filtered(source, query)) : List.copyOf(filtered(source, query)); List<List<class_2561>> labels = new ArrayList<>(); Map<String, Integer> index = new HashMap<>(); Map<String, JsonObject> byId = new HashMap<>(); for (JsonElement element : "trainer_battles".equals(kind) ? values : source.asList()) if (element.isJsonObject()) { JsonObject row = element.getAsJsonObject(); byId.put(string(row, "id", ""), row); }
		// Player labels show an [o] or [x] mark and a coloured online line. Entry labels show
		// title and subtitle, and currency rows show the id and balance instead.
		for (int i = 0; i < values.size(); i++) { JsonObject row = values.get(i); index.put(string(row, "id", ""), i); if ("players".equals(kind)) { boolean online = string(row, "online", false); labels.add(List.of(DochiGameEditorText.literal((online ? "[o] " : "[x] ") + string(row, "title", "")),
				DochiGameEditorText.color(DochiGameEditorText.literal(tr(online ? "screen.dochi.admin.online" : "screen.dochi.admin.offline")), online ? -5767312 : -22416))); } else { List<class_2561> text = new ArrayList<>(); text.add(DochiGameEditorText.literal(this.entryTitle(row))); text.add(DochiGameEditorText.color(DochiGameEditorText.literal("currency".equals(kind) ? string(row, "id", "") : this.entrySubtitle(row)), -7489537)); if ("currency".equals(kind)) text.add(DochiGameEditorText.literal(tr("screen.dochi.admin.currency.balance") + ": " + longValue(row, "value", 0L))); labels.add(List.copyOf(text)); } }
		return new CachedRows(source, query, kind, this.rowLanguage(), values, List.copyOf(labels), Map.copyOf(index), Map.copyOf(byId)); }
	/**
	 * Rebuilt only when the language object changes or a rebuild cleared the cache. Tabs whose
	 * module is unavailable get a second line saying so.
	 */
	private List<List<class_2561>> categoryLabels() { if (this.cachedCategoryLabels == null || this.cachedCategoryLanguage != this.rowLanguage()) { this.cachedCategoryLanguage = this.rowLanguage(); List<List<class_2561>> labels = new ArrayList<>(); for (Tab tab : this.tabs()) { List<class_2561> text = new ArrayList<>(); text.add(DochiGameEditorText.literal(tr(tab.labelKey()))); if (!this.moduleAvailable(tab.module())) text.add(DochiGameEditorText.literal(tr("screen.dochi.admin.unavailable"))); labels.add(List.copyOf(text)); } this.cachedCategoryLabels = List.copyOf(labels); } return this.cachedCategoryLabels; }
	/**
	 * Recomputes the select-all label and checked state only when the row view, the check revision
	 * or the batch state changed. It then copies them into the button's paint record, and enables
	 * the button only with rows present, no batch running and no refresh pending.
	 */
	private void updateSelectAll(CachedRows view) { if (this.selectAllButton == null) return; if (this.paintedRows != view || this.paintedCheckRevision != this.checkRevision || this.paintedBatchActive != this.batch.active()) { this.paintedRows = view; this.paintedCheckRevision = this.checkRevision; this.paintedBatchActive = this.batch.active(); this.paintedCheckLabel = tr("screen.dochi.admin.select_filtered") + " · " + this.checked().size(); this.paintedAllChecked = !view.entries().isEmpty() && view.entries().stream().allMatch(e -> this.checked().contains(string(e, "id", ""))); this.selectAllButton.method_25355(DochiGameEditorText.literal(this.paintedCheckLabel)); }
		for (StyledButton paint : this.styledButtons) if (paint.button == this.selectAllButton) { paint.label = this.paintedCheckLabel; paint.selected = this.paintedAllChecked; break; }
		this.selectAllButton.field_22763 = !view.entries().isEmpty() && !this.batch.active() && !this.awaitingRefresh; }
}
