package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.pelrevel.dce.core.teleporter.TeleporterSound;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side editor for a teleporter set. It edits a TeleporterDocument draft held as JSON and
 * loads, lists and imports sets through jsonPipeline.
 */
@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final EditorJsonPipeline jsonPipeline;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final Set<String> checkedDestinations = new HashSet<>();
    private final Set<String> checkedCategories = new HashSet<>();
    /**
     * Identity-based set: JsonElement equality compares content, so two identical commands would
     * count as one. Identity keeps equal copies checked separately. Any re-parse of the draft
     * breaks these references.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());

    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String selectedCategory = "";
    private String selectedDestination = "";
    private int destinationConditionIndex;
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    /**
     * -1 means no command is selected.
     */
    private int selectedCommandIndex = -1;
    private int commandScroll;

    private boolean loaded = true;
    private boolean dirty;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private ImportMode importMode = ImportMode.FULL;
    private String fileSearch = "";
    private String selectedFile = "";
    private int fileScroll;
    private long loadRequest = -1L;
    private boolean importing;
    private String status = "";
    /**
     * Only consulted in the DESTINATIONS section, where it picks the list that copy and paste act
     * on.
     */
    private String clipboardList = "category";
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private String pickerSelection = "";
    private int pickerScroll;
    /**
     * Held between choosing a file for coordinate import and picking which of its destinations
     * supplies the target.
     */
    private TeleporterDocument pendingCoordinateImport;

    @Environment(EnvType.CLIENT)
    private enum FlyoutMode { NONE, LOAD, IMPORT }
    @Environment(EnvType.CLIENT)
    private enum ImportMode { FULL, COORDINATES }
    @Environment(EnvType.CLIENT)
    private enum Section { CATEGORIES, INTERACTION, DESTINATIONS, PRESENTATION }
    @Environment(EnvType.CLIENT)
    private enum PickerMode { NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE }
    @Environment(EnvType.CLIENT)
    private enum SoundSlot {
        DEPARTURE("departureSound"), ARRIVAL("arrivalSound");
        private final String jsonKey;
        SoundSlot(String jsonKey) { this.jsonKey = jsonKey; }
        String jsonKey() { return jsonKey; }
    }

    @Environment(EnvType.CLIENT)
    private enum ConditionScope { INTERACTION, DESTINATION }

    @Environment(EnvType.CLIENT)
    private enum DestinationDetailTab { INFO, CONDITIONS, COMMANDS, COST }

    /**
     * Copy or paste for the list that has focus. Returns false when the key is not the clipboard
     * shortcut or no list applies, so the key can fall through.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if (!EditorListClipboard.shortcut(this, key, modifiers)) return false;
        syncFields();
        // The presentation section has no list, but the fields are still synced first.
        if (activeSection == Section.PRESENTATION) return false;
        // In the destinations section, a remembered "category" or "interaction" focus falls back
        // to "destination". Those lists belong to other sections.
        String focus = activeSection == Section.CATEGORIES ? "category"
                : activeSection == Section.INTERACTION ? "interaction"
                : !clipboardList.equals("category") && !clipboardList.equals("interaction") ? clipboardList : "destination";
        boolean category = focus.equals("category");
        boolean destination = focus.equals("destination");
        boolean command = focus.equals("command");
        // Destination, command and condition lists all live inside the selected destination.
        if ((destination || command || focus.equals("condition")) && selectedDestination() == null) return false;

        ConditionScope scope = focus.equals("interaction") ? ConditionScope.INTERACTION : ConditionScope.DESTINATION;
        JsonArray values = category ? draft.categories() : destination ? draft.destinations()
                : command ? TeleporterDocument.commands(selectedDestination()) : conditionValues(scope);
        Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        int active = command ? selectedCommandIndex : conditionIndex(scope);
        // Category and destination checks are stored as ids, so an identity set is rebuilt from
        // the elements whose ids match. The active index is the position of the selected id, or -1
        // when it is not in the list.
        if (category || destination) {
            Set<String> ids = category ? checkedCategories : checkedDestinations;
            String selected = category ? selectedCategory : selectedDestination;
            active = -1;
            for (int i = 0; i < values.size(); i++) {
                String id = TeleporterDocument.string(values.get(i).getAsJsonObject(), "id", "");
                if (ids.contains(id)) checked.add(values.get(i));
                if (id.equals(selected)) active = i;
            }
        } else checked.addAll(command ? checkedCommands : checkedConditions);
        String type = category ? "teleporter.category" : destination ? "teleporter.destination"
                : command ? "teleporter.command" : "drm.conditions";

        // Any other key that passed the shortcut check is treated as paste.
        if (key == GLFW.GLFW_KEY_C) {
            EditorListClipboard.copy(type, EditorListClipboard.targets(values, checked, active));
            return true;
        }
        JsonArray pasted = EditorListClipboard.read(type);
        // An empty clipboard still consumes the key.
        if (pasted.isEmpty()) return true;
        if (category || destination) {
            Set<String> ids = category ? categoryIds() : destinationIds();
            Set<String> selected = category ? checkedCategories : checkedDestinations;
            selected.clear();
            for (JsonElement value : pasted) {
                JsonObject copy = value.getAsJsonObject();
                // Each pasted entry gets a fresh internal id so it cannot collide with existing
                // ones. Adding it to ids keeps several pasted entries distinct from each other.
                // The pasted entries become the new checked set.
                String id = internalId(category ? "category" : "destination", ids);
                ids.add(id);
                copy.addProperty("id", id);
                values.add(copy);
                selected.add(id);
            }
        } else EditorListClipboard.append(values, pasted, command ? checkedCommands : checkedConditions);
        dirty = true;
        init();
        return true;
    }

    private void addCategory() {
        syncFields();
        JsonArray categories = draft.categories();
        Set<String> ids = categoryIds();
        String id = internalId("category", ids);
        JsonObject category = new JsonObject();
        category.addProperty("id", id);
        // Numbering uses the count before the add, so with 2 categories the new one is named as
        // the 3rd.
        category.addProperty("name", tr("dochi.teleporter_editor.new_category", categories.size() + 1));
        category.addProperty("nameTranslationKey", false);
        category.add("iconMedia", TeleporterMedia.empty().toJson());
        categories.add(category);
        selectedCategory = id;
        dirty = true;
        init();
    }

    private void removeCategory() {
        syncFields();
        if (checkedCategories.isEmpty()) {
            status = tr("dochi.teleporter_editor.status.select_category");
            return;
        }
        JsonArray categories = draft.categories();
        // Walks backwards so removing an entry does not shift the indices still to be visited.
        for (int index = categories.size() - 1; index >= 0; index--) {
            JsonObject category = categories.get(index).isJsonObject() ? categories.get(index).getAsJsonObject() : null;
            if (category != null && checkedCategories.contains(TeleporterDocument.string(category, "id", ""))) categories.remove(index);
        }
        // Destinations in a removed category are kept and left uncategorized ("") instead of being
        // deleted.
        for (JsonElement element : draft.destinations()) {
            if (element != null && element.isJsonObject()) {
                JsonObject destination = element.getAsJsonObject();
                if (checkedCategories.contains(TeleporterDocument.string(destination, "categoryId", ""))) {
                    destination.addProperty("categoryId", "");
                }
            }
        }
        checkedCategories.clear();
        selectedCategory = "";
        dirty = true;
        ensureSelection();
        init();
    }

    private void addDestination() {
        syncFields();
        JsonArray destinations = draft.destinations();
        Set<String> ids = destinationIds();
        String id = internalId("destination", ids);
        JsonObject destination = new JsonObject();
        destination.addProperty("id", id);
        destination.addProperty("enabled", true);
        // A new destination joins the selected category, or none when that is "".
        destination.addProperty("categoryId", selectedCategory);
        destination.addProperty("name", tr("dochi.teleporter_editor.new_destination", destinations.size() + 1));
        destination.addProperty("description", "");
        destination.addProperty("nameTranslationKey", false);
        destination.addProperty("descriptionTranslationKey", false);
        destination.add("descriptionStyles", new JsonArray());
        destination.add("iconMedia", TeleporterMedia.empty().toJson());
        destination.add("target", TeleporterDocument.normalizeTarget(null));
        destination.add("accessConditions", DialogueConditionGroup.defaults());
        destination.add("commands", new JsonArray());
        destinations.add(destination);
        selectedDestination = id;
        destinationConditionIndex = 0;
        destinationDetailTab = DestinationDetailTab.INFO;
        selectedCommandIndex = -1;
        commandScroll = 0;
        dirty = true;
        init();
    }

    private void removeDestination() {
        syncFields();
        if (checkedDestinations.isEmpty()) return;
        JsonArray destinations = draft.destinations();
        for (int index = destinations.size() - 1; index >= 0; index--) {
            JsonObject destination = destinations.get(index).isJsonObject() ? destinations.get(index).getAsJsonObject() : null;
            if (destination != null && checkedDestinations.contains(TeleporterDocument.string(destination, "id", ""))) destinations.remove(index);
        }
        checkedDestinations.clear();
        // Clears command checks for every destination, not only the removed ones.
        checkedCommands.clear();
        destinationConditionIndex = 0;
        dirty = true;
        ensureSelection();
        init();
    }

    private void syncFields() {
        // No widgets are built, so there is nothing to copy back into the draft.
        if (fields.isEmpty() && multilineFields.isEmpty()) return;
        JsonObject root = draft.root();
        if (fields.containsKey("set.displayName")) setString(root, "displayName", value("set.displayName"));
        if (fields.containsKey("set.gui")) setString(root, "gui", value("set.gui"));
        JsonObject transition = TeleporterDocument.object(root, "transition");
        // Unparsable fade values fall back to 10 ticks.
        if (fields.containsKey("set.fadeOut")) transition.addProperty("fadeOutTicks", parseInt(value("set.fadeOut"), 10));
        if (fields.containsKey("set.fadeIn")) transition.addProperty("fadeInTicks", parseInt(value("set.fadeIn"), 10));
        syncSoundFields(transition, SoundSlot.DEPARTURE, "departure");
        syncSoundFields(transition, SoundSlot.ARRIVAL, "arrival");
        JsonObject category = selectedCategoryObject();
        if (category != null && fields.containsKey("category.name")) {
            String before = TeleporterDocument.string(category, "name", "");
            String after = value("category.name");
            setString(category, "name", after);
            // If the text is unchanged, an existing translation-key flag survives. Once the text
            // is edited, the flag only reflects whether the new text looks like a key.
            category.addProperty("nameTranslationKey", before.equals(after)
                    ? TeleporterDocument.bool(category, "nameTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(after)
                    : DochiGameEditorText.looksLikeTranslationKey(after));
        }
        JsonObject destination = selectedDestination();
        if (destination != null) {
            if (fields.containsKey("destination.name")) {
                String before = TeleporterDocument.string(destination, "name", "");
                String after = value("destination.name");
                setString(destination, "name", after);
                destination.addProperty("nameTranslationKey", before.equals(after)
                        ? TeleporterDocument.bool(destination, "nameTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(after)
                        : DochiGameEditorText.looksLikeTranslationKey(after));
            }
            if (multilineFields.containsKey("destination.description")) {
                String before = TeleporterDocument.string(destination, "description", "");
                String after = multilineValue("destination.description");
                destination.addProperty("description", after);
                destination.addProperty("descriptionTranslationKey", before.equals(after)
                        ? TeleporterDocument.bool(destination, "descriptionTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(after)
                        : DochiGameEditorText.looksLikeTranslationKey(after));
            }
            JsonObject target = TeleporterDocument.object(destination, "target");
            // The x field stands for the whole coordinate row. Unparsable entries default to 0.5,
            // 64, 0.5, 0 and 0.
            if (fields.containsKey("destination.x")) {
                target.addProperty("x", parseDouble(value("destination.x"), 0.5D));
                target.addProperty("y", parseDouble(value("destination.y"), 64D));
                target.addProperty("z", parseDouble(value("destination.z"), 0.5D));
                target.addProperty("yaw", parseDouble(value("destination.yaw"), 0D));
                target.addProperty("pitch", parseDouble(value("destination.pitch"), 0D));
            }
            JsonObject command = selectedCommand();
            if (command != null && multilineFields.containsKey("destination.command")) {
                command.addProperty("command", multilineValue("destination.command"));
            }
        }
        if (destination != null && fields.containsKey("destination.cost.amount")) {
            JsonObject cost = TeleporterDocument.object(destination, "cost");
            // The amount is stored as the raw field text, not parsed.
            cost.addProperty("amount", value("destination.cost.amount"));
            if (fields.containsKey("destination.cost.id")) cost.addProperty("id", value("destination.cost.id"));
            if (multilineFields.containsKey("destination.cost.nbt")) cost.addProperty("itemNbt", multilineValue("destination.cost.nbt"));
        }
        // Every sync re-parses the draft, so element references taken before this call are stale
        // afterwards.
        normalizeDraftKeepingChecks(root);
    }

    // Re-parses the draft; the checked sets hold element identities, so they are remembered by index and re-bound afterwards.
    private void normalizeDraftKeepingChecks(JsonObject root) {
        Map<String, List<Integer>> selection = new HashMap<>();
        Map<String, List<Integer>> conditionSelection = new HashMap<>();
        // The interaction conditions are stored under the key "", and destinations under their
        // ids.
        conditionSelection.put("", checkedConditionIndices(TeleporterDocument.object(root, "interactionConditions")));
        for (JsonElement value : draft.destinations()) {
            if (!value.isJsonObject()) continue;
            JsonObject destination = value.getAsJsonObject();
            JsonArray commands = TeleporterDocument.commands(destination);
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < commands.size(); i++) {
                if (checkedCommands.contains(commands.get(i))) indices.add(i);
            }
            // Keyed by destination id, so destinations sharing an id share one entry, and the last
            // one wins.
            selection.put(TeleporterDocument.string(destination, "id", ""), indices);
            conditionSelection.put(TeleporterDocument.string(destination, "id", ""),
                    checkedConditionIndices(TeleporterDocument.object(destination, "accessConditions")));
        }
        // Round-trips through JSON text, which builds new element objects. The identity sets must
        // be cleared and refilled from the new tree.
        draft = TeleporterDocument.fromJson(GSON.toJson(root));
        checkedCommands.clear();
        checkedConditions.clear();
        restoreConditionChecks(TeleporterDocument.object(draft.root(), "interactionConditions"),
                conditionSelection.getOrDefault("", List.of()));
        for (JsonElement value : draft.destinations()) {
            if (!value.isJsonObject()) continue;
            JsonObject destination = value.getAsJsonObject();
            JsonArray commands = TeleporterDocument.commands(destination);
            restoreConditionChecks(TeleporterDocument.object(destination, "accessConditions"),
                    conditionSelection.getOrDefault(TeleporterDocument.string(destination, "id", ""), List.of()));
            for (int i : selection.getOrDefault(TeleporterDocument.string(destination, "id", ""), List.of())) {
                // Skips remembered indices that no longer exist after normalization.
                if (i < commands.size()) checkedCommands.add(commands.get(i));
            }
        }
    }

    private void addDestinationCommand() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination == null) return;
        JsonArray commands = TeleporterDocument.commands(destination);
        // At most 64 commands per destination.
        if (commands.size() >= 64) {
            status = tr("dochi.teleporter_editor.command.limit", 64);
            return;
        }
        JsonObject command = new JsonObject();
        command.addProperty("timing", TeleporterCommandTiming.AFTER_TELEPORT.id());
        command.addProperty("command", "");
        commands.add(command);
        selectedCommandIndex = commands.size() - 1;
        // Keeps the new command in view with up to 3 rows above it; for example, index 10 gives
        // scroll 7.
        commandScroll = Math.max(0, selectedCommandIndex - 3);
        dirty = true;
        init();
    }

    private void removeDestinationCommand() {
        syncFields();
        JsonObject destination = selectedDestination();
        JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
        if (commands == null || checkedCommands.isEmpty()) return;
        // The active element is remembered by reference so its new index can be found after the
        // removals shift the list.
        JsonElement active = selectedCommandIndex >= 0 && selectedCommandIndex < commands.size()
                ? commands.get(selectedCommandIndex) : null;
        for (int i = commands.size() - 1; i >= 0; i--) {
            // remove() returns true only for checked elements, so the check set shrinks along with
            // the list.
            if (checkedCommands.remove(commands.get(i))) commands.remove(i);
        }
        // If the active command was removed, the old index stays. It is clamped below: 5 commands
        // with index 4 removed leaves 4, clamped to 3.
        for (int i = 0; i < commands.size(); i++) if (commands.get(i) == active) selectedCommandIndex = i;
        selectedCommandIndex = commands.size() == 0 ? -1 : Math.min(selectedCommandIndex, commands.size() - 1);
        commandScroll = clamp(commandScroll, 0, Math.max(0, commands.size() - 1));
        dirty = true;
        init();
    }

    private void ensureCommandSelection() {
        JsonObject destination = selectedDestination();
        JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
        if (commands == null || commands.size() == 0) {
            selectedCommandIndex = -1;
            commandScroll = 0;
            return;
        }
        // A missing selection (-1) becomes the first command; otherwise the index is clamped into
        // range.
        selectedCommandIndex = clamp(selectedCommandIndex < 0 ? 0 : selectedCommandIndex, 0, commands.size() - 1);
    }

    private JsonObject selectedCommand() {
        JsonObject destination = selectedDestination();
        if (destination == null) return null;
        JsonArray commands = TeleporterDocument.commands(destination);
        return selectedCommandIndex >= 0 && selectedCommandIndex < commands.size()
                && commands.get(selectedCommandIndex).isJsonObject()
                ? commands.get(selectedCommandIndex).getAsJsonObject() : null;
    }

    /**
     * Only runs when the id field for this slot exists. Unparsable volume or pitch keeps the
     * current value instead of a fixed default.
     */
    private void syncSoundFields(JsonObject transition, SoundSlot slot, String prefix) {
        String idKey = "sound." + prefix + ".id";
        if (!fields.containsKey(idKey)) return;
        TeleporterSound current = TeleporterSound.from(transition, slot.jsonKey());
        float volume = parseFloat(value("sound." + prefix + ".volume"), current.volume());
        float pitch = parseFloat(value("sound." + prefix + ".pitch"), current.pitch());
        transition.add(slot.jsonKey(), new TeleporterSound(value(idKey), volume, pitch).toJson());
    }

    private void openFileFlyout(FlyoutMode mode) {
        syncFields();
        flyoutMode = mode;
        fileSearch = "";
        selectedFile = "";
        fileScroll = 0;
        jsonPipeline.requestList("teleporter_set");
        init();
    }

    private void confirmFileFlyout() {
        if (selectedFile.isBlank()) {
            status = tr("dochi.teleporter_editor.status.select_file");
            return;
        }
        // The same file request serves both flyouts; the import flag decides what happens to the
        // result.
        requestLoad(selectedFile, flyoutMode == FlyoutMode.IMPORT);
    }

    private void requestLoad(String path, boolean importDocument) {
        importing = importDocument;
        loaded = false;
        loadRequest = -2L;
        loadRequest = jsonPipeline.requestLoad("teleporter_set", path);
        status = tr(importDocument ? "dochi.teleporter_editor.status.importing" : "dochi.teleporter_editor.status.loading", path);
    }

    private void closeFlyout() {
        flyoutMode = FlyoutMode.NONE;
        fileSearch = "";
        selectedFile = "";
        init();
    }

    /**
     * Full import appends copies of the source destinations. Coordinate import only opens a picker
     * and waits for applyCoordinateImport.
     */
    private void importDocument(TeleporterDocument source) {
        syncFields();
        if (source == null) return;
        if (importMode == ImportMode.COORDINATES) {
            // Needs a destination to receive the target and at least one source destination to
            // take it from.
            if (selectedDestination() == null || source.destinations().isEmpty()) {
                status = tr("dochi.teleporter_editor.status.coordinate_import_unavailable");
                return;
            }
            pendingCoordinateImport = source;
            pickerMode = PickerMode.IMPORT_COORDINATE;
            pickerSearch = "";
            pickerScroll = 0;
            // Preselects the first source destination, or nothing when that entry is not an
            // object.
            JsonObject first = source.destinations().get(0).isJsonObject()
                    ? source.destinations().get(0).getAsJsonObject() : null;
            pickerSelection = first == null ? "" : TeleporterDocument.string(first, "id", "");
            status = tr("dochi.teleporter_editor.status.choose_coordinate_source");
            return;
        }
        // Categories are merged before the destinations are copied.
        copyMissingCategories(source.categories());
        JsonArray targetDestinations = draft.destinations();
        Set<String> ids = destinationIds();
        int imported = 0;
        for (JsonElement element : source.destinations()) {
            // The draft holds at most 1024 destinations; once full, every remaining source entry
            // is skipped. Non-object entries are skipped too.
            if (element == null || !element.isJsonObject() || targetDestinations.size() >= 1024) continue;
            JsonObject sourceDestination = element.getAsJsonObject();
            JsonObject copy = sourceDestination.deepCopy();
            // Copies get fresh ids but keep their source categoryId and everything else.
            copy.addProperty("id", internalId("destination", ids));
            ids.add(TeleporterDocument.string(copy, "id", ""));
            targetDestinations.add(copy);
            imported++;
        }
        normalizeDraftKeepingChecks(draft.root());
        // An import that added nothing leaves the dirty flag as it was.
        dirty = imported > 0 || dirty;
        ensureSelection();
        status = tr("dochi.teleporter_editor.status.imported", imported, 0);
    }

    private void applyCoordinateImport(String sourceId) {
        JsonObject current = selectedDestination();
        JsonObject source = pendingCoordinateImport == null ? null : pendingCoordinateImport.destination(sourceId);
        if (current == null || source == null) {
            status = tr("dochi.teleporter_editor.status.coordinate_import_unavailable");
            return;
        }
        // Only the target is replaced; name, commands and conditions of the current destination
        // stay.
        current.add("target", TeleporterDocument.normalizeTarget(
                TeleporterDocument.object(source, "target")));
        status = tr("dochi.teleporter_editor.status.coordinates_imported",
                TeleporterDocument.string(source, "name", sourceId));
    }

}
