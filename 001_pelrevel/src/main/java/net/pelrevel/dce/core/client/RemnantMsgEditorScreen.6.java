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
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.remnant.RemnantMsgJsonMapper;
import net.pelrevel.dce.core.remnant.RemnantMsgStorageAdapter;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

/** Dedicated editor for RemnantMsg JSON files. */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final EditorJsonPipeline jsonPipeline;
    private final List<String> files = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private EditBox saveAsBox;
    private boolean awaitingInitialMessage;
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
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    /**
     * Message saves and loads are tracked apart from GUI validation loads, so one doesn't mark the
     * other busy.
     */
    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    private boolean pendingGuiPreview;
    private String savedSnapshot = "";
    private String savingSnapshot = "";
    private String saveAsDraft;
    private String saveAsError = "";

    private String currentUndoSnapshot() {
        // With no draft, the snapshot falls back to defaults named after the file without its
        // extension.
        return GSON.toJson(draftRoot == null ? RemnantMsgDefinition.defaults(stripJson(loadedFile)) : draftRoot);
    }

    private void undoEditorChange() {
        // Fields are synced first so unsaved text in the boxes is part of the snapshot handed to
        // the history.
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentUndoSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        // A null or blank snapshot is a no-op, so there is nothing to restore.
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) return;
            // Stays true only for the normalize and init calls below; the finally block clears it
            // even when parsing or init throws.
            restoringUndoSnapshot = true;
            // The parsed snapshot is normalized against the current file name, so undo never
            // switches which file a later save targets.
            draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(parsed.getAsJsonObject(), loadedFile);
            loadOpen = false;
            saveAsOpen = false;
            closeSelectFlyout();
            closeTextStyleMenu();
            draggingMessageTextSelection = false;
            init();
        } catch (RuntimeException e) {
            return;
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private void syncMessageBoxText() {
        if (messageBox == null) return;
        // The old message is read before the new one is stored, because style ranges are shifted
        // by comparing the two texts.
        String before = string("message", "");
        String after = getMultilineValue(messageBox);
        adjustMessageStylesForEdit(draftRoot, before, after);
        putString("message", after);
    }

    private void writeConditionFields(JsonObject condition) {
        if (condition == null) return;
        // Only fields with a box on the current page are written; other keys keep their stored
        // values.
        if (boxes.containsKey("condition.key")) put(condition, "key", rawFieldOr("condition.key", string(condition, "key", "")));
        if (boxes.containsKey("condition.value")) {
            String value = rawFieldOr("condition.value", string(condition, "value", ""));
            put(condition, "value", value);
            // "value" is mirrored into "amount" so both names carry the same text.
            put(condition, "amount", value);
        }
        if (boxes.containsKey("condition.faction")) {
            String faction = rawFieldOr("condition.faction", string(condition, "faction", ""));
            // Several boxes write "key"; when more than one exists, advancement wins over faction,
            // and faction wins over the key box.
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

    private void writeActionFields(JsonObject action) {
        if (action == null) return;
        String type = actionType(action);
        if (boxes.containsKey("action.value")) {
            // The box falls back to "command" before "value", so a command action shows its
            // command text.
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
        // Guarantees a command action has a "command" key even when no value box was shown on this
        // page.
        if ("command".equals(type) && !action.has("command")) {
            String value = string(action, "value", "");
            put(action, "command", value);
        }
    }

    private void createNew() {
        // Replacing the draft while a save or load is in flight is refused.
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
        init();
    }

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
        // The status reflects the last received list; the requested list arrives later through
        // receiveServerJsonList.
        status = files.isEmpty() ? remnantText("no_files") : remnantText("choose_file");
        init();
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
        // Preselects the GUI currently set on the draft; indexOfGuiFile gives 0 when it isn't
        // listed and -1 when the list is empty.
        selectedGuiFile = indexOfGuiFile(string("gui", "default_remnant_msg_gui.json"));
        loadOpen = false;
        saveAsOpen = false;
        jsonPipeline.requestList("gui");
        status = guiFiles.isEmpty()
                ? translated("screen.dochi_rpg_maker.remnant.picker.empty", "No matching entries")
                : translated("screen.dochi_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder.");
        init();
    }

    private void closeGuiFind() {
        // Drops any pending GUI validation so a late reply doesn't apply after the picker closes.
        guiRequest.clear();
        // The search text is read from its box before init rebuilds the widgets, so it survives
        // the rebuild.
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        guiFindOpen = false;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        init();
    }

    private void openSaveAs() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        // The draft name is seeded from the loaded file only the first time; later openings keep
        // what was typed.
        saveAsDraft = saveAsDraft == null ? stripJson(loadedFile) : saveAsDraft;
        saveAsError = "";
        saveAsOpen = true;
        loadOpen = false;
        init();
    }

    private void applySelectedGuiJson() {
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        EditorJsonViewer.View<String> view = guiFindView();
        // The selected index refers to the full guiFiles list, not the filtered view; a negative
        // value means nothing is selectable.
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = translated("screen.dochi_rpg_maker.remnant.picker.empty", "No matching entries");
            return;
        }
        selectedGuiFile = view.selectedSourceIndex();
        String selectedPath = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(selectedGuiFile), "default_remnant_msg_gui.json");
        requestedGuiPath = selectedPath;
        status = translated("screen.dochi_rpg_maker.remnant.picker.gui.validating", "Validating Remnant Message GUI: ") + selectedPath;
        // This only starts the load; requestedGuiPath records which path the reply is expected
        // for.
        guiRequest.begin(jsonPipeline.requestLoad("gui", selectedPath), "load", selectedPath);
    }

    private void resetDraft() {
        if (messageRequest.busy()) return;
        closeSelectFlyout();
        closeTextStyleMenu();
        // loadedFile is kept, so the next save after a reset overwrites the same file.
        draftRoot = RemnantMsgDefinition.defaults(stripJson(loadedFile));
        page = "message";
        status = remnantText("reset");
        init();
    }

    private void save() {
        syncFields();
        saveTo(loadedFile);
    }

    private void saveAs() {
        syncFields();
        // When the dialog box isn't built, the raw "saveAs" field value is used instead.
        String name = saveAsBox == null ? rawFieldOr("saveAs", "") : getBoxValue(saveAsBox);
        if (name.isBlank()) {
            status = remnantText("name_required");
            saveAsError = status;
            return;
        }
        saveTo(ensureJson(name));
        init();
    }

    /**
     * Snapshot is taken when the request starts, so edits made while the save is in flight are not
     * part of what this save covers. While a message request is busy the call is dropped, not
     * queued.
     */
    private void saveTo(String file) {
        if (messageRequest.busy()) return;
        syncFields();
        String target = ensureJson(file);
        RemnantMsgStorageAdapter.ServerJsonPayload payload = RemnantMsgStorageAdapter.messageSavePayload(target, draftRoot);
        savingSnapshot = currentUndoSnapshot();
        messageRequest.begin(
                jsonPipeline.save(payload.kind(), payload.path(), payload.json()),
                "save",
                target);
        status = remnantText("saving");
    }

    private void loadSelected() {
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        EditorJsonViewer.View<String> view = loadView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = remnantText("no_files");
            return;
        }
        closeSelectFlyout();
        closeTextStyleMenu();
        // The view's source index points into files, so it can be used directly with files.get.
        selectedFile = view.selectedSourceIndex();
        String target = files.get(selectedFile);
        beginMessageLoad(target);
        loadOpen = false;
        page = "message";
        status = remnantText("loading");
        init();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if ("gui".equals(kind)) {
            // Runs before the list is copied; on the first GUI list it may save the default file
            // and request a fresh list.
            ensureDefaultRemnantGuiJson(entries);
            guiFiles.clear();
            if (entries != null) guiFiles.addAll(entries);
            // GUI entries are sorted case-insensitively; message entries below keep the server's
            // order.
            guiFiles.sort(String.CASE_INSENSITIVE_ORDER);
            // max(0, ...) keeps the bounds valid on an empty list, giving index 0.
            selectedGuiFile = clamp(selectedGuiFile, 0, Math.max(0, guiFiles.size() - 1));
            if (guiFindOpen) {
                int current = indexOfGuiFile(string("gui", "default_remnant_msg_gui.json"));
                // The current GUI is preselected only while no search filter is typed.
                if (current >= 0 && guiFindSearch.isBlank()) selectedGuiFile = current;
                init();
            }
            return;
        }
        if (!"remnant_msg".equals(kind)) return;
        ensureDefaultRemnantMsgJson(entries);
        files.clear();
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        if (entries != null) files.addAll(entries);
        selectedFile = clamp(selectedFile, 0, Math.max(0, files.size() - 1));
        if (loadOpen) init();
    }

    private void ensureDefaultRemnantMsgJson(List<String> entries) {
        if (remnantMsgDefaultChecked) return;
        // The flag is set before the check, so a failed default save is not retried on every list
        // reply.
        remnantMsgDefaultChecked = true;
        if (hasEntry(entries, "sample_message.json")) return;
        jsonPipeline.save("remnant_msg", "sample_message.json", defaultRemnantMsgJson());
        jsonPipeline.requestList("remnant_msg");
    }

    private void ensureDefaultRemnantGuiJson(List<String> entries) {
        if (remnantGuiDefaultChecked) return;
        remnantGuiDefaultChecked = true;
        if (hasEntry(entries, "default_remnant_msg_gui.json")) return;
        jsonPipeline.save("gui", "default_remnant_msg_gui.json", defaultRemnantGuiJson());
        jsonPipeline.requestList("gui");
    }

    private static boolean hasEntry(List<String> entries, String fileName) {
        // Matching ignores case and slash direction. For example, "Messages\Sample_Message.json"
        // matches "sample_message.json".
        String target = fileName == null ? "" : fileName.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (target.isBlank() || entries == null) return false;
        for (String entry : entries) {
            String clean = entry == null ? "" : entry.replace('\\', '/').toLowerCase(Locale.ROOT);
            // The "/" prefix stops a name like "my_sample_message.json" from counting as
            // "sample_message.json".
            if (clean.equals(target) || clean.endsWith("/" + target)) return true;
        }
        return false;
    }

    private int indexOfGuiFile(String value) {
        String target = EditorJsonViewer.normalizeRelativeJsonPath(value, "default_remnant_msg_gui.json");
        for (int i = 0; i < guiFiles.size(); i++) {
            String candidate = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(i), "default_remnant_msg_gui.json");
            if (target.equalsIgnoreCase(candidate)) return i;
        }
        return guiFiles.isEmpty() ? -1 : 0;
    }

    private String defaultRemnantMsgJson() {
        String resource = "dce_core_defaults/remnant_msg/messages/sample_message.json";
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            // The bundled resource is preferred; a missing resource or a read error falls back to
            // the built-in JSON.
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        return RemnantMsgJsonMapper.defaultMessageJson();
    }

    private String defaultRemnantGuiJson() {
        String resource = "dce_core_defaults/gui/default_remnant_msg_gui.json";
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        // Built-in fallback layout for a 420x190 stage; element geometry below is derived from
        // those numbers.
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "remnant_msg");
        root.addProperty("layoutVersion", 1);
        root.addProperty("id", "default_remnant_msg_gui");
        root.addProperty("designPreset", "standard");
        JsonObject buttonConfig = new JsonObject();
        JsonArray vanillaButtons = new JsonArray();
        // The default has no vanilla button overrides.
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
        int messagePadding = 18;
        text.addProperty("id", "message_text");
        text.addProperty("type", "dialog");
        text.addProperty("enabled", true);
        text.addProperty("x", messagePadding);
        text.addProperty("y", 48);
        // Padding applies on both sides: 420 - 18*2 = 384 wide, spanning x 18 to 402, and y 48 to
        // 156.
        text.addProperty("w", 420 - messagePadding * 2);
        text.addProperty("h", 108);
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
        // Right-aligned with the text area: 420 - 18 - 64 = 338, so the button's right edge is
        // also at 402.
        close.addProperty("x", 420 - messagePadding - 64);
        // 190 - 24 - 6 = 160; with a height of 20 the button ends at y 180, below the text area's
        // bottom at 156.
        close.addProperty("y", 190 - 24 - 6);
        close.addProperty("w", 64);
        close.addProperty("h", 20);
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

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
    }
}
