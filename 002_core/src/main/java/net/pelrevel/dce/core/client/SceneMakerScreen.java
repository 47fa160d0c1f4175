/*
 * Runs a client-side timeline editor for scene documents, in which camera, subtitle, overlay,
 * sound and event clips sit on track rows over time, next to a live world preview. Every change
 * goes through a SceneEditHistory, so undo, redo, the unsaved mark, saving and previewing all read
 * history.current(). Inspector text is staged in inspectorValues and is only written by
 * applyInspector, which most actions call first and abandon on failure. Mouse handlers map pixels
 * to ticks through windowStart, zoom and visibleTime, set a drag flag on press, move a preview
 * time while dragging and commit one edit on release. Each tick and frame advances the playhead
 * and hands document, anchor and gui to SceneClientRuntime.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.pelrevel.dce.core.scene.SceneClipEditing;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneEditHistory;
import net.pelrevel.dce.core.scene.SceneEditorOperations;
import net.pelrevel.dce.core.scene.SceneEventRegistry;
import net.pelrevel.dce.core.scene.SceneGuiDefinition;
import net.pelrevel.dce.core.scene.SceneNetwork;
import net.pelrevel.dce.core.scene.SceneTimeline;
import net.pelrevel.dce.core.scene.SceneTimelinePanelLayout;
import net.pelrevel.dce.core.scene.SceneTracks;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Screen that owns the scene draft, its selection, playback and timeline view state; the base
 * editor drives it through the overridden hooks for saving, loading, widgets, rendering and input.
 */
@Environment(EnvType.CLIENT)
final class SceneMakerScreen extends DatabaseJsonEditorScreen implements SceneClientRuntime.PreviewOwner {
    /**
     * Holds the draft. Every read in this class goes through history.current(), so resetting the
     * history changes what is drawn, saved and previewed.
     */
    private SceneEditHistory history = new SceneEditHistory(new SceneDocument(SceneDocument.defaults()));
    /**
     * Id of the primary selection, empty when the scene root is selected. selectedIds may hold
     * more ids for multi-selection, and selectedKind names the root array ("cameras", "overlays",
     * "audio", "events") or "scene".
     */
    private String selectedId = "";
    private String selectedKind = "scene";
    /**
     * Index into the selected camera's "spots" array, or -1 when the clip itself rather than one
     * of its keys is being edited.
     */
    private int selectedSpot = -1;
    private int inspectorScroll;
    private int trackScroll;
    /**
     * Panel height in pixels; timelineHeight() re-clamps it on every read and resize drags
     * overwrite it.
     */
    private int timelineHeight = 164;
    private final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();
    /**
     * Track rows the user locked or hid. Both are view state only and are never written to the
     * document; they are cleared when a draft is reset or loaded.
     */
    private final Set<Integer> lockedTracks = new HashSet<>();
    private final Set<Integer> hiddenTracks = new HashSet<>();
    /**
     * All times are in ticks: the playhead, the window start and the loop range. windowStart is
     * the first tick shown and zoom divides the duration to give the visible span.
     */
    private double playhead;
    private double zoom = 1D;
    private double windowStart;
    /**
     * Loop range in ticks, set from the playhead in keyPressed; playback only wraps when loopOut
     * is above loopIn.
     */
    private double loopIn;
    private double loopOut = 200D;
    private boolean playing;
    private boolean looping;
    private boolean validFields = true;
    /**
     * Drag flags. Only one gesture should be active, so each press handler clears the other flags
     * before setting its own.
     */
    private boolean draggingCursor;
    private boolean draggingKey;
    private boolean draggingClip;
    /**
     * dragOriginalTime is the key, start or end tick under the press, dragStartTime is the mouse
     * tick at the press, and dragPreviewTime is the snapped tick that is drawn while dragging and
     * committed on release.
     */
    private double dragOriginalTime;
    private double dragStartTime;
    private double dragPreviewTime;
    /** -1 = 왼쪽 끝 드래그, +1 = 오른쪽 끝, 0 = 이동. */
    private int resizeEdge;
    private SceneColorPicker colorPicker;
    /**
     * True only while renderContent draws the inspector labels, so completeCaptionFlowAt can treat
     * them as captions.
     */
    private boolean renderingCompleteInspector;
    private SceneClipMenu clipMenu;
    /**
     * Tick under the right-click that opened the clip menu; the menu's split action cuts there
     * rather than at the playhead.
     */
    private double contextTime;
    /**
     * Offset of the press inside the horizontal scroll thumb, kept so the thumb does not jump
     * under the mouse during a drag.
     */
    private double scrollGrab;
    private boolean draggingScroll;
    private boolean draggingTrackScroll;
    private boolean draggingTimelineResize;
    private double trackScrollGrab;
    /**
     * Clips found under the last right-click, each as {kind, id}, used by the menu's pick action.
     */
    private List<String[]> contextHits = List.of();
    /**
     * Inspector key that the open color picker writes to when it is confirmed.
     */
    private String colorKey = "";
    /**
     * Id of the outstanding server catalog request; replies with any other id are dropped, and an
     * empty value means none is pending.
     */
    private String catalogRequest = "";
    private Consumer<String> catalogHandler;
    /**
     * Time, x and row of the last left click on empty track space, used to detect a double-click
     * that opens the clip-type picker.
     */
    private long lastEmptyClick;
    private double lastEmptyX;
    private int lastEmptyRow = -1;
    /**
     * Last nanoTime seen by updatePreview. Playback advances by the time elapsed since then, so
     * play and stop reset it to avoid a jump.
     */
    private long clock = System.nanoTime();
    /**
     * World reference point the preview plays around; null when no player or level exists or when
     * the document's anchor is unsupported.
     */
    private SceneDocument.Anchor anchor;
    /**
     * Copied clips, each wrapped as {kind, clip} so paste knows which root array to append to.
     */
    private List<JsonObject> clipboard = List.of();
    /**
     * Staged inspector text per field key, plus marker entries "_loaded:key" and "_initial:key"
     * that record that a field was seeded and with what value; applyInspector writes only fields
     * whose text differs from that initial value.
     */
    private final Map<String, String> inspectorValues = new LinkedHashMap<>();
    private List<SceneInspectorSchema.Field> inspectorFields = List.of();
    /**
     * Serialized document at the last load or save, compared with the current serialization for
     * the unsaved mark and before running the saved scene.
     */
    private String savedSnapshot = "";
    /**
     * Set when the screen is opened in "load_existing" mode; tick consumes it once to open the
     * load dialog.
     */
    private boolean pendingLoad;
    /**
     * Gui definition merged into the preview as "_gui". guiRequested is the path it was asked for,
     * and previewBase is the history state that previewDocument was last built from; clearing
     * previewBase forces a rebuild.
     */
    private JsonObject previewGui;
    private String guiRequested = "";
    private SceneDocument previewBase;
    private SceneDocument previewDocument;

    /**
     * Anchors right away, so the preview can start on the first tick when a player is in the
     * world.
     */
    SceneMakerScreen(int entityId, DialogueDocument document) {
        super(entityId, document, "dochi.scene.title");
        captureAnchor();
    }

    /**
     * Registers the overlay and position screens, then two openers under "scene_maker": one opens
     * a fresh editor, the other can also set pendingLoad so the load dialog appears on the first
     * tick.
     */
    static void register() {
        SceneOverlayRenderer.register();
        ScenePositionScreen.register();
        DochiClientEditorRegistry.register(
                "scene_maker",
                (id, doc) -> EditorGuiScaleGuard.openEditorScreen(new net.pelrevel.dce.core.client.SceneMakerScreen(id, doc)));
        DochiClientEditorRegistry.registerSource(
                "scene_maker",
                (id, doc, mode) -> {
                    var screen = new net.pelrevel.dce.core.client.SceneMakerScreen(id, doc);
                    screen.pendingLoad = mode.equals("load_existing");
                    EditorGuiScaleGuard.openEditorScreen(screen);
                });
    }

    @Override
    protected String jsonKind() {
        return "scene";
    }

    @Override
    protected String titleText() {
        return this.tr("dochi.scene.title");
    }

    @Override
    protected String subtitleText() {
        // Shows the loaded path or an unsaved label, and appends " *" whenever the current draft
        // serializes differently from the snapshot taken at the last load or save.
        return (this.loadedPath.isBlank() ? this.tr("dochi.scene.unsaved") : this.loadedPath)
                + (this.history.current().serialize().equals(this.savedSnapshot) ? "" : " *");
    }

    @Override
    protected boolean supportsSaveShortcut() {
        return true;
    }

    @Override
    protected String currentJson() {
        // Pretty-prints the current draft's JSON for saving.
        return new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(this.history.current().json());
    }

    @Override
    protected String suggestedFileName() {
        // Builds the file name from the scene's "id" text, defaulting to "scene", passed through
        // sanitizeFile.
        return sanitizeFile(this.history.current().text("id", "scene"), "scene");
    }

    @Override
    protected void resetDraft() {
        // Replaces the history with a fresh default document, so undo cannot step back into the
        // previous draft, and returns selection, view and playback to their start values.
        this.history.reset(new SceneDocument(SceneDocument.defaults()));
        this.selectedIds.clear();
        this.selectedId = "";
        this.selectedKind = "scene";
        this.lockedTracks.clear();
        this.hiddenTracks.clear();
        this.windowStart = 0D;
        this.zoom = 1D;
        this.trackScroll = 0;
        this.selectedSpot = -1;
        this.inspectorScroll = 0;
        this.playhead = 0D;
        this.playing = false;
        this.loopOut = 200D;
        this.inspectorValues.clear();
        captureAnchor();
    }

    @Override
    protected void syncDraft() {
        // Flushes staged inspector text into the document without rebuilding widgets; a parse
        // failure leaves validFields false, which canSaveDraft checks.
        applyInspector(false);
    }

    @Override
    protected boolean canSaveDraft() {
        // Saving needs valid fields and an anchor type the document supports; supportedAnchor also
        // stops playback and posts a status when it fails.
        return this.validFields && supportedAnchor();
    }

    /**
     * Reports whether the current document has a supported anchor. On failure it also stops
     * playback, drops the anchor and ends the runtime preview, so a caller that returns early on
     * false leaves nothing running.
     */
    private boolean supportedAnchor() {
        if (this.history.current().hasSupportedAnchor()) {
            return true;
        }
        this.status = this.tr("dochi.scene.anchor_required");
        this.playing = false;
        this.anchor = null;
        SceneClientRuntime.endPreview(this);
        return false;
    }

    @Override
    protected void afterSuccessfulSave() {
        // Marks the current state as saved, so the subtitle loses its " *".
        this.savedSnapshot = this.history.current().serialize();
    }

    @Override
    protected void applyLoadedJson(String path, String json) {
        // Parses first, so a bad file leaves the draft untouched and only sets the status. On
        // success the history restarts from the loaded document, view and selection reset, the
        // loop end moves to the loaded duration and the anchor is recaptured.
        try {
            var loaded = SceneDocument.parse(json);
            this.history.reset(loaded);
            this.savedSnapshot = loaded.serialize();
            this.lockedTracks.clear();
            this.hiddenTracks.clear();
            this.windowStart = 0D;
            this.zoom = 1D;
            this.trackScroll = 0;
            this.playing = false;
            select("scene", "", -1, false);
            this.playhead = 0D;
            this.loopOut = loaded.duration();
            captureAnchor();
        } catch (RuntimeException exception) {
            this.status = this.tr("dochi.scene.invalid") + " " + exception.getMessage();
        }
    }

    @Override
    public void receiveServerJsonLoadResult(
            long requestId, String kind, String path, boolean success, String json, String message) {
        // Gui loads are handled here and never reach the base handler. A result for any path other
        // than the one last requested is stale and is ignored.
        if (kind.equals("gui")) {
            if (!path.equals(this.guiRequested)) return;
            try {
                if (!success) throw new IllegalArgumentException(message);
                var gui = JsonParser.parseString(json).getAsJsonObject();
                SceneGuiDefinition.validate(gui);
                this.previewGui = gui;
            } catch (RuntimeException exception) {
                // When a gui fails to load or validate, only the default gui path falls back to
                // the built-in defaults; any other path previews with no gui.
                this.previewGui = path.equals("default_scene_gui.json")
                        ? SceneGuiDefinition.defaults()
                        : null;
                this.status = this.tr("dochi.scene.invalid") + " " + exception.getMessage();
            }
            // Clearing previewBase makes the next previewDocument call rebuild with the new gui.
            this.previewBase = null;
            return;
        }
        // Scene payloads are parsed once up front; a payload that fails is reported and is not
        // passed on to the base handler.
        if (kind.equals(jsonKind()) && success) {
            try {
                SceneDocument.parse(json);
            } catch (RuntimeException exception) {
                this.status = this.tr("dochi.scene.invalid") + " " + exception.getMessage();
                return;
            }
        }
        super.receiveServerJsonLoadResult(requestId, kind, path, success, json, message);
    }

    /**
     * Layout is in editor pixels. The inspector is a 250-wide panel placed 274 from the right
     * edge, the timeline runs from x 176 to 36 from the right edge, and the world view fills the
     * space between the left buttons, the inspector and the timeline toolbar.
     */
    private int inspectorX() {
        return editorWidth() - 274;
    }

    /**
     * Re-clamps the stored height against the current editor size on every call, so a window
     * resize cannot leave the panel overlapping the view.
     */
    private int timelineHeight() {
        this.timelineHeight = SceneTimelinePanelLayout.clampHeight(
                this.timelineHeight,
                editorHeight(),
                viewY());
        return this.timelineHeight;
    }

    private int timelineY() {
        // The timeline sits 20 px above the editor bottom and grows upward as its height
        // increases.
        return editorHeight() - 20 - timelineHeight();
    }

    private int timelineX() {
        return 176;
    }

    private int timelineWidth() {
        return editorWidth() - 212;
    }

    private int viewX() {
        return 190;
    }

    private int viewY() {
        return 112;
    }

    private int viewW() {
        return inspectorX() - viewX() - 14;
    }

    private int viewH() {
        return timelineY() - viewY() - 40;
    }

    /**
     * Number of 22 px track rows that fit in the current panel height.
     */
    private int visibleTrackRows() {
        return SceneTimelinePanelLayout.visibleRows(timelineHeight());
    }

    /**
     * Bottom edge of the track rows, leaving 22 px below for the horizontal scroll bar and the
     * track buttons.
     */
    private int trackRowsBottom() {
        return timelineY() + timelineHeight() - 22;
    }

    private int trackScrollbarX() {
        return timelineX() - 142;
    }

    /**
     * State of the vertical bar for the track list. Its track starts 32 px below the panel top,
     * and the thumb size and position follow the track count, the visible rows and trackScroll.
     */
    private SceneTimelinePanelLayout.Scrollbar trackScrollbar() {
        return SceneTimelinePanelLayout.scrollbar(
                timelineY() + 32,
                Math.max(1, timelineHeight() - 54),
                SceneTracks.count(this.history.current().json()),
                visibleTrackRows(),
                this.trackScroll);
    }

    private void clampTrackScroll() {
        this.trackScroll = SceneTimelinePanelLayout.clampScroll(
                this.trackScroll,
                SceneTracks.count(this.history.current().json()),
                visibleTrackRows());
    }

    /**
     * Visible span in ticks is the duration divided by zoom, never below 10. For example, duration
     * 200 at zoom 4 shows 50 ticks, while duration 30 at zoom 8 still shows 10.
     */
    private double visibleTime() {
        return Math.max(10D, this.history.current().duration() / this.zoom);
    }

    /**
     * Maps a tick to an x pixel. With windowStart 0, a visible span of 200 and a timeline width of
     * 600, tick 100 lands at 176 + 300 = 476. Ticks outside the window map outside the timeline,
     * so callers clip the result.
     */
    private int timeX(double time) {
        return timelineX() + (int) Math.round((time - this.windowStart) / visibleTime() * timelineWidth());
    }

    /**
     * Inverse of timeX, clamped to the document's duration, so drags past either end stop at 0 or
     * at the last tick.
     */
    private double mouseTime(double x) {
        return SceneTimeline.clamp(
                this.windowStart + (x - timelineX()) / timelineWidth() * visibleTime(),
                0D,
                this.history.current().duration());
    }

    private double snap(double time) {
        // Rounds to whole ticks unless hasShiftDown reports true.
        return hasShiftDown() ? time : Math.rint(time);
    }

    @Override
    protected void addTopbarActions(int startX) {
        addButton(startX, 16, 64, this.tr("dochi.scene.undo"), button -> undo());
        addButton(startX + 70, 16, 64, this.tr("dochi.scene.redo"), button -> redo());
        addButton(startX + 140, 16, 98, this.tr("dochi.scene.run_saved"), button -> {
            syncDraft();
            if (!this.validFields) return;
            if (!this.loadedPath.isBlank()
                    && this.history.current().serialize().equals(this.savedSnapshot)) {
                SceneClientRuntime.endPreview(this);
                SceneClientRuntime.playSaved(this.loadedPath);
            } else {
                this.status = this.tr("dochi.scene.save_first");
            }
        });
        addButton(startX + 244, 16, 80, this.tr("dochi.scene.gui_title"), button -> {
            // Opening the gui editor first writes staged fields. A scene with no gui gets the
            // default gui path written as an undoable edit before the gui screen opens on that
            // path.
            if (!applyInspector(false)) return;
            this.playing = false;
            String path = this.history.current().text("gui", "");
            if (path.isBlank()) {
                path = "default_scene_gui.json";
                edit(root -> root.addProperty("gui", "default_scene_gui.json"));
            }
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(new GuiMakerOpenRequest(this.entityId, this.document, "scene", path, this)));
        });
        addButton(startX + 330, 16, 80, this.tr("dochi.scene.reanchor"), button -> {
            // Re-reads the player's position and facing as the anchor; the status only confirms
            // when the capture succeeded.
            captureAnchor();
            if (this.anchor != null) this.status = this.tr("dochi.scene.anchor_captured");
        });
    }

    @Override
    protected void buildContentWidgets() {
        int y = 112;
        int buttonX = 36;
        addButton(buttonX, y, 140, this.tr("dochi.scene.settings"), button -> {
            if (applyInspector(false)) {
                select("scene", "", -1, false);
                init();
            }
        });
        y += 26;
        for (String type : List.of(
                "camera", "subtitle", "fade", "letterbox", "image", "sound", "shake", "event")) {
            // Each add button is disabled when its clip type's track is locked; that row comes
            // from a one-field object holding just the type, which is the same way add computes a
            // new clip's row.
            Button[] holder = new Button[1];
            holder[0] = addButton(
                    buttonX,
                    y,
                    140,
                    this.tr("dochi.scene.add." + type),
                    button -> add(type));
            var data = new JsonObject();
            data.addProperty("type", type);
            holder[0].active = !this.lockedTracks.contains(track(SceneEditorOperations.kind(type), data));
            y += 24;
        }

        int toolbarY = timelineY() - 28;
        addButton(
                viewX(),
                toolbarY,
                60,
                this.tr(this.playing ? "dochi.scene.pause" : "dochi.scene.play"),
                button -> {
                    // Play toggles only after staged fields apply and an anchor is available;
                    // resetting clock keeps the first tick from counting the paused time.
                    if (applyInspector(false) && supportedAnchor()) {
                        this.playing = !this.playing;
                        this.clock = System.nanoTime();
                        init();
                    }
                });
        addButton(viewX() + 66, toolbarY, 52, this.tr("dochi.scene.stop"), button -> {
            this.playing = false;
            // Stop rewinds to the loop start while looping, otherwise to tick 0.
            this.playhead = this.looping ? this.loopIn : 0D;
            this.clock = System.nanoTime();
            init();
        });
        addButton(
                viewX() + 124,
                toolbarY,
                76,
                this.tr("dochi.scene.position"),
                button -> position());
        addSwitch(
                viewX() + 206,
                toolbarY,
                98,
                this.tr("dochi.scene.loop"),
                this.looping,
                button -> {
                    this.looping = !this.looping;
                    init();
                });
        addButton(editorWidth() - 108, timelineY(), 30, "\u2212", button -> {
            // Zoom steps by a factor of 1.5 between 1 and 128, then clampWindow pulls windowStart
            // back so the window never runs past the end.
            this.zoom = Math.max(1D, this.zoom / 1.5D);
            clampWindow();
        });
        addButton(
                editorWidth() - 72,
                timelineY(),
                30,
                "+",
                button -> {
                    this.zoom = Math.min(128D, this.zoom * 1.5D);
                    clampWindow();
                });
        int trackControlY = timelineY() + timelineHeight() - 21;
        var addTrack = addButton(
                46,
                trackControlY,
                72,
                this.tr("dochi.scene.track.new"),
                button -> {
                    if (!applyInspector(false)) return;
                    // row is the track count before adding, so it is also the new track's index; a
                    // count of 5 gives the label suffix 1. The list then scrolls to show the new
                    // row.
                    int row = SceneTracks.count(this.history.current().json());
                    if (edit(root -> SceneTracks.add(
                            root, this.tr("dochi.scene.track.custom") + " " + (row - 4)))) {
                        this.trackScroll = SceneTimelinePanelLayout.clampScroll(
                                row,
                                SceneTracks.count(this.history.current().json()),
                                visibleTrackRows());
                        init();
                    }
                });
        // The new-track button is disabled once 64 tracks exist.
        addTrack.active = SceneTracks.count(this.history.current().json()) < 64;
        addButton(122, trackControlY, 20, "\u2191", button -> {
            this.trackScroll = Math.max(0, this.trackScroll - 1);
            init();
        });
        addButton(146, trackControlY, 20, "\u2193", button -> {
            this.trackScroll = SceneTimelinePanelLayout.clampScroll(
                    this.trackScroll + 1,
                    SceneTracks.count(this.history.current().json()),
                    visibleTrackRows());
            init();
        });
        buildInspector();
    }

    /**
     * Rebuilds the inspector for the current selection. A selection whose object no longer exists,
     * for example after undo or delete, falls back to the scene root. Each field gets a control by
     * kind (track chooser, switch, option chooser, color picker, catalog picker, text screen or
     * edit box), laid out 28 px apart from y 128.
     */
    private void buildInspector() {
        var selected = selectedObject(this.history.current().json());
        if (selected == null) {
            select("scene", "", -1, false);
            selected = this.history.current().json();
        }
        this.inspectorFields = SceneInspectorSchema.fields(this.selectedKind, this.selectedSpot >= 0, selected);
        int rowHeight = 28;
        int rows = Math.max(1, (timelineY() - 150) / rowHeight);
        this.inspectorScroll = 0;
        for (int index = 0; index < this.inspectorFields.size(); index++) {
            var field = this.inspectorFields.get(index);
            int y = 128 + index * rowHeight;
            var actual = fieldValue(selected, field.key());
            String value = actual != null ? actual.getAsString() : field.fallback();
            // A camera key without its own "space" shows its parent clip's space, or "local" when
            // the parent has none, which matches how applyInspector fills it in.
            if (this.selectedSpot >= 0 && field.key().equals("space") && !selected.has("space")) {
                var parent = findClip(this.history.current().json(), this.selectedId);
                value = parent != null && parent.has("space")
                        ? parent.get("space").getAsString()
                        : "local";
            }
            // Seconds fields are stored in ticks and shown divided by 20, so 30 becomes "1.5";
            // text that is not a number is shown unchanged.
            if (field.seconds()) {
                try {
                    value = format(Double.parseDouble(value) / 20D);
                } catch (NumberFormatException ignored) {
                }
            }
            // Seeds staged text from the document once per field. The "_loaded:" marker stops a
            // field the user cleared to empty from being refilled on the next rebuild, and
            // "_initial:" keeps the seeded value for change detection.
            String current = this.inspectorValues.computeIfAbsent(field.key(), ignored -> "");
            if (current.isEmpty() && !this.inspectorValues.containsKey("_loaded:" + field.key())) {
                current = value;
                this.inspectorValues.put(field.key(), current);
                this.inspectorValues.put("_loaded:" + field.key(), "1");
                this.inspectorValues.put("_initial:" + field.key(), value);
            }
            if (field.key().equals("track")) {
                int track = track(this.selectedKind, selected);
                addButton(inspectorX() + 106, y, 132, trackLabel(track), button -> {
                    if (selectionLocked() || !applyInspector(false)) return;
                    // Only unlocked tracks are offered as destinations. Choosing one writes
                    // "track" directly as an edit and scrolls to that row.
                    List<DatabaseJsonEditorScreen.ChoiceEntry> choices =
                            IntStream.range(0, SceneTracks.count(this.history.current().json()))
                                    .filter(row -> !this.lockedTracks.contains(row))
                                    .mapToObj(row -> choice(Integer.toString(row), trackLabel(row), ""))
                                    .toList();
                    openChoice(this.tr(field.label()), "", Integer.toString(track), choices, result -> {
                        int target = Integer.parseInt(result);
                        if (edit(root -> selectedObject(root).addProperty("track", target))) {
                            this.trackScroll = SceneTimelinePanelLayout.clampScroll(
                                    target,
                                    SceneTracks.count(this.history.current().json()),
                                    visibleTrackRows());
                            init();
                        }
                    });
                }).active = !selectionLocked();
            } else if (field.options().equals("true,false")) {
                // Booleans are staged as text, but the switch writes the opposite value through
                // chooseValue at once instead of staging it.
                boolean enabled = Boolean.parseBoolean(current);
                addSwitch(
                        inspectorX() + 106,
                        y,
                        132,
                        this.tr("dochi.scene.value." + enabled),
                        enabled,
                        button -> {
                            if (!applyInspector(false)) return;
                            chooseValue(field.key(), Boolean.toString(!enabled));
                        }).active = !selectionLocked();
            } else if (!field.options().isBlank()) {
                // The anchor field shows a dedicated label when its value is "npc"; any other
                // option value is shown through its translation key.
                String finalCurrent = current;
                addButton(inspectorX() + 106, y, 132,
                        this.tr(field.key().equals("anchor") && finalCurrent.equals("npc")
                                ? "dochi.scene.anchor_choose"
                                : "dochi.scene.value." + finalCurrent),
                        button -> {
                            if (!applyInspector(false)) return;
                            this.playing = false;
                            openChoice(
                                    this.tr(field.label()),
                                    "",
                                    finalCurrent,
                                    Arrays.stream(field.options().split(","))
                                            .map(choice -> choice(
                                                    choice,
                                                    this.tr("dochi.scene.value." + choice),
                                                    ""))
                                            .toList(),
                                    result -> chooseValue(field.key(), result));
                        });
            } else if (field.key().equals("color") || field.key().equals("backgroundColor")) {
                // The picker starts from the value staged at build time; handleContentOverlayClick
                // writes the confirmed hex text to colorKey on the selected object.
                String originalColor = current;
                addButton(inspectorX() + 106, y, 132, this.tr("dochi.scene.color.choose"), button -> {
                    if (selectionLocked()) {
                        this.status = this.tr("dochi.scene.track_locked");
                        return;
                    }
                    if (!applyInspector(false)) return;
                    this.playing = false;
                    this.colorKey = field.key();
                    this.colorPicker = new SceneColorPicker(originalColor);
                });
            } else if (Set.of("gui", "dimension", "target", "type", "resource").contains(field.key())) {
                String finalCurrent = current;
                String label = field.key().equals("dimension")
                        ? dimensionLabel(current)
                        : current.isBlank() ? this.tr("dochi.scene.choose") : current;
                addButton(
                        inspectorX() + 106,
                        y,
                        132,
                        label,
                        button -> openFieldPicker(field.key(), finalCurrent));
            } else if (field.key().equals("text")) {
                addButton(
                        inspectorX() + 106,
                        y,
                        132,
                        this.tr("dochi.scene.edit_text"),
                        button -> {
                            if (!applyInspector(false)) return;
                            this.playing = false;
                            // The text screen opens on the document's current text, capped at 8192
                            // characters, and its result is written as a single edit.
                            String initialText = SceneDocument.string(
                                    selectedObject(this.history.current().json()), "text", "", 8192);
                            Minecraft.getInstance().setScreen(new SceneTextScreen(
                                    this,
                                    initialText,
                                    text -> edit(root -> selectedObject(root).addProperty("text", text))));
                        });
            } else {
                String fieldKey = field.key();
                // Plain fields stage each keystroke into inspectorValues; nothing reaches the
                // document until applyInspector runs.
                addBox(
                        "scene_" + field.key(),
                        inspectorX() + 106,
                        y,
                        132,
                        current,
                        field.key().equals("text") ? 8192 : 256,
                        text -> this.inspectorValues.put(fieldKey, text));
            }
        }
        // "Apply" writes staged values and rebuilds; the second button leaves the selected camera
        // key and returns the inspector to the whole clip.
        addButton(inspectorX() + 12, timelineY() - 28, 108, this.tr("dochi.scene.apply_fields"), button -> applyInspector(true));
        addButton(inspectorX() + 126, timelineY() - 28, 112, this.tr("dochi.scene.clip_properties"), button -> {
            this.selectedSpot = -1;
            this.inspectorValues.clear();
            this.inspectorScroll = 0;
            init();
        });
    }

    /**
     * Writes staged inspector text into the selected object in one history edit and returns
     * whether the caller may go on. It returns true without editing when nothing is staged or
     * nothing differs from its seeded value, and false when the selection is on a locked track or
     * a value fails. Numbers must be finite and seconds fields are multiplied by 20 into ticks;
     * booleans are stored as JSON booleans, everything else as strings.
     */
    private boolean applyInspector(boolean rebuild) {
        if (this.inspectorValues.isEmpty()) {
            this.validFields = true;
            return true;
        }
        boolean modified = this.inspectorFields.stream().anyMatch(field -> this.inspectorValues.containsKey(field.key())
                        && !Objects.equals(
                                this.inspectorValues.get(field.key()),
                                this.inspectorValues.get("_initial:" + field.key())));
        if (!modified) {
            this.validFields = true;
            return true;
        }
        if (selectionLocked()) {
            this.status = this.tr("dochi.scene.track_locked");
            return false;
        }
        try {
            String beforeId = this.selectedId;
            this.history.edit(root -> {
                var selected = selectedObject(root);
                if (selected == null) return;
                // For a whole camera clip, the clip length before the edit is kept so key times
                // can be rescaled if start or end changes.
                double originalWindow = this.selectedKind.equals("cameras") && this.selectedSpot < 0
                        ? num(selected, "end", 200D) - num(selected, "start", 0D)
                        : 0D;
                for (var field : this.inspectorFields) {
                    if (!this.inspectorValues.containsKey(field.key())) continue;
                    String value = this.inspectorValues.get(field.key());
                    if (Objects.equals(value, this.inspectorValues.get("_initial:" + field.key()))) continue;
                    // Changing "space" converts positions through SceneClipEditing.space with the
                    // anchor. A single key first inherits its parent's space if it had none; a
                    // whole clip converts every key, each inheriting the clip's old space, and
                    // then stores the new value on the clip.
                    if (field.key().equals("space")) {
                        if (this.selectedSpot >= 0) {
                            if (!selected.has("space")) {
                                var parent = findClip(root, this.selectedId);
                                selected.addProperty("space", SceneDocument.string(
                                        parent, "space", "local", 16));
                            }
                            SceneClipEditing.space(selected, value, this.anchor);
                        } else if (selected.has("spots")) {
                            String inherited = SceneDocument.string(selected, "space", "local", 16);
                            for (var spotElement : selected.getAsJsonArray("spots")) {
                                var spot = spotElement.getAsJsonObject();
                                if (!spot.has("space")) spot.addProperty("space", inherited);
                                SceneClipEditing.space(spot, value, this.anchor);
                            }
                            selected.addProperty("space", value);
                        }
                        continue;
                    }
                    var owner = fieldOwner(selected, field.key());
                    // A dotted key such as "a.b" writes property "b" on the nested object that
                    // fieldOwner returns.
                    String jsonKey = field.key().substring(field.key().lastIndexOf('.') + 1);
                    if (field.number()) {
                        double numeric = Double.parseDouble(value);
                        if (!Double.isFinite(numeric)) throw new IllegalArgumentException(field.key());
                        owner.addProperty(jsonKey, field.seconds() ? numeric * 20D : numeric);
                    } else if (field.options().equals("true,false")) {
                        owner.addProperty(jsonKey, Boolean.parseBoolean(value));
                    } else {
                        owner.addProperty(jsonKey, value);
                    }
                }
                // Key times, sourceDuration and sampleStart scale with the new length. Changing
                // start 0, end 100 to end 200 doubles the window, so a key at 40 moves to 80.
                if (originalWindow > 0D) {
                    double window = num(selected, "end", 200D) - num(selected, "start", 0D);
                    if (window != originalWindow) {
                        for (var spotElement : selected.getAsJsonArray("spots")) {
                            var spot = spotElement.getAsJsonObject();
                            spot.addProperty(
                                    "time", num(spot, "time", 0D) * window / originalWindow);
                        }
                    }
                    if (window != originalWindow) {
                        if (selected.has("sourceDuration")) {
                            selected.addProperty(
                                    "sourceDuration",
                                    num(selected, "sourceDuration", originalWindow)
                                            * window
                                            / originalWindow);
                        }
                        if (selected.has("sampleStart")) {
                            selected.addProperty(
                                    "sampleStart",
                                    num(selected, "sampleStart", 0D)
                                            * window
                                            / originalWindow);
                        }
                    }
                }
            });
            // If the clip's id was edited, the selection follows the new id and the old id leaves
            // the multi-selection.
            if (this.selectedSpot < 0 && !this.selectedKind.equals("scene")
                    && this.inspectorValues.containsKey("id")) {
                this.selectedId = this.inspectorValues.get("id");
                this.selectedIds.remove(beforeId);
                this.selectedIds.add(this.selectedId);
            }
            if (this.selectedKind.equals("scene")) captureAnchor();
            this.validFields = true;
            // Shortening the scene pulls the loop end and the playhead back inside the new
            // duration.
            this.loopOut = Math.min(this.loopOut, this.history.current().duration());
            this.playhead = Math.min(this.playhead, this.history.current().duration());
            this.inspectorValues.clear();
            if (rebuild) {
                init();
                this.status = this.tr("dochi.scene.applied");
            }
            return true;
        } catch (RuntimeException exception) {
            this.validFields = false;
            this.status = this.tr("dochi.scene.invalid") + " " + exception.getMessage();
            return false;
        }
    }

    /**
     * Resolves the selection against the given root, which may be the draft inside a history edit,
     * so edits change that root's object. Returns the root for "scene", the camera key when
     * selectedSpot is a valid index, or null when the id or key index no longer exists.
     */
    private JsonObject selectedObject(JsonObject root) {
        if (this.selectedKind.equals("scene")) return root;
        var array = root.has(this.selectedKind) ? root.getAsJsonArray(this.selectedKind) : new JsonArray();
        for (var entry : array) {
            var object = entry.getAsJsonObject();
            if (object.get("id").getAsString().equals(this.selectedId)) {
                if (this.selectedSpot >= 0 && object.has("spots")) {
                    var spots = object.getAsJsonArray("spots");
                    return this.selectedSpot < spots.size() ? spots.get(this.selectedSpot).getAsJsonObject() : null;
                }
                return object;
            }
        }
        return null;
    }

    /**
     * Sets the primary selection. Without shift the multi-selection is reset to just this id; with
     * it the id joins the existing set. Staged inspector text is discarded, not applied.
     */
    private void select(String kind, String id, int spot, boolean shift) {
        this.selectedKind = kind;
        this.selectedId = id;
        this.selectedSpot = spot;
        if (!shift) this.selectedIds.clear();
        if (!id.isBlank()) this.selectedIds.add(id);
        this.inspectorValues.clear();
        this.inspectorScroll = 0;
        this.validFields = true;
    }

    /**
     * Applies a mutation as one undoable step, discards staged inspector text, recaptures the
     * anchor when the scene root is selected and rebuilds widgets. Returns false and sets the
     * status when the mutation throws.
     */
    private boolean edit(Consumer<JsonObject> mutator) {
        try {
            this.history.edit(mutator);
            this.inspectorValues.clear();
            this.validFields = true;
            this.status = "";
            if (this.selectedKind.equals("scene")) captureAnchor();
            init();
            return true;
        } catch (RuntimeException exception) {
            this.status = this.tr("dochi.scene.invalid") + " " + exception.getMessage();
            return false;
        }
    }

    private void add(String type) {
        add(type, this.playhead);
    }

    /**
     * Adds at the playhead by default; -1 lets the clip type choose its track.
     */
    private void add(String type, double time) {
        add(type, time, -1);
    }

    private void add(String type, double time, int trackOverride) {
        if (!applyInspector(false)) return;
        String kind = SceneEditorOperations.kind(type);
        var data = new JsonObject();
        data.addProperty("type", type);
        int track = trackOverride >= 0 ? trackOverride : track(kind, data);
        if (this.lockedTracks.contains(track)) {
            this.status = this.tr("dochi.scene.track_locked");
            return;
        }
        // New ids are the type plus the first 8 characters of a random UUID, for example
        // "camera_1a2b3c4d".
        String id = type + "_" + UUID.randomUUID().toString().substring(0, 8);
        if (!edit(root -> {
            SceneEditorOperations.add(root, type, id, snap(time), this.tr("dochi.scene.sample_text"));
            // The row chosen here is written onto the new clip after SceneEditorOperations.add
            // creates it.
            findClip(root, id).addProperty("track", track);
        })) return;
        this.trackScroll = SceneTimelinePanelLayout.clampScroll(
                track,
                SceneTracks.count(this.history.current().json()),
                visibleTrackRows());
        // A hidden target track is shown again so the new clip is visible, and the window moves
        // toward the playhead without passing the end.
        this.hiddenTracks.remove(track);
        select(kind, id, -1, false);
        this.loopOut = this.history.current().duration();
        this.windowStart = Math.min(this.playhead, Math.max(
                0D, this.history.current().duration() - visibleTime()));
        init();
    }

    /**
     * Offers the clip types allowed on a row: rows 0 to 4 each allow their own types, and any
     * other row allows all eight. Any drag and playback stop first so the dialog does not compete
     * with a gesture.
     */
    private void trackPicker(int track, double time) {
        if (!applyInspector(false)) return;
        if (this.lockedTracks.contains(track)) {
            this.status = this.tr("dochi.scene.track_locked");
            return;
        }
        this.playing = false;
        this.draggingCursor = false;
        this.draggingClip = false;
        this.draggingKey = false;
        var types = switch (track) {
            case 0 -> List.of("camera");
            case 1 -> List.of("subtitle");
            case 2 -> List.of("fade", "letterbox", "image", "shake");
            case 3 -> List.of("sound");
            case 4 -> List.of("event");
            default -> List.of("camera", "subtitle", "fade", "letterbox", "image", "shake", "sound", "event");
        };
        openChoice(
                this.tr("dochi.scene.track.add"),
                "",
                "",
                types.stream()
                        .map(type -> choice(
                                type, this.tr("dochi.scene.add." + type), ""))
                        .toList(),
                type -> add(type, time, track));
    }

    /**
     * Writes a chosen option immediately. "space" goes through applyInspector because it needs
     * coordinate conversion. Setting "mode" to anything but "path" fills a blank "target" with
     * "player".
     */
    private void chooseValue(String key, String value) {
        if (selectionLocked()) {
            this.status = this.tr("dochi.scene.track_locked");
            return;
        }
        if (key.equals("space")) {
            this.inspectorValues.put(key, value);
            applyInspector(true);
            return;
        }
        edit(root -> {
            var selected = selectedObject(root);
            if (key.equals("mode") && !value.equals("path")
                    && SceneDocument.string(selected, "target", "", 128).isBlank()) {
                selected.addProperty("target", "player");
            }
            var owner = fieldOwner(selected, key);
            String jsonKey = key.substring(key.lastIndexOf('.') + 1);
            var schemaField = this.inspectorFields.stream()
                    .filter(item -> item.key().equals(key))
                    .findFirst();
            if (schemaField.isPresent() && schemaField.get().options().equals("true,false")) {
                owner.addProperty(jsonKey, Boolean.parseBoolean(value));
            } else {
                owner.addProperty(jsonKey, value);
            }
        });
    }

    /**
     * Maps the three vanilla dimension ids to translated names and the empty id to "current";
     * other ids are shown as they are.
     */
    private String dimensionLabel(String id) {
        return switch (id) {
            case "" -> this.tr("dochi.scene.value.current");
            case "minecraft:overworld" -> this.tr("dochi.scene.dimension.overworld");
            case "minecraft:the_nether" -> this.tr("dochi.scene.dimension.nether");
            case "minecraft:the_end" -> this.tr("dochi.scene.dimension.end");
            default -> id;
        };
    }

    /**
     * Opens a picker for gui, dimension, target, type or resource. Gui and type lists come from
     * the server: the dialog opens empty with a loading text, and a request id is stored for
     * receiveCatalog. Other lists are built from client data: sound events for audio, png textures
     * otherwise, entities in the level, the connection's dimensions, or registered scene event
     * ids.
     */
    private void openFieldPicker(String key, String current) {
        this.catalogRequest = "";
        if (!applyInspector(false)) return;
        this.playing = false;
        var consumer = (Consumer<String>) value -> chooseValue(key, value);
        if (key.equals("gui") || key.equals("type")) {
            this.catalogRequest = UUID.randomUUID().toString();
            this.catalogHandler = consumer;
            openChoice(
                    this.tr("dochi.scene.field." + key),
                    this.tr("dochi.database_editor.status.loading"),
                    current,
                    List.of(),
                    consumer);
            PacketDistributor.sendToServer(new SceneNetwork.Request("catalog", this.catalogRequest, key));
            return;
        }
        var choices = new ArrayList<DatabaseJsonEditorScreen.ChoiceEntry>();
        var minecraft = Minecraft.getInstance();
        if (key.equals("resource")) {
            if (this.selectedKind.equals("audio")) {
                BuiltInRegistries.SOUND_EVENT.keySet().stream()
                        .sorted(Comparator.comparing(Object::toString))
                        .forEach(id -> choices.add(choice(id.toString(), id.toString(), "")));
            } else {
                minecraft.getResourceManager()
                        .listResources("textures", id -> id.getPath().endsWith(".png"))
                        .keySet()
                        .stream()
                        .sorted(Comparator.comparing(Object::toString))
                        .forEach(id -> choices.add(
                                choice(id.toString(), id.toString(), "")));
            }
        } else if (key.equals("target")) {
            choices.add(choice(
                    "",
                    this.tr("dochi.scene.value.none"),
                    ""));
            choices.add(choice("player", this.tr("dochi.scene.value.player"), ""));
            choices.add(choice("npc", this.tr("dochi.scene.value.npc"), ""));
            if (minecraft.level != null) {
                for (var entity : minecraft.level.entitiesForRendering()) {
                    choices.add(choice(
                            entity.getUUID().toString(),
                            entity.getName().getString(),
                            entity.getUUID().toString()));
                }
            }
        } else if (key.equals("dimension")) {
            String currentDimension = minecraft.level == null
                    ? ""
                    : minecraft.level.dimension().location().toString();
            choices.add(choice(
                    "",
                    this.tr("dochi.scene.value.current")
                            + (currentDimension.isBlank() ? "" : " (" + currentDimension + ")"),
                    ""));
            if (minecraft.getConnection() != null) {
                minecraft.getConnection().levels().stream()
                        .sorted(Comparator.comparing(id -> id.location().toString()))
                        .forEach(id -> {
                            String raw = id.location().toString();
                            String label = dimensionLabel(raw);
                            choices.add(choice(
                                    raw, label + (label.equals(raw) ? "" : " (" + id.location() + ")"), ""));
                        });
            }
        } else {
            SceneEventRegistry.ids().forEach(id -> choices.add(choice(id, id, "")));
        }
        // A current value that is not in the list is appended, so it stays visible and selectable.
        if (!current.isBlank() && choices.stream().noneMatch(choice -> choice.value().equals(current))) {
            choices.add(choice(current, current, ""));
        }
        openChoice(
                this.tr("dochi.scene.field." + key),
                "",
                current,
                choices,
                consumer);
    }

    /**
     * Fills the open picker with a catalog reply. Replies to an older request, or replies that
     * arrive after the picker closed, are ignored; clearing the id makes a duplicate reply ignored
     * too. The payload must be a JSON array of strings.
     */
    void receiveCatalog(String request, String json) {
        if (!request.equals(this.catalogRequest) || !fileFlyoutOpen()) return;
        this.catalogRequest = "";
        var entries = new ArrayList<DatabaseJsonEditorScreen.ChoiceEntry>();
        for (var entry : JsonParser.parseString(json).getAsJsonArray()) {
            String value = entry.getAsString();
            entries.add(choice(value, value, ""));
        }
        updateChoiceEntries(this.catalogHandler, entries, "");
    }

    @Override
    protected boolean contentOverlayOpen() {
        // Only one overlay is drawn and given input, and the clip menu takes precedence over the
        // color picker.
        return this.colorPicker != null || this.clipMenu != null;
    }

    @Override
    protected void renderContentOverlay(GuiGraphics g, int mouseX, int mouseY, float delta) {
        if (this.clipMenu != null) {
            this.clipMenu.render(g, this.font, mouseX, mouseY);
        } else if (this.colorPicker != null) {
            this.colorPicker.render(g, this.font, editorWidth(), editorHeight());
        }
    }

    @Override
    protected boolean closeContentOverlay() {
        this.colorPicker = null;
        this.clipMenu = null;
        return true;
    }

    @Override
    protected boolean handleContentOverlayClick(double mouseX, double mouseY, int button) {
        // Any non-left click closes the clip menu. The menu position is saved before it closes so
        // that pick can reopen it in the same place with the newly chosen clip.
        if (this.clipMenu != null) {
            if (button != 0) {
                this.clipMenu = null;
                return true;
            }
            String action = this.clipMenu.click(mouseX, mouseY);
            if (action.isBlank()) return true;
            int menuX = this.clipMenu.x;
            int menuY = this.clipMenu.y;
            this.clipMenu = null;
            switch (action) {
                case "split" -> splitAt(this.contextTime);
                case "delete" -> delete();
                case "copy" -> copy();
                case "pick" -> openChoice(
                        this.tr("dochi.scene.card.pick"),
                        "",
                        this.selectedId,
                        this.contextHits.stream()
                                .map(hit -> choice(hit[1], hit[1], ""))
                                .toList(),
                        id -> {
                            for (var hit : this.contextHits) {
                                if (hit[1].equals(id)) {
                                    select(hit[0], id, -1, false);
                                    init();
                                    openClipMenu(menuX, menuY, this.contextTime, this.contextHits);
                                    break;
                                }
                            }
                        });
                default -> {
                }
            }
            return true;
        }
        if (button == 0 && this.colorPicker != null) {
            // The picker returns 1 to confirm and 2 to cancel, and any other value keeps it open;
            // confirming writes the hex color as one edit.
            int result = this.colorPicker.click(mouseX, mouseY, editorWidth(), editorHeight());
            if (result == 1) {
                String hex = this.colorPicker.hex();
                this.colorPicker = null;
                String key = this.colorKey;
                edit(root -> selectedObject(root).addProperty(key, hex));
            } else if (result == 2) {
                this.colorPicker = null;
            }
            return true;
        }
        // While an overlay is open every click is consumed, so none reaches the widgets
        // underneath.
        return true;
    }

    @Override
    protected boolean handleContentOverlayScroll(double mouseX, double mouseY, double amount) {
        // Wheel, release and drag events are also swallowed whenever an overlay is open, even when
        // the menu itself does not use them.
        return this.clipMenu != null && this.clipMenu.wheel(mouseX, mouseY, amount)
                || contentOverlayOpen();
    }

    @Override
    protected boolean handleContentOverlayRelease(double mouseX, double mouseY, int button) {
        return this.clipMenu != null && this.clipMenu.release(button) || contentOverlayOpen();
    }

    @Override
    protected boolean handleContentOverlayDrag(
            double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.clipMenu != null && this.clipMenu.drag(mouseX, mouseY, button)) return true;
        if (button == 0 && this.colorPicker != null) {
            this.colorPicker.drag(mouseX, mouseY, editorWidth(), editorHeight());
        }
        return true;
    }

    /**
     * Deletes the selected camera key if one is selected, otherwise every clip whose id is in
     * selectedIds across all four root arrays.
     */
    private void delete() {
        if (selectionLocked()) {
            this.status = this.tr("dochi.scene.track_locked");
            return;
        }
        if (this.selectedKind.equals("scene")) return;
        if (this.selectedSpot >= 0) {
            int spot = this.selectedSpot;
            edit(root -> {
                var value = findClip(root, this.selectedId);
                // Removing a key by index shifts later keys down, which is why selectedSpot is
                // reset right afterwards.
                value.getAsJsonArray("spots").remove(spot);
            });
            this.selectedSpot = -1;
            this.inspectorValues.clear();
            init();
            return;
        }
        // The ids are copied into a fixed set before the edit runs.
        Set<String> ids = Set.copyOf(this.selectedIds);
        edit(root -> {
            for (String kind : List.of("cameras", "overlays", "audio", "events")) {
                if (root.has(kind)) {
                    // Each array is rebuilt from the clips that remain rather than being modified
                    // while it is iterated.
                    var kept = new JsonArray();
                    for (var entry : root.getAsJsonArray(kind)) {
                        if (!ids.contains(entry.getAsJsonObject().get("id").getAsString())) {
                            kept.add(entry);
                        }
                    }
                    root.add(kind, kept);
                }
            }
        });
        select("scene", "", -1, false);
        init();
    }

    /**
     * Collects deep copies of every selected clip together with its array name. Copying reads the
     * document but never edits it, so locked tracks do not block it.
     */
    private void copy() {
        var values = new ArrayList<JsonObject>();
        var root = this.history.current().json();
        for (String kind : List.of("cameras", "overlays", "audio", "events")) {
            if (root.has(kind)) {
                for (var entry : root.getAsJsonArray(kind)) {
                    if (this.selectedIds.contains(entry.getAsJsonObject().get("id").getAsString())) {
                        var wrapper = new JsonObject();
                        wrapper.addProperty("kind", kind);
                        wrapper.add("clip", entry.deepCopy());
                        values.add(wrapper);
                    }
                }
            }
        }
        this.clipboard = List.copyOf(values);
        this.status = this.tr("dochi.scene.copied");
    }

    /**
     * Pastes all copied clips as one edit, shifted so the earliest lands on the snapped playhead,
     * each with a fresh id. Clips at ticks 30 and 50 pasted with the playhead at 100 land at 100
     * and 120. Nothing is pasted if any clip's track is locked.
     */
    private void paste() {
        if (this.clipboard.isEmpty()) return;
        for (var entry : this.clipboard) {
            int track = track(entry.get("kind").getAsString(), entry.getAsJsonObject("clip"));
            if (this.lockedTracks.contains(track)) {
                this.status = this.tr("dochi.scene.track_locked");
                return;
            }
        }
        double first = this.clipboard.stream()
                .mapToDouble(value -> {
                    var clip = value.getAsJsonObject("clip");
                    // Point clips carry a "time", while ranged clips are measured from "start".
                    return num(clip, clip.has("time") ? "time" : "start", 0D);
                })
                .min()
                .orElse(0D);
        edit(root -> {
            for (var value : this.clipboard) {
                var clip = value.getAsJsonObject("clip").deepCopy();
                String kind = value.get("kind").getAsString();
                clip.addProperty("id", kind + "_" + UUID.randomUUID().toString().substring(0, 8));
                // The same shift moves every clip, so their spacing is preserved.
                double delta = snap(this.playhead) - first;
                if (clip.has("time"))
                    clip.addProperty("time", num(clip, "time", 0D) + delta);
                else {
                    clip.addProperty("start", num(clip, "start", 0D) + delta);
                    clip.addProperty("end", num(clip, "end", 0D) + delta);
                }
                if (!root.has(kind)) root.add(kind, new JsonArray());
                root.getAsJsonArray(kind).add(clip);
            }
        });
    }

    private void split() {
        splitAt(this.playhead);
    }

    /**
     * Splits the selected clip at a snapped tick, and the second part gets a "split_" id. The
     * scene root and events are skipped.
     */
    private void splitAt(double time) {
        if (selectionLocked()) {
            this.status = this.tr("dochi.scene.track_locked");
            return;
        }
        if (this.selectedKind.equals("scene") || this.selectedKind.equals("events")) return;
        if (!applyInspector(false)) return;
        this.selectedSpot = -1;
        edit(root -> SceneClipEditing.split(
                root,
                this.selectedKind,
                this.selectedId,
                snap(time),
                "split_" + UUID.randomUUID().toString().substring(0, 8)));
    }

    /**
     * Opens the world position editor for the selected camera. It needs a supported anchor, an
     * unlocked selection, applied fields and a clip with "spots". When that screen returns a
     * result, its whole "cameras" array replaces the draft's as one edit.
     */
    private void position() {
        if (!supportedAnchor()) return;
        if (selectionLocked()) {
            this.status = this.tr("dochi.scene.track_locked");
            return;
        }
        if (!applyInspector(false)) return;
        var camera = findClip(this.history.current().json(), this.selectedId);
        if (camera == null || !camera.has("spots")) {
            this.status = this.tr("dochi.scene.select_camera");
            return;
        }
        this.playing = false;
        String id = this.selectedId;
        try {
            Minecraft.getInstance().setScreen(new ScenePositionScreen(
                    this,
                    this.history.current(),
                    id,
                    this.selectedSpot,
                    this.anchor,
                    this.playhead,
                    result -> {
                        if (edit(root -> root.add(
                                "cameras", result.getAsJsonArray("cameras").deepCopy()))) {
                            this.selectedSpot = -1;
                            init();
                        }
                    }));
        } catch (RuntimeException exception) {
            this.status = this.tr("dochi.scene.invalid") + " " + exception.getMessage();
        }
    }

    /**
     * Searches the four clip arrays in a fixed order and returns the first clip with the id, or
     * null if none has it.
     */
    private static JsonObject findClip(JsonObject root, String id) {
        for (String kind : List.of("cameras", "overlays", "audio", "events")) {
            if (root.has(kind)) {
                for (var entry : root.getAsJsonArray(kind)) {
                    if (entry.getAsJsonObject().get("id").getAsString().equals(id)) {
                        return entry.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the anchor from the player: eye or foot height according to "origin" (eyes by
     * default), plus the player's yaw. With the "position" anchor the stored "anchorPosition" and
     * "anchorYaw" are used instead, still in the player's current dimension. Without a player or
     * level the previous anchor stays in place.
     */
    private void captureAnchor() {
        var client = Minecraft.getInstance();
        if (client.player == null || client.level == null) return;
        if (!supportedAnchor()) return;
        SceneDocument current = this.history.current();
        var player = client.player;
        var position = new SceneDocument.Vec(
                player.getX(),
                current.text("origin", "eyes").equals("eyes")
                        ? player.getEyeY()
                        : player.getY(),
                player.getZ());
        if (current.text("anchor", "player").equals("position")) {
            position = SceneDocument.vector(
                    SceneDocument.object(current.json(), "anchorPosition"), SceneDocument.Vec.ZERO);
        }
        this.anchor = new SceneDocument.Anchor(
                client.level.dimension().location().toString(),
                position,
                current.text("anchor", "player").equals("position")
                        ? num(current.json(), "anchorYaw", 0D)
                        : player.getYRot());
    }

    @Override
    public void tick() {
        super.tick();
        // The pending load runs after super.tick, once, and the flag is cleared before the dialog
        // opens.
        if (this.pendingLoad) {
            this.pendingLoad = false;
            openLoad();
        }
        updatePreview();
    }

    /**
     * Advances playback by elapsed time and pushes the preview. Elapsed nanoseconds become ticks
     * at 20 per second, capped at 5 so a stall does not jump far ahead. The playhead does not move
     * while the file flyout or an overlay is open.
     */
    private void updatePreview() {
        if (!supportedAnchor()) return;
        if (this.anchor == null) captureAnchor();
        long now = System.nanoTime();
        double deltaTick = Math.min(5D, (now - this.clock) / 1_000_000_000D * 20D);
        this.clock = now;
        if (this.playing && !fileFlyoutOpen() && !contentOverlayOpen()) {
            this.playhead += deltaTick;
            double target = this.looping ? this.loopOut : this.history.current().duration();
            if (this.playhead >= target) {
                // Looping wraps into the loop range: with a loop of 20 to 100, a playhead that
                // reaches 105 continues at 20 + 85 % 80 = 25. Without a valid loop the playhead
                // stops at the target and playback ends.
                if (this.looping && this.loopOut > this.loopIn) {
                    this.playhead = this.loopIn
                            + (this.playhead - this.loopIn) % (this.loopOut - this.loopIn);
                } else {
                    this.playhead = target;
                    this.playing = false;
                }
            }
        }
        if (this.anchor != null) {
            SceneClientRuntime.preview(
                    this.history.current(),
                    this.anchor,
                    this.playhead,
                    this,
                    this.playing && !fileFlyoutOpen() && !contentOverlayOpen());
            // The NPC being edited is looked up by entity id on every call, and an empty id is
            // sent when it is not in the level.
            var npc = Minecraft.getInstance().level == null
                    ? null
                    : Minecraft.getInstance().level.getEntity(this.entityId);
            SceneClientRuntime.previewNpc(npc == null ? "" : npc.getUUID().toString());
        }
    }

    @Override
    protected boolean completeNativeFlowAt(int labelX, int labelY, int width, int height) {
        // Treats the left button column and the inspector controls as native flow, as well as
        // anything completeFlowAt accepts.
        return (labelX == 36 && width == 140) || (labelX == inspectorX() + 106 && width == 132)
                || completeFlowAt(labelX, labelY);
    }

    @Override
    protected int completeAuthoredTextHeight(int labelX, int labelY) {
        // Text inside the timeline uses a 10 px line height, elsewhere 18.
        return labelY >= timelineY() ? 10 : 18;
    }

    @Override
    protected boolean completeCaptionFlowAt(int labelX, int labelY) {
        return this.renderingCompleteInspector || super.completeCaptionFlowAt(labelX, labelY);
    }

    @Override
    protected boolean completeFlowAt(int labelX, int labelY) {
        // Flow regions are the side columns (inspector and left buttons) above the timeline
        // toolbar.
        return (labelX >= inspectorX() || labelX < viewX()) && labelY < timelineY() - 28;
    }

    /**
     * Draws the world view with the overlay preview, the inspector labels and the timeline.
     * clampWindow and updatePreview run first, so a changed duration or playhead shows in this
     * frame.
     */
    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float delta) {
        clampWindow();
        updatePreview();
        completeRegion(32, 106, 148, Math.max(24, timelineY() - 140));
        drawPanel(g, viewX(), viewY(), viewW(), Math.max(30, viewH()));
        int[] viewport = SceneWorldPreview.draw(
                g, viewX() + 2, viewY() + 2, viewW() - 4, Math.max(26, viewH() - 4));
        try {
            SceneOverlayRenderer.render(
                    g,
                    previewDocument(),
                    this.playhead,
                    viewport[0],
                    viewport[1],
                    viewport[2],
                    viewport[3]);
        } catch (RuntimeException exception) {
            this.playing = false;
            this.status = this.tr("dochi.scene.invalid") + " " + exception.getMessage();
        }

        drawPanel(g, inspectorX(), 106, 250, timelineY() - 140);
        this.renderingCompleteInspector = true;
        drawTextWithinWidth(
                g,
                this.tr(this.selectedSpot >= 0 ? "dochi.scene.spot" : "dochi.scene.properties"),
                inspectorX() + 12,
                112,
                226,
                0xFFA7FF70,
                false);
        int rows = Math.max(1, (timelineY() - 150) / 28);
        for (int index = 0; index < this.inspectorFields.size(); index++) {
            var field = this.inspectorFields.get(index);
            // Labels sit 6 px below the controls built at 128 + index * 28 so the two line up.
            int y = 134 + index * 28;
            boolean color = field.key().equals("color") || field.key().equals("backgroundColor");
            drawTextWithinWidth(
                    g,
                    this.tr(field.label()),
                    inspectorX() + 12,
                    y,
                    color ? 64 : 90,
                    0xFFCCCCCC,
                    false);
            if (color) {
                // The swatch shows the staged color or the field's fallback; text that does not
                // parse as a color is drawn black.
                Integer rgb = HexColorCode.parseRgb(this.inspectorValues.getOrDefault(
                        field.key(), field.fallback()));
                labelContent("scene.swatch:" + field.key(), inspectorX() + 80, y - 2, 18, 12, region -> {
                    g.fill(
                            region.x(),
                            region.y(),
                            region.x() + region.width(),
                            region.y() + region.height(),
                            0xFF000000 | (rgb == null ? 0 : rgb));
                    g.renderOutline(
                            region.x(),
                            region.y(),
                            region.width(),
                            region.height(),
                            0xFFAAAAAA);
                });
            }
        }
        this.renderingCompleteInspector = false;
        timeline(g, mouseX, mouseY);
    }

    @Override
    protected void renderContentForeground(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Only the scene settings have a dimension field. Hovering its control shows the raw id,
        // or the current level's id when the field is empty.
        if (!this.selectedKind.equals("scene")) return;
        int dimensionIndex = -1;
        for (int index = 0; index < this.inspectorFields.size(); index++) {
            if (this.inspectorFields.get(index).key().equals("dimension")) {
                dimensionIndex = index;
            }
        }
        if (dimensionIndex >= 0
                && sourceControlContains(
                        inspectorX() + 106,
                        128 + dimensionIndex * 28,
                        mouseX,
                        mouseY)) {
            String id = this.inspectorValues.getOrDefault("dimension", "");
            if (id.isBlank() && Minecraft.getInstance().level != null) {
                id = Minecraft.getInstance()
                        .level
                        .dimension()
                        .location()
                        .toString();
            }
            if (!id.isBlank()) {
                g.renderTooltip(
                        this.font,
                        Component.literal(id),
                        mouseX,
                        mouseY);
            }
        }
    }

    /**
     * Draws the timeline panel: resize bar, time readout, scroll bars, track headers with lock and
     * hide icons, grid with time labels, clips, camera keys, loop range and playhead. Rows are 22
     * px tall starting 32 px below the panel top, and clips on hidden or scrolled-out rows are
     * skipped.
     */
    private void timeline(GuiGraphics g, int mouseX, int mouseY) {
        int y = timelineY();
        int height = timelineHeight();
        drawPanel(g, 30, y, editorWidth() - 60, height);
        boolean resizeHovered = mouseY >= y - 3
                && mouseY <= y + 4
                && mouseX >= 30
                && mouseX <= editorWidth() - 30;
        EditorResizeBarUi.draw(
                g,
                30,
                y - 3,
                editorWidth() - 60,
                7,
                true,
                resizeHovered,
                this.draggingTimelineResize);
        g.drawString(
                this.font,
                format(this.playhead / 20D) + " / "
                        + format(this.history.current().duration() / 20D) + " s",
                42,
                y + 7,
                0xFFA7FF70,
                false);
        drawTextWithinWidth(
                g,
                this.tr("dochi.scene.timeline_help"),
                200,
                y + 7,
                editorWidth() - 320,
                0xFFAAAAAA,
                false);
        drawTimelineScroll(g, mouseX, mouseY);
        clampTrackScroll();
        int visibleRows = visibleTrackRows();
        int trackCount = SceneTracks.count(this.history.current().json());
        for (int row = this.trackScroll;
                row < Math.min(trackCount, this.trackScroll + visibleRows);
                row++) {
            int rowY = y + 32 + (row - this.trackScroll) * 22;
            drawTextWithinWidth(
                    g,
                    trackLabel(row),
                    48,
                    rowY + 4,
                    74,
                    0xFFCCCCCC,
                    false);
            // The lock icon is drawn in the highlight color and its opening is filled in when the
            // row is locked.
            int color = this.lockedTracks.contains(row) ? 0xFFFFAA55 : 0xFFAAAAAA;
            g.renderOutline(128, rowY + 8, 10, 8, color);
            g.renderOutline(130, rowY + 3, 6, 7, color);
            if (!this.lockedTracks.contains(row))
                g.fill(130, rowY + 5, 132, rowY + 9, 0xFF18212C);
            g.renderOutline(
                    148,
                    rowY + 6,
                    14,
                    8,
                    this.hiddenTracks.contains(row)
                            ? 0xFFFFAA55
                            : 0xFFAAAAAA);
            if (!this.hiddenTracks.contains(row))
                g.fill(153, rowY + 8, 157, rowY + 12, 0xFFDDFFFF);
            else for (int i = 0; i < 14; i++)
                g.fill(
                        148 + i,
                        rowY + 14 - i / 2,
                        149 + i,
                        rowY + 15 - i / 2,
                        0xFFFFAA55);
            // Hidden rows get a different fill so they stand out even though their clips are not
            // drawn.
            g.fill(
                    timelineX(),
                    rowY,
                    editorWidth() - 36,
                    rowY + 20,
                    hiddenTracks.contains(row) ? 857743392 : -1441720288);
        }

        // Grid spacing aims at about eight lines across the visible span, rounded by niceStep. The
        // scissor keeps lines and labels inside the track area, with editor coordinates multiplied
        // by the viewport scale.
        double step = niceStep(visibleTime() / 8D);
        final int timeLabelRight = editorWidth() - 36;
        int lastLabelRight = timelineX() - 4;
        double scale = EditorViewport.scale(this.width, this.height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
        g.enableScissor(
                (int) Math.floor(timelineX() * scale),
                (int) Math.floor((y + 21) * scale),
                (int) Math.ceil(timeLabelRight * scale),
                (int) Math.ceil(trackRowsBottom() * scale));
        try {
            // Grid lines start at the first multiple of step at or after windowStart and stop at
            // whichever comes first, the end of the visible span or the duration. The small
            // epsilon keeps a line that falls exactly on the end from being lost to rounding.
            for (double time = Math.ceil(this.windowStart / step) * step;
                    time <= Math.min(this.history.current().duration(), this.windowStart + visibleTime())
                            + 0.0000001D;
                    time += step) {
                int x = timeX(time);
                g.fill(x, y + 31, x + 1, trackRowsBottom(), 1144672869);
                String label = format(time / 20D);
                int labelX = Math.max(
                        timelineX() + 2,
                        Math.min(x + 2, timeLabelRight - this.font.width(label) - 2));
                // A label closer than 4 px to the previous one is skipped, so labels never overlap
                // when zoomed out.
                if (labelX >= lastLabelRight + 4) {
                    g.drawString(this.font, label, labelX, y + 22, 0xFFBBBBBB, false);
                    lastLabelRight = labelX + this.font.width(label);
                }
            }
        } finally {
            g.disableScissor();
        }

        var root = this.history.current().json();
        for (String kind : List.of("cameras", "overlays", "audio", "events")) {
            if (!root.has(kind)) continue;
            for (var element : root.getAsJsonArray(kind)) {
                var value = element.getAsJsonObject();
                int track = track(kind, value);
                if (this.hiddenTracks.contains(track)
                        || track < this.trackScroll
                        || track >= this.trackScroll + visibleRows) continue;
                // Events are drawn as diamonds at their "time", and ranged clips as bars from
                // start to end, clipped to the timeline, with the id inside.
                double start = num(value, kind.equals("events") ? "time" : "start", 0D);
                double end = num(value, "end", start);
                int rowY = y + 32 + (track - this.trackScroll) * 22;
                int x1 = Math.max(timelineX(), timeX(start));
                int x2 = Math.min(editorWidth() - 36, timeX(end));
                String id = value.get("id").getAsString();
                boolean selected = this.selectedIds.contains(id);
                int clipColor = selected ? 0xFFB89538 : 0xFF385975;
                if (kind.equals("events")) {
                    if (timeX(start) >= timelineX() && timeX(start) <= editorWidth() - 36)
                        diamond(g, timeX(start), rowY + 10, clipColor);
                } else if (x2 > x1) {
                    g.fill(x1, rowY + 2, x2, rowY + 18, clipColor);
                    this.drawTextWithinWidth(g, id, x1 + 4, rowY + 6, Math.max(1, x2 - x1 - 8), 0xFFFFFFFF, false);
                    if (kind.equals("cameras")) {
                        int spotIndex = 0;
                        for (var spotElement : value.getAsJsonArray("spots")) {
                            var spot = spotElement.getAsJsonObject();
                            // Key times are relative to the clip's sample start: with start 40,
                            // key time 30 and sampleStart 10 the key is drawn at tick 60. Keys
                            // outside the clip range, for example after a trim, are not drawn.
                            double time = start + num(spot, "time", 0D)
                                    - num(value, "sampleStart", 0D);
                            int x = timeX(time);
                            if (time >= start
                                    && time <= end
                                    && x >= timelineX()
                                    && x <= editorWidth() - 36)
                                diamond(
                                        g,
                                        x,
                                        rowY + 10,
                                        id.equals(this.selectedId) && spotIndex == this.selectedSpot
                                                ? 0xFFFFFF55
                                                : 0xFFDDFFFF);
                            spotIndex++;
                        }
                    }
                }
            }
        }

        // The loop range is drawn as a thin bar just above the rows, and only while looping is on.
        if (this.looping) {
            int start = Math.max(timelineX(), timeX(this.loopIn));
            int end = Math.min(editorWidth() - 36, timeX(this.loopOut));
            if (end > start) g.fill(start, y + 27, end, y + 30, 0xFF71C478);
        }

        // While a key or clip is being dragged, the red cursor follows the preview tick instead of
        // the playhead.
        int cursor = timeX(this.draggingKey || this.draggingClip ? this.dragPreviewTime : this.playhead);
        if (cursor >= timelineX() && cursor <= editorWidth() - 36) {
            g.fill(cursor, y + 26, cursor + 1, trackRowsBottom() + 2, 0xFFFF6666);
            diamond(g, cursor, y + 24, 0xFFFF6666);
            g.fill(cursor - 5, y + 18, cursor + 6, y + 23, 0xFFFF6666);
        }
        drawTrackScrollbar(g, mouseX, mouseY);
    }

    private static int track(String kind, JsonObject clip) {
        return SceneTracks.row(kind, clip);
    }

    /**
     * Rows 0 to 4 have built-in translated names; higher rows read the custom "tracks" array at
     * row - 5.
     */
    private String trackLabel(int row) {
        String[] labels = {"camera", "subtitle", "effects", "sound", "event"};
        return row < 5
                ? this.tr("dochi.scene.track." + labels[row])
                : this.history.current().json().getAsJsonArray("tracks")
                        .get(row - 5)
                        .getAsString();
    }

    /**
     * Fills a 9 px diamond one line at a time, widest at the centre row.
     */
    private static void diamond(GuiGraphics g, int x, int y, int color) {
        for (int i = -4; i <= 4; i++)
            g.fill(
                    x - (4 - Math.abs(i)),
                    y + i,
                    x + (4 - Math.abs(i)) + 1,
                    y + i + 1,
                    color);
    }

    private int scrollY() {
        return timelineY() + timelineHeight() - 17;
    }

    /**
     * Thumb width is the visible fraction of the duration, at least 32 px and at most the full
     * width.
     */
    private int scrollWidth() {
        return Math.min(timelineWidth(), Math.max(
                32,
                (int) Math.round(timelineWidth()
                        * Math.min(1D, visibleTime() / this.history.current().duration()))));
    }

    /**
     * Thumb position is windowStart's share of the scrollable range; with nothing to scroll the
     * thumb sits at the left.
     */
    private int scrollX() {
        double maxStart = Math.max(0D, this.history.current().duration() - visibleTime());
        return timelineX()
                + (maxStart == 0D
                        ? 0
                        : (int) Math.round(this.windowStart / maxStart * (timelineWidth() - scrollWidth())));
    }

    /**
     * Inverse of scrollX: the thumb's left edge (the mouse minus the grab offset) is mapped back
     * to a window start, then clamped.
     */
    private void scrollTo(double mouseX) {
        int travel = timelineWidth() - scrollWidth();
        this.windowStart = travel <= 0
                ? 0D
                : (mouseX - timelineX() - this.scrollGrab) / travel
                        * Math.max(0D, this.history.current().duration() - visibleTime());
        clampWindow();
    }

    private void drawTimelineScroll(GuiGraphics g, int mouseX, int mouseY) {
        int y = scrollY();
        int x = scrollX();
        int width = scrollWidth();
        boolean hovered = mouseX >= x
                && mouseX < x + width
                && mouseY >= y
                && mouseY < y + 11;
        DrmUiSkinRenderer.drawClientScrollTrack(
                g,
                true,
                timelineX(),
                y + 3,
                timelineWidth(),
                5,
                x,
                width,
                this.draggingScroll || hovered);
    }

    private void drawTrackScrollbar(GuiGraphics g, int mouseX, int mouseY) {
        var bar = trackScrollbar();
        if (!bar.visible()) return;
        boolean hovered = mouseX >= trackScrollbarX()
                && mouseX < trackScrollbarX() + 8
                && mouseY >= bar.trackY()
                && mouseY < bar.trackY() + bar.trackHeight();
        DrmUiSkinRenderer.drawClientScrollbar(
                g,
                trackScrollbarX(),
                bar.trackY(),
                8,
                bar.trackHeight(),
                bar.thumbY(),
                bar.thumbHeight(),
                hovered,
                this.draggingTrackScroll);
    }

    /**
     * Opens the right-click menu at the click, stopping any drag and playback. Split is offered
     * only for a single selected ranged clip that is not audio, with the tick strictly inside it;
     * delete needs an unlocked selection; pick appears when several clips were under the click.
     */
    private void openClipMenu(int screenX, int screenY, double time, List<String[]> hits) {
        this.draggingCursor = false;
        this.draggingKey = false;
        this.draggingClip = false;
        this.draggingScroll = false;
        this.playing = false;
        this.contextTime = time;
        this.contextHits = List.copyOf(hits);
        var clip = selectedObject(this.history.current().json());
        boolean canEdit = !selectionLocked();
        boolean canSplit = canEdit && this.selectedIds.size() == 1
                && !Set.of("audio", "events").contains(this.selectedKind)
                && clip != null
                && time > num(clip, "start", 0D)
                && time < num(clip, "end", 0D);
        var entries = new ArrayList<SceneClipMenu.Entry>();
        entries.add(new SceneClipMenu.Entry(
                "split",
                this.tr("dochi.scene.split") + " \u00b7 " + format(time / 20D) + " s",
                canSplit));
        entries.add(new SceneClipMenu.Entry(
                "delete", this.tr("dochi.scene.delete"), canEdit));
        entries.add(new SceneClipMenu.Entry(
                "copy", this.tr("dochi.scene.card.copy"), true));
        if (hits.size() > 1) {
            entries.add(new SceneClipMenu.Entry(
                    "pick", this.tr("dochi.scene.card.pick"), true));
        }
        this.clipMenu = new SceneClipMenu(
                screenX,
                screenY,
                editorWidth(),
                editorHeight(),
                this.selectedIds.size() > 1
                        ? this.tr("dochi.scene.card.selected") + " " + this.selectedIds.size()
                        : this.selectedId,
                entries);
    }

    /**
     * Routes a press by area, in order: the timeline resize band, the track scrollbar, the
     * horizontal scrollbar, the track headers, the ruler, then the track rows. Returns false
     * outside the timeline so the base screen handles the press. Each gesture clears the other
     * drag flags.
     */
    @Override
    protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        if (button == 0
                && mouseX >= 30D
                && mouseX <= editorWidth() - 30
                && mouseY >= timelineY() - 4
                && mouseY <= timelineY() + 5) {
            this.draggingTimelineResize = true;
            this.draggingTrackScroll = false;
            this.draggingScroll = false;
            this.draggingCursor = false;
            this.draggingKey = false;
            this.draggingClip = false;
            return true;
        }
        if (mouseY < timelineY() || mouseY > timelineY() + timelineHeight()) return false;
        var trackBar = trackScrollbar();
        if (mouseX >= trackScrollbarX()
                && mouseX < trackScrollbarX() + 8
                && mouseY >= trackBar.trackY()
                && mouseY < trackBar.trackY() + trackBar.trackHeight()) {
            if (button == 0 && trackBar.visible()) {
                // Pressing inside the thumb keeps the grab offset; pressing elsewhere on the bar
                // centres the thumb on the mouse and jumps there.
                this.trackScrollGrab = trackBar.thumbContains(mouseY)
                        ? mouseY - trackBar.thumbY()
                        : trackBar.thumbHeight() / 2D;
                this.draggingTrackScroll = true;
                this.draggingScroll = false;
                this.draggingCursor = false;
                this.draggingKey = false;
                this.draggingClip = false;
                this.trackScroll = trackBar.scrollFromMouse(mouseY, this.trackScrollGrab);
                init();
            }
            return true;
        }
        if (mouseY >= scrollY() && mouseY < scrollY() + 11
                && mouseX >= timelineX()
                && mouseX <= editorWidth() - 36) {
            // A horizontal scroll drag only starts when zoomed in far enough that the visible span
            // is shorter than the duration.
            if (button == 0 && visibleTime() < this.history.current().duration()) {
                this.scrollGrab = mouseX >= scrollX()
                        && mouseX < scrollX() + scrollWidth()
                        ? mouseX - scrollX()
                        : scrollWidth() / 2D;
                this.draggingScroll = true;
                this.draggingCursor = false;
                this.draggingKey = false;
                this.draggingClip = false;
                scrollTo(mouseX);
            }
            return true;
        }
        // Row under the mouse: 22 px rows starting 32 px below the panel top, offset by the scroll
        // position.
        int row = this.trackScroll + (int) ((mouseY - timelineY() - 32D) / 22D);
        if (mouseX >= 42D
                && mouseX < timelineX()
                && mouseY >= timelineY() + 32
                && row >= this.trackScroll
                && row < this.trackScroll + visibleTrackRows()
                && mouseY < trackRowsBottom()) {
            if (button != 0) return true;
            // In the header, x 124 to 146 toggles the lock, x 146 and beyond toggles hiding, and
            // the label area opens the add picker at the playhead.
            if (mouseX >= 124D) {
                var targetSet = mouseX < 146D ? this.lockedTracks : this.hiddenTracks;
                if (!targetSet.remove(row)) targetSet.add(row);
                init();
            } else {
                trackPicker(row, this.playhead);
            }
            return true;
        }
        if (mouseX < timelineX() || mouseX > editorWidth() - 36) return false;
        // A left press in the ruler above the rows moves the playhead and starts a cursor drag.
        if (button == 0 && mouseY < timelineY() + 32) {
            this.draggingCursor = true;
            this.draggingKey = false;
            this.draggingClip = false;
            this.playhead = snap(mouseTime(mouseX));
            this.playing = false;
            return true;
        }
        // Staged fields are applied before any clip is selected; if they fail, the click is
        // consumed and nothing changes.
        if (!applyInspector(false)) return true;
        if (mouseY < timelineY() + 32
                || row < this.trackScroll
                || row >= this.trackScroll + visibleTrackRows()
                || mouseY >= trackRowsBottom()
                || this.hiddenTracks.contains(row)) return true;
        var root = this.history.current().json();
        // A right-click collects every clip on the row under the mouse. The hit prefers the
        // current selection, otherwise the last hit, which the timeline draws on top. The
        // multi-selection is kept only if the hit is already in it; otherwise the hit becomes the
        // only selection.
        if (button == 1) {
            var hits = new ArrayList<String[]>();
            for (String kind : List.of("cameras", "overlays", "audio", "events")) {
                if (root.has(kind)) {
                    for (var element : root.getAsJsonArray(kind)) {
                        var value = element.getAsJsonObject();
                        double start = num(value, value.has("time") ? "time" : "start", 0D);
                        double end = num(value, "end", start);
                        if (track(kind, value) == row
                                && ((value.has("time") && Math.abs(mouseX - timeX(start)) < 7D)
                                        || (mouseX >= timeX(start)
                                                && mouseX < timeX(end))))
                            hits.add(new String[]{kind, value.get("id").getAsString()});
                    }
                }
            }
            if (!hits.isEmpty()) {
                var selected = hits.getLast();
                for (var hit : hits) {
                    if (hit[1].equals(this.selectedId)) {
                        selected = hit;
                        break;
                    }
                }
                select(selected[0], selected[1], -1, this.selectedIds.contains(selected[1]));
                init();
                openClipMenu((int) mouseX, (int) mouseY, snap(mouseTime(mouseX)), hits);
                return true;
            }
        }
        // On locked rows the context menu above still works, but selecting and dragging do not.
        if (lockedTracks.contains(row)) return true;
        for (String kind : List.of("cameras", "overlays", "audio", "events")) {
            if (!root.has(kind)) continue;
            for (var element : root.getAsJsonArray(kind)) {
                var value = element.getAsJsonObject();
                if (track(kind, value) != row) continue;
                String id = value.get("id").getAsString();
                double start = num(value, kind.equals("events") ? "time" : "start", 0D);
                double end = num(value, "end", start);
                if (kind.equals("cameras")) {
                    for (int index = 0; index < value.getAsJsonArray("spots").size(); index++) {
                        double time = start
                                + num(
                                        value.getAsJsonArray("spots")
                                                .get(index)
                                                .getAsJsonObject(),
                                        "time",
                                        0D)
                                - num(value, "sampleStart", 0D);
                        if (time < start || time > end) continue;
                        // Key diamonds are centred 10 px into the row, so a hit must be within 6
                        // px across and 5 px up or down.
                        if (Math.abs(mouseX - timeX(time)) <= 6D
                                && Math.abs(mouseY - (timelineY() + 42 + (row - this.trackScroll) * 22)) <= 5D) {
                            // Holding control adds to the selection instead of replacing it. Only
                            // the left button starts a drag; other buttons only select.
                            select(kind, id, index, hasControlDown());
                            this.draggingKey = button == 0;
                            this.dragOriginalTime = time;
                            this.dragStartTime = mouseTime(mouseX);
                            this.dragPreviewTime = time;
                            this.playing = false;
                            init();
                            return true;
                        }
                    }
                }
                if ((kind.equals("events") && Math.abs(mouseX - timeX(start)) <= 7D)
                        || (mouseX >= timeX(start) && mouseX < timeX(end))) {
                    select(kind, id, -1, hasControlDown());
                    this.draggingClip = button == 0;
                    this.dragOriginalTime = start;
                    // Events and audio always move as a whole, and so does a click with
                    // hasControlDown held. Otherwise a press within 5 px of the start or end edge
                    // resizes that edge. A right-edge drag measures from end.
                    this.resizeEdge = kind.equals("events") || kind.equals("audio") || hasControlDown()
                            ? 0
                            : Math.abs(mouseX - timeX(start)) < 5D
                                    ? -1
                                    : Math.abs(mouseX - timeX(end)) < 5D ? 1 : 0;
                    if (this.resizeEdge > 0) this.dragOriginalTime = end;
                    this.dragStartTime = mouseTime(mouseX);
                    this.dragPreviewTime = this.dragOriginalTime;
                    this.playing = false;
                    init();
                    return true;
                }
            }
        }
        // On empty space, a right-click, or a second left-click on the same row within 5 px and
        // 350 ms, opens the type picker at the snapped tick. Resetting lastEmptyClick stops a
        // third click from counting as another double-click.
        double time = snap(mouseTime(mouseX));
        long now = System.nanoTime();
        if (button == 1
                || (button == 0
                        && row == this.lastEmptyRow
                        && Math.abs(mouseX - this.lastEmptyX) < 5D
                        && now - this.lastEmptyClick < 350_000_000L)) {
            this.lastEmptyClick = 0L;
            trackPicker(row, time);
        } else if (button == 0) {
            this.lastEmptyClick = now;
            this.lastEmptyRow = row;
            this.lastEmptyX = mouseX;
        }
        return true;
    }

    /**
     * Continues the gesture started in handleContentClick. Key and clip drags only move
     * dragPreviewTime, which is the original tick plus the mouse movement in ticks, snapped; the
     * document is not touched until release.
     */
    @Override
    protected boolean handleContentDrag(
            double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.draggingTimelineResize) {
            // The panel height becomes the distance from the mouse to 20 px above the editor
            // bottom, clamped the same way timelineHeight() clamps it.
            this.timelineHeight = SceneTimelinePanelLayout.clampHeight(
                    (int) Math.round(editorHeight() - 20 - mouseY),
                    editorHeight(),
                    viewY());
            clampTrackScroll();
            init();
            return true;
        }
        if (this.draggingTrackScroll) {
            var bar = trackScrollbar();
            this.trackScroll = bar.scrollFromMouse(mouseY, this.trackScrollGrab);
            init();
            return true;
        }
        if (this.draggingScroll) {
            scrollTo(mouseX);
            return true;
        }
        if (this.draggingCursor) {
            this.playhead = snap(mouseTime(mouseX));
            return true;
        }
        if (!this.draggingKey && !this.draggingClip) return false;
        this.dragPreviewTime = snap(this.dragOriginalTime + mouseTime(mouseX) - this.dragStartTime);
        return true;
    }

    /**
     * Ends the active gesture. A key or clip drag commits one edit if it moved more than 0.001
     * ticks and the selection is not locked; otherwise nothing changes.
     */
    @Override
    protected boolean handleContentRelease(double mouseX, double mouseY, int button) {
        if (this.draggingTimelineResize) {
            this.draggingTimelineResize = false;
            return true;
        }
        if (this.draggingTrackScroll) {
            this.draggingTrackScroll = false;
            return true;
        }
        if (this.draggingScroll) {
            this.draggingScroll = false;
            return true;
        }
        if (this.draggingCursor) {
            this.draggingCursor = false;
            return true;
        }
        if (!this.draggingKey && !this.draggingClip) return false;
        if (selectionLocked()) {
            this.draggingKey = false;
            this.draggingClip = false;
            return true;
        }
        boolean key = this.draggingKey;
        this.draggingKey = false;
        this.draggingClip = false;
        double delta = this.dragPreviewTime - this.dragOriginalTime;
        if (Math.abs(delta) > 0.001D) {
            edit(root -> {
                // The key's stored time is made relative again: the preview tick minus the clip
                // start plus sampleStart, the inverse of how the key is drawn.
                if (key) {
                    var clip = findClip(root, this.selectedId);
                    clip.getAsJsonArray("spots")
                            .get(this.selectedSpot)
                            .getAsJsonObject()
                            .addProperty(
                                    "time",
                                    this.dragPreviewTime
                                            - num(clip, "start", 0D)
                                            + num(clip, "sampleStart", 0D));
                } else if (this.resizeEdge != 0) {
                    var clip = findClip(root, this.selectedId);
                    // A trim writes sourceDuration, defaulting it to the current length end -
                    // start when absent. A left-edge trim moves start and sampleStart together so
                    // the content stays in place, while a right-edge trim only moves end. Dragging
                    // the left edge of a clip at start 40 by 10 gives start 50 and raises
                    // sampleStart by 10.
                    double start = num(clip, "start", 0D);
                    double end = num(clip, "end", 0D);
                    clip.addProperty(
                            "sourceDuration",
                            num(clip, "sourceDuration", end - start));
                    if (this.resizeEdge < 0) {
                        clip.addProperty("sampleStart", num(clip, "sampleStart", 0D) + delta);
                        clip.addProperty("start", start + delta);
                    } else {
                        clip.addProperty("end", end + delta);
                    }
                } else {
                    // A move shifts every selected clip by the same delta: events by "time",
                    // ranged clips at both ends.
                    for (String id : this.selectedIds) {
                        var clip = findClip(root, id);
                        if (clip == null) continue;
                        if (clip.has("time")) {
                            clip.addProperty("time", num(clip, "time", 0D) + delta);
                        } else {
                            clip.addProperty("start", num(clip, "start", 0D) + delta);
                            clip.addProperty("end", num(clip, "end", 0D) + delta);
                        }
                    }
                }
            });
        }
        // resizeEdge returns to move mode for the next press.
        this.resizeEdge = 0;
        return true;
    }

    /**
     * A horizontal wheel over the timeline pans by one twelfth of the visible span per step. Raw
     * mouse y is divided by the viewport scale so it can be compared with editor coordinates.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        double scale = EditorViewport.scale(this.width, this.height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
        if (amountX != 0D
                && !fileFlyoutOpen()
                && !contentOverlayOpen()
                && mouseY / scale >= timelineY()) {
            this.windowStart += amountX * visibleTime() / 12D;
            clampWindow();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, amountX, amountY);
    }

    @Override
    protected boolean handleContentScroll(double mouseX, double mouseY, double amount) {
        // Wheel events at or below the timeline top are consumed here, and all others go back to
        // the base screen.
        if (mouseY >= timelineY()) {
            // The vertical wheel scrolls one track row; with hasControlDown it zooms by 1.25 or 0.8,
            // kept between 1 and 128.
            if (!hasControlDown()) {
                this.trackScroll = SceneTimelinePanelLayout.clampScroll(
                        this.trackScroll + (amount > 0D ? -1 : 1),
                        SceneTracks.count(this.history.current().json()),
                        visibleTrackRows());
                init();
            } else {
                this.zoom = SceneTimeline.clamp(
                        this.zoom * (amount > 0D ? 1.25D : 0.8D), 1D, 128D);
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps windowStart between 0 and the last start at which the visible span still fits inside
     * the duration.
     */
    private void clampWindow() {
        this.windowStart = SceneTimeline.clamp(
                this.windowStart,
                0D,
                Math.max(0D, this.history.current().duration() - visibleTime()));
    }

    /**
     * Undo and redo discard staged inspector text and stop playback; the rebuild re-seeds the
     * fields from the restored state.
     */
    private void undo() {
        this.history.undo();
        this.inspectorValues.clear();
        this.playing = false;
        init();
    }

    private void redo() {
        this.history.redo();
        this.inspectorValues.clear();
        this.playing = false;
        init();
    }

    /**
     * Shortcuts only apply when no flyout, overlay or text box has focus, so typing is never taken
     * as a command. With control, 90 undoes (or redoes with shift), 89 redoes, 67 copies and 86
     * pastes. Without control, 32 toggles play, 261 deletes, 263 and 262 step one tick, 73 and 79
     * set the loop in and out points, and 71 opens the position editor.
     */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (fileFlyoutOpen()
                || contentOverlayOpen()
                || getFocused() instanceof EditBox
                || getFocused() instanceof MultiLineEditBox)
            return super.keyPressed(key, scanCode, modifiers);
        if (hasControlDown())
            switch (key) {
                case 90 -> {
                    if (hasShiftDown()) redo();
                    else undo();
                    return true;
                }
                case 89 -> {
                    redo();
                    return true;
                }
                case 67 -> {
                    copy();
                    return true;
                }
                case 86 -> {
                    paste();
                    return true;
                }
            }
        switch (key) {
            case 32 -> {
                if (applyInspector(false) && supportedAnchor()) {
                    this.playing = !this.playing;
                    this.clock = System.nanoTime();
                    init();
                }
                return true;
            }
            case 261 -> {
                delete();
                return true;
            }
            case 263 -> {
                this.playhead = Math.max(0D, this.playhead - 1D);
                this.playing = false;
                return true;
            }
            case 262 -> {
                this.playhead = Math.min(this.history.current().duration(), this.playhead + 1D);
                this.playing = false;
                return true;
            }
            case 73 -> {
                this.loopIn = this.playhead;
                return true;
            }
            case 79 -> {
                // Loop out is kept at least one tick after loop in.
                this.loopOut = Math.max(this.loopIn + 1D, this.playhead);
                return true;
            }
            case 71 -> {
                position();
                return true;
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * Returns false so the game is not paused behind the editor and the world preview keeps
     * updating.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void added() {
        // Forgets the last gui request, so the first preview after the screen is shown again
        // reloads the gui.
        this.guiRequested = "";
        this.previewBase = null;
        super.added();
    }

    @Override
    public void removed() {
        // Drops all gestures and overlays and ends the runtime preview when the screen goes away,
        // so no drag or preview outlives it.
        this.draggingCursor = false;
        this.draggingKey = false;
        this.draggingClip = false;
        this.draggingScroll = false;
        this.draggingTrackScroll = false;
        this.draggingTimelineResize = false;
        this.clipMenu = null;
        this.colorPicker = null;
        SceneClientRuntime.endPreview(this);
        super.removed();
    }

    /**
     * Reads a number, or returns the fallback when the key is missing.
     */
    private static double num(JsonObject object, String key, double fallback) {
        return object.has(key) ? object.get(key).getAsDouble() : fallback;
    }

    /**
     * True if any selected clip sits on a locked track. The kind is inferred from the clip's
     * shape: "spots" means a camera, "time" an event, type "sound" audio, and anything else an
     * overlay. Ids no longer in the document are skipped.
     */
    private boolean selectionLocked() {
        var root = this.history.current().json();
        for (String id : this.selectedIds) {
            var clip = findClip(root, id);
            if (clip == null) continue;
            String kind = clip.has("spots")
                    ? "cameras"
                    : clip.has("time")
                            ? "events"
                            : clip.has("type") && clip.get("type").getAsString().equals("sound")
                                    ? "audio"
                                    : "overlays";
            if (this.lockedTracks.contains(track(kind, clip))) return true;
        }
        return false;
    }

    /**
     * Follows a dotted key through nested objects and returns null as soon as a part is missing or
     * is not an object.
     */
    private static JsonElement fieldValue(JsonObject object, String key) {
        String[] parts = key.split("\\.");
        JsonElement current = object;
        for (String part : parts) {
            if (!current.isJsonObject() || !current.getAsJsonObject().has(part))
                return null;
            current = current.getAsJsonObject().get(part);
        }
        return current;
    }

    /**
     * Returns the object that a dotted key writes into, creating it under the text before the last
     * dot when it is absent; keys without a dot write on the object itself.
     */
    private static JsonObject fieldOwner(JsonObject object, String key) {
        int index = key.lastIndexOf('.');
        if (index < 0) return object;
        String path = key.substring(0, index);
        if (!object.has(path)) object.add(path, new JsonObject());
        return object.getAsJsonObject(path);
    }

    /**
     * Returns the document the overlay renderer sees. A changed gui path resets the gui (built-in
     * defaults for the default file) and requests the file from the server. The preview is rebuilt
     * only when the history state or the gui changes, with the gui attached as "_gui".
     */
    private SceneDocument previewDocument() {
        var current = this.history.current();
        String path = current.text("gui", "");
        if (!path.equals(this.guiRequested)) {
            this.guiRequested = path;
            this.previewGui = path.equals("default_scene_gui.json")
                    ? SceneGuiDefinition.defaults()
                    : null;
            this.previewBase = null;
            if (!path.isBlank()) this.jsonPipeline.requestLoad("gui", path);
        }
        if (this.previewBase != current) {
            var root = current.json();
            if (this.previewGui != null) root.add("_gui", this.previewGui);
            else root.remove("_gui");
            this.previewDocument = new SceneDocument(root);
            this.previewBase = current;
        }
        return this.previewDocument;
    }

    /**
     * Rounds a rough step to 1, 2 or 5 times a power of ten, and never below 1. For 37 the power
     * is 10 and the scaled value 3.7, so the step is 20.
     */
    private static double niceStep(double rough) {
        double power = Math.pow(
                10D, Math.floor(Math.log10(Math.max(1D, rough))));
        double scaled = rough / power;
        return (scaled < 2D ? 1D : scaled < 5D ? 2D : 5D) * power;
    }

    /**
     * Formats to two decimals in the root locale, then drops trailing zeros and a bare dot, so
     * 1.50 gives "1.5" and 2.00 gives "2".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }
}
