package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.pelrevel.dce.core.teleporter.TeleporterSound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final List<String> setFiles = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();

    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String selectedCategory = "";
    private String selectedDestination = "";
    private int categoryScroll;
    private int destinationScroll;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    private boolean dirty;
    private String fileSearch = "";
    private String status = "";

    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    /**
     * Identity set, because JsonElement equality is structural. Two identical conditions would
     * otherwise collapse into one check, and removing one would uncheck both.
     */
    private final Set<JsonElement> checkedConditions = Collections
            .newSetFromMap(new IdentityHashMap<>());
    private String pickerSelection = "";
    private int pickerScroll;
    private TeleporterDocument pendingCoordinateImport;
    private float pickerSoundVolume = 1.0F;
    private float pickerSoundPitch = 1.0F;
    private ListViewport categoryViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private DragTarget dragTarget = DragTarget.NONE;
    private String draggedEntryId = "";
    /**
     * -1 means no condition row is being dragged.
     */
    private int draggedConditionIndex = -1;
    /**
     * -1 means no drop gap has been computed yet.
     */
    private int dragDropIndex = -1;
    private boolean dragMoved;
    private Set<String> cachedSoundIds;

    private void finishListDrag() {
        DragTarget target = dragTarget;
        boolean changed = false;
        // A press with no movement, or with no drop gap computed, leaves the order untouched.
        if (dragMoved && dragDropIndex >= 0) {
            changed = switch (target) {
                case NONE -> false;
                case CATEGORY -> moveFilteredEntry("categories", draggedEntryId, filteredCategories(), dragDropIndex);
                case DESTINATION -> moveFilteredEntry("destinations", draggedEntryId, filteredDestinations(), dragDropIndex);
                case INTERACTION_CONDITION -> moveCondition(ConditionScope.INTERACTION, draggedConditionIndex,
                        dragDropIndex);
                case DESTINATION_CONDITION -> moveCondition(ConditionScope.DESTINATION, draggedConditionIndex,
                        dragDropIndex);
            };
        }
        // Drag state is reset before init runs, so the rebuild never sees a half-finished
        // drag. init runs even when nothing moved.
        cancelListDrag();
        if (changed) {
            dirty = true;
            status = tr("dochi.teleporter_editor.status.order_changed");
        }
        init();
    }

    private void cancelListDrag() {
        dragTarget = DragTarget.NONE;
        draggedEntryId = "";
        draggedConditionIndex = -1;
        dragDropIndex = -1;
        dragMoved = false;
    }

    /**
     * Maps a drop position in the filtered (visible) list onto the full JSON array, so entries
     * hidden by the filter keep their raw positions. insertionIndex is a gap index counted before
     * the dragged row is removed. Returns false when the id is missing from either list or the
     * order would not change.
     */
    private boolean moveFilteredEntry(String key, String sourceId, List<JsonObject> filtered, int insertionIndex) {
        JsonArray source = TeleporterDocument.array(draft.root(), key);
        int sourceRaw = rawIndexById(source, sourceId);
        int sourceVisible = visibleIndexById(filtered, sourceId);
        if (sourceRaw < 0 || sourceVisible < 0) {
            return false;
        }

        List<JsonElement> raw = new ArrayList<>();
        source.forEach(raw::add);
        // From here on, raw no longer holds the dragged entry, so every index below refers to the
        // shortened array.
        JsonElement moved = raw.remove(sourceRaw);
        List<String> remainingIds = new ArrayList<>();
        for (JsonObject entry : filtered) {
            String id = TeleporterDocument.string(entry, "id", "");
            if (!sourceId.equals(id)) {
                remainingIds.add(id);
            }
        }

        // A gap after the source shifts down by one once the source is removed. For example, with
        // A,B,C visible and A dropped at gap 3, adjusted is 2 and A lands after C.
        int adjusted = insertionIndex - (sourceVisible < insertionIndex ? 1 : 0);
        adjusted = clamp(adjusted, 0, remainingIds.size());
        int rawInsertion;
        // The dragged entry is the only visible one, so it goes back to its old raw slot.
        if (remainingIds.isEmpty()) {
            rawInsertion = clamp(sourceRaw, 0, raw.size());
        } else if (adjusted >= remainingIds.size()) {
            rawInsertion = rawIndexById(raw, remainingIds.get(remainingIds.size() - 1)) + 1;
        } else {
            rawInsertion = rawIndexById(raw, remainingIds.get(adjusted));
        }
        rawInsertion = clamp(rawInsertion, 0, raw.size());
        // Both indices refer to the array without the source, so equal values mean the entry would
        // land where it started.
        if (sourceRaw == rawInsertion) {
            return false;
        }
        raw.add(rawInsertion, moved);
        JsonArray reordered = new JsonArray();
        raw.forEach(reordered::add);
        draft.root().add(key, reordered);
        return true;
    }

    /**
     * Uses the same gap-index rule as moveFilteredEntry, but conditions are never filtered, so raw
     * and visible indices are the same. For example, source 1 at gap 4 gives target 3.
     */
    private boolean moveCondition(ConditionScope scope, int sourceIndex, int insertionIndex) {
        JsonObject group = conditionGroup(scope);
        JsonArray conditions = TeleporterDocument.array(group, "conditions");
        if (sourceIndex < 0 || sourceIndex >= conditions.size()) {
            return false;
        }
        List<JsonElement> values = new ArrayList<>();
        conditions.forEach(values::add);
        JsonElement moved = values.remove(sourceIndex);
        int target = clamp(insertionIndex - (sourceIndex < insertionIndex ? 1 : 0), 0, values.size());
        if (target == sourceIndex) {
            return false;
        }
        values.add(target, moved);
        JsonArray reordered = new JsonArray();
        values.forEach(reordered::add);
        group.add("conditions", reordered);
        setConditionIndex(scope, target);
        // Scrolls so that one row above the moved condition stays in view, clamped to the new list
        // size.
        setConditionScroll(scope, clamp(target - 1, 0, Math.max(0, reordered.size() - 1)));
        return true;
    }

    /**
     * Used on the live array before removal. The List overload below searches the shortened copy
     * after removal.
     */
    private static int rawIndexById(JsonArray values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            JsonElement element = values.get(index);
            if (element != null && element.isJsonObject()
                    && id.equals(TeleporterDocument.string(element.getAsJsonObject(), "id", ""))) {
                return index;
            }
        }
        return -1;
    }

    private static int rawIndexById(List<JsonElement> values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            JsonElement element = values.get(index);
            if (element != null && element.isJsonObject()
                    && id.equals(TeleporterDocument.string(element.getAsJsonObject(), "id", ""))) {
                return index;
            }
        }
        return -1;
    }

    private static int visibleIndexById(List<JsonObject> values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            if (id.equals(TeleporterDocument.string(values.get(index), "id", ""))) {
                return index;
            }
        }
        return -1;
    }

    private ListViewport viewportForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> null;
            case CATEGORY -> categoryViewport;
            case DESTINATION -> destinationViewport;
            case INTERACTION_CONDITION -> interactionConditionViewport;
            case DESTINATION_CONDITION -> destinationConditionViewport;
        };
    }

    private int scrollForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> categoryScroll;
            case DESTINATION -> destinationScroll;
            case INTERACTION_CONDITION -> interactionConditionScroll;
            case DESTINATION_CONDITION -> destinationConditionScroll;
        };
    }

    private void setScrollForDrag(DragTarget target, int value) {
        switch (target) {
            case CATEGORY -> categoryScroll = value;
            case DESTINATION -> destinationScroll = value;
            case INTERACTION_CONDITION -> interactionConditionScroll = value;
            case DESTINATION_CONDITION -> destinationConditionScroll = value;
            case NONE -> {
            }
        }
    }

    /**
     * Counts the filtered lists, so the total matches the rows actually drawn, not the raw array
     * length.
     */
    private int totalForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> filteredCategories().size();
            case DESTINATION -> filteredDestinations().size();
            case INTERACTION_CONDITION -> new DialogueConditionGroupEditorModel(
                    conditionGroup(ConditionScope.INTERACTION)).size();
            case DESTINATION_CONDITION -> new DialogueConditionGroupEditorModel(
                    conditionGroup(ConditionScope.DESTINATION)).size();
        };
    }

    private JsonObject selectedDestination() {
        return draft.destination(selectedDestination);
    }

    private JsonObject selectedCategoryObject() {
        if (selectedCategory == null || selectedCategory.isBlank()) {
            return null;
        }
        for (JsonElement element : draft.categories()) {
            if (element != null && element.isJsonObject()) {
                JsonObject category = element.getAsJsonObject();
                if (selectedCategory.equals(TeleporterDocument.string(category, "id", ""))) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * When the selected destination is missing or hidden by the filter, selection moves to the
     * first visible one, or to "" when none are visible.
     */
    private void ensureSelection() {
        if (selectedDestination() != null && filteredDestinations().contains(selectedDestination())) {
            return;
        }
        List<JsonObject> filtered = filteredDestinations();
        selectedDestination = filtered.isEmpty() ? "" : TeleporterDocument.string(filtered.get(0), "id", "");
    }

    private void ensureCategorySelection() {
        JsonObject selected = selectedCategoryObject();
        List<JsonObject> filtered = filteredCategories();
        if (selected != null && filtered.contains(selected)) {
            return;
        }
        selectedCategory = filtered.isEmpty() ? "" : TeleporterDocument.string(filtered.get(0), "id", "");
    }

    private List<String> filteredFiles() {
        String needle = fileSearch == null ? "" : fileSearch.trim().toLowerCase(Locale.ROOT);
        return setFiles.stream()
                .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * The search text matches labels, not values, so translated names are searched as shown. An
     * empty search returns the list unfiltered.
     */
    private List<PickerEntry> pickerEntries() {
        String needle = pickerSearch == null ? "" : pickerSearch.trim().toLowerCase(Locale.ROOT);
        List<PickerEntry> result = new ArrayList<>();
        switch (pickerMode) {
            case GUI -> guiFiles.forEach(path -> result.add(new PickerEntry(path, path)));
            case GLOBAL_LOCK -> addLockEntries(result, false);
            case DESTINATION_LOCK -> addLockEntries(result, true);
            case DESTINATION_CATEGORY -> {
                // The empty value stands for "uncategorized".
                result.add(new PickerEntry("", tr("dochi.teleporter_editor.category_uncategorized")));
                for (JsonElement element : draft.categories()) {
                    if (element != null && element.isJsonObject()) {
                        JsonObject category = element.getAsJsonObject();
                        result.add(new PickerEntry(TeleporterDocument.string(category, "id", ""),
                                TeleporterDocument.string(category, "name", "Category")));
                    }
                }
            }
            case COMMAND_TIMING -> {
                for (TeleporterCommandTiming timing : TeleporterCommandTiming.values()) {
                    result.add(new PickerEntry(timing.id(), tr(timing.translationKey())));
                }
            }
            case SOUND -> {
                result.add(new PickerEntry("", tr("dochi.teleporter_editor.sound.none")));
                List<String> sounds = new ArrayList<>();
                for (String id : soundIds()) {
                    int separator = id.indexOf(':');
                    // An id without a namespace prefix (no colon, or a leading colon) is treated
                    // as the minecraft namespace.
                    String namespace = separator > 0 ? id.substring(0, separator) : "minecraft";
                    // An empty namespace set means no filter is applied, matching the "all" option
                    // in openSoundFilter.
                    if (pickerNamespaces.isEmpty() || pickerNamespaces.contains(namespace)) {
                        sounds.add(id);
                    }
                }
                sounds.sort(String.CASE_INSENSITIVE_ORDER);
                sounds.forEach(id -> result.add(new PickerEntry(id, id)));
            }
            case IMPORT_COORDINATE -> {
                // With no pending import, the coordinate picker is empty.
                if (pendingCoordinateImport != null) {
                    for (JsonElement element : pendingCoordinateImport.destinations()) {
                        if (element != null && element.isJsonObject()) {
                            JsonObject destination = element.getAsJsonObject();
                            result.add(new PickerEntry(TeleporterDocument.string(destination, "id", ""),
                                    TeleporterDocument.string(destination, "name", "Destination")));
                        }
                    }
                }
            }
            default -> {
            }
        }
        if (needle.isBlank()) {
            return result;
        }
        return result.stream()
                .filter(entry -> entry.label().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Only the per-destination picker offers "inherit". The global setting has nothing to inherit
     * from.
     */
    private void addLockEntries(List<PickerEntry> entries, boolean includeInherit) {
        if (includeInherit) {
            entries.add(new PickerEntry("inherit", tr("dochi.teleporter_editor.lock.inherit")));
        }
        entries.add(new PickerEntry("visible", tr("dochi.teleporter_editor.lock.visible")));
        entries.add(new PickerEntry("dimmed", tr("dochi.teleporter_editor.lock.dimmed")));
        entries.add(new PickerEntry("hidden", tr("dochi.teleporter_editor.lock.hidden")));
        entries.add(new PickerEntry("unknown", tr("dochi.teleporter_editor.lock.unknown")));
        entries.add(new PickerEntry("custom", tr("dochi.teleporter_editor.lock.custom")));
    }

    private String pickerTitle() {
        return tr(switch (pickerMode) {
            // NONE has no picker of its own, so it falls back to the screen title.
            case NONE -> "screen.dochi.teleporter_editor.title";
            case GUI -> "dochi.teleporter_editor.picker.gui";
            case GLOBAL_LOCK, DESTINATION_LOCK -> "dochi.teleporter_editor.picker.lock";
            case DESTINATION_CATEGORY -> "dochi.teleporter_editor.picker.category";
            case COMMAND_TIMING -> "dochi.teleporter_editor.command.section";
            case SOUND -> "dochi.teleporter_editor.picker.sound";
            case IMPORT_COORDINATE -> "dochi.teleporter_editor.picker.coordinate_source";
        });
    }

    private void openSoundFilter(Button anchor) {
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        options.add(new EditorInlineDropdown.Option("", tr("dochi.teleporter_editor.sound.filter_all")));
        soundIds().stream()
                .map(id -> id.substring(0, id.indexOf(':')))
                .distinct()
                .sorted()
                .forEach(id -> options.add(new EditorInlineDropdown.Option(id, id)));
        EditorDropdownLayer.openChecks(this, font, anchor, options,
                id -> id.isEmpty() ? pickerNamespaces.isEmpty() : pickerNamespaces.contains(id),
                editorWidth(), editorHeight(), renderScale(), id -> {
                    // The empty id is the "all" option and clears every namespace. Any other id
                    // toggles its own membership.
                    if (id.isEmpty()) {
                        pickerNamespaces.clear();
                    } else if (!pickerNamespaces.add(id)) {
                        pickerNamespaces.remove(id);
                    }
                    // The filtered list changes length, so the old scroll offset may point past
                    // its end.
                    pickerScroll = 0;
                    init();
                });
    }

    /**
     * Computed once per screen and then reused, so sounds registered later are not picked up.
     * Combines registry ids with the sound manager's ids, and the LinkedHashSet removes
     * duplicates.
     */
    private Set<String> soundIds() {
        if (cachedSoundIds != null) {
            return cachedSoundIds;
        }
        Set<String> ids = new LinkedHashSet<>();
        BuiltInRegistries.SOUND_EVENT.keySet().stream()
                .filter(Objects::nonNull)
                .map(ResourceLocation::toString)
                .forEach(ids::add);
        // A failure while reading the sound manager is ignored, and the registry ids alone are
        // returned.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
            if (manager != null) {
                for (ResourceLocation id : manager.getAvailableSounds()) {
                    if (id != null) {
                        ids.add(id.toString());
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        cachedSoundIds = Collections.unmodifiableSet(ids);
        return cachedSoundIds;
    }

    private void previewPickerSound() {
        previewSound(new TeleporterSound(pickerSelection, pickerSoundVolume, pickerSoundPitch));
    }

    private void previewStoredSound(SoundSlot slot) {
        previewSound(TeleporterSound.from(TeleporterDocument.object(draft.root(), "transition"), slot.jsonKey()));
    }

    /**
     * Any earlier preview is stopped first, so only one preview plays at a time. A blank id only
     * stops the current preview.
     */
    private void previewSound(TeleporterSound sound) {
        stopSoundPreview();
        if (sound == null || sound.id().isBlank()) {
            return;
        }
        try {
            SoundInstance instance = TeleporterSoundPlayback.play(sound.id(), sound.volume(), sound.pitch());
            if (instance != null) {
                activeSoundPreviews.add(instance);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void stopSoundPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
        if (manager != null) {
            // Iterates over a copy, and each stop call is guarded separately so one failure does
            // not leave the others playing.
            for (SoundInstance instance : new ArrayList<>(activeSoundPreviews)) {
                try {
                    manager.stop(instance);
                } catch (LinkageError | RuntimeException ignored) {
                }
            }
        }
        // The list is cleared even when no sound manager is available, so stale handles are never
        // stopped later.
        activeSoundPreviews.clear();
    }

    private String mediaSummary(TeleporterMedia media) {
        // Item mode takes precedence over an image even when both are set.
        if (media != null && "item".equals(media.mode()) && !media.itemId().isBlank()) {
            return tr("dochi.teleporter_editor.media.item", media.itemId());
        }
        if (media != null && !media.image().isBlank()) {
            String path = media.image();
            // Shows only the file name after the last '/' or '\', for example
            // "gui/icons\\portal.png" becomes "portal.png".
            int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            return tr("dochi.teleporter_editor.media.image", slash >= 0 ? path.substring(slash + 1) : path);
        }
        return tr("dochi.teleporter_editor.media.none");
    }

    /**
     * Records checks by position so they can be put back with restoreConditionChecks after the
     * elements are replaced by new instances.
     */
    private List<Integer> checkedConditionIndices(JsonObject group) {
        List<Integer> indices = new ArrayList<>();
        JsonArray values = TeleporterDocument.array(group, "conditions");
        for (int i = 0; i < values.size(); i++) {
            if (checkedConditions.contains(values.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    private void restoreConditionChecks(JsonObject group, List<Integer> indices) {
        JsonArray values = TeleporterDocument.array(group, "conditions");
        for (int i : indices) {
            // Indices past the end of the current array are dropped silently.
            if (i < values.size()) {
                checkedConditions.add(values.get(i));
            }
        }
    }

    private JsonArray conditionValues(ConditionScope scope) {
        return TeleporterDocument.array(conditionGroup(scope), "conditions");
    }

    /**
     * Deletes every checked condition in the scope. The selection follows the same element if it
     * survives; otherwise it falls back to the old index, clamped to the new size (0 when the list
     * is empty).
     */
    private void removeCheckedConditions(ConditionScope scope) {
        syncFields();
        JsonArray values = conditionValues(scope);
        JsonElement selected = values.isEmpty() ? null
                : values.get(Math.min(conditionIndex(scope), values.size() - 1));
        // Walks backwards so each removal leaves the unvisited lower indices unchanged. A removed
        // element is also dropped from checkedConditions.
        for (int i = values.size() - 1; i >= 0; i--) {
            if (checkedConditions.remove(values.get(i))) {
                values.remove(i);
            }
        }
        int next = Math.min(conditionIndex(scope), Math.max(0, values.size() - 1));
        for (int i = 0; i < values.size(); i++) {
            // Reference comparison, because a structurally equal copy elsewhere in the list is a
            // different condition.
            if (values.get(i) == selected) {
                next = i;
            }
        }
        setConditionIndex(scope, next);
        dirty = true;
        init();
    }

    private void drawConditionBoundary(GuiGraphics graphics, ListViewport viewport, String owner) {
        if (viewport == null) {
            return;
        }
        boolean clip = fullForms.clip(graphics, owner);
        // finally guarantees the clip is released even if drawing throws.
        try {
            DrmUiSkinRenderer.drawClientVerticalDivider(
                    graphics,
                    viewport.x() + viewport.width() + 8,
                    viewport.y() - 24,
                    viewport.height() + 24,
                    0xFF556172);
        } finally {
            fullForms.unclip(graphics, clip);
        }
    }

    @Environment(EnvType.CLIENT)
    private enum SoundSlot {
        DEPARTURE("departureSound"), ARRIVAL("arrivalSound");

        private final String jsonKey;

        SoundSlot(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        String jsonKey() {
            return jsonKey;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum ConditionScope {
        INTERACTION, DESTINATION
    }

    @Environment(EnvType.CLIENT)
    private enum DragTarget {
        NONE, CATEGORY, DESTINATION, INTERACTION_CONDITION, DESTINATION_CONDITION
    }

    @Environment(EnvType.CLIENT)
    private record PickerEntry(String value, String label) {
    }

}
