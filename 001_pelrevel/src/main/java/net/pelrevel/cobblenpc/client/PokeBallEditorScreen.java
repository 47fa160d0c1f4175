/*
 * A client screen for designing per-ball Poké Ball styles. The user picks a base ball, paints a
 * 64×32 texture atlas either on a rotating 3D preview or on a flat UV grid, sets thrown and icon
 * texture ids, and saves or loads named design files through the server. Drafts, undo histories
 * and file links are all keyed by the current ball id, so switching balls keeps each one's work.
 * Style requests go out through send() and come back in accept(). File lists and file loads come
 * back through the JSON receiver callbacks, and tick() abandons either kind of request after 8
 * seconds. Most state changes end with init(), which rebuilds every widget from the current
 * fields.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.pokeball.PokeBall;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.PokeBallDesigns;
import net.pelrevel.cobblenpc.PokeBallPaint;
import net.pelrevel.cobblenpc.PokeBallStyleNetwork;
import net.pelrevel.cobblenpc.PokeBallSurface;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.EditorShortcutController;
import net.pelrevel.dce.core.client.EditorUndoHistory;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Implements the JSON receiver so that design-file lists and load results are delivered here.
 * Style sync, save and delete replies arrive separately through accept().
 */
final class PokeBallEditorScreen extends Screen implements ServerJsonClientReceiver {
    private static final int EDITOR_MARGIN = 6;
    private static final int CONTROLS_WIDTH = 262;
    private static final int DETAIL_HEIGHT = 50;
    /**
     * The stage's top-left corner, in scaled editor units. The stage extends to stageRight() and
     * stageBottom(), so its size follows the window.
     */
    private static final int STAGE_X = 235;
    private static final int STAGE_Y = 93;
    /**
     * The UV grid origin. Each atlas texel is drawn as a UV_SCALE square, so the 64×32 atlas
     * covers 192×96 units starting at (22, 225).
     */
    private static final int UV_X = 22;
    private static final int UV_Y = 225;
    private static final int UV_SCALE = 3;
    private static final int ACTION_GAP = 6;
    private static final float DEFAULT_YAW = -29.0F;
    private static final float DEFAULT_PITCH = 20.0F;
    private static final float DEFAULT_ZOOM = 0.75F;

    /**
     * Keeps only the design ids that Cobblemon resolves to a registered ball, so the library lists
     * only balls the renderer and the icon fallback can find.
     */
    private final List<String> baseBalls = PokeBallDesigns.BASE_BALLS.stream()
            .filter(id -> PokeBalls.getPokeBall(ResourceLocation.parse(id)) != null)
            .toList();
    /**
     * The draft style for each ball id. A missing entry reads as PokeBallDesigns.ORIGINAL through
     * style().
     */
    private final Map<String, PokeBallDesigns.Style> drafts = new HashMap<>();
    /**
     * For each ball id, the linked file name and the style last saved to or loaded from it.
     * dirty() and resetDocument() compare against or restore this saved style.
     */
    private final Map<String, DesignFile> designFiles = new HashMap<>();
    private final AddonJsonFileFlyout files = new AddonJsonFileFlyout(this, PokeBallEditorScreen::fileLabel);
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private record DesignFile(String name, PokeBallDesigns.Style saved) {}
    private final EditorHoverTextController hover = new EditorHoverTextController();
    private boolean fileOpen;
    private boolean saveAs;
    /**
     * Holds the name of the file a load was requested for. A load result is accepted only when its
     * name equals this.
     */
    private String loadingFile;
    /**
     * Holds the save that is still waiting for its reply, stored with the exact style that was
     * sent. accept() links it to the ball only on file_saved.
     */
    private DesignFile pendingFile;
    /**
     * The id of the pending file load, with 0 meaning none. loadAt is the time the load started,
     * used for the 8-second timeout in tick().
     */
    private long loadRequest;
    private long loadAt;
    private final TrainerColorPicker colorPicker = new TrainerColorPicker(true);
    private final PokeBallStyleRenderer renderer = new PokeBallStyleRenderer();
    /**
     * One undo history per ball id, each created lazily by history() with a capacity of 80.
     */
    private final Map<String, EditorUndoHistory> histories = new HashMap<>();
    private final DrmLabelList libraryRows = new DrmLabelList();
    private List<String> savedTemplates = List.of();
    private List<String> visibleRows = List.of();
    /**
     * The library value whose row is checked. An empty string means no row is checked.
     */
    private String checkedTemplate = "";
    /**
     * The template name whose delete is awaiting a reply. It is cleared by accept() or by the
     * timeout.
     */
    private String pendingDelete = "";
    private EditBox thrownField;
    private EditBox iconField;
    private Button openEntry;
    private Button deleteTemplate;
    private String ball = "cobblemon:poke_ball";
    private String status = "loading";
    private String fileStatus = "";
    private int brushRgb = 0xE88756;
    private float yaw = DEFAULT_YAW;
    private float pitch = DEFAULT_PITCH;
    private float zoom = DEFAULT_ZOOM;
    /**
     * The mouse button that is orbiting the preview, or -1 when no orbit is in progress.
     */
    private int orbitButton = -1;
    /**
     * The id of the pending style request, where 0 means none is pending or sending failed.
     * blocked() refuses most input while this is nonzero.
     */
    private long request;
    private long requestAt;
    /**
     * started makes init() send the initial sync only once. ready turns true on the first accepted
     * reply and enables the file and paint actions.
     */
    private boolean started;
    private boolean ready;
    private boolean open;
    private boolean previewFailed;
    private boolean painting;
    /**
     * Records whether the current stroke began on the UV grid (true) or on the 3D stage (false),
     * so a drag keeps painting the same surface.
     */
    private boolean uvStroke;
    private double lastX;
    private double lastY;
    private int hoveredPixel = -1;
    /**
     * Holds the style at the start of a paint stroke. A non-null value means a stroke is in
     * progress, and finishStroke() records it as one undo step.
     */
    private PokeBallDesigns.Style strokeStart;
    private Brush brush = Brush.BRUSH;

    PokeBallEditorScreen() {
        super(tr("title"));
    }

    private enum Brush { BRUSH, ERASER, SAMPLE }

    /**
     * All screen keys share the "screen.cobble_npc.pokeball." prefix. For example, tr("title")
     * resolves "screen.cobble_npc.pokeball.title".
     */
    static Component tr(String key, Object... params) {
        return Component.translatable("screen.cobble_npc.pokeball." + key, params);
    }

    private double scale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int ew() {
 return AddonEditorViewport.editorWidth(width, scale());
        
    }

    private int eh() {
 return AddonEditorViewport.editorHeight(height, scale());
        
    }

    /**
     * The left edge of the template column. For example, with ew() = 640 it is 640 − 262 − 11 =
     * 367, and stageRight() is then 352.
     */
    private int inspectorX() {
 return ew() - CONTROLS_WIDTH - 11;
        
    }

    private int stageRight() { return inspectorX() - 15; }
 
    private int stageBottom() { return eh() - DETAIL_HEIGHT - 5; }

    /**
     * True while any modal is open or any server request is pending. Widget actions and mouse
     * handlers check this before doing anything.
     */
    private boolean blocked() {
 return colorPicker.isOpen() || request != 0L || loadRequest != 0L
 || fileOpen || confirmation.isOpen();
        
    }

    private static Component fileLabel(String key) { return tr("file_" + key); }
    private PokeBallDesigns.Style style() { return drafts.getOrDefault(ball, PokeBallDesigns.ORIGINAL); }
 
    /**
     * history() is called before the draft changes, so a new history is seeded with the old style
     * and the new one is recorded on top of it.
     */
    private void replace(PokeBallDesigns.Style next) { history().record(next.toJson());updateDraft(next);}
 
    /**
     * Changes the draft without recording history. Paint strokes use this and record once in
     * finishStroke().
     */
    private void updateDraft(PokeBallDesigns.Style next) {drafts.put(ball, next);}
 
    /**
     * Creates the ball's history the first time it is needed, seeded with the ball's draft as it
     * stands at that moment.
     */
    private EditorUndoHistory history() {
 return histories.computeIfAbsent(ball, key -> { var created = new EditorUndoHistory(80);
 created.reset(style().toJson());
 return created; });
        
    }

    /**
     * Ends any open stroke first so its paint is recorded, then reads the text fields silently so
     * typed ids are captured. A null result means there is nothing to undo or redo. init()
     * refreshes the text fields from the restored style.
     */
    private void restoreHistory(boolean redo) {
        if (strokeStart != null) finishStroke();
        readTextures(false);
 var restored = redo ? history().redo(style().toJson()) : history().undo(style().toJson());
        if (restored == null) return;
 updateDraft(PokeBallDesigns.readStyle(restored));status = "ready";init();
    }

    @Override
    protected void init() {
        // init() runs after almost every state change. Clearing the widgets and hover regions
        // first keeps the rebuilt ones from stacking on the old ones.
        clearWidgets();
        hover.clearRegions();
        confirmation.bind(this, this::addWidget);
        colorPicker.bind(this, this::addRenderableWidget);
        // The first init sends an empty request, which is the initial sync. Its reply sets ready
        // and triggers the first file-list request.
        if (!started) {started = true;send("", null, null);}
 // The toolbar buttons start at x = 68 and are spaced 26 units apart. Those that need a synced
 // server stay inactive until ready.
 var x = 68;
 toolbar(x, DrmUiSkinRenderer.ToolbarIcon.EDITORS,
                Component.translatable("screen.cobble_npc.trainer.editors"),
                button -> DochiGameEditorClient.returnToLocalEditorSelectScreen());
        // New goes through discard(), so unsaved changes need confirmation. It passes a null file,
        // which unlinks the ball from any design file.
        toolbar(x += 26, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, fileLabel("new"), button -> discard(
                () -> setDocument(PokeBallDesigns.ORIGINAL, null, "file_new_draft"))).active = ready;
        toolbar(x += 26, DrmUiSkinRenderer.ToolbarIcon.LOAD, fileLabel("load"), button -> openFiles(false)).active = ready;
        toolbar(x += 26, DrmUiSkinRenderer.ToolbarIcon.SAVE, fileLabel("save"), button -> saveFile()).active = ready;
        toolbar(x += 26, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, fileLabel("save_as"), button -> openFiles(true)).active = ready;
        toolbar(x += 26, DrmUiSkinRenderer.ToolbarIcon.RESET, fileLabel("reset"),
 button -> discard(this::resetDocument)).active = ready;
 // The button label depends on open, so toggling rebuilds the widgets to relabel it.
 var openToggle = button(EDITOR_MARGIN + 16, 103, tr(open ? "close_preview" : "open_preview"), () -> {
            open = !open;
            init();
        });
        // Faces the preview straight on. The zoom of 0.75 equals DEFAULT_ZOOM, while yaw and pitch
        // go to 0 rather than to their defaults.
        button(openToggle.getX() + openToggle.getWidth() + ACTION_GAP, 103, tr("front"), () -> {
            yaw = 0.0F;
            pitch = 0.0F;
            zoom = 0.75F;
        });
        // The field values are reloaded from the current ball's style on every init().
        thrownField = textureField(EDITOR_MARGIN + 16, 149, "throw_texture", style().thrownTexture());
        iconField = textureField(EDITOR_MARGIN + 16, 195, "icon_texture", style().iconTexture());
        var tabX = STAGE_X;
        // Adds one tab per Brush value, labelled by the lowercased enum name, for example
        // "eraser". Each tab returns the next x, so the color swatch sits just after the last tab.
        for (var item : Brush.values()) tabX = tab(tabX, 61, item.name().toLowerCase(Locale.ROOT), () -> brush == item, () -> brush = item);
        addRenderableWidget(new ColorBox(tabX + 3, 61));
 buildLibrary();
 var cancelText = tr("cancel");
 var cancelWidth = Math.max(60, font.width(cancelText) + 15);
        // The cancel button does the same as the Reset toolbar action: it confirms if dirty, then
        // reverts to the saved or original style.
        button(ew() - 27 - cancelWidth, eh() - DETAIL_HEIGHT - 5,
 cancelText, () -> discard(this::resetDocument)).active = ready;
        // The file flyout is built only while it is open. saveAs switches its title and action
        // between save-as and load.
        if (fileOpen) files.build(font, ew(), eh(), saveAs, fileLabel(saveAs ? "save_as" : "load"), fileLabel(
                "scope"), fileLabel(saveAs ? "save" : "load"), this::submitFile, this::closeFiles, this::addWidget);
 }
 
    /**
     * Returns the x for the next tab: the label width plus 17 padding, plus a 5-unit gap. For
     * example, a 30-unit label gives x + 52.
     */
    private int tab(int x, int y, String key, BooleanSupplier active,
            Runnable action) {
 var label = tr(key);var width = font.width(label) + 17;
        addRenderableWidget(DrmEditorUi.selectionButton(x, y, width, 20, label, active, button -> {
            if (!blocked() && commitFields()) action.run();
        }));
        return x + width + 5;
    }

    private EditBox textureField(int x, int y, String key, String value) {
 var result = DrmEditorUi.textField(font, x, y, 192, 20, tr(key));
        result.setMaxLength(200);
        result.setValue(value);
        result.setHint(tr("texture_hint"));
        return addRenderableWidget(result);
    }

    private boolean commitFields() { return readTextures(true); }

    /**
     * Returns true before the fields exist. textureId() throws IllegalArgumentException on an
     * invalid id, which makes this return false and lets callers cancel their action. History is
     * recorded only when the textures actually change. With show false, an invalid id leaves the
     * status untouched.
     */
    private boolean readTextures(boolean show) {
        if (thrownField == null || iconField == null) return true;
        if (strokeStart != null) finishStroke();
        try {
 var thrown = PokeBallDesigns.textureId(thrownField.getValue());
 var icon = PokeBallDesigns.textureId(iconField.getValue());var next = style().withTextures(thrown, icon);
            if (!next.equals(style())) {replace(next);previewFailed = false;}
            if (status.equals("texture_invalid")) status = "ready";
        } catch (IllegalArgumentException ignored) {
            if (show) status = "texture_invalid";
            return false;
        }
        return true;
    }

    /**
     * Switching balls keeps every ball's draft. init() reloads the text fields and the toolbar
     * state for the new ball.
     */
    private void selectBall(String id) { ball = id;previewFailed = false;status = "ready";init();}
 
    private void buildLibrary() {
 var x = inspectorX();
        libraryRows.bind(this, this::addRenderableWidget, tr("templates"), this::selectEntry);
        openEntry = button(x, eh() - DETAIL_HEIGHT - 37, tr("open_template"), this::openEntry);
        deleteTemplate = button(openEntry.getX() + openEntry.getWidth() + 6,
                eh() - DETAIL_HEIGHT - 37, tr("delete"), this::deleteTemplate);
        refreshLibrary();
    }

    /**
     * Rows are listed as presets first, then base balls, then saved files. visibleRows stays
     * parallel to entries, so a row index maps directly to its value.
     */
    private void refreshLibrary() {
 var entries = new ArrayList<DrmLabelList.Entry>();
 var values = new ArrayList<String>();
        for (var preset : PokeBallDesigns.PRESETS) {
            values.add(preset);
            entries.add(new DrmLabelList.Entry(tr("preset." + preset), tr("preset"), null, true));
        }
        for (var ball : baseBalls) {
            values.add(ball);
            entries.add(new DrmLabelList.Entry(ballName(ball), tr("base"), null, true));
        }
        for (var file : savedTemplates) {
            values.add(file);
            entries.add(DrmLabelList.Entry.text(file));
        }
        visibleRows = List.copyOf(values);
        libraryRows.checks(index -> visibleRows.get(index).equals(checkedTemplate));
        libraryRows.entries(entries);
        libraryRows.bounds(font, inspectorX(), 75, CONTROLS_WIDTH - 14, eh() - 168);
        refreshLibraryActions();
    }

    /**
     * Open works for any listed value, but Delete only for saved files, since presets and base
     * balls are not files.
     */
    private void refreshLibraryActions() {
        openEntry.active = ready && visibleRows.contains(checkedTemplate);
        deleteTemplate.active = ready && savedTemplates.contains(checkedTemplate);
    }

    /**
     * Clicking the checked row again unchecks it. Invalid text fields block the selection, just as
     * they block other actions.
     */
    private void selectEntry(int index) {
        if (blocked() || index < 0 || index >= visibleRows.size() || !commitFields()) return;
 var value = visibleRows.get(index);
        checkedTemplate = value.equals(checkedTemplate) ? "" : value;
        refreshLibraryActions();
    }

    /**
     * A base ball only switches the ball, so it needs no discard prompt. Presets and saved files
     * replace the current ball's draft, so they go through discard().
     */
    private void openEntry() {
 var value = checkedTemplate;
        if (baseBalls.contains(value)) selectBall(value);
        else if (PokeBallDesigns.PRESETS.contains(value)) discard(() -> loadPreset(value));
        else if (savedTemplates.contains(value)) discard(() -> requestLoad(value));
    }

    /**
     * pendingDelete is set only if send() actually produced a request id. Otherwise the status
     * already reads "unavailable".
     */
    private void deleteTemplate() {
 var name = checkedTemplate;
        confirmation.open(title, tr("delete_template_hint", name), tr("delete"), tr("cancel"), () -> {
            send("delete:" + name, null, null);
            if (request != 0L) pendingDelete = name;
        });
    }

    /**
     * An empty name restores the original style but keeps the file link and the status. Reading is
     * capped at 16301 bytes. Any I/O or parse failure sets preset_failed. A loaded preset unlinks
     * the file through setDocument(…, null, …).
     */
    private void loadPreset(String name) {
        if (name.isEmpty()) {
            replace(PokeBallDesigns.ORIGINAL);
            init();
            return;
        }
        try (InputStream bytes = PokeBallEditorScreen.class
                    .getResourceAsStream("/assets/dochi_cobblemon_editor/pokeball_styles/"
                            + name + ".json")) {
            if (bytes == null) throw new IOException("missing preset");
            byte[] data = bytes.readNBytes(16301);
            setDocument(PokeBallDesigns.readStyle(new String(data, StandardCharsets.UTF_8)), null, "ready");
        } catch (RuntimeException | IOException ignored) {status = "preset_failed";init();}
    }

    /**
     * Only load mode requests a fresh file list, which arrives in receiveServerJsonList() and
     * fills the flyout.
     */
    private void openFiles(boolean mode) {
 fileOpen = true;
 saveAs = mode;
 fileStatus = "";
        files.reset("");
        if (!mode) DochiGameEditorNetwork.requestServerJsonList("cobble_npc:pokeball_design_files");
        init();
    }

    /**
     * Does nothing while a save or load is pending, so the flyout stays open until the reply or
     * the timeout.
     */
    private void closeFiles() {
        if (request == 0L && loadRequest == 0L) {
 fileOpen = false;
            init();
        }
    }

    /**
     * Compares the draft with the linked file's saved style, or with ORIGINAL when the ball has no
     * file.
     */
    private boolean dirty() {
 var saved = designFiles.get(ball);
        return !style().equals(saved == null ? PokeBallDesigns.ORIGINAL : saved.saved());
    }

    /**
     * Runs the action at once when nothing would be lost. Otherwise it runs only after
     * confirmation.
     */
    private void discard(Runnable action) {
        if (!dirty()) action.run();
        else confirmation.open(title, fileLabel("discard_hint"), Component.translatable(
                "screen.cobble_npc.common.discard"), fileLabel("cancel"), action);
    }

    /**
     * Reverts to the last saved style while keeping the file link, or to ORIGINAL when the ball
     * has no file.
     */
    private void resetDocument() {
 var saved = designFiles.get(ball);setDocument(saved == null ? PokeBallDesigns.ORIGINAL : saved.saved(), saved, "ready");
    }

    /**
     * Goes through replace(), so even a load or reset can be undone. It also closes the file
     * flyout and clears a failed preview so the new style gets rendered.
     */
    private void setDocument(PokeBallDesigns.Style next, DesignFile saved, String status) {
        replace(next);
        if (saved == null) designFiles.remove(ball);
        else designFiles.put(ball, saved);
 fileOpen = false;
 previewFailed = false;
 this.status = status;
        init();
    }

    /**
     * With no linked file this falls back to Save As. Otherwise it overwrites, passing the last
     * saved style as the expected value. accept() reports a file_conflict reply as "conflict".
     */
    private void saveFile() {
 var current = designFiles.get(ball);
        if (current == null) openFiles(true);
        else submitSave(current.name(), current.saved());
    }

    /**
     * designFile() validates the name and may normalize it, throwing IllegalArgumentException on
     * bad input. Loading goes through discard() because it replaces the draft.
     */
    private void submitFile(String input) {
        if (request != 0L || loadRequest != 0L || confirmation.isOpen()) return;
 String name;
        try {
 name = PokeBallDesigns.designFile(input);
        } catch (IllegalArgumentException ignored) {
 fileStatus = "name_invalid";
            return;
        }
        if (saveAs) {
            submitSave(name, null);
        } else discard(() -> requestLoad(name));
    }

    /**
     * The reply is matched in receiveServerJsonLoadResult() against loadRequest and loadingFile.
     */
    private void requestLoad(String name) {
        loadingFile = name;
 loadAt = System.currentTimeMillis();
        loadRequest = DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:pokeball_design_files", name);
        fileStatus = "opening";
    }

    /**
     * Stores the name together with the exact style sent, so the saved copy matches what the
     * server wrote. When no request id comes back, nothing is pending and the flyout reports
     * "unavailable".
     */
    private void submitSave(String name, PokeBallDesigns.Style expected) {
 var next = style();send("file:" + name, expected, next);
 pendingFile = request == 0L ? null : new DesignFile(name, next);
        fileStatus = request == 0L ? "unavailable" : "saving";
    }

    /**
     * Keeps only names that designFile() returns unchanged, sorted case-insensitively. Note that
     * refreshLibrary() runs whether or not the flyout is open; only files.paths() is conditional.
     */
    @Override
    public void receiveServerJsonList(String area, List<String> values) {
        if (!"cobble_npc:pokeball_design_files".equals(area)) return;
        savedTemplates = values.stream().filter(value -> {
            try { return PokeBallDesigns.designFile(value).equals(value); }
            catch (IllegalArgumentException ignored) { return false; }
        }).sorted(String.CASE_INSENSITIVE_ORDER).toList();
        if (fileOpen && !saveAs) files.paths(savedTemplates);refreshLibrary();
    }

    /**
     * Ignores replies that are stale, timed out or for another area or file. A timed-out load has
     * loadRequest 0, so its late reply is dropped.
     */
    @Override
    public void receiveServerJsonLoadResult(long id, String area, String name,
            boolean success, String json, String message) {
        if (loadRequest == 0L || loadRequest != id
                || !"cobble_npc:pokeball_design_files".equals(area) || !loadingFile.equals(name)) return;
 loadRequest = 0L;
        if (!success) {
 fileStatus = "load_failed";
 status = "file_load_failed";
            return;
        }
        try {
 var loaded = PokeBallDesigns.readStyle(json);
            // A style with a non-empty model loads only if the renderer can import that model.
            // Otherwise the load is treated as failed and the draft is left as it was.
            if (!loaded.model().isEmpty() && !PokeBallStyleRenderer.canImport(loaded.model())) {
 fileStatus = "load_failed";status = "file_load_failed";return;
 }
            setDocument(loaded, new DesignFile(name, loaded), "file_loaded");
        } catch (RuntimeException ignored) {
 fileStatus = "load_failed";
 status = "file_load_failed";
        }
    }

    /**
     * The value is "" for the initial sync, "delete:name" for a delete, or "file:name" for a save.
     * A request id of 0 means it could not be sent.
     */
    private void send(String value, PokeBallDesigns.Style expected, PokeBallDesigns.Style styleValue) {
        request = PokeBallStyleClient.request(value, expected, styleValue);requestAt = System.currentTimeMillis();
 status = request == 0L ? "unavailable" : value.isEmpty() ? "loading" : "saving";
    }

    /**
     * Only the reply to the current request is handled. The first one marks the screen ready and
     * asks for the file list.
     */
    void accept(PokeBallStyleNetwork.Sync payload) {
        if (request == 0L || request != payload.request()) return;
        request = 0L;
 var first = !ready;
 ready = true;
 status = payload.status().equals("sync") ? "ready" : payload.status();
        if (first) DochiGameEditorNetwork.requestServerJsonList("cobble_npc:pokeball_design_files");
        // The deleted file is unlinked from every ball that pointed to it, and the list is fetched
        // again. Other replies just drop the pending delete.
        if (!pendingDelete.isEmpty()) {
            if (status.equals("file_deleted")) {var deleted = pendingDelete;checkedTemplate = "";
 designFiles.values().removeIf(saved -> saved.name().equals(deleted));DochiGameEditorNetwork.requestServerJsonList("cobble_npc:pokeball_design_files");
            }
            pendingDelete = "";
        }
        // On success the ball is linked to the saved file and the flyout closes. On failure, if
        // the flyout is open, the server status is mapped to a file message, for example
        // file_exists → "exists".
        if (pendingFile != null) {
            if (status.equals("file_saved")) {designFiles.put(ball, pendingFile);DochiGameEditorNetwork.requestServerJsonList("cobble_npc:pokeball_design_files");
                fileOpen = false;
            } else if (fileOpen) fileStatus = switch (status) {
                case "file_exists" -> "exists";
                case "file_conflict" -> "conflict";
                default -> "save_failed";
            };
            pendingFile = null;
            init();
            return;
        }
        init();
    }

    @Override
    public void tick() {
        if (request != 0L && System.currentTimeMillis() - requestAt > 8000L) {
            request = 0L;
            pendingFile = null;
            pendingDelete = "";
            fileStatus = "timeout";
            status = "timeout";
            init();
        }
        if (loadRequest != 0L && System.currentTimeMillis() - loadAt > 8000L) {loadRequest = 0L;
            fileStatus = "timeout";
            status = "timeout";
        }
    }

    /**
     * Builds the item translation key from the id. For example, "cobblemon:poke_ball" becomes
     * "item.cobblemon.poke_ball".
     */
    private static Component ballName(String id) {
 var parsed = ResourceLocation.parse(id);
        return Component.translatable("item." + parsed.getNamespace() + "." + parsed.getPath());
    }

    /**
     * Toolbar buttons sit at y = 16. The press is wrapped so it runs only when nothing is blocking
     * and the texture fields are valid, and the label doubles as the hover tooltip.
     */
    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        Button result = DrmEditorUi.toolbarButton(x, 16, 20, label, icon, button -> {
            if (!blocked() && commitFields()) action.onPress(button);
        });addRenderableWidget(result);DrmEditorUi.addHoverRegion(hover, result, () -> label, Component::empty);
        return result;
    }

    /**
     * The width is the label plus 15, but at least 60. As with the toolbar, the action runs only
     * when unblocked and the fields are valid.
     */
    private Button button(int x, int y, Component label, Runnable action) {
        int width = Math.max(60, font.width(label) + 15);
        return addRenderableWidget(DrmEditorUi.button(
                x, y, width, 20, label, button -> {
                    if (!blocked() && commitFields())
                        action.run();
                }));
    }

    /**
     * The brush-color swatch. It draws a one-unit border, highlighted on focus or hover, around
     * brushRgb forced to full alpha, and clicking it opens the color picker.
     */
    private final class ColorBox extends Button {
        ColorBox(int x, int y) {
            super(x, y, 37, 18, tr("brush_color"), button -> openColor(), DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
 var border = isFocused() || isHovered() ? 0xFFFFD495 : DrmEditorUi.textColor();
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), border);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY()
                    + getHeight() - 1, 0xFF000000 | brushRgb);
        }
    }

    /**
     * Formats the color as "#RRGGBB", for example 0xE88756 → "#E88756". A picked value is parsed
     * after its "#", masked to 24 bits, and switches back to the brush tool.
     */
    private void openColor() {
        if (blocked() || !commitFields()) return;
 var hex = String.format(Locale.ROOT, "#%06X", brushRgb);colorPicker.open(tr("brush_color"), hex, "#E88756",
 value -> {brushRgb = Integer.parseUnsignedInt(value.substring(1), 16) & 0xFFFFFF;
 brush = Brush.BRUSH;
});
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
 // Widgets and layout live in scaled editor units, so the mouse is divided by scale().
 // drawPreview() still receives the raw coordinates because pick() and pixel() expect them.
 int mouseX = (int) (mx / scale()), mouseY = (int) (my / scale());
        g.pose().pushPose();
        g.pose().scale((float) scale(), (float) scale(), 1);
        try {
        DrmEditorUi.backdrop(g, ew(), eh(), 0xE010141A);
        DrmEditorUi.mainPanel(g, EDITOR_MARGIN, EDITOR_MARGIN, ew() - EDITOR_MARGIN * 2, eh() - EDITOR_MARGIN * 2, 0xE8171D25);
 DrmEditorUi.topbarDivider(g, ew());
        // When the ball is linked to a file, the title adds the file name and a " *" while the
        // draft differs from its saved style.
        DesignFile saved = designFiles.get(ball);text(g, saved == null ? title
                : tr("file_title", title, saved.name(), dirty() ? " *" : ""),STAGE_X - 7, 22);
 int x = EDITOR_MARGIN + 16;
 int detailY = 54;detailY += DrmLabelFlow.draw(g, font, tr("editing_ball"), x, detailY,192, DrmEditorUi.mutedTextColor()) + 5;
        DrmLabelFlow.draw(g, font, ballName(ball), x, detailY, 192, DrmEditorUi.textColor());
        text(g, tr("throw_texture"), x, 135);text(g, tr("icon_texture"), x, 181);
 int inspectorX = inspectorX();
        DrmEditorUi.verticalDivider(g, 226, 49, eh() - 76);
        DrmEditorUi.verticalDivider(g, inspectorX - EDITOR_MARGIN - 2, 49, eh() - 76);
        DrmEditorUi.panel(g, STAGE_X, STAGE_Y, stageRight() - STAGE_X, stageBottom() - STAGE_Y, 0xFF30343A);
        drawPreview(g, mx, my);text(g, tr("paint_hint"), STAGE_X, eh() - 39);DrmLabelFlow.draw(g, font, tr(status), inspectorX, eh() - 31, 243, DrmEditorUi.textColor());
        drawAtlas(g);
 drawInventoryIcon(g);text(g, tr("templates"), inspectorX, 58);
        // While blocked, the mouse is passed as -1 so the list and widgets show no hover under a
        // modal.
        libraryRows.draw(g, font, -1, blocked() ? -1 : mouseX, blocked() ? -1 : mouseY);
        super.render(g, blocked() ? -1 : mouseX, blocked() ? -1 : mouseY, delta);
        DrmEditorUi.renderHover(hover, g, font, mouseX, mouseY, ew(), eh(), blocked());
        // Flyouts are drawn after the main content. The confirmation is pushed 20 units forward in
        // z so it covers the file flyout when both are open.
        if (fileOpen || confirmation.isOpen()) {
            DrmEditorUi.beginFlyout(g, ew(), eh());try {
                if (fileOpen) {files.context(fileLabel(fileStatus.isEmpty() ? "scope" : fileStatus));
                    files.render(g, mouseX, mouseY, delta, confirmation.isOpen() || request != 0L || loadRequest != 0L);
                }if (confirmation.isOpen()) {g.pose().translate(0.0F, 0.0F, 20.0F);
                    confirmation.render(g, font, ew(), eh(), mouseX, mouseY);
                }
            } finally {
                EditorFlyoutUi.end(g);
            }
        }
        if (colorPicker.isOpen()) {
            DrmEditorUi.beginFlyout(g, ew(), eh());try {
                colorPicker.render(g, font, ew(), eh(), mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(g);
            }
        }
        } finally {
        g.pose().popPose();
        }
    }

    private void text(GuiGraphics g, Component text, int x, int y) { DrmEditorUi.drawText(g, font, text, x, y, DrmEditorUi.textColor());}

    /**
     * Draws the custom inventory texture when the style yields one. Otherwise it falls back to the
     * base ball's Cobblemon item.
     */
    private void drawInventoryIcon(GuiGraphics g) {
 int y = 349;
        text(g, tr("icon_preview"), EDITOR_MARGIN + 16, y - 12);
 ResourceLocation icon = PokeBallStyleClient.inventoryTexture(style());
        if (icon != null) {
            g.blit(icon, EDITOR_MARGIN + 16, y, 0.0F, 0.0F, 16, 16, 16, 16);
            return;
        }
 PokeBall base = PokeBalls.getPokeBall(ResourceLocation.parse(ball));
        if (base != null) {
            g.renderItem(base.stack(1), EDITOR_MARGIN + 16, y);
        }
    }

    /**
     * hoveredPixel is reset every frame and set again only when the preview rendered and nothing
     * is blocking. A failed preview stays failed until the ball, document or textures change.
     */
    private void drawPreview(GuiGraphics g, int mx, int my) {
        hoveredPixel = -1;
        if (previewFailed) {text(g, tr("preview_failed"), STAGE_X + 18, 116);
            return;
        }
        DrmEditorUi.enableScissor(g, scale(), STAGE_X + 1, STAGE_Y + 1, stageRight() - 1, stageBottom() - 1);
        try {int width = stageRight() - STAGE_X;
            int height = stageBottom() - STAGE_Y;
            // For example, a 120×180 stage with the preview closed and zoom 0.75 gives (int)(120 ×
            // 1.19 × 0.75) = 107. An open ball is drawn smaller and lower, at 61% of the height.
            int size = (int) (Math.min(width, height) * (open ? 0.82f : 1.19f) * zoom);
            if (!renderer.renderPreview(g, ball, style(), STAGE_X + width / 2,
                    STAGE_Y + (int) (height * (open ? 0.61D : 0.50D)), size, yaw, pitch, open, -1)) {
                text(g, tr("preview_failed"), STAGE_X + 18, 116);
                return;
            }
            if (!blocked()) {
                // Hit-tests the UV grid when the pointer is over it and the 3D model otherwise.
                // The outline marker is drawn only over the stage, 750 units forward so it sits
                // above the model.
                hoveredPixel = pixel(mx, my, insideUv(mx / scale(), my / scale()));
                if (hoveredPixel >= 0 && insideStage(mx / scale(), my / scale())) {
 int x = (int) (mx / scale()), y = (int) (my / scale());
                    g.pose().pushPose();
                    g.pose().translate(0, 0, 750);
                    g.renderOutline(x - 4, y - 4, 9, 9, 0xFF181B20);
                    g.renderOutline(x - 3, y - 3, 7, 7, 0xFFF8EFD6);g.pose().popPose();
                }
            }
        } catch (RuntimeException | LinkageError error) {previewFailed = true;
            CobbleNpcMod.LOGGER.warn("Could not render Poké Ball preview", error);
            return;
        } finally {DrmEditorUi.disableScissor(g);
        }
    }
 
    /**
     * The decoded paint colors and the string they came from. stroke() updates both together, so
     * colors() does not decode again after each edit.
     */
    private int[] pixels;
    private String encoded;

    // Decodes the paint string only when it changed since the last call.
    private int[] colors() { String current = style().paint();if (!current.equals(encoded)) {encoded = current;pixels = PokeBallPaint.decode(current);}return pixels;
    }

    /**
     * Draws each of the 64×32 texels at v * 64 + u. Solid texels show their painted color; others
     * show a checkerboard of 2×2-texel squares. For example, u = 3, v = 0 gives (1 + 0) & 1 = 1,
     * the lighter shade.
     */
    private void drawAtlas(GuiGraphics g) {
        text(g, tr("texture"), EDITOR_MARGIN + 16, 208);
 var atlas = renderer.atlas;
        if (atlas == null) {text(g, tr("atlas_unavailable"), EDITOR_MARGIN + 16, UV_Y);return;
        }int[] colors = colors();
        for (int v = 0; v < 32; v++)
            for (int u = 0; u < 64; u++) {
 int i = v * 64 + u;
 int x = UV_X + u * UV_SCALE, y = UV_Y + v * UV_SCALE;int color = atlas.solid(i) ? atlas.argb(i, colors[i])
                        : (((u >> 1) + (v >> 1)) & 1) == 0 ? 0xFF30343A : 0xFF424850;
                g.fill(x, y, x + UV_SCALE, y + UV_SCALE, color);
            }g.renderOutline(UV_X - 1, UV_Y - 1, 64 * UV_SCALE + 2, 32 * UV_SCALE + 2, 0xFF68727E);
        // Outlines the texel under the pointer, whether it was found on the grid or on the 3D
        // model.
        if (hoveredPixel >= 0) {
 int x = UV_X + hoveredPixel % 64 * UV_SCALE;
 int y = UV_Y + hoveredPixel / 64 * UV_SCALE;g.renderOutline(x - 1, y - 1, UV_SCALE + 2, UV_SCALE + 2, 0xFFFFF5CD);
        }
    }

    /**
     * Records one history entry for the whole stroke and clears the stroke marker. It is safe to
     * call when no stroke is open.
     */
    private void finishStroke() {painting = false;if (strokeStart == null) return;history().record(style().toJson());strokeStart = null;
    }

    private boolean insideStage(double x, double y) { return x >= STAGE_X && x < stageRight() && y >= STAGE_Y && y < stageBottom();}
 
    private boolean insideUv(double x, double y) {return x >= UV_X && x < UV_X + 64 * UV_SCALE && y >= UV_Y && y < UV_Y + 32 * UV_SCALE;
    }

    /**
     * Takes raw mouse coordinates. On the UV grid, for example, editor point (25, 228) gives row
     * (228 − 225) / 3 = 1 and column (25 − 22) / 3 = 1, which is index 65, returned only if that
     * texel is solid. On the stage the renderer picks the texel.
     */
    private int pixel(double mx, double my, boolean uvMap) {
        if (previewFailed || renderer.atlas == null) return -1;
 double x = mx / scale(), y = my / scale();
        if (uvMap) {
            if (!insideUv(x, y)) return -1;
 int index = (int) ((y - UV_Y) / UV_SCALE) * 64 + (int) ((x - UV_X) / UV_SCALE);
            return renderer.atlas.solid(index) ? index : -1;
        }
        if (!insideStage(x, y)) return -1;
 PokeBallSurface.Hit hit = renderer.pick(mx, my);return hit == null ? -1 : hit.pixel();
    }

    /**
     * Sample copies the texel's displayed color and returns to the brush. It sets painting to
     * false so mouseClicked() closes the stroke at once.
     */
    private void stroke(double mx, double my) {
        if (brush == Brush.SAMPLE) {
 int index = pixel(mx, my, uvStroke);
            if (index >= 0) {brushRgb = renderer.atlas.argb(index, colors()[index]) & 0xFFFFFF;brush = Brush.BRUSH;painting = false;}
            return;
        }
 int[] colors = colors();boolean changed = false;
 // Interpolate between the previous and current pointer positions so fast drags leave no gaps.
 int steps = Math.clamp((int) Math.ceil(Math.hypot(mx - lastX, my - lastY) / scale()), 1, 512);
 // The eraser writes opaque white instead of the brush color.
 int rgb = brush == Brush.ERASER ? 0xFFFFFFFF : brushRgb;
        for (int step = 1; step <= steps; step++) {
 int index = pixel(lastX + (mx - lastX) * step / steps, lastY + (my - lastY) * step / steps, uvStroke);
            if (index >= 0 && colors[index] != rgb) {colors[index] = rgb;changed = true;}
        }
        // Edits the cached array in place, then re-encodes it and updates the draft without
        // history. The stroke is recorded when it finishes.
        if (changed) {encoded = PokeBallPaint.encode(colors);updateDraft(style().withPaint(encoded));
        }lastX = mx;
        lastY = my;
    }

    /**
     * Modals take the click first, in a fixed order: confirmation, then the file flyout, then the
     * color picker, then blocked().
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
 double x = mx / scale(), y = my / scale();
        if (confirmation.isOpen()) return confirmation.mouseClicked(x, y, button, ew(), eh());
        if (fileOpen) return request != 0L || loadRequest != 0L || files.mouseClicked(x, y, button);
        if (colorPicker.isOpen()) return colorPicker.mouseClicked(x, y, button, ew(), eh());
        if (blocked())
            return true;
 boolean stage = insideStage(x, y);
        // A right or middle click on the stage starts orbiting, which mouseDragged() applies and
        // mouseReleased() ends.
        if (stage && (button == 1 || button == 2)) {
 orbitButton = button;
            return true;
        }
        if (libraryRows.click(x, y, button)) return true;
        int row = libraryRows.at(x, y);
        if (button == 0 && row >= 0) {
            selectEntry(row);
            return true;
        }
        // history() is called before any paint changes so a fresh history is seeded with the
        // pre-stroke style. lastX and lastY start at the press point, so the first stroke paints
        // just that point.
        if (button == 0 && (stage || insideUv(x, y))) {
            if (!ready || !commitFields())
                return true;
            setFocused(null);
            history();strokeStart = style();painting = true;
 uvStroke = !stage;
 lastX = mx;
 lastY = my;stroke(mx, my);
            if (!painting)
                finishStroke();
            return true;
        }
 // Other clicks reach the widgets in scaled units.
 boolean result = super.mouseClicked(x, y, button);
        if (fileOpen) files.focusInput();return result;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (confirmation.isOpen()) return true;
        if (fileOpen) return request != 0L || loadRequest != 0L
                || files.mouseDragged(mx / scale(), my / scale(), button, dx / scale(), dy / scale());
        if (colorPicker.isOpen())
            return colorPicker.mouseDragged(mx / scale(), my / scale(), button, ew(), eh());
        if (blocked())
            return true;
        // Yaw follows the horizontal drag and wraps at 360. Pitch follows the vertical drag,
        // clamped to ±85 degrees.
        if (orbitButton == button) {
            yaw = (yaw + (float) (dx / scale())) % 360f;
            pitch = Math.clamp(pitch + (float) (dy / scale()), -85f, 85f);
            return true;
        }
        if (libraryRows.drag(mx / scale(), my / scale(), button)) return true;
        if (button == 0 && painting) {
            stroke(mx, my);
            return true;
        }
        return super.mouseDragged(mx / scale(), my / scale(), button, dx / scale(), dy / scale());
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (confirmation.isOpen()) return true;
        if (fileOpen) return files.mouseReleased(mx / scale(), my / scale(), button);
        if (colorPicker.isOpen()) {colorPicker.mouseReleased(button);return true;
        }
        if (orbitButton == button) {
            orbitButton = -1;
            return true;
        }
        if (libraryRows.release(button)) return true;
        // Releasing the left button ends the paint stroke and records it as one undo step.
        if (button == 0 && strokeStart != null) {
            finishStroke();
            return true;
        }
        return super.mouseReleased(mx / scale(), my / scale(), button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        if (confirmation.isOpen()) return true;
        if (fileOpen) return request != 0L || loadRequest != 0L
                || files.mouseScrolled(mx / scale(), my / scale(), deltaX, deltaY);
        if (colorPicker.isOpen()) return colorPicker.mouseScrolled(mx / scale(), my / scale(), deltaY);
        if (blocked())
            return true;
 double x = mx / scale(), y = my / scale();
        if (libraryRows.wheel(x, y, deltaY)) return true;
        if (!insideStage(x, y)) return super.mouseScrolled(x, y, deltaX, deltaY);
        // Each wheel notch changes the zoom by 0.08, within 0.5 to 1.65.
        zoom = Math.clamp(zoom + (float) deltaY * 0.08f, 0.5f, 1.65f);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (confirmation.isOpen())
            return confirmation.keyPressed(key, scan, modifiers);
        if (fileOpen) {
            if (request != 0L || loadRequest != 0L)
                return true;
            // 256 is the GLFW Escape key code. Here it closes only the file flyout.
            if (key == 256) {
                closeFiles();
                return true;
            }
            return files.keyPressed(key, scan, modifiers);
        }
        if (colorPicker.isOpen())
            return colorPicker.keyPressed(key, scan, modifiers);
        if (blocked())
            return true;
        // The save shortcut first ends any stroke and commits the text fields, and saves only if
        // those fields are valid.
        if (ready && EditorShortcutController.save(this, key, modifiers, () -> {finishStroke();if (commitFields()) saveFile();}))
            return true;
        if (ready && EditorShortcutController.undo(this, key, modifiers, () -> restoreHistory(false)))return true;
        if (ready && EditorShortcutController.redo(this, key, modifiers, () -> restoreHistory(true)))return true;
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // Typing is swallowed while a modal or request is pending.
        if (confirmation.isOpen() || request != 0L || loadRequest != 0L)
            return true;
        if (fileOpen)
            return files.charTyped(character, modifiers);
        return colorPicker.isOpen() || super.charTyped(character, modifiers);
    }

    /**
     * Closing backs out one layer at a time: first the confirmation, then the file flyout, then
     * the screen itself. The screen leaves only when nothing is blocking and the texture fields
     * are valid.
     */
    @Override
    public void onClose() {
        if (confirmation.isOpen()) {
            confirmation.close();
            return;
        }
        if (fileOpen) {
            closeFiles();
            return;
        }
        if (!blocked() && commitFields())
            DochiGameEditorClient.returnToLocalEditorSelectScreen();
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render() draws its own backdrop inside the scaled pose.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

}
