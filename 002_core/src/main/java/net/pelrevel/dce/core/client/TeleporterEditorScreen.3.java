package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.teleporter.TeleporterSound;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<SectionSeparator> separators = new ArrayList<>();
    /**
     * Membership is by identity, not JsonElement equality, so two commands with identical text are
     * still checked separately. A checked mark lasts only while the same element instance stays in
     * the document.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Identity-based for the same reason as checkedCommands: identical conditions must be
     * checkable one at a time.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();

    private String selectedDestination = "";
    private int commandScroll;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private ImportMode importMode = ImportMode.FULL;
    private String fileSearch = "";
    private String selectedFile = "";
    private int fileScroll;
    private ListViewport commandViewport;

    @Environment(EnvType.CLIENT)
    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;
        /**
         * Without an explicit width, Integer.MAX_VALUE is stored, so no width limit is given.
         */
        private TextLabel(int x, int y, String text, int color) { this(x, y, text, color, Integer.MAX_VALUE); }
        private TextLabel(int x, int y, String text, int color, int width) { this.x = x; this.y = y; this.text = text; this.color = color; this.width = width; }
        int x() { return x; }
        int y() { return y; }
        String text() { return text; }
        int color() { return color; }
        int width() { return width; }
    }

    @Environment(EnvType.CLIENT)
    private enum FlyoutMode { NONE, LOAD, IMPORT }

    @Environment(EnvType.CLIENT)
    private enum ImportMode { FULL, COORDINATES }

    @Environment(EnvType.CLIENT)
    private enum PickerMode { NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE }

    @Environment(EnvType.CLIENT)
    private enum SoundSlot {
        /**
         * Each slot carries the JSON key its sound is stored under in the document.
         */
        DEPARTURE("departureSound"), ARRIVAL("arrivalSound");
        private final String jsonKey;
        SoundSlot(String jsonKey) { this.jsonKey = jsonKey; }
        String jsonKey() { return jsonKey; }
    }

    @Environment(EnvType.CLIENT)
    private enum ConditionScope { INTERACTION, DESTINATION }

    @Environment(EnvType.CLIENT)
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX,
            int rightW) {
    }

    @Environment(EnvType.CLIENT)
    private record SectionSeparator(int x, int y, int width, String label) {
    }

    /**
     * Builds the command list, its toolbar and the text editor for the selected command of one
     * destination, with the editor placed near the bottom of the layout.
     */
    private void addDestinationCommandEditor(EditorLayout layout, int x, int width, int top, JsonObject destination) {
        JsonArray commands = TeleporterDocument.commands(destination);
        ensureCommandSelection();
        JsonObject selected = selectedCommand();
        // With no selected command, or no timing on it, the timing shown is AFTER_TELEPORT.
        TeleporterCommandTiming timing = selected == null ? TeleporterCommandTiming.AFTER_TELEPORT : TeleporterCommandTiming.fromId(TeleporterDocument.string(selected, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
        labels.add(new TextLabel(x, top + 48, tr("dochi.teleporter_editor.command.section"), 0xFF8DB7FF));
        int buttonY = top + 68;
        // An empty list counts as not all checked, so the select-all box starts unchecked and
        // clicking it adds nothing.
        boolean clearCommands = commands.size() > 0;
        for (JsonElement value : commands) clearCommands &= checkedCommands.contains(value);
        boolean allCommands = clearCommands;
        // Toggles every command: clears all when all are checked, otherwise checks all.
        addSelectionCheck(x, buttonY, allCommands, button -> {
            // Pending text is written back before the checked set changes, so typed edits are not
            // lost when the screen is re-initialised through init.
            syncFields();
            // The commands are read again instead of using the captured array, so the toggle acts
            // on the destination as it is at click time.
            for (JsonElement value : TeleporterDocument.commands(selectedDestination())) {
                if (allCommands) checkedCommands.remove(value);
                else checkedCommands.add(value);
            }
            init();
        });
        addButton(x + 30, buttonY, 64, tr("dochi.teleporter_editor.command.add"), button -> addDestinationCommand());
        Button remove = addButton(x + 100, buttonY, 72, tr("dochi.common.delete"), button -> removeDestinationCommand());
        // Delete is enabled only while at least one command of this destination is checked.
        remove.active = commands.asList().stream().anyMatch(checkedCommands::contains);
        int timingX = x + 178;
        addChoice(timingX, buttonY, Math.max(80, width - 178), tr("dochi.teleporter_editor.command.timing", tr(timing.translationKey())), button -> openPicker(PickerMode.COMMAND_TIMING, timingX, buttonY, Math.max(80, width - 178)));

        int listY = top + 98;
        // The command editor gets the bottom 116 px but starts at least 42 px below the list top.
        // For example, with listY 100 and bottom 400, editorY is 284, listHeight is 176 and
        // visible is 5.
        int editorY = Math.max(listY + 42, layout.bottom() - 116);
        // Rows are 34 px apart and 30 px tall. The floor of 34 makes sure at least one row fits.
        int listHeight = Math.max(34, editorY - listY - 8);
        int visible = Math.max(1, listHeight / 34);
        commandViewport = new ListViewport(x, listY, width, listHeight, commands.size(), visible, 34);
        // When the list can scroll, 8 px are kept free for the scrollbar.
        int rowWidth = width - (commandViewport.maxScroll() > 0 ? 8 : 0);
        // Hit rows store the absolute command index, which is commandScroll plus the row offset.
        for (int row = 0; row < visible && commandScroll + row < commands.size(); row++) commandRows.add(new HitRow(x, listY + row * 34, rowWidth, 30, commandScroll + row));
        if (commands.size() == 0) {
            labels.add(new TextLabel(x + 8, listY + 8, tr("dochi.teleporter_editor.command.empty"), DrmUiTextColors.secondary()));
        } else {
            separators.add(new SectionSeparator(x, editorY, width, tr("dochi.teleporter_editor.command.selected")));
            addMultilineBox("destination.command", x, editorY + 20, width, 74, TeleporterDocument.string(selected, "command", ""), 2048);
        }
    }

    /**
     * Builds the identifier, preview and stop controls and the volume and pitch boxes for one
     * sound slot. Field keys are prefixed with "departure" or "arrival".
     */
    private void addSoundRow(SoundSlot slot, int x, int y, int width, TeleporterSound sound) {
        String prefix = slot == SoundSlot.DEPARTURE ? "departure" : "arrival";
        labels.add(new TextLabel(x, y, tr(slot == SoundSlot.DEPARTURE ? "dochi.teleporter_editor.field.departure_sound" : "dochi.teleporter_editor.field.arrival_sound"), 0xFF8DB7FF));
        int top = y + 18;
        // The identifier box is clamped to 170..330 px and leaves 92 px for the three 24 px
        // buttons. That is an 8 px gap, then buttons at +0, +30 and +60, ending at +84.
        int identifierWidth = Math.min(330, Math.max(170, width - 92));
        addBox("sound." + prefix + ".id", x, top, identifierWidth, sound.id(), 256);
        int buttonX = x + identifierWidth + 8;
        addButton(buttonX, top - 1, 24, EditorControlStyle.findLabel(tr("dochi.teleporter_editor.sound.select")), button -> openSoundPicker(slot, buttonX, top - 1, 24));
        // Fields are synced first so the preview uses the values currently typed in.
        addButton(buttonX + 30, top - 1, 24, "\u25b6", button -> {
            syncFields();
            previewStoredSound(slot);
        });
        addButton(buttonX + 60, top - 1, 24, "\u25a0", button -> stopSoundPreview());
        int valuesTop = top + 30;
        labels.add(new TextLabel(x, valuesTop + 5, tr("dochi.teleporter_editor.sound.volume"), DrmUiTextColors.primary()));
        addBox("sound." + prefix + ".volume", x + 62, valuesTop, 64, numberText(sound.volume()), 8);
        labels.add(new TextLabel(x + 150, valuesTop + 5, tr("dochi.teleporter_editor.sound.pitch"), DrmUiTextColors.primary()));
        addBox("sound." + prefix + ".pitch", x + 198, valuesTop, 64, numberText(sound.pitch()), 8);
    }

    /**
     * Builds the condition group editor for one scope: the enabled, mode, add and delete controls,
     * the list, and the fields for the selected condition.
     */
    private void addConditionEditor(ConditionScope scope, int x, int y, int width, int height) {
        // model.select may adjust the requested index. Writing it back keeps the stored index in
        // line with the row drawn as selected.
        DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(conditionIndex(scope));
        setConditionIndex(scope, model.selectedIndex());
        separators.add(new SectionSeparator(x, y, width, tr("dochi.teleporter_editor.conditions.editor")));
        int controlY = y + 18;
        addToggle(x, controlY, 104, tr("dochi.editor.form.enabled"), model.enabled(), button -> mutateConditionGroup(scope, next -> next.setEnabled(!next.enabled())));
        addChoice(x + 112, controlY, 88, tr("dochi.teleporter_editor.conditions.mode", model.mode().toUpperCase(Locale.ROOT)), button -> {
            syncFields();
            EditorDropdownLayer.open(this, font, button, Arrays.stream(new String[]{"and", "or"}).map(mode -> new EditorInlineDropdown.Option(mode, mode.toUpperCase(Locale.ROOT))).toList(), model.mode(), editorWidth(), editorHeight(), renderScale(), mode -> mutateConditionGroup(scope, next -> next.setMode(mode)));
        });
        addButton(x + 208, controlY, 64, tr("dochi.teleporter_editor.conditions.add"), button -> mutateConditionGroup(scope, DialogueConditionGroupEditorModel::add));
        Button removeButton = addButton(x + 280, controlY, 58, tr("dochi.common.delete"), button -> removeCheckedConditions(scope));
        removeButton.active = conditionValues(scope).asList().stream().anyMatch(checkedConditions::contains);
        int contentY = y + 46;
        separators.add(new SectionSeparator(x, contentY, width, ""));
        contentY += 12;
        // The list takes a third of the width, clamped to 184..250 px. For example, a width of 600
        // gives 200.
        int listWidth = Math.min(250, Math.max(184, width / 3));
        JsonArray liveConditions = conditionValues(scope);
        // As with commands, an empty condition list is never "all checked".
        final boolean allConditions = !liveConditions.isEmpty() && liveConditions.asList().stream().allMatch(checkedConditions::contains);
        addSelectionCheck(x, contentY - 4, allConditions, button -> {
            syncFields();
            for (JsonElement value : conditionValues(scope)) {
                if (allConditions) checkedConditions.remove(value);
                else checkedConditions.add(value);
            }
            init();
        });
        labels.add(new TextLabel(x + 30, contentY, tr("dochi.teleporter_editor.conditions.list"), DrmUiTextColors.primary()));
        int rowY = contentY + 22;
        // rowY - y is 80 (46 + 12 + 22), so the list gets the remaining height less 8, but never
        // under 30 px.
        int listHeight = Math.max(30, height - (rowY - y) - 8);
        int visible = Math.max(1, listHeight / 34);
        int scroll = 0;
        ListViewport viewport = new ListViewport(x, rowY, listWidth, listHeight, model.size(), visible, 34);
        setConditionViewport(scope, viewport);
        int rowWidth = listWidth - (viewport.maxScroll() > 0 ? 8 : 0);
        for (int row = 0; row < visible && scroll + row < model.size(); row++) {
            int index = scroll + row;
            model.conditionAt(index);
            conditionRows.add(new ConditionHitRow(x, rowY + row * 34, rowWidth, 30, scope, index, index == model.selectedIndex()));
        }
        if (model.size() == 0) {
            labels.add(new TextLabel(x + 8, rowY + 8, tr("dochi.teleporter_editor.conditions.empty"), DrmUiTextColors.secondary()));
            return;
        }
        int editorX = x + listWidth + 16;
        int editorWidth = Math.max(120, width - listWidth - 16);
        int typeWidth = Math.min(132, Math.max(80, (editorWidth - 8) / 2));
        JsonObject condition = model.selected();
        String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
        String[] operations = DialogueConditionPanel.opsFor(type);
        // A missing op falls back to the first operation for the type, or "==" when the type has
        // none.
        String operation = DialogueDocument.string(condition, "op", operations.length == 0 ? "==" : operations[0]);
        labels.add(new TextLabel(editorX, contentY, tr("dochi.teleporter_editor.conditions.selected", model.selectedIndex() + 1, model.size()), DrmUiTextColors.primary()));
        addChoice(editorX, contentY + 18, typeWidth, tr("dochi.teleporter_editor.conditions.type", type), button -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = Arrays.stream(DialogueConditionPanel.typeValues(true))
                    .map(id -> new EditorInlineDropdown.Option(id, id)).toList();
            EditorDropdownLayer.open(this, font, button, options, type, editorWidth(),
                    editorHeight(), renderScale(), id -> mutateConditionGroup(scope, next -> next.setSelectedType(id)));
        });
        addChoice(editorX + typeWidth + 8, contentY + 18, Math.min(106, editorWidth - typeWidth - 8), tr("dochi.teleporter_editor.conditions.operator", operation), button -> openConditionValueDropdown(button, scope, "op", operations, operation));
        int fieldY = contentY + 58;
        // cnpc_stored_data uses its own scope, key, value-type and value layout and returns before
        // the generic key and value rows.
        if ("cnpc_stored_data".equals(type)) {
            String scopeLabel = tr("screen.dochi.condition.scope");
            labels.add(new TextLabel(editorX, fieldY + 5, scopeLabel, DrmUiTextColors.primary()));
            int scopeLabelWidth = Math.max(64, Math.min(96, font.width(scopeLabel) + 12));
            String conditionScope = DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player"));
            addChoice(editorX + scopeLabelWidth, fieldY, 154,
                    tr("screen.dochi.condition.scope." + conditionScope), button -> openConditionValueDropdown(button, scope, "scope", DialogueConditionPanel.scopeValues(type), "player"));
            int keyY = fieldY + 32;
            String keyLabel = conditionKeyLabel(type);
            labels.add(new TextLabel(editorX, keyY + 5, keyLabel, DrmUiTextColors.primary()));
            int contextLabelWidth = Math.max(64, Math.min(96, font.width(keyLabel) + 12));
            int keyWidth = Math.min(340, Math.max(110, editorWidth - contextLabelWidth - 8));
            addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".key", editorX + contextLabelWidth, keyY, keyWidth, conditionKey(condition), 256, value -> updateConditionField(scope, "key", value));
            if (DialogueConditionPanel.needsValue(type, operation)) {
                int valueTypeY = keyY + 32;
                String valueTypeLabel = tr("screen.dochi.condition.value_type");
                labels.add(new TextLabel(editorX, valueTypeY + 5, valueTypeLabel, DrmUiTextColors.primary()));
                String valueType = DialogueConditionPanel.normalizeValueType(DialogueDocument.string(condition, "valueType", "auto"));
                addButton(editorX + scopeLabelWidth, valueTypeY, 154, tr("screen.dochi.condition.value_type." + valueType), button -> openConditionValueDropdown(button, scope, "valueType", DialogueConditionPanel.valueTypeValues(type), "auto"));
                int valueY = valueTypeY + 32;
                String valueLabel = tr("screen.dochi.condition.expected_value");
                labels.add(new TextLabel(editorX, valueY + 5, valueLabel, DrmUiTextColors.primary()));
                addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".value", editorX + contextLabelWidth, valueY, Math.min(220, keyWidth), conditionValue(condition), 256, value -> updateConditionField(scope, "value", value));
            } else {
                labels.add(new TextLabel(editorX, keyY + 34, tr("screen.dochi.condition.presence_only"), DrmUiTextColors.secondary()));
            }
            // A missing customnpcs mod takes priority. The context-entity note appears only when
            // the mod is loaded, and an empty string means no warning.
            String warning = !FabricLoader.getInstance().isModLoaded("customnpcs")
                    ? tr("screen.dochi.condition.customnpcs_unavailable")
                    : "context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player")))
                    ? tr("screen.dochi.condition.context_entity_required") : "";
            // The warning goes below the expected-value row when a value is needed, otherwise
            // below the presence-only note.
            if (!warning.isBlank()) labels.add(new TextLabel(editorX, keyY + (DialogueConditionPanel.needsValue(type, operation) ? 132 : 58), warning, -19861));
            return;
        }
        String keyLabel = conditionKeyLabel(type);
        labels.add(new TextLabel(editorX, fieldY + 5, keyLabel, DrmUiTextColors.primary()));
        int labelWidth = Math.max(64, Math.min(96, font.width(keyLabel) + 12));
        boolean itemKey = "item".equals(type) || ConditionTargetPickerRegistry.has(type);
        boolean questKey = "ftb".equals(type) || "ftb_task".equals(type);
        // Item and quest keys keep 38 px for the find button, which is a 6 px gap plus 24 px plus
        // spacing; other types keep 8 px.
        int keyBoxWidth = Math.min(340, Math.max(80, editorWidth - labelWidth - (itemKey || questKey ? 38 : 8)));
        addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".key", editorX + labelWidth, fieldY, keyBoxWidth, conditionKey(condition), 256, value -> updateConditionField(scope, "key", value));
        if (itemKey || questKey) {
            addButton(editorX + labelWidth + keyBoxWidth + 6, fieldY, 24, EditorControlStyle.findLabel(tr("screen.dochi.condition_editor.find")), button -> {
                syncFields();
                // The key is read from the live condition list after syncing, so the picker opens
                // on the latest typed key.
                String current = conditionKey(conditionValues(scope).get(conditionIndex(scope)).getAsJsonObject());
                Consumer<String> choose = id -> {
                    updateConditionField(scope, "key", id);
                    init();
                };
                // A registered target picker takes precedence over the built-in quest and item pickers.
                if (ConditionTargetPickerRegistry.open(type, this, current, choose)) return;
                if (questKey) QuestCompatClientService.openQuestPicker(this, current, choose);
                else ConditionItemPicker.open(this, current, choose);
            });
        }
        if (DialogueConditionPanel.needsValue(type, operation)) {
            fieldY += 32;
            String valueLabel = tr("dochi.teleporter_editor.conditions.value");
            labels.add(new TextLabel(editorX, fieldY + 5, valueLabel, DrmUiTextColors.primary()));
            // The generic value box is capped at 96 px wide and 32 characters.
            addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".value", editorX + labelWidth, fieldY, Math.min(96, keyBoxWidth), conditionValue(condition), 32, value -> updateConditionField(scope, "value", value));
        } else {
            labels.add(new TextLabel(editorX, fieldY + 34, tr("dochi.teleporter_editor.conditions.presence_help"), DrmUiTextColors.secondary()));
        }
    }

    /**
     * Builds the search box, the optional import-mode toggle, the visible file rows and the
     * confirm and cancel buttons for the load or import flyout.
     */
    private void addFileFlyoutWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        addBox("file.search", layout.searchX(), layout.searchY(), layout.searchWidth(), fileSearch, 128, value -> {
            // A null search becomes empty. Scroll and selection reset because the filtered list
            // and its indexes change.
            fileSearch = value == null ? "" : value;
            fileScroll = 0;
            selectedFile = "";
        });
        if (flyoutMode == FlyoutMode.IMPORT) {
            addButton(layout.extensionX(), layout.extensionY(), Math.min(230, layout.extensionWidth()), tr(importMode == ImportMode.FULL ? "dochi.teleporter_editor.import.full" : "dochi.teleporter_editor.import.coordinates"), button -> {
                // Each click switches between full import and coordinates-only import.
                importMode = importMode == ImportMode.FULL ? ImportMode.COORDINATES : ImportMode.FULL;
                init();
            });
        }
        List<String> files = filteredFiles();
        int visible = layout.visibleRows(22);
        // File rows are 22 px apart and 20 px tall, with 8 px always kept for the scrollbar.
        for (int row = 0; row < visible && fileScroll + row < files.size(); row++) {
            fileRows.add(new HitRow(layout.listX(), layout.listY() + row * 22, layout.listWidth() - 8, 20, fileScroll + row));
        }
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr(flyoutMode == FlyoutMode.IMPORT ? "dochi.teleporter_editor.button.import" : "dochi.teleporter_editor.button.load"), button -> confirmFileFlyout());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("dochi.teleporter_editor.button.cancel"), button -> closeFlyout());
    }

}
