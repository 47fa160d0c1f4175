package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;

/**
 * Client-only editor for dialogue sets. It builds set payloads from local folders and files, and
 * takes server lists and data replies through ServerJsonClientReceiver.
 */
@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final List<ImportEntry> serverDialogueSetEntries = new ArrayList<>();
    private final List<ImportEntry> serverGuiEntries = new ArrayList<>();
    private String requestedDialogueGuiPath = "";
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private String[] serverShopIds = new String[0];
    private String[] serverTeleporterIds = new String[0];
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean serverDefaultsRequested;

    @Environment(EnvType.CLIENT)
    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    private List<ImportEntry> exportDirectoryEntries(Path selected) {
        List<ImportEntry> entries = new ArrayList<>();
        // A null selection means the current export folder. Returns an empty list if the folder is
        // missing or cannot be listed. Subfolders sort case-insensitively with the ROOT locale.
        Path folder = selected == null ? exportSelectedFolder() : selected.normalize();
        if (!Files.isDirectory(folder)) {
            return entries;
        }
        try (Stream<Path> paths = Files.list(folder)) {
            paths.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> entries.add(new ImportEntry(path.getFileName().toString(), path.normalize())));
        } catch (IOException ignored) {
        }
        return entries;
    }

    private String displayPath(Path path) {
        if (path == null) {
            return "";
        }
        Path root = exportBrowseRoot();
        try {
            String relative = root.relativize(path.normalize()).toString().replace('\\', '/');
            // A path equal to the root relativizes to "" and shows the root display name. Paths
            // that cannot be relativized, such as ones on another root, show in full.
            return relative.isBlank() ? DochiEditorPaths.display("dialogue_sets") : relative;
        } catch (IllegalArgumentException ignored) {
            return path.toString();
        }
    }

    private String sanitizeFolderSegment(String raw) {
        String value = raw == null ? "" : raw.trim();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Any other character becomes '_', so "a:b/c" gives "a_b_c". The result may be empty
            // for blank input.
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == ' ' || ch == '.') {
                builder.append(ch);
            } else {
                builder.append('_');
            }
        }
        value = builder.toString();
        // Repeat until no ".." remains, because one replace pass turns "a...b" only into "a..b". A
        // second pass gives "a.b".
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replace("/", "_").replace("\\", "_").trim();
        return value;
    }

    private boolean importableSetFolder(Path folder) {
        // A folder is importable with a set manifest or at least one node file that parses.
        return Files.isRegularFile(folder.resolve("dialogue_set.json")) || dialogueNodeFileCount(folder) > 0;
    }

    private JsonObject readSetImportPayload(Path target) throws IOException {
        if (Files.isDirectory(target)) {
            Path setFile = target.resolve("dialogue_set.json");
            if (Files.isRegularFile(setFile)) {
                return setPayloadWithNodeFileOverrides(target,
                        JsonParser.parseString(Files.readString(setFile, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            if (dialogueNodeFileCount(target) > 0) {
                return nodeFolderImportPayload(target);
            }
            return nodeFolderImportPayload(target);
        }

        // A file that is itself a set payload is returned as is. A node file inside a set folder
        // imports the whole containing set. Only a lone node becomes a one-node set.
        JsonObject parsed = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        if (isDialogueSetPayload(parsed)) {
            return parsed;
        }
        Path parent = target.getParent();
        if (parent != null && Files.isRegularFile(parent.resolve("dialogue_set.json"))) {
            // This recursion ends after one step because the parent is a directory and takes the
            // directory branch.
            return readSetImportPayload(parent);
        }
        if (parent != null && dialogueNodeFileCount(parent) > 0) {
            return nodeFolderImportPayload(parent);
        }
        return singleNodeImportPayload(target, parsed);
    }

    // Node files in the folder take precedence over the nodes listed in the set manifest.
    private JsonObject setPayloadWithNodeFileOverrides(Path folder, JsonObject payload) throws IOException {
        // Deep copy so the caller's payload is never modified by the merge.
        JsonObject root = payload == null ? new JsonObject() : payload.deepCopy();
        if (dialogueNodeFileCount(folder) <= 0) {
            return root;
        }
        JsonObject nodePayload = nodeFolderImportPayload(folder);
        JsonObject manifestNodes = DialogueDocument.object(root, "nodes");
        JsonObject fileNodes = DialogueDocument.object(nodePayload, "nodes");
        JsonObject mergedNodes = new JsonObject();
        for (String nodeName : manifestNodes.keySet()) {
            JsonElement manifestNode = manifestNodes.get(nodeName);
            // A node name found both in the manifest and as a file takes the file's version.
            // Manifest order is kept, and nodes that exist only as files are appended after it in
            // file sort order. Entries that are not JSON objects are dropped.
            JsonElement chosen = fileNodes.has(nodeName) ? fileNodes.get(nodeName) : manifestNode;
            if (chosen != null && chosen.isJsonObject()) {
                mergedNodes.add(nodeName, chosen.getAsJsonObject().deepCopy());
            }
        }
        for (String nodeName : fileNodes.keySet()) {
            if (!mergedNodes.has(nodeName)) {
                JsonElement node = fileNodes.get(nodeName);
                if (node != null && node.isJsonObject()) {
                    mergedNodes.add(nodeName, node.getAsJsonObject().deepCopy());
                }
            }
        }
        root.add("nodes", mergedNodes);
        String current = DialogueDocument.string(root, "current", "");
        // The manifest's current node is kept only if it still names a merged node. Otherwise the
        // folder's own start choice is used, and failing that the first start node of the merged
        // set.
        if (current.isBlank() || !mergedNodes.has(current)) {
            String importedCurrent = DialogueDocument.string(nodePayload, "current", "");
            root.addProperty("current", mergedNodes.has(importedCurrent) ? importedCurrent : firstStartNodeName(mergedNodes));
        }
        if (DialogueDocument.string(root, "setName", "").isBlank()) {
            root.addProperty("setName", DialogueDocument.string(nodePayload, "setName", ""));
        }
        return root;
    }

    private boolean isDialogueSetPayload(JsonObject object) {
        // && binds tighter than ||. A payload counts as a set if it carries the set format tag or
        // has a non-empty "nodes" object.
        return object != null && ("dochi_rpg_maker.dialogue_set".equals(DialogueDocument.string(object, "format", ""))
                || hasObject(object, "nodes") && object.getAsJsonObject("nodes").size() > 0);
    }

    private boolean hasObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject();
    }

    private JsonObject nodeFolderImportPayload(Path folder) throws IOException {
        JsonObject fallback = DialogueDocument.defaults().root();
        JsonObject payload = new JsonObject();
        // The set name is the sanitized folder name. A path with no file name falls back to the
        // current set name.
        String setName = folder.getFileName() == null ? currentSetName() : sanitizeSetName(folder.getFileName().toString());
        payload.addProperty("format", "dochi_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", true);
        payload.add("globals", DialogueDocument.object(fallback, "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility").deepCopy());

        JsonObject nodes = new JsonObject();
        JsonObject gui = null;
        // Every .json except dialogue_set.json is parsed here. A malformed file throws out of the
        // import, unlike the lenient count in dialogueNodeFileCount. Set payloads and non-node
        // wrappers are skipped.
        try (Stream<Path> paths = Files.list(folder)) {
            List<Path> files = paths
                    .filter(path -> Files.isRegularFile(path) && isDialogueNodeJson(path))
                    .sorted(this::compareDialogueNodeJson)
                    .toList();
            for (Path file : files) {
                JsonObject wrapper = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                if (isDialogueSetPayload(wrapper)) {
                    continue;
                }
                JsonObject node = nodeFromImportWrapper(wrapper);
                if (node == null) {
                    continue;
                }
                normalizeImportedNode(node);
                // Every imported node's meta.setName is overwritten so it matches the set being
                // built.
                DialogueDocument.object(node, "meta").addProperty("setName", setName);
                // The node name comes from the wrapper's nodeName or else the file stem. A later
                // file with the same name replaces the earlier one.
                String nodeName = firstNonBlank(DialogueDocument.string(wrapper, "nodeName", ""), stripJson(file.getFileName().toString()));
                nodes.add(nodeName, node);
                JsonElement guiElement = wrapper.get("gui");
                // The set GUI comes from the first file, in sort order, that has one.
                if (gui == null && guiElement != null && guiElement.isJsonObject()) {
                    gui = guiElement.getAsJsonObject().deepCopy();
                }
            }
        }
        if (nodes.size() == 0) {
            throw new IllegalArgumentException("set has no node json files");
        }
        payload.add("dialogueDefaultGui", gui == null
                ? DialogueDocument.object(fallback, "dialogueDefaultGui").deepCopy()
                : gui);
        payload.add("nodes", nodes);
        payload.addProperty("current", firstStartNodeName(nodes));
        return payload;
    }

    private JsonObject singleNodeImportPayload(Path file, JsonObject wrapper) {
        JsonObject fallback = DialogueDocument.defaults().root();
        JsonObject payload = new JsonObject();
        String setName = file.getParent() == null || file.getParent().getFileName() == null
                ? currentSetName()
                : sanitizeSetName(file.getParent().getFileName().toString());
        JsonObject node = nodeFromImportWrapper(wrapper);
        if (node == null) {
            throw new IllegalArgumentException("json is not a dialogue node or dialogue set");
        }
        normalizeImportedNode(node);
        DialogueDocument.object(node, "meta").addProperty("setName", setName);
        String nodeName = firstNonBlank(DialogueDocument.string(wrapper, "nodeName", ""), stripJson(file.getFileName().toString()));
        JsonObject nodes = new JsonObject();
        nodes.add(nodeName, node);
        payload.addProperty("format", "dochi_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", true);
        payload.add("globals", DialogueDocument.object(fallback, "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility").deepCopy());
        JsonElement guiElement = wrapper.get("gui");
        payload.add("dialogueDefaultGui", guiElement != null && guiElement.isJsonObject()
                ? guiElement.getAsJsonObject().deepCopy()
                : DialogueDocument.object(fallback, "dialogueDefaultGui").deepCopy());
        payload.add("nodes", nodes);
        // The single node becomes current whatever its type.
        payload.addProperty("current", nodeName);
        return payload;
    }

    private JsonObject nodeFromImportWrapper(JsonObject wrapper) {
        if (wrapper == null) {
            return null;
        }
        JsonElement nodeElement = wrapper.get("node");
        if (nodeElement != null && nodeElement.isJsonObject()) {
            return nodeElement.getAsJsonObject().deepCopy();
        }
        String type = DialogueDocument.string(wrapper, "type", "");
        // A "node" key wins over this check. A bare wrapper must itself be of type start or
        // general.
        if (!"start".equals(type) && !"general".equals(type)) {
            return null;
        }
        return wrapper.deepCopy();
    }

    private void normalizeImportedNode(JsonObject node) {
        normalizeConditionArray(DialogueDocument.array(node, "conditions"));
        for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
            if (routeElement != null && routeElement.isJsonObject()) {
                normalizeImportedRoute(routeElement.getAsJsonObject());
            }
        }
        for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
            if (!choiceElement.isJsonObject()) {
                continue;
            }
            JsonObject choice = choiceElement.getAsJsonObject();
            normalizeConditionArray(DialogueDocument.array(choice, "conditions"));
            for (JsonElement actionElement : DialogueDocument.array(choice, "actions")) {
                if (actionElement.isJsonObject()) {
                    normalizeImportedAction(actionElement.getAsJsonObject());
                }
            }
        }
    }

    // Promotes the first flow action of a plain "goto" route to the route's own action type.
    private void normalizeImportedRoute(JsonObject route) {
        normalizeConditionArray(DialogueDocument.array(route, "conditions"));
        JsonArray actions = DialogueDocument.array(route, "actions");
        for (JsonElement actionElement : actions) {
            if (actionElement != null && actionElement.isJsonObject()) {
                normalizeImportedAction(actionElement.getAsJsonObject());
            }
        }

        String actionType = DialogueDocument.string(route, "actionType", "");
        // Only routes with no action type or a plain "goto" are promoted. The first goto, close,
        // go_bank, go_shop or go_teleporter action in list order decides, and other action types
        // are passed over.
        if (!actionType.isBlank() && !"goto".equals(actionType)) {
            return;
        }
        for (JsonElement actionElement : actions) {
            if (actionElement == null || !actionElement.isJsonObject()) {
                continue;
            }
            JsonObject action = actionElement.getAsJsonObject();
            String flowType = DialogueDocument.string(action, "type", "");
            // An explicit goto or close comes first, so the route stays as it is.
            if ("goto".equals(flowType) || "close".equals(flowType)) {
                return;
            }
            if ("go_bank".equals(flowType)) {
                DialogueDocument.putString(route, "actionType", "go_bank");
                // A bank route carries no target, so any leftover goto target or value is removed.
                route.remove("goto");
                route.remove("value");
                return;
            }
            if ("go_shop".equals(flowType) || "go_teleporter".equals(flowType)) {
                String targetKey = "go_shop".equals(flowType) ? "shop" : "teleporter";
                // Target lookup order: the action's "shop" or "teleporter" key, the action's
                // value, the route's same key, then the route's value. If all are blank it falls
                // back to "default_teleporter_set.json" for teleporters or "bound" for shops.
                String target = firstNonBlank(
                        firstNonBlank(DialogueDocument.string(action, targetKey, ""), DialogueDocument.string(action, "value", ""), DialogueDocument.string(route, targetKey, "")),
                        firstNonBlank(DialogueDocument.string(route, "value", ""), "go_teleporter".equals(flowType) ? "default_teleporter_set.json" : "bound")
                );
                if ("go_teleporter".equals(flowType)) {
                    target = TeleporterDocument.resolveSetPath(target);
                }
                DialogueDocument.putString(route, "actionType", flowType);
                DialogueDocument.putString(route, targetKey, target);
                // The target is written under both the specific key and "value" so both readers
                // see the same string.
                DialogueDocument.putString(route, "value", target);
                return;
            }
        }
    }

    private void normalizeConditionArray(JsonArray conditions) {
        for (JsonElement element : conditions) {
            if (element != null && element.isJsonObject()) {
                normalizeConditionForUi(element.getAsJsonObject());
            }
        }
    }

    private void normalizeImportedAction(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "");
        if (("ftb_task".equals(type) || "ftb_complete".equals(type))
                && DialogueDocument.string(action, "quest", "").isBlank()
                && !DialogueDocument.string(action, "key", "").isBlank()) {
            // Copies key into quest only when quest is blank and key is not. An existing quest is
            // never overwritten.
            action.addProperty("quest", DialogueDocument.string(action, "key", ""));
        }
    }

    private int dialogueNodeFileCount(Path folder) {
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> paths = Files.list(folder)) {
            // Counts only files that parse as a node wrapper and not as a set. Unreadable or
            // malformed files count as zero rather than failing.
            return (int) paths
                    .filter(path -> Files.isRegularFile(path) && isDialogueNodeJson(path) && looksLikeDialogueNodeJson(path))
                    .count();
        } catch (IOException ignored) {
            return 0;
        }
    }

    private boolean looksLikeDialogueNodeJson(Path path) {
        try {
            JsonObject wrapper = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            return !isDialogueSetPayload(wrapper) && nodeFromImportWrapper(wrapper) != null;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private boolean isDialogueNodeJson(Path path) {
        String name = path == null || path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".json") && !"dialogue_set.json".equals(name);
    }

    // Numeric file names sort first by value, the rest alphabetically.
    private int compareDialogueNodeJson(Path left, Path right) {
        String a = stripJson(left.getFileName().toString());
        String b = stripJson(right.getFileName().toString());
        int ai = parseSortInt(a);
        int bi = parseSortInt(b);
        if (ai != bi) {
            return Integer.compare(ai, bi);
        }
        return a.compareToIgnoreCase(b);
    }

    private int parseSortInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    private String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        // Removes a trailing ".json" in any letter case: "Intro.JSON" gives "Intro".
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * Callers always pass at least one node. An empty object would throw NoSuchElementException.
     * With no start node, the first key in insertion order is used.
     */
    private String firstStartNodeName(JsonObject nodes) {
        for (String name : nodes.keySet()) {
            JsonElement element = nodes.get(name);
            if (element != null && element.isJsonObject() && "start".equals(DialogueDocument.string(element.getAsJsonObject(), "type", ""))) {
                return name;
            }
        }
        return nodes.keySet().iterator().next();
    }

    private List<ImportEntry> guiSearchEntries() {
        List<ImportEntry> entries = new ArrayList<>();
        // The first call requests the list and returns an empty result. The cache fills when
        // receiveServerJsonList("gui") arrives.
        if (serverGuiEntries.isEmpty()) {
            jsonPipeline.requestList("gui");
        }
        entries.addAll(serverGuiEntries);
        return entries;
    }

    private void applyGuiSearch(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return;
        }
        String relative = EditorJsonViewer.normalizeRelativeJsonPath(rawPath, "default_dialogue_gui.json");
        requestedDialogueGuiPath = relative;
        // The GUI is applied only after receiveServerJsonData confirms the reply is a dialogue GUI
        // for this same path.
        jsonPipeline.requestLoad("gui", relative);
        showStatus("[system] validating dialogue GUI: " + relative);
    }

    private void applyDialogueGuiPath(String relative) {
        // "dialogue/npc/a.json" gives subPath "dialogue/npc" and fileName "a.json". With no slash,
        // subPath is "".
        int slash = relative.lastIndexOf('/');
        String subPath = slash < 0 ? "" : relative.substring(0, slash);
        String fileName = slash < 0 ? relative : relative.substring(slash + 1);
        JsonObject gui = DialogueDocument.object(draft.root(), "dialogueDefaultGui");
        DialogueDocument.putString(gui, "guiSource", "custom");
        DialogueDocument.putString(gui, "guiJsonSubPath", subPath);
        DialogueDocument.putString(gui, "guiJsonFileName", fileName);
        DialogueDocument.putString(gui, "guiJsonPath", relative);
        // Clears the pending request so repeated replies for the same path are ignored.
        requestedDialogueGuiPath = "";
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // A null list is treated as empty.
        List<String> safeEntries = entries == null ? List.of() : entries;
        if ("dialogue_set".equals(kind)) {
            replaceServerDialogueSetEntries(safeEntries);
            if ("import".equals(fileFlyoutMode)) {
                init();
            }
            return;
        }
        if ("gui".equals(kind)) {
            serverGuiEntries.clear();
            for (String entry : safeEntries) {
                if (entry == null || entry.isBlank()) {
                    continue;
                }
                serverGuiEntries.add(new ImportEntry(entry, Path.of(entry)));
            }
            if ("guiSearch".equals(fileFlyoutMode)) {
                init();
            }
            return;
        }
        if ("npc_shop".equals(kind)) {
            serverShopIds = safeEntries.toArray(new String[0]);
            if ("action.shop".equals(selectFlyoutKey) || "route.shop".equals(selectFlyoutKey)) {
                init();
            }
            return;
        }
        if ("teleporter_set".equals(kind)) {
            serverTeleporterIds = safeEntries.toArray(new String[0]);
            if ("action.teleporter".equals(selectFlyoutKey) || "route.teleporter".equals(selectFlyoutKey)) {
                init();
            }
            return;
        }
        // Any other kind refreshes only if the open select flyout uses an addon picker for that
        // kind, compared case-insensitively.
        DialogueActionJsonPicker picker = addonJsonPicker(selectFlyoutKey);
        if (picker != null && picker.serverJsonKind().equalsIgnoreCase(kind)) {
            init();
        }
    }

    private void replaceServerDialogueSetEntries(List<String> entries) {
        serverDialogueSetEntries.clear();
        for (String entry : entries == null ? List.<String>of() : entries) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            try {
                // Entries whose text is not a valid path are skipped.
                serverDialogueSetEntries.add(new ImportEntry(entry, Path.of(entry)));
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            serverDefaultsRequested = true;
            // Server defaults are applied only when there are no unsaved edits and the GUI is
            // still unset. Resetting the snapshot and undo history keeps the applied default from
            // showing as an unsaved change or an undo step.
            if (savedSnapshot.equals(currentSnapshot()) && dialogueGuiLooksUnset()) {
                EditorDefaultSettings.applyDefaultDialogueGui(draft.root());
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
                init();
            }
            return;
        }
        if ("gui".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // A GUI reply is applied only if it matches the pending request exactly, after
            // trimming and backslash-to-slash. Stale or unrequested replies are dropped.
            if (requestedDialogueGuiPath.isBlank() || !requestedDialogueGuiPath.equals(cleanPath)) {
                return;
            }
            if (!EditorJsonViewer.matchesGuiTypeJson(json, "dialogue")) {
                // A rejected GUI also clears the pending path, so a later reply for it is ignored.
                requestedDialogueGuiPath = "";
                showStatus("[system] selected GUI JSON is not a dialogue GUI: " + cleanPath);
                return;
            }
            applyDialogueGuiPath(cleanPath);
            showStatus("[system] selected dialogue GUI: " + cleanPath);
            init();
            return;
        }
        if (!"dialogue_set".equals(kind)) {
            return;
        }
        try {
            // A null or non-object body throws here and is reported on the status line. The
            // snapshot is taken after clamp and enforceSingleStart, so a freshly loaded set does
            // not look edited.
            JsonObject payload = JsonParser.parseString(json == null ? "" : json).getAsJsonObject();
            importSetPayload(payload, Path.of(path == null ? "" : path));
            draft.clamp();
            enforceSingleStart();
            savedSnapshot = currentSnapshot();
            undoHistory.reset(savedSnapshot);
            EditorSessionMemory.rememberJsonSourceForActive("dialogue_set", path, "");
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            showStatus("[system] loaded server dialogue set: " + path);
            init();
        } catch (RuntimeException error) {
            showStatus("[system] server dialogue load failed: " + error.getMessage());
        }
    }

    private String defaultSetFolder() {
        return DochiEditorPaths.display("dialogue_sets/" + setFolderName(currentSetName()));
    }

    private boolean currentDialogueSaveProtected() {
        return isProtectedDialogueSet(currentSetName());
    }

}
