package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.pelrevel.dce.core.teleporter.TeleporterSound;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final DialogueDocument editorDocument;
    private final EditorJsonPipeline jsonPipeline;
    private final List<TextLabel> labels = new ArrayList<>();
    private final Set<String> checkedDestinations = new HashSet<>();
    /**
     * Identity-based so that two commands with identical JSON content are still checked
     * separately; JsonElement equality compares content.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<String> setFiles = new ArrayList<>();
    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String currentPath = "";
    private String selectedCategory = "";
    private String selectedDestination = "";
    private String destinationSearch = "";
    private boolean dirty;
    private boolean closeConfirmOpen;
    private boolean closeAfterSave;
    private boolean saveAsOpen;
    private String saveAsName = "new_teleporter_set";
    private long saveRequest = -1L;
    private String status = "";
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    private String pickerSelection = "";
    private int pickerScroll;
    private TeleporterDocument pendingCoordinateImport;
    private SoundSlot soundSlot = SoundSlot.DEPARTURE;
    private float pickerSoundVolume = 1.0F;
    private float pickerSoundPitch = 1.0F;
    private int pickerAnchorX;
    private int pickerAnchorY;
    private int pickerAnchorWidth;
    private Set<String> cachedSoundIds;

    @Environment(EnvType.CLIENT)
    private enum PickerMode { NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE }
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
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW,
                                int rightX, int rightW) {
    }


    @Environment(EnvType.CLIENT)
    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        private TextLabel(int x, int y, String text, int color) {
            // An Integer.MAX_VALUE width means the label has no width limit.
            this(x, y, text, color, Integer.MAX_VALUE);
        }

        int x() { return this.x; }
        int y() { return this.y; }
        String text() { return this.text; }
        int color() { return this.color; }
        int width() { return this.width; }
    }

    @Environment(EnvType.CLIENT)
    private record PickerEntry(String value, String label) {
    }

    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    private void addPickerWidgets() {
        ModalRect rect = pickerRect();
        int x = rect.x() + 10;
        int w = rect.width() - 20;
        boolean isSoundPicker = this.pickerMode == PickerMode.SOUND;
        int searchY = rect.y() + 38;
        this.labels.add(new TextLabel(x, rect.y() + 8, pickerTitle(), 0xFFA7FF70));
        if (isSoundPicker) {
            JsonObject transition = TeleporterDocument.object(this.draft.root(), "transition");
            TeleporterSound sound = TeleporterSound.from(transition, this.soundSlot.jsonKey());
            this.labels.add(new TextLabel(x, rect.y() + 22, tr("dochi.teleporter_editor.sound.current", sound.id()), 0xFF8DB7FF));
        }
        this.labels.add(new TextLabel(x, rect.y() + 43, tr("dochi.teleporter_editor.field.search"), DrmUiTextColors.primary()));
        int searchX = x + 60;
        // The sound picker needs room for the namespace filter, so its search box is clamped to
        // 170..340. For example, w = 600 gives 386, which clamps to 340, and w = 300 gives 86,
        // which raises to 170. Other pickers use the full width minus the label.
        int searchWidth = isSoundPicker ? Math.min(340, Math.max(170, w - 214)) : w - 60;
        addBox("picker.search", searchX, searchY, searchWidth, this.pickerSearch, 128, value -> {
            // A null value is stored as "". Scroll goes back to 0 because the new filter can leave
            // fewer entries than the old offset.
            this.pickerSearch = value == null ? "" : value;
            this.pickerScroll = 0;
        });
        int listY = rect.y() + 66;
        if (isSoundPicker) {
            int filterX = searchX + searchWidth + 8;
            addChoice(filterX, searchY - 1, Math.max(82, rect.x() + rect.width() - 10 - filterX), tr("dochi.teleporter_editor.sound.filter", this.pickerNamespaces.isEmpty() ? tr("dochi.teleporter_editor.sound.filter_all") : String.join(", ", this.pickerNamespaces)), this::openSoundFilter);
            this.labels.add(new TextLabel(x, rect.y() + 64, tr("dochi.teleporter_editor.sound.selected", this.pickerSelection), DrmUiTextColors.primary()));
            this.labels.add(new TextLabel(x, rect.y() + 84, tr("dochi.teleporter_editor.sound.volume"), DrmUiTextColors.primary()));
            // The current volume is passed as the fallback when the text does not parse.
            addBox("sound.volume", x + 68, rect.y() + 79, 54, numberText(this.pickerSoundVolume), 8, value -> this.pickerSoundVolume = parseFloat(value, this.pickerSoundVolume));
            this.labels.add(new TextLabel(x + 144, rect.y() + 84, tr("dochi.teleporter_editor.sound.pitch"), DrmUiTextColors.primary()));
            addBox("sound.pitch", x + 194, rect.y() + 79, 54, numberText(this.pickerSoundPitch), 8, value -> this.pickerSoundPitch = parseFloat(value, this.pickerSoundPitch));
            addButton(x + 260, rect.y() + 78, 24, "▶", button -> previewPickerSound());
            addButton(x + 290, rect.y() + 78, 24, "■", button -> stopSoundPreview());
            listY = rect.y() + 108;
        }
        int footerY = rect.y() + rect.height() - 34;
        List<PickerEntry> entries = pickerEntries();
        // Rows are 26 pixels apart and at most 6 are shown, with at least one. For example,
        // footerY - listY = 120 gives (120 - 8) / 26 = 4 rows.
        int visible = Math.min(6, Math.max(1, (footerY - listY - 8) / 26));
        // Stops at the end of the filtered entries. Each HitRow stores the absolute entry index,
        // pickerScroll + i, rather than the on-screen row.
        for (int i = 0; i < visible && this.pickerScroll + i < entries.size(); i++) {
            this.pickerRows.add(new HitRow(x, listY + i * 26, w, 23, this.pickerScroll + i));
        }
        addButton(rect.x() + rect.width() - 148, footerY, 64, tr("dochi.teleporter_editor.button.apply"), button -> applyPickerSelection());
        addButton(rect.x() + rect.width() - 76, footerY, 66, tr("dochi.teleporter_editor.button.cancel"), button -> closePicker());
        reflowPickerLabels();
    }

    private void addSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        addBox("save_as.name", layout.nameX(), layout.nameY(), layout.nameWidth(), this.saveAsName, 128, value -> this.saveAsName = value == null ? "" : value);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("dochi.teleporter_editor.button.save"), button -> confirmSaveAs());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("dochi.teleporter_editor.button.cancel"), button -> {
            this.saveAsOpen = false;
            init();
        });
    }

    private void addCloseConfirmWidgets() {
        ModalRect rect = closeConfirmRect();
        // closeAfterSave is set before save(). When currentPath is blank, save() opens Save As
        // instead of sending the document.
        addButton(rect.x() + 18, rect.y() + rect.height() - 38, 92, tr("dochi.teleporter_editor.button.save"), button -> { this.closeAfterSave = true; this.closeConfirmOpen = false; save(); });
        addButton(rect.x() + 118, rect.y() + rect.height() - 38, 92, tr("dochi.teleporter_editor.button.discard"), button -> closeNow());
        addButton(rect.x() + rect.width() - 104, rect.y() + rect.height() - 38, 86, tr("dochi.teleporter_editor.button.cancel"), button -> { this.closeConfirmOpen = false; init(); });
    }

    private void createNew() {
        // Refuses to replace unsaved edits. resetDraft, by contrast, discards them.
        if (this.dirty) {
            this.status = tr("dochi.teleporter_editor.status.unsaved_first");
            return;
        }
        this.draft = TeleporterDocument.defaults();
        this.checkedDestinations.clear();
        this.checkedCommands.clear();
        this.currentPath = "";
        this.selectedCategory = "";
        this.selectedDestination = "";
        this.destinationSearch = "";
        this.dirty = false;
        ensureSelection();
        this.status = tr("dochi.teleporter_editor.status.new_set");
        init();
    }

    private void resetDraft() {
        this.draft = TeleporterDocument.defaults();
        this.checkedDestinations.clear();
        this.checkedCommands.clear();
        this.currentPath = "";
        this.selectedCategory = "";
        this.selectedDestination = "";
        this.destinationSearch = "";
        // Stays dirty because the defaults have not been written anywhere, and currentPath is
        // cleared, so the next save goes through Save As.
        this.dirty = true;
        ensureSelection();
        this.status = tr("dochi.teleporter_editor.status.reset");
        init();
    }

    private void save() {
        // Copies pending field edits into the draft before it is serialized or the blank-path
        // check runs.
        syncFields();
        if (this.currentPath.isBlank()) {
            openSaveAs();
            return;
        }
        // The result of jsonPipeline.save replaces this value on the next line.
        this.saveRequest = -2L;
        this.saveRequest = this.jsonPipeline.save("teleporter_set", this.currentPath, this.draft.toJson());
        this.status = tr("dochi.teleporter_editor.status.saving", this.currentPath);
    }

    private void openSaveAs() {
        syncFields();
        // With no path, the name comes from setId. Otherwise it is the part after the last '/';
        // with no '/', lastIndexOf gives -1 and the whole path is used. For example,
        // "sets/castle.json" gives "castle.json", which is passed to stripJson.
        this.saveAsName = this.currentPath.isBlank() ? TeleporterDocument.string(this.draft.root(), "setId", "new_teleporter_set") : stripJson(this.currentPath.substring(this.currentPath.lastIndexOf('/') + 1));
        this.saveAsOpen = true;
        init();
    }

    private void confirmSaveAs() {
        // The name is normalized through identifier. A blank result is rejected before any path is
        // built.
        String name = TeleporterDocument.identifier(this.saveAsName, "");
        if (name.isBlank()) {
            this.status = tr("dochi.teleporter_editor.status.name_required");
            return;
        }
        String path = name + ".json";
        // Matches case-insensitively so Save As never reuses an existing set file name that
        // differs only in case.
        if (this.setFiles.stream().anyMatch(path::equalsIgnoreCase)) {
            this.status = tr("dochi.teleporter_editor.status.file_exists", path);
            return;
        }
        syncFields();
        // Keeps setId equal to the chosen file name.
        this.draft.root().addProperty("setId", name);
        // currentPath is set before save() so that save() sends the document instead of reopening
        // Save As.
        this.currentPath = path;
        this.saveAsOpen = false;
        save();
        init();
    }

    private void openGuiPicker() {
        syncFields();
        this.pickerMode = PickerMode.GUI;
        this.pickerSearch = "";
        // "default_teleporter_gui.json" is the fallback whenever the draft has no gui entry.
        this.pickerSelection = TeleporterDocument.string(this.draft.root(), "gui", "default_teleporter_gui.json");
        this.pickerScroll = 0;
        EditorLayout layout = editorLayout();
        this.pickerAnchorX = layout.middleX() + 98;
        this.pickerAnchorY = layout.top() + 66;
        // The dropdown is at least 120 pixels wide.
        this.pickerAnchorWidth = Math.max(120, layout.middleW() - 110);
        this.jsonPipeline.requestList("gui");
        init();
    }

    private void openGuiMaker() {
        syncFields();
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(this.entityId, this.editorDocument, "teleporter", TeleporterDocument.string(this.draft.root(), "gui", "default_teleporter_gui.json"), null));
    }

    private void openCategoryMedia() {
        syncFields();
        JsonObject category = selectedCategoryObject();
        if (category != null) {
            openMediaEditor(category, "dochi.teleporter_editor.teleporter_category_icon", "teleporter_category_list");
        }
    }

    /**
     * The argument is not used. The icon always goes to the category selected when the picker
     * opens.
     */
    private void openIconItem(JsonObject ignored) {
        syncFields();
        JsonObject category = selectedCategoryObject();
        if (category == null) {
            return;
        }
        TeleporterMedia existing = TeleporterMedia.from(category, "iconMedia", "icon");
        // The callback writes into the category object captured here, even if the selection
        // changes before the item is picked. The old "icon" key is removed so that only
        // "iconMedia" remains.
        DochiRpgMakerClientApi.openItemPicker(this, existing.itemId(), itemId -> {
            JsonObject icon = TeleporterMedia.empty().toJson();
            icon.addProperty("mode", "item");
            icon.addProperty("itemId", itemId);
            category.add("iconMedia", icon);
            category.remove("icon");
            this.dirty = true;
        });
    }

    private void openDestinationMedia() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination != null) {
            openMediaEditor(destination, "dochi.teleporter_editor.teleporter_destination_icon", "teleporter_destination_list");
        }
    }

    private void openMediaEditor(JsonObject owner, String labelKey, String previewType) {
        TeleporterMedia source = TeleporterMedia.from(owner, "iconMedia", "icon");
        GuiMakerExternalApplyContext.MediaValue media = new GuiMakerExternalApplyContext.MediaValue(source.mode(), source.image(), source.imageFit(), source.cropEnabled(), source.cropX(), source.cropY(), source.cropW(), source.cropH(), source.sourceW(), source.sourceH(), source.itemId(), source.itemCount(), source.itemSize());
        // Destinations get the additional "teleporter_destination_icon" preview type.
        List<String> preview = labelKey.contains("destination") ? List.of(previewType, "teleporter_destination_icon") : List.of(previewType);
        GuiMakerExternalApplyContext.Target target = new GuiMakerExternalApplyContext.Target("icon", tr("dochi.teleporter_editor.field.icon"), preview, media);
        GuiMakerExternalApplyContext context = new GuiMakerExternalApplyContext(tr("dochi.teleporter_editor.media.apply_title", tr(labelKey)), this, "icon", List.of(target), change -> {
            GuiMakerExternalApplyContext.MediaValue next = change.media();
            TeleporterMedia updated = new TeleporterMedia(next.mode(), next.image(), next.imageFit(), next.cropEnabled(), next.cropX(), next.cropY(), next.cropW(), next.cropH(), next.sourceW(), next.sourceH(), next.itemId(), next.itemCount(), next.itemSize());
            // Replaces iconMedia and drops the old "icon" key, as in openIconItem.
            owner.add("iconMedia", updated.toJson());
            owner.remove("icon");
            this.dirty = true;
        });
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(this.entityId, this.editorDocument, "teleporter", TeleporterDocument.string(this.draft.root(), "gui", "default_teleporter_gui.json"), context, true));
    }

    private void openPicker(PickerMode mode, int anchorX, int anchorY, int anchorWidth) {
        // Clears the cached sound ids so they are collected again for this picker.
        if (mode == PickerMode.SOUND) {
            this.cachedSoundIds = null;
        }
        syncFields();
        this.pickerMode = mode;
        this.pickerAnchorX = anchorX;
        this.pickerAnchorY = anchorY;
        this.pickerAnchorWidth = anchorWidth;
        this.pickerSearch = "";
        this.pickerScroll = 0;
        // Seeds the selection from the draft, using the same fallbacks that applyPickerSelection
        // writes for a blank choice.
        this.pickerSelection = switch (mode) {
            case GLOBAL_LOCK -> TeleporterDocument.string(TeleporterDocument.object(this.draft.root(), "lockedPresentation"), "mode", "dimmed");
            // With no selected destination the lock mode reads as "inherit".
            case DESTINATION_LOCK -> { JsonObject destination = selectedDestination(); yield destination == null ? "inherit" : TeleporterDocument.string(TeleporterDocument.object(destination, "lockedPresentation"), "mode", "inherit"); }
            case DESTINATION_CATEGORY -> { JsonObject destination = selectedDestination(); yield destination == null ? "" : TeleporterDocument.string(destination, "categoryId", ""); }
            case COMMAND_TIMING -> { JsonObject command = selectedCommand(); yield command == null ? TeleporterCommandTiming.AFTER_TELEPORT.id() : TeleporterDocument.string(command, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()); }
            default -> "";
        };
        // Short option lists open as an anchored dropdown; the rest rebuild the screen with the modal picker.
        if (mode == PickerMode.GLOBAL_LOCK || mode == PickerMode.DESTINATION_LOCK || mode == PickerMode.DESTINATION_CATEGORY || mode == PickerMode.COMMAND_TIMING) {
            openPickerDropdown();
        } else {
            init();
        }
    }

    private void openSoundPicker(SoundSlot slot, int anchorX, int anchorY, int anchorWidth) {
        syncFields();
        this.soundSlot = slot;
        JsonObject transition = TeleporterDocument.object(this.draft.root(), "transition");
        TeleporterSound sound = TeleporterSound.from(transition, slot.jsonKey());
        this.pickerSelection = sound.id();
        this.pickerSoundVolume = sound.volume();
        this.pickerSoundPitch = sound.pitch();
        this.pickerMode = PickerMode.SOUND;
        this.pickerSearch = "";
        // The namespace filter starts empty, meaning all namespaces, each time the sound picker
        // opens.
        this.pickerNamespaces.clear();
        this.pickerScroll = 0;
        this.pickerAnchorX = anchorX;
        this.pickerAnchorY = anchorY;
        this.pickerAnchorWidth = anchorWidth;
        init();
    }

    private void closePicker() {
        // Stops any preview so a sound does not keep playing after the picker is gone.
        stopSoundPreview();
        this.pickerMode = PickerMode.NONE;
        // Cancelling drops the pending coordinate import without applying it.
        this.pendingCoordinateImport = null;
        this.pickerRows.clear();
        init();
    }

    private void applyPickerSelection() {
        switch (this.pickerMode) {
            // A blank selection writes the default GUI file rather than an empty name.
            case GUI -> this.draft.root().addProperty("gui", this.pickerSelection.isBlank() ? "default_teleporter_gui.json" : this.pickerSelection);
            case GLOBAL_LOCK -> TeleporterDocument.object(this.draft.root(), "lockedPresentation").addProperty("mode", this.pickerSelection.isBlank() ? "dimmed" : this.pickerSelection);
            case DESTINATION_LOCK -> { JsonObject destination = selectedDestination(); if (destination != null) TeleporterDocument.object(destination, "lockedPresentation").addProperty("mode", this.pickerSelection.isBlank() ? "inherit" : this.pickerSelection); }
            case DESTINATION_CATEGORY -> { JsonObject destination = selectedDestination(); if (destination != null) destination.addProperty("categoryId", this.pickerSelection); }
            // The id goes through TeleporterCommandTiming.fromId, so the stored timing is always a
            // known timing's id.
            case COMMAND_TIMING -> { JsonObject command = selectedCommand(); if (command != null) command.addProperty("timing", TeleporterCommandTiming.fromId(this.pickerSelection).id()); }
            case SOUND -> TeleporterDocument.object(this.draft.root(), "transition")
                    .add(this.soundSlot.jsonKey(), new TeleporterSound(this.pickerSelection, this.pickerSoundVolume, this.pickerSoundPitch).toJson());
            case IMPORT_COORDINATE -> applyCoordinateImport(this.pickerSelection);
            // With no picker open, nothing changes and dirty stays as it was.
            case NONE -> {
                return;
            }
        }
        // Every other mode marks the draft dirty, even when there was no destination or command to
        // write to.
        this.dirty = true;
        stopSoundPreview();
        this.pickerMode = PickerMode.NONE;
        this.pendingCoordinateImport = null;
        init();
    }

    private void toggleDestinationEnabled() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination != null) {
            // A missing "enabled" counts as true, so the first toggle writes false.
            destination.addProperty("enabled", !TeleporterDocument.bool(destination, "enabled", true));
            this.dirty = true;
            init();
        }
    }

}
