/*
 * Client-side editor for remnant message JSON drafts. The editable draft lives in draftRoot, and
 * values typed into text boxes are copied into it before each action that reads or replaces it.
 * Requests to list, load and save go out through jsonPipeline, and list replies come back through
 * receiveServerJsonList. Undo and redo swap in pretty-printed JSON snapshots of the draft, which
 * are normalized and followed by a call to method_25426. Opening the load list, the GUI picker or
 * save-as closes the other two, and the first list reply of each kind saves a default file if that
 * file is missing.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.remnant.RemnantMsgJsonMapper;
import net.pelrevel.dce.core.remnant.RemnantMsgStorageAdapter;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7529;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {

    /**
     * Kind string passed to jsonPipeline for list, load and save requests on the shared GUI
     * folder.
     */
    private static final String GUI_KIND = "gui";
    /**
     * Pretty-printing instance used for undo snapshots and for serializing the built-in fallback
     * GUI layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Entries from the most recent "remnant_msg" list reply, kept in the order received, unlike
     * guiFiles; selectedFile indexes into it.
     */
    private final List<String> files = new ArrayList<>();
    /**
     * Sorted case-insensitively on every GUI list reply, so selectedGuiFile is only meaningful
     * after that sort.
     */
    private final List<String> guiFiles = new ArrayList<>();
    /**
     * Text boxes keyed by field path such as "condition.key"; the write helpers only touch JSON
     * properties whose box is present, so a hidden field never overwrites its stored value.
     */
    private final Map<String, class_342> boxes = new LinkedHashMap<>();
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private class_7529 messageBox;
    private class_342 saveAsBox;
    private boolean awaitingInitialMessage;
    /**
     * Always carries the ".json" suffix; the draft id is taken from it through stripJson.
     */
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private String status = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private int loadScroll;
    private boolean guiFindOpen;
    private String guiFindSearch = "";
    private int guiFindScroll;
    private boolean guiFindScrollbarDragging;
    private int selectedGuiFile;
    private String requestedGuiPath = "";
    private boolean saveAsOpen;
    private boolean remnantMsgDefaultChecked;
    private boolean remnantGuiDefaultChecked;
    private int selectedFile;
    private boolean draggingMessageTextSelection;
    /**
     * Holds string snapshots from currentUndoSnapshot and is created with 80 as its argument.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * True only while restoreUndoSnapshot is rebuilding; it is cleared in a finally block.
     */
    private boolean restoringUndoSnapshot;
    /**
     * Message loads and saves and GUI validation loads use separate request trackers, so one can
     * be pending while the other starts; createNew, resetDraft and saveTo return early when
     * messageRequest is busy.
     */
    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    private boolean pendingGuiPreview;
    private String savedSnapshot = "";
    /**
     * Snapshot taken when a save starts; savedSnapshot is emptied by createNew so a fresh draft
     * has no saved baseline.
     */
    private String savingSnapshot = "";
    /**
     * Null until openSaveAs first fills it from loadedFile, after which it is kept across
     * openings.
     */
    private String saveAsDraft;
    private String saveAsError = "";

    /**
     * A null draft is snapshotted as the defaults for the current file name with ".json" removed,
     * so undo always receives a JSON object string.
     */
    private String currentUndoSnapshot() {
        return GSON.toJson(draftRoot == null ? RemnantMsgDefinition.defaults(stripJson(loadedFile)) : draftRoot);
    }

    /**
     * Fields are synced first so that unsaved text in the boxes becomes part of the snapshot
     * handed to the history; without this, typed text would be lost when undoing.
     */
    private void undoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentUndoSnapshot()));
    }

    /**
     * A null or blank snapshot means there is nothing to restore, so this does nothing. Non-object
     * JSON and any runtime failure during parsing or rebuilding are swallowed, and the draft keeps
     * whatever value it held at that point.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) return;
            restoringUndoSnapshot = true;
            // Normalizing against loadedFile gives the restored snapshot the same shape as a
            // freshly loaded file before the open overlays are closed and method_25426 runs.
            draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(parsed.getAsJsonObject(), loadedFile);
            loadOpen = false;
            saveAsOpen = false;
            closeSelectFlyout();
            closeTextStyleMenu();
            draggingMessageTextSelection = false;
            method_25426();
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * The old message must be read from the draft before putString overwrites it, because
     * adjustMessageStylesForEdit compares old and new text to update the draft's message styles.
     */
    private void syncMessageBoxText() {
        if (messageBox == null) return;
        String before = string("message", "");
        String after = getMultilineValue(messageBox);
        adjustMessageStylesForEdit(draftRoot, before, after);
        putString("message", after);
    }

    /**
     * Each box falls back to the stored value, so a present but unchanged box rewrites the same
     * text. Value is mirrored into "amount", and faction or advancement also overwrite "key".
     * These run after the key box, so with key "x" and faction "north" the final key is "north".
     */
    private void writeConditionFields(JsonObject condition) {
        if (condition == null) return;
        if (boxes.containsKey("condition.key")) put(condition, "key", rawFieldOr("condition.key", string(condition, "key", "")));
        if (boxes.containsKey("condition.value")) {
            String value = rawFieldOr("condition.value", string(condition, "value", ""));
            put(condition, "value", value);
            put(condition, "amount", value);
        }
        if (boxes.containsKey("condition.faction")) {
            String faction = rawFieldOr("condition.faction", string(condition, "faction", ""));
            put(condition, "faction", faction);
            put(condition, "key", faction);
        }
        if (boxes.containsKey("condition.advancement")) {
            String advancement = rawFieldOr("condition.advancement", string(condition, "advancement", ""));
            put(condition, "advancement", advancement);
            put(condition, "key", advancement);
        }
        if (boxes.containsKey("condition.quest")) put(condition, "quest", rawFieldOr("condition.quest", string(condition, "quest", "")));
        if (boxes.containsKey("condition.task")) put(condition, "task", rawFieldOr("condition.task", string(condition, "task", "0")));
    }

    /**
     * The value box falls back to the first non-blank of "command" and "value". Only a "command"
     * type also gets "command" written. The last step copies "value" into "command" for a command
     * action that still lacks one.
     */
    private void writeActionFields(JsonObject action) {
        if (action == null) return;
        String type = actionType(action);
        if (boxes.containsKey("action.value")) {
            String value = rawFieldOr("action.value", firstNonBlank(string(action, "command", ""), string(action, "value", "")));
            if ("command".equals(type)) put(action, "command", value);
            put(action, "value", value);
        }
        if (boxes.containsKey("action.key")) put(action, "key", rawFieldOr("action.key", string(action, "key", "")));
        if (boxes.containsKey("action.itemId")) put(action, "itemId", rawFieldOr("action.itemId", string(action, "itemId", "")));
        if (boxes.containsKey("action.count")) put(action, "count", rawFieldOr("action.count", string(action, "count", "1")));
        if (boxes.containsKey("action.faction")) put(action, "faction", rawFieldOr("action.faction", string(action, "faction", "")));
        if (boxes.containsKey("action.amount")) put(action, "amount", rawFieldOr("action.amount", string(action, "amount", "0")));
        if (boxes.containsKey("action.advancement")) put(action, "advancement", rawFieldOr("action.advancement", string(action, "advancement", "")));
        if (boxes.containsKey("action.quest")) put(action, "quest", rawFieldOr("action.quest", string(action, "quest", "")));
        if (boxes.containsKey("action.task")) put(action, "task", rawFieldOr("action.task", string(action, "task", "0")));
        if ("command".equals(type) && !action.has("command")) put(action, "command", string(action, "value", ""));
    }

    /**
     * Pending edits are synced before the draft is replaced, and the JSON source remembered in
     * EditorSessionMemory is cleared so the new draft is not tied to the previous file.
     */
    private void createNew() {
        if (messageRequest.busy()) return;
        savedSnapshot = "";
        syncFields();
        EditorSessionMemory.clearJsonSource();
        closeSelectFlyout();
        closeTextStyleMenu();
        awaitingInitialMessage = false;
        loadedFile = "new_remnant_msg.json";
        draftRoot = RemnantMsgDefinition.defaults("new_remnant_msg");
        page = "message";
        status = remnantText("new_draft");
        loadOpen = false;
        saveAsOpen = false;
        method_25426();
    }

    /**
     * The list request is asynchronous, so the status here reflects the previous reply;
     * receiveServerJsonList rebuilds the screen again when the reply arrives while loadOpen is
     * still true.
     */
    private void openLoad() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        loadOpen = true;
        loadSearch = "";
        loadScroll = 0;
        saveAsOpen = false;
        jsonPipeline.requestList("remnant_msg");
        status = files.isEmpty() ? remnantText("no_files") : remnantText("choose_file");
        method_25426();
    }

    private void openGuiFind() {
        syncFields();
        pendingGuiPreview = false;
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = true;
        guiFindSearch = "";
        guiFindScroll = 0;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        // Preselects the draft's current "gui" value. If it is not listed, indexOfGuiFile gives
        // the first entry, or -1 when the list is empty.
        selectedGuiFile = indexOfGuiFile(string("gui", "default_remnant_msg_gui.json"));
        loadOpen = false;
        saveAsOpen = false;
        jsonPipeline.requestList(GUI_KIND);
        status = guiFiles.isEmpty()
                ? translated("screen.dochi_rpg_maker.remnant.picker.empty", "No matching entries")
                : translated("screen.dochi_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder.");
        method_25426();
    }

    /**
     * Drops the pending GUI request but keeps the search text typed in the picker box for the next
     * opening.
     */
    private void closeGuiFind() {
        guiRequest.clear();
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        guiFindOpen = false;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        method_25426();
    }

    private void openSaveAs() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        saveAsDraft = saveAsDraft == null ? stripJson(loadedFile) : saveAsDraft;
        saveAsError = "";
        saveAsOpen = true;
        loadOpen = false;
        method_25426();
    }

    /**
     * The filtered view maps its selection back to an index in guiFiles. An empty view or no
     * selection only sets a status message; otherwise the normalized path is recorded in
     * requestedGuiPath and a load is started through guiRequest.
     */
    private void applySelectedGuiJson() {
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        EditorJsonViewer.View<String> view = guiFindView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = translated("screen.dochi_rpg_maker.remnant.picker.empty", "No matching entries");
            return;
        }
        selectedGuiFile = view.selectedSourceIndex();
        String selectedPath = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(selectedGuiFile), "default_remnant_msg_gui.json");
        requestedGuiPath = selectedPath;
        status = translated("screen.dochi_rpg_maker.remnant.picker.gui.validating", "Validating Remnant Message GUI: ") + selectedPath;
        guiRequest.begin(jsonPipeline.requestLoad(GUI_KIND, selectedPath), "load", selectedPath);
    }

    /**
     * Replaces the draft with defaults named after the current file but leaves loadedFile
     * unchanged, so a later save still targets the same file.
     */
    private void resetDraft() {
        if (messageRequest.busy()) return;
        closeSelectFlyout();
        closeTextStyleMenu();
        draftRoot = RemnantMsgDefinition.defaults(stripJson(loadedFile));
        page = "message";
        status = remnantText("reset");
        method_25426();
    }

    private void save() { syncFields(); saveTo(loadedFile); }

    private void saveAs() {
        syncFields();
        // Reads the name from the live box when it exists, or from the raw field store otherwise.
        String name = saveAsBox == null ? rawFieldOr("saveAs", "") : getBoxValue(saveAsBox);
        // A blank name is reported both in status and in saveAsError, and no save starts.
        if (name.isBlank()) {
            status = remnantText("name_required");
            saveAsError = status;
            return;
        }
        saveTo(ensureJson(name));
        method_25426();
    }

    /**
     * When a message request is already pending, this returns without changing the status.
     * Otherwise the payload is built from the synced draft, and savingSnapshot records exactly
     * what was sent.
     */
    private void saveTo(String file) {
        if (messageRequest.busy()) return;
        syncFields();
        String target = ensureJson(file);
        RemnantMsgStorageAdapter.ServerJsonPayload payload = RemnantMsgStorageAdapter.messageSavePayload(target, draftRoot);
        savingSnapshot = currentUndoSnapshot();
        messageRequest.begin(jsonPipeline.save(payload.kind(), payload.path(), payload.json()), "save", target);
        status = remnantText("saving");
    }

    /**
     * The search text is re-read before building the view, so the selection matches the filter the
     * user currently sees.
     */
    private void loadSelected() {
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        EditorJsonViewer.View<String> view = loadView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = remnantText("no_files");
            return;
        }
        closeSelectFlyout();
        closeTextStyleMenu();
        selectedFile = view.selectedSourceIndex();
        String target = files.get(selectedFile);
        beginMessageLoad(target);
        loadOpen = false;
        page = "message";
        status = remnantText("loading");
        method_25426();
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
    }

    /**
     * GUI replies are sorted and the selection is clamped, so with 3 entries an index of 5 becomes
     * 2, and with no entries the index becomes 0. When the picker is open with an empty search,
     * the draft's current GUI is reselected. Message replies are not sorted, and replies of any
     * other kind are ignored.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (GUI_KIND.equals(kind)) {
            // Checks the raw reply before it is copied; if the default is missing it is saved and
            // the list is requested again, so a second reply follows.
            ensureDefaultRemnantGuiJson(entries);
            guiFiles.clear();
            if (entries != null) guiFiles.addAll(entries);
            guiFiles.sort(String.CASE_INSENSITIVE_ORDER);
            selectedGuiFile = clamp(selectedGuiFile, 0, Math.max(0, guiFiles.size() - 1));
            if (guiFindOpen) {
                int current = indexOfGuiFile(string("gui", "default_remnant_msg_gui.json"));
                if (current >= 0 && guiFindSearch.isBlank()) selectedGuiFile = current;
                method_25426();
            }
            return;
        }
        if (!"remnant_msg".equals(kind)) return;
        ensureDefaultRemnantMsgJson(entries);
        files.clear();
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        if (entries != null) files.addAll(entries);
        selectedFile = clamp(selectedFile, 0, Math.max(0, files.size() - 1));
        if (loadOpen) method_25426();
    }

    /**
     * Runs only for the first message list reply of this screen instance, whether or not the file
     * was missing.
     */
    private void ensureDefaultRemnantMsgJson(List<String> entries) {
        if (remnantMsgDefaultChecked) return;
        remnantMsgDefaultChecked = true;
        if (hasEntry(entries, "sample_message.json")) return;
        jsonPipeline.save("remnant_msg", "sample_message.json", defaultRemnantMsgJson());
        jsonPipeline.requestList("remnant_msg");
    }

    private void ensureDefaultRemnantGuiJson(List<String> entries) {
        if (remnantGuiDefaultChecked) return;
        remnantGuiDefaultChecked = true;
        if (hasEntry(entries, "default_remnant_msg_gui.json")) return;
        jsonPipeline.save(GUI_KIND, "default_remnant_msg_gui.json", defaultRemnantGuiJson());
        jsonPipeline.requestList(GUI_KIND);
    }

    /**
     * Backslashes become slashes and case is ignored, and a match must be the whole entry or
     * follow a "/". For example, "Sub\Sample_Message.json" matches "sample_message.json", but
     * "mysample_message.json" does not.
     */
    private static boolean hasEntry(List<String> entries, String fileName) {
        String target = fileName == null ? "" : fileName.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (target.isBlank() || entries == null) return false;
        for (String entry : entries) {
            String clean = entry == null ? "" : entry.replace('\\', '/').toLowerCase(Locale.ROOT);
            if (clean.equals(target) || clean.endsWith("/" + target)) return true;
        }
        return false;
    }

    /**
     * Compares normalized relative paths without regard to case; a miss returns 0 whenever the
     * list is non-empty, so callers cannot tell a miss from a match on the first entry.
     */
    private int indexOfGuiFile(String value) {
        String target = EditorJsonViewer.normalizeRelativeJsonPath(value, "default_remnant_msg_gui.json");
        for (int i = 0; i < guiFiles.size(); i++) {
            String candidate = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(i), "default_remnant_msg_gui.json");
            if (target.equalsIgnoreCase(candidate)) return i;
        }
        return guiFiles.isEmpty() ? -1 : 0;
    }

    /**
     * Prefers the bundled resource read as UTF-8; if it is absent or reading fails, the mapper's
     * built-in default message JSON is used.
     */
    private String defaultRemnantMsgJson() {
        String resource = "dce_core_defaults/remnant_msg/messages/sample_message.json";
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (input != null) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
        return RemnantMsgJsonMapper.defaultMessageJson();
    }

    /**
     * Same lookup as defaultRemnantMsgJson, but the fallback layout is built in code.
     */
    private String defaultRemnantGuiJson() {
        String resource = "dce_core_defaults/gui/default_remnant_msg_gui.json";
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (input != null) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "remnant_msg");
        root.addProperty("layoutVersion", 1);
        root.addProperty("id", "default_remnant_msg_gui");
        root.addProperty("designPreset", "standard");
        JsonObject buttonConfig = new JsonObject();
        JsonArray vanillaButtons = new JsonArray();
        buttonConfig.add("vanillaButtons", vanillaButtons);
        root.add("buttonConfig", buttonConfig);
        JsonObject style = new JsonObject();
        style.addProperty("enabled", true);
        style.addProperty("fillColor", "#181D24");
        style.addProperty("fillOpacity", 87);
        style.addProperty("borderColor", "#8DB7FF");
        style.addProperty("outlineGlow", 20);
        root.add("defaultUiStyle", style);
        JsonObject stage = new JsonObject();
        stage.addProperty("width", 420);
        stage.addProperty("height", 190);
        stage.addProperty("runtimeScalePercent", 100);
        stage.addProperty("backgroundColor", "");
        stage.addProperty("backgroundColorNone", true);
        stage.addProperty("backgroundFrameNone", true);
        stage.addProperty("backgroundOverlayColor", "");
        stage.addProperty("backgroundOverlayColorNone", true);
        stage.addProperty("backgroundOverlayOpacity", 0);
        stage.addProperty("backgroundImageOpacity", 100);
        stage.addProperty("backgroundBlur", 0);
        JsonObject grid = new JsonObject();
        grid.addProperty("width", 4);
        grid.addProperty("height", 4);
        stage.add("grid", grid);
        root.add("stage", stage);
        // A 420x190 stage: the panel covers it fully, the dialog spans x 18 to 402, leaving an
        // 18-pixel margin on each side, and ends at y 156. The close button ends at x 402 and y
        // 180, so it lines up with the dialog's right edge and sits 10 pixels above the bottom.
        JsonArray elements = new JsonArray();
        JsonObject panel = new JsonObject();
        panel.addProperty("id", "message_panel");
        panel.addProperty("type", "panel");
        panel.addProperty("enabled", true);
        panel.addProperty("x", 0);
        panel.addProperty("y", 0);
        panel.addProperty("w", 420);
        panel.addProperty("h", 190);
        panel.addProperty("opacity", 0);
        panel.addProperty("fill", "");
        panel.addProperty("fillColor", "");
        panel.addProperty("fillOpacity", 0);
        panel.addProperty("fillNone", true);
        panel.addProperty("border", "");
        panel.addProperty("borderColor", "");
        panel.addProperty("borderNone", true);
        panel.addProperty("outlineGlow", 0);
        panel.addProperty("borderGlow", 0);
        panel.addProperty("effect", "none");
        panel.addProperty("effectOpacity", 0);
        elements.add(panel);
        JsonObject text = new JsonObject();
        text.addProperty("id", "message_text");
        text.addProperty("type", "dialog");
        text.addProperty("enabled", true);
        text.addProperty("x", 18);
        text.addProperty("y", 48);
        text.addProperty("w", 384);
        text.addProperty("h", 108);
        // "{message}" is the dialog text in the fallback layout.
        text.addProperty("text", "{message}");
        text.addProperty("fillNone", true);
        text.addProperty("borderNone", true);
        text.addProperty("dialogTextAnim", "none");
        text.addProperty("dialogCursorStyle", "none");
        elements.add(text);
        JsonObject close = new JsonObject();
        close.addProperty("id", "close_button");
        close.addProperty("type", "remnant_close_button");
        close.addProperty("enabled", true);
        close.addProperty("x", 338);
        close.addProperty("y", 160);
        close.addProperty("w", 64);
        close.addProperty("h", 20);
        // Because textTranslationKey is true, this text is stored as a translation key and not as
        // display text.
        close.addProperty("text", "dochi_rpg_maker.runtime.remnant_msg.close");
        close.addProperty("textTranslationKey", true);
        close.addProperty("fillColor", "#243D63");
        close.addProperty("fillOpacity", 100);
        close.addProperty("fillColorInherited", false);
        close.addProperty("fillOpacityInherited", false);
        close.addProperty("borderColor", "#8DB7FF");
        close.addProperty("borderNone", false);
        close.addProperty("outlineGlow", 0);
        elements.add(close);
        root.add("elements", elements);
        return GSON.toJson(root);
    }
}
