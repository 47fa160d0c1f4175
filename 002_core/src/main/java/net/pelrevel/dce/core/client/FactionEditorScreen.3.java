package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Client-only editor for faction settings. Widget text is written back into `draft` and
 * `availableFactions` by the sync methods, and `dirty` and `catalogDirty` record unsaved edits.
 */
@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {

    /**
     * HOSTILE edits the hostile id list of the selected managed faction and may hold many ids.
     * STATE_SCOPE keeps only one faction id.
     */
    @Environment(EnvType.CLIENT)
    private enum PickerPurpose {
        HOSTILE,
        STATE_SCOPE
    }

    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }

    /**
     * HTML escaping is off, so characters such as <, > and & in names are written as they are.
     * Pretty printing keeps preset files readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<HitRow> factionPickerRows = new ArrayList<>();
    private final Map<Long, String> guiScanRequests = new LinkedHashMap<>();
    private final Set<String> factionGuiFiles = new LinkedHashSet<>();
    /**
     * Starts from the defaults until a load replaces it.
     */
    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private Tab activeTab = Tab.STATUSES;
    private boolean loaded;
    private boolean dirty;
    private boolean catalogDirty;
    private boolean guiPickerOpen;
    private boolean factionPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    private boolean customNpcsAvailable;
    private boolean guiScrollbarDragging;
    private int guiScrollbarGrabOffsetY;
    private boolean factionPickerScrollbarDragging;
    private long activeRevision;
    private int selectedState;
    private int selectedManagedFaction;
    private boolean factionStateScope;
    /**
     * -1 means no faction is picked for the state scope.
     */
    private int selectedStateFactionId = -1;
    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
    private String factionPickerSearch = "";
    private int factionPickerScroll;
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
    private int guiScroll;
    private String guiSearch = "";
    private String selectedGui = "";
    private final List<String> settingsPresetFiles = new ArrayList<>();
    private int settingsScroll;
    private String settingsSearch = "";
    private String selectedSettingsEntry = "@active/settings.json";
    private String settingsSaveAsName = "faction_settings";
    private boolean settingsScrollbarDragging;
    private int settingsScrollbarGrabOffsetY;
    private String status = "";

    private void addGuiPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("gui.search", layout.searchX(), layout.searchY(), layout.searchWidth(),
                guiSearch, 128);
        // Each new search term resets the scroll to 0, so the filtered list starts at the top.
        setBoxResponder(search, value -> {
            guiSearch = value == null ? "" : value;
            guiScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("dochi.faction_editor.runtime.select"), button -> selectGui());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("dochi.faction_editor.runtime.cancel"), button -> {
                    guiPickerOpen = false;
                    init();
                });
    }

    private void addFactionPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("faction_picker.search", layout.searchX(), layout.searchY(),
                layout.searchWidth(), factionPickerSearch, 128);
        setBoxResponder(search, value -> {
            factionPickerSearch = value == null ? "" : value;
            factionPickerScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("dochi.faction_editor.faction_picker.done"), button -> confirmFactionPicker());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("dochi.faction_editor.runtime.cancel"), button -> closeFactionPicker());
    }

    private void openFactionPicker(PickerPurpose purpose) {
        // Syncing before any picker state changes keeps text typed on the current tab in the
        // draft.
        syncActiveTab();
        factionPickerPurpose = purpose;
        factionPickerSearch = "";
        factionPickerScroll = 0;
        factionPickerSelection.clear();
        if (purpose == PickerPurpose.HOSTILE) {
            JsonObject selected = selectedManagedFaction();
            // With no managed faction selected, the hostile picker never opens.
            if (selected == null) {
                return;
            }
            for (JsonElement element : array(selected, "hostileIds")) {
                try {
                    int id = element.getAsInt();
                    if (id >= 0) {
                        factionPickerSelection.add(id);
                    }
                } catch (RuntimeException ignored) {
                    // Non-numeric entries are skipped.
                }
            }
        } else if (selectedStateFactionId >= 0) {
            factionPickerSelection.add(selectedStateFactionId);
        }
        factionPickerOpen = true;
        factionPickerScrollbarDragging = false;
        init();
    }

    private void confirmFactionPicker() {
        if (factionPickerPurpose == PickerPurpose.HOSTILE) {
            JsonObject selected = selectedManagedFaction();
            if (selected != null) {
                JsonArray ids = new JsonArray();
                // The ids are stored in ascending order, whatever order they were ticked in.
                factionPickerSelection.stream().sorted().forEach(ids::add);
                selected.add("hostileIds", ids);
                catalogDirty = true;
                dirty = true;
            }
        } else {
            // Only the first id in insertion order is used. An empty selection clears the scope
            // back to -1 and turns faction scope off.
            selectedStateFactionId = factionPickerSelection.stream().findFirst().orElse(-1);
            factionStateScope = selectedStateFactionId >= 0;
            // The state index is reset because the state list changes with the scope.
            selectedState = 0;
        }
        closeFactionPicker();
    }

    private void closeFactionPicker() {
        factionPickerOpen = false;
        factionPickerScrollbarDragging = false;
        factionPickerRows.clear();
        init();
    }

    private void addSettingsLoadWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("settings.search", layout.searchX(), layout.searchY(),
                layout.searchWidth(), settingsSearch, 128);
        setBoxResponder(search, value -> {
            settingsSearch = value == null ? "" : value;
            settingsScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("dochi.faction_editor.file.load_action"), button -> loadSelectedSettings());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("dochi.faction_editor.runtime.cancel"), button -> closeSettingsFlyouts());
    }

    private void addSettingsSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditBox name = addBox("settings.save_as_name", layout.nameX(), layout.nameY(), layout.nameWidth(),
                settingsSaveAsName, 96);
        setBoxResponder(name, value -> settingsSaveAsName = value == null ? "" : value);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("dochi.faction_editor.button.save_as"), button -> saveAsPreset());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("dochi.faction_editor.runtime.cancel"), button -> closeSettingsFlyouts());
    }

    private void openSettingsLoad() {
        syncActiveTab();
        // The load and save-as flyouts are mutually exclusive, and both close the GUI picker and
        // the close prompt.
        settingsLoadOpen = true;
        settingsSaveAsOpen = false;
        guiPickerOpen = false;
        closeConfirmOpen = false;
        settingsSearch = "";
        settingsScroll = 0;
        selectedSettingsEntry = "@active/settings.json";
        settingsScrollbarDragging = false;
        // The preset listing is requested each time the flyout opens.
        jsonPipeline.requestList("faction_preset");
        init();
    }

    private void openSettingsSaveAs() {
        syncActiveTab();
        settingsSaveAsOpen = true;
        settingsLoadOpen = false;
        guiPickerOpen = false;
        closeConfirmOpen = false;
        settingsSaveAsName = "faction_settings";
        jsonPipeline.requestList("faction_preset");
        init();
    }

    private void closeSettingsFlyouts() {
        settingsLoadOpen = false;
        settingsSaveAsOpen = false;
        settingsScrollbarDragging = false;
        settingsScrollbarGrabOffsetY = 0;
        init();
    }

    private void loadSelectedSettings() {
        String selected = selectedSettingsEntry == null ? "" : selectedSettingsEntry;
        // The active entry is loaded from the "faction_settings" source. Presets come from
        // "faction_preset".
        if ("@active/settings.json".equals(selected)) {
            settingsLoadOpen = false;
            status = tr("dochi.faction_editor.status.loading");
            init();
            requestSettingsLoad("faction_settings", "settings.json", false);
            return;
        }
        // Only names from the current preset listing can be loaded.
        if (!settingsPresetFiles.contains(selected)) {
            status = tr("dochi.faction_editor.file.select_required");
            return;
        }
        settingsLoadOpen = false;
        status = tr("dochi.faction_editor.file.loading_preset", selected);
        init();
        requestSettingsLoad("faction_preset", selected, true);
    }

    private void saveAsPreset() {
        syncActiveTab();
        // The name is sanitized first, so the duplicate check below compares the name that would
        // actually be written.
        String file = sanitizePresetFile(settingsSaveAsName);
        if (file.isBlank()) {
            status = tr("dochi.faction_editor.file.name_required");
            return;
        }
        // The match ignores case, so "Foo.json" is rejected when "foo.json" is already listed.
        if (settingsPresetFiles.stream().anyMatch(file::equalsIgnoreCase)) {
            status = tr("dochi.faction_editor.file.exists", file);
            return;
        }
        try {
            // fromJson validates the draft. Any RuntimeException it throws is shown as the status,
            // and nothing is saved.
            FactionSettings validated = FactionSettings.fromJson(draft).withRevision(activeRevision);
            JsonObject preset = validated.toJson();
            // The preset stores a deep copy of the managed faction list next to the settings, so
            // it stays independent of later catalog edits.
            preset.add("managedFactions", availableFactions.deepCopy());
            startSave("faction_preset", file, GSON.toJson(preset), true);
        } catch (RuntimeException exception) {
            status = tr("dochi.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    private List<String> filteredSettingsEntries() {
        String needle = settingsSearch == null ? "" : settingsSearch.trim().toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        // The active-settings entry is listed first whenever the search is blank or matches its
        // label or "settings.json".
        if (needle.isBlank()
                || tr("dochi.faction_editor.file.active_settings").toLowerCase(Locale.ROOT).contains(needle)
                || "settings.json".contains(needle)) {
            result.add("@active/settings.json");
        }
        settingsPresetFiles.stream()
                .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(result::add);
        // The returned list cannot be modified.
        return List.copyOf(result);
    }

    private String settingsEntryLabel(String entry) {
        return "@active/settings.json".equals(entry)
                ? tr("dochi.faction_editor.file.active_settings")
                : "presets/" + entry;
    }

    /**
     * Reduces input to a bare file name. For example, "..\\my preset.JSON" becomes "../my
     * preset.JSON", then "my preset.JSON", then "my preset", then "my_preset", and finally
     * "my_preset.json". Blank or all-dot input returns "".
     */
    private static String sanitizePresetFile(String value) {
        // Backslashes are turned into slashes first, so the directory strip below handles both
        // separators.
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) {
            clean = clean.substring(slash + 1);
        }
        if (clean.toLowerCase(Locale.ROOT).endsWith(".json")) {
            clean = clean.substring(0, clean.length() - 5);
        }
        clean = clean.replaceAll("[^A-Za-z0-9_.-]", "_");
        // Leading dots are removed, so the result can never start with a dot.
        while (clean.startsWith(".")) {
            clean = clean.substring(1);
        }
        // 91 characters plus ".json" gives 96, the length limit of the save-as box.
        if (clean.length() > 91) {
            clean = clean.substring(0, 91);
        }
        return clean.isBlank() ? "" : clean + ".json";
    }

    private void addCloseConfirmWidgets() {
        ModalRect modal = closeConfirmRect();
        // Three buttons, 82 wide, are set 90 apart from the right edge: 282, 192 and 102. That
        // leaves 8 px gaps, with the last button ending 20 px from the edge and 34 px above the
        // bottom.
        int buttonY = modal.y() + modal.height() - 34;
        addButton(modal.x() + modal.width() - 282, buttonY, 82,
                tr("dochi.faction_editor.button.save"), button -> saveAndClose());
        addButton(modal.x() + modal.width() - 192, buttonY, 82,
                tr("dochi.faction_editor.button.close"), button -> discardAndClose());
        addButton(modal.x() + modal.width() - 102, buttonY, 82,
                tr("dochi.faction_editor.runtime.cancel"), button -> {
                    closeConfirmOpen = false;
                    init();
                });
    }

    private void openGuiPicker() {
        syncActiveTab();
        guiPickerOpen = true;
        closeConfirmOpen = false;
        guiScrollbarDragging = false;
        guiScrollbarGrabOffsetY = 0;
        guiSearch = "";
        // The picker starts on the GUI currently in the draft, or "default_faction_gui.json" when
        // none is set.
        selectedGui = string(draft, "activeGui", "default_faction_gui.json");
        // Old files and scan requests are cleared before the new listing request, so results from
        // an earlier opening cannot mix in.
        factionGuiFiles.clear();
        guiScanRequests.clear();
        jsonPipeline.requestList("gui");
        init();
    }

    private void selectGui() {
        if (selectedGui.isBlank()) {
            status = tr("dochi.faction_editor.runtime.select_required");
            return;
        }
        draft.addProperty("activeGui", selectedGui);
        dirty = true;
        guiPickerOpen = false;
        guiScrollbarDragging = false;
        status = tr("dochi.faction_editor.runtime.selected", selectedGui);
        init();
    }

    private void syncActiveTab() {
        // Nothing is written back before settings have loaded.
        if (!loaded) {
            return;
        }
        switch (activeTab) {
            case STATUSES -> syncStatuses();
            case FACTION_MANAGEMENT -> syncManagedFaction();
            case PRESENTATION -> syncPresentation();
            case RUNTIME_SCREEN -> syncRuntime();
            default -> {
                // Nothing to sync for other tabs.
            }
        }
    }

    private void syncStatuses() {
        // In faction scope without an override, edits are not written into any profile.
        if (factionStateScope && !hasActiveStateOverride()) {
            return;
        }
        JsonObject profile = activeStateProfile();
        JsonObject nativeStates = object(profile, "nativeStates");
        for (String id : List.of("unfriendly", "neutral", "friendly")) {
            EditBox name = fields.get("native." + id + ".name");
            EditBox color = fields.get("native." + id + ".color");
            MultiLineEditBox description = multilineFields.get("native." + id + ".description");
            // A state with none of its three widgets present is skipped, so no entry is created
            // for it.
            if (name == null && color == null && description == null) {
                continue;
            }
            JsonObject entry = object(nativeStates, id);
            if (name != null) {
                entry.addProperty("name", getBoxValue(name));
            }
            if (color != null) {
                entry.addProperty("color", getBoxValue(color));
            }
            if (description != null) {
                entry.addProperty("description", getMultilineValue(description));
            }
            nativeStates.add(id, entry);
        }
        profile.add("nativeStates", nativeStates);

        JsonObject state = selectedStateObject();
        if (fields.containsKey("state.name")) {
            state.addProperty("name", value("state.name"));
            // If minPoints does not parse, the stored value is kept.
            state.addProperty("minPoints", parseInt(value("state.minPoints"), integer(state, "minPoints", 0)));
            state.addProperty("color", value("state.color"));
            state.addProperty("description", value("state.description"));
        }
    }

    private void syncPresentation() {
        List<FactionCatalog> catalog = factionCatalog();
        FactionCatalog selected = selectedCatalog(catalog);
        if (selected == null || !multilineFields.containsKey("presentation.description")) {
            return;
        }
        JsonObject factions = object(draft, "factions");
        // The copy is edited and then either stored or removed, so the stored entry only changes
        // at that point.
        JsonObject entry = presentation(selected.id).deepCopy();
        entry.addProperty("description", value("presentation.description"));
        boolean empty = presentationMedia(entry, "icon").emptyValue()
                && presentationMedia(entry, "banner").emptyValue()
                && string(entry, "description", "").isBlank()
                && array(entry, "descriptionStyles").size() == 0
                && integer(entry, "sortOrder", 0) == 0
                && string(entry, "category", "").isBlank();
        // An entry left at all defaults is removed rather than stored, which keeps "factions" free
        // of empty entries.
        if (empty) {
            factions.remove(Integer.toString(selected.id));
        } else {
            factions.add(Integer.toString(selected.id), entry);
        }
        draft.add("factions", factions);
    }

    private void syncManagedFaction() {
        JsonObject selected = selectedManagedFaction();
        if (selected == null || !fields.containsKey("manage.name")) {
            return;
        }
        selected.addProperty("name", value("manage.name").trim());
        // An unparsable color keeps the faction's current color value.
        selected.addProperty("color", parseColorValue(value("manage.color"),
                managedFactionColorValue(selected)));
        selected.addProperty("defaultPoints", parseInt(value("manage.defaultPoints"),
                integer(selected, "defaultPoints", 0)));
        selected.addProperty("neutralPoints", parseInt(value("manage.neutralPoints"),
                integer(selected, "neutralPoints", 0)));
        selected.addProperty("friendlyPoints", parseInt(value("manage.friendlyPoints"),
                integer(selected, "friendlyPoints", 0)));
        if (fields.containsKey("manage.hostileIds")) {
            JsonArray hostileIds = new JsonArray();
            // Splits on commas and whitespace, so "3, 5 7" gives [3, 5, 7]. Each non-blank part
            // goes through parseInt with 0 as the fallback argument.
            for (String part : value("manage.hostileIds").split("[,\\s]+")) {
                if (!part.isBlank()) {
                    hostileIds.add(parseInt(part, 0));
                }
            }
            selected.add("hostileIds", hostileIds);
        }
    }

    private void addManagedFaction() {
        syncActiveTab();
        if (!customNpcsAvailable) {
            status = tr("dochi.faction_editor.status.customnpcs_required");
            return;
        }
        int suffix = 1;
        String name;
        // Numbers the default name upward from 1 until it matches no existing managed faction.
        do {
            name = tr("dochi.faction_editor.manage.new_name", suffix++);
        } while (managedFactionNameExists(name));
        JsonObject faction = new JsonObject();
        // id -1 marks an entry added in the editor. removeManagedFaction drops such entries
        // outright.
        faction.addProperty("id", -1);
        faction.addProperty("name", name);
        faction.addProperty("color", 0xFFFFFF);
        faction.addProperty("defaultPoints", 0);
        faction.addProperty("neutralPoints", 0);
        faction.addProperty("friendlyPoints", 0);
        faction.addProperty("hidden", false);
        faction.addProperty("attackedByMobs", false);
        faction.add("hostileIds", new JsonArray());
        availableFactions.add(faction);
        // The new faction is not hidden, so it is selected as the last visible index.
        selectedManagedFaction = Math.max(0, visibleManagedFactionIndexes().size() - 1);
        catalogDirty = true;
        dirty = true;
        status = tr("dochi.faction_editor.status.faction_added");
        init();
    }

    private void removeManagedFaction() {
        syncActiveTab();
        JsonObject selected = selectedManagedFaction();
        if (selected == null) {
            return;
        }
        int id = integer(selected, "id", -1);
        // Entries with id -1 are removed from the list. Entries with a real id stay, flagged
        // "delete", and their presentation, state override, order slot and hostile references are
        // cleared.
        if (id < 0) {
            List<Integer> indexes = visibleManagedFactionIndexes();
            if (!indexes.isEmpty()) {
                availableFactions.remove(indexes.get(selectedManagedFaction).intValue());
            }
        } else {
            selected.addProperty("delete", true);
            object(draft, "factions").remove(Integer.toString(id));
            object(draft, "stateOverrides").remove(Integer.toString(id));
            removeFactionFromOrder(id);
            removeHostileFactionReference(id);
        }
        // Keeps the selection inside the shrunk visible list, with 0 when it is empty.
        selectedManagedFaction = clamp(selectedManagedFaction, 0,
                Math.max(0, visibleManagedFactionIndexes().size() - 1));
        catalogDirty = true;
        dirty = true;
        status = tr("dochi.faction_editor.status.faction_removed");
        init();
    }

    private void toggleManagedFaction(String key) {
        syncActiveTab();
        JsonObject selected = selectedManagedFaction();
        if (selected == null) {
            return;
        }
        // A missing flag counts as false, so the first toggle sets it to true.
        selected.addProperty(key, !bool(selected, key, false));
        catalogDirty = true;
        dirty = true;
        init();
    }

    private void removeFactionFromOrder(int factionId) {
        JsonArray order = array(draft, "factionOrder");
        // Walking backwards keeps the indexes still to be visited valid after a removal.
        for (int index = order.size() - 1; index >= 0; index--) {
            try {
                if (order.get(index).getAsInt() == factionId) {
                    order.remove(index);
                }
            } catch (RuntimeException ignored) {
                // Non-numeric entries are left in place.
            }
        }
        draft.add("factionOrder", order);
    }

    private void removeHostileFactionReference(int factionId) {
        for (JsonElement element : availableFactions) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject faction = element.getAsJsonObject();
            // Each hostile list is rebuilt without the removed id.
            JsonArray filtered = new JsonArray();
            for (JsonElement hostile : array(faction, "hostileIds")) {
                try {
                    if (hostile.getAsInt() != factionId) {
                        filtered.add(hostile.deepCopy());
                    }
                } catch (RuntimeException ignored) {
                    // Non-numeric entries are dropped.
                }
            }
            faction.add("hostileIds", filtered);
        }
    }

    private void openPresentationMedia(int factionId, String initialTarget) {
        // Syncs first, so a description typed on the tab reaches the validated presentation.
        syncPresentation();
        FactionSettings.Presentation presentation;
        try {
            presentation = FactionSettings.fromJson(draft).presentation(factionId);
        } catch (RuntimeException exception) {
            // The exception message is shown as the status, with a fixed fallback when it is null.
            status = exception.getMessage() == null ? "Invalid faction presentation." : exception.getMessage();
            return;
        }
        // The icon target accepts two kinds, faction_icon and faction_list. The banner target
        // accepts only faction_banner.
        List<GuiMakerExternalApplyContext.Target> targets = List.of(
                new GuiMakerExternalApplyContext.Target("icon", tr("dochi.faction_editor.presentation.icon"),
                        List.of("faction_icon", "faction_list"), externalMediaValue(presentation.icon())),
                new GuiMakerExternalApplyContext.Target("banner", tr("dochi.faction_editor.presentation.banner"),
                        List.of("faction_banner"), externalMediaValue(presentation.banner())));
        FactionCatalog selected = selectedCatalog(factionCatalog());
        // Uses the catalog name when there is one, and otherwise the numeric id.
        String title = tr("dochi.faction_editor.presentation.apply_title",
                selected == null ? Integer.toString(factionId) : selected.name);
        GuiMakerExternalApplyContext context = new GuiMakerExternalApplyContext(title, this, initialTarget,
                targets, change -> applyPresentationMedia(factionId, change));
        EditorGuiScaleGuard.openEditorScreen(
                new GuiMakerScreen(entityId, document, "faction", string(draft, "activeGui", "default_faction_gui.json"), context, true));
    }
}
