/*
 * Client-side admin screen that shows one target player's server-side data from a JSON snapshot
 * and lets an operator change it. The layout has four side-by-side panels: a player list, a
 * section list (built-in tabs plus add-on sections named in the snapshot), a searchable and
 * checkable entry list, and a tool panel whose widgets depend on the section. init() rebuilds
 * every widget from the screen state, and render() reads that state each frame while also filling
 * the hit-row lists that mouse clicks use. Mutations go into a DrmAdminBatch that pumpBatch()
 * drains from the render loop, sending one key per network request. Replies arrive through
 * applyResponse(), and once a batch ends a fresh snapshot is requested 650 ms later.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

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

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Screen state lives in mutable fields and is rebuilt by init() after almost every change, so any
 * new state that affects widgets must either be read in init() or call init() (or
 * rebuildKeepingFields()) after changing. Drawing is in editor coordinates: mouse input is divided
 * by renderScale() before any hit test.
 */
final class DrmAdminScreen extends DochiEditorScreen {
    /**
     * Built-in sections in display order; add-on sections from the snapshot are appended after
     * these by tabs(). The third field is a module id that must be flagged true under the
     * snapshot's "modules" object before the tab's list and tools are shown; a blank module means
     * the tab is available whenever the screen is open.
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
     * Formats epoch-millisecond fields (last seen, pending creation time, add-on detail times) in
     * the client's default time zone, so two operators in different zones see different clock
     * times for the same value.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Applied only to the multiline string editor in the stored-data flyout; single-line boxes get
     * their own smaller limits from the maxLength argument of addBox().
     */
    private static final int STORED_VALUE_LIMIT = 262_144;
    /**
     * Case-insensitive; accepts '&' or '§' as the prefix. It removes three forms: the long hex
     * form ('x' followed by six prefixed hex digits), the '#' plus six hex digits form, and single
     * codes 0-9, a-f, k-o and r. Example: "§aHello &#ff00ffWorld" becomes "HelloWorld".
     */
    private static final Pattern LEGACY_FORMATTING =
            Pattern.compile("(?i)(?:&|§)x(?:(?:&|§)[0-9a-f]){6}|(?:&|§)#[0-9a-f]{6}|(?:&|§)[0-9a-fk-or]");
    /**
     * Whole parsed server payload. parse() returns an empty object on bad input, so this is not
     * null. It is replaced only by responses carrying both "target" and "revision", and its
     * "revision" property is bumped in place when a batch reply is accepted.
     */
    private JsonObject snapshot;
    /**
     * Id of the current tab; "overview" has no entry list, no checkboxes and no tool widgets.
     */
    private String section = "overview";
    private final DrmAdminTrainerPreview trainerPreview = new DrmAdminTrainerPreview();
    private final DrmAdminTrainerFilters trainerFilters = new DrmAdminTrainerFilters();
    private final Map<String, Button> trainerFilterButtons = new HashMap<>();
    /**
     * Highlighted row id, separate from the checked set; empty string means nothing is selected.
     * Tools such as the criteria chooser and stored editor act on this id, while batch mutations
     * act on the checked set.
     */
    private String selectedEntryId = "";
    /**
     * A leading "!" marks an error: it is stripped before drawing and switches the text colour.
     * statusHeight() grows with the text, which in turn shrinks the panels in panelLayout().
     */
    private String status = "";
    private EditBox playerSearchBox;
    private EditBox entrySearchBox;
    private EditBox keyBox;
    private EditBox valueBox;
    private EditBox storedKeyBox;
    private EditBox storedValueBox;
    private MultiLineEditBox storedTextBox;
    private String playerSearch = "";
    private String entrySearch = "";
    private int playerScroll;
    private int entryScroll;
    /**
     * Hit rectangles for the visible player rows, rebuilt during render; clicks therefore hit the
     * geometry painted in the last frame.
     */
    private final List<HitRow> playerRows = new ArrayList<>();
    private final List<HitRow> entryRows = new ArrayList<>();
    /**
     * Hit rectangles for section rows, rebuilt by renderCategoryPanel() each frame.
     */
    private final List<HitRow> tabRows = new ArrayList<>();
    /**
     * Paint records created alongside each widget by addButton(); init() relies on their order,
     * taking the last element to set a role and remembering an index to disable only tool buttons.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Paint records for edit boxes made by addBox(); their rectangles are updated when the owner
     * flow repositions the box.
     */
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * While non-null, init() builds only Confirm and Cancel, and render draws the panels
     * underneath as background with the confirmation flyout on top. It is checked before
     * storedEditor in init().
     */
    private PendingAction confirmation;
    /**
     * Draft of the stored-data editor flyout; non-null switches init() to
     * buildStoredEditorWidgets() and rendering to the flyout.
     */
    private StoredEditor storedEditor;
    /**
     * Guards the network close message so it is sent once even when onClose() runs more than once.
     */
    private boolean closeSent;
    private final EditorOwnerTextFlow ownerFlow = new EditorOwnerTextFlow();
    private final EditorLabelList playerList = new EditorLabelList();
    private final EditorLabelList categoryList = new EditorLabelList().centered(true).editorEntries(true);
    private final EditorLabelList entryList = new EditorLabelList();
    private final LabelViewportGroup summaryDocuments = new LabelViewportGroup();
    /**
     * True while panels are painted beneath a modal; drawing helpers then paint directly instead
     * of registering with ownerFlow, so the modal's owner flow contains only the modal's own
     * content.
     */
    private boolean backgroundPass;
    /**
     * True while the modal itself is drawn; drawAdminText() then measures wrap width against the
     * flyout instead of the panels.
     */
    private boolean modalPass;
    /**
     * Checked entry ids keyed by "<target uuid>:<section>" (the uuid part is "null" when the
     * target is unreadable). LinkedHashSet keeps check order, and requestMutation() copies it, so
     * keys are sent in the order they were ticked.
     */
    private final Map<String, Set<String>> checkedTargets = new HashMap<>();
    private final DrmAdminBatch batch = new DrmAdminBatch();
    private Button selectAllButton;
    private int titleX;
    private boolean awaitingRefresh;
    /**
     * Target, section and snapshot revision captured for the running batch. pumpBatch() stops the
     * batch if the visible target or section changes, and replies must echo batchRevision as their
     * previousRevision to be considered.
     */
    private UUID batchTarget;
    private String batchSection = "";
    private long batchRevision;
    /**
     * System.nanoTime() deadline for the follow-up snapshot request after a batch; 0 means none is
     * scheduled.
     */
    private long batchRefreshAt;
    /**
     * Filtered row views reused between frames while the source array, query, kind and language
     * are unchanged; cleared by init() and when a new snapshot arrives.
     */
    private CachedRows cachedPlayers;
    private CachedRows cachedEntries;
    /**
     * Counter bumped whenever checks change; updateSelectAll() compares it with
     * paintedCheckRevision to avoid recomputing the select-all label every frame.
     */
    private long checkRevision;
    private long paintedCheckRevision = -1L;
    private CachedRows paintedRows;
    private boolean paintedBatchActive;
    private String paintedCheckLabel = "";
    private boolean paintedAllChecked;
    /**
     * Section labels cached against the Language instance so a language switch rebuilds them;
     * init() also clears the cache.
     */
    private List<List<Component>> cachedCategoryLabels;
    private Object cachedCategoryLanguage;
    /**
     * Chosen advancement criteria keyed by "<target uuid>:<entry id>"; an empty set means all
     * criteria, which is also what the dropdown's blank option selects.
     */
    private final Map<String, Set<String>> checkedCriteria = new HashMap<>();

    /**
     * Draft for the stored-data flyout. In create mode the edited key is the new key; otherwise
     * originalKey stays the mutation target and renameKey holds the text of the key box for the
     * rename button.
     */
    private static final class StoredEditor {
        private final boolean create;
        private final String originalKey;
        private String key;
        private String renameKey;
        private String type;
        private String value;

        /**
         * Null inputs become empty strings and the type is normalised to string, number or
         * boolean, so the flyout can read every field without null checks.
         */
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
     * A malformed or null payload yields an empty snapshot rather than an exception; the first
     * entry of the current section, if any, becomes the selection.
     */
    DrmAdminScreen(String payload) {
        super(DochiGameEditorText.translatable("screen.dochi.admin.title"));
        this.snapshot = parse(payload);
        this.ensureEntrySelection();
    }

    /**
     * Routes a server reply by kind: trainer detail goes to the preview, "batch_result" to
     * applyBatchResponse(), and anything else may carry a new snapshot and also serves as the
     * legacy per-key batch acknowledgement. It ends by dismissing any confirmation and rebuilding
     * widgets.
     */
    void applyResponse(String kind, boolean success, String code, String payload) {
        if ("trainer_detail".equals(kind)) {
            this.trainerPreview.receive(success, payload);
            return;
        }
        if ("batch_result".equals(kind)) {
            this.applyBatchResponse(success, code, payload);
            return;
        }
        // Saves the key and value boxes before init() recreates them, so text the operator typed
        // survives the rebuild at the end of this method.
        this.rememberNavigationFields();
        // Captured before the snapshot may be replaced, so a batch reply is accepted only when the
        // target did not change underneath it.
        UUID previousTarget = this.targetId();
        boolean receivedSnapshot = false;
        if (payload != null && !payload.isBlank()) {
            JsonObject parsed = DrmAdminScreen.parse(payload);
            // Only payloads with both "target" and "revision" count as snapshots; a bare result
            // payload leaves the current snapshot and caches untouched.
            if (parsed.has("target") && parsed.has("revision")) {
                receivedSnapshot = true;
                this.snapshot = parsed;
                this.cachedPlayers = null;
                this.cachedEntries = null;
                this.ensureEntrySelection();
            }
        }
        // Drops checks for ids no longer present in the current section, which can happen after a
        // snapshot removed entries.
        this.pruneChecks();
        // A successful snapshot ends the post-batch wait, re-enabling the tool buttons that init()
        // disables while awaitingRefresh is set.
        if ("snapshot".equals(kind) && success && receivedSnapshot) {
            this.awaitingRefresh = false;
            this.batchRefreshAt = 0L;
        }
        this.status = this.responseText(success, code);
        // Legacy acknowledgement path for a key in flight. The key is accepted only when the reply
        // succeeded, was not an applied_snapshot_error, the target matched both before and after
        // and equals the batch target, and a snapshot came with it. A success that is not accepted
        // sets awaitingRefresh so tools stay disabled until a fresh snapshot.
        if (this.batch.waiting() && "result".equals(kind)) {
            boolean accepted = success && !"applied_snapshot_error".equals(code)
                    && Objects.equals(previousTarget, this.targetId())
                    && Objects.equals(this.batchTarget, this.targetId()) && receivedSnapshot;
            if (success && !accepted) {
                this.awaitingRefresh = true;
            }
            if (accepted) {
                // An accepted key is unchecked so it cannot be sent again by a later batch on the
                // same checks.
                this.checked().remove(this.batch.inFlight());
            }
            this.batch.acknowledge(accepted, "queued".equals(code), System.nanoTime());
            // The checked set may have changed, so the select-all label is recomputed on the next
            // frame.
            ++this.checkRevision;
            if (!this.batch.active()) {
                this.scheduleBatchRefresh();
            }
            // Status reads like "3/10 · <reply text>" using the batch_progress translation; the
            // reply's own "!" is removed and replaced according to acceptance, so a refused
            // success still shows as an error.
            this.status = (accepted ? "" : "!") + this.batchProgress() + " · "
                    + this.responseText(success, code).replaceFirst("^!", "");
        }
        this.confirmation = null;
        this.init();
    }

    /**
     * Rebuilds the widget tree from the current state. Caches are dropped first so the next frame
     * recomputes rows, the dropdown is closed because its anchor button is about to be destroyed,
     * and the owner form is reset before widgets register with it. Then exactly one of three forms
     * is built: confirmation, stored editor, or the main screen.
     */
    @Override
    protected void init() {
        this.cachedPlayers = null;
        this.cachedEntries = null;
        this.cachedCategoryLabels = null;
        this.paintedRows = null;
        ++this.checkRevision;
        EditorDropdownLayer.close(this);
        this.pruneChecks();
        this.clearWidgets();
        this.styledButtons.clear();
        this.fieldStyles.clear();
        this.playerRows.clear();
        this.entryRows.clear();
        this.tabRows.clear();
        // Ends any scrollbar drag in the three lists, since the widgets they were interacting with
        // are being replaced.
        this.playerList.mouseReleased(0);
        this.categoryList.mouseReleased(0);
        this.entryList.mouseReleased(0);
        this.beginOwnerForm();
        if (this.confirmation != null) {
            // Positions footer buttons inside the 320-wide confirmation flyout: Cancel's right
            // edge sits at x + 302 and Confirm sits 8 px to its left. Example: with Cancel 60
            // wide, cancelX is x + 242.
            int x = this.editorWidth() / 2 - 160;
            int y = this.editorHeight() / 2 + 76;
            String cancel = DrmAdminScreen.tr("screen.dochi.admin.cancel");
            String confirm = DrmAdminScreen.tr("screen.dochi.admin.confirm");
            int cancelX = x + 302 - this.buttonWidth(cancel);
            this.addButton(cancelX - 8 - this.buttonWidth(confirm), y, this.buttonWidth(confirm), confirm, button -> this.confirmMutation());
            this.addButton(cancelX, y, this.buttonWidth(cancel), cancel, button -> {
                this.confirmation = null;
                this.init();
            });
            // No other widgets are built while confirming, so nothing behind the flyout can
            // receive clicks through children().
            return;
        }
        if (this.storedEditor != null) {
            this.buildStoredEditorWidgets();
            return;
        }
        EditorNavigationButtons.add(this, this::addButton, this::rememberNavigationFields);
        String refreshLabel = DrmAdminScreen.tr("screen.dochi.admin.refresh");
        String closeLabel = DrmAdminScreen.tr("screen.dochi.admin.close");
        // closeX is kept because the batch lock further down identifies the Close button by this
        // position.
        int closeX = 68 + this.buttonWidth(refreshLabel) + 8;
        this.addButton(68, 16, this.buttonWidth(refreshLabel), refreshLabel, button -> this.refresh());
        this.addButton(closeX, 16, this.buttonWidth(closeLabel), closeLabel, button -> this.onClose());
        this.titleX = closeX + this.buttonWidth(closeLabel) + 16;
        AdminLayout layout = this.panelLayout();
        this.playerSearchBox = this.addBox(layout.players().x() + 6, this.searchY(layout.players(), "screen.dochi.admin.players"), layout.players().width() - 12, this.playerSearch, 64,
                value -> {
                    this.playerSearch = value;
                    this.playerScroll = 0;
                    this.playerList.reset();
                });
        // Overview has no entry list, so its entry search box and select-all checkbox are not
        // created and stay null after clearWidgets().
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
            this.selectAllButton = this.addButton(layout.entries().x() + 8, this.selectAllY(layout.entries()), layout.entries().width() - 20, "", button -> this.toggleAll());
            // addButton() appends its paint record last, so the final element is the select-all
            // button's record and is restyled as a checkbox.
            this.styledButtons.get(this.styledButtons.size() - 1).role = EditorFormStyle.Role.CHECKBOX;
        }
        // Records where tool buttons start so the awaitingRefresh loop disables only tool actions,
        // leaving refresh, close, filters and select-all usable.
        int toolStart = this.styledButtons.size();
        this.buildToolWidgets(layout.tools());
        if (this.awaitingRefresh) {
            for (int i = toolStart; i < this.styledButtons.size(); ++i) {
                this.styledButtons.get(i).button.active = false;
            }
        }
        // Restores key and value text remembered before the rebuild; consumed once so a later
        // plain init() falls back to the selection's values.
        if (this.navigationFieldsPending) {
            DrmAdminScreen.setBoxValue(this.keyBox, this.navigationKey);
            DrmAdminScreen.setBoxValue(this.valueBox, this.navigationValue);
            this.navigationFieldsPending = false;
        }
        // While a batch runs, every styled button except Close (matched by y 16 and closeX) is
        // disabled and every edit box is read-only, so the checked set and fields cannot change
        // mid-batch.
        if (this.batch.active()) {
            for (StyledButton paint : this.styledButtons) {
                paint.button.active = paint.button.getY() == 16 && paint.button.getX() == closeX;
            }
            for (FieldStyle field : this.fieldStyles) {
                field.box.setEditable(false);
            }
        }
    }

    /**
     * Converts window mouse coordinates into editor coordinates by dividing by the scale and draws
     * under a scaled pose. Example: at scale 1.5 a mouse at (300, 150) becomes (200, 100). Scales
     * within 0.01 of 1 skip the pose push.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = this.renderScale();
        int editorMouseX = (int) Math.round((double) mouseX / scale);
        int editorMouseY = (int) Math.round((double) mouseY / scale);
        if (Math.abs(scale - 1.0) < 0.01) {
            this.renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        PoseStack poses = graphics.pose();
        poses.pushPose();
        poses.scale((float) scale, (float) scale, 1.0f);
        this.renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        poses.popPose();
    }

    /**
     * Draws one frame. pumpBatch() runs first because it may send a key, stop the batch or call
     * init(), and the frame must reflect that. Owner-flow and summary buffers are restarted before
     * any text registers. Panels then draw as background whenever a modal is open, modal or owner
     * widgets draw on top, batch progress and status follow, and the dropdown layer comes last so
     * it overlays everything.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int width = this.editorWidth();
        int height = this.editorHeight();
        AdminLayout layout = this.panelLayout();
        this.pumpBatch();
        this.ownerFlow.beginFrame();
        this.summaryDocuments.beginFrame();
        // Panels drawn while a modal is open paint directly rather than registering with the owner
        // flow that the modal restarts.
        this.backgroundPass = this.confirmation != null || this.storedEditor != null;
        this.modalPass = false;
        graphics.fill(0, 0, width, height, -300869600);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, width - 24, height - 62, -1256250840, -12959926);
        EditorTopbarLayout.drawDivider(graphics, width);
        this.drawAdminText(graphics, "admin-label-0", DrmAdminScreen.tr("screen.dochi.admin.title"), this.titleX, 22, -5767312, false);
        this.renderPlayerPanel(graphics, mouseX, mouseY, layout.players());
        this.renderCategoryPanel(graphics, mouseX, mouseY, layout.categories());
        this.renderDataPanel(graphics, mouseX, mouseY, layout.entries());
        this.renderToolPanel(graphics, layout.tools());
        this.drawVerticalSeparators(graphics, layout);
        // With no modal the main form's owner widgets and buttons are drawn here; with a modal
        // they are not drawn at all, since init() built only the modal's widgets.
        if (this.confirmation == null && this.storedEditor == null) {
            this.renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
            this.drawStyledButtons(graphics, mouseX, mouseY);
        } else if (this.storedEditor != null) {
            this.renderStoredEditorFlyout(graphics, mouseX, mouseY, partialTick);
        } else {
            this.renderConfirmationFlyout(graphics, mouseX, mouseY, partialTick);
        }
        this.renderBatchProgress(graphics);
        if (!this.status.isBlank()) {
            EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(this.status.startsWith("!") ? this.status.substring(1) : this.status),
                    24, height - 12 - this.statusHeight(), Math.max(1, width - 48), this.status.startsWith("!") ? -29813 : -5767312, false);
        }
        EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
    }

    /**
     * Draws the player list from the cached filtered view and marks the row whose id matches the
     * target uuid. Each hit row is clipped to the list viewport: with the list top at 100 and a
     * row at y 92 with height 20, the hit row spans y 100 with height 12.
     */
    private void renderPlayerPanel(GuiGraphics graphics, int mouseX, int mouseY, Panel panel) {
        this.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        this.header(graphics, panel, "screen.dochi.admin.players", true);
        CachedRows view = this.playerRowsForView();
        List<JsonObject> players = view.entries();
        // A target uuid not present in the filtered list gives -1, so no row is highlighted.
        int selected = view.index().getOrDefault(DrmAdminScreen.string(DrmAdminScreen.object(this.snapshot, "target"), "uuid", ""), -1);
        this.playerList.entriesSnapshot(view.labels());
        int y = this.searchY(panel, "screen.dochi.admin.players") + 26;
        this.playerList.bounds(this.font, panel.x() + 4, y, panel.width() - 8, Math.max(1, panel.y() + panel.height() - y - 6));
        this.playerList.draw(graphics, this.font, selected, mouseX, mouseY);
        this.playerRows.clear();
        for (LabelFlowLayout.Cell row : this.playerList.visibleRows()) {
            this.playerRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(), Math.max(0, Math.min(y + Math.max(1, panel.y() + panel.height() - y - 6), row.y() + row.height()) - Math.max(y, row.y())),
                    DrmAdminScreen.string(players.get(row.index()), "id", "")));
        }
    }

    /**
     * Lists sections and shows a small target summary at the bottom. The summary height is a
     * quarter of the panel clamped to 30..88, e.g. a 400-high panel gives 88 and a 100-high panel
     * gives 30. If the current section id is absent from tabs(), row 0 is highlighted.
     */
    private void renderCategoryPanel(GuiGraphics graphics, int mouseX, int mouseY, Panel panel) {
        this.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        this.header(graphics, panel, "screen.dochi.admin.sections", false);
        int selected = 0;
        for (int i = 0; i < this.tabs().size(); ++i) {
            if (!this.tabs().get(i).id().equals(this.section)) continue;
            selected = i;
        }
        int y = panel.y() + 12 + this.labelHeight(DrmAdminScreen.tr("screen.dochi.admin.sections"), panel.width() - 16);
        int infoH = Math.min(88, Math.max(30, panel.height() / 4));
        this.categoryList.entriesSnapshot(this.categoryLabels());
        this.categoryList.bounds(this.font, panel.x() + 4, y, panel.width() - 8, Math.max(1, panel.y() + panel.height() - y - infoH - 12));
        this.categoryList.draw(graphics, this.font, selected, mouseX, mouseY);
        this.tabRows.clear();
        int bottom = panel.y() + panel.height() - infoH - 12;
        for (LabelFlowLayout.Cell row : this.categoryList.visibleRows()) {
            // Section hit rows are clipped at the top of the summary box so clicks on the summary
            // do not switch tabs.
            this.tabRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(), Math.max(0, Math.min(bottom, row.y() + row.height()) - Math.max(y, row.y())), this.tabs().get(row.index()).id()));
        }
        JsonObject target = DrmAdminScreen.object(this.snapshot, "target");
        // Three summary lines: target name, online or offline, and the pending count from the
        // target object.
        this.summaryDocuments.draw(graphics, this.font, "category-target", DrmAdminScreen.string(target, "name", "") + "\n"
                + DrmAdminScreen.tr(DrmAdminScreen.string(target, "online", false) ? "screen.dochi.admin.online" : "screen.dochi.admin.offline") + "\n"
                + DrmAdminScreen.tr("screen.dochi.admin.pending") + ": " + DrmAdminScreen.integer(target, "pendingCount", 0),
                panel.x() + 8, panel.y() + panel.height() - infoH - 4, panel.width() - 16, infoH, DrmUiTextColors.primary(), false, false, null);
    }

    /**
     * Draws the entry list for the current section, or the overview text, or a missing-module
     * notice. Rows are laid out by entryList and mirrored into entryRows for click handling.
     */
    private void renderDataPanel(GuiGraphics graphics, int mouseX, int mouseY, Panel panel) {
        this.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        this.header(graphics, panel, "screen.dochi.admin.data_list", !"overview".equals(this.section));
        this.entryRows.clear();
        if ("overview".equals(this.section)) {
            this.renderOverview(graphics, panel, panel.y() + 16 + this.labelHeight(DrmAdminScreen.tr("screen.dochi.admin.data_list"), panel.width() - 16));
            return;
        }
        // With the module unavailable no rows are drawn, so entryRows stays empty and nothing in
        // this panel can be selected or checked.
        if (!this.moduleAvailable(this.selectedTab().module())) {
            this.drawAdminText(graphics, "module-missing", DrmAdminScreen.tr("screen.dochi.admin.module_missing"), panel.x() + 12,
                    this.searchY(panel, "screen.dochi.admin.data_list") + 30, -22416, false);
            return;
        }
        CachedRows view = this.entryRowsForView();
        List<JsonObject> entries = view.entries();
        int selected = view.index().getOrDefault(this.selectedEntryId, -1);
        boolean currency = "currency".equals(this.section);
        // Checkbox state is looked up by row index in the filtered list; currency rows get extra
        // left padding to leave room for the 24 px icon drawn at row.x + 28.
        this.entryList.checkedRows(i -> this.checked().contains(DrmAdminScreen.string(entries.get(i), "id", "")))
                .padding(currency ? 56 : 24, 0);
        this.updateSelectAll(view);
        int y = this.selectAllY(panel) + 24;
        int bottom = panel.y() + panel.height() - 6;
        this.entryList.entriesSnapshot(view.labels());
        this.entryList.bounds(this.font, panel.x() + 4, y, panel.width() - 8, Math.max(1, bottom - y));
        this.entryList.draw(graphics, this.font, selected, mouseX, mouseY);
        if (entries.isEmpty()) {
            this.drawAdminText(graphics, "empty-data", DrmAdminScreen.tr("screen.dochi.admin.no_data"), panel.x() + 12, y + 8, -8419178, false);
        }
        // Scissor keeps currency icons inside the list viewport; the finally block flushes and
        // disables it even when an icon render throws.
        GuiPoseScissor.push(graphics, panel.x() + 4, y, panel.width() - 8, Math.max(1, bottom - y));
        try {
            for (LabelFlowLayout.Cell row : this.entryList.visibleRows()) {
                JsonObject entry = entries.get(row.index());
                if (currency) {
                    this.renderCurrencyIcon(graphics, entry, row.x() + 28, row.y() + 7, 24);
                }
                this.entryRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(), Math.max(0, Math.min(bottom, row.y() + row.height()) - Math.max(y, row.y())),
                        DrmAdminScreen.string(entry, "id", "")));
            }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
    }

    /**
     * Draws the tool panel's text for the current section; the matching widgets are created
     * separately in buildToolWidgets(), so coordinates used here and there must stay in step.
     */
    private void renderToolPanel(GuiGraphics graphics, Panel panel) {
        this.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        this.drawAdminText(graphics, "admin-label-2", DrmAdminScreen.tr("screen.dochi.admin.edit_tools"), panel.x() + 8, panel.y() + 6, -920071, false);
        if ("overview".equals(this.section)) {
            this.drawWrapped(graphics, DrmAdminScreen.tr("screen.dochi.admin.edit_help"), panel.x() + 12, panel.y() + 36, panel.width() - 24, DrmUiTextColors.secondary(), 4);
            this.drawWrapped(graphics, DrmAdminScreen.tr("screen.dochi.admin.offline_notice"), panel.x() + 12, panel.y() + 100, panel.width() - 24, -22416, 4);
            return;
        }
        Tab tab = this.selectedTab();
        this.drawAdminText(graphics, "admin-label-3", DrmAdminScreen.tr(tab.labelKey()), panel.x() + 8, panel.y() + 24, -7489537, false);
        if (!this.moduleAvailable(tab.module())) {
            return;
        }
        JsonObject selected = this.selectedEntry();
        if ("stored_data".equals(this.section)) {
            this.renderStoredTool(graphics, panel, selected);
        } else if ("trainer_battles".equals(this.section)) {
            this.renderTrainerTool(graphics, panel, selected);
        } else if ("currency".equals(this.section)) {
            this.renderCurrencyTool(graphics, panel, selected);
        } else if ("pending".equals(this.section)) {
            this.renderPendingTool(graphics, panel, selected);
        } else {
            this.renderGenericTool(graphics, panel, selected);
        }
    }

    /**
     * Overview rows are spaced 22 px apart; a lastSeen of zero or less shows the unknown label
     * rather than the epoch.
     */
    private void renderOverview(GuiGraphics graphics, Panel panel, int line) {
        JsonObject target = DrmAdminScreen.object(this.snapshot, "target");
        this.drawInfo(graphics, panel, line, DrmAdminScreen.tr("screen.dochi.admin.name"), DrmAdminScreen.string(target, "name", ""));
        this.drawInfo(graphics, panel, line + 22, DrmAdminScreen.tr("screen.dochi.admin.uuid"), DrmAdminScreen.string(target, "uuid", ""));
        this.drawInfo(graphics, panel, line + 44, DrmAdminScreen.tr("screen.dochi.admin.status"),
                DrmAdminScreen.string(target, "online", false) ? DrmAdminScreen.tr("screen.dochi.admin.online") : DrmAdminScreen.tr("screen.dochi.admin.offline"));
        long lastSeen = DrmAdminScreen.longValue(target, "lastSeen", 0L);
        this.drawInfo(graphics, panel, line + 66, DrmAdminScreen.tr("screen.dochi.admin.last_seen"),
                lastSeen <= 0L ? DrmAdminScreen.tr("screen.dochi.admin.unknown") : TIME.format(Instant.ofEpochMilli(lastSeen)));
        this.drawInfo(graphics, panel, line + 88, DrmAdminScreen.tr("screen.dochi.admin.pending"), Integer.toString(DrmAdminScreen.integer(target, "pendingCount", 0)));
        this.drawInfo(graphics, panel, line + 110, DrmAdminScreen.tr("screen.dochi.admin.snapshot"),
                DrmAdminScreen.string(target, "snapshotKnown", false) ? DrmAdminScreen.tr("screen.dochi.admin.available") : DrmAdminScreen.tr("screen.dochi.admin.unknown"));
    }

    /**
     * Shows the selected trainer's name, count, dimension, position and a 3D preview. The preview
     * area is clamped to 80..220 px high and shrinks to make room for the delete-unavailable
     * notice when that module flag is off.
     */
    private void renderTrainerTool(GuiGraphics graphics, Panel panel, JsonObject selected) {
        int y = panel.y() + 48;
        if (selected == null) {
            this.drawAdminText(graphics, "trainer-empty", DrmAdminScreen.tr("screen.dochi.admin.no_selection"), panel.x() + 10, y, DrmUiTextColors.secondary(), false);
            return;
        }
        // Telling the preview which entry is selected lets it decide whether new details are
        // needed. The request itself is skipped during background passes and batches, so opening a
        // modal or running a batch does not send detail requests.
        this.trainerPreview.select(this.targetId(), selected);
        if (!this.backgroundPass && !this.batch.active()) {
            this.trainerPreview.requestIfDue();
        }
        JsonObject detail = this.trainerPreview.metadata();
        this.drawInfo(graphics, panel, y, DrmAdminScreen.tr("screen.dochi.admin.trainer.name"), this.trainerName(detail));
        this.drawInfo(graphics, panel, y + 24, DrmAdminScreen.tr("screen.dochi.admin.current_value"), this.entryState(selected));
        this.drawInfo(graphics, panel, y + 48, DrmAdminScreen.tr("screen.dochi.admin.trainer.dimension"),
                DrmAdminScreen.string(detail, "dimension", DrmAdminScreen.tr("screen.dochi.admin.trainer.unknown_location")));
        this.drawInfo(graphics, panel, y + 72, DrmAdminScreen.tr(DrmAdminScreen.string(detail, "live", false)
                ? "screen.dochi.admin.trainer.position" : "screen.dochi.admin.trainer.last_position"), this.trainerPosition(detail));
        String notice = this.moduleAvailable("trainer_battles_delete")
                ? "" : DrmAdminScreen.tr("screen.dochi.admin.status.trainer_delete_unavailable");
        int noticeH = notice.isBlank() ? 0 : this.labelHeight(notice, panel.width() - 20) + 8;
        int x = panel.x() + 10;
        int top = y + 104;
        int w = panel.width() - 20;
        int h = Math.max(80, Math.min(220, this.actionTop(panel) - top - 18 - noticeH));
        // Under a modal the preview draws at its nominal rectangle; otherwise ownerFlow places it
        // and passes the final rectangle to the callback.
        if (this.backgroundPass) {
            this.trainerPreview.draw(graphics, this.font, x, top, w, h, this.renderScale());
        } else {
            this.ownerFlow.content("trainer-model", x, top, w, h, r -> this.trainerPreview.draw(graphics, this.font, r.x(), r.y(), r.width(), r.height(), this.renderScale()));
        }
        if (!notice.isBlank()) {
            this.drawWrapped(graphics, notice, x, top + h + 8, w, -22416, 4);
        }
    }

    /**
     * Shows an add-on entry's title in confirmation text, falling back to the raw id when the id
     * is not in the current section.
     */
    private String extensionTargetName(String id) {
        JsonObject row = this.entryRowsForView().byId().get(id);
        return row == null ? id : this.entryTitle(row);
    }

    /**
     * Searches the unfiltered section entries, so names resolve even for checked trainers hidden
     * by the current filters.
     */
    private String trainerTargetName(String id) {
        for (JsonElement value : this.sectionEntries()) {
            if (!id.equals(DrmAdminScreen.string(value.getAsJsonObject(), "id", ""))) continue;
            return this.trainerName(value.getAsJsonObject());
        }
        return DrmAdminScreen.tr("screen.dochi.admin.trainer.unknown_name");
    }

    private String trainerName(JsonObject entry) {
        String name = DrmAdminTrainerFilters.name(entry);
        return name.isBlank() ? DrmAdminScreen.tr("screen.dochi.admin.trainer.unknown_name") : name;
    }

    /**
     * Formats the position only when x, y and z all exist, e.g. "X 12.0 · Y 64.5 · Z -3.0"; a
     * non-numeric coordinate throws inside and falls back to the unknown-location label.
     */
    private String trainerPosition(JsonObject entry) {
        try {
            return entry.has("x") && entry.has("y") && entry.has("z")
                    ? String.format(Locale.ROOT, "X %.1f · Y %.1f · Z %.1f", entry.get("x").getAsDouble(), entry.get("y").getAsDouble(), entry.get("z").getAsDouble())
                    : DrmAdminScreen.tr("screen.dochi.admin.trainer.unknown_location");
        } catch (RuntimeException invalid) {
            return DrmAdminScreen.tr("screen.dochi.admin.trainer.unknown_location");
        }
    }

    /**
     * Tool text for tags, factions, advancements and quest sections; add-on sections go to
     * renderExtensionTool(). Labels are placed relative to actionTop() so they sit just above the
     * boxes that buildToolWidgets() creates at the same offsets.
     */
    private void renderGenericTool(GuiGraphics graphics, Panel panel, JsonObject selected) {
        if (this.extension(this.section) != null) {
            this.renderExtensionTool(graphics, panel, selected);
            return;
        }
        int line = panel.y() + 48;
        int actionTop = this.actionTop(panel);
        if (selected == null) {
            this.drawAdminText(graphics, "admin-label-4", DrmAdminScreen.tr("screen.dochi.admin.no_selection"), panel.x() + 10, line, -8419178, false);
        } else {
            this.drawInfo(graphics, panel, line, DrmAdminScreen.tr("screen.dochi.quest_editor.title_label"), this.entryTitle(selected));
            this.drawInfo(graphics, panel, line + 22, DrmAdminScreen.tr("screen.dochi.admin.selected_id"), DrmAdminScreen.string(selected, "id", ""));
            this.drawInfo(graphics, panel, line + 44, DrmAdminScreen.tr("screen.dochi.admin.current_value"), this.entryState(selected));
            // Advancements add a description (flattened to one line first) and the list of
            // criteria between the info rows and the action area.
            if ("advancements".equals(this.section)) {
                int detailY = line + 72;
                int detailBottom = actionTop - 78;
                String description = DrmAdminScreen.oneLine(DrmAdminScreen.string(selected, "description", ""));
                if (!description.isBlank()) {
                    this.drawAdminText(graphics, "admin-label-5", DrmAdminScreen.tr("dochi.common.description"), panel.x() + 10, detailY, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
                    int lines = Math.max(1, Math.min(4, (detailBottom - detailY - 14) / 12));
                    detailY = this.drawWrapped(graphics, description, panel.x() + 10, detailY + 14, panel.width() - 20, -4668200, lines) + 6;
                }
                int lines = Math.max(1, Math.min(4, (detailBottom - detailY) / 12));
                this.drawWrapped(graphics, DrmAdminScreen.tr("screen.dochi.admin.criteria") + ": " + DrmAdminScreen.join(DrmAdminScreen.array(selected, "criteria")),
                        panel.x() + 10, detailY, panel.width() - 20, DrmUiTextColors.secondary(), lines);
            }
        }
        // Tag labels sit 10 px above the key box at actionTop - 102 and the new-tag box at
        // actionTop - 56.
        if ("tags".equals(this.section)) {
            this.drawAdminText(graphics, "admin-label-6", DrmAdminScreen.tr("screen.dochi.admin.tag"), panel.x() + 8, actionTop - 112, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            this.drawAdminText(graphics, "admin-label-7", DrmAdminScreen.tr("screen.dochi.admin.new_tag"), panel.x() + 8, actionTop - 66, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        } else if (this.valueBox != null || "advancements".equals(this.section)) {
            String label = "advancements".equals(this.section)
                    ? DrmAdminScreen.tr("screen.dochi.admin.criteria") : DrmAdminScreen.tr("screen.dochi.admin.amount");
            this.drawAdminText(graphics, "admin-label-8", label, panel.x() + 8, actionTop - 66, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            if ("advancements".equals(this.section)) {
                this.drawAdminText(graphics, "criteria-help", DrmAdminScreen.tr("screen.dochi.admin.criteria_help"), panel.x() + 8, actionTop - 30, DrmUiTextColors.secondary(), false);
            }
        }
    }

    /**
     * Shows title, state and server-supplied detail rows 24 px apart. For each detail, "valueKey"
     * replaces "value" with a translation, and "time" replaces both with a formatted date or "-"
     * when not positive.
     */
    private void renderExtensionTool(GuiGraphics graphics, Panel panel, JsonObject selected) {
        int y = panel.y() + 48;
        if (selected == null) {
            this.drawAdminText(graphics, "extension-empty", DrmAdminScreen.tr("screen.dochi.admin.no_selection"), panel.x() + 10, y, DrmUiTextColors.secondary(), false);
            return;
        }
        this.drawInfo(graphics, panel, y, DrmAdminScreen.tr("screen.dochi.quest_editor.title_label"), this.entryTitle(selected));
        this.drawInfo(graphics, panel, y + 24, DrmAdminScreen.tr("screen.dochi.admin.current_value"), this.entryState(selected));
        y += 48;
        for (JsonElement value : DrmAdminScreen.array(selected, "details")) {
            if (!value.isJsonObject()) continue;
            JsonObject row = value.getAsJsonObject();
            String text = DrmAdminScreen.string(row, "value", "");
            if (row.has("valueKey")) {
                text = DrmAdminScreen.tr(DrmAdminScreen.string(row, "valueKey", ""));
            }
            if (row.has("time")) {
                long time = DrmAdminScreen.longValue(row, "time", 0L);
                text = time > 0L ? TIME.format(Instant.ofEpochMilli(time)) : "-";
            }
            this.drawInfo(graphics, panel, y, DrmAdminScreen.tr(DrmAdminScreen.string(row, "labelKey", "")), text);
            y += 24;
        }
    }

    /**
     * Shows the selected stored key, its type and its value flattened to one line; editing happens
     * in the flyout opened from buttons built in buildToolWidgets().
     */
    private void renderStoredTool(GuiGraphics graphics, Panel panel, JsonObject selected) {
        int line = panel.y() + 52;
        if (selected == null) {
            this.drawAdminText(graphics, "admin-label-9", DrmAdminScreen.tr("screen.dochi.admin.no_selection"), panel.x() + 10, line, -8419178, false);
        } else {
            this.drawInfo(graphics, panel, line, DrmAdminScreen.tr("screen.dochi.admin.stored.key"), DrmAdminScreen.string(selected, "id", ""));
            this.drawInfo(graphics, panel, line + 22, DrmAdminScreen.tr("screen.dochi.admin.stored.type"), this.storedTypeLabel(DrmAdminScreen.string(selected, "type", "string")));
            this.drawInfo(graphics, panel, line + 44, DrmAdminScreen.tr("screen.dochi.admin.stored.value"), DrmAdminScreen.oneLine(DrmAdminScreen.string(selected, "value", "")));
        }
        this.drawWrapped(graphics, DrmAdminScreen.tr("screen.dochi.admin.stored.help"), panel.x() + 10, line + 82, panel.width() - 20, DrmUiTextColors.secondary(), 4);
    }

    /**
     * Pending details start below the help paragraph, using the bottom y returned by
     * drawWrapped(), so a longer translation pushes them down.
     */
    private void renderPendingTool(GuiGraphics graphics, Panel panel, JsonObject selected) {
        int line = panel.y() + 52;
        int detailsY = this.drawWrapped(graphics, DrmAdminScreen.tr("screen.dochi.admin.pending_help"), panel.x() + 10, line, panel.width() - 20, -22416, 4) + 8;
        if (selected != null) {
            this.drawInfo(graphics, panel, detailsY, DrmAdminScreen.tr("screen.dochi.admin.pending_section"), this.pendingSectionLabel(selected));
            this.drawInfo(graphics, panel, detailsY + 22, DrmAdminScreen.tr("screen.dochi.admin.pending_action"), this.pendingActionLabel(selected));
            this.drawInfo(graphics, panel, detailsY + 44, DrmAdminScreen.tr("screen.dochi.admin.key"), DrmAdminScreen.string(selected, "key", ""));
            long created = DrmAdminScreen.longValue(selected, "createdAt", 0L);
            this.drawInfo(graphics, panel, detailsY + 66, DrmAdminScreen.tr("screen.dochi.admin.pending_created"),
                    created <= 0L ? DrmAdminScreen.tr("screen.dochi.admin.unknown") : TIME.format(Instant.ofEpochMilli(created)));
        }
    }

    /**
     * Shows a 38 px item icon with a plain fallback frame when the skin has no slot texture, then
     * balance and currency settings 20 px apart. Physical item id and value appear only when
     * physicalItemEnabled is true. The death rule key is lowercased, so "KEEP" looks up
     * "...currency.death.keep".
     */
    private void renderCurrencyTool(GuiGraphics graphics, Panel panel, JsonObject selected) {
        int x = panel.x() + 10;
        int y = panel.y() + 48;
        if (selected == null) {
            this.drawAdminText(graphics, "admin-label-10", DrmAdminScreen.tr("screen.dochi.admin.no_selection"), x, y, -8419178, false);
            return;
        }
        if (this.backgroundPass) {
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, x, y, 38, 38)) {
                graphics.fill(x, y, x + 38, y + 38, -15591133);
                graphics.renderOutline(x, y, 38, 38, -12959926);
            }
            this.renderCurrencyIcon(graphics, selected, x + 3, y + 3, 32);
        } else {
            this.ownerFlow.content("currency-tool-icon", x, y, 38, 38, r -> {
                if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, r.x(), r.y(), 38, 38)) {
                    graphics.fill(r.x(), r.y(), r.x() + 38, r.y() + 38, -15591133);
                    graphics.renderOutline(r.x(), r.y(), 38, 38, -12959926);
                }
                this.renderCurrencyIcon(graphics, selected, r.x() + 3, r.y() + 3, 32);
            });
        }
        this.drawAdminText(graphics, "admin-label-11", this.currencyTitle(selected), x + 48, y + 3, -1, false);
        this.drawAdminText(graphics, "admin-label-12", DrmAdminScreen.string(selected, "id", ""), x + 48, y + 19, -5767312, false);
        int line = y + 54;
        this.drawInfo(graphics, panel, line, DrmAdminScreen.tr("screen.dochi.admin.currency.balance"), Long.toString(DrmAdminScreen.longValue(selected, "value", 0L)));
        this.drawInfo(graphics, panel, line + 20, DrmAdminScreen.tr("screen.dochi.admin.currency.item"), this.currencyItemDescription(selected));
        this.drawInfo(graphics, panel, line + 40, DrmAdminScreen.tr("screen.dochi.admin.currency.wallet_policy"), this.yesNo(DrmAdminScreen.string(selected, "itemBacked", false)));
        this.drawInfo(graphics, panel, line + 60, DrmAdminScreen.tr("screen.dochi.admin.currency.auto_convert"), this.yesNo(DrmAdminScreen.string(selected, "autoConvertOnPickup", false)));
        this.drawInfo(graphics, panel, line + 80, DrmAdminScreen.tr("screen.dochi.admin.currency.physical_id"),
                DrmAdminScreen.string(selected, "physicalItemEnabled", false) ? DrmAdminScreen.string(selected, "physicalItemId", DrmAdminScreen.tr("screen.dochi.admin.unknown"))
                        : DrmAdminScreen.tr("screen.dochi.admin.disabled"));
        this.drawInfo(graphics, panel, line + 100, DrmAdminScreen.tr("screen.dochi.admin.currency.physical_value"),
                DrmAdminScreen.string(selected, "physicalItemEnabled", false) ? Long.toString(DrmAdminScreen.longValue(selected, "physicalItemValue", 1L)) : "-");
        this.drawInfo(graphics, panel, line + 120, DrmAdminScreen.tr("screen.dochi.admin.currency.definition"),
                DrmAdminScreen.string(selected, "enabled", false) ? DrmAdminScreen.tr("screen.dochi.admin.enabled")
                        : DrmAdminScreen.tr("screen.dochi.admin.disabled"));
        this.drawInfo(graphics, panel, line + 140, DrmAdminScreen.tr("screen.dochi.admin.currency.death_rule"),
                DrmAdminScreen.tr("screen.dochi.admin.currency.death." + DrmAdminScreen.string(selected, "deathRule", "KEEP").toLowerCase(Locale.ROOT))
                        + " · " + DrmAdminScreen.integer(selected, "deathLossPercent", 0) + "%");
        int actionTop = this.actionTop(panel);
        this.drawAdminText(graphics, "admin-label-13", DrmAdminScreen.tr("screen.dochi.admin.currency.amount"), panel.x() + 8, actionTop - 66, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Creates the tool widgets for the current section. Nothing is created for overview or an
     * unavailable module, and stored data gets its own three buttons that wrap onto a new 24 px
     * row when the next button would pass the panel's right edge minus 8.
     */
    private void buildToolWidgets(Panel panel) {
        if ("overview".equals(this.section) || !this.moduleAvailable(this.selectedTab().module())) {
            return;
        }
        if ("stored_data".equals(this.section)) {
            int y = this.actionTop(panel);
            int x = panel.x() + 8;
            String label = DrmAdminScreen.tr("screen.dochi.admin.stored.open_editor");
            Button open = this.addButton(x, y, this.buttonWidth(label), DrmAdminScreen.tr("screen.dochi.admin.stored.open_editor"), button -> this.openStoredEditor(false));
            // Opening the editor needs a selected entry; the new-entry button stays active
            // regardless.
            open.active = this.selectedEntry() != null;
            x += this.buttonWidth(label) + 6;
            label = DrmAdminScreen.tr("screen.dochi.admin.stored.new_entry");
            if (x + this.buttonWidth(label) > panel.right() - 8) {
                x = panel.x() + 8;
                y += 24;
            }
            this.addButton(x, y, this.buttonWidth(label), label, button -> this.openStoredEditor(true));
            x += this.buttonWidth(label) + 6;
            label = DrmAdminScreen.tr("screen.dochi.admin.action.remove");
            if (x + this.buttonWidth(label) > panel.right() - 8) {
                x = panel.x() + 8;
                y += 24;
            }
            // Removing stored keys acts on the checked set and is listed with confirm set, so it
            // goes through the confirmation flyout.
            this.addButton(x, y, this.buttonWidth(label), label, button -> this.requestMutation(this.action("remove", "remove", true))).active = !this.checked().isEmpty();
            return;
        }
        int actionTop = this.actionTop(panel);
        if ("tags".equals(this.section)) {
            this.keyBox = this.addBox(panel.x() + 8, actionTop - 102, this.fieldWidth(panel, "identifier"), this.selectedKey(), 128, null);
            this.valueBox = this.addBox(panel.x() + 8, actionTop - 56, this.fieldWidth(panel, "identifier"), this.selectedValue(), 128, null);
        } else if ("advancements".equals(this.section)) {
            // The criteria chooser is enabled only when an entry is selected and the checked set
            // is empty or contains just that entry, because chosen criteria belong to a single
            // advancement.
            String label = this.criteria().isEmpty() ? DrmAdminScreen.tr("screen.dochi.admin.all_criteria")
                    : I18n.get("screen.dochi.admin.criteria_count", this.criteria().size());
            Button choice = this.addButton(panel.x() + 8, actionTop - 56, this.buttonWidth(label) + 16, label, b -> this.openCriteria(b));
            this.styledButtons.get(this.styledButtons.size() - 1).role = EditorFormStyle.Role.CHOICE;
            choice.active = this.selectedEntry() != null && this.checked().size() <= 1 && (this.checked().isEmpty() || this.checked().contains(this.selectedEntryId));
        } else if ("factions".equals(this.section) || "currency".equals(this.section)) {
            // Within this branch the section is factions or currency, so the width resolves to the
            // number width, at most 140 px.
            this.valueBox = this.addBox(panel.x() + 8, actionTop - 56, this.fieldWidth(panel, "advancements".equals(this.section) ? "criteria" : "number"), this.selectedValue(), 256, null);
        }
        this.buildActionButtons(panel);
    }

    /**
     * Lays out action buttons with the same wrapping used by actionTop() and sets enabled states.
     * Tag add is always enabled because it uses the typed key; other actions need at least one
     * check, and rename needs exactly one. In add-on sections every checked row must either omit
     * "allowedActions" or list this action id.
     */
    private void buildActionButtons(Panel panel) {
        List<ActionSpec> actions = this.actions();
        if (actions.isEmpty()) {
            return;
        }
        int x = panel.x() + 8;
        int y = this.actionTop(panel);
        for (ActionSpec action : actions) {
            String label = DrmAdminScreen.tr(action.labelKey());
            int w = this.buttonWidth(label);
            if (x + w > panel.right() - 8) {
                x = panel.x() + 8;
                y += 24;
            }
            Button button = this.addButton(x, y, w, label, b -> this.requestMutation(action));
            boolean tagAdd = "tags".equals(this.section) && "add".equals(action.id());
            button.active = tagAdd || !this.checked().isEmpty() && (!"rename".equals(action.id()) || this.checked().size() == 1);
            if ("trainer_battles".equals(this.section) && "remove".equals(action.id())) {
                button.active &= this.moduleAvailable("trainer_battles_delete");
            }
            if (this.extension(this.section) != null) {
                button.active &= this.checked().stream().allMatch(id -> {
                    JsonObject row = this.entryRowsForView().byId().get(id);
                    return row != null && (!row.has("allowedActions")
                            || DrmAdminScreen.array(row, "allowedActions").asList().stream()
                            .anyMatch(a -> a.getAsString().equals(action.id())));
                });
            }
            x += w + 6;
        }
    }

    /**
     * Returns the y of the first action row so that all wrapped rows fit above the panel's bottom
     * edge. Example: panel y 60, height 400 and two rows give 60 + 400 - 8 - 48 = 404. Tool labels
     * and boxes are placed at fixed offsets above this value.
     */
    private int actionTop(Panel panel) {
        List<String> labels = "stored_data".equals(this.section)
                ? List.of(DrmAdminScreen.tr("screen.dochi.admin.stored.open_editor"),
                DrmAdminScreen.tr("screen.dochi.admin.stored.new_entry"),
                DrmAdminScreen.tr("screen.dochi.admin.action.remove"))
                : this.actions().stream().map(a -> DrmAdminScreen.tr(a.labelKey())).toList();
        int rows = 1;
        int used = 0;
        int available = panel.width() - 16;
        for (String label : labels) {
            int w = this.buttonWidth(label);
            if (used > 0 && used + w > available) {
                ++rows;
                used = 0;
            }
            used += w + 6;
        }
        return panel.y() + panel.height() - 8 - rows * 24;
    }

    /**
     * Maps the current section to its actions. The first argument is the id sent to the server and
     * the second is the translation suffix, so the trainer "reset" action shows the
     * reset_trainer_count label. Unknown sections use the add-on definition.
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

    /**
     * The translation key is built from the label suffix, not the id.
     */
    private ActionSpec action(String id, String label, boolean confirm) {
        return new ActionSpec(id, "screen.dochi.admin.action." + label, confirm);
    }

    /**
     * Builds a PendingAction from the checked set (or the typed key for tag add) and either
     * confirms or sends it. Confirmation happens when the action asks for it or when more than one
     * key is involved. The label reads like "Remove · 3" followed by the affected names on a
     * second line.
     */
    private void requestMutation(ActionSpec action) {
        if (this.batch.active()) {
            return;
        }
        if ("trainer_battles".equals(this.section)) {
            // Building the trainer view may prune checks hidden by filters, so the keys read below
            // match what the list shows.
            this.entryRowsForView();
        }
        boolean tagAdd = "tags".equals(this.section) && "add".equals(action.id());
        List<String> keys = tagAdd ? List.of(DrmAdminScreen.boxValue(this.keyBox)) : List.copyOf(this.checked());
        // For advancements the value is the comma-joined chosen criteria, but only when the
        // selected entry is among the checked keys; otherwise it is empty, meaning all criteria.
        String value = "advancements".equals(this.section)
                ? this.checked().contains(this.selectedEntryId) ? String.join(",", this.criteria()) : "" : DrmAdminScreen.boxValue(this.valueBox);
        if (keys.isEmpty() || keys.stream().anyMatch(String::isBlank)) {
            this.status = "!" + DrmAdminScreen.tr("screen.dochi.admin.status.missing_key");
            return;
        }
        // Rename is meaningful for one key only; with more it returns without a message.
        if ("rename".equals(action.id()) && keys.size() != 1) {
            return;
        }
        // Several advancements share no criteria set, so the value is cleared and all criteria
        // apply.
        if ("advancements".equals(this.section) && keys.size() > 1) {
            value = "";
        }
        PendingAction pending = new PendingAction(action.id(), keys, value, DrmAdminScreen.tr(action.labelKey()) + " · " + keys.size()
                + "\n" + ("trainer_battles".equals(this.section) ? keys.stream().map(this::trainerTargetName).collect(Collectors.joining(", "))
                : this.extension(this.section) != null ? keys.stream().map(this::extensionTargetName).collect(Collectors.joining(", ")) : String.join(", ", keys)));
        this.rememberNavigationFields();
        if (action.confirm() || keys.size() > 1) {
            this.confirmation = pending;
            this.init();
        } else {
            this.sendMutation(pending);
        }
    }

    /**
     * Clears the confirmation before sending so that the init() inside sendMutation() builds the
     * main form rather than the modal again.
     */
    private void confirmMutation() {
        PendingAction pending = this.confirmation;
        this.confirmation = null;
        if (pending != null) {
            this.sendMutation(pending);
        }
    }

    /**
     * Chooses the confirmation text by section, with a separate text when the trainer action is
     * delete.
     */
    private String confirmationBody() {
        if ("trainer_battles".equals(this.section)) {
            return DrmAdminScreen.tr(this.confirmation != null && "remove".equals(this.confirmation.action())
                    ? "screen.dochi.admin.confirm_body_trainer_delete"
                    : "screen.dochi.admin.confirm_body_trainer");
        }
        if ("ftb_quests".equals(this.section)) {
            return DrmAdminScreen.tr("screen.dochi.admin.confirm_body_ftb");
        }
        if ("drm_quests".equals(this.section)) {
            return DrmAdminScreen.tr("screen.dochi.admin.confirm_body_quest");
        }
        return DrmAdminScreen.tr("screen.dochi.admin.confirm_body");
    }

    /**
     * Starts a batch rather than sending directly; pumpBatch() sends one key per poll on later
     * frames. Nothing starts while a batch runs or a post-batch refresh is pending, or when the
     * target uuid is unreadable.
     */
    private void sendMutation(PendingAction pending) {
        UUID target = this.targetId();
        if (target == null) {
            this.status = "!" + DrmAdminScreen.tr("screen.dochi.admin.status.invalid_player");
            return;
        }
        if (this.batch.active() || this.awaitingRefresh) {
            return;
        }
        this.batchTarget = target;
        this.batchSection = this.section;
        this.batchRefreshAt = 0L;
        this.batch.start(pending.keys(), pending.action(), pending.value(), System.nanoTime());
        this.status = this.batchProgress();
        this.init();
    }

    /**
     * Requests a new snapshot for the current target; ignored while a batch is running so the
     * snapshot cannot change under it.
     */
    private void refresh() {
        if (this.batch.active()) {
            return;
        }
        UUID target = this.targetId();
        if (target != null) {
            this.status = DrmAdminScreen.tr("screen.dochi.admin.status.loading");
            DrmAdminNetwork.requestSnapshot(target);
        }
    }

    /**
     * Opens the flyout either empty for a new key or prefilled from the selected entry; editing
     * with no selection does nothing.
     */
    private void openStoredEditor(boolean create) {
        JsonObject selected = create ? null : this.selectedEntry();
        if (!create && selected == null) {
            return;
        }
        this.storedEditor = new StoredEditor(create, selected == null ? "" : DrmAdminScreen.string(selected, "id", ""),
                selected == null ? "string" : DrmAdminScreen.normalizeStoredType(DrmAdminScreen.string(selected, "type", "string")),
                selected == null ? "" : DrmAdminScreen.string(selected, "value", ""));
        this.init();
    }

    /**
     * Builds the stored-data flyout: key box, three type buttons, a value control that depends on
     * the type, and footer buttons. Remove and rename exist only when editing an existing key.
     */
    private void buildStoredEditorWidgets() {
        StoredEditor editor = this.storedEditor;
        if (editor == null) {
            return;
        }
        Flyout flyout = this.storedFlyout();
        // In edit mode the box shows renameKey, so typing here prepares a rename; applying a value
        // still writes to originalKey.
        this.storedKeyBox = this.addBox(flyout.x() + 20, flyout.y() + 54, flyout.width() - 40, editor.create ? editor.key : editor.renameKey, 128, null);
        int typeY = flyout.y() + 100;
        int typeX = flyout.x() + 20;
        // Type buttons are page-styled with the current type marked selected; clicking one goes
        // through switchStoredType(), which rebuilds the flyout.
        for (String type : List.of("string", "number", "boolean")) {
            String label = this.storedTypeLabel(type);
            int w = this.buttonWidth(label);
            this.addButton(typeX, typeY, w, label, button -> this.switchStoredType(type));
            this.styledButtons.get(this.styledButtons.size() - 1).role = EditorFormStyle.Role.PAGE;
            this.styledButtons.get(this.styledButtons.size() - 1).selected = type.equals(editor.type);
            typeX += w + 8;
        }
        int valueY = flyout.y() + 146;
        if ("string".equals(editor.type)) {
            this.storedTextBox = new EditorMultilineField(this.font, flyout.x() + 20, valueY, flyout.width() - 40, 116, DochiGameEditorText.literal(""), DochiGameEditorText.literal(""));
            // The limit is STORED_VALUE_LIMIT, so long string values are not cut off when loaded.
            this.storedTextBox.setCharacterLimit(STORED_VALUE_LIMIT);
            this.storedTextBox.setValue(editor.value);
            this.addRenderableWidget(this.storedTextBox);
            this.ownerFlow.nativeControl(this.storedTextBox, flyout.x() + 20, valueY, flyout.width() - 40, 116, 116, "", r -> EditorOwnerFormFlow.widget(this.storedTextBox, r));
        } else if ("number".equals(editor.type)) {
            this.storedValueBox = this.addBox(flyout.x() + 20, valueY, 180, editor.value, 96, null);
            // Step buttons add these amounts to the current number; labels come from trimNumber(),
            // giving "-100" through "+100".
            double[] steps = {-100.0, -10.0, -1.0, 1.0, 10.0, 100.0};
            int stepX = flyout.x() + 20;
            for (double step : steps) {
                String label = step > 0.0 ? "+" + DrmAdminScreen.trimNumber(step) : DrmAdminScreen.trimNumber(step);
                int w = this.buttonWidth(label);
                this.addButton(stepX, valueY + 32, w, label, button -> this.adjustStoredNumber(step));
                stepX += w + 6;
            }
        } else {
            String label = DrmAdminScreen.tr("screen.dochi.admin.stored.boolean_value");
            // The switch reads the draft value at click time, so its state follows the last
            // setStoredBoolean() call.
            this.addButton(flyout.x() + 20, valueY, this.font.width(label) + 50, label, button -> this.setStoredBoolean(!Boolean.parseBoolean(this.storedEditor.value)));
            this.styledButtons.get(this.styledButtons.size() - 1).role = EditorFormStyle.Role.SWITCH;
            this.styledButtons.get(this.styledButtons.size() - 1).selected = Boolean.parseBoolean(editor.value);
        }
        int footerY = flyout.y() + flyout.height() - 36;
        String cancel = DrmAdminScreen.tr("screen.dochi.admin.cancel");
        String apply = DrmAdminScreen.tr(editor.create ? "screen.dochi.admin.stored.create" : "screen.dochi.admin.stored.apply");
        int cancelX = flyout.x() + flyout.width() - 20 - this.buttonWidth(cancel);
        int applyX = cancelX - 8 - this.buttonWidth(apply);
        this.addButton(applyX, footerY, this.buttonWidth(apply), apply, button -> this.applyStoredValue());
        this.addButton(cancelX, footerY, this.buttonWidth(cancel), cancel, button -> this.closeStoredEditor());
        if (!editor.create) {
            String remove = DrmAdminScreen.tr("screen.dochi.admin.action.remove");
            String rename = DrmAdminScreen.tr("screen.dochi.admin.stored.rename_key");
            this.addButton(flyout.x() + 20, footerY, this.buttonWidth(remove), remove, button -> this.removeStoredValue());
            this.addButton(flyout.x() + 28 + this.buttonWidth(remove), footerY, this.buttonWidth(rename), rename, button -> this.renameStoredKey());
        }
    }

    /**
     * Syncs typed text first so init() does not lose it, then coerces the value to the new type:
     * boolean keeps "true" or "false" in any case and otherwise becomes "false", and number keeps
     * anything Double can parse and otherwise becomes "0". Example: "abc" switched to number
     * becomes "0".
     */
    private void switchStoredType(String type) {
        this.syncStoredEditorDraft();
        if (this.storedEditor == null) return;
        this.storedEditor.type = DrmAdminScreen.normalizeStoredType(type);
        if ("boolean".equals(this.storedEditor.type) && !"true".equalsIgnoreCase(this.storedEditor.value)
                && !"false".equalsIgnoreCase(this.storedEditor.value)) {
            this.storedEditor.value = "false";
        }
        if ("number".equals(this.storedEditor.type)) {
            try {
                Double.parseDouble(this.storedEditor.value.trim());
            } catch (RuntimeException ignored) {
                this.storedEditor.value = "0";
            }
        }
        this.init();
    }

    /**
     * Adds a step to the parsed value, treating unparsable text as 0. Examples: "12.5" + 10 gives
     * "22.5" and "7" - 10 gives "-3".
     */
    private void adjustStoredNumber(double amount) {
        this.syncStoredEditorDraft();
        if (this.storedEditor == null) return;
        double current;
        try {
            current = Double.parseDouble(this.storedEditor.value.trim());
        } catch (RuntimeException ignored) {
            current = 0.0;
        }
        this.storedEditor.value = DrmAdminScreen.trimNumber(current + amount);
        this.init();
    }

    private void setStoredBoolean(boolean value) {
        this.syncStoredEditorDraft();
        if (this.storedEditor == null) return;
        this.storedEditor.value = Boolean.toString(value);
        this.init();
    }

    /**
     * Sends the draft as a set_number, set_boolean or set_string mutation for the created key or
     * the original key; text typed into the rename box is not used here. The flyout is closed and
     * widgets rebuilt before sending so that sendMutation()'s own init() builds the main screen.
     */
    private void applyStoredValue() {
        this.syncStoredEditorDraft();
        StoredEditor editor = this.storedEditor;
        if (editor == null) return;
        String key = editor.create ? editor.key : editor.originalKey;
        if (key.isBlank()) {
            this.status = "!" + DrmAdminScreen.tr("screen.dochi.admin.status.missing_key");
            return;
        }
        String action = switch (editor.type) {
            case "number" -> "set_number";
            case "boolean" -> "set_boolean";
            default -> "set_string";
        };
        String value = editor.value;
        this.storedEditor = null;
        this.init();
        this.sendMutation(new PendingAction(action, key, value, DrmAdminScreen.tr("screen.dochi.admin.stored.apply") + " - " + key));
    }

    /**
     * Sends a rename with the original key as the key and the new key as the value; a blank new
     * key only sets an error status and keeps the flyout open.
     */
    private void renameStoredKey() {
        this.syncStoredEditorDraft();
        StoredEditor editor = this.storedEditor;
        if (editor == null || editor.create) return;
        if (editor.renameKey.isBlank()) {
            this.status = "!" + DrmAdminScreen.tr("screen.dochi.admin.status.missing_key");
            return;
        }
        this.storedEditor = null;
        this.init();
        this.sendMutation(new PendingAction("rename", editor.originalKey, editor.renameKey,
                DrmAdminScreen.tr("screen.dochi.admin.stored.rename_key") + " - " + editor.originalKey));
    }

    /**
     * Removal replaces the flyout with the confirmation flyout instead of sending directly.
     */
    private void removeStoredValue() {
        StoredEditor editor = this.storedEditor;
        if (editor == null || editor.create) return;
        this.storedEditor = null;
        this.confirmation = new PendingAction("remove", editor.originalKey, "",
                DrmAdminScreen.tr("screen.dochi.admin.action.remove") + " - " + editor.originalKey);
        this.init();
    }

    private void closeStoredEditor() {
        this.storedEditor = null;
        this.init();
    }

    /**
     * Copies the key box and the type-specific value box back into the draft before an action that
     * calls init(). The boolean type has neither value box; its value is already held in the draft
     * by setStoredBoolean().
     */
    private void syncStoredEditorDraft() {
        if (this.storedEditor == null) return;
        String key = DrmAdminScreen.boxValue(this.storedKeyBox);
        if (this.storedEditor.create) {
            this.storedEditor.key = key;
        } else {
            this.storedEditor.renameKey = key;
        }
        if (this.storedTextBox != null) {
            this.storedEditor.value = this.storedTextBox.getValue();
        } else if (this.storedValueBox != null) {
            this.storedEditor.value = DrmAdminScreen.boxValue(this.storedValueBox);
        }
    }

    /**
     * Draws the stored-data flyout over the background panels. The owner flow is restarted so that
     * only the flyout's text and widgets are registered for this part of the frame, and
     * EditorFlyoutUi.end() runs in finally so its state is closed even if drawing throws.
     */
    private void renderStoredEditorFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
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
            this.drawAdminText(graphics, "admin-label-14", DrmAdminScreen.tr(titleKey), flyout.x() + 20, flyout.y() + 18, -1, false);
            this.drawAdminText(graphics, "admin-label-15", DrmAdminScreen.tr(editor != null && editor.create ? "screen.dochi.admin.stored.key" : "screen.dochi.admin.stored.rename_key"),
                    flyout.x() + 20, flyout.y() + 42, DrmUiTextColors.secondary(), false);
            this.drawAdminText(graphics, "admin-label-17", DrmAdminScreen.tr("screen.dochi.admin.stored.type"), flyout.x() + 20, flyout.y() + 88, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            this.drawAdminText(graphics, "admin-label-19", DrmAdminScreen.tr("screen.dochi.admin.stored.value"), flyout.x() + 20, flyout.y() + 134, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            String help = DrmAdminScreen.tr("screen.dochi.admin.stored.type_help");
            this.drawAdminText(graphics, "admin-label-21", help, flyout.x() + 20, flyout.y() + flyout.height() - 48 - this.labelHeight(help, flyout.width() - 40),
                    DrmUiTextColors.secondary(), false);
            this.renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
            this.drawStyledButtons(graphics, mouseX, mouseY);
        } finally {
            EditorFlyoutUi.end(graphics);
        }
    }

    /**
     * Draws a 320 by 220 confirmation flyout centred on the editor area, with the action label
     * under the body text; the buttons come from init()'s confirmation branch.
     */
    private void renderConfirmationFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.backgroundPass = false;
        this.modalPass = true;
        this.ownerFlow.beginFrame();
        this.summaryDocuments.beginFrame();
        EditorFlyoutUi.begin(graphics, this.editorWidth(), this.editorHeight());
        try {
            int x = this.editorWidth() / 2 - 160;
            int y = this.editorHeight() / 2 - 110;
            EditorFlyoutUi.drawPanel(graphics, x, y, 320, 220);
            this.drawAdminText(graphics, "admin-label-22", DrmAdminScreen.tr("screen.dochi.admin.confirm_title"), x + 18, y + 18, -22416, false);
            this.drawAdminText(graphics, "admin-label-23", this.confirmationBody(), x + 18, y + 42, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            if (this.confirmation != null) {
                this.drawAdminText(graphics, "admin-label-24", this.confirmation.label(), x + 18, y + 60, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            }
            this.renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
            this.drawStyledButtons(graphics, mouseX, mouseY);
        } finally {
            EditorFlyoutUi.end(graphics);
        }
    }

    /**
     * Delegates to handleMouseClicked() so the click routing lives in one place.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return this.handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Routes a click through layers in priority order: dropdown (raw coordinates), summary
     * documents and owner flow, list scrollbars, then child widgets gated by ownerFlow.allows().
     * Only after those come the hit rows for players, sections and entries, and with a modal open
     * a left click is consumed so nothing behind it reacts.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        double x = mouseX / this.renderScale();
        double y = mouseY / this.renderScale();
        if (this.summaryDocuments.clicked(x, y, button) || this.ownerFlow.click(x, y, button)) {
            return true;
        }
        if (this.confirmation == null && this.storedEditor == null
                && (this.playerList.mouseClicked(x, y, button) || this.categoryList.mouseClicked(x, y, button) || this.entryList.mouseClicked(x, y, button))) {
            return true;
        }
        for (var listener : List.copyOf(this.children())) {
            if (!this.ownerFlow.allows(listener, x, y) || !listener.mouseClicked(x, y, button)) continue;
            this.setFocused(listener);
            this.setDragging(button == 0);
            return true;
        }
        if (this.confirmation == null && this.storedEditor == null) {
            // During a batch, clicks on rows are swallowed so the selection, section and checks
            // stay fixed.
            if (this.batch.active()) {
                return true;
            }
            if (button == 0) {
                for (HitRow row : this.playerRows) {
                    if (!row.contains(x, y)) continue;
                    try {
                        this.status = DrmAdminScreen.tr("screen.dochi.admin.status.loading");
                        // Loading another player only sends a request; the screen switches when
                        // the snapshot reply arrives in applyResponse().
                        DrmAdminNetwork.requestSnapshot(UUID.fromString(row.id()));
                    } catch (IllegalArgumentException ignored) {
                        // a row without a valid UUID is skipped
                    }
                    return true;
                }
                for (HitRow row : this.tabRows) {
                    if (!row.contains(x, y)) continue;
                    // Switching section clears the entry search and selection and then selects the
                    // first entry of the new section.
                    this.section = row.id();
                    this.selectedEntryId = "";
                    this.entrySearch = "";
                    this.entryScroll = 0;
                    this.entryList.reset();
                    this.ensureEntrySelection();
                    this.init();
                    return true;
                }
                for (HitRow row : this.entryRows) {
                    if (!row.contains(x, y)) continue;
                    // The left 25 px of a row toggles its checkbox; the rest selects it. Example:
                    // for a row at x 200, a click at 210 toggles and a click at 230 selects.
                    if (x < (double) (row.x() + 25)) {
                        if (!this.checked().remove(row.id())) {
                            this.checked().add(row.id());
                        }
                        ++this.checkRevision;
                        this.rebuildKeepingFields();
                        return true;
                    }
                    this.selectedEntryId = row.id();
                    // Selecting a row overwrites the key and value boxes with the selection's
                    // values, replacing any typed text.
                    this.syncSelectedFields();
                    // The advancement criteria chooser's enabled state depends on the selection,
                    // so its widgets are rebuilt.
                    if ("advancements".equals(this.section)) {
                        this.rebuildKeepingFields();
                    }
                    return true;
                }
            }
            return false;
        }
        return button == 0;
    }

    /**
     * Scroll goes to the dropdown first, then the multiline stored-text box when under the mouse,
     * then summary and owner-flow scroll areas. A modal swallows the rest, and otherwise the three
     * lists are tried.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) {
            return true;
        }
        double x = mouseX / this.renderScale();
        double y = mouseY / this.renderScale();
        if (this.storedTextBox instanceof EditorMultilineField field && this.ownerFlow.allows(field, x, y) && field.isMouseOver(x, y)) {
            field.wheel(x, y, delta);
            return true;
        }
        if (this.summaryDocuments.wheelOverflow(x, y, delta) || this.ownerFlow.wheel(x, y, delta)) {
            return true;
        }
        if (this.confirmation != null || this.storedEditor != null) {
            return true;
        }
        return this.playerList.wheel(x, y, delta) || this.categoryList.wheel(x, y, delta) || this.entryList.wheel(x, y, delta);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        return super.charTyped(character, modifiers);
    }

    /**
     * Key code 256 dismisses the confirmation or the stored editor before default handling; after
     * default handling the focused widget is scrolled into view in the owner flow, e.g. after Tab
     * moves focus.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (keyCode == 256 && this.confirmation != null) {
            this.confirmation = null;
            this.init();
            return true;
        }
        if (keyCode == 256 && this.storedEditor != null) {
            this.closeStoredEditor();
            return true;
        }
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        this.ownerFlow.reveal(this.getFocused());
        return handled;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * Stops the batch so no further keys are sent after closing, then tells the server once that
     * the admin session ended.
     */
    @Override
    public void onClose() {
        this.batch.stop();
        if (!this.closeSent) {
            this.closeSent = true;
            DrmAdminNetwork.close();
        }
        super.onClose();
    }

    /**
     * Pushes the selection's key and value into the boxes; null boxes are skipped by
     * setBoxValue().
     */
    private void syncSelectedFields() {
        DrmAdminScreen.setBoxValue(this.keyBox, this.selectedKey());
        DrmAdminScreen.setBoxValue(this.valueBox, this.selectedValue());
    }

    /**
     * Falls back to the raw selected id when the entry is missing from the current view.
     */
    private String selectedKey() {
        JsonObject entry = this.selectedEntry();
        return entry == null ? this.selectedEntryId : DrmAdminScreen.string(entry, "id", this.selectedEntryId);
    }

    /**
     * Only currency, factions and stored-data entries prefill the value box; other sections leave
     * it empty.
     */
    private String selectedValue() {
        JsonObject entry = this.selectedEntry();
        if (entry == null) {
            return "";
        }
        return switch (this.section) {
            case "currency", "factions", "stored_data" -> DrmAdminScreen.string(entry, "value", "");
            default -> "";
        };
    }

    /**
     * Lookup goes through byId, which for most sections holds every row of the section regardless
     * of the search, so a selection survives filtering; for trainers byId holds only the filtered
     * rows.
     */
    private JsonObject selectedEntry() {
        return this.entryRowsForView().byId().get(this.selectedEntryId);
    }

    /**
     * Second line of an entry row, built per section: add-on state and kind, a tags label, trainer
     * count, quest relation, advancement id, quest state, or the server's subtitle.
     */
    private String entrySubtitle(JsonObject entry) {
        if (entry == null) {
            return "";
        }
        if (this.extension(this.section) != null) {
            return this.entryState(entry) + " · " + DrmAdminScreen.tr(DrmAdminScreen.string(entry, "kindKey", ""));
        }
        if ("tags".equals(this.section)) {
            return DrmAdminScreen.tr("screen.dochi.admin.tab.tags");
        }
        if ("trainer_battles".equals(this.section)) {
            return I18n.get("screen.dochi.admin.trainer_count", DrmAdminScreen.integer(entry, "value", 0));
        }
        if ("ftb_quests".equals(this.section)) {
            String kind = DrmAdminScreen.string(entry, "kind", "quest");
            String relation = "task".equals(kind)
                    ? DrmAdminScreen.string(entry, "questTitle", "") : DrmAdminScreen.string(entry, "chapterTitle", "");
            String relationKind = this.ftbKindLabel("task".equals(kind) ? "quest" : "chapter");
            return relation.isBlank() ? this.entryState(entry)
                    : this.entryState(entry) + " · " + relationKind + ": " + relation;
        }
        if ("advancements".equals(this.section)) {
            return this.entryState(entry) + " · " + DrmAdminScreen.string(entry, "id", "");
        }
        if ("drm_quests".equals(this.section)) {
            String state = DrmAdminScreen.string(entry, "state", "not_started");
            String key = "screen.dochi.admin.state." + state;
            String translated = DrmAdminScreen.tr(key);
            // I18n returns the key itself when no translation exists, so an unknown quest state is
            // shown raw.
            return translated.equals(key) ? state : translated;
        }
        return DrmAdminScreen.oneLine(DrmAdminScreen.string(entry, "subtitle", ""));
    }

    /**
     * First line of an entry row. Pending rows show section and action, currency and trainers use
     * their own titles, and FTB rows are prefixed by kind with tasks indented, e.g. "  > [Task]
     * Collect wood".
     */
    private String entryTitle(JsonObject entry) {
        if (entry == null) {
            return "";
        }
        if ("pending".equals(this.section)) {
            return this.pendingSectionLabel(entry) + " / " + this.pendingActionLabel(entry);
        }
        if ("currency".equals(this.section)) {
            return this.currencyTitle(entry);
        }
        if ("trainer_battles".equals(this.section)) {
            return this.trainerName(entry);
        }
        String title = DrmAdminScreen.string(entry, "title", DrmAdminScreen.string(entry, "id", ""));
        if ("ftb_quests".equals(this.section)) {
            String kind = DrmAdminScreen.string(entry, "kind", "quest");
            return ("task".equals(kind) ? "  > " : "") + "[" + this.ftbKindLabel(kind) + "] " + title.trim();
        }
        return "drm_quests".equals(this.section) ? DrmAdminScreen.stripLegacyFormatting(title) : title;
    }

    /**
     * Any kind other than task or chapter is shown as quest.
     */
    private String ftbKindLabel(String kind) {
        String cleanKind = !"task".equals(kind) && !"chapter".equals(kind)
                ? "quest" : kind;
        String key = "screen.dochi.admin.ftb.kind." + cleanKind;
        String translated = DrmAdminScreen.tr(key);
        return translated.equals(key) ? cleanKind : translated;
    }

    /**
     * Add-on sections use the server's state key and FTB or advancement rows use the done flag;
     * other sections fall back to the subtitle. The add-on check comes first, so entrySubtitle()
     * calling back here for add-ons does not loop.
     */
    private String entryState(JsonObject entry) {
        if (entry != null && this.extension(this.section) != null) {
            return DrmAdminScreen.tr(DrmAdminScreen.string(entry, "stateKey", "screen.dochi.admin.unknown"));
        }
        if (entry == null) {
            return "";
        }
        if ("ftb_quests".equals(this.section) || "advancements".equals(this.section)) {
            return DrmAdminScreen.string(entry, "done", false) ? DrmAdminScreen.tr("screen.dochi.admin.state.completed")
                    : DrmAdminScreen.tr("screen.dochi.admin.state.not_completed");
        }
        return this.entrySubtitle(entry);
    }

    /**
     * Null becomes the empty string before stripping.
     */
    private static String stripLegacyFormatting(String value) {
        return LEGACY_FORMATTING.matcher(value == null ? "" : value).replaceAll("");
    }

    /**
     * Add-on sections use their own label key; built-in sections use the tab key, falling back to
     * the raw id when untranslated.
     */
    private String pendingSectionLabel(JsonObject entry) {
        String value = DrmAdminScreen.string(entry, "section", "");
        JsonObject extension = this.extension(value);
        if (extension != null) return DrmAdminScreen.tr(DrmAdminScreen.string(extension, "labelKey", value));
        String key = "screen.dochi.admin.tab." + value;
        String translated = DrmAdminScreen.tr(key);
        return translated.equals(key) ? value : translated;
    }

    /**
     * Looks the action up in the add-on's action list first, then in the shared action keys, and
     * finally shows the raw action id.
     */
    private String pendingActionLabel(JsonObject entry) {
        String value = DrmAdminScreen.string(entry, "action", "");
        JsonObject extension = this.extension(DrmAdminScreen.string(entry, "section", ""));
        if (extension != null) {
            for (JsonElement a : DrmAdminScreen.array(extension, "actions")) {
                if (a.isJsonObject() && value.equals(DrmAdminScreen.string(a.getAsJsonObject(), "id", ""))) {
                    return DrmAdminScreen.tr(DrmAdminScreen.string(a.getAsJsonObject(), "labelKey", value));
                }
            }
        }
        String key = "screen.dochi.admin.action." + value;
        String translated = DrmAdminScreen.tr(key);
        return translated.equals(key) ? value : translated;
    }

    /**
     * The title is a translation key only when nameTranslationKey is true; a missing translation
     * shows the key itself.
     */
    private String currencyTitle(JsonObject entry) {
        String raw = DrmAdminScreen.string(entry, "title", DrmAdminScreen.string(entry, "id", ""));
        if (!DrmAdminScreen.string(entry, "nameTranslationKey", false)) {
            return raw;
        }
        String translated = DrmAdminScreen.tr(raw);
        return translated.equals(raw) ? raw : translated;
    }

    /**
     * Keeps the current selection when it still resolves, otherwise picks the first entry of the
     * unfiltered section array, or none when that array is empty or its first element is not an
     * object.
     */
    private void ensureEntrySelection() {
        if (this.selectedEntry() != null) {
            return;
        }
        JsonArray entries = this.sectionEntries();
        this.selectedEntryId = entries.isEmpty() || !entries.get(0).isJsonObject()
                ? "" : DrmAdminScreen.string(entries.get(0).getAsJsonObject(), "id", "");
    }

    /**
     * Pending entries live at the top level of the snapshot; every other section is an array under
     * "sections", missing ones yielding an empty array.
     */
    private JsonArray sectionEntries() {
        return "pending".equals(this.section)
                ? DrmAdminScreen.array(this.snapshot, "pending") : DrmAdminScreen.array(DrmAdminScreen.object(this.snapshot, "sections"), this.section);
    }

    /**
     * Rebuilt on each call: built-in tabs plus add-on sections from the snapshot. Add-on entries
     * with a blank id or an id already present, including built-in ids, are skipped, and add-on
     * tabs carry no module requirement.
     */
    private List<Tab> tabs() {
        List<Tab> tabs = new ArrayList<>(TABS);
        for (JsonElement value : DrmAdminScreen.array(this.snapshot, "addonSections")) {
            if (!value.isJsonObject()) continue;
            JsonObject extension = value.getAsJsonObject();
            String id = DrmAdminScreen.string(extension, "id", "");
            if (id.isBlank() || tabs.stream().anyMatch(t -> t.id().equals(id))) continue;
            tabs.add(new Tab(id, DrmAdminScreen.string(extension, "labelKey", id), ""));
        }
        return tabs;
    }

    /**
     * Returns the add-on definition for an id, or null, which the section logic treats as a
     * built-in section.
     */
    private JsonObject extension(String id) {
        for (JsonElement value : DrmAdminScreen.array(this.snapshot, "addonSections")) {
            if (!value.isJsonObject()) continue;
            if (!id.equals(DrmAdminScreen.string(value.getAsJsonObject(), "id", ""))) continue;
            return value.getAsJsonObject();
        }
        return null;
    }

    /**
     * Add-on actions confirm by default when the definition omits "confirm".
     */
    private List<ActionSpec> extensionActions() {
        JsonObject extension = this.extension(this.section);
        if (extension == null) return List.of();
        List<ActionSpec> out = new ArrayList<>();
        for (JsonElement value : DrmAdminScreen.array(extension, "actions")) {
            if (!value.isJsonObject()) continue;
            JsonObject a = value.getAsJsonObject();
            out.add(new ActionSpec(DrmAdminScreen.string(a, "id", ""), DrmAdminScreen.string(a, "labelKey", ""), DrmAdminScreen.string(a, "confirm", true)));
        }
        return out;
    }

    /**
     * Falls back to the overview tab when the current id matches nothing, e.g. after an add-on
     * section disappears from a new snapshot.
     */
    private Tab selectedTab() {
        return this.tabs().stream().filter(value -> value.id().equals(this.section)).findFirst().orElse(TABS.get(0));
    }

    /**
     * A module counts as available only when its flag in "modules" is true; a missing or
     * non-boolean flag reads as false.
     */
    private boolean moduleAvailable(String module) {
        return module == null || module.isBlank() || DrmAdminScreen.string(DrmAdminScreen.object(this.snapshot, "modules"), module, false);
    }

    /**
     * Null when the target uuid is missing or malformed; callers treat null as no usable target.
     */
    private UUID targetId() {
        try {
            return UUID.fromString(DrmAdminScreen.string(DrmAdminScreen.object(this.snapshot, "target"), "uuid", ""));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Creates a button of at least 20 px width and 20 px height, records its paint data, and
     * registers it with the owner flow when flowsNative() allows; the flow callback moves both the
     * widget and its paint record so styled drawing follows the laid-out position.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        int w = Math.max(20, width);
        int h = 20;
        var button = this.addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, w, h, press));
        button.setMessage(DochiGameEditorText.literal(label));
        StyledButton paint = new StyledButton(button, x, y, w, h, label);
        this.styledButtons.add(paint);
        if (this.flowsNative(y)) {
            this.ownerFlow.nativeControl(button, x, y, w, h, h, label, r -> {
                EditorOwnerFormFlow.widget(button, r);
                paint.x = r.x();
                paint.y = r.y();
                paint.width = r.width();
                paint.height = r.height();
            });
        }
        return button;
    }

    /**
     * Nulls the widget references with the widgets, so helpers such as boxValue() read empty
     * strings instead of text from destroyed boxes.
     */
    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        this.playerSearchBox = null;
        this.entrySearchBox = null;
        this.keyBox = null;
        this.valueBox = null;
        this.storedKeyBox = null;
        this.storedValueBox = null;
        this.storedTextBox = null;
        this.selectAllButton = null;
        this.trainerFilterButtons.clear();
    }

    /**
     * Creates a borderless 20 px high text box of at least 24 px width; the responder is attached
     * after the initial value is set, so setting it does not trigger search resets.
     */
    private EditBox addBox(int x, int y, int width, String value, int maxLength, Consumer<String> responder) {
        EditBox box = new EditorTextField(this.font, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(""));
        box.setBordered(false);
        box.setMaxLength(maxLength);
        DrmAdminScreen.setBoxValue(box, value);
        if (responder != null) {
            box.setResponder(responder);
        }
        FieldStyle paint = new FieldStyle(box, x, y, width, 20);
        this.fieldStyles.add(paint);
        if (this.flowsNative(y)) {
            this.ownerFlow.nativeControl(box, x, y, width, 20, 20, "", r -> {
                paint.x = r.x();
                paint.y = r.y();
                paint.width = r.width();
                paint.height = r.height();
                EditorOwnerFormFlow.widget(box, r);
            });
        }
        return this.addRenderableWidget(box);
    }

    /**
     * Paints skin backdrops behind edit boxes, with a plain fill and focus-dependent outline when
     * the skin provides none; EditorTextField boxes are skipped.
     */
    private void drawFieldBackdrops(GuiGraphics graphics) {
        for (FieldStyle field : this.fieldStyles) {
            if (field.box() instanceof EditorTextField) continue;
            boolean clip = this.ownerFlow.clip(graphics, field.box());
            try {
                boolean focused = field.box().isFocused();
                if (DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(), field.width(), field.height(), focused)) continue;
                graphics.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), -15460320);
                graphics.renderOutline(field.x(), field.y(), field.width(), field.height(), focused ? -6437377 : -12037793);
            } finally {
                this.ownerFlow.unclip(graphics, clip);
            }
        }
    }

    /**
     * Paints every recorded button by role, clipped by the owner flow. The criteria label is
     * refreshed here because choosing criteria in the dropdown changes the count without calling
     * init(); action-role buttons fall back to a generic control and centred label when the
     * toolbar skin is unavailable.
     */
    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (StyledButton button : this.styledButtons) {
            boolean clip = this.ownerFlow.clip(graphics, button.button());
            try {
                if (button.role == EditorFormStyle.Role.CHOICE && "advancements".equals(this.section)) {
                    button.label = this.criteria().isEmpty()
                            ? DrmAdminScreen.tr("screen.dochi.admin.all_criteria")
                            : I18n.get("screen.dochi.admin.criteria_count", this.criteria().size());
                }
                boolean hovered = this.ownerFlow.allows(button.button(), mouseX, mouseY)
                        && DrmAdminScreen.inside(mouseX, mouseY, button.x(), button.y(), button.width(), button.height());
                boolean active = button.button().active;
                if (button.role == EditorFormStyle.Role.ACTION) {
                    if (DrmUiSkinRenderer.drawClientToolbarButton(graphics, this.font, button.x(), button.y(), button.width(), button.height(), button.label(), active, hovered)) continue;
                    DrmUiSkinRenderer.drawClientControl(graphics, button.x(), button.y(), button.width(), button.height(), active, hovered);
                    EditorLabelUi.drawControl(graphics, this.font, DochiGameEditorText.literal(button.label()), button.x(), button.y(), button.width(), button.height(), 6, true, active ? DrmUiTextColors.primary() : -9472126, false);
                    continue;
                }
                EditorFormStyle.draw(graphics, this.font, button.x, button.y, button.width, button.height, button.label, button.role, button.selected, active, hovered);
            } finally {
                this.ownerFlow.unclip(graphics, clip);
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * Draws separators 3 px to the right of the first three panels, inside the 7 px gap set in
     * panelLayout().
     */
    private void drawVerticalSeparators(GuiGraphics graphics, AdminLayout layout) {
        int top = layout.players().y() + 2;
        int bottom = layout.players().y() + layout.players().height() - 2;
        for (int x : new int[]{layout.players().right() + 3, layout.categories().right() + 3, layout.entries().right() + 3}) {
            graphics.fill(x, top, x + 1, bottom, -10787726);
        }
    }

    /**
     * Draws a label and value pair with the label width clamped to 72..118 px, a third of the
     * panel width, so a 300-wide panel gives 100. During the background pass only the label is
     * drawn; otherwise both register with the owner flow under keys built from panel x and y.
     */
    private void drawInfo(GuiGraphics graphics, Panel panel, int y, String label, String value) {
        int labelWidth = Math.min(118, Math.max(72, panel.width() / 3));
        if (this.backgroundPass) {
            EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(label), panel.x() + 10, y, labelWidth, DrmUiTextColors.secondary(), false);
            return;
        }
        this.ownerFlow.text("info-label:" + panel.x() + ":" + y, this.font, label, panel.x() + 10, y, labelWidth, DrmUiTextColors.secondary(), false, false);
        this.ownerFlow.text("info-value:" + panel.x() + ":" + y, this.font, value, panel.x() + 12 + labelWidth, y, Math.max(1, panel.width() - labelWidth - 24),
                -920071, false, false);
    }

    /**
     * Returns the bottom y of the drawn paragraph so callers can stack content below it.
     */
    private int drawWrapped(GuiGraphics graphics, String value, int x, int y, int maxWidth, int color, int oldBudget) {
        if (this.backgroundPass) {
            EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(value), x, y, Math.max(1, maxWidth), color, false);
            return y + this.labelHeight(value, maxWidth);
        }
        return y + this.ownerFlow.text("paragraph:" + x + ":" + y, this.font, value, x, y, Math.max(1, maxWidth), color, false, false);
    }

    /**
     * Draws the currency's item icon scaled to the given size; render failures, including linkage
     * errors, leave the slot empty.
     */
    private void renderCurrencyIcon(GuiGraphics graphics, JsonObject entry, int x, int y, int size) {
        ItemStack stack = DrmAdminScreen.currencyStack(entry);
        if (stack.isEmpty()) {
            return;
        }
        try {
            ItemRenderUtil.renderScaled(graphics, stack, x, y, size);
        } catch (RuntimeException | LinkageError renderException) {
            // icon rendering failures are ignored
        }
    }

    /**
     * Builds the item stack from "itemIcon" and optional "itemNbt". An unparsable id, an
     * unregistered item or any failure while applying the tag gives an empty stack.
     */
    private static ItemStack currencyStack(JsonObject entry) {
        String itemId = DrmAdminScreen.string(entry, "itemIcon", "").trim();
        ResourceLocation location = ResourceLocation.tryParse(itemId);
        if (location == null) return ItemStack.EMPTY;
        try {
            Item item = BuiltInRegistries.ITEM.getOptional(location).orElse(null);
            if (item == null) return ItemStack.EMPTY;
            ItemStack stack = new ItemStack(item);
            String nbt = DrmAdminScreen.string(entry, "itemNbt", "");
            if (!nbt.isBlank()) {
                DochiItemStackCompat.applyLegacyTag(stack, nbt);
            }
            return stack;
        } catch (RuntimeException | LinkageError ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Falls back to the raw id or a no-item label when the stack cannot be built, and appends " +
     * NBT" when the entry carries a tag.
     */
    private String currencyItemDescription(JsonObject entry) {
        ItemStack stack = DrmAdminScreen.currencyStack(entry);
        String id = DrmAdminScreen.string(entry, "itemIcon", "");
        if (stack.isEmpty()) return id.isBlank() ? DrmAdminScreen.tr("screen.dochi.admin.currency.no_item") : id;
        try {
            String name = stack.getHoverName().getString();
            String suffix = DrmAdminScreen.string(entry, "itemNbt", "").isBlank() ? "" : " + NBT";
            return name + " (" + id + ")" + suffix;
        } catch (RuntimeException | LinkageError ignored) {
            return id;
        }
    }

    private String yesNo(boolean value) {
        return value ? DrmAdminScreen.tr("screen.dochi.admin.enabled") : DrmAdminScreen.tr("screen.dochi.admin.disabled");
    }

    private String storedTypeLabel(String type) {
        return DrmAdminScreen.tr("screen.dochi.admin.stored.type." + DrmAdminScreen.normalizeStoredType(type));
    }

    private static String storedTypeValue(DrmAdminScreen.StoredEditor editor) {
        return editor == null ? "" : editor.value;
    }

    /**
     * Trims and lowercases; anything other than number or boolean becomes string. Example: "
     * Number " gives "number", "int" gives "string".
     */
    private static String normalizeStoredType(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        return "number".equals(clean) || "boolean".equals(clean) ? clean : "string";
    }

    /**
     * Prints whole finite values within long range without a fraction and everything else via
     * Double.toString. Examples: 3.0 gives "3", 2.5 gives "2.5", 1e20 gives "1.0E20".
     */
    private static String trimNumber(double value) {
        if (Double.isFinite(value) && value == Math.rint(value) && value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * Splits the width into four panels with 7 px gaps. Worked example for 960 by 540 with an 18
     * px status and no batch bar: total 899, players clamp(184) = 184, sections clamp(131) = 142,
     * remaining 573, list round(275.04) = 275, tools 298 (at least 286, so no adjustment), height
     * 446. When tools fall under 286 px, the list gives up width down to 240.
     */
    private AdminLayout panelLayout() {
        int width = this.editorWidth();
        int height = this.editorHeight();
        int left = 20;
        int top = 60;
        int gap = 7;
        int total = width - 40 - gap * 3;
        int playerWidth = DrmAdminScreen.clamp((width - 40) / 5, 180, 210);
        int categoryWidth = DrmAdminScreen.clamp((width - 40) / 7, 142, 160);
        int remaining = total - playerWidth - categoryWidth;
        int listWidth = DrmAdminScreen.clamp(Math.round((float) remaining * 0.48f), 260, 560);
        int toolWidth = remaining - listWidth;
        if (toolWidth < 286) {
            listWidth = Math.max(240, listWidth - (286 - toolWidth));
            toolWidth = remaining - listWidth;
        }
        int panelHeight = height - 94 - (this.statusHeight() - 18) - this.progressHeight();
        Panel players = new Panel(left, top, playerWidth, panelHeight);
        Panel categories = new Panel(players.right() + gap, top, categoryWidth, panelHeight);
        Panel entries = new Panel(categories.right() + gap, top, listWidth, panelHeight);
        Panel tools = new Panel(entries.right() + gap, top, toolWidth, panelHeight);
        return new AdminLayout(players, categories, entries, tools);
    }

    /**
     * Centres a flyout of at most 600 by 340 with 40 px margins; at 960 by 540 it is 600 by 340 at
     * (180, 100).
     */
    private Flyout storedFlyout() {
        int width = Math.min(600, this.editorWidth() - 80);
        int height = Math.min(340, this.editorHeight() - 80);
        return new Flyout((this.editorWidth() - width) / 2, (this.editorHeight() - height) / 2, width, height);
    }

    /**
     * Keeps JSON objects whose joined id, title, subtitle, state, chapter, quest, item icon and
     * physical item id contain the trimmed query, compared case-insensitively; a blank query keeps
     * every object and non-objects are dropped.
     */
    private static List<JsonObject> filtered(JsonArray source, String query) {
        List<JsonObject> out = new ArrayList<>();
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (JsonElement value : source) {
            if (!value.isJsonObject()) continue;
            JsonObject entry = value.getAsJsonObject();
            String haystack = DrmAdminScreen.string(entry, "id", "") + " " + DrmAdminScreen.string(entry, "title", "")
                    + " " + DrmAdminScreen.string(entry, "subtitle", "") + " " + DrmAdminScreen.string(entry, "state", "")
                    + " " + DrmAdminScreen.string(entry, "chapterTitle", "") + " "
                    + DrmAdminScreen.string(entry, "questTitle", "") + " " + DrmAdminScreen.string(entry, "itemIcon", "")
                    + " " + DrmAdminScreen.string(entry, "physicalItemId", "");
            if (!needle.isBlank() && !haystack.toLowerCase(Locale.ROOT).contains(needle)) continue;
            out.add(entry);
        }
        return out;
    }

    /**
     * Any parse failure or non-object JSON yields an empty object, so later lookups read fallbacks
     * instead of throwing.
     */
    private static JsonObject parse(String payload) {
        try {
            JsonElement value = JsonParser.parseString(payload == null ? "{}" : payload);
            return value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    /**
     * Returns an empty object when the key is missing or not an object, so chained lookups stay
     * non-null.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value == null || !value.isJsonObject() ? new JsonObject() : value.getAsJsonObject();
    }

    /**
     * Returns an empty array when the key is missing or not an array.
     */
    private static JsonArray array(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value == null || !value.isJsonArray() ? new JsonArray() : value.getAsJsonArray();
    }

    /**
     * Numbers and booleans read through getAsString() come back as their text; arrays, objects and
     * JSON null return the fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try {
            return value == null ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Boolean reader that shares the name of the string overload and is picked by the fallback
     * type.
     */
    private static boolean string(JsonObject object, String key, boolean fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try {
            return value == null ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Non-numeric values return the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try {
            return value == null ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try {
            return value == null ? fallback : value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Joins readable entries with ", ", skipping elements that cannot be read as strings.
     */
    private static String join(JsonArray values) {
        List<String> out = new ArrayList<>();
        for (JsonElement value : values) {
            try {
                out.add(value.getAsString());
            } catch (RuntimeException runtimeException) {
                // ignore invalid entries
            }
        }
        return String.join(", ", out);
    }

    private static String boxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setBoxValue(EditBox box, String value) {
        if (box != null) {
            box.setValue(value == null ? "" : value);
        }
    }

    /**
     * Translates a status code, with a blank code meaning "ok"; untranslated codes show the raw
     * code. Failures get the "!" prefix used for error colouring.
     */
    private String responseText(boolean success, String code) {
        String key = "screen.dochi.admin.status." + (code == null || code.isBlank() ? "ok" : code);
        String text = I18n.get(key);
        if (text.equals(key)) {
            text = code == null ? "" : code;
        }
        return success ? text : "!" + text;
    }

    private static String tr(String key) {
        return I18n.get(key);
    }

    private static String oneLine(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Scale between window size and a 960 by 540 design size; editorWidth() and editorHeight()
     * give the logical drawing area at that scale.
     */
    private double renderScale() {
        return EditorScale.renderScale(this.width, this.height, 960, 540);
    }

    private int editorWidth() {
        return EditorScale.editorWidth(this.width, this.renderScale(), 960);
    }

    private int editorHeight() {
        return EditorScale.editorHeight(this.height, this.renderScale(), 540);
    }

    /**
     * Half-open rectangle test: left and top edges are inside, right and bottom edges are not.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= (double) left && y >= (double) top && x < (double) (left + width) && y < (double) (top + height);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private record Tab(String id, String labelKey, String module) {
    }

    private record ActionSpec(String id, String labelKey, boolean confirm) {
    }

    /**
     * Convenience constructor for single-key mutations from the stored editor.
     */
    private record PendingAction(String action, List<String> keys, String value, String label) {
        PendingAction(String action, String key, String value, String label) {
            this(action, List.of(key), value, label);
        }
    }

    /**
     * Mutable paint record, since the owner flow can move a button after creation and
     * drawStyledButtons() paints from these fields.
     */
    private static final class StyledButton {
        final Button button;
        String label;
        int x;
        int y;
        int width;
        int height;
        EditorFormStyle.Role role = EditorFormStyle.Role.ACTION;
        boolean selected;

        StyledButton(Button button, int x, int y, int width, int height, String label) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }

        Button button() {
            return this.button;
        }

        String label() {
            return this.label;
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
    }

    /**
     * Mutable paint record for an edit box, updated by the owner-flow callback in addBox().
     */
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

        EditBox box() {
            return this.box;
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
    }

    /**
     * Clickable rectangle for a row together with the id that row represents.
     */
    private record HitRow(int x, int y, int width, int height, String id) {
        boolean contains(double mouseX, double mouseY) {
            return DrmAdminScreen.inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    private record Panel(int x, int y, int width, int height) {
        int right() {
            return this.x + this.width;
        }
    }

    private record AdminLayout(Panel players, Panel categories, Panel entries, Panel tools) {
    }

    private record Flyout(int x, int y, int width, int height) {
    }

    /**
     * Key and value box contents saved before a rebuild; init() restores them once and clears
     * navigationFieldsPending.
     */
    private String navigationKey = "";
    private String navigationValue = "";
    private boolean navigationFieldsPending;

    private void rememberNavigationFields() {
        this.navigationKey = DrmAdminScreen.boxValue(this.keyBox);
        this.navigationValue = DrmAdminScreen.boxValue(this.valueBox);
        this.navigationFieldsPending = true;
    }

    private int labelHeight(String text, int width) {
        return EditorLabelUi.height(this.font, DochiGameEditorText.literal(text), Math.max(1, width));
    }

    /**
     * Y of the search box: panel top plus the wrapped title and search label heights plus 14; with
     * two 9 px lines that is panel.y() + 32.
     */
    private int searchY(Panel panel, String titleKey) {
        return panel.y() + 14 + this.labelHeight(DrmAdminScreen.tr(titleKey), panel.width() - 16)
                + this.labelHeight(DrmAdminScreen.tr("screen.dochi.admin.search"), panel.width() - 16);
    }

    /**
     * Draws the panel title and, when requested, the search caption under it at the spacing
     * searchY() assumes.
     */
    private void header(GuiGraphics graphics, Panel panel, String titleKey, boolean search) {
        EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(DrmAdminScreen.tr(titleKey)), panel.x() + 8, panel.y() + 6, panel.width() - 16, -920071, false);
        if (search) {
            EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(DrmAdminScreen.tr("screen.dochi.admin.search")), panel.x() + 8,
                    panel.y() + 10 + this.labelHeight(DrmAdminScreen.tr(titleKey), panel.width() - 16), panel.width() - 16,
                    DrmUiTextColors.secondary(), false);
        }
    }

    /**
     * Resets the owner flow with a form id per mode (confirmation, stored editor, or per section)
     * and declares the region it may lay content into. For overview the entry panel is also
     * registered, because overview info rows are drawn there.
     */
    private void beginOwnerForm() {
        this.ownerFlow.reset(this.confirmation != null ? "admin-confirm" : this.storedEditor != null ? "admin-stored" : "admin-" + this.section);
        if (this.confirmation != null) {
            int x = this.editorWidth() / 2 - 160;
            int y = this.editorHeight() / 2 - 110;
            this.ownerFlow.region(x + 14, y + 12, 292, 154);
        } else if (this.storedEditor != null) {
            Flyout f = this.storedFlyout();
            this.ownerFlow.region(f.x() + 12, f.y() + 12, f.width() - 24, f.height() - 60);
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
     * Decides whether a widget joins the owner flow: nothing in the confirmation, stored-editor
     * widgets above the footer band (so footer buttons stay fixed), and main-screen widgets below
     * y 50, leaving the topbar fixed.
     */
    private boolean flowsNative(int y) {
        if (this.confirmation != null) return false;
        if (this.storedEditor != null) return y < this.storedFlyout().y() + this.storedFlyout().height() - 40;
        return y >= 50;
    }

    /**
     * Picks the wrap width for a text: inside a modal it ends at the flyout edge, below the topbar
     * it ends 12 px before the right edge of the panel containing x, and otherwise 20 px before
     * the editor's right edge.
     */
    private void drawAdminText(GuiGraphics graphics, Object key, String text, int x, int y, int color, boolean shadow) {
        int width = this.editorWidth() - x - 20;
        if (this.modalPass) {
            if (this.storedEditor != null) {
                Flyout f = this.storedFlyout();
                width = f.x() + f.width() - 20 - x;
            } else {
                width = this.editorWidth() / 2 + 142 - x;
            }
        } else if (y >= 50) {
            for (Panel p : List.of(this.panelLayout().players(), this.panelLayout().categories(), this.panelLayout().entries(), this.panelLayout().tools())) {
                if (x < p.x() || x >= p.right()) continue;
                width = p.right() - x - 12;
                break;
            }
        }
        if (this.backgroundPass) {
            EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(text == null ? "" : text), x, y, Math.max(1, width), color, shadow);
        } else {
            this.ownerFlow.text(key, this.font, text, x, y, Math.max(1, width), color, shadow, false);
        }
    }

    /**
     * Draws owner-flow text, then field backdrops, then each renderable child clipped to its
     * flowed region, so widgets scrolled out of view are not painted over other content.
     */
    private void renderOwnerWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.ownerFlow.draw(graphics, this.font);
        this.drawFieldBackdrops(graphics);
        for (var listener : this.children()) {
            if (!(listener instanceof Renderable renderable)) continue;
            boolean clip = this.ownerFlow.clip(graphics, listener);
            try {
                renderable.render(graphics, mouseX, mouseY, partialTick);
            } finally {
                this.ownerFlow.unclip(graphics, clip);
            }
        }
    }

    /**
     * Button width is text width plus 20, at least 48: a 40 px label gives 60 and a 10 px label
     * gives 48.
     */
    private int buttonWidth(String label) {
        return Math.max(48, this.font.width(label) + 20);
    }

    /**
     * Field widths of 140, 360 or 240 px by role, capped at the panel width minus 24.
     */
    private int fieldWidth(Panel panel, String role) {
        return Math.min(panel.width() - 24, "number".equals(role) ? 140 : "criteria".equals(role) ? 360 : 240);
    }

    /**
     * At least 18 px; longer wrapped status text grows it, and panelLayout() subtracts the excess
     * from panel height.
     */
    private int statusHeight() {
        return this.status.isBlank() ? 18 : Math.max(18, this.labelHeight(this.status, this.editorWidth() - 48) + 4);
    }

    /**
     * For trainers the select-all row sits below the third filter cell, which may have wrapped;
     * other sections place it one row below the search box.
     */
    private int selectAllY(Panel panel) {
        return "trainer_battles".equals(this.section)
                ? this.trainerFilterCells(panel).get(2).y() + 24
                : this.searchY(panel, "screen.dochi.admin.data_list") + 24;
    }

    private String trainerFilterLabel(String group) {
        return DrmAdminScreen.tr("screen.dochi.admin.trainer.filter." + group) + ": "
                + DrmAdminScreen.tr("screen.dochi.admin.trainer.filter." + this.trainerFilters.summary(group));
    }

    /**
     * Places the wins, names and sort filter buttons left to right, wrapping to a new 24 px row
     * when a button would pass the right edge; the first button never wraps.
     */
    private List<Panel> trainerFilterCells(Panel panel) {
        List<Panel> cells = new ArrayList<>();
        int x = panel.x() + 8;
        int y = this.searchY(panel, "screen.dochi.admin.data_list") + 24;
        for (String group : List.of("wins", "names", "sort")) {
            int width = this.buttonWidth(this.trainerFilterLabel(group));
            if (x + width > panel.right() - 8 && x > panel.x() + 8) {
                x = panel.x() + 8;
                y += 24;
            }
            cells.add(new Panel(x, y, Math.min(width, panel.width() - 16), 20));
            x += width + 6;
        }
        return cells;
    }

    /**
     * Filter buttons are disabled while a batch runs and stored by group so a reopened dropdown
     * can anchor to the rebuilt button.
     */
    private void buildTrainerFilters(Panel panel) {
        List<Panel> cells = this.trainerFilterCells(panel);
        List<String> groups = List.of("wins", "names", "sort");
        for (int i = 0; i < groups.size(); ++i) {
            String group = groups.get(i);
            Panel cell = cells.get(i);
            Button button = this.addButton(cell.x(), cell.y(), cell.width(), this.trainerFilterLabel(group),
                    anchor -> this.openTrainerFilter(group, anchor));
            button.active = !this.batch.active();
            this.trainerFilterButtons.put(group, button);
        }
    }

    /**
     * Sort uses a single-choice dropdown and the other groups use check dropdowns. After a choice
     * the cached view is rebuilt and widgets recreated; since init() closes the dropdown, check
     * dropdowns are reopened on the new button so several boxes can be toggled in a row.
     */
    private void openTrainerFilter(String group, Button anchor) {
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        for (String id : DrmAdminTrainerFilters.options(group)) {
            options.add(new EditorInlineDropdown.Option(id, DrmAdminScreen.tr("screen.dochi.admin.trainer.filter." + id)));
        }
        Consumer<String> apply = choice -> {
            this.trainerFilters.choose(group, choice);
            this.cachedEntries = null;
            this.entryScroll = 0;
            this.entryList.reset();
            this.entryRowsForView();
            this.rebuildKeepingFields();
            if (!"sort".equals(group)) {
                this.openTrainerFilter(group, this.trainerFilterButtons.get(group));
            }
        };
        if ("sort".equals(group)) {
            EditorDropdownLayer.open(this, this.font, anchor, options, this.trainerFilters.summary(group),
                    this.editorWidth(), this.editorHeight(), this.renderScale(), apply);
        } else {
            EditorDropdownLayer.openChecks(this, this.font, anchor, options,
                    choice -> this.trainerFilters.checked(group, choice), this.editorWidth(), this.editorHeight(),
                    this.renderScale(), apply);
        }
    }

    /**
     * Creates the set for the current target and section on first use; a null target shares the
     * "null:<section>" key.
     */
    private Set<String> checked() {
        return this.checkedTargets.computeIfAbsent(this.targetId() + ":" + this.section, k -> new LinkedHashSet<>());
    }

    /**
     * Keeps only checks whose ids still exist in the unfiltered section; checks hidden by the
     * search survive.
     */
    private void pruneChecks() {
        Set<String> ids = new HashSet<>();
        for (JsonElement e : this.sectionEntries()) {
            if (!e.isJsonObject()) continue;
            ids.add(DrmAdminScreen.string(e.getAsJsonObject(), "id", ""));
        }
        if (this.checked().retainAll(ids)) {
            ++this.checkRevision;
        }
    }

    /**
     * If every visible row is already checked, unchecks those rows; otherwise checks all visible
     * rows. Checks on rows hidden by the search are left alone.
     */
    private void toggleAll() {
        if (this.batch.active()) return;
        List<JsonObject> filtered = this.entryRowsForView().entries();
        boolean all = !filtered.isEmpty() && filtered.stream().allMatch(candidate -> this.checked().contains(DrmAdminScreen.string(candidate, "id", "")));
        for (JsonObject e : filtered) {
            String id = DrmAdminScreen.string(e, "id", "");
            if (all) {
                this.checked().remove(id);
                continue;
            }
            this.checked().add(id);
        }
        ++this.checkRevision;
        this.rebuildKeepingFields();
    }

    /**
     * Rebuild that keeps typed key and value text.
     */
    private void rebuildKeepingFields() {
        this.rememberNavigationFields();
        this.init();
    }

    /**
     * Builds the progress label from completed and total counts, a floored percentage and a state
     * word (stopped, running or confirmed), adding the queued count when there is one.
     */
    private String progressLabel() {
        String state = DrmAdminScreen.tr(this.batch.stopped() ? "screen.dochi.admin.progress.stopped"
                : this.batch.active() ? "screen.dochi.admin.progress.running" : "screen.dochi.admin.progress.confirmed");
        if (this.batch.queued() > 0) {
            state += " · " + I18n.get("screen.dochi.admin.progress.queued", this.batch.queued());
        }
        return I18n.get("screen.dochi.admin.progress.label", this.batch.completed(), this.batch.total(),
                (int) Math.floor(this.batch.progress() * 100.0), state);
    }

    /**
     * No space is reserved until a batch has been started; afterwards the label height plus 18 px
     * is taken from the panels.
     */
    private int progressHeight() {
        return this.batch.total() == 0 ? 0 : this.labelHeight(this.progressLabel(), Math.min(420, this.editorWidth() - 48)) + 18;
    }

    /**
     * Draws an 8 px bar above the status line, at most 420 px wide. The fill uses the inner width:
     * at 420 px and progress 0.5 it is floor(418 × 0.5) = 209 px. Colour follows stopped, running
     * or finished.
     */
    private void renderBatchProgress(GuiGraphics graphics) {
        if (this.batch.total() == 0) return;
        int x = 24;
        int w = Math.min(420, this.editorWidth() - 48);
        int y = this.editorHeight() - 12 - this.statusHeight() - 10;
        int color = this.batch.stopped() ? -29813 : this.batch.active() ? -7489537 : -5767312;
        graphics.fill(x, y, x + w, y + 8, -15393756);
        graphics.renderOutline(x, y, w, 8, -10391424);
        int fill = (int) Math.floor((double) (w - 2) * this.batch.progress());
        if (fill > 0) graphics.fill(x + 1, y + 1, x + 1 + fill, y + 7, color);
        EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(this.progressLabel()), x, y - 4 - this.labelHeight(this.progressLabel(), w), w,
                color, false);
    }

    /**
     * Short "completed/total" text reused in status messages.
     */
    private String batchProgress() {
        return I18n.get("screen.dochi.admin.batch_progress", this.batch.completed(), this.batch.total());
    }

    /**
     * Criteria set for the selected advancement of the current target, created on first use.
     */
    private Set<String> criteria() {
        return this.checkedCriteria.computeIfAbsent(this.targetId() + ":" + this.selectedEntryId, k -> new LinkedHashSet<>());
    }

    /**
     * Opens a check dropdown whose blank option means all criteria and is shown checked when the
     * set is empty. Choosing blank clears the set and choosing a criterion toggles it; the
     * criteria button label is refreshed by drawStyledButtons() on the next frame.
     */
    private void openCriteria(Button anchor) {
        JsonObject entry = this.selectedEntry();
        if (entry == null) return;
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        options.add(new EditorInlineDropdown.Option("", DrmAdminScreen.tr("screen.dochi.admin.all_criteria")));
        for (JsonElement e : DrmAdminScreen.array(entry, "criteria")) {
            String id = e.getAsString();
            options.add(new EditorInlineDropdown.Option(id, id));
        }
        EditorDropdownLayer.openChecks(this, this.font, anchor, options,
                criteriaId -> criteriaId.isEmpty() ? this.criteria().isEmpty() : this.criteria().contains(criteriaId),
                this.editorWidth(), this.editorHeight(), this.renderScale(), criteriaId -> {
            if (criteriaId.isEmpty()) {
                this.criteria().clear();
            } else if (!this.criteria().remove(criteriaId)) {
                this.criteria().add(criteriaId);
            }
        });
    }

    /**
     * Runs each frame. It stops the batch if the visible target or section no longer match,
     * handles timeouts, fires the delayed snapshot request once its deadline has passed (compared
     * by subtraction so nanoTime wraparound is tolerated), and sends at most one key returned by
     * poll(). The snapshot revision is captured per send so replies can be matched against it.
     */
    private void pumpBatch() {
        long now = System.nanoTime();
        if (this.batch.active() && (!Objects.equals(this.batchTarget, this.targetId()) || !this.batchSection.equals(this.section))) {
            this.batch.stop();
            this.scheduleBatchRefresh();
        }
        // A timeout stops the batch, schedules the refresh, reports progress as an error and
        // rebuilds widgets so controls unlock.
        if (this.batch.timedOut(now)) {
            this.batch.stop();
            this.scheduleBatchRefresh();
            this.status = "!" + this.batchProgress() + " · " + DrmAdminScreen.tr("screen.dochi.admin.batch_timeout");
            this.init();
            return;
        }
        if (!this.batch.active() && this.batchRefreshAt != 0L && now - this.batchRefreshAt >= 0L) {
            this.batchRefreshAt = 0L;
            UUID target = this.targetId();
            if (target != null) DrmAdminNetwork.requestSnapshot(target);
        }
        String key = this.batch.poll(now);
        if (key == null) return;
        UUID target = this.targetId();
        // Without a readable target no key can be addressed, so the batch is stopped instead of
        // sending.
        if (target == null) {
            this.batch.stop();
            this.scheduleBatchRefresh();
            return;
        }
        this.batchRevision = DrmAdminScreen.longValue(this.snapshot, "revision", 0L);
        DrmAdminNetwork.mutateBatch(target, this.batchRevision, this.batchSection, this.batch.action(), key, this.batch.value());
    }

    /**
     * The dropdown receives raw y; everything else receives coordinates and deltas divided by the
     * render scale. The stored-text scrollbar is tried before the lists.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (EditorDropdownLayer.drag(this, y)) {
            return true;
        }
        double scale = this.renderScale();
        x /= scale;
        y /= scale;
        if (this.storedTextBox != null && EditorMultilineScrollbar.dragged(this.storedTextBox, x, y, button)) {
            return true;
        }
        if (this.ownerFlow.drag(x, y, button) || this.summaryDocuments.dragged(x, y, button) || this.playerList.mouseDragged(x, y, button)
                || this.categoryList.mouseDragged(x, y, button) || this.entryList.mouseDragged(x, y, button)) {
            return true;
        }
        return super.mouseDragged(x, y, button, dx / scale, dy / scale);
    }

    /**
     * Uses non-short-circuit '|' so every component gets the release even when an earlier one
     * consumed it, which ends any drag in progress.
     */
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean consumed = EditorDropdownLayer.release(this) | EditorMultilineScrollbar.released(this.storedTextBox, button)
                | this.ownerFlow.release(button) | this.summaryDocuments.released(button) | this.playerList.mouseReleased(button)
                | this.categoryList.mouseReleased(button) | this.entryList.mouseReleased(button);
        boolean nativeReleased = super.mouseReleased(x / this.renderScale(), y / this.renderScale(), button);
        return consumed || nativeReleased;
    }

    /**
     * Keeps tools disabled and asks pumpBatch() to request a snapshot 650 ms from now, e.g. after
     * the last key of a batch.
     */
    private void scheduleBatchRefresh() {
        this.awaitingRefresh = true;
        this.batchRefreshAt = System.nanoTime() + 650_000_000L;
    }

    /**
     * Handles per-key batch replies. A reply is ignored unless its target, section, key and
     * previousRevision match the key in flight. It is accepted when successful, the target is
     * unchanged, the local revision still equals batchRevision and the new revision is exactly one
     * higher. Example: batchRevision 41 with reply revision 42 is accepted and the snapshot's
     * revision becomes 42 for the next key; a reply revision of 43 is refused.
     */
    private void applyBatchResponse(boolean success, String code, String payload) {
        if (!this.batch.waiting()) return;
        JsonObject reply = DrmAdminScreen.parse(payload);
        if (!String.valueOf(this.batchTarget).equals(DrmAdminScreen.string(reply, "targetId", "")) || !this.batchSection.equals(DrmAdminScreen.string(reply, "section", ""))
                || !Objects.equals(this.batch.inFlight(), DrmAdminScreen.string(reply, "key", "")) || DrmAdminScreen.longValue(reply, "previousRevision", -1L) != this.batchRevision) return;
        boolean accepted = success && Objects.equals(this.batchTarget, this.targetId()) && this.batchRevision == DrmAdminScreen.longValue(this.snapshot, "revision", -1L)
                && DrmAdminScreen.longValue(reply, "revision", -1L) == this.batchRevision + 1L;
        if (accepted) {
            this.snapshot.addProperty("revision", DrmAdminScreen.longValue(reply, "revision", 0L));
            this.checked().remove(this.batch.inFlight());
            ++this.checkRevision;
        }
        this.batch.acknowledge(accepted, "queued".equals(code), System.nanoTime());
        this.status = (accepted ? "" : "!") + this.batchProgress() + " · " + this.responseText(success, code).replaceFirst("^!", "");
        // When the batch has finished, the refresh is scheduled and widgets rebuilt so the
        // Close-only lock is lifted.
        if (!this.batch.active()) {
            this.scheduleBatchRefresh();
            this.init();
        }
    }

    /**
     * Cached filtered view: the source array, query, kind and language it was built from, the
     * filtered rows, their label lines, an id-to-position index, and an id-to-row map.
     */
    private record CachedRows(JsonArray source, String query, String kind, Object language,
                              List<JsonObject> entries, List<List<Component>> labels,
                              Map<String, Integer> index, Map<String, JsonObject> byId) {
    }

    /**
     * The Language instance is compared by identity to detect a language change.
     */
    private Object rowLanguage() {
        return Language.getInstance();
    }

    /**
     * The source array is compared by identity, so any newly parsed snapshot invalidates the cache
     * even when its content is equal.
     */
    private boolean matchesRows(CachedRows cached, JsonArray source, String query, String kind) {
        return cached != null && cached.source() == source && cached.query().equals(query)
                && cached.kind().equals(kind) && cached.language() == this.rowLanguage();
    }

    /**
     * Player rows from the snapshot's "players" array filtered by the player search.
     */
    private CachedRows playerRowsForView() {
        JsonArray source = DrmAdminScreen.array(this.snapshot, "players");
        if (this.matchesRows(this.cachedPlayers, source, this.playerSearch, "players")) return this.cachedPlayers;
        return this.cachedPlayers = this.buildRows(source, this.playerSearch, "players");
    }

    /**
     * Entry rows for the current section. For trainers, rebuilding also drops checks hidden by the
     * filters and moves the selection to the first visible trainer when the old one is hidden.
     */
    private CachedRows entryRowsForView() {
        JsonArray source = this.sectionEntries();
        if (this.matchesRows(this.cachedEntries, source, this.entrySearch, this.section)) return this.cachedEntries;
        this.cachedEntries = this.buildRows(source, this.entrySearch, this.section);
        if ("trainer_battles".equals(this.section)) {
            if (this.checked().retainAll(this.cachedEntries.index().keySet())) ++this.checkRevision;
            if (!this.cachedEntries.index().containsKey(this.selectedEntryId)) {
                this.selectedEntryId = this.cachedEntries.entries().isEmpty() ? "" : DrmAdminScreen.string(this.cachedEntries.entries().get(0), "id", "");
            }
        }
        return this.cachedEntries;
    }

    /**
     * Filters the source (and applies trainer filters for trainers), then builds labels and lookup
     * maps. Player rows get a status marker and a coloured online or offline line; entry rows get
     * a title, a subtitle (the id for currency) and a balance line for currency. Rows with
     * duplicate ids keep the later row in both maps.
     */
    private CachedRows buildRows(JsonArray source, String query, String kind) {
        List<JsonObject> values = "trainer_battles".equals(kind)
                ? this.trainerFilters.apply(DrmAdminScreen.filtered(source, query)) : List.copyOf(DrmAdminScreen.filtered(source, query));
        List<List<Component>> labels = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        Map<String, JsonObject> byId = new HashMap<>();
        // byId covers every source row except for trainers, where it covers the filtered rows.
        for (JsonElement element : "trainer_battles".equals(kind) ? values : source.asList()) {
            if (!element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            byId.put(DrmAdminScreen.string(row, "id", ""), row);
        }
        for (int i = 0; i < values.size(); ++i) {
            JsonObject row = values.get(i);
            index.put(DrmAdminScreen.string(row, "id", ""), i);
            if ("players".equals(kind)) {
                boolean online = DrmAdminScreen.string(row, "online", false);
                labels.add(List.of(DochiGameEditorText.literal((online ? "[o] " : "[x] ") + DrmAdminScreen.string(row, "title", "")),
                        DochiGameEditorText.color(DochiGameEditorText.literal(DrmAdminScreen.tr(online
                                ? "screen.dochi.admin.online" : "screen.dochi.admin.offline")), online ? -5767312 : -22416)));
            } else {
                List<Component> text = new ArrayList<>();
                text.add(DochiGameEditorText.literal(this.entryTitle(row)));
                text.add(DochiGameEditorText.color(DochiGameEditorText.literal("currency".equals(kind)
                        ? DrmAdminScreen.string(row, "id", "") : this.entrySubtitle(row)), -7489537));
                if ("currency".equals(kind)) {
                    text.add(DochiGameEditorText.literal(DrmAdminScreen.tr("screen.dochi.admin.currency.balance") + ": "
                            + DrmAdminScreen.longValue(row, "value", 0L)));
                }
                labels.add(List.copyOf(text));
            }
        }
        return new CachedRows(source, query, kind, this.rowLanguage(), values, List.copyOf(labels), Map.copyOf(index), Map.copyOf(byId));
    }

    /**
     * Builds one label per tab, adding an unavailable line when the tab's module flag is off;
     * rebuilt when the cache is cleared by init() or the language changes.
     */
    private List<List<Component>> categoryLabels() {
        if (this.cachedCategoryLabels == null || this.cachedCategoryLanguage != this.rowLanguage()) {
            this.cachedCategoryLanguage = this.rowLanguage();
            List<List<Component>> labels = new ArrayList<>();
            for (Tab tab : this.tabs()) {
                List<Component> text = new ArrayList<>();
                text.add(DochiGameEditorText.literal(DrmAdminScreen.tr(tab.labelKey())));
                if (!this.moduleAvailable(tab.module())) text.add(DochiGameEditorText.literal(DrmAdminScreen.tr("screen.dochi.admin.unavailable")));
                labels.add(List.copyOf(text));
            }
            this.cachedCategoryLabels = List.copyOf(labels);
        }
        return this.cachedCategoryLabels;
    }

    /**
     * Updates the select-all checkbox label ("<select text> · <count>") and its checked state,
     * recomputing only when the view, the check revision or batch activity changed since the last
     * paint. The button is disabled for an empty view, during a batch or while a refresh is
     * pending.
     */
    private void updateSelectAll(DrmAdminScreen.CachedRows view) {
        if (this.selectAllButton == null) return;
        if (this.paintedRows != view || this.paintedCheckRevision != this.checkRevision || this.paintedBatchActive != this.batch.active()) {
            this.paintedRows = view;
            this.paintedCheckRevision = this.checkRevision;
            this.paintedBatchActive = this.batch.active();
            this.paintedCheckLabel = DrmAdminScreen.tr("screen.dochi.admin.select_filtered") + " · " + this.checked().size();
            this.paintedAllChecked = !view.entries().isEmpty()
                    && view.entries().stream().allMatch(e -> this.checked().contains(DrmAdminScreen.string(e, "id", "")));
            this.selectAllButton.setMessage(DochiGameEditorText.literal(this.paintedCheckLabel));
        }
        for (StyledButton paint : this.styledButtons) {
            if (paint.button != this.selectAllButton) continue;
            paint.label = this.paintedCheckLabel;
            paint.selected = this.paintedAllChecked;
            break;
        }
        this.selectAllButton.active = !view.entries().isEmpty() && !this.batch.active() && !this.awaitingRefresh;
    }
}
