package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.faction.FactionOverviewFactory;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * HTML escaping is off so characters such as <, > and & are written literally in saved JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<Long, String> guiScanRequests = new LinkedHashMap<>();
    private final Set<String> factionGuiFiles = new LinkedHashSet<>();
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private Tab activeTab = Tab.STATUSES;
    private boolean loaded;
    private boolean dirty;
    private boolean catalogDirty;
    private boolean applyAfterSave;
    private boolean preserveCatalogAfterReload;
    private boolean refreshingAfterApply;
    private boolean guiPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    private boolean closeAfterSave;
    private boolean customNpcsAvailable;
    /**
     * -1 means no load was ever requested, 0 means nothing is pending, -2 means sent but id not
     * yet known. Any other value is the pending request id.
     */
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
    private int selectedFaction;
    private int selectedManagedFaction;
    private boolean factionStateScope;
    private int selectedStateFactionId = -1;

    private final List<String> settingsPresetFiles = new ArrayList<>();
    private int settingsScroll;
    private ModalRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private ModalRect colorPickerRect;
    private String status = "";

    @Environment(EnvType.CLIENT)
    private enum Tab {
        STATUSES("dochi.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("dochi.faction_editor.tab.manage"),
        PRESENTATION("dochi.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("dochi.faction_editor.tab.runtime_screen");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    private void applyPresentationMedia(int factionId, GuiMakerExternalApplyContext.Change change) {
        // Only icon and banner are media targets. Other changes are ignored.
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
        // Writes "<key>Media" and "<key>Texture", for example iconMedia and iconTexture. These are
        // the two keys presentationMedia reads back.
        entry.add(change.targetKey() + "Media", media.toJson());
        // The texture mirrors the image only in image mode. Other modes store an empty texture.
        entry.addProperty(change.targetKey() + "Texture", "image".equals(media.mode()) ? media.image() : "");
        dirty = true;
    }

    private GuiMakerExternalApplyContext.MediaValue externalMediaValue(FactionSettings.Media media) {
        FactionSettings.Media safe = media == null ? FactionSettings.Media.empty("stretch") : media;
        return new GuiMakerExternalApplyContext.MediaValue(safe.mode(), safe.image(), safe.imageFit(),
                safe.cropEnabled(), safe.cropX(), safe.cropY(), safe.cropW(), safe.cropH(),
                safe.sourceW(), safe.sourceH(), safe.itemId(), safe.itemCount(), safe.itemSize());
    }

    private FactionSettings.Media presentationMedia(JsonObject entry, String key) {
        return FactionSettings.Media.fromJson(object(entry, key + "Media"), string(entry, key + "Texture", ""),
                "Faction " + key);
    }

    private String mediaPathLabel(FactionSettings.Media media) {
        FactionSettings.Media safe = media == null ? FactionSettings.Media.empty("stretch") : media;
        // An image path wins over an item. An item is shown only in item mode with a non-blank id.
        if (!safe.image().isBlank()) {
            return safe.image();
        }
        if ("item".equals(safe.mode()) && !safe.itemId().isBlank()) {
            return tr("dochi.faction_editor.presentation.media_item", safe.itemId());
        }
        return tr("dochi.faction_editor.presentation.media_empty");
    }

    private void syncRuntime() {
        // The runtime GUI field exists only while its tab is built. Without it, the draft value is
        // left as is.
        if (fields.containsKey("runtime.activeGui")) {
            draft.addProperty("activeGui", value("runtime.activeGui"));
        }
    }

    private boolean handleListClipboard(int key, int modifiers) {
        if ((activeTab != Tab.STATUSES && activeTab != Tab.FACTION_MANAGEMENT) || !loaded
                || blockingFlyoutOpen() || textStyleRect != null || colorPickerRect != null
                || textAlignment.isOpen()
                || !EditorListClipboard.shortcut(this, key, modifiers)) {
            return false;
        }
        syncActiveTab();
        if (activeTab == Tab.FACTION_MANAGEMENT) {
            // Faction catalog editing works only when the loaded settings report CustomNPCs as
            // available. The shortcut is not consumed otherwise.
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
                    // Id -1 marks a pasted faction as new, and the delete flag is dropped so the
                    // copy is not removed on apply.
                    row.addProperty("id", -1);
                    row.remove("delete");
                    // Copies are named "X Copy", then "X Copy 2", "X Copy 3" and so on, until no
                    // managed faction uses the name.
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
                if (states.size() >= 32) {
                    break;
                }
                JsonObject row = value.getAsJsonObject();
                // Pasted states get fresh ids so they never collide with ids already in the
                // profile.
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

    private void addState() {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        // A profile holds at most 32 states. Pasting also stops at this limit.
        if (states.size() >= 32) {
            status = tr("dochi.faction_editor.statuses.max_states");
            return;
        }
        JsonObject last = states.size() == 0 ? new JsonObject() : states.get(states.size() - 1).getAsJsonObject();
        // A new state starts 100 points above the last one, for example 400 after a state at 300.
        // The first state starts at 0.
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

    private void removeState() {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        // At least one state must remain, so removing the only state is refused.
        if (states.size() <= 1) {
            status = tr("dochi.faction_editor.statuses.min_states");
            return;
        }
        states.remove(clamp(selectedState, 0, states.size() - 1));
        selectedState = clamp(selectedState, 0, states.size() - 1);
        dirty = true;
        init();
    }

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
        // The two states trade minPoints as well as places, so thresholds stay ascending by
        // position. For example, with states at 0 and 100, moving the second up leaves the moved
        // state at 0 and the other at 100.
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

    private void createNewDraft() {
        if (!loaded) {
            return;
        }
        // Setting 0 drops any pending settings load, so a late reply cannot overwrite the new
        // draft. The draft keeps the current revision.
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

    private void resetDraft() {
        createNewDraft();
        status = tr("dochi.faction_editor.status.reset");
    }

    private void requestSettingsLoad(String kind, String path, boolean preset) {
        settingsLoadKind = kind;
        settingsLoadPath = path;
        settingsLoadIsPreset = preset;
        // Set -2 before sending, so a reply delivered inside requestLoad still matches. The real
        // id is stored afterwards only if that reply has not already reset the field to 0.
        settingsLoadRequest = -2L;
        // The deadline is 15 seconds in nanoseconds (15 × 1,000,000,000). The tick handler
        // compares it against System.nanoTime() to time out a load that never answers.
        settingsLoadDeadline = System.nanoTime() + 15_000_000_000L;
        long requestId = jsonPipeline.requestLoad(kind, path);
        if (settingsLoadRequest == -2L) {
            settingsLoadRequest = requestId;
        }
    }

    private void save() {
        applyAfterSave = false;
        saveSettings();
    }

    private void applyToGame() {
        if (!loaded) {
            return;
        }
        // Catalog changes are applied through CustomNPCs. Without it, apply stops here and a
        // pending close is cancelled.
        if (catalogDirty && !customNpcsAvailable) {
            closeAfterSave = false;
            status = tr("dochi.faction_editor.status.customnpcs_required");
            return;
        }
        applyAfterSave = true;
        saveSettings();
    }

    private void saveSettings() {
        syncActiveTab();
        try {
            // Round-tripping through FactionSettings validates the draft. On failure nothing is
            // sent, and any pending apply or close is cancelled.
            FactionSettings validated = FactionSettings.fromJson(draft);
            startSave("faction_settings", "settings.json", GSON.toJson(validated.toJson()), false);
        } catch (RuntimeException exception) {
            closeAfterSave = false;
            applyAfterSave = false;
            status = tr("dochi.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    private void startSave(String kind, String path, String json, boolean preset) {
        saveKind = kind;
        savePath = path;
        saveIsPreset = preset;
        // Same -2 handshake as the load request: a save result that arrives during the save call
        // is accepted, and a late id never overwrites a finished request.
        saveRequest = -2L;
        status = preset ? tr("dochi.faction_editor.file.saving_preset", path)
                : tr("dochi.faction_editor.status.saving");
        long requestId = jsonPipeline.save(kind, path, json);
        if (saveRequest == -2L) {
            saveRequest = requestId;
        }
    }

    private void requestClose() {
        cancelFactionOrderDrag();
        syncActiveTab();
        // Unsaved changes open a confirmation instead of closing, and hide the GUI picker behind
        // it.
        if (dirty) {
            closeConfirmOpen = true;
            guiPickerOpen = false;
            init();
            return;
        }
        openEditorsNow();
    }

    private void saveAndClose() {
        closeConfirmOpen = false;
        closeAfterSave = true;
        init();
        // With catalog edits, closing goes through apply, so the screen closes only after the
        // catalog action is acknowledged.
        if (catalogDirty) {
            applyToGame();
        } else {
            save();
        }
    }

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
                // Preset names are capped at 1024 with blanks dropped. The scroll position is
                // clamped so it stays inside the new list.
                entries.stream().filter(path -> path != null && !path.isBlank()).limit(1024)
                        .forEach(settingsPresetFiles::add);
            }
            settingsScroll = clamp(settingsScroll, 0, Math.max(0, settingsPresetFiles.size() - 1));
            if (settingsLoadOpen || settingsSaveAsOpen) {
                init();
            }
            return;
        }
        // A GUI list arriving while the picker is closed is ignored.
        if (!guiPickerOpen || !"gui".equals(kind)) {
            return;
        }
        factionGuiFiles.clear();
        guiScanRequests.clear();
        List<String> safeEntries = entries == null ? List.of() : entries.stream().limit(1024).toList();
        for (String path : safeEntries) {
            // Each GUI file is loaded to test whether it is a faction GUI. Results are matched
            // back to their path by request id.
            long request = jsonPipeline.requestLoad("gui", path);
            guiScanRequests.put(request, path);
        }
        if (safeEntries.isEmpty()) {
            status = tr("dochi.faction_editor.runtime.none_found");
            init();
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success,
            String json, String message) {
        // A settings result must match the pending request id, kind and path. Anything else is
        // treated as a GUI scan reply.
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
        if (success && FactionOverviewFactory.isFactionGui(json)) {
            factionGuiFiles.add(scannedPath);
        }
        // Status is updated once, after the last scanned file has answered.
        if (guiScanRequests.isEmpty()) {
            status = factionGuiFiles.isEmpty()
                    ? tr("dochi.faction_editor.runtime.none_found")
                    : tr("dochi.faction_editor.runtime.found", factionGuiFiles.size());
            init();
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        // Data pushed without a request id is accepted only while a load is pending (-2 or a real
        // id) and kind and path match the pending load. Otherwise it is dropped.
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
                // -2 lets an acknowledgement that arrives inside editorActionAcknowledged match
                // before the real id is known.
                factionApplyRequest = -2L;
                long actionRequestId = DochiGameEditorNetwork.editorActionAcknowledged("faction", entityId,
                        "apply_catalog", "catalog", GSON.toJson(payload));
                if (factionApplyRequest == -2L) {
                    factionApplyRequest = actionRequestId;
                }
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
                // A plain save leaves the screen dirty while catalog edits are still unapplied.
                // The reload keeps those unapplied catalog edits instead of taking the server
                // copy.
                dirty = catalogDirty;
                status = tr(catalogDirty
                        ? "dochi.faction_editor.status.catalog_pending"
                        : "dochi.faction_editor.status.saved");
                if (closeAfterSave && !catalogDirty) {
                    closeAfterSave = false;
                    openEditorsNow();
                } else {
                    preserveCatalogAfterReload = catalogDirty;
                    refreshingAfterSave = true;
                    requestSettingsLoad("faction_settings", "settings.json", false);
                }
            }
            return;
        }
        // A failed save cancels any pending apply or close, so the user stays on the screen.
        closeAfterSave = false;
        applyAfterSave = false;
        status = tr("dochi.faction_editor.status.save_failed", safeMessage(message));
    }

    void receiveEditorActionResult(long requestId, int resultEntityId, String editorId, String actionId,
            String targetId, boolean success, String message) {
        if (!requestMatches(factionApplyRequest, requestId)
                || resultEntityId != entityId
                || !"faction".equals(editorId)
                || !"apply_catalog".equals(actionId) || !"catalog".equals(targetId)) {
            return;
        }
        factionApplyRequest = 0L;
        // A failed apply keeps the changes marked dirty and cancels the pending close.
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

    private void applySettingsJson(String json, boolean preset, String path) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("settings root is not an object");
            }
            // Draft and catalog are replaced only after FactionSettings.fromJson succeeds. A
            // failed load leaves the current draft and only updates the status.
            JsonObject received = parsed.getAsJsonObject();
            cancelFactionOrderDrag();
            FactionSettings parsedSettings = FactionSettings.fromJson(received);
            if (!preset) {
                // After a save with unapplied catalog edits, the local catalog is kept rather than
                // replaced by the server copy.
                if (!preserveCatalogAfterReload) {
                    availableFactions = array(received, "availableFactions").deepCopy();
                    catalogDirty = false;
                }
                customNpcsAvailable = bool(received, "customNpcsAvailable", false);
                activeRevision = parsedSettings.revision();
                draft = parsedSettings.toJson();
            } else {
                // A preset keeps the active revision rather than its own. Its managed factions
                // replace the catalog and mark it as needing apply.
                draft = parsedSettings.withRevision(activeRevision).toJson();
                JsonElement managed = received.get("managedFactions");
                if (managed != null && managed.isJsonArray()) {
                    availableFactions = managed.getAsJsonArray().deepCopy();
                    catalogDirty = true;
                }
            }
            loaded = true;
            // A loaded preset is always unsaved. A server load is dirty only while catalog edits
            // remain unapplied.
            dirty = preset || catalogDirty;
            // Undo starts from the loaded draft, so undo cannot step back past a load.
            undoHistory.reset(GSON.toJson(draft));
            settingsLoadOpen = false;
            // Precedence: preset, then post-apply, then post-save with catalog pending, then
            // post-save, then a plain load.
            status = preset
                    ? tr("dochi.faction_editor.file.loaded_preset", path)
                    : refreshingAfterApply
                    ? tr("dochi.faction_editor.status.applied")
                    : refreshingAfterSave && catalogDirty
                    ? tr("dochi.faction_editor.status.catalog_pending")
                    : refreshingAfterSave
                    ? tr("dochi.faction_editor.status.saved")
                    : tr("dochi.faction_editor.status.loaded");
            // The refresh flags are single-use and are cleared once the reload lands.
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
        return expected == -2L || expected == actual;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // At a scale within 0.01 of 1, no matrix push is made. Mouse coordinates are still
        // converted to editor space in both paths.
        if (Math.abs(scale - 1.0) < 0.01) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        // The push here is paired with the pop below, so the scale does not leak into later
        // rendering.
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.pose().popPose();
    }
}
