package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueActionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final List<ImportEntry> serverDialogueSetEntries = new ArrayList<>();
    private String requestedDialogueGuiPath = "";
    private final Map<String, EditBox> boxes = new HashMap<>();
    private String fileFlyoutMode;
    private String importSelectedPath;
    private String selectFlyoutSearch;
    private String savedSnapshot = "";
    private boolean serverDefaultsRequested;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private long pendingServerSaveRequestId;
    private String pendingServerSaveSnapshot = "";
    private String pendingServerSaveSetName = "";
    private boolean closeAfterPendingSave;

    private void syncAction(JsonObject action) {
        // Every old value is read before the removals below, because those removals would erase
        // them. The fallbacks chain older keys, for example shop falls back to value and then to
        // "bound".
        String oldValue = DialogueDocument.string(action, "value", "");
        String oldCommand = firstNonBlank(DialogueDocument.string(action, "command", ""), oldValue);
        String oldShop = firstNonBlank(DialogueDocument.string(action, "shop", ""), oldValue, "bound");
        String oldTeleporter = TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), oldValue));
        String oldKey = DialogueDocument.string(action, "key", "");
        String oldOp = DialogueDocument.string(action, "op", "add");
        String oldQuest = DialogueDocument.string(action, "quest", "");
        String oldTask = DialogueDocument.string(action, "task", "0");
        String oldItemOp = DialogueDocument.string(action, "itemOp", "give");
        String oldItemId = firstNonBlank(DialogueDocument.string(action, "itemId", ""), oldKey, "minecraft:stone");
        String oldCount = DialogueDocument.string(action, "count", "1");
        String oldFactionOp = DialogueDocument.string(action, "factionOp", "add");
        String oldFaction = firstNonBlank(DialogueDocument.string(action, "faction", ""), oldKey);
        String oldAmount = DialogueDocument.string(action, "amount", "0");
        String oldAdvancementOp = DialogueDocument.string(action, "advancementOp", "grant");
        String oldAdvancement = firstNonBlank(DialogueDocument.string(action, "advancement", ""), oldValue);
        String oldCriterion = DialogueDocument.string(action, "criterion", "");
        String oldAnimation = firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""),
                firstNonBlank(oldValue, "idle"));
        String oldPlayback = DialogueDocument.string(action, "playback", "once");
        String oldSpeed = DialogueDocument.string(action, "speed", "1.0");
        String oldDurationTicks = DialogueDocument.string(action, "durationTicks", "120");

        // The visible field wins, then the stored type, then "goto".
        String type = normalizeActionType(fieldOr("action.type", DialogueDocument.string(action, "type", "goto")));
        // Quest actions and non-built-in types return early with their other keys left untouched.
        if (DialogueQuestAction.editable(type)) {
            DialogueDocument.putString(action, "type", type);
            DialogueQuestAction.setQuestId(action, fieldOr("action.drmQuest", DialogueQuestAction.questId(action)));
            if (DialogueQuestAction.objectiveAction(type)) {
                DialogueQuestAction.setObjectiveId(action, fieldOr("action.drmObjective", DialogueQuestAction.objectiveId(action)));
            }
            return;
        }
        if (!DialogueActionPanel.isBuiltInEditorType(type)) {
            DialogueDocument.putString(action, "type", type);
            return;
        }
        // For built-in types every type-specific key is cleared, and only the chosen type's fields
        // are rewritten, so switching type leaves no stale keys. Any key a branch below writes
        // belongs in this list.
        action.remove("value");
        action.remove("command");
        action.remove("linkMode");
        action.remove("filePath");
        action.remove("key");
        action.remove("op");
        action.remove("storeOp");
        action.remove("moneyOp");
        action.remove("itemOp");
        action.remove("itemId");
        action.remove("count");
        action.remove("factionOp");
        action.remove("faction");
        action.remove("advancementOp");
        action.remove("advancement");
        action.remove("criterion");
        action.remove("amount");
        action.remove("quest");
        action.remove("task");
        action.remove("scriptCall");
        action.remove("jsSubPath");
        action.remove("jsFileName");
        action.remove("jsPath");
        action.remove("shop");
        action.remove("teleporter");
        action.remove("animation");
        action.remove("clip");
        action.remove("playback");
        action.remove("speed");
        action.remove("durationTicks");
        DialogueDocument.putString(action, "type", type);
        if ("goto".equals(type)) {
            // Goto actions are always stored as internal links.
            DialogueDocument.putString(action, "linkMode", "internal");
            DialogueDocument.putString(action, "value", fieldOr("action.value", oldValue));
        } else if ("command".equals(type)) {
            String command = fieldOr("action.command", oldCommand);
            DialogueDocument.putString(action, "command", command);
            // The command is mirrored into value; shop and teleporter do the same below.
            DialogueDocument.putString(action, "value", command);
        } else if ("gecko_animation".equals(type)) {
            DialogueDocument.putString(action, "animation", fieldOr("action.animation", oldAnimation));
            DialogueDocument.putString(action, "playback", fieldOr("action.playback", oldPlayback));
            putNumberOrString(action, "speed", fieldOr("action.speed", oldSpeed));
            putInt(action, "durationTicks", fieldOr("action.durationTicks", oldDurationTicks));
        } else if ("go_shop".equals(type)) {
            // A blank shop becomes "bound".
            String shop = firstNonBlank(fieldOr("action.shop", oldShop), "bound");
            DialogueDocument.putString(action, "shop", shop);
            DialogueDocument.putString(action, "value", shop);
        } else if ("go_teleporter".equals(type)) {
            String teleporter = TeleporterDocument.resolveSetPath(fieldOr("action.teleporter", oldTeleporter));
            DialogueDocument.putString(action, "teleporter", teleporter);
            DialogueDocument.putString(action, "value", teleporter);
        } else if ("item".equals(type)) {
            DialogueDocument.putString(action, "itemOp", fieldOr("action.itemOp", oldItemOp));
            DialogueDocument.putString(action, "itemId", fieldOr("action.itemId", oldItemId));
            putInt(action, "count", fieldOr("action.count", oldCount));
        } else if ("faction_score".equals(type)) {
            DialogueDocument.putString(action, "factionOp", fieldOr("action.factionOp", oldFactionOp));
            DialogueDocument.putString(action, "faction", fieldOr("action.faction", oldFaction));
            putInt(action, "amount", fieldOr("action.amount", oldAmount));
        } else if ("tag".equals(type)) {
            DialogueDocument.putString(action, "op", fieldOr("action.op", oldOp));
            DialogueDocument.putString(action, "key", fieldOr("action.key", oldKey));
        } else if ("advancement".equals(type)) {
            DialogueDocument.putString(action, "advancementOp", fieldOr("action.advancementOp", oldAdvancementOp));
            DialogueDocument.putString(action, "advancement", fieldOr("action.advancement", oldAdvancement));
            DialogueDocument.putString(action, "criterion", fieldOr("action.criterion", oldCriterion));
        } else if ("gecko_animation".equals(type)) {
            String animation = fieldOr("action.animation", oldAnimation);
            DialogueDocument.putString(action, "animation", animation);
            DialogueDocument.putString(action, "playback", fieldOr("action.playback", oldPlayback));
            putNumberOrString(action, "speed", fieldOr("action.speed", oldSpeed));
            putInt(action, "durationTicks", fieldOr("action.durationTicks", oldDurationTicks));
        } else if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            DialogueDocument.putString(action, "quest", fieldOr("action.quest", oldQuest));
            // Only ftb_task stores a task index.
            if ("ftb_task".equals(type)) {
                putInt(action, "task", fieldOr("action.task", oldTask));
            }
        }
    }

    private void save() {
        syncVisibleFields();
        // Visible field edits are copied into the draft first, so start enforcement, clamp and the
        // network save all see them.
        enforceSingleStart();
        draft.clamp();
        DochiGameEditorNetwork.saveDialogue(entityId, draft);
        onClose();
    }

    private boolean quickSave() {
        // Every path returns true, including refused saves; a refusal is reported only through the
        // status line.
        if (currentDialogueSaveProtected()) {
            showStatus(DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue.quick_save_protected", "Default dialogue set is read-only. Use Save As with a new ID."));
            return true;
        }
        // The name is captured before syncing, so a rename made during this save can be detected
        // afterwards.
        String nodeNameBeforeSave = currentName();
        syncVisibleFields();
        // A false result aborts the quick save without exporting.
        if (!applyPendingNodeRenameForSave()) {
            return true;
        }
        exportDraft(defaultSetFolder());
        if (!nodeNameBeforeSave.equals(currentName())) {
            init();
        }
        return true;
    }

    private boolean applyPendingNodeRenameForSave() {
        EditBox nodeNameBox = boxes.get("nodeName");
        // Without a node name box there is nothing to rename.
        if (nodeNameBox == null) {
            return true;
        }
        // Comparison uses the sanitized name, but renameCurrentNode receives the raw text. The
        // final check confirms the node really ended up with the sanitized name.
        String rawName = field("nodeName");
        String nextName = sanitizeName(rawName);
        String oldName = currentName();
        if (nextName.equals(oldName)) {
            return true;
        }
        if (nextName.isBlank()) {
            showStatus(DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue.node_name_empty", "Node name cannot be empty."));
            return false;
        }
        if (draft.nodes().has(nextName)) {
            showStatus(DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue.node_name_exists", "A node with that name already exists."));
            return false;
        }
        renameCurrentNode(rawName);
        return nextName.equals(currentName());
    }

    private boolean exportDraft(String folderText) {
        try {
            enforceSingleStart();
            String setName = exportSetName(folderText, currentSetName());
            if (isProtectedDialogueSet(setName)) {
                showStatus("Default dialogue set is read-only. Use Save As with a new ID.");
                return false;
            }
            ensureSet(setName);
            JsonObject payload = exportSetPayload(setName);
            String snapshot = currentSnapshot();
            // Pending state is stored before save() is called, with the id reset to 0, so a result
            // delivered during that call can still be matched.
            pendingServerSaveSnapshot = snapshot;
            pendingServerSaveSetName = setName;
            pendingServerSaveRequestId = 0;
            long requestId = jsonPipeline.save("dialogue_set", setFolderName(setName), GSON.toJson(payload));
            // A blank pending snapshot here means the result handler already consumed this request
            // while save() ran, or the snapshot was empty. In either case no request id is
            // recorded and no request message is shown.
            if (!pendingServerSaveSnapshot.isBlank()) {
                // A non-positive id means the request was not sent, so the pending state is
                // dropped.
                if (requestId <= 0) {
                    pendingServerSaveSnapshot = "";
                    pendingServerSaveSetName = "";
                    showStatus("Dialogue set save request failed: " + setName);
                    return false;
                }
                pendingServerSaveRequestId = requestId;
            }
            EditorSessionMemory.rememberJsonSourceForActive("dialogue_set", setFolderName(setName), "");
            if (!pendingServerSaveSnapshot.isBlank()) {
                showStatus("Dialogue set save requested: " + setName);
            }
            return true;
        } catch (RuntimeException e) {
            showStatus("Save failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // Only failures for dialogue_set, gui and settings are handled. The gui and settings
        // request markers are reset; a dialogue_set failure is only reported.
        if (success || !("dialogue_set".equals(kind) || "gui".equals(kind) || "settings".equals(kind))) {
            return;
        }
        if ("gui".equals(kind)) {
            requestedDialogueGuiPath = "";
        } else if ("settings".equals(kind)) {
            serverDefaultsRequested = false;
        }
        showStatus("JSON load failed: " + errorDetail(message));
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        // Settings results are reported regardless of any pending dialogue save.
        if ("settings".equals(kind)) {
            showStatus(success ? "Default dialogue GUI saved." : "Default GUI save failed: " + errorDetail(message));
            return;
        }
        // The id matches the pending one, or, when the pipeline is not server-authoritative, any
        // positive id is accepted while the pending id is still 0. That second case covers a
        // result that arrives before exportDraft has recorded the id.
        boolean requestMatches = requestId > 0 && (requestId == pendingServerSaveRequestId
                || (!jsonPipeline.serverAuthoritative() && pendingServerSaveRequestId == 0));
        if (!requestMatches || !"dialogue_set".equals(kind) || !setFolderName(pendingServerSaveSetName).equalsIgnoreCase(setFolderName(path))) {
            return;
        }
        String savedSet = pendingServerSaveSetName;
        String sentSnapshot = pendingServerSaveSnapshot;
        // Pending state is cleared before branching, so a repeated result for the same request is
        // ignored.
        pendingServerSaveRequestId = 0;
        pendingServerSaveSnapshot = "";
        pendingServerSaveSetName = "";
        if (success) {
            savedSnapshot = sentSnapshot;
            // The editor closes only if nothing was edited since the snapshot was sent; otherwise
            // the close flag is dropped and the editor stays open.
            if (closeAfterPendingSave && sentSnapshot.equals(currentSnapshot())) {
                closeAfterPendingSave = false;
                leaveEditorWithoutPrompt();
                return;
            }
            closeAfterPendingSave = false;
            showStatus("Dialogue set saved: " + savedSet);
        } else {
            closeAfterPendingSave = false;
            showStatus("Dialogue set save failed" + (message == null || message.isBlank() ? "." : ": " + message));
        }
    }

    private String exportSetName(String folderText, String fallback) {
        // Example: " sets\\Foo/bar.JSON/ " becomes "sets/Foo/bar.JSON", then "bar.JSON", then
        // "bar". The 5 is the length of ".json", matched case-insensitively. A blank result uses
        // fallback and then "default_set".
        String value = folderText == null ? "" : folderText.trim().replace('\\', '/');
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - 5);
        }
        return sanitizeSetName(firstNonBlank(value, fallback, "default_set"));
    }

    private void promptDeleteDialogueSet(String folderText) {
        // Only records the target; nothing is deleted until the prompt is confirmed.
        deleteConfirmTarget = firstNonBlank(folderText, currentSetName());
        deleteConfirmOpen = true;
    }

    private void deleteSelectedDialogueSet(String folderText) {
        String target = firstNonBlank(folderText, currentSetName());
        jsonPipeline.delete("dialogue_set", target);
        // The local list is pruned by exact path string, and a fresh list is then requested.
        serverDialogueSetEntries.removeIf(entry -> entry != null && entry.path != null && entry.path.toString().equals(target));
        importSelectedPath = "";
        jsonPipeline.requestList("dialogue_set");
        showStatus("[system] dialogue set delete requested: " + target);
    }

    private void writeDialogueSetAtomically(Path folder, JsonObject payload) throws IOException {
        Path parent = folder.getParent();
        if (parent == null) {
            throw new IOException("Dialogue set folder has no parent.");
        }
        Files.createDirectories(parent);
        // Files are written into a staging directory first and then moved into place.
        Path staging = Files.createTempDirectory(parent, "." + folder.getFileName() + ".save-");
        Set<String> expectedNodeFiles = new LinkedHashSet<>();
        try {
            JsonObject exportedNodes = DialogueDocument.object(payload, "nodes");
            for (String name : exportedNodes.keySet()) {
                JsonElement element = exportedNodes.get(name);
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                // Two node names that sanitize to the same file name collide, and the later one
                // overwrites the earlier one in staging.
                String fileName = sanitizeName(name) + ".json";
                expectedNodeFiles.add(fileName);
                Files.writeString(staging.resolve(fileName),
                        GSON.toJson(element.getAsJsonObject()), StandardCharsets.UTF_8);
            }
            Files.writeString(staging.resolve("dialogue_set.json"),
                    GSON.toJson(payload), StandardCharsets.UTF_8);
            // A new folder is created by moving the whole staging directory into place. Afterwards
            // the finally block finds no staging tree and does nothing.
            if (!Files.exists(folder)) {
                moveReplacing(staging, folder);
                return;
            }
            Files.createDirectories(folder);
            // For an existing folder each file is replaced on its own, node files first and
            // dialogue_set.json last. Node files not written by this export are then removed.
            for (String fileName : expectedNodeFiles) {
                moveReplacing(staging.resolve(fileName), folder.resolve(fileName));
            }
            moveReplacing(staging.resolve("dialogue_set.json"), folder.resolve("dialogue_set.json"));
            clearExportedNodeJsons(folder, expectedNodeFiles);
        } finally {
            deleteTemporaryTree(staging);
        }
    }

    private void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move where an atomic move is unsupported.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void deleteTemporaryTree(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order deletes children before their parent directories.
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private void clearExportedNodeJsons(Path folder, Set<String> expectedNodeFiles) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            List<Path> stale = stream
                    .filter(candidate -> Files.isRegularFile(candidate)
                            && isDialogueNodeJson(candidate)
                            && (expectedNodeFiles == null
                                    || !expectedNodeFiles.contains(candidate.getFileName().toString())))
                    .toList();
            for (Path path : stale) {
                Files.deleteIfExists(path);
            }
        }
    }

    private Path resolveSetFolder(String raw, String setName) {
        Path base = gameDirectory().toAbsolutePath().normalize();
        Path dialogueRoot = DochiEditorPaths.dialogueSets(base).toAbsolutePath().normalize();
        String value = raw == null ? "" : raw.trim();
        // A blank value uses the set's own folder. A single relative segment without .json goes
        // under the dialogue root, for example "my_set" becomes
        // dialogueRoot/setFolderName("my_set"). Other relative paths resolve against the game
        // directory.
        Path path = value.isBlank() ? safeDialogueSetFolder(setName) : Path.of(value);
        if (!path.isAbsolute()) {
            path = path.getNameCount() == 1 && !value.toLowerCase(Locale.ROOT).endsWith(".json")
                    ? dialogueRoot.resolve(setFolderName(value))
                    : base.resolve(path);
        }
        // A path to a .json file is reduced to its containing folder.
        if (path.getFileName() != null && path.getFileName().toString().endsWith(".json")) {
            path = path.getParent() == null ? base.resolve(setFolderName(setName)) : path.getParent();
        }
        path = path.toAbsolutePath().normalize();
        // The path is normalized first, so ".." segments cannot escape the root. The root itself
        // is rejected as well, so a set always has its own subfolder.
        if (!path.startsWith(dialogueRoot) || path.equals(dialogueRoot)) {
            throw new IllegalArgumentException("Dialogue set path is outside the dialogue_sets folder.");
        }
        return path;
    }

    private Path safeDialogueSetFolder(String setName) {
        Path root = DochiEditorPaths.dialogueSets(gameDirectory()).toAbsolutePath().normalize();
        Path folder = root.resolve(setFolderName(setName)).toAbsolutePath().normalize();
        // This rejects set names whose folder would land outside the root or on the root itself.
        if (!folder.startsWith(root) || folder.equals(root)) {
            throw new IllegalArgumentException("Invalid dialogue set folder name.");
        }
        return folder;
    }

    /**
     * Accepts a file directly, or a folder's dialogue_set.json. A folder holding only node files
     * returns the folder itself; anything else returns null.
     */
    private Path resolveSetImportFile(Path folder) throws IOException {
        if (Files.isRegularFile(folder)) {
            return folder;
        }
        if (!Files.isDirectory(folder)) {
            return null;
        }
        Path primary = folder.resolve("dialogue_set.json");
        if (Files.exists(primary)) {
            return primary;
        }
        return dialogueNodeFileCount(folder) > 0 ? folder : null;
    }

    private List<ImportEntry> importEntries() {
        List<ImportEntry> entries = new ArrayList<>();
        // When the list is empty, the cached list is tried first; a server list request is sent
        // only if it is still empty. Callers get a new list.
        if (serverDialogueSetEntries.isEmpty()) {
            List<String> cachedEntries = ClientServerJsonListCache.get("dialogue_set");
            if (cachedEntries != null) {
                replaceServerDialogueSetEntries(cachedEntries);
            }
            if (serverDialogueSetEntries.isEmpty()) {
                jsonPipeline.requestList("dialogue_set");
            }
        }
        entries.addAll(serverDialogueSetEntries);
        return entries;
    }

    private boolean isFileFlyoutListMode() {
        return "import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode) || "export".equals(fileFlyoutMode);
    }

    private List<ImportEntry> fileFlyoutEntries() {
        if ("import".equals(fileFlyoutMode)) {
            return filteredImportEntries(importEntries(), firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), ""));
        }
        if ("guiSearch".equals(fileFlyoutMode)) {
            return filteredImportEntries(guiSearchEntries(), firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), ""));
        }
        if ("export".equals(fileFlyoutMode)) {
            return exportDirectoryEntries(exportSelectedFolder());
        }
        return List.of();
    }

    private List<ImportEntry> filteredImportEntries(List<ImportEntry> entries, String rawSearch) {
        String search = rawSearch == null ? "" : rawSearch.trim().toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            // A blank search returns the given list itself, not a copy. With a search, null
            // entries never match and are dropped.
            return entries == null ? List.of() : entries;
        }
        List<ImportEntry> out = new ArrayList<>();
        for (ImportEntry entry : entries == null ? List.<ImportEntry>of() : entries) {
            String name = entry == null || entry.name == null ? "" : entry.name.toLowerCase(Locale.ROOT);
            // Paths are matched with forward slashes and lower case, so the search works the same
            // on any separator style.
            String path = entry == null || entry.path == null ? "" : entry.path.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            if (name.contains(search) || path.contains(search)) {
                out.add(entry);
            }
        }
        return out;
    }

    private Path exportBrowseRoot() {
        return DochiEditorPaths.dialogueSets(gameDirectory());
    }

    private Path exportSelectedFolder() {
        Path root = exportBrowseRoot();
        Path selected;
        if (importSelectedPath == null || importSelectedPath.isBlank()) {
            selected = root;
        } else {
            String value = importSelectedPath.trim();
            String normalized = value.replace('\\', '/');
            Path raw = Path.of(value);
            // A path starting with the displayed dialogue_sets prefix is taken relative to the
            // game directory. Other relative paths are taken relative to the browse root.
            if (!raw.isAbsolute() && normalized.startsWith(DochiEditorPaths.display("dialogue_sets") + "/")) {
                selected = gameDirectory().resolve(raw);
            } else if (!raw.isAbsolute()) {
                selected = root.resolve(raw);
            } else {
                selected = raw;
            }
            if (selected.getFileName() != null && selected.getFileName().toString().endsWith(".json")) {
                selected = selected.getParent() == null ? root.resolve(setFolderName(currentSetName())) : selected.getParent();
            }
        }
        selected = selected.normalize();
        // Any selection outside the browse root falls back to the root.
        if (!selected.startsWith(root)) {
            selected = root;
        }
        return selected;
    }
    @Environment(EnvType.CLIENT)
    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }
}
